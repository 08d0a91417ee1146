package com.brivetia.skanapp;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The file browser as MainActivity opens it: listing, new folder, delete, rename, e-mail share and the SD card tree.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest
{
    private MainActivity activity;
    private File root;

    @Before
    public void setUp() throws Exception
    {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DeviceStorage.setUp();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        root = new File(MainActivity.getOutputPictureFolderPerm_OT("SkanAppStorage"), "docs");
        root.mkdirs();
        write(new File(root, "b.txt"));
        write(new File(root, "a.jpg"));
        write(new File(root, "barcode.jpg"));
        new File(root, "zfolder").mkdirs();
        CloudParcel cp = new CloudParcel(DestinationType.Smartphone);
        cp.setField(FieldType.Folder, root.getPath());
        activity.saveSettingsPerm_OT(cp);
        activity.doBrowse_MT(DestinationType.Smartphone, false);
        idle();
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
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ArrayList<String> names()
    {
        ArrayList<String> n = new ArrayList<String>();
        for (int i = 0; i < activity.mFilesAdapter.getCount(); i++) n.add(activity.mFilesAdapter.getItem(i).getName());
        return n;
    }

    /** The next activity started for this request code (start-up may ask for others first). */
    private ShadowActivity.IntentForResult startedFor(int requestCode)
    {
        ShadowActivity.IntentForResult r;
        while ((r = shadowOf(activity).getNextStartedActivityForResult()) != null && r.requestCode != requestCode) { }
        return r;
    }

    private void select(String name)
    {
        for (int i = 0; i < activity.mFilesAdapter.getCount(); i++)
            if (activity.mFilesAdapter.getItem(i).getName().equals(name)) activity.mFilesAdapter.getItem(i).setSelected(true);
    }

    @Test
    public void listsTheFolderWithFoldersFirstAndBreadcrumbs()
    {
        assertEquals("[zfolder, a.jpg, b.txt]", names().toString());
        TextView crumbs = (TextView) activity.mBrowseDialog.findViewById(R.id.browse_path);
        assertEquals("SkanAppStorage > docs", crumbs.getText().toString());
        // a folder clicked opens it
        activity.browseFolder_MT(new File(root, "zfolder").getPath());
        idle();
        assertEquals(0, activity.mFilesAdapter.getCount());
        activity.mBrowseDialog.findViewById(R.id.browse_up).performClick();
        idle();
        assertEquals(3, activity.mFilesAdapter.getCount());
    }

    @Test
    public void makesAFolderAndRefusesADuplicate()
    {
        activity.mBrowseDialog.findViewById(R.id.browse_new_folder).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText(" new ");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(new File(root, "new").isDirectory());
        assertEquals("new", activity.mFilesAdapter.getItem(0).getName());
        assertFalse(d.isShowing());

        activity.mBrowseDialog.findViewById(R.id.browse_new_folder).performClick();
        d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText("zfolder");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(d.isShowing());
    }

    @Test
    public void deletesTheSelectedFileAndFolder() throws Exception
    {
        write(new File(new File(root, "zfolder"), "inner.txt"));
        File thumbs = new File(root, ".thumbnails");
        thumbs.mkdirs();
        write(new File(thumbs, "b.txt.thumb"));
        select("b.txt");
        select("zfolder");
        activity.mBrowseDialog.findViewById(R.id.browse_delete).performClick();
        idle();
        assertFalse(new File(root, "b.txt").exists());
        assertFalse(new File(thumbs, "b.txt.thumb").exists());
        assertFalse(new File(root, "zfolder").exists());
        assertEquals("[a.jpg]", names().toString());
    }

    @Test
    public void renamesTheSelectedFileThroughTheDialog()
    {
        select("b.txt");
        activity.mBrowseDialog.findViewById(R.id.browse_rename).performClick();
        idle();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        LinearLayout ll = (LinearLayout) shadowOf(d).getView();
        assertEquals(1, ll.getChildCount());
        ((EditText) ll.getChildAt(0)).setText("c.txt");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(new File(root, "c.txt").exists());
        assertFalse(new File(root, "b.txt").exists());
        assertTrue(names().contains("c.txt"));
        assertFalse(d.isShowing());
    }

    @Test
    public void sharesTheSelectedFileByEmailThroughTheChooser()
    {
        CloudParcel cp = new CloudParcel(DestinationType.Email);
        cp.setField(FieldType.EmailTo, "a@example.com,b@example.com");
        activity.saveSettingsPerm_OT(cp);
        select("a.jpg");
        activity.mBrowseDialog.findViewById(R.id.browse_email).performClick();
        idle();
        ShadowActivity.IntentForResult started = startedFor(7892);
        assertEquals(7892, started.requestCode);
        assertTrue(MainActivity.mIsSendingEmail);
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertArrayEquals(new String[]{"a@example.com", "b@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        assertEquals("com.brivetia.skanapp.provider", files.get(0).getAuthority());
        assertTrue(files.get(0).getPath().endsWith("/docs/a.jpg"));
        activity.onActivityResult(7892, 0, null);
        assertFalse(MainActivity.mIsSendingEmail);
    }

    private static File[] pages()
    {
        File[] f = new File(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Content")).listFiles();
        return f == null ? new File[0] : f;
    }

    @Test
    public void importsSelectedPicturesAndABitmapAsPagesOfTheScan()
    {
        select("a.jpg");
        select("b.txt");
        activity.mBrowseDialog.findViewById(R.id.browse_copy).performClick();
        idle();
        File[] pages = pages();
        assertEquals(1, pages.length);
        assertTrue(pages[0].getName().endsWith(".jpg." + MainActivity.getCurrentGroupId_OT()));
        assertEquals(3, pages[0].length());

        activity.addBitmapPage_MT(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        idle();
        assertEquals(2, pages().length);
    }

    @Test
    public void importsAPickedFileIntoTheBrowsedFolderAndSavesBytesToAFile() throws Exception
    {
        File picked = new File(activity.getCacheDir(), "scan.pdf");
        write(picked);
        activity.mBrowseDialog.findViewById(R.id.browse_import).performClick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, startedFor(MainActivity.REQUEST_PICK_FILE).intent.getAction());
        activity.onActivityResult(MainActivity.REQUEST_PICK_FILE, MainActivity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();
        assertEquals(3, new File(root, "scan.pdf").length());
        assertTrue(names().contains("scan.pdf"));

        File saved = new File(root, "saved.bin");
        activity.createFile_MT(new byte[]{9, 8, 7, 6}, null, Uri.parse(saved.getPath()));
        idle();
        assertEquals(4, saved.length());
    }

    /** A documents provider that has granted nothing yet. */
    public static class LockedDocuments extends ContentProvider
    {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { throw new SecurityException("no grant"); }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void asksForTheSdCardTreeAndKeepsTheGrant()
    {
        Robolectric.buildContentProvider(LockedDocuments.class).create("com.android.externalstorage.documents");
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/1234-5678%3AScans");
        activity.doBrowse_MT(DestinationType.SDCard, false);
        idle();
        assertEquals(MainActivity.getString("select_folder"), ShadowToast.getTextOfLatestToast());
        activity.browseFolder_MT(tree.toString());
        idle();
        ShadowActivity.IntentForResult asked = startedFor(7895);
        assertEquals(7895, asked.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, asked.intent.getAction());

        activity.onActivityResult(7895, MainActivity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree, activity.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals(tree.toString(), MainActivity.getSettingsPerm_OT(DestinationType.SDCard).getField(FieldType.Folder));
    }
}
