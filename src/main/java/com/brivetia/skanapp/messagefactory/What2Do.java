/*
 * Plain constants without numeric codes, identified by name and ordinal.
 */
package com.brivetia.skanapp.messagefactory;

/**
 * Steps of a channel's set-up in ChannelTcpInOut.
 */
public enum What2Do {
    CreateTcpIn,
    CreateTcpOut,
    Wait4TcpOutIsReady,
    ReadFirstMessage,
    ParseHandshake,
    SendAck,
    SendHandshake,
    Wait4Ack,
    ParseHandshakeAck,
    DoWork,
    EndWithErrorInvalidHost,
    ExitWithError;
}
