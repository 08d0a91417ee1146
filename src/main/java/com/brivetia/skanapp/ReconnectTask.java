/*
 * Connects the host client to a Wi-Fi network named by SSID and password on a worker thread,
 * either by a forced reconnect or by a normal connect attempt after checking the active network.
 * When the active network's SSID differs from the target and the host dialog is open, it reads the
 * device's current SSID and signal level. It then posts an update of the dialog's network label
 * and signal icon to the UI thread before connecting. onPostExecute hides the progress bar and
 * shows an error message only for a false result.
 */
package com.brivetia.skanapp;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivetia.skanapp.network.G2GNetwork;

public class ReconnectTask extends AsyncTask<Void, Integer, Boolean> {
    private final static String LOG_TAG = "ReconnectAsync";
    private ProgressBar progressBar = null;
    private String errorMessage = null;
    private MainActivity activity = null;
    private String ssid = null;
    private String password = null;
    private boolean forceReconnect = false;

    public ReconnectTask(String ssid, String password, boolean forceReconnect, ProgressBar progressBar, MainActivity activity) {
        this.ssid = ssid;
        this.password = password;
        this.forceReconnect = forceReconnect;
        this.progressBar = progressBar;
        this.activity = activity;
    }

    /**
     * Returns the connected SSID with quotes removed and writes a signal level into
     * signalLevel[0]. When the supplicant state is not COMPLETED, or a call throws, it returns an
     * empty string and leaves the array unchanged.
     */
    public String getConnectedSsid(int[] signalLevel) {
        String retVal = "";

        try {
            WifiManager wifiMgr = (WifiManager) this.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

            if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                int signalStrength = wifiInfo.getRssi();
                // calculateSignalLevel with 5 levels maps the RSSI to 0 through 4, the same range
                // the icon switch in doInBackground handles.
                int inLevel = 5;
                signalLevel[0] = WifiManager.calculateSignalLevel(signalStrength, inLevel);
                retVal = wifiInfo.getSSID().replace("SSID: ", "").replaceAll("\"", "");
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, String.format("getWifiLevel. Ex:%s", ex.getMessage()));
        }

        return retVal;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // A forced reconnect skips the network check and the dialog update, and reports
            // success unless reconnect throws.
            if (forceReconnect) {
                activity.hostClient.reconnect(ssid, password);
                return true;
            }
            else {
                StringBuilder errorMessageBuilder = new StringBuilder();
                G2GNetwork g2gnetwork = NetworkChangeReceiver.getActiveNetwork(activity.getApplicationContext());

                // With no active network no connect is attempted, and this localized text becomes
                // the message shown in onPostExecute.
                if (g2gnetwork == null) {
                    errorMessage = MainActivity.getLocalizedString("error_g2gnetwork_down");
                    return false;
                } else if (!g2gnetwork.getSsid().equalsIgnoreCase(ssid)) {
                    int[] sigLevel = new int[1];
                    sigLevel[0] = 0;

                    if (activity.hostDialogView != null) {
                        // Wi-Fi state is read here on the worker thread and handed to the runnable
                        // as final values, because views may only be changed on the UI thread.
                        final String connectedSsid = getConnectedSsid(sigLevel);
                        final int signalLevel = sigLevel[0];

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    View v = activity.hostDialogView.findViewById(activity.wifiNetworkViewId);

                                    if (v != null) {
                                        TextView tv = (TextView)v;
                                        String conn = MainActivity.getLocalizedString("wifi_network");
                                        String dispSSID = activity.formatLabelValue(conn, connectedSsid);
                                        tv.setText(dispSSID);
                                        // The raw SSID is kept as the view's tag, while the text
                                        // carries the formatted label.
                                        tv.setTag(connectedSsid);
                                    }

                                    v = activity.hostDialogView.findViewById(activity.wifiSignalButtonId);

                                    if (v != null) {
                                        ImageButton iv = (ImageButton)v;

                                        switch (signalLevel) {
                                            case 0:
                                                iv.setImageResource(R.drawable.ic_signal_wifi_off_white_24dp);
                                                break;
                                            case 1:
                                                iv.setImageResource(R.drawable.ic_signal_wifi_1_bar_white_24dp);
                                                break;
                                            case 2:
                                                iv.setImageResource(R.drawable.ic_signal_wifi_2_bar_white_24dp);
                                                break;
                                            case 3:
                                                iv.setImageResource(R.drawable.ic_signal_wifi_3_bar_white_24dp);
                                                break;
                                            case 4:
                                                iv.setImageResource(R.drawable.ic_signal_wifi_4_bar_white_24dp);
                                                break;
                                            // A level outside 0 to 4 leaves the current icon in
                                            // place.
                                            default:
                                                break;
                                        }
                                    }
                                }
                                catch (Exception ex) {
                                    if (ex.getMessage() != null)
                                        activity.showMessage(ex.getMessage());
                                }
                            }
                        });
                    }
                }

                // The connect attempt runs whether or not the SSID matched; the dialog update
                // above does not stop it.
                if (!activity.hostClient.connect(ssid, password, "", errorMessageBuilder)) {
                    // A failed connect with a reconnect pending counts as success, so no error is
                    // shown. Otherwise, the text the client wrote into errorMessageBuilder becomes
                    // the message.
                    if (activity.hostClient.isPendingReconnect()) {
                        activity.hostClient.setPendingReconnect(true);
                        return true;
                    }
                    else
                        errorMessage = errorMessageBuilder.toString();
                    return false;
                } else
                    return true;
            }
        }
        catch (Exception ex) {
            // An exception from the network lookup or from the client ends the task with its
            // message.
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
            if (errorMessage != null)
                activity.showMessage(errorMessage);
        }
    }
}
