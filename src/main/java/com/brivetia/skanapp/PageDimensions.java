/*
 * Holds one width and height pair, set once by the constructor and only read back through the two
 * getters.
 */
package com.brivetia.skanapp;

/**
 * A paper size in millimetres.
 */
public class PageDimensions {
    private float mWidth;
    private float mHeight;

    public PageDimensions(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * Getters only and no setters, so a size never changes after it is built.
     */
    public float getWidth() { return mWidth; }
    public float getHeight() { return mHeight; }
}
