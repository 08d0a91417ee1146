/*
 * Decodes the reply to a folder-file chunk save. Each field record is an 8-byte header followed by
 * a value. The fields are chunk bytes and routing data, plus a chunk offset and a CRC32 value
 * beyond those of the plain chunk reply. The base G2GMessage constructor runs first, and this loop
 * then reads records from _posBeyond until the buffer ends or a declared length overruns it.
 * Integers need an exact length (4 or 8 bytes) to be decoded, strings go through
 * MessageFactory.GetFieldString, and raw bytes are copied at their declared length. Fields that
 * never arrive keep Java defaults, and the instance code stays a zeroed 24-byte array.
 */
package com.brivetia.skanapp.messagefactory;

public class G2GMessageSaveFolderFileChunkToDiskReply extends G2GMessage implements IG2GMessageSaveFolderFileChunkToDiskReply {
	private byte[] mInstanceCode;
	private int mUserId;
	private long mFileLength;
	private long mChunkLength;
	private long mChunkCount;
	private long mChunkIndex;
	private long mCRC32;
	private long mChunkOffset;
	private int mFileNumber;
	private int mTransferId;
	private String mFromDeviceID;
	private String  mToDeviceID;
	private String mSrcPath;
	private String mSrcHostName;
	private String mTrgPath;
	private String mTrgHostName;
	private byte[] mChunkData;

	public G2GMessageSaveFolderFileChunkToDiskReply(byte[] bytes) {
		super(bytes);
		// Allocated up front so the getter returns 24 zero bytes when the DbInstanceCode field is
		// missing or the wrong size.
		mInstanceCode = new byte[24];
		int len = bytes.length;
		int[] fieldLen = new int[1];
		int[] fieldPos = new int[1];

		while(_posBeyond < len) {
			fieldLen[0] = 0;
			int fieldId = MessageFactory.PeekFieldLength(bytes, _posBeyond, len, fieldLen);
			// A length larger than the bytes left after the header ends the parse. Example: len
			// 120 and _posBeyond 100 give a limit of 12, so a 16-byte string is rejected and later
			// fields are not read.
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
				// Chunk bytes are copied at their declared length. An empty field yields an empty
				// array, and the bounds check above guarantees the copy stays inside the buffer.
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
				// A 32-bit field is decoded only at exactly 4 bytes. Any other size is skipped and
				// the field stays 0.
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
				// The file and chunk sizes, index, and count are all 8-byte fields. A mismatch
				// leaves the value 0 and skips the bytes.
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
			// The chunk offset is read as a 64-bit value and needs exactly 8 bytes.
			case ChunkOffset:
				if(fieldLen[0]== 8) {
					mChunkOffset = MessageFactory.GetField64(bytes, fieldPos);
					_posBeyond = fieldPos[0];
				}
				else
					_posBeyond += fieldLen[0];
				break;
			case CRC32:
				// CRC32 is sent as an 8-byte field and stored in a long. Any other length leaves
				// it 0.
				if(fieldLen[0]== 8) {
					mCRC32 = MessageFactory.GetField64(bytes, fieldPos);
					_posBeyond = fieldPos[0];
				}
				else
					_posBeyond += fieldLen[0];
				break;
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
			// Unknown field types are skipped by their declared length.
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
	public byte[] getChunkData() {
		// Returns the internal array, or null if no ChunkData field arrived.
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

	public long getChunkOffset() {
		// 0 unless an 8-byte ChunkOffset field was present.
		return mChunkOffset;
	}

	public long getCRC32() {
		// 0 unless an 8-byte CRC32 field was present.
		return mCRC32;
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
