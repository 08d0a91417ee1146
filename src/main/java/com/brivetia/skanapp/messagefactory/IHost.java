/*
 * Contract for a peer host: its own, sender and target device IDs, a mutable endpoint (IP, port,
 * host name), mobile and tablet flags, handshake GUID and relay server, a registry of ISqlInstance
 * objects with a per-instance proxy flag, a per-device integer flag map, loading from bytes and
 * identity comparison through isTheOne.
 */
package com.brivetia.skanapp.messagefactory;

import java.util.ArrayList;
import java.util.UUID;

public interface IHost {

    public String getFromDeviceID();
    public String getToDeviceID();

    public int getPortNumber();
    public String getIpAddress();
    public String getHostName();
    public boolean isMobile();
    public boolean isTablet();

    public void setHostName(String hostName);
    public void setIpAddress(String value);
    public void setPortNumber(int value);

    public String getDeviceID();
    public UUID getHandshakeGuid();
    public String getRelayServer();

    public void quit();

    public boolean isTheOne(IHost otherHost);


    public String getLastError();

    /**
     * Lookup, removal and proxy-flag access are keyed by the raw instance-code byte array, while
     * addSqlInstance takes the whole object.
     */
    public boolean containsSqlInstance(byte[] instanceCodeBytes);
    public ISqlInstance getSqlInstance(byte[] instanceCode);
    public void addSqlInstance(ISqlInstance value);
    public ArrayList<ISqlInstance> getSqlInstances();
    public void removeSqlInstance(byte[] instanceCodeBytes);
    public boolean getIsSqlInstanceProxy(byte[] instanceCode);
    public void setIsSqlInstanceProxy(byte[] instanceCode, boolean bol);


    /**
     * Integer flags are stored and removed per device ID string; removal returns a boolean.
     */
    public int getDevicePremFlag(String deviceID);
    public void addDevicePermFlag(String deviceID, int flag);
    public boolean removeDevicePermFlag(String deviceID);


    public boolean fromBytes(byte[] bytes);

}
