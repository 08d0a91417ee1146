/*
 * Receives mount changes for a filesystem and mount point, and Bluetooth events.
 */
package com.brivetia.skanapp;

public interface IMediaMountedCallback {

    public void onMountedEvent(String fsName, String mountpoint, boolean mounted);
    public void onBluetoothEvent(boolean sco);
}
