/*
 * Holds a remote endpoint's host name, IP address and 24-byte instance code, plus a path, a data
 * buffer, a caller-owned TAG and a retry budget. isTheOne matches a received instance code against
 * the stored one.
 */
package com.brivetia.skanapp.messagefactory;

public class ContentEndPoint {

	public ContentEndPoint(String hostName, String ipAddress, byte[] instanceCode) {
		_hostName = hostName;
		_ipAddress = ipAddress;
		// The code is copied only when it is exactly 24 bytes long; otherwise the stored array
		// keeps its initial contents.
		if (instanceCode != null && instanceCode.length == _instanceCode.length) {
			System.arraycopy(instanceCode, 0, _instanceCode, 0, instanceCode.length);
		}
	}

	public boolean isValid() {
		return _hostName != null && !_hostName.isEmpty();
	}
	
	public String getHostName() {
		return _hostName;
	}
	
	/**
	 * Each call uses up one try. With _maxTries at 3 it returns true three times, then false from
	 * the fourth call on.
	 */
	public boolean canTryMore() { 
		return --_maxTries >= 0; 
	}
	
	public String getIpAddress() { 
		return _ipAddress; 
	}
	
	public byte[] getInstanceCode() {
		return _instanceCode;
	}
	
	public String getPath() {
		return _path;
	}
	
	public void setPath(String path) {
		_path = path;
	}
	
	public boolean isTheOne(byte[] instanceCode) {
		if (instanceCode == null)
			return false;
		if (instanceCode.length != _instanceCode.length)
			return false;
		for(int i=0; i<_instanceCode.length; i++) {
			if (_instanceCode[i] != instanceCode[i])
				return false;
		}
		return true;
	}
	
	public void setData(byte[] data) {
		_data = data;
	}
	
	public byte[] getData() {
		return _data;
	}
	
	private String _hostName;
	private String _ipAddress;
	private byte[] _instanceCode = new byte[24];
	private String _path;
	private byte[] _data;
	private int _maxTries = 3;

	public Object TAG = null;
}
