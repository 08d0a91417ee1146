package com.brivetia.skanapp;

import android.content.Context;
import android.net.Uri;
import android.os.FileObserver;
import android.util.Log;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Observer of transfer parcel files. The queues, maps, counters and locks are static, so every
 * instance shares them, and the two locks serialise work across all instances.
 */
public class AppSettings extends FileObserver {
    public static final String CONTENT_DIR = "SkanApp/Content";
    public static final String PDF_DIR = "SkanApp/PDF";
    public static final String CONFIG_DIR = "SkanApp/Config";
    public static final String TEMP_DIR = "SkanApp/Temp";

    public static final String THUMBNAILS_DIR = ".thumbnails";
    /**
     * The class-load time is part of the tag, in yyyyMMddHHmmss form (14 digits), so log lines
     * from each process run carry their own tag.
     */
    private static  String logTag = "CloudTransferObserver" + "_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    /**
     * In milliseconds, so 50000 is 50 seconds. It is public and mutable, so any code may change it
     * at runtime.
     */
    public static int timeoutMs = 50000;
    /**
     * Bits are OR-ed in and never cleared in this file, so each value enqueued carries every bit
     * set so far.
     */
    private static volatile int completedFlags = 0;
    /**
     * These deques are thread-safe. The HashMaps below are not; each is touched only under its own
     * lock here (archiveParcels under cloudLock, smartphoneParcels under smartphoneLock).
     */
    private static LinkedBlockingDeque<Boolean> booleanQueue = new LinkedBlockingDeque<Boolean>();
    private static LinkedBlockingDeque<String> smartphoneQueue = new LinkedBlockingDeque<String>();
    private static LinkedBlockingDeque<String> sdCardQueue = new LinkedBlockingDeque<String>();
    /**
     * Keyed by the parcel TimeStamp field. Only the first parcel seen for a timestamp is kept.
     */
    private static HashMap<String, CloudParcel> smartphoneParcels = new HashMap<String, CloudParcel>();
    private static HashMap<String, CloudParcel> archiveParcels = new HashMap<String, CloudParcel>();

    private static int emailRetries = 0;
    private static int computerRetries = 0;
    private static final Object cloudLock = new Object();
    private static final Object smartphoneLock = new Object();
    public final int computerFlag;
    public final int eventMask2;
    private int retryDelay;
    /**
     * Bit 7, value 128.
     */
    public static final int FLAG_DELETE_JPEGS  = 1 << 7; // 128

    /**
     * Bit 6, value 64.
     */
    public static final int FLAG_CONVERT = 1 << 6; // 64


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
                String status = moveFileWithRetry(path, "", parseError.toString());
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
                                error2Notify = MainActivity.getLocalizedString("error_pdf_not_found") + " " + ((renameFile.isEmpty() ? "" : String.format("(%s)", renameFile))) + " " + pdf;
                                String status = moveFileWithRetry(path, "", error2Notify);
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
                            MainActivity.setProcessingFlag(256, true);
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

                            MainActivity.setProcessingFlag(256, false);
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
                            error2Notify = String.format("%s %s%s%s %s%s%s %s", MainActivity.getLocalizedString("error_expected_sdcard"),
                                    getVolumeId(desiredId), System.getProperty("line.separator"),
                                    MainActivity.getLocalizedString("error_current_sdcard"), getCurrentSdCardId(),
                                    System.getProperty("line.separator"), MainActivity.getLocalizedString("target_folder"), Uri.decode(desiredId));
                            throw new Exception(error2Notify);
                        }
                    } else {
                        addDebugLog("SDCard ERROR empty folder ID!", false);
                        notifyError = true;
                        throw new Exception(String.format("%s: %s %s", MainActivity.getLocalizedString("error_invalid_dest_folder"), desiredFolder, ((renameFile.isEmpty() ? "" : String.format("(%s)", renameFile)))));
                    }

                    return true;
                } catch (Exception ex) {
                    if (notifyError) {
                        error2Notify = ex.getMessage() != null ? ex.getMessage() : "null";
                        String status = moveFileWithRetry(path, "", error2Notify);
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
                    MainActivity.setProcessingFlag(256, false);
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
               String status = moveFileWithRetry(path, "", error.toString());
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
                               String error2Notify = MainActivity.getLocalizedString("error_pdf_not_found") + " " + ((renameFile.isEmpty() ? "" : String.format("(%s)", renameFile))) + " " + pdf;
                               String status = moveFileWithRetry(path, "", error2Notify);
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
                   MainActivity.setProcessingFlag(1, true);
                   setBusy(true);
                   boolean stored = storeOnSmartphone(path, cp.getField(FieldType.TimeStamp), backupFiles, withTrailingSeparator(cp.getField(FieldType.Folder)), pdf, renameFile, voiceMail, includeVoiceMail, flags);
                   if (stored) {
                       // The accumulated flag value is enqueued only after a successful store.
                       completedFlags |= 1;
                       addDebugLog("Smartphone. Stored content files", false);
                       enqueueFlag(completedFlags);
                   }
                   else {
                       addDebugLog("Smartphone. Did NOT Store content files", false);
                   }
                   MainActivity.setProcessingFlag(1, false);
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
                   MainActivity.setProcessingFlag(1, false);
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

    /* ---------------------- Helper classes ---------------------- */

    static class Outcome {
        public boolean enabled;
        public String message;
        public boolean retry;
        public Outcome(boolean enabled, String message, boolean retry){this.enabled=enabled; this.message=message; this.retry=retry;}
    }

    public void setRetryEnabled(boolean arg) {

    }

}
