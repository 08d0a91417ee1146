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
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.app.AlertDialog;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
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
 * The Ubuntu server jobs, from the Ubuntu details' buttons and forms, against the stand-in server on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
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
        DeliveryTest.onWifi("test");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the Ubuntu icon shows from the start: the toolbar's toggle, then the icon held opens its details
        await(() -> overlay("showDesktopAlt") && MainActivity.getSettingsPerm_OT(DestinationType.PDF) != null);
        OverlayTaps.tap(OverlayTaps.cameraUp(activity), "autoToggleRect", 50);
        OverlayTaps.tap(activity, "ubuntuRect", 1000);
        await(() -> activity.ubuntuConfigDialog != null);
    }

    @After
    public void tearDown()
    {
        server.stop();
        AppSettings.timeoutMs = 50000;
        AppSettings.SHORT_DELAY = 5000;
        AppSettings.RETRY_DELAY_MS = 10000;
    }


    /** Runs the main looper until done holds (the AsyncTask's onPostExecute ran). */
    private void await(Callable<Boolean> done) throws Exception
    {
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
        }
        assertTrue(ShadowToast.getTextOfLatestToast(), done.call());
    }

    /** The fields of the latest dialog, in order. */
    private static ArrayList<EditText> fields(AlertDialog d)
    {
        ArrayList<EditText> edits = new ArrayList<EditText>();
        LinearLayout form = (LinearLayout) shadowOf(d).getView();
        for (int i = 0; i < form.getChildCount(); i++) edits.add((EditText) form.getChildAt(i));
        return edits;
    }

    /** Types the texts into the latest dialog's fields and taps its OK. */
    private static AlertDialog fill(String... texts)
    {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        for (int i = 0; i < texts.length; i++) fields(d).get(i).setText(texts[i]);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return d;
    }

    /** The login button, then the new database's address and GUID, the user and the password. */
    private AlertDialog login(String pwd) throws Exception
    {
        activity.ubuntuLoginButton.performClick();
        return fill("127.0.0.1:" + server.getPort(), server.getDbGuid(), "admin", pwd);
    }

    private void login() throws Exception
    {
        login("secret");
        await(() -> activity.ubuntuDbInfo != null);
    }

    /** Taps the configuration's action button named name. */
    private void action(String name)
    {
        LinearLayout actions = (LinearLayout) activity.ubuntuExtraLayout.getChildAt(0);
        for (int i = 0; i < actions.getChildCount(); i++)
            if (((TextView) actions.getChildAt(i)).getText().toString().equals(name)) actions.getChildAt(i).performClick();
    }

    /** The Add category action: the type named type from its list, then the name. */
    private void addCategory(String type, String name) throws Exception
    {
        action("Add category");
        AlertDialog types = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        android.widget.ListView list = types.getListView();
        for (int i = 0; i < list.getCount(); i++) if (type.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, list.getItemIdAtPosition(i));
        fill(name);
        await(() -> row(name) != null);
    }

    /** The row's form, then its Delete button; waits for the row to go. */
    private void delete(String text) throws Exception
    {
        row(text).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        await(() -> row(text) == null);
    }

    /** The tick box of the configuration row showing text. */
    private android.widget.CheckBox tick(String text)
    {
        return (android.widget.CheckBox) ((LinearLayout) row(text)).getChildAt(1);
    }

    /** The configuration row showing text. */
    private View row(String text)
    {
        for (int i = 0; i < activity.ubuntuListLayout.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) activity.ubuntuListLayout.getChildAt(i);
            if (((TextView) row.getChildAt(0)).getText().toString().startsWith(text)) return row;
        }
        return null;
    }

    @Test
    public void logsInOnceTheWrongPasswordIsRefusedAndOut() throws Exception
    {
        AlertDialog form = login("wrong");
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("invalid user name or password", ShadowToast.getTextOfLatestToast().trim());
        assertNull(activity.ubuntuDbInfo);
        assertTrue(form.isShowing());
        fields(form).get(3).setText("secret");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> activity.ubuntuDbInfo != null);
        assertFalse(form.isShowing());
        assertEquals("admin", activity.ubuntuDbInfo.getUUser().getName());
        assertEquals(server.getDbGuid(), new DbInfo(MainActivity.getSettingsPerm_OT(DestinationType.Ubuntu).getField(FieldType.Account)).getDbGuid());
        assertTrue(new DbInfoUpload(MainActivity.ubuntuDbInfoJson).isValid());
        assertEquals(View.VISIBLE, activity.ubuntuExtraLayout.getVisibility());

        activity.ubuntuLogoutButton.performClick();
        assertNull(activity.ubuntuDbInfo);
        assertEquals(View.GONE, activity.ubuntuExtraLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.ubuntuLoginButton.getVisibility());
    }

    private boolean overlay(String field) throws Exception
    {
        Field f = PreviewOverlay.class.getDeclaredField(field);
        f.setAccessible(true);
        return activity.mPreview.getPreviewOverlay() != null && f.getBoolean(activity.mPreview.getPreviewOverlay());
    }

    @Test
    public void addsEditsAndDeletesCategoriesUsersAndGroups() throws Exception
    {
        login();
        addCategory("Text", "Client");
        assertEquals(1, count("categories"));
        row("Client").performClick();
        fill("Customer");
        await(() -> row("Customer") != null);
        assertTrue(server.getDb().getAsJsonArray("categories").toString().contains("Customer"));

        action("Add user");
        fill("ann", "pw");
        await(() -> count("users") == 2);
        await(() -> row("ann") != null);
        row("ann").performClick();
        fill("anna", "pw2");
        await(() -> row("anna") != null);
        assertTrue(server.getDb().getAsJsonArray("users").toString().contains("\"anna\""));

        action("Add user group");
        fill("Office");
        await(() -> row("Office") != null);
        assertEquals(1, count("user_groups"));
        row("Office").performClick();
        fill("Staff");
        await(() -> row("Staff") != null);
        assertTrue(server.getDb().getAsJsonArray("user_groups").toString().contains("Staff"));

        delete("Customer");
        delete("anna");
        delete("Staff");
        assertEquals(0, count("categories") + count("user_groups"));
        assertEquals(1, count("users"));
    }

    @Test
    public void destinationDetailsOpenTheUbuntuConfigurationWithTheSavedAccount() throws Exception
    {
        login();
        AlertDialog first = activity.ubuntuConfigDialog;
        first.dismiss();
        OverlayTaps.tap(activity, "ubuntuRect", 1000);
        await(() -> activity.ubuntuConfigDialog != first);
        assertTrue(activity.ubuntuConfigDialog.isShowing());
        assertEquals(1, activity.ubuntuDbListLayout.getChildCount());
        RadioButton entry = (RadioButton) activity.ubuntuDbListLayout.getChildAt(0).getTag(); // the saved database
        assertEquals(server.getDbGuid(), entry.getText().toString());
        assertEquals(server.getDbGuid(), ((DbInfo) entry.getTag(R.id.UBUNTU_DB_INFO_TAG)).getDbGuid());
        // the saved database asks only for the user and the password
        activity.ubuntuLoginButton.performClick();
        AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(2, fields(form).size());
        assertEquals("admin", fields(form).get(0).getText().toString());
        fill("admin", "secret");
        await(() -> activity.ubuntuDbInfo != null);
        assertEquals(server.getDbGuid(), activity.ubuntuDbInfo.getDbGuid());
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

    /** The search action, value typed into the field of the category. */
    private SearchResultAdapter2 search(UCategory category, String value) throws Exception
    {
        action("Search");
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        for (EditText field : fields(d)) if (field.getHint().toString().equals(category.getCategoryName())) field.setText(value);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !d.isShowing() && activity.ubuntuProgressBar.getVisibility() == View.GONE);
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
    public void addsRenamesAndDeletesACategoryGroup() throws Exception
    {
        login();
        addCategory("Text", "Client");
        action("Add category group");
        fill("Letters");
        await(() -> row("Letters") != null);
        assertEquals("Client", server.getDb().getAsJsonArray("category_groups").get(0).getAsJsonObject().getAsJsonArray("category_group_value").get(0).getAsJsonObject().get("category_name").getAsString());
        row("Letters").performClick();
        fill("Mail");
        await(() -> row("Mail") != null);
        assertEquals("Mail", server.getDb().getAsJsonArray("category_groups").get(0).getAsJsonObject().get("category_group_name").getAsString());
        delete("Mail");
        assertEquals(0, count("category_groups"));
    }

    @Test
    public void changesASearchResult() throws Exception
    {
        UCategory category = upload("ACME Corp", uFile("a.pdf", "invoice"));
        USearchItem item = (USearchItem) search(category, "acme").getGroup(0);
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

    /** FileProvider serves the external storage folder: Robolectric keeps the public folders outside it, and FileProvider keeps the roots of the first test that used it. */
    static void serveDcim() throws Exception
    {
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void searchesAndOpensAResultWithItsThumbnail() throws Exception
    {
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        UCategory category = upload("ACME Corp", uFile("a.jpg", jpeg.toByteArray()));
        org.robolectric.android.controller.ServiceController<CloudTransfer> service = Robolectric.buildService(CloudTransfer.class).create();
        try {
            for (int i = 0; i < 100 && service.get().mObserver.isNetworkStopped(); i++) Thread.sleep(100);
            assertEquals(0, search(category, "globex").getGroupCount());
            SearchResultAdapter2 results = search(category, "acme");
            assertEquals(1, results.getGroupCount());
            assertEquals(View.VISIBLE, activity.ubuntuSearchPanel.getVisibility());
            activity.ubuntuExpandButton.performClick();
            assertTrue(activity.ubuntuSearchView.isGroupExpanded(0));
            results.getChildView(0, 0, true, null, activity.ubuntuSearchView);
            UFile file = ((USearchItem) results.getGroup(0)).getFile(0);
            File thumb = new File(FileNode.getThumbnailPathRemote2LocalFolder_OT(server.getDbGuid()) + file.getId() + "a.jpg.thumb");
            DeliveryTest.waitFor(thumb);
            View child = results.getChildView(0, 0, true, null, activity.ubuntuSearchView);
            assertEquals(PreviewOverlay.getPreviewListViewThumbnailWidth(), ((BitmapDrawable) ((ImageView) child.findViewById(R.id.img)).getDrawable()).getBitmap().getWidth());

            serveDcim();
            child.findViewById(R.id.text).performClick();
            await(() -> shadowOf(activity).peekNextStartedActivity() != null);
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
            assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(new File(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), "a.jpg").toPath()));
            activity.ubuntuCollapseButton.performClick();
            assertFalse(activity.ubuntuSearchView.isGroupExpanded(0));
        } finally {
            service.destroy();
        }
    }

    @Test
    public void changesPrivacyAndDeletesAFile() throws Exception
    {
        UCategory category = upload("ACME", uFile("a.pdf", "invoice"));
        UFile file = ((USearchItem) search(category, "acme").getGroup(0)).getFile(0);
        file.setPrivacyTypeId(2001);
        config(UConfigType.FILE_UPDATE_PRIVACY, new ArrayList<UFile>(Arrays.asList(file)));
        assertEquals(2001, transaction().getAsJsonArray("files").get(0).getAsJsonObject().get("pi").getAsInt());
        config(UConfigType.FILE_DELETE, new ArrayList<UFile>(Arrays.asList(file)));
        assertEquals(0, transaction().getAsJsonArray("files").size());
        assertEquals(0, activity.ubuntuSearchView.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void theEngineUploadsAFinishedScanWithTheChosenGroupsValues() throws Exception
    {
        login();
        // a text and an integer category given values, a group holding them chosen for the uploads
        addCategory("Text", "Client");
        addCategory("Integer", "Year");
        row("Client").performClick();
        fill("Client", "ACME");
        row("Year").performClick();
        fill("Year", "2026");
        await(() -> server.getDb().getAsJsonArray("categories").toString().contains("2026"));
        action("Add category group");
        fill("Letters");
        await(() -> row("Letters") != null);
        tick("Letters").performClick();
        org.robolectric.android.controller.ServiceController<CloudTransfer> service = Robolectric.buildService(CloudTransfer.class).create();
        try {
            MainActivity app = DeliveryTest.startApp(service.get());
            OverlayTaps.tap(app, "autoToggleRect", 50);
            OverlayTaps.tap(app, "ubuntuRect", 50);
            await(() -> PreviewOverlay.isDestinationEnabled(DestinationType.Ubuntu));
            DeliveryTest.submitByTaps(app);
            for (int i = 0; i < 600 && count("transactions") == 0; i++) Thread.sleep(100);
            JsonArray files = transaction().getAsJsonArray("files");
            assertEquals(1, files.size());
            assertTrue(new File(tmp.getRoot(), "server/files/" + files.get(0).getAsJsonObject().get("fi").getAsInt()).length() > 0);
            JsonArray values = transaction().getAsJsonArray("values");
            assertEquals("ACME", values.get(0).getAsJsonObject().get("v").getAsString());
            assertEquals(2026, values.get(1).getAsJsonObject().get("v").getAsInt());
            // found by those values
            action("Search");
            fill("acme", "2026");
            await(() -> activity.ubuntuSearchView.getExpandableListAdapter().getGroupCount() == 1);
        } finally {
            service.destroy();
        }
    }

    @Test
    public void backsUpAndRestoresOnUsbDrivesAndRunsServerCommands() throws Exception
    {
        tmp.newFolder("server", "drives", "USB1");
        login();
        action("USB drives");
        await(() -> row("USB1") != null);
        UUsbDrive drive = (UUsbDrive) row("USB1").getTag(R.id.UBUNTU_USB_DRIVE_TAG);
        row("USB1").performClick();
        await(() -> new File(tmp.getRoot(), "server/drives/USB1").list().length == 1);
        config(UConfigType.CATEGORY_ADD, new UCategory(0, "Client", "", 303, "Text", 2002, "Private"));
        config(UConfigType.DB_RESTORE, drive);
        assertEquals(0, count("categories"));
        config(UConfigType.FILE_UPLOAD_NEW_WS, uFile("ws.jar", "new ws"));
        assertTrue(new File(tmp.getRoot(), "server/update/spc.jar").exists());
        config(UConfigType.WS_REBOOT, null);
        await(() -> "rebooting".equals(ShadowToast.getTextOfLatestToast()));
    }
}
