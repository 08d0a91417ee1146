package com.brivetia.skanapp;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera screen from MainActivity: its Preview, the PreviewOverlay and the camera stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraScreenTest
{
    private MainActivity activity;
    private File jpeg;

    @Before
    public void startCamera() throws Exception
    {
        BufferedImage page = new BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB);
        page.getGraphics().fillRect(20, 20, 260, 360);
        jpeg = File.createTempFile("page", ".jpg");
        ImageIO.write(page, "jpg", jpeg);
        System.setProperty("skanapp.camera.jpeg", jpeg.getPath());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SurfaceView surface = (SurfaceView) activity.mPreview.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
    }

    private void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception
    {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void captureTapSavesThePageIntoThePendingGroup() throws Exception
    {
        assertTrue(activity.mPreview.getPreviewOverlay().requestCapture(true, true, false));
        waitFor(() -> activity.mPreview.getPageCount() == 1 && !activity.mPreview.isBusy());
        File raw = new File(activity.mPreview.getLastPicturePath());
        assertEquals("SkanApp/PendingRaw", raw.getParentFile().getParentFile().getName() + "/" + raw.getParentFile().getName());
        // timestamp (19 characters), group 1, then the processing fields after ".raw"
        assertTrue(raw.getName(), raw.getName().matches("\\d{8}_\\d{6}_\\d{3}1Z\\.raw0Z1Z.*ZSZFZF"));
        assertArrayEquals(Files.readAllBytes(jpeg.toPath()), Files.readAllBytes(raw.toPath()));
    }
}
