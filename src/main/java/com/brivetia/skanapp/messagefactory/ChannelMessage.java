/*
 * Wraps a received G2G message as channel event data. getType answers the wrapped message's
 * MessageType code, not a ChannelMessageType ordinal.
 */
package com.brivetia.skanapp.messagefactory;

/**
 * A message from a computer that no request waits for, as the network hands it on
 * (ChannelMessageType.Message).
 */
public class ChannelMessage
{
    private final IG2GMessage mMessage;

    public ChannelMessage(IG2GMessage message)
    {
        mMessage = message;
    }

    public int getType()
    {
        return mMessage.getMessageType().getValue();
    }
}
