/*
 * Deletes every checked entry of a FileListAdapter in the background, together with its thumbnail
 * and keyword sidecar files, and removes the entries from the list as it goes. doInBackground
 * counts the checked nodes, then walks the adapter from the last index down. It deletes each
 * checked node and publishes a percentage plus the index, and onProgressUpdate removes that index
 * from the adapter on the UI thread. onPostExecute then updates checkbox visibility, reapplies the
 * text filter and refreshes the list.
 */
package com.brivetia.skanapp;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import java.io.File;
import java.util.Comparator;

public class DeleteFilesTask extends AsyncTask<Void, Integer, Void> {
    private static final String TAG = "DeleteAsync";
    private FileListAdapter adapter = null;
    private String filterText = "";
    private ProgressBar progressBar = null;
    private CheckBox checkBox = null;
    private int deletedCount = 0;
    private Context context = null;

    public DeleteFilesTask(Context context,
                           FileListAdapter adapter,
                           CheckBox checkBox,
                           String filterText,
                           ProgressBar progressBar)
    {
        this.context = context;
        this.adapter = adapter;
        this.checkBox = checkBox;
        this.filterText = filterText;
        this.progressBar = progressBar;
        deletedCount = 0;
    }

    /**
     * Deletes a folder's contents depth first and then the folder itself. It returns true even
     * when individual deletes fail and false only on an exception, and it does nothing for null or
     * a plain file.
     */
    private boolean deleteRecursively(File file)
    {
        try {
            if (file != null && file.isDirectory())
            {
                File[] files = file.listFiles();
                if (files != null && files.length > 0)
                {
                    for (File fle : files)
                    {
                        if (fle.isDirectory())
                        {
                            deleteRecursively(fle);
                        }
                        else
                        {
                            fle.delete();
                        }
                    }
                }
                file.delete();
            }
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }    
    
    /**
     * Orders folders before other nodes, then by case-insensitive name within each group.
     */
    Comparator<FileNode> itemComparator = new Comparator<FileNode>() {
        @Override
        public int compare(FileNode item1, FileNode item2) {
            return compareFolderFirst(item1, item2);
        }
        
        public int compareFolderFirst(FileNode item1, FileNode item2) {
            if (item1.getType() == FileNodeType.Folder && item2.getType() != FileNodeType.Folder) {
                return -1;
            }
            if (item1.getType() != FileNodeType.Folder && item2.getType() == FileNodeType.Folder) {
                return 1;
            }
            if (item1.getType() == FileNodeType.Folder && item2.getType() == FileNodeType.Folder) {
                return (item1.getName().compareToIgnoreCase(item2.getName()));
            }
            return (item1.getName().compareToIgnoreCase(item2.getName()));
        }
    };

    @Override
    protected Void doInBackground(Void... params) {
        try {
            deletedCount = 0;
            // The checked count is taken first because it is the denominator of the progress
            // percentage.
            for (int ii = 0; ii < adapter.getCount(); ii++) {
                FileNode fn = adapter.getFileNode(ii);
                if (fn != null && fn.isChecked()) {
                    deletedCount++;
                }
            }
            int fileCount = adapter.getCount();
            if (this.deletedCount > 0) {
                int itemsProcessed = 0;
                // Walking from the end means the index removed by onProgressUpdate never shifts
                // the lower indexes still to be visited.
                for (int ii = fileCount - 1; ii >= 0; ii--) {
                    FileNode fn = adapter.getFileNode(ii);
                    if (fn != null && fn.isChecked()) {
                        String path = fn.getPath();
                        // Temporary nodes keep sidecars by base name in the SkanApp/Temp storage
                        // folder; other nodes keep them in a .thumbnails folder relative to the
                        // node's path.
                        String thumbnailSidecar = fn.isTemporary() ?
                                FileNode.buildSidecarPath(MainActivity.getStoragePath("SkanApp/Temp"), fn.getBaseName(), ".thumb") : 
                                FileNode.buildSidecarPath(fn.getPath(), fn.getName(), ".thumbnails", ".thumb");
                        String keywordSidecar = fn.isTemporary() ?
                                FileNode.buildSidecarPath(MainActivity.getStoragePath("SkanApp/Temp"), fn.getBaseName(), ".kwds") :
                                FileNode.buildSidecarPath(fn.getPath(), fn.getName(), ".thumbnails", ".kwds");    
                        // content: paths take the URI branch. Its sidecars are looked up by base
                        // name in the temp folder, not at the paths computed above.
                        if (path.startsWith("content:")) {
                            Uri uri = Uri.parse(path);
                            androidx.f.a.a df = androidx.f.a.a.a(context, uri);
                            // When this check returns false, the failure is logged and the loop
                            // continues without publishing progress, so that entry stays in the
                            // list.
                            if (!df.l()) {
                                Log.e(TAG, String.format("Failed to delete SAF file:%s", df.b()));
                                continue;
                            }
                            String thumbUriPath = FileNode.buildSidecarPath(MainActivity.getStoragePath("SkanApp/Temp"), fn.getBaseName(), ".thumb");
                            String kwdsUriPath = FileNode.buildSidecarPath(MainActivity.getStoragePath("SkanApp/Temp"), fn.getBaseName(), ".kwds");

                            File fle = new File(thumbUriPath);
                            if (fle.exists()) {
                                fle.delete();
                            }
                            fle = new File(kwdsUriPath);
                            if (fle.exists()) {
                                fle.delete();
                            }
                            itemsProcessed++;
                        }
                        else {
                            File fle = new File(fn.getPath());
                            if (fle.exists()) {
                                if (fle.isDirectory()) {
                                    // Folders are removed with their contents; only plain files
                                    // get their sidecars deleted here.
                                    deleteRecursively(fle);
                                }
                                else {
                                    fle.delete();

                                    fle = new File(thumbnailSidecar);
                                    if (fle.exists()) {
                                        fle.delete();
                                    }
                                    // keywords
                                    if (keywordSidecar != null && !keywordSidecar.isEmpty()) {
                                        fle = new File(keywordSidecar);
                                        if (fle.exists()) {
                                            fle.delete();
                                        }
                                    }
                                }
                                itemsProcessed++;
                            }
                        }
                        // Progress is published even when the path no longer exists, so such
                        // entries leave the list without counting as processed. For example, 3
                        // deleted out of 4 checked gives (3 / 4) × 100 = 75.
                        publishProgress((int)(((float)itemsProcessed / (float)deletedCount)*100f), ii);
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }    
    
    @Override
    protected void onProgressUpdate(Integer... progress) {
        try {
            // progress[1] is the adapter index. Exceptions here are swallowed so that one bad
            // index does not stop later updates.
            adapter.removeItemAt(progress[1]);
            if (progressBar != null) {
                progressBar.setProgress(progress[0]);
            }
        } catch (Exception ex) {
        }
    }  

    @Override
    protected void onPreExecute() {
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        if (checkBox != null) {
            checkBox.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);
        }
        // The filter is reapplied only with more than one item and a non-empty filterText.
        // filterText must not be null, because isEmpty is called on it.
        if (this.adapter.getCount() > 1 && !this.filterText.isEmpty())
        {
            this.adapter.getFilter().filter(this.filterText);
        }
        this.adapter.notifyDataSetChanged();
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
        }
    }
}
