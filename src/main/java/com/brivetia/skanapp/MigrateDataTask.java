/*
 * Moves SkanApp data from the legacy location to basePath as an AsyncTask, using MainActivity
 * helpers to locate, copy, clear and check folders. The constructor puts the progress bar in
 * indeterminate mode, onPreExecute shows it, and onPostExecute hides it, dismisses the dialog and
 * reports the outcome. On success the static MainActivity.needsDataMigration flag is cleared and,
 * when requested, the OnGotExternalStoragePem UI task is started. On an exception the stored
 * message is shown at the top of the screen.
 */
package com.brivetia.skanapp;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;

public class MigrateDataTask extends AsyncTask<Void, Integer, Boolean > {
    private ProgressBar progressBar = null;
    private String basePath = null;
    /**
     * Set only when doInBackground catches an exception; a plain false result leaves it null, and
     * then no message is shown.
     */
    private String errorMessage = null;
    private MainActivity activity = null;
    private static final String TAG = "MigrateDCIMAsync";
    /**
     * Starts true and flips to false on the first progress update, so the bar switches to
     * determinate mode only once.
     */
    private boolean indeterminate = true;
    private AlertDialog dialog;
    /**
     * When true, a successful migration starts the OnGotExternalStoragePem UI task afterwards.
     */
    private boolean reopenOnSuccess;

    public MigrateDataTask(AlertDialog dialog, String path, boolean reopenOnSuccess, ProgressBar progressBar, MainActivity activity){
        this.dialog = dialog;
        this.basePath = path;
        this.reopenOnSuccess = reopenOnSuccess;
        this.progressBar = progressBar;
        this.indeterminate = true;
        if(this.progressBar != null){
            this.progressBar.setIndeterminate(this.indeterminate);
        }
        this.activity = activity;
    }

    // Moves each legacy SkanApp folder under basePath; the legacy root is removed once none is left.
    @Override
    protected Boolean doInBackground(Void... voids) {
        // Every folder takes the same steps: copy it to basePath, clear the source, and delete the
        // emptied source only when clearDirectory reports zero entries left; a failed copy leaves
        // the source untouched.
        try {
            File cfg = activity.getLegacyDir("SkanApp/Config" );
            if(cfg.exists()){
                // For basePath "/storage/emulated/0/Documents" this yields
                // "/storage/emulated/0/Documents/SkanApp/Config"; the fixed subpath always uses
                // '/'.
                String target = String.format("%s%s%s", basePath, File.separator, "SkanApp/Config");
                File targetPath = new File(target);
                if(activity.copyDirectory(cfg, targetPath)){
                    int cnt = activity.clearDirectory(cfg);
                    if (cnt == 0 ) {
                        cfg.delete();
                    }
                }
            }
            File con = activity.getLegacyDir("SkanApp/Content" );
            if(con.exists()){
                String target = String.format("%s%s%s", basePath, File.separator, "SkanApp/Content");
                File targetPath = new File(target);
                if(activity.copyDirectory(con, targetPath)){
                    int cnt = activity.clearDirectory(con);
                    if (cnt == 0 ) {
                        con.delete();
                    }
                }
            }
            File cld = activity.getLegacyDir("SkanApp/Cloud" );
            if(cld.exists()){
                String target = String.format("%s%s%s", basePath, File.separator, "SkanApp/Cloud");
                File targetPath = new File(target);
                if(activity.copyDirectory(cld, targetPath)){
                    int cnt = activity.clearDirectory(cld);
                    // The Cloud source is removed only after validateCloudFolder also accepts the
                    // copied target.
                    if (cnt == 0 && activity.validateCloudFolder(targetPath)) {
                        cld.delete();
                    }
                }
            }
            File pdf = activity.getLegacyDir("SkanApp/PDF" );
            if(pdf.exists()){
                String target = String.format("%s%s%s", basePath, File.separator, "SkanApp/PDF");
                File targetPath = new File(target);
                if(activity.copyDirectory(pdf, targetPath)){
                    int cnt = activity.clearDirectory(pdf);
                    if (cnt == 0 ) {
                        pdf.delete();
                    }
                }
            }
            File elog = activity.getLegacyDir("SkanApp/ErrLog" );
            if(elog.exists()){
                String target = String.format("%s%s%s", basePath, File.separator, "SkanApp/ErrLog");
                File targetPath = new File(target);
                if(activity.copyDirectory(elog, targetPath)){
                    int cnt = activity.clearDirectory(elog);
                    if (cnt == 0 ) {
                        elog.delete();
                    }
                }
            }
            File raw = activity.getLegacyDir("SkanApp/PendingRaw" );
            if(raw.exists()){
                String target = String.format("%s%s%s", basePath, File.separator, "SkanApp/PendingRaw");
                File targetPath = new File(target);
                if(activity.copyDirectory(raw, targetPath)){
                    int cnt = activity.clearDirectory(raw);
                    if (cnt == 0 ) {
                        raw.delete();
                    }
                }
            }
            File failed = activity.getLegacyDir("SkanApp/Failed" );
            if(failed.exists()){
                String target = String.format("%s%s%s", basePath, File.separator, "SkanApp/Failed");
                File targetPath = new File(target);
                if(activity.copyDirectory(failed, targetPath)){
                    int cnt = activity.clearDirectory(failed);
                    // Failed gets the same extra check, using validateFailedFolder on the copy.
                    if (cnt == 0 && activity.validateFailedFolder(targetPath)) {
                        failed.delete();
                    }
                }
            }
            File temp = activity.getLegacyDir("SkanApp/Temp" );
            if(temp.exists()){
                String target = String.format("%s%s%s", basePath, File.separator, "SkanApp/Temp");
                File targetPath = new File(target);
                // Only Temp creates its target directory here before the copy.
                if(!targetPath.exists()){
                    targetPath.mkdirs();
                }
                if(activity.copyDirectory(temp, targetPath)){
                    int cnt = activity.clearDirectory(temp);
                    if (cnt == 0 ) {
                        temp.delete();
                    }
                }
            }
            // Re-checks all eight folders after the moves. A folder left behind by a failed copy,
            // an incomplete clear or a rejected validation makes the result false and keeps the
            // legacy root.
            boolean rootEmpty = !activity.legacyDirExists("SkanApp/Config") &&
                            !activity.legacyDirExists("SkanApp/Content") &&
                            !activity.legacyDirExists("SkanApp/Cloud") &&
                            !activity.legacyDirExists("SkanApp/PDF") &&
                            !activity.legacyDirExists("SkanApp/ErrLog") &&
                            !activity.legacyDirExists("SkanApp/PendingRaw") &&
                            !activity.legacyDirExists("SkanApp/Failed") &&
                            !activity.legacyDirExists("SkanApp/Temp");
            boolean success = rootEmpty;
            if(rootEmpty){
                File root = activity.getLegacyDir("SkanApp");
                if(root.exists()){
                    // File.delete removes only an empty directory, so the root stays if anything
                    // else remains in it; the result does not depend on this call.
                    root.delete();
                }
            }
            return success;
        }catch(Exception ex){
            // An exception stops the remaining folders: those already moved stay moved, and the
            // rest stay in the legacy location.
            this.errorMessage = ex.getMessage();
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        onMigrationFinished(success);
    }

    /**
     * Only progress[0] is read, so callers must pass at least one value.
     */
    protected void updateProgress(Integer... progress){
        if(progressBar != null) {
            if (indeterminate) {
                indeterminate = false;
                progressBar.setIndeterminate(indeterminate);
            }
            progressBar.setProgress(progress[0]);
        }
    }

    protected void onPreExecute(){
        if(progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    protected void onMigrationFinished(Boolean success){
        try {
            if(progressBar != null) {
                // Resets and hides the bar whatever the result.
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
            }
            if(dialog != null) {
                dialog.dismiss();
            }
            if(success){
                MainActivity.needsDataMigration = false;
                if (activity != null && reopenOnSuccess) {
                    new DoMainUITaskAsync(UITask.OnGotExternalStoragePem, null, activity).execute();
                }
            } else if(errorMessage != null){
                // Needs activity and its mPreview to be non-null; any failure here is caught below
                // and only logged.
                activity.showMessageTop(errorMessage, activity.mPreview.getToolbarHeight());
            }
        }catch(Exception ex){
            Log.e(TAG, "onMigrationFinished. Ex:" + ex.getMessage());
        }
    }
}
