package com.brivetia.skanapp;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.brivetia.skanapp.network.Go2GetNetwork;
import com.brivetia.skanapp.network.IGo2GetNetworkHostConnectionChanged;

/**
 * The app's transfer Service: MainActivity binds it and reaches it through the binder.
 */
public class CloudTransfer extends Service
{
    public class LocalBinder extends Binder
    {
        public CloudTransfer getService()
        {
            return CloudTransfer.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    // ---- computer destination, G2G network (issue 5) ----

    private Go2GetNetwork mGNetwork = null;

    /**
     * The G2G network of the computer destination, started on first use.
     */
    public synchronized Go2GetNetwork getGNetwork()
    {
        if (mGNetwork == null) {
            mGNetwork = new Go2GetNetwork(this, mHostConnectionChanged);
            mGNetwork.start(BroadcastManager.getNetworkStatus(this));
        }
        return mGNetwork;
    }

    private final IGo2GetNetworkHostConnectionChanged mHostConnectionChanged = new IGo2GetNetworkHostConnectionChanged()
    {
        public void onHostAdded(String name, String ipAddress, int portNumber, Object channel)
        {
            broadcastHostConnectionChanged(true, name, mGNetwork.getWifiName(), portNumber, channel);
        }

        public void onHostRemoved(String name, String ipAddress, int portNumber, Object channel)
        {
            broadcastHostConnectionChanged(false, name, mGNetwork.getWifiName(), portNumber, channel);
        }
    };

    /**
     * Opens the channel to computer host on Wi-Fi wifi; address ("ip port") is for a computer that
     * does not announce itself, empty otherwise.
     */
    public boolean GNetworkReconnect(String wifi, String host, String address, StringBuilder errMsg)
    {
        return getGNetwork().connect(wifi, host, address, errMsg) != null;
    }

    public boolean isGNetworkDown()
    {
        return mGNetwork == null;
    }

    public void onComputerLicensed(boolean licensed)
    {
        if (licensed) getGNetwork();
    }

    public boolean isHostConnected(String wifi, String host)
    {
        return mGNetwork != null && mGNetwork.checkEntry(wifi, host);
    }

    public int getActiveConnectionCount()
    {
        return mGNetwork == null ? 0 : mGNetwork.getActiveConnectionCount();
    }

    // ---- end of computer destination, G2G network ----

    // ---- transfer engine (issue 6) ----

    // ---- end of transfer engine ----

    // ---- Ubuntu server destination (issue 7) ----

    // ---- end of Ubuntu server destination ----
}
