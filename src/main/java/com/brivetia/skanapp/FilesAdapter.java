/*
 * Binds a list of file, folder, computer and drive nodes to list rows. Each row gets a checkbox,
 * an icon or cached thumbnail, and a name, plus keywords for PDFs. The rows shown come from
 * mItems, which is the caller's own list at first. The first filter run copies it into mOrgItems,
 * and from then on add and remove update both lists so that clearing the filter restores every
 * node. For remote files, getView asks a background job for a missing thumbnail once per path.
 * Icon and text clicks record SelectedPosition and then forward to the ListView's item-click
 * handling.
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

public class FilesAdapter extends ArrayAdapter<FileNode> implements Filterable {

    /**
     * Row index drawn with black text; -1 means none. Icon and text clicks in getView set it. It
     * holds a position, not a node, so add, remove and filtering do not adjust it.
     */
    public int SelectedPosition;
    public int SelectedColor = Color.argb(255, 149, 226, 255);
    public int BgColor = Color.argb(255, 218, 218, 218);
    public int ParentPosition = -1;

    /**
     * mImageClickedTag is written as the ListView's tag just before an icon or text click is
     * forwarded, so the list's item-click handler can tell such clicks apart.
     */
    private int mImageClickedTag, mIconWidth = 100;
    private Filter mFilter = null;
    /**
     * Rows currently shown, read by getCount and getItem. At first it is the caller's list, and
     * after each filter run it is the list that run produced.
     */
    private ArrayList<FileNode> mItems = null;
    /**
     * Full unfiltered list. It stays null until the first filter run copies mItems into it, and
     * setList resets it to null so the next filter run copies the new list.
     */
    private ArrayList<FileNode> mOrgItems = null;
    /**
     * When true, getView hides every row's checkbox.
     */
    private boolean mFoldersOnly = false;
    /**
     * Label placed before a PDF's keywords in its row text.
     */
    private String mKeywords = "";

    /**
     * Thumbnail paths already requested from a remote computer. A path is added before its file is
     * checked, so each path triggers at most one job per adapter instance, even if that job fails.
     */
    private HashSet<String> mHSThumbs = new HashSet<>();

    public FilesAdapter(Context context, int iconWidth, int imageClickedTag, ArrayList<FileNode> list, boolean foldersOnly) {
        // The base adapter's own item list is not used, because getCount and getItem are
        // overridden to read mItems instead.
        super(context, R.layout.row);

        // The list is kept by reference, not copied, so changes made through this adapter show in
        // the caller's list, and setList later clears it.
        mItems = list;
        mIconWidth = iconWidth;
        mImageClickedTag = imageClickedTag;
        SelectedPosition = -1;

        mKeywords = MainActivity.getString("keywords_browse");
        mFoldersOnly = foldersOnly;
    }

    /**
     * Changes only the nodes currently in mItems, so nodes hidden by a filter keep their flag. Any
     * exception, such as a null list, is ignored and nothing is redrawn.
     */
    public void selectUnselectAll(boolean checked) {
        try {
            for (FileNode n : mItems) {
                n.setSelected(checked);
            }
            notifyDataSetChanged();
        } catch (Exception ex) {
        }
    }

    /**
     * Appends to the shown list and, once a filter has created the full list, to that list too, so
     * clearing the filter keeps the node. No redraw is requested here; the caller must notify.
     */
    @Override
    public void add(FileNode node) {
        try {
            mItems.add(node);
            if (null != mOrgItems) {
                mOrgItems.add(node);
            }
        } catch (Exception ex) {
            Log.e("GPDFDocument", String.format("add. Ex:%s", ex.getMessage()));
        }
    }

    public void add(int position, FileNode node) {
        try {
            // Clamps the index into the current list. An index past the end becomes size-1, so
            // with three items a position of 7 inserts before the last item rather than appending.
            if (position < 0) {
                position = 0;
            } else if (position >= mItems.size()) {
                position = mItems.size() - 1;
            }

            // An empty list makes the clamp above give -1, and this resets it to 0.
            if(position < 0) {
                position = 0;
            }

            mItems.add(position, node);
            // The index was computed against mItems and is reused unchanged for the full list.
            if (null != mOrgItems) {
                mOrgItems.add(position, node);
            }
        } catch (Exception ex) {
            Log.e("GPDFDocument", String.format("add. Ex:%s", ex.getMessage()));
        }
    }

    /**
     * Removes the first equal node from both lists; no redraw is requested.
     */
    @Override
    public void remove(FileNode node) {
        try {
            mItems.remove(node);
            if (null != mOrgItems) {
                mOrgItems.remove(node);
            }
        } catch (Exception ex) {
            Log.e("GPDFDocument", String.format("remove. Ex:%s", ex.getMessage()));
        }
    }

    public boolean remove(int position) {
        try {
            // Bounds are checked against the shown list, so the position refers to the filtered
            // rows.
            if (position < 0 || position >= mItems.size()) return false;

            FileNode removed = mItems.remove(position);
            if (null != mOrgItems) {
                // Positions in the full list differ from the shown ones, so the node is removed
                // there by equality rather than by index.
                mOrgItems.remove(removed);
            }
            return true;
        } catch (Exception ex) {
            Log.e("GPDFDocument", String.format("remove. Ex:%s", ex.getMessage()));
        }
        return false;
    }

    /**
     * Opens the content URI read-only and decodes the whole image at full size. A URI that cannot
     * be opened raises IOException to the caller.
     */
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor =
                getContext().getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();

        return image;
    }

    /**
     * Case-insensitive extension test that decides whether getView computes thumbnail and keyword
     * paths for a file. A null name ends in the catch and yields false.
     */
    private static boolean isRendable(String file_name) {
        try {
            return file_name.toLowerCase().endsWith(".pdf")
                    ||
                    file_name.toLowerCase().endsWith(".jpeg")
                    || file_name.toLowerCase().endsWith(".jpg")
                    || file_name.toLowerCase().endsWith(".png")
                    || file_name.toLowerCase().endsWith(".bmp")
                    || file_name.toLowerCase().endsWith(".gif");

        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Builds or reuses a row, then fills its checkbox, icon and text for the node at position. The
     * whole body is guarded, so any exception leaves the row partly bound and returns convertView
     * as it is.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Both paths stay empty for folders and for files that are not renderable. The icon
        // branches below test for empty and fall back to a stock icon.
        String thumb_name = "", kwds_name = "";
        try {

            FileNode node = getItem(position);

            try {
                // no COMPUTER: local or SAF node
                if (null == node.COMPUTER) {
                    if (node.getNodeType() == FileNodeType.File) {

                        if (isRendable(node.getName())) {
                            // SAF nodes keep thumbnails in the app's temp folder, keyed by thumb
                            // id. Local files keep them in a .thumbnails folder beside the file,
                            // with .thumb for the image and .kwds for the keywords.
                            thumb_name = node.isSAFType() ? FileNode.getThumbailPathSAF(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), node.getThumbId(), ".thumb") : FileNode.getThumbnailPath(node.getPath(), node.getName(), ".thumbnails", ".thumb");
                            kwds_name = node.isSAFType() ? FileNode.getThumbailPathSAF(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), node.getThumbId(), ".kwds"): FileNode.getThumbnailPath(node.getPath(), node.getName(), ".thumbnails", ".kwds");
                        }
                    }
                } else if (node.getNodeType() == FileNodeType.File && isRendable(node.getName())) {
                    // Remote files map their path into a local mirror folder for that computer,
                    // and the suffix is appended to the mapped path.
                    String thumbnailsFolder = FileNode.getThumbnailPathRemote2LocalFolder_OT(node.COMPUTER);
                    thumb_name = String.format("%s%s",
                            FileNode.convertRemote2LocalPath(thumbnailsFolder,
                                    node.getPath()), ".thumb");
                    kwds_name = String.format("%s%s",
                            FileNode.convertRemote2LocalPath(thumbnailsFolder,
                                    node.getPath()), ".kwds");

                    // request the remote thumbnail once if it is not cached locally
                    try {
                        // Because the path is marked before the exists check, a cached file is
                        // never rechecked and a failed job is not retried while this adapter
                        // lives.
                        if (!mHSThumbs.contains(thumb_name)) {
                            mHSThumbs.add(thumb_name);
                            File tn = new File(thumb_name);
                            if (!tn.exists()) {
                                StringMap bag = new StringMap();
                                bag.put("TASK_TYPE", "TASK_GET_THUMBNAIL");
                                bag.put("THUMB_SIZE", String.valueOf(PreviewOverlay.getPreviewListViewThumbnailWidth()));
                                bag.put("WIFI", null == node.NETWORK ? "" : node.NETWORK);
                                bag.put("COMPUTER", node.COMPUTER);
                                bag.put("COMPUTER_GUID", null == node.COMPUTER_GUID ? "" : node.COMPUTER_GUID);
                                // Strips the file name from the end of the path. For example, path
                                // C:/Docs/a.pdf with name a.pdf gives C:/Docs/.
                                bag.put("ROOT_FOLDER", node.getPath().substring(0, node.getPath().length() - node.getName().length()));
                                bag.put("FILE_NAME", node.getName());

                                // The job result is not awaited; the thumbnail appears only when a
                                // later getView finds the file.
                                AppSettings.enqueueJob(4096, bag);
                            }
                        }
                    } catch (Exception e) {
                    }
                }

            } catch (Exception ex) {
            }

            ViewHolder viewHolder;
            // Applied to the image view whether it comes from the layout or is created here, and
            // centres it vertically in the row.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            layoutParams.gravity = Gravity.CENTER_VERTICAL;

            // reuse views
            if (convertView == null) {
                LayoutInflater inflater = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
                convertView = inflater.inflate(R.layout.row, parent, false);

                viewHolder = new ViewHolder();
                convertView.setTag(viewHolder);

                // If the row layout lacks a view, a detached widget is created so later calls do
                // not fail. Such a widget is never added to the row, so it does not show.
                viewHolder.cb = convertView.findViewById(R.id.chk);
                if (viewHolder.cb == null) {
                    viewHolder.cb = new CheckBox(getContext());
                }
                viewHolder.cb.setPadding(20, 20, 20, 20);

                viewHolder.iv = convertView.findViewById(R.id.img);
                if (viewHolder.iv == null) {
                    viewHolder.iv = new ImageView(getContext());
                    viewHolder.iv.setLayoutParams(layoutParams);
                } else {
                    viewHolder.iv.setLayoutParams(layoutParams);
                }

                viewHolder.tv = convertView.findViewById(R.id.text);
                if (viewHolder.tv == null) {
                    viewHolder.tv = new TextView(getContext());
                    viewHolder.tv.setTypeface(viewHolder.tv.getTypeface(), Typeface.BOLD);
                }
            } else {
                // On reuse, the holder's views are looked up again from the recycled row.
                viewHolder = (ViewHolder) convertView.getTag();
                viewHolder.cb = convertView.findViewById(R.id.chk);
                viewHolder.iv = convertView.findViewById(R.id.img);
                viewHolder.tv = convertView.findViewById(R.id.text);
            }

            // The checkbox shows only for files and folders, and only outside folder-only mode.
            // Computer and drive rows never get one.
            viewHolder.cb.setVisibility((!mFoldersOnly && (node.getNodeType() == FileNodeType.File || node.getNodeType() == FileNodeType.Folder )) ? View.VISIBLE : View.GONE);
            viewHolder.cb.setChecked(node.isSelected());
            viewHolder.tv.setText(node.getName());

            if (position == SelectedPosition) {
                viewHolder.tv.setTextColor(Color.BLACK);
            } else {
                viewHolder.tv.setTextColor(Color.LTGRAY);
            }

            //handle checkbox clicks
            viewHolder.cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ListView listView = (ListView) parent;
                        CheckBox cb = (CheckBox) v;
                        FileNode fn = (FileNode)listView.getItemAtPosition(position);
                        if (null != fn) {
                            fn.setSelected(cb.isChecked());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            viewHolder.iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ListView listView = (ListView) parent;
                        // Order matters here. The selection and the tag are set before
                        // performItemClick so the list's click handler sees both, and the redraw
                        // moves the black text to this row.
                        SelectedPosition = position;
                        listView.setTag(mImageClickedTag);

                        notifyDataSetChanged();
                        listView.performItemClick(listView, position, listView.getItemIdAtPosition(position));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // Text clicks behave exactly like icon clicks.
            viewHolder.tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ListView listView = (ListView) parent;
                        SelectedPosition = position;
                        listView.setTag(mImageClickedTag);

                        notifyDataSetChanged();
                        listView.performItemClick(listView, position, listView.getItemIdAtPosition(position));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            if (null != node && node.getNodeType() == FileNodeType.File) {

                // The icon depends on the file type. A thumbnail is used only when its path was
                // computed, the file exists and it decodes; otherwise the type's stock icon is
                // shown.
                switch (node.getFileType()) {
                    case Audio: {
                        viewHolder.iv.setImageResource(R.drawable.ic_voicemail_black_24dp);
                        viewHolder.cb.setChecked(node.isSelected());
                        viewHolder.tv.setText(node.getName());

                        break;
                    }
                    case JPEG: {
                        try {
                            viewHolder.cb.setChecked(node.isSelected());
                            viewHolder.tv.setText(node.getName());

                            if (!thumb_name.isEmpty()) {
                                File of = new File(thumb_name);
                                if (of.exists()) {
                                    Bitmap bitmap = BitmapFactory.decodeFile(thumb_name);
                                    if (null != bitmap) {
                                        viewHolder.iv.setImageBitmap(bitmap);

                                    } else {
                                        viewHolder.iv.setImageResource(R.drawable.ic_photo_black_24dp);
                                    }
                                } else {
                                    viewHolder.iv.setImageResource(R.drawable.ic_photo_black_24dp);
                                }

                            } else {
                                viewHolder.iv.setImageResource(R.drawable.ic_photo_black_24dp);
                            }
                        } catch (Exception ex) {
                            viewHolder.iv.setImageResource(R.drawable.ic_photo_black_24dp);
                        }
                        break;
                    }
                    case PDF: {

                        try {
                            if (!thumb_name.isEmpty()) {
                                File of = new File(thumb_name);
                                if (of.exists()) {
                                    Bitmap bitmap = BitmapFactory.decodeFile(thumb_name);
                                    if (null != bitmap) {
                                        viewHolder.iv.setImageBitmap(bitmap);
                                    } else {
                                        viewHolder.iv.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);
                                    }
                                } else {
                                    viewHolder.iv.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);
                                }
                            } else {
                                viewHolder.iv.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);
                            }

                            viewHolder.cb.setChecked(node.isSelected());
                            viewHolder.tv.setText(node.getName());

                            //Readt text from kwds file
                            if (!kwds_name.isEmpty()) {
                                File kf = new File(kwds_name);
                                if (kf.exists()) {
                                    FileInputStream fin = null;
                                    try {
                                        fin = new FileInputStream(kf);
                                        byte[] data = new byte[(int) kf.length()];
                                        fin.read(data);
                                        fin.close();

                                        String kwds = new String(data);
                                        node.setKeywords(kwds);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    } finally {
                                        if (null != fin) {
                                            // The second close in finally covers a failure during
                                            // the read. An IOException from it lands in the outer
                                            // catch, which resets the icon to the PDF one.
                                            fin.close();
                                        }
                                    }
                                }
                            }
                        } catch (FileNotFoundException e) {
                            viewHolder.iv.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);
                        } catch (IOException e) {
                            viewHolder.iv.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);
                        } catch (Exception ex) {
                            viewHolder.iv.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);
                        }
                        break;
                    }
                    // In this branch, only .bmp and .png names use a cached thumbnail. Audio, .mp4
                    // and .apk names get their own icons, and any name that matches none of these
                    // gets the generic document icon.
                    default: { // OTHER
                        boolean mfound = false;
                        String fn = node.getName().toLowerCase();
                        if ((fn.endsWith(".bmp") || fn.endsWith(".png")) && !thumb_name.isEmpty()) {

                            if (new File(thumb_name).exists()) {
                                Bitmap bitmap = BitmapFactory.decodeFile(thumb_name);

                                if (null != bitmap) {
                                    viewHolder.iv.setImageBitmap(bitmap);
                                    mfound = true;
                                } else {
                                    viewHolder.iv.setImageResource(R.drawable.ic_photo_black_24dp);
                                    mfound = true;
                                }
                            } else {
                                viewHolder.iv.setImageResource(R.drawable.ic_photo_black_24dp);
                                mfound = true;
                            }
                        } else {
                            if (fn.endsWith(".wav") || fn.endsWith(".mp3") || fn.endsWith(".wma")) {
                                viewHolder.iv.setImageResource(R.drawable.ic_queue_music_black_24dp);
                                mfound = true;
                            } else if (fn.endsWith(".mp4")) {
                                viewHolder.iv.setImageResource(R.drawable.ic_movie_creation_black_24dp);
                                mfound = true;
                            }
                            if (fn.endsWith(".apk")) {
                                viewHolder.iv.setImageResource(R.drawable.ic_android_black_24dp);
                                mfound = true;
                            }
                        }

                        if (!mfound) {
                            viewHolder.iv.setImageResource(R.drawable.ic_description_black_24dp);
                        }

                        break;
                    }
                }
            } else if (null != node && node.getNodeType() == FileNodeType.Folder) {
                // An up-navigation folder never shows a checkbox, and the icon is the same either
                // way. Computer and drive rows below follow the same rule.
                if (node.isIfClicked2GoUp()) {
                    viewHolder.cb.setVisibility(View.GONE);
                }
                if (node.isIfClicked2GoUp()) {
                    viewHolder.iv.setImageResource(R.drawable.ic_folder_black_24dp);
                } else {
                    viewHolder.iv.setImageResource(R.drawable.ic_folder_black_24dp);
                }
            } else if (null != node && node.getNodeType() == FileNodeType.Computer) {
                if (node.isIfClicked2GoUp()) {
                    viewHolder.cb.setVisibility(View.GONE);
                }
                if (node.isIfClicked2GoUp()) {
                    viewHolder.iv.setImageResource(R.drawable.ic_desktop_windows_black_24dp);
                } else {
                    viewHolder.iv.setImageResource(R.drawable.ic_desktop_windows_black_24dp);
                }
            } else if (null != node && node.getNodeType() == FileNodeType.Drive) {
                if (node.isIfClicked2GoUp()) {
                    viewHolder.cb.setVisibility(View.GONE);
                }
                if (node.isIfClicked2GoUp()) {
                    viewHolder.iv.setImageResource(R.drawable.ic_storage_black_24dp);
                } else {
                    viewHolder.iv.setImageResource(R.drawable.ic_storage_black_24dp);
                }
            }

            if (null != node) {
                // This final text overrides the earlier setText calls. Up-navigation rows show
                // "..". PDF rows show the name, a CRLF line break, the keywords label, a space and
                // the node's keywords. All other rows show just the name.
                viewHolder.tv.setText(node.isIfClicked2GoUp() ? ".." : (node.getFileType() == FileType.PDF ? String.format("%s%s%s %s", node.getName(), "\r\n", mKeywords, node.getKeywords()) : node.getName()));
            }

        } catch (Exception ex) {
        }

        return convertView;
    }

    /**
     * Caches the row's three views in the row's tag so reused rows skip inflation.
     */
    static class ViewHolder {
        protected CheckBox cb;
        protected ImageView iv;
        protected TextView tv;
    }

    @Override
    public int getCount() {
        // Counts the shown, possibly filtered, list rather than the base adapter's list.
        return mItems.size();
    }

    @Override
    public FileNode getItem(int position) {
        // Throws for a position outside mItems; getView relies on its own catch for that case.
        return mItems.get(position);
    }

    @Override
    public Filter getFilter() {
        // Created once and reused, so every filter request goes through the same Filter instance.
        if(mFilter == null)
            mFilter = new CustomFilter();

        return mFilter;
    }

    /**
     * Replaces the data. The old list is cleared in place before switching, which empties it for
     * any other holder too. The full list is dropped so the next filter run copies the new one.
     * super.clear only empties the base adapter's unused list.
     */
    public void setList(ArrayList<FileNode> list) {
        super.clear();

        if(null != mItems) {
            mItems.clear();
        }
        if(null != mOrgItems) {
            mOrgItems.clear();
            mOrgItems = null;
        }

        mItems = list;
    }

    /**
     * Matches node names against the full list and publishes a fresh list into mItems.
     */
    class CustomFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();

            // The first run copies the current rows as the full list. Later runs filter that copy,
            // not the previous result, so a constraint can both narrow and widen the rows.
            if(null == mOrgItems) {
                mOrgItems = new ArrayList<>(mItems);
            }

            if (constraint != null && constraint.length() != 0) {
                // Matching is case-insensitive because both the constraint and the names are
                // lowercased. For example, the constraint Scan keeps My Scan.pdf and drops
                // photo.jpg.
                constraint = constraint.toString().toLowerCase();

                final ArrayList<FileNode> list = mOrgItems;
                int count = list.size();
                final ArrayList<FileNode> nlist = new ArrayList<FileNode>(count);

                FileNode filterableString;

                for (int i = 0; i < count; i++) {
                    filterableString = list.get(i);

                    String fn = filterableString.getName().toLowerCase();
                    // Folders are kept whatever the constraint.
                    if(fn.contains(constraint.toString()) || filterableString.getNodeType()==FileNodeType.Folder) {
                        nlist.add(filterableString);
                    } else {
                        // Otherwise each space-separated word of the name is tested as well.
                        String[] split = fn.split(" ");

                        for(String s : split) {
                            if(s.contains(constraint.toString())) {
                                nlist.add(filterableString);
                                break;
                            }
                        }
                    }
                }

                results.values = nlist;
                results.count = nlist.size();
            } else {
                // An empty or null constraint restores a copy of the full list, so mItems never
                // aliases mOrgItems.
                ArrayList<FileNode> list = new ArrayList<>(mOrgItems);
                results.values = list;
                results.count = list.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // An empty result invalidates the data set instead of reporting a change.
            mItems = (ArrayList<FileNode>) results.values;

            if (results.count > 0)
            {
                notifyDataSetChanged();
            }
            else
            {
                notifyDataSetInvalidated();
            }

        }

    }
}
