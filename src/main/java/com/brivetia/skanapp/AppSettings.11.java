package com.brivetia.skanapp;
import android.os.FileObserver;
import android.util.Log;
import com.brivetia.skanapp.network.Go2GetNetwork;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;

public class AppSettings extends FileObserver {

    private Go2GetNetwork network;

    private int retryDelay;

    public static final String CONTENT_DIR = "SkanApp/Content";
    public static final String CONFIG_DIR = "SkanApp/Config";
    public static final String PDF_DIR = "SkanApp/PDF";
    public static final String ERR_LOG_DIR = "SkanApp/ErrLog";
    public static final String TEMP_DIR = "SkanApp/Temp";
    public static final String STORAGE_DIR_NAME = "SkanAppStorage";
    public static final String TESSDATA_DIR = "tessdata";
    public static final String THUMBNAILS_DIR = ".thumbnails";
    public static final String DOWNLOADS_DIR = "Downloads";
    public final int watchMask;
    public final int writeMask;
    public final int moveMask;
    public final int createMask;
    public final int deleteMask;
    final int observedEvents;

    public static final int MAX_CLOUD_SIZE = 1000000;

    private static Hashtable <String,Integer> cloudCountCache = new Hashtable<>();

    private static String logTag = "CloudTransferObserver_" +
            (new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)).format(new Date());

    public static int timeoutMs = 50000;
    public static int RAW_POLL_DELAY = 1000;
    private static LinkedBlockingDeque<String> computerQueue = new LinkedBlockingDeque<>();

    public static volatile boolean busy = false;
    public static volatile double progress = 0.0D;
    public static volatile double freeMegabytes = 0.0D;

    public volatile int enabledThreads;

    private String baseDir;
    private String baseDir2;
    private String cloudDirectory;
    private String computerDirectory;
    private String cloudParcelDir;
    private String audioDir;
    private String configDir;
    public static String VERIFIED_FILE_NAME = "ocr.verified";
    static class Outcome {
        public boolean enabled;
        public String message;
        public boolean retry;

        public Outcome(boolean enabled, String m, boolean retry) {
            this.enabled = enabled;
            this.message = m;
            this.retry = retry;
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
                        path = String.format("%s%s%s%s%s",MainActivity.storageRoot,File.separator,"SkanApp/Failed",File.separator,fl.getName());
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
                    ois = new ObjectInputStream(new FileInputStream(file));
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
            int count = MainActivity.getCaptureSessionId();
            String suffix = String.format("%s.%d", ".jpg", count);
            File folder = new File(MainActivity.resolveDir(AppSettings.CONTENT_DIR));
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
            String suffix = String.format("%s.%d", ".jpg", MainActivity.getCaptureSessionId());
            File folder = new File(MainActivity.resolveDir(AppSettings.CONTENT_DIR));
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
            String suffix = String.format("%s.%d", ".jpg", MainActivity.getCaptureSessionId());
            File folder = new File(MainActivity.resolveDir(AppSettings.CONTENT_DIR));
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
            File folder = new File(MainActivity.resolveDir("SkanApp/Cloud"));
            File[] listOfFiles = folder.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.startsWith("Smartphone_") || name.startsWith("SDCard_") || name.startsWith("Email_") || name.startsWith("Computer_") ||name.startsWith("Ubuntu_");
                }
            });
            if (listOfFiles != null) {
                count = listOfFiles.length;
            }

            File folder2 = new File(MainActivity.resolveDir("SkanApp/PendingRaw"));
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

            File folder = new File(MainActivity.resolveDir("SkanApp/Cloud"));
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
            createNoMedia(computerDirectory);
            createNoMedia(MainActivity.resolveDir(AppSettings.ERR_LOG_DIR));
            createNoMedia(cloudDirectory);
            createNoMedia(baseDir);
            createNoMedia(String.format("%s%s", baseDir, THUMBNAILS_DIR));
            deleteNoMedia(baseDir2);
            createNoMedia(audioDir);
            createNoMedia(configDir);
            createNoMedia(MainActivity.resolveDir("SkanApp/PendingRaw"));
            createNoMedia(configDir + AppSettings.TESSDATA_DIR);
            deleteNoMediaRecursive(baseDir2);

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
        for (ScanSession map: MainActivity.scanSessions) {
            if(map.getName().equalsIgnoreCase(key)){
                return map.getCode();
            }
        }
        return key;
    }
    public String toInternalName(String key){
        for (ScanSession map: MainActivity.scanSessions) {
            if(map.getCode().equalsIgnoreCase(key)){
                return map.getName();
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

}
