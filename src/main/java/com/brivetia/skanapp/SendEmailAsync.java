/*
 * Builds a send-multiple mail intent from the files selected in a file list on a background
 * thread, then opens a mail-app chooser for it on the main thread. Selected paths starting with
 * "content:" are kept as URIs when the document exists, is a file and is readable. Other paths are
 * checked on disk and turned into FileProvider URIs. Recipients, subject and text come from the
 * stored Email settings. The intent is kept in a field between the two steps.
 */
package com.brivetia.skanapp;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;

public class SendEmailAsync extends AsyncTask<Void, Integer, Boolean> {

	private static final String TAG = "SendEmailAsync";
	
	private FilesAdapter mFA= null;
	private ProgressBar mPB = null;
	private String mErrMsg = null;
	private MainActivity mActivity = null;
	private Intent mEmailIntent = null;

	public SendEmailAsync(FilesAdapter fa, ProgressBar pb,  MainActivity activity) {
		mFA = fa;
		mPB = pb;
		mActivity = activity;
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {
		try{
			ArrayList<Uri> files = new ArrayList<>();
			mEmailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);	

			for (int i = 0; i < mFA.getCount(); i++) {
				FileNode fn = mFA.getItem(i);
				if (fn.isSelected()) {

					String s = fn.getPath();
					if (s.startsWith("content:")){
						Uri u = Uri.parse(s);
						DocumentFile filedocument = DocumentFile
								.fromSingleUri(
										mActivity.getApplicationContext(),
										u); 
						if (filedocument.exists() && filedocument.isFile()
								&& filedocument.canRead()) {
							files.add(u);
						}
					} else {
						File file = new File(fn.getPath());
						if (!file.isDirectory() && file.exists() && file.canRead()) {
							// The authority must match a FileProvider declared for the app, or
							// getUriForFile throws and the catch below ends the run.
							Uri uri = FileProvider.getUriForFile(mActivity,
									"com.brivetia.skanapp.provider", file);

							files.add(uri);
						}
					}


				}
			}

			// With no usable selected file this returns false while mErrMsg stays null, so nothing
			// is shown and no chooser opens.
			if (files.size() == 0)
				return false;

			// With no Email settings yet the mail goes out with no recipient, subject or text.
			CloudParcel cp = MainActivity.getSettingsPerm_OT(DestinationType.Email);
			if (cp == null) cp = new CloudParcel(DestinationType.Email);

			mEmailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mEmailIntent.setType("message/rfc822");
			String s = cp.getField(FieldType.EmailTo);
			if (! s.isEmpty()){
				// EmailTo is a comma list, so "r1,r2" becomes two recipient entries; an empty
				// field adds no recipient extra.
				mEmailIntent.putExtra(Intent.EXTRA_EMAIL, s.split(","));
			}
			
			mEmailIntent.putExtra(Intent.EXTRA_SUBJECT, cp.getField(FieldType.EmailSubject));
			mEmailIntent.putExtra(Intent.EXTRA_TEXT, cp.getField(FieldType.EmailMessage));
			mEmailIntent.putParcelableArrayListExtra(
					Intent.EXTRA_STREAM, files);
			// Grants the chosen mail app read access to the attached content URIs.
			mEmailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);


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
			mPB.setIndeterminate(true);
			mPB.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPostExecute(Boolean berr) {
		try{
			if (mPB != null){
				mPB.setProgress(0);
				mPB.setVisibility(View.GONE);
			}
			if (berr){
				// The static flag is set just before the chooser starts; 7892 is the request code
				// that comes back with the chooser's result.
				MainActivity.mIsSendingEmail = true;
				mActivity.startActivityForResult(Intent.createChooser(mEmailIntent,  MainActivity.getString("pick_email_provider")), 7892);
			} else {
				if ((mErrMsg != null)){
					mActivity.showMessage(mErrMsg);
				}
			}
		} catch (Exception ex){
			mActivity.showMessage(ex.getMessage());
			
		}
	}

}
