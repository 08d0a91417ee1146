/*
 * Contract for a database server instance: byte serialization both ways (toBytes takes a
 * reIndexOnly switch), copying from another instance, identity comparison by instance-code bytes,
 * online state, a list of IP addresses, and server, instance, version, location and cluster
 * metadata.
 */
package com.brivetia.skanapp.messagefactory;

import java.net.InetAddress;
import java.util.UUID;

public interface ISqlInstance
{
    boolean fromBytes(byte[] bytes);
    boolean isTheOne(byte[] otherGo2GetInstanceCode);
    void copyFrom(ISqlInstance other);
    byte[] toBytes(boolean reIndexOnly);
    void generateMSFormatSignature(String token);

    /**
     * Connection strings and ports are both looked up per SqlConnectionProtocol, with
     * getSqlConnectionProtocalMask beside them.
     */
    void addPriorityConnString(String priorityTcpIp);
    boolean getIsOnline();
    void setIsOnline(boolean value);

    int getSqlConnectionProtocalMask();
    String getConnectionString(SqlConnectionProtocol sqlConnectionProtocol);

    int getCurrentUpdate();
    int getNextUpdate();
    boolean containsPartition(UUID value);
    void addIPAddress(InetAddress inetAddress);
    InetAddress getIpAddress(int index);
    int getIpAddressCount();
    void clearIpAddresses();
    String getTcp();
    String getVIA();
    String getNamedPipes();
    String getPort(SqlConnectionProtocol sqlConnectionProtocol);
    byte[] getGo2GetInstanceCode();
    String getGo2GetInstanceCodeHex();

    /**
     * The instance code can be set either as raw bytes or as a hex string;
     * isGo2GetInstanceCodeValid reports on it.
     */
    void setGo2GetInstanceCodeHex(String value);
    void setGo2GetInstanceCode(byte[] value);
    boolean isGo2GetInstanceCodeValid();

    String getLocationId();
    String getServerName();
    String getSqlInstanceName();
    String getVersion();
    String getToken();
    boolean isClustered();
    String getMSFormatSignature();
    String getHostName();
    boolean isGo2GetInstance();
    String getGo2GetInstanceName();
    void setGo2GetInstanceName(String value);
    int getGo2GetInstanceId();
    void setGo2GetInstanceId(int value);
    /**
     * getOCRXData reads by key, while setOCRXData takes only a value and returns a String.
     */
    String getOCRXData(String key);
    String setOCRXData(String value);
    int getFilePartitionCount();
    boolean isValid();
}
