/*
 * Models a movable, resizable text annotation: its text, paint and colour, and a bounds rectangle
 * with a round drag handle set handleRadius outside each corner. Hit tests decide whether a touch
 * lands on a handle or on the box. The move and resize methods shift edges only while they stay
 * inside a limit rectangle ds and keep a minimum size.
 */
package com.brivetia.skanapp;

import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;

public class TextBox {
    public String text = null;
    public boolean visible = false;
    public int originX = 0,
               originY = 0;
    public RectF bounds = new RectF();
    public float handleRadius = 0.0f;
    public boolean selected = true;
    public CornerType activeCorner = CornerType.None;
    public TextPaint paint = null;
    public boolean recenter = false;
    public int color = 0xFF000000;

    public TextBox(String txt, int nOriginX, int nOriginY, float x, float y, float rad) {
        text = txt;
        visible = true;
        originX = nOriginX;
        originY = nOriginY;
        color = nOriginY; // the colour chosen when it was typed
        bounds.left = x;
        bounds.top = y;
        handleRadius = rad;

        paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.FILTER_BITMAP_FLAG | TextPaint.DITHER_FLAG);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    }

    public boolean isOverTopLeftHandle(float x, float y) {
        // The handle centre sits handleRadius up and to the left of the corner.
        return isWithinRadius(x, y, bounds.left - handleRadius, bounds.top - handleRadius);
    }

    public void moveTopLeftCorner(float rx, float ly, RectF ds) {
        // An edge moves only if it stays inside ds and more than handleRadius from the opposite
        // edge: with left 100, right 130 and radius 20, a shift of 15 gives 115, which is not
        // under 110, so it is ignored.
        if ((bounds.left + rx) > ds.left && (bounds.left + rx) < bounds.right - (handleRadius))
            bounds.left += rx;
        if ((bounds.top + ly) > ds.top && (bounds.top + ly) < bounds.bottom - (handleRadius))
            bounds.top += ly;
    }

    public boolean isOverTopRightHandle(float x, float y) {
        return isWithinRadius(x, y, bounds.right + handleRadius, bounds.top - handleRadius);
    }

    public void resizeTopRight(float rx, float ly, RectF ds) {
        // Growing (rx >= 0) checks only the ds limit; shrinking must keep right more than
        // handleRadius past left.
        if ((bounds.right + rx) < ds.right && (rx >= 0 || (bounds.right + rx) > bounds.left + handleRadius))
            bounds.right += rx;
        if ((bounds.top + ly) > ds.top && (bounds.top + ly) < bounds.bottom - (handleRadius))
            bounds.top += ly;
    }

    public static float scaleByOneAndHalf(float value) {
        return value * 1.5f;
    }

    public boolean containsPoint(float x, float y) {
        // The box counts as hit up to handleRadius beyond each edge, so touches on the handles
        // also match.
        return ( (bounds.left - handleRadius) <= x
                && x <= (bounds.right + handleRadius)
                && (bounds.top - handleRadius) <= y
                && y <= (bounds.bottom + handleRadius));
    }

    /**
     * Tests the four corners as if the whole box were shifted by rx and ly.
     */
    public boolean isAnyCornerOutside(float rx, float ly, RectF ds) {
        if (isPointOutside(bounds.right + rx, bounds.top + ly, ds))
            return true;
        if (isPointOutside(bounds.left + rx, bounds.top + ly, ds))
            return true;
        if (isPointOutside(bounds.right + rx, bounds.bottom + ly, ds))
            return true;
        if (isPointOutside(bounds.left + rx, bounds.bottom + ly, ds))
            return true;
        return false;
    }

    public boolean hasCornerOutside(RectF ds) {
        return (isPointOutside(bounds.right,bounds.top,ds)
                || isPointOutside(bounds.left,bounds.top,ds)
                    || isPointOutside(bounds.left,bounds.bottom,ds)
                        || isPointOutside(bounds.right,bounds.bottom,ds));
    }

    public static boolean isPointOutside(float x, float y, RectF ds) {
        return (x < ds.left || x > ds.right || y < ds.top || y > ds.bottom);
    }

    public void reset() {
        // Collapses bounds to a single point at (-1, -1).
        bounds.left = -1.0f;
        bounds.top = -1.0f;
        bounds.right = bounds.left;
        bounds.bottom = bounds.top;
        selected = true;
        activeCorner = CornerType.None;
    }

    private boolean isWithinRadius(float x1, float y1, float x2, float y2) {
        // Compares squared distances against (2 * handleRadius) squared: a radius of 10 accepts
        // points within 20 of the handle centre.
        float radius = handleRadius * handleRadius * 4;
        float tx = x1 - x2;
        float ty = y1 - y2;
        return (tx * tx + ty * ty <= radius);
    }


}
