/*
 * Getter-only IG2GMessage with instance code, user and device IDs, timestamp and payload strings,
 * and origin host and process id.
 */
package com.brivetia.skanapp.messagefactory;

public interface IG2GMessageGetRoundTripTimeReply extends IG2GMessage
{
    byte[] getInstanceCode();
    int getUserId();
    String getToDeviceID();
    String getFromDeviceID();
    String getTimeStamp();
    String getPayload();
    String getOrgHostName();
    long getOrgProcessId();
}
