package com.brivetia.skanapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.FileObserver;
import android.util.Log;
import com.brivetia.skanapp.messagefactory.ProtocolMessage;
import com.brivetia.skanapp.network.G2GNetwork;
import com.brivetia.skanapp.network.Go2GetNetwork;
import com.brivetia.skanapp.pdf.PdfRequestOptions;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;

public class AppSettings extends FileObserver {
	public static final int ONE_MILLION = 1000000;
	private static File logFile;
	private static final String SMARTPHONE_CFG = "Smartphone.cfg";
	private static final String SDCARD_CFG = "SDCard.cfg";
	public static final String CONTENT_DIR = "SkanApp/Content";
	public static final String CONFIG_DIR = "SkanApp/Config";
	public static final String PDF_DIR = "SkanApp/PDF";
	public static final String ERR_LOG_DIR = "SkanApp/ErrLog";
	public static final String FAILED_DIR = "SkanApp/Failed";
	public static final String TEMP_DIR = "SkanApp/Temp";
	public static final String THUMBNAILS_DIR = ".thumbnails";


	
	/**
	 * Fixed when the class loads, with a 14-digit local timestamp. Every log line and the worker
	 * thread name share it.
	 */
	private static String logTag = "CloudTransferObserver" + "_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());

	// Result of the last reachability check.
	private static volatile boolean isStopping = false;

	public static boolean isVerbose = false;
	private static String currentFolder = null;

	private static LinkedBlockingDeque<String> emailQueue = new LinkedBlockingDeque<String>();
	private static LinkedBlockingDeque<String> computerQueue = new LinkedBlockingDeque<String>();
	private static LinkedBlockingDeque<String> ubuntuQueue = new LinkedBlockingDeque<String>();
	private static LinkedBlockingDeque<String> smartphoneQueue = new LinkedBlockingDeque<String>();
	private static LinkedBlockingDeque<String> sdCardQueue = new LinkedBlockingDeque<String>();
	private static LinkedBlockingDeque<String> rawQueue = new LinkedBlockingDeque<String>();
	private static LinkedBlockingDeque<String> pdfQueue = new LinkedBlockingDeque<String>();

	private static LinkedBlockingDeque<String> debugLog =  new LinkedBlockingDeque<String>();
	private HashMap<String, Integer> fileCounts;

	private final int eventMask;
	public final int count;
	public final int firstThreadFlag;
	public final int secondThreadFlag;
	public final int thirdThreadFlag;
	public final int fourthThreadFlag;
	public final int fifthThreadFlag;
	public volatile int enabledThreads;


	// While set, onEvent queues files without refreshing the destination counts.
	private static volatile boolean initializing = true;


	private static boolean debugLogging = false;
	private static int emailErrors = 0;
	private static final Object bufferLock = new Object();
	private static final Object logLock = new Object();
	private static final Object flagLock = new Object();

	private Go2GetNetwork network;
	private G2GNetwork cloudConnection;
	private Thread emailThread;
	private AppContext progressListener;

	static class Outcome {
		public boolean enabled;
		public String message;
		public boolean retry;
		public Outcome(boolean enabled, String msg, boolean retry) {
			this.enabled = enabled;
			this.message = msg;
			this.retry = retry;
		}
	}

	/**
	 * The usable space is read from the audioDir volume, not from the file's own location. The
	 * free space must exceed the file size plus 10,000,000 bytes: a 5,000,000-byte file needs more
	 * than 15,000,000 free. A missing file or any exception gives false.
	 */
	private boolean hasSpaceForFile(String filePath) {
		try {
			File file = new File(filePath);
			if(!file.exists())
				return false;

			long fileSize = file.length();
			file = new File(audioDir);
			long freeSpace = file.getUsableSpace();
			// Always leave at least 10MB free
			if (freeSpace <= fileSize + 10000000L) {
				// Sorry, it is too big
				return false;
			}
			else
				return true;

		} catch (Exception e) {
			AppSettings.addDebugLog("canSplitPdf4DiskSpace. Exp: " + e.getMessage(), true);
			return false;
		}
	}

	/**
	 * No second worker is started while one is alive. A finished thread is replaced, and each
	 * start increments emailErrors.
	 */
	public void startWorker() {

		if (emailThread != null && emailThread.isAlive())
			return;

		emailThread = new Thread(new Runnable() {
			@Override
			public void run() {
				emailErrors++;
				startWorkers();
			}
		});
		
		// The thread name is logTag followed by ".CTO".
		emailThread.setName(String.format("%s.CTO",logTag));
	    emailThread.start();
	}

	private String pdfDir;
	private String audioDir;
 	private String cloudDirectory;
    private String cloudParcelDir;

	/**
	 * For each .cld file in cloudDirectory, reports the text from its ".cld.err" companion. An
	 * exception stops the scan and is only sent to the debug log.
	 */
	private void processFailedClouds(){
		try {
			File file = new File(cloudDirectory);
			if(file.exists()) {
				File[] files = file.listFiles();
				if (files != null && files.length > 0) {
					for (File logFile : files) {
						String logFileName = logFile.getAbsolutePath();
						if(logFileName.endsWith(".cld")){
							String errFileName = logFileName + ".err";
							File errFile = new File(errFileName);
							if(errFile.exists()) {
								RecognizedLine cloud = readCloudRecord(errFile);
								if (cloud != null){
									notifyResult(logFileName, cloud.getText());
									continue;
								}
							}

							// Reached both when no .err file exists and when it cannot be read.
							notifyResult(logFileName, "?");
						}
					}
				}
			}
		}catch(Exception ex){
			AppSettings.addDebugLog(String.format("getCloudFailed. Ex:%s",ex.getMessage()), true);
		}
	}

	/**
	 * Renames pictures in audioDir that no .cld parcel in cloudParcelDir refers to. It reports
	 * progress as "done/total" with message 4096. The finally block always sends 8192, even on the
	 * early returns.
	 */
	private synchronized void collectAbandonedJpgs() {
		int x = 0;
		int y = 0;

		HashSet<String>availableJpgs = new HashSet<String>();
		try {
			File file = new File(audioDir);

			if(!file.exists())
				return;

			// Collect .jpg/.jpeg pictures, skipping enhanced ones
			File[] clouds = file.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					if (!name.endsWith(".enh") && (name.endsWith(".jpg") || name.endsWith(".jpeg")))
						return true;

					return false;
				}
			});

			if(clouds != null && clouds.length > 0) {
				for (File logFile : clouds) {
					String jpgFileName = logFile.getAbsolutePath();
					availableJpgs.add(jpgFileName);
				}
			}

			if(availableJpgs.size() == 0){
				// No available pictures. Done.
				return;
			}

			file = new File(cloudParcelDir);
			if(file.exists()) {
				File[] files = file.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return name.endsWith(".cld");
					}
				});

				x = files.length;
				if(files != null && files.length > 0) {
					if(progressListener != null){
						progressListener.sendMessage(4096,String.format("%d/%d", 0, x));
					}

					for (File logFile : files) {

						// Once every picture is referenced, the remaining parcels are not read.
						if(availableJpgs.size() == 0)
							return;

						StringBuilder errMsg = new StringBuilder();
						CloudParcel log = readCloudParcel(logFile, errMsg);
						if (log == null) {
							AppSettings.addDebugLog(String.format("getAbandonedJpgPictures4CurrentGroupId. Failed to open CloudParcel: %s Error:%s", logFile.getAbsolutePath(), errMsg.toString()), true);
							Log.e(logTag, String.format("getAbandonedJpgPictures4CurrentGroupId. Failed to open CloudParcel: %s Error:%s", logFile.getAbsolutePath(), errMsg.toString()));
							continue;
						}

						for(String jpgName : log.getFiles()){
							// Removal only works when the parcel lists the same absolute path
							// string that getAbsolutePath produced above.
							availableJpgs.remove(jpgName);
							if(availableJpgs.size() == 0)
								break;
						}

						// Parcels that fail to open are not counted, so the last progress value
						// can stay below the total.
						y++;
						if(progressListener != null){
							progressListener.sendMessage(4096,String.format("%d/%d", y, x));
						}

					}
				}
			}

			if(availableJpgs.size() > 0){
				// Pictures not referenced by any cloud parcel get a numeric suffix
				for (String jpgName : availableJpgs){
					// For example, "a.jpg" becomes "a.jpg.17". The new name no longer ends in
					// .jpg, so later passes skip it. The result of renameTo is not checked.
					String backupName = String.format("%s.%d",jpgName, MainActivity.getSequenceNumber());
					File file1 = new File(jpgName);
					file1.renameTo(new File(backupName));
				}
			}
		}
		catch (Exception ex){
			Log.e(logTag, String.format("getJpgPictures4CurrentGroupId. Ex:%s", ex.getMessage()));
			AppSettings.addDebugLog(String.format("getJpgPictures4CurrentGroupId. Ex:%s",ex.getMessage()), true);
		} finally {
			if(progressListener != null)
				progressListener.sendMessage(8192,"");
		}
	}

	/*****************************************************************************************
			Queues .raw pictures in name order; when the group number changes, the .cg entry
			of the previous group follows its pictures. Remaining .cg entries are queued last.
	 */
	private void collectRawPictures() {
		int currentGroupId = 0;
		try {
			File file = new File(pdfDir);
			if(!file.exists())
				return;

			File[] raws = file.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					// This matches ".raw" anywhere in the name, not only at the end.
					if (name.contains(".raw")) 
						return true;
					return false;
				}
			});

			File[] cgDirs = file.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(".cg");
				}
			});

			HashSet<String> groups = new HashSet<String>(); 
			if(cgDirs != null && cgDirs.length > 0){
				for (File dir : cgDirs) {
					String compositePath = dir.getAbsolutePath();
					groups.add(compositePath);
				}
			}

			// The group number is the hex value after the 19th character of the name, up to 'Z'
			if(raws != null && raws.length > 0){
				// The group switch above expects the pictures of one group to sort next to each
				// other, since File compares by path name.
				if(raws.length > 1)
					Arrays.sort(raws);
				
				for(File raw : raws){
					int groupId;
					// The characters from index 19 up to the first 'Z' are parsed as hex. A name
					// shorter than 20 characters, or one with no 'Z', throws and ends the whole
					// scan, so the later pictures are not queued.
					String rawFileName = raw.getName().substring(19);
					rawFileName = rawFileName.substring(0, rawFileName.indexOf("Z"));
					groupId = Integer.parseInt(rawFileName, 16);
					// The .cg entry is queued only when the id changes away from a positive id.
					// The last group's .cg is therefore queued by the leftover loop below, and a
					// group id of 0 never has its entry queued here.
					if(groupId != currentGroupId && currentGroupId > 0){
						// The id was parsed as hex but is formatted here in decimal, so pictures
						// of group "1A" look up pdfDir + "26.cg". pdfDir must end with a separator
						// and match the absolute path form, or the lookup never hits the set.
						String cgFileName = String.format("%s%d%s", pdfDir, currentGroupId, ".cg");
						if(groups.contains(cgFileName)){
							groups.remove(cgFileName);
							enqueueFile(cgFileName, false);
						}
					}
					
					currentGroupId = groupId;
					enqueueFile(raw.getAbsolutePath(), false);
				}
			}

			// HashSet order is unspecified, so leftover .cg entries are queued in no fixed order.
			if(!groups.isEmpty()){
				for(String group : groups){
					enqueueFile(group, false);
				}
			}

		} catch (Exception ex) {
			Log.e(logTag, String.format("getRawPicturesClosedGroups. Ex:%s", ex.getMessage()));
			AppSettings.addDebugLog(String.format("getRawPicturesClosedGroups. Ex:%s",ex.getMessage()), true);
		}
	}

	/**
	 * atTop puts the file at the head of rawQueue, ahead of everything already queued. The method
	 * always returns true.
	 */
	public boolean enqueueFile(String fileName, boolean atTop){
		if(atTop){
			rawQueue.addFirst(fileName);
		}
		else
			rawQueue.addLast(fileName);

		return true;
	}



	/* ********************
	 * Network provider
	 * ********************/
	public void setNetworkListener(G2GNetwork listener) {
		if(network != null){
			network.setListener(listener);
		}else
			cloudConnection  = listener;
	}

	public boolean checkNetworkEntry(String name, String iPString) {
		boolean result = false;
		if (network != null)
			result =  network.checkEntry(name, iPString);

		return result;
	}

	public UUID startTransfer(TransferRequest msg, FileNodeType obType, String user, boolean toEncrypt, BooleanHolder stream, PdfRequestOptions options, StringBuilder errorMsg){
		UUID key = null;
		if(network != null)
			key = network.startTransfer(msg, obType, user, toEncrypt, stream, options, errorMsg);
		return key;
	}
	public UUID startTransferWithId(int pduId, String host, String port, String user, String password, String id, int blockCount, int blockSize, UUID key, PdfRequestOptions options, StringBuilder errMsg){
		UUID transferId = null;
		if(network != null)
			transferId = network.startTransferWithId(pduId, host, port, user, password, id,blockCount, blockSize, key, options, errMsg);
		return transferId;
	}
	public UUID startTransferSimple(int pduId, String host, String port, String user, String password, String id, PdfRequestOptions options, StringBuilder errMsg){
		UUID transferId = null;
		if(network != null)
			transferId = network.startTransferSimple(pduId, host, port, user, password, id, options, errMsg);
		return transferId;
	}

	/**
	 * Cuts at the last dot, so "a.b.pdf" gives "a.b" and ".nomedia" gives "". A dot in a folder
	 * name also counts when a path is passed.
	 */
	public static String stripExtension(String fn) {
		int i = fn.lastIndexOf('.');
		if (i == -1)
			return fn;

		return fn.substring(0, i);
	}	
	
	/**
	 * The result includes the dot, for example ".pdf", or "" when there is no dot.
	 */
	public static String getExtension(String fn) {
		int i = fn.lastIndexOf('.');
		if (i == -1)
			return "";

		return fn.substring(i);
	}

	/**
	 * The parent folder and its .thumbnails folder, with a no-media marker, are created only when
	 * the parent is missing. A taken name becomes "scan(1).pdf", then "scan(2).pdf" and so on. A
	 * path without a parent folder throws inside the try and returns false.
	 */
	public boolean saveFile(byte[] bytes, String filePath, StringBuilder errorMsg) {
		int i;
		try {
			File file = new File(filePath);
			File tmpFile;
			File dir = file.getParentFile();
			if (!dir.exists()) {
				dir.mkdirs();
				String thumbDir = String.format("%s%s%s", dir.getAbsolutePath(), File.separator, THUMBNAILS_DIR);
				tmpFile = new File(thumbDir);
				if(!tmpFile.exists()){
					tmpFile.mkdirs();
					createNoMedia(thumbDir);
				}
			}

			if (file.exists()) {
				// Rename file where (%s) converts to:
				// fileName.extension to fileName(i).extension 
				i = 0;
				String baseFN = stripExtension(file.getName());
				String extension = getExtension(file.getName());
				while (true) {
					i++;
					String tmpName = String.format("%s%s%s(%d)%s", file.getParent(), File.separator, baseFN, i, extension);
					tmpFile = new File(tmpName);
					if (!tmpFile.exists()) {
						filePath = tmpName;
						break;
					}
				}
			}

			FileOutputStream fos = new FileOutputStream(filePath);
			fos.write(bytes);
			fos.flush();
			fos.close();
			enqueueFlag(1);
			return true;
		} catch (Exception ex) {
			errorMsg.append(ex.getMessage());
			return false;
		}

	}

	/**
	 * Item 0 starts the file. If the name is taken, a "(i)" name is chosen and appended to
	 * targetName, and later items must be sent to that name. The other items append to filePath as
	 * given.
	 */
	public boolean appendFile(byte[] bytes, String filePath, long totalItems, long currentItem, StringBuilder targetName, StringBuilder errorMsg){
		int i;
		try {
			File file = new File(filePath);
			File tmpFile;
			File dir = file.getParentFile();
			if (!dir.exists()) {
				dir.mkdirs();
				String thumbDir = String.format("%s%s%s", dir.getAbsolutePath(), File.separator, THUMBNAILS_DIR);
				tmpFile = new File(thumbDir);
				if(!tmpFile.exists()){
					tmpFile.mkdirs();
					createNoMedia(thumbDir);
				}
			}

			if (file.exists() && currentItem == 0) {
				// Rename file where (%s) converts to:
				// fileName.extension to fileName(i).extension 
				i = 0;
				String baseFN = stripExtension(file.getName());
				String extension = getExtension(file.getName());
				while (true) {
					i++;
					String tmpName = String.format("%s%s%s(%d)%s", file.getParent(), File.separator, baseFN, i, extension);
					tmpFile = new File(tmpName);
					if (!tmpFile.exists()) {
						filePath = tmpName;
						break;
					}
				}
				targetName.append(filePath);
			}

			FileOutputStream fos = new FileOutputStream(filePath, (currentItem != 0));
			fos.write(bytes);
			fos.flush();
			fos.close();

			// Flag 1 is raised only after the last chunk. With totalItems 3, that happens after
			// item 2.
			if(currentItem + 1 == totalItems)
				enqueueFlag(1);

			return true;
		} catch (Exception ex) {
			errorMsg.append(ex.getMessage());
			return false;
		}
	}

	public boolean saveFileToCurrent(byte[] bytes, String filePath, StringBuilder errorMsg) {
		try {
			return writeBytesToSaf(progressListener.getContext(), filePath, bytes, errorMsg);
		} catch (Exception ex) {
			errorMsg.append(ex.getMessage());
			return false;
		}
	}

	public boolean copyFile(String source, String filePath, StringBuilder targetName, StringBuilder errorMsg) {
		try {
			return copyFileToSaf(progressListener.getContext(), source, filePath, targetName, errorMsg);
		} catch (Exception ex) {
			errorMsg.append(ex.getMessage());
			return false;
		}
	}
	
	public ProtocolMessage getMessageEntry(UUID tKey) {
		if(network != null)
			return network.getMessageEntry(tKey);
		else
			return null;
	}
	
	public Semaphore getSemaphore(UUID key) {
		if(network != null)
			return network.getSemaphore(key);
		else
			return null;
	}
	
	public void releaseTransfer(UUID key) {
		if(network != null)
			network.releaseTransfer(key);
	}
	
	public void abortTransfer(UUID key) {

		if(network != null)
			network.abortTransfer(key);
	}

	/**
	 * Connects only when no connections are pending. A mobile network is used only if the
	 * "UseMobile" setting is on. Without a network object it starts one, reports connected and
	 * returns null, so callers must handle null.
	 */
	public ArrayList<Triplet<String, String, String>> updateConnections( String currentSSID, BooleanHolder isConnected) {

		if(network != null){
			ArrayList<Triplet<String, String, String>> currentSSIDs = network.getPendingConnections();
			String bestSSID = "";
			if (currentSSIDs.size() == 0) {
				if (currentSSID.equalsIgnoreCase(network.getCurrentSsid()) == true) {
					network.refreshConnection();
					isConnected.value = true;
				} else {
					bestSSID = network.getBestSsid(currentSSID);
					String ip = network.getIpAddress(bestSSID);
					if (!ip.isEmpty()) {
						if (network.getNetworkType() == Go2GetNetwork.NetworkType.MOBILE) {
							if (network.getBooleanSetting("UseMobile")) {
								isConnected.value = true;
								network.connect(currentSSID, ip);
							}
						} else {
							isConnected.value = true;
							network.connect(currentSSID, ip);
						}
					}
				}
			}

			return currentSSIDs;
		}
		else{
			isConnected.value = true;
			startGNetwork(true);
			return null;
		}
	}

	public boolean checkConnection(String ip) {
		if (network != null)
			return network.checkConnection(ip);
		else
			return false;
	}

	public boolean isNetworkConnected(Context context) {
		try {
			ConnectivityManager cm =
			(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			return activeNetwork != null &&
					activeNetwork.isConnectedOrConnecting();
		}catch(Exception ex) {
			// Do nothing
		}
		return false;

	}

	/**
	 * This returns the cached result of the last checkNetwork, not a fresh probe.
	 */
	public boolean isOnline() {
		try {
			enqueueFlag(65536);
			return isStopping;
		}catch(Exception ex) {
			//Do nothing
		}
		return false;
	}

	private void refreshStatus() {

		checkNetwork();
		if(progressListener != null)
			progressListener.setOnline(isStopping);
	}
	
    /**
     * Blocks until the single ping exits. Only exit code 0 counts as reachable, and an
     * interruption returns false.
     */
    public boolean pingHost() {
        Runtime runtime = Runtime.getRuntime();
        try
        {
            Process  mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 8.8.8.8");
            int mExitValue = mIpAddrProcess.waitFor();
            if(mExitValue==0)
                return true;
            else
                return false;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

        return false;
    }

	public boolean isReachable() {

		try {
			Socket oSocket = new Socket();
			// This is a TCP connect to port 53 with a 1500 ms timeout. It blocks, so Android
			// forbids it on the main thread.
			oSocket.connect(new InetSocketAddress("8.8.8.8", 53), 1500);
			oSocket.close();
			return true;
		} catch (IOException e) {
			return false;
		}

	}
	
	/**
	 * isStopping changes only when a network is connected. With no connectivity this returns false
	 * but leaves the previous isStopping value in place.
	 */
	public boolean checkNetwork() {
		// A connected network is confirmed by opening a socket to a public DNS server.
		try {
			if (network == null)
				startGNetwork(true);

			if (network != null) {
				Context context = network.getContext();
				if (isNetworkConnected(context)) {
					isStopping = isReachable();
					return isStopping;
				} else
					Log.e(logTag, "No network available!");
			}
		}catch(Exception ex) {
			// Do nothing
		}
		
		return false;
	}
	
	/**
	 * threadId should be a single bit, so that markThreadDone clears only its own flag.
	 */
	private void markThreadStarted(String name, int threadId, int jobCount){
		enabledThreads |= threadId;
    	if(MainActivity.isDebugLogging)
    		Log.e(logTag, String.format("thread %s STARTED FLAG_THREAD_ID %d C:%d", name, enabledThreads, jobCount));
	}
	
	private void markThreadDone(String name, int threadId, int jobCount){
    	synchronized(flagLock) {
    		enabledThreads &= ~threadId;
    		if(MainActivity.isDebugLogging)
    			Log.e(logTag, String.format("thread %s DONE FLAG_THREAD_ID %d C:%d", name, enabledThreads, jobCount));
    	}
	}
	
	public void updateDestination(DestinationType destType){
		if(progressListener != null){
			progressListener.setPendingCount(getPendingCloudCount());
			if(destType != DestinationType.None){
				int destCount = getPendingCloudCountByType(destType);
				progressListener.setDestinationCount(destType, destCount);
			}
		}
	}
	
	/**
	 * indicator is a bitmask of DestinationType values. Types whose bit is clear are reported as
	 * 0.
	 */
	public void updateDestinations(int indicator) {
		if(progressListener != null){
			int smartPhone = 0;
			int sdCard = 0;
			int email = 0;
			int computer = 0;
			int ubuntu = 0;

			if((DestinationType.Smartphone.getValue() & indicator) > 0)
				smartPhone = getPendingCloudCountByType(DestinationType.Smartphone);

			if((DestinationType.SDCard.getValue() & indicator) > 0)
				sdCard = getPendingCloudCountByType(DestinationType.SDCard);

			if((DestinationType.Email.getValue() & indicator) > 0)
				email = getPendingCloudCountByType(DestinationType.Email);

			if((DestinationType.Computer.getValue() & indicator) > 0)
				computer = getPendingCloudCountByType(DestinationType.Computer);

			if((DestinationType.Ubuntu.getValue() & indicator) > 0)
				ubuntu = getPendingCloudCountByType(DestinationType.Ubuntu);

			progressListener.setDestinationCounts(smartPhone, sdCard, email, computer, ubuntu);
		}
	}

	public void reportFile(String fileName, int total){
		if(progressListener != null)
			progressListener.reportFile(fileName, total);
	}
	public void reportProgress(int percentage){
		if(progressListener != null)
			progressListener.reportProgress(percentage);
	}
	public void reportComplete(){
		if(progressListener != null)
			progressListener.reportComplete();
	}
	public void reportError(String errMsg){
		if(progressListener != null)
			progressListener.reportError(errMsg);
	}

	public void setProgressListener(AppContext listener) {
		progressListener = listener;
	}

	/**
	 * With toList false the message is dropped.
	 */
	public static void addDebugLog(String message, boolean toList) {
		
		if(debugLog != null && toList)
			debugLog.add(message);
	}	

	/**
	 * Writes only when debugLogging or booster is set, and a null message is written as "?".
	 * logLock keeps lines from different threads apart. Each line ends with '\r' followed by the
	 * platform line separator.
	 */
	public static void writeLog(String message, boolean booster) {

		synchronized(logLock) {
			try {
				if (debugLogging || booster) {
					String info = message;
					if(info == null)
						info = "?";

					BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
					String logTime = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
					buf.append(String.format("%s: ", logTag));
					buf.append(String.format("%s ", logTime));
					buf.append(String.format("%s# ", info));
					buf.append('\r');
					buf.newLine();
					buf.close();
				}
			} catch (Exception ie) {
				ie.printStackTrace();
			}
		}
	}

	/**
	 * Only CREATE events are handled. The first matching marker wins, in the order Email,
	 * Computer, Ubuntu, Smartphone, SDCard, PDF. cloudParcelDir must end with a separator for the
	 * joined path to be valid.
	 */
	@Override
	public void onEvent(int flag, String path) {
		if (path == null) {
			return;
		}
		
		try {
			String phoneFile = cloudParcelDir + path;
			if (((flag & FileObserver.CREATE) != 0)) {
				if(path.contains("Email_")){
					// The contains check scans the whole queue, and it keeps a repeated event from
					// queuing the same file twice.
					if(!emailQueue.contains(phoneFile)) {
						emailQueue.add(phoneFile);
						if(!initializing)
							updateDestination(DestinationType.Email);
					}
				}
				else if(path.contains("Computer_")) {
					if (!computerQueue.contains(phoneFile)) {
						addToComputerQueue(phoneFile, false);
						if(!initializing)
							updateDestination(DestinationType.Computer);
					}
				}
				else if(path.contains("Ubuntu_")) {
					if (!ubuntuQueue.contains(phoneFile)) {
						addToUbuntuQueue(phoneFile, false);
						if(!initializing)
							updateDestination(DestinationType.Ubuntu);
					}
				}
				else if(path.contains("Smartphone_")){
					if (!smartphoneQueue.contains(phoneFile)) {
						smartphoneQueue.add(phoneFile);
						if(!initializing)
							updateDestination(DestinationType.Smartphone);
					}
				}
				else if(path.contains("SDCard_")){
					if (!sdCardQueue.contains(phoneFile)) {
						sdCardQueue.add(phoneFile);
						if(!initializing)
							updateDestination(DestinationType.SDCard);
					}
				}
				else if(path.contains("PDF_") && !path.endsWith(".spl")) {
					// Files ending in .spl are skipped. PDF files never refresh the destination
					// counts.
					if(!pdfQueue.contains(phoneFile))
						pdfQueue.add(phoneFile);
				}

			}
		}catch (Exception ex) {
			AppSettings.addDebugLog("FileObserver.onEvent ex:"+ex.getMessage(), true);
		}
	}

	/**
	 * Decodes as UTF-8 until end of stream. The stream is left open for the caller to close.
	 */
	public static String readStream(InputStream inStream) throws IOException {
		final char[] buffer = new char[4096];
		InputStreamReader in = new InputStreamReader(inStream, "UTF8");
		StringWriter out = new StringWriter();
		while (true) {
			int read = in.read(buffer);
			if (read == -1) {
				return out.toString();
			}
			out.write(buffer, 0, read);
		}
	}
}
