/*
 * Downloads a list of remote files from a computer on the network, chunk by chunk, on a background
 * thread, and reports progress and the outcome on a ProgressBar and through MainActivity messages.
 * doInBackground requests each chunk with startTransferWithId, waits on that request's semaphore,
 * reads the reply with getMessageEntry and hands the data to the observer's appendFile. For SAF
 * destinations the chunks collect in a temporary cache file that copyFile then moves into place.
 * Every request id is kept in mRequests so discardRequests can wake and abort them after an error,
 * and doStop may be called from another thread while the worker runs.
 */
package com.brivetia.skanapp;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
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
public class DownloadAsyncComputer extends AsyncTask<Void, Integer, Boolean> {
    @SuppressWarnings("unused")
	private static final String TAG = "DownloadAsyncComputer";

    private ProgressBar mPB = null;
    private CloudTransfer mCloudTransfer = null;
    // Files to download, in order; mChildCount is taken from its size at construction, so later
    // changes to the list are not seen by the loop.
    private ArrayList<FileNode> mNodes = null;
    private int mChildCount = 0;
    private String mDestinationFolder =  null;
    private String mErrMsg = null;
    private MainActivity mActivity = null;
    private boolean mIsDestinationSAF = false;
    // Starts true and is set false at most once: when a single-file download finds more than one
    // chunk, or when a multi-file download finishes its first file; the bar is then switched to
    // determinate on the UI thread.
    private boolean mPBIsIndeterminate = true;
    // Once any file name passes canDoThumbnail this stays true, so every later file also enqueues
    // the flag after it completes.
    private boolean mDoThumbnails = false;

    // Volatile because doStop is called from a thread other than the worker, which reads it before
    // and after each chunk wait.
    private volatile boolean _doStop = false;

    // Every request id issued across all files, so discardRequests can release and abort them.
    private ArrayList<UUID> mRequests = new ArrayList<>();

    public DownloadAsyncComputer(ArrayList<FileNode> nodes, String destinationFolder, boolean isDestinationSAF, ProgressBar pb, CloudTransfer cloudTransfer, MainActivity act){
        this.mNodes = nodes;
        this.mDestinationFolder = destinationFolder;
        this.mIsDestinationSAF = isDestinationSAF;
        this.mPB = pb;
        this.mChildCount = this.mNodes.size();
        this.mPBIsIndeterminate = true;
        this.mPB.setIndeterminate(this.mPBIsIndeterminate);
        this.mCloudTransfer = cloudTransfer;
        this.mActivity = act;
    }

    public void doStop(){
        _doStop = true;
    }

    // Case-insensitive extension check, e.g. "Scan.JPG" lowercases to "scan.jpg" and returns true,
    // while "notes.txt" returns false.
    private boolean canDoThumbnail(String name){
        String fileNameLower = name.toLowerCase();
        return fileNameLower.toLowerCase().endsWith(".jpeg") || fileNameLower.toLowerCase().endsWith(".jpg") || fileNameLower.toLowerCase().endsWith(".bmp") || fileNameLower.toLowerCase().endsWith(".pdf") || fileNameLower.toLowerCase().endsWith(".png");
    }

    // Runs off the UI thread; returns false with mErrMsg set on a failure, false with mErrMsg left
    // null on a stop, and true only after every file has been fully written.
    protected Boolean doInBackground(Void... params) {
        try {
            StringBuilder errMsg = new StringBuilder();
            int filesDone = 0;

            for (int i = 0; i < this.mChildCount; i++) {
                FileNode node = mNodes.get(i);
                String fileName = node.getName();
                if(!this.mDoThumbnails)
                    this.mDoThumbnails = canDoThumbnail(fileName);

                // Unique cache file for this file's chunks; it is only written when the
                // destination is SAF.
                String tempFilePath = FileNode.getUniqueTempCachePath(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), fileName);

                // One id shared by all chunk requests of this file, while each chunk request also
                // gets its own returned id.
                UUID reqId = UUID.randomUUID();

                // The requested path stays fixed; the local save path may be replaced after the first chunk
                String destinationPath = String.format("%s%s%s", this.mDestinationFolder, File.separator, fileName);
                String keepDestinationPath = String.format("%s%s%s", this.mDestinationFolder, File.separator, fileName);

                int fileChunkIdx = 0;
                long fileChunkCount = 0L;
                // Per file: becomes true only in a single-file download with several chunks, which
                // switches progress to per-chunk steps and skips the per-file step below.
                boolean quitDueToTimeout = false;

                // Runs at least once, since fileChunkCount is only known from the first reply;
                // e.g. a reply count of 3 gives requests for indexes 0, 1 and 2.
                do {

                    int requestID = (int) System.currentTimeMillis();

                    LongRef timeoutMillisRef = new LongRef(Go2GetNetwork.MAX_REPLY_TIMEOUT_MILLISECONDS);
                    // A null id means the request could not be sent, with the reason written into
                    // errMsg.
                    UUID tmpReqId = this.mCloudTransfer.getGNetwork().startTransferWithId(requestID, node.NETWORK, node.COMPUTER, node.COMPUTER_GUID, destinationPath, node.getPath(), Go2GetNetwork.MAX_FILE_CHUNK_SIZE, fileChunkIdx, reqId, timeoutMillisRef, errMsg);
                    if (tmpReqId == null) {
                        this.mErrMsg = errMsg.toString();
                        return false;
                    }

                    // Checked before waiting, so a stop requested during the send aborts at once
                    // instead of sitting out the reply wait.
                    if(this._doStop) {
                        this.mCloudTransfer.getGNetwork().abortTransfer(tmpReqId);
                        return false;
                    }

                    this.mRequests.add(tmpReqId);

                    // Waits up to timeoutMillisRef.Value milliseconds; the result of tryAcquire is
                    // ignored, so a timeout shows up only as a null reply below. Without a
                    // semaphore there is no wait.
                    Semaphore semaphore = this.mCloudTransfer.getGNetwork().getSemaphore(tmpReqId);
                    if (semaphore != null) {
                        semaphore.tryAcquire(timeoutMillisRef.Value, TimeUnit.MILLISECONDS);
                        this.mCloudTransfer.getGNetwork().releaseTransfer(tmpReqId);
                    }

                    IG2GMessage reply = this.mCloudTransfer.getGNetwork().getMessageEntry(tmpReqId);

                    if (_doStop) {
                        this.mCloudTransfer.getGNetwork().abortTransfer(tmpReqId);
                        return false;
                    }

                    // A null reply is reported as a timeout, with MAX_REPLY_TIMEOUT_MILLISECONDS
                    // divided by 1000 and the localized seconds unit.
                    if (reply == null) {
                        this.mErrMsg = String.format(MainActivity.getString("error_file_transfer_timeout"), String.format("%d %s", Go2GetNetwork.MAX_REPLY_TIMEOUT_MILLISECONDS / 1000, MainActivity.getString("uom_second")));
                        return false;
                    } else {
                        if (reply.getMessageType() == MessageType.Error) {
                            IG2GMessageError errMsgObj = (IG2GMessageError) reply;
                            this.mErrMsg = errMsgObj.getErrorMessage();
                            return false;
                        }

                        // Any reply not of type Error is cast to a chunk reply, and its chunk
                        // count replaces the loop bound on every iteration.
                        IG2GMessageGetFolderFileChunkReply o = (IG2GMessageGetFolderFileChunkReply) reply;
                        fileChunkCount = o.getChunkCount();

                        // Only for a single-file download with more than one chunk; the bar change
                        // is posted to the UI thread because this code runs on the worker.
                        if (this.mPBIsIndeterminate && fileChunkCount > 1 && this.mChildCount == 1) {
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

                        // SAF chunks are appended to the local temp file; otherwise they go
                        // straight to the destination path. On the first chunk appendFile may
                        // return a different path in tmp, which is then used for all later chunks
                        // and for the final copy.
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
                            if(!this.mCloudTransfer.mObserver.appendFile(o.getChunkData(), keepDestinationPath, fileChunkCount, o.getChunkIndex(), tmp, errMsg)){
                                this.mErrMsg = errMsg.toString();
                                return false;
                            }

                            if (fileChunkIdx == 0 && tmp.length() > 0)
                                keepDestinationPath = tmp.toString();
                        }

                        fileChunkIdx++;

                        // Per-chunk progress, e.g. after chunk index 2 of 4, fileChunkIdx is 3 and
                        // the bar shows 75.
                        if (quitDueToTimeout)
                            publishProgress((int) ((float) fileChunkIdx / (float) fileChunkCount * 100f), fileChunkIdx);
                    }

                } while ((fileChunkIdx < fileChunkCount));


                // The temp file is deleted whether the copy succeeds or fails; a failed delete is
                // only logged.
                if(this.mIsDestinationSAF) {
                    StringBuilder tmp = new StringBuilder();
                    if(!this.mCloudTransfer.mObserver.copyFile(tempFilePath, keepDestinationPath, tmp, errMsg)){
                        this.mErrMsg = errMsg.toString();

                        //Attempt clean-up
                        try {
                            File tmpFile = new File(tempFilePath);
                            if(tmpFile.exists())
                                tmpFile.delete();
                        }catch(Exception ex){
                            ex.printStackTrace();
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
                    }
                }

                // Per-file progress, skipped when per-chunk progress was used. With several files
                // the bar becomes determinate after the first file, and e.g. 2 of 5 done shows 40.
                if (!quitDueToTimeout){
                    if(this.mPBIsIndeterminate && this.mChildCount > 1) {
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
                    }

                    filesDone++;
                    publishProgress((int) ((float) filesDone / (float) this.mChildCount * 100f), filesDone);
                }

                // Runs after each file from the first one that could have a thumbnail onward.
                if(this.mDoThumbnails)
                    AppSettings.enqueueFlag(1);

            }
        }catch(Exception ex){
            // Any unexpected exception, including a failed cast of the reply, aborts all recorded
            // requests before returning false.
            ex.printStackTrace();

            discardRequests();
            this.mErrMsg = ex.getMessage();

            return false;
        }

        return true;
    }

    // Releases each recorded semaphore so a waiting tryAcquire returns at once, then aborts the
    // transfer; any exception ends the loop silently.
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

    // Only the percentage in progress[0] is shown; the second value is ignored.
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

    // Runs on the UI thread after doInBackground; it hides and resets the bar, then shows a
    // success or error message.
    protected void onPostExecute(Boolean isSuccess) {

        try {
            if (this.mPB != null) {
                this.mPB.setProgress(0);
                this.mPB.setVisibility(View.GONE);
            }

            if (isSuccess) {

                // Readable name for the message: for SAF, the decoded last segment of the folder
                // URI; otherwise the path from the Pictures directory on, e.g.
                // "/storage/emulated/0/Pictures/SkanApp" gives "Pictures/SkanApp", or the whole
                // path when Pictures is absent or at index 0.
                String destinationName = "";
                if(mIsDestinationSAF){
                    Uri destinationFolderUri = Uri.parse(this.mDestinationFolder);
                    String parsed = destinationFolderUri.getLastPathSegment();
                    destinationName = Uri.decode(parsed);
                }else {
                    int pIdx = this.mDestinationFolder.indexOf(Environment.DIRECTORY_PICTURES);
                    destinationName = pIdx > 0 ? this.mDestinationFolder.substring(pIdx) : this.mDestinationFolder;
                }

                String countSectionTxt = String.format("%d ", this.mChildCount);
                String msg = String.format(MainActivity.getString("file_copied_success"), countSectionTxt, destinationName);

                // The success message appears only when mPreview exists, and at the top when its
                // toolbar has a height.
                if(this.mActivity.mPreview != null) {
                    if(this.mActivity.mPreview.getToolbarHeight()>0) {
                        mActivity.showMessageTop(String.format("%s%s%s", msg, System.getProperty("line.separator"), ""), this.mActivity.mPreview.getToolbarHeight());
                    }else{
                        mActivity.showMessage(String.format("%s%s%s", msg, System.getProperty("line.separator"), ""));
                    }
                }
            }else{
                // A stop leaves mErrMsg null, so a stopped download shows nothing and its requests
                // are not discarded here.
                if(this.mErrMsg != null) {
                    discardRequests();
                    mActivity.showMessageTop(this.mErrMsg, this.mActivity.mPreview.getToolbarHeight());
                }
            }

        }catch(Exception ex){
            // Any failure while reporting, such as a null mPreview on the error path, is shown as
            // a plain message.
            mActivity.showMessage(ex.getMessage());
        }
    }

}
