/*
 * A node of the page tree. It keeps an ordered list of child objects, sets itself as their parent
 * and counts the page children. Level 0 makes the node the root. Page children are de-duplicated
 * by page index unless the add is forced.
 */
package com.brivetia.skanapp.pdf;

import java.util.ArrayList;
import java.util.HashSet;

public class GPDFPages extends GPDFObject {
    private boolean mIsRoot = false;
    private ArrayList<GPDFObject> mChildren = new ArrayList<>();
    private int mLevel = 0;                         // hierarchy-level; level 0 is the root
    private int mPageCount = 0;
    private HashSet<Integer> mPageNumbers;
    private Object mPageNumbersLock = new Object();

    public GPDFPages(int level, int objNumber, int genNumber, long offset) {
        super(3, objNumber, genNumber, offset);
        mPageNumbers = new HashSet<Integer>();
        mLevel = level;
        if(mLevel == 0) mIsRoot = true;
        mPageCount = 0;
    }

    public GPDFPages(int level, IntRef iRef, int genNumber, long offset) {
        // object number is set at +1 of current iRef.Value
        super(3,++(iRef.Value), genNumber, offset);

        mPageNumbers = new HashSet<Integer>();
        mLevel = level;
        if(mLevel == 0) mIsRoot = true;

        mPageCount = 0;
    }
    public int getLevel() {return mLevel;}
    public boolean isRoot() {return  mIsRoot;}
    public int getPageCount() {return mPageCount;}

    /**
     * Holds the per-node lock throughout. A non-forced page is rejected with false when its page
     * index was already recorded. Forced adds skip the check and record nothing, so a later
     * non-forced add of the same page still succeeds. Every accepted page child, forced or not,
     * raises the page count, and the child's previous parent is overwritten.
     */
    public boolean addChild(GPDFObject child, boolean forceAdd) {
        synchronized (mPageNumbersLock) {
            if((!forceAdd) && (child.getTypeId() == 2)) {// do not add page if page was previously added
                GPDFPageInfo pageInfo = (GPDFPageInfo)child;
                if(mPageNumbers.contains(pageInfo.getPageIndex() + 1)) return false;
                mPageNumbers.add((pageInfo.getPageIndex() + 1));
            }

            mChildren.add(child);
            // set Pages as parent for child object
            child.setParent(this);

            if(child.getTypeId() == 2) ++mPageCount;

            return true;
        }
    }

    @Override
    public int getChildCount() {
        return mChildren.size();
    }
    @Override
    public GPDFObject getChild(int idx) {
        return mChildren.get(idx);
    }

    /**
     * Returns '[ /PDF /Text /ImageB /ImageC /ImageI ]' followed by a newline.
     */
    public static String getProcSetArray() {
        String str = "";
        str = String.format("%s %s %s %s %s %s %s%s", "[", "/PDF", "/Text", "/ImageB",  "/ImageC",  "/ImageI", "]", '\n');
        return str;
    }
}
