/*
 * Lists the entries of a local folder as FileNode items for a list adapter, with the work kept off
 * the UI thread. The background step skips any "barcode.jpg" and hidden files, publishes
 * percentages and sorts folders before files by case-insensitive name. The UI-thread result step
 * hands the list to the adapter, reapplies the filter text, sets the checkbox visibility and hides
 * the progress bar. Failures are only printed, so the user sees an empty or partial list with no
 * message.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SmartphoneBrowseTask extends AsyncTask {
    private static final String LOG_TAG = "BrowseAsyncSmartphone";
    private String folderPath = null;
    private FileListAdapter adapter = null;
    private String filterText = "";
    private ProgressBar progressBar = null;
    private CheckBox checkBox = null;
    private int totalCount = 0;
    /**
     * When true, the select-all checkbox stays hidden whatever the item count.
     */
    private boolean suppressCheck = false;

    /**
     * Uses the same order as the document-tree task: folders first, then names ignoring case.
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
        return scanFolder((String[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showResults((ArrayList<FileNode>) result);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((Integer[]) values);
    }

    public SmartphoneBrowseTask(String folderPath, FileListAdapter adapter, CheckBox checkBox, String filterText,
                         boolean suppressCheck, ProgressBar progressBar) {

        this.folderPath = folderPath;
        this.adapter = adapter;
        this.checkBox = checkBox;
        this.filterText = filterText;
        this.progressBar = progressBar;
        this.suppressCheck = suppressCheck;
        totalCount = 0;
    }

    /**
     * params is unused. A missing folder gives an empty list, and nodes here are created without
     * the initialize call or sidecar preparation.
     */
    protected ArrayList<FileNode> scanFolder(final String... params) {
        FileNode parent = null;
        FileNode file = null;
        ArrayList<FileNode> files = new ArrayList<FileNode>();
        try {
            File root = new File(folderPath);
            if (root.exists()) {
                parent = new FileNode(root.getName(), root.getAbsolutePath(), FileNodeType.Folder, null);

                FilenameFilter filenameFilter = new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        // The exclusion ignores case, so "Barcode.JPG" is also left out.
                        return !name.equalsIgnoreCase("barcode.jpg");
                    }
                };
                File[] listFiles = root.listFiles(filenameFilter);
                int count = 0;
                totalCount = 0;
                // listFiles returns null when the path is not a directory or cannot be read, and
                // an empty list results.
                if (listFiles != null && listFiles.length > 0) {
                    totalCount = listFiles.length;
                    for (File child : listFiles) {
                        // Hidden files shrink the denominator as they are met. With 5 entries and
                        // a hidden first one, progress reads 25, 50, 75, 100. With the hidden one
                        // last, it stops at 80.
                        if (child.isHidden()) {
                            totalCount--;
                            continue;
                        }
                        file = new FileNode(child.getName(), child.getAbsolutePath(), child.isDirectory() ? FileNodeType.Folder : FileNodeType.File, parent);
                        files.add(file);
                        count++;
                        // The guard keeps the division away from zero and the percentage at or
                        // below 100.
                        if (totalCount > 0 && count <= totalCount) {
                            publishProgress(new Integer[]{(int)((count / (float)totalCount) * 100)});
                        }
                    }
                    if (files.size() > 1) {
                        Collections.sort(files, comparator);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return files;
    }

    protected void updateProgress (Integer... progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress[0]);
        }
    }

    protected void onPreExecute() {
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike the document-tree task, this step has no error message to show.
     */
    protected void showResults(final ArrayList<FileNode> files) {
        adapter.setItems(files);
        if (checkBox != null) {
            checkBox.setVisibility(suppressCheck == false && files.size() > 1 ? View.VISIBLE : View.GONE);
        }
        if (!filterText.isEmpty()) {
            adapter.getFilter().filter(filterText);
        }
        adapter.notifyDataSetChanged();
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
        }
    }
}
