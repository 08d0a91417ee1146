/*
 * Holds a snapshot of a network connection (name, type, subtype and connected flag), with the
 * name's surrounding double quotes removed at construction; only the connected flag can change
 * afterwards.
 */
package com.brivetia.skanapp;

public class NetworkStatus
{
    private String mNetworkName;
    private int mNetworkType;
    private int mNetworkSubtype;
    private boolean mIsConnected;
    private boolean mIsWifi;

    /**
     * networkName must not be null, since startsWith is called on it directly.
     */
    public NetworkStatus(String networkName, int networkType, int networkSubType,  boolean isConnected)
    {
        String network = networkName;

        // Trim the optional leading " and/or trailing " character
        if (network.startsWith("\"")) {
            network = network.substring(1);
        }
        // Both checks are independent, so "\"Home\"" becomes Home and a lone "\"" becomes an empty
        // name.
        if (network.endsWith("\"")) {
            network = network.substring(0, network.length() - 1);
        }

        mNetworkName = network;
        mNetworkType = networkType;
        mNetworkSubtype = networkSubType;
        mIsConnected = isConnected;
    }

    public String getNetworkName()
    {
        return mNetworkName;
    }

    public int getNetworkType()
    {
        return mNetworkType;
    }

    public int getNetworkSubtype()
    {
        return mNetworkSubtype;
    }

    public boolean isConnected()
    {
        return  mIsConnected;
    }

    /**
     * Lets callers update connectivity on an existing snapshot without rebuilding the name.
     */
    public void setIsConnected(boolean isConnected)
    {
        mIsConnected = isConnected;
    }

}
