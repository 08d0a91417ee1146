/*
 * Mutable holder of four public int fields, with no behaviour.
 */
package com.brivetia.skanapp.pdf;

public class PdfRect {
    public int x0;
    public int y0;
    public int x1;
    public int y1;
}
