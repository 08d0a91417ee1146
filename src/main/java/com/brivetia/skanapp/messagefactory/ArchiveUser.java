package com.brivetia.skanapp.messagefactory;

import java.util.ArrayList;

/// <summary>
/// Holds a database instance and a user profile pertaining to that database.
/// </summary>
public class ArchiveUser {
	private ISqlInstance _sqlInstance;
	private User _user;

  /// <summary>
  /// Gets or sets the database instance for this archive.
  /// </summary>
  public ISqlInstance getGo2GetSqlInstance() {
	  return _sqlInstance;
  }

  public void setInstance(ISqlInstance value) {
		_sqlInstance = value;
  }

  /// <summary>
  /// Gets or sets the user record for this archive.
  /// </summary>
  public User getUser() {
	  return _user;
  }

  public void setUser(User value) {
		_user = value;
  }

  /**
   * value must not be null. Only the group's id and memo are taken from it; the user's current
   * last language code is passed back unchanged.
   */
  public void setLastVisibleToUserGroup(IUserGroup value) {
	  _user.setLastVisibleToUserGroup(value.getId(), value.getMemo(), _user.getLastLanguageCode());
  }

  public void setLastPrinter(String printer) {
	  _user.setLastPrinter(printer);
  }

  public String getLastPrinter()
  {
	return _user.getLastPrinter();
  }

  public void setLastDoPrint(boolean val)
  {
	  _user.setLastDoPrint(val);
  }

  public boolean getLastDoPrint()
  {
	return _user.getLastDoPrint();
  }

  public IUserGroup getLastVisibleToUserGroup() {
	return _user.getLastVisibleToUserGroup();
  }

  /// <summary>
  /// Gets the instance id and the user id, delimited by an underscore ("_").
  /// </summary>
  /// <returns>A string in the form: "instanceId_userId".</returns>
  public String getKey() {
	  // Must use the same format as the static getKey so that the two keys compare equal. For
	  // example, instance 3 and user 42 give "3_42".
	  return Integer.toString(_sqlInstance.getGo2GetInstanceId()) + "_" + Integer.toString(_user.getUserId());
  }

  public static String getKey(int sqlInstanceId, int userId)
  {
	  return Integer.toString(sqlInstanceId) + "_" + Integer.toString(userId);
  }

  /**
   * Writes two fields, the instance first and then the user. AddFieldBytesPre adds chunks to
   * bufferArray and advances bufferPosition, and the chunks are joined into a single array at the
   * end.
   */
  public byte[] toBytes()
  {
	  ArrayList<byte[]> bufferArray = new ArrayList<byte[]>();
	int[] bufferPosition = {0};
	  byte [] sourceBytes;
	  byte [] destinationBytes;

	  sourceBytes = _sqlInstance.toBytes(false);
      // this is a non-repeatable unit
	  MessageFactory.AddFieldBytesPre(FieldType.DbInstanceGroup, sourceBytes, bufferArray, bufferPosition);

	  sourceBytes = _user.toBytes();
		MessageFactory.AddFieldBytesPre(FieldType.MUserBlob, sourceBytes, bufferArray, bufferPosition);

	// bufferPosition[0] must equal the sum of the chunk lengths. If it is smaller, the arraycopy
	// below throws.
	destinationBytes = new byte[bufferPosition[0]];
      int destinationOffset = 0;

      for (int i=0; i<bufferArray.size(); i++)
      {
      System.arraycopy(bufferArray.get(i), 0,
       destinationBytes, destinationOffset, bufferArray.get(i).length);
        destinationOffset += bufferArray.get(i).length;
      }
      return destinationBytes;
  }

  /**
   * Each field is a 32-bit type id, then a 32-bit length, then the payload. This returns false
   * only when a declared length runs past the buffer. Unknown fields are skipped, and the method
   * returns true even if no field was recognised.
   */
  public boolean fromBytes(byte [] buffer)
  {
      int[] bufferPosition = {0};
	  int BUFFER_MAX = buffer.length;
      int bufferLength;
      FieldType fieldType;

      while (bufferPosition[0] + MessageFactory.FieldOverhead() <= BUFFER_MAX)
      {
		int fieldTypeId = MessageFactory.GetField32(buffer, bufferPosition);
		bufferLength = MessageFactory.GetField32(buffer, bufferPosition);
        fieldType = MessageFactory.GetFieldType(fieldTypeId);
        if (bufferPosition[0] + bufferLength > BUFFER_MAX)
        {
          return false;
        }
        // valid fields can have a zero length
        if (bufferLength == 0)
		{
			bufferPosition[0] += bufferLength;
	}
        else
        {
          switch (fieldType)
          {
            case MArchiveUserBlob:
              // A nested archive-user blob is parsed into this same object. When it parses, any
              // bytes after it are ignored.
              if (fromBytes(MessageFactory.GetFieldBytes(buffer, bufferLength, bufferPosition)))
              {
                // done.  This is a non-repeatable unit
                return true;
              }
              break;
            case DbInstanceGroup:
            {
				byte[] instanceBytes = MessageFactory.GetFieldBytes(buffer, bufferLength, bufferPosition);
			  ISqlInstance sqlInstance = new SqlInstance();
				// If the payload fails to parse, the previous instance is kept. The same applies
				// to the user below.
				if (sqlInstance.fromBytes(instanceBytes))
			  {
				  _sqlInstance = sqlInstance;
			  }
			  }break;
            // user unit
            case MUserBlob:
            {
				byte [] userBytes = MessageFactory.GetFieldBytes(buffer, bufferLength, bufferPosition);
			  User user = new User();
				if (user.fromBytes(userBytes))
			  {
				  _user = user;
			  }
			  }break;
            default:
              // invalid/unused field
              // no action
				bufferPosition[0] += bufferLength;
				break;
          }
        }
      }
      // always accepted
      return true;
  }

	/**
	 * Starts with non-null members, so the getters, getKey and toBytes work before any setter or
	 * fromBytes call.
	 */
	public ArchiveUser() {
		_user = new User();
		_sqlInstance = new SqlInstance();

	}

}
