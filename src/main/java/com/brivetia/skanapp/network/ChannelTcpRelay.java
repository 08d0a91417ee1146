/*
 * Turns a configured host string, which may read "name port", plus an optional IP address into an
 * IHost and hands it to the network callback as NewHostChannel. run calls init on this thread.
 * init splits the host string, resolves the name through DNS when no IP address was given, and
 * builds the Host. Any failure returns null, and then no callback is made. downloadHttp1 and
 * getRelayServer fetch the body of an HTTP GET as text.
 */
package com.brivetia.skanapp.network;

import android.os.NetworkOnMainThreadException;
import android.util.Log;

import com.brivetia.skanapp.messagefactory.ChannelMessageType;
import com.brivetia.skanapp.messagefactory.Host;
import com.brivetia.skanapp.messagefactory.IHost;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

public class ChannelTcpRelay extends Thread {

    private String _hostName = "";
    private String _ipAddress = "";
    /**
     * Default port; init overwrites it when the host string carries a port after a space.
     */
    private int _portNumber = 7888;
    private IGo2GetNetworkCallback _handlerChannelTcpRelayIsReady;

    /**
     * An empty ipAddress makes init resolve hostName through DNS; a non-empty one is used as
     * given.
     */
    public ChannelTcpRelay(String hostName, String ipAddress, int portNumber, IGo2GetNetworkCallback handlerNetwork) {
        _hostName = hostName;
        _ipAddress = ipAddress;
        _portNumber = portNumber;
        _handlerChannelTcpRelayIsReady = handlerNetwork;
    }

    public String getRelayServerName() {
        return _hostName;
    }

    private String downloadHttp1(String server, String path) {
        BufferedInputStream is = null;
        String retVal = "";

        try {

            StringBuilder url = new StringBuilder();
            url.append("http://").append(server).append(path);

            byte[] data = new byte[1024];
            HttpURLConnection conn;
            URL urlObj;
            urlObj = new URL(url.toString());
            conn = (HttpURLConnection)urlObj.openConnection();

            conn.setReadTimeout(200000 /* milliseconds */);
            conn.setConnectTimeout(20000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();
            // Reading the response code completes the request before the body stream is opened.
            conn.getResponseCode();
            int bytesRead = 0;
            is = new BufferedInputStream(conn.getInputStream());

            while((bytesRead = is.read(data))!=-1){
                retVal = new String(data, 0, bytesRead);
            }

        } catch (Exception ex) {
            retVal = "";
        } finally {
            if (is != null) {try {is.close();} catch (Exception ex) { ex.printStackTrace();}}
        }
        return retVal;
    }

    /**
     * Uses a fixed directory host and path; failures come back as an empty string rather than an
     * exception.
     */
    private String getRelayServer() {
        try {
            return downloadHttp1("relay-directory.example", "/misc/r.rhp");
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * init changes _hostName and _portNumber in place, so a second call sees the already split
     * values. Example: "relay.example 9000" becomes host "relay.example" and port 9000.
     * "relay.example abc" throws NumberFormatException, which the generic handler turns into null.
     */
    private IHost init() {
        try {
            if (_hostName.isEmpty()) {
                return null;
            }

            // Host name may carry a port number after a space
            String[] servers = _hostName.split(" ");
            if (servers != null && servers.length > 0) {
                _hostName = servers[0];
                if (servers.length > 1) {
                    _portNumber = Integer.parseInt(servers[1]);
                }
            }

            if (_ipAddress.isEmpty()) {
                // getAllByName blocks on a DNS lookup and only the first address is used; Android
                // throws NetworkOnMainThreadException if this runs on the main thread, which is
                // why run calls init on this thread.
                InetAddress[] addresses = InetAddress.getAllByName(_hostName);
                if (addresses != null && addresses.length > 0) {
                    IHost h = new Host();
                    h.setHostName(_hostName);
                    h.setIpAddress(addresses[0].getHostAddress());
                    h.setPortNumber(_portNumber);
                    return h;
                }
                else {
                    return null;
                }
            }
            else {
                IHost h = new Host();
                h.setHostName(_hostName);
                h.setIpAddress(_ipAddress);
                h.setPortNumber(_portNumber);
                return h;
            }
        }
        catch (NetworkOnMainThreadException nex) {
            Log.e("ChannelTcpRelay", String.format("init. NetworkOnMainThreadException:%s", nex.getMessage()));
            return null;
        }
        catch (Exception ex) {
            Log.e("ChannelTcpRelay", String.format("init. Ex:%s", ex.getMessage()));
            return null;
        }
    }

    private void reportError(String reason) {

    }

    /**
     * The host is reported only when init succeeds, so a failed lookup or a bad port is silent
     * apart from the log entry.
     */
    public void run() {
        IHost host = init();

        if (host != null) {
            if (_handlerChannelTcpRelayIsReady != null) {
                _handlerChannelTcpRelayIsReady.handleMessage(ChannelMessageType.NewHostChannel, host);
            }
        }
    }
}
