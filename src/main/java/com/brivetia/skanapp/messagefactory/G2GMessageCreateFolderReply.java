/*
 * Parses a create-folder reply from a raw byte array into read-only fields. The constructor walks
 * the data one field at a time, starting from where the base constructor leaves _posBeyond. For
 * each field it peeks the type and length, skips the 8-byte header, then stores or skips the
 * value. Every getter just returns what that walk stored. Fields that never appear keep their
 * defaults (null strings, zero numbers, an untouched instance code), and a repeated field
 * overwrites the earlier value.
 */
package com.brivetia.skanapp.messagefactory;

public class G2GMessageCreateFolderReply 
	extends G2GMessage 
	implements IG2GMessageCreateFolderReply {

	/**
	 * Fixed at 24 bytes; the constructor fills it only from a DbInstanceCode field of exactly that
	 * length, and the getter hands out this same array, so a caller's writes change it.
	 */
	private byte[] mInstanceCode = new byte[24];

	private int mUserId;
	private int mToken;
	private String mHostName;
	private String mDesktopIni;
	private String mRootFolderName;
	private String mFolderName;
	private String mFromDeviceID;
	private String mToDeviceID;

	@Override
	public byte[] getInstanceCode() {
		return mInstanceCode;
	}
	@Override
	public int getUserId() {
		return mUserId;
	}
	@Override
	public String getDesktopIni() {
		return mDesktopIni;
	}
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
	public String getFolderName() {
		return mFolderName;
	}
	@Override
	public String getFromDeviceID() {
		return mFromDeviceID;
	}
	@Override
	public String getToDeviceID() { return mToDeviceID; }

	public G2GMessageCreateFolderReply(byte[] aData) {
		super(aData);

		FieldType TempFieldType;
		int TempAvailable = aData.length;
		// These one-element arrays act as out-parameters: the MessageFactory helpers write the
		// field length and the advanced read position into them.
		int[] TempFieldLength = new int[1];
		int[] TempFieldPositionReference = new int[1];

		// ----- PROCESS DATA ----- //
		while(_posBeyond < TempAvailable) {
			TempFieldLength[0] = 0;
			TempFieldType = FieldType.forValue(MessageFactory.PeekFieldLength(
					aData, _posBeyond, TempAvailable, TempFieldLength));
			// Stops parsing when the declared length is negative or would run past the array after
			// the header; e.g. with 100 bytes, _posBeyond at 90 and length 5, only 100-90-8 = 2
			// bytes remain, so the constructor returns with only the earlier fields set.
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
					continue;
				}
				System.arraycopy(aData, _posBeyond, this.mInstanceCode, 0,
						this.mInstanceCode.length);
				_posBeyond += TempFieldLength[0];
				continue;
			case UserId:
				// A UserId whose length is not 4 is stepped over by its length rather than read,
				// so mUserId stays 0.
				if (TempFieldLength[0] != 4) {
					_posBeyond += TempFieldLength[0];
					continue;
				}
				mUserId = (int) MessageFactory.GetField32(aData,
						TempFieldPositionReference);
				_posBeyond = TempFieldPositionReference[0];
				continue;
			case RootFolderName:
				mRootFolderName = MessageFactory.GetFieldString(aData,
						TempFieldLength, TempFieldPositionReference);
				_posBeyond = TempFieldPositionReference[0];
				continue;
			case FolderName:
				mFolderName = MessageFactory.GetFieldString(aData,
						TempFieldLength, TempFieldPositionReference);
				_posBeyond = TempFieldPositionReference[0];
				continue;
			case DesktopIni:
				mDesktopIni = MessageFactory.GetFieldString(aData,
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
