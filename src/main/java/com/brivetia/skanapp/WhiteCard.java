/*
 * Stores a left and a right RGB color, both zeroed at start, where a zero component means unset;
 * the setter chooses which side to fill from the page layout, and the getters pick a side by a
 * flag.
 */
package com.brivetia.skanapp;

public class WhiteCard
{
    private int[] mRGBLeft = new int[3];
    private int[] mRGBRight = new int[3];

    public WhiteCard()
    {
        reset();
    }

    public void setRGB(int r, int g, int b, PageSingleLeftRightBoth singleLeftRightBoth)
    {
        switch (singleLeftRightBoth)
        {
            case Single:
            case Left:
                mRGBLeft[0] = r;
                mRGBLeft[1] = g;
                mRGBLeft[2] = b;
                //- Always replace both
                mRGBRight[0] = r;
                mRGBRight[1] = g;
                mRGBRight[2] = b;
                break;
            case Right:
                mRGBRight[0] = r;
                mRGBRight[1] = g;
                mRGBRight[2] = b;
                //- Fill left as well unless it already holds a complete color
                if (mRGBLeft[0] == 0 || mRGBLeft[1] == 0 || mRGBLeft[2] == 0)
                {
                    mRGBLeft[0] = r;
                    mRGBLeft[1] = g;
                    mRGBLeft[2] = b;
                }
                break;
            case Both:
                mRGBLeft[0] = r;
                mRGBLeft[1] = g;
                mRGBLeft[2] = b;
                //- Always replace both
                mRGBRight[0] = r;
                mRGBRight[1] = g;
                mRGBRight[2] = b;
                break;
        }
    }

    /**
     * Checks the left color alone; any setRGB call with positive components leaves left complete,
     * since Right fills left whenever it is incomplete.
     */
    public boolean isEnabled()
    {
        return (mRGBLeft[0] > 0 && mRGBLeft[1] > 0 && mRGBLeft[2] > 0);
    }

    /**
     * Zero is the unset marker, so after reset isEnabled is false until setRGB runs again.
     */
    public  void reset()
    {
        mRGBLeft[0] = 0;
        mRGBLeft[1] = 0;
        mRGBLeft[2] = 0;
        mRGBRight[0] = 0;
        mRGBRight[1] = 0;
        mRGBRight[2] = 0;
    }

    public int getR(boolean isRight)
    {
        return (isRight ? mRGBRight [0] : mRGBLeft[0]);
    }

    public int getG(boolean isRight)
    {
        return (isRight ? mRGBRight[1] : mRGBLeft[1]);
    }

    public int getB(boolean isRight)
    {
        return (isRight ? mRGBRight[2] : mRGBLeft[2]);
    }


}
