/*
 * Checks that the byte messages built by MessageFactory parse back into the same values. decode
 * peeks a message's type and body length, builds the message object for that type and checks the
 * request GUID, and each test then compares the parsed fields with the arguments it passed in. The
 * reply classes for host names, folders and round-trip time are built straight from the request
 * bytes. The error test assembles a message field by field with the header and field writers,
 * sizing the buffer from the header size and the per-field overhead.
 */
package com.brivetia.skanapp.messagefactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.Charset;
import java.util.UUID;

import org.junit.Test;

public class MessageFactoryTest
{
    /**
     * Every message built here carries this GUID, and decode checks that it comes back.
     */
    private static final UUID GUID = UUID.randomUUID();

    private static G2GMessage decode(byte[] bytes)
    {
        // A one-element array serves as the output parameter for the body length.
        int[] len = new int[1];
        MessageType type = MessageFactory.PeekMessageType(bytes, 0, bytes.length, len);
        // The peeked length leaves out MessageOverheadTVIP, so it must equal the full byte count
        // minus that overhead.
        assertEquals(bytes.length - MessageFactory.MessageOverheadTVIP(), len[0]);
        G2GMessage m = MessageFactory.CreateMessageFromData(type, bytes);
        assertEquals(GUID, m.getRequestGuid());
        return m;
    }

    @Test
    public void everyMessageKindSurvivesTheRoundTrip()
    {
        // The data holds 0x80, 0xFF and a trailing 0, so signed bytes and a final zero must
        // survive the copy.
        byte[] data = {1, 2, (byte)0x80, (byte)0xFF, 0};

        IG2GMessageHeartBeat beat = (IG2GMessageHeartBeat)decode(MessageFactory.CreateMessageHeartbeat((byte)1, MessageType.HeartBeat, 0, 300, GUID, 1033));
        assertEquals(300, beat.getBeatPeriodSec());
        G2GMessage ack = decode(MessageFactory.CreateMessageSimple((byte)1, MessageType.Ack.getValue(), 0, GUID, 50001));
        assertEquals(MessageType.Ack, ack.getMessageType());
        assertEquals(50001, ack.getLanguageLCID());

        byte[] hosts = MessageFactory.CreateMessageGetHostNames("PHONE", "PC-1", "127.0.0.1", GUID, new byte[24], 1033, 1, 0, "", "", "Home", "", "");
        assertTrue(new G2GMessageGetHostNamesReply(hosts).getHostNames().contains("PC-1"));
        byte[] folders = MessageFactory.CreateMessageGetFolders("PHONE", "PC-1", "127.0.0.1", GUID, new byte[24], "PC-1", "C:\\Scans", "*.*", 1, 1033, 1, 0, "", "", "", "");
        IG2GMessageGetFoldersReply list = new G2GMessageGetFoldersReply(folders);
        assertEquals("C:\\Scans", list.getRootFolderName());
        assertEquals("*.*", list.getFolderMask());
        assertEquals(1, list.getInstructionsFlag());
        byte[] rtt = MessageFactory.CreateMessageGetRoundTripTime("PHONE", "PC-1", "127.0.0.1", GUID, new byte[24], 1033, 0, 1, "20261214", "ping", "", "");
        assertEquals("ping", new G2GMessageGetRoundTripTimeReply(rtt).getPayload());

        // The non-ASCII folder name checks that the text encoding survives the round trip.
        IG2GMessageCreateFolderReply folder = (IG2GMessageCreateFolderReply)decode(MessageFactory.CreateMessageCreateFolder(MessageType.CreateFolderReply, new byte[24], 0, 0, "PC-1", "/root/a", "Neu ü", "", GUID, "", "", 1033));
        assertEquals("/root/a", folder.getRootFolderName());
        assertEquals("Neu ü", folder.getFolderName());

        UUID group = UUID.randomUUID();
        // A file of 70000 bytes with a chunk size of 65536 needs two chunks, and this one is index
        // 1, the second.
        IG2GMessageGetFolderFileChunkReply chunk = (IG2GMessageGetFolderFileChunkReply)decode(MessageFactory.CreateMessageGetFolderFileChunk(MessageType.GetFolderFileChunkReply, new byte[24], 0, group, "PC-1", "/r/x.pdf", "PHONE", "/sd/x.pdf", 70000, 65536, 2, 1, data, GUID, "", "", 1033));
        assertArrayEquals(data, chunk.getChunkData());
        assertEquals(group, chunk.getGroupGuid());
        assertEquals(70000, chunk.getFileLength());
        assertEquals(2, chunk.getChunkCount());
        assertEquals(1, chunk.getChunkIndex());
        assertEquals("/r/x.pdf", chunk.getSrcPath());

        IG2GMessageSaveFolderFileChunkToDiskReply save = (IG2GMessageSaveFolderFileChunkToDiskReply)decode(MessageFactory.CreateMessageSaveFolderFileChunkToDisk(MessageType.SaveFolderFileChunkToDiskReply, new byte[24], 0, "PHONE", "/sd/x.pdf", "PC-1", "/r/x.pdf", 5, 5, 1, 0, 0, 0, data, GUID, "", "", 1033));
        assertArrayEquals(data, save.getChunkData());
        assertEquals("/r/x.pdf", save.getTrgPath());
        IG2GMessageSaveChunkToDiskReply saveChunk = (IG2GMessageSaveChunkToDiskReply)decode(MessageFactory.CreateMessageSaveChunkToDisk(MessageType.SaveChunkToDiskReply, new byte[24], 0, "PHONE", "/sd/x.pdf", "PC-1", "/r/x.pdf", 5, 5, 1, 0, data, GUID, "", "", 1033));
        assertEquals(5, saveChunk.getFileLength());
        IG2GMessageSaveFileToDiskReply saveFile = (IG2GMessageSaveFileToDiskReply)decode(MessageFactory.CreateMessageSaveFileToDisk(MessageType.SaveFileToDiskReply, new byte[24], 0, "PC-1", "/r/y.jpg", 1, data, GUID, "", "", 1033));
        assertEquals("/r/y.jpg", saveFile.getPath());
        assertArrayEquals(data, saveFile.getFileData());
        IG2GMessageGetFolderFileReply thumb = (IG2GMessageGetFolderFileReply)decode(MessageFactory.CreateMessageGetFolderFile(MessageType.GetFolderFileReply, new byte[24], 0, "", "", 0, "PC-1", "/r", "y.jpg", 0, 0, 96, 96, 72, 72, null, data, GUID, "", "", 1033));
        assertEquals("y.jpg", thumb.getFileName());
        assertArrayEquals(data, thumb.getFileData());
    }

    @Test
    public void anErrorReplyCarriesItsNumberAndText()
    {
        byte[] text = "no such folder".getBytes(Charset.forName("UTF-16LE"));
        // The buffer holds the header, two field overheads, 4 bytes for the uint32 error number
        // and the UTF-16LE text, with no spare bytes.
        byte[] m = new byte[MessageFactory.MessageHeaderSize() + 2 * MessageFactory.FieldOverhead() + 4 + text.length];
        int[] idx = {0};
        // The length passed is the buffer size minus the overhead, the same figure that decode
        // checks.
        MessageFactory.SetMessageHeader((byte)1, MessageType.Error.getValue(), 0, m.length - MessageFactory.MessageOverheadTVIP(), GUID, 1033, m, idx);
        MessageFactory.AddFieldValueUInt32(FieldType.ErrorNumber.getValue(), 2, m, idx);
        MessageFactory.AddFieldValueBytes(FieldType.ErrorMessage.getValue(), text, m, idx);
        IG2GMessageError error = (IG2GMessageError)decode(m);
        assertEquals(2, error.getErrorNumber());
        assertEquals("no such folder", error.getErrorMessage());
        // Numbers with no matching entry map to Unknown instead of throwing.
        assertEquals(MessageType.Unknown, MessageType.forValue(99999));
        assertEquals(FieldType.Unknown, FieldType.forValue(-1));
    }
}
