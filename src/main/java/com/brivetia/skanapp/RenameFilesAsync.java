/*
 * Renames the given file nodes off the UI thread through MainActivity. It uses the Storage Access
 * Framework method when mIsSAF is set and the device runs Lollipop or newer, and the plain file
 * method otherwise. The progress bar spins while the rename runs. Success dismisses the dialog
 * that started the task; failure shows any collected error message and leaves the dialog open.
 */
package com.brivetia.skanapp;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ProgressBar;

import java.util.ArrayList;

public class RenameFilesAsync extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "RenameFilesAsync";
    private AlertDialog mAlertDialog;
    private boolean mIsSAF;
    private FilesAdapter mFA;
    private ProgressBar mPB = null;
    private String mErrMsg = null;
    private MainActivity mActivity = null;
    private ArrayList<FileNode> mFileNodes;
    public RenameFilesAsync(AlertDialog alertDialog, boolean isSAF, FilesAdapter fa, ArrayList<FileNode> fileNodes, ProgressBar pb, MainActivity activity) {
        this.mAlertDialog = alertDialog;
        this.mIsSAF = isSAF;
        this.mFA = fa;
        this.mFileNodes = fileNodes;
        this.mPB = pb;
        this.mActivity = activity;
    }
    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            if (mIsSAF && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                StringBuilder sb = new StringBuilder();
                // The activity writes its error text into sb; that text is kept only when the SAF
                // rename fails and the text is not empty.
                boolean res = mActivity.doRenameFilesSAF_OT(mFA, mFileNodes, sb);
                if (res) return true;
                if (sb.length() > 0)
                    mErrMsg = sb.toString();
                return false;
            } else {
                StringBuilder sb = new StringBuilder();
                return mActivity.doRenameFiles_OT(mFA, mFileNodes, sb);
            }
        } catch (Exception e) {
            // Fields set here are visible in onPostExecute, which AsyncTask runs on the UI thread
            // after this method returns.
            mErrMsg = e.getMessage();
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (mPB != null) {
            mPB.setProgress(values[0]);
        }
    }

    @Override
    protected void onPreExecute() {
        if (mPB != null) {
            // Indeterminate mode makes the bar spin without needing progress values.
            mPB.setIndeterminate(true);
            mPB.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(Boolean res) {
        if (mPB != null) {
            mPB.setProgress(0);
            mPB.setVisibility(View.GONE);
        }
        if (res) {
            mAlertDialog.dismiss();
        }
        else {
            if (mErrMsg != null)
                mActivity.showMessage(mErrMsg);
        }
    }
}
