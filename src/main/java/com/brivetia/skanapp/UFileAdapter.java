/*
 * List adapter that shows UFile entries as rows with a type-dependent icon and name, highlights
 * the selected row and supports name filtering. Count and items come from the files list rather
 * than ArrayAdapter's own storage, and add, getItem and remove are routed to it. The first filter
 * run snapshots files into filteredFiles as the unfiltered source, and publishResults replaces
 * files with the matches. Later adds and removes update both lists while the snapshot exists.
 * Tapping a row's icon or label records selectedIndex, tags the ListView and forwards an ordinary
 * item click.
 */
package com.brivetia.skanapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

public class UFileAdapter extends ArrayAdapter implements Filterable {
    private static final String TAG="UFilesAdapter";

    public int colorSelected=Color.argb(255, 149, 226, 255);
    public int colorNormal=Color.argb(255, 218, 218, 218);

    /**
     * Index into the current files list of the highlighted row, -1 for none; inserting, removing
     * or filtering does not adjust it.
     */
    public int selectedIndex;
    public int noSelection=-1;

    private Filter filter=null;
    private LinearLayout.LayoutParams itemParams;

    /**
     * The list being shown; filtering replaces it with the matched subset.
     */
    private ArrayList<UFile> files=null;
    /**
     * Full-list snapshot made by the first filter run; it is null before that and after setFiles.
     */
    private ArrayList<UFile> filteredFiles=null;

    private int tagValue;

    static class ViewHolder {
        protected ImageView icon;
        protected TextView label;
    }


    /**
     * These route ArrayAdapter's object-based methods to the UFile versions; a non-UFile argument
     * throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public void add(Object file) { addFile((UFile)file);}

    public Object getItem(int index) { return  getFile(index); }

    public void remove(Object file) { removeFile((UFile)file);}

    /**
     * files is kept by reference and nothing is passed to super, so ArrayAdapter's own list stays
     * empty and getCount reads files instead. The layout parameters are built once and shared by
     * every row.
     */
    public UFileAdapter(Context context, int tagValue, ArrayList<UFile> files) {
        super(context, R.layout.xrow);
        this.files=files;
        this.tagValue=tagValue;
        selectedIndex=-1;
        this.itemParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        this.itemParams.gravity= Gravity.CENTER_VERTICAL;
    }

    public void refresh(boolean adjustSize) {
        try {
            for (UFile file : files) {
            }
            notifyDataSetChanged();
        }
        catch (Exception ex) {}
    }

    /**
     * Appends to files and, if a filter snapshot exists, to it too, so the item survives clearing
     * the filter. No change notification is sent, and exceptions are only logged.
     */
    public void addFile(UFile file){
        try{
            files.add(file);
            if(filteredFiles!=null)
                filteredFiles.add(file);
        }
        catch (Exception ex) {
            Log.e(TAG, String.format("add. Ex:%s", ex.getMessage()));
        }
    }

    /**
     * Clamps position into 0..size-1, so a list of 3 with position 7 inserts at index 2, before
     * the current last item. The same index is used in filteredFiles, whose size may differ after
     * filtering; if it throws there, files has already changed.
     */
    public void insertFile(int position, UFile file){
        try{
            if(position<0)
                position=0;
            else if(position>=files.size())
                position=files.size()-1;
            // Covers the empty list, where size-1 is -1.
            if(position<0)
                position=0;
            files.add(position, file);
            if(filteredFiles!=null)
                filteredFiles.add(position, file);
        }
        catch (Exception ex) {
            Log.e(TAG, String.format("add. Ex:%s", ex.getMessage()));
        }
    }

    /**
     * Removes the first equal element from each list; a list without it is left unchanged.
     */
    public void removeFile(UFile file){
        try{
            files.remove(file);
            if(filteredFiles!=null)
                filteredFiles.remove(file);
        }
        catch (Exception ex) {
            Log.e(TAG, String.format("remove. Ex:%s", ex.getMessage()));
        }
    }

    /**
     * Bounds are checked against files only. The removed element is then removed from filteredFiles.
     */
    public boolean removeAt(int position){
        try{
            if(position<0 || position>=files.size()) return false;
            UFile removed = files.remove(position);
            if(filteredFiles!=null)
                filteredFiles.remove(removed);
            return true;
        }
        catch (Exception ex) {
            Log.e(TAG, String.format("remove. Ex:%s", ex.getMessage()));
        }

        return false;
    }

    /**
     * Opens the Uri read-only through the content resolver, decodes the full-size image and closes
     * the descriptor; decoding returns null for unreadable image data.
     */
    private Bitmap openBitmap(Uri w) throws IOException {

        ParcelFileDescriptor descriptor =
                getContext().getContentResolver().openFileDescriptor(w, "r");
        Bitmap b = BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor());
        descriptor.close();

        return b;
    }



    /**
     * Case-insensitive suffix test against seven extensions; a null path throws inside the try and
     * yields false.
     */
    private static boolean isSupportedFile(String filePath) {
        try {
            return   (filePath.toLowerCase().endsWith(".pdf")
                    || filePath.toLowerCase().endsWith(".jpeg")
                    || filePath.toLowerCase().endsWith(".jpg")
                    || filePath.toLowerCase().endsWith(".png")
                    || filePath.toLowerCase().endsWith(".bmp")
                    || filePath.toLowerCase().endsWith(".gif")
                    || filePath.toLowerCase().endsWith(".csv"));
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Reuses a recycled row's holder or inflates xrow and builds one. If the layout lacks the
     * expected ids, detached views are substituted, so they are updated but not displayed. Any
     * exception, including an out-of-range position, is swallowed, and whatever row view exists is
     * returned.
     */
    public View getView(final int position, View rowView, final ViewGroup parent) {
        ViewHolder holder;
        final UFile ufile;

        try {
            ufile = getFile(position);

            if (rowView != null) {
                holder = (ViewHolder) rowView.getTag();
                holder.icon = (ImageView) rowView.findViewById(R.id.img);
                holder.label = (TextView) rowView.findViewById(R.id.text);
            }
            else{
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.xrow, parent, false);
                holder = new ViewHolder();
                rowView.setTag(holder);

                holder.icon = (ImageView) rowView.findViewById(R.id.img);
                if(holder.icon==null) {
                    holder.icon = new ImageView(getContext());
                    holder.icon.setLayoutParams(itemParams);
                }
                else {
                    holder.icon.setLayoutParams(itemParams);
                }
                holder.label = (TextView) rowView.findViewById(R.id.text);
                if(holder.label==null) {
                    holder.label = new TextView(getContext());
                    holder.label.setLayoutParams(itemParams);
                    holder.label.setTypeface(holder.label.getTypeface(), Typeface.NORMAL);
                }
            }

            holder.label.setText(ufile.getName());

            if (position == selectedIndex) {
                holder.label.setTextColor(Color.BLACK);
            }
            else {
                holder.label.setTextColor(Color.LTGRAY);
            }
            holder.label.setTypeface(holder.label.getTypeface(), Typeface.NORMAL);

            // Both listeners capture this position. A tap sets selectedIndex, stores tagValue as
            // the ListView's tag, redraws the rows to move the highlight, and then performs an
            // item click so the list's item listener fires. If parent is not a ListView, the cast
            // fails first and the exception is only printed.
            holder.icon.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    try {
                        ListView lv = (ListView) parent;
                        selectedIndex = position;
                        lv.setTag(tagValue);
                        notifyDataSetChanged();
                        lv.performItemClick(lv, position, lv.getItemIdAtPosition(position));
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            holder.label.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    try {
                        ListView lv = (ListView) parent;
                        selectedIndex = position;
                        lv.setTag(tagValue);
                        notifyDataSetChanged();
                        lv.performItemClick(lv, position, lv.getItemIdAtPosition(position));
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // The PDF, JPEG and Audio types get fixed icons; any other type is matched by
            // lowercase name suffix, so "Song.MP3" gets the music icon and unknown suffixes get
            // the document icon.
            if(ufile!=null)
                switch (ufile.getFileType()) {
                    case PDF:
                        holder.icon.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);
                        holder.label.setText(ufile.getName());
                        break;
                    case JPEG:
                        holder.label.setText(ufile.getName());
                        holder.icon.setImageResource(R.drawable.ic_photo_black_24dp);
                        break;
                    case Audio:
                        holder.icon.setImageResource(R.drawable.ic_voicemail_black_24dp);
                        holder.label.setText(ufile.getName());
                        break;
                    default:
                        String nextFile = ufile.getName().toLowerCase();

                        if(nextFile.endsWith(".wav") || nextFile.endsWith(".mp3") || nextFile.endsWith(".wma")){
                            holder.icon.setImageResource(R.drawable.ic_queue_music_black_24dp);
                        }
                        else if(nextFile.endsWith(".mp4")){
                            holder.icon.setImageResource(R.drawable.ic_movie_creation_black_24dp);
                        }
                        else if(nextFile.endsWith(".apk")){
                            holder.icon.setImageResource(R.drawable.ic_android_black_24dp);
                        }
                        else{
                            holder.icon.setImageResource(R.drawable.ic_description_black_24dp);
                        }
            }
        }
        catch(Exception ex){}

        return rowView;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    public UFile getFile(int index) {
        return files.get(index);
    }

    public Filter getFilter() {
        if (filter == null){
            filter = new FileFilter();
        }
        return filter;
    }

    /**
     * Empties the previous list in place, so anyone still holding it sees it cleared. It then
     * drops the filter snapshot before adopting the new list by reference.
     */
    public void setFiles(ArrayList<UFile> files){
        super.clear();

        if(this.files != null) {
            this.files.clear();
        }
        if(this.filteredFiles !=null) {
            this.filteredFiles.clear();
            this.filteredFiles=null;
        }
        this.files = files;
    }

    class FileFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            if (filteredFiles == null){
                filteredFiles = new ArrayList<UFile>(files);
            } if (constraint != null && constraint.length() != 0) {
                constraint = constraint.toString().toLowerCase();
                ArrayList<UFile> filtered = filteredFiles;
                int count = filtered.size();
                ArrayList<UFile> nlist = new ArrayList<>(count);
                UFile filterableString;
                for (int i = 0; i < count; i++) {
                    filterableString = filtered.get(i);
                    String name=filterableString.getName().toLowerCase();
                    if (name.contains((CharSequence) constraint)) {
                        nlist.add(filterableString);
                    } else {
                        String [] nodes = name.split(" ");
                        for (String node : nodes) {
                            if (node.contains((CharSequence) constraint)) {
                                nlist.add(filterableString);
                                break;
                            }
                        }
                    }
                }
                filterResults.values = nlist;
                filterResults.count = nlist.size();
            } else {
                ArrayList<UFile> list = new ArrayList<>(filteredFiles);
                filterResults.values = list;
                filterResults.count = list.size();
            }
            return filterResults;
        }

        /**
         * Notify the GUI
         * @param contraint the string that was be searched for : unused, for reference
         * @param results -- the search results
         */
        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence contraint, FilterResults results) {
            // Runs on the UI thread and replaces files with the result list, so getCount and
            // getView show only matches. An empty result invalidates the data set instead of
            // signalling a change.
            files=(ArrayList) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }
}
