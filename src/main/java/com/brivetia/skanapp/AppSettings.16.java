package com.brivetia.skanapp;

import android.os.FileObserver;
import android.util.Log;
import com.brivetia.skanapp.network.Go2GetNetwork;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

public class AppSettings extends FileObserver {
    public final int eventMask2;
    private String cloudParcelDir;
    private String baseDir2;
    private int retryDelay;


    public static final int EMAIL_FLAG = 0x04;
    public static final int COMPUTER_FLAG = 0x08;
    public static final String CONTENT_DIR = "SkanApp/Content";
    public static final String CONFIG_DIR = "SkanApp/Config";
    public static final String PDF_DIR = "SkanApp/PDF";
    public static final String ERR_LOG_DIR = "SkanApp/ErrLog";
    public static final String FAILED_DIR = "SkanApp/Failed";
    public static final String TEMP_DIR = "SkanApp/Temp";
    public static final String STORAGE_DIR_NAME = "SkanAppStorage";
    public static final String TESSDATA_DIR = "tessdata";
    /**
     * The suffix is the class-load time, so each process start logs under its own tag.
     */
    private static String logTag = "CloudTransferObserver_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());

    public static int timeoutMs = 50000;
    /**
     * This is the pause between storeOnSmartphone copy passes.
     */
    public static int RAW_POLL_DELAY = 1000; // ms


    /**
     * enabled holds the Convert2Pdf setting, message holds PDFPath (or "" when disabled), and
     * retry is true for PDF destinations.
     */
    static class Outcome {
        public boolean enabled;
        public String message;
        public boolean retry;

        public Outcome(boolean enabled, String message, boolean retry) {
            this.enabled = enabled;
            this.message = message;
            this.retry= retry;
        }
    }
    /**
     * Keyed by the absolute path of a cloud file. Guarded by fileLock, not by any instance
     * monitor. The first registration of a key wins, and later changes to the file are not seen
     * until unregisterSharedPdf removes the entry.
     */
    private static Hashtable<String, Outcome> fileStates = new  Hashtable<String, Outcome>();
    private static Object fileLock = new Object();

    private Go2GetNetwork network;

    public final int computerFlag;

    /**
     * Also removes the ".enh" companion file. Makes up to 10 attempts with a pause of retryDelay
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
        String rootPath = withTrailingSeparator(baseDir2);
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
        String tmp =  (rootPath.isEmpty() && subPath.isEmpty()) ? "" : String.format("%s/%s", rootPath, subPath);
        return tmp;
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
            String dbIp = MainActivity.getAccountPart(acct, 0);
            String dbHash = MainActivity.getAccountPart(acct, 1);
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
     * Uses the public IP both as the second element and as the label. Any failure returns null.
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
            Triplet<String, String, String> t = new Triplet<String, String, String>(wifiName, dbInfo.getIpPublic(), dbGuid, 0, false);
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
}
