/*
 * Decides for each frame whether a scene change is followed by gray level or by hue. It averages
 * the reference pixels and a sparse grid of the current square frame, turns both means into an HSV
 * hue and a rounded gray, and records them in mHue (reference) and mHueCur (current). isDifferent
 * then compares those two stamps. mIsTurnedOff, true at start and set again by onTurnOff, makes
 * the next CalculateChange re-measure the reference and re-choose the mode, while suspend freezes
 * updates until lifted.
 */
package com.brivetia.skanapp;

import android.graphics.Color;

public class MeanVariance {
    private static String TAG = "MeanVariance";

    private int[] mPixels = null;
    private String mTag = "";
    private int mR = 0;
    private int mG = 0;
    private int mB = 0;
    private int mHashSize = 64;
    public TimeStamp mHue = new TimeStamp(0,0,0);
    public TimeStamp mHueCur = new TimeStamp(0,0,0);
    private boolean mUseGrayT = true;
    private boolean mIsSuspended = false;
    private volatile boolean mIsTurnedOff = true;
    private int mWidth, mMargin;
    public MeanVariance(String tag, int width) {
        mTag = tag;
        mWidth = width;
        mMargin = 4;
    }
    public void suspend(boolean onOff) {
        if(onOff) mIsSuspended = true;
        else {
            // Resuming stamps both reference and current with the last current hue and gray at the
            // same moment, so both start again from identical values.
            mIsSuspended = false;
            long now = System.currentTimeMillis();
            int hue = mHueCur.getHue();
            int gray = mHueCur.getGray();
            mHueCur.set(now, hue, gray, true);
            mHue.set(now, hue, gray, true);
        }
    }
    public void onTurnOff() {
        mIsTurnedOff = true;
    }

    // Averages the reference pixels and a sampled grid of the current frame, then decides
    // whether the change is tracked by gray level or by hue.
    private boolean init(int[] colCurArray, int[] colArray, int size, boolean isDiff) {
        if (mIsSuspended) return mUseGrayT;
        try {
            long now = System.currentTimeMillis();
            float[] hsvSum = new float[3];
            float[] hsvCurSum = new float[3];
            float r, g, b;
            float rCur, gCur, bCur;
            float rSum = 0.0f;
            float gSum = 0.0f;
            float bSum = 0.0f;
            float rgbCnt = 0.0f;
            int iGrayA = 0, iGrayB = 0;
            float varianceCur;
            float variance_;
            int color;

            // The reference mean over the first size entries of colArray is needed only when the
            // mode is re-chosen or gray is tracked; otherwise its values are zero.
            if(isDiff || mIsTurnedOff || mUseGrayT) {
                for(int i=0; i<size; i++) {
                    color = colArray[i];
                    rSum += (float) Color.red(color);
                    gSum += (float) Color.green(color);
                    bSum += (float) Color.blue(color);
                }
                rgbCnt = (float) size;
                r = rSum / rgbCnt;
                g = gSum / rgbCnt;
                b = bSum / rgbCnt;
                Color.RGBToHSV((int) r,(int) g,(int) b, hsvSum);
                variance_ = hsvSum[0];
            }
            else r = g = b = variance_ = 0.0f;

            rSum = 0.0f;
            gSum = 0.0f;
            bSum = 0.0f;
            rgbCnt = 0.0f;

            // Samples every second row and column inside a 4-pixel margin of a width-by-width
            // frame, so colCurArray must hold at least width*width values; width 100 gives 46 by
            // 46 = 2116 samples.
            for (int row = mMargin; row < mWidth - mMargin; row += 2) {
                int index = row * mWidth;
                for (int column = mMargin; column < mWidth - mMargin; column += 2) {
                    color = colCurArray[index + column];
                    rSum += (float) Color.red(color);
                    gSum += (float) Color.green(color);
                    bSum += (float) Color.blue(color);
                    rgbCnt += 1.0;
                }
            }
            // With width 8 or less nothing is sampled and the division yields NaN, which the int
            // casts turn into 0, so the mean is read as black.
            rCur = rSum / rgbCnt;
            gCur = gSum / rgbCnt;
            bCur = bSum / rgbCnt;
            Color.RGBToHSV((int)rCur, (int)gCur, (int)bCur, hsvCurSum);
            varianceCur = hsvCurSum[0];

            if(isDiff || mIsTurnedOff) {
                iGrayA = (int) (((rCur + gCur + bCur) / 3.0f) + 0.5f);
                iGrayB = (int) (((r + g + b) / 3.0f) + 0.5f);
                mUseGrayT = true;

                // Gray tracking stays unless the gray means differ by more than 40% of the
                // smaller, rounded: current 100 against reference 150 differs by 50, over 40, so
                // hue is used; 130 differs by 30 and keeps gray.
                if (iGrayA < iGrayB) {
                    if (iGrayB - iGrayA > (int) (((double)iGrayA * 0.4) + 0.5)) mUseGrayT = false;
                }
                else if (iGrayA - iGrayB > (int) (((double)iGrayB * 0.4) + 0.5)) mUseGrayT = false;

                if(mUseGrayT) mHue.set(now, (int) variance_, iGrayB, true);
                else mHue.set(now, (int) varianceCur, iGrayA, true);
                mHueCur.set(now, (int) varianceCur, iGrayA, true);
                mIsTurnedOff = false;
            }
            else {
                iGrayA = (int) (((rCur + gCur + bCur) / 3.0f) + 0.5f);
                iGrayB = (int) (((r + g + b) / 3.0f) + 0.5f);
                // Between re-checks the reference stamp is refreshed only in gray mode; in hue
                // mode it keeps the baseline set when the mode was chosen.
                if(mUseGrayT) mHue.set(now, (int) variance_, iGrayB, false);
                mHueCur.set(now, (int) varianceCur, iGrayA, true);
            }
            return mUseGrayT;
        }
        catch(Exception ex) {
            return mUseGrayT;
        }
    }

    public String getTag() { return mTag; }

    public boolean CalculateChange(int[] colCurArray, int[] colArray, int size, boolean isDiff) {
        return init(colCurArray, colArray, size, isDiff);
    }

    public int[] getPixels() {  return mPixels; }
    public int getR() { return mR; }
    public int getG() { return mG; }
    public int getB() { return mB; }
    /**
     * Counts the differing bits of the two 64-bit hashes: 0b1011 and 0b0010 differ in bits 0 and
     * 3, giving 2.
     */
    public int getHashDelta(long h1, long h2) {
        int cnt = 0;
        for (int k = 0; k < mHashSize; k++) {
            int hbit1, hbit2;
            long pow = 1L << k;
            hbit1 = (h1 & pow) != 0 ? 1 : 0;
            hbit2 = (h2 & pow) != 0 ? 1 : 0;
            if(hbit1 != hbit2) cnt++;
        }
        return cnt;
    }
    public boolean isDifferent() {
        return mHue.isDiff(mHueCur);
    }
    public static boolean different(MeanVariance mv) {
        return mv.isDifferent();
    }
}
