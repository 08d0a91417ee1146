package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import com.brivetia.skanapp.messagefactory.ErrorMessage;
import com.brivetia.skanapp.messagefactory.FoldersReplyMessage;
import com.brivetia.skanapp.messagefactory.HostNamesReplyMessage;
import com.brivetia.skanapp.messagefactory.MessageType;
import com.brivetia.skanapp.messagefactory.ProtocolMessage;
import com.brivetia.skanapp.network.Go2GetNetwork;
import com.brivetia.skanapp.pdf.PdfRequestOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Browses computers, drives and folders through the cloud transfer and loads
 * them as FileNode items.
 */
@SuppressWarnings("unused")
public class BrowseNodesTask extends AsyncTask<String, Integer, ArrayList<FileNode>> {
	/**
	 * Tag.
	 */
	private final static String TAG = "BrowseAsyncComputer";
	/**
	 * Address.
	 */
	private String address = null;
	/**
	 * File adapter.
	 */
	private FileListAdapter adapter = null;
	/**
	 * Check box to select all items.
	 */
	private CheckBox checkBox = null;
	/**
	 * Filter text to apply.
	 */
	private String filterText = "";
	/**
	 * Progress bar.
	 */
	private ProgressBar progressBar = null;
	/**
	 * Load count.
	 */
	private int loadCount = 0;
	/**
	 * Flag passed with the browse request to include hidden files and folders.
	 */
	private boolean includeHidden = false;
	/**
	 * Parent node.
	 */
	private FileNode parentNode = null;
	/**
	 * Load the files for this node type.
	 */
	private FileNodeType nodeType = FileNodeType.Computer;
	/**
	 * Cloud transfer.
	 */
	private CloudTransfer transfer = null;
	/**
	 * Reference to the activity.
	 */
	private MainActivity activity = null;
	/**
	 * Error message.
	 */
	private String errorMessage = null;
	/**
	 * System generated Guid to track the request.
	 */
	private UUID requestId = null;
	/**
	 * Set when the caller cancels the task.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Number of panes currently in use.
	 */
	private int numPanes = 0;

	/**
	 * Allows the calling object to cancel the process.
	 */
	public void cancel() {
		// Checked only once, after the reply wait. A cancel during the wait still waits up to the
		// timeout.
		cancelled = true;
	}

	/**
	 * Returns the true if the file node already exists.
	 */
	private boolean containsNode(ArrayList<FileNode> list, FileNode finder) {
		for (FileNode node : list) {
			// Keys compare ignoring case, so names that differ only in case count as duplicates.
			if (node.getKey().equalsIgnoreCase(finder.getKey())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Comparator that puts folders first, then sorts by name.
	 */
	Comparator<FileNode> nodeOrder = new Comparator<FileNode>() {
		// Folders sort before every other type. Within each group, nodes sort by display name,
		// ignoring case.
		public int compare(FileNode node1, FileNode node2) {
			if (node1.getNodeType() == FileNodeType.Folder
					&& node2.getNodeType() == FileNodeType.Folder) {
				return node1.getDisplayName().compareToIgnoreCase(node2.getDisplayName());
			} else if (node1.getNodeType() == FileNodeType.Folder
					&& node2.getNodeType() != FileNodeType.Folder) {
				return -1;
			} else if (node1.getNodeType() != FileNodeType.Folder
					&& node2.getNodeType() == FileNodeType.Folder) {
				return 1;
			} else {
				return node1.getDisplayName().compareToIgnoreCase(node2.getDisplayName());
			}
		}
	};

	/**
	 * Constructor.
	 */
	public BrowseNodesTask(String address, FileListAdapter adapter,
			CheckBox checkBox, String filterText, int numPanes,
			boolean includeHidden, ProgressBar progressBar, FileNode parentNode,
			FileNodeType nodeType, CloudTransfer transfer,
			MainActivity activity) {
		this.address = address;
		this.adapter = adapter;
		this.checkBox = checkBox;
		this.filterText = filterText;
		this.progressBar = progressBar;
		this.cancelled = false;
		this.numPanes = numPanes;
		this.includeHidden = includeHidden;
		this.loadCount = 0;
		this.parentNode = parentNode;
		this.nodeType = nodeType;
		this.transfer = transfer;
		this.activity = activity;
	}

	/**
	 * Load the list of file nodes in the background.
	 */
	@Override
	protected ArrayList<FileNode> doInBackground(String... param) {
		// List to store the results.
		ArrayList<FileNode> result = new ArrayList<FileNode>();

		try {
			// For computers, first add the known computers.
			if (nodeType == FileNodeType.Computer) {
				BooleanHolder computerChanged = new BooleanHolder(false);

				// Look through all computers.
				ArrayList<Triplet<String, String, String>> computerGuids = transfer
						.getKnownComputers(parentNode.deviceName, computerChanged);

				// Check if there are computers.
				if (computerGuids != null) {
					// Fill lists.
					for (Triplet<String, String, String> pair : computerGuids) {
						// Create node.
						FileNode node = new FileNode(pair.getFirst(), "",
								FileNodeType.Computer, parentNode);

						node.deviceName = parentNode.deviceName;
						node.hostName = pair.getFirst();

						// The own device is skipped, comparing names ignoring case.
						if (node.deviceName.equalsIgnoreCase(node.hostName)) {
							// Skip this device as it is our own.
						} else {
							// Add node.
							node.hostId = pair.getSecond();
							result.add(node);
						}
					}
				}
			}

			// The message to process.
			ProtocolMessage message;

			// Get the required optional settings to submit the fetch request.
			StringBuilder requestError = new StringBuilder();

			// The address holds the computer, the password and the folder path as segments 0, 1
			// and 2.
			String computer = MainActivity.getSegment(address, 0);
			String password = MainActivity.getSegment(address, 1);
			String folderPath = MainActivity.getSegment(address, 2);

			BooleanHolder isConnected = new BooleanHolder(false);

			PdfRequestOptions options = new PdfRequestOptions(Go2GetNetwork.defaultTimeout);

			// Create the fetch request.
			requestId = transfer.sendBrowseRequest(parentNode, nodeType, folderPath,
					includeHidden, isConnected, options, requestError);

			// Check if the request was created successfully. Check if we
			// need to connect to the server.
			if (requestId == null) {
				// Reconnecting is tried only when the failed send set isConnected. There are up to
				// 5 attempts, each after a 5 second sleep, so up to 25 seconds in all. The request
				// is resent once, after the first successful reconnect.
				if (isConnected.value) {
					// Attempt to reconnect the host.
					for (int i = 5; i > 0; i--) {
						// Reconnect the computer.
						Thread.sleep(5000);

						// Once reconnected, create the request again.
						if (transfer.reconnect(computer, password)) {
							requestId = transfer.sendBrowseRequest(parentNode, nodeType,
									folderPath, includeHidden, isConnected,
									options, requestError);

							break;
						}
					}
				}
			}

			// Check if the reference is still invalid.
			if (requestId == null) {
				// Returning null makes deliverResults keep the adapter's items and show the error.
				errorMessage = requestError.toString();

				// We are done with this request.
				return null;
			}

			// Wait for the response semaphore and put this thread to sleep.
			Semaphore waitForFetch = transfer.getRequestSemaphore(requestId);

			// The result of tryAcquire is not checked, so a wait that times out still goes on to
			// read the reply.
			if (waitForFetch != null) {
				// Wait for the reply up to the timeout.
				waitForFetch.tryAcquire(options.timeout, TimeUnit.MILLISECONDS);

				// Remove the semaphore from the collection.
				transfer.removeRequestSemaphore(requestId);
			}

			// Get the reply.
			message = transfer.getReply(requestId);

			// Check if the caller has cancelled this operation.
			if (cancelled) {
				// Release the request.
				transfer.releaseRequest(requestId);

				// A cancelled task still returns the known computers gathered above, unsorted.
				return result;
			}

			// Without a reply the current list is kept and an error is shown.
			if (message == null) {
				errorMessage = "No reply was received within the timeout.";

				return null;
			}

			// Convert the reply to nodes.
			if (message != null) {
				if (message.getMessageType() == MessageType.Error) {
					errorMessage = ((ErrorMessage) message).getErrorText();
				} else {
					// Check the type of request which was executed.
					switch (nodeType) {
					case Computer:
						if (message.getMessageType() == MessageType.GetHostNamesReply) {
							// Get the list of servers.
							HostNamesReplyMessage replyMessage = (HostNamesReplyMessage) message;

							// Host names already present from the known computers are skipped.
							// Each node carries its own host name.
							for (String name : replyMessage.getHostNames()) {
								// Create node.
								FileNode node = new FileNode(name, "",
										FileNodeType.Computer, parentNode);

								node.deviceName = parentNode.deviceName;
								node.hostName = name;

								// Skip nodes that are already in the list.
								if (!containsNode(result, node)) {
									result.add(node);
								}
							}
						} else {
							errorMessage = MainActivity.getLocalizedString(
									"error_unexpected_message_type_reply");
						}
						break;
					case Drive:
						if (message.getMessageType() == MessageType.GetFoldersReply) {
							// Get the drives.
							FoldersReplyMessage replyMessage = (FoldersReplyMessage) message;

							for (String name : replyMessage.getFolders()) {
								// Create node.
								FileNode node = new FileNode(name, "",
										FileNodeType.Drive, parentNode);

								node.deviceName = parentNode.deviceName;
								node.hostName = parentNode.hostName;

								result.add(node);
							}
						} else {
							errorMessage = MainActivity.getLocalizedString(
									"error_unexpected_message_type_reply");
						}
						break;
					case Folder:
						if (message.getMessageType() == MessageType.GetFoldersReply) {
							// Get the folder and its contents.
							FoldersReplyMessage replyMessage = (FoldersReplyMessage) message;

							String parentFolderPath = replyMessage.getFolderPath();

							// Get the folder separator.
							String folderSeparator = File.separator;

							// A backslash in the reply path selects "\" instead of the local
							// separator. Example: C:\Docs with file a.txt gives C:\Docs\a.txt.
							if (parentFolderPath.contains("\\")) {
								folderSeparator = "\\";
							}

							// Make sure that there is a folder separator.
							if (!parentFolderPath.endsWith(folderSeparator)) {
								parentFolderPath = String.format("%s%s",
										parentFolderPath, folderSeparator);
							}

							// Create a node for each sub-folder, named by its
							// last path part.
							for (String folderName : replyMessage.getFolders()) {
								String[] parts = folderName
										.split(Pattern.quote(folderSeparator));
								// The display name is the last path part. Example: C:\Docs\Sub
								// gives Sub. split drops trailing empty strings, so C:\Docs\Sub\
								// also gives Sub.
								String displayName = parts[parts.length - 1];

								FileNode node = new FileNode(displayName,
										folderName, FileNodeType.Folder,
										parentNode);

								// Copy connection.
								node.deviceName = parentNode.deviceName;
								node.hostName = parentNode.hostName;

								result.add(node);
							}

							// Get the files and create one for each one found.
							for (String fileName : replyMessage.getFiles()) {
								String filePath = String.format("%s%s",
										parentFolderPath, fileName);

								FileNode node = new FileNode(fileName, filePath,
										FileNodeType.File, parentNode);

								// Copy connection.
								node.deviceName = parentNode.deviceName;
								node.hostName = parentNode.hostName;

								result.add(node);
							}
						} else {
							errorMessage = MainActivity.getLocalizedString(
									"error_unexpected_message_type_reply");
						}
						break;
					}
				}
			}

			// Sort the nodes: folders first, then alphabetically.
			if (result.size() > 1) {
				// With nodeOrder, drives and computers carry no folder type, so they sort among
				// themselves by name only.
				Collections.sort(result, nodeOrder);
			}
		} catch (Exception e) {
			// The request is released before returning null, so a semaphore left in the transfer
			// is freed. deliverResults then keeps the current list and shows the message.
			e.printStackTrace();

			// Release the request.
			releaseRequest();

			// Store the error message and return.
			errorMessage = e.getMessage();

			return null;
		}

		return result;
	}

	/**
	 * Releases the fetch request.
	 */
	private void releaseRequest() {
		// Exceptions are ignored. After a full release requestId is null, so a later call does
		// nothing.
		try {
			if (requestId != null) {
				// Release the waiting semaphore.
				Semaphore waitForFetch = transfer.getRequestSemaphore(requestId);

				if (waitForFetch != null) {
					// Wakes any thread still blocked in tryAcquire on this request.
					waitForFetch.release();
				}

				// Release the request.
				transfer.releaseRequest(requestId);

				// Set the private member variable to null.
				requestId = null;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Connect the AsyncTask to the UI thread.
	 */
	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (this.progressBar != null) {
			progressBar.setProgress(progress[0]);
		}
	}

	/**
	 * Show the progress bar before the task runs.
	 */
	@Override
	protected void onPreExecute() {
		if (this.progressBar != null) {
			progressBar.setIndeterminate(true);
			progressBar.setVisibility(ProgressBar.VISIBLE);
		}
	}

	/**
	 * Connect the AsyncTask to the UI thread.
	 */
	@Override
	protected void onPostExecute(ArrayList<FileNode> result) {
		deliverResults(result);
	}

	/**
	 * Deliver the results in the file adapter.
	 */
	protected void deliverResults(ArrayList<FileNode> results) {
		// A null result, which means failure, leaves the adapter's current items in place.
		if (results != null && adapter != null) {
			// Show the results in the adapter.
			adapter.setItems(results);

			// Make sure the filter is applied if it is.
			if (!filterText.isEmpty()) {
				// Filter.filter works asynchronously, so the notify below may first show the
				// unfiltered items.
				adapter.getFilter().filter(filterText);
			}

			// Update the UI.
			adapter.notifyDataSetChanged();

			// Show the select-all check box only with several panes and items
			// and without hidden files included.
			if (checkBox != null) {
				checkBox.setVisibility((numPanes > 1 && adapter.getCount() > 1
						&& !includeHidden) ? View.VISIBLE : View.GONE);
			}
		}

		// Hide the progress bar when the operation is complete.
		if (progressBar != null) {
			progressBar.setProgress(0);
			progressBar.setVisibility(View.GONE);
		}

		// Deliver error message.
		if (errorMessage != null && !errorMessage.isEmpty()) {
			// Release the request.
			releaseRequest();

			// Show message.
			activity.showMessage(errorMessage);
		}
	}
}
