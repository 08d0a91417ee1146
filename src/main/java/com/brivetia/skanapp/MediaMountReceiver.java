/*
 * Turns system broadcasts into StorageListener callbacks. A media mount or unmount is reduced to
 * the data URI's last path segment and scheme, and a Bluetooth ACL connect or disconnect becomes a
 * boolean. It also keeps the shared static MainActivity.mountedVolume in step, setting it on mount
 * and clearing it only when that same volume unmounts. Without a listener, only the static field
 * and the log change.
 */
package com.brivetia.skanapp;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

// Purpose of this broadcast receiver is to find out if new Media or such gets mounted
//  if an external storage gets removed and then connected again, it will invoke this as well.
//  It also reports Bluetooth devices connecting and disconnecting.
public class MediaMountReceiver extends BroadcastReceiver {
    /**
     * Stays null until setListener is called, and every callback checks for it first.
     */
    private StorageListener listener = null;
    private static String TAG="MediaMountedReceiver";

    public void setListener(StorageListener l){
        this.listener = l;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
            try {
                Uri uri = intent.getData();
                // Written before the listener runs, so a listener reading
                // MainActivity.mountedVolume already sees the new volume.
                MainActivity.mountedVolume = uri.getLastPathSegment();
                Log.e(TAG, String.format("Mounted: %s Scheme:%s", MainActivity.mountedVolume, uri.getScheme()));
                if (listener != null) {
                    listener.onMediaMountChanged(uri.getLastPathSegment(), uri.getScheme(), true);
                }
            } catch (Exception ex) {
                // Reached when the intent has no data URI or the listener throws; the error is
                // only logged and the listener is not told.
                Log.e(TAG, String.format("onReceive. Ex:%s", ex.getMessage()));
            }
        }else if(action.equals(Intent.ACTION_MEDIA_UNMOUNTED)){
            try {
                Uri uri = intent.getData();
                Log.e(TAG, String.format("Unmounted: %s Scheme:%s", uri.getLastPathSegment(), uri.getScheme()));
                // Clears the field only for a matching segment: with "A1B2" mounted, an unmount of
                // "C3D4" leaves "A1B2" in place.
                if(MainActivity.mountedVolume.equals(uri.getLastPathSegment())){
                    MainActivity.mountedVolume = "";
                }
                if (listener != null) {
                    listener.onMediaMountChanged(uri.getLastPathSegment(), uri.getScheme(), false);
                }
            } catch (Exception ex) {
                Log.e(TAG, String.format("onReceive. Ex:%s", ex.getMessage()));
            }
        }else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            if(listener != null){
                listener.onBluetoothConnectionChanged(true);
            }
        } else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
            if(listener != null){
                listener.onBluetoothConnectionChanged(false);
            }
        }
    }
}
