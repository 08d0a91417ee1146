/*
 * Sends byte arrays from a shared blocking queue as UDP datagrams to one broadcast address on port
 * 7888. Producers call SendMessage, and the thread takes items in order and sends each one. quit
 * enqueues a three-byte marker that makes run return, so messages queued before it are still sent.
 * Init must succeed before start so _socket exists. A failed send is logged and kept in _lastError
 * but not retried.
 */
package com.brivetia.skanapp.network;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

public class ChannelUdpOut extends Thread {

    // Notice and Error callback
    private IGo2GetChannelCallback mCallback = null;

    public void setCallback(IGo2GetChannelCallback cb) {
        mCallback = cb;
    }

    private LinkedBlockingQueue <byte[]> _queue;
    private DatagramSocket _socket;
    private InetAddress _broadcastAddress = null;
    private int SOCKET_TIMEOUT = 2000;
    private final String TAG = String.format("ChannelUdpOut_%s", new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()));

    public void setBroadcastAddress(InetAddress broadcastAddress) {
        _broadcastAddress = broadcastAddress;
    }

    public String getBroadcastAddress() {
        return _broadcastAddress == null ? "" : _broadcastAddress.toString();
    }

    public ChannelUdpOut(LinkedBlockingQueue<byte[]> queue, InetAddress broadcastAddress) {
        setName(TAG);
        _queue = queue;

        // InetAddress.toString() starts with "/" when no host name is set
        String ipAdd = broadcastAddress.toString().substring(1);

        try {
            _broadcastAddress = InetAddress.getByName(ipAdd);
        }catch(UnknownHostException e) {
            _broadcastAddress = null;
            Log.e(TAG, String.format("ChannelUdpOut. Ex:%s", e.getMessage()));
        }
    }

    /**
     * Creates a socket on an ephemeral local port; broadcast must be enabled to send to a
     * broadcast address.
     */
    public boolean Init() {
        try {
            _socket = new DatagramSocket();
            _socket.setBroadcast(true);
            _socket.setReuseAddress(true);
            return true;
        } catch (Exception ex) {
            _lastError = ex.getMessage();
            Log.e(TAG, _lastError);
            return false;
        }
    }

    private String _lastError;

    public String getLastError() {
        return _lastError;
    }

    /**
     * Runs on the caller's thread and returns false on any send failure, leaving the reason in
     * _lastError.
     */
    public boolean send(byte[] data) {
        DatagramPacket outgoingPacket = new DatagramPacket(data, data.length, _broadcastAddress, 7888);
        try {
            _socket.send(outgoingPacket);
        } catch (IOException e) {
            _lastError = e.getLocalizedMessage();
            Log.e(TAG, String.format("%s %s", _lastError, _broadcastAddress.toString()));
            return false;
        } catch (Exception ex) {
            _lastError = ex.getLocalizedMessage();
            Log.e(TAG, String.format("%s %s", _lastError, _broadcastAddress.toString()));
            return false;
        }
        return true;
    }

    /**
     * put waits while the queue is full; an interruption is only logged, and the message is lost.
     */
    public void SendMessage(byte[] msg) {
        try {
            _queue.put(msg);
        } catch (Exception e1) {
            Log.e(TAG, String.format("SendMessage. Ex:%s", e1.getMessage()));
            e1.printStackTrace();
        }

    }

    /**
     * The marker goes in behind everything already queued, so pending messages are sent before run
     * stops. If interrupted, the interrupt flag is restored and the exception is rethrown
     * unchecked.
     */
    public void quit() {
        try {
            byte[] msg = MakeQuitMarker();
            _queue.put(msg);
        } catch (InterruptedException ex) {
            Log.e(TAG, "quit. InterruptedException");
            Thread.currentThread().interrupt();
            throw new RuntimeException(ex);
        }
    }

    /**
     * QuitMarker compares content, not identity, so any queued payload equal to these three bytes
     * also stops the thread.
     */
    private byte[] MakeQuitMarker() {
        byte[] bytesQuitMarker = new byte[3];
        bytesQuitMarker[0] = 7;
        bytesQuitMarker[1] = 8;
        bytesQuitMarker[2] = 9;
        return bytesQuitMarker;
    }

    private boolean QuitMarker(byte[] bytesQuitMarker) {

        if (bytesQuitMarker != null && bytesQuitMarker.length == 3) {
            if (bytesQuitMarker[0] == 7 && bytesQuitMarker[1] == 8 && bytesQuitMarker[2] == 9) return true;
        }
        return false;
    }

    public void run() {
        byte[] buf1 = null;
        try {
            while (true) {
                // take blocks until an item arrives; the result of send is ignored, so a failed
                // send does not end the loop.
                buf1 = _queue.take();

                if (QuitMarker(buf1)) {
                    return;
                }
                send(buf1);
            }
        }
        catch(InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
        finally {
            Log.e(TAG, getName() + " done.");
        }
    }
}
