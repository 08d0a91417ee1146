/*
 * Parses a folder-listing reply: a root folder and mask, every folder and file name carried in the
 * message, and user, host, origin process and device fields. The constructor creates the two name
 * lists, then walks the byte array from _posBeyond as the base constructor left it. For each field
 * it peeks the type and length, skips the 8-byte header, and reads or skips the value. Scalar
 * fields keep the last occurrence, while each FolderName and FileName occurrence appends to its
 * list in message order. Getters return the stored values and the live lists.
 */
package com.brivetia.skanapp.messagefactory;

import java.util.ArrayList;
import java.util.List;

public class G2GMessageGetFoldersReply 
	extends G2GMessage 
	implements IG2GMessageGetFoldersReply {

	private byte[] mInstanceCode = new byte[24];
	private long mOrgProcessId;
	public long getOrgProcessId() { return mOrgProcessId; }
	private String mOrgHostName;
	public String getOrgHostName() { return mOrgHostName; }
	private int mUserId;
	private String mUserAlias;
	private String mPassword;
	private int mToken;
	private String mHostName;
	private String mRootFolderName;
	private String mFolderMask;
	private long mInstructionsFlag;
	/**
	 * getFolders and getFiles return these lists themselves, so callers that modify them change
	 * this message's state.
	 */
	private List<String> mFolders;
	private List<String> mFiles;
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
	public String getFolderMask() {
		return mFolderMask;
	}
	@Override
	public long getInstructionsFlag() {
		return mInstructionsFlag;
	}
	@Override
	public List<String> getFolders() {
		return mFolders;
	}
	@Override
	public List<String> getFiles() { return mFiles; }
	@Override
	public String getFromDeviceID() {
		return mFromDeviceID;
	}
	@Override
	public String getToDeviceID() { return mToDeviceID; }

	public G2GMessageGetFoldersReply(byte[] aData) {
		super(aData);

		// Created before the loop so that an early return on a malformed field still leaves
		// usable, possibly partial, lists rather than null.
		mFolders = new ArrayList<String>();
		mFiles = new ArrayList<String>();

		FieldType TempFieldType;
		int TempAvailable = aData.length;
		int[] TempFieldLength = new int[1];
	    int[] TempFieldPositionReference = new int[1];

	    // ----- PROCESS DATA ----- //
 	    while(_posBeyond < TempAvailable) {
 	    	TempFieldLength[0] = 0;
			TempFieldType = FieldType.forValue(MessageFactory.PeekFieldLength(
	                aData, _posBeyond, TempAvailable, TempFieldLength));
			// A negative length, or one exceeding the bytes left after the header, stops parsing;
			// e.g. 60 bytes with _posBeyond at 50 leaves 2 bytes of room, so a length of 3 returns
			// with only earlier fields and names recorded.
			if (TempFieldLength[0] < 0
					|| TempFieldLength[0] > TempAvailable - _posBeyond - 8) {
				return;
			}
			// skip the 8-byte field header
			_posBeyond += 8;
			// GetField32, GetField64 and GetFieldString read from this reference and move it past
			// the value, which each case then copies back into _posBeyond.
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
			case OrgProcessId:
				// An OrgProcessId that is not exactly 8 bytes is skipped by its length, leaving
				// the value 0.
				if (TempFieldLength[0] != 8) {
					_posBeyond += TempFieldLength[0];
					continue;
				}
				mOrgProcessId = (long) MessageFactory.GetField64(aData,
						TempFieldPositionReference);
				_posBeyond = TempFieldPositionReference[0];
				continue;
			case OrgHostName:
				mOrgHostName = MessageFactory.GetFieldString(aData,
						TempFieldLength, TempFieldPositionReference);
				_posBeyond = TempFieldPositionReference[0];
				continue;
 			case UserId:
 				if (TempFieldLength[0] != 4) {
 					_posBeyond += TempFieldLength[0];
 					continue;
 				}
 				mUserId = (int)MessageFactory.GetField32(
 						aData, TempFieldPositionReference);
 				_posBeyond = TempFieldPositionReference[0];
 				continue;
 			case RootFolderName: 
 				mRootFolderName = MessageFactory.GetFieldString(
 						aData, TempFieldLength, TempFieldPositionReference);
 				_posBeyond = TempFieldPositionReference[0];
 				continue;
 			case InstructionsFlag:
 				if (TempFieldLength[0] != 8) {
 					_posBeyond += TempFieldLength[0];
 					continue;
 				}
 				mInstructionsFlag = (long)MessageFactory.GetField64(
 						aData, TempFieldPositionReference);
 				_posBeyond = TempFieldPositionReference[0];
 				continue;
 			case FolderMask: 
 				mFolderMask = MessageFactory.GetFieldString(
 						aData, TempFieldLength, TempFieldPositionReference);
 				_posBeyond = TempFieldPositionReference[0];
 				continue;
 			case FolderName: 
                // Each FolderName field adds one entry, so three FolderName fields give a
                // three-element list in message order; duplicates are kept.
                mFolders.add(MessageFactory.GetFieldString(
                        aData, TempFieldLength, TempFieldPositionReference));
 				_posBeyond = TempFieldPositionReference[0];
 				continue;
 			case FileName:
                // Files accumulate the same way as folders, independently of them.
                mFiles.add(MessageFactory.GetFieldString(
                        aData, TempFieldLength, TempFieldPositionReference));
 				_posBeyond = TempFieldPositionReference[0];
                continue;
 			case Token: 
 				if (TempFieldLength[0] != 4) {
 					_posBeyond += TempFieldLength[0];
 					continue;
 				}
 				mToken = (int)MessageFactory.GetField32(
 						aData, TempFieldPositionReference);
 				_posBeyond = TempFieldPositionReference[0];
 				continue;
 			case UserName: 
 				// The UserName field fills mUserAlias.
 				mUserAlias = MessageFactory.GetFieldString(
 						aData, TempFieldLength, TempFieldPositionReference);
 				_posBeyond = TempFieldPositionReference[0];
 				continue;
 			case Password: 
 				mPassword = MessageFactory.GetFieldString(
 						aData, TempFieldLength, TempFieldPositionReference);
 				_posBeyond = TempFieldPositionReference[0];
 				continue;
 			case HostName: 
 				mHostName = MessageFactory.GetFieldString(
 						aData, TempFieldLength, TempFieldPositionReference);
 				_posBeyond = TempFieldPositionReference[0];
 				continue;
 			case FromDeviceID: 
 				mFromDeviceID = MessageFactory.GetFieldString(
 						aData, TempFieldLength, TempFieldPositionReference);
 				_posBeyond = TempFieldPositionReference[0];
 				continue;
 			case ToDeviceID: 
 				mToDeviceID = MessageFactory.GetFieldString(
 						aData, TempFieldLength, TempFieldPositionReference);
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
