/*
 * Installs a process-wide default uncaught-exception handler in onCreate and watches activity
 * creation only to remember the latest MainActivity. When a thread dies with an exception and no
 * MainActivity has been created yet, handleUncaughtException passes it to the handler that existed
 * before this class loaded. Otherwise it writes the stack trace through AppSettings.writeLog, may
 * stop the CloudTransfer service, finishes MainActivity and exits the process with status 1. The
 * other lifecycle callbacks are empty.
 */
package com.brivetia.skanapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class SkanApp extends Application implements Application.ActivityLifecycleCallbacks
{
    private final String TAG = "SkanApp";

    private MainActivity mainActivity = null;
    private boolean mainActivityCreated = false;
    // The handler in place before any SkanApp replaced it.
    private static final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Registering itself makes onActivityCreated run for each activity, which is the only
        // place mainActivity is set.
        this.registerActivityLifecycleCallbacks(this);

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {
            @Override
            public void uncaughtException(Thread thread, Throwable e)
            {
                handleUncaughtException(thread, e);
            }
        });
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        // Each new MainActivity replaces the stored one; no callback clears the flag again.
        if(activity instanceof MainActivity)
        {
            mainActivity = (MainActivity)activity;
            mainActivityCreated = true;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {

    }

    @Override
    public void onActivityPaused(Activity activity)
    {

    }
    @Override
    public void onActivityResumed(Activity activity)
    {

    }
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle)
    {

    }

    @Override
    public void onActivityStarted(Activity activity)
    {

    }
    @Override
    public void onActivityStopped(Activity activity)
    {

    }

    public void handleUncaughtException(Thread thread, Throwable e)
    {
        // Runs before any branch, so the trace reaches standard error even when the previous
        // handler takes over.
        e.printStackTrace();
        // Until MainActivity exists, the previous default handler takes over.
        if(!mainActivityCreated)
        {
            if(previousHandler != null)
                previousHandler.uncaughtException(thread, e);
            return;
        }

        try
        {
            Log.e(TAG, String.format("handleUncaughtException thread: %s", thread.getName()));

            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            AppSettings.writeLog(sw.toString(), true);

            // The service is stopped only when MainActivity says it need not keep running.
            if(!mainActivity.keepCloudTransferRunning())
            {
                Intent mServiceIntent = new Intent(this, CloudTransfer.class);
                stopService(mServiceIntent);
            }

            mainActivity.finish();
            System.exit(1);
        }
        catch(Exception ex)
        {
            // Failures while logging or shutting down still end with exit status 1.
            Log.e(TAG, ex.getMessage());
            System.exit(1);
        }
    }
}
