/*
 * Parses an error reply into an error number and message, using the same field-by-field walk as
 * the other reply parsers: peek the type and length, skip the 8-byte header, then read or skip the
 * value. A message without these fields leaves the number at 0 and the message null.
 */
package com.brivetia.skanapp.messagefactory;

public class G2GMessageError 
	extends G2GMessage 
	implements IG2GMessageError {

	private String _errorMessage;
	@Override
	public String getErrorMessage() {
		return _errorMessage;
	}

	private int _errorNumber;
	@Override
	public int getErrorNumber() {
		return _errorNumber;
	}

	public G2GMessageError(byte[] aData) {
		super(aData);
	
		FieldType TempFieldType;
		int TempAvailable = aData.length;
		int[] TempFieldLength = new int[1];
	    int[] TempFieldPositionReference = new int[1];
	    
		while(_posBeyond < TempAvailable) {
			TempFieldLength[0] = 0;
			TempFieldType = FieldType.forValue(MessageFactory.PeekFieldLength(
	                aData, _posBeyond, TempAvailable, TempFieldLength));
			// Bails out on a negative length or one that would overrun the array, keeping whatever
			// was read so far.
			if (TempFieldLength[0] < 0
					|| TempFieldLength[0] > TempAvailable - _posBeyond - 8) {
				return;
			}
			// skip the 8-byte field header
			_posBeyond += 8;
			TempFieldPositionReference[0] = _posBeyond;

			switch (TempFieldType) {
			case ErrorMessage:
				_errorMessage = MessageFactory.GetFieldString(aData,
						TempFieldLength, TempFieldPositionReference);
				_posBeyond = TempFieldPositionReference[0];
				continue;
			case ErrorNumber:
				if (TempFieldLength[0] != 4) {
					_posBeyond += TempFieldLength[0];
					continue;
				}
				_errorNumber = (int) MessageFactory.GetField32(aData,
						TempFieldPositionReference);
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
