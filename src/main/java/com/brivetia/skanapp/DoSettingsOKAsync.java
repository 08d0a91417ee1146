/*
 * Applies the settings screen's OK action off the UI thread and then updates the camera preview on
 * the UI thread. For a Smartphone parcel, doInBackground removes deleted languages from
 * languages.txt and deletes their files and guide files. It then copies a newly chosen language
 * file from the app assets into the config folder if it is missing, registers it in languages.txt
 * and re-initializes the languages before saving all settings. For a Computer parcel it splits the
 * account field and asks the cloud transfer service for host connection state and the active
 * connection count. Results go into fields (mErrMsg, mLanguageChanged, mIsComputerConnected,
 * mComputerConnectedCount) that onPostExecute reads after doInBackground finishes, either to
 * refresh the preview or to show the error.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;

public class DoSettingsOKAsync extends AsyncTask<Void, Integer, Boolean> {
    private final static String TAG = "DoSettingsOKAsync";

    private ProgressBar mPB = null;
    /**
     * Set by the helper methods and by doInBackground when a step fails, and shown by
     * onPostExecute only when the task returns false and this is not null.
     */
    private String mErrMsg = null;

    private MainActivity mActivity = null;
    private CloudParcel mCP;
    /**
     * Index the new language should take in the language list; doInBackground replaces it with the
     * appended position when addToLanguagesFileIfNeeded adds a new entry.
     */
    private int mLanguageIdx2Init = -1;
    private String mLanguageFileName2Init = "";
    /**
     * Filled only on the Computer path and read in onPostExecute, which runs after doInBackground
     * returns.
     */
    private boolean mIsComputerConnected = false;
    private int mComputerConnectedCount = 0;
    /**
     * True only after a language was initialized, so onPostExecute knows to refresh the
     * getting-started steps.
     */
    private boolean mLanguageChanged = false;
    private ArrayList<String> mLanguageFiles2Delete = new ArrayList<String>();
    /**
     * Stored in MainActivity.mLanguage under "languages" each time updateLanguagesFile writes
     * languages.txt successfully; an empty value leaves the stored choice unchanged.
     */
    private String mUpdateLanguageChoiceOnSuccess = "";

    /**
     * The deletion list is copied into this task's own list, so later changes to the caller's list
     * do not affect it. pb may be null; every progress bar access checks for that.
     */
    public DoSettingsOKAsync(CloudParcel cp, int liIdx2Init, String languageFileName2Init, ArrayList<String> LL2Delete, String newLanguage, ProgressBar pb, MainActivity activity) {
        mCP = cp;
        mLanguageIdx2Init = liIdx2Init;
        mLanguageFileName2Init = languageFileName2Init;
        mLanguageFiles2Delete.addAll(LL2Delete);
        mUpdateLanguageChoiceOnSuccess = newLanguage;

        mPB = pb;
        if (mPB != null) mPB.setIndeterminate(true);

        mActivity = activity;
    }

    /**
     * Returns true only when the whole stream was copied, and on any exception it sets mErrMsg.
     * The bytes come from url.openStream(), not from the given connection.
     */
    private boolean doDownloadUrl(InputStream is, URL url, HttpURLConnection urlConnection, String outFileName)
    {
        // Download into a temporary file that is renamed to outFileName only after a complete transfer
        boolean bSuccess = false;
        DataInputStream dis = null;
        FileOutputStream fos = null;

        final String tmpFileName = String.format("%s.temp", outFileName);
        try {
            int contentLength = urlConnection.getContentLength();

            byte[] data = new byte[8192];
            int count;

            dis = new DataInputStream(url.openStream());
            fos = new FileOutputStream(new File(tmpFileName));
            // read returns -1 at end of stream, which ends the loop; the full 8192-byte buffer is
            // reused for each chunk.
            while((count = dis.read(data)) > 0)
            {
                fos.write(data, 0, count);
            }

            bSuccess = true;
        }
        catch(Exception ex)
        {
            AppSettings.addDebugLog(String.format("doDownloadUrl. Ex:%s path:%s", ex.getMessage(), outFileName), true);
            mErrMsg = String.format("%s %s", MainActivity.getString("error_number"), ex.getMessage() == null ? "" : ex.getMessage());
        }
        finally {
            if (dis != null)
            {
                try {
                    dis.close();
                }
                catch (Exception exs)
                {
                    AppSettings.addDebugLog(String.format("doDownloadUrl. dis.close(). Ex:%s", exs.getMessage()), true);
                }
                dis = null;
            }

            if (fos != null)
            {
                try {
                    fos.close();
                }
                catch (Exception exs)
                {
                    AppSettings.addDebugLog(String.format("doDownloadUrl. fos.close(). Ex:%s", exs.getMessage()), true);
                }
                fos = null;
            }

            // The rename happens only after both streams are closed, so outFileName never receives
            // a partly written file.
            if (bSuccess) {
                // success
                File outFile = new File(outFileName);
                File tmpFile = new File(tmpFileName);
                tmpFile.renameTo(outFile);
            }

            // Runs whether the transfer worked or not. After a failed transfer, or a failed
            // rename, this removes the leftover temp file.
            try {
                File tmpFile = new File(tmpFileName);
                if (tmpFile.exists()) {
                    tmpFile.delete();
                }
            }
            catch (Exception exd)
            {
                AppSettings.addDebugLog(String.format("doDownloadUrl. failed to delete temp file:%s Ex:%s", tmpFileName, exd.getMessage()), true);
            }
        }

        return bSuccess;
    }
    /**
     * Copies the named file from the app's assets into the SkanApp/Config folder, one character at
     * a time through a reader and writer, so the text passes through the default charset. Returns
     * false and sets mErrMsg on any exception.
     */
    private boolean downloadLanguageFile(String languageFileName)
    {
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try {
            final String fileName = String.format("%s%s%s", MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Config"),
                                      File.separator, languageFileName);
            File out = new File(fileName);
            // A file that exists but cannot be written is deleted first, so that the FileWriter
            // below can create it again.
            if (out.exists())
            {
                if (!out.canWrite())
                {
                    out.delete();
                    // READ_ONLY file, unable to overwrite!!!
                    Log.e(TAG, String.format("downloadLanguageFile. READ_ONLY file, unable to overwrite!!! %s", languageFileName));
                }
            }

            InputStream is = mActivity.getApplicationContext().getAssets().open(languageFileName);
            reader = new BufferedReader(new InputStreamReader(is));
            writer = new BufferedWriter(new FileWriter(out));

            int ch;
            while ((ch = reader.read()) != -1) {
                writer.write(ch);
            }
        } catch (Exception ex) {
            mErrMsg = String.format("downloadLanguageFile. File:%s Ex:%s", languageFileName, ex.getMessage());
            return false;
        }
        finally
        {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Overwrites fileName with one bracketed entry per line; for example ["en.txt","de.txt"]
     * becomes "[en.txt]" and "[de.txt]" on two lines. Both the add and remove paths end here, so
     * the language choice is stored only after a successful write.
     */
    private boolean updateLanguagesFile(ArrayList<String> LL, String fileName)
    {
        boolean bSuccess = false;
        BufferedWriter writer = null;
        try {
            File out = new File(fileName);
            writer = new BufferedWriter(new FileWriter(out, false));
            for(String s: LL) {
                writer.append(String.format("[%s]", s));
                writer.append(System.getProperty("line.separator"));
            }
            bSuccess = true;
            if (!mUpdateLanguageChoiceOnSuccess.isEmpty())
            {
                MainActivity.mLanguage.put("languages", mUpdateLanguageChoiceOnSuccess);
            }
        } catch (IOException ex) {
            AppSettings.addDebugLog(String.format("updateLanguagesFile. Ex:%s", ex.getMessage()), true);
            mErrMsg = String.format("%s %s", MainActivity.getString("error_number"), ex.getMessage() == null ? "" : ex.getMessage());
        }
        finally
        {
           if (writer != null)
           {
               try
               {
                   writer.close();
               }
               catch (IOException ioex)
               {
                   ioex.printStackTrace();
               }
           }
        }
        return bSuccess;
    }

    /**
     * Returns true when the name is already listed or was appended and the file rewritten. When
     * appended, indexFound[0] receives its position. If languages.txt does not exist, bSuccess
     * stays false and the method returns false without setting mErrMsg.
     */
    private boolean addToLanguagesFileIfNeeded(String languageFileName, int [] indexFound)
    {
        boolean bSuccess = false;
        try {
            ArrayList<String> LL = new ArrayList<>();
            boolean bFound = false;

            final String fileName = String.format("%s%s%s", MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Config"),
                                      File.separator, "languages.txt");
            File f = new File(fileName);
            if (f.exists()) {

                FileInputStream fstream = null;
                BufferedReader br = null;
                try {
                    fstream = new FileInputStream(f);
                    br = new BufferedReader(new InputStreamReader(fstream));
                    String strLine;
                    //Read File Line By Line to see if already listed

                    do {
                        // Only lines holding both brackets count as entries; other lines are not
                        // kept in LL, so they disappear if the file is rewritten.
                        if ((strLine = br.readLine()) != null) {
                            if (strLine.contains("[") && strLine.contains("]")) {
                                 strLine = strLine.replaceAll("\\[", "").replaceAll("\\]", "").trim();
                                // The match ignores case and stops reading at once. LL is then
                                // incomplete, but it is only written back when nothing was found.
                                if (strLine.equalsIgnoreCase(languageFileName)) {
                                    bFound = true;
                                    break;
                                } else {
                                    LL.add(strLine);
                                }
                            }
                        }
                    } while (strLine != null);

                    // no more to read, add here
                    if (!bFound) {
                        // Example: with entries [en.txt] and [de.txt], adding fr.txt gives LL =
                        // en.txt, de.txt, fr.txt and indexFound[0] = 2.
                        LL.add(languageFileName);
                        indexFound[0] = LL.size() - 1;
                    }
                    // success
                    br.close();
                    br = null;
                    fstream.close();
                    fstream = null;
                    bSuccess = true;
                }
                catch (IOException e) {
                    e.printStackTrace();
                    bSuccess = false;
                    AppSettings.addDebugLog(String.format("addToLanguagesFileIfNeeded. Ex:%s", e.getMessage()), true);
                    mErrMsg = String.format("%s %s", MainActivity.getString("error_number"), e.getMessage() == null ? "" : e.getMessage());
                }
                finally
                {
                    if (br != null)
                    {
                        try
                        {
                            br.close();
                        }
                        catch (Exception br_ex)
                        {
                            AppSettings.addDebugLog(String.format("addToLanguagesFileIfNeeded. Ex:%s", br_ex.getMessage()), true);
                        }
                    }
                    if (fstream != null)
                    {
                        try
                        {
                            fstream.close();
                        }
                        catch (Exception br_ex)
                        {
                            AppSettings.addDebugLog(String.format("addToLanguagesFileIfNeeded. Ex:%s", br_ex.getMessage()), true);
                        }
                    }
                }
            }

            // Nothing is rewritten when the name was already present, so indexFound stays at the
            // caller's -1.
            if (bSuccess && !bFound) {
                bSuccess = updateLanguagesFile(LL, fileName);
            }
        }
        catch (Exception ex)
        {
            AppSettings.addDebugLog(String.format("addToLanguagesFileIfNeeded. Ex:%s", ex.getMessage()), true);
            mErrMsg = String.format("%s %s", MainActivity.getString("error_number"), ex.getMessage() == null ? "" : ex.getMessage());
        }
        return bSuccess;
    }

    /**
     * Rewrites languages.txt without the given names and returns the result of that write. Returns
     * false if the file does not exist or reading fails.
     */
    private boolean removeFromLanguagesFile(ArrayList<String> LL2Delete)
    {
        try {
            final String fileName = String.format("%s%s%s", MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Config"),
                                      File.separator, "languages.txt");
            ArrayList<String> LL = new ArrayList<>();
            HashSet<String> HL2D = new HashSet<>();
            for(String s: LL2Delete)
            {
                // Names to delete are trimmed, but the file lines below only lose their brackets
                // and are not trimmed. The exact, case-sensitive HashSet lookup therefore misses
                // entries with extra spaces inside the brackets.
                HL2D.add(String.format("%s", s.trim()));

            }

            File f = new File(fileName);
            if (f.exists()) {

                FileInputStream fstream;
                try {
                    fstream = new FileInputStream(f);

                    BufferedReader br = new BufferedReader(new InputStreamReader(fstream));
                    String strLine;
                    //Read File Line By Line, keeping entries not marked for deletion

                    do {
                        if ((strLine = br.readLine()) != null) {
                            if (strLine.contains("[") && strLine.contains("]")) {
                                // Example: deleting de.txt from a file holding [en.txt] and
                                // [de.txt] leaves LL = en.txt, which is written back as [en.txt].
                                strLine = strLine.replaceAll("\\[", "").replaceAll("\\]", "");
                                if (!HL2D.contains(strLine)) {
                                    LL.add(strLine);
                                }
                            }
                        }
                    } while (strLine != null);

                    br.close();
                    fstream.close();

                    // Returning here skips the final return false, so the outcome is the success
                    // of the rewrite.
                    return updateLanguagesFile(LL, fileName);

                } catch (IOException e) {
                    e.printStackTrace();
                    AppSettings.addDebugLog(String.format("removeFromLanguagesFile. Ex:%s", e.getMessage()), true);
                    mErrMsg = String.format("%s %s", MainActivity.getString("error_number"), e.getMessage() == null ? "" : e.getMessage());
                }
            }
        }
        catch (Exception ex)
        {
            AppSettings.addDebugLog(String.format("removeFromLanguagesFile. Ex:%s", ex.getMessage()), true);
            mErrMsg = String.format("%s %s", MainActivity.getString("error_number"), ex.getMessage() == null ? "" : ex.getMessage());
        }
        return false;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try
        {
            // Returning true means every step of the chosen branch finished; a false from any step
            // stops the branch at once and keeps the message in mErrMsg.
            switch (mCP.getType())
            {
                case Smartphone:
                {
                    if (mLanguageFiles2Delete.size() > 0)
                    {
                        // The list file is updated before any language file is deleted, so a
                        // failed rewrite leaves all files in place.
                        if (!removeFromLanguagesFile(mLanguageFiles2Delete)) return false;
                    }

                    // Each deleted language loses both its own file and its user guide file from
                    // the config folder; files that are already gone are skipped.
                    for(String s: mLanguageFiles2Delete)
                    {
                        final String fileName = String.format("%s%s%s", MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Config"),
                                File.separator, s);
                        final String guideFileName = String.format("%s%s%s", MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Config"),
                                File.separator, MainActivity.getUserGuideByOCRFileName(s));
                        File out = new File(fileName);
                        if (out.exists()) {
                            out.delete();
                        }
                        if (!guideFileName.isEmpty())
                        {
                            File g_out = new File(guideFileName);
                            if (g_out.exists()) {
                                g_out.delete();
                            }
                        }
                    }

                    // Negative value means no download, otherwise value is index of new item
                    if (mLanguageIdx2Init >= 0) {

                        final String fileName = String.format("%s%s%s", MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Config"),
                                File.separator, mLanguageFileName2Init);
                        File out = new File(fileName);
                        // The asset is copied only when the file is not there yet, so an existing
                        // copy is kept as it is.
                        if (!out.exists()) {
                            if (!downloadLanguageFile(mLanguageFileName2Init)) return false;
                        }

                        int[] LIdxFound = new int[]{-1};
                        if (!addToLanguagesFileIfNeeded(mLanguageFileName2Init, LIdxFound)) return false;

                        // A value above -1 means the name was newly appended, so its position in
                        // the list replaces the index the caller passed in.
                        if (LIdxFound[0] > -1) {
                            mLanguageIdx2Init = LIdxFound[0]; // new index
                        }

                        mActivity.initLanguagesPerm_OT(mLanguageIdx2Init);
                        mLanguageChanged = true;
                    }

                    // The parcel and the current MainActivity static flags are saved under fixed
                    // keys; the key strings must match the names used when these settings are read
                    // back.
                    mActivity.saveSettingsPerm_OT(mCP);

                    mActivity.saveSettingBOOL_OT("ScanAndSendStatus", MainActivity.SCAN_AND_SEND);
                    mActivity.saveSettingBOOL_OT("ShowARButtonStatus", MainActivity.SHOW_AR_BUTTON);
                    mActivity.saveSettingBOOL_OT("KeepScreenOnStatus", MainActivity.KEEP_SCREEN_ON);
                    mActivity.saveSettingBOOL_OT("TakeAudioFocusStatus", MainActivity.TAKE_AUDIO_FOCUS);
                    mActivity.saveSettingBOOL_OT("ShowTimerButtonStatus", MainActivity.SHOW_TIMER_BUTTON);
                    mActivity.saveSettingINT_OT("TimerSeconds", MainActivity.TIMER_SECONDS);
                    mActivity.saveSettingBOOL_OT("ToolbarAtTop", MainActivity.TOOLBAR_ON_TOP);
                    mActivity.saveSettingBOOL_OT("ShowBullseye", MainActivity.SHOW_BULLSEYE);
                    mActivity.saveSettingBOOL_OT("BitmapRotate180", MainActivity.BITMAP_ROTATE_180);
                    mActivity.saveSettingINT_OT("TrimVPixels", MainActivity.TRIM_V_PIXELS);
                    mActivity.saveSettingINT_OT("TrimHPixels", MainActivity.TRIM_H_PIXELS);

                    mActivity.saveSettingBOOL_OT(MainActivity.SETTING_CURRENT_AUTO_PERSPECTIVE_STATUS_ON_OFF, MainActivity.CURRENT_AUTO_PERSPECTIVE_STATUS_ON_OFF);

                    break;
                }
                case Computer:
                {
                    String accountId = "";
                    String accountKey = "";

                    // The account field holds an id and key separated by a comma. For example
                    // "abc,xyz" gives id abc and key xyz, while "abc" alone leaves the key empty.
                    final String account = mCP.getField(FieldType.Account);
                    if (!account.isEmpty())
                    {
                        String [] LL = account.split(",");
                        if (LL != null && LL.length > 0)
                        {
                            accountId = LL[0];
                            if (LL.length > 1)
                            {
                                accountKey = LL[1];
                            }
                        }
                    }

                    // Without a key the host is not queried and mIsComputerConnected stays false,
                    // but the connection count below is still read.
                    if (!accountKey.isEmpty())
                    {
                        mIsComputerConnected = mActivity.mCloudTransferService.isHostConnected(accountId, accountKey);
                    }

                    mComputerConnectedCount = mActivity.mCloudTransferService.getActiveConnectionCount();
                    break;
                }
            }
            return true;

        }
        catch (Exception ex)
        {
            // getMessage can be null, and then onPostExecute shows no message for this failure.
            mErrMsg = ex.getMessage();
            return false;
        }
    }

    protected void onProgressUpdate(Integer... progress) {
        // Applies only the first value passed.
        if (mPB != null) mPB.setProgress((progress[0]));
    }

    @Override
    protected void onPreExecute() {
        if (mPB != null) {
            mPB.setIndeterminate(true);
            mPB.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // The bar is reset and hidden whatever the result.
        if (mPB != null) {
            mPB.setProgress(0);
            mPB.setVisibility(View.GONE);
        }

        if (aBoolean)
        {
            switch (mCP.getType())
            {
                case Smartphone:
                {
                    final Handler handler = new Handler();
                    // The preview may not be ready yet, so the runnable posts itself again every
                    // DELAY_SOUND_MSEC until both the preview and its overlay exist. The Handler
                    // is created in onPostExecute, so the runnable runs on the UI thread.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mActivity.mPreview != null && mActivity.mPreview.getPreviewOverlay() != null) {
                                // Focus is refreshed only when the device supports continuous
                                // focus and the preview's current mode differs from the
                                // DO_CONTINUOUS_PICTURE_FOCUS setting, for example continuous
                                // focus is on but the setting is now off.
                                if (mActivity.mPreview.isCapable2DoContinuousFocus() &&
                                    ((mActivity.mPreview.isContinuousFocus() && !MainActivity.DO_CONTINUOUS_PICTURE_FOCUS) ||
                                     (!mActivity.mPreview.isContinuousFocus() && MainActivity.DO_CONTINUOUS_PICTURE_FOCUS))) {

                                    mActivity.mPreview.refreshCanDoContinuousFocus();
                                }

                                // Resumes AR monitoring, redraws the overlay and applies the saved
                                // keep-screen-on flag once the preview can take them.
                                mActivity.mPreview.suspendARMonitoring(false);
                                mActivity.mPreview.invalidateOverlay();
                                mActivity.mPreview.setKeepScreenOn(MainActivity.KEEP_SCREEN_ON);
                            } else {
                                handler.postDelayed(this, MainActivity.DELAY_SOUND_MSEC);
                            }
                        }
                    }, MainActivity.DELAY_SOUND_MSEC);
                    break;
                }
                case Computer:
                {
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mActivity.mPreview != null && mActivity.mPreview.getPreviewOverlay() != null) {
                                // Passes on the state read in doInBackground; it uses the same
                                // wait-and-retry loop as the Smartphone branch.
                                mActivity.mPreview.onHostConnectionChanged(mIsComputerConnected, mComputerConnectedCount);
                            } else {
                                handler.postDelayed(this, MainActivity.DELAY_SOUND_MSEC);
                            }
                        }
                    }, MainActivity.DELAY_SOUND_MSEC);
                    break;
                }
            }
            // Runs right away and does not wait for the delayed preview update above.
            if (mLanguageChanged) {
                mActivity.refreshGettingStartedStepsIfRunning();
            }
        }
        else
        {
            // error
            if (mErrMsg != null)
            {
                mActivity.showMessage(mErrMsg);
            }
        }
    }
}
