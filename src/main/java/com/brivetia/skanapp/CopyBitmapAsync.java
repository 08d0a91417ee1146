/*
 * Saves a bitmap as a full-quality JPEG into a new DCIM media file on a background thread. It then
 * builds a thumbnail for that file and tells the activity that a preview is available and what the
 * new pending total is. Back on the UI thread it hides the progress bar and shows either a
 * "copied" message with the counts or the stored error text. Only one image is copied per run, so
 * the counts end as "1 / 1" on success.
 */
package com.brivetia.skanapp;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;

public class CopyBitmapAsync extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "CopyBitmapAsync";
    private ProgressBar mPB = null;
    private CloudTransfer mCloudTransfer = null;
    private Bitmap mBmp = null;
    /**
     * The source count stays at 1. The destination count becomes 1 only after the write succeeds.
     */
    private int mChildCountSrc = 1; // assume 1 on startup
    private int mChildCountDest = 0;
    private String mDestinationFolder = null;
    private String mErrMsg = null;
    private MainActivity mActivity = null;
    private boolean mIsSourceSAF = false;
    private boolean mPBIsIndeterminate = true;
    private volatile boolean _doStop = false;
    private boolean mInvalidFormatDetected = false;

    public CopyBitmapAsync(Bitmap bmp, String dest, ProgressBar pb, CloudTransfer CT, MainActivity activity) {
        mBmp = bmp;
        mDestinationFolder = dest;
        mPB = pb;
        // The bar is set to indeterminate at construction; onPreExecute later only makes it
        // visible.
        mPBIsIndeterminate = true;
        if (mPB != null) {
            mPB.setIndeterminate(mPBIsIndeterminate);
        }
        mCloudTransfer = CT;
        mActivity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... v) {

        try {
            // Write the bitmap as JPEG to a new DCIM media file
            FileOutputStream out = null;
            // The suffix is a dot and the current group id; group 7 gives ".7".
            File imageLocalFile = MainActivity.getOutputDCIMMediaFilePerm(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, String.format(".%d", MainActivity.getCurrentGroupId_OT()));
            out = new FileOutputStream(imageLocalFile);
            mBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // flush and sync push the JPEG bytes to storage before the file is checked and its
            // thumbnail is read from it.
            out.flush();
            out.getFD().sync();
            out.close();

            if (imageLocalFile != null && imageLocalFile.exists()) {
                // The pending total is read after the write. The new preview is reported at index
                // countTotal - 1, so 5 pending gives index 4.
                int countTotal = AppSettings.getPendingCaptureCount();
                // create thumbnail
                String thumbnailFilePath = String.format("%s%s%s%s%s%s", MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), File.separator, ".thumbnails", File.separator, imageLocalFile.getName(), ".thumb");
                AppSettings.createImageThumbnail(imageLocalFile.getAbsolutePath(), thumbnailFilePath, PreviewOverlay.getPreviewListViewThumbnailWidth());
                mActivity.onPreviewAvailable_OT(imageLocalFile.getAbsolutePath(), countTotal - 1);
                mActivity.onPreviewTotalChanged_OT(countTotal);
            }

            mChildCountDest = 1;
        }
        catch (Exception e) {
            e.printStackTrace();
            // The message is kept for onPostExecute. If it is null, nothing is shown on failure.
            mErrMsg = e.getMessage();
            return false;
        }
        return true;
    }

    protected void onProgressUpdate(Integer... progress) {
        if (mPB != null)
            mPB.setProgress(progress[0]);
    }

    protected void onPreExecute() { // executes on UI thread
        if (mPB != null)
            mPB.setVisibility(View.VISIBLE);
    }

    protected void onPostExecute(Boolean result) { // executes on UI thread
        try {
            if (mPB != null) {
                mPB.setProgress(0);
                mPB.setVisibility(View.GONE);
            }
            if (result) {
                // On success, for example, "1 / 1" is filled into the file_copied2preview string
                // together with the title_unsaved text.
                String msg = String.format("%d / %d", mChildCountDest, mChildCountSrc);
                msg = String.format(MainActivity.getString("file_copied2preview"), msg, MainActivity.getString("title_unsaved"));
                mActivity.showMessageTop(msg, mActivity.mPreview.getToolbarHeight());
            } else {
                if (mErrMsg != null) {
                    mActivity.showMessageTop(mErrMsg, mActivity.mPreview.getToolbarHeight());
                }
            }
        }
        catch (Exception e) {
            // Errors raised while building or showing the message are reported through the plain
            // showMessage instead.
            mActivity.showMessage(e.getMessage());
        }
    }
}
