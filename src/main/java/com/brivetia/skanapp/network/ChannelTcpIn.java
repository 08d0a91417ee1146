/*
 * Receives framed messages on a background thread and passes them to a channel callback. The
 * thread either listens on a server socket and accepts one peer, or uses a socket that is already
 * connected. It signals IsReady to the network callback and then reads, in a loop, a fixed-size
 * header of MessageOverheadTVIP bytes. From that header it peeks the message type and payload
 * length, reads the rest of the message, and builds a G2GMessage to hand to the channel callback.
 * connectChannel2 can swap the listening socket for an outgoing connection while run waits, and
 * quit closes the sockets to unblock any pending read or accept.
 */
package com.brivetia.skanapp.network;

import android.util.Log;

import com.brivetia.skanapp.messagefactory.ChannelMessageType;
import com.brivetia.skanapp.messagefactory.G2GMessage;
import com.brivetia.skanapp.messagefactory.MessageFactory;
import com.brivetia.skanapp.messagefactory.MessageType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ChannelTcpIn extends Thread {

    /**
     * Set by quit from another thread and by run's finally block, and polled by both read loops,
     * so it is volatile.
     */
    private volatile boolean         _done = false;
    private IGo2GetNetworkCallback   _handlerChannelTcpInOutIsReady;
    private IGo2GetChannelCallback   _handlerChannelTcpInOut;
    private volatile Socket          _socket  = null;
    private ServerSocket             _sSocket = null;
    /**
     * Set by connectChannel2 when it closes the server socket, so that run's accept-failure wait
     * keeps waiting until the replacement socket is connected.
     */
    private boolean                  _killedSocket = false;
    private  InputStream             _inputStream;
    private String                   _lastError;
    private final String			 TAG;
    private static final int         READ_BUFFER_LENGTH = 1024;

    /**
     * Listening mode: run calls accept on this server socket and reads from the socket it returns.
     */
    public ChannelTcpIn(ServerSocket socket, IGo2GetChannelCallback handlerChannelTcpInOut, IGo2GetNetworkCallback handlerChannelTcpInOutIsReady) {

        String currentDateandTime = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());

        this.TAG = String.format("ChannelTcpIn__%s", currentDateandTime);
        setName(TAG);

        _sSocket                        = socket;
        _handlerChannelTcpInOut         = handlerChannelTcpInOut;
        _handlerChannelTcpInOutIsReady  = handlerChannelTcpInOutIsReady;
    }

    /**
     * Connected mode: run returns at once if this socket is not connected, and closes it if quit
     * was already called.
     */
    public ChannelTcpIn(Socket  socket, IGo2GetChannelCallback handlerChannelTcpInOut, IGo2GetNetworkCallback handlerChannelTcpInOutIsReady) {

        String currentDateandTime = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());

        this.TAG  = String.format("ChannelTcpIn_%s", currentDateandTime);
        setName(TAG);

        _socket                         = socket;
        _handlerChannelTcpInOut         = handlerChannelTcpInOut;
        _handlerChannelTcpInOutIsReady  = handlerChannelTcpInOutIsReady;
    }



    /**
     * Prefers the listening socket's port; otherwise it reads the connected socket, so at least
     * one of the two must be non-null.
     */
    public int     getLocalPort() {

       if(_sSocket != null)
            return _sSocket.getLocalPort();
        else
            return  _socket.getLocalPort();
    }

    /**
     * Closing the sockets makes a blocked accept or read in run throw, which is how run actually
     * stops; setting _done alone only ends the loops at their next check.
     */
    public void    quit() {

        try {
            _done = true;
            if (_sSocket != null)
                _sSocket.close();
            if (_socket != null)
                _socket.close();
        }
        catch(IOException  ex) {
            Log.e(TAG, String.format("quit. Ex:%s", ex.getMessage()));
        }
    }


    public boolean isDone() {
        return _done;
    }

    /**
     * Builds one message from the header bytes already read plus any remaining bytes on the
     * stream. For example, with a payload of 3000 bytes, readLength exceeds numberBytes by 3000,
     * and those bytes arrive in reads of at most 1024 bytes, such as 1024, 1024 and 952. It
     * returns null for NotAMessage, Unknown, an invalid length, end of stream, an IOException, or
     * a quit during the read.
     */
    private G2GMessage GetMessage(InputStream inputStream, byte[] headerBytes, int numberBytes) {

        G2GMessage message =  null;
        // A one-element array serves as the out-parameter through which PeekMessageType reports
        // the payload length.
        int[]  messageLength = { 0 };
        MessageType messageType = MessageFactory.PeekMessageType(headerBytes, 0, numberBytes, messageLength);
        switch (messageType) {
            case NotAMessage:
                break;
            case Unknown:
                break;

            default:
                int lengthOfPayload = messageLength[0];
                // Rejecting these lengths keeps the sum at readLength within int range and stops a
                // negative length from producing a negative array size.
                if (lengthOfPayload < 0 || lengthOfPayload > Integer.MAX_VALUE - MessageFactory.MessageOverheadTVIP()) {
                    Log.e(TAG, String.format("GetMessage. Invalid payload length:%d", lengthOfPayload));
                    break;
                }
                int readLength      = lengthOfPayload + MessageFactory.MessageOverheadTVIP();

                byte[] messageBytes;

                if(readLength > numberBytes) { // transfer the header bytes and continue reading from same socket
                    int headerLength = numberBytes;
                    int lengthRemBytes = readLength - headerLength;

                    // the buffer grows only as bytes actually arrive
                    ByteArrayOutputStream received = new ByteArrayOutputStream(headerLength + Math.min(lengthRemBytes, READ_BUFFER_LENGTH));
                    received.write(headerBytes, 0, headerLength);
                    byte[] chunk = new byte[Math.min(lengthRemBytes, READ_BUFFER_LENGTH)];
                    do {
                        try {
                            int numBytes = inputStream.read(chunk, 0, Math.min(lengthRemBytes, chunk.length));
                            if (numBytes < 0) {
                                // When the stream ends in the middle of a message, the partial
                                // message is dropped; run's next header read then sees end of
                                // stream and reports IsDone.
                                return null;
                            }
                            received.write(chunk, 0, numBytes);
                            lengthRemBytes -= numBytes;
                        } catch (IOException ex) {
                            Log.e(TAG, String.format("GetMessage. Ex:%s", ex.getMessage()));
                            return null;
                        }
                        // Checked between chunks, so a quit ends a long message read as soon as
                        // the current read returns.
                        if (_done) {
                            return null;
                        }
                    } while (lengthRemBytes > 0);
                    messageBytes = received.toByteArray();
                }
                else if(readLength == numberBytes) {
                    messageBytes = new byte[readLength];
                    System.arraycopy(headerBytes, 0, messageBytes, 0, readLength);
                }
                else {
                    messageBytes = new byte[readLength];
                }

                // The two handshake types are built with their own constructors; every other type
                // goes through MessageFactory.
                switch (messageType) {
                    case CreateHandshakeClient:
                        message = new G2GMessageCreateHandshakeClient(messageBytes);
                        break;
                    case CreateHandshakeHost:
                        message = new G2GMessageCreateHandshakeHost(messageBytes);
                        break;
                    default:
                        message = MessageFactory.CreateMessageFromData(messageType, messageBytes);
                        break;
                }
                return message;
        }
        return message;
    }

    /**
     * Returns whether a callback exists, not what the callback returned; run relies on false to
     * stop before it reads anything.
     */
    private boolean notifyIsReady(boolean isReady) {
        if(_handlerChannelTcpInOutIsReady != null) {
            _handlerChannelTcpInOutIsReady.handleMessage((isReady ? ChannelMessageType.IsReady : ChannelMessageType.IsDone), null);
            return  true;
        }
        return false;
    }

    private void    reportError(String errorText) {


    }

    /**
     * Closes the listening socket, which makes a blocked accept in run throw, and then opens an
     * outgoing connection and writes sendBytes on it. run's wait loop picks up the new _socket and
     * reads replies from it. Returns false if any step throws.
     */
    public boolean connectChannel2(byte[] sendBytes, String remoteIpAddress, int remotePortNumber) {
        try {
            if(_sSocket != null) {
                _killedSocket = true;
                _sSocket.close();
                _sSocket = null;
            }
            _socket = new Socket(remoteIpAddress, remotePortNumber);

            OutputStream out = _socket.getOutputStream();

            out.write(sendBytes, 0, sendBytes.length);
            out.flush();
            return true;
        }
        catch (Exception ex) {
            Log.e(TAG, String.format("connectChannel2. Ex:%s", ex.getMessage()));
            ex.printStackTrace();
            return false;
        }
    }

    public void run() {

        try {
            // In connected mode, an unconnected socket or an earlier quit ends the thread before
            // IsReady is sent.
            if(_socket != null ) {
                if(!_socket.isConnected())
                    return;
                if(_done) {
                    _socket.close();
                    return;
                }
            }
            // IsReady is sent before accept, so the listener is announced while it is still
            // waiting for a peer.
            if(!notifyIsReady(true))
                return;


            try {
                // Blocks until a peer connects; in connected mode _sSocket is null and the socket
                // given to the constructor is used.
                if(_sSocket != null )
                    _socket = _sSocket.accept();
            } catch (Exception ex) {
                // accept failed (e.g. the server socket was closed by connectChannel2):
                // wait until a usable replacement socket has been set
                while(!_done && (_socket == null || (!_socket.isConnected() && _killedSocket))) {
                    try {
                        sleep(500);
                    }
                    catch(InterruptedException ie)
                    {
                        Thread.currentThread().interrupt();
                        throw  new RuntimeException(ie);
                    }
                }
                if(_done)
                    return;
            }

            // At this point _socket comes from accept, from the constructor, or from
            // connectChannel2.
            _inputStream  = _socket.getInputStream();

            while(!_done) {

                // A new header buffer is allocated for each message, so a message built from it
                // never shares bytes with the next one.
                byte[]  numBytes  = new byte[MessageFactory.MessageOverheadTVIP()];
                int     readSize  = numBytes.length;
                int     totalRead = 0;
                int     totSize   = 0;


                // read the TVIP part of incoming packet
                do {
                    // A read may return fewer bytes than requested, so the loop shifts its offset
                    // and shrinks the request until the header is full. For example, a first read
                    // of 5 bytes leaves the length minus 5 still to read, starting at offset 5.
                    totSize = _inputStream.read(numBytes, totalRead, readSize);

                    if(totSize < 0) {
                        // notify ChannelMessageType.IsDone
                        notifyIsReady(false);
                        break;
                    }
                    readSize = readSize - totSize;
                    totalRead += totSize;
                } while (readSize > 0);
                // End of stream, already reported as IsDone, ends the receive loop.
                if(totSize < 0)
                    break;

                // decode the incoming packet into g2g-message
                G2GMessage g2gMessage = GetMessage(_inputStream, numBytes, totalRead);
                // Messages that could not be decoded come back as null and are dropped without
                // notice.
                if(g2gMessage != null) {
                    if (_handlerChannelTcpInOut!= null) {
                        // pass the decoded message on to the channel handler
                        _handlerChannelTcpInOut.handleMessage(g2gMessage.getMessageType(), (Object)g2gMessage);
                    }
                }
            }
        }
        catch(IOException ex) {
            // This also covers the exception that a read or accept throws when quit closes the
            // socket, so the network callback always hears IsDone.
            notifyIsReady(false);
        }
        finally {
            // Marks the channel done, so isDone is true after any exit, and releases the input
            // stream.
            _done = true;
            try {
                if (_inputStream != null) {
                    _inputStream.close();
                    _inputStream = null;
                }
            }
            catch(IOException ex) {
                ex.printStackTrace();
            }

            Log.e(TAG, " DONE.");

        }
    }
}
