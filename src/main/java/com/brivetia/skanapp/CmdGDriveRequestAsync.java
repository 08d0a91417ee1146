/*
 * Requests a Google Drive connection off the UI thread. The account comes from a readable cloud
 * parcel file when one exists, and otherwise from the constructor. The activity connects as that
 * account unless its client is already connected or connecting, then refreshes the status.
 * onPostExecute hides the progress bar and shows any caught exception's message.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;

public class CmdGDriveRequestAsync extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "CmdGDriveRequestAsync";

    private ProgressBar mPB = null;
    private String mErrMsg = null;
    private MainActivity mActivity = null;

    private String mCloudParcelPath;
    private String mGDriveAccountName;

    public CmdGDriveRequestAsync(String cloudParcelPath,
                                 String gdriveAccountName,
                                 ProgressBar pb, MainActivity activity) {
        mCloudParcelPath = cloudParcelPath;
        mGDriveAccountName = gdriveAccountName;
        mPB = pb;
        mActivity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try  {
            StringBuilder errMsg = new StringBuilder();

            File cloudParcelFile = new File(mCloudParcelPath);
            String accountName = mGDriveAccountName;
            CloudParcel cloudParcel;
            // Short-circuit evaluation means the parcel is read only if the file exists; a null
            // result keeps the constructor's account.
            if (cloudParcelFile.exists() &&
                    (cloudParcel=mActivity.getCloudParcelPerm_OT(cloudParcelFile, errMsg)) != null) {
                // Use account name specified in cloud parcel
                accountName = cloudParcel.getField(FieldType.Account);
            }

            // Whenever mQGDrive is non-empty, this sets bit value 2 of the flag and leaves the
            // other bits unchanged.
            if (MainActivity.mQGDrive.size() > 0)
                PreviewOverlay.mIsGDriveConnectedFlag |= 2;

            // An attempt that is already in progress is not restarted.
            if (mActivity.mGDriveClient == null || (!mActivity.mGDriveClient.isConnected() && !mActivity.mGDriveClient.isConnecting())) {
                mActivity.gdConnectAs(accountName);
            }

            mActivity.updateGDriveStatus_OT();

            return true;
        } catch (Exception e) {
            // An exception without a message leaves mErrMsg null, so onPostExecute shows nothing.
            mErrMsg = e.getMessage();
            return false;
        }
    }

    protected void onProgressUpdate(Integer... integers) {
        if (mPB != null)
            mPB.setProgress( integers[0] );
    }

    protected void onPreExecute() {
        if (mPB != null) {
            // The bar is indeterminate because doInBackground never calls publishProgress.
            mPB.setIndeterminate(true);
            mPB.setVisibility(View.VISIBLE);
        }
    }

    protected void onPostExecute(Boolean result) {
        if (mPB != null) {
            mPB.setProgress(0);
            mPB.setVisibility(View.GONE);
        }
        if (!result) {
            if (mErrMsg != null && mActivity != null)
                mActivity.showMessage(mErrMsg);
        }
    }
}
