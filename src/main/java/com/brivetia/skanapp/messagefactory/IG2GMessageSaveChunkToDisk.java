/*
 * Getter-only IG2GMessage for one chunk: file and chunk lengths, chunk count and index, chunk
 * bytes, source and target host and path, a request UUID (no group UUID), and user, device and
 * instance addressing.
 */
package com.brivetia.skanapp.messagefactory;

import java.util.UUID;

public interface IG2GMessageSaveChunkToDisk extends IG2GMessage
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
