/*
 * Getter-only IG2GMessage reply declaring the same fourteen getters as IG2GMessageSaveChunkToDisk,
 * from file length through instance code, with only a request UUID.
 */
package com.brivetia.skanapp.messagefactory;

import java.util.UUID;

public interface IG2GMessageSaveChunkToDiskReply extends IG2GMessage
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
