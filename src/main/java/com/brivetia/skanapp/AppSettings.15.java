package com.brivetia.skanapp;
import android.os.FileObserver;
import android.util.Log;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingDeque;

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
    public static final int EVENT_ACCESS = FileObserver.ACCESS;
    public static final int EVENT_MODIFY = FileObserver.MODIFY;
    public static final int EVENT_OPEN = FileObserver.OPEN;

    /**
     * The tag ends in a 14-digit timestamp taken when the class loads, so each process logs under
     * its own tag.
     */
    private static String logTag = "CloudTransferObserver_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    public static final String CONFIG_DIR = "SkanApp/Config";
    public static final String CONTENT_DIR = "SkanApp/Content";
    public static final String PDF_DIR = "SkanApp/PDF";
    public static final String TEMP_DIR = "SkanApp/Temp";
    public static final String THUMBNAILS_DIR = ".thumbnails";
    public static int RETRY_DELAY_MS = 10000;
    /**
     * These queues and the parcel map are static, so every observer instance shares them.
     */
    private static LinkedBlockingDeque<String> emailQueue = new LinkedBlockingDeque<>();
    private static LinkedBlockingDeque<String> cleanupQueue = new LinkedBlockingDeque<>();
    private static HashMap<String, CloudParcel> attachmentParcels = new HashMap<>();
    public static String ocrVerifiedName = "ocr.verified";
    public final int eventMask;
    private String cloudParcelDir;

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
            String statusFile = moveFileWithRetry(path, "", outErrorMessage.toString());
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
                            errorMessage = String.format("%s %s", MainActivity.getStringByName("error_pdf_not_found"), pdfPath);
                            String statusFile = moveFileWithRetry(path, "", errorMessage);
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
                errorMessage = MainActivity.getStringByName("smtp_invalid_creds");
                String statusFile = moveFileWithRetry(path, "", errorMessage);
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

            final Session session = Session.getDefaultInstance(properties, authenticator);
            // For "EmailM_" paths the busy indicator is not set, and only an AddressException is
            // moved aside and reported. Every other failure on these paths just returns false.
            if (!path.contains("EmailM_")) {
                MainActivity.setIndicator(2, true);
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
                        createChunkFromFiles(parcel, fileTotal, MAX_FILE_SIZE, 3);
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
                                errorMessage = String.format(String.format("%s (%.2f MB / %.2f MB)", MainActivity.getStringByName("error_attachment_too_large"), (float) (fileTotal / 1000000.0), (float) (MAX_FILE_SIZE / 1000000.0)));
                                String statusFile = moveFileWithRetry(path, "", errorMessage);
                                notifyResult(statusFile, errorMessage);
                                addDebugLog(errorMessage, true);
                            } else {
                                // Earlier files fit and this one does not, so the parcel is split
                                // into chunks rather than rejected.
                                createChunkFromFiles(parcel, fileTotal, MAX_FILE_SIZE, 3);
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
                String statusFile = moveFileWithRetry(path, "", errorMessage);
                notifyResult(statusFile, errorMessage);
                addDebugLog("doEmail mex:" + (e.getMessage() == null ? "?" : e.getMessage()), true);
                result = false;
            } catch (AuthenticationFailedException e) {
                if (!path.contains("EmailM_")) {
                    errorMessage = String.format("%s %s", MainActivity.getStringByName("smtp_connection_failed"), MainActivity.getStringByName("smtp_invalid_creds"));
                    String statusFile = moveFileWithRetry(path, "", errorMessage);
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
                        String statusFile = moveFileWithRetry(path, "", errorMessage);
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
                    String statusFile = moveFileWithRetry(path, "", errorMessage);
                    notifyResult(statusFile, errorMessage);
                    addDebugLog(errorMessage, true);
                }
                result = false;
            } // catch (Exception e) {
            finally {
                // This also runs on the early returns inside the try and for "EmailM_" paths, so
                // the indicator and busy state are always cleared.
                MainActivity.setIndicator(2, false);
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

}
