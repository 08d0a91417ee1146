/*
 * Getter-only IG2GMessage with the same fourteen getters as IG2GMessageSaveChunkToDisk: chunk
 * sizes and position, chunk bytes, source and target host and path, request UUID and addressing.
 */
package com.brivetia.skanapp.messagefactory;

import java.util.UUID;

public interface IG2GMessageSaveFolderFileChunkToDisk extends IG2GMessage
{
    long getFileLength();
    long getChunkLength();
    long getChunkCount();
    long getChunkIndex();
    byte[] getChunkData();
    String getSrcHostName();
    String getSrcPath();
    String getTrgHostName();
    String getTrgPath();
    UUID getRequestGuid();
    int getUserId();
    String getToDeviceID();
    String getFromDeviceID();
    byte[] getInstanceCode();
}
