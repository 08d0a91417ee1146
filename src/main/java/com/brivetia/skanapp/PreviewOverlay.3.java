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

/**
 * A View drawn over the scan preview. It keeps hit rectangles for its buttons and crop handles,
 * and it turns horizontal or vertical flings into previous or next page requests through its
 * listener.
 */
public class PreviewOverlay extends View {
    public static final String KEY_SELECT_TO_OCR_GRID = "Select2OCRGrid";
    private static final String KEY_MIC_BOTTOM_L = "MicBottomL";
    private static final String KEY_MIC_IS_DIRTY_P = "MicIsDirtyP";
    public static final int MAX_MODE = 2;
    /**
     * Half-transparent black (alpha 128 of 255). The field is static, so every overlay shares it.
     */
    public static int overlayShadeColor = Color.argb(128, 0, 0, 0);
    private static boolean sOverlayReady = false;
    /**
     * These statics are shared by all instances. pendingCount is volatile so that writes from
     * other threads are seen by readers.
     */
    public static int currentMode = 0;
    /**
     * Starts at -1 and is passed unchanged to enhanced renders.
     */
    public static int selectedIndex = -1;
    public static volatile int pendingCount = 0;
    private PreviewListener listener;
    private int iconSize = 36;
    private final int animationDurationMs;
    private final int touchMargin;
    private boolean showGrid;
    private boolean showOcrGrid;
    private boolean showHints;
    private volatile boolean isCapturing;
    private boolean isDirty;
    private int columns;
    private int rows;
    private int colorWhite;
    private int colorBlack;
    private int colorBlue;
    private int colorGreen;
    private int colorLightGray;
    private int colorDarkGreen;
    private int colorYellow;
    private int colorAccentBlue;
    private ColorFilter iconColorFilter;
    private boolean filterApplied;
    private boolean filterInverted;
    private Rect captureRect;
    private Rect settingsRect;
    private Rect helpRect;
    private Rect cloudRect;
    private Rect emailRect;
    private Rect ftpRect;
    private Rect shareRect;
    private Rect deleteRect;
    private Rect rotateRect;
    private Rect cropRect;
    private Rect colorModeRect;
    private Rect autoModeRect;
    private Rect pageModeRect;
    private Rect ocrRect;
    private Rect enhanceRect;
    private Rect flashRect;
    private Rect zoomRect;
    private Rect gridRect;
    private Rect micRect;
    private Rect prevPageRect;
    private Rect nextPageRect;
    private Rect firstPageRect;
    private Rect lastPageRect;
    private Rect pageCounterRect;
    private Rect galleryRect;
    private Rect saveRect;
    private Rect undoRect;
    private Rect redoRect;
    private Rect doneRect;
    private Rect cancelRect;
    private Rect menuRect;
    private Rect infoRect;
    private Rect timerRect;
    private Rect destinationRect;
    private Rect arButtonRect;
    private Rect tapModeRect;
    private Rect sliderRect;
    private Rect statusRect;
    private boolean showControls;
    private Rect handleRectTopLeft;
    private Rect handleRectTopRight;
    private Rect handleRectBottomRight;
    private Rect handleRectBottomLeft;
    private Rect handleRectMidHorizontal;
    private Rect handleRectMidVertical;
    private AutoModeType autoMode;
    private AutoModeType previousAutoMode;
    private AutoModeType pendingAutoMode;
    private boolean autoFocusEnabled;
    private boolean soundEnabled;
    private boolean autoModePaused;
    private RectF cropBounds;
    private int cropHandleIndex;
    private float touchStartX;
    private float touchStartY;
    private int dragOffsetX;
    private int dragOffsetY;
    private int dragCount;
    private boolean isDragging;
    private MidCropType midCropType;
    private Bitmap midCropBitmap;
    private int frameCounter;
    private Object drawLock;
    private Rect popupRect;
    private Rect popupTitleRect;
    private Rect optionRectColor;
    private Rect optionRectGray;
    private Rect optionRectBlackWhite;
    private Rect optionRectOriginal;
    private Rect optionRectSingle;
    private Rect optionRectDual;
    private Rect optionRectBook;
    private Rect optionRectAuto;
    private Rect optionRectManual;
    private Rect optionRectOff;
    private Paint textPaint;
    private Paint fillPaint;
    private Paint strokePaint;
    private Rect textBounds;
    private Rect labelBounds;
    private RectF roundRect;
    private RectF shadowRect;
    private int strokeWidth;
    private Paint antiAliasPaint;
    private boolean isScaling;
    private float scaleFactor;
    private float savedScaleFactor;
    private boolean scaleChanged;
    private final int noSelection;
    private int selectedButton;
    private int pressedButton;
    private int hoverButton;
    private int selectedOption;
    private int pressedOption;
    private int selectedHandle;
    private final int stateIdle;
    private final int statePressed;
    private final int stateReleased;
    private final int stateMoving;
    private final int stateScaling;
    private final int stateFlinging;
    private final int stateDone;
    private int touchState;
    private int previousTouchState;
    private final int orientationPortrait;
    private final int orientationLandscape;
    private final int orientationReverse;
    private int orientation;
    private final int menuNone;
    private final int menuCamera;
    private final int menuOcr;
    private final int menuText;
    private final int menuPrivacy;
    private final int menuHelp;
    private final int menuSettings;
    private final int menuDownload;
    private final int menuEmail;
    private final int menuFtp;
    private int activeMenu;
    private int previousMenu;
    private Bitmap menuBitmap;
    private Bitmap menuBackground;
    private Paint menuPaint;
    private Paint menuTextPaint;
    private boolean menuVisible;
    private PageModeType pageMode;
    private boolean pageModeChanged;
    private boolean leftPageSelected;
    private boolean rightPageSelected;
    private boolean pageSplitVisible;
    private float pageSplitPosition;
    private int iconDpi;
    private boolean highResolution;
    private final int rotation0;
    private final int rotation90;
    private final int rotation180;
    private final int rotation270;
    private long lastTapTime;
    private long doubleTapInterval;
    private int tapCount;
    private ArrayList<OverlayItem> overlayItems;
    private int overlayItemIndex;
    private int activeAlpha;
    private int inactiveAlpha;
    private boolean isMuted;
    private boolean showLabels;
    private boolean ocrEnabled;
    private boolean ocrRunning;
    private boolean textMode;
    private boolean cloudEnabled;
    private boolean emailEnabled;
    private boolean ftpEnabled;
    private boolean shareEnabled;
    private boolean printEnabled;
    private boolean flashEnabled;
    private boolean torchOn;
    private boolean micEnabled;
    private OverlayState overlayState;
    private OverlayCache overlayCache;
    private OverlayMetrics overlayMetrics;
    private long lastDrawTime;
    private volatile boolean isProcessing;
    private volatile boolean cancelRequested;
    private boolean firstDraw;
    private String statusText;
    private Bitmap captureButtonBitmap;
    private Bitmap settingsButtonBitmap;
    private Bitmap helpButtonBitmap;
    private Bitmap cloudButtonBitmap;
    private Bitmap emailButtonBitmap;
    private Bitmap ftpButtonBitmap;
    private Bitmap shareButtonBitmap;
    private Bitmap deleteButtonBitmap;
    private Bitmap rotateButtonBitmap;
    private Bitmap cropButtonBitmap;
    private Bitmap colorModeButtonBitmap;
    private Bitmap autoModeButtonBitmap;
    private Bitmap pageModeButtonBitmap;
    private Bitmap ocrButtonBitmap;
    private Bitmap enhanceButtonBitmap;
    private Bitmap flashButtonBitmap;
    private Bitmap zoomButtonBitmap;
    private Bitmap gridButtonBitmap;
    private Bitmap micButtonBitmap;
    private Bitmap prevPageButtonBitmap;
    private Bitmap nextPageButtonBitmap;
    private Bitmap previewBitmap;
    private float previewScale;

    /**
     * This is the two-argument View constructor used when the view is inflated from a layout. It
     * sets defaults for all state, then builds the gesture handling.
     */
    public PreviewOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        animationDurationMs = 300;
        touchMargin = 20;
        showGrid = false;
        showOcrGrid = false;
        showHints = false;
        isCapturing = false;
        isDirty = false;
        columns = 1;
        rows = 1;
        // -1 is opaque white (0xFFFFFFFF) and -16777216 is opaque black (0xFF000000) as ARGB ints.
        colorWhite = -1;
        colorBlack = -16777216;
        colorBlue = Color.argb(255, 0, 187, 255);
        colorGreen = Color.argb(255, 0, 255, 0);
        colorLightGray = Color.argb(255, 210, 210, 210);
        colorDarkGreen = Color.argb(255, 17, 164, 98);
        colorYellow = Color.argb(255, 252, 205, 71);
        colorAccentBlue = Color.argb(255, 65, 133, 251);
        iconColorFilter = null;
        filterApplied = false;
        filterInverted = false;
        captureRect = new Rect();
        settingsRect = new Rect();
        helpRect = new Rect();
        cloudRect = new Rect();
        emailRect = new Rect();
        ftpRect = new Rect();
        shareRect = new Rect();
        deleteRect = new Rect();
        rotateRect = new Rect();
        cropRect = new Rect();
        colorModeRect = new Rect();
        autoModeRect = new Rect();
        pageModeRect = new Rect();
        ocrRect = new Rect();
        enhanceRect = new Rect();
        flashRect = new Rect();
        zoomRect = new Rect();
        gridRect = new Rect();
        micRect = new Rect();
        prevPageRect = new Rect();
        nextPageRect = new Rect();
        firstPageRect = new Rect();
        lastPageRect = new Rect();
        pageCounterRect = new Rect();
        galleryRect = new Rect();
        saveRect = new Rect();
        undoRect = new Rect();
        redoRect = new Rect();
        doneRect = new Rect();
        cancelRect = new Rect();
        menuRect = new Rect();
        infoRect = new Rect();
        timerRect = new Rect();
        destinationRect = new Rect();
        arButtonRect = new Rect();
        tapModeRect = new Rect();
        sliderRect = new Rect();
        statusRect = new Rect();
        showControls = false;
        handleRectTopLeft = new Rect();
        handleRectTopRight = new Rect();
        handleRectBottomRight = new Rect();
        handleRectBottomLeft = new Rect();
        handleRectMidHorizontal = new Rect();
        handleRectMidVertical = new Rect();
        autoMode = AutoModeType.Disabled;
        previousAutoMode = AutoModeType.Disabled;
        pendingAutoMode = AutoModeType.Disabled;
        autoFocusEnabled = true;
        soundEnabled = true;
        autoModePaused = false;
        cropBounds = new RectF();
        cropHandleIndex = 0;
        touchStartX = -1.0F;
        touchStartY = -1.0F;
        dragOffsetX = 0;
        dragOffsetY = 0;
        dragCount = 0;
        isDragging = false;
        midCropType = MidCropType.NotSet;
        midCropBitmap = null;
        frameCounter = 0;
        drawLock = new Object();
        popupRect = new Rect();
        popupTitleRect = new Rect();
        optionRectColor = new Rect();
        optionRectGray = new Rect();
        optionRectBlackWhite = new Rect();
        optionRectOriginal = new Rect();
        optionRectSingle = new Rect();
        optionRectDual = new Rect();
        optionRectBook = new Rect();
        optionRectAuto = new Rect();
        optionRectManual = new Rect();
        optionRectOff = new Rect();
        textPaint = new Paint();
        fillPaint = new Paint();
        strokePaint = new Paint();
        textBounds = new Rect();
        labelBounds = new Rect();
        roundRect = new RectF();
        shadowRect = new RectF();
        strokeWidth = 1;
        // Flag value 1 is Paint.ANTI_ALIAS_FLAG.
        antiAliasPaint = new Paint(1);
        isScaling = false;
        scaleFactor = 1.0F;
        savedScaleFactor = 1.0F;
        scaleChanged = false;
        // Selections use plain int codes. -1 matches the initial value of every selected, pressed
        // and hover field below.
        noSelection = -1;
        selectedButton = -1;
        pressedButton = -1;
        hoverButton = -1;
        selectedOption = -1;
        pressedOption = -1;
        selectedHandle = -1;
        // Touch states are ints from 0 to 6, and touchState starts idle.
        stateIdle = 0;
        statePressed = 1;
        stateReleased = 2;
        stateMoving = 3;
        stateScaling = 4;
        stateFlinging = 5;
        stateDone = 6;
        touchState = 0;
        previousTouchState = 0;
        orientationPortrait = 0;
        orientationLandscape = 1;
        orientationReverse = 2;
        orientation = 0;
        // Menu codes run from 0 (none) to 9, and activeMenu starts at none.
        menuNone = 0;
        menuCamera = 1;
        menuOcr = 2;
        menuText = 3;
        menuPrivacy = 4;
        menuHelp = 5;
        menuSettings = 6;
        menuDownload = 7;
        menuEmail = 8;
        menuFtp = 9;
        activeMenu = 0;
        previousMenu = 0;
        menuBitmap = null;
        menuBackground = null;
        menuPaint = null;
        menuTextPaint = null;
        menuVisible = false;
        pageMode = PageModeType.Single;
        pageModeChanged = false;
        leftPageSelected = false;
        rightPageSelected = false;
        pageSplitVisible = false;
        pageSplitPosition = 0.0F;
        iconDpi = 96;
        highResolution = false;
        rotation0 = 0;
        rotation90 = 1;
        rotation180 = 2;
        rotation270 = 3;
        lastTapTime = System.currentTimeMillis();
        doubleTapInterval = 800L;
        tapCount = 0;
        overlayItems = new ArrayList<>();
        overlayItemIndex = 0;
        // Alpha values are out of 255, so 196 is about 77% opaque and 128 is about 50%.
        activeAlpha = 196;
        inactiveAlpha = 128;
        isMuted = false;
        showLabels = true;
        ocrEnabled = false;
        ocrRunning = false;
        textMode = false;
        cloudEnabled = false;
        emailEnabled = false;
        ftpEnabled = false;
        shareEnabled = false;
        printEnabled = false;
        flashEnabled = false;
        torchOn = false;
        micEnabled = false;
        overlayState = new OverlayState();
        overlayCache = new OverlayCache();
        overlayMetrics = new OverlayMetrics();
        lastDrawTime = 0L;
        isProcessing = false;
        cancelRequested = false;
        firstDraw = true;
        statusText = null;
        captureButtonBitmap = null;
        settingsButtonBitmap = null;
        helpButtonBitmap = null;
        cloudButtonBitmap = null;
        emailButtonBitmap = null;
        ftpButtonBitmap = null;
        shareButtonBitmap = null;
        deleteButtonBitmap = null;
        rotateButtonBitmap = null;
        cropButtonBitmap = null;
        colorModeButtonBitmap = null;
        autoModeButtonBitmap = null;
        pageModeButtonBitmap = null;
        ocrButtonBitmap = null;
        enhanceButtonBitmap = null;
        flashButtonBitmap = null;
        zoomButtonBitmap = null;
        gridButtonBitmap = null;
        micButtonBitmap = null;
        prevPageButtonBitmap = null;
        nextPageButtonBitmap = null;
        previewBitmap = null;
        previewScale = -1.0F;
        enhancedBitmap = null;
        enhancedScale = -1.0F;
        enhanceLevel = 0;
        panStart = new PointF();
        panOffset = new PointF();
        previewRect = new RectF();
        pageIndex = 0;
        pageCount = 0;
        fileName = null;
        filePath = null;
        cameraIcon = null;
        cameraPressedIcon = null;
        galleryIcon = null;
        galleryPressedIcon = null;
        settingsIcon = null;
        settingsPressedIcon = null;
        helpIcon = null;
        helpPressedIcon = null;
        cloudIcon = null;
        cloudPressedIcon = null;
        emailIcon = null;
        emailPressedIcon = null;
        ftpIcon = null;
        ftpPressedIcon = null;
        shareIcon = null;
        sharePressedIcon = null;
        deleteIcon = null;
        deletePressedIcon = null;
        rotateIcon = null;
        rotatePressedIcon = null;
        cropIcon = null;
        cropPressedIcon = null;
        colorIcon = null;
        colorPressedIcon = null;
        grayIcon = null;
        grayPressedIcon = null;
        blackWhiteIcon = null;
        blackWhitePressedIcon = null;
        autoIcon = null;
        autoPressedIcon = null;
        manualIcon = null;
        manualPressedIcon = null;
        singlePageIcon = null;
        singlePagePressedIcon = null;
        dualPageIcon = null;
        dualPagePressedIcon = null;
        bookIcon = null;
        bookPressedIcon = null;
        ocrIcon = null;
        ocrPressedIcon = null;
        enhanceIcon = null;
        enhancePressedIcon = null;
        flashIcon = null;
        flashPressedIcon = null;
        zoomIcon = null;
        zoomPressedIcon = null;
        gridIcon = null;
        gridPressedIcon = null;
        micIcon = null;
        micPressedIcon = null;
        prevPageIcon = null;
        prevPagePressedIcon = null;
        nextPageIcon = null;
        nextPagePressedIcon = null;
        saveIcon = null;
        savePressedIcon = null;
        undoIcon = null;
        undoPressedIcon = null;
        doneIcon = null;
        autoAdvance = false;
        isEditing = false;
        isCropping = false;
        isRotating = false;
        isSaving = false;
        isSharing = false;
        isUploading = false;
        isPrinting = false;
        isRecording = false;
        isPlaying = false;
        zoomActive = false;
        flingEnabled = false;
        lastFlingHandled = false;
        zoomCenterX = 0.0F;
        zoomCenterY = 0.0F;
        showMagnifier = false;
        magnifierActive = false;
        pendingAction = null;
        arrowMode = false;
        drawArrow = null;
        arrowList = new ArrayList<>();
        arrowStartList = new ArrayList<>();
        arrowEndList = new ArrayList<>();
        cornerTopLeft = new PointF(0.0F, 0.0F);
        cornerTopRight = new PointF(0.0F, 0.0F);
        cornerBottomRight = new PointF(0.0F, 0.0F);
        cornerBottomLeft = new PointF(0.0F, 0.0F);
        midTop = new PointF(0.0F, 0.0F);
        midRight = new PointF(0.0F, 0.0F);
        midBottom = new PointF(0.0F, 0.0F);
        midLeft = new PointF(0.0F, 0.0F);
        dragStart = new PointF(0.0F, 0.0F);
        dragCurrent = new PointF(0.0F, 0.0F);
        dragLast = new PointF(0.0F, 0.0F);
        touchDown = new PointF(0.0F, 0.0F);
        touchUp = new PointF(0.0F, 0.0F);
        pinchCenter = new PointF(0.0F, 0.0F);
        pinchStart = new PointF(0.0F, 0.0F);
        pinchLast = new PointF(0.0F, 0.0F);
        pageCornerTopLeft = new PointF(0.0F, 0.0F);
        pageCornerTopRight = new PointF(0.0F, 0.0F);
        pageCornerBottomRight = new PointF(0.0F, 0.0F);
        pageCornerBottomLeft = new PointF(0.0F, 0.0F);
        autoCornerTopLeft = new PointF(0.0F, 0.0F);
        autoCornerTopRight = new PointF(0.0F, 0.0F);
        autoCornerBottomRight = new PointF(0.0F, 0.0F);
        autoCornerBottomLeft = new PointF(0.0F, 0.0F);
        arrowStart = new PointF(0.0F, 0.0F);
        arrowEnd = new PointF(0.0F, 0.0F);
        arrowHeadLeft = new PointF(0.0F, 0.0F);
        arrowHeadRight = new PointF(0.0F, 0.0F);
        clipRect = new Rect();
        overlayLayout = new OverlayLayout();
        overlayRenderer = new OverlayRenderer();
        shadowBitmap = null;
        glowBitmap = null;
        maskBitmap = null;
        frameBitmap = null;
        cacheBitmap = null;
        scratchBitmap = null;
        titleText = null;
        subtitleText = null;
        pageLabel = null;
        countLabel = null;
        modeLabel = null;
        colorLabel = null;
        autoLabel = null;
        ocrLabel = null;
        cloudLabel = null;
        emailLabel = null;
        ftpLabel = null;
        shareLabel = null;
        deleteLabel = null;
        rotateLabel = null;
        cropLabel = null;
        enhanceLabel = null;
        flashLabel = null;
        zoomLabel = null;
        gridLabel = null;
        micLabel = null;
        saveLabel = null;
        undoLabel = null;
        doneLabel = null;
        cancelLabel = null;
        helpLabel = null;
        settingsLabel = null;
        galleryLabel = null;
        cameraLabel = null;
        singlePageLabel = null;
        dualPageLabel = null;
        bookLabel = null;
        manualLabel = null;
        grayLabel = null;
        blackWhiteLabel = null;
        prevPageLabel = null;
        nextPageLabel = null;
        timerLabel = null;
        statusLabel = null;
        warningLabel = null;
        errorLabel = null;
        infoLabel = null;
        destinationLabel = null;
        printLabel = null;
        uploadLabel = null;
        downloadLabel = null;
        privacyLabel = null;
        textLabel = null;
        drawLabel = null;
        arrowLabel = null;
        tapLabel = null;
        magnifierLabel = null;
        menuLabel = null;
        labelOffsetX = 0;
        labelOffsetY = 0;
        labelPadding = 20;
        footerText = null;
        footerIcon = null;
        footerStyle = null;
        footerOffset = 0;
        homePageHost = "www.scanner-vendor.example";
        showHomePage = false;
        enhanceInProgress = false;
        enhancePending = false;
        drawMatrix = new Matrix();
        matrixRotation = 0;
        // These thresholds are compared with raw event pixels and the detector's pixels-per-second
        // velocities. They are not scaled for screen density.
        swipeMinDistance = 200;
        swipeMinVelocity = 200;
        toggleState = new ToggleState(false);
        tapMode = TapModeType.None;
        gestureListener = new GestureDetector.OnGestureListener() {
            // A long, fast horizontal or vertical swipe moves to the previous or next page.
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Flings are ignored while editing or while ScanSettings reports busy. Returning
                // false here tells the detector the gesture was not consumed.
                if (!PreviewOverlay.this.isEditing && !ScanSettings.isBusy()) {
                    // In edit mode, a fling counts only when flingEnabled is set.
                    if (PreviewOverlay.this.isEditMode() && !PreviewOverlay.this.flingEnabled) {
                        return false;
                    }
                    float deltaY = e2.getY() - e1.getY();
                    // Deltas run from the gesture's first down event (e1) to its final event (e2),
                    // not between successive moves.
                    float deltaX = e2.getX() - e1.getX();
                    float absX = Math.abs(deltaX);
                    float absY = Math.abs(deltaY);
                    boolean handled = true;
                    // The dominant axis decides the direction. A tie (absX == absY) falls to the
                    // vertical branch, which then has to pass the vertical thresholds on its own.
                    if (absX > absY) {
                        // Leaving zoom restores the scale saved before the pinch, but only if the
                        // pinch actually changed it. Otherwise the current factor is kept.
                        if (PreviewOverlay.this.zoomActive && PreviewOverlay.this.scaleChanged) {
                            PreviewOverlay.this.scaleFactor = PreviewOverlay.this.savedScaleFactor;
                            PreviewOverlay.this.scaleChanged = false;
                        }
                        // In the horizontal branch, zoom is cleared before the thresholds are
                        // checked, so even a short or slow sideways drag ends zoom. The vertical
                        // branch only clears it after its thresholds pass.
                        PreviewOverlay.this.zoomActive = false;
                        // Both the distance (pixels from the first down event) and the velocity
                        // (pixels per second) must exceed 200. For example, a 250 px swipe at 150
                        // px/s does not change the page, and neither does a 150 px swipe at 900
                        // px/s.
                        if (Math.abs(deltaX) > PreviewOverlay.this.swipeMinDistance
                                && Math.abs(velocityX) > PreviewOverlay.this.swipeMinVelocity) {
                            // A rightward swipe (positive deltaX) asks for the previous page and a
                            // leftward one asks for the next.
                            if (deltaX > 0.0F) {
                                if (!PreviewOverlay.this.isPageNavigationBlocked()) {
                                    // autoAdvance is cleared only when moving backwards. Forward
                                    // swipes leave it as it is.
                                    PreviewOverlay.this.autoAdvance = false;
                                    if (PreviewOverlay.this.listener != null) {
                                        // The index is not clamped here. On page 0 this requests
                                        // -1, and on the last page the forward swipe requests
                                        // pageCount.
                                        PreviewOverlay.this.listener.showPage(PreviewOverlay.this.pageIndex - 1,
                                                PreviewOverlay.this.getPreviewWidth(),
                                                PreviewOverlay.this.getPreviewHeight());
                                    } else {
                                        handled = false;
                                    }
                                } else {
                                    handled = false;
                                }
                            } else if (!PreviewOverlay.this.isPageNavigationBlocked()
                                    && PreviewOverlay.this.listener != null) {
                                // The listener and the navigation block are checked together, so
                                // either one turns a qualifying swipe into an unhandled one.
                                PreviewOverlay.this.listener.showPage(PreviewOverlay.this.pageIndex + 1,
                                        PreviewOverlay.this.getPreviewWidth(), PreviewOverlay.this.getPreviewHeight());
                            } else {
                                handled = false;
                            }
                        } else {
                            handled = false;
                        }
                    } else if (Math.abs(deltaY) > PreviewOverlay.this.swipeMinDistance
                            && Math.abs(velocityY) > PreviewOverlay.this.swipeMinVelocity) {
                        // Zoom is reset only once the vertical swipe qualifies, so a short
                        // vertical drag keeps the current zoom and scale.
                        if (PreviewOverlay.this.zoomActive && PreviewOverlay.this.scaleChanged) {
                            PreviewOverlay.this.scaleFactor = PreviewOverlay.this.savedScaleFactor;
                            PreviewOverlay.this.scaleChanged = false;
                        }
                        PreviewOverlay.this.zoomActive = false;
                        // A downward swipe (positive deltaY) asks for the previous page and an
                        // upward one asks for the next, matching the horizontal mapping.
                        if (deltaY > 0.0F) {
                            if (!PreviewOverlay.this.isPageNavigationBlocked()) {
                                PreviewOverlay.this.autoAdvance = false;
                                if (PreviewOverlay.this.listener != null) {
                                    PreviewOverlay.this.listener.showPage(PreviewOverlay.this.pageIndex - 1,
                                            PreviewOverlay.this.getPreviewWidth(),
                                            PreviewOverlay.this.getPreviewHeight());
                                } else {
                                    handled = false;
                                }
                            } else {
                                handled = false;
                            }
                        } else if (!PreviewOverlay.this.isPageNavigationBlocked()
                                && PreviewOverlay.this.listener != null) {
                            PreviewOverlay.this.listener.showPage(PreviewOverlay.this.pageIndex + 1,
                                    PreviewOverlay.this.getPreviewWidth(), PreviewOverlay.this.getPreviewHeight());
                        } else {
                            handled = false;
                        }
                    } else {
                        handled = false;
                    }
                    // This records whether the last fling moved a page. It is only written when
                    // the editing and busy check passes, so ignored flings leave the previous
                    // value in place.
                    PreviewOverlay.this.lastFlingHandled = handled;
                    return handled;
                }
                return false;
            }

            @Override
            public boolean onDown(MotionEvent event) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent event) {}

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent event) {}

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                return false;
            }
        };
        // Stores the enhance fraction and starts one enhanced render of the current page at a time.
        enhanceSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Without a listener, slider moves do not even store the fraction.
                if (PreviewOverlay.this.listener != null) {
                    // Progress is stored as a fraction, so 35 becomes 0.35. It is stored on every
                    // change, including programmatic ones and changes made while a render is
                    // running, so the next render always reads the latest value.
                    ScanSettings.setEnhanceFraction(progress / 100.0F);
                    // Only one enhanced render is started at a time. While enhanceInProgress is
                    // set, further slider moves only update the stored fraction. Starting a render
                    // also clears enhancePending.
                    if (!PreviewOverlay.this.enhanceInProgress) {
                        PreviewOverlay.this.enhanceInProgress = true;
                        PreviewOverlay.this.enhancePending = false;
                        ScanSettings.getPreviewColorMode();
                        ColorModeType type = ColorModeType.GrayScale;
                        // The fraction is read back from ScanSettings rather than taken from
                        // progress, so the render uses the stored value. selectedIndex is the
                        // shared static, not a per-view field.
                        PreviewOverlay.this.listener.renderEnhancedPage(PreviewOverlay.this.pageIndex,
                                PreviewOverlay.this.getPreviewWidth(), PreviewOverlay.this.getPreviewHeight(),
                                PreviewOverlay.this.previewBitmap, ScanSettings.getPreviewColorMode(),
                                ScanSettings.getEnhanceFraction(), PreviewOverlay.selectedIndex);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {}

            @Override
            public void onStopTrackingTouch(SeekBar bar) {}
        };
        // The scale detector and the gesture detector are built only after gestureListener is
        // assigned, because the GestureDetector keeps the listener it is given.
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, gestureListener);
        // init() runs last, after every field above has its starting value.
        init();
    }
}
