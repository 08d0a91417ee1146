/*
 * Holds the description of a host machine decoded from a field-encoded byte blob, together with
 * the SQL instances it reports and its per-device permission flags. fromBytes walks the blob
 * header by header and fills the same fields the getters expose, appending SQL instances and
 * address/port pairs as it meets them. Identity between hosts rests on the handshake GUID: it
 * starts random, is replaced when the blob carries a HostHandshakeGuid field, and isTheOne
 * compares it.
 */
package com.brivetia.skanapp.messagefactory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

/**
 * Represents the host machine.  A host can have multiple instances.
 */
public class Host implements IHost {
    /**
     * Filled only by fromBytes, from IpAddressPort fields of the form address;port.
     */
    private ArrayList<AddressPort> _addressPorts = new ArrayList<>();
    private ArrayList<ISqlInstance> _sqlInstances = new ArrayList<>();
    /**
     * Instance codes this host proxies. Membership is tested with SqlInstance.isTheOne rather than
     * list equality, so setIsSqlInstanceProxy adds a code only when no stored code matches.
     */
    private List<byte[]> _proxyInstanceCodes = new ArrayList<>();
    private String _lastError = "";
    private String mHostName;
    private String mIpAddress;
    private String mRelayServer = "";
    private int mPortNumber;
    /**
     * Random for each object until fromBytes reads a HostHandshakeGuid field; isTheOne matches
     * hosts by this value.
     */
    private UUID _handshakeGuid = UUID.randomUUID();

    private String getmRemoteDeviceID;
    private String mDeviceID;
    private String mWifiName;
    private String mToDeviceID;
    /**
     * Maps a device id to its permission-flag bits; an absent id reads as 0 through
     * getDevicePremFlag.
     */
    private Hashtable<String, Integer> _devices = new Hashtable<>();
    public Host() {

    }


    public void setHostName(String machineName) {
        mHostName = machineName;
    }

    public void setIpAddress(String ipAddress) {
        mIpAddress = ipAddress;
    }

    public void setPortNumber(int portNumber) {
        mPortNumber = portNumber;
    }

    public int getDevicePremFlag(String deviceID) {
        if (_devices.containsKey(deviceID)) {
            return _devices.get(deviceID);
        } else {
            return 0;
        }
    }

    public boolean removeDevicePermFlag(String deviceID) {
        if (_devices.containsKey(deviceID)) {
            _devices.remove(deviceID);
            return true;
        } else {
            return false;
        }
    }

    public void addDevicePermFlag(String deviceID, int permFlags) {
        _devices.put(deviceID, permFlags);
    }

    public boolean isMobile() {
        return false;
    }

    public boolean isTablet() {
        return false;
    }

    /**
     * True adds the code only when no stored code matches. False removes just the first matching
     * code and leaves the list unchanged when none matches.
     */
    public void setIsSqlInstanceProxy(byte[]instanceCode, boolean trueFalse) {
        if (trueFalse) {
            if (!getIsSqlInstanceProxy(instanceCode))
                _proxyInstanceCodes.add(instanceCode);
        } else {
            for (int i = 0; i < _proxyInstanceCodes.size(); i++) {
                if (SqlInstance.isTheOne(_proxyInstanceCodes.get(i), instanceCode)) {
                    _proxyInstanceCodes.remove(i);
                    return;
                }
            }
        }
    }

    public String getRelayServer() {
        return mRelayServer;
    }

    public String getDeviceID() {
        return mDeviceID;
    }

    @Override
    public String getFromDeviceID() {
        return mDeviceID;
    }

    public String getToDeviceID() {
        return mToDeviceID;
    }

    public boolean getIsSqlInstanceProxy(byte[] instanceCode) {
        for (int i = 0; i < _proxyInstanceCodes.size(); i++) {
            if (SqlInstance.isTheOne(_proxyInstanceCodes.get(i), instanceCode))
                return true;
        }
        return false;
    }

    public int getPortNumber() {
        return mPortNumber;
    }

    /**
     * Two hosts match when their handshake GUIDs compare equal; a null host never matches.
     */
    public boolean isTheOne(IHost host) {
        if (host != null)
        {
            return (_handshakeGuid.compareTo(host.getHandshakeGuid()) == 0);
        }
        return false;
    }


    public String getHostName() {
        return mHostName;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public UUID getHandshakeGuid() {
        return _handshakeGuid;
    }

    /**
     * Returns the live list, so changes made by the caller alter this host's instances.
     */
    public ArrayList<ISqlInstance> getSqlInstances() {
        return _sqlInstances;
    }
    /**
     * An existing instance with the same instance code is removed first, so the new one replaces
     * it and moves to the end of the list.
     */
    public void addSqlInstance(ISqlInstance sqlInstance) {
        if (containsSqlInstance(sqlInstance.getGo2GetInstanceCode())) {
            for (int i = 0; i < _sqlInstances.size(); i++) {
                if (_sqlInstances.get(i).isTheOne(sqlInstance.getGo2GetInstanceCode())) {
                    _sqlInstances.remove(i);
                    break;
                }
            }
        }
        _sqlInstances.add(sqlInstance);
    }
    public ISqlInstance getSqlInstance(byte[] goGetInstanceCode) {
        for (int i = 0; i < _sqlInstances.size(); i++) {
            ISqlInstance sqlInstance = _sqlInstances.get(i);
            if (sqlInstance.isTheOne(goGetInstanceCode))
                return sqlInstance;
        }
        return null;
    }
    /**
     * Does not take the instance out of the list; it only marks it offline, so getSqlInstance and
     * containsSqlInstance still find it.
     */
    public void removeSqlInstance(byte[] goGetInstanceCode) {
        ISqlInstance sqlInstance = getSqlInstance(goGetInstanceCode);
        if (sqlInstance != null) {
            sqlInstance.setIsOnline(false);
        }
    }


    public boolean containsSqlInstance(byte[] goGetInstanceCode) {
        for (int i = 0; i < _sqlInstances.size(); i++) {
            if (_sqlInstances.get(i).isTheOne(goGetInstanceCode))
                return true;
        }
        return false;
    }

    public String getLastError() {
        return _lastError;
    }

    /**
     * Reads fields until fewer bytes than one header remain, using i[0] as a cursor that each
     * MessageFactory read advances. Returns false as soon as a size runs past the end or a
     * perm-flag or address field is malformed, and fields already read keep their new values.
     */
    public boolean fromBytes(byte[] blob) {
        boolean b = false;
        int i[] = new int[1];
        i[0] = 0;
        int nBuffLength = blob.length;
        while (i[0] + MessageFactory.FieldOverhead() <= nBuffLength) {
            int typeOrder = MessageFactory.GetField32(blob, i);
            int nSize = MessageFactory.GetField32(blob, i);
            FieldType fieldType = MessageFactory.GetFieldType(typeOrder);
            // Check for overflow first, if overflow then message is bad,return false.
            if (nSize < 0 || nSize > nBuffLength - i[0]) {
                return false;
            }
            // A zero-size field has no body; the cursor stays at the next field header.
            if (nSize == 0) {
                i[0] += nSize;
                continue;
            }
            switch (fieldType) {
                case HostName:
                    mHostName = MessageFactory.GetFieldString(blob, nSize, i);
                    break;
                case WifiName:
                    mWifiName = MessageFactory.GetFieldString(blob, nSize, i);
                    break;
                case PortNumber:
                    // Reads one 32-bit value whatever nSize says.
                    mPortNumber = MessageFactory.GetField32(blob, i);
                    break;
                case DeviceID:
                    mDeviceID = MessageFactory.GetFieldString(blob, nSize, i);
                    break;
                case RelayServer:
                    mRelayServer = MessageFactory.GetFieldString(blob, nSize, i);
                    break;
                case ToDeviceID:
                    mToDeviceID = MessageFactory.GetFieldString(blob, nSize, i);
                    break;
                case DeviceIDPermFlag:
                    // The body is deviceId:flags, so "abc:5" stores flag 5 for abc. Text without a
                    // colon, or with a non-numeric flag, rejects the blob.
                    String [] cache = MessageFactory.GetFieldString(blob, nSize, i).split(":");
                    if (cache.length < 2) {
                        return false;
                    }
                    try {
                        addDevicePermFlag(cache[0],  Integer.parseInt(cache[1]));
                    } catch (NumberFormatException ex) {
                        return false;
                    }
                    break;
                case DbInstanceGroup:
                    // The nested instance blob is decoded by SqlInstance.fromBytes and appended
                    // directly, without the replace-by-code step of addSqlInstance. An instance
                    // that fails to decode is dropped, but parsing continues.
                    byte[] instBlob = MessageFactory.GetFieldBytes(blob, nSize, i);
                    ISqlInstance inst = new SqlInstance();
                    b = inst.fromBytes(instBlob);
                    if (b) {
                        _sqlInstances.add(inst);
                    }
                    break;
                case IpAddressPort:
                    String str = MessageFactory.GetFieldString(blob, nSize, i);
                    String[] cache12 = str.split(";");
                    if (cache12.length < 2) {
                        return false;
                    }
                    AddressPort addressPort;
                    try {
                        addressPort = new AddressPort(cache12[0], Integer.parseInt(cache12[1]));
                    } catch (NumberFormatException ex) {
                        return false;
                    }
                    _addressPorts.add(addressPort);
                    break;
                case IpAddress:
                    mIpAddress = MessageFactory.GetFieldString(blob, nSize, i);
                    break;
                case HostHandshakeGuid:
                    _handshakeGuid = MessageFactory.GetFieldGuid(blob, nSize, i);
                    break;
                // Only the group header is consumed here; the group's body is then read as
                // ordinary fields by the following iterations.
                case HostGroup:
                    break;

                // Unrecognized field types are skipped by their declared size.
                default:
                    i[0] += nSize;
                    break;
            }
        }
        return true;
    }

    public void quit() {

    }
}
