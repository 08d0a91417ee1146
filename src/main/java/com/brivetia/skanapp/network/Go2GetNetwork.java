/*
 * Keeps every computer heard or connected in mHosts and each live channel in mChannels, both keyed
 * by the lowercased host name. UDP announcements and accepted TCP sockets arrive through
 * mMessageCallback and mNetworkCallback. These add hosts, open channels and register each channel
 * once it reports in. send puts a Semaphore under a fresh GUID, and onReply stores the reply under
 * that GUID and releases it. A caller therefore waits on getSemaphore, then calls releaseTransfer
 * and getMessageEntry, or abortTransfer on failure. Thumbnail replies skip the semaphore and land
 * in requestMessages.
 */
package com.brivetia.skanapp.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.brivetia.skanapp.AppSettings;
import com.brivetia.skanapp.BoolRef;
import com.brivetia.skanapp.FileNode;
import com.brivetia.skanapp.FileNodeType;
import com.brivetia.skanapp.MainActivity;
import com.brivetia.skanapp.StringMap;
import com.brivetia.skanapp.Triplet;
import com.brivetia.skanapp.messagefactory.ChannelMessage;
import com.brivetia.skanapp.messagefactory.ChannelMessageType;
import com.brivetia.skanapp.messagefactory.G2GMessagePayloadBlob;
import com.brivetia.skanapp.messagefactory.Host;
import com.brivetia.skanapp.messagefactory.HostMobile;
import com.brivetia.skanapp.messagefactory.IG2GMessage;
import com.brivetia.skanapp.messagefactory.IG2GMessageError;
import com.brivetia.skanapp.messagefactory.IHost;
import com.brivetia.skanapp.messagefactory.MessageFactory;
import com.brivetia.skanapp.messagefactory.MessageType;
import com.brivetia.skanapp.messagefactory.RemoteChannelType;
import com.brivetia.skanapp.messagefactory.SqlInstance;
import com.brivetia.skanapp.pdf.LongRef;

import java.io.File;
import java.io.FileInputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

/**
 * Runs the G2G network: hears the computers announce themselves (UDP), opens a channel to each
 * (ChannelTcpInOut), sends the requests and hands each reply to whoever waits on its GUID.
 */
public class Go2GetNetwork implements IGo2GetNetwork
{
    /**
     * Bounds both the wait for each reply and connect's polling for a channel: 30 seconds.
     */
    public static final long MAX_REPLY_TIMEOUT_MILLISECONDS = 30000;
    /**
     * Each uploaded chunk is 262144 bytes; a 600000-byte file goes as 3 chunks of 262144, 262144
     * and 75712 bytes.
     */
    public static final int MAX_FILE_CHUNK_SIZE = 256 * 1024;
    private static final String TAG = "Go2GetNetwork";
    private static final byte VERSION = 1;
    /**
     * Passed as the instance argument of every request this class builds.
     */
    private static final byte[] NO_INSTANCE = new byte[24];

    private final Context mContext;
    private final NetworkListener mListener;
    private TransferStepListener mStepListener = null;
    private final HostMobile mLocalHost;
    private String mWifiName = "";
    private ChannelUdpIn mUdpIn = null;
    private ServerTcpListen mTcpListen = null;
    /**
     * Keyed by key(name). HostIsUp adds entries, HostIsDown removes them, and connect polls this
     * table for the host to appear.
     */
    private final Hashtable<String, IHost> mHosts = new Hashtable<String, IHost>();
    /**
     * Holds only channels that reported NewHostChannel; onChannelDown removes them by identity.
     */
    private final Hashtable<String, ChannelTcpInOut> mChannels = new Hashtable<String, ChannelTcpInOut>();
    /**
     * One semaphore for each request still awaited. send creates it with no permits, and onReply's
     * release is the only permit it gets here.
     */
    private final Hashtable<UUID, Semaphore> mSemaphores = new Hashtable<UUID, Semaphore>();
    /**
     * Replies parked until getMessageEntry takes them out.
     */
    private final Hashtable<UUID, IG2GMessage> mReplies = new Hashtable<UUID, IG2GMessage>();
    /**
     * GUIDs of thumbnail requests. onReply removes each mark when its reply comes, so the reply is
     * routed only once.
     */
    private final Hashtable<UUID, Boolean> mThumbnails = new Hashtable<UUID, Boolean>();
    /**
     * Maps a local path to its host name while sendFile runs, for hasPendingTransfer.
     */
    private final Hashtable<String, String> mUploads = new Hashtable<String, String>();
    /**
     * Static and public, so it is shared by every instance; this class only adds entries and never
     * removes them.
     */
    public static final Hashtable<UUID, IG2GMessage> requestMessages = new Hashtable<UUID, IG2GMessage>();

    public Go2GetNetwork(Context context, NetworkListener listener)
    {
        mContext = context;
        mListener = listener;
        mLocalHost = new HostMobile(context);
    }

    /**
     * A constant 1033 that every request built here carries as its language id.
     */
    public static int getLanguageId()
    {
        return 1033;
    }

    public enum NetworkType { UKNOWN, WIFI, MOBILE }

    public static boolean isWifiAvailable(Context context)
    {
        // A null NetworkInfo, when the device has no such network, counts as not available, the
        // same as disconnected.
        NetworkInfo info = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    public static boolean isMobileAvailable(Context context)
    {
        NetworkInfo info = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return info != null && info.isConnected();
    }

    /**
     * The network the phone is on now.
     */
    public NetworkType getNetworkType()
    {
        // Wi-Fi wins when both are connected; UKNOWN when neither is.
        return isWifiAvailable(mContext) ? NetworkType.WIFI : isMobileAvailable(mContext) ? NetworkType.MOBILE : NetworkType.UKNOWN;
    }

    public Context getContext()
    {
        return mContext;
    }

    /**
     * Starts hearing the computers (UDP 7888) and accepting their channels (TCP 7888).
     */
    public boolean start(G2GNetworkStatus networkStatus)
    {
        // Applied even on a repeated call, so a later start still updates the Wi-Fi name and the
        // local address.
        if (networkStatus != null) attachNetwork(networkStatus);
        // started once: the engine starts it again on each start request
        if (mUdpIn != null) return !mUdpIn.isDone();
        // The listeners are built once. When init fails, start is skipped and the result comes
        // from isDone on the unstarted channel.
        mUdpIn = new ChannelUdpIn(mMessageCallback, null);
        if (mUdpIn.init()) mUdpIn.start();
        mTcpListen = new ServerTcpListen(getLocalIpAddress(), mNetworkCallback);
        if (mTcpListen.init()) mTcpListen.start();
        return !mUdpIn.isDone();
    }

    /**
     * The network the phone is on now (the system's broadcast): its name becomes the network's
     * Wi-Fi name, and the phone's own host record takes its address.
     */
    public void attachNetwork(G2GNetworkStatus networkStatus)
    {
        mWifiName = networkStatus.getNetworkName();
        mLocalHost.onWifiConnected(networkStatus);
    }

    /**
     * Tells the network the Wi-Fi it is on; an empty name leaves the one it has.
     */
    public void sendMessage(String wifiName, String hostName, String message)
    {
        // hostName and message are ignored, and a null wifiName throws NullPointerException at
        // isEmpty.
        if (!wifiName.isEmpty()) mWifiName = wifiName;
    }

    public void setTransferStepListener(TransferStepListener listener)
    {
        mStepListener = listener;
    }

    /**
     * The Wi-Fi name; level[0] gets the Wi-Fi's signal, 0..4.
     */
    public String getConnectionName(int[] level)
    {
        // calculateSignalLevel with 5 levels maps the RSSI to 0..4. level needs at least one
        // element, or the write throws.
        level[0] = WifiManager.calculateSignalLevel(((WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getRssi(), 5);
        return mWifiName;
    }

    /**
     * The app's settings the engine asks: "UseMobile" is MainActivity.USE_MOBILE.
     */
    public boolean getBoolean(String key)
    {
        // The key is ignored, so every key answers MainActivity.USE_MOBILE.
        return MainActivity.USE_MOBILE;
    }

    public String getValue(String key)
    {
        // Gives "true" or "false" for any key.
        return String.valueOf(getBoolean(key));
    }

    public boolean updateFlag(String key, Boolean value)
    {
        // The key is ignored and value is unboxed, so a null value throws NullPointerException;
        // otherwise the result is always true.
        MainActivity.USE_MOBILE = value;
        return true;
    }

    private String getLocalIpAddress()
    {
        String ip = mLocalHost.getAddressWifi();
        return ip == null || ip.isEmpty() || ip.equals("0.0.0.0") ? "127.0.0.1" : ip;
    }

    private static String key(String hostName)
    {
        // Lowercases the name so "PC1" and "pc1" share one entry; every null name maps to "".
        return hostName == null ? "" : hostName.toLowerCase();
    }

    @Override
    public HostMobile getLocalHost()
    {
        return mLocalHost;
    }

    @Override
    public String getWifiName()
    {
        return mWifiName;
    }

    @Override
    public IHost getRemoteHost(byte[] hostBlob)
    {
        Host host = new Host();
        // null when the blob does not parse as a host.
        return host.fromBytes(hostBlob) ? host : null;
    }

    @Override
    public int broadcast(byte[] buf)
    {
        // Sends nothing and reports 0.
        return 0;
    }

    @Override
    public void quit()
    {
        if (mUdpIn != null) mUdpIn.quit();
        if (mTcpListen != null) mTcpListen.quit();
        // Iterates a copy, so removals from mChannels while channels quit cannot disturb the loop.
        for (ChannelTcpInOut channel : new ArrayList<ChannelTcpInOut>(mChannels.values())) {
            channel.quit();
        }
        // Cleared here rather than left to onChannelDown, so no entry outlives quit, whatever the
        // channels report.
        mChannels.clear();
    }

    // ---- computers and channels ----

    /**
     * The computers heard or connected: (name, device id, ip address).
     */
    public ArrayList<Triplet<String, String, String>> getPendingConnections()
    {
        ArrayList<Triplet<String, String, String>> list = new ArrayList<Triplet<String, String, String>>();
        for (IHost host : new ArrayList<IHost>(mHosts.values())) {
            // A null device id becomes "", so the middle field is never null.
            list.add(new Triplet<String, String, String>(host.getHostName(), host.getDeviceID() == null ? "" : host.getDeviceID(), host.getIpAddress(), 0, false));
        }
        return list;
    }

    public boolean checkEntry(String wifiName, String hostName)
    {
        ChannelTcpInOut channel = mChannels.get(key(hostName));
        // A dead channel counts as no channel, so callers open a new one.
        return channel != null && !channel.isDead();
    }

    /**
     * True when a channel is up to the computer at ipAddress.
     */
    public boolean checkConnection(String ipAddress)
    {
        for (ChannelTcpInOut channel : new ArrayList<ChannelTcpInOut>(mChannels.values())) {
            // Matches the channel's remote host address exactly; channels without a remote host
            // are skipped.
            if (!channel.isDead() && channel.getRemoteHost() != null && ipAddress.equals(channel.getRemoteHost().getIpAddress())) return true;
        }
        return false;
    }

    /**
     * The computers are heard on the Wi-Fi the phone is on.
     */
    public String getBestSsid(String wifiName)
    {
        return mWifiName;
    }

    /**
     * The address of a computer heard on Wi-Fi wifiName, "" when none is.
     */
    public String getIpAddress(String wifiName)
    {
        ArrayList<IHost> hosts = new ArrayList<IHost>(mHosts.values());
        // The name comparison ignores case. With several hosts, the first one the Hashtable yields
        // is returned. A null wifiName throws.
        if (!wifiName.equalsIgnoreCase(mWifiName) || hosts.isEmpty()) return "";
        return hosts.get(0).getIpAddress();
    }

    /**
     * Opens the channel to the computer heard at ipAddress.
     */
    public void connect(String wifiName, String ipAddress)
    {
        for (IHost host : new ArrayList<IHost>(mHosts.values())) {
            // Opens channels only to hosts at that address that lack a live one, so a second call
            // leaves a working channel in place.
            if (ipAddress.equals(host.getIpAddress()) && !checkEntry(wifiName, host.getHostName())) openChannel(host);
        }
    }

    /**
     * Opens the channels to the computers heard that have none.
     */
    public void refreshConnection()
    {
        for (IHost host : new ArrayList<IHost>(mHosts.values())) {
            // checkEntry keys only on the host name, so the Wi-Fi name passed here has no effect.
            if (!checkEntry(mWifiName, host.getHostName())) openChannel(host);
        }
    }

    /**
     * The engine's connect: the computer's name, or null when no channel comes up.
     */
    public String connect(String wifiName, String hostName, int index, String address, BoolRef retry)
    {
        // index and retry are unused; on success the result echoes hostName.
        return connect(wifiName, hostName, address, new StringBuilder()) == null ? null : hostName;
    }

    // No address is stored for a computer: it is found by its announcement.
    public String resolve(String request)
    {
        return "";
    }

    public String getServerAddress(String proxyName)
    {
        return "";
    }

    // Asked only when the computer has no channel: its route is connect.
    public boolean hasProxy(String wifiName)
    {
        return false;
    }

    public void createProxy(String wifiName, String hostName, String address)
    {
        // Blocks the calling thread for up to 30 seconds, like connect, and drops the result.
        connect(wifiName, hostName, address, new StringBuilder());
    }

    public int getActiveConnectionCount()
    {
        int count = 0;
        for (ChannelTcpInOut channel : new ArrayList<ChannelTcpInOut>(mChannels.values())) {
            if (!channel.isDead()) count++;
        }
        return count;
    }

    /**
     * Opens the channel to the computer and waits until its handshake is done. address is "ip port"
     * for a computer that was not heard on the network; empty waits for it to announce itself.
     * Returns the channel, or null with the reason in errMsg.
     */
    public ChannelTcpInOut connect(String wifiName, String hostName, String address, StringBuilder errMsg)
    {
        // One deadline covers the whole call, so polling stops 30 seconds after entry.
        long end = System.currentTimeMillis() + MAX_REPLY_TIMEOUT_MILLISECONDS;
        try {
            if (address != null && !address.isEmpty()) {
                String[] ipPort = address.split(" ");
                new ChannelTcpRelay(ipPort.length > 1 ? hostName + " " + ipPort[1] : hostName, ipPort[0], 7888, mNetworkCallback).start();
            }
            boolean opened = false;
            while (System.currentTimeMillis() < end) {
                // Returns once onChannelUp has registered a live channel under this name.
                if (checkEntry(wifiName, hostName)) return mChannels.get(key(hostName));
                IHost host = mHosts.get(key(hostName));
                // opened makes openChannel run at most once per call, while the handshake is still
                // under way.
                if (!opened && host != null) {
                    openChannel(host);
                    opened = true;
                }
                // Polls every 100 ms; an interrupt throws out of sleep and lands in the catch.
                Thread.sleep(100);
            }
        } catch (Exception ex) {
            // The exception message is appended as "null" when there is none.
            errMsg.append(ex.getMessage());
            return null;
        }
        // Reached when the deadline passes with no live channel.
        errMsg.append(MainActivity.getString("error_communication_channel_not_found"));
        return null;
    }

    private void openChannel(IHost host)
    {
        // Quits any previous channel first so a host never keeps two. The new channel is not
        // stored here; it appears in mChannels only after it reports NewHostChannel.
        ChannelTcpInOut old = mChannels.remove(key(host.getHostName()));
        if (old != null) old.quit();
        new ChannelTcpInOut(false, mLocalHost, getLocalIpAddress(), host, mMessageCallback, mNetworkCallback, RemoteChannelType.None);
    }

    private void onChannelUp(ChannelTcpInOut channel)
    {
        IHost host = channel.getRemoteHost();
        // Falls back to the channel's own key when it has no remote host.
        String name = host != null ? host.getHostName() : channel.getKey();
        // Adds the host only when it is new, so an existing record for that name is kept.
        if (host != null && !mHosts.containsKey(key(name))) mHosts.put(key(name), host);
        mChannels.put(key(name), channel);
        // Port 0 is reported when the remote host is unknown.
        if (mStepListener != null) mStepListener.onSuccess(name, mWifiName, host != null ? host.getPortNumber() : 0, channel);
        mListener.onStatusMessage(String.format("%s: %s", name, MainActivity.getString("computer_connected")));
    }

    private void onChannelDown(ChannelTcpInOut channel)
    {
        for (String name : new ArrayList<String>(mChannels.keySet())) {
            // Compares by identity and walks a copy of the keys, because the loop removes entries;
            // every name mapped to this channel is dropped.
            if (mChannels.get(name) == channel) {
                mChannels.remove(name);
                IHost host = channel.getRemoteHost();
                if (mStepListener != null) mStepListener.onFailure(host != null ? host.getHostName() : name, mWifiName, host != null ? host.getPortNumber() : 0, channel);
                mListener.onStatusMessage(String.format("%s: %s", host != null ? host.getHostName() : name, MainActivity.getString("computer_not_connected")));
            }
        }
    }

    private final IGo2GetNetworkCallback mNetworkCallback = new IGo2GetNetworkCallback()
    {
        public boolean handleMessage(ChannelMessageType type, Object data)
        {
            switch (type) {
                case NewHostChannel:
                    // The data is either a finished channel, which onChannelUp registers, or a
                    // host, which is recorded and then dialled.
                    if (data instanceof ChannelTcpInOut) onChannelUp((ChannelTcpInOut)data);
                    else if (data instanceof IHost) {
                        mHosts.put(key(((IHost)data).getHostName()), (IHost)data);
                        openChannel((IHost)data);
                    }
                    break;
                case IsDone:
                    // The data is cast to a channel unchecked; any other object throws
                    // ClassCastException.
                    onChannelDown((ChannelTcpInOut)data);
                    break;
                case NewTcpIn:
                    // Wraps the accepted socket as an inbound channel; like an outbound one, it is
                    // registered only when it reports NewHostChannel.
                    new ChannelTcpInOut(mWifiName, true, (Socket)data, mMessageCallback, mNetworkCallback, RemoteChannelType.None);
                    break;
                case Error:
                    Log.e(TAG, String.valueOf(data));
                    // falls through: the listener hears the error too
                default:
                    return mListener.onChannelMessage(type, data);
            }
            // Handled cases answer true; only the default case returns the listener's answer.
            return true;
        }

        public void onFatalError(String hostName, String message)
        {
            mListener.onFatalError(hostName, message);
        }
    };

    // ---- messages from the computers ----

    private final IGo2GetChannelCallback mMessageCallback = new IGo2GetChannelCallback()
    {
        public boolean handleMessage(MessageType type, Object data)
        {
            // Every message is cast to IG2GMessage, and the host and SQL cases also cast it to
            // G2GMessagePayloadBlob.
            IG2GMessage message = (IG2GMessage)data;
            switch (type) {
                case HostIsUp:
                    // The payload is a serialized host. One that does not parse is ignored, and a
                    // known name is overwritten with the fresh record.
                    IHost host = getRemoteHost(((G2GMessagePayloadBlob)message).getPayloadBlob());
                    if (host != null) mHosts.put(key(host.getHostName()), host);
                    break;
                case HostIsDown:
                    IHost gone = getRemoteHost(((G2GMessagePayloadBlob)message).getPayloadBlob());
                    // Only the host entry is dropped; any channel to it stays in mChannels until
                    // it reports IsDone.
                    if (gone != null) mHosts.remove(key(gone.getHostName()));
                    break;
                case SqlInstanceIsUp:
                case SqlInstanceIsDown:
                    SqlInstance instance = new SqlInstance();
                    // The listener gets NewSqlInstance or SqlInstanceIsDown with the parsed
                    // instance; a payload that does not parse is dropped without notice.
                    if (instance.fromBytes(((G2GMessagePayloadBlob)message).getPayloadBlob()))
                        mListener.onChannelMessage(type == MessageType.SqlInstanceIsUp ? ChannelMessageType.NewSqlInstance : ChannelMessageType.SqlInstanceIsDown, instance);
                    break;
                default:
                    // Every other type is taken as a reply to a request.
                    onReply(message);
                    break;
            }
            return true;
        }
    };

    private void onReply(IG2GMessage message)
    {
        UUID guid = message.getRequestGuid();
        // Thumbnail replies are checked first. Because the mark is removed, a second reply with
        // the same GUID falls through to the semaphore path.
        if (mThumbnails.remove(guid) != null) {
            requestMessages.put(guid, message);
            AppSettings.enqueueUuid(AppSettings.FLAG_8192, guid);
            return;
        }
        Semaphore sema = mSemaphores.get(guid);
        // With no semaphore (never sent here, or already removed by releaseTransfer or
        // abortTransfer), the reply goes to the listener as an unsolicited Message.
        if (sema == null) {
            mListener.onChannelMessage(ChannelMessageType.Message, new ChannelMessage(message));
            return;
        }
        // Stored before release, so the thread woken by the permit finds it in mReplies.
        mReplies.put(guid, message);
        sema.release();
    }

    // ---- requests and their replies ----

    private UUID send(String hostName, UUID guid, byte[] message, BoolRef busy, StringBuilder errMsg)
    {
        ChannelTcpInOut channel = mChannels.get(key(hostName));
        if (channel == null || channel.isDead()) {
            // busy is true when a channel exists but is dead, and false when there is none.
            if (busy != null) busy.Value = channel != null;
            errMsg.append(MainActivity.getString("error_communication_channel_not_found"));
            return null;
        }
        // Registered before sending, so a reply that arrives before sendPackage returns still
        // finds its semaphore.
        mSemaphores.put(guid, new Semaphore(0));
        if (!channel.sendPackage(message, TAG)) {
            // Removed again on a failed send, so getPendingCount does not count it.
            mSemaphores.remove(guid);
            errMsg.append(MainActivity.getString("error_communication_channel_not_found"));
            return null;
        }
        return guid;
    }

    private String firstChannel()
    {
        for (String name : new ArrayList<String>(mChannels.keySet())) {
            ChannelTcpInOut channel = mChannels.get(name);
            // Returns the first live channel in Hashtable order, or "" when there is none, in
            // which case send fails as channel not found.
            if (channel != null && !channel.isDead()) return name;
        }
        return "";
    }

    /**
     * Asks for the computers (Computer), the drives (Drive) or the contents of folder (Folder) of
     * the node's computer; folder-only listings set bit 1 of the instructions.
     */
    public UUID startTransfer(FileNode node, FileNodeType type, String folder, boolean foldersOnly, BoolRef busy, LongRef timeout, StringBuilder errMsg)
    {
        UUID guid = UUID.randomUUID();
        String me = mLocalHost.getHostName() == null ? "" : mLocalHost.getHostName();
        if (type == FileNodeType.Computer) {
            // The computer list goes through whichever live channel firstChannel picks, not
            // through a channel chosen from node.
            return send(firstChannel(), guid, MessageFactory.CreateMessageGetHostNames(me, me, getLocalIpAddress(), guid, NO_INSTANCE, getLanguageId(), 0, 0, "", "", node.NETWORK, "", ""), busy, errMsg);
        }
        // A Drive listing asks from the empty root, and a Folder listing uses folder as given. The
        // pattern is "*", foldersOnly sends 1, and timeout is unused.
        String root = type == FileNodeType.Drive ? "" : folder;
        return send(node.COMPUTER, guid, MessageFactory.CreateMessageGetFolders(me, node.COMPUTER, getLocalIpAddress(), guid, NO_INSTANCE, node.COMPUTER, root, "*", foldersOnly ? 1 : 0, getLanguageId(), 0, 0, "", "", "", ""), busy, errMsg);
    }

    /**
     * Asks for chunk chunkIdx (of chunkSize bytes) of the computer's file remotePath, to be saved
     * as localPath; all chunks of one file share groupGuid.
     */
    public UUID startTransferWithId(int requestId, String wifiName, String hostName, String hostGuid, String localPath, String remotePath, int chunkSize, int chunkIdx, UUID groupGuid, LongRef timeout, StringBuilder errMsg)
    {
        UUID guid = UUID.randomUUID();
        // busy is passed as null, so a dead channel is not reported through it; the reply releases
        // the semaphore as usual.
        return send(hostName, guid, MessageFactory.CreateMessageGetFolderFileChunk(MessageType.GetFolderFileChunk, NO_INSTANCE, requestId, groupGuid, hostName, remotePath, mLocalHost.getHostName(), localPath,
                0, chunkSize, 0, chunkIdx, null, guid, "", hostGuid, getLanguageId()), null, errMsg);
    }

    /**
     * Asks the computer to create folder name in root + folderPath.
     */
    public UUID startTransferSimple(int requestId, String wifiName, String hostName, String root, String folderPath, String name, LongRef timeout, StringBuilder errMsg)
    {
        UUID guid = UUID.randomUUID();
        // root and folderPath are joined with no separator added, e.g. "C:\Docs\" + "Scans" gives
        // "C:\Docs\Scans".
        return send(hostName, guid, MessageFactory.CreateMessageCreateFolder(MessageType.CreateFolder, NO_INSTANCE, requestId, 0, hostName, root + folderPath, name, "", guid, "", "", getLanguageId()), null, errMsg);
    }

    /**
     * Asks the job's computer for a JPEG thumbnail (THUMB_SIZE wide) of ROOT_FOLDER + FILE_NAME; the
     * reply lands in requestMessages and its GUID goes to the engine as FLAG_8192.
     */
    public boolean requestThumbnails(StringMap job, StringBuilder errMsg)
    {
        UUID guid = UUID.randomUUID();
        // A missing or non-numeric THUMB_SIZE throws NumberFormatException here; the size is
        // requested as both width and height.
        int size = Integer.parseInt(job.get("THUMB_SIZE"));
        String host = job.get("COMPUTER");
        if (send(host, guid, MessageFactory.CreateMessageGetFolderFile(MessageType.GetFolderFile, NO_INSTANCE, 0, "", "", 0, host, job.get("ROOT_FOLDER"), job.get("FILE_NAME"), 0, 0, size, size, 96, 96, null, null, guid, "", "", getLanguageId()), null, errMsg) == null) {
            return false;
        }
        // Removes the semaphore that send created, so no caller waits; mThumbnails routes the
        // reply to requestMessages instead.
        mSemaphores.remove(guid);
        mThumbnails.put(guid, true);
        return true;
    }

    /**
     * Fetches an Ubuntu server file's thumbnail: POSTs the job's file info to its LAN (or, with
     * usePublic, its public) thumbnail URL and saves the JPEG reply as the job's local thumb path.
     */
    public boolean requestThumbnails(StringMap job, StringBuilder errMsg, boolean usePublic)
    {
        // Picks the public or the LAN URL key; a missing entry fails without writing to errMsg.
        String address = job.get(usePublic ? "BKEY_UBUNTU_URL_ADDRESS_PUBLIC" : "BKEY_UBUNTU_URL_ADDRESS");
        if (address == null) return false;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            // setDoOutput makes HttpURLConnection send a POST carrying the JSON body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            connection.getOutputStream().write(job.get("BKEY_UBUNTU_FILE_INFO_JSON").getBytes("UTF-8"));
            // Any status other than 200, including other 2xx codes, fails with the server's reason
            // phrase in errMsg.
            if (connection.getResponseCode() != 200) {
                errMsg.append(connection.getResponseMessage());
                return false;
            }
            // Creates the folder before the copy; REPLACE_EXISTING then overwrites an older
            // thumbnail at that path.
            new File(job.get("BKEY_UBUNTU_LOCAL_FOLDER")).mkdirs();
            Files.copy(connection.getInputStream(), new File(job.get("BKEY_UBUNTU_LOCAL_THUMB_PATH")).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            // Timeouts, I/O errors and a missing job key all end here; a null exception message is
            // appended as "null".
            errMsg.append(e.getMessage());
            return false;
        }
    }

    public Semaphore getSemaphore(UUID guid)
    {
        // null once releaseTransfer or abortTransfer has run, so wait on it before either.
        return mSemaphores.get(guid);
    }

    public void releaseTransfer(UUID guid)
    {
        // Call after the wait: once the semaphore is removed, a late reply goes to the listener
        // instead of mReplies.
        mSemaphores.remove(guid);
    }

    public IG2GMessage getMessageEntry(UUID guid)
    {
        // Removes the reply as it returns it, so each reply is handed out once; null when none
        // arrived.
        return mReplies.remove(guid);
    }

    public void abortTransfer(UUID guid)
    {
        // Clears both tables, so neither a late reply nor a stored one remains.
        mSemaphores.remove(guid);
        mReplies.remove(guid);
    }

    /**
     * The requests sent that wait for their reply.
     */
    public int getPendingCount()
    {
        // Counts registered semaphores, including requests whose reply came but has not been
        // collected.
        return mSemaphores.size();
    }

    /**
     * Sends the phone's file localPath to computer hostName, into its folder under the file's name.
     */
    public boolean sendFile(String hostName, String localPath)
    {
        // Marks the upload for hasPendingTransfer; the finally block clears the mark even when
        // uploadFile throws.
        mUploads.put(localPath, hostName);
        try {
            // An empty address makes connect wait for the computer to announce itself; the remote
            // path is the bare file name.
            return uploadFile(mWifiName, hostName, "", new File(localPath).getName(), localPath, new StringBuilder()) != null;
        } finally {
            mUploads.remove(localPath);
        }
    }

    public boolean hasPendingTransfer(String hostName, String localPath)
    {
        // Case-insensitive; false when no upload of localPath is running, since
        // equalsIgnoreCase(null) is false.
        return hostName.equalsIgnoreCase(mUploads.get(localPath));
    }

    /**
     * Sends the phone's file localPath to the computer as remotePath in chunks and waits for each
     * to be confirmed; connects first (address as for connect) when no channel is up. Returns
     * remotePath, or null with the reason in errMsg.
     */
    public String uploadFile(String wifiName, String hostName, String address, String remotePath, String localPath, StringBuilder errMsg)
    {
        // Connects only when there is no live channel; on failure, connect fills errMsg.
        if (!checkEntry(wifiName, hostName) && connect(wifiName, hostName, address, errMsg) == null) return null;
        File file = new File(localPath);
        long length = file.length();
        // Ceiling division with a floor of one chunk, so an empty file still sends a single 0-byte
        // chunk.
        long count = Math.max(1, (length + MAX_FILE_CHUNK_SIZE - 1) / MAX_FILE_CHUNK_SIZE);
        try (FileInputStream in = new FileInputStream(file)) {
            for (long idx = 0; idx < count; idx++) {
                // Every chunk is full size except the last, which takes the remainder.
                byte[] chunk = new byte[(int)Math.min(MAX_FILE_CHUNK_SIZE, length - idx * MAX_FILE_CHUNK_SIZE)];
                // read may return fewer bytes than asked for, so the loop repeats until the chunk
                // is full.
                int read = 0;
                while (read < chunk.length) read += in.read(chunk, read, chunk.length - read);
                // The chunk's CRC32 travels in the same message as the chunk.
                CRC32 crc = new CRC32();
                crc.update(chunk);
                UUID guid = UUID.randomUUID();
                // Carries the total length, chunk size, chunk count, index and byte offset; chunk
                // 2 of the 600000-byte file starts at 524288.
                if (send(hostName, guid, MessageFactory.CreateMessageSaveFolderFileChunkToDisk(MessageType.SaveFolderFileChunkToDisk, NO_INSTANCE, 0, mLocalHost.getHostName(), localPath, hostName, remotePath,
                        length, MAX_FILE_CHUNK_SIZE, count, idx, idx * MAX_FILE_CHUNK_SIZE, crc.getValue(), chunk, guid, "", "", getLanguageId()), null, errMsg) == null) {
                    return null;
                }
                // Waits up to 30 seconds per chunk; the next chunk is sent only after this one is
                // confirmed.
                boolean arrived = getSemaphore(guid).tryAcquire(MAX_REPLY_TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS);
                // Removed before the reply is read, so a reply that comes after a timeout is not
                // stored in mReplies.
                releaseTransfer(guid);
                IG2GMessage reply = getMessageEntry(guid);
                if (!arrived || reply == null || reply.getMessageType() != MessageType.SaveFolderFileChunkToDiskReply) {
                    // An error reply's own text is used; a timeout or any other reply type gives
                    // the generic message.
                    errMsg.append(reply instanceof IG2GMessageError ? ((IG2GMessageError)reply).getErrorMessage() : MainActivity.getString("error_unexpected_message_type_reply"));
                    abortTransfer(guid);
                    return null;
                }
            }
        } catch (Exception ex) {
            // I/O errors and interrupts stop the upload; chunks already sent are not undone.
            errMsg.append(ex.getMessage());
            return null;
        }
        return remotePath;
    }
}
