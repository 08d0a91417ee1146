/*
 * Loads a language list from a bundled text asset on a background thread, then shows it in a
 * spinner. onPreExecute shows an indeterminate progress bar. doInBackground parses the asset into
 * ScanSession entries, builds the spinner's name list with a blank first item, and records each
 * name's URL in the shared static MainActivity.languageUrls map. onPostExecute runs on the UI
 * thread and hides the bar. On success it replaces the spinner's adapter, swaps the label for the
 * spinner and opens its dropdown; on failure it shows the stored error message through the
 * activity.
 */
package com.brivetia.skanapp;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;

public class LanguageListLoader extends AsyncTask<Void, Integer, Boolean> {

    private static final String TAG = "GetLanguageXAsync";
    private ProgressBar progressBar;
    private String errorMessage;
    private MainActivity activity;
    private Spinner spinner;
    private TextView label;
    private ArrayAdapter<String> adapter;
    private ArrayList<String> languageNames;
    /**
     * Parsed rows from the asset in file order; downloadLanguageList fills them before
     * doInBackground builds the name list from them.
     */
    private ArrayList<ScanSession> languageEntries;

    public LanguageListLoader(Spinner langSpinner, TextView lLabel,
                              ArrayAdapter<String> anAdapter,
                              ProgressBar bar, MainActivity act)
    {
        progressBar = null; errorMessage = null; activity = null; spinner = null; label = null; adapter = null;
        languageNames = new ArrayList<String>();
        languageEntries = new ArrayList<ScanSession>();

        progressBar = bar;
        activity = act;
        spinner = langSpinner;
        label = lLabel;
        adapter = anAdapter;
    }


    /**
     * Reads the whole asset as UTF-8 text through a 100 K char buffer and splits it into lines on
     * CRLF. Each line with at least three tab-separated fields becomes a ScanSession of id,
     * bracket-stripped name and URL, and shorter lines are skipped. Returns false and sets
     * errorMessage if opening or reading fails.
     */
    private boolean downloadLanguageList()
    {
        InputStreamReader ir = null; StringWriter sw = null; InputStream is = null;
        AssetManager assetManager;
        try
        {
            char[] buffer = new char[100 * 1024];
            int read = -1;
            assetManager = activity.getApplicationContext().getAssets();
            is = assetManager.open("languagesx.txt");
            ir = new InputStreamReader(is, "UTF8");
            sw = new StringWriter();
            while (-1 != (read = ir.read(buffer))) sw.write(buffer, 0, read);
            String lstr = sw.toString();
            String[] lparts = lstr.split("\r\n");
            for (String i:lparts)
            {
                // Each line: id, [name], download url, separated by tabs
                String[] parts = i.split("\t");
                if (parts != null && parts.length >= 3)
                {
                    String tIdx = parts[0];
                    // The escapes are needed because [ and ] are regex metacharacters; brackets
                    // are removed anywhere in the field, so "[English]" becomes "English".
                    String tName = parts[1].replaceAll("\\[", "");
                    tName = tName.replaceAll("\\]", "");
                    String tUrl = parts[2];
                    ScanSession sc = new ScanSession(tIdx, tName, tUrl);
                    languageEntries.add(sc);
                }
            }
            return true;
        }
        catch (Exception ex)
        {
            AppUtils.logError(String.format("doDownloadAvailableLanguagesX. Ex:%s ", ex.getMessage()), true);
            errorMessage = String.format("%s %s", MainActivity.getLocalizedString("error_internet_not_available"), ex.getMessage());
            return false;
        }
        finally {
            if (ir != null) try { ir.close(); } catch (Exception iex) {
                AppUtils.logError(String.format("doDownloadAvailableLanguagesX. reader.close(). Ex:%s",iex.getMessage()), true);
            }
            if (sw != null) try { sw.close(); } catch (Exception iex) {
                AppUtils.logError(String.format("doDownloadAvailableLanguagesX. writer.close(). Ex:%s",iex.getMessage()), true);
            }
            if (is != null) try { is.close(); } catch (Exception iex) {
                AppUtils.logError(String.format("doDownloadAvailableLanguagesX. is.close(). Ex:%s",iex.getMessage()), true);
            }
        }
    }


    @Override
    protected Boolean doInBackground(Void... params) {

        try {
            boolean languagesLoaded = downloadLanguageList();
            if (!languagesLoaded) return false;

            // The blank item never gets an entry in languageUrls, because blank names are skipped
            // below.
            languageNames.add("");  // Empty first entry
            // Fill the list of names and the map of names to urls
            for (ScanSession aLang:languageEntries) {
                if (aLang.getName().isEmpty()) continue;
                languageNames.add(aLang.getName());
                // The map is static and shared, so a repeated name overwrites the earlier URL,
                // while the name is still added to the list a second time.
                MainActivity.languageUrls.put(aLang.getName(), aLang.getUrl());
            }
            return true;
        } catch (Exception ex) {
            // Exceptions without a message fall back to a localized generic error text.
            errorMessage = (ex.getMessage() == null ? MainActivity.getLocalizedString("error_get_languagesx") : ex.getMessage());
            return false;
        }
    }

    protected void onProgressUpdate(Integer... progress) {
        if (progressBar != null) progressBar.setProgress(progress[0]);
    }

    protected void onPreExecute() {
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the UI thread, so touching views here is allowed; result is never null because
     * doInBackground returns only true or false.
     */
    protected void onPostExecute(final Boolean result) {
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
        }
        if (result) {
            // A new adapter replaces the one given to the constructor. Both row views are styled
            // white on black at MainActivity.fontSize on every call, because super may hand back a
            // reused convertView.
            adapter = new ArrayAdapter<String>(activity.appContext,
                    android.R.layout.simple_spinner_item, languageNames.toArray(new String[0])) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = super.getView(position, convertView, parent);
                    TextView tv = (TextView)v;
                    tv.setBackgroundColor(Color.BLACK);
                    tv.setTextColor(Color.WHITE);
                    tv.setTypeface(null, Typeface.NORMAL);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSize);
                    return v;
                }

                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    View v = super.getDropDownView(position, convertView, parent);
                    TextView tv = (TextView) v;
                    tv.setBackgroundColor(Color.BLACK);
                    tv.setTextColor(Color.WHITE);
                    tv.setTypeface(null, Typeface.NORMAL);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, MainActivity.fontSize);
                    // The currently selected row is drawn bold in the activity's accent colour so
                    // it stands out in the open list.
                    if (position == spinner.getSelectedItemPosition()) {
                        tv.setTextColor(Color.parseColor(activity.getAccentColor(activity.appContext)));
                        tv.setTypeface(null, Typeface.BOLD);
                    }
                    return v;
                }
            };
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            label.setVisibility(View.GONE);
            spinner.setVisibility(View.VISIBLE);
            spinner.setTag(true);
            // performClick opens the dropdown at once, so the user sees the list without a second
            // tap.
            spinner.performClick();
        } else {
            if (errorMessage != null) {
                activity.showMessage(errorMessage);
            }
        }
    }
}
