package com.brivetia.skanapp;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.FileObserver;
import android.util.Log;
import com.brivetia.skanapp.network.G2GNetwork;
import com.brivetia.skanapp.network.Go2GetNetwork;
import com.brivetia.skanapp.network.NetworkListener;
import com.brivetia.skanapp.network.TransferStepListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;

public class AppSettings extends FileObserver {

    public final int flag1024;
    public final int flag64;
    public final int count;
    public final int bufferSize;
    public final int maxRetries2;

    public final static String CONTENT_DIR = "SkanApp/Content";
    public final static String CONFIG_DIR = "SkanApp/Config";
    public final static String PDF_DIR= "SkanApp/PDF";
    public final static String ERR_LOG_DIR = "SkanApp/ErrLog";
    public final static String FAILED_DIR = "SkanApp/Failed";
    public final static String TEMP_DIR = "SkanApp/Temp";
    public final static String STORAGE_DIR_NAME = "SkanAppStorage";
    public final static String TESSDATA_DIR = "tessdata";
    public final static String THUMBNAILS_DIR = ".thumbnails";
    public final static String DOWNLOADS_DIR = "Downloads";

    /**
     * The timestamp is fixed when the class loads, so each process run logs under its own tag.
     */
    private static String logTag = "CloudTransferObserver_" + new SimpleDateFormat(
            "yyyyMMddHHmmss", Locale.US).format(new Date());

    private static volatile int activeCount = 0;

    private static LinkedBlockingDeque<String> emailQueue = new LinkedBlockingDeque<>();
    private static LinkedBlockingDeque<String> computerQueue = new LinkedBlockingDeque<>();
    private static LinkedBlockingDeque<String> ubuntuQueue = new LinkedBlockingDeque<>();
    private static LinkedBlockingDeque<Boolean> resultQueue = new LinkedBlockingDeque<>();

    private static LinkedBlockingDeque<String> smartphoneQueue = new LinkedBlockingDeque<>();
    private static LinkedBlockingDeque<String> sdCardQueue = new LinkedBlockingDeque<>();
    private static LinkedBlockingDeque<String> rawQueue = new LinkedBlockingDeque<>();
    private static LinkedBlockingDeque<String> pdfQueue = new LinkedBlockingDeque<>();
    private static LinkedBlockingDeque<String> ocrQueue = new LinkedBlockingDeque<>();
    private static LinkedBlockingDeque<String> cleanupQueue = new LinkedBlockingDeque<>();
    private static LinkedBlockingDeque<String> debugLog = new LinkedBlockingDeque<>();
    private static LinkedBlockingDeque<Integer> eventQueue = new LinkedBlockingDeque<>();

    /**
     * Failed parse attempts per closed-group path.
     */
    private static Hashtable<String, Integer> pageCounts = new Hashtable<>();

    private final static Object emailLock=new Object();
    private final static Object rawLock=new Object();

    private final NetworkListener networkListener;
    private AppContext progressListener;
    private G2GNetwork cloudConnection;
    private Go2GetNetwork network;
    private String ipLabel;

    private String baseDir;
    private String baseDir2;

    private String computerDirectory;
    private String cloudDirectory;
    private String cloudParcelDir;

    public volatile int enabledThreads;
    public final int eventMask;

    private volatile boolean computerDone;
    private volatile boolean computerStopped;
    private volatile boolean shutdownRequested;

    static class Outcome {

        public Outcome(boolean enabled1, String message1, boolean retry1) {
            enabled = enabled1;
            message = message1;
            retry = retry1;
        }

        public boolean enabled;
        public boolean retry;
        public String message;
    }

    /**
     * Reads the UseMobile setting; false while there is no network.
     */
    private boolean isMobileEnabled() {
        if (network != null) {
            return network.getBoolean("UseMobile");
        }
        return false;
    }

    /**
     * Matches on the file name prefix, not the whole path. The first matching prefix wins, and no
     * match or an exception gives None.
     */
    private DestinationType destinationFromFileName(String path) {
        try {
            File file = new File(path);
            String cName = file.getName();
            if (cName.startsWith("Smartphone_")) {
                return DestinationType.Smartphone;
            }
            if (cName.startsWith("SDCard_")) {
                return DestinationType.SDCard;
            }
            if (cName.startsWith("Email_")) {
                return DestinationType.Email;
            }
            if (cName.startsWith("Computer_")) {
                return DestinationType.Computer;
            }
            if (cName.startsWith("Ubuntu_")) {
                return DestinationType.Ubuntu;
            }
        } catch (Exception ignored) {
        }
        return DestinationType.None;
    }

    private void processRawQueue() throws InterruptedException {
        // Runs until the queue is empty. A path that is neither raw nor closed-group is taken off
        // and dropped.
        while (rawQueue.size()>0) {
            String path = rawQueue.take();
            if (isRawFile(path)) {
                StringBuilder list0 = new StringBuilder();
                StringBuilder list1 = new StringBuilder();
                MainActivity.pendingRawCount = getRawQueueSize();
                MainActivity.setStatusFlag(32, true);
                reportComplete();
                int picID=processRawFile(path, list0, list1);
                if (picID > 0) {
                    int pendingCount = getPendingCaptureCount();
                    reportFile(list0.toString(), pendingCount-picID);
                    reportProgress(pendingCount);
                    enqueueFlag(activeCount);
                }
            } else if (isCgFile(path)) {
                if(!processClosedGroupFile(path)){
                    // Retry later; give up and delete the file after the third attempt
                    if (!pageCounts.containsKey(path)) {
                        pageCounts.put(path, 1);
                    } else {
                        int pageCount = pageCounts.get(path);
                        pageCount++;
                        pageCounts.put(path, pageCount);
                        if (pageCount >= 3) {
                            File file = new File(path);
                            if (file.exists()) {
                                deleteWithRetry(file);
                            }
                            pageCounts.remove(path);
                            continue;
                        }
                    }
                    // Re-queued at the tail so other files are handled before the next attempt.
                    rawQueue.addLast(path);
                    addDebugLog(String.format(
                            "Failed to create parse RawClosedGroup. Will retry later. Path:%s",
                            path), true);
                }
            }
        }
    }

    public void stop() {
        // The flags are set before the queues are released, so a thread woken by resetQueues
        // already sees the shutdown.
        shutdownRequested = true;
        computerDone=true;
        computerStopped=true;
        resetQueues();
    }

    /**
     * Each queue gets an empty entry at its head rather than its tail, so a thread blocked in
     * take() wakes at once instead of after the items already waiting.
     */
    private void resetQueues() {
        try {
            if (emailQueue != null) {
                emailQueue.addFirst("");
            }

            if (computerQueue != null) {
                addToComputerQueue("", false);
            }

            if (resultQueue != null) {
                resultQueue.addFirst(false);
            }

            if (ubuntuQueue != null) {
                addToUbuntuQueue("",false);
            }

            if (smartphoneQueue != null) {
                smartphoneQueue.addFirst("");
            }

            if (sdCardQueue != null) {
                sdCardQueue.addFirst("");
            }

            if (rawQueue != null) {
                rawQueue.addFirst("");
            }

            if (pdfQueue != null) {
                pdfQueue.addFirst("");
            }

            if (ocrQueue != null) {
                ocrQueue.addFirst("");
            }

            // Pending cleanup items are dropped first, so the empty entry is the only thing left
            // for the cleanup consumer.
            if (cleanupQueue != null) {
                cleanupQueue.clear();
                cleanupQueue.addFirst("");
            }

            if (debugLog != null) {
                debugLog.addFirst("");
            }

            if (eventQueue != null) {
                eventQueue.addFirst(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isNetworkStopped() {
        // True just when no network object exists.
        return network == null;
    }

    public void shutdown() {
        try {
            // If network.stop throws, stop() is not reached and only the log entry remains.
            if (network != null) {
                network.stop();
            }
            stop();
        } catch (Exception ex) {
            Log.e(logTag, String.format("doShutdown. Ex:%s", ex.getMessage()));
        }
    }

    public void checkSendQueue() {
        if (network != null) {
            int queueLen = network.getPendingCount();
            // Flag 512 is posted only when a network exists and has nothing pending.
            if (queueLen <= 0) {
                enqueueFlag(512);
            }
        }
    }

    private void refreshGNetwork() {
        try {
            if (network != null && progressListener != null) {
                int[] signal = new int[1];
                signal[0] = 0;
                // Only the SSID is sent; the signal level filled in here is not used.
                String ssid = getWifiSsid(progressListener.getContext(), signal);

                network.sendMessage(ssid, "", "");
            }
        } catch (Exception ex) {
            Log.e(logTag, String.format("refreshGNetworkInternal. Ex:%s", ex.getMessage()));
        }
    }

    private void startGNetwork(boolean shouldCreate) {
        try {
            // With neither wifi nor mobile available nothing is created and nothing is posted to
            // resultQueue.
            if (!Go2GetNetwork.isWifiAvailable(progressListener.getContext())
                    && !Go2GetNetwork.isMobileAvailable(progressListener.getContext())) {
                return;
            }
            // Under emailLock so two callers cannot both create a network.
            synchronized (emailLock) {
                if (shouldCreate) {
                    if (network == null) {
                        network = new Go2GetNetwork(progressListener.getContext(), networkListener);
                        // A connection stored before the network existed is handed over once and
                        // then cleared.
                        if (cloudConnection != null) {
                            network.attachNetwork(cloudConnection);
                            cloudConnection = null;
                        }
                        network.setTransferStepListener(new TransferStepListener() {
                            @Override
                            public void onSuccess(String localStorageDir, String nonHomeDir,
                                                  int cgCount, Object cgRawList) {
                                AppSettings.this.notifyStep(true, localStorageDir, nonHomeDir, cgCount, cgRawList);
                            }

                            @Override
                            public void onFailure(String localStorageDir, String nonHomeDir,
                                                  int cgCount, Object cgRawList) {
                                AppSettings.this.notifyStep(false, localStorageDir, nonHomeDir, cgCount, cgRawList);
                            }
                        });
                    }

                    G2GNetwork activeNetwork = NetworkChangeReceiver.getActiveNetwork(progressListener.getContext());
                    // start is called even when the network already existed.
                    if (!network.start(activeNetwork)) {
                        Log.e(logTag, "Failed to start GNetwork!!!");
                    }
                }
            }
            if (shouldCreate){
                resultQueue.add(shouldCreate);
                int[] signal1 = new int[1];
                signal1[0] = 0;
                String ssid1 = getConnectionName(signal1);
                if (progressListener != null) {
                    progressListener.showWifiStatus(ssid1, signal1[0]);
                }
            }
        } catch (Exception ex) {
            Log.e(logTag, String.format("startGNetwork. Ex:%s", ex.getMessage()));
        }
    }

    public boolean requestGNetwork(boolean shouldCreate) {
        // Returns true in every case. A stop request (false), or a create request while a network
        // already exists, is posted to resultQueue here. A create request with no network is left
        // to startGNetwork, which posts only if wifi or mobile is available.
        boolean shouldQueue = !shouldCreate;
        if (shouldCreate && isNetworkStopped()) {
            startGNetwork(shouldCreate);
        } else {
            shouldQueue = true;
        }
        if (shouldQueue) {
            resultQueue.add(shouldCreate);
        }

        return true;
    }

    public boolean sendMessage(String destination, String account, String message,
                               StringBuilder errBuf) {
        if (network != null) {
            network.sendMessage(destination, account, message);
            return true;
        } else {
            // errBuf must not be null; it receives the localized error when no network exists.
            errBuf.append(MainActivity.getLocalizedString("error_g2gnetwork_down"));
        }
        return false;
    }

    public boolean hasPendingTransfer(String destination, String msgFileName) {
        if (network != null) {
            return network.hasPendingTransfer(destination, msgFileName);
        }
        return false;
    }

    public boolean sendFile(String destination, String msgFileName) {
        if (network != null) {
            return network.sendFile(destination, msgFileName);
        } else {
            startGNetwork(true);
        }
        return false;
    }

    public int getPendingCount() {
        if (network != null) {
            return network.getPendingCount();
        }
        return 0;
    }

    public String getNetworkName() {
        if (network != null) {
            return network.getNetworkName();
        }
        return "";
    }

    public String getConnectionName(int[] level) {
        if (network != null) {
            // Without a network this falls back to the device's wifi. With no listener either it
            // returns "".
            return network.getConnectionName(level);
        } else if (progressListener != null) {
            return getWifiSsid(progressListener.getContext(), level);
        }
        return "";
    }

    public String getWifiSsid(Context context, int[] level) {
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // level[0] is set only when the supplicant state is COMPLETED; otherwise it keeps the
            // caller's value and "" is returned.
            if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                level[0] = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5); // 0..4
                // Android reports the SSID inside double quotes, which are removed: "\"Home\""
                // becomes Home.
                return wifiInfo.getSSID().replace("SSID: ", "").replaceAll("\"", "");
            }
        } catch (Exception ex) {
            Log.e(logTag, String.format("getWifiLevel. Ex:%s", ex.getMessage()));
        }
        return "";
    }

    private boolean isSameDestinationWifi(String filepath, String destination, StringBuilder address) {
        try {
            StringBuilder errBuf = new StringBuilder();
            File file = new File(filepath);
            CloudParcel parcel = readCloudParcel(file, errBuf);
            if (parcel != null) {
                // Field 0 of the account is the destination and field 1 the address; the
                // destination is compared ignoring case.
                String account = parcel.getField(FieldType.Account);
                String dest = MainActivity.getAccountField(account, 0);
                String addr = MainActivity.getAccountField(account, 1);
                if (destination.equalsIgnoreCase(dest)) {
                    address.append(addr);
                    return true;
                }
            }
        } catch (Exception ex) {
            Log.e(logTag, String.format("isSameDestinationWifi. Ex:%s", ex.getMessage()));
        }
        return false;
    }

    private boolean isWifiFileTransferPending(String destination, StringBuilder address) {
        // Only the head and the tail of computerQueue are checked, never the entries between them.
        // An empty head returns false without looking at the tail. address is appended only on a
        // match.
        try {
            String filename = computerQueue.peekFirst();
            if (filename != null && !filename.isEmpty()) {
                if (isSameDestinationWifi(filename, destination, address)) {
                    return true;
                } else if (computerQueue.size() > 1) {
                    filename = computerQueue.peekLast();
                    if (filename != null && !filename.isEmpty()) {
                        if (isSameDestinationWifi(filename, destination, address)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(logTag, String.format("isWifiFileTransferPending. Ex:%s", ex.getMessage()));
        }
        return false;
    }

    private boolean isNetworkConnected() {
        boolean result = false;
        if (network != null) {
            try {
                // Only wifi counts here; mobile availability is not checked.
                if (Go2GetNetwork.isWifiAvailable(network.getContext())) {
                    result = true;
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    public boolean isMobileNetwork() {
        boolean result = false;
        try {
            if (network != null && network.getNetworkType() == Go2GetNetwork.NetworkType.MOBILE) {
                result = true;
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    // Adds up the sizes of all files below the folder and appends a line per folder;
    // names of folders deeper than the first level are masked.
    private static double computeFolderSize(String currentDirPath, StringBuilder outputList,
                                            int[] fileCount, int indentLevel) {
        StringBuilder sb = new StringBuilder();
        int[] fc = new int[1];
        fc[0] = 0;
        File currentDirectory = new File(currentDirPath);
        double size = 0;
        try {
            if (currentDirectory.exists()) {
                File[] files = currentDirectory.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if (file.isDirectory()) {
                            size += computeFolderSize(file.getAbsolutePath(), sb, fc, indentLevel + 1);
                        } else {
                            size += file.length();
                            if (!file.getName().equals(".nomedia") && !file.getName().equals("barcode.jpg")) {
                                fc[0]++;
                            }
                        }
                    }
                }
            } else {
                sb.append(currentDirectory.getName());
                sb.append(" not found.").append(System.getProperty("line.separator"));
            }
        } catch (Exception ex) {
            sb.append(String.format(" Ex:%s%s", ex.getMessage(), System.getProperty("line.separator")));
        } finally {
            // The indent is indentLevel * 2 characters, each turned into "..". Level 1 gives 4
            // dots and level 2 gives 8.
            if (indentLevel > 0) {
                outputList.append(new String(new char[indentLevel * 2]).replace("\0", ".."));
            }
            // fc holds this folder's files plus those of every subfolder. .nomedia and barcode.jpg
            // add to size but not to the count.
            fileCount[0] += fc[0];
            String name = currentDirectory.getName();
            // Below the first level names are masked except for the thumbnail and tessdata
            // folders. "Invoices" becomes "I???????".
            if (indentLevel > 1 && !name.equals(THUMBNAILS_DIR) && !name.equals(TESSDATA_DIR)
                    && name.length() > 1) {
                name = String.format("%s%s", name.charAt(0), new String(new char[name.length() - 1]).replace("\0", "?"));
            }
            // Sizes use 1000 * 1000 bytes per MB: 2,500,000 bytes shows as 2.50 MB.
            outputList.append(String.format("Folder: %s (files: %,d, used: %.2f MB) %s",
                    name, fc[0], size / (1000 * 1000), System.getProperty("line.separator")));
            // Child lines are collected in sb and appended after this folder's line, so a parent
            // is listed above its children although its size is known only after recursing.
            outputList.append(sb.toString());
        }
        return size;
    }

    public static String getDiskUsageReport() {
        int[] fileCount = new int[1];
        fileCount[0] = 0;
        StringBuilder outputList = new StringBuilder();
        outputList.append("SkanApp disk space footprint");
        outputList.append(System.getProperty("line.separator"));
        double totalSize;
        // Every top folder is passed at level 1, so its name is never masked.
        totalSize = computeFolderSize(MainActivity.getAppFolderPath(CONTENT_DIR), outputList, fileCount, 1);
        totalSize += computeFolderSize(MainActivity.getAppFolderPath(CONFIG_DIR), outputList, fileCount, 1);
        totalSize += computeFolderSize(MainActivity.getAppFolderPath("SkanApp/Cloud"), outputList, fileCount, 1);
        totalSize += computeFolderSize(MainActivity.getAppFolderPath(PDF_DIR), outputList, fileCount, 1);
        totalSize += computeFolderSize(MainActivity.getAppFolderPath(ERR_LOG_DIR), outputList, fileCount, 1);
        totalSize += computeFolderSize(MainActivity.getAppFolderPath("SkanApp/PendingRaw"), outputList, fileCount, 1);
        totalSize += computeFolderSize(MainActivity.getAppFolderPath(FAILED_DIR), outputList, fileCount, 1);
        totalSize += computeFolderSize(MainActivity.getAppFolderPath(TEMP_DIR), outputList, fileCount, 1);
        totalSize += computeFolderSize(MainActivity.getStoragePath(STORAGE_DIR_NAME), outputList, fileCount, 1);
        File internalStorage = new File(MainActivity.getStoragePath(STORAGE_DIR_NAME));
        // Free space is that of the volume holding the storage folder.
        double space = internalStorage.getUsableSpace();
        outputList.append(String.format("Total files: %,d, used: %.2f MB, free: %.2f MB %s",
                fileCount[0], totalSize / (1000 * 1000), space / (1000 * 1000),
                System.getProperty("line.separator")));
        return outputList.toString();
    }

    private boolean isRawFile(String srcFile) {
        return (srcFile.contains(".raw"));
    }

    private int getRawQueueSize() {
        return rawQueue.size();
    }

    // Returns the number of pictures made from the raw file; the file is deleted once all are made.
    private int processRawFile(String filepath, StringBuilder outputList0, StringBuilder outputList1) {
        int result = 0;
        // rawLock serialises raw processing across callers.
        synchronized (rawLock) {
            try {
                File file = new File(filepath);
                String fileName = file.getName();
                int index = fileName.lastIndexOf(".raw");
                if (index >= 0) {
                    String rawDims = fileName.substring(index+".raw".length());
                    String[] rawDimArray = rawDims.split("\\$");
                    if (rawDimArray != null && rawDimArray.length > 0) {
                        if (doMakePicture(filepath, rawDimArray[0], outputList0)) {
                            result++;
                            if (rawDimArray.length > 1) {
                                if (doMakePicture(filepath, rawDimArray[1], outputList1)) {
                                    result++;
                                } else {
                                    return result;
                                }
                            }
                        } else {
                            return result;
                        }
                        deleteWithRetry(file);
                    }
                }
            } catch (Exception ex) {
                addDebugLog(String.format("doRawPicture. Ex:%s Path:%s", ex.getMessage(),
                        filepath), true);
                return 0;
            }
        }
        return result;
    }

    // Parses a list of hex integers separated by 'Y' into floats.
    private static float[] parseHexFloats(String xList) {
        String[] parts = xList.split("Y");
        float[] result = new float[0];
        if (parts != null && parts.length != 0) {
            int index = 0;
            ArrayList<Float> floats = new ArrayList<>();
            for (String part : parts) {
                if (!part.isEmpty()) {
                    floats.add((float) Integer.parseInt(part, 16));
                }
            }
            result = new float[floats.size()];
            for (Float value : floats) {
                result[index] = value;
                index++;
            }
        }
        return result;
    }

}
