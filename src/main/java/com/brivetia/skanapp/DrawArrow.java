/*
 * Keeps an arrow's editing box as a center, width, height and rotation, and derives each corner on
 * demand by rotating its offset from the center. Hit tests build on those corners: a widened
 * circle around one corner, the inverse-rotated box for the body, and two triangles spanning the
 * box. Each drag method shifts one corner and takes the moved corner's perpendicular distances to
 * the two far edges as the new height and width. It then recenters between that corner and the
 * opposite one and copies the size into PreviewOverlay's static arrowLength and arrowWidth. The
 * constructor also writes PreviewOverlay.pendingRedraw, so every box touches that shared state.
 */
package com.brivetia.skanapp;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Rotatable rectangular box around an arrow with four corner handles: ul, ur, dl, dr.
 * height is the arrow length, width the arrow width; rotation is in degrees about the center.
 */
public class DrawArrow {

    /**
     * Center in the same coordinate space as the touch points and bounds passed to the methods;
     * corners are never stored but recomputed from it on each call.
     */
    public float centerX;
    public float centerY;
    /**
     * Touch tolerance with two uses: hitHandle accepts points within handleRadius·√2 of a corner,
     * and a drag that would make a distance smaller than handleRadius is refused for that axis.
     */
    public float handleRadius;
    /**
     * Extent along the box's rotated y axis; the drag methods overwrite it with a perpendicular
     * distance rather than adding a delta.
     */
    public float height;
    /**
     * Extent along the box's rotated x axis, likewise replaced by a measured distance when a
     * corner is dragged.
     */
    public float width;

    /**
     * Degrees, applied to corner offsets as x' = x·cos − y·sin, y' = x·sin + y·cos; negative
     * values are shifted by 360 before use, which leaves sine and cosine unchanged.
     */
    public int rotation;
    public PenWidthType penWidthType;
    public int lineColor;
    public boolean previewMode;
    public boolean visible;
    public int direction;
    public boolean filled;

    public DrawArrow(PenWidthType penWidthType, int lineColor, boolean previewMode, float centerX, float centerY, float height, float width, int rotation, float handleRadius) {
        this.penWidthType = penWidthType;
        this.lineColor = lineColor;
        this.previewMode = previewMode;
        this.centerX = centerX;
        this.centerY = centerY;
        this.height = height;
        this.width = width;
        this.rotation = rotation;
        this.visible = true;
        this.handleRadius = handleRadius;

        // A shared static flag: creating a box in preview mode sets it, and creating one outside
        // preview mode clears it, whatever an earlier box had set.
        PreviewOverlay.pendingRedraw = previewMode;
    }

    /**
     * Midpoint of the UR–DR edge, which lies height/2 from the center along the rotated y axis;
     * unrotated with center (100,100) and height 80 this gives (100,60).
     */
    public float getRightMidX() {
        PointF ur = this.getHandlePoint(PointLocation.UR, 0, 0);
        PointF dr = this.getHandlePoint(PointLocation.DR, 0, 0);
        return ((ur.x + dr.x) / 2);
    }

    /**
     * Same UR–DR midpoint as getRightMidX, y component; each call builds two fresh corner points.
     */
    public float getRightMidY() {
        PointF ur = this.getHandlePoint(PointLocation.UR, 0, 0);
        PointF dr = this.getHandlePoint(PointLocation.DR, 0, 0);
        return ((ur.y + dr.y) / 2);
    }

    /**
     * Recomputes the corner exactly as getHandlePoint(location, 0, 0) does and tests (x, y)
     * against a circle around it, so the two copies of the corner maths must change together or
     * hits and drags would disagree.
     */
    private boolean hitHandle(PointLocation location, float x, float y) {
        // Shifts negative rotations into range before converting to radians, e.g. −90 becomes 270.
        int degrees = (this.rotation + 360) % 360;
        float cx = 0;
        float cy = 0;
        // U/D select the x side (U = −width/2, D = +width/2) and L/R the y side (L = +height/2, R
        // = −height/2), all before rotation.
        switch (location) {
            case UL:
                cx = this.centerX - (this.width / 2);
                cy = this.centerY + (this.height / 2);
                break;
            case UR:
                cx = this.centerX - (this.width / 2);
                cy = this.centerY - (this.height / 2);
                break;
            case DL:
                cx = this.centerX + (this.width / 2);
                cy = this.centerY + (this.height / 2);
                break;
            case DR:
                cx = this.centerX + (this.width / 2);
                cy = this.centerY - (this.height / 2);
                break;
            default:
                break;
        }
        // get x and y values relative to centerX centerY
        cx -= this.centerX;
        cy -= this.centerY;

        // rotate the x and y about the centerX and centerY based on the rotation value
        float rcx = (float) ((Math.cos(degrees * Math.PI / 180.0) * cx) - (Math.sin(degrees * Math.PI / 180.0) * cy));
        float rcy = (float) ((Math.sin(degrees * Math.PI / 180.0) * cx) + (Math.cos(degrees * Math.PI / 180.0) * cy));

        // shift back by the center
        cx = rcx + this.centerX;
        cy = rcy + this.centerY;

        return isInsideCircle(cx, cy, x, y);
    }

    /**
     * Strict comparison: a distance exactly equal to handleRadius counts as large enough.
     */
    private boolean isWithinHandle(float d) {
        return (d < this.handleRadius);
    }

    /**
     * True only when both distances are under handleRadius; the drag methods then drop the whole
     * move.
     */
    private boolean bothWithinHandle(float d1, float d2) {
        return ((d1 < this.handleRadius) && (d2) < this.handleRadius);
    }

    /*
        This returns a rotated corner point of the rectangular box around the arrow, offset by dx and dy.
        It is needed to help determine if a drag will take the box outside of the image area
     */
    private PointF getHandlePoint(PointLocation location, float dx, float dy) {
        int degrees = (this.rotation + 360) % 360;
        float cx = 0;
        float cy = 0;
        switch (location) {
            case UL:
                cx = this.centerX - (this.width / 2);
                cy = this.centerY + (this.height / 2);
                break;
            case UR:
                cx = this.centerX - (this.width / 2);
                cy = this.centerY - (this.height / 2);
                break;
            case DL:
                cx = this.centerX + (this.width / 2);
                cy = this.centerY + (this.height / 2);
                break;
            case DR:
                cx = this.centerX + (this.width / 2);
                cy = this.centerY - (this.height / 2);
                break;
            default:
                break;
        }
        // get x and y values relative to centerX centerY
        cx -= this.centerX;
        cy -= this.centerY;

        // rotate the x and y about the centerX and centerY based on the rotation value
        float rcx = (float) ((Math.cos(degrees * Math.PI / 180.0) * cx) - (Math.sin(degrees * Math.PI / 180.0) * cy));
        float rcy = (float) ((Math.sin(degrees * Math.PI / 180.0) * cx) + (Math.cos(degrees * Math.PI / 180.0) * cy));

        // shift back by the center
        cx = rcx + this.centerX;
        cy = rcy + this.centerY;

        // The offset is added after rotation, so dx and dy act in the outer coordinate space, not
        // along the box's own axes; cornerInRect relies on this to test a shift of the whole box.
        return new PointF(cx + dx, cy + dy);
    }

    /*
        Drags one corner handle. The opposite corner stays fixed and the center moves
        to the midpoint between the dragged and the opposite corner.
     */
    public void dragUpperLeft(float dx, float dy, RectF bounds) {
        // All four corners are read before the move; the corner opposite the dragged one (DR here)
        // stays fixed and anchors the new center.
        PointF ur = this.getHandlePoint(PointLocation.UR, 0, 0);
        PointF ul = this.getHandlePoint(PointLocation.UL, 0, 0);
        PointF dl = this.getHandlePoint(PointLocation.DL, 0, 0);
        PointF dr = this.getHandlePoint(PointLocation.DR, 0, 0);
        // Taken from the pre-move corners, so a box that already sticks out of bounds is still
        // allowed to move and can be pulled back.
        boolean outOfBounds = isOutsideRect(ur, bounds) || isOutsideRect(ul, bounds) || isOutsideRect(dl, bounds) || isOutsideRect(dr, bounds);
        ul.x += dx;
        ul.y += dy;
        // The moved UL's distance to the DR–UR edge becomes the height and to the DL–DR edge the
        // width. Unrotated, center (100,100), width 40, height 80: UL (80,140), DR (120,60); a
        // drag of (−10,+10) puts UL at (70,150), giving height 90, width 50 and center (95,105).
        float width_or_height = distanceToLine(dr, ur, ul);
        float height_or_width = distanceToLine(dl, dr, ul);
        if (!(bothWithinHandle(width_or_height, height_or_width))) {
            // Proceeds when the box was already out of bounds, or when cornerInRect reports that
            // all four corners shifted by (dx, dy) stay inside bounds; otherwise nothing changes.
            if (outOfBounds || !cornerInRect(dx, dy, bounds)) {
                // A distance under handleRadius undoes one axis of the move (x for the first
                // distance, y for the second) and keeps the old dimension, so the center below
                // uses the partly reverted corner.
                if (isWithinHandle(width_or_height)) {
                    ul.x -= dx;
                } else {
                    this.height = width_or_height;
                }
                if (isWithinHandle(height_or_width)) {
                    ul.y -= dy;
                } else {
                    this.width = height_or_width;
                }
                // Midpoint of the moved corner and the fixed opposite corner; rotation is left as
                // it was.
                this.centerX = (ul.x + dr.x) / 2;
                this.centerY = (ul.y + dr.y) / 2;
                // Every accepted drag republishes the size to PreviewOverlay's shared fields.
                PreviewOverlay.arrowLength = this.height;
                PreviewOverlay.arrowWidth = this.width;
            }
        }
    }

    /**
     * Perpendicular distance from p to the infinite line through p1 and p2, computed as |cross
     * product| / |p2 − p1|, so a point beyond the edge's ends is measured to its extension. If p1
     * equals p2 both parts are 0 and the result is NaN.
     */
    private float distanceToLine(PointF p1, PointF p2, PointF p) {
        double d = Math.abs(((p2.y - p1.y) * p.x) - ((p2.x - p1.x) * p.y) + (p2.x * p1.y) - (p2.y * p1.x)) /
                Math.sqrt(((p2.y - p1.y) * (p2.y - p1.y) + (p2.x - p1.x) * (p2.x - p1.x)));
        return (float) d;
    }

    public boolean hitUpperLeft(float x, float y) {
        return hitHandle(PointLocation.UL, x, y);
    }

    public boolean hitUpperRight(float x, float y) {
        return hitHandle(PointLocation.UR, x, y);
    }

    public void dragUpperRight(float dx, float dy, RectF bounds) {
        PointF ur = this.getHandlePoint(PointLocation.UR, 0, 0);
        PointF ul = this.getHandlePoint(PointLocation.UL, 0, 0);
        PointF dl = this.getHandlePoint(PointLocation.DL, 0, 0);
        PointF dr = this.getHandlePoint(PointLocation.DR, 0, 0);
        boolean outOfBounds = isOutsideRect(ur, bounds) || isOutsideRect(ul, bounds) || isOutsideRect(dl, bounds) || isOutsideRect(dr, bounds);
        ur.x += dx;
        ur.y += dy;
        // Same scheme as dragUpperLeft with DL fixed: the moved UR's distance to the DL–UL edge
        // becomes the height and to the DL–DR edge the width.
        float width_or_height = distanceToLine(dl, ul, ur);
        float height_or_width = distanceToLine(dl, dr, ur);
        if (!(bothWithinHandle(width_or_height, height_or_width))) {
            if (outOfBounds || !cornerInRect(dx, dy, bounds)) {
                if (isWithinHandle(width_or_height)) {
                    ur.x -= dx;
                } else {
                    this.height = width_or_height;
                }
                if (isWithinHandle(height_or_width)) {
                    ur.y -= dy;
                } else {
                    this.width = height_or_width;
                }

                // New center is the midpoint of the moved UR and the fixed DL.
                this.centerX = (dl.x + ur.x) / 2;
                this.centerY = (dl.y + ur.y) / 2;
                PreviewOverlay.arrowLength = this.height;
                PreviewOverlay.arrowWidth = this.width;
            }
        }
    }

    public boolean hitLowerLeft(float x, float y) {
        return hitHandle(PointLocation.DL, x, y);
    }

    public void dragLowerLeft(float dx, float dy, RectF bounds) {
        PointF ur = this.getHandlePoint(PointLocation.UR, 0, 0);
        PointF ul = this.getHandlePoint(PointLocation.UL, 0, 0);
        PointF dl = this.getHandlePoint(PointLocation.DL, 0, 0);
        PointF dr = this.getHandlePoint(PointLocation.DR, 0, 0);
        boolean outOfBounds = isOutsideRect(ur, bounds) || isOutsideRect(ul, bounds) || isOutsideRect(dl, bounds) || isOutsideRect(dr, bounds);
        dl.x += dx;
        dl.y += dy;
        // UR stays fixed; the moved DL's distance to the DR–UR edge becomes the height and to the
        // UL–UR edge the width.
        float width_or_height = distanceToLine(dr, ur, dl);
        float height_or_width = distanceToLine(ul, ur, dl);
        if (!(bothWithinHandle(width_or_height, height_or_width))) {
            if (outOfBounds || !cornerInRect(dx, dy, bounds)) {
                if (isWithinHandle(width_or_height)) {
                    dl.x -= dx;
                } else {
                    this.height = width_or_height;
                }
                if (isWithinHandle(height_or_width)) {
                    dl.y -= dy;
                } else {
                    this.width = height_or_width;
                }

                this.centerX = (dl.x + ur.x) / 2;
                this.centerY = (dl.y + ur.y) / 2;
                PreviewOverlay.arrowLength = this.height;
                PreviewOverlay.arrowWidth = this.width;
            }
        }
    }

    public boolean hitLowerRight(float x, float y) {
        return hitHandle(PointLocation.DR, x, y);
    }

    public void dragLowerRight(float dx, float dy, RectF bounds) {
        PointF ur = this.getHandlePoint(PointLocation.UR, 0, 0);
        PointF ul = this.getHandlePoint(PointLocation.UL, 0, 0);
        PointF dl = this.getHandlePoint(PointLocation.DL, 0, 0);
        PointF dr = this.getHandlePoint(PointLocation.DR, 0, 0);
        boolean outOfBounds = isOutsideRect(ur, bounds) || isOutsideRect(ul, bounds) || isOutsideRect(dl, bounds) || isOutsideRect(dr, bounds);
        dr.x += dx;
        dr.y += dy;
        // UL stays fixed; the moved DR's distance to the DL–UL edge becomes the height and to the
        // UL–UR edge the width.
        float width_or_height = distanceToLine(dl, ul, dr);
        float height_or_width = distanceToLine(ul, ur, dr);
        if (!(bothWithinHandle(width_or_height, height_or_width))) {
            if (outOfBounds || !cornerInRect(dx, dy, bounds)) {
                if (isWithinHandle(width_or_height)) {
                    dr.x -= dx;
                } else {
                    this.height = width_or_height;
                }
                if (isWithinHandle(height_or_width)) {
                    dr.y -= dy;
                } else {
                    this.width = height_or_width;
                }
                this.centerX = (dr.x + ul.x) / 2;
                this.centerY = (dr.y + ul.y) / 2;
                PreviewOverlay.arrowLength = this.height;
                PreviewOverlay.arrowWidth = this.width;
            }
        }
    }

    // true when (x, y) lies inside the rotated box
    public boolean hitsBody(float x, float y) {
        // Uses rotation without the 360 shift; sine and cosine are periodic, so the result matches
        // the corner methods.
        double rad = this.rotation * Math.PI / 180.0;
        float dx = x - centerX;
        float dy = y - centerY;
        // rotate the point back by the rotation value into the unrotated box frame
        float lx = (float) ((Math.cos(rad) * dx) + (Math.sin(rad) * dy));
        float ly = (float) ((-Math.sin(rad) * dx) + (Math.cos(rad) * dy));
        // Edges count as inside. Example: rotation 90, width 10, height 40, a point 15 right of
        // the center gives lx 0 and ly −15, inside since 15 ≤ 20.
        return Math.abs(lx) <= width / 2 && Math.abs(ly) <= height / 2;
    }

    /**
     * Splits the box along the UL–DR diagonal into triangles UL–UR–DR and UL–DR–DL, whose union is
     * the whole box, so any point inside the box, edges included, returns true.
     */
    public boolean hitsAnyHandle(float x, float y) {
        PointF ur = this.getHandlePoint(PointLocation.UR, 0, 0);
        PointF ul = this.getHandlePoint(PointLocation.UL, 0, 0);
        PointF dl = this.getHandlePoint(PointLocation.DL, 0, 0);
        PointF dr = this.getHandlePoint(PointLocation.DR, 0, 0);
        return (isInsideTriangle(x, y, ul, ur, dr) || isInsideTriangle(x, y, ul, dr, dl));
    }

    /**
     * Returns true as soon as one of the four corners, each shifted by (dx, dy), falls outside
     * bounds, and false only when all four stay within; checking stops at the first corner
     * outside.
     */
    public boolean cornerInRect(float dx, float dy, RectF bounds) {
        PointF ur = this.getHandlePoint(PointLocation.UR, dx, dy);
        if (isOutsideRect(ur, bounds)) return true;
        PointF ul = this.getHandlePoint(PointLocation.UL, dx, dy);
        if (isOutsideRect(ul, bounds)) return true;
        PointF dr = this.getHandlePoint(PointLocation.DR, dx, dy);
        if (isOutsideRect(dr, bounds)) return true;
        PointF dl = this.getHandlePoint(PointLocation.DL, dx, dy);
        if (isOutsideRect(dl, bounds)) return true;
        return false;
    }

    /**
     * True when any current corner lies outside bounds, whether the box straddles an edge or lies
     * wholly outside; a box fully inside, edges touching included, gives false.
     */
    public boolean intersectsRect(RectF bounds) {
        PointF ur = this.getHandlePoint(PointLocation.UR, 0, 0);
        PointF ul = this.getHandlePoint(PointLocation.UL, 0, 0);
        PointF dl = this.getHandlePoint(PointLocation.DL, 0, 0);
        PointF dr = this.getHandlePoint(PointLocation.DR, 0, 0);
        return (isOutsideRect(ur, bounds) || isOutsideRect(ul, bounds) || isOutsideRect(dl, bounds) || isOutsideRect(dr, bounds));
    }

    /**
     * The threshold is 2·handleRadius², so the accepted radius is handleRadius·√2; with
     * handleRadius 20 a point up to about 28.3 away (squared distance ≤ 800) counts as a hit.
     */
    private boolean isInsideCircle(float cx, float cy, float x, float y) {
        float radiusSquare = this.handleRadius * this.handleRadius * 2;
        float dx = x - cx;
        float dy = y - cy;
        return ((dx * dx) + (dy * dy)) <= radiusSquare;
    }

    /**
     * Strict comparisons make points exactly on the rectangle's edges count as inside; top is
     * treated as the smaller y.
     */
    public static boolean isOutsideRect(PointF point, RectF bounds) {
        return ((point.x < bounds.left) || (point.x > bounds.right) || (point.y < bounds.top) || (point.y > bounds.bottom));
    }

    // Sign-based barycentric test whether (x, y) lies inside the triangle p1 p2 p3
    public static boolean isInsideTriangle(float x, float y, PointF p1, PointF p2, PointF p3) {
        // s and t are the point's barycentric weights scaled by twice the signed area; if their
        // signs differ the point is already outside.
        float s = p1.y * p3.x - p1.x * p3.y + (p3.y - p1.y) * x + (p1.x - p3.x) * y;
        float t = p1.x * p2.y - p1.y * p2.x + (p1.y - p2.y) * x + (p2.x - p1.x) * y;
        if ((s < 0) != (t < 0)) {
            return false;
        }
        // Twice the signed area, whose sign reflects winding, so either vertex order works; the
        // inclusive bounds let edge points pass. For a degenerate triangle (area 0) only points
        // with s and t both 0 pass.
        float area = -p2.y * p3.x + p1.y * (p3.x - p2.x) + p1.x * (p2.y - p3.y) + p2.x * p3.y;
        if (area < 0) {
            return s <= 0 && s + t >= area;
        }
        return s >= 0 && s + t <= area;
    }

    /**
     * Corner labels, used only by getHandlePoint and hitHandle to choose the offset signs.
     */
    private enum PointLocation {
        UL,
        UR,
        DL,
        DR
    }
}
