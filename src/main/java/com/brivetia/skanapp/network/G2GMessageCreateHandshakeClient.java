/*
 * Reads the IP address, host name and port number fields of a handshake message from its bytes.
 * Reading starts at _posBeyond as the G2GMessage constructor leaves it. Each field has an 8-byte
 * header read by PeekFieldLength, and other field types are skipped. A field that is never read
 * keeps its default value, null or 0.
 */
package com.brivetia.skanapp.network;

import com.brivetia.skanapp.messagefactory.FieldType;
import com.brivetia.skanapp.messagefactory.G2GMessage;
import com.brivetia.skanapp.messagefactory.MessageFactory;

class G2GMessageCreateHandshakeClient extends G2GMessage {

    private int _portNumber;
    private String _hostName;
    private String _ipAddress;


    public int getPortNumber() { return _portNumber; }
    public String getHostName() { return _hostName; }
    public String getIpAddress() { return _ipAddress; }

    public G2GMessageCreateHandshakeClient(byte[] bytesIn) {
        super(bytesIn);
        int lenBytes = bytesIn.length;
        int[] fieldLength;
        int[] posIter = new int[1];

        boolean hostNameRead = false;
        boolean portNumberRead = false;
        boolean ipAddressRead = false;
        // Reading stops when the bytes run out or all three fields are read, so a later duplicate
        // field is never read.
        while(_posBeyond < bytesIn.length & !(hostNameRead & portNumberRead & ipAddressRead)) {
            fieldLength = new int[1];
            int ft = MessageFactory.PeekFieldLength(bytesIn, _posBeyond, lenBytes, fieldLength);
            // Stops when the declared length does not fit after the 8-byte header. Example: 40
            // bytes, _posBeyond 30 and a field length of 3 gives 3 > 40-30-8 = 2, so parsing ends.
            if (fieldLength[0] < 0 || fieldLength[0] > lenBytes - _posBeyond - 8) {
                break;
            }

            // Skip the 8-byte field header
            posIter[0] = _posBeyond + 8;
            _posBeyond += 8;

            switch(FieldType.forValue(ft)) {
                case IpAddress:
                    _ipAddress = MessageFactory.GetFieldString(bytesIn, fieldLength, posIter);
                    _posBeyond += fieldLength[0];
                    ipAddressRead = true;
                    break;
                case HostName:
                    _hostName = MessageFactory.GetFieldString(bytesIn, fieldLength, posIter);
                    _posBeyond += fieldLength[0];
                    hostNameRead = true;
                    break;

                case PortNumber:
                    // _posBeyond moves by the declared field length, not by the four bytes
                    // GetField32 reads.
                    _portNumber = MessageFactory.GetField32(bytesIn, posIter);
                    _posBeyond += fieldLength[0];
                    portNumberRead = true;
                    break;
                default:
                    // Skip it.
                    _posBeyond += fieldLength[0];
                    break;
            }
        }
    }
}
