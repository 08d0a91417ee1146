/*
 * Checks off the UI thread that the activity reports at least one preview, then back on the UI
 * thread either asks the activity to switch the auto-submit area on or off or shows the failure
 * message. A progress bar, when given, spins while the check runs and is hidden afterwards.
 */
package com.brivetia.skanapp;

import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

public class TurnARSubmitOnOffAsync extends AsyncTask<Void, Integer, Boolean>
{
    private static final String TAG = "TurnARSubmitOnOffAsync";
    private ProgressBar mPB = null;
    private String mErrMsg = null;
    private MainActivity mActivity = null;
    private Rect mAutoSubmitArea = null;
    private boolean mIsOn = false;
    private ICameraCallback mCallback = null;

    public TurnARSubmitOnOffAsync(Rect rectAutoSubmit, boolean isOn, ICameraCallback callback, ProgressBar pb, MainActivity activity)
    {
        this.mAutoSubmitArea = rectAutoSubmit;
        this.mIsOn = isOn;
        this.mCallback = callback;
        this.mPB = pb;
        this.mActivity = activity;
    }


    protected Boolean doInBackground(Void... nada)
    {
        boolean isSuccess = true;
        try
        {
            // Any exception is caught and its message kept for onPostExecute, which runs on the UI
            // thread where showing it is allowed.
            int previewCount = this.mActivity.getPreviewCount_OT();
            if (previewCount <= 0)
            {
                isSuccess = false;
            }
        }
        catch (Exception e)
        {
            this.mErrMsg = e.getMessage();
            isSuccess = false;
        }

        return (isSuccess);
    }


    protected void onProgressUpdate(Integer... values)
    {
        if (mPB != null)
        {
            this.mPB.setProgress(values[0]);
        }
    }


    protected void onPreExecute()
    {
        if (mPB != null)
        {
            this.mPB.setIndeterminate(true);
            this.mPB.setVisibility(View.VISIBLE);
        }
    }


    /**
     * A count of zero or less fails without any message, since mErrMsg is set only when an
     * exception was caught.
     */
    protected void onPostExecute(Boolean isSuccess)
    {
        if (mPB != null)
        {
            this.mPB.setProgress(0);
            this.mPB.setVisibility(View.GONE);
        }

        if (isSuccess)
        {
            // The area, flag and callback from the constructor are passed through unchanged.
            this.mActivity.doTurnARSubmitOnOff(this.mAutoSubmitArea, this.mIsOn, this.mCallback);
        }
        else if (mErrMsg != null)
        {
            this.mActivity.showMessage(mErrMsg);
        }
    }
}
