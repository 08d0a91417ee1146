/*
 * Turns a list of page images into a PDF built by GPDFDocument, one page at a time. For each page
 * it reuses an already processed temp image when one can be read, and otherwise rebuilds it from
 * the source file. The rebuild depends on the colour mode. One mode uses Leptonica Sauvola
 * binarization. The other two first try enhanceImage, which runs a histogram-derived colour filter
 * from expandHistogram and saves a JPEG through saveFile_OT, and fall back to Leptonica processing
 * when that fails. Each processed page is placed on the page with GPDFDocument's fit and centre
 * helpers and registered with addTempPage, progress goes to the callback, and pdfDoc.generatePdf
 * writes the file after the loop. Failures and cancellation end the run early with numeric codes.
 */
package com.brivetia.skanapp.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.print.PrintAttributes;
import android.util.Log;

import com.brivetia.skanapp.AppSettings;
import com.brivetia.skanapp.ColorFilterHelper;
import com.brivetia.skanapp.ColorModeType;
import com.brivetia.skanapp.ICloudTransferCallback;
import com.brivetia.skanapp.MainActivity;
import com.brivetia.skanapp.PageDimensions;
import com.googlecode.leptonica.android.AdaptiveMap;
import com.googlecode.leptonica.android.Binarize;
import com.googlecode.leptonica.android.Convert;
import com.googlecode.leptonica.android.Enhance;
import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.leptonica.android.Scale;
import com.googlecode.leptonica.android.WriteFile;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

public class CompressPdf {

	/**
	 * These are the red, green and blue weights written into each colour row of mMatrixGray, which
	 * expandHistogram concatenates for GrayScale pages.
	 */
	private final static float lumaRedWeight = 0.3f;
    private final static float lumaGreenWeight = 0.59f;
    private final static float lumaBlueWeight = 0.11f;
	
    /**
     * A 4x5 colour matrix, one row per output R, G, B, A. Each colour row is 0.3R+0.59G+0.11B and
     * alpha passes through. The weights sum to 1.0, so white 255 stays 255.
     */
    private static float[] mMatrixGray = new float[] { lumaRedWeight, lumaGreenWeight, lumaBlueWeight, 0, 0,
            lumaRedWeight, lumaGreenWeight, lumaBlueWeight, 0, 0,
            lumaRedWeight, lumaGreenWeight, lumaBlueWeight, 0, 0,
            0, 0, 0, 1f, 0 };

	/**
	 * Clamps p to the range from -limit to limit. For example, cleanValue(300, 255) gives 255 and
	 * cleanValue(-300, 255) gives -255.
	 */
	protected static float cleanValue(float p, float limit) {
	    return Math.min(limit, Math.max(-limit, p)); 
	}
	
    /**
     * Serializes generatePdf calls on the same CompressPdf instance, so only one document build
     * runs at a time per object.
     */
    private Object generatePdfLock = new Object();

    /**
     * Returns true only when the file exists, is non-empty and its header decodes to a positive
     * width and height. Any exception yields false. The method is synchronized on the instance,
     * not on generatePdfLock.
     */
    private synchronized boolean isValidImage(File imageFile) {
    	boolean result = false;
    	try {
	        if (imageFile.exists() && imageFile.length() > 0) {
		        BitmapFactory.Options o = new BitmapFactory.Options();
		        // Only the dimensions are decoded and no pixel memory is allocated. When decoding
		        // fails, BitmapFactory reports a width and height of -1, so the check below
		        // returns false.
		        o.inJustDecodeBounds = true;
		        BitmapFactory.decodeFile( imageFile.getAbsolutePath(), o);
		        int hh = o.outHeight;
		        int ww = o.outWidth;
		        result = (hh > 0 && ww > 0); 
		   }
    	}
    	catch(Exception ex) {
    		result = false;
    	}
        return result;
    }

	/**
	 * Builds the PDF one page at a time under generatePdfLock. It returns pdfDoc.generatePdf's
	 * result, or one of these codes: 13 for an empty list or a missing or unreadable page,
	 * 15/14/16 when the mono/gray/color retries run out, or 32 when status flag 128 is set after a
	 * page. languages must not be null.
	 */
	public int generatePdf(
			String tempPath, String path, String pdfName, 
			List<String> pageList, int paperSize,  int colorMode, boolean contrast, boolean background, 
			int quality, String keywords, String appDirPath, String languages, ICloudTransferCallback callback) {

		// The count is taken before the lock and passed to the GPDFDocument constructor. A null
		// pageList throws here.
		int numberOfPages = pageList.size();

		synchronized(generatePdfLock)
		{
			GPDFDocument pdfDoc = new GPDFDocument(path, pdfName, tempPath, numberOfPages, keywords, appDirPath, languages, callback);
			
			ColorModeType colorModeType = ColorModeType.fromValue(colorMode);
			
			// status flags reported with every progress broadcast
    		int flags = 0;
            // The flags value depends only on the colour mode's ordinal. It is sent unchanged with
            // the initial broadcast and with every per-page progress broadcast. Ordinals other
            // than 0, 1 and 2 get 4096.
            switch(colorModeType.ordinal())
            {
            case 0:
            	flags = 69632;
            	break;
            case 1:
            	flags = 135168;
            	break;
            case 2:
            	flags = 266240;
            	break;
            default:
            	flags = 4096;
            	break;
            }

            // The first broadcast reports 0 pages done out of the document's page count, before
            // any image is read.
            if(callback != null)
	    		callback.broadcastPDFStatus(flags, String.format("%d/%d", 0, pdfDoc.getPageCount()));

			// This throws if languages is null. hasLanguage only gates the ratio blocks in the
			// gray and colour branches.
			boolean hasLanguage = !languages.isEmpty();
			
			int pdfPageHeight = 0;
			int pdfPageWidth = 0;
	
			int hMil;
			// The width defaults to 8.5 inch in mils. hMil is assigned on every branch below.
			int wMil = 8500;
	
			int n = MainActivity.getMediaSizes().length;
	
			// Indexes below the number of standard media sizes select a standard size, and the
			// rest select a custom size. For example, with 5 standard sizes, paperSize 7 selects
			// custom page 2.
			if (paperSize < n) {
				PrintAttributes.MediaSize selectedMediaSize = MainActivity.getMediaSizes()[paperSize];
				hMil = selectedMediaSize.getHeightMils();
				wMil = selectedMediaSize.getWidthMils();
			} else {
				PageDimensions customPaperSizeMM = MainActivity.getCustomPageSize(paperSize - n);
				if ((customPaperSizeMM.getWidth() > 0) && (customPaperSizeMM.getHeight() > 0)) {
					// Converts millimetres to mils as mm × 10000 / 254, truncated. For example,
					// 210 mm becomes 8267 and 297 mm becomes 11692.
					hMil = (int)(customPaperSizeMM.getHeight() * 10000.0 / 254.0);
					wMil = (int)(customPaperSizeMM.getWidth() * 10000.0 / 254.0);
				} else {
					// fall back to 8.5 x 11 inch
					hMil = 11000;
				}
			}
			
			// mils to pdf units (1/72 inch)
	        pdfPageHeight = (int) (hMil * (double) 0.072f + 0.5);
	        // Multiplying by 0.072 (72 points per 1000 mils) and adding 0.5 rounds to the nearest
	        // point. For example, 8500 × 11000 mils gives 612 × 792, and 8267 × 11692 gives 595 ×
	        // 842.
	        pdfPageWidth = (int) (wMil * (double) 0.072f + 0.5);
			
			// The page size is set once, before any page is added, and the same value goes to
			// every addTempPage call.
			pdfDoc.setPageSize(pdfPageWidth, pdfPageHeight);
	
			
			// These sizes at 300 and 600 dpi feed only the ratio0 and ratio41 locals computed
			// inside the processing branches.
			int pw300 = GPDFDocument.scaleToDpi(pdfPageWidth, 300);
			int ph300 = GPDFDocument.scaleToDpi(pdfPageHeight, 300);

			int pw600 = GPDFDocument.scaleToDpi(pdfPageWidth, 600);
			int ph600 = GPDFDocument.scaleToDpi(pdfPageHeight, 600);
			
			int pageIdx = 0;
			for (String pagePath : pageList) {
				
				// Page indexes are 1-based because the increment comes first. After the loop,
				// pageIdx holds the number of pages handled.
				pageIdx++;
				
				String tempFilePath = pdfDoc.buildImageName(pageIdx, colorModeType); 
				File imageFile = new File(tempFilePath);
				
				// a valid temp page is used as is, otherwise the page is rebuilt from the source image
				Pix srcImg2;
				
				boolean isJPEG;
				
				// The order matters. The temp file is read into srcImg2 only if it exists, and is
				// reused only when its header also validates. A reused image counts as already
				// processed (isJPEG false), so it skips the colour-mode switch below.
				if(imageFile.exists() && (null != (srcImg2 = ReadFile.readFile(imageFile))) &&
						(isValidImage(imageFile))) {
					isJPEG = false;
				}
				else {
					File sourceFile = new File(pagePath);
		
					// A missing source aborts the whole document with code 13 after broadcasting
					// 8192. Later pages are not attempted.
					if(!sourceFile.exists()) {
						if(callback != null)
							callback.broadcastPDFStatus(8192, "");
						return 13;
					}
					
					srcImg2 = ReadFile.readFile(sourceFile);
					isJPEG = true;	
				}
				
				
				// This catches a failed Leptonica read on either path, whether the temp file or
				// the source file.
				if(srcImg2 == null) {
					if(callback != null)
						callback.broadcastPDFStatus(8192, "");
					return 13;
				}
				
				
				int srcWidth = srcImg2.getWidth();
				int srcHeigth = (int)srcImg2.getHeight();
	
		        // Placement is computed from the unprocessed dimensions first. Each branch below
		        // recomputes it once processing changes the size.
		        float pdfScale = GPDFDocument.fitScale(pdfPageWidth, pdfPageHeight, srcWidth, srcHeigth);
		        int pdfLeft = GPDFDocument.centerOffset(pdfPageWidth, pdfPageHeight, srcWidth, srcHeigth);
		        int pdfTop = GPDFDocument.centerOffsetFloat(pdfPageWidth, pdfPageHeight, srcWidth, srcHeigth);
		        
		        if(isJPEG) {
		            switch(colorModeType.ordinal())
		            {
		            case 2:
		            	// binarized (Sauvola) page
						int tryNo4 = 10;
						boolean monoDone = false;
						
						Pix pFiltered = null;
				        Pix pixb = null;
				        Pix pixBackground = null;
				        Pix pixContNorm = null;
				        Pix pixBinarized = null;
				        
			            // The pre-decrement gives 10 attempts, with tryNo4 running 9 down to 0.
			            // Code 15 is returned only when the attempt with tryNo4 == 0 fails.
			            while (--tryNo4 >= 0) { 
			            	try {
					             double xRatio = (double) pw300 / srcWidth;
					             double yRatio = (double) ph300 / srcHeigth;
					             double ratio0 = Math.min(xRatio, yRatio);

					             xRatio = (double) pw600 / srcWidth;
					             yRatio = (double) ph600 / srcHeigth;
					             double ratio41 = Math.min(xRatio, yRatio);
					             
					            // The pipeline is: scale by 1.0, convert to 8 bits per pixel,
					            // apply morphological background normalization, optionally apply
					            // contrast normalization, then run tiled Sauvola binarization.
					            pFiltered = Scale.scaleWithoutSharpening(srcImg2, 1.0f);
						    	pixb = Convert.convertTo8(pFiltered);
					            pixBackground = AdaptiveMap.backgroundNormMorph(pixb);
	
					            if(contrast)
						        	pixContNorm = AdaptiveMap.pixContrastNorm(pixBackground,  10, 15, 80, 2, 1);
					            else
					            	pixContNorm = null;

						        pixBinarized = Binarize.sauvolaBinarizeTiled(pixContNorm == null ? pixBackground : pixContNorm);
						        
						        if(pixBinarized != null) {
	 							    // Writing the result to the temp file lets a later run reuse
	 							    // it through the existence and validity check at the top of
	 							    // the loop.
	 							    WriteFile.writeImpliedFormat(pixBinarized, imageFile);
	
							        srcWidth = pixBinarized.getWidth();
							        srcHeigth = pixBinarized.getHeight();
							        monoDone = true;
						        }
		                        else {
							         	Log.e("GPDFDocument", String.format("generatePdf failed to create Sauvola image:%s try_count:%d", pagePath, tryNo4));
			                           	if(tryNo4 <= 0)
			                           		return 15;
		                        }

						        // Intermediates are recycled and nulled here so that the finally
						        // block does not recycle them a second time. pixBinarized is left
						        // for the finally block to free.
						        if(pixContNorm != null) pixContNorm.recycle();
						        pixBackground.recycle();
						        pixb.recycle();
						        pFiltered.recycle();
						        pixContNorm = null;
						        pixBackground = null;
						        pixb = null;
						        pFiltered = null;

						        if(monoDone)
						        	break;
	                        }
			            	catch(Exception ex) {
				        	  Log.e("GPDFDocument", String.format("generatePdf Ex3:%s path:%s try_count: %d", ex.getMessage(), pagePath, tryNo4));
		                      if(tryNo4 <= 0)
		                    	  return 15;
	                       }
			        	   finally {
			        		   // Placement is recomputed only after a successful binarization. A
			        		   // failed attempt keeps the previous values. The finally block also
			        		   // runs before the return of 15 in either failure path.
			        		   if(monoDone) {
							        pdfScale = GPDFDocument.fitScale(pdfPageWidth, pdfPageHeight, srcWidth, srcHeigth);
							        pdfLeft = GPDFDocument.centerOffset(pdfPageWidth, pdfPageHeight, srcWidth, srcHeigth);
							        pdfTop = GPDFDocument.centerOffsetFloat(pdfPageWidth, pdfPageHeight, srcWidth, srcHeigth);
			        		   }
			        		   // it could be that an Exception happened before the 'new' calls 
		                       if(pixBinarized != null) { pixBinarized.recycle(); pixBinarized = null; } 
		                       if(pixContNorm != null) { pixContNorm.recycle(); pixContNorm = null; }
			                   if(pixBackground != null) { pixBackground.recycle(); pixBackground = null; }		                            
			                   if(pixb != null) { pixb.recycle(); pixb = null; }
			        		   if(pFiltered != null) { pFiltered.recycle(); pFiltered = null; }				        		   
			        	   }
						} 
	
		            	break;
		            case 1:
		            	// 8 bit page
						int tryNo3 = 10;

						Pix pixBackground1 = null;
						Pix pFiltered1 = null;
						Pix pixContrast1 = null;
						Pix pixGray = null;

			            while (--tryNo3 >= 0) 
		        		{
							try {
								if(hasLanguage) {
						             float xRatio = (float)pw300 / srcWidth;
						             float yRatio = (float)ph300 / srcHeigth; 
						             float ratio0 = Math.min(xRatio, yRatio);
								}
								
								if(hasLanguage) {
						             float xRatio = (float)pw600 / srcWidth;
						             float yRatio = (float)ph600 / srcHeigth;				             
						             float ratio41 = Math.min(xRatio, yRatio);
								}

								// enhanceImage catches its own exceptions and returns false, so
								// exceptions reaching the catch below come from the Leptonica
								// fallback: optional background normalization, scaling by 1.0,
								// optional TRC contrast enhancement, and 8-bit conversion.
								if(!enhanceImage(pagePath, tempFilePath, colorModeType, contrast, background, quality, 1.0f)) {
									if(background)
										pixBackground1 = AdaptiveMap.backgroundNormMorph(srcImg2);
									else
										pixBackground1 = srcImg2;

									pFiltered1 = Scale.scaleWithoutSharpening(pixBackground1, 1.0f);

									if(contrast)
										pixContrast1 = Enhance.contrastTRC(pFiltered1);
									else
										pixContrast1 = pFiltered1;

									pixGray = Convert.convertTo8(pixContrast1);

					     	        WriteFile.writeImpliedFormat(pixGray, imageFile);
			
					     	        srcWidth = pixGray.getWidth();
					     	       	srcHeigth = pixGray.getHeight();
								}
								else {
									// The factor matches the 1.0f passed as enhanceImage's last
									// argument, which sizes the drawn bitmap by the same factor.
									srcWidth = (int) (srcWidth * 1.0f);
									srcHeigth = (int) (srcHeigth * 1.0f);
								}
		
				     	        pdfScale = GPDFDocument.fitScale(pdfPageWidth, pdfPageHeight, srcWidth, srcHeigth);
				     	        pdfLeft = GPDFDocument.centerOffset(pdfPageWidth, pdfPageHeight, srcWidth, srcHeigth);
				     	        pdfTop = GPDFDocument.centerOffsetFloat(pdfPageWidth, pdfPageHeight, srcWidth, srcHeigth);
				     	        // Success leaves the retry loop. An exception retries up to 10
				     	        // attempts in total, and code 14 is returned when the last one
				     	        // fails.
				     	        break;
	                        }
			            	catch(Exception ex) {
				        	  Log.e("GPDFDocument", String.format("generatePdf Ex2:%s try_count: %d", ex.getMessage(), tryNo3));
		                      if(tryNo3 <= 0)
		                    	  return 14;
	                       }
			        	   finally {
			        		   if(pixGray != null) { pixGray.recycle(); pixGray = null; }
			        		   if(pixContrast1 != null) { pixContrast1.recycle(); pixContrast1 = null; }
			        		   if(pFiltered1 != null) { pFiltered1.recycle(); pFiltered1 = null; }
			        		   if(pixBackground1 != null) { pixBackground1.recycle(); pixBackground1 = null; }
			            	}
						} 
		            	
		            	break;
		            case 0:
		            	// color page
						int tryNo5 = 10;
		
						Pix pixBackground2 = null;
						Pix pFiltered2 = null;

			            while (--tryNo5 >= 0) 
		        		{
							try {
								if(hasLanguage) {
						             float xRatio = (float)pw300 / srcWidth;
						             float yRatio = (float)ph300 / srcHeigth; 
						             float ratio0 = Math.min(xRatio, yRatio);
								}
								
								if(hasLanguage) {
						             float xRatio = (float)pw600 / srcWidth;
						             float yRatio = (float)ph600 / srcHeigth;				             
						             float ratio41 = Math.min(xRatio, yRatio);
								}

								// If the canvas-filter path writes the temp JPEG, the loop ends
								// immediately. The break still runs the finally block, which
								// recomputes placement.
								if(enhanceImage(pagePath, tempFilePath, colorModeType, contrast, background, quality, 1.0f)) {
									srcWidth = (int) (srcWidth * (double) 1.0f);
									srcHeigth = (int) (srcHeigth * (double) 1.0f);
									break;
								}

								if(background)
									pixBackground2 = AdaptiveMap.backgroundNormMorph(srcImg2);
								else
									pixBackground2 = srcImg2;
		
					             // disabling sharpening is needed for 2.6.2
					             pFiltered2 = Scale.scaleWithoutSharpening(pixBackground2, 1.0f);

				     	        WriteFile.writeImpliedFormat(pFiltered2, imageFile);
				        				     	        
				     	        srcWidth = pFiltered2.getWidth();
				     	       	srcHeigth = pFiltered2.getHeight();

				     	       	pFiltered2.recycle();
				     	       	pFiltered2 = null;
			        	        break;
	                        }
			            	catch(Exception ex) {
					        	  Log.e("GPDFDocument", String.format("generatePdf Ex1:%s try_count: %d", ex.getMessage(), tryNo5));
		                	      if(tryNo5 <= 0)
		                	    	  return 16;
			            	}
			        	    finally {
				     	        // Unlike the binarized branch, placement is recomputed after every
				     	        // attempt, including failed ones. It uses whatever srcWidth and
				     	        // srcHeigth hold at that point.
				     	        pdfScale = GPDFDocument.fitScale(pdfPageWidth, pdfPageHeight, srcWidth, srcHeigth);
				     	        pdfLeft = GPDFDocument.centerOffset(pdfPageWidth, pdfPageHeight, srcWidth, srcHeigth);
				     	        pdfTop = GPDFDocument.centerOffsetFloat(pdfPageWidth, pdfPageHeight, srcWidth, srcHeigth);

				     	        if(pFiltered2 != null) { pFiltered2.recycle(); pFiltered2 = null; }
				     	        if(pixBackground2 != null) { pixBackground2.recycle(); pixBackground2 = null; }
			            	}
			            }
					
		            	break;
		            default:
		            	break;
		            }
		        }
		          
				// The source Pix is released once per page after processing, whichever branch ran.
				if(srcImg2 != null)
					srcImg2.recycle();
		        
		        String imagePath = "";

				// Heights above 1000 points, which is about 13.9 inches, are logged as suspicious
				// but still used.
				if (pdfPageHeight > 1000) {
					Log.e("GPDFDocument", String.format("SUSPICIOUS HEIGHT pdfPageHeight:%d hMills:%d pdfK:%f pdfScaleFactor:%f pdfPageWidth:%d", 
							pdfPageHeight, hMil, 0.072f, pdfScale, pdfPageWidth));
				}
		        
		        // The extension passed is the text after the last dot of the temp file name, for
		        // example "jpg" for "page_1.jpg". If the name has no dot, lastIndexOf returns -1
		        // and the whole name is passed.
		        pdfDoc.addTempPage(pageIdx, colorModeType, quality, pdfPageWidth, pdfPageHeight, pdfLeft, pdfTop, 
		           pdfScale, srcWidth, srcHeigth, imagePath, imageFile.getName().substring(imageFile.getName().lastIndexOf(".") + 1));
				
		        // Progress is reported as pages done out of the total, for example "3/10".
		        if(callback != null)
		    		callback.broadcastPDFStatus(flags, String.format("%d/%d", pageIdx, pdfDoc.getPageCount()));

		        // transmission cancelled
		        if(MainActivity.isCommandPending(128))
		    		return 32;
			}

			// This happens only for an empty pageList, because every other early exit returns from
			// inside the loop.
			if (pageIdx == 0)
				return 13;

			return pdfDoc.generatePdf(callback);
			
		} // synchronized
	}
	
	/**
	 * Writes the bitmap as a JPEG, with quality as the compression quality from 0 to 100. It makes
	 * up to 10 attempts with a 500 ms pause after each failure. Flushing and syncing the file
	 * descriptor before close makes the data reach storage before true is returned.
	 */
	private boolean saveFile_OT(Bitmap b, String strFileName, int quality) {

		int num_tries = 10;
		boolean result = false;
		
	    // The post-decrement runs the body at most 10 times, with num_tries going from 10 down to
	    // 1.
	    while (num_tries-- > 0) 
	    {  
		     try {
		    	 File file = new File(strFileName);
		    	 
		         FileOutputStream out = new FileOutputStream(file);
		         
		         b.compress(Bitmap.CompressFormat.JPEG, quality, out);
		         out.flush();
		         out.getFD().sync();
		         out.close();
		         result = true;
		         break; 
		     }
		     catch(Exception ex) {
		    	 	String.format("%s %s", ex.getMessage(), strFileName);
		    	 	
		    	 	result = false;
		    	 	
	                try {
	                    Thread.sleep(500);
	                } catch (InterruptedException e) {
	                    e.printStackTrace();
	                    // An interrupt during the pause restores the interrupted flag and ends the
	                    // retries with a RuntimeException that wraps the original write exception.
	                    Thread.currentThread().interrupt();
	        	        throw new RuntimeException(ex);
	                }
		     }
	    }
	    
		// When every attempt has failed, a debug log entry is added before returning false.
		if(!result) {
			AppSettings.addDebugLog("", true);
		}
		
		return result; 
	}

	/**
	 * Decodes the source at full size into a mutable bitmap, builds a colour filter from its
	 * histograms, draws it through that filter onto a new ARGB_8888 bitmap scaled by
	 * rotationSteps, and saves the result to targetFile as a JPEG. It returns false for a missing
	 * source, a failed save, or any exception. A bitmap that fails to decode surfaces as an
	 * exception inside expandHistogram and so also yields false.
	 */
	private boolean enhanceImage(String sourceFile, String targetFile, ColorModeType colorModeType, boolean enhanceContrast,  boolean adjustBackground, int dpi, float rotationSteps) {
        
		try {
			
			File f = new File(sourceFile);
			
			if(!f.exists()) {
				return false;
			}
             
	        Bitmap o = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            
            options.inMutable = true;
            options.inJustDecodeBounds = false;
            
            o =  BitmapFactory.decodeFile(sourceFile, options);
            
            
            ColorFilterHelper mFilter = expandHistogram(o, colorModeType, enhanceContrast, adjustBackground);
	        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	        // This draw filter adds bitmap filtering to every drawBitmap call on the canvas,
	        // whatever flags the paint carries.
	        PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);

	        int width = o.getWidth();
	        int height = o.getHeight();
	        
            // The output size is the source size times rotationSteps. For example, 2000×3000 at
            // 1.0 stays 2000×3000, and at 0.5 becomes 1000×1500.
            int dstWidth = (int) (width * rotationSteps); 
            int dstHeight = (int) (height * rotationSteps);
            
            Bitmap b = null;
        
       	    b = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            canvas.setDrawFilter(pfd);
            
            
            paint.setColorFilter(mFilter.createFilter());
            
            Matrix m = new Matrix();
            m.setScale(rotationSteps, rotationSteps);
            
            paint.setColorFilter(mFilter.createFilter());
           	canvas.drawBitmap(o, m, paint);

           // The dpi argument is passed through as the JPEG quality. generatePdf supplies its
           // quality parameter here.
           if(!saveFile_OT(b, targetFile, dpi)) {
    		   AppSettings.addDebugLog("generatePdf. Failed to save as JPEG " + targetFile, true);
        	   return false;
           }
               
           if(o != null) o.recycle();
           if(b != null) b.recycle();
           
        return true;
		}
		catch(Exception ex) {
			return false;
		}
}
	
	/**
	 * Builds a ColorFilterHelper from channel histograms of a downscaled sample. Color mode with neither
	 * option returns the reset filter. GrayScale always ends with the gray matrix.
	 */
	private ColorFilterHelper expandHistogram(Bitmap bmp, ColorModeType colorModeType, boolean enhanceContrast, boolean adjustBackground) {

		int[] reds = new int[256];
		int[] greens = new int[256];
        int[] blues = new int[256];
        
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        
        // The sample's longer side is scaled to this size in both directions, so smaller images
        // are enlarged. For example, 1600×1200 becomes 800×600, and 400×300 also becomes 800×600.
        final int MIN_SP = 800;

        int sw = 0;
        int sh = 0;
        
        // sample a copy whose longer side is MIN_SP pixels
        if(w > h) {
        	float factor = MIN_SP / (float)w;
        	sw = (int)(w * factor);
        	sh = (int)(factor * h);
        }
        else {
        	float factor = MIN_SP / (float)h;
        	sh = (int)(factor * h);
        	sw = (int)(w * factor);
        }
        
        Bitmap b = Bitmap.createScaledBitmap(bmp, sw, sh, true);
        
        // copy the Bitmap to colors[] 
        int[] colors = new int[sw * sh];
        b.getPixels(colors, 0, sw, 0, 0, sw, sh);
        b.recycle();
        
        int length = colors.length;
        
        int MAXD = Math.max(w, h);
        
        ColorFilterHelper mFilter =  new ColorFilterHelper();
        
        mFilter.reset();

        // This early return happens before any histogram is built, so the caller receives the
        // filter exactly as it stands after reset().
        if(colorModeType == ColorModeType.Color && !enhanceContrast && !adjustBackground)
        	return mFilter;
        
        int j;
        
        // histogram of every third pixel
        for (int ip = 0; ip < length; ip += 3) {
        	int c = colors[ip];
    		int r = Color.red(c);
    		int g = Color.green(c);
    		int b1 = Color.blue(c);
    		reds[r]++;
    		greens[g]++;
    		blues[b1]++;
        }
        
        int RR = 0;
        int RPEAK_IP = 0;
        int GPEAK_IP = 0;
        int BPEAK_IP = 0;
        int GR = 0;
        int BR = 0;
        
        // Peaks are searched only from 128 to 255. The strict comparison keeps the lowest index
        // among equal counts. If no sampled value is 128 or higher, the count stays 0 and the
        // index stays 0.
        for (j = 128; j < 256; ++j) {
        	// find the most frequent light color 
            if (reds[j] > RR) { RR = reds[j]; RPEAK_IP = j;}
            if (greens[j] > GR) { GR = greens[j]; GPEAK_IP = j; }
            if (blues[j] > BR) { BR = blues[j]; BPEAK_IP = j; } 
        }
        
        // move each peak index up to where the frequency falls below 50% of the peak;
        // from here on the *PEAK_IP values are the right borders
        int r = RR / 2;
        int g = GR / 2;
        int b1 = BR / 2;
        
        // The walk passes every bin holding at least half the peak count. For example, with a peak
        // of 1000 at 240, reds[241] = 700 and reds[242] = 400, the border becomes 242. With a zero
        // peak the half is 0, so the walk runs to 256.
        for (; RPEAK_IP < 256 && reds[RPEAK_IP] >= r; RPEAK_IP++) { }
        for (; GPEAK_IP < 256 && greens[GPEAK_IP] >= g; GPEAK_IP++) { }
        for (; BPEAK_IP < 256 && blues[BPEAK_IP] >= b1; BPEAK_IP++) { }
        
        // lowest used value of each channel
        int leftRed;
        // These loops always stop by 255, because each histogram holds at least the count from
        // element 0.
        for (leftRed = 0; reds[leftRed] == 0; leftRed++) { }
        int leftGreen;
        for (leftGreen = 0; greens[leftGreen] == 0; leftGreen++) { }
        int leftBlue;
        for (leftBlue = 0; blues[leftBlue] == 0; leftBlue++) { }

        int lastGreen = 0;
        int lastBlue = 0;
        int lastRed = 0;
        for (j = 0; j < 255; ++j) {
            if (reds[j] > lastRed) { lastRed = j; }
            if (greens[j] > lastGreen) { lastGreen = j; }
            if (blues[j] > lastBlue) { lastBlue = j; }
        }
        
        try {
            switch (colorModeType) {
            case Color:
                if (enhanceContrast && adjustBackground) {
                	int minLeft;
                	if (leftRed <= 0 && leftGreen <= 0 && leftBlue <= 0) {
                		minLeft = 0;
                	}
                	else {
                		// Black is shifted to the lowest used value of any channel. One common
                		// scale is then taken as the largest 255/(border − minLeft). For example,
                		// with minLeft 20 and borders 230, 220 and 240, the values are 1.214,
                		// 1.275 and 1.159, so q = 1.275.
                		minLeft = Math.min(Math.min(leftRed, leftGreen), leftBlue);
                		float offset = -minLeft;
                		mFilter.setTranslate(offset, offset, offset);
                	}
                	float kB = 255f / (BPEAK_IP - minLeft);
                	float q = Math.max(Math.max(255f / (RPEAK_IP - minLeft), 255f / (GPEAK_IP - minLeft)), kB);
                	mFilter.setScale(q, q, q);
                	break;
                }
                if (enhanceContrast) {
                	// The largest factor comes from the lowest border. For example, borders 230,
                	// 220 and 240 give q = 255/220 ≈ 1.159.
                	float q = Math.max(Math.max(255f / RPEAK_IP, 255f / GPEAK_IP), 255f / BPEAK_IP);
                	mFilter.setScale(q, q, q);
                	break;
                }
                if (adjustBackground) {
                	// All channels are shifted so that the highest border lands on 255. For
                	// example, a highest border of 240 gives a shift of 15, and a border of 256
                	// gives -1.
                	float shift = 255 - Math.max(Math.max(RPEAK_IP, GPEAK_IP), BPEAK_IP);
                	mFilter.setTranslate(shift, shift, shift);
                }
                break;
            case GrayScale:
                if (enhanceContrast && adjustBackground) {
                	// In GrayScale mode each channel gets its own shift and scale, unlike Color
                	// mode, which uses one common value. For example, red with left 10 and border
                	// 250 is shifted by -10 and scaled by 255/240 ≈ 1.0625.
                	if((leftRed > 0) || (leftGreen > 0) || (leftBlue > 0))
	                	mFilter.setTranslate(-leftRed, -leftGreen, -leftBlue);
	                mFilter.setScale(255f / (RPEAK_IP - leftRed), 
	                  	 255f / (GPEAK_IP - leftGreen), 
	                  	 255f / (BPEAK_IP - leftBlue));
                } 
                else if (enhanceContrast) {
                	mFilter.setScale(255f / RPEAK_IP, 
                	  	 255f / GPEAK_IP, 
                	  	 255f / BPEAK_IP);
                }
                else if (adjustBackground && ((RPEAK_IP > 0) || (GPEAK_IP > 0) || (BPEAK_IP > 0))) {
                	mFilter.setTranslate(255 - RPEAK_IP, 255 - GPEAK_IP, 255 - BPEAK_IP);
                }
                
                // The gray matrix is concatenated in every GrayScale case, including when neither
                // option is set, after any shift or scale chosen above.
                mFilter.concat(mMatrixGray);
                break;
            default:
                break;
            }
        } catch (Exception ex) {
            // keep the filter as built so far
        }

        return mFilter;
	}
	
	/**
	 * Calls delete and sleeps 500 ms, repeating while the file exists, for at most 10 rounds
	 * (about 5 seconds). It returns whether the file is gone afterwards. An interrupt restores the
	 * interrupted flag and throws a RuntimeException.
	 */
	public boolean deleteFile(File file) {
		int count = 10;
		
		while (file.exists()) {
			if(count-- > 0) {
				try {
					file.delete();
			        Thread.sleep(500);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new RuntimeException(e);
				}				
			}
			else break;
        }
		
		return (!file.exists());
	}
}
