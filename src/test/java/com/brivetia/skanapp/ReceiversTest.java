/*
 * Starts MainActivity and sends system broadcasts for media mount and unmount and Bluetooth
 * connection. Each send is followed by an idle of the main looper, and then the statics that the
 * activity's receivers set are checked. A CloudTransfer's OCR status broadcast must surface as a
 * toast. The last test opens the file browser from the phone's details and checks that a file
 * created in the browsed folder appears in the list without any further tap.
 */
package com.brivetia.skanapp;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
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
        // The card's id is the last path segment of the mounted volume's URI.
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/1234-ABCD")));
        idle();
        assertEquals("1234-ABCD", MainActivity.mSDCardId);
        // another volume going away keeps the card
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///storage/9999-0000")));
        idle();
        assertEquals("1234-ABCD", MainActivity.mSDCardId);
        // Unmounting the card's own volume clears the id to an empty string, not null.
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
        // The service is only built, not created; broadcastOCRStatus alone is enough for the
        // activity to show the status text as a toast.
        Robolectric.buildService(CloudTransfer.class).get().broadcastOCRStatus(1, "OCR done");
        idle();
        assertEquals("OCR done", ShadowToast.getTextOfLatestToast());
    }

    /** The phone's details, held on its icon, browse: the browser on SkanAppStorage, as no folder is set. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFileMadeInTheBrowsedFolderShowsInTheList() throws Exception
    {
        MainActivity activity = CameraScreenTest.startApp(null);
        File dir = new File(MainActivity.getOutputPictureFolderPerm_OT("SkanAppStorage"));
        OverlayTaps.tap(activity, "autoToggleRect", 50); // shows the destination icons
        // Held for 1000 ms, the phone icon opens its details rather than toggling the destination.
        OverlayTaps.tap(activity, "smartphoneBounds", 1000);
        AlertDialog details;
        // Polls up to 500 rounds of 20 ms for a details dialog whose custom view is set. Failing
        // the assertion ends the wait.
        for (int i = 0; (details = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog()) == null || shadowOf(details).getView() == null; i++) {
            assertTrue(i < 500); // the details' task is done
            Thread.sleep(20);
            idle();
        }
        ((LinearLayout) shadowOf(details).getView()).getChildAt(1).performClick(); // browse
        idle();
        assertEquals(dir.getPath(), activity.mBrowsePath);
        // The browsed folder starts out with no files in the list.
        assertEquals(0, activity.mFilesAdapter.getCount());
        new File(dir, "new.pdf").createNewFile();
        // Polls up to 5 seconds for the list to refresh on its own after the file is created.
        for (int i = 0; i < 100 && activity.mFilesAdapter.getCount() == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("new.pdf", activity.mFilesAdapter.getItem(0).getName());
    }
}
