/*
 * Creates a folder on a remote computer off the UI thread and, on success, adds it to the top of
 * the file list. doInBackground splits the parent path, sends a create request through
 * CloudTransfer, waits on that request's semaphore up to the timeout, and reads the reply. The
 * reply becomes either createdNode or errorMessage. onPostExecute then runs on the UI thread and
 * either inserts createdNode into the adapter or shows errorMessage. requestId is shared between
 * the steps: cancelRequest uses it to wake any waiter and drop the request, then clears it.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import com.brivetia.skanapp.messagefactory.CreateFolderReply;
import com.brivetia.skanapp.messagefactory.ErrorMessage;
import com.brivetia.skanapp.messagefactory.MessageType;
import com.brivetia.skanapp.messagefactory.ProtocolMessage;
import com.brivetia.skanapp.network.Go2GetNetwork;
import com.brivetia.skanapp.pdf.PdfRequestOptions;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class CreateFolderTask2 extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "CreateFolderAsyncComputer";
    private ProgressBar progressBar = null;
    private CheckBox checkBox = null;
    private FileListAdapter adapter = null;
    private CloudTransfer transfer = null;
    private String parentPath = null;
    private String folderName = null;
    private FileNode createdNode = null;
    private UUID requestId = null;
    private String errorMessage = null;
    private MainActivity activity = null;

    public CreateFolderTask2(String parentPath,
                             String folderName,
                             FileListAdapter adapter,
                             CheckBox checkBox,
                             ProgressBar progressBar,
                             CloudTransfer transfer,
                             MainActivity activity)
    {
        this.parentPath = parentPath;
        this.folderName = folderName;
        this.adapter = adapter;
        this.checkBox = checkBox;
        this.progressBar = progressBar;
        // The bar is used here without a null check, so a non-null progressBar is required at
        // construction even though the later callbacks test for null.
        progressBar.setIndeterminate(true);
        this.transfer = transfer;
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        StringBuilder errBuf = new StringBuilder();
        try {
            // Parts 0, 1 and 2 of parentPath are sent as database id, computer name and remote
            // path; the created node later stores parts 1 and 0 as server and share.
            String dbGuid = MainActivity.getPathPart(parentPath, 0);
            String computerName = MainActivity.getPathPart(parentPath, 1);
            String remotePath = MainActivity.getPathPart(parentPath, 2);
            // The remote side's separator is inferred from the path: a remote path such as C:\Docs
            // contains a backslash, so separator becomes \ whatever the device's File.separator
            // is.
            String separator = File.separator;
            if (remotePath.contains("\\")) {
                separator = "\\";
            }
            PdfRequestOptions options = new PdfRequestOptions(Go2GetNetwork.defaultTimeout);
            // A null id means the request was not sent, and errBuf then holds the reason.
            requestId = transfer.requestCreateFolder(0, dbGuid, computerName, "", remotePath, folderName, options, errBuf);
            if (requestId == null) {
                errorMessage = errBuf.toString();
                return false;
            }
            Semaphore waiter = transfer.getWaiter(requestId);
            if (waiter != null) {
                // Blocks until the semaphore is released or options.timeout milliseconds pass. The
                // result of tryAcquire is ignored because success is decided by whether a reply is
                // stored, which is checked next.
                waiter.tryAcquire(options.timeout, TimeUnit.MILLISECONDS);  
                transfer.removeWaiter(requestId);
            }
            ProtocolMessage msg = transfer.getReply(requestId);
            // No stored reply after the wait is reported as a timeout.
            if (msg == null) {
                errorMessage = MainActivity.getResourceString("error_remote_create_folder_timeout");
                return false;
            }
            if (msg.getType() == MessageType.Error) {
                ErrorMessage err = (ErrorMessage) msg;
                errorMessage = err.getMessage();
                return false;
            }

            if (msg.getType() == MessageType.CreateFolderReply) {
                CreateFolderReply afPdfReply = (CreateFolderReply) msg;
                // This local parentPath shadows the field and comes from the reply, so the node's
                // path follows what the remote side reports. For example, parent C:\Docs,
                // separator \ and folder New give C:\Docs\New, and a parent already ending in \
                // gets no second one.
                String parentPath = afPdfReply.getParentPath();
                if (!parentPath.endsWith(separator)) {
                    parentPath = parentPath + separator;
                }
                String folderStr = afPdfReply.getFolderName();
                String path = String.format("%s%s", parentPath, folderStr);
                createdNode = new FileNode(folderStr,
                        path,
                        FileNodeType.Folder,
                        null);
                createdNode.server = computerName;
                createdNode.share = dbGuid;
                return true;
            }
            else {
                // Any reply type other than Error or CreateFolderReply ends here and returns false
                // with this message.
                errorMessage = MainActivity.getResourceString("error_unexpected_message_type_reply");
            }
            return false;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // An exception can arrive after the request was registered, so it is cancelled here to
            // release its waiter and remove it from the transfer.
            cancelRequest();
            errorMessage = ex.getMessage();
            return false;
        }
    }

    /**
     * Wakes any thread still waiting on the request's semaphore, removes the request from the
     * transfer and nulls requestId. A second call, as onPostExecute makes after a failed
     * doInBackground, therefore does nothing. Errors are swallowed because this runs only on
     * failure paths.
     */
    private void cancelRequest() {
        try {
            if (requestId != null) {                
                Semaphore waiter = transfer.getWaiter(requestId);
                if (waiter != null) {
                    waiter.release();
                }
                transfer.removeRequest(requestId);
                requestId = null;
            } 
        }
        catch (Exception ex) {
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
        try {
            if (progressBar != null) {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
            }

            if (result) {
                if (createdNode != null && adapter != null) {
                    // Position 0 puts the new folder first; the checkbox is shown only when at
                    // least two items are listed.
                    adapter.insertItem(0, createdNode);
                    adapter.notifyDataSetChanged();
                    if (checkBox != null) {
                        checkBox.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);
                    } 
                }
            }
            else {
                // On the UI thread, any request still held is dropped before the error is shown.
                // errorMessage may be null if an exception had no message.
                cancelRequest();
                activity.showError(errorMessage);
            }
        }
        catch (Exception ex) {
            activity.showError(ex.getMessage());
        } 
    }
}
