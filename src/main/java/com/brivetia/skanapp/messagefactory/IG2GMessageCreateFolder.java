/*
 * Getter-only IG2GMessage carrying instance code, user id, both device IDs, host, root and folder
 * names, desktop-ini text and a token.
 */
package com.brivetia.skanapp.messagefactory;

public interface IG2GMessageCreateFolder extends IG2GMessage
{
    byte[] getInstanceCode();
    int getUserId();
    String getToDeviceID();
    String getFromDeviceID();
    String getHostName();
    String getRootFolderName();
    String getFolderName();
    String getDesktopIni();
    int getToken();
}
