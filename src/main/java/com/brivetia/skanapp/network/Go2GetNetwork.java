package com.brivetia.skanapp.network;

/**
 * Runs the G2G network: discovery, channels to the computers, requests and their replies.
 */
public class Go2GetNetwork
{
    public static final long MAX_REPLY_TIMEOUT_MILLISECONDS = 30000;
    public static final int MAX_FILE_CHUNK_SIZE = 256 * 1024;

    public static int getLanguageId()
    {
        return 1033;
    }
}
