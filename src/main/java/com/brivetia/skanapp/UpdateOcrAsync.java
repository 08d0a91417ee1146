/*
 * Merges comma-separated values into one string preference on a background thread, then applies an
 * OCR path and refreshes OCR once the activity's OCR config exists. doInBackground writes the
 * merged set, calls applyOcrPath, waits for ocrConfig and calls refreshOcr. onPostExecute shows
 * errorMessage only when that run failed.
 */
package com.brivetia.skanapp;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.util.HashSet;
import java.util.Set;

public class UpdateOcrAsync extends AsyncTask<Void, Integer, Boolean> {
	private static final String TAG = "UpdateOCRAsync";
	
	private String prefKey;
	private String newValues;
	private String storedValues;
	private String path;
	private ProgressBar progressBar = null;
	private String errorMessage = null;
	private MainActivity activity = null;
	
	public UpdateOcrAsync(
			String prefKey, 
			String newValues, 
			String storedValues, 
			String path,
			ProgressBar progressBar, 
			MainActivity activity) {
		this.prefKey = prefKey;
		this.newValues = newValues;
		this.storedValues = storedValues;
		this.path = path;
		this.progressBar = progressBar;
		this.activity = activity;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			SharedPreferences.Editor editor = this.activity.getSharedPrefs().edit();
			// A HashSet drops duplicates and keeps no order. For stored "a,b" and new "b, c", the
			// saved value is a, b and c, each followed by a comma, in hash order.
			Set<String> mergedValues = new HashSet<String>();
			
			// storedValues must be non-null. A null throws here, the catch records the message,
			// and the task returns false.
			if (!this.storedValues.isEmpty()) {
				String[] storedArray = storedValues.split(",");
				if (storedArray != null && storedArray.length > 0) {
					for (String stored : storedArray) {
						// The contains check uses the untrimmed piece while the set holds trimmed
						// ones, but the set still rejects a trimmed duplicate on add.
						if (!mergedValues.contains(stored)) {
							mergedValues.add(stored.trim());
						}
					}
				}
			}
			if (this.newValues != null && !this.newValues.isEmpty()) {
				String[] temp = this.newValues.split(",");
				for (String element : temp) {
					if (!mergedValues.contains(element)) {
						mergedValues.add(element.trim());
					}
				}
			}
			StringBuilder result = new StringBuilder();
			for (String mValue : mergedValues) {
				// Every value, including the last, is followed by a comma, so the stored string
				// always ends with ",".
				result.append(String.format("%s,", mValue));
			}
			
			editor.putString(this.prefKey, result.toString());
			// commit writes synchronously, which is acceptable here because this runs on the
			// background thread.
			editor.commit();
			
			StringBuilder setPath = new StringBuilder();
			// applyOcrPath reports a failure through setPath. Execution still continues, so OCR is
			// refreshed even when the path was not applied.
			if (!this.activity.applyOcrPath(this.path, setPath)) {
				this.errorMessage = setPath.toString();
			}
			
			// wait until the OCR config is available
			while (this.activity.ocrConfig == null) {
				Thread.sleep(MainActivity.DELAY_INTERVAL);
			}
			
			this.activity.refreshOcr(false, false);
			// Returns false when the path step left an error, so onPostExecute shows it.
			return this.errorMessage == null;
		} catch (Exception ex) {
			errorMessage = ex.getMessage();
		}
		return false;
	}
	
	@Override
	protected void onProgressUpdate(Integer... progressValue) {
		if (this.progressBar != null) {
			this.progressBar.setProgress(progressValue[0]);
		}
	}
	
	@Override
	protected void onPreExecute() {
		if (this.progressBar != null) {
			this.progressBar.setIndeterminate(true);
			this.progressBar.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		
		if (this.progressBar != null) {
			this.progressBar.setProgress(0);
			this.progressBar.setVisibility(View.GONE);
		}
		
		if (!result) {
			if (errorMessage != null) {
				activity
		        .showMessage(errorMessage);
			}
		}
	}

	
}
