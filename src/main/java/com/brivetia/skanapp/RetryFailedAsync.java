/*
 * Retries the failed-upload warnings picked in a dialog, working in the background. For each
 * selected warning it looks up the destination parcel stored for the file, or for its cloud-path
 * counterpart. Email destinations are collected and passed to the activity's email editor on the
 * UI thread afterwards. Other destinations have their failed entry deleted from the cloud folder
 * and, when that succeeds, their warning removed. The warning flag is switched off once no
 * warnings remain, and at the end the overlay is redrawn and the dialog dismissed.
 */
package com.brivetia.skanapp;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;

public class RetryFailedAsync extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "RetryFailedAsync";

    private ProgressBar mPB = null;
    private String mErrMsg = null;
    private MainActivity mActivity = null;

    private ArrayList<Integer> mSelectedItems = null;
    /**
     * Email retries collected in doInBackground and processed on the UI thread in onPostExecute.
     */
    private ArrayList<CloudParcelPath> mEmails = new ArrayList<CloudParcelPath>();
    private AlertDialog mDialog;
    private String mCloudFolder;

    public RetryFailedAsync(String cloudFolder,
                            ArrayList<Integer> selectedItems,
                            AlertDialog dialog,
                            ProgressBar pb,
                            MainActivity act
    ) {
        mCloudFolder = cloudFolder;
        mSelectedItems = selectedItems;
        mDialog = dialog;
        mPB = pb;
        mActivity = act;
    }

    @Override
    protected Boolean doInBackground(Void... args) {
        try {
            int jj;
            String path, cloudPath;
            CloudParcel cp1;
            File f;

            // Walks the selection from its end. When the selected indices are in ascending order,
            // removing mWarnings entries by index then leaves the indices still to be visited
            // unshifted.
            for (int i = mSelectedItems.size() - 1; i >= 0; i--) {
                jj = Integer.parseInt(mSelectedItems.get(i).toString());
                path = MainActivity.mWarnings.get(jj).getPath();
                f = new File(path);

                cp1 = mActivity.getCloudParcelPerm_OT(f, new StringBuilder());
                // If the original path has no parcel, the code tries the cloud-path copy. When
                // that file is missing, the warning is skipped and kept. When it exists but has no
                // parcel, the whole retry stops with a file-not-found message.
                if (cp1 == null) {
                    cloudPath = mActivity.anyPath2CloudPath(path);
                    f = new File(cloudPath);

                    if (f.exists()){
                       cp1 = mActivity.getCloudParcelPerm_OT(f, new StringBuilder());
                       if (cp1 == null){
                            mErrMsg = String.format("%s %s",
                                    MainActivity.getString("error_file_not_found"),
                                    f);
                            return false;
                       }
                    }
                    else continue;
                }

                if (cp1.getType() == DestinationType.Email){
                    // Stores the original warning path, not the cloud path, and leaves the warning
                    // in mWarnings.
                    mEmails.add(new CloudParcelPath(cp1, path));
                }
                else {
                    boolean res = mActivity.deleteFailedAdd2CloudFolderPerm(mCloudFolder, path);
                    // Removal here is by index, so it depends on higher indices having been
                    // handled first.
                    if (res) MainActivity.mWarnings.remove(jj);
                }
            }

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

        // Email edits run even when doInBackground failed, for any entries collected before the
        // failure.
        for (CloudParcelPath email: mEmails) {
            mActivity.editEmailPerm(email.CLOUD_PARCEL, email.PATH, mCloudFolder);
        }
        if (!delRes){
            if (mErrMsg != null && mActivity != null) {
                mActivity.showMessage(mErrMsg);
            }
        }
        if (mActivity.mPreview != null) mActivity.mPreview.invalidateOverlay();
        mDialog.dismiss();
    }

    /**
     * Pairs a destination parcel with the warning path it was found for.
     */
    class CloudParcelPath {
        public CloudParcel CLOUD_PARCEL;
        public String PATH;

        public CloudParcelPath(CloudParcel cp, String path) {
            CLOUD_PARCEL = cp;
            PATH = path;
        }
    }
}
