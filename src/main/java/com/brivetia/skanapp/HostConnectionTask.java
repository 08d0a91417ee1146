/*
 * Checks on a worker thread whether the host and user given to the constructor match the account
 * stored in the Computer destination parcel, and reads the host client's item count. When the
 * outcome is true, onPostExecute on the UI thread retries every retryDelay until the camera
 * preview overlay exists. It then pushes the auto-select flag and item count to the overlay and
 * refreshes its host status; otherwise any exception message is shown.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

public class HostConnectionTask extends AsyncTask<Void, Integer, Boolean> {
    private final static String LOG_TAG = "OnHostConnectionChangedAsync";
    private ProgressBar progressBar = null;
    private String errorMessage = null;
    private MainActivity activity = null;
    private String hostName = null;
    private String userName = null;
    private boolean autoSelect = false;
    private int itemCount = 0;
    /**
     * A matching user can make autoSelect true only when this is true.
     */
    private boolean allowSwitch = false;

    public HostConnectionTask(boolean allowSwitch, String hostName, String userName, ProgressBar progressBar, MainActivity activity) {
        this.allowSwitch = allowSwitch;
        this.hostName = hostName;
        this.userName = userName;
        this.progressBar = progressBar;
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            CloudParcel cp = MainActivity.getCloudParcel(DestinationType.Computer);

            if (cp != null) {
                // These locals shadow the fields and receive the stored account. The comparisons
                // below therefore test the constructor values (this.hostName, this.userName)
                // against the stored ones, both ignoring case.
                String hostName = "";
                String userName = "";
                String field = cp.getField(FieldType.Account);

                if (!field.isEmpty()) {
                    String[] accountFields = field.split(",");
                    if (accountFields != null && accountFields.length > 0) {
                        hostName = accountFields[0];

                        if (accountFields.length > 1)
                            userName = accountFields[1];
                    }
                }

                itemCount = activity.hostClient.getItemCount();

                if (this.hostName.equalsIgnoreCase(hostName)) {
                    autoSelect = this.userName.equalsIgnoreCase(userName) && allowSwitch;
                    // Equivalent to autoSelect || itemCount > 0. With the host matching, the user
                    // differing and itemCount 0 the result is false, while itemCount 2 makes it
                    // true.
                    return !autoSelect && itemCount <= 0 ? false : true;
                }
            }

            // A missing parcel or a different host ends here with false and no message.
            return false;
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

        if (result == true) {
            final Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Retry until the preview overlay is ready.
                    if (activity.cameraPreview == null || activity.cameraPreview.getPreviewOverlay() == null)
                        handler.postDelayed(this, MainActivity.retryDelay);
                    else {
                        activity.cameraPreview.updateHostStatus(autoSelect, itemCount);
                        activity.cameraPreview.refreshHostStatus();
                    }
                }
            }, MainActivity.retryDelay);
        } else if (errorMessage != null)
            activity.showMessage(errorMessage);
    }
}
