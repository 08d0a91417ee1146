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
}
