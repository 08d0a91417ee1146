package com.brivetia.skanapp.network;

import com.brivetia.skanapp.messagefactory.FieldType;
import com.brivetia.skanapp.messagefactory.G2GMessage;
import com.brivetia.skanapp.messagefactory.G2GMessageCreateFolderReply;
import com.brivetia.skanapp.messagefactory.G2GMessageGetFolderFileChunkReply;
import com.brivetia.skanapp.messagefactory.G2GMessageGetFolderFileReply;
import com.brivetia.skanapp.messagefactory.G2GMessageGetFoldersReply;
import com.brivetia.skanapp.messagefactory.G2GMessageHeartBeat;
import com.brivetia.skanapp.messagefactory.G2GMessageSaveChunkToDiskReply;
import com.brivetia.skanapp.messagefactory.G2GMessageSaveFileToDiskReply;
import com.brivetia.skanapp.messagefactory.G2GMessageSaveFolderFileChunkToDiskReply;
import com.brivetia.skanapp.messagefactory.MessageFactory;
import com.brivetia.skanapp.messagefactory.MessageType;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stands in for the desktop computer the app sends scans to: a host speaking the app's G2G protocol
 * on loopback. It announces itself to the phone (HostIsUp to 127.0.0.1:7888), takes the phone's
 * handshake and connects back, answers heartbeats, host names, folder listings, create folder,
 * thumbnails and file chunk downloads from its root folder, and saves the files and chunks the phone
 * sends into that folder.
 *
 * Start (see README): java -cp target/classes:target/test-classes:CLASSPATH com.brivetia.skanapp.network.DesktopHost ROOT [PORT] [NAME]
 */
public class DesktopHost
{
    private final File mRoot;
    private final String mName;
    private final ServerSocket mServer;
    private volatile boolean mDone = false;

    public DesktopHost(File root, int port, String name) throws IOException
    {
        mRoot = root.getCanonicalFile();
        mName = name;
        mServer = new ServerSocket();
        mServer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public static void main(String[] args) throws Exception
    {
        new DesktopHost(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 47888, args.length > 2 ? args[2] : "STANDIN-PC").start();
        Thread.currentThread().join();
    }

    public int getPort()
    {
        return mServer.getLocalPort();
    }

    public void start()
    {
        thread(this::announce);
        thread(() -> {
            while (!mDone) {
                try {
                    Socket in = mServer.accept();
                    thread(() -> serve(in));
                } catch (IOException e) {
                    return;
                }
            }
        });
    }

    public void quit() throws IOException
    {
        mDone = true;
        mServer.close();
    }

    private static void thread(Runnable r)
    {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    private void announce()
    {
        try (DatagramSocket udp = new DatagramSocket()) {
            ByteArrayOutputStream blob = new ByteArrayOutputStream();
            field(blob, FieldType.HostName, text(mName));
            field(blob, FieldType.IpAddress, text("127.0.0.1"));
            field(blob, FieldType.PortNumber, u32(getPort()));
            ByteArrayOutputStream group = new ByteArrayOutputStream();
            field(group, FieldType.HostGroup, blob.toByteArray());
            byte[] up = message(MessageType.HostIsUp, UUID.randomUUID(), 1033, group.toByteArray());
            while (!mDone) {
                udp.send(new DatagramPacket(up, up.length, InetAddress.getLoopbackAddress(), 7888));
                Thread.sleep(500);
            }
        } catch (Exception e) {
            // the phone learns of this host no more
        }
    }

    private static byte[] read(InputStream in) throws IOException
    {
        byte[] head = new byte[MessageFactory.MessageOverheadTVIP()];
        DataInputStream din = new DataInputStream(in);
        din.readFully(head);
        int len = (head[8] & 0xFF) | (head[9] & 0xFF) << 8 | (head[10] & 0xFF) << 16 | (head[11] & 0xFF) << 24;
        byte[] m = new byte[head.length + len];
        System.arraycopy(head, 0, m, 0, head.length);
        din.readFully(m, head.length, len);
        return m;
    }

    private void serve(Socket in)
    {
        try (Socket s = in) {
            byte[] first = read(s.getInputStream());
            int[] len = new int[1];
            MessageType type = MessageFactory.PeekMessageType(first, 0, first.length, len);
            String ip;
            int port;
            if (type == MessageType.CreateHandshakeHost) {
                G2GMessageCreateHandshakeHost h = new G2GMessageCreateHandshakeHost(first);
                ip = h.getIpAddress();
                port = h.getPortNumber();
            } else {
                G2GMessageCreateHandshakeClient h = new G2GMessageCreateHandshakeClient(first);
                ip = h.getIpAddress();
                port = h.getPortNumber();
            }
            if (ip == null || ip.isEmpty() || ip.equals("0.0.0.0")) ip = s.getInetAddress().getHostAddress();
            G2GMessage handshake = new G2GMessage(first);
            try (Socket back = new Socket(ip, port)) {
                OutputStream out = back.getOutputStream();
                send(out, MessageFactory.CreateMessageSimple((byte)1, MessageType.Ack.getValue(), 0, handshake.getRequestGuid(), handshake.getLanguageLCID()));
                while (!mDone) {
                    byte[] m = read(s.getInputStream());
                    G2GMessage request = new G2GMessage(m);
                    if (request.getMessageType() == MessageType.Quit) break;
                    byte[] reply;
                    try {
                        reply = answer(request, m);
                    } catch (Exception e) {
                        reply = error(request, 2, String.valueOf(e.getMessage()));
                    }
                    send(out, reply);
                }
            }
        } catch (IOException e) {
            // EOF is the phone's quit
        }
    }

    private static synchronized void send(OutputStream out, byte[] m) throws IOException
    {
        out.write(m);
        out.flush();
    }

    /**
     * A path of the phone's inside the root: an absolute path in the root as it is, anything else
     * taken relative to the root.
     */
    private File inRoot(String path) throws IOException
    {
        File f = new File(path);
        if (!f.getCanonicalPath().startsWith(mRoot.getPath())) f = new File(mRoot, path.replace('\\', '/').replaceFirst("^[A-Za-z]:", ""));
        f = f.getCanonicalFile();
        if (!f.getPath().startsWith(mRoot.getPath())) throw new IOException("outside the root: " + path);
        return f;
    }

    private byte[] answer(G2GMessage request, byte[] m) throws Exception
    {
        UUID guid = request.getRequestGuid();
        int lcid = request.getLanguageLCID();
        byte[] code = new byte[24];
        switch (request.getMessageType()) {
            case HeartBeat:
                return MessageFactory.CreateMessageHeartbeat((byte)1, MessageType.HeartBeat, 0, new G2GMessageHeartBeat(m).getBeatPeriodSec(), guid, lcid);
            case GetHostNames: {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                field(body, FieldType.HostName, text(mName));
                return message(MessageType.GetHostNamesReply, guid, lcid, body.toByteArray());
            }
            case GetFolders: {
                G2GMessageGetFoldersReply q = new G2GMessageGetFoldersReply(m);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (q.getRootFolderName() == null || q.getRootFolderName().isEmpty()) {
                    field(body, FieldType.FolderName, text("3;true;" + mRoot.getPath()));
                } else {
                    File dir = inRoot(q.getRootFolderName());
                    if (!dir.isDirectory()) return error(request, 3, "no such folder: " + q.getRootFolderName());
                    field(body, FieldType.RootFolderName, text(dir.getPath()));
                    File[] items = dir.listFiles();
                    java.util.Arrays.sort(items);
                    for (File f : items) {
                        if (f.isDirectory()) field(body, FieldType.FolderName, text(f.getPath()));
                        else if ((q.getInstructionsFlag() & 1) == 0) field(body, FieldType.FileName, text(f.getName()));
                    }
                }
                return message(MessageType.GetFoldersReply, guid, lcid, body.toByteArray());
            }
            case CreateFolder: {
                G2GMessageCreateFolderReply q = new G2GMessageCreateFolderReply(m);
                String name = q.getFolderName() == null ? "" : q.getFolderName(); // an empty name reaches the host as none
                File dir = inRoot(new File(q.getRootFolderName(), name).getPath());
                if (name.trim().isEmpty() || !dir.isDirectory() && !dir.mkdirs()) return error(request, 4, "cannot create " + dir);
                return MessageFactory.CreateMessageCreateFolder(MessageType.CreateFolderReply, code, q.getUserId(), q.getToken(), mName, q.getRootFolderName(), q.getFolderName(), "", guid, "", "", lcid);
            }
            case GetFolderFileChunk: {
                G2GMessageGetFolderFileChunkReply q = new G2GMessageGetFolderFileChunkReply(m);
                File f = inRoot(q.getSrcPath());
                byte[] all = Files.readAllBytes(f.toPath());
                long size = q.getChunkLength() > 0 ? q.getChunkLength() : Go2GetNetwork.MAX_FILE_CHUNK_SIZE;
                long count = Math.max(1, (all.length + size - 1) / size);
                int from = (int)Math.min(all.length, q.getChunkIndex() * size);
                byte[] data = java.util.Arrays.copyOfRange(all, from, (int)Math.min(all.length, from + size));
                return MessageFactory.CreateMessageGetFolderFileChunk(MessageType.GetFolderFileChunkReply, code, q.getUserId(), q.getGroupGuid(), q.getSrcHostName(), q.getSrcPath(), q.getTrgHostName(), q.getTrgPath(),
                        all.length, size, count, q.getChunkIndex(), data, guid, "", "", lcid);
            }
            case GetFolderFile: {
                G2GMessageGetFolderFileReply q = new G2GMessageGetFolderFileReply(m);
                BufferedImage image = ImageIO.read(inRoot(new File(q.getRootFolderName(), q.getFileName()).getPath()));
                if (image == null) return error(request, 5, "no picture: " + q.getFileName());
                BufferedImage thumb = new BufferedImage(96, 96 * image.getHeight() / image.getWidth() + 1, BufferedImage.TYPE_INT_RGB);
                thumb.getGraphics().drawImage(image, 0, 0, thumb.getWidth(), thumb.getHeight(), null);
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                ImageIO.write(thumb, "jpg", jpeg);
                return MessageFactory.CreateMessageGetFolderFile(MessageType.GetFolderFileReply, code, 0, "", "", 0, mName, q.getRootFolderName(), q.getFileName(), 0, 0, thumb.getWidth(), thumb.getHeight(), 96, 96, null, jpeg.toByteArray(), guid, "", "", lcid);
            }
            case SaveFileToDisk: {
                G2GMessageSaveFileToDiskReply q = new G2GMessageSaveFileToDiskReply(m);
                File f = inRoot(q.getPath());
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), q.getFileData());
                return MessageFactory.CreateMessageSaveFileToDisk(MessageType.SaveFileToDiskReply, code, 0, mName, q.getPath(), q.getOverWrite(), null, guid, "", "", lcid);
            }
            case SaveChunkToDisk: {
                G2GMessageSaveChunkToDiskReply q = new G2GMessageSaveChunkToDiskReply(m);
                writeChunk(q.getTrgPath(), q.getChunkIndex(), q.getChunkIndex() * q.getChunkLength(), q.getChunkData());
                return MessageFactory.CreateMessageSaveChunkToDisk(MessageType.SaveChunkToDiskReply, code, 0, q.getSrcHostName(), q.getSrcPath(), q.getTrgHostName(), q.getTrgPath(),
                        q.getFileLength(), q.getChunkLength(), q.getChunkCount(), q.getChunkIndex(), null, guid, "", "", lcid);
            }
            case SaveFolderFileChunkToDisk: {
                G2GMessageSaveFolderFileChunkToDiskReply q = new G2GMessageSaveFolderFileChunkToDiskReply(m);
                writeChunk(q.getTrgPath(), q.getChunkIndex(), q.getChunkIndex() * q.getChunkLength(), q.getChunkData());
                return MessageFactory.CreateMessageSaveFolderFileChunkToDisk(MessageType.SaveFolderFileChunkToDiskReply, code, 0, q.getSrcHostName(), q.getSrcPath(), q.getTrgHostName(), q.getTrgPath(),
                        q.getFileLength(), q.getChunkLength(), q.getChunkCount(), q.getChunkIndex(), q.getChunkIndex() * q.getChunkLength(), 0, null, guid, "", "", lcid);
            }
            default:
                return error(request, 1, "not served: " + request.getMessageType());
        }
    }

    private void writeChunk(String path, long index, long offset, byte[] data) throws IOException
    {
        File f = inRoot(path);
        f.getParentFile().mkdirs();
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            if (index == 0) raf.setLength(0);
            raf.seek(offset);
            raf.write(data);
        }
    }

    private static byte[] error(G2GMessage request, int number, String text)
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        field(body, FieldType.ErrorNumber, u32(number));
        field(body, FieldType.ErrorMessage, text(text));
        return message(MessageType.Error, request.getRequestGuid(), request.getLanguageLCID(), body.toByteArray());
    }

    private static byte[] text(String s)
    {
        return s.getBytes(StandardCharsets.UTF_16LE);
    }

    private static byte[] u32(int v)
    {
        return new byte[] {(byte)v, (byte)(v >> 8), (byte)(v >> 16), (byte)(v >> 24)};
    }

    private static void field(ByteArrayOutputStream out, FieldType type, byte[] value)
    {
        out.write(u32(type.getValue()), 0, 4);
        out.write(u32(value.length), 0, 4);
        out.write(value, 0, value.length);
    }

    private static byte[] message(MessageType type, UUID guid, int lcid, byte[] body)
    {
        byte[] m = new byte[MessageFactory.MessageHeaderSize() + body.length];
        int[] idx = {0};
        MessageFactory.SetMessageHeader((byte)1, type.getValue(), 0, m.length - MessageFactory.MessageOverheadTVIP(), guid, lcid, m, idx);
        System.arraycopy(body, 0, m, idx[0], body.length);
        return m;
    }
}
