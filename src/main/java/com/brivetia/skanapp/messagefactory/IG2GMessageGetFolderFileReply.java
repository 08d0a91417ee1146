/*
 * Getter-only IG2GMessage carrying instance, user, device and host addressing, password, alias,
 * token and instructions flag, plus one whole file: its name, the getFileYyyyMmDdHhMmSs long,
 * bounds, DPI, bytes and an IFileInfoData.
 */
package com.brivetia.skanapp.messagefactory;

public interface IG2GMessageGetFolderFileReply extends IG2GMessage
{
    byte[] getInstanceCode();
    int getUserId();
    String getToDeviceID();
    String getFromDeviceID();
    String getHostName();
    String getRootFolderName();

    String getPassword();
    String getUserAlias();
    int getToken();
    long getInstructionsFlag();
    String getFileName();
    long getFileYyyyMmDdHhMmSs();
    int getBoundWidth();
    int getBoundHeight();
    int getDpiX();
    int getDpiY();
    byte[] getFileData();

    IFileInfoData getFileInfoData();
}
