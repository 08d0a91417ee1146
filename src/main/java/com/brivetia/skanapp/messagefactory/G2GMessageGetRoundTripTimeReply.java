/*
 * Decodes a received round-trip-time reply from a sequence of field records, each an 8-byte header
 * followed by its value. After the base G2GMessage constructor has run, this constructor reads
 * records from _posBeyond onward. For each record it gets the field id and length from
 * MessageFactory, switches on the field type, and reads or skips the value. The decoded values sit
 * in private fields behind plain getters, and any field that never arrives keeps its Java default.
 */
package com.brivetia.skanapp.messagefactory;

public class G2GMessageGetRoundTripTimeReply extends G2GMessage implements IG2GMessageGetRoundTripTimeReply {
	private byte[] mInstanceCode;
	private int mUserId;
	private long mOrgProcessId;
	private String mOrgHostName;
	private String mTimeStampYyyyMmDdHhMmSs;
	private String mPayload;
	private String mFromDeviceID;
	private String  mToDeviceID;
	private String mHostName;

	public G2GMessageGetRoundTripTimeReply(byte[] bytes) {
		super(bytes);
		// Preallocated, so getInstanceCode returns 24 zero bytes when no valid DbInstanceCode
		// field arrives.
		mInstanceCode = new byte[24];
		int len = bytes.length;
		int[] fieldLen = new int[1];
		int[] fieldPos = new int[1];

		// Each pass adds the 8-byte header to _posBeyond before handling the value, so a
		// zero-length field still moves the cursor forward.
		while(_posBeyond < len) {
			fieldLen[0] = 0;
			int fieldId = MessageFactory.PeekFieldLength(bytes, _posBeyond, len, fieldLen);
			// Rejects a length that would run past the buffer once the header is counted, and
			// stops parsing so later fields keep their defaults. Example: len 100 and _posBeyond
			// 40 allow at most 52 value bytes. With fewer than 8 bytes left the limit is negative,
			// so every length fails.
			if(fieldLen[0] < 0 || fieldLen[0] > len - _posBeyond - 8)
				return;

			// skip the 8-byte field header
			_posBeyond += 8;
			fieldPos[0] = _posBeyond;
			FieldType fieldType = FieldType.forValue(fieldId);

			switch(fieldType) {
			case DbInstanceCode:
				if(fieldLen[0]== 24) {
					System.arraycopy(bytes, _posBeyond, mInstanceCode, 0, mInstanceCode.length);
				}
				_posBeyond += fieldLen[0];
				break;
			case UserId:
				// Fixed-width integers are decoded only on an exact length match (4 here, 8 for
				// OrgProcessId). Any other length is skipped and the field stays 0.
				if(fieldLen[0]== 4) {
					mUserId = MessageFactory.GetField32(bytes, fieldPos);
					// The cursor is taken back from fieldPos[0], where the reader leaves it after
					// the value.
					_posBeyond = fieldPos[0];
				}
				else
					_posBeyond += fieldLen[0];
				break;
			case OrgProcessId:
				if(fieldLen[0]== 8) {
					mOrgProcessId = MessageFactory.GetField64(bytes, fieldPos);
					_posBeyond = fieldPos[0];
				}
				else
					_posBeyond += fieldLen[0];
				break;
			case OrgHostName:
				// A repeated string field overwrites the earlier value.
				mOrgHostName = MessageFactory.GetFieldString(bytes, fieldLen, fieldPos);
				_posBeyond = fieldPos[0];
				break;
			case TimeStamp:
				mTimeStampYyyyMmDdHhMmSs = MessageFactory.GetFieldString(bytes, fieldLen, fieldPos);
				_posBeyond = fieldPos[0];
				break;
			case Payload:
				mPayload  = MessageFactory.GetFieldString(bytes, fieldLen, fieldPos);
				_posBeyond = fieldPos[0];
				break;
			case HostName:
				mHostName  = MessageFactory.GetFieldString(bytes, fieldLen, fieldPos);
				_posBeyond = fieldPos[0];
				break;
			case FromDeviceID:
				mFromDeviceID = MessageFactory.GetFieldString(bytes, fieldLen, fieldPos);
				_posBeyond = fieldPos[0];
				break;
			case ToDeviceID:
				mToDeviceID = MessageFactory.GetFieldString(bytes, fieldLen, fieldPos);
				_posBeyond = fieldPos[0];
				break;
			// Unrecognised field types are skipped by their declared length, so a reply that
			// carries other fields still parses.
			default:
				_posBeyond += fieldLen[0];
			}
		}
	}

	@Override
	public byte[] getInstanceCode() {
		return mInstanceCode;
	}

	@Override
	public int getUserId() {
		return mUserId;
	}

	public String getHostName() {
		return mHostName;
	}
	
	@Override
	public long getOrgProcessId() {
		return mOrgProcessId;
	}
	
	@Override
	public String getOrgHostName() {
		return mOrgHostName;
	}
	
	@Override
	public String getTimeStamp() {
		return mTimeStampYyyyMmDdHhMmSs;
	}
	
	@Override
	public String getPayload() {
		return mPayload;
	}
	@Override
	public String getFromDeviceID() {
		return mFromDeviceID;
	}

	@Override
	public String getToDeviceID() {
		return mToDeviceID;
	}
}
