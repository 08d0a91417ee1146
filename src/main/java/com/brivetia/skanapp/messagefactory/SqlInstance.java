/*
 * Describes a database server instance: its host and instance names, protocol endpoints,
 * connection strings, resolved IP addresses, and a 24-byte instance code with its numeric id.
 * fromBytes fills it from a tagged message in which each field is a 4-byte id, a 4-byte length and
 * a payload. toBytes writes a group field wrapping the same data back out, patching the group
 * length once all children are written. Init runs from the constructor so string fields start
 * empty and the code buffers exist before either path runs.
 */
package com.brivetia.skanapp.messagefactory;

import java.net.InetAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.UUID;

public class SqlInstance implements ISqlInstance
{
	/**
	 * Bit set of connection protocols, OR-ed in by fromBytes for each protocol field it sees;
	 * isValid reads it.
	 */
	private int _protocolMask;
	/**
	 * Ordered list in which index 0 is the string every protocol gets; addPriorityConnString puts
	 * new entries there.
	 */
	private ArrayList<String> _connStrings;
	private String _serverName;
	private String _sqlInstanceName;
	private boolean _isClustered;
	private String _version;
	private String _tcp;
	private String _np;
	private String _via;


	/**
	 * Decodes the instance code inside isGo2GetInstanceCodeValid.
	 */
	private CodeDecoder codec;

	private int _go2GetInstanceId;
	private String _go2GetInstanceName;
	/**
	 * Holds 24 bytes from Init. setGo2GetInstanceCode and setGo2GetInstanceCodeHex write into this
	 * buffer in place, while fromBytes replaces it.
	 */
	private byte[] _go2GetInstanceCode;

    private int _currentUpdate;
    private int _nextUpdate;
    private int _deleteOrMoveOrigFile;
    
    private ArrayList<InetAddress> _ipAddresses;

	private byte[] _go2GetMasterCode;

	private String _msFormatSignature;

    /**
     * Starts true and changes only through setIsOnline or setActive.
     */
    private boolean _isOnline = true;

	public SqlInstance()
    {
        Init();
    }

	@Override
	public void setIsOnline( boolean status)
    {
        _isOnline = status;
    }

	@Override
	public boolean getIsOnline()
    {
        return _isOnline;
    }

	/**
	 * The engine's word for setIsOnline: the network reports the instance up or down.
	 */
	public void setActive(boolean active)
    {
        setIsOnline(active);
    }

	private void Init()
    {
        // Setting strings to empty and lists to new objects lets getters such as getHostName,
        // getTcp and getConnectionString call methods on them without null checks.
        _connStrings = new ArrayList<String>();
        _ipAddresses = new ArrayList<InetAddress>();
        _go2GetInstanceId = 0;
        _go2GetInstanceName = "";
        // Sized to the 24 bytes that fromBytes and setGo2GetInstanceCode require.
        _go2GetInstanceCode = new byte[24];
        _deleteOrMoveOrigFile = 0;
        codec = new CodeDecoder();

	    // placeholder for the master code
	    _go2GetMasterCode = new byte[24];

	    _serverName = "";
	    _sqlInstanceName = "";
	    _isClustered = false;
	    _version = "";
	    _tcp = "";
	    _np = "";
	    _via = "";
	    _msFormatSignature = "";
	}

	@Override
	public InetAddress getIpAddress(int i )
	{
		// The index is zero-based; an out-of-range index gives null.
		if( i >= 0 && i < _ipAddresses.size() )
			return _ipAddresses.get(i);
		return null;
	}

	@Override
	public int getIpAddressCount()
	{
		return _ipAddresses.size();
	}

	@Override
	public void addIPAddress( InetAddress addr )
	{
		boolean found = false;

		for( int i=0; i<_ipAddresses.size(); i++ )
		{
			// Duplicates are judged by InetAddress.toString, which holds the hostname text and the
			// literal address. The same address resolved under different names is therefore kept
			// twice.
			if( _ipAddresses.get(i).toString().equals(addr.toString()) )
			{
				found = true;
				break;
			}
		}

		if( !found )
		{
			_ipAddresses.add( addr );
		}
	}
	
	public void ClearIpAddresses()
	{
		_ipAddresses.clear();
	}

	public static boolean isTheOne( byte[] var, byte[] go2GetInstanceCode )
	{
		if ( var == null || go2GetInstanceCode == null )
		{
			return false;
		}
		
		// Both arrays must be non-null, of equal length and equal byte by byte; for example, two
		// 24-byte codes differing only in the last byte give false.
		if ( var.length == go2GetInstanceCode.length )
		{
			for ( int i = 0; i < var.length; i++ )
			{
				if ( var[i] != go2GetInstanceCode[i] ) 
				{
					return false;
				}
			}
		}
		else
		{
			return false;
		}
		
		return true;
	}
	
	@Override
	public boolean isTheOne( byte[] var )
	{
        // Compares the stored code with the given bytes through the static overload; a null
        // argument gives false.
        return isTheOne(_go2GetInstanceCode, var);
	}
	
	@Override
    public String getLocationId()
    {
        // Joins the two names with a dot, so "SRV" and "INST" give "SRV.INST"; with nothing
        // parsed, it returns ".".
        return _serverName + "." + _sqlInstanceName;
    }
	
	@Override
    public String getMSFormatSignature()
    {
        return _msFormatSignature;
    }

    // inflates this object from a byte array
	@Override
    public boolean fromBytes(byte[] data)
    {
    	// Input shorter than one 8-byte field header is rejected at once.
    	if ( data.length < 8 )
    		return false;
    	
    	int nLength = 0;
       	int[] pos = new int[1];
    	int i = 0;
    	FieldType fldType;
    	String strRoot;

    	pos[0] = 0;
    	int nArrayLength = data.length;

    	while ( pos[0] < nArrayLength )
    	{
            // Each field starts with a 4-byte id and then a 4-byte length, both read through
            // GetField32, which advances pos.
            i = MessageFactory.GetField32(data, pos);
                        
            // read the field length and make sure the field fits into the message
    		nLength = MessageFactory.GetField32(data, pos);
    		fldType = MessageFactory.GetFieldType(i);

            // A field running past the end fails the whole parse, but fields already read stay set
            // on this object.
            if ( pos[0] + nLength > nArrayLength )
                return false;

    		switch ( fldType )
    		{
                case DbInstanceId:
                    // Fixed-size fields with the wrong length fail the parse rather than being
                    // skipped.
                    if ( nLength != 4 )
                        return false;
                    
                    _go2GetInstanceId = MessageFactory.GetField32(data, pos);
                    break;
                    
                case DbInstanceCode:
                    if ( nLength != 24 )
                        return false;
                    
                    _go2GetInstanceCode = MessageFactory.GetFieldBytes(data, nLength, pos);
                    break;
    			
                //DeleteOrMoveOrigFile
    			case DeleteOrMoveOrigFile:
    				if ( nLength != 4 )
                    	return false;
                
    				_deleteOrMoveOrigFile = MessageFactory.GetField32(data, pos);
    				break;
    				
                    // IP Address
                case IpAddress:
                    // The payload is copied out and decoded as a string on its own, so the string
                    // read starts at offset 0 of the copy.
                    byte[] ipBytes = MessageFactory.GetFieldBytes(data, nLength, pos);
                    String mergedIpAddreses = MessageFactory.GetFieldString(ipBytes, nLength, new int[]{0});
                    // Splits on ';' into at most 10 pieces, the last holding any remainder. The
                    // trailing ';' that toBytes writes yields an empty last piece, which is
                    // skipped below.
                    String[] ipNames = mergedIpAddreses.split(";", 10);
                    
                    for (String name : ipNames)
                    {
                    	if ( !name.isEmpty() )
                    	{
                    		try 
                    		{
								// getByName may perform a name lookup. Names that fail to resolve
								// are dropped silently, and the rest are still added.
								this.addIPAddress(InetAddress.getByName(name));
							} catch (Exception ee) { 
							}
                    	}
                    }
                    
                    break;
                    
                // DbGo2GetInstanceName
                case DbGo2GetInstanceName:
                    _go2GetInstanceName = MessageFactory.GetFieldString(data, nLength, pos) ;
                    break;
                    
                // DbHostName
                case DbHostName:
                    _serverName = MessageFactory.GetFieldString(data, nLength, pos) ;
                    break;
                    
                // DbSqlInstanceName 
                case DbSqlInstanceName:
                    _sqlInstanceName = MessageFactory.GetFieldString(data, nLength, pos) ;
                    break;
                    
                // DbInstanceIsClustered
                case DbInstanceIsClustered:
                    if ( nLength != 1 )
                        return false;
                //bool is 1 byte
                    _isClustered = MessageFactory.GetFieldBool(data, nLength, pos);
                    break;
                    
                // DbSqlVersion
                case DbSqlVersion:
                    _version = MessageFactory.GetFieldString(data, nLength, pos) ;
                    
                    break;
                    
                // DbProtocolIp        
                case DbProtocolIp:
                    _tcp = MessageFactory.GetFieldString(data, nLength, pos) ;
                    // Each protocol field sets its bit, so a message with only the TCP field gives
                    // a mask equal to the Tcp value, and isValid becomes true.
                    _protocolMask |= SqlConnectionProtocol.Tcp.getValue();
                    break;
                    
                // DbProtocolNp    
                case DbProtocolNp:
                    _np = MessageFactory.GetFieldString(data, nLength, pos) ;
                    _protocolMask |= SqlConnectionProtocol.NamedPipes.getValue();
                    break;
                    
                // DbProtocolVia    
                case DbProtocolVia:
                    _via = MessageFactory.GetFieldString(data, nLength, pos) ;
                    _protocolMask |= SqlConnectionProtocol.VIA.getValue();
                    
                    break;
                    
                // ConnectionString
                case ConnectionString:
                    strRoot = MessageFactory.GetFieldString(data, nLength, pos);
                    // Strings are appended in message order, so the first ConnectionString field
                    // becomes the one getConnectionString returns, unless addPriorityConnString
                    // later inserts one ahead of it.
                    _connStrings.add(strRoot);
                    break;
                    
                case NextUpdate:
                    if ( nLength != 4 )
                        return false;
                    
                    _nextUpdate = MessageFactory.GetField32(data, pos);
                    break;
                    
                case CurrentUpdate:
                	if ( nLength != 4 )
                        return false;
                    
                    _currentUpdate = MessageFactory.GetField32(data, pos);
                    break;
                    
                case DbMsSignature:
                	_msFormatSignature = MessageFactory.GetFieldString(data, nLength, pos) ;
                    break;
                    
                // DbInstanceGroup does nothing
                case DbInstanceGroup:
                    // pos is not advanced, so the next loop pass reads the group's payload as
                    // ordinary child fields.
                    break;
                    
                default:
                    // Unknown fields are skipped by their declared length.
                    pos[0] += nLength;
                    break;
    		}
    	}
        
        return true;
    }
    
	@Override
    public byte[] toBytes(boolean includeIP)
    {
		ArrayList<byte[]> fields = new ArrayList<byte[]>();
		int[] _currentWriteLocation = new int[1];

        // Writes the group header first with length 0 and returns its index in fields, so its
        // length can be patched at the end.
        int nConfigXmlGroup = MessageFactory.AddGroupFieldPre(FieldType.DbInstanceGroup, 0, fields, _currentWriteLocation);

        MessageFactory.AddField32Pre(FieldType.DbInstanceId, getGo2GetInstanceId(), fields, _currentWriteLocation);
        MessageFactory.AddFieldStringPre(FieldType.DbMsSignature, getMSFormatSignature(), fields, _currentWriteLocation);
        MessageFactory.AddFieldStringPre(FieldType.DbHostName, getServerName(), fields, _currentWriteLocation);
        MessageFactory.AddFieldStringPre( FieldType.DbSqlInstanceName, getSqlInstanceName(), fields, _currentWriteLocation);

        MessageFactory.AddFieldStringPre( FieldType.DbSqlVersion, _version, fields, _currentWriteLocation);
        MessageFactory.AddFieldBoolPre( FieldType.DbInstanceIsClustered, _isClustered, fields, _currentWriteLocation);

        MessageFactory.AddFieldStringPre(FieldType.DbGo2GetInstanceName, getGo2GetInstanceName(), fields, _currentWriteLocation);
        MessageFactory.AddFieldBytesPre(FieldType.DbInstanceCode, getGo2GetInstanceCode(), fields, _currentWriteLocation);

        MessageFactory.AddField32Pre(FieldType.DeleteOrMoveOrigFile, _deleteOrMoveOrigFile, fields, _currentWriteLocation);
        MessageFactory.AddField32Pre(FieldType.CurrentUpdate, getCurrentUpdate(), fields, _currentWriteLocation);
        MessageFactory.AddField32Pre(FieldType.NextUpdate, getNextUpdate(), fields, _currentWriteLocation);

        // Only the first connection string is written, whatever the protocol argument.
        MessageFactory.AddFieldStringPre(FieldType.ConnectionString, this.getConnectionString(SqlConnectionProtocol.Tcp), fields, _currentWriteLocation);

        // Override the IP stuff here
        if (!getTcp().isEmpty()) 
        {
            MessageFactory.AddFieldStringPre(FieldType.DbProtocolIp, this.getTcp(), fields, _currentWriteLocation);

                StringBuilder sb = new StringBuilder();

                for (int i = 0; i < _ipAddresses.size(); i++)
                    sb.append(_ipAddresses.get(i).getHostAddress() + ";");

                if (sb.length() > 0)
                {
                    // The address list is encoded with Java's "Unicode" charset, and the result
                    // passes through RemoveUnicodeBOM before being stored as raw bytes.
                    Charset charset = Charset.forName("Unicode");

                    byte[] buffer = sb.toString().getBytes(charset);
                    byte[] unicode = MessageFactory.RemoveUnicodeBOM(buffer);
                    
                    MessageFactory.AddFieldBytesPre( com.brivetia.skanapp.messagefactory.FieldType.IpAddress, unicode , fields, _currentWriteLocation);
                    
                }
        }

        // Update the message size, from the location we wrote down earlier
        byte[] byteLenBuf = (byte[])fields.get(nConfigXmlGroup);
        int[] sizeTmp = new int[1];
        // The group length excludes the group's own header, so subtracting FieldOverhead from the
        // total bytes written gives the size of its children; the header buffer is patched in
        // place.
        sizeTmp[0] = _currentWriteLocation[0] - MessageFactory.FieldOverhead();
        MessageFactory.SetFieldLength(byteLenBuf, sizeTmp);

        // _currentWriteLocation now holds the total size of all pieces, so concatenating them
        // fills the array exactly.
        byte[] returnArray = new byte[_currentWriteLocation[0]];
        int nPosition = 0;
        
		for (int i = 0; i < fields.size(); i++)
		{
            System.arraycopy(fields.get(i), 0, returnArray, nPosition, fields.get(i).length);
            nPosition += fields.get(i).length;
		}

        return returnArray;
    }

	@Override
    public boolean isValid()
    {
        // True once fromBytes has seen any protocol field; an object that was never parsed stays
        // invalid.
        return (_protocolMask > 0);
    }

	@Override
    public boolean isGo2GetInstanceCodeValid()
    {
        try
        {
        	// Any failure while decoding, splitting or parsing, such as fewer than two
        	// ';'-separated parts or a non-numeric second part, counts as invalid.
        	String str = codec.UndoIt(_go2GetInstanceCode);
            String[] val = str.split(";", 10);
            // The second part must equal the stored instance id.
            int idx = Integer.parseInt(val[1]);
            
            if ( idx == _go2GetInstanceId )
    			return true;
    		else
    			return false;
    		
        }
        catch (Exception e)
        {
        	return false;
        }
    }

	@Override
    public boolean isGo2GetInstance()
    {
        // An id of 0, the Init value, or a negative id means no instance id has been set.
        return (_go2GetInstanceId > 0);
    }
    
	@Override
    public int getSqlConnectionProtocalMask() 
    { 
    	return _protocolMask; 
    }

	@Override
    public String getServerName() { return _serverName; }
    
	@Override
    public String getHostName() 
    { 
    	// An empty server name gives an empty string.
    	if ( _serverName.isEmpty() )
        	return "";
    	
        // With a backslash, returns the part before the first one as written, so "srv\INST" gives
        // "srv". With no backslash, the whole name is upper-cased, so "srv" gives "SRV".
        int pos = _serverName.indexOf("\\");
    	if ( pos < 0 )
    		return _serverName.toUpperCase();
        
        return _serverName.substring(0, pos);
    }
    
	@Override
    public String getSqlInstanceName() { return _sqlInstanceName; }
    
	@Override
    public boolean isClustered() { return _isClustered; }
    
	@Override
    public String getVersion() { return _version; }
    
	@Override
    public String getTcp() { return _tcp; }
    
	@Override
    public String getNamedPipes() { return _np; }
    
	@Override
    public String getVIA() { return _via; }
    
	@Override
    public String getConnectionString(SqlConnectionProtocol type)
    {
        // every protocol uses the first connection string
            if ( _connStrings.size() > 0 )
			{
            	return _connStrings.get(0);
			}
			return "";
    }
    
	@Override
    public String getPort(SqlConnectionProtocol type)
    {
        // Returns the endpoint text parsed for that protocol, which is empty if its field never
        // arrived; other protocol values give null.
        switch (type)
        {
            case Tcp:
                return _tcp;
            
            case NamedPipes:
                return _np;
            
            case VIA:
                return _via;
            
            default:
                return null;
        }
    }
    
	@Override
    public int getGo2GetInstanceId() { return _go2GetInstanceId; }

	@Override
    public void setGo2GetInstanceId(int val) { _go2GetInstanceId = val; }
    
	@Override
    public String getGo2GetInstanceName() { return _go2GetInstanceName; }

	@Override
    public void setGo2GetInstanceName(String val) { _go2GetInstanceName = val; }

	@Override
    public byte[] getGo2GetInstanceCode() { return _go2GetInstanceCode; }

	@Override
	public String getToken() { 
		return null; }

	@Override
	public String setOCRXData(String data) { return null; }

	@Override
    public void setGo2GetInstanceCode(byte[] val) 
    {
        // Null or any length other than 24 is ignored and the current code is kept; otherwise the
        // bytes are copied into the existing buffer.
        if (val == null || val.length != 24)
            return;

        System.arraycopy(val, 0, _go2GetInstanceCode, 0, val.length);
    }

	@Override
	public String getOCRXData(String Random)
	{
		return null;
	}

	@Override
	public String getGo2GetInstanceCodeHex()
	{
		StringBuilder sb = new StringBuilder();

		for( int i=0; i<_go2GetInstanceCode.length; i++ )
		{
			// Masking with 0xff turns signed bytes into 0..255, so each prints as two lowercase
			// hex digits; a 24-byte code gives 48 characters.
			sb.append( String.format("%02x", _go2GetInstanceCode[i] & 0xff) );
		}

		return sb.toString();
	}

	@Override
	public void setGo2GetInstanceCodeHex( String hex )
	{
		int strpos = 0;
		int byPos = 0;

		// Reads two hex digits per byte from the start, so "0aff" sets bytes 0 and 1 to 0x0a and
		// 0xff. It stops at the end of the string or the buffer, leaving any later bytes
		// unchanged.
		while( strpos < hex.length() && byPos < _go2GetInstanceCode.length )
		{
			String s = hex.substring( strpos, strpos+2 );
			strpos+=2;
			_go2GetInstanceCode[byPos++] = (byte)Integer.parseInt( s, 16 );
		}
	}

	@Override
	public void addPriorityConnString(String connString)
	{
		// Inserting at index 0 makes this the string getConnectionString returns.
		_connStrings.add( 0, connString );
	}
	
	@Override
	public int getCurrentUpdate()
	{
		return _currentUpdate;
	}
	
	@Override
	public int getNextUpdate() 
	{
		return _nextUpdate;
	}

	@Override
	public int getFilePartitionCount() { return 0; }

	@Override
	public void clearIpAddresses() {}

	@Override
	public void copyFrom(ISqlInstance instance) {}

	@Override
	public boolean containsPartition( UUID partition ) { return false; }

	@Override
	public void generateMSFormatSignature(String dbName) {}

	public void CopyFrom(ISqlInstance other) {}
}
