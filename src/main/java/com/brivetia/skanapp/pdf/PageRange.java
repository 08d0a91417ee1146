/*
 * Holds one range of child indexes, plus a length, a path and a temporary path that callers set
 * and read. Both indexes start at -1, meaning unset, and isChildIdxStartSet tests that sentinel.
 * finalizeRange raises an end below the start up to the start, e.g. start 4 and end -1 give 4 to
 * 4.
 */
package com.brivetia.skanapp.pdf;

public class PageRange {
    private int mChildIdxStart = -1;
    private int mChildIdxEnd = -1;
    private long mLength;
    private String mPath;
    private String mTempPath;

    public PageRange() {
        mChildIdxStart = -1;
        mChildIdxEnd = -1;
        mLength = 0;
    }

    public boolean isChildIdxStartSet() {
        return mChildIdxStart > -1;
    }

    public void setChildIdxStart(int value) {
        mChildIdxStart = value;
    }
    public void setChildIdxEnd(int value) {
        mChildIdxEnd = value;
    }
    /**
     * A range whose end was never set ends at its start.
     */
    public void finalizeRange() {
        if (mChildIdxEnd < mChildIdxStart) mChildIdxEnd = mChildIdxStart;
    }
    public int getChildIdxStart() {return mChildIdxStart;}
    public int getChildIdxEnd() {return mChildIdxEnd;}
    public void setLength(long value) {mLength = value;}
    public long getLength() {return mLength;}
    public void setPath(String value) { mPath = value; }
    public String getPath() { return mPath; }
    public void setTempPath(String value) { mTempPath = value; }
    public String getTempPath() { return mTempPath; }
}
