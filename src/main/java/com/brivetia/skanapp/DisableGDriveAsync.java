/*
 * Turns off the Google Drive destination in the persisted settings, off the UI thread. It loads
 * the GDrive settings parcel, clears Token and Account unless statusOnly is set, writes Enabled as
 * "false" and saves. onPostExecute hides the progress bar and shows any caught exception's
 * message.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

public class DisableGDriveAsync extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "DisableGDriveAsync";

    private ProgressBar mPB = null;
    private String mErrMsg = null;
    private MainActivity mActivity = null;
    private boolean mStatusOnly = false;

    public DisableGDriveAsync(boolean statusOnly, ProgressBar pb, MainActivity activity) {
        mStatusOnly = statusOnly;

        mPB = pb;
        mActivity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try  {
            CloudParcel settings = MainActivity.getSettingsPerm_OT(DestinationType.GDrive);
            // With no stored settings nothing is saved, yet the task still returns true.
            if (settings != null) {
                // When statusOnly is set, the stored token and account are kept and only Enabled
                // changes.
                if (!mStatusOnly) {
                    settings.setField(FieldType.Token, "");
                    settings.setField(FieldType.Account, "");
                }
                settings.setField(FieldType.Enabled, "false");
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
            // Progress is reset to 0 before hiding, so a reused bar starts empty.
            mPB.setProgress(0);
            mPB.setVisibility(View.GONE);
        }
        if (!result) {
            if (mErrMsg != null)
                mActivity.showMessage(mErrMsg);
        }
    }
}
