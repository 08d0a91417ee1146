package com.brivetia.skanapp;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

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

    // ---- end of computer destination, G2G network ----

    // ---- transfer engine (issue 6) ----

    // ---- end of transfer engine ----

    // ---- Ubuntu server destination (issue 7) ----

    // ---- end of Ubuntu server destination ----
}
