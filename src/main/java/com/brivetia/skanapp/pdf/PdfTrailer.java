/*
 * Extracts the xref offset written between "startxref" and "%%EOF" and re-serializes the trailer
 * with a replacement offset. getBytes copies everything before the old digits, then the current
 * offset, LF and "%%EOF"; anything after the marker is dropped.
 */
package com.brivetia.skanapp.pdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PdfTrailer {
	
	private long mXRefPosition;
	private byte[] mData;
	private int mXRefLocationStart;
	private int mXRefLocationEnd;
	
	public PdfTrailer(byte[] data)
	{
		mData = data;
		
		String str = new String(mData);
		
		mXRefLocationStart = str.indexOf(Token.STARTXREF) + Token.STARTXREF.length();

		// For "startxref\n457\n%%EOF" this skips the newline to land on '4'.
		while (str.charAt(mXRefLocationStart) < '0' || str.charAt(mXRefLocationStart) > '9')
		{
			mXRefLocationStart ++;
		}
		
		mXRefLocationEnd = str.indexOf(Token.EOF);
		
		// Walks back from '%' past the newline to '7'; the increment below makes the end
		// exclusive, giving "457".
		while (str.charAt(mXRefLocationEnd) < '0' || str.charAt(mXRefLocationEnd) > '9')
		{
			mXRefLocationEnd --;
		}
		
		mXRefLocationEnd ++;
		
		String xrefPositionStr = str.substring(mXRefLocationStart, mXRefLocationEnd);
		
		mXRefPosition = Integer.parseInt(xrefPositionStr);
	}
	
	public void updateXRefPosition(long position)
	{
		mXRefPosition = position;
	}
	
	public byte[] getBytes() throws IOException
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		
		stream.write(mData, 0, mXRefLocationStart);
		
		stream.write(String.valueOf(mXRefPosition).getBytes());
		stream.write(Token.LF);
		stream.write(Token.EOF.getBytes());
		
		return stream.toByteArray();
	}

}
