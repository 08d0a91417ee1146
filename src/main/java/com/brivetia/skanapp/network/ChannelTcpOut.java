/*
 * Sends packets to a remote device through a producer/consumer queue. Callers wrap byte arrays
 * with sendPackage and put them on an unbounded blocking queue. run first connects in init,
 * signals IsReady, and then takes and writes each item in order until it meets a quit marker, null
 * data, or a send failure. sendHandshakeReadPort instead works on the same socket synchronously:
 * it writes handshake bytes and reads back a framed reply whose Language field carries a port
 * number. It needs init to have run first. quit sets the done flag, replaces any queued items with
 * the marker, and closes the output streams.
 */
package com.brivetia.skanapp.network;

import android.util.Log;

import com.brivetia.skanapp.messagefactory.ChannelMessageType;
import com.brivetia.skanapp.messagefactory.ContentEndPoint;
import com.brivetia.skanapp.messagefactory.G2GMessage;
import com.brivetia.skanapp.messagefactory.MessageFactory;
import com.brivetia.skanapp.messagefactory.MessageType;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * ChannelTcpOut takes packets from its queue
 * and sends them over TCP to the remote device.
 */
public class ChannelTcpOut extends Thread{

    /**
     * Static, so socket creation in init is serialised across all instances, not just within one.
     */
    private static   final   Object                      _output_Lock = new Object();

    private volatile boolean                             _done = false;
    private IGo2GetNetworkCallback                       _handlerChannelTcpInOutIsReady;
    private IGo2GetChannelCallback                       _handlerChannelTcpInOut;
    private Socket                                       _socket = null;
    private DataOutputStream                             _output;
    private OutputStream                                 _outputStream;
    /**
     * Caps each chunk read in GetMessage and the initial size of its receive buffer.
     */
    private int                                          BUFFER_LENGTH = 1024;
    /**
     * An unbounded LinkedBlockingQueue, so put does not wait for space and take blocks run until
     * an item arrives.
     */
    private LinkedBlockingQueue<ContentEndPoint>         _queue   = new LinkedBlockingQueue<>();
    private String                                       _remoteHostName;
    private String                                       _remoteIpAddress;
    private int                                          _remotePortNumber;
    private String                                       _lastError;
    private final String			                     TAG = String.format("ChannelTcpOut_%s", new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()));




    public ChannelTcpOut(IGo2GetChannelCallback handlerChannelTcpInOut, IGo2GetNetworkCallback handlerChannelTcpInOutIsReady, String remoteHost, String remoteIpAddress, int remotePortnumber) {

        _done              = false;
        _handlerChannelTcpInOut = handlerChannelTcpInOut;
        _handlerChannelTcpInOutIsReady = handlerChannelTcpInOutIsReady;
        _remoteHostName    = remoteHost;
        _remoteIpAddress   = remoteIpAddress;
        _remotePortNumber  = remotePortnumber;
    }

    /**
     * Always returns true, so run's check after it never stops the thread; the callback is only
     * told IsReady when one is set.
     */
    private boolean notifyIsReady( ) {
        if(_handlerChannelTcpInOutIsReady != null) {
            // notify ChannelMessageType.IsReady
            _handlerChannelTcpInOutIsReady.handleMessage(ChannelMessageType.IsReady, null);
        }
        return true;
    }

    /**
     * Sets _done first, so sendPackage reports false from now on. The marker wakes a run blocked
     * in take, and closing the streams makes a write in progress fail.
     */
    public  void     quit() {

        _done = true;

        try {
            // The sending thread blocks on the queue, so drop a quit marker
            // on the queue to wake it up and make it stop.
            byte[] marker = MakeQuitMarker();
            ContentEndPoint ep = new ContentEndPoint(null,null,null);
            ep.setData(marker);
            // Clearing first makes the marker the next item taken, so packets still waiting are
            // discarded rather than sent.
            _queue.clear();  // remember to clear the queue prior to dropping the quit marker...
            _queue.add(ep);
        }
        catch  (Exception ex) {
            Log.e(TAG, String.format("quit. Ex:%s", ex.getMessage()));
        }
        try {
            if (_output != null ) {
                _output.close();
            }
            if (_outputStream != null) {
                _outputStream.close();
            }
        }
        catch (Exception ex) {
            Log.e(TAG, String.format("quit. Ex: %s", ex.getMessage()));
            _output = null;
            _outputStream = null;
        }
    }

    // Sends the handshake and reads the reply, which carries the port number to use.
    public int    sendHandshakeReadPort(byte[] magicBytesHandshake) {

        try {

            // Requires init to have created _socket and _output. A return of 0 means failure: not
            // connected, an exception, or a reply of the wrong type.
            if(!_socket.isConnected()) {
                reportError("ChannelTcpOut Socket not connected");
                Log.e(TAG, "sendHandshakeReadPort. socket is NOT CONNECTED!");
                return 0;
            }

            // send the magicBytesHandshake
            _output.write(magicBytesHandshake);
            _output.flush();

            // await the reply on the same socket
            // that contains the port number this client will be reading on.

            byte[]  numBytes  = new byte[MessageFactory.MessageOverheadTVIP()];

            int     readSize  = numBytes.length;
            int     totalRead = 0;
            int     totSize   = 0;

            InputStream in    = _socket.getInputStream();
            DataInputStream s = new DataInputStream(in);


            // read bytes from this channel
            do {
                // Keeps reading until the header buffer is full, accumulating partial reads. The
                // 100-second read timeout set in init applies to these reads and ends up in the
                // SocketTimeoutException handler.
                totSize = s.read(numBytes, totalRead, readSize);
                if(totSize == 0)
                    break;
                totalRead += totSize;
                readSize = numBytes.length - totalRead;


            } while(readSize > 0);


            // decode the hand-shake reply packet to get port number
            // the message's Language field is used to carry the port numbers
            // between the client and the server

            G2GMessage g2gMessage  = GetMessage(s, numBytes, totalRead);
            // If GetMessage returned null, this call throws and the general catch below turns it
            // into a return of 0.
            MessageType mt  = g2gMessage.getMessageType();
            // Only a CALL2OPEN_CHANNEL2_ON_PORT reply yields a port; any other type falls through
            // to return 0.
            if(mt == MessageType.CALL2OPEN_CHANNEL2_ON_PORT) {
                return g2gMessage.getLanguageLCID();
            }
        }
        catch  (SocketTimeoutException ex) {
            Log.e(TAG, String.format("sendHandshakeReadPort. Ex:%s", (ex.getMessage()==null?"Socket Timeout" :ex.getMessage())));
            reportError(ex.getLocalizedMessage());
        }
         catch  (Exception ex) {
            Log.e(TAG, String.format("sendHandshakeReadPort. Ex:%s", ex.getMessage()));
             reportError(ex.getLocalizedMessage());
        }
        return 0;
    }

    /**
     * Decodes a message the same way as the receiving side but logs each outcome. It keeps reading
     * until the message is complete, with no check of _done between chunks.
     */
    private G2GMessage GetMessage(DataInputStream inputStream, byte[] headerBytes, int numberBytes) {

        G2GMessage message =  null;
        int[]  messageLength = { 0 };
        MessageType messageType = MessageFactory.PeekMessageType(headerBytes, 0, numberBytes, messageLength);
        switch (messageType) {
            case NotAMessage:
                Log.e(TAG, "GetMessage. NotAMessage");
                break;
            case Unknown:
                Log.e(TAG, "GetMessage. Unknown");
                break;

            default:
                int lengthOfPayload = messageLength[0];
                // Keeps payload plus overhead within int range and rejects negative lengths before
                // any buffer is sized from them.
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
                    ByteArrayOutputStream received = new ByteArrayOutputStream(headerLength + Math.min(lengthRemBytes, BUFFER_LENGTH));
                    received.write(headerBytes, 0, headerLength);
                    byte[] chunk = new byte[Math.min(lengthRemBytes, BUFFER_LENGTH)];

                    do {
                        try {
                            int numBytes = inputStream.read(chunk, 0, Math.min(lengthRemBytes, chunk.length));
                            if (numBytes < 0) {
                                Log.e(TAG, "GetMessage. End of stream");
                                return null;
                            }
                            received.write(chunk, 0, numBytes);
                            lengthRemBytes -= numBytes;
                        } catch (Exception ex) {
                            Log.e(TAG, String.format("GetMessage. Ex:%s", ex.getMessage()));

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
                switch (messageType) {
                    case CreateHandshakeClient:
                        message = new G2GMessageCreateHandshakeClient(messageBytes);
                        Log.e(TAG, String.format("GetMessage. CreateHandshakeClient. sourc port:%d message number:%d", message.getSourceAddressPort(), message.getMessageNumber()));
                        break;
                    case CreateHandshakeHost:
                        message = new G2GMessageCreateHandshakeHost(messageBytes);
                        Log.e(TAG, String.format("GetMessage. CreateHandshakeHost. message number:%d", message.getMessageNumber()));
                        break;
                    default:
                        message = MessageFactory.CreateMessageFromData(messageType, messageBytes);
                        Log.e(TAG, String.format("GetMessage. message: %s. message number:%d", messageType.toString(), message.getMessageNumber()));
                        break;
                }
                return message;
        }
        return message;
    }

    /**
     * Clears the queue and puts the caller's bytes next in line. run stops only if those bytes are
     * null or equal to the quit marker; any other data is sent as the next packet. Unlike quit(),
     * this does not set _done or close the streams.
     */
    public void quit(byte[] data) {
        ContentEndPoint  ep = new ContentEndPoint(null, null,null);
        ep.setData(data);
        _queue.clear();  // remember to clear the queue prior to dropping the quit marker...
        try {
                _queue.put(ep);
        }
        catch(InterruptedException ex) {
            Log.e(TAG,  String.format("quit. Ex:%s", ex.getMessage()));
            Thread.currentThread().interrupt();
            throw  new RuntimeException(ex);
        }
    }


    /**
     * Queues the bytes for run to send and returns whether quit had not yet been called. Packages
     * queued after quit's marker are never taken, because run stops at the marker.
     */
    public boolean sendPackage(byte[] bytes, String tag) {
        ContentEndPoint  ep = new ContentEndPoint(null, null,null);

        // The tag is used only in the failure message that run builds when a send fails.
        if(tag != null && !tag.isEmpty())
            ep.TAG = tag;
        ep.setData(bytes);

        try {
            try {
                _queue.put(ep);
            } catch (InterruptedException ex) {
                Log.e(TAG, String.format("sendPackage. Ex:%s", ex.getMessage()));
                Thread.currentThread().interrupt();
                throw new RuntimeException(ex);
            }
        }
        finally {
            return  _done == false;
        }
    }

    /**
     * Connects and sets a 100000 ms (100 s) read timeout, which affects only the reads in
     * sendHandshakeReadPort, since run only writes. Returns false on any failure, after logging
     * host, address and port.
     */
    private boolean init() {
        try {
            synchronized (_output_Lock) {
                _socket = new Socket(_remoteIpAddress, _remotePortNumber);
                _socket.setSoTimeout(100000);


                _outputStream = _socket.getOutputStream();
                _output = new DataOutputStream(_outputStream);

            }
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Log.e(TAG, String.format("init. host:%s ip: %s port:%d Ex:%s", _remoteHostName, _remoteIpAddress, _remotePortNumber, ex.getMessage()));

            return false;
        }
    }

    /**
     * Writes and flushes the bytes in one go; any exception is reported as an Error message and
     * gives false.
     */
    private boolean send(byte[] bytes) {
        try {
            _output.write(bytes);
            _output.flush();
            return true;
        }
        catch (Exception ex) {
            reportError(ex.getMessage());
            Log.e(TAG,  String.format("send. Ex:%s", ex.getMessage()));
            return false;
        }
    }

    /**
     * A three-byte marker that QuitMarker recognises; any queued data equal to exactly these three
     * bytes ends run.
     */
    private byte[] MakeQuitMarker() {
        return  new byte[] {7,8,9};
    }

    private boolean QuitMarker(byte[] bytes) {

        if(bytes == null)
            return false;
        if(bytes.length != 3)
            return false;
        if(bytes[0] != 7)
            return false;
        if(bytes[1] != 8)
            return false;
        if(bytes[2] != 9)
            return false;
        return true;
    }

    /**
     * Null or empty texts are ignored; otherwise the text goes to the network callback as an Error
     * message.
     */
    private void    reportError(String errorText) {
        if(errorText== null || errorText.isEmpty())
            return;
        if(_handlerChannelTcpInOutIsReady != null) {
            _handlerChannelTcpInOutIsReady.handleMessage(ChannelMessageType.Error, (Object)errorText);
        }
    }

    public boolean isDone() {
        return _done;
    }

    /**
     * The order is connect, then announce IsReady, then send. A failed connection is reported as
     * an Error and ends the thread without IsReady.
     */
    public void run() {

        try {
            if(!init()) {
                reportError("Failed to connect to " + _remoteHostName + " " + _remoteIpAddress + ":" + Integer.toString(_remotePortNumber));
                return; // the event handler can decide what to do if it cannot connect
            }


            if(!notifyIsReady())
                return;

            do {
                // Blocks until sendPackage, quit or quit(byte[]) supplies an item.
                ContentEndPoint cep = _queue.take();


                byte[] bytes = cep.getData();
                if(bytes == null || QuitMarker(bytes)) {
                    break;
                }

                boolean success = send(bytes);
                // A failed send is treated as fatal: the handler is told through onFatalError, and
                // the loop stops with any remaining items left unsent.
                if(!success) {

                    String msg = String.format("sendPackage. _queue.take FAILED TO SEND!! TAG:%s", cep.TAG == null ? "NULL" : cep.TAG);

                    // let the handler know about the fatal send error
                    if(_handlerChannelTcpInOutIsReady != null)
                        _handlerChannelTcpInOutIsReady.onFatalError(null, msg);
                    break;
                }


            } while (true);
        }
        catch(InterruptedException ex) {
            // Restores the interrupt flag and rethrows it unchecked, so an interrupted take ends
            // the thread with an exception instead of a quiet return.
            Log.e(TAG, "InterruptedException");
            Thread.currentThread().interrupt();
            throw  new RuntimeException(ex);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }finally {
            Log.e(TAG, "DONE");
        }
    }
}
