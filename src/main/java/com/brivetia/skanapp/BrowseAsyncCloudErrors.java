/*
 * Builds, on a background thread, the list of warning entries for a list adapter, taking them from
 * one of three sources chosen by the flag bits. Each entry is a FileNode whose TAG holds a
 * CloudError. The bits are tested in order, so bit 1 wins over 0x4000, which wins over 2, and only
 * one source is used per run. onPreExecute shows the progress bar, and onPostExecute hands the
 * list to the adapter and hides the bar.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class BrowseAsyncCloudErrors extends AsyncTask<String, Integer, ArrayList<FileNode>> {
    private static final String TAG = "BrowseAsyncCloudErrors";

    private ListAdapter mFA = null;
    private ProgressBar mPB = null;
    private MainActivity mActivity = null;
    private String mErrMsg = null;
    private int mFlag;

    public BrowseAsyncCloudErrors(int flag, ListAdapter adapter, ProgressBar pb, MainActivity activity) {
        mFlag = flag;
        mFA = adapter;
        mPB = pb;
        mActivity = activity;
    }

    @Override
    protected ArrayList<FileNode> doInBackground(String... sUrl) {
        ArrayList<FileNode> files = new ArrayList<FileNode>();
        try {
            // current cloud warnings only
            if ((mFlag & 1) > 0) {
                for (CloudError cloudError : MainActivity.mWarnings) {
                    File file = new File(cloudError.getPath());
                    FileNode fileNode = new FileNode(file.getName(), file.getAbsolutePath(), FileNodeType.File, null);
                    fileNode.TAG = cloudError;
                    files.add(fileNode);
                }

            // current cloud warnings plus pending parcels in the cloud folder
            } else if ((mFlag & 0x4000) > 0) {
                // Only names with one of the four prefixes are listed. If listFiles returns null,
                // as for a missing folder, this branch adds nothing, not even the current
                // warnings.
                File output = new File(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Cloud"));
                File[] cloudErrors = output.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return  name.startsWith("Smartphone_") ||
                                name.startsWith("SDCard_") ||
                                name.startsWith("Email_") ||
                                name.startsWith("Computer_");
                    }
                });
                if (cloudErrors != null) {
                    // Holds bare file names already added. A parcel that also has a warning
                    // therefore appears once, with the warning's CloudError, and warnings whose
                    // paths share a file name collapse to the first one.
                    Set<String> set = new HashSet<String>();
                    for (CloudError err : MainActivity.mWarnings) {
                        File file = new File(err.getPath());
                        FileNode fileNode = new FileNode(file.getName(), file.getAbsolutePath(), FileNodeType.File, null);
                        fileNode.TAG = err;
                        if (set.contains(file.getName())) continue;
                        set.add(file.getName());
                        files.add(fileNode);
                    }
                    for (int i = 0; i < cloudErrors.length; i++) {
                        if (set.contains(cloudErrors[i].getName())) continue;
                        StringBuilder errMsg = new StringBuilder();
                        // A file is kept only when getCloudParcelPerm_OT returns non-null for it;
                        // the text put in errMsg is not used.
                        if (mActivity.getCloudParcelPerm_OT(cloudErrors[i], errMsg) == null) continue;
                        CloudError cloudError = new CloudError(false, cloudErrors[i].getPath(), "");
                        File file = new File(cloudError.getPath());
                        FileNode fileNode = new FileNode(file.getName(), file.getAbsolutePath(), FileNodeType.File, null);
                        fileNode.TAG = cloudError;
                        files.add(fileNode);
                    }
                }

            // OCR warnings
            } else if ((mFlag & 2) > 0 ) {
                for (String str : MainActivity.mWarningsOCR) {
                    // OCR warnings have no file, so name and path are empty and the warning text
                    // goes into the CloudError's third argument.
                    FileNode fileNode = new FileNode("", "", FileNodeType.File, null);
                    fileNode.TAG = new CloudError(false, "", str);
                    files.add(fileNode);
                }
            }
        } catch (Exception e) {
            // Only the message is kept; entries added before the exception are still returned.
            mErrMsg = e.getMessage();
        }
        return files;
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
    protected void onPostExecute(ArrayList<FileNode> result) {
        // Check boxes are turned off only for the combined warnings-and-parcels list; other flags
        // leave the adapter's setting alone.
        if ((mFlag & 0x4000) > 0) {
            mFA.setShowCheckBoxes(false);
        }
        mFA.setList(result);
        mFA.notifyDataSetChanged();

        if (mPB != null) {
            mPB.setProgress(0);
            mPB.setVisibility(View.GONE);
        }
    }

}
