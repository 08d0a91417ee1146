package com.brivetia.skanapp;

import android.os.FileObserver;
import android.util.Log;
import com.google.gson.Gson;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;

public class AppSettings extends FileObserver {
    public static final int EVENT_OPEN = 32;
    public static final String CONTENT_FOLDER = "SkanApp/Content";
    public static final String CONFIG_FOLDER = "SkanApp/Config";
    public static final String PDF_FOLDER = "SkanApp/PDF";
    public static final String ERR_LOG_FOLDER = "SkanApp/ErrLog";
    public static final String TEMP_FOLDER = "SkanApp/Temp";
    public static final String TESSDATA_FOLDER = "tessdata";
    public static final String THUMBNAILS_FOLDER = ".thumbnails";
    /**
     * The class-load time is appended, so each process start logs under its own tag.
     */
    private static String logTag = "CloudTransferObserver_"
            + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    private static LinkedBlockingDeque<String> fileQueue = new LinkedBlockingDeque<>();
    /**
     * Shared by all instances; in this method it is only touched while holding eventLock.
     */
    private static HashMap<String, CloudParcel> faxParcels = new HashMap<>();
    private static final Object stateLock = new Object();
    private static final Object eventLock = new Object();
    public final int watchMask;
    private int retryDelay;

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
                                    errorMessage.append(MainActivity.getResourceString("error_pdf_not_found"));
                                    errorMessage.append(" ");
                                    errorMessage.append(pdfPath);
                                    // With no PDF and no usable sources, nothing can be uploaded.
                                    // The parcel is moved aside with the error, and true is
                                    // returned so it counts as handled.
                                    notifyResult(moveFileWithRetry(cloudFilePath, "", errorMessage.toString()), errorMessage.toString());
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
                            String errorMessage1 = MainActivity.getResourceString("error_invalid_wifi_computer_names");
                            notifyResult(moveFileWithRetry(cloudFilePath, joinPath("", dbInfoUpload.getDbName()), errorMessage1), errorMessage1);
                            addDebugLog(errorMessage1, true);
                            return false;
                        }
                        wifiName = dbInfoUpload.getWifiName();
                        dbName = dbInfoUpload.getDbName();
                        String uLogin = dbInfoUpload.getULogin().getLogin();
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
                            String errorMessage1 = MainActivity.getResourceString("error_invalid_wifi_computer_names");
                            notifyResult(moveFileWithRetry(cloudFilePath, joinPath(wifiName, dbInfoUpload.getDbName()), errorMessage1), errorMessage1);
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
                        MainActivity.setBusyIndicator(8, true);
                        setUploading(true);
                        boolean useHttps = dbInfoUpload.useHttps();
                        String httpsPrefix = "https://";
                        String httpPrefix;
                        String urlString;
                        // The host name is used unless overridden or empty; otherwise the IP
                        if (!isOverridden && !dbInfoUpload.getHostName().isEmpty()) {
                            if (dbInfoUpload.getHostName().startsWith("http")) {
                                httpPrefix = "";
                                httpsPrefix = "";
                            } else {
                                httpPrefix = "http://";
                            }
                            urlString = String.format("%s%s:%s/api/%s/file/add", useHttps ? httpsPrefix : httpPrefix, dbInfoUpload.getHostName(), dbInfoUpload.getPort(), "v1");
                        } else {
                            if (!dbInfoUpload.getIp().startsWith("http")) {
                                httpPrefix = "http://";
                            } else {
                                httpPrefix = "";
                                httpsPrefix = "";
                            }
                            urlString = String.format("%s%s:%s/api/%s/file/add", useHttps ? httpsPrefix : httpPrefix, dbInfoUpload.getIp(), dbInfoUpload.getPort(), "v1");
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
                                    notifyResult(moveFileWithRetry(cloudFilePath, joinPath(wifiName, dbName), errorMessage1), errorMessage1);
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
                                    notifyResult(moveFileWithRetry(cloudFilePath, joinPath(wifiName, dbName), errorMessage1), errorMessage1);
                                    addDebugLog(errorMessage1, true);
                                    return false;
                                }
                            }
                        }
                        updateDestination(DestinationType.Ubuntu);
                        MainActivity.setBusyIndicator(8, false);
                        setUploading(false);
                        // A failure to delete or dequeue the parcel is only logged; the upload
                        // still counts as done.
                        if (parcelFile.exists()) {
                            try {
                                deleteParcelFile(parcelFile);
                                removeFromQueue(cloudFilePath);
                            } catch (Exception ex) {
                                addDebugLog("doUbuntu.. " + ex.getMessage(), true);
                            }
                        }
                        String timeStamp = cloudParcel.getField(FieldType.TimeStamp);
                        // Whether the content files are deleted is only logged and does not change
                        // the result.
                        if (deleteContentFiles(cloudFilePath, timeStamp, deleteFiles, pdfPath, voiceMailPath, 3)) {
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
                        if (retriesExhausted(cloudFilePath)) {
                            String errorMessage1 = "Computer ex: " + (ex.getMessage() == null ? "null" : ex.getMessage());
                            notifyResult(moveFileWithRetry(cloudFilePath, joinPath(wifiName, dbName), errorMessage1), errorMessage1);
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
                            if (!fileQueue.contains(cloudFilePath)) {
                                enqueueFile(cloudFilePath, false);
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
                        MainActivity.setBusyIndicator(8, false);
                        setUploading(false);
                    }
                }
            } else {
                // readCloudParcel filled errorMessage, and that text goes with the moved parcel
                // and the notification.
                Log.e(logTag, String.format("doUbuntu. getCloudParcel NULL!!! %s", cloudFilePath));
                notifyResult(moveFileWithRetry(cloudFilePath, "", errorMessage.toString()), errorMessage.toString());
            }
            return false;
        }
    }

    static class Outcome {
        public boolean enabled;
        public String message;
        public boolean retry;

        public Outcome(boolean added, String message, boolean retry) {
            this.enabled = added;
            this.message = message;
            this.retry = retry;
        }
    }
}
