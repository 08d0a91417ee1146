/*
 * Checks off the UI thread whether the passed name and host match the saved Computer destination,
 * showing an indeterminate progress bar meanwhile. The saved Account field is read as "name,host".
 * On success it keeps posting a delayed check until the activity's preview and its overlay exist,
 * then passes the connection flag and the active connection count to the preview and redraws the
 * overlay. When an exception occurred it shows the error message instead.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

public class OnHostConnectionChangedAsync extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "OnHostConnectionChangedAsync";
    private boolean mIsAdded; // Host
    private ProgressBar mPB = null;
    private String mErrMsg = null;
    private MainActivity mActivity = null;
    private String mWifiName = null;
    private String mHostName = null;
    private boolean mIsComputerConnected = false;
    private int mComputerConnectedCount = 0;

    public OnHostConnectionChangedAsync(boolean isAdded, String computerConnected, String hostConnected
                                        , ProgressBar pb, MainActivity activity) {
        mIsAdded = isAdded;
        mWifiName = computerConnected;
        mHostName = hostConnected;
        mPB = pb;
        mActivity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            CloudParcel settings = MainActivity.getSettingsPerm_OT(DestinationType.Computer);
            if (settings != null) {
                String name, host;
                name = host = "";
                String field = settings.getField(FieldType.Account);
                if(!field.isEmpty()) {
                    // Splits "Office,PC1" into name Office and host PC1; without a comma the host
                    // stays empty.
                    String[] nameHost = field.split(",");
                    if(nameHost != null && nameHost.length > 0) {
                        name = nameHost[0];
                        if(nameHost.length > 1) host = nameHost[1];
                    }
                }

                mComputerConnectedCount = mActivity.mCloudTransferService.getActiveConnectionCount();
                if (mWifiName.equalsIgnoreCase(name)) {
                    // The computer counts as connected only when the host also matches and the
                    // event is an addition; the task still succeeds when the transfer service
                    // reports any active connection, so a removed host with one connection left
                    // returns true.
                    mIsComputerConnected = mHostName.equalsIgnoreCase(host) && mIsAdded;
                    return mIsComputerConnected || mComputerConnectedCount > 0;
                }

            }
            // Missing settings or a different name give false without an error message, so
            // onPostExecute shows nothing.
            return false;
        } catch (Exception ex) {
            mErrMsg = ex.getMessage();
        }
        return false;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if(mPB != null) {
            mPB.setProgress(values[0].intValue());
        }
    }
    @Override
    protected void onPreExecute() {
        if(mPB != null) {
            mPB.setIndeterminate(true);
            mPB.setVisibility(View.VISIBLE);
        }
    }
    @Override
    protected void onPostExecute(Boolean success) {
        if(mPB != null) {
            mPB.setProgress(0);
            mPB.setVisibility(View.GONE);
        }
        if (success) {
            // onPostExecute runs on the UI thread, so this Handler and its runnable work on that
            // thread.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mActivity.mPreview != null && mActivity.mPreview.getPreviewOverlay() != null) {
                        mActivity.mPreview.onHostConnectionChanged(mIsComputerConnected, mComputerConnectedCount);
                        mActivity.mPreview.invalidateOverlay();
                    }
                    else handler.postDelayed(this, MainActivity.DELAY_SOUND_MSEC);
                }
            }, MainActivity.DELAY_SOUND_MSEC);
        }
        else if (mErrMsg != null) mActivity.showMessage(mErrMsg);
    }
}
