package com.brivetia.skanapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.brivetia.skanapp.network.DesktopHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.Random;

/**
 * The computer destination's jobs, from the computer picker and browser, against the stand-in desktop host.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class ComputerJobsTest
{
    private static final String PC = "STANDIN-PC";
    private File mRoot;
    private DesktopHost mHost;
    private MainActivity mActivity;
    private CloudTransfer mService;

    @Before
    public void setUp() throws Exception
    {
        AppSettings.timeoutMs = 500;
        AppSettings.SHORT_DELAY = 100;
        mRoot = Files.createTempDirectory("desktop").toFile();
        new File(mRoot, "Scans").mkdir();
        mHost = new DesktopHost(mRoot, 0, PC);
        mHost.start();
        DeliveryTest.onWifi("Office"); // the phone is on the computer's Wi-Fi when the service starts
        mActivity = CameraScreenTest.startApp(Robolectric.setupService(CloudTransfer.class)); // the camera up, the start-up task ended
        await(() -> mActivity.mCloudTransferService != null);
        mService = mActivity.mCloudTransferService;
    }

    @After
    public void tearDown() throws Exception
    {
        mService.getGNetwork().quit();
        mService.onDestroy();
        mHost.quit();
        AppSettings.timeoutMs = 50000;
        AppSettings.SHORT_DELAY = 5000;
        AppSettings.RETRY_DELAY_MS = 10000;
    }

    /** Runs the main looper, its clock going with the real one, until done holds. */
    private static void await(java.util.concurrent.Callable<Boolean> done) throws Exception
    {
        for (int i = 0; i < 1500 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), done.call());
    }

    private static <T extends View> T find(View root, Class<T> type, int index)
    {
        ArrayList<View> views = new ArrayList<View>();
        collect(root, type, views);
        return type.cast(views.get(index));
    }

    private static void collect(View v, Class<?> type, ArrayList<View> found)
    {
        if (type.isInstance(v)) found.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, found);
    }

    /** The TextView showing text, null when none does. */
    private static TextView text(View root, String text)
    {
        ArrayList<View> views = new ArrayList<View>();
        collect(root, TextView.class, views);
        for (View v : views) if (((TextView) v).getText().toString().equals(text)) return (TextView) v;
        return null;
    }

    private View picker()
    {
        return mActivity.mComputerPickerDialog.getWindow().getDecorView();
    }

    /**
     * The phone on Wi-Fi "Office" opens the computer settings from the settings icon's dialog (no
     * computer icon shows before one is chosen), finds the computer through the Wi-Fi row's signal icon and taps it: the picker connects to it.
     */
    private void pickTheComputer() throws Exception
    {
        OverlayTaps.tap(mActivity, "settingsRect", 50);
        text(((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getWindow().getDecorView(), "Computer").performClick();
        await(() -> mActivity.mComputerPickerDialog != null);
        assertEquals("Wi-Fi network: Office", ((TextView) picker().findViewById(R.id.COMPUTER_PICKER_CONNECTED_WIFI)).getText().toString());
        ListView computers = find(picker(), ListView.class, 0);
        await(() -> {
            picker().findViewById(R.id.COMPUTER_PICKER_CONNECTED_WIFI_LEVEL).performClick();
            return computers.getCount() > 0;
        });
        assertEquals(PC, computers.getItemAtPosition(0));
        computers.performItemClick(computers, 0, 0);
        await(() -> mService.isHostConnected("Office", PC));
        await(() -> text(picker(), PC + ": connected") != null);
    }

    /** From the picker's browse row: the computers, then PC's drive, then its Scans folder. */
    private ListView browseToScans() throws Exception
    {
        pickTheComputer();
        text(picker(), "Browse").performClick();
        ListView list = (ListView) mActivity.mComputerBrowseDialog.findViewById(R.id.browse_list);
        open(list, PC);
        open(list, mRoot.getPath());
        open(list, "Scans");
        return list;
    }

    /** Taps the row named name once the browser lists it. */
    private void open(ListView list, String name) throws Exception
    {
        await(() -> row(name) >= 0);
        FileNode node = mActivity.mComputerFilesAdapter.getItem(row(name));
        list.performItemClick(list, row(name), 0);
        if (node.getNodeType() != FileNodeType.File) await(() -> mActivity.mComputerNode == node && mActivity.mProgressBar.getVisibility() == View.GONE);
    }

    private int row(String name)
    {
        for (int i = 0; i < mActivity.mComputerFilesAdapter.getCount(); i++)
            if (mActivity.mComputerFilesAdapter.getItem(i).getName().equals(name) || mActivity.mComputerFilesAdapter.getItem(i).getPath().equals(name)) return i;
        return -1;
    }

    private boolean overlay(String field) throws Exception
    {
        Field f = PreviewOverlay.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.getBoolean(mActivity.mPreview.getPreviewOverlay());
    }

    @Test
    public void picksTheComputerShowsItsIconAndItsScansArriveThere() throws Exception
    {
        pickTheComputer();
        // the phone moved to another Wi-Fi since the picker opened: the next tap shows it in the Wi-Fi row
        DeliveryTest.onWifi("Home");
        ListView computers = find(picker(), ListView.class, 0);
        computers.performItemClick(computers, 0, 0);
        await(() -> text(picker(), "Wi-Fi network: Home") != null);
        find(picker(), CheckBox.class, 0).setChecked(true);
        find(picker(), EditText.class, 0).setText(new File(mRoot, "Scans").getPath());
        mActivity.mComputerPickerDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> overlay("computerEnabled") && overlay("computerSelected"));
        assertEquals("Office," + PC, MainActivity.getSettingsPerm_OT(DestinationType.Computer).getField(FieldType.Account));
        assertTrue(mActivity.isValid(MainActivity.getSettingsPerm_OT(DestinationType.Computer)));

        assertEquals(new File(mRoot, "Scans").getPath(), MainActivity.getSettingsPerm_OT(DestinationType.Computer).getField(FieldType.Folder));

        // the icon shows on the destination toolbar: held, it opens the picker, the computer connected
        OverlayTaps.tap(mActivity, "autoToggleRect", 50);
        OverlayTaps.tap(mActivity, "computerRect", 1000);
        await(() -> mActivity.mComputerPickerDialog != null && text(picker(), PC + ": connected") != null);
        mActivity.mComputerPickerDialog.dismiss();

        // back on the computer's Wi-Fi, a page taken and submitted by taps arrives in its folder while the service runs
        DeliveryTest.onWifi("Office");
        android.graphics.Bitmap page = android.graphics.Bitmap.createBitmap(300, 400, android.graphics.Bitmap.Config.ARGB_8888);
        page.eraseColor(android.graphics.Color.WHITE);
        File jpeg = File.createTempFile("page", ".jpg");
        page.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, new java.io.FileOutputStream(jpeg));
        System.setProperty("skanapp.camera.jpeg", jpeg.getPath());
        DeliveryTest.submitByTaps(mActivity);
        File scans = new File(mRoot, "Scans");
        for (int i = 0; i < 600 && !String.join(",", scans.list()).contains(".pdf"); i++) Thread.sleep(100);
        assertTrue(String.join(",", scans.list()).contains(".pdf"));
    }

    /** A screen whose bind to the service is answered with no binder (not bound): the settings icon's Computer entry opens the picker, no computer listed. */
    @Test
    public void opensThePickerWhileTheServiceIsNotBound() throws Exception
    {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, CloudTransfer.class), null);
        mActivity = CameraScreenTest.startApp(null);
        assertEquals(null, mActivity.mCloudTransferService);
        OverlayTaps.tap(mActivity, "settingsRect", 50);
        text(((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getWindow().getDecorView(), "Computer").performClick();
        await(() -> mActivity.mComputerPickerDialog != null);
        assertEquals(0, find(picker(), ListView.class, 0).getCount());
    }

    @Test
    public void reconnectsToTheComputerItHeardAndShowsTheConnection() throws Exception
    {
        CloudParcel cp = new CloudParcel(DestinationType.Computer);
        cp.setField(FieldType.Account, mService.getGNetwork().getWifiName() + "," + PC);
        mActivity.saveSettingsPerm_OT(cp);
        cp.setField(FieldType.Enabled, "true");
        mActivity.saveSettingsPerm_OT(cp);
        computerCount().setInt(null, 0); // a new process: no computer counted yet, whatever an earlier test connected
        Field caption = PreviewOverlay.class.getDeclaredField("downloadCaption"); // the pushed message's caption
        caption.setAccessible(true);
        caption.set(null, "");
        // the network changing starts the reconnect (BroadcastManager -> ReconnectAsync)
        mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        for (int i = 0; i < 250 && !mService.isHostConnected("", PC); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(mService.isHostConnected("", PC));
        assertEquals(1, mService.getActiveConnectionCount());
        for (int i = 0; i < 100 && computerCount().getInt(null) == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.DELAY_SOUND_MSEC));
        }
        assertEquals(1, computerCount().getInt(null));
        // the network's status line, pushed by the engine, reaches the screen: the warning icon (bit 1) with its caption
        assertEquals(PC + ": connected", DeliveryTest.overlayField(null, "downloadCaption"));
        assertEquals(1, (Integer) DeliveryTest.overlayField(null, "buttonFlags") & 1);
    }

    /** The overlay's count of connected computers, shown on the computer icon. */
    private static Field computerCount() throws Exception
    {
        Field count = PreviewOverlay.class.getDeclaredField("computerCount");
        count.setAccessible(true);
        return count;
    }


    @Test
    public void browsesTheComputerWithThumbnailsAndChoosesItsFolder() throws Exception
    {
        AppSettings.RETRY_DELAY_MS = 1000; // the watchdog's pause between passes: thumbnail request, then reply
        android.graphics.Bitmap.createBitmap(200, 100, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, new java.io.FileOutputStream(new File(mRoot, "Scans/a.jpg")));
        new File(mRoot, "Scans/Old").mkdir();
        ListView list = browseToScans();
        assertEquals("Old", mActivity.mComputerFilesAdapter.getItem(0).getName());
        assertEquals(new File(mRoot, "Scans/a.jpg").getPath(), mActivity.mComputerFilesAdapter.getItem(1).getPath());
        mActivity.mComputerFilesAdapter.getView(1, null, list);
        File thumb = new File(FileNode.convertRemote2LocalPath(FileNode.getThumbnailPathRemote2LocalFolder_OT(PC), new File(mRoot, "Scans/a.jpg").getPath()) + ".thumb");
        assertTrue(DeliveryTest.waitFor(thumb).exists());

        open(list, "Old");
        mActivity.mComputerBrowseDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mActivity.mComputerPickerDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> new File(mRoot, "Scans/Old").getPath().equals(MainActivity.getSettingsPerm_OT(DestinationType.Computer).getField(FieldType.Folder)));
    }

    @Test
    public void createsAFolderOnTheComputerButNoneWithoutAName() throws Exception
    {
        browseToScans();
        for (String name : new String[] {"May", " ", ""}) {
            int toasts = ShadowToast.shownToastCount();
            mActivity.mComputerBrowseDialog.findViewById(R.id.browse_new_folder).performClick();
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            ((EditText) shadowOf(d).getView()).setText(name);
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            if (name.equals("May")) await(() -> row("May") == 0);
            else await(() -> ShadowToast.shownToastCount() > toasts && String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("cannot create"));
        }
        assertTrue(new File(mRoot, "Scans/May").isDirectory());
        assertEquals(1, mActivity.mComputerFilesAdapter.getCount());
    }

    @Test
    public void downloadsComputerFilesToThePhoneAndOpensOne() throws Exception
    {
        byte[] big = new byte[600000];
        new Random(5).nextBytes(big);
        Files.write(new File(mRoot, "Scans/big.pdf").toPath(), big);
        ListView list = browseToScans();
        // the checkbox of the row, then copy
        find(mActivity.mComputerFilesAdapter.getView(0, null, list), CheckBox.class, 0).performClick();
        mActivity.mComputerBrowseDialog.findViewById(R.id.browse_copy).performClick();
        File phone = new File(MainActivity.getOutputPictureFolderPerm_OT("SkanAppStorage"), "big.pdf");
        await(() -> phone.length() == big.length);
        assertArrayEquals(big, Files.readAllBytes(phone.toPath()));

        // Robolectric keeps the public folders outside its external storage folder, which FileProvider serves,
        // and FileProvider keeps the roots of the first test that used it
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        open(list, "big.pdf");
        await(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        Intent view = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertArrayEquals(big, Files.readAllBytes(new File(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), "big.pdf").toPath()));

        // changed on the computer and tapped again, it lands beside the first copy as big(1).pdf: the new copy opens
        big[0]++;
        Files.write(new File(mRoot, "Scans/big.pdf").toPath(), big);
        open(list, "big.pdf");
        await(() -> shadowOf(mActivity).peekNextStartedActivity() != null);
        String opened = shadowOf(mActivity).getNextStartedActivity().getCharSequenceExtra(Intent.EXTRA_TITLE).toString();
        assertEquals(new File(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), "big(1).pdf").getPath(), opened);
        assertArrayEquals(big, Files.readAllBytes(new File(opened).toPath()));
    }
}
