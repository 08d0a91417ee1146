package com.brivetia.skanapp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.brivetia.skanapp.stubs.UbuntuServerStub;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Ubuntu server jobs, run from MainActivity against the stand-in server on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class UbuntuTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private UbuntuServerStub server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception
    {
        AppSettings.timeoutMs = 500;
        AppSettings.SHORT_DELAY = 100;
        AppSettings.RETRY_DELAY_MS = 100;
        server = new UbuntuServerStub(0, tmp.newFolder("server"), "admin", "secret");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showUbuntuConfig();
    }

    @After
    public void tearDown()
    {
        server.stop();
        AppSettings.timeoutMs = 50000;
        AppSettings.SHORT_DELAY = 5000;
        AppSettings.RETRY_DELAY_MS = 10000;
    }

    private DbInfo dbInfo()
    {
        DbInfo dbInfo = new DbInfo(server.getDbGuid(), "Archive");
        dbInfo.setIp("127.0.0.1");
        dbInfo.setPort(String.valueOf(server.getPort()));
        dbInfo.setWifiName("test");
        return dbInfo;
    }

    /** Runs the main looper until done holds (the AsyncTask's onPostExecute ran). */
    private void await(Callable<Boolean> done) throws Exception
    {
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowToast.getTextOfLatestToast(), done.call());
    }

    private void login() throws Exception
    {
        activity.ubuntuLogin(dbInfo(), "eng", "admin", "secret");
        await(() -> activity.ubuntuDbInfo != null);
    }

    @Test
    public void logsInAndSavesTheAccount() throws Exception
    {
        login();
        assertEquals("admin", activity.ubuntuDbInfo.getUUser().getName());
        assertEquals(server.getDbGuid(), new DbInfo(MainActivity.getSettingsPerm_OT(DestinationType.Ubuntu).getField(FieldType.Account)).getDbGuid());
        assertTrue(new DbInfoUpload(MainActivity.ubuntuDbInfoJson).isValid());
    }

    @Test
    public void destinationDetailsOpenTheUbuntuConfigurationWithTheSavedAccount() throws Exception
    {
        login();
        activity.onRequestPermissionsResult(MainActivity.REQUEST_STORAGE_PERMISSION,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        await(() -> MainActivity.getSettingsPerm_OT(DestinationType.PDF) != null);
        activity.ubuntuConfigDialog = null;
        activity.mPreview.onDestinationDetails(DestinationType.Ubuntu);
        await(() -> activity.ubuntuConfigDialog != null);
        assertTrue(activity.ubuntuConfigDialog.isShowing());
        assertEquals(1, activity.ubuntuDbListLayout.getChildCount());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception
    {
        activity.ubuntuLogin(dbInfo(), "eng", "admin", "wrong");
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("invalid user name or password", ShadowToast.getTextOfLatestToast().trim());
        assertNull(activity.ubuntuDbInfo);
    }

    /** Runs one UbuntuConfigTask request from MainActivity and waits until it has finished. */
    private void config(UConfigType type, Object object) throws Exception
    {
        activity.ubuntuConfig(type, object);
        await(() -> activity.ubuntuProgressBar.getVisibility() == View.GONE);
    }

    private UFile uFile(String name, String text) throws Exception
    {
        return uFile(name, text.getBytes(StandardCharsets.UTF_8));
    }

    private UFile uFile(String name, byte[] data) throws Exception
    {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), data);
        UFile file = new UFile(name, (int) f.length(), 0, "", 2002, 0);
        file.setUri(Uri.fromFile(f));
        return file;
    }

    private ArrayList<UCategoryBase> client(UCategory category, String value)
    {
        return new ArrayList<UCategoryBase>(Arrays.asList(new UCategoryBase(category.getCategoryId(), "Client", 303, new UText(value))));
    }

    /** Logs in, adds the text category "Client" and uploads a file with the Client value as a new transaction. */
    private UCategory upload(String value, UFile file) throws Exception
    {
        login();
        UCategory category = new UCategory(0, "Client", "", 303, "Text", 2002, "Private");
        config(UConfigType.CATEGORY_ADD, category);
        config(UConfigType.FILE_UPLOAD_NEW, new UCpf(client(category, value), activity.ubuntuDbInfo.getUUser().getSelectedPrivacyType(),
                new ArrayList<UUserGroup>(), new ArrayList<UFile>(Arrays.asList(file))));
        return category;
    }

    private SearchResultAdapter2 search(UCategory category, String value) throws Exception
    {
        UCategoryGroup criteria = new UCategoryGroup(0, "", 2002, "Private");
        criteria.setCategoryGroupValue(client(category, value));
        config(UConfigType.CATEGORY_SEARCH, criteria);
        return (SearchResultAdapter2) activity.ubuntuSearchView.getExpandableListAdapter();
    }

    private JsonObject transaction()
    {
        return server.getDb().getAsJsonArray("transactions").get(0).getAsJsonObject();
    }

    private int count(String list)
    {
        return server.getDb().getAsJsonArray(list).size();
    }

    @Test
    public void addsEditsAndDeletesTheConfiguration() throws Exception
    {
        login();
        UCategory category = new UCategory(0, "Client", "", 303, "Text", 2002, "Private");
        config(UConfigType.CATEGORY_ADD, category);
        assertEquals(1, count("categories"));
        category.setCategoryName("Customer");
        config(UConfigType.CATEGORY_EDIT, category);
        assertTrue(server.getDb().toString().contains("Customer"));
        UUserGroup group = new UUserGroup(0, "Office", 2002, "Private");
        group.setUserGroupValue(new ArrayList<UUserBase>(activity.ubuntuDbInfo.getUUser().loadUsers()));
        config(UConfigType.USER_GROUP_ADD, group);
        assertEquals(1, count("user_groups"));
        PackageAddEditDeleteUser user = new PackageAddEditDeleteUser(server.getDbGuid(), "admin", "secret", "eng", "ann", "pw", "", 2, "User", 0, "", false);
        config(UConfigType.USER_ADD, user);
        assertEquals(2, count("users"));
        UCategoryGroup categoryGroup = new UCategoryGroup(0, "Letters", 2002, "Private");
        categoryGroup.setCategoryGroupValue(new ArrayList<UCategoryBase>(Arrays.asList(new UCategoryBase(category.getCategoryId(), "Customer", 303))));
        config(UConfigType.CATEGORY_GROUP_ADD, categoryGroup);
        assertEquals(1, count("category_groups"));
        config(UConfigType.DB_NAME_UPDATE, "Invoices");
        assertEquals("Invoices", server.getDb().get("db_name").getAsString());
        config(UConfigType.CATEGORY_GROUP_DELETE, categoryGroup);
        config(UConfigType.USER_GROUP_DELETE, group);
        config(UConfigType.CATEGORY_DELETE, category);
        assertEquals(0, count("categories") + count("category_groups") + count("user_groups"));
        assertEquals("Invoices", activity.ubuntuStatusView.getText().toString());
        assertEquals(2, activity.ubuntuListLayout.getChildCount());
    }

    @Test
    public void searchesShowsAndChangesResults() throws Exception
    {
        UCategory category = upload("ACME Corp", uFile("a.pdf", "invoice"));
        assertEquals(0, search(category, "globex").getGroupCount());
        SearchResultAdapter2 results = search(category, "acme");
        assertEquals(1, results.getGroupCount());
        USearchItem item = (USearchItem) results.getGroup(0);
        assertEquals("a.pdf", item.getFile(0).getName());
        item.setCats2upd(client(category, "Globex"));
        config(UConfigType.SEARCH_ITEM_CHANGE, item);
        assertEquals("Globex", transaction().getAsJsonArray("values").get(0).getAsJsonObject().get("v").getAsString());
        assertEquals(1, search(category, "globex").getGroupCount());
    }

    @Test
    public void uploadsANewTransactionAndAddsFilesToIt() throws Exception
    {
        UCategory category = upload("ACME", uFile("a.pdf", "first"));
        assertEquals("ACME", transaction().getAsJsonArray("values").get(0).getAsJsonObject().get("v").getAsString());
        USearchItem item = (USearchItem) search(category, "acme").getGroup(0);
        UFile added = uFile("b.jpg", "second");
        item.getFiles().add(added);
        config(UConfigType.FILE_UPLOAD_ADD, new USp(item, activity.ubuntuDbInfo.getUUser().getSelectedPrivacyType(), new ArrayList<UUserGroup>()));
        JsonArray files = transaction().getAsJsonArray("files");
        assertEquals(2, files.size());
        assertEquals(files.get(1).getAsJsonObject().get("fi").getAsInt(), added.getId());
        assertArrayEquals("second".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(tmp.getRoot(), "server/files/" + added.getId()).toPath()));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aSearchResultShowsItsThumbnail() throws Exception
    {
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        SearchResultAdapter2 results = search(upload("ACME", uFile("a.jpg", jpeg.toByteArray())), "acme");
        org.robolectric.android.controller.ServiceController<CloudTransfer> service = Robolectric.buildService(CloudTransfer.class).create();
        try {
            for (int i = 0; i < 100 && service.get().mObserver.isNetworkStopped(); i++) Thread.sleep(100);
            results.getChildView(0, 0, true, null, activity.ubuntuSearchView);
            UFile file = ((USearchItem) results.getGroup(0)).getFile(0);
            File thumb = new File(FileNode.getThumbnailPathRemote2LocalFolder_OT(server.getDbGuid()) + file.getId() + "a.jpg.thumb");
            DeliveryTest.waitFor(thumb);
            ImageView row = results.getChildView(0, 0, true, null, activity.ubuntuSearchView).findViewById(R.id.img);
            assertEquals(PreviewOverlay.getPreviewListViewThumbnailWidth(), ((BitmapDrawable) row.getDrawable()).getBitmap().getWidth());
        } finally {
            service.destroy();
        }
    }

    @Test
    public void downloadsOpensChangesPrivacyAndDeletesAFile() throws Exception
    {
        UCategory category = upload("ACME", uFile("a.pdf", "invoice"));
        UFile file = ((USearchItem) search(category, "acme").getGroup(0)).getFile(0);
        // Robolectric keeps the public folders outside its external storage folder, which FileProvider serves,
        // and FileProvider keeps the roots of the first test that used it
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        file.setLocalFolder(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"));
        config(UConfigType.FILE_DOWNLOAD_OPEN, file);
        assertEquals("invoice", new String(Files.readAllBytes(new File(file.getLocalFolder(), "a.pdf").toPath()), StandardCharsets.UTF_8));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        file.setPrivacyTypeId(2001);
        config(UConfigType.FILE_UPDATE_PRIVACY, new ArrayList<UFile>(Arrays.asList(file)));
        assertEquals(2001, transaction().getAsJsonArray("files").get(0).getAsJsonObject().get("pi").getAsInt());
        config(UConfigType.FILE_DELETE, new ArrayList<UFile>(Arrays.asList(file)));
        assertEquals(0, transaction().getAsJsonArray("files").size());
        assertEquals(0, activity.ubuntuSearchView.getExpandableListAdapter().getGroupCount());
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void theEngineUploadsAFinishedScan() throws Exception
    {
        login();
        DeliveryTest.onWifi("test");
        DeliveryTest.submitCapture(activity, DestinationType.Ubuntu);
        org.robolectric.android.controller.ServiceController<CloudTransfer> service = Robolectric.buildService(CloudTransfer.class).create();
        try {
            for (int i = 0; i < 600 && count("transactions") == 0; i++) Thread.sleep(100);
            JsonArray files = transaction().getAsJsonArray("files");
            assertEquals(1, files.size());
            assertTrue(new File(tmp.getRoot(), "server/files/" + files.get(0).getAsJsonObject().get("fi").getAsInt()).length() > 0);
        } finally {
            service.destroy();
        }
    }

    @Test
    public void backsUpAndRestoresOnUsbDrivesAndRunsServerCommands() throws Exception
    {
        tmp.newFolder("server", "drives", "USB1");
        login();
        config(UConfigType.GET_USB_DRIVES, new UUsbDrive());
        UUsbDrive drive = (UUsbDrive) activity.ubuntuListLayout.getChildAt(0).getTag(R.id.UBUNTU_USB_DRIVE_TAG);
        assertEquals("USB1", drive.getLabel());
        config(UConfigType.DB_BACKUP, drive);
        assertEquals(1, new File(tmp.getRoot(), "server/drives/USB1").list().length);
        config(UConfigType.CATEGORY_ADD, new UCategory(0, "Client", "", 303, "Text", 2002, "Private"));
        config(UConfigType.DB_RESTORE, drive);
        assertEquals(0, count("categories"));
        config(UConfigType.FILE_UPLOAD_NEW_WS, uFile("ws.jar", "new ws"));
        assertTrue(new File(tmp.getRoot(), "server/update/spc.jar").exists());
        config(UConfigType.WS_REBOOT, null);
        assertEquals("rebooting", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void destinationSettingsListTheSavedDatabase() throws Exception
    {
        login();
        LinearLayout before = activity.ubuntuDbListLayout;
        new SettingsTask(DestinationType.Ubuntu, false, null, activity).execute();
        await(() -> activity.ubuntuDbListLayout != before);
        RadioButton entry = (RadioButton) activity.ubuntuDbListLayout.getChildAt(0).getTag();
        assertEquals("Archive", entry.getText().toString());
        assertEquals(server.getDbGuid(), ((DbInfo) entry.getTag(R.id.UBUNTU_DB_INFO_TAG)).getDbGuid());
    }
}
