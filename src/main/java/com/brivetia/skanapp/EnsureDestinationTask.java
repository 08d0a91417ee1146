/*
 * Makes sure at least one output destination is enabled. On a background thread it checks the
 * enabled flag of five destinations. If none is on, it turns on Smartphone, saves that setting and
 * updates the preview overlay. An exception becomes an error message shown on the UI thread.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

public class EnsureDestinationTask extends AsyncTask<Void, Integer, Boolean> {
    private final static String TAG = "EnsureOneDestinationSelectedAsync";
    private ProgressBar progressBar = null;
    private String errorMessage = null;
    private MainActivity activity = null;

    public EnsureDestinationTask(ProgressBar progressBar, MainActivity activity) {
        this.progressBar = progressBar;
        this.activity = activity;
    }

    /**
     * A missing settings object, an exception, or any value other than "true" (case ignored) all
     * count as disabled.
     */
    private boolean isDestinationEnabled(DestinationType destinationType) {
        try {
            CloudParcel cloudParcel = MainActivity.getSettingsPerm_OT(destinationType);
            if (cloudParcel != null) {
                return Boolean.parseBoolean(cloudParcel.getField(FieldType.Enabled));
            }
        }
        catch (Exception e) {
        }

        return false;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            // The && chain stops at the first enabled destination, so later settings are not read
            // once one is found.
            if (!isDestinationEnabled(DestinationType.Smartphone) && !isDestinationEnabled(DestinationType.SDCard) &&
                !isDestinationEnabled(DestinationType.Email) && !isDestinationEnabled(DestinationType.Computer) &&
                !isDestinationEnabled(DestinationType.Ubuntu)) {

                CloudParcel cloudParcel = MainActivity.getSettingsPerm_OT(DestinationType.Smartphone);
                // Without Smartphone settings nothing is changed, yet the task still reports
                // success.
                if (cloudParcel != null) {
                    cloudParcel.setField(FieldType.Enabled, "true");
                    this.activity.saveSettingsPerm_OT(cloudParcel);
                    PreviewOverlay.setDestinationEnabled(DestinationType.Smartphone, true);
                }
            }

            return true;
        }
        catch (Exception e) {
            this.errorMessage = e.getMessage();
            return false;
        }
    }

    protected void onProgressUpdate(Integer... progress) {
        if (this.progressBar != null) {
            this.progressBar.setProgress(progress[0]);
        }
    }

    @Override
    protected void onPreExecute() {
        if (this.progressBar != null) {
            this.progressBar.setIndeterminate(true);
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
            this.progressBar.setVisibility(View.GONE);
        }

        // A failure with no message, or any success, shows nothing.
        if (!success && this.errorMessage != null) {
            this.activity.showMessage(this.errorMessage);
        }
    }
}
