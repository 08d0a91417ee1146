/*
 * Points Robolectric's external storage root and public directory at the parent of the DCIM
 * folder, then empties FileProvider's static root cache; call it before anything builds a content
 * Uri for a file.
 */
package com.brivetia.skanapp;

import android.os.Environment;

import androidx.core.content.FileProvider;

import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.Map;

/**
 * Lays out this test's storage as on a device: DCIM and Pictures under the external storage root,
 * which the FileProvider's external-path serves (its root cache is cleared, as each test has its own).
 */
final class DeviceStorage
{
    static void setUp() throws Exception
    {
        Path ext = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath();
        ShadowEnvironment.setExternalStorageDirectory(ext);
        ShadowEnvironment.setExternalStoragePublicDirectory(ext);
        // sCache is private and static, so it is read with a null receiver; a path strategy cached
        // before the roots moved would keep resolving against the old directories.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
