/*
 * Runs a thread that accepts TCP connections on port 7888 and passes each accepted socket to the
 * network callback as a NewTcpIn message. init() has to succeed before start(), because run()
 * accepts on the socket init() binds. quit(), called from another thread, sets the done flag and
 * closes that socket so the blocked accept() throws and the loop ends. Errors from the loop go to
 * the callback as an Error message unless quit() caused them.
 */
package com.brivetia.skanapp.network;

import android.util.Log;

import com.brivetia.skanapp.MainActivity;
import com.brivetia.skanapp.messagefactory.ChannelMessageType;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class ServerTcpListen extends Thread
{
    private static final String TAG = "ServerTcpListen";
    /**
     * Static, so every instance's init() and quit() act on this one socket.
     */
    private static ServerSocket _ss;
    private IGo2GetNetworkCallback _handlerNetwork;
    /**
     * volatile so the loop thread sees the value quit() writes from another thread.
     */
    private volatile boolean _done = false;
    private String _ipAddress;
    private int GO2GET_PORT = 7888;
    private String _lastError = "";

    public ServerTcpListen(String ipAddress, IGo2GetNetworkCallback handlerNetwork)
    {
        setName(TAG);
        _ipAddress = ipAddress;
        _handlerNetwork = handlerNetwork;
    }

    public String getLastError()
    {
        return _lastError;
    }

    private synchronized void onNewSocket(Socket s)
    {
        if(_handlerNetwork != null)
            _handlerNetwork.handleMessage(ChannelMessageType.NewTcpIn, s);
    }

    private void notifyOnError(String error)
    {
        if(_handlerNetwork != null)
        {
            _handlerNetwork.handleMessage(ChannelMessageType.Error, error);
        }
    }

    /**
     * Closes any socket left by an earlier init(), then binds a new one on every local address at
     * GO2GET_PORT; on failure it returns false and keeps the message for getLastError().
     */
    public synchronized boolean init()
    {
        try
        {
            if (_ss != null)
            {
                _ss.close();
                _ss = null;
            }

            _ss = new ServerSocket();
            // Lets the port be bound again while an earlier socket's connections are still in
            // TIME_WAIT; it only has an effect when set before bind().
            _ss.setReuseAddress(true);
            _ss.bind(new InetSocketAddress(GO2GET_PORT));
            return true;
        } catch (Exception ex)
        {
            _lastError = ex.getLocalizedMessage();
            return false;
        }
    }

    public boolean isDone()
    {
        return _done;
    }

    public void quit()
    {
        _done = true;

        Log.e(TAG, "quit.");

        try
        {
            _ss.close();// unblocks accept() so the listening loop exits
            _ss = null;
        } catch (Exception ex)
        {
            ex.printStackTrace();
        } finally
        {
            Log.e(TAG, "done");
        }
    }

    @Override
    public void run()
    {
        try
        {
            if (MainActivity.DO_LOG_DIAGNOSTICS)
                Log.e(TAG, "run. started...");

            while (true)
            {
                if (Thread.currentThread().isInterrupted())
                    break;
                if (_done)
                    break;

                // The accepted socket passes to the callback's receiver, which owns it from here
                // on.
                final Socket s = _ss.accept(); //DO NOT CLOSE THIS HERE

                if (s == null)
                    break;

                // quit() may have run while accept() was returning a connection, and then the
                // socket is not handed on.
                if (_done)
                    break;

                onNewSocket(s);
            }
        } catch (IOException ex)
        {
            // Once _done is set, the exception is the expected result of quit() closing the
            // socket, so nothing is reported.
            if (!_done)
            {

                String errStr = ex.getMessage();
                ex.printStackTrace();
                notifyOnError(errStr);
                Log.e(TAG, ex.getMessage());
            }
        } catch (Exception ex)
        {
            if (!_done)
            {
                String errStr = ex.getMessage();
                ex.printStackTrace();
                notifyOnError(errStr);
                Log.e(TAG, ex.getMessage());
            }
        } finally
        {
            if (_ss != null && !_ss.isClosed())
            {
                try
                {
                    _ss.close();
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            Log.e(TAG, " done.");
        }
    }


}
