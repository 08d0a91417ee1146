/*
 * Holds one object's cross-reference data (object and generation numbers, one-letter entry type,
 * start and end offsets) and can swap a large image stream inside a serialized object for the
 * bytes of an image file. compress finds the stream keyword, reads the dictionary lines, and
 * counts image XObjects in the caller's imgIndex. For a qualifying stream it reads and deletes the
 * named file, then joins a rebuilt dictionary, the file bytes and the original tail. Any unmatched
 * case or I/O failure returns the input array.
 */
package com.brivetia.skanapp.pdf;

import com.brivetia.skanapp.ColorModeType;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class PdfObject
{
	private int mObjNum = 0;
	private int mGenNum = 0;
	/**
	 * One-letter entry type compared against Token.INUSE, FREE and REFERENCE; PdfXReference writes
	 * its first character into the xref line.
	 */
	private String mType = "";
	private long mPositionStart = 0;
	private long mPositionEnd = 0;
	
	public PdfObject(int objNum, int genNum, String type, long position)
	{
		mObjNum = objNum;
		mGenNum = genNum;
		mType = type;
		mPositionStart = position;
	}
	
	public int getObjNum()
	{
		return mObjNum;
	}
	public int getGenNum()
	{
		return mGenNum;
	}
	public String getType()
	{
		return mType;
	}
	public boolean isReference()
	{
		return mType.equals(Token.REFERENCE);
	}
	public boolean isInUse()
	{
		return mType.equals(Token.INUSE);
	}
	public boolean isFree()
	{
		return mType.equals(Token.FREE);
	}
	
	public long getPositionStart()
	{
		return mPositionStart;
	}
	
	public void setPositionStart(long position)
	{
		mPositionStart = position;
	}
	public long getPositionEnd()
	{
		return mPositionEnd;
	}
	
	public void setPositionEnd(long position)
	{
		mPositionEnd = position;
	}

	/**
	 * imgIndex is a one-element array used as a counter shared across calls, so objects must
	 * arrive in document order; imgNames is indexed by that counter or by a byte inside the
	 * stream.
	 */
	public byte[] compress(byte[] data, ColorModeType colorMode, int[] imgIndex, ArrayList<String> imgNames)
	{
		int len = data.length;
		
		if ( len < Consts.PDF_UNCOMPRESSED_STREAM_MAX_SIZE)
		{
			return data;
		}
		
		// With "stream" six bytes long, s is len minus 12, so index + 5 in the match below stays
		// inside the array.
		int s = len - 2 * Token.STREAMB.length;
		
		boolean found = false;
		// locate the stream keyword that ends the object dictionary
		int index = 5;
		
		for (index = 5; index < s; index ++)
		{
			if (data[index] == Token.STREAMB[0] && data[index + 1] == Token.STREAMB[1] && data[index + 2] == Token.STREAMB[2] &&
					data[index + 3] == Token.STREAMB[3] && data[index + 4] == Token.STREAMB[4] && 
					data[index + 5] == Token.STREAMB[5])
			{
				found = true;
				
				break;
			}
		}
		
		if (found == false)
		{
			return data;
		}
		
		// Keeps the bytes up to the keyword plus two more, room for a CR LF end-of-line marker.
		String dictStr = new String(Arrays.copyOfRange(data, 0, index + Token.STREAM.length() + 2));
		
		// In BW mode a FlateDecode stream does not count as rewritable, so its /Filter entry makes
		// the check below return data unchanged.
		boolean isFlateEncoded = dictStr.contains(Token.FLATEDECODE) && colorMode != ColorModeType.BW ? true : false;
		
		if (dictStr.contains(Token.STREAM) == false || (dictStr.contains(Token.FILTER) && isFlateEncoded == false))
		{
			return data;
		}
		
		
		// Skipping an optional CR and then an optional LF puts indexStart on the first data byte:
		// "stream\r\n" advances two, "stream\n" one.
		int indexStart = dictStr.indexOf(Token.STREAM) + Token.STREAM.length();
		
		if (dictStr.charAt(indexStart) == Token.CR)
		{
			indexStart ++;
		}
		
		if (dictStr.charAt(indexStart) == Token.LF)
		{
			indexStart ++;
		}
		
		int indexDictStart = dictStr.indexOf(Token.DICTIONARY_OPEN);
		int indexDictEnd = dictStr.indexOf(Token.DICTIONARY_CLOSE);
		String dictStrBefore = dictStr.substring(0, indexDictStart);
		int dataStreamLength = 0;
		boolean isXObject = false;
		boolean isImage = false;
		String contents = dictStr.substring(indexDictStart, indexDictEnd);
		// Each entry is expected on its own line; the first element still begins with "<<" and is
		// copied as-is when rebuilding.
		String[] dictionary = contents.split(String.valueOf((char)Token.LF));
		
		for (String d: dictionary)
		{
			if (d.contains(Token.LENGTH))
			{
				String[] t = d.split(Token.SPACE);
				
				// The value is the second space-separated token, e.g. "/Length 5000" gives 5000,
				// the byte count used to find the stream end.
				dataStreamLength = Integer.parseInt(t[1]);
			}
			else if (d.contains(Token.WIDTH))
			{
				String[] t = d.split(Token.SPACE);
				
				Integer.parseInt(t[1]);
			}
			else if (d.contains(Token.HEIGHT))
			{
				String[] t = d.split(Token.SPACE);
				
				Integer.parseInt(t[1]);
			}
			else if (d.contains(Token.TYPE))
			{
				String[] t = d.split(Token.SPACE);
				
				if (t[1].contains(Token.XOBJECT))
				{
					isXObject = true;
				}
			}
			else if (d.contains(Token.SUBTYPE))
			{
				String[] t = d.split(Token.SPACE);
				
				if (t[1].contains(Token.IMAGE))
				{
					isImage = true;
				}
			}
		}
		
		// data0 is everything after the stream bytes, such as the endstream and endobj keywords,
		// appended unchanged.
		int indexStreamEnd = indexStart + dataStreamLength;
		byte[] data0 = Arrays.copyOfRange(data, indexStreamEnd, len);
		String data0Str = new String(data0);
		
		if (isXObject && isImage)
		{
			// Incremented before it is read below, so the name lookup uses the post-increment
			// count.
			imgIndex[0] ++;
		}
		if (dataStreamLength > Consts.PDF_UNCOMPRESSED_STREAM_MAX_SIZE)
		{
			byte[] data1 = Arrays.copyOfRange(data, indexStart, indexStreamEnd);
			
			String imgName = "";
			int i = 0;
			
			//check if it is our custom marker. It is indeed a image. 
			if ((data1[0] == Consts.PDF_IMAGE_MARKER && data1[1] == Consts.PDF_IMAGE_MARKER) ||
			(isFlateEncoded && isXObject && isImage))
			{
				if (isFlateEncoded)
				{
					i = imgIndex[0];
					imgName = imgNames.get(i);
				}
				else
				{
					i = (int)data1[2];
					imgName = imgNames.get(i);
				}
			}
			else
			{
				return data;
			}
			
			File file = new File(imgName);
			int fileLen = (int)file.length();
			byte[] newData = new byte[fileLen];
			BufferedInputStream inputStream;
			
			try
			{
				inputStream = new BufferedInputStream(new FileInputStream(file));
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				return data;
			}

			int readLen = 0;
			
			try
			{
				int tmp = 0;
				
				// read may return fewer bytes than asked, so it loops until the buffer is full or
				// the stream ends.
				while (readLen < newData.length && (tmp = inputStream.read(newData, readLen, newData.length - readLen)) != -1)
				{
					readLen += tmp;
				}
				
				if (readLen != fileLen)
				{
					inputStream.close();
					return data;
				}
				
				// len now holds the file size, which is written below as the new /Length.
				len = newData.length;
				
				file.delete();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return data;
			}
			
			try
			{
				inputStream.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return data;
			}
			
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			
			try
			{
				StringBuilder sb = new StringBuilder();
				
				sb.append(dictStrBefore);
				
				for (String d : dictionary)
				{
					// The old /Length line becomes " /Filter /DCTDecode" plus a new /Length; in
					// the Flate case old /Filter lines are dropped so only DCTDecode remains.
					if (d.contains(Token.LENGTH))
					{
						sb.append(Token.SPACE);
						sb.append(Token.FILTER);
						sb.append(Token.SPACE);
						sb.append(Token.DCTDECODE);
						sb.append(Token.LF);
						sb.append(Token.LENGTH);
						sb.append(Token.SPACE);
						sb.append(len);
						sb.append(Token.LF);
					}
					else if (isFlateEncoded == false || d.contains(Token.FILTER) == false)
					{
						sb.append(d);
						sb.append(Token.LF);
					}

				}
				
				// Closing with ">> stream" and one LF means the file bytes start right after that
				// newline.
				sb.append(Token.DICTIONARY_CLOSE);
				sb.append(Token.SPACE);
				sb.append(Token.STREAM);
				sb.append(Token.LF);

				String str = sb.toString();
				
				stream.write(str.getBytes());
				stream.write(newData);
				stream.write(data0Str.getBytes());
				stream.flush();

				return stream.toByteArray();
			}
			catch (IOException e1)
			{
				return data;
			}
			finally
			{
				try
				{
					stream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		
		return data;
	}

	
}
