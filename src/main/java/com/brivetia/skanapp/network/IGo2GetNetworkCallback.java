/*
 * Receives network events, such as the NewTcpIn sockets and Error strings that ServerTcpListen
 * sends, plus fatal errors with a header.
 */
package com.brivetia.skanapp.network;

import com.brivetia.skanapp.messagefactory.ChannelMessageType;

public interface IGo2GetNetworkCallback
{
    boolean handleMessage(ChannelMessageType type, Object data);

    void onFatalError(String error, String header);
}
