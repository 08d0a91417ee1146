/*
 * Describes the local Android device as a host and serializes it for peers. The constructor seeds
 * the name, the device id and a fresh handshake GUID. onMobileConnected and onWifiConnected then
 * fill the cellular address, Wi-Fi address, SSID and MAC, and keep any failure in _lastError
 * instead of throwing it. toBytes writes everything as one HostGroup field whose body holds the
 * individual fields, and fromBytes reads that layout back, so the two must change together. The
 * SQL-instance and proxy methods store nothing and answer null or false.
 */
package com.brivetia.skanapp.messagefactory;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.res.Configuration;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.brivetia.skanapp.MainActivity;
import com.brivetia.skanapp.network.G2GNetworkStatus;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.UUID;

public class HostMobile implements IHostMobile {

    private final String TAG = HostMobile.class.getSimpleName();
    private String _deviceID;
    private String _hostName;
    private String _wifiName;
    /**
     * _addressWifi comes from WifiInfo in onWifiConnected. _addressCellular is the last
     * non-loopback IPv4 address found by onMobileConnected, and getIpAddress returns this one.
     */
    private String _addressWifi;
    private String _addressCellular;
    private String _relayServer;
    private int _portNumber;
    private String _lastError;
    private String _user;
    /**
     * Random for each instance unless fromBytes replaces it; isTheOne matches hosts by it, and
     * toBytes always sends it.
     */
    private UUID _handshakeGuid;
    private Context _context;
    private String _SSID;
    private String _broadcastAddress;
    private String _toDeviceID;
    private String _macAddress;
    private boolean _isWifiConnected = false;
    private boolean _isTablet = false;
    /**
     * Maps a device id to its permission-flag bits; toBytes sends each entry as one
     * DeviceIDPermFlag field.
     */
    private Hashtable<String, Integer> _devices = new Hashtable<>();

    public HostMobile() {

    }

    /**
     * The host name starts as the device model and is then replaced by the Bluetooth adapter name.
     * If that lookup throws, for example when the device has no adapter, the model name stays and
     * _isTablet stays false, because the tablet check comes after the lookup.
     */
    public HostMobile(Context context) {
        _context = context;
        _wifiName = "";
        try {
            _hostName = Build.MODEL;
            _hostName = BluetoothAdapter.getDefaultAdapter().getName();
            _isTablet = isTablet(context);
        } catch (Exception ex) {
            _lastError = ex.getLocalizedMessage();
        }
        // The device id comes from the app-wide value in MainActivity, not from the platform.
        _deviceID = MainActivity.USER_DEVICE_GUID;
        _user = "";
        _addressWifi = "";
        _addressCellular = "";
        _portNumber = 0;
        _lastError = "";
        _handshakeGuid = UUID.randomUUID();
        _devices = new Hashtable<>();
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


    public boolean isTablet() {
        return _isTablet;
    }

    /**
     * Overrides the screen-size result computed in the constructor.
     */
    public void setTable(boolean value) {
        this._isTablet = value;
    }

    public static boolean isTablet(Context context) {
        // large or larger screen layouts count as tablets
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    public boolean isMobile() {
        return true;
    }


    @Override
    public void setHostName(String value) {
        _hostName = value;
    }

    @Override
    public void setIpAddress(String value) {

    }

    @Override
    public void setPortNumber(int value) {

    }

    public String getRelayServer() {
        return _relayServer;
    }

    @Override
    public boolean isTheOne(IHost host) {
        if (host != null)
        {
            return (_handshakeGuid.compareTo(host.getHandshakeGuid()) == 0);
        }
        return false;
    }

    @Override
    public void setIsSqlInstanceProxy(byte[] instanceCode, boolean trueFalse) {

    }

    /**
     * Returns the cellular address, not the Wi-Fi one.
     */
    public String getIpAddress() {
        return _addressCellular;
    }

    public UUID getHandshakeGuid() {
        return _handshakeGuid;
    }

    /**
     * Returns null rather than an empty list, so callers must check before iterating.
     */
    @Override
    public ArrayList<ISqlInstance> getSqlInstances() {
        return null;
    }

    @Override
    public void addSqlInstance(ISqlInstance sqlInstance) {

    }

    @Override
    public ISqlInstance getSqlInstance(byte[] goGetInstanceCode) {
        return null;
    }

    @Override
    public void removeSqlInstance(byte[] goGetInstanceCode) {

    }

    @Override
    public boolean getIsSqlInstanceProxy(byte[] instanceCode) {
        return false;
    }

    @Override
    public boolean containsSqlInstance(byte[] goGetInstanceCode) {
        return false;
    }

    /**
     * The comparison ignores case; onWifiConnected uses it to skip repeated events for the network
     * it has already recorded.
     */
    public boolean isTheSameWifiName(String wifiName){
        return  (_wifiName.equalsIgnoreCase(wifiName));
    }

    public String getWifiName(){
        return  _wifiName;
    }

    /**
     * False when the lookup throws UnknownHostException or the text is not an IPv4 literal.
     */
    public boolean isValidIp4Address(String ip) {
        InetAddress ipAddr = null;
        try {
            ipAddr = Inet4Address.getByName(ip);
            // getByName also accepts host names and looks them up. Requiring the printed address
            // to equal the input rejects names and any text that does not print back unchanged.
            if (!(ipAddr instanceof Inet4Address) || !ipAddr.getHostAddress().equals(ip))
                return false;
        } catch (UnknownHostException ex) {
            return false;
        }
        return true;
    }

    public boolean isValidIp6Address(String ip) {
        InetAddress ipAddr = null;
        try {
            ipAddr = Inet6Address.getByName(ip);
            if (ipAddr == null)
                return false;
        } catch (UnknownHostException ex) {
            return false;
        }
        return true;
    }

    /**
     * Scans every interface and keeps the last non-loopback IPv4 address it sees, so with several
     * such interfaces the enumeration order decides which one is stored. It then reads the Wi-Fi
     * MAC and SSID. Any exception stores its message in _lastError.
     */
    public void onMobileConnected(G2GNetworkStatus networkStatus) {
        try {
            for (Enumeration<NetworkInterface> enNetI = NetworkInterface
                    .getNetworkInterfaces(); enNetI.hasMoreElements(); ) {
                NetworkInterface netI = enNetI.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = netI
                        .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (inetAddress.isLoopbackAddress() == false) {
                        if (isValidIp4Address(inetAddress.getHostAddress())) {
                            _addressCellular = inetAddress.getHostAddress();
                        }
                    }
                }
            }
            WifiManager wfm = (WifiManager) _context.getSystemService(_context.WIFI_SERVICE);
            WifiInfo wifiInfo = wfm.getConnectionInfo();
            _macAddress = wifiInfo.getMacAddress();
            // getSSID reports the name in double quotes; the replace calls strip those and any
            // leading "SSID: " text.
            _SSID = wifiInfo.getSSID().replace("SSID: ", "").replaceAll("\"", "");
        } catch (Exception ex) {
            _lastError = ex.getMessage();
        }
        return;
    }

    public void OnWifiDisconnected(){

    }
    /**
     * Returns early when a Wi-Fi name is already known and the new network has the same name
     * ignoring case, so addresses are refreshed only when the network changes. Exceptions are
     * caught and their message kept in _lastError; fields set before the failure stay set.
     */
    public void onWifiConnected(G2GNetworkStatus networkStatus) {
        try {
            if (!_wifiName.isEmpty()) {
                if (isTheSameWifiName(networkStatus.getNetworkName()))
                    return;
            }

            _wifiName = networkStatus.getNetworkName();
            _isWifiConnected = networkStatus.isConnected();
            WifiManager wfm = (WifiManager) _context.getSystemService(_context.WIFI_SERVICE);
            WifiInfo wifiInfo = wfm.getConnectionInfo();
            _macAddress = wifiInfo.getMacAddress();
            _SSID = wifiInfo.getSSID();
            // broadcast address
            DhcpInfo dhcp = wfm.getDhcpInfo();
            int bcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
            byte[] quads = new byte[4];
            for (int k = 0; k < 4; k++) {
                quads[k] = (byte) (bcast >> (k * 8));
            }
            InetAddress.getByAddress(quads);
            // WifiInfo packs the IPv4 address with the first octet in the low byte, so 0x0A01A8C0
            // formats as 192.168.1.10.
            int ipNumber = wifiInfo.getIpAddress();
            _addressWifi = String.format(
                    "%d.%d.%d.%d",
                    (ipNumber & 0xff),
                    (ipNumber >> 8 & 0xff),
                    (ipNumber >> 16 & 0xff),
                    (ipNumber >> 24 & 0xff));
            _SSID = wifiInfo.getSSID().replace("SSID: ", "").replaceAll("\"", "");
            // The name taken from the network status is replaced by the SSID from WifiInfo, so
            // later same-name checks compare against the SSID.
            _wifiName = _SSID;
        } catch (Exception ex) {
            _lastError = ex.getMessage();
        }
    }

    @Override
    public String getFromDeviceID() {
        return _deviceID;
    }

    @Override
    public String getToDeviceID() {
        return _toDeviceID;
    }

    public String getDeviceID() {
        return _deviceID;
    }

    public String getAddressWifi() {
        return _addressWifi;
    }

    public String getAddressCellular() {
        return _addressCellular;
    }

    public int getPortNumber() {
        return _portNumber;
    }

    @Override
    public void quit() {

    }

    public String getHostName() {
        return _hostName;
    }

    public String getLastError() {
        return _lastError;
    }

    /**
     * Writes one HostGroup header with a placeholder length, then each field after it. The chunks
     * are collected in bytesList while i[0] tracks the total length. Once all fields are known,
     * the group length is patched and the chunks are joined into one array.
     */
    public byte[] toBytes() {
        ArrayList<byte[]> bytesList = new ArrayList<byte[]>();
        int i[] = new int[1];
        i[0] = 0;

        int currentHostGroupMsgPosition = MessageFactory.AddGroupFieldPre(FieldType.HostGroup, 0, bytesList, i);

        MessageFactory.AddFieldStringPre(FieldType.HostName, getHostName(), bytesList, i);
        MessageFactory.AddFieldStringPre(FieldType.DeviceID, getDeviceID(), bytesList, i);
        MessageFactory.AddFieldStringPre(FieldType.WifiName, getWifiName(), bytesList, i);
        // Relay server, FromDeviceID and ToDeviceID are written only when non-empty; the other
        // string fields are always written, even when empty.
        if (getRelayServer() != null && !getRelayServer().isEmpty())
            MessageFactory.AddFieldStringPre(FieldType.RelayServer, getRelayServer(), bytesList, i);
        MessageFactory.AddFieldGuidPre(FieldType.HostHandshakeGuid, _handshakeGuid, bytesList, i);
        MessageFactory.AddFieldStringPre(FieldType.IpAddress, getAddressWifi(), bytesList, i);
        MessageFactory.AddFieldStringPre(FieldType.IpAddressCellular, getAddressCellular(), bytesList, i);
        MessageFactory.AddFieldBoolPre(FieldType.IsTablet, _isTablet, bytesList, i);
        if (_deviceID != null && !_deviceID.isEmpty()) {
            MessageFactory.AddFieldStringPre(FieldType.FromDeviceID, getDeviceID(), bytesList, i);
        }

        if (_toDeviceID != null && !_toDeviceID.isEmpty()) {
            MessageFactory.AddFieldStringPre(FieldType.ToDeviceID, getToDeviceID(), bytesList, i);
        }

        // device ids with permission flags
        for (String key: _devices.keySet()) {
            // Each entry becomes deviceId:flags, for example "abc:5", which is the form fromBytes
            // splits on the colon. The Hashtable's iteration order decides the order of these
            // fields.
            String value = String.format("%s:%d", key, _devices.get(key));
            MessageFactory.AddFieldStringPre(FieldType.DeviceIDPermFlag, value, bytesList, i);
        }

        // Normalize the message buffer by setting the field length on
        // The message the field belongs to.
        int fieldSize = i[0] - MessageFactory.FieldOverhead();
        byte[] hostGroupMsgParam = bytesList.get(currentHostGroupMsgPosition);
        MessageFactory.SetFieldLength(hostGroupMsgParam, new int[]{fieldSize});

        // Consolidate all the return arrayList bytes into one contiguous blob.
        byte[] buf = new byte[i[0]];
        int offset = 0;
        for (int blob = 0; blob < bytesList.size(); blob++) {
            System.arraycopy(bytesList.get(blob), 0, buf, offset, bytesList.get(blob).length);
            offset += bytesList.get(blob).length;
        }
        return buf;
    }

    /**
     * Reads fields until less than one header remains, with i[0] as a cursor that each
     * MessageFactory read advances. Returns false on a size that overruns the blob, a HostGroup
     * that does not end the blob, or a malformed perm-flag field. Fields read before that keep
     * their new values.
     */
    public boolean fromBytes(byte[] blob) {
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
            if (nSize == 0) {
                i[0] += nSize;
                continue;
            }
            switch (fieldType) {
                case HostGroup:
                    boolean bb = false;
                    // A HostGroup is accepted only when its body reaches exactly to the end of the
                    // blob, as toBytes produces. Its header is consumed here, and its inner fields
                    // are read by the following iterations.
                    if (nSize == nBuffLength - i[0]) {
                            bb = true;
                        }
                    if (!bb) {
                        return false;
                    }
                    break;
                case HostName:
                    _hostName = MessageFactory.GetFieldString(blob, nSize, i);
                    break;
                case DeviceID:
                    _deviceID = MessageFactory.GetFieldString(blob, nSize, i);
                    break;
                case WifiName:
                    _wifiName = MessageFactory.GetFieldString(blob, nSize, i);
                    break;
                case RelayServer:
                    _relayServer = MessageFactory.GetFieldString(blob, nSize, i);
                    break;
                case IpAddress:
                    _addressWifi = MessageFactory.GetFieldString(blob, nSize, i);
                    break;
                case IpAddressCellular:
                    _addressCellular = MessageFactory.GetFieldString(blob, nSize, i);
                    break;
                case HostHandshakeGuid:
                    _handshakeGuid = MessageFactory.GetFieldGuid(blob, nSize, i);
                    break;
                case IsTablet:
                    _isTablet = MessageFactory.GetFieldBool(blob, nSize, i);
                    break;
                // FromDeviceID and DeviceID both set _deviceID, and whichever appears later in the
                // blob wins; toBytes writes the same id to both.
                case FromDeviceID:
                    _deviceID = MessageFactory.GetFieldString(blob, nSize, i);
                    break;
                case ToDeviceID:
                    _toDeviceID = MessageFactory.GetFieldString(blob, nSize, i);
                    break;
                case DeviceIDPermFlag:
                    // Uses the same deviceId:flags form that toBytes writes; a missing colon or
                    // non-numeric flags fail the whole parse.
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
                // Unknown field types are skipped by their declared size.
                default:
                    i[0] += nSize;
                    break;
            }
        }
        return true;
    }
}
