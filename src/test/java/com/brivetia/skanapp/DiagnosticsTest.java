/*
 * Drives one run end to end: a crash handed to the application is written to SkanApp.log in the
 * DCIM error-log folder, the activity finishes and the transfer service is stopped. After a
 * restart and a scan delivered to the phone, the help menu's bug report starts a chooser. Its send
 * intent carries the log as a FileProvider Uri and a disk-usage text. A SecurityManager turns the
 * handler's process exit into an exception the test can catch. Each CloudTransfer is destroyed
 * only after its network has been created.
 */
package com.brivetia.skanapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The crash handler writes the error log; the diagnostics report sends it through the chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest
{
    @Test
    public void aCrashIsLoggedAndTheHelpButtonsBugReportSendsTheLog() throws Exception
    {
        // Must run before the activity and service start, so the storage root and the FileProvider
        // roots built from it are in place before the app resolves any folder.
        DeviceStorage.setUp();
        SkanApp app = (SkanApp) RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the transfer engine keeps the log
        ServiceController<CloudTransfer> service = Robolectric.buildService(CloudTransfer.class).create();
        File log = new File(MainActivity.getOutputDCIMErrLogPathPerm_OT(), "SkanApp.log");
        // Polls up to 100 times at 50 ms, about five seconds, and stops as soon as the file
        // exists; if it never appears, the later read of the log fails instead.
        for (int i = 0; i < 100 && !log.exists(); i++) Thread.sleep(50);
        // the handler ends the process: stop it at System.exit
        System.setSecurityManager(new SecurityManager() {
            // Allowing every permission means that installing this manager changes nothing but
            // exits.
            public void checkPermission(Permission perm) { }
            // The status goes into the message, so the catch can check that the handler exits with
            // 1.
            public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            app.handleUncaughtException(Thread.currentThread(), new IllegalStateException("boom at page 3"));
            // Reached only if the handler returns without calling System.exit.
            fail("the handler exits");
        } catch (SecurityException e) {
            assertEquals("exit 1", e.getMessage());
        } finally {
            // Removed in finally, so the rest of the test runs without the exit trap even when the
            // assertion fails.
            System.setSecurityManager(null);
        }
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("IllegalStateException: boom at page 3"));
        assertTrue(activity.isFinishing());
        // The handler stops the CloudTransfer service; the application shadow records stopService
        // calls in order.
        assertEquals(CloudTransfer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // the engine's workers may start its G2G network (its threads) at any time: have it started, so that the engine's end stops it
        service.get().getGNetwork();
        service.destroy();

        // started again, a scan delivered to the phone, then the help button's bug report sends the log
        DeliveryTest.saveSettings(DeliveryTest.phoneFolder("Scans"));
        ServiceController<CloudTransfer> running = Robolectric.buildService(CloudTransfer.class).create();
        MainActivity again = DeliveryTest.startApp(running.get());
        DeliveryTest.submitByTaps(again);
        DeliveryTest.waitForList(new File(MainActivity.getOutputPictureFolderPerm_OT("SkanAppStorage"), "Scans"));
        // AsyncTasks run on the calling thread while the help item is chosen, so the report's
        // background work is done before the started activities are read; reset in finally
        // restores the paused scheduler.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            BillingTest.helpItem(again, 2);
        } finally {
            ShadowPausedAsyncTask.reset();
        }
        ShadowActivity.IntentForResult started;
        // Drains earlier starts, such as those made at start-up, until it reaches the one with
        // request code 7892, the bug report's chooser.
        while ((started = shadowOf(again).getNextStartedActivityForResult()).requestCode != 7892) { }
        assertEquals(7892, started.requestCode);
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MainActivity.getString("help_bug_report"), send.getStringExtra(Intent.EXTRA_SUBJECT));
        ArrayList<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("com.brivetia.skanapp.provider", files.get(0).getAuthority());
        // The Uri's path ends at the same SkanApp/ErrLog/SkanApp.log that the crash handler wrote.
        assertTrue(files.get(0).getPath().endsWith("SkanApp/ErrLog/SkanApp.log"));
        // the engine's disk-usage report: a line a folder, the log's folder holding the log
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("SkanApp disk space footprint"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Folder: ErrLog (files: 1,"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Folder: SkanAppStorage (files: 1,")); // the scan on the phone
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("App version 1.0/1 "));
        // Creates the second engine's network too, so that destroying the engine stops its
        // threads.
        running.get().getGNetwork();
        running.destroy();
    }
}
