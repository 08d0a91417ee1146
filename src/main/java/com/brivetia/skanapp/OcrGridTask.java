/*
 * Runs OCR on a cropped region of a stored page image off the UI thread, then shows the result
 * either as plain text or as rows of grid cells joined by a separator. doInBackground crops the
 * page bitmap, enlarges it toward the chosen paper size at 300 dpi, and cleans it up with
 * Leptonica before handing it to Tesseract. When the grid overlay has lines, each recognized word
 * is placed into the cell whose rectangle matches it. onPostExecute then builds the output, swaps
 * the preview bitmap or shows the error message. Native images and the Tesseract handle are
 * released as soon as they are used, and again in finally.
 */
package com.brivetia.skanapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.print.PrintAttributes;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.googlecode.leptonica.android.AdaptiveMap;
import com.googlecode.leptonica.android.Binarize;
import com.googlecode.leptonica.android.Convert;
import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.leptonica.android.Scale;
import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;
import java.util.ArrayList;

/**
 * AsyncTask with no input, Integer progress and a Boolean success result; fields filled in
 * doInBackground are read later in showResult on the UI thread.
 */
public class OcrGridTask extends AsyncTask<Void, Integer, Boolean> {
	/**
	 * Written by buildText at the end of every grid row.
	 */
	public static final String LINE_BREAK = "\r\n";
	private static final String LOG_TAG = "Select2OCRGridAsync";
	private ProgressBar progressBar = null;
	private String errorMessage = null;
	private MainActivity activity = null;
	/**
	 * Holds plain UTF-8 text when the grid has no lines, otherwise hOCR block text; it is only
	 * displayed when blocks stays null.
	 */
	private String recognizedText = "";
	/**
	 * Kept as a field so onCancelled can stop a recognition that is still running.
	 */
	private TessBaseAPI tessApi = null;

	/**
	 * The cropped region; on success it becomes the preview button's tag, and on a reported error
	 * it is recycled.
	 */
	private Bitmap resultBitmap = null;
	private GridOverlay layout = null;
	/**
	 * Grid cells from layout.buildCells; stays null unless the grid path is reached, which selects
	 * plain text output in showResult.
	 */
	private ArrayList<TextBlock> blocks = null;

	private String separator = ",";
	/**
	 * The character written between cells and looked for when deciding whether to quote a cell.
	 */
	private int separatorCode = ',';

	private int pageIndex;
	private int sourceWidth;
	private int sourceHeight;
	/**
	 * View size, compared with the decoded bitmap size to map crop coordinates given in view
	 * pixels onto bitmap pixels.
	 */
	private int viewWidth;
	private int viewHeight;
	private int cropX;
	private int cropY;
	private int cropWidth;
	private int cropHeight;
	private int marginLeft;
	private int marginTop;
	/**
	 * Indexes MainActivity.getMediaSizes(); any larger value selects a custom page size at index
	 * minus that array's length.
	 */
	private int paperSizeIndex;

	private LinearLayout resultPanel;
	private ImageButton previewButton;
	private EditText outputField;
	private LinearLayout errorPanel;
	private TextView errorView;

	public OcrGridTask(int pageIndex,
	                   int sourceWidth,
	                   int sourceHeight,
	                   int viewWidth,
	                   int viewHeight,
	                   int cropX,
	                   int cropY,
	                   int cropWidth,
	                   int cropHeight,
	                   GridOverlay layout,
	                   int marginLeft,
	                   int marginTop,
	                   int paperSizeIndex,
	                   String separator,
	                   int separatorCode,
	                   LinearLayout resultPanel,
	                   ImageButton previewButton,
	                   EditText outputField,
	                   LinearLayout errorPanel,
	                   TextView errorView,
	                   ProgressBar progressBar,
	                   MainActivity activity) {
		this.pageIndex = pageIndex;
		this.sourceWidth = sourceWidth;
		this.sourceHeight = sourceHeight;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.cropX = cropX;
		this.cropY = cropY;
		this.cropWidth = cropWidth;
		this.cropHeight = cropHeight;
		this.layout = layout;
		this.marginLeft = marginLeft;
		this.marginTop = marginTop;
		this.paperSizeIndex = paperSizeIndex;
		this.separator = separator;
		this.separatorCode = separatorCode;
		this.resultPanel = resultPanel;
		this.previewButton = previewButton;
		this.outputField = outputField;
		this.errorPanel = errorPanel;
		this.errorView = errorView;
		this.progressBar = progressBar;

		// layout must be non-null here, since the separator code is pushed into it before any work
		// starts.
		this.layout.setSeparatorCode(separatorCode);
		this.activity = activity;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Declared outside the try so finally can recycle whatever stage survived an exception.
		Pix pixSrc = null;
		Pix pixGray = null;
		Pix pixScaled = null;
		Pix pixMap = null;
		Pix pixMapLow = null;
		Pix pixThresholded = null;

		try {
			int count = activity.getPageCount();
			// With no pages or an out-of-range index the task returns false with no errorMessage,
			// so showResult shows neither result nor error.
			if (count != 0)
			{
				if (pageIndex >= 0 && pageIndex < count) {
					String ocrLanguages = MainActivity.getSettingsPerm_OT(DestinationType.PDF).getField(FieldType.OCRLanguagesCSV);

					if (!ocrLanguages.isEmpty()) {
						String dataPath = MainActivity.ocrDataFolder;
						if (dataPath.isEmpty()) {
							dataPath = MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Config");
						}

						this.tessApi = new TessBaseAPI();
						tessApi.setPageSegMode(TessBaseAPI.OEM_DEFAULT);

						// Joins the language codes with '+' as Tesseract expects and skips empty
						// entries; for example codes "eng,,deu" give "eng+deu".
						String[] ocrLangs = MainActivity.getLanguageCodes(ocrLanguages).split(",");
						StringBuilder ocrLanguageFilesBuilder = new StringBuilder();
						for (String ocrLang : ocrLangs) {
							if (!ocrLang.isEmpty()) {
								if (ocrLanguageFilesBuilder.length() > 0) {
									ocrLanguageFilesBuilder.append("+");
								}
								ocrLanguageFilesBuilder.append(ocrLang);
							}
						}

						String languageFiles = ocrLanguageFilesBuilder.toString();

						// Every listed language needs its traineddata file under dataPath, or the
						// language-not-installed error is shown.
						if (hasTrainedData(dataPath + File.separator, languageFiles)) {
							String filePath = activity.getPagePath(pageIndex);

							if (!filePath.isEmpty()) {
								File ifile = new File(filePath);
								if (ifile.exists()) {
									BitmapFactory.Options options = new BitmapFactory.Options();
									options.inJustDecodeBounds = false;
									// With inJustDecodeBounds false the whole bitmap is decoded,
									// and outWidth/outHeight then hold its decoded size.
									Bitmap bmp = BitmapFactory.decodeFile(filePath, options);
									int bmpWidth = options.outWidth;
									int bmpHeight = options.outHeight;

									// Default of 8.5 by 11 inches, kept when a custom size has a
									// non-positive side.
									int targetWidthMils = 8500;
									int targetHeightMils = 11000;

									int paperSizeTotal = MainActivity.getMediaSizes().length;
									if (paperSizeIndex < paperSizeTotal) {
										PrintAttributes.MediaSize paperSize = MainActivity.getMediaSizes()[paperSizeIndex];
										targetWidthMils = paperSize.getWidthMils();
										targetHeightMils = paperSize.getHeightMils();
									}
									else {
										int customIndex = paperSizeIndex - paperSizeTotal;
										PageDimensions pageDimensions = MainActivity.getCustomPageSize(customIndex);
										// For example a 210 mm width gives 210 * 10000 / 254 =
										// 8267 mils after truncation.
										if (pageDimensions.getWidth() > 0 && pageDimensions.getHeight() > 0) {
											// millimetres to thousandths of an inch
											targetWidthMils = (int) ((double) pageDimensions.getWidth() * 10000 / 254.0);
											targetHeightMils = (int) ((double) pageDimensions.getHeight() * 10000 / 254.0);
										}
									}

									// A portrait paper size is turned landscape for a wider
									// bitmap; 8500x11000 with a 4000x3000 image becomes
									// 11000x8500.
									if (targetWidthMils < targetHeightMils) {
										if (bmpWidth > bmpHeight) {
											int tmpWidthMils = targetWidthMils;
											targetWidthMils = targetHeightMils;
											targetHeightMils = tmpWidthMils;
										}
									}

									// Mils to points at 72 per inch, rounded: 8500 * 0.072 + 0.5
									// gives 612, and 11000 gives 792.
									int targetWidth = (int) (((double) targetWidthMils * (72 / 1000.0F)) + 0.5);
									int targetHeight = (int) (((double) targetHeightMils * (72 / 1000.0F)) + 0.5);

									int desiredWidth = com.brivetia.skanapp.pdf.GPDFDocument.scaleToDpi(targetWidth, 300);
									int desiredHeight = com.brivetia.skanapp.pdf.GPDFDocument.scaleToDpi(targetHeight, 300);

									// The smaller ratio is used for both axes; a 3000-pixel-wide
									// bitmap shown 1000 pixels wide gives 3, so a crop at x = 100
									// starts at pixel 300.
									float scaleX = ((float) bmpWidth / viewWidth);
									float scaleY = ((float) bmpHeight / viewHeight);
									float scale = Math.min(scaleX, scaleY);

									// If the scaled crop reaches past the bitmap, createBitmap
									// throws and the outer catch turns the exception message into
									// the error.
									this.resultBitmap = Bitmap.createBitmap(bmp, (int) (cropX * scale), (int) (cropY * scale), (int)(cropWidth * scale), (int)(cropHeight * scale));

									pixSrc = ReadFile.readBitmap32(this.resultBitmap);

									if (pixSrc != null) {
										int srcWidth = pixSrc.getWidth();
										int srcHeight = pixSrc.getHeight();
										// Fits the crop to the desired size along its tighter
										// axis; for a 500x400 crop and 2550x3300 desired the ratio
										// is min(5.1, 8.25) = 5.1, and it is never allowed below
										// 1, so the image is never shrunk.
										float scaleRatio = (float)Math.min((double)desiredWidth / srcWidth, (double)desiredHeight / srcHeight);
										if (scaleRatio < 1.0F) {
											scaleRatio = 1.0F;
										}

										pixScaled = Scale.scaleWithoutSharpening(pixSrc, scaleRatio);
										srcWidth = pixScaled.getWidth();
										srcHeight = pixScaled.getHeight();

										// Maps view coordinates onto pixels of the image Tesseract
										// reads, so the cell rectangles from buildCells line up
										// with word rectangles.
										float scaleTotal = scale * scaleRatio;
										// Each stage recycles its input and nulls the variable
										// right away, so finally never recycles the same Pix
										// twice.
										pixGray = Convert.convertTo8(pixScaled);
										pixScaled.recycle();
										pixScaled = null;
										pixMap = AdaptiveMap.backgroundNormMorph(pixGray);
										pixGray.recycle();
										pixGray = null;
										pixMapLow = AdaptiveMap.pixContrastNorm(pixMap, 10, 15, 80, 2, 1);
										pixMap.recycle();
										pixMap = null;
										// A null binarized image ends the task with the
										// text-not-found error.
										pixThresholded = Binarize.sauvolaBinarizeTiled(pixMapLow);
										pixMapLow.recycle();
										pixMapLow = null;

										boolean gridOK = true;

										if (pixThresholded == null) {
											errorMessage = MainActivity.getString("extracted_text_not_found");
											gridOK = false;
										}
										else {
											// On init failure the API is ended and nulled, so the
											// cleanup below skips it.
											if (!tessApi.init(dataPath, languageFiles)) {
												errorMessage = MainActivity.getString("tesseract_failed");
												tessApi.end();
												tessApi = null;
												gridOK = false;
											}
											else {
												tessApi.setPageSegMode(TessBaseAPI.OEM_DEFAULT);
												if (pixThresholded == null) {
													tessApi.setImage(pixSrc);
												}
												else {
													tessApi.setImage(pixThresholded);
												}

												// Without grid lines only the full page text is
												// needed; empty text counts as a failure.
												if (this.layout == null || this.layout.hasLines() == false) {
													this.recognizedText = tessApi.getUTF8Text();
													if (this.recognizedText.isEmpty()) {
														errorMessage = MainActivity.getString("extracted_text_not_found");
														gridOK = false;
													}
												}
												else {
													this.recognizedText = tessApi.getHOCRText(TessBaseAPI.PageIteratorLevel.RIL_BLOCK);
													ResultIterator iterator = tessApi.getResultIterator();
													if (iterator == null) {
														gridOK = false;
													}
													else {
														StringBuilder text = new StringBuilder();
														// Cells must exist before the walk, because
														// placeWord matches each word against them.
														blocks = this.layout.buildCells(scaleTotal);
														iterator.begin(); // Begin
														// Block, line and word loops share one iterator,
														// each advancing it with next at its own level.
														do
														{
															// Skip blocks recognized with a confidence below 30
															if (!(iterator.confidence(TessBaseAPI.PageIteratorLevel.RIL_BLOCK) < 30)) {
																do {
																	String lineText = iterator.getUTF8Text(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE);
																	if(lineText != null)
																	{
																		if(!lineText.isEmpty()) {
																			Rect lRect = iterator.getBoundingRect(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE);
																			do {
																				String wordText = iterator.getUTF8Text(TessBaseAPI.PageIteratorLevel.RIL_WORD);
																				// A missing word becomes a space so its rectangle
																				// still gets a child in the matching cell.
																				if(wordText == null || wordText.isEmpty()) {
																					wordText = " ";

																				}
																				Rect wRect = iterator.getBoundingRect(TessBaseAPI.PageIteratorLevel.RIL_WORD);
																				placeWord(blocks, wRect, wordText);

																				lRect.contains(wRect);

																			} while (iterator.next(TessBaseAPI.PageIteratorLevel.RIL_WORD));
																		}
																	}
																} while (iterator.next(TessBaseAPI.PageIteratorLevel.RIL_TEXTLINE));
															}
														} while (iterator.next(TessBaseAPI.PageIteratorLevel.RIL_BLOCK)); // Continue while list has more items.

														// Text that fell outside every cell counts as
														// nothing found.
														int wordCount = countWords(blocks);
														if(wordCount == 0){
															errorMessage = MainActivity.getString("extracted_text_not_found");
															gridOK = false;
														}
													}
												}
											}
										}

										// The success path releases native objects itself; nulling
										// them keeps finally from releasing them again.
										if (pixSrc != null) {
											pixSrc.recycle();
											pixSrc = null;
										}
										if (pixThresholded != null) {
											pixThresholded.recycle();
											pixThresholded = null;
										}

										if (tessApi != null){
											tessApi.clear();
											tessApi.end();
											tessApi = null;
										}

										return gridOK;
									}
								}
								else {
									errorMessage = MainActivity.getString("error_file_not_found");
								}
							}
						}
						else {
							errorMessage = MainActivity.getString("ocr_language_not_installed");
						}
					}
					else {
						errorMessage = MainActivity.getString("ocr_language_not_installed");
					}
				}
			}
		}
		catch(Exception e) {
			// If the exception has no message, errorMessage stays null and showResult shows no
			// error panel.
			errorMessage = e.getMessage();
		}
		finally {
			// Runs after the return above as well; failures during cleanup are ignored.
			try {
				if (pixSrc != null) {
					pixSrc.recycle();
				}
				if (pixGray != null) {
					pixGray.recycle();
				}
				if (pixScaled != null) {
					pixScaled.recycle();
				}
				if (pixMap != null) {
					pixMap.recycle();
				}
				if (pixMapLow != null) {
					pixMapLow.recycle();
				}
				if (pixThresholded != null) {
					pixThresholded.recycle();
				}

				if (tessApi != null){
					tessApi.clear();
					tessApi.end();
					tessApi = null;
				}
			}
			catch(Exception e) {
			}
		}

		// Reached by every path that failed or stopped before recognition.
		return false;
	}

	@Override
	protected void onCancelled() {
		// stop interrupts a running recognition before the API is cleared and ended.
		try {
			if (this.tessApi != null){
				this.tessApi.stop();
				this.tessApi.clear();
				this.tessApi.end();
				this.tessApi = null;
			}
		}
		catch(Exception e) {
		}
	}

	/**
	 * The first cell whose matchesRect accepts the word receives it, at that cell's level; a word
	 * matching no cell is dropped.
	 */
	private void placeWord(ArrayList<TextBlock> blocks, Rect wordRect, String word) {
		for (TextBlock block : blocks) {
			if (block.matchesRect(wordRect)) {
				block.addChild(new TextBlock(wordRect, word, block.getLevel()));
				break;
			}
		}
	}

	/**
	 * Sums countTextBlocks over the cells; zero makes doInBackground report that no text was
	 * found.
	 */
	private int countWords(ArrayList<TextBlock> blocks){
		int wordCount = 0;

		for (TextBlock block : blocks) {
			wordCount += block.countTextBlocks();
		}
		return wordCount;
	}

	/**
	 * Consumes blocks and emits one row per level: each pass moves one block of the current level
	 * into lineBlocks, and when none is left it writes the row and moves to the next level. Cells
	 * at levels 0, 0 and 1 give two rows, and a level with no cells gives an empty row.
	 * lineCount[0] receives the number of rows.
	 */
	private String buildText(ArrayList<TextBlock> blocks, char separator, int separatorCode, int[] lineCount){
		StringBuilder text = new StringBuilder();
		ArrayList<TextBlock> lineBlocks = new ArrayList<TextBlock>();
		int levelPos = 0;
		int numLines = 0;

		while(blocks.isEmpty() == false || lineBlocks.size() > 0){
			boolean found = false;
			for(TextBlock block : blocks){
				if(block.getLevel() == levelPos) {
					// Breaking right after remove avoids iterating a list that was just modified,
					// which would throw.
					blocks.remove(block);
					lineBlocks.add(block);
					found = true;
					break;
				}
			}

			if(!found)
			{
				for(int i = 0; i < lineBlocks.size(); i++){
					TextBlock block = lineBlocks.get(i);
					if(i > 0){
						text.append((char)separatorCode);
					}
					String blockText = block.toText();
					// A cell containing the separator is wrapped in double quotes; with ',' the
					// cell 1,5 is written as "1,5".
					if(blockText.contains(String.valueOf((char)separatorCode))){
						text.append(String.format("\"%s\"", blockText));
					}
					else {
						text.append(blockText);
					}
				}
				lineBlocks.clear();
				text.append(LINE_BREAK);
				levelPos++;
				numLines++;
			}
		}

		lineCount[0] = numLines;
		return text.toString();
	}

	/**
	 * Checks directory + "tessdata/" + code + ".traineddata" for each '+'-separated code; for
	 * "eng+deu" both files must exist, and an empty language string gives false.
	 */
	public static boolean hasTrainedData(String directory, String languages){
		boolean ok = true;

		if(!languages.isEmpty()) {
			String[] langs = languages.split("\\+");
			String tessData = directory + "tessdata" + File.separator;
			for (String lang : langs) {
				String filename = String.format("%s%s%s", tessData, lang, ".traineddata");

				File file = new File(filename);
				if (!file.exists()) {
					ok = false;
					break;
				}
			}
		}
		else {
			ok = false;
		}
		return ok;
	}

	protected void updateProgress(Integer... values) {
		if(this.progressBar != null) {
			this.progressBar.setProgress(values[0]);
		}
	}

	@Override
	protected void onPreExecute(){
		if(this.progressBar != null) {
			// Indeterminate because publishProgress is never called during the work.
			this.progressBar.setIndeterminate(true);
			this.progressBar.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		updateProgress(values);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		showResult(result);
	}

	/**
	 * On success the old preview bitmap in the tag is recycled and replaced with the crop, and the
	 * text comes from buildText when grid cells exist. On failure the error panel appears only if
	 * errorMessage is set. Any exception here is ignored.
	 */
	protected void showResult(Boolean result)
	{
		try {
			if(this.progressBar != null) {
				progressBar.setProgress(0);
				progressBar.setVisibility(View.GONE);
			}

			if (result) {
				if (this.previewButton.getTag() != null) {
					Bitmap bmp = (Bitmap) this.previewButton.getTag();
					if (bmp != null && !bmp.isRecycled()) {
						bmp.recycle();
						this.previewButton.setTag(null);
					}
				}

				this.previewButton.setTag(this.resultBitmap);

				if(this.blocks == null) {
					this.outputField.setText(this.recognizedText);
				}
				else {
					// The row count is filled in by buildText but not used afterwards.
					int[] lines = new int[1];
					lines[0] = 0;
					this.outputField.setText(buildText(this.blocks, this.separator.charAt(0), this.separatorCode, lines));
				}
				this.resultPanel.setVisibility(LinearLayout.VISIBLE);
			} else {
				if (this.errorMessage != null) {
					this.errorView.setText(this.errorMessage);
					this.errorPanel.setVisibility(LinearLayout.VISIBLE);
					if (this.resultBitmap != null && !this.resultBitmap.isRecycled()) {
						this.resultBitmap.recycle();
						this.resultBitmap = null;
					}
				}
			}
		}
		catch(Exception e){
		}
	}
}
