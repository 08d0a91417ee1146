/*
 * Fills in every MainActivity static folder path that is still null, in the background, and then
 * can ask the activity to bind its service. Only null paths are resolved, so values that are
 * already set are kept. The first exception stops the remaining lookups, leaves those paths null,
 * and shows the error instead of binding. The progress bar is shown as indeterminate while the
 * task runs.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

public class CreateCloudFoldersStartServiceAsync extends AsyncTask<Void, Integer, Boolean> {
	private static final String TAG = "SaveStateAsync";
	private ProgressBar mPB = null;
	private String mErrMsg = null;
	private MainActivity mActivity = null;
	/**
	 * When true, a successful run ends by calling doBindServiceIfNeeded_MT.
	 */
	private boolean mDoStartService = false;

	public CreateCloudFoldersStartServiceAsync(boolean doStartService, ProgressBar pb, MainActivity activity) {

		mDoStartService = doStartService;
		mPB = pb;
		mActivity = activity;
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {
		// Every lookup except the error-log path uses a folder name under DCIM "SkanApp/" or, for
		// storage, a pictures folder, as the calls below show.
		try{
			if(MainActivity.SKANAPP_CLOUD_PATH==null)
				MainActivity.SKANAPP_CLOUD_PATH = MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Cloud");
			if(MainActivity.SKANAPP_PDF_PATH==null)
				MainActivity.SKANAPP_PDF_PATH = MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/PDF");
			if(MainActivity.SKANAPP_ERRLOG_PATH==null)
				MainActivity.SKANAPP_ERRLOG_PATH = MainActivity.getOutputDCIMErrLogPathPerm_OT();
			if(MainActivity.SKANAPP_FAILED_PATH==null)
				MainActivity.SKANAPP_FAILED_PATH = MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Failed");
			if(MainActivity.SKANAPP_TEMP_PATH==null)
				MainActivity.SKANAPP_TEMP_PATH = MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp");
			if (MainActivity.SKANAPP_STORAGE_PATH==null)
				MainActivity.SKANAPP_STORAGE_PATH = MainActivity.getOutputPictureFolderPerm_OT("SkanAppStorage");
			if (MainActivity.SKANAPP_CONTENT_PATH==null)
				MainActivity.SKANAPP_CONTENT_PATH = MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Content");
			if (MainActivity.SKANAPP_CONFIG_PATH==null)
				MainActivity.SKANAPP_CONFIG_PATH = MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Config");
			if (MainActivity.SKANAPP_PENDING_RAW_PATH==null)
				MainActivity.SKANAPP_PENDING_RAW_PATH = MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/PendingRaw");
		} catch (Exception e) {
			mErrMsg = e.getMessage();
			// The paths resolved before the failure stay set, so a later run resolves only the
			// ones still null.
			return false;
		}
		return true;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (mPB != null) {
			mPB.setProgress(values[0]);
		}
	}

	@Override
	protected void onPreExecute() {
		if (mPB != null) {
			mPB.setIndeterminate(true);
			mPB.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (mPB != null) {
			mPB.setProgress(0);
			mPB.setVisibility(View.GONE);
		}

		// The bind request is made on the UI thread, and only after every path has resolved
		// without an exception.
		if (result) {
			if (mDoStartService) {
				mActivity.doBindServiceIfNeeded_MT();
			}
		} else {
			if(mErrMsg != null){
				mActivity.showMessage(mErrMsg);
			}
		}
	}
}
