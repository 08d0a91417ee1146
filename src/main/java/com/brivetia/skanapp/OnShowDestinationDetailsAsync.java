/*
 * Loads the stored settings for one destination and the PDF settings off the main thread. On the
 * main thread it then hides the progress bar and passes both settings objects to the MainActivity
 * method for that destination type. For a computer destination, the background step also asks the
 * transfer service three things: whether the saved host is connected, which Wi-Fi network and
 * signal level are in use, and how many connections are active. The main-thread step later reports
 * that state to the preview. Fields written in doInBackground are read only in onPostExecute,
 * which AsyncTask runs after it.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

public class OnShowDestinationDetailsAsync extends AsyncTask<Void, Integer, Boolean>
{
    private static final String TAG = "OnShowDestDetailsAsync";

    private ProgressBar mPB = null;
    private String mErrMsg = null;
    private MainActivity mActivity = null;
    private DestinationType mDestinationType = DestinationType.None;

    private boolean mFoldersOnly = false;
    private CloudParcel mCP = null;
    private CloudParcel mCPP = null;

    /**
     * These four are filled only when the destination is Computer; for every other destination
     * they keep these defaults.
     */
    private boolean mIsComputerConnected = false;
    private int mComputerConnectedCount = 0;
    private String mWifiName = "";
    private int mWifiLevel = 0;


    public OnShowDestinationDetailsAsync(DestinationType destinationType, boolean foldersOnly,
        ProgressBar pb, MainActivity activity)
    {
        mDestinationType = destinationType;
        mFoldersOnly = foldersOnly;
        mPB = pb;
        mActivity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        try{
            mCP = MainActivity.getSettingsPerm_OT(mDestinationType);
            // Both settings objects are required. If either is null, the task fails without
            // setting mErrMsg, so onPostExecute hides the progress bar and shows no message.
            mCPP = MainActivity.getSettingsPerm_OT(DestinationType.PDF);

            if(mCP == null){
                Log.e(TAG, "doInBackground cp == null");
                return false;
            }
            if(mCPP == null){
                Log.e(TAG, "doInBackground cpp == null");
                return false;
            }

            if(mDestinationType == DestinationType.Computer){
                // The account field holds a comma-separated host id and host name: "h1,Desk" gives
                // hostId "h1" and hostName "Desk". With an empty field or a single item, the
                // connection check is skipped and mIsComputerConnected stays false.
                String cvsHostInfo = mCP.getField(FieldType.Account);
                if(!cvsHostInfo.isEmpty()) {
                    String hostId = "";
                    String hostName = "";

                    String[] items = cvsHostInfo.split(",");
                    if(items != null && items.length > 0){
                        hostId = items[0];
                        if(items.length > 1){
                            hostName = items[1];
                            mIsComputerConnected = mActivity.mCloudTransferService.isHostConnected(hostId, hostName);
                        }
                    }
                }
                // One-element array used as an out-parameter, so the service can return the signal
                // level alongside the network name.
                int[] level = {0};
                mWifiName = mActivity.mCloudTransferService.getWifiNameAndLevel(level);
                mWifiLevel = level[0];
                mComputerConnectedCount = mActivity.mCloudTransferService.getActiveConnectionCount();
            }
        }catch (Exception ex){
            // getMessage can return null; the failure is then silent, because onPostExecute shows
            // only a non-null message.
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
        if(result == true)
        {
            switch(mDestinationType)
            {
                case Email:
                    mActivity.doDestinationEmails_MT(mDestinationType, mCP, mCPP);
                    break;

                case SDCard:
                    mActivity.doDestinationFoldersSAF_MT(
                        mDestinationType, mCP, mCPP, false, mFoldersOnly);
                    break;

                case Computer:
                    mActivity.doDestinationFoldersComputer_MT(
                        mDestinationType, mCP, mCPP, mFoldersOnly,
                        mIsComputerConnected, mWifiName, mWifiLevel);
                    // retry until the preview overlay exists, then report the host connection state
                    final  Handler handler = new Handler();
                    // Reposts itself every DELAY_SOUND_MSEC until the activity's preview and its
                    // overlay both exist. It then reports the connection flag and count gathered
                    // in doInBackground once and stops reposting.
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            if((mActivity.mPreview != null) &&
                                    (mActivity.mPreview.getPreviewOverlay() != null)) {
                                mActivity.mPreview.onHostConnectionChanged(mIsComputerConnected, mComputerConnectedCount);
                            }
                            else{
                                handler.postDelayed(this, MainActivity.DELAY_SOUND_MSEC);
                            }
                        }
                    };
                    handler.postDelayed(runnable, MainActivity.DELAY_SOUND_MSEC);
                    break;

                // Every destination other than Email, SDCard and Computer goes to the generic
                // folder handler.
                default:
                    mActivity.doDestinationFolders_MT(mDestinationType, mCP, mCPP, mFoldersOnly);
                    break;
            }
        }
        else
        {
            if(mErrMsg != null)
            {
                mActivity.showMessage(mErrMsg);
            }
        }
    }
}
