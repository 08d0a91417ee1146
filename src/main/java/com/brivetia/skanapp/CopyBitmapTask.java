/*
 * Saves one bitmap in the background as a full-quality JPEG, then makes a thumbnail for it and
 * registers it with the activity's image list. AsyncTask drives the order: onPreExecute shows the
 * progress bar, doInBackground calls saveBitmap, and onPostExecute hands the outcome to
 * showResult. saveBitmap records the copied count or an error message, and showResult reads it to
 * hide the bar and show a success or error message.
 */
package com.brivetia.skanapp;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;

public class CopyBitmapTask extends AsyncTask<Void, Integer, Boolean> {

	private static final String TAG = "CopyBitmapAsync";
	
	
	private ProgressBar progressBar = null;
	private CloudTransfer cloudTransfer = null;
	private Bitmap bitmap = null;
	/**
	 * total stays 1 and copied becomes 1 only on success, so the success message always reads "1 /
	 * 1".
	 */
	private int total = 1;
	private int copied = 0;
	private String outputPath = null; 
	private String errorMessage = null; 

	private MainActivity activity = null;
	
	private boolean cancelled = false;
	private boolean indeterminate = true;
	private volatile boolean stopped = false;
	private boolean finished = false;
	
	
	@Override
	protected Boolean doInBackground (Void... params) {
		return saveBitmap(params);
	}

	
	@Override
	protected void onPostExecute (Boolean result) {
		showResult(result);
	}

	
	@Override
	protected void onProgressUpdate (Integer... progress) {
		updateProgress(progress);
	}

	
	protected void updateProgress (Integer... progress) {
		if (progressBar != null) {
			progressBar.setProgress(progress [0]);
		}
	}

	
	public CopyBitmapTask (Bitmap bitmap, String outputPath, ProgressBar progressBar,
			CloudTransfer cloudTransfer, MainActivity activity) {
		this.bitmap = bitmap;
		this.outputPath = outputPath;
		
		this.progressBar = progressBar;
		this.indeterminate = true;
		
		if (this.progressBar != null) {
			progressBar.setIndeterminate(indeterminate);
		}
		this.cloudTransfer = cloudTransfer;
		this.activity = activity;
	}

	
	protected Boolean saveBitmap (Void... params) {
		
		try {
			// The file name suffix comes from the activity's file counter, so each save gets a
			// distinct name as long as that counter changes.
			File outputFile = MainActivity.createOutputFile (1, String.format (".%d", activity.getFileCounter()));
			
			FileOutputStream outputFileStream =
					new FileOutputStream (outputFile);
			
			bitmap.compress (Bitmap.CompressFormat.JPEG, 100, outputFileStream);
			outputFileStream.flush(); 
			// Syncing the descriptor forces the JPEG to storage before it is read again to build
			// the thumbnail.
			outputFileStream.getFD().sync(); 
			outputFileStream.close();
			
			if (outputFile != null && outputFile.exists()) {
				
				int imageCount = AppUtils.getImageCount();

				// The thumbnail goes in a hidden .thumbnails folder and takes the image's file
				// name plus ".thumb".
				String thumbFileName = String.format ("%s%s%s%s%s%s", MainActivity.getDirectoryPath ("SkanApp/Temp"),
						File.separator, ".thumbnails", File.separator, outputFile.getName(), ".thumb");
				AppUtils.createThumbnail (outputFile.getAbsolutePath(), thumbFileName, PreviewOverlay.getPreviewListViewThumbnailWidth());
				
	            // imageCount - 1 is the zero-based position of the newest image, assuming the
	            // count already includes this file.
	            this.activity.addImage (outputFile.getAbsolutePath(), imageCount - 1);
	            
	            this.activity.updateImageCount (imageCount);
			}
			copied = 1;
				
		} catch (Exception e) {
			e.printStackTrace();
			errorMessage = e.getMessage();
			
			return false;
		}
		
		
		// Success
		return true;
	}

	
	@Override
	protected void onPreExecute () {
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	
	protected void showResult (Boolean result) {
		
		// The progress bar is reset and hidden whether the save worked or not; errors while
		// showing the message are passed to showError.
		try {
			if (progressBar != null) {
				progressBar.setProgress (0);
				progressBar.setVisibility (View.GONE);
			}
			
			if (result) {
				String copiedStr = String.format ("%d / %d", copied, total);
				String message =
					String.format (MainActivity.getLocalizedString ("file_copied2preview"), copiedStr, MainActivity.getLocalizedString ("title_unsaved"));
				activity.showMessage (message, activity.toolbarView.getToolbarHeight());
			} else {
				if (errorMessage != null) {
					activity.showMessage (errorMessage, activity.toolbarView.getToolbarHeight());
				}
			}
		} catch (Exception e) {
			String message = e.getMessage();
			activity.showError (message);
		}
	}
	
}
