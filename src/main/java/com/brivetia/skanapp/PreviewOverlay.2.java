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
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.SeekBar;
import java.util.ArrayList;

/**
 * Overlay view drawn over the preview. It turns pages on fling gestures and re-renders the preview
 * when the seek bar moves. Its static fields are shared by every instance.
 */
public class PreviewOverlay extends View {

    public static final String select2OcrGridKey = "Select2OCRGrid";
    private static final String MIC_BOTTOM_L_TAG = "MicBottomL";
    private static final String MIC_IS_DIRTY_P_TAG = "MicIsDirtyP";

    public static  final int STATE_TWO = 2;

    /**
     * Alpha 128 of 255 gives roughly half opacity. The field is public, static and mutable, so a
     * change affects every overlay.
     */
    public static int dimColor = Color.argb(128, 0, 0, 0); // 50% transparent black
    private static boolean overlayFlag = false;

    /**
     * These statics are per class, not per view, so two overlays share the same selection and
     * render counters.
     */
    public  static  int selectedIndex = 0;
    public  static  int noSelection = -1;
    /**
     * Volatile so a write from one thread is seen by others without a lock. The increment of
     * renderRequests is still not atomic.
     */
    public static volatile boolean renderPending = false;
    public static volatile int renderRequests = 0;

    private CameraController cameraController;
    private int handleSize = 36;
    private final int cornerRadius = 300;
    private final int cornerInset = 20;

    private boolean frameLocked = false;
    private boolean previewPaused = false;
    private boolean captureInProgress = false;
    /**
     * Volatile, unlike dirty, so it can be set from a thread other than the UI thread and still be
     * seen.
     */
    private volatile boolean dirty2 = false;
    private boolean dirty = false;

    private int strokeWidth = 1;
    private int handleStrokeWidth = 1;

    private int activeColor = Color.WHITE;
    private int activeFrameColor = Color.BLACK;

    // Cyan button color (active)
    private int activeButtonColor = Color.argb(255, 0x00, 0xBB, 0xFF); // #00BBFF
    // Green button color (frame recalib)
    private int recalibButtonColor = Color.argb(255, 0x00, 0xFF, 0x00); // #00FF00
    // Default button color
    private int defaultButtonColor = Color.argb(255, 210, 210, 210);

    private int greenColor = Color.argb(255, 17, 164, 98); // Green
    private int amberColor = Color.argb(255, 252, 205, 71); // Amber
    private int blueColor = Color.argb(255, 65, 133, 251); // Blue

    private ColorFilter iconColorFilter = null;
    private boolean tintIcons = false;
    private boolean highContrast = false;

    private Rect captureRect = new Rect();
    private Rect auxRect = new Rect();
    private Rect audioRect = new Rect();
    private Rect volumeRect = new Rect();
    private Rect pdfButtonRect = new Rect();
    private Rect restoreRect = new Rect();
    private Rect updateRect = new Rect();
    private Rect jpegRect = new Rect();
    private Rect tapeRect = new Rect();
    private Rect fingerRect = new Rect();
    private Rect folderRect = new Rect();
    private Rect searchRect = new Rect();
    private Rect filterRect = new Rect();
    private Rect keywordRect = new Rect();
    private Rect arRect = new Rect();
    private Rect timerRect = new Rect();
    private Rect warningRect = new Rect();
    private Rect giftRect = new Rect();
    private Rect chevronLeftRect = new Rect();
    private Rect backRect = new Rect();
    private Rect colorLensRect = new Rect();
    private Rect checkRect = new Rect();
    private Rect repeatRect = new Rect();
    private Rect gradientRect = new Rect();
    private Rect monochromeRect = new Rect();

    private Rect addArrowBounds = new Rect();
    private Rect addImageBounds = new Rect();

    private Rect firstPageRect = new Rect();
    private Rect lastPageRect = new Rect();
    private Rect deleteRect = new Rect();
    private Rect editRect = new Rect();

    private Rect downloadRect = new Rect();
    private Rect pageModeRect = new Rect();

    private  Rect rotateRect = new Rect();

    private Rect autoRect =new Rect();
    private Rect micRect =new Rect();

    private Rect submitRect= new Rect();

    private Rect helpRect = new Rect();

    private boolean showTitle =false;

    private Rect labelBounds=new Rect();
    private Rect wideLabelBounds=new Rect();
    private Rect cropBounds = new Rect();
    private Rect closeRect = new Rect();
    private Rect cropBounds2 = new Rect();
    private Rect leftPanelRect = new Rect();

    private AutoModeType autoCaptureMode = AutoModeType.Disabled;     // off by default
    private  AutoModeType autoMicMode=AutoModeType.Disabled;
    private  AutoModeType autoSubmitMode =AutoModeType.Disabled;

    private boolean cropActive = true;
    private boolean visibleFlag=true;
    private boolean autoCaptureActive = false;

    private RectF cropRectF = new RectF();
    private int autoCaptureDelay=0;
    private float focusX = -1f;
    private float focusY = -1f;

    private int crosshairRadius = 0;
    private int crosshairDotRadius = 0;
    private int rotation =0;
    private boolean focusShown = false;

    private MidCropType midCropSide = MidCropType.NotSet;

    private Bitmap cachedBitmap = null;
    private int previewRotation = 0;

    /**
     * Final so every synchronized block that uses it locks the same object for the life of the
     * view.
     */
    private final Object bitmapLock = new Object();

    private Rect sdCardBounds= new Rect();
    private Rect emailRect= new Rect();
    private Rect computerRect= new Rect();
    private Rect ubuntuRect= new Rect();
    private Rect autoToggleRect = new Rect();
    private Rect expandRect= new Rect();
    private Rect speakerRect= new Rect();
    private Rect pdfRect= new Rect();
    private Rect photoRect= new Rect();
    private Rect memoryRect= new Rect();
    private Rect smartphoneRect = new Rect();
    private Rect cloudRect = new Rect();

    private Paint borderPaint = new Paint();
    private Paint textPaint = new Paint();
    private Paint cornerPaint = new Paint();  // For the actual button circle

    private Rect previewRect = new Rect();
    private Rect textBounds = new Rect();
    private RectF contentRectF = new RectF();
    private RectF outlineRectF = new RectF();

    private int edgeInset = 1;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean magnifierEnabled = false;

    private float cropScale = 1f;
    private float pendingScale = 1f;
    private boolean hasPendingScale = false;

    /**
     * Pointer ids from MotionEvent are never negative, so -1 cannot be mistaken for a real
     * pointer.
     */
    private final int touchIdNone = -1;

    private int activePointerId = touchIdNone;
    private int touchIdDown = touchIdNone;
    /**
     * -1 in these indexes means no item is active, dragged, resized or hovered.
     */
    private int activeIndex=-1;
    private int dragIndex = -1;
    private int resizeIndex = -1;
    private int hoverIndex = -1;

    // State flags
    private final int modeNone = 0;
    private final int Triple = 1;
    private final int modeSecond = 2;
    private final int modeThird = 3;
    private final int modeFourth = 4;
    private final int modeFifth = 5;
    private final int modeSixth = 6;

    private int currentMode = 0;
    private int previousMode = 0;

    private final int maxPages = 0;
    private final int optionA = 1;
    private final int optionB = 2;

    private int currentOption = 0;

    private final int slotNone = 0;
    private final int slotFirst = 1;
    private final int slotSecond = 2;
    private final int slotThird = 3;
    private final int slotFourth = 4;
    private final int slotFifth = 5;
    private final int slotSixth = 6;
    private final int slotSeventh = 7;
    private final int slotEighth = 8;
    private final int slotNinth = 9;

    private int magnifierIndex = 0;
    private int frameInset = 0;

    private Bitmap liveBitmap = null;
    private Bitmap sourceBitmap = null;
    private Paint livePaint = null;
    private Paint sourcePaint = null;
    private boolean frameDirty = false;

    private PageModeType pageMode = PageModeType.Single;

    private boolean autoCapturePending = false;
    private boolean disabled = false;
    private boolean helpVisible = false;
    private boolean showHelpText = false;
    private float rotationAngle = 0f;

    private int verticalMargin_dp = 96;

    private boolean isFocusLocked = false;

    private final int phaseNone = 0;
    private final int phaseFirst = 1;
    private final int phaseSecond = 2;
    private final int phaseThird = 3;

    /**
     * Starts at construction time, so the first tap's interval is measured from when the view was
     * created. Taps further apart than doubleTapTimeout (800 ms) do not count as a double tap.
     */
    private long lastTapTime = System.currentTimeMillis();
    private long doubleTapTimeout = 800L;
    private int tapCount = 0;

    private ArrayList <ScanPage> gridCells = new ArrayList<>();
    private int gridCellIndex = 0;

    private int alphaHigh = 196;
    private int alphaMid = 128;

    private boolean pickingColor = false;
    private boolean hideSmartphoneBadge = true;
    private boolean showDesktopAlt = false;
    private boolean hideAllPanels = false;
    private boolean hideSend = false;
    private boolean cloudEnabled=false;
    private boolean draggingSubmit = false;
    private boolean draggingCrop = false;
    private boolean invertScale = false;
    private boolean autoSubmitPending = false;
    private boolean autoMicPending = false;
    private boolean cropPending = false;
    private boolean focusPending = false;

    private OverlayLayout overlayLayout = new OverlayLayout();
    private OverlayRenderer overlayRenderer = new OverlayRenderer();
    private OverlayTouchState touchState = new OverlayTouchState();

    private long lastDrawTime = 0L;
    private volatile boolean drawPending = false;
    private volatile boolean drawCancelled = false;

    private boolean framesVisible = true;

    private String pageText = null;

    private Bitmap whiteBalanceIcon = null;
    private Bitmap settingsIcon = null;
    private Bitmap cameraIcon = null;
    private Bitmap cachedIcon = null;
    private Bitmap cloudIcon = null;
    private Bitmap phoneIcon = null;
    private Bitmap emailIcon = null;
    private Bitmap desktopIcon = null;
    private Bitmap desktopAltIcon = null;
    private Bitmap cloudOnIcon = null;
    private Bitmap cloudOffIcon = null;
    private Bitmap helpIcon = null;
    private Bitmap sdCardIcon = null;
    private Bitmap flashOnIcon = null;
    private Bitmap flashOffIcon = null;
    private Bitmap autoOnIcon = null;
    private Bitmap autoOffIcon = null;
    private Bitmap submitIcon = null;
    private Bitmap expandIcon = null;
    private Bitmap collapseIcon = null;
    private Bitmap pageModeIcon = null;

    private float cropScale2 = -1;

    /**
     * Sets every field explicitly. Lists and points are created new here, so instances never share
     * them.
     */
    public PreviewOverlay(Context context) {
        super(context);
        previewBitmap = null;
        displayScale = -1.0F;
        cropBitmap = null;
        arrowCount = 0;
        cropOrigin = new PointF();
        cropOffset = new PointF();
        cropRect2 = new RectF();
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
        arrowListener = null;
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
        autoCropDetector = new GridOverlay();
        arrowStyle = new ArrowStyle();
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
        colorLensTextIcon = null;
        gradientIcon2 = null;
        bwIcon = null;
        voiceMailIcon = null;
        pressThreeIcon = null;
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
        printIcon = null;
        leftIcon = null;
        descriptionIcon = null;
        contactsIcon = null;
        contactsDoubleIcon = null;
        contactsRightIcon = null;
        whiteBalanceIcon2 = null;
        cameraIcon2 = null;
        pressMarkIcon = null;
        pressMarkAltIcon = null;
        pauseIcon = null;
        mailIcon = null;
        bluetoothIcon = null;
        cloudIcon2 = null;
        bluetoothIcon2 = null;
        wireIcon = null;
        wireIconSmall = null;
        exposureIcon = null;
        brightnessIcon = null;
        cameraBitmap = null;
        flashIcon = null;
        gridIcon = null;
        shareIcon = null;
        lockIcon = null;
        unlockIcon = null;
        viewWidth = 0;
        viewHeight = 0;
        iconMargin = 20;
        labelText = null;
        subLabelText = null;
        footerText = null;
        footerColor = 0;
        websiteUrl = "www.docscan.example";
        isCropCornerMode = false;
        colorModeBusy = false;
        colorModeReset = false;
        drawMatrix = new Matrix();
        selectedCell = 0;
        // Raw pixels and pixels per second, not dp. The same swipe is harder to trigger on a
        // denser screen.
        minFlingDistance = 200;
        minFlingVelocity = 200;
        gestureState = new BooleanHolder(false);
        tapMode = TapModeType.None;

        // Only onFling does any work. The other callbacks return false and leave the event
        // unhandled.
        gestureListener = new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) { return false; }
            @Override
            public void onShowPress(MotionEvent e) { }
            @Override
            public boolean onSingleTapUp(MotionEvent e) { return false; }
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) { return false; }
            @Override
            public void onLongPress(MotionEvent e) { }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
                // Skip swipe if any handle was dragged
                if (PreviewOverlay.this.dragHandled || PreviewState.isProcessing()) { return false; }

                // Skip swipe if zoomed and not a valid pan fling
                if (PreviewOverlay.this.isZoomed() && !PreviewOverlay.this.panMoved) { return false; }

                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                boolean result = true;

                // The dominant axis decides the direction. Equal movement on both axes falls to
                // the vertical branch. Example: dx = -300, dy = 100 is horizontal, and a leftward
                // swipe shows the next page.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // Horizontal swipe
                    if (PreviewOverlay.this.isSinglePageZoom && PreviewOverlay.this.hasPendingScale) { // Apply the pending scale
                        PreviewOverlay.this.cropScale = PreviewOverlay.this.pendingScale;
                        // Cleared so the same pending scale is applied only once.
                        PreviewOverlay.this.hasPendingScale = false;
                    }
                    // Any mostly horizontal fling leaves single page zoom, including one too short
                    // or slow to turn the page.
                    PreviewOverlay.this.isSinglePageZoom = false; // Swipe exits single page zoom
                    // Both limits are strict and both must pass. Example: 250 px at 150 px/s fails
                    // on speed and returns false.
                    if (Math.abs(diffX) > minFlingDistance && Math.abs(vX) > minFlingVelocity) {
                        // A rightward swipe (positive dx) goes back one page. A leftward swipe
                        // goes forward one.
                        if (diffX > 0) {
                            // busy2 is cleared only on the backward path, and only when isBusy()
                            // is false.
                            if (!isBusy()) {
                                PreviewOverlay.this.busy2 = false;
                                if (PreviewOverlay.this.cameraController != null) {
                                    PreviewOverlay.this.cameraController.showPage(
                                            PreviewOverlay.this.pageIndex - 1,
                                            getPreviewWidth(),
                                            getPreviewHeight()
                                    );
                                } else {
                                    // No controller means no page change, so the fling is reported
                                    // as unhandled.
                                    result = false;
                                }
                            } else {
                                result = false;
                            }
                        } else {
                            if (!isBusy() && PreviewOverlay.this.cameraController != null) {
                                PreviewOverlay.this.cameraController.showPage(
                                        PreviewOverlay.this.pageIndex + 1,
                                        getPreviewWidth(),
                                        getPreviewHeight()
                                );
                            } else {
                                result = false;
                            }
                        }
                    } else {
                        result = false;
                    }
                } else {
                    // Vertical swipe
                    if (Math.abs(diffY) > minFlingDistance && Math.abs(vY) > minFlingVelocity) {
                        // Vertical flings commit the pending scale and leave single page zoom only
                        // after passing both limits.
                        if (PreviewOverlay.this.isSinglePageZoom && PreviewOverlay.this.hasPendingScale) { // Apply the pending scale
                            PreviewOverlay.this.cropScale = PreviewOverlay.this.pendingScale;
                            PreviewOverlay.this.hasPendingScale = false;
                        }
                        PreviewOverlay.this.isSinglePageZoom = false; // Swipe exits single page zoom
                        // A downward swipe (positive dy) goes back one page. An upward swipe goes
                        // forward one, mirroring the horizontal case.
                        if (diffY > 0) {
                            if (!isBusy()) {
                                PreviewOverlay.this.busy2 = false;
                                if (PreviewOverlay.this.cameraController != null) {
                                    PreviewOverlay.this.cameraController.showPage(
                                            PreviewOverlay.this.pageIndex - 1,
                                            getPreviewWidth(),
                                            getPreviewHeight()
                                    );
                                } else {
                                    result = false;
                                }
                            } else {
                                result = false;
                            }
                        } else {
                            if (!isBusy() && PreviewOverlay.this.cameraController != null) {
                                PreviewOverlay.this.cameraController.showPage(
                                        PreviewOverlay.this.pageIndex + 1,
                                        getPreviewWidth(),
                                        getPreviewHeight()
                                );
                            } else {
                                result = false;
                            }
                        }
                    } else {
                        result = false;
                    }
                }

                // Remember whether the fling changed the page
                PreviewOverlay.this.needsReset = result;
                return result;
            }
        };

        // Each progress change stores the enhance fraction. A re-render starts only when
        // colorModeBusy is false.
        seekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                 // Without a controller the progress is ignored entirely, not even stored.
                 if (PreviewOverlay.this.cameraController != null) {
                     // Float division. With a maximum of 100, progress 40 gives 0.4, and integer
                     // division would give 0.
                     PreviewState.setEnhanceFraction(progress / 100f);
                     // The flag is set before rendering starts. Further progress changes then only
                     // update the fraction until colorModeBusy is cleared again.
                     if (PreviewOverlay.this.colorModeBusy == false) {
                         PreviewOverlay.this.colorModeBusy = true; // Set while working
                         PreviewOverlay.this.colorModeReset = false;
                         ColorModeType newColorMode = PreviewState.getPreviewColorMode();
                         newColorMode= ColorModeType.GrayScale;
                         // The mode and fraction are read back from PreviewState, so the render
                         // uses the stored values. noSelection (-1) asks for no selected item.
                         PreviewOverlay.this.cameraController.renderPreview(
                                 PreviewOverlay.this.pageIndex,
                                 getPreviewWidth(),
                                 getPreviewHeight(),
                                 PreviewOverlay.this.previewBitmap,
                                 PreviewState.getPreviewColorMode(),
                                 PreviewState.getEnhanceFraction(),
                         noSelection
                         );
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

        // The scale detector reports pinch gestures to ScaleListener, separately from the fling
        // handling above.
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // gestureListener must be assigned before this line, because the detector keeps the
        // reference it is given here.
        gestureDetector = new GestureDetector(context, gestureListener);

        resetMicBottomL();
        // setFlags replaces the whole flag set. Any flag given to paint earlier, other than
        // anti-aliasing, is dropped.
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        cornerPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // Fill and stroke together make the button circle solid, with its edge widened by the
        // stroke width.
        cornerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        cornerPaint.setAntiAlias(true);
        cornerPaint.setColor(Color.WHITE);

        // Runs last, after the paints and detectors above are ready.
        resetOverlay();
    }
}
