package com.brivetia.skanapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.ProgressBar;

import com.brivetia.skanapp.network.DesktopHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Random;

/**
 * The computer destination's jobs, from their tasks, against the stand-in desktop host.
 */
@RunWith(RobolectricTestRunner.class)
public class ComputerJobsTest
{
    private static final String PC = "STANDIN-PC";
    private File mRoot;
    private DesktopHost mHost;
    private MainActivity mActivity;
    private CloudTransfer mService;
    private ProgressBar mPB;

    @Before
    public void setUp() throws Exception
    {
        mRoot = Files.createTempDirectory("desktop").toFile();
        new File(mRoot, "Scans").mkdir();
        mHost = new DesktopHost(mRoot, 0, PC);
        mHost.start();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CloudTransfer.class),
                Robolectric.setupService(CloudTransfer.class).onBind(null));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        mService = mActivity.mCloudTransferService;
        mPB = new ProgressBar(mActivity);
    }

    @After
    public void tearDown() throws Exception
    {
        mService.getGNetwork().quit();
        mHost.quit();
    }

    private static void await(AsyncTask<?, ?, ?> task) throws Exception
    {
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    private void connect()
    {
        assertTrue(mService.GNetworkReconnect("", PC, "127.0.0.1 " + mHost.getPort(), new StringBuilder()));
    }

    private FileNode computer()
    {
        FileNode node = new FileNode(PC, "", FileNodeType.Computer, null);
        node.NETWORK = "";
        node.COMPUTER = PC;
        return node;
    }

    @Test
    public void reconnectsToTheComputerItHeardAndShowsTheConnection() throws Exception
    {
        CloudParcel cp = new CloudParcel(DestinationType.Computer);
        cp.setField(FieldType.Account, mService.getGNetwork().getWifiName() + "," + PC);
        mActivity.saveSettingsPerm_OT(cp);
        cp.setField(FieldType.Enabled, "true");
        mActivity.saveSettingsPerm_OT(cp);
        mActivity.mPreview.onHostConnectionChanged(false, 0);
        // the network changing starts the reconnect (BroadcastManager -> ReconnectAsync)
        mActivity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        for (int i = 0; i < 250 && !mService.isHostConnected("", PC); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(mService.isHostConnected("", PC));
        assertEquals(1, mService.getActiveConnectionCount());
        for (int i = 0; i < 100 && computerCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.DELAY_SOUND_MSEC));
        }
        assertEquals(1, computerCount());
    }

    private static int computerCount() throws Exception
    {
        Field count = PreviewOverlay.class.getDeclaredField("computerCount");
        count.setAccessible(true);
        return count.getInt(null);
    }


    @Test
    public void browsesTheComputersDrivesAndFoldersIntoTheBrowser() throws Exception
    {
        Files.write(new File(mRoot, "Scans/a.pdf").toPath(), new byte[] {1});
        new File(mRoot, "Scans/Old").mkdir();
        connect();
        FilesAdapter fa = new FilesAdapter(mActivity, 64, 0, new ArrayList<FileNode>(), false);
        await(new BrowseAsyncComputer("," + PC + ",", fa, null, "", 1, false, mPB, computer(), FileNodeType.Drive, mService, mActivity).execute());
        assertEquals(1, fa.getCount());
        FileNode drive = fa.getItem(0);
        assertEquals(mRoot.getPath(), drive.getPath());

        String folder = new File(mRoot, "Scans").getPath();
        await(new BrowseAsyncComputer("," + PC + "," + folder, fa, null, "", 2, false, mPB, drive, FileNodeType.Folder, mService, mActivity).execute());
        assertEquals(2, fa.getCount());
        assertEquals("Old", fa.getItem(0).getName());
        assertEquals(FileNodeType.Folder, fa.getItem(0).getNodeType());
        assertEquals(folder + File.separator + "a.pdf", fa.getItem(1).getPath());
    }

    @Test
    public void aFolderTheComputerLacksShowsItsErrorReply() throws Exception
    {
        connect();
        FilesAdapter fa = new FilesAdapter(mActivity, 64, 0, new ArrayList<FileNode>(), false);
        await(new BrowseAsyncComputer("," + PC + ",/gone", fa, null, "", 2, false, mPB, computer(), FileNodeType.Folder, mService, mActivity).execute());
        assertEquals(0, fa.getCount());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("no such folder"));
    }

    @Test
    public void createsAFolderOnTheComputer() throws Exception
    {
        connect();
        FilesAdapter fa = new FilesAdapter(mActivity, 64, 0, new ArrayList<FileNode>(), false);
        await(new CreateFolderAsyncComputer("," + PC + "," + new File(mRoot, "Scans").getPath(), "May", fa, null, mPB, mService, mActivity).execute());
        assertTrue(new File(mRoot, "Scans/May").isDirectory());
        assertEquals("May", fa.getItem(0).getName());
    }

    @Test
    public void downloadsComputerFilesToThePhoneAndOpensOne() throws Exception
    {
        byte[] big = new byte[600000];
        new Random(5).nextBytes(big);
        File remote = new File(mRoot, "Scans/big.pdf");
        Files.write(remote.toPath(), big);
        connect();
        FileNode node = new FileNode("big.pdf", remote.getPath(), FileNodeType.File, null);
        node.NETWORK = "";
        node.COMPUTER = PC;
        File phone = Files.createTempDirectory("phone").toFile();
        ArrayList<FileNode> nodes = new ArrayList<FileNode>();
        nodes.add(node);
        await(new DownloadAsyncComputer(nodes, phone.getPath(), false, mPB, mService, mActivity).execute());
        assertArrayEquals(big, Files.readAllBytes(new File(phone, "big.pdf").toPath()));

        File open = Environment.getExternalStorageDirectory();
        await(new DownloadAsyncComputerOpen(node, open.getPath(), false, mPB, mService, mActivity).execute());
        assertArrayEquals(big, Files.readAllBytes(new File(open, "big.pdf").toPath()));
        Intent view = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
    }

    @Test
    public void sendsAScanFileToTheParcelsFolderOnTheComputer() throws Exception
    {
        byte[] scan = new byte[700000];
        new Random(7).nextBytes(scan);
        File local = new File(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"), "scan.pdf");
        Files.write(local.toPath(), scan);
        String remote = new File(mRoot, "Scans/scan.pdf").getPath();
        StringBuilder err = new StringBuilder();
        assertEquals(remote, mService.getGNetwork().uploadFile("", PC, "127.0.0.1 " + mHost.getPort(), remote, local.getPath(), err));
        assertArrayEquals(scan, Files.readAllBytes(new File(remote).toPath()));
    }
}
