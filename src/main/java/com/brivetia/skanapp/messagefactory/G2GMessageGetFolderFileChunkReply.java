/*
 * Parses a file-chunk reply: a block of chunk bytes plus file length, chunk length, chunk index
 * and count, source and target host and path, group GUID, and user and device fields. The
 * constructor loops over the byte array from the base constructor's _posBeyond, reading each
 * field's type and length and skipping its 8-byte header. It then copies, decodes or skips the
 * value, and the getters only return what that loop stored. Numeric fields are read only when
 * their length matches their width (4 for ints, 8 for longs, 16 for the GUID); wrong-sized ones
 * are stepped over and keep their defaults.
 */
package com.brivetia.skanapp.messagefactory;

import java.util.UUID;

public class G2GMessageGetFolderFileChunkReply
	extends G2GMessage
	implements IG2GMessageGetFolderFileChunkReply {

	/**
	 * Only filled from a DbInstanceCode field of exactly 24 bytes; otherwise it keeps its initial
	 * contents.
	 */
	private byte[] mInstanceCode = new byte[24];
	/**
	 * Null until a ChunkData field arrives; then a fresh array of exactly that field's length, so
	 * a zero-length field yields an empty array rather than null.
	 */
	private byte[] mChunkData;
	@Override
	public byte[] getChunkData() {
		return mChunkData;
	}
	private int mFileNumber;
	private int mTransferId;
	private int mUserId;
	private UUID mGroupGuid;
	private String mSrcHostName;
	private String mSrcPath;
	private String mTrgHostName;
	private String mTrgPath;
	private long mFileLength;
	private long mChunkLength;
	private long mChunkCount;
	private long mChunkIndex;
	private String mFromDeviceID;
	private String mToDeviceID;

	@Override
	public int getUserId() {return mUserId;}
	@Override
	public UUID getGroupGuid() {return mGroupGuid;}
	@Override
	public long getFileLength() {return mFileLength;}
	@Override
	public long getChunkLength() {return mChunkLength;}
	@Override
	public long getChunkIndex() {return mChunkIndex;}
	@Override
	public long getChunkCount() {
		return mChunkCount;
	}

	@Override
	public String getSrcHostName() {
		return mSrcHostName;
	}

	@Override
	public String getSrcPath() { return mSrcPath; }

	@Override
	public String getTrgHostName() {
		return mTrgHostName;
	}

	@Override
	public String getTrgPath() {return mTrgPath;}

	@Override
	public byte[] getInstanceCode() {
		return mInstanceCode;
	}

	@Override
	public String getFromDeviceID() {return mFromDeviceID;}

	@Override
	public String getToDeviceID() {
		return mToDeviceID;
	}

	public G2GMessageGetFolderFileChunkReply(byte[] aData) {
		super(aData);

		FieldType aFieldType;
		int TempAvailable = aData.length;
		int[] TempFieldLength = new int[1];
		int[] TempFieldPositionReference = new int[1];

		while (_posBeyond < TempAvailable) {// guard against malformed messages
			TempFieldLength[0] = 0;
			aFieldType = FieldType.forValue(MessageFactory.PeekFieldLength(
					aData, _posBeyond, TempAvailable, TempFieldLength));
			// A negative length, or one larger than the bytes left after the 8-byte header, ends
			// parsing at once; e.g. 40 bytes with _posBeyond at 30 leaves 2, so any length above 2
			// stops the constructor.
			if (TempFieldLength[0] < 0
					|| TempFieldLength[0] > TempAvailable - _posBeyond - 8) {
				return;
			}
			// skip the 8-byte field header
			_posBeyond += 8;
			// The helpers read from this copy of the position and advance it; the cases that use
			// them then copy it back into _posBeyond.
			TempFieldPositionReference[0] = _posBeyond;

			switch (aFieldType) {

			case DbInstanceCode:
				if (TempFieldLength[0] != this.mInstanceCode.length) {
					_posBeyond += TempFieldLength[0];
					continue;// skip this, not what we thought it was
				}
				System.arraycopy(aData, _posBeyond, this.mInstanceCode, 0,
						this.mInstanceCode.length);
				_posBeyond += TempFieldLength[0];
				continue;
			case ChunkData:
				// Chunk bytes are copied into a new array rather than kept as a view of aData, and
				// the earlier length check keeps the copy inside the array.
				mChunkData = new byte[TempFieldLength[0]];
				System.arraycopy(aData, _posBeyond, this.mChunkData, 0,
						this.mChunkData.length);
				_posBeyond += TempFieldLength[0];
				continue;
			// String fields get no length check here; GetFieldString receives the length and the
			// position reference and leaves the reference past the string.
			case SrcPath:
				mSrcPath = MessageFactory.GetFieldString(aData, TempFieldLength,
						TempFieldPositionReference);
				_posBeyond = TempFieldPositionReference[0];
				continue;
			case TrgPath:
				mTrgPath = MessageFactory.GetFieldString(aData, TempFieldLength,
						TempFieldPositionReference);
				_posBeyond = TempFieldPositionReference[0];
				continue;
			case UserId:
				if (TempFieldLength[0] != 4) {
					_posBeyond += TempFieldLength[0];
					continue;
				}
				mUserId = (int) MessageFactory.GetField32(aData,
						TempFieldPositionReference);
				_posBeyond = TempFieldPositionReference[0];
				continue;
			case GroupGuid:
				// A GUID is accepted only at 16 bytes; GetFieldGuid also gets the length and moves
				// the position reference past the value.
				if (TempFieldLength[0] != 16) {
					_posBeyond += TempFieldLength[0];
					continue;
				}

				mGroupGuid = MessageFactory.GetFieldGuid(aData,
						(int) TempFieldLength[0], TempFieldPositionReference);
				_posBeyond = TempFieldPositionReference[0];
				continue;
			case FileNumber:
				if (TempFieldLength[0] != 4) {
					_posBeyond += TempFieldLength[0];
					continue;
				}
				mFileNumber = (int) MessageFactory.GetField32(aData,
						TempFieldPositionReference);
				_posBeyond = TempFieldPositionReference[0];
				continue;
			case TransferId:
				if (TempFieldLength[0] != 4) {
					_posBeyond += TempFieldLength[0];
					continue;
				}
				mTransferId = (int) MessageFactory.GetField32(aData,
						TempFieldPositionReference);
				_posBeyond = TempFieldPositionReference[0];
				continue;
			case FileLength:
				// Each 64-bit field needs length 8; for example a FileLength of length 4 is
				// skipped whole and mFileLength stays 0.
				if (TempFieldLength[0] != 8) {
					_posBeyond += TempFieldLength[0];
					continue;
				}
				mFileLength = MessageFactory.GetField64(aData,
						TempFieldPositionReference);
				_posBeyond = TempFieldPositionReference[0];
				continue;
			case ChunkLength:
				if (TempFieldLength[0] != 8) {
					_posBeyond += TempFieldLength[0];
					continue;
				}
				mChunkLength = MessageFactory.GetField64(aData,
						TempFieldPositionReference);
				_posBeyond = TempFieldPositionReference[0];
				continue;
			case ChunkCount:
				if (TempFieldLength[0] != 8) {
					_posBeyond += TempFieldLength[0];
					continue;
				}
				mChunkCount = MessageFactory.GetField64(aData,
						TempFieldPositionReference);
				_posBeyond = TempFieldPositionReference[0];
				continue;
			case ChunkIndex:
				if (TempFieldLength[0] != 8) {
					_posBeyond += TempFieldLength[0];
					continue;
				}
				mChunkIndex = MessageFactory.GetField64(aData,
						TempFieldPositionReference);
				_posBeyond = TempFieldPositionReference[0];
				continue;
			case SrcHostName:
				mSrcHostName = MessageFactory.GetFieldString(aData,
						TempFieldLength, TempFieldPositionReference);
				_posBeyond = TempFieldPositionReference[0];
				continue;
			case TrgHostName:
				mTrgHostName = MessageFactory.GetFieldString(aData,
						TempFieldLength, TempFieldPositionReference);
				_posBeyond = TempFieldPositionReference[0];
				continue;
			case FromDeviceID:
				mFromDeviceID = MessageFactory.GetFieldString(aData,
						TempFieldLength, TempFieldPositionReference);
				_posBeyond = TempFieldPositionReference[0];
				continue;
			case ToDeviceID:
				mToDeviceID = MessageFactory.GetFieldString(aData,
						TempFieldLength, TempFieldPositionReference);
				_posBeyond = TempFieldPositionReference[0];
				continue;
			default:
				// skip any fields not recognized
				_posBeyond += TempFieldLength[0];
				continue;
			}
		}
	}

}
