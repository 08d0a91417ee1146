/*
 * Gathers, on a background thread, the checked entries of a file list that still point at readable
 * files. Then, on the UI thread, it either opens the activity's rename dialog with them or shows
 * the error text. The progress bar is made indeterminate and visible before the work and hidden
 * after it. selectedFiles is filled in the background and read only once onPostExecute runs.
 */
package com.brivetia.skanapp;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import androidx.f.a.a;

import java.io.File;
import java.util.ArrayList;

public class RenameFilesPrepareTask extends AsyncTask<Void,Integer,Boolean> {
    @SuppressWarnings("unused")
    private static final String TAG = "RenameFilesPrepareAsync";
    private ProgressBar progressBar = null;
    private String errorMessage = null;
    private MainActivity activity = null;
    private FileListAdapter fileList;
    private ArrayList<FileNode> selectedFiles = new ArrayList<>();


    public RenameFilesPrepareTask(FileListAdapter fileList, ProgressBar progressBar, MainActivity activity) {
        this.fileList = fileList;
        this.progressBar = progressBar;
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void ... params) {
        return collectFiles(params);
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

    /**
     * A path that starts with the content scheme is wrapped with a.a, and the entry is skipped
     * according to that object's e, m and j results. Any other path is checked with java.io.File,
     * skipping directories, missing files and unreadable files. Returns true only when at least
     * one entry remains. Any exception returns false and keeps its message.
     */
    protected Boolean collectFiles(Void ... params) {
        try {
            // Collect the files:
            for (int id = 0; id < fileList.getCount(); ++id) {
                FileNode fileNode = fileList.getFileNode(id);
                if (fileNode.isChecked()) {
                    String targetPath = fileNode.getTargetPath();
                    if (targetPath.startsWith(ContentResolver.SCHEME_CONTENT + ":")) {
                        Uri uri = Uri.parse(targetPath);
                        a documentFile = a.a(
                                activity.getApplicationContext(), uri);
                        if (documentFile.e() ||
                                !(documentFile.m()) ||
                                !documentFile.j()) {
                            continue;
                        }
                    } else {
                        File file = new File(targetPath);
                        if (file.isDirectory() || !file.exists() || !file.canRead()) {
                            continue;
                        }
                    }
                    this.selectedFiles.add(fileNode);
                }
            }
            // An empty list or no checked entries gives false.
            return this.selectedFiles.size() > 0;
        } catch (final Exception ex) {
            this.errorMessage = ex.getMessage();
            return false;
        }
    }

    protected void onCollected(Boolean result) {
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
            this.progressBar.setVisibility(View.GONE);
        }

        // When no checked file qualified and nothing threw, result is false and errorMessage is
        // null, so nothing is shown.
        if (result) {
            this.activity.showRenameFilesDialog(this.fileList, this.selectedFiles);
        } else if (this.errorMessage != null) {
            this.activity.showError(this.errorMessage);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onCollected(result);
    }
}
