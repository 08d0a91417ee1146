/*
 * Bound service that owns the transfer engine (mObserver) for as long as it lives and turns the
 * engine's progress callbacks into local broadcasts for MainActivity. onCreate builds the engine
 * from the folders MainActivity resolves under DCIM and Pictures, registers itself as the engine's
 * listener, then starts the folder watch and the worker; onDestroy stops them in the reverse order
 * and drops the engine. Each broadcast, update and callback method funnels through send, which
 * stamps SharedCommands.FILTER and a command code, so the receiver MainActivity registers on that
 * filter can dispatch it. The G2G network methods reach the network through mObserver, so they
 * only work between onCreate and onDestroy.
 */
package com.brivetia.skanapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

import com.brivetia.skanapp.network.G2GNetworkStatus;
import com.brivetia.skanapp.network.Go2GetNetwork;

/**
 * The app's transfer Service: MainActivity binds it and reaches it through the binder.
 */
public class CloudTransfer extends Service implements ICloudTransferCallback
{
    /**
     * In-process binder: a client bound from the same process casts the IBinder it receives to
     * this type and calls getService to reach the running instance directly.
     */
    public class LocalBinder extends Binder
    {
        public CloudTransfer getService()
        {
            return CloudTransfer.this;
        }
    }

    /**
     * One binder instance is handed to every client that binds.
     */
    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    // ---- computer destination, G2G network ----

    /**
     * The G2G network of the computer destination: the engine's, started on first use.
     */
    public Go2GetNetwork getGNetwork()
    {
        // Needs mObserver, which exists only between onCreate and onDestroy.
        return mObserver.getGNetwork();
    }

    /**
     * Opens the channel to computer host on Wi-Fi wifi; address ("ip port") is for a computer that
     * does not announce itself, empty otherwise.
     */
    public boolean GNetworkReconnect(String wifi, String host, String address, StringBuilder errMsg)
    {
        // True when connect hands back a channel object; errMsg is passed through so that connect
        // can fill it.
        return getGNetwork().connect(wifi, host, address, errMsg) != null;
    }

    public boolean isGNetworkDown()
    {
        return mObserver.isNetworkStopped();
    }

    public void onComputerLicensed(boolean licensed)
    {
        // The returned network is discarded: the call is made only so that the engine starts its
        // network on first use.
        if (licensed) getGNetwork();
    }

    public boolean isHostConnected(String wifi, String host)
    {
        return mObserver.checkNetworkEntry(wifi, host);
    }

    public int getActiveConnectionCount()
    {
        // A stopped network reports 0 without calling getGNetwork, which would start it again.
        return mObserver.isNetworkStopped() ? 0 : getGNetwork().getActiveConnectionCount();
    }

    /**
     * The Wi-Fi network the phone is on; level[0] gets its signal, 0..4.
     */
    public String getWifiNameAndLevel(int[] level)
    {
        WifiInfo info = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        // calculateSignalLevel with 5 levels maps the RSSI onto 0..4, the range that
        // MainActivity's signal icons are indexed by.
        level[0] = WifiManager.calculateSignalLevel(info.getRssi(), 5);
        // the SSID is "<unknown ssid>" to an app without location access: the network's name is the SSID too
        G2GNetworkStatus status = BroadcastManager.getNetworkStatus(this);
        // Android returns an SSID wrapped in quotes, so "\"Office\"" becomes Office; when the
        // broadcast manager has a status, its network name is used instead of the SSID.
        return (status == null ? info.getSSID() : status.getNetworkName()).replaceAll("\"", "");
    }

    // ---- transfer engine ----

    private static final String TAG = "CloudTransfer";
    public static boolean SYNC_MODE = false;
    /** The transfer engine: watches SkanApp/Cloud and runs the delivery workers. */
    public AppSettings mObserver = null;

    /** The engine's last online check (the coupon and partner tasks ask it). */
    public boolean isOnline() { return mObserver != null && mObserver.isOnline(); }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Each folder goes through MainActivity's helper, which creates it when missing; the log
        // file is SkanApp.log in the ErrLog folder, and the two trailing strings are passed as
        // they stand.
        mObserver = new AppSettings(MainActivity.getOutputDCIMFolderPerm_OT(AppSettings.CLOUD_DIR),
                MainActivity.getOutputDCIMFolderPerm_OT(AppSettings.PDF_DIR),
                new File(MainActivity.getOutputDCIMErrLogPathPerm_OT(), "SkanApp.log").getPath(),
                MainActivity.getOutputDCIMFolderPerm_OT(AppSettings.FAILED_DIR),
                MainActivity.getOutputDCIMFolderPerm_OT(AppSettings.TEMP_DIR),
                MainActivity.getOutputPictureFolderPerm_OT(AppSettings.STORAGE_DIR_NAME),
                MainActivity.getOutputDCIMFolderPerm_OT(AppSettings.CONTENT_DIR),
                MainActivity.getOutputDCIMFolderPerm_OT(AppSettings.CONFIG_DIR),
                MainActivity.getOutputDCIMFolderPerm_OT(AppSettings.PENDING_RAW_DIR),
                "SkanApp_", "1");
        // The listener is registered before watching and the worker start, so the engine's first
        // events already reach this service.
        mObserver.setProgressListener(this);
        mObserver.startWatching();
        mObserver.startWorker();
    }

    @Override
    public void onDestroy()
    {
        // The guard lets a second destroy pass; watching stops before shutdown so no new file is
        // queued for a worker that is going away, and the null field makes isOnline and
        // isConnected report false afterwards.
        if (mObserver != null) {
            mObserver.stopWatching();
            mObserver.shutdown();
            mObserver = null;
        }
        super.onDestroy();
    }

    private void send(int command, Intent intent)
    {
        // The action and command are stamped onto the caller's intent; a local broadcast reaches
        // receivers in this process only.
        intent.setAction(SharedCommands.FILTER);
        intent.putExtra(SharedCommands.COMMAND, command);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void send(int command, int result, String msg)
    {
        // Form used by most callbacks: an int in RESULT and a string in MSG.
        send(command, new Intent().putExtra(SharedCommands.RESULT, result).putExtra(SharedCommands.MSG, msg));
    }

    public void broadcastPushMessageStatus(int glyphType, String contents) { send(SharedCommands.CMD_PUSH_MESSAGE_STATUS, glyphType, contents); }
    public void broadcastHostConnectionChanged(boolean connected, String hostname, String userName, int port, Object connection)
    {
        // MainActivity splits MSG on commas and reads part 0 as the computer and part 1 as the
        // Wi-Fi network, so the userName argument fills the network slot.
        send(SharedCommands.CMD_CONNECTION_CHANGED_HOST, connected ? 1 : 0, String.format("%s,%s,%d", hostname, userName, port));
    }
    public void broadcastVerifySmtpConnection(boolean success, String serverDetails) { send(SharedCommands.CMD_SMTP_VERIFY_RESULT, success ? 1 : 0, serverDetails); }
    public void broadcastWarning(String title, String contents)
    {
        // The warning joins MainActivity's list before the broadcast, so a receiver that opens the
        // list finds it; the title travels as CLOUD_PATH.
        MainActivity.mWarnings.add(new CloudError(true, title, contents));
        send(SharedCommands.CMD_WARNING, new Intent().putExtra(SharedCommands.CLOUD_PATH, title).putExtra(SharedCommands.MSG, contents));
    }
    public void updatePendingCount(int pendingCount) { send(SharedCommands.CMD_PENDING_COUNT, pendingCount, ""); }
    public void broadcastPDFStatus(int glyphH, String contents) { send(SharedCommands.CMD_PDF_STATUS, glyphH, contents); }
    /**
     * Per-destination count: the destination's int value rides in DESTINATION_TYPE_DATA beside the
     * count in RESULT.
     */
    public void updatePendingCount(DestinationType to, int pendingCount)
    {
        send(SharedCommands.CMD_PENDING_DESTINATION_COUNT, new Intent().putExtra(SharedCommands.RESULT, pendingCount).putExtra(SharedCommands.DESTINATION_TYPE_DATA, to.getValue()));
    }
    public void broadcastWifiNameAndLevel(String ssid, int signalStrength) { send(SharedCommands.CMD_WIFI_CHANGED, signalStrength, ssid); }
    public void broadcastQAssignStatus(int glyphh, String contents) { send(SharedCommands.CMD_QASSIGN_STATUS, glyphh, contents); }
    public void broadcastOCRPendingStatus(boolean pending, String folderId) { send(SharedCommands.CMD_OCR_PENDING_STATUS, pending ? 1 : 0, folderId); }
    public void broadcastOCRStatus(int glyphh, String contents) { send(SharedCommands.CMD_OCR_STATUS, new Intent().putExtra(SharedCommands.DATA, contents).putExtra(SharedCommands.OCR_STATUS_FLAG, glyphh)); }
    public void broadcastAbandonedStatus(int glyphh, String contents) { send(SharedCommands.CMD_ABANDONED_STATUS, glyphh, contents); }
    /**
     * RESULT 1 here and RESULT 0 in onWorkFinished mark the start and end of a work run.
     */
    public void updateWorkStatusOn() { send(SharedCommands.CMD_PING, 1, ""); }
    /**
     * Several callbacks share CMD_INVALIDATE with different RESULT and MSG values; MainActivity's
     * handler only redraws the overlay for this command.
     */
    public void invalidateClient() { send(SharedCommands.CMD_INVALIDATE, 0, ""); }
    public void invalidateClientThumbnail(String fileName) { send(SharedCommands.CMD_INVALIDATE, 1, fileName); }
    public void onWorkFinished() { send(SharedCommands.CMD_PING, 0, ""); }
    /**
     * stopSelf only ends the started state; while a client is still bound, the service keeps
     * running until it unbinds.
     */
    public void finalDestroy() { stopSelf(); }
    /**
     * False whenever the engine is gone, for example after onDestroy.
     */
    public boolean isConnected() { return mObserver != null && mObserver.isNetworkConnected(this); }
    public void onGDriveRequest(String operation) { send(SharedCommands.CMD_GDRIVE_REQUEST, 0, operation); }
    public Context getContext() { return this; }
    public void onThreadDone(String threadName) { Log.i(TAG, "thread done: " + threadName); }
    public void onDestinationStatusChange(boolean status) { send(SharedCommands.CMD_DESTINATION_STATUS, status ? 1 : 0, ""); }
    public void onPreviewAvailable(String baseName, int lastNumber) { send(SharedCommands.CMD_INVALIDATE, lastNumber, baseName); }
    public void onPreviewTotalChanged(int previewsTotal) { send(SharedCommands.CMD_INVALIDATE, previewsTotal, ""); }
    /**
     * The online state travels as RESULT 1 or 0 under INTERNET_UP.
     */
    public void setOnline(boolean online) { send(SharedCommands.INTERNET_UP, online ? 1 : 0, ""); }
    public void setCounts(int pageCount, int fileCount) { send(SharedCommands.CMD_INVALIDATE, pageCount, String.valueOf(fileCount)); }
}
