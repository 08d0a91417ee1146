/*
 * Holder for a request: a UUID, a MessageType and a payload byte array, set once in the
 * constructor with getters only. The array reference is stored and returned as given, so changes
 * to it by the caller show through getData.
 */
package com.brivetia.skanapp.messagefactory;

import java.util.UUID;

public class Request
	{
        private UUID _guid;
        public UUID getGuid(){return _guid;}
        private MessageType _messageType;
        public MessageType getMessageType(){return _messageType;}
        private byte[] _data;
        public byte[] getData(){return _data;}

        public Request(UUID guid, MessageType messageType, byte[] data)
        {
            _guid = guid;
            _messageType = messageType;
            _data = data;
        }
	}
