/*
 * Exercises the file browser opened from a destination's details dialog, checking the files on
 * disk and the browser's adapter after each action. setUp builds a docs folder of three-byte files
 * and an empty subfolder under SkanAppStorage, then opens the phone destination's browser on it.
 * AsyncTasks run inline, so once the main looper is idled, the effect of every action can be
 * asserted at once. Helpers find a row by name through the adapter, click buttons only after
 * checking that they fit on screen, and answer activities started for a request code as a picker
 * would.
 */
package com.brivetia.skanapp;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brivetia.skanapp.pdf.PdfGenerator;
import com.brivetia.skanapp.stubs.SdCardDocumentsProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The file browser as a destination's settings open it: choosing the folder, listing, new folder, delete,
 * rename, e-mail share, copy into the scan, import, save as, and the SD card tree.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileBrowserTest
{
    private MainActivity activity;
    private File root;
    /**
     * The destination details dialog holding the browse button; its OK or Cancel button completes
     * a test's choice after the browser closes.
     */
    private AlertDialog details;

    @Before
    public void setUp() throws Exception
    {
        // Runs AsyncTasks on the calling thread, so listing and file work finish inside the click
        // that starts them; tearDown undoes this.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DeviceStorage.setUp();
        // The path is static, so it is reset here instead of being kept from an earlier test in
        // the same JVM.
        MainActivity.SKANAPP_CONFIG_PATH = null;
        activity = CameraScreenTest.startApp(null);
        OverlayTaps.tap(activity, "autoToggleRect", 50); // shows the destination icons
        root = new File(MainActivity.getOutputPictureFolderPerm_OT("SkanAppStorage"), "docs");
        root.mkdirs();
        // Three bytes each, so copies can later be checked by a length of 3.
        write(new File(root, "b.txt"));
        write(new File(root, "a.jpg"));
        write(new File(root, "barcode.jpg"));
        new File(root, "zfolder").mkdirs();
        // Opens the browser at the phone's folder, then steps into docs; every test starts with
        // docs listed.
        browse("smartphoneBounds");
        open("docs");
    }

    @After
    public void tearDown()
    {
        ShadowPausedAsyncTask.reset();
    }

    private static void write(File f) throws Exception
    {
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(new byte[]{1, 2, 3}); }
    }

    private static void idle()
    {
        // Runs the main looper's pending tasks, where dialogs show and lists refresh after a
        // click.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The destination's details as the long press on its icon opens them, then their browse button. */
    private void browse(String icon) throws Exception
    {
        // A 1000 ms tap serves as the long press that opens the details dialog.
        OverlayTaps.tap(activity, icon, 1000);
        browseFromDetails();
    }

    private void browseFromDetails()
    {
        idle();
        // The latest dialog is the details form; every child is read as a TextView, so the browse
        // button is found by its label, not by its position.
        details = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout form = (LinearLayout) shadowOf(details).getView();
        for (int i = 0; i < form.getChildCount(); i++)
            if (((TextView) form.getChildAt(i)).getText().toString().equals(MainActivity.getString("browse"))) form.getChildAt(i).performClick();
        idle();
    }

    private ArrayList<String> names()
    {
        ArrayList<String> n = new ArrayList<String>();
        // Entries are read in the adapter's order, which is the order the browser shows.
        for (int i = 0; i < activity.mFilesAdapter.getCount(); i++) n.add(activity.mFilesAdapter.getItem(i).getName());
        return n;
    }

    /** The browser's row of the named file or folder. */
    private View row(String name)
    {
        ListView list = (ListView) activity.mBrowseDialog.findViewById(R.id.browse_list);
        int i = names().indexOf(name);
        assertTrue(name + " in " + names(), i >= 0);
        // Builds a new row view for that position with no recycled view, so clicks reach the
        // listeners the adapter sets on it.
        return activity.mFilesAdapter.getView(i, null, list);
    }

    /** A tap on the row's name: a folder is listed. */
    private void open(String name)
    {
        // The name's text view, not the checkbox, opens a folder.
        row(name).findViewById(R.id.text).performClick();
        idle();
    }

    private void select(String name)
    {
        // The checkbox marks the entry for the delete, rename, e-mail, copy and save-as buttons.
        row(name).findViewById(R.id.chk).performClick();
    }

    /** A finger's tap: the button has a size on the screen (its row fits the phone's width). */
    private void click(int id)
    {
        View button = activity.mBrowseDialog.findViewById(id);
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        // Fails if the button is not laid out or runs past the display's right edge, which
        // performClick alone would not notice.
        assertTrue(button.getWidth() > 0 && at[0] + button.getWidth() <= activity.getResources().getDisplayMetrics().widthPixels);
        button.performClick();
        idle();
    }

    /** The next activity started for this request code (start-up may ask for others first). */
    private ShadowActivity.IntentForResult startedFor(int requestCode)
    {
        ShadowActivity.IntentForResult r;
        // Consumes earlier starts, which later calls then no longer see; returns null when the
        // queue runs out without a match.
        while ((r = shadowOf(activity).getNextStartedActivityForResult()) != null && r.requestCode != requestCode) { }
        return r;
    }

    /** The activity started for requestCode answers with the Uri, as a picker does. */
    private void answer(int requestCode, Uri uri)
    {
        shadowOf(activity).receiveResult(startedFor(requestCode).intent, MainActivity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    @Test
    public void theFolderChosenInTheBrowserBecomesThePhoneDestinationsFolder() throws Exception
    {
        // Folders come before files and files are sorted by name; barcode.jpg, written in setUp,
        // is not among the entries.
        assertEquals("[zfolder, a.jpg, b.txt]", names().toString());
        TextView crumbs = (TextView) activity.mBrowseDialog.findViewById(R.id.browse_path);
        // The breadcrumb starts at SkanAppStorage, not at the storage root.
        assertEquals("SkanAppStorage > docs", crumbs.getText().toString());
        open("zfolder");
        assertEquals(0, activity.mFilesAdapter.getCount());
        // Going up from zfolder lists docs again with its three entries.
        click(R.id.browse_up);
        assertEquals(3, activity.mFilesAdapter.getCount());
        open("zfolder");
        // OK in the browser takes the folder that is open, then OK in the details dialog saves it.
        activity.mBrowseDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The folder is stored relative to SkanAppStorage.
        assertEquals("docs/zfolder", MainActivity.getSettingsPerm_OT(DestinationType.Smartphone).getField(FieldType.Folder));

        // Opening the browser again shows that the saved folder is reopened, not docs.
        browse("smartphoneBounds"); // the browser opens on the folder set, under SkanAppStorage
        assertEquals("SkanAppStorage > docs > zfolder", ((TextView) activity.mBrowseDialog.findViewById(R.id.browse_path)).getText().toString());
    }

    @Test
    public void makesAFolderAndRefusesADuplicate()
    {
        click(R.id.browse_new_folder);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText(" new ");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(new File(root, "new").isDirectory());
        // Folders lead and new sorts before zfolder, so it is the first entry.
        assertEquals("new", activity.mFilesAdapter.getItem(0).getName());
        assertFalse(d.isShowing());

        click(R.id.browse_new_folder);
        d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText("zfolder");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // A name already in the folder keeps the dialog showing instead of closing it.
        assertTrue(d.isShowing());
    }

    @Test
    public void deletesTheSelectedFileAndFolder() throws Exception
    {
        write(new File(new File(root, "zfolder"), "inner.txt"));
        // .thumbnails is made to check that deleting a file also removes its thumbnail, named
        // after the file with .thumb appended.
        File thumbs = new File(root, ".thumbnails");
        thumbs.mkdirs();
        write(new File(thumbs, "b.txt.thumb"));
        select("b.txt");
        select("zfolder");
        click(R.id.browse_delete);
        assertFalse(new File(root, "b.txt").exists());
        assertFalse(new File(thumbs, "b.txt.thumb").exists());
        // zfolder held a file, so the delete removes a folder together with its contents.
        assertFalse(new File(root, "zfolder").exists());
        // .thumbnails is not listed, so only a.jpg remains.
        assertEquals("[a.jpg]", names().toString());
    }

    @Test
    public void renamesTheSelectedFileThroughTheDialog()
    {
        select("b.txt");
        click(R.id.browse_rename);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        LinearLayout ll = (LinearLayout) shadowOf(d).getView();
        // The rename dialog holds only the name field.
        assertEquals(1, ll.getChildCount());
        ((EditText) ll.getChildAt(0)).setText("c.txt");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(new File(root, "c.txt").exists());
        assertFalse(new File(root, "b.txt").exists());
        assertTrue(names().contains("c.txt"));
        assertFalse(d.isShowing());
    }

    /** The selected files go to the mail chooser: with no Email settings to no one, else to its recipients. */
    @Test
    public void sharesTheSelectedFileByEmailThroughTheChooser()
    {
        // Deleting the Email settings file leaves no recipients to fill in; the assert fails if
        // there was no file to delete.
        assertTrue(MainActivity.getOutputConfigFilePerm_OT(DestinationType.Email).delete());
        select("a.jpg");
        click(R.id.browse_email);
        Intent send = startedFor(MainActivity.REQUEST_SEND_EMAIL).intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // With no settings, the send intent has no recipient array and no toast is shown.
        assertNull(send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertNull(ShadowToast.getLatestToast());
        // Ends the first send, so the second click starts a new one.
        activity.onActivityResult(MainActivity.REQUEST_SEND_EMAIL, 0, null);

        CloudParcel cp = new CloudParcel(DestinationType.Email);
        // Recipients are stored comma-separated and become one array entry each.
        cp.setField(FieldType.EmailTo, "a@example.com,b@example.com");
        activity.saveSettingsPerm_OT(cp);
        click(R.id.browse_email);
        ShadowActivity.IntentForResult started = startedFor(MainActivity.REQUEST_SEND_EMAIL);
        // Set while the chooser is open; the result clears it.
        assertTrue(MainActivity.mIsSendingEmail);
        send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertArrayEquals(new String[]{"a@example.com", "b@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        assertEquals("com.brivetia.skanapp.provider", files.get(0).getAuthority());
        assertTrue(files.get(0).getPath().endsWith("/docs/a.jpg"));
        shadowOf(activity).receiveResult(started.intent, 0, null);
        assertFalse(MainActivity.mIsSendingEmail);
    }

    /**
     * A picture and a two-page PDF (named in upper case, .PDF) copied into the scan by Copy, then on the camera screen the
     * thumbnail's review: the picture deleted, the PDF's first page turned; submitted to the phone
     * as a PDF: the PDF's two pages, the first turned.
     */
    @Test
    public void copiedPdfAndPictureAreReviewedAndSubmittedAsPagesOfTheScan() throws Exception
    {
        File a = new File(root, "a.jpg"), pdf = new File(root, "TWO.PDF");
        // A white 300 x 400 page, which is a 3 x 4 picture.
        Bitmap page = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(a)) { page.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        // generatePdf returns 0 on success; TWO.PDF is built from the same picture twice.
        assertEquals(0, new PdfGenerator().generatePdf(activity.getCacheDir() + File.separator, pdf.getPath(), "two", Arrays.asList(a.getPath(), a.getPath()),
                0, ColorModeType.Color.getValue(), false, false, 90, 50, "", "", "", null)); // two pages of 3 x 4
        try (FileOutputStream out = new FileOutputStream(a)) { Bitmap.createScaledBitmap(page, 300, 500, false).compress(Bitmap.CompressFormat.JPEG, 90, out); } // the picture: 3 x 5
        click(R.id.browse_up); // listed again, with the PDF
        // Entering docs again rebuilds the listing, so TWO.PDF now has a row.
        open("docs");
        select("a.jpg");
        select("TWO.PDF");
        click(R.id.browse_copy);
        // Cancel on both dialogs returns to the camera screen with the copied pages in the scan.
        activity.mBrowseDialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        details.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The picture and the PDF's two pages make three pages.
        assertEquals(3, activity.mPreview.getPageCount());
        OverlayTaps.tap(activity, "previewRect", 0); // the review, at the PDF's second page
        OverlayTaps.tap(activity, "bounds2Rect", 0); // the first page: the picture
        OverlayTaps.tap(activity, "bounds18Rect", 0); // deleted: the PDF's first page shows
        OverlayTaps.tap(activity, "bounds28Rect", 0); // turned
        OverlayTaps.tap(activity, "bounds16Rect", 0); // apply
        OverlayTaps.tap(activity, "backRect", 0); // to the camera
        File delivered = CameraScreenTest.submitToThePhone(activity, true, ".pdf")[0];
        // Lists the images in the delivered PDF with the pdfimages tool, which must be on the
        // PATH.
        String[] images = new String(new ProcessBuilder("pdfimages", "-list", delivered.getPath()).start().getInputStream().readAllBytes()).split("\n");
        assertEquals(String.join("\n", images), 4, images.length); // two header lines, a line a page
        // Columns 3 and 4 of a pdfimages row hold the image's width and height, so their ratio
        // shows the page's orientation.
        String[] first = images[2].trim().split("\\s+"), second = images[3].trim().split("\\s+");
        // A 3 x 4 page turned a quarter becomes 4 x 3, so width over height is about 1.33; the
        // untouched second page stays at 0.75.
        assertEquals(4 / 3.0, Double.parseDouble(first[3]) / Double.parseDouble(first[4]), 0.01); // the PDF's first page, turned
        assertEquals(3 / 4.0, Double.parseDouble(second[3]) / Double.parseDouble(second[4]), 0.01); // its second
    }

    @Test
    public void importsAPickedFileAndSavesTheSelectedOneAsANamedDocument() throws Exception
    {
        File picked = new File(activity.getCacheDir(), "scan.pdf");
        write(picked);
        click(R.id.browse_import);
        // The picker answers with a file Uri, and the import copies that file into the open
        // folder.
        answer(MainActivity.REQUEST_PICK_FILE, Uri.fromFile(picked));
        // Three bytes, as written, so the whole file came across.
        assertEquals(3, new File(root, "scan.pdf").length());
        assertTrue(names().contains("scan.pdf"));

        SdCardDocumentsProvider.register(); // the document picker makes the named document there
        // The target exists before the save; the stub provider's document primary:copy of b.txt is
        // this file, so its length shows what was written.
        File saved = new File(Environment.getExternalStorageDirectory(), "copy of b.txt");
        assertTrue(saved.createNewFile());
        select("b.txt");
        click(R.id.browse_save_as);
        ShadowActivity.IntentForResult asked = startedFor(MainActivity.REQUEST_SAVE_AS);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());
        // The document picker is offered the selected file's name as its title.
        assertEquals("b.txt", asked.intent.getStringExtra(Intent.EXTRA_TITLE));
        shadowOf(activity).receiveResult(asked.intent, MainActivity.RESULT_OK, new Intent().setData(DocumentsContract.buildDocumentUri(SdCardDocumentsProvider.AUTHORITY, "primary:copy of b.txt")));
        idle();
        assertEquals(3, saved.length());
    }

    /**
     * The SD card turned on with no card chosen yet: its folder settings, browse, the tree picker; the grant is kept
     * as the SD card's account and browsed (folders only, no file to select): into a folder, up, a new folder on the card; chosen, OK: on.
     */
    @Test
    public void theSdCardTreeIsPickedBrowsedAndChosen() throws Exception
    {
        SdCardDocumentsProvider.register();
        // The card's tree is a Scans folder on external storage that holds one folder and one
        // file.
        File card = new File(Environment.getExternalStorageDirectory(), "Scans");
        new File(card, "Invoices").mkdirs();
        write(new File(card, "page.jpg"));
        Uri tree = DocumentsContract.buildTreeDocumentUri(SdCardDocumentsProvider.AUTHORITY, "primary:Scans");
        // The phone's browser from setUp is closed first, so the helpers read the SD card's
        // browser.
        activity.mBrowseDialog.dismiss();
        OverlayTaps.tap(activity, "sdCardBounds", 50); // no card chosen yet: its settings open
        browseFromDetails();
        // peek leaves the start queued, so answer can still find it.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        answer(MainActivity.REQUEST_SAF_TREE, tree);
        // The grant is persisted on the content resolver, and the tree Uri is saved as the SD
        // card's account.
        assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals(tree.toString(), MainActivity.getSettingsPerm_OT(DestinationType.SDCard).getField(FieldType.Account));
        assertEquals("[Invoices, page.jpg]", names().toString());
        assertEquals(View.GONE, row("page.jpg").findViewById(R.id.chk).getVisibility()); // folders only: nothing to select

        open("Invoices");
        assertEquals(0, activity.mFilesAdapter.getCount());
        click(R.id.browse_up);
        assertEquals("[Invoices, page.jpg]", names().toString());
        click(R.id.browse_new_folder);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText("2026");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(new File(card, "2026").isDirectory());
        // The folder must be made through the provider, not as a local path built from the content
        // Uri string.
        assertFalse(new File("content:").exists());
        open("2026");
        // The breadcrumb leaves out the tree's own folder and shows only the path below it.
        assertEquals("2026", ((TextView) activity.mBrowseDialog.findViewById(R.id.browse_path)).getText().toString());

        click(R.id.browse_up);
        // OK while the card's root folder is listed chooses that folder.
        activity.mBrowseDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After the choice, the details form's third child is checked, and OK then saves Enabled
        // as true.
        assertTrue(((CheckBox) ((LinearLayout) shadowOf(details).getView()).getChildAt(2)).isChecked());
        details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        CloudParcel sd = MainActivity.getSettingsPerm_OT(DestinationType.SDCard);
        assertEquals(tree.toString(), sd.getField(FieldType.Account));
        assertEquals("true", sd.getField(FieldType.Enabled));
        assertTrue(PreviewOverlay.isDestinationEnabled(DestinationType.SDCard));
        PreviewOverlay.setDestinationEnabled(DestinationType.SDCard, false); // the overlay's flags are static
    }

    /** A documents provider that has granted nothing yet. */
    public static class LockedDocuments extends ContentProvider
    {
        public boolean onCreate() { return true; }
        /**
         * Every query fails with SecurityException, as a provider does when no URI grant is held.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { throw new SecurityException("no grant"); }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A tree whose grant was lost is asked for again when the SD card is browsed. */
    @Test
    public void asksAgainForAnSdCardTreeWithoutAGrant() throws Exception
    {
        // Registered under the authority of the saved tree Uri, so the browser's queries reach
        // this provider.
        Robolectric.buildContentProvider(LockedDocuments.class).create("com.android.externalstorage.documents");
        CloudParcel cp = MainActivity.getSettingsPerm_OT(DestinationType.SDCard);
        // A tree Uri for which no permission has been persisted.
        cp.setField(FieldType.Account, "content://com.android.externalstorage.documents/tree/1234-5678%3AScans");
        activity.saveSettingsPerm_OT(cp);
        activity.mBrowseDialog.dismiss();
        browse("sdCardBounds");
        ShadowActivity.IntentForResult asked = startedFor(MainActivity.REQUEST_SAF_TREE);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.intent.getAction());
        // Nothing is listed while the grant is being asked for again.
        assertEquals(0, activity.mFilesAdapter.getCount());
    }
}
