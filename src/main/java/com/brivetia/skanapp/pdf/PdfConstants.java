/*
 * Holds a constant shared by code that reads a PDF's end.
 */
package com.brivetia.skanapp.pdf;

public class PdfConstants {
    /**
     * The tail of a file searched for "%%EOF".
     */
    public static final int TRAILER_LENGTH = 1024;
}
