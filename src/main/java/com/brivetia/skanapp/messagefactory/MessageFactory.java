package com.brivetia.skanapp.messagefactory;

import com.brivetia.skanapp.ImageAttributes;

import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Every member is static, so the only state is the shared message counter and the preamble string.
 * All builders in the process therefore draw their message numbers from one sequence.
 */
public class MessageFactory {

	/**
	 * Byte count of a UUID as UUID2ByteArray encodes it. A complete GUID field therefore takes 8 +
	 * 16 = 24 bytes, which is the figure the chunk and partition builders reserve.
	 */
	public static final int GuidSIZE = 16;

	/**
	 * Width of a 32-bit value on the wire. With the 8-byte field overhead, a complete UInt32 field
	 * occupies 12 bytes.
	 */
	public static final int IntegerSIZE = 4;

	/**
	 * Width of a 64-bit value on the wire. A complete UInt64 field occupies 8 + 8 = 16 bytes.
	 */
	public static final int LongSIZE = 8;

	/**
	 * Version byte constant. It has the same value that the builders without a version parameter
	 * write as the literal (byte) 1.
	 */
	public static final byte Version = 1;

	/**
	 * Counter stamped into the MessageNumber field of every header. SetMessageHeader increments it
	 * before writing, so the first message built in a process carries 1. As an int, it wraps to a
	 * negative number after Integer.MAX_VALUE messages.
	 */
	private static int _messageNumber;

	/**
	 * Preamble written as the first three bytes of every message and compared by PeekMessageType.
	 * Each char is cast straight to a byte, so only characters below 256 survive unchanged.
	 */
	private static String _protocolId = "G2G";

	/**
	 * The message is the 72-byte header followed directly by the host's own serialized bytes,
	 * which are not wrapped in a field header. For example, if host.toBytes() returns 40 bytes,
	 * the array is 112 bytes long and the payload length is 100. The method is synchronized on the
	 * class, like the other host notices.
	 */
	public static synchronized byte[] CreateMessageMobileHostIsUp(byte version, int testId, IHostMobile host, UUID requestGuid, int languageLCID) {

		byte[] hostSerialized = host.toBytes();
		byte[] messageBytes, messsageReturn = new byte[MessageHeaderSize() + hostSerialized.length];
		int payloadLength = 0, startPosition = 0;
		int[] index = new int[] { startPosition };

		// The payload length excludes the 12-byte block of preamble, version, type and length, but
		// it counts the four header fields. It is therefore always 60 plus the body size.
		payloadLength = messsageReturn.length - MessageOverheadTVIP();

		// After the header, index[0] points at offset 72, which is where the raw host bytes begin.
		SetMessageHeader(version, MessageType.MobileHostIsUp.getValue(), testId, payloadLength, requestGuid, languageLCID, messsageReturn, index);

		// The buffer was sized for exactly these bytes, so the copy fills the array to its last
		// byte.
		System.arraycopy(hostSerialized, 0, messsageReturn, index[0], hostSerialized.length);
		try {
			// If verification fails, the exception is swallowed and null is returned, so callers
			// must test for null before sending.
			VerifyMessagePayloadLength(messsageReturn);
			messageBytes = messsageReturn;
		} catch (Exception e) {
			messageBytes = null;
		}
		return messageBytes;
	}

	/**
	 * Field order is host name, process id, channel type, instance code, then status flag.
	 * hostName and candidateInstanceCode must be non-null, because their lengths are read while
	 * sizing. For example, a host name that encodes to 20 bytes and a 24-byte code give 72 + 28 +
	 * 16 + 12 + 32 + 12 = 172 bytes.
	 */
	public static synchronized byte[] createMessageRegisterInstanceAvailability(byte version, int testId, String hostName, long processId, UUID requestGuid, int languageLCID, RemoteChannelType channelType, byte[] candidateInstanceCode, int statusFlag) {

		byte[] messageBytes, messsageReturn, orgHostName = RemoveUnicodeBOM(hostName.getBytes(Charset.forName("Unicode")));
		int payloadLength = 0, startPosition = 0;
		int[] index = new int[] { startPosition };

		// The size terms list each value and its 8-byte overhead in a different order from the
		// writes below. Only the total matters, and it matches the five fields written.
		messsageReturn = new byte[MessageHeaderSize() + (LongSIZE) + (FieldOverhead()) + (4) + (FieldOverhead()) + candidateInstanceCode.length + (FieldOverhead()) + orgHostName.length + (FieldOverhead()) + (4) + (FieldOverhead())];

		payloadLength = messsageReturn.length - MessageOverheadTVIP();
		// The channel type is written through its getValue() code as a 32-bit field, not by name.
		SetMessageHeader(version, MessageType.NotifyInstanceAvailability.getValue(), testId, payloadLength, requestGuid, languageLCID, messsageReturn, index);
		AddFieldValueBytes(FieldType.OrgHostName.getValue(), orgHostName, messsageReturn, index);
		AddFieldValueUInt64(FieldType.OrgProcessId.getValue(), processId, messsageReturn, index);
		AddFieldValueUInt32(FieldType.RemoteChannelType.getValue(), channelType.getValue(), messsageReturn, index);
		AddFieldValueBytes(FieldType.DbInstanceCode.getValue(), candidateInstanceCode, messsageReturn, index);
		AddFieldValueUInt32(FieldType.StatusFlag.getValue(), statusFlag, messsageReturn, index);

		try {
			VerifyMessagePayloadLength(messsageReturn);
			messageBytes = messsageReturn;
		} catch (Exception e) {
			// Unlike the host notices, a failed check here prints the stack trace before returning
			// null.
			e.printStackTrace();
			messageBytes = null;
		}
		return messageBytes;

	}

	/**
	 * The caller chooses the message type, so the same layout serves any heartbeat-style message.
	 * Unlike most builders, this one is not synchronized. It returns the array whether or not
	 * verification passes, and a failure only prints a stack trace.
	 */
	public static byte[] CreateMessageHeartbeat(byte version, MessageType messageType, int testId, int heartbeatPeriodSec, UUID requestGuid, int languageLCID) {

		byte[] messageBytes;
		int payloadLength = 0, startPosition = 0;
		int[] index = new int[] { startPosition };

		// The buffer holds the header plus two 12-byte slots, and the payload length is derived
		// from that full size.
		messageBytes = new byte[MessageHeaderSize() + (IntegerSIZE) + (FieldOverhead()) + (IntegerSIZE) + (FieldOverhead())];

		payloadLength = messageBytes.length - MessageOverheadTVIP();
		SetMessageHeader(version, messageType.getValue(), testId, payloadLength, requestGuid, languageLCID, messageBytes, index);
		// The period is written in seconds as a little-endian 32-bit value directly after the
		// header.
		AddFieldValueUInt32(FieldType.HeartBeatPeriodSec.getValue(), heartbeatPeriodSec, messageBytes, index);

		try {
			VerifyMessagePayloadLength(messageBytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return messageBytes;
	}

	/**
	 * Same layout as CreateMessageMobileHostIsUp: the header followed by the raw serialized host,
	 * under the MobileHostIsDown type code.
	 */
	public static synchronized byte[] CreateMessageMobileHostIsDown(byte version, int testId, IHostMobile host, UUID requestGuid, int languageLCID) {

		byte[] hostSerialized = host.toBytes();

		// The array size is 72 plus the serialized host length, so a 40-byte host again gives 112
		// bytes.
		byte[] messageBytes, messsageReturn = new byte[MessageHeaderSize() + hostSerialized.length];
		int payloadLength = 0, startPosition = 0;
		int[] index = new int[] { startPosition };

		payloadLength = messsageReturn.length - MessageOverheadTVIP();
		SetMessageHeader(version, MessageType.MobileHostIsDown.getValue(), testId, payloadLength, requestGuid, languageLCID, messsageReturn, index);

		System.arraycopy(hostSerialized, 0, messsageReturn, index[0], hostSerialized.length);
		try {
			VerifyMessagePayloadLength(messsageReturn);
			messageBytes = messsageReturn;
		} catch (Exception e) {
			messageBytes = null;
		}
		return messageBytes;
	}

	/**
	 * Moves the cursor past the fixed 12-byte block and the four header fields, leaving
	 * startPosition[0] at the first body field. It returns false only for a message shorter than
	 * 12 bytes or a field whose declared length does not fit. Reaching the end without seeing all
	 * four header fields still returns true. The decoded header values stay local and are
	 * discarded.
	 */
	public static boolean SkipG2GMessageHeader(byte[] message, int[] startPosition) {
		int fieldType, messageNumber = 0, testId = 0, languageLCID = 0;

		MessageType messageType = MessageType.Unknown;
		UUID requestGuid = null;
		FieldType fieldId;

		boolean messageNumberFound = false, reuestGuidFound = false, languageLCIDFound = false, testIdFound = false;

		int messageTotalLength;
		int messageType0;

		messageTotalLength = message.length;
		// Anything shorter than the 12-byte preamble, version, type and length block cannot be a
		// message.
		if (messageTotalLength < MessageOverheadTVIP()) {
			return false;
		}

		// Skip the preamble and read the version
		startPosition[0] = 3;
		// The version byte is read only to step past it. The preamble bytes at offsets 0 to 2 are
		// not compared here.
		byte version1 = message[startPosition[0]++];

		// Extract message Type
		messageType0 = ((message[startPosition[0]++] + 256) & 0xFF) + (((message[startPosition[0]++] + 256) & 0xFF) << 8) + (((message[startPosition[0]++] + 256) & 0xFF) << 16) + (((message[startPosition[0]++] + 256) & 0xFF) << 24);

		try {
			// An unrecognized type code makes forValue throw, and the catch maps it to Unknown
			// instead of aborting the skip.
			messageType = MessageType.forValue(messageType0);
		} catch (Exception e) {
			messageType = MessageType.Unknown;
		}

		// Skip the Payload Length
		byte messageLengthByte0 = message[startPosition[0]++];
		// These four payload-length bytes are read only to advance the cursor, which ends at
		// offset 12.
		byte messageLengthByte1 = message[startPosition[0]++];
		byte messageLengthByte2 = message[startPosition[0]++];
		byte messageLengthByte3 = message[startPosition[0]++];

		// The non-short-circuit & gives the same result as && here, because every operand is a
		// plain boolean. The loop stops as soon as all four header fields have been seen, so a
		// builder's body fields are not consumed.
		while (startPosition[0] < messageTotalLength & !(messageNumberFound & reuestGuidFound & languageLCIDFound & testIdFound)) {
			int[] fs = new int[] { 0 };
			// PeekFieldLength reads the id and length without moving the cursor. It returns id 0
			// when fewer than 8 bytes remain, and the next check turns that case into false.
			fieldType = PeekFieldLength(message, startPosition[0], message.length, fs);
			if (messageTotalLength - startPosition[0] < FieldOverhead()) {
				return false;
			}
			// Rejects a negative or overrunning length. For example, with 20 bytes left and a
			// declared length of 16, only 12 bytes follow the field header, so the method returns
			// false.
			if (fs[0] < 0 || fs[0] > messageTotalLength - startPosition[0] - FieldOverhead()) {
				return false;
			}
			// The cursor now sits on the field value.
			startPosition[0]+=FieldOverhead();

			fieldId = FieldType.forValue(fieldType);
			switch (fieldId) {

			case MessageNumber:
				messageNumberFound = true;
				// Exactly four bytes are read, little-endian, whatever length the field declared.
				messageNumber = ((message[startPosition[0]++] + 256) & 0xFF) + (((message[startPosition[0]++] + 256) & 0xFF) << 8) + (((message[startPosition[0]++] + 256) & 0xFF) << 16) + (((message[startPosition[0]++] + 256) & 0xFF) << 24);
				break;
			case TestId:
				testIdFound = true;
				testId = ((message[startPosition[0]++] + 256) & 0xFF) + (((message[startPosition[0]++] + 256) & 0xFF) << 8) + (((message[startPosition[0]++] + 256) & 0xFF) << 16) + (((message[startPosition[0]++] + 256) & 0xFF) << 24);
				break;
			case RequestGuid:
				reuestGuidFound = true;
				byte[] byteArrayReulst = new byte[GuidSIZE];
				// Exactly GuidSIZE bytes are copied and consumed here, regardless of the declared
				// field length.
				System.arraycopy(message, startPosition[0], byteArrayReulst, 0, GuidSIZE);
				startPosition[0] += GuidSIZE;
				fs = new int[] { 0 };
				// The copy is decoded with a fresh index at 0, so the outer cursor was already
				// moved past the GUID above.
				requestGuid = GetFieldGuid(byteArrayReulst, byteArrayReulst.length, fs); // get just the UUID value
				break;
			case LanguageLCID:
				languageLCIDFound = true;
				languageLCID = ((message[startPosition[0]++] + 256) & 0xFF) + (((message[startPosition[0]++] + 256) & 0xFF) << 8) + (((message[startPosition[0]++] + 256) & 0xFF) << 16) + (((message[startPosition[0]++] + 256) & 0xFF) << 24);
				break;
			case Unknown:
				// An unknown field id ends the loop by jumping the cursor to the end. The method
				// then still returns true, with startPosition[0] equal to the message length.
				startPosition[0] = messageTotalLength;
				break;
			default:
				// skip the unknown field and go to the next one
				startPosition[0] += fs[0];
				break;
			}
		}
		return true;
	}

	/**
	 * Field order is port, host name, IP address and channel type, followed by the host's
	 * serialized bytes appended raw after the last field. host.getHostName() and iPAddress must be
	 * non-null. The method is not synchronized, although it advances the shared message counter.
	 */
	public static byte[] CreateMessageHandshakeHost(byte version, int testId, IHostMobile host, String iPAddress, int port, UUID requestGuid, int languageLCID, RemoteChannelType channelType) {

		Charset cs = Charset.forName("Unicode");
		byte[] hostNameValue = RemoveUnicodeBOM(host.getHostName().getBytes(cs));
		byte[] hostSerialized = host.toBytes();
		byte[] iPAddressValue = RemoveUnicodeBOM(iPAddress.getBytes(cs));

		// The sizing counts two 12-byte integer fields, the raw host bytes with no overhead, and
		// the host name and IP address each with 8 bytes of overhead.
		byte[] messageBytes, messsageReturn = new byte[MessageHeaderSize() + (IntegerSIZE) + (FieldOverhead()) + (IntegerSIZE) + (FieldOverhead()) + hostSerialized.length + (FieldOverhead()) + iPAddressValue.length + (FieldOverhead()) + hostNameValue.length];
		int payloadLength = 0, startPosition = 0;
		int[] index = new int[] { startPosition };

		String guid = requestGuid.toString();

		payloadLength = messsageReturn.length - MessageOverheadTVIP();
		SetMessageHeader(version, MessageType.CreateHandshakeHost.getValue(), testId, payloadLength, requestGuid, languageLCID, messsageReturn, index);
		AddFieldValueUInt32(FieldType.PortNumber.getValue(), port, messsageReturn, index);
		AddFieldValueBytes(FieldType.HostName.getValue(), hostNameValue, messsageReturn, index);
		AddFieldValueBytes(FieldType.IpAddress.getValue(), iPAddressValue, messsageReturn, index);
		AddFieldValueUInt32(FieldType.RemoteChannelType.getValue(), channelType.getValue(), messsageReturn, index);

		// The serialized host is appended without a field id or length. Only a reader that expects
		// this exact layout can locate it after the four fields.
		System.arraycopy(hostSerialized, 0, messsageReturn, index[0], hostSerialized.length);
		try {
			VerifyMessagePayloadLength(messsageReturn);
			messageBytes = messsageReturn;
		} catch (Exception e) {
			e.printStackTrace();
			messageBytes = null;
		}
		return messageBytes;
	}

	/**
	 * A null iPAddress drops the IP field entirely, while hostName is required because its bytes
	 * are always sized and written. Field order is port, channel type, host name, then the
	 * optional IP address.
	 */
	public static byte[] CreateMessageHandshakeClient(byte version, int testId, String hostName, String iPAddress, int port, UUID requestGuid, int languageLCID, RemoteChannelType channelType) {

		Charset cs = Charset.forName("Unicode");
		byte[] hostNameValue = RemoveUnicodeBOM(hostName.getBytes(cs));
		byte[] iPAddressValue;

		if (iPAddress == null) {
			iPAddressValue = null;
		} else {
			iPAddressValue = RemoveUnicodeBOM(iPAddress.getBytes(cs));
		}

		byte[] messageBytes, messsageReturn;

		// The last term adds nothing for a null address, so the buffer matches whichever set of
		// fields is written below.
		messsageReturn = new byte[MessageHeaderSize() + (IntegerSIZE) + (FieldOverhead()) + (IntegerSIZE) + (FieldOverhead()) + (hostNameValue.length) + (FieldOverhead()) + (iPAddressValue == null ? 0 : iPAddressValue.length + FieldOverhead())];

		int payloadLength = 0, startPosition = 0;
		int[] index = new int[] { startPosition };

		payloadLength = messsageReturn.length - MessageOverheadTVIP();
		SetMessageHeader(version, MessageType.CreateHandshakeClient.getValue(), testId, payloadLength, requestGuid, languageLCID, messsageReturn, index);
		AddFieldValueUInt32(FieldType.PortNumber.getValue(), port, messsageReturn, index);
		AddFieldValueUInt32(FieldType.RemoteChannelType.getValue(), channelType.getValue(), messsageReturn, index);
		AddFieldValueBytes(FieldType.HostName.getValue(), hostNameValue, messsageReturn, index);
		// The IP field is written only when it was counted in the size above; otherwise the length
		// check would fail.
		if (iPAddressValue != null) {
			AddFieldValueBytes(FieldType.IpAddress.getValue(), iPAddressValue, messsageReturn, index);
		}

		try {
			VerifyMessagePayloadLength(messsageReturn);
			messageBytes = messsageReturn;
		} catch (Exception e) {
			e.printStackTrace();
			messageBytes = null;
		}

		return messageBytes;
	}

	/**
	 * Dashes are removed first, so a UUID string can be passed as it is. The rest must hold an
	 * even number of hex digits, since each byte takes two characters. For example, "0a-FF"
	 * becomes "0aFF" and yields the bytes 0x0A and 0xFF.
	 */
	public static byte[] hexStringToByteArray(String s) {
		s = s.replace("-", "");
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			// The high nibble is shifted left by 4 and added to the low nibble. Character.digit
			// accepts both upper- and lower-case hex.
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
		}
		return data;
	}

	/**
	 * Builds a DoLogOn message with fields instance code, origin host name, process id, user name
	 * and password. Every argument must be non-null, because each is encoded and sized without a
	 * check. For example, a 24-byte code with a host, user and password that encode to 10, 8 and
	 * 12 bytes gives 72 + 32 + 18 + 16 + 16 + 20 = 174 bytes.
	 */
	public static byte[] createMessageLogin(UUID requestGuid, String orgHostName, long orgProcessId, byte[] candidateInstanceCode, int languageLCID, String userAlias, String password) {

		Charset cs = Charset.forName("Unicode");
		byte[] valueHostName = RemoveUnicodeBOM(orgHostName.getBytes(cs));
		byte[] valueUserName = RemoveUnicodeBOM(userAlias.getBytes(cs));
		byte[] valuePassword = RemoveUnicodeBOM(password.getBytes(cs));

		byte[] messageBytes, messsageReturn;

		messsageReturn = new byte[MessageHeaderSize() + candidateInstanceCode.length + (FieldOverhead()) + valueHostName.length + (FieldOverhead()) + (LongSIZE) + (FieldOverhead()) + valueUserName.length + (FieldOverhead()) + valuePassword.length + (FieldOverhead())];

		int payloadLength = 0, startPosition = 0;
		int[] index = new int[] { startPosition };

		payloadLength = messsageReturn.length - MessageOverheadTVIP();
		// The version is fixed at 1 and the test id at 0, because this builder takes neither as a
		// parameter.
		SetMessageHeader((byte) 1, MessageType.DoLogOn.getValue(), 0, payloadLength, requestGuid, languageLCID, messsageReturn, index);
		AddFieldValueBytes(FieldType.DbInstanceCode.getValue(), candidateInstanceCode, messsageReturn, index);
		AddFieldValueBytes(FieldType.OrgHostName.getValue(), valueHostName, messsageReturn, index);
		AddFieldValueUInt64(FieldType.OrgProcessId.getValue(), orgProcessId, messsageReturn, index);
		AddFieldValueBytes(FieldType.UserName.getValue(), valueUserName, messsageReturn, index);
		// The password travels as its encoded bytes in a Password field, exactly like the other
		// string fields.
		AddFieldValueBytes(FieldType.Password.getValue(), valuePassword, messsageReturn, index);
		try {
			VerifyMessagePayloadLength(messsageReturn);
			messageBytes = messsageReturn;
		} catch (Exception e) {
			messageBytes = null;
		}
		return messageBytes;

	}

	/**
	 * Scans a received message for the instance code, host name and IP address, writing them into
	 * the caller's output objects. candidateInstanceCode is filled in place, and its length sets
	 * how many bytes are copied, so a 24-byte array is expected. The return value reports only
	 * whether the instance code was found; the host name and address may still be empty when it is
	 * true.
	 */
	public static boolean GetTarget(byte[] message, StringBuilder hostName, StringBuilder iPAddress, byte[] candidateInstanceCode) {

		boolean candidateInstanceCodeFound = false, hostNameFound = false, iPAddressFound = false;
		int fieldType, fieldSize;

		FieldType fieldId;

		int[] fs = new int[1];

		int messageTotalLength;

		int[] startPosition = new int[] { 0 };

		messageTotalLength = message.length;

		// Header fields are skipped first, so the loop below starts at the first body field.
		if (!SkipG2GMessageHeader(message, startPosition)) {
			return false;
		}

		// Loop to extract fields
		while (startPosition[0] < messageTotalLength && !(candidateInstanceCodeFound && hostNameFound && iPAddressFound)) {
			fs[0] = 0;
			fieldType = PeekFieldLength(message, startPosition[0], messageTotalLength, fs);
			fieldSize = fs[0];
			// These are the same checks SkipG2GMessageHeader makes, folded into one condition. Any
			// truncated or overrunning field makes the whole lookup fail.
			if (messageTotalLength - startPosition[0] < FieldOverhead() || fieldSize < 0 || fieldSize > messageTotalLength - startPosition[0] - FieldOverhead()) {
				return false;
			}
			startPosition[0]+=FieldOverhead();
			fieldId = FieldType.forValue(fieldType);
			switch (fieldId) {
			case DbInstanceCode:
				// Only a 24-byte instance code is accepted. A field of any other size is skipped,
				// and continue returns to the loop test, so a later DbInstanceCode field can still
				// match.
				if (fieldSize != 24) {
					startPosition[0] += fieldSize;
					continue;
				}
				// The copy length comes from the caller's array, not from fieldSize. With a
				// 24-byte array, it consumes exactly the checked field.
				System.arraycopy(message, startPosition[0], candidateInstanceCode, 0, candidateInstanceCode.length);
				startPosition[0] += fieldSize;
				candidateInstanceCodeFound = true;
				break;

			case HostName:
				// GetFieldString advances startPosition by the declared length and decodes the
				// text, adding a byte-order mark when none is present.
				hostName.append(GetFieldString(message, fs, startPosition));
				hostNameFound = true;
				break;

			case OrgHostName:
				// The origin host name is decoded only to advance the cursor, and its text is
				// discarded.
				GetFieldString(message, fs, startPosition);
				break;

			case IpAddress:
				iPAddress.append(GetFieldString(message, fs, startPosition));
				iPAddressFound = true;
				break;
			default:
				// Every other field is skipped by its declared length, which the check above
				// already bounded.
				startPosition[0] += fs[0];
				break;
			}
		}
		return candidateInstanceCodeFound;
	}

	/**
	 * A null or empty string argument leaves out its field entirely, while the instance code, user
	 * id and token are always present. Field order is code, user id, token, then host, root
	 * folder, folder name, folder ini text, and source and target device ids. The caller passes
	 * the message type, so one layout can serve more than one request.
	 */
	public static byte[] CreateMessageCreateFolder(MessageType messageType, byte[] candidateInstanceCode, int userId, int token, String hostName, String rootFolderName, String folderName, String makeFolderIni, 
												   UUID requestGuid, String fromDeviceID, String toDeviceID, int languageLCID) {
		
		Charset cs = Charset.forName("Unicode");

		byte[] hostNameValue;
		byte[] rootFolderNameValue;
		byte[] folderNameValue;
		byte[] makeFolderIniValue;
		byte[] fromDeviceIDValue;
		byte[] toDeviceIDValue;

		byte[] messageBytes, messsageReturn;
		
		// Each optional string follows the same rule: null or empty becomes a null value array,
		// and that null means the field is skipped both in sizing and in writing.
		if (hostName==null || hostName.isEmpty()){
			hostNameValue = null;
		}
		else {
			hostNameValue = RemoveUnicodeBOM(hostName.getBytes(cs));
		}
		if (rootFolderName == null || rootFolderName.isEmpty() ) {
			rootFolderNameValue = null;
		}
		else {
			rootFolderNameValue = RemoveUnicodeBOM(rootFolderName.getBytes(cs));
		}
		if (folderName == null || folderName.isEmpty()){
			folderNameValue = null;
		}
		else {
			folderNameValue = RemoveUnicodeBOM(folderName.getBytes(cs));
		}
		if (makeFolderIni == null || makeFolderIni.isEmpty()){
			makeFolderIniValue = null;
		}
		else {
			makeFolderIniValue = RemoveUnicodeBOM(makeFolderIni.getBytes(cs));
		}
		if (fromDeviceID == null || fromDeviceID.isEmpty()){
			fromDeviceIDValue = null;
		}
		else {
			fromDeviceIDValue = RemoveUnicodeBOM(fromDeviceID.getBytes(cs));
		}
		if (toDeviceID == null || toDeviceID.isEmpty()){
			toDeviceIDValue = null;
		}
		else {
			toDeviceIDValue = RemoveUnicodeBOM(toDeviceID.getBytes(cs));
		}
		
		// For example, with a 24-byte code, only a host name that encodes to 10 bytes, and every
		// other string empty, the size is 72 + 32 + 12 + 12 + 18 = 146 bytes.
		messsageReturn = new byte[MessageHeaderSize() + (candidateInstanceCode.length + FieldOverhead()) + 
								 (FieldOverhead() + 4) + 
								 (FieldOverhead() + 4) + 
								 (hostNameValue == null ? 0 : hostNameValue.length + FieldOverhead()) +
								 (rootFolderNameValue == null ? 0 : rootFolderNameValue.length + FieldOverhead()) +
								 (folderNameValue == null ? 0 : folderNameValue.length + FieldOverhead()) +
								 (makeFolderIniValue == null ? 0 : makeFolderIniValue.length + FieldOverhead()) +
								 (fromDeviceIDValue == null ? 0 : fromDeviceIDValue.length + FieldOverhead()) +
								 (toDeviceIDValue == null ? 0 : toDeviceIDValue.length + FieldOverhead())];

		int payloadLength = 0, startPosition = 0;
		
		int[] index = new int[] { startPosition };

		payloadLength = messsageReturn.length - MessageOverheadTVIP();

		// Version 1 and test id 0 are fixed. Only the type, request GUID and language come from
		// the caller.
		SetMessageHeader((byte) 1, messageType.getValue(), 0, payloadLength, requestGuid, languageLCID, messsageReturn, index);

		AddFieldValueBytes(FieldType.DbInstanceCode.getValue(), candidateInstanceCode, messsageReturn, index);
		AddFieldValueUInt32(FieldType.UserId.getValue(), userId, messsageReturn, index);
		AddFieldValueUInt32(FieldType.Token.getValue(), token, messsageReturn, index);
		// Each conditional write mirrors a conditional size term above. Adding a field means
		// changing both places, or VerifyMessagePayloadLength will reject the message.
		if (hostNameValue != null)
			AddFieldValueBytes(FieldType.HostName.getValue(), hostNameValue, messsageReturn, index);
		if (rootFolderNameValue != null)
			AddFieldValueBytes(FieldType.RootFolderName.getValue(), rootFolderNameValue, messsageReturn, index);
		if (folderNameValue != null)
			AddFieldValueBytes(FieldType.FolderName.getValue(), folderNameValue, messsageReturn, index);
		if (makeFolderIniValue != null)
			AddFieldValueBytes(FieldType.DesktopIni.getValue(), makeFolderIniValue, messsageReturn, index);
		if (fromDeviceIDValue != null)
			AddFieldValueBytes(FieldType.FromDeviceID.getValue(), fromDeviceIDValue, messsageReturn, index);
		if (toDeviceIDValue != null)
			AddFieldValueBytes(FieldType.ToDeviceID.getValue(), toDeviceIDValue, messsageReturn, index);

		try {
			VerifyMessagePayloadLength(messsageReturn);
			messageBytes = messsageReturn;
		} catch (Exception e) {
			messageBytes = null;
		}
		return messageBytes;
	}

	/**
	 * transportOptions is sent under the OverWrite field id as a 32-bit value. A null document
	 * omits the FileData field. The instance code must be non-null, and the host name, path and
	 * device ids follow the null-or-empty omission rule.
	 */
	public static byte[] CreateMessageSaveFileToDisk(MessageType messageType, byte[] candidateInstanceCode, int userId, String hostName, String path, int transportOptions, byte[] document,
			UUID requestGuid, String fromDeviceID, String toDeviceID, int languageLCID) {

		Charset cs = Charset.forName("Unicode");

		byte[] hostNameValue;
		byte[] pathValue;
		byte[] fromDeviceIDValue;
		byte[] toDeviceIDValue;

		byte[] messageBytes, messsageReturn;
		
		if (hostName==null || hostName.isEmpty()){
			hostNameValue = null;
		}
		else {
			hostNameValue = RemoveUnicodeBOM(hostName.getBytes(cs));
		}
		if (path == null || path.isEmpty()){
			pathValue = null;
		}
		else {
			pathValue = RemoveUnicodeBOM(path.getBytes(cs));
		}
		if (fromDeviceID == null || fromDeviceID.isEmpty()){
			fromDeviceIDValue = null;
		}
		else {
			fromDeviceIDValue = RemoveUnicodeBOM(fromDeviceID.getBytes(cs));
		}
		if (toDeviceID == null || toDeviceID.isEmpty()){
			toDeviceIDValue = null;
		}
		else {
			toDeviceIDValue = RemoveUnicodeBOM(toDeviceID.getBytes(cs));
		}
		
		// For example, with a 24-byte code, a 1000-byte document and every string empty, the size
		// is 72 + 32 + 12 + 12 + 1008 = 1136 bytes.
		messsageReturn = new byte[MessageHeaderSize() + (candidateInstanceCode.length + FieldOverhead()) + 
								 (FieldOverhead() + 4) + 
								 (FieldOverhead() + 4) + 
								 (hostNameValue == null ? 0 : hostNameValue.length + FieldOverhead()) +
								 (pathValue == null ? 0 : pathValue.length + FieldOverhead()) +
								 (fromDeviceIDValue == null ? 0 : fromDeviceIDValue.length + FieldOverhead()) +
								 (toDeviceIDValue == null ? 0 : toDeviceIDValue.length + FieldOverhead()) +
								 (document == null ? 0 : document.length + FieldOverhead())];

		int payloadLength = 0, startPosition = 0;
		
		int[] index = new int[] { startPosition };

		payloadLength = messsageReturn.length - MessageOverheadTVIP();

		SetMessageHeader((byte) 1, messageType.getValue(), 0, payloadLength, requestGuid, languageLCID, messsageReturn, index);

		// Code, user id and OverWrite are always written first, in that order. The optional
		// strings follow, and the file bytes come last.
		AddFieldValueBytes(FieldType.DbInstanceCode.getValue(), candidateInstanceCode, messsageReturn, index);
		AddFieldValueUInt32(FieldType.UserId.getValue(), userId, messsageReturn, index);
		
		AddFieldValueUInt32(FieldType.OverWrite.getValue(), transportOptions, messsageReturn, index);
		if (hostNameValue != null)
			AddFieldValueBytes(FieldType.HostName.getValue(), hostNameValue, messsageReturn, index);
		if (pathValue != null)
			AddFieldValueBytes(FieldType.Path.getValue(), pathValue, messsageReturn, index);
		if (fromDeviceIDValue != null)
			AddFieldValueBytes(FieldType.FromDeviceID.getValue(), fromDeviceIDValue, messsageReturn, index);
		if (toDeviceIDValue != null)
			AddFieldValueBytes(FieldType.ToDeviceID.getValue(), toDeviceIDValue, messsageReturn, index);
		if (document != null)
			AddFieldValueBytes(FieldType.FileData.getValue(), document, messsageReturn, index);

		try {
			VerifyMessagePayloadLength(messsageReturn);
			messageBytes = messsageReturn;
		} catch (Exception e) {
			messageBytes = null;
		}
		return messageBytes;
	}

	/**
	 * Requests a file chunk. The fields are the instance code, user id and a 24-byte group GUID,
	 * then optional source and target host and path, four 64-bit counters that are always written,
	 * optional device ids, and optional chunk bytes. groupRequestGuid must be non-null, because
	 * UUID2ByteArray reads its bits.
	 */
	public static byte[] CreateMessageGetFolderFileChunk(MessageType messageType, byte[] candidateInstanceCode, int userId, UUID groupRequestGuid, String srcHostName, String srcPath, String trgHostName, String trgPath, 
														 long fileLength, long chunkLength, long chunkCount, long chunkIndex, byte[] chunkData, 
														 UUID requestGuid, String fromDeviceID, String toDeviceID, int languageLCID){

		Charset cs = Charset.forName("Unicode");

		byte[] srcHostNameValue;
		byte[] srcPathValue;
		byte[] trgHostNameValue;
		byte[] trgPathValue;
		byte[] fromDeviceIDValue;
		byte[] toDeviceIDValue;

		byte[] messageBytes, messsageReturn;
		
		if (srcHostName==null || srcHostName.isEmpty()){
			srcHostNameValue = null;
		}
		else {
			srcHostNameValue = RemoveUnicodeBOM(srcHostName.getBytes(cs));
		}
		if (srcPath == null || srcPath.isEmpty()){
			srcPathValue = null;
		}
		else {
			srcPathValue = RemoveUnicodeBOM(srcPath.getBytes(cs));
		}
		if (trgHostName==null || trgHostName.isEmpty()){
			trgHostNameValue = null;
		}
		else {
			trgHostNameValue = RemoveUnicodeBOM(trgHostName.getBytes(cs));
		}
		if (trgPath == null || trgPath.isEmpty()){
			trgPathValue = null;
		}
		else {
			trgPathValue = RemoveUnicodeBOM(trgPath.getBytes(cs));
		}
		if (fromDeviceID == null || fromDeviceID.isEmpty()){
			fromDeviceIDValue = null;
		}
		else {
			fromDeviceIDValue = RemoveUnicodeBOM(fromDeviceID.getBytes(cs));
		}
		if (toDeviceID == null || toDeviceID.isEmpty()){
			toDeviceIDValue = null;
		}
		else {
			toDeviceIDValue = RemoveUnicodeBOM(toDeviceID.getBytes(cs));
		}
		
		// For example, with a 24-byte code, every string empty and 100 chunk bytes, the size is 72
		// + 32 + 12 + 24 + 64 + 108 = 312 bytes.
		messsageReturn = new byte[MessageHeaderSize() + (candidateInstanceCode.length + FieldOverhead()) + 
								 (FieldOverhead() + 4) + 
								 (FieldOverhead() + GuidSIZE) + 
								 (srcHostNameValue == null ? 0 : srcHostNameValue.length + FieldOverhead()) +
								 (srcPathValue == null ? 0 : srcPathValue.length + FieldOverhead()) +
								 (trgHostNameValue == null ? 0 : trgHostNameValue.length + FieldOverhead()) +
								 (trgPathValue == null ? 0 : trgPathValue.length + FieldOverhead()) +
								 (FieldOverhead() + 8) +
								 (FieldOverhead() + 8) +
								 (FieldOverhead() + 8) +
								 (FieldOverhead() + 8) +
								 (fromDeviceIDValue == null ? 0 : fromDeviceIDValue.length + FieldOverhead()) +
								 (toDeviceIDValue == null ? 0 : toDeviceIDValue.length + FieldOverhead()) +
								 (chunkData == null ? 0 : chunkData.length + FieldOverhead())];

		int payloadLength = 0, startPosition = 0;
		
		int[] index = new int[] { startPosition };

		payloadLength = messsageReturn.length - MessageOverheadTVIP();

		SetMessageHeader((byte) 1, messageType.getValue(), 0, payloadLength, requestGuid, languageLCID, messsageReturn, index);

		AddFieldValueBytes(FieldType.DbInstanceCode.getValue(), candidateInstanceCode, messsageReturn, index);
		AddFieldValueUInt32(FieldType.UserId.getValue(), userId, messsageReturn, index);
		// The group GUID uses the same little-endian 16-byte encoding as the header's request
		// GUID.
		AddFieldValueGuid(FieldType.GroupGuid.getValue(), groupRequestGuid, messsageReturn, index);
		if (srcHostNameValue != null)
			AddFieldValueBytes(FieldType.SrcHostName.getValue(), srcHostNameValue, messsageReturn, index);
		if (srcPathValue != null)
			AddFieldValueBytes(FieldType.SrcPath.getValue(), srcPathValue, messsageReturn, index);
		if (trgHostNameValue != null)
			AddFieldValueBytes(FieldType.TrgHostName.getValue(), trgHostNameValue, messsageReturn, index);
		if (trgPathValue != null)
			AddFieldValueBytes(FieldType.TrgPath.getValue(), trgPathValue, messsageReturn, index);
		// The file length, chunk length, chunk count and chunk index are always four 16-byte
		// fields, whether or not chunk data follows.
		AddFieldValueUInt64(FieldType.FileLength.getValue(), fileLength, messsageReturn, index);
		AddFieldValueUInt64(FieldType.ChunkLength.getValue(), chunkLength, messsageReturn, index);
		AddFieldValueUInt64(FieldType.ChunkCount.getValue(), chunkCount, messsageReturn, index);
		AddFieldValueUInt64(FieldType.ChunkIndex.getValue(), chunkIndex, messsageReturn, index);
		if (fromDeviceIDValue != null)
			AddFieldValueBytes(FieldType.FromDeviceID.getValue(), fromDeviceIDValue, messsageReturn, index);
		if (toDeviceIDValue != null)
			AddFieldValueBytes(FieldType.ToDeviceID.getValue(), toDeviceIDValue, messsageReturn, index);
		if (chunkData != null)
			AddFieldValueBytes(FieldType.ChunkData.getValue(), chunkData, messsageReturn, index);

		try {
			VerifyMessagePayloadLength(messsageReturn);
			messageBytes = messsageReturn;
		} catch (Exception e) {
			messageBytes = null;
		}
		return messageBytes;
	}

	/**
	 * Same layout as CreateMessageGetFolderFileChunk without the group GUID field: instance code,
	 * user id, optional source and target host and path, four 64-bit counters, optional device
	 * ids, then optional chunk bytes.
	 */
	public static byte[] CreateMessageSaveChunkToDisk(MessageType messageType, byte[] candidateInstanceCode, int userId, String srcHostName, String srcPath, String trgHostName, String trgPath, 
													  long fileLength, long chunkLength, long chunkCount, long chunkIndex, byte[] chunkData, 
													  UUID requestGuid, String fromDeviceID, String toDeviceID, int languageLCID){

		Charset cs = Charset.forName("Unicode");

		byte[] srcHostNameValue;
		byte[] srcPathValue;
		byte[] trgHostNameValue;
		byte[] trgPathValue;
		byte[] fromDeviceIDValue;
		byte[] toDeviceIDValue;

		byte[] messageBytes, messsageReturn;
		
		if (srcHostName==null || srcHostName.isEmpty()){
			srcHostNameValue = null;
		}
		else {
			srcHostNameValue = RemoveUnicodeBOM(srcHostName.getBytes(cs));
		}
		if (srcPath == null || srcPath.isEmpty()){
			srcPathValue = null;
		}
		else {
			srcPathValue = RemoveUnicodeBOM(srcPath.getBytes(cs));
		}
		if (trgHostName==null || trgHostName.isEmpty()){
			trgHostNameValue = null;
		}
		else {
			trgHostNameValue = RemoveUnicodeBOM(trgHostName.getBytes(cs));
		}
		if (trgPath == null || trgPath.isEmpty()){
			trgPathValue = null;
		}
		else {
			trgPathValue = RemoveUnicodeBOM(trgPath.getBytes(cs));
		}
		if (fromDeviceID == null || fromDeviceID.isEmpty()){
			fromDeviceIDValue = null;
		}
		else {
			fromDeviceIDValue = RemoveUnicodeBOM(fromDeviceID.getBytes(cs));
		}
		if (toDeviceID == null || toDeviceID.isEmpty()){
			toDeviceIDValue = null;
		}
		else {
			toDeviceIDValue = RemoveUnicodeBOM(toDeviceID.getBytes(cs));
		}
		
		// With a 24-byte code, no strings and 100 chunk bytes, the size is 72 + 32 + 12 + 64 + 108
		// = 288 bytes.
		messsageReturn = new byte[MessageHeaderSize() + (candidateInstanceCode.length + FieldOverhead()) + 
								 (FieldOverhead() + 4) + 
								 (srcHostNameValue == null ? 0 : srcHostNameValue.length + FieldOverhead()) +
								 (srcPathValue == null ? 0 : srcPathValue.length + FieldOverhead()) +
								 (trgHostNameValue == null ? 0 : trgHostNameValue.length + FieldOverhead()) +
								 (trgPathValue == null ? 0 : trgPathValue.length + FieldOverhead()) +
								 (FieldOverhead() + 8) + 
								 (FieldOverhead() + 8) + 
								 (FieldOverhead() + 8) + 
								 (FieldOverhead() + 8) + 
								 (fromDeviceIDValue == null ? 0 : fromDeviceIDValue.length + FieldOverhead()) +
								 (toDeviceIDValue == null ? 0 : toDeviceIDValue.length + FieldOverhead()) +
								 (chunkData == null ? 0 : chunkData.length + FieldOverhead())];

		int payloadLength = 0, startPosition = 0;
		
		int[] index = new int[] { startPosition };

		payloadLength = messsageReturn.length - MessageOverheadTVIP();

		SetMessageHeader((byte) 1, messageType.getValue(), 0, payloadLength, requestGuid, languageLCID, messsageReturn, index);

		AddFieldValueBytes(FieldType.DbInstanceCode.getValue(), candidateInstanceCode, messsageReturn, index);
		AddFieldValueUInt32(FieldType.UserId.getValue(), userId, messsageReturn, index);
		if (srcHostNameValue != null)
			AddFieldValueBytes(FieldType.SrcHostName.getValue(), srcHostNameValue, messsageReturn, index);
		if (srcPathValue != null)
			AddFieldValueBytes(FieldType.SrcPath.getValue(), srcPathValue, messsageReturn, index);
		if (trgHostNameValue != null)
			AddFieldValueBytes(FieldType.TrgHostName.getValue(), trgHostNameValue, messsageReturn, index);
		if (trgPathValue != null)
			AddFieldValueBytes(FieldType.TrgPath.getValue(), trgPathValue, messsageReturn, index);
		AddFieldValueUInt64(FieldType.FileLength.getValue(), fileLength, messsageReturn, index);
		AddFieldValueUInt64(FieldType.ChunkLength.getValue(), chunkLength, messsageReturn, index);
		AddFieldValueUInt64(FieldType.ChunkCount.getValue(), chunkCount, messsageReturn, index);
		AddFieldValueUInt64(FieldType.ChunkIndex.getValue(), chunkIndex, messsageReturn, index);
		if (fromDeviceIDValue != null)
			AddFieldValueBytes(FieldType.FromDeviceID.getValue(), fromDeviceIDValue, messsageReturn, index);
		if (toDeviceIDValue != null)
			AddFieldValueBytes(FieldType.ToDeviceID.getValue(), toDeviceIDValue, messsageReturn, index);
		if (chunkData != null)
			AddFieldValueBytes(FieldType.ChunkData.getValue(), chunkData, messsageReturn, index);

		try {
			VerifyMessagePayloadLength(messsageReturn);
			messageBytes = messsageReturn;
		} catch (Exception e) {
			messageBytes = null;
		}
		return messageBytes;
	}

	/**
	 * Extends the chunk-save layout with a 64-bit chunk offset and a CRC32 value, so six 16-byte
	 * counter fields are written after the paths. The CRC32 argument is a long and is sent in a
	 * full 8-byte field.
	 */
	public static byte[] CreateMessageSaveFolderFileChunkToDisk(MessageType messageType, byte[] candidateInstanceCode, int userId, String srcHostName, String srcPath, String trgHostName, String trgPath,
														 		long fileLength, long chunkLength, long chunkCount, long chunkIndex, long chunkOffset, long crc32, byte[] chunkData, 
														 		UUID requestGuid, String fromDeviceID, String toDeviceID, int languageLCID) {

		Charset cs = Charset.forName("Unicode");

		byte[] srcHostNameValue;
		byte[] srcPathValue;
		byte[] trgHostNameValue;
		byte[] trgPathValue;
		byte[] fromDeviceIDValue;
		byte[] toDeviceIDValue;

		byte[] messageBytes, messsageReturn;
		
		if (srcHostName==null || srcHostName.isEmpty()){
			srcHostNameValue = null;
		}
		else {
			srcHostNameValue = RemoveUnicodeBOM(srcHostName.getBytes(cs));
		}
		if (srcPath == null || srcPath.isEmpty()){
			srcPathValue = null;
		}
		else {
			srcPathValue = RemoveUnicodeBOM(srcPath.getBytes(cs));
		}
		if (trgHostName==null || trgHostName.isEmpty()){
			trgHostNameValue = null;
		}
		else {
			trgHostNameValue = RemoveUnicodeBOM(trgHostName.getBytes(cs));
		}
		if (trgPath == null || trgPath.isEmpty()){
			trgPathValue = null;
		}
		else {
			trgPathValue = RemoveUnicodeBOM(trgPath.getBytes(cs));
		}
		if (fromDeviceID == null || fromDeviceID.isEmpty()){
			fromDeviceIDValue = null;
		}
		else {
			fromDeviceIDValue = RemoveUnicodeBOM(fromDeviceID.getBytes(cs));
		}
		if (toDeviceID == null || toDeviceID.isEmpty()){
			toDeviceIDValue = null;
		}
		else {
			toDeviceIDValue = RemoveUnicodeBOM(toDeviceID.getBytes(cs));
		}
		
		// The six "FieldOverhead() + 8" terms reserve 96 bytes for the length, size, count, index,
		// offset and CRC fields written below.
		messsageReturn = new byte[MessageHeaderSize() + (candidateInstanceCode.length + FieldOverhead()) + 
								 (FieldOverhead() + 4) + 
								 (srcHostNameValue == null ? 0 : srcHostNameValue.length + FieldOverhead()) +
								 (srcPathValue == null ? 0 : srcPathValue.length + FieldOverhead()) +
								 (trgHostNameValue == null ? 0 : trgHostNameValue.length + FieldOverhead()) +
								 (trgPathValue == null ? 0 : trgPathValue.length + FieldOverhead()) +
								 (FieldOverhead() + 8) + 
								 (FieldOverhead() + 8) + 
								 (FieldOverhead() + 8) + 
								 (FieldOverhead() + 8) + 
								 (FieldOverhead() + 8) + 
								 (FieldOverhead() + 8) + 
								 (fromDeviceIDValue == null ? 0 : fromDeviceIDValue.length + FieldOverhead()) +
								 (toDeviceIDValue == null ? 0 : toDeviceIDValue.length + FieldOverhead()) +
								 (chunkData == null ? 0 : chunkData.length + FieldOverhead())];

		int payloadLength = 0, startPosition = 0;
		
		int[] index = new int[] { startPosition };

		payloadLength = messsageReturn.length - MessageOverheadTVIP();

		SetMessageHeader((byte) 1, messageType.getValue(), 0, payloadLength, requestGuid, languageLCID, messsageReturn, index);

		AddFieldValueBytes(FieldType.DbInstanceCode.getValue(), candidateInstanceCode, messsageReturn, index);
		AddFieldValueUInt32(FieldType.UserId.getValue(), userId, messsageReturn, index);
		if (srcHostNameValue != null)
			AddFieldValueBytes(FieldType.SrcHostName.getValue(), srcHostNameValue, messsageReturn, index);
		if (srcPathValue != null)
			AddFieldValueBytes(FieldType.SrcPath.getValue(), srcPathValue, messsageReturn, index);
		if (trgHostNameValue != null)
			AddFieldValueBytes(FieldType.TrgHostName.getValue(), trgHostNameValue, messsageReturn, index);
		if (trgPathValue != null)
			AddFieldValueBytes(FieldType.TrgPath.getValue(), trgPathValue, messsageReturn, index);
		AddFieldValueUInt64(FieldType.FileLength.getValue(), fileLength, messsageReturn, index);
		AddFieldValueUInt64(FieldType.ChunkLength.getValue(), chunkLength, messsageReturn, index);
		AddFieldValueUInt64(FieldType.ChunkCount.getValue(), chunkCount, messsageReturn, index);
		AddFieldValueUInt64(FieldType.ChunkIndex.getValue(), chunkIndex, messsageReturn, index);
		// The offset and CRC fields follow the chunk index, in the same order as their size terms.
		AddFieldValueUInt64(FieldType.ChunkOffset.getValue(), chunkOffset, messsageReturn, index);
		AddFieldValueUInt64(FieldType.CRC32.getValue(), crc32, messsageReturn, index);
		if (fromDeviceIDValue != null)
			AddFieldValueBytes(FieldType.FromDeviceID.getValue(), fromDeviceIDValue, messsageReturn, index);
		if (toDeviceIDValue != null)
			AddFieldValueBytes(FieldType.ToDeviceID.getValue(), toDeviceIDValue, messsageReturn, index);
		if (chunkData != null)
			AddFieldValueBytes(FieldType.ChunkData.getValue(), chunkData, messsageReturn, index);

		try {
			VerifyMessagePayloadLength(messsageReturn);
			messageBytes = messsageReturn;
		} catch (Exception e) {
			messageBytes = null;
		}
		return messageBytes;
	}

	/**
	 * The largest request. After the code, user id and token come optional host, root folder, file
	 * name, user and password strings, then a 64-bit instruction flag, four 32-bit image values
	 * (width, height and the two DPI values), and a 64-bit file timestamp. Optional file info,
	 * device ids and document bytes come last.
	 */
	public static byte[] CreateMessageGetFolderFile(MessageType messageType, byte[] candidateInstanceCode, int userId, String user, String password, int token, String hostName, String rootFolderName, String fileName,
													long instructionsFlag, long fileCreationYYYYMMDDHHMMSS, int Width, int Height, int DpiX, int DpiY, IFileInfoData fileInfoData, byte[] document, 
													UUID requestGuid, String fromDeviceID, String toDeviceID, int languageLCID){

		Charset cs = Charset.forName("Unicode");

		byte[] hostNameValue;
		byte[] rootFolderNameValue;
		byte[] fileNameValue;
		byte[] userValue;
		byte[] passwordValue;
		byte[] fileInfoValue;
		byte[] fromDeviceIDValue;
		byte[] toDeviceIDValue;

		byte[] messageBytes, messsageReturn;
		
		if (hostName==null || hostName.isEmpty()){
			hostNameValue = null;
		}
		else {
			hostNameValue = RemoveUnicodeBOM(hostName.getBytes(cs));
		}
		if (rootFolderName == null || rootFolderName.isEmpty() ) {
			rootFolderNameValue = null;
		}
		else {
			rootFolderNameValue = RemoveUnicodeBOM(rootFolderName.getBytes(cs));
		}
		if (fileName == null || fileName.isEmpty()){
			fileNameValue = null;
		}
		else {
			fileNameValue = RemoveUnicodeBOM(fileName.getBytes(cs));
		}
		if (user == null || user.isEmpty()){
			userValue = null;
		}
		else {
			userValue = RemoveUnicodeBOM(user.getBytes(cs));
		}
		if (password == null || password.isEmpty()){
			passwordValue = null;
		}
		else {
			passwordValue = RemoveUnicodeBOM(password.getBytes(cs));
		}
		// A null fileInfoData omits the field. Otherwise its ToBytes() output is sent as an opaque
		// byte field.
		if (fileInfoData == null){
			fileInfoValue = null;
		}
		else {
			fileInfoValue = fileInfoData.ToBytes();
		}
		if (fromDeviceID == null || fromDeviceID.isEmpty()){
			fromDeviceIDValue = null;
		}
		else {
			fromDeviceIDValue = RemoveUnicodeBOM(fromDeviceID.getBytes(cs));
		}
		if (toDeviceID == null || toDeviceID.isEmpty()){
			toDeviceIDValue = null;
		}
		else {
			toDeviceIDValue = RemoveUnicodeBOM(toDeviceID.getBytes(cs));
		}

		// The fixed part after the code is 12 + 12 + 16 + 4 × 12 + 16 = 104 bytes. With a 24-byte
		// code and nothing optional, the message is 72 + 32 + 104 = 208 bytes.
		messsageReturn = new byte[MessageHeaderSize() + (candidateInstanceCode.length + FieldOverhead()) + 
								 (FieldOverhead() + 4) + 
								 (FieldOverhead() + 4) + 
								 (hostNameValue == null ? 0 : hostNameValue.length + FieldOverhead()) +
								 (rootFolderNameValue == null ? 0 : rootFolderNameValue.length + FieldOverhead()) +
								 (fileNameValue == null ? 0 : fileNameValue.length + FieldOverhead()) +
								 (userValue == null ? 0 : userValue.length + FieldOverhead()) +
								 (passwordValue == null ? 0 : passwordValue.length + FieldOverhead()) +
								 (FieldOverhead() + 8) +
								 (FieldOverhead() + 4) +
								 (FieldOverhead() + 4) +
								 (FieldOverhead() + 4) +
								 (FieldOverhead() + 4) +
								 (FieldOverhead() + 8) +
								 (fileInfoValue == null ? 0 : fileInfoValue.length + FieldOverhead()) +
								 (fromDeviceIDValue == null ? 0 : fromDeviceIDValue.length + FieldOverhead()) +
								 (toDeviceIDValue == null ? 0 : toDeviceIDValue.length + FieldOverhead()) +
								 (document == null ? 0 : document.length + FieldOverhead())];

		int payloadLength = 0, startPosition = 0;
		
		int[] index = new int[] { startPosition };

		payloadLength = messsageReturn.length - MessageOverheadTVIP();

		SetMessageHeader((byte) 1, messageType.getValue(), 0, payloadLength, requestGuid, languageLCID, messsageReturn, index);

		AddFieldValueBytes(FieldType.DbInstanceCode.getValue(), candidateInstanceCode, messsageReturn, index);
		AddFieldValueUInt32(FieldType.UserId.getValue(), userId, messsageReturn, index);
		AddFieldValueUInt32(FieldType.Token.getValue(), token, messsageReturn, index);
		if (hostNameValue != null)
			AddFieldValueBytes(FieldType.HostName.getValue(), hostNameValue, messsageReturn, index);
		if (rootFolderNameValue != null)
			AddFieldValueBytes(FieldType.RootFolderName.getValue(), rootFolderNameValue, messsageReturn, index);
		if (fileNameValue != null)
			AddFieldValueBytes(FieldType.FileName.getValue(), fileNameValue, messsageReturn, index);
		if (userValue != null)
			AddFieldValueBytes(FieldType.UserName.getValue(), userValue, messsageReturn, index);
		if (passwordValue != null)
			AddFieldValueBytes(FieldType.Password.getValue(), passwordValue, messsageReturn, index);
		// The numeric fields are written in the order instruction flag, width, height, DpiX, DpiY,
		// timestamp, which differs from the argument order.
		AddFieldValueUInt64(FieldType.InstructionsFlag.getValue(), instructionsFlag, messsageReturn, index);
		AddFieldValueUInt32(FieldType.Width.getValue(), Width, messsageReturn, index);
		AddFieldValueUInt32(FieldType.Height.getValue(), Height, messsageReturn, index);
		AddFieldValueUInt32(FieldType.DpiX.getValue(), DpiX, messsageReturn, index);
		AddFieldValueUInt32(FieldType.DpiY.getValue(), DpiY, messsageReturn, index);
		AddFieldValueUInt64(FieldType.FileYyyyMmDdHhMmSs.getValue(), fileCreationYYYYMMDDHHMMSS, messsageReturn, index);
		
		if (fileInfoValue != null)
			AddFieldValueBytes(FieldType.FileInfoData.getValue(), fileInfoValue, messsageReturn, index);
		if (fromDeviceIDValue != null)
			AddFieldValueBytes(FieldType.FromDeviceID.getValue(), fromDeviceIDValue, messsageReturn, index);
		if (toDeviceIDValue != null)
			AddFieldValueBytes(FieldType.ToDeviceID.getValue(), toDeviceIDValue, messsageReturn, index);
		if (document != null)
			AddFieldValueBytes(FieldType.FileData.getValue(), document, messsageReturn, index);

		try {
			VerifyMessagePayloadLength(messsageReturn);
			messageBytes = messsageReturn;
		} catch (Exception e) {
			messageBytes = null;
		}
		return messageBytes;
	}

	/**
	 * Only the instance code, user id, the partition and file GUIDs, the file number and an
	 * optional document are written.
	 */
	public static byte[] CreateMessageGetFileFromPartition(
			@SuppressWarnings("exports") String orgHostName,
			@SuppressWarnings("exports") String hostName,
			@SuppressWarnings("exports") String iPAddress,
			UUID requestGuid, int languageLCID, long orgProcessId,
			@SuppressWarnings("exports") byte[] candidateInstanceCode,
			int userId, UUID filePartitionGuid, UUID fileGuid,
			long fileNumber, byte[] document) {

		// The instance code is reserved as exactly 24 bytes, so candidateInstanceCode must be 24
		// bytes long for the writes to fit this array. Without a document, the size is 72 + 32 +
		// 12 + 24 + 24 + 16 = 180 bytes.
		byte[] messageBytes, messsageReturn = new byte[MessageHeaderSize() + (24 + FieldOverhead()) + (IntegerSIZE + FieldOverhead()) + (GuidSIZE + FieldOverhead()) + (GuidSIZE + FieldOverhead()) + (LongSIZE + FieldOverhead()) + (document == null ? 0 : document.length + FieldOverhead())];

		int payloadLength = 0, startPosition = 0;
		int[] index = new int[] { startPosition };

		payloadLength = messsageReturn.length - MessageOverheadTVIP();
		SetMessageHeader((byte) 1, MessageType.GetFileFromPartition.getValue(), 0, payloadLength, requestGuid, languageLCID, messsageReturn, index);

		AddFieldValueBytes(FieldType.DbInstanceCode.getValue(), candidateInstanceCode, messsageReturn, index);
		AddFieldValueUInt32(FieldType.UserId.getValue(), userId, messsageReturn, index);
		// The partition GUID and file GUID are written as two consecutive 24-byte GUID fields.
		// Both must be non-null.
		AddFieldValueGuid(FieldType.FilePartitionGuid.getValue(), filePartitionGuid, messsageReturn, index);
		AddFieldValueGuid(FieldType.FileGuid.getValue(), fileGuid, messsageReturn, index);
		AddFieldValueUInt64(FieldType.FileNumber.getValue(), fileNumber, messsageReturn, index);
		if (document != null)
			AddFieldValueBytes(FieldType.FileData.getValue(), document, messsageReturn, index);

		try {
			VerifyMessagePayloadLength(messsageReturn);
			messageBytes = messsageReturn;
		} catch (Exception e) {
			messageBytes = null;
		}
		return messageBytes;
	}

	/**
	 * Serializes every category value first, so their total length is known before the buffer is
	 * allocated. Those bytes are appended raw after the fixed fields. Every string, the user's
	 * alias, password and delimiters, and the instance connection string must be non-null, since
	 * each is encoded without a check.
	 */
	public static byte[] CreateMessageFindContent(@SuppressWarnings("exports") String orgHostName,
												  @SuppressWarnings("exports") String hostName,
												  @SuppressWarnings("exports") String iPAddress, 
												  UUID requestGuid, 
												  int languageLCID, 
												  long orgProcessId, 
												  @SuppressWarnings("exports") ISqlInstance instance, 
												  @SuppressWarnings("exports") User user,
												  @SuppressWarnings("exports") List<ICategoryValue> categoryValues, 
												  int resultsFormat) throws Exception {

		ArrayList<byte[]> categoryValueList = new ArrayList<byte[]>();

		int startPosition = 0;
		int[] index = new int[] { startPosition };
		int length = 0, categoryValueCount, payloadLength;

		// The first pass only converts and measures. The bytes are kept in categoryValueList so
		// toBytes() is not called again when copying.
		for (categoryValueCount = 0; categoryValueCount < categoryValues.size(); categoryValueCount++) {
			ICategoryValue categoryValue = categoryValues.get(categoryValueCount);
			byte[] categoryValueByte = categoryValue.toBytes();
			categoryValueList.add(categoryValueByte);
			length += categoryValueByte.length;
		}

		byte[] messageBytes, messsageReturn, candidateInstanceCode = instance.getGo2GetInstanceCode();
		
		Charset cs = Charset.forName("Unicode");
		byte[] hostNameByteArray = RemoveUnicodeBOM(hostName.getBytes(cs));
		byte[] iPByteArray = RemoveUnicodeBOM(iPAddress.getBytes(cs));
		byte[] orgHostNameByteArray = RemoveUnicodeBOM(orgHostName.getBytes(cs));
		byte[] userNameArray = RemoveUnicodeBOM(user.getUserAlias().getBytes(cs));
		byte[] passwordArray = RemoveUnicodeBOM(user.getPassword().getBytes(cs));
		// The connection string requested is the one for the Tcp protocol.
		byte[] connectionStringArray = RemoveUnicodeBOM(instance.getConnectionString(SqlConnectionProtocol.Tcp).getBytes(cs));
		byte[] delimiterArray = RemoveUnicodeBOM(user.getDelimiters().getBytes(cs));
		
		// With no category values, the fixed part after the header is the code, host, IP, origin
		// host, user name, password, connection string and delimiter, each with 8 bytes of
		// overhead, plus 16 + 12 + 12 + 12 bytes for the process id, user id, page size and format
		// fields.
		messsageReturn = new byte[MessageHeaderSize() + (candidateInstanceCode.length + FieldOverhead()) + 
														(hostNameByteArray.length + FieldOverhead()) +
														(iPByteArray.length + FieldOverhead()) +
														(orgHostNameByteArray.length + FieldOverhead()) +
														(LongSIZE + FieldOverhead()) + 
														(IntegerSIZE + FieldOverhead()) +
														(userNameArray.length + FieldOverhead()) +
														(passwordArray.length + FieldOverhead()) +
														(connectionStringArray.length + FieldOverhead()) + 
														(delimiterArray.length + FieldOverhead()) +
														(IntegerSIZE + FieldOverhead()) +
														(IntegerSIZE + FieldOverhead()) +
														length];

		payloadLength = messsageReturn.length - MessageOverheadTVIP();

		SetMessageHeader((byte) 1, MessageType.FindContent.getValue(), 0, payloadLength, requestGuid, languageLCID, messsageReturn, index);

		AddFieldValueBytes(FieldType.DbInstanceCode.getValue(), candidateInstanceCode, messsageReturn, index);
		AddFieldValueBytes(FieldType.HostName.getValue(), hostNameByteArray, messsageReturn, index);
		AddFieldValueBytes(FieldType.IpAddress.getValue(), iPByteArray, messsageReturn, index);
		AddFieldValueBytes(FieldType.OrgHostName.getValue(), orgHostNameByteArray, messsageReturn, index);
		AddFieldValueUInt64(FieldType.OrgProcessId.getValue(), orgProcessId, messsageReturn, index);
		AddFieldValueUInt32(FieldType.UserId.getValue(), user.getUserId(), messsageReturn, index);
		AddFieldValueBytes(FieldType.UserName.getValue(), userNameArray, messsageReturn, index);
		AddFieldValueBytes(FieldType.Password.getValue(), passwordArray, messsageReturn, index);
		AddFieldValueBytes(FieldType.ConnectionString.getValue(), connectionStringArray, messsageReturn, index);
		AddFieldValueBytes(FieldType.Delimiter.getValue(), delimiterArray, messsageReturn, index);
		// The results-per-page value is fixed at 1000. It is not a parameter.
		AddFieldValueUInt32(FieldType.ResultsOnPage.getValue(), 1000, messsageReturn, index);
		AddFieldValueUInt32(FieldType.ResultsFormat.getValue(), resultsFormat, messsageReturn, index);

		// Category value bytes are copied back to back with no field header added here, in list
		// order, ending exactly at the end of the array.
		for (categoryValueCount = 0; categoryValueCount < categoryValueList.size(); categoryValueCount++) {
			byte[] b = categoryValueList.get(categoryValueCount);
			System.arraycopy(b, 0, messsageReturn, index[0], b.length);
			index[0] += b.length;
		}

		try {
			VerifyMessagePayloadLength(messsageReturn);
			messageBytes = messsageReturn;
		} catch (Exception e) {
			messageBytes = null;
		}
		return messageBytes;
	}

	/**
	 * Sends classification data: category values, then image entries for new, changed, deleted or
	 * reordered images, after a set of identity, privacy, count, print and PDF fields. fileCount
	 * and frameCount cover only the images not pending delete. printerName, orgHostName and the
	 * user's alias and password must be non-null, while host name, IP address and connection
	 * string may be null or empty and are then omitted.
	 */
	public static byte[] CreateMessageSaveClassifyContent(String orgHostName,
														  String hostName, 
														  String iPAddress, 
														  UUID requestGuid, 
														  int languageLCID,
														  long orgProcessId, 
														  ISqlInstance instance, 
														  User user, 
														  PrivacyType privacyType,
														  int visibleToGroupId, 
														  int inputGroupId, 
														  ArrayList<CategoryValue> categoryValues, 
														  ArrayList<ListImageFile> imageFiles,
														  boolean doPrint, 
														  String printerName, 
														  boolean convert2Pdf ) throws Exception {

		ArrayList<byte[]> categoryValueList = new ArrayList<byte[]>();

		int startPosition = 0, fileCount = 0, frameCount = 0;
		int[] index = new int[] { startPosition };
		int length = 0, categoryValueCount, payloadLength;

		for (categoryValueCount = 0; categoryValueCount < categoryValues.size(); categoryValueCount++) {
			CategoryValue categoryValue = categoryValues.get(categoryValueCount);
			byte[] categoryValueByte = categoryValue.toBytes();
			categoryValueList.add(categoryValueByte);
			length += categoryValueByte.length;
		}
		
		//reorder the images if a delete has occurred
    	boolean pendingReorder = false;
    	// Counts only surviving images and so becomes the expected 1-based order number of each
    	// one.
    	int imageOrderNumber = 0;
    	// A null image list adds no entries and leaves the file and frame counts at 0.
    	if (imageFiles != null) {
	    	for (int nIndex = 0; nIndex < imageFiles.size(); nIndex++) {
	
	    		ListImageFile imageFile = imageFiles.get(nIndex);
	    		// The image view's tag must hold the ImageAttributes for this file, since the cast
	    		// fails on anything else.
	    		ImageAttributes imageAttributes = (ImageAttributes) imageFile.getImageView().getTag();
	    		String fileName = imageFile.getPath();
		        
		        IContent imageContent = new Content(fileName);
		        imageContent.setFramesAnglesCSV(imageFile.getFramesAnglesCSV());
		        
		        imageContent.setFileNumber(imageAttributes.getFileNumber());
		        imageContent.setFileGuid(imageAttributes.getFileGuid());
		        imageContent.setFilePartitionGuid(imageAttributes.getFilePartitionGuid());
		        
		        // A deleted image is marked and sets pendingReorder, so every later image is
		        // flagged for reordering even if its own position is unchanged.
		        if (imageAttributes.isPendingDelete()){
		        	imageContent.setPendingDelete();
		        	pendingReorder = true;
		        }
		        else {
		        	// A mismatch between the running count and the order number of the new Content
		        	// also starts reordering. For example, for images A (deleted), B and C, A
		        	// triggers the flag, and B and C receive order numbers 1 and 2, both marked
		        	// for reorder.
		        	imageOrderNumber++;
		        	if (imageContent.getFileOrderNumber() != imageOrderNumber){
		        		imageContent.setFileOrderNumber(imageOrderNumber);
		        		pendingReorder = true;
		        	}
		        }
	
		        imageContent.setImageId(imageAttributes.getImageId());
	
		        // pendingReorder is never reset inside the loop, so once it becomes true, every
		        // remaining image is marked and serialized.
		        if (pendingReorder) {
		        	imageContent.setReorder();
		        }
		        // Deleted images are still sent, but they are left out of the file and frame
		        // totals.
		        if (!imageContent.isPendingDelete()) {
			        fileCount++;
			        frameCount += imageContent.getFrameCount();
		        }
		        
	    		// An image is serialized when it has no id yet (id zero or below), is dirty, is
	    		// pending delete, or falls after the first reorder. Unchanged images before that
	    		// point are not sent.
	    		if (imageContent.getImageId() <= 0 || imageAttributes.isDirty() || imageContent.isPendingDelete() || pendingReorder){
			        byte[] imageContentByte = imageContent.toBytes();
			        categoryValueList.add(imageContentByte);
			        length += imageContentByte.length;
	    		}
	        }
    	}

    	byte[] candidateInstanceCode = instance.getGo2GetInstanceCode();

		Charset cs = Charset.forName("Unicode");
		byte[] messageBytes = null;
		byte[] messsageReturn;	
		byte[] hostNameByteArray;
		byte[] iPByteArray;
		byte[] orgHostNameByteArray;
		byte[] userNameArray;
		byte[] passwordArray;
		byte[] connectionStringArray;
		byte[] printerNameArray;
		String tempConnectionString;
		
		if (hostName==null || hostName.isEmpty()){
			hostNameByteArray = null;
		}
		else {
			hostNameByteArray = RemoveUnicodeBOM(hostName.getBytes(cs));
		}
		if (iPAddress==null || iPAddress.isEmpty()){
			iPByteArray = null;
		}
		else {
			iPByteArray = RemoveUnicodeBOM(iPAddress.getBytes(cs));
		}
		
		orgHostNameByteArray = RemoveUnicodeBOM(orgHostName.getBytes(cs));
		userNameArray = RemoveUnicodeBOM(user.getUserAlias().getBytes(cs));
		passwordArray = RemoveUnicodeBOM(user.getPassword().getBytes(cs));
		tempConnectionString = instance.getConnectionString(SqlConnectionProtocol.Tcp);
		// A null or empty connection string omits the ConnectionString field rather than sending
		// an empty one.
		if (tempConnectionString==null || tempConnectionString.isEmpty()){
			connectionStringArray = null;
		}
		else {
			connectionStringArray = RemoveUnicodeBOM(tempConnectionString.getBytes(cs));
		}

		// printerName is called with isEmpty() without a null check, so callers pass an empty
		// string to omit the PrinterName field.
		if (printerName.isEmpty()) { 
			printerNameArray = null; 
		} else {
			printerNameArray = RemoveUnicodeBOM(printerName.getBytes(cs));
		}
		
		// Each conditional term matches a conditional write below. The image and category bytes
		// gathered earlier are added as the final length term.
		messsageReturn = new byte[MessageHeaderSize() + (candidateInstanceCode.length + FieldOverhead()) + 
														(hostNameByteArray == null ? 0 : hostNameByteArray.length + FieldOverhead()) +
														(iPByteArray == null ? 0 : iPByteArray.length + FieldOverhead()) +
														(orgHostNameByteArray.length + FieldOverhead()) +
														(LongSIZE + FieldOverhead()) + 
														(IntegerSIZE + FieldOverhead()) +
														(userNameArray.length + FieldOverhead()) +
														(passwordArray.length + FieldOverhead()) +
														(connectionStringArray == null ? 0 : connectionStringArray.length + FieldOverhead()) + 
														(IntegerSIZE + FieldOverhead()) +
														(IntegerSIZE + FieldOverhead()) +
														(IntegerSIZE + FieldOverhead()) +
														(IntegerSIZE + FieldOverhead()) +
														(IntegerSIZE + FieldOverhead()) +
														(IntegerSIZE + FieldOverhead()) +
														(printerNameArray == null ? 0 : printerNameArray.length + FieldOverhead()) +
														(IntegerSIZE + FieldOverhead()) +
														length];

		payloadLength = messsageReturn.length - MessageOverheadTVIP();

		SetMessageHeader((byte) 1, MessageType.SaveClassifyContent.getValue(), 0, payloadLength, requestGuid, languageLCID, messsageReturn, index);

		AddFieldValueBytes(FieldType.DbInstanceCode.getValue(), candidateInstanceCode, messsageReturn, index);
		
		if (hostNameByteArray != null){
			AddFieldValueBytes(FieldType.HostName.getValue(), hostNameByteArray, messsageReturn, index);
		}
		if (iPByteArray != null) {
			AddFieldValueBytes(FieldType.IpAddress.getValue(), iPByteArray, messsageReturn, index);
		}
		
		AddFieldValueBytes(FieldType.OrgHostName.getValue(), orgHostNameByteArray, messsageReturn, index);
		AddFieldValueUInt64(FieldType.OrgProcessId.getValue(), orgProcessId, messsageReturn, index);
		AddFieldValueUInt32(FieldType.UserId.getValue(), user.getUserId(), messsageReturn, index);
		AddFieldValueBytes(FieldType.UserName.getValue(), userNameArray, messsageReturn, index);
		AddFieldValueBytes(FieldType.Password.getValue(), passwordArray, messsageReturn, index);
		
		if (connectionStringArray != null) {
			AddFieldValueBytes(FieldType.ConnectionString.getValue(), connectionStringArray, messsageReturn, index);
		}
		
		AddFieldValueUInt32(FieldType.InputGroupId.getValue(), inputGroupId, messsageReturn, index);
		
		// The privacy type is sent as its getValue() code.
		AddFieldValueUInt32(FieldType.PrivacyTypeId.getValue(), privacyType.getValue(), messsageReturn, index);
		AddFieldValueUInt32(FieldType.VisibleToGroupId.getValue(), visibleToGroupId, messsageReturn, index);
		// The file and frame counts are the totals computed in the image loop, so deleted images
		// are not included.
		AddFieldValueUInt32(FieldType.FileCount.getValue(), fileCount, messsageReturn, index);
		AddFieldValueUInt32(FieldType.FrameCount.getValue(), frameCount, messsageReturn, index);
		// DoPrint is the one single-byte field in this message: 8 bytes of overhead plus one value
		// byte, with 1 for true and 0 for false.
		AddFieldValueByte(FieldType.DoPrint.getValue(), (byte) (doPrint == true ? 1 : 0), messsageReturn, index);
		if (printerNameArray != null) {
			AddFieldValueBytes(FieldType.PrinterName.getValue(), printerNameArray, messsageReturn, index);
		}
		// Convert2Pdf is sent as a 32-bit value, 1 or 0, unlike DoPrint.
		AddFieldValueUInt32(FieldType.Convert2Pdf.getValue(), convert2Pdf == true ? 1 : 0, messsageReturn, index);
		
		// Category bytes come first and image entries after them, because both were added to the
		// same list in that order.
		for (categoryValueCount = 0; categoryValueCount < categoryValueList.size(); categoryValueCount++) {
			byte[] b = categoryValueList.get(categoryValueCount);
			System.arraycopy(b, 0, messsageReturn, index[0], b.length);
			index[0] += b.length;
		}

		try {
			VerifyMessagePayloadLength(messsageReturn);
			messageBytes = messsageReturn;
		} catch (Exception e) {
			messageBytes = null;
		}
		return messageBytes;
	}	
	
	/**
	 * Sends a round-trip timing probe. timeStamp is required and always written, while host, IP,
	 * origin host, payload and device ids are omitted when null or empty. candidateInstanceCode
	 * must be non-null.
	 */
	public static byte[] CreateMessageGetRoundTripTime(String orgHostName, String hostName, String iPAddress, UUID requestGuid, byte[] candidateInstanceCode, int languageLCID, int userId, long orgProcessId, String timeStamp, String payload, String fromDeviceID, String toDeviceID){

		Charset cs = Charset.forName("Unicode");

		byte[] hostNameValue;
		byte[] iPAddressValue;
		byte[] orgHostNameValue;
		byte[] timeStampValue;
		byte[] payloadValue;
		byte[] fromDeviceIDValue;
		byte[] toDeviceIDValue;

		byte[] messageBytes, messsageReturn;
		
		if (hostName==null || hostName.isEmpty()){
			hostNameValue = null;
		}
		else {
			hostNameValue = RemoveUnicodeBOM(hostName.getBytes(cs));
		}
		if (iPAddress==null || iPAddress.isEmpty()){
			iPAddressValue = null;
		}
		else {
			iPAddressValue = RemoveUnicodeBOM(iPAddress.getBytes(cs));
		}
		if (orgHostName==null || orgHostName.isEmpty()){
			orgHostNameValue = null;
		}
		else {
			orgHostNameValue = RemoveUnicodeBOM(orgHostName.getBytes(cs));
		}
		timeStampValue = RemoveUnicodeBOM(timeStamp.getBytes(cs));
		if (payload==null || payload.isEmpty()){
			payloadValue = null;
		}
		else {
			payloadValue = RemoveUnicodeBOM(payload.getBytes(cs));
		}
		if (fromDeviceID == null || fromDeviceID.isEmpty()){
			fromDeviceIDValue = null;
		}
		else {
			fromDeviceIDValue = RemoveUnicodeBOM(fromDeviceID.getBytes(cs));
		}
		if (toDeviceID == null || toDeviceID.isEmpty()){
			toDeviceIDValue = null;
		}
		else {
			toDeviceIDValue = RemoveUnicodeBOM(toDeviceID.getBytes(cs));
		}
		
		// With a 24-byte code, a timestamp that encodes to 30 bytes, and everything optional
		// empty, the size is 72 + 32 + 16 + 12 + 38 = 170 bytes.
		messsageReturn = new byte[MessageHeaderSize() + (candidateInstanceCode.length + FieldOverhead()) + 
								 (hostNameValue == null ? 0 : hostNameValue.length + FieldOverhead()) +
								 (iPAddressValue == null ? 0 : iPAddressValue.length + FieldOverhead()) +
								 (orgHostNameValue == null ? 0 : orgHostNameValue.length + FieldOverhead()) +
								 (FieldOverhead() + 8) + 
								 (FieldOverhead() + 4) + 
								 (timeStampValue.length + FieldOverhead()) +
								 (payloadValue == null ? 0 : payloadValue.length + FieldOverhead()) +
								 (fromDeviceIDValue == null ? 0 : fromDeviceIDValue.length + FieldOverhead()) +
								 (toDeviceIDValue == null ? 0 : toDeviceIDValue.length + FieldOverhead())];

		int payloadLength = 0, startPosition = 0;
		
		int[] index = new int[] { startPosition };

		String guid = requestGuid.toString();

		payloadLength = messsageReturn.length - MessageOverheadTVIP();

		SetMessageHeader((byte) 1, MessageType.GetRoundTripTime.getValue(), 0, payloadLength, requestGuid, languageLCID, messsageReturn, index);

		AddFieldValueBytes(FieldType.DbInstanceCode.getValue(), candidateInstanceCode, messsageReturn, index);
		AddFieldValueUInt32(FieldType.UserId.getValue(), userId, messsageReturn, index);
		if (hostNameValue != null)
			AddFieldValueBytes(FieldType.HostName.getValue(), hostNameValue, messsageReturn, index);
		if (iPAddressValue != null)
			AddFieldValueBytes(FieldType.IpAddress.getValue(), iPAddressValue, messsageReturn, index);
		// The timestamp is written before the origin host name, although its size term comes
		// later. Only the total must agree.
		AddFieldValueBytes(FieldType.TimeStamp.getValue(), timeStampValue, messsageReturn, index);
		if (orgHostNameValue != null)
			AddFieldValueBytes(FieldType.OrgHostName.getValue(), orgHostNameValue, messsageReturn, index);
		AddFieldValueUInt64(FieldType.OrgProcessId.getValue(), orgProcessId, messsageReturn, index);
		if (payloadValue != null)
			AddFieldValueBytes(FieldType.Payload.getValue(), payloadValue, messsageReturn, index);
		if (fromDeviceIDValue != null)
			AddFieldValueBytes(FieldType.FromDeviceID.getValue(), fromDeviceIDValue, messsageReturn, index);
		if (toDeviceIDValue != null)
			AddFieldValueBytes(FieldType.ToDeviceID.getValue(), toDeviceIDValue, messsageReturn, index);

		try {
			VerifyMessagePayloadLength(messsageReturn);
			messageBytes = messsageReturn;
		} catch (Exception e) {
			messageBytes = null;
		}
		return messageBytes;
	}

	/**
	 * hostName, iPAddress, orgHostName, user, password, optionalHostName, rootFolderName and
	 * folderMask must all be non-null, since each is encoded or tested without a null check.
	 * Device ids may be null.
	 */
	public static byte[] CreateMessageGetFolders(String orgHostName, String hostName, String iPAddress, UUID requestGuid, byte[] candidateInstanceCode, String optionalHostName, String rootFolderName, String folderMask, long instructionsFlag, int languageLCID, long orgProcessId, int userId, String user, String password, String fromDeviceID, String toDeviceID) {

		Charset cs = Charset.forName("Unicode");

		byte[] hostNameValue = RemoveUnicodeBOM(hostName.getBytes(cs));
		byte[] iPAddressValue = RemoveUnicodeBOM(iPAddress.getBytes(cs));
		byte[] orgHostNameValue = RemoveUnicodeBOM(orgHostName.getBytes(cs));
		byte[] userNameValue = RemoveUnicodeBOM(user.getBytes(cs));
		byte[] passwordValue = RemoveUnicodeBOM(password.getBytes(cs));
		byte[] optionalHostNameValue;
		byte[] rootFolderNameValue;
		byte[] folderMaskValue;
		byte[] fromDeviceIDValue;
		byte[] toDeviceIDValue;

		byte[] messageBytes, messsageReturn;
		
		// The optional host name is always encoded, so it is sent as a second HostName field after
		// the password.
		optionalHostNameValue = RemoveUnicodeBOM(optionalHostName.getBytes(cs));

		// An empty root folder or folder mask omits its field, and a non-empty one is encoded.
		if (rootFolderName.isEmpty()){
			rootFolderNameValue = null;
		}
		else {
			rootFolderNameValue = RemoveUnicodeBOM(rootFolderName.getBytes(cs));
		}
		if (folderMask.isEmpty()){
			folderMaskValue = null;
		}
		else {
			folderMaskValue = RemoveUnicodeBOM(folderMask.getBytes(cs));
		}
		if (fromDeviceID == null || fromDeviceID.isEmpty()){
			fromDeviceIDValue = null;
		}
		else {
			fromDeviceIDValue = RemoveUnicodeBOM(fromDeviceID.getBytes(cs));
		}
		if (toDeviceID == null || toDeviceID.isEmpty()){
			toDeviceIDValue = null;
		}
		else {
			toDeviceIDValue = RemoveUnicodeBOM(toDeviceID.getBytes(cs));
		}
		
		messsageReturn = new byte[MessageHeaderSize() + (candidateInstanceCode.length + FieldOverhead()) + 
								 (hostNameValue.length + FieldOverhead()) +
								 (iPAddressValue.length + FieldOverhead()) +
								 (orgHostNameValue.length + FieldOverhead()) +
								 (FieldOverhead() + 8) + 
								 (FieldOverhead() + 4) + 
								 (userNameValue.length + FieldOverhead()) +
								 (passwordValue.length + FieldOverhead()) +
								 (optionalHostNameValue == null ? 0 : optionalHostNameValue.length + FieldOverhead()) +
								 (rootFolderNameValue == null ? 0 : rootFolderNameValue.length + FieldOverhead()) +
								 (folderMaskValue == null ? 0 : folderMaskValue.length + FieldOverhead()) +
								 (FieldOverhead() + 8) +
								 (fromDeviceIDValue == null ? 0 : fromDeviceIDValue.length + FieldOverhead()) +
								 (toDeviceIDValue == null ? 0 : toDeviceIDValue.length + FieldOverhead())];

		int payloadLength = 0, startPosition = 0;
		
		int[] index = new int[] { startPosition };

		payloadLength = messsageReturn.length - MessageOverheadTVIP();

		SetMessageHeader((byte) 1, MessageType.GetFolders.getValue(), 0, payloadLength, requestGuid, languageLCID, messsageReturn, index);

		AddFieldValueBytes(FieldType.DbInstanceCode.getValue(), candidateInstanceCode, messsageReturn, index);
		AddFieldValueBytes(FieldType.HostName.getValue(), hostNameValue, messsageReturn, index);
		AddFieldValueBytes(FieldType.IpAddress.getValue(), iPAddressValue, messsageReturn, index);
		AddFieldValueBytes(FieldType.OrgHostName.getValue(), orgHostNameValue, messsageReturn, index);
		AddFieldValueUInt64(FieldType.OrgProcessId.getValue(), orgProcessId, messsageReturn, index);
		AddFieldValueUInt32(FieldType.UserId.getValue(), userId, messsageReturn, index);
		AddFieldValueBytes(FieldType.UserName.getValue(), userNameValue, messsageReturn, index);
		AddFieldValueBytes(FieldType.Password.getValue(), passwordValue, messsageReturn, index);
		if (optionalHostNameValue != null)
			AddFieldValueBytes(FieldType.HostName.getValue(), optionalHostNameValue, messsageReturn, index);
		if (rootFolderNameValue != null)
			AddFieldValueBytes(FieldType.RootFolderName.getValue(), rootFolderNameValue, messsageReturn, index);
		if (folderMaskValue != null)
			AddFieldValueBytes(FieldType.FolderMask.getValue(), folderMaskValue, messsageReturn, index);
		// The instruction flag is always written, as a 64-bit field placed after the optional
		// folder fields.
		AddFieldValueUInt64(FieldType.InstructionsFlag.getValue(), instructionsFlag, messsageReturn, index);
		if (fromDeviceIDValue != null)
			AddFieldValueBytes(FieldType.FromDeviceID.getValue(), fromDeviceIDValue, messsageReturn, index);
		if (toDeviceIDValue != null)
			AddFieldValueBytes(FieldType.ToDeviceID.getValue(), toDeviceIDValue, messsageReturn, index);

		try {
			VerifyMessagePayloadLength(messsageReturn);
			messageBytes = messsageReturn;
		} catch (Exception e) {
			messageBytes = null;
		}
		return messageBytes;
	}
	
	/**
	 * A message that is not fully parsed is first rebuilt through CreateMessageFromData from its
	 * type and raw data. Either way, the reply object is constructed from the raw bytes returned
	 * by getData().
	 */
	public static IG2GMessageGetHostNamesReply onGetHostNamesReply(IG2GMessage message) {

		IG2GMessage feedback = null;
		if (!message.isFullyParsed()) {
			// The rebuilt message is used only as a source of data. Its concrete class does not
			// change which constructor runs below.
			feedback = MessageFactory.CreateMessageFromData(message.getMessageType(), message.getData());
		}
		else {
			feedback = message;
		}
		IG2GMessageGetHostNamesReply feedback9 = new G2GMessageGetHostNamesReply(feedback.getData());
		return (feedback9);
	}
	
	/**
	 * Same two-step pattern as onGetHostNamesReply, producing a create-folder reply from the
	 * message's raw bytes.
	 */
	public static IG2GMessageCreateFolderReply onCreateFolderReply(IG2GMessage message) {

		IG2GMessage feedback = null;
		if (!message.isFullyParsed()) {
			feedback = MessageFactory.CreateMessageFromData(message.getMessageType(), message.getData());
		}
		else {
			feedback = message;
		}
		IG2GMessageCreateFolderReply feedback9 = new G2GMessageCreateFolderReply(feedback.getData());
		return (feedback9);
	}
	
	/**
	 * Wraps the raw bytes of a save-file reply. A partly parsed message is rebuilt first through
	 * CreateMessageFromData.
	 */
	public static IG2GMessageSaveFileToDiskReply onSaveFileToDiskReply(IG2GMessage message) {

		IG2GMessage feedback = null;
		if (!message.isFullyParsed()) {
			feedback = MessageFactory.CreateMessageFromData(message.getMessageType(), message.getData());
		}
		else {
			feedback = message;
		}
		IG2GMessageSaveFileToDiskReply feedback9 = new G2GMessageSaveFileToDiskReply(feedback.getData());
		return (feedback9);
	}
	
	/**
	 * Wraps the raw bytes of a save-chunk reply using the same rebuild-then-construct pattern.
	 */
	public static IG2GMessageSaveChunkToDiskReply onSaveChunkToDiskReply(IG2GMessage message) {

		IG2GMessage feedback = null;
		if (!message.isFullyParsed()) {
			feedback = MessageFactory.CreateMessageFromData(message.getMessageType(), message.getData());
		}
		else {
			feedback = message;
		}
		IG2GMessageSaveChunkToDiskReply feedback9 = new G2GMessageSaveChunkToDiskReply(feedback.getData());
		return (feedback9);
	}
	
	/**
	 * Wraps the raw bytes of a folder-file chunk save reply, rebuilding a partly parsed message
	 * first.
	 */
	public static IG2GMessageSaveFolderFileChunkToDiskReply onSaveFolderFileChunkToDiskReply(IG2GMessage message) {

		IG2GMessage feedback = null;
		if (!message.isFullyParsed()) {
			feedback = MessageFactory.CreateMessageFromData(message.getMessageType(), message.getData());
		}
		else {
			feedback = message;
		}
		IG2GMessageSaveFolderFileChunkToDiskReply feedback9 = new G2GMessageSaveFolderFileChunkToDiskReply(feedback.getData());
		return (feedback9);
	}
	
	/**
	 * Wraps the raw bytes of a folder-file chunk fetch reply, rebuilding a partly parsed message
	 * first.
	 */
	public static IG2GMessageGetFolderFileChunkReply onGetFolderFileChunkReply(IG2GMessage message) {

		IG2GMessage feedback = null;
		if (!message.isFullyParsed()) {
			feedback = MessageFactory.CreateMessageFromData(message.getMessageType(), message.getData());
		}
		else {
			feedback = message;
		}
		IG2GMessageGetFolderFileChunkReply feedback9 = new G2GMessageGetFolderFileChunkReply(feedback.getData());
		return (feedback9);
	}
	
	/**
	 * Wraps the raw bytes of a folder listing reply using the same rebuild-then-construct pattern.
	 */
	public static IG2GMessageGetFoldersReply onGetFoldersReply(IG2GMessage message) {

		IG2GMessage feedback = null;
		if (!message.isFullyParsed()) {
			feedback = MessageFactory.CreateMessageFromData(message.getMessageType(), message.getData());
		}
		else {
			feedback = message;
		}
		IG2GMessageGetFoldersReply feedback9 = new G2GMessageGetFoldersReply(feedback.getData());
		return (feedback9);
	}
	
	/**
	 * Wraps the raw bytes of a folder-file reply. parseMessage builds on this method.
	 */
	public static IG2GMessageGetFolderFileReply onGetFolderFileReply(IG2GMessage message) {

		IG2GMessage feedback = null;
		if (!message.isFullyParsed()) {
			feedback = MessageFactory.CreateMessageFromData(message.getMessageType(), message.getData());
		}
		else {
			feedback = message;
		}
		IG2GMessageGetFolderFileReply feedback9 = new G2GMessageGetFolderFileReply(feedback.getData());
		return (feedback9);
	}

	/**
	 * A thumbnail reply as the engine reads it.
	 */
	public static ScanMessage parseMessage(IG2GMessage message) {
		// The message first goes through onGetFolderFileReply and is then wrapped in a
		// ScanMessage.
		return new ScanMessage(onGetFolderFileReply(message));
	}
	
	/**
	 * Wraps the raw bytes of a round-trip-time reply, rebuilding a partly parsed message first.
	 */
	public static IG2GMessageGetRoundTripTimeReply onGetRoundTripTimeReply(IG2GMessage message) {

		IG2GMessage feedback = null;
		if (!message.isFullyParsed()) {
			feedback = MessageFactory.CreateMessageFromData(message.getMessageType(), message.getData());
		}
		else {
			feedback = message;
		}
		IG2GMessageGetRoundTripTimeReply feedback9 = new G2GMessageGetRoundTripTimeReply(feedback.getData());
		return (feedback9);
	}
	
	/**
	 * Every string argument must be non-null, because isEmpty() is called on each directly. An
	 * empty string omits its field. The instance code, process id and user id are always written.
	 */
	public static byte[] CreateMessageGetHostNames(String orgHostName, String hostName, String iPAddress, UUID requestGuid, byte[] candidateInstanceCode, int languageLCID, long orgProcessId, int userId, String user, 
												   String password, String wifiName, String fromDeviceID, String toDeviceID) {

		byte[] messageBytes, messsageReturn = null;

		Charset cs = Charset.forName("Unicode");
		byte[] hostNameValue;
		
		// Each test below follows the same rule: an empty string gives a null value array, and the
		// field is skipped in both sizing and writing.
		if (hostName.isEmpty()){
			hostNameValue = null;
		}
		else {
			hostNameValue = RemoveUnicodeBOM(hostName.getBytes(cs));
		}

		byte[] iPAddressValue;
		if (iPAddress.isEmpty()){
			iPAddressValue = null;
		}
		else {
			iPAddressValue = RemoveUnicodeBOM(iPAddress.getBytes(cs));
		}

		byte[] orgHostNameValue;
		if (orgHostName.isEmpty()){
			orgHostNameValue = null;
		}
		else {
			orgHostNameValue = RemoveUnicodeBOM(orgHostName.getBytes(cs));
		}
		
		byte[] userNameValue;
		if (user.isEmpty()){
			userNameValue = null;
		}
		else {
			userNameValue = RemoveUnicodeBOM(user.getBytes(cs));
		}

		byte[] passwordValue;
		if (password.isEmpty()){
			passwordValue = null;
		}
		else {
			passwordValue = RemoveUnicodeBOM(password.getBytes(cs));
		}
		
		byte[] wifiNameValue;
		if (wifiName.isEmpty()){
			wifiNameValue = null;
		}
		else {
			wifiNameValue = RemoveUnicodeBOM(wifiName.getBytes(cs));
		}
		
		byte[] fromDeviceIDValue;
		if (fromDeviceID.isEmpty()){
			fromDeviceIDValue = null;
		}
		else {
			fromDeviceIDValue = RemoveUnicodeBOM(fromDeviceID.getBytes(cs));
		}
		
		byte[] toDeviceIDValue;
		if (toDeviceID.isEmpty()){
			toDeviceIDValue = null;
		}
		else {
			toDeviceIDValue = RemoveUnicodeBOM(toDeviceID.getBytes(cs));
		}
		// With a 24-byte code and every string empty, the size is 72 + 32 + 16 + 12 = 132 bytes.
		messsageReturn = new byte[MessageHeaderSize() + (candidateInstanceCode.length + FieldOverhead()) + 
								 (hostNameValue == null ? 0 : hostNameValue.length + FieldOverhead()) +
								 (iPAddressValue == null ? 0 : iPAddressValue.length + FieldOverhead()) +
								 (orgHostNameValue == null ? 0 : orgHostNameValue.length + FieldOverhead()) +
								 (FieldOverhead() + 8) + 
								 (FieldOverhead() + 4) + 
								 (userNameValue == null ? 0 : userNameValue.length + FieldOverhead()) +
								 (passwordValue == null ? 0 : passwordValue.length + FieldOverhead()) +
								 (wifiNameValue == null ? 0 : wifiNameValue.length + FieldOverhead()) +
								 (fromDeviceIDValue == null ? 0 : fromDeviceIDValue.length + FieldOverhead()) +
								 (toDeviceIDValue == null ? 0 : toDeviceIDValue.length + FieldOverhead())];

		int payloadLength = 0, startPosition = 0;
		
		int[] index = new int[] { startPosition };

		payloadLength = messsageReturn.length - MessageOverheadTVIP();

		SetMessageHeader((byte) 1, MessageType.GetHostNames.getValue(), 0, payloadLength, requestGuid, languageLCID, messsageReturn, index);

		AddFieldValueBytes(FieldType.DbInstanceCode.getValue(), candidateInstanceCode, messsageReturn, index);
		if (hostNameValue != null)
			AddFieldValueBytes(FieldType.HostName.getValue(), hostNameValue, messsageReturn, index);
		if (iPAddressValue != null)
			AddFieldValueBytes(FieldType.IpAddress.getValue(), iPAddressValue, messsageReturn, index);
		if (orgHostNameValue != null)
			AddFieldValueBytes(FieldType.OrgHostName.getValue(), orgHostNameValue, messsageReturn, index);
		AddFieldValueUInt64(FieldType.OrgProcessId.getValue(), orgProcessId, messsageReturn, index);
		AddFieldValueUInt32(FieldType.UserId.getValue(), userId, messsageReturn, index);
		if (userNameValue != null)
			AddFieldValueBytes(FieldType.UserName.getValue(), userNameValue, messsageReturn, index);
		if (passwordValue != null)
			AddFieldValueBytes(FieldType.Password.getValue(), passwordValue, messsageReturn, index);
		// The wifi name field sits between the credentials and the device ids.
		if (wifiNameValue != null)
			AddFieldValueBytes(FieldType.WifiName.getValue(), wifiNameValue, messsageReturn, index);
		if (fromDeviceIDValue != null)
			AddFieldValueBytes(FieldType.FromDeviceID.getValue(), fromDeviceIDValue, messsageReturn, index);
		if (toDeviceIDValue != null)
			AddFieldValueBytes(FieldType.ToDeviceID.getValue(), toDeviceIDValue, messsageReturn, index);

		try {
			VerifyMessagePayloadLength(messsageReturn);
			messageBytes = messsageReturn;
		} catch (Exception e) {
			messageBytes = null;
		}
		return messageBytes;
	}
		
	/**
	 * Every argument is mandatory. The current and new passwords are sent as separate Password and
	 * NewPassword fields after the user name.
	 */
	public static byte[] CreateMessageChangePassword(String orgHostName, String hostName, String iPAddress, UUID requestGuid, byte[] candidateInstanceCode, int languageLCID, 
													 long orgProcesssId, int userId, String user, String password, String newPassword) {

		Charset cs = Charset.forName("Unicode");

		byte[] hostNameValue = RemoveUnicodeBOM(hostName.getBytes(cs));
		byte[] iPAddressValue = RemoveUnicodeBOM(iPAddress.getBytes(cs));
		byte[] orgHostNameValue = RemoveUnicodeBOM(orgHostName.getBytes(cs));
		byte[] userNameValue = RemoveUnicodeBOM(user.getBytes(cs));
		byte[] passwordValue = RemoveUnicodeBOM(password.getBytes(cs));
		byte[] newPasswordValue = RemoveUnicodeBOM(newPassword.getBytes(cs));
		byte[] messageBytes, messsageReturn;
		// With a 24-byte code and strings that encode to 10, 8, 10, 8, 12 and 12 bytes, the size
		// is 72 + 32 + 18 + 16 + 18 + 16 + 12 + 16 + 20 + 20 = 240 bytes.
		messsageReturn = new byte[MessageHeaderSize() + (candidateInstanceCode.length + FieldOverhead()) + 
								 (hostNameValue.length + FieldOverhead()) +
								 (iPAddressValue.length + FieldOverhead()) +
								 (orgHostNameValue.length + FieldOverhead()) +
								 (FieldOverhead() + 8) + 
								 (FieldOverhead() + 4) + 
								 (userNameValue.length + FieldOverhead()) +
								 (passwordValue.length + FieldOverhead()) +
								 ( newPasswordValue.length + FieldOverhead())];

		int payloadLength = 0, startPosition = 0;
		
		int[] index = new int[] { startPosition };

		payloadLength = messsageReturn.length - MessageOverheadTVIP();

		SetMessageHeader((byte) 1, MessageType.ChangePassword.getValue(), 0, payloadLength, requestGuid, languageLCID, messsageReturn, index);

		AddFieldValueBytes(FieldType.DbInstanceCode.getValue(), candidateInstanceCode, messsageReturn, index);
		AddFieldValueBytes(FieldType.HostName.getValue(), hostNameValue, messsageReturn, index);
		AddFieldValueBytes(FieldType.IpAddress.getValue(), iPAddressValue, messsageReturn, index);
		AddFieldValueBytes(FieldType.OrgHostName.getValue(), orgHostNameValue, messsageReturn, index);
		AddFieldValueUInt64(FieldType.OrgProcessId.getValue(), orgProcesssId, messsageReturn, index);
		AddFieldValueUInt32(FieldType.UserId.getValue(), userId, messsageReturn, index);
		AddFieldValueBytes(FieldType.UserName.getValue(), userNameValue, messsageReturn, index);
		AddFieldValueBytes(FieldType.Password.getValue(), passwordValue, messsageReturn, index);
		AddFieldValueBytes(FieldType.NewPassword.getValue(), newPasswordValue, messsageReturn, index);

		try {
			VerifyMessagePayloadLength(messsageReturn);
			messageBytes = messsageReturn;
		} catch (Exception e) {
			messageBytes = null;
		}
		return messageBytes;
	}

	/**
	 * The instance code and connection string come from the instance, and the user id, alias and
	 * password from the user. All strings and both objects must be non-null.
	 */
	public static byte[] CreateMessageDoCategoryGroup(@SuppressWarnings("exports") String orgHostName, 
													  @SuppressWarnings("exports") String hostName, 
													  @SuppressWarnings("exports") String iPAddress, 
													  UUID requestGuid, 
													  int languageLCID, 
													  long orgProcessId,
													  @SuppressWarnings("exports") ISqlInstance instance, 
													  @SuppressWarnings("exports") User user, 
													  int processType,
													  PrivacyType privacyType, 
													  int visibleToGroupId, 
													  @SuppressWarnings("exports") String categoryGroupName,
													  @SuppressWarnings("exports") String categoryList) {

		byte[] candidateInstanceCode = instance.getGo2GetInstanceCode();

		Charset cs = Charset.forName("Unicode");
		byte[] hostNameByteArray = RemoveUnicodeBOM(hostName.getBytes(cs));
		byte[] iPByteArray = RemoveUnicodeBOM(iPAddress.getBytes(cs));
		byte[] orgHostNameByteArray = RemoveUnicodeBOM(orgHostName.getBytes(cs));
		byte[] userNameArray = RemoveUnicodeBOM(user.getUserAlias().getBytes(cs));
		byte[] passwordArray = RemoveUnicodeBOM(user.getPassword().getBytes(cs));
		byte[] connectionStringArray = RemoveUnicodeBOM(instance.getConnectionString(SqlConnectionProtocol.Tcp).getBytes(cs));
		byte[] categoryGroupNameByteArray = RemoveUnicodeBOM(categoryGroupName.getBytes(cs));
		byte[] categoryListByteArray = RemoveUnicodeBOM(categoryList.getBytes(cs));
		
		byte[] messageBytes, messsageReturn;
		messsageReturn = new byte[MessageHeaderSize() + (candidateInstanceCode.length + FieldOverhead()) + 
														(hostNameByteArray.length + FieldOverhead()) +
														(iPByteArray.length + FieldOverhead()) +
														(orgHostNameByteArray.length + FieldOverhead()) +
														(LongSIZE + FieldOverhead()) + 
														(IntegerSIZE + FieldOverhead()) +
														(userNameArray.length + FieldOverhead()) +
														(passwordArray.length + FieldOverhead()) +
														(connectionStringArray.length + FieldOverhead()) + 
														(IntegerSIZE + FieldOverhead()) +
														(IntegerSIZE + FieldOverhead()) +
														(IntegerSIZE + FieldOverhead()) +
														(categoryGroupNameByteArray.length + FieldOverhead()) +
														(categoryListByteArray.length + FieldOverhead())];	

		int payloadLength = 0, startPosition = 0;
		
		int[] index = new int[] { startPosition };

		payloadLength = messsageReturn.length - MessageOverheadTVIP();

		SetMessageHeader((byte) 1, MessageType.DoCategoryGroup.getValue(), 0, payloadLength, requestGuid, languageLCID, messsageReturn, index);

		AddFieldValueBytes(FieldType.DbInstanceCode.getValue(), candidateInstanceCode, messsageReturn, index);
		AddFieldValueBytes(FieldType.HostName.getValue(), hostNameByteArray, messsageReturn, index);
		AddFieldValueBytes(FieldType.IpAddress.getValue(), iPByteArray, messsageReturn, index);
		AddFieldValueBytes(FieldType.OrgHostName.getValue(), orgHostNameByteArray, messsageReturn, index);
		AddFieldValueUInt64(FieldType.OrgProcessId.getValue(), orgProcessId, messsageReturn, index);
		AddFieldValueUInt32(FieldType.UserId.getValue(), user.getUserId(), messsageReturn, index);
		AddFieldValueBytes(FieldType.UserName.getValue(), userNameArray, messsageReturn, index);
		AddFieldValueBytes(FieldType.Password.getValue(), passwordArray, messsageReturn, index);
		AddFieldValueBytes(FieldType.ConnectionString.getValue(), connectionStringArray, messsageReturn, index);
		// processType is sent under the CategoryGroupId field id. The privacy type is sent as its
		// getValue() code.
		AddFieldValueUInt32(FieldType.CategoryGroupId.getValue(), processType, messsageReturn, index);
		AddFieldValueUInt32(FieldType.PrivacyTypeId.getValue(), privacyType.getValue(), messsageReturn, index);
		AddFieldValueUInt32(FieldType.VisibleToGroupId.getValue(), visibleToGroupId, messsageReturn, index);
		// The group name and its CSV list are the last two fields, in the same order as their size
		// terms.
		AddFieldValueBytes(FieldType.CategoryGroupName.getValue(), categoryGroupNameByteArray, messsageReturn, index);
		AddFieldValueBytes(FieldType.CategoryGroupCSV.getValue(), categoryListByteArray, messsageReturn, index);

		try {
			VerifyMessagePayloadLength(messsageReturn);
			messageBytes = messsageReturn;
		} catch (Exception e) {
			messageBytes = null;
		}
		return messageBytes;
	}

	/**
	 * Carries the same identity and credential block as the other category builders, followed by a
	 * single input group id field.
	 */
	public static byte[] CreateMessageGetContentDetails(@SuppressWarnings("exports") String orgHostName, 
														@SuppressWarnings("exports") String hostName, 
														@SuppressWarnings("exports") String iPAddress, 
														UUID requestGuid, 
														int languageLCID, 
														long orgProcessId,
														@SuppressWarnings("exports") ISqlInstance instance, 
														@SuppressWarnings("exports") User user,
														int inputGroupId) {

		byte[] candidateInstanceCode = instance.getGo2GetInstanceCode();

		Charset cs = Charset.forName("Unicode");
		byte[] hostNameByteArray = RemoveUnicodeBOM(hostName.getBytes(cs));
		byte[] iPByteArray = RemoveUnicodeBOM(iPAddress.getBytes(cs));
		byte[] orgHostNameByteArray = RemoveUnicodeBOM(orgHostName.getBytes(cs));
		byte[] userNameArray = RemoveUnicodeBOM(user.getUserAlias().getBytes(cs));
		byte[] passwordArray = RemoveUnicodeBOM(user.getPassword().getBytes(cs));
		byte[] connectionStringArray = RemoveUnicodeBOM(instance.getConnectionString(SqlConnectionProtocol.Tcp).getBytes(cs));
		
		byte[] messageBytes, messsageReturn;
		// The size is the header, the code, five encoded strings plus the connection string, each
		// with overhead, and three fixed-width fields: 16 + 12 + 12 bytes.
		messsageReturn = new byte[MessageHeaderSize() + (candidateInstanceCode.length + FieldOverhead()) + 
														(hostNameByteArray.length + FieldOverhead()) +
														(iPByteArray.length + FieldOverhead()) +
														(orgHostNameByteArray.length + FieldOverhead()) +
														(LongSIZE + FieldOverhead()) + 
														(IntegerSIZE + FieldOverhead()) +
														(userNameArray.length + FieldOverhead()) +
														(passwordArray.length + FieldOverhead()) +
														(connectionStringArray.length + FieldOverhead()) + 
														(IntegerSIZE + FieldOverhead())];
		
		int payloadLength = 0, startPosition = 0;
		
		int[] index = new int[] { startPosition };

		payloadLength = messsageReturn.length - MessageOverheadTVIP();

		SetMessageHeader((byte) 1, MessageType.GetContentDetails.getValue(), 0, payloadLength, requestGuid, languageLCID, messsageReturn, index);

		AddFieldValueBytes(FieldType.DbInstanceCode.getValue(), candidateInstanceCode, messsageReturn, index);
		AddFieldValueBytes(FieldType.HostName.getValue(), hostNameByteArray, messsageReturn, index);
		AddFieldValueBytes(FieldType.IpAddress.getValue(), iPByteArray, messsageReturn, index);
		AddFieldValueBytes(FieldType.OrgHostName.getValue(), orgHostNameByteArray, messsageReturn, index);
		AddFieldValueUInt64(FieldType.OrgProcessId.getValue(), orgProcessId, messsageReturn, index);
		AddFieldValueUInt32(FieldType.UserId.getValue(), user.getUserId(), messsageReturn, index);
		AddFieldValueBytes(FieldType.UserName.getValue(), userNameArray, messsageReturn, index);
		AddFieldValueBytes(FieldType.Password.getValue(), passwordArray, messsageReturn, index);
		AddFieldValueBytes(FieldType.ConnectionString.getValue(), connectionStringArray, messsageReturn, index);
		AddFieldValueUInt32(FieldType.InputGroupId.getValue(), inputGroupId, messsageReturn, index);

		try {
			VerifyMessagePayloadLength(messsageReturn);
			messageBytes = messsageReturn;
		} catch (Exception e) {
			messageBytes = null;
		}
		return messageBytes;
	}
	
	/**
	 * categoryParentList is sent under the CategoryTypeCSV field id, and categoryType under
	 * CategoryTypeId as the last field.
	 */
	public static byte[] CreateMessageDoCategory(@SuppressWarnings("exports") String orgHostName, 
												 @SuppressWarnings("exports") String hostName, 
												 @SuppressWarnings("exports") String iPAddress, 
												 UUID requestGuid, 
												 int languageLCID,
												 long orgProcessId,
												 @SuppressWarnings("exports") ISqlInstance instance, 
												 @SuppressWarnings("exports") User user, 
												 int categoryId, 
												 PrivacyType privacyType,
												 int visibleToGroupId, 
												 @SuppressWarnings("exports") String categoryName, 
												 @SuppressWarnings("exports") String categoryParentList, 
												 int categoryType) {

		byte[] candidateInstanceCode = instance.getGo2GetInstanceCode();

		Charset cs = Charset.forName("Unicode");
		byte[] hostNameByteArray = RemoveUnicodeBOM(hostName.getBytes(cs));
		byte[] iPByteArray = RemoveUnicodeBOM(iPAddress.getBytes(cs));
		byte[] orgHostNameByteArray = RemoveUnicodeBOM(orgHostName.getBytes(cs));
		byte[] userNameArray = RemoveUnicodeBOM(user.getUserAlias().getBytes(cs));
		byte[] passwordArray = RemoveUnicodeBOM(user.getPassword().getBytes(cs));
		byte[] connectionStringArray = RemoveUnicodeBOM(instance.getConnectionString(SqlConnectionProtocol.Tcp).getBytes(cs));
		byte[] categoryNameByteArray = RemoveUnicodeBOM(categoryName.getBytes(cs));
		byte[] categoryListByteArray = RemoveUnicodeBOM(categoryParentList.getBytes(cs));
		
		byte[] messageBytes, messsageReturn;
		messsageReturn = new byte[MessageHeaderSize() + (candidateInstanceCode.length + FieldOverhead()) + 
														(hostNameByteArray.length + FieldOverhead()) +
														(iPByteArray.length + FieldOverhead()) +
														(orgHostNameByteArray.length + FieldOverhead()) +
														(LongSIZE + FieldOverhead()) + 
														(IntegerSIZE + FieldOverhead()) +
														(userNameArray.length + FieldOverhead()) +
														(passwordArray.length + FieldOverhead()) +
														(connectionStringArray.length + FieldOverhead()) + 
														(IntegerSIZE + FieldOverhead()) +
														(IntegerSIZE + FieldOverhead()) +
														(IntegerSIZE + FieldOverhead()) +
														(categoryNameByteArray.length + FieldOverhead()) +
														(categoryListByteArray.length + FieldOverhead()) +
														(IntegerSIZE + FieldOverhead())];	

		int payloadLength = 0, startPosition = 0;
		
		int[] index = new int[] { startPosition };

		payloadLength = messsageReturn.length - MessageOverheadTVIP();

		SetMessageHeader((byte) 1, MessageType.DoCategory.getValue(), 0, payloadLength, requestGuid, languageLCID, messsageReturn, index);

		AddFieldValueBytes(FieldType.DbInstanceCode.getValue(), candidateInstanceCode, messsageReturn, index);
		AddFieldValueBytes(FieldType.HostName.getValue(), hostNameByteArray, messsageReturn, index);
		AddFieldValueBytes(FieldType.IpAddress.getValue(), iPByteArray, messsageReturn, index);
		AddFieldValueBytes(FieldType.OrgHostName.getValue(), orgHostNameByteArray, messsageReturn, index);
		AddFieldValueUInt64(FieldType.OrgProcessId.getValue(), orgProcessId, messsageReturn, index);
		AddFieldValueUInt32(FieldType.UserId.getValue(), user.getUserId(), messsageReturn, index);
		AddFieldValueBytes(FieldType.UserName.getValue(), userNameArray, messsageReturn, index);
		AddFieldValueBytes(FieldType.Password.getValue(), passwordArray, messsageReturn, index);
		AddFieldValueBytes(FieldType.ConnectionString.getValue(), connectionStringArray, messsageReturn, index);
		AddFieldValueUInt32(FieldType.CategoryId.getValue(), categoryId, messsageReturn, index);
		AddFieldValueUInt32(FieldType.PrivacyTypeId.getValue(), privacyType.getValue(), messsageReturn, index);
		AddFieldValueUInt32(FieldType.VisibleToGroupId.getValue(), visibleToGroupId, messsageReturn, index);
		AddFieldValueBytes(FieldType.CategoryName.getValue(), categoryNameByteArray, messsageReturn, index);
		AddFieldValueBytes(FieldType.CategoryTypeCSV.getValue(), categoryListByteArray, messsageReturn, index);
		AddFieldValueUInt32(FieldType.CategoryTypeId.getValue(), categoryType, messsageReturn, index);

		try {
			VerifyMessagePayloadLength(messsageReturn);
			messageBytes = messsageReturn;
		} catch (Exception e) {
			messageBytes = null;
		}
		return messageBytes;
	}	

	/**
	 * The boolean only chooses the message type, DeleteCategoryGroup or DeleteCategory. The body
	 * is the same either way and ends with the category id.
	 */
	public static byte[] CreateMessageDeleteCategory(@SuppressWarnings("exports") String orgHostName, 
													 @SuppressWarnings("exports") String hostName, 
													 @SuppressWarnings("exports") String iPAddress, 
													 UUID requestGuid, 
													 int languageLCID, 
													 long orgProcessId,
													 @SuppressWarnings("exports") ISqlInstance instance, 
													 @SuppressWarnings("exports") User user, 
													 int categoryId,
													 boolean categoryGroup) {

		byte[] candidateInstanceCode = instance.getGo2GetInstanceCode();

		Charset cs = Charset.forName("Unicode");
		byte[] hostNameByteArray = RemoveUnicodeBOM(hostName.getBytes(cs));
		byte[] iPByteArray = RemoveUnicodeBOM(iPAddress.getBytes(cs));
		byte[] orgHostNameByteArray = RemoveUnicodeBOM(orgHostName.getBytes(cs));
		byte[] userNameArray = RemoveUnicodeBOM(user.getUserAlias().getBytes(cs));
		byte[] passwordArray = RemoveUnicodeBOM(user.getPassword().getBytes(cs));
		byte[] connectionStringArray = RemoveUnicodeBOM(instance.getConnectionString(SqlConnectionProtocol.Tcp).getBytes(cs));
		
		byte[] messageBytes, messsageReturn;
		messsageReturn = new byte[MessageHeaderSize() + (candidateInstanceCode.length + FieldOverhead()) + 
														(hostNameByteArray.length + FieldOverhead()) +
														(iPByteArray.length + FieldOverhead()) +
														(orgHostNameByteArray.length + FieldOverhead()) +
														(LongSIZE + FieldOverhead()) + 
														(IntegerSIZE + FieldOverhead()) +
														(userNameArray.length + FieldOverhead()) +
														(passwordArray.length + FieldOverhead()) +
														(connectionStringArray.length + FieldOverhead()) + 
														(IntegerSIZE + FieldOverhead())];	

		int payloadLength = 0, startPosition = 0;
		
		int[] index = new int[] { startPosition };

		payloadLength = messsageReturn.length - MessageOverheadTVIP();

		// The ternary picks the MessageType before getValue() is called, so both branches produce
		// a 32-bit type code.
		SetMessageHeader((byte) 1, (categoryGroup == true ? MessageType.DeleteCategoryGroup : MessageType.DeleteCategory).getValue(), 0, payloadLength, requestGuid, languageLCID, messsageReturn, index);

		AddFieldValueBytes(FieldType.DbInstanceCode.getValue(), candidateInstanceCode, messsageReturn, index);
		AddFieldValueBytes(FieldType.HostName.getValue(), hostNameByteArray, messsageReturn, index);
		AddFieldValueBytes(FieldType.IpAddress.getValue(), iPByteArray, messsageReturn, index);
		AddFieldValueBytes(FieldType.OrgHostName.getValue(), orgHostNameByteArray, messsageReturn, index);
		AddFieldValueUInt64(FieldType.OrgProcessId.getValue(), orgProcessId, messsageReturn, index);
		AddFieldValueUInt32(FieldType.UserId.getValue(), user.getUserId(), messsageReturn, index);
		AddFieldValueBytes(FieldType.UserName.getValue(), userNameArray, messsageReturn, index);
		AddFieldValueBytes(FieldType.Password.getValue(), passwordArray, messsageReturn, index);
		AddFieldValueBytes(FieldType.ConnectionString.getValue(), connectionStringArray, messsageReturn, index);
		AddFieldValueUInt32(FieldType.CategoryId.getValue(), categoryId, messsageReturn, index);

		try {
			VerifyMessagePayloadLength(messsageReturn);
			messageBytes = messsageReturn;
		} catch (Exception e) {
			messageBytes = null;
		}
		return messageBytes;
	}
	
	/**
	 * Each image file becomes a Content whose frame 0 is given the file's angle. It is serialized
	 * and appended raw after the fixed fields, and the frame counts of all contents are summed
	 * into the FrameCount field. imageFiles must be non-null.
	 */
	public static byte[] CreateMessageConvertToPDF(String orgHostName, String hostName, String iPAddress, UUID requestGuid, int languageLCID, long orgProcessId, ISqlInstance instance, User user, ArrayList<ListImageFile> imageFiles) {

		ArrayList<byte[]> frameList = new ArrayList<byte[]>();

		int length = 0, frameCount = 0;

		// The first pass serializes and measures every frame, so the buffer can be sized before
		// the header is written.
		for (int frameNumber = 0; frameNumber < imageFiles.size(); frameNumber++) {
			
    		ListImageFile imageFile = imageFiles.get(frameNumber);
    		String fileName = imageFile.getPath();
	        
	        IContent content = new Content(fileName);
	        content.setFrameAngle(0, imageFile.getAngle());
	        
	        byte[] frameByte = content.toBytes();
	        frameList.add(frameByte);
	        length += frameByte.length;
	        frameCount += content.getFrameCount();
		}

		byte[] messageBytes, messsageReturn, candidateInstanceCode = instance.getGo2GetInstanceCode();
		
		Charset cs = Charset.forName("Unicode");
		byte[] hostNameByteArray = RemoveUnicodeBOM(hostName.getBytes(cs));
		byte[] iPByteArray = RemoveUnicodeBOM(iPAddress.getBytes(cs));
		byte[] orgHostNameByteArray = RemoveUnicodeBOM(orgHostName.getBytes(cs));
		byte[] userNameArray = RemoveUnicodeBOM(user.getUserAlias().getBytes(cs));
		byte[] passwordArray = RemoveUnicodeBOM(user.getPassword().getBytes(cs));
		byte[] connectionStringArray = RemoveUnicodeBOM(instance.getConnectionString(SqlConnectionProtocol.Tcp).getBytes(cs));
		
		messsageReturn = new byte[MessageHeaderSize() + (candidateInstanceCode.length + FieldOverhead()) + 
														(hostNameByteArray.length + FieldOverhead()) +
														(iPByteArray.length + FieldOverhead()) +
														(orgHostNameByteArray.length + FieldOverhead()) +
														(LongSIZE + FieldOverhead()) + 
														(IntegerSIZE + FieldOverhead()) +
														(userNameArray.length + FieldOverhead()) +
														(passwordArray.length + FieldOverhead()) +
														(connectionStringArray.length + FieldOverhead()) + 
														(IntegerSIZE + FieldOverhead()) +
														length];

		// The payload length is computed as soon as the array exists, because the header written
		// next stores it.
		int payloadLength = messsageReturn.length - MessageOverheadTVIP();

		int startPosition = 0;
		int[] index = new int[] { startPosition };

		SetMessageHeader((byte) 1, MessageType.ConvertToPDF.getValue(), 0, payloadLength, requestGuid, languageLCID, messsageReturn, index);

		AddFieldValueBytes(FieldType.DbInstanceCode.getValue(), candidateInstanceCode, messsageReturn, index);
		AddFieldValueBytes(FieldType.HostName.getValue(), hostNameByteArray, messsageReturn, index);
		AddFieldValueBytes(FieldType.IpAddress.getValue(), iPByteArray, messsageReturn, index);
		AddFieldValueBytes(FieldType.OrgHostName.getValue(), orgHostNameByteArray, messsageReturn, index);
		AddFieldValueUInt64(FieldType.OrgProcessId.getValue(), orgProcessId, messsageReturn, index);
		AddFieldValueUInt32(FieldType.UserId.getValue(), user.getUserId(), messsageReturn, index);
		AddFieldValueBytes(FieldType.UserName.getValue(), userNameArray, messsageReturn, index);
		AddFieldValueBytes(FieldType.Password.getValue(), passwordArray, messsageReturn, index);
		AddFieldValueBytes(FieldType.ConnectionString.getValue(), connectionStringArray, messsageReturn, index);
		AddFieldValueUInt32(FieldType.FrameCount.getValue(), frameCount, messsageReturn, index);

		// The frame bytes follow the FrameCount field in list order, with no extra framing.
		for (int frameNumber = 0; frameNumber < frameList.size(); frameNumber++) {
			byte[] b = frameList.get(frameNumber);
			System.arraycopy(b, 0, messsageReturn, index[0], b.length);
			index[0] += b.length;
		}

		try {
			VerifyMessagePayloadLength(messsageReturn);
			messageBytes = messsageReturn;
		} catch (Exception e) {
			messageBytes = null;
		}
		return messageBytes;
	}	

	/**
	 * Writes the UUID's least significant 64 bits as little-endian bytes, then the most
	 * significant 64 bits the same way, giving the whole 128-bit value in little-endian order. For
	 * example, 00112233-4455-6677-8899-aabbccddeeff becomes ff ee dd cc bb aa 99 88 77 66 55 44 33
	 * 22 11 00. GetFieldGuid reverses this.
	 */
	public static byte[] UUID2ByteArray(UUID InUUID) {
		byte[] OutVar = new byte[GuidSIZE];
		String s = InUUID.toString().trim();
		long Lo = InUUID.getLeastSignificantBits();
		int ndx = 0;

		// The mask keeps one byte, and the shift moves it to the bottom. The +256 followed by &
		// 0xFF leaves the value unchanged, so each line yields the byte itself.
		OutVar[ndx++] = (byte) (((Lo & 0x00000000000000FFL)) + 256 & 0xFF);
		OutVar[ndx++] = (byte) (((Lo & 0x000000000000FF00L) >> 8) + 256 & 0xFF);
		OutVar[ndx++] = (byte) (((Lo & 0x0000000000FF0000L) >> 16) + 256 & 0xFF);
		OutVar[ndx++] = (byte) (((Lo & 0x00000000FF000000L) >> 24) + 256 & 0xFF);
		OutVar[ndx++] = (byte) (((Lo & 0x000000FF00000000L) >> 32) + 256 & 0xFF);
		OutVar[ndx++] = (byte) (((Lo & 0x0000FF0000000000L) >> 40) + 256 & 0xFF);
		OutVar[ndx++] = (byte) (((Lo & 0x00FF000000000000L) >> 48) + 256 & 0xFF);
		OutVar[ndx++] = (byte) (((Lo & 0xFF00000000000000L) >> 56) + 256 & 0xFF);

		long Hi = InUUID.getMostSignificantBits();
		OutVar[ndx++] = (byte) (((Hi & 0x00000000000000FFL)) + 256 & 0xFF);
		OutVar[ndx++] = (byte) (((Hi & 0x000000000000FF00L) >> 8) + 256 & 0xFF);
		OutVar[ndx++] = (byte) (((Hi & 0x0000000000FF0000L) >> 16) + 256 & 0xFF);
		OutVar[ndx++] = (byte) (((Hi & 0x00000000FF000000L) >> 24) + 256 & 0xFF);
		OutVar[ndx++] = (byte) (((Hi & 0x000000FF00000000L) >> 32) + 256 & 0xFF);
		OutVar[ndx++] = (byte) (((Hi & 0x0000FF0000000000L) >> 40) + 256 & 0xFF);
		OutVar[ndx++] = (byte) (((Hi & 0x00FF000000000000L) >> 48) + 256 & 0xFF);
		OutVar[ndx++] = (byte) (((Hi & 0xFF00000000000000L) >> 56) + 256 & 0xFF);
		return OutVar;
	}

	/**
	 * Builds a message made only of the 72-byte header, so its payload length is 60. The caller
	 * supplies the raw type code as an int, not a MessageType.
	 */
	public static synchronized byte[] CreateMessageSimple(byte version, int messageType, int testId, UUID requestGuid, int languageLCID) {

		byte[] m = new byte[MessageHeaderSize()];
		int startPosition = 0;
		int[] idx = new int[] { startPosition };
		SetMessageHeader(version, messageType, testId, m.length - MessageOverheadTVIP(), requestGuid, languageLCID, m, idx);
		try {
			VerifyMessagePayloadLength(m);
		} catch (Exception e) {
			m = null;
		}
		return m;
	}

	/**
	 * Writes the 72-byte header from index[0], which should be 0 on entry: preamble, version, type
	 * and payload length, then the MessageNumber, TestId, RequestGuid and LanguageLCID fields. The
	 * payload length must already be known, so callers size the whole array before calling.
	 * index[0] is left at the first body byte.
	 */
	public static void SetMessageHeader(byte version, int messageTypeToSend, int testId, int payloadLengthToSend, UUID requestGuid, int languageLCID, byte[] message, int[] index) {

		// Each preamble character is cast to one byte, giving three bytes for "G2G".
		for (int i = 0; i < _protocolId.length(); i++) {
			message[index[0]++] = (byte) _protocolId.toCharArray()[i];
		}

		message[index[0]++] = version;
		AddMessageIdPayloadLength(messageTypeToSend, payloadLengthToSend, message, index);

		// The counter is incremented before it is written, so the numbers in successive headers
		// are 1, 2, 3 and so on.
		_messageNumber++;
		AddFieldValueUInt32(FieldType.MessageNumber.getValue(), _messageNumber, message, index);
		AddFieldValueUInt32(FieldType.TestId.getValue(), testId, message, index);
		// The request GUID must be non-null, because UUID2ByteArray reads its bits.
		AddFieldValueGuid(FieldType.RequestGuid.getValue(), requestGuid, message, index);
		AddFieldValueUInt32(FieldType.LanguageLCID.getValue(), languageLCID, message, index);
	}

	/**
	 * Accepts a message only when its length equals the stored payload length plus the 12-byte
	 * block. A buffer sized for fields that were never written still passes, since every builder
	 * derives the stored length from the array size.
	 */
	public static void VerifyMessagePayloadLength(byte[] message) throws Exception {

		int payloadLengthFromMessage = 0;
		int startPosition = 4;
		if (message.length < MessageOverheadTVIP()) {
			throw new Exception("Invalid Message Payload");
		}
		startPosition = MessagePayloadLengthPosition();
		// Reads the four bytes at offset 8 as a little-endian int. Adding 256 and masking turns
		// each signed Java byte into 0 to 255 before shifting.
		payloadLengthFromMessage = (int) (((message[startPosition++] + 256) & 0xFF) + (((message[startPosition++] + 256) & 0xFF) << 8) + (((message[startPosition++] + 256) & 0xFF) << 16) + (((message[startPosition++] + 256) & 0xFF) << 24));
		if (message.length != payloadLengthFromMessage + MessageOverheadTVIP()) {
			throw new Exception("Invalid Message Payload");
		}
	}

	/**
	 * Same check for a group block: the total length must equal the value at offset 4 plus the
	 * 8-byte group header. An array shorter than 8 bytes is rejected first.
	 */
	public static void VerifyGroupPayloadLength(byte[] message) throws Exception {

		int payloadLengthFromMessage = 0;
		int startPosition = 4;
		if (message.length < FieldOverhead()) {
			throw new Exception("Invalid Group Payload");
		}
		startPosition = GroupPayloadLengthPosition();
		payloadLengthFromMessage = (int) (((message[startPosition++] + 256) & 0xFF) + (((message[startPosition++] + 256) & 0xFF) << 8) + (((message[startPosition++] + 256) & 0xFF) << 16) + (((message[startPosition++] + 256) & 0xFF) << 24));
		if (message.length != payloadLengthFromMessage + FieldOverhead()) {
			throw new Exception("Invalid Group Payload");
		}
	}

	/**
	 * Writes the type and then the payload length, each as four little-endian bytes. For example,
	 * type 5 with payload 100 becomes 05 00 00 00 64 00 00 00.
	 */
	public static void AddMessageIdPayloadLength(int messageTypeToSend, int payloadLengthToSend, byte[] message, int[] index) {
		message[index[0]++] = (byte) (((messageTypeToSend & 0x000000FF)) + 256 & 0xFF);
		message[index[0]++] = (byte) (((messageTypeToSend & 0x0000FF00) >> 8) + 256 & 0xFF);
		message[index[0]++] = (byte) (((messageTypeToSend & 0x00FF0000) >> 16) + 256 & 0xFF);
		message[index[0]++] = (byte) (((messageTypeToSend & 0xFF000000) >> 24) + 256 & 0xFF);

		message[index[0]++] = (byte) (((payloadLengthToSend & 0x000000FF)) + 256 & 0xFF);
		message[index[0]++] = (byte) (((payloadLengthToSend & 0x0000FF00) >> 8) + 256 & 0xFF);
		message[index[0]++] = (byte) (((payloadLengthToSend & 0x00FF0000) >> 16) + 256 & 0xFF);
		message[index[0]++] = (byte) (((payloadLengthToSend & 0xFF000000) >> 24) + 256 & 0xFF);
	}

	// Field Writing methods

	public static void AddFieldValueByte(int fieldId, byte fieldValue, byte[] message, int[] index) {
		// A one-byte field occupies 9 bytes: a 4-byte id, a 4-byte length of 1, and the value.
		int fieldSize = 1;

		message[index[0]++] = (byte) (((fieldId & 0x000000FF)) + 256 & 0xFF);
		message[index[0]++] = (byte) (((fieldId & 0x0000FF00) >> 8) + 256 & 0xFF);
		message[index[0]++] = (byte) (((fieldId & 0x00FF0000) >> 16) + 256 & 0xFF);
		message[index[0]++] = (byte) (((fieldId & 0xFF000000) >> 24) + 256 & 0xFF);

		message[index[0]++] = (byte) (((fieldSize & 0x000000FF)) + 256 & 0xFF);
		message[index[0]++] = (byte) (((fieldSize & 0x0000FF00) >> 8) + 256 & 0xFF);
		message[index[0]++] = (byte) (((fieldSize & 0x00FF0000) >> 16) + 256 & 0xFF);
		message[index[0]++] = (byte) (((fieldSize & 0xFF000000) >> 24) + 256 & 0xFF);

		message[index[0]++] = (byte) (((fieldValue & 0x000000FF)) + 256 & 0xFF);
	}

	/**
	 * Writes 12 bytes: the id, the length 4, then the value in little-endian order. For example,
	 * id 3 with value 1000 gives 03 00 00 00 04 00 00 00 E8 03 00 00. Negative ints are sent as
	 * their two's-complement bits.
	 */
	public static void AddFieldValueUInt32(int fieldId, int fieldValue, byte[] message, int[] index) {
		int fieldSize = 4;

		message[index[0]++] = (byte) (((fieldId & 0x000000FF)) + 256 & 0xFF);
		message[index[0]++] = (byte) (((fieldId & 0x0000FF00) >> 8) + 256 & 0xFF);
		message[index[0]++] = (byte) (((fieldId & 0x00FF0000) >> 16) + 256 & 0xFF);
		message[index[0]++] = (byte) (((fieldId & 0xFF000000) >> 24) + 256 & 0xFF);

		message[index[0]++] = (byte) (((fieldSize & 0x000000FF)) + 256 & 0xFF);
		message[index[0]++] = (byte) (((fieldSize & 0x0000FF00) >> 8) + 256 & 0xFF);
		message[index[0]++] = (byte) (((fieldSize & 0x00FF0000) >> 16) + 256 & 0xFF);
		message[index[0]++] = (byte) (((fieldSize & 0xFF000000) >> 24) + 256 & 0xFF);

		message[index[0]++] = (byte) (((fieldValue & 0x000000FF)) + 256 & 0xFF);
		message[index[0]++] = (byte) (((fieldValue & 0x0000FF00) >> 8) + 256 & 0xFF);
		message[index[0]++] = (byte) (((fieldValue & 0x00FF0000) >> 16) + 256 & 0xFF);
		message[index[0]++] = (byte) (((fieldValue & 0xFF000000) >> 24) + 256 & 0xFF);
	}

	/**
	 * Writes 16 bytes: the id, the length 8, then the value in eight little-endian bytes. The
	 * boxed Long parameter must be non-null, because it is unboxed in the masking expressions.
	 */
	public static void AddFieldValueUInt64(int fieldId, Long fieldValue, byte[] message, int[] index) {
		int fieldSize = 8;

		message[index[0]++] = (byte) (((fieldId & 0x000000FF)) + 256 & 0xFF);
		message[index[0]++] = (byte) (((fieldId & 0x0000FF00) >> 8) + 256 & 0xFF);
		message[index[0]++] = (byte) (((fieldId & 0x00FF0000) >> 16) + 256 & 0xFF);
		message[index[0]++] = (byte) (((fieldId & 0xFF000000) >> 24) + 256 & 0xFF);

		message[index[0]++] = (byte) (((fieldSize & 0x000000FF)) + 256 & 0xFF);
		message[index[0]++] = (byte) (((fieldSize & 0x0000FF00) >> 8) + 256 & 0xFF);
		message[index[0]++] = (byte) (((fieldSize & 0x00FF0000) >> 16) + 256 & 0xFF);
		message[index[0]++] = (byte) (((fieldSize & 0xFF000000) >> 24) + 256 & 0xFF);

		message[index[0]++] = (byte) (((fieldValue & 0x00000000000000FFL)) + 256L & 0xFF);
		message[index[0]++] = (byte) (((fieldValue & 0x000000000000FF00L) >> 8) + 256L & 0xFF);
		message[index[0]++] = (byte) (((fieldValue & 0x0000000000FF0000L) >> 16) + 256L & 0xFF);
		message[index[0]++] = (byte) (((fieldValue & 0x00000000FF000000L) >> 24) + 256L & 0xFF);
		message[index[0]++] = (byte) (((fieldValue & 0x000000FF00000000L) >> 32) + 256L & 0xFF);
		message[index[0]++] = (byte) (((fieldValue & 0x0000FF0000000000L) >> 40) + 256L & 0xFF);
		message[index[0]++] = (byte) (((fieldValue & 0x00FF000000000000L) >> 48) + 256L & 0xFF);
		message[index[0]++] = (byte) (((fieldValue & 0xFF00000000000000L) >> 56) + 256L & 0xFF);
	}

	/**
	 * Writes 24 bytes: the id, the length 16, then UUID2ByteArray's little-endian encoding of the
	 * value.
	 */
	public static void AddFieldValueGuid(int fieldId, UUID fieldValue, byte[] message, int[] index) {
		int fieldSize = GuidSIZE;

		message[index[0]++] = (byte) (((fieldId & 0x000000FF)) + 256 & 0xFF);
		message[index[0]++] = (byte) (((fieldId & 0x0000FF00) >> 8) + 256 & 0xFF);
		message[index[0]++] = (byte) (((fieldId & 0x00FF0000) >> 16) + 256 & 0xFF);
		message[index[0]++] = (byte) (((fieldId & 0xFF000000) >> 24) + 256 & 0xFF);

		message[index[0]++] = (byte) (((fieldSize & 0x000000FF)) + 256 & 0xFF);
		message[index[0]++] = (byte) (((fieldSize & 0x0000FF00) >> 8) + 256 & 0xFF);
		message[index[0]++] = (byte) (((fieldSize & 0x00FF0000) >> 16) + 256 & 0xFF);
		message[index[0]++] = (byte) (((fieldSize & 0xFF000000) >> 24) + 256 & 0xFF);

		byte[] a = UUID2ByteArray(fieldValue);
		System.arraycopy(a, 0, message, index[0], a.length);
		index[0] += a.length;
	}

	/**
	 * Writes the id, the array length, then the bytes themselves, so the field takes 8 plus the
	 * value length. A zero-length array produces an 8-byte field with no value. A null array fails
	 * when its length is read.
	 */
	public static void AddFieldValueBytes(int fieldId, byte[] fieldValue, byte[] message, int[] index) {
		message[index[0]++] = (byte) (((fieldId & 0x000000FF)) + 256 & 0xFF);
		message[index[0]++] = (byte) (((fieldId & 0x0000FF00) >> 8) + 256 & 0xFF);
		message[index[0]++] = (byte) (((fieldId & 0x00FF0000) >> 16) + 256 & 0xFF);
		message[index[0]++] = (byte) (((fieldId & 0xFF000000) >> 24) + 256 & 0xFF);

		int fieldSize = fieldValue.length;

		message[index[0]++] = (byte) (((fieldSize & 0x000000FF)) + 256 & 0xFF);
		message[index[0]++] = (byte) (((fieldSize & 0x0000FF00) >> 8) + 256 & 0xFF);
		message[index[0]++] = (byte) (((fieldSize & 0x00FF0000) >> 16) + 256 & 0xFF);
		message[index[0]++] = (byte) (((fieldSize & 0xFF000000) >> 24) + 256 & 0xFF);

		System.arraycopy(fieldValue, 0, message, index[0], fieldSize);
		index[0] += fieldSize;
	}

	/**
	 * -2 and -1 are the signed forms of 0xFE and 0xFF, so this matches a byte-order mark in either
	 * order.
	 */
	public static boolean isBOM(byte b1, byte b2) {
		return (b1 == -2 && b2 == -1) || (b1 == -1 && b2 == -2);
	}

	public static byte[] RemoveUnicodeBOM(byte[] nameByte) {

		// A null array or one shorter than two bytes cannot start with a byte-order mark and is
		// returned as it is.
		if (nameByte == null || nameByte.length < 2) {
			return nameByte;
		}
		else if (isBOM(nameByte[0], nameByte[1])) {
			byte[] newByte = new byte[nameByte.length - 0];
			System.arraycopy(nameByte, 0, newByte, 0, newByte.length);
			nameByte = newByte;
		}

		return nameByte;
	}

	/**
	 * Builds one complete string field as its own array, appends it to fieldList, adds its size to
	 * index[0], and returns its position in the list. A null or empty string adds nothing and
	 * returns 0. Since 0 is also the position of a first entry, the return value alone does not
	 * show whether a field was added.
	 */
	public static int AddFieldStringPre(FieldType fieldType, String fieldValue, ArrayList<byte[]> fieldList, int[] index) {
		byte[] b, c;
		byte[] valueByteArray;
		if (fieldValue == null || fieldValue.isEmpty()) {
			return 0;
		}
		else {
			Charset cs = Charset.forName("Unicode");
			valueByteArray = RemoveUnicodeBOM(fieldValue.getBytes(cs));
			b = new byte[valueByteArray.length + FieldOverhead()];
		}
		
		int fieldId = fieldType.getValue();
		int fieldSize = valueByteArray.length;
		c = b;

		c[0] = (byte) (((fieldId & 0x000000FF)) + 256 & 0xFF);
		c[1] = (byte) (((fieldId & 0x0000FF00) >> 8) + 256 & 0xFF);
		c[2] = (byte) (((fieldId & 0x00FF0000) >> 16) + 256 & 0xFF);
		c[3] = (byte) (((fieldId & 0xFF000000) >> 24) + 256 & 0xFF);

		c[4] = (byte) (((fieldSize & 0x000000FF)) + 256 & 0xFF);
		c[5] = (byte) (((fieldSize & 0x0000FF00) >> 8) + 256 & 0xFF);
		c[6] = (byte) (((fieldSize & 0x00FF0000) >> 16) + 256 & 0xFF);
		c[7] = (byte) (((fieldSize & 0xFF000000) >> 24) + 256 & 0xFF);

		System.arraycopy(valueByteArray, 0, c, FieldOverhead(), valueByteArray.length);
		// index[0] accumulates the byte total of everything added to the list, which is the value
		// later passed to SetFieldLength.
		index[0] += c.length;
		fieldList.add(c);
		return fieldList.size() - 1;
	}

	/**
	 * Produces a 9-byte field, with the id, a length of 1, and 1 or 0, and adds its size to the
	 * running total.
	 */
	public static int AddFieldBoolPre(FieldType fieldType, boolean fieldValue, ArrayList<byte[]> fieldList, int[] index) {
		byte[] b;
		b = new byte[FieldOverhead() + 1];
		int fieldId = fieldType.getValue();
		int fieldSize = 1;

		b[0] = (byte) (((fieldId & 0x000000FF)) + 256 & 0xFF);
		b[1] = (byte) (((fieldId & 0x0000FF00) >> 8) + 256 & 0xFF);
		b[2] = (byte) (((fieldId & 0x00FF0000) >> 16) + 256 & 0xFF);
		b[3] = (byte) (((fieldId & 0xFF000000) >> 24) + 256 & 0xFF);

		b[4] = (byte) (((fieldSize & 0x000000FF)) + 256 & 0xFF);
		b[5] = (byte) (((fieldSize & 0x0000FF00) >> 8) + 256 & 0xFF);
		b[6] = (byte) (((fieldSize & 0x00FF0000) >> 16) + 256 & 0xFF);
		b[7] = (byte) (((fieldSize & 0xFF000000) >> 24) + 256 & 0xFF);

		b[8] = (fieldValue == true ? (byte) 1 : (byte) 0);

		index[0] += b.length;
		fieldList.add(b);
		return fieldList.size() - 1;
	}

	/**
	 * Emits only an 8-byte group header: the group type id, then groupIDContent in the length
	 * slot. That slot can later be overwritten with SetFieldLength once the content size is known.
	 */
	public static int AddGroupFieldPre(FieldType groupType, int groupIDContent, ArrayList<byte[]> fieldList, int[] index) {
		byte[] b = new byte[FieldOverhead()];
		int groupId = groupType.getValue();
		b[0] = (byte) (((groupId & 0x000000FF)) + 256 & 0xFF);
		b[1] = (byte) (((groupId & 0x0000FF00) >> 8) + 256 & 0xFF);
		b[2] = (byte) (((groupId & 0x00FF0000) >> 16) + 256 & 0xFF);
		b[3] = (byte) (((groupId & 0xFF000000) >> 24) + 256 & 0xFF);

		b[4] = (byte) (((groupIDContent & 0x000000FF)) + 256 & 0xFF);
		b[5] = (byte) (((groupIDContent & 0x0000FF00) >> 8) + 256 & 0xFF);
		b[6] = (byte) (((groupIDContent & 0x00FF0000) >> 16) + 256 & 0xFF);
		b[7] = (byte) (((groupIDContent & 0xFF000000) >> 24) + 256 & 0xFF);

		index[0] += b.length;
		fieldList.add(b);
		return fieldList.size() - 1;
	}

	/**
	 *
	 * AddGroupFieldIdPre - Add Field Pre
	 *
	 * @param fieldId The int field id
	 * @param groupId The int group id
	 * @param fieldList The Array list of Byte arrays
	 * @param indexReference reference as an array of size of 1
	 */

	public static int AddGroupFieldIdPre(int fieldId, int groupId, ArrayList<byte[]> fieldList, int[] indexReference) {
		// 4 bytes for the field id, 4 for the group id, 4 more bytes left as zero
		byte[] b = new byte[FieldOverhead() + 4];

		// The id and group id fill the first 8 bytes. The trailing 4 bytes stay zero from the
		// array allocation.
		b[0] = (byte) (((fieldId & 0x000000FF)) + 256 & 0xFF);
		b[1] = (byte) (((fieldId & 0x0000FF00) >> 8) + 256 & 0xFF);
		b[2] = (byte) (((fieldId & 0x00FF0000) >> 16) + 256 & 0xFF);
		b[3] = (byte) (((fieldId & 0xFF000000) >> 24) + 256 & 0xFF);

		b[4] = (byte) (((groupId & 0x000000FF)) + 256 & 0xFF);
		b[5] = (byte) (((groupId & 0x0000FF00) >> 8) + 256 & 0xFF);
		b[6] = (byte) (((groupId & 0x00FF0000) >> 16) + 256 & 0xFF);
		b[7] = (byte) (((groupId & 0xFF000000) >> 24) + 256 & 0xFF);

		// The full 12 bytes, including the zero tail, are added to the running total.
		indexReference[0] += b.length;
		fieldList.add(b);
		return fieldList.size() - 1;
	}

	/**
	 * Produces a 12-byte field with the id, a length of 4, and the value in little-endian order.
	 */
	public static int AddField32Pre(FieldType fieldType, int fieldValue, ArrayList<byte[]> fieldList, int[] index) {
		byte[] b;
		b = new byte[FieldOverhead() + 4];
		int fieldId = fieldType.getValue();
		int fieldSize = 4;

		b[0] = (byte) (((fieldId & 0x000000FF)) + 256 & 0xFF);
		b[1] = (byte) (((fieldId & 0x0000FF00) >> 8) + 256 & 0xFF);
		b[2] = (byte) (((fieldId & 0x00FF0000) >> 16) + 256 & 0xFF);
		b[3] = (byte) (((fieldId & 0xFF000000) >> 24) + 256 & 0xFF);

		b[4] = (byte) (((fieldSize & 0x000000FF)) + 256 & 0xFF);
		b[5] = (byte) (((fieldSize & 0x0000FF00) >> 8) + 256 & 0xFF);
		b[6] = (byte) (((fieldSize & 0x00FF0000) >> 16) + 256 & 0xFF);
		b[7] = (byte) (((fieldSize & 0xFF000000) >> 24) + 256 & 0xFF);

		b[8] = (byte) (((fieldValue & 0x000000FF)) + 256 & 0xFF);
		b[9] = (byte) (((fieldValue & 0x0000FF00) >> 8) + 256 & 0xFF);
		b[10] = (byte) (((fieldValue & 0x00FF0000) >> 16) + 256 & 0xFF);
		b[11] = (byte) (((fieldValue & 0xFF000000) >> 24) + 256 & 0xFF);

		index[0] += b.length;
		fieldList.add(b);
		return fieldList.size() - 1;
	}

	/**
	 * Produces a 16-byte field. The boxed Long must be non-null.
	 */
	public static int AddField64Pre(FieldType fieldType, Long fieldValue, ArrayList<byte[]> fieldList, int[] index) {
		byte[] b;
		b = new byte[FieldOverhead() + 8]; // 64 bits = 8 bytes
		int fieldId = fieldType.getValue();
		int fieldSize = 8;

		b[0] = (byte) (((fieldId & 0x000000FF)) + 256 & 0xFF);
		b[1] = (byte) (((fieldId & 0x0000FF00) >> 8) + 256 & 0xFF);
		b[2] = (byte) (((fieldId & 0x00FF0000) >> 16) + 256 & 0xFF);
		b[3] = (byte) (((fieldId & 0xFF000000) >> 24) + 256 & 0xFF);

		b[4] = (byte) (((fieldSize & 0x000000FF)) + 256 & 0xFF);
		b[5] = (byte) (((fieldSize & 0x0000FF00) >> 8) + 256 & 0xFF);
		b[6] = (byte) (((fieldSize & 0x00FF0000) >> 16) + 256 & 0xFF);
		b[7] = (byte) (((fieldSize & 0xFF000000) >> 24) + 256 & 0xFF);

		b[8] = (byte) (((fieldValue & 0x00000000000000FFL)) + 256L & 0xFF);
		b[9] = (byte) (((fieldValue & 0x000000000000FF00L) >> 8) + 256L & 0xFF);
		b[10] = (byte) (((fieldValue & 0x0000000000FF0000L) >> 16) + 256L & 0xFF);
		b[11] = (byte) (((fieldValue & 0x00000000FF000000L) >> 24) + 256L & 0xFF);
		b[12] = (byte) (((fieldValue & 0x000000FF00000000L) >> 32) + 256L & 0xFF);
		b[13] = (byte) (((fieldValue & 0x0000FF0000000000L) >> 40) + 256L & 0xFF);
		b[14] = (byte) (((fieldValue & 0x00FF000000000000L) >> 48) + 256L & 0xFF);
		b[15] = (byte) (((fieldValue & 0xFF00000000000000L) >> 56) + 256L & 0xFF);

		index[0] += b.length;
		fieldList.add(b);
		return fieldList.size() - 1;
	}

	/**
	 * Copies the value after an 8-byte header, so the entry is 8 plus the value length. The value
	 * array must be non-null.
	 */
	public static int AddFieldBytesPre(FieldType fieldType, byte[] fieldValue, ArrayList<byte[]> fieldList, int[] index) {
		int fieldId = fieldType.getValue();
		int fieldSize = fieldValue.length;
		byte[] b = new byte[fieldValue.length + FieldOverhead()];

		b[0] = (byte) (((fieldId & 0x000000FF)) + 256 & 0xFF);
		b[1] = (byte) (((fieldId & 0x0000FF00) >> 8) + 256 & 0xFF);
		b[2] = (byte) (((fieldId & 0x00FF0000) >> 16) + 256 & 0xFF);
		b[3] = (byte) (((fieldId & 0xFF000000) >> 24) + 256 & 0xFF);
		b[4] = (byte) (((fieldSize & 0x000000FF)) + 256 & 0xFF);
		b[5] = (byte) (((fieldSize & 0x0000FF00) >> 8) + 256 & 0xFF);
		b[6] = (byte) (((fieldSize & 0x00FF0000) >> 16) + 256 & 0xFF);
		b[7] = (byte) (((fieldSize & 0xFF000000) >> 24) + 256 & 0xFF);
		System.arraycopy(fieldValue, 0, b, FieldOverhead(), fieldValue.length);
		index[0] += b.length;
		fieldList.add(b);
		return fieldList.size() - 1;
	}

	/**
	 * The GUID is encoded with UUID2ByteArray, so the entry is 8 + 16 = 24 bytes.
	 */
	public static int AddFieldGuidPre(FieldType fieldType, UUID fieldValue, ArrayList<byte[]> fieldList, int[] index) {
		byte[] a, b;
		a = UUID2ByteArray(fieldValue);
		b = new byte[a.length + FieldOverhead()];
		int fieldId = fieldType.getValue();
		int fieldSize = a.length;

		b[0] = (byte) (((fieldId & 0x000000FF)) + 256 & 0xFF);
		b[1] = (byte) (((fieldId & 0x0000FF00) >> 8) + 256 & 0xFF);
		b[2] = (byte) (((fieldId & 0x00FF0000) >> 16) + 256 & 0xFF);
		b[3] = (byte) (((fieldId & 0xFF000000) >> 24) + 256 & 0xFF);

		b[4] = (byte) (((fieldSize & 0x000000FF)) + 256 & 0xFF);
		b[5] = (byte) (((fieldSize & 0x0000FF00) >> 8) + 256 & 0xFF);
		b[6] = (byte) (((fieldSize & 0x00FF0000) >> 16) + 256 & 0xFF);
		b[7] = (byte) (((fieldSize & 0xFF000000) >> 24) + 256 & 0xFF);
		System.arraycopy(a, 0, b, FieldOverhead(), a.length);
		index[0] += b.length;
		fieldList.add(b);
		return fieldList.size() - 1;
	}

	/**
	 * Overwrites bytes 4 to 7, the length slot of a field or group header, with the count in
	 * index[0] in little-endian order. For example, a count of 28 writes 1C 00 00 00.
	 * VerifyGroupPayloadLength expects this value to exclude the group's own 8-byte header.
	 */
	public static void SetFieldLength(byte[] fieldValue, int[] index) {
		int fieldSize = index[0];

		fieldValue[4] = (byte) (((fieldSize & 0x000000FF)) + 256 & 0xFF);
		fieldValue[5] = (byte) (((fieldSize & 0x0000FF00) >> 8) + 256 & 0xFF);
		fieldValue[6] = (byte) (((fieldSize & 0x00FF0000) >> 16) + 256 & 0xFF);
		fieldValue[7] = (byte) (((fieldSize & 0xFF000000) >> 24) + 256 & 0xFF);
	}

	// Field Reading Methods

	public static int GetField32(byte[] message, int[] index) {
		// With fewer than 4 bytes left, it returns 0 without moving the cursor, so a 0 result does
		// not by itself show that the read succeeded.
		int fieldValue = 0;
		if (message.length - index[0] < 4) {
			return fieldValue;
		}
		fieldValue = (int) (((message[index[0]++] + 256) & 0xFF) + (((message[index[0]++] + 256) & 0xFF) << 8) + (((message[index[0]++] + 256) & 0xFF) << 16) + (((message[index[0]++] + 256) & 0xFF) << 24));
		return fieldValue;
	}

	/**
	 * The 64-bit reader works the same way: it returns 0 and leaves the cursor unmoved when fewer
	 * than 8 bytes remain, and otherwise reads eight little-endian bytes.
	 */
	public static long GetField64(byte[] message, int[] index) {
		long fieldValue = 0;
		if (message.length - index[0] < 8) {
			return fieldValue;
		}
		// The bytes are widened with 256L and 0xFFL so the shifts by 32 to 56 happen in long
		// arithmetic, not int.
		fieldValue = ((message[index[0]++] + 256L) & 0xFFL) + (((message[index[0]++] + 256L) & 0xFFL) << 8) + (((message[index[0]++] + 256L) & 0xFFL) << 16) + (((message[index[0]++] + 256L) & 0xFFL) << 24) + (((message[index[0]++] + 256L) & 0xFFL) << 32)
							+ (((message[index[0]++] + 256L) & 0xFFL) << 40) + (((message[index[0]++] + 256L) & 0xFFL) << 48) + (((message[index[0]++] + 256L) & 0xFFL) << 56);
		return fieldValue;
	}

	/**
	 * Maps an id that forValue rejects to FieldType.Unknown instead of throwing.
	 */
	public static FieldType GetFieldType(int fieldId) {
		FieldType fieldType = FieldType.Unknown;
		try {
			fieldType = FieldType.forValue(fieldId);
		} catch (Exception e) {
			fieldType = FieldType.Unknown;
		}
		return fieldType;
	}

	/**
	 * Copies fieldSize bytes at the cursor and advances it by the same amount. Bad sizes throw
	 * IndexOutOfBoundsException before any copy.
	 */
	public static byte[] GetFieldBytes(byte[] message, int fieldSize, int[] index) {
		checkFieldBounds(message, fieldSize, index);
		byte[] fieldBytes = new byte[fieldSize];
		System.arraycopy(message, index[0], fieldBytes, 0, fieldSize);
		index[0] += fieldSize;
		return fieldBytes;
	}

	private static void checkFieldBounds(byte[] message, int fieldSize, int[] index) {
		// The condition fieldSize > length - index is used instead of index + fieldSize > length,
		// so a huge fieldSize cannot overflow int and slip past the check.
		if (fieldSize < 0 || index[0] < 0 || index[0] > message.length || fieldSize > message.length - index[0]) {
			throw new IndexOutOfBoundsException("Invalid field size: " + fieldSize);
		}
	}

	public static int FieldOverhead() {
		// Every field header is a 4-byte id followed by a 4-byte length.
		return 8;
	}

	public static int MessageOverheadTVIP() {
		// The fixed block is 3 preamble bytes, 1 version byte, a 4-byte type and a 4-byte payload
		// length.
		return 12;
	}

	public static int MessageHeaderSize() {
		// G2G Preamble + 1 byte version + 4 byte Message Type
		// + 4 byte Payload Length that ends at 12 bytes.
		// Message Number field + Test Id field + Request GUID field
		// + LanguageLCID field = 72 bytes.
		return 72;
	}

	public static int GroupPayloadLengthPosition() {
		// In a group block, the length follows the 4-byte group id.
		return 4;
	}

	public static int MessagePayloadLengthPosition() {
		// The payload length follows the 3 preamble bytes, the version byte and the 4-byte type.
		return 8;
	}

	/**
	 * Reads a field header at startPosition without moving the caller's cursor, since the int is
	 * passed by value. It returns the field id and puts the length in fieldLength0[0]. With fewer
	 * than 8 bytes left, it returns 0 and leaves fieldLength0 untouched.
	 */
	public static int PeekFieldLength(byte[] message, int startPosition, int messageLen, int[] fieldLength0) {
		int fieldId = 0, fieldLength = 0;

		if (messageLen - startPosition < FieldOverhead()) {
			return 0;
		}
		fieldId = (int) (((message[startPosition++] + 256) & 0xFF) + (((message[startPosition++] + 256) & 0xFF) << 8) + (((message[startPosition++] + 256) & 0xFF) << 16) + (((message[startPosition++] + 256) & 0xFF) << 24));

		fieldLength = (int) (((message[startPosition++] + 256) & 0xFF) + (((message[startPosition++] + 256) & 0xFF) << 8) + (((message[startPosition++] + 256) & 0xFF) << 16) + (((message[startPosition++] + 256) & 0xFF) << 24));
		fieldLength0[0] = fieldLength;
		return fieldId;
	}

	/**
	 * Returns Unknown when fewer than 12 bytes remain and NotAMessage when the three preamble
	 * bytes differ. Otherwise it stores the payload length in messageLength[0] and maps the type
	 * code to a MessageType, with unrecognized codes becoming Unknown.
	 */
	public static MessageType PeekMessageType(byte[] message, int startPosition, int messageSize, int[] messageLength) {
		MessageType messageType = MessageType.Unknown;
		int messageLengthValue = 0;
		int messageTypeValue = 0;
		if (messageSize - startPosition < MessageOverheadTVIP()) {
			return messageType;
		}
		char[] p = _protocolId.toCharArray();

		if (message[startPosition++] != (byte) p[0]) {
			return MessageType.NotAMessage;
		}
		else if (message[startPosition++] != (byte) p[1]) {
			return MessageType.NotAMessage;
		}
		else if (message[startPosition++] != (byte) p[2]) {
			return MessageType.NotAMessage;
		}

		// The version is read only to step over it.
		byte version = message[startPosition++];

		messageTypeValue = (int) (((message[startPosition++] + 256) & 0xFF) + (((message[startPosition++] + 256) & 0xFF) << 8) + (((message[startPosition++] + 256) & 0xFF) << 16) + (((message[startPosition++] + 256) & 0xFF) << 24));

		messageLengthValue = (int) (((message[startPosition++] + 256) & 0xFF) + (((message[startPosition++] + 256) & 0xFF) << 8) + (((message[startPosition++] + 256) & 0xFF) << 16) + (((message[startPosition++] + 256) & 0xFF) << 24));
		messageLength[0] = messageLengthValue;

		try {
			messageType = MessageType.forValue(messageTypeValue);
		} catch (Exception e) {
			messageType = MessageType.Unknown;
		}
		return messageType;
	}

	/**
	 * Rebuilds a UUID from the little-endian bytes that UUID2ByteArray writes, by printing them
	 * from last to first as hex and parsing the result. A 16-byte field gives the standard
	 * 8-4-4-4-12 form, and the cursor advances by fieldSize.
	 */
	public static UUID GetFieldGuid(byte[] message, int fieldSize, int[] index) {
		UUID guid;
		checkFieldBounds(message, fieldSize, index);
		byte[] guidByteArray = new byte[fieldSize];

		System.arraycopy(message, index[0], guidByteArray, 0, fieldSize);

		StringBuilder sb = new StringBuilder();
		// Walking i from 15 down to 0 prints the most significant byte first. A dash is added
		// after bytes 12, 10, 8 and 6, which splits the 32 hex digits into groups of 8, 4, 4, 4
		// and 12.
		for (int i = guidByteArray.length; --i >= 0;) {
			sb.append(String.format("%02x", (guidByteArray[i] + 256) & 0xFF));
			if (i == 6 || i == 8 || i == 10 || i == 12) {
				sb.append("-");
			}
		}
		String guidAsHex = sb.toString();
		guid = UUID.fromString(guidAsHex);

		index[0] += fieldSize;
		return guid;
	}

	/**
	 * Convenience overload that takes the length from the one-element array PeekFieldLength fills.
	 */
	public static String GetFieldString(byte[] message, int[] fieldLength0, int[] index) {
		return GetFieldString(message, fieldLength0[0], index);
	}

	/**
	 * Decodes a string field. When the value does not start with a byte-order mark, it adds one
	 * matching the platform's native order, so the decoder reads the bytes in that order. The
	 * cursor advances by the field length only, not by any added mark. A zero-length field gives
	 * an empty string.
	 */
	public static String GetFieldString(byte[] message, int fieldLength0, int[] index) {
		boolean bom = false;
		int fieldLength = fieldLength0;
		checkFieldBounds(message, fieldLength, index);
		Charset cs = Charset.forName("Unicode");
		// A one-byte field is too short to hold a mark, so it is always given one.
		if (fieldLength > 1) {
			bom = isBOM(message[index[0]], message[index[0] + 1]);
		}
		byte[] fieldBytes = new byte[(bom == true ? 0 : 2) + fieldLength];

		ByteOrder byteOrder = ByteOrder.nativeOrder();
		System.arraycopy(message, index[0], fieldBytes, (bom == true ? 0 : 2), fieldLength);
		if (bom == false) {
			// Big-endian platforms get FE FF and little-endian ones FF FE. For example, on a
			// little-endian platform the value bytes 41 00 become FF FE 41 00 and decode as "A".
			if (ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN)) {
				fieldBytes[0] = (byte) 0xfe;
				fieldBytes[1] = (byte) 0xff;
			}
			else {
				fieldBytes[0] = (byte) 0xff;
				fieldBytes[1] = (byte) 0xfe;
			}
		}
		String fieldString = new String(fieldBytes, cs);
		index[0] += fieldLength;
		return fieldString;
	}

	/**
	 * Reads one byte and treats any nonzero value as true. The cursor moves by exactly one byte
	 * whatever fieldSize says, and when fewer than fieldSize bytes remain, it returns false
	 * without moving.
	 */
	public static boolean GetFieldBool(byte[] message, int fieldSize, int[] index) {
		boolean fieldValue = false;
		if (message.length - index[0] < fieldSize) {
			return fieldValue;
		}
		fieldValue = (message[index[0]++] == 0 ? false : true);
		return fieldValue;
	}

	/**
	 * Picks the message class by type. Host, instance and partition notices are kept as payload
	 * blobs, replies get their reply class, and any type not listed falls back to the base G2GMessage.
	 */
	public static G2GMessage CreateMessageFromData(MessageType messageType, byte[] data) {
		// Quit and Ack map to the base class, Error and HeartBeat to their own classes, and each
		// listed reply type to its reply class. The host, SQL instance and partition notices
		// become payload blobs.
		switch (messageType) {
			case Quit:
				return new G2GMessage(data);
			case Ack:
				return new G2GMessage(data);
			case Error:
				return new G2GMessageError(data);
			case HostIsUp:
				return new G2GMessagePayloadBlob(data);
			case MobileHostIsUp:
				return new G2GMessagePayloadBlob(data);
			case MobileHostIsDown:
				return new G2GMessagePayloadBlob(data);
			case SqlInstanceIsUp:
				return new G2GMessagePayloadBlob(data);
			case SqlInstanceIsDown:
				return new G2GMessagePayloadBlob(data);
			case FilePartitionAdded:
				return new G2GMessagePayloadBlob(data);
			case HostIsDown:
				return new G2GMessagePayloadBlob(data);
			case HeartBeat:
				return new G2GMessageHeartBeat(data);
			case GetHostNamesReply:
				return new G2GMessageGetHostNamesReply(data);
			case GetFoldersReply:
				return new G2GMessageGetFoldersReply(data);
			case CreateFolderReply:
				return new G2GMessageCreateFolderReply(data);
			case GetFolderFileReply:
				return new G2GMessageGetFolderFileReply(data);
			case GetFolderFileChunkReply:
				return new G2GMessageGetFolderFileChunkReply(data);
			case SaveFileToDiskReply:
				return new G2GMessageSaveFileToDiskReply(data);
			case SaveChunkToDiskReply:
				return new G2GMessageSaveChunkToDiskReply(data);
			case SaveFolderFileChunkToDiskReply:
				return new G2GMessageSaveFolderFileChunkToDiskReply(data);
			case GetRoundTripTimeReply:
				return new G2GMessageGetRoundTripTimeReply(data);
			default:
				return new G2GMessage(data);
		}
	}
}
