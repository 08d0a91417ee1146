/*
 * Decodes an instance-availability notice from its field records: an instance code, originating
 * process and host, status flag, remote channel type, and an embedded SQL-instance blob. It uses
 * the same header-then-value scan as the other G2G message parsers, with bounds checked before
 * each value. The blob is handed to SqlInstance.fromBytes, and the result is kept only when that
 * call reports success.
 */
package com.brivetia.skanapp.messagefactory;

public class G2GMessageNotifyInstanceAvailability extends G2GMessage implements IG2GMessageNotifyInstanceAvailability {
	private byte[] _instanceCode;
	private ISqlInstance _sqlInstance;
	private long _orgProcessId;
	private String _orgHostName;
	private int _statusFlag;
	private RemoteChannelType _remoteChannelType;


	public G2GMessageNotifyInstanceAvailability(byte[] bytes) {
		super(bytes);
		// Stays 24 zero bytes unless a DbInstanceCode field of exactly 24 bytes arrives.
		_instanceCode = new byte[24];
		// Stays None unless a 4-byte RemoteChannelType field is decoded.
		_remoteChannelType = RemoteChannelType.None;
		int len = bytes.length;
		int[] fieldLen = new int[1];
		int[] fieldPos = new int[1];

		while(_posBeyond < len) {
			fieldLen[0] = 0;
			int fieldId = MessageFactory.PeekFieldLength(bytes, _posBeyond, len, fieldLen);
			if(fieldLen[0] < 0 || fieldLen[0] > len - _posBeyond - 8)
				return;

			// skip the 8-byte field header
			_posBeyond += 8;
			fieldPos[0] = _posBeyond;
			FieldType fieldType = FieldType.forValue(fieldId);

			switch(fieldType) {
			case DbInstanceCode:
				if(fieldLen[0]== 24) {
					System.arraycopy(bytes, _posBeyond, _instanceCode, 0, _instanceCode.length);
				}
				_posBeyond += fieldLen[0];
				break;
			case OrgProcessId:
				if(fieldLen[0]== 8) {
					_orgProcessId = MessageFactory.GetField64(bytes, fieldPos);
					_posBeyond = fieldPos[0];
				}
				else
					_posBeyond += fieldLen[0];
				break;
			case OrgHostName:
				_orgHostName = MessageFactory.GetFieldString(bytes, fieldLen, fieldPos);
				_posBeyond = fieldPos[0];
				break;
			case StatusFlag:
				if(fieldLen[0]== 4) {
					_statusFlag = MessageFactory.GetField32(bytes, fieldPos);
					_posBeyond = fieldPos[0];
				}
				else
					_posBeyond += fieldLen[0];
				break;
			case RemoteChannelType:
				// The raw integer is mapped through RemoteChannelType.forValue after the cursor
				// has moved past it.
				if(fieldLen[0]== 4) {
					int channelType = MessageFactory.GetField32(bytes, fieldPos);
					_posBeyond = fieldPos[0];
					_remoteChannelType = RemoteChannelType.forValue(channelType);
				}
				else
					_posBeyond += fieldLen[0];
				break;
			case DbInstanceBlob:
				// The blob is copied at its exact declared length, which the bounds check above
				// has already limited to the bytes that remain.
				byte[] bytesBlob = new byte[fieldLen[0]];
				System.arraycopy(bytes, _posBeyond, bytesBlob, 0, bytesBlob.length);
				_posBeyond += fieldLen[0];
				ISqlInstance sqlInstance = new SqlInstance();
				// If the parse fails, _sqlInstance keeps its previous value, which is null when no
				// earlier blob parsed.
				if(sqlInstance.fromBytes(bytesBlob)) {
					_sqlInstance = sqlInstance;
				}
				break;
			default:
				_posBeyond += fieldLen[0];
			}
		}
	}

	@Override
	public ISqlInstance getSqlInstance() {
		return _sqlInstance;
	}

	@Override
	public byte[] getInstanceCode() {
		return _instanceCode;
	}

	@Override
	public long getOrgProcessId() {
		return _orgProcessId;
	}

	@Override
	public String getOrgHostName() {
		return _orgHostName;
	}

	@Override
	public int getStatusFlag() {
		return _statusFlag;
	}

	/**
	 * Lets a caller replace the status flag decoded from the message.
	 */
	@Override
	public void setStatusFlag(int flag) {
		_statusFlag = flag;
	}

	@Override
	public RemoteChannelType getRemoteChannelType() {
		return _remoteChannelType;
	}
}
