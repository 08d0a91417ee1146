package com.brivetia.skanapp.messagefactory;

/// <summary>
/// Holds an IPv4 address and a TCP port number.
/// </summary>
public class AddressPort {
  private String _address;
  private int _port;

  /**
   * Neither value is checked; the address string and port number are stored as given, and the
   * setters can replace either one later.
   */
  public AddressPort(String address, int port)
  {
    _address = address;
    _port = port;
  }

  /// <summary>
  /// Gets the string containing the IPv4 address.
  /// </summary>
  public String getIpAddress()
  {
		return _address;
  }

  /// <summary>
  /// Gets the TCP port number.
  /// </summary>
  public int getPortNumber()
  {
		return _port;
  }

  /// <summary>
  /// Sets the TCP port number.
  /// </summary>
  public void setPortNumber(int value)
  {
		_port = value;
  }

  /// <summary>
  /// Sets the IPv4 address.
  /// </summary>
  public void setIpAddress(String value)
  {
		_address = value;
  }

}
