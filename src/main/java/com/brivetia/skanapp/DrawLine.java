/*
 * Describes one drawn stroke as a list of points with a pen width type and colour, while the
 * static pen widths, scale and bounds are shared by every stroke.
 */
package com.brivetia.skanapp;

import android.graphics.PointF;

import java.util.ArrayList;

public class DrawLine {

    /**
     * Static, so setting these changes every line at once; each line stores only its width type.
     */
    public static float PEN_WIDTH_THICK;
    public static float PEN_WIDTH_MID;
    public static float PEN_WIDTH_THIN;

    public static float SCALE = 1.0f;

    public static float LEFT;
    public static float RIGHT;
    public static float TOP;
    public static float BOTTOM;

    public ArrayList<PointF> POINTS = new ArrayList<PointF>();

    public PenWidthType PEN_WIDTH_TYPE;
    public int PEN_COLOR;

    public DrawLine(PenWidthType type, int color ){
        this.PEN_WIDTH_TYPE = type;
        this.PEN_COLOR = color;
    }

}
