package com.brivetia.skanapp;
import android.os.Environment;
import android.os.FileObserver;
import android.util.Log;
import android.util.Pair;

import com.brivetia.skanapp.messagefactory.ChannelMessage;
import com.brivetia.skanapp.messagefactory.ChannelMessageType;
import com.brivetia.skanapp.messagefactory.SqlInstance;
import com.brivetia.skanapp.network.G2GNetwork;
import com.brivetia.skanapp.network.Go2GetNetwork;
import com.brivetia.skanapp.network.NetworkListener;
import com.brivetia.skanapp.pdf.PdfProcessor;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;

public class AppSettings extends FileObserver {
    /**
     * This is a decimal million bytes (1,000,000), not 1,048,576.
     */
    public static final int MAX_CLOUD_SIZE =1*1000*1000;
    /* other constants */
    public static final int EVENT_ACCESS = 1;
    public static final int FLAG_2 = 2;
    public static final int FLAG_4 = 4;
    public static final int FLAG_8 = 8;
    public static final int FLAG_16 = 16;
    public static final int EVENT_OPEN = 32;
    public static final int FLAG_CONVERT = 64;
    public static final int FLAG_DELETE_JPEGS = 128;
    public static final int FLAG_256 = 256;
    public static final int FLAG_512 = 512;
    public static final int FLAG_1024 = 1024;
    public static final int FLAG_2048 = 2048;
    public static final int FLAG_4096 = 4096;
    private static File cacheDir;
    private static final String EMAIL_CFG = "Email.cfg"; /* email config file */
    private static final String COMPUTER_CFG = "Computer.cfg"; /* computer config file */
    private static final String  UBUNTU_CFG = "Ubuntu.cfg"; /* Ubuntu config file */
    private static final String PDF_CFG = "PDF.cfg"; /* PDF config file */
    private static final String SMARTPHONE_CFG = "Smartphone.cfg"; /* smartphone config file */
    private static final String SDCARD_CFG = "SDCard.cfg"; /* SD card config file */
    public static final int FLAG_8192 = 8192;
    public static final int FLAG_16384 = 16384;
    public static final int FLAG_32768 = 32768;
    public static final int FLAG_65536 = 65536;
    public static final String TASK_TYPE_EXTRA = "TASK_TYPE";
    public static final String TASK_GET_THUMBNAIL_EXTRA = "TASK_GET_THUMBNAIL";
    public static final String THUMB_SIZE_EXTRA = "THUMB_SIZE";
    public static final String WIFI_EXTRA = "WIFI";
    public static final String COMPUTER_EXTRA = "COMPUTER";
    public static final String COMPUTER_GUID_EXTRA = "COMPUTER_GUID";
    public static final String ROOT_FOLDER_EXTRA = "ROOT_FOLDER";
    public static final String FILE_NAME_EXTRA = "FILE_NAME";
    public static final String  UBUNTU_DB_GUID_KEY = "BKEY_UBUNTU_DB_GUID";
    public static final String UBUNTU_URL_ADDRESS_KEY = "BKEY_UBUNTU_URL_ADDRESS";
    public static final  String UBUNTU_URL_ADDRESS_PUBLIC_KEY = "BKEY_UBUNTU_URL_ADDRESS_PUBLIC";
    public static final String UBUNTU_LOCAL_THUMB_PATH_KEY  = "BKEY_UBUNTU_LOCAL_THUMB_PATH";
    public static final String UBUNTU_LOCAL_KWDS_PATH_KEY   = "BKEY_UBUNTU_LOCAL_KWDS_PATH";
    public static final String UBUNTU_FILE_INFO_JSON_KEY   = "BKEY_UBUNTU_FILE_INFO_JSON";
    public static final String UBUNTU_LOCAL_FOLDER_KEY   = "BKEY_UBUNTU_LOCAL_FOLDER";
    public static final String CONTENT_DIR = "SkanApp/Content";
    public static final String CONFIG_DIR = "SkanApp/Config";
    public static final String CLOUD_DIR = "SkanApp/Cloud";
    public static final String PDF_DIR = "SkanApp/PDF";
    public static final String ERR_LOG_DIR = "SkanApp/ErrLog";
    public static final String PENDING_RAW_DIR = "SkanApp/PendingRaw";
    public static final String FAILED_DIR = "SkanApp/Failed";
    public static final String TEMP_DIR = "SkanApp/Temp";
    public static final String STORAGE_DIR_NAME = "SkanAppStorage";
    public static final String TESSDATA_DIR = "tessdata";
    public static final String THUMBNAILS_DIR = ".thumbnails";
    public static final String DOWNLOADS_DIR = "Downloads";
    /**
     * The class-load time is appended as yyyyMMddHHmmss, so log lines from separate runs carry
     * different tags.
     */
    private static String logTag = "CloudTransferObserver_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    public static int timeoutMs =50000;
    public static int SHORT_DELAY =5000;
    public static int RETRY_DELAY_MS = 10000;
    public static int RAW_POLL_DELAY = 1000;
    /**
     * Volatile, so a stop request made on one thread is seen by the others without locking.
     */
    private static volatile boolean isStopping = false; /* requesting to stop */
    /**
     * startEngine resets this store, and isEngineReady reports whether it has since become
     * complete.
     */
    public static PageCounts configStore = new PageCounts();
    public static boolean isVerbose =false;
    private static String currentFolder =null;
    private static LinkedBlockingDeque<String> emailQueue = new LinkedBlockingDeque<String>(); /* email queue */
    private static LinkedBlockingDeque<String> computerQueue = new LinkedBlockingDeque<String>(); /* remote computer queue */
    private static LinkedBlockingDeque<String> ubuntuQueue = new LinkedBlockingDeque<String>(); /* Ubuntu queue */
    private static LinkedBlockingDeque<Boolean> resultQueue = new LinkedBlockingDeque<Boolean>(); /* result queue */
    private static LinkedBlockingDeque<String> smartphoneQueue = new LinkedBlockingDeque<String>(); /* smartphone queue */
    private static LinkedBlockingDeque<String> sdCardQueue = new LinkedBlockingDeque<String>(); /* SD Card queue */
    private static LinkedBlockingDeque<String> rawQueue = new LinkedBlockingDeque<String>(); /* raw queue */
    private static LinkedBlockingDeque<String> pdfQueue = new LinkedBlockingDeque<String>(); /* PDF queue */
    private static LinkedBlockingDeque<String> ocrQueue = new LinkedBlockingDeque<String>(); /* OCR queue */
    private static LinkedBlockingDeque<String> cleanupQueue = new LinkedBlockingDeque<String>(); /* clean up queue */
    private static LinkedBlockingDeque<String> debugLog = new LinkedBlockingDeque<String>();
    private static LinkedBlockingDeque<Integer> eventQueue = new LinkedBlockingDeque<Integer>(); /* event queue */
    private static List<String> fileNames = new ArrayList<String>();
    private static List<StringMap> computerJobs = new ArrayList<StringMap>();
    private static List<UUID> folderIds = new ArrayList<UUID>();
    private static List<StringMap> pendingRetries = new ArrayList<StringMap>();
    private static List<UUID> pendingEmailIds = new ArrayList<UUID>();
    private static String OCR_LANGUAGE_FILE ="english.txt";
    private static Hashtable<String, Outcome> fileStates = new Hashtable<String, Outcome>(); /* file states */
    private static Object fileLock = new Object();
    private static volatile boolean initializing = true;
    private static Hashtable<String, Integer> cloudCountCache = new Hashtable<>();
    private static Hashtable<String, Integer> pageCounts = new Hashtable<>();
    private static HashMap<String, CloudParcel> attachmentParcels = new HashMap<>();
    private static HashMap<String, CloudParcel> computerParcels = new HashMap<>();
    private static HashMap<String, CloudParcel>  faxParcels = new HashMap<>();
    private static HashMap<String, CloudParcel>  smartphoneParcels = new HashMap<>();
    private static HashMap<String, CloudParcel>  archiveParcels = new HashMap<>();
    private static volatile int activeCount =0;
    private static boolean debugLogging =false;
    public static volatile boolean busy = false;
    public static volatile double  progress =0;
    public static volatile double freeMegabytes =0;
    public static long totalBytes =0;
    public static long lastEventTime =0;
    public static String VERIFIED_FILE_NAME ="ocr.verified";
    private static int emailErrors =0;
    private static int computerErrors =0;
    private static int computerThreadCount = 0;
    private static int smartphoneErrors =0;
    private static int emailThreadCount =0;
    private static int pdfErrors=0;
    private static int emailRetries=0;
    private static int computerRetries=0;
    private static int ubuntuRetries=0;
    private static int cleanupThreadCount =0;
    private static int logThreadCount =0;
    private static int pdfRetries=0;
    /**
     * Written by the static enqueue methods from any thread. The |= on this field is a read
     * followed by a write, not one atomic step.
     */
    private static volatile int completedFlags=0;
    public static volatile PdfProcessor pdfProcessor = new PdfProcessor();
    private static ArrayList<Pair<String, String>> pendingPairs = new ArrayList<>();
    private static final Object emailLock = new Object();
    private static final Object computerLock = new Object();
    private static final Object bitmapLock = new Object();
    private static final Object lock = new Object();
    private static final Object lock2 = new Object();
    private static final Object lock3 = new Object();
    private static final Object bufferLock = new Object();
    private static final Object rawLock = new Object();
    private static final Object LOCK2 = new Object();
    private static final Object smartphoneLock = new Object();
    private static final Object cloudLock = new Object();
    private static final Object sqlLock = new Object();
    private static final Object logLock = new Object();
    private static final Object lock4 = new Object();
    private static final Object LOCK = new Object();
    private static final Object eventLock = new Object();
    private static final Object flagLock = new Object();
    private static Hashtable<String, Integer> expectedSizes = new Hashtable<>();
    /* instance members */
    private AppContext progressListener;
    public final String SPL_SUFFIX = ".spl";
    private final int baseFlags = 1000000;
    public final int eventMask = EVENT_ACCESS;
    public final int maxRetries2 = FLAG_2;
    public final int flag4 = FLAG_4;
    public final int eventMask2 = FLAG_8;
    public final int emailFlag = FLAG_16;
    public final int computerFlag = EVENT_OPEN;
    public final int flag64 = FLAG_CONVERT;
    public final int flag128 = FLAG_DELETE_JPEGS;
    public final int bufferSize = FLAG_256;
    public final int count = FLAG_512;
    public final int flag1024 = FLAG_1024;
    public volatile int enabledThreads = 0;
    final int flags = 3;
    private HashMap<String, Integer> fileCounts = new HashMap<String, Integer>();
    private int maxRetries = 3;
    private int retryDelay = 1000;
    private volatile int failures = 0;
    private int maxLogSizeMb = 1;
    private String currentFile ="";
    private Thread emailThread = null;
    private Thread computerThread = null;
    private Thread computerThread2 = null;
    private Thread smartphoneThread = null;
    private Thread emailThread2 = null;
    private Thread pdfThread = null;
    private Thread rawThread = null;
    private Thread sdCardThread = null;
    private Thread ocrThread = null;
    private Thread cleanupThread = null;
    private Thread cloudThread = null;
    private Thread rawThread2 = null;
    private volatile boolean computerStopped =false;
    private volatile boolean computerDone =false;
    private volatile boolean shutdownRequested =false;
    private String clientId ="";
    private volatile boolean cancelled = false;
    private volatile boolean emailBusy =false;
    private volatile boolean pdfPending=false;
    private volatile boolean sdCardBusy =false;
    private volatile boolean computerBusy =false;
    private volatile boolean ubuntuBusy =false;
    private Go2GetNetwork network =null;
    private G2GNetwork cloudConnection =null;
    private String folderMimeType = "application/vnd.google-apps.folder"; /* Google Drive folder MIME type */
    /* callbacks from the network channel */
    private final NetworkListener networkListener = new NetworkListener() {
        @Override
        public boolean onStatusMessage(String message) {
            // Returns true only when a listener exists to show the message. A false result tells
            // the channel the message was not shown.
            if (AppSettings.this.progressListener != null) {
                AppSettings.this.progressListener.showMessage(message, 1);
                return true;
            }
            return false;
        }

        @Override
        public void onFatalError(String channel, String error) {
            Log.e(AppSettings.logTag, String.format("onFatalError. Channel:%s Error:%s", channel, error));
        }

        @Override
        public boolean onChannelMessage(ChannelMessageType type, Object payload) {
            // Returns true for the types handled here, even when nothing is done with them, and
            // false for any other type.
            switch (type) {
                case Error:
                    return true;
                case PendingContentCountChanged:
                    {
                        ((Integer) payload).intValue();
                        return true;
                    }
                case NewSqlInstance:
                    ((SqlInstance) payload).setActive(true);
                    return true;
                case SqlInstanceIsDown:
                    ((SqlInstance) payload).setActive(false);
                    return true;
                case Message:
                    {
                        ChannelMessage message = (ChannelMessage) payload;
                        switch (message.getType()) {
                            default:
                                return true;
                        }
                    }
                default:
                    return false;
            }
        }
    };
    private String cloudParcelDir;
    private String computerDirectory;
    private String ipLabel;
    private String cloudDirectory;
    private String baseDir;
    private String baseDir2;
    private String audioDir;
    private String configDir;
    private String pdfDir;
    private String downloadDirectory;

    /* constructor */
    public AppSettings(String parcelDir,
                       String cmpDir,
                       String computerGUID,
                       String cloudDir,
                       String baseDirectory,
                       String baseDirectory2,
                       String audioDirectory,
                       String configDirectory,
                       String pdfDirectory,
                       String downloadDirectory,
                       String clientId) { /* client id */
        // The mask 256 is FileObserver.CREATE, so this observer is told only about entries created
        // directly in parcelDir. Modify, move or delete events there are not reported.
        super(parcelDir,  256);
        // Directories are stored with a trailing separator so file paths can be built by plain
        // concatenation, as isAlreadyCached does. downloadDirectory is stored as given, without
        // this step.
        this.cloudParcelDir =withTrailingSeparator(parcelDir);
        this.computerDirectory =withTrailingSeparator(cmpDir);
        this.ipLabel = computerGUID;
        this.cloudDirectory =withTrailingSeparator(cloudDir);
        this.baseDir = withTrailingSeparator(baseDirectory);
        this.baseDir2 = withTrailingSeparator(baseDirectory2);
        this.audioDir = withTrailingSeparator(audioDirectory);
        this.configDir = withTrailingSeparator(configDirectory);
        this.pdfDir = withTrailingSeparator(pdfDirectory);
        this.downloadDirectory =downloadDirectory;
        this.clientId = clientId;
        this.initExpectedSizes();
    }

    /**
     * Only logs, at error level, so it shows when this observer instance is collected.
     */
    @Override
    public void finalize() {
        Log.e(logTag, "FINALIZE CALLED!!");
    }

    /* add to event queue */
    public static void enqueueFlag(int flag) {
        // Flags are distinct powers of two, so OR-ing them records every kind of event seen. No
        // code here clears these bits. The deque gets one entry per call, even when the same flag
        // repeats.
        completedFlags |=flag;
        eventQueue.add(flag);
    }

    /* add to event queue */
    public static void enqueueFileName(int flag, String fileName) {
        completedFlags |=flag;
        // Only FLAG_2048 carries a file name. The name is stored before the flag is queued, so a
        // consumer woken by the flag finds the name already present.
        if (flag ==FLAG_2048) fileNames.add(fileName);
        eventQueue.add(flag);
    }

    /* add to event queue */
    public static void enqueueJob(int flag, StringMap job) {
        completedFlags |=flag;
        // Jobs go to computerJobs only for FLAG_4096 and to pendingRetries only for FLAG_16384.
        // With any other flag the job is dropped and only the event is queued.
        if (flag ==FLAG_4096) computerJobs.add(job);
        else if (flag ==FLAG_16384) pendingRetries.add(job);
        eventQueue.add(flag);
    }

    /* add to event queue */
    public static void enqueueUuid(int flag, UUID folderId) {
        completedFlags |=flag;
        // Ids are inserted at index 0, so the newest id is first in the list.
        if (flag ==FLAG_8192) folderIds.add(0, folderId);
        else if (flag ==FLAG_32768) pendingEmailIds.add(0, folderId);
        eventQueue.add(flag);
    }

    /* set OCR language file */
    public static void setLanguageFile(String languageFile) {
        OCR_LANGUAGE_FILE =languageFile;
    }

    public static boolean isEngineReady() {
        return configStore.isComplete();
    }

    public static void startEngine() {
        configStore.reset();
    }

    /* add pending pair */
    public static void addPendingPair(String pdfPath, String jsonString) {
        // Each pair holds a PDF path and a JSON string, kept in the order added.
        pendingPairs.add(new Pair<String, String>(pdfPath, jsonString));
    }

    /**
     * Only logs. No threads or queues are touched.
     */
    public void onExit() {
        Log.e(logTag, "onExit");
    }

    /* check if any work is pending */
    public boolean hasPendingWork2() {
        boolean hasPendingWork =false;
        boolean bConnected =checkNetwork();

        if (bConnected) /* connected to network */
            hasPendingWork =emailQueue.size() > 0 || attachmentParcels.size() > 0 || emailBusy ||
                    computerQueue.size() > 0 || computerParcels.size() > 0 || computerBusy ||
                    ubuntuQueue.size() > 0 || faxParcels.size() > 0 || ubuntuBusy ||
                    smartphoneQueue.size() > 0 || smartphoneParcels.size() > 0 || pdfPending ||
                    sdCardQueue.size() > 0 || archiveParcels.size() > 0 || sdCardBusy ||
                    pdfQueue.size() > 0 || pdfProcessor.isBusy() || ocrQueue.size() > 0 ||
                    rawQueue.size() > 0;
        else
            hasPendingWork =smartphoneQueue.size() > 0 || smartphoneParcels.size() > 0 ||
                    sdCardQueue.size() > 0 || archiveParcels.size() > 0 || pdfQueue.size() > 0 ||
                    pdfProcessor.isBusy();

        return hasPendingWork;
    }

    /* check if started */
    private synchronized boolean isStarted() {
        return cancelled;
    }

    /**
     * The started state is held in cancelled, which isStarted returns. Passing false also queues
     * FLAG_16.
     */
    public void setStarted(boolean started) {
        cancelled =started;
        if (!started) enqueueFlag(FLAG_16);
    }

    /* notify work finished */
    private void notifyWorkFinished() {
        /* check if empty */
        try {
            // The listener is told only when nothing is pending in either network state. Any
            // exception, including one thrown from the listener, is logged and swallowed, so the
            // caller continues.
            if (!hasPendingWork2()) /* no work pending */
                if (progressListener !=null) progressListener.onWorkFinished();
        }
        catch (Exception ex) {
            Log.e(logTag, String.format("onWorkFinished. Ex:%s", ex.getMessage()));
        }
    }

    /* append separator */
    private String withTrailingSeparator(String inputString) {
        // A null or empty input yields "", so a later concatenation gives a bare file name rather
        // than a path starting with "null". For example, "/sdcard/x" becomes "/sdcard/x/", and
        // "/sdcard/x/" is left unchanged.
        String outputString ="";

        if (inputString ==null || inputString.isEmpty());
        else {
            outputString =inputString +(inputString.endsWith(File.separator) ? "" : File.separator);
        }

        return outputString;
    }

    /* add to remote computer queue */
    private void addToComputerQueue(String fullPathname, boolean front) {
        // The deque is unbounded, so capacity never rejects an add. Any exception, such as one for
        // a null path, is dropped silently. Passing front=true lets an entry jump ahead of work
        // that is already waiting.
        try {
            if (front) computerQueue.addFirst(fullPathname);
            else computerQueue.add(fullPathname);
        }
        catch (Exception ex) {}
    }

    /* add to Ubuntu queue */
    private void addToUbuntuQueue(String fullPathname, boolean front) {
        try {
            if (front) ubuntuQueue.addFirst(fullPathname);
            else ubuntuQueue.add(fullPathname);
        }
        catch (Exception ex) {}
    }

    /* route file */
    public boolean routeFile(String path) {
        boolean queued =false;
        File file=new File(path);

        // The tokens are matched anywhere in the full path, including folder names, and the first
        // match wins. "EmailM_" cannot satisfy the "Email_" test, because the character after
        // "Email" differs.
        if (path.contains("Email_")) {
            if (!emailQueue.contains(path)) {
                registerCloudFile(file);
                emailQueue.add(path);
                updateDestination(DestinationType.Email);
            }
            queued =true;
        }
        else if (path.contains("EmailM_")) {
            emailQueue.add(path);
            queued =true;
        }
        else if (path.contains("Computer_")) {
            if (!computerQueue.contains(path)) {
                registerCloudFile(file);
                addToComputerQueue(path, false);
                updateDestination(DestinationType.Computer);
            }
            queued =true;
        }
        else if (path.contains("Ubuntu_")) {
            if (!ubuntuQueue.contains(path)) {
                registerCloudFile(file);
                addToUbuntuQueue(path, false);
                updateDestination(DestinationType.Ubuntu);
            }
            queued =true;
        }
        else if (path.contains("Smartphone_")) {
            if (!smartphoneQueue.contains(path)) {
                registerCloudFile(file);
                smartphoneQueue.add(path);
                updateDestination(DestinationType.Smartphone);
            }
            queued =true;
        }
        else if (path.contains("SDCard_")) {
            if (!sdCardQueue.contains(path)) {
                registerCloudFile(file);
                sdCardQueue.add(path);
                updateDestination(DestinationType.SDCard);
            }
            queued =true;
        }
        else if (path.contains("PDF_")) {
            // A PDF_ path ending in .spl is neither queued nor reported as queued, so the method
            // returns false for it.
            if (!path.endsWith(SPL_SUFFIX)) { /* .spl files are not queued */
                if (!pdfQueue.contains(path)) {
                    registerCloudFile(file);
                    pdfQueue.add(path);
                }
                queued =true;
            }
        }

        // The result is false when the path carries none of the tokens. It is true when the path
        // was queued now or was already in its queue.
        return queued;
    }

    /* check if file is already cached */
    private boolean isAlreadyCached(String fullPathname) {
        File file =new File(fullPathname);
        // This looks in cloudDirectory for an entry with the same file name. The folder part of
        // the argument is ignored, so "/a/x.jpg" and "/b/x.jpg" give the same answer.
        String cloudPathname =String.format("%s%s", cloudDirectory, file.getName());
        file =new File(cloudPathname);
        return file.exists();
    }

    /* check if external storage is readable and writable */
    public boolean isExternalStorageMounted() {
        // MEDIA_MOUNTED means the storage can be both read and written.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /* check if external storage is readable */
    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // This also accepts MEDIA_MOUNTED_READ_ONLY, so true here does not mean writes will
        // succeed.
        return (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    /* wait for worker threads to finish */
    public void waitForThreads() {
        try {
            // Threads are joined one after another, and each join blocks until that thread ends. A
            // thread never created (null) is skipped. An interrupt during any join skips all the
            // joins after it.
            if (computerThread !=null)
                computerThread.join();
            if (pdfThread !=null)
                pdfThread.join();
            if (emailThread2 !=null)
                emailThread2.join();
            if (computerThread2 !=null)
                computerThread2.join();
            if (smartphoneThread !=null)
                smartphoneThread.join();
            if (rawThread !=null)
                rawThread.join();
            if (sdCardThread !=null)
                sdCardThread.join();
            if (rawThread2 !=null)
                rawThread2.join();
            if (cleanupThread !=null)
                cleanupThread.join();
            if (cloudThread !=null)
                cloudThread.join();
            if (ocrThread !=null)
                ocrThread.join();
        }
        catch (InterruptedException ex) {
            Log.e(logTag, String.format("waitThreadsDone. Ex:%s", ex.getMessage()));
        }
    }

    /* outcome */
    static class Outcome {
        /**
         * Holds a per-file result (enabled, a message, and whether to retry), as stored in
         * fileStates under the file name.
         */
        public boolean enabled;
        public String message;
        public boolean retry;

        /* constructor */
        public Outcome(boolean enabled, String message, boolean retry) {
            this.enabled =enabled;
            this.message =message;
            this.retry =retry;
        }
    }
}
