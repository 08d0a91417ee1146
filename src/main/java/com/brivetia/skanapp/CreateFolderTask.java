/*
 * Creates a folder under parentPath on a background thread, then on the UI thread puts a FileNode
 * for it at the top of the adapter and dismisses the dialog, or shows a toast with the reason.
 * errorMessage carries a localized text or an exception message from doInBackground to
 * onPostExecute, and createdNode is set only when creation succeeds.
 */
package com.brivetia.skanapp;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import java.io.File;

public class CreateFolderTask extends AsyncTask<Void, Integer, Boolean>
{
    private static final String TAG = "CreateFolderAsync";

    private ProgressBar progressBar = null;
    private String errorMessage = null;
    private String parentPath = null;
    private String folderName = null;
    private AlertDialog dialog = null;

    private MainActivity activity = null;
    private FileListAdapter adapter = null;
    private CheckBox checkBox = null;

    private FileNode createdNode = null;


    public CreateFolderTask(FileListAdapter adapter, CheckBox checkBox, String parentPath, String name, AlertDialog dialog, ProgressBar progress, MainActivity activity)
    {
        this.adapter = adapter;
        this.checkBox = checkBox;
        this.parentPath = parentPath;
        // Trimmed, so "  Scans " becomes "Scans"; a null name throws here in the constructor.
        this.folderName = name.trim();
        this.dialog = dialog;
        this.progressBar = progress;
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... voids)
    {
        return createFolder(voids);
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        updateProgress(values);
    }

    @Override
    protected void onPostExecute(Boolean status)
    {
        handleResult(status);
    }

    /*
     **********************************************************************************
     * createFolder
     *
     * Creates the folder and a node for it
     *
     **********************************************************************************
     */
    protected Boolean createFolder(Void... voids)
    {
        try
        {
            // For example, parentPath "/sdcard/DCIM" and name "Scans" give "/sdcard/DCIM/Scans".
            String path = String.format("%s%s%s", parentPath, File.separator, folderName);
            File folder = new File(path);
            // Any existing entry at that path, file or folder, is reported as a duplicate name.
            if (folder.exists())
            {
                errorMessage = MainActivity.getLocalizedString("error_duplicate_folder_name");
                return false;
            }
            else
            {
                // mkdirs also creates missing parents and returns false if nothing was created.
                if (!folder.mkdirs())
                {
                    errorMessage = MainActivity.getLocalizedString("error_new_folder");
                    return false;
                }
            }

            File parentFolder = new File(parentPath);
            // The parent node is built fresh from the path and linked as the new node's parent.
            FileNode parentNode = new FileNode(parentFolder.getName(), parentFolder.getAbsolutePath(), FileNodeType.Folder, null);
            this.createdNode = new FileNode(folder.getName(), folder.getAbsolutePath(), FileNodeType.Folder, parentNode);
        }
        catch (Exception ex)
        {
            errorMessage = ex.getMessage();
            return false;
        }
        return true;
    }


    /*
     **********************************************************************************
     * updateProgress
     *
     * Sets the progress bar to the given value
     *
     **********************************************************************************
     */
    protected void updateProgress(Integer... values)
    {
        if (this.progressBar != null)
        {
            this.progressBar.setProgress(values[0]);
        }
    }


    /*
     **********************************************************************************
     * onPreExecute
     *
     * API Method - Async Task baseclass
     *
     **********************************************************************************
     */
    @Override
    protected void onPreExecute()
    {
        if (this.progressBar != null)
        {
            // Only a spinner is shown, since createFolder publishes no progress values.
            this.progressBar.setIndeterminate(true);
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }


    /*
     **********************************************************************************
     * handleResult
     *
     * Adds the new folder to the list and closes the dialog, or displays the error
     *
     **********************************************************************************
     */
    protected void handleResult(Boolean status)
    {
        if (this.progressBar != null)
        {
            this.progressBar.setProgress(0);
            this.progressBar.setVisibility(View.GONE);
        }

        if (status)
        {
            if (adapter != null)
            {
                if (this.createdNode != null)
                {
                    // Index 0 places the new folder first, and notifyDataSetChanged redraws the
                    // list.
                    this.adapter.insertItem(0, this.createdNode);
                    this.adapter.notifyDataSetChanged();
                }
                if (this.checkBox != null)
                {
                    // The checkbox is shown only while the list holds more than one item.
                    this.checkBox.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);
                }
            }
            // On failure the dialog stays open and only a toast appears, and only if a reason was
            // recorded.
            dialog.dismiss();
        }
        else
        {
            if (errorMessage != null) activity.showToast(errorMessage);
        }
    }
}
