package com.brivetia.skanapp.messagefactory;

import java.util.UUID;

/**
 * Used to communicate with the server.  This hides the details of the low level socket messages
 * and buffering messages.
 */
public interface IG2GMessage {
    byte[] getData();

    /**
     * One signed byte, so versions range from -128 to 127.
     */
    byte getVersion();

    int getTestId();

    UUID getRequestGuid();

    int getMessageNumber();

    int getLanguageLCID();

    int getDataLength();

    MessageType getMessageType();

    boolean isFullyParsed();

}
