/*
 * Retries a chosen set of failed uploads. In the background it reads each failed file's
 * CloudParcel, falling back to the related image file when needed. Non-email destinations are
 * resent at once, and each success is removed from MainActivity.failedFiles. Email entries are
 * gathered and sent on the UI thread after the background work ends. When the failed list ends up
 * empty, warning flag 1 is cleared. The failed-files panel is refreshed and the dialog dismissed
 * on either outcome.
 */
package com.brivetia.skanapp;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;

public class RetryFailedTask extends AsyncTask<Void,Integer,Boolean> {
    @SuppressWarnings("unused")
    private static final String TAG = "RetryFailedAsync";
    private ProgressBar progressBar = null;
    private String errorMessage = null;
    private MainActivity activity = null;
    private String targetDir;
    /**
     * Positions into MainActivity.failedFiles.
     */
    private ArrayList<Integer> failedIndexes = null;
    private AlertDialog dialog;
    /**
     * Filled on the background thread and read only in onResendDone, after doInBackground has
     * returned.
     */
    private ArrayList<EmailEntry> emailEntries = new ArrayList<>();

    public RetryFailedTask(String targetDir, ArrayList<Integer> failedIndexes,
                           AlertDialog dialog, ProgressBar progressBar, MainActivity activity) {
        this.targetDir = targetDir;
        this.failedIndexes = failedIndexes;
        this.dialog = dialog;
        this.progressBar = progressBar;
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void ... params) {
        return resendFailed(params);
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

    protected Boolean resendFailed(Void ... params) {
        try {
            // Walk backwards so that removing entries does not shift the remaining indexes:
            for (int failedId = failedIndexes.size() - 1; failedId >= 0; failedId--) {
                // The backward walk keeps indexes valid only if failedIndexes is in ascending
                // order. For example, [1, 3] removes entry 3 before entry 1, so entry 1 keeps its
                // place.
                int id = Integer.parseInt(failedIndexes.get(failedId).toString());
                String failedPath = MainActivity.failedFiles.get(id).getPath();
                File failedFile = new File(failedPath);
                CloudParcel failedFileParcel = this.activity.readCloudParcel(failedFile);
                if (failedFileParcel == null) {
                    // Try the image file:
                    String thePath = this.activity.getImageFilePath(failedPath);
                    File file2 = new File(thePath);
                    // A missing image file skips this entry quietly. An image that exists but
                    // yields no parcel stops the whole run with false.
                    if (!file2.exists()) {
                        continue;
                    }
                    failedFileParcel = this.activity.readCloudParcel(file2);
                    if (failedFileParcel == null) {
                        this.errorMessage = String.format("%s %s",MainActivity.loadString("error_file_not_found"), file2);
                        return false;
                    }
                }
                // Email entries stay in failedFiles here. They are only queued for onResendDone.
                if (failedFileParcel.getType() == DestinationType.Email) {
                    this.emailEntries.add(new EmailEntry(failedFileParcel, failedPath));
                } else if (this.activity.resendFile(this.targetDir, failedPath)) {
                    // An entry is removed only after resendFile reports success, so failed resends
                    // stay listed.
                    MainActivity.failedFiles.remove(id);
                }
            }
            if (MainActivity.failedFiles.size() == 0) {
                ScanState.setWarningFlagOff(1);
            }
            return true;
        } catch (final Exception ex) {
            this.errorMessage = ex.getMessage();
            return false;
        }
    }

    protected void onResendDone(Boolean result) {
        if (this.progressBar != null) {
            this.progressBar.setProgress(0);
            this.progressBar.setVisibility(View.GONE);
        }
        // Send all email files together:
        for(EmailEntry emailEntry : emailEntries) {
            this.activity.emailFile(emailEntry.parcel,
                    emailEntry.path,
                    this.targetDir);
        }
        // The error is shown only on failure.
        if (!result && (this.errorMessage != null) && (this.activity != null)) {
            this.activity.showError(this.errorMessage);
        }
        // Refresh the list:
        if (this.activity.failedFilesPanel != null) {
            this.activity.failedFilesPanel.refresh();
        }
        // The dialog is dismissed on success and failure alike.
        this.dialog.dismiss();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onResendDone(result);
    }

    /**
     * Pairs a parsed parcel with its failed path so the email sends can run after the background
     * loop.
     */
    class EmailEntry {
        public CloudParcel parcel;
        public String path;

        public EmailEntry(CloudParcel parcel,String path) {
            this.parcel = parcel;
            this.path = path;
        }
    }
}
