package com.brivetia.skanapp;

/**
 * One row or column line of the OCR grid, from its start point to its end point.
 */
public class GridLine {
    public int startX, startY, endX, endY;

    public GridLine(int startX, int startY, int endX, int endY) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }
}
