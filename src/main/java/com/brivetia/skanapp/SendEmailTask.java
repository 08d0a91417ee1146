/*
 * Builds an email intent for the checked pages of a FileNodeAdapter on a background thread, then
 * opens an app chooser for it on the UI thread. Each usable page becomes a Uri in EXTRA_STREAM:
 * content paths are kept as given after three checks, file paths go through FileProvider.
 * Recipients, subject and body come from the stored Email CloudParcel, and the chooser is started
 * only when at least one page was added.
 */
package com.brivetia.skanapp;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

public class SendEmailTask extends
        AsyncTask<Void, Integer, Boolean> {

    private static final String TAG = "SendEmailAsync";
    private ProgressBar progressBar = null;
    private String errorMessage = null;
    private MainActivity activity = null;
    private FileNodeAdapter pages = null;
    private Intent emailIntent = null;

    public SendEmailTask(FileNodeAdapter pages, ProgressBar progressBar, MainActivity activity) {
        this.pages = pages;
        this.progressBar = progressBar;
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {

            ArrayList<Uri> uris = new ArrayList<Uri>();

            emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

            for (int i = 0; i < this.pages.getCount(); i++) {
                FileNode node = this.pages.getFileNode(i);
                if (!node.isChecked()) {
                    continue;
                }

                String path = node.getPath();
                // Paths starting with content: are parsed as Uris; all others are treated as file
                // system paths.
                if (path.startsWith("content:")) {
                    Uri fu = Uri.parse(path);
                    androidx.f.a.a df = androidx.f.a.a.a(activity.getApplicationContext(), fu);
                    // The page is attached only when all three checks on the helper object return
                    // true.
                    if (!df.m() || !df.f() || !df.j()) {
                        continue;
                    }

                    uris.add(fu);
                } else {
                    File file = new File(node.getPath());

                    // Directories and missing or unreadable files are skipped without error.
                    if (file.isDirectory() || !file.exists() || !file.canRead()) {
                        continue;
                    }

                    // FileProvider turns the file into a content Uri under this authority, which
                    // must match a provider declared for the app or the call throws.
                    Uri fu = FileProvider.getUriForFile(activity,
                            "com.brivetia.skanapp.provider", file);
                    uris.add(fu);
                }
            }

            // No attachable page returns false with errorMessage still null, so no chooser opens
            // and no message is shown.
            if (uris.size() == 0) {
                return false;
            }

            // A missing Email parcel makes the next getField call throw, which the catch below
            // reports.
            CloudParcel cloudParcel = activity.getCloudParcel(DestinationType.Email);
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            emailIntent.setType("message/rfc822");
            String addresses = cloudParcel.getField(FieldType.EmailTo);
            // Recipients are split on commas, so two entries joined by one comma become a
            // two-element EXTRA_EMAIL array; an empty field leaves it unset.
            if (!addresses.isEmpty()) {
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                        addresses.split(","));
            }
            emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                    cloudParcel.getField(FieldType.EmailSubject));
            emailIntent.putExtra(Intent.EXTRA_TEXT,
                    cloudParcel.getField(FieldType.EmailMessage));
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // setFlags replaces all flags, so after this line only FLAG_GRANT_READ_URI_PERMISSION
            // is set; it lets the receiving app read the attached Uris.
            emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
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
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onEmailIntentReady(result);
    }

    protected void onEmailIntentReady(Boolean result) {
        try {
            if (progressBar != null) {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
            }
            if (result) {
                // The activity's flag is raised before the chooser starts, and 7892 is the request
                // code returned with its result.
                activity.emailChooserOpen = true;

                activity
                        .startActivityForResult(
                                Intent.createChooser(emailIntent, MainActivity.getStringByName("pick_email_provider")),
                                7892);
            } else {
                if (errorMessage != null) {
                    activity.showMessage(errorMessage);
                }
            }
        } catch (Exception e) {
            activity.showMessage(e.getMessage());
        }
    }

}
