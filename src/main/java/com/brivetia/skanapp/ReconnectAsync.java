/*
 * Asks the transfer service to reconnect to a named host on a given Wi-Fi network, on a background
 * thread, and shows any failure message on the main thread. First it reads the network status. If
 * that status names a different network than the expected Wi-Fi name and the computer picker
 * dialog is open, it reads the current Wi-Fi name and level and posts an update of the dialog's
 * label and signal icon. A failed reconnect still counts as success when the service reports its
 * network down; onComputerLicensed(true) is called first.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivetia.skanapp.network.G2GNetworkStatus;

public class ReconnectAsync extends AsyncTask<Void, Integer, Boolean>
{
    private static final String TAG = "ReconnectAsync";
    private ProgressBar mPB = null;
    private String mErrMsg = null;
    private MainActivity mActivity = null;
    private String mWifiName = null;
    private String mHostName = null;

    /**
     * Logs a failure and returns an empty name instead of propagating the exception.
     */
    public String getWifiNameAndLevel(int[] level)
    {
        try {
            return mActivity.mCloudTransferService.getWifiNameAndLevel(level);
        }
        catch (Exception ex){
            Log.e(TAG, String.format("getWifiLevel. Ex:%s",  ex.getMessage()));
            return "";
        }
    }

    public ReconnectAsync(String wifiName, String hostName,
                        ProgressBar pb, MainActivity activity)
    {
        mWifiName = wifiName;
        mHostName = hostName;
        mPB = pb;
        mActivity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        try {
            // Receives the service's failure text, which becomes mErrMsg when the reconnect fails
            // and the network is not down.
            StringBuilder outErrMsg = new StringBuilder();
            G2GNetworkStatus networkStatus =
                BroadcastManager.getNetworkStatus(mActivity.getApplicationContext());

            // A null status fails the task with the localized network-down text.
            if(networkStatus == null){
                mErrMsg = MainActivity.getString("error_g2gnetwork_down");
                return false;
            }


            // Compared ignoring case, so "Office" and "office" count as the same network.
            if(!networkStatus.getNetworkName().equalsIgnoreCase(mWifiName))
            {
                // The array is final and filled before the Runnable is posted, so the UI code
                // reads the level measured on this background thread.
                final int[] level = {0};
                if(mActivity.mComputerPickerDialog != null){
                    final String wifi = getWifiNameAndLevel(level);

                    // View changes must run on the main thread, so only the name and level already
                    // read are handed over. The reconnect below does not wait for this update.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run()
                        {
                            try {
                                // Update Wifi connect info
                                View vConnectedWifi = mActivity.mComputerPickerDialog.
                                        findViewById(mActivity.COMPUTER_PICKER_CONNECTED_WIFI_ID);
                                if(vConnectedWifi != null) {
                                    TextView connectedWifi = (TextView)vConnectedWifi;

                                    connectedWifi.setText(
                                            mActivity.formatWifiNetwork(MainActivity.getString("wifi_network"), wifi));
                                    // The tag keeps the plain network name next to the formatted
                                    // label text.
                                    connectedWifi.setTag(wifi);
                                }
                                // Update WIFI level icon
                                View vWifiLevel = mActivity.mComputerPickerDialog.
                                        findViewById(mActivity.COMPUTER_PICKER_CONNECTED_WIFI_LEVEL_ID);
                                if(vWifiLevel != null) {
                                    ImageButton imgWifiLevel = (ImageButton)vWifiLevel;
                                    // Levels 0 to 4 pick an icon; any other value leaves the
                                    // current icon unchanged.
                                    switch (level[0])
                                    {
                                        case 0: imgWifiLevel.setImageResource(R.drawable.ic_signal_wifi_off_white_24dp); break;
                                        case 1: imgWifiLevel.setImageResource(R.drawable.ic_signal_wifi_1_bar_white_24dp); break;
                                        case 2: imgWifiLevel.setImageResource(R.drawable.ic_signal_wifi_2_bar_white_24dp); break;
                                        case 3: imgWifiLevel.setImageResource(R.drawable.ic_signal_wifi_3_bar_white_24dp); break;
                                        case 4: imgWifiLevel.setImageResource(R.drawable.ic_signal_wifi_4_bar_white_24dp); break;
                                    }
                                }
                            }
                            catch(Exception ex) {
                                // Exceptions without a message are dropped without notice.
                                if(ex.getMessage() != null)
                                    mActivity.showMessage(ex.getMessage());
                            }
                        }
                    });
                }
            }

            if(!mActivity.mCloudTransferService.GNetworkReconnect(
                    mWifiName, mHostName, "", outErrMsg))
            {
                // Checked only after a failed reconnect; in this branch mErrMsg stays null.
                if(mActivity.mCloudTransferService.isGNetworkDown()){
                    mActivity.mCloudTransferService.onComputerLicensed(true);
                    return true;
                }

                mErrMsg = outErrMsg.toString();
                return false;
            }
        }
        catch (Exception ex){
            mErrMsg = ex.getMessage();
            return false;
        }

        return true;

    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if(mPB != null) {
            mPB.setProgress(progress[0]);
        }
    }

    @Override
    protected void onPreExecute() {
        // set up the ProgressBar
        if(mPB != null) {
            mPB.setIndeterminate(true);
            mPB.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if(mPB != null) {
            mPB.setProgress(0);
            mPB.setVisibility(View.GONE);
        }
        // Success shows nothing, and a failure with a null message also shows nothing.
        if(result == false) {
            if(mErrMsg != null) {
                mActivity.showMessage(mErrMsg);
            }
        }
    }
}
