package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Loads the cloud file entries into the adapter as FileNode items.
 */
@SuppressWarnings("unused")
public class BrowseCloudFilesTask extends
		AsyncTask<String, Integer, ArrayList<FileNode>> {
	/**
	 * Tag.
	 */
	private final static String TAG = "BrowseAsyncCloudErrors";
	/**
	 * Cloud adapter.
	 */
	private DocumentListAdapter adapter = null;
	/**
	 * Progress bar.
	 */
	private ProgressBar progressBar = null;
	/**
	 * Mode.
	 */
	private int mode;
	/**
	 * Reference to the activity.
	 */
	private MainActivity activity = null;
	/**
	 * Error message.
	 */
	private String error = null;

	/**
	 * Constructor.
	 */
	public BrowseCloudFilesTask(int mode, DocumentListAdapter adapter,
			ProgressBar progressBar, MainActivity activity) {
		this.mode = mode;
		this.adapter = adapter;
		this.progressBar = progressBar;
		this.activity = activity;
	}

	/**
	 * Load the list of cloud files in the background.
	 */
	@Override
	protected ArrayList<FileNode> doInBackground(String... param) {
		// List to store the results.
		ArrayList<FileNode> result = new ArrayList<FileNode>();

		// Create appropriate cloud files.
		try {
			// Get file names for local storage.
			if ((mode & 1) > 0) {
				// Mode is a bit mask tested in the order 1, 16384, 2, and only the first set bit
				// runs. Bit 1 lists every cloud entry, duplicates included.
				for (RecognizedLine info : MainActivity.cloudEntries) {
					// Create a file node instance.
					File infoPath = new File(info.getLabel());

					// Otherwise look for the file in the cloud folder.
					if (!infoPath.exists()) {
						// An entry whose stored path is gone is looked up by file name under the
						// cloud folder. If that file is missing too, the old path is kept.
						// Example: /old/dir/Email_1.xml becomes
						// <storageRoot>/SkanApp/Cloud/Email_1.xml.
						String correctedPath = String.format("%s%s%s%s%s",
								MainActivity.storageRoot, File.separator,
								"SkanApp/Cloud", File.separator,
								infoPath.getName());

						File correctedFile = new File(correctedPath);

						if (correctedFile.exists()) {
							infoPath = correctedFile;
						}
					}

					FileNode node = new FileNode(infoPath.getName(),
							infoPath.getAbsolutePath(), FileNodeType.File, null);

					node.cloudEntry = info;

					// Add the node to the list.
					result.add(node);
				}

			} else if ((mode & 16384) > 0) {
				// Fill the list with all cloud files.
				String cloudFolder = MainActivity.getStoragePath("SkanApp/Cloud");

				// listFiles returns null when the folder is missing or unreadable. The list then
				// stays empty, and even the known entries are skipped.
				File cloudFiles = new File(cloudFolder);

				// Find all cloud files by their destination prefix.
				File[] files = cloudFiles.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File file, String name) {
						// Smartphone_, SDCard_, Email_, Computer_, Ubuntu_
						if (name.startsWith("Smartphone_")
								|| name.startsWith("SDCard_")
								|| name.startsWith("Email_")
								|| name.startsWith("Computer_")
								|| name.startsWith("Ubuntu_")) {
							return true;
						} else {
							return false;
						}
					}
				});

				// If there are files, add them to the list.
				if (files != null) {
					// Track files names that have already been added.
					HashSet<String> cloudFileNames = new HashSet<String>();

					// Known entries come first. Duplicates are detected by file name alone, so two
					// entries with the same name in different folders show only once.
					for (RecognizedLine info : MainActivity.cloudEntries) {
						// Create a file node instance.
						File infoPath = new File(info.getLabel());

						// Otherwise look for the file in the cloud folder.
						if (!infoPath.exists()) {
							String correctedPath = String.format("%s%s%s%s%s",
									MainActivity.storageRoot, File.separator,
									"SkanApp/Cloud", File.separator,
									infoPath.getName());

							File correctedFile = new File(correctedPath);

							if (correctedFile.exists()) {
								infoPath = correctedFile;
							}
						}

						FileNode node = new FileNode(infoPath.getName(),
								infoPath.getAbsolutePath(), FileNodeType.File,
								null);

						node.cloudEntry = info;

						if (!cloudFileNames.contains(infoPath.getName())) {
							// Add node to set of added cloud files and the
							// actual list.
							cloudFileNames.add(infoPath.getName());
							result.add(node);
						}
					}

					for (int i = 0; i < files.length; i++) {
						// A folder file not named by any entry is added only if it loads as cloud
						// parcels. The load error text is discarded.
						if (!cloudFileNames.contains(files[i].getName())) {
							// Try to load the cloud parcels from this file.
							StringBuilder error = new StringBuilder();

							if (activity.loadCloudParcels(files[i], error) != null) {
								RecognizedLine info = new RecognizedLine(false,
										files[i].getPath(), "");

								// Create a file node instance.
								File infoPath = new File(info.getLabel());

								// Otherwise look for the file in the cloud
								// folder.
								if (!infoPath.exists()) {
									String correctedPath = String.format(
											"%s%s%s%s%s", MainActivity.storageRoot,
											File.separator, "SkanApp/Cloud",
											File.separator, infoPath.getName());

									File correctedFile = new File(correctedPath);

									if (correctedFile.exists()) {
										infoPath = correctedFile;
									}
								}

								FileNode node = new FileNode(infoPath.getName(),
										infoPath.getAbsolutePath(),
										FileNodeType.File, null);

								node.cloudEntry = info;

								result.add(node);
							}
						}
					}
				}
			} else if ((mode & 2) > 0) {
				// Add all cloud error entries.
				for (String str : MainActivity.cloudErrors) {
					// Create item.
					FileNode node = new FileNode("", "", FileNodeType.File,
							null);

					// Error rows have no name or path. The message travels as the text of the
					// entry.
					node.cloudEntry = new RecognizedLine(false, "", str);

					// Add the node to the list.
					result.add(node);
				}
			}
		} catch (Exception e) {
			// Store the error message and return.
			error = e.getMessage();
		}

		// On an exception the nodes gathered so far are still returned.
		return result;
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
		// The check boxes are hidden only for the full cloud folder listing.
		if ((mode & 16384) > 0) {
			// Hide the check boxes.
			adapter.setCheckboxesVisible(false);
		}

		// Show the results.
		adapter.replaceItems(results);
		adapter.notifyDataSetChanged();

		// Hide the progress bar when the operation is complete.
		if (progressBar != null) {
			progressBar.setProgress(0);
			progressBar.setVisibility(View.GONE);
		}
	}
}
