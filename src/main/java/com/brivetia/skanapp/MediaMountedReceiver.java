/*
 * Turns four system broadcasts into calls on an optional callback. Media mount and unmount update
 * the shared MainActivity.mSDCardId from the last segment of the intent's data URI and report that
 * segment with the URI scheme and a mounted flag. Bluetooth ACL connect and disconnect report only
 * a connected flag. Errors while reading the URI are logged and skip the callback.
 */
package com.brivetia.skanapp;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class MediaMountedReceiver extends BroadcastReceiver {
    private static String TAG = "MediaMountedReceiver";
    private IMediaMountedCallback mCallback = null;
    public void setCallback(IMediaMountedCallback callback) { mCallback = callback; }
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            try {
                Uri data = intent.getData();
                // The id is stored before the callback runs, so the callback can already read it.
                MainActivity.mSDCardId = data.getLastPathSegment();
                Log.e(TAG, String.format("Mounted: %s Scheme:%s", MainActivity.mSDCardId, data.getScheme()));
                if(mCallback != null) mCallback.onMountedEvent(data.getLastPathSegment(), data.getScheme(), true);
            }
            catch (Exception ex) {
                Log.e(TAG, String.format("onReceive. Ex:%s", ex.getMessage()));
            }
        }
        else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
            try {
                Uri data = intent.getData();
                Log.e(TAG, String.format("Unmounted: %s Scheme:%s", data.getLastPathSegment(), data.getScheme()));
                // Clears the stored id only when the unmounted volume is the recorded one, so
                // unmounting another volume leaves it in place.
                if(MainActivity.mSDCardId.equals(data.getLastPathSegment())) MainActivity.mSDCardId = "";
                if(mCallback != null) mCallback.onMountedEvent(data.getLastPathSegment(), data.getScheme(), false);
            }
            catch (Exception ex) {
                Log.e(TAG, String.format("onReceive. Ex:%s", ex.getMessage()));
            }
        }
        else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            if(mCallback != null) mCallback.onBluetoothEvent(true);
        }
        else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            if (mCallback != null) mCallback.onBluetoothEvent(false);
        }
    }
}
