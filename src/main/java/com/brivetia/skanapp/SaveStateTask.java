/*
 * Commits a SharedPreferences.Editor on a background thread, showing an indeterminate progress bar
 * meanwhile and reporting any exception's message through the activity once done.
 */
package com.brivetia.skanapp;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

public class SaveStateTask extends
        AsyncTask<Void, Integer, Boolean> {

    private static final String TAG = "SaveStateAsync";
    private ProgressBar progressBar = null;
    private String errorMessage = null;
    private MainActivity activity = null;
    /**
     * The caller prepares the edits; this task only commits them.
     */
    private SharedPreferences.Editor editor = null;

    /**
     * The bar may be null; every use checks it.
     */
    public SaveStateTask(SharedPreferences.Editor editor, ProgressBar progressBar, MainActivity activity) {
        this.editor = editor;
        this.progressBar = progressBar;
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // commit writes synchronously; its boolean result is ignored, so only a thrown
            // exception counts as failure.
            this.editor.commit();
            return true;
        } catch (Exception e) {
            errorMessage = e.getMessage();
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress[0]);
        }
    }

    @Override
    protected void onPreExecute() {
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onStateSaved(result);
    }

    /**
     * Resets and hides the bar on either outcome; a failure whose exception had no message shows
     * nothing.
     */
    protected void onStateSaved(Boolean result) {
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
        }
        if (!result) {
            if (errorMessage != null) {
                activity.showMessage(errorMessage);
            }
        }
    }

}
