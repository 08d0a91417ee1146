/*
 * Getter-only IG2GMessage returning instance, user, device and host addressing, password, alias,
 * token, instructions flag, folder mask and root folder name, plus separate lists of folder names
 * and file names.
 */
package com.brivetia.skanapp.messagefactory;

import java.util.List;

public interface IG2GMessageGetFoldersReply extends IG2GMessage
{
    byte[] getInstanceCode();

    int getUserId();
    String getToDeviceID();
    String getFromDeviceID();
    String getHostName();

    String getPassword();
    String getUserAlias();
    int getToken();
    long getInstructionsFlag();
    String getFolderMask();
    String getRootFolderName();
    List<String> getFolders();
    List<String> getFiles();
}
