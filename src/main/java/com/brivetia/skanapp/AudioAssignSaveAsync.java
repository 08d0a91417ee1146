/*
 * Clears the IncludeVoiceMail field in the stored settings of each destination whose bit is set in
 * the flag. It then reports success only if at least one destination was selected. On failure,
 * onPostExecute plays the error sound for an empty selection or shows the caught exception's
 * message.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

public class AudioAssignSaveAsync extends AsyncTask<Void, Integer, Boolean> {
	private static final String TAG = "AudioAssignSaveAsync";
	
	private MainActivity mActivity = null;
	private ProgressBar mPB = null;
    private String mErrMsg = null;
    /**
     * Set only when no destination is selected, so the error sound does not play for exceptions.
     */
    private boolean mPlayError = false;
    private int mDestinationTypeFlag;
    private int mSelectedCount;
    
    public AudioAssignSaveAsync(int destinationTypeFlag, 
    							int selectedCount,
    		                    ProgressBar pb, 
    		                    MainActivity activity){
    	
    	this.mDestinationTypeFlag = destinationTypeFlag;
    	this.mSelectedCount = selectedCount;
    	this.mPB = pb;
    	this.mActivity = activity;
    }
    
    @Override
    protected Boolean doInBackground(Void... params) {
    	try {       	
		    // Bitwise test against the destination's value. With a flag holding the Smartphone and
		    // Email bits, only those two settings are updated, and each is saved only if its
		    // CloudParcel exists.
		    if ((this.mDestinationTypeFlag & DestinationType.Smartphone.getValue()) > 0) {
		    	// Update no voice mail for this
		    	CloudParcel cloudParcel = MainActivity.getSettingsPerm_OT(DestinationType.Smartphone);
		    	if (cloudParcel != null) {
		    		cloudParcel.setField(FieldType.IncludeVoiceMail, "false");
		    		mActivity.saveSettingsPerm_OT(cloudParcel);
		    	}
		    }
		    
		    if ((this.mDestinationTypeFlag & DestinationType.SDCard.getValue()) > 0) {
		    	// Update no voice mail for this
		    	CloudParcel cloudParcel = MainActivity.getSettingsPerm_OT(DestinationType.SDCard);		    	
		    	if (cloudParcel != null) {
		    		cloudParcel.setField(FieldType.IncludeVoiceMail, "false");	
		    		mActivity.saveSettingsPerm_OT(cloudParcel);
		    	}
		    }		
		    
		    if ((this.mDestinationTypeFlag & DestinationType.Email.getValue()) > 0) {
		    	// Update no voice mail for this
		    	CloudParcel cloudParcel = MainActivity.getSettingsPerm_OT(DestinationType.Email);		    	
		    	if (cloudParcel != null) {
		    		cloudParcel.setField(FieldType.IncludeVoiceMail, "false");
		    		mActivity.saveSettingsPerm_OT(cloudParcel);
		    	}
		    }		
		    
		    if ((this.mDestinationTypeFlag & DestinationType.Computer.getValue()) > 0) {
		    	// Update no voice mail for this
		    	CloudParcel cloudParcel = MainActivity.getSettingsPerm_OT(DestinationType.Computer);		    	
		    	if (cloudParcel != null) {
		    		cloudParcel.setField(FieldType.IncludeVoiceMail, "false");	
		    		mActivity.saveSettingsPerm_OT(cloudParcel);
		    	}
		    }
		    
		    // The settings above are updated even when the count is zero; only the result and the
		    // error sound depend on it.
		    if (mSelectedCount > 0) {
				if (MainActivity.SCAN_AND_SEND) {
		    	}		    	
		    	
		    	return true;
		    }
		    else {
		    	// No destination selected
		    	mPlayError = true;
		    	return false;
		    }
		   
    	} catch(Exception e){
    		mErrMsg = e.getMessage();
    		return false;
    	}
    }

    @Override
    protected void onProgressUpdate(Integer... progress){
    	if (mPB != null) {
    		mPB.setProgress(progress[0]);
    	}
    }
  
    /**
     * The bar spins while the work runs and is hidden again in onPostExecute.
     */
    @Override
    protected void onPreExecute() {
    	if (mPB != null) {
    		mPB.setIndeterminate(true);
    		mPB.setVisibility(View.VISIBLE);
    	}
    }

    /**
     * On failure, both the error sound and a message can apply. They are independent checks, so
     * neither, one or both may fire.
     */
    @Override
    protected void onPostExecute(final Boolean success) {
    	if (mPB != null) {
	    	mPB.setProgress(0);
	    	mPB.setVisibility(View.GONE);
    	}
    	
    	if (!success) {
    		// No go
    		if (mPlayError) MainActivity.playError();
            if (mErrMsg != null) mActivity.showMessage(mErrMsg);
    	}
    }   
}
