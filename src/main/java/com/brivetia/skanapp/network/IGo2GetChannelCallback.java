/*
 * Receives a channel message type with its payload and returns a boolean result.
 */
package com.brivetia.skanapp.network;

import com.brivetia.skanapp.messagefactory.MessageType;

public interface IGo2GetChannelCallback
{
    boolean handleMessage(MessageType type, Object data);
}
