/*
 * Feeds an ExpandableListView with search results: each group is a USearchItem from the list given
 * to the constructor, and each child is one of that item's UFile entries, read through getFile.
 * Group rows show a description and an expand icon. Child rows show a checkbox, a label, an image
 * and, for PDF entries, a keyword line. While binding a child row, the adapter queues a background
 * thumbnail job the first time it meets a previewable file whose thumbnail file is missing. It
 * then loads the local thumbnail and keyword files if they exist. Clicks update selectedGroup or
 * selection, call the registered listeners and redraw the list through notifyDataSetChanged.
 */
package com.brivetia.skanapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The list recycles row views, so each binding method resets colors, text sizes, images and click
 * listeners instead of relying on what a reused row held before.
 */
public class SearchResultAdapter2 extends BaseExpandableListAdapter {
    /**
     * Backs every count and lookup. It is the same list object passed to the constructor, so
     * changes the caller makes to it appear at the next redraw. It stays null when the no-argument
     * constructor is used.
     */
    private ArrayList<USearchItem> items = null;
    private ArrayList<USearchItem> filteredItems = null;
    private int limit = 100;
    /**
     * Holds thumbnail paths that getChildView has already checked and possibly queued for
     * download. Nothing in this class removes entries, so each path is checked at most once for
     * the life of the adapter.
     */
    private HashSet<String> pendingThumbnails = new HashSet<>();

    /**
     * Supplies the database GUID, credentials, Wi-Fi name, local and public addresses, port and
     * SSL flag used to build thumbnail jobs.
     */
    private DbInfo dbInfo = null;

    private Context context;
    private String storageDir = "";
    private String tempDir = "";

    private PorterDuffColorFilter darkGrayFilter = null;
    /**
     * SRC_IN filters repaint an icon's opaque pixels in one solid color and keep its shape. Black
     * marks the selected row and light gray marks the others.
     */
    private PorterDuffColorFilter blackFilter = new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
    private PorterDuffColorFilter lightGrayFilter = new PorterDuffColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_IN);

    /**
     * Mutable group/child index pair for the highlighted child row. setPosition updates it in
     * place, so the single instance made in the constructor is reused for every selection.
     */
    class SelectionPosition {
        public int groupIndex = 0;
        public int childIndex = 0;

        public SelectionPosition(int groupIndex, int childIndex) {
            this.groupIndex = groupIndex;
            this.childIndex = childIndex;
        }

        public void setPosition (int groupIndex, int childIndex) {
            this.groupIndex = groupIndex;
            this.childIndex = childIndex;
        }
    }

    /**
     * The constructor sets both indices to -1, which matches no real row, so no child is
     * highlighted until onChildSelected runs.
     */
    public SelectionPosition selection = null;
    /**
     * The constructor sets this to -1 for the same reason. Group click handlers set it to the
     * clicked position, and getGroupView draws only that group in black.
     */
    public int selectedGroup = 0;
    /**
     * Serializes the UFileDownload description into the JSON field of each thumbnail job.
     */
    private Gson gson;

    public ArrayList<USearchItem> getItems() {
        return items;
    }

    /** This listener is used to identify when an item is selected */
    private FileSelectionListener selectionListener;
    public FileSelectionListener getSelectionListener() {
        return selectionListener;
    }

    /* This listener is used to identify when a group item is clicked */
    private SearchItemClickListener itemClickListener;
    public SearchItemClickListener getItemClickListener() {
        return itemClickListener;
    }

    public SearchResultAdapter2() {
    }

    /**
     * Stores the list, listeners and DbInfo as given, with no copying or null checks. The
     * selection state starts at -1 on both levels, so nothing is highlighted at first.
     */
    public SearchResultAdapter2(Context context, int limit, DbInfo dbInfo, FileSelectionListener selectionListener, SearchItemClickListener itemClickListener, ArrayList<USearchItem> items) {
        this.context = context;
        this.items = items;
        this.limit = limit;

        this.dbInfo = dbInfo;
        this.selectionListener = selectionListener;
        this.itemClickListener = itemClickListener;

        // default selected group item index
        this.selectedGroup = -1;

        // default selected child item index
        this.selection = new SelectionPosition(-1, -1);

        // Joins Environment.DIRECTORY_PICTURES and SkanAppStorage with the platform separator. The
        // result is a relative folder name, not an absolute path.
        this.storageDir = String.format("%s%s%s", Environment.DIRECTORY_PICTURES, File.separator, "SkanAppStorage");

        // Appends primary and a trailing separator to the folder that
        // MainActivity.getOutputDCIMFolderPerm_OT returns, so file names can be concatenated onto
        // it directly.
        this.tempDir = String.format("%s%s%s%s", MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), File.separator, "primary", File.separator);

        darkGrayFilter = new PorterDuffColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_IN);

        gson = new Gson();
    }

    @Override
    public int getGroupCount() {
        return this.items.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The child count comes from the item's getFileCount. It must agree with the indices that
        // getFile accepts, because getChild, getChildId and getChildView all index through
        // getFile.
        return this.items.get(groupPosition).getFileCount();
    }

    @Override
    public Object getGroup(int position) {
        return this.items.get(position);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.items.get(groupPosition).getFile(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
       // The transaction id serves as the group id. Because hasStableIds returns false, the list
       // does not rely on these ids staying fixed across data changes.
       return this.items.get(groupPosition).getTransactionId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Any failure while reading the id, such as an index outside the item's files, is
        // swallowed and reported as 0.
        long ret = 0;
        try {
            ret = this.items.get(groupPosition).getFile(childPosition).getId();
        } catch(Exception ex) {

        }
        return ret;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }


    /**
     * Kept in the row's tag so a recycled group row can be recognised and rebound.
     */
    static class GroupViewHolder {
        protected ImageView icon;
        protected TextView titleText;
    }

    /**
     * Binds one group row. It reuses or inflates xrow, picks the collapse or expand icon from
     * isExpanded, writes the description, highlights the row if it is selectedGroup, and installs
     * the click handlers. Exceptions are swallowed: a failure after the row exists returns the
     * partly bound row, and a failure before that returns convertView.
     */
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
        try {
            USearchItem item = (USearchItem)getGroup(groupPosition);
            // Copies the list's expansion state onto the item, so the icon choice below and any
            // other reader of isExpanded see the current state.
            item.setExpanded(isExpanded);

            View rowView = convertView;
            GroupViewHolder viewHolder = null;
            try {
                if (rowView == null) {
                    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    rowView = inflater.inflate(R.layout.xrow, null);
                    viewHolder = new GroupViewHolder();

                    rowView.setTag(viewHolder);

                    viewHolder.icon = (ImageView)rowView.findViewById(R.id.img);
                    // Fallback views keep later calls from failing when the layout lacks an id.
                    // They are not added to the row, so nothing set on them is displayed.
                    if (viewHolder.icon == null)
                        viewHolder.icon = new ImageView(context);

                    viewHolder.titleText = (TextView)rowView.findViewById(R.id.text);
                    if (viewHolder.titleText == null) {
                        viewHolder.titleText = new TextView(context);

                        viewHolder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSize);
                        viewHolder.titleText.setTypeface(viewHolder.titleText.getTypeface(), Typeface.NORMAL);
                    }
                } else {
                    // On reuse the holder comes from the tag, but its fields are looked up again
                    // by id instead of taken as stored.
                    viewHolder = (GroupViewHolder)rowView.getTag();

                    viewHolder.icon = (ImageView)rowView.findViewById(R.id.img);
                    viewHolder.titleText = (TextView)rowView.findViewById(R.id.text);
                }

                viewHolder.icon.setImageResource(item.isExpanded() ? R.drawable.ic_expand_less_black_24dp : R.drawable.ic_expand_more_black_24dp);
                viewHolder.titleText.setText(item.getDescription());

                viewHolder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSize);

                // The selected group is drawn in black and every other group in light gray, and
                // the icon is recolored with the matching filter.
                if (groupPosition == this.selectedGroup) {
                    viewHolder.titleText.setTextColor(Color.BLACK);
                    viewHolder.icon.setColorFilter(blackFilter);
                } else {
                    viewHolder.titleText.setTextColor(Color.LTGRAY);
                    viewHolder.icon.setColorFilter(lightGrayFilter);
                }

                viewHolder.titleText.setTypeface(viewHolder.titleText.getTypeface(), Typeface.NORMAL);
                viewHolder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSize);

                // Clicking the icon toggles expansion, marks this group as selected and redraws so
                // the colors update. It does not call itemClickListener. The parent is cast to
                // ExpandableListView, and a failed cast is caught and printed.
                viewHolder.icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ExpandableListView elv = (ExpandableListView)parent;

                            selectedGroup = groupPosition;
                            if (elv.isGroupExpanded(groupPosition)) {
                                elv.collapseGroup(groupPosition);
                            } else {
                                elv.expandGroup(groupPosition);
                            }

                            notifyDataSetChanged();
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

                // The title does the same toggle. In addition, when itemClickListener is set, it
                // stamps the group position on the item and reports the group's transaction id
                // together with the item.
                viewHolder.titleText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            ExpandableListView elv = (ExpandableListView)parent;

                            selectedGroup = groupPosition;
                            if (elv.isGroupExpanded(groupPosition)) {
                                elv.collapseGroup(groupPosition);
                            } else {
                                elv.expandGroup(groupPosition);
                            }

                            if (itemClickListener != null) {
                                USearchItem s = (USearchItem)getGroup(groupPosition);
                                s.setGroupPosition(groupPosition);
                                itemClickListener.onItemClicked(items.get(groupPosition).getTransactionId(), s);
                            }

                            notifyDataSetChanged();
                        } catch(Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {

            }

            return rowView;
        } catch (Exception ex) {

        }

        return convertView;
    }

    /**
     * Caches the eight views of a child row in its tag, in the same way as GroupViewHolder.
     */
    static class ChildViewHolder {
        protected ImageView expandIcon;
        protected CheckBox checkBox;
        protected ImageView thumbnail;
        protected LinearLayout textLayout;
        protected TextView nameText;
        protected LinearLayout keywordsLayout;
        protected ImageView keywordsIcon;
        protected TextView keywordsText;
    }


    /**
     * Case-insensitive suffix test for the file types that get a server thumbnail. For example,
     * report.PDF and scan.Jpg pass, while notes.txt does not. A null name throws inside the try
     * and yields false.
     */
    private static boolean isPreviewableFile(String filename) {
        try {
            return filename.toLowerCase().endsWith(".pdf") ||
                    filename.toLowerCase().endsWith(".jpeg") ||
                    filename.toLowerCase().endsWith(".jpg") ||
                    filename.toLowerCase().endsWith(".png") ||
                    filename.toLowerCase().endsWith(".bmp") ||
                    filename.toLowerCase().endsWith(".gif") ||
                    filename.toLowerCase().endsWith(".csv");
        } catch (Exception ex) {

        }

        return false;
    }

    /**
     * Binds one child row in two phases. First, for a previewable file, it derives the local
     * thumbnail and keyword paths and may queue a thumbnail job. Then it reuses or inflates xrowc,
     * sets the checkbox, label, colors and click handlers, and chooses an image from the file type
     * and the thumbnail file on disk. Errors in the first phase are ignored so the row still
     * renders; an error in the second stops binding and returns rowView as far as it got.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View rowView = convertView;
        try {
            final UFile item = (UFile) getChild(groupPosition, childPosition);
            // These paths stay empty for files that are not previewable, and the image code below
            // treats an empty path as having no thumbnail.
            String thumbnailFilepath = "";
            String baseThumbnailFilepath = "";
            String keywordsFilepath = "";

            try {
                if (isPreviewableFile(item.getName())) {
                    baseThumbnailFilepath = FileNode.getThumbnailPathRemote2LocalFolder_OT(dbInfo.getDbGuid());

                    // Both paths sit in the same folder and use a name built from the id and the
                    // file name. For example, id 42 and name scan.pdf give the folder plus
                    // 42scan.pdf.thumb and the folder plus 42scan.pdf.kwds.
                    thumbnailFilepath = String.format("%s%s%s%s", baseThumbnailFilepath, item.getId(), item.getName(), ".thumb");
                    keywordsFilepath = String.format("%s%s%s%s", baseThumbnailFilepath, item.getId(), item.getName(), ".kwds");

                    // The list calls getChildView again on every scroll and redraw. The set limits
                    // the existence check and the job to the first binding of each path, so a
                    // thumbnail missing at that moment is not requested again from here.
                    if (!pendingThumbnails.contains(thumbnailFilepath)) {
                        pendingThumbnails.add(thumbnailFilepath);

                        File thumbFile = new File(thumbnailFilepath);
                        // Only a missing thumbnail file leads to a job. An existing file is used
                        // as it is.
                        if (!thumbFile.exists()) {
                            // Send a task to retrieve the thumbnail
                            StringMap t = new StringMap();
                            // The login carries the database GUID, user name, password and user
                            // key from dbInfo, and the job's JSON embeds it inside the
                            // UFileDownload.
                            ULogin login = new ULogin(dbInfo.getDbGuid(), dbInfo.getUserName(), dbInfo.getUserPassword(), dbInfo.getUserKey());
                            UFileDownload finfo = new UFileDownload(item.getId(), item.getName(), item.getMd5(), item.getLength(), login);
                            finfo.setThumbWidth(PreviewOverlay.getPreviewListViewThumbnailWidth());

                            // The string map is the whole job description: task type, thumbnail
                            // size, Wi-Fi name, database GUID, file JSON, the local folder, and
                            // the two target paths computed above.
                            t.put("TASK_TYPE", "TASK_GET_THUMBNAIL");
                            t.put("THUMB_SIZE", String.valueOf(PreviewOverlay.getPreviewListViewThumbnailWidth()));
                            t.put("WIFI", dbInfo.getWifiName());
                            t.put("BKEY_UBUNTU_DB_GUID", dbInfo.getDbGuid());
                            t.put("BKEY_UBUNTU_FILE_INFO_JSON", gson.toJson(finfo));
                            t.put("BKEY_UBUNTU_LOCAL_FOLDER", baseThumbnailFilepath);
                            t.put("BKEY_UBUNTU_LOCAL_THUMB_PATH", thumbnailFilepath);
                            t.put("BKEY_UBUNTU_LOCAL_KWDS_PATH", keywordsFilepath);

                            if (!dbInfo.getIp().isEmpty()) {
                                String prefixA = "http://";
                                String prefixB = "https://";
                                if (dbInfo.getIp().startsWith("http")) {
                                    prefixA = "";
                                    prefixB = "";
                                }

                                String httpAddress = dbInfo.isHasSSL() ? prefixB : prefixA;
                                t.put("BKEY_UBUNTU_URL_ADDRESS", String.format("%s%s:%s/api/v1/file/download/thumbnail", httpAddress, dbInfo.getIp(), dbInfo.getPort()));
                            }

                            // Builds the public URL the same way, using the same port and SSL flag
                            // as the local one.
                            if (!dbInfo.getIpPublic().isEmpty()) {
                                String prefixA = "http://";
                                String prefixB = "https://";
                                if (dbInfo.getIpPublic().startsWith("http")) {
                                    prefixA = "";
                                    prefixB = "";
                                }

                                String httpAddress = dbInfo.isHasSSL() ? prefixB : prefixA;
                                t.put("BKEY_UBUNTU_URL_ADDRESS_PUBLIC", String.format("%s%s:%s/api/v1/file/download/thumbnail", httpAddress, dbInfo.getIpPublic(), dbInfo.getPort()));
                            }

                            // Hands the job to AppSettings.enqueueJob with the constant 16384. The
                            // thumbnail file's existence is checked again below: if it is present
                            // by then it is shown, otherwise the type icon stays until a later
                            // redraw finds the file.
                            AppSettings.enqueueJob(16384, t);
                        }
                    }
                }
            } catch (Exception ex) {

            }

            ChildViewHolder viewHolder = null;
            // Inflates xrowc and fills the holder only for a new row. As in getGroupView, fallback
            // views are created for missing ids but never added to the row.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.xrowc, null);
                viewHolder = new ChildViewHolder();

                rowView.setTag(viewHolder);

                viewHolder.expandIcon = (ImageView)rowView.findViewById(R.id.imgx);
                if (viewHolder.expandIcon == null) {
                    viewHolder.expandIcon = new ImageView(context);
                    viewHolder.expandIcon.setImageResource(R.drawable.ic_expand_more_black_24dp);
                    viewHolder.expandIcon.setVisibility(View.INVISIBLE);
                }

                viewHolder.checkBox = (CheckBox)rowView.findViewById(R.id.chk);
                if (viewHolder.checkBox == null) {
                    viewHolder.checkBox = new CheckBox(context);
                    viewHolder.checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSize);
                }

                viewHolder.thumbnail = (ImageView)rowView.findViewById(R.id.img);
                if (viewHolder.thumbnail == null) {
                    viewHolder.thumbnail = new ImageView(context);

                    viewHolder.thumbnail.setBackgroundColor(Color.TRANSPARENT);
                }

                viewHolder.textLayout = (LinearLayout)rowView.findViewById(R.id.lltv);
                if (viewHolder.textLayout == null) {
                    viewHolder.textLayout = new LinearLayout(context);
                }

                viewHolder.nameText = (TextView)rowView.findViewById(R.id.text);
                if (viewHolder.nameText == null) {
                    viewHolder.nameText = new TextView(context);

                    viewHolder.nameText.setTypeface(viewHolder.nameText.getTypeface(), Typeface.NORMAL);
                    viewHolder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSize);
                }

                viewHolder.keywordsLayout = (LinearLayout)rowView.findViewById(R.id.llkwds);
                if (viewHolder.keywordsLayout == null) {
                    viewHolder.keywordsLayout = new LinearLayout(context);
                    viewHolder.keywordsLayout.setOrientation(LinearLayout.HORIZONTAL);
                }

                viewHolder.keywordsIcon = (ImageView)rowView.findViewById(R.id.imgkwds);
                if (viewHolder.keywordsIcon == null) {
                    viewHolder.keywordsIcon = new ImageView(context);

                    viewHolder.keywordsIcon.setBackgroundColor(Color.TRANSPARENT);
                    viewHolder.keywordsIcon.setColorFilter(lightGrayFilter);
                }

                viewHolder.keywordsText = (TextView)rowView.findViewById(R.id.textkwds);
                if (viewHolder.keywordsText == null) {
                    viewHolder.keywordsText = new TextView(context);

                    viewHolder.keywordsText.setTypeface(viewHolder.nameText.getTypeface(), Typeface.NORMAL);
                    viewHolder.keywordsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSize);
                }
            } else {
                // Reused rows get their views by id again, as in getGroupView.
                viewHolder = (ChildViewHolder)rowView.getTag();

                viewHolder.expandIcon = (ImageView)rowView.findViewById(R.id.imgx);
                viewHolder.checkBox = (CheckBox)rowView.findViewById(R.id.chk);
                viewHolder.thumbnail = (ImageView)rowView.findViewById(R.id.img);
                viewHolder.textLayout = (LinearLayout)rowView.findViewById(R.id.lltv);
                viewHolder.nameText = (TextView)rowView.findViewById(R.id.text);
                viewHolder.keywordsLayout = (LinearLayout)rowView.findViewById(R.id.llkwds);
                viewHolder.keywordsIcon = (ImageView)rowView.findViewById(R.id.imgkwds);
                viewHolder.keywordsText = (TextView)rowView.findViewById(R.id.textkwds);
            }

            viewHolder.nameText.setTypeface(viewHolder.nameText.getTypeface(), Typeface.NORMAL);
            viewHolder.keywordsText.setTypeface(viewHolder.keywordsText.getTypeface(), Typeface.NORMAL);

            // The checkbox click writes the new state straight into the UFile, and setChecked
            // below restores it from the item each time the row is bound. The checked state
            // therefore lives in the model, not in the recycled view.
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        CheckBox checkBox = (CheckBox)view;

                        UFile item = (UFile)getChild(groupPosition, childPosition);
                        item.setIsChecked(checkBox.isChecked());
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            viewHolder.expandIcon.setVisibility(View.INVISIBLE);
            viewHolder.checkBox.setChecked(item.isChecked());
            viewHolder.nameText.setText(item.getDisplayLabel());
            viewHolder.keywordsIcon.setImageResource(R.drawable.ic_keywords_black_18dp);

            viewHolder.expandIcon.setImageResource(R.drawable.ic_expand_more_black_24dp);

            viewHolder.checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSize);
            viewHolder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSize);
            viewHolder.keywordsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSize);

            // Only PDF rows show the keyword line. For other types it is hidden with GONE so it
            // takes no space.
            if (item.getFileType() == FileType.PDF) {
                viewHolder.keywordsLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.keywordsLayout.setVisibility(View.GONE);
            }

            // A child is highlighted only when both indices match selection, so the same child
            // index in another group stays gray.
            if (groupPosition == this.selection.groupIndex && childPosition == this.selection.childIndex) {
                viewHolder.nameText.setTextColor(Color.BLACK);
                viewHolder.keywordsText.setTextColor(Color.BLACK);
                viewHolder.keywordsIcon.setColorFilter(blackFilter);
            } else {
                viewHolder.nameText.setTextColor(Color.LTGRAY);
                viewHolder.keywordsText.setTextColor(Color.LTGRAY);
                viewHolder.keywordsIcon.setColorFilter(lightGrayFilter);
            }

            // The thumbnail, text area, name, keyword area, keyword text and keyword icon all
            // route to onChildSelected, so tapping any of these six views selects the file.
            viewHolder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        onChildSelected(groupPosition, childPosition);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            viewHolder.textLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        onChildSelected(groupPosition, childPosition);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            viewHolder.nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        onChildSelected(groupPosition, childPosition);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            });

            viewHolder.keywordsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        onChildSelected(groupPosition, childPosition);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            });

            viewHolder.keywordsText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        onChildSelected(groupPosition, childPosition);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            viewHolder.keywordsIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        onChildSelected(groupPosition, childPosition);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });

            // The image follows the file type: a decodable thumbnail file is shown if there is
            // one, otherwise a type icon. PDF and JPEG use their own icons, Audio always gets an
            // icon, and all other types are told apart by the suffix of their name.
            switch (item.getFileType()) {
                case PDF:
                    try {
                        if (!thumbnailFilepath.isEmpty()) {
                            File fileThumb = new File(thumbnailFilepath);
                            if (fileThumb.exists()) {
                                 // decodeFile returns null for a file it cannot decode as an
                                 // image, and that case falls back to the PDF icon.
                                 Bitmap myBitmap = BitmapFactory.decodeFile(thumbnailFilepath);
                                if (myBitmap != null) {
                                    viewHolder.thumbnail.setImageBitmap(myBitmap);
                                } else {
                                    viewHolder.thumbnail.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);
                                }
                            } else {
                                viewHolder.thumbnail.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);
                            }
                        } else {
                            viewHolder.thumbnail.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);
                        }

                        // The keywords are read from the whole .kwds file, stored on the item, and
                        // shown at the end of this method. Without the file, the item keeps
                        // whatever keywords it already had.
                        if (!keywordsFilepath.isEmpty()) {
                            File fileKeywords = new File(keywordsFilepath);
                            if (fileKeywords.exists()) {
                                // load the keywords stored next to the thumbnail
                                FileInputStream fis = null;
                                try {
                                    fis = new FileInputStream(fileKeywords);
                                    // The buffer is sized from the file length and filled by a
                                    // single read call. The bytes are then decoded with the
                                    // platform default charset.
                                    byte[] data = new byte[(int) fileKeywords.length()];
                                    fis.read(data);
                                    fis.close();

                                    item.setKeywords(new String(data));
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                } finally {
                                    if (fis != null) {
                                        fis.close();
                                    }
                                }
                            }
                        }
                    } catch (FileNotFoundException fnfe) {
                        // Any failure in this branch, including one while reading the keywords,
                        // falls back to the PDF icon.
                        viewHolder.thumbnail.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);
                    } catch (IOException ioex) {
                        viewHolder.thumbnail.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);
                    } catch (Exception ex) {
                        viewHolder.thumbnail.setImageResource(R.drawable.ic_picture_as_pdf_black_24dp);
                    }
                    break;
                case JPEG:
                    // Makes the same thumbnail-or-icon choice as the PDF branch, using the photo
                    // icon, and any exception also falls back to the photo icon.
                    try {
                        if (!thumbnailFilepath.isEmpty()) {
                            File fileThumb = new File(thumbnailFilepath);
                            if (fileThumb.exists()) {
                                Bitmap myBitmap = BitmapFactory.decodeFile(fileThumb.getAbsolutePath());
                                if (myBitmap != null) {
                                    viewHolder.thumbnail.setImageBitmap(myBitmap);
                                } else {
                                    viewHolder.thumbnail.setImageResource(R.drawable.ic_photo_black_24dp);
                                }
                            } else {
                                viewHolder.thumbnail.setImageResource(R.drawable.ic_photo_black_24dp);
                            }
                        } else {
                            viewHolder.thumbnail.setImageResource(R.drawable.ic_photo_black_24dp);
                        }
                    } catch (Exception ex) {
                        viewHolder.thumbnail.setImageResource(R.drawable.ic_photo_black_24dp);
                    }

                    break;
                case Audio:
                    viewHolder.thumbnail.setImageResource(R.drawable.ic_voicemail_black_24dp);
                    break;
                default:
                    // The name is lowercased so suffix checks match any case. A bmp or png
                    // thumbnail falls back to the photo icon and a csv thumbnail to the document
                    // icon. Audio, mp4 and apk names get fixed icons without any thumbnail.
                    String f = item.getName().toLowerCase();
                    if ((f.endsWith(".bmp") || f.endsWith(".png")) && !thumbnailFilepath.isEmpty()) {
                        File fileThumb = new File(thumbnailFilepath);
                        if (fileThumb.exists()) {
                            Bitmap myBitmap = BitmapFactory.decodeFile(thumbnailFilepath);
                            if (myBitmap != null) {
                                viewHolder.thumbnail.setImageBitmap(myBitmap);
                            } else {
                                viewHolder.thumbnail.setImageResource(R.drawable.ic_photo_black_24dp);
                            }
                        } else {
                            viewHolder.thumbnail.setImageResource(R.drawable.ic_photo_black_24dp);
                        }
                    } else if (f.endsWith(".csv") && !thumbnailFilepath.isEmpty()) {
                        File fileThumb = new File(thumbnailFilepath);
                        if (fileThumb.exists()) {
                            Bitmap myBitmap = BitmapFactory.decodeFile(fileThumb.getAbsolutePath());
                            if (myBitmap != null) {
                                viewHolder.thumbnail.setImageBitmap(myBitmap);
                            } else {
                                viewHolder.thumbnail.setImageResource(R.drawable.ic_description_black_24dp);
                            }
                        } else {
                            viewHolder.thumbnail.setImageResource(R.drawable.ic_description_black_24dp);
                        }
                    } else if (f.endsWith(".wav") || f.endsWith(".mp3") || f.endsWith(".wma")) {
                        viewHolder.thumbnail.setImageResource(R.drawable.ic_queue_music_black_24dp);
                    } else if (f.endsWith(".mp4")) {
                        viewHolder.thumbnail.setImageResource(R.drawable.ic_movie_creation_black_24dp);
                    } else if (f.endsWith(".apk")) {
                        viewHolder.thumbnail.setImageResource(R.drawable.ic_android_black_24dp);
                    } else {
                        viewHolder.thumbnail.setImageResource(R.drawable.ic_description_black_24dp);
                    }
                    break;
            }

            // Keyword text is set only for PDF rows, after the keyword file may have filled it
            // above. For other types the hidden keyword view keeps the text it had before.
            if (item != null) {
                if (item.getFileType() == FileType.PDF) {
                    viewHolder.keywordsText.setText(item.getKeywords());
                }
            }
        } catch(Exception ex) {

        }

        return rowView;
    }

    /**
     * Moves the highlight to the given child, reports the group's transaction id and the file to
     * selectionListener when one is set, and redraws so the old and new rows recolor. It does not
     * change selectedGroup, so group and child highlights are tracked separately.
     */
    private void onChildSelected(int groupPosition, int childPosition) {
        // get selected file object
        UFile item = (UFile) getChild(groupPosition, childPosition);

        // update selection position
        this.selection.setPosition(groupPosition, childPosition);

        // notify file event
        if (selectionListener != null) {
            selectionListener.onFileSelected(items.get(groupPosition).getTransactionId(), item);
        }

        // refresh
        notifyDataSetChanged();
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row reports itself as selectable to the list.
        return true;
    }
}
