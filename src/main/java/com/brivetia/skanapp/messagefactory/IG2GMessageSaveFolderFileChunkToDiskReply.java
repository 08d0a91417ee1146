/*
 * Getter-only IG2GMessage reply declaring the same fourteen chunk, path, request-UUID and
 * addressing getters as IG2GMessageSaveFolderFileChunkToDisk, in the same order.
 */
package com.brivetia.skanapp.messagefactory;

import java.util.UUID;

public interface IG2GMessageSaveFolderFileChunkToDiskReply extends IG2GMessage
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
