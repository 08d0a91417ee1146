/*
 * Fetches one level of a remote browse tree on a background thread, through the network object
 * held by CloudTransfer: computer names, drives, or a folder's subfolders and files.
 * doInBackground starts a request and keeps its GUID. It then waits on the semaphore the network
 * hands out for that GUID, reads the reply message and turns it into FileNode children of mParent,
 * sorted folders first. Errors go into mErrMsg. onPostExecute fills the adapter only when a list
 * came back, then discards the request and shows the message if one was set.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import com.brivetia.skanapp.messagefactory.IG2GMessage;
import com.brivetia.skanapp.messagefactory.IG2GMessageError;
import com.brivetia.skanapp.messagefactory.IG2GMessageGetFoldersReply;
import com.brivetia.skanapp.messagefactory.IG2GMessageGetHostNamesReply;
import com.brivetia.skanapp.messagefactory.MessageType;
import com.brivetia.skanapp.network.Go2GetNetwork;
import com.brivetia.skanapp.pdf.LongRef;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class BrowseAsyncComputer extends AsyncTask<String, Integer, ArrayList<FileNode>> {
    private static final String TAG = "BrowseAsyncComputer";

    private String mAbsFolderPath = null;
    private FilesAdapter mFA = null;
    private CheckBox mCbAll = null;
    private String mSearch = "";
    private ProgressBar mPB = null;
    private int mChildCount = 0;
    private boolean mFoldersOnly = false;
    private FileNode mParent = null;
    private FileNodeType mNodeType = FileNodeType.Computer;
    private CloudTransfer mCloudTransfer = null;
    private MainActivity mActivity = null;
    private String mErrMsg = null;
    private UUID mRequestGuid = null;
    /**
     * Volatile so that a doStop call from the UI thread is seen by the background thread. It is
     * read only after the reply wait, so it does not shorten that wait.
     */
    private volatile boolean _doStop = false;
    /**
     * Depth in the browse tree; onPostExecute offers the select-all box only when it is above 1.
     */
    private int mLevel = 0;

    // folders first, then by name ignoring case
    Comparator<FileNode> _comparatorFileNode = new Comparator<FileNode>() {
        @Override
        public int compare(FileNode o1, FileNode o2) {
            if (o1.getNodeType() == FileNodeType.Folder && o2.getNodeType() == FileNodeType.Folder)
                return o1.getName().compareToIgnoreCase(o2.getName());
            if (o1.getNodeType() == FileNodeType.Folder && o2.getNodeType() != FileNodeType.Folder)
                return -1;
            if (o1.getNodeType() != FileNodeType.Folder && o2.getNodeType() == FileNodeType.Folder)
                return 1;
            // Two non-folders, such as a Drive and a File, fall through to here, so only Folder
            // nodes are ranked ahead.
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    };

    public BrowseAsyncComputer(String absFolderPath, FilesAdapter filesAdapter, CheckBox checkBox, String search, int level,
                               boolean foldersonly, ProgressBar pb,
                               FileNode parent, FileNodeType nodeType, CloudTransfer cloudTransfer,
                               MainActivity activity) {
        mAbsFolderPath = absFolderPath;
        mFA = filesAdapter;
        mCbAll = checkBox;
        mSearch = search;
        mPB = pb;
        _doStop = false;
        mLevel = level;
        mFoldersOnly = foldersonly;
        mChildCount = 0;
        mParent = parent;
        mNodeType = nodeType;
        mCloudTransfer = cloudTransfer;
        mActivity = activity;
    }

    public void doStop() {
        _doStop = true;
    }

    /**
     * Compares computer names ignoring case, so "PC1" and "pc1" count as one. The scan is linear
     * and is used to drop host names already listed.
     */
    private boolean containsComputer(ArrayList<FileNode> mItems, FileNode fileNode) {
        for(FileNode node : mItems) {
            if (node.getComputerName().equalsIgnoreCase(fileNode.getComputerName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected ArrayList<FileNode> doInBackground(String... sUrl) {

        ArrayList<FileNode> files = new ArrayList<FileNode>();

        try {
            // For a computer listing, pending connections are added first, skipping any whose name
            // equals the network name. They are still returned if the reply is an error or times
            // out, but not if the request cannot be started. This reads mParent.NETWORK, so
            // mParent must be non-null.
            if (mNodeType == FileNodeType.Computer) {
                BoolRef refBusy = new BoolRef(false);
                ArrayList<Triplet<String,String,String>> computers = mCloudTransfer.getGNetwork().getPendingConnections();
                if (computers != null)
                    for (Triplet<String,String,String> entry : computers) {
                        FileNode node = new FileNode(entry.getFirst(), "", FileNodeType.Computer, mParent);
                        node.NETWORK = mParent.NETWORK;
                        node.COMPUTER = entry.getFirst();
                        if (node.NETWORK.equalsIgnoreCase(node.COMPUTER)) continue;
                        node.COMPUTER_GUID = entry.getSecond();
                        files.add(node);
                    }
                boolean refBusyObtained = refBusy.Value;
            }

            StringBuilder errMsg = new StringBuilder();

            // Index 0, 1 and 2 of the encoded path give network, computer and folder. Only folder
            // goes into the request; the other two are used by the busy retry check.
            String network = MainActivity.decodeFolderTree(mAbsFolderPath, 0);
            String computer = MainActivity.decodeFolderTree(mAbsFolderPath, 1);
            String folder = MainActivity.decodeFolderTree(mAbsFolderPath, 2);

            BoolRef refBusy = new BoolRef(false);
            // Passed by reference into startTransfer, so the wait and the timeout message use
            // whatever value it holds afterwards.
            LongRef refTimeout = new LongRef(Go2GetNetwork.MAX_REPLY_TIMEOUT_MILLISECONDS);
            mRequestGuid = mCloudTransfer.getGNetwork().startTransfer(mParent, mNodeType, folder, mFoldersOnly, refBusy, refTimeout, errMsg);
            if (mRequestGuid == null) {
                if (refBusy.Value) {
                    // channel busy: wait for it to come up, then retry once
                    int recover = 6;
                    // Starting at 6, the pre-decrement gives five polls five seconds apart, about
                    // 25 seconds at most. If checkEntry never succeeds, no retry is made.
                    while (--recover > 0) {
                        Thread.sleep(5000);
                        if (mCloudTransfer.getGNetwork().checkEntry(network, computer)) {
                            mRequestGuid = mCloudTransfer.getGNetwork().startTransfer(mParent, mNodeType, folder, mFoldersOnly, refBusy, refTimeout, errMsg);
                            break;
                        }
                    }
                }
                // Still no GUID: the text startTransfer wrote into errMsg becomes the message, and
                // null tells onPostExecute to keep the adapter's current list.
                if (mRequestGuid == null) {
                    mErrMsg = errMsg.toString();
                    return null;
                }
            }

            // Waits up to refTimeout for the reply. The result of tryAcquire is ignored, so on
            // timeout the reply below is simply null, the list stays empty and the timeout is
            // shown. The semaphore is removed either way so it does not linger per GUID.
            Semaphore sema = mCloudTransfer.getGNetwork().getSemaphore(mRequestGuid);
            if (sema != null) {
                sema.tryAcquire(refTimeout.Value, TimeUnit.MILLISECONDS);
                mCloudTransfer.getGNetwork().releaseTransfer(mRequestGuid);
            }

            IG2GMessage reply = mCloudTransfer.getGNetwork().getMessageEntry(mRequestGuid);
            // A stop aborts the transfer and returns only the pending connections already
            // collected, with no error message.
            if (_doStop) {
                mCloudTransfer.getGNetwork().abortTransfer(mRequestGuid);
                return files;
            }

            // Integer division trims to whole seconds; for example, a 2500 ms timeout is reported
            // as "2" plus the localized unit.
            if (reply == null)
                mErrMsg = String.format(MainActivity.getString("error_file_transfer_timeout"), String.format("%d %s", refTimeout.Value / 1000, MainActivity.getString("uom_second")));
            if (reply != null) {
                if (reply.getMessageType() == MessageType.Error) {
                    IG2GMessageError err = (IG2GMessageError)reply;
                    mErrMsg = err.getErrorMessage();
                } else {
                    // The reply type must match the requested node type. A mismatch sets an error
                    // but keeps nodes already in files, and any other node type adds nothing.
                    switch (mNodeType) {
                        case Computer:
                            if (reply.getMessageType() == MessageType.GetHostNamesReply) {
                                IG2GMessageGetHostNamesReply compList = (IG2GMessageGetHostNamesReply) reply;
                                for (String compName : compList.getHostNames()) {
                                    FileNode fileNode = new FileNode(compName, "", FileNodeType.Computer, mParent);
                                    fileNode.NETWORK = mParent.NETWORK;
                                    fileNode.COMPUTER = compName;
                                    // Drops host names that are already listed as pending
                                    // connections or that repeat in the reply.
                                    if (containsComputer(files, fileNode)) continue;
                                    files.add(fileNode);
                                }
                            } else {
                                mErrMsg = MainActivity.getString("error_unexpected_message_type_reply");
                            }
                            break;
                        case Drive:
                            if (reply.getMessageType() == MessageType.GetFoldersReply) {
                                IG2GMessageGetFoldersReply driveList = (IG2GMessageGetFoldersReply) reply;
                                for (String drive : driveList.getFolders()) {
                                    FileNode fileNode = new FileNode(drive, "", FileNodeType.Drive, mParent);
                                    fileNode.NETWORK = mParent.NETWORK;
                                    fileNode.COMPUTER = mParent.COMPUTER;
                                    files.add(fileNode);
                                }
                            } else {
                                mErrMsg = MainActivity.getString("error_unexpected_message_type_reply");
                            }
                            break;
                        case Folder:
                            if (reply.getMessageType() == MessageType.GetFoldersReply) {
                                IG2GMessageGetFoldersReply folderList = (IG2GMessageGetFoldersReply) reply;
                                // Folder replies give full folder paths but bare file names, so
                                // each file gets the root prepended. The delimiter is a backslash
                                // if the root contains one, otherwise the device separator, and it
                                // is appended when missing. For example, root "C:\Docs" and file
                                // "a.pdf" give "C:\Docs\a.pdf".
                                String rootFolder = folderList.getRootFolderName();
                                String delim = java.io.File.separator;
                                if (rootFolder.contains("\\")) delim = "\\";
                                if (!rootFolder.endsWith(delim)) rootFolder += delim;
                                for (String folderName : folderList.getFolders()) {
                                    // Pattern.quote stops a backslash being read as a regex
                                    // escape. The last segment is the display name, so
                                    // "C:\Docs\Sub" shows as "Sub"; split drops trailing empty
                                    // parts, so "C:\Docs\Sub\" also gives "Sub".
                                    String[] parts = folderName.split(Pattern.quote(delim));
                                    String folderShort = parts[parts.length - 1];
                                    FileNode fileNode = new FileNode(folderShort, folderName, FileNodeType.Folder, mParent);
                                    fileNode.NETWORK = mParent.NETWORK;
                                    fileNode.COMPUTER = mParent.COMPUTER;
                                    files.add(fileNode);
                                }
                                for (String fileName : folderList.getFiles()) {
                                    String path = String.format("%s%s", rootFolder, fileName);
                                    FileNode fileNode = new FileNode(fileName, path, FileNodeType.File, mParent);
                                    fileNode.NETWORK = mParent.NETWORK;
                                    fileNode.COMPUTER = mParent.COMPUTER;
                                    files.add(fileNode);
                                }
                            } else {
                                mErrMsg = MainActivity.getString("error_unexpected_message_type_reply");
                            }
                            break;
                    }
                }
            }

            if (files.size() > 1) {
                Collections.sort(files, _comparatorFileNode);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // The request is discarded at once so its semaphore and transfer entry are not left
            // behind, and null keeps the old adapter list.
            discardRequest();
            mErrMsg = e.getMessage();
            return null;
        }

        return files;
    }

    /**
     * Releases the semaphore in case a thread still waits on it, then aborts the transfer and
     * clears the GUID, so a second call does nothing. Any exception raised here is ignored; it is
     * also called from onPostExecute on the UI thread.
     */
    private void discardRequest() {
        try {
            if (mRequestGuid != null) {
                Semaphore sema = mCloudTransfer.getGNetwork().getSemaphore(mRequestGuid);
                if (sema != null) sema.release();
                mCloudTransfer.getGNetwork().abortTransfer(mRequestGuid);
                mRequestGuid = null;
            }
        } catch (Exception e) {}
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
        // A null result, from a start failure or an exception, leaves the adapter as it was; the
        // search text is applied as a filter after the new list is set.
        if (result != null && mFA != null) {
            mFA.setList(result);
            if (!mSearch.isEmpty()) mFA.getFilter().filter(mSearch);
            mFA.notifyDataSetChanged();

            if (mCbAll != null) {
                // Select-all is shown only below the top level, with more than one item in the
                // adapter, and not when browsing folders only.
                mCbAll.setVisibility(((mLevel > 1) && (mFA.getCount() > 1) && !mFoldersOnly) ? View.VISIBLE : View.GONE);
            }
        }

        if (mPB != null) {
            mPB.setProgress(0);
            mPB.setVisibility(View.GONE);
        }

        // Also discards the request for replies that set an error while doInBackground still
        // returned a list.
        if (mErrMsg != null && !mErrMsg.isEmpty()) {
            discardRequest();
            mActivity.showMessage(mErrMsg);
        }
    }

}
