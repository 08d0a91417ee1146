package com.brivetia.skanapp;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.SeekBar;
import java.util.ArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class PreviewOverlay extends View {
    /**
     * Not final, unlike the key constants, so any code in this class can reassign it.
     */
    private static String TAG = "PreviewOverlay";
    /**
     * Keys come in pairs whose strings differ only in the last letter, "P" or "L" (for example
     * "CropLeftP" and "CropLeftL"). Every string must stay unique, because two fields with the
     * same value would read and write the same entry. Changing a string value changes the key
     * itself; renaming the field does not.
     */
    private static final String CROP_LEFT_KEY = "CropLeftP";
    private static final String CROP_RIGHT_KEY = "CropRightP";
    private static final String CROP_TOP_KEY = "CropTopP";
    private static final String cropBottomPKey = "CropBottomP";
    private static final String cropMidLeftPKey = "CropMidLeftP";
    private static final String cropMidRightPKey = "CropMidRightP";
    private static final String cropMidTopPKey = "CropMidTopP";
    /**
     * The field name has no "L", yet the string ends in "P". Its partner is cropMidBottomLKey
     * ("CropMidBottomL"). Choose a key by its string, not by its field name.
     */
    private static final String cropMidBottomKey = "CropMidBottomP";
    private static final String cropMidWidthPKey = "CropMidWidthP";
    private static final String cropDirtyPKey = "CropIsDirtyP";
    private static final String micLeftTag = "MicLeftP";
    private static final String micRightPKey = "MicRightP";
    private static final String micTopPrefKey = "MicTopP";
    private static final String micBottomPKey = "MicBottomP";
    private static final String autoLeftPKey = "AutoLeftP";
    private Rect textBounds;
    /**
     * None, plus one value for each draggable target. tapMode holds the current value.
     */
    public enum TapModeType {
        None,
        DragPoint,
        DragImage,
        DragArrow,
        DragText
    }

    /**
     * Public, unlike most keys here, so other classes can refer to it directly. select2OcrTextKey
     * is public too.
     */
    public static final String select2OcrGridKey = "Select2OCRGrid";
    /**
     * Field names here do not reliably show the suffix. micRightKey holds "MicRightL" while
     * micRightPKey holds "MicRightP". Likewise autoLeftKey is "AutoLeftL" and autoLeftPKey is
     * "AutoLeftP".
     */
    private static final String micRightKey = "MicRightL";
    private static final String micTopKey = "MicTopL";
    private static final String MIC_BOTTOM_L_TAG = "MicBottomL";
    private static final String autoLeftKey = "AutoLeftL";
    private static final String autoRightLKey = "AutoRightL";
    private static final String autoTopLKey = "AutoTopL";
    private static final String autoBottomLKey = "AutoBottomL";
    private static final String submitLeftLKey = "SubmitLeftL";
    private static final String SUBMIT_RIGHT_KEY = "SubmitRightL";
    private static final String SUBMIT_TOP_KEY = "SubmitTopL";
    private static final String submitBottomTag = "SubmitBottomL";
    private static final String micDirtyKey = "MicIsDirtyL";
    private static final String autoIsDirtyLKey = "AutoIsDirtyL";
    private static final String submitIsDirtyLKey = "SubmitIsDirtyL";
    private static final String rotationMinus90Label = "-90°";
    /**
     * This is one comma-separated string, not an array. Splitting it on "," alone leaves a leading
     * space on the second label (" -90°").
     */
    private static final String rotationLabels = "90°, -90°";
    private static final String pageModeLKey = "PageModeL";
    private static final String AUTO_RIGHT_KEY = "AutoRightP";
    private static final String AUTO_TOP_KEY = "AutoTopP";
    private static final String autoBottomPKey = "AutoBottomP";
    private static final String submitLeftPKey = "SubmitLeftP";
    private static final String submitRightPKey = "SubmitRightP";
    private static final String submitTopPrefKey = "SubmitTopP";
    private static final String submitBottomPKey = "SubmitBottomP";
    private static final String placeArrowWidthKey = "PlaceArrowWidth";
    private static final String placeArrowHeightKey = "PlaceArrowHeight";
    private static final String placeArrowIsSolidKey = "PlaceArrowIsSolid";
    /**
     * Differs from micDirtyKey only in the string's final letter: this one is "MicIsDirtyP" and
     * that one is "MicIsDirtyL". autoIsDirtyKey/autoIsDirtyLKey and
     * submitIsDirtyKey/submitIsDirtyLKey follow the same pattern.
     */
    private static final String micIsDirtyKey = "MicIsDirtyP";
    private static final String autoIsDirtyKey = "AutoIsDirtyP";
    private static final String submitIsDirtyKey = "SubmitIsDirtyP";
    private static final String arModeKey = "ARModeIsOn";
    private static final String pageModeKey = "PageModeP";
    public static final String select2OcrTextKey = "Select2OCRText";
    private static final String cropLeftLKey = "CropLeftL";
    private static final String cropRightLKey = "CropRightL";
    private static final String cropTopLKey = "CropTopL";
    private static final String cropBottomLKey = "CropBottomL";
    private static final String cropMidLeftKey = "CropMidLeftL";
    private static final String cropMidRightKey = "CropMidRightL";
    private static final String cropMidTopKey = "CropMidTopL";
    private static final String cropMidBottomLKey = "CropMidBottomL";
    private static final String cropMidWidthKey = "CropMidWidthL";
    private static final String CROP_DIRTY_KEY = "CropIsDirtyL";
    private static final String micLeftLKey = "MicLeftL";
    /**
     * A single middle-dot character, U+00B7.
     */
    public static final String separator = "·";
    public static float density;
    /**
     * MODE_FIRST, MODE_SECOND and MODE_THIRD are 0, 1 and 4. The values 2, 3 and 5 belong to
     * STATE_TWO, STATE_FRAME_SIZE and GRID_SIZE. All are plain ints, so a value alone cannot show
     * which group it came from.
     */
    public static final int MODE_FIRST = 0;
    public static final int MODE_SECOND = 1;
    public static final int STATE_TWO = 2;
    public static final int STATE_FRAME_SIZE = 3;
    public static final int MODE_THIRD = 4;
    public static final int GRID_SIZE = 5;
    /**
     * Alpha 0x20 is 32 of 255, about 12.5% opaque black. dimColor's 0x80 is 128 of 255, about 50%.
     * accentColor is fully opaque. All three are public and non-final, so any class can change
     * them for every instance.
     */
    public static int shadowColor = Color.argb(0x20, 0, 0, 0);
    public static int dimColor = Color.argb(0x80, 0, 0, 0);
    public static int accentColor = Color.argb(0xFF, 0xF2, 0x55, 0x12);

    /**
     * From here on, the fields are static. Crop, lock and destination state is therefore shared by
     * every instance of the view and outlives any single one.
     */
    private static boolean cropLocked = false;
    private static boolean autoLocked = false;
    private static boolean cropInitialized = false;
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
    /**
     * Only the array reference is volatile. Writes to its eight elements get no visibility
     * guarantee of their own, so another thread sees element updates only under cornerLock or
     * after a new array is assigned to this field.
     */
    private static volatile float[] cornerPoints = new float[8];
    private static volatile boolean autoCropEnabled = false;
    /**
     * Static, so synchronizing on it serializes every PreviewOverlay instance, not just one view.
     */
    private static Object cornerLock = new Object();
    public static int handleSize3 = 6;
    private static boolean clampToBounds = false;
    private static boolean autoDirty = false;
    private static boolean draggingMic = false;
    private static boolean draggingSubmit = false;
    public static int selectedIndex = 0;
    /**
     * volatile makes each write visible to other threads, but it does not make ++ or any other
     * read-modify-write step atomic. Concurrent increments of these counts need their own
     * synchronization.
     */
    private static volatile int pageCount = 0;
    private static volatile int smartphoneCount = 0;
    private static volatile int sdCardCount = 0;
    private static volatile int emailCount = 0;
    private static volatile int computerCount = 0;
    private static volatile int ubuntuCount = 0;
    private static boolean phoneBusy = false;
    private static boolean phoneDone = false;
    private static boolean emailBusy = false;
    private static boolean emailDone = false;
    private static boolean computerBusy = false;
    private static boolean computerDone = false;
    private static boolean desktopAltBusy = false;
    private static boolean desktopAltDone = false;
    private static boolean sdCardBusy = false;
    private static boolean sdCardDone = false;
    private static int drawFlags = 0;
    private static String pdfCaption = "";
    private static int restoreFlags = 0;
    private static String restoreCaption = "";
    private static int updateFlags = 0;
    private static String updateCaption = "";
    /**
     * -1 lies outside any zero-based index, so it can be told apart from a real selection.
     * selectedIndex starts at 0, not at this value. Both fields are public and non-final.
     */
    public static int noSelection = -1;
    private static int colorTextParam = 1;
    private static int gradientFlags = 3;
    /**
     * Starts at MODE_FIRST (0). It is public, static and non-final, so any class can change the
     * mode for every instance at once.
     */
    public static int activeMode = MODE_FIRST;
    public static int activeTool = 0;
    public static int activeColorIndex = 0;
    private static int lastOrientation = 0;
    public static volatile boolean busy3 = false;
    public static volatile boolean isMicActive = false;
    public static volatile boolean cropReady = false;
    public static volatile boolean autoCapture = false;
    public static volatile int pendingX = 0;
    public static volatile int pendingY = 0;
    private static String downloadCaption = "";
    private static boolean arMarkerPending = false;
    private static boolean arMarkerVisible = false;
    private static boolean arMarkerHidden = false;
    public static volatile int currentPageIndex = 0;
    private static float offsetX2 = 0.0F;
    private static float offsetY2 = 0.0F;
    private static float offsetThreshold = 0.009F;
    private static int tiltLimitDeg = 15;
    /**
     * The initial arrow is 200 by 100 and hollow. placeArrowWidthKey, placeArrowHeightKey and
     * placeArrowIsSolidKey carry the matching names.
     */
    public static float placeArrowWidth = 200.0F;
    public static float placeArrowHeight = 100.0F;
    public static boolean placeArrowIsSolid = false;

    private CropController cameraController;
    private CropProcessor cameraCallback;
    private float zoomCenterX;
    private float zoomCenterY;
    private float secondTouchX;
    private float secondTouchY;
    private float touchDownX;
    private float touchDownY;
    private float anchorX;
    private float anchorY;
    private float textDragStartX;
    private float textDragStartY;
    private float cropDragStartX;
    private float cropDragStartY;
    private float panStartX;
    private float panStartY;
    private int[] cachedPixels;
    /**
     * Starts true, so the first read of this flag treats the view as needing work before anything
     * has set it.
     */
    private boolean dirty = true;
    private int verticalPadding = 0;
    private int defaultMargin = 48;
    private int handleSize = 36;
    private Rect barRect = new Rect();
    private int hitLeftIndex = 0;
    private int fitHeightOffset = 0;
    private int gapSize = 0;
    private int dragAnchor = 0;
    private int alphaHandle = 128;
    /**
     * These blank final fields (this one and those below) have no initializer. Each constructor
     * must assign every one of them exactly once, or the class does not compile.
     */
    private final int strokeWidth;
    private final int handleSize2;
    private boolean helpVisible;
    private boolean captureVisible;
    private boolean handleDragged;
    private volatile boolean needsRedraw;
    private boolean autoCaptureActive;
    private int activeIndex;
    private int alphaValue;
    private int activeFrameColor;
    private int cornerRadius;
    private int activeColor;
    private int cornerInset;
    private int iconSize;
    private int iconSpacing;
    private int frameInset;
    private int maxPages;
    private ColorFilter colorFilter;
    private boolean cropActive;
    private boolean autoModeEnabled;
    private Rect helpRect;
    private Rect closeRect;
    private Rect backRect;
    private Rect addArrowBounds;
    private Rect addImageBounds;
    private Rect memoryRect;
    private Rect photoRect;
    private Rect pdfRect;
    private Rect speakerRect;
    private Rect expandRect;
    private Rect autoToggleRect;
    private Rect ubuntuRect;
    private Rect computerRect;
    private Rect emailRect;
    private Rect sdCardBounds;
    private Rect previewRect;
    private Rect labelBounds;
    private Rect downloadRect;
    private Rect wideLabelBounds;
    private Rect audioRect;
    private Rect auxRect;
    private Rect captureRect;
    private Rect rotateIconRect;
    private Rect cropLabelRect;
    private Rect showRect;
    private Rect cropModeRect;
    private Rect rotateRect;
    private Rect repeatRect;
    private Rect textImageRect;
    private Rect autoRepeatRect;
    private Rect micRingRect;
    private Rect fontSizeRect;
    private Rect bwSignRect;
    private Rect gradientRect;
    private Rect colorChangeRect;
    private Rect lensRect;
    private Rect blankRect;
    private boolean disabled;
    private Rect pageModeRect;
    private Rect minCropRect;
    private Rect autoRect;
    private Rect micRect;
    private Rect autoLabelRect;
    private Rect submitRect;
    private AutoModeType autoCaptureMode;
    private AutoModeType autoSubmitMode;
    private AutoModeType autoMicMode;
    private boolean micMoved;
    private boolean autoMoved;
    private boolean submitMoved;
    private RectF drawRectF;
    private int touchMode;
    private float focusX;
    private float focusY;
    private int crosshairRadius;
    private int crosshairDotRadius;
    private int autoCaptureDelay;
    private boolean isFocusLocked;
    private MidCropType midCropSide;
    private Bitmap cachedBitmap;
    private int rotation;
    private Object bitmapLock;
    private Rect leftPanelRect;
    private Rect rightPanelRect;
    private Rect adjustSizeRect;
    private Rect showCropModeRect;
    private Rect retakeRect;
    private Rect redoRect;
    private Rect undoRect;
    private Rect smartImageRect;
    private Rect lensActionRect;
    private Rect topPanelRect;
    private Rect bottomPanelRect;
    private Rect cropHandleRect;
    private Paint borderPaint;
    private Paint textPaint;
    private Paint cornerPaint;
    private Rect buttonBounds;
    private Rect captionBounds;
    private RectF selectionRect;
    private RectF selectionRectAlt;
    private int edgeInset;
    private Paint paint;
    private boolean magnifierVisible;
    private float lastTouchX;
    private float lastTouchY;
    private boolean touchMoved;
    private final int touchSlop;
    private int activePointerId;
    private int touchIdDown;
    private int touchIdAnchor;
    private int touchIdText;
    private int touchIdCrop;
    private int touchIdPan;
    private final int gutterWidth;
    private final int gutterHeight;
    private final int labelSpacing;
    private final int labelOffset;
    private final int labelHeight;
    private final int cellHeight;
    private final int cellWidth;
    private int cropHandleIndex;
    private int textHandleIndex;
    private final int cellPadding;
    private final int rowSpacing;
    private final int columnSpacing;
    private int gridSize;
    private final int iconInset;
    private final int sideMargin;
    private final int topMargin;
    private final int bottomMargin;
    private final int minWidth;
    private final int minHeight;
    private final int arrowHeadSize;
    private final int arrowStrokeWidth;
    private final int textPadding;
    private final int textMargin;
    private int colorOffset;
    private int cachedLabelWidth;
    private Bitmap previewBitmap;
    private Bitmap overlayBitmap;
    private Paint bitmapPaint;
    private Paint overlayPaint;
    private boolean pageModeInitialized;
    private PageModeType pageMode;
    private boolean isPageModeInitializing;
    private boolean auxEnabled;
    private boolean isSinglePageZoom;
    private boolean hasPendingScale;
    private float pendingScale;
    private int magnifierIndex;
    private boolean previewPaused;
    private final int pageGap;
    private final int pageMargin;
    private final int pageLabelHeight;
    private final int pageLabelWidth;
    private long lastCaptureTime;
    private long captureIntervalMs;
    private int captureCountdown;
    private ArrayList<OverlayLabel> gridCells;
    private int pendingCount;
    private int cloudCount;
    private int queuedCount;
    private boolean phoneSelected;
    private boolean sdCardSelected;
    private boolean emailSelected;
    private boolean computerSelected;
    private boolean desktopAltSelected;
    private boolean micEnabled;
    private boolean wifiEnabled;
    private boolean emailEnabled;
    private boolean computerEnabled;
    private boolean hideSmartphoneBadge;
    private boolean sdCardEnabled;
    private boolean speakerEnabled;
    private boolean hideAllPanels;
    private ARButtonState arButton;
    private DestinationState animator;
    private ButtonState buttonState;
    private long animationStart;
    private volatile boolean capturePending;
    private volatile boolean saveInProgress;
    private boolean hasPageText;
    private String pageText;
    private Bitmap helpIcon;
    private Bitmap closeIcon;
    private Bitmap backIcon;
    private Bitmap micIcon;
    private Bitmap micOffIcon;
    private Bitmap autoIcon;
    private Bitmap autoOffIcon;
    private Bitmap submitIcon;
    private Bitmap cropIcon;
    private Bitmap cropOffIcon;
    private Bitmap rotateIcon;
    private Bitmap pageModeIcon;
    private Bitmap singlePageIcon;
    private Bitmap doublePageIcon;
    private Bitmap arModeIcon;
    private Bitmap arModeOffIcon;
    private Bitmap arrowIcon;
    private Bitmap textIcon;
    private Bitmap imageIcon;
    private Bitmap ocrGridIcon;
    private Bitmap ocrTextIcon;
    private Bitmap settingsIcon;
    private float markerScale;
    private Bitmap markerBitmap;
    private float markerAngle;
    private int markerAlpha;
    private PointF markerStart;
    private PointF markerEnd;
    private RectF markerBounds;
    private int markerWidth;
    private int markerHeight;
    private String markerCaption;
    private String markerSubCaption;
    private Bitmap phoneIcon;
    private Bitmap sdCardIcon;
    private Bitmap emailIcon;
    private Bitmap computerIcon;
    private Bitmap ubuntuIcon;
    private Bitmap cloudIcon;
    private Bitmap pdfIcon;
    private Bitmap photoIcon;
    private Bitmap speakerIcon;
    private Bitmap speakerOffIcon;
    private Bitmap expandIcon;
    private Bitmap collapseIcon;
    private Bitmap downloadIcon;
    private Bitmap uploadIcon;
    private Bitmap memoryIcon;
    private Bitmap previewIcon;
    private Bitmap undoIcon;
    private Bitmap redoIcon;
    private Bitmap retakeIcon;
    private Bitmap deleteIcon;
    private Bitmap saveIcon;
    private Bitmap shareIcon;
    private Bitmap flashIcon;
    private Bitmap flashOffIcon;
    private Bitmap zoomInIcon;
    private Bitmap zoomOutIcon;
    private Bitmap lockIcon;
    private Bitmap unlockIcon;
    private Bitmap checkIcon;
    private Bitmap cancelIcon;
    private Bitmap colorIcon;
    private Bitmap grayIcon;
    private Bitmap blackWhiteIcon;
    private Bitmap contrastIcon;
    private Bitmap brightnessIcon;
    private Bitmap gradientIcon;
    private Bitmap lensIcon;
    private Bitmap blankIcon;
    private Bitmap fontSizeIcon;
    private Bitmap boldIcon;
    private Bitmap italicIcon;
    private Bitmap alignLeftIcon;
    private Bitmap alignCenterIcon;
    private Bitmap alignRightIcon;
    private Bitmap solidArrowIcon;
    private Bitmap hollowArrowIcon;
    private Bitmap rotateLeftIcon;
    private Bitmap rotateRightIcon;
    private Bitmap flipIcon;
    private Bitmap gridIcon;
    private Bitmap repeatIcon;
    private Bitmap autoRepeatIcon;
    private Bitmap micRingIcon;
    private Bitmap smartImageIcon;
    private Bitmap wifiIcon;
    private Bitmap audioIcon;
    private Bitmap auxIcon;
    private Bitmap captureIcon;
    private Bitmap adjustSizeIcon;
    private boolean showHelp;
    private boolean showGrid;
    private boolean showArrows;
    private boolean showText;
    private boolean showImages;
    private boolean showMarker;
    private boolean showDestinations;
    private boolean showEditBar;
    private boolean showColorBar;
    private boolean showLens;
    private boolean isEditing;
    private boolean isPlacingArrow;
    private boolean isPlacingText;
    private float textScale;
    private float arrowScale;
    private boolean textSelected;
    private boolean arrowSelected;
    private RegionShape activeRegion;
    private boolean regionMoved;
    private DrawArrow activeArrow;
    private ArrayList<Shape2> shapes;
    private ArrayList<RegionShape> regions;
    private ArrayList<DrawArrow> arrowsList;
    private PointF cropTopLeft;
    private PointF cropTopRight;
    private PointF cropBottomRight;
    private PointF cropBottomLeft;
    private PointF cropMidTop;
    private PointF cropMidBottom;
    private PointF cropMidLeft;
    private PointF cropMidRight;
    private PointF dragStart;
    private PointF dragCurrent;
    private PointF dragOffset;
    private PointF pinchStart;
    private PointF pinchCurrent;
    private PointF pinchCenter;
    private PointF arrowStart;
    private PointF arrowEnd;
    private PointF arrowStartPrevious;
    private PointF arrowEndPrevious;
    private PointF textOrigin;
    private PointF textOffset;
    private PointF imageOrigin;
    private PointF imageOffset;
    private PointF magnifierCenter;
    private PointF magnifierSource;
    private PointF tapPoint;
    private PointF lastTapPoint;
    private PointF mapTouchToSource;
    private PointF mapSourceToView;
    private Rect magnifierRect;
    private PreviewState previewState;
    private PreviewSettings previewSettings;
    private Bitmap phoneIconPressed;
    private Bitmap sdCardIconPressed;
    private Bitmap emailIconPressed;
    private Bitmap computerIconPressed;
    private Bitmap ubuntuIconPressed;
    private Bitmap cloudIconPressed;
    private Bitmap pdfIconPressed;
    private Bitmap photoIconPressed;
    private Bitmap speakerIconPressed;
    private Bitmap speakerOffIconPressed;
    private Bitmap expandIconPressed;
    private Bitmap collapseIconPressed;
    private Bitmap downloadIconPressed;
    private Bitmap uploadIconPressed;
    private Bitmap memoryIconPressed;
    private Bitmap previewIconPressed;
    private Bitmap undoIconPressed;
    private Bitmap redoIconPressed;
    private Bitmap retakeIconPressed;
    private Bitmap deleteIconPressed;
    private Bitmap saveIconPressed;
    private Bitmap shareIconPressed;
    private Bitmap flashIconPressed;
    private Bitmap flashOffIconPressed;
    private Bitmap zoomInIconPressed;
    private Bitmap zoomOutIconPressed;
    private Bitmap lockIconPressed;
    private Bitmap unlockIconPressed;
    private Bitmap checkIconPressed;
    private Bitmap cancelIconPressed;
    private Bitmap colorIconPressed;
    private Bitmap grayIconPressed;
    private Bitmap blackWhiteIconPressed;
    private Bitmap contrastIconPressed;
    private Bitmap brightnessIconPressed;
    private Bitmap gradientIconPressed;
    private Bitmap lensIconPressed;
    private Bitmap blankIconPressed;
    private Bitmap fontSizeIconPressed;
    private Bitmap boldIconPressed;
    private Bitmap italicIconPressed;
    private Bitmap alignLeftIconPressed;
    private Bitmap alignCenterIconPressed;
    private Bitmap alignRightIconPressed;
    private Bitmap solidArrowIconPressed;
    private Bitmap hollowArrowIconPressed;
    private Bitmap rotateLeftIconPressed;
    private Bitmap rotateRightIconPressed;
    private Bitmap flipIconPressed;
    private Bitmap gridIconPressed;
    private Bitmap repeatIconPressed;
    private Bitmap autoRepeatIconPressed;
    private Bitmap micRingIconPressed;
    private Bitmap smartImageIconPressed;
    private Bitmap wifiIconPressed;
    private Bitmap audioIconPressed;
    private Bitmap auxIconPressed;
    private Bitmap captureIconPressed;
    private int countdownSeconds;
    private int countdownStep;
    private int countdownMax;
    /**
     * Keeping the handle returned by scheduling lets a pending or repeating countdown be stopped
     * later through ScheduledFuture.cancel.
     */
    private ScheduledFuture<?> countdownFuture;
    private Runnable countdownTask;
    private ScheduledThreadPoolExecutor countdownExecutor;
    private int countdownValue;
    private String countdownText;
    /**
     * volatile so a write from one thread, such as a task run by countdownExecutor, is visible to
     * the others. tiltWarning and tiltLocked work the same way.
     */
    private volatile boolean countdownRunning;
    private volatile boolean tiltWarning;
    private volatile boolean tiltLocked;
    private Matrix cropMatrix;
    private int overlayWidth;
    private int overlayHeight;
    private int overlayOrientation;
    /**
     * Has no access modifier, so it is package-private and other classes in com.brivetia.skanapp can
     * reach it. seekBarListener is the same.
     */
    OverlayListener listener;
    private TapModeType tapMode;
    private GestureDetector.OnGestureListener gestureListener;
    SeekBar.OnSeekBarChangeListener seekBarListener;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
}
