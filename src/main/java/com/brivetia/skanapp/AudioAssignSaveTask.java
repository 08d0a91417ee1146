/*
 * Clears the include-voice-mail setting on the stored parcel of each destination whose bit is set
 * in a mask, saving each one through the activity off the UI thread. AsyncTask calls onPreExecute
 * to show an indeterminate progress bar and then runs doInBackground on a worker thread. After
 * that, onPostExecute runs on the UI thread, hides the bar and, for a false result, either
 * restarts the audio assignment or shows the error text captured from an exception.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

public class AudioAssignSaveTask extends AsyncTask<Void, Integer, Boolean> {
    private final static String LOG_TAG = "AudioAssignSaveAsync";
    private ProgressBar progressBar = null;
    private String errorMessage = null;
    private MainActivity activity = null;
    /**
     * Bit set of destinations. Each of the four checks tests one flag with a bitwise AND, so a
     * mask holding both the Smartphone and Email bits updates those two parcels and skips SDCard
     * and Computer.
     */
    private int destinationMask = 0;
    private boolean shouldRestart = false;
    /**
     * Decides the outcome once saving is done: above zero the task succeeds, while zero or below
     * makes it fail with shouldRestart set.
     */
    private int remaining = 0;

    public AudioAssignSaveTask(int destinationMask,  int remaining, ProgressBar progressBar, MainActivity activity) {
        this.destinationMask = destinationMask;
        this.remaining = remaining;
        this.progressBar = progressBar;
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            if ((destinationMask & DestinationType.Smartphone.getValue()) > 0) {
                CloudParcel cp = MainActivity.getCloudParcel(DestinationType.Smartphone);
                // A destination with no stored parcel is skipped rather than treated as an error.
                if(cp != null) {
                    cp.setField(FieldType.IncludeVoiceMail, "false");
                    activity.saveCloudParcel(cp);
                }
            }
            if ((destinationMask & DestinationType.SDCard.getValue()) > 0) {
                CloudParcel cp = MainActivity.getCloudParcel(DestinationType.SDCard);
                if(cp != null) {
                    cp.setField(FieldType.IncludeVoiceMail, "false");
                    activity.saveCloudParcel(cp);
                }
            }
            if ((destinationMask & DestinationType.Email.getValue()) > 0) {
                CloudParcel cp = MainActivity.getCloudParcel(DestinationType.Email);
                if(cp != null) {
                    cp.setField(FieldType.IncludeVoiceMail, "false");
                    activity.saveCloudParcel(cp);
                }
            }
            if ((destinationMask & DestinationType.Computer.getValue()) > 0) {
                CloudParcel cp = MainActivity.getCloudParcel(DestinationType.Computer);
                if(cp != null) {
                    cp.setField(FieldType.IncludeVoiceMail, "false");
                    activity.saveCloudParcel(cp);
                }
            }

            // With remaining at 0 there is no exception message, so onPostExecute restarts the
            // audio assignment instead of showing text. An exception thrown while saving leaves
            // shouldRestart false and sets errorMessage instead.
            if (remaining > 0) {
                if (MainActivity.voiceMailFlag)
                    return true;

                return true;
            } else {
                shouldRestart = true;
                return false;
            }
        }
        catch (Exception ex) {
            errorMessage = ex.getMessage();
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress){
        if(progressBar != null)
            progressBar.setProgress(progress[0]);
    }

    @Override
    protected void onPreExecute() {
        if(progressBar != null) {
            // Show progress bar.
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Hide progress bar.
        if(progressBar != null){
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
        }

        if (result == false) {
            if (shouldRestart)
                MainActivity.restartAudioAssign();

            if (errorMessage != null)
                activity.showMessage(errorMessage);
        }
    }
}
