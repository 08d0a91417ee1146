/*
 * Rewrites files on disk so that they follow the order the user gave the adapter's items, working
 * in the background and then resetting the list. Each item carries a 1-based id. For each
 * position, the pass finds the later item whose id equals the position plus one, exchanges its
 * file and thumbnail on disk with those of the item in place, and then swaps the two items in the
 * adapter. At the end the adapter is cleared and its selection dropped, and the activity refreshes
 * the preview if the first position changed.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;

public class ReorderFilesAsync extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "ReorderFilesAsync";

    private ProgressBar mPB = null;
    private String mErrMsg = null;
    private MainActivity mActivity = null;
    private RecyclerViewAdapter mREA = null;
    /**
     * Set when position 0 takes part in a swap. Together with mFirstPath it tells onPostExecute to
     * refresh the first preview.
     */
    private boolean mRefreshFirstThumbnail = false;
    private String mFirstPath = "";

    public ReorderFilesAsync(RecyclerViewAdapter rea, ProgressBar pb, MainActivity act) {
        mPB = pb;
        mREA = rea;
        mActivity = act;
    }

    @Override
    protected Boolean doInBackground(Void... args) {
        try {
            int id1, id2, k, count = mREA.getItemCount();
            DragDropItem item1, item2 = null;

            File oFile1, oFile2, oThumbFile1, oThumbFile2;
            String newPath1, newPath2, newThumbPath1, newThumbPath2;
            String nameStr1, pathStr1;
            String nameStr2, pathStr2;

            for (int i = 0; i < count; i++) {
                item1 = mREA.getItem(i);
                id1 = item1.getId();
                id2 = i + 1;
                if (id1 != id2) {
                    for (k = i + 1; k < count; k++) {
                        item2 = mREA.getItem(k);
                        id1 = item2.getId();
                        if (id1 == id2) {
                            break;
                        }
                    }
                    // no item carries the expected id, leave this position as it is
                    if (k >= count) continue;

                    // Position 0 receives a different file, so the first thumbnail must be rebuilt
                    // from the path that will hold it.
                    if (i == 0) {
                        mRefreshFirstThumbnail = true;
                        mFirstPath = item2.getPath();
                    }
                    oFile1 = new File(item1.getPath());
                    oFile2 = new File(item2.getPath());

                    oThumbFile1 = new File(item1.getPathThumb());
                    oThumbFile2 = new File(item2.getPathThumb());

                    // Each temporary name is the file's own path plus "_TEMP_" plus the other
                    // file's name. This keeps both files clear of the two original paths, which
                    // stay occupied until both files have been moved aside.
                    newPath1 = String.format("%s_TEMP_%s", item1.getPath(), oFile2.getName());
                    newPath2 = String.format("%s_TEMP_%s", item2.getPath(), oFile1.getName());

                    newThumbPath1 = String.format("%s_TEMP_%s", item1.getPathThumb(), oThumbFile2.getName());
                    newThumbPath2 = String.format("%s_TEMP_%s", item2.getPathThumb(), oThumbFile1.getName());

                    // The targets are crossed: item1's file ends at item2's path, and item2's file
                    // ends at item1's path.
                    nameStr1 = item2.getPath();
                    nameStr2 = item1.getPath();

                    pathStr1 = item2.getPathThumb();
                    pathStr2 = item1.getPathThumb();

                    File oFile3 = new File(newPath1);
                    File oFile4 = new File(newPath2);

                    File oThumbFile3 = new File(newThumbPath1);
                    File oThumbFile4 = new File(newThumbPath2);

                    // swap the two files (and their thumbnails) through temporary names
                    try {
                        // Each failed rename tries to move the files already renamed back to their
                        // original names, then returns false with the localized rename error.
                        if (!oFile1.renameTo(oFile3)) {
                            mErrMsg = MainActivity.getString("rename_error");
                            return false;
                        }

                        if (!oFile2.renameTo(oFile4)) {
                            oFile3.renameTo(oFile1);
                            mErrMsg = MainActivity.getString("rename_error");
                            return false;
                        }

                        File oFile5 = new File(nameStr1);
                        File oFile6 = new File(nameStr2);

                        if (!oFile3.renameTo(oFile5)) {
                            oFile3.renameTo(oFile1);
                            oFile4.renameTo(oFile2);
                            mErrMsg = MainActivity.getString("rename_error");
                            return false;
                        }

                        if (!oFile4.renameTo(oFile6)) {
                            oFile5.renameTo(oFile1);
                            oFile4.renameTo(oFile2);
                            mErrMsg = MainActivity.getString("rename_error");
                            return false;
                        }

                        // Thumbnails are optional; a missing thumbnail is simply left out of the
                        // exchange.
                        if (oThumbFile1.exists()){
                            if (!oThumbFile1.renameTo(oThumbFile3)) {
                                mErrMsg = MainActivity.getString("rename_error");
                                return false;
                            }
                        }

                        if (oThumbFile2.exists()){
                            if (!oThumbFile2.renameTo(oThumbFile4)) {
                                oThumbFile3.renameTo(oThumbFile1);
                                mErrMsg = MainActivity.getString("rename_error");
                                return false;
                            }
                        }

                        File oThumbFile5 = new File(pathStr1);
                        File oThumbFile6 = new File(pathStr2);

                        if (oThumbFile3.exists()){
                            if (!oThumbFile3.renameTo(oThumbFile5)) {
                                oThumbFile3.renameTo(oThumbFile1);
                                mErrMsg = MainActivity.getString("rename_error");
                                return false;
                            }
                        }

                        if (oThumbFile4.exists()){
                            if (!oThumbFile4.renameTo(oThumbFile6)) {
                                oThumbFile3.renameTo(oThumbFile1);
                                oThumbFile4.renameTo(oThumbFile2);
                                mErrMsg = MainActivity.getString("rename_error");
                                return false;
                            }
                        }
                    }
                    catch (Exception ex) {
                        // An exception while renaming is only logged, and the adapter swap below
                        // still runs.
                        Log.e(TAG, String.format("doPreviewRearrangingDone. Ex:%s", ex.getMessage()));
                    }

                    // The item objects keep their own paths. After this swap, position i holds the
                    // item with id i+1, whose path now contains the file that was shown at i.
                    try {
                        mREA.setItemAt(item2, i);
                        mREA.setItemAt(item1, k);
                    }
                    catch (Exception ex) {
                        Log.e(TAG, String.format("ReorderFilesAsync. Ex:%s", ex.getMessage()));
                    }
                }
            }

            return true;
        }
        catch (Exception e){
            mErrMsg = e.getMessage();
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (mPB != null) mPB.setProgress(values[0]);
    }

    @Override
    protected void onPreExecute() {
        // The bar stays indeterminate until onPostExecute hides it.
        if (mPB != null) {
            mPB.setIndeterminate(true);
            mPB.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(Boolean delRes) {
        try {
            if (mPB != null){
                mPB.setProgress(0);
                mPB.setVisibility(View.GONE);
            }
            // The list is emptied after the pass, whatever the outcome.
            mREA.clear();
            mREA.setSelectedPosition(-1);

            // The preview is refreshed only on success and only when position 0 changed. It uses
            // the path that now holds the first file, at index 0.
            if ((delRes) && (mRefreshFirstThumbnail) && (!mFirstPath.isEmpty())){
                try {
                    mActivity.onPreviewAvailable_OT(mFirstPath, 0);
                } catch (Exception ex) {
                    Log.e(TAG, String.format("ReorderFiles. Ex:%s", ex.getMessage()));
                }
            }
            // mErrMsg is set only on the failure paths of doInBackground.
            if (mErrMsg != null)  mActivity.showMessage(mErrMsg);

        }catch (Exception e){
            Log.e(TAG, String.format("ReorderFilesAsync Ex:%s", e.getMessage()));
        }
    }
}
