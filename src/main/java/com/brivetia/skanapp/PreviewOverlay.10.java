package com.brivetia.skanapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.View;
import java.util.ArrayList;

/**
 * View that draws the page preview with its crop handles, annotations, magnifier loupes, bottom
 * toolbars and page title.
 */
public class PreviewOverlay extends View
{
    public static final String SELECT_OCR_GRID = "Select2OCRGrid";
    private static final String CROP_IS_DIRTY_L = "CropIsDirtyL";
    public static final String SELECT_OCR_TEXT = "Select2OCRText";
    public static final String MIDDLE_DOT = "\u00b7";
    public static float displayDensity;

    // =====================
    // Modes
    // =====================
    public static final int MODE_FIRST  = 0;
    public static final int MODE_SECOND = 1;
    public static final int STATE_TOOL_RECT_CROP = 2;
    public static final int MODE_FOURTH = 3;
    public static final int GRID_SIZE = 5;

    // =====================
    // Colors
    // =====================
    public static int shadowColor = Color.argb(32, 0, 0, 0);
    public static int dimColor = Color.argb(128, 0, 0, 0);
    public static int accentColor = Color.argb(255, 242, 85, 18);

    // =====================
    // Sizes
    // =====================
    public static int handleSize3 = 6;

    public static int selectedIndex = 0;
    public static int noSelection = -1;

    // Stroke widths in pixels (thin, mid, thick), computed on first draw
    public static int activeMode = 0;
    public static int cropMarginTop = 0;
    public static int activeTool = 0;

    public static volatile boolean autoCapture = false;
    public static volatile boolean cropReady = false;
    public static volatile boolean pendingRedraw = false;
    public static volatile int pendingX = 0;
    public static volatile int pendingY = 0;
    public static volatile int pendingIndex = 0;
    public static boolean optionFlag = false;

    private float anchorX;
    private float anchorY;
    private int verticalPadding = 0;
    private int hitLeftIndex = 0;
    private int fitHeightOffset = 0;
    private Rect backRect;
    private Rect cropBounds;
    private Rect cropBounds2;
    private int rotation;
    private Paint textPaint;
    private Rect textBounds;
    private Paint paint;
    private float cropScale;
    private int activeIndex;
    private int magnifierIndex;
    private int frameInset;
    private Bitmap magnifierBitmap;
    private Bitmap loupeBitmap;
    private Paint magnifierPaint;
    private Paint loupePaint;
    private ArrayList<ScanPage> gridCells;
    private int pendingCount;
    private Bitmap sourceBitmap;
    private float displayScale;
    private Bitmap cropBitmap;
    private float cropScale2;
    private int selectionCount;
    private PointF cropOrigin;
    private RectF cropRect2;
    private int pageIndex;
    private int pageCount2;
    private String fileName;
    private Bitmap firstPageIcon;

    // =====================
    // Modes
    // =====================
    private boolean busy2;
    private boolean annotateMode;
    private boolean cropActive2;
    private boolean eraseMode;
    private boolean autoCropPending;
    private boolean cropEditMode;

    // =====================
    // View transform
    // =====================
    private float offsetX;
    private float offsetY;

    private TextBox fontSizeTarget;
    private DrawArrow arrow;
    private ArrayList<PenStroke> strokes;
    private ArrayList<TextBox> textBoxes;
    private ArrayList<DrawArrow> arrows;
    private PointF cornerTopLeft2;
    private PointF cropPointTop;
    private PointF cropPointTopRight;
    private PointF cropPointLeft;
    private PointF cropPointRight;
    private PointF cropPointBottomLeft;
    private PointF cornerTopRight2;
    private PointF cropPointBottomRight;
    private PointF cropPointMidLeft;
    private PointF cropPointMidRight;
    private PointF cropPointMidTop;
    private PointF cropPointMidBottom;
    private PointF cropPointExtra1;
    private PointF cropPointExtra2;
    private PointF cropPointExtra3;
    private PointF anchorPoint;
    private PointF cropPointExtra5;
    private PointF cropPointExtra6;
    private PointF cropPointExtra7;
    private PointF cropPointExtra8;
    private PointF cropPointExtra9;
    private PointF cornerBottomLeft2;
    private PointF cropPointExtra11;
    private PointF cropPointExtra12;
    private Rect cropBoundsInView;
    private GridOverlay autoCropDetector;
    private CropSelection arrowStyle;
    private int viewWidth;
    private int viewHeight;
    private Matrix drawMatrix; // reuse object
    private int selectedCell;

    // =====================
    // Zeichnen
    // =====================
    private void drawOverlay(Canvas canvas)
    {
       // Any exception ends drawing for this frame. The empty catch at the end discards it, so
       // everything after the failing step is left undrawn.
       try{
        viewWidth = canvas.getWidth();
        viewHeight = canvas.getHeight();
        canvas.drawColor(Color.BLACK);
        if (sourceBitmap != null && !sourceBitmap.isRecycled())
        {
            paint.setColor(Color.WHITE);

            // In busy2 mode a margin of three handle radii is reserved around the page, 18 px at
            // the default size, so edge handles are not cut off.
            frameInset = busy2 ? handleSize3 * 3 : 0;


            int bw = sourceBitmap.getWidth();
            int bh = sourceBitmap.getHeight();

            // Only right-angle turns trade width and height for fitting. Any other angle is fitted
            // as if unrotated.
            boolean swap = (rotation == 90 || rotation == 270);
            float availW = viewWidth - 2 * frameInset;
            float availH = viewHeight - 2 * verticalPadding - 2 * frameInset;

            // Fit the page into the free area, trading width and height when the page is turned.
            // For example, in a 1080x1920 view with verticalPadding 150, no inset and a 2000x3000
            // page, the scale is min(1080/2000, 1620/3000) = 0.54. At 90 degrees it is
            // min(1080/3000, 1620/2000) = 0.36.
            displayScale = Math.min(
                    availW / (swap ? bh : bw) * cropScale,
                    availH / (swap ? bw : bh) * cropScale
            );

            // The size is taken before rotation because the matrix scales first and rotates last.
            // Centring the unrotated rectangle and rotating about its centre keeps the page
            // centred.
            float scaledW = bw * displayScale;
            float scaledH = bh * displayScale;

            float left = (viewWidth - scaledW) / 2;
            float top  = (viewHeight - scaledH) / 2;

            // The pan offset is added after truncating the centred position to whole pixels.
            int drawLeft = (int)((int) left + offsetX);
            int drawTop  = (int)((int) top + offsetY);

            int drawCenterX = drawLeft + (int) scaledW / 2;
            int drawCenterY = drawTop + (int) scaledH / 2;

            Matrix m = drawMatrix;
            m.reset();
            m.setScale(displayScale, displayScale);
            m.postTranslate(drawLeft, drawTop);
            // Post operations apply in order: scale, then move to the centred position, then
            // rotate in view space about the page centre.
            m.postRotate(rotation, drawCenterX, drawCenterY);

            canvas.drawBitmap(sourceBitmap, m, paint);

            // A zero thin width marks the stroke widths as not yet computed, so they are set from
            // density on the first frame.
            if (activeMode == 0)
            {
                activeMode = dpToPixels(3);
                cropMarginTop = dpToPixels(10);
                activeTool = dpToPixels(16);
            }

            if (autoCropPending)
            {
                int save = canvas.save();
                int handleSize = handleSize3;
                // Bounds are given to the helper only until it reports itself initialised. Later
                // pans or zooms do not move its frame here.
                if (!arrowStyle.isInitialized())
                {
                    arrowStyle.setBounds(drawLeft, drawTop, (int) scaledW, (int) scaledH, handleSize);
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(accentColor);
                arrowStyle.draw(canvas, paint);
                canvas.restoreToCount(save);
                paint.setColor(Color.WHITE);
            }

            if (cropEditMode)
            {
                int save = canvas.save();
                int handleSize = handleSize3;
                if (!autoCropDetector.isInitialized())
                {
                    autoCropDetector.setBounds(drawLeft, drawTop, (int) scaledW, (int) scaledH, handleSize);
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(accentColor);
                autoCropDetector.draw(canvas, paint);
                canvas.restoreToCount(save);
                paint.setColor(Color.WHITE);
            }


            if (annotateMode)
            {
                drawTextBoxes(canvas);

                paint.setColor(Color.BLACK);
                int save = canvas.save();
                canvas.clipRect(left, top, left + scaledW, top + scaledH);

                int strokeWidthValue = activeMode;

                paint.setStrokeCap(Paint.Cap.BUTT);

                for (DrawArrow dp : arrows)
                {
                    int save1 = canvas.save();
                    // Arrows are built pointing right along x and then rotated by rotation - 90,
                    // so a rotation of 90 draws them unrotated.
                    canvas.rotate(dp.rotation - 90, dp.centerX, dp.centerY);
                    paint.setStyle(dp.previewMode ? Paint.Style.FILL : Paint.Style.STROKE);
                    paint.setColor(dp.lineColor);
                    switch (dp.penWidthType) {
                        case THIN: paint.setStrokeWidth(activeMode);
                            strokeWidthValue = activeMode;
                            break;
                        case MID: paint.setStrokeWidth(cropMarginTop);
                            strokeWidthValue = cropMarginTop; break;
                        case THICK: paint.setStrokeWidth(activeTool);
                            strokeWidthValue = activeTool; break;
                        default:
                            break;
                    }


                    Path p = new Path();

                    // height is the arrow's length along x and width its thickness along y. The
                    // shaft spans the middle half of width, and the head is width long. For
                    // example, with centre (100,50), height 80 and width 20: x runs 60..140, the
                    // head starts at 120, and the shaft runs y 45..55.
                    float left1   = dp.centerX - dp.height / 2f;
                    float right   = left1 + dp.height;
                    float top1    = dp.centerY - dp.width / 2f;
                    float bottom  = top1 + dp.width;
                    float middle  = top1 + dp.width / 4f;
                    float middle1 = top1 + dp.width * 3f / 4f;
                    float lnb     = left1 + dp.height - dp.width;


                    p.moveTo(left1, dp.centerY);

                    p.lineTo(left1, middle);
                    p.lineTo(lnb, middle);
                    p.lineTo(lnb, top1);

                    p.lineTo(right, dp.centerY);

                    p.lineTo(lnb, bottom);
                    p.lineTo(lnb, middle1);
                    p.lineTo(left1, middle1);

                    p.lineTo(left1, dp.centerY);
                    canvas.drawPath(p, paint);

                    if (dp.visible)
                    {
                        paint.setStrokeWidth(activeMode);
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(accentColor);
                        float r = handleSize3;
                        // Selection handles sit outside the outline by the current stroke width.
                        // With an unrecognised width type, the width from the previous arrow is
                        // kept.
                        float pad = strokeWidthValue;

                        canvas.drawCircle(left1 - pad, top1 - pad, r,    paint);
                        canvas.drawCircle(right + pad, top1 - pad, r,    paint);
                        canvas.drawCircle(left1 - pad, bottom + pad, r,  paint);
                        canvas.drawCircle(right + pad, bottom + pad, r,  paint);

                        canvas.drawLine(left1 + r - pad, top1 - pad, right - r + pad, top1 - pad, paint);
                        canvas.drawLine(left1 + r - pad, bottom + pad, right - r + pad, bottom + pad, paint);
                        canvas.drawLine(left1 - pad, top1 + r - pad, left1 - pad, bottom - r + pad, paint);
                        canvas.drawLine(right + pad, top1 + r - pad, right + pad, bottom - r + pad, paint);
                    }
                    canvas.restoreToCount(save1);
                }


                paint.setStrokeCap(Paint.Cap.ROUND);

                for (PenStroke s : strokes)
                {
                    if (s.points.size()>0)
                    {
                        paint.setStyle(Paint.Style.STROKE);
                        paint.setColor(s.strokeColor);
                        switch (s.widthType) {
                            case THIN: paint.setStrokeWidth(activeMode); break;
                            case MID: paint.setStrokeWidth(cropMarginTop); break;
                            case THICK: paint.setStrokeWidth(activeTool); break;
                            default: break;
                        }


                        // A single point is drawn as a tiny diagonal line with a round cap, so it
                        // shows as a dot as wide as the stroke.
                        if (s.points.size()==1)
                        {
                            PointF p1 = s.points.get(0);
                            paint.setStrokeCap(Paint.Cap.ROUND);
                            canvas.drawLine(p1.x, p1.y, p1.x + 1.0f, p1.y + 1.0f, paint);
                        }
                        else
                        {
                            Path path = new Path();
                            PointF prev = s.points.get(0);
                            path.moveTo(prev.x, prev.y);

                            // Only odd indices are used as path endpoints, and even indices after
                            // 0 are skipped. The last point is reached only when the count is
                            // even. For example, len 4 visits 1 and 3 and ends with lineTo on
                            // point 3, while len 5 visits 1 and 3 and never draws point 4. Each
                            // quadTo uses the previous endpoint as its control point.
                            int len = s.points.size();
                            // every second point is taken
                            for (int i = 1; i < len; i += 2)
                            {
                                PointF p1 = s.points.get(i);


                                if (i == len - 1)
                                    path.lineTo(p1.x, p1.y);
                                else
                                    path.quadTo(prev.x, prev.y, p1.x, p1.y);
                                prev = p1;
                            }
                            canvas.drawPath(path, paint);
                        }
                    }
                }
                canvas.restoreToCount(save);

                if (cropBitmap != null && !cropBitmap.isRecycled())
                {
                    paint.setColor(Color.WHITE);
                    int save1 = canvas.save();
                    android.graphics.Matrix m2 = this.drawMatrix;
                    m2.reset();
                    m2.setScale(cropScale2, cropScale2);
                    m2.postTranslate(cropOrigin.x, cropOrigin.y);
                    cropBitmap.setHasAlpha(true);
                    canvas.drawBitmap(cropBitmap, m2, paint);
                    cropBitmap.setHasAlpha(true);
                    canvas.restoreToCount(save1);
                    // Rebuild the page transform in the shared matrix, because the loupe step
                    // further down posts its translate onto drawMatrix and expects this state.
                    m2.reset();
                    m2.setScale(displayScale, displayScale);
                    m2.postTranslate(drawLeft, drawTop);
                    m2.postRotate(rotation, drawCenterX, drawCenterY);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(activeMode);
                    paint.setColor(accentColor);
                    float handleSize2 = handleSize3;
                    if (selectionCount > 0)
                    {
                        canvas.drawCircle(cropRect2.left, cropRect2.top, handleSize2, paint);
                        canvas.drawCircle(cropRect2.right, cropRect2.top, handleSize2, paint);
                        canvas.drawCircle(cropRect2.left, cropRect2.bottom, handleSize2, paint);
                        canvas.drawCircle(cropRect2.right, cropRect2.bottom, handleSize2, paint);

                        canvas.drawLine(cropRect2.left + handleSize2, cropRect2.top, cropRect2.right - handleSize2, cropRect2.top, paint);
                        canvas.drawLine(cropRect2.left + handleSize2, cropRect2.bottom, cropRect2.right - handleSize2, cropRect2.bottom, paint);
                        canvas.drawLine(cropRect2.left, cropRect2.top + handleSize2, cropRect2.left, cropRect2.bottom - handleSize2, paint);
                        canvas.drawLine(cropRect2.right, cropRect2.top + handleSize2, cropRect2.right, cropRect2.bottom - handleSize2, paint);
                    }
                }

                // The annotation loupe appears while a handle index is active, a text box's font
                // size is being set, or an arrow is being placed.
                if (sourceBitmap != null && !sourceBitmap.isRecycled() && (activeIndex != -1 || fontSizeTarget != null || arrow != null))
                {
                    float loupeSize = handleSize3;
                    float loupeDiameter = loupeSize * 3;  // Radius of the loupe circle
                    // Cursor precedence: with no text target and no arrow, the touch anchor; with
                    // only an arrow, its right middle point; with a text target, its top-left
                    // corner moved in by 2 * loupeSize. An active arrow found next overrides all
                    // of these.
                    float cursorX2 = fontSizeTarget == null &&
                            arrow == null ? anchorX : fontSizeTarget == null ?
                            arrow.getRightMidX() : fontSizeTarget.bounds.left + loupeSize * 2;
                    float cursorY2 = fontSizeTarget == null &&
                            arrow == null ? anchorY : fontSizeTarget == null ?
                            arrow.getRightMidY() : fontSizeTarget.bounds.top + loupeSize * 2;
                    DrawArrow selected = getActiveArrow();
                    if (selected != null)
                    {
                        cursorX2 = selected.getRightMidX();
                        cursorY2 = selected.getRightMidY();
                    }
                    // loupeDiameter is the circle's radius. With handleSize3 = 6 it is 18, so the
                    // bitmap is 36x36. The bitmap is created once, so a later change of
                    // handleSize3 does not resize it.
                    int size = (int)loupeDiameter * 2;
                    if (loupeBitmap == null) loupeBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                    if (loupePaint == null) loupePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    loupePaint.setStyle(Paint.Style.FILL_AND_STROKE);

                    Canvas loupeCanvas = new Canvas(loupeBitmap);
                    loupeCanvas.drawARGB(0, 0, 0, 0);
                    loupeCanvas.drawCircle(loupeDiameter, loupeDiameter, loupeDiameter, loupePaint);

                    Matrix mA = new Matrix();
                    mA.reset();

                    // 1. Bitmap for merged content
                    Bitmap mergedBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas mergedCanvas = new Canvas(mergedBitmap);
                    android.graphics.Paint mergedPaint2 = new android.graphics.Paint(Paint.ANTI_ALIAS_FLAG);
                    mergedPaint2.setStyle(Paint.Style.FILL_AND_STROKE);
                    mergedPaint2.setColor(Color.WHITE);

                    // 2. Draw base bitmap
                    mergedCanvas.drawBitmap(sourceBitmap, mA, mergedPaint2);

                    // 3. Draw cropBitmap into its rect in bitmap coordinates
                    if (cropBitmap != null)
                    {
                        Rect cropTarget = new Rect();
                        // cropRect2 is in view pixels. For example, with cropRect2.left 300,
                        // drawLeft 100 and displayScale 0.5, the target left edge is 400 bitmap
                        // pixels.
                        cropTarget.left = (int)((cropRect2.left - drawLeft) / displayScale);
                        cropTarget.top = (int)((cropRect2.top - drawTop) / displayScale);
                        cropTarget.right = (int)((cropRect2.right - drawLeft) / displayScale);
                        cropTarget.bottom = (int)((cropRect2.bottom - drawTop) / displayScale);

                        mergedCanvas.drawBitmap(cropBitmap, null, cropTarget, mergedPaint2);
                    }

                    TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                    labelPaint.setAntiAlias(true);
                    labelPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

                    android.graphics.RectF rectF = new android.graphics.RectF();
                    // 4. Draw text labels
                    for (TextBox tb : textBoxes)
                    {
                        int savedTextCount = mergedCanvas.save();

                        labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);

                        float mappedTextSize = TextBox.mapTextSize(tb.originX / displayScale);
                        labelPaint.setTextSize(mappedTextSize);

                        rectF.left   = tb.bounds.left;
                        rectF.top    = tb.bounds.top;
                        rectF.right  = tb.bounds.right;
                        rectF.bottom = tb.bounds.bottom;

                        // StaticLayout with fixed width and no dynamic scaling
                        int boxWidth = (int) (rectF.width() / displayScale);
                        // Wrap width is the on-screen box width converted to bitmap pixels, so
                        // lines break at the same words as in the view.
                        android.text.StaticLayout sl = new android.text.StaticLayout(
                                tb.text, labelPaint,
                                boxWidth,
                                android.text.Layout.Alignment.ALIGN_NORMAL,
                                1f, 0f, false);

                        // Set rectF size to exactly fit the text
                        rectF.right  = rectF.left + sl.getWidth();
                        rectF.bottom = rectF.top  + sl.getHeight();

                        labelPaint.setStyle(Paint.Style.STROKE);
                        labelPaint.setStrokeWidth(1);
                        labelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                        labelPaint.setColor(tb.originY);



                        // Draw text
                        mergedCanvas.translate((rectF.left - drawLeft) / displayScale, (rectF.top - drawTop) / displayScale);
                        labelPaint.setTextAlign(Paint.Align.LEFT);
                        sl.draw(mergedCanvas);
                        mergedCanvas.restoreToCount(savedTextCount);
                    }

                    mergedPaint2.setStrokeCap(Paint.Cap.BUTT);


                    for (DrawArrow dp : arrows)
                    {
                        int saveArrow = mergedCanvas.save();

                        // 1. Rotate around arrow center
                        mergedCanvas.rotate(
                                dp.rotation - 90,
                                (dp.centerX - drawLeft) / displayScale,
                                (dp.centerY - drawTop)  / displayScale
                        );

                        // 2. Set style and color
                        mergedPaint2.setStyle(dp.previewMode ? Paint.Style.FILL : Paint.Style.STROKE);
                        mergedPaint2.setColor(dp.lineColor);

                        // 3. Stroke width
                        switch (dp.penWidthType)
                        {
                            case THIN:  mergedPaint2.setStrokeWidth(activeMode); break;
                            case MID:   mergedPaint2.setStrokeWidth(cropMarginTop); break;
                            case THICK: mergedPaint2.setStrokeWidth(activeTool); break;
                            default: break;
                        }

                        // 4. Path coordinates mapped to bitmap pixel space
                        Path p = new Path();

                        // All points must be mapped to crop bitmap coordinates:
                        // (absolute - offset) / displayScale

                        float arrowLeft = dp.centerX - dp.height / 2f;
                        float right  = arrowLeft + dp.height;
                        float arrowTop = dp.centerY - dp.width / 2f;
                        float bottom = arrowTop + dp.width;
                        float middleY1 = arrowTop + dp.width / 4f;
                        float middleY2 = arrowTop + dp.width * 3f / 4f;
                        float lineNotchX = arrowLeft + dp.height - dp.width;

                        p.moveTo((arrowLeft - drawLeft) / displayScale, (dp.centerY - drawTop) / displayScale);
                        p.lineTo((arrowLeft - drawLeft) / displayScale, (middleY1  - drawTop) / displayScale);
                        p.lineTo((lineNotchX - drawLeft) / displayScale, (middleY1 - drawTop) / displayScale);
                        p.lineTo((lineNotchX - drawLeft) / displayScale, (arrowTop - drawTop) / displayScale);
                        p.lineTo((right - drawLeft) / displayScale, (dp.centerY - drawTop) / displayScale);
                        p.lineTo((lineNotchX - drawLeft) / displayScale, (bottom - drawTop) / displayScale);
                        p.lineTo((lineNotchX - drawLeft) / displayScale, (middleY2 - drawTop) / displayScale);
                        p.lineTo((arrowLeft - drawLeft) / displayScale, (middleY2 - drawTop) / displayScale);
                        p.lineTo((arrowLeft - drawLeft) / displayScale, (dp.centerY - drawTop) / displayScale);

                        mergedCanvas.drawPath(p, mergedPaint2);
                        mergedCanvas.restoreToCount(saveArrow);
                    }


                    mergedPaint2.setStrokeCap(Paint.Cap.ROUND);

                    for (PenStroke s2 : strokes)
                    {
                        if (s2.points.size() <= 0) continue;

                        mergedPaint2.setStyle(Paint.Style.STROKE);
                        mergedPaint2.setColor(s2.strokeColor);
                        switch (s2.widthType)
                        {
                            // Convert stroke widths to bitmap coordinate space
                            case THIN:  mergedPaint2.setStrokeWidth(activeMode / displayScale); break;
                            // Unlike the arrows above, pen widths are divided by displayScale so
                            // they keep their on-screen thickness after the merged bitmap is
                            // scaled back down by the page transform.
                            case MID:   mergedPaint2.setStrokeWidth(cropMarginTop / displayScale); break;
                            case THICK: mergedPaint2.setStrokeWidth(activeTool / displayScale); break;
                            default: break;
                        }

                        if (s2.points.size() == 1)
                        {
                            PointF onePoint = s2.points.get(0);
                            mergedPaint2.setStrokeCap(Paint.Cap.ROUND);

                            // Convert single point
                            float pxX1   = (onePoint.x - drawLeft) / displayScale;
                            float pxY1   = (onePoint.y - drawTop) / displayScale;
                            // The one-pixel nudge is added in view space before dividing, so in
                            // the bitmap it is 1 / displayScale pixels long, matching the dot
                            // drawn on screen.
                            float pxX1b  = (onePoint.x - drawLeft + 1.0f) / displayScale;
                            float pxY1b  = (onePoint.y - drawTop + 1.0f) / displayScale;

                            mergedCanvas.drawLine(pxX1, pxY1, pxX1b, pxY1b, mergedPaint2);
                        }
                        else
                        {
                            Path path2 = new Path();
                            PointF prev2 = s2.points.get(0);
                            float prevX = (prev2.x - drawLeft) / displayScale;
                            float prevY = (prev2.y - drawTop) / displayScale;
                            path2.moveTo(prevX, prevY);

                            // Same point thinning as the on-screen stroke, but every coordinate is
                            // mapped from view space to bitmap pixels as (value - draw origin) /
                            // displayScale.
                            int segCount = s2.points.size();
                            // every second point is taken
                            for (int i = 1; i < segCount; i += 2)
                            {
                                PointF next2 = s2.points.get(i);

                                if (i == segCount - 1)
                                {
                                    float nextX2 = (next2.x - drawLeft) / displayScale;
                                    float nextY2 = (next2.y - drawTop) / displayScale;
                                    path2.lineTo(nextX2, nextY2);
                                }
                                else
                                {
                                    float midX2 = (prev2.x - drawLeft) / displayScale;
                                    float midY2 = (prev2.y - drawTop) / displayScale;
                                    float endX2 = (next2.x - drawLeft) / displayScale;
                                    float endY2 = (next2.y - drawTop) / displayScale;
                                    path2.quadTo(midX2, midY2, endX2, endY2);
                                }
                                prev2 = next2;
                            }

                            mergedCanvas.drawPath(path2, mergedPaint2);
                        }
                    }

                    // 5. Draw loupe from merged bitmap
                    loupePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));


                    // drawMatrix still holds the page transform from the top of this method (or
                    // the identical one rebuilt after the crop bitmap), so the merged bitmap lands
                    // in view coordinates. The extra translate then moves the cursor point onto
                    // the loupe centre. Before this, SRC_IN keeps merged pixels only where the
                    // loupe circle is already opaque, which clips the content to the circle.
                    drawMatrix.postTranslate(loupeDiameter - cursorX2, loupeDiameter - cursorY2);
                    loupeCanvas.drawBitmap(mergedBitmap, drawMatrix, loupePaint);

                    // A full-size ARGB_8888 copy of the page is created and released on every
                    // frame that shows this loupe. For example, a 2000x3000 page costs 24 MB each
                    // time.
                    mergedBitmap.recycle();

                    paint.setColor(Color.WHITE);
                    canvas.drawBitmap(loupeBitmap, backRect.left, backRect.top, paint);
                    paint.setColor(accentColor);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(activeMode);
                    canvas.drawCircle(backRect.left + loupeDiameter, backRect.top + loupeDiameter, loupeDiameter, paint);
                    // The crosshair is drawn only when the loupe follows a plain cursor, that is,
                    // with no crop bitmap, text target, arrow or selected arrow.
                    if (cropBitmap == null && fontSizeTarget == null && arrow == null && selected == null)
                    {
                        // Use a semi-transparent accent color for the lines
                        int alpha = 128; // 0-255, higher = more opaque
                        int colorWithAlpha = Color.argb(
                                alpha,
                                Color.red(accentColor),
                                Color.green(accentColor),
                                Color.blue(accentColor)
                        );
                        paint.setColor(colorWithAlpha);
                        canvas.drawLine(backRect.left + loupeDiameter - loupeSize, backRect.top + loupeDiameter, backRect.left + loupeDiameter + loupeSize, backRect.top + loupeDiameter,paint);
                        canvas.drawLine(backRect.left + loupeDiameter, backRect.top + loupeDiameter - loupeSize, backRect.left + loupeDiameter, backRect.top + loupeDiameter + loupeSize,paint);
                    }
                }
                paint.setColor(Color.WHITE);
            }
            else if (busy2)
            {
                // =====================================================
                // Eckpunkte als Kreise zeichnen
                // =====================================================

                paint.setColor(Color.BLACK);
                paint.setColor(accentColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(activeMode);

                float handleSize = handleSize3;

                // An x of exactly 0 on the top-left handle means "not yet placed". If that handle
                // is ever moved to x = 0, all eight handles are reset to the image bounds on the
                // next frame.
                if (cornerTopLeft2.x == 0)
                {

                    float bitmapWidth  = sourceBitmap.getWidth()  * displayScale;
                    float bitmapHeight = sourceBitmap.getHeight() * displayScale;

                    // Punkte setzen so das der rechte Winkel sichtbar ist
                    setPoint(cornerTopLeft2, drawLeft, drawTop);
                    // Each handle point has one or two offset points of ±handleSize (cropPointTop,
                    // cropPointTopRight and so on). The edge lines start and end on the rim of
                    // each handle circle, not at its centre, which keeps the corner angle visible.
                    setPoint(cropPointTop, (int) handleSize, 0);
                    setPoint(cropPointTopRight, 0, (int) handleSize);
                    setPoint(cropPointLeft, (int)(bitmapWidth  / 2) + drawLeft, drawTop);
                    setPoint(cropPointRight, -(int) (handleSize), 0);
                    setPoint(cropPointBottomLeft, (int) handleSize, 0);
                    setPoint(cornerTopRight2, drawLeft + (int) bitmapWidth , drawTop);
                    setPoint(cropPointBottomRight, -(int) handleSize, 0);
                    setPoint(cropPointMidLeft, 0, (int) handleSize);
                    setPoint(cropPointMidRight, drawLeft, (int)(bitmapHeight / 2) + drawTop);
                    setPoint(cropPointMidTop, 0, -(int) (handleSize));
                    setPoint(cropPointMidBottom, 0, (int) handleSize);
                    setPoint(cropPointExtra1, drawLeft + (int) bitmapWidth, (int)(bitmapHeight / 2) + drawTop);
                    setPoint(cropPointExtra2, 0, -(int) (handleSize));
                    setPoint(cropPointExtra3, 0, (int) handleSize);
                    setPoint(anchorPoint, drawLeft, drawTop + (int) bitmapHeight);
                    setPoint(cropPointExtra5, (int) handleSize, 0);
                    setPoint(cropPointExtra6, 0, -(int) (handleSize));
                    setPoint(cropPointExtra7, (int)(bitmapWidth  / 2) + drawLeft, drawTop + (int) bitmapHeight);
                    setPoint(cropPointExtra8, -(int) handleSize, 0);
                    setPoint(cropPointExtra9, (int) (handleSize), 0);
                    setPoint(cornerBottomLeft2, (int) bitmapWidth + drawLeft, drawTop + (int) bitmapHeight);
                    setPoint(cropPointExtra12, -(int) (handleSize), 0);
                    setPoint(cropPointExtra11, 0, -(int) (handleSize));

                    // Snapshot of the image rectangle at the moment the handles were placed.
                    // Magnifier cursors are measured from this rectangle, not from the current
                    // drawLeft/drawTop.
                    cropBoundsInView.left = drawLeft;
                    cropBoundsInView.top = drawTop;
                    cropBoundsInView.right = cropBoundsInView.left + (int)bitmapWidth;
                    cropBoundsInView.bottom = cropBoundsInView.top + (int)bitmapHeight;
                }

                // Eight edge segments, two per side, each running between neighbouring handles and
                // shortened by the offsets. For example, a top-left handle at (100,200) with
                // handleSize 6 starts its top segment at (106,200).
                canvas.drawLine(cornerTopLeft2.x + cropPointTop.x, cornerTopLeft2.y + cropPointTop.y,           cropPointLeft.x + cropPointRight.x, cropPointLeft.y + cropPointRight.y, paint);
                canvas.drawLine(cropPointLeft.x + cropPointBottomLeft.x, cropPointLeft.y + cropPointBottomLeft.y, cornerTopRight2.x + cropPointBottomRight.x, cornerTopRight2.y + cropPointBottomRight.y, paint);
                canvas.drawLine(anchorPoint.x + cropPointExtra5.x, anchorPoint.y + cropPointExtra5.y, cropPointExtra7.x + cropPointExtra8.x, cropPointExtra7.y + cropPointExtra8.y, paint);
                canvas.drawLine(cropPointExtra7.x + cropPointExtra9.x, cropPointExtra7.y + cropPointExtra9.y, cornerBottomLeft2.x + cropPointExtra12.x, cornerBottomLeft2.y + cropPointExtra12.y, paint);
                canvas.drawLine(cornerTopLeft2.x + cropPointTopRight.x, cornerTopLeft2.y + cropPointTopRight.y, cropPointMidRight.x + cropPointMidTop.x, cropPointMidRight.y + cropPointMidTop.y, paint);
                canvas.drawLine(cropPointMidRight.x + cropPointMidBottom.x, cropPointMidRight.y + cropPointMidBottom.y, anchorPoint.x + cropPointExtra6.x, anchorPoint.y + cropPointExtra6.y, paint);
                canvas.drawLine(cornerTopRight2.x + cropPointMidLeft.x, cornerTopRight2.y + cropPointMidLeft.y, cropPointExtra1.x + cropPointExtra2.x, cropPointExtra1.y + cropPointExtra2.y, paint);
                canvas.drawLine(cropPointExtra1.x + cropPointExtra3.x, cropPointExtra1.y + cropPointExtra3.y, cornerBottomLeft2.x + cropPointExtra11.x, cornerBottomLeft2.y + cropPointExtra11.y, paint);

                canvas.drawCircle(cornerTopLeft2.x, cornerTopLeft2.y, handleSize, paint);
                canvas.drawCircle(cropPointLeft.x, cropPointLeft.y, handleSize, paint);
                canvas.drawCircle(cornerTopRight2.x, cornerTopRight2.y, handleSize, paint);
                canvas.drawCircle(cropPointMidRight.x, cropPointMidRight.y, handleSize, paint);
                canvas.drawCircle(cropPointExtra1.x, cropPointExtra1.y, handleSize, paint);
                canvas.drawCircle(anchorPoint.x, anchorPoint.y, handleSize, paint);
                canvas.drawCircle(cropPointExtra7.x, cropPointExtra7.y, handleSize, paint);

                canvas.drawCircle(cornerBottomLeft2.x, cornerBottomLeft2.y, handleSize, paint);

                if (magnifierIndex != 0)
                {

                    // The middle handles move along only one axis, so their crosshair drops one
                    // line: top and bottom middle show only the horizontal line, and the side
                    // middles show only the vertical one.
                    float pointSize    = handleSize;
                    float loupeSize = pointSize * 3;
                    boolean showH      = true;
                    boolean showV      = true;

                    float cursorX = 0;
                    float cursorY = 0;

                    int size = (int)loupeSize * 2;

                    if (magnifierBitmap == null)   magnifierBitmap =  Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                    if (magnifierPaint == null)   magnifierPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    magnifierPaint.setColor(Color.BLACK);

                    Canvas magnifierCanvas =  new Canvas(magnifierBitmap);
                    magnifierCanvas.drawARGB(0, 0, 0, 0);
                    magnifierCanvas.drawCircle(loupeSize, loupeSize, loupeSize, magnifierPaint);

                    // magnifierIndex 1..8 names the handle being dragged. Any other non-zero value
                    // leaves the cursor at (0,0).
                    switch (magnifierIndex)
                    {
                        case 1: // top left
                        {
                            cursorX = (cornerTopLeft2.x - cropBoundsInView.left) / displayScale;
                            cursorY = (cornerTopLeft2.y - cropBoundsInView.top) / displayScale;
                            showV = true;
                            showH = true;
                        }
                        break;
                        case 2: // top middle
                        {
                            cursorX = (cropPointLeft.x - cropBoundsInView.left) / displayScale;
                            cursorY = (cropPointLeft.y - cropBoundsInView.top) / displayScale;
                            showV = false;
                            showH = true;
                        }
                        break;
                        case 3: // top right
                        {
                            cursorX = (cornerTopRight2.x - cropBoundsInView.left) / displayScale;
                            cursorY = (cornerTopRight2.y - cropBoundsInView.top) / displayScale;
                            showV = true;
                            showH = true;
                        }
                        break;
                        case 4: // middle left
                        {
                            cursorX = (cropPointMidRight.x - cropBoundsInView.left) / displayScale;
                            cursorY = (cropPointMidRight.y - cropBoundsInView.top) / displayScale;
                            showV = true;
                            showH = false;
                        }
                        break;
                        case 5: // middle right
                        {
                            cursorX = (cropPointExtra1.x - cropBoundsInView.left) / displayScale;
                            cursorY = (cropPointExtra1.y - cropBoundsInView.top) / displayScale;
                            showV = true;
                            showH = false;
                        }
                        break;
                        case 6: // bottom left
                        {
                            cursorX = (anchorPoint.x - cropBoundsInView.left) / displayScale;
                            cursorY = (anchorPoint.y - cropBoundsInView.top) / displayScale;
                            showV = true;
                            showH = true;
                        }
                        break;
                        case 7: // bottom middle
                        {
                            cursorX = (cropPointExtra7.x - cropBoundsInView.left) / displayScale;
                            cursorY = (cropPointExtra7.y - cropBoundsInView.top) / displayScale;
                            showV = false;
                            showH = true;
                        }
                        break;
                        case 8: // bottom right
                        {
                            cursorX = (cornerBottomLeft2.x - cropBoundsInView.left) / displayScale;
                            cursorY = (cornerBottomLeft2.y - cropBoundsInView.top) / displayScale;
                            showV = true;
                            showH = true;
                        }
                        break;
                    }

                    // slightly different hack because ONLY the bitmap is scaled
                    {
                        magnifierPaint.setColor(Color.BLACK);
                        magnifierPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                        // The source is drawn unscaled, shifted so the cursor pixel lands on the
                        // loupe centre. For example, with loupeSize 18 and cursor (400,300) it is
                        // drawn at (-382,-282). SRC_IN then clips it to the black circle.
                        magnifierCanvas.drawBitmap(sourceBitmap, loupeSize - cursorX, loupeSize - cursorY, magnifierPaint);

                        canvas.drawBitmap(magnifierBitmap, backRect.left, backRect.top, paint);
                        canvas.drawCircle(backRect.left + loupeSize, backRect.top + loupeSize, loupeSize, paint);
                        if (showH)
                            canvas.drawLine(backRect.left + loupeSize - pointSize, backRect.top + loupeSize, backRect.left + loupeSize + pointSize, backRect.top + loupeSize,paint);
                        if (showV)
                            canvas.drawLine(backRect.left + loupeSize, backRect.top + loupeSize - pointSize, backRect.left + loupeSize, backRect.top + loupeSize + pointSize,paint);

                    }
                }
                paint.setColor(Color.WHITE);
            }
        }

         // The selection grid appears only in normal viewing. Annotation mode keeps just the
         // selection text.
         if (!annotateMode && !busy2) {
             drawSelectionGrid(canvas);
             drawSelectionText(canvas);
         }

         if(annotateMode) { drawSelectionText(canvas); }
        // Toolbar

        int hitX = this.hitLeftIndex;
        int buttonY = viewHeight - verticalPadding + fitHeightOffset;

        paint.setColor(Color.WHITE);
        // Back is enabled when there is a previous page or any editing mode can be left.
        boolean enablePrevious = pageIndex > 0 || busy2 || annotateMode || cropActive2 || eraseMode || autoCropPending || cropEditMode;
        // The return value of drawBackButton is used as the x of the next button. In portrait the
        // button is shifted left by half the gap between the bar height and the icon width.
        int buttonW = drawBackButton(canvas, hitX, buttonY, enablePrevious, verticalPadding) + (this.isLandscape() ? 0 : -(verticalPadding - firstPageIcon.getWidth()) / 2);

        drawPreviousPageButton(canvas, buttonW, buttonY, pageIndex > 0, verticalPadding);

        // The bottom bar is split into ten equal slots inside the side margins. For example, a
        // view 1080 wide with a margin of 40 gives 100 px slots; slot 9 (x 940) holds Next and
        // slot 8 holds Save.
        int homeWidth = (int)(((float)viewWidth - hitX * 2) / 10);
        hitX = viewWidth - homeWidth - hitLeftIndex;
        drawNextPageButton(canvas, hitX, buttonY, true, verticalPadding);

         drawSaveButton(canvas, hitX - homeWidth + (isLandscape() ? 0 : (verticalPadding - firstPageIcon.getWidth()) / 2 ), buttonY, true, verticalPadding);

        hitX = this.hitLeftIndex + homeWidth * 2;

        drawCropButton(canvas, hitX, buttonY, !annotateMode && !busy2 && !eraseMode && !autoCropPending && !cropEditMode, verticalPadding);

        hitX = this.hitLeftIndex + homeWidth * 3;
        drawRotateButton(canvas, hitX, buttonY, true, verticalPadding);

        hitX = hitLeftIndex + homeWidth * 4;
        drawFilterButton(canvas, hitX, buttonY, true, verticalPadding);


        hitX = hitLeftIndex + homeWidth * 5;
        drawOcrButton(canvas, hitX, buttonY, true, verticalPadding);

        hitX = hitLeftIndex + homeWidth * 6;
        drawShareButton(canvas, hitX, buttonY, true, verticalPadding);

        hitX = hitLeftIndex + homeWidth * 7;
        drawPagesButton(canvas, hitX, buttonY, pendingCount > 1, verticalPadding);


        hitX = hitLeftIndex + homeWidth;
        drawPenButton(canvas, hitX, buttonY, annotateMode, verticalPadding);

        hitX = hitLeftIndex + homeWidth * 2;
        drawArrowButton(canvas, hitX, buttonY, annotateMode, verticalPadding);

        hitX = hitLeftIndex + homeWidth * 3;
        drawTextButton(canvas, hitX, buttonY, annotateMode, verticalPadding);

        hitX = hitLeftIndex + homeWidth * 4;
        drawPenColorButton(canvas, hitX, buttonY, annotateMode, verticalPadding);

        hitX = hitLeftIndex + homeWidth * 5;
        drawPenWidthButton(canvas, hitX, buttonY, annotateMode, verticalPadding);

        hitX = hitLeftIndex + homeWidth * 6;
        drawUndoButton(canvas, hitX, buttonY, annotateMode, verticalPadding);

        hitX = hitLeftIndex + homeWidth * 7;
        drawEraseButton(canvas, hitX, buttonY, annotateMode, verticalPadding);


           if(annotateMode)
        {

            // selectedCell records which row last drew the apply button, 3 for the annotation bar
            // here and 1 for the colour-mode row below. The button is always passed as selected.
            selectedCell = 3;
            hitX = (int)((homeWidth * 8) + hitLeftIndex);
            drawApplyButton(canvas, hitX, buttonY, selectedCell == 3, verticalPadding);
        }

        if (!annotateMode && !busy2 && !cropActive2 && !eraseMode && !autoCropPending && !cropEditMode) {
            int buttonY2 = viewHeight - verticalPadding * 2;

             drawColorModeBackground(canvas, buttonY2, verticalPadding);

            // Den verbleibenden Platz berechnen
            int extraSpaceLeft = (viewWidth - 2 * hitLeftIndex - verticalPadding * 7) / 2;
            // extraSpaceLeft centres seven buttons of verticalPadding width, and extraSpaceRight
            // tests whether nine fit. For example, width 720, margin 20 and padding 90 give 25 and
            // -65, so each button is pulled left by 65/9 ≈ 7 px and Reset moves into the row at x
            // 0.
            int extraSpaceRight = (viewWidth - 2 * hitLeftIndex - verticalPadding * 9) / 2;
            float extraSpaceBetween = 0;
            hitX = extraSpaceLeft;
            // Each draw call returns the x where the next button starts, and the gap, possibly
            // negative, is added on top.
            if (extraSpaceRight < 0)
            {
                    extraSpaceBetween = (float)extraSpaceRight / 9;
                    hitX = (int)(drawColorResetButton(canvas, 0, buttonY2, PreviewSettings.getPreviewColorMode() != ColorModeType.Color, verticalPadding) + extraSpaceBetween);
            }

            hitX = (int)(drawColorModeColorButton(canvas, hitX, buttonY2, PreviewSettings.getPreviewColorMode() == ColorModeType.Color, verticalPadding) + extraSpaceBetween);
            hitX = (int)(drawColorModeColorPlusButton(canvas, hitX, buttonY2, PreviewSettings.getPreviewColorMode() == ColorModeType.ColorPlus, verticalPadding) + extraSpaceBetween);
            hitX = (int)(drawColorModeColorTextButton(canvas, hitX, buttonY2, PreviewSettings.getPreviewColorMode() == ColorModeType.ColorText, verticalPadding) + extraSpaceBetween);
            hitX = (int)(drawColorModeWhiteBalanceButton(canvas, hitX, buttonY2, PreviewSettings.getPreviewColorMode() == ColorModeType.ColorWhiteBalance, verticalPadding) + extraSpaceBetween);
            hitX = (int)(drawColorModeGrayScaleButton(canvas, hitX, buttonY2, PreviewSettings.getPreviewColorMode() == ColorModeType.GrayScale, verticalPadding) + extraSpaceBetween);
            hitX = (int)(drawColorModeBWButton(canvas, hitX, buttonY2, PreviewSettings.getPreviewColorMode() == ColorModeType.BW, verticalPadding) + extraSpaceBetween);

            selectedCell = 1;
            drawApplyButton(canvas, hitX, buttonY2,selectedCell == 1, verticalPadding) ;

            hitX = viewWidth - homeWidth - hitLeftIndex;
            // When the row is squeezed, the adjust button is pushed to the right edge, dropping
            // the side margin.
            if (extraSpaceBetween < 0) hitX = viewWidth - homeWidth;
            drawColorAdjustButton(canvas, hitX, buttonY2, PreviewSettings.getPreviewColorMode() != ColorModeType.Color, verticalPadding);

            hitX = hitLeftIndex;

            if (!(extraSpaceBetween < 0))
            drawColorResetButton(canvas, hitX, buttonY2, PreviewSettings.getPreviewColorMode() != ColorModeType.Color, verticalPadding);

        }

         drawMenuButton(canvas, viewWidth - homeWidth - hitLeftIndex, fitHeightOffset, verticalPadding);


        hitX = hitLeftIndex;

        // The close button is left out while a crop-handle magnifier is shown.
        if(magnifierIndex == 0) drawCloseButton(canvas, hitX, fitHeightOffset, verticalPadding);


        // Text
        if (sourceBitmap != null && !sourceBitmap.isRecycled())
        {
            if (!fileName.contains(MainActivity.UNSAVED_MARKER))
            {
                fileName.contains(MainActivity.UNNAMED_MARKER);
            }

            // Seitennummer schreiben
            String titleText = String.format("%s %d/%d", MainActivity.getLocalizedString("title_unsaved"), pageIndex + 1, pageCount2);

            // Text in mittiger Zeile einzeichnen

            int restoreCount = canvas.save();

            boolean originalBold = textPaint.isFakeBoldText();
            textPaint.setStrokeWidth(1);
            textPaint.setColor(Color.WHITE);

            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);

            // Title text size comes from the second grid cell, so gridCells needs at least two
            // entries here.
            textPaint.setTextSize(this.gridCells.get(1).getXPos());

            textPaint.setFakeBoldText(true);
            textPaint.getTextBounds(titleText, 0, titleText.length(), textBounds);
            // This puts the baseline so the text sits vertically centred in the top bar. For
            // example, padding 120 and a text height of 40 give a baseline at 80, using integer
            // division.
            float textYposition = (((verticalPadding + textBounds.height()) / 2));

            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);

            canvas.drawText(titleText, viewWidth / 2, textYposition, textPaint);


            // Fake bold is part of the paint, not the canvas, so it is put back by hand.
            // restoreToCount does not undo it.
            textPaint.setFakeBoldText(originalBold);

            canvas.restoreToCount(restoreCount);
        }
    } catch (Exception e ){}}

}
