/*
 * Saves one destination's settings object on a background thread, optionally storing PDF keywords
 * alongside it. For a Computer destination it also asks the transfer service for the connection
 * state. doInBackground saves mCP first, then the keywords, then reads the account and connection
 * figures into two fields. onPostExecute reads those fields on the main thread to update the
 * preview, or shows the caught exception message on failure.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

public class SaveSettingsAsync extends AsyncTask<Void, Integer, Boolean> {

	private static final String TAG = "SaveSettingsAsync";

	private ProgressBar mPB = null;
	private String mErrMsg = null;
	private MainActivity mActivity = null;
	private CloudParcel mCP = null;
	private boolean mSavePDFKeywords = false;
	private String mPDFKeywords = "";
	
	/**
	 * Filled by doInBackground only for Computer settings and read later by the delayed callback
	 * in onPostExecute; for other types they stay false and 0.
	 */
	private boolean mIsComputerConnected = false;
	private int mComputerConnectedCount = 0;
	

	public SaveSettingsAsync(CloudParcel cp, boolean savePDFKeywords, String keywords, ProgressBar pb,MainActivity activity) {
		mCP = cp;
		mSavePDFKeywords = savePDFKeywords;
		mPDFKeywords = keywords;
		mPB = pb;
		if (mPB != null){
			mPB.setIndeterminate(true);
		}
		mActivity = activity;
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {
		try{
			CloudParcel cp = null;
			// mCP is stored before the keywords step. A missing PDF setting therefore returns
			// false with mCP already saved, and no message is shown because mErrMsg stays null.
			mActivity.saveSettingsPerm_OT(mCP);
			if (mSavePDFKeywords){
				cp = MainActivity.getSettingsPerm_OT(DestinationType.PDF);
				if (cp == null){
					Log.e(TAG, "setSelectedPDFKeywords PDF setting is nULL");
					return false;
				}

				cp.setField(FieldType.Keywords, mPDFKeywords);
				mActivity.saveSettingsPerm_OT(cp);
			}
			
			switch(mCP.getType()){
			case Computer:
				String user = "";
				String host = "";
				// The account is read as user,host: "u1,h1" gives user u1 and host h1. "u1" leaves
				// the host empty, so no host check is made and the connected flag stays false.
				String s = mCP.getField(FieldType.Account);
				if (! s.isEmpty()){
					String[] accnt = s.split(",");
					if ((accnt != null) && (accnt.length > 0)){
						user = accnt[0];
						if (accnt.length > 1){
							host = accnt[1];
						}
					}
				}						
				
				if (! host.isEmpty()){
					mIsComputerConnected = mActivity.mCloudTransferService.isHostConnected(user, host);
				}
				// Queried even when no host was found.
				mComputerConnectedCount = mActivity.mCloudTransferService.getActiveConnectionCount();
				
				break;
			default:
				break;
			}
			
			return true;

		} catch (Exception ex){
			mErrMsg = ex.getMessage();
		}
		return false;

	}

	@Override
	protected void onProgressUpdate(Integer... i) {
		if (mPB != null){
			mPB.setProgress(i[0]);
		}
	}

	@Override
	protected void onPreExecute() {
		if (mPB != null){
			mPB.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPostExecute(Boolean berr) {

		if (mPB != null){
			mPB.setProgress(0);
			mPB.setVisibility(View.GONE);
		}
		// berr holds the success flag, so this branch runs after a completed save.
		if (berr){
			// the destination icons show what is saved
			if (mActivity.mPreview != null) mActivity.mPreview.setDestinationStatus(mCP);
			switch(mCP.getType()){
			case Computer:
				final Handler handler = new Handler();
				// Retries every DELAY_SOUND_MSEC until the preview and its overlay exist, with no
				// limit on attempts.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if ((mActivity.mPreview != null) && (mActivity.mPreview.getPreviewOverlay() != null)){
							mActivity.mPreview.onHostConnectionChanged(mIsComputerConnected, mComputerConnectedCount);
						} else {
							handler.postDelayed(this, MainActivity.DELAY_SOUND_MSEC);
						}
					}
				}, MainActivity.DELAY_SOUND_MSEC);	            				
				
				break;
			default:
				break;
			}
			
		}else {
			if ((mErrMsg != null)){
				mActivity.showMessage(mErrMsg);
			}
		}
	}
}
