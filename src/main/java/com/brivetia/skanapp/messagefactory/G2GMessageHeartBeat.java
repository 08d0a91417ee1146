/*
 * Decodes a heartbeat message by scanning the field records after the base header and keeping only
 * a 4-byte HeartBeatPeriodSec value. Every other field is skipped by its declared length, and
 * parsing stops at the first length that overruns the buffer.
 */
package com.brivetia.skanapp.messagefactory;

public class G2GMessageHeartBeat extends G2GMessage implements IG2GMessageHeartBeat {
	private int _beatPeriodSec;

	public G2GMessageHeartBeat(byte[] bytes) {
		super(bytes);
		int len = bytes.length;
		int[] fieldLen = new int[1];
		int[] fieldPos = new int[1];

		while(_posBeyond < len) {
			fieldLen[0] = 0;
			int fieldId = MessageFactory.PeekFieldLength(bytes, _posBeyond, len, fieldLen);
			if(fieldLen[0] < 0 || fieldLen[0] > len - _posBeyond - 8)
				return;

			FieldType fieldType = MessageFactory.GetFieldType(fieldId);
			// skip the 8-byte field header
			_posBeyond += 8;
			fieldPos[0] = _posBeyond;
			switch (fieldType) {
			case HeartBeatPeriodSec:
				// A period field of any other length is skipped, and getBeatPeriodSec then returns
				// 0.
				if(fieldLen[0] == 4) {
					_beatPeriodSec = MessageFactory.GetField32(bytes, fieldPos);
					_posBeyond = fieldPos[0];
				}
				else
					_posBeyond += fieldLen[0];
				break;
			default:
				_posBeyond += fieldLen[0];
				break;
			}
		}		
	}

	@Override
	public int getBeatPeriodSec() {
		return _beatPeriodSec;
	}
}
