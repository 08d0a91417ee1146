package com.brivetia.skanapp;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import java.util.ArrayList;

public class PreviewOverlay extends View {

    public static final String select2OcrGridKey = "Select2OCRGrid";

    private static final String submitBottomLKey = "SubmitBottomL";

    private static final String autoBottomPKey = "AutoBottomP";

    private static final String submitLeftPKey = "SubmitLeftP";

    private static final String submitRightPKey = "SubmitRightP";

    private static final String autoIsDirtyKey = "AutoIsDirtyP";

    public static final String dotSeparator = "\u00b7";

    public static final int defaultCount = 2;

    // Translucent black
    public static int dimColor = Color.argb(32, 0, 0, 0);

    /**
     * Static, so the drag state is shared by all overlays.
     */
    private static boolean draggingSubmit = false;

    public static int sharedIndex = 0;

    private int verticalPadding = 0;

    private Rect discardRect;
    private boolean needsRedraw2;
    private RectF cropRect2;

    private float offsetX;

    private float offsetY;

    private int frameInset;

    private ArrayList<PenStroke> strokes;

    private float displayScale;

    private PointF cropOrigin;

    private Bitmap cropBitmap;

    private float cropScale2;
    private float scaling;

    private boolean arActive;

    private int pendingCount;

    private int arrowCount;

    private Bitmap sourceBitmap;

    private int viewWidth;
    private int viewHeight;

    private boolean overlayVisible;


    public void clearBitmap() {
        // Scale and origin are reset only when a live bitmap is recycled.
        if (cropBitmap != null && !cropBitmap.isRecycled()) {
            cropBitmap.recycle();
            cropBitmap = null;
            cropScale2 = -1;
            cropOrigin.x = 0f;
            cropOrigin.y = 0f;
        }
    }

    private float fitScale(float maxW, float maxH, float imgW, float imgH) {
        return Math.min(maxW / imgW, maxH / imgH);
    }

    public void setBitmap(Bitmap bmp, boolean alignBottom) {
        try {
            // The previous bitmap is recycled before bmp is taken over.
            if (cropBitmap != null && !cropBitmap.isRecycled()) {
                cropBitmap.recycle();
                cropBitmap = null;
            }

            cropBitmap = bmp;

            // Sized to fit a third of the image rect; a 900x600 rect and a 300x100 bitmap give
            // min(300/300, 200/100) = 1.
            RectF rect = computeImageRect();
            float maxW = rect.width() / 3;
            float maxH = rect.height() / 3;
            float w = cropBitmap.getWidth();
            float h = cropBitmap.getHeight();

            cropScale2 = fitScale(maxW, maxH, w, h);

            if (alignBottom) {
                cropOrigin.x = (rect.left + rect.right) / 2;
                cropOrigin.y = rect.bottom - cropScale2 * h;
            } else {
                cropOrigin.x = (rect.left + rect.right - cropScale2 * w) / 2;
                cropOrigin.y = (rect.top + rect.bottom - cropScale2 * h) / 2;
            }

            cropRect2.left = cropOrigin.x;
            cropRect2.top = cropOrigin.y;
            cropRect2.right = cropRect2.left + w * cropScale2;
            cropRect2.bottom = cropRect2.top + h * cropScale2;

            arrowCount = 1;
            invalidate();
        } catch (Exception e) {
            // Failures while placing the bitmap are ignored
        }
    }

    private boolean addPointIfInside(float x, float y) {
        if (sourceBitmap == null || sourceBitmap.isRecycled()) return false;

        int idx = strokes.size() - 1;
        // Fits the source bitmap inside the view less the frame inset on each side and the
        // vertical padding, then applies scaling; displayScale is refreshed on every call.
        float scaleX = (float)(viewWidth - 2 * frameInset) / sourceBitmap.getWidth();
        float scaleY = (float)(viewHeight - 2 * verticalPadding - 2 * frameInset) / sourceBitmap.getHeight();

        displayScale = Math.min(scaleX * scaling, scaleY * scaling);

        // For example, a 1000x800 view with no inset or padding, a 500x200 bitmap and scaling 1
        // give scales 2 and 4, so 2; the image shows at 1000x400 with cx 0 and cy 200.
        float dispW = sourceBitmap.getWidth() * displayScale;
        float dispH = sourceBitmap.getHeight() * displayScale;
        float cx = (viewWidth - dispW) / 2;
        float cy = (int) (viewHeight - dispH) / 2;

        float imgLeft = cx + offsetX;
        float imgTop = cy + offsetY;

        if (x >= imgLeft && x <= dispW + imgLeft && y >= imgTop && y <= dispH + imgTop) {
            // Points go to the last stroke, so strokes must hold at least one stroke whenever the
            // point falls inside the image.
            PenStroke stroke = strokes.get(idx);
            stroke.points.add(new PointF(x, y));
            return true;
        }
        return false;
    }

    // Scales the direction from a to b to the given length; nNeg gets the opposite vector
    private void computeNormal(PointF a, PointF b, PointF nPos, PointF nNeg, float len) {
        float dy = b.y - a.y;
        float dx = b.x - a.x;
        // When a equals b, dist is 0 and both vectors become NaN.
        double dist = Math.sqrt(dx * dx + dy * dy);
        nPos.y = (float)(dy * len / dist);
        nPos.x = (float)(dx * len / dist);
        nNeg.y = -nPos.y;
        nNeg.x = -nPos.x;
    }

    public void markDirty() {
        needsRedraw2 = true;
    }

    public void setOverlayVisible(boolean visible) {
        overlayVisible = visible;
    }

    private boolean isOverlayVisible() {
        return overlayVisible;
    }

    public boolean tryFinish() {
        // While arActive nothing changes and false is returned; otherwise capture starts only when
        // items are pending.
        if (!arActive) {
            if (pendingCount > 0) {
                startCapture();
            }
            draggingSubmit = false;
            return true;
        }
        return false;
    }
}
