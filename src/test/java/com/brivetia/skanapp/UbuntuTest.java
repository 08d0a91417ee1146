package com.brivetia.skanapp;

import android.os.Looper;

import com.brivetia.skanapp.stubs.UbuntuServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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
        server = new UbuntuServerStub(0, tmp.newFolder("server"), "admin", "secret");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showUbuntuConfig();
    }

    @After
    public void tearDown()
    {
        server.stop();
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
        assertTrue(done.call());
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
    public void wrongPasswordIsRefused() throws Exception
    {
        activity.ubuntuLogin(dbInfo(), "eng", "admin", "wrong");
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("invalid user name or password", ShadowToast.getTextOfLatestToast().trim());
        assertNull(activity.ubuntuDbInfo);
    }
}
