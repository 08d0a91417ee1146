package com.brivetia.skanapp;

import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Choosing OCR languages and deleting a language's data, with Debian's English data.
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
    public void deletingALanguageRemovesItsData() throws Exception
    {
        assertTrue(new DeleteOCRAsync(MainActivity.mOCRLanguages.get(0), tessdata.getPath() + File.separator, null, activity).execute().get());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(tessdata, "eng.traineddata").exists());
    }
}
