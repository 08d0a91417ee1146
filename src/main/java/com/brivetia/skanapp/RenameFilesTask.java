/*
 * Renames the pending files on a background thread through one of two activity methods. Back on
 * the UI thread it closes the rename dialog on success or shows the error text. The document-based
 * rename is used only when requested and the device runs API 21 or higher. Its StringBuilder
 * receives text that becomes the error message when that rename fails.
 */
package com.brivetia.skanapp;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ProgressBar;

import java.util.ArrayList;

public class RenameFilesTask extends AsyncTask<Void,Integer,Boolean> {
    @SuppressWarnings("unused")
    private static final String TAG = "RenameFilesAsync";
    private ProgressBar progressBar = null;
    private String errorMessage = null;
    private boolean useDocumentApi;
    private MainActivity activity = null;
    private FileListAdapter fileList;
    private ArrayList<FileNode> pendingFiles;
    private AlertDialog dialog;


    public RenameFilesTask(AlertDialog dialog, boolean useDocumentApi,
                           FileListAdapter fileList, ArrayList<FileNode> pendingFiles,
                           ProgressBar progressBar, MainActivity activity) {
        this.dialog = dialog;
        this.useDocumentApi = useDocumentApi;
        this.fileList = fileList;
        this.pendingFiles = pendingFiles;
        this.progressBar = progressBar;
        this.activity = activity;

    }

    @Override
    protected Boolean doInBackground(Void ... params) {
        try {
            // The useDocumentApi flag alone does not choose the document path. Below API 21 the
            // task falls back to renameFiles.
            if (useDocumentApi && (Build.VERSION.SDK_INT >= 21)) {
                StringBuilder uriPath = new StringBuilder();
                if (activity.renameDocumentFiles(fileList, pendingFiles, uriPath)) {
                    return true;
                } else if (uriPath.length() > 0) {
                    errorMessage = uriPath.toString();
                }
            } else {
                StringBuilder filePath = new StringBuilder();
                // A false result from this branch sets no errorMessage, so no error is shown and
                // the dialog stays open.
                return activity.renameFiles(fileList, pendingFiles, filePath);
            }
        } catch (final Exception ex) {
            errorMessage = ex.getMessage();
        }
        return false;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (this.progressBar != null) {
            this.progressBar.setProgress(progress[0]);
        }
    }

    @Override
    protected void onPreExecute() {
        if (this.progressBar != null) {
            this.progressBar.setIndeterminate(true);
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected void onPostExecute(Boolean result) {
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
            this.progressBar.setVisibility(View.GONE);
        }

        if (result) {
            // The dialog is dismissed only on success, so the user can retry after a failure.
            this.dialog.dismiss();
        } else if (this.errorMessage != null) {
            this.activity.showError(this.errorMessage);
        }
    }
}
