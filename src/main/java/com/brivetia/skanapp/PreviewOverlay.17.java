package com.brivetia.skanapp;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.SeekBar;
import java.util.ArrayList;
import java.util.Iterator;

public class PreviewOverlay extends View {
    private static final String micBottomPKey = "MicBottomP";
    private static final String autoLeftPKey = "AutoLeftP";
    public static final String select2OcrGridKey = "Select2OCRGrid";
    private static final String autoTopLKey = "AutoTopL";
    private static final String autoBottomLKey = "AutoBottomL";
    private static final String submitLeftLKey = "SubmitLeftL";
    private static final String SUBMIT_RIGHT_KEY = "SubmitRightL";
    private static final String autoBottomPKey = "AutoBottomP";
    private static final String submitBottomPKey = "SubmitBottomP";
    private static final String CROP_DIRTY_KEY = "CropIsDirtyL";
    public static final String select2OcrTextKey = "Select2OCRText";
    public static final String separator = "\u00b7";

    public static float density;

    public static final int MODE_SECOND = 1;
    public static final int STATE_TWO = 2;
    public static final int STATE_FRAME_SIZE = 3;
    public static final int GRID_SIZE = 5;

    /**
     * An alpha of 32 out of 255 is about 12.5% black. dimColor below, at 128, is about 50%.
     */
    public static int shadowColor = Color.argb(32,0,0,0);
    public static int dimColor = Color.argb(128, 0, 0, 0);
    public static int accentColor = Color.argb(255, 242, 85, 18);

    private static Rect cropRect = new Rect();
    private static Rect pageHalfBounds = new Rect();
    private static RectF highlightRect = new RectF();
    private static RectF cornerTopLeft = new RectF();
    private static RectF cornerTopRight = new RectF();
    private static RectF cornerBottomLeft = new RectF();
    private static RectF cornerBottomRight = new RectF();
    private static RectF gutterRect = new RectF();
    private static RectF gutterBottomRect = new RectF();
    private static RectF edgeTopRect = new RectF();
    private static RectF edgeBottomRect = new RectF();
    private static RectF cropMidRect = new RectF();
    private static int cropMidWidth = 0;
    private static RectF handleTopRect = new RectF();
    private static RectF handleBottomRect = new RectF();

    public static int handleSize3 = 6;
    public static int selectedIndex = 0;
    public static int noSelection = -1;
    private static int colorTextParam = 1;
    private static int gradientFlags = 3;

    public static int activeMode = 0;
    public static int activeTool = 0;

    private static int buttonFlags = 0;

    public static volatile int pendingX = 0;

    private static float offsetX2 = 0;
    private static float offsetY2 = 0;

    private static int tiltLimitDeg = 15;

    public static float arrowLength = 200;
    public static float arrowWidth = 100;

    private CameraCallback cameraCallback;
    private CameraController2 cameraController;

    private boolean overlayVisible = true;
    private int toolbarOffset = 0;
    private int buttonSize = 48;
    private int smallButtonSize = 36;
    private Rect buttonRect = new Rect();
    private int insetLeft = 0;
    private int insetTop = 0;
    private int insetRight = 0;
    private int insetBottom = 0;
    private int overlayAlpha = 128;
    private final int defaultWidth;
    private final int defaultHeight;
    private boolean isPortrait;
    private boolean isLaidOut;
    private int strokeWidth;
    private int activeColor;
    private int activeFrameColor;
    private int frameInset;
    private boolean autoCaptureActive;
    private boolean cropActive;
    private Rect cropBounds;
    private Rect bounds22Rect;
    private Rect pageModeRect;
    private Rect minCropRect;

    // auto-scan modes
    private AutoModeType autoCaptureMode;
    private AutoModeType autoSubmitMode;
    private AutoModeType autoMicMode;
    private boolean centering;
    private int crosshairRadius;
    private int crosshairDotRadius;
    private int rotation;
    private boolean isFocusLocked;

    private Paint p3;
    private Paint p;
    private boolean helpVisible;
    private PageModeType pageMode;
    private boolean auxEnabled;
    private int pendingCount;
    private int alphaValue;
    private volatile boolean pickingColor;

    private Bitmap liveBitmap;
    private Bitmap sourceBitmap;
    private Bitmap previewBitmap;
    private Bitmap cropBitmap;
    private int arrowCount;
    private int pageIndex;
    private boolean busy2;
    private boolean annotateMode;
    private boolean cropActive2;
    private boolean eraseMode;
    private boolean autoCropPending;
    private boolean cropEditMode;
    private boolean colorTextActive;
    private boolean grayScaleActive;
    private boolean fontSizeMode;
    private TextBox fontSizeTarget;
    private ArrayList<PenStroke> strokes;
    private ArrayList<TextBox> textBoxes;
    private ArrayList<DrawArrow> arrows;
    private Bitmap cameraBitmap;
    private int viewWidth;
    private int viewHeight;
    private volatile boolean isCropCornerMode;
    private volatile boolean colorModeBusy;
    private int textEditState;
    SeekBar.OnSeekBarChangeListener seekBarListener;

    private void drawCropOverlay(Canvas canvas, int width, int height, Rect frame) {
        p.setStyle(Paint.Style.STROKE);
        p.setColor(activeColor);
        // The frame takes activeFrameColor when any of the three auto modes is Movable. Otherwise
        // it is a light blue at alphaValue opacity.
        boolean focusLockActive = autoCaptureMode == AutoModeType.Movable
                || autoSubmitMode == AutoModeType.Movable
                || autoMicMode == AutoModeType.Movable;
        if (focusLockActive)
            p.setColor(activeFrameColor);
        else p.setARGB(alphaValue,0,187,255);
        canvas.drawRect(frame, p);

        p.setStyle(Paint.Style.FILL_AND_STROKE);

        // These rects are static, so every overlay instance draws from the same geometry.
        canvas.drawRect(cornerTopLeft, p);
        canvas.drawRect(cornerTopRight, p);
        canvas.drawRect(cornerBottomLeft, p);
        canvas.drawRect(cornerBottomRight, p);

        canvas.drawRect(gutterRect, p);
        canvas.drawRect(gutterBottomRect, p);

        canvas.drawRect(edgeTopRect, p);
        canvas.drawRect(edgeBottomRect, p);

        // Single-page mode stops after the frame, corners, gutters and edges, with no shading.
        if (pageMode == PageModeType.Single) return;

        // shade the half of the page that is not scanned
        p.setColor(Color.DKGRAY);
        p.setStyle(Paint.Style.FILL);
        p.setAlpha(160);
        // pageHalfBounds is a shared static scratch rect. Its left and right are read again at 209
        // and 215, so the Left/Right branch below must run before the mid-band code.
        pageHalfBounds.top = cropRect.top;
        pageHalfBounds.bottom = cropRect.bottom;
        // This is the gutter centre, truncated. A gutter with left 500 and width 21 gives 510.5,
        // which becomes 510.
        int xMidPoint = (int) (gutterRect.left + gutterRect.width() / 2);
        if (pageMode == PageModeType.Left) {
            pageHalfBounds.left = xMidPoint;
            pageHalfBounds.right = cropRect.right;
            canvas.drawRect(pageHalfBounds, p);
        } else {
            if (pageMode == PageModeType.Right) {
                pageHalfBounds.left = cropRect.left;
                pageHalfBounds.right = xMidPoint;
                canvas.drawRect(pageHalfBounds, p);
            }
        }
        // A cropMidWidth of 0 means there is no middle band, so only the gutter line and handles
        // are drawn. Otherwise cropMidRect is shaded up to the half-page edge.
        if (cropMidWidth == 0) {
            if (focusLockActive)
                p.setColor(activeFrameColor);
            else p.setARGB(alphaValue,0,187,255);
            canvas.drawRect(handleTopRect, p);
            canvas.drawRect(handleBottomRect, p);
            canvas.drawLine(gutterRect.left + gutterRect.width() / 2,
                    gutterRect.top, gutterBottomRect.left + gutterBottomRect.width() / 2,
                    gutterBottomRect.bottom, p);
        } else {
            p.setColor(Color.DKGRAY);
            p.setStyle(Paint.Style.FILL_AND_STROKE);
            p.setAlpha(160);
            if (pageMode == PageModeType.Left) {
                highlightRect.left = cropMidRect.left;
                highlightRect.right = pageHalfBounds.left;
                highlightRect.top = cropMidRect.top;
                highlightRect.bottom = cropMidRect.bottom;
                canvas.drawRect(highlightRect, p);
            } else {
                if (pageMode == PageModeType.Right) {
                    highlightRect.left = pageHalfBounds.right;
                    highlightRect.right = cropMidRect.right;
                    highlightRect.top = cropMidRect.top;
                    highlightRect.bottom = cropMidRect.bottom;
                    canvas.drawRect(highlightRect, p);
                } else {
                    canvas.drawRect(cropMidRect, p);
                }
            }
            p.setStyle(Paint.Style.FILL_AND_STROKE);
            if (focusLockActive)
                p.setColor(activeFrameColor);
            else p.setARGB(alphaValue,0,187,255);
            canvas.drawRect(handleTopRect, p);
            canvas.drawRect(handleBottomRect, p);
            canvas.drawLine(cropMidRect.left, cropMidRect.top, cropMidRect.left,
                    cropMidRect.bottom, p);
            canvas.drawLine(cropMidRect.right, cropMidRect.top, cropMidRect.right,
                    cropMidRect.bottom, p);
            // The centre line is drawn last, in white with p3, so it stays visible on top of the
            // shaded band.
            p3.setColor(Color.WHITE);
            canvas.drawLine(gutterRect.left + gutterRect.width() / 2,
                    gutterRect.top, gutterBottomRect.left + gutterBottomRect.width() / 2,
                    gutterBottomRect.bottom, p3);
        }
    }

    private void drawCrosshair(Canvas canvas) {
        if ( ! MainActivity.levelIndicatorEnabled)
            return;

        if (helpVisible || MainActivity.menuShown || MainActivity.settingsShown
                || MainActivity.dialogShown  || MainActivity.listShown
                || MainActivity.editorShown) return;
        // tilt is in radians, the limit in degrees
        if ( Math.abs(offsetX2) * 57.29577951308232 > tiltLimitDeg)
            return;
        // The tilt is converted from radians to degrees. 0.3 rad is about 17.2°, which is above
        // the default limit of 15, so nothing is drawn.
        if ( Math.abs(offsetY2) * 57.29577951308232 > tiltLimitDeg)
            return;
        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.WHITE);
        p.setStrokeWidth(strokeWidth);
        // The integer division happens before the float conversion. An odd width of 1081 gives
        // 540.
        float x = viewWidth/2;
        float y = viewHeight/2;
        // The tilt is turned into a pixel offset as 3 × radius × sin(tilt). With crosshairRadius
        // 40 and a tilt of 0.1 rad: 40 × 0.0998 × 3 ≈ 11.98, plus .5 gives 12 after the int cast.
        // The cast truncates toward zero, so this rounds positive offsets only.
        float dx = (int)(crosshairRadius*(float)Math.sin(offsetX2) * 3f+.5);
        float dy = (int)(crosshairRadius * (float)Math.sin(offsetY2) * 3f+.5);
        canvas.drawCircle(x, y, crosshairRadius, p);
        // d is half of handleSize3, so the dot's cross is half the centre cross. With handleSize3
        // 6, the centre cross is 12 px and the dot cross is 6 px.
        int d=handleSize3/2;
        canvas.drawLine(x-handleSize3,y,x+handleSize3,y,p);
        canvas.drawLine(x,y-handleSize3,x,y+handleSize3,p);
        // Each orientation swaps or negates dx and dy, so the dot moves in screen directions. Only
        // case 1 uses them unchanged. For an orientation outside 0–3, the ring and centre cross
        // are drawn but no dot.
        switch (ScanState.orientation) {
            case 0:
                canvas.drawCircle(x-dy,y+dx,crosshairDotRadius,p);
                p.setColor(PreviewOverlay.accentColor);
                canvas.drawLine(x-dy-d,y+dx,x-dy+d,y+dx,p);
                canvas.drawLine(x-dy,y+dx-d,x-dy,y+dx+d,p);
                break;
            case 1:
                canvas.drawCircle(x+dx,y+dy,crosshairDotRadius,p);
                p.setColor(PreviewOverlay.accentColor);
                canvas.drawLine(x + dx - d, y + dy, x + dx + d, y + dy, p);
                canvas.drawLine(x + dx, y + dy - d, x + dx, y + dy + d, p);
                break;
            case 2:
                canvas.drawCircle(x+dy,y-dx,crosshairDotRadius,p);
                p.setColor(PreviewOverlay.accentColor);
                canvas.drawLine(x + dy - d, y - dx, x + dy + d, y - dx, p);
                canvas.drawLine(x + dy, y - dx - d, x + dy, y - dx + d, p);
                break;
            case 3:
                canvas.drawCircle(x-dx,y-dy,crosshairDotRadius,p);
                p.setColor(PreviewOverlay.accentColor);
                canvas.drawLine(x - dx - d, y - dy, x - dx + d, y - dy, p);
                canvas.drawLine(x - dx, y - dy - d, x - dx, y - dy + d, p);
                break;
        }
    }

    private void drawTextSelection(Canvas canvas, float width, float left, float top) {

        // This is a square of side width centred on (left, top). With width 100, left 300 and top
        // 200, it spans x 250–350 and y 150–250.
        minCropRect.left = (int) (left - width/2);
        minCropRect.right = (int)  (minCropRect.left + width);
        minCropRect.top = (int) (top - width/2);
        minCropRect.bottom = (int)(minCropRect.top + width);
        p.setStyle(Paint.Style.STROKE);
        // Colour priority is: focus locked is green, in focus is white, otherwise red.
        p.setColor(isFocusLocked ? Color.GREEN : isInFocus() ? Color.WHITE : Color.RED);
        p.setStrokeWidth(strokeWidth);
        // A locked focus draws the full square. Corner mode draws eight ticks of a quarter side
        // each, 25 px for width 100. In any other state nothing is drawn, though minCropRect is
        // still updated.
        if (isFocusLocked) {
            canvas.drawRect(minCropRect, p);
        } else
        if (isCropCornerMode) {
            float index=width/4;
            canvas.drawLine(minCropRect.left, minCropRect.top, minCropRect.left,
                    minCropRect.top + index, p);
            canvas.drawLine(minCropRect.left, minCropRect.top, minCropRect.left + index,
                    minCropRect.top, p);
            canvas.drawLine(minCropRect.left, minCropRect.bottom - index,
                    minCropRect.left, minCropRect.bottom, p);
            canvas.drawLine(minCropRect.left, minCropRect.bottom,
                    minCropRect.left + index, minCropRect.bottom, p);
            canvas.drawLine(minCropRect.right - index, minCropRect.top,
                    minCropRect.right, minCropRect.top, p);
            canvas.drawLine(minCropRect.right, minCropRect.top, minCropRect.right,
                    minCropRect.top + index, p);
            canvas.drawLine(minCropRect.right, minCropRect.bottom - index,
                    minCropRect.right, minCropRect.bottom, p);
            canvas.drawLine(minCropRect.right - index, minCropRect.bottom,
                    minCropRect.right, minCropRect.bottom, p);
        }
    }

    private boolean isDoublePressMode() {
        return TapSettings.useDoubleTap;
    }

    private boolean isCameraActive() {
        return MainActivity.isCameraActive();
    }

    private void notifyCameraCallback() {
        if (cameraCallback != null) {
            cameraCallback.notifyCamera();
        }
    }

    public void setCameraCallback(CameraCallback callback) {
        cameraCallback = callback;
    }

    public void setPreviewDestinationCallback(CameraController2 cameraController) {
        this.cameraController = cameraController;
    }

    public CameraController2 getPreviewDestinationCallback() {
        return cameraController;
    }

    public void refocusPreview(boolean restartCapture) {
        // Any exception from the focus calls is dropped. The redraw posted above still happens,
        // and postInvalidate may be called off the UI thread.
        if (auxEnabled)  stopTimer();
        postInvalidate();
        try {
            if (restartCapture) {
                centering = false;
                focusOnCropCenter();
            }
            setContinuousOrAutoFocus(!restartCapture);
        } catch (Exception e) {
        }
    }

    /**
     * The crop-dirty state is the centering flag. clearCropDirty and refocusPreview(true) both
     * clear it.
     */
    public boolean isCropDirty() {
        return centering;
    }

    public void clearCropDirty() {
        centering = false;
    }

    public boolean hasCapturedBitmap() {
        return liveBitmap != null;
    }

    public void rotateLeft() {
        // Adding 360 keeps the result non-negative, because Java's % takes the sign of the
        // dividend. For example, 0 becomes 270 instead of -90.
        rotation = (rotation - 90 + 360) % 360;
    }

    public void rotateRight() {
        // Starting from a multiple of 90, rotation stays in {0, 90, 180, 270}. For example, 270
        // becomes 0.
        rotation = (rotation + 90 + 360) % 360;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setSeekListener(SeekBar sb) {
        sb.setOnSeekBarChangeListener(seekBarListener);
    }

    public void clearColorRequest(ColorModeType colorMode) {
        colorModeBusy = false;
    }

    public void setPageIndex(int page) {
        pageIndex = page;
        this.invalidate();
    }

    public void vibrateOnZero(int index) {
        // Only index 0 triggers feedback, and that 0 is also passed on as the feedback constant.
        if (index == 0) performHapticFeedback(index);
    }

    private boolean isBusy() {
        // If any of these six flags is set, the color, capture, crop, selection and merge actions
        // are blocked.
        return annotateMode || cropActive2 || busy2 || eraseMode || autoCropPending || cropEditMode;
    }

    private void applyColorDefault(int index) {
        if (!isBusy()) {
            ScanState.setPreviewColorMode(ColorModeType.Color);
            cameraController.showOriginal(pageIndex, getPreviewWidth(), getPreviewHeight());
            vibrateOnZero(3);
        }
    }

    private void applyColorPlus(int index) {
        if (!isBusy()) {
            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                // In Color mode, previewBitmap is replaced with a fresh immutable copy of
                // sourceBitmap, and the old one is recycled first to free its pixels. In any other
                // mode, the current previewBitmap is passed on as it is.
                if (ScanState.getPreviewColorMode() == ColorModeType.Color) {
                    if (previewBitmap != null && !previewBitmap.isRecycled()) {
                        previewBitmap.recycle();
                    }
                    previewBitmap = null;
                    // Passing false to copy gives an immutable copy.
                    previewBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), false);
                }
                cameraController.applyColorMode(
                        pageIndex, getPreviewWidth(), getPreviewHeight(),
                        previewBitmap, ColorModeType.ColorPlus,
                        ScanState.getEnhanceFraction(), noSelection
                );
                ScanState.setPreviewColorMode(ColorModeType.ColorPlus);
                vibrateOnZero(3);
            }
        }
    }

    public void clearColorFlag(ColorModeType colorMode) {
        switch (colorMode) {
            case ColorText:
                this.colorTextActive = false;
                break;
           case GrayScale:
                this.grayScaleActive = false;
                break;
            default:
                break;
        }
    }

    public void applyColorText(int index) {
        if (!isBusy()) {
            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                if (ScanState.getPreviewColorMode() == ColorModeType.Color) {
                    if (previewBitmap != null && !previewBitmap.isRecycled()) {
                        previewBitmap.recycle();
                    }
                    previewBitmap = null;
                    previewBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), false);
                } else
                if (ScanState.getPreviewColorMode() == ColorModeType.ColorText) {
                    // a second tap on the active mode opens its options
                    if (colorTextActive == false) {
                        colorTextActive = true;
                        cameraController.showColorModeOptions(colorTextParam, ColorModeType.ColorText);
                        return;
                    } else {
                        // On the next tap the flag is reset and the mode is applied again. So
                        // repeated taps on ColorText alternate between opening the options and
                        // re-applying.
                        colorTextActive = false;
                    }
                }
                cameraController.applyColorMode(pageIndex, getPreviewWidth(), getPreviewHeight(), previewBitmap, ColorModeType.ColorText, ScanState.getEnhanceFraction(), noSelection);
                ScanState.setPreviewColorMode(ColorModeType.ColorText);
                vibrateOnZero(3);
            }
        }
    }

    private void applyWhiteBalance(int index) {
        if (!isBusy()) {
            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                if (ScanState.getPreviewColorMode() == ColorModeType.Color) {
                    if (previewBitmap != null && !previewBitmap.isRecycled()) {
                        previewBitmap.recycle();
                    }
                    previewBitmap = null;
                    previewBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), false);
                }
                cameraController.applyColorMode(pageIndex, getPreviewWidth(), getPreviewHeight(), previewBitmap, ColorModeType.ColorWhiteBalance, ScanState.getEnhanceFraction(), noSelection);
                ScanState.setPreviewColorMode(ColorModeType.ColorWhiteBalance);

                // The white-balance mode is applied, then the original is shown and the mode is
                // set again. This leaves the view waiting for a tap that picks the white point.
                cameraController.showOriginal(pageIndex, getPreviewWidth(), getPreviewHeight());
                ScanState.setPreviewColorMode(ColorModeType.ColorWhiteBalance);
                setWaitForTap2SetWhiteBalance(true);
                vibrateOnZero(3);
            }
        }
    }

    public int getBmpPreviewImageOrgWidth() {
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            return previewBitmap.getWidth();
        }
        return 0;
    }

    public int getBmpPreviewImageOrgHeight() {
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            return previewBitmap.getHeight();
        }
        return 0;
    }

    public void applyGrayScale(int index) {
        if (!isBusy()) {
            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                if (ScanState.getPreviewColorMode() == ColorModeType.Color) {
                    if (previewBitmap != null && !previewBitmap.isRecycled()) {
                        previewBitmap.recycle();
                    }
                    previewBitmap = null;
                    previewBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), false);
                } else
                if (ScanState.getPreviewColorMode() == ColorModeType.GrayScale) {
                    // a second tap on the active mode opens its options
                    if (grayScaleActive == false) {
                        grayScaleActive = true;
                        cameraController.showColorModeOptions(gradientFlags, ColorModeType.GrayScale);
                        return;
                    } else {
                        grayScaleActive = false;
                    }
                }

                // The gray enhance fraction overwrites the shared value in ScanState. Any mode
                // applied later reads this value too.
                ScanState.setEnhanceFraction(MainActivity.grayEnhanceFraction);
                cameraController.applyColorMode(pageIndex, getPreviewWidth(), getPreviewHeight(), previewBitmap, ColorModeType.GrayScale, ScanState.getEnhanceFraction(), noSelection);
                ScanState.setPreviewColorMode(ColorModeType.GrayScale);
                vibrateOnZero(3);
            }
        }
    }

    private void applyBlackWhite(int index) {
        if (!isBusy()) {
            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                if (ScanState.getPreviewColorMode() == ColorModeType.Color) {
                    if (previewBitmap != null && !previewBitmap.isRecycled()) {
                        previewBitmap.recycle();
                    }
                    previewBitmap = null;
                    previewBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), false);
                }
                cameraController.applyColorMode(pageIndex, getPreviewWidth(), getPreviewHeight(), previewBitmap, ColorModeType.BW, ScanState.getEnhanceFraction(), noSelection);
                ScanState.setPreviewColorMode(ColorModeType.BW);
                vibrateOnZero(3);
            }
        }
    }

    private void requestCapture(int index) {
        if (!isBusy()) {
            // busy2 is set before the capture starts, so isBusy blocks repeated taps. It is set
            // even when there is no camera controller.
            busy2=true;
            if (cameraController!=null) {
                cameraController.startCapture();
                vibrateOnZero(3);
            }
            resetHandles();
        }
    }

    private void commitPending(int index) {
        // Both conditions apply to the nested if, so the pen change is reported only while
        // annotating and not busy.
        if (!busy2 && annotateMode)
        if (cameraController != null) {
            cameraController.onPenChanged(MainActivity.penWidth);
            vibrateOnZero(3);
        }
    }

    private void editActiveText() {
        if (cameraController != null) {
            cameraController.editText(getText());
            // The edit state is set only when a controller exists. The redraw below always
            // happens.
            textEditState = 2;
            vibrateOnZero(3);
        }
        invalidate();
    }

    private void commitActiveText() {
        if (cameraController != null)
        if (hasActiveText()) {
            TextBox active = getActiveText();
            cameraController.showFontSize(active.originX);
            vibrateOnZero(3);
        }
    }

    private void toggleHold() {
        if ( ! isBusy()) {
            annotateMode = !annotateMode;
            if (cameraController != null) {
                if (annotateMode) {
                    cameraController.onAnnotateStarted();
                    vibrateOnZero(3);
                }
            }
            invalidate();
        }
    }

    private void applyAutoMode() {
        if ( ! isBusy()) {
             if (cameraController != null)
                if ( cameraController.requestCrop()) {
                autoCropPending = true;
                vibrateOnZero(3);
                }

            layoutCropImage();
            applyPendingScale();
            invalidate();
        }
    }

    private void applyAutoCapture(boolean autoCapture) {
        if ( ! isBusy()) {
            if (cameraController != null)
                if (cameraController.requestSelection(autoCapture)) {
                    cropEditMode = true;
                    vibrateOnZero(3);
                }

            layoutSelect2Image();
            applyPendingScale();
            invalidate();
        }
    }

    private void undoLast() {
               if (annotateMode) {
                   if (hasActiveArrow()) {
                       removeActiveArrow();
                   } else
                   if (hasActiveText()) {
                       removeActiveText();
                   } else
                   if (cropBitmap !=null && arrowCount>0) {
                       clearBitmap();
                   } else
                   if (strokes.size()>0) {
                       final int one=1;
                       final int last = strokes.size() - 1;
                       if (last >= 0) {
                           // Undo priority is: active arrow, then active text, then the arrow
                           // bitmap, then the last pen stroke. For strokes [A with 5 points, B
                           // with 0 points], this pass removes B and A together.
                           if (strokes.get(last).points.size() > 0) {
                               strokes.get(last).points.clear();
                               strokes.remove(last);
                           } else {
                               // an empty last stroke is dropped together with the one before it
                               strokes.remove(last);
                               // After the first remove, index last-1 is the new last element. The
                               // size check keeps it from going negative when only one stroke was
                               // present.
                               if (strokes.size() >0) {
                                   strokes.get(last-one).points.clear();
                                   strokes.remove(last-one);
                               }
                           }
                       }
                   }
               }
        invalidate();
    }

    private void applyHold() {
        if ( !busy2 && !cropActive2 && annotateMode)
        if (cameraController !=null) {
            // bounds22Rect must be non-null here.
            cameraController.showArrowOptions(bounds22Rect.left,bounds22Rect.height(),bounds22Rect.width());
            vibrateOnZero(3);
        }
    }

    private boolean tryCapture() {
        // A merge needs more than one pending page. Because of short-circuiting, mergePages is
        // called only after the busy, count and null checks pass.
        if (! isBusy() && pendingCount>1 && cameraController!=null
                && cameraController.mergePages(
                        pageIndex, getPreviewWidth(), getPreviewHeight(),
                        getPreviewListViewThumbnailWidth(), getPenWidthFrame() * 2,
                        PreviewOverlay.accentColor, getPendingCaptureCount())) {
            eraseMode = true;
            cameraController.onMergeStarted();
            vibrateOnZero(3);
            return true;
        }
        return false;
    }

    /**
     * The selection is marked by the visible flag, and the first visible box wins. With none
     * visible, the result is the empty string.
     */
    public String getText() {
        for (TextBox t : textBoxes) {
            if (t.visible) {
               return t.text;
            }
        }
        return "";
    }

    public int getEditTextFontSize() {
        for (TextBox box : textBoxes) {
            // originX holds the font size here. setTextFontSize writes it and commitActiveText
            // passes it to showFontSize.
            if (box.visible) return box.originX;
        }
        return MainActivity.defaultFontSize;
    }

    public void addText(String newText, int textSize, int textColor) {
     if (hasActiveText()) {
         for (TextBox t : textBoxes) {
             if (t.visible) {
                 t.text = newText;
                 invalidate();
                 return;
             }
         }
     } else {
         // The new box is placed at the view centre, after all arrows and text are deselected.
         deselectAllArrows();
         deselectAllText();
         textBoxes.add(new TextBox(newText, textSize, textColor, getWidth() /2, getHeight() /2, handleSize3));
         invalidate();
     }
    }

    public void setFontSizeInProgress(boolean onOrOff) {
        fontSizeMode=onOrOff;
        if (fontSizeMode) {
            fontSizeTarget = getActiveText();
        } else {
            fontSizeTarget = null;
        }
        invalidate();
    }

    public void setTextFontSize(int pixel) {
        for (TextBox t : textBoxes) {
            if (t.visible) {
                t.originX=pixel;
                invalidate();
                return;
            }
        }
    }

    private boolean hasActiveText() {
        for (TextBox a : textBoxes) {
            if (a.visible) return true;
        }
        return false;
    }

    private void deselectAllText() {
        Iterator<TextBox> iterator = textBoxes.iterator();
        while (iterator.hasNext()) {
            iterator.next().visible = false;
        }
    }

    private TextBox getActiveText() {
        for (TextBox t : textBoxes) {
            if (t.visible) {
                return t;
            }
        }
        return null;
    }

    // moves the active text unless the move would take it out of the limits
    private boolean moveActiveText(float dx, float dy, RectF limits) {
        for (TextBox t : textBoxes) {
            if (t.visible) {
                // A move is refused only when it would leave the limits and no corner is already
                // outside. This lets a box that is already partly outside still be moved back in.
                if (t.isOutside(dx, dy, limits) && !t.hasCornerOutside(limits)) {
                    return false;
                }
                t.bounds.left += dx;
                t.bounds.right += dx;
                t.bounds.top += dy;
                t.bounds.bottom += dy;
                return true;
            }
        }
        return false;
    }

    private void removeActiveText() {
        for (TextBox t : textBoxes) {
            if (t.visible) {
                // Removing inside the for-each is followed straight away by return. Going on with
                // the loop after the remove would throw ConcurrentModificationException.
                textBoxes.remove(t);
                return;
            }
        }
    }

    public void setWaitForTap2SetWhiteBalance(boolean waitForTap2SetWhiteBalance) {
        this.pickingColor = waitForTap2SetWhiteBalance;
    }

    public void addArrow(int rotation, boolean previewMode) {
        deselectAllText();
        DrawArrow active = getActiveArrow();
        if (active == null) {
            // With no active arrow, a new one is created at the view centre. Otherwise only the
            // active arrow's rotation and preview mode change.
            arrows.add(new DrawArrow(MainActivity.penColor, MainActivity.penWidth, previewMode, getWidth() / 2, getHeight() / 2, arrowLength, arrowWidth, rotation, PreviewOverlay.handleSize3));
        } else {
            active.rotation=rotation;
            active.previewMode=previewMode;
        }
        invalidate();
    }
}
