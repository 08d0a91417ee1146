/*
 * Fills in MainActivity's shared static directory fields on a background thread while a progress
 * bar stays indeterminate and visible. doInBackground delegates to initDirectories. onPostExecute
 * then hides the bar and either calls activity.onDirectoriesReady, only when notifyOnSuccess was
 * set, or shows the recorded error.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

public class SaveStateTask2 extends AsyncTask<Void, Integer, Boolean>
{
	private ProgressBar				progressBar = null;
	private String					errorMessage = null;
	private MainActivity 			activity = null;
	private static final String 	TAG = "SaveStateAsync";
	private boolean					notifyOnSuccess = false;

	@Override
	protected Boolean doInBackground(Void... params) 
	{
		return initDirectories();
	}

	/**
     * Create the StateTask.
     */
    public SaveStateTask2(boolean notifyOnSuccess,
    					 ProgressBar progressBar,
    					 MainActivity activity) 
    {
        this.notifyOnSuccess = notifyOnSuccess;
        this.progressBar = progressBar;
        this.activity = activity;
    }
	
	/**
	 * Each field is resolved only while it is still null, so values set earlier are kept. The
	 * first exception stops the sequence, leaving later fields null, and yields false with its
	 * message saved.
	 */
	protected Boolean initDirectories()
	{
		Boolean result = true;
		try
		{
		    if(MainActivity.cloudDir == null)
		    {
		    	MainActivity.cloudDir = MainActivity.getAppDirectory("SkanApp/Cloud");
		    }
		    
	    	if(MainActivity.pdfDir == null)
			{
	    		MainActivity.pdfDir = MainActivity.getAppDirectory("SkanApp/PDF");
			}
	    	
	    	if(MainActivity.saveDir == null)
			{
	    		// Unlike the others, saveDir and storageDir come from their own MainActivity
	    		// lookups rather than a SkanApp subfolder name.
	    		MainActivity.saveDir = MainActivity.getSaveDirectory();
			}
	    	
	    	if(MainActivity.failedDir == null)
			{
	    		MainActivity.failedDir = MainActivity.getAppDirectory("SkanApp/Failed");
			}
	    	
	    	if(MainActivity.tempDir == null)
			{
	    		MainActivity.tempDir = MainActivity.getAppDirectory("SkanApp/Temp");
			}
	    	
	    	if(MainActivity.storageDir == null)
			{
	    		MainActivity.storageDir = MainActivity.getStorageDirectory("SkanAppStorage");
			}
	    	
	    	if(MainActivity.contentDir == null)
			{
	    		MainActivity.contentDir = MainActivity.getAppDirectory("SkanApp/Content");
			}
	    	
	    	if(MainActivity.configDir == null)
			{
	    		MainActivity.configDir = MainActivity.getAppDirectory("SkanApp/Config");
			}
	    	
	    	if(MainActivity.pendingRawDir == null)
			{
	    		MainActivity.pendingRawDir = MainActivity.getAppDirectory("SkanApp/PendingRaw");
			}
		}
		catch(Exception ez)
		{
			errorMessage = ez.getMessage();
			result = false;
		}

		return result;
	}

	protected void updateProgress(Integer... progress)
	{
		if(progressBar != null)
		{
			progressBar.setProgress(progress[0]);
		}
	}

	@Override
	protected void onPreExecute()
	{
		if(progressBar != null)
		{
			progressBar.setIndeterminate(true);
			progressBar.setVisibility(View.VISIBLE);
		}
	}

 	/**
 	 * Runs on the UI thread; a failure without a recorded message hides the bar and shows nothing.
 	 */
 	protected void showResult(Boolean result)
 	{
		if(progressBar != null)
		{
			progressBar.setProgress(0);
			progressBar.setVisibility(View.GONE);
		}
		
		if(result == true)
		{
			if(notifyOnSuccess == true)
			{
				activity.onDirectoriesReady();
			}
		}
		else
		{
			if(errorMessage != null)
			{
				activity.showError(errorMessage);
			}
		}
 	}


	@Override
	protected void onProgressUpdate(Integer... values) {
		updateProgress(values);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		showResult(result);
	}
}
