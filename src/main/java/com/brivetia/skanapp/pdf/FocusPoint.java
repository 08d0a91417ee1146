package com.brivetia.skanapp.pdf;

/**
 * A point to focus the camera on, with the size of the focus area around it.
 */
public class FocusPoint {
    public int x, y, size;

    public FocusPoint(int x, int y, int size) {
        this.x = x;
        this.y = y;
        this.size = size;
    }
}
