/*
 * Holds one page's detected geometry and processing flags. assigned tells whether update has
 * filled the fields since creation or since the last clear.
 */
package com.brivetia.skanapp;

import android.graphics.Rect;
import android.graphics.RectF;

class ScanPageData {
    private boolean assigned = false;

    public boolean getAssigned() {
        return assigned;
    }

    public Rect bounds;
    public PageModeType pageMode;
    public RectF cropRect;
    public RectF outlineRect;
    public int pageWidth;
    public int pageHeight;
    public boolean mirrored;
    public boolean hasCorners;
    public float[] corners = null;
    public boolean enhanced;
    public boolean binarized;
    public boolean autoDetected;

    public ScanPageData() {
    }

    /**
     * bounds, cropRect and outlineRect are stored as the same references. corners is copied into
     * this object's own array, which is reused when the lengths match. corners must be non-null
     * when hasCorners is true, and when hasCorners is false the previously stored corners are
     * kept.
     */
    public void update(Rect bounds, PageModeType pageMode, RectF cropRect, RectF outlineRect, int pageWidth, int pageHeight, boolean mirrored, boolean hasCorners, float[] corners, boolean enhanced, boolean binarized, boolean autoDetected) {
        this.assigned = true;
        this.bounds = bounds;
        this.pageMode = pageMode;
        this.cropRect = cropRect;
        this.outlineRect = outlineRect;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        this.mirrored = mirrored;
        this.hasCorners = hasCorners;
        if (this.hasCorners) {
            if (this.corners == null || this.corners.length != corners.length) {
                this.corners = new float[corners.length];
            }
            System.arraycopy(corners, 0, this.corners, 0, corners.length);
        }
        this.enhanced = enhanced;
        this.binarized = binarized;
        this.autoDetected = autoDetected;
    }

    /**
     * Only clears assigned; the field values stay until the next update overwrites them.
     */
    public void clear() {
        assigned = false;
    }
}
