/*
 * Runs an AsyncTask around a progress bar: the bar is shown as indeterminate before the task runs
 * and hidden afterwards. The background step returns true without further work, so afterwards only
 * the bar is hidden. On a false result, any stored message would be shown through the activity.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

public class GetSubscriptions2SaveAsync extends AsyncTask<Void, Integer, Boolean>
{
    private static final String TAG = "GetSubscriptions2SaveAsync";
    private ProgressBar mPB = null;
    private String mErrMsg = null;
    private MainActivity mActivity = null;

    public GetSubscriptions2SaveAsync(ProgressBar pb, MainActivity activity)
    {
        mPB = pb;
        mActivity = activity;
    }

    protected Boolean doInBackground(Void... params)
    {
        try
        {
            return true;
        }
        catch (Exception e)
        {
            mErrMsg = e.getMessage();
            return false;
        }
    }

    protected void onProgressUpdate(Integer... progress)
    {
        if (mPB != null)
            mPB.setProgress(progress[0]);
    }

    @Override
    protected void onPreExecute() {
        if (mPB != null)
        {
            mPB.setIndeterminate(true);
            mPB.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exceptions raised while updating the views are caught here and their message is shown
     * through the activity.
     */
    @Override
    protected void onPostExecute(Boolean result)
    {
        try
        {
            if (mPB != null)
            {
                mPB.setProgress(0);
                mPB.setVisibility(View.GONE);
            }

            if (!result)
            {
                if (mErrMsg != null)
                    mActivity.showMessage(mErrMsg);

                return;
            }
        }
        catch(Exception e)
        {
            mActivity.showMessage(e.getMessage());
        }
    }
}
