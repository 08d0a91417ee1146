/*
 * Shows an indeterminate progress bar before a background step runs and hides it when the step
 * finishes. On a false result it reports any stored error message through the activity. The
 * background step returns true at once, so in practice only the bar is shown and hidden.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

public class SubscriptionsSaveTask extends AsyncTask<Void, Integer, Boolean> {

    private static final String TAG = "GetSubscriptions2SaveAsync";
    private ProgressBar progressBar;
    private String errorMessage;
    private MainActivity activity;

    public SubscriptionsSaveTask(ProgressBar bar, MainActivity act) {
        progressBar = null; errorMessage = null; activity = null;
        progressBar = bar;
        activity = act;
    }

    protected Boolean doInBackground(Void... params) {
        try {
            return true;
        } catch (Exception ex) {
            errorMessage = ex.getMessage();
            return false;
        }
    }

    protected void onProgressUpdate(Integer... progress) {
        if (progressBar != null) progressBar.setProgress(progress[0]);
    }

    protected void onPreExecute() {
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the UI thread; any exception while updating the bar or showing the message is
     * caught, and its own message is shown instead.
     */
    protected void onPostExecute(final Boolean result) {
        try {
            if (progressBar != null) {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
            }
            if (!result) {
                if (errorMessage != null) {
                    activity.showMessage(errorMessage);
                }
            }
        } catch (Exception ex) {
            activity.showMessage(ex.getMessage());
        }
    }
}
