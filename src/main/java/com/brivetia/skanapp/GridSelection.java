/*
 * Keeps a resizable crop region as two rectangles: innerRect is the full area given to setRegion
 * and outerRect is the draggable frame inside it. canMoveSide is meant to be checked before
 * moveSide so the frame stays inside innerRect and keeps a minimum size, and draw renders the
 * frame's corner circles and edges. Both rectangles and the handle radius persist in
 * SharedPreferences as one delimited string. A successful load lets the next resetIfSizeChanged
 * keep them when the area size is unchanged.
 */
package com.brivetia.skanapp;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class GridSelection {
    private final String prefKey = "SettingText2OCR";
    private final String separator = ";";

    /**
     * Set by any parse that does not throw, and cleared by the next resetIfSizeChanged.
     */
    private boolean loaded=false;
    private int handleRadius=0;

    public Rect outerRect = new Rect();
    public Rect innerRect = new Rect();

    public boolean save(SharedPreferences.Editor editor) {
        editor.putString(prefKey, serialize());
        return true;
    }

    public boolean load(SharedPreferences sp) {
        String serialValues = sp.getString(prefKey, "");
        return parse(serialValues);
    }

    /**
     * Produces left:top:right:bottom for outer, then inner, then the radius, each followed by ';',
     * for example "20:20:380:280;0:0:400:300;15;".
     */
    private String serialize() {
        String serialValues = "";

        try {
            serialValues = String.format("%d:%d:%d:%d%s",
                    outerRect.left, outerRect.top, outerRect.right, outerRect.bottom, separator);
            serialValues += String.format("%d:%d:%d:%d%s",
                    innerRect.left, innerRect.top, innerRect.right, innerRect.bottom, separator);
            serialValues += String.format("%d%s", handleRadius, separator);
        } catch (Exception e) {
            return "";
        }
        return serialValues;
    }

    /**
     * split drops the trailing empty field, so a saved string yields three parts. An empty string
     * yields one part, changes nothing, yet still sets loaded. A rectangle part without exactly
     * four fields is skipped. A non-number returns false, possibly after earlier fields were
     * already assigned.
     */
    private boolean parse(String serialValues) {
        try {
            String[] sval=serialValues.split(separator);
            if (sval.length > 1) {
                String []val=sval[0].split(":");
                if (val.length == 4) {
                    outerRect.left = Integer.parseInt(val[0]);
                    outerRect.top = Integer.parseInt(val[1]);
                    outerRect.right = Integer.parseInt(val[2]);
                    outerRect.bottom = Integer.parseInt(val[3]);
                }
                val=sval[1].split(":");
                if (val.length == 4) {
                    innerRect.left = Integer.parseInt(val[0]);
                    innerRect.top = Integer.parseInt(val[1]);
                    innerRect.right = Integer.parseInt(val[2]);
                    innerRect.bottom = Integer.parseInt(val[3]);
                }
                if (sval.length > 2) {
                    handleRadius = Integer.parseInt(sval[2]);
                }
            }
            loaded=true;
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Only the first call after a load can keep the stored rectangles, and only if width and
     * height equal innerRect's size. Every other call zeroes both rectangles, so hasArea is false
     * until setRegion runs.
     */
    public void resetIfSizeChanged(int cx, int cy, int width, int height) {
        if (loaded) {
            loaded = false;
            if (width == innerRect.width() && height == innerRect.height()) {
                return;
            }
        }

        outerRect.top = 0;
        outerRect.left = 0;
        outerRect.bottom = 0;
        outerRect.right = 0;
        innerRect.top = 0;
        innerRect.left = 0;
        innerRect.bottom = 0;
        innerRect.right = 0;
    }

    /**
     * Corner circles are centred on outerRect's corners, and each edge line stops one radius short
     * of them.
     */
    public void draw(Canvas canvas, Paint paint){

        canvas.drawCircle(outerRect.left, outerRect.top, handleRadius, paint);
        canvas.drawCircle(outerRect.right, outerRect.top, handleRadius, paint);
        canvas.drawCircle(outerRect.left, outerRect.bottom, handleRadius, paint);
        canvas.drawCircle(outerRect.right, outerRect.bottom, handleRadius, paint);

        canvas.drawLine(outerRect.left+handleRadius, outerRect.top, outerRect.right-handleRadius, outerRect.top, paint);
        canvas.drawLine(outerRect.left+handleRadius, outerRect.bottom, outerRect.right-handleRadius, outerRect.bottom, paint);
        canvas.drawLine(outerRect.left, outerRect.top+handleRadius, outerRect.left, outerRect.bottom-handleRadius, paint);
        canvas.drawLine(outerRect.right, outerRect.top+handleRadius, outerRect.right, outerRect.bottom-handleRadius, paint);
    }

    public boolean hasArea() {
        return outerRect.width() > 0 && outerRect.height() > 0;
    }

    /**
     * The stored radius is three quarters of the argument, but the inset uses the full argument.
     * For example, xStart 0, width 400 and radius 20 give innerRect 0..400, outerRect 20..380 and
     * a stored radius of 15.
     */
    public void setRegion(int xStart, int yStart, int width, int height, int handleRadius) {
        this.handleRadius = (int)(handleRadius * 0.75f);
        outerRect.left = xStart;
        outerRect.right = xStart + width;
        outerRect.top = yStart;
        outerRect.bottom = yStart + height;
        innerRect.left = xStart;
        innerRect.top = yStart;
        innerRect.right = innerRect.left + outerRect.width();
        innerRect.bottom = innerRect.top + outerRect.height();

        outerRect.left += handleRadius;
        outerRect.right -= handleRadius;
        outerRect.top += handleRadius;
        outerRect.bottom -= handleRadius;
    }

    /**
     * Each case tests the side's new position: it must stay within innerRect and at least one
     * stored radius from the opposite side. For example, with innerRect 0..400, outerRect 20..380
     * and radius 15, moving left by -25 gives -5 < 0, so false.
     */
    public boolean canMoveSide(SideType sideType, float delta) {
        switch (sideType) {
            case left:
                return outerRect.left + delta >= innerRect.left &&
                        outerRect.left + delta < innerRect.right - handleRadius &&
                        outerRect.left + delta < outerRect.right - handleRadius;
            case right:
                return outerRect.right + delta >= innerRect.left + handleRadius &&
                        outerRect.right + delta <= innerRect.right &&
                        outerRect.right + delta >= outerRect.left + handleRadius;
            case top:
                return outerRect.top + delta >= innerRect.top &&
                        outerRect.top + delta < innerRect.bottom - handleRadius &&
                        outerRect.top + delta < outerRect.bottom - handleRadius;
            case bottom:
                return outerRect.bottom + delta <= innerRect.bottom &&
                        outerRect.bottom + delta >= innerRect.top + handleRadius &&
                        outerRect.bottom + delta > outerRect.top + handleRadius;
        }
        return true;
    }

    /**
     * Applies delta without any bounds check; the compound assignment truncates the float sum back
     * to int.
     */
    public void moveSide(SideType sideType, float delta) {
        switch (sideType) {
            case left:
                outerRect.left += delta;
                break;
            case right:
                outerRect.right += delta;
                break;
            case top:
                outerRect.top += delta;
                break;
            case bottom:
                outerRect.bottom += delta;
                break;
        }
    }
}
