/*
 * Immutable edit record that GPDFContents.findReplacements builds from a word's marks and codes.
 */
package com.brivetia.skanapp.pdf;

/**
 * Replaces the characters start..end of a content stream (the "[" and "]" of a word's TJ array
 * included) with the word's new codes.
 */
public class TextReplacement {
    private final int mStart;
    /**
     * Index of the closing ']', so the span covers end - start + 1 characters.
     */
    private final int mEnd;
    private final String mText;

    public TextReplacement(int start, int end, String text) {
        mStart = start;
        mEnd = end;
        mText = text;
    }

    public int getStart() {return mStart;}
    public int getEnd() {return mEnd;}
    public String getText() {return mText;}
}
