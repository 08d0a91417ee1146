package com.brivetia.skanapp;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.brivetia.skanapp.stubs.FileServerStub;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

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
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity activity;
    private File tessdata;

    @Before
    public void setUp() throws Exception
    {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.mOCRLanguages.clear();
        MainActivity.mOCRLanguages.add(new OCRLanguage("eng", "English", "eng.traineddata"));
        MainActivity.mOCRLanguages.add(new OCRLanguage("deu", "German", "deu.traineddata"));
        tessdata = new File(tmp.getRoot(), "tessdata");
        tessdata.mkdirs();
        Files.copy(new File("/usr/share/tesseract-ocr/5/tessdata/eng.traineddata").toPath(), new File(tessdata, "eng.traineddata").toPath());
    }

    @Test
    public void choosingLanguagesStoresThemAndReadsTheInstalledOnes() throws Exception
    {
        new UpdateOcrAsync("OCRLanguages", "German", "English", tmp.getRoot().getPath(), null, activity).execute().get();
        shadowOf(Looper.getMainLooper()).idle();

        String stored = activity.getSharedPrefs().getString("OCRLanguages", "");
        assertTrue(stored.contains("English,") && stored.contains("German,"));
        assertEquals(tmp.getRoot().getPath(), MainActivity.ocrDataFolder);
        assertEquals(1, activity.ocrConfig.size());
        assertEquals("eng", activity.ocrConfig.get(0).getCode());
        assertEquals("eng+deu", MainActivity.getLanguageCodes("English,German"));
    }

    @Test
    public void aMissingLanguageIsDownloadedIntoTessdata() throws Exception
    {
        // the download host serves Cherokee's data at the size the engine expects (its content is
        // checked by size only)
        File served = new File(tmp.newFolder("host"), "wp-content/pm/chr.traineddata");
        served.getParentFile().mkdirs();
        try (RandomAccessFile f = new RandomAccessFile(served, "rw")) {
            f.setLength(1083194);
        }
        FileServerStub host = null;
        for (int i = 0; host == null; i++) {
            try {
                host = new FileServerStub(443, served.getParentFile().getParentFile().getParentFile());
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
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<CloudTransfer> service = Robolectric.buildService(CloudTransfer.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CloudTransfer.class), service.get().onBind(null));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity.mOCRLanguages.add(new OCRLanguage("chr", "Cherokee", "chr.traineddata"));
        CloudParcel pdf = new CloudParcel(DestinationType.PDF);
        pdf.addField(FieldType.OCRLanguagesCSV, "Cherokee");
        activity.saveSettingsPerm_OT(pdf);
        AppSettings engine = activity.mCloudTransferService.mObserver;
        new UpdateOcrAsync("OCRLanguages", "Cherokee", "", MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Config"), null, activity).execute().get();

        activity.downloadOCRLanguagesIfMissing_MOT(false, false);
        File data = new File(engine.getTessDataDir(), "chr.traineddata");
        for (int i = 0; i < 300 && !engine.isVerified("chr"); i++) Thread.sleep(100);
        host.stop();
        service.destroy();
        assertEquals(1083194, data.length());
        assertTrue(engine.isVerified("chr"));
    }

    @Test
    public void deletingALanguageRemovesItsData() throws Exception
    {
        assertTrue(new DeleteOCRAsync(MainActivity.mOCRLanguages.get(0), tessdata.getPath() + File.separator, null, activity).execute().get());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(tessdata, "eng.traineddata").exists());
    }
}
