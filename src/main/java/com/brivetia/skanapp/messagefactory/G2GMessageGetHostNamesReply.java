/*
 * Parses a host-names reply: a list of host names plus origin process, origin host and user
 * fields. The constructor walks the byte array from the base constructor's _posBeyond, peeking
 * each field's type and length, skipping the 8-byte header, and reading or skipping the value.
 * Each HostName field appends to the list, while other fields keep their last value.
 */
package com.brivetia.skanapp.messagefactory;

import java.util.ArrayList;
import java.util.List;

public class G2GMessageGetHostNamesReply 
	extends G2GMessage 
	implements IG2GMessageGetHostNamesReply {

	private byte[] mInstanceCode = new byte[24];
	private long mOrgProcessId;
	@Override
	public long getOrgProcessId() { return mOrgProcessId; }
	private String mOrgHostName;
	@Override
	public String getOrgHostName() { return mOrgHostName; }
	private int mUserId;
	private String mUserAlias;
	private String mPassword;
	private List<String> mHostNames;

	@Override
	public byte[] getInstanceCode() {
		return mInstanceCode;
	}
	@Override
	public int getCount() { return mHostNames.size(); }
	@Override
	public int getUserId() { return mUserId; }
	@Override
	public String getUserAlias() {
		return mUserAlias;
	}
	@Override
	public String getPassword() {return mPassword;}
	@Override
	public List<String> getHostNames() {
		return mHostNames;
	}
	public G2GMessageGetHostNamesReply(byte[] aData) {
		super(aData);

		FieldType TempFieldType;
		int TempAvailable = aData.length;
		int[] TempFieldLength = new int[1];
	    int[] TempFieldPositionReference = new int[1];
	    String TempString;

	    mHostNames = new ArrayList<String>();
	    
	    // ----- PROCESS DATA ----- //
 	    while(_posBeyond < TempAvailable) {
 	    	TempFieldLength[0] = 0;
			TempFieldType = FieldType.forValue(MessageFactory.PeekFieldLength(
	                aData, _posBeyond, TempAvailable, TempFieldLength));
			// Parsing stops on a negative length or one that would read past the end of aData;
			// host names added before that point remain.
			if (TempFieldLength[0] < 0
					|| TempFieldLength[0] > TempAvailable - _posBeyond - 8) {
				return;
			}
			// skip the 8-byte field header
			_posBeyond += 8;
			TempFieldPositionReference[0] = _posBeyond;
			
 	    	switch(TempFieldType){

			case DbInstanceCode:
				// An instance code of any size other than 24 bytes is skipped, leaving the array
				// at its initial contents.
				if (TempFieldLength[0] != this.mInstanceCode.length) {
					_posBeyond += TempFieldLength[0];
					continue;// skip this, not what we thought it was
				}
				System.arraycopy(aData, _posBeyond, this.mInstanceCode, 0,
						this.mInstanceCode.length);
				_posBeyond += TempFieldLength[0];
				continue;
			case OrgProcessId:
				// OrgProcessId must be exactly 8 bytes to be read; otherwise it is skipped and
				// stays 0.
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
 			case UserName: 
 				mUserAlias = MessageFactory.GetFieldString(
 						aData, TempFieldLength, TempFieldPositionReference);
 				_posBeyond = TempFieldPositionReference[0];
 				continue;
 			case Password: 
 				mPassword = MessageFactory.GetFieldString(
 						aData, TempFieldLength, TempFieldPositionReference);
 				_posBeyond = TempFieldPositionReference[0];
 				continue;
			case HostName:// each host name field adds one entry
				// The string is read first and _posBeyond moved past it before the add, so
				// duplicate names are both kept, in message order.
				TempString = MessageFactory.GetFieldString(aData,
						TempFieldLength, TempFieldPositionReference);
				_posBeyond = TempFieldPositionReference[0];
 	 			mHostNames.add(TempString);
				continue;
 			default:
 				// skip any fields not recognized
 				_posBeyond += TempFieldLength[0];
 				continue;
 	    	}
 	    }
	}
	
}
