/*
 * Robolectric tests that run the capture screen and the CloudTransfer service's engine end to end
 * and check that a closed group reaches each destination: a phone folder, an SD card document
 * tree, a shared desktop folder, and mail through a local GreenMail server. They also check how
 * failures are listed and retried, how pending parcels are counted, and how low disk space is
 * reported. The Before and After methods shorten and then restore the static timing fields in
 * AppSettings, clear the static warnings list, and stop the engine before the next test starts.
 * The helpers write settings parcels and raw capture files to where the app reads them. Every wait
 * polls with sleeps and main-looper idling, because the engine works on its own threads and the
 * screen only sees its reports when the looper runs.
 */
package com.brivetia.skanapp;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import static org.junit.Assert.*;

/**
 * Closed capture groups, as the submit tap hands them to the running CloudTransfer service's engine
 * or as the engine finds them in SkanApp/PendingRaw when it starts, delivered by the engine.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeliveryTest
{
    /**
     * Null in tests that never start the service; After checks for that before destroying it.
     */
    private ServiceController<CloudTransfer> service;
    /**
     * Set only by the mail tests, which start a GreenMail server; After stops it when it is set.
     */
    private GreenMail mail;

    @org.junit.Before
    public void shortDelays()
    {
        // With short timeouts, a connection to a port where nothing listens fails within the
        // tests' polling loops instead of outlasting them.
        AppSettings.timeoutMs = 500;
        AppSettings.SHORT_DELAY = 100;
        // The warnings list is static, so entries left by an earlier test would otherwise be seen
        // by warning() in this one.
        MainActivity.mWarnings.clear();
    }

    @After
    public void stop()
    {
        if (service != null) {
            // The engine is taken before destroy(), so its threads can still be awaited once the
            // service is gone.
            AppSettings engine = service.get().mObserver;
            service.destroy();
            engine.waitForThreads(); // the queues are static: the next test's engine takes them alone
        }
        // These fields are static and would carry over into later tests. RETRY_DELAY_MS is
        // restored as well, because one test lowers it.
        AppSettings.timeoutMs = 50000;
        AppSettings.SHORT_DELAY = 5000;
        AppSettings.RETRY_DELAY_MS = 10000;
        // Null when the test started no mail server.
        if (mail != null) mail.stop();
    }

    /** GreenMail's SMTP server on a free loopback port; the online probe points at it too. */
    CloudParcel startMail()
    {
        // Plain SMTP only, with no second server.
        return startMail(ServerSetup.PROTOCOL_SMTP);
    }

    CloudParcel startMail(String protocol)
    {
        // Port 0 leaves the choice of a free port to the server at start, so port() must be asked
        // for it afterwards.
        ServerSetup smtp = new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP);
        // For plain SMTP one server runs. For any other protocol, such as SMTPS, the plain SMTP
        // server runs beside it, so the probe on the next lines always has a plain socket to
        // reach.
        mail = new GreenMail(protocol.equals(ServerSetup.PROTOCOL_SMTP) ? new ServerSetup[] {smtp} : new ServerSetup[] {smtp, new ServerSetup(0, "127.0.0.1", protocol)});
        mail.start();
        // These credentials match the Username and Password fields put into the parcel below.
        mail.setUser("scanner@localhost", "secret");
        // The pending-count test later moves the probe to port 9 so that the engine sees itself as
        // offline.
        AppSettings.ONLINE_PROBE_PORT = mail.getSmtp().getPort(); // the probe's bare connect, not over TLS
        CloudParcel email = new CloudParcel(DestinationType.Email);
        email.addField(FieldType.SmtpServer, "127.0.0.1");
        // Through port() the parcel gets the SMTPS port when that server runs, and the plain port
        // otherwise.
        email.addField(FieldType.SmtpPort, String.valueOf(port()));
        email.addField(FieldType.Username, "scanner@localhost");
        email.addField(FieldType.Password, "secret");
        email.addField(FieldType.EmailTo, "office@localhost");
        email.addField(FieldType.EmailSubject, "Scan");
        email.addField(FieldType.Visible, "true"); // its icon shows
        return email;
    }

    int port()
    {
        // getSmtps() is non-null only when startMail(PROTOCOL_SMTPS) started the second server. In
        // that case the TLS port is returned; otherwise the plain SMTP port is.
        return mail.getSmtps() != null ? mail.getSmtps().getPort() : mail.getSmtp().getPort();
    }

    /** The e-mail details, as holding the e-mail icon opens them: to, user, password, server, port, on, PDF, security, subject, largest mail, Test. */
    static android.view.ViewGroup emailDetails(MainActivity activity) throws Exception
    {
        OverlayTaps.tap(activity, "autoToggleRect", 50); // shows the destination icons
        OverlayTaps.tap(activity, "emailRect", 1000); // held: the settings
        // The children come in the order listed above, so child 4 is the port, 5 the on box, 7 the
        // security spinner, 8 the subject, 9 the largest mail and 10 the Test button. The tests
        // below reach them by these indices.
        return (android.view.ViewGroup) org.robolectric.Shadows.shadowOf(CameraScreenTest.settingsOf("Email")).getView();
    }

    static void saveSettings(CloudParcel cp) throws Exception
    {
        // The parcel is written with Java serialization to a path chosen by its type, so saving
        // one destination's settings does not replace another type's file.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(MainActivity.getOutputConfigFilePerm_OT(cp.getType())))) {
            out.writeObject(cp);
        }
    }

    /** One raw page of group 1 and its .cg file naming the destinations ("type~flags" records). */
    static void writeCapture(String destinations) throws Exception
    {
        // The engine picks groups up from this pending folder when it starts, so tests write here
        // before calling startService().
        String raw = MainActivity.getOutputDCIMFolderPerm_OT(AppSettings.PENDING_RAW_DIR);
        Bitmap page = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        // The same timestamp appears in the .cg record written next, and that record names the
        // page for group 1.
        writePage("20261214_120000", page);
        try (FileOutputStream out = new FileOutputStream(new File(raw, "1.cg"))) {
            // The destinations text is appended after the caret unchanged, for example "40~1" in
            // the SD card test or "2~1" in the mail tests.
            out.write(("p1|20~20261214_120000^" + destinations).getBytes());
        }
    }

    /** A raw page of group 1 taken at ts: the picture, its crop the whole picture. */
    static void writePage(String ts, Bitmap page) throws Exception
    {
        String raw = MainActivity.getOutputDCIMFolderPerm_OT(AppSettings.PENDING_RAW_DIR);
        // Width and height go into the name in hex. A 100 by 100 page gives "64" for both, and
        // each appears twice in the name built below.
        String w = Integer.toHexString(page.getWidth()), h = Integer.toHexString(page.getHeight());
        try (FileOutputStream out = new FileOutputStream(new File(raw, ts + ".raw1Z1Z1Z0Z" + w + "Z" + h + "Z0Z0Z" + w + "Z0Z" + h + "Z0Z64Z64ZSZFZF"))) {
            // JPEG at quality 90, the same as every picture written in these tests.
            page.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The index of the failed file's entry in the warnings list (an engine left by another test may add its own), or -1. */
    static int warning(File failed)
    {
        // The engine's threads add entries while this scan runs, so the scan holds the list's
        // monitor.
        synchronized (MainActivity.mWarnings) {
            for (int i = 0; i < MainActivity.mWarnings.size(); i++)
                if (MainActivity.mWarnings.get(i).getPath().equals(failed.getPath())) return i;
        }
        return -1;
    }

    static File waitFor(File file) throws InterruptedException
    {
        // At most 300 sleeps of 100 ms, about 30 s. The file is returned either way, so callers
        // assert exists() themselves.
        for (int i = 0; i < 300 && !file.exists(); i++) Thread.sleep(100);
        return file;
    }

    void startService()
    {
        // Only create() is driven. The tests rely on it alone to start the engine, which then
        // scans the pending folder.
        service = Robolectric.buildService(CloudTransfer.class).create();
    }

    /** The app running with its service; the camera stand-in's picture is a white page. */
    MainActivity startAppWithService() throws Exception
    {
        startService();
        return startApp(service.get());
    }

    /** The screen bound to the running service, the camera stand-in's picture a white page. */
    static MainActivity startApp(CloudTransfer running) throws Exception
    {
        // A 300 by 400 white bitmap, saved as a JPEG file that the camera returns.
        Bitmap page = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        File jpeg = File.createTempFile("page", ".jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            page.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // This system property is process-wide. Each start sets it again, and the size-limit test
        // overwrites it with a noise picture.
        System.setProperty("skanapp.camera.jpeg", jpeg.getPath());
        return CameraScreenTest.startApp(running);
    }

    /** The saved destinations on: a page taken by the shutter tap and the scan submitted by the submit tap. */
    void submitByTaps() throws Exception
    {
        submitByTaps(startAppWithService());
    }

    static void submitByTaps(MainActivity activity) throws Exception
    {
        Thread.sleep(850); // the overlay takes no picture in its first 800 ms
        // A 50 ms press counts as a tap; the 1000 ms presses elsewhere are holds that open
        // settings or lists.
        OverlayTaps.tap(activity, "captureRect", 50);
        OverlayTaps.tap(activity, "submitRect", 50);
        // The submit runs through the main looper, so the loop idles it until the preview's page
        // count falls to 0. That takes at most 300 rounds of at least 10 ms.
        for (int i = 0; i < 300 && activity.mPreview.getPageCount() > 0; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // A count still above 0 means the submit never handed the group to the engine.
        assertEquals(0, activity.mPreview.getPageCount());
    }

    /** The phone destination on, its icon shown (and with it the shutter), storing in the folder. */
    static CloudParcel phoneFolder(String folder)
    {
        CloudParcel phone = new CloudParcel(DestinationType.Smartphone);
        // Without Enabled the destination would not be on, and nothing would be delivered to the
        // folder.
        phone.addField(FieldType.Enabled, "true");
        phone.addField(FieldType.Visible, "true");
        phone.addField(FieldType.AdjustWhiteBalance, "true"); // the shutter shows
        // The folder is a name under the app's picture storage directory, where deliverToPhone and
        // the voice test look for files.
        phone.addField(FieldType.Folder, folder);
        return phone;
    }

    /** The screen of deliverToPhone, whether it showed the PDF badge while the engine made the PDF, and the pending count it showed. */
    MainActivity screen;
    /**
     * JUnit makes a new instance for each test, so this starts false and only the PDF test reads
     * it.
     */
    boolean pdfBadgeShown;

    static Object overlayField(PreviewOverlay overlay, String name) throws Exception
    {
        // The overlay's fields are private and are read by reflection. A misspelt name throws
        // NoSuchFieldException, which fails the test.
        java.lang.reflect.Field f = PreviewOverlay.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(overlay);
    }

    /** The names in the phone folder once one ending in ext is there. */
    String deliverToPhone(boolean pdf, String ext) throws Exception
    {
        CloudParcel phone = phoneFolder("Scans");
        phone.addField(FieldType.Convert2Pdf, String.valueOf(pdf));
        saveSettings(phone);
        screen = startAppWithService();
        submitByTaps(screen);
        File folder = new File(MainActivity.getOutputPictureFolderPerm_OT(AppSettings.STORAGE_DIR_NAME), "Scans");
        // At most 2000 rounds, each at least 20 ms of sleep plus 20 ms of looper time.
        for (int i = 0; i < 2000; i++) {
            String[] names = folder.list();
            // The check looks in the joined names, so ".jpg" also matches when a ".thumbnails"
            // folder has appeared beside the page.
            if (names != null && String.join(",", names).contains(ext)) return String.join(",", names);
            idle(); // the screen takes the engine's reports
            // The flag bit is ORed into pdfBadgeShown on every round, so a badge that shows only
            // while the PDF is being made still counts.
            pdfBadgeShown |= ((Integer) overlayField(screen.mPreview.getPreviewOverlay(), "drawFlags") & 0x1000) != 0;
        }
        // An empty result makes the caller's assertion fail with an empty message.
        return "";
    }

    @Test
    public void pagesGoToThePhoneFolder() throws Exception
    {
        String delivered = deliverToPhone(false, ".jpg");
        // The pattern accepts one JPEG name, optionally followed by the thumbnails folder, for
        // example "x.jpg,.thumbnails".
        assertTrue(delivered, delivered.matches("[^,]*\\.jpg(,\\.thumbnails)?"));
        File folder = new File(MainActivity.getOutputPictureFolderPerm_OT(AppSettings.STORAGE_DIR_NAME), "Scans");
        // a stored page asks for the storage thumbnails
        assertTrue(waitFor(new File(folder, ".thumbnails/" + delivered.split(",")[0] + ".thumb")).exists());
    }

    /** The PDF badge shows while the engine makes the PDF; the pending count drops to 0 once the engine has delivered. */
    @Test
    public void pagesGoToThePhoneFolderAsPdf() throws Exception
    {
        assertTrue(deliverToPhone(true, ".pdf").contains(".pdf"));
        assertTrue(pdfBadgeShown);
        PreviewOverlay overlay = screen.mPreview.getPreviewOverlay();
        // pageCount falls only when the engine's report reaches the screen, so each round idles
        // the main looper.
        for (int i = 0; i < 300 && (Integer) overlayField(overlay, "pageCount") != 0; i++) idle();
        assertEquals(0, overlayField(overlay, "pageCount"));
    }

    /** A capture group for the SD card tree primary:Scans, whose folder is not made yet. */
    File captureForSdCard() throws Exception
    {
        // Registering the provider lets the tree URI below resolve to a folder in external
        // storage.
        com.brivetia.skanapp.stubs.SdCardDocumentsProvider.register();
        File folder = new File(android.os.Environment.getExternalStorageDirectory(), "Scans");
        CloudParcel sd = new CloudParcel(DestinationType.SDCard);
        // The tree document id "primary:Scans" resolves to the folder above, which is not made
        // here, so the first copy fails.
        sd.addField(FieldType.Account, android.provider.DocumentsContract.buildTreeDocumentUri(com.brivetia.skanapp.stubs.SdCardDocumentsProvider.AUTHORITY, "primary:Scans").toString());
        sd.addField(FieldType.Enabled, "true");
        saveSettings(sd);
        // The page and the .cg record are written before the service starts, so the engine finds
        // them at start-up.
        writeCapture("40~1");
        // The caller gets the folder back and creates it later, when a retry should succeed.
        startService();
        return folder;
    }

    static String waitForList(File folder) throws InterruptedException
    {
        // A folder that does not exist yet (list() null) and an empty one both keep the poll
        // going, for at most 30 s.
        for (int i = 0; i < 300 && (folder.list() == null || folder.list().length == 0); i++) Thread.sleep(100);
        // An empty string when the folder never appeared.
        return folder.list() == null ? "" : String.join(",", folder.list());
    }

    /** The SD card icon's tap with no card chosen: its settings, browse, the tree picker's folder, a folder "Contracts" made in it and chosen, OK: on; a scan submitted goes there. */
    @Test
    public void anSdCardSetUpThroughTheTreePickerReceivesTheScan() throws Exception
    {
        com.brivetia.skanapp.stubs.SdCardDocumentsProvider.register();
        File folder = new File(android.os.Environment.getExternalStorageDirectory(), "Scans");
        // The folder is made first, unlike in captureForSdCard, so the picker's tree resolves and
        // a subfolder can be made inside it.
        folder.mkdirs();
        MainActivity activity = startAppWithService();
        org.robolectric.shadows.ShadowActivity screen = org.robolectric.Shadows.shadowOf(activity);
        OverlayTaps.tap(activity, "autoToggleRect", 50); // shows the destination icons
        OverlayTaps.tap(activity, "sdCardBounds", 50);
        android.app.AlertDialog details;
        // The loop waits until the latest dialog exists and its content view has been set, and
        // fails after 500 rounds.
        for (int i = 0; (details = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()) == null
                || org.robolectric.Shadows.shadowOf(details).getView() == null; i++) { // the details' task is done
            assertTrue(i < 500);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ((android.widget.LinearLayout) org.robolectric.Shadows.shadowOf(details).getView()).getChildAt(1).performClick(); // browse
        org.robolectric.shadows.ShadowActivity.IntentForResult picker;
        // Results requested earlier are skipped until the request carrying REQUEST_SAF_TREE comes
        // up.
        while ((picker = screen.getNextStartedActivityForResult()).requestCode != MainActivity.REQUEST_SAF_TREE) { }
        // Answers the picker with RESULT_OK and the tree URI, as if the folder had been chosen.
        screen.receiveResult(picker.intent, MainActivity.RESULT_OK, new android.content.Intent().setData(
                android.provider.DocumentsContract.buildTreeDocumentUri(com.brivetia.skanapp.stubs.SdCardDocumentsProvider.AUTHORITY, "primary:Scans")));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The new-folder button opens the name dialog, which is the latest one read next.
        activity.mBrowseDialog.findViewById(R.id.browse_new_folder).performClick();
        android.app.AlertDialog name = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) org.robolectric.Shadows.shadowOf(name).getView()).setText("Contracts");
        name.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        android.widget.ListView list = (android.widget.ListView) activity.mBrowseDialog.findViewById(R.id.browse_list);
        // The new folder is expected as the first item once the list reloads, so the loop waits
        // until item 0 is named "Contracts".
        for (int i = 0; i < 300 && (list.getAdapter().getCount() == 0 || !"Contracts".equals(((FileNode) list.getAdapter().getItem(0)).getName())); i++) idle();
        // A click on item 0 enters "Contracts", making it the chosen folder.
        list.performItemClick(null, 0, 0); // into it
        idle();
        // The browse dialog is confirmed first, then the details dialog, which is the order in
        // which they were stacked.
        activity.mBrowseDialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        details.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The enabled flag is set after the OK is handled on the main thread, so the looper runs
        // between checks.
        for (int i = 0; i < 100 && !PreviewOverlay.isDestinationEnabled(DestinationType.SDCard); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        try {
            assertTrue(PreviewOverlay.isDestinationEnabled(DestinationType.SDCard));
            submitByTaps(activity);
            // The pattern expects exactly one delivered file, either a JPEG or a PDF, in the new
            // subfolder.
            assertTrue(waitForList(new File(folder, "Contracts")).matches("[^,]*\\.(jpg|pdf)"));
        } finally {
            // The enabled flag is static, and clearing it keeps the SD card on for no later test.
            PreviewOverlay.setDestinationEnabled(DestinationType.SDCard, false);
        }
    }

    @Test
    public void aFailedSdCardCopyIsListedWithThePendingAndSentAgain() throws Exception
    {
        // The screen starts before the service, with its camera up, so it is already there to take
        // the failure's broadcast.
        MainActivity activity = OverlayTaps.cameraUp(Robolectric.buildActivity(MainActivity.class).setup().get());
        File folder = captureForSdCard();
        // The failed copy is named after the destination type and the group's timestamp, and ends
        // in .cld.
        File failed = new File(MainActivity.getOutputDCIMFolderPerm_OT(AppSettings.FAILED_DIR), "SDCard_20261214_120000.cld");
        // The .err file next to the failed parcel shows that the engine has recorded the failure.
        assertTrue(waitFor(new File(failed.getPath() + ".err")).exists());
        waitForWarning(failed);

        OverlayTaps.tap(activity, "submitRect", 1000); // held: the pending sends
        // The held submit lists the pending sends; the failed copy must appear among them.
        assertTrue(row(listShown(), failed) >= 0);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).dismiss();

        // Once the folder exists, the retry's copy can succeed.
        folder.mkdirs();
        retryFromTheWarnings(activity, failed);
        assertTrue(waitForList(folder).matches("[^,]*\\.jpg"));
        // A successful retry removes both the failed parcel and its warning entry.
        assertFalse(failed.exists());
        assertEquals(-1, warning(failed));
    }

    /** Waits for the failed file's warning, and for its broadcast to reach the screen. */
    static void waitForWarning(File failed) throws InterruptedException
    {
        // At most 10 s for the engine to add the warning. The looper is then idled once so the
        // warning's broadcast reaches the screen.
        for (int i = 0; i < 100 && warning(failed) < 0; i++) Thread.sleep(100);
        assertTrue(warning(failed) >= 0);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    /** The list of the warnings dialog shown last, once BrowseAsyncCloudErrors has filled it. */
    static android.widget.ListView listShown() throws InterruptedException
    {
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        android.widget.ListView list = (android.widget.ListView) org.robolectric.Shadows.shadowOf(dialog).getView();
        // The adapter is filled after the dialog opens, so the loop idles the looper until the
        // adapter has rows, for at most about 5 s.
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(50);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        return list;
    }

    static int row(android.widget.ListView list, File failed)
    {
        // Rows are matched by path, like warning(), and the result is -1 when the file is not
        // listed.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((FileNode) list.getAdapter().getItem(i)).getPath().equals(failed.getPath())) return i;
        return -1;
    }

    /** The warning icon's tap lists the failed sends; the failed file's row is ticked and sent again. */
    static void retryFromTheWarnings(MainActivity activity, File failed) throws Exception
    {
        // A tap on this rectangle opens the list of failed sends.
        OverlayTaps.tap(activity, "expandRect", 50);
        android.widget.ListView list = listShown();
        // A click on the failed file's row ticks it for sending again.
        list.performItemClick(null, row(list, failed), 0);
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait ends once another dialog has replaced this one, such as the mail test's edit
        // dialog, or once the failed file is gone.
        for (int i = 0; i < 100 && dialog == org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() && failed.exists(); i++) {
            Thread.sleep(50);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
    }

    /** The stand-in desktop computer "STANDIN-PC" sharing root, with the phone on Wi-Fi "Office". */
    static com.brivetia.skanapp.network.DesktopHost startComputer(File root) throws Exception
    {
        // Scans exists before the host starts, so tests can write into it and use it as the
        // destination folder.
        new File(root, "Scans").mkdir();
        // Port 0 is passed so the host runs without a fixed port; its name is the one the settings
        // and jobs refer to.
        com.brivetia.skanapp.network.DesktopHost host = new com.brivetia.skanapp.network.DesktopHost(root, 0, "STANDIN-PC");
        host.start();
        onWifi("Office");
        return host;
    }

    /** The phone on Wi-Fi ssid. */
    static void onWifi(String ssid)
    {
        // Robolectric's NetworkInfo is given the SSID as its extra info.
        android.net.NetworkInfo wifi = org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED);
        org.robolectric.Shadows.shadowOf(wifi).setExtraInfo(ssid);
        org.robolectric.shadows.ShadowConnectivityManager cm = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class));
        // Both the per-type lookup and the network list are set, so the code finds the Wi-Fi
        // either way.
        cm.setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, wifi);
        cm.addNetwork(org.robolectric.shadows.ShadowNetwork.newInstance(1), wifi);
    }

    /** The app started on Wi-Fi Home; the phone moves to the computer's Wi-Fi Office (the system's broadcast): the scan goes there. */
    @Test
    public void pagesGoToTheComputersFolder() throws Exception
    {
        File root = java.nio.file.Files.createTempDirectory("desktop").toFile();
        com.brivetia.skanapp.network.DesktopHost host = startComputer(root);
        // The phone is moved to Home after startComputer set Office, so the engine first starts on
        // a network without the computer.
        onWifi("Home");
        CloudParcel pc = new CloudParcel(DestinationType.Computer);
        // The account pairs the Wi-Fi name with the host name given to DesktopHost.
        pc.addField(FieldType.Account, "Office,STANDIN-PC");
        pc.addField(FieldType.Folder, new File(root, "Scans").getPath());
        pc.addField(FieldType.Convert2Pdf, "true");
        pc.addField(FieldType.Enabled, "true");
        saveSettings(pc);
        // Ubuntu on too: its record in the .cg leaves the computer parcel's account alone
        CloudParcel ubuntu = new CloudParcel(DestinationType.Ubuntu);
        ubuntu.addField(FieldType.Enabled, "true");
        saveSettings(ubuntu);
        try {
            MainActivity activity = startAppWithService();
            AppSettings engine = service.get().mObserver;
            // Waits until the engine's network has started, for at most 30 s.
            for (int i = 0; i < 300 && engine.isNetworkStopped(); i++) Thread.sleep(100); // the engine's network started on Home
            onWifi("Office");
            // The screen sends the connectivity broadcast the system would send, and idling
            // delivers it so the engine reads Office.
            activity.sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            assertEquals("Office", engine.getNetworkName());
            submitByTaps(activity);
            File scans = new File(root, "Scans");
            // At most 60 s for the PDF to appear in the shared folder.
            for (int i = 0; i < 600 && !String.join(",", scans.list()).contains(".pdf"); i++) Thread.sleep(100);
            assertTrue(String.join(",", scans.list()).contains(".pdf"));
        } finally {
            // Quitting in finally stops the host even when an assertion fails.
            host.quit();
        }
    }

    @Test
    public void aComputerPicturesThumbnailIsFetched() throws Exception
    {
        File root = java.nio.file.Files.createTempDirectory("desktop").toFile();
        com.brivetia.skanapp.network.DesktopHost host = startComputer(root);
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(root, "Scans/a.jpg"))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        AppSettings.RETRY_DELAY_MS = 1000; // the watchdog's pause between passes: request, then reply
        startService();
        try {
            // Waits until the engine's network runs before connecting.
            for (int i = 0; i < 100 && service.get().mObserver.isNetworkStopped(); i++) Thread.sleep(100);
            // Connects to the host by Wi-Fi name and host name; it must return true before the job
            // can be served.
            assertTrue(service.get().GNetworkReconnect("Office", "STANDIN-PC", "", new StringBuilder()));
            StringMap job = new StringMap();
            job.put("THUMB_SIZE", "96");
            job.put("COMPUTER", "STANDIN-PC");
            // The root folder ends with a separator, with the file name given apart.
            job.put("ROOT_FOLDER", new File(root, "Scans").getPath() + File.separator);
            job.put("FILE_NAME", "a.jpg");
            AppSettings.enqueueJob(AppSettings.FLAG_4096, job);
            // The expected thumbnail is the remote picture's path mapped into the host's local
            // thumbnail folder, plus ".thumb".
            File thumb = new File(FileNode.convertRemote2LocalPath(FileNode.getThumbnailPathRemote2LocalFolder_OT("STANDIN-PC"), new File(root, "Scans/a.jpg").getPath()) + ".thumb");
            assertTrue(waitFor(thumb).exists());
        } finally {
            host.quit();
        }
    }

    @Test
    public void pagesAreMailedAsAttachments() throws Exception
    {
        CloudParcel email = startMail();
        email.addField(FieldType.Enabled, "true");
        saveSettings(email);
        submitByTaps();
        // Waits up to 30 s for one mail.
        assertTrue(mail.waitForIncomingEmail(30000, 1));
        MimeMessage received = mail.getReceivedMessages()[0];
        assertEquals("Scan", received.getSubject());
        MimeMultipart parts = (MimeMultipart) received.getContent();
        boolean attached = false;
        // Any body part with a file name counts as an attachment.
        for (int i = 0; i < parts.getCount(); i++) attached |= parts.getBodyPart(i).getFileName() != null;
        assertTrue(attached);
    }

    /** The screen's thread runs on a while. */
    static void idle() throws InterruptedException
    {
        // The sleep lets the engine's threads run before 20 ms of the main looper's queue is run.
        Thread.sleep(20);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** A voice note recorded by the mic taps and kept; the scan submitted by taps: the phone and the mail get the note. */
    @Test
    public void aVoiceNoteGoesWithTheScanToThePhoneAndTheMail() throws Exception
    {
        CloudParcel email = startMail();
        email.addField(FieldType.Enabled, "true");
        email.addField(FieldType.IncludeVoiceMail, "true");
        saveSettings(email);
        CloudParcel phone = phoneFolder("Notes");
        phone.addField(FieldType.IncludeVoiceMail, "true");
        saveSettings(phone);
        MainActivity activity = startAppWithService();
        // Granting the permission before the tap means recording starts without a prompt.
        org.robolectric.Shadows.shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO); // allowed earlier
        OverlayTaps.tap(activity, "micRect", 50);
        // The recorder's path is set when recording starts, so the loop waits for it before
        // writing the file.
        for (int i = 0; i < 300 && activity.mAudioRecorderPath == null; i++) idle();
        java.nio.file.Files.write(new File(activity.mAudioRecorderPath).toPath(), new byte[] {1, 2, 3}); // Robolectric's recorder writes no file
        // The second tap stops recording and keeps the note.
        OverlayTaps.tap(activity, "micRect", 50);
        for (int i = 0; i < 300 && !activity.mPreview.isAudioReady(); i++) idle();
        assertTrue(activity.mPreview.isAudioReady());
        submitByTaps(activity);
        assertFalse(activity.mPreview.isAudioReady()); // the note went with the scan
        // The "x" default differs from the expected value, so the assertion shows the stored path
        // was set to an empty string rather than left unset.
        assertEquals("", activity.getSharedPrefs().getString("AudioClipPath", "x"));
        File folder = new File(MainActivity.getOutputPictureFolderPerm_OT(AppSettings.STORAGE_DIR_NAME), "Notes");
        // At most 60 s for the note's .3gp file in the phone folder.
        for (int i = 0; i < 600 && (folder.list() == null || !String.join(",", folder.list()).contains(".3gp")); i++) Thread.sleep(100);
        assertTrue(String.join(",", folder.list()), String.join(",", folder.list()).contains(".3gp"));
        assertTrue(mail.waitForIncomingEmail(30000, 1));
        MimeMultipart parts = (MimeMultipart) mail.getReceivedMessages()[0].getContent();
        boolean note = false;
        // String.valueOf turns a part without a file name into "null", which never ends in ".3gp".
        for (int i = 0; i < parts.getCount(); i++) note |= String.valueOf(parts.getBodyPart(i).getFileName()).endsWith(".3gp");
        assertTrue(note);
    }

    /** Two pages taken by the shutter, the first set to grey and the second to black-and-white in the review, submitted: the PDF keeps each page's mode (the grey one as the engine's grey step writes it: an 8-bit JPEG). */
    @Test
    public void aGreyPageArrivesGreyAndABlackAndWhiteOneInOneBit() throws Exception
    {
        CloudParcel phone = phoneFolder("Modes");
        phone.addField(FieldType.Convert2Pdf, "true");
        saveSettings(phone);
        MainActivity activity = startAppWithService();
        for (int n = 1; n <= 2; n++) {
            Thread.sleep(850); // the overlay takes no picture within 800 ms of the last
            OverlayTaps.tap(activity, "captureRect", 50);
            // The next picture must wait until the page is counted and the preview is no longer
            // busy.
            for (int i = 0; i < 300 && (activity.mPreview.getPageCount() < n || activity.mPreview.isBusy()); i++) idle();
        }
        OverlayTaps.tap(activity, "previewRect", 50); // the review, at the last page
        OverlayTaps.tap(activity, "bounds9Rect", 50); // black-and-white
        OverlayTaps.tap(activity, "bounds1Rect", 50); // the page before
        OverlayTaps.tap(activity, "bounds8Rect", 50); // grey
        OverlayTaps.tap(activity, "backRect", 50); // the camera again
        OverlayTaps.tap(activity, "submitRect", 50);
        for (int i = 0; i < 300 && activity.mPreview.getPageCount() > 0; i++) idle();
        File folder = new File(MainActivity.getOutputPictureFolderPerm_OT(AppSettings.STORAGE_DIR_NAME), "Modes");
        File[] pdf = null;
        for (int i = 0; i < 600 && ((pdf = folder.listFiles((d, n) -> n.endsWith(".pdf"))) == null || pdf.length == 0); i++) Thread.sleep(100);
        // pdfimages must be on the PATH. Its -list output has two header lines, then one line for
        // each image.
        Process list = new ProcessBuilder("pdfimages", "-list", pdf[0].getPath()).redirectErrorStream(true).start();
        String[] images = new String(list.getInputStream().readAllBytes()).split("\n");
        assertEquals(String.join("\n", images), 4, images.length); // two header lines, a line a page
        // The columns are page, number, type, width, height, colour, components, bits and
        // encoding. Page 1 must be an 8-bit JPEG of any colour.
        assertTrue(images[2], images[2].matches("\\s*1\\s+\\d+\\s+image\\s+\\d+\\s+\\d+\\s+\\w+\\s+\\d\\s+8\\s+jpeg.*"));
        // Page 2 must be gray with one component and one bit.
        assertTrue(images[3], images[3].matches("\\s*2\\s+\\d+\\s+image\\s+\\d+\\s+\\d+\\s+gray\\s+1\\s+1\\s.*"));
    }

    /** TLS, a subject and a largest mail of 1 MB set in the e-mail details; two noise pages taken and submitted by taps: two mails over TLS, numbered. */
    @Test
    public void pagesOverTheSizeLimitGoAsSeveralMails() throws Exception
    {
        java.security.Security.removeProvider("Conscrypt"); // Robolectric's TLS provider refuses the ciphers GreenMail offers; the JDK's serves
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
        tls.init(null, new javax.net.ssl.TrustManager[] {new javax.net.ssl.X509TrustManager() { // trusts GreenMail's certificate
            public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String auth) { }
            public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String auth) { }
            public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
        }}, null);
        // It is installed as the default, so sockets opened without their own context use this
        // trust manager.
        javax.net.ssl.SSLContext.setDefault(tls);
        saveSettings(startMail(ServerSetup.PROTOCOL_SMTPS)); // the account; TLS, subject and size set below
        MainActivity activity = startAppWithService();
        android.view.ViewGroup form = emailDetails(activity);
        ((android.widget.CheckBox) form.getChildAt(5)).setChecked(true);
        ((android.widget.Spinner) form.getChildAt(7)).setSelection(SecurityType.TLS.getValue());
        ((android.widget.EditText) form.getChildAt(8)).setText("Scan");
        ((android.widget.EditText) form.getChildAt(9)).setText("1"); // 1 MB: each noise page fits, two do not
        // Confirming the details saves the values typed into the form.
        CameraScreenTest.settingsOf("Email").getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 300 && !PreviewOverlay.isDestinationEnabled(DestinationType.Email); i++) idle();
        // Seed 1 makes the noise, and so its JPEG size, the same on every run.
        java.util.Random random = new java.util.Random(1);
        Bitmap noise = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888); // the page the engine cuts out of it: about 0.8 MB
        // Opaque random colours compress poorly, which keeps each page near the size given below.
        for (int y = 0; y < 1000; y++) for (int x = 0; x < 1000; x++) noise.setPixel(x, y, 0xff000000 | random.nextInt(0x1000000));
        File jpeg = File.createTempFile("noise", ".jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            noise.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // From here on the camera returns the noise picture instead of the white page.
        System.setProperty("skanapp.camera.jpeg", jpeg.getPath());
        for (int n = 1; n <= 2; n++) {
            Thread.sleep(850); // the overlay takes no picture within 800 ms of the last
            OverlayTaps.tap(activity, "captureRect", 50);
            for (int i = 0; i < 300 && (activity.mPreview.getPageCount() < n || activity.mPreview.isBusy()); i++) idle();
        }
        OverlayTaps.tap(activity, "submitRect", 50);
        for (int i = 0; i < 300 && activity.mPreview.getPageCount() > 0; i++) idle(); // the submit runs through the screen's thread
        // Waits up to 90 s, since the two mails go one after another over TLS.
        assertTrue(mail.waitForIncomingEmail(90000, 2));
        // A TreeSet sorts the subjects, so the order in which the mails arrive does not matter.
        java.util.Set<String> subjects = new java.util.TreeSet<>();
        for (MimeMessage m : mail.getReceivedMessages()) subjects.add(m.getSubject());
        assertEquals("[Scan - 1, Scan - 2]", subjects.toString());
    }

    /** The e-mail details' Test button: the engine's report of a wrong port shows; with the port corrected the test mail arrives. */
    @Test
    public void theEmailDetailsTestButtonReportsAWrongPortAndSendsATestMail() throws Exception
    {
        CloudParcel email = startMail();
        // setField replaces the working port that startMail put in the parcel.
        email.setField(FieldType.SmtpPort, "9"); // nothing listens there
        saveSettings(email);
        MainActivity activity = startAppWithService();
        android.view.ViewGroup form = emailDetails(activity);
        ((android.widget.EditText) form.getChildAt(8)).setText("SMTP test");
        // Child 10 is the Test button, which sends through the engine with the form's values.
        form.getChildAt(10).performClick();
        // The failure toast's text starts with this string; at most 500 rounds of idle.
        for (int i = 0; i < 500 && !String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).startsWith(MainActivity.getString("smtp_connection_failed")); i++) idle();
        assertTrue(String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()).startsWith(MainActivity.getString("smtp_connection_failed")));
        ((android.widget.EditText) form.getChildAt(4)).setText(String.valueOf(port()));
        form.getChildAt(10).performClick();
        assertTrue(mail.waitForIncomingEmail(30000, 1));
        assertEquals("SMTP test", mail.getReceivedMessages()[0].getSubject());
        // The success toast can follow the mail's arrival, so the loop keeps idling until it
        // shows.
        for (int i = 0; i < 300 && !MainActivity.getString("smtp_test_sent").equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); i++) idle();
        assertEquals(MainActivity.getString("smtp_test_sent"), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /** A mail to a bad address, through a wrong port, fails; the port corrected in the e-mail details, the address in the retry: it arrives. */
    @Test
    public void aMailToABadAddressIsListedAndSentAgainToTheEditedOneThroughTheCorrectedPort() throws Exception
    {
        CloudParcel email = startMail();
        // Without an "@" the address makes the send fail, on top of the wrong port.
        email.setField(FieldType.EmailTo, "office localhost");
        email.setField(FieldType.SmtpPort, "9"); // nothing listens there
        saveSettings(email);
        MainActivity activity = startApp((CloudTransfer) null); // its start-up task shows the e-mail icon
        // The group is written before the service starts, so the engine sends it at once and
        // fails.
        writeCapture("2~1");
        startService();
        File failed = new File(MainActivity.getOutputDCIMFolderPerm_OT(AppSettings.FAILED_DIR), "Email_20261214_120000.cld");
        assertTrue(waitFor(new File(failed.getPath() + ".err")).exists());
        waitForWarning(failed);

        android.view.ViewGroup details = emailDetails(activity);
        ((android.widget.EditText) details.getChildAt(4)).setText(String.valueOf(port()));
        CameraScreenTest.settingsOf("Email").getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until the saved e-mail settings show the corrected port, so the retry uses it.
        for (int i = 0; i < 300 && !String.valueOf(port()).equals(MainActivity.getSettingsPerm_OT(DestinationType.Email).getField(FieldType.SmtpPort)); i++) idle();
        retryFromTheWarnings(activity, failed);
        // After the retry an edit dialog opens for the failed mail; child 0 of its form is the
        // address.
        android.app.AlertDialog edit = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        android.widget.LinearLayout form = (android.widget.LinearLayout) org.robolectric.Shadows.shadowOf(edit).getView();
        ((android.widget.EditText) form.getChildAt(0)).setText("office@localhost");
        edit.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 300 && mail.getReceivedMessages().length == 0; i++) {
            Thread.sleep(100);
            org.robolectric.shadows.ShadowLooper.idleMainLooper(); // the screen's thread runs on
        }
        // The recipient shows that the retry used the edited address.
        assertEquals("office@localhost", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());
        assertFalse(failed.exists());
        assertEquals(-1, warning(failed));
    }

    @Test
    public void pendingParcelsAreCountedPerDestination() throws Exception
    {
        saveSettings(startMail());
        AppSettings.ONLINE_PROBE_PORT = 9; // offline: nothing listens there, so the mails wait
        // The array is indexed by destination type value, and the receiver keeps the last count
        // reported for each type.
        final int[] counts = new int[300];
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
                .registerReceiver(new android.content.BroadcastReceiver() {
                    public void onReceive(android.content.Context c, android.content.Intent i) {
                        // Only pending-count reports are kept, and the destination type in each
                        // report picks the slot.
                        if (i.getIntExtra(SharedCommands.COMMAND, 0) == SharedCommands.CMD_PENDING_DESTINATION_COUNT)
                            counts[i.getIntExtra(SharedCommands.DESTINATION_TYPE_DATA, 0)] = i.getIntExtra(SharedCommands.RESULT, -1);
                    }
                }, new android.content.IntentFilter(SharedCommands.FILTER));
        // The group is written before the service starts, and since the probe finds no listener,
        // the Email parcel waits in the cloud folder.
        writeCapture("2~1");
        startService();
        // The parcel exists once the engine has split the group into this destination's pending
        // file.
        File parcel = waitFor(new File(MainActivity.getOutputDCIMFolderPerm_OT(AppSettings.CLOUD_DIR), "Email_20261214_120000.cld"));
        assertTrue(parcel.exists());
        // Asks the engine to report Email's pending count; idling delivers the local broadcast to
        // the receiver.
        service.get().mObserver.updateDestination(DestinationType.Email);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals(1, counts[DestinationType.Email.getValue()]);
    }

    @Test
    public void lowDiskSpaceIsReported() throws Exception
    {
        File content = new File(MainActivity.getOutputDCIMFolderPerm_OT(AppSettings.CONTENT_DIR));
        try (java.io.RandomAccessFile big = new java.io.RandomAccessFile(new File(content, "big.3gp"), "rw")) {
            // Setting the length makes the file need more than the free space plus 1 GiB (1L <<
            // 30), while writing nothing.
            big.setLength(content.getUsableSpace() + (1L << 30)); // sparse: more than the disk has free
        }
        // The flag is static and is reset here, so the assertion below shows this run set it.
        Preview.lowDiskSpace = false;
        startService();
        // At most 10 s for the engine to check the space.
        for (int i = 0; i < 100 && !Preview.lowDiskSpace; i++) Thread.sleep(100);
        assertTrue(Preview.lowDiskSpace);
        // The space the engine says it needs must be larger than the free space it measured.
        assertTrue(Preview.requiredSpaceMb > Preview.freeSpaceMb);
    }
}
