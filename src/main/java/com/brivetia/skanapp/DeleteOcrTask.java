/*
 * Deletes a language data file from dataPath in the background, plus a fixed set of extra files
 * for the ara and hin names, and shows any exception message on the UI thread. The main file name
 * comes from the ScanSession's note, and the choice of extra files comes from its name.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;

public class DeleteOcrTask extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "DeleteOCRAsync";

    /**
     * getNote supplies the file name to delete, and getName decides which extra files go with it.
     */
    private ScanSession language;
    private String dataPath;
    private ProgressBar progressBar = null;
    private String errorMessage = null;
    private MainActivity activity = null;

    public DeleteOcrTask(ScanSession language,
                            String dataPath, 
                            ProgressBar progressBar, 
                            MainActivity activity) 
    {
        this.language = language;
        this.dataPath = dataPath;
        this.progressBar = progressBar;       
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // build the list of files to delete:
            // this file
            String fileName = String.format("%s%s",dataPath, language.getNote());
            File file = new File(fileName);
            if (file.exists()) 
            {
                file.delete();
            }
            
            // additionals
            if (language.getName().equalsIgnoreCase("ara")) {                
                String[] fileNames = {"ara.cube.bigrams", 
                        "ara.cube.fold", 
                        "ara.cube.lm",
                        "ara.cube.nn",
                        "ara.cube.params",
                        "ara.cube.word-freq",
                        "ara.cube.size"};                
                // Files that do not exist are skipped and delete results are not checked, so a
                // missing or undeletable file never fails the task.
                for (String fileNameStr : fileNames) {
                    String fullPathName = String.format("%s%s", dataPath, fileNameStr);
                    file = new File(fullPathName);
                    if (file.exists()) {
                        file.delete();
                    }                    
                }
            }
            else if (language.getName().equals("hin")) {                
                String[] fileNames = {"hin.cube.bigrams", 
                        "hin.cube.fold", 
                        "hin.cube.lm",
                        "hin.cube.nn",
                        "hin.cube.params",
                        "hin.cube.word-freq",
                        "hin.tesseract_cube.nn"};                
                for (String fileNameStr : fileNames) {
                    String fullPathName = String.format("%s%s", dataPath, fileNameStr);
                    file = new File(fullPathName);
                    if (file.exists()) {
                        file.delete();
                    }                    
                }
            }            

        } catch (Exception ex) {
            errorMessage = ex.getMessage();
            return false;
        }

        // Returns true whenever no exception occurred.
        return true;
    }
    
    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (progressBar != null)
        {
            progressBar.setProgress(progress[0]);
        }
    }

    @Override
    protected void onPreExecute() {
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
        }    
        // Success gives no feedback beyond hiding the progress bar.
        if (!result) {
            if (errorMessage != null)
            {
                activity.showError(errorMessage);
            }            
        }
    }
}
