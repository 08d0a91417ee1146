/*
 * Decodes the reply to a save-chunk-to-disk request by walking its field records. Each record is
 * an 8-byte header followed by a value. The decoded fields are chunk bytes, source and target host
 * and path, user and device ids, and 64-bit file and chunk sizes and positions. The base
 * G2GMessage constructor runs first and leaves _posBeyond where this loop starts reading. Each
 * field is either decoded into its private member or skipped by its declared length. Values appear
 * through getters, and fields not present keep their Java defaults (0, null, or a zeroed instance
 * code).
 */
package com.brivetia.skanapp.messagefactory;

public class G2GMessageSaveChunkToDiskReply extends G2GMessage implements IG2GMessageSaveChunkToDiskReply {
	private byte[] mInstanceCode;
	private int mUserId;
	private long mFileLength;
	private long mChunkLength;
	private long mChunkCount;
	private long mChunkIndex;
	private int mFileNumber;
	private int mTransferId;
	private String mFromDeviceID;
	private String  mToDeviceID;
	private String mSrcPath;
	private String mSrcHostName;
	private String mTrgPath;
	private String mTrgHostName;
	private byte[] mChunkData;

	public G2GMessageSaveChunkToDiskReply(byte[] bytes) {
		super(bytes);
		// Preallocated so getInstanceCode never returns null; its bytes stay zero unless a
		// DbInstanceCode field of exactly 24 bytes arrives.
		mInstanceCode = new byte[24];
		int len = bytes.length;
		int[] fieldLen = new int[1];
		int[] fieldPos = new int[1];

		// The 8-byte header is added before each value is handled, so even a zero-length field
		// moves the cursor and the loop ends.
		while(_posBeyond < len) {
			fieldLen[0] = 0;
			int fieldId = MessageFactory.PeekFieldLength(bytes, _posBeyond, len, fieldLen);
			// Stops parsing when the declared length exceeds the bytes left after the header.
			// Example: len 200 and _posBeyond 190 leave a limit of 2, so a 4-byte field ends the
			// parse and all later fields keep their defaults.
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
			case ChunkData:
				// Copies exactly fieldLen bytes. A zero-length ChunkData gives an empty array, not
				// null, and a later ChunkData field replaces an earlier one.
				mChunkData = new byte[fieldLen[0]];
				System.arraycopy(bytes, _posBeyond, mChunkData, 0, mChunkData.length);
				_posBeyond += fieldLen[0];
				break;
			case SrcPath:
				mSrcPath = MessageFactory.GetFieldString(bytes, fieldLen, fieldPos);
				_posBeyond = fieldPos[0];
				break;
			case TrgPath:
				mTrgPath = MessageFactory.GetFieldString(bytes, fieldLen, fieldPos);
				_posBeyond = fieldPos[0];
				break;
			case UserId:
				// 32-bit values are read only when the field is exactly 4 bytes. Otherwise they
				// are skipped and stay 0.
				if(fieldLen[0]== 4) {
					mUserId = MessageFactory.GetField32(bytes, fieldPos);
					_posBeyond = fieldPos[0];
				}
				else
					_posBeyond += fieldLen[0];
				break;
			case FileNumber:
				if(fieldLen[0]== 4) {
					mFileNumber = MessageFactory.GetField32(bytes, fieldPos);
					_posBeyond = fieldPos[0];
				}
				else
					_posBeyond += fieldLen[0];
				break;
			case TransferId:
				if(fieldLen[0]== 4) {
					mTransferId = MessageFactory.GetField32(bytes, fieldPos);
					_posBeyond = fieldPos[0];
				}
				else
					_posBeyond += fieldLen[0];
				break;
			case FileLength:
				// 64-bit sizes and positions need exactly 8 bytes. A mismatched length is skipped
				// rather than partly decoded.
				if(fieldLen[0]== 8) {
					mFileLength = MessageFactory.GetField64(bytes, fieldPos);
					_posBeyond = fieldPos[0];
				}
				else
					_posBeyond += fieldLen[0];
				break;
			case ChunkLength:
				if(fieldLen[0]== 8) {
					mChunkLength = MessageFactory.GetField64(bytes, fieldPos);
					_posBeyond = fieldPos[0];
				}
				else
					_posBeyond += fieldLen[0];
				break;
			case ChunkCount:
				if(fieldLen[0]== 8) {
					mChunkCount = MessageFactory.GetField64(bytes, fieldPos);
					_posBeyond = fieldPos[0];
				}
				else
					_posBeyond += fieldLen[0];
				break;
			case ChunkIndex:
				if(fieldLen[0]== 8) {
					mChunkIndex = MessageFactory.GetField64(bytes, fieldPos);
					_posBeyond = fieldPos[0];
				}
				else
					_posBeyond += fieldLen[0];
				break;
			// The cursor moves to wherever GetFieldString leaves fieldPos[0].
			case SrcHostName:
				mSrcHostName = MessageFactory.GetFieldString(bytes, fieldLen, fieldPos);
				_posBeyond = fieldPos[0];
				break;
			case TrgHostName:
				mTrgHostName = MessageFactory.GetFieldString(bytes, fieldLen, fieldPos);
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
			// Unknown field types are stepped over by their declared length.
			default:
				_posBeyond += fieldLen[0];
			}
		}
	}

	@Override
	public byte[] getInstanceCode() {
		// Returns the internal array, not a copy, so changes by a caller are seen by every later
		// reader of this message.
		return mInstanceCode;
	}

	@Override
	public byte[] getChunkData() {
		// Null when the message carried no ChunkData field.
		return mChunkData;
	}

	@Override
	public int getUserId() {
		return mUserId;
	}

	@Override
	public long getFileLength() {
		return mFileLength;
	}

	@Override
	public long getChunkLength() {
		return mChunkLength;
	}

	@Override
	public long getChunkIndex() {
		return mChunkIndex;
	}

	@Override
	public long getChunkCount() {
		return mChunkCount;
	}

	@Override
	public String getSrcHostName() {
		return mSrcHostName;
	}

	@Override
	public String getSrcPath() {
		return mSrcPath;
	}

	@Override
	public String getTrgHostName() {
		return mTrgHostName;
	}

	@Override
	public String getTrgPath() {
		return mTrgPath;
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
