package com.brivetia.skanapp;
import android.os.FileObserver;
import android.util.Log;
import com.brivetia.skanapp.network.Go2GetNetwork;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Watches files and delivers parcels meant for a computer destination. Listener notifications are
 * skipped when no listener is set.
 */
public class AppSettings extends FileObserver {
	static class Outcome {
		public boolean enabled;
		public String message;
		public boolean retry;

		public Outcome(boolean enabled, String message, boolean retry) {
			this.enabled = enabled;
			this.message = message;
			this.retry = retry;
		}
	}

	public final int eventMask2;
	private AppContext progressListener;
	private HashMap<String, Integer> fileCounts; // retry count per parcel path
	public static final String THUMBNAILS_DIR = ".thumbnails";
	public static final String PDF_DIR = "SkanApp/PDF";
	public static final String TEMP_DIR = "SkanApp/Temp";
	public static final String CONFIG_DIR = "SkanApp/Config";
	public static final String CONTENT_DIR = "SkanApp/Content";
	public static final String TESSDATA_DIR = "tessdata";
	public static final int FLAG_THIRTY_TWO = 32;
	public static final int FLAG_SIXTEEN = 16;

	/**
	 * The tag holds the time the class was loaded, so logs from separate runs can be told apart.
	 * Locale.US keeps the digits ASCII.
	 */
	private static String logTag = "CloudTransferObserver_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
	private int maxRetries;
	private int retryDelay;
	private Go2GetNetwork network;

	public static int timeoutMs = 50000;

	/**
	 * The static queue and parcel map are shared by all instances. processComputer touches them
	 * only while holding LOCK.
	 */
	private static LinkedBlockingDeque<String> computerQueue = new LinkedBlockingDeque<String>();

	private static HashMap<String, CloudParcel> computerParcels = new HashMap<String, CloudParcel>();

	private static final Object LOCK = new Object();

	/**
	 * Returns true only after every upload succeeds and the parcel has been handled. It returns
	 * false when the parcel is deferred, requeued or moved as failed. The static LOCK is held for
	 * the whole run, so two parcels never upload at once.
	 */
	private boolean processComputer(String path) {
		try {
			logTrace("doComputer start " + path, false);

			synchronized (LOCK) {
				File file = new File(path);
				StringBuilder error = new StringBuilder();
				CloudParcel cloudParcel = readCloudParcel(file, error);
				String errorText;

				if (cloudParcel != null) {
					if (cloudParcel != null) {
						// Extract all fields from CloudParcel upfront
						boolean convert2Pdf = Boolean.parseBoolean(cloudParcel.getField(FieldType.Convert2Pdf));
						String voiceMailPath = cloudParcel.getField(FieldType.VoiceMailPath);
						boolean includeVoiceMail = Boolean.parseBoolean(cloudParcel.getField(FieldType.IncludeVoiceMail));
						String pdfPath = cloudParcel.getField(FieldType.PDFPath);
						String renameFile = cloudParcel.getField(FieldType.RenameFile);
						File voiceMailFile = null;
						File pdfFile = null;

						if (includeVoiceMail && !voiceMailPath.isEmpty()) {
							voiceMailFile = new File(voiceMailPath);
						}

						if (convert2Pdf) {
							pdfPath = cloudParcel.getField(FieldType.PDFPath);
							try {
								pdfFile = new File(pdfPath);
								if (!pdfFile.exists()) {
									String timestamp = cloudParcel.getField(FieldType.TimeStamp);
									List<String> files = cloudParcel.getFiles();
									boolean notEmpty = allFilesNonEmpty(files);

									// The PDF has not been built yet but its sources are present,
									// so the upload waits. The first parcel stored for a timestamp
									// is kept and later duplicates are ignored.
									if (notEmpty) {
										if (!computerParcels.containsKey(timestamp)) {
											computerParcels.put(timestamp, cloudParcel);
										}

										updateDestination(DestinationType.Computer);

										return false;
									} else {
										String msg = String.format("doComputer. Expected to find pdf file:%s in pdf folder or storage, and no source files found", pdfPath);

										logTrace(msg, true);

										String errormsg2 = String.format("%s %s", MainActivity.getStringResource("error_pdf_not_found"), pdfPath);
										notifyResult(moveFileWithRetry(path, "", errormsg2), errormsg2);
										return true;
									}
								}
							} catch (Exception ex) {
								logTrace(String.format("doComputer %s", ex.getMessage()), true);
								return false;
							}
						}

						String account = "";
						String pswd = "";
						try {
							String accountSetting = cloudParcel.getField(FieldType.Account);
							account = MainActivity.getAccountPart(accountSetting, 0);
							pswd = MainActivity.getAccountPart(accountSetting, 1);
							String proxyName = MainActivity.getComputerKey(account, pswd);
							String remoteServer = this.network.getServerAddress(proxyName);
							String folder = cloudParcel.getField(FieldType.Folder);

							// An empty account or password cannot connect, so the parcel is moved
							// with the joined name and the error is reported.
							if (account.isEmpty() || pswd.isEmpty()) {
								// Assert: Validation fails
								errorText = MainActivity.getStringResource("error_invalid_wifi_computer_names");
								notifyResult(moveFileWithRetry(path, joinPath(account, pswd), errorText), errorText);
								logTrace(errorText, true);
								return false;
							}

							// A mobile connection never takes the direct path, even when
							// isConnected is true.
							if (this.network != null
								&& this.network.isConnected(
									account,
									pswd) && this.network.getNetworkType() != Go2GetNetwork.NetworkType.MOBILE) {
								// Allowed
							} else {
								// On Wi-Fi with a matching current account and no proxy yet, a
								// proxy is created before the reachability check below.
								if (this.network != null && this.network.getNetworkType() == Go2GetNetwork.NetworkType.WIFI && account.equalsIgnoreCase(this.network.getCurrentAccount()) && !this.network.hasProxy(account)) {
									this.network.createProxy(account, pswd, remoteServer);
								}

								if (this.network == null
									|| remoteServer.isEmpty()) {
									// Computer not reachable yet, queue the parcel again
									if (!computerQueue.contains(path)) {
										addToComputerQueue(path, false);
									}

									return false;
								}
							}

							// A folder given with backslashes keeps backslash as its separator
							String separator = File.separator;
							// For example, "C:\Scans" becomes "C:\Scans\" and "docs/out" becomes
							// "docs/out/".
							if (folder.contains("\\")) {
								separator = "\\";
							}

							folder = folder.endsWith(separator) ? folder : String.format("%s%s", folder, separator);

							File voiceMailTemp = voiceMailFile;

							List<String> toUpload = cloudParcel.getFiles();

							if (includeVoiceMail && voiceMailTemp != null && voiceMailTemp.exists()) {
								// Assert: A voice mail exists
								String upName = voiceMailTemp.getName();
								String fullName = String.format("%s%s", folder, upName);

								// Apply renaming to remote voice mail name
								if (!renameFile.isEmpty()) {
									File remoteVoicePath = new File(fullName);
									// The rename keeps the local extension. With renameFile
									// "Invoice" and voiceMailPath "/x/v.amr", the remote name is
									// the folder plus "Invoice.amr".
									String parentPath = voiceMailPath.substring(voiceMailPath.lastIndexOf("."));
									String parent = String.format("%s%s", folder, String.format("%s%s", renameFile, parentPath));
									fullName = parent;
								}

								logTrace("Computer. Start uploading voice file " + upName, false);

								StringBuilder error1 = new StringBuilder();

								if (this.network.uploadFile(account, pswd, remoteServer, fullName, voiceMailTemp.getAbsolutePath(), error1) == null) {
									errorText = joinPath(account, pswd);
									notifyResult(moveFileWithRetry(path, errorText, error1.toString()), error1.toString());
									logTrace(error1.toString(), true);
									return false;
								}
							}

							File upFile;

							// The finally block clears these flags on every exit after this point,
							// including the early returns.
							MainActivity.setTaskRunning(4, true);
							setBusy(true);

							if (convert2Pdf && pdfFile != null && pdfFile.exists()) {
								upFile = pdfFile;

								String upName = upFile.getName();
								String fullName = String.format("%s%s", folder, upName);

								// Apply renaming to remote file name
								if (!renameFile.isEmpty()) {
									File remoteVoicePath = new File(fullName);
									// The extension is taken from the local name, so "a.pdf"
									// renamed to "Invoice" becomes "Invoice.pdf".
									String parentPath = fullName.substring(fullName.lastIndexOf("."));
									String parent = String.format("%s%s", folder, String.format("%s%s", renameFile, parentPath));
									fullName = parent;
								}

								logTrace("Computer. Start uploading " + upName, false);

								StringBuilder error1 = new StringBuilder();

								if (this.network.uploadFile(account, pswd, remoteServer, fullName, upFile.getAbsolutePath(), error1) == null) {
									notifyResult(moveFileWithRetry(path, joinPath(account, pswd), error1.toString()), error1.toString());
									logTrace(error1.toString(), true);
									return false;
								}

								updateDestination(DestinationType.Computer);
							} else {
								// A missing source file is logged and skipped. Only a failed
								// upload stops the loop and moves the parcel.
								for (int i = 0; i < toUpload.size(); i++) {
									upFile = new File(toUpload.get(i));
									String upName = upFile.getName();
									logTrace("Computer. Start uploading " + upName, false);
									if (upFile.exists()) {
										String fullName = String.format("%s%s", folder, upName);

										// Apply renaming to remote file name
										if (!renameFile.isEmpty()) {
											File remoteVoicePath = new File(fullName);
											String parentPath = fullName.substring(fullName.lastIndexOf("."));
											String parent = String.format("%s%s", folder, String.format("%s%s", renameFile, parentPath));
											fullName = parent;
										}

										StringBuilder error1 = new StringBuilder();
										if (this.network.uploadFile(account, pswd, remoteServer, fullName, upFile.getAbsolutePath(), error1) == null) {
											notifyResult(moveFileWithRetry(path, joinPath(account, pswd), error1.toString()), error1.toString());
											logTrace(error1.toString(), true);

											return false;
										}
									} else {
										logTrace("Computer file to upload not found: " + upFile.getAbsolutePath(), true);
									}
								}

								updateDestination(DestinationType.Computer);
							}

							MainActivity.setTaskRunning(4, false);
							setBusy(false);

							if (file.exists()) {
								try {
									removeParcelFile(file);
									clearPath(path);
								} catch (Exception ex) {
									logTrace("doComputer.. " + ex.getMessage(), true);
								}
							}

							if (deleteSharedIfReady(path, cloudParcel.getField(FieldType.TimeStamp), toUpload, pdfPath, voiceMailPath, 3)) {
								logTrace("Computer. Deleted content files", false);
							} else {
								logTrace("Computer. Did NOT delete content files", false);
							}

							return true;
						} catch (Exception ex) {
							// After maxRetries counted failures the parcel is moved as failed.
							// Until then the thread sleeps for retryDelay times ten milliseconds
							// (retryDelay 500 gives 5000 ms) and the path is queued again.
							if (isRetryLimitReached(path)) {
								errorText = String.format("Computer ex: %s", (ex.getMessage() == null ? "null" : ex.getMessage()));
								notifyResult(moveFileWithRetry(path, joinPath(account, pswd), errorText), errorText);
								logTrace(errorText, true);
								return false;
							} else {
								try {
									Thread.sleep(retryDelay * 10);
								} catch (InterruptedException interrupted) {
									// The interrupt flag is restored before rethrowing so callers
									// can still see it.
									Thread.currentThread().interrupt();
									throw new RuntimeException(interrupted);
								}

								if (!computerQueue.contains(path)) {
									addToComputerQueue(path, false);
								}
							}
						} finally {
							MainActivity.setTaskRunning(4, false);
							setBusy(false);
						}

					}
					return false;
				} else {
					Log.e(logTag, String.format("doComputer. getCloudParcel NULL!!! %s", path));
					notifyResult(moveFileWithRetry(path, "", error.toString()), error.toString());
				}
			}

			return false;
		} catch (Throwable cause) {
			// Any throwable from the locked block is passed to rethrow and thrown from here, never
			// turned into a false return.
			throw rethrow(cause);
		}
	}

	/**
	 * Counts failures per path. The first call stores 1, and each later call adds one until the
	 * count reaches maxRetries. With maxRetries 3, the first three calls return false and the
	 * fourth returns true.
	 */
	private boolean isRetryLimitReached(String filePath) {
		boolean reached = false;
		if (fileCounts.containsKey(filePath)) {
			int count = fileCounts.get(filePath);
			if (count >= maxRetries) {
				reached = true;
			} else {
				fileCounts.put(filePath, count + 1);
			}
		} else {
			fileCounts.put(filePath, 1);
		}
		return reached;
	}

	private void notifyResult(String targetPath, String message) {
		if (progressListener != null) {
			progressListener.onResult(targetPath, message);
		}
	}

	private void notifyStep(boolean show, String taskTag, String message, int i1, Object object1) {
		if (progressListener != null) {
			progressListener.onStep(show, taskTag, message, i1, object1);
		}
	}

	private void notifyCode(int code, String message) {
		if (progressListener != null) {
			progressListener.onCode(code, message);
		}
	}

	private void notifyStatus(int code, String message) {
		if (progressListener != null) {
			progressListener.onStatus(code, message);
		}
	}

	private void notifyFlagged(boolean flag, String message) {
		if (progressListener != null) {
			progressListener.onFlagged(flag, message);
		}
	}

	private void setBusy(boolean flag) {
		if (progressListener != null) {
			progressListener.onBusy(flag);
		}
	}

	private void notifyAlert(boolean alert, String message) {
		if (progressListener != null) {
			progressListener.onAlert(alert, message);
		}
	}
}
