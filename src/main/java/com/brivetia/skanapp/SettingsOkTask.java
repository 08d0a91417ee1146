/*
 * Applies the settings the user confirmed, off the UI thread, for the destination held in a
 * CloudParcel, then updates the camera preview and cloud status on the UI thread. For the
 * Smartphone type, doInBackground first removes the unselected language files from the Config
 * folder and from the bracketed list in languages.txt. It then makes sure the selected language
 * file exists, copying it from the app assets if needed, and appends it to that list. Finally it
 * saves the settings held in MainActivity statics. For the Computer type it logs in with the
 * account field and reads the selected count. Fields set in doInBackground (loggedIn,
 * selectedCount, needsRefresh, errorMessage) are read afterwards by onPostExecute.
 */
package com.brivetia.skanapp;

import android.content.res.AssetManager;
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

public class SettingsOkTask extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "DoSettingsOKAsync";
    private ProgressBar progressBar = null;
    private String errorMessage = null;
    /**
     * Owning activity; it supplies storage paths, settings storage, the computer client and the
     * camera preview used after the work ends.
     */
    private MainActivity activity = null;
    private CloudParcel parcel;
    /**
     * Position of the chosen language in languages.txt; -1 means no language is being set, and it
     * may be replaced by the position where the file was appended.
     */
    private int selectedIndex = -1;
    private String languageFile = "";
    private boolean loggedIn = false;
    private int selectedCount = 0;
    /**
     * Set only after a language was added to languages.txt and its index applied, so onPostExecute
     * knows to reload the UI strings.
     */
    private boolean needsRefresh = false;
    /**
     * Language file names to remove from the Config folder and from languages.txt before the new
     * one is added.
     */
    private ArrayList<String> languages = new ArrayList<String>();
    /**
     * Value stored under the "languages" settings key each time languages.txt is rewritten; an
     * empty value leaves the key untouched.
     */
    private String languagesValue = "";

    /**
     * Streams the resource at url into downloadToPath and returns false on any exception, with
     * errorMessage set to the localized error prefix plus the exception text.
     */
    private boolean downloadFile(InputStream inputStream, URL url,
                                 HttpURLConnection urlConnection, String downloadToPath) {
        boolean result = true;
        FileOutputStream fos = null;
        DataInputStream dis = null;
        // Data goes first to "<target>.temp" and is renamed only after a complete read, so an
        // interrupted download never leaves a partial file under the real name.
        String path = String.format("%s.temp", downloadToPath);
        try {
            urlConnection.getContentLength();
            InputStream in = url.openStream();
            dis = new DataInputStream(in);
            byte[] buffer = new byte[8192];
            int length;
            fos = new FileOutputStream(new File(path));
            // A read result of 0 or -1 ends the copy loop.
            while ((length = dis.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
            }
            // Each stream is closed and set to null here, so the finally block skips closing it a
            // second time.
            try {
                dis.close();
                dis = null;
            } catch (Exception ex) {
                AppSettings.printLog(String.format("doDownloadUrl. dis.close(). Ex:%s", ex.getMessage()), true);
            }
            try {
                fos.close();
                fos = null;
            } catch (Exception ex) {
                AppSettings.printLog(String.format("doDownloadUrl. fos.close(). Ex:%s", ex.getMessage()), true);
            }
            // "rename" the temp file with the original file name
            File outFile = new File(downloadToPath);
            File inFile = new File(path);
            // renameTo reports failure only through its return value, which is ignored, so result
            // stays true even when the rename did not happen.
            inFile.renameTo(outFile);
        } catch (Exception ex) {
            result = false;
            AppSettings.printLog(String.format("doDownloadUrl. Ex:%s path:%s", ex.getMessage(), downloadToPath), true);
            this.errorMessage = String.format("%s %s",
                    MainActivity.getLocalizedString("error_number"), ex.getMessage() == null ? "" : ex.getMessage());
        } finally {
            // After a successful rename the temp file no longer exists; this only removes
            // leftovers from a failed transfer or rename.
            try {
                File tempFile = new File(path);
                if (tempFile.exists())
                    tempFile.delete();
            } catch (Exception ex) {
                AppSettings.printLog(String.format("doDownloadUrl. failed to delete temp file:%s Ex:%s", path, ex.getMessage()), true);
            }
            if (dis != null) {
                try {
                    dis.close();
                    dis = null;
                } catch (Exception ex) {
                    AppSettings.printLog(String.format("doDownloadUrl. dis.close(). Ex:%s", ex.getMessage()), true);
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                    fos = null;
                } catch (Exception ex) {
                    AppSettings.printLog(String.format("doDownloadUrl. fos.close(). Ex:%s", ex.getMessage()), true);
                }
            }
        }
        return result;
    }

    /**
     * Copies the asset of the same name into SkanApp/Config and returns true only when the whole
     * copy finished; any exception sets errorMessage and returns false.
     */
    private boolean copyAssetToConfig(String inputFile) {
        BufferedWriter bw = null;
        BufferedReader br = null;
        try {
            String outPath = String.format("%s%s%s", MainActivity.getStoragePath("SkanApp/Config"), File.separator, inputFile);
            File outFile = new File(outPath);
            // A target that exists but is not writable is deleted first, so the FileWriter below
            // creates a new file instead of failing to open it.
            if (outFile.exists() && !outFile.canWrite()) {
                // if file is READ ONLY then delete and rewrite
                outFile.delete();
                Log.e(TAG, String.format("downloadLanguageFile. READ_ONLY file, unable to overwrite!!! %s", inputFile));
            }
            AssetManager assetManager = activity.getApplicationContext().getAssets();
            br = new BufferedReader(new InputStreamReader(assetManager.open(inputFile)));
            bw = new BufferedWriter(new FileWriter(outFile));
            int i;
            // Copies one character at a time through a Reader and Writer, so the asset is treated
            // as text decoded and encoded with the default charset, not as raw bytes.
            while ((i = br.read()) != -1) {
                bw.write(i);
            }
        } catch (Exception ex) {
            this.errorMessage = String.format("downloadLanguageFile. File:%s Ex:%s", inputFile, ex.getMessage());
            return false;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Overwrites filePath with one "[name]" line per list entry, in list order, so a name's line
     * position matches its index in langList.
     */
    private boolean writeLanguagesFile(ArrayList<String> langList, String filePath) {
        BufferedWriter sb = null;
        try {
            File outFile = new File(filePath);
            sb = new BufferedWriter(new FileWriter(outFile, false));
            for (String inFile : langList) {
                sb.append(String.format("[%s]", inFile));
                sb.append(System.getProperty("line.separator"));
            }
            // Stores the value in the in-memory settings map; saving it to storage is left to
            // other code.
            if (!this.languagesValue.isEmpty()) {
                // update settings
                MainActivity.settingsMap.put("languages", this.languagesValue);
            }
        } catch (IOException ex) {
            // Only IOException is caught here; errorMessage gets the localized error prefix and
            // the method returns false.
            AppSettings.printLog(String.format("updateLanguagesFile. Ex:%s", ex.getMessage()), true);
            this.errorMessage = String.format("%s %s",
                    MainActivity.getLocalizedString("error_number"), ex.getMessage() == null ? "" : ex.getMessage());
            return false;
        } finally {
            if (sb != null) {
                try {
                    sb.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Appends inputFile to languages.txt unless it is already listed, and returns the new entry's
     * position through currentIndex[0]. currentIndex is left unchanged when the name was found.
     * Returns false when languages.txt does not exist or any read or write fails.
     */
    private boolean addToLanguagesFile(String inputFile, int[] currentIndex) {
        try {
            boolean found = false;
            ArrayList<String> currentLanguages = new ArrayList<String>();
            String path = String.format("%s%s%s", MainActivity.getStoragePath("SkanApp/Config"), File.separator, "languages.txt");
            File langFile = new File(path);
            if (langFile.exists()) {
                FileInputStream fstream = null;
                BufferedReader br = null;
                try {
                    fstream = new FileInputStream(langFile);
                    br = new BufferedReader(new InputStreamReader(fstream));
                    String strLine;
                    // Read File Line By Line
                    while ((strLine = br.readLine()) != null) {
                        // Lines without both brackets are skipped, so comments or blank lines are
                        // dropped when the file is rewritten.
                        if (!strLine.contains("[") || !strLine.contains("]")) {
                            continue;
                        }

                        // Strips all bracket characters and surrounding spaces; the comparison
                        // with inputFile ignores case.
                        strLine = strLine.replaceAll("\\[", "").replaceAll("\\]", "");
                        strLine = strLine.trim();
                        // Stops reading as soon as a match is found, so the file is not rewritten
                        // and currentIndex keeps its caller's value.
                        if (strLine.equalsIgnoreCase(inputFile)) {
                            found = true;
                            break;
                        }
                        currentLanguages.add(strLine);
                    }
                    if (!found) {
                        currentLanguages.add(inputFile);
                        // Example: with "[a.txt]" and "[b.txt]" on file and inputFile "c.txt", the
                        // list becomes a, b, c and currentIndex[0] is 2.
                        currentIndex[0] = currentLanguages.size() - 1;
                        //Close the input stream
                        br.close();
                        fstream.close();
                        return writeLanguagesFile(currentLanguages, path);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    AppSettings.printLog(String.format("addToLanguagesFileIfNeeded. Ex:%s", ex.getMessage()), true);
                    this.errorMessage = String.format("%s %s",
                            MainActivity.getLocalizedString("error_number"), ex.getMessage() == null ? "" : ex.getMessage());
                    return false;
                } finally {
                    if (br != null) {
                        try {
                            br.close();
                        } catch (Exception ex) {
                            AppSettings.printLog(String.format("addToLanguagesFileIfNeeded. Ex:%s", ex.getMessage()), true);
                        }
                    }
                    if (fstream != null) {
                        try {
                            fstream.close();
                        } catch (Exception ex) {
                            AppSettings.printLog(String.format("addToLanguagesFileIfNeeded. Ex:%s", ex.getMessage()), true);
                        }
                    }
                }
                // Reached when the name was already listed: success with no change to the file.
                return true;
            }
        } catch (Exception ex) {
            AppSettings.printLog(String.format("addToLanguagesFileIfNeeded. Ex:%s", ex.getMessage()), true);
            this.errorMessage = String.format("%s %s",
                    MainActivity.getLocalizedString("error_number"), ex.getMessage() == null ? "" : ex.getMessage());
            return false;
        }
        // Reached only when languages.txt does not exist, so adding a language then fails.
        return false;
    }

    /**
     * Rewrites languages.txt without the listed names. Returns false when the file is missing,
     * when reading fails, or when the write fails.
     */
    private boolean removeFromLanguagesFile(ArrayList<String> inputFiles) {
        try {
            boolean returnStatus;
            ArrayList<String> currentLanguages = new ArrayList<String>();
            HashSet<String> toRemoveList = new HashSet<String>();
            for (String inputFile : inputFiles) {
                // Names to remove are trimmed, but each file line is only stripped of brackets, so
                // a match needs the exact text inside the brackets.
                toRemoveList.add(String.format("%s", inputFile.trim()));
            }
            String path = String.format("%s%s%s", MainActivity.getStoragePath("SkanApp/Config"), File.separator, "languages.txt");
            File langFile = new File(path);
            if (langFile.exists()) {
                FileInputStream fstream = null;
                BufferedReader br = null;
                try {
                    fstream = new FileInputStream(langFile);
                    br = new BufferedReader(new InputStreamReader(fstream));
                    String strLine;
                    // Read File Line By Line
                    while ((strLine = br.readLine()) != null) {
                        if (!strLine.contains("[") || !strLine.contains("]")) {
                            continue;
                        }

                        strLine = strLine.replaceAll("\\[", "").replaceAll("\\]", "");
                        if (!toRemoveList.contains(strLine)) {
                            currentLanguages.add(strLine);
                        }
                    }

                    // Close the input stream
                    br.close();
                    fstream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    AppSettings.printLog(String.format("removeFromLanguagesFile. Ex:%s", ex.getMessage()), true);
                    this.errorMessage = String.format("%s %s",
                            MainActivity.getLocalizedString("error_number"), ex.getMessage() == null ? "" : ex.getMessage());
                    return false;
                }
                // update language files
                returnStatus = writeLanguagesFile(currentLanguages, path);
            } else {
                returnStatus = false;
            }
            return returnStatus;
        } catch (Exception ex) {
            AppSettings.printLog(String.format("removeFromLanguagesFile. Ex:%s", ex.getMessage()), true);
            this.errorMessage = String.format("%s %s",
                    MainActivity.getLocalizedString("error_number"), ex.getMessage() == null ? "" : ex.getMessage());
            return false;
        }
    }

    public SettingsOkTask(CloudParcel parcel, int selectedIndex, String selectedLanguageFile,
                          ArrayList<String> languages, String languagesValue, ProgressBar progressBar, MainActivity activity) {
        this.parcel = parcel;
        this.selectedIndex = selectedIndex;
        this.languageFile = selectedLanguageFile;
        this.languages.addAll(languages);
        this.languagesValue = languagesValue;
        this.progressBar = progressBar;
        if (this.progressBar != null) {
            this.progressBar.setIndeterminate(true);
        }
        this.activity = activity;
    }

    /**
     * Runs on a worker thread and returns true only when every step for the parcel's type
     * succeeded. Any step that reports failure returns false, leaving its own errorMessage. An
     * unexpected exception stores its message and also yields false.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean retVal = false;
        try {
            String fileName;
            String translationsFile;
            // Types other than Smartphone and Computer do no work here, yet still reach retVal =
            // true.
            switch (parcel.getType()) {
                case Smartphone:
                    // Remove old file(s)
                    if (languages.size() > 0 && !removeFromLanguagesFile(languages)) {
                        // Removal needs languages.txt to exist; if it is missing while languages
                        // is non-empty, the whole task fails before any file is deleted.
                        return false;
                    }
                    // For each removed language, deletes its file and its translations file from
                    // the Config folder when they exist.
                    for (String file : languages) {
                        fileName = String.format("%s%s%s", MainActivity.getStoragePath("SkanApp/Config"), File.separator, file);
                        translationsFile = String.format("%s%s%s", MainActivity.getStoragePath("SkanApp/Config"), File.separator, MainActivity.getTranslationsFileName(file));

                        File toDeleteFile = new File(fileName);
                        if (toDeleteFile.exists()) {
                            toDeleteFile.delete();
                        }
                        // The translations path always includes the Config folder prefix, so this
                        // check is not empty even when getTranslationsFileName returns an empty
                        // name.
                        if (!translationsFile.isEmpty()) {
                            toDeleteFile = new File(translationsFile);
                            if (toDeleteFile.exists()) {
                                toDeleteFile.delete();
                            }
                        }
                    }

                    // set new language file
                    if (this.selectedIndex >= 0) {
                        fileName = String.format("%s%s%s", MainActivity.getStoragePath("SkanApp/Config"), File.separator, languageFile);
                        // An existing Config copy is reused; only a missing one is copied from the
                        // assets.
                        boolean languageOK = new File(fileName).exists();
                        if (!languageOK) {
                            languageOK = copyAssetToConfig(languageFile);
                        }
                        if (!languageOK) {
                            return false;
                        }
                        // Single-element array used as an output parameter, so addToLanguagesFile
                        // can report the appended position; -1 means the name was already listed.
                        int[] currentIndex = {-1};
                        if (addToLanguagesFile(languageFile, currentIndex)) {
                            // Example: selectedIndex 0 but the file was appended as the third
                            // entry, giving currentIndex[0] 2; index 2 is then applied so it
                            // matches the line in languages.txt.
                            if (currentIndex[0] > -1) {
                                // update selected index
                                this.selectedIndex = currentIndex[0];
                            }
                            // set language at specified line
                            this.activity.setLanguageIndex(selectedIndex);
                            // Reached only after a successful add, so the language reload in
                            // onPostExecute happens only when a language was set.
                            needsRefresh = true;
                        } else {
                            // could not find or add language
                            return false;
                        }
                    }
                    // update settings
                    this.activity.saveCloudParcel(parcel);
                    // These settings are saved only for the Smartphone type, and only after every
                    // language step above succeeded; an early return false skips all of them.
                    this.activity.saveSetting("ScanAndSendStatus", MainActivity.scanAndSend);
                    this.activity.saveSetting("ShowARButtonStatus", MainActivity.showArButton);
                    this.activity.saveSetting("KeepScreenOnStatus", MainActivity.keepScreenOn);
                    this.activity.saveSetting("TakeAudioFocusStatus", MainActivity.takeAudioFocus);
                    this.activity.saveSetting("ShowTimerButtonStatus", MainActivity.showTimerButton);
                    this.activity.saveIntSetting("TimerSeconds", MainActivity.timerSeconds);
                    this.activity.saveSetting("ToolbarAtTop", MainActivity.toolbarAtTop);
                    this.activity.saveSetting("ShowBullseye", MainActivity.showBullseye);
                    this.activity.saveSetting("BitmapRotate180", MainActivity.bitmapRotate180);
                    this.activity.saveIntSetting("TrimVPixels", MainActivity.trimVPixels);
                    this.activity.saveIntSetting("TrimHPixels", MainActivity.trimHPixels);
                    this.activity.saveSetting(MainActivity.darkThemeKey, MainActivity.darkTheme);
                    this.activity.saveSetting("GlobalFontSize", MainActivity.globalFontSize);
                    break;
                case Computer:
                    String accountName = "";
                    String accountPassword = "";
                    // The account field is "name,password". For example, "user,pw" gives name
                    // "user" and password "pw". "user" alone gives an empty password, so no login
                    // is attempted.
                    String account = parcel.getField(FieldType.Account);
                    if (!account.isEmpty()) {
                        String[] strings = account.split(",");
                        if (strings != null && strings.length > 0) {
                            accountName = strings[0];
                            if (strings.length > 1) {
                                accountPassword = strings[1];
                            }
                        }
                    }
                    // Without a password loggedIn keeps its previous value, false for a new task.
                    if (!accountPassword.isEmpty()) {
                        loggedIn = this.activity.computerClient.login(accountName, accountPassword);
                    }
                    // Read on the worker thread and shown later on the UI thread through
                    // updateComputerStatus.
                    selectedCount = this.activity.computerClient.getSelectedCount();
                    break;
                default:
                    break;
            }

            retVal = true;
        } catch (Exception ex) {
            // The message may be null, in which case onPostExecute shows no error.
            this.errorMessage = ex.getMessage();
        }
        return retVal;
    }

    /**
     * Shows the first progress value; nothing in this class publishes progress, and the bar is set
     * indeterminate.
     */
    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (this.progressBar != null)
            this.progressBar.setProgress(progress[0]);
    }

    /**
     * Runs on the UI thread before doInBackground and shows the busy indicator.
     */
    @Override
    protected void onPreExecute() {
        if (this.progressBar != null) {
            this.progressBar.setIndeterminate(true);
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the UI thread: hides the progress bar, then applies UI updates on success or shows
     * the stored error on failure.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
            this.progressBar.setVisibility(View.GONE);
        }
        if (result) {
            switch (parcel.getType()) {
                case Smartphone:
                    // The Handler is created here on the UI thread, so the retry runnable also
                    // runs there. It reposts itself every retryDelay until cameraPreview and its
                    // overlay exist.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (SettingsOkTask.this.activity.cameraPreview != null && SettingsOkTask.this.activity.cameraPreview.getPreviewOverlay() != null) {
                                // The two conditions together mean the preview's mode differs from
                                // MainActivity.alternateMode. The mode is toggled only while the
                                // preview is running, so a stopped preview keeps its current mode.
                                if (SettingsOkTask.this.activity.cameraPreview.isPreviewRunning()
                                        && (( SettingsOkTask.this.activity.cameraPreview.isAlternateMode() && !MainActivity.alternateMode )
										|| ( !SettingsOkTask.this.activity.cameraPreview.isAlternateMode() && MainActivity.alternateMode ) )) {
                                    SettingsOkTask.this.activity.cameraPreview.toggleAlternateMode();
                                }
                                SettingsOkTask.this.activity.cameraPreview.setSettingsMode(false);
                                SettingsOkTask.this.activity.cameraPreview.refreshControls();
                                SettingsOkTask.this.activity.cameraPreview.setKeepScreenOn(MainActivity.keepScreenOn);
                            } else {
                                // Reposting the same runnable keeps retrying with no limit until
                                // the preview is ready.
                                handler.postDelayed(this,  MainActivity.retryDelay);
                            }
                        }
                    }, MainActivity.retryDelay);
                    break;
                case Computer:
                    final Handler handlerComputer = new Handler();
                    handlerComputer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (SettingsOkTask.this.activity.cameraPreview != null && SettingsOkTask.this.activity.cameraPreview.getPreviewOverlay() != null) {
                                // Uses the login result and count taken in doInBackground.
                                SettingsOkTask.this.activity.cameraPreview.updateComputerStatus(loggedIn, selectedCount);
                            } else {
                                handlerComputer.postDelayed(this,  MainActivity.retryDelay);
                            }
                        }
                    }, MainActivity.retryDelay);
                    break;
                default:
                    break;
            }
            // The reload runs right away, before the delayed preview updates posted above.
            if (needsRefresh) {
                activity.reloadLanguage();
            }
            // Only these four types update the cloud status. parseBoolean is true only for "true"
            // in any case, so any other Enabled value is reported as disabled.
            if (this.activity.cloudPanel != null) {
                switch (parcel.getType()) {
                    case Smartphone:
                    case Computer:
                    case SDCard:
                    case Email:
                        this.activity
                                .updateCloudStatus(parcel.getType(), true, Boolean.parseBoolean(parcel.getField(FieldType.Enabled)));
                        break;
                    default:
                        break;
                }
            }
        } else if (this.errorMessage != null) {
            // Failures leave the UI unchanged; an error is shown only when a message was recorded.
            this.activity.showError(this.errorMessage);
        }
    }
}
