package com.brivetia.skanapp;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The receivers MainActivity registers as it runs, and the "SkanApp.FILTER" local broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest
{
    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sdCardAndBluetoothEventsReachTheActivity()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/1234-ABCD")));
        idle();
        assertEquals("1234-ABCD", MainActivity.mSDCardId);
        // another volume going away keeps the card
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///storage/9999-0000")));
        idle();
        assertEquals("1234-ABCD", MainActivity.mSDCardId);
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///storage/1234-ABCD")));
        idle();
        assertEquals("", MainActivity.mSDCardId);

        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        idle();
        assertTrue(MainActivity.isBluetoothConnected);
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        idle();
        assertFalse(MainActivity.isBluetoothConnected);
    }

    @Test
    public void localCommandBroadcastIsHandled()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent i = new Intent(SharedCommands.FILTER);
        i.putExtra(SharedCommands.COMMAND, SharedCommands.CMD_OCR_STATUS);
        i.putExtra(SharedCommands.MSG, "OCR done");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(i);
        idle();
        assertEquals("OCR done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFileMadeInTheBrowsedFolderShowsInTheList() throws Exception
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File dir = new File(MainActivity.getOutputPictureFolderPerm_OT("SkanAppStorage"));
        activity.showBrowser_MT(dir.getPath(), false, false);
        idle();
        assertEquals(0, activity.mFilesAdapter.getCount());
        new File(dir, "new.pdf").createNewFile();
        for (int i = 0; i < 100 && activity.mFilesAdapter.getCount() == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("new.pdf", activity.mFilesAdapter.getItem(0).getName());
    }
}
