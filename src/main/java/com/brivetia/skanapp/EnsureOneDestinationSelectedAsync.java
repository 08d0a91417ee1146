/*
 * On a background thread, checks whether Smartphone, SDCard, Email or Computer is enabled in saved
 * settings, and if none is, turns Smartphone on, saves it and marks it on in the preview overlay.
 * The progress bar is shown as indeterminate during the work and is reset and hidden afterwards.
 * An error message is shown only when the background step throws.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

public class EnsureOneDestinationSelectedAsync extends AsyncTask<Void, Integer, Boolean>
{
    private static final String TAG = "EnsureOneDestinationSelectedAsync";

    private ProgressBar mPB = null;
    private String mErrMsg = null;
    private MainActivity mActivity = null;
    public EnsureOneDestinationSelectedAsync(ProgressBar pb, MainActivity activity)
    {
        // set pb
        mPB = pb;
        // set activity
        mActivity = activity;
    }
    /**
     * Reads the destination's saved settings and parses their Enabled field; missing settings or
     * any exception count as off. Boolean.parseBoolean is true only for "true" in any letter case,
     * so null or any other text also reads as off.
     */
    private boolean isCloudDestinationOnPerm(DestinationType obj)
    {
        try
        {
            // load settings
            CloudParcel par = MainActivity.getSettingsPerm_OT(obj);
            if (par != null)
                // return if enabled
                return Boolean.parseBoolean(par.getField(FieldType.Enabled));
                // report false
            else
                return false;
        }
        catch (Exception e)
        {
            return false;
        }
    }
    @Override
    protected Boolean doInBackground(Void... params)
    {
        try
        {
            // ensure 1 destination exists
            if (!isCloudDestinationOnPerm(DestinationType.Smartphone) &&
                    !isCloudDestinationOnPerm(DestinationType.SDCard) &&
                    !isCloudDestinationOnPerm(DestinationType.Email) &&
                    !isCloudDestinationOnPerm(DestinationType.Computer))
            {
                // load settings
                CloudParcel par = MainActivity.getSettingsPerm_OT(DestinationType.Smartphone);
                // If Smartphone settings cannot be loaded, nothing is changed and the task still
                // reports success.
                if (par != null)
                {
                    // turn smartphone on
                    par.setField(FieldType.Enabled, "true");
                    // save settings
                    mActivity.saveSettingsPerm_OT(par);
                    // set tick
                    PreviewOverlay.setCloudDestinationOn(DestinationType.Smartphone, true);
                }
            }
            // report success
            return true;
        }
        catch (Exception e)
        {
            // set err msg
            mErrMsg = e.getMessage();
            // report failure
            return false;
        }
    }
    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        if (mPB != null)
            // change progress
            mPB.setProgress(progress[0]);
    }
    @Override
    protected void onPreExecute()
    {
        if (mPB != null)
        {
            // show waiting bar
            mPB.setIndeterminate(true);
            mPB.setVisibility(View.VISIBLE);
        }
    }
    @Override
    protected void onPostExecute(Boolean result)
    {
        // The bar is hidden whatever the result, and a successful run shows nothing further.
        if (mPB != null)
        {
            // hide waiting bar
            mPB.setProgress(0);
            mPB.setVisibility(View.GONE);
        }
        // if result is not successful
        if (!result)
        {
            // if err msg exists
            if (mErrMsg != null)
                // show err
                mActivity.showMessage(mErrMsg);
        }
    }
}
