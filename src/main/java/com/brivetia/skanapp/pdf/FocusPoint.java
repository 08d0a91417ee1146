/*
 * Immutable value: x, y and delay are fixed once, when the object is built.
 */
package com.brivetia.skanapp.pdf;

/**
 * A point to focus on and the delay before the capture.
 */
public class FocusPoint {
    private final int mX;
    private final int mY;
    private final int mDelay;

    public FocusPoint(int x, int y, int delay) {
        mX = x;
        mY = y;
        mDelay = delay;
    }
}
