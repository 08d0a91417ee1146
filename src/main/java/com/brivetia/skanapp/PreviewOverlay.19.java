package com.brivetia.skanapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import java.util.ArrayList;

public class PreviewOverlay extends View {

    private float offsetY;
    private float offsetX;
    private int verticalPadding = 0;
    private float displayScale;
    private boolean dragHandled;
    private int viewWidth;
    private int viewHeight;
    private static boolean globalFlag = false;
    private PointF cornerTopLeft2;
    private PointF cornerTopRight2;
    private int selectedCell;
    private int handleSize = 36;
    private PointF anchorPoint;
    private PointF cornerBottomLeft2;
    private boolean busy2;
    private boolean cropActive2;
    private boolean dirty;
    private Rect cropBoundsInView;
    private boolean autoCropPending;
    private Rect pageModeRect;
    private boolean eraseMode;
    public static int shadowColor = Color.argb(32,0,0,0);
    private float cropScale;
    public static int selectedIndex = 0;
    public static int currentMode = 0;
    public static volatile boolean updatePending = false;
    public static volatile int lastTouchX = 0;
    public static volatile int lastTouchY = 0;
    private GridOverlay autoCropDetector;
    private boolean arrowMode;
    private GridSelection arrowStyle;

    private static final String CROP_LEFT_KEY = "CropLeftP";
    private static final String CROP_TOP_KEY = "CropTopP";
    private static final String CROP_RIGHT_KEY = "CropRightP";
    private static final String AUTO_RIGHT_KEY = "AutoRightP";
    private static final String AUTO_TOP_KEY = "AutoTopP";
    private static final String SUBMIT_RIGHT_KEY = "SubmitRightL";
    private static final String SUBMIT_TOP_KEY = "SubmitTopL";

    public static final String select2OcrGridKey = "Select2OCRGrid";
    public static final String select2OcrTextKey = "Select2OCRText";
    private static final String CROP_DIRTY_KEY = "CropIsDirtyL";

    private int pageIndex;
    private int pageCount2;
    private int rotation;
    private boolean cropPending;
    private boolean annotateMode;
    private Bitmap sourceBitmap;
    private ArrayList<TextBox> textBoxes;
    private ArrayList<DrawArrow> arrows;
    private CameraController cameraCallback;
    private ArrayList<PenStroke> strokes;
    private RectF cropRect2;
    private Bitmap cropBitmap;
    public static float density;
    private ColorFilter colorFilter;
    private int activeFrameColor;
    private int inactiveFrameColor;
    private int handleColor;
    private int handleFillColor;
    private int labelColor;
    private int highlightColor;
    private int selectionColor;
    public static int noSelection = -1;
    private CameraController2 cameraController;
    private boolean autoCropPending2;


    /**
     * Only acts while busy2 is set. The flag is cleared before the other checks, so a call that
     * bails out still uses it up. Returns true even when an exception is caught, so onKeyPressed
     * does not try later handlers.
     */
    private boolean applyPerspectiveCrop() {
        if (!busy2) return false;
        busy2 = false;
        if (cameraController == null || pageCount2 <= 0
                || sourceBitmap == null || sourceBitmap.isRecycled()) return false;
        try {
            // View coordinates become bitmap coordinates: subtract the crop bounds origin, then
            // divide by displayScale. For example, x=250 with left=50 and displayScale=0.5 gives
            // 400.
            Point p1 = new Point(
                    (int)((cornerTopLeft2.x - cropBoundsInView.left)  / displayScale),
                    (int)((cornerTopLeft2.y - cropBoundsInView.top)   / displayScale));
            Point p2 = new Point(
                    (int)((cornerTopRight2.x - cropBoundsInView.left) / displayScale),
                    (int)((cornerTopRight2.y - cropBoundsInView.top)  / displayScale));
            Point p3 = new Point(
                    (int)((anchorPoint.x - cropBoundsInView.left)     / displayScale),
                    (int)((anchorPoint.y - cropBoundsInView.top)      / displayScale));
            Point p4 = new Point(
                    (int)((cornerBottomLeft2.x - cropBoundsInView.left)/ displayScale),
                    (int)((cornerBottomLeft2.y - cropBoundsInView.top) / displayScale));

            // Products are taken in double because an int square overflows once an edge passes
            // 46340 pixels (50000² = 2.5e9).
            double topLengthSq    = (p2.x - p1.x) * (double)(p2.x - p1.x) + (p2.y - p1.y) * (double)(p2.y - p1.y);
            double topLength      = Math.sqrt(topLengthSq);
            double bottomLengthSq = (p3.x - p4.x) * (double)(p3.x - p4.x) + (p3.y - p4.y) * (double)(p3.y - p4.y);
            double bottomLength   = Math.sqrt(bottomLengthSq);
            double rightLengthSq  = (p4.x - p2.x) * (double)(p4.x - p2.x) + (p4.y - p2.y) * (double)(p4.y - p2.y);
            double rightLength    = Math.sqrt(rightLengthSq);
            double leftLengthSq   = (p3.x - p1.x) * (double)(p3.x - p1.x) + (p3.y - p1.y) * (double)(p3.y - p1.y);
            double leftLength     = Math.sqrt(leftLengthSq);

            // Each output side takes the longer of its two opposite edges, so neither edge is
            // shrunk. Top 800 and bottom 760 give a width of 800.
            int outputWidth  = (int) Math.max(topLength,  bottomLength);
            int outputHeight = (int) Math.max(rightLength, leftLength);

            // Source size is read here because sourceBitmap is replaced by the corrected bitmap
            // before the controller call.
            int fullWidth  = sourceBitmap.getWidth();
            int fullHeight = sourceBitmap.getHeight();

            // Map the four selected corners onto an upright rectangle
            Bitmap correctedBitmap = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
            Paint drawPaint = new Paint(1);
            Canvas canvas = new Canvas(correctedBitmap);
            Matrix perspectiveMatrix = new Matrix();
            // Pairs map in order p1→(0,0), p2→(w,0), p3→(0,h), p4→(w,h). So p3, from anchorPoint,
            // lands bottom-left, and p4 lands bottom-right. The edge lengths above use the same
            // pairing. Four point pairs make setPolyToPoly build a full perspective transform.
            float[] srcPoints = {p1.x, p1.y, p2.x, p2.y, p3.x, p3.y, p4.x, p4.y};
            float[] dstPoints = { 0f, 0f, outputWidth, 0f, 0f, outputHeight, outputWidth, outputHeight };
            perspectiveMatrix.setPolyToPoly(srcPoints, 0, dstPoints, 0, 4);
            canvas.drawBitmap(sourceBitmap, perspectiveMatrix, drawPaint);
            sourceBitmap = correctedBitmap;
            cameraController.cropPerspective(pageIndex, fullWidth, fullHeight, p1, p2, p3, p4,
                    getPreviewWidth(), getPreviewHeight(),
                    PreviewState.getPreviewColorMode() == ColorModeType.Color ? null : PreviewState.getPreviewColorMode(),
                    PreviewState.getEnhanceFraction(), noSelection);
            vibrateOnZero(3);
            return true;
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Does not clear autoCropPending, so the grid stays pending after it is applied.
     */
    private boolean runGridCrop() {
        if (!autoCropPending || cameraController == null
                || !arrowStyle.hasArea()
                || sourceBitmap == null || sourceBitmap.isRecycled())
            return false;
        // Fit-inside scale, with vertical padding taken off the height. A 2160x2880 bitmap in a
        // 1080x1920 view gives min(0.5, 0.667) = 0.5. Left is then 0 and top is (1920-1440)/2 =
        // 240. The top is centred on the full view height.
        displayScale = Math.min(
                (float) viewWidth / (float) sourceBitmap.getWidth(),
                (float) (viewHeight - verticalPadding * 2) / sourceBitmap.getHeight());
        int bitmapLeft = (int) (viewWidth - sourceBitmap.getWidth() * displayScale) / 2;
        int bitmapTop = (int) (viewHeight - sourceBitmap.getHeight() * displayScale) / 2;
        // "Right" and "bottom" are the scaled width and height, not edge coordinates.
        int bitmapRight = (int) (sourceBitmap.getWidth() * displayScale);
        int bitmapBottom = (int) (sourceBitmap.getHeight() * displayScale);
        cameraController.applyGridSelection(pageIndex, bitmapLeft, bitmapTop,
                bitmapRight, bitmapBottom, arrowStyle,
                getPreviewWidth(), getPreviewHeight());
        vibrateOnZero(3);
        return true;
    }

    /**
     * Same layout maths as runGridCrop, but keyed on autoCropPending2 and autoCropDetector. It
     * does not clear the flag either.
     */
    public boolean runAutoCrop() {
        if (!autoCropPending2 || cameraController == null || !autoCropDetector.hasArea()
                || sourceBitmap == null || sourceBitmap.isRecycled())
            return false;
        displayScale = Math.min(
                (float) viewWidth / (float) sourceBitmap.getWidth(),
                (float) (viewHeight - verticalPadding * 2) / sourceBitmap.getHeight());
        int bitmapLeft = (int) (viewWidth - sourceBitmap.getWidth() * displayScale) / 2;
        int bitmapTop = (int) (viewHeight - sourceBitmap.getHeight() * displayScale) / 2;
        int bitmapRight = (int) (sourceBitmap.getWidth() * displayScale);
        int bitmapBottom = (int) (sourceBitmap.getHeight() * displayScale);
        cameraController.applyGridOverlay(pageIndex, bitmapLeft, bitmapTop,
                bitmapRight, bitmapBottom, autoCropDetector,
                getPreviewWidth(), getPreviewHeight());
        vibrateOnZero(3);
        return true;
    }

    private boolean applyRegionCrop() {
        // annotateMode is used up on entry, even if the checks below then return false.
        if (annotateMode) annotateMode = false;
        else return false;
        // Bails out only when nothing would be applied. The strokes count as empty when the list
        // or its first stroke is empty, and the arrows, text boxes and cropBitmap must be absent
        // too.
        if (cameraController == null || sourceBitmap == null || sourceBitmap.isRecycled()
                || (strokes.size() <= 0 || strokes.get(0).points.size() <= 0)
                && arrows.size() <= 0 && textBoxes.size() <= 0 && cropBitmap == null)
            return false;
        float scaleDownX = (float) viewWidth / sourceBitmap.getWidth();
        float scaleDownY =  (float)(viewHeight - verticalPadding * 2) / sourceBitmap.getHeight();
        // cropScale zooms both axes equally, and offsetX/offsetY add the pan to the left and top
        // only.
        displayScale = Math.min(scaleDownX * cropScale, scaleDownY * cropScale);
        int bitmapLeft = (int) (viewWidth - sourceBitmap.getWidth() * displayScale) / 2;
        int bitmapTop = (int) (viewHeight - sourceBitmap.getHeight() * displayScale) / 2;
        int scaledLeft = (int) (bitmapLeft + offsetX);
        int scaledTop = (int) (bitmapTop + offsetY);
        int scaledRight = (int) (sourceBitmap.getWidth() * displayScale);
        int scaledBottom = (int) (sourceBitmap.getHeight() * displayScale);
        // Text boxes are handed over by reference, so later edits to them reach the controller's
        // list. Arrows and strokes below get new objects and new points.
        ArrayList<TextBox> textBoxCopies = new ArrayList<>();
        for(TextBox textBox : textBoxes){
            textBoxCopies.add(textBox);
        }
        ArrayList<DrawArrow> arrowCopies = new ArrayList<>();
        for(DrawArrow arrow : arrows){
            arrowCopies.add(new DrawArrow(
                    arrow.penWidthType,
                    arrow.lineColor,
                    arrow.previewMode,
                    arrow.centerX,
                    arrow.centerY,
                    arrow.height,
                    arrow.width,
                    arrow.rotation,
                    arrow.handleRadius
            ));
        }
        ArrayList<PenStroke> strokeCopies = new ArrayList<>();

        for(PenStroke stroke : strokes){
            PenStroke strokeCopy = new PenStroke(stroke.widthType, stroke.strokeColor);

            strokeCopies.add(strokeCopy);
            for(PointF point : stroke.points){
                strokeCopy.points.add(new PointF(point.x, point.y));
            }
        }
        int cropBitmapLeft;
        int cropBitmapTop;
        int cropBitmapRight;
        int cropBitmapBottom;
        // The crop rect is passed as left, top, width and height. All four are zero when there is
        // no cropBitmap.
        if(cropBitmap != null) {
            cropBitmapLeft = (int) cropRect2.left;
            cropBitmapTop = (int) cropRect2.top;
            cropBitmapRight = (int) cropRect2.width();
            cropBitmapBottom = (int) cropRect2.height();
        }
        else{
            cropBitmapLeft = 0;
            cropBitmapTop = 0;
            cropBitmapRight = 0;
            cropBitmapBottom = 0;
        }
        cameraController.applyAnnotations(pageIndex, scaledLeft, scaledTop, scaledRight, scaledBottom,
                textBoxCopies, arrowCopies, strokeCopies, cropBitmap, cropBitmapLeft, cropBitmapTop,
                cropBitmapRight, cropBitmapBottom,
                getPreviewWidth(), getPreviewHeight(),
                PreviewState.getPreviewColorMode() == ColorModeType.Color ? null : PreviewState.getPreviewColorMode(),
                PreviewState.getEnhanceFraction(), noSelection);
        vibrateOnZero(3);
        return true;
    }

    /**
     * dragHandled is set so the current drag is treated as handled after the reset.
     */
    private void resetCropState2(){
        busy2 = false;
        dragHandled = true;
        selectedCell = 0;
        if(cameraController != null) {
            cameraController.onCropReset();
            vibrateOnZero(3);
        }
    }

    /**
     * When isBusy() is false the flag toggles, and activation fires only when it turns on.
     * Otherwise nothing toggles. Activation is re-sent only if crop is already active and busy2,
     * annotateMode, eraseMode and autoCropPending are all clear.
     */
    private void toggleCropActive(){
        if(!isBusy()){
            cropActive2 = !cropActive2;
            if(cameraController != null && cropActive2){
                applyPendingScale();
                cameraController.onCropActivated();
                vibrateOnZero(3);
            }
            invalidate();
        }
        else if(!busy2 && !annotateMode && cropActive2
                && !eraseMode && !autoCropPending){
            if(cameraController != null && cropActive2){
                applyPendingScale();
                cameraController.onCropActivated();
                vibrateOnZero(3);
            }
            invalidate();
        }
    }

    /**
     * Same gating as toggleCropActive, but without applyPendingScale and with the secondary
     * callback. The argument is not read.
     */
    private void toggleCropSecondary(int ignored){
        if(!isBusy()){
            cropActive2 = !cropActive2;
            if(cameraController != null && cropActive2){
                cameraController.onSecondaryCropActivated();
                vibrateOnZero(3);
            }
            invalidate();
        }
        else if(!busy2 && !annotateMode && cropActive2
                && !eraseMode && !autoCropPending){
            if(cameraController != null && cropActive2){
                cameraController.onSecondaryCropActivated();
                vibrateOnZero(3);
            }
            invalidate();
        }
    }

    private void setEnhanceEnabled(boolean enhanceActive) {
        if(cameraController != null) {
            cameraController.setEnhanceEnabled(enhanceActive);
        }
    }

    /**
     * Cancels only the first pending mode in this priority order. With none pending and pages
     * present, it shows page 0. onCommit fires afterwards in every case when a controller exists.
     */
    public void commitPendingCrop() {
        if (busy2) {
            busy2 = false;
        } else if (annotateMode) {
            clearSelect2Data();
        } else if (cropActive2) {
            resetCropState();
        } else if (autoCropPending) {
            clearAutoFlag();
            if(cameraController != null) cameraController.onAutoCropCancelled();
        } else if (autoCropPending2) {
            clearSubmitFlag();
            if(cameraController != null) cameraController.onSubmitCancelled();
        } else if(eraseMode){
            notifyCropChanged();
        } else if (cameraController != null && pageCount2 > 0) {
            cameraController.showPage(0, getPreviewWidth(), getPreviewHeight());
            vibrateOnZero(0);
        }
        if(cameraController != null) {
            cameraController.onCommit();
            vibrateOnZero(3);
        }
    }

    private boolean runCropRender() {
        if (isBusy() || cameraController == null) return false;
        cameraController.renderPreview(pageIndex, getPreviewWidth(), getPreviewHeight(),
                PreviewState.getPreviewColorMode(), PreviewState.getEnhanceFraction(), noSelection);
        vibrateOnZero(3);
        return true;
    }

    private boolean runCropRenderWithIndex() {
        // cropActive2 is used up on entry, before the controller check.
        if(cropActive2) cropActive2 = false; else return false;
        if (cameraController == null) return false;
        cameraController.renderRotated(pageIndex, rotation, getPreviewWidth(), getPreviewHeight(),
                PreviewState.getPreviewColorMode() == ColorModeType.Color ? null : PreviewState.getPreviewColorMode(),
                PreviewState.getEnhanceFraction(), noSelection);
        vibrateOnZero(3);
        return true;
    }

    private boolean runOcrRead() {
        // eraseMode is used up on entry, before the controller check.
        if(eraseMode) eraseMode = false; else return false;
        if (cameraController == null) return false;
        cameraController.finishPage(pageIndex, getPreviewWidth(), getPreviewHeight(), true);
        vibrateOnZero(3);
        return true;
    }

    /**
     * Handlers run in a fixed order and the first to return true ends the chain. Most of them
     * clear their own mode flag, so reordering changes which mode a key press finishes.
     */
    private void onKeyPressed(int keyCode) {
        if (keyCode == 132) {
            if (runCropRender()) return;
            if (applyPerspectiveCrop()) return;
            if (applyRegionCrop()) return;
            if (runCropRenderWithIndex()) return;
            if (runOcrRead()) return;
            return;
        }
    }

    private boolean hasActiveArrow() {
        for (DrawArrow maker : arrows) {
            if (maker.visible) return true;
        }
        return false;
    }

    /**
     * Only the first visible arrow is moved. When the check against limit refuses the move, the
     * arrow is left unchanged.
     */
    private boolean moveActiveArrow(float dx, float dy, RectF limit) {
        for (DrawArrow maker : arrows) {
            if (maker.visible) {
                if(maker.cornerInRect(dx, dy, limit) && !maker.intersectsRect(limit)) return false;
                maker.centerX += dx;
                maker.centerY += dy;
                return true;
            }
        }
        return false;
    }

    /**
     * The break must follow the removal: continuing the for-each after removing from the list
     * would throw ConcurrentModificationException.
     */
    private void removeActiveArrow() {
        for (DrawArrow maker : arrows) {
            if (maker.visible) {
                arrows.remove(maker);
                break;
            }
        }
    }

    private DrawArrow getActiveArrow() {
        for (DrawArrow maker : arrows) {
            if (maker.visible) return maker;
        }
        return null;
    }

    private void deselectAllArrows() {
        for (DrawArrow maker : arrows) {
            maker.visible = false;
        }
    }

    /**
     * Selection is exclusive, and the first arrow in list order whose handle is hit wins.
     */
    private boolean selectArrowAt(float touchX, float touchY) {
        for (DrawArrow maker : arrows) {
            if(maker.hitsAnyHandle(touchX, touchY)) {
                deselectAllArrows();
                maker.visible = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Selecting a text box also clears any arrow selection, so only one item of either kind is
     * selected.
     */
    private boolean selectRegionAt(float touchX, float touchY) {
        for (TextBox textBox : textBoxes) {
            if (textBox.containsPoint(touchX, touchY)) {
                deselectAllArrows();
                deselectAllText();
                textBox.selected = true;
                return true;
            }
        }
        return false;
    }
}
