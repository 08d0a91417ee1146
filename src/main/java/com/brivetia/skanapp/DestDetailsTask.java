/*
 * Loads the settings parcel for one destination and the PDF parcel on a worker thread. For the
 * Computer destination it also probes the host connection, Wi-Fi name, signal level and active
 * connection count. Results are held in fields that onPostExecute reads on the UI thread to open
 * the matching destination screen on the activity. A false result shows only an exception message;
 * the two missing-parcel cases log and return false with errorMessage left null, so no message
 * appears.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

public class DestDetailsTask extends AsyncTask<Void, Integer, Boolean> {
    private final static String LOG_TAG = "OnShowDestDetailsAsync";
    private ProgressBar progressBar = null;
    private String errorMessage = null;
    private MainActivity activity = null;
    private DestinationType destination = DestinationType.None;
    private boolean enabled = false;
    /**
     * Parcels set in doInBackground and passed on to the activity in onPostExecute; both must be
     * non-null for a true result.
     */
    private CloudParcel cp = null;
    private CloudParcel cpp = null;
    private boolean accountValid = false;
    private int itemCount = 0;
    private String connectionName = "";
    private int signalLevel = 0;

    public DestDetailsTask(DestinationType destination, boolean enabled, ProgressBar progressBar, MainActivity activity) {
        this.destination = destination;
        this.enabled = enabled;
        this.progressBar = progressBar;
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            cp = MainActivity.getSettingsPerm_OT(destination);
            cpp = MainActivity.getSettingsPerm_OT(DestinationType.PDF);

            if (cp == null) {
                Log.e(LOG_TAG, "doInBackground cp == null");
                return false;
            }
            else if (cpp == null) {
                Log.e(LOG_TAG, "doInBackground cpp == null");
                return false;
            }

            if (destination == DestinationType.Computer) {
                String field = cp.getField(FieldType.Account);

                // The Account value is split on commas with the host first and the user second, so
                // "hostA,userB" checks hostA for userB. A value with no comma leaves accountValid
                // false.
                if (!field.isEmpty()) {
                    String[] accountFields = field.split(",");

                    if (accountFields != null && accountFields.length > 0) {
                        String hostName = accountFields[0];

                        if (accountFields.length > 1) {
                            String userName = accountFields[1];
                            accountValid = activity.mCloudTransferService.isHostConnected(hostName, userName);
                        }
                    }
                }

                // One-element array used as an out parameter: getWifiNameAndLevel returns the
                // network name and may write the level into sigLevel[0], which otherwise stays 0.
                int[] sigLevel = new int[1];
                sigLevel[0] = 0;
                connectionName = activity.mCloudTransferService.getWifiNameAndLevel(sigLevel);
                signalLevel = sigLevel[0];
                itemCount = activity.mCloudTransferService.getActiveConnectionCount();
            }

            return true;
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
            switch (destination) {
                case Email:
                    activity.doDestinationEmails_MT(destination, cp, cpp);
                    break;
                case SDCard:
                    activity.doDestinationFoldersSAF_MT(destination, cp, cpp, false, enabled);
                    break;
                case Computer:
                    activity.doDestinationFoldersComputer_MT(destination, cp, cpp, enabled, accountValid, connectionName, signalLevel);
                    // The Handler is created in onPostExecute on the UI thread, so the runnable
                    // runs there. It re-posts itself every DELAY_SOUND_MSEC until mPreview and its
                    // overlay exist, then reports accountValid and itemCount once.
                    final Handler handler = new Handler();

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Retry until the preview overlay is ready.
                            if (activity.mPreview == null || activity.mPreview.getPreviewOverlay() == null)
                                handler.postDelayed(this, MainActivity.DELAY_SOUND_MSEC);
                            else
                                activity.mPreview.onHostConnectionChanged(accountValid, itemCount);
                        }
                    }, MainActivity.DELAY_SOUND_MSEC);

                    break;
                // The Ubuntu screen is opened without the loaded parcels.
                case Ubuntu:
                    activity.showUbuntuConfig();
                    break;
                // All other destinations, including any not listed, go to the generic folder
                // screen along with the enabled flag.
                default:
                    activity.doDestinationFolders_MT(destination, cp, cpp, enabled);
                    break;
            }
        } else if (errorMessage != null)
            activity.showMessage(errorMessage);
    }
}
