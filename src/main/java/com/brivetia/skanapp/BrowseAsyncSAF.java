/*
 * Lists the children of a Storage Access Framework tree URI on a background thread, as FileNodes
 * for a files adapter. getFolderFiles first queries the tree's own document to build a parent
 * folder node. It then queries the children, skips names starting with a dot, marks each child as
 * folder or file by MIME type and publishes percent progress, and finally sorts folders first. If
 * that first query throws SecurityException, the system tree picker is opened on the UI thread and
 * an empty list is returned. setFolder replaces the tree URI and must be called before execute.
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BrowseAsyncSAF extends AsyncTask<String, Integer, ArrayList<FileNode>> {
    private static final String TAG = "BrowseAsyncSAF";

    private String mAbsFolderPath = null;
    private ContentResolver mCR;
    private FilesAdapter mFA = null;
    private CheckBox mCbAll = null;
    private String mSearch = "";
    private ProgressBar mPB = null;
    /**
     * Row count of the children cursor, used as the progress denominator. Skipped dot entries are
     * still counted, so 10 rows with 2 hidden end at 80 percent.
     */
    private int mChildCount = 0;
    private String mErrMsg = null;
    private boolean mFoldersOnly;
    private MainActivity mActivity;

    public BrowseAsyncSAF(String absFolderPath, ContentResolver cr, FilesAdapter filesAdapter, CheckBox checkBox, String search,
                          boolean foldersOnly, ProgressBar pb, MainActivity activity) {
        mAbsFolderPath = absFolderPath;
        mCR = cr;
        mFA = filesAdapter;
        mCbAll = checkBox;
        mSearch = search;
        mFoldersOnly = foldersOnly;
        mPB = pb;
        mActivity = activity;
    }

    public FilesAdapter getFilesAdapter() { return mFA; }
    public CheckBox getCheckBox() { return mCbAll; }
    public String getSearch() { return mSearch; }
    public boolean getFoldersOnly() { return mFoldersOnly; }
    public ProgressBar getProgressBar() { return mPB; }

    public void setFolder(String folder) {
        mAbsFolderPath = folder;
    }

    /**
     * Same order as the browse comparator for computers: folders first, then names ignoring case.
     */
    Comparator<FileNode> _comparatorFileNode = new Comparator<FileNode>() {
        @Override
        public int compare(FileNode o1, FileNode o2) {
            if (o1.getNodeType() == FileNodeType.Folder && o2.getNodeType() != FileNodeType.Folder)
                return -1;
            if (o1.getNodeType() != FileNodeType.Folder && o2.getNodeType() == FileNodeType.Folder)
                return 1;
            if (o1.getNodeType() == FileNodeType.Folder && o2.getNodeType() == FileNodeType.Folder)
                return o1.getName().compareToIgnoreCase(o2.getName());
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    };

    /**
     * Opens the system folder picker asking for read and write grants. The starting location is
     * set only on API 26 and up, where EXTRA_INITIAL_URI exists. The result goes to the activity
     * under request code 7895, and a failure to start the picker is ignored.
     */
    private void requestPerms(final Uri uri) {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
                    }
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    mActivity.startActivityForResult(intent, 7895);
                } catch (Exception exe) {}
            }
        });
    }

    private ArrayList<FileNode> getFolderFiles() {
        ArrayList<FileNode> files = new ArrayList<FileNode>();
        try {
            // An empty path means no folder has been chosen; the select_folder text is shown and
            // no query is made.
            if (mAbsFolderPath.isEmpty()) {
                mErrMsg = MainActivity.getString("select_folder");
                return files;
            }

            Uri treeUri = Uri.parse(mAbsFolderPath);
            // This document ID is used to build the folder URI, its document URI and its children
            // URI below.
            String folderId = SAFTree.getDocumentId(treeUri);

            // Builds the folder's document URI plus an encoded "/". For example, a root ID
            // "primary:Scans" gives ".../document/primary%3AScans%2F", and each child's name is
            // appended to that.
            String parentPath = String.format("%s%s",
                    DocumentsContract.buildDocumentUriUsingTree(treeUri, folderId), Uri.encode(java.io.File.separator));
            // The last path segment with ":" replaced by the separator; for example,
            // "primary:Scans" becomes "primary/Scans". Every file's thumbnail ID starts with it.
            String thumbParent = treeUri.getLastPathSegment().replace(":", java.io.File.separator);

            Uri getFileUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, folderId);

            final Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, folderId);

            Cursor getFileCursor;
            FileNode folderNode = null;
            try {
                getFileCursor = mCR.query(getFileUri,
                        new String[]{
                                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                                DocumentsContract.Document.COLUMN_MIME_TYPE,
                                DocumentsContract.Document.COLUMN_DOCUMENT_ID
                        }, null, null, null);
            } catch (SecurityException e) {
                // no access to the tree yet: ask the user to grant it
                requestPerms(getFileUri);
                return files;
            }
            try {
                // Normally one row; if several come back, the last one wins. On a null cursor
                // folderNode stays null, and the children get a null parent.
                while (getFileCursor != null && getFileCursor.moveToNext()) {
                    final String name = getFileCursor.getString(0);
                    folderNode = new FileNode(name, treeUri.toString(), FileNodeType.Folder, null);
                    folderNode.setSAFType();
                }
            } finally {
                if (getFileCursor != null) { getFileCursor.close(); }
            }

            Cursor c = mCR.query(childrenUri,
                    new String[]{
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID
                    }, null, null, null);
            try {
                // A null cursor counts as zero children, so the loop is skipped and an empty list
                // is returned.
                mChildCount = c == null ? 0 : c.getCount();
                if (mChildCount > 0) {
                    int idx = 0;
                    // Cancelling ends the loop early; the partial list is still sorted and
                    // returned.
                    while (c.moveToNext() && !isCancelled()) {
                        final String name = c.getString(0);
                        if (name.startsWith(".")) {
                            continue;
                        }
                        String documentId = c.getString(2);

                        String relPath = String.format("%s%s",
                                parentPath,
                                name);
                        boolean isDirectory = c.getString(1).equals(DocumentsContract.Document.MIME_TYPE_DIR);
                        if (isDirectory) {
                            FileNode saf = new FileNode(name, relPath, FileNodeType.Folder, folderNode);
                            saf.setSAFType();
                            files.add(saf);
                            ++idx;
                        } else {
                            FileNode file = new FileNode(name, relPath, FileNodeType.File, folderNode);
                            file.setThumbId(String.format("%s%s%s", thumbParent, java.io.File.separator, name)); // thumbnail id relative to the tree root
                            file.setSAFType();

                            // isSAFType picks between a cache path in the app's Temp folder and a
                            // .thumbnails folder beside the file, once for .thumb and once for
                            // .kwds. The returned paths are not kept.
                            if (file.isSAFType()) {
                                FileNode.getThumbailPathSAF(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), file.getThumbId(), ".thumb");
                            } else {
                                FileNode.getThumbnailPath(file.getPath(), file.getName(), ".thumbnails", ".thumb");
                            }
                            if (file.isSAFType()) {
                                FileNode.getThumbailPathSAF(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), file.getThumbId(), ".kwds");
                            } else {
                                FileNode.getThumbnailPath(file.getPath(), file.getName(), ".thumbnails", ".kwds");
                            }

                            files.add(file);
                            ++idx;
                        }

                        // Percent of rows seen; for example, 3 of 12 gives 25. Float division
                        // keeps 3/12 from truncating to 0 before the multiply.
                        int value = (int) ((float) idx / (float) mChildCount * 100);
                        publishProgress(value);
                    }

                    // sort it
                    if (files.size() > 1) {
                        Collections.sort(files, _comparatorFileNode);
                    }
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }

        } catch (SecurityException e) {
            mErrMsg = MainActivity.getString("error_sdcard__folder_permission");
        } catch (Exception e) {
            e.printStackTrace();
            mErrMsg = e.getMessage();
        }

        return files;
    }

    @Override
    protected ArrayList<FileNode> doInBackground(String... sUrl) {
        return getFolderFiles();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (mPB != null) {
            mPB.setProgress(values[0]);
        }
    }

    @Override
    protected void onPreExecute() {
        if (mPB != null) {
            mPB.setIndeterminate(true);
            mPB.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(ArrayList<FileNode> result) {
        // getFolderFiles never returns null, so the adapter list is always replaced, with an empty
        // list after an error.
        mFA.setList(result);
        if (!mSearch.isEmpty()) mFA.getFilter().filter(mSearch);
        mFA.notifyDataSetChanged();

        if (mCbAll != null) {
            // Select-all appears when more than one entry was listed, folders included, whatever
            // the search filter later hides.
            mCbAll.setVisibility(result.size() > 1 ? View.VISIBLE : View.GONE);
        }

        if (mPB != null) {
            mPB.setProgress(0);
            mPB.setVisibility(View.GONE);
        }

        // Any stored error, including the select_folder prompt, is shown through the activity
        // after the list is updated.
        if (mErrMsg != null)
            mActivity.showMessage(mErrMsg);
    }

}
