/*
 * Holds one capture's file group id, file path, degrees value, a rectangle given as left, top,
 * width and height, a preview size and three flags, exposed through the PendingCaptureInfo getters
 * and Serializable as a whole. Apart from the file group id, page type and preview size, every
 * value is fixed by the constructor. Preview size starts at 0 by 0 until setPreviewSize is called,
 * and page type starts as Single until setPageType is called.
 */
package com.brivetia.skanapp;

import java.io.Serializable;
import java.util.UUID;

public class PendingCapture implements PendingCaptureInfo, Serializable
{
    private static final long serialVersionUID = 1201581901L;

    /**
     * Arguments come in the order left, width, top, height, not the field order left, top, width,
     * height, so callers must pass width before top.
     */
    public PendingCapture(UUID fileGroupId, String path, int degrees, int left, int width, int top, int height, boolean doSubmitToo, boolean doGrayCard, boolean isLastPage)
    {
        mFileGroupId = fileGroupId;
        mPath = path;
        mDegrees = degrees;
        mLeft = left;
        mWidth = width;
        mTop = top;
        mHeight = height;
        mPreviewWidth = 0;
        mPreviewHeight = 0;
        mDoSubmitToo = doSubmitToo;
        mDoGrayCard = doGrayCard;
        mIsLastPage = isLastPage;
    }

    public void setPageType(PageSingleLeftRightBoth pageType)
    {
        mPageType = pageType;
    }

    @Override
    public PageSingleLeftRightBoth getPageType()
    {
        return mPageType;
    }

    @Override
    public UUID getFileGroupId()
    {
        return mFileGroupId;
    }

    @Override
    public void setFileGroupId(UUID fileGroupId)
    {
        mFileGroupId = fileGroupId;
    }

    @Override
    public boolean isDoSubmitToo()
    {
        return mDoSubmitToo;
    }

    @Override
    public boolean isDoGrayCard()
    {
        return mDoGrayCard;
    }

    @Override
    public boolean isLastPage()
    {
        return mIsLastPage;
    }

    @Override
    public String getPath()
    {
        return mPath;
    }

    @Override
    public int getDegrees()
    {
        return mDegrees;
    }

    @Override
    public int getLeft()
    {
        return mLeft;
    }

    @Override
    public int getTop()
    {
        return mTop;
    }

    @Override
    public int getWidth()
    {
        return mWidth;
    }

    @Override
    public int getHeight()
    {
        return mHeight;
    }

    @Override
    public int getPreviewWidth()
    {
        return mPreviewWidth;
    }

    @Override
    public int getPreviewHeight()
    {
        return mPreviewHeight;
    }

    /**
     * Sets both preview dimensions at once; nothing else changes them after the constructor zeroes
     * them.
     */
    public void setPreviewSize(int width, int height)
    {
        mPreviewWidth = width;
        mPreviewHeight = height;
    }

    private UUID mFileGroupId;
    private String mPath;
    private int mDegrees;
    private int mLeft;
    private int mTop;
    private int mWidth;
    private int mHeight;
    private int mPreviewWidth;
    private int mPreviewHeight;
    private boolean mDoSubmitToo;
    private boolean mDoGrayCard;
    private boolean mIsLastPage;
    /**
     * Default for captures whose page type is never set.
     */
    private PageSingleLeftRightBoth mPageType = PageSingleLeftRightBoth.Single;
}
