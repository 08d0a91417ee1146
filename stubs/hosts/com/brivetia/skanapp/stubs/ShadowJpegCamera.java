package com.brivetia.skanapp.stubs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Stands in for the phone's camera (android.hardware.Camera) under Robolectric, whose own camera
 * takes empty pictures: takePicture hands the JPEG callback the bytes of the JPEG file named by the
 * system property skanapp.camera.jpeg, and startPreview hands the preview callback one frame of
 * that picture (NV21 at the preview size: its luminance, then neutral colour). Registered in
 * src/test/resources/robolectric.properties.
 */
@Implements(Camera.class)
public class ShadowJpegCamera extends ShadowCamera {
    public static final String JPEG_FILE_SETTING = "skanapp.camera.jpeg";

    @RealObject
    private Camera camera;

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        byte[] data;
        try {
            data = Files.readAllBytes(Paths.get(System.getProperty(JPEG_FILE_SETTING)));
        } catch (IOException | NullPointerException e) {
            throw new RuntimeException("No JPEG file in the setting " + JPEG_FILE_SETTING, e);
        }
        if (shutter != null) shutter.onShutter();
        if (raw != null) raw.onPictureTaken(null, camera);
        if (jpeg != null) jpeg.onPictureTaken(data, camera);
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        final Bitmap picture = System.getProperty(JPEG_FILE_SETTING) == null ? null : BitmapFactory.decodeFile(System.getProperty(JPEG_FILE_SETTING));
        if (picture == null) return;
        Camera.Size size = camera.getParameters().getPreviewSize();
        Bitmap scaled = Bitmap.createScaledBitmap(picture, size.width, size.height, true);
        final byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++) {
                int c = scaled.getPixel(x, y);
                frame[y * size.width + x] = (byte) ((299 * Color.red(c) + 587 * Color.green(c) + 114 * Color.blue(c)) / 1000);
            }
        new Handler(Looper.getMainLooper()).post(() -> invokePreviewCallback(frame));
    }
}
