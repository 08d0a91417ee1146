/*
 * Saves the user's interface-language choice and updates the OCR settings that depend on it, as an
 * AsyncTask. onPreExecute shows the progress bar. doInBackground first loads OCR language names
 * from the ocr_languages.txt asset. A negative index only lists the languages in the
 * languagesx.txt asset and marks the picker to reopen. Otherwise, in X mode it copies the chosen
 * language file from assets into the SkanApp/Config folder, makes sure languages.txt lists it, and
 * replaces the index with that entry's position in the file; then it saves the index, maps it to
 * an OCR language and sets the PDF OCR default. onPostExecute hides the bar and reopens the
 * picker, shows getting started, or shows mErrMsg.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;

/**
 * Save Language selection - AsyncTask (async)
 */
public class SaveLanguageSelectionAsync extends AsyncTask<Void, Integer, Boolean> {
	private static final String TAG = "SaveLanguageSltnAsync";
	
	/**
	 * May be null; every UI step checks it before use.
	 */
	private ProgressBar mPB = null;
	/**
	 * Set by a failing step; onPostExecute shows it only when the result is false and it is
	 * non-null.
	 */
	private String mErrMsg = null;
	private MainActivity mActivity = null;

	/**
	 * Negative means list X languages only. In X mode it first indexes mLanguagesX, then becomes
	 * the entry's position in languages.txt.
	 */
	private int mLanguageIdx = 0;
	/**
	 * Set only on the negative-index path; makes onPostExecute reopen a language picker on success
	 * or on a reported failure.
	 */
	private boolean mShowLanguageAgain = false;
	
	/**
	 * Created only when isX is true, so isLanguageX and the X path in doInBackground depend on
	 * that flag.
	 */
	private ArrayList<OCRLanguage> mLanguagesX = null;
	private boolean mIsX = false;
	private ArrayList<OCRLanguage> mOCRLanguages = new ArrayList<OCRLanguage>();
	/**
	 * Trimmed bracketed lines of languages.txt in file order, so a line's position is its language
	 * index; getOcrLanguageId looks entries up by that index.
	 */
	ArrayList<String> mLanguagesFile = new ArrayList<String>();
	
	/**
	 * Constructor, initialize parameters
	 * @param languageIdx
	 * @param isX
	 * @param pb
	 * @param mainActivity
	 */
	public SaveLanguageSelectionAsync(int languageIdx, boolean isX, ProgressBar pb, MainActivity mainActivity) {
		mLanguageIdx = languageIdx;
		mPB = pb;
		mIsX = isX;
		if (mIsX) {
			mLanguagesX = new ArrayList<OCRLanguage>();
		}
		mActivity = mainActivity;
	}
	
	/**
	 * Get languages.txt file and convert to list (mLanguagesFile)
	 */
	private boolean getLanguagesFile() {
		// Only lines holding both '[' and ']' are kept. Returns false when the file is missing or
		// a read fails; lines added before a failure stay in the list.
		String repoLanguagesFilePath = String.format("%s%s%s", MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Config"), File.separator, "languages.txt");
		File fLanguagesFile = new File(repoLanguagesFilePath);
		if (fLanguagesFile.exists())
		{
			BufferedReader bufferedReader = null;
			FileInputStream fin = null;
			try {
				fin = new FileInputStream(fLanguagesFile);
				bufferedReader = new BufferedReader(new InputStreamReader(fin));
				String line;
				do {
					line = bufferedReader.readLine();
					if ((line != null) && line.contains("[")  && line.contains("]")) {
						mLanguagesFile.add(line.trim());
					}
				} while (line != null);
				bufferedReader.close();
				fin.close();
				
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				AppSettings.addDebugLog(String.format("updateLanguagesFile. Ex:%s path:%s", e.getMessage(), repoLanguagesFilePath), true);
			} finally {
				if (bufferedReader != null) try { bufferedReader.close(); } catch (Exception e) { e.printStackTrace(); }
			}
		}
		return false;
	}
	
	/**
	 * update languages.txt file if needed (if file does not already contain language)
	 * @param fileName
	 * @param languageIdx receives the index of the language in languages.txt
	 */
	private boolean updateLanguagesFile(String fileName, int[] languageIdx) {
		String repoLanguagesFilePath = String.format("%s%s%s", MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Config"), File.separator, "languages.txt");
		File fLanguagesFile = new File(repoLanguagesFilePath);
		if (fLanguagesFile.exists())
		{
			FileInputStream fin = null;
			BufferedReader bufferedReader = null;
			// Starts at -1 so the first bracketed line gets index 0.
			int i = -1;
			boolean found = false;
			try {
				fin = new FileInputStream(fLanguagesFile);
				bufferedReader = new BufferedReader(new InputStreamReader(fin));
				String line;
				do {
					line = bufferedReader.readLine();
					if ((line != null) && line.contains("[")  && line.contains("]")) {
						i++;
						// Substring match; if several lines match, the last one sets the index.
						if (line.contains(fileName)) {
							languageIdx[0] = i;
							found = true;
						}
						mLanguagesFile.add(line.trim());
					}
				} while (line != null);
				bufferedReader.close();
				fin.close();
				
				// The new entry gets the next index, e.g. three existing entries leave i at 2, so
				// the appended one becomes 3.
				if (!found) {
					// if not already in file, add to file
					mLanguagesFile.add(String.format("[%s]", fileName));
					i++;
					
					FileWriter writer = null;
					BufferedWriter bufferedWriter = null;
					try {
						// Opened with append false, so the whole list, existing lines plus the new
						// one, is written back.
						writer = new FileWriter(fLanguagesFile, false);
						bufferedWriter = new BufferedWriter(writer);
						
						for (String s: mLanguagesFile) {
							writer.write(String.format("%s%s", s, System.getProperty("line.separator")));
						}
						writer.flush();
						// The index is only updated once the write succeeded; a failed write
						// returns false and leaves it unchanged.
						languageIdx[0] = i;
					} catch (IOException e) {
						e.printStackTrace();
						AppSettings.addDebugLog(String.format("updateLanguagesFile. Ex:%s path:%s", e.getMessage(), repoLanguagesFilePath), true);
						return false;
					} finally {
			            if (bufferedWriter != null) try { bufferedWriter.close(); } catch (Exception ex) { ex.printStackTrace(); }
			            if (writer != null) try { writer.close(); } catch (Exception ex) { ex.printStackTrace(); }
					}
				}
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				AppSettings.addDebugLog(String.format("updateLanguagesFile. Ex:%s path:%s", e.getMessage(), repoLanguagesFilePath), true);
			} finally {
				if (bufferedReader != null) try { bufferedReader.close(); } catch (Exception e) { e.printStackTrace(); }
			}
		}
		// A missing languages.txt returns false without setting mErrMsg.
		return false;
	}
	
	/**
	 * Builds mOCRLanguages from an asset, skipping empty lines, lines starting with '[' and lines
	 * with fewer than three tab columns; columns 0 to 2 go to the OCRLanguage constructor in
	 * order. Any exception sets mErrMsg and returns false.
	 */
	private boolean getLanguageNames(String assetFileName) {
		BufferedReader in = null;
		try {
			// each line holds at least three tab-separated columns
			InputStream is = mActivity.getApplicationContext().getAssets().open(assetFileName);

			in = new BufferedReader(new InputStreamReader(is));
			String line = "";
			while ((line = in.readLine()) != null) {
				if (line.isEmpty()) continue;
				
				if (line.startsWith("[")) continue;
				String sline[] = line.split("\t");
				if (sline.length < 3) {
					continue;
				}
				
				OCRLanguage ocrLanguage = new OCRLanguage(sline[0], sline[1], sline[2]);
				mOCRLanguages.add(ocrLanguage);					
			}
			in.close();
			return true;
		} catch (Exception e) {
			mErrMsg = e.getMessage();
		} finally {
			if (in != null) try { in.close(); } catch (IOException e) { e.printStackTrace(); }
		}
		return false;
	}
	
	/**
	 * Copies the asset named by the language's file name, one character at a time, into the config
	 * folder under the same name, replacing any existing file.
	 */
	private boolean downloadLanguageX(OCRLanguage ocrLanguage) {
		String fileName = ocrLanguage.getFileName();
		BufferedReader in = null;
		BufferedWriter out = null;
		try {
			String repoLanguagesFilePath = String.format("%s%s%s", MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Config"), File.separator, fileName);
			File fLanguagesFile = new File(repoLanguagesFilePath);
			// A read-only existing file is deleted first so the FileWriter below can create it
			// anew.
			if ((fLanguagesFile.exists()) && (!fLanguagesFile.canWrite()))
			{
				fLanguagesFile.delete();
				Log.e(TAG, String.format(
						"downloadLanguageFile. READ_ONLY file, unable to overwrite!!! %s", fileName));
			}

			InputStream is = mActivity.getApplicationContext().getAssets().open(fileName);
			in = new BufferedReader(new InputStreamReader(is));
			int c;
			
			out = new BufferedWriter(new FileWriter(fLanguagesFile));
			while( (c = in.read()) != -1){
			    out.write(c);
			}
			// The finally block closes the BufferedWriter after this return, which flushes the
			// remaining characters; a close error is only printed and the result stays true.
			return true;
		} catch (Exception e) {
			mErrMsg = String.format("downloadLanguageFile. File:%s Ex:%s", fileName, e.getMessage());
		} finally {
			if (in != null) try { in.close(); } catch (IOException e) { e.printStackTrace(); }
			if (out != null) try { out.close(); } catch (IOException e) { e.printStackTrace(); }
		}
		return false;
	}
	
	/**
	 * Reads the whole languagesx.txt asset as UTF-8, in chunks of up to 100K characters, and
	 * appends one OCRLanguage per line to mLanguagesX. Any exception sets mErrMsg and returns
	 * false.
	 */
	private boolean doDownloadAvailableLanguagesX() {
		// setup language list with fileNames for downloading
		InputStream is = null;
		InputStreamReader reader = null;
		StringWriter sWriter = null;
		try {
			final int bufLen = 1024 * 100;
			char[] buf = new char[bufLen];
			
			is = mActivity.getApplicationContext().getAssets().open("languagesx.txt");
			reader = new InputStreamReader(is, "UTF8");
			sWriter = new StringWriter();
			
			while (true) {
				int actualBufLen = reader.read( buf );
				if ( -1 == actualBufLen )
					break;
				sWriter.write(buf, 0, actualBufLen);
			}
					
			// Splits on CRLF only, so line breaks without a carriage return do not separate
			// entries.
			String datafile[] = sWriter.toString().split("\r\n");
			
			for ( String line_split : datafile )
			{
				String[] line_parts;
				line_parts = line_split.split("\t");
				if ((line_parts != null) && (line_parts.length >= 3)) {
					// Brackets are stripped from the file-name column, e.g. "[abc.txt]" becomes
					// "abc.txt".
					String fileName = line_parts[1].replaceAll("\\[", "").replaceAll("\\]", "");
					OCRLanguage ocrLanguage = new OCRLanguage(line_parts[0], fileName, line_parts[2]);
					// Only lines with three or more columns are added, so list positions, which
					// doInBackground uses as an index, count just those lines.
					mLanguagesX.add(ocrLanguage);
				}		
			}
			
		} catch (Exception e) {
			AppSettings.addDebugLog(String.format("doDownloadAvailableLanguagesX. Ex:%s ", e.getMessage()), true);
			// The message starts with the localized string error_internet_not_available.
			mErrMsg = String.format("%s %s", MainActivity.getString("error_internet_not_available"), e.getMessage());
			return false;
		} finally {
			if (reader != null) try { reader.close(); } catch (Exception e) { AppSettings.addDebugLog(String.format("doDownloadAvailableLanguagesX. reader.close(). Ex:%s", e.getMessage()), true); }
			if (sWriter != null) try { sWriter.close(); } catch (Exception e) { AppSettings.addDebugLog(String.format("doDownloadAvailableLanguagesX. writer.close(). Ex:%s", e.getMessage()), true); }
			if (is != null) try { is.close(); } catch (Exception e) { AppSettings.addDebugLog(String.format("doDownloadAvailableLanguagesX. is.close(). Ex:%s", e.getMessage()), true); }
		}

		return true;
	}
	
	/**
	 * Case-insensitive match on code; the only caller checks mIsX first, which guarantees
	 * mLanguagesX exists.
	 */
	private boolean isLanguageX(String code) {
		for(OCRLanguage ocrLanguage: mLanguagesX) {
			if (ocrLanguage.getCode().equalsIgnoreCase(code)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Maps a languages.txt index to a position in mOCRLanguages by comparing language names.
	 * Returns 22 when languages.txt can't be read or no name matches.
	 */
	private int getOcrLanguageId(int languageIdx) {
		String languageName = "";
		// load languages.txt if the index is not yet covered
		if (mLanguagesFile.size() == 0 || languageIdx >= mLanguagesFile.size()) {
			if (!getLanguagesFile()) return 22;
		}
		// Strips the brackets and the ".txt" ending, e.g. "[German.txt]" gives "German".
		languageName = mLanguagesFile.get(languageIdx).replaceAll("\\[", "").replaceAll("\\]", "").replaceAll(".txt", "");
		// look in mOCRLanguages to find language name
		for(int i=1; i<mOCRLanguages.size(); i++) {
			OCRLanguage ocrLangauge = mOCRLanguages.get(i);
			if (ocrLangauge.getName().equalsIgnoreCase(languageName)) {
				return i; // found language
			} else if ((mIsX) && (isLanguageX(ocrLangauge.getCode())) && (ocrLangauge.getName().equalsIgnoreCase(languageName))) {
				return i;
			}
		}
		return 22;
	}
	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground.
		if (mPB != null) {
			mPB.setIndeterminate(true);
			mPB.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected Boolean doInBackground(Void... nothing) {
		try {
			
			// Get Languages
			if (!getLanguageNames("ocr_languages.txt")) {
				return false;
			}
			
			// Settings stay untouched here; only mLanguagesX is filled for the picker.
			if (mLanguageIdx < 0) {
				mShowLanguageAgain = true;
				return doDownloadAvailableLanguagesX();
			}

			// One-element array so updateLanguagesFile can hand back the index it finds or
			// assigns.
			int[] languageIdx = new int[] {mLanguageIdx};
			
			if (mIsX) {
				// get languagesx.txt
				if (!doDownloadAvailableLanguagesX()) {
					return false;
				}
				// download language file
				OCRLanguage ocrLanguage = (OCRLanguage)mLanguagesX.get(mLanguageIdx);
				// mLanguageIdx here follows the order of mLanguagesX; an index outside the list
				// throws and is caught below.
				if (!downloadLanguageX(ocrLanguage)) {
					return false;
				}
				// make sure language is included in languages.txt
				if (!updateLanguagesFile(ocrLanguage.getFileName(), languageIdx)) {
					return false;
				}
				// From here on the index refers to languages.txt.
				mLanguageIdx = languageIdx[0];
			}
			// Save language
			CloudParcel cloudParcel = MainActivity.getSettingsPerm_OT(DestinationType.Smartphone);
			
			cloudParcel.setField(FieldType.LanguageIdx, String.valueOf(mLanguageIdx));

			mActivity.saveSettingsPerm_OT(cloudParcel);

			// reset Language
			mActivity.initLanguagesPerm_OT(mLanguageIdx);

			// Update Preloaded items dictionary using new language translations 
			int ocrLanguageId = getOcrLanguageId(mLanguageIdx);
			// The id was computed from this task's list but is used against the static
			// MainActivity.mOCRLanguages, which this call reloads.
			mActivity.initOCRLanguagesPerm_OT();
			
			// Out-of-range ids skip the dictionary, PDF default and OCR download steps, but the
			// language is still saved.
			if ((MainActivity.mOCRLanguages != null) && (ocrLanguageId < MainActivity.mOCRLanguages.size())) {
				OCRLanguage ocrLanguage = (OCRLanguage)MainActivity.mOCRLanguages.get(ocrLanguageId);
				mActivity.updateItemDictionary_OT("OCRDictionary", ocrLanguage.getName(), ocrLanguage.getName()); // will insert if it does not exist

				// OCR Language will default to this language, if it wasn't defined
				cloudParcel = MainActivity.getSettingsPerm_OT(DestinationType.PDF);
				if (cloudParcel != null) {
					// Only fills an empty setting, so an OCR language the user already chose is
					// kept.
					if (cloudParcel.getField(FieldType.OCRLanguagesCSV).isEmpty()) {
						cloudParcel.setField(FieldType.OCRLanguagesCSV, ocrLanguage.getName());
						mActivity.saveSettingsPerm_OT(cloudParcel);
					}
				}
				
				// make sure OCR engine is downloaded
				while (mActivity.mCloudTransferService == null) {
					// Polls every DELAY_SOUND_MSEC with no timeout, so this thread waits until the
					// service is set.
					Thread.sleep(MainActivity.DELAY_SOUND_MSEC);
				}
				mActivity.downloadOCRLanguagesIfMissing_MOT(true, false);
			}
			
			// New install?
			if (MainActivity.IS_NEW_INSTALLATION) {
				MainActivity.IS_NEW_INSTALLATION = false;
			}
		} catch (Exception e) {
			// Any exception ends the task with false and its message shown by onPostExecute.
			mErrMsg = e.getMessage();
			return false;
		}
		return true;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		// progress[0] becomes the bar's value.
		if (mPB != null) {
			mPB.setProgress(progress[0]);
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// Runs on the UI thread after doInBackground.
		if (mPB != null) {
			mPB.setProgress(0);
			mPB.setVisibility(View.GONE);
		}
		if (result)
		{
			// After a list-only run, mLanguagesX goes to the X language picker.
			if (mShowLanguageAgain) {
				mActivity.doSelectUILanguageX_MT(mLanguagesX);
			} else if (MainActivity.SHOW_HOW2USE) {
				mActivity.doShowGettingStarted_MT();
			}
		} else {
			// A failure with no message shows nothing and does not reopen the picker.
			if (mErrMsg != null) {
				mActivity.showMessage(mErrMsg);
				
				if (mShowLanguageAgain) {
					mActivity.doSelectUILanguage_MT();
				}
			}
		}
	}
}
