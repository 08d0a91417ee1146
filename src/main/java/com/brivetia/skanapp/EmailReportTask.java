/*
 * Builds a bug-report email on a worker thread and then opens an email-app chooser on the main
 * thread. The background step fills the shared emailIntent field with an ACTION_SEND_MULTIPLE
 * intent: the report PDF is attached when it is readable and non-empty, the recipients and subject
 * are set, and the body lists device, memory, camera-size and settings details taken from the
 * constructor values and MainActivity. The result step then reads that same intent, adds URI read
 * permission, and launches the chooser. The chooser step depends on the intent that the background
 * step has already built.
 */
package com.brivetia.skanapp;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is dedicated to initiate an Email Report:
 * <br/>build email intent object;
 * <br/>fill out both subject and body;
 * <br/>attach the report file if it is present.
 *
 */
public class EmailReportTask extends AsyncTask<String, Integer, String> {

    /**
     * Receives the message of any exception caught while building the report.
     */
    private String errorMessage = null;
    private Intent emailIntent = null;          //to start email application
    private String recipients;

    private Activity activity;
    private ProgressBar progressBar = null;
    /**
     * These camera geometry values and size lists only feed the diagnostic text in the email body.
     */
    private int previewWidth, previewHeight;
    private int pictureWidth, pictureHeight;
    private int canvasWidth, canvasHeight;
    private int orientation;
    List<Camera.Size> previews;
    List<Camera.Size> pictures;
    /**
     * Passed with the computed preprocess bitmask to MainActivity.buildDiagnosticCode to form the
     * "Code:" line.
     */
    private int codeBase, codeMode, codeSource, codeTarget;

    /**
     * Only stores its arguments. The lists are kept by reference and iterated later on the worker
     * thread.
     */
    public EmailReportTask(Activity activity, String recipients, int previewWidth, int previewHeight, int pictureWidth, int pictureHeight,
                           int canvasWidth, int canvasHeight, int orientation,
                           List<Camera.Size> previews, List<Camera.Size> pictures,
                           int codeBase, int codeMode, int codeSource, int codeTarget,
                           ProgressBar progressBar)
    {
        this.activity = activity;
        this.recipients = recipients;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.pictureWidth = pictureWidth;
        this.pictureHeight = pictureHeight;
        this.canvasWidth = canvasWidth;
        this.canvasHeight = canvasHeight;
        this.orientation = orientation;
        this.previews = previews;
        this.pictures = pictures;
        this.codeBase = codeBase;
        this.codeMode = codeMode;
        this.codeSource = codeSource;
        this.codeTarget = codeTarget;
        this.progressBar = progressBar;
    }

    @Override
    protected String doInBackground(String... params) {
        return buildEmailReport(params);
    }

    @Override
    protected void onPostExecute(String result) {
        startEmailChooser(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }

    /**
     * Returns the body text even when an exception stops it part-way, because the builder lives
     * outside the try. In that case the text is only partial, and the intent holds only the extras
     * set so far.
     */
    protected String buildEmailReport(String... params) {
        StringBuilder info = new StringBuilder();
        try {
            emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> uris = new ArrayList<Uri>();

            // The file is attached only when it exists, is readable and has a length above zero.
            // Otherwise the stream list stays empty.
            String stringPDF = MainActivity.getReportPdfPath();
            File filePdf = new File(stringPDF);
            if(filePdf.exists() && filePdf.canRead() && filePdf.length() > 0)
            {
                // The authority string has to match the FileProvider declared for the app, or
                // getUriForFile throws and the rest of the report is skipped.
                Uri uri = FileProvider.getUriForFile(activity, "com.brivetia.skanapp.provider", filePdf);
                uris.add(uri);
            }
            // This flag is replaced later in startEmailChooser, because setFlags overwrites rather
            // than adds.
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            emailIntent.setType("message/rfc822");
            String emails = recipients;
            // Recipients are split on bare commas without trimming, so "a@x,b@y" gives two
            // addresses but "a@x, b@y" gives the second one a leading space. An empty string adds
            // no EXTRA_EMAIL.
            if(!emails.isEmpty()) {
                emailIntent.putExtra(Intent.EXTRA_EMAIL, emails.split(","));
            }
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, MainActivity.getStringResource("help_bug_report"));

            // Puts five line breaks at the top of the body, ahead of the diagnostic lines.
            for(int i = 0; i < 5; ++i)
                info.append(System.getProperty("line.separator"));

            //collect device and software information
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager actManager = (ActivityManager) activity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            actManager.getMemoryInfo(mi);
            // Integer division by 1024*1024 converts bytes to whole megabytes and drops any
            // remainder, so 3,300,000,000 bytes gives 3147.
            long availableMegs = mi.availMem / 1048576L;
            long totalMegs = mi.totalMem / 1048576L;
            info.append(String.format("%s %s/%s (%s %s/%s, RAM (MB): %d/%d, Android: %s %s - %s %s) %s",
                    MainActivity.getStringResource("app_version"),
                    activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName,
                    activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode,
                    android.os.Build.MANUFACTURER.toUpperCase(), android.os.Build.MODEL, android.os.Build.BOARD, availableMegs, totalMegs,
                    Build.VERSION.RELEASE, MainActivity.getAndroidVersionName(android.os.Build.VERSION.SDK_INT), android.os.Build.ID, MainActivity.appBuildTag,
                    System.getProperty("line.separator")));

            //collect settings information
            boolean deleteJPEGs = false;
            // Bitmask built by OR-ing fixed bit values. With AutoDeskew and AdjustWhiteBalance
            // both "true" and no MainActivity bits set, it becomes 32|512 = 544.
            int preprocessCode = 0;
            CloudParcel parcelSmartphone = MainActivity.getCloudParcel(DestinationType.Smartphone);
            if(parcelSmartphone != null) {
                if (Boolean.parseBoolean(parcelSmartphone.getField(FieldType.AutoDeskew)))
                    preprocessCode |= 32;
                if (Boolean.parseBoolean(parcelSmartphone.getField(FieldType.AdjustWhiteBalance)))
                    preprocessCode |= 512;
                deleteJPEGs = Boolean.parseBoolean(parcelSmartphone.getField(FieldType.DeleteJPEGsUponConvert2PDF));
            }
            if(MainActivity.preprocessBit64Enabled)
                preprocessCode |= 64;
            if(MainActivity.preprocessBit128Enabled)
                preprocessCode |= 128;
            if(MainActivity.preprocessBit256Enabled)
                preprocessCode |= 256;

            // Float division, so a zero height or width yields Infinity or NaN in the text rather
            // than an exception.
            float ratioPreview = (float)(previewWidth) / (float)previewHeight;
            float ratioCanvas = (float)canvasWidth / (float)canvasHeight;
            float ratioRevCanvas = (float)canvasHeight / (float)canvasWidth;
            float ratioPicture = (float)pictureWidth / (float)pictureHeight;
            // String.format without a Locale uses the device default, so the two-decimal ratios
            // may print with a comma separator.
            info.append(String.format("Preview: %d x %d W/H: %.2f%s", previewWidth, previewHeight, ratioPreview, System.getProperty("line.separator")));
            info.append(String.format("Canvas: %d x %d W/H: %.2f (%.2f)%s", canvasWidth, canvasHeight, ratioCanvas, ratioRevCanvas, System.getProperty("line.separator")));
            info.append(String.format("Picture: %d x %d W/H: %.2f%s", pictureWidth, pictureHeight, ratioPicture, System.getProperty("line.separator")));
            info.append(String.format("Orientation: %d%s", orientation, System.getProperty("line.separator")));
            // A null list leaves out the whole section, header included. An empty list prints the
            // header with count 0.
            if(previews != null) {
                info.append(String.format("Previews (%d)%s", previews.size(), System.getProperty("line.separator")));
                for (Camera.Size currentSize : previews) {
                    int width = currentSize.width;
                    int height = currentSize.height;
                    info.append(String.format("   %d x %d W/H: %.2f (%.2f)%s",
                            width, height,
                            (float) width / (float) height,
                            (float) height / (float) width,
                            System.getProperty("line.separator")));
                }
            }
            if(pictures != null) {
                info.append(String.format("Pictures (%d)%s", pictures.size(), System.getProperty("line.separator")));
                for (Camera.Size currentSize : pictures) {
                    int width = currentSize.width;
                    int height = currentSize.height;
                    info.append(String.format("   %d x %d W/H: %.2f (%.2f)%s",
                            width, height,
                            (float) width / (float) height,
                            (float) height / (float) width,
                            System.getProperty("line.separator")));
                }
            }
            info.append(String.format("Code: %s%s", MainActivity.buildDiagnosticCode(preprocessCode, codeBase, codeMode, codeSource, codeTarget), System.getProperty("line.separator")));
            info.append(String.format("Delete Jpegs: %b%s", deleteJPEGs, System.getProperty("line.separator")));
            info.append(AppSettings.getSettingsSummary());

            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, info.toString());
            // Attached even when empty, so the intent always carries an EXTRA_STREAM list once the
            // build gets this far.
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        catch(Exception e) {
            errorMessage = e.getMessage();
        }
        return info.toString();
    }

    /**
     * Only the first value is used, so a call with no values throws
     * ArrayIndexOutOfBoundsException.
     */
    protected void updateProgress(Integer... progress) {
        if(progressBar != null) {
            progressBar.setProgress(progress[0]);
        }
    }

    /**
     * Shows the bar as indeterminate before the background build starts. It is hidden again only
     * after a successful chooser launch.
     */
    @Override
    protected void onPreExecute() {
        if(progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(ProgressBar.VISIBLE);
        }
    }

    protected void startEmailChooser(String result) {
        try {
            //protection from repetitive start of activities
            MainActivity.externalActivityStarted = true;
            // The grant flag lets the chosen email app open the content URI from the FileProvider.
            // Without it, the attachment cannot be read.
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The request code comes back to the activity's onActivityResult.
            activity.startActivityForResult(Intent.createChooser(emailIntent, MainActivity.getStringResource("pick_email_provider")), 7892);

            // Reached only if the launch did not throw, because any exception jumps straight to
            // the empty catch.
            if(progressBar != null) {
                progressBar.setVisibility(ProgressBar.GONE);
            }
        }
        catch(Exception e) {}
    }
}
