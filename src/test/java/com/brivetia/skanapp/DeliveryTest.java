package com.brivetia.skanapp;

import android.graphics.Bitmap;
import android.graphics.Color;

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
 * Closed capture groups, as the capture leaves them in SkanApp/PendingRaw, delivered by the
 * CloudTransfer service's engine.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeliveryTest
{
    private ServiceController<CloudTransfer> service;

    @After
    public void stop()
    {
        if (service != null) service.destroy();
    }

    static void saveSettings(CloudParcel cp) throws Exception
    {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(MainActivity.getOutputConfigFilePerm_OT(cp.getType())))) {
            out.writeObject(cp);
        }
    }

    /** One raw page of group 1 and its .cg file naming the destinations ("type~flags" records). */
    static void writeCapture(String destinations) throws Exception
    {
        String raw = MainActivity.getOutputDCIMFolderPerm_OT(AppSettings.PENDING_RAW_DIR);
        Bitmap page = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(new File(raw, "20261214_120000.raw1Z1Z1Z0Z64Z64Z0Z0Z64Z0Z64Z0Z64Z64ZSZFZF"))) {
            page.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        try (FileOutputStream out = new FileOutputStream(new File(raw, "1.cg"))) {
            out.write(("p1|20~20261214_120000^" + destinations).getBytes());
        }
    }

    static File waitFor(File file) throws InterruptedException
    {
        for (int i = 0; i < 300 && !file.exists(); i++) Thread.sleep(100);
        return file;
    }

    void startService()
    {
        service = Robolectric.buildService(CloudTransfer.class).create();
    }

    @Test
    public void pagesGoToThePhoneFolder() throws Exception
    {
        CloudParcel phone = new CloudParcel(DestinationType.Smartphone);
        phone.addField(FieldType.Folder, "Scans");
        saveSettings(phone);
        writeCapture("1~1");
        startService();
        File folder = new File(MainActivity.getOutputPictureFolderPerm_OT(AppSettings.STORAGE_DIR_NAME), "Scans");
        for (int i = 0; i < 300 && (folder.list() == null || folder.list().length == 0); i++) Thread.sleep(100);
        String[] delivered = folder.list();
        assertNotNull(delivered);
        assertEquals(1, delivered.length);
        assertTrue(delivered[0].endsWith(".jpg"));
    }
}
