/*
 * Commits a prepared SharedPreferences editor on a background thread while showing a busy progress
 * bar, and shows the exception message if the commit throws.
 */
package com.brivetia.skanapp;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

public class SaveStateAsync extends AsyncTask<Void, Integer, Boolean> {

	private static final String TAG = "SaveStateAsync";
	
	private ProgressBar mPB = null;
	private String mErrMsg = null;
	private MainActivity mActivity = null;
	private SharedPreferences.Editor mEditor = null;

	public SaveStateAsync(SharedPreferences.Editor editor, ProgressBar pb, MainActivity activity) {
		mEditor = editor;
		mPB = pb;
		mActivity = activity;
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {
		try{
			// The boolean that commit returns is not checked, so only a thrown exception counts as
			// failure.
			mEditor.commit();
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
			// Indeterminate mode is set only when the task starts, just before the bar is shown.
			mPB.setIndeterminate(true);
			mPB.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPostExecute(Boolean berr) {

		if (mPB != null){
			mPB.setProgress(0);
			mPB.setVisibility(View.GONE);
		}
		if (! berr){
			if ((mErrMsg != null)){
				mActivity.showMessage(mErrMsg);
			} 
		} 
	}

}
