/*
 * Getter-only IG2GMessage reply whose nine getters match IG2GMessageCreateFolder one for one, from
 * instance code through token.
 */
package com.brivetia.skanapp.messagefactory;

public interface IG2GMessageCreateFolderReply extends IG2GMessage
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
