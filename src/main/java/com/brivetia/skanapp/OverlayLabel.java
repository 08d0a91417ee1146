/*
 * Holds a text label, its x/y drawing position and a bounds Rect.
 */
package com.brivetia.skanapp;

import android.graphics.Rect;

public class OverlayLabel {

    private String label;
    private float xPos;
    private float yPos;
    private Rect bounds;

    /**
     * bounds is kept by reference, so later changes the caller makes to that Rect show through
     * getBounds.
     */
    public OverlayLabel(String label, float xPos, float yPos, Rect bounds) {
        this.label = label;
        this.xPos = xPos;
        this.yPos = yPos;
        this.bounds = bounds;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public float getXPos() {
        return xPos;
    }

    public void setXPos(float xPos) {
        this.xPos = xPos;
    }

    public float getYPos() {
        return yPos;
    }

    public void setYPos(float yPos) {
        this.yPos = yPos;
    }

    public Rect getBounds() {
        return bounds;
    }

    /**
     * Copies the four edges into the existing bounds object rather than replacing it, so every
     * holder of that Rect sees them.
     */
    public void copyBounds(Rect r) {
        bounds.left = r.left;
        bounds.top = r.top;
        bounds.right = r.right;
        bounds.bottom = r.bottom;
    }
}
