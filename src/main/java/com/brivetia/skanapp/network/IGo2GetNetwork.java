/*
 * Network access: local host, current Wi-Fi name, host lookup from a host blob, broadcasting bytes
 * and shutdown.
 */
package com.brivetia.skanapp.network;

import com.brivetia.skanapp.messagefactory.HostMobile;
import com.brivetia.skanapp.messagefactory.IHost;

public interface IGo2GetNetwork
{
       HostMobile getLocalHost();

       String getWifiName();

       IHost getRemoteHost(byte[] hostBlob);

       int broadcast(byte[] buf);

       void quit();
}
