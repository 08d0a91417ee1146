package com.brivetia.skanapp.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.brivetia.skanapp.AppSettings;
import com.brivetia.skanapp.BoolRef;
import com.brivetia.skanapp.FileNode;
import com.brivetia.skanapp.FileNodeType;
import com.brivetia.skanapp.MainActivity;
import com.brivetia.skanapp.StringMap;
import com.brivetia.skanapp.Triplet;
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
    public static final long MAX_REPLY_TIMEOUT_MILLISECONDS = 30000;
    public static final int MAX_FILE_CHUNK_SIZE = 256 * 1024;
    private static final String TAG = "Go2GetNetwork";
    private static final byte VERSION = 1;
    private static final byte[] NO_INSTANCE = new byte[24];

    private final Context mContext;
    private final IGo2GetNetworkHostConnectionChanged mHostListener;
    private final HostMobile mLocalHost;
    private String mWifiName = "";
    private ChannelUdpIn mUdpIn = null;
    private ServerTcpListen mTcpListen = null;
    private final Hashtable<String, IHost> mHosts = new Hashtable<String, IHost>();
    private final Hashtable<String, ChannelTcpInOut> mChannels = new Hashtable<String, ChannelTcpInOut>();
    private final Hashtable<UUID, Semaphore> mSemaphores = new Hashtable<UUID, Semaphore>();
    private final Hashtable<UUID, IG2GMessage> mReplies = new Hashtable<UUID, IG2GMessage>();
    private final Hashtable<UUID, Boolean> mThumbnails = new Hashtable<UUID, Boolean>();
    public static final Hashtable<UUID, IG2GMessage> requestMessages = new Hashtable<UUID, IG2GMessage>();

    public Go2GetNetwork(Context context, IGo2GetNetworkHostConnectionChanged hostListener)
    {
        mContext = context;
        mHostListener = hostListener;
        mLocalHost = new HostMobile(context);
    }

    public static int getLanguageId()
    {
        return 1033;
    }

    public enum NetworkType { UKNOWN, WIFI, MOBILE }

    public static boolean isWifiAvailable(Context context)
    {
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
        if (networkStatus != null) {
            mWifiName = networkStatus.getNetworkName();
            mLocalHost.onWifiConnected(networkStatus);
        }
        mUdpIn = new ChannelUdpIn(mMessageCallback, null);
        if (mUdpIn.init()) mUdpIn.start();
        mTcpListen = new ServerTcpListen(getLocalIpAddress(), mNetworkCallback);
        if (mTcpListen.init()) mTcpListen.start();
        return !mUdpIn.isDone();
    }

    private String getLocalIpAddress()
    {
        String ip = mLocalHost.getAddressWifi();
        return ip == null || ip.isEmpty() || ip.equals("0.0.0.0") ? "127.0.0.1" : ip;
    }

    private static String key(String hostName)
    {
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
        return host.fromBytes(hostBlob) ? host : null;
    }

    @Override
    public int broadcast(byte[] buf)
    {
        return 0;
    }

    @Override
    public void quit()
    {
        if (mUdpIn != null) mUdpIn.quit();
        if (mTcpListen != null) mTcpListen.quit();
        for (ChannelTcpInOut channel : new ArrayList<ChannelTcpInOut>(mChannels.values())) {
            channel.quit();
        }
        mChannels.clear();
    }

    // ---- computers and channels ----

    /**
     * The computers heard or connected: (name, device id, ip address).
     */
    public ArrayList<Triplet<String, String, String>> getPendingConnections()
    {
        ArrayList<Triplet<String, String, String>> list = new ArrayList<Triplet<String, String, String>>();
        for (IHost host : mHosts.values()) {
            list.add(new Triplet<String, String, String>(host.getHostName(), host.getDeviceID() == null ? "" : host.getDeviceID(), host.getIpAddress(), 0, false));
        }
        return list;
    }

    public boolean checkEntry(String wifiName, String hostName)
    {
        ChannelTcpInOut channel = mChannels.get(key(hostName));
        return channel != null && !channel.isDead();
    }

    public int getActiveConnectionCount()
    {
        int count = 0;
        for (ChannelTcpInOut channel : mChannels.values()) {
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
        long end = System.currentTimeMillis() + MAX_REPLY_TIMEOUT_MILLISECONDS;
        try {
            if (address != null && !address.isEmpty()) {
                String[] ipPort = address.split(" ");
                new ChannelTcpRelay(ipPort.length > 1 ? hostName + " " + ipPort[1] : hostName, ipPort[0], 7888, mNetworkCallback).start();
            }
            boolean opened = false;
            while (System.currentTimeMillis() < end) {
                if (checkEntry(wifiName, hostName)) return mChannels.get(key(hostName));
                IHost host = mHosts.get(key(hostName));
                if (!opened && host != null) {
                    openChannel(host);
                    opened = true;
                }
                Thread.sleep(100);
            }
        } catch (Exception ex) {
            errMsg.append(ex.getMessage());
            return null;
        }
        errMsg.append(MainActivity.getString("error_communication_channel_not_found"));
        return null;
    }

    private void openChannel(IHost host)
    {
        ChannelTcpInOut old = mChannels.remove(key(host.getHostName()));
        if (old != null) old.quit();
        new ChannelTcpInOut(false, mLocalHost, getLocalIpAddress(), host, mMessageCallback, mNetworkCallback, RemoteChannelType.None);
    }

    private void onChannelUp(ChannelTcpInOut channel)
    {
        IHost host = channel.getRemoteHost();
        String name = host != null ? host.getHostName() : channel.getKey();
        if (host != null && !mHosts.containsKey(key(name))) mHosts.put(key(name), host);
        mChannels.put(key(name), channel);
        if (mHostListener != null) mHostListener.onHostAdded(name, host != null ? host.getIpAddress() : "", host != null ? host.getPortNumber() : 0, channel);
    }

    private void onChannelDown(ChannelTcpInOut channel)
    {
        for (String name : new ArrayList<String>(mChannels.keySet())) {
            if (mChannels.get(name) == channel) {
                mChannels.remove(name);
                IHost host = channel.getRemoteHost();
                if (mHostListener != null) mHostListener.onHostRemoved(host != null ? host.getHostName() : name, host != null ? host.getIpAddress() : "", host != null ? host.getPortNumber() : 0, channel);
            }
        }
    }

    private final IGo2GetNetworkCallback mNetworkCallback = new IGo2GetNetworkCallback()
    {
        public boolean handleMessage(ChannelMessageType type, Object data)
        {
            switch (type) {
                case NewHostChannel:
                    if (data instanceof ChannelTcpInOut) onChannelUp((ChannelTcpInOut)data);
                    else if (data instanceof IHost) {
                        mHosts.put(key(((IHost)data).getHostName()), (IHost)data);
                        openChannel((IHost)data);
                    }
                    break;
                case IsDone:
                    onChannelDown((ChannelTcpInOut)data);
                    break;
                case NewTcpIn:
                    new ChannelTcpInOut(mWifiName, true, (Socket)data, mMessageCallback, mNetworkCallback, RemoteChannelType.None);
                    break;
                case Error:
                    Log.e(TAG, String.valueOf(data));
                    break;
            }
            return true;
        }

        public void onFatalError(String hostName, String message)
        {
            Log.e(TAG, String.format("%s: %s", hostName, message));
        }
    };

    // ---- messages from the computers ----

    private final IGo2GetChannelCallback mMessageCallback = new IGo2GetChannelCallback()
    {
        public boolean handleMessage(MessageType type, Object data)
        {
            IG2GMessage message = (IG2GMessage)data;
            switch (type) {
                case HostIsUp:
                    IHost host = getRemoteHost(((G2GMessagePayloadBlob)message).getPayloadBlob());
                    if (host != null) mHosts.put(key(host.getHostName()), host);
                    break;
                case HostIsDown:
                    IHost gone = getRemoteHost(((G2GMessagePayloadBlob)message).getPayloadBlob());
                    if (gone != null) mHosts.remove(key(gone.getHostName()));
                    break;
                default:
                    onReply(message);
                    break;
            }
            return true;
        }
    };

    private void onReply(IG2GMessage message)
    {
        UUID guid = message.getRequestGuid();
        if (mThumbnails.remove(guid) != null) {
            requestMessages.put(guid, message);
            AppSettings.enqueueUuid(AppSettings.FLAG_8192, guid);
            return;
        }
        Semaphore sema = mSemaphores.get(guid);
        if (sema == null) return;
        mReplies.put(guid, message);
        sema.release();
    }

    // ---- requests and their replies ----

    private UUID send(String hostName, UUID guid, byte[] message, BoolRef busy, StringBuilder errMsg)
    {
        ChannelTcpInOut channel = mChannels.get(key(hostName));
        if (channel == null || channel.isDead()) {
            if (busy != null) busy.Value = channel != null;
            errMsg.append(MainActivity.getString("error_communication_channel_not_found"));
            return null;
        }
        mSemaphores.put(guid, new Semaphore(0));
        if (!channel.sendPackage(message, TAG)) {
            mSemaphores.remove(guid);
            errMsg.append(MainActivity.getString("error_communication_channel_not_found"));
            return null;
        }
        return guid;
    }

    private String firstChannel()
    {
        for (String name : mChannels.keySet()) {
            if (!mChannels.get(name).isDead()) return name;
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
            return send(firstChannel(), guid, MessageFactory.CreateMessageGetHostNames(me, me, getLocalIpAddress(), guid, NO_INSTANCE, getLanguageId(), 0, 0, "", "", node.NETWORK, "", ""), busy, errMsg);
        }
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
        return send(hostName, guid, MessageFactory.CreateMessageGetFolderFileChunk(MessageType.GetFolderFileChunk, NO_INSTANCE, requestId, groupGuid, hostName, remotePath, mLocalHost.getHostName(), localPath,
                0, chunkSize, 0, chunkIdx, null, guid, "", hostGuid, getLanguageId()), null, errMsg);
    }

    /**
     * Asks the computer to create folder name in root + folderPath.
     */
    public UUID startTransferSimple(int requestId, String wifiName, String hostName, String root, String folderPath, String name, LongRef timeout, StringBuilder errMsg)
    {
        UUID guid = UUID.randomUUID();
        return send(hostName, guid, MessageFactory.CreateMessageCreateFolder(MessageType.CreateFolder, NO_INSTANCE, requestId, 0, hostName, root + folderPath, name, "", guid, "", "", getLanguageId()), null, errMsg);
    }

    /**
     * Asks the job's computer for a JPEG thumbnail (THUMB_SIZE wide) of ROOT_FOLDER + FILE_NAME; the
     * reply lands in requestMessages and its GUID goes to the engine as FLAG_8192.
     */
    public boolean requestThumbnails(StringMap job, StringBuilder errMsg)
    {
        UUID guid = UUID.randomUUID();
        int size = Integer.parseInt(job.get("THUMB_SIZE"));
        String host = job.get("COMPUTER");
        if (send(host, guid, MessageFactory.CreateMessageGetFolderFile(MessageType.GetFolderFile, NO_INSTANCE, 0, "", "", 0, host, job.get("ROOT_FOLDER"), job.get("FILE_NAME"), 0, 0, size, size, 96, 96, null, null, guid, "", "", getLanguageId()), null, errMsg) == null) {
            return false;
        }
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
        String address = job.get(usePublic ? "BKEY_UBUNTU_URL_ADDRESS_PUBLIC" : "BKEY_UBUNTU_URL_ADDRESS");
        if (address == null) return false;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            connection.getOutputStream().write(job.get("BKEY_UBUNTU_FILE_INFO_JSON").getBytes("UTF-8"));
            if (connection.getResponseCode() != 200) {
                errMsg.append(connection.getResponseMessage());
                return false;
            }
            new File(job.get("BKEY_UBUNTU_LOCAL_FOLDER")).mkdirs();
            Files.copy(connection.getInputStream(), new File(job.get("BKEY_UBUNTU_LOCAL_THUMB_PATH")).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            errMsg.append(e.getMessage());
            return false;
        }
    }

    public Semaphore getSemaphore(UUID guid)
    {
        return mSemaphores.get(guid);
    }

    public void releaseTransfer(UUID guid)
    {
        mSemaphores.remove(guid);
    }

    public IG2GMessage getMessageEntry(UUID guid)
    {
        return mReplies.remove(guid);
    }

    public void abortTransfer(UUID guid)
    {
        mSemaphores.remove(guid);
        mReplies.remove(guid);
    }

    /**
     * Sends the phone's file localPath to the computer as remotePath in chunks and waits for each
     * to be confirmed; connects first (address as for connect) when no channel is up. Returns
     * remotePath, or null with the reason in errMsg.
     */
    public String uploadFile(String wifiName, String hostName, String address, String remotePath, String localPath, StringBuilder errMsg)
    {
        if (!checkEntry(wifiName, hostName) && connect(wifiName, hostName, address, errMsg) == null) return null;
        File file = new File(localPath);
        long length = file.length();
        long count = Math.max(1, (length + MAX_FILE_CHUNK_SIZE - 1) / MAX_FILE_CHUNK_SIZE);
        try (FileInputStream in = new FileInputStream(file)) {
            for (long idx = 0; idx < count; idx++) {
                byte[] chunk = new byte[(int)Math.min(MAX_FILE_CHUNK_SIZE, length - idx * MAX_FILE_CHUNK_SIZE)];
                int read = 0;
                while (read < chunk.length) read += in.read(chunk, read, chunk.length - read);
                CRC32 crc = new CRC32();
                crc.update(chunk);
                UUID guid = UUID.randomUUID();
                if (send(hostName, guid, MessageFactory.CreateMessageSaveFolderFileChunkToDisk(MessageType.SaveFolderFileChunkToDisk, NO_INSTANCE, 0, mLocalHost.getHostName(), localPath, hostName, remotePath,
                        length, MAX_FILE_CHUNK_SIZE, count, idx, idx * MAX_FILE_CHUNK_SIZE, crc.getValue(), chunk, guid, "", "", getLanguageId()), null, errMsg) == null) {
                    return null;
                }
                boolean arrived = getSemaphore(guid).tryAcquire(MAX_REPLY_TIMEOUT_MILLISECONDS, TimeUnit.MILLISECONDS);
                releaseTransfer(guid);
                IG2GMessage reply = getMessageEntry(guid);
                if (!arrived || reply == null || reply.getMessageType() != MessageType.SaveFolderFileChunkToDiskReply) {
                    errMsg.append(reply instanceof IG2GMessageError ? ((IG2GMessageError)reply).getErrorMessage() : MainActivity.getString("error_unexpected_message_type_reply"));
                    abortTransfer(guid);
                    return null;
                }
            }
        } catch (Exception ex) {
            errMsg.append(ex.getMessage());
            return null;
        }
        return remotePath;
    }
}
