/*
 * Extends IHost with Wi-Fi and cellular address strings and serialization to bytes.
 */
package com.brivetia.skanapp.messagefactory;

public interface IHostMobile extends IHost
{
    public String getAddressWifi();
    public String getAddressCellular();
    public byte[] toBytes();
}
