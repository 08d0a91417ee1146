/*
 * Backs a ListView of FileNode rows, drawing each row with a checkbox, a thumbnail or type icon,
 * the name and, for PDFs, a keywords line. Rows come from items, which is the caller's own list
 * until ItemFilter replaces it with a filtered copy. The first filter pass saves the full list
 * into allItems, and from then on the add, insert and remove methods update both lists. getView
 * looks for cached .thumb and .kwds files, beside local files or under a per-computer directory
 * for remote ones, and asks for missing thumbnails through AppUtils.sendRequest. Tapping a
 * thumbnail or name moves selectedPosition, redraws the list and forwards an item click to the
 * ListView.
 */
package com.brivetia.skanapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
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
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

public class FileListAdapter extends ArrayAdapter implements Filterable
{
    public int selectedColor = Color.argb(255, 149, 226, 255);
    public int defaultColor = Color.argb(255, 218, 218, 218);
    /**
     * Marks that no row is selected; selectedPosition starts at this value and is compared with
     * row positions in getView, which are never negative, so no row is highlighted.
     */
    public int noSelection = -1;
    public int selectedPosition;
    private int thumbnailSize = 100;
    /**
     * Put on the ListView's tag just before a tap is forwarded with performItemClick, so the list
     * carries this value while its item-click listener runs.
     */
    private int tagId;
    private Filter filter = null;
    /**
     * items is the list that rows are drawn from; allItems stays null until the first filter pass,
     * and the mutators only mirror changes into it once it exists.
     */
    private ArrayList<FileNode> items = null;
    private ArrayList<FileNode> allItems = null;
    private boolean hideCheckboxes = false;
    /**
     * Remote thumbnail paths already requested; entries are only ever added, and setItems leaves
     * the set alone, so each remote path is requested at most once for the life of this adapter.
     */
    private HashSet<String> requestedThumbs = new HashSet<String>();
    /**
     * storageDirName becomes the Pictures folder name joined to SkanAppStorage with the platform
     * separator; getView finds it inside local paths to build thumbPathAlt under tempDirectory.
     */
    private String storageDirName = "";
    private String tempDirectory = "";
    /**
     * Reused on every bind for the keywords icon: black on the selected row, light gray on every
     * other row.
     */
    private PorterDuffColorFilter blackTint = new PorterDuffColorFilter( Color.BLACK, android.graphics.PorterDuff.Mode.SRC_IN);

    private PorterDuffColorFilter grayTint = new PorterDuffColorFilter( Color.LTGRAY, android.graphics.PorterDuff.Mode.SRC_IN);
    /**
     * Caches a row's child views in the row's tag so getView can fill a recycled row without
     * inflating it again.
     */
    static class ViewHolder
    {
        protected CheckBox checkBox;
        protected ImageView thumbnail;
        protected LinearLayout textContainer;
        protected TextView nameText;
        protected LinearLayout keywordsContainer;
        protected ImageView keywordsIcon;
        protected TextView keywordsText;
    }

    /**
     * Routed through addItem so an existing filter snapshot in allItems gets the new node as well.
     */
    @Override
    public void add(Object object) {
        addItem((FileNode)object);
    }

    /**
     * Reads from items, not from ArrayAdapter's own storage, matching the overridden getCount.
     */
    @Override
    public Object getItem(int position) {
        return getFileNode(position);
    }

    /**
     * Routed through removeItem so the node also leaves the filter snapshot.
     */
    @Override
    public void remove(Object object) {
        removeItem((FileNode)object);
    }

    /**
     * No objects go to ArrayAdapter; rows come from objects through the overridden getCount and
     * getItem. The list is kept by reference, so changes made here show in the caller's list and
     * the other way round.
     */
    public FileListAdapter(Context context, int thumbSize, int tId, ArrayList<FileNode> objects, boolean hideChk)
    {
        super(context, R.layout.row);

        items = objects;
        thumbnailSize = thumbSize;
        tagId = tId;
        selectedPosition = noSelection;
        hideCheckboxes = hideChk;
        storageDirName = String.format("%s%s%s", Environment.DIRECTORY_PICTURES, File.separator, "SkanAppStorage");

        // Gives the SkanApp/Temp directory followed by a primary folder and a trailing separator,
        // the prefix used for thumbPathAlt.
        tempDirectory = String.format("%s%sprimary%s", MainActivity.getDirectoryPath("SkanApp/Temp"), File.separator, File.separator);
    }

    /**
     * Only nodes currently in items change; after a filter, nodes hidden by it keep their checked
     * state.
     */
    public void setAllChecked(boolean chk)
    {
        try {
            for (FileNode node : items) {
                node.setChecked(chk);
            }
            notifyDataSetChanged();
        }
        catch(Exception ex) {

        }
    }
    /**
     * Appends to items and, once a snapshot exists, to allItems too, so clearing the filter later
     * still shows the new node; any failure is logged and the item may be missing.
     */
    public void addItem(FileNode item) {

        try {
            items.add(item);
            if (allItems != null)
                allItems.add(item);
        }
        catch(Exception ex) {
            Log.e("GPDFDocument", String.format("add. Ex:%s", ex.getMessage()));
        }
    }

    /**
     * Clamps idx into 0..size-1 before inserting: with 3 items, idx 7 becomes 2, placing the node
     * ahead of the current last one, and idx -1 becomes 0.
     */
    public void insertItem(int idx, FileNode item) {

        try {
            int bounds = idx;

            if (bounds < 0)
                bounds = 0;
            else if (bounds >= items.size()) {
                bounds = items.size() - 1;
            }

            // Covers an empty list, where size-1 gives -1; the node then goes in at 0.
            if (bounds < 0)
                bounds = 0;

            items.add(bounds, item);
            if (allItems != null)
                allItems.add(bounds, item);
        }
        catch(Exception ex) {
            Log.e("GPDFDocument", String.format("add. Ex:%s", ex.getMessage()));
        }
    }

    /**
     * Removes the first equal node from each list; a node that is not present leaves both lists
     * unchanged.
     */
    public void removeItem(FileNode item) {
        try {
            items.remove(item);
            if (allItems != null)
                allItems.remove(item);
        }
        catch(Exception ex) {
            Log.e("GPDFDocument", String.format("remove. Ex:%s", ex.getMessage()));
        }
    }

    /**
     * Returns true only when idx lies inside items; the node taken from there is removed from
     * allItems by equality, because its index in the snapshot may differ once a filter has run.
     */
    public boolean removeItemAt(int idx) {
        try {
            if (idx >= 0 && idx < items.size()) {
                FileNode removed = items.remove(idx);
                if (allItems != null)
                    allItems.remove(removed);
                return true;
            }
            return false;
        }
        catch(Exception ex) {
            Log.e("GPDFDocument", String.format("remove. Ex:%s", ex.getMessage()));
            return false;
        }
    }

    /**
     * Opens the Uri read-only through the content resolver and decodes the full image from the
     * descriptor before closing it; BitmapFactory returns null for data it can't decode, and a
     * failed open surfaces as an IOException.
     */
    private Bitmap decodeUri(Uri selectedImage) throws IOException {

        ParcelFileDescriptor parcelFileDescriptor = null;

            parcelFileDescriptor =   getContext().getContentResolver().openFileDescriptor(selectedImage,"r");
            FileDescriptor fileDescriptor =  parcelFileDescriptor.getFileDescriptor();
            Bitmap bmp = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            parcelFileDescriptor.close();

        return bmp;

    }

    /**
     * Case-insensitive suffix test: "Scan.PDF" passes and "notes.txt" fails; a null path throws
     * inside the try and yields false.
     */
    private static boolean isSupportedFile(String pth) {
        try {
            return pth.toLowerCase().endsWith(".pdf") ||
                    pth.toLowerCase().endsWith(".jpeg") ||
                    pth.toLowerCase().endsWith(".jpg") ||
                    pth.toLowerCase().endsWith(".png") ||
                    pth.toLowerCase().endsWith(".bmp") ||
                    pth.toLowerCase().endsWith(".gif") ||
                    pth.toLowerCase().endsWith(".csv");
        }
        catch(Exception ex) {
        }

        return false;
    }

    /**
     * Works in three stages: resolve cache paths and request missing thumbnails, bind the row's
     * views and listeners, then pick the thumbnail by node and file type. Any exception in the
     * body is swallowed and rowView is returned as it stands.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent)
    {
            View rowView = convertView;
            try
            {
                String thumbPath = "";
                String thumbPathAlt = "";
                String labelsPath = "";
                final FileNode fileItem = getFileNode(position);

                try {

                    // A null computer means the node lives on this device; otherwise its cache
                    // files sit under that computer's directory.
                    if (fileItem.computer == null) {
                        if (fileItem.getNodeType() == FileNodeType.File &&
                            isSupportedFile(fileItem.getName())) {
                            // Temp files keep their thumbnail by id in the SkanApp/Temp directory;
                            // other local files get a path from FileNode.buildPath with a
                            // .thumbnails folder and a .thumb suffix.
                            thumbPath = fileItem.isTempFile() ?
                                    FileNode.buildTempPath(MainActivity.getDirectoryPath("SkanApp/Temp"), fileItem.getId(), ".thumb") :
                                    FileNode.buildPath(fileItem.getPath(), fileItem.getName(), ".thumbnails", ".thumb");
                            String thmbPath = fileItem.getPath();
                            // The match must start after index 0. A path like
                            // /storage/x/Pictures/SkanAppStorage/a gives tempDirectory +
                            // Pictures/SkanAppStorage/a + .thumb, while a path that begins with
                            // the storage name gives no alternative.
                            int idx = thmbPath.indexOf(storageDirName);
                            if (idx > 0) {
                                thumbPathAlt = String.format("%s%s%s", tempDirectory, thmbPath.substring(idx), ".thumb");
                            }

                            labelsPath = fileItem.isTempFile() ?
                                    FileNode.buildTempPath(MainActivity.getDirectoryPath("SkanApp/Temp"), fileItem.getId(), ".kwds") :
                                    FileNode.buildPath(fileItem.getPath(), fileItem.getName(), ".thumbnails", ".kwds");

                            // Request 1 is sent on every bind of a row whose local thumbnail is
                            // still absent, unlike remote requests, which go through
                            // requestedThumbs.
                            File f = new File(thumbPath);
                            if (!f.exists()) {
                                // Ask for local thumbnails to be generated
                                AppUtils.sendRequest(1);
                            }
                        }
                    }
                    else {
                        if (fileItem.getNodeType() == FileNodeType.File &&
                            isSupportedFile(fileItem.getName())) {
                            String tempThumbPath = FileNode.computerDirectory(fileItem.computer);
                            // Both remote cache paths are the file's remote path mapped under the
                            // computer's local directory, with .thumb or .kwds appended.
                            thumbPath = String.format("%s%s", FileNode.buildPath(tempThumbPath, fileItem.getPath()), ".thumb");
                            labelsPath = String.format("%s%s", FileNode.buildPath(tempThumbPath, fileItem.getPath()), ".kwds");
                            // Request each remote thumbnail only once
                            if (!requestedThumbs.contains(thumbPath)) {

                                // Recorded before the file check, so a path whose thumbnail is
                                // already on disk is not checked or requested again either.
                                requestedThumbs.add(thumbPath);

                                File tmbFile = new File(thumbPath);
                                if (!tmbFile.exists()) {

                                    StringMap reqParams = new StringMap();
                                    reqParams.put("TASK_TYPE", "TASK_GET_THUMBNAIL");
                                    reqParams.put("THUMB_SIZE", String.valueOf(PreviewOverlay.getPreviewListViewThumbnailWidth()));
                                    reqParams.put("WIFI", fileItem.wifi == null ? "" : fileItem.wifi);
                                    reqParams.put("COMPUTER", fileItem.computer);
                                    reqParams.put("COMPUTER_GUID", fileItem.computerGuid == null ? "" : fileItem.computerGuid);
                                    // The name's length is cut from the end of the path: path
                                    // C:\Docs\a.pdf with name a.pdf gives C:\Docs\ as the root
                                    // folder.
                                    reqParams.put("ROOT_FOLDER", fileItem.getPath().substring(0, fileItem.getPath().length() - fileItem.getName().length()));
                                    reqParams.put("FILE_NAME", fileItem.getName());

                                    AppUtils.sendRequest(4096, reqParams);
                                }
                            }
                        }
                    }
                }
                catch(Exception ex) {
                    Log.e("GPDFDocument", String.format("getView. Ex: %s", ex.getMessage()));
                }

                final ViewHolder holder;

                // A new row inflates R.layout.row; any child the layout lacks is replaced by a
                // fresh view that is never added to the row, so the setters below never hit null
                // but those substitutes stay off screen.
                if (convertView == null) {
                    final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = inflater.inflate(R.layout.row, parent, false);

                    holder = new ViewHolder();
                    rowView.setTag(holder);

                    holder.checkBox = (CheckBox) rowView.findViewById(R.id.chk);
                    if (holder.checkBox == null)
                        holder.checkBox = new CheckBox(getContext());
                    holder.checkBox.setPadding(20, 20, 20, 20);
                    holder.checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSize);

                    holder.thumbnail = (ImageView) rowView.findViewById(R.id.img);
                    if (holder.thumbnail == null)
                        holder.thumbnail = new ImageView(getContext());

                    holder.textContainer = (LinearLayout) rowView.findViewById(R.id.lltv);
                    if (holder.textContainer == null)
                        holder.textContainer = new LinearLayout(getContext());

                    holder.nameText = (TextView)rowView.findViewById(R.id.text);
                    if (holder.nameText == null) {
                        holder.nameText = new TextView(getContext());
                        holder.nameText.setTypeface(holder.nameText.getTypeface(), Typeface.NORMAL);
                        holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSize);
                    }

                    holder.keywordsContainer = (LinearLayout) rowView.findViewById(R.id.llkwds);
                    if (holder.keywordsContainer == null) {
                        holder.keywordsContainer = new LinearLayout(getContext());
                        holder.keywordsContainer.setOrientation(LinearLayout.HORIZONTAL);
                    }

                    holder.keywordsIcon = (ImageView)rowView.findViewById(R.id.imgkwds);
                    if (holder.keywordsIcon == null) {
                        holder.keywordsIcon = new ImageView(getContext());
                        holder.keywordsIcon.setBackgroundColor(0);
                        holder.keywordsIcon.setColorFilter(new PorterDuffColorFilter(Color.GRAY, android.graphics.PorterDuff.Mode.SRC_IN));
                      }

                    holder.keywordsText = (TextView)rowView.findViewById(R.id.textkwds);
                    if (holder.keywordsText == null) {
                        holder.keywordsText = new TextView(getContext());
                        holder.keywordsText.setTypeface(holder.nameText.getTypeface(), Typeface.NORMAL);
                        holder.keywordsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSize);
                    }
                }
                else {
                    // A recycled row takes its holder from the tag and looks every child up again
                    // by id.
                    holder = (ViewHolder) convertView.getTag();

                    holder.checkBox = (CheckBox)convertView.findViewById(R.id.chk);
                    holder.thumbnail = (ImageView) convertView.findViewById(R.id.img);
                    holder.textContainer = (LinearLayout) convertView.findViewById(R.id.lltv);
                    holder.nameText = (TextView)convertView.findViewById(R.id.text);
                    holder.keywordsContainer = (LinearLayout) convertView.findViewById(R.id.llkwds);
                    holder.keywordsIcon = (ImageView)convertView.findViewById(R.id.imgkwds);
                    holder.keywordsText = (TextView)convertView.findViewById(R.id.textkwds);
                }

                // The checkbox shows only for File and Folder nodes when hideCheckboxes is false;
                // the branches below hide it again for parent entries.
                holder.checkBox.setVisibility(!hideCheckboxes &&
                                              (fileItem.getNodeType() == FileNodeType.File ||
                                               fileItem.getNodeType() == FileNodeType.Folder) ? View.VISIBLE :
                 View.GONE);
                holder.checkBox.setChecked(fileItem.isChecked());

                 holder.nameText.setText(fileItem.getName());
                 holder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSize);

                holder.keywordsIcon.setImageResource(R.drawable.ic_keywords_black_18dp);
                // Defaults the keywords line to PDFs only; the node-type branches below can
                // override this.
                holder.keywordsContainer.setVisibility(fileItem.getFileType() == FileType.PDF ?
                        View.VISIBLE : View.GONE);

                // Highlights the row at selectedPosition with black text and tint; every other row
                // is drawn light gray.
                if(position == selectedPosition) {
                    holder.nameText.setTextColor(Color.BLACK);
                    holder.keywordsText.setTextColor(Color.BLACK);
                    holder.keywordsIcon.setColorFilter(blackTint);
                    }
                else {
                    holder.nameText.setTextColor(Color.LTGRAY);
                    holder.keywordsText.setTextColor(Color.LTGRAY);
                    holder.keywordsIcon.setColorFilter(grayTint);
                }

                holder.checkBox.setTypeface(null, Typeface.NORMAL);
                holder.nameText.setTypeface(null, Typeface.NORMAL);
                holder.keywordsText.setTypeface(null, Typeface.NORMAL);
                holder.keywordsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSize);

                // Listeners are attached again on every bind, so the captured position always
                // matches the node now shown in this row. The checkbox writes its state back to
                // the node that the ListView returns for that position.
                holder.checkBox.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            ListView lst = (ListView) parent;
                            CheckBox chk = (CheckBox) v;

                            FileNode item = (FileNode) lst.getItemAtPosition(position);

                            if (item != null)
                                item.setChecked(chk.isChecked());
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                // Sets the selection and tag first, redraws so the highlight moves, then fires the
                // ListView's item click with the row's id, so the list listener sees the new tag.
                holder.thumbnail.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            ListView lst = (ListView) parent;
                            selectedPosition = position;
                            lst.setTag(tagId);

                            notifyDataSetChanged();

                            lst.performItemClick(lst, position, lst.getItemIdAtPosition(position));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                // Same steps as a thumbnail tap, so tapping either the image or the name selects
                // the row.
                holder.nameText.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        try {
                            ListView lst = (ListView) parent;
                            selectedPosition = position;
                            lst.setTag(tagId);
                            notifyDataSetChanged();

                            lst.performItemClick(lst, position, lst.getItemIdAtPosition(position));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                // Files get a cached thumbnail or a type icon; folders, computers and drives get
                // fixed icons with the keywords line hidden.
                if (fileItem != null &&
                    fileItem.getNodeType() == FileNodeType.File) {

                    switch (fileItem.getFileType()) {
                        case PDF: {
                            try {
                                // PDFs use only the primary thumbPath; a missing or undecodable
                                // file shows the PDF icon instead.
                                if (!thumbPath.isEmpty()) {
                                    File imgFile = new File(thumbPath);
                                    if (imgFile.exists()) {
                                        Bitmap bitmap = BitmapFactory.decodeFile(thumbPath);
                                        if (bitmap != null)
                                            holder.thumbnail.setImageBitmap(bitmap);
                                        else
                                            holder.thumbnail.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);
                                    }
                                    else
                                        holder.thumbnail.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);
                                }
                                else
                                    holder.thumbnail.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);

                                holder.checkBox.setChecked(fileItem.isChecked());
                                holder.nameText.setText(fileItem.getName());

                                // Loads the node's keywords from the .kwds cache when that file
                                // exists; a read failure is printed and leaves the old keywords in
                                // place.
                                if (!labelsPath.isEmpty()) {
                                    File file = new File(labelsPath);
                                    if (file.exists()) {
                                        FileInputStream stream = null;
                                        try {
                                            stream = new FileInputStream(file);
                                            // The buffer is sized to the file's length and filled
                                            // by a single read, then decoded with the platform
                                            // default charset.
                                            byte[] data = new byte[(int)file.length()];
                                            stream.read(data);

                                            stream.close();
                                            stream = null;

                                            // Stored on the node; the text is shown near the end
                                            // of getView.
                                            fileItem.setKeywords(new String(data));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            if (stream != null)
                                                stream.close();
                                        }
                                    }
                                }
                            } catch (FileNotFoundException e) {
                                holder.thumbnail.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);
                            } catch (IOException e) {
                                holder.thumbnail.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);
                            }
                            catch (Exception e) {
                                holder.thumbnail.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);
                            }

                            break;
                        }
                        case JPEG: {
                            try {
                                holder.checkBox.setChecked(fileItem.isChecked());
                                holder.nameText.setText(fileItem.getName());

                                // JPEGs try thumbPath first and fall back to thumbPathAlt when
                                // that file doesn't exist; with neither file present the photo
                                // icon is shown.
                                if (thumbPath.isEmpty() && thumbPathAlt.isEmpty()) {
                                    holder.thumbnail.setImageResource(R.drawable.ic_photo_black_24dp);
                                }
                                else {
                                    File imgFile = new File(thumbPath);
                                    if (!imgFile.exists())
                                        imgFile = new File(thumbPathAlt);

                                    if (imgFile.exists()) {
                                        Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                                        if (bitmap != null)
                                            holder.thumbnail.setImageBitmap(bitmap);
                                        else
                                            holder.thumbnail.setImageResource(R.drawable.ic_photo_black_24dp);
                                    }
                                    else
                                        holder.thumbnail.setImageResource(R.drawable.ic_photo_black_24dp);
                                }
                            }
                            catch(Exception ex) {
                                holder.thumbnail.setImageResource(R.drawable.ic_photo_black_24dp);
                            }

                            break;
                        }
                        case Audio: {
                            holder.thumbnail.setImageResource(R.drawable.ic_voicemail_black_24dp);
                            holder.checkBox.setChecked(fileItem.isChecked());
                            holder.nameText.setText(fileItem.getName());

                            break;
                        }

                        default: {
                            // Chooses by lower-case extension: bmp and png use only thumbPath, csv
                            // tries both cache paths, audio, mp4 and apk get fixed icons, and
                            // anything else gets the document icon.
                            String fName = fileItem.getName().toLowerCase();



                            if ((fName.endsWith(".bmp") ||
                                 fName.endsWith(".png")) &&  !thumbPath.isEmpty()) {

                                File imgFile = new File(thumbPath);
                                if (imgFile.exists()) {
                                    Bitmap bitmap = BitmapFactory.decodeFile(thumbPath);
                                    if (bitmap != null)
                                        holder.thumbnail.setImageBitmap(bitmap);
                                    else
                                        holder.thumbnail.setImageResource(R.drawable.ic_photo_black_24dp);
                                }
                                else
                                    holder.thumbnail.setImageResource(R.drawable.ic_photo_black_24dp);

                            }
                            else if (fName.endsWith(".csv") && ( !thumbPath.isEmpty() || !thumbPathAlt.isEmpty()))  {

                                // Starts from thumbPath when set, else thumbPathAlt, and switches
                                // to thumbPathAlt when the first choice doesn't exist.
                                File imgFile = new File(thumbPath.isEmpty() ? thumbPathAlt : thumbPath);
                                if (!imgFile.exists())
                                    imgFile = new File(thumbPathAlt);

                                if (imgFile.exists()) {
                                    Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                                    if (bitmap != null)
                                        holder.thumbnail.setImageBitmap(bitmap);
                                    else
                                        holder.thumbnail.setImageResource(R.drawable.ic_description_black_24dp);
                                }
                                else
                                    holder.thumbnail.setImageResource(R.drawable.ic_description_black_24dp);
                            }
                            else if (fName.endsWith(".wav") ||
                                     fName.endsWith(".mp3") ||
                                     fName.endsWith(".wma")) {
                                holder.thumbnail.setImageResource(R.drawable.ic_queue_music_black_24dp);
                            }
                            else if (fName.endsWith(".mp4")) {
                                holder.thumbnail.setImageResource(R.drawable.ic_movie_creation_black_24dp);
                            }
                            else if (fName.endsWith(".apk")) {
                                 holder.thumbnail.setImageResource(R.drawable.ic_android_black_24dp);
                            }
                            else {
                                holder.thumbnail.setImageResource(R.drawable.ic_description_black_24dp);
                            }
                            break;
                        }
                    }
                }
                else if (fileItem != null &&
                         fileItem.getNodeType() == FileNodeType.Folder) {
                    // A parent entry, shown as "..", loses its checkbox so it can't be checked.
                    holder.keywordsContainer.setVisibility(View.GONE);
                    if (fileItem.isParentFolder()) {
                        holder.checkBox.setVisibility(View.GONE);
                    }
                    holder.thumbnail.setImageResource(fileItem.isParentFolder() ?
                            R.drawable.ic_folder_black_24dp :
                     R.drawable.ic_folder_black_24dp);
                }
                else if (fileItem != null &&
                         fileItem.getNodeType() == FileNodeType.Computer) {
                    holder.keywordsContainer.setVisibility(View.GONE);
                    if (fileItem.isParentFolder()) {
                        holder.checkBox.setVisibility(View.GONE);
                    }
                    holder.thumbnail.setImageResource(fileItem.isParentFolder() ?
                            R.drawable.ic_desktop_windows_black_24dp :
                     R.drawable.ic_desktop_windows_black_24dp);
                }
                else if (fileItem != null &&
                         fileItem.getNodeType() == FileNodeType.Drive) {
                    holder.keywordsContainer.setVisibility(View.GONE);
                    if (fileItem.isParentFolder()) {
                        holder.checkBox.setVisibility(View.GONE);
                    }
                    holder.thumbnail.setImageResource(fileItem.isParentFolder() ?
                            R.drawable.ic_storage_black_24dp :
                     R.drawable.ic_storage_black_24dp);
                }
                else {
                    // Nodes of any other type keep the keywords line visible.
                    holder.keywordsContainer.setVisibility(View.VISIBLE);
                }

                if (fileItem != null) {
                    // Parent entries always show ".." whatever their stored name.
                    holder.nameText.setText(fileItem.isParentFolder() ? ".." : fileItem.getName());
                }

                if (fileItem != null &&
                    fileItem.getFileType() == FileType.PDF) {
                    // Only PDF rows get their keywords text set here; other rows keep it hidden
                    // through the visibility rules above.
                    holder.keywordsText.setText(fileItem.getKeywords());
                }
            }
            catch(Exception ex) {

            }

            return rowView;
    }

    @Override
    public int getCount() {
        // Counts items, which after a filter pass holds only the matching nodes.
        return items.size();
    }

    public FileNode getFileNode(int pos) {
        // Positions index items directly, so an out-of-range position throws
        // IndexOutOfBoundsException.
        return items.get(pos);
    }

    @Override
    public Filter getFilter() {
        // Created once on first request and reused for later filter calls.
        if (filter == null)
            filter = new ItemFilter();

        return filter;
    }

    /**
     * Filter runs performFiltering on a worker thread and publishResults on the UI thread, which
     * swaps the result into items.
     */
    class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults results = new FilterResults();

            // The first pass saves the unfiltered list once; later passes always filter from this
            // snapshot, not from an already narrowed items.
            if (allItems == null)
                allItems = new ArrayList<FileNode>(items);

            if (constraint == null || constraint.length() == 0) {

                // An empty or null query returns a copy of the snapshot, so later changes to items
                // leave allItems unchanged.
                ArrayList<FileNode> list = new ArrayList<FileNode>(allItems);
                results.values = list;
                results.count = list.size();
            }
            else {

                // Matching ignores case and folders always pass: query "inv" keeps "Invoice 2.pdf"
                // and every folder, but drops "scan.jpg".
                String query = constraint.toString().toLowerCase();

                ArrayList<FileNode> list = allItems;
                final int count = list.size();
                final ArrayList<FileNode> nlist = new ArrayList<FileNode>(count);
                FileNode item;

                for (int i = 0; i < count; i++) {
                    item = list.get(i);
                    String tmpName = item.getName().toLowerCase();

                    if (tmpName.contains(query) || item.getNodeType() == FileNodeType.Folder) {
                        nlist.add(item);
                    }
                    else {
                        // Also checks each space-separated word of the name for the query.
                        String[] parts = tmpName.split(" ");

                        for (String part : parts)
                        {
                            if (part.contains(query)) {
                                nlist.add(item);
                                break;
                            }
                        }
                    }
                }

                results.values = nlist;
                results.count = nlist.size();

            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // items now points at the result list; no results invalidates the data set, otherwise
            // the views are refreshed.
            items = (ArrayList<FileNode>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Clears ArrayAdapter's storage, empties the previous items list in place (the caller's own
     * list if no filter has run) and drops the snapshot before taking arrayList by reference.
     */
    public void setItems(ArrayList<FileNode> arrayList) {

        super.clear();

        if (items != null)
            items.clear();

        if (allItems != null) {
            allItems.clear();
            // Set to null, not just emptied, because performFiltering only takes a new snapshot
            // when allItems is null.
            allItems = null;
        }

        this.items = arrayList;
    }
}
