/*
 * Turns an encoded image byte array into a processed bitmap on a background thread, then hands it
 * to the camera screen. doInBackground decodes the bytes into mBmp. doMakePicture parses the
 * command string and calls doMakePictureInternal, which crops, rotates, perspective-corrects or
 * deskews, and colour-balances mBmp. Next comes an optional grayscale or black-and-white
 * conversion, or, for signatures, background removal and a one-time PNG save. Each stage replaces
 * the shared field mBmp and records failures in mErrMsg, which onPostExecute reads on the UI
 * thread to either add the bitmap to a view or show the error.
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

/**
 * The Boolean result reports whether a final bitmap was produced; onPostExecute uses it to choose
 * between adding the image and showing mErrMsg.
 */
public class ProcessPicture2AddImageAsync extends AsyncTask< Void, Integer, Boolean > {

	private final static String TAG = "PPicture2AddImageAsync";

	private ProgressBar mPB = null;
	/**
	 * Holds the message of the last failure; it can stay null when the exception had no message,
	 * and then no error is shown.
	 */
	private String mErrMsg = null;
	private MainActivity mActivity = null;
	/**
	 * Starts true; the first progress update flips it so the bar switches to determinate only
	 * once.
	 */
	private boolean mPBIsIndeterminate = true;
	private boolean mIsSignature = true;
	private boolean mIs4Pdf = false;
	/**
	 * Working bitmap that each processing stage replaces in turn; whatever it holds at the end is
	 * what the UI receives.
	 */
	private Bitmap mBmp = null;
	private byte[] mData = null;
	private String mCode = "";

	private String mDestinationFolder = "";
	private String mFileName = "signature.png";
	private ColorModeType mColorMode = ColorModeType.Color;


	public ProcessPicture2AddImageAsync(byte[] data, String code, String destinationFolder, boolean isSignature, boolean is4Pdf, ColorModeType colorMode, ProgressBar pb, MainActivity activity) {
		mData = data;
		mCode = code;
		mDestinationFolder = destinationFolder;
		mIsSignature = isSignature;
		// Signatures always keep full colour, and the grayscale/BW branch in doInBackground is
		// skipped for them as well.
		mColorMode = mIsSignature ? ColorModeType.Color : colorMode;
		mIs4Pdf = is4Pdf;
		mPBIsIndeterminate = true;
		mPB = pb;
		if (mPB != null) {
			mPB.setIndeterminate(mPBIsIndeterminate);
		}
		mActivity = activity;
	}


	/**
	 * Compresses to PNG in memory, then writes the bytes out; returns false only when the file
	 * cannot be opened or compression fails, while later write, flush and close errors leave the
	 * result true.
	 */
	private boolean doSaveSignature(Bitmap bitmap, File file) {
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			Log.e(TAG, String.format("doSaveSignature. Ex:%s", e.getMessage()));
			return false;
		} catch (Exception e) {
			Log.e(TAG, String.format("doSaveSignature. Ex:%s", e.getMessage()));
			return false;
		}

		ByteArrayOutputStream inStream2 = new ByteArrayOutputStream();
		if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, inStream2)) {
			AppSettings.addDebugLog("doSaveSignature. Failed to save as JPEG " + file.getAbsolutePath(), true);
			return false;
		}

		try {
			inStream2.flush();
		} catch (IOException e) {
		}
		byte[] imgData = inStream2.toByteArray();
		try {
			fOut.write(imgData);
		} catch (IOException e) {
		}
		try {
			fOut.flush();
		} catch (IOException e) {
		}
		try {
			inStream2.close();
		} catch (IOException e) {
		}
		try {
			fOut.close();
		} catch (IOException e) {
		}

		return true;
	}


	/**
	 * Cuts at the last dot only, so "scan.v1.png" gives "scan.v1", a name without a dot is
	 * returned whole and ".png" gives an empty string.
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
	 * Splits on 'Y' and parses each non-empty piece as hex, e.g. "1AY2BY" gives {26.0, 43.0}; a
	 * non-hex piece throws NumberFormatException, which doMakePicture's catch turns into mErrMsg.
	 */
	private static float[] decodeFPoints(String points) {
		String[] array = points.split("Y");
		if (array == null || array.length == 0) {
			return new float[0];
		}
		ArrayList<Float> listW = new ArrayList<Float>();
		for (String value : array) {
			if (!value.isEmpty()) {
				listW.add(Float.valueOf(Integer.parseInt(value, 16)));
			}
		}
		float[] points2process = new float[listW.size()];

		int index = 0;
		for (Float f : listW) {
			points2process[index++] = f.floatValue();
		}

		return points2process;
	}


	/**
	 * Parses the 'Z'-separated command in a fixed field order: id, version, image and preview
	 * sizes, rotation, crop x/width/y/height and normalize flag as hex, then decimal offsets, a
	 * page-side letter and T/F flags. Version 2 appends the keystone fields. A string with too few
	 * fields throws an index exception, which is caught here and returns false.
	 */
	private boolean doMakePicture(String cmd) {
		try {
			String[] cmds = cmd.split("Z");
			// This guard only rejects strings with fewer than two fields; shorter-than-needed
			// strings still fail later through the catch.
			if (cmds == null || cmds.length < 2) {
				return false;
			}
			int ind = 0;
			Integer uid = Integer.parseInt(cmds[ind++], 16);
			int V = Integer.parseInt(cmds[ind++], 16);
			// Command strings newer than MainActivity.maxFormatVersion are refused before any
			// other field is read.
			if (V > MainActivity.maxFormatVersion) {
				return false;
			}
			int imgW = Integer.valueOf(cmds[ind++], 16);
			int imgH = Integer.parseInt(cmds[ind++], 16);
			int pcW = Integer.valueOf(cmds[ind++], 16);
			int pcH = Integer.parseInt(cmds[ind++], 16);
			// Rotation is hex, so "5A" means 90 degrees.
			int rotation = Integer.parseInt(cmds[ind++], 16);
			int pcX = Integer.parseInt(cmds[ind++], 16);
			int crpW = Integer.parseInt(cmds[ind++], 16);
			int pcY = Integer.parseInt(cmds[ind++], 16);
			int crpH = Integer.parseInt(cmds[ind++], 16);
			int normalize = Integer.parseInt(cmds[ind++], 16);
			// The offsets are parsed as decimal, not hex, so "12" means twelve pixels here.
			int offsetX = Integer.parseInt(cmds[ind++]);
			int offsetY = Integer.parseInt(cmds[ind++]);
			String pLB = cmds[ind++];
			// Any letter other than S, L, R or B leaves the page side at Single.
			PageSingleLeftRightBoth leftRight = PageSingleLeftRightBoth.Single;
			switch (pLB) {
				case "S":
					leftRight = PageSingleLeftRightBoth.Single;
					break;
				case "L":
					leftRight = PageSingleLeftRightBoth.Left;
					break;
				case "R":
					leftRight = PageSingleLeftRightBoth.Right;
					break;
				case "B":
					leftRight = PageSingleLeftRightBoth.Both;
					break;
			}

			// This flag is read but not used
			cmds[ind++].equalsIgnoreCase("T");
			// The unused read above still advances ind, which keeps this and the later fields in
			// their positions.
			boolean isSkipGrayCard = cmds[ind++].equalsIgnoreCase("T");
			// The rotate-180 field is optional; a string that ends here means no half turn.
			boolean rotate180 = (ind < cmds.length) ? cmds[ind++].equalsIgnoreCase("T") : false;

			// Extra keystone data in version 2
			boolean bTheta = false;
			boolean bPsi = false;
			float thetaPsi[] = null;
			int skewAngleY = 0;
			int skewAngleX = 0;
			int angle = 0;
			if (V == 2) {
				bTheta = cmds[ind++].equalsIgnoreCase("T");
				bPsi = cmds[ind++].equalsIgnoreCase("T");
				skewAngleY = Integer.parseInt(cmds[ind++]);
				skewAngleX = Integer.parseInt(cmds[ind++]);
				angle = Integer.parseInt(cmds[ind++], 16);
				if (bTheta && bPsi) {
					// Eight values are expected, four x,y pairs in the order top-left, top-right,
					// bottom-left, bottom-right, matching how doMakePictureInternal reads them.
					thetaPsi = decodeFPoints(cmds[ind++]);
				}
			}

			return doMakePictureInternal(imgW, imgH, pcW, pcH, rotate180, angle, rotation, pcX, crpW, pcY, crpH,
					bTheta, bPsi, skewAngleY, skewAngleX, thetaPsi, normalize == 1, offsetX, offsetY, leftRight, isSkipGrayCard);

		} catch (Exception ex) {
			mErrMsg = ex.getMessage();
			return false;
		}
	}

	private boolean doMakePictureInternal(int imgW, int imgH, int pcW, int pcH, boolean rotate180, int angle, int rotation, int pcX, int crpW, int pcY, int crpH,
																				boolean bTheta, boolean bPsi, int skewAngleY, int skewAngleX, float thetaPsi[], boolean normalize, int offsetX, int offsetY,
																				PageSingleLeftRightBoth leftRight, boolean isSkipGrayCard) {
		try {
			if (rotate180) {
				mBmp = MainActivity.rotateImage(mBmp, 180);
			}

			int W = mBmp.getWidth();
			int H = mBmp.getHeight();

			// Maps preview coordinates to bitmap pixels; e.g. a 4000x3000 bitmap with a 1000x750
			// preview gives 4.0 on both axes.
			float ratioCpW = (float)W / (float)pcW;
			float ratioCpH = (float)H / (float)pcH;

			float scale = Math.min(ratioCpW, ratioCpH);

			int rocW = (int) ((0 + pcW) * scale);
			int rocH = (int) ((0 + pcH) * scale);

			int moveW = 0;
			int moveH = 0;
			if (rocW < W) {
				moveW = (W - rocW) / 2;
			}
			if (rocH < H) {
				moveH = (H - rocH) / 2;
			}

			int cpX = 0;
			int cpW = 0;
			int cpY = 0;
			int cpH = 0;

			boolean bUseRect = false;

			// The quad path needs both flags and at least eight coordinates; it starts from the
			// whole preview area mapped to the bitmap, with cpX and cpY left at 0.
			if (bTheta && bPsi && thetaPsi != null && thetaPsi.length >= 8) {
				bUseRect = true;

				cpH = (int) (pcH * ratioCpH);
				cpW = (int) (pcW * ratioCpW);
			} else {
				cpX = (int) (pcX * ratioCpW);
				cpY = (int) (pcY * ratioCpH);
				cpW = (int) (crpW * ratioCpW);
				cpH = (int) (crpH * ratioCpH);
			}

			// Crop
			if (cpX < 0) {
				cpX = 0;
			}
			if (cpY < 0) {
				cpY = 0;
			}

			if (cpH < 50) {
				cpH = 50; // Minimum
			}
			if (cpW < 50) {
				cpW = 50; // Minimum
			}
			if (cpX + cpW > W) {
				cpW = W - cpX;
			}
			if (cpY + cpH > H) {
				cpH = H - cpY;
			}

			if (cpW > W || cpH > H) {
				cpW = W;
				cpH = H;
				mErrMsg = "doMakePictureInternal Error - width and height switched!!!";
			}

			Matrix matrix = new Matrix();
			// The crop is rotated by this matrix inside createBitmap, so bmpFinal has swapped
			// width and height for quarter turns.
			matrix.postRotate(rotation);
			int rotation2 = 0;
			// Reduces the angle to a quarter-turn index; -90 becomes 270 and index 3, and angles
			// that are not multiples of 90 leave 0.
			switch ((rotation + 0 + 360) % 360) {
				case 0:
					rotation2 = 0;
					break;
				case 90:
					rotation2 = 1;
					break;
				case 180:
					rotation2 = 2;
					break;
				case 270:
					rotation2 = 3;
					break;
			}

			Bitmap bmpFinal = null;
			try {
				// createBitmap throws when the crop rectangle falls outside the source, e.g. cpX
				// beyond W; that ends the task with the exception text.
				bmpFinal = Bitmap.createBitmap(mBmp, cpX, cpY, cpW, cpH, matrix, true);
			} catch (Exception ex) {
				mErrMsg = ex.getMessage();
				return false;
			}
			
			if (bmpFinal == null) {
				Log.e(TAG, "bmpFinal null");
				return false;
			}

			if (bUseRect) {
				// Scale the points to the bitmap size
				for (int i = 0; i < thetaPsi.length; ++i) {
					thetaPsi[i] *= ratioCpW;
					i++;
					thetaPsi[i] *= ratioCpH;
				}

				// Apply the offsets to the corners
				thetaPsi[0] += offsetX;
				float tlX = thetaPsi[0];
				thetaPsi[1] += offsetY;
				float tlY = thetaPsi[1];

				thetaPsi[2] -= offsetX;
				float trX = thetaPsi[2];
				thetaPsi[3] += offsetY;
				float trY = thetaPsi[3];

				thetaPsi[4] += offsetX;
				float blX = thetaPsi[4];
				thetaPsi[5] -= offsetY;
				float blY = thetaPsi[5];

				thetaPsi[6] -= offsetX;
				float brX = thetaPsi[6];
				thetaPsi[7] -= offsetY;
				float brY = thetaPsi[7];
				
				// The output size is the longer of each pair of opposite edges along the axis,
				// e.g. tl(100,100) and tr(900,120) give a width of at least 800.
				float outWidth = Math.max(Math.abs(tlX - trX), Math.abs(blX - brX));
				float outHeight = Math.max(Math.abs(tlY - blY), Math.abs(trY - brY));

				// Deskew
				if (skewAngleX != 0 && Math.abs(skewAngleX) < 30) {
					double cos = Math.abs(Math.cos((double) skewAngleX * (Math.PI / 180)));
					if (cos > 0) {
						outWidth /= cos;
					}
				}
				if (skewAngleY != 0 && Math.abs(skewAngleY) < 30) {
					double cos = Math.abs(Math.cos((double)skewAngleY * (Math.PI / 180)));
					if (cos > 0) {
						outHeight /= cos;
					}
				}
				
				if (outWidth > W) {
					outWidth = W;
				}
				if (outHeight > H) {
					outHeight = H;
				}

				int pcW1 = (int) outWidth;
				int pcH1 = (int) outHeight;

				// With a zero size the warp is skipped and the plain crop in bmpFinal is kept.
				if (pcW1 <= 0 || pcH1 <= 0) {
					Log.e(TAG, String.format("FAILURE!!! pcW:%d pcH:%d", pcW1, pcH1));
				} else {
					Bitmap corrected = Bitmap.createBitmap(pcW1, pcH1, Bitmap.Config.ARGB_8888);
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					Canvas canvas = new Canvas(corrected);

					Matrix m2 = new Matrix();
					// corners of the output image
					float x1 = 0;
					float y1 = 0;

					float x2 = outWidth;
					float y2 = 0;

					float x3 = 0;
					float y3 = outHeight;

					float x4 = outWidth;
					float y4 = outHeight;

					// assign the four corners to the array
					float[] dst = {x1, y1, x2, y2, x3, y3, x4, y4};

					// Maps the four source corners onto the output rectangle and draws the whole
					// source bitmap through it, so only the quad's contents land inside the
					// canvas.
					m2.setPolyToPoly(thetaPsi, 0, dst, 0, 4);
					canvas.drawBitmap(mBmp, m2, paint);
					bmpFinal.recycle();
					int angle2 = rotation;
					if (angle2 != 0) {
						corrected = MainActivity.rotateImage(corrected, angle2);
					}
					// The crop is discarded and the warped, rotated image replaces it; the copy is
					// requested as mutable before the intermediate is recycled.
					bmpFinal = corrected.copy(corrected.getConfig(), true);
					corrected.recycle();
				}

			} else {
				// No quad points - deskew the crop
				int attempts = 10;
				// Loop while deskew flag true; retried only on error
				while (normalize) {
					// Allows ten tries; the break after a successful pass ends the loop, so only
					// exceptions cause retries, and an exception on the tenth try returns false.
					--attempts;
					if (attempts < 0) {
						break;
					}

					Pix pix0 = null;
					Pix pix1 = null;
					Pix pix2 = null;
					Pix pix3 = null;
					Pix pix4 = null;

					try {
						// Read bitmap
						pix0 = ReadFile.readBitmap(bmpFinal);

						// 0 - Normalize background
						pix1 = AdaptiveMap.backgroundNormMorph(pix0);

						// 1 - Convert to 8-bit
						pix2 = Convert.convertTo8(pix1);

						// 2 - Normalize contrast
						pix3 = AdaptiveMap.pixContrastNorm(pix2, 10, 15, 80, 2, 1);

						// 3 - Binarize the normalized image with Sauvola binarization
						pix4 = Binarize.sauvolaBinarizeTiled(pix3);

						// Skew angle in degrees
						float dangle = Skew.findSkew(pix4);

						// Recycle pix now to reduce heap
						if (pix4 != null) {
							// Nulling each reference after recycling keeps the finally block from
							// recycling the same Pix a second time.
							pix4.recycle();
							pix4 = null;
						}
						if (pix3 != null) {
							pix3.recycle();
							pix3 = null;
						}
						if (pix2 != null) {
							pix2.recycle();
							pix2 = null;
						}
						if (pix1 != null) {
							pix1.recycle();
							pix1 = null;
						}
						if (pix0 != null) {
							pix0.recycle();
							pix0 = null;
						}

						// Only corrects angles between 0.5 and 20 degrees; e.g. dangle 3.2 with
						// rotation 90 gives angle2 93.2.
						boolean dres = (normalize && Math.abs(dangle) > 0.5F && Math.abs(dangle) < 20);
						if (dres) {
							matrix.reset();

							int ppX = cpX + cpW / 2;
							float angle2 = (float)rotation;
							switch (rotation) {
								case 0:
									angle2 += dangle;
									break;
								case 90:
									angle2 += dangle;
									ppX += 0;
									break;
								case 180:
									angle2 += dangle;
									break;
								case 270:
									angle2 += dangle;
									ppX += 0;
									break;
							}

							int ppY = cpY + cpH / 2;

							Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);

							Matrix matrix2 = new Matrix();
							matrix2.reset();
							// Moves the crop centre to the origin, rotates it, then moves it to
							// the centre of bmpFinal; for quarter turns bmpFinal's sides are
							// swapped, so cpW=2000 and cpH=1000 at 90 degrees translates by
							// (500,1000).
							matrix2.postTranslate(-ppX, -ppY);
							matrix2.postRotate(angle2);
							switch (rotation2) {
								case 0: //Orientation.Normal:
								case 2: //Orientation.Inverted:
									matrix2.postTranslate((int)(cpW / 2), (int)(cpH / 2));
									break;
								case 1: //Orientation.Left:
								case 3: //Orientation.Right:
									matrix2.postTranslate((int)(cpH / 2), (int)(cpW / 2));
									break;
							}

							Canvas canvas = new Canvas(bmpFinal);
							// Painting white first fills the corners that the tilted redraw leaves
							// uncovered.
							canvas.drawColor(Color.WHITE);
							canvas.drawBitmap(mBmp, matrix2, paint);
						}
						break;
					} catch (Exception ex) {
						mErrMsg = ex.getMessage();
						if (attempts <= 0) {
							return false;
						}
					} finally {
						if (pix0 != null) {
							pix0.recycle();
						}
						if (pix1 != null) {
							pix1.recycle();
						}
						if (pix2 != null) {
							pix2.recycle();
						}
						if (pix3 != null) {
							pix3.recycle();
						}
						if (pix4 != null) {
							pix4.recycle();
						}
					}
				}
			}

			// White-card colour balancing runs only when the command does not skip it and
			// enhancement is enabled globally.
			if (isSkipGrayCard || !MainActivity.isEnhanceEnabled()) {
				mBmp = bmpFinal;
			} else {
				//Apply grey card
				ColorFilterHelper colorFilter = new ColorFilterHelper();
				colorFilter.reset();
				
				boolean pageRight = leftRight == PageSingleLeftRightBoth.Right;
				int targetRed = AppSettings.mWhiteCard.getR(pageRight);

				// Red stays fixed while green and blue get the gap to the card's red reading;
				// R=240, G=230, B=250 gives +10 for green and -10 for blue.
				int targetGreen = targetRed - AppSettings.mWhiteCard.getG(pageRight);
				int targetBlue = targetRed - AppSettings.mWhiteCard.getB(pageRight);

				float diffR = 0;
				float diffG = targetGreen;
				float diffB = targetBlue;
				colorFilter.setTranslate(diffR, diffG, diffB);

				Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
				PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
				Bitmap panel = Bitmap.createBitmap(bmpFinal.getWidth(), bmpFinal.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas panelCanvas = new Canvas(panel);
				panelCanvas.setDrawFilter(pfd);
				paint.setColorFilter(colorFilter.createFilter());
				// Drawing with an identity matrix keeps the size, so only the colour filter
				// changes the pixels.
				panelCanvas.drawBitmap(bmpFinal, new Matrix(), paint);

				mBmp = panel;
			}
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			mErrMsg = ex.getMessage();
			return false;
		}
		
	}


	/**
	 * Reads the bitmap into Leptonica, makes a 1.0 scale copy, reduces it to 8 bits and writes it
	 * back; an exception is only logged, and processing continues with whatever mBmp then holds.
	 */
	private void convert2Grayscale() {
		try {
			Pix pixs = ReadFile.readBitmap(mBmp);
			Pix pix1 = Scale.scaleWithoutSharpening(pixs, 1.0F);
			pixs.recycle();
			pixs = Convert.convertTo8(pix1);
			pix1.recycle();
			mBmp = WriteFile.writeBitmap(pixs);
			pixs.recycle();
		} catch (Exception e) {
			AppSettings.addDebugLog(String.format("%s convert2Grayscale Ex:%s", TAG, e.getMessage()), true);
		}
	}


	/**
	 * Runs the same normalize, contrast and Sauvola steps as the deskew measurement but keeps the
	 * result; it falls back to pix1 when contrast normalization returns null, and replaces mBmp
	 * only when binarization produced a Pix.
	 */
	private void convert2BW() {
		try {
			Pix pixs = ReadFile.readBitmap(mBmp);
			Pix pix0 = Scale.scaleWithoutSharpening(pixs, 1.0F);
			pixs.recycle();
			pixs = Convert.convertTo8(pix0);
			pix0.recycle();

			Pix pix1 = AdaptiveMap.backgroundNormMorph(pixs);
			pixs.recycle();

			Pix pix2 = AdaptiveMap.pixContrastNorm(pix1, 10, 15, 80,
			    2, 1);

			Pix pix3 = Binarize.sauvolaBinarizeTiled(pix2 != null ? pix2 : pix1);

			// Save result
			if (pix3 != null) {
				mBmp.recycle();
				mBmp = WriteFile.writeBitmap(pix3);
			}
			if (pix2 != null) {
				pix2.recycle();
			}
			pix1.recycle();
			if (pix3 != null) {
				pix3.recycle();
			}

		} catch (Exception e) {
			AppSettings.addDebugLog(String.format("%s convert2BW Ex:%s", TAG, e.getMessage()), true);
		}

	}



	@Override
	protected Boolean doInBackground(Void... arg) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// No density scaling and a mutable ARGB_8888 bitmap keep pixel sizes equal to the
			// encoded image and allow drawing into it later; a failed decode leaves mBmp null and
			// processing then fails through doMakePicture.
			options.inScaled = false;
			options.inMutable = true;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;

			mBmp = BitmapFactory.decodeByteArray(mData, 0, mData.length, options);

			boolean res = doMakePicture(mCode);
			if (!res) {
				return false;
			}

			if (!mIsSignature) {
				if (mColorMode == ColorModeType.GrayScale) {
					convert2Grayscale();
				} else if (mColorMode == ColorModeType.BW) {
					convert2BW();
				}
			}

			if (mIsSignature) {
				mBmp.setHasAlpha(true);

				// Background removal works on a 32-bit copy with alpha enabled, using the
				// RemoveBackground mode value.
				Pix pix0 = ReadFile.readBitmap32(mBmp);
				Pix pix = Edge.pixEnhanceX(pix0, 1.0F, ColorModeType.RemoveBackground.getValue());
				pix0.recycle();
				if (pix == null) {
					return false;
				}

				String destinationFileName = String.format("%s%s%s", mDestinationFolder, File.separator, mFileName);

				File file2 = new File(destinationFileName);
				// The signature is written only if the file is absent; otherwise the enhanced Pix
				// is dropped and mBmp stays the cropped image without background removal.
				if (!file2.exists()) {
					boolean saved = WriteFile.writeImpliedFormat(pix, file2);
					pix.recycle();
					if (!saved) {
						mErrMsg = MainActivity.getString("error_file_save");
						return false;
					}

					mBmp.recycle();
					// Reloading from disk makes the returned bitmap match the saved file, whose
					// path is then stored and persisted.
					mBmp = BitmapFactory.decodeFile(destinationFileName);

		        	MainActivity.PATH_SIGNATURE = destinationFileName;

		        	mActivity.saveSettingSTRING_OT("PathSignature", MainActivity.PATH_SIGNATURE);
				} else {
					pix.recycle();
				}
			}
			return true;
		} catch (Exception ex) {
			mErrMsg = ex.getMessage();
			return false;
		}
	}


	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (mPB != null) {
			// The bar switches to determinate on the first update only, then just takes the latest
			// value.
			if (mPBIsIndeterminate) {
				mPBIsIndeterminate = false;
				mPB.setIndeterminate(mPBIsIndeterminate);
			}
			mPB.setProgress(progress[0]);
		}
	}

	   @Override
	    protected void onPreExecute() {
	    	if (mPB != null) {
	    		mPB.setVisibility(View.VISIBLE);
	    	}
	   }

	    @Override
	    protected void onPostExecute(Boolean res) {
    		try {
				if (mPB != null) {
					mPB.setProgress(0);
					mPB.setVisibility(View.GONE);
				}
				
				// In PDF mode the editing layout is shown and mBmp is handed to its image view
				// regardless of res; otherwise the preview is restored and the image is added only
				// on success.
				if (mIs4Pdf) {
					mActivity.setBrowsing(true);
					FrameLayout vgCamera = (FrameLayout) mActivity.findViewById(R.id.camera_preview);
					View flExisting = vgCamera.findViewById(MainActivity.OCR_EDITING_LAYOUT_ID);
					if (flExisting != null) {
						flExisting.setVisibility(View.VISIBLE);
						View imageView = flExisting.findViewById(MainActivity.OCR_EDITING_IMAGE_VIEW_ID);
						if (imageView != null) {
							((DrawImageView)imageView).addSignatureImage(mBmp, mIsSignature);
						}
					}

				} else {
					if (mActivity.mPreview != null) {
						mActivity.mPreview.doHidePreview(false);
					}
					if (res) {
						if (mActivity.mPreview != null) {
							mActivity.mPreview.onAddImage(mBmp, mIsSignature);
						}
					} else if (mErrMsg != null) {
						// The error appears below the toolbar and only when a message was
						// recorded; any exception in this method is shown through showMessage
						// instead.
						mActivity.showMessageTop(mErrMsg, mActivity.mPreview.getToolbarHeight());
					}
				}
			} catch (Exception e) {
				mActivity.showMessage(e.getMessage());
			}
		}

}
