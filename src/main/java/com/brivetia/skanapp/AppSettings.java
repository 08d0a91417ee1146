package com.brivetia.skanapp;
import android.os.Environment;
import android.os.FileObserver;
import android.util.Log;
import android.util.Pair;

import com.brivetia.skanapp.messagefactory.ChannelMessage;
import com.brivetia.skanapp.messagefactory.ChannelMessageType;
import com.brivetia.skanapp.messagefactory.SqlInstance;
import com.brivetia.skanapp.network.G2GNetworkStatus;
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
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.DocumentsContract;
import androidx.documentfile.provider.DocumentFile;
import com.brivetia.skanapp.messagefactory.MessageFactory;
import com.brivetia.skanapp.messagefactory.IG2GMessage;
import com.brivetia.skanapp.messagefactory.ScanMessage;
import com.brivetia.skanapp.network.TransferStepListener;
import com.brivetia.skanapp.pdf.GPDFDocument;
import com.brivetia.skanapp.pdf.PdfGenerator;
import com.brivetia.skanapp.pdf.PdfConstants;
import com.brivetia.skanapp.pdf.LongRef;
import com.google.gson.Gson;
import com.googlecode.leptonica.android.AdaptiveMap;
import com.googlecode.leptonica.android.Binarize;
import com.googlecode.leptonica.android.Convert;
import com.googlecode.leptonica.android.Enhance;
import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.leptonica.android.Skew;
import com.googlecode.leptonica.android.WriteFile;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.StreamCorruptedException;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.concurrent.Semaphore;
import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.AuthenticationFailedException;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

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
    private static File logFile;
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
     * The online probe's server: a public DNS server unless the system properties
     * skanapp.online.host / skanapp.online.port point it elsewhere (runs and tests use 127.0.0.1).
     */
    public static String ONLINE_PROBE_HOST = System.getProperty("skanapp.online.host", "8.8.8.8");
    public static int ONLINE_PROBE_PORT = Integer.getInteger("skanapp.online.port", 53);
    /**
     * Whether the last checkNetwork reached the online probe (isReachable). Volatile, so a result
     * stored on one thread is seen by the others without locking.
     */
    private static volatile boolean online = false; /* last probe reached */
    /**
     * startEngine resets this store, and isEngineReady reports whether it has since become
     * complete.
     */
    public static WhiteCard mWhiteCard = new WhiteCard();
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
    private ICloudTransferCallback progressListener;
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
    private G2GNetworkStatus cloudConnection =null;
    private String folderMimeType = "application/vnd.google-apps.folder"; /* Google Drive folder MIME type */
    /* callbacks from the network channel */
    private final NetworkListener networkListener = new NetworkListener() {
        @Override
        public boolean onStatusMessage(String message) {
            // Returns true only when a listener exists to show the message. A false result tells
            // the channel the message was not shown.
            if (AppSettings.this.progressListener != null) {
                AppSettings.this.progressListener.broadcastPushMessageStatus(1, message);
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
    private String pdfDir;
    private String logFilePath;
    private String failedDir;
    private String tempDir;
    private String storageDir;
    private String contentDir;
    private String configDir;
    private String pendingRawDir;
    private String pdfFilePrefix;

    /* constructor */
    public AppSettings(String parcelDir,
                       String pdfDir,
                       String logFilePath,
                       String failedDir,
                       String tempDir,
                       String storageDir,
                       String contentDir,
                       String configDirectory,
                       String pendingRawDir,
                       String pdfFilePrefix,
                       String clientId) { /* client id */
        // The mask 256 is FileObserver.CREATE, so this observer is told only about entries created
        // directly in parcelDir. Modify, move or delete events there are not reported.
        super(parcelDir,  256);
        // Directories are stored with a trailing separator so file paths can be built by plain
        // concatenation, as isAlreadyCached does. pdfFilePrefix is stored as given, without
        // this step.
        this.cloudParcelDir =withTrailingSeparator(parcelDir);
        this.pdfDir =withTrailingSeparator(pdfDir);
        this.logFilePath = logFilePath;
        this.failedDir =withTrailingSeparator(failedDir);
        this.tempDir = withTrailingSeparator(tempDir);
        this.storageDir = withTrailingSeparator(storageDir);
        this.contentDir = withTrailingSeparator(contentDir);
        this.configDir = withTrailingSeparator(configDirectory);
        this.pendingRawDir = withTrailingSeparator(pendingRawDir);
        this.pdfFilePrefix =pdfFilePrefix;
        this.clientId = clientId;
        this.initExpectedSizes();
        // the language data is fetched from the host of the remote texts (fetchRemoteText)
        OCRLanguage.setUrl("https://downloads.example/wp-content/pm/");
        OCRLanguage.setUrlAlt(OCRLanguage.getUrl());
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
        return mWhiteCard.isEnabled();
    }

    public static void startEngine() {
        mWhiteCard.reset();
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
        // This looks in failedDir for an entry with the same file name. The folder part of
        // the argument is ignored, so "/a/x.jpg" and "/b/x.jpg" give the same answer.
        String cloudPathname =String.format("%s%s", failedDir, file.getName());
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
            if (emailThread !=null)
                emailThread.join();
            if (pdfThread !=null)
                pdfThread.join();
            if (emailThread2 !=null)
                emailThread2.join();
            if (computerThread2 !=null)
                computerThread2.join();
            if (smartphoneThread !=null)
                smartphoneThread.join();
            if (ubuntuThread !=null)
                ubuntuThread.join();
            if (watchdogThread !=null)
                watchdogThread.join();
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
    public static final int EVENT_MODIFY = 0x00000002;

    public static final int EMAIL_FLAG = 0x0004;
    public static final int COMPUTER_FLAG = 0x0008;
    public static final int UBUNTU_FLAG = 0x0010;
    private Thread ubuntuThread;
    private Thread watchdogThread;

    /**
     * Runs once at start-up. It waits for MainActivity, trims the log file, replays failed and
     * pending work, routes files already in cloudParcelDir, then creates each worker that is
     * missing. Nothing from the directory scan onward happens when cloudParcelDir does not exist,
     * including worker creation and the network start.
     */
    private void startWorkers() {

            Log.e(logTag, "CloudTransferObserver started");

        // logFilePath is the path of the log file that is size-checked below. The file is created
        // empty if absent.
        logFile = new File(logFilePath);
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(logTag, String.format("AppSettings. Ex:%s", e.getMessage()));
            }
        }
        addDebugLog("Started", false);
        int createHooks = 0;
        // Polls every 5 s until MainActivity clears startupPending. createHooks records that at
        // least one wait happened, and only then are pending capture paths reported further down.
        // An interrupt here restores the flag and ends start-up with a RuntimeException.
        while (MainActivity.startupPending) {
            try {
                Thread.sleep(5000);
                createHooks = 1;
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(ignored);
            }
        }
        // Seeds the watchdog with the current delete and PDF bits, so its first pass merges them
        // into completedFlags.
        activeCount = getPdfOnDeleteFlags();

        enqueueFlag(activeCount);
        updateStorageStatus();
        // Empties the log once it exceeds maxLogSizeMb * 1000000 bytes; for example, 5 gives
        // 5,000,000. The stream is opened in append mode so that opening it does not cut the file;
        // truncate(0) does.
        if (logFile.exists() && logFile.length() > maxLogSizeMb * 1000000) {
            try {
                FileChannel outChan = new FileOutputStream(logFile, true).getChannel();
                outChan.truncate(0);
                outChan.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(logTag, String.format("onCloudTransferObserverStart_OT  Ex:%s", e.getMessage()));
            }
        }
        processFailedClouds();
        if (createHooks != 0) {
            StringBuilder path = new StringBuilder();
            // appendPendingCapturePath fills path and returns the count. Both are reported only
            // when the count is positive.
            int pendingCount = appendPendingCapturePath(0, path);
            if (pendingCount > 0) {
                reportFile(path.toString(), 0);
                reportProgress(pendingCount);
            }
        }
        collectRawPictures();

        // Raw files found at start-up are processed on this thread before any worker exists, so an
        // interrupt here aborts start-up.
        if (rawQueue.size() > 0) {
            try {
                processRawQueue();
            } catch (InterruptedException e) {
                Log.e(logTag, String.format("Interrupted ex:%s", e.getMessage()));
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
        File dir = new File(cloudParcelDir);
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                int count = files.length;
                if (progressListener != null)
                    progressListener.broadcastQAssignStatus(4096, String.format("%d/%d", 0, files.length));
                // initializing stays true while existing files are routed. Files already cached
                // are skipped and do not advance the counter, so with 10 files of which 3 are
                // cached the progress ends at "7/10". Code 8192 closes the progress display.
                initializing = true;
                int completed = 0;
                for (File file : files) {
                    String path = file.getAbsolutePath();
                    if (isAlreadyCached(path)) {
                        // If this file was already cached (ie previously loaded) then just ignore/skip it.
                    } else {
                        if (progressListener != null)
                            progressListener.broadcastQAssignStatus(4096, String.format("%d/%d", ++completed, count));
                        routeFile(path);
                    }
                }
                initializing = false;
                if (progressListener != null)
                    progressListener.broadcastQAssignStatus(8192, "");
            }
            collectAbandonedJpgs();
            updateDestination(DestinationType.None);

            // OCR worker. Each pass waits for the network and for OCR to be unpaused, then takes
            // one path. On failure the path is re-queued at the tail, so a failing file is retried
            // after every other queued file.
            if (ocrThread == null || !ocrThread.isAlive() || (enabledThreads & 1) == 0) {
                ocrThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Counts how many times this worker was started; the number goes to
                        // markThreadStarted and markThreadDone.
                        computerErrors = computerErrors + 1;
                        markThreadStarted("OCR", 1, computerErrors);
                        mainLoop:
                        while (!shutdownRequested) {
                            try {
                                // While waiting, reports every timeoutMs whether work is queued,
                                // so a backlog stays visible during an outage.
                                while (!shutdownRequested && (!checkNetwork() || MainActivity.ocrPaused)) {
                                    Thread.sleep(timeoutMs);
                                    notifyFlagged(ocrQueue.size() > 0, "");
                                }
                                if (shutdownRequested) {
                                    break mainLoop;
                                }
                                if (progressListener != null)
                                    progressListener.updateWorkStatusOn();
                                // Block until the next item is available.
                                if (ocrQueue.size() == 0) {
                                    notifyCode(20, "");
                                    notifyFlagged(false, "");
                                }
                                // take() blocks. An empty string is skipped below, so queuing ""
                                // only wakes the thread to recheck shutdownRequested.
                                currentFile = ocrQueue.take();
                                if (shutdownRequested) {
                                    break mainLoop;
                                }
                                if (currentFile.isEmpty()) {
                                    continue;
                                }
                                notifyCode(132, "");
                                notifyFlagged(true, currentFile);

                                StringBuilder metaString = new StringBuilder();
                                int[] pages = {0};
                                // A shutdown during the wait also counts as failure, so the file
                                // is put back rather than lost. The contains check keeps only one
                                // copy of each path.
                                if (shutdownRequested || !downloadOcrData(currentFile, pages, metaString)) {
                                    if (pages[0] != 0) {
                                        int failureCount = pages[0];
                                    }
                                    if (!ocrQueue.contains(currentFile)) {
                                        ocrQueue.add(currentFile);
                                    }
                                } else {
                                    notifyCode(4, currentFile);
                                }
                                notifyFlagged(ocrQueue.size() > 0, "");
                                currentFile = "";
                                // Completion is reported only when the queue is empty after this
                                // item.
                                if (isStarted() && ocrQueue.size() == 0)
                                    notifyWorkFinished();
                                Thread.sleep(timeoutMs);
                            } catch (InterruptedException e) {
                                // The interrupt flag is restored and a RuntimeException ends the
                                // thread. The sibling catch below does not catch what a catch
                                // clause throws, but finally still runs. Every worker ends this
                                // way on interrupt.
                                addDebugLog("interrupted, ending OCR queue:" + ocrQueue.size(), false);

                                Log.e(logTag, "interrupted, ending OCR queue:" + ocrQueue.size());
                                markThreadDone("OCR", 1, computerErrors);
                                Thread.currentThread().interrupt();
                                throw new RuntimeException(e);
                            } catch (Exception e) {
                                // Any other exception is logged and the loop moves on to the next
                                // item; the current item is not re-queued here.
                                addDebugLog("doOCR. " + e.getMessage(), true);
                                Log.e(logTag, "doOCR ex:" + e.getMessage());
                            } finally {
                                // Runs after every pass, including continue and the break on
                                // shutdown, so the OCR status flag and busy state are cleared
                                // however the pass ends.
                                MainActivity.setStatusFlag(16, false);
                                setBusy(false);
                                notifyFlagged(ocrQueue.size() > 0, "");
                            }
                        }
                        ocrThread.interrupt();
                        markThreadDone("OCR", 1, computerErrors);
                    }
                });
                ocrThread.setName(String.format("%s.OCR", logTag));
                ocrThread.start();

            }
            // PDF worker. It waits while MainActivity reports busy, then handles one file per pass
            // with SHORT_DELAY between files.
            if (pdfThread == null || !pdfThread.isAlive() || ((enabledThreads & 2) == 0)) {
                pdfThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        pdfErrors = pdfErrors + 1;
                        markThreadStarted("PDF", 2, pdfErrors);
                        while (!shutdownRequested) {
                            try {
                                while (!shutdownRequested && MainActivity.isBusy()) {
                                    Thread.sleep(timeoutMs);
                                }
                                if (shutdownRequested) {
                                    break;
                                }
                                if (progressListener != null)
                                    progressListener.updateWorkStatusOn();

                                // Block until the next item is available.

                                String pdfFile = pdfQueue.take();
                                if (shutdownRequested) {
                                    break;
                                }
                                if (pdfFile.isEmpty()) {
                                    continue;
                                }
                                // beginPdfWork and endPdfWork bracket each file on the shared
                                // static pdfProcessor.
                                pdfProcessor.beginPdfWork();
                                if (processPdf(pdfFile)) {
                                    addDebugLog("doPDF done " + pdfFile, false);
                                }

                                pdfProcessor.endPdfWork();
                                if (isStarted() && pdfQueue.size() == 0)
                                    notifyWorkFinished();
                                Thread.sleep(SHORT_DELAY);
                            } catch (InterruptedException e) {
                                addDebugLog("interrupted, ending PDF queue:" + pdfQueue.size(), false);
                                markThreadDone("PDF", 2, pdfErrors);
                                Thread.currentThread().interrupt();
                                throw new RuntimeException(e);
                            } catch (Exception e) {
                                addDebugLog("doPDF. " + e.getMessage(), true);
                            }
                        }
                        pdfThread.interrupt();
                        markThreadDone("PDF", 2, pdfErrors);
                    }
                });
                pdfThread.setName(String.format("%s.PDF", logTag));
                pdfThread.start();
            }
            // Email worker. It sleeps while the network is down or option 4 is disabled.
            if (emailThread2 == null || !emailThread2.isAlive() || (enabledThreads & 4) == 0) {
                emailThread2 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        emailThreadCount++;
                        markThreadStarted("Email", 4, emailThreadCount);
                        while (!shutdownRequested) {
                            try {
                                while ((!shutdownRequested && !checkNetwork()) || !MainActivity.isOptionEnabled(4)) {
                                    Thread.sleep(timeoutMs);
                                }
                                if (shutdownRequested) {
                                    break;
                                }
                                if (progressListener != null)
                                    progressListener.updateWorkStatusOn();

                                // Block until the next item is available.
                                String emailFile = emailQueue.take();
                                if (shutdownRequested) {
                                    break;
                                }
                                if (emailFile.isEmpty()) {
                                    continue;
                                }
                                emailBusy = true;
                                // Only ".cld" files are sent; any other path is dropped from the
                                // queue unsent.
                                if (!emailFile.endsWith(".cld")) {
                                    emailBusy = false;
                                    continue;
                                }
                                // updateDestination runs only after a successful send. A failed
                                // file is not re-queued by this loop.
                                if (sendEmailFile(emailFile)) {
                                    updateDestination(DestinationType.Email);
                                }

                                emailBusy = false;
                                if (isStarted() && emailQueue.size() == 0)
                                    notifyWorkFinished();
                                Thread.sleep(SHORT_DELAY);
                            } catch (InterruptedException e) {
                                addDebugLog("doEmail InterruptedException" + (e.getMessage() == null ? " null" : e.getMessage()), true);

                                markThreadDone("Email", 4, emailThreadCount);
                                Thread.currentThread().interrupt();
                                throw new RuntimeException(e);
                            } catch (Exception e) {
                                addDebugLog("doEmail. " + e.getMessage(), true);
                            } finally {
                                MainActivity.setStatusFlag(2, false);
                                setBusy(false);
                            }
                        }
                        emailThread2.interrupt();
                        markThreadDone("Email", 4, emailThreadCount);
                    }
                });
                emailThread2.setName(String.format("%s.Email", logTag));
                emailThread2.start();
            }
            // Computer worker. It waits once for a token on resultQueue, which the watchdog adds
            // when event bit 0x100 arrives. Tokens accumulate, so a thread created later passes at
            // once if an earlier token was never taken.
            if (computerThread2 == null || !computerThread2.isAlive() || (enabledThreads & 8) == 0) {
                computerThread2 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        computerThreadCount++;
                        markThreadStarted("Computer", 8, computerThreadCount);
                        // Wait for the start signal from the watchdog.
                        try {
                            resultQueue.take();
                        } catch (InterruptedException ignored) {
                            markThreadDone("Computer", 8, computerThreadCount);
                            computerStopped = true;
                            Thread.currentThread().interrupt();
                            throw new RuntimeException(ignored);
                        }
                        // Leaves only through shutdownRequested or computerStopped. Each pass
                        // picks the first queued entry reachable from the current network, removes
                        // it and transfers it.
                        while (!computerStopped) {
                            try {
                                // Block until Go2GetNetwork is started and computer files have been found.
                                while (!computerStopped && ((network != null && network.getNetworkType() == Go2GetNetwork.NetworkType.UKNOWN) || computerQueue.size() == 0)) {
                                    Thread.sleep(timeoutMs);
                                }
                                if (computerStopped || shutdownRequested) {
                                    break;
                                }
                                if (progressListener != null)
                                    progressListener.updateWorkStatusOn();
                                // Either way, a null network is started and the pass restarts. The
                                // networkAllowed check only adds an earlier start attempt.
                                if (computerQueue.size() > 0 && network == null)
                                    if (MainActivity.networkAllowed) {
                                        startGNetwork(true);
                                    }
                                if (network == null) {
                                    startGNetwork(true);
                                    continue;
                                }
                                String transferTuple = "";
                                String currentNetwork = network.getWifiName();
                                // An SSID containing "unknown" or "ssid" is treated as no WiFi.
                                if (currentNetwork.contains("unknown") || currentNetwork.contains("ssid")) {
                                    currentNetwork = "";
                                }

                                // Selection rules per entry, where first, second and third are the
                                // tokens from loadAccountTuple. On WiFi, an entry is tried with
                                // connect when its first token is the SSID, or when its third
                                // token is set and checkNetwork() holds. Off WiFi, an entry with a
                                // non-empty third token is tried over mobile. An entry with both
                                // first and third empty is accepted without connecting. Entries
                                // that match nothing stay queued.
                                for (String tuple : computerQueue) {
                                    Triplet tokens = loadAccountTuple(tuple);

                                    if (tokens == null) {
                                        continue;
                                    }
                                    if (currentNetwork != null && !currentNetwork.isEmpty()) {
                                        // We are connected to WiFi.
                                        if (!currentNetwork.equalsIgnoreCase((String) tokens.getFirst())
                                                && (((String) tokens.getThird()).isEmpty() || !checkNetwork())) {
                                            // Reached when the SSID differs and the third token
                                            // cannot be used. Only an entry with both tokens empty
                                            // falls through and is accepted.
                                            if (!((String) tokens.getFirst()).isEmpty() || !((String) tokens.getThird()).isEmpty()) {
                                                continue;
                                            }
                                        } else {
                                            BoolRef ok = new BoolRef(false);
                                            // A null result from connect is a failure, and
                                            // ok.Value then asks for one retry after 10 s. A
                                            // non-null first result falls through and the entry is
                                            // accepted.
                                            if (network.connect((String) tokens.getFirst(), (String) tokens.getSecond(), tokens.getIndex(), (String) tokens.getThird(), ok) == null) {
                                                if (ok.Value) {
                                                    // Retry once after a pause.
                                                    Thread.sleep(10000);
                                                    if (network.connect((String) tokens.getFirst(), (String) tokens.getSecond(), tokens.getIndex(), (String) tokens.getThird(), ok) != null) {
                                                        transferTuple = tuple;
                                                        break;
                                                    }
                                                }
                                                // This network doesn't work, try the next.
                                                if (!((String) tokens.getFirst()).isEmpty() || !((String) tokens.getThird()).isEmpty()) {
                                                    continue;
                                                }
                                            }
                                        }
                                    } else if (network.getNetworkType() == Go2GetNetwork.NetworkType.MOBILE && isMobileEnabled()
                                            && !((String) tokens.getThird()).isEmpty()) {
                                        // There is no access to WiFi, but the mobile network may be used.
                                        BoolRef ok = new BoolRef(false);
                                        // Both connect attempts must fail for the entry to be
                                        // skipped. If ok.Value is false, the entry is skipped
                                        // without a retry.
                                        if (network.connect((String) tokens.getFirst(), (String) tokens.getSecond(), tokens.getIndex(), (String) tokens.getThird(), ok) == null) {
                                            if (!ok.Value) {
                                                continue;
                                            }
                                            Thread.sleep(10000);
                                            if (network.connect((String) tokens.getFirst(), (String) tokens.getSecond(), tokens.getIndex(), (String) tokens.getThird(), ok) == null) {
                                                continue;
                                            }
                                        }
                                    } else if (((String) tokens.getFirst()).isEmpty() && checkNetwork()
                                            ? ((String) tokens.getThird()).isEmpty()
                                            : !((String) tokens.getFirst()).isEmpty() || !((String) tokens.getThird()).isEmpty()) {
                                        // Without WiFi or usable mobile, an entry with first empty
                                        // while checkNetwork() holds is accepted only if third is
                                        // non-empty. Otherwise it is accepted only if first and
                                        // third are both empty.
                                        continue;
                                    }
                                    transferTuple = tuple;
                                    break;
                                }

                                if (!transferTuple.isEmpty()) {
                                    // The entry leaves the queue before the transfer, and this
                                    // loop does not put it back on failure.
                                    computerQueue.remove(transferTuple);
                                    if (shutdownRequested || computerStopped) {
                                        break;
                                    }
                                    if (transferTuple.isEmpty()) {
                                        continue;
                                    }
                                    computerBusy = true;
                                    boolean transferOk = processComputer(transferTuple);
                                    if (transferOk) {
                                        updateDestination(DestinationType.Computer);
                                    }

                                    computerBusy = false;
                                    if (isStarted() && computerQueue.size() == 0) {
                                        notifyWorkFinished();
                                    }
                                    // SHORT_DELAY follows a successful transfer; timeoutMs follows
                                    // a failed one or a pass where no entry could be chosen.
                                    Thread.sleep(transferOk ? SHORT_DELAY : timeoutMs);
                                }else{
                                    Thread.sleep(timeoutMs);
                                }
                            } catch (InterruptedException e) {
                                addDebugLog("interrupted, ending computer queue:" + computerQueue.size(), false);

                                markThreadDone("Computer", 8, computerThreadCount);
                                Thread.currentThread().interrupt();
                                throw new RuntimeException(e);
                            } catch (Exception e) {
                                addDebugLog("doComputer. " + e.getMessage(), true);
                            } finally {
                                MainActivity.setStatusFlag(4, false);
                                setBusy(false);
                            }
                        }
                        computerThread2.interrupt();
                        markThreadDone("Computer", 8, computerThreadCount);
                    }
                });
                computerThread2.setName(String.format("%s.Computer", logTag));
                computerThread2.start();
            }
            // Ubuntu worker. It has the same structure as the Computer worker, but is driven by
            // computerDone, uses loadDbAccountTuple, and passes a reconnect flag to processFile.
            if (ubuntuThread == null || !ubuntuThread.isAlive() || (enabledThreads & 0x10) == 0) {
                ubuntuThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        smartphoneErrors++;
                        markThreadStarted("Ubuntu", 16, smartphoneErrors);
                        while (!computerDone) {
                            try {
                                while (!computerDone && ((network != null && network.getNetworkType() == Go2GetNetwork.NetworkType.UKNOWN) || ubuntuQueue.size() == 0)) {
                                    Thread.sleep(timeoutMs);
                                }
                                if (computerDone || shutdownRequested) {
                                    break;
                                }
                                if (progressListener != null)
                                    progressListener.updateWorkStatusOn();
                                if (ubuntuQueue.size() > 0 && network == null)
                                    if (MainActivity.networkAllowed) {
                                        startGNetwork(true);
                                    }
                                if (network == null) {
                                    startGNetwork(true);
                                    continue;
                                }
                                String tuple = "";
                                String currentNetwork = network.getWifiName();
                                if (currentNetwork.contains("unknown") || currentNetwork.contains("ssid")) {
                                    currentNetwork = "";
                                }
                                boolean reconnect = false;

                                // reconnect is true when the entry is reached other than through
                                // its own SSID. That means on WiFi with a different SSID and a
                                // usable third token, over mobile, or with no SSID, first empty
                                // and checkNetwork() true. For example, SSID "home", first
                                // "office", third non-empty and network up give reconnect true. An
                                // entry with both tokens empty is taken with reconnect false on
                                // WiFi or when checkNetwork() fails; over mobile it is skipped.
                                for (String thisTuple : ubuntuQueue) {
                                    Triplet tokens = loadDbAccountTuple(thisTuple);

                                    if (tokens == null) {
                                        continue;
                                    }

                                    if (currentNetwork != null && !currentNetwork.isEmpty()) {
                                        // We are connected to WiFi. Off the account's own network the external address is used.
                                        if (!currentNetwork.equalsIgnoreCase((String) tokens.getFirst())
                                                && (((String) tokens.getThird()).isEmpty() || !checkNetwork())) {
                                            if (!((String) tokens.getFirst()).isEmpty() || !((String) tokens.getThird()).isEmpty()) {
                                                continue;
                                            }
                                            reconnect = false;
                                        } else {
                                            reconnect = !currentNetwork.equalsIgnoreCase((String) tokens.getFirst());
                                        }
                                    } else if (network.getNetworkType() == Go2GetNetwork.NetworkType.MOBILE && isMobileEnabled()) {
                                        // There is no access to WiFi, but the mobile network may be used.
                                        if (((String) tokens.getThird()).isEmpty()) {
                                            continue;
                                        }
                                        reconnect = true;
                                    } else if (!((String) tokens.getFirst()).isEmpty() || !checkNetwork()) {
                                        if (!((String) tokens.getFirst()).isEmpty() || !((String) tokens.getThird()).isEmpty()) {
                                            continue;
                                        }
                                        reconnect = false;
                                    } else {
                                        if (((String) tokens.getThird()).isEmpty()) {
                                            continue;
                                        }
                                        reconnect = true;
                                    }
                                    tuple = thisTuple;
                                    break;
                                }
                                if (!tuple.isEmpty()) {
                                    ubuntuQueue.remove(tuple);
                                    if (shutdownRequested || computerDone) {
                                        break;
                                    }
                                    if (tuple.isEmpty()) {
                                        continue;
                                    }
                                    ubuntuBusy = true;
                                    boolean sendOk = processFile(tuple, reconnect);
                                    if (sendOk) {
                                        updateDestination(DestinationType.Ubuntu);
                                    }
                                    ubuntuBusy = false;
                                    if (isStarted() && ubuntuQueue.size() == 0) {
                                        notifyWorkFinished();
                                    }
                                    // The pause is also short when entries remain queued, so the
                                    // next one is tried sooner.
                                    Thread.sleep(sendOk || ubuntuQueue.size() > 0 ? SHORT_DELAY : timeoutMs);
                                }else{
                                    Thread.sleep(timeoutMs);
                                }
                            } catch (InterruptedException e) {
                                addDebugLog("interrupted, ending ubuntu queue:" + ubuntuQueue.size(), false);
                                markThreadDone("Ubuntu", 16, smartphoneErrors);
                                Thread.currentThread().interrupt();
                                throw new RuntimeException(e);
                            } catch (Exception e) {
                                addDebugLog("doUbuntu. " + e.getMessage(), true);
                            } finally {
                                MainActivity.setStatusFlag(8, false);
                                setBusy(false);
                            }
                        }
                        ubuntuThread.interrupt();
                        markThreadDone("Ubuntu", 16, smartphoneErrors);
                    }
                });
                ubuntuThread.setName(String.format("%s.Ubuntu", logTag));
                ubuntuThread.start();
            }
            // Smartphone worker. It does not wait for network and does not pause between items.
            // pdfPending is true while an upload runs.
            if (smartphoneThread == null || !smartphoneThread.isAlive() || (enabledThreads & 0x20) == 0) {
                smartphoneThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        emailRetries++;
                        markThreadStarted("Smartphone", 32, emailRetries);
                        while (!shutdownRequested) {
                            try {
                                if (progressListener != null)
                                    progressListener.updateWorkStatusOn();
                                // Block until the next item is available.
                                String uploadDir = smartphoneQueue.take();
                                if (shutdownRequested) {
                                    break;
                                }
                                if (uploadDir.isEmpty()) {
                                    continue;
                                }
                                pdfPending = true;
                                boolean uploadOk = uploadFromSmartphone(uploadDir);
                                if (uploadOk) {
                                    updateDestination(DestinationType.Smartphone);
                                }
                                pdfPending = false;
                                if (isStarted() && smartphoneQueue.size() == 0) {
                                    notifyWorkFinished();
                                }
                            } catch (InterruptedException e) {
                                addDebugLog("interrupted, ending smartphone queue:" + smartphoneQueue.size(), false);
                                addDebugLog("Leaving the Smartphone thread.", false);
                                markThreadDone("Smartphone", 32, emailRetries);
                                Thread.currentThread().interrupt();
                                throw new RuntimeException(e);
                            } catch (Exception e) {
                                addDebugLog("doSmartphone. " + e.getMessage(), true);
                            } finally {
                                MainActivity.setStatusFlag(1, false);
                                setBusy(false);
                            }
                        }
                        smartphoneThread.interrupt();
                        markThreadDone("Smartphone", 32, emailRetries);
                    }
                });
                smartphoneThread.setName(String.format("%s.Smartphone.%s", logTag, clientId));
                smartphoneThread.start();
            }
            // Created only on Lollipop and later; on older releases this method starts no thread
            // for sdCardQueue.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && (sdCardThread == null || !sdCardThread.isAlive() || (enabledThreads & 0x40) == 0)) {
                sdCardThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        computerRetries++;
                        markThreadStarted("SDCard", 64, computerRetries);
                        while (!shutdownRequested) {
                            try {
                                if (progressListener != null)
                                    progressListener.updateWorkStatusOn();
                                // Block until the next item is available.
                                String uriString = sdCardQueue.take();
                                if (shutdownRequested) {
                                    break;
                                }
                                if (uriString.isEmpty()) {
                                    continue;
                                }
                                sdCardBusy = true;
                                StringBuilder err = new StringBuilder();
                                boolean uploadOk = uploadFromSDCard(progressListener.getContext(), uriString, err);
                                if (uploadOk) {
                                    updateDestination(DestinationType.SDCard);
                                }
                                sdCardBusy = false;
                                if (isStarted() && sdCardQueue.size() == 0) {
                                    notifyWorkFinished();
                                }
                            } catch (InterruptedException e) {
                                addDebugLog("interrupted, ending sdcard queue:" + sdCardQueue.size(), false);
                                addDebugLog("Leaving the SDCard thread.", false);
                                markThreadDone("SDCard", 64, computerRetries);
                                Thread.currentThread().interrupt();
                                throw new RuntimeException(e);
                            } catch (Exception e) {
                                addDebugLog("doSDCard. " + e.getMessage(), true);
                            } finally {
                                MainActivity.setStatusFlag(256, false);
                                setBusy(false);
                            }
                        }
                        sdCardThread.interrupt();
                        markThreadDone("SDCard", 64, computerRetries);
                    }
                });
                sdCardThread.setName(String.format("%s.SDCard.%s", logTag, clientId));
                sdCardThread.start();
            }
            if (rawThread2 == null || !rawThread2.isAlive() || (enabledThreads & 0x80) == 0) {
                rawThread2 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.setStatusFlag(32, false);
                        pdfRetries++;
                        markThreadStarted("Raw", 128, pdfRetries);
                        while (!shutdownRequested) {
                            try {
                                if (progressListener != null)
                                    progressListener.updateWorkStatusOn();
                                // Holds off while status flag 128 is set, polling every
                                // RAW_POLL_DELAY ms.
                                while (!shutdownRequested && MainActivity.isStatusFlagSet(128)) {
                                    try {
                                        Thread.sleep(RAW_POLL_DELAY);
                                    } catch (InterruptedException ignored) {
                                        addDebugLog("Leaving the Raw thread.", false);
                                        markThreadDone("Raw", 128, pdfRetries);
                                        Thread.currentThread().interrupt();
                                        throw new RuntimeException(ignored);
                                    }
                                }
                                if (shutdownRequested) {
                                    break;
                                }
                                // Block until the next item is available.
                                String currentPath = rawQueue.take();

                                if (shutdownRequested) {
                                    break;
                                }
                                if (currentPath.isEmpty()) {
                                    continue;
                                }
                                // Paths that are neither raw nor closed-group files are dropped
                                // without action.
                                if (isRawFile(currentPath)) {
                                    StringBuilder outPaths = new StringBuilder();
                                    StringBuilder backups = new StringBuilder();
                                    // Status flag 32 marks raw processing and is cleared again in
                                    // finally.
                                    MainActivity.pendingRawCount = getRawQueueSize();
                                    MainActivity.setStatusFlag(32, true);
                                    reportComplete();
                                    int totalFiles = processRawFile(currentPath, outPaths, backups);
                                    // With totalFiles new files out of totalPages pending in all,
                                    // the first new file is reported at index totalPages -
                                    // totalFiles. For example, 12 pending and 3 new gives 9.
                                    if (totalFiles > 0) {
                                        int totalPages = getPendingCaptureCount();
                                        reportFile(outPaths.toString(), totalPages - totalFiles);
                                        reportProgress(totalPages);
                                        enqueueFlag(activeCount);
                                    }
                                }else if(isCgFile(currentPath)){
                                    // A closed-group file that fails to parse goes back to the
                                    // tail. Failures 1 and 2 re-queue it; the third deletes the
                                    // file and forgets its count, so it is parsed at most three
                                    // times.
                                    if (!processClosedGroupFile(currentPath)) {
                                        if (!pageCounts.containsKey(currentPath)) {
                                            pageCounts.put(currentPath, 1);
                                        } else {
                                            int retryCount = pageCounts.get(currentPath);
                                            retryCount += 1;
                                            pageCounts.put(currentPath, retryCount);
                                            if (retryCount >= 3) {
                                                File badFile = new File(currentPath);
                                                if (badFile.exists()) {
                                                    deleteWithRetry(badFile);
                                                }
                                                pageCounts.remove(currentPath);
                                                continue;
                                            }
                                        }
                                        rawQueue.addLast(currentPath);
                                        addDebugLog(String.format("Failed to parse RawClosedGroup. Will retry later. Path:%s", currentPath), true);
                                    }
                                }

                            } catch (InterruptedException e) {
                                addDebugLog("interrupted, ending Raw", false);
                                addDebugLog("Leaving the Raw thread.", false);
                                markThreadDone("Raw", 128, pdfRetries);
                                Thread.currentThread().interrupt();
                                throw new RuntimeException(e);
                            } catch (Exception e) {
                                addDebugLog("Raw. " + e.getMessage(), true);
                            } finally {
                                MainActivity.setStatusFlag(32, false);
                                reportComplete();
                            }
                        }
                        rawThread2.interrupt();
                        markThreadDone("Raw", 128, pdfRetries);
                    }
                });
                rawThread2.setName(String.format("%s.Raw", logTag));
                rawThread2.start();
            }
            // Cleanup worker. Prefixed files go through deleteCloudFile. Other paths are deleted
            // directly and re-queued at the tail when deletion fails, with no pause between
            // attempts. Paths that no longer exist are dropped.
            if (cleanupThread == null || !cleanupThread.isAlive() || (enabledThreads & 0x100) == 0) {
                cleanupThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        cleanupThreadCount += 1;
                        markThreadStarted("Cleanup", 256, cleanupThreadCount);
                        while (!shutdownRequested) {
                            try {
                                // Block until the next item is available.
                                String currentPath = cleanupQueue.take();
                                if (shutdownRequested) {
                                    break;
                                }
                                if (currentPath.isEmpty()) {
                                    continue;
                                }
                                if (isPrefixedFile(currentPath)) {
                                    deleteCloudFile(currentPath);
                                    DestinationType destType = destinationFromFileName(currentPath);
                                    updateDestination(destType);
                                } else {
                                    File cleanupItem = new File(currentPath);
                                    if (cleanupItem.isDirectory()) {
                                        if (!deleteRecursive(cleanupItem)) {
                                            cleanupQueue.add(currentPath);
                                        }
                                    } else if (cleanupItem.isFile()) {
                                        if (!deleteWithRetry(cleanupItem)) {
                                            cleanupQueue.add(currentPath);
                                        }
                                    }
                                }
                            } catch (InterruptedException e) {
                                addDebugLog("interrupted, ending polling counter", false);
                                addDebugLog("Leaving the Cleanup thread.", false);
                                markThreadDone("Cleanup", 256, cleanupThreadCount);
                                Thread.currentThread().interrupt();
                                throw new RuntimeException(e);
                            } catch (Exception e) {
                                addDebugLog("Cleanup. " + e.getMessage(), true);
                            }
                        }
                        cleanupThread.interrupt();
                        markThreadDone("Cleanup", 256, cleanupThreadCount);
                    }
                });
                cleanupThread.setName(String.format("%s.Cleanup", logTag));
                cleanupThread.start();
            }
            // Log worker. It drains debugLog into writeLog, and its own failures go to Logcat
            // only.
            if (cloudThread == null || !cloudThread.isAlive() || (enabledThreads & 0x200) == 0) {
                cloudThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        logThreadCount += 1;
                        markThreadStarted("Log", 512, logThreadCount);

                        while (!shutdownRequested) {
                            try {
                                // Block until the next item is available.
                                String msg = debugLog.take();
                                if (shutdownRequested) {
                                    break;
                                }
                                if (msg.isEmpty()) {
                                    continue;
                                }

                                writeLog(msg, true);
                            } catch (InterruptedException e) {
                                Log.e(logTag, "interrupted, ending mThreadLog");
                                writeLog("Leaving the Log thread.", false);
                                markThreadDone("Log", 512, logThreadCount);
                                Thread.currentThread().interrupt();
                                throw new RuntimeException(e);
                            } catch (Exception e) {
                                Log.e(logTag, "LogAsync. " + e.getMessage());
                            }
                        }
                        cloudThread.interrupt();
                        markThreadDone("Log", 512, logThreadCount);
                    }
                });
                cloudThread.setName(String.format("%s.LogAsync", logTag));
                cloudThread.start();
            }

            // Watchdog. Each pass merges all queued event bits and runs the handler for each set
            // bit in a fixed order, then sleeps RETRY_DELAY_MS. Bits it does not clear keep their
            // handler running on later passes.
            if (watchdogThread == null || !watchdogThread.isAlive() || (enabledThreads & 0x400) == 0) {
                watchdogThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ubuntuRetries++;
                        markThreadStarted("Watchdog", 1024, ubuntuRetries);
                        refreshGNetwork();
                        while (!shutdownRequested) {
                            try {

                                // Coalesces everything queued into one mask. For example, events 2
                                // and 0x100 give 0x102, and both are handled in the same pass.
                                int flags = eventQueue.take();
                                while (eventQueue.size() > 0) {
                                    int moreFlags = eventQueue.take();
                                    flags = flags | moreFlags;
                                }
                                if (shutdownRequested) {
                                    break;
                                }
                                completedFlags = completedFlags | flags;

                                if (!shutdownRequested && (completedFlags & 0x200) > 0) {
                                    processSplFiles();
                                    completedFlags = completedFlags & ~0x200;
                                }
                                if (!shutdownRequested && (completedFlags & 0x100) > 0) {
                                    // Releases the Computer worker from its start wait.
                                    resultQueue.add(true);
                                    completedFlags = completedFlags & ~0x100;
                                }
                                if (!shutdownRequested && (completedFlags & 2) > 0) {
                                    completedFlags = completedFlags & ~2;
                                    int count = getPendingCloudCount();
                                    // Destinations are refreshed only when the pending cloud count
                                    // changes.
                                    if (!shutdownRequested && failures != count) {
                                        failures = count;
                                        updateDestination(DestinationType.None);
                                    }
                                }
                                if (!shutdownRequested && (completedFlags & 0x80) > 0) {
                                    // Bits 8 and 0x20 are replaced by the fresh value rather than
                                    // OR-ed, so a bit that is no longer reported is dropped. For
                                    // example, 0x88 with a fresh value of 0x20 becomes 0x20.
                                    activeCount = getPdfOnDeleteFlags();
                                    completedFlags = completedFlags & ~8;
                                    completedFlags = completedFlags & ~0x20;
                                    completedFlags = completedFlags | activeCount;
                                    completedFlags = completedFlags & ~0x80;
                                }
                                // A true result queues a 0 event, so another pass runs even if
                                // nothing else arrives.
                                if (!shutdownRequested && updateStorageStatus()) {
                                    eventQueue.add(0);
                                    reportComplete();
                                }
                                if (!shutdownRequested && (completedFlags & 0x10000) > 0) {
                                    completedFlags = completedFlags & ~0x10000;
                                    refreshStatus();
                                }
                                if (!shutdownRequested && (completedFlags & 1) > 0) {
                                    completedFlags = completedFlags & ~1;
                                    generateThumbnails();
                                }
                                if (!shutdownRequested && (completedFlags & 0x800) > 0) {
                                    completedFlags = completedFlags & ~0x800;
                                    processPendingPaths();
                                }
                                // Bits 0x1000, 0x4000, 0x2000 and 0x8000 stay set while their list
                                // is non-empty, so their handler repeats on each pass until the
                                // list drains.
                                if (!shutdownRequested && (completedFlags & 0x1000) > 0) {
                                    if (computerJobs.size() == 0) {
                                        completedFlags = completedFlags & ~0x1000;
                                    } else {
                                        generateThumbnailsComputer();
                                    }
                                }
                                if (!shutdownRequested && (completedFlags & 0x4000) > 0) {
                                    if (pendingRetries.size() == 0) {
                                        completedFlags = completedFlags & ~0x4000;
                                    } else {
                                        generateThumbnailsUbuntu();
                                    }
                                }
                                if (!shutdownRequested && (completedFlags & 0x2000) > 0) {
                                    if (folderIds.size() == 0) {
                                        completedFlags = completedFlags & ~0x2000;
                                    } else {
                                        processComputerThumbnails();
                                    }
                                }
                                if (!shutdownRequested && (completedFlags & 0x8000) > 0) {
                                    if (pendingEmailIds.size() == 0) {
                                        completedFlags = completedFlags & ~0x8000;
                                    } else {
                                        processEmailThumbnails();
                                    }
                                }
                                if (!shutdownRequested && (completedFlags & 4) > 0) {
                                    processFailedClouds();
                                    completedFlags = completedFlags & ~4;
                                }
                                if (!shutdownRequested && (completedFlags & 0x10) > 0) {

                                    if (progressListener != null)
                                        progressListener.setCounts(pdfProcessor.getPageCount(), pdfProcessor.getFileCount());
                                    completedFlags = completedFlags & ~0x10;
                                }
                                // One pending download per pass, and only while checkNetwork()
                                // holds. The rest wait for later passes.
                                if(!shutdownRequested && checkNetwork() && pendingPairs.size() > 0 ){
                                    Pair<String,String>  pair =pendingPairs.remove(0);
                                    downloadFile(pair.first,pair.second);
                                }
                                if(!shutdownRequested && (completedFlags & 0x400) > 0 ){
                                    // Bit 0x400 clears only after fetchRemoteText succeeds.
                                    // Without network it asks again through enqueueFlag(1024),
                                    // which is 0x400. A failed fetch leaves the bit set without a
                                    // new request.
                                    if(checkNetwork() && !OCR_LANGUAGE_FILE.isEmpty()) {
                                        StringBuilder ocrData = new StringBuilder();
                                        if (fetchRemoteText(OCR_LANGUAGE_FILE, ocrData)) {
                                            completedFlags = completedFlags & ~0x400;
                                            if(!ocrData.toString().isEmpty())
                                                notifyStatus(4096, ocrData.toString());
                                        }
                                    }else {
                                        enqueueFlag(1024);
                                    }
                                }

                                Thread.sleep(RETRY_DELAY_MS);

                                // A pass that had events queues a 0, so the loop wakes again after
                                // the pause and retries the bits that stay set. A pass started by
                                // 0 alone queues nothing, unless a handler did, and the thread
                                // then blocks on take().
                                if (flags != 0 && eventQueue.size() == 0) {
                                    eventQueue.add(0);
                                }
                            } catch (InterruptedException e) {
                                addDebugLog("interrupted, ending polling counter", false);
                                addDebugLog("Leaving the Watchdog thread.", false);
                                markThreadDone("Watchdog", 1024, ubuntuRetries);
                                Thread.currentThread().interrupt();
                                throw new RuntimeException(e);
                            } catch (Exception e) {
                                addDebugLog("watchdog. " + e.getMessage(), true);
                            }
                        }
                        watchdogThread.interrupt();
                        markThreadDone("Watchdog", 1024, ubuntuRetries);
                    }
                });
                watchdogThread.setName(String.format("%s.Watchdog", logTag));
                watchdogThread.start();
            }
            // The network is started last, after every worker exists. The argument comes from
            // MainActivity.startNetworkOnLaunch.
            startGNetwork(MainActivity.startNetworkOnLaunch);
        }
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
        stop();
        try {
            if (network != null) {
                network.quit();
            }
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

                    G2GNetworkStatus activeNetwork = BroadcastManager.getNetworkStatus(progressListener.getContext());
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
                    progressListener.broadcastWifiNameAndLevel(ssid1, signal1[0]);
                }
            }
        } catch (Exception ex) {
            Log.e(logTag, String.format("startGNetwork. Ex:%s", ex.getMessage()));
        }
    }

    /**
     * The network, started on first use (CloudTransfer hands it to the computer tasks).
     */
    public Go2GetNetwork getGNetwork() {
        if (network == null) startGNetwork(true);
        return network;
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
            errBuf.append(MainActivity.getString("error_g2gnetwork_down"));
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
            return network.getWifiName();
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

    /**
     * Writes a base64-encoded thumbnail to path, making its folder; false with err filled on failure.
     */
    private boolean saveThumbnail(String encoded, String path, StringBuilder err) {
        File file = new File(path);
        if (!ensureParentDirectory(path)) {
            err.append("saveThumbnail. Cannot make the folder of ").append(path);
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(android.util.Base64.decode(encoded, android.util.Base64.DEFAULT));
            return true;
        } catch (Exception ex) {
            err.append(String.format("saveThumbnail. Ex:%s path:%s", ex.getMessage(), path));
            return false;
        }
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
                String dest = MainActivity.decodeFolderTree(account, 0);
                String addr = MainActivity.decodeFolderTree(account, 1);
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
        totalSize = computeFolderSize(MainActivity.getOutputDCIMFolderPerm_OT(CONTENT_DIR), outputList, fileCount, 1);
        totalSize += computeFolderSize(MainActivity.getOutputDCIMFolderPerm_OT(CONFIG_DIR), outputList, fileCount, 1);
        totalSize += computeFolderSize(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Cloud"), outputList, fileCount, 1);
        totalSize += computeFolderSize(MainActivity.getOutputDCIMFolderPerm_OT(PDF_DIR), outputList, fileCount, 1);
        totalSize += computeFolderSize(MainActivity.getOutputDCIMFolderPerm_OT(ERR_LOG_DIR), outputList, fileCount, 1);
        totalSize += computeFolderSize(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/PendingRaw"), outputList, fileCount, 1);
        totalSize += computeFolderSize(MainActivity.getOutputDCIMFolderPerm_OT(FAILED_DIR), outputList, fileCount, 1);
        totalSize += computeFolderSize(MainActivity.getOutputDCIMFolderPerm_OT(TEMP_DIR), outputList, fileCount, 1);
        totalSize += computeFolderSize(MainActivity.getOutputPictureFolderPerm_OT(STORAGE_DIR_NAME), outputList, fileCount, 1);
        File internalStorage = new File(MainActivity.getOutputPictureFolderPerm_OT(STORAGE_DIR_NAME));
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


    // Parses a "Z"-separated list of hex/decimal settings and renders the picture with them.
    private boolean doMakePicture(String fullpath, String data, StringBuilder note) {
        try {
            String[] parts = data.split("Z");
            if(parts != null && parts.length >= 2) {
                int rotation = Integer.parseInt(parts[0], 16);
                int version = Integer.parseInt(parts[1], 16);
                // Records whose format version exceeds MainActivity.maxFormatVersion are rejected
                // before any other field is read.
                if(version > MainActivity.maxFormatVersion) {
                    return false;
                }
                int threshold = Integer.valueOf(parts[2], 16);
                int detectText = Integer.parseInt(parts[3], 16);
                int invertColor = Integer.valueOf(parts[4], 16);
                int brightness = Integer.parseInt(parts[5], 16);
                int contrast = Integer.parseInt(parts[6], 16);
                int sharpening = Integer.parseInt(parts[7], 16);
                int colorFilter = Integer.parseInt(parts[8], 16);
                int smoothing = Integer.parseInt(parts[9], 16);
                int processing = Integer.parseInt(parts[10], 16);
                int colorProcessing = Integer.parseInt(parts[11], 16);
                // imageSize and JPEGQuality are read as decimal, unlike the hex fields before
                // them.
                int imageSize = Integer.parseInt(parts[12]);
                int JPEGQuality = Integer.parseInt(parts[13]);
                String singleLeftRight = parts[14];
                boolean rotate = parts[15].equalsIgnoreCase("T");
                boolean ocr = parts[16].equalsIgnoreCase("T");
                boolean slowProcess = false;
                // Field 17, the slow-process flag, is optional; idx moves past it only when
                // present, so the version-2 fields begin at 17 or 18.
                int idx = 17;
                if(idx < parts.length) {
                    if(parts[idx].equalsIgnoreCase("T")) {
                        slowProcess = true;
                    }
                    idx++;
                }

                // Any letter other than S, L, R or B leaves Single.
                PageSingleLeftRightBoth singleLeftRightBoth = PageSingleLeftRightBoth.Single;
                switch (singleLeftRight) {
                    case "S":
                        singleLeftRightBoth = PageSingleLeftRightBoth.Single;
                        break;
                    case "L":
                        singleLeftRightBoth = PageSingleLeftRightBoth.Left;
                        break;
                    case "R":
                        singleLeftRightBoth = PageSingleLeftRightBoth.Right;
                        break;
                    case "B":
                        singleLeftRightBoth = PageSingleLeftRightBoth.Both;
                        break;
                    default:
                        break;
                }

                boolean noShape = false;
                boolean cropStart = false;
                int newWidth = 0;
                int newHeight = 0;
                int cropMode = 0;
                float[] shape = null;
                // Version 2 appends noShape, cropStart, decimal width and height, hex cropMode,
                // then a shape that is parsed only when both flags are T.
                if(version == 2) {
                    noShape = parts[idx].equalsIgnoreCase("T");
                    ++idx;

                    cropStart = parts[idx].equalsIgnoreCase("T");
                    ++idx;

                    newWidth = Integer.parseInt(parts[idx]);
                    ++idx;

                    newHeight = Integer.parseInt(parts[idx]);
                    ++idx;

                    cropMode = Integer.parseInt(parts[idx], 16);
                    ++idx;

                    if(noShape && cropStart) {
                        shape = parseHexFloats(parts[idx]);
                    }
                }
                // The suffix is the rotation in decimal, e.g. field "5A" gives ".90".
                return makePictureInternal(fullpath, rotation, threshold, detectText, invertColor, brightness, slowProcess, cropMode, contrast, sharpening, colorFilter, smoothing, processing, noShape, cropStart, newWidth, newHeight, shape, colorProcessing == 1, imageSize, JPEGQuality, singleLeftRightBoth, rotate, ocr, String.format(".%d", Integer.valueOf(rotation)), note);
            }
            return false;
        } catch(Exception e) {
            addDebugLog(String.format("doMakePicture. Ex:%s Path:%s", e.getMessage(), fullpath), true);
            return false;
        }
    }


    /**
     * Heap headroom in whole MB, e.g. max 256, total 100, free 40 gives used 60 and 196 left.
     */
    private long availableMemoryMb() {
        Runtime rt = Runtime.getRuntime();
        long used = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        return rt.maxMemory() / (1024 * 1024) - used;
    }



    static Bitmap rotateBitmap(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Maps angles from -360 upward into 0..359, e.g. -90 becomes 270.
        int rotation = (angle + 360) % 360;

        Bitmap rotatedBitmap;
        if (rotation == 90 || rotation == 270) {
            source.getWidth();
            source.getHeight();
            source.getHeight();
            source.getWidth();
        }

        rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        return rotatedBitmap;
    }
    private boolean makePictureInternal(
            String fileName
            , int zoom, int zoomW, int zoomH
            , int rawWidth, int rawHeight
            , boolean doFlip
            , int orient
            , int rotation
            , int left, int width
            , int top, int height
            , boolean hasPageCrop
            , boolean hasPageCrop_OT
            , int rotateX
            , int rotateY
            , float[] points_OT
            , boolean shouldAutoDeskewFinal
            , int lenghtW_OT,int lengthH_OT
            , PageSingleLeftRightBoth pageSingle
            , boolean doPerspectiveCallBeforeRotate
            , boolean cropOnly
            , String outputFileNamePrefix
            , StringBuilder outFileName
    ) {
        // lock2 is static, so at most one page is processed at a time across all instances.
        synchronized (lock2) {
            int leftPictureEdge = 0;
            int bottomPictureEdge = 0;

            try {
                File pcFile = MainActivity.getOutputDCIMMediaFilePerm(1, outputFileNamePrefix);

                // The path is appended before any work, so the caller receives it even when this
                // method returns false.
                outFileName.append(pcFile.getAbsolutePath());
                File bmpRawFile = new File(fileName);
                Bitmap bmpRaw = null;
                long curPos;
                int offset;
                byte[] buf;
                long remainLen = bmpRawFile.length();
                long length = bmpRawFile.length();
                if ( length == 0)
                {
                    addDebugLog(String.format("doMakePictureInternal. Empty raw file:%s", fileName),true);
                    return false;
                }
                int size =(int) length;
                buf = new byte[size];
                curPos = 0;
                try {
                    FileInputStream fi = new FileInputStream(bmpRawFile);
                    // Reads until every byte is in buf or the stream ends. A short file returns
                    // false just below.
                    while ( remainLen> 0 && ( offset = fi.read(buf,(int) curPos , (int) remainLen))>=0) {
                        curPos += offset;
                        remainLen-=offset;
                    }
                    if (remainLen>0)
                        return false;

                    fi.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    addDebugLog(String.format("doMakePictureInternal %s %s", ex.getMessage(), fileName),true);
                    return false;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inScaled off keeps the decoded size equal to the image's own pixels, so the
                // scale factors below stay valid.
                options.inScaled = false;
                options.inMutable = true;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // decodeByteArray returns null for undecodable data. The dereference below then
                // throws, and the outer handler returns false.
                bmpRaw = BitmapFactory.decodeByteArray(buf, 0, buf.length, options);
                if (doFlip)
                    bmpRaw = rotateBitmap(bmpRaw, 180);

                // These are screen-to-bitmap factors per axis. For example, a 4000x3000 bitmap
                // shown as 1000x800 gives 4.0 and 3.75.
                float bmpRawToScreenW = (float) (bmpRaw.getWidth() / (double) rawWidth);
                float bmpRawToScreenH = (float) (bmpRaw.getHeight() / (double) rawHeight);
                float bmpRawToScreenWMin = Math.min(bmpRawToScreenW, bmpRawToScreenH);

                int wOnScreen = (int) ((rawWidth + 0) * bmpRawToScreenWMin);
                int hOnScreen = (int) ((0 + rawHeight) * bmpRawToScreenWMin);

                if (wOnScreen < bmpRaw.getWidth()) {
                    leftPictureEdge = (bmpRaw.getWidth() - wOnScreen) / 2;
                }
                if (hOnScreen < bmpRaw.getHeight()) {
                    bottomPictureEdge = (bmpRaw.getHeight() - hOnScreen) / 2;
                }


                int pcLeft = 0;
                int pcTop = 0;
                int pcWidth;
                int pcHeight;
                // the four corner points are only used when both page crop flags are set
                boolean hasPerspectivePoints = hasPageCrop && hasPageCrop_OT && points_OT != null && points_OT.length>=8;
                if (hasPerspectivePoints) {
                    // With perspective points the whole raw frame is kept, since this equals the
                    // bitmap size up to truncation.
                    pcWidth = (int) (rawWidth * bmpRawToScreenW);
                    pcHeight = (int) (rawHeight * bmpRawToScreenH);
                } else {
                    pcLeft = (int) (left * bmpRawToScreenW);
                    pcWidth = (int) (width * bmpRawToScreenW);
                    pcTop = (int) (top * bmpRawToScreenH);
                    pcHeight = (int) (height * bmpRawToScreenH);
                }

                // Clamping order: origin is made non-negative, size is raised to at least 50, then
                // trimmed to the bitmap edge. Near an edge the 50 minimum can be lost, e.g. width
                // 4000 with pcLeft 3980 leaves 20.
                if (pcLeft < 0)
                    pcLeft = 0;
                if (pcTop < 0)
                    pcTop = 0;
                if (pcWidth < 50)
                    pcWidth = 50;
                if (pcHeight < 50)
                    pcHeight = 50;
                if (pcLeft + pcWidth > bmpRaw.getWidth())
                    pcWidth = bmpRaw.getWidth() - pcLeft;
                if (pcTop + pcHeight > bmpRaw.getHeight())
                    pcHeight = bmpRaw.getHeight() - pcTop;

                if ( pcWidth> bmpRaw.getWidth() || pcHeight > bmpRaw.getHeight())
                {
                    addDebugLog("doMakePictureInternal Error - width and height switched!!!",true);
                    pcWidth = bmpRaw.getWidth() ;
                    pcHeight = bmpRaw.getHeight();
                }

                Bitmap bmpFinal = null;

                Matrix m2 = new Matrix();
                m2.postRotate(rotation);
                int pseudoOritation = 0;
                // Maps -90 to 270 and 450 to 90. Angles that are not quarter turns keep
                // pseudoOritation at 0.
                int normalizedRotation = (rotation+360)%360;
                if ( normalizedRotation==0)
                    pseudoOritation = 0;
                else if (normalizedRotation==90)
                    pseudoOritation = 1;
                else if (normalizedRotation==180)
                    pseudoOritation = 2;
                else if (normalizedRotation==270)
                    pseudoOritation = 3;

                Exception error = null;
                // An exception here, such as a crop rectangle outside the source, is logged and
                // returns false.
                try {
                    bmpFinal = Bitmap.createBitmap(bmpRaw, pcLeft, pcTop, pcWidth, pcHeight, m2, true);
                }
                catch (Exception ex)
                {
                    error = ex;
                }

                if (error!= null)
                {
                    addDebugLog(String.format("doMakePictureInternal %s %s",error.getMessage(), fileName), true);
                    return false;
                }


                if (!cropOnly)
                {
                    if (bmpFinal == null) {
                        Log.e(logTag, "bmpFinal null");
                        return false;
                    }
                    if ( !hasPerspectivePoints)
                {
                    // retried only when an attempt throws; the first completed pass ends the loop
                    int deskewloop = 10;
                    // The condition runs at most 10 passes, with deskewloop going 9..0. An
                    // exception on the last pass returns false, and earlier ones retry. The loop
                    // is never entered when shouldAutoDeskewFinal is false.
                    while(shouldAutoDeskewFinal && --deskewloop >= 0 ) {

                    Pix pixs = null, pix0 = null, pix1 = null, pix2 = null, pix3 = null;
                    try {
                        pixs = ReadFile.readBitmap(bmpFinal);
                        pix0 = AdaptiveMap.backgroundNormMorph(pixs);
                        pix1 = Convert.convertTo8(pix0);
                        pix2 = AdaptiveMap.pixContrastNorm(pix1, 10, 15, 80, 2, 1);
                        pix3 = Binarize.sauvolaBinarizeTiled(pix2);
                        float skewAngle = Skew.findSkew(pix3) ;

                        // release the intermediate images before drawing
                        if (pix3 != null) {
                            pix3.recycle();
                            pix3 = null;
                        }
                        if (pix2 != null) {
                            pix2.recycle();
                            pix2 = null;
                        }
                        if (pix1 != null) {
                            pix1.recycle();
                            pix1 = null;
                        }
                        if (pix0 != null) {
                            pix0.recycle();
                            pix0 = null;
                        }
                        if (pixs != null) {
                            pixs.recycle();
                            pixs = null;
                        }

                        // Skew of 0.5 degrees or less, or 20 or more, leaves the crop as cut.
                        if (shouldAutoDeskewFinal && Math.abs(skewAngle) > .5 && Math.abs(skewAngle)<20 ) {

                            m2.reset();

                            int centerX = pcWidth / 2 + pcLeft;
                            float deskewAngle;
                            // Skew is added only for exact quarter turns. Any other rotation is
                            // applied alone.
                            switch (rotation) {
                                case 0:
                                case 90:
                                case 180:
                                case 270:
                                    deskewAngle = rotation + skewAngle;
                                    break;
                                default:
                                    deskewAngle = rotation;
                                    break;
                            }
                            int centerY = pcTop + pcHeight / 2;

                            Matrix matrix = new Matrix();
                            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                            Canvas canvas = null;
                            matrix.reset();
                            // rotate the raw bitmap around the crop center, then move it into the crop
                            matrix.postTranslate(-centerX, -centerY);
                            matrix.postRotate(deskewAngle);
                            // Quarter turns of 90 or 270 swap the output's width and height. For
                            // example, a 1200x1600 crop at 90 degrees gives a 1600x1200 bitmap, so
                            // its center is (800,600).
                            switch (pseudoOritation) {
                                case 0:
                                case 2:
                                    matrix.postTranslate(pcWidth / 2, pcHeight / 2);
                                    break;
                                case 1:
                                case 3:
                                    matrix.postTranslate(pcHeight / 2, pcWidth / 2);
                                    break;
                                default:
                                    break;
                            }
                            canvas = new Canvas(bmpFinal);
                            // The fill makes areas uncovered by the rotated frame white. The full
                            // raw frame is drawn, not the crop, so content just outside the crop
                            // fills the corners where it exists.
                            canvas.drawColor(Color.WHITE);
                            canvas.drawBitmap(bmpRaw, matrix, paint);
                        }
                        break;
                    }
                    catch (Exception ex)
                    {
                        addDebugLog(String.format("doMakePictureInternal Ex: %s %s",ex.getMessage(), fileName), true);
                        if ( deskewloop<=0)
                            return false;
                    }
                    finally {
                        if (pix3!=null)
                            pix3.recycle();
                        if (pix2!=null)
                            pix2.recycle();
                        if (pix1!=null)
                            pix1.recycle();
                        if (pix0!=null)
                            pix0.recycle();
                        if (pixs!=null)
                            pixs.recycle();
                    }
                }
                }
                else {
                    int i;
                    // Scales the corner points from screen to bitmap pixels in the caller's own
                    // array, which is then inset below as well; passing the same array again
                    // applies both steps twice. Pairs are x,y, and the order matches corners_dst:
                    // top-left, top-right, bottom-left, bottom-right.
                    for ( i=0;i< points_OT.length;i+=2)
                    {
                        points_OT[i]*=bmpRawToScreenW;
                        points_OT[i+1]*=bmpRawToScreenH;
                    }

                    // Moves every corner inward by lenghtW_OT horizontally and lengthH_OT
                    // vertically. For example, top-left (100,200) with 10 and 20 becomes
                    // (110,220), and top-right (900,200) becomes (890,220).
                    points_OT[0]+=lenghtW_OT;
                    points_OT[1]+=lengthH_OT;
                    points_OT[2]-=lenghtW_OT;
                    points_OT[3]+=lengthH_OT;
                    points_OT[4]+=lenghtW_OT;
                    points_OT[5]-=lengthH_OT;
                    points_OT[6]-=lenghtW_OT;
                    points_OT[7]-=lengthH_OT;

                    // Takes the longer of the top and bottom edges as the width, and the longer of
                    // the left and right edges as the height.
                    float width1 = Math.max( Math.abs(points_OT[0]-points_OT[2]), Math.abs(points_OT[4]-points_OT[6]));
                    float height1 = Math.max( Math.abs(points_OT[1]-points_OT[5]), Math.abs(points_OT[3]-points_OT[7]));

                    // Stretches the width to allow for tilt, but only for tilts under 30 degrees.
                    // For example, rotateY 20 gives cos 0.9397, so a width of 900 becomes about
                    // 957.7. The height is handled the same way with rotateX.
                    if (rotateY!=0)
                    {
                        if (Math.abs(rotateY)<30){
                            double rotateYRad = Math.toRadians(rotateY);
                            double cos = Math.cos(rotateYRad);
                            if (Math.abs(cos)>0)
                                width1 = (float) (width1/Math.abs(cos));
                        }
                    }

                    if (rotateX!=0)
                    {
                        if (Math.abs(rotateX)<30) {
                            double rotateXRad = Math.toRadians(rotateX);
                            double cos = Math.cos(rotateXRad);
                            if (Math.abs(cos)>0)
                                height1 = (float) (height1/Math.abs(cos));
                        }
                    }

                    // The warped page is never larger than the raw bitmap.
                    if(width1>bmpRaw.getWidth())
                        width1 = bmpRaw.getWidth();
                    if(height1>bmpRaw.getHeight())
                        height1 = bmpRaw.getHeight();
                    float[] corners_dst = new float[] { 0f, 0f
                                , width1, 0f
                            , 0f,height1
                        ,width1,height1 };

                    // The truncated size must be at least 1x1. Otherwise the warp is skipped, and
                    // the rotated crop already in bmpFinal is what gets enhanced or saved.
                    if ( (int)width1>0 && (int)height1>0) {
                        Bitmap bmpPerspective = Bitmap.createBitmap((int) width1,(int)height1, Bitmap.Config.ARGB_8888);
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        Matrix matrix = new Matrix();
                        Canvas canvas = new Canvas(bmpPerspective);
                        matrix.setPolyToPoly(points_OT, 0, corners_dst, 0, 4);
                        canvas.drawBitmap(bmpRaw, matrix, paint);
                        bmpFinal.recycle();
                        // When doFlip is set, the raw frame was already turned 180 above, and the
                        // warped page is turned a further 180. For example, rotation 90 gives 270
                        // and rotation 270 gives 450, which is passed on as is.
                        int postRotation = rotation + (doFlip ? 180 : 0);
                        if (postRotation!=0)
                            bmpPerspective = rotateBitmap(bmpPerspective, postRotation);
                        // Takes a mutable copy, then frees the rotated source.
                        bmpFinal = bmpPerspective.copy(bmpPerspective.getConfig(), true);
                        bmpPerspective.recycle();
                                        }
                                        else
                                            Log.e(logTag, String.format("FAILURE!!! pcW:%d pcH:%d", (int) width1, (int) height1));
                }

                            if (MainActivity.isEnhanceEnabled()) {
                                // Only Right selects the right-page counts. Left and Both use the
                                // left set.
                                boolean pageRight = pageSingle == PageSingleLeftRightBoth.Right;
                                int radiusFinal = mWhiteCard.getR(pageRight);
                                int bright2 = mWhiteCard.getG(pageRight);
                                int saturation2 = mWhiteCard.getB(pageRight);
                                Pix pixFinal2 = Enhance.adjustColor(
                                        ReadFile.readBitmap32(bmpFinal), radiusFinal, bright2, saturation2, 0);

                                if (!WriteFile.writeImpliedFormat(pixFinal2, pcFile)) {
                                    addDebugLog(String.format("doMakePictureInternal failed to save file:%s", pcFile.getAbsolutePath()), true);
                                    return false;
                                }
                                if (bmpRaw != null)
                                    bmpRaw.recycle();
                                if (pixFinal2 != null)
                                    pixFinal2.recycle();
                            } else if (!saveJpeg(bmpFinal, pcFile, 100)) {
                                addDebugLog(String.format("saveFile_OT. Failed:%s", pcFile.getAbsolutePath()), true);
                                Log.e(logTag, String.format("saveFile_OT. Failed:%s", pcFile.getAbsolutePath()));
                                return false;
                            }
                            // the page's colour mode (field 2 of its raw record) beside it, for the PDF
                            try (FileOutputStream mode = new FileOutputStream(pcFile.getAbsolutePath() + ".cm")) {
                                mode.write(String.valueOf(zoomW).getBytes());
                            }
                            // Nothing is inserted between tempDir and ".thumbnails", so tempDir
                            // must end with a separator. For example, "temp/" and "p1.jpg" give
                            // "temp/.thumbnails/p1.jpg.thumb".
                            String thumbnailPath = String.format(
                                    "%s%s%s%s%s", tempDir, ".thumbnails"
                                    , File.separator
                                    , pcFile.getName(),  ".thumb");
                            createImageThumbnail(pcFile.getAbsolutePath(),
                                    thumbnailPath,
                                    PreviewOverlay.getPreviewListViewThumbnailWidth());
                }
                else {
                    try {
                        autoCrop (bmpFinal,pageSingle);
                        deleteWithRetry( new File(fileName));
                        deleteWithRetry( pcFile);
                    } catch (Exception ex) {
                        addDebugLog(String.format("doMakePictureInternal %s %s", ex.getMessage(), fileName), true);
                        return false;
                    }
                    // In cropOnly mode this always returns false, even when autoCrop and both
                    // deletes succeed, so the return value cannot tell success from failure here.
                    return false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                addDebugLog(String.format("doMakePictureInternal. Ex:%s", ex.getMessage()), true);
                return false;
            }
        }
        return true;
    }

    public static boolean saveJpeg(Bitmap bm, String localPath, int quality) {
        // Both saveJpeg overloads use the same static lock, so saves from all instances and
        // threads run one at a time.
        synchronized (lock) {
            FileOutputStream fs;
            boolean success = false;
            String msgSendError = "";
            int retryAttempts = 10;
            do {
                try {
                    File file = new File(localPath);
                    fs = new FileOutputStream(file);
                    bm.compress(Bitmap.CompressFormat.JPEG, quality, fs);
                    fs.flush();
                    // Syncing the descriptor means a true result reports data handed to the
                    // storage device, not only buffered by the OS.
                    fs.getFD().sync();
                    fs.close();
                    success = true;
                } catch (Exception e) {
                    success = false;
                    msgSendError = String.format("%s %s %s", logTag, e.getMessage(), localPath);
                    Log.e(logTag, String.format("%s %s", e.getMessage(), localPath));
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ee) {
                        // Restores the interrupt flag and leaves the retry loop by throwing; the
                        // failure is then not written to the debug log.
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(e);
                    }
                }
            } while (!success && --retryAttempts > 0);


            if (!success) {
                addDebugLog(msgSendError, true);
            }
            return success;
        }
    }

    private boolean saveJpeg(Bitmap bm, File saveFilePathName, int quality) {
        synchronized (lock) {
            FileOutputStream fs;
            boolean success = false;
            String msgSendError = "";
            int retryAttempts = 10;
            do {
                try {
                    fs = new FileOutputStream(saveFilePathName);
                    bm.compress(Bitmap.CompressFormat.JPEG, quality, fs);
                    fs.flush();
                    fs.getFD().sync();
                    fs.close();
                    success = true;
                } catch (Exception e) {
                    success = false;
                    msgSendError = String.format("%s %s %s", logTag, e.getMessage(), saveFilePathName.getAbsolutePath());
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ee) {
                        ee.printStackTrace();
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(ee);
                    }
                }
            } while (!success && --retryAttempts > 0);


            if (!success) {
                addDebugLog(msgSendError, true);
            }
            return success;
        }
    }

    public void autoCrop(Bitmap pageBM, PageSingleLeftRightBoth scanTypeField) {
        try {
            // isVerbose stays true only while the analysis runs; the finally block clears it even
            // on failure.
            isVerbose = true;
            int[] histogramR = new int[256];
            int[] histogramG = new int[256];
            int[] histogramB = new int[256];

            int imW = pageBM.getWidth(), imH = pageBM.getHeight();
            int[] pixels;

            // The longer side is scaled to 100 px, keeping the aspect ratio; e.g. 3000x2000 gives
            // 100x66. Scaling happens only when both sides exceed 100, so a 150x90 page is read at
            // full size.
            if (imW > 100 && imH > 100) { //scale down if image is large

                int newW, newH;
                if (imW > imH) {
                    float ratio = 100 / (float)imW;
                    newW  = (int) (imW*ratio);
                    newH  = (int) (imH*ratio);
                }
                else {
                    float ratio = 100 / (float)imH;
                    newW  = (int) (imW*ratio);
                    newH  = (int) (imH*ratio);
                }

                Bitmap scaledBM = Bitmap.createScaledBitmap(pageBM, newW, newH, true);
                pixels = new int[newW * newH];
                scaledBM.getPixels(pixels , 0, newW, 0,0,newW,newH);
                // The pixel array already holds a copy, so the scaled bitmap's memory is released
                // at once.
                scaledBM.recycle();

            }
            else {
                pixels = new int[imW * imH];
                pageBM.getPixels(pixels , 0, imW, 0,0,imW,imH);
            }
            long len = pixels.length;

            ColorFilterHelper cfh = new ColorFilterHelper();
            cfh.reset();

            // A min or high of -1 means no bin has been found yet; the max values are indexes of
            // the peak bin, starting at bin 0.
            int minR = -1, maxR = 0, minG = -1, maxG = 0, minB = -1, maxB = 0;
            int highR = -1, highG = -1, highB = -1;
            double medianIdxR = 0, medianIdxG = 0, medianIdxB = 0;
            for (int i = 0; i < len; i++) {
                int pixel = pixels[i];
                int nR = Color.red(pixel);
                int nG = Color.green(pixel);
                int nB = Color.blue(pixel);
                histogramR[nR]++;
                histogramG[nG]++;
                histogramB[nB]++;
            }

            //find peak, totals and lowest value with at least 1 entry
            for (int i = 0; i < 256; i++) {
                // Strict comparison keeps the lowest index when two bins tie for the peak.
                if (histogramR[i] > histogramR[maxR]) {
                    maxR = i;
                }

                if (histogramG[i] > histogramG[maxG]) {
                    maxG = i;
                }

                if (histogramB[i] > histogramB[maxB]) {
                    maxB = i;
                }

                medianIdxR += histogramR[i];
                medianIdxG += histogramG[i];
                medianIdxB += histogramB[i];

                if (minR == -1 && histogramR[i] > 0) {
                    minR = i;
                }
                if (minG == -1 && histogramG[i] > 0) {
                    minG = i;
                }
                if (minB == -1 && histogramB[i] > 0) {
                    minB = i;
                }
            }
            //find highest value with at least 1 entry
            for (int i = 255; i >= 0; i--) {
                if (highR == -1 && histogramR[i] > 0) {
                    highR = i;
                }
                if (highG == -1 && histogramG[i] > 0) {
                    highG = i;
                }
                if (highB == -1 && histogramB[i] > 0) {
                    highB = i;
                }
            }

            // Each histogram sums to the pixel count, so this is half of it; 100x66 gives 3300.
            medianIdxR /= 2; medianIdxG /= 2; medianIdxB /= 2;

            int cutOffHighR = minR, cutOffHighG = minG, cutOffHighB = minB;
            int R1 = 0, B1 = 0, G1 = 0;

            // The cutoff is the first bin where the running count would pass half the pixels,
            // which is the median intensity. E.g. with 2000 pixels at 10 and 2000 at 20 of 6600,
            // the cutoff is 20. When all pixels share one bin, minR equals highR, the loop does
            // not run and the cutoff stays at that bin.
            for (int i = minR; i < highR; i++) {
                if ((R1 + histogramR[i]) <= medianIdxR) {
                    R1 += histogramR[i];
                } else {
                    cutOffHighR = i;
                    break;
                }
            }

            for (int i = minG; i < highG; i++) {
                if ((G1 + histogramG[i]) <= medianIdxG) {
                    G1 += histogramG[i];
                } else {
                    cutOffHighG = i;
                    break;
                }
            }

            for (int i = minB; i < highB; i++) {
                if ((B1 + histogramB[i]) <= medianIdxB) {
                    B1 += histogramB[i];
                } else {
                    cutOffHighB = i;
                    break;
                }
            }

            mWhiteCard.setRGB(cutOffHighR, cutOffHighG, cutOffHighB, scanTypeField);

        } catch (Exception e) {
            // a failed analysis leaves the stored counts unchanged
        } finally {
            isVerbose = false;
        }
    }
    private boolean isCgFile(String localPath) {
        return localPath.endsWith(".cg");
    }

    public static int  extractTotalParcels(String localPath) {
        BufferedReader br = null;
        String sCurrentLine,line, filePrefix = "";
        int totalParcelsCnt = 0;

        try{
            File file = new File(localPath);
            filePrefix = file.getName();
            // The file name before ".cg" must parse as an integer, otherwise the method returns 0.
            int groupCd = Integer.parseInt(filePrefix.substring(0, filePrefix.lastIndexOf(".cg")));
            br = new BufferedReader(new FileReader(file));
            StringBuilder sb = new StringBuilder();
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            sCurrentLine = sb.toString();
            // Lines are joined without separators before splitting; the backslash makes a
            // single-character delimiter match literally in the regex.
            String[] parts = sCurrentLine.split("\\"+MainActivity.sectionSeparator);
            if (parts != null && parts.length > 0){
                String metaData = parts[0];
                sCurrentLine = parts[1];
                String[] lines = sCurrentLine.split("\\"+MainActivity.destinationSeparator);
                if (lines != null && lines.length > 0){
                    for (String detail : lines) {
                        if (detail.isEmpty()) continue;
                        String parts1[] = detail.split(MainActivity.valueSeparator);
                        if (parts1 != null && parts1.length >= 2) {
                            DestinationType dt = DestinationType.fromValue(Integer.parseInt(parts1[0]));
                            // Counts are hexadecimal, e.g. "1A" is 26.
                            int records = Integer.parseInt(parts1[1], 16);
                            // Only the first record of type None sets the total; later records are
                            // not read.
                            if (dt == DestinationType.None) {
                                totalParcelsCnt =  records;
                                break;
                            }
                        } else {
                            addDebugLog(String.format("extractTotalParcelsFromClosedGroup. Invalid format: %s", localPath), true);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // unreadable or malformed group files yield the count found so far
        }
        finally {
            try {
                if (br != null)br.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return totalParcelsCnt;
    }
    
    // Waits until the second changes so that no two calls return the same timestamp.
    private static String generateUniqueTimestamp()
    {
    	String timestamp = (new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)).format(new Date());
    	while (currentFolder != null && currentFolder.equals(timestamp)) {
    		timestamp = (new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)).format(new Date());
    	}
    	currentFolder = timestamp;
    	return timestamp;
    }
	
    
    private boolean processClosedGroupFile(String filename) {
    	synchronized (LOCK2) {
    		MainActivity.setStatusFlag(64, true);
    		BufferedReader br = null;
    		String line;
    		try {
    			File groupFile = new File(filename);
    			if (groupFile.exists()) {
    				String basename = groupFile.getName();
    				int groupId = Integer.parseInt(basename.substring(0, basename.lastIndexOf(".cg")));
    				br = new BufferedReader(new FileReader(groupFile));
    				StringBuilder sb = new StringBuilder();
    				while ((line = br.readLine()) != null) {
    					sb.append(line);
    				}
    				String json = sb.toString();
    				String[] messages = json.split("\\" + MainActivity.sectionSeparator);
                    if (messages != null && messages.length > 0)
                    {
    					String filenameList = messages[0];
    					String items = messages[1];
    					String account = "";
    					String computerOption = "";
                        String computerTarget = "";
                        String ubuntuOption = "";
                        String ubuntuTarget = "";
                        String concatExtra = "";
                        String timeStamp = "";
                        HashMap<DestinationType, Integer> destinationsMap = new HashMap<DestinationType, Integer>();
                        String[] eachDestination = items.split("\\" + MainActivity.destinationSeparator);
                        if (eachDestination != null && eachDestination.length > 0) {
                        	for (String item : items.split("\\" + MainActivity.destinationSeparator)) {
                        		if (item.isEmpty()) continue;
                                String[] values = item.split(MainActivity.valueSeparator);
                                if (values == null || values.length < 2) continue;
                                DestinationType destType = DestinationType.fromValue(Integer.parseInt(values[0], 16));
                                if (destType == DestinationType.Timestamp) {
                                	timeStamp = values[1];
                                }
                                else if (destType == DestinationType.Computer) {
                                	String[] computerFields = values[1].split(MainActivity.fieldSeparator);
                                    int computerFlags = Integer.parseInt(computerFields[0], 16);
                                    if ((computerFlags & 1) > 0) {
                                    	if (computerFields.length > 3) {
                                    		destinationsMap.put(destType, computerFlags);
                                    		account = computerFields[1];
                                    		computerOption = computerFields[2];
                                    		computerTarget = computerFields[3];
                                    	}
                                    }
                                }
                                else if (destType == DestinationType.Ubuntu) {
                                	String databaseInfo = values[1];
                                	List<String> chunks = new ArrayList<String>();
                                	int start = 0;
                                    for (int i = 0; i < databaseInfo.length(); ++i) {
                                        if (databaseInfo.charAt(i) == MainActivity.fieldSeparator.charAt(0)) {
                                            chunks.add(databaseInfo.substring(start, i));
                                            start = i + 1;
                                        }
                                    }
                                    chunks.add(databaseInfo.substring(start));
                                    if (chunks.size() > 0) {
                                        int dbFlags = Integer.parseInt(chunks.get(0), 16);
                                        if ((dbFlags & 1) > 0) {
                                            if (chunks.size() > 3) {
                                            	destinationsMap.put(destType, dbFlags);
                                            	ubuntuOption = chunks.get(2);
                                            	ubuntuTarget = chunks.get(3);
                                            }
                                        }
                                    }
                                }
                                else if (destType == DestinationType.Extra) {
                                	concatExtra = values[1];
                                }
                                else {
                                	int flags = Integer.parseInt(values[1], 16);
                                    if ((flags & 1) > 0) {
                                    	destinationsMap.put(destType, flags);
                                    }
                                }
                        	}
                        	if (destinationsMap.size() > 0) {
                        		if (createDestinationCloudParcels(groupId, timeStamp, filenameList, account, computerOption, computerTarget, ubuntuOption, ubuntuTarget, concatExtra, destinationsMap) != 0) {
                        			for (String imageFile : getGroupJpegPaths(groupId, false)) {
                        				File jpegFile = new File(imageFile);                        				
                        				String thumbFile = String.format("%s%s%s%s%s%s", MainActivity.getOutputDCIMFolderPerm_OT(TEMP_DIR), File.separator, ".thumbnails", File.separator, jpegFile.getName(), ".thumb");                                    
                        				deleteWithRetry(jpegFile);
                        				File bitmapFile = new File(thumbFile);
                        				if (bitmapFile.exists()) {
                        					deleteWithRetry(bitmapFile);
                        				}
                        			}
                        			deleteWithRetry(new File(filename));
                        			cloudCountCache.remove(filename);
                        			updateDestination(DestinationType.None);
                        			return true;
                        		}
                        		// The group file is deleted as soon as one destination parcel exists.
                        		boolean parcelCreated = false;
                        		if (destinationsMap.containsKey(DestinationType.Smartphone)) {
                        			File parcelFile = getCloudParcelFile(DestinationType.Smartphone, timeStamp);
                        			Log.e(logTag, parcelFile.getAbsolutePath());
                        			if (parcelFile.exists()) {
                        				if (groupFile.exists()) {
                        					deleteWithRetry(new File(filename));
                        				}
                        				parcelCreated = true;
                        			}
                        		}
                        		if (destinationsMap.containsKey(DestinationType.SDCard) && getCloudParcelFile(DestinationType.SDCard, timeStamp).exists()) {
                        			if (groupFile.exists()) {
                        				deleteWithRetry(new File(filename));
                        			}
                        			parcelCreated = true;
                        		}
                        		if (destinationsMap.containsKey(DestinationType.Email) && getCloudParcelFile(DestinationType.Email, timeStamp).exists()) {
                        			if (groupFile.exists()) {
                        				deleteWithRetry(new File(filename));
                        			}
                        			parcelCreated = true;
                        		}
                        		if (destinationsMap.containsKey(DestinationType.Computer) && getCloudParcelFile(DestinationType.Computer, timeStamp).exists()) {
                        			if (groupFile.exists()) {
                        				deleteWithRetry(new File(filename));
                        			}
                        			parcelCreated = true;
                        		}
                        		if (destinationsMap.containsKey(DestinationType.Ubuntu) && getCloudParcelFile(DestinationType.Ubuntu, timeStamp).exists()) {
                        			if (groupFile.exists()) {
                        				deleteWithRetry(new File(filename));
                        			}
                        			parcelCreated = true;
                        		}
                        		if (parcelCreated) {
                        			return true;
                        		} else {
                        			addDebugLog(String.format("doRawClosedGroup. Failed createDestinationCloudParcels groupId:%d timeStamp:%s", groupId, timeStamp), true);
                        			return false;
                        		}
                        	} else {
                        		deleteWithRetry(new File(filename));
                        		addDebugLog(String.format("doRawClosedGroup. NO TARGETS?!!! in closed group:%s", filename), true);
                        		cloudCountCache.remove(filename);
                        		updateDestination(DestinationType.None);
                        		return true;
                        	}
                        } 
                    }
    			} else {
    				addDebugLog(String.format("doRawClosedGroup. File not found:%s", filename), true);
    				return false;
    			}
    		} catch (Exception ex) {
    			addDebugLog(String.format("doRawClosedGroup. Ex:%s", ex.getMessage()), true);
    			return false;	
    		} finally {
    			if (br != null) {
    				try {
    					br.close();
    				} catch (IOException ioe) {
    					ioe.printStackTrace();
    				}
    			}
    			MainActivity.setStatusFlag(64, false);
        	}
    		return true;
    	}
    }
    
    private List<String> getGroupJpegPaths(int groupId, boolean enhanced) {
    	List<String> jpegPaths = new ArrayList<String>();
    	try {
    		File dir = new File(contentDir);
    		if (dir.exists()) {
    			final String suffix = String.format("%s.%d", ".jpg", groupId);
    			final String enhSuffix = String.format("%s%s", suffix, ".enh");
    			
    			File[] files = dir.listFiles(new FilenameFilter()
    	        {
    				@Override
					public boolean accept(File dir, String s)
    	            {
    					return s.endsWith(suffix);
    	            }
    	        });
    			if (files != null && files.length > 0) {
    				if (files.length > 1) Arrays.sort(files);
    				boolean cancel = false;
    				for (File file : files) {
            			if (enhanced) {
            				String oldPath = file.getAbsolutePath();
            				String oldEnhPath = String.format("%s%s", oldPath, ".enh");
            				String newPath = oldPath.replace(suffix, ".jpg");
            				File jpegFile = new File(newPath);
            				if (!cancel && copyFile2(file, jpegFile)) {
            					if (new File(oldPath + ".cm").exists()) copyFile2(new File(oldPath + ".cm"), new File(newPath + ".cm"));
            					File flagFile = new File(oldEnhPath);
            					if (flagFile.exists()) {
            						String newEnhPath = String.format("%s%s", newPath, ".enh");
                    				File flagFile2 = new File(newEnhPath);
                    				if (!flagFile2.exists()) {
                    					flagFile2.createNewFile();
                    				}
            					}
            					jpegPaths.add(jpegFile.getAbsolutePath());
            				} else {
            					cancel = true;
            					break;
            				}
            			} else {
            				jpegPaths.add(file.getAbsolutePath());
            			}
    				}
    				// A failed copy discards every copy made so far.
    				if (enhanced && cancel) {
    					for (String path : jpegPaths) {
    						deleteWithRetry(new File(path));
    					}
    					jpegPaths.clear();
    				}
    			}
    		}
    	} catch (Exception ex) {
    		addDebugLog(String.format("getGroupJpegPaths. GroupId: %d Ex:%s", groupId, ex.getMessage()), true);
    	}
    	return jpegPaths;
    }
	
    /**
     * If the config directory does not exist, creates it.
     * @param type the destination whose config file is wanted
     * @return the config file, or null if the directory cannot be created or the type has no config file.
     */
	public File getConfigFile(DestinationType type) {
		File dir = new File(configDir);
		if (!dir.exists()) {
	        if (!dir.mkdirs()) return null;
	    }
		switch (type) {
		case Email:
			return new File(dir.getPath()+File.separator+"Email.cfg");
		case Computer:
			return new File(dir.getPath()+File.separator+"Computer.cfg");
		case Ubuntu:
			return new File(dir.getPath()+File.separator+"Ubuntu.cfg");
		case Smartphone:
			return new File(dir.getPath()+File.separator+"Smartphone.cfg");
		case SDCard:
			return new File(dir.getPath()+File.separator+"SDCard.cfg");
		case PDF:
			return new File(dir.getPath()+File.separator+"PDF.cfg");
		case None:
			return null;
		default:
			return null;			
		}
	}
	
	/**
     * If the PDF directory does not exist, creates it.
     * @param timeAndDate the timestamp used in the file name
     * @return the pdf file, or null if the directory cannot be created.
     */
	public File getPdfFile(String timeAndDate) {
		File dir = new File(pdfDir);
		if (!dir.exists()) {
	        if (!dir.mkdirs()) return null;	        
	    }	
		return new File(dir.getPath()+File.separator+pdfFilePrefix + timeAndDate + ".pdf");
	}
	
	public CloudParcel readCloudParcel(DestinationType type) {
		ObjectInputStream oos = null;
		CloudParcel result = null;
		try {
			File file = getConfigFile(type);
			if (file == null || !file.exists()) return null;
		    try {
		    	oos = new CloudParcel.Input(new FileInputStream(file));
		    } catch (StreamCorruptedException e) {
		    	e.printStackTrace();
		    } catch (IOException e) {
		    	e.printStackTrace();
		    }
		    if (oos == null) return null;
			try {
				result = (CloudParcel) oos.readObject();
			} catch (Exception e) {
				e.printStackTrace();
			}		
		} catch(Exception e) {
	    	e.printStackTrace();
	    } finally { 
			if (oos != null) {
				try { 
					oos.close();
				} catch(Exception ex) {}
			}		
		}
		return result;
	}
	
	
	private boolean isParcelValid(CloudParcel parcel) {
		if (parcel.getType() == DestinationType.Computer) {
			String account = parcel.getField(FieldType.Account);
			return account != null && !account.isEmpty() && !MainActivity.decodeFolderTree(account,0).isEmpty() && !MainActivity.decodeFolderTree(account, 1).isEmpty();
		} else if (parcel.getType() == DestinationType.Ubuntu) {
			String dbInfo = parcel.getField(FieldType.Account);
			if (dbInfo.isEmpty()) return false;
			boolean complete;
			try {
				DbInfo db = new DbInfo(dbInfo);
				complete = db.isComplete();
			} catch (Exception e) {
				return false;
			}
			if (complete) return true;
		} else if (parcel.getType() == DestinationType.Email) {
			return isParcelComplete(parcel);
		} 
		return true;
	}


	
	public synchronized File getCloudParcelFile(DestinationType type, String timeAndDate) {
		File dir = new File(cloudParcelDir);
		if (!dir.exists()) {
	        if (!dir.mkdirs()) return null;
	    }
		switch (type) {
		case Email:
			return new File(dir.getPath()+File.separator+"Email_"+timeAndDate+".cld");
		case Computer:
			return new File(dir.getPath()+File.separator+"Computer_"+timeAndDate+".cld");
		case Ubuntu:
			return new File(dir.getPath()+File.separator+"Ubuntu_"+timeAndDate+".cld");
		case Smartphone:
			return new File(dir.getPath()+File.separator+"Smartphone_"+timeAndDate+".cld");
		case SDCard:
			return new File(dir.getPath()+File.separator+"SDCard_"+timeAndDate+".cld");
		case PDF:
			return new File(dir.getPath()+File.separator+"PDF_"+timeAndDate+".cld");
		case None:
			return null;
		default:
			return null;			
		}
	}

    /**
     * Stamps the parcel with timeStamp and the file path derived from its type and timeStamp,
     * registers it, then serializes it to that file. Returns false when every write attempt fails.
     * The registration happens before any write, so it also happens when saving fails.
     */
    public synchronized boolean saveParcel(CloudParcel cloudParcelPerm, String timeStamp) {
        int writeAttempts = 10;
        cloudParcelPerm.setField(FieldType.TimeStamp, timeStamp);
        File cloudParcelFile = getCloudParcelFile(cloudParcelPerm.getType(), timeStamp);
        cloudParcelPerm.setField(FieldType.FilePath, cloudParcelFile.getAbsolutePath());
        registerSharedPdf(cloudParcelFile.getAbsolutePath(), cloudParcelPerm);
        // The pre-decrement allows 9 attempts, not 10: the count goes 9, 8, ..., 1 and the loop
        // stops when it reaches 0. With the 500 ms pause after each, a fully failing save blocks
        // for about 4.5 seconds.
        while (--writeAttempts > 0) {
            try {
                ObjectOutput out = new ObjectOutputStream(new FileOutputStream(cloudParcelFile));
                out.writeObject(cloudParcelPerm);
                out.flush();
                out.close();
                return true;
            } catch (FileNotFoundException fnf) {
                addDebugLog(String.format("createCloudParcelPerm. Ex:%s", fnf.getMessage()), true);
            } catch (IOException ioe) {
                addDebugLog(String.format("createCloudParcelPerm. Ex:%s", ioe.getMessage()), true);
            } finally {
                // pause after every attempt, also before reporting success
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // An interrupt during the pause surfaces as a RuntimeException with the
                    // interrupt flag set again. Since this runs in finally, it replaces a pending
                    // return true, so the caller never sees a successful write reported.
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }
            }
        }

        return false;
    }

    public int createDestinationCloudParcels(int group, String docFileName, String audioPath, String computerAccount,
                                             String computerToken, String computerFolder, String ubuntuAccount, String ubuntuFolder, String extra,
                                             HashMap<DestinationType, Integer> post) {
        // The whole build-and-save sequence runs under bufferLock, so one document's parcels are
        // never interleaved with another's.
        synchronized (bufferLock) {
            int cloudParcelsCreated = 0;
            SettingsRecord record = null;
            if (extra != null && !extra.isEmpty()) {
                record = new SettingsRecord();
                // An extra that fails to parse is logged and treated as absent, so every
                // destination falls back to its stored settings.
                if (!record.parse(extra)) {
                    addDebugLog("createDestinationCloudParcels. invalid extra: " + extra, true);
                    record = null;
                }
            }
            String sound = "";
            if (audioPath != null && !audioPath.isEmpty()) {
                try {
                    File file = new File(audioPath);
                    if (file.exists()) {
                        // The target keeps the source's directory and replaces only the name, e.g.
                        // ".../rec123.tmp" becomes ".../<docFileName>.3gp".
                        String fileName = audioPath.replace(file.getName(), docFileName + ".3gp");
                        File renamedFile = new File(fileName);
                        int times = 10;
                        // Makes up to 10 rename attempts, waiting MainActivity.retryDelay after
                        // each failure. The loop stops early once the target exists, so a file
                        // already renamed by an earlier call is reused as is.
                        while (times-- > 0 && !renamedFile.exists() && !file.renameTo(renamedFile)) {
                            try {
                                Thread.sleep(MainActivity.retryDelay); // wait a bit
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                                throw new RuntimeException(e);
                            }
                        }
                        // Only a file that exists after the attempts becomes the voice path.
                        // Otherwise sound stays empty and the contentDir fallback below is tried.
                        if (renamedFile.exists())
                            sound = fileName;
                    }
                } catch (Exception ex) {
                    addDebugLog(String.format("createDestinationCloudParcels. Ex:%s audioPath:%s", ex.getMessage(), audioPath), true);
                }
            }

            if (sound.isEmpty()) {
                // No separator is inserted, so this path is only correct when contentDir already
                // ends with one.
                String path = String.format("%s%s%s", contentDir, docFileName, ".3gp");
                File file = new File(path);
                if (file.exists())
                    sound = path;
            }

            List<String> jpegFiles = getGroupJpegPaths(group, true);
            // With no page images, nothing is built or saved and no destination is recorded.
            if (jpegFiles.size() == 0)
                return 0;

            CloudParcel cloudParcelPerm;
            CloudParcel pdfCloudParcel = new CloudParcel(DestinationType.PDF);
            pdfCloudParcel.addField(FieldType.PDFPath, getPdfFile(docFileName).getAbsolutePath());

            String paperSize_ = "0";
            String colorMode_ = "0";
            String increaseContrast_ = "false";
            String compensateExposure_ = "false";
            String pictureQuality_ = "100";
            String flashType_ = "50";
            String keywords_ = "";
            String ocrLanguages_ = "";
            String doOcr_ = "false";
            String smartphone_folder_ = "";
            String adjust_wb = "false";

            // The Smartphone parcel supplies folder and white-balance values that are copied into
            // every other destination below. When it is absent, those stay empty and "false".
            cloudParcelPerm = this.readCloudParcel(DestinationType.Smartphone);

            String right2Left = "false";
            if (cloudParcelPerm != null) {
                smartphone_folder_ = cloudParcelPerm.getField(FieldType.Folder);
                adjust_wb = cloudParcelPerm.getField(FieldType.AdjustWhiteBalance);
            }

            CloudParcel cloudParcelPerm2 = null;
            // cloudParcelPerm2 is reused further down for each destination's stored parcel, so
            // after the SD card block it no longer holds the PDF settings.
            cloudParcelPerm2 = this.readCloudParcel(DestinationType.PDF);
            if (cloudParcelPerm2 != null) {
                String paperSize2 = cloudParcelPerm2.getField(FieldType.PaperSizeIdx);
                paperSize_ = paperSize2.isEmpty() ? "0" : paperSize2;

                // Precedence for paper size, colour mode, contrast, exposure, keywords, OCR
                // languages and doOcr is: parsed extra record, then the stored PDF parcel, then
                // the defaults above. Picture quality, flash type and right-to-left come only from
                // the stored parcel or the defaults.
                if (record != null) {
                    paperSize_ = String.valueOf(record.numberSeven);
                }

                String colorMode2 = cloudParcelPerm2.getField(FieldType.ColorModeIdx);
                colorMode_ = colorMode2.isEmpty() ? "0" : colorMode2;

                if (record != null) {
                    colorMode_ = String.valueOf(record.numberEight);
                }

                String increaseContrast2 = cloudParcelPerm2.getField(FieldType.IncreaseContrast);
                increaseContrast_ = increaseContrast2.isEmpty() ? "false" : increaseContrast2;

                if (record != null) {
                    increaseContrast_ = String.valueOf(record.flagTwo);
                }

                String compensateExposure2 = cloudParcelPerm2.getField(FieldType.CompensateExposure);
                compensateExposure_ = compensateExposure2.isEmpty() ? "false" : compensateExposure2;

                if (record != null) {
                    compensateExposure_ = String.valueOf(record.flagThree);
                }

                String pictureQuality2 = cloudParcelPerm2.getField(FieldType.PictureQuality);
                pictureQuality_ = pictureQuality2.isEmpty() ? "100" : pictureQuality2;

                String keywords2 = cloudParcelPerm2.getField(FieldType.Keywords);
                keywords_ = keywords2.isEmpty() ? "" : keywords2;

                // replace it
                if (record != null) {
                    keywords_ = record.textFour;
                }

                String ocrLanguages2 = cloudParcelPerm2.getField(FieldType.OCRLanguagesCSV);
                ocrLanguages_ = ocrLanguages2.isEmpty() ? "" : ocrLanguages2;
                // replace it
                if (record != null) {
                    ocrLanguages_ = record.textFive;
                }

                String doOcr2 = cloudParcelPerm2.getField(FieldType.DoOCR);
                doOcr_ = doOcr2.isEmpty() ? "false" : doOcr2;
                // replace it
                if (record != null) {
                    doOcr_ = String.valueOf(record.flagTen);
                }

                String right2Left2 = cloudParcelPerm2.getField(FieldType.Right2Left);
                right2Left = right2Left2.isEmpty() ? "false" : right2Left2;

                String flashType2 = cloudParcelPerm2.getField(FieldType.FlashTypeIdx);
                flashType_ = flashType2.isEmpty() ? "50" : flashType2;

                pdfCloudParcel.addField(FieldType.PaperSizeIdx, paperSize_);
                pdfCloudParcel.addField(FieldType.ColorModeIdx, colorMode_);
                pdfCloudParcel.addField(FieldType.IncreaseContrast, increaseContrast_);
                pdfCloudParcel.addField(FieldType.CompensateExposure, compensateExposure_);
                pdfCloudParcel.addField(FieldType.PictureQuality, pictureQuality_);
                pdfCloudParcel.addField(FieldType.FlashTypeIdx, flashType_);
                pdfCloudParcel.addField(FieldType.Keywords, keywords_);
                pdfCloudParcel.addField(FieldType.OCRLanguagesCSV, ocrLanguages_);
                pdfCloudParcel.addField(FieldType.DoOCR, doOcr_);
                pdfCloudParcel.addField(FieldType.Right2Left, right2Left);
            } else {
                pdfCloudParcel.addField(FieldType.PaperSizeIdx, paperSize_);
                pdfCloudParcel.addField(FieldType.ColorModeIdx, colorMode_);
                pdfCloudParcel.addField(FieldType.IncreaseContrast, increaseContrast_);
                pdfCloudParcel.addField(FieldType.CompensateExposure, compensateExposure_);
                pdfCloudParcel.addField(FieldType.PictureQuality, pictureQuality_);
                pdfCloudParcel.addField(FieldType.FlashTypeIdx, flashType_);
                pdfCloudParcel.addField(FieldType.Keywords, "");
                pdfCloudParcel.addField(FieldType.OCRLanguagesCSV, "");
                pdfCloudParcel.addField(FieldType.DoOCR, "false");
                pdfCloudParcel.addField(FieldType.Right2Left, "false");
            }

            // The record's title becomes the rename target for the PDF and for every destination.
            // Without a record it is set empty, so no stored value carries over.
            pdfCloudParcel.setField(FieldType.RenameFile, record == null ? "" : record.title);

            boolean do2ConvPdf = false;
            CloudParcel smartphoneParcel = null;
            DestinationType currentPostType = DestinationType.Smartphone;
            if (post.containsKey(currentPostType) && cloudParcelPerm != null) {
                smartphoneParcel = new CloudParcel(currentPostType);
                cloudParcelPerm.copyFieldsTo(smartphoneParcel);
                smartphoneParcel.setField(FieldType.VoiceMailPath, sound);
                smartphoneParcel.setField(FieldType.PDFPath, pdfCloudParcel.getField(FieldType.PDFPath));
                smartphoneParcel.setField(FieldType.RenameFile, record == null ? "" : record.title);
                if (record != null) {
                    smartphoneParcel.setField(FieldType.Folder, record.textTwelve);
                    smartphoneParcel.setField(FieldType.IncludeVoiceMail, record.flagEleven ? "true" : "false");
                    smartphoneParcel.setField(FieldType.Convert2Pdf, record.flagNineteen ? "true" : "false");
                }

                // This is checked after the record overrides, so the record decides whether
                // conversion settings are copied in. Any converting destination also causes the
                // PDF parcel to be saved below.
                if (Boolean.parseBoolean(smartphoneParcel.getField(FieldType.Convert2Pdf))) {
                    do2ConvPdf = true;
                    smartphoneParcel.setField(FieldType.PaperSizeIdx, paperSize_);
                    smartphoneParcel.setField(FieldType.ColorModeIdx, colorMode_);
                    smartphoneParcel.setField(FieldType.IncreaseContrast, increaseContrast_);
                    smartphoneParcel.setField(FieldType.CompensateExposure, compensateExposure_);
                    smartphoneParcel.setField(FieldType.PictureQuality, pictureQuality_);
                    smartphoneParcel.setField(FieldType.FlashTypeIdx, flashType_);
                    smartphoneParcel.setField(FieldType.Right2Left, right2Left);
                }

                // Every page must still exist. A single missing file aborts the whole call before
                // any parcel is saved.
                for (int i = 0; i < jpegFiles.size(); i++) {
                    String fileName = jpegFiles.get(i);
                    if (!new File(fileName).exists()) {
                        addDebugLog("createDestinationCloudParcels. File not found: " + fileName, true);
                        return 0;
                    }
                    smartphoneParcel.addFile(fileName);
                }
            }


            String offlineToken;
            boolean do2ConvSd = false;
            CloudParcel sdCardParcel = null;
            DestinationType currentPostType2 = DestinationType.SDCard;
            // The assignment inside the condition only runs when SD card was requested, because &&
            // short-circuits.
            if (post.containsKey(currentPostType2) && ((cloudParcelPerm2 = this.readCloudParcel(currentPostType2)) != null)) {
                sdCardParcel = new CloudParcel(cloudParcelPerm2.getType());
                cloudParcelPerm2.copyFieldsTo(sdCardParcel);
                sdCardParcel.setField(FieldType.VoiceMailPath, sound);
                sdCardParcel.addField(FieldType.SmartphoneFolder, smartphone_folder_);
                sdCardParcel.addField(FieldType.AdjustWhiteBalance, adjust_wb);
                sdCardParcel.setField(FieldType.PDFPath, pdfCloudParcel.getField(FieldType.PDFPath));
                sdCardParcel.setField(FieldType.RenameFile, record == null ? "" : record.title);
                if (record != null) {
                    sdCardParcel.setField(FieldType.Account, record.textThirteen);
                    sdCardParcel.setField(FieldType.IncludeVoiceMail, record.flagTwenty ? "true" : "false");
                    sdCardParcel.setField(FieldType.Convert2Pdf, record.flagTwentyOne ? "true" : "false");
                }
                if (Boolean.parseBoolean(sdCardParcel.getField(FieldType.Convert2Pdf))) {
                    do2ConvSd = true;
                    sdCardParcel.setField(FieldType.PaperSizeIdx, paperSize_);
                    sdCardParcel.setField(FieldType.ColorModeIdx, colorMode_);
                    sdCardParcel.setField(FieldType.IncreaseContrast, increaseContrast_);
                    sdCardParcel.setField(FieldType.CompensateExposure, compensateExposure_);
                    sdCardParcel.setField(FieldType.PictureQuality, pictureQuality_);
                    sdCardParcel.setField(FieldType.FlashTypeIdx, flashType_);
                    sdCardParcel.setField(FieldType.Right2Left, right2Left);
                }

                for (int i = 0; i < jpegFiles.size(); i++) {
                    String fileName = jpegFiles.get(i);
                    if (!new File(fileName).exists()) {
                        addDebugLog("createDestinationCloudParcels. File not found: " + fileName, true);
                        return 0;
                    }
                    sdCardParcel.addFile(fileName);
                }
            }

            boolean do2ConvEmail = false;
            CloudParcel emailParcel = null;
            DestinationType currentPostType3 = DestinationType.Email;
            if (post.containsKey(currentPostType3) && ((cloudParcelPerm2 = this.readCloudParcel(currentPostType3)) != null)) {
                emailParcel = new CloudParcel(cloudParcelPerm2.getType());
                cloudParcelPerm2.copyFieldsTo(emailParcel);
                emailParcel.setField(FieldType.VoiceMailPath, sound);
                emailParcel.addField(FieldType.SmartphoneFolder, smartphone_folder_);
                emailParcel.addField(FieldType.AdjustWhiteBalance, adjust_wb);
                emailParcel.setField(FieldType.PDFPath, pdfCloudParcel.getField(FieldType.PDFPath));
                emailParcel.setField(FieldType.RenameFile, record == null ? "" : record.title);
                if (record != null) {
                    EmailOptions options = new Gson().fromJson(record.textFourteen, EmailOptions.class);
                    emailParcel.setField(FieldType.EmailTo, options.to);
                    emailParcel.setField(FieldType.EmailSubject, options.subject);
                    emailParcel.setField(FieldType.EmailMessage, options.message);
                    emailParcel.setField(FieldType.IncludeVoiceMail, record.flagTwentyTwo ? "true" : "false");
                    emailParcel.setField(FieldType.Convert2Pdf, record.flagTwentyThree ? "true" : "false");
                }
                if (Boolean.parseBoolean(emailParcel.getField(FieldType.Convert2Pdf))) {
                    do2ConvEmail = true;
                    emailParcel.setField(FieldType.PaperSizeIdx, paperSize_);
                    emailParcel.setField(FieldType.ColorModeIdx, colorMode_);
                    emailParcel.setField(FieldType.IncreaseContrast, increaseContrast_);
                    emailParcel.setField(FieldType.CompensateExposure, compensateExposure_);
                    emailParcel.setField(FieldType.PictureQuality, pictureQuality_);
                    emailParcel.setField(FieldType.FlashTypeIdx, flashType_);
                    emailParcel.setField(FieldType.Right2Left, right2Left);
                }

                for (int i = 0; i < jpegFiles.size(); i++) {
                    String fileName = jpegFiles.get(i);
                    if (!new File(fileName).exists()) {
                        addDebugLog("createDestinationCloudParcels. File not found: " + fileName, true);
                        return 0;
                    }
                    emailParcel.addFile(fileName);
                }
            }

            DestinationType currentPostType4 = DestinationType.Computer;
            boolean do2ConvComp = false;
            CloudParcel computerParcel = null;
            if (post.containsKey(currentPostType4)) {
                cloudParcelPerm2 = this.readCloudParcel(currentPostType4);
                if (cloudParcelPerm2 != null && isParcelValid(cloudParcelPerm2)) {
                    computerParcel = new CloudParcel(cloudParcelPerm2.getType());
                    cloudParcelPerm2.copyFieldsTo(computerParcel);
                    // Joined as "account,token", e.g. "acc1,tok9". When a record is present, its
                    // computerAccount replaces this value.
                    offlineToken = String.format("%s%s%s", computerAccount, ",", computerToken);
                    computerParcel.setField(FieldType.Account, offlineToken);
                    computerParcel.setField(FieldType.Folder, computerFolder);
                    computerParcel.setField(FieldType.VoiceMailPath, sound);
                    computerParcel.addField(FieldType.SmartphoneFolder, smartphone_folder_);
                    computerParcel.addField(FieldType.AdjustWhiteBalance, adjust_wb);
                    computerParcel.setField(FieldType.PDFPath, pdfCloudParcel.getField(FieldType.PDFPath));
                    computerParcel.setField(FieldType.RenameFile, record == null ? "" : record.title);

                    if (record != null) {
                        computerParcel.setField(FieldType.Account, record.textFifteen);
                        computerParcel.setField(FieldType.Folder, record.textSixteen);
                        computerParcel.setField(FieldType.IncludeVoiceMail, record.flagTwentyFour ? "true" : "false");
                        computerParcel.setField(FieldType.Convert2Pdf, record.flagTwentyFive ? "true" : "false");
                    }

                    if (Boolean.parseBoolean(computerParcel.getField(FieldType.Convert2Pdf))) {
                        do2ConvComp = true;
                        computerParcel.setField(FieldType.PaperSizeIdx, paperSize_);
                        computerParcel.setField(FieldType.ColorModeIdx, colorMode_);
                        computerParcel.setField(FieldType.IncreaseContrast, increaseContrast_);
                        computerParcel.setField(FieldType.CompensateExposure, compensateExposure_);
                        computerParcel.setField(FieldType.PictureQuality, pictureQuality_);
                        computerParcel.setField(FieldType.FlashTypeIdx, flashType_);
                        computerParcel.setField(FieldType.Right2Left, right2Left);
                    }

                    for (int i = 0; i < jpegFiles.size(); i++) {
                        String fileName = jpegFiles.get(i);
                        if (!new File(fileName).exists()) {
                            addDebugLog("createDestinationCloudParcels. File not found: " + fileName, true);
                            return 0;
                        }
                        computerParcel.addFile(fileName);
                    }
                } else {
                    // The log entry is written only when checkNetwork() is true, so an invalid
                    // parcel while offline drops the Computer destination silently.
                    if (checkNetwork()) {
                        addDebugLog("Invalid Computer token", true);
                    }
                    computerParcel = null;
                }
            }

            boolean do2ConvUb = false;
            CloudParcel ubuntuParcel = null;
            if (post.containsKey(DestinationType.Ubuntu)) {
                cloudParcelPerm2 = this.readCloudParcel(DestinationType.Ubuntu);

                if (cloudParcelPerm2 != null && isParcelValid(cloudParcelPerm2)) {
                    ubuntuParcel = new CloudParcel(cloudParcelPerm2.getType());
                    cloudParcelPerm2.copyFieldsTo(ubuntuParcel);
                    ubuntuParcel.setField(FieldType.Account, ubuntuAccount);
                    ubuntuParcel.setField(FieldType.Folder, ubuntuFolder);
                    ubuntuParcel.setField(FieldType.VoiceMailPath, sound);
                    ubuntuParcel.addField(FieldType.SmartphoneFolder, smartphone_folder_);
                    ubuntuParcel.addField(FieldType.AdjustWhiteBalance, adjust_wb);
                    ubuntuParcel.setField(FieldType.PDFPath, pdfCloudParcel.getField(FieldType.PDFPath));
                    ubuntuParcel.setField(FieldType.RenameFile, record == null ? "" : record.title);
                    // Record values apply only when both its Ubuntu folder and account are
                    // non-empty. Otherwise voice-mail and conversion flags also stay as stored.
                    if (record != null && !record.textEighteen.isEmpty() && !record.textSeventeen.isEmpty()) {

                        ubuntuParcel.setField(FieldType.Folder, record.textEighteen);
                        ubuntuParcel.setField(FieldType.Account, record.textSeventeen);
                        ubuntuParcel.setField(FieldType.IncludeVoiceMail, record.flagTwentySix ? "true" : "false");
                        ubuntuParcel.setField(FieldType.Convert2Pdf, record.flagTwentySeven ? "true" : "false");
                    }

                    if (Boolean.parseBoolean(ubuntuParcel.getField(FieldType.Convert2Pdf))) {
                        do2ConvUb = true;
                        ubuntuParcel.setField(FieldType.PaperSizeIdx, paperSize_);
                        ubuntuParcel.setField(FieldType.ColorModeIdx, colorMode_);
                        ubuntuParcel.setField(FieldType.IncreaseContrast, increaseContrast_);
                        ubuntuParcel.setField(FieldType.CompensateExposure, compensateExposure_);
                        ubuntuParcel.setField(FieldType.PictureQuality, pictureQuality_);
                        ubuntuParcel.setField(FieldType.FlashTypeIdx, flashType_);
                        ubuntuParcel.setField(FieldType.Right2Left, right2Left);
                    }

                    for (int i = 0; i < jpegFiles.size(); i++) {
                        String fileName = jpegFiles.get(i);
                        if (!new File(fileName).exists()) {
                            addDebugLog("createDestinationCloudParcels. File not found: " + fileName, true);
                            return 0;
                        }
                        ubuntuParcel.addFile(fileName);
                    }
                } else {
                    if (checkNetwork()) {
                        addDebugLog("Invalid Ubuntu token", true);
                    }
                    ubuntuParcel = null;
                }
            }

            // dtValue collects one bit per destination whose parcel was actually written. The
            // count likewise covers destination parcels only and never the PDF parcel.
            int dtValue = 0;
            if (smartphoneParcel != null && saveParcel(smartphoneParcel, docFileName))
            {
                dtValue |= DestinationType.Smartphone.getValue();
                cloudParcelsCreated++;
            }

            if (sdCardParcel != null && saveParcel(sdCardParcel, docFileName))
            {
                dtValue |= DestinationType.SDCard.getValue();
                cloudParcelsCreated++;
            }

            if (emailParcel != null && saveParcel(emailParcel, docFileName))
            {
                dtValue |= DestinationType.Email.getValue();
                cloudParcelsCreated++;
            }

            if (computerParcel != null && saveParcel(computerParcel, docFileName))
            {
                dtValue |= DestinationType.Computer.getValue();
                cloudParcelsCreated++;
            }

            if (ubuntuParcel != null && saveParcel(ubuntuParcel, docFileName))
            {
                dtValue |= DestinationType.Ubuntu.getValue();
                cloudParcelsCreated++;
            }

            // The PDF parcel is saved last and only when some destination asked for conversion,
            // after all destination parcels are already written.
            if (do2ConvPdf || do2ConvSd || do2ConvEmail || do2ConvComp || do2ConvUb) {
                for (int i = 0; i < jpegFiles.size(); i++) {
                    String fileName = jpegFiles.get(i);
                    if (!new File(fileName).exists()) {
                        addDebugLog("createDestinationCloudParcels. File not found: " + fileName, true);
                        // Returning 0 here reports nothing saved, yet the destination parcels
                        // above may already be on disk; updateDestinations is then skipped for
                        // them.
                        return 0;
                    }
                    pdfCloudParcel.addFile(fileName);
                }

                // If the PDF parcel cannot be written, the destinations saved so far are counted
                // but not passed to updateDestinations.
                if (!saveParcel(pdfCloudParcel, docFileName)) {
                    return cloudParcelsCreated;
                }
            }

            // Skipped when no destination parcel was saved, since dtValue then stays 0.
            if (dtValue > 0)
                updateDestinations(dtValue);

            return cloudParcelsCreated;
        }
    }


    private void generateThumbnails() {

        try {
            File dir = new File(storageDir);
            // Creates the storage directory before scanning, so the recursive pass starts from an
            // existing directory. Failures are only logged.
            if (!dir.exists())
                dir.mkdirs();

            String thumbnailDir = withTrailingSeparator(".thumbnails");
            generateThumbnailsRecursive(storageDir, thumbnailDir, PreviewOverlay.getPreviewListViewThumbnailWidth());
        } catch (Exception ex) {
            addDebugLog(String.format("generateThumbnails.%s", ex.getLocalizedMessage()), true);
        }
    }

    @TargetApi(21)
    private void processPendingPaths() {
        try {
            // Any exception ends the loop silently, so paths after a failing one are not processed
            // on this call.
            for (String fileName : fileNames) {
                // @TargetApi only silences the lint warning, so this runtime check is what keeps
                // importDocumentTree off devices below API 21.
                if (Build.VERSION.SDK_INT >= 21) {
                    importDocumentTree(fileName);
                }
            }
        } catch (Exception ex) {

        }
    }

    private void generateThumbnailsComputer() {
        try {
            if (computerJobs.size() == 0)
                return;

            // One job is handled per call, taken from the head. A job that fails is appended to
            // the tail, so queued jobs are retried in turn.
            StringMap computerJob = computerJobs.remove(0);
            // A job removed while network is null is not put back.
            if (network == null)
                return;
            StringBuilder sb = new StringBuilder();
            if (!network.requestThumbnails(computerJob, sb)) {
                computerJobs.add(computerJob);
            }
        } catch (Exception ex) {
            addDebugLog(String.format("generateThumbnailsComputer %s", ex.getMessage()), true);
        }
    }

    private void generateThumbnailsUbuntu() {
        try {
            if (pendingRetries.size() == 0)
                return;

            StringMap job = pendingRetries.remove(0);
            // Starts the network and drops the job just taken; it is not re-queued.
            if (network == null) {
                startGNetwork(true);
                return;
            }
            StringBuilder sb = new StringBuilder();
            // Tries the request with false first, then with true. Only when both fail does the job
            // go back to the tail of the queue.
            if (network.requestThumbnails(job, sb, false)) {

            } else if (network.requestThumbnails(job, sb, true)) {

            } else {
                pendingRetries.add(job);
            }
        } catch (Exception ex) {
            addDebugLog(String.format("generateThumbnailsUbuntu %s", ex.getMessage()), true);
        }
    }


     private void processComputerThumbnails()
     {
         String jpegPath = "";
         String kwdsPath = "";

         try {
             if (folderIds.size() == 0) return;

             while (folderIds.size() > 0) {
                 jpegPath = "";
                 kwdsPath = "";

                 UUID key = folderIds.remove(0);


                if (network != null && Go2GetNetwork.requestMessages.containsKey(key)) {
                    ScanMessage message = MessageFactory.parseMessage(Go2GetNetwork.requestMessages.get(key));

                    String relPath = FileNode.getThumbnailPathRemote2LocalFolder_OT(message.getRemotePath());
                    String fileName = String.format("%s%s", message.getBaseName(), message.getExtension());
                    jpegPath = String.format("%s%s", FileNode.buildPath(relPath, fileName), ".thumb");


                     StringBuilder responseContent = new StringBuilder();
                    if (!saveThumbnail(message.getThumbnail(), jpegPath, responseContent)) {
                        addDebugLog(responseContent.toString(), true);
                    }

                    String keywordsCollated = message.getMetadata() == null ? "" : message.getMetadata().getKeywords();

                    if (keywordsCollated != null && !keywordsCollated.isEmpty() ) {
                        kwdsPath = String.format("%s%s", FileNode.buildPath(relPath, fileName), ".kwds");
                        FileOutputStream fos = null;
                        File keywordsFile = null;
                        if (keywordsCollated.length() > 0) {
                            keywordsFile = new File(kwdsPath);
                            if (!keywordsFile.exists()) {
                                try {
                                    keywordsFile.createNewFile();
                                    fos = new FileOutputStream(keywordsFile);
                                    OutputStreamWriter writer = new OutputStreamWriter(fos);
                                    writer.append(keywordsCollated.toString());
                                    writer.flush();
                                    writer.close();
                                } catch (Exception ex) {
                                    // keywords are optional
                                } finally {
                                    if (fos != null) {
                                        fos.flush();
                                        fos.close();
                                    }
                                }

                            }
                        }
                    }

                    reportError(jpegPath);
                 }
             }
         }
         catch (Exception ex) {
             addDebugLog(String.format("generateThumbnailsComputer %s", ex.getMessage()), true);
         }
     }

     private void processEmailThumbnails()
     {
         try {
             if (pendingEmailIds.size() == 0) return;
         }
         catch (Exception ex) {
             addDebugLog(String.format("generateThumbnailsComputer %s", ex.getMessage()), true);
         }
     }

     private boolean isSupportedFile(String fileName) {
         boolean rc = false;


         if (fileName.toLowerCase().endsWith(".jpeg") ||
                 fileName.toLowerCase().endsWith(".jpg") ||
                 fileName.toLowerCase().endsWith(".bmp") ||
                 fileName.toLowerCase().endsWith(".pdf") ||
                 fileName.toLowerCase().endsWith(".png")) {
             rc = true;
         }

         return rc;

     }

     private String appendUuid(String fileName) {
         return String.format("%s%s", fileName, UUID.randomUUID());
     }

     private boolean fileExists(String fileName) {
         File fileObj = new File(fileName);

         return fileObj.exists();
     }

     private boolean ensureParentDirectory(String fileName) {
         boolean rc = true;

         try {
             File fileObj = new File(fileName);
             File parentDir = fileObj.getParentFile();

             if (!parentDir.exists()) {
                 parentDir.mkdirs();
             }
         }
         catch (Exception ex) {
             rc = false;
         }

         return rc;
     }


     @TargetApi(21)
     private void importDocumentTree(String configThumbnailName) {
         try {
             if (configThumbnailName.isEmpty()) return;

             ContentResolver cr = progressListener.getContext().getContentResolver();
             Uri treeUri = Uri.parse(configThumbnailName);

             String documentPrefix = String.format("%s%s%s%s%s%s", treeUri.toString(), File.separator, "document", File.separator, Uri.encode(treeUri.getLastPathSegment()), Uri.encode(File.separator));


             String treeUriPath = treeUri.getLastPathSegment().replace(":", File.separator);

             Uri bb = DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
             Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));

             Cursor cursor = cr.query(bb, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                     DocumentsContract.Document.COLUMN_MIME_TYPE,
                     DocumentsContract.Document.COLUMN_DOCUMENT_ID},
                     null, null, null);

             FileNode networkFolderNode = null;
             try {
                 while (cursor != null && cursor.moveToNext()) {
                     String lastPathSeg = cursor.getString(0);
                     networkFolderNode = new FileNode(lastPathSeg, treeUri.toString(), FileNodeType.Folder, null);
                     networkFolderNode.register();
                 }
             } finally {
                 if (cursor != null)
                     cursor.close();
             }


             cursor = cr.query(childrenUri, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                             DocumentsContract.Document.COLUMN_MIME_TYPE,
                             DocumentsContract.Document.COLUMN_DOCUMENT_ID},
                     null, null, null);


             try {
                 int itemsCount = cursor == null ? 0 : cursor.getCount();

                 if (itemsCount > 0) {
                     while (cursor.moveToNext()) {
                         String lastPathSeg = cursor.getString(0);
                         if (lastPathSeg.startsWith(".")) continue;

                         cursor.getString(2);


                         String itemName = String.format("%s%s", documentPrefix, lastPathSeg);

                         if (cursor.getString(1).equals("vnd.android.document/directory")) {

                             new FileNode(lastPathSeg, itemName, FileNodeType.Folder, networkFolderNode).register();
                         } else {

                             FileNode item = new FileNode(lastPathSeg, itemName, FileNodeType.File, networkFolderNode);
                             item.setLocalPath(String.format("%s%s%s", treeUriPath, File.separator, lastPathSeg));
                             item.register();

                             if (isSupportedFile(lastPathSeg)) {
                                 String thumbnailImagePath = "";
                                 String thumbnailKeywordsPath = "";

                                 if (item.isVirtual()) {
                                     thumbnailImagePath = FileNode.buildPath(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), item.getId(), ".thumb");
                                     thumbnailKeywordsPath = FileNode.buildPath(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), item.getId(), ".kwds");
                                 } else {

                                     thumbnailImagePath = FileNode.buildPath(item.getFolderPath(), item.getFileName(), ".thumbnails", ".thumb");
                                     thumbnailKeywordsPath = FileNode.buildPath(item.getFolderPath(), item.getFileName(), ".thumbnails", ".kwds");
                                 }

                                 if (fileExists(thumbnailImagePath)) continue;

                                 if (!ensureParentDirectory(thumbnailImagePath))
                                     continue;

                                 boolean isJpeg = false;
                                 boolean isPDF = false;
                                 String external_file = cursor.getString(1);

                                 String internal_file = appendUuid(tempDir);


                                 if (external_file.equals("image/jpeg") || external_file.equals("image/jpg") || external_file.equals("image/bmp") || external_file.equals("image/gif") || external_file.equals("image/png")) {
                                     isJpeg = true;
                                 } else if (external_file.equals("application/pdf")) {
                                     internal_file = internal_file + ".pdf";
                                     isPDF = true;
                                 }


                                 try {
                                     InputStream is = cr.openInputStream(Uri.parse(itemName));
                                     OutputStream out = new FileOutputStream(new File(internal_file));
                                     byte[] buf = new byte[4096];
                                     int len;


                                     while ((len = is.read(buf)) > 0) {
                                         out.write(buf, 0, len);
                                     }

                                     out.flush();
                                     out.close();

                                     if (isJpeg) {
                                         Bitmap image = decodeThumbnail(internal_file, PreviewOverlay.getPreviewListViewThumbnailWidth());
                                         if (image != null) {
                                             File thumbnailFile = new File(thumbnailImagePath);
                                             if (!thumbnailFile.getParentFile().exists()) {
                                                 thumbnailFile.getParentFile().mkdirs();
                                             }

                                             if (!thumbnailFile.exists()) {
                                                 if (!saveThumbnailJpeg(image, thumbnailFile)) {
                                                     String debugMessage = String.format("save2SDCard. File to savie file:%s", thumbnailFile.getAbsolutePath());
                                                     addDebugLog(debugMessage, true);
                                                 }

                                             }
                                             image.recycle();
                                         }

                                     } else if (isPDF) {
                                         createPdfThumbnail(internal_file, thumbnailImagePath, thumbnailKeywordsPath, PreviewOverlay.getPreviewListViewThumbnailWidth());
                                     }

                                 } catch (Exception ex) {
                                     // skip this document
                                 } finally {
                                     File OBJ = new File(internal_file);
                                     if (OBJ.exists()) {
                                         OBJ.delete();
                                     }
                                 }
                             }
                         }


                     }


                 }
             } finally {
                 if (cursor != null)
                     cursor.close();
             }
         }
         catch (SecurityException ex) {

         }
         catch (Exception ex) {
             ex.printStackTrace();
         }
     }

     private boolean createPdfThumbnail(String pdfpath, String thumbnailPath, String keywordsPath, int width) {
         try {
             File pdfFile = new File(pdfpath);

             if (!pdfFile.exists()) return false;

             StringBuilder collatedKeywords = new StringBuilder();
             Bitmap bitmap = GPDFDocument.extractImage(pdfpath, 1, collatedKeywords, null);

             if (bitmap == null) return false;

             // fit the first page into a square thumbnail
             float scale = Math.min(((float) width) / bitmap.getWidth(), ((float) width) / bitmap.getHeight());
             Bitmap outbmp = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
             Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
             Canvas cv = new Canvas(outbmp);
             Matrix m = new Matrix();
             m.setScale(scale, scale);
             m.postTranslate((width - (scale * bitmap.getWidth())) / 2, (width - (scale * bitmap.getHeight())) / 2);
             cv.drawColor(Color.argb(255, 210, 210, 210));
             cv.drawBitmap(bitmap, m, paint);

             if (!saveJpeg(outbmp, thumbnailPath, 100)) {
                 String errorMessage = String.format("doThumbnailKeywordsPDF. Failed to save as JPEG %s", thumbnailPath);
                 addDebugLog(errorMessage, true);
                 Log.e(logTag, errorMessage);
                 return false;
             }

             bitmap.recycle();
             outbmp.recycle();

             if (collatedKeywords.length() > 0) {
                 File keywordsFile = new File(keywordsPath);
                 if (!keywordsFile.exists()) {
                     FileOutputStream fos = null;
                     try {
                         keywordsFile.createNewFile();
                         fos = new FileOutputStream(keywordsFile);
                         OutputStreamWriter writer = new OutputStreamWriter(fos);
                         writer.append(collatedKeywords.toString());
                         writer.flush();
                         writer.close();
                     } catch (Exception ex) {
                         // keywords are optional
                     } finally {
                         if (fos != null) {
                             fos.flush();
                             fos.close();
                         }
                     }
                 }
             }

             return true;
         } catch (Exception ex) {
             return false;
         }
     }


     private Bitmap renderPdfPage(String pdfpath, StringBuilder responseContent, int width) {


         Bitmap bitmap = null;
         synchronized (computerLock) {
             try {


                 File pdfFile = new File(pdfpath);

                 if (!pdfFile.exists()) return null;

                 bitmap = GPDFDocument.extractImage(pdfpath, 1, responseContent, null);

                 if (bitmap == null) return null;


                 // fit the first page into a square thumbnail
                 float scale = Math.min(((float) width) / bitmap.getWidth(), ((float) width) / bitmap.getHeight());
                 Bitmap outbmp = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
                 Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                 Canvas cv = new Canvas(outbmp);
                 Matrix m = new Matrix();
                 m.setScale(scale, scale);
                 m.postTranslate((width - (scale * bitmap.getWidth())) / 2, (width - (scale * bitmap.getHeight())) / 2);
                 cv.drawColor(Color.argb(255, 210, 210, 210));
                 cv.drawBitmap(bitmap, m, paint);
                 bitmap.recycle();
                 return outbmp;

             } catch (Exception ex) {
                 bitmap = null;
             }
         }
         return null;
     }



     public static Bitmap makeSquareThumbnail(Bitmap source, int size) {
         Bitmap rc = null;
         synchronized (bitmapLock)
         {
             try {
                 // square conversion
                 float scale = Math.min(((float) size) / source.getWidth(), ((float) size) / source.getHeight());

                 Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                 PaintFlagsDrawFilter setfil = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);

                 rc = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);  // mutable bitmap
                 Canvas cv = new Canvas(rc);           // draw scaled bitmap to mutable bitmap
                 cv.setDrawFilter(setfil);

                 Matrix transform = new Matrix();
                 transform.setScale(scale, scale);
                 transform.postTranslate((size - (scale * source.getWidth())) / 2, (size - (scale * source.getHeight())) / 2);

                 cv.drawColor(Color.argb(255, 210, 210, 210));
                 cv.drawBitmap(source, transform, paint);
             } catch (Exception ex) {
                 rc = null;
             }
         }

         return rc;
     }

     public static boolean createImageThumbnail(String inFilePath, String outFilePath, int size) {
         boolean rc = false;
         synchronized (computerLock)
         {
             try {
                 File file2load = new File(inFilePath);
                 if (file2load.exists()) {
                     File folderObj = new File(outFilePath);

                     File parentDir = folderObj.getParentFile();

                     if (!parentDir.exists()) {
                         parentDir.mkdirs();
                     }


                     Bitmap bitmapOrig = BitmapFactory.decodeFile(inFilePath);
                     Bitmap bitmapNew = null;
                     PaintFlagsDrawFilter setfil;

                     // square conversion
                     float scale = Math.min(((float) size) / bitmapOrig.getWidth(), ((float) size) / bitmapOrig.getHeight());
                     Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                     setfil = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
                     bitmapNew = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                     Canvas cv = new Canvas(bitmapNew);
                     Matrix m = new Matrix();
                     cv.setDrawFilter(setfil);
                     m.setScale(scale, scale);
                     m.postTranslate((size - (scale * bitmapOrig.getWidth())) / 2, (size - (scale * bitmapOrig.getHeight())) / 2);
                     cv.drawColor(Color.argb(255, 210, 210, 210));
                     cv.drawBitmap(bitmapOrig, m, paint);

                     if (saveJpeg(bitmapNew, outFilePath, 100)) {
                         if (bitmapOrig != null) bitmapOrig.recycle();
                         if (bitmapNew != null) bitmapNew.recycle();
                         rc = true;
                     } else {
                         String errorMessage = String.format("doThumbnail. Failed to save as JPEG %s", outFilePath);
                         addDebugLog(errorMessage, true);
                     }


                 }
             } catch (Exception ex) {

             }
         }

         return rc;
     }



     private Bitmap decodeThumbnail(String inFilePath, int size) {
         Bitmap bitmapNew = null;
         synchronized (computerLock)
         {
             try {
                 File file2load = new File(inFilePath);
                 if (file2load.exists()) {
                     Bitmap bitmapOrig = BitmapFactory.decodeFile(inFilePath);


                     PaintFlagsDrawFilter setfil;

                     // square conversion
                     float scale = Math.min(((float) size) / bitmapOrig.getWidth(), ((float) size) / bitmapOrig.getHeight());
                     Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                     setfil = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
                     bitmapNew = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                     Canvas cv = new Canvas(bitmapNew);
                     Matrix m = new Matrix();
                     cv.setDrawFilter(setfil);
                     m.setScale(scale, scale);
                     m.postTranslate((size - (scale * bitmapOrig.getWidth())) / 2, (size - (scale * bitmapOrig.getHeight())) / 2);
                     cv.drawColor(Color.argb(255, 210, 210, 210));
                     cv.drawBitmap(bitmapOrig, m, paint);

                 }
             } catch (Exception ex) {
                 bitmapNew = null;
             }
         }

         return bitmapNew;
     }

     private void generateThumbnailsRecursive(String cifsDir, String thumbnailDir, int listviewWidth) {
         String fileName;
         String thumbnailName;
         File importDirObj;

         String debugMessage = "";



         try {
             importDirObj = new File(cifsDir);
             boolean isHidden = importDirObj.isHidden();



             if (!isHidden) {
                 fileName = String.format("%s%s", withTrailingSeparator(cifsDir), thumbnailDir);
                 File dirObj = new File(fileName);

                 if (!dirObj.exists()) {
                     dirObj.mkdir();
                 }
             }


             ArrayList<String> importDirCollection = new ArrayList<String>();

             File[] directoryListing = importDirObj.listFiles();
             if (directoryListing != null && directoryListing.length > 0) {

                 for (File child : directoryListing) {

                     if (child.isHidden() || isHidden) {
                         if (child.isFile()) {
                             if (child.getName().endsWith(".thumb")) {
                                 String newFileName = new File(child.getParent()).getParent();


                                 String origonalFileName = child.getName();
                                 int sfxIndex = origonalFileName.indexOf(".thumb");
                                 if (sfxIndex > 0) {
                                     origonalFileName = origonalFileName.substring(0, sfxIndex);

                                     newFileName = String.format("%s%s%s", new File(newFileName).getAbsolutePath(), File.separator, origonalFileName);
                                     File JPegOrPdfFileObj = new File(newFileName);

                                     if (!JPegOrPdfFileObj.exists()) {
                                         // Clean up
                                         String keywordDirPath = String.format("%s%s%s%s", child.getParent(), File.separator, JPegOrPdfFileObj.getName(), ".kwds");

                                         child.delete();
                                         File keywordFile = new File(keywordDirPath);
                                         if (keywordFile.exists())
                                             keywordFile.delete();
                                     }
                                 }
                             }

                         } else if (child.isDirectory()) {
                             importDirCollection.add(child.getAbsolutePath());
                         }
                         continue;
                     }
                     if (child.isDirectory()) {
                         importDirCollection.add(child.getAbsolutePath());
                     } else {
                         fileName = child.getAbsolutePath();
                         thumbnailName = String.format("%s%s%s%s", cifsDir, thumbnailDir, child.getName(), ".thumb");


                         File thumbFile = new File(thumbnailName);
                         String thumbDirPath = "";

                         if (!thumbFile.exists()) {
                             if (fileName.toLowerCase().endsWith(".pdf")) {
                                 thumbDirPath = String.format("%s%s%s%s", cifsDir, thumbnailDir, child.getName(), ".kwds");
                                 createPdfThumbnail(fileName, thumbnailName, thumbDirPath, listviewWidth);
                             } else if (fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase().endsWith(".jpeg") || fileName.toLowerCase().endsWith(".bmp") || fileName.toLowerCase().endsWith(".png")) {
                                 createImageThumbnail(fileName, thumbnailName, listviewWidth);
                             }


                         }
                     }
                 }//for


             }

             for (String folderPath : importDirCollection) {
                 generateThumbnailsRecursive(withTrailingSeparator(folderPath), thumbnailDir, listviewWidth);
             }


         } catch (Exception ex) {
             debugMessage = String.format("doThumbnails.%s", ex.getLocalizedMessage());
             addDebugLog(debugMessage, true);
         }
     }


     private int getPdfFlag(DestinationType destinationModel) {

         int rc = 0;

         CloudParcel deviceInfo = null;

         try {
             deviceInfo = readCloudParcel(destinationModel);

             if (deviceInfo == null) return rc;


             if (destinationModel == DestinationType.Smartphone
                     && !Boolean.parseBoolean(deviceInfo.getField(FieldType.DeleteJPEGsUponConvert2PDF))) {
                 rc = 32;
             }

             if (Boolean.parseBoolean(deviceInfo.getField(FieldType.Enabled))
                     && Boolean.parseBoolean(deviceInfo.getField(FieldType.Convert2Pdf))
                     ) {
                 rc |= 8;
             }

         } catch (Exception ex) {

             Log.e(logTag, String.format("getIsPdfOnDeleteJpegFlag. Ex:%s", ex.getMessage()));
         }
         catch (Throwable ex) {

         }

         return rc;
     }

     private int getPdfOnDeleteFlags() {
         int rc = 0;

         try
         {
            rc = getPdfFlag(DestinationType.Smartphone);

             if ((rc & 8) > 0) return rc;

             if (Build.VERSION.SDK_INT < 21) {
                 rc = getPdfFlag(DestinationType.SDCard) | rc;

                 if ((rc & 8) > 0) return rc;
             }

             rc = getPdfFlag(DestinationType.Email) | rc;

             if ((rc & 8) > 0) return rc;

             rc = getPdfFlag(DestinationType.Computer) | rc;

         }
         catch (Throwable ex) {

         }

         return rc;
     }

     private boolean updateStorageStatus() {

         File root = new File(contentDir);


         long availableSpace = root.getUsableSpace();
         long sumAudio = 0;

         File[] inputFiles = root.listFiles();

         if (inputFiles != null && inputFiles.length > 0) {
             for (File fileObj : inputFiles) {
                 sumAudio += fileObj.length();
             }
          }

         double sumDiskConsumtion = 0;
         boolean isPDFOnDelete = (completedFlags & 8) > 0;


         sumDiskConsumtion = isPDFOnDelete ? sumAudio * 2.5 :  sumAudio;
         sumDiskConsumtion += isPDFOnDelete ? 0 : 10000 * 1000;

         long requiredSpace = (long) sumDiskConsumtion;

         requiredSpace += (completedFlags & 32) > 0 ? sumAudio : 0;

         Preview.requiredSpaceMb = requiredSpace / 1000000L;
         Preview.freeSpaceMb = availableSpace / 1000000L;

         Preview.lowDiskSpace = requiredSpace > availableSpace;

         return Preview.lowDiskSpace;
     }
	public static final int ONE_MILLION = 1000000;

	/**
	 * The usable space is read from the contentDir volume, not from the file's own location. The
	 * free space must exceed the file size plus 10,000,000 bytes: a 5,000,000-byte file needs more
	 * than 15,000,000 free. A missing file or any exception gives false.
	 */
	private boolean hasSpaceForFile(String filePath) {
		try {
			File file = new File(filePath);
			if(!file.exists())
				return false;

			long fileSize = file.length();
			file = new File(contentDir);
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

	/**
	 * For each .cld file in failedDir, reports the text from its ".cld.err" companion. An
	 * exception stops the scan and is only sent to the debug log.
	 */
	private void processFailedClouds(){
		try {
			File file = new File(failedDir);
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
	 * Renames pictures in contentDir that no .cld parcel in cloudParcelDir refers to. It reports
	 * progress as "done/total" with message 4096. The finally block always sends 8192, even on the
	 * early returns.
	 */
	private synchronized void collectAbandonedJpgs() {
		int x = 0;
		int y = 0;

		HashSet<String>availableJpgs = new HashSet<String>();
		try {
			File file = new File(contentDir);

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
						progressListener.broadcastAbandonedStatus(4096,String.format("%d/%d", 0, x));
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
							progressListener.broadcastAbandonedStatus(4096,String.format("%d/%d", y, x));
						}

					}
				}
			}

			if(availableJpgs.size() > 0){
				// Pictures not referenced by any cloud parcel get a numeric suffix
				for (String jpgName : availableJpgs){
					// For example, "a.jpg" becomes "a.jpg.17". The new name no longer ends in
					// .jpg, so later passes skip it. The result of renameTo is not checked.
					String backupName = String.format("%s.%d",jpgName, MainActivity.getCurrentGroupId_OT());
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
				progressListener.broadcastAbandonedStatus(8192,"");
		}
	}

	/*****************************************************************************************
			Queues .raw pictures in name order; when the group number changes, the .cg entry
			of the previous group follows its pictures. Remaining .cg entries are queued last.
	 */
	private void collectRawPictures() {
		int currentGroupId = 0;
		try {
			File file = new File(pendingRawDir);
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
						// of group "1A" look up pendingRawDir + "26.cg". pendingRawDir must end with a separator
						// and match the absolute path form, or the lookup never hits the set.
						String cgFileName = String.format("%s%d%s", pendingRawDir, currentGroupId, ".cg");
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
	public void setNetworkListener(G2GNetworkStatus listener) {
		if(network != null){
			network.attachNetwork(listener);
		}else
			cloudConnection  = listener;
	}

	public boolean checkNetworkEntry(String name, String iPString) {
		boolean result = false;
		if (network != null)
			result =  network.checkEntry(name, iPString);

		return result;
	}

	public UUID startTransfer(FileNode msg, FileNodeType obType, String user, boolean toEncrypt, BoolRef stream, LongRef options, StringBuilder errorMsg){
		UUID key = null;
		if(network != null)
			key = network.startTransfer(msg, obType, user, toEncrypt, stream, options, errorMsg);
		return key;
	}
	public UUID startTransferWithId(int pduId, String host, String port, String user, String password, String id, int blockCount, int blockSize, UUID key, LongRef options, StringBuilder errMsg){
		UUID transferId = null;
		if(network != null)
			transferId = network.startTransferWithId(pduId, host, port, user, password, id,blockCount, blockSize, key, options, errMsg);
		return transferId;
	}
	public UUID startTransferSimple(int pduId, String host, String port, String user, String password, String id, LongRef options, StringBuilder errMsg){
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
	
	public IG2GMessage getMessageEntry(UUID tKey) {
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
	public ArrayList<Triplet<String, String, String>> updateConnections( String currentSSID, BoolRef isConnected) {

		if(network != null){
			ArrayList<Triplet<String, String, String>> currentSSIDs = network.getPendingConnections();
			String bestSSID = "";
			if (currentSSIDs.size() == 0) {
				if (currentSSID.equalsIgnoreCase(network.getWifiName()) == true) {
					network.refreshConnection();
					isConnected.Value = true;
				} else {
					bestSSID = network.getBestSsid(currentSSID);
					String ip = network.getIpAddress(bestSSID);
					if (!ip.isEmpty()) {
						if (network.getNetworkType() == Go2GetNetwork.NetworkType.MOBILE) {
							if (network.getBoolean("UseMobile")) {
								isConnected.Value = true;
								network.connect(currentSSID, ip);
							}
						} else {
							isConnected.Value = true;
							network.connect(currentSSID, ip);
						}
					}
				}
			}

			return currentSSIDs;
		}
		else{
			isConnected.Value = true;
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
			return online;
		}catch(Exception ex) {
			//Do nothing
		}
		return false;
	}

	private void refreshStatus() {

		checkNetwork();
		if(progressListener != null)
			progressListener.setOnline(online);
	}
	
    /**
     * Blocks until the single ping exits. Only exit code 0 counts as reachable, and an
     * interruption returns false.
     */
    public boolean pingHost() {
        Runtime runtime = Runtime.getRuntime();
        try
        {
            Process  mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 " + ONLINE_PROBE_HOST);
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
			// This is a TCP connect to the probe port with a 1500 ms timeout. It blocks, so Android
			// forbids it on the main thread.
			oSocket.connect(new InetSocketAddress(ONLINE_PROBE_HOST, ONLINE_PROBE_PORT), 1500);
			oSocket.close();
			return true;
		} catch (IOException e) {
			return false;
		}

	}
	
	/**
	 * online changes only when a network is connected. With no connectivity this returns false
	 * but leaves the previous online value in place.
	 */
	public boolean checkNetwork() {
		// A connected network is confirmed by opening a socket to a public DNS server.
		try {
			if (network == null)
				startGNetwork(true);

			if (network != null) {
				Context context = network.getContext();
				if (isNetworkConnected(context)) {
					online = isReachable();
					return online;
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
			progressListener.updatePendingCount(getPendingCloudCount());
			if(destType != DestinationType.None){
				int destCount = getPendingCloudCountByType(destType);
				progressListener.updatePendingCount(destType, destCount);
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

			progressListener.updatePendingCount(DestinationType.Smartphone, smartPhone);
			progressListener.updatePendingCount(DestinationType.SDCard, sdCard);
			progressListener.updatePendingCount(DestinationType.Email, email);
			progressListener.updatePendingCount(DestinationType.Computer, computer);
			progressListener.updatePendingCount(DestinationType.Ubuntu, ubuntu);
		}
	}

	public void reportFile(String fileName, int total){
		if(progressListener != null)
			progressListener.onPreviewAvailable(fileName, total);
	}
	public void reportProgress(int percentage){
		if(progressListener != null)
			progressListener.onPreviewTotalChanged(percentage);
	}
	public void reportComplete(){
		if(progressListener != null)
			progressListener.invalidateClient();
	}
	public void reportError(String errMsg){
		if(progressListener != null)
			progressListener.invalidateClientThumbnail(errMsg);
	}

	public void setProgressListener(ICloudTransferCallback listener) {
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
        // The record holds "<path> <rest>"; a missing path is looked up in the Failed folder.
        private synchronized RecognizedLine readCloudRecord(File file) {
            RecognizedLine info = null;
            if (file.exists()) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(file);
                    String payload = readStream(fis);
                    File fl;
                    int delim = payload.indexOf(' ', 0);
                    String path = payload.substring(0,delim);
                    String email = payload.substring(delim+1);
                    fl = new File(path);
                    if(!fl.exists()){
                        path = String.format("%s%s%s%s%s",MainActivity.getOutputDCIMFolderPerm_OT(""),File.separator,"SkanApp/Failed",File.separator,fl.getName());
                        fl = new File(path);
                        if(!fl.exists()){
                            path = payload.substring(0,delim);
                        }
                    }
                    info = new RecognizedLine(false,path,email);
                } catch (IOException ioe) {
                    Log.e(logTag, String.format("getCloudError. Ex: %s path:%s", ioe.getMessage(), file.getAbsolutePath()));
                } catch (Exception ex) {
                Log.e(logTag, String.format("getCloudError. Ex: %s path:%s", ex.getMessage(), file.getAbsolutePath()));
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return info;
        }
    private synchronized CloudParcel readCloudParcel(File file, StringBuilder error) {
        CloudParcel raw = null;
        if (file.exists()) {
            ObjectInputStream ois = null;
            int count = 10;
            while (count-- > 0) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(e);
                }

                try {
                    if (ois != null) {
                        ois.close();
                        ois = null;
                        try {
                            Thread.sleep(RAW_POLL_DELAY);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new RuntimeException(e);
                        }
                    }
                    ois = new CloudParcel.Input(new FileInputStream(file));
                    try {
                        raw = (CloudParcel) ois.readObject();
                        if (raw != null) {
                            ois.close();
                            return raw;
                        }
                    } catch (Exception e) {
                        String msg2 = "CTO.getCloudParcel. CloudParcel ex: " + file.getName() + " " + (e.getMessage() != null ? e.getMessage() : "null");
                        if (error.length() == 0) error.append(msg2);
                        addDebugLog(msg2, true);
                        try {
                            Thread.sleep(RAW_POLL_DELAY);
                        } catch (InterruptedException e2) {
                            Thread.currentThread().interrupt();
                            throw new RuntimeException(e2);
                        }
                    }
                } catch (StreamCorruptedException sce) {
                    String msg = "CTO.getCloudParcel. CloudParcel " + file.getName() + " " + sce.getMessage();
                    addDebugLog(msg, true);
                    if (error.length() == 0) error.append(msg);
                    try {
                        Thread.sleep(retryDelay);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(e);
                    }
                } catch (IOException e) {
                    String msg2 = "CTO.getCloudParcel. CloudParcel ioe: " + file.getName() + " " + (e.getMessage() != null ? e.getMessage() : "null");
                    if (error.length() == 0) error.append(msg2);
                    addDebugLog(msg2, true);
                }
            }

            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                }
            }
        } else {
            String msg3 = "File not found: " + file.getAbsolutePath();
            if (error.length() == 0) error.append(msg3);
            addDebugLog(msg3, false);
        }
        return raw;
    }

    public static String getPendingCapturePath(int index) {
        String path = "";
        try {
            int count = MainActivity.getCurrentGroupId_OT();
            String suffix = String.format("%s.%d", ".jpg", count);
            File folder = new File(MainActivity.getOutputDCIMFolderPerm_OT(AppSettings.CONTENT_DIR));
            File[] listOfFiles = folder.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(suffix);
                }
            });
            if (listOfFiles != null) {
                if (listOfFiles.length > 1) {
                    Arrays.sort(listOfFiles);//ascending
                }
                if (index >= 0 && index < listOfFiles.length) {
                    path = listOfFiles[index].getAbsolutePath();
                }
            }
        } catch (Exception ex) {
            Log.e(logTag, String.format("getPendingCapturePathByIndex. Ex:%s", ex.getMessage()));
        }
        return path;
    }
    public static int getPendingCaptureCount(){
        int count = 0;
        try {
            String suffix = String.format("%s.%d", ".jpg", MainActivity.getCurrentGroupId_OT());
            File folder = new File(MainActivity.getOutputDCIMFolderPerm_OT(AppSettings.CONTENT_DIR));
            File[] listOfFiles = folder.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(suffix);
                }
            });
            if (listOfFiles != null) {
                count = listOfFiles.length;
            }
        }catch (Exception ex) {
            Log.e(logTag, String.format("getPendingCaptureCount. Ex:%s", ex.getMessage()));
        }
        return count;
    }

    public static int appendPendingCapturePath(int index,StringBuilder json) {
        int count = 0;
        try {
            String suffix = String.format("%s.%d", ".jpg", MainActivity.getCurrentGroupId_OT());
            File folder = new File(MainActivity.getOutputDCIMFolderPerm_OT(AppSettings.CONTENT_DIR));
            File[] listOfFiles = folder.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(suffix);
                }
            });
            if (listOfFiles != null) {
                count = listOfFiles.length;
            }
            if(count > 0){
                if (index >= 0 && index < count) {
                    json.append(listOfFiles[index]);
                }

            }
        }catch (Exception ex) {
            Log.e(logTag, String.format("getPendingCaptureCount. Ex:%s", ex.getMessage()));
        }
        return count;
    }

    public static void cacheCloudCount(String path,int value){
        if(!cloudCountCache.containsKey(path)) {
            cloudCountCache.put(path, value);
        }
    }



    public static synchronized int getPendingCloudCount(){
        int count = 0,value;
        try {
            File folder = new File(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Cloud"));
            File[] listOfFiles = folder.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.startsWith("Smartphone_") || name.startsWith("SDCard_") || name.startsWith("Email_") || name.startsWith("Computer_") ||name.startsWith("Ubuntu_");
                }
            });
            if (listOfFiles != null) {
                count = listOfFiles.length;
            }

            File folder2 = new File(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/PendingRaw"));
            File[] listOfFiles2 = folder2.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.endsWith(".cg");
                }
            });
            if (listOfFiles2 != null && listOfFiles2.length > 0) {
                for (int ii = 0, l = listOfFiles2.length; ii < l; ii++) {
                    String key = listOfFiles2[ii].getAbsolutePath();
                    if(cloudCountCache.containsKey(key)){
                        value = cloudCountCache.get(key);
                    }
                    else {
                        value = extractTotalParcels(key);
                        cloudCountCache.put(key,value);
                    }
                    count +=value;
                }
            }
        }catch (Exception ex) {
            Log.e(logTag, String.format("getPendingCloudCount. Ex:%s", ex.getMessage()));
        }
        return count;
    }
    public static int getPendingCloudCountByType(DestinationType type){
        int count = 0;
        try {
            String check = "";
            switch(type){
                case Email: check = "Email_";
                    break;
                case Computer: check = "Computer_";
                    break;
                case Ubuntu: check = "Ubuntu_";
                    break;
                case Smartphone: check = "Smartphone_";
                    break;
                case SDCard: check = "SDCard_";
                    break;
                default:
                    return 0;
            }

            File folder = new File(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Cloud"));
            final String finalCheck = check;
            File[] listOfFiles = folder.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.startsWith(finalCheck);
                }
            });
            if (listOfFiles != null) {
                count = listOfFiles.length;
            }
        }catch (Exception ex) {
            Log.e(logTag, String.format("getPendingCloudCount. DestinationType:%d Ex:%s",type.getValue(), ex.getMessage()));
        }
        return count;
    }

    private String nomediaPath(String dir){
        return withTrailingSeparator(dir) + ".nomedia";
    }
    private void createNoMedia(String dir){
        try {
            File noMedia = new File(nomediaPath(dir));
            if (!noMedia.exists())
                noMedia.createNewFile();
        } catch (Exception ex) {
        }
    }

    private void deleteNoMedia(String dir){
        try {
            File noMedia = new File(nomediaPath(dir));
            if (noMedia.exists())
                noMedia.delete();
        } catch (Exception ex) {
        }
    }

    private void createNoMediaRecursive(String dir){
        File file = new File(dir);
        if (file.exists()){
            File[] hidden = file.listFiles(new FilenameFilter() {
                public boolean accept(File parent, String name) {
                    return !name.equalsIgnoreCase(THUMBNAILS_DIR) && new File(withTrailingSeparator(dir) + name).isDirectory();
                }
            });
            if (hidden != null && hidden.length > 0) {
                File f2;
                for(int ii = 0, l = hidden.length;ii<l;ii++){
                    f2 = hidden[ii];
                    String child = f2.getAbsolutePath();
                    createNoMedia(child);
                    createNoMediaRecursive(child);
                }
            }


        }
    }

    private void deleteNoMediaRecursive(String dir){
        File file = new File(dir);
        if (file.exists()){
            File[] hidden = file.listFiles(new FilenameFilter() {
                public boolean accept(File parent, String name) {
                    return !name.equalsIgnoreCase(THUMBNAILS_DIR) && new File(withTrailingSeparator(dir) + name).isDirectory();
                }
            });
            if (hidden != null && hidden.length > 0) {
                File f2;
                for(int ii = 0, l = hidden.length;ii<l;ii++){
                    f2 = hidden[ii];
                    String child = f2.getAbsolutePath();
                    deleteNoMedia(child);
                    deleteNoMediaRecursive(child);
                }
            }


        }
    }

    private void createNoMediaFiles() {
            try {
            createNoMedia(cloudParcelDir);
            createNoMedia(pdfDir);
            createNoMedia(MainActivity.getOutputDCIMFolderPerm_OT(AppSettings.ERR_LOG_DIR));
            createNoMedia(failedDir);
            createNoMedia(tempDir);
            createNoMedia(String.format("%s%s", tempDir, THUMBNAILS_DIR));
            deleteNoMedia(storageDir);
            createNoMedia(contentDir);
            createNoMedia(configDir);
            createNoMedia(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/PendingRaw"));
            createNoMedia(configDir + AppSettings.TESSDATA_DIR);
            deleteNoMediaRecursive(storageDir);

        } catch (Exception ex) {
            addDebugLog(String.format("createNoMedia. Ex: %s", ex.getMessage()), true);
        }
    }

     public void processSplFiles(){
         File source = new File(cloudParcelDir);
         if(source.exists()) {
             File[] listOfFiles = source.listFiles(new FilenameFilter() {
                 public boolean accept(File dir, String name) {
                     return name.toLowerCase().endsWith(".spl");
                 }
             });

             if (listOfFiles != null && listOfFiles.length > 0) {
                 for (File file : listOfFiles) {
                     queueFile(file);
                    }
             }
         }
     }

    public String toDisplayName(String key){
        for (OCRLanguage map: MainActivity.mOCRLanguages) {
            if(map.getCode().equalsIgnoreCase(key)){
                return map.getName();
            }
        }
        return key;
    }
    public String toInternalName(String key){
        for (OCRLanguage map: MainActivity.mOCRLanguages) {
            if(map.getName().equalsIgnoreCase(key)){
                return map.getCode();
            }
        }
        return key;
    }

   public static synchronized boolean isVerifiedInDir(String tag,String folder){
        File file = new File(folder + VERIFIED_FILE_NAME);
        if(file.exists()){
            StringBuilder ocr = new StringBuilder();
            BufferedReader tagReader = null;
            try {
                tagReader = new BufferedReader(new FileReader(file));
                String line;
                while ((line = tagReader.readLine()) != null) ocr.append(line);
                line = ocr.toString();
                String[] list = line.split("\\+");
                for(String item : list){
                    if(item.equalsIgnoreCase(tag)){
                        return true;
                    }
                }
            }catch (Exception e) {
            }finally {
                if(tagReader!=null){
                    try {
                        tagReader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return false;
    }
    public boolean checkNetworkEntry2(String add, String toCheck){
        if (this.network != null){
           return this.network.checkEntry(add,toCheck);
        }
        return false;
    }
    public String getNetworkValue(String key){
        if (this.network != null){
            return this.network.getValue(key);
        }
        return "";
    }
    public boolean updateNetworkFlag(String key, Boolean value){
        if (this.network != null){
            return this.network.updateFlag(key,value);
        }
        return false;
    }
    public boolean isVerified(String tag){
        File file = new File(getTessDataDir() + VERIFIED_FILE_NAME);
        if(file.exists()){
            StringBuilder ocr = new StringBuilder();
            BufferedReader tagReader = null;
            try {
                tagReader = new BufferedReader(new FileReader(file));
                String line;
                while ((line = tagReader.readLine()) != null) ocr.append(line);
                line = ocr.toString();
                String[] list = line.split("\\+");
                for(String item : list){
                    if(item.equalsIgnoreCase(tag)){
                        return true;
                    }
                }
            }catch (Exception e) {
            }finally {
                if(tagReader!=null){
                    try {
                        tagReader.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return false;
    }

     public synchronized String readVerifiedList(){
        String list = "";
        File file = new File(getTessDataDir() + VERIFIED_FILE_NAME);
        if(!file.exists()){
            return list;
        }
        StringBuilder ocr = new StringBuilder();
        BufferedReader ocrReader = null;
        String line;
        try {
            ocrReader = new BufferedReader(new FileReader(file));
            while ((line = ocrReader.readLine()) != null) ocr.append(line);
            list = ocr.toString();
        }catch (Exception e) {

        }finally {
            if(ocrReader != null) {
                try {
                    ocrReader.close();
                } catch (IOException e) {
                }
            }
        }
        return list;
    }

    public synchronized boolean removeVerified(String tag){
        BufferedWriter ocrWriter = null;
        FileWriter writer = null;
        String list = readVerifiedList();
        if(list.isEmpty()){
            return true;
        }
        StringBuilder builder = new StringBuilder();
        String[] entries = list.split("\\+");
        for(String item : entries){
            if(!item.equalsIgnoreCase(tag)){
                if (builder.length() > 0) {
                    builder.append("+");
                }
                builder.append(item);
            }
        }
        list = builder.toString();


        File file = new File(getTessDataDir() + VERIFIED_FILE_NAME);
        try {
            writer = new FileWriter(file, false);
            ocrWriter = new BufferedWriter(writer);
            ocrWriter.write(list);
            ocrWriter.flush();
        } catch (Exception ex) {
            if (ocrWriter != null) {
                try {
                    ocrWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(writer !=null){
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }
        finally {
            if (ocrWriter != null) {
                try {
                    ocrWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(writer !=null){
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }
	public synchronized boolean addLanguage(String language)
	{
		// Writes the language list, with the given language added, to the verified file.
		String fileName = getTessDataDir()+VERIFIED_FILE_NAME;
		StringBuilder builder = null;
		FileWriter fileWriter = null;
		BufferedWriter writer = null;
		try
		{
			// Get the existing list of languages.
			String existing = readVerifiedList();
			// With no existing list, the given language is written on its own.
			if (existing.isEmpty() == false)
			{
				// If the language is not present, then add it.
				String[] languages = existing.split("\\+");
				builder = new StringBuilder();
				boolean found = false;
				for (String lang: languages) {
					// Matching ignores case, and on a match the existing spelling is kept and no
					// duplicate is added.
					if (lang.equalsIgnoreCase(language))
						found = true;
					if (builder.length() > 0)
						builder.append("+");
					builder.append(lang);
				}
				if (found == false)
				{
					if (builder.length() > 0)
						builder.append("+");
					builder.append(language);
				}
				language = builder.toString();
			}
			File file = new File(fileName);
			// Append is false, so the file is rewritten with the full list each time.
			fileWriter = new FileWriter(file, false);
			writer = new BufferedWriter(fileWriter);
			writer.write(language);
			writer.flush();
		}
		catch (Exception e)
		{
			// Any failure, including reading the existing list, reports false without touching the
			// file contents already written.
			return false;
		}
		finally
		{
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	public String getTessDataDir()
	{
		return this.configDir+"tessdata"+File.separator;
	}
	public static synchronized boolean isCompletePdf(String baseFileNameWithPath)
	{
		// Checks if the PDF file has the "%%EOF" at the end.
		RandomAccessFile raf = null;
		try {
			File fl = new File(baseFileNameWithPath);
			if (fl.exists() == false) return false;
			long fileLength = fl.length();
			long startIndex = 0;
			long offset = PdfConstants.TRAILER_LENGTH;
			// For a file shorter than the trailer length the start goes negative, so it is clamped
			// to 0 and the whole file is read.
			startIndex = fileLength - offset;
			if (startIndex < 0) startIndex = 0;
			raf = new RandomAccessFile(fl, "r");
			raf.seek(startIndex);
			byte[] buf = new byte[PdfConstants.TRAILER_LENGTH];

			// A single read may fill less than the buffer; only end of file makes the check fail.
			if (raf.read(buf, 0, buf.length) < 0) {
				return false;
			}
			String indentifier = new String(buf);
			return indentifier.contains("%%EOF");
		}
		catch (Exception ex) {
			return false;
		}
		finally {
			if (raf != null) {
				try {
					raf.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	private static String concat3(String first, String second, String third) {
		return String.format("%s%s%s",first, second, third);
	}

	private static boolean fetchRemoteText(String remoteFileName, StringBuilder builder) {
		try {
			// Read the remote file.
			boolean result = true;
			String url = String.format("%s%s", "https://downloads.example/wp-content/pm/",remoteFileName);
			if (AppSettings.isUrlAvailable(url)) {
				result = (AppSettings.readUrlInto(url, builder));
			}
			return result;
		}
		catch (Exception ex) {
			return false;
		}
	}
	public static boolean isUrlAvailable(String url) {
		HttpURLConnection con = null;
		try {
			// This setting is static and applies to every HttpURLConnection in the process, not
			// just this one. A redirect then comes back as a 3xx status, which is not HTTP_OK, so
			// a redirected URL counts as unavailable.
			HttpURLConnection.setFollowRedirects(false);
			con =
					(HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("HEAD");
			return (con.getResponseCode() == HttpURLConnection.HTTP_OK);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		finally {
			if (con != null)
				con.disconnect();
		}
	}

	private static boolean readUrlInto(String url, StringBuilder builder) {
		BufferedReader reader = null;
		try {
			URL url2 = new URL(url);
			Charset charset = Charset.forName("UTF-8");
			reader = new BufferedReader(new InputStreamReader(url2.openStream(), charset));
			// Lines are appended with no separator, so the line breaks of the remote text are
			// lost.
			for (String line; (line = reader.readLine()) != null;) {
				// Remove the BOM marker.
				if (line.startsWith("\uFEFF") || line.startsWith(("\uFFFE")))
					line = line.substring(1);
				builder.append(line);
			}
			reader.close();
			return true;
		}
		catch (Exception ex) {
			return false;
		}
		finally {
			try {
				if (reader != null)
					reader.close();
			}
			catch (Exception ex) {
			}
		}
	}
	private synchronized boolean downloadFile(String url, String fileNameWithPath) {
		// Download a file to the specified destination. If a PDF file is downloaded, then it will download the bytes and confirm that the EOF exists.
		boolean isPdf = fileNameWithPath.toLowerCase().endsWith(".pdf");
		// The temporary file sits next to the destination, named after it with a "yyyyMMdd_HHmmss"
		// suffix, so the destination is only replaced by the rename in the finally block.
		String tempFile = String.format("%s.%s",fileNameWithPath, (new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)).format(new Date()));
		File tempFileName = new File(tempFile);
		File destinationFile = new File(fileNameWithPath);
		URL fleUrl = null;
		InputStream in = null;
		FileOutputStream out = null;
		HttpURLConnection urlConnection = null;
		DataInputStream dataIs = null;
		// Set when the downloaded data has to be discarded.
		boolean moveToTemp = false;
		try
		{
			fleUrl = new URL(url);
			urlConnection =  (HttpURLConnection) fleUrl.openConnection();
			in = fleUrl.openStream();
			dataIs = new DataInputStream(in);
			int bufferSize = 8192;
			byte[] buffer = new byte[bufferSize];
			int length = 0;
			out = new FileOutputStream(new File(tempFile));
			// The loop stops once read returns -1 at end of stream.
			while((length = dataIs.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			// A PDF without "%%EOF" in its tail is treated as truncated and discarded like a
			// failed download.
			if (isPdf && isCompletePdf(tempFile) == false)
				moveToTemp = true;
			return true;
		}
		catch (MalformedURLException ex) {
			addDebugLog("Malformed URL error: "+ex.getMessage(), false);
			moveToTemp = true;
			return false;
		}
		catch (IOException ex) {
			addDebugLog(String.format("I/O error: %s (%s)", ex.getMessage(),fleUrl==null?"":fleUrl), false);
			moveToTemp = true;
			return false;
		}
		catch (SecurityException ex) {
			addDebugLog("Security error:"+ex.getMessage(), false);
			moveToTemp = true;
			return false;
		}
		catch (Exception ex) {
			addDebugLog("doDownloadFile. "+ex.getMessage(),true);
			moveToTemp = true;
			return false;
		}
		finally {
			if (dataIs != null) {
				try {
					dataIs.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (in != null) {
				try {
					// Close the input stream.
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
				}
			}
			try {
				if (urlConnection != null)
					urlConnection.disconnect();
			}
			catch (Exception ex) {
			}
			try {
				// Discard both files on failure or an incomplete PDF; otherwise move the temporary file into place.
				if (moveToTemp) {
					if (destinationFile.exists())
						deleteWithRetry(destinationFile);
					if (tempFileName.exists())
						deleteWithRetry(tempFileName);
				}
				else if (tempFileName.exists())
					tempFileName.renameTo(destinationFile);
			}
			catch (Exception ex) {
				addDebugLog(String.format("doDownloadFile. File:%s, Ex:%s", fileNameWithPath,ex.getMessage()), true);
			}
			// Close the output stream.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
				}
			}
			try {
				// Every call sleeps SHORT_DELAY milliseconds, 5000 by default, while still holding
				// this object's lock, so concurrent downloads are serialized with that pause
				// between them.
				Thread.sleep(SHORT_DELAY);
			}
			catch (Exception ex) {
			}
		}
	}

    /**
     * Sizes must match the served files byte for byte, since downloadFile treats any other length
     * as failure. Calling this again only overwrites entries with the same values.
     */
    private static void initExpectedSizes() {
        expectedSizes.put("afr.traineddata", 5198548);
        expectedSizes.put("amh.traineddata", 2953500);
        expectedSizes.put("ara.cube.bigrams", 101864);
        expectedSizes.put("ara.cube.fold", 4);
        expectedSizes.put("ara.cube.lm", 241);
        expectedSizes.put("ara.cube.nn", 840360);
        expectedSizes.put("ara.cube.params", 251);
        expectedSizes.put("ara.cube.size", 20043926);
        expectedSizes.put("ara.cube.word-freq", 1233120);
        expectedSizes.put("ara.traineddata", 6315068);
        expectedSizes.put("asm.traineddata", 15827072);
        expectedSizes.put("aze.traineddata", 6615244);
        expectedSizes.put("aze_cyrl.traineddata", 2782893);
        expectedSizes.put("bel.traineddata", 6822594);
        expectedSizes.put("ben.traineddata", 15552533);
        expectedSizes.put("bod.traineddata", 25231676);
        expectedSizes.put("bos.traineddata", 5432328);
        expectedSizes.put("bul.traineddata", 6026234);
        expectedSizes.put("cat.traineddata", 5356190);
        expectedSizes.put("ceb.traineddata", 1686752);
        expectedSizes.put("ces.traineddata", 11896327);
        expectedSizes.put("chi_sim.traineddata", 42089623);
        expectedSizes.put("chi_tra.traineddata", 56692327);
        expectedSizes.put("chr.traineddata", 1083194);
        expectedSizes.put("cym.traineddata", 3789352);
        expectedSizes.put("dan.traineddata", 7340575);
        expectedSizes.put("deu.traineddata", 13367187);
        expectedSizes.put("dzo.traineddata", 3310882);
        expectedSizes.put("ell.traineddata", 5422512);
        expectedSizes.put("eng.traineddata", 21876550);
        expectedSizes.put("enm.traineddata", 2105888);
        expectedSizes.put("epo.traineddata", 6602178);
        expectedSizes.put("est.traineddata", 9644486);
        expectedSizes.put("eus.traineddata", 4969647);
        expectedSizes.put("fas.traineddata", 4803733);
        expectedSizes.put("fin.traineddata", 13274908);
        expectedSizes.put("fra.traineddata", 14044118);
        expectedSizes.put("frk.traineddata", 16451109);
        expectedSizes.put("frm.traineddata", 15831815);
        expectedSizes.put("full_urls.txt", 10010);
        expectedSizes.put("gle.traineddata", 3482557);
        expectedSizes.put("glg.traineddata", 5520499);
        expectedSizes.put("grc.traineddata", 5182527);
        expectedSizes.put("guj.traineddata", 10622356);
        expectedSizes.put("hat.traineddata", 1349947);
        expectedSizes.put("heb.traineddata", 4339016);
        expectedSizes.put("hin.cube.bigrams", 68986);
        expectedSizes.put("hin.cube.fold", 1);
        expectedSizes.put("hin.cube.lm", 211);
        expectedSizes.put("hin.cube.nn", 7282948);
        expectedSizes.put("hin.cube.params", 262);
        expectedSizes.put("hin.cube.word-freq", 1212017);
        expectedSizes.put("hin.tesseract_cube.nn", 660);
        expectedSizes.put("hin.traineddata", 14152165);
        expectedSizes.put("hrv.traineddata", 9135966);
        expectedSizes.put("hun.traineddata", 12213770);
        expectedSizes.put("iku.traineddata", 995246);
        expectedSizes.put("ind.traineddata", 6503178);
        expectedSizes.put("isl.traineddata", 6098683);
        expectedSizes.put("ita.traineddata", 14210569);
        expectedSizes.put("ita_old.traineddata", 14059263);
        expectedSizes.put("jav.traineddata", 4404351);
        expectedSizes.put("jpn.traineddata", 33072615);
        expectedSizes.put("kan.traineddata", 35657050);
        expectedSizes.put("kat.traineddata", 6219735);
        expectedSizes.put("kat_old.traineddata", 659343);
        expectedSizes.put("kaz.traineddata", 4529022);
        expectedSizes.put("khm.traineddata", 48851416);
        expectedSizes.put("kir.traineddata", 5502225);
        expectedSizes.put("kor.traineddata", 13309831);
        expectedSizes.put("kur.traineddata", 2020502);
        expectedSizes.put("lao.traineddata", 21118927);
        expectedSizes.put("lat.traineddata", 6028030);
        expectedSizes.put("lav.traineddata", 7802105);
        expectedSizes.put("lit.traineddata", 8916163);
        expectedSizes.put("mal.traineddata", 8786470);
        expectedSizes.put("mar.traineddata", 14237379);
        expectedSizes.put("mkd.traineddata", 3837583);
        expectedSizes.put("mlt.traineddata", 5118233);
        expectedSizes.put("msa.traineddata", 6495742);
        expectedSizes.put("mya.traineddata", 69770179);
        expectedSizes.put("nep.traineddata", 15862542);
        expectedSizes.put("nld.traineddata", 17098919);
        expectedSizes.put("nor.traineddata", 8262167);
        expectedSizes.put("ori.traineddata", 7900659);
        expectedSizes.put("pan.traineddata", 10212006);
        expectedSizes.put("pol.traineddata", 13918058);
        expectedSizes.put("por.traineddata", 12914622);
        expectedSizes.put("pus.traineddata", 2493826);
        expectedSizes.put("ron.traineddata", 7957608);
        expectedSizes.put("rus.traineddata", 16152507);
        expectedSizes.put("san.traineddata", 22747749);
        expectedSizes.put("sin.traineddata", 6793740);
        expectedSizes.put("slk.traineddata", 9126966);
        expectedSizes.put("slv.traineddata", 6824064);
        expectedSizes.put("spa.traineddata", 15953087);
        expectedSizes.put("spa_old.traineddata", 16733751);
        expectedSizes.put("sqi.traineddata", 6587325);
        expectedSizes.put("srp.traineddata", 4611681);
        expectedSizes.put("srp_latn.traineddata", 6093392);
        expectedSizes.put("swa.traineddata", 3861506);
        expectedSizes.put("swe.traineddata", 9460295);
        expectedSizes.put("syr.traineddata", 2734020);
        expectedSizes.put("tam.traineddata", 5118600);
        expectedSizes.put("tel.traineddata", 39318860);
        expectedSizes.put("tgk.traineddata", 1119022);
        expectedSizes.put("tgl.traineddata", 4114554);
        expectedSizes.put("tha.traineddata", 13565168);
        expectedSizes.put("tir.traineddata", 1806235);
        expectedSizes.put("tur.traineddata", 14069931);
        expectedSizes.put("uig.traineddata", 2017575);
        expectedSizes.put("ukr.traineddata", 8043189);
        expectedSizes.put("urd.traineddata", 4825658);
        expectedSizes.put("uzb.traineddata", 4286554);
        expectedSizes.put("uzb_cyrl.traineddata", 3342311);
        expectedSizes.put("vie.traineddata", 6096118);
        expectedSizes.put("yid.traineddata", 4238718);
    }

    /**
     * Returns the expected byte size for a known name, or -1 for an empty or unlisted name. A null
     * name throws NullPointerException from isEmpty().
     */
    private static long getFileSize(final String filename) {
        if (!filename.isEmpty()) {
            // Every lookup returns -1 until initExpectedSizes has filled the table.
            if (expectedSizes.containsKey(filename)) {
                return expectedSizes.get(filename);
            }
        }
        return -1;
    }

    /**
     * Serialized on the static lock4, so only one download runs at a time across all instances.
     * Returns true only when the bytes read equal the expected size from expectedSizes; names
     * missing from the table give -1, which no byte count can match, so they always return false.
     * Any exception is logged and also yields false.
     */
    private boolean downloadFile(InputStream inputStream, URL url, HttpURLConnection conn, String targetFile, final String fileName) {
        synchronized (lock4) {
            DataInputStream dis = null;
            FileOutputStream fos = null;

            try {
                long totalBytesDownloaded = 0;
                long fileLength = getFileSize(fileName);

                dis = new DataInputStream(url.openStream());
                byte[] buffer = new byte[1024];
                int length;
                if (fileLength > 0) {
                    notifyCode(132, String.format("%d%%",
                            (int) (totalBytesDownloaded / (float) fileLength)));
                }

                File file = new File(targetFile);
                file.getParentFile().mkdirs();
                // Opening the stream truncates any existing file at targetFile, so a failed or
                // short download leaves only the partial data there.
                fos = new FileOutputStream(file);
                // Progress is reported about every 102400 bytes (200 * 512), not on every read.
                // With 1024-byte reads that is once per 100 reads.
                int totalFlush = 200 * 512;
                int lastFlush = totalFlush;
                while ((length = dis.read(buffer)) > 0) {

                    fos.write(buffer, 0, length);

                    totalBytesDownloaded += length;
                    lastFlush = lastFlush - length;
                    // The countdown restarts at the full interval instead of carrying the
                    // overshoot, so reads shorter than the buffer can stretch an interval past
                    // 102400 bytes.
                    if (lastFlush <= 0) {
                        lastFlush = totalFlush;
                        if (fileLength > 0) {
                            // Percent of the expected size. For example, 102400 of 21876550 bytes
                            // gives about 0.47, shown as "0.5% T"; values of 1 or more are
                            // truncated to whole numbers.
                            float percent = (totalBytesDownloaded * 100) / (float) fileLength;

                            // Update last file's download progress in screen
                            notifyCode(132, percent < 1 ?
                                    String.format("%.1f%% T", percent) :
                                    String.format("%d%% T", (int) percent)
                            );
                        } else {
                            // Size unknown: report progress without a percentage
                            notifyCode(132, "");
                        }
                    }
                }

                Log.d(logTag, "downloaded OCR " + targetFile);
                // A size mismatch is logged above as downloaded but still returns false.
                return totalBytesDownloaded == fileLength;
            } catch (Exception ex) {
                addDebugLog(String.format("doDownloadUrl. Ex:%s path:%s", ex.getMessage(), targetFile), true);
            } finally {
                // Each close has its own try, so a failure closing the input still lets the output
                // be closed.
                if (dis != null)
                    try {
                        dis.close();
                    } catch (Exception ex) {
                        addDebugLog(String.format("doDownloadUrl. dis.close(). Ex:%s", ex.getMessage()), true);
                    }
                if (fos != null)
                    try {
                        fos.close();
                    } catch (Exception ex) {
                        addDebugLog(String.format("doDownloadUrl. fos.close(). Ex:%s", ex.getMessage()), true);
                    }
            }

            return false;
        }
    }

    /**
     * Queues a language for tessdata download unless it is already queued or being fetched. The
     * queue check is case-sensitive; the currentFile check ignores case. currentFile must not be
     * null. This always returns true.
     */
    public boolean queueOcrLanguage(String language, boolean waitFlag) {
        boolean result = true;
        boolean isQueued = ocrQueue.contains(language) || currentFile.equalsIgnoreCase(language);

        if (!isQueued) ocrQueue.add(language);

        // A network warning is only shown for direct requests; calls from processPdf pass true and
        // skip it.
        if (!waitFlag) {
            if (!checkNetwork()) {
                notifyCode(16, String.format("%s (%s)", MainActivity.getString("ocr_internet_required"), language));
            }
        }
        // The flag mirrors hasPendingWork: something is queued or a download is in progress.
        notifyFlagged(ocrQueue.size() > 0 || !currentFile.isEmpty(), "");

        return result;
    }

    public boolean hasPendingWork() {
        return ocrQueue.size() > 0 || !currentFile.isEmpty();
    }

    /**
     * Returns true when the request is consumed: the PDF is done, already exists, or the parcel is
     * unreadable. Returns false when the request is deferred for tessdata, has no images, fails,
     * or throws.
     */
    private boolean processPdf(String cloudPath) {
        synchronized(sqlLock) {
            boolean isSuccess = false;
            addDebugLog("doPDF start " + cloudPath, false);
            File pcp = new File(cloudPath);
            int err = 0;

            if (!pcp.exists()) {
                addDebugLog(String.format("doPDF. cloudPath: %s not found", cloudPath), true);
                return false;
            }
            try {
                StringBuilder moveErr = new StringBuilder();
                CloudParcel parcel = readCloudParcel(pcp, moveErr);

                // An unreadable parcel returns true, so the caller does not requeue it; only the
                // retry-limit check runs.
                if (parcel == null) {
                    isRetryLimitReached(cloudPath);
                    return true;
                } else {
                    List<String> fileList = parcel.getFiles();

                    if (fileList.size() == 0) {
                        addDebugLog("The PDF request has zero JPEG files " + parcel.getField(FieldType.PDFPath), true);
                        String destPath = copyWithErrorLog(cloudPath, "", moveErr.toString());
                        notifyResult(destPath, moveErr.toString());
                        return false;
                    }

                    String ts = parcel.getField(FieldType.TimeStamp);
                    String pdfPath = parcel.getField(FieldType.PDFPath);
                    File pdfFile = new File(pdfPath);
                    // parseInt throws on an empty or non-numeric field. The catch below then moves
                    // the request aside and reports the message.
                    int paperSizeIdx = Integer.parseInt(parcel.getField(FieldType.PaperSizeIdx));
                    int colorModeIdx = Integer.parseInt(parcel.getField(FieldType.ColorModeIdx));
                    boolean isHighContrast = Boolean.parseBoolean(parcel.getField(FieldType.IncreaseContrast));
                    boolean compensateExposure = Boolean.parseBoolean(parcel.getField(FieldType.CompensateExposure));
                    boolean isOCR = Boolean.parseBoolean(parcel.getField(FieldType.DoOCR));
                    int pictureQuality = Integer.parseInt(parcel.getField(FieldType.PictureQuality));
                    String keywords = parcel.getField(FieldType.Keywords);
                    String ocrLanguagesCsv = parcel.getField(FieldType.OCRLanguagesCSV);
                    boolean isRight2Left = Boolean.parseBoolean(parcel.getField(FieldType.Right2Left));
                    String flashTypeText = parcel.getField(FieldType.FlashTypeIdx);
                    // This default is used only when the flash field is empty.
                    int flashTypeIdx = 50;
                    if (!flashTypeText.isEmpty()) {
                        flashTypeIdx = Integer.parseInt(flashTypeText);
                    }

                    // With OCR off, the languages are cleared, so no tessdata check runs and none
                    // are passed to the generator.
                    if (!isOCR) ocrLanguagesCsv = "";

                    // an existing PDF file counts as already generated
                    if (!pdfFile.exists()) {
                        if (!ocrLanguagesCsv.isEmpty()) {
                            // check if language files exists
                            if (!GPDFDocument.hasTessData(this.configDir, MainActivity.getLanguageCodes(ocrLanguagesCsv))) {
                                // Downloads are queued only when none are pending. The request is
                                // parked in pdfQueue and retried later, so it returns false.
                                if (ocrQueue.size() == 0) {
                                    String[] ocrLanguages = ocrLanguagesCsv.split(",");

                                    for (String lang : ocrLanguages) {
                                        queueOcrLanguage(lang, true);
                                    }
                                }
                                pdfQueue.add(cloudPath);
                                return false;
                            } else {
                                // The codes are joined with '+', so "eng+fra" splits into two
                                // entries.
                                String[] ocrLanguages = MainActivity.getLanguageCodes(ocrLanguagesCsv).split("\\+");
                                boolean needsDownload = false;
                                String t;

                                for (String l : ocrLanguages) {
                                    // An unverified file is deleted before requeueing, so the
                                    // download writes a fresh copy.
                                    if (!isVerified(l)) {
                                        needsDownload = true;
                                        // No separator is added, so getTessDataDir must end with
                                        // one: ".../tessdata/" + "eng" gives
                                        // ".../tessdata/eng.traineddata".
                                        t = String.format("%s%s%s", this.getTessDataDir(), l, ".traineddata");
                                        File tessFile = new File(t);

                                        if (tessFile.exists()) {
                                            deleteWithRetry(tessFile);
                                        }
                                        queueOcrLanguage(toDisplayName(l), true);
                                    }
                                }

                                // One unverified language defers the whole request.
                                if (needsDownload) {
                                    pdfQueue.add(cloudPath);
                                    return false;
                                }
                            }
                        }
                        PdfGenerator pu = new PdfGenerator();
                        err = pu.generatePdf(this.tempDir, pdfPath, parcel.getField(FieldType.RenameFile), parcel.getFiles(),
                                paperSizeIdx, colorModeIdx, isHighContrast, compensateExposure, pictureQuality, flashTypeIdx, keywords, this.configDir, MainActivity.getLanguageCodes(ocrLanguagesCsv), progressListener);
                        // Only 0 counts as success; 13 is handled separately below.
                        if (err == 0) {
                            isSuccess = true;
                        } else {
                            isSuccess = false;
                        }
                    } else {
                        isSuccess = true;
                    }
                    // On success, parcels waiting on this timestamp are released to the front of
                    // their queues. The request file is deleted only after that.
                    if (isSuccess) {
                        if (attachmentParcels.containsKey(ts)) {
                            CloudParcel parcel2 = attachmentParcels.remove(ts);
                            if (!emailQueue.contains(ts)) emailQueue.addFirst(parcel2.getField(FieldType.FilePath));
                        }
                        if (computerParcels.containsKey(ts)) {
                            CloudParcel parcel2 = computerParcels.remove(ts);
                            if (!computerQueue.contains(ts)) addToComputerQueue(parcel2.getField(FieldType.FilePath), true);
                        }
                        if (faxParcels.containsKey(ts)) {
                            CloudParcel parcel2 = faxParcels.remove(ts);
                            if (!ubuntuQueue.contains(ts)) addToUbuntuQueue(parcel2.getField(FieldType.FilePath), true);
                        }
                        if (smartphoneParcels.containsKey(ts)) {
                            CloudParcel parcel2 = smartphoneParcels.remove(ts);
                            if (!smartphoneQueue.contains(ts)) smartphoneQueue.addFirst(parcel2.getField(FieldType.FilePath));
                        }
                        if (archiveParcels.containsKey(ts)) {
                            CloudParcel parcel2 = archiveParcels.remove(ts);
                            if (!sdCardQueue.contains(ts)) sdCardQueue.addFirst(parcel2.getField(FieldType.FilePath));
                        }
                        deleteWithRetry(pcp);
                        unregisterSharedPdf(cloudPath);
                        return true;
                    } else {
                        String errMessage;

                        // Error 13 moves the request aside with a localized corrupted-source
                        // message.
                        if (err == 13) {
                            addDebugLog("No jpeg files - failed to generate PDF file " + pdfPath, false);
                            errMessage = String.format("No jpeg files - failed to generate PDF Error: %d, file %s", err, pdfPath);
                            Log.e(logTag, errMessage);
                            errMessage = MainActivity.getString("error_pdf_src_file_corrupted");
                            notifyResult(copyWithErrorLog(cloudPath, "", errMessage), errMessage);
                        } else {
                            addDebugLog("Failed to generate PDF file " + pdfPath, false);
                            errMessage = String.format("Failed to generate PDF file Error: %d %s", err, pdfPath);
                            Log.e(logTag, errMessage);

                            // Other errors still release waiting parcels, but to the tail of their
                            // queues. When cancelled, they are only removed from the maps.
                            if (attachmentParcels.containsKey(ts)) {
                                CloudParcel parcel2 = attachmentParcels.remove(ts);
                                if (!cancelled && !emailQueue.contains(ts))emailQueue.add(parcel2.getField(FieldType.FilePath));
                            }
                            if (computerParcels.containsKey(ts)) {
                                CloudParcel parcel2 = computerParcels.remove(ts);
                                if (!cancelled && !computerQueue.contains(ts)) addToComputerQueue(parcel2.getField(FieldType.FilePath), false);
                            }
                            if (faxParcels.containsKey(ts)) {
                                CloudParcel parcel2 = faxParcels.remove(ts);
                                if (!cancelled && !ubuntuQueue.contains(ts)) addToUbuntuQueue(parcel2.getField(FieldType.FilePath), false);
                            }
                            if (smartphoneParcels.containsKey(ts)) {
                                CloudParcel parcel2 = smartphoneParcels.remove(ts);
                                if (!cancelled && !smartphoneQueue.contains(ts)) smartphoneQueue.add(parcel2.getField(FieldType.FilePath));
                            }
                            if (archiveParcels.containsKey(ts)) {
                                CloudParcel parcel2 = archiveParcels.remove(ts);
                                if (!cancelled && !sdCardQueue.contains(ts)) sdCardQueue.add(parcel2.getField(FieldType.FilePath));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, including a bad numeric field, moves the request aside, reports
                // it and returns false.
                String errMessage = e.getMessage();
                addDebugLog("doPDF " + errMessage, true);
                String destPath = copyWithErrorLog(cloudPath, "", errMessage);
                notifyResult(destPath, errMessage);
            }
            return false;
        }
    }

    /**
     * Copies in 512 KiB blocks and overwrites dst. The loop ends when read returns -1 at end of
     * stream.
     */
    public void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        // Transfer bytes from in to out
        byte[] buf = new byte[512 * 1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Builds a new parcel for one PDF piece. It has a fresh timestamp, its own voicemail copy and
     * a numbered subject. The timestamp has one-second resolution, so two chunks made in the same
     * second share it.
     */
    private boolean createChunkFromPdf(CloudParcel parcel, String pdfPath, int n) {
        try {
            String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            CloudParcel parcel2 = new CloudParcel(parcel.getType());
            parcel.copyFieldsTo(parcel2);
            parcel2.setField(FieldType.PDFPath, pdfPath);

            String includeVoiceMail = parcel.getField(FieldType.IncludeVoiceMail);
            boolean isVoiceMail = Boolean.parseBoolean(includeVoiceMail);
            String voiceMailSrcPath = parcel.getField(FieldType.VoiceMailPath);

            if (isVoiceMail && !voiceMailSrcPath.isEmpty()) {
                File f_vm_path = new File(voiceMailSrcPath);

                if (f_vm_path.exists()) {
                    // create new file with new timestamp
                    String wavSrcTS = parcel.getField(FieldType.TimeStamp);
                    // Every occurrence of the source timestamp in the absolute path is replaced,
                    // so a file named with the old timestamp is copied to one named with the new
                    // timestamp.
                    String voiceMailDstPath = f_vm_path.getAbsolutePath().replace(wavSrcTS, ts);
                    File f_vmd_path = new File(voiceMailDstPath);

                    copyFile2(f_vm_path, f_vmd_path);
                    parcel2.setField(FieldType.VoiceMailPath, voiceMailDstPath);
                }
            }
            parcel2.setField(FieldType.DeleteFilesFlag, String.valueOf(3));

            String subject = parcel2.getField(FieldType.EmailSubject);
            // Chunk 2 of subject "Scan" becomes "Scan - 2"; an empty subject becomes just "2".
            if (subject.isEmpty()) subject = String.format("%d", n);
            else subject = String.format("%s - %d", subject, n);

            parcel2.setField(FieldType.EmailSubject, subject);
            saveParcel(parcel2, ts);
        } catch (Exception e) {
            addDebugLog("createChunk: " + e.getMessage(), true);
            return false;
        }
        return true;
    }

    /**
     * Builds a chunk parcel from the given image paths. This drains the caller's list.
     */
    private boolean createChunkFromFiles(CloudParcel parcel, ArrayList<String> files, int n) {
        try {
            String convert2Pdf = parcel.getField(FieldType.Convert2Pdf);
            boolean isConvert2Pdf = Boolean.parseBoolean(convert2Pdf);
            String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            CloudParcel parcel2 = new CloudParcel(parcel.getType());
            parcel.copyFieldsTo(parcel2);

            String includeVoiceMail = parcel.getField(FieldType.IncludeVoiceMail);
            boolean isVoiceMail = Boolean.parseBoolean(includeVoiceMail);
            String voiceMailSrcPath = parcel.getField(FieldType.VoiceMailPath);

            if (isVoiceMail && !voiceMailSrcPath.isEmpty()) {
                File f_vm_path = new File(voiceMailSrcPath);

                if (f_vm_path.exists()) {
                    // create new file with new timestamp
                    String wavSrcTS = parcel.getField(FieldType.TimeStamp);
                    String voiceMailDstPath = f_vm_path.getAbsolutePath().replace(wavSrcTS, ts);
                    File f_vmd_path = new File(voiceMailDstPath);

                    copyFile2(f_vm_path, f_vmd_path);
                    parcel2.setField(FieldType.VoiceMailPath, voiceMailDstPath);
                }
            }

            // A separate PDF request is saved under the same timestamp, and the chunk points at
            // its output. If that save fails, the chunk keeps the PDFPath copied from the source.
            if (isConvert2Pdf) {
                CloudParcel pdfParcel = new CloudParcel(DestinationType.PDF);

                pdfParcel.setField(FieldType.PaperSizeIdx, parcel.getField(FieldType.PaperSizeIdx));
                pdfParcel.setField(FieldType.ColorModeIdx, parcel.getField(FieldType.ColorModeIdx));
                pdfParcel.setField(FieldType.PDFPath, getPdfFile(ts).getAbsolutePath());
                if (saveParcel(pdfParcel, ts)) {
                    parcel2.setField(FieldType.PDFPath, pdfParcel.getField(FieldType.PDFPath));
                } else {
                    addDebugLog("createChunk: failed to create PDF for chunk", false);
                }
            }

            while (files.size() > 0) {
                parcel2.addFile(files.remove(0));
            }
            parcel2.setField(FieldType.DeleteFilesFlag, String.valueOf(3));

            String subject = parcel2.getField(FieldType.EmailSubject);
            if (subject.isEmpty()) subject = String.format("%d", n);
            else subject = String.format("%s - %d", subject, n);

            parcel2.setField(FieldType.EmailSubject, subject);
            saveParcel(parcel2, ts);
        } catch (Exception e) {
            addDebugLog("createChunk: " + e.getMessage(), true);
            return false;
        }
        return true;
    }

    /**
     * maxSize is a byte budget per chunk that includes the voicemail WAV. The source parcel is
     * deleted only when every step completes without an early return or exception.
     */
    private void splitAttachments(CloudParcel parcel, long previous, long maxSize, int increment) {
        int n = 1;
        String cloudPath = parcel.getField(FieldType.FilePath);
        List<String> filePaths = parcel.getFiles();

        String convert2Pdf = parcel.getField(FieldType.Convert2Pdf);
        boolean isConvert2Pdf = Boolean.parseBoolean(convert2Pdf);
        boolean isVoiceMail = Boolean.parseBoolean(parcel.getField(FieldType.IncludeVoiceMail));
        String wavFilePath = parcel.getField(FieldType.VoiceMailPath);
        long WAVFileSize = 0;
        String pdfPath = parcel.getField(FieldType.PDFPath);

        if (isVoiceMail && !wavFilePath.isEmpty()) {
            File wf = new File(wavFilePath);
            if (wf.exists())
                WAVFileSize = wf.length();
        }

        if (isConvert2Pdf) {
            // Returning here leaves the source parcel in place.
            if (!hasSpaceForFile(pdfPath)) {
                return;
            }
            ArrayList<com.brivetia.skanapp.pdf.PageRange> pdfFiles = new ArrayList<>();
            // Each piece gets the budget minus the WAV size: a 10 MB limit with a 2 MB WAV allows
            // 8 MB pieces.
            int result = GPDFDocument.processPages(pdfPath, this.tempDir, this.configDir, maxSize - WAVFileSize, pdfFiles);

            // A split failure also returns without deleting the source parcel.
            if (result != 0) {
                String s = String.format("Failed to splitPdf file:%s error:%d", pdfPath, result);
                addDebugLog(s, true);
                return;
            }
            for (com.brivetia.skanapp.pdf.PageRange pf : pdfFiles) {
                File pfile = new File(pf.getPath());

                // Missing pieces are skipped, and numbering counts only the chunks actually
                // created.
                if (pfile.exists()) {
                    createChunkFromPdf(parcel, pf.getPath(), n);
                    n++;
                }
                try {
                    // An interrupt restores the flag and aborts the split by rethrowing, so the
                    // source parcel survives.
                    Thread.sleep(retryDelay);
                } catch (InterruptedException ex) {
                    // Restore interruption status
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(ex);
                }
            }
        } else {
            long totalSize = 0;
            ArrayList<String> files = new ArrayList<String>();

            for (int j = 0; j < filePaths.size(); j++) {
                String filePath = filePaths.get(j);
                File jpgFile = new File(filePath);

                // Missing images are skipped without ending the split.
                if (!jpgFile.exists()) {
                    addDebugLog("file not found " + filePath, false);
                    continue;
                }
                // The current batch is flushed before adding a file that would overflow. With a 10
                // MB limit, a 1 MB WAV and images of 4, 4 and 3 MB: 1+4 and 1+8 fit, 1+8+3=12 does
                // not. So chunk 1 gets the first two images and the 3 MB image starts chunk 2.
                if (totalSize + WAVFileSize + jpgFile.length() > maxSize) {
                    ArrayList<String> filesToSend = new ArrayList<>();
                    Iterator it = files.iterator();

                    while (it.hasNext()) {
                        String jp_path = (String) it.next();
                        File jpf = new File(jp_path);
                        String oldName = jpf.getName();
                        // Each chunk gets its own "_e" copy, for example p1.jpg becomes p1_e.jpg.
                        // Every ".jpg" in the name is replaced.
                        String newName = oldName.replace(".jpg", "_e.jpg");
                        String newPath = jpf.getAbsolutePath().replace(oldName, newName);
                        copyFile2(jpf, new File(newPath));
                        filesToSend.add(newPath);
                    }

                    createChunkFromFiles(parcel, filesToSend, n);
                    files.clear();
                    totalSize = 0;
                    n++;

                    try {
                        Thread.sleep(retryDelay);
                    } catch (InterruptedException ex) {
                        // Restore interruption status
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(ex);
                    }
                }
                files.add(filePath);
                totalSize += jpgFile.length();
            }

            try {
                Thread.sleep(retryDelay);
            } catch (InterruptedException ex) {
                // Restore interruption status
                Thread.currentThread().interrupt();
                throw new RuntimeException(ex);
            }

            // Whatever remains after the loop becomes the last chunk.
            if (files.size() > 0) {
                ArrayList<String> filesToSend = new ArrayList<>();
                Iterator it = files.iterator();

                while (it.hasNext()) {
                    String jp_path = (String) it.next();
                    File jpf = new File(jp_path);
                    String oldName = jpf.getName();
                    String newName = oldName.replace(".jpg", "_e.jpg");
                    String newPath = jpf.getAbsolutePath().replace(oldName, newName);
                    copyFile2(jpf, new File(newPath));
                    filesToSend.add(newPath);
                }
                createChunkFromFiles(parcel, filesToSend, n);

                try {
                    Thread.sleep(retryDelay);
                } catch (InterruptedException ex) {
                    // Restore interruption status
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(ex);
                }
            }
        }
        // delete the source cloud parcel
        deleteWithRetry(new File(cloudPath));
        // The shared-PDF registration goes with the source parcel just deleted.
        unregisterSharedPdf(cloudPath);

        // Shared content is cleaned up only when a positive increment is given.
        if (increment > 0) {
            if (!deleteSharedIfReady(cloudPath, parcel.getField(FieldType.TimeStamp), filePaths, pdfPath, wavFilePath, increment)) {
                addDebugLog("Email. splitAttachments4Length Did not Delete content files", false);
            }
        }
    }

    /**
     * Runs on its own thread and returns at once. Success or failure is reported only through
     * notifyAlert.
     */
    public void sendEmail(final String smtpHost, final String smtpPort,
                          final SecurityType security,
                          final String username, final String password,
                          final String recipient, final String emailSubj, final String emailBody) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Properties props = new Properties();
                    boolean isSmtpConnTLS = true;

                    // None uses the plain "smtp" transport with SSL off, but authentication stays
                    // on.
                    if (security == SecurityType.None) {
                        isSmtpConnTLS = true;
                        props.put("mail.smtp.host", smtpHost);
                        // The connect and read timeouts are in milliseconds (16 s).
                        props.put("mail.smtp.connectiontimeout", "16000");
                        props.put("mail.smtp.timeout", "16000");
                        props.put("mail.smtp.auth", "true");
                        props.put("mail.smtp.port", smtpPort);
                        props.put("mail.smtp.ssl.enable", "false");
                    } else {
                        isSmtpConnTLS = false;
                        props.put("mail.smtp.host", smtpHost);
                        props.put("mail.smtp.socketFactory.port", smtpPort); //automatic SSL socket factory
                        props.put("mail.smtp.connectiontimeout", "16000");
                        props.put("mail.smtp.timeout", "16000");
                        props.put("mail.smtp.auth", "true");
                        props.put("mail.smtp.port", smtpPort);
                        // SSL wraps the connection from the start through the socket factory; TLS
                        // upgrades a plain connection with STARTTLS. Both use the "smtps"
                        // transport below.
                        if (security == SecurityType.SSL) {
                            props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                            props.put("mail.smtp.ssl.enable", "true");
                        } else if (security == SecurityType.TLS) {
                            props.put("mail.smtp.starttls.enable", "true");
                        }
                    }

                    Session session = Session.getInstance(props,
                            new Authenticator() {
                                protected PasswordAuthentication getPasswordAuthentication() {
                                    return new PasswordAuthentication(username, password);
                                }
                            });

                    //create MimeMessage object
                    Message message = new MimeMessage(session);
                    // The sender address is the username, and the recipient text is used as the
                    // display name.
                    message.setFrom(new InternetAddress(username, recipient));
                    // parse accepts a comma-separated list and throws AddressException on bad
                    // syntax.
                    message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipient));
                    message.setSubject(emailSubj);

                    message.setContent(emailBody, "text/html; charset=utf-8");
                    //create MimeBodyPart object and set your message text
                    BodyPart messageBodyPart1 = new MimeBodyPart();
                    messageBodyPart1.setText(emailBody);

                    //create Multipart object and add MimeBodyPart objects to this object
                    Multipart multipart = new MimeMultipart();
                    multipart.addBodyPart(messageBodyPart1);

                    //set the multiplart object to the message object
                    message.setContent(multipart);

                    // plain "smtp" without security, "smtps" otherwise
                    String protocol = isSmtpConnTLS ? "smtp" : "smtps";

                    Transport transport = session.getTransport(protocol);
                    // A non-numeric port throws NumberFormatException, which ends up in the last
                    // catch.
                    transport.connect(smtpHost, Integer.parseInt(smtpPort), username, password);
                    transport.sendMessage(message, message.getAllRecipients());
                    transport.close();

                    notifyAlert(true, "");
                } catch (AddressException iae) {
                    // Invalid address
                    String details = "";
                    if (iae.getNextException() != null) {
                        details = iae.getNextException().getMessage();
                    }
                    String issue = String.format("%s %s", MainActivity.getString("smtp_connection_failed"), iae.getMessage() + " " + details);
                    notifyAlert(false, issue);
                } catch (AuthenticationFailedException afe) {
                    // Authentication Failed/Invalid creds
                    String issue = String.format("%s %s", MainActivity.getString("smtp_connection_failed"), MainActivity.getString("smtp_invalid_creds"));
                    notifyAlert(false, issue);
                } catch (MessagingException me) {
                    String issue = String.format("%s %s", MainActivity.getString("smtp_connection_failed"), me.getMessage());
                    notifyAlert(false, issue);
                } catch (Exception e) {
                    String issue = String.format("%s %s", MainActivity.getString("smtp_connection_failed"), e.getMessage());
                    notifyAlert(false, issue);
                }
            }
        }).start();
    }
    public static String ocrVerifiedName = "ocr.verified";

    /**
     * A parcel can be sent only when all six fields are non-empty; sender name and subject may be
     * empty. Any exception while reading a field counts as incomplete.
     */
    private boolean isParcelComplete(CloudParcel parcel) {
        try {
            if (parcel.getField(FieldType.Username).isEmpty()) {
                return false;
            }
            if (parcel.getField(FieldType.Password).isEmpty()) {
                return false;
            }
            if (parcel.getField(FieldType.SmtpServer).isEmpty()) {
                return false;
            }
            if (parcel.getField(FieldType.SmtpPort).isEmpty()) {
                return false;
            }
            if (parcel.getField(FieldType.SecurityTypeIdx).isEmpty()) {
                return false;
            }
            if (parcel.getField(FieldType.EmailTo).isEmpty()) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The check is true only when the path equals cloudParcelDir plus the file name, ignoring
     * case. cloudParcelDir must end with a separator because nothing is inserted between them:
     * "/x/Cloud/" and "/X/cloud/a.txt" match.
     */
    private boolean isPrefixedFile(String filePath) {
        File file = new File(filePath);

        // Get the current filename
        String originalName = file.getName();

        String fullPath = String.format("%s%s", cloudParcelDir, originalName);

        return fullPath.equalsIgnoreCase(filePath);
    }

    /**
     * An already missing file counts as success. With a readable parcel this always returns true,
     * whatever the deletions did. The parcel is read before the request file is deleted so its
     * file list is still available.
     */
    private boolean deleteCloudFile(String path) {
        File moveFile = new File(path);
        if (!moveFile.exists())
            return true;

        StringBuilder outErrorMessage = new StringBuilder();
        CloudParcel parcel = readCloudParcel(moveFile, outErrorMessage);
        if (parcel != null) {
            boolean convertToPdf = Boolean.parseBoolean(parcel.getField(FieldType.Convert2Pdf));
            String voiceMailPath = parcel.getField(FieldType.VoiceMailPath);
            boolean includeVoiceMail = Boolean.parseBoolean(parcel.getField(FieldType.IncludeVoiceMail));

            String pdfPath = parcel.getField(FieldType.PDFPath);
            File pdfFile = new File(pdfPath);

            List<String> inputFiles = parcel.getFiles();

            if (moveFile.exists()) {
                try {
                    deleteWithRetry(moveFile);
                    unregisterSharedPdf(path);
                } catch (Exception e) {
                }
            }

            String timeStamp = parcel.getField(FieldType.TimeStamp);
            deleteSharedIfReady(path, timeStamp, inputFiles, pdfPath, voiceMailPath, 3);
        } else {
            Log.e(logTag, String.format("deleteCloudFile. getCloudParcel NULL!!! %s", path));
            if (deleteWithRetry(moveFile)) {
                unregisterSharedPdf(path);
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Returns true only after a send, or when a missing PDF is reported as an error. Every other
     * outcome returns false, including chunking, waiting for the PDF and re-queueing.
     */
    private boolean sendEmailFile(String path) {
        boolean result = true;
        String errorMessage = "";
        StringBuilder outErrorMessage = new StringBuilder();

        addDebugLog("doEmail start " + path, false);

        File moveFile = new File(path);

        long MAX_FILE_SIZE = msToNanos(10);
        CloudParcel parcel = readCloudParcel(moveFile, outErrorMessage);
        if (parcel == null) {
            Log.e(logTag, String.format("doEmailPerm. getCloudParcel NULL!!! %s", path));
            // An unreadable request is moved aside with the read error, so it is not picked up
            // again.
            String statusFile = copyWithErrorLog(path, "", outErrorMessage.toString());
            notifyResult(statusFile, outErrorMessage.toString());
            return false;
        }
        if (parcel != null) {
            String maxFileLength = parcel.getField(FieldType.MaxFileLength);
            if (maxFileLength != null && !maxFileLength.isEmpty()) {
                // The limit is given in MB and becomes decimal bytes: "10" gives 10,000,000. A
                // non-numeric value throws here, outside the try below, and the exception reaches
                // the caller.
                MAX_FILE_SIZE = Integer.parseInt(maxFileLength) * 1000000; // add zeros to get Bytes
            }

            boolean convertToPdf = Boolean.parseBoolean(parcel.getField(FieldType.Convert2Pdf));
            String voiceMailPath = parcel.getField(FieldType.VoiceMailPath);
            boolean includeVoiceMail = Boolean.parseBoolean(parcel.getField(FieldType.IncludeVoiceMail));

            String pdfPath = parcel.getField(FieldType.PDFPath);

            File pdfFile = null;

            String renameFile = parcel.getField(FieldType.RenameFile);

            long voiceMailSize = 0;
            // File.length() is 0 for a missing file, so a missing voice mail fails the
            // voiceMailSize > 0 checks and is never attached.
            if (!voiceMailPath.isEmpty()) {
                voiceMailSize = new File(voiceMailPath).length();
            }

            if (convertToPdf) {
                try {
                    pdfFile = new File(pdfPath);
                    if (!pdfFile.exists()) {
                        String timeStamp = parcel.getField(FieldType.TimeStamp);
                        List<String> inputFiles = parcel.getFiles();

                        // With no PDF and no usable source files, the request is moved aside with
                        // an error, and true marks it as handled.
                        if (!allFilesNonEmpty(inputFiles)) {
                            addDebugLog("doSmartphone. Expected to find pdf file:" + pdfPath + " in pdf folder or storage, and no source files found", true);
                            Log.e(logTag, "ERROR!!!! deleting CLOUD file because PDF NOT FOUND!");
                            errorMessage = String.format("%s %s", MainActivity.getString("error_pdf_not_found"), pdfPath);
                            String statusFile = copyWithErrorLog(path, "", errorMessage);
                            notifyResult(statusFile, errorMessage);
                            return true;
                        } else {
                            // Only the first parcel for a timestamp is kept; later ones with the
                            // same timestamp do not replace it. Returning false leaves the request
                            // file in place.
                            if (!attachmentParcels.containsKey(timeStamp))
                                attachmentParcels.put(timeStamp, parcel); // do not add the same timestamp twice
                            updateDestination(DestinationType.Email);
                            return false;
                        }
                    } //if (!pdfFile.exists()) {
                } catch (Exception e) {
                    addDebugLog("doEmail " + e.getMessage(), true);
                    return false;
                }
            } // if (convertToPdf) {

            // This runs after the PDF step, so a missing PDF is reported before missing
            // credentials.
            if (!isParcelComplete(parcel)) {
                errorMessage = MainActivity.getString("smtp_invalid_creds");
                String statusFile = copyWithErrorLog(path, "", errorMessage);
                notifyResult(statusFile, errorMessage);
                addDebugLog(errorMessage, true);
                return false;
            }

            String fromFullName = parcel.getField(FieldType.EmailFrom);
            // A non-numeric index throws here, before the try, and the exception reaches the
            // caller.
            SecurityType idx = SecurityType.fromValue(Integer.parseInt(parcel.getField(FieldType.SecurityTypeIdx)));

            Properties properties = new Properties();
            boolean noCloudsmtp = idx == SecurityType.None;
            if (idx == SecurityType.None) {
                properties.put("mail.smtp.host", parcel.getField(FieldType.SmtpServer));
                properties.put("mail.smtp.connectiontimeout", "16000");
                properties.put("mail.smtp.timeout", "16000");
                properties.put("mail.smtp.auth", "true");
                properties.put("mail.smtp.port", parcel.getField(FieldType.SmtpPort));
                properties.put("mail.smtp.ssl.enable", "false");
            } else {
                properties.put("mail.smtp.host", parcel.getField(FieldType.SmtpServer));
                properties.put("mail.smtp.socketFactory.port", parcel.getField(FieldType.SmtpPort));
                properties.put("mail.smtp.connectiontimeout", "16000");
                properties.put("mail.smtp.timeout", "16000");
                properties.put("mail.smtp.auth", "true");
                properties.put("mail.smtp.port", parcel.getField(FieldType.SmtpPort));

                if (idx == SecurityType.SSL) {
                    properties.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
                    properties.put("mail.smtp.ssl.enable", "true");
                } else if (idx == SecurityType.TLS) {
                    properties.put("mail.smtp.starttls.enable", "true");
                }
            } // else  if (idx == SecurityType.None) {

            final Authenticator authenticator = new javax.mail.Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(parcel.getField(FieldType.Username), parcel.getField(FieldType.Password));
                }
            };

            final Session session = Session.getInstance(properties, authenticator);
            // For "EmailM_" paths the busy indicator is not set, and only an AddressException is
            // moved aside and reported. Every other failure on these paths just returns false.
            if (!path.contains("EmailM_")) {
                MainActivity.setStatusFlag(2, true);
                setBusy(true);
            }

            Message message = new MimeMessage(session);

            try {
                message.setFrom(new InternetAddress(parcel.getField(FieldType.Username), fromFullName));
                message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(parcel.getField(FieldType.EmailTo)));
                message.setSubject(parcel.getField(FieldType.EmailSubject));

                BodyPart messageBodyPart = new MimeBodyPart();
                String mess = parcel.getField(FieldType.EmailMessage);
                messageBodyPart.setText(mess);

                Multipart multipart = new MimeMultipart();
                multipart.addBodyPart(messageBodyPart);

                List<String> inputFiles = parcel.getFiles();
                String timeStamp = parcel.getField(FieldType.TimeStamp);
                // pdfFile is non-null only when converting to PDF. When the PDF exists, the source
                // files are not attached.
                if (pdfFile != null && pdfFile.exists()) {
                    long fileTotal = pdfFile.length();
                    if (includeVoiceMail)
                        fileTotal += voiceMailSize;
                    // PDF and voice mail are measured together. With a 10,000,000-byte limit, an 8
                    // MB PDF plus 3 MB of voice mail gives 11,000,000, so the send is split into
                    // chunks instead.
                    if (fileTotal > MAX_FILE_SIZE) {
                        splitAttachments(parcel, fileTotal, MAX_FILE_SIZE, 3);
                        return false;
                    } else {
                        messageBodyPart = new MimeBodyPart();
                        String attach = pdfFile.getAbsolutePath();
                        DataSource source = new FileDataSource(attach);
                        messageBodyPart.setDataHandler(new DataHandler(source));
                        String filename = attach.substring(attach.lastIndexOf(File.separator) + 1);
                        if (!renameFile.isEmpty()) {
                            // The extension runs from the last "." in the full path and includes
                            // the dot. A path with no dot throws, and the generic catch below
                            // reports it.
                            String ext = attach.substring(attach.lastIndexOf("."));
                            filename = String.format("%s%s", renameFile, ext);
                        }
                        // MimeUtility picks B or Q encoding for non-ASCII names and returns
                        // ASCII-only names unchanged.
                        messageBodyPart.setFileName(javax.mail.internet.MimeUtility.encodeText(filename, "UTF-8", null));
                        multipart.addBodyPart(messageBodyPart);

                        if (includeVoiceMail && voiceMailSize > 0) {
                            messageBodyPart = new MimeBodyPart();
                            attach = voiceMailPath;
                            source = new FileDataSource(attach);
                            messageBodyPart.setDataHandler(new DataHandler(source));
                            filename = attach.substring(attach.lastIndexOf(File.separator) + 1);
                            if (!renameFile.isEmpty()) {
                                String ext = attach.substring(attach.lastIndexOf("."));
                                filename = String.format("%s%s", renameFile, ext);
                            }
                            messageBodyPart.setFileName(javax.mail.internet.MimeUtility.encodeText(filename, "UTF-8", null));
                            messageBodyPart.setHeader("Content-Type", source.getContentType());
                            messageBodyPart.setHeader("Content-ID", filename);
                            multipart.addBodyPart(messageBodyPart);
                        }

                    }
                } else {
                    // fileTotal is a running sum. Each file is checked only after its size has
                    // been added, so a file is attached only if it still fits with everything
                    // before it.
                    long fileTotal = 0;

                    if (includeVoiceMail && voiceMailSize > 0) {
                        messageBodyPart = new MimeBodyPart();
                        // The voice mail size is counted even when it is too large to attach, so
                        // it still uses up the limit for the files below.
                        fileTotal = voiceMailSize;
                        if (fileTotal < MAX_FILE_SIZE) {
                            String attach = voiceMailPath;
                            DataSource source = new FileDataSource(attach);
                            messageBodyPart.setDataHandler(new DataHandler(source));
                            String filename = attach.substring(attach.lastIndexOf(File.separator) + 1);
                            if (!renameFile.isEmpty()) {
                                String ext = attach.substring(attach.lastIndexOf("."));
                                filename = String.format("%s%s", renameFile, ext);
                            }
                            messageBodyPart.setFileName(javax.mail.internet.MimeUtility.encodeText(filename, "UTF-8", null));
                            messageBodyPart.setHeader("Content-Type", source.getContentType());
                            messageBodyPart.setHeader("Content-ID", filename);
                            multipart.addBodyPart(messageBodyPart);
                        }
                    }

                    for (int i = 0; i < inputFiles.size(); i++) {
                        messageBodyPart = new MimeBodyPart();
                        String attach = inputFiles.get(i);
                        File attachFile = new File(attach);
                        // Missing files are skipped and add nothing to the total.
                        if (!attachFile.exists()) {
                            addDebugLog("file not found " + attach, false);
                            continue;
                        } else
                            fileTotal += attachFile.length();

                        if (fileTotal <= MAX_FILE_SIZE) {
                            DataSource fds = new FileDataSource(attach);
                            messageBodyPart.setDataHandler(new DataHandler(fds));
                            String filenameActual = attach.substring(attach.lastIndexOf(File.separator) + 1);
                            String filename = filenameActual;
                            if (!renameFile.isEmpty()) {
                                String ext = attach.substring(attach.lastIndexOf("."));
                                // With several files the names are numbered: "Scan", the third of
                                // 3 files and ".jpg" give "Scan (3/3).jpg". The numbering follows
                                // list positions, so skipped files still use up their numbers.
                                if (inputFiles.size() > 1)
                                    filename = String.format("%s (%d/%d)%s", renameFile, i + 1, inputFiles.size(), ext);
                                else
                                    filename = String.format("%s%s", renameFile, ext);
                            }
                            messageBodyPart.setFileName(javax.mail.internet.MimeUtility.encodeText(filename, "UTF-8", null));
                            messageBodyPart.setHeader("Content-Type", fds.getContentType() + ";charset=utf-8");
                            messageBodyPart.setHeader("Content-ID", filename);
                            multipart.addBodyPart(messageBodyPart);
                        } else {
                            if (i == 0) { // the first file alone is oversized, report error
                                // For example, 12,500,000 bytes against a 10,000,000 limit reads
                                // "(12.50 MB / 10.00 MB)".
                                errorMessage = String.format(String.format("%s (%.2f MB / %.2f MB)", MainActivity.getString("error_attachment_too_large"), (float) (fileTotal / 1000000.0), (float) (MAX_FILE_SIZE / 1000000.0)));
                                String statusFile = copyWithErrorLog(path, "", errorMessage);
                                notifyResult(statusFile, errorMessage);
                                addDebugLog(errorMessage, true);
                            } else {
                                // Earlier files fit and this one does not, so the parcel is split
                                // into chunks rather than rejected.
                                splitAttachments(parcel, fileTotal, MAX_FILE_SIZE, 3);
                            }
                            return false;
                        }
                    }
                }

                message.setContent(multipart);

                Transport transport;
                // SecurityType.None uses plain "smtp". SSL and TLS both use the "smtps" transport.
                if (noCloudsmtp)
                    transport = session.getTransport("smtp");
                else
                    transport = session.getTransport("smtps");

                // A non-numeric port throws NumberFormatException here, and the generic catch
                // below reports it.
                transport.connect(parcel.getField(FieldType.SmtpServer), Integer.parseInt(parcel.getField(FieldType.SmtpPort)), parcel.getField(FieldType.Username), parcel.getField(FieldType.Password));
                transport.sendMessage(message, message.getAllRecipients());
                transport.close();

                // The request file is removed only after a successful send. If deleteWithRetry
                // throws, the shared PDF stays registered.
                if (moveFile.exists()) {
                    try {
                        deleteWithRetry(moveFile);
                        unregisterSharedPdf(path);
                    } catch (Exception e) {
                        addDebugLog("doEmail. " + e.getMessage(), true);
                    }
                }
                addDebugLog("Emailed request " + moveFile.getName(), false);

                boolean successFileDelete = deleteSharedIfReady(path, timeStamp, inputFiles, pdfPath, voiceMailPath, 3);
                if (successFileDelete)
                    addDebugLog("Email. Deleted content files", false);
                else
                    addDebugLog("Email. Did NOT delete content files", false);
                addDebugLog("doEmail end OK", false);

                return true;

            } catch (AddressException e) {
                errorMessage = e.getMessage();
                String statusFile = copyWithErrorLog(path, "", errorMessage);
                notifyResult(statusFile, errorMessage);
                addDebugLog("doEmail mex:" + (e.getMessage() == null ? "?" : e.getMessage()), true);
                result = false;
            } catch (AuthenticationFailedException e) {
                if (!path.contains("EmailM_")) {
                    errorMessage = String.format("%s %s", MainActivity.getString("smtp_connection_failed"), MainActivity.getString("smtp_invalid_creds"));
                    String statusFile = copyWithErrorLog(path, "", errorMessage);
                    notifyResult(statusFile, errorMessage);
                    addDebugLog(errorMessage, true);
                }
                result = false;
            } catch (MessagingException e) {
                if (!path.contains("EmailM_")) {
                    String additionalInfo = "";
                    if (e.getNextException() != null)
                        additionalInfo = e.getNextException().getMessage();

                    // At the retry limit the request is moved aside with the error; below it, the
                    // path is queued again for another attempt.
                    boolean retrying = isRetryLimitReached(path);
                    if (retrying) {
                        errorMessage = "doEmail mex:" + (e.getMessage() == null ? "?" : e.getMessage()) + " " + additionalInfo;
                        String statusFile = copyWithErrorLog(path, "", errorMessage);
                        notifyResult(statusFile, errorMessage);
                        addDebugLog(errorMessage, true);

                    } else {
                        emailQueue.add(path);
                    }

                    try {
                        // Both branches pause 10000 ms before returning, so the queue is not
                        // retried at once. On interrupt the flag is restored and the
                        // MessagingException is rethrown unchecked.
                        Thread.sleep(RETRY_DELAY_MS);
                    } catch (InterruptedException e1) {
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(e);
                    }
                }
                result = false;
            } catch (Exception e) {
                if (!path.contains("EmailM_")) {
                    errorMessage = e.getMessage();
                    String statusFile = copyWithErrorLog(path, "", errorMessage);
                    notifyResult(statusFile, errorMessage);
                    addDebugLog(errorMessage, true);
                }
                result = false;
            } // catch (Exception e) {
            finally {
                // This also runs on the early returns inside the try and for "EmailM_" paths, so
                // the indicator and busy state are always cleared.
                MainActivity.setStatusFlag(2, false);
                setBusy(false);
            }
            return result;
        }
        return false;
    }

    /**
     * Only the absolute path is queued, and the result is always true.
     */
    public boolean queueFile(File sourceFile) {
        cleanupQueue.add(sourceFile.getAbsolutePath());
        return true;
    }

    /**
     * Directories are emptied depth-first before they are deleted. If listFiles returns null, only
     * the item itself is tried. The result reports whether the item is gone, not whether each
     * delete call succeeded.
     */
    private boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    // If a child is a directory, recurse into it to empty it first
                    if (child.isDirectory()) {
                        deleteRecursive(child);
                    }
                    // Attempt to delete the child
                    deleteWithRetry(child);
                }
            }
        }
        // Finally attempt to delete the folder itself (only works if empty)
        deleteWithRetry(fileOrDirectory);

        // Return true ONLY if the item no longer exists
        return !fileOrDirectory.exists();
    }

    /**
     * Also removes the ".enh" and ".cm" companion files. Makes up to 10 attempts with a pause of retryDelay
     * ms between them. A file that is already absent returns true without any attempt. On
     * interrupt the flag is restored and the method throws.
     */
    private synchronized boolean deleteWithRetry(File file) {
        int retries = 10;
        while (retries-- > 0 && file.exists()) {
            try {
                String enhFileName = String.format("%s%s", file.getAbsolutePath(), ".enh");
                file.delete();
                File enhFile = new File(enhFileName);
                if (enhFile.exists()) {
                    enhFile.delete();
                }
                new File(file.getAbsolutePath() + ".cm").delete();
                if (!file.exists())
                    return true;
                Thread.sleep(retryDelay);
            } catch (InterruptedException e) {
                Log.e(logTag, String.format("Failed to delete %s %s",file.getAbsolutePath(),e.getMessage()));
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
        return !file.exists();
    }

    /**
     * Compares absolute paths case-insensitively, so key must be an absolute path to exclude
     * itself. An empty stamp is contained in every name, so any other file counts. Errors are
     * reported as "not shared", which lets deletion go ahead.
     */
    private synchronized boolean hasOtherSharedFile(String key, String stamp) {
        try {
            File fileDir = new File(cloudParcelDir);
            if (fileDir.exists()) {
                File[] files = fileDir.listFiles();
                if ((files != null) && (files.length > 0))
                    for (File file: files) {
                        String fName = file.getAbsolutePath();
                        if (!fName.equalsIgnoreCase(key) && fName.contains(stamp))
                            return true;
                    }
            }
        } catch (Exception e) {
            // ignored, treated as not shared
        }
        return false;
    }

    // Forgets the cached share state of a cloud file.
    public static boolean unregisterSharedPdf(String cloudFileName) {
        synchronized(fileLock) {
            if (fileStates.containsKey(cloudFileName)) {
                fileStates.remove(cloudFileName);
                return true;
            } else return false;
        }
    }

    /**
     * Returns false when the key is already present or the parcel is null; an existing entry is
     * never refreshed. A null or empty Convert2Pdf counts as false.
     */
    public static boolean registerSharedPdf(String cloudFileName, CloudParcel cloudParcel) {
        try {
            synchronized (fileLock) {
                if (!fileStates.containsKey(cloudFileName)) {
                    if (cloudParcel == null)
                        return false;
                    String sConvert2Pdf = cloudParcel.getField(FieldType.Convert2Pdf);
                    boolean test = (sConvert2Pdf == null || (sConvert2Pdf.isEmpty())) ? false : Boolean.parseBoolean(sConvert2Pdf);
                    String shareFileName = test ? cloudParcel.getField(FieldType.PDFPath) : "";
                    Outcome outcome = new Outcome(test, shareFileName, cloudParcel.getType() == DestinationType.PDF);
                    fileStates.put(cloudFileName, outcome);
                    return true;
                } else return false;
            }
        } catch (Exception e) {
            addDebugLog(String.format("save4IsStillSharedPdf. %s Path: %s",e.getMessage(), cloudFileName), true);
            return false;
        }
    }
    /**
     * Takes the instance monitor, then fileLock. The static methods take only fileLock, so no code
     * shown acquires them in the opposite order.
     */
    private synchronized boolean registerCloudFile(File cldFile) {
        String cname = "";
        if (!cldFile.exists()) {
            Log.e(logTag, String.format("save4IsStillSharedPdf. CloudFile NOT FOUND !!! %s", cldFile.getAbsolutePath()));
            return false;
        }
        synchronized (fileLock) {
            cname = cldFile.getAbsolutePath();
            if (!fileStates.containsKey(cname)) {
                StringBuilder cldTargetName = new StringBuilder();
                CloudParcel cp = readCloudParcel(cldFile, cldTargetName);
                if (cp == null) {
                    Log.e(logTag, String.format("save4IsStillSharedPdf. getCloudParcel NULL!!! %s", cname));
                    return false;
                }
                String sConvert2Pdf = cp.getField(FieldType.Convert2Pdf);
                boolean test = (sConvert2Pdf == null || (sConvert2Pdf.isEmpty())) ? false : Boolean.parseBoolean(sConvert2Pdf);
                String shareFileName = test ? cp.getField(FieldType.PDFPath) : "";
                Outcome outcome = new Outcome(test, shareFileName, cp.getType() == DestinationType.PDF);
                fileStates.put(cname, outcome);
                return true;
            } else return false;
        }
    }

    /**
     * Only .cld files are scanned. Each one is registered on first sight, so its cached
     * Convert2Pdf and PDFPath are used from then on. A missing folder or any exception yields
     * false, which lets the PDF be deleted.
     */
    private synchronized boolean isStillSharedPdf(String fName, String pdfName) {
        try {
            File fileDir = new File(cloudParcelDir);
            if (!fileDir.exists()) {
                return false;
            }
            File[] files = fileDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".cld");
                }
            });
            StringBuilder cldTargetName = new StringBuilder();
            if ((files == null) || (files.length <= 0))
                return false;
            for (File file: files) {
                registerCloudFile(file);
                String cname = file.getAbsolutePath();
                if (!cname.equalsIgnoreCase(fName)) {
                    synchronized (fileLock) {
                        Outcome outcome = fileStates.get(cname);
                        if (outcome != null && outcome.enabled && outcome.message.equalsIgnoreCase(pdfName)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        } catch (Exception e) {
            Log.e(logTag, String.format("isStillSharedPdf %s", e.getMessage()));
            return false;
        }
    }

    /**
     * Succeeds only if the folder exists afterwards. With an empty subfolder, only path itself is
     * checked.
     */
    private boolean createSubFolder(String path, String subfolder) {
        try {
            String mainPath = withTrailingSeparator(path) + subfolder;
            File subj = new File(mainPath);
            if (!subj.exists() && !subj.mkdirs())
                return subj.exists();
            return subj.exists();
        } catch (Exception e) {
            addDebugLog("createSubFolder. Ex:" + e.getMessage(), true);
            return false;
        }
    }

    /**
     * This acts as a move: in the finally block the source is deleted whenever destFile exists.
     * That check runs even when the transfer threw.
     */
    public static void copyFileContents(File sourceFile, File destFile) throws IOException {
        FileChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            source.transferTo(0, source.size(), destination);
        }
        finally {
            if(source != null) {
                source.close();
            }
            if(destination != null) {
                destination.close();
            }
            if (destFile.exists())
                sourceFile.delete();
        }
    }

    // Copies source to target with retries; each copy is verified against the MD5 checksum of the source.
    public synchronized static boolean copyFile2(File source, File target) {
        boolean result = false;
        boolean checkCRC = false;
        boolean created = false;
        String sourceCRC = "";
        String err = "";
        int safetyCounter = 10;
        try {
            sourceCRC = AppSettings.computeMd5(source);
            checkCRC = true;
            while (safetyCounter-- > 0) {
                try {
                    if (!target.exists()) {
                        target.createNewFile();
                    }
                    if (target.exists()) {
                        created = true;
                        break;
                    }
                } catch (Exception ex) {
                    err = String.format("copyFile. Ex:%s %s", ex.getMessage(), target.getAbsolutePath());
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(e);
                    }
                }
            }
            if (!created) {
                Log.e(logTag, err);
                return false;
            }
            FileChannel sourceChannel = null;
            FileChannel destinationChannel = null;
            safetyCounter = 10;
            while (safetyCounter-- > 0) {
                try {
                    sourceChannel = new FileInputStream(source).getChannel();
                    destinationChannel = new FileOutputStream(target).getChannel();
                    // FileOutputStream truncates the target on each attempt, so bytes left by an
                    // earlier failed attempt do not survive.
                    destinationChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
                    if (!checkCRC) {
                        result = true;
                        break;
                    }
                    String targetCrc = AppSettings.computeMd5(target);
                    // A checksum mismatch retries at once; the 500 ms pause applies only after an
                    // exception.
                    if (sourceCRC.equalsIgnoreCase(targetCrc)) {
                        result = true;
                        break;
                    }
                } catch (Exception ex) {
                    err = String.format("copyFile. Ex:%s src:%s dst:%s", ex.getMessage(), source.getAbsolutePath(), target.getAbsolutePath());
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(e);
                    }
                } finally {
                    if (sourceChannel != null)
                        try {
                            sourceChannel.close();
                            sourceChannel = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    if (destinationChannel != null)
                        try {
                            destinationChannel.close();
                            destinationChannel = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                }
            }
            if (!result)
                addDebugLog(err, true);
        } catch (IOException e) {
            return false;
        }
        return result;
    }


    /**
     * Bit 0x01 of image2pdfFlags skips copying the images and bit 0x02 skips the PDF. Sources that
     * do not exist are skipped silently. The first failure returns false, and files already copied
     * stay in place.
     */
    public synchronized boolean storeOnSmartphone(String tstamp, String imageName, List<String> imageFiles, String folder,
                                                  String pdfName, String docName, String fullPathFileName, boolean copyFullName, int image2pdfFlags) {
        String rootPath = withTrailingSeparator(storageDir);
        int retr = 10;
        if (!createSubFolder(rootPath, folder)) {
            addDebugLog("storeOnSmartphone.createSubFolder failed to create " + folder, true);
            return false;
        }
        // An empty folder puts the files directly in the root.
        String fldPart = folder.isEmpty() ? "" : withTrailingSeparator(folder);
        if ((image2pdfFlags & 0x01) == 0)
            for (String imgPathName : imageFiles) {
                File source = new File(imgPathName);
                try {
                    if (source.exists()) {
                        String targetPathName = withTrailingSeparator(rootPath) + fldPart +
                                (docName.isEmpty() ? source.getName() : String.format("%s%s", docName, ".jpg"));
                        File target = new File(targetPathName);
                        if (target.exists()) {
                            // The counter starts at 1 and stops at the first free name. Each
                            // candidate is built from the original target name, so suffixes do not
                            // stack.
                            int c = 0; // file exists, add increasing suffix...
                            while (true) {
                                targetPathName = String.format("%s%s%s(%d)%s", target.getParent(), File.separator,
                                        stripExtension(target.getName()), ++c, getExtension(target.getName()));
                                if (!new File(targetPathName).exists())
                                    break;
                            }
                            target = new File(targetPathName);
                        }
                        retr = 10;
                        // Each pass calls copyFile2, which has its own retries; passes are
                        // RAW_POLL_DELAY ms apart, at most 10 of them.
                        while (retr-- > 0 && !copyFile2(source, target)) {
                            Thread.sleep(RAW_POLL_DELAY);
                        }
                        if (!target.exists()) {
                            addDebugLog("storeOnSmartphone. Failed to move file to storage " + targetPathName, true);
                            return false;
                        }
                    }
                } catch (Exception ex) {
                    addDebugLog("storeOnSmartphone. ex:" + ex.getMessage(), true);
                    return false;
                }
            }
        // copy the generated PDF to the device storage folder
        if (((image2pdfFlags & 0x02) == 0) && (!pdfName.isEmpty())) {
            File source = new File(pdfName);
            if (source.exists()) {
                String targetPathName = withTrailingSeparator(rootPath) + fldPart + (docName.isEmpty() ? source.getName() : String.format("%s%s", docName, ".pdf"));
                File target = new File(targetPathName);
                try {
                    if (target.exists()) {
                        int c = 0; // file exists, add increasing suffix...
                        while (true) {
                            targetPathName = String.format("%s%s%s(%d)%s", target.getParent(), File.separator,
                                    stripExtension(target.getName()), ++c, getExtension(target.getName()));
                            if (!new File(targetPathName).exists())
                                break;
                        }
                        target = new File(targetPathName);
                    }
                    retr = 10;
                    while (retr-- > 0 && !copyFile2(source, target)) {
                        Thread.sleep(RAW_POLL_DELAY);
                    }
                    if (!target.exists()) {
                        addDebugLog("storeOnSmartphone. Failed to move file to storage " + targetPathName, true);
                        return false;
                    }
                } catch (Exception ex) {
                    addDebugLog("storeSharedIfReady. ex:" + ex.getMessage(), true);
                    return false;
                }
            }
        }
        // copy the original document when requested, renamed after docName if one is given
        if (copyFullName && !fullPathFileName.isEmpty()) {
            File source = new File(fullPathFileName);
            if (source.exists()) {
                String targetPathName = withTrailingSeparator(rootPath) + fldPart + source.getName();
                if (!docName.isEmpty()) {
                    // When docName is given, fullPathFileName must contain a dot. Otherwise
                    // substring(-1) throws, and this line lies outside the try below.
                    targetPathName = String.format("%s%s", docName, fullPathFileName.substring(fullPathFileName.lastIndexOf(".")));
                    targetPathName = withTrailingSeparator(rootPath) + fldPart + targetPathName;
                }
                File target = new File(targetPathName);
                try {
                    if (target.exists()) {
                        int c = 0; // file exists, add increasing suffix...
                        while (true) {
                            targetPathName = String.format("%s%s%s(%d)%s", target.getParent(), File.separator,
                                    stripExtension(target.getName()), ++c, getExtension(target.getName()));
                            if (!new File(targetPathName).exists())
                                break;
                        }
                        target = new File(targetPathName);
                    }
                    retr = 10;
                    while (retr-- > 0 && !copyFile2(source, target)) {
                        Thread.sleep(RAW_POLL_DELAY);
                    }
                    if (!target.exists()) {
                        addDebugLog("storeOnSmartphone. Failed to move file to storage " + targetPathName, true);
                        return false;
                    }
                } catch (Exception ex) {
                    addDebugLog("storeOnSmartphone. ex:" + ex.getMessage(), true);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Nothing is deleted when another file in cloudParcelDir shares the associatedFiles stamp;
     * that case returns false. Any nonzero progressFlags deletes docFile, bit 0x01 deletes the
     * images and bit 0x02 deletes the PDF. Individual delete failures are only logged and still
     * return true.
     */
    public synchronized boolean deleteSharedIfReady(String cloudFileName, String associatedFiles, List<String> imageFiles, String pdfFileName, String docFile, int progressFlags) {
        boolean result = true;
        try {
            if (!hasOtherSharedFile(cloudFileName, associatedFiles)) {
                if (progressFlags > 0) {
                    if (docFile != null && !docFile.isEmpty()) {
                        try {
                            File fDocFile = new File(docFile);
                            if (fDocFile.exists()) {
                                if (!fDocFile.delete())
                                    addDebugLog("Failed to delete file:" + docFile, false);
                            } else addDebugLog("File to delete not found " + docFile, false);
                        } catch (Exception ex) {
                            addDebugLog((("Exception delete file ") + docFile) + " ex:" + (ex.getMessage() == null ? "?" : ex.getMessage()), true);
                        }
                    }
                }
                if ((progressFlags & 0x01) > 0) {
                    // delete the image files and their .enh companions
                    for (int i = 0; i < imageFiles.size(); i++) {
                        String fileName = imageFiles.get(i);
                        String agpFileName = String.format("%s%s", fileName, ".enh");
                        try {
                            File imgFile = new File(fileName);
                            File agpFile = new File(agpFileName);
                            if (imgFile.exists()) {
                                if (!imgFile.delete())
                                    addDebugLog("Failed to delete file:" + fileName, false);
                            } else addDebugLog("File to delete not found " + fileName, false);
                            if (agpFile.exists())
                                agpFile.delete();
                            new File(fileName + ".cm").delete();
                        } catch (Exception ex) {
                            addDebugLog((("Exception delete file ") + fileName) + " ex:" + (ex.getMessage() == null ? "?" : ex.getMessage()), true);
                        }
                    }
                }
                if ((progressFlags & 0x02) > 0)
                if (!pdfFileName.isEmpty()) {
                    // delete the generated PDF unless another cloud file still shares it
                    try {
                        File pdfFile = new File(pdfFileName);
                        // Short-circuit order matters here. isStillSharedPdf runs only when the
                        // PDF exists, and deleteWithRetry runs only when no other cloud file still
                        // shares the PDF. The log line is written only when that deletion fails.
                        if (pdfFile.exists() && (!isStillSharedPdf(cloudFileName, pdfFileName) && !deleteWithRetry(pdfFile))) {
                            addDebugLog("Failed to delete PDF file: " + pdfFileName, false);
                        }
                    } catch (Exception ex) {
                        addDebugLog("Failed to delete PDF file: " + pdfFileName + " ex:" + ex.getMessage(), true);
                    }
                }
            } else {
                addDebugLog("deleteSharedIfReady failed, the files still shared, timestamp " + associatedFiles, false);
                result = false;
            }
        } catch (Exception ex) {
            addDebugLog(String.format("deleteSharedIfReady_T %s", ex.getMessage()),true);
            Log.e(logTag, String.format("deleteSharedIfReady_T %s", ex.getMessage()));
            result = false;
        }
        return result;
    }

    private String joinPath(String rootPath, String subPath) {
        // Returns "" only when both parts are empty. Otherwise a slash is always inserted, e.g.
        // ("", "x") gives "/x" and ("a", "") gives "a/".
        return (rootPath.isEmpty() && subPath.isEmpty()) ? "" : String.format("%s/%s", rootPath, subPath);
    }

    /**
     * The account is split into parts 0 and 1, and two network lookups follow. Any failure,
     * including a lookup failure, returns null.
     */
    private Triplet<String, String, String> loadAccountTuple(String fName) {
        try {
            File cf = new File(fName);
            StringBuilder tn = new StringBuilder();
            CloudParcel cloudParcel = readCloudParcel(cf, tn);
            if (cloudParcel==null)
                return null;
            String acct = cloudParcel.getField(FieldType.Account);
            String dbIp = MainActivity.decodeFolderTree(acct, 0);
            String dbHash = MainActivity.decodeFolderTree(acct, 1);
            String labelRequest = MainActivity.buildLabelRequest(dbIp, dbHash);
            String label = network.resolve(labelRequest);
            String textRequest = MainActivity.buildTextRequest(dbIp, dbHash);
            String dbText = network.resolve(textRequest);
            Triplet<String, String, String> tpl = new Triplet<String, String, String>(dbIp, dbHash, dbText, 0, false);
            tpl.setLabel(label);
            return tpl;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Uses the public IP both as the third element and as the label. Any failure returns null.
     */
    private Triplet<String, String, String> loadDbAccountTuple(String fName) {
        try {
            File cf = new File(fName);
            StringBuilder tn = new StringBuilder();
            CloudParcel cloudParcel = readCloudParcel(cf, tn);
            if (cloudParcel==null)
                return null;
            String acct = cloudParcel.getField(FieldType.Account);
            DbInfo dbInfo = new DbInfo(acct);
            String wifiName = dbInfo.getWifiName();
            String dbGuid = dbInfo.getDbGuid();
            Triplet<String, String, String> t = new Triplet<String, String, String>(wifiName, dbGuid, dbInfo.getIpPublic(), 0, false);
            t.setLabel(dbInfo.getIpPublic());
            return t;
        } catch (Exception e) {
            return null;
        }
    }
    /**
     * Returns lowercase hex, or "" when MD5 is unavailable. In that case two files compare equal,
     * because both hashes are "".
     */
    public static String computeMd5(File file) throws IOException {
        try {
            FileInputStream inputStream = new FileInputStream(file);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[4096];
            int read = 0;
            while((read = inputStream.read(buffer, 0, buffer.length)) > 0)
            {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            return toHex(md5sum);
        } catch (NoSuchAlgorithmException ex) {
            return "";
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for(byte b:bytes)
        {
            // Formatter prints a byte as unsigned two-digit lowercase hex, e.g. -1 becomes "ff"
            // and 10 becomes "0a". A 16-byte MD5 therefore gives 32 characters.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
    public static final String CONTENT_FOLDER = "SkanApp/Content";
    public static final String CONFIG_FOLDER = "SkanApp/Config";
    public static final String PDF_FOLDER = "SkanApp/PDF";
    public static final String ERR_LOG_FOLDER = "SkanApp/ErrLog";
    public static final String TEMP_FOLDER = "SkanApp/Temp";
    public static final String TESSDATA_FOLDER = "tessdata";
    public static final String THUMBNAILS_FOLDER = ".thumbnails";
    private static final Object stateLock = new Object();

    /**
     * Returns true after a finished upload, and also when a parcel missing its PDF is moved aside.
     * Every other path returns false, including those that also move the parcel with an error.
     */
    private boolean processFile(final String cloudFilePath, final boolean isOverridden) {
        addDebugLog("doUbuntu start " + cloudFilePath, false);
        // eventLock and the queues are static, so at most one parcel is processed at a time across
        // all instances.
        synchronized (eventLock) {
            final File parcelFile = new File(cloudFilePath);
            StringBuilder errorMessage = new StringBuilder();
            CloudParcel cloudParcel = readCloudParcel(parcelFile, errorMessage);
            if (cloudParcel != null) {
                if (cloudParcel == null) {
                    return false;
                } else {
                    boolean convert2Pdf = Boolean.parseBoolean(cloudParcel.getField(FieldType.Convert2Pdf));
                    String voiceMailPath = cloudParcel.getField(FieldType.VoiceMailPath);
                    boolean includeVoiceMail = Boolean.parseBoolean(cloudParcel.getField(FieldType.IncludeVoiceMail));
                    String pdfPath = cloudParcel.getField(FieldType.PDFPath);
                    String renameTo = cloudParcel.getField(FieldType.RenameFile);
                    File voiceFile = (includeVoiceMail && !voiceMailPath.isEmpty()) ? new File(voiceMailPath) : null;
                    File pdfFile = null;
                    if (convert2Pdf) {
                        pdfPath = cloudParcel.getField(FieldType.PDFPath);
                        try {
                            pdfFile = new File(pdfPath);
                            if (!pdfFile.exists()) {
                                String timeStamp = cloudParcel.getField(FieldType.TimeStamp);
                                // The PDF is not made yet but its sources exist. The parcel is
                                // parked in faxParcels under its timestamp; an earlier parcel with
                                // the same timestamp is kept, not replaced. Returning false here
                                // does not re-enqueue the file.
                                if (allFilesNonEmpty(cloudParcel.getFiles())) {
                                    if (!faxParcels.containsKey(timeStamp))
                                        faxParcels.put(timeStamp, cloudParcel);
                                    updateDestination(DestinationType.Ubuntu);
                                    return false;
                                } else {
                                    String errorMessage1 = String.format("doUbuntu. Expected to find pdf file:%s in pdf folder or storage, and no source files found", pdfPath);
                                    addDebugLog(errorMessage1, true);
                                    errorMessage = new StringBuilder();
                                    errorMessage.append(MainActivity.getString("error_pdf_not_found"));
                                    errorMessage.append(" ");
                                    errorMessage.append(pdfPath);
                                    // With no PDF and no usable sources, nothing can be uploaded.
                                    // The parcel is moved aside with the error, and true is
                                    // returned so it counts as handled.
                                    notifyResult(copyWithErrorLog(cloudFilePath, "", errorMessage.toString()), errorMessage.toString());
                                    return true;
                                }
                            }
                        } catch (Exception ex) {
                            addDebugLog("doComputer " + ex.getMessage(), true);
                            return false;
                        }
                    }
                    MultipartUploader upload = null;
                    // Computed once, so every manifest entry shares the same "today" even if
                    // midnight passes during the upload. yyyyMMdd yields eight digits, which stays
                    // below the int limit of 2147483647.
                    String todayDate = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
                    String wifiName = "";
                    String dbName = "";
                    try {
                        DbInfoUpload dbInfoUpload = new DbInfoUpload(cloudParcel.getField(FieldType.Account));
                        // An invalid account is moved aside even when isOverridden is set. The
                        // isOverridden flag only relaxes the wifi name check below.
                        if (!dbInfoUpload.isValid()) {
                            String errorMessage1 = MainActivity.getString("error_invalid_wifi_computer_names");
                            notifyResult(copyWithErrorLog(cloudFilePath, joinPath("", dbInfoUpload.getDbName()), errorMessage1), errorMessage1);
                            addDebugLog(errorMessage1, true);
                            return false;
                        }
                        wifiName = dbInfoUpload.getWifiName();
                        dbName = dbInfoUpload.getDbName();
                        String uLogin = dbInfoUpload.getULogin().toJson4();
                        String privacyJson = dbInfoUpload.getUPrivacyType().toJson5();
                        String privacyUserGroupBasesJson = "";
                        // The user group list is serialized only for privacy type id 2003;
                        // otherwise an empty string is sent.
                        if (dbInfoUpload.getUPrivacyType().getPrivacyTypeId() == 2003) {
                            privacyUserGroupBasesJson = new Gson().toJson(dbInfoUpload.getPrivacyUserGroupBases());
                        }
                        String folder = cloudParcel.getField(FieldType.Folder);
                        // A missing folder is sent as "{}", so the categories field always carries
                        // JSON object text.
                        if (folder == null || folder.isEmpty())
                            folder = "{}";
                        // With isOverridden, an empty wifi name is accepted and the IP is used
                        // instead of the host name.
                        if (!isOverridden && (wifiName.isEmpty() || !dbInfoUpload.isValid())) {
                            String errorMessage1 = MainActivity.getString("error_invalid_wifi_computer_names");
                            notifyResult(copyWithErrorLog(cloudFilePath, joinPath(wifiName, dbInfoUpload.getDbName()), errorMessage1), errorMessage1);
                            addDebugLog(errorMessage1, true);
                            return false;
                        }
                        List<String> deleteFiles = cloudParcel.getFiles();
                        String vmFileName = "";
                        if (includeVoiceMail && voiceFile != null && voiceFile.exists()) {
                            vmFileName = voiceFile.getName();
                            if (!renameTo.isEmpty()) {
                                // The extension is everything from the last dot. A name with no
                                // dot makes lastIndexOf return -1, and substring(-1) throws. That
                                // lands in the outer catch and takes the retry path.
                                vmFileName = String.format("%s%s", renameTo, vmFileName.substring(vmFileName.lastIndexOf(".")));
                            }
                        }
                        // The busy indicator and the uploading flag are cleared in the finally
                        // block on every exit, including early returns and exceptions.
                        MainActivity.setStatusFlag(8, true);
                        setBusy(true);
                        boolean useHttps = dbInfoUpload.isHasSSL();
                        String httpsPrefix = "https://";
                        String httpPrefix;
                        String urlString;
                        // The host name is used unless overridden or empty; otherwise the IP, the public one when overridden
                        String ip = isOverridden ? dbInfoUpload.getIpPublic() : dbInfoUpload.getIp();
                        if (!isOverridden && !dbInfoUpload.getHost().isEmpty()) {
                            if (dbInfoUpload.getHost().startsWith("http")) {
                                httpPrefix = "";
                                httpsPrefix = "";
                            } else {
                                httpPrefix = "http://";
                            }
                            urlString = String.format("%s%s:%s/api/%s/file/add", useHttps ? httpsPrefix : httpPrefix, dbInfoUpload.getHost(), dbInfoUpload.getPort(), "v1");
                        } else {
                            if (!ip.startsWith("http")) {
                                httpPrefix = "http://";
                            } else {
                                httpPrefix = "";
                                httpsPrefix = "";
                            }
                            urlString = String.format("%s%s:%s/api/%s/file/add", useHttps ? httpsPrefix : httpPrefix, ip, dbInfoUpload.getPort(), "v1");
                        }
                        if (convert2Pdf && pdfFile != null && pdfFile.exists()) {
                            // Upload the converted PDF instead of the content files
                            String pdfFileName = pdfFile.getName();
                            String fullName = String.format("%s%s", "", pdfFileName);
                            if (!renameTo.isEmpty()) {
                                pdfFileName = String.format("%s%s", renameTo, fullName.substring(fullName.lastIndexOf(".")));
                            }
                            addDebugLog("Ubuntu. Start uploading " + pdfFileName, false);
                            if (!pdfFile.exists()) {
                                return false;
                            }
                            upload = new MultipartUploader(urlString, StandardCharsets.UTF_8.name());
                            upload.writeTextField("request_guid", dbInfoUpload.getRequestGuid());
                            upload.writeTextField("login", uLogin);
                            upload.writeTextField("categories", folder);
                            upload.writeTextField("file_privacy", privacyJson);
                            upload.writeTextField("file_user_groups", privacyUserGroupBasesJson);
                            // The filesmd5 manifest goes out before any file part. Its order,
                            // voice mail then PDF, matches the order of the parts written below.
                            ArrayList<FileNameMd5> list = new ArrayList<>();
                            if (voiceFile != null && voiceFile.exists()) {
                                String md5 = computeMd5(voiceFile);
                                int fileDate = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(voiceFile.lastModified())));
                                int today = Integer.parseInt(todayDate);
                                list.add(new FileNameMd5(0, vmFileName, md5, voiceFile.length(), fileDate, today));
                            }
                            if (pdfFile != null && pdfFile.exists()) {
                                String md5 = computeMd5(pdfFile);
                                int fileDate = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(pdfFile.lastModified())));
                                int today = Integer.parseInt(todayDate);
                                list.add(new FileNameMd5(0, pdfFileName, md5, pdfFile.length(), fileDate, today));
                            }
                            Gson gson = new Gson();
                            upload.writeTextField("filesmd5", gson.toJson(list));  // send Field Filesmd5
                            if (voiceFile != null && voiceFile.exists()) {
                                upload.writeFile("file", voiceFile, vmFileName);
                            }
                            upload.writeFile("file", pdfFile, pdfFileName);
                            // In the PDF branch every response line is parsed as JSON. The first
                            // nonzero error id moves the parcel and stops.
                            for (String line : upload.readResponseLines()) {
                                UResponseMessage uResponseMessage = gson.fromJson(line, UResponseMessage.class);
                                if (uResponseMessage.getErrorId() != 0) {
                                    String errorMessage1 = uResponseMessage.getErrorMessage();
                                    notifyResult(copyWithErrorLog(cloudFilePath, joinPath(wifiName, dbName), errorMessage1), errorMessage1);
                                    addDebugLog(errorMessage1, true);
                                    return false;
                                }
                            }
                        } else {
                            upload = new MultipartUploader(urlString, StandardCharsets.UTF_8.name());
                            upload.writeTextField("request_guid", dbInfoUpload.getRequestGuid());
                            upload.writeTextField("login", uLogin);
                            upload.writeTextField("categories", folder);
                            upload.writeTextField("file_privacy", privacyJson);
                            upload.writeTextField("file_user_groups", privacyUserGroupBasesJson);
                            ArrayList<FileNameMd5> list = new ArrayList<>();
                            if (voiceFile != null && voiceFile.exists()) {
                                String md5 = computeMd5(voiceFile);
                                int fileDate = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(voiceFile.lastModified())));
                                int today = Integer.parseInt(todayDate);
                                list.add(new FileNameMd5(0, vmFileName, md5, voiceFile.length(), fileDate, today));
                            }
                            // Content files missing on disk are left out of the manifest, but the
                            // rename index i still counts them, so names match the second loop.
                            // With renameTo "Scan" and a.jpg, b.jpg, c.jpg they become Scan.jpg,
                            // Scan(1).jpg, Scan(2).jpg; if b.jpg is missing, c.jpg is still
                            // Scan(2).jpg.
                            for (int i = 0; i < deleteFiles.size(); i++) {
                                File file = new File(deleteFiles.get(i));
                                String fileName = file.getName();
                                if (!file.exists()) {
                                    continue;
                                }
                                if (!renameTo.isEmpty()) {
                                    String ext = fileName.substring(fileName.lastIndexOf("."));
                                    fileName = i == 0 ? String.format("%s%s", renameTo, ext) : String.format("%s(%d)%s", renameTo, i, ext);
                                }
                                String md5 = computeMd5(file);
                                int fileDate = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(file.lastModified())));
                                int today = Integer.parseInt(todayDate);
                                list.add(new FileNameMd5(0, fileName, md5, file.length(), fileDate, today));
                            }
                            Gson gson = new Gson();
                            upload.writeTextField("filesmd5", gson.toJson(list));  // send Field Filesmd5
                            if (voiceFile != null && voiceFile.exists()) {
                                upload.writeFile("file", voiceFile, vmFileName);
                            }
                            // Parts must be written in the same order and under the same names as
                            // the filesmd5 manifest above: voice mail first, then content files. A
                            // missing file is logged and gets no part.
                            for (int i = 0; i < deleteFiles.size(); i++) {
                                File file = new File(deleteFiles.get(i));
                                String fileName = file.getName();
                                addDebugLog("Ubuntu. Start uploading " + fileName, false);
                                if (!file.exists()) {
                                    addDebugLog("Ubuntu file to upload not found: " + file.getAbsolutePath(), true);
                                } else {
                                    if (!renameTo.isEmpty()) {
                                        String ext = fileName.substring(fileName.lastIndexOf("."));
                                        fileName = i == 0 ? String.format("%s%s", renameTo, ext) : String.format("%s(%d)%s", renameTo, i, ext);
                                    }
                                    upload.writeFile("file", file, fileName);
                                }
                            }
                            // Lines without "error_id" are skipped before parsing. The first
                            // nonzero error id moves the parcel aside and returns false.
                            for (String line : upload.readResponseLines()) {
                                if (!line.contains("error_id")) {
                                    continue;
                                }
                                UResponseMessage uResponseMessage = gson.fromJson(line, UResponseMessage.class);
                                if (uResponseMessage.getErrorId() != 0) {
                                    String errorMessage1 = uResponseMessage.getErrorMessage();
                                    notifyResult(copyWithErrorLog(cloudFilePath, joinPath(wifiName, dbName), errorMessage1), errorMessage1);
                                    addDebugLog(errorMessage1, true);
                                    return false;
                                }
                            }
                        }
                        updateDestination(DestinationType.Ubuntu);
                        MainActivity.setStatusFlag(8, false);
                        setBusy(false);
                        // A failure to delete or dequeue the parcel is only logged; the upload
                        // still counts as done.
                        if (parcelFile.exists()) {
                            try {
                                deleteWithRetry(parcelFile);
                                unregisterSharedPdf(cloudFilePath);
                            } catch (Exception ex) {
                                addDebugLog("doUbuntu.. " + ex.getMessage(), true);
                            }
                        }
                        String timeStamp = cloudParcel.getField(FieldType.TimeStamp);
                        // Whether the content files are deleted is only logged and does not change
                        // the result.
                        if (deleteSharedIfReady(cloudFilePath, timeStamp, deleteFiles, pdfPath, voiceMailPath, 3)) {
                            addDebugLog("Ubuntu. Deleted content files", false);
                        } else {
                            addDebugLog("Ubuntu. Did NOT delete content files", false);
                        }
                        return true;
                    } catch (Exception ex) {
                        // Once retries for this path are exhausted, the parcel is moved aside with
                        // the exception text. Until then it sleeps and is queued again. The sleep
                        // is in milliseconds, so a retryDelay of 500 waits 5000 ms, and it waits
                        // while still holding eventLock.
                        if (isRetryLimitReached(cloudFilePath)) {
                            String errorMessage1 = "Computer ex: " + (ex.getMessage() == null ? "null" : ex.getMessage());
                            notifyResult(copyWithErrorLog(cloudFilePath, joinPath(wifiName, dbName), errorMessage1), errorMessage1);
                            addDebugLog(errorMessage1, true);
                        } else {
                            // Wait before putting the file back in the queue for another try
                            try {
                                Thread.sleep(retryDelay * 10);
                            } catch (InterruptedException ie) {
                                Thread.currentThread().interrupt();
                                throw new RuntimeException(ie);
                            }
                            // Re-enqueue only when the path is absent, so one parcel never sits in
                            // the queue twice.
                            if (!ubuntuQueue.contains(cloudFilePath)) {
                                addToUbuntuQueue(cloudFilePath, false);
                            }
                        }
                        return false;
                    } finally {
                        if (upload != null) {
                            // Errors from closing the connection are swallowed, so they cannot
                            // replace the return value or the exception already being handled.
                            try {
                                upload.closeConnection();
                            } catch (Exception ignored) {
                            }
                        }
                        MainActivity.setStatusFlag(8, false);
                        setBusy(false);
                    }
                }
            } else {
                // readCloudParcel filled errorMessage, and that text goes with the moved parcel
                // and the notification.
                Log.e(logTag, String.format("doUbuntu. getCloudParcel NULL!!! %s", cloudFilePath));
                notifyResult(copyWithErrorLog(cloudFilePath, "", errorMessage.toString()), errorMessage.toString());
            }
            return false;
        }
    }
	public static final int FLAG_THIRTY_TWO = 32;
	public static final int FLAG_SIXTEEN = 16;

	/**
	 * Returns true only after every upload succeeds and the parcel has been handled. It returns
	 * false when the parcel is deferred, requeued or moved as failed. The static LOCK is held for
	 * the whole run, so two parcels never upload at once.
	 */
	private boolean processComputer(String path) {
		try {
			addDebugLog("doComputer start " + path, false);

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

										addDebugLog(msg, true);

										String errormsg2 = String.format("%s %s", MainActivity.getString("error_pdf_not_found"), pdfPath);
										notifyResult(copyWithErrorLog(path, "", errormsg2), errormsg2);
										return true;
									}
								}
							} catch (Exception ex) {
								addDebugLog(String.format("doComputer %s", ex.getMessage()), true);
								return false;
							}
						}

						String account = "";
						String pswd = "";
						try {
							String accountSetting = cloudParcel.getField(FieldType.Account);
							account = MainActivity.decodeFolderTree(accountSetting, 0);
							pswd = MainActivity.decodeFolderTree(accountSetting, 1);
							String proxyName = MainActivity.getComputerKey(account, pswd);
							String remoteServer = this.network.getServerAddress(proxyName);
							String folder = cloudParcel.getField(FieldType.Folder);

							// An empty account or password cannot connect, so the parcel is moved
							// with the joined name and the error is reported.
							if (account.isEmpty() || pswd.isEmpty()) {
								// Assert: Validation fails
								errorText = MainActivity.getString("error_invalid_wifi_computer_names");
								notifyResult(copyWithErrorLog(path, joinPath(account, pswd), errorText), errorText);
								addDebugLog(errorText, true);
								return false;
							}

							// A mobile connection never takes the direct path, even when
							// isConnected is true.
							if (this.network != null
								&& this.network.checkEntry(
									account,
									pswd) && this.network.getNetworkType() != Go2GetNetwork.NetworkType.MOBILE) {
								// Allowed
							} else {
								// On Wi-Fi with a matching current account and no proxy yet, a
								// proxy is created before the reachability check below.
								if (this.network != null && this.network.getNetworkType() == Go2GetNetwork.NetworkType.WIFI && account.equalsIgnoreCase(this.network.getWifiName()) && !this.network.hasProxy(account)) {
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

								addDebugLog("Computer. Start uploading voice file " + upName, false);

								StringBuilder error1 = new StringBuilder();

								if (this.network.uploadFile(account, pswd, remoteServer, fullName, voiceMailTemp.getAbsolutePath(), error1) == null) {
									errorText = joinPath(account, pswd);
									notifyResult(copyWithErrorLog(path, errorText, error1.toString()), error1.toString());
									addDebugLog(error1.toString(), true);
									return false;
								}
							}

							File upFile;

							// The finally block clears these flags on every exit after this point,
							// including the early returns.
							MainActivity.setStatusFlag(4, true);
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

								addDebugLog("Computer. Start uploading " + upName, false);

								StringBuilder error1 = new StringBuilder();

								if (this.network.uploadFile(account, pswd, remoteServer, fullName, upFile.getAbsolutePath(), error1) == null) {
									notifyResult(copyWithErrorLog(path, joinPath(account, pswd), error1.toString()), error1.toString());
									addDebugLog(error1.toString(), true);
									return false;
								}

								updateDestination(DestinationType.Computer);
							} else {
								// A missing source file is logged and skipped. Only a failed
								// upload stops the loop and moves the parcel.
								for (int i = 0; i < toUpload.size(); i++) {
									upFile = new File(toUpload.get(i));
									String upName = upFile.getName();
									addDebugLog("Computer. Start uploading " + upName, false);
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
											notifyResult(copyWithErrorLog(path, joinPath(account, pswd), error1.toString()), error1.toString());
											addDebugLog(error1.toString(), true);

											return false;
										}
									} else {
										addDebugLog("Computer file to upload not found: " + upFile.getAbsolutePath(), true);
									}
								}

								updateDestination(DestinationType.Computer);
							}

							MainActivity.setStatusFlag(4, false);
							setBusy(false);

							if (file.exists()) {
								try {
									deleteWithRetry(file);
									unregisterSharedPdf(path);
								} catch (Exception ex) {
									addDebugLog("doComputer.. " + ex.getMessage(), true);
								}
							}

							if (deleteSharedIfReady(path, cloudParcel.getField(FieldType.TimeStamp), toUpload, pdfPath, voiceMailPath, 3)) {
								addDebugLog("Computer. Deleted content files", false);
							} else {
								addDebugLog("Computer. Did NOT delete content files", false);
							}

							return true;
						} catch (Exception ex) {
							// After maxRetries counted failures the parcel is moved as failed.
							// Until then the thread sleeps for retryDelay times ten milliseconds
							// (retryDelay 500 gives 5000 ms) and the path is queued again.
							if (isRetryLimitReached(path)) {
								errorText = String.format("Computer ex: %s", (ex.getMessage() == null ? "null" : ex.getMessage()));
								notifyResult(copyWithErrorLog(path, joinPath(account, pswd), errorText), errorText);
								addDebugLog(errorText, true);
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
							MainActivity.setStatusFlag(4, false);
							setBusy(false);
						}

					}
					return false;
				} else {
					Log.e(logTag, String.format("doComputer. getCloudParcel NULL!!! %s", path));
					notifyResult(copyWithErrorLog(path, "", error.toString()), error.toString());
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
	 * Throws an unchecked Throwable as it is and wraps a checked one.
	 */
	private static RuntimeException rethrow(Throwable cause) {
		if (cause instanceof RuntimeException) throw (RuntimeException) cause;
		if (cause instanceof Error) throw (Error) cause;
		return new RuntimeException(cause);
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
			progressListener.broadcastWarning(targetPath, message);
		}
	}

	private void notifyStep(boolean show, String taskTag, String message, int i1, Object object1) {
		if (progressListener != null) {
			progressListener.broadcastHostConnectionChanged(show, taskTag, message, i1, object1);
		}
	}

	private void notifyCode(int code, String message) {
		if (progressListener != null) {
			progressListener.broadcastOCRStatus(code, message);
		}
	}

	private void notifyStatus(int code, String message) {
		if (progressListener != null) {
			progressListener.broadcastPushMessageStatus(code, message);
		}
	}

	private void notifyFlagged(boolean flag, String message) {
		if (progressListener != null) {
			progressListener.broadcastOCRPendingStatus(flag, message);
		}
	}

	private void setBusy(boolean flag) {
		if (progressListener != null) {
			progressListener.onDestinationStatusChange(flag);
		}
	}

	private void notifyAlert(boolean alert, String message) {
		if (progressListener != null) {
			progressListener.broadcastVerifySmtpConnection(alert, message);
		}
	}
    /**
     * These deques are thread-safe. The HashMaps below are not; each is touched only under its own
     * lock here (archiveParcels under cloudLock, smartphoneParcels under smartphoneLock).
     */
    private static LinkedBlockingDeque<Boolean> booleanQueue = new LinkedBlockingDeque<Boolean>(); // 64


    // ---------- SDCard ----------
    private boolean uploadFromSDCard( Context ctx, String path, StringBuilder error)
    {
        // The lock is held for the whole upload, including the retry sleep in the catch block, so
        // other SD card uploads wait until this one finishes.
        synchronized (cloudLock) {
            addDebugLog("doSDCard start " + path, false);
            File file = new File(path);
            // A parcel file that no longer exists is neither moved nor reported; the method just
            // returns false.
            if (!file.exists()) {
                Log.e(logTag, String.format("doSDCard. getCloudParcel NULL!!! %s C:%d", path, computerRetries));
                return false;
            }
            StringBuilder parseError = new StringBuilder();
            // Get the transfer details
            CloudParcel cp = readCloudParcel(file, parseError);
            // A parcel that cannot be parsed is moved aside with the parse error and reported, so
            // it is not read again.
            if (cp == null) {
                Log.e(logTag, String.format("doSDCard. getCloudParcel NULL!!! %s", path));
                String status = copyWithErrorLog(path, "", parseError.toString());
                notifyResult(status, parseError.toString());
                return false;
            }
            String pdf = "", voiceMail = "", renameFile = "";
            File voiceMailFile = null, pdfFile = null;
            String error2Notify = "";
            if (cp != null) {
                boolean convert2Pdf = Boolean.parseBoolean(cp.getField(FieldType.Convert2Pdf));
                voiceMail = cp.getField(FieldType.VoiceMailPath);
                boolean includeVoiceMail = Boolean.parseBoolean(cp.getField(FieldType.IncludeVoiceMail));
                pdf = cp.getField(FieldType.PDFPath);
                renameFile = cp.getField(FieldType.RenameFile);
                if (includeVoiceMail && !voiceMail.isEmpty())
                    voiceMailFile = new File(voiceMail);
                if (convert2Pdf) {
                    // first send pdf
                    pdf = cp.getField(FieldType.PDFPath);
                    try {
                        pdfFile = new File(pdf);
                        // If the PDF is not there yet but every source file is present and
                        // non-empty, the parcel is kept and the task is left for later. Its file
                        // is not moved.
                        if (!pdfFile.exists()) {
                            String tstamp = cp.getField(FieldType.TimeStamp);
                            // before failing the transfer check whether the source files exist, in which case the task is left for later
                            boolean allFilesFound = allFilesNonEmpty(cp.getFiles());
                            if (allFilesFound) {
                                if (!archiveParcels.containsKey(tstamp)) {
                                    archiveParcels.put(tstamp, cp);
                                }
                                updateDestination(DestinationType.SDCard);
                                return false;
                            } else {
                                addDebugLog("doSDCard. Expected to find pdf file:" + pdf + " in pdf folder or storage, and no source files found", true);
                                error2Notify = MainActivity.getString("error_pdf_not_found") + " " + ((renameFile.isEmpty() ? "" : String.format("(%s)", renameFile))) + " " + pdf;
                                String status = copyWithErrorLog(path, "", error2Notify);
                                notifyResult(status, error2Notify);
                                // True here means the parcel was consumed (moved aside and
                                // reported), not that anything was stored.
                                return true;
                            }
                        }

                    } catch (Exception ex) {
                        addDebugLog("doSDCard " + ex.getMessage(), true);
                        return false;
                    }
                }
                // errors raised on purpose below are reported to the user; any other failure retries the transfer later
                boolean notifyError = false;
                try {
                    String desiredFolder = cp.getField(FieldType.Account);

                    if (!(desiredFolder == null || desiredFolder.equals(""))) {

                        Uri desired = Uri.parse(desiredFolder);
                        List<String> segs = desired.getPathSegments();
                        // this is an encoded desired folder path
                        String desiredId = desired.getLastPathSegment();


                        // match the volume of the desired folder against the selected SD card roots
                        String[] sdRootRaw = getExtSdCardPaths();
                        boolean hasSdRoot = sdRootRaw != null && sdRootRaw.length > 0;
                        // try to find if the desired root is present in the user selected root
                        boolean foundInUserSelection = false;
                        for (String s : sdRootRaw) {
                            Uri u = Uri.parse(s);
                            List<String> seg = u.getPathSegments();
                            String userSelRoot = u.getLastPathSegment();
                            String userSelRootId = getVolumeId(userSelRoot);
                            String desiredIdRoot = getVolumeId(desiredId);
                            // Volume ids are compared ignoring case.
                            if (userSelRootId.equalsIgnoreCase(desiredIdRoot))
                                foundInUserSelection = true;
                        }

                        // if desiredId starts with primary, is found in the user selected trees or no SD card root is selected then we can transfer the file
                        if (desiredId.startsWith("primary") || foundInUserSelection || !hasSdRoot) {
                            List<String> backupFiles = cp.getFiles();
                            // if a voice mail exists save it first
                            if (includeVoiceMail && voiceMailFile != null && voiceMailFile.exists()) {
                                StringBuilder err = new StringBuilder();
                                boolean storedSDCard = saveFileToSaf(ctx, desiredFolder, voiceMailFile.getAbsolutePath(), renameFile, err);
                                if (!storedSDCard) {
                                    addDebugLog(err.toString(), true);
                                    notifyError = true;
                                    throw new Exception(String.format("%s %s", err.toString(), voiceMailFile.getName()));
                                }
                            }
                            MainActivity.setStatusFlag(256, true);
                            setBusy(true);
                            // report the destination folder to the caller
                            error.append(desiredFolder);

                            // save pdf, otherwise the content files
                            if (convert2Pdf && pdfFile != null && pdfFile.exists()) {
                                addDebugLog("SDCard. Start uploading " + pdfFile.getName(), false);
                                StringBuilder err = new StringBuilder();
                                boolean storedSDCard = saveFileToSaf(ctx, desiredFolder, pdfFile.getAbsolutePath(), renameFile, err);
                                if (!storedSDCard) {
                                    addDebugLog(err.toString(), true);
                                    notifyError = true;
                                    addDebugLog("SDCard Exception file:" + pdfFile.getName(), false);
                                    throw new Exception(String.format("%s %s", err.toString(), pdfFile.getName()));
                                }
                            } else {
                                for (String fileStr : backupFiles) {
                                    File backFile = new File(fileStr);
                                    addDebugLog("SDCard. Start uploading " + backFile.getName(), false);
                                    if (backFile.exists()) {
                                        StringBuilder err = new StringBuilder();
                                        boolean storedSDCard = saveFileToSaf(ctx, desiredFolder, backFile.getAbsolutePath(), renameFile, err);
                                        if (!storedSDCard) {
                                            addDebugLog(err.toString(), true);
                                            notifyError = true;
                                            addDebugLog("SDCard Exception file:" + backFile.getName(), true);
                                            throw new Exception(String.format("%s %s", err.toString(), backFile.getName()));
                                        }
                                    } else {
                                        addDebugLog("SDCard file to upload not found: " + backFile.getAbsolutePath(), true);
                                    }
                                }

                                updateDestination(DestinationType.SDCard);
                            }

                            MainActivity.setStatusFlag(256, false);
                            setBusy(false);

                            // delete json file
                            if (file.exists()) {
                                try {
                                    deleteWithRetry(file);
                                    unregisterSharedPdf(path);
                                } catch (Exception ex) {
                                    addDebugLog("doSDCard. " + ex.getMessage(), true);
                                }
                            }
                            if (deleteSharedIfReady(path, cp.getField(FieldType.TimeStamp), backupFiles, pdf, voiceMail, 1 | 2)) {
                                addDebugLog("SDCard. Deleted content files", false);
                            } else {
                                addDebugLog("SDCard. Did NOT delete content files", false);
                            }
                        } else {
                            // The message gives the expected volume, the current card and the
                            // target folder, each on its own line.
                            notifyError = true;
                            error2Notify = String.format("%s %s%s%s %s%s%s %s", MainActivity.getString("error_expected_sdcard"),
                                    getVolumeId(desiredId), System.getProperty("line.separator"),
                                    MainActivity.getString("error_current_sdcard"), getCurrentSdCardId(),
                                    System.getProperty("line.separator"), MainActivity.getString("target_folder"), Uri.decode(desiredId));
                            throw new Exception(error2Notify);
                        }
                    } else {
                        addDebugLog("SDCard ERROR empty folder ID!", false);
                        notifyError = true;
                        throw new Exception(String.format("%s: %s %s", MainActivity.getString("error_invalid_dest_folder"), desiredFolder, ((renameFile.isEmpty() ? "" : String.format("(%s)", renameFile)))));
                    }

                    return true;
                } catch (Exception ex) {
                    if (notifyError) {
                        error2Notify = ex.getMessage() != null ? ex.getMessage() : "null";
                        String status = copyWithErrorLog(path, "", error2Notify);
                        notifyResult(status, error2Notify);
                        addDebugLog(error2Notify, true);
                    } else {
                        try {
                            // The wait is ten times retryDelay; with a retryDelay of 500 that is 5
                            // seconds.
                            Thread.sleep(retryDelay * 10);
                        } catch (InterruptedException ie) {
                            // Restore the interrupt status before rethrowing, so callers further
                            // up can still see it.
                            Thread.currentThread().interrupt();
                            throw new RuntimeException(ie);
                        }
                        // The contains check keeps a path from being queued twice.
                        if (!sdCardQueue.contains(path))
                            sdCardQueue.add(path);
                    }
                    return false;
                } finally {
                    MainActivity.setStatusFlag(256, false);
                    setBusy(false);
                }
            }
            return false;
        }
   }

   // ---------- Smartphone ----------
   private boolean uploadFromSmartphone(String path) {
       // This lock is separate from cloudLock, so a smartphone store can run at the same time as
       // an SD card upload.
       synchronized(smartphoneLock) {
           File file = new File(path);
           if (!file.exists()) {
               Log.e(logTag, String.format("doSmartphone. file not found NULL!!! %s C:%d", path, emailRetries));
               return false;
           }
           StringBuilder error = new StringBuilder();
           // Get the transfer details
           CloudParcel cp = readCloudParcel(file, error);
           if (cp == null) {
               Log.e(logTag, String.format("doSmartphone. getCloudParcel NULL!!! %s C:%d", path, emailRetries));
               String status = copyWithErrorLog(path, "", error.toString());
               notifyResult(status, error.toString());
               return false;
           }
           String pdf = "", voiceMail = "", renameFile = "";
           File pdfFile = null;
           if (cp != null) {
               boolean convert2Pdf = Boolean.parseBoolean(cp.getField(FieldType.Convert2Pdf));
               voiceMail = cp.getField(FieldType.VoiceMailPath);
               boolean includeVoiceMail = Boolean.parseBoolean(cp.getField(FieldType.IncludeVoiceMail));
               boolean DeleteJPEGsUponConvert2PDF = Boolean.parseBoolean(cp.getField(FieldType.DeleteJPEGsUponConvert2PDF));
               renameFile = cp.getField(FieldType.RenameFile);
               if (convert2Pdf) {
                   // first use pdf
                   pdf = cp.getField(FieldType.PDFPath);
                   try {
                       pdfFile = new File(pdf);
                       // A PDF that is still being copied into the target folder counts as
                       // present.
                       if (!pdfFile.exists() && !hasPendingCopy(pdfFile, withTrailingSeparator(cp.getField(FieldType.Folder)))) {
                           String tstamp = cp.getField(FieldType.TimeStamp);
                           // before failing the transfer check whether the pdf or the source files can still be found
                           boolean found = hasPdfCloudFile(pdfFile) || allFilesNonEmpty(cp.getFiles());
                           if (found) {
                               if (!smartphoneParcels.containsKey(tstamp)) {
                                   smartphoneParcels.put(tstamp, cp);
                               }
                               updateDestination(DestinationType.Smartphone);
                               return false;
                           }
                           else {
                               addDebugLog("doSmartphone. Expected to find pdf file:" + pdf + " in pdf folder or storage, and no source files found", true);
                               String error2Notify = MainActivity.getString("error_pdf_not_found") + " " + ((renameFile.isEmpty() ? "" : String.format("(%s)", renameFile))) + " " + pdf;
                               String status = copyWithErrorLog(path, "", error2Notify);
                               notifyResult(status, error2Notify);
                               return true;
                           }
                       }
                   } catch (Exception ex) {
                       // Unlike the SD card path, an exception while checking for the PDF queues
                       // the path again.
                       addDebugLog("doSmartphone. " + ex.getMessage(), true);
                       if (!smartphoneQueue.contains(path))
                           smartphoneQueue.add(path);
                       return false;
                   }
               }

               // save files in the smartphone
               try {
                   // The non-short-circuit & gives the same result as && here. The flag is 1 only
                   // when converting and deleting the JPEGs are both requested.
                   int flags = (convert2Pdf & DeleteJPEGsUponConvert2PDF) ? 1 : 0;
                   // The sleep is inside the try, so an interrupt lands in the catch and the path
                   // is queued again.
                   Thread.sleep(retryDelay);
                   List<String> backupFiles = cp.getFiles();
                   MainActivity.setStatusFlag(1, true);
                   setBusy(true);
                   boolean stored = storeOnSmartphone(path, cp.getField(FieldType.TimeStamp), backupFiles, withTrailingSeparator(cp.getField(FieldType.Folder)), pdf, renameFile, voiceMail, includeVoiceMail, flags);
                   if (stored) {
                       // A successful store asks for the storage thumbnails to be refreshed.
                       addDebugLog("Smartphone. Stored content files", false);
                       enqueueFlag(1);
                   }
                   else {
                       addDebugLog("Smartphone. Did NOT Store content files", false);
                   }
                   MainActivity.setStatusFlag(1, false);
                   setBusy(false);
                   // delete json file
                   deleteWithRetry(file);
                   unregisterSharedPdf(path);
                   if (deleteSharedIfReady(path, cp.getField(FieldType.TimeStamp), backupFiles, pdf, voiceMail, 1 | 2)) {
                       addDebugLog("Smartphone. Deleted content files", false);
                   } else {
                       addDebugLog("Smartphone. Did NOT delete content files", false);
                   }
                   return true;
               } catch (Exception ex) {
                   addDebugLog("doSmartphone.. " + ex.getMessage(), true);
                   if (!smartphoneQueue.contains(path))
                       smartphoneQueue.add(path);
               } finally {
                   MainActivity.setStatusFlag(1, false);
                   setBusy(false);
               }
           }
           // Reached after the catch above. The path is usually queued already, and the contains
           // check stops a second entry.
           addDebugLog("doSmartphone. cp == null", false);
           if (!smartphoneQueue.contains(path))
               smartphoneQueue.add(path);
           return false;
       }
   }

    private boolean transferUri(Uri uri, Uri targetRoot, int bufferSize) {
        return false;
    }


    private double toRadians(double degrees) {
        // For example, 180 degrees gives π.
        return degrees * Math.PI / 180;
    }

    private long msToNanos(int milliseconds) {
        // Cast to long before multiplying, so the product does not overflow int. For example,
        // 50000 ms is 50,000,000,000 ns, which is above the int maximum of 2,147,483,647.
        return (long)milliseconds * 1000000L;
    }

    public void setRetryEnabled(boolean arg) {

    }

    /**
     * Looks up the language by code and makes sure its data is present. It returns true if the
     * file already exists and is verified, or once it has been downloaded. On an exception it sets
     * rv[0] to 256 (unknown host), 512 (other I/O) or 1024 (security), and appends the message to
     * sb.
     */
    private boolean downloadOcrData(String tag, int[]rv, StringBuilder sb) {
        // lock3 is static, so only one OCR download runs at a time across all instances and
        // threads.
        synchronized(lock3) {
            String mDirectory = getTessDataDir();

            MainActivity.setStatusFlag(16,true);
            setBusy(true);

            for (OCRLanguage ss : MainActivity.mOCRLanguages) {
                if (ss.getName().equalsIgnoreCase(tag)) {
                    String path = String.format("%s%s", mDirectory, ss.getFileName());
                    File mFile = new File(path);

                    if (mFile.exists() && isVerified(ss.getCode())) return true;

                    // we need to download lang data
                    HttpURLConnection con = null;
                    URL url = null;
                    // Stays true on every path except a successful addLanguage, so finally deletes
                    // the main file after any failure, including the early returns inside the try.
                    boolean mustdelete = true;

                    try {
                        // clear any earlier verification of this language
                        removeVerified(ss.getCode());

                        if (ss.getCode().equalsIgnoreCase("hin")) {
                            // this language has extra files to download
                            for (String f : new String[]{"hin.cube.bigrams","hin.cube.fold","hin.cube.lm","hin.cube.nn","hin.cube.params","hin.cube.word-freq","hin.tesseract_cube.nn"}) {
                                String path2 = String.format("%s%s", mDirectory, f);

                                // Extra files that already exist are kept without checking. Only
                                // the main file is downloaded again on each attempt.
                                if (new File(path2).exists()) {
                                    continue;
                                }

                                String s2 = String.format("%s%s", OCRLanguage.getUrlAlt(), f);
                                url = new URL(s2);
                                con = (HttpURLConnection) url.openConnection();

                                // now download the file
                                boolean b = downloadFile(null, url, con, path2, f);

                                // con is reused on the next iteration, so each connection is
                                // closed here. Nulling it keeps finally from disconnecting it a
                                // second time.
                                if (con != null) {con.disconnect();con = null;}

                                if (!b) {
                                    addDebugLog(String.format("doOCRDownload. failed to download hindi %s ", f),true);
                                    OCRLanguage.onFailure();
                                    return false;
                                }
                            }
                        } else if (ss.getCode().equalsIgnoreCase("ara")) {
                            // this language has extra files to download
                            for (String f : new String[]{"ara.cube.bigrams","ara.cube.fold","ara.cube.lm","ara.cube.nn","ara.cube.params","ara.cube.word-freq","ara.cube.size"}) {
                                String path2 = String.format("%s%s", mDirectory, f);

                                if (new File(path2).exists()) {
                                    continue;
                                }

                                String s2 = String.format("%s%s", OCRLanguage.getUrlAlt(), f);
                                url = new URL(s2);
                                con = (HttpURLConnection) url.openConnection();

                                // now download the file
                                boolean b = downloadFile(null, url, con, path2, f);

                                if (con != null) {con.disconnect();con = null;}

                                if (!b) {
                                    addDebugLog(String.format("doOCRDownload. failed to download arabic %s ", f),true);
                                    OCRLanguage.onFailure();
                                    return false;
                                }
                            }
                        }

                        // The main file exists but is not verified, so it is removed before a
                        // fresh copy is fetched.
                        if (mFile.exists()) deleteWithRetry(mFile);

                        String s2 = String.format("%s%s", OCRLanguage.getUrlAlt(), ss.getFileName());
                        url = new URL(s2);
                        con = (HttpURLConnection) url.openConnection();

                        // now download / refresh target file
                        if (!downloadFile(null, url, con, path, ss.getFileName())) {
                            addDebugLog(String.format("doOCRDownload. failed to download %s ", path),true);
                            OCRLanguage.onFailure();
                            return false;
                        }

                        // OCR download successfully
                        Log.d(logTag,"downloaded OCR "+ss.getName());

                        // keep the file only if the language could be added
                        mustdelete = !addLanguage(ss.getCode());

                        // Success resets OCRLanguage, while every failure path calls advance
                        // instead.
                        OCRLanguage.onSuccess();

                        return true;
                    } catch (MalformedURLException e) {
                        String s = "Malformed URL error: "+e.getMessage();
                        addDebugLog(s,false);
                        sb.append(s);
                        OCRLanguage.onFailure();
                        Log.e(logTag,s);
                    } catch (java.net.UnknownHostException e) {
                        rv[0] = 256;
                        // url is still null if the failure came before any URL was built, so an
                        // empty string is shown.
                        String s = String.format("I/O error: %s (%s)", e.getMessage(), url == null ? "" : url);
                        addDebugLog(s,false);
                        sb.append(s);
                        Log.e(logTag,s);
                        OCRLanguage.onFailure();
                    } catch (java.io.IOException e) {
                        rv[0] = 512;
                        String s = String.format("I/O error: %s (%s)", e.getMessage(), url == null ? "" : url);
                        addDebugLog(s,false);
                        sb.append(s);
                        Log.e(logTag,s);
                        OCRLanguage.onFailure();
                    } catch (SecurityException e) {
                        rv[0] = 1024;
                        String s = "Security error:"+e.getMessage();
                        addDebugLog(s,false);
                        sb.append(s);
                        Log.e(logTag,s);
                        OCRLanguage.onFailure();
                    } catch (Exception e) {
                        String s = "downloadOcrTrainingDataIfMissing. "+e.getMessage();
                        addDebugLog(s,true);
                        sb.append(s);
                        Log.e(logTag,s);
                        OCRLanguage.onFailure();
                    } finally {
                        // This finally block also runs on the success return, so every attempt,
                        // successful or not, waits SHORT_DELAY (5000 ms) while still holding
                        // lock3.
                        if (con != null)con.disconnect();
                        if (mustdelete && mFile.exists()) deleteWithRetry(mFile); // remove a partial or unusable file
                        // sleep a while
                        try {Thread.sleep(SHORT_DELAY);} catch (Exception ignored){}
                    }
                    // an error was handled above: stop searching
                    break;
                }
            }

            // Also reached when no entry in ocrLanguages matches tag; in that case rv and sb are
            // left untouched.
            return false;
        }
    }

    /**
     * Copies filePath into failedDir and appends an entry to "<copy>.err" beside the copy.
     * Returns the copy's path once it exists, even if logging fails, and the original path
     * otherwise. failedDir is joined to the name directly, so it must end with a separator.
     */
    private synchronized String copyWithErrorLog(String filePath, String errorMessage, String errorPrefix)
    {
    	File source = new File(filePath);
    	if (source.exists())
    	{
	    	try
			{
		    	String filePathCloud = failedDir + source.getName();
		    	File cloudFile = new File(filePathCloud);
		    	File srcFile = new File(filePath);

		    	// At most 10 attempts. The loop stops as soon as the copy exists, and it sleeps
		    	// retryDelay ms only after a failed copy.
		    	int tries = 10;
		    	while (tries-- > 0 && !cloudFile.exists())
		    	{
		    		if (!copyFile2(srcFile, cloudFile))
		    		{
			    		Thread.sleep(retryDelay);
		    		}
		    	}
		    	if (cloudFile.exists())
		    	{
		    		String cloud2FileName = filePathCloud;
		    		String cloudLogFile = cloud2FileName + ".err";
		    		File logFile = new File(cloudLogFile);
		    		
		    		if (!logFile.exists())
		    		{
			    		try
						{
			    			logFile.createNewFile();
						}
			    		catch (IOException e) 
			    		{
							return filePathCloud;
						}
		    		}
		    		try
					{
			            //BufferedWriter for performance, true to set append to file flag
			            BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 

			            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			            String messageHead = dateFormat.format(new Date());
			            buf.append(filePathCloud);
			            buf.append(" ");
			            buf.append(messageHead);
			            buf.append(System.getProperty("line.separator"));
			            // errorMessage must be non-null. An empty message skips this line.
			            if (!errorMessage.isEmpty())
			            {
			               buf.append(errorMessage);
			               buf.append(System.getProperty("line.separator"));
			            }
			            // No line separator follows the prefix, so the next call's entry continues
			            // on the same line.
			            buf.append(errorPrefix + "# ");
			            buf.close();
					}
					catch (Exception ex)
					{
						addDebugLog("copyCloud2Failed. " + ex.getMessage(), true);
					}
		            
		    		return filePathCloud;
		    	}
		    	else
		    	{
		    		return filePath;
		    	}
			}
	    	catch (Exception ex)
	    	{
				addDebugLog("copyCloud2Failed " + ex.getMessage(), true);
	    		return filePath;
	    	}
    	}
    	else
    	{
    		return filePath;
    	}
    }

    private boolean hasPendingCopy(File currentFile, String baseDirectory)
    {
    	try
    	{
    		// Plain concatenation, so storageDir and baseDirectory must carry their own separators.
    		String filePath = storageDir + baseDirectory + currentFile.getName();
    		File smartphoneFile = new File(filePath);
        	return (smartphoneFile.exists());
        }
    	catch (Exception ex)
    	{
    		return false;
    	}
    }

    private boolean hasPdfCloudFile(File pdfFile)
    {
    	try
    	{
    		// "scan.pdf" maps to "PDF_scan.cld" under cloudParcelDir. replace is case-sensitive
    		// and affects every ".pdf" in the name.
    		String cloudFilePath = "PDF_" + pdfFile.getName().replace(".pdf", ".cld");
    		File cloudFile = new File(cloudParcelDir + cloudFilePath);
        	return cloudFile.exists();
        }
    	catch (Exception ex)
    	{
    		return false;
    	}
    }

    /**
     * True for an empty list. False at the first file that is missing or has zero length.
     */
    private boolean allFilesNonEmpty(List<String> filePaths)
    {
    	boolean result = true;
    	for (String filePath : filePaths)
    	{
    		File f = new File(filePath);
    		if (!(f.exists() && f.length() != 0))
    		{
    			result = false;
    			break;
    		}
    	}
    	return result;
    }
    
    /**
     * "A" becomes FE FF 00 41, and an empty string gives just the two BOM bytes. String.format
     * turns null into the text "null".
     */
    public static byte[] toUtf16Bom(String string) {
        final byte[] raw = String.format("%s", string).getBytes(StandardCharsets.UTF_16BE);

        final byte[] bom = new byte[2 + raw.length];
        bom[0] = (byte) 0xFE;
        bom[1] = (byte) 0xFF;
        System.arraycopy(raw, 0, bom, 2, raw.length);
        return bom;
    }



    /**
     * targetDir is a SAF tree URI string. A non-empty destName replaces the base name but keeps
     * the source extension, so "scan_01.pdf" with destName "Invoice" becomes "Invoice.pdf". A
     * source name without a dot throws in substring, and that lands in the catch below.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean saveFileToSaf(final Context context, final String targetDir, final String srcFile, String destName, StringBuilder message)
    {
        String srcFileName = null;
        try
        {
            OutputStream out = null;
            InputStream in = null;
            Uri targetDirUri = Uri.parse(targetDir);
            DocumentFile pickedDir = DocumentFile.fromTreeUri(context, targetDirUri);

            // Check for SAF write permission
            if (!pickedDir.canWrite())
            {
                String sLastPathSegment = (targetDirUri.getLastPathSegment());
                String msg = String.format("%s (%s)", MainActivity.getString("error_permission_write"), Uri.decode(sLastPathSegment));
                message.append(msg);
                return false;
            }

            File file0 = new File(srcFile);
            String sMimeType = MainActivity.getMimeType(file0.getName());
            srcFileName = file0.getName();
            if (!destName.isEmpty())
            {
                srcFileName = String.format("%s%s", destName, srcFileName.substring(srcFileName.lastIndexOf(".")));
            }

            if (pickedDir.findFile(srcFileName) != null)
            {
                String baseName = srcFileName;
                int i = 0;
                // Keeps probing numbered names built from the base name until findFile finds none
                // free. A name already in the folder is never overwritten.
                while (pickedDir.findFile(srcFileName = String.format("%s (%d)%s", stripExtension(baseName), ++i, getExtension(baseName))) != null) {}
            }

            DocumentFile fileCopy = pickedDir.createFile(sMimeType, srcFileName);
            out = context.getContentResolver().openOutputStream(fileCopy.getUri());

            in = new FileInputStream(file0);
            byte[] buffer = new byte[4096];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ( (len = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, len);
            }
            in.close();
            out.close();
            
        	if (progressListener != null)
        	{
        		// Side files are keyed by the created document's last path segment with ':' turned
        		// into a separator. "primary:Scans/a.pdf" gives tempDir +
        		// "primary/Scans/a.pdf.thumb".
        		String thumbnailFilePath = String.format("%s%s%s", tempDir, fileCopy.getUri().getLastPathSegment().replace(":", File.separator), ".thumb");
        		Bitmap bitmap = null;
                String keywordsFilePath = null;
                StringBuilder keywords = null;
        		// PDFs get a thumbnail and keywords. JPEG and BMP get a thumbnail only, and other
        		// types get neither.
        		if (srcFile.toLowerCase().endsWith(".pdf"))
            	{
        			keywordsFilePath = String.format("%s%s%s", tempDir, fileCopy.getUri().getLastPathSegment().replace(":", File.separator), ".kwds");
        			keywords = new StringBuilder();
            		bitmap = renderPdfPage(srcFile, keywords, PreviewOverlay.getPreviewListViewThumbnailWidth());
            	}
        		else if (srcFile.toLowerCase().endsWith(".jpg") || srcFile.toLowerCase().endsWith(".jpeg") || srcFile.toLowerCase().endsWith(".bmp"))
        		{
            		bitmap = decodeThumbnail(srcFile, PreviewOverlay.getPreviewListViewThumbnailWidth());
        		}
            	if (bitmap != null)
            	{
        			File thumbnailFile = new File(thumbnailFilePath);
        			if (!thumbnailFile.getParentFile().exists())
        			{
        				thumbnailFile.getParentFile().mkdirs();
        			}
        			// An existing thumbnail is kept, not regenerated.
        			if (!thumbnailFile.exists())
        			{
        				if (!saveThumbnailJpeg(bitmap, thumbnailFile))
					{
						addDebugLog(String.format("save2SDCard. File to savie file:%s", thumbnailFile.getAbsolutePath()), true);
					}
        			}
            	}
            	// keywords is set together with keywordsFilePath, so it is non-null whenever the
            	// path is.
            	if (keywordsFilePath != null && keywords.length() > 0)
                {
                    File kwrdFile = new File(keywordsFilePath);
                    if (!kwrdFile.exists())
                    {
                        FileOutputStream fos = null;
                    	try
						{
							kwrdFile.createNewFile();
							fos = new FileOutputStream(kwrdFile);
							OutputStreamWriter oswr = new OutputStreamWriter(fos);
							oswr.append(keywords.toString());
							oswr.close();
						}
						catch (Exception e)
						{
						}
                    	finally
                    	{
                            if (fos != null)
                            {
                                fos.flush();
                                fos.close();
                            }
                        }
                    }
                }
        	}
        }
        catch (Exception ex)
        {
        	String msg = String.format("%s %s", MainActivity.getString("error_file_save"), ex.getMessage());
            Log.e(logTag, msg);
            message.append(msg);
            return false;
        }
        return true;
    }

    /**
     * The MIME type and display name come from targetDir itself, through
     * File(targetDir).getName(). If the provider gives the new document a different name, for
     * example to avoid a clash, its URI path is appended to currentMediaPath. Otherwise
     * currentMediaPath is left unchanged.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean copyFileToSaf(final Context context, final String srcFile, final String targetDir, StringBuilder currentMediaPath, StringBuilder message)
    {
        OutputStream out = null;
        InputStream in = null;
        try
        {
            Uri targetDirUri = Uri.parse(targetDir);
            DocumentFile pickedDir = DocumentFile.fromTreeUri(context, targetDirUri);

            // Check for SAF write permission
            if (!pickedDir.canWrite())
            {
                String sLastPathSegment = (targetDirUri.getLastPathSegment());
                String msg = String.format("%s (%s)", MainActivity.getString("error_permission_write"), Uri.decode(sLastPathSegment));
                message.append(msg);
                return false;
            }
            File destFile = new File(targetDir);

            String sMimeType = MainActivity.getMimeType(targetDir);

            DocumentFile fileCopy = pickedDir.createFile(sMimeType, destFile.getName());
            if (!fileCopy.getName().equals(destFile.getName()))
            {
                currentMediaPath.append(fileCopy.getUri().getPath());
            }
            out = context.getContentResolver().openOutputStream(fileCopy.getUri());

            File file0 = new File(srcFile);
            in = new FileInputStream(file0);

            byte[] buffer = new byte[8096];
            int len;
            while ( (len = in.read(buffer)) > 0)
            {
                out.write(buffer, 0, len);
            }

            if (progressListener != null)
        	{
        		String thumbnailFilePath = String.format("%s%s%s", tempDir, fileCopy.getUri().getLastPathSegment().replace(":", File.separator), ".thumb");
        		Bitmap bitmap = null;
                String keywordsFilePath = null;
                StringBuilder keywords = null;
                if (srcFile.toLowerCase().endsWith(".pdf"))
            	{
        			keywordsFilePath = String.format("%s%s%s", tempDir, fileCopy.getUri().getLastPathSegment().replace(":", File.separator), ".kwds");
        			keywords = new StringBuilder();
            		bitmap = renderPdfPage(srcFile, keywords, PreviewOverlay.getPreviewListViewThumbnailWidth());
            	}
        		else if (srcFile.toLowerCase().endsWith(".jpg") || srcFile.toLowerCase().endsWith(".jpeg") || srcFile.toLowerCase().endsWith(".bmp") || srcFile.toLowerCase().endsWith(".png"))
        		{
            		bitmap = decodeThumbnail(srcFile, PreviewOverlay.getPreviewListViewThumbnailWidth());
        		}
            	if (bitmap != null)
            	{
        			File thumbnailFile = new File(thumbnailFilePath);
        			if (!thumbnailFile.getParentFile().exists())
        			{
        				thumbnailFile.getParentFile().mkdirs();
        			}
        			if (!thumbnailFile.exists())
        			{
                        if (!saveThumbnailJpeg(bitmap, thumbnailFile))
                        {
                            addDebugLog(String.format("save2SDCard. File to savie file:%s", thumbnailFile.getAbsolutePath()), true);
                        }
        			}
            	}
                if (keywordsFilePath != null && keywords.length() > 0)
                {
                    File kwrdFile = new File(keywordsFilePath);
                    if (!kwrdFile.exists())
                    {
                        FileOutputStream fos = null;
                        try
                        {
                            kwrdFile.createNewFile();
                            fos = new FileOutputStream(kwrdFile);
                            OutputStreamWriter oswr = new OutputStreamWriter(fos);
                            oswr.append(keywords.toString());
                            oswr.close();
                        }
                        catch (Exception e)
                        {
                        }
                        finally
                        {
                            if (fos != null)
                            {
                                fos.flush();
                                fos.close();
                            }
                        }
                    }
                }
            }

        }
        catch (Exception ex)
        {
        	String msg = String.format("%s SAF Ex:%s", MainActivity.getString("error_file_save") , ex.getMessage());
            Log.e(logTag, msg);
            message.append(msg);
            return false;
        }
        finally 
        {
        	// Streams are closed here so they are released on every path, including early returns
        	// and exceptions.
        	try
			{
				if (out != null)
					out.close();
				if (in != null)
					in.close();
			} 
        	catch (IOException e)
			{
				e.printStackTrace();
			}
        }
        return true;
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean writeBytesToSaf(final Context context, final String targetDir, byte[] bytes, StringBuilder message)
    {
        try
        {
        	OutputStream out = null;
            Uri targetDirUri = Uri.parse(targetDir);
            DocumentFile pickedDir = DocumentFile.fromTreeUri(context, targetDirUri);

            // Check for SAF write permission
            if (!pickedDir.canWrite())
            {
            	String sLastPathSegment = (targetDirUri.getLastPathSegment());
                String msg = String.format("%s (%s)", MainActivity.getString("error_permission_write"), Uri.decode(sLastPathSegment));
                message.append(msg);
                return false;
            }

			// Name clashes are checked with java.io.File on the targetDir string, not inside the
			// SAF tree. A clash produces "name(1).ext", "name(2).ext" and so on, with no space,
			// unlike saveFileToSaf.
			File destFile = new File(targetDir);
			String pathRenamed = targetDir;
            if (destFile.exists())
            {
            	int i = 0;
            	while ( new File(pathRenamed = String.format("%s%s%s(%d)%s", destFile.getParent(), File.separator, stripExtension(destFile.getName()), ++i, getExtension(destFile.getName()))).exists() ) {}
            	destFile = new File(pathRenamed);
            }
        	
            String sMimeType = MainActivity.getMimeType(pathRenamed);

            DocumentFile fileProcess = pickedDir.createFile(sMimeType, destFile.getName());
            out = context.getContentResolver().openOutputStream(fileProcess.getUri());
            
            out.write(bytes, 0, bytes.length);
            out.close();
        }
        catch (Exception ex)
        {
        	String msg = String.format("%s SAF Ex:%s", MainActivity.getString("error_file_save") , ex.getMessage());
            Log.e(logTag, msg);
            message.append(msg);
            return false;
        }
		
        return true;
    }

    /**
     * Returns false only when JPEG compression fails. Errors while opening, writing or closing the
     * file are ignored, so true does not prove the thumbnail reached disk. On true the bitmap has
     * been recycled and must not be used again.
     */
    private boolean saveThumbnailJpeg(Bitmap bitmap, File saveFile)
   	{
    	FileOutputStream outStream = null;
    	try
   	    {
   	       outStream = new FileOutputStream(saveFile);
   	    }
   	    catch (FileNotFoundException ex)
        {
   	    }
   	    
   	   ByteArrayOutputStream baos = new ByteArrayOutputStream();
   	   
   	   if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)) // here you set your compression in a scale of 0-100, 100 being the highest quality
   	   {
		   addDebugLog("doThumbnail. Failed to save as JPEG " + saveFile.getAbsolutePath(), true);
   		   return false;
   	   }
   	 
   	   try 
   	   {
			baos.flush();
	   } 
   	   catch (IOException e) 
	   {
	   }
   	   
   	   byte[] imageArray = baos.toByteArray();
   	   try 
   	   {
			outStream.write(imageArray);
	   } 
   	   catch (IOException e) 
	   {	
	   }
	    
   	   try 
   	   {
			outStream.flush();
	   } 
   	   catch (IOException e) 
	   {
	   }
   	  
   	   try
	   {
		   baos.close();
	   } 
	   catch (IOException e) 
	   {
	   }
   	   
   	   try 
   	   {
   		   outStream.close();
   	   } 
   	   catch (IOException e)
   	   {
   	   } 
   	   
   	   if (bitmap != null)
   	   {
   		   bitmap.recycle();
   	   }
   	   return true;
   	}
    
    /**
     * Lists roots of secondary storage volumes. Null entries and the primary app dir are skipped.
     * "/storage/1234-ABCD/Android/data/<pkg>/files/external" is cut to "/storage/1234-ABCD".
     * Returns an empty array without progressListener, and null on any exception.
     */
    private String[] getExtSdCardPaths()
    {
    	try
    	{
	        List<String> paths = new ArrayList<>();
	    	
	    	if (progressListener != null)
	    	{
		        for (File file : progressListener.getContext().getExternalFilesDirs("external")) 
		        {
		            if (file != null && !file.equals(progressListener.getContext().getExternalFilesDir("external"))) 
		            {
		                int index = file.getAbsolutePath().lastIndexOf("/Android/data");
		                if (index < 0) 
				    		{
				    			Log.e(logTag, "Unexpected external file dir: " + file.getAbsolutePath());
				    		} 
		                else 
		                {
		                    String path = file.getAbsolutePath().substring(0, index);
		                    try            
		                    {
		                        // If canonicalisation fails, the uncanonical path is still added.
		                        path = new File(path).getCanonicalPath();
		                    } 
		                    catch (IOException e) 
		                    {
		                    	e.printStackTrace();
				    			Log.e(logTag, String.format("getExtSdCardPaths. Ex:%s", e.getMessage()));
		                    }
		                    paths.add(path);
		                }
		            }
		        }
	    	}
	        return paths.toArray(new String[paths.size()]);
    	}
    	catch (Exception ex)
    	{
			addDebugLog(String.format("getExtSdCardPaths Ex:%s", ex.getMessage()), true);
    		return null;
    	}
    }
    
    /**
     * "primary%3AScans" decodes to "primary:Scans" and yields "primary". Input without a colon
     * comes back whole, and any exception yields "".
     */
    private String getVolumeId(String uri)
    {
    	try
    	{
        	uri = Uri.decode(uri);
        	String[] array = uri.split(":");
        	return new String(array[0]);
    	}
    	catch (Exception ex)
    	{
    		return "";
    	}
    }
    
    /**
     * Returns the last segment of the first secondary volume path, such as "1234-ABCD". It falls
     * back to MainActivity.defaultSdCardId when there is no secondary volume or the lookup
     * returned null. It returns "" only if every parse throws.
     */
    private String getCurrentSdCardId()
    {
    	//1. Try to see if there is any SDCARD
    	String[] volumePaths = getExtSdCardPaths();
    	if (volumePaths != null && volumePaths.length >= 1)
    	{
    		for (String volumePath : volumePaths)
    		{
    			try
    			{
    				return Uri.parse(volumePath).getLastPathSegment();
    			}
    			catch (Exception ex)
    			{
    				Log.e(logTag, String.format("getCurrentSDCardId. Ex:%s", ex.getMessage()));
    				
    			}
    		}
    		return "";
    	}
    	return MainActivity.defaultSdCardId;
    }
}
