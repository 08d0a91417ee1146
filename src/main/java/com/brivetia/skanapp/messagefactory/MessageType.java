/*
 * Maps each G2G message code to its constant through a map filled when the class loads. The codes
 * run without gaps from 0 to 52, and most requests are followed by a constant one higher for their
 * reply, e.g. GetFolders 21 and GetFoldersReply 22. forValue turns any code outside the list, such
 * as 53 or -1, into Unknown. Zero padding yields that same constant, so the result alone cannot
 * tell an unknown code from padding.
 */
package com.brivetia.skanapp.messagefactory;

import java.util.HashMap;
import java.util.Map;

/**
 * G2G message types: the code in bytes 4..7 of each message; 0 is Unknown (also zero padding in a datagram).
 */
public enum MessageType {
    Unknown(0),
    NotAMessage(1),
    Ack(2),
    Quit(3),
    Error(4),
    HeartBeat(5),
    CreateHandshakeHost(6),
    CreateHandshakeClient(7),
    CALL2OPEN_CHANNEL2_ON_PORT(8),
    CALL2OPEN_CHANNEL2_ON_PORT_REPLY(9),
    HostIsUp(10),
    HostIsDown(11),
    MobileHostIsUp(12),
    MobileHostIsDown(13),
    SqlInstanceIsUp(14),
    SqlInstanceIsDown(15),
    FilePartitionAdded(16),
    NotifyInstanceAvailability(17),
    NotifyInstanceAvailabilityReply(18),
    GetHostNames(19),
    GetHostNamesReply(20),
    GetFolders(21),
    GetFoldersReply(22),
    CreateFolder(23),
    CreateFolderReply(24),
    GetFolderFile(25),
    GetFolderFileReply(26),
    GetFolderFileChunk(27),
    GetFolderFileChunkReply(28),
    SaveFileToDisk(29),
    SaveFileToDiskReply(30),
    SaveChunkToDisk(31),
    SaveChunkToDiskReply(32),
    SaveFolderFileChunkToDisk(33),
    SaveFolderFileChunkToDiskReply(34),
    GetRoundTripTime(35),
    GetRoundTripTimeReply(36),
    DoLogOn(37),
    FindContent(38),
    SaveClassifyContent(39),
    ChangePassword(40),
    DoCategoryGroup(41),
    DoCategory(42),
    DeleteCategory(43),
    DeleteCategoryGroup(44),
    GetContentDetails(45),
    ConvertToPDF(46),
    GetFileFromPartition(47),
    StartMonitorFolder(48),
    StartMonitorFolderAck(49),
    StartMonitorFolderReply(50),
    StopMonitorFolder(51),
    StopMonitorFolderAck(52);

    private static final Map<Integer, MessageType> byValue = new HashMap<>();

    static {
        for (MessageType element : values()) {
            byValue.put(element.value, element);
        }
    }

    private final int value;

    MessageType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * This is a HashMap lookup on the boxed code; null from the map means the code is not listed,
     * so the answer is Unknown.
     */
    public static MessageType forValue(int value) {
        MessageType element = byValue.get(value);
        return element == null ? Unknown : element;
    }
}
