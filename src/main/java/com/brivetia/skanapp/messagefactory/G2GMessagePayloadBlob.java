/*
 * Wraps a message whose body is one opaque payload: once the base header is parsed, every
 * remaining byte is copied into _payloadBlob.
 */
package com.brivetia.skanapp.messagefactory;

public class G2GMessagePayloadBlob extends G2GMessage implements IG2GMessagePayloadBlob {
	private byte[] _payloadBlob;

	public G2GMessagePayloadBlob(byte[] bytes) {
		super(bytes);
		// For an Unknown message type nothing is copied, and getPayloadBlob returns null.
		if(super.getMessageType() == MessageType.Unknown) {
			return;
		}				
		// Example: a 40-byte message with _posBeyond at 16 gives a 24-byte blob.
		_payloadBlob = new byte[bytes.length - _posBeyond];
		System.arraycopy(bytes, _posBeyond, _payloadBlob, 0, _payloadBlob.length);
	}

	@Override
	public byte[] getPayloadBlob() {
		return _payloadBlob;
	}
}
