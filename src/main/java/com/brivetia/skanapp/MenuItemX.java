/*
 * Value holder for a menu entry: image resource id, name and checked state are fixed at
 * construction, while the selected state can be changed afterwards through setSelected.
 */
package com.brivetia.skanapp;

public class MenuItemX {
    private int mImageId = -1;
    private String mName = "";
    private boolean mIsSelected = false;
    private boolean mIsChecked = false;
    public MenuItemX(int iid, String name, boolean isChecked) {
        mImageId = iid;
        mName = name;
        mIsChecked = isChecked;
    }

    public void setSelected(boolean sel) { mIsSelected = sel; }

    public boolean isSelected() { return mIsSelected; }

    public String getName() { return mName; }
    public int getImageId() { return mImageId; }
    public boolean isChecked() { return mIsChecked; }
}
