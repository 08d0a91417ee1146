/*
 * Lists the immediate children of a Storage Access Framework document tree as FileNode items for a
 * list adapter, with the slow work kept off the UI thread. Android runs onPreExecute first, which
 * shows an indeterminate bar. Next, doInBackground queries the tree root and its children through
 * the ContentResolver, builds nodes for non-hidden entries, prepares thumbnail and keyword
 * sidecars for files, publishes percentages and sorts the result. onPostExecute then hands the
 * list to the adapter, reapplies the filter text and shows any error stored in errorMessage. If
 * the root query is refused, the tree picker is launched instead and an empty list comes back.
 */
package com.brivetia.skanapp;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The tree-document calls used below, such as buildDocumentUriUsingTree, getTreeDocumentId and
 * ACTION_OPEN_DOCUMENT_TREE, exist from API 21, and this annotation declares that level for them.
 */
@TargetApi(21)
public class SafBrowseTask extends AsyncTask {
    private static final String LOG_TAG = "BrowseAsyncSAF";
    /**
     * String form of a tree URI. An empty value produces the "select_folder" message instead of a
     * query, and a null value throws in queryDocuments and reaches its generic catch.
     */
    private String treeUri = null;
    private ContentResolver resolver;
    private FileListAdapter adapter = null;
    private CheckBox checkBox = null;
    private String filterText = "";
    private boolean useFilter;
    private ProgressBar progressBar = null;
    /**
     * Row count of the children cursor, hidden entries included, used as the denominator for
     * progress percentages.
     */
    private int totalCount = 0;
    /**
     * Set on the background thread and read in showResults on the UI thread. It stays null when
     * listing succeeds or when the picker is launched.
     */
    private String errorMessage = null;
    private MainActivity activity;

    /**
     * Puts folders before files and orders names case-insensitively within each group. For
     * example, folder "b", file "A.jpg" and folder "a" sort as a, b, A.jpg.
     */
    Comparator<FileNode> comparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            return compareNodes((FileNode) o1, (FileNode) o2);
        }
        public int compareNodes(FileNode a, FileNode b) {
            if (a.getNodeType() == FileNodeType.Folder && b.getNodeType() != FileNodeType.Folder) {
                return -1;
            } else if (a.getNodeType() != FileNodeType.Folder && b.getNodeType() == FileNodeType.Folder) {
                return 1;
            } else if (a.getNodeType() == FileNodeType.Folder && b.getNodeType() == FileNodeType.Folder) {
                return a.getName().compareToIgnoreCase(b.getName());
            } else {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        }
    };

    @Override
    protected Object doInBackground(Object[] params) {
        // The raw AsyncTask parameters are passed on, but browseInBackground ignores them and
        // reads treeUri instead.
        return browseInBackground((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        // The result is always the list returned by queryDocuments, which returns a list on every
        // path, so it is never null here.
        showResults((ArrayList<FileNode>) result);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        // Each publishProgress call in queryDocuments sends exactly one percentage.
        updateProgress((Integer[]) values);
    }

    /**
     * filterText must be non-null, because showResults calls isEmpty on it.
     */
    public SafBrowseTask(String treeUri, ContentResolver resolver, FileListAdapter adapter, CheckBox checkBox, String filterText,
                         boolean useFilter, ProgressBar progressBar, MainActivity activity) {

        this.treeUri = treeUri;
        this.resolver = resolver;
        this.adapter = adapter;
        this.checkBox = checkBox;
        this.filterText = filterText;
        this.useFilter = useFilter;
        this.progressBar = progressBar;

        this.activity = activity;
    }

    public FileListAdapter getAdapter() {
        return adapter;
    }

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public String getFilterText() {
        return filterText;
    }

    public boolean getUseFilter() {
        return useFilter;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    /**
     * Only takes effect if called before execute, since treeUri is read in the background step.
     */
    public void setTreeUri(String treeUri) {
        this.treeUri = treeUri;
    }

    /**
     * Called from the background thread, so the intent is posted to the UI thread. From API 26 the
     * picker opens at the given URI. The choice comes back to the activity's result callback under
     * request code 7895, and any failure to launch is swallowed.
     */
    private void openDocumentTree(final Uri uri) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
                    }
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // request code for the document tree picker result
                    activity.startActivityForResult(intent, 7895);
                } catch (Exception ex) {
                }
            }
        });
    }

    private ArrayList<FileNode> queryDocuments() {
        FileNode parent = null;
        FileNode file = null;
        FileNode folder = null;
        ArrayList<FileNode> files = new ArrayList<FileNode>();
        try {
            if (treeUri.isEmpty()) {
                errorMessage = MainActivity.getLocalizedString("select_folder");
            } else {
                Uri tree = Uri.parse(treeUri);
                String root_path = String.format("%s%s%s%s%s%s", tree.toString(), File.separator, "document", File.separator, Uri.encode(tree.getLastPathSegment()), Uri.encode(File.separator));
                {
                    // "primary:DCIM" becomes "primary/DCIM", the base for each file's relative
                    // path.
                    String root_folder = tree.getLastPathSegment().replace(":", File.separator);

                    Uri uri = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
                    Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
                    Cursor cursor = null;
                    try {
                        // A SecurityException here means access to the tree is missing. The picker
                        // is then opened and an empty list is returned with no error message.
                        cursor = resolver.query(uri, new String[]{
                                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                                DocumentsContract.Document.COLUMN_MIME_TYPE,
                                DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null);
                    } catch (SecurityException ex) {
                        // no access to the tree yet: ask the user to pick it
                        openDocumentTree(uri);
                        return files;
                    }
                    try {
                        // The root query normally yields one row. If there are several, the last
                        // row becomes the parent, and every parent's path is the tree string.
                        while (cursor != null && cursor.moveToNext()) {
                            final String docName = cursor.getString(0);
                            parent = new FileNode(docName, tree.toString(), FileNodeType.Folder, null);
                            parent.initialize();
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    // This query sits outside the picker handler, so a SecurityException here
                    // reaches the outer catch and sets the localized permission message.
                    cursor = resolver.query(childrenUri, new String[]{
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null, null, null);
                    try {
                        // A null cursor counts as zero rows and yields an empty list.
                        totalCount = cursor == null ? 0 : cursor.getCount();
                        if (totalCount > 0) {
                            String file_path = "";
                            int count = 0;
                            // Cancellation is checked once per row so a long listing can stop
                            // early.
                            while (cursor.moveToNext() && !isCancelled()) {
                                final String docName = cursor.getString(0);
                                // Skipped hidden rows are not counted, so progress can end short
                                // of 100. For example, 10 rows with 2 hidden finish at 80.
                                if (docName.startsWith(".")) continue;  // skip hidden entries
                                cursor.getString(2);
                                file_path = String.format("%s%s", root_path, docName);
                                // A row is a folder only when its MIME type is the directory type.
                                // Any exception thrown inside this loop is caught below, and the
                                // partial, unsorted list is still returned together with the
                                // message.
                                if (cursor.getString(1).equals(DocumentsContract.Document.MIME_TYPE_DIR)) {
                                    // it is a folder
                                    folder = new FileNode(docName, file_path, FileNodeType.Folder, parent);
                                    folder.initialize();
                                    files.add(folder);
                                    count++;
                                } else {
                                    file = new FileNode(docName, file_path, FileNodeType.File, parent);
                                    // With root folder "primary/DCIM", the file "photo.jpg" gets
                                    // the relative path "primary/DCIM/photo.jpg".
                                    String file_folder = String.format("%s%s%s", root_folder, File.separator, docName);
                                    file.setRelativePath(file_folder);
                                    file.initialize();

                                    // Each file gets a ".thumb" and a ".kwds" sidecar. They go
                                    // under its temp name in the app's temp folder when
                                    // usesTempFolder is true, and otherwise under ".thumbnails"
                                    // beside the file.
                                    if (file.usesTempFolder()) {
                                        FileNode.prepareTempSidecar(MainActivity.getStoragePath("SkanApp/Temp"), file.getTempName(), ".thumb");
                                    } else {
                                        FileNode.prepareSidecar(file.getFolderPath(), file.getName(), ".thumbnails", ".thumb");
                                    }

                                    if (file.usesTempFolder()) {
                                        FileNode.prepareTempSidecar(MainActivity.getStoragePath("SkanApp/Temp"), file.getTempName(), ".kwds");
                                    } else {
                                        FileNode.prepareSidecar(file.getFolderPath(), file.getName(), ".thumbnails", ".kwds");
                                    }

                                    files.add(file);
                                    count++;
                                }
                                // Float division avoids integer truncation to 0. For example,
                                // count 3 of totalCount 8 gives 0.375, which becomes 37.
                                publishProgress(new Integer[]{(int)((count / (float)totalCount) * 100)});
                            }

                            if (files.size() > 1) {
                                Collections.sort(files, comparator);
                            }
                        }
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
        } catch (SecurityException ex) {
            errorMessage = MainActivity.getLocalizedString("error_sdcard__folder_permission");
        } catch (Exception ex) {
            // Other failures store the raw exception message, which may be null, in which case no
            // message is shown.
            ex.printStackTrace();
            errorMessage = ex.getMessage();
        }
        return files;
    }

    protected ArrayList<FileNode> browseInBackground (final String... params) {
        ArrayList<FileNode> files = new ArrayList<FileNode>();
        files = queryDocuments();
        return files;
    }

    /**
     * Only the first value is used, since each publish carries one percentage.
     */
    protected void updateProgress (Integer... progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress[0]);
        }
    }

    /**
     * Runs on the UI thread before the background step and shows the bar in indeterminate mode
     * while the query runs.
     */
    protected void onPreExecute() {
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The adapter first receives the full list, and the saved filter text is then reapplied to it.
     * The select-all checkbox is shown only for two or more items. Finally the bar is reset and
     * hidden, and any stored error is shown as a long message.
     */
    protected void showResults(final ArrayList<FileNode> files) {
        adapter.setItems(files);
        if (!filterText.isEmpty()) {
            adapter.getFilter().filter(filterText);
        }
        adapter.notifyDataSetChanged();
        if (checkBox != null) {
            checkBox.setVisibility((files.size() > 1) ? View.VISIBLE : View.GONE);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
        }
        if (errorMessage != null) {
            activity.showMessageLong(errorMessage);
        }
    }
}
