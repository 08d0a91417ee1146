/*
 * Extends the common message parse with counter fields. After the base constructor stops at the
 * first unread field, this constructor walks the rest for a counter type id, a user id, a 24-byte
 * database instance code and a raw counter blob, skipping any other fields by length.
 */
package com.brivetia.skanapp.messagefactory;

public class G2GMessageCounter extends G2GMessage implements IG2GMessageCounter {


	public G2GMessageCounter(byte[] input) {
		super(input);
		int nByteLength = input.length;
		int[] nPos = new int[1];
		
		while ( (_posBeyond) < input.length) {
			
			int[] nFieldLength = new int[] { 0 };

			int nTypeInt32 = MessageFactory.PeekFieldLength(input, _posBeyond, nByteLength, nFieldLength);
			// A field whose length does not fit after its 8-byte header ends parsing silently,
			// leaving later fields at their defaults.
			if (nFieldLength[0] < 0 || nFieldLength[0] > nByteLength - _posBeyond - 8) {
				// if data is too small
				return;
			}

			FieldType nType = MessageFactory.GetFieldType(nTypeInt32);
			
			// skip the 8-byte field header
			_posBeyond += 8;
			// nPos mirrors _posBeyond because GetField32 advances an int[1]; the result is copied
			// back after each read.
			nPos[0] = _posBeyond;

			// switch on the type
			switch (nType) {

			case CounterTypeId:
				if (nFieldLength[0] == 4) {
					_counterTypeId = MessageFactory.GetField32(input, nPos);
					_posBeyond = nPos[0];
				} else
					_posBeyond += nFieldLength[0];
				break;

			case UserId:
				if (nFieldLength[0] == 4) {
					_userId = MessageFactory.GetField32(input, nPos);
					_posBeyond = nPos[0];
				} else
					_posBeyond += nFieldLength[0];
				break;
			
			case DbInstanceCode:
				// The instance code is copied only when the field is exactly 24 bytes, matching
				// the array size; otherwise the field is skipped.
				if (nFieldLength[0] == 24) {
					System.arraycopy(input, _posBeyond, _instanceCode, 0, _instanceCode.length);
					_posBeyond += nFieldLength[0];
				} else
					_posBeyond += nFieldLength[0];
				break;

			case CounterBlob:
				_counterBlob = new byte[nFieldLength[0]];
				System.arraycopy(input, _posBeyond, _counterBlob, 0, _counterBlob.length);
				_posBeyond += nFieldLength[0];
				break;
				
			default:
				_posBeyond += nFieldLength[0];
			}
		}
	}

	@Override
	public byte[] getInstanceCode() {
		return _instanceCode;
	}
	
	@Override
	public int getUserId() {
		return _userId;
	}

	@Override
	public int getCounterTypeId() {
		return _counterTypeId;
	}

	@Override
	public byte[] getCounterBlob() {
		return _counterBlob;
	}

	private byte[] _instanceCode = new byte[24];
	private byte[] _counterBlob;
	private int _userId;
	private int _counterTypeId;
}
