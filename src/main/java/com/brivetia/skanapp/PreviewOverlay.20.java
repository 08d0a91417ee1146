package com.brivetia.skanapp;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import androidx.core.view.MotionEventCompat;
import java.util.ArrayList;

public class PreviewOverlay extends View
{

    private static final String CROP_DIRTY_KEY = "CropIsDirtyL";
    private static final String AUTO_TOP_KEY = "AutoTopP";
    private static final String AUTO_RIGHT_KEY = "AutoRightP";
    private static final String submitBottomTag = "SubmitBottomL";
    /**
     * Set on each annotate-mode down to record what the gesture is doing. It is None when the
     * touch hits nothing editable.
     */
    public enum TapModeType {
        None,
        DragPoint,
        DragImage,
        DragArrow,
        DragText
    }

    public static final String select2OcrTextKey = "Select2OCRText";
    public static final String select2OcrGridKey = "Select2OCRGrid";
    public static final int MODE_SECOND = 1;
    public static final int STATE_TWO = 2;
    public static final int GRID_SIZE = 5;
    public static final int STATE_FRAME_SIZE = 3;

    public static final String separator = "·";
    public static float density;

    /**
     * Alpha 32 of 255, about 12.5 % opacity.
     */
    public static int shadowColor = Color.argb(32, 0, 0, 0);
    /**
     * Alpha 128 of 255, about 50 % opacity.
     */
    public static int dimColor = Color.argb(128, 0, 0, 0);
    public static int accentColor = Color.argb(0xFF, 0xF2, 0x55, 0x12);

    /**
     * Handle-size unit for hit geometry: inserted images must stay above twice this, and quad
     * corners keep four times this apart. It is public, static and mutable, so a change affects
     * every instance.
     */
    public static int handleSize3 = 6;

    public static int selectedIndex = 0;
    /**
     * Written by the page colour pick in handleTouchEvent. It is static, so the value is shared by
     * all instances.
     */
    public static int noSelection = -1;
    public static int activeMode = 0;
    public static int cropMarginTop = 0;
    private static int buttonFlags = 0;

    public static volatile int pendingX = 0;
    public static volatile int pendingY = 0;

    private CropProcessor cameraController;
    private AutoCropDetector autoCropDetector;

    private int verticalPadding = 0;
    private int handleSize = 36;
    private Rect textBounds = new Rect();
    private int hitLeftIndex = 0;
    private int fitHeightOffset = 0;
    private int gapSize = 0;
    private int dragAnchor = 0;
    private int alphaHandle = 128;

    private float touchDownX;
    private float touchDownY;

    private int activeIndex;
    private int touchIdDown;
    private float anchorX;
    private float anchorY;
    private int touchIdText;
    private float textDragStartX;
    private float textDragStartY;
    private int touchIdCrop;
    private float cropDragStartX;
    private float cropDragStartY;
    private int touchIdPan;
    private float panStartX;
    private float panStartY;

    private int textHandleIndex;
    private int cropHandleIndex;
    private int quadHandleIndex;
    private int pendingCount;

    private GridSelection arrowStyle;
    private Bitmap cameraBitmap;
    private Bitmap sourceBitmap;
    private Bitmap previewBitmap;
    private Bitmap cropBitmap;
    private float cropScale;
    private float cropScale2;
    private int arrowCount;
    private PointF cropOrigin;
    private PointF cropOffset;
    private RectF cropRect2;
    private int pageIndex;

    private volatile boolean pickingColor;
    private boolean busy2;
    private boolean annotateMode;
    private boolean cropActive2;
    private boolean eraseMode;
    private boolean autoCropPending;
    private volatile boolean dirty2;
    private boolean cropEditMode;
    private boolean needsRedraw2;
    private boolean isSinglePageZoom;

    private float pendingScale;
    private boolean hasPendingScale;
    private boolean panMoved;
    private boolean panDragging;
    private float offsetX;
    private float offsetY;

    private ArrayList<PolygonShape> strokes;
    private ArrayList<RegionShape> textBoxes;
    private ArrayList<DrawArrow> arrows;

    private int viewWidth;
    private int viewHeight;
    private int selectedCell;
    private TapModeType tapMode;

    private PointF cornerTopLeft2;
    private PointF cropPointTop;
    private PointF cropPointTopRight;
    private PointF cropPointLeft;
    private PointF cropPointRight;
    private PointF cropPointBottomLeft;
    private PointF cornerTopRight2;
    private PointF cropPointBottomRight;

    private PointF cropPointExtra2;
    private PointF cropPointMidRight;
    private PointF cropPointMidTop;
    private PointF cropPointMidBottom;
    private PointF cropPointExtra1;
    private PointF cropPointExtra3;
    private PointF cropPointExtra5;
    private PointF anchorPoint;

    private PointF cropPointExtra8;
    private PointF cropPointMidLeft;
    private PointF cropPointExtra7;
    private PointF cropPointExtra9;
    private PointF cropPointExtra10;
    private PointF cropPointExtra11;
    private PointF cropPointExtra6;
    private PointF cropPointExtra12;

    private Rect cropBoundsInView;

    private final int cornerRadius;
    private final int cornerInset;

    private int strokeWidth;
    private int activeColor;
    private int activeFrameColor;

    private ScaleGestureDetector scaleDetector;

    private Rect bounds1Rect;
    private Rect bounds2Rect;
    private Rect bounds3Rect;
    private Rect bounds4Rect;
    private Rect bounds5Rect;
    private Rect bounds6Rect;
    private Rect bounds7Rect;
    private Rect bounds8Rect;
    private Rect bounds9Rect;
    private Rect bounds10Rect;
    private Rect bounds11Rect;
    private Rect bounds12Rect;
    private Rect bounds13Rect;
    private Rect bounds14Rect;
    private Rect bounds15Rect;
    private Rect bounds16Rect;
    private Rect bounds18Rect;
    private Rect backRect;
    private Rect bounds19Rect;
    private Rect bounds20Rect;
    private Rect bounds21Rect;
    private Rect bounds22Rect;
    private Rect addArrowBounds;
    private Rect addImageBounds;
    private Rect bounds25Rect;
    private Rect bounds26Rect;
    private Rect bounds27Rect;
    private Rect bounds28Rect;

    private ColorFilter colorFilter;

    private int buttonFlagM;
    private int buttonFlagN;
    private int buttonFlagO;
    private int buttonFlagP;
    private int buttonFlagQ;
    private int buttonFlagR;
    private boolean arrowMode;

    /**
     * Touch handling for the overlay. A down samples a colour, hits a button, or arms one of
     * several drag trackers keyed by pointer id. Each move runs every armed tracker, and an up
     * disarms them all.
     */
    private void handleTouchEvent(MotionEvent event)
    {
        // The scale detector sees every event first, including downs that hit a button, so its
        // gesture state follows the whole touch stream.
        this.scaleDetector.onTouchEvent(event);
        boolean handled = true;
        // The cases are MotionEvent's ACTION_DOWN (0), ACTION_UP (1) and ACTION_MOVE (2). Every
        // other action, including ACTION_CANCEL and secondary pointer downs and ups, goes to
        // default, so the trackers are cleared only by ACTION_UP.
        switch (MotionEventCompat.getActionMasked(event)) {
            case 0:
                int pointerIndex = MotionEventCompat.getActionIndex(event);
                float touchX = MotionEventCompat.getX(event, pointerIndex);
                float touchY = MotionEventCompat.getY(event, pointerIndex);
                // Colour picking takes priority over every button. While either flag is set, a
                // down only samples the image and no button is hit-tested.
                if (this.needsRedraw2 || this.pickingColor)
                {
                    // Without a controller or a usable bitmap, the down is swallowed and the pick
                    // flags stay set.
                    if (this.cameraController != null && this.sourceBitmap != null
                            && !this.sourceBitmap.isRecycled()) {
                        int viewW = this.viewWidth;
                        int viewH = this.viewHeight;
                        int padding = this.verticalPadding;
                        // This is the same fit as the drawn image: the bitmap is fitted to the
                        // width and to the height minus padding on both sides, then multiplied by
                        // cropScale. Example: view 1080×1920, padding 100, bitmap 2000×3000 gives
                        // min(0.54, 0.573) = 0.54. With cropScale 1 the image is 1080×1620 at
                        // drawX 0, drawY 150, centred on the full view height.
                        float imageScale = Math.min((float) viewW
                                / this.sourceBitmap.getWidth(), (float) (viewH - padding
                                * 2) / this.sourceBitmap.getHeight());
                        // One factor serves both axes, so the aspect ratio is preserved.
                        float scaledW = imageScale * this.cropScale;
                        // The int cast applies to the whole leftover before halving, so centring
                        // uses integer division. A leftover of 1 px gives an offset of 0.
                        int drawX = (int) (viewW - this.sourceBitmap
                                .getWidth() * scaledW) / 2;
                        int drawY = (int) (viewH - this.sourceBitmap
                                .getHeight() * scaledW) / 2;
                        int imgW = (int) (this.sourceBitmap
                                .getWidth() * scaledW);
                        int imgH = (int) (this.sourceBitmap
                                .getHeight() * scaledW);

                        // The hit test and the sampled pixel include the pan offset, so a panned
                        // image is sampled where it is shown. Edges are inclusive.
                        if (touchX >= drawX + this.offsetX && touchX <= drawX + imgW + this.offsetX
                                && touchY >= drawY + this.offsetY && touchY <= drawY + imgH + this.offsetY) {
                            // Screen to bitmap pixel: subtract the drawn origin and pan offset,
                            // then divide by the scale. Example: scale 0.54, drawX 0, offsetX 0
                            // and touchX 540 give sampleX 1000.
                            int sampleX = (int) ((touchX - drawX - this.offsetX) / scaledW);
                            int sampleY = (int) ((touchY - drawY - this.offsetY) / scaledW);
                            int rSum = 0;
                            int gSum = 0;

                            int bSum = 0;
                            int count = 0;
                            // average a 3x3 neighbourhood around the tapped pixel
                            for (int dx = -1; dx < 2; dx++) {
                                for (int dy = -1; dy < 2; dy++) {
                                    // getPixel throws for coordinates outside the bitmap, and
                                    // skipping those keeps only in-range neighbours. A tap on a
                                    // corner pixel averages 4 pixels instead of 9, and a tap on
                                    // the far edge does not fail.
                                    try {
                                        int px = this.sourceBitmap.getPixel(sampleX + dx, sampleY + dy);
                                        rSum += Color.red(px);
                                        gSum += Color.green(px);
                                        bSum += Color.blue(px);
                                        count++;
                                    } catch (Exception ignored) {
                                    }
                                }
                            }

                            // The average is over the pixels actually read. If none were read, the
                            // float division gives NaN and the int cast yields 0.
                            float samples = count;
                            int avgR = (int) (rSum / samples);
                            int avgG = (int) (gSum / samples);
                            int avgB = (int) (bSum / samples);
                            // needsRedraw2 is served first. If both flags are set, this tap clears
                            // only needsRedraw2 and the next tap serves pickingColor.
                            if (this.needsRedraw2) {
                                this.needsRedraw2 = false;
                                this.cameraController.onColorPicked(Color.argb(255, avgR, avgG, avgB));
                            } else if (this.pickingColor) {
                                this.pickingColor = false;
                                // The picked colour is kept in the static noSelection, shared by
                                // every instance, and handed to the controller with the page size
                                // and preview bitmap.
                                noSelection = Color.argb(255, avgR, avgG, avgB);
                                this.cameraController.onPageColorPicked(this.pageIndex, getPreviewWidth(), getPreviewHeight(), this.previewBitmap, noSelection);
                            }
                        } else if (this.needsRedraw2) {
                            this.cameraController.onColorPickMissed();
                        } else if (this.pickingColor) {
                            this.cameraController.onPageColorPickMissed();
                        }
                    }
                }

                else
                {
                    // Buttons are hit-tested in this order and the first match wins, so
                    // overlapping rectangles resolve to the earlier entry. Most are ignored while
                    // isBusy() is true. bounds2, bounds16 and the later annotate, text and
                    // bounds28 checks are not.
                    if (!this.isBusy() && this.isInRectWithMargin(this.bounds18Rect, touchX, touchY, false))
                    {
                        this.onBounds18Tapped();
                    } else if (!this.isBusy() && this.isInRectWithMargin(this.backRect, touchX, touchY, false)) {
                        this.isSinglePageZoom = false;
                        if (this.cameraController != null) {
                            this.cameraController.goBack(this.pageIndex, getPreviewWidth(), getPreviewHeight());
                            this.vibrateOnZero(3);
                        }

                    } else if (!this.isBusy() && this.isInRectWithMargin(this.bounds1Rect, touchX, touchY, false)) {
                        this.isSinglePageZoom = false;
                        if (this.cameraController != null) {
                            this.cameraController.showPage(this.pageIndex - 1, getPreviewWidth(), getPreviewHeight());
                            this.vibrateOnZero(3);
                        }

                    }
                    else if(this.isInRectWithMargin(this.bounds2Rect, touchX, touchY, false))
                    {
                        this.onBounds2Tapped();
                    }
                    else if(!this.isBusy() && this.isInRectWithMargin(this.bounds3Rect, touchX, touchY, false))
                    {
                        this.onBounds3Tapped();
                    }
                    else if (!this.isBusy() && (this.isInRectWithMargin(this.bounds4Rect, touchX, touchY, false)
                    || this.isInRectWithMargin(this.bounds14Rect, touchX, touchY, false))) {
                        if (this.cameraController != null) {
                            this.applyColorDefault(100);
                        }

                    }
                    else if(!this.isBusy() && this.isInRectWithMargin(this.bounds5Rect, touchX, touchY, false))
                    {
                        if (this.cameraController != null) {
                            this.applyColorPlus(101);
                        }

                    }
                    else if(!this.isBusy() && this.isInRectWithMargin(this.bounds6Rect, touchX, touchY, false))
                    {
                        if (this.cameraController != null) {
                            this.applyColorText(104);
                        }

                    }
                    else if(!this.isBusy() && this.isInRectWithMargin(this.bounds7Rect, touchX, touchY, false))
                    {
                        if (this.cameraController != null) {
                            this.applyWhiteBalance(135);
                        }

                    }
                    else if(!this.isBusy() && this.isInRectWithMargin(this.bounds8Rect, touchX, touchY, false))
                    {
                        if (this.cameraController != null) {
                            this.applyGrayScale(102);
                        }

                    }
                    else if(!this.isBusy() && this.isInRectWithMargin(this.bounds9Rect, touchX, touchY, false))
                    {
                        if (this.cameraController != null) {
                            this.applyBlackWhite(103);
                        }
                    }
                    else if(!this.isBusy() && this.isInRectWithMargin(this.bounds15Rect, touchX, touchY, false))
                    {
                        if (this.cameraController != null) {
                            this.cameraController.selectCell(this.selectedCell, false);
                            this.vibrateOnZero(3);
                        }

                    }
                    else if(!this.isBusy() && this.isInRectWithMargin(this.bounds10Rect, touchX, touchY, false))
                    {
                        this.onBounds10Tapped();
                    }
                    else if(!this.isBusy() && this.isInRectWithMargin(this.bounds11Rect, touchX, touchY, false))
                    {
                        this.onBounds11Tapped();
                    }
                    else if(!this.isBusy() && this.isInRectWithMargin(this.bounds12Rect, touchX, touchY, false))
                    {
                        this.applyAutoCapture(false);
                    }
                    else if(!this.isBusy() && this.isInRectWithMargin(this.bounds13Rect, touchX, touchY, false)
                            && this.pendingCount > 1)
                    {
                        this.onBounds13Tapped();
                    }
                    else if(this.annotateMode && this.isInRectWithMargin(this.bounds15Rect, touchX, touchY, false))
                    {
                        if (this.cameraController != null) {
                            this.cameraController.selectCell(this.selectedCell, false);
                            this.vibrateOnZero(3);
                        }
                    }
                    else if(this.isInRectWithMargin(this.bounds16Rect, touchX, touchY, false) )
                    {
                        // && stops at the first dismiss call that returns true, so one tap handles
                        // at most one of these. onBounds16Tapped runs only when all six return
                        // false.
                        if (!this.dismissFirstPopup() && !this.dismissSecondPopup() && !this.dismissThirdPopup()
                                && !this.dismissFourthPopup() && !this.dismissFifthPopup() && !this.dismissSixthPopup() ) {
                            this.onBounds16Tapped();
                        }
                    }
                    else if(!this.isSinglePageZoom && !this.cropActive2 && this.annotateMode
                            && this.isInRectWithMargin(this.bounds22Rect, touchX, touchY, false))
                    {
                        this.onBounds22Tapped();
                    }
                    else if(!this.isSinglePageZoom && this.annotateMode && this.isInRectWithMargin(this.addArrowBounds, touchX, touchY, false))
                    {
                        this.onAddArrowTapped();
                    }
                    else if(!this.isSinglePageZoom && this.annotateMode && this.isInRectWithMargin(this.addImageBounds, touchX, touchY, false)) {
                        this.onAddImageTapped();
                    }
                    else if(!this.isSinglePageZoom && this.annotateMode && this.isInRectWithMargin(this.bounds25Rect, touchX, touchY, false))
                    {
                        this.handleAnnotateCommand(113);
                    }
                    else if(this.annotateMode && this.isInRectWithMargin(this.bounds26Rect, touchX, touchY, false))
                    {
                        this.onBounds26Tapped();
                    }
                    else if(!this.isSinglePageZoom && this.hasActiveText() && this.isInRectWithMargin(this.bounds27Rect, touchX, touchY, false))
                    {
                        this.onBounds27Tapped();
                    }
                    else if(!this.annotateMode && !this.isSinglePageZoom
                            && !this.eraseMode && !this.autoCropPending && !this.cropEditMode && this.isInRectWithMargin(this.bounds28Rect, touchX, touchY, false)) {
                        this.onBounds28Tapped();
                    }
                    else if(!this.isBusy() && this.isInRectWithMargin(this.bounds20Rect, touchX, touchY, false))
                    {
                        this.onBounds20Tapped();
                    }
                    else if(this.annotateMode && this.isInRectWithMargin(this.bounds21Rect, touchX, touchY, false))
                    {
                        this.onBounds21Tapped();
                    }
                    else if(!this.isBusy() && this.isInRectWithMargin(this.bounds19Rect, touchX, touchY, false))
                    {
                        this.prepareForAction();
                        this.handlePageCommand(106);

                    } else if (this.isSinglePageZoom) {
                        this.touchDownX = touchX;
                        this.touchDownY = touchY;
                        // Index 0 is the only pointer on ACTION_DOWN, so this is the pointer that
                        // started the gesture.
                        this.touchIdDown = MotionEventCompat.getPointerId(event, 0);
                        // which quad handle is under the finger
                        if (this.isWithinRadius(this.cornerTopLeft2, touchX, touchY)) {
                            this.quadHandleIndex = 1;
                        } else if (this.isWithinRadius(this.cropPointLeft, touchX, touchY)) {
                            this.quadHandleIndex = 2;
                        } else if (this.isWithinRadius(this.cornerTopRight2, touchX, touchY)) {
                            this.quadHandleIndex = 3;
                        } else if (this.isWithinRadius(this.cropPointMidRight, touchX, touchY)) {
                            this.quadHandleIndex = 4;
                        } else if (this.isWithinRadius(this.cropPointExtra1, touchX, touchY)) {
                            this.quadHandleIndex = 5;
                        } else if (this.isWithinRadius(this.anchorPoint, touchX, touchY)) {
                            this.quadHandleIndex = 6;
                        } else if (this.isWithinRadius(this.cropPointExtra7, touchX, touchY)) {
                            this.quadHandleIndex = 7;
                        } else if (this.isWithinRadius(this.cropPointExtra11, touchX, touchY)) {
                            this.quadHandleIndex = 8;
                        } else {
                            this.quadHandleIndex = 0;
                        }

                    } else if (this.annotateMode) {
                        // Annotate mode: the down point becomes the anchor that move deltas are
                        // measured from.
                        this.anchorX = touchX;
                        this.anchorY = touchY;
                        this.activeIndex = MotionEventCompat.getPointerId(event, 0);
                        this.tapMode = TapModeType.None;
                        // Inserted-image handles are tested corners first, so a corner grab
                        // resizes rather than moves. arrowCount records the choice: 1 move, 2 to 5
                        // top-left, top-right, bottom-left, bottom-right, and 0 nothing.
                        if (this.cropBitmap != null) {
                            if (this.isWithinRadiusAt(this.cropRect2.left, this.cropRect2.top, touchX, touchY)) {
                                this.tapMode = TapModeType.DragImage;
                                this.arrowCount = 2;
                            } else if (this.isWithinRadiusAt(this.cropRect2.right, this.cropRect2.top, touchX, touchY)) {
                                this.tapMode = TapModeType.DragImage;
                                this.arrowCount = 3;
                            } else if (this.isWithinRadiusAt(this.cropRect2.left, this.cropRect2.bottom, touchX, touchY)) {
                                this.tapMode = TapModeType.DragImage;
                                this.arrowCount = 4;
                            } else if (this.isWithinRadiusAt(this.cropRect2.right, this.cropRect2.bottom, touchX, touchY)) {
                                this.tapMode = TapModeType.DragImage;
                                this.arrowCount = 5;
                            } else if (this.cropRect2.contains(touchX, touchY)) {
                                // The grab point is stored relative to the image's top-left. The
                                // move clamp uses it so the image does not jump under the finger.
                                this.cropOffset.x = this.anchorX - this.cropOrigin.x;
                                this.cropOffset.y = this.anchorY - this.cropOrigin.y;
                                this.tapMode = TapModeType.DragImage;
                                this.arrowCount = 1;
                            } else {
                                this.cropOffset.x = 0.0f;
                                this.cropOffset.y = 0.0f;
                                // A tap outside the image while it was selected only deselects it,
                                // and handled stays true so this touch does not start a stroke.
                                // With nothing selected before, the touch may fall through to
                                // drawing.
                                if (this.arrowCount == 0) {
                                    handled = false;
                                }
                                this.arrowCount = 0;
                            }
                        } else {
                            handled = false;
                        }

                        // A new stroke with the current annotation colour and width is appended on
                        // every annotate-mode down, whether or not this touch goes on to draw.
                        this.strokes.add(new PolygonShape(MainActivity.annotationColor, MainActivity.annotationStrokeWidth));
                        // Drawing starts only when no image handle took the touch, no arrow or
                        // text is active, and the tap selects neither an arrow nor a region.
                        // selectArrowAt and selectRegionAt are only called once the earlier
                        // conditions hold.
                        if (!handled && (this.arrows.size() == 0 || !this.hasActiveArrow())
                                && (this.textBoxes.size() == 0 || !this.hasActiveText())
                                && !this.selectArrowAt(touchX, touchY) && !this.selectRegionAt(touchX, touchY)) {
                            this.addPointIfInside(touchX, touchY);
                            this.tapMode = TapModeType.DragPoint;
                        }

                        // An active arrow outranks an active text and overrides the tapMode set
                        // above. A down that misses every part of it deselects it and leaves
                        // tapMode None.
                        if (this.arrows.size() > 0 && this.hasActiveArrow()) {
                            this.tapMode = TapModeType.DragArrow;
                            DrawArrow activeArrow = this.getActiveArrow();
                            if (!activeArrow.hitsBody(touchX, touchY) && !activeArrow.hitsFirstHandle(touchX, touchY)
                                    && !activeArrow.hitsThirdHandle(touchX, touchY) && !activeArrow.hitsSecondHandle(touchX, touchY)
                                    && !activeArrow.hitsFourthHandle(touchX, touchY)) {
                                activeArrow.active = false;
                                this.tapMode = TapModeType.None;
                            }
                        } else if (this.textBoxes.size() > 0 && this.hasActiveText()) {
                            this.tapMode = TapModeType.DragText;
                            RegionShape activeText = this.getActiveText();
                            if (!activeText.hitsBody(touchX, touchY) && !activeText.hitsFirstHandle(touchX, touchY)
                                    && !activeText.hitsSecondHandle(touchX, touchY)) {
                                activeText.active = false;
                                this.tapMode = TapModeType.None;
                            }
                        }
                    }
                    else if (this.autoCropPending) {
                        this.textDragStartX = touchX;
                        this.textDragStartY = touchY;
                        this.touchIdText = MotionEventCompat.getPointerId(event, 0);
                        if (isWithinRadiusAt(this.arrowStyle.outerRect.left, this.arrowStyle.outerRect.top, touchX, touchY)) {
                            this.textHandleIndex = 1;
                        } else if (isWithinRadiusAt(this.arrowStyle.outerRect.right, this.arrowStyle.outerRect.top, touchX, touchY)) {
                            this.textHandleIndex = 2;
                        } else if (isWithinRadiusAt(this.arrowStyle.outerRect.left, this.arrowStyle.outerRect.bottom, touchX, touchY)) {
                            this.textHandleIndex = 3;
                        } else if (isWithinRadiusAt(this.arrowStyle.outerRect.right, this.arrowStyle.outerRect.bottom, touchX, touchY)) {
                            this.textHandleIndex = 4;
                        } else if (this.isInRectWithMargin(this.arrowStyle.outerRect, touchX, touchY, false)) {
                            this.textHandleIndex = 5;
                        } else {
                            this.textHandleIndex = 0;
                        }
                    } else if (this.cropEditMode) {
                        this.cropDragStartX = touchX;
                        this.cropDragStartY = touchY;
                        this.touchIdCrop = MotionEventCompat.getPointerId(event, 0);
                        // Crop grid editing uses the same corner and interior codes. Inside the
                        // grid, a line hit takes code 6 and enables enhancement. Any other touch
                        // clears the line selection and disables it.
                        if (this.isWithinRadiusAt(this.autoCropDetector.gridRect.left, this.autoCropDetector.gridRect.top, touchX, touchY)) {
                            this.cropHandleIndex = 1;
                        } else if (this.isWithinRadiusAt(this.autoCropDetector.gridRect.right, this.autoCropDetector.gridRect.top, touchX, touchY)) {
                            this.cropHandleIndex = 2;
                        } else if (this.isWithinRadiusAt(this.autoCropDetector.gridRect.left, this.autoCropDetector.gridRect.bottom, touchX, touchY)) {
                            this.cropHandleIndex = 3;
                        } else if (this.isWithinRadiusAt(this.autoCropDetector.gridRect.right, this.autoCropDetector.gridRect.bottom, touchX, touchY)) {
                            this.cropHandleIndex = 4;
                        } else if (this.isInRectWithMargin(this.autoCropDetector.gridRect, touchX, touchY, false)) {
                            if (this.autoCropDetector.selectLineAt(touchX, touchY)) {
                                this.cropHandleIndex = 6;
                                this.setEnhanceEnabled(true);
                            } else {
                                this.cropHandleIndex = 5;
                                this.autoCropDetector.clearSelection();
                                this.setEnhanceEnabled(false);
                            }
                        } else {
                            this.cropHandleIndex = 0;
                            this.autoCropDetector.clearSelection();
                            this.setEnhanceEnabled(false);
                        }
                    }
                    else if (this.scaleDetector != null)
                    {
                        this.touchIdPan = MotionEventCompat.getPointerId(event, 0);
                        // panMoved is set on down and cleared on ACTION_UP. The move branch pans
                        // only while it is set.
                        this.panMoved = true;
                        if (!this.hasPendingScale)
                        {
                            this.hasPendingScale = true;
                            this.pendingScale = this.cropScale;
                        }

                        this.panStartX = touchX;
                        this.panStartY = touchY;
                    }

                }
                // Redraw after every down, whatever it hit.
                this.invalidate();
                break;
            // ACTION_UP resets every tracker to -1, so later moves are ignored until a new down.
            // tapMode, arrowCount and the text and crop handle codes are kept, and arrowCount is
            // read by the next annotate-mode down.
            case 1:
                this.panMoved = false;
                this.touchIdPan = -1;
                this.touchIdDown = -1;
                this.quadHandleIndex = 0;
                this.activeIndex = -1;
                this.touchIdText = -1;
                this.touchIdCrop = -1;

                this.invalidate();
                break;
            // ACTION_MOVE: the trackers below are independent, each armed by its own pointer id.
            // Each one computes its delta from its own last position.
            case 2:
                // Annotation drag, following the pointer recorded on the annotate-mode down.
                // activeIndex is -1 after ACTION_UP, so nothing here runs between gestures.
                if (this.activeIndex != -1) {
                    int moveIndex = MotionEventCompat.findPointerIndex(event, this.activeIndex);
                    float moveX = MotionEventCompat.getX(event, moveIndex);
                    float moveY = MotionEventCompat.getY(event, moveIndex);

                    // The finger is clamped to the displayed image rectangle. While the whole
                    // inserted image is being moved (arrowCount 1), the range is shrunk by the
                    // image's size and offset by where it was grabbed, so its edges stay inside
                    // img. Example: img spans x 0..1000, the image is 200 wide and grabbed 50 px
                    // from its left. moveX is then held to 50..850, keeping the image's left
                    // within 0..800.
                    RectF img = this.computeImageRect();
                    float imageW;
                    float imageH;
                    float grabX;
                    float grabY;
                    if (this.cropBitmap != null && this.arrowCount == 1) {
                        imageW = this.cropRect2.width();
                        imageH = this.cropRect2.height();
                        grabX = this.cropOffset.x;
                        grabY = this.cropOffset.y;
                    } else {
                        imageW = 0.0f;
                        imageH = 0.0f;
                        grabX = 0.0f;
                        grabY = 0.0f;
                    }
                    if(moveX < img.left + grabX)
                    {
                        moveX = img.left + grabX;
                    }
                    else if(moveX > img.right - imageW + grabX)
                    {
                        moveX = img.right - imageW + grabX;
                    }
                    if(moveY < img.top + grabY)
                    {
                        moveY = img.top + grabY;
                    }
                    else if(moveY > img.bottom - imageH + grabY)
                    {
                        moveY = img.bottom - imageH + grabY;
                    }
                    // Deltas are taken from the previous accepted position, not from the down
                    // point. anchorX/Y advance each time a step is applied, so movement is applied
                    // incrementally.
                    float deltaX = moveX - this.anchorX;
                    float deltaY = moveY - this.anchorY;

                    if (deltaX != 0.0f || deltaY != 0.0f && moveX <= img.right && moveX >= img.left && moveY >= img.top && moveY <= img.bottom) {
                        this.anchorX = moveX;
                        this.anchorY = moveY;
                        // Priority is active arrow, then active text, then the inserted image,
                        // then freehand drawing. For arrows and text, handles are hit-tested at
                        // the new position before the body, so a handle wins where they overlap.
                        if (this.hasActiveArrow()) {
                            DrawArrow activeArrow = this.getActiveArrow();
                            if (activeArrow != null) {
                                if (activeArrow.hitsFirstHandle(moveX, moveY)) {
                                    activeArrow.dragFirstHandle(deltaX, deltaY, img);
                                    this.invalidate();
                                } else if (activeArrow.hitsThirdHandle(moveX, moveY)) {
                                    activeArrow.dragThirdHandle(deltaX, deltaY, img);
                                    this.invalidate();
                                } else if (activeArrow.hitsSecondHandle(moveX, moveY)) {
                                    activeArrow.dragSecondHandle(deltaX, deltaY, img);
                                    this.invalidate();
                                } else if (activeArrow.hitsFourthHandle(moveX, moveY)) {
                                    activeArrow.dragFourthHandle(deltaX, deltaY, img);
                                    this.invalidate();
                                } else if (activeArrow.hitsBody(moveX, moveY)) {
                                    this.moveActiveArrow(deltaX, deltaY, img);
                                    this.invalidate();
                                }
                            }
                        } else if (this.hasActiveText()) {
                            RegionShape activeText = this.getActiveText();
                            if (activeText != null) {
                                if (activeText.hitsFirstHandle(moveX, moveY)) {
                                    activeText.dragFirstHandle(deltaX, deltaY, img);
                                    this.invalidate();
                                } else if (activeText.hitsSecondHandle(moveX, moveY)) {
                                    activeText.dragSecondHandle(deltaX, deltaY, img);
                                    this.invalidate();
                                } else if (activeText.hitsBody(moveX, moveY)) {
                                    this.moveActiveText(deltaX, deltaY, img);
                                    this.invalidate();
                                }
                            }
                        } else if (this.cropBitmap != null && this.arrowCount > 0) {
                            // arrowCount 1 moves the image. Values 2 to 5 resize from the
                            // top-left, top-right, bottom-left and bottom-right corners while the
                            // opposite corner stays fixed.
                            switch (this.arrowCount) {
                                case 1:
                                    this.cropOrigin.x += deltaX;
                                    this.cropOrigin.y += deltaY;
                                    this.cropRect2.left += deltaX;
                                    this.cropRect2.right += deltaX;
                                    this.cropRect2.top += deltaY;
                                    this.cropRect2.bottom += deltaY;
                                    break;
                                case 2: {
                                    // Growth uses the larger delta component and is negated when
                                    // either component points inward for this corner. For the
                                    // top-left corner, deltaX -4 and deltaY -3 give +4 (grow),
                                    // while deltaX -4 and deltaY 3 give -4 (shrink).
                                    float grow = Math.max(Math.abs(deltaX), Math.abs(deltaY));
                                    if (deltaX > 0.0f || deltaY > 0.0f) {
                                        grow *= -1.0f;
                                    }

                                    // The new width and height are always the bitmap size times
                                    // cropScale2, so the bitmap's aspect ratio is kept even though
                                    // both sides were given the same growth.
                                    this.cropScale2 = this.fitScale(this.cropRect2.width() + grow, this.cropRect2.height() + grow, this.cropBitmap.getWidth(), this.cropBitmap.getHeight());
                                    float newW = this.cropBitmap.getWidth() * this.cropScale2;
                                    float newH = this.cropBitmap.getHeight() * this.cropScale2;
                                    // The resize applies only if both sides stay above twice
                                    // handleSize3 (12 px by default) and within the image
                                    // rectangle. Otherwise the rectangle is unchanged for this
                                    // step.
                                    if (newW > handleSize3 * 2 && newW <= img.width() && newH > handleSize3 * 2 && newH <= img.height()) {
                                        this.cropRect2.left = this.cropRect2.right - newW;
                                        this.cropRect2.top = this.cropRect2.bottom - newH;
                                        // A resize that pushes past the image rectangle is
                                        // corrected by sliding the whole rectangle back inside,
                                        // keeping the new size. cropOrigin is then resynced to the
                                        // top-left so a later move starts from it.
                                        if (this.cropRect2.left < img.left) {
                                            float shift = img.left - this.cropRect2.left;
                                            this.cropRect2.left += shift;
                                            this.cropRect2.right += shift;
                                        }

                                        if (this.cropRect2.top < img.top) {
                                            float shift = img.top - this.cropRect2.top;
                                            this.cropRect2.top += shift;
                                            this.cropRect2.bottom += shift;
                                        }

                                        this.cropOrigin.x = this.cropRect2.left;
                                        this.cropOrigin.y = this.cropRect2.top;
                                    }
                                    break;
                                }
                                case 3: {
                                    float grow = Math.max(Math.abs(deltaX), Math.abs(deltaY));
                                    if (deltaX < 0.0f || deltaY > 0.0f) {
                                        grow *= -1.0f;
                                    }

                                    this.cropScale2 = this.fitScale(this.cropRect2.width() + grow, this.cropRect2.height() + grow, this.cropBitmap.getWidth(), this.cropBitmap.getHeight());
                                    float newW = this.cropBitmap.getWidth() * this.cropScale2;
                                    float newH = this.cropBitmap.getHeight() * this.cropScale2;
                                    if (newW > handleSize3 * 2 && newW <= img.width() && newH > handleSize3 * 2 && newH <= img.height()) {
                                        this.cropRect2.right = this.cropRect2.left + newW;
                                        this.cropRect2.top = this.cropRect2.bottom - newH;
                                        if (this.cropRect2.right > img.right) {
                                            float shift = this.cropRect2.right - img.right;
                                            this.cropRect2.left -= shift;
                                            this.cropRect2.right -= shift;
                                        }

                                        if (this.cropRect2.top < img.top) {
                                            float shift = img.top - this.cropRect2.top;
                                            this.cropRect2.top += shift;
                                            this.cropRect2.bottom += shift;
                                        }

                                        this.cropOrigin.x = this.cropRect2.left;
                                        this.cropOrigin.y = this.cropRect2.top;
                                    }
                                    break;
                                }
                                case 4: {
                                    float grow = Math.max(Math.abs(deltaX), Math.abs(deltaY));
                                    if (deltaX > 0.0f || deltaY < 0.0f) {
                                        grow *= -1.0f;
                                    }

                                    this.cropScale2 = this.fitScale(this.cropRect2.width() + grow, this.cropRect2.height() + grow, this.cropBitmap.getWidth(), this.cropBitmap.getHeight());
                                    float newW = this.cropBitmap.getWidth() * this.cropScale2;
                                    float newH = this.cropBitmap.getHeight() * this.cropScale2;
                                    if (newW > handleSize3 * 2 && newW <= img.width() && newH > handleSize3 * 2 && newH <= img.height()) {
                                        this.cropRect2.left = this.cropRect2.right - newW;
                                        this.cropRect2.bottom = this.cropRect2.top + newH;
                                        if (this.cropRect2.left < img.left) {
                                            float shift = img.left - this.cropRect2.left;
                                            this.cropRect2.left += shift;
                                            this.cropRect2.right += shift;
                                        }

                                        if (this.cropRect2.bottom > img.bottom) {
                                            float shift = this.cropRect2.bottom - img.bottom;
                                            this.cropRect2.top -= shift;
                                            this.cropRect2.bottom -= shift;
                                        }

                                        this.cropOrigin.x = this.cropRect2.left;
                                        this.cropOrigin.y = this.cropRect2.top;
                                    }
                                    break;
                                }
                                case 5: {
                                    float grow = Math.max(Math.abs(deltaX), Math.abs(deltaY));
                                    if (deltaX < 0.0f || deltaY < 0.0f) {
                                        grow *= -1.0f;
                                    }

                                    // The bottom-right corner checks the requested size before
                                    // fitting, while the other three corners check the fitted
                                    // size.
                                    float requiredW = this.cropRect2.width() + grow;
                                    float requiredH = this.cropRect2.height() + grow;
                                    if (requiredW > handleSize3 * 2 && requiredW <= img.width() && requiredH > handleSize3 * 2 && requiredH <= img.height()) {
                                        this.cropScale2 = this.fitScale(requiredW, requiredH, this.cropBitmap.getWidth(), this.cropBitmap.getHeight());
                                        float newW = this.cropBitmap.getWidth() * this.cropScale2;
                                        float newH = this.cropBitmap.getHeight() * this.cropScale2;
                                        this.cropRect2.right = this.cropRect2.left + newW;
                                        this.cropRect2.bottom = this.cropRect2.top + newH;
                                        if (this.cropRect2.right > img.right) {
                                            float shift = this.cropRect2.right - img.right;
                                            this.cropRect2.left -= shift;
                                            this.cropRect2.right -= shift;
                                        }

                                        if (this.cropRect2.bottom > img.bottom) {
                                            float shift = this.cropRect2.bottom - img.bottom;
                                            this.cropRect2.top -= shift;
                                            this.cropRect2.bottom -= shift;
                                        }

                                        this.cropOrigin.x = this.cropRect2.left;
                                        this.cropOrigin.y = this.cropRect2.top;
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }

                            this.invalidate();
                        } else if (this.tapMode == TapModeType.DragPoint) {
                            // Historical samples batched into this move event are replayed first,
                            // so a fast stroke keeps its intermediate points. Only the final point
                            // decides whether to redraw.
                            int historySize = event.getHistorySize();

                            for (int historyIndex = 0; historyIndex < historySize; ++historyIndex) {
                                this.addPointIfInside(event.getHistoricalX(historyIndex), event.getHistoricalY(historyIndex));
                            }

                            if (this.addPointIfInside(moveX, moveY)) {
                                this.invalidate();
                            }
                        }
                    }
                }

                // Single-page-zoom quad editing. Handles 1, 3, 6 and 8 are the corners
                // cornerTopLeft2, cornerTopRight2, anchorPoint and cropPointExtra11. Their bound
                // checks use the left/top, right/top, left/bottom and right/bottom of
                // cropBoundsInView. Handles 2, 4, 5 and 7 are the midpoints of the top, left,
                // right and bottom edges (cropPointLeft, cropPointMidRight, cropPointExtra1,
                // cropPointExtra7).
                if (this.touchIdDown != -1) {
                    int moveIndex = MotionEventCompat.findPointerIndex(event, this.touchIdDown);
                    float moveX = MotionEventCompat.getX(event, moveIndex);
                    float moveY = MotionEventCompat.getY(event, moveIndex);
                    float deltaX = moveX - this.touchDownX;
                    float deltaY = moveY - this.touchDownY;
                    // Minimum distance kept between opposite corners: four times handleSize3,
                    // which is 24 px with the default of 6.
                    int minSpan = handleSize3 * 4;
                    switch (this.quadHandleIndex) {
                        case 1: {
                            // A corner move is dropped whole if either coordinate would leave
                            // cropBoundsInView. Once accepted, the corner is pulled back so it
                            // stays at least minSpan left of both right-hand corners and above
                            // anchorPoint. Example: with cornerTopRight2.x at 300 and minSpan 24,
                            // dragging this corner's x to 290 snaps it to 276.
                            if (this.cornerTopLeft2.x + deltaX < this.cropBoundsInView.left || this.cornerTopLeft2.y + deltaY < this.cropBoundsInView.top) {
                                break;
                            }

                            this.cornerTopLeft2.x += deltaX;
                            this.cornerTopLeft2.y += deltaY;
                            float span = minSpan;
                            if (this.cornerTopLeft2.x + span > this.cornerTopRight2.x) {
                                this.cornerTopLeft2.x = this.cornerTopRight2.x - span;
                            }

                            if (this.cornerTopLeft2.x + span > this.cropPointExtra11.x) {
                                this.cornerTopLeft2.x = this.cropPointExtra11.x - span;
                            }

                            if (this.cornerTopLeft2.y + span > this.anchorPoint.y) {
                                this.cornerTopLeft2.y = this.anchorPoint.y - span;
                            }

                            // Only the two edge midpoints touching this corner are recomputed. The
                            // setPoint calls then refresh the pair of points kept for each of the
                            // four half-edges that end at this corner.
                            this.cropPointLeft.x = (this.cornerTopLeft2.x + this.cornerTopRight2.x) / 2.0f;
                            this.cropPointLeft.y = (this.cornerTopLeft2.y + this.cornerTopRight2.y) / 2.0f;
                            this.cropPointMidRight.x = (this.cornerTopLeft2.x + this.anchorPoint.x) / 2.0f;
                            this.cropPointMidRight.y = (this.cornerTopLeft2.y + this.anchorPoint.y) / 2.0f;
                            float handlePoint = handleSize3;
                            this.setPoint(this.cornerTopLeft2, this.cropPointLeft, this.cropPointTop, this.cropPointRight, handlePoint);
                            this.setPoint(this.cropPointLeft, this.cornerTopRight2, this.cropPointBottomLeft, this.cropPointBottomRight, handlePoint);
                            this.setPoint(this.cornerTopLeft2, this.cropPointMidRight, this.cropPointTopRight, this.cropPointMidTop, handlePoint);
                            this.setPoint(this.cropPointMidRight, this.anchorPoint, this.cropPointMidBottom, this.cropPointMidLeft, handlePoint);
                            break;
                        }
                        case 2:
                            // An edge handle moves itself and both its corners on one axis only.
                            // The step is dropped if any of the three would cross the top of
                            // cropBoundsInView. Afterwards only the midpoints of the two side
                            // edges need recomputing.
                            if (this.cropPointLeft.y + deltaY < this.cropBoundsInView.top || this.cornerTopLeft2.y + deltaY < this.cropBoundsInView.top || this.cornerTopRight2.y + deltaY < this.cropBoundsInView.top) {
                                break;
                            }

                            this.cropPointLeft.y += deltaY;
                            this.cornerTopLeft2.y += deltaY;
                            this.cornerTopRight2.y += deltaY;
                            this.cropPointMidRight.x = (this.cornerTopLeft2.x + this.anchorPoint.x) / 2.0f;
                            this.cropPointMidRight.y = (this.cornerTopLeft2.y + this.anchorPoint.y) / 2.0f;
                            this.cropPointExtra1.x = (this.cornerTopRight2.x + this.cropPointExtra11.x) / 2.0f;
                            this.cropPointExtra1.y = (this.cornerTopRight2.y + this.cropPointExtra11.y) / 2.0f;
                            break;
                        case 3: {
                            if (this.cornerTopRight2.x + deltaX > this.cropBoundsInView.right || this.cornerTopRight2.y + deltaY < this.cropBoundsInView.top) {
                                break;
                            }

                            this.cornerTopRight2.x += deltaX;
                            this.cornerTopRight2.y += deltaY;
                            float span = minSpan;
                            if (this.cornerTopLeft2.x + span > this.cornerTopRight2.x) {
                                this.cornerTopRight2.x = this.cornerTopLeft2.x + span;
                            }

                            if (this.cornerTopRight2.y + span > this.cropPointExtra11.y) {
                                this.cornerTopRight2.y = this.cropPointExtra11.y - span;
                            }

                            this.cropPointLeft.x = (this.cornerTopLeft2.x + this.cornerTopRight2.x) / 2.0f;
                            this.cropPointLeft.y = (this.cornerTopLeft2.y + this.cornerTopRight2.y) / 2.0f;
                            this.cropPointExtra1.x = (this.cornerTopRight2.x + this.cropPointExtra11.x) / 2.0f;
                            this.cropPointExtra1.y = (this.cornerTopRight2.y + this.cropPointExtra11.y) / 2.0f;
                            float handlePoint = handleSize3;
                            this.setPoint(this.cornerTopLeft2, this.cropPointLeft, this.cropPointTop, this.cropPointRight, handlePoint);
                            this.setPoint(this.cropPointLeft, this.cornerTopRight2, this.cropPointBottomLeft, this.cropPointBottomRight, handlePoint);
                            this.setPoint(this.cornerTopRight2, this.cropPointExtra1, this.cropPointExtra2, this.cropPointExtra3, handlePoint);
                            this.setPoint(this.cropPointExtra1, this.cropPointExtra11, this.cropPointExtra5, this.cropPointExtra6, handlePoint);
                            break;
                        }
                        case 4: {
                            // Left-edge handle, moving both left corners horizontally. It is
                            // refused if any of the three points would pass cropBoundsInView.left,
                            // or if either left corner would come within minSpan of either right
                            // corner.
                            if (this.cropPointMidRight.x + deltaX < this.cropBoundsInView.left || this.cornerTopLeft2.x + deltaX < this.cropBoundsInView.left || this.anchorPoint.x + deltaX < this.cropBoundsInView.left) {
                                break;
                            }

                            float span = minSpan;
                            if (this.cornerTopLeft2.x + span + deltaX > this.cornerTopRight2.x || this.cornerTopLeft2.x + span + deltaX > this.cropPointExtra11.x
                                    || this.anchorPoint.x + span + deltaX > this.cornerTopRight2.x || this.anchorPoint.x + span + deltaX > this.cropPointExtra11.x) {
                                break;
                            }

                            this.cropPointMidRight.x += deltaX;
                            this.cornerTopLeft2.x += deltaX;
                            this.anchorPoint.x += deltaX;
                            this.cropPointLeft.x = (this.cornerTopLeft2.x + this.cornerTopRight2.x) / 2.0f;
                            this.cropPointLeft.y = (this.cornerTopLeft2.y + this.cornerTopRight2.y) / 2.0f;
                            this.cropPointExtra7.x = (this.anchorPoint.x + this.cropPointExtra11.x) / 2.0f;
                            this.cropPointExtra7.y = (this.anchorPoint.y + this.cropPointExtra11.y) / 2.0f;
                            break;
                        }
                        case 5: {
                            // Right-edge handle, moving both right corners horizontally. It is
                            // refused if any of the three points would pass
                            // cropBoundsInView.right.
                            if (this.cropPointExtra1.x + deltaX > this.cropBoundsInView.right || this.cornerTopRight2.x + deltaX > this.cropBoundsInView.right || this.cropPointExtra11.x + deltaX > this.cropBoundsInView.right) {
                                break;
                            }

                            float span = minSpan;
                            if (this.cornerTopLeft2.x + span + deltaX > this.cornerTopRight2.x || this.cornerTopLeft2.x + span + deltaX > this.cropPointExtra11.x
                                    || this.anchorPoint.x + span + deltaX > this.cornerTopRight2.x || this.anchorPoint.x + span + deltaX > this.cropPointExtra11.x) {
                                break;
                            }

                            this.cropPointExtra1.x += deltaX;
                            this.cornerTopRight2.x += deltaX;
                            this.cropPointExtra11.x += deltaX;
                            this.cropPointLeft.x = (this.cornerTopLeft2.x + this.cornerTopRight2.x) / 2.0f;
                            this.cropPointLeft.y = (this.cornerTopLeft2.y + this.cornerTopRight2.y) / 2.0f;
                            this.cropPointExtra7.x = (this.anchorPoint.x + this.cropPointExtra11.x) / 2.0f;
                            this.cropPointExtra7.y = (this.anchorPoint.y + this.cropPointExtra11.y) / 2.0f;
                            break;
                        }
                        case 6: {
                            // Bottom-left corner. It is refused outside the left or bottom bound.
                            // It is then clamped to stay minSpan left of both right corners and
                            // minSpan below cornerTopLeft2.
                            if (this.anchorPoint.x + deltaX < this.cropBoundsInView.left || this.anchorPoint.y + deltaY > this.cropBoundsInView.bottom) {
                                break;
                            }

                            this.anchorPoint.x += deltaX;
                            this.anchorPoint.y += deltaY;
                            float span = minSpan;
                            if (this.anchorPoint.x + span > this.cornerTopRight2.x) {
                                this.anchorPoint.x = this.cornerTopRight2.x - span;
                            }

                            if (this.anchorPoint.x + span > this.cropPointExtra11.x) {
                                this.anchorPoint.x = this.cropPointExtra11.x - span;
                            }

                            if (this.cornerTopLeft2.y + span > this.anchorPoint.y) {
                                this.anchorPoint.y = this.cornerTopLeft2.y + span;
                            }

                            this.cropPointExtra7.x = (this.anchorPoint.x + this.cropPointExtra11.x) / 2.0f;
                            this.cropPointExtra7.y = (this.anchorPoint.y + this.cropPointExtra11.y) / 2.0f;
                            this.cropPointMidRight.x = (this.cornerTopLeft2.x + this.anchorPoint.x) / 2.0f;
                            this.cropPointMidRight.y = (this.cornerTopLeft2.y + this.anchorPoint.y) / 2.0f;
                            float handlePoint = handleSize3;
                            this.setPoint(this.anchorPoint, this.cropPointExtra7, this.cropPointExtra8, this.cropPointExtra9, handlePoint);
                            this.setPoint(this.cropPointExtra7, this.cropPointExtra11, this.cropPointExtra10, this.cropPointExtra12, handlePoint);
                            this.setPoint(this.cornerTopLeft2, this.cropPointMidRight, this.cropPointTopRight, this.cropPointMidTop, handlePoint);
                            this.setPoint(this.cropPointMidRight, this.anchorPoint, this.cropPointMidBottom, this.cropPointMidLeft, handlePoint);
                            break;
                        }
                        case 7:
                            // Bottom-edge handle. It is refused if any of the three points would
                            // pass cropBoundsInView.bottom.
                            if (this.cropPointExtra7.y + deltaY > this.cropBoundsInView.bottom || this.anchorPoint.y + deltaY > this.cropBoundsInView.bottom || this.cropPointExtra11.y + deltaY > this.cropBoundsInView.bottom) {
                                break;
                            }

                            this.cropPointExtra7.y += deltaY;
                            this.anchorPoint.y += deltaY;
                            this.cropPointExtra11.y += deltaY;
                            this.cropPointMidRight.x = (this.cornerTopLeft2.x + this.anchorPoint.x) / 2.0f;
                            this.cropPointMidRight.y = (this.cornerTopLeft2.y + this.anchorPoint.y) / 2.0f;
                            this.cropPointExtra1.x = (this.cornerTopRight2.x + this.cropPointExtra11.x) / 2.0f;
                            this.cropPointExtra1.y = (this.cornerTopRight2.y + this.cropPointExtra11.y) / 2.0f;
                            break;
                        case 8: {
                            // Bottom-right corner. It is refused outside the right or bottom
                            // bound, then clamped to stay minSpan right of both left corners.
                            if (this.cropPointExtra11.x + deltaX > this.cropBoundsInView.right || this.cropPointExtra11.y + deltaY > this.cropBoundsInView.bottom) {
                                break;
                            }

                            this.cropPointExtra11.x += deltaX;
                            this.cropPointExtra11.y += deltaY;
                            float span = minSpan;
                            if (this.cornerTopLeft2.x + span > this.cropPointExtra11.x) {
                                this.cropPointExtra11.x = this.cornerTopLeft2.x + span;
                            }

                            if (this.anchorPoint.x + span > this.cropPointExtra11.x) {
                                this.cropPointExtra11.x = this.anchorPoint.x + span;
                            }

                            this.cropPointExtra7.x = (this.anchorPoint.x + this.cropPointExtra11.x) / 2.0f;
                            this.cropPointExtra7.y = (this.anchorPoint.y + this.cropPointExtra11.y) / 2.0f;
                            this.cropPointExtra1.x = (this.cornerTopRight2.x + this.cropPointExtra11.x) / 2.0f;
                            this.cropPointExtra1.y = (this.cornerTopRight2.y + this.cropPointExtra11.y) / 2.0f;
                            float handlePoint = handleSize3;
                            this.setPoint(this.anchorPoint, this.cropPointExtra7, this.cropPointExtra8, this.cropPointExtra9, handlePoint);
                            this.setPoint(this.cropPointExtra7, this.cropPointExtra11, this.cropPointExtra10, this.cropPointExtra12, handlePoint);
                            this.setPoint(this.cornerTopRight2, this.cropPointExtra1, this.cropPointExtra2, this.cropPointExtra3, handlePoint);
                            this.setPoint(this.cropPointExtra1, this.cropPointExtra11, this.cropPointExtra5, this.cropPointExtra6, handlePoint);
                            break;
                        }
                        default:
                            break;
                    }

                    this.invalidate();
                    // touchDownX/Y move to the finger after every move, even when the switch
                    // dropped the step with break. A blocked step is therefore discarded rather
                    // than saved up, and the handle picks up from wherever the finger is once
                    // movement is legal again.
                    this.touchDownX = moveX;
                    this.touchDownY = moveY;
                }

                // Auto-crop rectangle drag. Each side moves only if canMoveSide allows, so a
                // corner can follow the finger on one axis while blocked on the other. Code 5
                // pushes all four sides by the same delta, which translates the rectangle when
                // nothing is blocked.
                if (this.touchIdText != -1) {
                    int moveIndex = MotionEventCompat.findPointerIndex(event, this.touchIdText);
                    float moveX = MotionEventCompat.getX(event, moveIndex);
                    float moveY = MotionEventCompat.getY(event, moveIndex);
                    this.computeImageRect();
                    float deltaX = moveX - this.textDragStartX;
                    float deltaY = moveY - this.textDragStartY;
                    int edgeSize = handleSize3;
                    switch (this.textHandleIndex) {
                        case 1:
                            if (this.arrowStyle.canMoveSide(SideType.left, deltaX)) {
                                this.arrowStyle.moveSide(SideType.left, deltaX);
                            }
                            if (this.arrowStyle.canMoveSide(SideType.top, deltaY)) {
                                this.arrowStyle.moveSide(SideType.top, deltaY);
                            }
                            break;
                        case 2:
                            if (this.arrowStyle.canMoveSide(SideType.right, deltaX)) {
                                this.arrowStyle.moveSide(SideType.right, deltaX);
                            }
                            if (this.arrowStyle.canMoveSide(SideType.top, deltaY)) {
                                this.arrowStyle.moveSide(SideType.top, deltaY);
                            }
                            break;
                        case 3:
                            if (this.arrowStyle.canMoveSide(SideType.left, deltaX)) {
                                this.arrowStyle.moveSide(SideType.left, deltaX);
                            }
                            if (this.arrowStyle.canMoveSide(SideType.bottom, deltaY)) {
                                this.arrowStyle.moveSide(SideType.bottom, deltaY);
                            }
                            break;
                        case 4:
                            if (this.arrowStyle.canMoveSide(SideType.right, deltaX)) {
                                this.arrowStyle.moveSide(SideType.right, deltaX);
                            }
                            if (this.arrowStyle.canMoveSide(SideType.bottom, deltaY)) {
                                this.arrowStyle.moveSide(SideType.bottom, deltaY);
                            }
                            break;
                        case 5:
                            if (this.arrowStyle.canMoveSide(SideType.left, deltaX)) {
                                this.arrowStyle.moveSide(SideType.left, deltaX);
                            }
                            if (this.arrowStyle.canMoveSide(SideType.right, deltaX)) {
                                this.arrowStyle.moveSide(SideType.right, deltaX);
                            }
                            if (this.arrowStyle.canMoveSide(SideType.top, deltaY)) {
                                this.arrowStyle.moveSide(SideType.top, deltaY);
                            }
                            if (this.arrowStyle.canMoveSide(SideType.bottom, deltaY)) {
                                this.arrowStyle.moveSide(SideType.bottom, deltaY);
                            }
                            break;
                        default:
                            break;
                    }

                    this.invalidate();
                    this.textDragStartX = moveX;
                    this.textDragStartY = moveY;
                }

                // Crop grid drag, following the same side rules as the auto-crop rectangle.
                if (this.touchIdCrop != -1) {
                    int moveIndex = MotionEventCompat.findPointerIndex(event, this.touchIdCrop);
                    float moveX = MotionEventCompat.getX(event, moveIndex);
                    float moveY = MotionEventCompat.getY(event, moveIndex);
                    this.computeImageRect();
                    float deltaX = moveX - this.cropDragStartX;
                    float deltaY = moveY - this.cropDragStartY;
                    int edgeSize = handleSize3;
                    switch (this.cropHandleIndex) {
                        case 1:
                            if (this.autoCropDetector.canMoveSide(SideType.left, deltaX)) {
                                this.autoCropDetector.moveSide(SideType.left, deltaX);
                            }
                            if (this.autoCropDetector.canMoveSide(SideType.top, deltaY)) {
                                this.autoCropDetector.moveSide(SideType.top, deltaY);
                            }
                            break;
                        case 2:
                            if (this.autoCropDetector.canMoveSide(SideType.right, deltaX)) {
                                this.autoCropDetector.moveSide(SideType.right, deltaX);
                            }
                            if (this.autoCropDetector.canMoveSide(SideType.top, deltaY)) {
                                this.autoCropDetector.moveSide(SideType.top, deltaY);
                            }
                            break;
                        case 3:
                            if (this.autoCropDetector.canMoveSide(SideType.left, deltaX)) {
                                this.autoCropDetector.moveSide(SideType.left, deltaX);
                            }
                            if (this.autoCropDetector.canMoveSide(SideType.bottom, deltaY)) {
                                this.autoCropDetector.moveSide(SideType.bottom, deltaY);
                            }
                            break;
                        case 4:
                            if (this.autoCropDetector.canMoveSide(SideType.right, deltaX)) {
                                this.autoCropDetector.moveSide(SideType.right, deltaX);
                            }
                            if (this.autoCropDetector.canMoveSide(SideType.bottom, deltaY)) {
                                this.autoCropDetector.moveSide(SideType.bottom, deltaY);
                            }
                            break;
                        case 5:
                            boolean leftMoved = false;
                            boolean topMoved = false;
                            if (this.autoCropDetector.canMoveSide(SideType.left, deltaX)) {
                                this.autoCropDetector.moveSide(SideType.left, deltaX);
                                leftMoved = true;
                            }
                            if (this.autoCropDetector.canMoveSide(SideType.right, deltaX)) {
                                this.autoCropDetector.moveSide(SideType.right, deltaX);
                                leftMoved = true;
                            }
                            if (this.autoCropDetector.canMoveSide(SideType.top, deltaY)) {
                                this.autoCropDetector.moveSide(SideType.top, deltaY);
                                topMoved = true;
                            }
                            if (this.autoCropDetector.canMoveSide(SideType.bottom, deltaY)) {
                                this.autoCropDetector.moveSide(SideType.bottom, deltaY);
                                topMoved = true;
                            }
                            // leftMoved and topMoved are set when either side on that axis moved.
                            // The inner lines then shift by the same delta so they stay with the
                            // grid.
                            if (leftMoved) {
                                this.autoCropDetector.shiftLines(SideType.left, deltaX);
                            }
                            if (topMoved) {
                                this.autoCropDetector.shiftLines(SideType.top, deltaY);
                            }
                            break;
                        // Code 6 drags only the line selected on down.
                        case 6:
                            this.autoCropDetector.moveSelectedLine(deltaX, deltaY);
                            break;
                        default:
                            break;
                    }

                    this.invalidate();
                    this.cropDragStartX = moveX;
                    this.cropDragStartY = moveY;
                }

                // Pan offsets accumulate per step. They also shift the screen-to-pixel mapping
                // used by colour picking.
                if (this.panMoved && this.touchIdPan != -1) {
                    int moveIndex = MotionEventCompat.findPointerIndex(event, this.touchIdPan);
                    float moveX = MotionEventCompat.getX(event, moveIndex);
                    float moveY = MotionEventCompat.getY(event, moveIndex);

                    float deltaX = moveX - this.panStartX;
                    float deltaY = moveY - this.panStartY;
                    int verticalDirection = deltaY > 10.0f ? 1 : deltaY == 10.0f ? 0 : -1;

                    this.offsetX += deltaX;
                    this.offsetY += deltaY;
                    this.panStartX = moveX;
                    this.panStartY = moveY;
                    // handled is always true on a move event, so panDragging becomes true exactly
                    // when this step moved more than 10 px on either axis.
                    this.panDragging = !(Math.abs(deltaX) > 10.0f) && !(Math.abs(deltaY) > 10.0f) ? false : handled;
                    this.invalidate();
                }
                break;
            default:
                break;
        }
    }


}
