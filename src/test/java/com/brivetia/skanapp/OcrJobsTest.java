package com.brivetia.skanapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * OCR of a selected area of a page, to text and to a table, on a rendered page with Debian's
 * English data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrJobsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity activity;
    private LinearLayout resultLayout, errorLayout;
    private ImageButton previewButton;
    private EditText textEditor;
    private TextView errorText;

    @Before
    public void setUp() throws Exception
    {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.mOCRLanguages.clear();
        MainActivity.mOCRLanguages.add(new OCRLanguage("eng", "English", "eng.traineddata"));
        MainActivity.ocrDataFolder = "/usr/share/tesseract-ocr/5";
        CloudParcel pdf = new CloudParcel(DestinationType.PDF);
        pdf.addField(FieldType.OCRLanguagesCSV, "English");
        activity.saveSettingsPerm_OT(pdf);
        // a Letter page at 150 dpi
        Bitmap page = Bitmap.createBitmap(1275, 1650, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(page);
        c.drawColor(Color.WHITE);
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        p.setTextSize(36);
        p.setAntiAlias(true);
        c.drawText("Invoice 2024 total 315", 100, 200, p);
        c.drawText("Apples", 100, 500, p);
        c.drawText("12", 500, 500, p);
        c.drawText("Pears", 100, 600, p);
        c.drawText("34", 500, 600, p);
        File f = tmp.newFile("page1.jpg");
        FileOutputStream out = new FileOutputStream(f);
        page.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        activity.mPagePaths.add(f.getPath());
        resultLayout = new LinearLayout(activity);
        errorLayout = new LinearLayout(activity);
        previewButton = new ImageButton(activity);
        textEditor = new EditText(activity);
        errorText = new TextView(activity);
        resultLayout.setVisibility(View.GONE);
    }

    @Test
    public void selectedAreaBecomesText() throws Exception
    {
        // the page shown at full size; the area around the first line
        new OcrAsyncTask(0, 1275, 1650, 1275, 1650, 80, 150, 700, 70, 0, 0, 0, resultLayout, previewButton,
                textEditor, errorLayout, errorText, new ProgressBar(activity), activity).execute().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, resultLayout.getVisibility());
        assertEquals("Invoice 2024 total 315", textEditor.getText().toString().trim());
    }

    @Test
    public void languageWithoutDataGivesAnError() throws Exception
    {
        MainActivity.mOCRLanguages.add(new OCRLanguage("deu", "German", "deu.traineddata"));
        CloudParcel pdf = new CloudParcel(DestinationType.PDF);
        pdf.addField(FieldType.OCRLanguagesCSV, "English,German");
        activity.saveSettingsPerm_OT(pdf);
        new OcrAsyncTask(0, 1275, 1650, 1275, 1650, 80, 150, 700, 70, 0, 0, 0, resultLayout, previewButton,
                textEditor, errorLayout, errorText, null, activity).execute().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, resultLayout.getVisibility());
        assertEquals(MainActivity.getString("ocr_language_not_installed"), errorText.getText().toString());
    }

    @Test
    public void selectedAreaWithAGridBecomesRowsAndColumns() throws Exception
    {
        GridOverlay grid = new GridOverlay();
        grid.gridRect.set(80, 440, 700, 640);
        grid.splitEvenly(2, 2);
        new OcrGridTask(0, 1275, 1650, 1275, 1650, 80, 440, 620, 200, grid, 0, 0, 0, ",", ',', resultLayout,
                previewButton, textEditor, errorLayout, errorText, new ProgressBar(activity), activity).execute().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Apples,12\r\nPears,34\r\n", textEditor.getText().toString());
    }
}
