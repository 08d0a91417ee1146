/*
 * Holds one result parsed from a tagged binary message. fromBytes walks fields made of an 8-byte
 * header plus payload, filling counters, a header string and a list of page-of-interest files,
 * each decoded by its own fromBytes. Lookups then find those files by index or GUID, and
 * isContentInCache checks that every file exists on local disk, assigning cache paths along the
 * way. Position, inputs, privacy and visible user group are set from outside and are not read from
 * the bytes.
 */
package com.brivetia.skanapp.messagefactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Result implements IResult
{
	// Unpacked Fields
	private int mPosition = -1;
    /**
     * Generated per object rather than parsed, so two results decoded from identical bytes still
     * get different ids.
     */
    private UUID mUniqueId = java.util.UUID.randomUUID();
    private int mInputGroupId;
    private List<ICategoryValue> mInputs;
    private int mResultNumber;
    private int mResultCount;
    private int mFileCount;
    private int mPageCount;
    private String mHeader;
    private PrivacyType mPrivacyType;
    private int mVisibleToUserGroupId;

	/**
	 * Filled only by fromBytes. A blob whose own fromBytes fails is left out, so the list's size
	 * can be below mFileCount.
	 */
	private ArrayList<IPageOfInterestFile> mPoifs = new ArrayList<IPageOfInterestFile>();

	@Override
	public void setPosition( int position ) { mPosition = position; }

    @Override
    public boolean hasFile(UUID fileGuid)
    {
        // Linear scan that returns true on the first file whose GUID equals the given one, and
        // false for an empty list.
        for(int fileIndex = 0; fileIndex < mPoifs.size(); fileIndex++)
        {
            if( mPoifs.get(fileIndex).getFileGuid().equals(fileGuid) )
                return true;
        }
        return false;
    }
	
	@Override
	public List<ICategoryValue> getInputs()
	{
		return mInputs;
	}
	
	@Override
	public void setInputs(List<ICategoryValue> inputs)
	{
		mInputs = inputs;
	}
	
	@Override
	public PrivacyType getPrivacyType()
	{
		return mPrivacyType;
	}
	
	@Override
	public void setPrivacyType(PrivacyType privacyType)
	{
		mPrivacyType = privacyType;	
	}
	
	@Override
	public int getVisibleToUserGroupId()
	{
		return mVisibleToUserGroupId;
	}
	
	@Override
	public void setVisibleToUserGroup(int visibleToUserGroupId)
	{
		mVisibleToUserGroupId = visibleToUserGroupId;	
	}
	
	@Override
	public boolean isContentInCache( String serverCacheFolder )
	{
		// Returns true when the list is empty. The loop stops at the first missing file, so files
		// after it keep any unset temp path.
		for(int i = 0; i < mPoifs.size(); i++)
		{
            IPageOfInterestFile file = mPoifs.get(i);
            String path = file.getTempFilePath();
            if (path == null || path.isEmpty())
            {
                // The folder is joined directly to the name, so it needs a trailing separator; for
                // example, folder "/c/" and name "a.tmp" give "/c/a.tmp". The path is stored on
                // the file, so later calls skip this step.
                path = serverCacheFolder + file.getTempFileName();
                file.setTempFilePath(path);
            }
			File f = new File( path );
			if( !f.exists() )
				return false;
		}
		return true;
	}
	
	@Override
	public int getPosition() { return mPosition; }

    @Override
    public UUID getUniqueId() { return mUniqueId; }
	
	@Override
	public int getInputGroupId()
	{
		return mInputGroupId;
	}
	
	@Override
	public int getResultNumber()
	{
		return mResultNumber;
	}
	
	@Override
	public int getResultCount()
	{
		return mResultCount;
	}
	
	@Override
	public int getFileCount()
	{
		return mFileCount;
	}
	
	@Override
	public int getPageCount()
	{
		return mPageCount;
	}

	@Override
	public String getHeader()
	{
		return mHeader;
	}
	
	@Override
	public IPageOfInterestFile getPageOfInterestFile(int pageNumber)
	{
		// The index is zero-based into the parsed list; out-of-range values, including negative
		// ones, give null instead of throwing.
		if( pageNumber < 0 || pageNumber >= mPoifs.size() )
		{
			return null;
		}
		else
		{
			return mPoifs.get(pageNumber);
		}
	}
	
	@Override
	public IPageOfInterestFile getPageOfInterestFile( UUID fileGuid )
	{
        for(int i = 0; i < mPoifs.size(); i++) {
             IPageOfInterestFile file = (IPageOfInterestFile) mPoifs.get(i);
            // A compareTo of zero means the same GUID. The first match wins, and no match gives
            // null.
            if(file.getFileGuid().compareTo(fileGuid) == 0)
                return file;
        }

        return null;
	}

	@Override
	public boolean fromBytes(byte[] bytes)
	{
		// One-element arrays act as out-parameters so the MessageFactory helpers can report a
		// length and advance the read position.
		int[] nFieldLength = new int[1];
		int[] pos = new int[1]; pos[0] = 0;
		int nLength = bytes.length;

		for (int i = pos[0]; i < nLength;)
		{
			nFieldLength[0] = 0;

			// Reads the field id and fills nFieldLength without moving i. The bounds check below
			// then rejects the whole message if the field runs past the end.
			int fldId = MessageFactory.PeekFieldLength(bytes, i, nLength, nFieldLength);

			if (nFieldLength[0] + i > nLength)
				return false;

			// skip the field header
			i += 8;
			// pos marks the payload start for the Get helpers, which advance it; after each read,
			// i is synced from pos.
			pos[0] = i;

			switch (FieldType.forValue(fldId))
			{
				case InputGroupId:
				{
					// A counter field whose length is not 4 is skipped rather than rejected, and
					// the previous value is kept. The same holds for the other counters below.
					if (nFieldLength[0] != 4)
					{
						i += nFieldLength[0];
						break;
					}

					mInputGroupId = MessageFactory.GetField32(bytes, pos);
					i = pos[0];
					break;
				}

				case ResultNumber:
				{
					if (nFieldLength[0] != 4)
					{
						i += nFieldLength[0];
						break;
					}

					mResultNumber = MessageFactory.GetField32(bytes, pos);
					i = pos[0];
					break;
				}

				case ResultCount:
				{
					if (nFieldLength[0] != 4)
					{
						i += nFieldLength[0];
						break;
					}

					mResultCount = MessageFactory.GetField32(bytes, pos);
					i = pos[0];
					break;
				}
					
				case FileCount:
				{
					if (nFieldLength[0] != 4)
					{
						i += nFieldLength[0];
						break;
					}

					mFileCount = MessageFactory.GetField32(bytes, pos);
					i = pos[0];
					break;
				}
					
				case PageCount:
				{
					if (nFieldLength[0] != 4)
					{
						i += nFieldLength[0];
						break;
					}

					mPageCount = MessageFactory.GetField32(bytes, pos);
					i = pos[0];
					break;
				}
					
				case TextValue:
				{
					mHeader = MessageFactory.GetFieldString(bytes, nFieldLength, pos);
					i = pos[0];
					break;
				}

				case PageOfInterestFileBlob:
				{
					// The 4-byte payload holds a byte count. GetFieldBytes then reads that many
					// bytes following it, and pos moves past both.
					if( nFieldLength[0] != 4 )
					{
						i += nFieldLength[0];
						break;
					}
					int nNumberBytes = MessageFactory.GetField32( bytes, pos );
					byte[] data = MessageFactory.GetFieldBytes(bytes, nNumberBytes, pos);
					i = pos[0];
					IPageOfInterestFile file = new PageOfInterestFile();
					if(file.fromBytes(data))
						mPoifs.add( file );
					break;
				}

				default:
				{
					// Unknown field types are skipped by their declared length, so extra fields
					// don't stop parsing.
					i += nFieldLength[0];
					break;
				}
			}
		}

		// Only an overrunning field makes parsing fail; skipped fields and rejected page files
		// still return true.
		return true;
	}
}
