/*
 * Holds the parameters of one capture request together with a pending flag. set stores every
 * parameter and marks the request pending. isPending reports that flag. reset clears only the flag
 * and leaves the stored values in place. Rect and RectF values are kept by reference, so later
 * changes to the caller's objects show up here.
 */
package com.brivetia.skanapp;

import android.graphics.Rect;
import android.graphics.RectF;

class CaptureOnFocus
{
    private boolean mIsPending = false;
    public Rect mCropArea;
    public PageModeType mPageMode;
    public RectF mCropSplitTop, mCropSplitBottom;
    public int mWidth, mHeight;
    public boolean mIsCropAutoMode;
    public boolean mCropAutoModePointsAreValid;
    public float[] mCropAutoModePoints = null;
    public boolean mManualButton;
    public boolean mDoGrayCard;
    public boolean mForceUIThread;

    public boolean isPending()
    {
        return mIsPending;
    }
    public void set(Rect cropArea, PageModeType pageMode,
                    RectF cropSplitTop, RectF cropSplitBottom,
                    int width, int height, boolean isCropAutoMode,
                    boolean cropAutoModePointsAreValid, float[] cropAutoModePoints,
                    boolean manualButton, boolean doGrayCard,
                    boolean forceUIThread)
    {
        mIsPending = true;
        mCropArea = cropArea;
        mPageMode = pageMode;
        mCropSplitTop = cropSplitTop;
        mCropSplitBottom = cropSplitBottom;
        mWidth = width;
        mHeight = height;
        mIsCropAutoMode = isCropAutoMode;
        mCropAutoModePointsAreValid = cropAutoModePointsAreValid;
        // The points are copied only when they are marked valid; otherwise the previous array is
        // kept as it was. cropAutoModePoints must then be non-null.
        if (mCropAutoModePointsAreValid) {
            // Check need to create new float array
            if (mCropAutoModePoints == null || mCropAutoModePoints.length != cropAutoModePoints.length) {
                mCropAutoModePoints = new float[cropAutoModePoints.length];
            }
            // Copying rather than keeping the caller's array means later edits by the caller do
            // not change this snapshot.
            System.arraycopy(cropAutoModePoints, 0, mCropAutoModePoints, 0, cropAutoModePoints.length);
        }
        mManualButton = manualButton;
        mDoGrayCard = doGrayCard;
        mForceUIThread = forceUIThread;
    }
    public void reset()
    {
        mIsPending = false;
    }
}
