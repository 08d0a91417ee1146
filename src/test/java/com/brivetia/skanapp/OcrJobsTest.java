/*
 * Renders a white Letter-size page with black words and saves it as the JPEG that the
 * skanapp.camera.jpeg property names. It then starts the app, takes the picture with the shutter
 * and opens the page's review. selectAndApply chooses a select-to-OCR mode, drags the frame's
 * bottom edge by touch, and can split the frame into a 2 x 2 grid and drag its column line. It
 * then applies the mode and waits until either the result or the error layout shows. The OCR data
 * folder and the language list are statics on MainActivity, so setUp and ocrLanguages set them for
 * each test.
 */
package com.brivetia.skanapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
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
import java.lang.reflect.Field;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * OCR of the page under review on the camera screen, of the area selected on it to text and of a
 * grid drawn on it to a table, on a rendered page with Debian's English data.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrJobsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private MainActivity activity;
    private PreviewOverlay overlay;

    @Before
    public void setUp() throws Exception
    {
        // As a static, this folder also carries over into later tests run in the same JVM.
        MainActivity.ocrDataFolder = "/usr/share/tesseract-ocr/5";
    }

    /**
     * Resets the offered languages to English and German, then stores a PDF parcel whose language
     * CSV is the given names. It needs a started activity, so it runs only after startApp.
     */
    private void ocrLanguages(String csv)
    {
        CloudParcel pdf = new CloudParcel(DestinationType.PDF);
        pdf.addField(FieldType.OCRLanguagesCSV, csv);
        MainActivity.mOCRLanguages.clear();
        MainActivity.mOCRLanguages.add(new OCRLanguage("eng", "English", "eng.traineddata"));
        MainActivity.mOCRLanguages.add(new OCRLanguage("deu", "German", "deu.traineddata"));
        activity.saveSettingsPerm_OT(pdf);
    }

    /** The camera takes a picture of a Letter page at 100 dpi with the words drawn at (x, y). */
    private void takePage(Object... wordsAt) throws Exception
    {
        // 850 x 1100 pixels is 8.5 x 11 inches at 100 dpi.
        Bitmap page = Bitmap.createBitmap(850, 1100, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(page);
        c.drawColor(Color.WHITE);
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        p.setTextSize(36);
        p.setAntiAlias(true);
        // wordsAt holds triples of word, x and baseline y. For example, ("Apples", 100, 150) draws
        // Apples starting at x = 100 on baseline 150. A length that is not a multiple of three
        // throws on the last triple.
        for (int i = 0; i < wordsAt.length; i += 3)
            c.drawText((String) wordsAt[i], (Integer) wordsAt[i + 1], (Integer) wordsAt[i + 2], p);
        File f = tmp.newFile("page.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            page.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The picture the shutter yields is read from the file this property names, so the
        // property must be set before the app starts.
        System.setProperty("skanapp.camera.jpeg", f.getPath());
        activity = CameraScreenTest.startApp(null); // the start-up task shows the shutter
        ocrLanguages("English");
        overlay = activity.mPreview.getPreviewOverlay();
        Field frame = PreviewOverlay.class.getDeclaredField("cropRect"); // no crop frame laid out yet: the page is the whole picture
        frame.setAccessible(true);
        ((Rect) frame.get(null)).setEmpty();
        Thread.sleep(850); // the overlay takes no picture in its first 800 ms
        OverlayTaps.tap(overlay, "captureRect", 0); // the shutter
        // Waits for one stored page and a preview no longer busy before the thumbnail is tapped.
        waitFor(() -> activity.mPreview.getPageCount() == 1 && !activity.mPreview.isBusy());
        OverlayTaps.tap(overlay, "previewRect", 0); // the thumbnail opens the review
    }

    private void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception
    {
        // Allows up to 3000 rounds of 10 ms, about 30 seconds plus idle time. When time runs out
        // it returns without failing, and the assertions after the call report the problem.
        for (int i = 0; i < 3000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A final idle runs anything posted after the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps the select-to-OCR button (text or grid), draws the overlay, which frames the whole page,
     * drags the frame's bottom edge up to the page's y = bottom, splits a grid 2 x 2 by touches in
     * it, drags its column line by args[0] and taps the check that applies the mode.
     */
    private void selectAndApply(String button, String frame, int bottom, Object... args) throws Exception
    {
        OverlayTaps.tap(overlay, button, 0);
        // Drawing into a bitmap the overlay's size lays out the frame for the chosen mode, so the
        // field read below holds screen coordinates.
        overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)));
        Field f = PreviewOverlay.class.getDeclaredField(frame);
        f.setAccessible(true);
        Object o = f.get(overlay);
        // The reflected field holds either a GridSelection, framed by outerRect, or a GridOverlay,
        // framed by gridRect. Any other type throws ClassCastException.
        Rect r = o instanceof GridSelection ? ((GridSelection) o).outerRect : ((GridOverlay) o).gridRect;
        // For example, a 600-pixel-wide frame gives scale (600 + 12) / 850 = 0.72 screen pixels
        // per page pixel.
        float scale = (r.width() + 12f) / 850; // the frame sits a handle inside the page
        // Maps page y to screen y. With r.top = 100, bottom = 260 and scale 0.72, y = 100 - 6 +
        // 187 = 281.
        int y = (int) (r.top - 6 + bottom * scale);
        long t = SystemClock.uptimeMillis();
        // The drag starts on the bottom-right corner and keeps x at r.right, so only the bottom
        // edge moves, to y.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.right, r.bottom, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, r.right, y, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, r.right, y, 0));
        if (args.length > 0) {
            // A touch at a quarter of the width and height lands inside the top-left cell. That
            // point is away from the frame and from the middle lines the splits add.
            for (int item : new int[] {1, 9}) { // a touch in the grid (off its lines) offers its commands: 2 columns, then 2 rows
                float x = r.left + r.width() / 4f, ty = r.top + (y - r.top) / 4f;
                t = SystemClock.uptimeMillis();
                overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, ty, 0));
                overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, ty, 0));
                shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // one fast move drags the column line by args[0] (leftward past the frame: refused)
            float x = r.centerX(), ty = r.top + (y - r.top) / 4f;
            t = SystemClock.uptimeMillis();
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, ty, 0));
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + (Integer) args[0], ty, 0));
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + (Integer) args[0], ty, 0));
        }
        // Applying starts the OCR job. The wait ends on whichever layout appears first, so each
        // test must check which one it got.
        OverlayTaps.tap(overlay, "bounds16Rect", 0);
        View result = activity.findViewById(R.id.ocr_result_layout), error = activity.findViewById(R.id.ocr_error_layout);
        waitFor(() -> result.getVisibility() == View.VISIBLE || error.getVisibility() == View.VISIBLE);
    }

    @Test
    public void selectedAreaBecomesText() throws Exception
    {
        // A single line of words at x 100 on baseline 200, so a frame ending at page y 260
        // contains it.
        takePage("Invoice 2024 total 315", 100, 200);
        // With no args the frame stays one text area; no grid is split.
        selectAndApply("bounds26Rect", "arrowStyle", 260);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.ocr_result_layout).getVisibility());
        assertEquals("Invoice 2024 total 315", ((EditText) activity.findViewById(R.id.ocr_text)).getText().toString().trim());
    }

    @Test
    public void languageWithoutDataGivesAnError() throws Exception
    {
        takePage("Invoice 2024 total 315", 100, 200);
        // Adds German, whose data the test expects to be absent. The job must then fail as a whole
        // with the not-installed message and leave the result layout gone.
        ocrLanguages("English,German");
        selectAndApply("bounds26Rect", "arrowStyle", 260);

        assertEquals(View.GONE, activity.findViewById(R.id.ocr_result_layout).getVisibility());
        assertEquals(MainActivity.getString("ocr_language_not_installed"),
                ((TextView) activity.findViewById(R.id.ocr_error_text)).getText().toString());
    }

    @Test
    public void gridOnThePageBecomesRowsAndColumns() throws Exception
    {
        // Two rows of two cells, with words at x 100 and 550 on baselines 150 and 300. The frame
        // is cut at page y 380, below both rows.
        takePage("Apples", 100, 150, "12", 550, 150, "Pears", 100, 300, "34", 550, 300);
        selectAndApply("bounds12Rect", "autoCropDetector", 380, -800); // the column line flung past the left edge stays put

        // Each row's cells are joined by a comma, and each row ends with CRLF.
        assertEquals("Apples,12\r\nPears,34\r\n", ((EditText) activity.findViewById(R.id.ocr_text)).getText().toString());
    }
}
