/*
 * Describes one file to be sent as a message part: its name, extension, size, a capture timestamp,
 * a random GUID and per-frame angles. toBytes serializes these, together with the file's bytes,
 * into one ContentBlob group of typed fields, and fromBytes rebuilds the same fields from such
 * bytes. toBytes writes each field through the MessageFactory ...Pre helpers into a list of chunks
 * while an int[1] counter tracks the total length, then patches the group header and joins the
 * chunks. fromBytes walks the fields one header at a time. The file on disk is read only inside
 * toBytes, so the path must still point at it when that is called.
 */
package com.brivetia.skanapp.messagefactory;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class Content implements IContent {

	public Content() {
	}
	
	/**
	 * Takes its values from the file at the given path and from the current clock. The file is not
	 * opened here. File.length() gives 0 for a missing file, and toBytes later uses that length as
	 * its buffer size.
	 */
	public Content(String fullyQualifiedFilename) {
		_path = fullyQualifiedFilename;
		
		// Create a File object using the filepath string.
		//
		File f = new File(_path);
		
		// get the date time (distinct down to a second)
		//
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		String yyyymmddhhmmss = sdf.format(new Date());
		// The 14-digit text is stored as a long so it travels as an 8-byte field. Because the
		// digits run from year down to second, a larger number is a later time.
		_yyyymmddhhmmss = Long.parseLong(yyyymmddhhmmss);	// get long value
		
		_fileName = f.getName();
		_fileType = "";
		// The extension is the text after the last dot: "scan.v2.jpg" gives "jpg". A name with no
		// dot gives "", and so does a name ending in a dot.
		int pos = _fileName.lastIndexOf(".");
		if (pos >= 0)
			_fileType = _fileName.substring(pos + 1);
		
		// Each instance gets a fresh random GUID. fromBytes or setFileGuid can replace it, and
		// toBytes omits the field only if it has been set to null.
		_fileGuid = UUID.randomUUID();
		
		// get the file size in bytes
		_fileLength = f.length();
		
		// Every new content starts with exactly one frame, id 0 at angle 0, so getFrameCount is 1
		// and the CSV is "0.0,".
		_framesAngles.add(new FrameAngle(0, 0));

		// The order number starts at 1, while the image id and file number start at 0. An image id
		// of 0 makes toBytes always read and attach the file data.
		_fileOrderNumber = 1;
		_imageId = 0;
		_fileNumber = 0L;
		_isPendingDelete = false;
		_isReorder = false;
	}

	/**
	 * frameId is used as a position in the list, not matched against FrameAngle ids. A position
	 * outside the list makes ArrayList.get throw IndexOutOfBoundsException.
	 */
	@Override
	public void setFrameAngle(int frameId, int angle) {
		_framesAngles.get(frameId).setAngle(angle);			
	}
	
	/**
	 * Each frame becomes "id.angle,", so frames (0,0) and (1,90) give "0.0,1.90,".
	 * setFramesAnglesCSV reads this format back.
	 */
	@Override
	public String getFramesAnglesCSV() {
		StringBuilder sb = new StringBuilder();
		for(int i=0; i<_framesAngles.size(); i++) {
			FrameAngle anglePair = _framesAngles.get(i);
			sb.append(Integer.toString(anglePair.getFrameId()) +"." +Integer.toString(anglePair.getAngle()) +",");
		}
		return sb.toString();
	}
	
	/**
	 * Replaces all frames from text in the getFramesAnglesCSV format. A piece without a dot, or
	 * with non-numeric parts, throws from array indexing or Integer.parseInt after the list has
	 * already been cleared.
	 */
	@Override
	public void setFramesAnglesCSV(String framesAnglesCSV) {
		_framesAngles.clear();
		String[] framePairs = framesAnglesCSV.split(",");
		for(int i=0; i<framePairs.length; i++) {
			// Empty pieces come from a leading comma or from doubled commas; String.split already
			// drops the trailing empty piece left by the final comma.
			if (framePairs[i].isEmpty())
				continue;
			// The dot is escaped because split takes a regular expression, in which a bare "."
			// matches every character.
			String[] frameNanglePair = framePairs[i].split("\\.");
			_framesAngles.add(new FrameAngle(Integer.parseInt(frameNanglePair[0]), Integer.parseInt(frameNanglePair[1])));
		}
	}
	
	@Override
	public int getFileOrderNumber() {
		return _fileOrderNumber;
	}
	
	@Override
	public void setFileOrderNumber(int fileOrderNumber) {
		_fileOrderNumber = fileOrderNumber;
	}
	
	/* (non-Javadoc)
	 * @see com.brivetia.skanapp.messagefactory.IContent#getImageId()
	 */
	@Override
	public int getImageId() {
		return _imageId;
	}
	
	/* (non-Javadoc)
	 * @see com.brivetia.skanapp.messagefactory.IContent#setImageId(int)
	 */
	@Override
	public void setImageId(int imageId) {
		_imageId = imageId;
	}

	/* (non-Javadoc)
	 * @see com.brivetia.skanapp.messagefactory.IContent#isPendingDelete()
	 */
	@Override
	public boolean isPendingDelete() {
		return _isPendingDelete;
	}
	
	/* (non-Javadoc)
	 * @see com.brivetia.skanapp.messagefactory.IContent#setPendingDelete()
	 */
	@Override
	public void setPendingDelete() {
		_isPendingDelete = true;		
	}

	/* (non-Javadoc)
	 * @see com.brivetia.skanapp.messagefactory.IContent#isReorder()
	 */
	@Override
	public boolean isReorder() {
		return _isReorder;
	}
	
	/* (non-Javadoc)
	 * @see com.brivetia.skanapp.messagefactory.IContent#setReorder()
	 */
	@Override
	public void setReorder() {
		_isReorder=true;
	}
	
	/* (non-Javadoc)
	 * @see com.brivetia.skanapp.messagefactory.IContent#getFrameCount()
	 */
	@Override
	public int getFrameCount() {
		return _framesAngles.size();
	}

	/* (non-Javadoc)
	 * @see com.brivetia.skanapp.messagefactory.IContent#getFileLength()
	 */
	@Override
	public long getFileLength() {
		return _fileLength;
	}

	/* (non-Javadoc)
	 * @see com.brivetia.skanapp.messagefactory.IContent#getYyyyMmDdHhMmSs()
	 */
	@Override
	public long getYyyyMmDdHhMmSs() {
		return _yyyymmddhhmmss;
	}

	/* (non-Javadoc)
	 * @see com.brivetia.skanapp.messagefactory.IContent#getFileNumber()
	 */
	@Override
	public long getFileNumber() {
		return _fileNumber;
	}
	
	/* (non-Javadoc)
	 * @see com.brivetia.skanapp.messagefactory.IContent#setFileNumber(long)
	 */
	@Override
	public void setFileNumber(long fileNumber) {
		_fileNumber	= fileNumber;
	}
	
	/* (non-Javadoc)
	 * @see com.brivetia.skanapp.messagefactory.IContent#getFileGuid()
	 */
	@Override
	public java.util.UUID getFileGuid() {
		return _fileGuid;
	}
	
	/* (non-Javadoc)
	 * @see com.brivetia.skanapp.messagefactory.IContent#setFileGuid(java.util.UUID)
	 */
	@Override
	public void setFileGuid(java.util.UUID fileGuid) {
		_fileGuid = fileGuid;
	}
	
	@Override
	public java.util.UUID getFilePartitionGuid() {
		return _filePartitionGuid;
	}
	
	@Override
	public void setFilePartitionGuid(java.util.UUID fileGuid) {
		_filePartitionGuid = fileGuid;
	}

	/* (non-Javadoc)
	 * @see com.brivetia.skanapp.messagefactory.IContent#getPath()
	 */
	@Override
	public String getPath() {
		return _path;
	}
	
	/* (non-Javadoc)
	 * @see com.brivetia.skanapp.messagefactory.IContent#getFileType()
	 */
	@Override
	public String getFileType() {
		return _fileType;
	}
	
	/* (non-Javadoc)
	 * @see com.brivetia.skanapp.messagefactory.IContent#getFileName()
	 */
	@Override
	public String getFileName() {
		return _fileName;
	}

	/* (non-Javadoc)
	 * @see com.brivetia.skanapp.messagefactory.IContent#getData()
	 */	
	@Override
	public byte[] getData() {
		return _data;
	}

	/* (non-Javadoc)
	 * @see com.brivetia.skanapp.messagefactory.IContent#toBytes()
	 */
	@Override
	public byte[] toBytes() {

		// The message is built as a list of small byte arrays rather than one buffer, because the
		// total size is known only after every field, file data included, has been added.
		ArrayList<byte[]> bytesList = new ArrayList<byte[]>();
		
		// A one-element array lets each MessageFactory helper advance the shared running length in
		// place.
		int[] nPos = new int[1];
		nPos[0] = 0;
				
		// the group header length is filled in after everything else, once the total length is known
		int locationForLength2 = MessageFactory.AddGroupFieldPre(FieldType.ContentBlob, 0, bytesList, nPos);
		
		MessageFactory.AddFieldStringPre(FieldType.Path, getPath(), bytesList, nPos);
		MessageFactory.AddFieldStringPre(FieldType.FileName, getFileName(), bytesList, nPos);
		MessageFactory.AddFieldStringPre(FieldType.FileExtension, getFileType(), bytesList, nPos);
		MessageFactory.AddField64Pre(FieldType.FileLength, getFileLength(), bytesList, nPos);
		MessageFactory.AddField64Pre(FieldType.FileYyyyMmDdHhMmSs, _yyyymmddhhmmss, bytesList, nPos);
		MessageFactory.AddField64Pre(FieldType.FileNumber, getFileNumber(), bytesList, nPos);
		// A null GUID means the field is left out entirely rather than written empty.
		if (getFileGuid() != null)
			MessageFactory.AddFieldGuidPre(FieldType.FileGuid, getFileGuid(), bytesList, nPos);
		if (getFilePartitionGuid() != null)
			MessageFactory.AddFieldGuidPre(FieldType.FilePartitionGuid, getFilePartitionGuid(), bytesList, nPos);
		MessageFactory.AddField32Pre(FieldType.FrameCount, getFrameCount(), bytesList, nPos);
		MessageFactory.AddFieldStringPre(FieldType.FramesAnglesCSV, getFramesAnglesCSV(), bytesList, nPos);
		MessageFactory.AddField32Pre(FieldType.FileOrderNumber, getFileOrderNumber(), bytesList, nPos);
		MessageFactory.AddField32Pre(FieldType.ImageId, getImageId(), bytesList, nPos);
		MessageFactory.AddField32Pre(FieldType.DeleteFile, (isPendingDelete() ? 1 : 0), bytesList, nPos);

		// The file bytes are read when the image has no id yet, or when it is marked neither for
		// deletion nor for reorder. So an image with id 7 that is pending delete gets no fresh
		// read and sends its metadata. The buffer is sized from the length captured at
		// construction. Any open or read exception stores its message in _lastError and makes
		// toBytes return null.
		if (getImageId() == 0 || (!isPendingDelete() && !isReorder())) {
			// allocate the byte array to hold the file
			_data = new byte[(int) _fileLength];
		
			// now read from the file
			File file = new File(_path);
			FileInputStream fin = null;
			try  {
				fin = new FileInputStream(file);
				fin.read(_data);
				fin.close();
			} catch (Exception e) {
				_lastError = e.getLocalizedMessage();
				return null;
			}
		}
		
		// FileData is added only when there are bytes. An empty file, or a skipped read, produces
		// no FileData field unless earlier bytes are still held in _data.
		if (_data != null && _data.length > 0) {
			MessageFactory.AddFieldBytesPre(FieldType.FileData, _data, bytesList, nPos);
		}

		// With every chunk counted, the group header chunk is patched with the total length minus
		// the header's own overhead, which is the length of all fields nested inside the group.
		MessageFactory.SetFieldLength(bytesList.get(locationForLength2), new int[] {nPos[0] - MessageFactory.FieldOverhead()});
		
		// The counter equals the sum of all chunk lengths, so the copy loop fills bytesOut
		// exactly.
		byte[] bytesOut = new byte[nPos[0]];
		int nOut = 0;
		
		for(int i = 0; i < bytesList.size(); i++) {
			System.arraycopy(bytesList.get(i), 0, bytesOut, nOut, bytesList.get(i).length);
			nOut += bytesList.get(i).length;
		}
		
		// A final check of the group's declared payload length. If it throws, the error text is
		// kept and null is returned, as for a read failure.
		try {
			MessageFactory.VerifyGroupPayloadLength(bytesOut);
		} catch (Exception e) {
			_lastError = e.getLocalizedMessage();
			return null;
		}

		return bytesOut;
	}

	/* (non-Javadoc)
	 * @see com.brivetia.skanapp.messagefactory.IContent#fromBytes(byte[])
	 */
	@Override
	public boolean fromBytes(byte[] input)
	{
		// Parses a flat run of fields, each an 8-byte header followed by its payload, and fills
		// only the fields it recognizes. Fields absent from the input keep their current values.
		int nByteLength = input.length;
		int[] nFieldLength = new int[1];
		int[] nPosLocal = new int[1];
		
		// walk the bytes and extract the fields
		int nPos = 0;
		FieldType nType;
		int nTypeInt32;
		while (nPos < nByteLength) {
			
			nFieldLength[0] = 0;

			// PeekFieldLength returns the field type and writes the payload length into
			// nFieldLength[0].
			nTypeInt32 = MessageFactory.PeekFieldLength(input, nPos, nByteLength, nFieldLength);
			// The payload must fit in what remains after its 8-byte header. A negative or
			// oversized length stops parsing with false, leaving any fields already read in place.
			if (nFieldLength[0] < 0 || nFieldLength[0] > nByteLength - nPos - 8) {
				// if buffer is too small
				return false;
			}
			
			// skip the 8-byte field header
			nPos += 8;
			// The getters advance nPosLocal; copying it back to nPos moves past the value just
			// read.
			nPosLocal[0] = nPos;
			
			// switch on the type
			nType = FieldType.forValue(nTypeInt32);
			switch (nType) 
			{
				case FileLength:
					// Fixed-size numbers are read only when the declared length matches, 8 for
					// 64-bit and 4 for 32-bit. Otherwise the payload is skipped by its length so
					// the walk stays aligned.
					if (nFieldLength[0] == 8) {
						_fileLength = MessageFactory.GetField64(input, nPosLocal);
						nPos = nPosLocal[0];
					}
					else
						nPos += nFieldLength[0];
					break;
					
				case FileNumber:
					if (nFieldLength[0] == 8) {
						_fileNumber = MessageFactory.GetField64(input, nPosLocal);
						nPos = nPosLocal[0];
					}
					else
						nPos += nFieldLength[0];
					break;
					
				// The GUID reader is given the declared length and moves nPosLocal itself.
				case FileGuid:
					_fileGuid = MessageFactory.GetFieldGuid(input, nFieldLength[0], nPosLocal);
					nPos = nPosLocal[0];
					break;
					
				case FilePartitionGuid:
					_filePartitionGuid = MessageFactory.GetFieldGuid(input, nFieldLength[0], nPosLocal);
					nPos = nPosLocal[0];
					break;

				case FileYyyyMmDdHhMmSs:
					if (nFieldLength[0] == 8) {
						_yyyymmddhhmmss  = MessageFactory.GetField64(input, nPosLocal);
						nPos = nPosLocal[0];
					}
					else
						nPos += nFieldLength[0];
					break;
					
				case Path:
					_path = MessageFactory.GetFieldString(input, nFieldLength, nPosLocal);
					nPos = nPosLocal[0];
					break;
					
				case FileName:
					_fileName = MessageFactory.GetFieldString(input, nFieldLength, nPosLocal);
					nPos = nPosLocal[0];
					break;

				case FileExtension:
					_fileType  = MessageFactory.GetFieldString(input, nFieldLength, nPosLocal);
					nPos = nPosLocal[0];
					break;

				case FrameCount:
					if (nFieldLength[0] == 4) {
						MessageFactory.GetField32(input, nPosLocal);
						nPos = nPosLocal[0];
					} else
						nPos += nFieldLength[0];
					break;
					
				case FileOrderNumber:
					if (nFieldLength[0] == 4) {
						_fileOrderNumber  = MessageFactory.GetField32(input, nPosLocal);
						nPos = nPosLocal[0];
					} else
						nPos += nFieldLength[0];
					break;

				case DeleteFile:
					if (nFieldLength[0] == 4) {
						int val = MessageFactory.GetField32(input, nPosLocal);
						nPos = nPosLocal[0];
						// Only a value of 1 sets the flag. Any other value leaves it as it was, so
						// parsing never clears a pending delete.
						if (val == 1)
							_isPendingDelete = true;
					} else
						nPos += nFieldLength[0];
					break;
					
				case ImageId:
					if (nFieldLength[0] == 4) {
						_imageId  = MessageFactory.GetField32(input, nPosLocal);
						nPos = nPosLocal[0];
					} else
						nPos += nFieldLength[0];
					break;
					
				case FramesAnglesCSV:
					MessageFactory.GetFieldString(input, nFieldLength, nPosLocal);
					nPos = nPosLocal[0];
					break;

				// The group header is not skipped as a whole. With nPos already past its 8 bytes,
				// the loop goes on to parse the fields nested inside the group.
				case ContentBlob:
					break;

				// Copies the payload into a new array; a zero-length FileData leaves _data
				// unchanged.
				case FileData:
					if (nFieldLength[0] > 0) {
						_data = new byte[nFieldLength[0]];
						System.arraycopy(input, nPos, _data, 0, _data.length);
						nPos += nFieldLength[0];
					}
					break;

				// Unrecognized field types are skipped by their declared length.
				default:
					nPos += nFieldLength[0];
					break;
			}
		}
		
		// True means the whole input was walked without any length overrunning the buffer.
		return true;
	}

	private UUID _fileGuid = null;
	private UUID _filePartitionGuid = null;
	private String _fileName;
	private String _path;
	private String _fileType;
	private long _fileLength;
	private long _yyyymmddhhmmss;
	private long _fileNumber;
	private String _lastError = "";
	/**
	 * Holds the file bytes read by toBytes or copied by fromBytes. It is null until one of them
	 * fills it, and getData returns this same array.
	 */
	private byte[] _data;
	/**
	 * Frames in list order. The constructor adds one, and setFramesAnglesCSV replaces them all.
	 */
	private ArrayList<FrameAngle> _framesAngles = new ArrayList<FrameAngle>();
	private int _fileOrderNumber;
	private int _imageId;
	private boolean _isPendingDelete;
	private boolean _isReorder;
}
