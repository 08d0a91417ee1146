/*
 * Holds one drawn stroke: its points in order, a width type and a colour. The static width and
 * scale values are shared by all strokes; all start at zero except penWidthScale, which starts at
 * 1.
 */
package com.brivetia.skanapp;

import android.graphics.PointF;

import java.util.ArrayList;

public class PenStroke {
    public ArrayList<PointF> points = new ArrayList<PointF>();
    public PenWidthType widthType;
    public int strokeColor = 0;
    public static float penWidthScale = 1.0f;
    public static float thinPenWidth = 0.0f;
    public static float eraserWidth = 0.0f;
    public static float highlightWidth = 0.0f;
    public static float mediumPenWidth = 0.0f;
    public static float thickPenWidth = 0.0f;
    public static float textWidth = 0.0f;
    public static float lineWidthScale = 0.0f;

    public PenStroke(PenWidthType wt, int sc) {
        widthType = wt;
        strokeColor = sc;
    }

}
