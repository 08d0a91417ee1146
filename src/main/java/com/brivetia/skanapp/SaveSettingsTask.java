/*
 * Saves one destination's CloudParcel on a background thread, optionally copies keywords into the
 * stored PDF parcel, and for a Computer parcel logs in with the stored account to capture its
 * validity and status. onSettingsSaved then runs on the UI thread: for Computer it waits until the
 * preview overlay exists and shows that status, and when openPreview is set it refreshes the
 * destination entry with its Enabled flag.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

public class SaveSettingsTask extends
        AsyncTask<Void, Integer, Boolean> {

    private static final String TAG = "SaveSettingsAsync";
    private ProgressBar progressBar = null;
    private String errorMessage = null;
    private MainActivity activity = null;
    private CloudParcel parcel = null;
    private boolean pdfKeywordsEnabled = false;
    private String keywords = "";
    /**
     * Written only by the Computer branch, accountValid only when a password exists, and read in
     * onSettingsSaved; otherwise they keep false and 0.
     */
    private boolean accountValid = false;
    private int accountStatus = 0;
    private boolean openPreview = false;

    public SaveSettingsTask(CloudParcel parcel, boolean pdfKeywordsEnabled, String keywords, boolean openPreview, ProgressBar progressBar, MainActivity activity) {
        this.parcel = parcel;
        this.pdfKeywordsEnabled = pdfKeywordsEnabled;
        this.keywords = keywords;
        this.progressBar = progressBar;
        this.openPreview = openPreview;
        if (this.progressBar != null) {
            this.progressBar.setIndeterminate(true);
        }
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {

            // The destination parcel is saved first, so it stays saved even when the PDF step
            // below fails.
            activity.saveCloudParcel(this.parcel);

            // The keywords string replaces the PDF Keywords field exactly as given, with no
            // joining or trimming.
            if (pdfKeywordsEnabled) {
                // keywords are also stored in the PDF settings
                CloudParcel parentParcel = activity.getCloudParcel(DestinationType.PDF);
                if (parentParcel != null) {
                    parentParcel.setField(FieldType.Keywords, this.keywords);
                    activity.saveCloudParcel(parentParcel);
                } else {
                    // This failure leaves errorMessage null, so the user sees no message for it.
                    Log.e(TAG, "setSelectedPDFKeywords PDF setting is nULL");
                    return false;
                }
            }

            switch (this.parcel.getType()) {
                case Computer:
                    String name = "", password = "";
                    String account = this.parcel.getField(FieldType.Account);
                    if (!account.isEmpty()) {
                        // Account holds "name,password": "user,pw" gives name user and password
                        // pw, while "user" alone leaves the password empty and no login is tried.
                        // Anything after a second comma is dropped.
                        String[] credentials = account.split(",");
                        if (credentials != null && credentials.length > 0) {
                            name = credentials[0];
                            if (credentials.length > 1) {
                                password = credentials[1];
                            }
                        }
                    }

                    if (!password.isEmpty()) {
                        accountValid = activity.computerClient.login(name, password);
                    }

                    // The status is read whether or not a login ran.
                    accountStatus = activity.computerClient.getStatus();

                    break;
            }

            return true;
        } catch (Exception e) {
            errorMessage = e.getMessage();
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (progressBar != null) {
            progressBar.setProgress(progress[0]);
        }
    }

    @Override
    protected void onPreExecute() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onSettingsSaved(result);
    }

    protected void onSettingsSaved(Boolean result) {
        if (progressBar != null) {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
        }
        if (result) {
            switch (parcel.getType()) {
                case Computer:
                    // Created on the UI thread, so the runnable runs there; it reposts itself
                    // every retryDelay milliseconds, with no limit, until the preview fragment and
                    // its overlay exist.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            if (activity.previewFragment != null &&
                                    activity.previewFragment.getPreviewOverlay() != null) {
                                activity.previewFragment.showAccountStatus(accountValid, accountStatus);
                            } else {
                                handler.postDelayed(this, activity.retryDelay);
                            }
                        }
                    }, activity.retryDelay);
                    break;
            }

            // parseBoolean yields true only for "true" in any letter case, so a missing or other
            // Enabled value is passed as false.
            if (activity.destinationsPanel != null &&
                    openPreview) {
                switch (parcel.getType()) {
                    case Computer:
                    case Smartphone:
                    case SDCard:
                    case Email:
                    case Ubuntu:
                        activity.updateDestination(parcel.getType(), true, Boolean.parseBoolean(parcel.getField(FieldType.Enabled)));
                        break;
                }
            }
        } else {
            if (errorMessage != null) {
                activity.showMessage(errorMessage);
            }
        }
    }

}
