/*
 * Getter-only IG2GMessage for one file chunk: total file length, chunk length, count and index,
 * the chunk bytes, source and target host and path, group and request UUIDs, plus user, device and
 * instance addressing.
 */
package com.brivetia.skanapp.messagefactory;

import java.util.UUID;

public interface IG2GMessageGetFolderFileChunkReply extends IG2GMessage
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

    UUID getGroupGuid();
    UUID getRequestGuid();

    int getUserId();
    String getToDeviceID();
    String getFromDeviceID();
    byte[] getInstanceCode();
}
