/*
 * Getter-only IG2GMessage carrying instance code, user and device IDs, host and path, an integer
 * overwrite setting and whole-file bytes.
 */
package com.brivetia.skanapp.messagefactory;

public interface IG2GMessageSaveFileToDisk extends IG2GMessage
{
    byte[] getInstanceCode();
    int getUserId();
    String getToDeviceID();
    String getFromDeviceID();
    String getHostName();
    String getPath();
    int getOverWrite();
    byte[] getFileData();
}
