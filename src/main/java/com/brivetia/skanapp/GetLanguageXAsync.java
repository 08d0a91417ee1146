/*
 * Loads the list of OCR languages from the bundled languagesx.txt asset on a background thread and
 * shows it in a spinner. doInBackground parses the asset into OCRLanguage objects, then builds the
 * display list and fills MainActivity.mHTLanguageNameFile from each name to its file name.
 * onPostExecute runs on the UI thread: it installs a new adapter, replaces the text view with the
 * spinner and opens it. Both lists are written in the background step and read only after it
 * finishes. On failure the stored error message is shown instead.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;

public class GetLanguageXAsync extends AsyncTask<Void, Integer, Boolean>
{
    private ProgressBar mPB = null;
    private String mErrMsg = null;
    private MainActivity mActivity = null;
    private Spinner mSpinner = null;
    private TextView mTV = null;
    private ArrayAdapter<String> mAdp = null;
    private ArrayList<String> mLanguages = new ArrayList<String>();
    private ArrayList<OCRLanguage> mLanguagesX = new ArrayList<OCRLanguage>();
    private static final String TAG = "GetLanguageXAsync";

    public GetLanguageXAsync(Spinner sp, TextView tvLanguagesX, ArrayAdapter<String> _adp, ProgressBar pb, MainActivity activity)
    {
        mPB = pb;
        mActivity = activity;
        mSpinner = sp;
        mTV = tvLanguagesX;
        mAdp = _adp;
    }

    /**
     * Reads the whole asset as UTF-8 through a buffer of 100 * 1024 chars, then splits it into
     * rows of tab-separated fields. Rows with fewer than three fields are skipped. Each remaining
     * row passes its first field, its second field with square brackets removed, and its third
     * field to OCRLanguage. Any exception is logged, stored as the user message and reported as
     * false.
     */
    private boolean doDownloadAvailableLanguageNamesX()
    {
        InputStream is = null;
        InputStreamReader isReader = null;
        StringWriter responseString = null;
        final int BUFFER_SIZE = 100 * 1024;
        char buffer[] = new char[BUFFER_SIZE];

        try
        {
            is = mActivity.getApplicationContext().getAssets().open("languagesx.txt");
            isReader = new InputStreamReader(is, "UTF8");

            int read = 0;
            responseString = new StringWriter();
            while (-1 != (read = isReader.read(buffer)))
            {
                responseString.write(buffer, 0, read);
            }

            // Parse languages
            String languagesString = responseString.toString();
            // Rows must end in CRLF. With bare LF line ends the whole file becomes a single row.
            String[] rows = languagesString.split("\r\n");

            for(String r : rows)
            {
                String[] values = r.split("\t");
                if (values != null && values.length >= 3)
                {
                    // The brackets are escaped because replaceAll takes a regular expression, so
                    // "[x]" becomes "x".
                    String languageName = values[1].replaceAll("\\[", "").replaceAll("\\]", "");
                    OCRLanguage ocrLanguage = new OCRLanguage(values[0], languageName, values[2]);
                    mLanguagesX.add(ocrLanguage);
                }
            }

            return true;
        }
        catch (Exception ex)
        {
            AppSettings.addDebugLog(String.format("doDownloadAvailableLanguagesX. Ex:%s ", ex.getMessage()), true);
            mErrMsg = String.format("%s %s", MainActivity.getString("error_internet_not_available"), ex.getMessage());
            return false;
        }
        finally
        {
            // Each close has its own try, so a failure on one is logged and the other closes still
            // run.
            if (isReader != null)
            {try {isReader.close();} catch(Exception e) {AppSettings.addDebugLog(String.format("doDownloadAvailableLanguagesX. reader.close(). Ex:%s", e.getMessage()), true);}}
            if (responseString != null)
            {try {responseString.close();} catch(Exception e) {AppSettings.addDebugLog(String.format("doDownloadAvailableLanguagesX. writer.close(). Ex:%s", e.getMessage()), true);}}
            if (is != null)
            {try {is.close();} catch(Exception e) {AppSettings.addDebugLog(String.format("doDownloadAvailableLanguagesX. is.close(). Ex:%s", e.getMessage()), true);}}
        }
    }

    /**
     * Stops early if the asset could not be read. The display list starts with an empty entry, so
     * the spinner's first choice is blank. Languages with an empty name are left out of both the
     * list and the shared table.
     */
    protected Boolean doInBackground(Void... params)
    {
        try
        {
            boolean rc = doDownloadAvailableLanguageNamesX();
            if (!rc) return false;

            mLanguages.add("");
            for(OCRLanguage l : mLanguagesX)
            {
                String langName = l.getName();
                if (langName.isEmpty())
                    continue;

                mLanguages.add(l.getName());
                // Writes to a static table on MainActivity from the worker thread.
                MainActivity.mHTLanguageNameFile.put(l.getName(), l.getFileName());
            }

            return true;
        }
        catch (Exception e)
        {
            // Falls back to a localised text when the exception carries no message.
            mErrMsg = e.getMessage() == null ? MainActivity.getString("error_get_languagesx") : e.getMessage();
            return false;
        }
    }

    protected void onProgressUpdate(Integer... progress)
    {
        if (mPB != null)
            mPB.setProgress(progress[0]);
    }

    @Override
    protected void onPreExecute() {
        if (mPB != null)
        {
            mPB.setIndeterminate(true);
            mPB.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        if (mPB != null)
        {
            mPB.setProgress(0);
            mPB.setVisibility(View.GONE);
        }

        if (result)
        {
            // A new adapter replaces the one passed to the constructor, so the caller's adapter
            // object is not filled.
            mAdp = new ArrayAdapter<String>(mActivity.getApplicationContext(), android.R.layout.simple_spinner_item, mLanguages.toArray(new String[0]));
            mAdp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSpinner.setAdapter(mAdp);
            mTV.setVisibility(View.GONE);
            mSpinner.setVisibility(View.VISIBLE);

            // Tag the spinner and open its drop-down list
            mSpinner.setTag(true);
            mSpinner.performClick();
            return;
        }
        else
        {
            if (mErrMsg != null)
                mActivity.showMessage(mErrMsg);
        }
    }
}
