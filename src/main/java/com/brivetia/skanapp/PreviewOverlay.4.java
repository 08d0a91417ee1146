package com.brivetia.skanapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.SeekBar;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An overlay view that turns flings into page requests and enhance-slider moves into preview
 * requests on the camera controller, and holds the touch, crop and annotation state used while
 * drawing.
 */
public class PreviewOverlay extends View {

    // ===== CONSTANTS =====
    private static final String MIC_BOTTOM_L_TAG = "MicBottomL";

    /**
     * This may be null. Every call shown checks it first, and a fling without it is reported as
     * unhandled.
     */
    private CameraController cameraController;
    private int handleSize = 36;
    private final int cornerRadius = 300;
    private final int cornerInset = 20;
    private int activeColor = 0xFFFFFFFF;
    private int activeFrameColor = 0xFF000000;
    private boolean disabled = false;
    private boolean dirty2 = false;
    private boolean handleDragged = false;
    private volatile boolean renderBusy = false;
    private boolean initialized = false;
    private int handleSize2 = 1;
    private int borderWidth = 1;

    private int skyBlueColor = 0xFF00BBFF;
    private int greenColor = 0xFF00FF00;
    private int lightGrayColor = 0xFFD2D2D2;
    private int darkGreenColor = 0xFF11A462;
    private int yellowColor = 0xFFFCCD47;
    private int blueColor = 0xFF4185FB;
    private ColorFilter colorFilter = null;
    private boolean arrowMode = false;
    private boolean cropPending = false;

    private Rect fileRect = new Rect();
    private Rect fileRect2 = new Rect();
    private Rect cropRect = new Rect();
    private Rect bounds0Rect = new Rect();
    private Rect bounds1Rect = new Rect();
    private Rect filterRect = new Rect();
    private Rect bounds3Rect = new Rect();
    private Rect bounds4Rect = new Rect();
    private Rect handRect = new Rect();
    private Rect bounds6Rect = new Rect();
    private Rect bounds7Rect = new Rect();
    private Rect bounds8Rect = new Rect();
    private Rect bounds9Rect = new Rect();
    private Rect bounds10Rect = new Rect();
    private Rect bounds11Rect = new Rect();
    private Rect bounds12Rect = new Rect();
    private Rect bounds13Rect = new Rect();
    private Rect bounds14Rect = new Rect();
    private Rect bounds15Rect = new Rect();
    private Rect bounds16Rect = new Rect();
    private Rect backRect = new Rect();
    private Rect bounds18Rect = new Rect();
    private Rect bounds19Rect = new Rect();
    private Rect bounds20Rect = new Rect();
    private Rect bounds21Rect = new Rect();
    private Rect bounds22Rect = new Rect();
    private Rect addArrowBounds = new Rect();
    private Rect textRect = new Rect();
    private Rect navLeftRect = new Rect();
    private Rect navRightRect = new Rect();
    private Rect moreRect = new Rect();
    private Rect rotateRect = new Rect();
    private Rect cropConfirmRect = new Rect();
    private Rect submitMoreRect = new Rect();
    private Rect moreBounds = new Rect();
    private Rect cropBounds2 = new Rect();
    private Rect closeRect = new Rect();
    private Rect toolbarRect = new Rect();
    private boolean panelShown = false;
    private Rect statusRect = new Rect();
    private Rect labelRect = new Rect();
    private Rect iconRect = new Rect();
    private Rect badgeRect = new Rect();
    private Rect hintRect = new Rect();
    private Rect frameRect = new Rect();

    private AutoModeType autoCaptureMode = AutoModeType.Disabled;
    private AutoModeType autoSubmitMode = AutoModeType.Disabled;
    private AutoModeType autoMicMode = AutoModeType.Disabled;
    private boolean cropActive = true;
    private boolean guidesVisible = true;
    private boolean autoCaptureActive = false;
    private RectF drawRectF = new RectF();
    private int autoCaptureDelay = 0;
    private float focusX = -1f;
    private float focusY = -1f;
    private int crosshairRadius = 0;
    private int crosshairDotRadius = 0;
    private int rotation = 0;
    private boolean isFocusLocked = false;
    private MidCropType midCropSide = MidCropType.NotSet;
    private Bitmap cachedBitmap = null;
    private int previewRotation = 0;
    private Object bitmapLock = new Object();

    private Rect leftPanelRect = new Rect();
    private Rect sdCardBounds = new Rect();
    private Rect emailRect = new Rect();
    private Rect computerRect = new Rect();
    private Rect ubuntuRect = new Rect();
    private Rect autoToggleRect = new Rect();
    private Rect expandRect = new Rect();
    private Rect speakerRect = new Rect();
    private Rect pdfRect = new Rect();
    private Rect photoRect = new Rect();
    private Rect memoryRect = new Rect();
    private Rect previewRect = new Rect();

    private Paint borderPaint = new Paint();
    private Paint textPaint = new Paint();
    private Paint cornerPaint = new Paint();

    private Rect buttonBounds = new Rect();
    private Rect textBounds = new Rect();

    private RectF srcRectF = new RectF();
    private RectF dstRectF = new RectF();

    private int edgeInset = 1;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean helpVisible = false;

    // pendingScale is copied into cropScale when a fling changes the page while
    // hasPendingScale is set.
    private float cropScale = 1f;
    private float pendingScale = 1f;
    /**
     * This is cleared when the pending scale is committed, so a later fling does not apply it
     * again.
     */
    private boolean hasPendingScale = false;
    private final int noIndex = -1;
    /**
     * MotionEvent pointer IDs are never negative, so -1 marks that no pointer is being tracked.
     */
    private int activePointerId = noIndex;
    private int selectedStrokeIndex = -1;
    private int selectedTextIndex = -1;
    private int selectedArrowIndex = -1;
    private int selectedHandleIndex = -1;
    private int hoverIndex = -1;

    /**
     * Gesture states run from 0 to 6, and each value must stay distinct.
     */
    private final int idleState = 0;
    private final int Triple = 1;
    private final int pressState = 2;
    private final int dragState = 3;
    private final int resizeState = 4;
    private final int rotateState = 5;
    private final int releaseState = 6;

    private int textHandleIndex = 0;
    private int cropHandleIndex = 0;

    private final int maxPages = 0;
    private final int onePage = 1;
    private final int twoPages = 2;
    /**
     * This starts as touchNone. The touch constants below run from 0 to 9 and must stay distinct.
     */
    private int touchMode = 0;
    private final int touchNone = 0;
    private final int touchDown = 1;
    private final int touchMove = 2;
    private final int touchPan = 3;
    private final int touchZoom = 4;
    private final int touchCrop = 5;
    private final int touchText = 6;
    private final int touchStroke = 7;
    private final int touchArrow = 8;
    private final int touchHandle = 9;
    private int lastTouchX = 0;
    private int lastTouchY = 0;
    private Bitmap magnifierBitmap = null;
    private Bitmap loupeBitmap = null;
    private Paint magnifierPaint = null;
    private Paint loupePaint = null;
    private boolean captureVisible = false;

    private PageModeType pageMode = PageModeType.Single;
    private boolean isPageModeInitializing = false;
    private boolean needsRedraw = false;
    private boolean arActive = false;
    private boolean auxEnabled = false;

    private float screenDensity = 0;
    private int gridSize = 96;
    private boolean hasItems = false;


    private final int gridNone = 0;
    private final int gridRows = 1;
    private final int gridColumns = 2;
    private final int gridCells = 3;

    private long lastCaptureTime = System.currentTimeMillis();
    private long captureIntervalMs = 800;

    private int cachedLabelWidth = 0;

    private ArrayList<PageItem> pageItems = new ArrayList<>();

    private int pendingCount = 0;

    private int alphaValue = 196;
    private int dimAlpha = 128;

    private boolean showTitle = false;
    private boolean hideSmartphoneBadge = true;

    private boolean previewLocked = false;

    private boolean zoomActive = false;

    private boolean zoomPending = false;

    private boolean collapsed = false;
    private boolean collapsePending = false;

    private boolean emailEnabled = false;
    private boolean computerEnabled = false;
    private boolean showDesktopAlt = false;
    private boolean hideAllPanels = false;
    private boolean sdCardEnabled = false;

    private boolean hideSend = false;

    private ARButtonState arButton = new ARButtonState();
    private DestinationState animator = new DestinationState();

    private ButtonState gestureState2 = new ButtonState();
    private long animationStart = 0;

    /**
     * volatile makes writes visible across threads, but a check followed by a set is still not
     * atomic.
     */
    private volatile boolean busy = false;
    private volatile boolean pickingColor = false;
    private boolean visible = true;
    private String pageText = null;
    private Bitmap overlayBitmap = null;
    private Bitmap frameBitmap = null;
    private Bitmap maskBitmap = null;
    private Bitmap thumbBitmap = null;
    private Bitmap scaledBitmap = null;
    private Bitmap bufferBitmap = null;
    private Bitmap settingsIcon = null;
    private Bitmap whiteBalanceIcon = null;
    private Bitmap cameraIcon = null;

    private Bitmap cachedIcon = null;
    private Bitmap cloudIcon = null;
    private Bitmap phoneIcon = null;
    private Bitmap sdCardIcon = null;
    private Bitmap emailIcon = null;
    private Bitmap desktopIcon = null;
    private Bitmap desktopAltIcon = null;
    private Bitmap cloudOnIcon = null;
    private Bitmap cloudOffIcon = null;
    private Bitmap helpIcon = null;
    private Bitmap liveBitmap = null;
    private Bitmap sourceBitmap = null;
    private Bitmap previewBitmap = null;
    private float displayScale = -1f;
    private Bitmap cropBitmap = null;

    // ===== CONSTRUCTOR =====

    public PreviewOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        cropScale2 = -1.0F;
        arrowCount = 0;
        cropOrigin = new PointF();
        cropOffset = new PointF();
        cropRect2 = new RectF();
        // Page turns request pageIndex plus or minus one from this value.
        pageIndex = 0;
        pageCount2 = 0;
        fileName = null;
        fileName2 = null;
        volumeOnIcon = null;
        volumeOffIcon = null;
        pdfIcon = null;
        restoreIcon = null;
        updateIcon = null;
        jpegIcon = null;
        rotateIcon = null;
        tapeIcon = null;
        fingerIcon = null;
        folderIcon = null;
        attentionIcon = null;
        searchIcon = null;
        searchFilterIcon = null;
        keywordIcon = null;
        arIcon = null;
        timerIcon = null;
        micIcon = null;
        downloadIcon = null;
        warningIcon = null;
        warningAltIcon = null;
        memoryIcon = null;
        giftIcon = null;
        helpOutlineIcon = null;
        chevronLeftIcon = null;
        chevronRightIcon = null;
        colorLensIcon = null;
        lensIcon = null;
        lensTextIcon = null;
        checkIcon = null;
        repeatIcon = null;
        textImageIcon = null;
        gridImageIcon = null;
        gradientIcon = null;
        monochromeIcon = null;
        firstPageIcon = null;
        lastPageIcon = null;
        backIcon = null;
        deleteIcon = null;
        impexIcon = null;
        editIcon = null;
        dropDownIcon = null;
        newFolderIcon = null;
        undoIcon = null;
        fileOpenIcon = null;
        volumeDownIcon = null;
        volumeUpIcon = null;
        cropIcon = null;
        checkIcon2 = null;
        closeIcon = null;
        infoIcon = null;
        colorPickIcon = null;
        titleIcon = null;
        textIcon = null;
        rotateIcon2 = null;
        penThinIcon = null;
        penMidIcon = null;
        penThickIcon = null;
        addArrowIcon = null;
        addImageIcon = null;
        busy2 = false;
        dragHandled = false;
        annotateMode = false;
        cropActive2 = false;
        eraseMode = false;
        autoCropPending = false;
        cropEditMode = false;
        needsRedraw2 = false;
        colorTextActive = false;
        grayScaleActive = false;
        isSinglePageZoom = false;
        panMoved = false;
        needsReset = false;
        offsetX = 0.0F;
        offsetY = 0.0F;
        overlayVisible = false;
        fontSizeMode = false;
        fontSizeTarget = null;
        arrowInProgress = false;
        arrow = null;
        strokes = new ArrayList<>();
        textBoxes = new ArrayList<>();
        arrows = new ArrayList<>();
        cornerTopLeft2 = new PointF(0.0F, 0.0F);
        cropPointTop = new PointF(0.0F, 0.0F);
        cropPointTopRight = new PointF(0.0F, 0.0F);
        cropPointLeft = new PointF(0.0F, 0.0F);
        cropPointRight = new PointF(0.0F, 0.0F);
        cropPointBottomLeft = new PointF(0.0F, 0.0F);
        cornerTopRight2 = new PointF(0.0F, 0.0F);
        cropPointBottomRight = new PointF(0.0F, 0.0F);
        cropPointMidLeft = new PointF(0.0F, 0.0F);
        cropPointMidRight = new PointF(0.0F, 0.0F);
        cropPointMidTop = new PointF(0.0F, 0.0F);
        cropPointMidBottom = new PointF(0.0F, 0.0F);
        cropPointExtra1 = new PointF(0.0F, 0.0F);
        cropPointExtra2 = new PointF(0.0F, 0.0F);
        cropPointExtra3 = new PointF(0.0F, 0.0F);
        anchorPoint = new PointF(0.0F, 0.0F);
        cropPointExtra5 = new PointF(0.0F, 0.0F);
        cropPointExtra6 = new PointF(0.0F, 0.0F);
        cropPointExtra7 = new PointF(0.0F, 0.0F);
        cropPointExtra8 = new PointF(0.0F, 0.0F);
        cropPointExtra9 = new PointF(0.0F, 0.0F);
        cornerBottomLeft2 = new PointF(0.0F, 0.0F);
        cropPointExtra11 = new PointF(0.0F, 0.0F);
        cropPointExtra12 = new PointF(0.0F, 0.0F);
        quadPointA = new PointF(0.0F, 0.0F);
        quadPointB = new PointF(0.0F, 0.0F);
        quadPointC = new PointF(0.0F, 0.0F);
        quadPointD = new PointF(0.0F, 0.0F);
        cropBoundsInView = new Rect();
        autoCropDetector = new AutoCropDetector();
        arrowStyle = new GridSelection();
        smartphoneIcon = null;
        sdCardDestIcon = null;
        smartphoneHelpIcon = null;
        sdCardHelpIcon = null;
        emailBitmap = null;
        computerBitmap = null;
        ubuntuBitmap = null;
        photoIcon = null;
        sendIcon = null;
        checkBoxIcon = null;
        checkBoxBlankIcon = null;
        pdfIcon2 = null;
        pdfNativeIcon = null;
        playIcon = null;
        jpegIcon2 = null;
        ocrIcon = null;
        ocrYellowIcon = null;
        colorIcon = null;
        mailIcon = null;
        bluetoothIcon = null;
        cloudIcon2 = null;
        bluetoothIcon2 = null;
        wireIcon = null;
        wireIcon12 = null;
        exposureIcon = null;
        brightnessIcon = null;
        cameraBitmap = null;
        colorLensTextIcon = null;
        gradientIcon2 = null;
        bwIcon = null;
        sendIconAlt = null;
        cloudQueueIconSmall = null;
        tapIcon = null;
        longTapIcon = null;
        headsetIcon = null;
        arIcon2 = null;
        settingsIcon2 = null;
        browseIcon = null;
        dragHandleIcon = null;
        micIcon2 = null;
        pinIcon = null;
        leftIcon = null;
        descriptionIcon = null;
        contactsIcon = null;
        contactsDoubleIcon = null;
        contactsRightIcon = null;
        whiteBalanceIcon2 = null;
        cameraIcon2 = null;
        shareIcon = null;
        printIcon = null;
        zoomInIcon = null;
        zoomOutIcon = null;
        flashOnIcon = null;
        flashOffIcon = null;
        lockIcon = null;
        unlockIcon = null;
        starIcon = null;
        menuIcon = null;
        viewWidth = 0;
        viewHeight = 0;
        secondaryTimer = 20;
        selectedItem = null;
        draggedItem = null;
        copiedItem = null;
        tapCount = 0;
        websiteUrl = "www.docscanner.example";
        isCropCornerMode = false;
        colorModeBusy = false;
        colorModeReset = false;
        drawMatrix = new Matrix();
        selectedCell = 0;
        // Distance is in pixels from MotionEvent coordinates, and velocity is in pixels per second
        // as GestureDetector reports it.
        minFlingDistance = 200;
        minFlingVelocity = 200;
        gestureState = new GestureState(false);
        tapMode = TapModeType.None;
        // Only onFling acts; the other callbacks claim nothing and do nothing.
        gestureListener = new GestureDetector.OnGestureListener() {
            // A swipe longer and faster than the thresholds moves to the previous or next page.
            @Override
            public boolean onFling(MotionEvent downEvent, MotionEvent upEvent, float velocityX, float velocityY) {
                // A fling is ignored once a drag has been handled or while a scan is processing.
                if (!PreviewOverlay.this.dragHandled && !ScanState.isProcessing()) {
                    // While editing, a fling without panMoved returns before needsReset is
                    // touched.
                    if (PreviewOverlay.this.isEditing() && !PreviewOverlay.this.panMoved) {
                        return false;
                    }
                    float deltaY = upEvent.getY() - downEvent.getY();
                    float deltaX = upEvent.getX() - downEvent.getX();
                    float absDeltaX = Math.abs(deltaX);
                    float absDeltaY = Math.abs(deltaY);
                    boolean handled = true;
                    // The larger of the two displacements picks the axis; when they are equal, the
                    // swipe is treated as vertical.
                    if (absDeltaX > absDeltaY) {
                        // Any horizontal swipe leaves single-page zoom, even one too short or slow
                        // to change page. The pending scale is committed first, or it would be
                        // lost when isSinglePageZoom is cleared.
                        if (PreviewOverlay.this.isSinglePageZoom && PreviewOverlay.this.hasPendingScale) {
                            PreviewOverlay.this.cropScale = PreviewOverlay.this.pendingScale;
                            PreviewOverlay.this.hasPendingScale = false;
                        }
                        PreviewOverlay.this.isSinglePageZoom = false;
                        // Both tests are strict: a 200 px swipe at 200 px/s does not change page,
                        // while 201 px at 201 px/s does.
                        if (Math.abs(deltaX) > PreviewOverlay.this.minFlingDistance
                                && Math.abs(velocityX) > PreviewOverlay.this.minFlingVelocity) {
                            // A rightward swipe (positive deltaX) goes back one page and a
                            // leftward one goes forward.
                            if (deltaX > 0.0F) {
                                if (!PreviewOverlay.this.isNavigationLocked()) {
                                    PreviewOverlay.this.busy2 = false;
                                    if (PreviewOverlay.this.cameraController != null) {
                                        // The index is not clamped here, so on the first page this
                                        // asks for page -1.
                                        PreviewOverlay.this.cameraController.requestPage(PreviewOverlay.this.pageIndex - 1,
                                                PreviewOverlay.this.getPreviewWidth(),
                                                PreviewOverlay.this.getPreviewHeight());
                                    } else {
                                        // With no controller no page is requested, so the fling is
                                        // reported as unhandled.
                                        handled = false;
                                    }
                                } else {
                                    handled = false;
                                }
                            } else if (!PreviewOverlay.this.isNavigationLocked()
                                    && PreviewOverlay.this.cameraController != null) {
                                PreviewOverlay.this.cameraController.requestPage(PreviewOverlay.this.pageIndex + 1,
                                        PreviewOverlay.this.getPreviewWidth(), PreviewOverlay.this.getPreviewHeight());
                            } else {
                                handled = false;
                            }
                        } else {
                            handled = false;
                        }
                    } else if (Math.abs(deltaY) > PreviewOverlay.this.minFlingDistance
                            && Math.abs(velocityY) > PreviewOverlay.this.minFlingVelocity) {
                        // Unlike the horizontal branch, a vertical swipe leaves zoom and commits
                        // the pending scale only once it passes both thresholds.
                        if (PreviewOverlay.this.isSinglePageZoom && PreviewOverlay.this.hasPendingScale) {
                            PreviewOverlay.this.cropScale = PreviewOverlay.this.pendingScale;
                            PreviewOverlay.this.hasPendingScale = false;
                        }
                        PreviewOverlay.this.isSinglePageZoom = false;
                        // A downward swipe goes back one page and an upward one goes forward,
                        // matching right and left.
                        if (deltaY > 0.0F) {
                            if (!PreviewOverlay.this.isNavigationLocked()) {
                                PreviewOverlay.this.busy2 = false;
                                if (PreviewOverlay.this.cameraController != null) {
                                    PreviewOverlay.this.cameraController.requestPage(PreviewOverlay.this.pageIndex - 1,
                                            PreviewOverlay.this.getPreviewWidth(),
                                            PreviewOverlay.this.getPreviewHeight());
                                } else {
                                    handled = false;
                                }
                            } else {
                                handled = false;
                            }
                        } else if (!PreviewOverlay.this.isNavigationLocked()
                                && PreviewOverlay.this.cameraController != null) {
                            PreviewOverlay.this.cameraController.requestPage(PreviewOverlay.this.pageIndex + 1,
                                    PreviewOverlay.this.getPreviewWidth(), PreviewOverlay.this.getPreviewHeight());
                        } else {
                            handled = false;
                        }
                    } else {
                        handled = false;
                    }
                    // needsReset records only whether this fling requested a page, so an unhandled
                    // fling clears it.
                    PreviewOverlay.this.needsReset = handled;
                    return handled;
                }
                return false;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {}

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {}

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }
        };
        // fromUser is not checked, so progress set from code also updates the fraction and can
        // request a preview.
        seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (PreviewOverlay.this.cameraController != null) {
                    // Progress maps linearly to a fraction; for example, 50 becomes 0.5.
                    float fraction = progress / 100.0f;
                    // The fraction is stored on every change, even while a request is outstanding,
                    // so the next request picks up the latest value.
                    ScanState.setEnhanceFraction(fraction);
                    // Only one preview request goes out until colorModeBusy is cleared. This
                    // listener sets the flag but never resets it.
                    if (!PreviewOverlay.this.colorModeBusy) {
                        PreviewOverlay.this.colorModeBusy = true;
                        PreviewOverlay.this.colorModeReset = false;
                        ColorModeType mode = ScanState.getPreviewColorMode();
                        ColorModeType newMode = ColorModeType.GrayScale;
                        // Color mode and fraction are read back from ScanState rather than from
                        // the locals above.
                        PreviewOverlay.this.cameraController.requestPreview(PreviewOverlay.this.pageIndex,
                                PreviewOverlay.this.getPreviewWidth(),
                                PreviewOverlay.this.getPreviewHeight(),
                                PreviewOverlay.this.previewBitmap,
                                ScanState.getPreviewColorMode(),
                                ScanState.getEnhanceFraction(),
                                PreviewOverlay.noSelection);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        // These detectors are built after gestureListener is assigned, because the gesture
        // detector wraps that listener.
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, gestureListener);
        // This runs last, so every field above already holds its initial value.
        initialize();
    }

    // Index of the value in the list, or -1 when it is absent.
    private Integer indexOf(List<Integer> l, Integer i) {
        // Objects.equals compares values, so Integers outside the boxing cache still match, and a
        // null argument finds the first null entry.
        for (int q = 0; q < l.size(); q++) {
            if (Objects.equals(l.get(q), i)) {
                return q;
            }
        }
        return -1;
    }

    /**
     * This is black at 128 of 255 alpha, about 50% opacity.
     */
    public static int dimColor = Color.argb(128, 0, 0, 0);
    /**
     * It is passed as the last argument of every preview request the seek bar makes.
     */
    public static int noSelection = -1;
    private static boolean draggingSubmit = false;

    /**
     * Being static, this is shared by every instance of this view.
     */
    public static volatile int pageIndex2 = 0;
    public static final String select2OcrGridKey = "Select2OCRGrid";
    private static final String micIsDirtyKey = "MicIsDirtyP";
    public static final int STATE_TWO = 2;
}
