/*
 * Holds a network's name, type and subtype, plus a connected flag that setIsConnected can change
 * later.
 */
package com.brivetia.skanapp.network;

public class G2GNetworkStatus
{
    private int         mNetworkSubtype;
    private int         mNetworkType;
    private String      mNetworkName = "";
    private boolean     mIsConnected = false;

    public G2GNetworkStatus(String networkName, int networkType, int networkSubType, boolean isConnected)
    {
        // A null name becomes empty and every double-quote character is removed, so "\"Home\"" is
        // stored as Home.
        mNetworkName = networkName == null ? "" : networkName.replace("\"", "");
        mNetworkType = networkType;
        mNetworkSubtype = networkSubType;
        mIsConnected = isConnected;
    }


    public String getNetworkName()
    { return mNetworkName; }

    public int getNetworkType() { return mNetworkType; }

    public int getNetworkSubtype()
    { return mNetworkSubtype; }

    public boolean isConnected()
    { return mIsConnected; }

    public void setIsConnected(boolean is)
    { mIsConnected = is; }


    /**
     * True only for the empty-name, -1 type, -1 subtype combination; the connected flag is not
     * considered.
     */
    public boolean isInvalid()
    {
         return mNetworkName.isEmpty() && mNetworkType == -1  && mNetworkSubtype == -1;
    }

}
