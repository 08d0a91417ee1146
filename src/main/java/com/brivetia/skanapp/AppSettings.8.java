package com.brivetia.skanapp;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.FileObserver;
import com.brivetia.skanapp.network.Go2GetNetwork;
import com.google.gson.Gson;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the storage directories, the shared job queues and the parcel-building logic. It extends
 * FileObserver, so an instance can also receive file events for a watched path.
 */
public class AppSettings extends FileObserver {

    public static final String PDF_DIR = "SkanApp/PDF";
    public static final String TEMP_DIR = "SkanApp/Temp";
    public static final String CONTENT_DIR = "SkanApp/Content";
    private static File cacheDir;

    private static volatile boolean isStopping = false;

    public static PageCounts configStore = new PageCounts();
    private String pdfDir;
    private String audioDir;

    private String baseDir2;
    /**
     * These queues are static and therefore shared by all instances.
     */
    private static List<String> fileNames = new ArrayList<>();
    private static List<StringMap> computerJobs = new ArrayList<>();
    private static List<StringMap> pendingRetries = new ArrayList<>();


    private String downloadDirectory;
    private Go2GetNetwork network;
    public final int computerFlag;
    public final int flag64;
    /**
     * Static, so createDestinationCloudParcels is serialized across every instance. saveParcel
     * then also takes this instance's monitor while bufferLock is held.
     */
    private static final Object bufferLock = new Object();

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
                        // Otherwise sound stays empty and the audioDir fallback below is tried.
                        if (renamedFile.exists())
                            sound = fileName;
                    }
                } catch (Exception ex) {
                    addDebugLog(String.format("createDestinationCloudParcels. Ex:%s audioPath:%s", ex.getMessage(), audioPath), true);
                }
            }

            if (sound.isEmpty()) {
                // No separator is inserted, so this path is only correct when audioDir already
                // ends with one.
                String path = String.format("%s%s%s", audioDir, docFileName, ".3gp");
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
                    paperSize_ = String.valueOf(record.paperSizeIdx);
                }

                String colorMode2 = cloudParcelPerm2.getField(FieldType.ColorModeIdx);
                colorMode_ = colorMode2.isEmpty() ? "0" : colorMode2;

                if (record != null) {
                    colorMode_ = String.valueOf(record.colorModeIdx);
                }

                String increaseContrast2 = cloudParcelPerm2.getField(FieldType.IncreaseContrast);
                increaseContrast_ = increaseContrast2.isEmpty() ? "false" : increaseContrast2;

                if (record != null) {
                    increaseContrast_ = String.valueOf(record.increaseContrast);
                }

                String compensateExposure2 = cloudParcelPerm2.getField(FieldType.CompensateExposure);
                compensateExposure_ = compensateExposure2.isEmpty() ? "false" : compensateExposure2;

                if (record != null) {
                    compensateExposure_ = String.valueOf(record.compensateExposure);
                }

                String pictureQuality2 = cloudParcelPerm2.getField(FieldType.PictureQuality);
                pictureQuality_ = pictureQuality2.isEmpty() ? "100" : pictureQuality2;

                String keywords2 = cloudParcelPerm2.getField(FieldType.Keywords);
                keywords_ = keywords2.isEmpty() ? "" : keywords2;

                // replace it
                if (record != null) {
                    keywords_ = record.keywords;
                }

                String ocrLanguages2 = cloudParcelPerm2.getField(FieldType.OCRLanguagesCSV);
                ocrLanguages_ = ocrLanguages2.isEmpty() ? "" : ocrLanguages2;
                // replace it
                if (record != null) {
                    ocrLanguages_ = record.ocrLanguagesCsv;
                }

                String doOcr2 = cloudParcelPerm2.getField(FieldType.DoOCR);
                doOcr_ = doOcr2.isEmpty() ? "false" : doOcr2;
                // replace it
                if (record != null) {
                    doOcr_ = String.valueOf(record.doOcr);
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
                    smartphoneParcel.setField(FieldType.Folder, record.folder);
                    smartphoneParcel.setField(FieldType.IncludeVoiceMail, record.smartphoneIncludeVoiceMail ? "true" : "false");
                    smartphoneParcel.setField(FieldType.Convert2Pdf, record.smartphoneConvert2Pdf ? "true" : "false");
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
                    sdCardParcel.setField(FieldType.Account, record.account);
                    sdCardParcel.setField(FieldType.IncludeVoiceMail, record.sdCardIncludeVoiceMail ? "true" : "false");
                    sdCardParcel.setField(FieldType.Convert2Pdf, record.sdCardConvert2Pdf ? "true" : "false");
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
                    EmailOptions options = new Gson().fromJson(record.emailJson, EmailOptions.class);
                    emailParcel.setField(FieldType.EmailTo, options.to);
                    emailParcel.setField(FieldType.EmailSubject, options.subject);
                    emailParcel.setField(FieldType.EmailMessage, options.message);
                    emailParcel.setField(FieldType.IncludeVoiceMail, record.emailIncludeVoiceMail ? "true" : "false");
                    emailParcel.setField(FieldType.Convert2Pdf, record.emailConvert2Pdf ? "true" : "false");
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
                        computerParcel.setField(FieldType.Account, record.computerAccount);
                        computerParcel.setField(FieldType.Folder, record.computerFolder);
                        computerParcel.setField(FieldType.IncludeVoiceMail, record.computerIncludeVoiceMail ? "true" : "false");
                        computerParcel.setField(FieldType.Convert2Pdf, record.computerConvert2Pdf ? "true" : "false");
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
                    if (record != null && !record.ubuntuFolder.isEmpty() && !record.ubuntuAccount.isEmpty()) {

                        ubuntuParcel.setField(FieldType.Folder, record.ubuntuFolder);
                        ubuntuParcel.setField(FieldType.Account, record.ubuntuAccount);
                        ubuntuParcel.setField(FieldType.IncludeVoiceMail, record.ubuntuIncludeVoiceMail ? "true" : "false");
                        ubuntuParcel.setField(FieldType.Convert2Pdf, record.ubuntuConvert2Pdf ? "true" : "false");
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
            File dir = new File(baseDir2);
            // Creates the base directory before scanning, so the recursive pass starts from an
            // existing directory. Failures are only logged.
            if (!dir.exists())
                dir.mkdirs();

            String thumbnailDir = withTrailingSeparator(".thumbnails");
            generateThumbnailsRecursive(baseDir2, thumbnailDir, PreviewOverlay.getPreviewListViewThumbnailWidth());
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
}
