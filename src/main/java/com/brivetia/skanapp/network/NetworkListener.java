/*
 * Callbacks from the network side to its owner: status text, a fatal error per named channel, and
 * typed channel messages with an untyped payload.
 */
package com.brivetia.skanapp.network;

import com.brivetia.skanapp.messagefactory.ChannelMessageType;

/**
 * What the network tells the one who runs it (the transfer engine): status lines for the screen,
 * fatal channel errors, and channel messages (errors, SQL instances up and down, messages no
 * request waits for).
 */
public interface NetworkListener
{
    boolean onStatusMessage(String message);

    void onFatalError(String channel, String error);

    boolean onChannelMessage(ChannelMessageType type, Object payload);
}
