/*
 * Downloads one remote file chunk by chunk on a background thread and, on success, opens it
 * through MainActivity.openFile. doInBackground follows the same cycle of request, wait, reply and
 * append as the multi-file download, keeping each chunk's request id in mRequests for
 * discardRequests. For SAF destinations the chunks collect in a temporary cache file that copyFile
 * moves into place. Otherwise they are written directly, and mDestinationPath follows any path
 * that appendFile returns for the first chunk. doStop may be called from another thread and is
 * checked before and after each wait.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.brivetia.skanapp.messagefactory.IG2GMessage;
import com.brivetia.skanapp.messagefactory.IG2GMessageError;
import com.brivetia.skanapp.messagefactory.IG2GMessageGetFolderFileChunkReply;
import com.brivetia.skanapp.messagefactory.MessageType;
import com.brivetia.skanapp.network.Go2GetNetwork;
import com.brivetia.skanapp.pdf.LongRef;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@SuppressWarnings({"deprecation"})
public class DownloadAsyncComputerOpen extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "DownloadAsyncComputerOp";

    private ProgressBar mPB = null;
    private CloudTransfer mCloudTransfer = null;
    private FileNode mNode = null;
    private String mDestinationFolder =  null;
    // Built here; onPostExecute opens this path. A path adopted on the first chunk save
    // replaces it.
    private String mDestinationPath = null;
    private String mErrMsg = null;
    private MainActivity mActivity = null;
    private boolean mIsDestinationSAF = false;
    // Request ids of every chunk of this file, so they can be released and aborted on failure.
    private ArrayList<UUID> mRequests = new ArrayList<UUID>();
    // Set false once the file proves to have more than one chunk, which switches the bar to
    // determinate per-chunk progress.
    private boolean mPBIsIndeterminate = true;

    // Volatile because doStop is called from another thread while the worker loops.
    private volatile boolean _doStop = false;

    public DownloadAsyncComputerOpen(FileNode node, String destinationFolder, boolean isDestinationSAF, ProgressBar pb, CloudTransfer cloudTransfer, MainActivity act){
        this.mNode = node;
        this.mDestinationFolder = destinationFolder;
        this.mIsDestinationSAF = isDestinationSAF;
        this.mPB = pb;
        this.mDestinationPath = String.format("%s%s%s", this.mDestinationFolder, File.separator, this.mNode.getName());
        this.mPBIsIndeterminate = true;
        this.mCloudTransfer = cloudTransfer;
        this.mActivity = act;
    }

    public void doStop(){
        _doStop = true;
    }

    // Returns true only after every chunk is written and, for SAF, copied; a stop returns false
    // without an error message.
    protected Boolean doInBackground(Void... params) {
       try {
            int fileChunkIdx = 0;
            long fileChunkCount = 0L;
            StringBuilder errMsg = new StringBuilder();

            String fileName = this.mNode.getName();
            // Shared by every chunk request of this file; each request also gets its own returned
            // id.
            UUID reqId = UUID.randomUUID();

            String destinationPath = String.format("%s%s%s", this.mDestinationFolder, File.separator, fileName);
            // Only used for SAF destinations, where chunks collect here before the final copy.
            String tempFilePath = FileNode.getUniqueTempCachePath(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), fileName);

            boolean quitDueToTimeout = false;
            // Runs at least once, because the chunk count is only known from the first reply.
            do {

                LongRef timeoutMillisRef = new LongRef(Go2GetNetwork.MAX_REPLY_TIMEOUT_MILLISECONDS);
                // Request number 0 is passed for every chunk; a null return means sending failed,
                // and errMsg holds the reason.
                UUID tmpReqId = this.mCloudTransfer.getGNetwork().startTransferWithId(0, this.mNode.NETWORK, this.mNode.COMPUTER, this.mNode.COMPUTER_GUID, destinationPath, this.mNode.getPath(), Go2GetNetwork.MAX_FILE_CHUNK_SIZE, fileChunkIdx, reqId, timeoutMillisRef, errMsg);
                if (tmpReqId == null) {
                    this.mErrMsg = errMsg.toString();
                    return false;
                }

                if(this._doStop) {
                    this.mCloudTransfer.getGNetwork().abortTransfer(tmpReqId);
                    return false;
                }

                this.mRequests.add(tmpReqId);

                // Waits up to timeoutMillisRef.Value milliseconds; the wait result is ignored, so
                // a timeout shows up only as a null reply.
                Semaphore semaphore = this.mCloudTransfer.getGNetwork().getSemaphore(tmpReqId);
                if (semaphore != null) {
                    semaphore.tryAcquire(timeoutMillisRef.Value, TimeUnit.MILLISECONDS);
                    this.mCloudTransfer.getGNetwork().releaseTransfer(tmpReqId);
                }

                IG2GMessage reply = this.mCloudTransfer.getGNetwork().getMessageEntry(tmpReqId);

                // Checked after the wait too, so a stop requested while waiting discards the
                // reply.
                if (_doStop) {
                    this.mCloudTransfer.getGNetwork().abortTransfer(tmpReqId);
                    return false;
                }

                if (reply  == null){
                    this.mErrMsg = String.format(MainActivity.getString("error_file_transfer_timeout"), String.format("%d %s", Go2GetNetwork.MAX_REPLY_TIMEOUT_MILLISECONDS /1000, MainActivity.getString("uom_second")));
                    return false;
                }else {
                    if (reply.getMessageType() == MessageType.Error) {
                        IG2GMessageError err = (IG2GMessageError) reply;
                        this.mErrMsg = err.getErrorMessage();
                        return false;
                    }

                    // Any reply not of type Error is cast to a chunk reply; a different type
                    // throws and is caught below.
                    IG2GMessageGetFolderFileChunkReply o = (IG2GMessageGetFolderFileChunkReply) reply;
                    fileChunkCount = o.getChunkCount();

                    // Needs only a bar and more than one chunk; with no per-file step, this is the
                    // only progress shown. The flag is cleared before posting, so the UI runnable
                    // reads false.
                    if (this.mPB != null && this.mPBIsIndeterminate && fileChunkCount > 1) {
                        this.mPBIsIndeterminate = false;
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    if (mPB != null)
                                        mPB.setIndeterminate(mPBIsIndeterminate);
                                } catch (Exception ex) {
                                    //Do nothing
                                }
                            }
                        });
                        quitDueToTimeout = true;
                    }

                    // In the SAF case mDestinationPath is never updated, so onPostExecute opens
                    // the folder-plus-name path built in the constructor.
                    if(this.mIsDestinationSAF){
                        StringBuilder tmp = new StringBuilder();
                        if(!this.mCloudTransfer.mObserver.appendFile(o.getChunkData(), tempFilePath, fileChunkCount, o.getChunkIndex(), tmp, errMsg)){
                            this.mErrMsg = errMsg.toString();
                            return false;
                        }

                        if (fileChunkIdx == 0 && tmp.length() > 0)
                            tempFilePath = tmp.toString();
                    }else {
                        StringBuilder tmp = new StringBuilder();
                        if(!this.mCloudTransfer.mObserver.appendFile(o.getChunkData(), destinationPath, fileChunkCount, o.getChunkIndex(), tmp, errMsg)){
                            this.mErrMsg = errMsg.toString();
                            return false;
                        }

                        if (fileChunkIdx == 0 && tmp.length() > 0) {
                            destinationPath = tmp.toString();
                            this.mDestinationPath = destinationPath;
                        }
                    }

                    fileChunkIdx++;

                    // E.g. with 4 chunks, after the second chunk fileChunkIdx is 2 and the bar
                    // shows 50.
                    if (quitDueToTimeout)
                        publishProgress((int) ((float) fileChunkIdx / (float) fileChunkCount * 100f), fileChunkIdx);

                }
            }while(fileChunkIdx < fileChunkCount);

            // The temp file is deleted on both outcomes; a delete failure after a successful copy
            // sets mErrMsg, but the method still returns true.
            if(this.mIsDestinationSAF) {
                StringBuilder tmp = new StringBuilder();
                if(!this.mCloudTransfer.mObserver.copyFile(tempFilePath, destinationPath, tmp, errMsg)){
                    this.mErrMsg = errMsg.toString();

                    //Attempt clean-up
                    try {
                        File tmpFile = new File(tempFilePath);
                        if(tmpFile.exists())
                            tmpFile.delete();
                    }catch(Exception ex){
                        ex.printStackTrace();
                        this.mErrMsg = ex.getMessage();
                    }

                    return false;
                }

                //Attempt clean-up
                try {
                    File tmpFile = new File(tempFilePath);
                    if(tmpFile.exists())
                        tmpFile.delete();
                }catch(Exception ex){
                    ex.printStackTrace();
                    this.mErrMsg = ex.getMessage();
                }
            }

        }catch(Exception ex){
            ex.printStackTrace();

            // Unexpected exceptions abort all recorded requests before the task fails.
            discardRequests();
            this.mErrMsg = ex.getMessage();

            return false;
        }

        return true;
    }

    // Releasing each semaphore wakes any thread still in tryAcquire before its transfer is
    // aborted; exceptions end the loop silently.
    private void discardRequests(){
        try {
            for(UUID u : this.mRequests){
                Semaphore s = this.mCloudTransfer.getGNetwork().getSemaphore(u);
                if(s != null)
                    s.release();
                this.mCloudTransfer.getGNetwork().abortTransfer(u);
            }
        }catch(Exception ex){
            //Do nothing
        }
    }

    // Only the percentage in progress[0] is used.
    protected void onProgressUpdate(Integer... progress) {
        if(this.mPB != null)
            this.mPB.setProgress(progress[0]);
    }

    @Override
    protected void onPreExecute() {
        if(this.mPB != null) {
            this.mPB.setIndeterminate(true);
            this.mPB.setVisibility(View.VISIBLE);
        }
    }

    // On success opens mDestinationPath; on failure shows the error if there is one and always
    // discards recorded requests, which also covers stops.
    protected void onPostExecute(Boolean isSuccess) {
        try {

            if (this.mPB != null) {
                this.mPB.setProgress(0);
                this.mPB.setVisibility(View.GONE);
            }

            if (isSuccess) {
                this.mActivity.openFile(this.mDestinationPath);
            }else{
                if(this.mErrMsg != null) {
                    this.mActivity.showMessageTop(this.mErrMsg, this.mActivity.mPreview.getToolbarHeight());
                }

                discardRequests();
            }

        }catch(Exception ex){
            // Exceptions here, such as from openFile or a null mPreview, are shown as a message
            // when the activity is set.
            if (this.mActivity != null) {
                this.mActivity.showMessage(ex.getMessage());
            }
        }
    }

}
