/*
 * Decodes the reply to a save-file-to-disk request, which carries a whole file's bytes with its
 * target host and path, user id, overwrite flag, and device ids. The constructor continues from
 * the base header at _posBeyond and reads field records, each an 8-byte header followed by a
 * value. Before each value it checks the declared length against what remains and stops at the
 * first overrun. Fixed-size fields are decoded only on an exact length match, and anything else is
 * skipped.
 */
package com.brivetia.skanapp.messagefactory;

public class G2GMessageSaveFileToDiskReply  extends G2GMessage implements IG2GMessageSaveFileToDiskReply {
	private byte[] mInstanceCode;
	private int mUserId;
	private String mFromDeviceID;
	private String  mToDeviceID;
	private String mPath;
	private String mHostName;
	private int mOverWrite;
	private byte[] mFileData;

	public G2GMessageSaveFileToDiskReply(byte[] bytes) {
		super(bytes);
		// Stays all zeros unless a DbInstanceCode field of exactly 24 bytes arrives.
		mInstanceCode = new byte[24];
		int len = bytes.length;
		int[] fieldLen = new int[1];
		int[] fieldPos = new int[1];

		while(_posBeyond < len) {
			fieldLen[0] = 0;
			int fieldId = MessageFactory.PeekFieldLength(bytes, _posBeyond, len, fieldLen);
			// Example: with 6 bytes left the limit is 6 - 8 = -2, so no length passes and parsing
			// ends.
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
			case FileData:
				// The file body is copied at its declared length, so a zero-length FileData yields
				// an empty array.
				mFileData = new byte[fieldLen[0]];
				System.arraycopy(bytes, _posBeyond, mFileData, 0, mFileData.length);
				_posBeyond += fieldLen[0];
				break;
			case Path:
				mPath = MessageFactory.GetFieldString(bytes, fieldLen, fieldPos);
				_posBeyond = fieldPos[0];
				break;
			case UserId:
				if(fieldLen[0]== 4) {
					mUserId = MessageFactory.GetField32(bytes, fieldPos);
					_posBeyond = fieldPos[0];
				}
				else
					_posBeyond += fieldLen[0];
				break;
			case OverWrite:
				// OverWrite is kept as the raw 4-byte integer and is 0 when absent or of another
				// length.
				if(fieldLen[0]== 4) {
					mOverWrite = MessageFactory.GetField32(bytes, fieldPos);
					_posBeyond = fieldPos[0];
				}
				else
					_posBeyond += fieldLen[0];
				break;
			case HostName:
				mHostName = MessageFactory.GetFieldString(bytes, fieldLen, fieldPos);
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
			// Unlisted field types are skipped by length, so extra fields don't stop the parse.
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
	public byte[] getFileData() {
		// Null if the message had no FileData field. Otherwise this is the internal array itself.
		return mFileData;
	}

	@Override
	public int getUserId() {
		return mUserId;
	}

	@Override
	public int getOverWrite() {
		return mOverWrite;
	}

	@Override
	public String getHostName() {
		return mHostName;
	}

	@Override
	public String getPath() {
		return mPath;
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
