/*
 * Drives the app's Ubuntu server features end to end under Robolectric, by clicking real views and
 * reading back the server's JSON database. setUp shortens the app's static delays, starts
 * UbuntuServerStub over a temporary folder with the one account admin/secret, builds MainActivity
 * and opens the Ubuntu configuration dialog through overlay taps. Each test then works the login
 * form, the action buttons, the configuration rows and the search results, and polls with await
 * until the app's fields or server.getDb() show the change. The helpers chain: login fills the
 * login dialog, action and filesAction find buttons by label, row and tick find rows by text, and
 * pick answers the file picker the app started. tearDown stops the server and restores the static
 * AppSettings values, which every later test shares.
 */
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
    /**
     * Each test gets a fresh root; the server keeps its data under "server" in it, and the tests
     * read files back from server/files, server/drives and server/update.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Created in setUp and stopped in tearDown, so no test sees another's database.
     */
    private UbuntuServerStub server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception
    {
        // These AppSettings fields are static, so shortening them lets slow or retried requests
        // finish inside await's window; tearDown restores the larger values.
        AppSettings.timeoutMs = 500;
        AppSettings.SHORT_DELAY = 100;
        AppSettings.RETRY_DELAY_MS = 100;
        // Port 0 leaves the choice of port to the stub, and getPort() reads it back for the login
        // address; the last two arguments are the only account that logs in, as the wrong-password
        // test shows.
        server = new UbuntuServerStub(0, tmp.newFolder("server"), "admin", "secret");
        DeliveryTest.onWifi("test");
        // Granted before the activity is built, so the permission is already in place when setup()
        // starts it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the Ubuntu icon shows from the start: the toolbar's toggle, then the icon held opens its details
        await(() -> overlay("showDesktopAlt") && MainActivity.getSettingsPerm_OT(DestinationType.PDF) != null);
        OverlayTaps.tap(OverlayTaps.cameraUp(activity), "autoToggleRect", 50);
        OverlayTaps.tap(activity, "ubuntuRect", 1000);
        // Every test starts with this dialog showing; destinationDetails keeps this instance so it
        // can tell when a second dialog has opened.
        await(() -> activity.ubuntuConfigDialog != null);
    }

    @After
    public void tearDown()
    {
        // Only the stub is stopped here; the activity is left as it is.
        server.stop();
        AppSettings.timeoutMs = 50000;
        AppSettings.SHORT_DELAY = 5000;
        AppSettings.RETRY_DELAY_MS = 10000;
    }


    /** Runs the main looper until done holds (the AsyncTask's onPostExecute ran). */
    private void await(Callable<Boolean> done) throws Exception
    {
        // Each round sleeps 25 ms of real time so the background work and the server can run, then
        // idles the paused main looper 25 ms so the posted results run; 400 rounds cap the wait at
        // about 10 s of sleeping.
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(25));
        }
        // The failure message is the latest toast's text, so a wait that times out reports the
        // app's last message, for example a refused login.
        assertTrue(ShadowToast.getTextOfLatestToast(), done.call());
    }

    /** The fields of the latest dialog, in order. */
    private static ArrayList<EditText> fields(AlertDialog d)
    {
        ArrayList<EditText> edits = new ArrayList<EditText>();
        // The dialog's custom view is a LinearLayout whose children are all cast to EditText; a
        // child of any other type throws ClassCastException.
        LinearLayout form = (LinearLayout) shadowOf(d).getView();
        for (int i = 0; i < form.getChildCount(); i++) edits.add((EditText) form.getChildAt(i));
        return edits;
    }

    /** Types the texts into the latest dialog's fields and taps its OK. */
    private static AlertDialog fill(String... texts)
    {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Only the first texts.length fields are set, and the others keep their prefilled text;
        // passing more texts than the form has fields throws IndexOutOfBoundsException.
        for (int i = 0; i < texts.length; i++) fields(d).get(i).setText(texts[i]);
        // The dialog is returned so that a caller can check whether it is still showing, and can
        // retry in it, as the wrong-password test does.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return d;
    }

    /** The login button, then the new database's address and GUID, the user and the password. */
    private AlertDialog login(String pwd) throws Exception
    {
        activity.ubuntuLoginButton.performClick();
        // The form for a new database has four fields: host:port, the database GUID, the user and
        // the password. A saved database's form has only the last two.
        return fill("127.0.0.1:" + server.getPort(), server.getDbGuid(), "admin", pwd);
    }

    private void login() throws Exception
    {
        login("secret");
        // ubuntuDbInfo is set only after a successful login, so waiting for it also waits out the
        // login request.
        await(() -> activity.ubuntuDbInfo != null);
    }

    /** Taps the configuration's action button named name. */
    private void action(String name)
    {
        // The action buttons sit in the first two children of ubuntuExtraLayout, matched by exact
        // label; a label in neither row is not tapped, and the caller's later await fails.
        for (int r = 0; r < 2; r++) {
            LinearLayout actions = (LinearLayout) activity.ubuntuExtraLayout.getChildAt(r);
            for (int i = 0; i < actions.getChildCount(); i++)
                if (((TextView) actions.getChildAt(i)).getText().toString().equals(name)) actions.getChildAt(i).performClick();
        }
    }

    /** The Add category action: the type named type from its list, then the name. */
    private void addCategory(String type, String name) throws Exception
    {
        action("Add category");
        AlertDialog types = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        android.widget.ListView list = types.getListView();
        // The list items are the type names as strings; the click picks the type, and then the
        // name dialog appears, which fill answers.
        for (int i = 0; i < list.getCount(); i++) if (type.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, list.getItemIdAtPosition(i));
        fill(name);
        // The row appears only once the server's reply has been applied to the list.
        await(() -> row(name) != null);
    }

    /** The row's form, then its Delete button; waits for the row to go. */
    private void delete(String text) throws Exception
    {
        // Tapping a row opens its edit form, and that form's neutral button is Delete.
        row(text).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        await(() -> row(text) == null);
    }

    /** The tick box of the configuration row showing text. */
    private android.widget.CheckBox tick(String text)
    {
        // A row is a LinearLayout holding the label TextView first and the CheckBox second.
        return (android.widget.CheckBox) ((LinearLayout) row(text)).getChildAt(1);
    }

    /** The configuration row showing text. */
    private View row(String text)
    {
        for (int i = 0; i < activity.ubuntuListLayout.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) activity.ubuntuListLayout.getChildAt(i);
            // This is a prefix match, so the first row whose text starts with text wins, even when
            // the label carries more after the name.
            if (((TextView) row.getChildAt(0)).getText().toString().startsWith(text)) return row;
        }
        return null;
    }

    @Test
    public void logsInOnceTheWrongPasswordIsRefusedAndOut() throws Exception
    {
        AlertDialog form = login("wrong");
        // The wrong password leaves the form open, so the same dialog is reused below with field
        // 3, the password, corrected.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("invalid user name or password", ShadowToast.getTextOfLatestToast().trim());
        assertNull(activity.ubuntuDbInfo);
        assertTrue(form.isShowing());
        fields(form).get(3).setText("secret");
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> activity.ubuntuDbInfo != null);
        assertFalse(form.isShowing());
        assertEquals("admin", activity.ubuntuDbInfo.getUUser().getName());
        // Login stores the account in the Ubuntu destination's Account field; decoding it as
        // DbInfo gives back the server's GUID.
        assertEquals(server.getDbGuid(), new DbInfo(MainActivity.getSettingsPerm_OT(DestinationType.Ubuntu).getField(FieldType.Account)).getDbGuid());
        assertTrue(new DbInfoUpload(MainActivity.ubuntuDbInfoJson).isValid());
        assertEquals(View.VISIBLE, activity.ubuntuExtraLayout.getVisibility());

        // Logout takes effect at once, so it is checked without await.
        activity.ubuntuLogoutButton.performClick();
        assertNull(activity.ubuntuDbInfo);
        assertEquals(View.GONE, activity.ubuntuExtraLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.ubuntuLoginButton.getVisibility());
    }

    private boolean overlay(String field) throws Exception
    {
        // Reflection reads a private boolean of PreviewOverlay; the method gives false while the
        // overlay does not exist yet.
        Field f = PreviewOverlay.class.getDeclaredField(field);
        f.setAccessible(true);
        return activity.mPreview.getPreviewOverlay() != null && f.getBoolean(activity.mPreview.getPreviewOverlay());
    }

    @Test
    public void addsEditsAndDeletesCategoriesUsersAndGroups() throws Exception
    {
        login();
        // A tapped category row opens a form whose first field is the name, so fill("Customer")
        // renames the category.
        addCategory("Text", "Client");
        assertEquals(1, count("categories"));
        row("Client").performClick();
        fill("Customer");
        await(() -> row("Customer") != null);
        assertTrue(server.getDb().getAsJsonArray("categories").toString().contains("Customer"));

        action("Add user");
        // The user form takes a name and a password.
        fill("ann", "pw");
        // The server starts with the admin user, so one added user makes two, and after "anna" is
        // deleted one is left.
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
        // The reference lets the await below tell the newly opened dialog from this dismissed one.
        AlertDialog first = activity.ubuntuConfigDialog;
        first.dismiss();
        OverlayTaps.tap(activity, "ubuntuRect", 1000);
        await(() -> activity.ubuntuConfigDialog != first);
        assertTrue(activity.ubuntuConfigDialog.isShowing());
        assertEquals(1, activity.ubuntuDbListLayout.getChildCount());
        // The database row's tag holds its RadioButton, and that button's tag under
        // UBUNTU_DB_INFO_TAG holds the saved DbInfo.
        RadioButton entry = (RadioButton) activity.ubuntuDbListLayout.getChildAt(0).getTag(); // the saved database
        assertEquals(server.getDbGuid(), entry.getText().toString());
        assertEquals(server.getDbGuid(), ((DbInfo) entry.getTag(R.id.UBUNTU_DB_INFO_TAG)).getDbGuid());
        // the saved database asks only for the user and the password
        activity.ubuntuLoginButton.performClick();
        AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The saved database needs no address or GUID, so the form has only the user, prefilled,
        // and the password.
        assertEquals(2, fields(form).size());
        assertEquals("admin", fields(form).get(0).getText().toString());
        fill("admin", "secret");
        await(() -> !form.isShowing()); // this login's own end: the first one's account is still there
        assertEquals(server.getDbGuid(), activity.ubuntuDbInfo.getDbGuid());
    }

    /**
     * The picker the app started hands back a file as a user picks it: a content Uri of the app's
     * FileProvider, for a file of name holding data.
     */
    private void pick(String name, byte[] data) throws Exception
    {
        // Idling runs the tap's pending main-thread work, so the picker intent has been started
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle(); // the tap that starts the picker
        serveDcim();
        // getUriForFile throws IllegalArgumentException for a file outside the provider's
        // configured roots; serveDcim resets those roots first.
        File f = new File(activity.getFilesDir(), name);
        Files.write(f.toPath(), data);
        // One plain started activity is skipped first; the next activity started for a result must
        // be the ACTION_GET_CONTENT picker.
        shadowOf(activity).getNextStartedActivity();
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The result goes back with the picker's own intent as the request, so the activity
        // handles it as the picker's answer.
        shadowOf(activity).receiveResult(picker.intent, android.app.Activity.RESULT_OK,
                new Intent().setData(FileProvider.getUriForFile(activity, "com.brivetia.skanapp.provider", f)));
    }

    /** The Upload file action, then the file picked; waits until the server holds one transaction more and the upload has ended in the app. */
    private void uploadFile(String name, byte[] data) throws Exception
    {
        // The count is taken first, so the await below waits for exactly one new transaction.
        int transactions = count("transactions");
        action("Upload file");
        pick(name, data);
        // Both checks are needed: the server's record can appear before the app has hidden its
        // progress bar, and the next step needs the app to be idle.
        await(() -> count("transactions") == transactions + 1 && ended());
    }

    /** The shared progress bar is gone: with one request running, that request has ended in the app. */
    private boolean ended()
    {
        return activity.ubuntuProgressBar.getVisibility() == View.GONE;
    }

    /** Logs in, adds the text category "Client" with value typed into its row and uploads a file by the Upload file action. */
    private void upload(String value, String name, byte[] data) throws Exception
    {
        login();
        addCategory("Text", "Client");
        row("Client").performClick();
        fill("Client", value);
        // The category's value must be saved before the upload, because the upload carries the
        // values of the category.
        await(() -> server.getDb().getAsJsonArray("categories").toString().contains(value) && ended());
        uploadFile(name, data);
    }

    /** The search action, value typed into the Client field; waits for the list the search's own result sets. */
    private SearchResultAdapter2 search(String value) throws Exception
    {
        // A search installs a new adapter object, so this identity check detects the search's own
        // result even when the count is unchanged, for example two empty results.
        android.widget.ExpandableListAdapter before = activity.ubuntuSearchView.getExpandableListAdapter();
        action("Search");
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The search form's fields are found by their hint, not by their position.
        for (EditText field : fields(d)) if (field.getHint().toString().equals("Client")) field.setText(value);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !d.isShowing() && activity.ubuntuSearchView.getExpandableListAdapter() != before);
        return (SearchResultAdapter2) activity.ubuntuSearchView.getExpandableListAdapter();
    }

    /** Taps the title of the search result at position. */
    private void tapResult(SearchResultAdapter2 results, int position)
    {
        // The group view is built afresh, with a null convertView, and its title text is tapped.
        results.getGroupView(position, false, null, activity.ubuntuSearchView).findViewById(R.id.text).performClick();
    }

    private JsonObject transaction()
    {
        // This reads only the first transaction, which is enough for the tests that upload once.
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
        // The new group holds the existing category:
        // category_groups[0].category_group_value[0].category_name is "Client".
        assertEquals("Client", server.getDb().getAsJsonArray("category_groups").get(0).getAsJsonObject().getAsJsonArray("category_group_value").get(0).getAsJsonObject().get("category_name").getAsString());
        row("Letters").performClick();
        fill("Mail");
        await(() -> row("Mail") != null);
        assertEquals("Mail", server.getDb().getAsJsonArray("category_groups").get(0).getAsJsonObject().get("category_group_name").getAsString());
        delete("Mail");
        assertEquals(0, count("category_groups"));
    }

    @Test
    public void uploadsAFileThenChangesTheResultsValuesAndAddsAFileToIt() throws Exception
    {
        upload("ACME", "a.pdf", "first".getBytes(StandardCharsets.UTF_8));
        // The first value's "v" holds the typed Client value, and the first file's "fn" holds the
        // picked name.
        assertEquals("ACME", transaction().getAsJsonArray("values").get(0).getAsJsonObject().get("v").getAsString());
        assertEquals("a.pdf", transaction().getAsJsonArray("files").get(0).getAsJsonObject().get("fn").getAsString());
        // the result's title: its values, Client changed
        tapResult(search("acme"), 0);
        // The result's title opens the values form, with Client as its first field.
        assertEquals("ACME", fields((AlertDialog) ShadowAlertDialog.getLatestDialog()).get(0).getText().toString());
        fill("Globex");
        await(() -> "Globex".equals(transaction().getAsJsonArray("values").get(0).getAsJsonObject().get("v").getAsString()));
        // again: Add file, and the file picked joins the result
        SearchResultAdapter2 results = search("globex");
        assertEquals(1, results.getGroupCount());
        tapResult(results, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        pick("b.jpg", "second".getBytes(StandardCharsets.UTF_8));
        await(() -> transaction().getAsJsonArray("files").size() == 2 && ended());
        JsonObject added = transaction().getAsJsonArray("files").get(1).getAsJsonObject();
        assertEquals("b.jpg", added.get("fn").getAsString());
        // The server stores each file at server/files/<fi>, so this compares the bytes it received
        // with the bytes picked.
        assertArrayEquals("second".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(tmp.getRoot(), "server/files/" + added.get("fi").getAsInt()).toPath()));
    }

    /** FileProvider serves the external storage folder: Robolectric keeps the public folders outside it, and FileProvider keeps the roots of the first test that used it. */
    static void serveDcim() throws Exception
    {
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        // Clearing the private static sCache map makes FileProvider rebuild its roots from the new
        // storage directory on its next use.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void searchesAndOpensAResultWithItsThumbnail() throws Exception
    {
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        // A real 400×200 JPEG is used so that the app can make a thumbnail of it.
        Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        upload("ACME Corp", "a.jpg", jpeg.toByteArray());
        org.robolectric.android.controller.ServiceController<CloudTransfer> service = Robolectric.buildService(CloudTransfer.class).create();
        try {
            // Waits at most 100 × 100 ms for the service's observer to stop reporting the network
            // as stopped.
            for (int i = 0; i < 100 && service.get().mObserver.isNetworkStopped(); i++) Thread.sleep(100);
            // The uploaded value is "ACME Corp", so a search for "globex" must find nothing.
            assertEquals(0, search("globex").getGroupCount());
            SearchResultAdapter2 results = search("acme");
            assertEquals(1, results.getGroupCount());
            assertEquals(View.VISIBLE, activity.ubuntuSearchPanel.getVisibility());
            activity.ubuntuExpandButton.performClick();
            assertTrue(activity.ubuntuSearchView.isGroupExpanded(0));
            // The first child view is built once before the thumbnail file is waited for, and a
            // second one is built after it exists.
            results.getChildView(0, 0, true, null, activity.ubuntuSearchView);
            UFile file = ((USearchItem) results.getGroup(0)).getFile(0);
            // The thumbnail path is the folder for the database GUID, then the file id, the file
            // name and ".thumb".
            File thumb = new File(FileNode.getThumbnailPathRemote2LocalFolder_OT(server.getDbGuid()) + file.getId() + "a.jpg.thumb");
            DeliveryTest.waitFor(thumb);
            View child = results.getChildView(0, 0, true, null, activity.ubuntuSearchView);
            assertEquals(PreviewOverlay.getPreviewListViewThumbnailWidth(), ((BitmapDrawable) ((ImageView) child.findViewById(R.id.img)).getDrawable()).getBitmap().getWidth());

            // Opening the file goes through FileProvider again, so its roots are reset first.
            serveDcim();
            child.findViewById(R.id.text).performClick();
            await(() -> shadowOf(activity).peekNextStartedActivity() != null);
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
            // The opened file is copied into DCIM's SkanApp/Temp with its bytes unchanged.
            assertArrayEquals(jpeg.toByteArray(), Files.readAllBytes(new File(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), "a.jpg").toPath()));
            activity.ubuntuCollapseButton.performClick();
            assertFalse(activity.ubuntuSearchView.isGroupExpanded(0));
        } finally {
            service.destroy();
        }
    }

    /** Taps the button named name of the search panel (the ticked files' actions). */
    private void filesAction(String name)
    {
        // The actions for ticked files sit in the search panel's third child, matched by exact
        // label.
        LinearLayout actions = (LinearLayout) activity.ubuntuSearchPanel.getChildAt(2);
        for (int i = 0; i < actions.getChildCount(); i++)
            if (((TextView) actions.getChildAt(i)).getText().toString().equals(name)) actions.getChildAt(i).performClick();
    }

    @Test
    public void savesChangesThePrivacyOfAndDeletesTheFilesTickedInTwoResults() throws Exception
    {
        upload("ACME", "a.pdf", "first".getBytes(StandardCharsets.UTF_8));
        // logged in again, the category loaded at login goes on the next upload once ticked
        activity.ubuntuLogoutButton.performClick();
        // The saved database's form takes only the user and the password; the await also waits for
        // the categories that load with the login.
        activity.ubuntuLoginButton.performClick();
        fill("admin", "secret");
        await(() -> activity.ubuntuDbInfo != null && row("Client") != null);
        // Once ticked, the category's value goes with the next upload, so both transactions carry
        // ACME and the search finds two results.
        tick("Client").performClick();
        uploadFile("b.pdf", "second".getBytes(StandardCharsets.UTF_8));
        SearchResultAdapter2 results = search("acme");
        assertEquals(2, results.getGroupCount());
        // Ticks the check box of the first file in each of the two results.
        for (int g = 0; g < 2; g++) ((android.widget.CheckBox) results.getChildView(g, 0, true, null, activity.ubuntuSearchView).findViewById(R.id.chk)).performClick();

        filesAction("Save to the phone");
        File phone = new File(MainActivity.getOutputPictureFolderPerm_OT("SkanAppStorage"));
        // Waits until b.pdf exists, then compares the bytes of a.pdf.
        await(() -> new File(phone, "b.pdf").exists());
        assertArrayEquals("first".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(phone, "a.pdf").toPath()));

        filesAction("Privacy");
        android.widget.ListView types = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        types.performItemClick(null, 0, types.getItemIdAtPosition(0)); // Public
        // Splitting on the marker gives three pieces when it occurs twice, once for each
        // transaction's file.
        await(() -> server.getDb().getAsJsonArray("transactions").toString().split("\"pi\":2001").length == 3);

        filesAction("Delete");
        await(() -> activity.ubuntuSearchView.getExpandableListAdapter().getGroupCount() == 0);
        // Deleting leaves both transactions with no files and empties the server's files folder.
        for (int t = 0; t < 2; t++) assertEquals(0, server.getDb().getAsJsonArray("transactions").get(t).getAsJsonObject().getAsJsonArray("files").size());
        assertEquals(0, new File(tmp.getRoot(), "server/files").list().length);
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
        // Ticking the group chooses its category values for the uploads the engine makes.
        tick("Letters").performClick();
        org.robolectric.android.controller.ServiceController<CloudTransfer> service = Robolectric.buildService(CloudTransfer.class).create();
        try {
            // The scan runs in a second app instance tied to the service, so the overlay taps go
            // to that instance.
            MainActivity app = DeliveryTest.startApp(service.get());
            OverlayTaps.tap(app, "autoToggleRect", 50);
            OverlayTaps.tap(app, "ubuntuRect", 50);
            await(() -> PreviewOverlay.isDestinationEnabled(DestinationType.Ubuntu));
            DeliveryTest.submitByTaps(app);
            // Polls with real sleeps, at most 600 × 100 ms, because the upload runs through the
            // service and not through this activity's looper.
            for (int i = 0; i < 600 && count("transactions") == 0; i++) Thread.sleep(100);
            JsonArray files = transaction().getAsJsonArray("files");
            assertEquals(1, files.size());
            assertTrue(new File(tmp.getRoot(), "server/files/" + files.get(0).getAsJsonObject().get("fi").getAsInt()).length() > 0);
            JsonArray values = transaction().getAsJsonArray("values");
            assertEquals("ACME", values.get(0).getAsJsonObject().get("v").getAsString());
            // The integer category's value comes back as a JSON number, not as text.
            assertEquals(2026, values.get(1).getAsJsonObject().get("v").getAsInt());
            // found by those values
            action("Search");
            // The fields are filled by position: the text category first, then the integer.
            fill("acme", "2026");
            await(() -> activity.ubuntuSearchView.getExpandableListAdapter().getGroupCount() == 1);
        } finally {
            service.destroy();
        }
    }

    /** Taps the database's name, then the server's action named name. */
    private void serverAction(String name)
    {
        // Tapping the status view, which shows the database's name, opens the list of server
        // actions.
        activity.ubuntuStatusView.performClick();
        android.widget.ListView list = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) if (name.equals(list.getItemAtPosition(i))) list.performItemClick(null, i, list.getItemIdAtPosition(i));
    }

    @Test
    public void backsUpAndRestoresOnAUsbDriveRenamesUpdatesAndRestartsTheServer() throws Exception
    {
        // A folder under server/drives shows up in the app as the USB drive USB1.
        tmp.newFolder("server", "drives", "USB1");
        login();
        action("USB drives");
        await(() -> row("USB1") != null);
        row("USB1").performClick();
        // Tapping the drive's row makes a backup, which appears as one file in that folder.
        await(() -> new File(tmp.getRoot(), "server/drives/USB1").list().length == 1);
        // a category added after the backup is gone once the backup is restored (the Restore beside it)
        View restore = ((LinearLayout) row("USB1")).getChildAt(1);
        addCategory("Text", "Client");
        assertEquals(1, count("categories"));
        restore.performClick();
        await(() -> count("categories") == 0);

        serverAction("Rename the database");
        fill("Invoices");
        // The new name shows in the status view and in the server's db_name.
        await(() -> "Invoices".equals(activity.ubuntuStatusView.getText().toString()));
        assertEquals("Invoices", server.getDb().get("db_name").getAsString());
        serverAction("Update the server");
        pick("ws.jar", "new ws".getBytes(StandardCharsets.UTF_8));
        // The server keeps the uploaded update files under fixed names in server/update.
        await(() -> new File(tmp.getRoot(), "server/update/spc.jar").exists());
        serverAction("Update the database");
        pick("db.sql", "new db".getBytes(StandardCharsets.UTF_8));
        await(() -> new File(tmp.getRoot(), "server/update/spcupdate.db").exists());
        serverAction("Restart the server");
        // Restart and shut down are confirmed only by the toast text that the app shows.
        await(() -> "rebooting".equals(ShadowToast.getTextOfLatestToast()));
        serverAction("Shut down the server");
        await(() -> "shutting down".equals(ShadowToast.getTextOfLatestToast()));
    }
}
