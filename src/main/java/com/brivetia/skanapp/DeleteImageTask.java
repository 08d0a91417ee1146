/*
 * Deletes the signature image file in the background, then clears the static signature path and
 * saves the empty value under the PathSignature setting.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;

public class DeleteImageTask extends AsyncTask<Void, Integer, Void> {
    private static final String TAG = "DeleteImageAsync";

    private String imagePath = "";
    private ProgressBar progressBar = null;
    private MainActivity activity = null;

    public DeleteImageTask(String imagePath, ProgressBar progressBar, MainActivity activity) {
        this.imagePath = imagePath;
        this.progressBar = progressBar;
        this.activity = activity;
    }


    @Override
    protected Void doInBackground(Void... params) {
        try {
            File file = new File(imagePath);
            // The path is cleared and saved even when the file did not exist. Exceptions are only
            // printed, so the user is told nothing.
            if (file.exists()) {
                file.delete();
            }
            // clear the signature path
            MainActivity.signaturePath = "";
            activity.saveSetting("PathSignature", MainActivity.signaturePath);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    };


    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    /**
     * Only an indeterminate bar is shown, since no progress is ever published.
     */
    @Override
    protected void onPreExecute() {
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
        }
    }
}
