/*
 * Stores a Google Drive token and account in the GDrive settings off the UI thread, then makes
 * sure the activity's Drive client exists and is connecting. doInBackground fills the settings
 * parcel and persists it only when doSaveSettings is set. onPostExecute then either creates the
 * client through initGDriveClient or connects the existing one and restarts the camera preview.
 * Failures show the caught exception's message.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

public class EnableGDriveAsync extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "EnableGDriveAsync";

    private ProgressBar mPB = null;
    private String mErrMsg = null;
    private MainActivity mActivity = null;

    private String mAccessToken;
    private String mAccountName;
    private boolean mGDriveSilentConnect;
    private boolean mDoSaveSettings;

    public EnableGDriveAsync(String accessToken,
                             String accountName,
                             boolean gdriveSilentConnect,
                             boolean doSaveSettings,
                             ProgressBar pb,
                             MainActivity activity) {

        mAccessToken = accessToken;
        mAccountName = accountName;
        mGDriveSilentConnect = gdriveSilentConnect;
        mDoSaveSettings = doSaveSettings;

        mPB = pb;
        mActivity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try  {
            CloudParcel settings = MainActivity.getSettingsPerm_OT(DestinationType.GDrive);
            if (settings != null) {
                settings.setField(FieldType.Token, mAccessToken);
                settings.setField(FieldType.Account, mAccountName);
                // Enabled is only ever set to "true" here. With silent connect or invalid settings
                // it keeps its loaded value, so a silent connect leaves a disabled destination
                // disabled.
                if (mActivity.isValid(settings) && !mGDriveSilentConnect)
                    settings.setField(FieldType.Enabled, "true");
                // When doSaveSettings is false, the new token and account are never passed to
                // saveSettingsPerm_OT.
                if (mDoSaveSettings)
                    mActivity.saveSettingsPerm_OT(settings);
            }

            return true;
        } catch (Exception e) {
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
            mPB.setIndeterminate(true);
            mPB.setVisibility(View.VISIBLE);
        }
    }

    protected void onPostExecute(Boolean result) {
        if (mPB != null) {
            mPB.setProgress(0);
            mPB.setVisibility(View.GONE);
        }
        if (result) {
            // A missing client is built with the same save flag; the camera preview is restarted
            // only when a client already existed.
            if (mActivity.mGDriveClient == null) {
                mActivity.initGDriveClient(mAccountName, mDoSaveSettings);
            } else {
                // Connects only when the transfer service reports online and the client is neither
                // connecting nor connected.
                if (mActivity.mCloudTransferService != null && mActivity.mCloudTransferService.isOnline() &&
                        !mActivity.mGDriveClient.isConnecting() && !mActivity.mGDriveClient.isConnected())
                    mActivity.mGDriveClient.connect();
                if (mActivity.mCamera != null)
                    mActivity.mCamera.startPreview();
            }
        } else {
            if (mErrMsg != null)
                mActivity.showMessage(mErrMsg);
        }
    }
}
