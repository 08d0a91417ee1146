package com.brivetia.skanapp;
import android.os.FileObserver;
import android.util.Log;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingDeque;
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

/**
 * Watches a directory and drives the send pipeline. It holds the folder names, the static
 * per-destination queues and the parcels waiting on a PDF (keyed by timestamp). It also builds
 * PDFs, splits oversized attachments into chunks and sends a test email.
 */
public class AppSettings extends FileObserver {

    public final int eventMask;
    public final int eventMask2;
    public static final int EVENT_OPEN = 32;

    public static final String CONTENT_DIR = "SkanApp/Content";
    public static final String CONFIG_DIR = "SkanApp/Config";
    public static final String PDF_DIR = "SkanApp/PDF";
    public static final String ERR_LOG_DIR = "SkanApp/ErrLog";
    public static final String TEMP_DIR = "SkanApp/Temp";
    public static final String TESSDATA_DIR = "tessdata";
    public static final String THUMBNAILS_DIR = ".thumbnails";

    /**
     * The tag is fixed when the class loads, with a 14-digit yyyyMMddHHmmss suffix, so log lines
     * from separate process runs can be told apart.
     */
    private static String logTag = "CloudTransferObserver_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    private int retryDelay;
    public static int timeoutMs = 50 * 1000;
    public static int SHORT_DELAY = 5 * 1000;
    public static boolean isVerbose = false;
    private String baseDir;
    private String configDir;
    private String currentFile;

    /**
     * The queues are static, so every instance shares them. LinkedBlockingDeque is thread-safe,
     * and addFirst lets released work go ahead of older entries.
     */
    private static LinkedBlockingDeque<String> emailQueue = new LinkedBlockingDeque<String>();
    private static LinkedBlockingDeque<String> computerQueue = new LinkedBlockingDeque<String>();
    private static LinkedBlockingDeque<String> ubuntuQueue = new LinkedBlockingDeque<String>();
    private static LinkedBlockingDeque<String> smartphoneQueue = new LinkedBlockingDeque<String>();
    private static LinkedBlockingDeque<String> sdCardQueue = new LinkedBlockingDeque<String>();
    private static LinkedBlockingDeque<String> pdfQueue = new LinkedBlockingDeque<String>();
    private static LinkedBlockingDeque<String> ocrQueue = new LinkedBlockingDeque<String>();

    /**
     * These maps are keyed by the parcel TimeStamp field. HashMap is not synchronized; processPdf
     * only touches them while holding sqlLock.
     */
    private static HashMap<String, CloudParcel> attachmentParcels = new HashMap<>();
    private static HashMap<String, CloudParcel> computerParcels = new HashMap<>();
    private static HashMap<String, CloudParcel> faxParcels = new HashMap<>();
    private static HashMap<String, CloudParcel> smartphoneParcels = new HashMap<>();
    private static HashMap<String, CloudParcel> archiveParcels = new HashMap<>();

    /**
     * This is volatile so a cancel set from another thread is seen here. When it is set, parcels
     * released by a failed PDF are dropped instead of requeued.
     */
    private volatile boolean cancelled;

    public static long lastEventTime = 0;
    /**
     * The lock is static, so PDF generation is serialized across all instances and not just within
     * one.
     */
    private static final Object sqlLock = new Object();

    private AppContext progressListener;

    static class ResultEntry {
        public boolean success;
        public String message;
        public boolean done;

        public ResultEntry(boolean success, String message, boolean done) {
            this.success = success;
            this.message = message;
            this.done = done;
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
                notifyCode(16, String.format("%s (%s)", MainActivity.getLocalizedString("ocr_internet_required"), language));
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
                        String destPath = moveFileWithRetry(cloudPath, "", moveErr.toString());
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
                            if (!com.brivetia.skanapp.pdf.DpiUtils.hasTessData(this.configDir, MainActivity.toOcrLanguageCodes(ocrLanguagesCsv))) {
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
                                String[] ocrLanguages = MainActivity.toOcrLanguageCodes(ocrLanguagesCsv).split("\\+");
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
                        com.brivetia.skanapp.pdf.PdfGenerator pu = new com.brivetia.skanapp.pdf.PdfGenerator();
                        err = pu.generatePdf(this.baseDir, pdfPath, parcel.getField(FieldType.RenameFile), parcel.getFiles(),
                                paperSizeIdx, colorModeIdx, isHighContrast, compensateExposure, pictureQuality, flashTypeIdx, keywords, this.configDir, MainActivity.toOcrLanguageCodes(ocrLanguagesCsv), progressListener);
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
                            errMessage = MainActivity.getLocalizedString("error_pdf_src_file_corrupted");
                            notifyResult(moveFileWithRetry(cloudPath, "", errMessage), errMessage);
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
                String destPath = moveFileWithRetry(cloudPath, "", errMessage);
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
                pdfParcel.setField(FieldType.PDFPath, MainActivity.getPdfFile(ts).getAbsolutePath());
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
            ArrayList<com.brivetia.skanapp.pdf.PdfChunk> pdfFiles = new ArrayList<>();
            // Each piece gets the budget minus the WAV size: a 10 MB limit with a 2 MB WAV allows
            // 8 MB pieces.
            int result = com.brivetia.skanapp.pdf.DpiUtils.processPages(pdfPath, this.baseDir, this.configDir, maxSize - WAVFileSize, pdfFiles);

            // A split failure also returns without deleting the source parcel.
            if (result != 0) {
                String s = String.format("Failed to splitPdf file:%s error:%d", pdfPath, result);
                addDebugLog(s, true);
                return;
            }
            for (com.brivetia.skanapp.pdf.PdfChunk pf : pdfFiles) {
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

                    Session session = Session.getDefaultInstance(props,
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
                    String issue = String.format("%s %s", MainActivity.getLocalizedString("smtp_connection_failed"), iae.getMessage() + " " + details);
                    notifyAlert(false, issue);
                } catch (AuthenticationFailedException afe) {
                    // Authentication Failed/Invalid creds
                    String issue = String.format("%s %s", MainActivity.getLocalizedString("smtp_connection_failed"), MainActivity.getLocalizedString("smtp_invalid_creds"));
                    notifyAlert(false, issue);
                } catch (MessagingException me) {
                    String issue = String.format("%s %s", MainActivity.getLocalizedString("smtp_connection_failed"), me.getMessage());
                    notifyAlert(false, issue);
                } catch (Exception e) {
                    String issue = String.format("%s %s", MainActivity.getLocalizedString("smtp_connection_failed"), e.getMessage());
                    notifyAlert(false, issue);
                }
            }
        }).start();
    }

}
