/*
 * Two creation paths share one result contract: a current directory starting with "content:" goes
 * through DocumentsContract, and any other goes through java.io.File. doInBackground either fills
 * mFN with the new folder's node and returns true, or sets mErrMsg and returns false.
 * onPostExecute then reads these fields on the UI thread. When an exception carries no message,
 * mErrMsg stays null and no error is shown.
 */
package com.brivetia.skanapp;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import java.io.File;

/**
 * Creates a local or SD card folder off the UI thread and, on success, puts it at the top of the file list
 * and closes the dialog.
 */
public class CreateFolderAsync extends AsyncTask<Void, Integer, Boolean>
{
    private static final String TAG="CreateFolderAsync";

    private ProgressBar mPB = null;
    private FilesAdapter mFA = null;
    private CheckBox mCbAll = null;
    private String mCurrentDirPath = null;
    private String mFolderName = null;
    private String mErrMsg=null;
    private MainActivity mActivity = null;
    private FileNode mFN = null;
    private AlertDialog mDialog = null;

    public CreateFolderAsync(FilesAdapter fa, CheckBox cbAll, String currentDirPath, String folderName, AlertDialog dialog, ProgressBar pb, MainActivity activity)
    {
        mFA = fa;
        mCbAll = cbAll;
        mCurrentDirPath = currentDirPath;
        // folderName must not be null; trimming means " Scans " is created and checked for
        // duplicates as "Scans".
        mFolderName = folderName.trim();
        mDialog = dialog;
        mPB = pb;
        mActivity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        try
        {
            // a folder of the SD card tree is made through its documents provider
            if (mCurrentDirPath.startsWith("content:")) {
                Uri dir = Uri.parse(mCurrentDirPath);
                // The parent document URI is built from the tree URI and the document id that
                // SAFTree.getDocumentId returns for it; createDocument answers null when the
                // provider could not make the folder.
                Uri made = DocumentsContract.createDocument(mActivity.getContentResolver(),
                        DocumentsContract.buildDocumentUriUsingTree(dir, SAFTree.getDocumentId(dir)), DocumentsContract.Document.MIME_TYPE_DIR, mFolderName);
                if (made == null) {
                    mErrMsg=MainActivity.getString("error_new_folder");
                    return false;
                }
                // The node's path is the new document URI rather than a file path, and it gets no
                // parent node; setSAFType flags the node as that kind.
                mFN = new FileNode(mFolderName, made.toString(), FileNodeType.Folder, null);
                mFN.setSAFType();
                return true;
            }
            // For directory "/sdcard/Scans" and name "Jan" this gives "/sdcard/Scans/Jan", joined
            // with the platform separator.
            String newFilePath=String.format("%s%s%s", mCurrentDirPath, File.separator, mFolderName);
            File newFilePathAs = new File(newFilePath);

            // An existing entry of that name, file or folder, is reported as a duplicate before
            // any creation is tried.
            if (newFilePathAs.exists()) {
                mErrMsg=MainActivity.getString("error_duplicate_folder_name");
                return false;
            }

            // mkdirs also makes any missing parent folders; a false result is reported as a
            // generic creation error.
            boolean dirsCreated =newFilePathAs.mkdirs();
            if(!dirsCreated){
                mErrMsg=MainActivity.getString("error_new_folder");
                return false;
            }

            File parentFolder = new File(mCurrentDirPath);
            // The parent node exists only to link the new node to the directory it was made in.
            FileNode parentNode = new FileNode(parentFolder.getName(), parentFolder.getAbsolutePath(), FileNodeType.Folder, null);
            mFN = new FileNode(newFilePathAs.getName(), newFilePathAs.getAbsolutePath(), FileNodeType.Folder, parentNode);

            return  true;
        }
        catch(Exception e)
        {
            mErrMsg=e.getMessage();
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        if(mPB!=null){
            mPB.setProgress(values[0]);
        }
    }

    @Override
    protected void onPreExecute()
    {
        if(mPB!=null){
            mPB.setIndeterminate(true);
            mPB.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        if(mPB!=null){
            mPB.setProgress(0);
            mPB.setVisibility(View.GONE);
        }

        // On failure the dialog stays open, so the name can be corrected and tried again.
        if(result==true){
            //Update File List
            if(mFA!=null){
                if(mFN!=null){
                    mFA.add(0, mFN);
                    mFA.notifyDataSetChanged();
                }
                if(mCbAll!=null){
                    // The select-all box is shown only when the list holds more than one item.
                    mCbAll.setVisibility(mFA.getCount()>1 ? View.VISIBLE : View.GONE);
                }
            }

            //Hide Create Folder Dialog
            mDialog.dismiss();
        }
        else {
            //Show Error Message
            if(mErrMsg!=null){
                mActivity.showMessage(mErrMsg);
            }
        }
    }
}
