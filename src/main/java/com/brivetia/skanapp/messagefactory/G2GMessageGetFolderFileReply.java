/*
 * Parses a file reply carrying file bytes, a packed file-info block, a 64-bit timestamp, an
 * instructions flag, and user, host and device strings. The constructor walks the byte array field
 * by field, starting from _posBeyond as set by the base constructor. It peeks each type and
 * length, steps over the 8-byte header, and stores, decodes or skips the value. Getters return the
 * stored results, while the four bound and dpi getters ignore the message and return 0. Absent
 * fields keep their defaults, and a field seen twice keeps its last value.
 */
package com.brivetia.skanapp.messagefactory;

public class G2GMessageGetFolderFileReply
	extends G2GMessage
	implements IG2GMessageGetFolderFileReply {

	private byte[] mInstanceCode = new byte[24];
	private int mUserId;
	private String mUserAlias;
	private String mPassword;
	private int mToken;
	private String mHostName;
	private String mRootFolderName;
	private String mFileName;
	private long mInstructionsFlag;
	private byte[] mFileData;
	private long mYyyyMmDdHhMmSs;
	/**
	 * Set only when a FileInfoData field decodes successfully, so it stays null when that field is
	 * missing or fails to decode.
	 */
	private IFileInfoData mFileInfoData;
	private String mFromDeviceID;
	private String mToDeviceID;

	@Override
	public byte[] getInstanceCode() {return mInstanceCode;}

	/**
	 * Constant 0, as are getBoundWidth, getDpiX and getDpiY; nothing parsed here sets them.
	 */
	@Override
	public int getBoundHeight() {
		return 0;
	}

	@Override
	public int getBoundWidth() {
		return 0;
	}

	@Override
	public int getDpiX() {
		return 0;
	}

	@Override
	public int getDpiY() {
		return 0;
	}

	@Override
	public int getUserId() {
		return mUserId;
	}

	@Override
	public String getUserAlias() {
		return mUserAlias;
	}

	@Override
	public String getPassword() {return mPassword;}

	@Override
	public int getToken() {
		return mToken;
	}

	@Override
	public String getHostName() {
		return mHostName;
	}

	@Override
	public String getRootFolderName() {
		return mRootFolderName;
	}

	@Override
	public String getFileName() {
		return mFileName;
	}

	@Override
	public long getInstructionsFlag() {
		return mInstructionsFlag;
	}

	@Override
	public long getFileYyyyMmDdHhMmSs() {
		return mYyyyMmDdHhMmSs;
	}

	@Override
	public byte[] getFileData() {
		return mFileData;
	}

	@Override
	public IFileInfoData getFileInfoData() {
		return mFileInfoData;
	}

	@Override
	public String getFromDeviceID() { return mFromDeviceID; }

	@Override
	public String getToDeviceID() {
		return mToDeviceID;
	}

	public G2GMessageGetFolderFileReply(byte[] aData) {
		super(aData);

		FieldType TempFieldType;
		int TempAvailable = aData.length;
		int[] TempFieldLength = new int[1];
		int[] TempFieldPositionReference = new int[1];

		// ----- PROCESS DATA ----- //
		while (_posBeyond < TempAvailable) {
			TempFieldLength[0] = 0;
			TempFieldType = FieldType.forValue(MessageFactory.PeekFieldLength(
					aData, _posBeyond, TempAvailable, TempFieldLength));
			// Ends the constructor early on a negative length or on a length that runs past the
			// end of aData after the header; fields read before that point are kept.
			if (TempFieldLength[0] < 0
					|| TempFieldLength[0] > TempAvailable - _posBeyond - 8) {
				return;
			}
			// skip the 8-byte field header
			_posBeyond += 8;
			TempFieldPositionReference[0] = _posBeyond;

			switch (TempFieldType) {

			case DbInstanceCode:
				if (TempFieldLength[0] != this.mInstanceCode.length) {
					_posBeyond += TempFieldLength[0];
					continue;// skip this, not what we thought it was
				}
				System.arraycopy(aData, _posBeyond, this.mInstanceCode, 0,
						this.mInstanceCode.length);
				_posBeyond += TempFieldLength[0];
				continue;
			case FileInfoData:
                // The block is decoded into a fresh object and stored only if fromBytes returns
                // true, so a failed decode never replaces an earlier good value.
                FileInfoData TempFileInfoData = new FileInfoData();
                byte [] TempFileInfoBytes = MessageFactory.GetFieldBytes(aData,
                        TempFieldLength[0], TempFieldPositionReference);
                if (TempFileInfoData.fromBytes(TempFileInfoBytes)) {
                    this.mFileInfoData = TempFileInfoData;
                }
				// Advances by the declared length directly instead of taking the position from the
				// reference, so this step does not depend on how GetFieldBytes moves it.
				_posBeyond += TempFieldLength[0];
				continue;
			case FileData:
				// A fresh copy sized to the field, so a zero-length FileData gives an empty array
				// and later changes to aData do not reach it.
				this.mFileData = new byte[TempFieldLength[0]];
				System.arraycopy(aData, _posBeyond, this.mFileData, 0,
						this.mFileData.length);
				_posBeyond += TempFieldLength[0];
				continue;
			case FileYyyyMmDdHhMmSs:
				// The timestamp is taken only from an 8-byte field; any other size is skipped and
				// leaves the value 0.
				if (TempFieldLength[0] != 8) {
					_posBeyond += TempFieldLength[0];
					continue;
				}
				mYyyyMmDdHhMmSs = MessageFactory.GetField64(aData,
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
			case InstructionsFlag:
				// InstructionsFlag is 64 bits here, so it too must be exactly 8 bytes long.
				if (TempFieldLength[0] != 8) {
					_posBeyond += TempFieldLength[0];
					continue;
				}
				mInstructionsFlag = MessageFactory.GetField64(aData,
						TempFieldPositionReference);
				_posBeyond = TempFieldPositionReference[0];
				continue;
			case RootFolderName:
				mRootFolderName = MessageFactory.GetFieldString(aData,
						TempFieldLength, TempFieldPositionReference);
				_posBeyond = TempFieldPositionReference[0];
				continue;
			case FileName:
				mFileName = MessageFactory.GetFieldString(aData,
						TempFieldLength, TempFieldPositionReference);
				_posBeyond = TempFieldPositionReference[0];
				continue;
			case HostName:
				mHostName = MessageFactory.GetFieldString(aData,
						TempFieldLength, TempFieldPositionReference);
				_posBeyond = TempFieldPositionReference[0];
				continue;
			case Token:
				if (TempFieldLength[0] != 4) {
					_posBeyond += TempFieldLength[0];
					continue;
				}
				mToken = (int) MessageFactory.GetField32(aData,
						TempFieldPositionReference);
				_posBeyond = TempFieldPositionReference[0];
				continue;
			// The UserName field fills mUserAlias, which getUserAlias returns.
			case UserName:
				mUserAlias = MessageFactory.GetFieldString(aData,
						TempFieldLength, TempFieldPositionReference);
				_posBeyond = TempFieldPositionReference[0];
				continue;
			case Password:
				mPassword = MessageFactory.GetFieldString(aData,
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
