/*
 * Builds the draggable page list for a folder. onPreExecute copies the adapter's current items on
 * the main thread. doInBackground then adds an item for each visible file whose name ends with "."
 * plus the current group id, sorts the combined list by name and renumbers it from 1.
 * onPostExecute puts the result back into the adapter and refreshes it. Progress goes to the
 * optional ProgressBar as files are added, and a stored counter decides whether a long-press tip
 * is shown at the end.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RearrangeAsync extends AsyncTask<String, Integer, List<DragDropItem>>
{
    private static final String TAG = "RearrangeAsync";
    private String mAbsFolderPath = null;
    private String mAbsFolderPathThumb = null;
    private RecyclerViewAdapter mRA = null;
    private ProgressBar mPB = null;
    private int mThumbnailWidth = 100;
    private int mChildCount = 0;
    private int mPenWidth = 10;
    private MainActivity mActivity = null;
    private boolean mShowPrompt = true;
    private List<DragDropItem> mWorkItems = null;

    public RearrangeAsync(String absFolderPath,
                          String absFolderPathThumb,
                          RecyclerViewAdapter raInstance,
                          int thumbnailWidth,
                          int penWidth,
                          ProgressBar pb,
                          MainActivity act)
    {
        mAbsFolderPath = absFolderPath;
        mAbsFolderPathThumb = absFolderPathThumb;
        mRA = raInstance;
        mThumbnailWidth = thumbnailWidth;
        mPenWidth = penWidth;
        mPB = pb;
        mChildCount = 0;
        mActivity = act;
    }

    /**
     * Compares whole names ignoring case, so "page10.1" sorts before "page2.1".
     */
    Comparator<DragDropItem> _comparatorFileNode   = new Comparator<DragDropItem>() {
        @Override
        public int compare(DragDropItem a, DragDropItem b) {
            return a.getName().compareToIgnoreCase(b.getName());
        }
    };

    @Override
    protected List<DragDropItem> doInBackground(String... params) {
        // For group id 3 the mask is ".3", so "p1.3" is listed and "p1.13" is not.
        final String mask = String.format(".%d", MainActivity.getCurrentGroupId_OT());

        // Items are added to a copy of the list the adapter returns, taken on the main thread in
        // onPreExecute and put back in onPostExecute. Entries already in that list are kept,
        // and they are sorted and renumbered with the new ones.
        List<DragDropItem> dropItems = mWorkItems;
        try{
            int counter = 0;

            final File parentFolderThumbnail = new File(mAbsFolderPathThumb);
            if(! parentFolderThumbnail.exists()) {
                parentFolderThumbnail.mkdirs();
            }
            // List all children
            File rootFolder = new File(mAbsFolderPath);
            if (rootFolder.exists())
            {
                // List children of the current group, skipping the barcode image
                final File[] allChildren = rootFolder.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        if(name.equalsIgnoreCase("barcode.jpg")) return false;
                        return name.endsWith(mask);
                    }
                });

                // Starts at the number of listed files and drops by one per hidden file, so
                // progress is measured against the visible files.
                mChildCount = 0;
                if(allChildren != null && allChildren.length > 0)
                {
                    mChildCount = allChildren.length;

                    for(File file: allChildren)
                    {
                        if(file.isHidden()){
                            mChildCount--;
                            continue;
                        }

                        String nodeName = file.getName();
                        String nodePath = file.getAbsolutePath();
                        String nodePathThumb = mRA.getThumbPath(nodeName);

                        DragDropItem ddItem = new DragDropItem(null,
                                nodePath,
                                nodePathThumb,
                                nodeName,
                                ++counter);

                        dropItems.add(ddItem);

                        if(mChildCount > 0)
                        {
                            if(counter <= mChildCount) {
                                // Example: the 3rd of 4 visible files gives 3 / 4 * 100 = 75.
                                int progress = (int)((float)counter / mChildCount * 100f);
                                publishProgress(Integer.valueOf(progress));
                            }
                        }
                    }

                    // With zero or one item, the list is neither sorted nor renumbered and the tip
                    // counter is left alone, so mShowPrompt stays true.
                    if(dropItems.size() > 1)
                    {
                        Collections.sort(dropItems, _comparatorFileNode);
                        // Update Ids
                        counter = 0;
                        for(DragDropItem item: dropItems){
                            item.setId(++counter);
                        }

                        // show the tip only until it has been counted three times
                        int runCount = mActivity.getShownRVACount() + 1;
                        if(runCount >= 3)
                            mShowPrompt = false;
                        else
                            mActivity.saveSettingINT_OT("ShownRVACount", runCount);
                    }
                }
            }
        }
        catch (Exception ex){
            // On failure the list is returned as far as it was filled: the earlier entries plus
            // any added before the exception.
            ex.printStackTrace();
        }
        return dropItems;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if(mPB != null) {
            mPB.setProgress(progress[0]);
        }
    }

    @Override
    protected void onPreExecute() {
        // The copy is taken here on the main thread, so the background thread never changes the
        // list the adapter is displaying.
        mWorkItems = new ArrayList<DragDropItem>(mRA.getItems());
        // set up the ProgressBar
        if(mPB != null) {
            mPB.setIndeterminate(true);
            mPB.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(List<DragDropItem> items) {
        try{
            List<DragDropItem> shownItems = mRA.getItems();
            // The identity check avoids clearing the adapter's list when it is the same object as
            // the result, which would leave it empty before addAll.
            if(shownItems != items) {
                shownItems.clear();
                shownItems.addAll(items);
            }
            mRA.notifyDataSetChanged();
            if(mPB != null) {
                mPB.setProgress(0);
                mPB.setVisibility(View.GONE);
            }

            if(mShowPrompt)
                mActivity.showMessage(MainActivity.getString("tip_longpress_drag"));
        }
        catch (Exception ex){
            Log.e(TAG, String.format("RearrangeAsync Ex:%s", ex.getMessage()));
        }
    }
}
