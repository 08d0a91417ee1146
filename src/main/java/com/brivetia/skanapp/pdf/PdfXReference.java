/*
 * Collects PdfObject entries for one xref subsection and writes them as xref table text: the
 * "xref" keyword, a "first count" line, then one fixed-width entry per object in insertion order.
 * updateObjectPositionStart lets callers shift an entry's offset after objects move, before
 * getBytes is called; no trailer is written here.
 */
package com.brivetia.skanapp.pdf;

import java.util.ArrayList;
import java.util.Iterator;

public class PdfXReference {
	
	private int mObjNum = 0;
	/**
	 * Written as given; it is not checked against the number of added objects.
	 */
	private int mObjCount = 0;
	private long mPositionStart = 0;
	private long mPositionEnd = 0;
	
	private ArrayList<PdfObject> mObjects = new ArrayList<PdfObject>();
	
	public PdfXReference(int objNum, int objCount, long position)
	{
		mObjNum = objNum;
		mObjCount = objCount;
		mPositionStart = position;
	}
	
	public void addObject(PdfObject obj)
	{
		mObjects.add(obj);
	}
	
	public long getPositionStart()
	{
		return mPositionStart;
	}
	
	public long getPositionEnd()
	{
		return mPositionEnd;
	}
	
	public void setPositionStart(long position)
	{
		mPositionStart = position;
	}

	public void updateObjectPositionStart(PdfObject obj)
	{
		for (PdfObject o: mObjects)
		{
			// Only the first entry with the same number and type is updated.
			if (o.getObjNum() == obj.getObjNum() && o.getType().equals(obj.getType()))
			{
				o.setPositionStart(obj.getPositionStart());
				
				break;
			}
		}
	}

	public byte[] getBytes()
	{
		/*
			xref
			0 6
			0000000000 65535 f
			0000000010 00000 n
			0000000079 00000 n
			0000000173 00000 n
			0000000301 00000 n
			0000000380 00000 n
			trailer
			<< /Size 6
			/Root 1 0 R
			>>
			startxref
			457
			%%EOF
		 */
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(Token.XREF);
		sb.append(Token.LF);
		sb.append(mObjNum);
		sb.append(Token.SPACE);
		sb.append(mObjCount);
		sb.append(Token.LF);
		
		Iterator<PdfObject> iterator = mObjects.iterator();
		
		while (iterator.hasNext())
		{
			PdfObject obj = iterator.next();
			
			// Offset 79, generation 0 and type "n" give "0000000079 00000 n\r\n", a 20-byte line.
			String xref = String.format("%010d %05d %c%s", obj.getPositionStart(), obj.getGenNum(), obj.getType().toCharArray()[0], Token.CRLF);
			
			sb.append(xref);
		}
		
		return sb.toString().getBytes();
	}

}
