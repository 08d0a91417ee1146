/*
 * Runs the app's PDF jobs end to end: page images are drawn with Java2D and passed to PdfGenerator
 * or to the static GPDFDocument calls, and each result is checked by external tools launched
 * through run(), which fails the test on a nonzero exit. makePdf generates the shared two-page PDF
 * on its first call and keeps its bytes in sPdf, so later tests each get a fresh copy of the same
 * file to change. config() must have copied the tesseract data into the app's config folder before
 * any OCR step runs. Robolectric's native graphics mode makes Bitmap pixel reads and Canvas
 * drawing act on real pixels, which the pixel assertions need.
 */
package com.brivetia.skanapp.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import android.os.Looper;
import android.widget.EditText;

import com.brivetia.skanapp.AppSettings;
import com.brivetia.skanapp.CloudParcel;
import com.brivetia.skanapp.ColorModeType;
import com.brivetia.skanapp.DestinationType;
import com.brivetia.skanapp.FieldType;
import com.brivetia.skanapp.MainActivity;
import com.brivetia.skanapp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.annotation.GraphicsMode;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The PDF jobs from their entry points; the PDFs are checked with qpdf and poppler-utils.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfJobsTest {
    /**
     * A new folder for each test, deleted after it; the cached bytes in sPdf outlive it, but the
     * files written into it do not.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /** The PDF made once, copied for the jobs that start from it. */
    static byte[] sPdf;
    /** An unbalanced parenthesis, and a letter whose UTF-16 low byte is CR. */
    static final String KEYWORDS = "tax (2024 \u010D";
    /**
     * Matches the pdftotext -bbox line for the word drawn at 100, 200 px: 100 × 612 / 1275 = 48 pt
     * and 200 × 612 / 1275 = 96 pt, so xMin may run from 48 to 59 and yMax from 90 to 109, room
     * for an OCR box that follows the ink rather than the drawing origin.
     */
    static final String SECOND = "(?s).*<word xMin=\"(4[89]|5[0-9])\\.[0-9]+\" yMin=\"[0-9.]+\" xMax=\"[0-9.]+\" yMax=\"(9[0-9]|10[0-9])\\.[0-9]+\">Second</word>.*";

    /**
     * Merges stderr into stdout and reads all of it before waitFor, so a tool with a lot of output
     * cannot stall on a full pipe; on a nonzero exit the failure message holds the command and its
     * output.
     */
    static String run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(Arrays.toString(cmd) + "\n" + out, 0, p.waitFor());
        return out;
    }

    /** A white 1275 x 1650 page (Letter at 150 dpi) with the text in black at 100, 200. */
    static File page(File f, String text, String format) throws Exception {
        // RGB without alpha, so the JPEG writer accepts it; drawString puts the text's baseline at
        // y 200, which becomes the 96 pt the assertions look for.
        BufferedImage im = new BufferedImage(1275, 1650, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 1275, 1650);
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 80));
        g.drawString(text, 100, 200);
        g.dispose();
        ImageIO.write(im, format, f);
        return f;
    }

    /** The app's config folder with tessdata/pdf.ttf from Debian's libtesseract5 and the English data. */
    static File config() throws Exception {
        // Each call copies the files again; REPLACE_EXISTING keeps a second call in one run from
        // throwing FileAlreadyExistsException, while a file missing from the host's tesseract
        // folder still makes the copy throw.
        File conf = new File(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Config"));
        new File(conf, "tessdata").mkdirs();
        for (String name : new String[] {"pdf.ttf", "eng.traineddata"}) {
            Files.copy(new File("/usr/share/tesseract-ocr/5/tessdata", name).toPath(), new File(conf, "tessdata/" + name).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        return conf;
    }

    /**
     * Two pages, a JPEG and a PNG, as AppSettings.processPdf hands them to the generator; page 1
     * has its OCR text beside its image, placed over the words "Hello world" of the picture, and
     * page 2 is read by the OCR engine.
     */
    String makePdf(String name) throws Exception {
        // The file lies inside this test's temporary folder, so each test changes only its own
        // copy.
        String pdf = new File(tmp.getRoot(), name).getPath();
        // Later calls skip generation and write the cached bytes instead.
        if (sPdf != null) {
            Files.write(new File(pdf).toPath(), sPdf);
            return pdf;
        }
        File base = tmp.newFolder("base");
        File conf = config();
        List<String> files = new ArrayList<>();
        files.add(page(new File(base, "p1.jpeg"), "Hello world", "jpg").getPath());
        files.add(page(new File(base, "p2.png"), "Second", "png").getPath());
        // 612 / 1275 points a pixel: the words at 100, 200 px stand at 48, 96 pt from the top
        try (FileWriter w = new FileWriter(new File(base, name + ".1.jpg.ocr"))) {
            // Render mode 3 Tr makes the text invisible, so the page shows only the picture while
            // the words stay searchable; the matrix 1 0 0 -1 flips y, and because Td moves from
            // the start of the line, the second Td puts the next word 110 pt right of the first,
            // at 48 + 110 = 158 pt.
            w.write("BT 3 Tr\n/F0 38.4 Tf\n 1 0 0 -1 0 0 Tm 100 Tz 48.00 -96.00 Td [ <0048><0065><006C><006C><006F> ] TJ"
                    + " 100 Tz 110.00 0.00 Td [ <0077><006F><0072><006C><0064> ] TJ ET");
        }
        // KEYWORDS go in as the PDF's keywords, which pdfinfo and extractImage read back; with the
        // config path and "eng", page 2, which has no side file, is read by OCR.
        int result = new PdfGenerator().generatePdf(base.getPath() + File.separator, pdf, "scan", files, 0,
                ColorModeType.Color.getValue(), false, false, 90, 50, KEYWORDS, conf.getPath() + File.separator, "eng", null);
        // The test requires 0 here; on failure sPdf stays null, so the next makePdf call tries the
        // generation again.
        assertEquals(0, result);
        sPdf = Files.readAllBytes(new File(pdf).toPath());
        return pdf;
    }

    @Test
    public void makesSearchablePdfFromPageImages() throws Exception {
        String pdf = makePdf("my.scan.pdf");
        // qpdf --check exits nonzero on a damaged file, which run turns into a test failure.
        run("qpdf", "--check", pdf);
        String info = run("pdfinfo", pdf);
        // pdfinfo pads its field names with spaces into one column, so these strings must keep
        // that exact spacing.
        assertTrue(info, info.contains("Pages:           2") && info.contains("Keywords:        " + KEYWORDS));
        String text = run("pdftotext", "-bbox", pdf, "-");
        // the word box lies over the word of the picture: y 96 pt from the top is its baseline
        assertTrue(text, text.matches("(?s).*<word xMin=\"48\\.0+\" yMin=\"5[0-9]\\.[0-9]+\" xMax=\"[0-9.]+\" yMax=\"96\\.[0-9]+\">Hello</word>.*"));
        assertTrue(text, text.contains(">world</word>"));
        // "Second" at 100, 200 px of the 150 dpi picture: x 48 pt, baseline 96 pt
        assertTrue(text, text.matches(SECOND));
        // pdfimages -list prints one row per image with its type, width, height, colour space,
        // components, bits per component and encoding; the match below wants a JPEG with three
        // 8-bit components.
        String images = run("pdfimages", "-list", pdf);
        // scaled to 300 dpi for OCR: 2550 x 3300
        assertTrue(images, images.contains("image    2550  3300  rgb     3   8  jpeg"));
    }

    @Test
    public void makesBlackAndWhitePdfWithoutOcr() throws Exception {
        File base = tmp.newFolder("bw");
        List<String> files = new ArrayList<>();
        files.add(page(new File(base, "p1.jpg"), "Black", "jpg").getPath());
        String pdf = new File(tmp.getRoot(), "bw.pdf").getPath();
        // Empty keywords, config path and language: this page is made without OCR, as the test
        // name says.
        assertEquals(0, new PdfGenerator().generatePdf(base.getPath() + File.separator, pdf, "bw", files, 0,
                ColorModeType.BW.getValue(), false, false, 90, 50, "", "", "", null));
        // The tessdata files are copied only after generation, so the generation ran without them
        // and the text-layer edit below runs with them in place.
        config();
        run("qpdf", "--check", pdf);
        String images = run("pdfimages", "-list", pdf);
        // binarized at 300 dpi, stored as the PNG's deflated rows
        assertTrue(images, images.contains("image    2550  3300  gray    1   1  image"));
        // pdffonts prints two header lines, so at most two lines means the PDF lists no fonts.
        assertTrue(run("pdffonts", pdf).split("\n").length <= 2);
        // a text layer written later brings the font objects the PDF lacks
        GPDFContents contents = new GPDFContents(0, 0, 0L);
        // Reads page 1 into contents first, as every edit in this class does before calling
        // writeEditedPdf.
        assertNotNull(GPDFDocument.extractImage(pdf, 1, new StringBuilder(), contents));
        // Same invisible-text layout as page 1's side file in makePdf, placing the word at 48 pt
        // with its baseline at 96 pt.
        contents.setTextStream("BT 3 Tr /F0 38.4 Tf 1 0 0 -1 0 0 Tm 100 Tz 48 -96 Td [ <0042><006C><0061><0063><006B> ] TJ ET");
        StringBuilder err = new StringBuilder();
        // The flag is true here and in rerunsOcrOnPage, where a whole text stream was set, and
        // false in rewritesPageOcrText, where a single word was changed; err carries the reason
        // into the failure message.
        assertTrue(err.toString(), GPDFDocument.writeEditedPdf(pdf, 1, new StringBuilder(), contents, true, err));
        run("qpdf", "--check", pdf);
        assertTrue(run("pdftotext", pdf, "-").contains("Black"));
    }

    @Test
    public void readsPageCountImageAndKeywords() throws Exception {
        String pdf = makePdf("my.scan.pdf");
        assertEquals(2, GPDFDocument.extractPageCount(pdf));
        StringBuilder keywords = new StringBuilder();
        // Null contents, since only the image and the keywords are wanted.
        Bitmap bitmap = GPDFDocument.extractImage(pdf, 2, keywords, null);
        assertNotNull(bitmap);
        // Page 2 is stored at 300 dpi, twice the 1275 px width of its picture.
        assertEquals(2550, bitmap.getWidth());
        assertEquals(KEYWORDS, keywords.toString());
        // The word sits near 200, 400 px at 300 dpi, so 2000, 3000 is blank paper and must read as
        // light.
        assertTrue(android.graphics.Color.red(bitmap.getPixel(2000, 3000)) > 200);
    }

    @Test
    public void splitsPdfBySize() throws Exception {
        String pdf = makePdf("my.scan.pdf");
        File out = tmp.newFolder("split");
        ArrayList<PageRange> parts = new ArrayList<>();
        // With a limit of 1000 each page ends up in a part of its own, two parts in all, which the
        // loop checks; 0 is the result the test requires.
        assertEquals(0, GPDFDocument.processPages(pdf, out.getPath() + File.separator, "", 1000, parts));
        assertEquals(2, parts.size());
        for (int i = 0; i < 2; i++) {
            run("qpdf", "--check", parts.get(i).getPath());
            assertTrue(run("pdfinfo", parts.get(i).getPath()).contains("Pages:           1"));
        }
        // The first part keeps page 1's text layer.
        assertTrue(run("pdftotext", parts.get(0).getPath(), "-").contains("Hello world"));
    }

    @Test
    public void checksPdfIsComplete() throws Exception {
        String pdf = makePdf("my.scan.pdf");
        assertTrue(AppSettings.isCompletePdf(pdf));
        byte[] bytes = Files.readAllBytes(new File(pdf).toPath());
        // A PDF written in the usual way ends with the %%EOF marker, and cutting off the last 10
        // bytes removes it.
        Files.write(new File(pdf).toPath(), Arrays.copyOf(bytes, bytes.length - 10));
        assertFalse(AppSettings.isCompletePdf(pdf));
    }

    @Test
    public void rewritesPageOcrText() throws Exception {
        String pdf = makePdf("my.scan.pdf");
        GPDFContents contents = new GPDFContents(0, 0, 0L);
        contents.setPageNumber(1);
        contents.setPath(pdf, "scan.pdf");
        assertNotNull(GPDFDocument.extractImage(pdf, 1, new StringBuilder(), contents));
        // One word for each of the two TJ groups in page 1's side file.
        assertEquals(2, contents.getWords().size());
        GPDFOCRWord word = contents.getWords().get(1);
        assertEquals("world", word.getText());
        word.setText("planet");
        word.setOCRDirty();
        StringBuilder err = new StringBuilder();
        assertTrue(err.toString(), GPDFDocument.writeEditedPdf(pdf, 1, new StringBuilder(), contents, false, err));
        run("qpdf", "--check", pdf);
        String text = run("pdftotext", pdf, "-");
        assertTrue(text, text.contains("Hello planet"));
    }

    @Test
    public void rerunsOcrOnPage() throws Exception {
        String pdf = makePdf("my.scan.pdf");
        GPDFContents contents = new GPDFContents(0, 0, 0L);
        contents.setPageNumber(1);
        Bitmap bitmap = GPDFDocument.extractImage(pdf, 1, new StringBuilder(), contents);
        File jpg = new File(tmp.getRoot(), "page1.jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(jpg)) {
            // runOcrOnContents takes a file path, so the page is saved first as a JPEG at quality
            // 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        String text = new GPDFDocument("", "", "", 0, "", config().getPath() + File.separator, "eng", null)
                .runOcrOnContents(60, 10, contents, jpg.getPath());
        // The OCR result is a text stream starting with BT, ready to hand to setTextStream.
        assertTrue(text, text.startsWith("BT"));
        contents.setTextStream(text);
        StringBuilder err = new StringBuilder();
        assertTrue(err.toString(), GPDFDocument.writeEditedPdf(pdf, 1, new StringBuilder(), contents, true, err));
        run("qpdf", "--check", pdf);
        // Hello and Second were both drawn at 100, 200 px, so SECOND's window, with the word
        // swapped, fits the new box of Hello.
        String words = run("pdftotext", "-l", "1", "-bbox", pdf, "-");
        // the engine's box of "Hello" starts at its ink, no longer at the 48 pt of the old layer
        assertTrue(words, words.matches(SECOND.replace("Second", "Hello")) && !words.contains("xMin=\"48.000000\""));
    }

    @Test
    public void replacesPageImage() throws Exception {
        String pdf = makePdf("my.scan.pdf");
        GPDFContents contents = new GPDFContents(0, 0, 0L);
        Bitmap bitmap = GPDFDocument.extractImage(pdf, 1, new StringBuilder(), contents);
        // Canvas needs a mutable bitmap, hence the mutable ARGB_8888 copy.
        Bitmap signed = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Paint pen = new Paint();
        pen.setColor(android.graphics.Color.RED);
        pen.setStrokeWidth(20);
        new Canvas(signed).drawLine(100, 3000, 2000, 3000, pen);
        StringBuilder err = new StringBuilder();
        assertTrue(err.toString(), GPDFDocument.exportPageImage(pdf, 1, contents, signed, err));
        run("qpdf", "--check", pdf);
        // Replacing the image must keep the page's text layer.
        assertTrue(run("pdftotext", pdf, "-").contains("Hello world"));
        Bitmap back = GPDFDocument.extractImage(pdf, 1, new StringBuilder(), null);
        // Red above 200 and green below 80 allow some drift from re-encoding the image while still
        // telling the line apart from white paper.
        int px = back.getPixel(1000, 3000);
        assertTrue(Integer.toHexString(px), android.graphics.Color.red(px) > 200 && android.graphics.Color.green(px) < 80);
    }

    /** The browser's edit button opens page 1 of the selected PDF in the editor; a word typed over and saved is in the PDF. */
    @Test
    public void editsPageTextFromTheBrowser() throws Exception {
        // Runs AsyncTask work on the calling thread, so each click's background job has finished
        // when performClick returns; the reset at the end undoes this for later tests.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The same folder name is given to the Smartphone destination below, so the browser lists
        // the PDF copied here.
        File folder = new File(MainActivity.getOutputPictureFolderPerm_OT("SkanAppStorage"), "edits");
        folder.mkdirs();
        String pdf = new File(folder, "my.scan.pdf").getPath();
        java.nio.file.Files.copy(new File(makePdf("my.scan.pdf")).toPath(), new File(pdf).toPath());
        CloudParcel cp = new CloudParcel(DestinationType.Smartphone);
        cp.setField(FieldType.Folder, "edits");
        activity.saveSettingsPerm_OT(cp);
        activity.saveSettingsPerm_OT(new CloudParcel(DestinationType.PDF));
        activity.mPreview.onDestinationDetails(DestinationType.Smartphone); // as its long press opens them
        // Runs the tasks posted to the main looper, so the details dialog is showing before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog details = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.LinearLayout) shadowOf(details).getView()).getChildAt(1).performClick(); // browse
        shadowOf(Looper.getMainLooper()).idle();
        // Ticks the checkbox in the row of my.scan.pdf, the file the edit button then opens.
        for (int i = 0; i < activity.mFilesAdapter.getCount(); i++) // the PDF's row ticked
            if (activity.mFilesAdapter.getItem(i).getName().equals("my.scan.pdf"))
                activity.mFilesAdapter.getView(i, null, (android.view.ViewGroup) activity.mBrowseDialog.findViewById(R.id.browse_list)).findViewById(R.id.chk).performClick();
        // Opens page 1 of the ticked PDF in the editor.
        activity.mBrowseDialog.findViewById(R.id.browse_edit_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText word = activity.findViewById(R.id.ocr_editing_word);
        // The editor starts on the first word of page 1's text layer, and next moves on to the
        // second.
        assertEquals("Hello", word.getText().toString());
        activity.findViewById(R.id.ocr_editing_next).performClick();
        assertEquals("world", word.getText().toString());
        word.setText("planet");
        activity.findViewById(R.id.ocr_editing_save).performClick();
        // Lets the work the save posted finish before the file is checked.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowPausedAsyncTask.reset();
        run("qpdf", "--check", pdf);
        assertTrue(run("pdftotext", pdf, "-").contains("Hello planet"));
    }
}
