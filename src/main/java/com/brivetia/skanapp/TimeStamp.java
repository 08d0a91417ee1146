/*
 * Holds a time value with a hue and a gray level and judges whether another sample differs enough
 * from it, using tolerance tables indexed by this sample's hue and gray.
 */
package com.brivetia.skanapp;

import java.util.Arrays;

public class TimeStamp
{
    private long mTimeStamp = 0;
    private int[] mHueDeltas = new int[360];
    private int[] mGrayDeltas = new int[256];
    private int mHue = 0;
    private int mGray = 0;
    private int mGrayPivot = 90;

    public TimeStamp(long timeStamp, int hue, int gray)
    {
        // Later fills overwrite earlier ones, leaving 5 for hues 0-14 and 270-359, 8 for 15-44 and
        // 50 for 45-269.
        Arrays.fill(mHueDeltas, 5);
        Arrays.fill(mHueDeltas, 90, 270, 50);
        Arrays.fill(mHueDeltas, 45, 90, 50);
        Arrays.fill(mHueDeltas, 15, 45, 8);

        Arrays.fill(mGrayDeltas, 20);

        set(timeStamp, hue, gray, true);
    }

    public void set(long timeStamp, int hue, int gray, boolean set)
    {
        if (set)
        {
            mTimeStamp = timeStamp;
        }
        mHue = hue;
        mGray = gray;
    }

    public long isTimeStampDiff(long otherTimeStamp)
    {
        return Math.abs(this.mTimeStamp - otherTimeStamp);
    }

    public int getGray()
    {
        return this.mGray;
    }

    public int getHue()
    {
        return this.mHue;
    }

    /**
     * Samples under 900 units apart never count as different; beyond that, a gray gap above the
     * tolerance (20 for every level) does, e.g. 100 against 125 gives 25 > 20. This sample's gray
     * must lie in 0-255 and its hue in 0-359, or the table lookups throw.
     */
    public boolean isDiff(TimeStamp other)
    {
        boolean isDiff = false;

        long diffTimeStamp = isTimeStampDiff(other.mTimeStamp);
        if (diffTimeStamp < 900)
        {
            return (isDiff);
        }

        int diffGray = Math.abs(this.mGray - other.mGray);
        int deltaGray = this.mGrayDeltas[this.getGray()];

        int diffHue = Math.abs(this.getDiffHue(other));
        int deltaHue = this.mHueDeltas[this.getHue()];

        if (diffGray > deltaGray)
        {
            isDiff = true;
        }

        return (isDiff);
    }

    /**
     * Wraps the difference into -180..180, e.g. 350 minus 10 is 340, which becomes -20.
     */
    public int getDiffHue(TimeStamp other)
    {
        int diffHue = this.getHue() - other.getHue();
        while (diffHue < -180)
        {
            diffHue += 360;
        }
        while (diffHue > 180)
        {
            diffHue -= 360;
        }

        return (diffHue);
    }
}
