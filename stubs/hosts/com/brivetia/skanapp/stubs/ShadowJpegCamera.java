package com.brivetia.skanapp.stubs;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stands in for the phone's camera (android.hardware.Camera) under Robolectric, whose own camera
 * takes empty pictures: takePicture hands the JPEG callback the bytes of the JPEG file named by the
 * system property skanapp.camera.jpeg. Registered in src/test/resources/robolectric.properties.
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
}
