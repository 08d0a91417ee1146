/*
 * Prepares a new, timestamped audio recording path on a worker thread, then asks the activity to
 * start recording to it. Any earlier recording file at the given path is deleted first. On
 * failure, an available error message is shown instead.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;

public class StartAudioRecorderTask extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "DoStartAudioRecorderAsync";
    private ProgressBar progressBar = null;
    private String errorMessage = null;
    private MainActivity activity = null;
    private String recordingPath;

    public StartAudioRecorderTask(String recordingPath, ProgressBar progressBar, MainActivity activity) {
        this.recordingPath = recordingPath;
        this.progressBar = progressBar;
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return prepareRecordingFile(params);
    }

    /**
     * Returns true once the new path is built; any exception stores its message and yields false.
     */
    protected Boolean prepareRecordingFile(Void... params) {
        Boolean retVal = false;
        try {
            String storageBasePath = MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Content");
            String ts = MainActivity.getTimestamp();
            // Adds a trailing separator only when it is missing, so the file name does not run
            // into the folder name.
            storageBasePath += storageBasePath.endsWith(File.separator) ? "" : File.separator;
            // A null or empty previous path skips the delete.
            if (this.recordingPath != null && !this.recordingPath.isEmpty()) {
                // delete old file if any
                File oldFile = new File(this.recordingPath);
                if (oldFile.exists()) {
                    oldFile.delete();
                }
            }
            // Example: with base "/x/Content/" and timestamp "T", the path becomes
            // "/x/Content/recordingT.3gp".
            this.recordingPath = String.format("%s%s%s%s", storageBasePath, "recording", ts, ".3gp");
            retVal = true;
        } catch (Exception ex) {
            this.errorMessage = ex.getMessage();
        }
        return retVal;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (this.progressBar != null)
            this.progressBar.setProgress(progress[0]);
    }

    @Override
    protected void onPreExecute() {
        if (this.progressBar != null) {
            this.progressBar.setIndeterminate(true);
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
            this.progressBar.setVisibility(View.GONE);
        }
        if (result) {
            // Passes the new path, which replaced the old one in doInBackground.
            this.activity.startAudioRecorder(this.recordingPath);
        } else if (this.errorMessage != null) {
            this.activity.showMessage(this.errorMessage);
        }
    }
}
