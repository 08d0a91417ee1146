/*
 * Notified when a host is added or removed, with its name, address, port and a message factory
 * object.
 */
package com.brivetia.skanapp.network;

public interface IGo2GetNetworkHostConnectionChanged
{
    void onHostAdded(String name, String ipAddress, int portNumber, Object messageFactory);

    void onHostRemoved(String name, String ipAddress, int portNumber, Object messageFactory);
}
