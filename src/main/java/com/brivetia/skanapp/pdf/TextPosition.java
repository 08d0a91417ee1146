/*
 * Plain mutable holder; callers read and write its fields directly.
 */
package com.brivetia.skanapp.pdf;

/**
 * Position of a word on the page in points, y from the top, and its width.
 */
public class TextPosition {
    public double x;
    public double y;
    public double width;
}
