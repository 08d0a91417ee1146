/*
 * Turns a captured camera image into a signature bitmap on a background thread, then hands it to
 * the UI. doInBackground decodes the image bytes, and parseSettings splits the encoded settings
 * string and calls makePictureInternal to rotate, crop, deskew or perspective-correct and
 * color-filter the image. The result is then either reduced to grayscale or black and white, or
 * passed through background removal and written as a PNG file. The bitmap field is the shared
 * working image that the stages read and replace, and onPostExecute delivers whatever it holds at
 * the end. Failures record errorMessage, which onPostExecute shows on the page path when the task
 * returns false.
 */
package com.brivetia.skanapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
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
import com.googlecode.leptonica.android.Skew;
import com.googlecode.leptonica.android.WriteFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/////////////////////////////////////////////////////////////////////////////////////
// CLASS:AsyncTask
/////////////////////////////////////////////////////////////////////////////////////
public class SignatureImageTask extends AsyncTask<Void, Integer, Boolean>
{
	private static final String TAG = "PPicture2AddImageAsync";

	// internal
	private ProgressBar progressBar = null;
	/**
	 * Last failure text, set by the processing steps; onPostExecute shows it only when the task
	 * fails outside camera preview mode.
	 */
	private String errorMessage = null;
	private MainActivity activity = null;
	/**
	 * Starts true so the bar spins until the first progress value arrives; onProgressUpdate
	 * switches it to determinate once.
	 */
	private boolean indeterminate = true;
	private boolean removeBackground = true;
	private boolean inCameraPreview = false;
	/**
	 * Working image: decoded in doInBackground, replaced by makePictureInternal and the conversion
	 * steps, and read by onPostExecute.
	 */
	private Bitmap bitmap = null;

	// passed to task
	private byte[] imageData = null;
	/**
	 * Processing parameters separated by Z; parseSettings defines the field order.
	 */
	private String settings = "";
	private String outputDirectory = "";
	/**
	 * Name of the output file inside outputDirectory; the background-removal path writes it only
	 * when no file of that name exists yet.
	 */
	private String fileName = "signature.png";
	private ColorModeType colorMode = ColorModeType.Color;

	////////////////////////////////////////////////////////////////////////////////////////
	private boolean SaveBitmapToFile(Bitmap bitmap, File toFile)
	{
    	// Compresses the bitmap to PNG in memory first, then writes the bytes to the file. It
    	// returns false only when the stream cannot be opened or compression fails; exceptions
    	// from write, flush and close are ignored and true is returned.
    	FileOutputStream fos = null;
    	
    	try
	    {
    		fos = new FileOutputStream(toFile);
	    } 
	    catch (FileNotFoundException e)
	    {
			Log.e(TAG, String.format("doSaveSignature. Ex:%s", e.getMessage()));
			return false;
	    }
	    catch (Exception e)
	    {
			Log.e(TAG, String.format("doSaveSignature. Ex:%s", e.getMessage()));
			return false;
	    }
	    
        ByteArrayOutputStream ByteArrayOS = new ByteArrayOutputStream();

        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, ByteArrayOS))
        {
        	AppSettings.logError("doSaveSignature. Failed to save as JPEG " + toFile.getAbsolutePath(), true);
        	return false;
        }
        
        try
        {
        	ByteArrayOS.flush();
        }
        catch (IOException e)
        {
        }
        
  	    byte[] pixelBytes = ByteArrayOS.toByteArray();
		try
		{
	        fos.write(pixelBytes);
		}
		catch (IOException e)
		{
		}
		try
		{
	        fos.flush();
		}
		catch (IOException e)
		{
		}
		try
		{
			ByteArrayOS.close();
		}
		catch (IOException e)
		{
		}
		try
		{
			fos.close();
		}
		catch (IOException e)
		{
		}
    	return true;
	}
    
	////////////////////////////////////////////////////////////////////////////////////////
	// public static method
    public static String removeExtension(String s)
	{
	    // Cuts at the last dot only, so "scan.v2.png" becomes "scan.v2"; a name with no dot comes
	    // back unchanged.
	    int i = s.lastIndexOf('.');
	    return (i == -1) ? s : s.substring(0, i);
	}
    
    ////////////////////////////////////////////////////////////////////////////////////////
    // parse hexadecimal number and delimiter Y
    private static float[] parseHexFloats(String str)
    {
    	int index = -1;
    	
    	// split using Y delimiter
    	
    	String[] stringArray = str.split("Y");
		if (stringArray == null || stringArray.length == 0)
			return new float[0];
		
		List<Float> floats = new ArrayList<Float>();;
		
		// parse for each part
		for (String part : stringArray)
		{
			// Each Y-separated token is a hexadecimal integer. Empty tokens from a leading or
			// doubled delimiter are skipped, so "YAY10" yields {10.0, 16.0}. A non-hex token
			// throws NumberFormatException, which the catch in parseSettings handles.
			if (!part.isEmpty())
			{
				int data = Integer.parseInt(part, 16);
				floats.add((float) data);
			}
		}

		// convert to float array
		 float[] result = new float[floats.size()];
		 index = 0;
		 for (Float parsedFloat : floats)
		 {
		     result[index] = parsedFloat;
		     index++;
		 }
		 return result;
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    private boolean parseSettings(String str)
    {
    	// Fields are read strictly in order through the pre-incremented index, so each value has a
    	// fixed position: 0 unused, 1 version, 2 contrast, 3 brightness, 4 and 5 preview size, 6
    	// orientation, 7 to 10 crop left, width, top and height, 11 deskew flag, 12 and 13
    	// offsets, 14 page side, 15 ignored, 16 skip-color flag, 17 optional rotate180.
    	int version, index = -1;
    	boolean spanX, spanY, rotate180;
    	
    	// global try block
    	try
    	{
    		// split using Z delimiter
			String[] part = str.split("Z");
			// Only two fields are checked here. A string with fewer than 17 fields throws
			// ArrayIndexOutOfBoundsException on a later read, and the outer catch turns that into
			// errorMessage and false.
			if (part == null || part.length < 2)
				return false;
			
			// first field is parsed but not used
			Integer.parseInt(part[++index], 16);
			
			// version
			version = Integer.parseInt(part[++index], 16);
			// Settings from a newer format than MainActivity.settingsVersion are rejected; equal
			// or older versions are accepted.
			if (version > MainActivity.settingsVersion)
				return false;
			
			int contrast = Integer.valueOf(part[++index], 16);
			int brightness = Integer.parseInt(part[++index], 16);
			
			int previewWidth = Integer.valueOf(part[++index], 16);
			int previewHeight = Integer.parseInt(part[++index], 16);
			
	    	int orientation = Integer.parseInt(part[++index], 16);
			int cropLeft = Integer.parseInt(part[++index], 16);
			
			int cropWidth = Integer.parseInt(part[++index], 16);
			int cropTop = Integer.parseInt(part[++index], 16);
			int cropHeight = Integer.parseInt(part[++index], 16);
			
			int deskewFlag = Integer.parseInt(part[++index], 16);
			// Offsets are parsed as decimal, unlike the hexadecimal fields around them, so "10"
			// here means ten pixels while "10" for cropLeft means sixteen.
			int offsetX = Integer.parseInt(part[++index]);
			int offsetY = Integer.parseInt(part[++index]);
			
			String singleLeftRightBothSide = part[++index];
			part[++index].equalsIgnoreCase("T");
			boolean skipColorFilter = part[++index].equalsIgnoreCase("T");
			
			// optional 180 degree rotation
	    	if (17 < part.length)
	    		rotate180 = part[++index].equalsIgnoreCase("T");
	    	else
	    		rotate180 = false;
			
			float[] points = null;
			// Because rotate180 is read only when index 17 exists, the version 2 fields start at
			// index 18 when it is present and at 17 otherwise.
			int horizontalKeyStoneAngle = 0, verticalKeyStoneAngle = 0, flightAngleFlag = 0;
			spanX = spanY = false;
			
			//  quad points
			if (version == 2)
			{
				// Version 2 adds span flags, decimal keystone angles and a hex flight flag; the
				// quad points string follows only when both span flags are true.
				spanX = part[++index].equalsIgnoreCase("T");
		    	spanY = part[++index].equalsIgnoreCase("T");
		    	
		    	horizontalKeyStoneAngle = Integer.parseInt(part[++index]);
		    	verticalKeyStoneAngle = Integer.parseInt(part[++index]);
		    	
		    	flightAngleFlag = Integer.parseInt(part[++index], 16);

		    	if (spanX && spanY)
		    	{
		    		// convert from string to float array
		    		String s = part[++index];
		    		points = parseHexFloats(s);
		    	}
			}
	    	
	    	// convert to enum
	    	PageSingleLeftRightBoth pageSingleLeftRightBoth = PageSingleLeftRightBoth.Single;
	    	// Any unrecognised side code falls through default into the Single case.
	    	switch (singleLeftRightBothSide)
	    	{
	    		default:
	    		case "S":
	    			pageSingleLeftRightBoth = PageSingleLeftRightBoth.Single;
	    			break;
	    		case "R":
	    			pageSingleLeftRightBoth = PageSingleLeftRightBoth.Right;
	    			break;
	    		case "L":
	    			pageSingleLeftRightBoth = PageSingleLeftRightBoth.Left;
	    			break;
	    		case "B":
	    			pageSingleLeftRightBoth = PageSingleLeftRightBoth.Both;
	    			break;
	    	}

	    	// pass to main routine
	    	return makePictureInternal(contrast, brightness, previewWidth, previewHeight, rotate180, flightAngleFlag, orientation, cropLeft, cropWidth, cropTop, cropHeight,
	    			spanX, spanY, horizontalKeyStoneAngle, verticalKeyStoneAngle, points, deskewFlag == 1, offsetX, offsetY, 
	    			pageSingleLeftRightBoth, skipColorFilter);
    	}
    	catch (Exception e)
    	{
    		errorMessage = e.getMessage();
    		return false;
    	}
    }

	///////////////////////////////////////////////////////////////////////////////////////////////////////
	// doMakePictureInternal: orientation, crop, deskew or perspective and color filter
	private boolean makePictureInternal(int contrast, int brightness, int previewWidth, int previewHeight, boolean rotate180, int flightAngleFlag, int orientation, int cropLeft, int cropWidth, int cropTop, int cropHeight,
		boolean spanX, boolean spanY, int horizontalKeyStoneAngle, int verticalKeyStoneAngle, float[] points, boolean deskewFlag, int offsetX, int offsetY, PageSingleLeftRightBoth pageSingleLeftRightBoth, boolean skipColorFilter)
	{
		Bitmap bmpFinal = null;
		int iterateForDeskewCount, pcW, pcH, orientationAngle;
	    float widthTransformRatio, heightTransformRatio, deskewAngle;
	    Paint paint;
	    Matrix matrix;
	    Pix pix, pix1, pix2, pix3, pix4;
	    Canvas canvas;
	    float[] polyDst;
	    float fx, fy;
	    
	    pix = pix1 = pix2 = pix3 = pix4 = null;
	    
		try
		{
			// optional 180 degree rotation of the source
			if (rotate180)
				bitmap = MainActivity.rotateBitmap(bitmap, 180);

			// The dimensions are read after the optional 180 degree turn, which keeps the same
			// width and height.
			int bmpWidth = bitmap.getWidth();
			int bmpHeight = bitmap.getHeight();
			
		    // factor for bitmap to preview pixel size
			widthTransformRatio = (float) ((double) bmpWidth / (double) previewWidth);
			heightTransformRatio = (float) ((double) bmpHeight / (double) previewHeight);
			
			// use ratio which retains all the bitmap
		    float scaleFactor = Math.min(widthTransformRatio, heightTransformRatio);
		    
		    // offset
		    int ofx = (int) ((previewWidth + 0) * scaleFactor);
		    int ofy = (int) (previewHeight * scaleFactor);
		    
		    if (ofx < bmpWidth)
		    	ofx = (bmpWidth - ofx) / 2;
		    if (ofy < bmpHeight)
		    	ofy = (bmpHeight - ofy) / 2;
  	        
			int cropX, cropY, cropW, cropH;

			// A quad crop needs both span flags and at least four x,y pairs; otherwise the
			// rectangular crop from the preview is used.
			boolean quadCrop = spanX && spanY && points != null && points.length >= 8;
			if (quadCrop)
			{
				// set crop to whole image
				cropX = cropY = 0;
				// On the quad path the crop is the whole preview area scaled to bitmap pixels, and
				// the quad points select the region later.
				cropH = (int) (previewHeight * heightTransformRatio);
				cropW = (int) (previewWidth * widthTransformRatio);
			}
			else
			{
				// crop information
				cropX = (int) (cropLeft * widthTransformRatio);
				cropY = (int) (cropTop * heightTransformRatio);
				cropW = (int) (cropWidth * widthTransformRatio);
				cropH = (int) (cropHeight * heightTransformRatio);
			}
			
			// Clamping keeps the rectangle inside the bitmap as Bitmap.createBitmap requires.
			// Negative origins become 0, sides are at least 50 pixels, and a side running past the
			// right or bottom edge is trimmed; cropX 3900 with cropW 400 on a 4000-wide bitmap
			// leaves cropW 100.
			if (cropX < 0)
				cropX = 0;
			if (cropY < 0)
				cropY = 0;

			if (cropH < 50)
				cropH = 50;
			if (cropW < 50)
				cropW = 50;

			if (cropX + cropW > bmpWidth)
				cropW = bmpWidth - cropX;
			if (cropY + cropH > bmpHeight)
				cropH = bmpHeight - cropY;
			
			if (cropW > bmpWidth || cropH > bmpHeight)
			{
				errorMessage = "doMakePictureInternal Error - width and height switched!!!";
				cropW = bmpWidth;
				cropH = bmpHeight;
			}

			// setup matrix and convert to bitmap
			
			matrix = new Matrix();
			// The rotation goes into createBitmap, so the cropped region comes out already turned;
			// for 90 or 270 the result is cropH wide and cropW high.
			matrix.postRotate(orientation);
			
		    // Normalises the angle so that -90 becomes (−90 + 360) % 360 = 270, giving type 3.
		    // Type records the quarter turn, and any other angle counts as 0.
		    int ro = (orientation + 360) % 360;
		    int type = 0;
		    switch (ro)
		    {
	        	default:
	        	case 0:
	        		break;
	        	case 90:
	        		type = 1;
	        		break;
	        	case 180:
	        		type = 2;
	        		break;
	        	case 270:
	        		type = 3;
	        		break;
		    }

			try
			{
				//	public static Bitmap createBitmap (Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter)
				bmpFinal = Bitmap.createBitmap(bitmap, cropX, cropY, cropW, cropH, matrix, true);
			}
			catch (Exception e)
			{
				errorMessage = e.getMessage();
				return false;
			}

			if (bmpFinal == null)
			{
		    	Log.e(TAG, "bmpFinal null");
				return false;
			}
			
			////////////////////////////////////////////////////////////////
			// skew corrections
			
			if (!quadCrop)
			{
				// iterative deskew, retried only after an exception
				iterateForDeskewCount = 10;
				// Runs only when deskew is requested. A completed pass ends with break, and so
				// does an angle outside the correction range. Only an exception leads to another
				// pass, and the method returns false when the tenth pass fails.
				while (deskewFlag)
				{
					iterateForDeskewCount--;
					if (iterateForDeskewCount < 0)
						break;

					// get bitmap deskew angle
					try
					{
						// Skew is measured on a processed copy: background normalised, reduced to
						// 8 bits, contrast normalised and Sauvola binarized. Each Pix is recycled
						// and set to null right after use, so the finally block does not recycle
						// it a second time.
						pix = ReadFile.readBitmap(bmpFinal);
						pix1 = AdaptiveMap.backgroundNormMorph(pix);
						pix2 = Convert.convertTo8(pix1);
						pix3 = com.googlecode.leptonica.android.AdaptiveMap.pixContrastNorm(pix2, 10, 15, 80, 2, 1);
						pix4 = Binarize.sauvolaBinarizeTiled(pix3);
						
						// get skew angle
						deskewAngle = Skew.findSkew(pix4);
						
						// recycle
						if (pix4 != null)
							pix4.recycle();
						pix4 = null;
						if (pix3 != null)
							pix3.recycle();
						pix3 = null;
						if (pix2 != null)
							pix2.recycle();
						pix2 = null;
						if (pix1 != null)
							pix1.recycle();
						pix1 = null;
						if (pix != null)
							pix.recycle();
						pix = null;
						
						// rotate only when skew angle is between 0.5 and 20 degrees
						if (!(deskewFlag && Math.abs(deskewAngle) > 0.5f && Math.abs(deskewAngle) < 20))
							break;
						
						matrix.reset();

						// create a paint object
						paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

						// get dimension in preview to apply transformations
						
						int cx = cropX + cropW / 2;
						// For quarter-turn orientations the measured skew is added to the
						// orientation; for any other orientation value the skew is dropped and
						// only the orientation is used.
						switch (orientation)
						{
							case 0:
							case 90:
							case 180:
							case 270:
								deskewAngle = orientation + deskewAngle;
								break;
							default:
								deskewAngle = orientation;
								break;
						}
						int cy = cropY + cropH / 2;

						Matrix m = new Matrix();
						
						m.reset();
						// Moves the crop centre to the origin, rotates by the combined angle, then
						// moves it to the centre of bmpFinal. The sides are swapped for 90 and
						// 270, so a 1200x800 crop at 90 degrees is centred at (400, 600).
						m.postTranslate(-cx, -cy);
						m.postRotate(deskewAngle);

						// add translation from 0,0 to relative offset
						switch (type)
						{
							case 1:
							case 3:
								m.postTranslate(cropH / 2, cropW / 2);
								break;
							case 0:
							case 2:
							default:
								m.postTranslate(cropW / 2, cropH / 2);
								break;
						}
						
	    				// Redraws the full source into bmpFinal over white, so areas the rotation
	    				// leaves uncovered stay white; bmpFinal keeps its size and only its pixels
	    				// change.
	    				canvas = new Canvas(bmpFinal);
	    				canvas.drawColor(Color.WHITE);
						canvas.drawBitmap(bitmap, m, paint);
						break;
					}
					catch(Exception e)
					{
						errorMessage = e.getMessage();
						if (iterateForDeskewCount <= 0)
							return false;
					}
					finally
					{
						// Releases any native Pix left over when an exception interrupted the
						// pipeline; after a completed measurement they are already null.
						if (pix4 != null)
							pix4.recycle();
						if (pix3 != null)
							pix3.recycle();
						if (pix2 != null)
							pix2.recycle();
						if (pix1 != null)
							pix1.recycle();
						if (pix != null)
							pix.recycle();
						pix = pix1 = pix2 = pix3 = pix4 = null;
					}

				} //end iterative for deskew
			}
			else
			{
				// adjust to source image. 0,0 is top left corner of source image.
				for (int i =0; i < points.length; i += 2)
				{
					// Quad points arrive in preview coordinates and are scaled to bitmap pixels in
					// place, which also changes the array that parseSettings built.
					points[i] *= widthTransformRatio;
					points[i + 1] *= heightTransformRatio;
				}

				// offset points by offset
				points[0] += offsetX;
				points[1] += offsetY;
				points[2] -= offsetX;
				points[3] += offsetY;
				points[4] += offsetX;
				points[5] -= offsetY;
				points[6] -= offsetX;
				points[7] -= offsetY;

				// The output size takes the longer of the two horizontal spans and the longer of
				// the two vertical spans.
				fx = Math.max(Math.abs(points[0] - points[2]), Math.abs(points[4] - points[6]));
	    		fy = Math.max(Math.abs(points[1] - points[5]), Math.abs(points[3] - points[7]));
	    		
	    		// A keystone tilt lengthens the side by 1/cos of the angle, converted from degrees
	    		// to radians by pi/180. At 20 degrees cos is about 0.940, so fx 1000 becomes about
	    		// 1064. An angle of zero, or of 30 degrees or more, leaves the size unchanged.
	    		if (verticalKeyStoneAngle != 0 && Math.abs(verticalKeyStoneAngle) < 30)
	    		{
	    			double a = verticalKeyStoneAngle * 0.017453292519943295;
	    			double x = Math.abs(Math.cos(a));
	    			if (x > 0)
		    			fx /= x;
	    		}
	    		
	    		if (horizontalKeyStoneAngle != 0 && Math.abs(horizontalKeyStoneAngle) < 30)
	    		{
	    			double a = horizontalKeyStoneAngle * 0.017453292519943295;
	    			double x = Math.abs(Math.cos(a));
	    			if (x > 0)
		    			fy /= x;
	    		}
				
	    		// The stretched size is capped at the bitmap size.
	    		if (fx > (float) bmpWidth)
	    			fx = (float) bmpWidth;
	    		
	    		if (fy > (float) bmpHeight)
	    			fy = (float) bmpHeight;
	    		
				pcW = (int) (fx);
	    		pcH = (int) (fy);

				// perspective adjustment creating scaled up or down properly
 				if (pcW > 0 && pcH > 0)
				{
 					// create empty Bitmap
					Bitmap bitmapFinal = Bitmap.createBitmap(pcW, pcH, Bitmap.Config.ARGB_8888);

					// create a paint object with anti-alias only
					paint = new Paint(Paint.ANTI_ALIAS_FLAG);

					// copy over rect adjusted for zoom
					canvas = new Canvas(bitmapFinal);

					// setup source and destination points
					polyDst = new float[] {0, 0, fx, 0, 0, fy, fx, fy};

					// build matrix and copy bitmap
					matrix = new Matrix();
					// With four point pairs, setPolyToPoly builds the perspective transform that
					// maps the quad corners onto the rectangle corners, and drawBitmap resamples
					// the whole source through it.
					matrix.setPolyToPoly(points, 0, polyDst, 0, 4);
					canvas.drawBitmap(bitmap, matrix, paint);
					
					// done with working bitmap
					bmpFinal.recycle();

					// apply final rotation
					orientationAngle = orientation;
					// Any rotate180 was already applied to the source at the start, so only the
					// orientation is applied here.
					if (orientationAngle != 0)
						bitmapFinal = MainActivity.rotateBitmap(bitmapFinal, orientationAngle);

					// Keeps a mutable copy of the rotated result and frees the bitmap it came
					// from.
					bmpFinal = bitmapFinal.copy(bitmapFinal.getConfig(), true);
					bitmapFinal.recycle();
				}
				else
				{
					// With a zero size, bmpFinal keeps the full-area crop from above, and the
					// method still goes on to the color filter and returns true.
					Log.e(TAG, String.format("FAILURE!!! pcW:%d pcH:%d", pcW, pcH));
				}
			}

		    /////////////////////////////////////////////////////
		    // apply color filter
		    if (!skipColorFilter && MainActivity.isColorAdjustEnabled())
		    {
				// setup filter
				ColorFilterHelper colorFilterHelper = new ColorFilterHelper();
				// The filter applies only when the settings do not skip it and color adjustment is
				// enabled. A right-side page uses its own centre, brightness and contrast values
				// from AppSettings.colorAdjustment.
				colorFilterHelper.reset();
				boolean rightSide = pageSingleLeftRightBoth == PageSingleLeftRightBoth.Right;
				int centeredO = AppSettings.colorAdjustment.getCenter(rightSide);
				// Brightness and contrast are passed to setTranslate as differences from the
				// centre value.
				colorFilterHelper.setTranslate(0, centeredO - AppSettings.colorAdjustment.getBrightness(rightSide), centeredO - AppSettings.colorAdjustment.getContrast(rightSide));
			
		        PaintFlagsDrawFilter setfil;
		        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
		        // The draw filter clears no flags and sets FILTER_BITMAP_FLAG, so drawing on this
		        // canvas uses bitmap filtering.
		        setfil = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
	
				// create empty Bitmap of same size
				Bitmap bmpFinal2 = Bitmap.createBitmap(bmpFinal.getWidth(), bmpFinal.getHeight(), Bitmap.Config.ARGB_8888);
	
				// copy over rect adjusted for filter
				canvas = new Canvas(bmpFinal2);
				canvas.setDrawFilter(setfil);
	
				matrix = new Matrix();
				paint.setColorFilter(colorFilterHelper.createFilter());
	
				// Draws bmpFinal unscaled through the color filter into a bitmap of the same size,
				// which then becomes the working image.
				canvas.drawBitmap(bmpFinal, matrix, paint);	 
	
				// use filtered bitmap
				bitmap = bmpFinal2;
		    }
		    else
		    {
		    	// output to display
		    	bitmap = bmpFinal;
		    }
	  	    
	  	    return true;

		} //end try
		catch (Exception e)
	    {
	    	// bitmap keeps its earlier value here, or holds the rotated source when rotate180 had
	    	// already been applied.
	    	e.printStackTrace();
	      	errorMessage = e.getMessage();
	    }
		return false;
	}
	
	private void convertToGrayscale()
	{
		// Passes the working bitmap through Leptonica. A scale of 1.0 gives a same-size Pix,
		// convertTo8 reduces it to 8 bits per pixel, and writeBitmap builds the new working
		// bitmap. Each Pix is recycled once the next one exists; on an exception the error is
		// logged and bitmap is replaced only if writeBitmap had already returned.
		try
		{
			Pix color = ReadFile.readBitmap(bitmap);
			Pix color2 = Scale.scaleWithoutSharpening(color, 1.0f);
			color.recycle();
			Pix gray = Convert.convertTo8(color2);
			color2.recycle();
			bitmap = WriteFile.writeBitmap(gray);
			gray.recycle();
		}
		catch (Exception e)
		{
			AppSettings.logError(String.format("%s convert2Grayscale Ex:%s", TAG, e.getMessage()), true);
		}
	}

	private void convertToBlackAndWhite()
	{
		Pix color, color2, gray, pix11, pix12;
		color = color2 = gray = pix11 = pix12 = null;

		// Normalises the background, normalises contrast and applies Sauvola binarization. If
		// contrast normalisation returns null, the background-normalised Pix is binarized instead.
		// The working bitmap is recycled and replaced only when binarization returns a result.
		try
		{
			color = ReadFile.readBitmap(bitmap);
			color2 = Scale.scaleWithoutSharpening(color, 1.0f);
			color.recycle();
			color = null;
			gray = Convert.convertTo8(color2);
			color2.recycle();
			color2 = null;
			pix11 = com.googlecode.leptonica.android.AdaptiveMap.backgroundNormMorph(gray);
			gray.recycle();
			pix12 = com.googlecode.leptonica.android.AdaptiveMap.pixContrastNorm(pix11, 10, 15, 80, 2, 1);

			Pix pix3 = Binarize.sauvolaBinarizeTiled(pix12 == null ? pix11 : pix12);

			if (pix3 != null)
			{
				bitmap.recycle();
				bitmap = WriteFile.writeBitmap(pix3);
			}
			if (pix12 != null)
				pix12.recycle();
			pix11.recycle();
		}
		catch (Exception e)
		{
			AppSettings.logError(String.format("%s convert2BW Ex:%s", TAG, e.getMessage()), true);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////
	// executes on background thread
	@Override
	protected Boolean doInBackground(Void... params)
	{
		File newFile;
		String filePath;

		try
		{
			// buffer to bitmap
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at the stored size with no density scaling, into a mutable ARGB_8888 bitmap
			// that the later steps read and draw from.
			options.inScaled = false;
			options.inMutable = true;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);

			// parse settings and create perspective corrected picture
			if (!parseSettings(settings)) // settings have crop selection and perspective settings
				return false;

			// The constructor forces Color mode when removeBackground is set, so grayscale and
			// black-and-white conversion only happen when background removal is off.
			if (!removeBackground)
			{
				// convert to grayscale
				if (colorMode == ColorModeType.GrayScale)
				{
					convertToGrayscale();
				}
				else if (colorMode == ColorModeType.BW)
				{
					convertToBlackAndWhite();
				}
			}

			if (removeBackground)
			{
				// remove background and save signature as png
				bitmap.setHasAlpha(true);

				// Bit flags for pixEnhanceX: 0x01 for contrast stretch and 0x02 for gamma
				// adjustment, so both settings give 3.
				int type = 0;
				if (MainActivity.contrastStretch)
					type |= 0x01;
				if (MainActivity.gammaAdjust)
					type |= 0x02;

				Pix color = ReadFile.readBitmap32(bitmap);

				final ColorModeType colorModeType = ColorModeType.RemoveBackground;
				Pix edgeResult = Edge.pixEnhanceX(color, 1.0f, colorModeType.getValue(), type, 1.0f);
				color.recycle();

				if (edgeResult == null)
					return false;

				// save as png and create bitmap from it
				filePath = String.format("%s%s%s", this.outputDirectory, File.separator, fileName);
				newFile = new File(filePath);

				// only when the signature file does not exist yet
				if (!newFile.exists()) // not exist
				{
					if (!WriteFile.writeImpliedFormat(edgeResult, newFile))
					{
						errorMessage = MainActivity.getStringByName("error_file_save");
						edgeResult.recycle();
						return false;
					}
					// set
					bitmap.recycle();
					// Reloads the displayed bitmap from the written file, then records the path in
					// MainActivity and in the PathSignature preference.
					bitmap = BitmapFactory.decodeFile(filePath);

					// keep updated
					MainActivity.signaturePath = filePath;
					activity.savePreference("PathSignature", MainActivity.signaturePath);
				}
				edgeResult.recycle();
			}

			return true;
		}
		catch (Exception e)
		{
			errorMessage = e.getMessage();
			return false;
		}
	}

	///////////////////////////////////////////////////////////////////////////////////
	// set progress in UI Thread
	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		// The first progress value switches the bar from spinning to determinate; each call then
		// shows progress[0].
		if (progressBar != null)
		{
			if (indeterminate)
			{
				indeterminate = false;
				progressBar.setIndeterminate(indeterminate);
			}
			progressBar.setProgress(progress[0]);
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	public SignatureImageTask(byte[] imageData, String settings, String outputDir, boolean removeBackground, boolean useCameraPreview, ColorModeType colorMode, ProgressBar progressBar, MainActivity activity)
	{
		super();

		this.imageData = imageData;
		this.settings = settings;
		this.outputDirectory = outputDir;

		// Forcing Color mode when background removal is on means colorMode matters only for the
		// grayscale and black-and-white branches.
		this.removeBackground = removeBackground;
		if (removeBackground)
			this.colorMode = ColorModeType.Color;
		else
			this.colorMode = colorMode;

		this.inCameraPreview = useCameraPreview;
		this.indeterminate = true;

		// progress bar
		this.progressBar = progressBar;
		if (this.progressBar != null)
			this.progressBar.setIndeterminate(indeterminate);

		this.activity = activity;
	}

	@Override
	protected void onPreExecute()
	{
		// Shows the bar before doInBackground starts; onPostExecute hides it again.
		if (progressBar != null)
			progressBar.setVisibility(View.VISIBLE);
	}

	// runs in UI thread
	@Override
	protected void onPostExecute(Boolean result)
	{
		try
		{
			if (progressBar != null)
			{
				progressBar.setProgress(0);
				progressBar.setVisibility(View.GONE);
			}

			// In camera preview mode the annotation tool receives the bitmap whether or not the
			// task succeeded, and errorMessage is not shown. On the page path the image is set
			// only on success; otherwise a recorded message is shown with the toolbar height.
			if (inCameraPreview)
			{
				// back to preview mode and make annotation visible
				this.activity.setPreviewMode(true);

				// find annotation view
				FrameLayout previewFrame = this.activity.findViewById(R.id.camera_preview);
				View annotationView = previewFrame.findViewById(MainActivity.annotationViewId);
				if (annotationView != null)
				{
					annotationView.setVisibility(View.VISIBLE);

					View toolView = annotationView.findViewById(MainActivity.toolViewId);
					if (toolView != null)
						((AnnotationView) toolView).setSignImage(bitmap, removeBackground);
				}
			}
			else
			{
				if (this.activity.pageView != null)
					this.activity.pageView.setBusy(false);

				if (result)
				{
					if (this.activity.pageView != null)
						this.activity.pageView.setSignImage(bitmap, removeBackground);
				}
				else
				{
					if (errorMessage != null)
						this.activity.showMessage(errorMessage, this.activity.pageView.getToolbarHeight());
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions raised while updating views are reported through showError and do not
			// propagate.
			this.activity.showError(e.getMessage());
		}
	}
}
