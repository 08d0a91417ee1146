/*
 * Stops audio recording on a background thread, then tells MainActivity and shows any error once
 * the camera preview is ready. doWork calls stopAudioRecorder and pauses briefly. On the UI thread
 * handleResult hides the bar, reports the path and schedules the error message.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

public class StopAudioRecorderTask extends AsyncTask<Void,Integer,Boolean> {
    private static final String TAG = "DoStopAudioRecorderAsync";

    @Override
    protected Boolean doInBackground(Void[] objects) {
        return doWork(objects);
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        handleResult(isSuccess);
    }

    @Override
    protected void onProgressUpdate(Integer[] progressValue) {
        updateProgress(progressValue);
    }

    private ProgressBar progressBar = null;
    private String filePath = null;
    private String errorMessage = null;
    private MainActivity activity = null;

    public StopAudioRecorderTask(String path, ProgressBar pb, MainActivity main) {
        filePath = path;
        progressBar = pb;
        activity = main;
    }

    protected Boolean doWork(Void... voids) {
        try {
            StringBuilder errorNumber = new StringBuilder();
            // A failed stop only records an error-number message; doWork still returns true, so
            // handleResult both reports the stopped file and shows the error.
            if (!activity.stopAudioRecorder(filePath, errorNumber)) {
                errorMessage = String.format("%s %s", MainActivity.getString("error_number"), errorNumber.toString());
            }
            try {
                // Pauses 200 ms after stopping, before the result is handled.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and rethrows, so the outer catch returns false with
                // the exception's message.
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        } catch (Exception err) {
            errorMessage = err.getMessage();
            return false;
        }

        return true;
    }

    protected void updateProgress(Integer[] progressValue) {
        if (progressBar != null)
            progressBar.setProgress(progressValue[0]);
    }

    @Override
    protected void onPreExecute() {
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void handleResult(Boolean isSuccess) {
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
        }

        if (isSuccess)
            activity.onAudioRecorderStopped(filePath);

        if (errorMessage != null) {
            // The Handler is made on the UI thread, where onPostExecute runs, so the retries also
            // run there.
            final Handler handler = new Handler();
            // Retries until the camera preview and its overlay are available
            Runnable runnableCode = new Runnable() {
                @Override
                public void run() {
                    // Polls every DELAY_SOUND_MSEC, with no retry limit, until both the preview
                    // and its overlay exist.
                    if (activity.mPreview != null && activity.mPreview.getPreviewOverlay() != null)
                        activity.showMessageTop(errorMessage, activity.mPreview.getToolbarHeight());
                    else
                        handler.postDelayed(this, MainActivity.DELAY_SOUND_MSEC);
                }
            };

            handler.postDelayed(runnableCode, MainActivity.DELAY_SOUND_MSEC);
        }
    }
}
