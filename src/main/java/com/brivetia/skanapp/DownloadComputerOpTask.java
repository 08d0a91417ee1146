/*
 * Downloads one remote file chunk by chunk on a background thread and hands the saved path to the
 * activity when it is done. doWork asks the CloudTransfer for each chunk, waits on that request's
 * semaphore, reads the response and writes its data. It repeats until the chunk count reported in
 * the responses is reached. In URI mode the chunks go to a temp file that is then copied out and
 * deleted. Progress, result and errors reach the progress bar and MainActivity through the
 * AsyncTask callbacks, and request ids are recorded so a failure can release and cancel them.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.brivetia.skanapp.messagefactory.MessageType;
import com.brivetia.skanapp.messagefactory.ProtocolMessage;
import com.brivetia.skanapp.messagefactory.ErrorMessage;
import com.brivetia.skanapp.messagefactory.FileChunkMessage;
import com.brivetia.skanapp.network.Go2GetNetwork;
import com.brivetia.skanapp.pdf.PdfRequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class DownloadComputerOpTask extends AsyncTask<Void,Integer,Boolean> {
    private static final String TAG = "DownloadAsyncComputerOp";

    @Override
    protected Boolean doInBackground(Void[] objects) {
        return doWork(objects);
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        handleResult(isSuccess);
    }

    @Override
    protected void onProgressUpdate(Integer[] progressValue) {
        updateProgress(progressValue);
    }

    private ProgressBar progressBar = null;
    private FileNode file = null;
    private String folder = null;
    private String destinationPath = null;
    private CloudTransfer transfer = null;
    private String errorMessage = null;
    private MainActivity activity = null;
    /**
     * When true, chunks are staged in the app's temp folder and copied to the destination at the
     * end instead of being written in place.
     */
    private boolean fromUri = false;

    public DownloadComputerOpTask(FileNode fileNode, String downloadPath, boolean uriOutput,
                                  ProgressBar pb, CloudTransfer ct, MainActivity main) {
        file = fileNode;
        folder = downloadPath;
        fromUri = uriOutput;
        progressBar = pb;
        // Built from the unvalidated name. Replaced by the actual saved path once the download
        // succeeds.
        destinationPath = String.format("%s%s%s", folder, File.separator, file.getName());
        indeterminate = true;
        transfer = ct;
        activity = main;
    }

    /**
     * Ids of chunk requests that got past the first cancel check; releaseTransfers walks this list
     * to unblock and cancel them.
     */
    private ArrayList<UUID> transferIds = new ArrayList<UUID>();
    private boolean indeterminate = true;

    /**
     * Volatile because requestCancel is called from another thread while doWork polls it between
     * the steps of each chunk.
     */
    private volatile boolean cancelled = false;

    public void requestCancel() {
        cancelled = true;
    }

    /**
     * Rejects names that could leave the target folder: null, empty, "." or "..", or any name
     * containing a forward slash, backslash, the platform separator or a NUL character.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.indexOf(File.separatorChar) < 0 && name.indexOf('\0') < 0;
    }

    protected Boolean doWork(Void... voids) {
        try {
            StringBuilder errorNumber = new StringBuilder();
            String fileName = file.getName();
            // The name is checked before it is used to build either the local path or the temp
            // path.
            if (!isPlainFileName(fileName))
                throw new IllegalArgumentException(String.format("Invalid file name: %s", fileName));
            // One id shared by all chunk requests of this download.
            UUID guid = UUID.randomUUID();
            String localPath = String.format("%s%s%s", folder, File.separator, fileName);
            String tempPath = FileNode.buildPath(MainActivity.getExternalFolder("SkanApp/Temp"), fileName);

            int messageCount = 0;
            // Set once progress is reported per chunk
            boolean chunkProgress = false;
            // Only assigned from a chunk response; every other branch inside the loop returns, so
            // the loop condition always sees a value.
            long totalMessageCount;
            do {
                PdfRequestOptions options = new PdfRequestOptions(Go2GetNetwork.transferTimeoutMs);
                // The running messageCount and the fixed chunk size go with each request; the
                // chunk count in the response decides how many passes are made.
                UUID messageId = transfer.requestFileChunk(0, file.ownerId,
                        file.parentId, file.itemId, localPath, file.getRemotePath(), Go2GetNetwork.chunkSize,
                        messageCount, guid, options, errorNumber);

                if (messageId == null) {
                    errorMessage = errorNumber.toString();
                    return false;
                }

                // Checked right after the request is issued so a cancel stops it before the wait;
                // false is returned with no errorMessage.
                if (cancelled) {
                    transfer.cancelTransfer(messageId);
                    return false;
                }

                transferIds.add(messageId);

                Semaphore semaphore = transfer.getTransferSemaphore(messageId);
                if (semaphore != null) {
                    // The outcome of the wait is ignored; if it times out or no semaphore exists
                    // the response read below may be null, which becomes the timeout error.
                    semaphore.tryAcquire(options.timeoutMs, TimeUnit.MILLISECONDS);
                    transfer.removeTransferSemaphore(messageId);
                }

                ProtocolMessage message = transfer.getTransferResponse(messageId);

                if (cancelled) {
                    transfer.cancelTransfer(messageId);
                    return false;
                }

                if (message == null) {
                    // The timeout is shown in whole seconds, e.g. 30000 ms becomes "30" followed
                    // by the localized unit.
                    errorMessage = String.format(MainActivity.getLocalizedString("error_file_transfer_timeout"),
                            String.format("%d %s", Go2GetNetwork.transferTimeoutMs / 1000,
                                    MainActivity.getLocalizedString("uom_second")));
                    return false;
                } else if (message.getType() == MessageType.Error) {
                    ErrorMessage pm = (ErrorMessage) message;
                    errorMessage = pm.getErrorText();
                    return false;
                } else {
                    FileChunkMessage om = (FileChunkMessage) message;

                    totalMessageCount = om.getChunkCount();

                    // Switches to a determinate bar only for files of more than one chunk;
                    // single-chunk downloads keep the spinner and publish no progress.
                    if (progressBar != null && indeterminate && totalMessageCount > 1) {
                        indeterminate = false;
                        // doWork runs off the UI thread, so the bar is changed through
                        // runOnUiThread; the runnable reads the field when it runs, after it was
                        // set to false.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    progressBar.setIndeterminate(indeterminate);
                                } catch (Exception ex) {
                                }
                            }
                        });
                        chunkProgress = true;
                    }

                    // URI mode writes to the temp path; the other branch writes straight to the
                    // destination path.
                    if (fromUri) {
                        StringBuilder newFileName = new StringBuilder();
                        if (!transfer.writeFileChunk(om.getData(), tempPath, totalMessageCount,
                                om.getChunkOffset(), newFileName, errorNumber)) {
                            errorMessage = errorNumber.toString();
                            return false;
                        }

                        // writeFileChunk may report a different file name; it is only taken on the
                        // first chunk so every later chunk goes to the same file.
                        if (messageCount == 0 && newFileName.length() > 0)
                            tempPath = newFileName.toString();
                    } else {
                        StringBuilder newFileName = new StringBuilder();
                        if (!transfer.writeFileChunk(om.getData(), localPath, totalMessageCount,
                                om.getChunkOffset(), newFileName, errorNumber)) {
                            errorMessage = errorNumber.toString();
                            return false;
                        }

                        if (messageCount == 0 && newFileName.length() > 0)
                            localPath = newFileName.toString();
                    }

                    messageCount += 1;
                    // Percent of chunks done, truncated: after 3 of 8 chunks this is 37.5, then
                    // 37; the chunk count is passed as a second value but updateProgress uses only
                    // the first.
                    if (chunkProgress)
                        publishProgress((int) (((float) messageCount / (float) totalMessageCount) * 100),
                                messageCount);
                }

            } while (messageCount < totalMessageCount);

            if (fromUri) {
                StringBuilder newFileName = new StringBuilder();
                // The temp file is removed whether the copy fails or succeeds; on failure, a
                // delete error replaces the copy error.
                if (!transfer.copyToDestination(tempPath, localPath, newFileName, errorNumber)) {
                    errorMessage = errorNumber.toString();
                    try {
                        File flTmp = new File(tempPath);
                        if (flTmp.exists())
                            flTmp.delete();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        errorMessage = ex.getMessage();
                    }
                    return false;
                }

                try {
                    File flTmp = new File(tempPath);
                    if (flTmp.exists())
                        flTmp.delete();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A failed cleanup records its message, but the download still returns true.
                    errorMessage = ex.getMessage();
                }
                // copyToDestination may also report a renamed target, which then becomes the path
                // reported to the activity.
                if (newFileName.length() > 0)
                    localPath = newFileName.toString();
            }
            destinationPath = localPath;
        } catch (Exception err) {
            err.printStackTrace();
            releaseTransfers();
            errorMessage = err.getMessage();
            return false;
        }
        return true;
    }

    /**
     * Releases a permit on each still-registered semaphore so no waiter stays blocked, then
     * cancels the transfer; an exception ends the loop without reporting.
     */
    private void releaseTransfers() {
        try {
            for (UUID messageId : transferIds) {
                Semaphore semaphore = transfer.getTransferSemaphore(messageId);
                if (semaphore != null)
                    semaphore.release();
                transfer.cancelTransfer(messageId);
            }
        } catch (Exception ignore) {
        }
    }

    protected void updateProgress(Integer[] progressValue) {
        if (progressBar != null)
            progressBar.setProgress(progressValue[0]);
    }

    @Override
    protected void onPreExecute() {
        if (progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the UI thread: hides and resets the bar, then either reports the final path or shows
     * the error and releases transfers again.
     */
    protected void handleResult(Boolean isSuccess) {
        try {
            if (progressBar != null) {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
            }

            // On failure a null errorMessage, as after a cancel, shows nothing, but transfers are
            // still released.
            if (! isSuccess) {
                if (errorMessage != null)
                    activity.showMessageAt(errorMessage, activity.cameraPreview.getToolbarHeight());
                releaseTransfers();
            }
            else
                activity.onFileDownloaded(destinationPath);
        } catch (Exception e) {
            if (activity != null)
                activity.showMessage(e.getMessage());
        }
    }
}
