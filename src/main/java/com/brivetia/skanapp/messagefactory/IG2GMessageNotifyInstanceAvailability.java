/*
 * IG2GMessage pairing an ISqlInstance and instance code with a status flag, its only settable
 * member, plus origin host, process id and RemoteChannelType.
 */
package com.brivetia.skanapp.messagefactory;

public interface IG2GMessageNotifyInstanceAvailability extends IG2GMessage
{
    ISqlInstance getSqlInstance();
    byte[] getInstanceCode();
    int getStatusFlag();
    void setStatusFlag(int value);
    String getOrgHostName();
    long getOrgProcessId();
    RemoteChannelType getRemoteChannelType();
}
