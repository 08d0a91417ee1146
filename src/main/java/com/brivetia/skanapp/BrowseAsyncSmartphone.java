/*
 * Lists one folder's direct children on a background thread and hands the sorted result to a
 * FilesAdapter on the UI thread. The folder path comes from the constructor. Hidden entries and
 * any file named barcode.jpg (in any letter case) are skipped. Each child becomes a FileNode whose
 * parent node is the listed folder. Progress goes to the optional ProgressBar as a percentage per
 * child. When the list is ready, the search text is applied again and the select-all checkbox is
 * shown or hidden.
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

public class BrowseAsyncSmartphone extends AsyncTask<String, Integer, ArrayList<FileNode>> {
    private static final String TAG = "BrowseAsyncSmartphone";
    private String mAbsFolderPath = null;
    private FilesAdapter mFA = null;
    private String mSearch = "";
    private ProgressBar mPB = null;
    private CheckBox mCbAll = null;
    private int mChildCount = 0;
    private boolean mFoldersOnly = false;

    /**
     * Puts folders before files, then orders by name ignoring case; for example folder "b" comes
     * before file "A.txt", and file "a.txt" comes before file "B.txt".
     */
    Comparator<FileNode> _comparatorFileNode = new Comparator<FileNode>() {
        @Override
        public int compare(FileNode o1, FileNode o2) {
            if (o1.getNodeType() == FileNodeType.Folder && o2.getNodeType() != FileNodeType.Folder)
                return -1; // folders always first
            else if (o1.getNodeType() != FileNodeType.Folder && o2.getNodeType() == FileNodeType.Folder)
                return 1; // folders always first
            else if (o1.getNodeType() == FileNodeType.Folder && o2.getNodeType() == FileNodeType.Folder)
                return o1.getName().compareToIgnoreCase(o2.getName());
            else { // both files
                return o1.getName().compareToIgnoreCase(o2.getName());
            }
        }
    };

    /**
     * FA and search must not be null, since onPostExecute calls mFA.setList and mSearch.isEmpty
     * without checks; cb and pb may be null.
     */
    public BrowseAsyncSmartphone(String absFolderPath, FilesAdapter FA, CheckBox cbAll,
                                 String search, boolean foldersOnly,
                                 ProgressBar pb) {
        mAbsFolderPath = absFolderPath;
        mFA = FA;
        mCbAll = cbAll;
        mSearch = search;
        mPB = pb;
        mFoldersOnly = foldersOnly;
        mChildCount = 0;
    }

    @Override
    protected ArrayList<FileNode> doInBackground(String... folderpath) { // String... like Java String[]
        ArrayList<FileNode> list = new ArrayList<FileNode>();
        try {
            File folder = new File(mAbsFolderPath);
            if (folder.exists()) {
                // Parent node shared by every child FileNode built below.
                FileNode node = new FileNode(folder.getName(), folder.getAbsolutePath(), FileNodeType.Folder, null);
                // barcode.jpg is excluded from the listing
                FilenameFilter fileNameFilter = new FilenameFilter()
                {
                    @Override
                    public boolean accept(File dir, String name)
                    {
                        if(name.equalsIgnoreCase("barcode.jpg"))
                            return false;
                        else
                            return true;
                    }
                };
                // listFiles returns null when the path is not a readable directory, which the next
                // check turns into an empty list.
                File[] files = folder.listFiles(fileNameFilter);
                mChildCount = 0;
                if (files != null && files.length > 0) {
                    // Starts from the filtered count and drops by one per hidden entry; with 4
                    // entries and the first hidden, the count becomes 3 and the visible ones
                    // report 33, 66 and 100.
                    mChildCount = files.length;
                    int index = 0;
                    for (File f : files) {
                        if (f.isHidden()) {
                            mChildCount--;
                            continue;
                        }
                        FileNode n = new FileNode(f.getName(), f.getAbsolutePath(), f.isDirectory() ? FileNodeType.Folder : FileNodeType.File, node);
                        list.add(n);
                        index++;

                        // The guards keep the division from hitting zero and keep the percentage
                        // at or below 100.
                        if (mChildCount > 0) {
                            if (index <= mChildCount) {
                                float pro = (index / (float) mChildCount) * 100;
                                publishProgress(new Integer[]{(int) pro});
                            }
                        }
                    }
                    // Sorting only matters with two or more entries.
                    if (list.size() > 1) {
                        Collections.sort(list, _comparatorFileNode);
                    }
                }
            }
        }
        catch (Exception e) {
            // On failure the entries collected so far are returned, unsorted, instead of an empty
            // list.
            e.printStackTrace();
        }
        return list;
    }

    /**
     * progress[0] is the 0..100 percentage from doInBackground.
     */
    protected void onProgressUpdate(Integer... progress) {
        if (mPB != null)
            mPB.setProgress(progress[0]);
    }

    protected void onPreExecute() { // executes on UI thread
        if (mPB != null) {
            mPB.setIndeterminate(true);
            mPB.setVisibility(View.VISIBLE);
        }
    }

    protected void onPostExecute(ArrayList<FileNode> result) { // executes on UI thread
        mFA.setList(result);
        if (mCbAll != null)
            mCbAll.setVisibility(!mFoldersOnly && result.size() > 1 ? View.VISIBLE : View.GONE);
        // Applies the current search text again so the new list shows the same filtered view.
        if (!mSearch.isEmpty())
            mFA.getFilter().filter(mSearch);
        mFA.notifyDataSetChanged();
        // Progress is reset before hiding so the next run starts from zero.
        if (mPB != null) {
            mPB.setProgress(0);
            mPB.setVisibility(View.GONE);
        }
    }

}
