/*
 * Bundles a string with a font size, a measured width and a bounds rectangle into one mutable
 * record.
 */
package com.brivetia.skanapp;

import android.graphics.Rect;

public class TextFontWidth
{

    private String mText;
    private float mFontSize;
    private float mTextWidth;
    private Rect mBounds;

    public TextFontWidth(String text, float fontSize, float textWidth, Rect bounds)
    {
        mText = text;
        mFontSize = fontSize;
        mTextWidth = textWidth;
        mBounds = bounds;
    }


    public String getText()
    {
        return mText;
    }

    public void setText(String text)
    {
        mText = text;
    }

    public float getFontSize()
    {
        return mFontSize;
    }

    public void setFontSize(float fontSize)
    {
        mFontSize = fontSize;
    }

    public float getTextWidth()
    {
        return mTextWidth;
    }

    public void setTextWidth(float textWidth)
    {
        mTextWidth = textWidth;
    }

    public Rect getBounds()
    {
        return mBounds;
    }

    /**
     * Copies the four coordinates into the Rect already held instead of storing the argument, so a
     * reference returned earlier by getBounds sees the new values and later changes to the
     * argument do not leak in.
     */
    public void setBounds(Rect bounds)
    {
        mBounds.left = bounds.left;
        mBounds.top = bounds.top;
        mBounds.right = bounds.right;
        mBounds.bottom = bounds.bottom;
    }

}
