/*
 * Parses the fixed header of an incoming binary message, plus a few common fields, and exposes
 * them through getters. The constructor reads the version at byte 3, a little-endian message id at
 * bytes 4 to 7 that also selects the MessageType, and a payload length at bytes 8 to 11. It then
 * walks typed fields until the message number, request GUID, language LCID and test id have all
 * been seen. It leaves _posBeyond at the first unconsumed field, so a subclass constructor can
 * carry on parsing from there.
 */
package com.brivetia.skanapp.messagefactory;

import java.util.UUID;

public class G2GMessage implements IG2GMessage {

	public G2GMessage() {
	}

	@Override
	public boolean isFullyParsed() {
		// A message built with no bytes counts as fully parsed, as does one whose fields have been
		// walked to the end.
		return _data == null || _posBeyond >= _data.length;
	}

	public MessageType GetMessageType(byte[] input) {
		MessageType result = MessageType.Unknown;

		try {
			// Reads bytes 4 to 7 as a little-endian int. Adding 256 and masking with 0xff turns a
			// signed byte such as -1 into 255. Any exception, such as one from an array shorter
			// than 8 bytes, gives Unknown.
			int mt = ((input[4 + 0] + 256) & 0xff) + (((input[4 + 1] + 256) & 0xff) << 8)
					+ (((input[4 + 2] + 256) & 0xff) << 16) + (((input[4 + 3] + 256) & 0xff) << 24);
			result = MessageType.forValue(mt);
		} catch (Exception e) {
			result = MessageType.Unknown;
		}

		return result;
	}

	public G2GMessage(byte[] input) {
		_dataLength = input.length;
		_data = input;
		_posBeyond = 3;

		// Byte 3 is the version; after it, _posBeyond points at the message id.
		_version = input[_posBeyond++];

		_messageId = (input[_posBeyond++] + 256) & 0xff;
		_messageId += ((input[_posBeyond++] + 256) & 0xff) << 8;
		_messageId += ((input[_posBeyond++] + 256) & 0xff) << 16;
		_messageId += ((input[_posBeyond++] + 256) & 0xff) << 24;

		try {
			_messageType = MessageType.forValue(_messageId);
		} catch (Exception e) {
			_messageType = MessageType.Unknown;
			return;
		}

		// Unknown message types stop after the message id, leaving the payload length and all
		// fields unread.
		if (_messageType == null || _messageType == MessageType.Unknown)
			return;

		_payloadLen = (input[_posBeyond++] + 256) & 0xff;
		_payloadLen += ((input[_posBeyond++] + 256) & 0xff) << 8;
		_payloadLen += ((input[_posBeyond++] + 256) & 0xff) << 16;
		_payloadLen += ((input[_posBeyond++] + 256) & 0xff) << 24;

		int[] nFieldLength = new int[1];
		boolean gotAllExpectedFields = false;
		boolean gotMessageNumber = false;
		boolean gotGuid = false;
		boolean gotLanguageLCID = false;
		boolean gotTestId = false;
		// The loop ends early once all four expected fields are seen. Any other known field type
		// in between is skipped by its declared length.
		while ((_posBeyond < input.length) & !gotAllExpectedFields) {

			nFieldLength[0] = 0;

			int nTypeInt32 = MessageFactory.PeekFieldLength(input, _posBeyond, input.length, nFieldLength);
			// A length that does not fit after the 8-byte header marks the whole message Unknown
			// and stops parsing.
			if (nFieldLength[0] < 0 || nFieldLength[0] > input.length - _posBeyond - 8) {
				// if data is too small
				_messageType = MessageType.Unknown;
				return;
			}

			// skip the 8-byte field header
			_posBeyond += 8;

			// switch on the type
			FieldType ft = FieldType.forValue(nTypeInt32);
			if (ft == null) {
				return;
			}

			switch (ft) {
			case MessageNumber:
				_messageNumber = (input[_posBeyond++] + 256) & 0xff;
				_messageNumber += ((input[_posBeyond++] + 256) & 0xff) << 8;
				_messageNumber += ((input[_posBeyond++] + 256) & 0xff) << 16;
				_messageNumber += ((input[_posBeyond++] + 256) & 0xff) << 24;

				gotMessageNumber = true;
				gotAllExpectedFields = gotMessageNumber & gotGuid & gotLanguageLCID & gotTestId;
				break;

			case RequestGuid:
				// The GUID payload is taken as exactly 16 bytes and decoded from its own small
				// array, so the decoder's position starts at 0.
				byte[] guidBytes = new byte[16];
				System.arraycopy(input, _posBeyond, guidBytes, 0, 16);
				_posBeyond += guidBytes.length;
				int[] posInGuid = new int[] { 0 };
				_requestGuid = MessageFactory.GetFieldGuid(guidBytes, guidBytes.length, posInGuid);

				gotGuid = true;
				gotAllExpectedFields = gotMessageNumber & gotGuid & gotLanguageLCID & gotTestId;
				break;

			case LanguageLCID:
				_languageLCID = (input[_posBeyond++] + 256) & 0xff;
				_languageLCID += ((input[_posBeyond++] + 256) & 0xff) << 8;
				_languageLCID += ((input[_posBeyond++] + 256) & 0xff) << 16;
				_languageLCID += ((input[_posBeyond++] + 256) & 0xff) << 24;

				gotLanguageLCID = true;
				gotAllExpectedFields = gotMessageNumber & gotGuid & gotLanguageLCID & gotTestId;
				break;

			case TestId:
				_testId = (input[_posBeyond++] + 256) & 0xff;
				_testId += ((input[_posBeyond++] + 256) & 0xff) << 8;
				_testId += ((input[_posBeyond++] + 256) & 0xff) << 16;
				_testId += ((input[_posBeyond++] + 256) & 0xff) << 24;

				gotTestId = true;
				gotAllExpectedFields = gotMessageNumber & gotGuid & gotLanguageLCID & gotTestId;
				break;

			// A field of type Unknown ends parsing by moving the position to the end of the input.
			case Unknown:
				_posBeyond = input.length;
				break;
				
			default:
				_posBeyond += nFieldLength[0];				
				break;
			}
		}
	}

	@Override
	public byte[] getData() {
		return _data;
	}

	@Override
	public int getDataLength() {
		return _dataLength;
	}

	@Override
	public MessageType getMessageType() {
		return _messageType;
	}

	/**
	 * Maps each message type to whether its replies come as one message or several. Only
	 * GetFolders is Single, and types not listed fall back to Unknown.
	 */
	public MessageReturnType getMessageReturnType() {
		MessageReturnType mrt = MessageReturnType.Unknown;
		switch (_messageType) {
		case Unknown:
			return MessageReturnType.Unknown;

		case Ack:
			return MessageReturnType.Multiple;

		case Quit:
			return MessageReturnType.Multiple;

		case GetFolders:
			return MessageReturnType.Single;
			
		case StopMonitorFolder:
			return MessageReturnType.Multiple;
			
		case StartMonitorFolderAck:
			return MessageReturnType.Multiple;
			
		case StartMonitorFolderReply:
			return MessageReturnType.Multiple;
			
		case StartMonitorFolder:
			return MessageReturnType.Multiple;
			
		case StopMonitorFolderAck:
			return MessageReturnType.Multiple;
			
		}

		return mrt;
	}

	public String getSourceAddressPort() {
		return _sourceAddressPort;
	}

	@Override
	public byte getVersion() {
		return _version;
	}

	public int getMessageId() {
		return _messageId;
	}

	@Override
	public int getMessageNumber() {
		return _messageNumber;
	}
	
	@Override
	public int getTestId() {
		return _testId;
	}

	@Override
	public UUID getRequestGuid() {
		return _requestGuid;
	}

	@Override
	public int getLanguageLCID() {
		return _languageLCID;
	}
	
	private MessageType _messageType;
	private int _dataLength;
	
	private int _testId;
	private UUID _requestGuid;
	private int _languageLCID;
	
	private int _messageNumber;
	private byte[] _data;
	private byte _version;
	private int _messageId;
	private int _payloadLen;
	private String _sourceAddressPort;

	protected int _posBeyond;
}
