/*
 * Deletes the recorded audio file in the background and clears the activity's audio path. On
 * success it hides the audio indicator in the camera preview once that preview's overlay exists. A
 * failure from the path update or any exception becomes errorMessage, which is shown on the UI
 * thread.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;

public class DeleteAudioTask extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "DeleteAudioAsync";

    private String audioPath;
    private ProgressBar progressBar = null;
    private String errorMessage = null;
    private MainActivity activity = null;

    public DeleteAudioTask(String audioPath,
                            ProgressBar progressBar,
                            MainActivity activity)
    {
        this.audioPath = audioPath;
        this.progressBar = progressBar;
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            File audioFile = new File(audioPath);
            if (audioFile.exists())
            {
                // The delete result is not checked; only the following path update can fail the
                // task.
                audioFile.delete();
            }
            audioPath = null;

            StringBuilder errorBuf = new StringBuilder();
            // The activity's audio path is cleared from the background thread; a false return puts
            // its reason in errorMessage.
            if (!activity.setAudioPath((String) null, errorBuf)) {
                errorMessage = errorBuf.toString();
                return false;
            }
        }
        catch (Exception ex) {
            errorMessage = ex.getMessage();
            return false;
        }

        return true;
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
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
        }
        if (!result) {
            // A failure without a message shows nothing.
            if (errorMessage != null) {
                activity.showError(errorMessage);
            }
        }
        else {
            // wait until the preview overlay exists, then update it
            Handler handler = new Handler();
            // The Handler is created in onPostExecute on the UI thread, so each retry runs there.
            // The runnable reposts itself every handlerDelay milliseconds, with no limit, until
            // cameraPreview and its overlay are both non-null.
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (activity.cameraPreview != null && activity.cameraPreview.getPreviewOverlay() != null) {
                        activity.cameraPreview.setAudioVisible(false);
                    } else {
                        handler.postDelayed(this, MainActivity.handlerDelay);
                    }
                }
            }, MainActivity.handlerDelay);  
        }
    }
}
