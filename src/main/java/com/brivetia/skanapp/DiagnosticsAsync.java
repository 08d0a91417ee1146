/*
 * Builds a bug-report email on a background thread and then opens an email app chooser for it.
 * doInBackground attaches the app's error log as a content URI and writes a body with app version,
 * device, RAM and OS details. The body also lists the camera preview, canvas and picture sizes and
 * ratios, the supported size lists, a settings code built from saved Smartphone settings and
 * static flags, and a disk usage report. It fills mEmailIntent, which onPostExecute later sends on
 * the UI thread. The camera and layout figures come only from the constructor arguments, not from
 * the camera itself.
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
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

//===================================================================================================
public class DiagnosticsAsync extends AsyncTask<String, Integer, String> {
    //---------------------------------------------------------------------------------------------------

    private Activity mActivity = null;
    /**
     * Comma-separated recipient list, split in doInBackground; an empty string means no recipients
     * are preset.
     */
    private String mToEmail = null;
    private String mErrMsg = null;
    private Intent mEmailIntent = null;
    private int mPreviewW;
    private int mPreviewH;
    private int mPictureW;
    private int mPictureH;
    private int mCanvasW;
    private int mCanvasH;
    private int mDisplayOrientation;
    /**
     * Supported camera sizes; either list may be null, in which case its section is left out of
     * the body.
     */
    List<Camera.Size> mPreviews;
    List<Camera.Size> mPictures;
    /**
     * These four flags are passed unchanged to MainActivity.getSettingsCode together with the
     * flags computed from settings.
     */
    private int mFlagSP;
    private int mFlagSD;
    private int mFlagEm;
    private int mFlagCP;

    /**
     * May be null; each UI callback checks it before use.
     */
    private ProgressBar mPB = null;

    //---------------------------------------------------------------------------------------------------
    public DiagnosticsAsync(Activity activity, String toEmail, int previewW, int previewH,
                            int pictureW, int pictureH, int canvasW, int canvasH, int displayOrientation,
                            List<Camera.Size> previews, List<Camera.Size> pictures,
                            int flagSP, int flagSD, int flagEm, int flagCP,
                            ProgressBar pb) {
        // All values are taken at construction; doInBackground reads only these fields plus static
        // MainActivity state and the saved settings.
        mActivity = activity;
        mToEmail = toEmail;

        mPreviewW = previewW;
        mPreviewH = previewH;
        mPictureW = pictureW;
        mPictureH = pictureH;
        mCanvasW = canvasW;
        mCanvasH = canvasH;
        mDisplayOrientation = displayOrientation;
        mPreviews = previews;
        mPictures = pictures;

        mFlagSP = flagSP;
        mFlagSD = flagSD;
        mFlagEm = flagEm;
        mFlagCP = flagCP;
        mPB = pb;
    }

    //---------------------------------------------------------------------------------------------------
    @Override
    protected String doInBackground(String... params) {
        //---------------------------------------------------------------------------------------------------

        StringBuilder strBuff = new StringBuilder();
        try {
            // Built here and kept in a field because onPostExecute launches this same intent after
            // the background work ends.
            mEmailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> uris = new ArrayList<Uri>();

            String errLogPath = MainActivity.getOutputDCIMErrLogPathPerm_OT();
            File errLog = new File(errLogPath, "SkanApp.log");
            if (errLog.exists() && errLog.canRead() && errLog.length() > 0) {
                // The log is attached only if it exists, is readable and non-empty, so the
                // attachment list may be empty and the mail then goes without a file; the
                // authority string must match the FileProvider declared for the app.
                uris.add(FileProvider.getUriForFile(mActivity, "com.brivetia.skanapp.provider", errLog));
            }

            // ready for email intent to send attachment(s)
            mEmailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The message/rfc822 MIME type is the usual way to make the chooser offer mail
            // clients.
            mEmailIntent.setType("message/rfc822");

            //email address
            String[] emailAddress;

            // Splitting an empty string yields one empty element, hence the isEmpty check below;
            // entries are not trimmed, so "a, b" gives "a" and " b".
            emailAddress = mToEmail.split(",");
            if (!mToEmail.isEmpty()) {
                mEmailIntent.putExtra(Intent.EXTRA_EMAIL, emailAddress);
            }

            //subject
            mEmailIntent.putExtra(Intent.EXTRA_SUBJECT, MainActivity.getString("help_bug_report"));

            // Five blank lines at the top of the body leave room for the user to type above the
            // diagnostics.
            for (int newLines = 0; newLines < 5; newLines++) {
                strBuff.append(System.getProperty("line.separator"));
            }

            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) mActivity.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(mi);
            // Integer division by 1024*1024 truncates, so for example 3,000,000,000 bytes shows as
            // 2861 MB.
            long availableMegs = mi.availMem / 1048576L;
            long totalMegs = mi.totalMem / 1048576L;

            // getPackageInfo can throw if the package is not found; that lands in the catch below,
            // and the body keeps only the blank lines added so far.
            strBuff.append(String.format("%s %s/%s (%s %s/%s, RAM (MB): %d/%d, Android: %s %s - %s %s) %s",
                    MainActivity.getString("app_version"),
                    mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName,
                    mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode,
                    Build.MANUFACTURER.toUpperCase(), Build.MODEL, Build.BOARD,
                    availableMegs, totalMegs,
                    Build.VERSION.RELEASE, MainActivity.getOSVersionName(Build.VERSION.SDK_INT),
                    Build.ID, MainActivity.PROCESSOR, System.getProperty("line.separator")));

            //get settings
            int settingsFlagTmp = 0x0;
            // If no Smartphone settings exist, the settings bits stay 0 and "Delete Jpegs" reports
            // false.
            CloudParcel pdfCP = MainActivity.getSettingsPerm_OT(DestinationType.Smartphone);
            boolean deletePdfFiles = false;

            if (pdfCP != null) {
                // parseBoolean gives true only for "true" in any case; a null or other value
                // counts as false.
                boolean autoDeskew = Boolean.parseBoolean(pdfCP.getField(FieldType.AutoDeskew));
                // Each setting ORs in its own bit: auto-deskew 0x20, white balance 0x200,
                // scan-and-send 0x40, AR button 0x80, timer button 0x100; for example auto-deskew
                // plus scan-and-send gives 0x60.
                settingsFlagTmp = autoDeskew ? settingsFlagTmp | 0x20 : settingsFlagTmp;

                boolean whiteBalance = Boolean.parseBoolean(pdfCP.getField(FieldType.AdjustWhiteBalance));
                settingsFlagTmp = whiteBalance ? settingsFlagTmp | 0x200 :  settingsFlagTmp;

                deletePdfFiles = Boolean.parseBoolean(pdfCP.getField(FieldType.DeleteJPEGsUponConvert2PDF));
            }

            if (MainActivity.SCAN_AND_SEND) {
                settingsFlagTmp = settingsFlagTmp | 0x40;
            }

            if (MainActivity.SHOW_AR_BUTTON) {
                settingsFlagTmp = settingsFlagTmp | 0x80;
            }

            if (MainActivity.SHOW_TIMER_BUTTON) {
                settingsFlagTmp = settingsFlagTmp | 0x100;
            }

            //get metrics
            float previewRatio = (float)mPreviewW / (float)mPreviewH;
            float canvasRatio = (float)mCanvasW / (float)mCanvasH;
            // Inverse canvas ratio, for example 1080 / 1920 prints as 0.56.
            float canvasRatio_ = (float)mCanvasH / (float)mCanvasW;
            float pictureRatio = (float)mPictureW / (float)mPictureH;

            strBuff.append(String.format("Preview: %d x %d W/H: %.2f%s", mPreviewW, mPreviewH, previewRatio, System.getProperty("line.separator")));
            strBuff.append(String.format("Canvas: %d x %d W/H: %.2f (%.2f)%s", mCanvasW, mCanvasH, canvasRatio, canvasRatio_, System.getProperty("line.separator")));
            strBuff.append(String.format("Picture: %d x %d W/H: %.2f%s", mPictureW, mPictureH, pictureRatio, System.getProperty("line.separator")));

            strBuff.append(String.format("Orientation: %d%s", mDisplayOrientation, System.getProperty("line.separator")));
            if (mPreviews != null) {
                strBuff.append(String.format("Previews (%d)%s", mPreviews.size(), System.getProperty("line.separator")));
                for (Camera.Size current : mPreviews) {
                    int cW = current.width;
                    int cH = current.height;
                    // Each supported size is printed with its W/H ratio and, in parentheses, the
                    // inverse.
                    strBuff.append(String.format("   %d x %d W/H: %.2f (%.2f)%s", cW, cH, (float)cW / (float)cH, (float)cH / (float)cW, System.getProperty("line.separator")));
                }
            }
            if (mPictures != null) {
                strBuff.append(String.format("Pictures (%d)%s", mPictures.size(), System.getProperty("line.separator")));
                for (Camera.Size current : mPictures) {
                    int cW = current.width;
                    int cH = current.height;
                    strBuff.append(String.format("   %d x %d W/H: %.2f (%.2f)%s", cW, cH, (float)cW / (float)cH, (float)cH / (float)cW, System.getProperty("line.separator")));
                }
            }

            String settingsCode = MainActivity.getSettingsCode(settingsFlagTmp, mFlagSP, mFlagSD, mFlagEm, mFlagCP);
            strBuff.append(String.format("Code: %s%s", settingsCode, System.getProperty("line.separator")));

            strBuff.append(String.format("Delete Jpegs: %b%s", deletePdfFiles, System.getProperty("line.separator")));

            // Appended as-is with no separator added, so it ends the body.
            String skanAppFoldersFP = AppSettings.getDiskUsageReport();
            strBuff.append(skanAppFoldersFP);

            // add the text (comments) below the email body
            mEmailIntent.putExtra(Intent.EXTRA_TEXT, strBuff.toString());
            // add multiple attachments
            mEmailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } catch(Exception excp) {
            // On failure the body built so far is still returned, and any intent extras after the
            // failing step are not set.
            mErrMsg = excp.getMessage();
        }
        return strBuff.toString();
    }

    //---------------------------------------------------------------------------------------------------
    @Override
    protected void onProgressUpdate(Integer... values) {
        //---------------------------------------------------------------------------------------------------
        if (mPB != null) {
            // Only the first value is used.
            int progress = values[0].intValue();
            mPB.setProgress(progress);
        }
    }

    //---------------------------------------------------------------------------------------------------
    @Override
    protected void onPreExecute() {
        //---------------------------------------------------------------------------------------------------
        if (mPB != null) {
            // Shown as an indeterminate spinner on the UI thread before doInBackground starts.
            mPB.setIndeterminate(true);
            mPB.setVisibility(View.VISIBLE);
        }
    }

    //---------------------------------------------------------------------------------------------------
    @Override
    protected void onPostExecute(String msg) {
        //---------------------------------------------------------------------------------------------------
        try {
            // Set before launching the chooser so MainActivity can tell that the email flow is
            // active.
            MainActivity.mIsSendingEmail = true;
            // grant the chosen mail app read access to the attached content URIs
            mEmailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The activity receives the chooser result in its result callback under this request
            // code.
            mActivity.startActivityForResult(Intent.createChooser(mEmailIntent, MainActivity.getString("pick_email_provider")), 7892);
            // The bar is hidden only after the chooser was started without an exception.
            if (mPB != null) {
                mPB.setVisibility(View.GONE);
            }
        }
        catch (Exception excp) {
        }
    } // onPostExecute
}
