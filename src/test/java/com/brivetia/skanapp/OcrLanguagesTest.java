package com.brivetia.skanapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.brivetia.skanapp.stubs.FileServerStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.nio.file.Files;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Choosing OCR languages, downloading a language's data from the download host's stand-in and
 * deleting a language's data, with Debian's English data.
 */
@RunWith(RobolectricTestRunner.class)
public class OcrLanguagesTest
{
    private MainActivity activity;
    private File tessdata;

    /** The app started with storage granted, English's data installed and German offered too. */
    private void start() throws Exception
    {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity.ocrDataFolder = ""; // statics outlive a test: the app starts with its data in SkanApp/Config
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = CameraScreenTest.startApp(null); // the start-up task shows the shutter
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity.mOCRLanguages.add(new OCRLanguage("deu", "German", "deu.traineddata"));
        tessdata = new File(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Config"), "tessdata");
        tessdata.mkdirs();
        Files.copy(new File("/usr/share/tesseract-ocr/5/tessdata/eng.traineddata").toPath(), new File(tessdata, "eng.traineddata").toPath());
    }

    @org.junit.After
    public void tearDown()
    {
        ShadowPausedAsyncTask.reset();
    }

    /** Help button, then OCR languages: ticks the languages at the indexes given (None, English, German, ...) and OK. */
    private void tickAndOk(int... rows) throws Exception
    {
        OverlayTaps.tap(activity, "helpRect", 50);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        android.widget.ListView list = dialog.getListView();
        list.measure(480, 800);
        list.layout(0, 0, 480, 800); // the rows are made, ticked as the dialog was given them
        for (int row : rows) shadowOf(dialog).clickOnItem(row);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void choosingALanguageStoresItAndReadsTheInstalledOnes() throws Exception
    {
        start();
        tickAndOk(2);
        assertEquals("English,German", MainActivity.getSettingsPerm_OT(DestinationType.PDF).getField(FieldType.OCRLanguagesCSV));
        String stored = activity.getSharedPrefs().getString("OCRLanguages", "");
        assertTrue(stored.contains("English,") && stored.contains("German,"));
        assertEquals(1, activity.ocrConfig.size());
        assertEquals("eng", activity.ocrConfig.get(0).getCode());
        assertEquals("eng+deu", MainActivity.getLanguageCodes("English,German"));
        // no PDF settings saved (as when storage was refused at the start): the OCR entry opens nothing
        assertTrue(MainActivity.getOutputConfigFilePerm_OT(DestinationType.PDF).delete());
        OverlayTaps.tap(activity, "helpRect", 50);
        AlertDialog help = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(help).clickOnItem(0);
        assertSame(help, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void untickingAnInstalledLanguageDeletesItsData() throws Exception
    {
        start();
        tickAndOk(1);
        assertFalse(new File(tessdata, "eng.traineddata").exists());
        assertEquals("", MainActivity.getSettingsPerm_OT(DestinationType.PDF).getField(FieldType.OCRLanguagesCSV));
        assertEquals(0, activity.ocrConfig.size());
    }

    /** The download host's stand-in serving the folder; the engine online and quick. */
    static FileServerStub serve(File root) throws Exception
    {
        FileServerStub host = null;
        for (int i = 0; host == null; i++) {
            try {
                host = new FileServerStub(443, root);
            } catch (BindException e) { // another run's stand-in holds the port for a while
                if (i == 120) throw e;
                Thread.sleep(500);
            }
        }
        host.start();
        HttpsURLConnection.setDefaultSSLSocketFactory(FileServerStub.sslContext().getSocketFactory());
        AppSettings.SHORT_DELAY = 100;
        AppSettings.timeoutMs = 500;
        AppSettings.ONLINE_PROBE_PORT = 443; // online: the probe reaches the stand-in
        return host;
    }

    /** The CloudTransfer service running, the screen to be bound to it. */
    static ServiceController<CloudTransfer> startService()
    {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<CloudTransfer> service = Robolectric.buildService(CloudTransfer.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CloudTransfer.class), service.get().onBind(null));
        return service;
    }

    /** English, downloaded before, unticked (its data deleted) and ticked again: downloaded again, and a scan's PDF has its words. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void englishDeletedAndChosenAgainIsDownloadedAndReadsAPage() throws Exception
    {
        // the download host serves English's data at the size the engine expects: Debian's, the rest padding
        File served = new File(java.nio.file.Files.createTempDirectory("host").toFile(), "wp-content/pm/eng.traineddata");
        served.getParentFile().mkdirs();
        Files.copy(new File("/usr/share/tesseract-ocr/5/tessdata/eng.traineddata").toPath(), served.toPath());
        try (RandomAccessFile f = new RandomAccessFile(served, "rw")) {
            f.setLength(21876550);
        }
        FileServerStub host = serve(served.getParentFile().getParentFile().getParentFile());
        CloudParcel phone = DeliveryTest.phoneFolder("Read");
        phone.addField(FieldType.Convert2Pdf, "true");
        DeliveryTest.saveSettings(phone);
        ServiceController<CloudTransfer> service = startService();
        try {
            start();
            AppSettings engine = activity.mCloudTransferService.mObserver;
            Files.write(new File(tessdata, AppSettings.VERIFIED_FILE_NAME).toPath(), "eng".getBytes()); // as its download left it
            Files.copy(new File("/usr/share/tesseract-ocr/5/tessdata/pdf.ttf").toPath(), new File(tessdata, "pdf.ttf").toPath());
            File data = new File(tessdata, "eng.traineddata");
            tickAndOk(1); // English unticked
            assertFalse(data.exists());
            assertFalse(engine.isVerified("eng"));
            tickAndOk(1); // and ticked again
            for (int i = 0; i < 600 && !(engine.isVerified("eng") && data.length() == 21876550); i++) Thread.sleep(100);
            assertEquals(21876550, data.length());
            CloudParcel pdf = MainActivity.getSettingsPerm_OT(DestinationType.PDF);
            pdf.setField(FieldType.DoOCR, "true");
            DeliveryTest.saveSettings(pdf);
            android.graphics.Bitmap page = android.graphics.Bitmap.createBitmap(850, 1100, android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas c = new android.graphics.Canvas(page);
            c.drawColor(android.graphics.Color.WHITE);
            android.graphics.Paint p = new android.graphics.Paint();
            p.setTextSize(48);
            c.drawText("Invoice 2024", 100, 300, p);
            File jpeg = File.createTempFile("page", ".jpg");
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(jpeg)) {
                page.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, out);
            }
            System.setProperty("skanapp.camera.jpeg", jpeg.getPath());
            DeliveryTest.submitByTaps(activity);
            File folder = new File(MainActivity.getOutputPictureFolderPerm_OT(AppSettings.STORAGE_DIR_NAME), "Read");
            File[] pdfs = null;
            for (int i = 0; i < 900 && ((pdfs = folder.listFiles((d, n) -> n.endsWith(".pdf"))) == null || pdfs.length == 0); i++) Thread.sleep(100);
            Process text = new ProcessBuilder("pdftotext", pdfs[0].getPath(), "-").redirectErrorStream(true).start();
            assertTrue(new String(text.getInputStream().readAllBytes()).contains("Invoice"));
        } finally {
            host.stop();
            service.destroy();
        }
    }

    @Test
    public void aMissingLanguageIsDownloadedIntoTessdata() throws Exception
    {
        // the download host serves Cherokee's data at the size the engine expects (its content is
        // checked by size only)
        File served = new File(java.nio.file.Files.createTempDirectory("host").toFile(), "wp-content/pm/chr.traineddata");
        served.getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(served, "rw")) {
            f.setLength(1083194);
        }
        FileServerStub host = serve(served.getParentFile().getParentFile().getParentFile());
        ServiceController<CloudTransfer> service = startService();
        start();
        MainActivity.mOCRLanguages.add(new OCRLanguage("chr", "Cherokee", "chr.traineddata"));
        AppSettings engine = activity.mCloudTransferService.mObserver;
        tickAndOk(3);
        File data = new File(engine.getTessDataDir(), "chr.traineddata");
        for (int i = 0; i < 300 && !engine.isVerified("chr"); i++) Thread.sleep(100);
        host.stop();
        service.destroy();
        assertEquals(1083194, data.length());
        assertTrue(engine.isVerified("chr"));
    }
}
