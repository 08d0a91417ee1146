/*
 * Handles one failed upload whose destination is an email, working in the background. It stores
 * the given parcel under the cloud path derived from the failed file's path, deletes the failed
 * entry from the cloud folder, and drops the matching warning if that deletion succeeds. The
 * warning flag is cleared once no warnings remain. Afterwards the progress bar is hidden, any
 * error is shown, and the preview overlay is redrawn.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

public class RetryFailedEmailAsync extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "RetryFailedEmailAsync";

    private ProgressBar mPB = null;
    private String mErrMsg = null;
    private MainActivity mActivity = null;

    private String mFailedPath;
    private CloudParcel mCP;
    private String mCloudFolder;

    public RetryFailedEmailAsync(CloudParcel cp,
                                 String cloudFolder,
                                String failedPath,
                            ProgressBar pb,
                            MainActivity act
    ) {
        mCP = cp;
        mCloudFolder = cloudFolder;
        mFailedPath = failedPath;
        mPB = pb;
        mActivity = act;
    }

    @Override
    protected Boolean doInBackground(Void... args) {
        try {
            String cloudPath = mActivity.anyPath2CloudPath(mFailedPath);
            // The parcel is saved before the failed entry is deleted. If saving throws, both the
            // failed entry and the warning stay.
            mActivity.saveCloudParcelPerm(mCP, cloudPath);
            boolean res = mActivity.deleteFailedAdd2CloudFolderPerm(mCloudFolder, mFailedPath);
            // Unlike the multi-item retry, the warning is removed by path rather than by index.
            if (res) mActivity.removeWarning(mFailedPath);

            if (MainActivity.mWarnings.size() == 0)
                PreviewOverlay.setWarningFlagOff(1);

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
        if (mPB != null) {
            mPB.setIndeterminate(true);
            mPB.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(Boolean delRes) {
        if (mPB != null){
            mPB.setProgress(0);
            mPB.setVisibility(View.GONE);
        }

        if (!delRes){
            if (mErrMsg != null && mActivity != null) {
                mActivity.showMessage(mErrMsg);
            }
        }
        if (mActivity.mPreview != null) mActivity.mPreview.invalidateOverlay();
    }
}
