/*
 * Collects, off the UI thread, the selected entries of a FilesAdapter that are existing, readable
 * files and not directories, then passes that list to MainActivity.renameFiles on the UI thread.
 * Paths starting with "content:" are checked as DocumentFile URIs, and all others as plain files.
 * If no file qualifies, no message is shown; if an exception occurs, its message is shown.
 */
package com.brivetia.skanapp;

import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;

public class RenameFilesPrepareAsync extends AsyncTask<Void, Integer, Boolean> {
    private FilesAdapter mFA;
    private static final String TAG = "RenameFilesPrepareAsync";
    private ProgressBar mPB = null;
    private String mErrMsg = null;
    private MainActivity mActivity = null;
    private ArrayList<FileNode> mFileNodes = new ArrayList<>();
    public RenameFilesPrepareAsync(FilesAdapter fa, ProgressBar pb, MainActivity activity) {
        this.mFA = fa;
        this.mPB = pb;
        this.mActivity = activity;
    }
    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            for (int i = 0; i < mFA.getCount(); i++) {
                FileNode fn = mFA.getItem(i);
                if (fn.isSelected()) {
                    String path = fn.getPath();
                    if (path.startsWith("content:")) {
                        Uri uri = Uri.parse(path);
                        DocumentFile f = DocumentFile.fromSingleUri(mActivity.getApplicationContext(), uri);
                        // Directories and missing or unreadable entries are skipped quietly
                        // instead of failing the whole batch.
                        if (f.isDirectory() || !f.exists() || !f.canRead()) continue;
                    } else {
                        File f = new File(path);
                        if (f.isDirectory() || !f.exists() || !f.canRead()) continue;
                    }

                    mFileNodes.add(fn);
                }
            }
            // An empty result returns false with mErrMsg still null, so the user sees nothing.
            return mFileNodes.size() > 0;
        } catch (Exception e) {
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
            // Reached only when at least one selected file passed the checks above.
            mActivity.renameFiles(mFA, mFileNodes);
        }
        else {
            if (mErrMsg != null)
                mActivity.showMessage(mErrMsg);
        }
    }
}
