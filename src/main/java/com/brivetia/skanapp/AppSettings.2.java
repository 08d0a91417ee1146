package com.brivetia.skanapp;

import android.os.Build;
import android.os.FileObserver;
import android.util.Log;
import android.util.Pair;
import com.brivetia.skanapp.network.Go2GetNetwork;
import com.brivetia.skanapp.pdf.PdfProcessor;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Starts the background workers, one thread per queue, plus a watchdog thread that merges event
 * bits from eventQueue and runs the matching housekeeping. Queues and counters are static, so
 * every instance shares them; thread references and busy flags belong to each instance.
 */
public class AppSettings extends FileObserver {

    public static final int EVENT_ACCESS = 0x00000001;
    public static final int EVENT_MODIFY = 0x00000002;

    public static final int EMAIL_FLAG = 0x0004;
    public static final int COMPUTER_FLAG = 0x0008;
    public static final int UBUNTU_FLAG = 0x0010;
    public static final int FLAG_DELETE_JPEGS = 0x0080;

    private static File cacheDir = null;
    private static final String EMAIL_CFG = "Email.cfg";
    private static final String COMPUTER_CFG = "Computer.cfg";
    private static final String UBUNTU_CFG = "Ubuntu.cfg";
    private static final String PDF_CFG = "PDF.cfg";
    private static final String SMARTPHONE_CFG = "Smartphone.cfg";
    private static final String SDCARD_CFG = "SDCard.cfg";
    public static final String CONTENT_DIR = "SkanApp/Content";

    public static final String CONFIG_DIR = "SkanApp/Config";
    public static final String PDF_DIR = "SkanApp/PDF";
    public static final String ERR_LOG_DIR = "SkanApp/ErrLog";
    public static final String FAILED_DIR = "SkanApp/Failed";
    /**
     * The tag embeds the start time as yyyyMMddHHmmss in Locale.US, so the digits stay ASCII on
     * every device. Each worker's thread name is this tag plus a suffix such as ".OCR".
     */
    private static String logTag = "CloudTransferObserver" + "_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    /**
     * Milliseconds. Used as the poll interval while a worker waits for network or work, and as the
     * pause after each OCR item or failed transfer. At 50000 ms, OCR handles at most one item
     * every 50 s.
     */
    public static int timeoutMs = 50000;

    /**
     * Milliseconds between items after a successful send. RETRY_DELAY_MS is the pause after each
     * watchdog pass, and RAW_POLL_DELAY the poll interval of the Raw thread while status flag 128
     * is set.
     */
    public static int SHORT_DELAY = 5000;
    public static int RETRY_DELAY_MS = 10000;
    public static int RAW_POLL_DELAY = 1000;
    private static volatile boolean isStopping = false;
    private static String currentFolder = null;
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
    private static List<StringMap> computerJobs = new ArrayList<>();
    private static List<UUID> folderIds = new ArrayList<>();
    private static List<StringMap> pendingRetries = new ArrayList<>();
    private static List<UUID> pendingEmailIds = new ArrayList<>();
    private static String OCR_LANGUAGE_FILE = "english.txt";
    private static volatile boolean initializing = true;
    /**
     * Failure count per closed-group path in the Raw thread. An entry is removed when the file is
     * deleted after its third failure.
     */
    private static Hashtable<String, Integer> pageCounts = new Hashtable<>();
    private static volatile int activeCount = 0;

    public static volatile boolean busy = false;
    public static long lastEventTime = 0;
    public static String VERIFIED_FILE_NAME="ocr.verified";
    private static int computerErrors = 0;
    private static int computerThreadCount = 0;
    private static int smartphoneErrors = 0;
    private static int emailThreadCount = 0;
    private static int pdfErrors = 0;
    private static int emailRetries = 0;
    private static int computerRetries = 0;
    private static int ubuntuRetries = 0;
    private static int cleanupThreadCount = 0;
    private static int logThreadCount = 0;
    private static int pdfRetries = 0;
    /**
     * Event bits accumulated by the watchdog. Some are cleared once handled; others stay set until
     * their backing list is empty.
     */
    private static volatile int completedFlags = 0;
    public static volatile PdfProcessor pdfProcessor = new PdfProcessor();
    private static ArrayList<Pair<String, String>> pendingPairs = new ArrayList<>();

    private ProgressListener progressListener;
    private final int observerFlags;
    public final int primaryValue;
    public final int secondaryValue;
    public final int tertiaryValue;
    public final int quaternaryValue;
    /**
     * One bit per worker: 1 OCR, 2 PDF, 4 Email, 8 Computer, 0x10 Ubuntu, 0x20 Smartphone, 0x40
     * SDCard, 0x80 Raw, 0x100 Cleanup, 0x200 Log, 0x400 Watchdog. Each worker passes the same
     * value to markThreadStarted and markThreadDone. startWorkers creates a new thread when the
     * old one is null, dead, or its bit here is clear.
     */
    public volatile int enabledThreads;
    private HashMap<String, Integer> fileCounts;
    private volatile int failures;
    private int maxLogSizeMb;
    private String currentFile;
    private Thread ocrThread;
    private Thread computerThread2;
    private Thread ubuntuThread;
    private Thread emailThread2;
    private Thread pdfThread;
    private Thread smartphoneThread;
    private Thread sdCardThread;
    private Thread watchdogThread;
    private Thread cleanupThread;
    private Thread cloudThread;
    private Thread rawThread2;
    private volatile boolean computerStopped;
    private volatile boolean computerDone;
    private volatile boolean shutdownRequested;
    private String clientId;
    private volatile boolean emailBusy;
    private volatile boolean pdfPending;
    private volatile boolean sdCardBusy;
    private volatile boolean computerBusy;
    private volatile boolean ubuntuBusy;
    private Go2GetNetwork network;
    private String cloudParcelDir;
    private String computerDirectory;
    private String ipLabel;
    private String cloudDirectory;
    private String baseDir2;
    private String pdfDir;
    private String downloadDirectory;

    /**
     * Result holder. The constructor takes (retry, message, enabled), which is not the field
     * order, so check argument positions at call sites.
     */
    static class Outcome {
        public boolean enabled;
        public boolean retry;
        public String message;
        public Outcome(boolean retry, String message, boolean enabled) {
            this.retry = retry;
            this.message = message;
            this.enabled = enabled;
        }
    }

    /**
     * Runs once at start-up. It waits for MainActivity, trims the log file, replays failed and
     * pending work, routes files already in cloudParcelDir, then creates each worker that is
     * missing. Nothing from the directory scan onward happens when cloudParcelDir does not exist,
     * including worker creation and the network start.
     */
    private void startWorkers() {

            Log.e(logTag, "CloudTransferObserver started");

        // ipLabel is the path of the log file that is size-checked below. The file is created
        // empty if absent.
        cacheDir = new File(ipLabel);
        if (!cacheDir.exists()) {
            try {
                cacheDir.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(logTag, String.format("CloudTransferObserver. Ex:%s", e.getMessage()));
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
        if (cacheDir.exists() && cacheDir.length() > maxLogSizeMb * 1000000) {
            try {
                FileChannel outChan = new FileOutputStream(cacheDir, true).getChannel();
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
                    progressListener.setProgress(4096, String.format("%d/%d", 0, files.length));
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
                            progressListener.setProgress(4096, String.format("%d/%d", ++completed, count));
                        routeFile(path);
                    }
                }
                initializing = false;
                if (progressListener != null)
                    progressListener.setProgress(8192, "");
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
                                    progressListener.pulse();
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
                                    progressListener.pulse();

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
                                    progressListener.pulse();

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
                                    progressListener.pulse();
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
                                String currentNetwork = network.getSsid();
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
                                            BooleanHolder ok = new BooleanHolder(false);
                                            // A null result from connect is a failure, and
                                            // ok.value then asks for one retry after 10 s. A
                                            // non-null first result falls through and the entry is
                                            // accepted.
                                            if (network.connect((String) tokens.getFirst(), (String) tokens.getSecond(), tokens.getNumber(), (String) tokens.getThird(), ok) == null) {
                                                if (ok.value) {
                                                    // Retry once after a pause.
                                                    Thread.sleep(10000);
                                                    if (network.connect((String) tokens.getFirst(), (String) tokens.getSecond(), tokens.getNumber(), (String) tokens.getThird(), ok) != null) {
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
                                        BooleanHolder ok = new BooleanHolder(false);
                                        // Both connect attempts must fail for the entry to be
                                        // skipped. If ok.value is false, the entry is skipped
                                        // without a retry.
                                        if (network.connect((String) tokens.getFirst(), (String) tokens.getSecond(), tokens.getNumber(), (String) tokens.getThird(), ok) == null) {
                                            if (!ok.value) {
                                                continue;
                                            }
                                            Thread.sleep(10000);
                                            if (network.connect((String) tokens.getFirst(), (String) tokens.getSecond(), tokens.getNumber(), (String) tokens.getThird(), ok) == null) {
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
                                    boolean transferOk = handleComputerFile(transferTuple);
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
                                    progressListener.pulse();
                                if (ubuntuQueue.size() > 0 && network == null)
                                    if (MainActivity.networkAllowed) {
                                        startGNetwork(true);
                                    }
                                if (network == null) {
                                    startGNetwork(true);
                                    continue;
                                }
                                String tuple = "";
                                String currentNetwork = network.getSsid();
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
                                    if (isStarted() && computerQueue.size() == 0) {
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
                                    progressListener.pulse();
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
                                    progressListener.pulse();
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
                                    progressListener.pulse();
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
                                    handleRescanRequest();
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
                                    generateThumbnailsUbuntu();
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
                                        processComputerThumbnails();
                                    }
                                }
                                if (!shutdownRequested && (completedFlags & 0x2000) > 0) {
                                    if (folderIds.size() == 0) {
                                        completedFlags = completedFlags & ~0x2000;
                                    } else {
                                        processEmailThumbnails();
                                    }
                                }
                                if (!shutdownRequested && (completedFlags & 0x8000) > 0) {
                                    if (pendingEmailIds.size() == 0) {
                                        completedFlags = completedFlags & ~0x8000;
                                    } else {
                                        processPendingPaths();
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
}
