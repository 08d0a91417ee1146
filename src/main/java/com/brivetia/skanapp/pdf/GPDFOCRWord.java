/*
 * Holds one word of text for a PDF page: getCodes turns the text into hex UTF-16 codes, and setXY
 * converts a position into units of a grid laid over the page inside its margins, then derives a
 * bounding rect. setText, setFontSize and setHorizScaling must be called before setXY, which reads
 * all three.
 */
package com.brivetia.skanapp.pdf;

import android.graphics.RectF;

public class GPDFOCRWord {
    private String mText;
    private float mFontSize = 1.0f;
    private float mHorizScaling = 1.0f; // Percentage
    private float mX = 0.0f;
    private float mY = 0.0f;
    private RectF mRect = null;
    private int mIndex = 0;
    private boolean mIsDirty = false;
    private int mMarkStart = 0;
    private int mMarkEnd = 0;

    public void setText(String value) {
        mText = value;
    }
    public void setOCRDirty() {mIsDirty = true;}
    public void clearOCRDirty() {mIsDirty = false;}
    public boolean isOCRDirty() {return mIsDirty;}

    /**
     * Returns the codes between a leading and a trailing space, e.g. "Hi" gives ' <0048><0069> '.
     * mText must not be null.
     */
    public String getCodes() {
        int charCodeCount = 0;
        int charCode;

        StringBuilder sb = new StringBuilder();
        sb.append(' ');

        // Add text (individual character codes)
        for(int textIdx = 0;textIdx < mText.length();textIdx++) {
            // Indexing by char, a supplementary character is read whole at its high surrogate. The
            // following index returns the lone low surrogate, which the range check drops, so each
            // character is written once.
            charCode = mText.codePointAt(textIdx);

            // skip high surrogate/low surrogate values
            if(charCode > 0xd7ff && charCode < 0Xe000) continue;
            // skip code points beyond the Unicode range
            if(charCode > 0x10FFFF) continue;

            if(charCode < 0x10000) { // BMP
                sb.append(String.format("<%04X>", charCode));
                ++charCodeCount;
            } else { // surrogate pairs
                // e.g. U+1F600: u=0xF600, w1=0xD800|0x3D=0xD83D, w2=0xDC00|0x200=0xDE00, written
                // as <D83DDE00>.
                int u = charCode - 0x10000;
                int w1 = 0xd800 | (u >> 10 & 0x3ff); // high surrogate
                int w2 = 0xdc00 | (u & 0x3ff); // low surrogate
                sb.append(String.format("<%04X%04X>", w1, w2));
                ++charCodeCount;
            }
        }
        if(charCodeCount == 0) {
            // in case a 'blank' word is added, add a space character
            sb.append(String.format("<%04X>", (int)" ".codePointAt(0))); // add single space character
        }
        sb.append(' ');
        return sb.toString();
    }

    public void setMarks(int markStart, int markEnd) {
        mMarkStart = markStart;
        mMarkEnd = markEnd;
    }

    public int getMarkStart() {
        return mMarkStart;
    }
    public int getMarkEnd() {
        return mMarkEnd;
    }

    public void setIndex(int value) {
        mIndex = value;
    }
    public int getIndex() {return  mIndex;}

    public String getText() { return  mText; }

    public void setFontSize(float value) {
        mFontSize = value;
    }
    public void setHorizScaling(float value) {
        mHorizScaling = value;
    }
    /**
     * Cell size is the area inside the margins divided by the grid count, e.g. width 612, margin
     * 36 and xMax 100 give 5.4, so x=90 becomes 10. Rect height is fontSize in cells. Rect width
     * is fontSize/2 per char times horizScaling/100, e.g. size 10, 4 chars and scaling 100 give 20
     * points, about 3.7 cells.
     */
    public void setXY(float x, float y, float docWidth, float marginX, float docHeight, float marginY, int xMax, int yMax) {
        mX = x;
        mY = y;

        if(mRect == null) mRect = new RectF();

        // Normalize mX/mY coordinates
        double cellWidth = (docWidth - marginX * 2)/(double)xMax;
        double cellHeight = (docHeight - marginY * 2)/(double)yMax;
        mX = (float)((mX - marginX)/cellWidth);
        mY = (float)((mY - marginY)/cellHeight);

        float strWidth = mFontSize/2f * mText.length();
        strWidth *= (mHorizScaling/100f);
        mRect.left = mX;
        mRect.bottom = mY;
        mRect.top = mRect.bottom - (float)((float)mFontSize/cellHeight); // for word Rect, bottom > top and left < right (right:x coordinate also going up)
        mRect.right = mRect.left + (float)((float)strWidth/cellWidth);
    }

    public RectF getRect() {
        return mRect;
    }

    /**
     * Offsets are added before scaling, so each edge becomes (edge+offset)*scale. A new rect is
     * returned and rf is left as it was.
     */
    public static RectF getScaledRect(RectF rf, float xScale, float yScale, float horizontalOffset, float verticalOffset) {
        RectF cf;
        cf = new RectF( (rf.left + horizontalOffset)*xScale, (rf.top + verticalOffset)*yScale, (rf.right + horizontalOffset)*xScale, (rf.bottom + verticalOffset)*yScale);
        return cf;
    }

}
