/*
 * Extends a server message with a counter blob, instance code, user and counter type.
 */
package com.brivetia.skanapp.messagefactory;

public interface IG2GMessageCounter extends IG2GMessage {
    byte[] getCounterBlob();

    byte[] getInstanceCode();

    int getUserId();

    int getCounterTypeId();
}
