/*
 * Loads the stored settings parcel for one destination off the UI thread and, for Ubuntu and
 * Computer parcels, asks the cloud transfer service whether the host is connected, which Wi-Fi
 * name and level code apply, and how many connections are active. runInBackground fills the parcel
 * and these network fields, and showResult reads them on the UI thread after the task ends to open
 * the matching destination screen in MainActivity. For Ubuntu and Computer, when a host is
 * connected or connections are active, it also pushes that state to the preview, reposting itself
 * on a delay until the preview and its overlay exist.
 */
package com.brivetia.skanapp;

import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import android.net.wifi.WifiManager;

public class SettingsTask extends AsyncTask<Void,Integer,Boolean> {

    // Constant variables
    private static final String TAG = "DoSettingsAsync";

    // Instance variables
    private DestinationType destination;
    /**
     * Null until runInBackground loads it; showResult hands it to the destination screens.
     */
    private CloudParcel parcel;
    private ProgressBar progressBar = null;
    private String errorMessage = null;
    private MainActivity activity = null;
    private boolean generatePdf = false;

    // Network state for Computer / Ubuntu destinations
    private boolean connected = false;
    /**
     * Stays zero when no transfer service is bound.
     */
    private int deviceCount = 0;
    /**
     * Left empty when no service is bound or the SSID is the platform's unknown marker.
     */
    private String networkName = "";
    /**
     * Taken from the out-array filled by getWifiNameAndLevel; stays zero without a service.
     */
    private int networkCode = 0;

    // Android specific variables
    private boolean copyEnabled = false;
    private boolean moveEnabled = false;
    private boolean deleteEnabled = false;

    /**
     * Called once the parcel has been generated.
     *
     * @param success - true / false depending on the cloud parcel
     */
    @Override
    protected void onPostExecute(final Boolean success) {
        // Runs on the UI thread with the value returned by runInBackground.
        showResult(success);
    }
    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }

    /**
     * Constructor for settings task.
     * @param dest - destination type
     * @param generate - generate PDF flag
     * @param prog - progress bar
     * @param a - main activity
     */
    public SettingsTask(DestinationType dest, boolean generate, ProgressBar prog, MainActivity a) {
        this.destination = dest;
        this.generatePdf = generate;
        this.progressBar = prog;
        this.activity = a;
    }

    /**
     * Calls the run in background thread.
     *
     * @param params - callback parameters
     * @return the cloud parcel generation
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        return runInBackground(params);
    }

    /**
     * Sets the Android copy to enabled.
     */
    public void setCopyEnabled() {
        this.copyEnabled = true;
    }

    /**
     * Sets the Android move to enabled.
     */
    public void setMoveEnabled() {
        this.moveEnabled = true;
    }

    /**
     * Sets the Android delete to enabled.
     */
    public void setDeleteEnabled() {
        this.deleteEnabled = true;
    }

    /**
     * Loads the cloud parcel for the destination and queries the network state.
     *
     * @param parms - generation parameters
     * @return true / false depending if the generation worked
     */
    protected Boolean runInBackground(Void... parms) {
        // A null parcel returns false without setting errorMessage, so showResult then shows
        // nothing.
        boolean parcelResult = true;

        try {
            // Generate parcel
            this.parcel = MainActivity.getSettingsPerm_OT(destination);
            if (this.parcel == null)
                return false;
            // Only Ubuntu and Computer parcels query the network; other types return true and keep
            // the default network fields.
            switch (this.parcel.getType()) {
                case Ubuntu: {
                    // The Ubuntu account field is parsed by DbInfo, and the host check runs only
                    // when both its Wi-Fi name and GUID are non-empty; otherwise connected stays
                    // false.
                    String ubc = this.parcel.getField(FieldType.Account);
                    if (!ubc.isEmpty()) {
                        DbInfo dUbu = new DbInfo(ubc);
                        if (!dUbu.getWifiName().isEmpty() && !dUbu.getDbGuid().isEmpty())
                            connected = (activity.mCloudTransferService == null) ? false : this.activity.mCloudTransferService.isHostConnected(dUbu.getWifiName(), dUbu.getDbGuid());
                    }
                    // The one-element array carries the level code out of getWifiNameAndLevel
                    // alongside the returned name.
                    int[] nc = new int[1];
                    this.networkName = (activity.mCloudTransferService == null) ? "" : this.activity.mCloudTransferService.getWifiNameAndLevel(nc);
                    if (this.networkName.contains(WifiManager.UNKNOWN_SSID))
                        this.networkName = "";
                    this.networkCode = nc[0];
                    this.deviceCount = (activity.mCloudTransferService == null) ? 0 : this.activity.mCloudTransferService.getActiveConnectionCount();
                } break;
                case Computer: {
                    String cuc = this.parcel.getField(FieldType.Account);
                    if (!cuc.isEmpty()) {
                        // The Computer account field holds comma-separated values, and the first
                        // two are passed to isHostConnected; with only one value, for example a
                        // field without a comma, no check runs and connected stays false.
                        String[] cfa = cuc.split(",");
                        if ((cfa != null) && (cfa.length > 0)) {
                            String cUser = cfa[0];
                            if (cfa.length > 1) {
                                String cPass = cfa[1];
                                connected = (activity.mCloudTransferService == null) ? false : this.activity.mCloudTransferService.isHostConnected(cUser, cPass);
                            }
                        }
                    }
                    int[] nc = new int[1];
                    this.networkName = (activity.mCloudTransferService == null) ? "" : this.activity.mCloudTransferService.getWifiNameAndLevel(nc);
                    if (this.networkName.contains(WifiManager.UNKNOWN_SSID))
                        this.networkName = "";
                    this.networkCode = nc[0];
                    this.deviceCount = (activity.mCloudTransferService == null) ? 0 : this.activity.mCloudTransferService.getActiveConnectionCount();
                }
            }
        } catch(Exception ex) {
            parcelResult = false;
            // The exception message becomes the text showResult displays.
            errorMessage = ex.getMessage();
        }
        return parcelResult;
    }

    /**
     * Update parcel generation progress.
     *
     * @param values - UI progress bar status
     */
    protected void updateProgress(Integer... values){
        if (this.progressBar != null) {
            this.progressBar.setProgress(values[0]);
        }
    }

    /**
     * Shows the operation being executed.
     */
    @Override
    protected void onPreExecute() {
        if (this.progressBar != null) {
            this.progressBar.setIndeterminate(true);
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Process the results of the parcel generation.
     *
     * @param success flag for the success or not of the parcel generation
     */
    protected void showResult(final Boolean success) {
        try {
            if (this.progressBar != null) {
                this.progressBar.setProgress(0);
                this.progressBar.setVisibility(View.GONE);
            }
            // The accepted parcel
            if (success) {
                // Switches on the requested destination rather than the parcel's type;
                // destinations not listed here do nothing.
                switch (this.destination) {
                    case Ubuntu: {
                        this.activity.showUbuntuConfig();

                        // The preview is updated only when a host is connected or connections are
                        // active.
                        if (connected || (deviceCount > 0)) {
                            // Created from onPostExecute, so the Handler binds to the main looper
                            // and the runnable runs on the UI thread.
                            Handler transHandler = new Handler();
                            Runnable transUbuntuUiThread = new Runnable() {

                                @Override
                                public void run() {
                                    // When the preview or its overlay is not ready, the runnable
                                    // reposts itself after the same delay and keeps retrying; the
                                    // count sent is zero unless connected, so three connections
                                    // without a host still report zero.
                                    if ((activity.mPreview != null) && (activity.mPreview.getPreviewOverlay() != null))
                                        activity.mPreview.getPreviewOverlay().setDestinationCount(DestinationType.Ubuntu, connected ? deviceCount : 0);
                                    else
                                        transHandler.postDelayed(this, MainActivity.DELAY_SOUND_MSEC);
                                }
                            };
                            transHandler.postDelayed(transUbuntuUiThread, MainActivity.DELAY_SOUND_MSEC);
                        }
                    } break;
                    case Computer: {
                        // Computer also receives the connection flag and the network name and code
                        // gathered in runInBackground.
                        this.activity.doDestinationFoldersComputer_MT(this.destination, this.parcel, null, false, connected, this.networkName, this.networkCode);

                        if (connected || (deviceCount > 0)) {
                            Handler transHandler = new Handler();
                            Runnable transComputerUiThread = new Runnable() {

                                @Override
                                public void run() {
                                    // Same retry-until-ready pattern as Ubuntu, but the raw
                                    // connection flag and device count go through the preview
                                    // itself.
                                    if ((activity.mPreview != null) && (activity.mPreview.getPreviewOverlay() != null))
                                        activity.mPreview.onHostConnectionChanged(connected, deviceCount);
                                    else
                                        transHandler.postDelayed(this, MainActivity.DELAY_SOUND_MSEC);
                                }
                            };
                            transHandler.postDelayed(transComputerUiThread, MainActivity.DELAY_SOUND_MSEC);
                        }
                    } break;
                    case Smartphone: {
                        this.activity.doDestinationFolders_MT(this.destination, this.parcel, null, false);
                    } break;
                    case Email: {
                        this.activity.doDestinationEmails_MT(this.destination, this.parcel, null);
                    } break;
                    case SDCard: {
                        this.activity.doDestinationFoldersSAF_MT(this.destination, this.parcel, null, false, false);
                    } break;
                    case PDF: {
                        // PDF passes the parcel in both parcel positions.
                        this.activity.doDestinationFolders_MT(this.destination, this.parcel, this.parcel, false);
                    } break;
                }
            } else {
                // Show the error, if there is one
                if (errorMessage != null)
                    this.activity.showMessage(errorMessage);
            }
        } catch (Exception ex) {
            // Exceptions thrown by the destination screens are shown as a message through the
            // activity.
            this.activity.showMessage(ex.getMessage());
        }
    }

}
