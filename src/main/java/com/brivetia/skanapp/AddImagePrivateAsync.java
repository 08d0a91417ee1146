/*
 * Decodes an image file from a private path on a background thread and passes the bitmap to the
 * PDF editing view or to the camera preview. It mirrors AddImageAsync's UI handling, including the
 * progress bar, but does no image processing.
 */
package com.brivetia.skanapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class AddImagePrivateAsync extends AsyncTask<Void, Integer, Boolean> {
	private static final String TAG = "AddImagePrivateAsync";
	
	private ProgressBar mPB = null;
    private String mPath = null;
    private String mErrMsg = null;
    private MainActivity mActivity = null;    
    
    private boolean mIsSourceSAF = false;
    private boolean mPBIsIndeterminate = true;
	private boolean mIsSignature = true;
    private boolean mIs4Pdf = false; 
    private Bitmap mBmp = null;
    
    public AddImagePrivateAsync(String path, 
    					 boolean isSignature,
    					 boolean is4Pdf,
    					 ProgressBar pb,
    					 MainActivity activity) {

    	this.mPath = path;
    	this.mIsSignature = isSignature;
    	this.mIs4Pdf = is4Pdf;
    	this.mPB = pb;
    	this.mPBIsIndeterminate = true;
    	if (this.mPB != null) {
    		mPB.setIndeterminate(this.mPBIsIndeterminate);
    	}
    	this.mActivity = activity;
    }

    /**
     * BitmapFactory.decodeFile returns null rather than throwing when the file is missing or
     * cannot be decoded, so success can come with a null mBmp.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
    	try {
    		// Decode file into bitmap
    		mBmp = BitmapFactory.decodeFile(this.mPath);

    	}
    	catch (Exception ex) {
    		mErrMsg = ex.getMessage();
    		return false;
    	}

        return true;
    }

    /**
     * The first progress value switches the bar from indeterminate to determinate.
     */
    @Override
    protected void onProgressUpdate(Integer... progress){
    	if (mPB != null) {
    		if (mPBIsIndeterminate) {
    			mPBIsIndeterminate = false;
    			mPB.setIndeterminate(mPBIsIndeterminate);
    		}
    		mPB.setProgress(progress[0]);
    	}
    }
  
    @Override
    protected void onPreExecute() {
    	// The progressbar should be spinning from XML
    	if (mPB != null) mPB.setVisibility(View.VISIBLE);
    }

    /**
     * On success the bitmap goes to DrawImageView.addSignatureImage when mIs4Pdf is set, otherwise
     * to the preview. A failure message is shown under the toolbar only when mErrMsg is set.
     */
    @Override
    protected void onPostExecute(final Boolean success) {
    	try {
    		if (mPB != null) {
    	    	mPB.setProgress(0);
    	    	mPB.setVisibility(View.GONE);
    		}
    		
    		if (success) {
	    		if (mIs4Pdf) {
	    			// Get PDF layout
		            FrameLayout previewFrameLayout = (FrameLayout) mActivity.findViewById(R.id.camera_preview);
		            View layout = previewFrameLayout.findViewById(MainActivity.OCR_EDITING_LAYOUT_ID);
		            if (layout != null) {
		            	// Get image view
		            	layout.setVisibility(View.VISIBLE);
		            	
		            	View imgvEdit = layout.findViewById(MainActivity.OCR_EDITING_IMAGE_VIEW_ID);
		            	if (imgvEdit != null) {
		            		DrawImageView imageView = (DrawImageView) imgvEdit;
		            		
		            		// Add signature
		            		imageView.addSignatureImage(mBmp, mIsSignature);
		            	}
		            	layout = null;
		            }
		            previewFrameLayout = null;
	    		}
	    		else
	    		if (mActivity.mPreview != null) {
					// Add signature
					mActivity.mPreview.onAddImage(mBmp, mIsSignature);
	    		}
    		}
    		else
    		if (mErrMsg != null) {
    			mActivity.showMessageTop(mErrMsg, mActivity.mPreview.getToolbarHeight());
    		}
    	}
    	catch (Exception ex) {
    		mActivity.showMessage(ex.getMessage());
    	}
    }
}
