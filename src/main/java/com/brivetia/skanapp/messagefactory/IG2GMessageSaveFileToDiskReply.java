/*
 * Getter-only IG2GMessage reply with the same eight getters as IG2GMessageSaveFileToDisk,
 * including host, path, overwrite value and file bytes.
 */
package com.brivetia.skanapp.messagefactory;

public interface IG2GMessageSaveFileToDiskReply extends IG2GMessage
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
