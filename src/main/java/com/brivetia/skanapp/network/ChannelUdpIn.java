/*
 * Listens for UDP datagrams on port 7888, cuts each datagram into one or more back-to-back
 * messages with MessageFactory, and passes every parsed message to the channel callback on this
 * thread. init must succeed before start, because run receives on _socket. The caller stops the
 * loop with quit, which sets the volatile _done and closes the socket. Closing wakes the blocked
 * receive with an IOException, and run then exits because _done is set.
 */
package com.brivetia.skanapp.network;

import android.util.Log;

import com.brivetia.skanapp.messagefactory.G2GMessage;
import com.brivetia.skanapp.messagefactory.MessageFactory;
import com.brivetia.skanapp.messagefactory.MessageType;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ChannelUdpIn extends Thread {

    private volatile boolean _done = false;
    private IGo2GetChannelCallback _handlerNetwork;
    private DatagramSocket _socket = null;
    private InetAddress _broadcastAddress;
    private String _lastError = "";
    /**
     * Size of each receive buffer and of the socket's receive buffer request; a datagram longer
     * than this is cut to this length by DatagramSocket.receive.
     */
    private int BUFFER_SIZE = 2048;
    private MulticastSocket _multicastSocket = null;
    private int SOCKET_TIMEOUT = 2000;
    /**
     * The creation timestamp in the tag, also used as the thread name, tells instances apart in
     * the log.
     */
    private final String TAG = String.format("ChannelUdpIn_%s", new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()));


    public boolean isDone() {
        return _done;
    }

    /**
     * destAddress is stored only to be placed in the receive packet; receive overwrites a packet's
     * address with the sender's.
     */
    public ChannelUdpIn(IGo2GetChannelCallback handlerNetwork, InetAddress destAddress) {
        setName(TAG);

        _handlerNetwork = handlerNetwork;
        _broadcastAddress = destAddress;
    }

    /**
     * The socket is created unbound so that SO_REUSEADDR can be set before bind, where it takes
     * effect. It then binds to the wildcard address on port 7888. On failure the error text is
     * kept and _done is set, so a later run exits at once.
     */
    public boolean init() {
        try {
            _socket = new DatagramSocket(null);
            _socket.setReuseAddress(true);
            _socket.setBroadcast(true);

            _socket.bind(new InetSocketAddress(7888));

            _socket.setReceiveBufferSize(BUFFER_SIZE);
        } catch (IOException e) {
            e.printStackTrace();
            _lastError = e.getMessage();
            _done = true;
            return false;
        }

        return true;
    }

    public String getLastError() {
        return _lastError;
    }

    /**
     * _done is set before the socket is closed, so the IOException this raises in the blocked
     * receive is taken as shutdown rather than retried. Calling it before init does nothing beyond
     * setting the flag.
     */
    public void quit() {
        _done = true;

        try {
            if (_socket == null) return;

            if (_socket.isConnected()) {
                _socket.disconnect();
            }

            if (!_socket.isClosed()) {
                _socket.close();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, String.format("quit. Ex:%s", ex.getMessage()));
        }
    }

    /**
     * PeekMessageType returns the type and writes the payload length to length[0]; the full
     * message is that length plus MessageOverheadTVIP. Example: with an overhead of H, a 100-byte
     * datagram whose first peeked length is 30 gives a slice of 30+H bytes at offset 0, and the
     * remaining 70-H bytes are peeked again for the next message.
     */
    private void notifyOnPacketReceived(byte[] data) {
       int lengthPacket = data.length;
       int[] length = {0};
        MessageType messageType = MessageFactory.PeekMessageType(data, 0, lengthPacket, length);
        int dataOffset = 0;

        switch(messageType) {
            case Unknown:
                Log.e(TAG, "Unknown received");
                return;
            default:
                G2GMessage message = null;

                while (true) {
                    long messageLength = (long) length[0] + MessageFactory.MessageOverheadTVIP();
                    // The sum is done in long so a huge peeked length cannot overflow. It stops on
                    // a negative length, a non-positive total, or a message that would run past
                    // the bytes left.
                    if (length[0] < 0 || messageLength <= 0 || messageLength > lengthPacket - dataOffset) {
                        Log.e(TAG, "Invalid message length received");
                        break;
                    }
                    byte[] s = new byte[(int) messageLength];
                    java.lang.System.arraycopy(data, dataOffset, s, 0, s.length);
                    // A null message, or one with a null or Unknown type, ends parsing, and the
                    // rest of the datagram is dropped.
                    message = MessageFactory.CreateMessageFromData(messageType, s);
                    if (message == null) {
                        break;
                    }
                    if (message.getMessageType() == null) break;
                    if (message.getMessageType() == MessageType.Unknown) break;
                    dataOffset += s.length;
                    // The callback runs on the receive thread, so a slow handler delays the next
                    // receive.
                    _handlerNetwork.handleMessage(messageType, message);

                    // Check if there is more content in the incoming data
                    if (dataOffset >= lengthPacket) break;

                    // The remainder is copied so the next message starts at index 0 for
                    // PeekMessageType, which also refreshes length[0].
                    byte[] rest = java.util.Arrays.copyOfRange(data, dataOffset, lengthPacket);
                    messageType = MessageFactory.PeekMessageType(rest, 0, rest.length, length);
                    if (messageType == MessageType.Unknown) break;
                }
        }
    }

    public void run() {
        try {
            while(true) {
                if (_done) break;

                byte[] buf = new byte[BUFFER_SIZE];
                DatagramPacket packet = new DatagramPacket(buf, BUFFER_SIZE, _broadcastAddress, 7888);
                try {
                    _socket.receive(packet);
                }
                catch (IOException ioex) {
                    // An IOException while still running is ignored and receive is tried again;
                    // after quit it ends the loop.
                    if (_done) {
                        break;
                    }
                    continue;
                }

                if (_done) break;

                // Only the received bytes are kept, because buf is always BUFFER_SIZE long.
                byte[] data = java.util.Arrays.copyOfRange(packet.getData(), packet.getOffset(), packet.getOffset() + packet.getLength());
                if (data == null || data.length <= 0) continue;

                notifyOnPacketReceived(data);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, String.format("run. Ex:%s", ex.getMessage()));
        }
        finally {
            Log.e(TAG, getName() + " done.");
        }
    }
}
