/*
 * Starts MainActivity with a CloudTransfer service bound in advance and AsyncTasks run at once on
 * the calling thread. The config path is cleared before each start so that start-up derives it
 * afresh. The tests cover the order of start-up: the path and the service come first, then
 * defaults and language only once storage permission is granted. They also cover saving a
 * destination's details to its .cfg file and switching the UI language from a translation file.
 * Further tests check that quick settings change how a submitted page is recorded, and that older
 * data under external storage is moved into DCIM.
 */
package com.brivetia.skanapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start-up, destination settings and UI language, each run from MainActivity as the app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartUpSettingsTest
{
    private CloudTransfer service;

    @Before
    public void setUp()
    {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(CloudTransfer.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CloudTransfer.class), service.onBind(null));
        // The path is static and would otherwise keep the previous test's value.
        MainActivity.SKANAPP_CONFIG_PATH = null;
    }

    @org.junit.After
    public void stopService()
    {
        service.onDestroy();
    }

    private MainActivity start()
    {
        // Granting storage before setup lets start-up run straight through to defaults instead of
        // waiting for a permission result.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void startUpWaitsForStorageThenMakesFoldersDefaultsAndLanguage()
    {
        // Without a granted permission, start-up sets the config path and binds the service but
        // makes no destination settings yet.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(MainActivity.SKANAPP_CONFIG_PATH.endsWith("DCIM/SkanApp/Config"));
        assertNotNull(activity.mCloudTransferService);
        assertNull(MainActivity.getSettingsPerm_OT(DestinationType.Smartphone));

        // Replays the user granting storage, which resumes the start-up that was waiting.
        activity.onRequestPermissionsResult(MainActivity.REQUEST_STORAGE_PERMISSION,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("true", MainActivity.getSettingsPerm_OT(DestinationType.Smartphone).getField(FieldType.Enabled));
        // Among the defaults the grant writes, the PDF parcel's colour mode index is "2".
        assertEquals("2", MainActivity.getSettingsPerm_OT(DestinationType.PDF).getField(FieldType.ColorModeIdx));
        assertEquals("Settings", MainActivity.getString("settings"));
        assertTrue(MainActivity.IS_NEW_INSTALLATION);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void destinationDetailsOkWritesTheParcelFile() throws Exception
    {
        MainActivity activity = CameraScreenTest.startApp(service);
        OverlayTaps.tap(activity, "autoToggleRect", 50); // shows the destination icons
        OverlayTaps.tap(activity, "smartphoneBounds", 1000); // held: the phone's details
        AlertDialog dialog = CameraScreenTest.settingsOf("Smartphone");
        // Child 0 of the details form is the destination folder field.
        EditText folder = (EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0);
        folder.setText("Scans/Invoices");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("Scans/Invoices", MainActivity.getSettingsPerm_OT(DestinationType.Smartphone).getField(FieldType.Folder));
        // Each destination's parcel is written to its own <type>.cfg under SkanApp/Config.
        assertTrue(MainActivity.getOutputConfigFilePerm_OT(DestinationType.Smartphone).getPath().endsWith("SkanApp/Config/Smartphone.cfg"));
    }

    @Test
    public void settingsChangeTheUiLanguage() throws Exception
    {
        MainActivity activity = OverlayTaps.cameraUp(start());
        File config = new File(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Config"));
        // A translation file holds one key and its text per line, separated by a tab.
        // languages.txt lists the files in brackets, so Deutsch.txt is index 1.
        Files.write(new File(config, "Deutsch.txt").toPath(), "settings\tEinstellungen\n".getBytes("UTF8"));
        Files.write(new File(config, "languages.txt").toPath(), "[English.txt]\n[Deutsch.txt]\n".getBytes("UTF8"));
        OverlayTaps.tap(activity, "settingsRect", 50);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        ((Spinner) form.getChildAt(form.getChildCount() - 2)).setSelection(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("Einstellungen", MainActivity.getString("settings"));
    }

    @Test
    public void settingsIconOpensTheGeneralSettingsOfferingMoreLanguagesAndOkSavesThem() throws Exception
    {
        MainActivity activity = OverlayTaps.cameraUp(start());
        OverlayTaps.tap(activity, "settingsRect", 50);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        // Starting at 1 ensures every EditText has a preceding child to compare its hint with.
        for (int i = 1; i < form.getChildCount(); i++)
            if (form.getChildAt(i) instanceof EditText) // a number field: its label stands above it
                assertEquals(((EditText) form.getChildAt(i)).getHint(), ((android.widget.TextView) form.getChildAt(i - 1)).getText());
        ((CheckBox) form.getChildAt(0)).setChecked(!MainActivity.SCAN_AND_SEND);
        // The form's last child is the button that fetches more languages; afterwards index 1 of
        // the spinner reads English.
        form.getChildAt(form.getChildCount() - 1).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("English", ((Spinner) form.getChildAt(form.getChildCount() - 2)).getAdapter().getItem(1));
        // The expected value is captured before OK, since saving changes SCAN_AND_SEND.
        boolean expected = !MainActivity.SCAN_AND_SEND;
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        // The default is the opposite of the expected value, so a missing preference key fails the
        // assertion.
        assertEquals(expected, activity.getSharedPrefs().getBoolean("ScanAndSendStatus", !expected));
    }

    @Test
    public void quickSettingsFromTheHelpButtonAreSaved() throws Exception
    {
        MainActivity activity = CameraScreenTest.startApp(null); // the start-up task has shown the destinations
        // The current Convert2Pdf is read first, so the test flips whichever value start-up left.
        boolean convert = Boolean.parseBoolean(MainActivity.getSettingsPerm_OT(DestinationType.Smartphone).getField(FieldType.Convert2Pdf));
        OverlayTaps.tap(activity, "helpRect", 50);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout form = (LinearLayout) shadowOf(dialog).getView();
        ((CheckBox) form.getChildAt(2)).setChecked(!convert); // PDF text recognition, Smartphone on, Smartphone PDF
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(String.valueOf(!convert), MainActivity.getSettingsPerm_OT(DestinationType.Smartphone).getField(FieldType.Convert2Pdf));
        assertEquals("true", MainActivity.getSettingsPerm_OT(DestinationType.Smartphone).getField(FieldType.Enabled));
        File jpeg = File.createTempFile("page", ".jpg"); // a page taken and sent: named with the new format
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(100, 100, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        System.setProperty("skanapp.camera.jpeg", jpeg.getPath());
        Thread.sleep(850); // the overlay takes no picture within 800 ms of the last
        OverlayTaps.tap(activity, "captureRect", 50);
        // Polls up to 500 rounds of 10 ms for a stored page and an idle preview before submitting.
        for (int i = 0; i < 500 && (activity.mPreview.getPageCount() == 0 || activity.mPreview.isBusy()); i++) {
            shadowOf(activity.getMainLooper()).idle();
            Thread.sleep(10);
        }
        OverlayTaps.tap(activity, "submitRect", 50);
        File[] cg = {};
        for (int i = 0; i < 500 && cg.length == 0; i++) { // the submit runs through the screen's thread
            shadowOf(activity.getMainLooper()).idle();
            Thread.sleep(10);
            // A submitted page leaves a .cg record in the pending raw folder.
            cg = new File(MainActivity.getOutputDCIMFolderPerm_OT(AppSettings.PENDING_RAW_DIR)).listFiles((d, n) -> n.endsWith(".cg"));
        }
        String record = new String(Files.readAllBytes(cg[0].toPath()), "UTF-8");
        assertTrue(record, record.contains("^1~" + (convert ? "1" : "3"))); // the phone: 3 a PDF, 1 pictures
        // Waits up to 30 seconds for the service to take the record, before the After method
        // destroys the service.
        for (int i = 0; i < 3000 && cg[0].exists(); i++) Thread.sleep(10); // the running service delivers it
    }

    @Test
    public void olderDataIsMovedIntoTheDcimFolder() throws Exception
    {
        // Data is placed in the older location directly under external storage before the app
        // starts.
        File legacy = new File(android.os.Environment.getExternalStorageDirectory(), "SkanApp/Config");
        legacy.mkdirs();
        Files.write(new File(legacy, "old.txt").toPath(), "x".getBytes("UTF8"));
        MainActivity activity = start();
        // The first dialog shown is the move prompt; OK starts the migration.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getShownDialogs().get(0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(new File(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Config"), "old.txt").exists());
        // The whole older SkanApp folder is removed after the move, and needsDataMigration is
        // cleared.
        assertFalse(new File(android.os.Environment.getExternalStorageDirectory(), "SkanApp").exists());
        assertFalse(MainActivity.needsDataMigration);
    }
}
