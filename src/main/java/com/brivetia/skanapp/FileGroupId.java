/*
 * Value holder tying one captured file path to a group UUID and a page type, plus a ready flag
 * that can only change one way, from false to true, through setReady.
 */
package com.brivetia.skanapp;

import java.util.UUID;

class FileGroupId {

    private UUID mFileGroupId = null;
    private String mPath = "";
    private PageSingleLeftRightBoth mPageType = PageSingleLeftRightBoth.Both;
    private boolean mIsReady;

    public FileGroupId(UUID fileGroupId, PageSingleLeftRightBoth pageType, String path, boolean isReady) {
        mFileGroupId = fileGroupId;
        mPath = path;
        mPageType = pageType;
        mIsReady = isReady;
    }
    /**
     * No method clears the flag, so once an entry is ready it stays ready.
     */
    public void setReady() {
        mIsReady = true;
    }
    public boolean isReady() {
        return mIsReady;
    }
    public UUID getFileGroupId() {
        return mFileGroupId;
    }
    public String getPath() {
        return mPath;
    }
    public PageSingleLeftRightBoth getPageType() {
        return mPageType;
    }
}
