/*
 * Parses a handshake host message into an IP address, port, host name and an opaque host blob.
 * Starting at the inherited _posBeyond offset, each field has an 8-byte header whose type and
 * length come from MessageFactory.PeekFieldLength; the payload is then decoded by type and
 * _posBeyond moves past it. Unknown types are skipped by their length. Parsing stops at a
 * HostGroup field, which takes all remaining bytes, or at the first field that does not fit the
 * message.
 */
package com.brivetia.skanapp.network;

import com.brivetia.skanapp.messagefactory.FieldType;
import com.brivetia.skanapp.messagefactory.G2GMessage;
import com.brivetia.skanapp.messagefactory.MessageFactory;

class G2GMessageCreateHandshakeHost extends G2GMessage
{
    private String  _ipAddress;
    private int     _portNumber;
    private String  _hostName;
    private byte[]  _hostBlob;

    public byte[] getHostBlob() { return _hostBlob; }

    public String getHostName() { return _hostName; }

    public int getPortNumber() { return _portNumber; }

    public String getIpAddress() { return _ipAddress; }

    public G2GMessageCreateHandshakeHost(byte[] data)
    {
        super(data);
        int msgLen = data.length;
        // One-element arrays let the MessageFactory helpers hand back a length or read offset
        // through them.
        int[] pos = new int[1];
        final int[] fieldLen = new int[1];
        final FieldType[] fieldType = new FieldType[1];
        boolean done = false;

        while (_posBeyond < msgLen && !done)
        {
            fieldType[0] = FieldType.forValue(MessageFactory.PeekFieldLength(data, _posBeyond, msgLen, fieldLen));
            // skip the 8-byte field header
            _posBeyond += 8;
            pos[0] = _posBeyond;

            // A 12-byte field starting at offset 30 of a 40-byte message leaves only 10 bytes, so
            // parsing stops and the fields already read are kept; HostGroup skips the length check
            // because it ignores its declared length.
            if (_posBeyond > msgLen
                    || (fieldType[0] != FieldType.HostGroup && (fieldLen[0] < 0 || fieldLen[0] > msgLen - _posBeyond)))
            {
                break;
            }

            switch(fieldType[0])
            {
                case HostGroup:
                {
                    // HostGroup has to be the last field, since its blob runs from here to the end
                    // of data.
                    fieldLen[0] = data.length - _posBeyond;
                    _hostBlob = new byte[fieldLen[0]];
                    System.arraycopy(data, _posBeyond, _hostBlob, 0, fieldLen[0]);
                    _posBeyond += fieldLen[0];

                    // done!
                    done = true;
                    break;
                }

                case HostName:
                {
                    _hostName = MessageFactory.GetFieldString(data, fieldLen, pos);
                    _posBeyond += fieldLen[0];
                    break;
                }

                case PortNumber:
                {
                    _portNumber = MessageFactory.GetField32(data, pos);
                    _posBeyond += fieldLen[0];
                    break;
                }

                case IpAddress:
                {
                    _ipAddress = MessageFactory.GetFieldString(data, fieldLen, pos);
                    _posBeyond += fieldLen[0];
                    break;
                }

                default:
                {
                    _posBeyond += fieldLen[0];
                    break;
                }
            }
        }
    }
}
