/*
 * Base record for one indirect PDF object: a type id, object and generation numbers, the byte
 * offsets where it starts and ends in the file, and an optional parent link. It formats the object
 * header ('5 0 obj'), a reference ('5 0 R') and 'endobj'. The child accessors report no children
 * unless a subclass overrides them.
 */
package com.brivetia.skanapp.pdf;

public class GPDFObject {
    private GPDFObject mParent = null;
    private int mTypeId = 0;
    private int mObjNumber = 1;
    private int mGenNumber = 0;           // Generation number
    private long mOffset = 0;             // Absolute offset (in bytes) from beginning of PDF-document
    private long mEndOffset = 0;          // Ending offset

    public GPDFObject(int objTypeId, int objNumber, int genNumber, long offset)
    {
        // Constructor
        mTypeId = objTypeId;
        mObjNumber = objNumber;
        mGenNumber = genNumber;
        mOffset = offset;
    }

    public void setEndOffset(long value) {mEndOffset = value;}
    public long getEndOffset() {return mEndOffset;}

    public boolean hasParent() {return mParent != null;}
    public void setParent(GPDFObject value) {mParent = value;}
    public GPDFObject getParent() {return mParent;}

    public int getTypeId()
    {
        return mTypeId;
    }

    public int getObjNumber()
    {
        return mObjNumber;
    }

    public void setObjNumber(int value) {mObjNumber = value;}

    public int getGenNumber()
    {
        return mGenNumber;
    }

    public void setGenNumber(int value) {mGenNumber = value;}

    public long getOffset ()
    {
        return mOffset;
    }

    public void setOffset (long value) {mOffset = value;}

    public String toObjStart()
    {
        return String.format("%d %d obj", mObjNumber, mGenNumber);
    }

    public String toObjRef() {
        return String.format("%d %d R", mObjNumber, mGenNumber);
    }

    public static String toObjEnd()
    {
        return String.format("endobj");
    }

    /**
     * Default for leaf objects: with no children, a walk driven by getChildCount visits nothing.
     */
    public GPDFObject getChild(int idx) {
        return null;
    }
    public int getChildCount() {
        return 0;
    }

}
