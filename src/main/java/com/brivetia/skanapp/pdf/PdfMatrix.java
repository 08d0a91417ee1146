/*
 * Mutable holder of four public double fields, with no behaviour.
 */
package com.brivetia.skanapp.pdf;

public class PdfMatrix {
    public double a;
    public double b;
    public double c;
    public double d;
}
