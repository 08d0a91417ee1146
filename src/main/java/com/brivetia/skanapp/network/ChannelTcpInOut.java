/*
 * Manages one paired TCP link to a remote host, made of an incoming channel (ChannelTcpIn), an
 * outgoing channel (ChannelTcpOut) and a heartbeat timer. Either constructor starts the incoming
 * side at once, and its readiness callback then drives a state machine held in _what2Do. On the
 * server side it waits for the first handshake, opens the outgoing side to the address that
 * handshake names and replies with an Ack. On the client side it opens the outgoing side, sends a
 * handshake with a fresh GUID and waits for an Ack carrying that GUID. In DoWork, heartbeats are
 * absorbed here and every other message goes to _handlerNetwork; the readiness callbacks,
 * onMessage and doTheSetupStep lock this instance, while the message and heartbeat callbacks lock
 * their own callback objects.
 */
package com.brivetia.skanapp.network;

import android.os.Handler;
import android.util.Log;

import com.brivetia.skanapp.MainActivity;
import com.brivetia.skanapp.messagefactory.ChannelMessageType;
import com.brivetia.skanapp.messagefactory.G2GMessageNotifyInstanceAvailability;
import com.brivetia.skanapp.messagefactory.Host;
import com.brivetia.skanapp.messagefactory.IG2GMessage;
import com.brivetia.skanapp.messagefactory.IG2GMessageError;
import com.brivetia.skanapp.messagefactory.IG2GMessageHeartBeat;
import com.brivetia.skanapp.messagefactory.IG2GMessageNotifyInstanceAvailability;
import com.brivetia.skanapp.messagefactory.IHost;
import com.brivetia.skanapp.messagefactory.IHostMobile;
import com.brivetia.skanapp.messagefactory.MessageFactory;
import com.brivetia.skanapp.messagefactory.MessageType;
import com.brivetia.skanapp.messagefactory.RemoteChannelType;
import com.brivetia.skanapp.messagefactory.What2Do;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class ChannelTcpInOut {

    /**
     * Appends the creation time in yyyyMMdd_HHmmss form, so log lines from separate channel
     * instances carry separate tags.
     */
    private final String          TAG                     = String.format("ChannelTcpInOut_%s", new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()));

    /**
     * A 512 KiB receive buffer, set on the listening socket before bind so that it applies to
     * sockets accepted from it.
     */
    private int                   RECV_BUFFER_SIZE         = 524288;

    /**
     * Highest local port tried by bindLocalPort; the search walks downward from here.
     */
    private static final int      OUT_PORT_RANGE           = 50000;

    private String                _wifiName;
    private volatile boolean      _done;
    private boolean				  _isServerSide;
    /**
     * Current step of the handshake state machine; it is changed by onMessage, doTheSetupStep and
     * the two readiness callbacks, all of which hold this instance's lock.
     */
    private What2Do               _what2Do;
    private boolean               _isRelay;
    private RemoteChannelType     _remoteChannelType = RemoteChannelType.None;

    private IGo2GetChannelCallback _handlerNetwork;  // this is the handler of all received messages
    private Handler               _handlerChannelHeartBeat;
    private ChannelHeartBeat      _channelHeartBeat;
    private int                   _defaultHeartBeatPeriodSec = 60;   // default heartbeat of 1 minute
    /**
     * Heartbeat ticks counted since the last remote heartbeat; reaching _maxPendingHeartBeatCount
     * ends the channel and freezes the count there.
     */
    private int                   _pendingHeartBeatCount = 0;
    private int                   _maxPendingHeartBeatCount = 10;
    private byte[]                _heartBeatPackage;
    private IG2GMessage           _messageHandshake;
    
    /**
     * Starts at the reply timeout and, through setRoundTripTimeMSec, never drops below it.
     */
    private long                  _roundTripTimeMSec = Go2GetNetwork.MAX_REPLY_TIMEOUT_MILLISECONDS;
    private long                  _startedMSec = System.currentTimeMillis();

    private ChannelTcpIn          _channelTcpIn;
    private int                   _localPort;
    private IHostMobile           _localHost;
    private String                _localIpAddress;

    private ChannelTcpOut         _channelTcpOut;
    private IGo2GetNetworkCallback _handlerNetworkIsReady;	// the callback function to be called when remote host handshake has completed

    private IHost                 _remoteHost;
    private String                _remoteHostName;
    private String                _remoteDeviceID;
    private String                _remoteIpAddress;
    private int                   _remotePortNumber;

    /**
     * Wraps an already accepted socket; the remote name, address and port stay unset until a
     * handshake message supplies them in doTheSetupStep.
     */
    public ChannelTcpInOut(
    			String            wifiName,
    			boolean           isServerSide,
    			Socket            socketIn,
    			IGo2GetChannelCallback handlerNetwork,
    			IGo2GetNetworkCallback handlerNetworkIsReady,
    			RemoteChannelType remoteChannelType)
    {
    	super();

    	_wifiName = wifiName;
    	_done = false;
    	_isRelay = false;
    	_isServerSide = isServerSide;
    	_remoteChannelType = remoteChannelType;
    	_startedMSec = System.currentTimeMillis();
    	_what2Do = What2Do.CreateTcpIn;

    	_handlerNetwork = handlerNetwork;
    	_handlerNetworkIsReady = handlerNetworkIsReady;

    	// The callback fields are instance initializers, which run before this constructor body,
    	// so they are already non-null when handed to ChannelTcpIn here.
    	_channelTcpIn = new ChannelTcpIn(socketIn, _callbackChannelTcpIn, _callbackChannelTcpInIsReady);
    	_channelTcpIn.start();
    }

    /**
     * Builds a channel toward a known IHost: the remote identity comes from the host object up
     * front, and a fresh local listening socket is bound for the incoming side.
     */
    public ChannelTcpInOut(
    			boolean           isServerSide,
    			IHostMobile       localHost,
    			String            localIPAddress,
    			IHost             remoteHost,
    			IGo2GetChannelCallback handlerNetwork,
    			IGo2GetNetworkCallback handlerNetworkIsReady,
    			RemoteChannelType remoteChannelType)
    {
    	super();

    	// get the parameters used on the ChannelTcpInOut() call
    	_done = false;
    	_isServerSide = isServerSide;
    	_localHost = localHost;
    	_localIpAddress = localIPAddress;
    	_remoteChannelType = remoteChannelType;

    	// the host reference we're trying to link to, i.e. the outgoing socket we want to create
    	_remoteHost = remoteHost;
    	_remoteHostName = remoteHost.getHostName();
    	_remoteDeviceID = remoteHost.getDeviceID();
    	_remoteIpAddress = remoteHost.isMobile() ? ((IHostMobile)remoteHost).getAddressWifi() : remoteHost.getIpAddress();
    	// Mobile hosts are always reached on the fixed port 7888 at their wifi address; other
    	// hosts use their own stored address and port.
    	_remotePortNumber = remoteHost.isMobile() ? 7888 : remoteHost.getPortNumber();


    	_what2Do = What2Do.CreateTcpIn;

    	// _handlerNetwork is the handler of all received messages
    	_handlerNetwork = handlerNetwork;
    	_handlerNetworkIsReady = handlerNetworkIsReady;

    	// now create the ServerSocket
    	_startedMSec = System.currentTimeMillis();
    	// Binding happens on _localIpAddress, so that address must belong to this device; a null
    	// result is passed on to ChannelTcpIn unchanged.
    	ServerSocket serverSocket = bindLocalPort();
    	_channelTcpIn = new ChannelTcpIn(serverSocket, _callbackChannelTcpIn, _callbackChannelTcpInIsReady);
    	_channelTcpIn.start();

    }    
    
    public void setRoundTripTimeMSec(long roundtripTimeMSec) {
    	// Raises short values to the timeout: a measured 200 ms below
    	// MAX_REPLY_TIMEOUT_MILLISECONDS is stored as the timeout, while anything above it is kept
    	// as given.
    	_roundTripTimeMSec = Math.max(roundtripTimeMSec, Go2GetNetwork.MAX_REPLY_TIMEOUT_MILLISECONDS);
    }
    
    public boolean exceedsStartupTime(int seconds) {
    	// Compares elapsed wall-clock time with the limit: seconds = 30 gives true once more than
    	// 30000 ms have passed since construction.
    	return (System.currentTimeMillis() - _startedMSec) > (seconds * 1000);
    }
    
    public long getRoundTripTimeMSec() {
    	return _roundTripTimeMSec;
    }
    
    public String getWifiName() {
    	return _wifiName;
    }
    
    public boolean isRelay ()
    {
    	return _isRelay;
    }
    
    public void setIsRelay() {
    	_isRelay = true;
    }
    
    public boolean isTheOne(String wifiName) {
    	return _wifiName.equalsIgnoreCase(wifiName);
    }
    
    public boolean isDead() {
    	// Needs both directions alive, so before the outgoing side exists (client waiting on
    	// TcpIn, server waiting for the handshake) this already reports true.
    	return _channelTcpIn == null || _channelTcpIn.isDone() || _channelTcpOut == null || _channelTcpOut.isDone();
    }
    
    public void setRemoteChannelType(RemoteChannelType value)
    {
    	_remoteChannelType = value;
    }
    
    public RemoteChannelType getRemoteChannelType()
    {
    	return _remoteChannelType;
    }
    
 
   // tries ports downward from OUT_PORT_RANGE until one can be bound; null when none above 1024 is free
   private ServerSocket bindLocalPort()
    {
    	ServerSocket serverSocket;
    	
		// Each call restarts from the top of the range, and the field keeps the port that was
		// finally bound.
		_localPort = ChannelTcpInOut.OUT_PORT_RANGE;

        while (true) 
        {
        	try
        	{
        		serverSocket = new ServerSocket();
				serverSocket.setReceiveBufferSize(RECV_BUFFER_SIZE);
				serverSocket.setReuseAddress(true);
				// A backlog of 1 asks for only one pending connection to be queued.
				serverSocket.bind(new InetSocketAddress(_localIpAddress, _localPort), 1);
				break;  // this will get us out of the surrounding while(true)
        	}
        	catch (IOException e)
        	{
        		// Pre-decrement makes 1025 the last port tried: when 1025 fails the counter
        		// becomes 1024, the test fails and the loop stops with null. Any IOException, not
        		// only a port in use, moves on to the next port.
        		if (--_localPort > 1024)
        		{
        			continue;
        		}
        		serverSocket = null;
        		break;
        	}
        }

        return serverSocket;
    }

    // key used to distinguish one channel from another
    public String getKey()
    {
        return String.format("%s_%s", _remoteHostName, _remoteIpAddress);
    }
    
    public IHost getRemoteHost()
    {
    	return _remoteHost;
    }

    public IHostMobile getLocalHost()
    {
    	return _localHost;
    }

    public boolean sendPackage(byte[] message, String description){

        // Expects the outgoing side to exist already; once it has finished, nothing is sent and
        // false is returned.
        if (_channelTcpOut.isDone())
        {
            return false;
        }
        return _channelTcpOut.sendPackage(message, description);
    }

    private boolean notifyOnMessage(IG2GMessage incomingMessage)
    {
        if (_handlerNetwork != null) {
            _handlerNetwork.handleMessage(incomingMessage.getMessageType(), incomingMessage);
            return true;
        } else {
            return false;
        }
    }
    
    public boolean isSameRemoteHost(ChannelTcpInOut other)
    {
    	// Both name and IP address must match, ignoring case, the same pair that getKey joins.
    	return _remoteHostName.equalsIgnoreCase(other._remoteHostName) && _remoteIpAddress.equalsIgnoreCase(other._remoteIpAddress);
    }
    
    private boolean notifyIsReady(boolean isAlive)
    {
    	if (_handlerNetworkIsReady != null)
    	{
    		// A live channel is announced as NewHostChannel and a finished one as IsDone, with
    		// this channel as the payload.
    		_handlerNetworkIsReady.handleMessage(isAlive ? ChannelMessageType.NewHostChannel : ChannelMessageType.IsDone, this);
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }

    private void createChannelHeartBeat(int beatPeriodSec)
    {
    	if (!doHeartBeats())
    	{
    		return;
    	}

        // Relies on _messageHandshake having been set, by ParseHandshake on the server or
        // SendHandshake on the client, because the heartbeat package reuses its request GUID.
        IG2GMessage incomingMessage = _messageHandshake;
        byte version = 1;
        MessageType msgType = MessageType.HeartBeat;
        int testId = 0;
        _heartBeatPackage = MessageFactory.CreateMessageHeartbeat(
        		version,
        		msgType,
        		testId,
        		beatPeriodSec,
        		incomingMessage.getRequestGuid(),
        		Go2GetNetwork.getLanguageId());

        // The package is built once so each tick only resends the same bytes;
        // onRemoteHeartBeatArrived rebuilds it when the period changes.
        _channelHeartBeat = new ChannelHeartBeat(beatPeriodSec, _callbackChannelHeartBeat);
        _channelHeartBeat.start();
    }

    private void onHeartBeatsLost()
    {
    	// Uses the single-argument endChannelWithError, so the loss is both reported as an error
    	// and raised as a fatal error.
    	endChannelWithError(59);
    }

    private void onSendHeartBeat()
    {
        if (_channelTcpOut != null)
        {
            _channelTcpOut.sendPackage(
            		_heartBeatPackage,
            		String.format("onSendHeartBeat. Thread:%s remoteHost:%s", Thread.currentThread().getName(), _remoteHostName));
        }
    }

    private void onRemoteHeartBeatArrived(IG2GMessageHeartBeat heartBeat)
    {
    	// Any remote beat clears the pending count, but only while the limit has not been reached;
    	// after the heartbeats have been declared lost, the count stays at the limit.
    	if (_pendingHeartBeatCount < _maxPendingHeartBeatCount)
    	{
    		_pendingHeartBeatCount = 0;
    	}

    	// Adopts the remote period: the local timer and the outgoing package both switch to it,
    	// and the package takes the version, test id, GUID and language from the received beat.
    	if (_channelHeartBeat != null && _channelHeartBeat.getBeatPeriodSec() != heartBeat.getBeatPeriodSec())
    	{
    		// update channelHeartBeat
    		_channelHeartBeat.setBeatPeriodSec(heartBeat.getBeatPeriodSec());

    		// recreate package
            _heartBeatPackage = MessageFactory.CreateMessageHeartbeat(
            		heartBeat.getVersion(),
            		MessageType.HeartBeat,
            		heartBeat.getTestId(),
            		heartBeat.getBeatPeriodSec(),
            		heartBeat.getRequestGuid(),
            		heartBeat.getLanguageLCID());
    	}
    }

    private void reportError(String errorMessage)
    {
        if (_handlerNetworkIsReady != null) {
        	_handlerNetworkIsReady.handleMessage(ChannelMessageType.Error, errorMessage);
        }
    }

    /**
     * Reports the given text only; unlike the one-argument form it raises no fatal error.
     */
    private int endChannelWithError(int errorCodeNumber, String message)
    {
    	reportError(message);
        return errorCodeNumber;
    }

    /**
     * Looks up the localized text for the code and reports it as an Error, then raises
     * onFatalError with a text fetched by resource key; the code is returned as given.
     */
    private int endChannelWithError(int error)
    {
    	reportError(Error.getErrorMessage(Go2GetNetwork.getLanguageId(), error));

        if (_callbackChannelTcpInIsReady != null)
        {
        	_callbackChannelTcpInIsReady.onFatalError(_remoteHostName, MainActivity.getString("error_communication_channel_not_found"));
        }

    	return error;
    }
    
    private boolean canProceed(What2Do what2Do)
    {
		// Only these two error outcomes stop onMessage from running the second setup step.
		return what2Do != What2Do.EndWithErrorInvalidHost && 
			   what2Do != What2Do.ExitWithError;
    }

    /**
     * Routes each message by side and step: handshake-phase messages drive doTheSetupStep, and in
     * DoWork heartbeats are handled here while all other messages go to _handlerNetwork.
     */
    private synchronized void onMessage(IG2GMessage incomingMessage) {

    	MessageType messageType = incomingMessage.getMessageType();

    	if (_isServerSide)
    	{
    		switch (_what2Do)
    		{
    			case ReadFirstMessage:   // message should be create handshake
    			{
    				if (messageType != MessageType.CreateHandshakeHost)
    				{
    					endChannelWithError(11);
    				}
    				// Server setup runs two steps on the same message: ParseHandshake records the
    				// remote address and yields CreateTcpOut, then CreateTcpOut opens the outgoing
    				// channel and yields Wait4TcpOutIsReady.
    				_what2Do = What2Do.ParseHandshake;
    				_what2Do = doTheSetupStep(_what2Do, incomingMessage);

    				if (canProceed(_what2Do))
    				{
    					_what2Do = doTheSetupStep(_what2Do, incomingMessage);
    				}
    				break;
    			}
    			case Wait4Ack:
    			{
    				if (messageType != MessageType.Ack)
    				{
    					endChannelWithError(205);
    					_what2Do = What2Do.ExitWithError;
    				}
    				else
    				{
    					_what2Do = What2Do.ParseHandshakeAck;
    					_what2Do = doTheSetupStep(_what2Do, incomingMessage);
    				}
    				break;
    			}
    			case DoWork:
    			{
    				// Heartbeats never reach _handlerNetwork; they start the local timer or
    				// refresh the pending count.
    				if (incomingMessage.getMessageType() == MessageType.HeartBeat)
    				{
    					IG2GMessageHeartBeat heartBeat;

    					// A partially parsed message is parsed again from its raw data; a null
    					// result means the bytes could not be turned into a heartbeat, and the
    					// message is dropped.
    					if (!incomingMessage.isFullyParsed())
    					{
    						heartBeat = (IG2GMessageHeartBeat) MessageFactory.CreateMessageFromData(incomingMessage.getMessageType(), incomingMessage.getData());
    					}
    					else
    					{
    						heartBeat = (IG2GMessageHeartBeat) incomingMessage;
    					}

    					if (heartBeat == null)
    					{
    						return;
    					}

    					// With the field defaults (period 60, pending 0, limit 10) this condition
    					// is true, so every received heartbeat is processed.
    					if (_defaultHeartBeatPeriodSec != 0 ||
    							_pendingHeartBeatCount != 0 ||
    							_maxPendingHeartBeatCount != 0 ||
    							false)
    					{
    						if (_channelHeartBeat == null)
    						{
    							// The first remote beat creates the timer with the remote's period
    							// and answers at once, so the other side gets a beat without
    							// waiting a full period.
    							createChannelHeartBeat(heartBeat.getBeatPeriodSec());
    							onSendHeartBeat(); // send first beat to other side
    						}
    						else
    						{
    							onRemoteHeartBeatArrived(heartBeat);
    						}
    					}
    					break;
    				}
    				notifyOnMessage(incomingMessage);
    				break;
    			}
    			default:
    			{
    				break;
    			}
    		}
    	}
    	else
    	{
    		// client side of the handshake
    		switch (_what2Do)
    		{
    			// The client's handshake must be answered by an Ack; anything else reports error
    			// 206.
    			case Wait4Ack:
    			{
    				if (incomingMessage.getMessageType() != MessageType.Ack)
    				{
    					endChannelWithError(206);
    				}
    				else
    				{
    					_what2Do = What2Do.ParseHandshakeAck;
    					_what2Do = doTheSetupStep(_what2Do, incomingMessage);
    				}
    				break;
    			}
    			case DoWork:
    			{
    				if (incomingMessage.getMessageType() == MessageType.HeartBeat)
    				{
    					IG2GMessageHeartBeat heartBeat;

    					if (!incomingMessage.isFullyParsed())
    					{
    						heartBeat = (IG2GMessageHeartBeat) MessageFactory.CreateMessageFromData(incomingMessage.getMessageType(), incomingMessage.getData());
    					}
    					else
    					{
    						heartBeat = (IG2GMessageHeartBeat) incomingMessage;
    					}

    					if (heartBeat == null)
    					{
    						return;
    					}

    					// Normally the timer already exists, created by ParseHandshakeAck with the
    					// default period, so incoming beats mostly go to onRemoteHeartBeatArrived.
    					if (_channelHeartBeat == null)
    					{
    						createChannelHeartBeat(heartBeat.getBeatPeriodSec());
    						onSendHeartBeat(); // send first beat to other side
    					}
    					else
    					{
    						onRemoteHeartBeatArrived(heartBeat);
    					}
    					break;
    				}
    				else
    				{
    					notifyOnMessage(incomingMessage);
    					break;
    				}
    			}
    			// On the client, a message in any other step, for example before the handshake was
    			// sent, reports error 201 without changing the step.
    			default:
    			{
    				endChannelWithError(201);
    				break;
    			}
    		}
    	}
    }

    public UUID getHandshakeGuid()
    {
    	// Valid only once a handshake message is stored; before that, _messageHandshake is null.
    	UUID requestGuid = _messageHandshake.getRequestGuid();
    	return requestGuid;
    }

    /**
     * Runs the setup step currentStep.
     *
     * @param currentStep: the step returned when there is nothing to do yet
     * @param message: the message that brought the code to here
     * @return: the next required step onward
     *
     */
    private synchronized What2Do doTheSetupStep(What2Do currentStep, IG2GMessage message)
    {
    	// Any exception in a step is swallowed and the current _what2Do is returned, so a step
    	// that set the state before throwing keeps that state.
    	try
    	{

    		switch (currentStep)
    		{
    			case ParseHandshake:   // we only get here if serverSide is true
    			{
    				if (message.getMessageType() != MessageType.CreateHandshakeHost)
    				{
    					endChannelWithError(11);
    					return What2Do.EndWithErrorInvalidHost;
    				}
    				// Stored first because SendAck and the heartbeat package later reuse this
    				// message's GUID and language.
    				_messageHandshake = message;
    				G2GMessageCreateHandshakeHost createHandshakeHost = (G2GMessageCreateHandshakeHost)message;
    				_remoteHostName = createHandshakeHost.getHostName();
    				_remoteIpAddress = createHandshakeHost.getIpAddress();
    				_remotePortNumber = createHandshakeHost.getPortNumber();

    				// if no hostname has been sent, we won't talk
    				if (_remoteHostName == null || _remoteHostName.isEmpty())
    				{
    					endChannelWithError(56);
    					return What2Do.EndWithErrorInvalidHost;
    				}

    				// and if there's no port number, it doesn't make sense
    				if (_remotePortNumber == 0)
    				{
    	    			endChannelWithError(57);
    					return What2Do.EndWithErrorInvalidHost;
    				}
    				return What2Do.CreateTcpOut;
    			}
    			case CreateTcpOut:
    			{
    				// A null message comes only from the client branch of the TcpIn IsReady
    				// callback: connect to the address and port taken from the IHost given to the
    				// constructor.
    				if (message == null)
    				{
    					_channelTcpOut = new ChannelTcpOut(_callbackChannelTcpOut, _callbackChannelTcpOutIsReady, _remoteHostName, _remoteIpAddress, _remotePortNumber);
    					_what2Do = What2Do.Wait4TcpOutIsReady;
    					_channelTcpOut.start();
    				}
    				else
    				{
    					// message != null, meaning we have a first message: let's use the info
    					if (message.getMessageType() == MessageType.CreateHandshakeClient)
    					{
    						G2GMessageCreateHandshakeClient clientHandshake = (G2GMessageCreateHandshakeClient) message; 
    					}
    					else if (message.getMessageType() == MessageType.CreateHandshakeHost)
    					{
    						G2GMessageCreateHandshakeHost hostHandshake = (G2GMessageCreateHandshakeHost) message;

    						// For a host handshake the remote identity is rebuilt from the host
    						// blob, and a blob that fails to parse ends setup with
    						// EndWithErrorInvalidHost; the connection itself uses the IP and port
    						// written in the handshake.
    						_remoteHost = new Host();
    						if (!_remoteHost.fromBytes(hostHandshake.getHostBlob()))
    						{
    							return What2Do.EndWithErrorInvalidHost;
    						}
    						_remoteHostName = _remoteHost.getHostName();
    							
    						_channelTcpOut = new ChannelTcpOut(_callbackChannelTcpOut, _callbackChannelTcpOutIsReady, _remoteHostName, hostHandshake.getIpAddress(), hostHandshake.getPortNumber());
    						_what2Do = What2Do.Wait4TcpOutIsReady;
    						_channelTcpOut.start();
    					}
    				}
    				// The outgoing channel's readiness callback, not this return value, moves the
    				// state on to SendAck or SendHandshake.
    				return What2Do.Wait4TcpOutIsReady;
    			}
    			case SendAck:
    			{
    				// Echoing the handshake's GUID and language lets the client's
    				// ParseHandshakeAck match this Ack to its own request.
    				UUID requestGuid = _messageHandshake.getRequestGuid();
    				int languageLCID = _messageHandshake.getLanguageLCID();

    				byte[] dataBuffer = MessageFactory.CreateMessageSimple((byte)1, MessageType.Ack.getValue(), 0, requestGuid, languageLCID);
    				_channelTcpOut.sendPackage(dataBuffer, String.format("SendAck. Thead: %s host:%s", Thread.currentThread().getName(), _remoteHostName));
    				_what2Do = What2Do.DoWork;
    				notifyIsReady(true);
    				return What2Do.DoWork;
    			}
    			case SendHandshake:
    				byte dataBuffer[];
    				// Without a local host object, a client handshake is sent that names the
    				// remote host and our listening port; with one, a host handshake carries the
    				// local host and its wifi address. Either way a new random GUID is used, and
    				// the message is kept as _messageHandshake for the Ack check.
    				if (_localHost == null)
        			{
        				dataBuffer = MessageFactory.CreateMessageHandshakeClient((byte)1, 0, _remoteHostName, _remoteIpAddress, _channelTcpIn.getLocalPort(), UUID.randomUUID(), Go2GetNetwork.getLanguageId(), _remoteChannelType);
        				_what2Do = What2Do.Wait4Ack;
        				_messageHandshake = new G2GMessageCreateHandshakeClient(dataBuffer);
        				_channelTcpOut.sendPackage(dataBuffer, String.format("SendHandshake. _LocalHost == null Thread:%s remoteHost:%s", Thread.currentThread().getName(), _remoteHostName));
        			}
    				else
    				{
    					dataBuffer = MessageFactory.CreateMessageHandshakeHost((byte)1, 0, _localHost, _localHost.getAddressWifi(), _channelTcpIn.getLocalPort(), UUID.randomUUID(), Go2GetNetwork.getLanguageId(), _remoteChannelType);
    					_what2Do = What2Do.Wait4Ack;
    					_messageHandshake = new G2GMessageCreateHandshakeHost(dataBuffer);

    					// For a Client peer the handshake goes out through sendHandshakeReadPort,
    					// which returns a port; a reply message carrying that port is built and
    					// passed, with the remote IP and port, to connectChannel2 on the incoming
    					// side.
    					if (_remoteChannelType == RemoteChannelType.Client)
    					{
        					int sendToPort = _channelTcpOut.sendHandshakeReadPort(dataBuffer);
        					
        					byte[] bytes = MessageFactory.CreateMessageSimple(
        							_messageHandshake.getVersion(), 
        							MessageType.CALL2OPEN_CHANNEL2_ON_PORT_REPLY.getValue(), 
        							_messageHandshake.getTestId(), 
        							_messageHandshake.getRequestGuid(),
        							sendToPort);

        					// A port of 0 or less, or a failed connectChannel2, is reported with
        					// code 208 and the port in the text, while _what2Do stays Wait4Ack.
        					if (sendToPort <= 0 || !_channelTcpIn.connectChannel2(bytes, _remoteIpAddress, sendToPort))
        					{
        						endChannelWithError(208, "The Handshake was not confirmed on port "+Integer.toString(sendToPort));
        					}
    					}
    					else
    					{
        					_channelTcpOut.sendPackage(dataBuffer, String.format("SendHandshake. Thread:%s remoteHost:%s", Thread.currentThread().getName(), _remoteHostName));
    					}
    				}
    				return _what2Do;
    			case ParseHandshakeAck:
    			{
    				if (message == null)
    				{
    					// nothing to check yet, keep the current step
    					return currentStep;
    				}
    				// The Ack must carry the exact GUID of the handshake sent in SendHandshake; a
    				// matching one announces the channel and starts heartbeats with the default
    				// 60-second period.
    				if (message.getMessageType() == MessageType.Ack && message.getRequestGuid().equals(_messageHandshake.getRequestGuid()))
    				{
    					_what2Do = What2Do.DoWork;
    					notifyIsReady(true);

    					if (_channelHeartBeat == null)
    					{
    						createChannelHeartBeat(_defaultHeartBeatPeriodSec);
    					}
    					return What2Do.DoWork;
    				}
    				else
    				{
    					endChannelWithError(208);
    					return What2Do.ExitWithError; // cannot continue this way, once we sent the handshake we have to receive the SAME Guid 
    				}
    			}
    			default:
    			{
    				return _what2Do;
    			}
    		}
    	}
    	catch (Exception ex)
    	{
    		 return _what2Do;
    	}
    }
    /**
     * Records an incoming host handshake as the current handshake message and ignores every other
     * type; the result is always 0.
     */
    private int processMessage(IG2GMessage incomingMessage)
    {
    	MessageType messageType = incomingMessage.getMessageType();
    	switch (messageType)
    	{
    		case CreateHandshakeHost:
    		{
    			_messageHandshake = incomingMessage;
    	    	break;
    		}
    	}
    	
    	return 0;
    }

    public void quit()
    {
    	try
    	{
            // The Quit message is sent only when a handshake exists, because it reuses that
            // handshake's GUID and language; it is handed over before the heartbeat and channel
            // threads are stopped.
            if (_messageHandshake != null && _channelTcpOut != null)
            {
            	byte version = 1;
                byte[] quitMessage = MessageFactory.CreateMessageSimple(
                		version,
                		MessageType.Quit.getValue(),
                		0,
                		_messageHandshake.getRequestGuid(),
                		_messageHandshake.getLanguageLCID());

                _channelTcpOut.quit(quitMessage);
            }

    		_done = true;
    		
            if (_channelHeartBeat != null) { _channelHeartBeat.quit(); }
            if (_channelTcpIn != null) { _channelTcpIn.quit(); }
            if (_channelTcpOut != null) { _channelTcpOut.quit(); }
    	}
    	catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	finally
    	{
    		// Runs even after an exception, so every quit attempt leaves a log line at error
    		// level.
    		Log.e(TAG, String.format("%s quit. DONE", _remoteHostName));
    	}
    }

    /**
     * Always true, so createChannelHeartBeat never returns early.
     */
    private boolean doHeartBeats()
    {
    	return true;
    }
  
    //==========================================================================================================================
    //
    // CHANNELS TCP_IN thread
    //
    private final IGo2GetChannelCallback _callbackChannelTcpIn = new IGo2GetChannelCallback()
    {
    	// Locks this callback object, not the channel; onMessage then takes the channel lock.
    	// Error messages skip the state machine and go straight to _handlerNetwork in any step.
    	public synchronized boolean handleMessage(MessageType msgType, Object incomingMessage)
    	{
    		IG2GMessage message = (IG2GMessage)incomingMessage;
    		switch (msgType)
    		{
    			case Error:
    			{
    				IG2GMessageError messageError = (!message.isFullyParsed()) ? (IG2GMessageError)MessageFactory.CreateMessageFromData(msgType, message.getData()) : (IG2GMessageError)message;
    				notifyOnMessage(messageError);
    				break;
    			}
    			case NotifyInstanceAvailabilityReply:
    			{
    				// The availability data updates _remoteHost only when the message is not yet
    				// fully parsed, and that update needs _remoteHost to be set; the message then
    				// still goes through onMessage.
    				if (!message.isFullyParsed())
    				{
    					IG2GMessageNotifyInstanceAvailability availability = new G2GMessageNotifyInstanceAvailability(message.getData());
    					_remoteHost.setIsSqlInstanceProxy(availability.getInstanceCode(), availability.getStatusFlag() > 0);
    				}

    				onMessage(message);
    				break;
    			}
    			default:
    			{
    				onMessage(message);
    				break;
    			}
    		}
    		return true;
    	}
    };

    private final IGo2GetNetworkCallback _callbackChannelTcpInIsReady = new IGo2GetNetworkCallback()
    {
    	public boolean handleMessage(ChannelMessageType msgType, Object data)
    	{
    		// Holds the channel lock so these transitions cannot interleave with onMessage or the
    		// outgoing-side readiness callback.
    		synchronized (ChannelTcpInOut.this)
    		{
    		switch (msgType)
    		{
    			// Once the incoming side is ready, the server waits for the first message, while
    			// the client at once opens the outgoing channel to the remote host.
    			case IsReady:
					if (_isServerSide) {
						_what2Do = What2Do.ReadFirstMessage;
					} else {
	    				_what2Do = What2Do.CreateTcpOut;
	    				_what2Do = doTheSetupStep(_what2Do, (IG2GMessage)null);
					}
    				break;
    			case IsDone:
    				// When the incoming side has finished, the outgoing side is stopped too and
    				// IsDone is announced through notifyIsReady(false).
    				if (_channelTcpOut != null)
    				{
    					_channelTcpOut.quit();
    				}
    				
        			notifyIsReady(false);
    				break;
    		}
    		}
    		return true;
    	}
		public void onFatalError(String hostName, String errorMessage) {
            if (_handlerNetworkIsReady != null) {
            	// Forwards with the channel's own _remoteHostName rather than the hostName
            	// argument.
            	_handlerNetworkIsReady.onFatalError(_remoteHostName, errorMessage);
            }
		}
    };


    //==========================================================================================================================
    //
    // CHANNEL HEARTBEAT thread
    // 
    private final IGo2GetNetworkCallback _callbackChannelHeartBeat = new IGo2GetNetworkCallback()
    {
		public void onFatalError(String hostName, String errorMessage) {}
		public synchronized boolean handleMessage(ChannelMessageType msgType, Object data)
		{
    		switch (msgType)
    		{
				case HeartBeat:
					// Once the limit is reached, further ticks are ignored, so onHeartBeatsLost
					// fires only once.
					if (_pendingHeartBeatCount == _maxPendingHeartBeatCount) {
						return true;
					}
					
					// Each tick counts one unanswered beat: with limit 10, the first nine ticks
					// without a remote beat each send a heartbeat, and the tenth declares the
					// heartbeats lost instead.
					if (++_pendingHeartBeatCount==_maxPendingHeartBeatCount)
					{
						onHeartBeatsLost();
					}
					else
					{
						onSendHeartBeat();
					}
					break;
    		}

    		return true;
		}
    };

    
    //==========================================================================================================================
    //
    // CHANNELS TCP_OUT return interface
    //
    private final IGo2GetNetworkCallback _callbackChannelTcpOutIsReady = new IGo2GetNetworkCallback()
    {
    	public boolean handleMessage(ChannelMessageType msgType, Object data)
    	{
    		// Branches on the ordinal position of ChannelMessageType, so reordering that enum's
    		// constants changes which branch runs: ordinal 1 advances the handshake, 7 and 8 are
    		// forwarded and 0 reports an error.
    		synchronized (ChannelTcpInOut.this)
    		{
    		// dispatch on the ChannelMessageType ordinal
    		switch (msgType.ordinal())
    		{
    			case 1:
    			{
    				// The outgoing side is ready, so the server replies with its Ack and the
    				// client sends its handshake.
    				if (_isServerSide)
    				{
    					_what2Do = What2Do.SendAck;
    					_what2Do = doTheSetupStep(_what2Do, (IG2GMessage) null);
    				}
    				else
    				{
    					_what2Do = What2Do.SendHandshake;
    					_what2Do = doTheSetupStep(_what2Do, (IG2GMessage) null);
    				}
    				break;
    			}
    			case 7:
    			case 8:
    			{
                    if (_handlerNetworkIsReady != null) {
                    	_handlerNetworkIsReady.handleMessage(msgType, data);
                    }
    				break;
    			}
    			case 0:
    			{
    				// data.toString() is used as the error text; any exception here, including one
    				// from a null data, is swallowed.
    				try {
						reportError(data.toString());
    	                if (_handlerNetworkIsReady != null) {
    	                	_handlerNetworkIsReady.onFatalError(_remoteHostName, data.toString());
    	                }			    				
    				} catch (Exception e) {
    					// ignored
    				}
	                break;
    			}
    		}
    		}
    		return true;
    	}
		public void onFatalError(String hostName, String errorMessage) {
            if (_handlerNetworkIsReady != null) {
            	_handlerNetworkIsReady.onFatalError(_remoteHostName, errorMessage);
            }
		}
    };
    
    //==========================================================================================================================
    //
    // CHANNELS TCP_OUT thread
    //
    private final IGo2GetChannelCallback _callbackChannelTcpOut = new IGo2GetChannelCallback()
    {
    	// Messages read from the outgoing socket take the same route through onMessage as incoming
    	// ones; an exception is logged and reported as false.
    	public synchronized boolean handleMessage(MessageType msgType, Object incomingMessage)
    	{
    		try
    		{
    			IG2GMessage message = (IG2GMessage)incomingMessage; 
    			switch (msgType)
    			{
    				case Error:
    				{
    					onMessage(message);
    					break;
    				}
    				default:
    				{
    					onMessage(message);
    					break;
    				}
    			}
    			return true;
    			
    		}
    		catch (Exception ex)
    		{
                Log.e(TAG, String.format("handleMessage. Ex:%s", ex.getMessage()));
    		}
    		return false;
    	}
    };


}
