/*
 * Shared PDF limits: a 204800-byte uncompressed stream size, a 1024 cross-reference size and the
 * image marker 'N'.
 */
package com.brivetia.skanapp.pdf;

public class Consts
{

    public static int PDF_UNCOMPRESSED_STREAM_MAX_SIZE = 200 * 1024;
    public static int PDF_IMAGE_MARKER = 'N';
    public static int PDF_XREF_MAX_SIZE = 1024;

}
