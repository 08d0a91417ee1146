/*
 * These constants have no explicit codes and are told apart by name and ordinal, so reordering
 * them changes any ordinal a caller stores.
 */
package com.brivetia.skanapp.messagefactory;

/**
 * Events a channel reports to its handler (ChannelTcpInOut switches on Error and IsReady).
 */
public enum ChannelMessageType {
    Error,
    IsReady,
    IsDone,
    HeartBeat,
    NewTcpIn,
    NewHostChannel,
    NewContent,
    PendingContentCountChanged,
    Message,
    NewSqlInstance,
    SqlInstanceIsDown;
}
