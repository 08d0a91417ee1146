/*
 * Three widths, THIN, MID and THICK, in that ordinal order.
 */
package com.brivetia.skanapp;

public enum PenWidthType
{
    THIN,
    MID,
    THICK
}
