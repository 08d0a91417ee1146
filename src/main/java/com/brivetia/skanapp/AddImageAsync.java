/*
 * Loads an image from a content URI on a background thread, optionally reworks it with Leptonica,
 * and hands the result to the editing view or the camera preview on the UI thread. For a scan the
 * bitmap is turned into grayscale or black and white according to the color mode. For a signature,
 * background removal yields an image saved as PNG in mDestinationFolder, and its path becomes the
 * stored signature path. mBmp is the shared state: doInBackground fills and may replace it, then
 * onPostExecute passes it to DrawImageView.addSignatureImage when mIs4Pdf is set, otherwise to the
 * preview's onAddImage.
 */
package com.brivetia.skanapp;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.googlecode.leptonica.android.AdaptiveMap;
import com.googlecode.leptonica.android.Binarize;
import com.googlecode.leptonica.android.Convert;
import com.googlecode.leptonica.android.Edge;
import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.leptonica.android.Scale;
import com.googlecode.leptonica.android.WriteFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AddImageAsync extends AsyncTask<Void, Integer, Boolean> {
	private static final String TAG = "AddImageAsync";
	
	private ProgressBar mPB = null;
    private ContentResolver mCR;
    private CloudTransfer mCloudTransfer = null;
    private Uri mSourceUri;
    private long mSourceLen;
    private String mDestinationFolder = null;
    private String mFolderTemp = null;
    private String mFileName = null;
    private String mErrMsg = null;
    private MainActivity mActivity = null;    
    
    private boolean mIsSourceSAF = false;
    private boolean mPBIsIndeterminate = true;
	private boolean mIsSignature = true;
    private boolean mIs4Pdf = false;
    /**
     * Working bitmap; each conversion step replaces it, so it always holds the latest stage, and
     * onPostExecute reads it.
     */
    private Bitmap mBmp = null;
    private ColorModeType mColorMode = ColorModeType.Color;    
    
    public AddImageAsync(ContentResolver cr, 
    					 Uri sourceUri, 
    					 long sourceLen,
    					 String destinationFolder, 
    					 String fileName,
    					 boolean isSourceSAF,
    					 boolean isSignature,
    					 boolean is4Pdf,
    					 ColorModeType colorMode,
    					 ProgressBar pb,
    					 CloudTransfer cloudTransfer,
    					 MainActivity activity) {

    	this.mCR = cr;
    	this.mSourceUri = sourceUri;
    	this.mSourceLen = sourceLen;
    	this.mDestinationFolder = destinationFolder;
    	// Temp folder path with a trailing separator, so a file name can be appended directly.
    	this.mFolderTemp = String.format("%s%s", MainActivity.SKANAPP_TEMP_PATH, File.separator);
    	this.mFileName = fileName;
    	this.mIsSourceSAF = isSourceSAF;
    	this.mIsSignature = isSignature;
    	this.mIs4Pdf = is4Pdf;
    	// Signatures always keep Color, so neither grayscale nor black-and-white conversion can
    	// apply to them.
    	this.mColorMode = isSignature ? ColorModeType.Color : colorMode;
    	this.mPB = pb;
    	// The bar starts indeterminate; onProgressUpdate switches it to determinate on the first
    	// progress value.
    	this.mPBIsIndeterminate = true;
    	if (this.mPB != null) {
    		mPB.setIndeterminate(this.mPBIsIndeterminate);
    	}
    	this.mCloudTransfer = cloudTransfer;
    	this.mActivity = activity;
    }

    
	/**
	 * Compresses the bitmap to PNG in memory, then writes the bytes to targetFile. Returns false
	 * only if the file cannot be opened or compression fails; write, flush and close errors are
	 * caught, so the result is still true after them.
	 */
	private boolean doSaveSignature(Bitmap bitmap, File targetFile) {
		OutputStream os = null;
		OutputStream baos = null;
		try {
			os = new FileOutputStream(targetFile);
		} catch (FileNotFoundException ex) {
			Log.e(TAG, String.format("doSaveSignature. Ex:%s", ex.getMessage()));
			return false;
		} catch (Exception ex) {
			Log.e(TAG, String.format("doSaveSignature. Ex:%s", ex.getMessage()));
			return false;
		}
		
	    // Gets the image as a PNG byte array
	    baos = new ByteArrayOutputStream();
	    // PNG is lossless, so the quality value of 100 has no effect.
	    if(!bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)) {
	    	// Failed to compress - abort
	    	AppSettings.addDebugLog("doSaveSignature. Failed to save as JPEG " + targetFile.getAbsolutePath(), true);
	        return false;
	    }
	    
				
		try {baos.flush();} catch (IOException e) {}
		byte[] data = ((ByteArrayOutputStream) baos).toByteArray();
		
		// Save locally as a file
	    try {os.write(data);} catch (IOException e) {}
    	try { os.flush(); } catch (IOException e2) {}

    	try { baos.close(); } catch (IOException e) {}
    	try { os.close(); } catch (IOException e2) {}
    	
    	return true;
	}		
	
    /**
     * Strips only the last extension: "scan.v2.jpg" gives "scan.v2", "photo" stays "photo", and
     * ".hidden" gives an empty string.
     */
    public static String getBaseName(String fileName) {
        int index = fileName.lastIndexOf('.');
        if (index == -1) {
            return fileName;
        } else {
            return fileName.substring(0, index);
        }
    }	
    
	/**
	 * Round-trips mBmp through Leptonica: bitmap to Pix, scale, convert to 8-bit, then back to a
	 * new bitmap. Each intermediate Pix is recycled as soon as the next one exists, to free native
	 * memory. mBmp is assigned only at the end, so any exception leaves it unchanged.
	 */
	private void convert2Grayscale() {
		
		try {
	        // Input image is of Bitmap type
			Bitmap inBitmap = mBmp;

	        // Prepare Pix for native processing in Leptonica library
	        Pix image3 = ReadFile.readBitmap(inBitmap);
	        
	        // Scale image
	        float scaleFactor = 1;
	        // A factor of 1 keeps the original dimensions.
	        Pix image4 = Scale.scaleWithoutSharpening(image3, scaleFactor);
	        image3.recycle();

	        //Convert the image to 8 bit grayscale
	        Pix image_gs = Convert.convertTo8(image4);
	        image4.recycle();
	        inBitmap = WriteFile.writeBitmap(image_gs);
	        image_gs.recycle();
	        
	        // Set output bitmap
			mBmp = inBitmap;	        
		}
		catch (Exception ex) {
			AppSettings.addDebugLog(String.format("%s convert2Grayscale Ex:%s", TAG, ex.getMessage()), true);
		}		
	}	
	
	/**
	 * Pipeline is 8-bit grayscale, background normalization, contrast normalization, then Sauvola
	 * binarization. If contrast normalization returns null, binarization runs on the
	 * background-normalized image instead. If binarization returns null, mBmp keeps the original
	 * bitmap; otherwise the original is recycled and replaced.
	 */
	private void convert2BW() {
		
		try {
	        // Input image is of Bitmap type
			Bitmap inBitmap = mBmp;
	        
	        // Prepare Pix for native processing in Leptonica library
	        Pix image3 = ReadFile.readBitmap(inBitmap);
	        
	        // Scale image
	        float scaleFactor = 1;
	        Pix image4 = Scale.scaleWithoutSharpening(image3, scaleFactor);
	        image3.recycle();

	        //Convert the image to 8 bit grayscale
	        Pix image_gs = Convert.convertTo8(image4);
	        image4.recycle();

	        //Attempt to remove the shadows from the image caused by uneven lighting when the image was scanned
	        Pix image_nobg = AdaptiveMap.backgroundNormMorph(image_gs);
	        image_gs.recycle();

	        //Increase the contrast of the image
	        Pix image_norm = AdaptiveMap.pixContrastNorm(image_nobg, 10, 15, 80, 2, 1);

	        //Convert to binary (black and white) using Sauvola
	        Pix image_bin = Binarize.sauvolaBinarizeTiled(image_norm != null ? image_norm : image_nobg);

	        if(image_bin != null) {
	        	// The source bitmap is recycled only after a binary result exists, so a failed
	        	// step never leaves mBmp pointing at a recycled bitmap.
	        	inBitmap.recycle();
	        	inBitmap = WriteFile.writeBitmap(image_bin);
	        	image_bin.recycle();
	        }
	    
	        if(image_norm != null) {        
	        	image_norm.recycle();
	        }
	        
	        image_nobg.recycle();
	        image_nobg = null;
	        
		    // Set output bitmap
			mBmp = inBitmap;
			
		    inBitmap = null;            
		}
		catch (Exception ex) {
			AppSettings.addDebugLog(String.format("%s convert2BW Ex:%s", TAG, ex.getMessage()), true);
		}
	}	

    /**
     * Returns true when the image was decoded and processed. For a signature, the image must also
     * be saved or already exist. An IOException stores its message for display, while any other
     * exception returns false with no message, so onPostExecute shows nothing.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
    	InputStream is = null;
    	
    	try {         
            // Open the source stream
            is = mCR.openInputStream(this.mSourceUri);
            
            // Decode stream into a bitmap
            mBmp = BitmapFactory.decodeStream(is);
            
            // If scan
            if (!mIsSignature) {
            	if (mColorMode == ColorModeType.GrayScale) {
            		convert2Grayscale();
            	}
            	else
            	if (mColorMode == ColorModeType.BW) {
            		convert2BW();
            	}            	
            }
            
            // Signature branch: reads the bitmap as 32-bit so the processed result can keep
            // transparency when written out.
            if (mIsSignature) {
		        // Prepare Pix for native processing in Leptonica library
		        Pix image = ReadFile.readBitmap32(mBmp);
		        
		        // Send for processing
		    	Pix pixTemp = Edge.pixEnhanceX(image, 1, ColorModeType.RemoveBackground.getValue());
		    	image.recycle();
		        if(pixTemp != null) {
		            // Generate the path where the image will be saved
		            String pathSignature = String.format("%s%s%s%s", 
		            									     mDestinationFolder, 
		            									     File.separator,
		            									     getBaseName(mFileName),
		            									     ".png");
		            File outputFile = new File(pathSignature);
		            
		            // When the PNG already exists, nothing is overwritten and mBmp stays the
		            // decoded source image, not the processed one.
		            if (outputFile.exists()) {
		            	// File already exists
		            	pixTemp.recycle();
		            	return true;
		            }
		            else {
		            	// Save the transparent image to a file
		            	boolean saved = WriteFile.writeImpliedFormat(pixTemp, outputFile);
		            	pixTemp.recycle();
		            	// After a save, mBmp is reloaded from the written file, so the caller
		            	// receives the processed image. The path is kept in the static field and
		            	// persisted as the PathSignature setting.
		            	if (saved) {
				            // Release bitmap 
				            mBmp.recycle();
		            	
				            // Set output bitmap
				            mBmp = BitmapFactory.decodeFile(pathSignature);
				            
				            // Set PATH_SIGNATURE
				            MainActivity.PATH_SIGNATURE = pathSignature;
				            mActivity.saveSettingSTRING_OT("PathSignature", MainActivity.PATH_SIGNATURE);
		            	}
		            	else {
		            		mErrMsg = MainActivity.getString("error_file_save");
		            		return false;
		            	}
		            }
		    	}   
		    	else {
		    		// Processing failed
		    		return false;
		    	}
            }
    	
    	}
    	catch (IOException e) {
    		mErrMsg = e.getMessage();
    		return false;
    	}
    	catch (Exception ex) {
    		ex.printStackTrace();
    		return false;
    	}
    	finally {
    		// The stream is closed on every path; a close failure sets mErrMsg but does not change
    		// the returned result.
    		if(is != null) {
	        	try {
	        		is.close(); }
	        	catch (IOException e) {
	        		mErrMsg = e.getMessage(); }
    		}
    	}

        return true;
    }

    /**
     * Runs on the UI thread; progress[0] is taken as the new bar position.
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
     * Hides the bar first. On success, mBmp goes to the PDF editing image view or to the preview.
     * On failure, mErrMsg is shown below the toolbar if set. Any exception here is reported as a
     * plain message.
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
		            // The editing layout is made visible even when its image view is not found.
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
