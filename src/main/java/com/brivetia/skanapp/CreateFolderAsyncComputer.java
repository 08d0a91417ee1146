/*
 * Asks a remote computer over the Go2Get network to create a folder, then adds the returned folder
 * to the top of the list once the reply arrives. The encoded path is split into network, computer
 * and folder path, and a simple transfer request is started. The background thread then blocks on
 * that request's semaphore until a reply comes or the timeout passes. The stored reply entry
 * decides success, and any failure discards the pending request through discardRequest.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import com.brivetia.skanapp.messagefactory.IG2GMessage;
import com.brivetia.skanapp.messagefactory.IG2GMessageCreateFolderReply;
import com.brivetia.skanapp.messagefactory.IG2GMessageError;
import com.brivetia.skanapp.messagefactory.MessageType;
import com.brivetia.skanapp.network.Go2GetNetwork;
import com.brivetia.skanapp.pdf.LongRef;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class CreateFolderAsyncComputer extends AsyncTask<Void, Integer, Boolean>
{
    private static final String TAG="CreateFolderAsyncComputer";

    private ProgressBar mPB = null;
    private FilesAdapter mFA = null;
    private CheckBox mCbAll = null;
    private CloudTransfer mCloudTransfer = null;
    private String mAbsoluteFolderPath = null;
    private String mFolderName = null;
    private String mErrMsg=null;
    private MainActivity mActivity = null;
    private FileNode mFolderNode = null;
    private UUID mRequestGuid = null;

    /**
     * pb must not be null, because it is switched to indeterminate here rather than in
     * onPreExecute.
     */
    public CreateFolderAsyncComputer(String absoluteFolderPath, String folderName, FilesAdapter fa, CheckBox cbAll, ProgressBar pb, CloudTransfer cloudTransfer, MainActivity activity)
    {
        mAbsoluteFolderPath = absoluteFolderPath;
        mFolderName = folderName;
        mFA = fa;
        mCbAll = cbAll;
        mPB = pb;
        mCloudTransfer = cloudTransfer;
        mPB.setIndeterminate(true);
        mCloudTransfer = cloudTransfer;
        mActivity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        try
        {
            StringBuilder errOut = new StringBuilder();
            // Parts 0, 1 and 2 of the encoded path are passed on as the network, the computer and
            // the folder path on that computer.
            String thisNetwork = MainActivity.decodeFolderTree(mAbsoluteFolderPath, 0);
            String thisComputer = MainActivity.decodeFolderTree(mAbsoluteFolderPath, 1);
            String thisAbsoluteFolderPath = MainActivity.decodeFolderTree(mAbsoluteFolderPath, 2);
            String fileSeparator= File.separator;
            // The remote path's style decides the joining character: a path such as "C:\Docs" is
            // joined with a backslash, otherwise the local separator is used.
            if(thisAbsoluteFolderPath.contains("\\"))
                fileSeparator="\\";
            // Passed by reference into startTransferSimple; whatever Value holds after that call
            // is how long the reply is waited for.
            LongRef requestTimeout = new LongRef(Go2GetNetwork.MAX_REPLY_TIMEOUT_MILLISECONDS);
            // The folder name travels in the file-name argument with an empty root path; a null
            // GUID is failure, and errOut carries its text.
            mRequestGuid = mCloudTransfer.getGNetwork().startTransferSimple(0 /*GatewayId*/, thisNetwork, thisComputer, "" /*RootFilePathName*/, thisAbsoluteFolderPath /*FolderPath*/, mFolderName, requestTimeout, errOut);
            if(mRequestGuid==null){
                mErrMsg = errOut.toString();
                return false;
            }
            IG2GMessage replyMsg = null;
            Semaphore replySemaphore = mCloudTransfer.getGNetwork().getSemaphore(mRequestGuid);
            if(replySemaphore!=null){
                // The acquire result is ignored; whether a reply came is decided by
                // getMessageEntry below, and a null entry is reported as a timeout.
                replySemaphore.tryAcquire(requestTimeout.Value, TimeUnit.MILLISECONDS);
                // The transfer is released once the wait ends, whether or not a reply arrived.
                mCloudTransfer.getGNetwork().releaseTransfer(mRequestGuid);
            }
            replyMsg = mCloudTransfer.getGNetwork().getMessageEntry(mRequestGuid);
            if(replyMsg==null){
                mErrMsg = MainActivity.getString("error_remote_create_folder_timeout");
                return false;
            }

            if(replyMsg.getMessageType()== MessageType.Error){
                mErrMsg = ((IG2GMessageError)replyMsg).getErrorMessage();
                return false;
            }
            else if(replyMsg.getMessageType()== MessageType.CreateFolderReply){
                IG2GMessageCreateFolderReply reply = (IG2GMessageCreateFolderReply) replyMsg;
                String rootFolderPath = reply. getRootFolderName();
                // Example: root "C:\Docs" and folder "New" with a backslash separator give
                // "C:\Docs\New"; a root already ending in "\" gets no second one.
                if(rootFolderPath.endsWith(fileSeparator)==false)
                    rootFolderPath=String.format("%s%s", rootFolderPath, fileSeparator);
                String adsoluteFolderPath=String.format("%s%s", rootFolderPath, reply.getFolderName());

                //found folder, create node
                mFolderNode = new FileNode(reply.getFolderName(), adsoluteFolderPath, FileNodeType.Folder, null);

                // Tags the node with the network and computer it lives on, since its path alone is
                // only the path on that computer.
                mFolderNode.NETWORK = thisNetwork;
                mFolderNode.COMPUTER = thisComputer;
            }
            else{
                mErrMsg = MainActivity.getString("error_unexpected_message_type_reply");
                return false;
            }

            return  true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            discardRequest();
            mErrMsg=e.getMessage();
            return false;
        }
    }

    /**
     * Releases the semaphore to wake any waiter, aborts the transfer and clears mRequestGuid, so a
     * second call does nothing. Errors are swallowed because this step only cleans up.
     */
    private void discardRequest(){
        try {
            if(mRequestGuid!=null){
                Semaphore replySemaphore = mCloudTransfer.getGNetwork().getSemaphore(mRequestGuid);
                if(replySemaphore!=null){
                    replySemaphore.release();
                }
                mCloudTransfer.getGNetwork().abortTransfer(mRequestGuid);
                mRequestGuid = null;
            }
        }
        catch (Exception e){}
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
            mPB.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        try {
            if(mPB!=null){
                mPB.setProgress(0);
                mPB.setVisibility(View.GONE);
            }

            if(result){
                //Update File List
                if(mFolderNode!=null) {
                    if (mFA != null) {
                        mFA.add(0, mFolderNode);
                        mFA.notifyDataSetChanged();
                        if (mCbAll != null) {
                            mCbAll.setVisibility(mFA.getCount() > 1 ? View.VISIBLE : View.GONE);
                        }
                    }
                }
            }
            else {
                // On a failed result this aborts a request that is still open, such as one that
                // timed out; if the background catch already discarded it, this call does nothing.
                discardRequest();

                //Show Error Message
                mActivity.showMessage(mErrMsg);
            }
        }
        catch(Exception e){
            mActivity.showMessage(e.getMessage());
        }
    }
}
