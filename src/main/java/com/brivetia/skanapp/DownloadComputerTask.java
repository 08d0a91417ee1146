/*
 * Downloads a list of remote files one after another, each chunk by chunk, into a destination
 * folder or URI, then reports how many were copied. For each file doWork checks the name and
 * requests chunks through CloudTransfer. It waits on each request's semaphore and writes the data.
 * In URI mode it then copies the staged temp file out and deletes it. A single multi-chunk file
 * gets per-chunk progress; otherwise progress advances per finished file. Request ids are kept so
 * a failure can release and cancel them all, and handleResult turns the outcome into a message on
 * MainActivity.
 */
package com.brivetia.skanapp;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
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

public class DownloadComputerTask extends AsyncTask<Void,Integer,Boolean> {
    private static final String TAG = "DownloadAsyncComputer";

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
    private ArrayList<FileNode> files = null;
    /**
     * Taken from the list at construction; the loop, the progress and the success message all use
     * this count.
     */
    private int fileCount = 0;
    private String destination = null;
    private CloudTransfer transfer = null;
    private String errorMessage = null;
    private MainActivity activity = null;
    private boolean fromUri = false;
    /**
     * Shared across all files: once switched off it stays off for the rest of the run.
     */
    private boolean indeterminate = true;
    /**
     * Sticky flag: after the first matching name, every later file also counts.
     */
    private boolean hasImages = false;
    private volatile boolean cancelled = false;
    private ArrayList<UUID> transferIds = new ArrayList<UUID>();

    public DownloadComputerTask(ArrayList<FileNode> fileNames, String dest, boolean uriOutput, ProgressBar pb, CloudTransfer ct, MainActivity main) {
        files = fileNames;
        destination = dest;
        fromUri = uriOutput;
        progressBar = pb;
        fileCount = files.size();
        indeterminate = true;
        // Called directly on pb, so this constructor needs a non-null progress bar even though the
        // other methods check for null.
        progressBar.setIndeterminate(indeterminate);
        transfer = ct;
        activity = main;
    }

    public void requestCancel() {
        cancelled = true;
    }

    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.indexOf(File.separatorChar) < 0 && name.indexOf('\0') < 0;
    }

    /**
     * Returns true for names ending in .jpeg, .jpg, .bmp, .pdf or .png, in any letter case.
     */
    private boolean isImageFile(String fileName) {
        String fileNameLower = fileName.toLowerCase();
        return (fileNameLower.toLowerCase().endsWith(".jpeg") || fileNameLower.toLowerCase().endsWith(".jpg")
                || fileNameLower.toLowerCase().endsWith(".bmp") || fileNameLower.toLowerCase().endsWith(".pdf")
                || fileNameLower.toLowerCase().endsWith(".png") );
    }

    protected Boolean doWork(Void... voids) {
        try {
            StringBuilder errorNumber = new StringBuilder();
            // Files completed so far, used only for per-file progress.
            int totalFileMessageCount = 0;
            for (int j = 0; j < fileCount; j++) {
                FileNode fn = files.get(j);
                String fileName = fn.getName();
                if (!isPlainFileName(fileName))
                    throw new IllegalArgumentException(String.format("Invalid file name: %s", fileName));
                // Names are checked per file, so files before an invalid name are already
                // downloaded when the whole task fails.
                if (! hasImages && isImageFile(fileName))
                    hasImages = true;

                String tempOutputPath = FileNode.buildPath(MainActivity.getExternalFolder("SkanApp/Temp"), fileName);
                UUID guid = UUID.randomUUID();
                // localPath goes with each chunk request; destinationPath is the write target and
                // may be renamed by the first chunk write.
                String localPath = String.format("%s%s%s", destination, File.separator, fileName);
                String destinationPath = String.format("%s%s%s", destination, File.separator, fileName);

                int messageCount = 0;
                // Set once a single file reports its progress per chunk
                boolean chunkProgress = false;
                long totalMessageCount;

                do {
                    // The millisecond clock is narrowed to int, so only its low 32 bits go with
                    // the request.
                    int remoteTimestamp = (int) System.currentTimeMillis();

                    PdfRequestOptions options = new PdfRequestOptions(Go2GetNetwork.transferTimeoutMs);

                    UUID messageId = transfer.requestFileChunk(remoteTimestamp, fn.ownerId,
                            fn.parentId, fn.itemId, localPath, fn.getRemotePath(), Go2GetNetwork.chunkSize,
                            messageCount, guid, options, errorNumber);

                    if (messageId == null) {
                        errorMessage = errorNumber.toString();
                        return false;
                    }

                    // A cancel returns false without errorMessage; handleResult then shows nothing
                    // and skips releaseTransfers.
                    if (cancelled) {
                        transfer.cancelTransfer(messageId);
                        return false;
                    }

                    transferIds.add(messageId);

                    Semaphore semaphore = transfer.getTransferSemaphore(messageId);
                    if (semaphore != null) {
                        // The outcome of the wait is ignored; a timeout or missing semaphore
                        // leaves the response null, which is reported as the timeout error.
                        semaphore.tryAcquire(options.timeoutMs, TimeUnit.MILLISECONDS);
                        transfer.removeTransferSemaphore(messageId);
                    }

                    ProtocolMessage message = transfer.getTransferResponse(messageId);

                    if (cancelled) {
                        transfer.cancelTransfer(messageId);
                        return false;
                    }

                    if (message == null) {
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

                        // Chunk-level progress only applies when exactly one file is being
                        // downloaded and it has more than one chunk.
                        if (indeterminate && totalMessageCount > 1 && fileCount == 1) {
                            indeterminate = false;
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

                        if (fromUri) {
                            StringBuilder newFileName = new StringBuilder();
                            if (!transfer.writeFileChunk(om.getData(), tempOutputPath, totalMessageCount,
                                    om.getChunkOffset(), newFileName, errorNumber)) {
                                errorMessage = errorNumber.toString();
                                return false;
                            }

                            // Only the first chunk may rename the target, so later chunks keep
                            // writing to the same file.
                            if (messageCount == 0 && newFileName.length() > 0)
                                tempOutputPath = newFileName.toString();
                        } else {
                            StringBuilder newFileName = new StringBuilder();
                            if (!transfer.writeFileChunk(om.getData(), destinationPath, totalMessageCount,
                                    om.getChunkOffset(), newFileName, errorNumber)) {
                                errorMessage = errorNumber.toString();
                                return false;
                            }

                            if (messageCount == 0 && newFileName.length() > 0)
                                destinationPath = newFileName.toString();
                        }

                        messageCount += 1;
                        // Percent of chunks, truncated: 5 of 8 gives 62.5, shown as 62.
                        if (chunkProgress)
                            publishProgress((int) (((float) messageCount / (float) totalMessageCount) * 100),
                                    messageCount);
                    }
                } while (messageCount < totalMessageCount);

                if (fromUri) {
                    StringBuilder newFileName = new StringBuilder();
                    // Copies the staged file to the real destination; the temp file is deleted on
                    // both the failure and success paths.
                    if (!transfer.copyToDestination(tempOutputPath, destinationPath, newFileName, errorNumber)) {
                        errorMessage = errorNumber.toString();
                        try {
                            File flTmp = new File(tempOutputPath);
                            if (flTmp.exists())
                                flTmp.delete();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return false;
                    }

                    try {
                        File flTmp = new File(tempOutputPath);
                        if (flTmp.exists())
                            flTmp.delete();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Per-file progress for each file that did not use chunk progress: with 4 files,
                // finishing the second publishes 2 / 4 * 100 = 50. With one file it publishes 100,
                // but the bar is never made determinate.
                if (!chunkProgress) {
                    if (indeterminate && fileCount > 1) {
                        indeterminate = false;
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    progressBar.setIndeterminate(indeterminate);
                                } catch (Exception ex) {
                                }
                            }
                        });
                    }
                    totalFileMessageCount += 1;
                    publishProgress((int) (((float) totalFileMessageCount / (float) fileCount) * 100),
                            totalFileMessageCount);
                }

                // Because hasImages is sticky, files a.txt, b.jpg, c.doc add 1 for b.jpg and 1 for
                // c.doc, 2 in total.
                if (hasImages)
                    DownloadCounter.add(1);
            }
        } catch (Exception err) {
            err.printStackTrace();
            // Releases and cancels every request id recorded so far, across all files, before
            // keeping the exception message.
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
     * Runs on the UI thread after doWork; success builds a localized count-and-location message,
     * and failure shows the stored error.
     */
    protected void handleResult(Boolean isSuccess) {
        try {
            if (progressBar != null) {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
            }

            if (isSuccess) {
                String stripDest = null;

                // In URI mode only the last path segment, URI-decoded, is shown as the location.
                if (fromUri)
                    stripDest = Uri.decode(Uri.parse(destination).getLastPathSegment());
                else {
                    // Shortens a file path to the part from the Pictures directory name on:
                    // "/storage/emulated/0/Pictures/Scans" shows as "Pictures/Scans"; with no
                    // match the full path is kept.
                    int nPos = destination.indexOf(Environment.DIRECTORY_PICTURES);
                    if (nPos > 0)
                        stripDest = destination.substring(nPos);
                    else
                        stripDest = destination;
                }

                // The count keeps a trailing space, e.g. "3 ", for the localized format, and
                // always counts every file in the list.
                String strNumFilesCopied = String.format("%d ", fileCount);

                String strResult = String.format(MainActivity.getLocalizedString("file_copied_success"), strNumFilesCopied, stripDest);

                // No message is shown when the camera preview is absent; otherwise it is placed at
                // the toolbar height when that height is above zero.
                if (activity.cameraPreview != null) {
                    if (activity.cameraPreview.getToolbarHeight() > 0)
                        activity.showMessageAt(String.format("%s%s%s", strResult, System.getProperty("line.separator"),
                                ""), activity.cameraPreview.getToolbarHeight());
                    else
                        activity.showMessage(String.format("%s%s%s", strResult, System.getProperty("line.separator"),
                                ""));
                }
            } else {
                // Transfers are only released here when an error text exists, so a cancelled run
                // leaves its requests as they are.
                if (errorMessage != null) {
                    releaseTransfers();
                    if (activity.cameraPreview != null && activity.cameraPreview.getToolbarHeight() > 0)
                        activity.showMessageAt(errorMessage, activity.cameraPreview.getToolbarHeight());
                    else
                        activity.showMessage(errorMessage);
                }
            }
        } catch (Exception e) {
            // Relies on activity being set; an exception while reporting is shown as a plain
            // message.
            activity.showMessage(e.getMessage());
        }

    }
}
