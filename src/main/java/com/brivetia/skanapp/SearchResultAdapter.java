/*
 * Backs a ListView of USearchItem rows, each showing a checkbox, an icon picked by file type or
 * file extension, and a description label, with live text filtering. Row count, items and views
 * come from the items list rather than ArrayAdapter's own list, and the add, insert and remove
 * helpers change items together with the filteredItems snapshot. The first filtering copies items
 * into filteredItems; later filterings work from that snapshot, and publishResults swaps items for
 * the result, so an empty constraint brings the full list back. Tapping a row's icon or label
 * records selectedPosition, tags the ListView with tagValue and forwards the tap as an item click,
 * while replaceItems drops the snapshot so the next filter starts from the new list.
 */
package com.brivetia.skanapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

public class SearchResultAdapter extends ArrayAdapter implements Filterable {
    public int highlightColor = Color.argb(255, 149, 226, 255);
    public int dimColor = Color.argb(255, 218, 218, 218);
    /**
     * Uses -1 as its value, the same value the constructor gives selectedPosition when no row is
     * selected.
     */
    public int noSelection = -1;

    private int maxItems = 100;
    private String keywords = "";
    private Filter filter = null;
    /**
     * The list the adapter shows; once a filter has been published it is the filter's result list,
     * not the list passed to the constructor.
     */
    private ArrayList<USearchItem> items = null;
    /**
     * Stays null until the first filtering, then holds a copy of items that every later filtering
     * reads from; replaceItems sets it back to null.
     */
    private ArrayList<USearchItem> filteredItems = null;
    private boolean selectable = false;
    private HashSet<String> paths = new HashSet<>();
    private String _pictureDir = "";
    private String _tempDir = "";
    /**
     * Position of the row whose label is drawn black; -1 leaves every label light gray.
     */
    public int selectedPosition;
    /**
     * Written to the ListView's tag before a click is forwarded, so an item-click listener can
     * read which tag it was.
     */
    private int tagValue;


    /**
     * Caches a row's three widgets in the row view's tag, so a recycled convertView can reuse the
     * same holder object.
     */
    static class ViewHolder {
        protected CheckBox checkBox;
        protected ImageView icon;
        protected TextView label;

    }

    /**
     * Reads from items, so the position refers to the current, possibly filtered, list.
     */
    @Override
    public Object getItem(int position) {
        return this.getSearchItem(position);


    }

    /**
     * Routes ArrayAdapter's add through addItem, so the new item goes into items and the snapshot,
     * not into ArrayAdapter's own storage.
     */
    @Override
    public void add(Object object) {
        this.addItem((USearchItem) object);
    }

    @Override
    public void remove(Object object) {
        this.removeItem((USearchItem) object);
    }


    public SearchResultAdapter(Context context, int playIconId, int tagValue, ArrayList<USearchItem> items, boolean selectable) {
        // No list is handed to ArrayAdapter, so its internal list stays empty and getCount and
        // getItem below supply every row.
        super(context, R.layout.row);
        this.items = items;
        // maxItems takes the value passed as playIconId.
        this.maxItems = playIconId;
        this.tagValue = tagValue;
        this.selectedPosition = -1;

        this.keywords = MainActivity.getString("keywords_browse");
        this.selectable = selectable;
        // Builds the Pictures directory name plus the separator and the SkanAppStorage folder
        // name.
        this._pictureDir = String.format("%s%s%s", Environment.DIRECTORY_PICTURES, File.separator, "SkanAppStorage");
        // Joins the folder returned by MainActivity for the SkanApp/Temp name with primary, ending
        // in a separator.
        this._tempDir = String.format("%s%sprimary%s", MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), File.separator, File.separator);
    }

    /**
     * Marks every item in the current list, which is the filtered list while a filter is active,
     * then redraws the rows; an exception, such as items being null, is swallowed.
     */
    public void setAllChecked(boolean checked) {
        try {
            for (USearchItem item : items) {
                item.setSelected(checked);
            }
            this.notifyDataSetChanged();
        } catch (Exception e) {

        }
    }

    /**
     * Appends to both lists, so an item added while filtered stays in the snapshot and survives
     * clearing the filter.
     */
    public void addItem(USearchItem item) {
        try {
            items.add(item);
            if (filteredItems != null) {
                filteredItems.add(item);
            }
        } catch (Exception e) {
            Log.e("GPDFDocument", String.format("add. Ex:%s", e.getMessage()));
        }
    }

    /**
     * Clamps the index to 0 through size minus 1: with 3 items an index of 5 becomes 2, so the
     * item lands before the current last item. The same index is then used in the snapshot.
     */
    public void insertItem(int index, USearchItem item) {
        try {
            if (index < 0) {
                index = 0;
            } else if (index >= items.size()) {
                index = items.size() - 1;
            }

            // With an empty list the branch above turns 0 into size minus 1, which is -1; this
            // second check sets it back to 0.
            if (index < 0) index = 0;
            items.add(index, item);
            if (filteredItems != null) {
                filteredItems.add(index, item);
            }
        } catch (Exception e) {
            // Any exception, for example an index past the end of the snapshot, is logged and the
            // item may be left in only one list.
            Log.e("GPDFDocument", String.format("add. Ex:%s", e.getMessage()));
        }
    }

    /**
     * Removes by equality from both lists; an item absent from either list leaves that list
     * unchanged.
     */
    public void removeItem(USearchItem item) {
        try {
            items.remove(item);
            if (filteredItems != null) {
                filteredItems.remove(item);
            }
        } catch (Exception e) {
            Log.e("GPDFDocument", String.format("remove. Ex:%s", e.getMessage()));
        }
    }

    /**
     * Returns false for an index outside 0 to size minus 1 or when an exception is raised, true
     * once the item is removed.
     */
    public boolean removeItemAt(int index) {
        try {

            if (index >= 0 && index < items.size()) {
                USearchItem removed = items.remove(index);
                if (filteredItems != null) {
                    // The snapshot can hold items in a different order from the filtered list, so
                    // it is searched by the removed object rather than by index.
                    filteredItems.remove(removed);
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            Log.e("GPDFDocument", String.format("remove. Ex:%s", e.getMessage()));
            return false;
        }
        return true;
    }

    /**
     * Opens the content URI read-only through the ContentResolver, decodes the bitmap from the
     * descriptor and closes the descriptor; a bitmap that cannot be decoded comes back as null.
     */
    private Bitmap loadBitmap(Uri uri) throws IOException {
        ParcelFileDescriptor pfd = getContext().getContentResolver().openFileDescriptor(uri, "r");
        Bitmap result = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor());
        pfd.close();
        return result;
    }

    /**
     * Matches the lower-cased path against pdf, jpeg, jpg, png, bmp, gif and csv endings, so
     * "Scan.PDF" returns true; a null path raises an exception that is caught, giving false.
     */
    private static boolean isPreviewable(String path) {
        boolean result = false;
        try {
            result = path.toLowerCase().endsWith(".pdf") || path.toLowerCase().endsWith(".jpeg") || path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".png") || path.toLowerCase().endsWith(".bmp") || path.toLowerCase().endsWith(".gif") || path.toLowerCase().endsWith(".csv");
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;



        try {
            USearchItem searchItem = this.getSearchItem(position);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_VERTICAL;


            // A recycled row already holds a ViewHolder in its tag; its widgets are looked up
            // again by id and stored back into that holder.
            if (rowView != null) {
                viewHolder = (ViewHolder) rowView.getTag();
                viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.chk);
                viewHolder.icon = (ImageView) rowView.findViewById(R.id.img);
                viewHolder.label = (TextView) rowView.findViewById(R.id.text);
            } else {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.row, parent, false);
                // configure view holder
                viewHolder = new ViewHolder();
                rowView.setTag(viewHolder);
                viewHolder.checkBox = (CheckBox) rowView.findViewById(R.id.chk);

                // When the row layout lacks one of these ids, a new widget is created but not
                // added to rowView, so it only lets the calls below run without a null reference.
                if (viewHolder.checkBox == null) {
                    viewHolder.checkBox = new CheckBox(getContext());

                }
                viewHolder.checkBox.setPadding(20, 20, 20, 20);
                viewHolder.icon = (ImageView) rowView.findViewById(R.id.img);
                if (viewHolder.icon == null) {
                    viewHolder.icon = new ImageView(getContext());
                    viewHolder.icon.setLayoutParams(lp);
                } else {
                    viewHolder.icon.setLayoutParams(lp);
                }

                viewHolder.label = (TextView) rowView.findViewById(R.id.text);
                if (viewHolder.label == null) {
                    viewHolder.label = new TextView(getContext());
                    viewHolder.label.setTypeface(viewHolder.label.getTypeface(), Typeface.NORMAL);

                    viewHolder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSize);


                }
            }

            try {


                // The checkbox is shown only when selectable is false and the item is a File or
                // FileGroup; otherwise it is GONE.
                viewHolder.checkBox.setVisibility(
                        this.selectable == false && (searchItem.getSearchItemType() == USearchItemType.File || searchItem.getSearchItemType() == USearchItemType.FileGroup) ? View.VISIBLE : View.GONE);
                viewHolder.checkBox.setChecked(searchItem.isSelected());

                viewHolder.label.setText(searchItem.getDescriptionText());
                viewHolder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSize); // android.util.TypedValue.COMPLEX_UNIT_SP


                // Only the row at selectedPosition gets black text, so a click handler that
                // changes selectedPosition must call notifyDataSetChanged to repaint the old and
                // new rows.
                if (position == this.selectedPosition) {
                    viewHolder.label.setTextColor(Color.BLACK);
                } else {
                    viewHolder.label.setTextColor(Color.LTGRAY);
                }

                // The listener captures this call's position, and it is replaced every time the
                // row is rebound, so a recycled row never keeps a stale position.
                viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ListView tmp = (ListView) parent;
                            CheckBox cb = (CheckBox) view;

                            // Reads the item back through the ListView, which for a list without
                            // header rows gives the adapter's getItem at the same position.
                            USearchItem item = (USearchItem) tmp.getItemAtPosition(position);
                            if (item != null)
                                item.setSelected(cb.isChecked());


                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // The icon and the label share one click flow: remember the position, tag the
                // list, repaint, then fire the list's item click with the row id.
                viewHolder.icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ListView tmp = (ListView) parent;
                            selectedPosition = position;
                            tmp.setTag(tagValue);
                            notifyDataSetChanged();
                            // performItemClick hands the tap to the ListView's
                            // OnItemClickListener, which can read tagValue from the list's tag set
                            // just before.
                            tmp.performItemClick(tmp, position, tmp.getItemIdAtPosition(position));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                viewHolder.label.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ListView tmp = (ListView) parent;
                            selectedPosition = position;
                            tmp.setTag(tagValue);
                            notifyDataSetChanged();
                            tmp.performItemClick(tmp, position, tmp.getItemIdAtPosition(position));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });


                // Only File items get a type-specific icon; other types keep whatever image the
                // recycled row last showed.
                if(searchItem != null && searchItem.getSearchItemType() == USearchItemType.File)
                {
                    FileType fileType = searchItem.getFileType();
                    switch(fileType)
                    {
                        case PDF:
                            try
                            {
                                // No thumbnail path is resolved, so the default icon is shown
                                String thumbnail = "";
                                // A non-empty path to an existing file is decoded as the icon; a
                                // failed decode, a missing file or an empty path all fall back to
                                // the PDF icon.
                                if(thumbnail.isEmpty() == false)
                                {
                                    File fl = new File(thumbnail);
                                    if(fl.exists())
                                    {
                                        Bitmap myBitmap = BitmapFactory.decodeFile(thumbnail);
                                        if(myBitmap != null)
                                        {
                                            viewHolder.icon.setImageBitmap(myBitmap);
                                        }
                                        else
                                        {
                                            viewHolder.icon.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);
                                        }
                                    }
                                    else
                                    {
                                        viewHolder.icon.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);
                                    }
                                }
                                else
                                {
                                    viewHolder.icon.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);
                                }

                                viewHolder.checkBox.setChecked(searchItem.isSelected());
                                viewHolder.label.setText(searchItem.getDescriptionText());
                                String keywordPath = "";
                                // When set to an existing file, its whole contents are read as
                                // text and stored as the item's keywords, which the label block at
                                // the end shows.
                                if(keywordPath.isEmpty() == false)
                                {
                                    File fl = new File(keywordPath);
                                    if(fl.exists())
                                    {
                                        FileInputStream fis = null;
                                        try
                                        {

                                            fis = new FileInputStream(fl);
                                            byte[] data = new byte[(int) fl.length()];
                                            fis.read(data);
                                            fis.close();
                                            searchItem.setKeywords(new String(data));
                                        }
                                        catch(Exception e)
                                        {
                                            e.printStackTrace();
                                        }
                                        finally
                                        {
                                            if(fis != null)
                                                fis.close();
                                        }
                                    }
                                }


                            }
                            catch (FileNotFoundException e)
                            {
                                viewHolder.icon.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);
                            }
                            catch (IOException e)
                            {
                                viewHolder.icon.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);
                            }
                            catch (Exception e)
                            {
                                viewHolder.icon.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);
                            }
                            break;
                        case JPEG:
                            try
                            {

                                viewHolder.checkBox.setChecked(searchItem.isSelected());
                                viewHolder.label.setText(searchItem.getDescriptionText());
                                String path = "";
                                // Same decode-or-fallback rule as the PDF branch, with the photo
                                // icon as the fallback.
                                if(path.isEmpty() == false)
                                {
                                    File fl = new File(path);
                                    if(fl.exists())
                                    {
                                        Bitmap myBitmap = BitmapFactory.decodeFile(fl.getAbsolutePath());
                                        if(myBitmap != null)
                                        {
                                            viewHolder.icon.setImageBitmap(myBitmap);
                                        }
                                        else
                                        {
                                            viewHolder.icon.setImageResource(R.drawable.ic_photo_black_24dp);
                                        }
                                    }
                                    else
                                    {
                                        viewHolder.icon.setImageResource(R.drawable.ic_photo_black_24dp);
                                    }
                                }
                                else
                                {
                                    viewHolder.icon.setImageResource(R.drawable.ic_photo_black_24dp);
                                }
                            }
                            catch (Exception e)
                            {
                                viewHolder.icon.setImageResource(R.drawable.ic_photo_black_24dp);
                            }
                            break;
                        case Audio:

                            viewHolder.icon.setImageResource(R.drawable.ic_voicemail_black_24dp);


                            viewHolder.checkBox.setChecked(searchItem.isSelected());
                            viewHolder.label.setText(searchItem.getDescriptionText());
                            break;
                        default:
                            // Other file types are told apart by the ending of the lower-cased
                            // description text, checked in order: bmp or png, csv, audio endings,
                            // mp4, apk, then a generic document icon.
                            String path = searchItem.getDescriptionText().toLowerCase();
                            String imagePath = "";
                            String csvPath = "";
                            // A bmp or png name only gets a decoded bitmap when imagePath is
                            // non-empty; otherwise the test falls through to the later endings and
                            // ends at the document icon.
                            if((path.endsWith(".bmp") || path.endsWith(".png")) && imagePath.isEmpty() == false)
                            {
                                File img = new File(imagePath);
                                if(img.exists())
                                {
                                    Bitmap myBitmap = BitmapFactory.decodeFile(imagePath);
                                    if(myBitmap != null)
                                    {
                                        viewHolder.icon.setImageBitmap(myBitmap);
                                    }
                                    else
                                    {
                                        viewHolder.icon.setImageResource(R.drawable.ic_photo_black_24dp);
                                    }
                                }
                                else
                                {
                                    viewHolder.icon.setImageResource(R.drawable.ic_photo_black_24dp);
                                }
                            }
                            else if(path.endsWith(".csv") && csvPath.isEmpty() == false)
                            {
                                File imgCSV = new File(csvPath);
                                if(imgCSV.exists())
                                {
                                    Bitmap myBitmap = BitmapFactory.decodeFile(imgCSV.getAbsolutePath());
                                    if(myBitmap != null)
                                    {
                                        viewHolder.icon.setImageBitmap(myBitmap);
                                    }
                                    else
                                    {
                                        viewHolder.icon.setImageResource(R.drawable.ic_description_black_24dp);
                                    }
                                }
                                else
                                {
                                    viewHolder.icon.setImageResource(R.drawable.ic_description_black_24dp);
                                }
                            }
                            else if(path.endsWith(".wav") || path.endsWith(".mp3") || path.endsWith(".wma"))
                            {
                                viewHolder.icon.setImageResource(R.drawable.ic_queue_music_black_24dp);
                            }
                            else if(path.endsWith(".mp4"))
                            {
                                viewHolder.icon.setImageResource(R.drawable.ic_movie_creation_black_24dp);
                            }
                            else if(path.endsWith(".apk"))
                            {
                                viewHolder.icon.setImageResource(R.drawable.ic_android_black_24dp);
                            }
                            else
                            {
                                viewHolder.icon.setImageResource(R.drawable.ic_description_black_24dp);
                            }
                            break;

                    }
                }

                // Runs last, so it overwrites every label text set above; for a PDF with
                // description "a.pdf", keywords label "K:" and item keywords "tax" the label reads
                // "a.pdf", a line break, then "K: tax".
                if(searchItem != null)
                {
                    String descText = "";
                    if(searchItem.getFileType() == FileType.PDF)
                    {
                        descText = String.format("%s%s%s %s",
                                searchItem.getDescriptionText(), "\r\n", this.keywords, searchItem.getKeywords());
                    }
                    else
                    {
                        descText = searchItem.getDescriptionText();
                    }
                    viewHolder.label.setText(descText);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // An exception after inflation still returns the row as built so far; one before
            // inflation returns the incoming convertView, which may be null.
            return rowView;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rowView;
    }

    @Override
    public int getCount() {
        // Counts items, not ArrayAdapter's own list, so the filtered list sets how many rows
        // appear.
        return (this.items.size());
    }

    public USearchItem getSearchItem(int i) {
        // Throws IndexOutOfBoundsException for a position outside the current list.
        return this.items.get(i);
    }

    @Override
    public Filter getFilter() {
        // Created once and reused, so every call returns the same ItemFilter.
        if (filter == null) {
            filter = new ItemFilter();
        }
        return filter;
    }

    /**
     * Keeps an item when its lower-cased description contains the lower-cased constraint or when
     * it is a FileGroup, so groups stay visible under any filter.
     */
    class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Taken on the first filtering only; items may already be a filtered result later, so
            // the snapshot is what keeps the full list.
            if (filteredItems == null) {
                filteredItems = new ArrayList<USearchItem>(items);
            }

            if (constraint != null && constraint.length() != 0) {
                String filterString = constraint.toString().toLowerCase();
                ArrayList<USearchItem> list = filteredItems;

                int count = list.size();
                final ArrayList<USearchItem> filteredList = new ArrayList<USearchItem>(count);

                USearchItem filterableString;
                String lowerString;
                for (int i = 0; i < count; i++)
                {
                    filterableString = list.get(i);
                    lowerString = filterableString.getDescriptionText().toLowerCase();
                    if (lowerString.contains(filterString) || (filterableString.getSearchItemType() == USearchItemType.FileGroup))
                    {
                        filteredList.add(filterableString);
                    }
                    else
                    {
                        // Also checks each space-separated word of the description for the
                        // constraint; a matching word adds the item once and stops the loop.
                        String[] searchWords = lowerString.split(" ");
                        int wCount = searchWords.length;
                        for(int wc = 0; wc < wCount; wc++)
                        {

                            if(searchWords[wc].contains(filterString))
                            {
                                filteredList.add(filterableString);
                                break;
                            }
                        }
                    }
                }

                results.values = filteredList;
                results.count = filteredList.size();
            } else {
                // A null or empty constraint returns a fresh copy of the snapshot, so later edits
                // to items leave the snapshot untouched.
                ArrayList<USearchItem> filteredSearch = new ArrayList<USearchItem>(filteredItems);
                results.values = filteredSearch;
                results.count = filteredSearch.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces items with the result list, so getCount, getItem and the add and remove
            // helpers all act on it until the next filtering.
            items = (ArrayList<USearchItem>) results.values;

            // An empty result invalidates the data set instead of only notifying a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

    }

    /**
     * ArrayAdapter's own list is cleared as well, though rows are served from items.
     */
    public void replaceItems(ArrayList<USearchItem> items) {

        super.clear();

        if (this.items != null) {
            // The old list object is emptied in place, so any other holder of that reference sees
            // it empty.
            this.items.clear();
        }

        if (filteredItems != null) {
            filteredItems.clear();
            // Dropping the snapshot makes the next filtering copy the new list instead of the old
            // one.
            filteredItems = null;
        }

        this.items = items;
    }
}
