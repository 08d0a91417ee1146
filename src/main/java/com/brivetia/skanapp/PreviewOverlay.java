package com.brivetia.skanapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint.Style;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.SeekBar;
import androidx.core.view.MotionEventCompat;
import com.brivetia.skanapp.pdf.FocusPoint;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The overlay drawn over the camera preview: crop frame, toolbar, destinations, page review,
 * colour modes, annotation and OCR selection.
 */
public class PreviewOverlay extends View {
    // Set by the constructors only.
    private Bitmap lensTextIcon, printIcon, pressMarkIcon, pressMarkAltIcon, bluetoothIcon2, wireIconSmall, pinIcon, starIcon, menuIcon;
    private Object arrowListener, selectedItem, draggedItem, copiedItem;
    private int iconMargin, footerColor;
    private String labelText, subLabelText, footerText, websiteUrl;
    private boolean colorModeReset, movingHandle, movingMid;
    private int minFlingDistance = 200;
    private int minFlingVelocity = 200;


    public static final String select2OcrGridKey = "Select2OCRGrid";

    private static final String MIC_BOTTOM_L_TAG = "MicBottomL";

    private static final String MIC_IS_DIRTY_P_TAG = "MicIsDirtyP";


    public static  final int STATE_TWO = 2;


    /**
     * Alpha 128 of 255 gives roughly half opacity. The field is public, static and mutable, so a
     * change affects every overlay.
     */
    public static int dimColor = Color.argb(128, 0, 0, 0);

 // 50% transparent black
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
    private IPreviewDestinationCallback cameraController;

    private int handleSize = 36;

    private int cornerRadius = 300;

    private int cornerInset = 20;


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
    private int activeButtonColor = Color.argb(255, 0x00, 0xBB, 0xFF);

 // #00BBFF
    // Green button color (frame recalib)
    private int recalibButtonColor = Color.argb(255, 0x00, 0xFF, 0x00);

 // #00FF00
    // Default button color
    private int defaultButtonColor = Color.argb(255, 210, 210, 210);


    private int greenColor = Color.argb(255, 17, 164, 98);

 // Green
    private int amberColor = Color.argb(255, 252, 205, 71);

 // Amber
    private int blueColor = Color.argb(255, 65, 133, 251);

 // Blue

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


    private AutoModeType autoCaptureMode = AutoModeType.Disabled;

     // off by default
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
    private Object bitmapLock = new Object();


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

    private Paint cornerPaint = new Paint();

  // For the actual button circle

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
    private int touchIdNone = -1;


    private int activePointerId = touchIdNone;

    private int touchIdDown = touchIdNone;

    /**
     * -1 in these indexes means no item is active, dragged, resized or hovered.
     */
    private int activeIndex=-1;

    private int dragIndex = -1;

    private int resizeIndex = -1;

    private int hoverIndex = -1;

    public static final int modeNone = 0;

    private int Triple = 1;

    private int modeSecond = 2;

    private int modeThird = 3;

    private int modeFourth = 4;

    private int modeFifth = 5;

    private int modeSixth = 6;

    public static int currentMode = 0;

    private int previousMode = 0;


    private int maxPages = 0;

    private int optionA = 1;

    private int optionB = 2;


    private int currentOption = 0;


    private int slotNone = 0;

    private int slotFirst = 1;

    private int slotSecond = 2;

    private int slotThird = 3;

    private int slotFourth = 4;

    private int slotFifth = 5;

    private int slotSixth = 6;

    private int slotSeventh = 7;

    private int slotEighth = 8;

    private int slotNinth = 9;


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


    private int phaseNone = 0;

    private int phaseFirst = 1;

    private int phaseSecond = 2;

    private int phaseThird = 3;


    /**
     * Starts at construction time, so the first tap's interval is measured from when the view was
     * created. Taps further apart than doubleTapTimeout (800 ms) do not count as a double tap.
     */
    private long lastTapTime = System.currentTimeMillis();

    private long doubleTapTimeout = 800L;

    private int tapCount = 0;

    private ArrayList<OverlayLabel> gridCells = new ArrayList<>();

    private int gridCellIndex = 0;


    private int alphaHigh = 196;

    private int alphaMid = 128;


    private boolean pickingColor = false;

    private boolean hideSmartphoneBadge = true;

    private boolean showDesktopAlt = false;

    private boolean hideAllPanels = false;

    private boolean hideSend = false;

    private boolean cloudEnabled=false;

    private static boolean draggingSubmit = false;

    private boolean draggingCrop = false;

    private boolean invertScale = false;

    private boolean autoSubmitPending = false;

    private boolean autoMicPending = false;

    private boolean cropPending = false;

    private boolean focusPending = false;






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

    private boolean handleDragged = false;

    private volatile boolean renderBusy = false;

    private boolean initialized = false;

    private int handleSize2 = 1;

    private int borderWidth = 1;


    private int skyBlueColor = 0xFF00BBFF;

    private int lightGrayColor = 0xFFD2D2D2;

    private int darkGreenColor = 0xFF11A462;

    private int yellowColor = 0xFFFCCD47;

    private ColorFilter colorFilter = null;

    private boolean arrowMode = false;


    private Rect fileRect = new Rect();

    private Rect fileRect2 = new Rect();


	/**
	 * The rectangle of the crop outline
	 */
	private static Rect cropRect = new Rect();

    private Rect bounds0Rect = new Rect();

    private Rect bounds1Rect = new Rect();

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

    private Rect bounds18Rect = new Rect();

    private Rect bounds19Rect = new Rect();

    private Rect bounds20Rect = new Rect();

    private Rect bounds21Rect = new Rect();

    private Rect bounds22Rect = new Rect();

    private Rect textRect = new Rect();

    private Rect navLeftRect = new Rect();

    private Rect navRightRect = new Rect();

    private Rect moreRect = new Rect();

    private Rect cropConfirmRect = new Rect();

    private Rect submitMoreRect = new Rect();

    private Rect moreBounds = new Rect();

    private Rect toolbarRect = new Rect();

    private boolean panelShown = false;

    private Rect statusRect = new Rect();

    private Rect labelRect = new Rect();

    private Rect iconRect = new Rect();

    private Rect badgeRect = new Rect();

    private Rect hintRect = new Rect();

    private Rect frameRect = new Rect();

    private boolean guidesVisible = true;

    private RectF drawRectF = new RectF();


    private Rect buttonBounds = new Rect();


    private RectF srcRectF = new RectF();

    private RectF dstRectF = new RectF();

    private int noIndex = -1;

    private int selectedStrokeIndex = -1;

    private int selectedTextIndex = -1;

    private int selectedArrowIndex = -1;

    private int selectedHandleIndex = -1;


    /**
     * Gesture states run from 0 to 6, and each value must stay distinct.
     */
    private int idleState = 0;

    private int pressState = 2;

    private int dragState = 3;

    private int resizeState = 4;

    private int rotateState = 5;

    private int releaseState = 6;


    private int textHandleIndex = 0;

    private int cropHandleIndex = 0;

    private int onePage = 1;

    private int twoPages = 2;

    /**
     * This starts as touchNone. The touch constants below run from 0 to 9 and must stay distinct.
     */
    private int touchMode = 0;

    private int touchNone = 0;

    private int touchDown = 1;

    private int touchMove = 2;

    private int touchPan = 3;

    private int touchZoom = 4;

    private int touchCrop = 5;

    private int touchText = 6;

    private int touchStroke = 7;

    private int touchArrow = 8;

    private int touchHandle = 9;
    private float lastTouchX;
    private float lastTouchY;

    private Bitmap magnifierBitmap = null;

    private Bitmap loupeBitmap = null;

    private Paint magnifierPaint = null;

    private Paint loupePaint = null;

    private boolean captureVisible = false;

    private boolean isPageModeInitializing = false;

    private boolean needsRedraw = false;

    private boolean arActive = false;

    private boolean auxEnabled = false;


    private float screenDensity = 0;

    private int gridSize = 96;

    private boolean hasItems = false;



    private int gridNone = 0;

    private int gridRows = 1;

    private int gridColumns = 2;


    private long lastCaptureTime = System.currentTimeMillis();

    private long captureIntervalMs = 800;


    private int cachedLabelWidth = 0;




    private int pendingCount = 0;


    private int alphaValue = 196;

    private int dimAlpha = 128;


    private boolean previewLocked = false;


    private boolean zoomActive = false;


    private boolean zoomPending = false;


    private boolean collapsed = false;

    private boolean collapsePending = false;


    private boolean emailEnabled = false;

    private boolean computerEnabled = false;

    private boolean sdCardEnabled = false;


    private ARButtonState arButton = new ARButtonState();

    private DestinationHolder animator = new DestinationHolder();


    private ButtonState gestureState2 = new ButtonState();

    private long animationStart = 0;


    /**
     * volatile makes writes visible across threads, but a check followed by a set is still not
     * atomic.
     */
    private volatile boolean busy = false;

    private boolean visible = true;

    private Bitmap overlayBitmap = null;

    private Bitmap frameBitmap = null;

    private Bitmap maskBitmap = null;

    private Bitmap thumbBitmap = null;

    private Bitmap scaledBitmap = null;

    private Bitmap bufferBitmap = null;

    private Bitmap previewBitmap = null;

    private float displayScale = -1f;

    private Bitmap cropBitmap = null;


    /**
     * Being static, this is shared by every instance of this view.
     */

    private static final String micIsDirtyKey = "MicIsDirtyP";


	private static String TAG = "PreviewOverlay";


	private static final String cropLeftPKey = "CropLeftP";

	private static final String cropRightPKey = "CropRightP";

	private static final String micTopPKey = "MicTopP";

	private static final String submitRightLKey = "SubmitRightL";

	private static final String autoTopPKey = "AutoTopP";

	private static final String submitBottomPKey = "SubmitBottomP";

	private static final String cropMidLeftLKey = "CropMidLeftL";

	private static final String cropMidRightLKey = "CropMidRightL";

	public static final String select2OcrTextKey = "Select2OCRText";


	/**
	 * Separator string
	 */
	public static final String separator = "·";


	public static float density;


	public static final int DefaultType = 0;

	public static final int QuadType = 1;

	public static final int TwinCurveType = 2;

	public static final int MagnetType = 3;

	public static final int GridType = 5;


	public static int shadowColor = Color.argb(0x20, 0x00, 0x00, 0x00);

 // dark
	public static int accentColor = Color.argb(0xff, 0xf2, 0x55, 0x12);

	private static RectF gutterRect = new RectF();

	private static RectF gutterBottomRect = new RectF();


	private static int cropMidWidth = 0;


	private static volatile float[] cornerPoints = new float[8];


	private static volatile boolean autoCropEnabled = false;


	public static int handleSize3 = 6;

	private static boolean autoDirty = false;

	private static boolean draggingMic = false;


	private static boolean phoneSelected = false;

	private static boolean phoneConvert = false;


	private static boolean sdCardSelected = false;

	private static boolean sdCardConvert = false;


	private static boolean emailSelected = false;

	private static boolean emailConvert = false;


	private static boolean computerSelected = false;

	private static boolean computerConvert = false;

	private static boolean desktopAltSelected = false;

	private static boolean desktopAltConvert = false;


	private static int drawFlags = 0;

	private static String pdfCaption = "";


	private static int restoreFlags = 0;

	private static String restoreCaption = "";


	private static int updateFlags = 0;

	private static String updateCaption = "";

	/**
	 * for color /grayscale brightness/contrast
	 */
	private static int colorTextParam = 1;

	private static int gradientFlags = 3;

	public static int penWidthThin = 0;

	public static int penWidthMid = 0;

	public static int penWidthThick = 0;


	private static int buttonFlags = 0;


	public static volatile boolean busy3 = false;

	public static volatile boolean cropReady = false;

	public static volatile boolean autoCapture = false;


	private static String downloadCaption = "";


	private static boolean captureButtonOn = false;

	private static boolean arMarkerVisible = false;

	private static boolean micButtonOn = false;


	public static float arrowLength = 200.0F;
    private ICameraCallback cameraCallback;


	private boolean enabled = true;


	private int defaultMargin = 48;

	private Rect barRect = new Rect();

	private int hitLeftIndex = 0;

	private int fitHeightOffset = 0;

	private int dragAnchor = 0;

	private int alphaHandle = 128;

	private int penWidthFrame;

	private int buttonFlagO;

	private int buttonFlagP;

	private int gDriveYellow;
	/** Google Drive status: 1 the client is connected, 2 files wait for Drive. */
	public static int mIsGDriveConnectedFlag = 0;

	private Rect minCropRect = new Rect();


	private boolean inFocus;

	private boolean phoneVoiceMail;

	private boolean sdCardVoiceMail;

	private boolean emailVoiceMail;

	private boolean computerVoiceMail;

	private boolean desktopAltVoiceMail;

	private int viewWidth;

	private int viewHeight;


	private ScheduledFuture<?> timerFuture;

	private Runnable timerTask;

	private ScheduledThreadPoolExecutor timerExecutor;

	private int secondaryTimer;

	private volatile boolean isCropCornerMode;

    private static final String autoIsDirtyKey = "AutoIsDirtyP";

    private static final String autoLeftKey = "AutoLeftL";


    private static final String CROP_DIRTY_KEY = "CropIsDirtyL";

    private static final String cropMidTopKey = "CropMidTopL", cropMidBottomKey2 = "CropMidBottomL";

    private static final String cropMidWidthKey = "CropMidWidthL";

    private static final String placeArrowWidthKey = "PlaceArrowWidth";

    public static final int MODE_FIRST = 0;

    public static final int MODE_SECOND = 1;

    private Rect leftFrame = new Rect();

    private Rect rightFrame = new Rect();

    public static volatile int pendingX = 0, pendingY = 0, pageIndex2 = 0;

    private boolean centering = false;


    private int pageIndex;
    private Bitmap pdfIcon;
    private Bitmap jpegIcon;
    private Bitmap tapeIcon;
    private Bitmap fingerIcon;

    private Bitmap checkBoxIcon;
    private Bitmap checkBoxBlankIcon;
    private Bitmap impexIcon;

    private Bitmap editIcon;

    private Bitmap ocrIcon;
    private Bitmap folderIcon;

    private Bitmap chevronLeftIcon;

    private Bitmap chevronRightIcon;
    private Bitmap backIcon;
    private Bitmap deleteIcon;
    private Bitmap dropDownIcon;
    private Bitmap downloadIcon;
    private Bitmap newFolderIcon;
    private Bitmap fileOpenIcon;
    private Bitmap volumeDownIcon;
    private Bitmap volumeUpIcon;

    private Bitmap attentionIcon;

    private Bitmap smartphoneIcon;
    private Bitmap sdCardDestIcon;

    private Bitmap emailBitmap;

    private Bitmap computerBitmap;
    private Bitmap smartphoneHelpIcon;
    private Bitmap sdCardHelpIcon;
    private Bitmap searchIcon;
    private Bitmap searchFilterIcon;
    private Bitmap keywordIcon;
    private Bitmap ocrYellowIcon;

    public static volatile boolean isMicActive = false;

    private static final String micTopPrefKey = "MicTopP";

    private static final String autoTopLKey = "AutoTopL";

    private static final String autoBottomLKey = "AutoBottomL";

    private int gapSize = 0;

    private static boolean cropLocked = false;

    private static boolean autoLocked  = false;

    private static boolean cropInitialized = false;

    private static RectF cropMidRect = new RectF();

    private static boolean clampToBounds = false;

    public static volatile int cropLeft;

    public static volatile int cropTop;

    public static float arrowWidth = 100.0f;

    public static boolean pendingRedraw = false;

    private int buttonFlag;

    private int autoCaptureColor;

    private int pageCount2;

    private String fileName;

    private String fileName2;

    private boolean autoCropPending;

    private boolean cropEditMode;

    private boolean needsReset;

    private float offsetX;

    private float offsetY;

    private GridOverlay autoCropDetector;

    private GridSelection arrowStyle;

    private Bitmap ubuntuBitmap;

    private Bitmap pdfIcon2;

    private Matrix drawMatrix = new Matrix();

  private static final String cropDirtyKey = "CropIsDirtyP";

  private static final String autoRightKey = "AutoRightL";

  private int verticalPadding = 0;

  /**
   * Shared by every overlay instance and read during drawing. A value above zero tints the photo
   * icon.
   */
  private static volatile int pageCount = 0;
    private Rect smartphoneBounds = new Rect();

    private Bitmap headsetIcon;

    private Bitmap iconP;

    private Bitmap leftIcon;

    private Bitmap descriptionIcon;

    private Bitmap contactsDoubleIcon;

    private Bitmap contactsRightIcon;

    private Bitmap whiteBalanceIcon2;

    private Bitmap pressMarkC;

    private Bitmap bluetoothIcon;
    private Bitmap cloudQueueIconSmall;

    private Bitmap longTapIcon;

    private Bitmap dragHandleIcon;

    private Bitmap jpegIcon2;

    private Bitmap colorIcon;

    private Bitmap colorLensTextIcon;

    private Bitmap gradientIcon2;

    private Bitmap bwIcon;

    private Bitmap voiceMailIcon;

    private Bitmap pressThreeIcon;
    private Bitmap sendIconAlt;

    private Bitmap tapIcon;

    private Bitmap arIcon2;

    private Bitmap settingsIcon2;

    private Bitmap browseIcon;

    private Bitmap micIcon2;

    private Bitmap pauseIcon;
    private Bitmap mailIcon;

    private Bitmap contactsIcon;

    private Bitmap cameraIcon2;

    private Bitmap pressMarkB;

    private Bitmap photoIcon;

    private Bitmap sendIcon;
    private Bitmap pdfNativeIcon;
    private Bitmap playIcon;

    private static final String CROP_LEFT_KEY = "CropLeftP";

    private static final String CROP_RIGHT_KEY = "CropRightP";

    private static final String CROP_TOP_KEY = "CropTopP";

    private static final String CROP_BOTTOM_KEY = "CropBottomP";

    private static final String CROP_MID_LEFT_KEY = "CropMidLeftP";

    private static final String micLeftTag = "MicLeftP";

    private static final String autoRightLKey = "AutoRightL";

    private static final String submitLeftLKey = "SubmitLeftL";

    private static final String SUBMIT_RIGHT_KEY = "SubmitRightL";

    private static final String SUBMIT_TOP_KEY = "SubmitTopL";

    private static final String submitBottomTag = "SubmitBottomL";

    private static final String autoIsDirtyLKey = "AutoIsDirtyL";

    private static final String autoBottomPKey = "AutoBottomP";

    // Orange highlight
    private static RectF cornerTopLeft = new RectF();

    private static RectF cornerBottomRight = new RectF();


    private static volatile int smartphoneCount = 0;

    private static volatile int sdCardCount = 0;

    private static volatile int emailCount = 0;

    private static volatile int computerCount = 0;

    private static volatile int ubuntuCount = 0;

    private static boolean phoneActive = false;

    private static boolean sdCardActive = false;

    private static boolean emailActive = false;

    private static boolean computerActive = false;

    private static boolean desktopAltActive = false;

    private boolean phoneHidden;

    private boolean sdCardHidden;

    private boolean emailHidden;

    private boolean computerHidden;

    private boolean desktopAltHidden;

    private boolean busy2;

    private boolean annotateMode;

    private boolean cropActive2;

    private boolean eraseMode;

    private ArrayList<PenStroke> strokes;

    private ArrayList<TextBox> textBoxes;

    private ArrayList<DrawArrow> arrows;

    private PointF cornerTopLeft2 = new PointF();

    private PointF cropPointTop = new PointF();

    private PointF cropPointTopRight = new PointF();

    private PointF cropPointLeft = new PointF();

    private PointF cropPointRight = new PointF();

    private PointF cropPointBottomLeft = new PointF();

    private PointF cornerTopRight2 = new PointF();

    private PointF cropPointBottomRight = new PointF();

    private PointF cropPointMidLeft = new PointF();

    private PointF cropPointMidRight = new PointF();

    private PointF cropPointMidTop = new PointF();

    private PointF cropPointMidBottom = new PointF();

    private PointF cropPointExtra1 = new PointF();

    private PointF cropPointExtra2 = new PointF();

    private PointF cropPointExtra3 = new PointF();

    private PointF anchorPoint = new PointF();

    private PointF cropPointExtra5 = new PointF();

    private PointF cropPointExtra6 = new PointF();

    private PointF cropPointExtra7 = new PointF();

    private PointF cropPointExtra8 = new PointF();

    private PointF cropPointExtra9 = new PointF();

    private PointF cornerBottomLeft2 = new PointF();

    private PointF cropPointExtra11 = new PointF();

    private PointF cropPointExtra12 = new PointF();

    private Rect cropBoundsInView = new Rect();


    SeekBar.OnSeekBarChangeListener seekBarListener;

    public static final String SELECT_OCR_GRID = "Select2OCRGrid";

    private static final String CROP_IS_DIRTY_L = "CropIsDirtyL";

    public static final String SELECT_OCR_TEXT = "Select2OCRText";

    public static final String MIDDLE_DOT = "\u00b7";

    public static float displayDensity;

    public static final int STATE_TOOL_RECT_CROP = 2;

    public static final int MODE_FOURTH = 3;

    public static final int GRID_SIZE = 5;


    public static volatile int pendingIndex = 0;

    public static boolean optionFlag = false;


    private float anchorX;

    private float anchorY;

    private int selectionCount;

    private PointF cropOrigin = new PointF();

    private RectF cropRect2 = new RectF();

    private Bitmap firstPageIcon;


    private TextBox fontSizeTarget;

    private DrawArrow arrow;

 // reuse object
    private int selectedCell;


    private static final String CropRightMarginP = "CropMidRightP";

    private static final String CropTopMarginP = "CropMidTopP";

    private static final String CropBottomMarginP = "CropMidBottomP";

    private static final String CropMidWidthP = "CropMidWidthP";

    private static final String CropIsDirtyP = "CropIsDirtyP";

    public static final String OCR_PREFS = "Select2OCRGrid";

    public static final String OCR_TEXT_PREFS = "Select2OCRText";

    public static float textSize;

    /**
     * The overlay tints are black at alpha 32 of 255, about 12.5%, and at 128, about 50%.
     */
    public static int alphaObtuse = Color.argb(32, 0, 0, 0);

    public static int alphaAcute = Color.argb(128, 0, 0, 0);

    public static int orange = Color.argb(255, 242, 85, 18);

    /**
     * These are volatile so a write on one thread is seen by readers on another. Compound updates
     * are still not atomic.
     */
    public static volatile boolean dialogueVisible = false;

    public static volatile int overlayState = 0;

    private static boolean drawBorderArTick = false;

    private static boolean drawMicTickFlag = false;

    private boolean overlayEnabled = true;

    private boolean captureReleased;

    private int lineThickness;

    private int midPaintIcon;

    private boolean highlightCamera;






    private boolean isRecordingDialogueVisible;




    private boolean darkLabelBackground;

    private boolean isEditing;

    private boolean drawCaptureBorder;


    private Bitmap sbSingle24dp;

    private Bitmap sbAuto24dp;

    private Bitmap sbDouble24dp;

    private Bitmap sbLeft24dp;

    private Bitmap sbRight24dp;

    private Bitmap sbRotatePending24dp;

    private Bitmap sbSettings24dp;

    private Bitmap sbCamera24dp;

    private Bitmap sbMic24dp;

    private boolean isSettingsActive;

    private boolean isPageModeActive;

    private boolean isRotateActive;

    private boolean isCaptureActive;

    private boolean isDragActive;

    private Bitmap chatCountDialogue;

    private Bitmap sbSending18dp;

    private Bitmap sbAwaiting18dp;

    private Bitmap sbReceiving18dp;

    private Bitmap sbBlueSmall;

    private Bitmap sbVolume2x_24dp;

    private Bitmap sbGreySmall;

    private Bitmap sbBlackSmall;

    private Bitmap editAvailMicIcon;

    private Bitmap blackbirdIcon;

    private int screenHeight;

    private Matrix matrix = new Matrix();



    private static final String cropMidBottomKey = "CropMidBottomP";

    private static final String cropIsDirtyKey = "CropIsDirtyP";

    private int buttonFlagM;
    private Bitmap restoreIcon;
    private Bitmap updateIcon;
    private Bitmap rotateIcon;
    private Bitmap warningIcon;
    private Bitmap warningAltIcon;
    private Bitmap memoryIcon;
    private Bitmap giftIcon;
    private Bitmap helpOutlineIcon;
    private Bitmap auxIcon;
    private Bitmap wireIcon;
    private Bitmap wireIcon12;

    public static final int STATE_FRAME_SIZE = 3;

    private Rect bounds2Rect = new Rect();

    private Rect bounds25Rect = new Rect();

    private Rect bounds26Rect = new Rect();

    private Rect bounds27Rect = new Rect();

    private Rect bounds28Rect = new Rect();

    private Bitmap volumeOnIcon;

    private Bitmap volumeOffIcon;

    private Bitmap arIcon;

    private Bitmap timerIcon;

    private Bitmap micIcon;

    private Bitmap colorLensIcon;

    private Bitmap lastPageIcon;

    private Bitmap undoIcon;

    private Bitmap cropIcon;

    private Bitmap checkIcon2;

    private Bitmap closeIcon;

    private Bitmap colorPickIcon;

    private Bitmap titleIcon;

    private Bitmap textIcon;

    private Bitmap rotateIcon2;

    private Bitmap penThinIcon;

    private Bitmap penMidIcon;

    private Bitmap penThickIcon;

    private Bitmap addArrowIcon;

    private Bitmap addImageIcon;
    private Bitmap colorTextIcon;
    private Bitmap exposureIcon;
    private Bitmap brightnessIcon;
    private Bitmap monochromeIcon;
    private Bitmap gradientIcon;
    private Bitmap gridImageIcon;
    private Bitmap textImageIcon;
    private Bitmap repeatIcon;
    private Bitmap checkIcon;
    private Bitmap infoIcon;
    private Rect lastBounds5Rect = new Rect();
    private Rect lastBounds6Rect = new Rect();
    private Rect lastBounds7Rect = new Rect();
    private Rect lastBounds8Rect = new Rect();
    private Rect lastBounds9Rect = new Rect();
    private Rect lastBounds10Rect = new Rect();
    private Rect lastBounds11Rect = new Rect();
    private Rect lastBounds12Rect = new Rect();
    private Rect lastBounds13Rect = new Rect();
    private Rect lastBounds14Rect = new Rect();
    private Rect lastBounds15Rect = new Rect();

    public static int activeOption = 0;

    private static final String micDirtyKey = "MicIsDirtyL";

    private boolean isMicDirty = true;

    private int separatorHeight = 0;

    private PointF touchPoint = new PointF();

    private Bitmap cameraBitmap;

    private static final String micLeftKey="MicLeftP", micRightKey="MicRightP", micTopKey="MicTopP";

    private static final String autoDirtyKey = "AutoIsDirtyL", submitDirtyKey = "SubmitIsDirtyL", pageModeKey="PageModeL";

    private static final String rotateLeftLabel = "-90\u00b0", rotateBothLabel = "90\u00b0, -90\u00b0";

    // updateHandles lays out the rects that drawCropOverlay, the capture and findCropAnchor read
    // under their other names: the corners, the gutter ends (top and bottom middle), the edges
    // (left and right middle) and the middle band's handles.
    private static RectF handleRectTL=cornerTopLeft, handleRectTR=new RectF(), handleRectBL=new RectF(), handleRectBR=cornerBottomRight;

    private static RectF handleRectT=gutterRect, handleRectB=gutterBottomRect, handleRectL=new RectF(), handleRectR=new RectF();

    private static RectF midHandleLeft=new RectF(), midHandleRight=new RectF();

    private static Object cornerLock = new Object();

    private static boolean fsFlag = false;

    public static int selectionState = 0;

    private static float offsetX2=0, offsetY2=0, offsetThreshold=0.009f;
    private int cropStrokeWidth;

    private int cropFrameSize;
    private boolean stateReset;
    private boolean selectionVisible;
    private boolean emailPanelVisible;
    private boolean computerPanelVisible;
    private boolean accountsPanelVisible;

    private Bitmap cloudIcon2;

    private float touchDistance;

    private static final String micBottomPKey = "MicBottomP";

    private static final String autoLeftPKey = "AutoLeftP";

    private static Rect pageHalfBounds = new Rect();

    private static RectF highlightRect = new RectF();

    private static RectF cornerTopRight = handleRectTR;

    private static RectF cornerBottomLeft = handleRectBL;

    private static RectF edgeTopRect = handleRectL;

    private static RectF edgeBottomRect = handleRectR;

    private static RectF handleTopRect = midHandleLeft;

    private static RectF handleBottomRect = midHandleRight;



    private static int tiltLimitDeg = 15;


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

    private int defaultWidth;

    private int defaultHeight;

    private boolean isPortrait;

    private boolean isLaidOut;


    private Paint p3 = new Paint();

    private Paint p = new Paint();

    private int arrowCount;

    private boolean colorTextActive;

    private boolean grayScaleActive;

    private boolean fontSizeMode;

    private volatile boolean colorModeBusy;

    private int textEditState;

    private static final String AUTO_TOP_KEY = "AutoTopP";

    private boolean phoneEnabled;

    private boolean arrowInProgress;

    private boolean dragHandled;

    private static boolean globalFlag = false;

    public static volatile boolean updatePending = false;

    private static final String AUTO_RIGHT_KEY = "AutoRightP";

    private int inactiveFrameColor;

    private int handleColor;

    private int handleFillColor;

    private int labelColor;

    private int highlightColor;

    private int selectionColor;



    private float touchDownX;

    private float touchDownY;

    private int touchIdText;

    private float textDragStartX;

    private float textDragStartY;

    private int touchIdCrop;

    private float cropDragStartX;

    private float cropDragStartY;

    private int touchIdPan;

    private float panStartX;

    private float panStartY;

    private int quadHandleIndex;

    private PointF cropOffset = new PointF();

    private boolean needsRedraw2;

    private boolean isSinglePageZoom;

    private boolean panMoved;

    private boolean panDragging;

    private TapModeType tapMode;

    private PointF cropPointExtra10 = new PointF();


    private ScaleGestureDetector scaleDetector;

    private Rect bounds5Rect = new Rect();

    private int buttonFlagN;

    private int buttonFlagQ;

    private int buttonFlagR;


    private static final String submitBottomLKey = "SubmitBottomL";


    private static final String submitLeftPKey = "SubmitLeftP";


    private static final String submitRightPKey = "SubmitRightP";


    public static final String dotSeparator = "\u00b7";


    public static final int defaultCount = 2;


    public static int sharedIndex = 0;


    private Rect discardRect = new Rect();

    private float scaling = 1f;
    private float secondTouchX;
    private float secondTouchY;

    // hit state shared between the hit tests and the gesture detector
    BooleanHolder gestureState;

    private GestureDetector gestureDetector;


    private static final String cropMidRightKey = "CropMidRightL";

    private boolean ubuntuEnabled;

    public static volatile boolean refreshRequested = false;

    public static float baseSize = 200.0F;

    public static boolean locked = false;

    private boolean captureFeedbackVisible;


    private static final String submitTopPrefKey = "SubmitTopP";


    private static final String placeArrowHeightKey = "PlaceArrowHeight";


    private static final String placeArrowIsSolidKey = "PlaceArrowIsSolid";


    private static final String cropMidLeftKey = "CropMidLeftL";

    private PointF quadPointA = new PointF();

    private PointF quadPointB = new PointF();

    private PointF quadPointC = new PointF();

    private PointF quadPointD = new PointF();


    public static volatile boolean processingFlag = false;

    public static volatile boolean updateFlag = false;

    public static volatile int processingCount = 0;

    private static final String cropBottomPKey = "CropBottomP";

    private static final String cropMidLeftPKey = "CropMidLeftP";

    private static final String cropMidRightPKey = "CropMidRightP";

    private static final String cropMidTopPKey = "CropMidTopP";

    private static final String cropMidWidthPKey = "CropMidWidthP";

    private static final String cropDirtyPKey = "CropIsDirtyP";

    private static final String micRightPKey = "MicRightP";

    private static final String submitIsDirtyLKey = "SubmitIsDirtyL";

    private static final String rotationMinus90Label = "-90°";

    /**
     * This is one comma-separated string, not an array. Splitting it on "," alone leaves a leading
     * space on the second label (" -90°").
     */
    private static final String rotationLabels = "90°, -90°";

    private static final String pageModeLKey = "PageModeL";

    private static final String submitIsDirtyKey = "SubmitIsDirtyP";

    private static final String arModeKey = "ARModeIsOn";


    private static final String cropLeftLKey = "CropLeftL";

    private static final String cropRightLKey = "CropRightL";

    private static final String cropTopLKey = "CropTopL";

    private static final String cropBottomLKey = "CropBottomL";

    private static final String cropMidBottomLKey = "CropMidBottomL";

    private static final String micLeftLKey = "MicLeftL";

    public static final int MODE_THIRD = 4;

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

    public static int activeColorIndex = 0;

    private static int lastOrientation = 0;

    private static boolean arMarkerPending = false;

    private static boolean arMarkerHidden = false;

    public static volatile int currentPageIndex = 0;


    /**
     * The initial arrow is 200 by 100 and hollow. placeArrowWidthKey, placeArrowHeightKey and
     * placeArrowIsSolidKey carry the matching names.
     */
    public static float placeArrowWidth = 200.0F;

    public static float placeArrowHeight = 100.0F;

    public static boolean placeArrowIsSolid = false;

    private float zoomCenterX;

    private float zoomCenterY;

    private int[] cachedPixels;

    private int iconSize;

    private int iconSpacing;

    private boolean autoModeEnabled;

    private Rect rotateIconRect = new Rect();

    private Rect cropLabelRect = new Rect();

    private Rect showRect = new Rect();

    private Rect cropModeRect = new Rect();

    private Rect textImageRect = new Rect();

    private Rect autoRepeatRect = new Rect();

    private Rect micRingRect = new Rect();

    private Rect fontSizeRect = new Rect();

    private Rect bwSignRect = new Rect();

    private Rect colorChangeRect = new Rect();

    private Rect lensRect = new Rect();

    private Rect blankRect = new Rect();

    private Rect autoLabelRect = new Rect();

    private boolean micMoved;

    private boolean autoMoved;

    private boolean submitMoved;

    private Rect rightPanelRect = new Rect();

    private Rect adjustSizeRect = new Rect();

    private Rect showCropModeRect = new Rect();

    private Rect retakeRect = new Rect();

    private Rect redoRect = new Rect();

    private Rect undoRect = new Rect();

    private Rect smartImageRect = new Rect();

    private Rect lensActionRect = new Rect();

    private Rect topPanelRect = new Rect();

    private Rect bottomPanelRect = new Rect();

    private Rect cropHandleRect = new Rect();

    private Rect captionBounds = new Rect();

    private RectF selectionRect = new RectF();

    private RectF selectionRectAlt = new RectF();

    private boolean magnifierVisible;

    private boolean touchMoved;

    private int touchSlop;

    private int touchIdAnchor;

    private int gutterWidth;

    private int gutterHeight;

    private int labelSpacing;

    private int labelOffset;

    private int labelHeight;

    private int cellHeight;

    private int cellWidth;

    private int cellPadding;

    private int rowSpacing;

    private int columnSpacing;

    private int iconInset;

    private int sideMargin;

    private int topMargin;

    private int bottomMargin;

    private int minWidth;

    private int minHeight;

    private int arrowHeadSize;

    private int arrowStrokeWidth;

    private int textPadding;

    private int textMargin;

    private int colorOffset;

    private Paint bitmapPaint = new Paint();

    private Paint overlayPaint = new Paint();

    private boolean pageModeInitialized;

    private int pageGap;

    private int pageMargin;

    private int pageLabelHeight;

    private int pageLabelWidth;

    private int captureCountdown;

    private int cloudCount;

    private int queuedCount;

    private boolean micEnabled;

    private boolean wifiEnabled;

    private boolean speakerEnabled;

    private ButtonState buttonState;

    private volatile boolean capturePending;

    private volatile boolean saveInProgress;

    private boolean hasPageText;

    private Bitmap micOffIcon;

    private Bitmap autoIcon;

    private Bitmap cropOffIcon;

    private Bitmap singlePageIcon;

    private Bitmap doublePageIcon;

    private Bitmap arModeIcon;

    private Bitmap arModeOffIcon;

    private Bitmap arrowIcon;

    private Bitmap imageIcon;

    private Bitmap ocrGridIcon;

    private Bitmap ocrTextIcon;

    private float markerScale;

    private Bitmap markerBitmap;

    private float markerAngle;

    private int markerAlpha;

    private PointF markerStart = new PointF();

    private PointF markerEnd = new PointF();

    private RectF markerBounds = new RectF();

    private int markerWidth;

    private int markerHeight;

    private String markerCaption;

    private String markerSubCaption;

    private Bitmap computerIcon;

    private Bitmap ubuntuIcon;

    private Bitmap speakerIcon;

    private Bitmap speakerOffIcon;

    private Bitmap uploadIcon;

    private Bitmap previewIcon;

    private Bitmap redoIcon;

    private Bitmap retakeIcon;

    private Bitmap saveIcon;

    private Bitmap shareIcon;

    private Bitmap flashIcon;

    private Bitmap zoomInIcon;

    private Bitmap zoomOutIcon;

    private Bitmap lockIcon;

    private Bitmap unlockIcon;

    private Bitmap cancelIcon;

    private Bitmap grayIcon;

    private Bitmap blackWhiteIcon;

    private Bitmap contrastIcon;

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

    private Bitmap autoRepeatIcon;

    private Bitmap micRingIcon;

    private Bitmap smartImageIcon;

    private Bitmap wifiIcon;

    private Bitmap audioIcon;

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

    private boolean isPlacingArrow;

    private boolean isPlacingText;

    private float textScale;

    private float arrowScale;

    private boolean textSelected;

    private boolean arrowSelected;


    private boolean regionMoved;

    private DrawArrow activeArrow;



    private ArrayList<DrawArrow> arrowsList = new ArrayList<>();

    private PointF cropTopLeft = new PointF();

    private PointF cropTopRight = new PointF();

    private PointF cropBottomRight = new PointF();

    private PointF cropBottomLeft = new PointF();

    private PointF cropMidTop = new PointF();

    private PointF cropMidBottom = new PointF();

    private PointF cropMidLeft = new PointF();

    private PointF cropMidRight = new PointF();

    private PointF dragStart = new PointF();

    private PointF dragCurrent = new PointF();

    private PointF dragOffset = new PointF();

    private PointF pinchStart = new PointF();

    private PointF pinchCurrent = new PointF();

    private PointF pinchCenter = new PointF();

    private PointF arrowStart = new PointF();

    private PointF arrowEnd = new PointF();

    private PointF arrowStartPrevious = new PointF();

    private PointF arrowEndPrevious = new PointF();

    private PointF textOrigin = new PointF();

    private PointF textOffset = new PointF();

    private PointF imageOrigin = new PointF();

    private PointF imageOffset = new PointF();

    private PointF magnifierCenter = new PointF();

    private PointF magnifierSource = new PointF();

    private PointF tapPoint = new PointF();

    private PointF lastTapPoint = new PointF();

    private PointF mapTouchToSource = new PointF();

    private PointF mapSourceToView = new PointF();

    private Rect magnifierRect = new Rect();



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

    private Matrix cropMatrix = new Matrix();

    private int overlayWidth;

    private int overlayHeight;

    private int overlayOrientation;

    /**
     * Has no access modifier, so it is package-private and other classes in com.brivetia.skanapp can
     * reach it. seekBarListener is the same.
     */

    private GestureDetector.OnGestureListener gestureListener;

    public static final String KEY_SELECT_TO_OCR_GRID = "Select2OCRGrid";

    private static final String KEY_MIC_BOTTOM_L = "MicBottomL";

    private static final String KEY_MIC_IS_DIRTY_P = "MicIsDirtyP";

    public static final int MAX_MODE = 2;

    /**
     * Half-transparent black (alpha 128 of 255). The field is static, so every overlay shares it.
     */
    public static int overlayShadeColor = Color.argb(128, 0, 0, 0);

    private static boolean sOverlayReady = false;

    private int animationDurationMs;

    private int touchMargin;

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

    private boolean filterApplied;

    private boolean filterInverted;

    private Rect settingsRect = new Rect();

    private Rect ftpRect = new Rect();

    private Rect shareRect = new Rect();

    private Rect colorModeRect = new Rect();

    private Rect autoModeRect = new Rect();

    private Rect ocrRect = new Rect();

    private Rect enhanceRect = new Rect();

    private Rect flashRect = new Rect();

    private Rect zoomRect = new Rect();

    private Rect gridRect = new Rect();

    private Rect prevPageRect = new Rect();

    private Rect nextPageRect = new Rect();

    private Rect pageCounterRect = new Rect();

    private Rect galleryRect = new Rect();

    private Rect saveRect = new Rect();

    private Rect doneRect = new Rect();

    private Rect cancelRect = new Rect();

    private Rect menuRect = new Rect();

    private Rect infoRect = new Rect();

    private Rect destinationRect = new Rect();

    private Rect arButtonRect = new Rect();

    private Rect tapModeRect = new Rect();

    private Rect sliderRect = new Rect();

    private boolean showControls;

    private Rect handleRectTopLeft = new Rect();

    private Rect handleRectTopRight = new Rect();

    private Rect handleRectBottomRight = new Rect();

    private Rect handleRectBottomLeft = new Rect();

    private Rect handleRectMidHorizontal = new Rect();

    private Rect handleRectMidVertical = new Rect();

    private AutoModeType autoMode;

    private AutoModeType previousAutoMode;

    private AutoModeType pendingAutoMode;

    private boolean autoFocusEnabled;

    private boolean soundEnabled;

    private boolean autoModePaused;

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

    private Rect popupRect = new Rect();

    private Rect popupTitleRect = new Rect();

    private Rect optionRectColor = new Rect();

    private Rect optionRectGray = new Rect();

    private Rect optionRectBlackWhite = new Rect();

    private Rect optionRectOriginal = new Rect();

    private Rect optionRectSingle = new Rect();

    private Rect optionRectDual = new Rect();

    private Rect optionRectBook = new Rect();

    private Rect optionRectAuto = new Rect();

    private Rect optionRectManual = new Rect();

    private Rect optionRectOff = new Rect();

    private Paint fillPaint = new Paint();

    private Paint strokePaint = new Paint();

    private RectF roundRect = new RectF();

    private RectF shadowRect = new RectF();

    private Paint antiAliasPaint = new Paint();

    private boolean isScaling;

    private float scaleFactor;

    private float savedScaleFactor;

    private boolean scaleChanged;

    private int selectedButton;

    private int pressedButton;

    private int hoverButton;

    private int selectedOption;

    private int pressedOption;

    private int selectedHandle;

    private int stateIdle;

    private int statePressed;

    private int stateReleased;

    private int stateMoving;

    private int stateScaling;

    private int stateFlinging;

    private int stateDone;

    private int previousTouchState;

    private int orientationPortrait;

    private int orientationLandscape;

    private int orientationReverse;

    private int orientation;

    private int menuNone;

    private int menuCamera;

    private int menuOcr;

    private int menuText;

    private int menuPrivacy;

    private int menuHelp;

    private int menuSettings;

    private int menuDownload;

    private int menuEmail;

    private int menuFtp;

    private int activeMenu;

    private int previousMenu;

    private Bitmap menuBitmap;

    private Bitmap menuBackground;

    private Paint menuPaint = new Paint();

    private Paint menuTextPaint = new Paint();

    private boolean menuVisible;

    private boolean pageModeChanged;

    private boolean leftPageSelected;

    private boolean rightPageSelected;

    private boolean pageSplitVisible;

    private float pageSplitPosition;

    private int iconDpi;

    private boolean highResolution;

    private int rotation0;

    private int rotation90;

    private int rotation180;

    private int rotation270;

    private long doubleTapInterval;


    private int overlayItemIndex;

    private int activeAlpha;

    private int inactiveAlpha;

    private boolean isMuted;

    private boolean showLabels;

    private boolean ocrEnabled;

    private boolean ocrRunning;

    private boolean textMode;

    private boolean ftpEnabled;

    private boolean shareEnabled;

    private boolean printEnabled;

    private boolean flashEnabled;

    private boolean torchOn;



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

    private float previewScale;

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


    /**
     * Scale gesture handler
     */
    private class ScaleListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {

        public ScaleListener() {}

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // While busy, cropping or editing, the zoom is reset to 1 and the gesture is still
            // consumed.
            if (busy2 || autoCropPending || cropEditMode) {
                cropScale = 1.0f;
                return true;
            }
            // The result is clamped to 5 at the top, so 4 * 1.5 = 6 becomes 5. Single-page zoom
            // cannot go below 1.
            cropScale *= detector.getScaleFactor();
            // Don't let the object get too small or too large.
            cropScale = Math.max(
                    isSinglePageZoom ? 1.0f : 0.1f,
                    Math.min(cropScale, 5.0f));

            invalidate();
            return true;
        }
    }


    private enum TextSizeOrRotate {
        NONE, TEXT_SIZE, ROTATE_CCW
    }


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
                if (PreviewOverlay.this.dragHandled || ScanState.isProcessing()) { return false; }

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
                            // busy2 is cleared only on the backward path, and only when isEditBusy()
                            // is false.
                            if (!isEditBusy()) {
                                PreviewOverlay.this.busy2 = false;
                                if (PreviewOverlay.this.cameraController != null) {
                                    PreviewOverlay.this.cameraController.onPreviewGet(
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
                            if (!isEditBusy() && PreviewOverlay.this.cameraController != null) {
                                PreviewOverlay.this.cameraController.onPreviewGet(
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
                            if (!isEditBusy()) {
                                PreviewOverlay.this.busy2 = false;
                                if (PreviewOverlay.this.cameraController != null) {
                                    PreviewOverlay.this.cameraController.onPreviewGet(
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
                            if (!isEditBusy() && PreviewOverlay.this.cameraController != null) {
                                PreviewOverlay.this.cameraController.onPreviewGet(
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
                     ScanState.setEnhanceFraction(progress / 100f);
                     // The flag is set before rendering starts. Further progress changes then only
                     // update the fraction until colorModeBusy is cleared again.
                     if (PreviewOverlay.this.colorModeBusy == false) {
                         PreviewOverlay.this.colorModeBusy = true; // Set while working
                         PreviewOverlay.this.colorModeReset = false;
                         ColorModeType newColorMode = ScanState.getPreviewColorMode();
                         newColorMode= ColorModeType.GrayScale;
                         // The mode and fraction are read back from PreviewState, so the render
                         // uses the stored values. noSelection (-1) asks for no selected item.
                         PreviewOverlay.this.cameraController.onPreviewGetColorMode(
                                 PreviewOverlay.this.pageIndex,
                                 getPreviewWidth(),
                                 getPreviewHeight(),
                                 PreviewOverlay.this.previewBitmap,
                                 ScanState.getPreviewColorMode(),
                                 ScanState.getEnhanceFraction(),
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
        autoCropDetector = new GridOverlay();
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
        gestureState = new BooleanHolder(false);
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
                    if (PreviewOverlay.this.isEditBusy() && !PreviewOverlay.this.panMoved) {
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
                                if (!PreviewOverlay.this.isEditBusy()) {
                                    PreviewOverlay.this.busy2 = false;
                                    if (PreviewOverlay.this.cameraController != null) {
                                        // The index is not clamped here, so on the first page this
                                        // asks for page -1.
                                        PreviewOverlay.this.cameraController.onPreviewGet(PreviewOverlay.this.pageIndex - 1,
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
                            } else if (!PreviewOverlay.this.isEditBusy()
                                    && PreviewOverlay.this.cameraController != null) {
                                PreviewOverlay.this.cameraController.onPreviewGet(PreviewOverlay.this.pageIndex + 1,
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
                            if (!PreviewOverlay.this.isEditBusy()) {
                                PreviewOverlay.this.busy2 = false;
                                if (PreviewOverlay.this.cameraController != null) {
                                    PreviewOverlay.this.cameraController.onPreviewGet(PreviewOverlay.this.pageIndex - 1,
                                            PreviewOverlay.this.getPreviewWidth(),
                                            PreviewOverlay.this.getPreviewHeight());
                                } else {
                                    handled = false;
                                }
                            } else {
                                handled = false;
                            }
                        } else if (!PreviewOverlay.this.isEditBusy()
                                && PreviewOverlay.this.cameraController != null) {
                            PreviewOverlay.this.cameraController.onPreviewGet(PreviewOverlay.this.pageIndex + 1,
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
                        PreviewOverlay.this.cameraController.onPreviewGetColorMode(PreviewOverlay.this.pageIndex,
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
        resetOverlay();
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
	 * groupId selects the action, and ids not listed are ignored.
	 */
	public void drawSelectionPages(ArrayList<Integer> selectedIndices, List<List<ItemGroup<Integer, String, Integer>>> pageGroups, int groupId)
		{
		switch (groupId)
			{
			case 21:
			case 22:
				break;

			case 23:
				refresh();
				break;

			case 24:
{
			// The position of groupId in selectedIndices is also used as the index into
			// pageGroups, so both lists must stay in the same order. If the id is absent, nothing
			// happens.
			int index = indexOf(selectedIndices, groupId);
			if (index < 0) break;

			List<ItemGroup<Integer, String, Integer>> pageEntries = pageGroups.get(index);

			// Every entry calls setPageMode, so the last matching entry decides the final mode.
			// Each id picks one mode while pending and the next mode in the Single, Double, Left,
			// Right, Auto cycle otherwise.
			for (ItemGroup<Integer, String, Integer> item2 : pageEntries)
				{
				Integer.valueOf(item2.getStart());
				int pageId = item2.getEnd();
				switch (pageId)
					{
					case 40910:
						setPageMode(item2.isPending() ? PageModeType.Single : PageModeType.Double);
						break;
					case 40911:
						setPageMode(item2.isPending() ? PageModeType.Double : PageModeType.Left);
						break;
					case 40912:
						setPageMode(item2.isPending() ? PageModeType.Left : PageModeType.Right);
						break;
					case 40913:
						setPageMode(item2.isPending() ? PageModeType.Right : PageModeType.Auto);
						break;
					case 40914:
						setPageMode(item2.isPending() ? PageModeType.Auto : PageModeType.Single);
						break;
					}
				}
}
			break;

			case 25:
			if (cameraController != null)
				cameraController.rotate(90);
			break;
			case 26:
			if (cameraController != null)
				cameraController.rotate(270);
			break;

			case 30:
// Manual capture is ignored while AR is active.
if (!arActive)
	{
	requestCapture(true, false, false);
	autoDirty = false;
	}
			break;
			case 31:
			break;

			case 33:
			if (cameraController != null)
				cameraController.toggleFlash();
			break;

			case 38:
				showHints = !showHints;
				invalidate();
				break;

			case 100:
				applyColorDefault(groupId);
				break;
			case 101:
				applyGrayScale(groupId);
				break;
			case 102:
				applyBlackWhite(groupId);
				break;
			case 103:
				applyColorText(groupId);
				break;
			case 104:
				applyColorPlus(groupId);
				break;
			case 105:
				commitActiveText();
				break;
			case 106:
				commitPending(groupId);
				break;
			case 107:
				commitArrow();
				break;

			case 108:
				toggleCropActive();
				break;

			case 109:
{
			filterInverted = !filterInverted;
			invalidate();
			}
			break;

			case 110:
			{
			toggleCropSecondary(groupId);
			}
			break;

			case 111:
			case 112:
			case 113:
			case 114:
				break;

			case 115:
		    toggleHold();
		    break;

			case 116:
	onKeyPressed(groupId);
	break;

			case 117:
	applyHold();
	break;

			case 118:
				undoLast();
				break;

			case 120:
			case 122:
			case 123:
				break;

			case 121:
				previousPage();
				break;

			case 124:
					resetCropState();
				break;

			case 125:
tryCapture();
				break;

			case 130:
				finishEdit();
				break;

			case 131:
				// The pending crop is committed before the default colour is applied.
				commitPendingCrop();
				applyColorDefault(groupId);
				break;

			case 132:
		onKeyPressed(groupId);
		break;
			}
		}


	/**
	 * Only ColorText and GrayScale keep a value. Other modes read 0 and ignore writes.
	 */
	public static int getColorValue(ColorModeType mode)
		{
		switch (mode)
			{
			case ColorText:
				return colorTextParam;
			case GrayScale:
				return gradientFlags;
			default:
				return 0;
			}
		}


	public static void setColorValue(int colorValue, ColorModeType mode)
		{
		switch (mode)
			{
			case ColorText:
				colorTextParam = colorValue;
				break;
			case GrayScale:
				gradientFlags = colorValue;
				break;
			default:
				break;
			}
		}



	public void setFlashOnOff(boolean isOn)
		{
		arrowMode = isOn;
		invalidate();
		}



	public boolean isFlashOn()
		{
		return arrowMode;
		}


	public int getGDriveYellow()
		{
		return gDriveYellow;
		}


	private boolean isScannerReady()
		{
		return ScanState.isReady();
		}


	public boolean isInFocus()
		{
		return inFocus;
		}


	public int getToolbarColor()
		{
		return shadowColor;
		}


	public int getToolbarColorDark()
		{
		return dimColor;
		}


	private void setInFocus(boolean focus)
		{
		inFocus = focus;
		}


	public boolean isArActive()
		{
		return arActive;
		}


	public boolean isAuxEnabled()
		{
		return auxEnabled;
		}



	/**
	 * Any exception here is swallowed. postInvalidate allows this to be called from a non-UI
	 * thread.
	 */
	public void setRedrawNeeded(boolean redrawOn)
		{
		try
			{
			cloudEnabled = redrawOn;
			this.postInvalidate();
			}
		catch(Exception e) {}
		}



	public void setCapturePending(boolean capturePending)
		{
		isCropCornerMode = capturePending;
		}


	public int getCanvasWidth()
		{
		return viewWidth;
		}


	public int getPenWidthFrame()
		{
		return penWidthFrame;
		}


	public int getCanvasHeight()
		{
		return viewHeight;
		}


	public void setButtonActive(boolean isActive, ARButtonType type)
		{
		switch (type)
			{
			case Capture:
				captureButtonOn = isActive;
				break;
			case Submit:
				arMarkerVisible = isActive;
				break;
			case Mic:
				micButtonOn = isActive;
				break;
			}
		}


	public boolean isMicAutoMovable()
		{
		return autoMicMode == AutoModeType.Movable;
		}


	public boolean isCaptureAutoMovable()
		{
		return autoCaptureMode == AutoModeType.Movable;
		}


	public boolean isSubmitAutoMovable()
		{
		return autoSubmitMode == AutoModeType.Movable;
		}



	public static void setWarningFlag(int code)
		{
		// Flags are OR-ed in, so they build up until setWarningFlagOff clears them.
		PreviewOverlay.buttonFlags |= code;
		}


	public static void setWarningMessage(int code, String caption)
		{
		PreviewOverlay.buttonFlags |= code;
		PreviewOverlay.downloadCaption = caption;
		}


	// 0x1000 stores the code, 0x2000 clears it
	public static void setDrawStatus(int code, String caption)
		{
		// The store bit is checked first, so a code carrying both bits is stored. A code with
		// neither bit leaves the flags unchanged, but the caption is still replaced.
		if ((code & 0x1000) > 0)
			drawFlags = code;
		else if ((code & 0x2000) > 0)
			drawFlags = 0;

		PreviewOverlay.pdfCaption = caption;
		}


	public static void setRestoreStatus(int code, String caption)
		{
		if ((code & 0x1000) > 0)
			restoreFlags = code;
		else if ((code & 0x2000) > 0)
			restoreFlags = 0;

		PreviewOverlay.restoreCaption = caption;
		}


	public static void setUpdateStatus(int code, String caption)
		{
		if ((code & 0x1000) > 0)
			updateFlags = code;
		else if ((code & 0x2000) > 0)
			updateFlags = 0;

		PreviewOverlay.updateCaption = caption;
		}



	public static void setWarningFlagOff(int code)
		{
		PreviewOverlay.buttonFlags &= ~code;

		// The download caption is cleared only once bit 0x80 is off. Clearing other bits keeps it.
		if ((buttonFlags & 0x80) == 0)
			downloadCaption = "";
		}



	/**
	 * The pending scale is applied only on enabling, not on disabling.
	 */
	public void setAutoCropEnabled(boolean enabled)
		{
		this.enabled = enabled;
		if (this.enabled)
			{
			applyPendingScale();
			}
		}



	public void setStatusText(String pageText)
		{
		this.pageText = pageText;
		}



	public static boolean isDestinationEnabled(DestinationType type)
		{
		switch (type)
			{
			case Smartphone:
				return phoneSelected;
			case SDCard:
				return sdCardSelected;
			case Email:
				return emailSelected;
			case Computer:
				return computerSelected;
			case Ubuntu:
				return desktopAltSelected;
			default:
				return false;
			}
		}


	public static void setDestinationEnabled(DestinationType type, boolean enabled)
		{
		switch (type)
			{
			case Smartphone:
				phoneSelected = enabled;
				break;

			case SDCard:
				sdCardSelected = enabled;
				break;

			case Email:
				emailSelected = enabled;
				break;

			case Computer:
				computerSelected = enabled;
				break;

			case Ubuntu:
				desktopAltSelected = enabled;
				break;

			default:
				break;
			}
		}


	public static boolean isDestinationConvertToPdf(DestinationType type)
		{
		switch (type)
			{
			case Smartphone:
				return phoneConvert;
			case SDCard:
				return sdCardConvert;
			case Email:
				return emailConvert;
			case Computer:
				return computerConvert;
			case Ubuntu:
				return desktopAltConvert;
			default:
				return false;
			}
		}


	public boolean isDestinationVoiceMail(DestinationType type)
		{
		switch (type)
			{
			case Smartphone:
				return phoneVoiceMail;
			case SDCard:
				return sdCardVoiceMail;
			case Email:
				return emailVoiceMail;
			case Computer:
				return computerVoiceMail;
			case Ubuntu:
				return desktopAltVoiceMail;
			default:
				return false;
			}
		}



	public void stopTimerIfActive()
		{
		if (auxEnabled)
			{
			stopTimer();
			}
		}



	/**
	 * Only resets that do not come from the UI clear the drag state. Developer mode keeps the
	 * current auto modes.
	 */
	public void resetAutoModes(boolean fromUI)
		{
		if (!fromUI)
			{
			autoDirty = false;
			draggingSubmit = false;
			draggingMic = false;

			if (!MainActivity.developerMode)
				{
				setAutoCaptureMode(AutoModeType.Disabled);
				setAutoSubmitMode(AutoModeType.Disabled);
				setAutoMicMode(AutoModeType.Disabled);
				}
			}
		}



	/**
	 * Only a Disabled mode is raised to Enabled. Enabled or Movable is left as is.
	 */
	public void enableAutoSubmit()
		{
		if (autoSubmitMode == AutoModeType.Disabled)
			{
			setAutoSubmitMode(AutoModeType.Enabled);
			postInvalidate();
			}
		}


	public void enableAutoMic()
		{
		if (autoMicMode == AutoModeType.Disabled)
			{
			setAutoMicMode(AutoModeType.Enabled);
			postInvalidate();
			}
		}


	public void requestRefresh()
	{
	handleDragged = true;
	updateTextFrame(true);
	}


	public void refreshOverlay()
	{
	updateMicFrame(true, false);
	}


	public void setMicOn(DestinationType container)
		{
		switch (container)
			{
			case Smartphone:
				phoneVoiceMail = true;
				break;
			case SDCard:
				sdCardVoiceMail = true;
				break;
			case Email:
				emailVoiceMail = true;
				break;
			case Computer:
				computerVoiceMail = true;
				break;
			case Ubuntu:
				desktopAltVoiceMail = true;
				break;
			default:
				break;
			}
		}


	/**
	 * Integrate destination details into main flags for preview UI
	 */
	public void setDestinationStatus(CloudParcel destination)
		{
		switch (destination.getType())
			{
			case Smartphone:
				// Boolean.parseBoolean reads a missing value, or anything other than "true" in any
				// case, as false.
				phoneSelected = Boolean.parseBoolean(destination.getField(FieldType.Enabled));
				phoneConvert = Boolean.parseBoolean(destination.getField(FieldType.Convert2Pdf));
				phoneVoiceMail = Boolean.parseBoolean(destination.getField(FieldType.IncludeVoiceMail));
				// The smartphone Visible field is stored in hideAllPanels. The visible count and
				// bit 4 of getDestinationFlags use it as smartphone visibility.
				hideAllPanels = Boolean.parseBoolean(destination.getField(FieldType.Visible));
				captureVisible = Boolean.parseBoolean(destination.getField(FieldType.AdjustWhiteBalance));
				hideSmartphoneBadge = Boolean.parseBoolean(destination.getField(FieldType.DeleteJPEGsUponConvert2PDF));
				break;

			case SDCard:
				sdCardSelected = Boolean.parseBoolean(destination.getField(FieldType.Enabled));
				sdCardConvert = Boolean.parseBoolean(destination.getField(FieldType.Convert2Pdf));
				sdCardVoiceMail = Boolean.parseBoolean(destination.getField(FieldType.IncludeVoiceMail));
				sdCardEnabled = Boolean.parseBoolean(destination.getField(FieldType.Visible));
				break;

			case Email:
				emailSelected = Boolean.parseBoolean(destination.getField(FieldType.Enabled));
				emailConvert = Boolean.parseBoolean(destination.getField(FieldType.Convert2Pdf));
				emailVoiceMail = Boolean.parseBoolean(destination.getField(FieldType.IncludeVoiceMail));
				emailEnabled = Boolean.parseBoolean(destination.getField(FieldType.Visible));
				break;

			case Computer:
				computerSelected = Boolean.parseBoolean(destination.getField(FieldType.Enabled));
				computerConvert = Boolean.parseBoolean(destination.getField(FieldType.Convert2Pdf));
				computerVoiceMail = Boolean.parseBoolean(destination.getField(FieldType.IncludeVoiceMail));
				computerEnabled = Boolean.parseBoolean(destination.getField(FieldType.Visible));
				break;

			case Ubuntu:
				desktopAltSelected = Boolean.parseBoolean(destination.getField(FieldType.Enabled));
				desktopAltConvert = Boolean.parseBoolean(destination.getField(FieldType.Convert2Pdf));
				desktopAltVoiceMail = Boolean.parseBoolean(destination.getField(FieldType.IncludeVoiceMail));
				showDesktopAlt = Boolean.parseBoolean(destination.getField(FieldType.Visible));
				ubuntuEnabled = showDesktopAlt;
				break;

			case PDF:
				// OCR titling needs DoOCR true and a non-empty language list.
				showTitle = Boolean.parseBoolean(destination.getField(FieldType.DoOCR)) && !destination.getField(FieldType.OCRLanguagesCSV).isEmpty();
				break;

			default:
				break;
			}
		// invalidate must run on the UI thread, unlike postInvalidate.
		invalidate();
		}



	public boolean hasConvertingDestination()
		{
		return (phoneSelected && phoneConvert) ||
			(sdCardSelected && sdCardConvert) ||
			(emailSelected && emailConvert) ||
			(computerSelected && computerConvert) ||
			(desktopAltSelected && desktopAltConvert);
		}


	/**
	 * True when the smartphone is selected and either does not convert to PDF or conversion is not
	 * done before sending.
	 */
	public boolean isSmartphoneDirectSend()
		{
		if (phoneSelected)
			{
			if (!phoneConvert)
				return true;

			return !MainActivity.convertBeforeSend;
			}
		return false;
		}


	public boolean hasVoiceMailDestination()
		{
		if (phoneSelected && phoneVoiceMail)
			return true;
		else if (sdCardSelected && sdCardVoiceMail)
			return true;
		else if (emailSelected && emailVoiceMail)
			return true;
		else if (computerSelected && computerVoiceMail)
			return true;
		else if (desktopAltSelected && desktopAltVoiceMail)
			return true;
		else
			return false;
		}


	public boolean canConvertOcr()
		{
		return showTitle && (
			(phoneSelected && phoneConvert) ||
				(emailSelected && emailConvert) ||
				(sdCardSelected && sdCardConvert) ||
				(computerSelected && computerConvert) ||
				(desktopAltSelected && desktopAltConvert)
		);
		}


	/**
	 * Counts destinations whose Visible field is set, from 0 to 5.
	 */
	private int getDestinationCountVisible()
		{
		int count = 0;
		if (hideAllPanels)
			count++;
		if (sdCardEnabled)
			count++;
		if (emailEnabled)
			count++;
		if (computerEnabled)
			count++;
		if (showDesktopAlt)
			count++;
		return count;
		}



	public boolean canSendPdf()
		{
		return showTitle && (
			(phoneSelected && phoneConvert) ||
				(sdCardSelected && sdCardConvert) ||
				(emailSelected && emailConvert) ||
				(computerSelected && computerConvert) ||
				(desktopAltSelected && desktopAltConvert)
		);
		}



	public boolean hasActiveDestination()
		{
		return (phoneSelected && phoneConvert) ||
			(sdCardSelected && sdCardConvert) ||
			(emailSelected && emailConvert) ||
			(computerSelected && computerConvert) ||
			(desktopAltSelected && desktopAltConvert);
		}


	// bits: 1 enabled, 2 convert to PDF, 4 visible, 8 voice mail
	public int getDestinationFlags(DestinationType container)
		{
		// For example, an Email destination that is enabled with voice mail but not converting or
		// visible gives 1 | 8 = 9.
		int flags = 0;
		switch (container)
			{
			case Smartphone:
				if (phoneSelected)
					flags |= 1;
				if (phoneConvert)
					flags |= 2;
				if (phoneVoiceMail)
					flags |= 8;
				if (hideAllPanels)
					flags |= 4;
				break;

			case SDCard:
				if (sdCardSelected)
					flags |= 1;
				if (sdCardConvert)
					flags |= 2;
				if (sdCardVoiceMail)
					flags |= 8;
				if (sdCardEnabled)
					flags |= 4;
				break;

			case Email:
				if (emailSelected)
					flags |= 1;
				if (emailConvert)
					flags |= 2;
				if (emailVoiceMail)
					flags |= 8;
				if (emailEnabled)
					flags |= 4;
				break;

			case Computer:
				if (computerSelected)
					flags |= 1;
				if (computerConvert)
					flags |= 2;
				if (computerVoiceMail)
					flags |= 8;
				if (computerEnabled)
					flags |= 4;
				break;

			case Ubuntu:
				if (desktopAltSelected)
					flags |= 1;
				if (desktopAltConvert)
					flags |= 2;
				if (desktopAltVoiceMail)
					flags |= 8;
				if (showDesktopAlt)
					flags |= 4;
				break;

			default:
				break;
			}
		return flags;
		}


	/**
	 * A normal reset clears the frames, the auto modes and the scanner counters and marks the
	 * callback stopped. A cancelled reset keeps them, re-enables auto mode on the callback and
	 * leaves it running.
	 */
	private void resetOverlay(boolean isCancelled)
		{
		if (!isCancelled)
			{
			updatePageFrame(false);
			updateTextFrame(false);
			updateMicFrame(false, false);

			autoCaptureMode = AutoModeType.Disabled;
			autoMicMode = AutoModeType.Disabled;
			autoSubmitMode = AutoModeType.Disabled;

			ScanState.captureCount = 0;
			ScanState.micCount = 0;
			ScanState.submitCount = 0;
			}

		if (cameraCallback != null)
			{
			if (isCancelled)
				cameraCallback.onARModeChanged(isCancelled);
			cameraCallback.setStopped(!isCancelled);
			}

		this.postInvalidate();
		}



	public void stopTimer()
	{
	auxEnabled = false;
	setTimerEnabled(false);
	}



	/**
	 * Disabling cancels the schedule, drops the executor and resets the overlay, so a later enable
	 * creates a new executor.
	 */
	private void setTimerEnabled(boolean enabled)
		{
		try
			{
			if (!enabled)
				{
				if (timerFuture != null)
					{
					// With cancel(false), a tick that is already running is allowed to finish.
					timerFuture.cancel(false);
					timerFuture = null;
					}
				if (timerExecutor != null)
					{
					timerExecutor.shutdownNow();
					timerExecutor = null;
					}
				resetAfterDelay(true, true);
				}
			else
				{
				// The task is built once and reused each time the timer is enabled again.
				if (timerTask == null)
					timerTask = new Runnable()
						{
						@Override
						public void run()
							{
							try
								{
								if (cameraCallback != null)
									{
									// While the last capture is newer than captureIntervalMs, the
									// tick returns before the countdown, so that wait adds to the
									// timer instead of running alongside it.
									if (System.currentTimeMillis() - lastCaptureTime < captureIntervalMs) return;

									// The countdown drops by one on each one-second tick, and the
									// capture is tried only when it reaches zero. With
									// autoTimerSeconds at 3, the ticks go 3→2 and 2→1 with a
									// redraw each time, and 1→0 tries the capture. The first tick
									// comes 1 s after start, so the capture lands about 3 s after
									// start.
									if (--secondaryTimer > 0)
										{
										postInvalidate();
										}
									else
										{
										// If the callback reports busy, no capture is taken and
										// the countdown starts over from autoTimerSeconds.
										if (cameraCallback != null && cameraCallback.isBusy(1000))
											secondaryTimer = MainActivity.TIMER_SECONDS;
										else
											{
											// These locals copy the current static references and
											// view size for one capture call. The Rect and RectF
											// objects themselves are still the shared ones.
											Rect store = cropRect;
											PageModeType modeStore = pageMode;
											RectF gutterRectStore = gutterRect;
											RectF gutterRectBottomStore = gutterBottomRect;

											int width = viewWidth;
											int height = viewHeight;
											autoDirty = false;

											// A pending explicit capture request takes priority
											// and is a one-shot. The timer is stopped after it,
											// while a normal capture rearms the countdown for the
											// next cycle.
											if (Preview.mCaptureOnFocus.isPending())
												{
												double width2 = Preview.mCaptureOnFocus.mWidth;
												double height2 = Preview.mCaptureOnFocus.mHeight;

												cameraCallback.captureAt(true, width2, height2);
												stopTimer();
												}
											else
												{
												cameraCallback.onCapture(
													store,
													modeStore,
													gutterRectStore,
													gutterRectBottomStore,
													width,
													height,
													isAutoPageMode(),
													autoCropEnabled,
													cornerPoints,
													true,
													false,
													true);

												secondaryTimer = MainActivity.TIMER_SECONDS;
												}
											}
										}
									}
								}
							catch (Exception e)
								{
								Log.e(TAG, String.format("onTimerModeChanged %s", e.getMessage()));
								}
							}
						};
				// One worker thread means the ticks of this task never run at the same time.
				if (timerExecutor == null)
					timerExecutor = (ScheduledThreadPoolExecutor) Executors
						.newScheduledThreadPool(1);

				// Each start begins a full countdown, whatever was left from an earlier run.
				secondaryTimer = MainActivity.TIMER_SECONDS;

				timerFuture = timerExecutor.scheduleAtFixedRate(timerTask, 1, 1, TimeUnit.SECONDS); // delay the first execution until the initialDelay has elapsed
				}
			}
		catch (Exception e)
			{
			e.printStackTrace();
			Log.e(TAG, String.format("onTimerModeChanged %s", e.getMessage()));
			}
		finally
			{
			// This is in finally so the callback's stopped state follows the requested state even
			// when scheduling throws.
			if (cameraCallback != null)
				cameraCallback.setStopped(!enabled);
			this.postInvalidate();
			}
		}


	private void toggleDebugFlag()
		{
		try
			{
			// This flips a global gesture setting that all views share.
			ScanState.useDoubleTap = !ScanState.useDoubleTap;
			}
		catch (Exception ex)
			{
			}
		}


	public boolean tryAutoFocus(boolean focusGui)
		{
	// Focus runs only with a positive autoCaptureDelay, a non-empty crop and a minimum crop width
	// of 0 or equal to autoCaptureDelay. Otherwise nothing is started and false is returned.
	if (autoCaptureDelay > 0 && cropRect.width() > 0 && (minCropRect.width() == 0 || minCropRect.width() == autoCaptureDelay))
		{
		// Falls back to the crop centre when asked for GUI focus, when no focus point is stored
		// (negative coordinates), or when the stored point lies outside the crop.
		if (focusGui || focusX < 0 || focusY < 0 || !cropRect.contains((int) focusX, (int) focusY))
			focusOnCropCenter();
		else
			startFocusAt(focusX, focusY, autoCaptureDelay);
		return true;
		}
	else
		return false;
		}



	/**
	 * Single and Auto use the crop centre. The other modes shift the centre x by a quarter of the
	 * crop width plus the middle gutter. For example, with left 0, right 1000 and cropMidWidth 40,
	 * Left gives 500 - 260 = 240, Right and Double give 760, and any other mode stays at 500.
	 */
	public FocusPoint getDefaultFocusPointInLandscape()
		{
		FocusPoint pt;
		if (pageMode == PageModeType.Single || pageMode == PageModeType.Auto)
			{
			int x = cropRect.left + cropRect.width() / 2;
			int y = cropRect.top + cropRect.height() / 2;
			pt = new FocusPoint(x, y, autoCaptureDelay);
			}
		else
			{
			int x = (cropRect.right + cropRect.left) / 2;
			switch (pageMode)
				{
			case Left:
				x -= (cropRect.width() + cropMidWidth) / 4;
				break;
			case Right:
				x += (cropRect.width() + cropMidWidth) / 4;
				break;
			case Double:
				x += (cropRect.width() + cropMidWidth) / 4;
				break;
			default:
				break;
				}

			int y = cropRect.top + cropRect.height() / 2;
			pt = new FocusPoint(x, y, autoCaptureDelay);
			}
		return pt;
		}


    /**
     * Arms a long press on an on-screen auto button. The action runs only if the button is still
     * held 900 ms later; releaseMovableModes resets arButton on release, so an earlier release
     * cancels it. The press time is also recorded so that a quick release can count as a tap.
     */
    private void handleArButton(final ARButtonType type, boolean last) {
        arButton.setButton(type, last);
        markTouchTime();
        new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A reset button state here means the finger was lifted before the delay ran
                    // out, so nothing happens.
                    if (arButton.getButtonType() != ARButtonType.None) {
                        boolean full;
                        switch (type) {
                            case Mic: {
                                if (!arButton.isOutside(micRect)) {
                                    // While the controller reports busy, the long press is dropped
                                    // entirely, with no vibration or mode change.
                                    if (cameraCallback != null && cameraCallback.isBusy()) {
                                        return;
                                    }
                                    vibrateOnZero(0);
                                    // With cloud enabled and a controller present, the controller
                                    // decides the mic state. Otherwise the mic mode is switched on
                                    // here and its frame redrawn.
                                    if (cloudEnabled) {
                                        if (cameraCallback != null) {
                                            cameraCallback.onReplayMicRecordingOrArmRequest();
                                        } else {
                                            setAutoMicMode(AutoModeType.Enabled);
                                            updateMicFrame(autoMicMode == AutoModeType.Enabled, false);
                                        }
                                    } else {
                                        setAutoMicMode(AutoModeType.Enabled);
                                        updateMicFrame(autoMicMode == AutoModeType.Enabled, false);
                                        invalidate();
                                    }
                                }
                            }
                            break;
                            case Submit: {
                                if (!arButton.isOutside(submitRect)) {
                                    if (cameraCallback != null && cameraCallback.isBusy()) {
                                        return;
                                    }
                                    vibrateOnZero(0);
                                    // Submission goes to the controller only when captures are
                                    // pending. With nothing pending, or no controller, auto-submit
                                    // mode is enabled instead.
                                    if (getPendingCaptureCount() > 0) {
                                        if (cameraCallback != null) {
                                            if (!cameraCallback.canSubmit_OT()) {
                                                cameraCallback.onSubmitBlocked();
                                                // Leaves the switch without calling invalidate(), so
                                                // a blocked submit redraws nothing.
                                                break;
                                            } else {
                                                cameraCallback.onSubmitPendingOrArmRequest();
                                            }
                                        } else {
                                            setAutoSubmitMode(AutoModeType.Enabled);
                                            full = autoSubmitMode == AutoModeType.Enabled;
                                            updateTextFrame(full);
                                        }
                                    } else {
                                        setAutoSubmitMode(AutoModeType.Enabled);
                                        full = autoSubmitMode == AutoModeType.Enabled;
                                        updateTextFrame(full);
                                    }
                                    invalidate();
                                }
                            }
                            break;
                            case Capture: {
                                if (!arButton.isOutside(autoRect)) {
                                    if (cameraCallback != null && cameraCallback.isBusy()) {
                                        return;
                                    }
                                    vibrateOnZero(0);
                                    setAutoCaptureMode(AutoModeType.Enabled);
                                    full = autoCaptureMode == AutoModeType.Enabled;
                                    updatePageFrame(full);
                                    if (autoCaptureMode == AutoModeType.Enabled) {
                                        int x, y;
                                        // The capture point is the centre of the crop area for
                                        // single and auto page modes. For two-page modes it is the
                                        // centre of one half. The halves are split around a middle
                                        // strip of width cropMidWidth.
                                        if (pageMode == PageModeType.Single || pageMode == PageModeType.Auto) {
                                            x = cropRect.left + cropRect.width() / 2;
                                            y = cropRect.top + cropRect.height() / 2;
                                            // Marks that the capture is aimed at a computed centre
                                            // point rather than at a touch position.
                                            centering = true;
                                            startFocusAt(x, y, autoCaptureDelay);
                                        } else {
                                            // Example: cropRect left 0, right 1000, cropMidWidth
                                            // 40 gives centre 500 and offset (1000 + 40) / 4 =
                                            // 260. Left aims at x 240; Right and Double aim at x
                                            // 760.
                                            x = (cropRect.right + cropRect.left) / 2;
                                            switch (pageMode) {
                                                case Left:
                                                    x -= (cropRect.width() + cropMidWidth) / 4;
                                                    break;
                                                case Right:
                                                    x += (cropRect.width() + cropMidWidth) / 4;
                                                    break;
                                                case Double:
                                                    x += (cropRect.width() + cropMidWidth) / 4;
                                                    break;
                                            }
                                            y = cropRect.top + cropRect.height() / 2;
                                            centering = true;
                                            startFocusAt(x, y, autoCaptureDelay);
                                        }
                                    }
                                    invalidate();
                                }
                            }
                            break;
                        }
                    }
                }
            }, 900L);
    }


    /**
     * Long press on a toolbar button. The action fires only if the button state is still set after
     * 900 ms, and it is cleared first so the same press cannot fire twice.
     */
    private void handleButton(final ButtonType type) {
        gestureState2.setButtonType(type);
        new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (gestureState2.getButtonType() == type) {
                        vibrateOnZero(0);
                        gestureState2.reset();
                        dispatchButton(type);
                    }
                }
            }, 900L);
    }


    /**
     * Tells the controller, if any, that things have settled, 300 ms after this is called.
     */
    private void settleListener() {
        new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (cameraController != null) {
                        cameraController.onSettled();
                    }
                }
            }, 300);
    }


    /**
     * Rotate and PageMode fall back to local handling when no controller is attached. Cloud and
     * Speaker do nothing without one.
     */
    private void dispatchButton(ButtonType type) {
        switch (type) {
            case Rotate:
                if (cameraController != null)
                    cameraController.onRotateChoice();
                else
                    rotateCamera();
                break;
            case PageMode:
                if (cameraController != null)
                    cameraController.onPageModeChoice();
                else
                    cyclePageMode();
                break;
            case Cloud:
                if (cameraController != null)
                    cameraController.onCloudPendings();
                break;
            case Speaker:
                if (cameraController != null)
                    cameraController.onSpeakerSettings();
                break;
        }
    }


    /**
     * Assumes loadIcon returns a bitmap for this type. Types that loadIcon does not list give
     * null.
     */
    public int iconWidth(IconType icon) {
        Bitmap bitmap = loadIcon(icon);
        return bitmap.getWidth();
    }


    /**
     * Bitmaps are decoded on first request and kept in their fields, so each resource is decoded
     * at most once per view. fileOpenIcon, chevronLeftIcon and chevronRightIcon are returned as
     * they stand, without being decoded here.
     */
    public Bitmap loadIcon(IconType icon) {
        switch (icon) {
            case VolumeDown:
                if (volumeDownIcon == null) {
                    volumeDownIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_volume_down_white_24dp);
                }
                return volumeDownIcon;
            case VolumeUp:
                if (volumeUpIcon == null) {
                    volumeUpIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_volume_up_white_24dp);
                }
                return volumeUpIcon;
            case ToolbarFileOpen:
                return fileOpenIcon;
            case ToolbarTrash:
                if (deleteIcon == null) {
                    deleteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_delete_forever_white_24dp);
                }                
                return deleteIcon;
            case ToolbarReturn:
                if (backIcon == null) {
                    backIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_arrow_back_white_24dp);
                }                
                return backIcon;
            case ToolbarImpex:
                if (impexIcon == null) {
                    impexIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_import_export_white_24dp);
                }                
                return impexIcon;
            case ToolbarEdit:
                if (editIcon == null) {
                    editIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mode_edit_white_24dp);
                }                
                return editIcon;
            case ToolbarDropDown:
                if (dropDownIcon == null) {
                    dropDownIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_expand_more_white_24dp);
                }                
                return dropDownIcon;
            case ToolbarDownload:
                if (downloadIcon == null) {
                    downloadIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_download_white_24dp);
                }                
                return downloadIcon;
            case ToolbarNewFolder:
                if (newFolderIcon == null) {
                    newFolderIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_create_new_folder_white_24dp);
                }                
                return newFolderIcon;
            case ToolbarPrev:
                return chevronLeftIcon;
            case ToolbarNext:
                return chevronRightIcon;
            case ToolbarHelp:
                if (helpIcon == null) {
                    helpIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_help_white_24dp);
                }                
                return helpIcon;
            case ToolbarSettings:
                if (settingsIcon == null) {
                    if (handleSize == 36) {
                        settingsIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_settings_white_24dp);
                    } else {
                        settingsIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_settings_white_24dp);
                    }
                }
                return settingsIcon;
            case ToolbarCamera:
                if (cameraIcon == null) {
                    cameraIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_photo_camera_white_24dp);
                }
                return cameraIcon;
            case ToolbarMic:
                if (cachedIcon == null) {
                    cachedIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mic_white_24dp);
                }
                return cachedIcon;
            case ToolbarCloud:
                if (cloudIcon == null) {
                    cloudIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_backup_white_24dp);
                }
                return cloudIcon;
            case ToolbarJpeg:
                if (jpegIcon == null) {
                    jpegIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_photo_white_24dp);
                }
                return jpegIcon;
            case ToolbarPDF:
                if (pdfIcon == null) {
                    pdfIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_picture_as_pdf_white_24dp);
                }
                return pdfIcon;
            case ToolbarTape:
                if (tapeIcon == null) {
                    tapeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_voicemail_white_24dp);
                }
                return tapeIcon;
            case ToolbarCheckOn:
                if (checkBoxIcon == null) {
                    checkBoxIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_check_box_white_18dp);
                }
                return checkBoxIcon;
            case ToolbarCheckOff:
                if (checkBoxBlankIcon == null) {
                    checkBoxBlankIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_check_box_outline_blank_white_18dp);
                }
                return checkBoxBlankIcon;
            case ToolbarDSmartphone:
                if (smartphoneIcon == null) {
                    smartphoneIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_smartphone_48dp);
                }
                return smartphoneIcon;
            case ToolbarDSDCard:
                if (sdCardDestIcon == null) {
                    sdCardDestIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_sdcard_48dp);
                }
                return sdCardDestIcon;
            case ToolbarDEmail:
                if (emailBitmap == null) {
                    emailBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_email_48dp);
                }
                return emailBitmap;
            case ToolbarDComputer:
                if (computerBitmap == null) {
                    computerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_computer_48dp);
                }
                return computerBitmap;
            case ToolbarOCR:
                if (ocrIcon == null) {
                    ocrIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_title_white_18dp);
                }   
                // The yellow OCR variant is decoded together with the white one so it is ready
                // when needed, but only the white one is returned.
                if (ocrYellowIcon == null) {
                    ocrYellowIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_title_yellow_18dp);
                }
                return ocrIcon;
            case ToolbarFinger:
                if (fingerIcon == null) {
                    fingerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_touch_app_white_36dp);
                }
                return fingerIcon;
            case ToolbarFolder:
                if (folderIcon == null) {
                    folderIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_folder_open_white_36dp);
                }
                return folderIcon;
            case ToolbarAttention:
                if (attentionIcon == null) {
                    attentionIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_error_white_24dp);
                }
                return attentionIcon;
            case ToolbarSmartphoneHelp:
                if (smartphoneHelpIcon == null) {
                    smartphoneHelpIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_smartphone_48dp_help);
                }
                return  smartphoneHelpIcon;
            case ToolbarSDCardHelp:
                if (sdCardHelpIcon == null) {
                    sdCardHelpIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_sdcard_48dp_help);
                }
                return sdCardHelpIcon;
            case ToolbarSearch:
                if (searchIcon == null) {
                    searchIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_search_white_24dp);
                }
                return searchIcon;
            case ToolbarSearchFilter:
                if (searchFilterIcon == null) {
                    searchFilterIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_search_white_filter_24dp);
                }
                return searchFilterIcon;
            case ToolbarKeyword:
                if (keywordIcon == null) {
                    keywordIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_vpn_key_white_24dp);
                }
                return keywordIcon;
        }
        return null;
    }


    /**
     * Bit 1 of MainActivity.featureFlags is the speaker toggle. Pressing flips it, and only the
     * speaker area is redrawn.
     */
    private void toggleSpeaker() {
        try {
            if ((MainActivity.featureFlags & 1) > 0) {
                MainActivity.featureFlags &= ~(int) 1;
            } else {
                MainActivity.featureFlags |= (int) 1;          
            }
            invalidate(speakerRect);
        } catch (Exception  e) {
           Log.e(TAG, String.format("onSpeakerTouched %s", e.getMessage()));
        }
    }


    /**
     * With no controller, ok stays true and the current thumbnail is kept. The thumbnail is
     * cleared only when the controller fails to show the page.
     */
    public void updatePreview() {
        boolean ok = true;
        if (cameraController != null) {
            int width = getPreviewWidth();
            int height = getPreviewHeight2FitImage();
            ok = cameraController.onPreviewGet(pageIndex, width, height);
        }
        if (!ok) {
            setThumbnail((Bitmap) null);
        }
    }


    /**
     * Long press on a destination. If it is still held after 900 ms, it is reported as a long
     * press. A short tap is handled by dispatchDestinationTap instead.
     */
    private void handleDestination(final DestinationType type) {
        animator.setDestinationType(type);
        new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (animator.getDestinationType() == type) {
                        vibrateOnZero(0);
                        animator.reset();
                        notifyDestination(type);
                    }
                }
            }, 900L);
    }


    /**
     * Start time used by wasRecentTouch to tell a tap from a hold.
     */
    private void markTouchTime() {
        animationStart = System.currentTimeMillis();
    }



    /**
     * True within 300 ms of the last markTouchTime. A release inside this window counts as a tap.
     */
    private boolean wasRecentTouch() {
        return System.currentTimeMillis() - animationStart < 300;
    }


    /**
     * Called on release. Any auto mode still Movable falls back to Disabled. When the touch was
     * brief it is treated as a tap, which performs the button's immediate action instead of a
     * long-press action.
     */
    private void releaseMovableModes() {
        arButton.reset();
        if (autoMicMode == AutoModeType.Movable) {
            setAutoMicMode(AutoModeType.Disabled);
            // A mic tap acts only when feature bit 16 is set. With cloud enabled it toggles the
            // cloud mic through the callback; otherwise it flips recording.
            if (MainActivity.hasFeature(16) && wasRecentTouch()) {
                if (cloudEnabled) {
                    if (cameraCallback != null) {
                        cameraCallback.onReplayMicRecordingOrArmRequest();
                    }
                } else {
                    setMicRecording(!isDrawFrameMicIsRecording());
                }
            }
        }
        if (autoCaptureMode == AutoModeType.Movable) {
            setAutoCaptureMode(AutoModeType.Disabled);
            if (wasRecentTouch()) {
                requestCapture(true, false, false);
            }
        }
        if (autoSubmitMode == AutoModeType.Movable) {
            setAutoSubmitMode(AutoModeType.Disabled);
            // A submit tap starts work only when captures are pending.
            if (wasRecentTouch() && pendingCount > 0) {
                startCapture();
            }
        }
    }


    /**
     * Fills the four fixed label slots only once, while the list is empty. Index 0 is a
     * placeholder text, and indexes 1 to 3 are localized messages that refreshLabels updates in
     * place.
     */
    private void initLabels() {
        if (gridCells.size() == 0) {
            String lbl = "00";
            float d = density;
            gridCells.add(0, new OverlayLabel(lbl, d, 0, new Rect()));
            lbl = MainActivity.getString("lbl_finger_drag_prompt");
            gridCells.add(1, new OverlayLabel(lbl, d, 0, new Rect()));
            lbl = MainActivity.getString("low_disk_space");
            gridCells.add(2, new OverlayLabel(lbl, d, 0, new Rect()));
            lbl = MainActivity.getString("out_of_focus");
            gridCells.add(3, new OverlayLabel(lbl, d, 0, new Rect()));
            hasItems = true;
        }
    }


    public void resetOverlay() {
        resetZoom();
        initLabels();
        setAutoMicMode(AutoModeType.Disabled);
        setAutoCaptureMode(AutoModeType.Disabled);
        setAutoSubmitMode(AutoModeType.Disabled);
        dirty = false;
        // screenDensity is computed only once, as dots per inch (160 times the display density
        // factor). Example: a factor of 2.0 gives 320, which selects gridSize 64.
        if (screenDensity == 0) {
            screenDensity = (int) (160 * getResources().getDisplayMetrics().density);
        }

        strokeWidth = dpToPixels(1);
        handleSize2 = dpToPixels(2);

        // gridSize scales with the density bucket, from 32 below 240 dpi up to 128 at 640 dpi and
        // above.
        if (screenDensity >= 640) {
            gridSize = 128;
        } else if (screenDensity >= 480) {
            gridSize = 96;
        } else if (screenDensity >= 320) {
            gridSize = 64;
        } else if (screenDensity >= 240) {
            gridSize = 48;
        } else {
            gridSize = 32;
        }

        // Any exception from postInvalidate is ignored, so a reset never fails because of a redraw
        // request.
        try {
            postInvalidate();
        } catch (Exception e) {}
    }


    /**
     * Updates only when all four slots from initLabels exist. Clearing cachedLabelWidth makes the
     * new text widths be measured again.
     */
    public void refreshLabels() {
        if (gridCells.size() > 3) {
            String lbl = MainActivity.getString("lbl_finger_drag_prompt");
            gridCells.get(1).setLabel(lbl);
            lbl = MainActivity.getString("low_disk_space");
            gridCells.get(2).setLabel(lbl);
            lbl = MainActivity.getString("out_of_focus");
            gridCells.get(3).setLabel(lbl);
            cachedLabelWidth = 0;
        }
    }


    /**
     * Short tap on a destination. The pending destination is cleared before forwarding, so the
     * delayed long-press runnable finds None and does nothing.
     */
    private void dispatchDestinationTap() {
        DestinationType type = animator.getDestinationType();
        if (type != DestinationType.None) {
            animator.reset();
            forwardDestination(type);
        }
    }


    private void notifyDestination(DestinationType selectedType) {
        if (cameraController != null) {
            cameraController.onDestinationDetails(selectedType);
        }
    }


    /**
     * Ubuntu is stored as desktopAltSelected. The flags are static, so they are shared by every
     * instance of this view.
     */
    public void setDestinationSelected(DestinationType type, boolean b) {
        switch (type) {
            case Smartphone: {
                phoneSelected = b;
                break;
            }
            case SDCard: {
                sdCardSelected = b;
                break;
            }
            case Email: {
                emailSelected = b;
                break;
            }
            case Computer: {
                computerSelected = b;
                break;
            }

            case Ubuntu: {
                desktopAltSelected = b;
                break;
            }
        }
        if (cameraController != null) {
            // Fall back to the smartphone destination when nothing is selected
            if (!phoneSelected && !sdCardSelected && !emailSelected && !computerSelected && !desktopAltSelected) {
                cameraController.onToggleDestination(DestinationType.Smartphone);
            }
        }
        invalidate();
    }



    private void forwardDestination(DestinationType selectedType) {
        if (cameraController != null) {
            cameraController.onToggleDestination(selectedType);
        }
    }


    public int dpToPixels(int dp) {
        // Uses the physical horizontal dpi (xdpi), not the density bucket. Example: xdpi 320 and
        // dp 2 give round(2 * 320 / 160) = 4 px.
        float logicalDensity = super.getContext().getResources().getDisplayMetrics().xdpi;
        int px = Math.round(dp * (logicalDensity / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }


    public AutoModeType getSubmitMode() {
        return autoSubmitMode;
    }


    /**
     * Runs the toolbar action for the current button, then always clears the button state, even
     * for types not handled here.
     */
    private void handleToolbar() {
        switch (gestureState2.getButtonType()) {
            case PageMode:
                cyclePageMode();
                break;
            case Rotate:
                rotateCamera();
                break;
            case Speaker:
                toggleSpeaker();
                break;
            case Help:
                // Opening help while cropping hides the overlay's own help first, then asks the
                // controller for help.
                if (isCropping()) {
                    helpVisible = false;
                }
                if (cameraController != null)
                    cameraController.onHelpSettings();
                break;
        }
        gestureState2.reset();
    }


    // Saves nothing when the requested orientation does not match the current view size.
    public boolean saveSettings(SharedPreferences.Editor editor, boolean isLandscape){
        // Returns false only when both sizes are known and the view's shape disagrees with
        // isLandscape. An unmeasured view, with a zero width or height, saves under either
        // orientation.
        if ((isLandscape != isFirstGreater(viewWidth, viewHeight)) && viewWidth>0 && viewHeight>0)
            return false;
        editor.putBoolean("ARModeIsOn", arActive);
        // Held true while the keys are written, and cleared just before the method returns true.
        autoLocked = true;

        // Each key here ends in L, and its portrait twin ends in P. loadSettings builds the same
        // names, so a rename must be made in both methods. autoTopLKey, autoBottomLKey and
        // micTopPrefKey hold names that loadSettings spells out as literals.
        if (isLandscape){
            editor.putInt("CropLeftL", cropRect.left);
            editor.putInt("CropRightL", cropRect.right);
            editor.putInt("CropTopL", cropRect.top);
            editor.putInt("CropBottomL", cropRect.bottom);
            editor.putFloat("CropMidLeftL", cropMidRect.left);
            editor.putFloat("CropMidRightL", cropMidRect.right);
            editor.putFloat("CropMidTopL", cropMidRect.top);
            editor.putFloat("CropMidBottomL", cropMidRect.bottom);
            editor.putInt("CropMidWidthL", cropMidWidth);
            editor.putBoolean("CropIsDirtyL", clampToBounds);
            editor.putBoolean("MicIsDirtyL", draggingMic);
            editor.putInt("MicLeftL", micRect.left);
            editor.putInt("MicRightL", micRect.right);
            editor.putInt("MicTopL", micRect.top);
            editor.putInt("MicBottomL", micRect.bottom);
            editor.putBoolean("AutoIsDirtyL", autoDirty);
            editor.putInt("AutoLeftL", autoRect.left);
            editor.putInt("AutoRightL", autoRect.right);
            editor.putInt(autoTopLKey, autoRect.top);
            editor.putInt(autoBottomLKey, autoRect.bottom);
            editor.putBoolean("SubmitIsDirtyL", draggingSubmit);
            editor.putInt("SubmitLeftL", submitRect.left);
            editor.putInt("SubmitRightL", submitRect.right);
            editor.putInt("SubmitTopL", submitRect.top);
            editor.putInt("SubmitBottomL", submitRect.bottom);
            editor.putInt( "PageModeL", pageMode.getValue());
        }//endif isLandscape

        else{
            editor.putInt("CropLeftP", cropRect.left);
            editor.putInt("CropRightP", cropRect.right);
            editor.putInt("CropTopP", cropRect.top);
            editor.putInt("CropBottomP", cropRect.bottom);
            editor.putFloat("CropMidLeftP", cropMidRect.left);
            editor.putFloat("CropMidRightP", cropMidRect.right);
            editor.putFloat("CropMidTopP", cropMidRect.top);
            editor.putFloat("CropMidBottomP", cropMidRect.bottom);
            editor.putInt("CropMidWidthP", cropMidWidth);
            editor.putBoolean("CropIsDirtyP", clampToBounds);

            editor.putBoolean("MicIsDirtyP", draggingMic);
            editor.putInt("MicLeftP", micRect.left);
            editor.putInt("MicRightP", micRect.right);
            editor.putInt(micTopPrefKey, micRect.top);
            editor.putInt("MicBottomP", micRect.bottom);

            editor.putBoolean("AutoIsDirtyP", autoDirty);
            editor.putInt("AutoLeftP", autoRect.left);
            editor.putInt("AutoRightP", autoRect.right);
            editor.putInt("AutoTopP", autoRect.top);
            editor.putInt("AutoBottomP", autoRect.bottom);

            editor.putBoolean("SubmitIsDirtyP", draggingSubmit);
            editor.putInt("SubmitLeftP", submitRect.left);
            editor.putInt("SubmitRightP", submitRect.right);
            editor.putInt("SubmitTopP", submitRect.top);
            editor.putInt("SubmitBottomP", submitRect.bottom);

            editor.putInt("PageModeP", pageMode.getValue());

            // Arrow settings are written only on a portrait save, yet loadSettings reads them for
            // both orientations. arrowLength goes to "PlaceArrowWidth" and arrowWidth to
            // "PlaceArrowHeight"; loading uses the same pairing, so change both methods together.
            editor.putFloat("PlaceArrowWidth", this.arrowLength);
            editor.putFloat("PlaceArrowHeight", this.arrowWidth);

            editor.putBoolean("PlaceArrowIsSolid", this.pendingRedraw);
        }//endelse isLandscape

        // These flags and the two save calls use unsuffixed keys, so the last save from either
        // orientation wins.
        editor.putBoolean(select2OcrGridKey, cropEditMode);
        autoCropDetector.save(editor);
        editor.putBoolean(select2OcrTextKey, autoCropPending);
        arrowStyle.save(editor);
        autoLocked = false;
        return true;
    }


    public boolean loadSettings(SharedPreferences prefs, boolean isLandscape){
        autoLocked = true;
        
        // cropLocked records which orientation was loaded last.
        cropLocked = isLandscape;
        cropRect.left = prefs.getInt(isLandscape ? "CropLeftL" : "CropLeftP", 0);
        cropRect.right = prefs.getInt(isLandscape ? "CropRightL" : "CropRightP", 0);
        cropRect.top = prefs.getInt(isLandscape ? "CropTopL" : "CropTopP", 0);
        cropRect.bottom = prefs.getInt(isLandscape ? "CropBottomL" : "CropBottomP", 0);
        cropMidRect.left = prefs.getFloat(isLandscape ? "CropMidLeftL" : "CropMidLeftP", 0);
        cropMidRect.right = prefs.getFloat(isLandscape ? "CropMidRightL" : "CropMidRightP", 0);
        cropMidRect.top = prefs.getFloat(isLandscape ? "CropMidTopL" : "CropMidTopP", 0);
        cropMidRect.bottom = prefs.getFloat(isLandscape ? "CropMidBottomL" : "CropMidBottomP", 0);
        cropMidWidth = prefs.getInt(isLandscape ? "CropMidWidthL" : "CropMidWidthP", 0);
        clampToBounds = prefs.getBoolean(isLandscape ? "CropIsDirtyL" : "CropIsDirtyP", false);

        draggingMic = prefs.getBoolean(isLandscape ? "MicIsDirtyL" : "MicIsDirtyP", false);
        micRect.left = prefs.getInt(isLandscape ? "MicLeftL" : "MicLeftP", 0);
        micRect.right = prefs.getInt(isLandscape ? "MicRightL" : "MicRightP", 0);
        micRect.top = prefs.getInt(isLandscape ? "MicTopL" : "MicTopP", 0);
        micRect.bottom = prefs.getInt(isLandscape ? "MicBottomL" : "MicBottomP", 0);

        autoDirty = prefs.getBoolean(isLandscape ? "AutoIsDirtyL" : "AutoIsDirtyP", false);
        autoRect.left = prefs.getInt(isLandscape ? "AutoLeftL" : "AutoLeftP", 0);
        autoRect.right = prefs.getInt(isLandscape ? "AutoRightL" : "AutoRightP", 0);
        autoRect.top = prefs.getInt(isLandscape ? "AutoTopL" : "AutoTopP", 0);
        autoRect.bottom = prefs.getInt(isLandscape ? "AutoBottomL" : "AutoBottomP", 0);

        draggingSubmit = prefs.getBoolean(isLandscape ? "SubmitIsDirtyL" : "SubmitIsDirtyP", false);
        submitRect.left = prefs.getInt(isLandscape ? "SubmitLeftL" : "SubmitLeftP", 0);
        submitRect.right = prefs.getInt(isLandscape ? "SubmitRightL" : "SubmitRightP", 0);
        submitRect.top = prefs.getInt(isLandscape ? "SubmitTopL" : "SubmitTopP", 0);
        submitRect.bottom = prefs.getInt(isLandscape ? "SubmitBottomL" : "SubmitBottomP", 0);

        // These keys default to the current values, so missing entries leave the fields unchanged.
        // The rectangle keys above default to 0 instead.
        this.arrowLength = prefs.getFloat("PlaceArrowWidth", this.arrowLength);
        this.arrowWidth = prefs.getFloat("PlaceArrowHeight", this.arrowWidth);
        this.pendingRedraw = prefs.getBoolean("PlaceArrowIsSolid", this.pendingRedraw);

        this.pageMode = PageModeType.fromValue(prefs.getInt(isLandscape ? "PageModeL" : "PageModeP", PageModeType.Single.getValue()));
        arActive = prefs.getBoolean("ARModeIsOn", false);

        // A saved auto page mode is replaced by Single when the page mode is not locked and the
        // auto perspective status is on.
        if (isAutoPageMode() && !MainActivity.pageModeLocked
            && MainActivity.CURRENT_AUTO_PERSPECTIVE_STATUS_ON_OFF
        )
            this.pageMode = PageModeType.Single;

        // The next showSinglePage or showDoublePage call only clears this flag, so the page mode
        // just loaded survives that first call.
        this.isPageModeInitializing = true;
        // The crop counts as set only when right and bottom are both positive, so the all-zero
        // defaults of a first run switch landscape to Double page mode.
        cropInitialized = cropRect.right>0 && cropRect.bottom>0;
        if (!cropInitialized && isLandscape)
            this.pageMode = PageModeType.Double;

        cropEditMode = prefs.getBoolean(select2OcrGridKey, false);
        autoCropPending = prefs.getBoolean(select2OcrTextKey, false);
        // Cleared before the grid or text state below is loaded.
        autoLocked = false;
        // The grid state takes precedence, and the text state is loaded only when the grid flag is
        // off. Each flag is cleared once its state is loaded, so it reads as false until saved
        // again.
        if (cropEditMode){
             autoCropDetector.load(prefs);
             cropEditMode = false;
             if (!enabled)
                setAutoCropEnabled(true);
        }
        else
        if (autoCropPending){
            this.arrowStyle.load(prefs);
            this.autoCropPending = false;
            // The if has no braces, so only applyAutoMode depends on enabled.
            if (!enabled)
            applyAutoMode();
        }

        // Always returns true.
        return true;
    }


    public boolean isOcrGridEnabled(){
        return cropEditMode;
    }


    public boolean isDrawFrameMicIsRecording(){
        return this.dirty2;
    }


    private void setDrawFrameMicIsRecording(boolean value){
        this.dirty2 = value;
    }


    private void setAutoMicMode(AutoModeType mode) {
        this.autoMicMode = mode;
        if (mode == AutoModeType.Enabled) {
        }
    }


    private void setAutoCaptureMode(AutoModeType mode) {
        this.autoCaptureMode = mode;
        if (mode != AutoModeType.Enabled) {
            this.autoCaptureActive = false;
        }
    }


    private void setAutoSubmitMode(AutoModeType mode) {
        this.autoSubmitMode = mode;
        if (mode != AutoModeType.Enabled) {
            resetAfterDelay(false, true);
        }
    }

    public void resetZoom() {
        this.cropScale = 1.0f;
        this.offsetX = 0.0f;
        this.offsetY = 0.0f;
        postInvalidate();
    }


    public boolean isZoomed() {
        // Any scale other than exactly 1, or any nonzero offset, counts as zoomed.
        return (((double) this.cropScale) == 1.0d && this.offsetX == 0.0f && this.offsetY == 0.0f) ? false : true;
    }


    public void showSinglePage(){
        this.cropPending = false;
        // The first call after loadSettings only consumes isPageModeInitializing. Later calls
        // change pageMode only while needsRedraw is set, and clear it. cropPending is set on every
        // call.
        if (this.isPageModeInitializing)
            this.isPageModeInitializing = false;
        else
            if(this.needsRedraw){
                this.pageMode = PageModeType.Single;
                this.needsRedraw = false;
            }
        postInvalidate();
    }


    public void showDoublePage(){
        this.cropPending = true;
        if(this.isPageModeInitializing)
            this.isPageModeInitializing = false;
        else if(this.needsRedraw) {
            this.pageMode = PageModeType.Double;
            needsRedraw = false;
        }
        postInvalidate();
    }


    public void showHideFrame(boolean visible) {
        this.dirty = visible;
        try {
            // Hiding the frame also stops auto capture; showing it does not restart it.
            if (!this.dirty) {
                this.autoCaptureActive = false;
            }
            postInvalidate();
        } catch (Exception ex) {
            Log.e(TAG, String.format("showHideFrame. EX:%s", ex.getMessage()));
        }
    }


    public void setThumbnailVisible(boolean visible){
        this.isFocusLocked = visible;
    }


    public void updateFocus(boolean isFocused) {
        try {
            // The thumbnail is hidden before the focus state changes, and any Exception is
            // swallowed.
            setThumbnailVisible(false);

            setInFocus(isFocused);

            postInvalidate();
        } catch (Exception ignored) {
        }
    }


    public int getPreviewToolbarThumbnailWidth() {
        return getToolbarHeight();
    }


    /**
     * The view owns the thumbnail. The bitmap it held is recycled, so a caller must not keep
     * drawing that bitmap or pass it in again.
     */
    public void setThumbnail(Bitmap thumbnail) {
        try {
            if (this.liveBitmap != null && !this.liveBitmap.isRecycled()) {
                this.liveBitmap.recycle();
                this.liveBitmap = null;
            }
            this.liveBitmap = thumbnail;
            postInvalidate();
        } catch (Exception ignored) {
        }
    }


    public void setPreviewPage(int pageIndex, int totalPages, String fileName, Bitmap pageBitmap) {
        try {
            Looper.getMainLooper().getThread();
            Thread.currentThread();
            // The previous page bitmap is recycled here, and ownership of pageBitmap passes to the
            // view. If an exception is thrown later in this block, sourceBitmap can stay null.
            if (this.sourceBitmap != null) {
                if (!this.sourceBitmap.isRecycled()) {
                    this.sourceBitmap.recycle();
                }
                this.sourceBitmap = null;
            }
            this.pageIndex = pageIndex;
            this.pageCount2 = totalPages;
            this.fileName = fileName;
            // fileName2 keeps only the last path component, so "/sdcard/scan/a.pdf" gives "a.pdf";
            // a null or empty name gives "".
            if (fileName == null || fileName.isEmpty()) {
                this.fileName2 = "";
            } else {
                File file = new File(fileName);
                this.fileName2 = file.getName();
            }
            // needsReset is one-shot: the zoom is reset on the first page shown after the flag is
            // set.
            if (this.needsReset) {
                this.needsReset = false;
                resetZoom();
            }
            this.sourceBitmap = pageBitmap;
            this.displayScale = -1.0f;
            resetHandles();
            layoutCropImage();
            this.rotation = 0;
            postInvalidate();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    
    public void setPreviewTotal(int total) {
        try {
            this.pageCount2 = total;
            // pendingCount is a high-water mark, so totals of 3, 5 and 2 leave it at 5.
            if (this.pageCount2 > pendingCount) {
                this.pendingCount = this.pageCount2;
            }
            postInvalidate();
        } catch (Exception ignored) {
        }
    }


    private int drawEmailDestination(Canvas canvas, int padding, int topY, int rightX, boolean isHorizontal, boolean isEnabled, boolean isSelected, boolean isHighlighted, boolean isDisabled, int totalHeight) {
        if (this.emailBitmap == null) {
            this.emailBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_email_48dp);
        }
        int iconWidth = this.emailBitmap.getWidth();
        int iconHeight = this.emailBitmap.getHeight();
        // pdfIcon2 must already be decoded. Its width alone sets the minimum button size.
        int scaledWidth = this.pdfIcon2.getWidth() * 4;

        // The button is at least four times the reference icon's width, and square when enlarged.
        int iconWidth3 = iconWidth < scaledWidth ? scaledWidth : iconWidth;
        // For example, a 48 px icon with a 24 px reference gives a 96 x 96 button, while a 120 px
        // icon keeps its own size.
        int iconHeight2 = iconWidth < scaledWidth ? scaledWidth : iconHeight;
        // In the horizontal layout, topY is the bottom edge and the button is stacked above it.
        // The return value is then the button's top; otherwise it is the bottom, ready for the
        // next button.
        if (isHorizontal) {
            topY -= iconHeight2;
        }

        this.drawMatrix.reset();
        this.drawMatrix.postTranslate(rightX - iconWidth3 - padding, topY);
        this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.paint.setColor(this.helpVisible ? dimColor : shadowColor);
        // buttonBounds is scratch space shared by every destination and holds the last one drawn.
        this.buttonBounds.left = rightX - iconWidth3 - padding;
        this.buttonBounds.right = (rightX - iconWidth3 - padding) + iconWidth3;
        this.buttonBounds.top = topY;
        this.buttonBounds.bottom = topY + iconHeight2;
        // -1 is opaque white, so the icon is drawn at full opacity.
        this.paint.setColor(-1);

        canvas.drawBitmap(this.emailBitmap, this.drawMatrix, this.paint);

        // emailRect is kept as the tap area, and getDestinationsMidY returns its top.
        this.emailRect.top = topY;
        this.emailRect.left = rightX - iconWidth3 - padding;
        this.emailRect.right = this.emailRect.left + iconWidth3;
        this.emailRect.bottom = this.emailRect.top + iconHeight2;
        drawDestinationBadges(canvas, padding, topY, rightX, iconWidth3, iconHeight2, isEnabled, isSelected, isHighlighted, isDisabled, totalHeight, DestinationType.Email);
        return isHorizontal ? this.emailRect.top : this.emailRect.bottom;
    }


    private int drawComputerDestination(Canvas canvas, int padding, int topY, int rightX, boolean isHorizontal, boolean isEnabled, boolean isSelected, boolean isHighlighted, boolean isDisabled, int totalHeight) {
        if (this.computerBitmap == null) {
            this.computerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_computer_48dp);
        }
        int iconWidth = this.computerBitmap.getWidth();
        int iconHeight = this.computerBitmap.getHeight();
        int scaledWidth = this.pdfIcon2.getWidth() * 4;

        int iconWidth3 = iconWidth < scaledWidth ? scaledWidth : iconWidth;
        int iconHeight2 = iconWidth < scaledWidth ? scaledWidth : iconHeight;
        if (isHorizontal) {
            topY -= iconHeight2;
        }

        this.drawMatrix.reset();
        this.drawMatrix.postTranslate(rightX - iconWidth3 - padding, topY);
        this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.paint.setColor(this.helpVisible ? dimColor : shadowColor);
        this.buttonBounds.left = rightX - iconWidth3 - padding;
        this.buttonBounds.right = (rightX - iconWidth3 - padding) + iconWidth3;
        this.buttonBounds.top = topY;
        this.buttonBounds.bottom = topY + iconHeight2;
        // The bottom is saved before the badges are drawn and is used for the underline.
        int buttonBottom = this.buttonBounds.bottom;
        this.paint.setColor(-1);

        canvas.drawBitmap(this.computerBitmap, this.drawMatrix, this.paint);

        this.computerRect.top = topY;
        this.computerRect.left = rightX - iconWidth3 - padding;
        this.computerRect.right = this.computerRect.left + iconWidth3;
        this.computerRect.bottom = this.computerRect.top + iconHeight2;
        drawDestinationBadges(canvas, padding, topY, rightX, iconWidth3, iconHeight2, isEnabled, isSelected, isHighlighted, isDisabled, totalHeight, DestinationType.Computer);

        // Underline the computer destination while the mic or auto capture is active.
        if (isMicActive
            || autoCapture
        ){
            // The bar starts 1 dp below the button and is strokeWidth tall. autoCaptureColor wins
            // when both flags are set.
            int offset = dpToPixels(1);
            Rect highlightRect = new Rect();
            highlightRect.left = rightX - iconWidth3 - padding;
            highlightRect.right = highlightRect.left + iconWidth3;
            highlightRect.top = buttonBottom + offset;
            highlightRect.bottom = highlightRect.top + this.strokeWidth;

            this.paint.setStrokeWidth(this.strokeWidth);
            this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
            this.paint.setColor(autoCapture ? this.autoCaptureColor : accentColor);

            canvas.drawRect(highlightRect, this.paint);
        }

        return isHorizontal ? this.computerRect.top : this.computerRect.bottom;
    }


    private int drawUbuntuDestination(Canvas canvas, int padding, int topY, int rightX, boolean isHorizontal, boolean isEnabled, boolean isSelected, boolean isHighlighted, boolean isDisabled, int totalHeight) {
        if (this.ubuntuBitmap == null) {
            this.ubuntuBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_ubuntu_48dp);
        }
        int iconWidth = this.ubuntuBitmap.getWidth();
        int iconHeight = this.ubuntuBitmap.getHeight();
        int scaledWidth = this.pdfIcon2.getWidth() * 4;

        int iconWidth3 = iconWidth < scaledWidth ? scaledWidth : iconWidth;
        int iconHeight2 = iconWidth < scaledWidth ? scaledWidth : iconHeight;
        if (isHorizontal) {
            topY -= iconHeight2;
        }

        this.drawMatrix.reset();
        this.drawMatrix.postTranslate(rightX - iconWidth3 - padding, topY);
        this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.paint.setColor(this.helpVisible ? dimColor : shadowColor);
        this.buttonBounds.left = rightX - iconWidth3 - padding;
        this.buttonBounds.right = (rightX - iconWidth3 - padding) + iconWidth3;
        this.buttonBounds.top = topY;
        this.buttonBounds.bottom = topY + iconHeight2;
        this.paint.setColor(-1);

        canvas.drawBitmap(this.ubuntuBitmap, this.drawMatrix, this.paint);

        this.ubuntuRect.top = topY;
        this.ubuntuRect.left = rightX - iconWidth3 - padding;
        this.ubuntuRect.right = this.ubuntuRect.left + iconWidth3;
        this.ubuntuRect.bottom = this.ubuntuRect.top + iconHeight2;
        drawDestinationBadges(canvas, padding, topY, rightX, iconWidth3, iconHeight2, isEnabled, isSelected, isHighlighted, isDisabled, totalHeight, DestinationType.Ubuntu);
        return isHorizontal ? this.ubuntuRect.top : this.ubuntuRect.bottom;
    }


    public int getDestinationsMidY(){
        return this.emailRect.top;
    }


    public int getDestinationsX(){
        if (this.smartphoneIcon == null) {
            this.smartphoneIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_smartphone_48dp);
        }//endif
        // Returns the icon's width, not a position, and decodes the icon on first use.
        return this.smartphoneIcon.getWidth();
    }


    public int getMicX(){
        return this.micRect.left;
    }


    public int getPageModeX(){
        return this.pageModeRect.left;
    }


    public int getSettinsX(){
        return this.cropBounds.left;
    }


    public int getCloudMidX(){
        // For example, a left of 100 and a width of 50 give 125.
        return this.submitRect.left + this.submitRect.width()/2;
    }


    public int getCloudRX(){
        return this.submitRect.right;
    }


    public boolean isLandscape(){
        // A square view counts as portrait.
        return this.viewWidth>this.viewHeight;
    }


    public int getCameraWidth(){
        return this.autoRect.width();
    }


  private int drawSourceIcons(Canvas top_, int bottom_, int elevation, boolean selected, int right,
                              int scaledPadding_) {
    // Each icon is decoded on first use and kept. A resource that fails to decode stays null, and
    // the width reads below then throw.
    if (this.photoIcon == null) {
      this.photoIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_perm_media_white_24dp);
    }
    if (this.sendIcon == null) {
      /*Send Button Badge*/
      this.sendIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_send_white_12dp);
    }
    if (this.phoneIcon == null) {
      /*Destination Smartphone Icon*/
      this.phoneIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_phone_android_white_18dp);
    }
    if (this.sdCardIcon == null) {
      /*Destination SD Card Icon*/
      this.sdCardIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sd_storage_white_18dp);
    }
    if (this.emailIcon == null) {
      this.emailIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_email_white_18dp);
    }
    if (this.desktopIcon == null) {
      /*Destination Computer Icon*/
      this.desktopIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_desktop_windows_white_18dp);
    }
    if (this.desktopAltIcon == null) {
      this.desktopAltIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_desktop_windows_white_18dp);
    }
    if (this.cloudOnIcon == null) {
      /*Connected Cloud Badge*/
      this.cloudOnIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_queue_white_18dp);
    }
    if (this.cloudOffIcon == null) {
      /*Disconnected Cloud Badge*/
      this.cloudOffIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_off_white_18dp);
    }
    int photo_icon_width = this.photoIcon.getWidth();
    int photo_icon_height = this.photoIcon.getHeight();
    // Each row of the icon column is at least one phone icon wide and grows with a quarter of
    // verticalPadding. For example, with padding 200 and a 36 px icon, icon_step is 50 and
    // scaledPaddingIcon_ is (50 - 36) / 2 = 7, which centres the icon in its row.
    int icon_step = Math.max((int) (((float) this.verticalPadding) / 4.0f), this.phoneIcon.getWidth());
    int scaledPaddingIcon_ = Math.max(0, (icon_step - this.phoneIcon.getWidth()) / 2);
    this.drawMatrix.reset();
    int left = right - scaledPadding_ - bottom_;
    // A selected panel is lifted to end at elevation. Otherwise it is pinned to the top of the
    // canvas.
    int top = selected ? elevation - this.verticalPadding : 0;
    this.drawMatrix.postTranslate((float) left, (float) top);
    this.paint.setStyle(Style.FILL_AND_STROKE);
    this.paint.setColor(this.helpVisible ? dimColor : shadowColor);
    this.buttonBounds.left = left;
    this.buttonBounds.right = left + scaledPadding_;
    this.buttonBounds.top = top;
    this.buttonBounds.bottom = this.buttonBounds.top + this.verticalPadding;
    // A tap on this panel shows or hides the destination icons (hideSend).
    this.autoToggleRect.set(this.buttonBounds);
    // -1 is opaque white and replaces the dim or shadow colour set just above. The paint's alpha
    // scales every bitmap drawn with it, so the icons stay fully opaque.
    this.paint.setColor(-1);
    this.paint.setStrokeWidth((float) this.strokeWidth);
    // Row 0 of the column left of the panel holds the phone icon, and it is drawn only while
    // hideAllPanels is set. Rows 1 to 3 hold SD card, email and computer at top + n * icon_step +
    // scaledPaddingIcon_, each shifted left by three quarters of a step.
    if (this.hideAllPanels) {
      this.drawMatrix.reset();
      this.drawMatrix.postTranslate((float) (left - (icon_step * 3 / 4)), (float) top);
      if (phoneSelected) {
        // Tint the icon of the current settings group
        if (this.colorFilter == null) {
          this.colorFilter = new PorterDuffColorFilter(accentColor, Mode.SRC_IN);
        }
        // The shared filter must be cleared right after the tinted draw, or every later bitmap
        // drawn with this paint would also come out in the accent colour.
        this.paint.setColorFilter(this.colorFilter);
        top_.drawBitmap(this.phoneIcon, this.drawMatrix, this.paint);
        this.paint.setColor(-1);
        this.paint.setColorFilter(null);
      } else {
        top_.drawBitmap(this.phoneIcon, this.drawMatrix, this.paint);
      }
    }
    if (this.sdCardEnabled) {
      this.drawMatrix.reset();
      this.drawMatrix.postTranslate((float) (left - (icon_step * 3 / 4)), (float) ((top + icon_step) + scaledPaddingIcon_));
      if (sdCardSelected) {
        // Tint the icon of the current settings group
        if (this.colorFilter == null) {
          this.colorFilter = new PorterDuffColorFilter(accentColor, Mode.SRC_IN);
        }
        this.paint.setColorFilter(this.colorFilter);
        top_.drawBitmap(this.sdCardIcon, this.drawMatrix, this.paint);
        this.paint.setColor(-1);
        this.paint.setColorFilter(null);
      } else {
        top_.drawBitmap(this.sdCardIcon, this.drawMatrix, this.paint);
      }
    }
    if (this.emailEnabled) {
      this.drawMatrix.reset();
      this.drawMatrix.postTranslate((float) (left - (icon_step * 3 / 4)), (float) ((top + (2 * icon_step)) + scaledPaddingIcon_));
      if (emailSelected){
        // Tint the icon of the current settings group
        if (this.colorFilter == null){
          this.colorFilter = new PorterDuffColorFilter(accentColor, Mode.SRC_IN);
        }
        this.paint.setColorFilter(this.colorFilter);
        top_.drawBitmap(this.emailIcon, this.drawMatrix, this.paint);
        this.paint.setColor(-1);
        this.paint.setColorFilter(null);
      } else {
        top_.drawBitmap(this.emailIcon, this.drawMatrix, this.paint);
      }
    }
    if (this.computerEnabled) {
      this.drawMatrix.reset();
      this.drawMatrix.postTranslate((float) (left - (icon_step * 3 / 4)), (float) ((top + (3 * icon_step)) + scaledPaddingIcon_));
    if (computerSelected) {
        // Tint the icon of the current settings group
        if (this.colorFilter == null) {
          this.colorFilter = new PorterDuffColorFilter(accentColor, Mode.SRC_IN);
        }
        this.paint.setColorFilter(this.colorFilter);
        top_.drawBitmap(this.desktopIcon, this.drawMatrix, this.paint);
        this.paint.setColor(-1);
        this.paint.setColorFilter(null);
      } else {
        top_.drawBitmap(this.desktopIcon, this.drawMatrix, this.paint);
      }
    }
    if (this.showDesktopAlt) {
      this.drawMatrix.reset();
      // The alternate desktop icon shares the computer's row but sits a quarter step right of the
      // panel edge instead of three quarters left.
      this.drawMatrix.postTranslate((float) (left + (icon_step * 1 / 4)), (float) ((top + (3 * icon_step)) + scaledPaddingIcon_));
      if (desktopAltSelected) {
        // Tint the icon of the current settings group
        if (this.colorFilter == null) {
          this.colorFilter = new PorterDuffColorFilter(accentColor, Mode.SRC_IN);
        }
        this.paint.setColorFilter(this.colorFilter);
        top_.drawBitmap(this.desktopAltIcon, this.drawMatrix, this.paint);
        this.paint.setColor(-1);
        this.paint.setColorFilter(null);
      } else {
        top_.drawBitmap(this.desktopAltIcon, this.drawMatrix, this.paint);
      }
    }
    this.drawMatrix.reset();
    // The cloud badge is right-aligned in the top corner of the panel. busy chooses the connected
    // or disconnected image.
    this.drawMatrix.postTranslate((float) (this.buttonBounds.right - this.cloudOnIcon.getWidth()), (float) top);
    top_.drawBitmap(this.busy ? this.cloudOnIcon : this.cloudOffIcon, this.drawMatrix, this.paint);
    this.drawMatrix.reset();
    this.drawMatrix.postTranslate((float) left, (float) top);
    this.drawMatrix.reset();
    // The photo icon is placed in the bottom-right corner of the panel and is tinted once at least
    // one page exists.
    this.drawMatrix.postTranslate((float) (left + (scaledPadding_ - photo_icon_width)), (float) ((this.verticalPadding - photo_icon_height) + top));
    if (pageCount > 0) {
      if (this.colorFilter == null) {
        this.colorFilter = new PorterDuffColorFilter(accentColor, Mode.SRC_IN);
      }
      this.paint.setColorFilter(this.colorFilter);
      top_.drawBitmap(this.photoIcon, this.drawMatrix, this.paint);
      this.paint.setColor(-1);
      this.paint.setColorFilter(null);
    } else {
      top_.drawBitmap(this.photoIcon, this.drawMatrix, this.paint);
    }
    this.drawMatrix.reset();
    // The send badge is centred horizontally at the top edge. It is drawn only when send is not
    // hidden and a bit of the mask is set in sendFlags; otherwise nothing is drawn there.
    this.drawMatrix.postTranslate((float) (left + ((scaledPadding_ - this.sendIcon.getWidth()) / 2)), (float) top);
    if (!this.hideSend) {
      if ((MainActivity.destinationMask & 271) > 0) {
        if (this.colorFilter == null) {
          this.colorFilter = new PorterDuffColorFilter(accentColor, Mode.SRC_IN);
        }
        this.paint.setColorFilter(this.colorFilter);
        top_.drawBitmap(this.sendIcon, this.drawMatrix, this.paint);
        this.paint.setColor(-1);
        this.paint.setColorFilter(null);
      }
    }
    this.drawMatrix.reset();
    this.drawMatrix.postTranslate((float) left, (float) top);
    this.leftPanelRect.top = top;
    this.leftPanelRect.left = left;
    this.leftPanelRect.right = this.leftPanelRect.left + photo_icon_width;
    this.leftPanelRect.bottom = this.leftPanelRect.top + this.verticalPadding;
    // This returns the panel's top, which is the same value as the local top.
    return this.leftPanelRect.top;
  }


  /**
   * This must run before drawDestinationBadges or either button method, since those read these
   * bitmaps without null checks. Only fields that are still null are decoded, so repeated calls
   * cost nothing.
   */
  private void loadIcons() {
    if (this.checkBoxIcon == null) {
      this.checkBoxIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_check_box_white_18dp);
    }
    if (this.checkBoxBlankIcon == null) {
      this.checkBoxBlankIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_check_box_outline_blank_white_18dp);
    }
    if (this.pdfIcon2 == null) {
      this.pdfIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_picture_as_pdf_white_18dp);
    }
    if (this.pdfNativeIcon == null) {
      this.pdfNativeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_picture_as_pdf_white_native_18dp);
    }
    if (this.playIcon == null) {
      this.playIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_play_circle_outline_white_24dp);
    }
    if (this.jpegIcon2 == null) {
      this.jpegIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_photo_white_18dp);
    }
    if (this.ocrIcon == null) {
      this.ocrIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_title_white_18dp);
    }
    if (this.ocrYellowIcon == null) {
      this.ocrYellowIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_title_yellow_18dp);
    }
    if (this.colorIcon == null) {
      this.colorIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_color_lens_white_18dp);
    }
    if (this.colorLensTextIcon == null) {
      this.colorLensTextIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_color_lens_text_white_18dp);
    }
    if (this.gradientIcon2 == null) {
      this.gradientIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_gradient_white_18dp);
    }
    if (this.bwIcon == null) {
      this.bwIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_monochrome_photos_white_18dp);
    }
    if (this.voiceMailIcon == null) {
      this.voiceMailIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_voicemail_white_18dp);
    }
    if (this.pressThreeIcon == null) {
      // pressThreeIcon and sendIconAlt are decoded from the same drawable into separate bitmaps.
      this.pressThreeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_send_white_18dp);
    }
    if (this.sendIconAlt == null) {
      this.sendIconAlt = BitmapFactory.decodeResource(getResources(), R.drawable.ic_send_white_18dp);
    }
    if (this.cloudQueueIconSmall == null) {
      this.cloudQueueIconSmall = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_queue_white_18dp);
    }
    if (this.tapIcon == null) {
      this.tapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_touch_app_white_18dp);
    }
    if (this.longTapIcon == null) {
      this.longTapIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_touch_app_white_long_18dp);
    }
    if (this.arIcon2 == null) {
      this.arIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_ar_white_18dp);
    }
    if (this.headsetIcon == null) {
      this.headsetIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_headset_mic_white_18dp);
    }
    if (this.settingsIcon2 == null) {
      this.settingsIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_settings_white_18dp);
    }
    if (this.browseIcon == null) {
      this.browseIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_folder_open_white_18dp);
    }
    if (this.dragHandleIcon == null) {
      this.dragHandleIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_drag_handle_white_18dp);
    }
    if (this.micIcon2 == null) {
      this.micIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mic_white_18dp);
    }
    if (this.leftIcon == null) {
      this.leftIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_rotate_90_degrees_ccw_white_18dp);
    }
    if (this.iconP == null) {
      this.iconP = BitmapFactory.decodeResource(getResources(), R.drawable.ic_rotate_90_degrees_cw_white_18dp);
    }
    if (this.descriptionIcon == null) {
      this.descriptionIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_description_white_18dp);
    }
    if (this.contactsIcon == null) {
      this.contactsIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_import_contacts_white_18dp);
    }
    if (this.contactsDoubleIcon == null) {
      this.contactsDoubleIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_import_contacts_white_double_18dp);
    }
    if (this.contactsRightIcon == null) {
      this.contactsRightIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_import_contacts_white_right_18dp);
    }
    if (this.whiteBalanceIcon2 == null) {
      this.whiteBalanceIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_white_balance_18dp);
    }
    if (this.cameraIcon2 == null) {
      this.cameraIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_photo_camera_white_18dp);
    }
    if (this.pressMarkB == null) {
      this.pressMarkB = BitmapFactory.decodeResource(getResources(), R.drawable.ic_volume_up_white_18dp);
    }
    if (this.pressMarkC == null) {
      this.pressMarkC = BitmapFactory.decodeResource(getResources(), R.drawable.ic_volume_down_white_18dp);
    }
    if (this.pauseIcon == null) {
      this.pauseIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_pause_circle_filled_white_18dp);
    }
    if (this.mailIcon == null) {
      this.mailIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mail_outline_white_18dp);
    }
    if (this.bluetoothIcon == null) {
      this.bluetoothIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bluetooth_white_18dp);
    }
  }


  // Draws the check box, file format, color mode, OCR, voice mail and count badges of a destination button.
  private void drawDestinationBadges(Canvas canvas, int right, int top_, int initialBuffer,
                                     int scaledPadding_, int buttonHeight, boolean selected,
                                     boolean pdfSelected, boolean showVoiceMail, boolean sendPending,
                                     int count, DestinationType destType){
    this.drawMatrix.reset();
    // The badge origin is the button's left edge, measured back from initialBuffer.
    int left = (initialBuffer - (scaledPadding_ + right));
    this.drawMatrix.postTranslate((float) left, (float) top_);
    //Draw send badge or check box top left
    if (sendPending) {
      if (this.colorFilter == null) {
        this.colorFilter = new PorterDuffColorFilter(accentColor, Mode.SRC_IN);
      }
      this.paint.setColorFilter(this.colorFilter);
      canvas.drawBitmap(this.sendIconAlt, this.drawMatrix, this.paint);
      this.paint.setColor(-1);
      this.paint.setColorFilter(null);
    } else {
      canvas.drawBitmap(selected ? this.checkBoxIcon : this.checkBoxBlankIcon, this.drawMatrix, this.paint);
    }
    int quad_send_w = this.jpegIcon2.getWidth();
    int quad_send_h = this.jpegIcon2.getHeight();
    int quarter_w = quad_send_w / 4;
    //Draw photo count below the check box
    if (count > 0) {
      // The count badge is indented a quarter icon and placed directly under the check box. It is
      // skipped when there are no photos.
      drawCountLabel(canvas, count, left + quarter_w, top_ + this.checkBoxIcon.getHeight(), quad_send_w, quad_send_w, false);
    }
    this.drawMatrix.reset();
    // The format row is one icon high and aligned to the bottom of the button.
    int top = (top_ + (buttonHeight - quad_send_h));
    this.drawMatrix.postTranslate((float) left, (float) top);
    this.paint.setStyle(Style.FILL_AND_STROKE);
    //Draw file format icon bottom left
    canvas.drawBitmap(pdfSelected ? this.pdfIcon2 : this.jpegIcon2, this.drawMatrix, this.paint);
    // In PDF mode, badges follow the format icon to the right, one icon width apart: colour mode,
    // then OCR if shown, then the smartphone JPEG badge. With 36 px icons they sit at left + 36, +
    // 72 and + 108. Without OCR the JPEG badge moves to + 72.
    if (pdfSelected) {
      int badge_left = left + quad_send_w;
      this.drawMatrix.reset();
      this.drawMatrix.postTranslate((float) badge_left, (float) top);
      switch (MainActivity.PDF_COLOR_MODE) {
        case ColorText:
          canvas.drawBitmap(this.colorLensTextIcon, this.drawMatrix, this.paint);
          break;
        case GrayScale:
          canvas.drawBitmap(this.gradientIcon2, this.drawMatrix, this.paint);
          break;
        case Color:
          canvas.drawBitmap(this.colorIcon, this.drawMatrix, this.paint);
          break;
        case BW:
          canvas.drawBitmap(this.bwIcon, this.drawMatrix, this.paint);
          break;
        // Any other colour mode leaves its slot empty.
        default:
          break;
      }
      //OCR overlay
      if (this.showTitle) {
        badge_left += quad_send_w;
        this.drawMatrix.reset();
        this.drawMatrix.postTranslate((float) badge_left, (float) top);
        canvas.drawBitmap(busy3 ? this.ocrYellowIcon : this.ocrIcon, this.drawMatrix, this.paint);
      }
      //draw if smartphone destination
      if (!this.hideSmartphoneBadge && destType == DestinationType.Smartphone) {
        this.drawMatrix.reset();
        this.drawMatrix.postTranslate((float) (badge_left + quad_send_w), (float) top);
        canvas.drawBitmap(this.jpegIcon2, this.drawMatrix, this.paint);
      }
    }
    // The voice mail badge sits one row above the format icons, indented a quarter icon.
    int voice_top = top - quad_send_h;
    this.drawMatrix.reset();
    this.drawMatrix.postTranslate((float) (left + quarter_w), (float) voice_top);
    if (showVoiceMail) {
      // Draw VoiceMail Badge
      canvas.drawBitmap(this.voiceMailIcon, this.drawMatrix, this.paint);
    }
    // The pending badge sits on the format-icon row, offset from left by buttonHeight minus one
    // icon and a quarter. For example, with height 144, icon 36 and quarter 9, x is left + 99. It
    // lines up with the right edge only when the button is as wide as it is tall.
    if (destType == DestinationType.Computer && pendingX > 0) {
      drawCountLabel(canvas, pendingX, buttonHeight - quad_send_w - quarter_w + left, top, quad_send_w, quad_send_w, false);
    }
  }


  private int drawSmartphoneButton(Canvas canvas, int right, int top, int initialBuffer, boolean stackUp,
                                   boolean selected, boolean pdfSelected, boolean showVoiceMail,
                                   boolean sendPending, int count) {
    try {
    if (this.smartphoneIcon == null) {
        this.smartphoneIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_smartphone_48dp);
    }
    int smartphone_icon_w = this.smartphoneIcon.getWidth();
    int smartphone_icon_h = this.smartphoneIcon.getHeight();
    // The minimum button side is four format icons. With a 36 px format icon that is 144, so a 96
    // px destination icon is drawn at its natural size in the top-left of a 144 x 144 area.
    int icon_w_h = this.pdfIcon2.getWidth() * 4;
    // Small icons get a square button of four format icons
    if (smartphone_icon_w < icon_w_h) {
        smartphone_icon_w = icon_w_h;
        smartphone_icon_h = icon_w_h;
    }
    // When stacking upward, top moves up by the button height so the button ends where the
    // previous one began. On return the caller gets this new top as the next anchor.
    if (stackUp) {
            top -= smartphone_icon_h;
    }
    this.drawMatrix.reset();
    int left = (initialBuffer - (smartphone_icon_w + right));
    this.drawMatrix.postTranslate((float) left, (float) top);
    this.paint.setStyle(Style.FILL_AND_STROKE);
    this.paint.setColor(this.helpVisible ? dimColor : shadowColor);
    this.buttonBounds.left = left;
    this.buttonBounds.right = left + smartphone_icon_w;
    this.buttonBounds.top = top;
    this.buttonBounds.bottom = this.buttonBounds.top + smartphone_icon_h;
    this.paint.setColor(-1);
    this.paint.setStyle(Style.FILL_AND_STROKE);
    canvas.drawBitmap(this.smartphoneIcon, this.drawMatrix, this.paint);
    this.smartphoneBounds.top = top;
    this.smartphoneBounds.left = left;
    this.smartphoneBounds.right = this.smartphoneBounds.left + smartphone_icon_w;
    this.smartphoneBounds.bottom = this.smartphoneBounds.top + smartphone_icon_h;
    drawDestinationBadges(canvas, right, top, initialBuffer, smartphone_icon_w, smartphone_icon_h, selected,
                          pdfSelected, showVoiceMail, sendPending, count, DestinationType.Smartphone);
    // Returning top when stacking up and bottom otherwise lets the caller chain buttons in either
    // direction.
    return stackUp ? this.smartphoneBounds.top : this.smartphoneBounds.bottom;
    } catch (Exception e) {
        return top;
    }
  }


  private int drawSdCardButton(Canvas canvas, int right, int top, int initialBuffer, boolean stackUp,
                               boolean selected, boolean pdfSelected, boolean showVoiceMail,
                               boolean sendPending, int count) {
    try {
      if (this.sdCardDestIcon == null) {
        this.sdCardDestIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_sdcard_48dp);
      }
      int sdCard_icon_w = this.sdCardDestIcon.getWidth();
      int sdCard_icon_h = this.sdCardDestIcon.getHeight();
      // Only the button area is widened to the minimum. sdCard_icon_w keeps the bitmap's own width
      // for the settings panel.
      int button_w = sdCard_icon_w;
      int icon_w_h = this.pdfIcon2.getWidth() * 4;
      // Small icons get a square button of four format icons
      if (sdCard_icon_w < icon_w_h) {
        button_w = icon_w_h;
        sdCard_icon_h = icon_w_h;
      }
      if (stackUp) {
        top -= sdCard_icon_h;
      }
      this.drawMatrix.reset();
      int left = (initialBuffer - (button_w + right));
      this.drawMatrix.postTranslate((float) left, (float) top);
      this.paint.setStyle(Style.FILL_AND_STROKE);
      this.paint.setColor(this.helpVisible ? dimColor : shadowColor);
      this.buttonBounds.left = left;
      this.buttonBounds.right = left + button_w;
      this.buttonBounds.top = top;
      this.buttonBounds.bottom = this.buttonBounds.top + sdCard_icon_h;
      this.paint.setColor(-1);
      this.paint.setStyle(Style.FILL_AND_STROKE);
      canvas.drawBitmap(this.sdCardDestIcon, this.drawMatrix, this.paint);
      this.sdCardBounds.top = top;
      this.sdCardBounds.left = left;
      this.sdCardBounds.right = this.sdCardBounds.left + button_w;
      this.sdCardBounds.bottom = this.sdCardBounds.top + sdCard_icon_h;
      drawDestinationBadges(canvas, right, top, initialBuffer, button_w, sdCard_icon_h, selected,
              pdfSelected, showVoiceMail, sendPending, count, DestinationType.SDCard);
      // The panel gets the unwidened icon width as both width and height, and one sixth of the
      // widened button as its last argument. For example, with button_w 144 that is 24.
      drawSettingsPanel(canvas, MainActivity.getSdCardCount(), left, top, sdCard_icon_w, sdCard_icon_w, button_w / 6);
      return stackUp ? this.sdCardBounds.top : this.sdCardBounds.bottom;
    } catch (Exception e) {
      return top;
    }
  }


    private int drawToolbarButtons(Canvas canvas) {
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
        getDestinationCountVisible();
        loadIcons();
        if (smartphoneIcon == null) {
            // Fetch the smartphone icon
            smartphoneIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_smartphone_48dp);
        }
        // Toolbar icon width
        int toolbarIconWidth = smartphoneIcon.getWidth();
        // Toolbar icon height
        int toolbarIconHeight = smartphoneIcon.getHeight();
        // Minimum toolbar width
        int minToolbarWidth = pdfIcon2.getWidth() * 4;
        // Icons narrower than four pdfIcon2 widths are widened and forced square. For example, a
        // 24 px pdfIcon2 makes a 48 px icon into a 96x96 slot.
        if (toolbarIconWidth < minToolbarWidth) {
            // Use the minimum value
            toolbarIconWidth = minToolbarWidth;
            // Keep the icon square
            toolbarIconHeight = toolbarIconWidth;
        }
        // Height taken by five destination icons
        int packingDimension = toolbarIconHeight * 5;

        int iconSpacing;
        if (canvasHeight - (this.verticalPadding * 2) > packingDimension) {
            // Spread the free space between the icons
            int gap = (canvasHeight - (this.verticalPadding * 2) - packingDimension) / 6;
            // gap is 0 only when the free space is 1 to 5 pixels. Dividing by 4 instead still
            // yields 1 for 4 or 5 free pixels. For example, height 1000, padding 100 and five
            // slots of 96 leave 800 - 480 = 320 free, so the gap is 53.
            iconSpacing = gap <= 0 ? (canvasHeight - (this.verticalPadding * 2) - packingDimension) / 4 : gap;
        } else {
            iconSpacing = 0;
        }
        // Spacing between 0 and autoRect width / 2.5
        iconSpacing = Math.max(0, Math.min(iconSpacing, (int) (autoRect.width() / 2.5f)));
        // Get the toolbar icon left X
        int leftX = canvasWidth - toolbarIconWidth;
        int toolbarHeight = 0;
        // Each slot is counted when help is visible, or when hideSend is set together with that
        // slot's flag. The && binds before the ||. The smartphone slot is keyed on hideAllPanels.
        if (hideSend && hideAllPanels ||
                helpVisible) {
            toolbarHeight += toolbarIconHeight + iconSpacing;
        }
        if (hideSend && sdCardEnabled ||
                helpVisible) {
            toolbarHeight += toolbarIconHeight + iconSpacing;
        }
        if (hideSend && emailEnabled ||
                helpVisible) {
            toolbarHeight += toolbarIconHeight + iconSpacing;
        }
        if (hideSend && computerEnabled ||
                helpVisible) {
            toolbarHeight += toolbarIconHeight + iconSpacing;
        }
        if (hideSend && showDesktopAlt ||
                helpVisible) {
            toolbarHeight += toolbarIconHeight + iconSpacing;
        }
        // Remove the last extra spacing
        toolbarHeight -= iconSpacing;
        boolean previewActive = isPreviewActive();
        int topY;
        // This raises the field itself, so the larger padding stays for later calls to
        // getToolbarHeight, getToolbarMargin and the image layout. The spacing above was already
        // computed from the old padding, so the new value only affects topY and the button
        // positions in this frame.
        if (phoneIcon != null && verticalPadding < phoneIcon.getHeight() * 4) {
            verticalPadding = phoneIcon.getHeight() * 4;
        }
        if (isPreviewActive()) {
            // Preview is active: the toolbar is aligned to the bottom
            topY = canvasHeight - toolbarHeight - verticalPadding - iconSpacing;
        } else {
            // Preview is inactive: the toolbar is aligned to the top
            topY = (verticalPadding + iconSpacing);
        }
        this.drawMatrix.reset();
        this.drawMatrix.postTranslate(leftX, 0);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(helpVisible ? dimColor : shadowColor);
        this.buttonBounds.left = leftX;
        this.buttonBounds.right = this.buttonBounds.left + toolbarIconWidth;
        this.buttonBounds.top = topY;
        this.buttonBounds.bottom = this.buttonBounds.top + toolbarHeight;

        if (helpVisible || (hideSend && (hideAllPanels || sdCardEnabled || emailEnabled || computerEnabled || showDesktopAlt))) {
            // Draw the toolbar background
            canvas.drawRect(this.buttonBounds, paint);
        }
        this.drawMatrix.reset();
        this.drawMatrix.postTranslate(leftX, 0);
        int startY = canvasHeight;
        startY = drawSourceIcons(canvas, 0, startY, previewActive, canvasWidth, verticalPadding) - iconSpacing;
        // The margin is at least one phone icon wide. For example, padding 192 and a 48 px icon
        // give max(48, 48) = 48.
        int buttonMargin = Math.max((int) (verticalPadding / 4.0f), phoneIcon.getWidth());

        // The preview-active branch stacks upward from the value returned by drawSourceIcons,
        // drawing the last destination first. The other branch restarts at the top and draws the
        // smartphone first. Either way the smartphone is topmost, and each draw method returns the
        // edge where the next button starts.
        if (previewActive) {
            // Draw the destinations from the bottom up
            if (hideSend && showDesktopAlt ||
                    helpVisible) {
                // Each destination reads its own bit of MainActivity.destinationMask: 1
                // smartphone, 2 email, 4 computer, 8 ubuntu, 256 SD card.
                startY = drawUbuntuDestination(canvas, 0, startY, canvasWidth, previewActive, desktopAltSelected, desktopAltActive, desktopAltHidden, (MainActivity.destinationMask & 8) > 0, ubuntuCount) - iconSpacing;
            }
            if (hideSend && computerEnabled ||
                    helpVisible) {
                startY = drawComputerDestination(canvas, 0, startY, canvasWidth, previewActive, computerSelected, computerActive, computerHidden, (MainActivity.destinationMask & 4) > 0, computerCount) - iconSpacing;
            }
            if (hideSend && emailEnabled ||
                    helpVisible) {
                startY = drawEmailDestination(canvas, 0, startY, canvasWidth, previewActive, emailSelected, emailActive, emailHidden, (MainActivity.destinationMask & 2) > 0, emailCount) - iconSpacing;
            }
            if (Build.VERSION.SDK_INT >= 21) {
                if (hideSend && sdCardEnabled ||
                        helpVisible) {
                    startY = drawSdCardButton(canvas, 0, startY, canvasWidth, previewActive, sdCardSelected, sdCardActive, sdCardHidden, (MainActivity.destinationMask & 256) > 0, sdCardCount) - iconSpacing;
                }
            }
            if (hideSend && hideAllPanels ||
                    helpVisible) {
                drawSmartphoneButton(canvas, 0, startY, canvasWidth, previewActive, phoneSelected, phoneActive, phoneHidden, (MainActivity.destinationMask & 1) > 0, smartphoneCount);
            }
        } else {
            // Draw the destinations from the top down
            startY = iconSpacing + verticalPadding;
            if (hideSend && hideAllPanels ||
                    helpVisible) {
                startY = drawSmartphoneButton(canvas, 0, startY, canvasWidth, previewActive, phoneSelected, phoneActive, phoneHidden, (MainActivity.destinationMask & 1) > 0, smartphoneCount) + iconSpacing;
            }
            if (Build.VERSION.SDK_INT >= 21) {
                if (hideSend && sdCardEnabled ||
                        helpVisible) {
                    startY = drawSdCardButton(canvas, 0, startY, canvasWidth, previewActive, sdCardSelected, sdCardActive, sdCardHidden, (MainActivity.destinationMask & 256) > 0, sdCardCount) + iconSpacing;
                }
            }
            if (hideSend && emailEnabled ||
                    helpVisible) {
                startY = drawEmailDestination(canvas, 0, startY, canvasWidth, previewActive, emailSelected, emailActive, emailHidden, (MainActivity.destinationMask & 2) > 0, emailCount) + iconSpacing;
            }
            if (hideSend && computerEnabled ||
                    helpVisible) {
                startY = drawComputerDestination(canvas, 0, startY, canvasWidth, previewActive, computerSelected, computerActive, computerHidden, (MainActivity.destinationMask & 4) > 0, computerCount) + iconSpacing;
            }
            if (hideSend && showDesktopAlt ||
                    helpVisible) {
                drawUbuntuDestination(canvas, 0, startY, canvasWidth, previewActive, desktopAltSelected, desktopAltActive, desktopAltHidden, (MainActivity.destinationMask & 8) > 0, ubuntuCount);
            }
        }
        if (hideSend && MainActivity.showToolbarDivider && !helpVisible) {
            // Draw accent color delimiter left of the toolbar
            drawMatrix.reset();
            drawMatrix.postTranslate(leftX, 0);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(accentColor);
            canvas.drawLine(leftX, topY, leftX, this.buttonBounds.bottom, paint);
        }
        // This returns the x coordinate left of the toolbar, less the margin, which the caller can
        // use as the right limit for other content.
        return leftX - buttonMargin;
    }


    private int getPreviewHeight() {
        return viewHeight;
    }


    public int getToolbarHeight() {
        // The padding is computed lazily on first use. Any call after drawToolbarButtons returns
        // the raised value.
        if (verticalPadding == 0) updateMargins();
        return verticalPadding;
    }


    public int getToolbarMargin() {
        return verticalPadding + hitLeftIndex;
    }


    public Rect getCroppingFrame() {
        // The frame is read from static rectangles shared by every instance, and the float edges
        // are truncated to ints.
        return new Rect((int) cornerTopLeft.left, (int) cornerTopLeft.top, (int) cornerBottomRight.right, (int) cornerBottomRight.bottom);
    }


    private int getPreviewWidth() {
        return viewWidth;
    }


    private void resetHandles() {
        setPoint(cornerTopLeft2, 0, 0);
        setPoint(cropPointTop, 0, 0);
        setPoint(cropPointTopRight, 0, 0);
        setPoint(cropPointLeft, 0, 0);
        setPoint(cropPointRight, 0, 0);
        setPoint(cropPointBottomLeft, 0, 0);
        setPoint(cornerTopRight2, 0, 0);
        setPoint(cropPointBottomRight, 0, 0);
        setPoint(cropPointMidLeft, 0, 0);
        setPoint(cropPointMidRight, 0, 0);
        setPoint(cropPointMidTop, 0, 0);
        setPoint(cropPointMidBottom, 0, 0);
        setPoint(cropPointExtra1, 0, 0);
        setPoint(cropPointExtra2, 0, 0);
        setPoint(cropPointExtra3, 0, 0);
        setPoint(anchorPoint, 0, 0);
        setPoint(cropPointExtra5, 0, 0);
        setPoint(cropPointExtra6, 0, 0);
        setPoint(cropPointExtra7, 0, 0);
        setPoint(cropPointExtra8, 0, 0);
        setPoint(cropPointExtra9, 0, 0);
        setPoint(cornerBottomLeft2, 0, 0);
        setPoint(cropPointExtra11, 0, 0);
        setPoint(cropPointExtra12, 0, 0);
        // All handle points must already exist, because setPoint writes into them rather than
        // replacing them.
        cropBoundsInView.top = cropBoundsInView.left = cropBoundsInView.bottom = cropBoundsInView.right = 0;
    }


    private void layoutCropImage() {
        int x = 0, y = 0, width = 0, height = 0;
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            // Fit the bitmap into the view
            frameInset = 0;
            int originalWidth = sourceBitmap.getWidth();
            int originalHeight = sourceBitmap.getHeight();
            boolean rotated = rotation == 90 || rotation == 270;
            // When rotation is 90 or 270, the bitmap's width and height are swapped for fitting,
            // but x, y, width and height below use the unswapped size. They describe the upright
            // rectangle centered on the view. For example, a 1080x1920 view, no padding, a
            // 4000x3000 bitmap and rotation 90 give a scale of min(1080/3000, 1920/4000) = 0.36,
            // so width is 1440 and x is -180. Turned 90 degrees about its center, that rectangle
            // fills 1080 by 1440.
            float scaleX = (float) (viewWidth - frameInset * 2) / (float) (rotated ? originalHeight : originalWidth);
            float scaleY = (float) (viewHeight - verticalPadding * 2 - frameInset * 2) / (float) (rotated ? originalWidth : originalHeight);
            displayScale = Math.min(scaleX, scaleY);
            x = (int) ((viewWidth - displayScale * originalWidth) / 2);
            y = (int) ((viewHeight - displayScale * originalHeight) / 2);
            width = (int) (originalWidth * displayScale);
            height = (int) (originalHeight * displayScale);
        }
        // Without a usable bitmap, an empty rectangle at 0,0 is passed on.
        arrowStyle.resetIfSizeChanged(x, y, width, height);
    }


    private void layoutSelect2Image() {
        int x = 0, y = 0, width = 0, height = 0;
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            // Fit the bitmap into the view
            frameInset = 0;
            int originalWidth = sourceBitmap.getWidth();
            int originalHeight = sourceBitmap.getHeight();
            boolean rotated = rotation == 90 || rotation == 270;
            float scaleX = (float) (viewWidth - frameInset * 2) / (float) (rotated ? originalHeight : originalWidth);
            float scaleY = (float) (viewHeight - verticalPadding * 2 - frameInset * 2) / (float) (rotated ? originalWidth : originalHeight);
            displayScale = Math.min(scaleX, scaleY);
            x = (int) ((viewWidth - displayScale * originalWidth) / 2);
            y = (int) ((viewHeight - displayScale * originalHeight) / 2);
            width = (int) (originalWidth * displayScale);
            height = (int) (originalHeight * displayScale);
        }
        autoCropDetector.resetIfResized(x, y, width, height);
    }


    private void setPoint(PointF pointF, int x, int y) {
        pointF.x = x;
        pointF.y = y;
    }


    public boolean isCropEnabled() {
        return busy2;
    }


    public boolean isMicCropVisible() {
        return eraseMode;
    }


    public void notifyCropChanged() {
        // The mic crop flag is cleared before the preview is resized. The controller is optional.
        eraseMode = false;
        if (cameraController != null)
            cameraController.updatePreviewSize(pageIndex, getPreviewWidth(), getPreviewHeight(), false);
    }


    public void clearCropFlag() {
        busy2 = false;
    }


    public boolean isSelect2Enabled() {
        return annotateMode;
    }


    public void clearSelect2Data() {
        annotateMode = false;
        textBoxes.clear();
        strokes.clear();
        arrows.clear();
        invalidate();
    }


    public void clearAutoFlag() {
        autoCropPending = false;
    }


    public void clearSubmitFlag() {
        cropEditMode = false;
    }


    private void applyPendingScale() {
        if (hasPendingScale) {
            // The pan offsets are measured at the old scale, so they are reset together with it.
            this.cropScale = pendingScale;
            hasPendingScale = false;
            this.offsetX = 0;
            this.offsetY = 0;
        }
    }


    public boolean splitSelect2Cell(int row, int column) {
        if (autoCropDetector.canSpanCells(row, column)) {
            autoCropDetector.splitEvenly(row, column);
            invalidate();
            return true;
        }
        return false;
    }


    public boolean splitSelect2Column(int columns) {
        if (autoCropDetector.canSpanColumns(columns)) {
            // This is read before setColumns, so it reflects the selection as it was before the
            // change. Only then is the preview refreshed.
            boolean isColumnSplit = autoCropDetector.isColumnSelected();
            autoCropDetector.setColumns(columns);
            if (isColumnSplit && cameraController != null)
                cameraController.refreshPreview(false);
            invalidate();
            return true;
        }
        return false;
    }


    public boolean isSelect2GridFull() {
        return autoCropDetector.hasGrid();
    }


    public void setSelect2OCRGridRowsIfNotSet(int value) {
        autoCropDetector.ensureRows(value);
    }


    public void setSelect2OCRGridColsIfNotSet(int value) {
        autoCropDetector.ensureColumns(value);
    }


    public boolean toggleSelect2Cell() {
        if (autoCropDetector.removeSelected()) {
            invalidate();
            if (cameraController != null)
                cameraController.refreshPreview(false);
            return true;
        }
        return false;
    }


    public boolean changeSelect2Row(int rows) {
        if (autoCropDetector.canSpanRows(rows)) {
            // Like the column case, the row selection is captured before setRows changes the grid.
            boolean isRowSplit = autoCropDetector.isRowSelected();
            autoCropDetector.setRows(rows);
            if (isRowSplit && cameraController != null)
                cameraController.refreshPreview(false);
            invalidate();
            return true;
        }
        return false;
    }


    private void resetCropState() {
        cropActive2 = false;
        rotation = 0;
        invalidate();
    }


    // Rectangle of the scaled and panned image in view coordinates
    private RectF computeImageRect() {
        // If there is no usable bitmap or an exception occurs, the returned rectangle stays empty
        // or partly filled.
        RectF rect = new RectF(); // Return value
        try {
            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                int imageWidth = sourceBitmap.getWidth();
                int imageHeight = sourceBitmap.getHeight();
                boolean rotated = rotation == 90 || rotation == 270;
                float scaleX = (float) (viewWidth - frameInset * 2) / (float) (rotated ? imageHeight : imageWidth);
                float scaleY = (float) (viewHeight - verticalPadding * 2 - frameInset * 2) / (float) (rotated ? imageWidth : imageHeight);
                // This overwrites the shared displayScale with the zoomed scale. drawTextBoxes and
                // the layout methods read the same field, so whichever ran last decides the scale
                // they use.
                displayScale = Math.min(scaleX * cropScale, scaleY * cropScale);
                rect.left = (viewWidth - displayScale * imageWidth) / 2;
                rect.top = (viewHeight - displayScale * imageHeight) / 2;

                // Add offset
                rect.left += offsetX;
                rect.top += offsetY;

                // Left and top keep float precision, but the size is truncated to whole pixels.
                rect.right = rect.left + (int) (imageWidth * displayScale);
                rect.bottom = rect.top + (int) (imageHeight * displayScale);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rect;
    }


    private int getPreviewHeight2FitImage() {
        // For example, a 1920 high view with padding 192 and offset 0 gives 1536.
        int pH = viewHeight - verticalPadding * 2 + fitHeightOffset;
        return pH;
    }


    private void drawTextBoxes(Canvas canvas) {
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            int save = canvas.save();
            for (TextBox textBox : textBoxes) {
                // Each box is drawn between its own save and restoreToCount. Without this, the
                // translate at 574 would accumulate from one box to the next.
                int boxSave = canvas.save();
                textBox.paint.setStrokeWidth(strokeWidth);
                textBox.paint.setColor(accentColor);
                textBox.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                // The text size must be set before getTextBounds at 543, or the measured width
                // would use the previous box's size.
                textBox.paint.setTextSize(TextBox.scaleByOneAndHalf(textBox.originX));
                int imageLeft = (int) (viewWidth - sourceBitmap.getWidth() * displayScale) / 2;
                int imageTop = (int) (viewHeight - sourceBitmap.getHeight() * displayScale) / 2;
                Rect textBounds = new Rect();
                // A box with left and top both at or below zero is treated as unplaced and put one
                // third into the view. For example, a 1080 wide view with imageLeft 0 gives left
                // 360.
                if (textBox.bounds.left <= 0.0F && textBox.bounds.top <= 0.0F) {
                    // Place a new box at a third of the image
                    textBox.bounds.left = (viewWidth - imageLeft * 2) / 3 + imageLeft;
                    textBox.bounds.top = imageTop + (viewHeight - imageTop * 2) / 3;
                }
                int boxWidth = (int) textBox.bounds.width();
                if (boxWidth <= 0 || textBox.recenter) {
                    textBox.paint.getTextBounds(textBox.text, 0, textBox.text.length(), textBounds);
                    // The extra 10 pixels pad the measured text so StaticLayout does not wrap it
                    // at its exact width.
                    boxWidth = textBounds.width() + 10;
                }
                if (textBox.recenter) {
                    // Keep the box inside the image and center it horizontally
                    if (boxWidth + textBox.bounds.left + 10 > viewWidth - imageLeft - 10) {
                        boxWidth = (int) (viewWidth - textBox.bounds.left - imageLeft);
                    }
                    textBox.bounds.left = Math.max(0, (viewWidth - boxWidth) / 2);
                    textBox.recenter = false;
                }
                StaticLayout layout = new StaticLayout(textBox.text, textBox.paint, boxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F,
                        false);
                // Right and bottom are recomputed from the layout on every draw, so hit tests
                // always see the wrapped size of the text.
                textBox.bounds.right = textBox.bounds.left + layout.getWidth();
                textBox.bounds.bottom = textBox.bounds.top + layout.getHeight();
                float radius = textBox.handleRadius;
                textBox.paint.setStyle(Paint.Style.STROKE);
                if (textBox.selected) {
                    // Frame and corner handles of the selected box
                    textBox.paint.setStrokeWidth(strokeWidth);
                    textBox.paint.setColor(accentColor);
                    canvas.drawLine(textBox.bounds.left, textBox.bounds.top - radius, textBox.bounds.right, textBox.bounds.top - radius, textBox.paint);
                    canvas.drawLine(textBox.bounds.left - radius, textBox.bounds.bottom + radius, textBox.bounds.right + radius, textBox.bounds.bottom + radius, textBox.paint);
                    canvas.drawLine(textBox.bounds.left - radius, textBox.bounds.top, textBox.bounds.left - radius, textBox.bounds.bottom + radius, textBox.paint);
                    canvas.drawLine(textBox.bounds.right + radius, textBox.bounds.top, textBox.bounds.right + radius, textBox.bounds.bottom + radius, textBox.paint);
                    canvas.drawCircle(textBox.bounds.left - radius, textBox.bounds.top - radius, radius, textBox.paint);
                    canvas.drawCircle(textBox.bounds.right + radius, textBox.bounds.top - radius, radius, textBox.paint);
                }
                // The paint is shared by the frame and the text, so its width, style and color are
                // reset to the box's own values before the text is drawn.
                textBox.paint.setStrokeWidth(1.0F);
                textBox.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                textBox.paint.setColor(textBox.color);
                canvas.translate(textBox.bounds.left, textBox.bounds.top);
                textBox.paint.setTextAlign(Paint.Align.LEFT);
                layout.draw(canvas);
                canvas.restoreToCount(boxSave);
            }
            canvas.restoreToCount(save);
        }
    }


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
            if (penWidthThin == 0)
            {
                penWidthThin = dpToPixels(3);
                penWidthMid = dpToPixels(10);
                penWidthThick = dpToPixels(16);
            }

            if (autoCropPending)
            {
                int save = canvas.save();
                int handleSize = handleSize3;
                // Bounds are given to the helper only until it reports itself initialised. Later
                // pans or zooms do not move its frame here.
                if (!arrowStyle.hasArea())
                {
                    arrowStyle.setRegion(drawLeft, drawTop, (int) scaledW, (int) scaledH, handleSize);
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
                if (!autoCropDetector.hasArea())
                {
                    autoCropDetector.initialize(drawLeft, drawTop, (int) scaledW, (int) scaledH, handleSize);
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

                int strokeWidthValue = penWidthThin;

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
                        case THIN: paint.setStrokeWidth(penWidthThin);
                            strokeWidthValue = penWidthThin;
                            break;
                        case MID: paint.setStrokeWidth(penWidthMid);
                            strokeWidthValue = penWidthMid; break;
                        case THICK: paint.setStrokeWidth(penWidthThick);
                            strokeWidthValue = penWidthThick; break;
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
                        paint.setStrokeWidth(penWidthThin);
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
                            case THIN: paint.setStrokeWidth(penWidthThin); break;
                            case MID: paint.setStrokeWidth(penWidthMid); break;
                            case THICK: paint.setStrokeWidth(penWidthThick); break;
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
                    paint.setStrokeWidth(penWidthThin);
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

                        float mappedTextSize = TextBox.scaleByOneAndHalf(tb.originX / displayScale);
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
                            case THIN:  mergedPaint2.setStrokeWidth(penWidthThin); break;
                            case MID:   mergedPaint2.setStrokeWidth(penWidthMid); break;
                            case THICK: mergedPaint2.setStrokeWidth(penWidthThick); break;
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
                            case THIN:  mergedPaint2.setStrokeWidth(penWidthThin / displayScale); break;
                            // Unlike the arrows above, pen widths are divided by displayScale so
                            // they keep their on-screen thickness after the merged bitmap is
                            // scaled back down by the page transform.
                            case MID:   mergedPaint2.setStrokeWidth(penWidthMid / displayScale); break;
                            case THICK: mergedPaint2.setStrokeWidth(penWidthThick / displayScale); break;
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
                    paint.setStrokeWidth(penWidthThin);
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
                paint.setStrokeWidth(penWidthThin);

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
                    setPoint(cropPointExtra11, (int) bitmapWidth + drawLeft, drawTop + (int) bitmapHeight);
                    setPoint(cropPointExtra12, -(int) (handleSize), 0);
                    setPoint(cornerBottomLeft2, 0, -(int) (handleSize));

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
                canvas.drawLine(cropPointExtra7.x + cropPointExtra9.x, cropPointExtra7.y + cropPointExtra9.y, cropPointExtra11.x + cropPointExtra12.x, cropPointExtra11.y + cropPointExtra12.y, paint);
                canvas.drawLine(cornerTopLeft2.x + cropPointTopRight.x, cornerTopLeft2.y + cropPointTopRight.y, cropPointMidRight.x + cropPointMidTop.x, cropPointMidRight.y + cropPointMidTop.y, paint);
                canvas.drawLine(cropPointMidRight.x + cropPointMidBottom.x, cropPointMidRight.y + cropPointMidBottom.y, anchorPoint.x + cropPointExtra6.x, anchorPoint.y + cropPointExtra6.y, paint);
                canvas.drawLine(cornerTopRight2.x + cropPointMidLeft.x, cornerTopRight2.y + cropPointMidLeft.y, cropPointExtra1.x + cropPointExtra2.x, cropPointExtra1.y + cropPointExtra2.y, paint);
                canvas.drawLine(cropPointExtra1.x + cropPointExtra3.x, cropPointExtra1.y + cropPointExtra3.y, cropPointExtra11.x + cornerBottomLeft2.x, cropPointExtra11.y + cornerBottomLeft2.y, paint);

                canvas.drawCircle(cornerTopLeft2.x, cornerTopLeft2.y, handleSize, paint);
                canvas.drawCircle(cropPointLeft.x, cropPointLeft.y, handleSize, paint);
                canvas.drawCircle(cornerTopRight2.x, cornerTopRight2.y, handleSize, paint);
                canvas.drawCircle(cropPointMidRight.x, cropPointMidRight.y, handleSize, paint);
                canvas.drawCircle(cropPointExtra1.x, cropPointExtra1.y, handleSize, paint);
                canvas.drawCircle(anchorPoint.x, anchorPoint.y, handleSize, paint);
                canvas.drawCircle(cropPointExtra7.x, cropPointExtra7.y, handleSize, paint);

                canvas.drawCircle(cropPointExtra11.x, cropPointExtra11.y, handleSize, paint);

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
                            cursorX = (cropPointExtra11.x - cropBoundsInView.left) / displayScale;
                            cursorY = (cropPointExtra11.y - cropBoundsInView.top) / displayScale;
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
             autoCropDetector.draw(canvas, paint);
             arrowStyle.draw(canvas, paint);
         }

         if(annotateMode) { arrowStyle.draw(canvas, paint); }
        // Toolbar

        int hitX = this.hitLeftIndex;
        int buttonY = viewHeight - verticalPadding + fitHeightOffset;

        paint.setColor(Color.WHITE);
        // Back is enabled when there is a previous page or any editing mode can be left.
        boolean enablePrevious = pageIndex > 0 || busy2 || annotateMode || cropActive2 || eraseMode || autoCropPending || cropEditMode;
        // The return value of drawBackButton is used as the x of the next button. In portrait the
        // button is shifted left by half the gap between the bar height and the icon width.
        if (firstPageIcon == null) firstPageIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_first_page_white_24dp);
        int buttonW = drawBackButton(canvas, hitX, buttonY, verticalPadding) + (this.isLandscape() ? 0 : -(verticalPadding - firstPageIcon.getWidth()) / 2);

        drawChevronLeft(canvas, buttonW, buttonY, pageIndex > 0, verticalPadding);

        // The bottom bar is split into ten equal slots inside the side margins. For example, a
        // view 1080 wide with a margin of 40 gives 100 px slots; slot 9 (x 940) holds Next and
        // slot 8 holds Save.
        int homeWidth = (int)(((float)viewWidth - hitX * 2) / 10);
        hitX = viewWidth - homeWidth - hitLeftIndex;
        drawChevronRight(canvas, hitX, buttonY, true, verticalPadding);

         drawFirstPage(canvas, hitX - homeWidth + (isLandscape() ? 0 : (verticalPadding - firstPageIcon.getWidth()) / 2 ), buttonY, true, verticalPadding);

        hitX = this.hitLeftIndex + homeWidth * 2;

        drawCrop(canvas, hitX, buttonY, !annotateMode && !busy2 && !eraseMode && !autoCropPending && !cropEditMode, verticalPadding);

        hitX = this.hitLeftIndex + homeWidth * 3;
        drawRotate(canvas, hitX, buttonY, true, verticalPadding);

        hitX = hitLeftIndex + homeWidth * 4;
        drawColorLens(canvas, hitX, buttonY, true, verticalPadding);


        hitX = hitLeftIndex + homeWidth * 5;
        drawTitle(canvas, hitX, buttonY, true, verticalPadding);

        hitX = hitLeftIndex + homeWidth * 6;
        drawAddImage(canvas, hitX, buttonY, true, verticalPadding);

        hitX = hitLeftIndex + homeWidth * 7;
        drawLastPage(canvas, hitX, buttonY, pendingCount > 1, verticalPadding);


        // The edit icon sits in the top bar beside delete: the chevron holds its bottom-bar cell.
        hitX = viewWidth - homeWidth - hitLeftIndex - verticalPadding;
        drawEdit(canvas, hitX, fitHeightOffset, true, verticalPadding);

        hitX = hitLeftIndex + homeWidth * 2;
        drawAddArrow(canvas, hitX, buttonY, annotateMode, verticalPadding);

        hitX = hitLeftIndex + homeWidth * 3;
        drawText(canvas, hitX, buttonY, annotateMode, verticalPadding);

        hitX = hitLeftIndex + homeWidth * 4;
        drawColorPick(canvas, hitX, buttonY, annotateMode, verticalPadding);

        hitX = hitLeftIndex + homeWidth * 5;
        drawPenWidth(canvas, hitX, buttonY, annotateMode, verticalPadding);

        hitX = hitLeftIndex + homeWidth * 6;
        drawUndo(canvas, hitX, buttonY, annotateMode, verticalPadding);

        hitX = hitLeftIndex + homeWidth * 7;
        drawCloseIcon(canvas, hitX, buttonY, annotateMode, verticalPadding);


           if(annotateMode)
        {

            // selectedCell records which row last drew the apply button, 3 for the annotation bar
            // here and 1 for the colour-mode row below. The button is always passed as selected.
            selectedCell = 3;
            hitX = (int)((homeWidth * 8) + hitLeftIndex);
            drawCheckIcon(canvas, hitX, buttonY, selectedCell == 3, verticalPadding);
        }

        if (!annotateMode && !busy2 && !cropActive2 && !eraseMode && !autoCropPending && !cropEditMode) {
            int buttonY2 = viewHeight - verticalPadding * 2;

             drawDimBand(canvas, buttonY2, verticalPadding);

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
                    hitX = (int)(drawRepeatIcon(canvas, 0, buttonY2, pendingCount > 1, verticalPadding) + extraSpaceBetween);
            }

            hitX = (int)(drawColorLensIcon(canvas, hitX, buttonY2, ScanState.getPreviewColorMode() == ColorModeType.Color, verticalPadding) + extraSpaceBetween);
            hitX = (int)(drawGradientIcon(canvas, hitX, buttonY2, ScanState.getPreviewColorMode() == ColorModeType.ColorPlus, verticalPadding) + extraSpaceBetween);
            hitX = (int)(drawColorTextIcon(canvas, hitX, buttonY2, ScanState.getPreviewColorMode() == ColorModeType.ColorText, verticalPadding) + extraSpaceBetween);
            hitX = (int)(drawWhiteBalanceIcon(canvas, hitX, buttonY2, ScanState.getPreviewColorMode() == ColorModeType.ColorWhiteBalance, verticalPadding) + extraSpaceBetween);
            hitX = (int)(drawMonochromeIcon(canvas, hitX, buttonY2, ScanState.getPreviewColorMode() == ColorModeType.GrayScale, verticalPadding) + extraSpaceBetween);
            hitX = (int)(drawTextImageIcon(canvas, hitX, buttonY2, true, verticalPadding) + extraSpaceBetween);

            selectedCell = 1;
            drawCheckIcon(canvas, hitX, buttonY2,selectedCell == 1, verticalPadding) ;

            hitX = viewWidth - homeWidth - hitLeftIndex;
            // When the row is squeezed, the adjust button is pushed to the right edge, dropping
            // the side margin.
            if (extraSpaceBetween < 0) hitX = viewWidth - homeWidth;
            drawGridImageIcon(canvas, hitX, buttonY2, true, verticalPadding);

            hitX = hitLeftIndex;

            if (!(extraSpaceBetween < 0))
            drawRepeatIcon(canvas, hitX, buttonY2, pendingCount > 1, verticalPadding);

        }

         drawDeleteButton(canvas, viewWidth - homeWidth - hitLeftIndex, fitHeightOffset, verticalPadding);


        hitX = hitLeftIndex;

        // The close button is left out while a crop-handle magnifier is shown.
        if(magnifierIndex == 0) drawCloseButton(canvas, hitX, fitHeightOffset);


        // Text
        if (sourceBitmap != null && !sourceBitmap.isRecycled())
        {
            if (!fileName.contains(MainActivity.UNSAVED_MARKER))
            {
                fileName.contains(MainActivity.UNNAMED_MARKER);
            }

            // Seitennummer schreiben
            String titleText = String.format("%s %d/%d", MainActivity.getString("title_unsaved"), pageIndex + 1, pageCount2);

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


    /** True while any of the action flags is set. */
    public boolean isAnyActionActive() {
        return isSettingsActive || isPageModeActive || isRotateActive || isCaptureActive || isMicActive || isDragActive;
    }


    private int drawSettingsIcon(Canvas canvas, int left, int top, int rhombSize) {
        if (sbSettings24dp == null) {
            if (handleSize != 36) {
                sbSettings24dp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_settings_white_24dp);
            } else {
                sbSettings24dp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_settings_white_24dp);
            }
        }

        int sbLeft24dpWidth = sbSettings24dp.getWidth();
        int sbLeft24dpHeight = sbSettings24dp.getHeight();

        int tolerance = dpToPixels(1);
        // The matrix is shared, so it is reset first. Otherwise this translation would add to the
        // previous icon's.
        matrix.reset();
        // Icons sit 4dp above the square's centre, or 6dp while editing. At 3 px per dp that is 12
        // or 18 px.
        int iconLift = tolerance * 4;
        int midWinDelta = iconLift;
        if (isEditing) {
            midWinDelta += 2 * tolerance;
        }
        // Centring uses integer division. A 144 px square with a 72 px icon gives an offset of 36;
        // odd differences round down.
        matrix.postTranslate((rhombSize - sbLeft24dpWidth) / 2 + left, (rhombSize - sbLeft24dpHeight) / 2 + top - midWinDelta);
        canvas.drawBitmap(sbSettings24dp, matrix, paint);

        // The square is recorded after drawing, and its right edge is returned so the next button
        // can start there.
        settingsRect.top = top;
        settingsRect.left = left;
        settingsRect.right = settingsRect.left + rhombSize;
        settingsRect.bottom = settingsRect.top + rhombSize;

        return settingsRect.right;
    }


    private int drawPageModeIcon(Canvas canvas, int left, int top, int rhombSize) {
        if (sbLeft24dp == null)
            sbLeft24dp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_import_contacts_white_24dp);
        if (sbRight24dp == null)
            sbRight24dp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_import_contacts_white_right_24dp);
        if (sbDouble24dp == null)
            sbDouble24dp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_import_contacts_white_double_24dp);
        if (sbSingle24dp == null)
            sbSingle24dp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_description_white_24dp);
        if (sbAuto24dp == null)
            sbAuto24dp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_perspective_white_24dp);

        // All five page-mode bitmaps are placed using sbLeft24dp's size, so they must share its
        // dimensions to stay centred.
        int sbLeft24dpWidth = sbLeft24dp.getWidth();
        int sbLeft24dpHeight = sbLeft24dp.getHeight();

        int tolerance = dpToPixels(1);
        matrix.reset();
        int iconLift = tolerance * 4;
        int midWinDelta = iconLift;
        if (isEditing) {
            midWinDelta += 2 * tolerance;
        }
        matrix.postTranslate((rhombSize - sbLeft24dpWidth) / 2 + left, (rhombSize - sbLeft24dpHeight) / 2 + top - midWinDelta);
        // pageMode must be non-null, because a switch on a null enum throws NullPointerException,
        // which nothing here catches.
        switch (pageMode) {
        case Left:
            canvas.drawBitmap(sbLeft24dp, matrix, paint);
            break;
        case Right:
            canvas.drawBitmap(sbRight24dp, matrix, paint);
            break;
        case Double:
            canvas.drawBitmap(sbDouble24dp, matrix, paint);
            break;
        case Single:
            canvas.drawBitmap(sbSingle24dp, matrix, paint);
            break;
        case Auto:
            canvas.drawBitmap(sbAuto24dp, matrix, paint);
            break;
        default:
            break;
        }
        pageModeRect.top = top;
        pageModeRect.left = left;
        pageModeRect.right = pageModeRect.left + rhombSize;
        pageModeRect.bottom = pageModeRect.top + rhombSize;

        return pageModeRect.right;
    }


    private int drawRotateIcon(Canvas canvas, int left, int top, int rhombSize) {
        if (sbRotatePending24dp == null)
            sbRotatePending24dp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_rotate_90_degrees_ccw_white_24dp);

        int sbRight24dpWidth = sbRotatePending24dp.getWidth();
        int sbRight24dpHeight = sbRotatePending24dp.getHeight();

        int tolerance = dpToPixels(1);
        matrix.reset();
        int iconLift = tolerance * 4;
        int midWinDelta = iconLift;
        if (isEditing) {
            midWinDelta += 2 * tolerance;
        }
        matrix.postTranslate((rhombSize - sbRight24dpWidth) / 2 + left, (rhombSize - sbRight24dpHeight) / 2 + top - midWinDelta);
        canvas.drawBitmap(sbRotatePending24dp, matrix, paint);

        rotateRect.top = top;
        rotateRect.left = left;
        rotateRect.right = rotateRect.left + rhombSize;
        rotateRect.bottom = rotateRect.top + rhombSize;

        return rotateRect.right;
    }


    public void clearArActive() {
        isEditing = false;
        // isEditing is cleared first, so resetState receives false.
        resetOverlay(isEditing);
    }


    private int drawCameraRow(Canvas canvas, int left, int top, int midWin, int captureX, int squareSize) {
        if (sbCamera24dp == null) {
            sbCamera24dp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_photo_camera_white_24dp);
            // dragAnchor is set only on the first decode, to half the camera icon width.
            dragAnchor = sbCamera24dp.getWidth() / 2;
        }
        if (sbSending18dp == null)
            sbSending18dp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_send_white_18dp);
        if (sbAwaiting18dp == null)
            sbAwaiting18dp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_send_white_18dp);
        if (sbReceiving18dp == null)
            sbReceiving18dp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_queue_white_18dp);
        if (sbBlueSmall == null)
            sbBlueSmall = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bluetooth_connected_1x_18dp);
        if (sbGreySmall == null)
            sbGreySmall = BitmapFactory.decodeResource(getResources(), R.drawable.ic_wire_connected_1x_18dp);
        if (sbBlackSmall == null)
            sbBlackSmall = BitmapFactory.decodeResource(getResources(), R.drawable.ic_wire_connected_11x_18dp);

        int sbLeft24dpWidth = sbCamera24dp.getWidth();
        int sbLeft24dpHeight = sbCamera24dp.getHeight();
        int editTop;
        // In edit mode the left and top arguments are ignored. editTop measures the stored
        // position relative to fitHeightOffset.
        if (isEditing) {
            // In edit mode the button stays where it was last placed
            left = captureRect.left;
            top = captureRect.top;
            editTop = captureRect.top - fitHeightOffset;
        } else {
            editTop = 0;
        }
        // captureRect is always rewritten. In edit mode only its size follows squareSize, and its
        // position is kept.
        captureRect.top = top;
        captureRect.left = left;
        captureRect.right = captureRect.left + squareSize;
        captureRect.bottom = captureRect.top + squareSize;
        int tolerance = dpToPixels(1);

        if (isEditing) {
            RectF camroundRc = new RectF(captureRect);
            // width() / 10 is integer division before widening to float, so a 144 px square gets a
            // 14 px corner radius, not 14.4.
            float round = captureRect.width() / 10;
            // The background is filled only when the button alpha exceeds alphaHandle and the top
            // lies strictly inside the vertical padding band.
            if (ScanState.captureButtonAlpha > alphaHandle && camroundRc.top > verticalPadding
                    && camroundRc.top < screenHeight - verticalPadding) {
                paint.setColor(alphaObtuse);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawRoundRect(camroundRc, round, round, paint);
            }
        }

        matrix.reset();
        int iconLift = tolerance * 4;
        int midWinDelta = iconLift;
        if (isEditing) {
            midWinDelta += 2 * tolerance;
        }
        matrix.postTranslate((squareSize - sbLeft24dpWidth) / 2 + left, (squareSize - sbLeft24dpHeight) / 2 + top - midWinDelta);
        paint.setColor(Color.WHITE);
        // The filter is created once and reused. It is cleared right after the bitmap so later
        // bitmaps are not tinted orange.
        if (highlightCamera) {
            if (colorFilter == null) {
                colorFilter = new PorterDuffColorFilter(orange, PorterDuff.Mode.SRC_IN);
            }
            paint.setColorFilter(colorFilter);
            canvas.drawBitmap(sbCamera24dp, matrix, paint);
            paint.setColor(Color.WHITE);
            paint.setColorFilter(null);
        } else {
            canvas.drawBitmap(sbCamera24dp, matrix, paint);
        }
        if (MainActivity.hasPendingSend) {
            // Send indicator in the top right corner
            matrix.reset();
            // The offset uses sbAwaiting18dp's width while sbSending18dp is drawn. Both come from
            // the same resource, so the badge still lands flush with the right edge at left +
            // squareSize - width.
            matrix.postTranslate(squareSize - sbAwaiting18dp.getWidth() + left, top);
            if (colorFilter == null) {
                colorFilter = new PorterDuffColorFilter(orange, PorterDuff.Mode.SRC_IN);
            }
            // This shares the cached orange SRC_IN filter with the highlighted camera icon. It is
            // removed again before the connection badge is drawn.
            paint.setColorFilter(colorFilter);
            canvas.drawBitmap(sbSending18dp, matrix, paint);
            paint.setColor(Color.WHITE);
            paint.setColorFilter(null);
        }
        // Bluetooth takes precedence over a wired connection. Only one badge is drawn, in the top
        // left corner.
        if (MainActivity.isBluetoothConnected) {
            matrix.reset();
            matrix.postTranslate(left, top);
            canvas.drawBitmap(sbBlueSmall, matrix, paint);
        } else if (MainActivity.isWireConnected) {
            matrix.reset();
            matrix.postTranslate(left, top);
            canvas.drawBitmap(isDoublePressMode() ? sbBlackSmall : sbGreySmall, matrix, paint);
        }

        matrix.reset();
        matrix.postTranslate(left, top);

        int msgCount = getPendingCaptureCount();
        // drawLabel saves and restores the stroke width, so lineThickness is still in force for
        // the outline and bar below.
        paint.setStrokeWidth(lineThickness);

        if (msgCount > 0) {
            // The count label is a quarter of the span from midWin to captureX. With captureX 400
            // and midWin 200, part is 50 and the label top is 400 - 50 - iconLift.
            int part = (captureX - midWin) / 4;
            drawCountLabel(canvas, msgCount, left, (isEditing ? editTop + captureX - midWin : captureX) - part - iconLift,
                    squareSize, part, true);
        }

        if (isEditing) {
            RectF camroundRc = new RectF(captureRect);
            // The outline is shortened by iconLift plus 2dp, the same amount the icon is lifted
            // while editing. At 3 px per dp that is 12 + 6 = 18 px.
            camroundRc.bottom -= (float) iconLift;
            camroundRc.bottom -= (float) (tolerance * 2);
            float round = captureRect.width() / 10;

            // The outline is orange while auto-submit is enabled and the capture has not been
            // released, and white otherwise.
            paint.setColor(autoSubmitMode == AutoModeType.Enabled && !captureReleased ? orange : Color.WHITE);
            paint.setStrokeWidth(lineThickness);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(camroundRc, round, round, paint);

            // The tick is a bar one line thick drawn ScanState.getARMargin() above the outline's
            // top edge.
            if (drawBorderArTick && autoSubmitMode == AutoModeType.Enabled) {
                paint.setColor(Color.WHITE);
                canvas.drawRect(camroundRc.left, camroundRc.top - ScanState.getARMargin(), camroundRc.right,
                        lineThickness + (camroundRc.top - ScanState.getARMargin()), paint);
            }

            // Style is still STROKE from the outline, so this draws a ring whose radius is 1.5
            // times the square width, centred with integer division.
            if (autoSubmitMode == AutoModeType.Movable) {
                paint.setColor(midPaintIcon);
                canvas.drawCircle((captureRect.left + captureRect.right) / 2, (captureRect.top + captureRect.bottom) / 2, captureRect.width() * 1.5f, paint);
            } else if (autoSubmitMode == AutoModeType.Enabled && arButton.getButtonType() == ARButtonType.Capture) {
                paint.setColor(orange);
                canvas.drawCircle((captureRect.left + captureRect.right) / 2, (captureRect.top + captureRect.bottom) / 2, captureRect.width() * 1.5f, paint);
            }
        }

        if (MainActivity.isWireConnected || isAutoSubmitEnabled() || drawCaptureBorder || captureReleased) {
            Rect rightSquare = new Rect();
            rightSquare.left = left;
            rightSquare.right = left + squareSize;
            // In edit mode editTop is captureRect.top - fitHeightOffset, so adding fitHeightOffset
            // back gives captureRect.top + captureX - midWin. With top 500, captureX 400 and midWin
            // 200, the bar ends at 700.
            int rvSendTop = isEditing ? fitHeightOffset + (editTop + captureX - midWin) : captureX;
            rightSquare.top = rvSendTop - lineThickness;
            rightSquare.bottom = rightSquare.top + lineThickness;

            // The bar is orange until the capture is released, then white.
            paint.setColor(!captureReleased ? orange : Color.WHITE);
            canvas.drawRect(rightSquare, paint);
        }

        return captureRect.right;
    }


    public boolean isAutoFlipEnabled() {
        return autoCaptureMode == AutoModeType.Enabled;
    }


    public boolean isAutoMicEnabled() {
        return autoMicMode == AutoModeType.Enabled;
    }


    public boolean isAutoSubmitEnabled() {
        return autoSubmitMode == AutoModeType.Enabled;
    }


    /**
     * This mirrors drawCameraRow for the mic button and returns micRect.right.
     */
    private int drawMicRow(Canvas canvas, int left, int top, int midWin, int msgChatDisplayWidth, int squareSize) {
        if (sbMic24dp == null)
            sbMic24dp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mic_white_24dp);
        if (sbVolume2x_24dp == null)
            sbVolume2x_24dp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bluetooth_connected_3x_18dp);
        if (editAvailMicIcon == null) {
            editAvailMicIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_wire_connected_3x_18dp);
        }
        if (blackbirdIcon == null) {
            blackbirdIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_wire_connected_13x_18dp);
        }

        int sbLeft24dpWidth = sbMic24dp.getWidth();
        int sbLeft24dpHeight = sbMic24dp.getHeight();

        int editTop;
        if (isEditing) {
            // In edit mode the button stays where it was last placed
            left = micRect.left;
            top = micRect.top;
            editTop = micRect.top - fitHeightOffset;
        } else {
            editTop = 0;
        }

        micRect.top = top;
        micRect.left = left;
        micRect.right = micRect.left + squareSize;
        micRect.bottom = micRect.top + squareSize;

        int tolerance = dpToPixels(1);

        // Any exception below is swallowed and the rest of the row is skipped. micRect has already
        // been updated above, so the hit square stays current even then.
        try {
            if (isEditing) {
                RectF mictRoundRc = new RectF(micRect);
                float round = micRect.width() / 10;
                if (ScanState.micButtonAlpha > alphaHandle && mictRoundRc.top > verticalPadding
                        && mictRoundRc.top < screenHeight - verticalPadding) {
                    paint.setColor(alphaObtuse);
                    paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    canvas.drawRoundRect(mictRoundRc, round, round, paint);
                }
            }

            matrix.reset();
            int iconLift = tolerance * 4;
            int midWinDelta = iconLift;
            if (isEditing) {
                midWinDelta += 2 * tolerance;
            }
            matrix.postTranslate((squareSize - sbLeft24dpWidth) / 2 + left, (squareSize - sbLeft24dpHeight) / 2 + top - midWinDelta);
            paint.setColor(Color.WHITE);
            canvas.drawBitmap(sbMic24dp, matrix, paint);

            matrix.reset();
            float leftF = left;
            float topF = top;
            matrix.postTranslate(leftF, topF);

            if (isRecordingDialogueVisible) {
                int miChatDisplayHeight = (msgChatDisplayWidth - midWin) / 4;

                Rect rightSquare = new Rect();
                rightSquare.left = left;
                rightSquare.right = left + squareSize;
                // The panel ends iconLift above the reference line and is a quarter of the
                // msgChatDisplayWidth - midWin span tall.
                rightSquare.top = (isEditing ? editTop + msgChatDisplayWidth - midWin : msgChatDisplayWidth) - miChatDisplayHeight - iconLift;
                rightSquare.bottom = rightSquare.top + miChatDisplayHeight;

                paint.setColor(alphaAcute);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawRect(rightSquare, paint);

                matrix.reset();

                // chatCountDialogue is not decoded in this method. It must be set whenever
                // isRecordingDialogueVisible is true, or the exception ends the row drawing here.
                int icMicWidth = chatCountDialogue.getWidth();
                int icMicHeight = chatCountDialogue.getHeight();

                float iconX = (squareSize - icMicWidth) / 2 + left;
                // The icon's bottom edge lines up with the panel's bottom edge.
                float iconY = (isEditing ? editTop + msgChatDisplayWidth - midWin : msgChatDisplayWidth) - iconLift - icMicHeight;
                matrix.postTranslate(iconX, iconY);

                paint.setColor(Color.WHITE);
                canvas.drawBitmap(chatCountDialogue, matrix, paint);
            }

            if (isEditing) {
                RectF miroundRc = new RectF(micRect);
                miroundRc.bottom -= (float) iconLift;
                miroundRc.bottom -= (float) (tolerance * 2);
                float round = micRect.width() / 10;

                paint.setColor(autoMicMode == AutoModeType.Enabled && !!isMicActive ? orange : Color.WHITE);
                paint.setStrokeWidth(lineThickness);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRoundRect(miroundRc, round, round, paint);

                if (drawMicTickFlag && autoMicMode == AutoModeType.Enabled) {
                    paint.setColor(Color.WHITE);
                    canvas.drawRect(miroundRc.left, miroundRc.top - ScanState.getARMargin(), miroundRc.right,
                            lineThickness + (miroundRc.top - ScanState.getARMargin()), paint);
                }

                if (autoMicMode == AutoModeType.Movable) {
                    paint.setColor(midPaintIcon);
                    canvas.drawCircle((micRect.left + micRect.right) / 2, (micRect.top + micRect.bottom) / 2, micRect.width() * 1.5f, paint);
                } else if (autoMicMode == AutoModeType.Enabled && arButton.getButtonType() == ARButtonType.Mic) {
                    paint.setColor(orange);
                    canvas.drawCircle((micRect.left + micRect.right) / 2, (micRect.top + micRect.bottom) / 2, micRect.width() * 1.5f, paint);
                }
            }

            if (MainActivity.isWireConnected || isAutoMicEnabled() || !isMicActive) {
                Rect rightSquare1 = new Rect();
                rightSquare1.left = left;
                rightSquare1.right = left + squareSize;
                // In edit mode the bar starts at the reference line and extends downward.
                // Otherwise it ends at the line.
                rightSquare1.top = isEditing ? editTop + msgChatDisplayWidth - midWin + fitHeightOffset : msgChatDisplayWidth - lineThickness;
                rightSquare1.bottom = rightSquare1.top + lineThickness;

                paint.setColor(!!isMicActive ? orange : Color.WHITE);
                canvas.drawRect(rightSquare1, paint);
            }

            matrix.reset();
            matrix.postTranslate(leftF, topF);
            if (MainActivity.isBluetoothConnected) {
                matrix.reset();
                matrix.postTranslate(leftF, topF);
                canvas.drawBitmap(sbVolume2x_24dp, matrix, paint);
            } else if (MainActivity.isWireConnected) {
                matrix.reset();
                matrix.postTranslate(leftF, topF);
                canvas.drawBitmap(isDoublePressMode() ? blackbirdIcon : editAvailMicIcon, matrix, paint);
            }
        } catch (Exception ignored) {
        }

        return micRect.right;
    }


    /** Draws a caption kept inside maxRight/maxBottom; the stroke width is restored afterwards. */
    private void drawLabelBox(Canvas canvas, String caption, int left, int top, int maxRight, int maxBottom, int areaWidth, int areaHeight) {
        float strokeWidth = paint.getStrokeWidth();
        try {
            paint.setStrokeWidth(1.0f);
            Rect textSquare = new Rect();
            textSquare.left = left;
            textSquare.right = areaWidth + left;
            textSquare.top = top;
            textSquare.bottom = top + areaHeight;

            paint.setColor(darkLabelBackground ? alphaAcute : alphaObtuse);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);

            Rect bounds = new Rect();
            paint.setTextSize(textSize);
            paint.setTextScaleX(1.0f);
            paint.getTextBounds(caption, 0, caption.length(), bounds);

            // Scale the text to 70% of the box height
            float newTextSize = areaHeight * 0.7f / (bounds.bottom - bounds.top) * textSize;
            // With textSize 40, a measured height of 30 and areaHeight 60, the new size is 60 *
            // 0.7 / 30 * 40 = 56.
            paint.setTextSize(newTextSize);

            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextScaleX(1.0f);

            paint.getTextBounds(caption, 0, caption.length(), bounds);

            // If the text would extend past maxBottom, it is moved up so its bottom sits on
            // maxBottom.
            int textTop = bounds.height() + top > maxBottom ? maxBottom - bounds.height() : top;
            // With Align.CENTER the x coordinate is the text's centre. It is pulled in when half
            // the width would cross maxRight.
            canvas.drawText(caption, bounds.width() / 2 + left > maxRight ? maxRight - bounds.width() / 2 : left,
                    (int) (textTop + areaHeight / 2 - (paint.descent() + paint.ascent()) / 2.0f) - dpToPixels(1), paint);
        } catch (Exception e) {
        } finally {
            // The stroke width is restored in finally, so it comes back even when measuring or
            // drawing throws.
            paint.setStrokeWidth(strokeWidth);
        }
    }


    /** Draws a black caption rotated by -90 degrees. */
    private void drawLabelRotated(Canvas canvas, String caption, int left, int top, int squareSize, int areaWidth, int areaHeight) {
        float strokeWidth = paint.getStrokeWidth();
        try {
            paint.setStrokeWidth(1.0f);
            Rect captureRect = new Rect();
            captureRect.left = left;
            captureRect.right = left + squareSize;
            captureRect.top = top;
            captureRect.bottom = top + areaHeight;

            paint.setColor(alphaAcute);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);

            Rect bounds = new Rect();
            paint.setTextSize(textSize);
            paint.setTextScaleX(1.0f);
            paint.getTextBounds(caption, 0, caption.length(), bounds);

            // The rotated caption is sized to 55% of areaHeight, smaller than the 70% used
            // elsewhere.
            float newTextSize = areaHeight * 0.55f / (bounds.bottom - bounds.top) * textSize;
            paint.setTextSize(newTextSize);

            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.CENTER);

            int perpDistance = areaHeight / 2;
            paint.descent();
            paint.ascent();

            // The translate and rotate are undone by restoreToCount. Later drawing is therefore
            // not rotated, provided drawText returns normally.
            int save = canvas.save();
            canvas.translate(left + squareSize / 2 + areaHeight / 2, top + squareSize / 2 - areaHeight / 2 - dpToPixels(1));
            // A -90 degree rotation makes the text run from bottom to top around the translated
            // point.
            canvas.rotate(-90.0f);
            canvas.drawText(caption, 0.0f, 0.0f, paint);
            canvas.restoreToCount(save);
        } catch (Exception e) {
        } finally {
            paint.setStrokeWidth(strokeWidth);
        }
    }


    /** Draws a centred caption, optionally on a dark background. */
    private void drawLabel(Canvas canvas, String caption, int left, int top, int areaWidth, int areaHeight, boolean isDrawBackground) {
        float strokeWidth = paint.getStrokeWidth();
        try {
            paint.setStrokeWidth(1.0f);
            Rect textSquare = new Rect();
            textSquare.left = left;
            textSquare.right = left + areaWidth;
            textSquare.top = top;
            textSquare.bottom = top + areaHeight;

            if (isDrawBackground) {
                paint.setColor(alphaAcute);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                canvas.drawRect(textSquare, paint);
            }

            Rect bounds = new Rect();
            paint.setTextSize(textSize);
            paint.setTextScaleX(1.0f);
            paint.getTextBounds(caption, 0, caption.length(), bounds);

            // Scale the text to 70% of the box height
            float newTextSize = areaHeight * 0.7f / (bounds.bottom - bounds.top) * textSize;
            paint.setTextSize(newTextSize);

            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);

            // Subtracting the average of descent and ascent centres the glyphs vertically. With
            // top 100, height 60, ascent -42 and descent 11, the baseline is 100 + 30 + 15.5,
            // truncated to 145.
            int baseline = (int) (top + areaHeight / 2 - (paint.descent() + paint.ascent()) / 2.0f);
            // Align.CENTER makes this x the horizontal centre of the box.
            canvas.drawText(caption, left + areaWidth / 2, baseline, paint);
        } catch (Exception e) {
        } finally {
            paint.setStrokeWidth(strokeWidth);
        }
    }


    private void drawCountLabel(Canvas canvas, int count, int left, int top, int areaWidth, int areaHeight, boolean isDrawBackground) {
        try {
            // The count is drawn as its decimal string. Exceptions are swallowed both here and
            // inside drawLabel.
            drawLabel(canvas, String.valueOf(count), left, top, areaWidth, areaHeight, isDrawBackground);
        } catch (Exception e) {
        }
    }


    private int drawShareIcons(Canvas canvas, int left, int top, int top2, int bottom, int buttonHeight){
        if (sendIcon == null) {
            sendIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_send_white_24dp);
        }
        if (phoneIcon == null) {
            phoneIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_phone_android_white_18dp);
        }
        if (sdCardIcon == null) {
            sdCardIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sd_storage_white_18dp);
        }
        if (emailIcon == null) {
            emailIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_email_white_18dp);
        }
        if (desktopIcon == null) {
            desktopIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_desktop_windows_white_18dp);
        }
        if (desktopAltIcon == null) {
            desktopAltIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_desktop_windows_white_18dp);
        }
        if (bluetoothIcon == null) {
            bluetoothIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bluetooth_connected_2x_18dp);
        }
        if (wireIcon == null) {
            wireIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_wire_connected_2x_18dp);
        }
        if (wireIcon12 == null) {
            wireIcon12 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_wire_connected_12x_18dp);
        }
        int shareIconWidth = sendIcon.getWidth();
        int shareIconHeight = sendIcon.getHeight();

        // Four icon slots run across the button, so each slot is at least a quarter of the button.
        // For example, buttonHeight 120 and a 27 px phone icon give iconWidth 30 and
        // horizontalMargins (30 - 27) / 2 = 1.
        int iconWidth = Math.max((int)(buttonHeight / 4f), phoneIcon.getWidth());
        int horizontalMargins = Math.max(0, (iconWidth - phoneIcon.getWidth()) / 2);
        int automode2Offset = 0;
        // In AR mode the button keeps its own position, so left and top are read from submitRect
        // and the caller's values are ignored. automode2Offset is the button's distance below
        // fitHeightOffset, and the caption and underline below are shifted by it.
        if (arActive) {
            left = submitRect.left;
            top = submitRect.top;
            automode2Offset = submitRect.top - fitHeightOffset;
        }
        submitRect.top = top;
        submitRect.left = left;

        submitRect.right = submitRect.left + buttonHeight;
        submitRect.bottom = submitRect.top + buttonHeight;
        // With iconWidth 30 this gives 6 px from the button top to the icon row.
        int margin = iconWidth / 5;
        int borderWidth = dpToPixels( 1);
        try {
            if (arActive) {

                RectF testRect = new RectF(submitRect);
                float rx = submitRect.width() / 10;

                // The shadow is skipped when the button top lies outside the band between
                // verticalPadding and viewHeight - verticalPadding.
                if (ScanState.overlayAlpha > alphaHandle) {

                    if (testRect.top > verticalPadding && testRect.top < viewHeight - verticalPadding) {
                        paint.setColor(shadowColor);
                        paint.setStyle(Paint.Style.FILL_AND_STROKE);
                        canvas.drawRoundRect(testRect, rx, rx, paint);
                    }
                }
            }
            drawMatrix.reset();
            int margin2 = borderWidth * 4;
            // the send icon is lifted further while the AR frame is shown
            int iconLift = margin2;
            if (arActive) {
                iconLift += 2 * borderWidth;
            }
            drawMatrix.postTranslate(left + (buttonHeight - shareIconWidth) / 2, top + (buttonHeight - shareIconHeight) / 2 - iconLift);
            paint.setColor(Color.WHITE);
            canvas.drawBitmap(sendIcon, drawMatrix, paint);

            drawMatrix.reset();
            drawMatrix.postTranslate(left + horizontalMargins, top + margin);
            if (phoneSelected) {
                // One accent filter is created on first use and reused for every highlighted icon.
                if (colorFilter == null) {
                    colorFilter = new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                paint.setColorFilter(colorFilter);
                canvas.drawBitmap(phoneIcon, drawMatrix, paint);
                paint.setColor(Color.WHITE);
                // The filter must be cleared straight away, or every later bitmap on the shared
                // paint would be tinted.
                paint.setColorFilter(null);
            }

            drawMatrix.reset();
            drawMatrix.postTranslate(left, top);

            drawMatrix.reset();
            drawMatrix.postTranslate(left + iconWidth + horizontalMargins, top + margin);
            if (sdCardSelected) {
                if (colorFilter == null) {
                    colorFilter = new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                paint.setColorFilter(colorFilter);
                canvas.drawBitmap(sdCardIcon, drawMatrix, paint);
                paint.setColor(Color.WHITE);
                paint.setColorFilter(null);
            }

            drawMatrix.reset();
            drawMatrix.postTranslate(left, top);

            drawMatrix.reset();
            drawMatrix.postTranslate(left + iconWidth * 2 + horizontalMargins, top + margin);
            if (emailSelected) {
                if (colorFilter == null) {
                    colorFilter = new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                paint.setColorFilter(colorFilter);
                canvas.drawBitmap(emailIcon, drawMatrix, paint);
                paint.setColor(Color.WHITE);
                paint.setColorFilter(null);
            }

            drawMatrix.reset();
            drawMatrix.postTranslate(left, top);

            drawMatrix.reset();
            drawMatrix.postTranslate(left + iconWidth * 3 + horizontalMargins, top + margin);
            if (computerSelected) {
                if (colorFilter == null) {
                    colorFilter = new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                paint.setColorFilter(colorFilter);
                canvas.drawBitmap(desktopIcon, drawMatrix, paint);
                paint.setColor(Color.WHITE);
                paint.setColorFilter(null);
            }

            drawMatrix.reset();
            drawMatrix.postTranslate(left, top);

            drawMatrix.reset();
            // The alternate desktop icon sits in the same slot as the desktop icon, one icon
            // height lower.
            drawMatrix.postTranslate(left + iconWidth * 3 + horizontalMargins, top + margin + desktopIcon.getHeight());
            if (desktopAltSelected) {
                if (colorFilter == null) {
                    colorFilter = new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                paint.setColorFilter(colorFilter);
                canvas.drawBitmap(desktopAltIcon, drawMatrix, paint);
                paint.setColor(Color.WHITE);
                paint.setColorFilter(null);
            }

            drawMatrix.reset();
            drawMatrix.postTranslate(left, top);
            // Bluetooth takes priority, so at most one connection icon is drawn, at the button's
            // top-left corner.
            if (MainActivity.isBluetoothConnected) {

                drawMatrix.reset();
                drawMatrix.postTranslate(left, top);
                canvas.drawBitmap(bluetoothIcon, drawMatrix, paint);
            }
            else if (MainActivity.isWireConnected) {

                drawMatrix.reset();
                drawMatrix.postTranslate(left, top);
                canvas.drawBitmap(MainActivity.headsetMode ? wireIcon12 : wireIcon, drawMatrix, paint);
            }
            if (pageCount > 0) {
                // The caption may use a quarter of the band height. For example, bottom 200 and
                // top2 100 give 25 px.
                int maxTextHeight = (bottom - top2) / 4;
                // In AR mode the caption follows the moved button: automode2Offset plus the band
                // height instead of the fixed bottom.
                int captionTop = arActive? automode2Offset + bottom - top2 : bottom;
                drawCountLabel(canvas, pageCount, left, captionTop - maxTextHeight - margin2, buttonHeight, maxTextHeight, true);
            }
            if (arActive) {

                RectF testRect = new RectF(submitRect);
                // The frame's bottom is pulled up by the same margin2 + 2 * borderWidth that lifts
                // the send icon, so icon and frame stay aligned.
                testRect.bottom -= margin2;
                testRect.bottom -= 2 * borderWidth;

                float rx = submitRect.width() / 10;
                // The frame turns accent only while auto-submit is enabled and the overlay is not
                // disabled.
                paint.setColor(autoSubmitMode == AutoModeType.Enabled && !disabled ? accentColor : Color.WHITE);
                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRoundRect(testRect, rx, rx, paint);


                if (arMarkerVisible && autoSubmitMode == AutoModeType.Enabled) {
                    paint.setColor(Color.WHITE);
                    // A strip strokeWidth thick, drawn ScanState.getARMargin() above the
                    // frame's top edge.
                    canvas.drawRect(testRect.left, testRect.top - ScanState.getARMargin(), testRect.right, testRect.top - ScanState.getARMargin() + strokeWidth, paint);
                }

                if (autoSubmitMode == AutoModeType.Movable) {
                    paint.setColor(buttonFlagM);
                    // The radius is 1.5 times the button width, so the circle spans three button
                    // widths. The paint is still in STROKE style, so only the outline is drawn.
                    canvas.drawCircle((submitRect.left + submitRect.right) / 2, (submitRect.top + submitRect.bottom) / 2, submitRect.width() * 1.5f, paint);
                } else if (autoSubmitMode == AutoModeType.Enabled && arButton.getButtonType() == ARButtonType.Submit) {
                    paint.setColor(accentColor);
                    canvas.drawCircle((submitRect.left + submitRect.right) / 2, (submitRect.top + submitRect.bottom) / 2, submitRect.width() * 1.5f, paint);
                }
            }
            if (MainActivity.isWireConnected || isDoublePressMode() || disabled) {
                Rect testRect = new Rect();
                testRect.left = left;
                testRect.right = left + buttonHeight;
                // automode2Offset + fitHeightOffset equals submitRect.top, so in AR mode the
                // underline sits at submitRect.top plus the band height, minus strokeWidth.
                testRect.top = (arActive ? automode2Offset + bottom - top2 + fitHeightOffset : bottom) - strokeWidth;
                testRect.bottom = testRect.top + strokeWidth;
                paint.setColor(disabled ? Color.WHITE : accentColor);
                canvas.drawRect(testRect, paint);
            }
        }
        catch (Exception ex) {}
        // The right edge where the next left-aligned button begins.
        return submitRect.right;
    }


    private int drawHelpButton(Canvas canvas, int left, int top, int top2, int bottom, int buttonHeight){
        if (helpIcon == null) {
            helpIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_help_white_24dp);
        }
        int shareIconWidth = helpIcon.getWidth();
        int shareIconHeight = helpIcon.getHeight();
        int borderWidth = dpToPixels( 1);

        drawMatrix.reset();
        int margin2 = borderWidth * 4;
        // The help icon is raised by the same amount as the send icon so the two line up.
        if (arActive) {
            margin2 += 2 * borderWidth;
        }
        drawMatrix.postTranslate(left + (buttonHeight - shareIconWidth) / 2, top + (buttonHeight - shareIconHeight) / 2 - margin2);
        canvas.drawBitmap(helpIcon, drawMatrix, paint);

        helpRect.top = top;
        helpRect.left = left;

        helpRect.right = helpRect.left + buttonHeight;
        helpRect.bottom = helpRect.top + buttonHeight;
        if (helpVisible) {
            Rect testRect = new Rect();
            testRect.left = left;
            testRect.right = left + buttonHeight;
            // The underline is one borderWidth tall and ends 2 px above bottom.
            testRect.top = bottom - borderWidth - 2;
            testRect.bottom = testRect.top + borderWidth;
            paint.setColor(accentColor);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            canvas.drawRect(testRect, paint);
        }
        return helpRect.right;
    }


    private int drawWarningIcon(Canvas canvas, int left, int top, int buttonHeight){
        if (warningIcon == null) {
            warningIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_warning_white_24dp);
        }
        int shareIconWidth = warningIcon.getWidth();
        int shareIconHeight = warningIcon.getHeight();

        if ((buttonFlags& 1) > 0) {

            drawMatrix.reset();
            drawMatrix.postTranslate(left + (buttonHeight - shareIconWidth) / 2, top + (buttonHeight - shareIconHeight) / 2);
            canvas.drawBitmap(warningIcon, drawMatrix, paint);
        }
        // The hit rectangle is updated even when the warning icon is hidden, so the slot keeps its
        // place.
        expandRect.top = top;
        expandRect.left = left;

        expandRect.right = expandRect.left + buttonHeight;
        expandRect.bottom = expandRect.top + buttonHeight;
        return expandRect.right;
    }


    private int drawStatusIcons(Canvas canvas, int left, int top, int buttonHeight){
        if (warningAltIcon == null) {
            warningAltIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_warning_white_24dp);
        }
        if (memoryIcon == null) {
            memoryIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_memory_white_24dp);
        }
        if (giftIcon == null) {
            giftIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_card_giftcard_white_24dp);
        }
        if (ocrIcon == null) { // the OCR warning's mark
            ocrIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_title_white_18dp);
        }
        if (helpOutlineIcon == null) {
            helpOutlineIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_help_outline_white_24dp);
        }
        // All three icons are centred using the warning icon's size.
        int shareIconWidth = warningAltIcon.getWidth();
        int shareIconHeight = warningAltIcon.getHeight();

        // Only one icon is drawn. Bit 8192 wins over bit 2, which wins over bit 4096.
        if ((buttonFlags & 8192) > 0) {

            drawMatrix.reset();
            drawMatrix.postTranslate(left + (buttonHeight - shareIconWidth) / 2, top + (buttonHeight - shareIconHeight) / 2);
            canvas.drawBitmap(memoryIcon, drawMatrix, paint);
        }
        else if ((buttonFlags& 2) > 0) {

            Matrix matrix = new Matrix();
            matrix.postTranslate(left + (buttonHeight - shareIconWidth) / 2, top + (buttonHeight - shareIconHeight) / 2);
            canvas.drawBitmap(warningAltIcon, matrix, paint);

            matrix.reset();
            matrix.postTranslate(left, top);
            canvas.drawBitmap(ocrIcon, matrix, paint);
        }
        else if ((buttonFlags& 4096) > 0) {
            boolean unlocked = MainActivity.isPurchased || MainActivity.isSubscribed || MainActivity.promoActive
                || MainActivity.giftRedeemed || MainActivity.trialActive;
            // The gift icon appears only when none of the license, subscription, promo, gift or
            // trial states is active.
            if (!unlocked) {

                Matrix matrix = new Matrix();
                matrix.postTranslate(left + (buttonHeight - shareIconWidth) / 2, top + (buttonHeight - shareIconHeight) / 2);
                canvas.drawBitmap(giftIcon, matrix, paint);
            }
        }
        // The hit rectangle is set whichever icon, if any, was drawn.
        memoryRect.top = top;
        memoryRect.left = left;

        memoryRect.right = memoryRect.left + buttonHeight;
        memoryRect.bottom = memoryRect.top + buttonHeight;
        return memoryRect.right;
    }

    private int drawBackButton(Canvas canvas, int left, int top, int buttonHeight){
        if (backIcon == null) {
            backIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_arrow_back_white_24dp);
        }
        int shareIconWidth = backIcon.getWidth();
        int shareIconHeight = backIcon.getHeight();

        drawMatrix.reset();
        drawMatrix.postTranslate(left + (buttonHeight - shareIconWidth) / 2, top + (buttonHeight - shareIconHeight) / 2);
        // Back is hidden while annotating, busy, cropping, erasing or waiting for an auto crop.
        // cropEditMode overrides this and always shows it.
        if ((!(annotateMode || busy2 || cropActive2 || eraseMode || autoCropPending)) || cropEditMode) {
            canvas.drawBitmap(backIcon, drawMatrix, paint);
        }
        backRect.top = top;
        backRect.left = left;

        backRect.right = backRect.left + buttonHeight;
        backRect.bottom = backRect.top + buttonHeight;
        return backRect.right;
    }


    private int drawDeleteButton(Canvas canvas, int left, int top, int buttonHeight){
        if (deleteIcon == null) {
            deleteIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_delete_forever_white_24dp);
        }
        int shareIconWidth = deleteIcon.getWidth();
        int shareIconHeight = deleteIcon.getHeight();

        drawMatrix.reset();
        drawMatrix.postTranslate(left + (buttonHeight - shareIconWidth) / 2, top + (buttonHeight - shareIconHeight) / 2);
        // Unlike back, delete also stays hidden in cropEditMode.
        if (!(annotateMode || busy2 || cropActive2 || eraseMode || autoCropPending || cropEditMode))
            canvas.drawBitmap(deleteIcon, drawMatrix, paint);

        bounds18Rect.top = top;
        bounds18Rect.left = left;
        bounds18Rect.right = bounds18Rect.left + buttonHeight;
        bounds18Rect.bottom = bounds18Rect.top + buttonHeight;
        return bounds18Rect.right;
    }

    private int drawDownloadButton(Canvas canvas, int left, int top, int margin, int margin2, int buttonHeight){
        if (downloadIcon == null) {
            downloadIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_download_white_24dp);
        }

        int shareIconWidth = downloadIcon.getWidth();
        int shareIconHeight = downloadIcon.getHeight();
        // The hit rectangle is set before the flag test, so it exists even when the icon is
        // hidden.
        downloadRect.top = top;
        downloadRect.left = left;
        downloadRect.right = downloadRect.left + buttonHeight;
        downloadRect.bottom = downloadRect.top + buttonHeight;
        if ((buttonFlags & 128) > 0) {
            drawMatrix.reset();
            drawMatrix.postTranslate(left + (buttonHeight - shareIconWidth) / 2, top + (buttonHeight - shareIconHeight) / 2);
            canvas.drawBitmap(downloadIcon, drawMatrix, paint);

            try {
                if (!downloadCaption.isEmpty()) {
                    int borderWidth = dpToPixels( 1);
                    // Here margin2 is the caption's bottom edge. The text may use a quarter of the
                    // distance from margin to margin2.
                    int maxTextHeight = (margin2 - margin) / 4;
                    drawLabel(canvas, downloadCaption, left, margin2 - maxTextHeight - borderWidth, buttonHeight, maxTextHeight, true);
                }
            } catch (Exception ex) {
            }
        }
        return downloadRect.right;
    }


    /**
     * Returns a new bitmap the size of previewRect with the live thumbnail centred in a
     * toolbar-height square and a white border. Returns null when there is no live bitmap, it is
     * recycled, or any step throws, for example when previewRect is still empty and createBitmap
     * rejects a zero size.
     */
    public Bitmap getPreviewIcon() {
        try {
            if (liveBitmap == null || liveBitmap.isRecycled())
                return null;
            int buttonWidth = getToolbarHeight(), buttonHeight = getToolbarHeight();
            drawMatrix.reset();
            Bitmap b1 = Bitmap.createBitmap(previewRect.width(), previewRect.height(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b1);

            // A separate filtered Paint is used, so the shared paint's colour and style are left
            // untouched.
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
            int offx = liveBitmap.getWidth();
            int offy = liveBitmap.getHeight();
            drawMatrix.postTranslate((buttonWidth - offx) / 2f, (buttonHeight - offy) / 2f);
            canvas.drawBitmap(liveBitmap, drawMatrix, p);
            drawMatrix.reset();
            drawMatrix.postTranslate(0, 0);

            p.setColor(Color.WHITE);
            p.setStrokeWidth(strokeWidth);
            p.setStyle(Paint.Style.STROKE);
            canvas.drawRect(0, 0, buttonWidth, buttonHeight, p);

            return b1;
        } catch (Exception ex) {
            return null;
        }
    }


    private int drawPreviewButton(Canvas canvas, int margin, int top) {

        int buttonWidth = getToolbarHeight(), buttonHeight = getToolbarHeight();

        drawMatrix.reset();

        // The button is a toolbar-height square whose right edge is margin.
        int left = margin - buttonWidth, top2 = top;

        previewRect.top = top;
        previewRect.left = left;

        previewRect.right = previewRect.left + buttonWidth;
        previewRect.bottom = previewRect.top + buttonHeight;


        if (hasCapturedBitmap()) {
            int offx = liveBitmap.getWidth();
            int offy = liveBitmap.getHeight();
            // The thumbnail is centred without clipping, so a bitmap larger than the button spills
            // past previewRect.
            drawMatrix.postTranslate(left + (buttonWidth - offx) / 2, top2 + (buttonHeight - offy) / 2);
            canvas.drawBitmap(liveBitmap, drawMatrix, paint);

            drawMatrix.reset();
            drawMatrix.postTranslate(left, top2);

            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(previewRect, paint);

        }


        return previewRect.left;
    }


    private int drawPhotoIcon(Canvas canvas, int margin, int top, int top2, int buttonHeight){
        if (jpegIcon == null) {

            jpegIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_photo_white_24dp);
        }

        int shareIconWidth = jpegIcon.getWidth();
        int shareIconHeight = jpegIcon.getHeight();

        // The hit area is sized to the icon itself, not to buttonHeight, and nothing is drawn
        // here.
        photoRect.top = top;
        photoRect.left = margin - shareIconWidth;

        photoRect.right = photoRect.left + shareIconWidth;
        photoRect.bottom = photoRect.top + shareIconHeight;

        return photoRect.left;
    }


    private int drawStatusBadge(Canvas canvas, int margin, int top, int top2, int bottom, int buttonHeight) {
        if (pdfIcon == null) {

            pdfIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_picture_as_pdf_white_24dp);
        }
        if (rotateIcon == null) {

            rotateIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_crop_rotate_white_24dp);
        }
        if (restoreIcon == null) {

            restoreIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_restore_page_white_24dp);
        }
        if (updateIcon == null) {

            updateIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_update_white_24dp);
        }

        // Only bit 4096 of each flag word is tested. The badge priority is PDF, then more than
        // five pending crops, then restore, then update.
        boolean pdfFlag = (drawFlags& 4096) > 0;
        boolean restoreFlag = (restoreFlags & 4096) > 0;
        boolean updateFlag = (updateFlags & 4096) > 0;
        // Every badge icon is centred using the PDF icon's size.
        int shareIconWidth = pdfIcon.getWidth();
        int shareIconHeight = pdfIcon.getHeight();

        int left = margin - buttonHeight;

        // pdfRect is set even when no badge is shown, so the slot's hit area stays in place.
        pdfRect.top = top;
        pdfRect.left = left;

        pdfRect.right = pdfRect.left + buttonHeight;
        pdfRect.bottom = pdfRect.top + buttonHeight;


        if (pdfFlag) {
            drawMatrix.reset();
            drawMatrix.postTranslate(left + (buttonHeight - shareIconWidth) / 2, top + (buttonHeight - shareIconHeight) / 2);
            canvas.drawBitmap(pdfIcon, drawMatrix, paint);

            if ((drawFlags & 0x4000) > 0 && ocrIcon != null) {

                // both offsets are measured from the horizontal icon margin
                int xOffset = (buttonHeight - shareIconWidth) / 2 - ocrIcon.getWidth() / 2, yOffset = (buttonHeight - shareIconWidth) / 2 - ocrIcon.getHeight();
                // Clamped so the OCR mark never rises above the button top. For example,
                // buttonHeight 96 with a 72 px icon gives 12, and a 24 px mark would give -12,
                // which becomes 0.
                if (yOffset < 0) yOffset = 0;
                drawMatrix.reset();
                drawMatrix.postTranslate(xOffset + left, yOffset + top);
                canvas.drawBitmap(ocrIcon, drawMatrix, paint);
                drawMatrix.reset();
                drawMatrix.postTranslate(left, top);
            }
            if (!pdfCaption.isEmpty()) {
                int borderWidth = dpToPixels( 1);
                // A quarter of the band height, placed one borderWidth above bottom.
                int maxTextHeight = (bottom - top2) / 4;
                drawLabel(canvas, pdfCaption, left, bottom - maxTextHeight - borderWidth, buttonHeight, maxTextHeight, true);
            }
        } else if (MainActivity.pendingCropCount > 5) {

            drawMatrix.reset();
            drawMatrix.postTranslate(left + (buttonHeight - shareIconWidth) / 2, top + (buttonHeight - shareIconHeight) / 2);
            canvas.drawBitmap(rotateIcon, drawMatrix, paint);

            int borderWidth = dpToPixels( 1);
            int maxTextHeight = (bottom - top2) / 4;
            // Shows the first of the pending crops. For example, a count of 7 reads "1/7".
            drawLabel(canvas, String.format("1/%d", MainActivity.pendingCropCount), left, bottom - maxTextHeight - borderWidth, buttonHeight, maxTextHeight, true);

        } else if (restoreFlag) {

            drawMatrix.reset();
            drawMatrix.postTranslate(left + (buttonHeight - shareIconWidth) / 2, top + (buttonHeight - shareIconHeight) / 2);
            canvas.drawBitmap(restoreIcon, drawMatrix, paint);

            if (!restoreCaption.isEmpty()) {
                int borderWidth = dpToPixels( 1);
                int maxTextHeight = (bottom - top2) / 4;
                drawLabel(canvas, restoreCaption, left, bottom - maxTextHeight - borderWidth, buttonHeight, maxTextHeight, true);
            }
        } else if (updateFlag) {

            drawMatrix.reset();
            drawMatrix.postTranslate(left + (buttonHeight - shareIconWidth) / 2, top + (buttonHeight - shareIconHeight) / 2);
            canvas.drawBitmap(updateIcon, drawMatrix, paint);

            if (!updateCaption.isEmpty()) {
                int borderWidth = dpToPixels( 1);
                int maxTextHeight = (bottom - top2) / 4;
                drawLabel(canvas, updateCaption, left, bottom - maxTextHeight - borderWidth, buttonHeight, maxTextHeight, true);
            }
        }
        return pdfRect.left;
    }


    private int drawVolume(Canvas canvas, int left, int top, int size) {
        boolean volumeOn = true;
        if(this.volumeOffIcon == null) {
            this.volumeOffIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_volume_off_white_24dp);
        }

        if(this.volumeOnIcon == null) {
            this.volumeOnIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_volume_up_white_24dp);
        }

        // Bit 0 of featureFlags (the speaker toggle) chooses the on icon; when it is clear, the off icon is shown.
        if((MainActivity.featureFlags & 1) <= 0) {
            volumeOn = false;
        }

        int iconWidth = this.volumeOnIcon.getWidth();
        int iconHeight = this.volumeOnIcon.getHeight();
        this.drawMatrix.reset();
        Matrix iconMatrix = this.drawMatrix;
        // The icon is centered in the cell. With a 96 px cell and a 72 px icon, the offset is 12
        // px on each axis. Integer division drops the half pixel when the difference is odd.
        int iconX = (size - iconWidth) / 2 + left;
        int iconY = (size - iconHeight) / 2 + top;
        iconMatrix.postTranslate(((float)iconX), ((float)iconY));
        Bitmap icon = volumeOn ? this.volumeOnIcon : this.volumeOffIcon;
        canvas.drawBitmap(icon, this.drawMatrix, this.paint);
        // The cell is square, using the size argument for both width and height. The same holds
        // for every cell below.
        this.speakerRect.top = top;
        this.speakerRect.left = left;
        this.speakerRect.right = this.speakerRect.left + size;
        this.speakerRect.bottom = this.speakerRect.top + size;
        // The paint is left in STROKE style for whoever draws next.
        this.paint.setStyle(Paint.Style.STROKE);
        return this.speakerRect.right;
    }


    private int drawChevronLeft(Canvas canvas, int left, int top, boolean visible, int size) {
        if(this.chevronLeftIcon == null) {
            this.chevronLeftIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_chevron_left_white_24dp);
        }

        int iconWidth = this.chevronLeftIcon.getWidth();
        int iconHeight = this.chevronLeftIcon.getHeight();
        if(visible) {
            this.drawMatrix.reset();
            Matrix iconMatrix = this.drawMatrix;
            int iconX = (size - iconWidth) / 2 + left;
            int iconY = (size - iconHeight) / 2 + top;
            iconMatrix.postTranslate(((float)iconX), ((float)iconY));
            // The chevron is hidden while any of the six mode flags is set. The cell bounds below
            // are still recorded.
            if(this.annotateMode || this.cropActive2 || this.busy2 || this.eraseMode || this.autoCropPending || this.cropEditMode) {
            }
            else {
                canvas.drawBitmap(this.chevronLeftIcon, this.drawMatrix, this.paint);
            }
        }

        // The bounds are recorded even when nothing is drawn, so the rectangle always reflects the
        // cell's last layout position.
        this.bounds1Rect.top = top;
        this.bounds1Rect.left = left;
        this.bounds1Rect.right = this.bounds1Rect.left + size;
        this.bounds1Rect.bottom = this.bounds1Rect.top + size;
        return this.bounds1Rect.right;
    }


    private int drawFirstPage(Canvas canvas, int left, int top, boolean visible, int size) {
        if(this.firstPageIcon == null) {
            this.firstPageIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_first_page_white_24dp);
        }

        if(this.closeIcon == null) {
            this.closeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_close_white_24dp);
        }

        int iconWidth = this.firstPageIcon.getWidth();
        int iconHeight = this.firstPageIcon.getHeight();
        if(visible) {
            this.drawMatrix.reset();
            Matrix iconMatrix = this.drawMatrix;
            int iconX = (size - iconWidth) / 2 + left;
            int iconY = (size - iconHeight) / 2 + top;
            iconMatrix.postTranslate(((float)iconX), ((float)iconY));
            // While any of the six mode flags is set, the cell shows the close icon instead. The
            // close icon is centered with firstPageIcon's size, so both drawables must be the same
            // size to stay centered.
            canvas.drawBitmap(this.annotateMode || this.cropActive2 || this.busy2 || this.eraseMode || this.autoCropPending || this.cropEditMode ? this.closeIcon : this.firstPageIcon, this.drawMatrix, this.paint);
        }

        this.bounds2Rect.top = top;
        this.bounds2Rect.left = left;
        this.bounds2Rect.right = this.bounds2Rect.left + size;
        this.bounds2Rect.bottom = this.bounds2Rect.top + size;
        return this.bounds2Rect.right;
    }


    private int drawLastPage(Canvas canvas, int left, int top, boolean visible, int size) {
        if(this.lastPageIcon == null) {
            this.lastPageIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_last_page_white_24dp);
        }

        if(this.checkIcon2 == null) {
            this.checkIcon2 = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_check_white_24dp);
        }

        int iconWidth = this.lastPageIcon.getWidth();
        int iconHeight = this.lastPageIcon.getHeight();
        if(visible) {
            this.drawMatrix.reset();
            Matrix iconMatrix = this.drawMatrix;
            int iconX = (size - iconWidth) / 2 + left;
            int iconY = (size - iconHeight) / 2 + top;
            iconMatrix.postTranslate(((float)iconX), ((float)iconY));
            // Same swap to the check icon as in drawFirstPage, centered with lastPageIcon's size,
            // so both icons must match in size.
            canvas.drawBitmap(this.busy2 || this.annotateMode || this.cropActive2 || this.eraseMode || this.autoCropPending || this.cropEditMode ? this.checkIcon2 : this.lastPageIcon, this.drawMatrix, this.paint);
        }

        this.bounds16Rect.top = top;
        this.bounds16Rect.left = left;
        this.bounds16Rect.right = this.bounds16Rect.left + size;
        this.bounds16Rect.bottom = this.bounds16Rect.top + size;
        return this.bounds16Rect.right;
    }


    private int drawAddArrow(Canvas canvas, int left, int top, boolean visible, int size) {
        if(this.addArrowIcon == null) {
            this.addArrowIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_add_arrow_24dp);
        }

        int iconWidth = this.addArrowIcon.getWidth();
        int iconHeight = this.addArrowIcon.getHeight();
        if(visible) {
            this.drawMatrix.reset();
            Matrix iconMatrix = this.drawMatrix;
            int iconX = (size - iconWidth) / 2 + left;
            int iconY = (size - iconHeight) / 2 + top;
            iconMatrix.postTranslate(((float)iconX), ((float)iconY));
            // FILL style and opaque white are set so that state left by earlier helpers does not
            // change how the bitmap is drawn.
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(-1);
            canvas.drawBitmap(this.addArrowIcon, this.drawMatrix, this.paint);
        }

        this.addArrowBounds.top = top;
        this.addArrowBounds.left = left;
        this.addArrowBounds.right = this.addArrowBounds.left + size;
        this.addArrowBounds.bottom = this.addArrowBounds.top + size;
        return this.addArrowBounds.right;
    }


    private int drawAddImage(Canvas canvas, int left, int top, boolean visible, int size) {
        if(this.addImageIcon == null) {
            this.addImageIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_add_image_24dp);
        }

        int iconWidth = this.addImageIcon.getWidth();
        int iconHeight = this.addImageIcon.getHeight();
        if(visible) {
            this.drawMatrix.reset();
            Matrix iconMatrix = this.drawMatrix;
            int iconX = (size - iconWidth) / 2 + left;
            int iconY = (size - iconHeight) / 2 + top;
            iconMatrix.postTranslate(((float)iconX), ((float)iconY));
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(-1);
            canvas.drawBitmap(this.addImageIcon, this.drawMatrix, this.paint);
        }

        this.addImageBounds.top = top;
        this.addImageBounds.left = left;
        this.addImageBounds.right = this.addImageBounds.left + size;
        this.addImageBounds.bottom = this.addImageBounds.top + size;
        return this.addImageBounds.right;
    }


    private int drawPenWidth(Canvas canvas, int left, int top, boolean visible, int size) {
        if(this.penThinIcon == null) {
            this.penThinIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_edit_pen_width_1_white_24dp);
        }

        if(this.penMidIcon == null) {
            this.penMidIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_edit_pen_width_2_white_24dp);
        }

        if(this.penThickIcon == null) {
            this.penThickIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_edit_pen_width_3_white_24dp);
        }

        // All three pen icons are placed using penThickIcon's size, so they are expected to share
        // one size.
        int iconWidth = this.penThickIcon.getWidth();
        int iconHeight = this.penThickIcon.getHeight();
        if(visible) {
            this.drawMatrix.reset();
            Matrix iconMatrix = this.drawMatrix;
            int iconX = (size - iconWidth) / 2 + left;
            int iconY = (size - iconHeight) / 2 + top;
            iconMatrix.postTranslate(((float)iconX), ((float)iconY));
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(PreviewOverlay.accentColor);
            // Vertical shift of the indicator dot: THIN moves it up by a fifth of the icon width,
            // THICK moves it down by the same amount, and MID leaves it centered. With a 72 px
            // icon the shift is 14 px, the dot sits 12 px from the icon's left edge, and its
            // radius is 8 px.
            float dotShift = 0f;
            switch(MainActivity.penWidth) {
                case THIN: {
                    dotShift = ((float)(iconWidth / 5));
                    break;
                }
                case THICK: {
                    dotShift = -((float)(iconWidth / 5));
                    break;
                }
                default: {
                    break;
                }
            }

            // The dot is drawn before the icon bitmap, so the icon paints over it.
            canvas.drawCircle(((float)(iconX + iconWidth / 6)), iconY + ((float)(iconHeight / 2)) - dotShift, ((float)(iconWidth / 9)), this.paint);
            // -1 is opaque white. The paint's alpha also applies to drawBitmap, so resetting the
            // color keeps the icon fully opaque after the accent fill.
            this.paint.setColor(-1);
            switch(MainActivity.penWidth) {
                case THIN: {
                    canvas.drawBitmap(this.penThinIcon, this.drawMatrix, this.paint);
                    break;
                }
                case MID: {
                    canvas.drawBitmap(this.penMidIcon, this.drawMatrix, this.paint);
                    break;
                }
                case THICK: {
                    canvas.drawBitmap(this.penThickIcon, this.drawMatrix, this.paint);
                    break;
                }
                default: {
                    break;
                }
            }
        }

        this.bounds22Rect.top = top;
        this.bounds22Rect.left = left;
        this.bounds22Rect.right = this.bounds22Rect.left + size;
        this.bounds22Rect.bottom = this.bounds22Rect.top + size;
        return this.bounds22Rect.right;
    }


    private int drawColorPick(Canvas canvas, int left, int top, boolean visible, int size) {
        if(this.colorPickIcon == null) {
            this.colorPickIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_color_lens_white_24dp);
        }

        int iconWidth = this.colorPickIcon.getWidth();
        int iconHeight = this.colorPickIcon.getHeight();
        if(visible) {
            this.drawMatrix.reset();
            Matrix iconMatrix = this.drawMatrix;
            int iconX = (size - iconWidth) / 2 + left;
            int iconY = (size - iconHeight) / 2 + top;
            iconMatrix.postTranslate(((float)iconX), ((float)iconY));
            canvas.drawBitmap(this.colorPickIcon, this.drawMatrix, this.paint);
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setStrokeWidth(1f);
            this.paint.setColor(MainActivity.penColor);
            // Swatch of the current pen color, centered in the cell with a radius of one tenth of
            // the icon width.
            canvas.drawCircle(((float)(left + size / 2)), ((float)(size / 2 + top)), ((float)(iconWidth / 10)), this.paint);
            // A white swatch gets a black outline so it stays visible
            if(MainActivity.penColor == -1) {
                this.paint.setStyle(Paint.Style.STROKE);
                // -16777216 is 0xFF000000, opaque black.
                this.paint.setColor(-16777216);
                canvas.drawCircle(((float)(left + size / 2)), ((float)(size / 2 + top)), ((float)(iconWidth / 10)), this.paint);
            }
        }

        this.bounds25Rect.top = top;
        this.bounds25Rect.left = left;
        this.bounds25Rect.right = this.bounds25Rect.left + size;
        this.bounds25Rect.bottom = this.bounds25Rect.top + size;
        return this.bounds25Rect.right;
    }


    private int drawTitle(Canvas canvas, int left, int top, boolean visible, int size) {
        if(this.titleIcon == null) {
            this.titleIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_title_white_24dp);
        }

        int iconWidth = this.titleIcon.getWidth();
        int iconHeight = this.titleIcon.getHeight();
        if(visible) {
            this.drawMatrix.reset();
            Matrix iconMatrix = this.drawMatrix;
            int iconX = (size - iconWidth) / 2 + left;
            int iconY = (size - iconHeight) / 2 + top;
            iconMatrix.postTranslate(((float)iconX), ((float)iconY));
            canvas.drawBitmap(this.titleIcon, this.drawMatrix, this.paint);
        }

        this.bounds26Rect.top = top;
        this.bounds26Rect.left = left;
        this.bounds26Rect.right = this.bounds26Rect.left + size;
        this.bounds26Rect.bottom = this.bounds26Rect.top + size;
        return this.bounds26Rect.right;
    }


    private int drawText(Canvas canvas, int left, int top, boolean visible, int size) {
        if(this.textIcon == null) {
            this.textIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_text_fields_white_24dp);
        }

        int iconWidth = this.textIcon.getWidth();
        int iconHeight = this.textIcon.getHeight();
        if(visible) {
            this.drawMatrix.reset();
            Matrix iconMatrix = this.drawMatrix;
            int iconX = (size - iconWidth) / 2 + left;
            int iconY = (size - iconHeight) / 2 + top;
            iconMatrix.postTranslate(((float)iconX), ((float)iconY));
            canvas.drawBitmap(this.textIcon, this.drawMatrix, this.paint);
        }

        this.bounds27Rect.top = top;
        this.bounds27Rect.left = left;
        this.bounds27Rect.right = this.bounds27Rect.left + size;
        this.bounds27Rect.bottom = this.bounds27Rect.top + size;
        return this.bounds27Rect.right;
    }


    private int drawRotate(Canvas canvas, int left, int top, boolean visible, int size) {
        if(this.rotateIcon2 == null) {
            this.rotateIcon2 = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_rotate_90_degrees_ccw_white_24dp);
        }

        int iconWidth = this.rotateIcon2.getWidth();
        int iconHeight = this.rotateIcon2.getHeight();
        if(visible) {
            this.drawMatrix.reset();
            Matrix iconMatrix = this.drawMatrix;
            int iconX = (size - iconWidth) / 2 + left;
            int iconY = (size - iconHeight) / 2 + top;
            iconMatrix.postTranslate(((float)iconX), ((float)iconY));
            canvas.drawBitmap(this.rotateIcon2, this.drawMatrix, this.paint);
        }

        this.bounds28Rect.top = top;
        this.bounds28Rect.left = left;
        this.bounds28Rect.right = this.bounds28Rect.left + size;
        this.bounds28Rect.bottom = this.bounds28Rect.top + size;
        return this.bounds28Rect.right;
    }


    /**
     * The cell bounds are kept even when there is nothing to undo and the icon is hidden.
     */
    private int drawUndo(Canvas canvas, int left, int top, boolean visible, int size) {
        if(this.undoIcon == null) {
            this.undoIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_undo_white_24dp);
        }

        int iconWidth = this.undoIcon.getWidth();
        int iconHeight = this.undoIcon.getHeight();
        if(visible) {
            this.drawMatrix.reset();
            Matrix iconMatrix = this.drawMatrix;
            int iconX = (size - iconWidth) / 2 + left;
            int iconY = (size - iconHeight) / 2 + top;
            iconMatrix.postTranslate(((float)iconX), ((float)iconY));
            // Undo is only shown when there is something to undo
            if(this.strokes.size() > 0 || this.cropBitmap != null || this.arrows.size() > 0 || this.textBoxes.size() > 0) {
                this.paint.setColor(-1);
                canvas.drawBitmap(this.undoIcon, this.drawMatrix, this.paint);
            }
        }

        this.bounds21Rect.top = top;
        this.bounds21Rect.left = left;
        this.bounds21Rect.right = this.bounds21Rect.left + size;
        this.bounds21Rect.bottom = this.bounds21Rect.top + size;
        return this.bounds21Rect.right;
    }


    /**
     * The edit icon is hidden while any of the six mode flags is set.
     */
    private int drawEdit(Canvas canvas, int left, int top, boolean visible, int size) {
        if(this.editIcon == null) {
            this.editIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_mode_edit_white_24dp);
        }

        int iconWidth = this.editIcon.getWidth();
        int iconHeight = this.editIcon.getHeight();
        if(visible) {
            this.drawMatrix.reset();
            Matrix iconMatrix = this.drawMatrix;
            int iconX = (size - iconWidth) / 2 + left;
            int iconY = (size - iconHeight) / 2 + top;
            iconMatrix.postTranslate(((float)iconX), ((float)iconY));
            if(!this.busy2 && !this.annotateMode && !this.cropActive2 && !this.eraseMode && !this.autoCropPending && !this.cropEditMode) {
                this.paint.setColor(-1);
                Paint unusedPaint = new Paint();
                canvas.drawBitmap(this.editIcon, this.drawMatrix, this.paint);
            }
        }

        this.bounds20Rect.top = top;
        this.bounds20Rect.left = left;
        this.bounds20Rect.right = this.bounds20Rect.left + size;
        this.bounds20Rect.bottom = this.bounds20Rect.top + size;
        return this.bounds20Rect.right;
    }


    /**
     * The crop icon is hidden under the same six mode flags as the edit icon.
     */
    private int drawCrop(Canvas canvas, int left, int top, boolean visible, int size) {
        if(this.cropIcon == null) {
            this.cropIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_crop_white_24dp);
        }

        int iconWidth = this.cropIcon.getWidth();
        int iconHeight = this.cropIcon.getHeight();
        if(visible) {
            this.drawMatrix.reset();
            Matrix iconMatrix = this.drawMatrix;
            int iconX = (size - iconWidth) / 2 + left;
            int iconY = (size - iconHeight) / 2 + top;
            iconMatrix.postTranslate(((float)iconX), ((float)iconY));
            if(!this.annotateMode && !this.busy2 && !this.cropActive2 && !this.eraseMode && !this.autoCropPending && !this.cropEditMode) {
                canvas.drawBitmap(this.cropIcon, this.drawMatrix, this.paint);
            }
        }

        this.bounds19Rect.top = top;
        this.bounds19Rect.left = left;
        this.bounds19Rect.right = this.bounds19Rect.left + size;
        this.bounds19Rect.bottom = this.bounds19Rect.top + size;
        return this.bounds19Rect.right;
    }


    /**
     * The AR icon is drawn only outside headsetMode. It is lifted 4 dp above center, or 6 dp while
     * arActive, to leave room for the underline. At 2 px per dp that is 8 or 12 px.
     */
    private int drawArButton(Canvas canvas, int left, int top, int bandTop, int bandBottom, int size) {
        if(this.arIcon == null) {
            this.arIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_ar_white_24dp);
        }

        int iconWidth = this.arIcon.getWidth();
        int iconHeight = this.arIcon.getHeight();
        int onePx = this.dpToPixels(1);
        if(!MainActivity.headsetMode) {
            this.drawMatrix.reset();
            int lift = onePx * 4;
            if(this.arActive) {
                lift = lift + onePx * 2;
            }

            this.drawMatrix.postTranslate(((float)((size - iconWidth) / 2 + left)), ((float)((size - iconHeight) / 2 + top - lift)));
            canvas.drawBitmap(this.arIcon, this.drawMatrix, this.paint);
            if(this.arActive) {
                Rect underline = new Rect();
                underline.left = left;
                underline.right = left + size;
                // The underline is 1 dp tall and ends 2 px above top + bandBottom.
                underline.top = top + bandBottom - onePx - 2;
                underline.bottom = underline.top + onePx;
                this.paint.setStrokeWidth(((float)this.strokeWidth));
                this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                this.paint.setColor(PreviewOverlay.accentColor);
                canvas.drawRect(underline, this.paint);
            }
        }

        // drawArButton and drawMic both write audioRect, so they share one cell. headsetMode
        // decides which icon is drawn; whichever of the two runs last sets the rectangle.
        this.audioRect.top = top;
        this.audioRect.left = left;
        this.audioRect.right = this.audioRect.left + size;
        this.audioRect.bottom = this.audioRect.top + size;
        return this.audioRect.right;
    }


    /**
     * The icon is lifted 4 dp, or 6 dp while auxEnabled, the same way drawArButton lifts for
     * arActive.
     */
    private int drawTimer(Canvas canvas, int left, int top, int bandTop, int bandBottom, int size) {
        if(this.timerIcon == null) {
            this.timerIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_timer_white_24dp);
        }

        int iconWidth = this.timerIcon.getWidth();
        int iconHeight = this.timerIcon.getHeight();
        int onePx = this.dpToPixels(1);
        if(!MainActivity.headsetMode) {
            this.drawMatrix.reset();
            int fourDp = onePx * 4;
            int lift = fourDp;
            if(this.auxEnabled) {
                lift = onePx * 2 + fourDp;
            }

            this.drawMatrix.postTranslate(((float)((size - iconWidth) / 2 + left)), ((float)((size - iconHeight) / 2 + top - lift)));
            canvas.drawBitmap(this.timerIcon, this.drawMatrix, this.paint);
            int countdown = MainActivity.timerCountdown;
            // The stroke width is set before drawCountdown, so the countdown is drawn with it.
            this.paint.setStrokeWidth(((float)this.strokeWidth));
            if(countdown > 0) {
                // The countdown sits a quarter of (bandBottom - bandTop) plus 4 dp above its baseline.
                // That baseline is bandBottom while the preview is active and the full view height
                // otherwise. With bandTop = 100 and bandBottom = 300, it is drawn at 300 - 50 - 4 dp.
                int labelHeight = (bandBottom - bandTop) / 4;
                int labelBottom = this.isPreviewActive() ? bandBottom : this.viewHeight;
                this.drawCountLabel(canvas, countdown, left, labelBottom - labelHeight - fourDp, size, labelHeight, true);
            }

            if(this.auxEnabled) {
                Rect accentBar = new Rect();
                accentBar.left = left;
                accentBar.right = left + size;
                // The accent bar is strokeWidth tall and its bottom is at top + bandBottom.
                accentBar.top = top + bandBottom - this.strokeWidth;
                accentBar.bottom = accentBar.top + this.strokeWidth;
                // The secondary countdown uses the same placement as the main countdown, so both
                // are drawn at the same spot.
                if(this.secondaryTimer > 0) {
                    int secondaryLabelHeight = (bandBottom - bandTop) / 4;
                    int secondaryLabelBottom = this.isPreviewActive() ? bandBottom : this.viewHeight;
                    this.drawCountLabel(canvas, this.secondaryTimer, left, secondaryLabelBottom - secondaryLabelHeight - fourDp, size, secondaryLabelHeight, true);
                }

                this.paint.setStrokeWidth(((float)this.strokeWidth));
                this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                this.paint.setColor(PreviewOverlay.accentColor);
                canvas.drawRect(accentBar, this.paint);
            }
        }

        this.auxRect.top = top;
        this.auxRect.left = left;
        this.auxRect.right = this.auxRect.left + size;
        this.auxRect.bottom = this.auxRect.top + size;
        return this.auxRect.right;
    }


    private int drawWhiteBalance(Canvas canvas, int left, int top, int rowTop, int rowBottom, int size) {
        if(this.whiteBalanceIcon == null) {
            this.whiteBalanceIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_white_balance_24dp);
        }

        int iconWidth = this.whiteBalanceIcon.getWidth();
        int iconHeight = this.whiteBalanceIcon.getHeight();
        // The icon is drawn only while captureVisible is set and bit 128 of buttonFlags is clear.
        // The bounds are recorded either way.
        if(this.captureVisible && (buttonFlags & 128) == 0) {
            this.drawMatrix.reset();
            Matrix iconMatrix = this.drawMatrix;
            int iconX = (size - iconWidth) / 2 + left;
            int iconY = (size - iconHeight) / 2 + top;
            iconMatrix.postTranslate(((float)iconX), ((float)iconY));
            this.paint.setColor(-1);
            canvas.drawBitmap(this.whiteBalanceIcon, this.drawMatrix, this.paint);
            if(this.isCameraActive()) {
                // iconWidth is reused for the 1 dp pixel height now that the icon width is no longer
                // needed.
                iconWidth = this.dpToPixels(1);
                Rect accentBar = new Rect();
                accentBar.left = left;
                accentBar.right = left + size;
                // The bar top is measured from rowBottom directly, not from top, and it ends 2 px above
                // rowBottom. No stroke width is set here, so the bar uses whatever width the paint
                // already has.
                accentBar.top = rowBottom - iconWidth - 2;
                accentBar.bottom = accentBar.top + iconWidth;
                this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                this.paint.setColor(PreviewOverlay.accentColor);
                canvas.drawRect(accentBar, this.paint);
            }
        }

        this.captureRect.top = top;
        this.captureRect.left = left;
        this.captureRect.right = this.captureRect.left + size;
        this.captureRect.bottom = this.captureRect.top + size;
        return this.captureRect.right;
    }


    /**
     * The mic icon is drawn only in headsetMode, lifted 4 dp, or 6 dp while arActive.
     */
    private int drawMic(Canvas canvas, int left, int top, int bandTop, int bandBottom, int size) {
        if(this.micIcon == null) {
            this.micIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_headset_mic_white_24dp);
        }

        int iconWidth = this.micIcon.getWidth();
        int iconHeight = this.micIcon.getHeight();
        int onePx = this.dpToPixels(1);
        if(MainActivity.headsetMode) {
            this.drawMatrix.reset();
            int lift = onePx * 4;
            if(this.arActive) {
                lift += onePx * 2;
            }

            this.drawMatrix.postTranslate(((float)((size - iconWidth) / 2 + left)), ((float)((size - iconHeight) / 2 - lift + top)));
            canvas.drawBitmap(this.micIcon, this.drawMatrix, this.paint);
            // The accent underline is strokeWidth tall at the bottom of top + bandBottom, shown only in
            // double-press mode.
            if(this.isDoublePressMode()) {
                Rect underline = new Rect();
                underline.left = left;
                underline.right = left + size;
                underline.top = top + bandBottom - this.strokeWidth;
                underline.bottom = underline.top + this.strokeWidth;
                this.paint.setStrokeWidth(((float)this.strokeWidth));
                this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                this.paint.setColor(PreviewOverlay.accentColor);
                canvas.drawRect(underline, this.paint);
            }
        }

        // Same audioRect as drawArButton; see the note there.
        this.audioRect.top = top;
        this.audioRect.left = left;
        this.audioRect.right = this.audioRect.left + size;
        this.audioRect.bottom = this.audioRect.top + size;
        return this.audioRect.right;
    }


    private int drawChevronRight(Canvas canvas, int left, int top, boolean visible, int size) {
        if(this.chevronRightIcon == null) {
            this.chevronRightIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_chevron_right_white_24dp);
        }

        int iconWidth = this.chevronRightIcon.getWidth();
        int iconHeight = this.chevronRightIcon.getHeight();
        if(visible) {
            this.drawMatrix.reset();
            Matrix iconMatrix = this.drawMatrix;
            int iconX = (size - iconWidth) / 2 + left;
            int iconY = (size - iconHeight) / 2 + top;
            iconMatrix.postTranslate(((float)iconX), ((float)iconY));
            if(!this.annotateMode && !this.busy2 && !this.cropActive2 && !this.eraseMode && !this.autoCropPending && !this.cropEditMode) {
                canvas.drawBitmap(this.chevronRightIcon, this.drawMatrix, this.paint);
            }
        }

        this.bounds3Rect.top = top;
        this.bounds3Rect.left = left;
        this.bounds3Rect.right = this.bounds3Rect.left + size;
        this.bounds3Rect.bottom = this.bounds3Rect.top + size;
        return this.bounds3Rect.right;
    }


    /**
     * The band spans the full width and is verticalPadding tall. It is darker (alpha 128 instead
     * of 32) while help is visible. This call also sets barRect.left/right for drawBottomBar and
     * drawDimBand.
     */
    private void drawTopBar(Canvas canvas) {
        this.barRect.left = 0;
        this.barRect.right = this.viewWidth;
        this.barRect.top = 0;
        this.barRect.bottom = this.verticalPadding;
        this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        int barColor = this.helpVisible ? PreviewOverlay.dimColor : PreviewOverlay.shadowColor;
        this.paint.setColor(barColor);
        canvas.drawRect(this.barRect, this.paint);
    }


    /**
     * Only top and bottom are set here; left and right come from drawTopBar, so the top bar must
     * be drawn first or this band uses stale horizontal edges.
     */
    private void drawBottomBar(Canvas canvas) {
        this.barRect.top = this.viewHeight - this.verticalPadding;
        this.barRect.bottom = this.viewHeight;
        this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        int barColor = this.helpVisible ? PreviewOverlay.dimColor : PreviewOverlay.shadowColor;
        this.paint.setColor(barColor);
        canvas.drawRect(this.barRect, this.paint);
    }


    /**
     * Also relies on barRect.left/right from drawTopBar. Leaves the paint opaque white for the
     * next caller.
     */
    private void drawDimBand(Canvas canvas, int top, int height) {
        this.barRect.top = top;
        this.barRect.bottom = top + height;
        this.paint.setColor(PreviewOverlay.shadowColor);
        canvas.drawRect(this.barRect, this.paint);
        this.paint.setColor(-1);
    }


    private int drawColorLens(Canvas canvas, int left, int top, boolean active, int size) {
        if(this.colorLensIcon == null) {
            this.colorLensIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_color_lens_white_24dp);
        }

        int iconWidth = this.colorLensIcon.getWidth();
        int iconHeight = this.colorLensIcon.getHeight();
        this.drawMatrix.reset();
        Matrix iconMatrix = this.drawMatrix;
        int iconX = (size - iconWidth) / 2 + left;
        int iconY = (size - iconHeight) / 2 + top;
        iconMatrix.postTranslate(((float)iconX), ((float)iconY));
        // Only three of the six mode flags hide this icon; eraseMode, autoCropPending and
        // cropEditMode do not.
        if(!this.annotateMode && !this.busy2 && !this.cropActive2) {
            canvas.drawBitmap(this.colorLensIcon, this.drawMatrix, this.paint);
            // The flag controls only the accent underline. The icon is drawn whenever the three
            // flags above are clear.
            if(active) {
                int onePx = this.dpToPixels(1);
                Rect underline = new Rect();
                underline.left = left;
                underline.right = left + size;
                underline.top = top + size - onePx - 2;
                underline.bottom = underline.top + onePx;
                this.paint.setStrokeWidth(((float)this.strokeWidth));
                this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                this.paint.setColor(PreviewOverlay.accentColor);
                canvas.drawRect(underline, this.paint);
            }
        }

        this.bounds4Rect.top = top;
        this.bounds4Rect.left = left;
        this.bounds4Rect.right = this.bounds4Rect.left + size;
        this.bounds4Rect.bottom = this.bounds4Rect.top + size;
        return this.bounds4Rect.right;
    }


    private int drawColorLensIcon(Canvas canvas, int left, int top, boolean active, int size) {
        if (colorLensIcon == null) {
            // Each icon bitmap is decoded on first draw and then reused by later draws.
            colorLensIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_color_lens_plus_white_24dp);
        }
        int bm_width = colorLensIcon.getWidth();
        int bm_height = colorLensIcon.getHeight();

        drawMatrix.reset();
        // Centres the bitmap in a size square. For example, size 48 and bitmap 24 give an
        // offset of 12. A bitmap larger than the bound gets a negative offset and spills up and
        // left.
        drawMatrix.postTranslate(left + (size - bm_width) / 2, top + (size - bm_height) / 2);
        // The icon and its bar are hidden in annotate, busy or crop mode, but the hit bounds below
        // are still updated. A tap test on bounds4Rect therefore still matches a hidden icon.
        if (!annotateMode && !busy2 && !cropActive2) {
            canvas.drawBitmap(colorLensIcon, drawMatrix, paint);
            if (active) {
                int bottomMargin = dpToPixels(1); //end bar
                Rect r2 = new Rect();
                r2.left = left;
                r2.right = left + size;
                // The bar is 1dp tall and its bottom edge sits 2 px above the cell's bottom. For
                // example, top 100, size 48 and 1dp = 3 px give rows 143 to 146.
                r2.top = top + size - bottomMargin - 2;
                r2.bottom = r2.top + bottomMargin;

                // paint is shared by every draw method. The style and accent colour set here stay
                // on it for later calls. drawBitmap uses only the paint's alpha, and accentColor
                // is opaque, so later icons are not faded.
                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(accentColor);
                canvas.drawRect(r2, paint);
            }
        }
        bounds4Rect.top = top;
        bounds4Rect.left = left;
        bounds4Rect.right = bounds4Rect.left + size;
        bounds4Rect.bottom = bounds4Rect.top + size;
        return bounds4Rect.right;
    }

    private int drawColorTextIcon(Canvas canvas, int left, int top, boolean active, int size) {
        if (colorTextIcon == null) {
            colorTextIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_color_lens_text_white_24dp);
        }
        if (exposureIcon == null) {
            exposureIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_exposure_white_18dp);
        }
        if (brightnessIcon == null) {
            brightnessIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_brightness_6_white_18dp);
        }
        int bm_width = colorTextIcon.getWidth();
        int bm_height = colorTextIcon.getHeight();
        // Half the badge size is used to shift each badge so its centre lands on a top corner of
        // the main icon. The brightness badge is also placed using the exposure icon's half size.
        int bm2_width = exposureIcon.getWidth() / 2;
        int bm2_height = exposureIcon.getHeight() / 2;

        drawMatrix.reset();
        drawMatrix.postTranslate(left + (size - bm_width) / 2,
                top + (size - bm_height) / 2);
        if (!annotateMode && !busy2 && !cropActive2) {
            canvas.drawBitmap(colorTextIcon, drawMatrix, paint);
            if (active) {
                int bottomMargin = dpToPixels(1);
                Rect r2 = new Rect();
                r2.left = left;
                r2.right = left + size;
                r2.top = top + size - bottomMargin - 2;
                r2.bottom = r2.top + bottomMargin;

                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(accentColor);
                canvas.drawRect(r2, paint);
            }

            drawMatrix.reset();
            drawMatrix.postTranslate(left + (size - bm_width) / 2 - bm2_width,
                    top + (size - bm_height) / 2 - bm2_height);
            // Only the badges whose bit is set in colorTextParam get colorFilter. The filter is
            // cleared right after each badge so it never reaches later bitmaps drawn with the same
            // paint.
            if ((colorTextParam & 1) > 0) {
                paint.setColorFilter(colorFilter);
            }
            canvas.drawBitmap(exposureIcon, drawMatrix, paint);
            paint.setColorFilter(null);

            drawMatrix.reset();
            // Adding bm_width moves the second badge from the icon's top-left corner to its
            // top-right corner.
            drawMatrix.postTranslate(left + (size - bm_width) / 2 - bm2_width + bm_width,
                    top + (size - bm_height) / 2 - bm2_height);
            if ((colorTextParam & 2) > 0) {
                paint.setColorFilter(colorFilter);
            }
            canvas.drawBitmap(brightnessIcon, drawMatrix, paint);
            paint.setColorFilter(null);
        }

        bounds6Rect.top = top;
        bounds6Rect.left = left;
        bounds6Rect.right = bounds6Rect.left + size;
        bounds6Rect.bottom = bounds6Rect.top + size;
        return bounds6Rect.right;
    }

    private int drawWhiteBalanceIcon(Canvas canvas, int left, int top, boolean active, int size) {
        if (whiteBalanceIcon == null) {
            whiteBalanceIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_white_balance_24dp);
        }
        int bm_width = whiteBalanceIcon.getWidth();
        int bm_height = whiteBalanceIcon.getHeight();

        drawMatrix.reset();
        drawMatrix.postTranslate(left + (size - bm_width) / 2,
                top + (size - bm_height) / 2);
        if (!annotateMode && !busy2 && !cropActive2) {
            canvas.drawBitmap(whiteBalanceIcon, drawMatrix, paint);
            if (active) {
                int bottomMargin = dpToPixels(1);
                Rect r2 = new Rect();
                r2.left = left;
                r2.right = left + size;
                r2.top = top + size - bottomMargin - 2;
                r2.bottom = r2.top + bottomMargin;

                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(accentColor);
                canvas.drawRect(r2, paint);
            }
        }
        bounds7Rect.top = top;
        bounds7Rect.left = left;
        bounds7Rect.right = bounds7Rect.left + size;
        bounds7Rect.bottom = bounds7Rect.top + size;
        return bounds7Rect.right;
    }


    private int drawGradientIcon(Canvas canvas, int left, int top, boolean active, int size) {
        if (gradientIcon == null) {
            gradientIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_gradient_white_24dp);
        }
        if (exposureIcon == null) {
            exposureIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_exposure_white_18dp);
        }
        if (brightnessIcon == null) {
            brightnessIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_brightness_6_white_18dp);
        }
        int bm_width = gradientIcon.getWidth();
        int bm_height = gradientIcon.getHeight();
        int bm2_width = exposureIcon.getWidth() / 2;
        int bm2_height = exposureIcon.getHeight() / 2;

        drawMatrix.reset();
        drawMatrix.postTranslate(left + (size - bm_width) / 2,
                top + (size - bm_height) / 2);
        if (!annotateMode && !busy2 && !cropActive2) {
            canvas.drawBitmap(gradientIcon, drawMatrix, paint);
            if (active) {
                int bottomMargin = dpToPixels(1);
                Rect r2 = new Rect();
                r2.left = left;
                r2.right = left + size;
                r2.top = top + size - bottomMargin - 2;
                r2.bottom = r2.top + bottomMargin;

                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(accentColor);
                canvas.drawRect(r2, paint);
            }

            drawMatrix.reset();
            drawMatrix.postTranslate(left + (size - bm_width) / 2 - bm2_width,
                    top + (size - bm_height) / 2 - bm2_height);
            // gradientFlags = 3 sets both bits, so both badges on this icon are tinted by
            // colorFilter.
            if ((gradientFlags & 1) > 0) {
                paint.setColorFilter(colorFilter);
            }
            canvas.drawBitmap(exposureIcon, drawMatrix, paint);
            paint.setColorFilter(null);

            drawMatrix.reset();
            drawMatrix.postTranslate(left + (size - bm_width) / 2 - bm2_width + bm_width,
                    top + (size - bm_height) / 2 - bm2_height);
            if ((gradientFlags & 2) > 0) {
                paint.setColorFilter(colorFilter);
            }
            canvas.drawBitmap(brightnessIcon, drawMatrix, paint);
            paint.setColorFilter(null);
        }

        bounds5Rect.top = top;
        bounds5Rect.left = left;
        bounds5Rect.right = bounds5Rect.left + size;
        bounds5Rect.bottom = bounds5Rect.top + size;
        return bounds5Rect.right;
    }

    private int drawMonochromeIcon(Canvas canvas, int left, int top, boolean active, int size) {
        if (monochromeIcon == null) {
            monochromeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_monochrome_photos_white_24dp);
        }
        int bm_width = monochromeIcon.getWidth();
        int bm_height = monochromeIcon.getHeight();

        drawMatrix.reset();
        drawMatrix.postTranslate(left + (size - bm_width) / 2,
                top + (size - bm_height) / 2);
        if (!annotateMode && !busy2 && !cropActive2) {
            canvas.drawBitmap(monochromeIcon, drawMatrix, paint);
            if (active) {
                int bottomMargin = dpToPixels(1);
                Rect r2 = new Rect();
                r2.left = left;
                r2.right = left + size;
                r2.top = top + size - bottomMargin - 2;
                r2.bottom = r2.top + bottomMargin;

                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(accentColor);
                canvas.drawRect(r2, paint);
            }
        }
        bounds8Rect.top = top;
        bounds8Rect.left = left;
        bounds8Rect.right = bounds8Rect.left + size;
        bounds8Rect.bottom = bounds8Rect.top + size;
        return bounds8Rect.right;
    }

    private int drawTextImageIcon(Canvas canvas, int left, int top, boolean active, int size) {
        if (textImageIcon == null) {
            textImageIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_text_image_24dp);
        }
        int bm_width = textImageIcon.getWidth();
        int bm_height = textImageIcon.getHeight();

        if (active) {
            drawMatrix.reset();
            drawMatrix.postTranslate(left + (size - bm_width) / 2,
                    top + (size - bm_height) / 2);
            // These action icons are drawn only when active and none of the six mode flags is set.
            // Their hit bounds are recorded even when the icon is not drawn.
            if (!annotateMode && !busy2 && !cropActive2 && !eraseMode && !autoCropPending && !cropEditMode) {
                canvas.drawBitmap(textImageIcon, drawMatrix, paint);
            }
        }

        bounds9Rect.top = top;
        bounds9Rect.left = left;
        bounds9Rect.right = bounds9Rect.left + size;
        bounds9Rect.bottom = bounds9Rect.top + size;

        return bounds9Rect.right;
    }

    private int drawGridImageIcon(Canvas canvas, int left, int top, boolean active, int size) {
        if (gridImageIcon == null) {
            gridImageIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_grid_image_24dp);
        }
        int bm_width = gridImageIcon.getWidth();
        int bm_height = gridImageIcon.getHeight();

        if (active) {
            drawMatrix.reset();
            drawMatrix.postTranslate(left + (size - bm_width) / 2,
            top + (size - bm_height) / 2);
            if (!annotateMode && !busy2 && !cropActive2 && !eraseMode && !autoCropPending && !cropEditMode) {
                canvas.drawBitmap(gridImageIcon, drawMatrix, paint);
            }
        }
        bounds12Rect.top = top;
        bounds12Rect.left = left;
        bounds12Rect.right = bounds12Rect.left + size;
        bounds12Rect.bottom = bounds12Rect.top + size;
        return bounds12Rect.right;
    }

    private int drawRepeatIcon(Canvas canvas, int left, int top, boolean active, int size) {
        if (repeatIcon == null) {
            repeatIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_repeat_white_24dp);
        }
        int bm_width = repeatIcon.getWidth();
        int bm_height = repeatIcon.getHeight();

        if (active) {
            drawMatrix.reset();
            drawMatrix.postTranslate(left + (size - bm_width) / 2,
                    top + (size - bm_height) / 2);
            if (!annotateMode && !busy2 && !cropActive2 && !eraseMode && !autoCropPending && !cropEditMode) {
                canvas.drawBitmap(repeatIcon, drawMatrix, paint);
            }
        }
        bounds13Rect.top = top;
        bounds13Rect.left = left;
        bounds13Rect.right = bounds13Rect.left + size;
        bounds13Rect.bottom = bounds13Rect.top + size;
        return bounds13Rect.right;
    }

    private int drawCheckIcon(Canvas canvas, int left, int top, boolean active, int size) {
        if (checkIcon == null) {
            checkIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_check_white_24dp);
        }
        int bm_width = checkIcon.getWidth();
        int bm_height = checkIcon.getHeight();

        if (active) {
            drawMatrix.reset();
            drawMatrix.postTranslate(left + (size - bm_width) / 2,
                    top + (size - bm_height) / 2);
            if (!annotateMode && !busy2 && !cropActive2 && !eraseMode && !autoCropPending && !cropEditMode) {
                canvas.drawBitmap(checkIcon, drawMatrix, paint);
            }
        }

        bounds10Rect.top = top;
        bounds10Rect.left = left;
        bounds10Rect.right = bounds10Rect.left + size;
        bounds10Rect.bottom = bounds10Rect.top + size;
        return bounds10Rect.right;
    }

    private int drawInfoIcon(Canvas canvas, int left, int top, boolean active, int size) {
        int ret = 0;

        try {
            if (infoIcon == null) {
                infoIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_info_outline_white_24dp);
            }
            int bm_width = infoIcon.getWidth();
            int bm_height = infoIcon.getHeight();

            // Unlike the other icons, the info icon ignores all mode flags and depends only on
            // active.
            if (active) {
                drawMatrix.reset();
                paint.setColor(Color.WHITE);
                drawMatrix.postTranslate(left + (size - bm_width) / 2,
                        top + (size - bm_height) / 2);
                canvas.drawBitmap(infoIcon, drawMatrix, paint);

            }
            lastBounds15Rect.top = top;
            lastBounds15Rect.left = left;
            lastBounds15Rect.right = lastBounds15Rect.left + size;
            lastBounds15Rect.bottom = lastBounds15Rect.top + size;
            ret = lastBounds15Rect.right;
        }
        catch (Exception e) {
            ret = 0;
        }
        finally {
            // The matrix is reset on every path, so the next icon never inherits this translation.
            drawMatrix.reset();
        }
        return ret;
    }

    private int drawCloseIcon(Canvas canvas, int left, int top, boolean active, int size) {
        if (closeIcon == null) {
            closeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_close_white_24dp);
        }
        int bm_width = closeIcon.getWidth();
        int bm_height = closeIcon.getHeight();

        if (active) {
            drawMatrix.reset();
            drawMatrix.postTranslate(left + (size - bm_width) / 2,
                    top + (size - bm_height) / 2);
            if (!annotateMode && !busy2 && !cropActive2 && !eraseMode && !autoCropPending && !cropEditMode) {
                canvas.drawBitmap(closeIcon, drawMatrix, paint);
            }
        }
        lastBounds14Rect.top = top;
        lastBounds14Rect.left = left;
        lastBounds14Rect.right = lastBounds14Rect.left + size;
        lastBounds14Rect.bottom = lastBounds14Rect.top + size;
        return lastBounds14Rect.right;
    }

    private int drawFrame(Canvas canvas, boolean active, int drawX, int drawY, int drawLineW, int drawLineH) {
        paint.setStyle(Paint.Style.STROKE);
        // The frame is always a 1 px hairline, whatever strokeWidth is. The previous width is
        // restored afterwards, but the STROKE style is left on the shared paint.
        float lw2 = paint.getStrokeWidth();
        paint.setStrokeWidth(1);
        drawRectF.left = drawX;
        drawRectF.top = drawY;
        drawRectF.right = drawRectF.left + drawLineW;
        drawRectF.bottom = drawRectF.top + drawLineH;
        if (active) {
            paint.setColor(Color.WHITE);
            canvas.drawRect(drawRectF, paint);
        }
        paint.setStrokeWidth(lw2);
        // The returned y is shifted by fitHeightOffset, which the row connectors subtract again.
        drawY += fitHeightOffset;
        return drawY;
    }

    private int drawIconLabel(Canvas canvas, Bitmap bitmap, String label, int left, int labelOffset, int rowTop, int textHeight) {
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(bitmap, left, rowTop, paint);
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(label, left + labelOffset, rowTop + textHeight, textPaint);
        // Returns whichever is lower on screen, the bitmap's bottom or rowTop + textHeight, which
        // is also the text baseline.
        return Math.max(rowTop + bitmap.getHeight(), rowTop + textHeight);
    }

    private int drawIconPairLabel(Canvas canvas, Bitmap bitmap, Bitmap bitmap2, String label, int labelX, int rowTop, int textHeight) {
        int ret = 0;
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.WHITE);
        final int od = 2;
        int bcw = bitmap2.getWidth();
        int bw = bitmap.getWidth();

        // first bitmap sits left of labelX, vertically centred on the second
        int top = rowTop - (bw - bcw) / 2;
        canvas.drawBitmap(bitmap, labelX - 1 * bw, top, paint);
        // cropBounds2 is the hit area of the first bitmap only. It is at least textHeight tall even
        // when the bitmap is shorter.
        cropBounds2.left = labelX - 1 * bw;
        cropBounds2.top = top;
        cropBounds2.bottom = cropBounds2.top + Math.max(bitmap.getHeight(), textHeight);
        cropBounds2.right = cropBounds2.left + bw;

        canvas.drawBitmap(bitmap2, labelX , rowTop, paint);

        textPaint.setTextAlign(Paint.Align.LEFT);
        // textBounds is filled here and read below for the hit width. Measuring must come before
        // the bounds are set.
        textPaint.getTextBounds(label, 0, label.length(), textBounds);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(label, labelX + bcw, rowTop + textHeight, textPaint);

        // wideLabelBounds covers the second bitmap plus the measured text width. The underline
        // drawn below it extends 2dp past the right edge.
        wideLabelBounds.left = labelX;
        wideLabelBounds.top = rowTop;
        wideLabelBounds.bottom = wideLabelBounds.top + Math.max(bitmap2.getHeight(), textHeight);
        wideLabelBounds.right = wideLabelBounds.left + textBounds.width()+bcw;

        paint.setColor(accentColor);
        canvas.drawLine(labelX, wideLabelBounds.bottom, wideLabelBounds.right + dpToPixels(od), wideLabelBounds.bottom, paint);

        ret =  Math.max(rowTop + bitmap2.getHeight(),rowTop + textHeight);
        return ret;
    }


    private int drawLabelRow(Canvas canvas, Bitmap bitmap, String label, int labelX, int rowTop, int textHeight) {
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.WHITE);

        final int od = 2;
        int bw = bitmap.getWidth();

        canvas.drawBitmap(bitmap, labelX, rowTop, paint);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.getTextBounds(label, 0, label.length(), textBounds);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(label, labelX+bw, rowTop + textHeight, textPaint);

        // labelBounds holds the hit area of the whole row: the bitmap plus the label text, at
        // least textHeight tall.
        labelBounds.left = labelX;
        labelBounds.top = rowTop;
        labelBounds.bottom = labelBounds.top + Math.max(bitmap.getHeight(), textHeight);
        labelBounds.right = labelBounds.left + textBounds.width()+bw;

        paint.setColor(accentColor);
        canvas.drawLine(labelX, labelBounds.bottom, labelBounds.right + dpToPixels(od), labelBounds.bottom, paint);

        return  Math.max(rowTop + bitmap.getHeight(),rowTop + textHeight);
    }

    private int drawThreeRowIcons(Canvas canvas, Bitmap bitmap1_1, Bitmap bitmap2_2, Bitmap bitmap3_3, String label,
                                  Bitmap bitmap1_2, Bitmap bitmap2_3, String label2,
                                  Bitmap bitmap1_3, Bitmap bitmap2_2_ph, String label3,
                                  int arrowW, int labelX, int startY, int iconHeight, int arrowY) {
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.LEFT);
        int height = iconHeight;

        //btn row1
        int bum01 = hitLeftIndex + arrowW;
        canvas.drawBitmap(bitmap2_2, bum01, iconHeight, paint);
        int nextX = bum01 + bitmap2_2.getWidth();
        if (bitmap3_3 != null) {
            canvas.drawBitmap(bitmap3_3, nextX, iconHeight, paint);
            nextX += bitmap3_3.getWidth();
        }
        canvas.drawText(label, nextX, iconHeight + startY, textPaint);
        // Each row advances by its first bitmap's height only. A taller second bitmap or badge
        // overlaps the next row.
        height += bitmap2_2.getHeight();
        int bh08 = bitmap2_2.getHeight() / 2;
        int curY = height - bh08;

        //btn row2
        int bum02 = hitLeftIndex + arrowW;
        // The second row, and with it the third row and the connector, is skipped when bitmap1_2
        // is null. bitmap2_2 must always be non-null.
        if (bitmap1_2 != null) {
            canvas.drawBitmap(bitmap1_2, bum02, height, paint);
            nextX = bum02 + bitmap1_2.getWidth();
            if (bitmap2_3 != null) {
                canvas.drawBitmap(bitmap2_3, nextX, height, paint);
                nextX += bitmap2_3.getWidth();
            }
            canvas.drawText(label2, nextX, height + startY, textPaint);
            height += bitmap1_2.getHeight();

            //btn row3
            int bum04 = hitLeftIndex + arrowW;
            if (bitmap1_3 != null) {
                canvas.drawBitmap(bitmap1_3, bum04, height, paint);
                nextX = bum04 + bitmap1_3.getWidth();
                if (bitmap2_2_ph != null) {
                    canvas.drawBitmap(bitmap2_2_ph, nextX, height, paint);
                    nextX += bitmap2_2_ph.getWidth();
                }
                canvas.drawText(label3, nextX, height + startY, textPaint);
                height += bitmap1_3.getHeight();

                // connector from arrowY up over the rows and down to the first row
                canvas.drawLine(labelX, arrowY, labelX, iconHeight - fitHeightOffset, paint);
                canvas.drawLine(arrowW, iconHeight - fitHeightOffset, labelX, iconHeight - fitHeightOffset, paint);
                canvas.drawLine(arrowW, iconHeight - fitHeightOffset, arrowW, curY, paint);

                paint.setColor(accentColor);
                // bitmap1_1 is never drawn here; only its height is used, to end the accent
                // segment half an icon above the bottom of the last row.
                canvas.drawLine(arrowW, curY, arrowW, height - bitmap1_1.getHeight() / 2, paint);
            }
        }
        // Returns the bottom of the last drawn row plus startY. Label baselines sit startY below
        // each row top.
        return height + startY;
    }


    // Like drawThreeRowIcons, but draws bitmap1_1 left of the second row and centres the third row's icon
    private int drawThreeRowIconsAligned(Canvas canvas, Bitmap bitmap1_1, Bitmap bitmap2_2, Bitmap bitmap3_3, String label,
                                  Bitmap bitmap1_2, Bitmap bitmap2_3, String label2,
                                  Bitmap bitmap1_3, Bitmap bitmap2_2_ph, String label3,
                                  int arrowW, int startY, int iconHeight, int labelX) {
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.LEFT);
        int height = iconHeight;

        //btn row1
        int bum01 = hitLeftIndex + arrowW;
        canvas.drawBitmap(bitmap2_2, bum01, iconHeight, paint);
        int nextX = bum01 + bitmap2_2.getWidth();
        if (bitmap3_3 != null) {
            canvas.drawBitmap(bitmap3_3, nextX, iconHeight, paint);
            nextX += bitmap3_3.getWidth();
        }
        canvas.drawText(label, nextX, iconHeight + startY, textPaint);
        height += bitmap2_2.getHeight();
        int bh08 = bitmap2_2.getHeight() / 2;
        int curY = height - bh08;

        //btn row2
        if (bitmap1_2 != null) {
            // bitmap1_1 is right-aligned to arrowW, so its right edge touches the accent line
            // drawn at x = arrowW.
            int bum020 = arrowW - bitmap1_1.getWidth();
            canvas.drawBitmap(bitmap1_1, bum020, height, paint);//icon
            canvas.drawBitmap(bitmap1_2, bum01, height, paint);//icon
            nextX = bum01 + bitmap1_2.getWidth();
            if (bitmap2_3 != null) {
                canvas.drawBitmap(bitmap2_3, nextX, height, paint);
                nextX += bitmap2_3.getWidth();
            }
            canvas.drawText(label2, nextX, height + startY, textPaint);
            height += bitmap1_2.getHeight();

            //btn row3
            int bum04 = hitLeftIndex + arrowW;
            if (bitmap1_3 != null) {
                // Centres the third row's icon within the width of the first row's icon. For
                // example, widths 48 and 36 give offW = 6. Integer division drops a pixel when the
                // difference is odd.
                int offW = (bitmap2_2.getWidth()-bitmap1_3.getWidth())/2;
                canvas.drawBitmap(bitmap1_3, bum01 + offW, height, paint);
                // bum04 + width + 2*offW equals bum04 plus bitmap2_2's width, so the third label
                // or badge starts at the same x as the first row's, whatever bitmap1_3's width is.
                nextX = bum04 + bitmap1_3.getWidth()+offW*2;
                if (bitmap2_2_ph != null) {
                    canvas.drawBitmap(bitmap2_2_ph, nextX, height, paint);
                    nextX += bitmap2_2_ph.getWidth();
                }
                canvas.drawText(label3, nextX, height + startY, textPaint);
                height += bitmap1_3.getHeight();
            }
            paint.setColor(accentColor);

            // Unlike drawThreeRowIcons, the accent line is drawn whenever a second row exists,
            // even without a third. It runs from the middle of row one to half of bitmap1_1's
            // height above the final bottom.
            canvas.drawLine(arrowW, curY, arrowW, height - bitmap1_1.getHeight() / 2, paint);
        }
        return height + startY;
    }


    // Draws a vertical connector down to cBottom, the first icon (with an optional neighbour)
    // and below it one row of up to five icons. Returns the y below the drawn icons.
    private int drawIconStack(Canvas canvas2, Bitmap icon1, Bitmap icon2, Bitmap icon3, Bitmap icon4, Bitmap icon5, Bitmap icon6, Bitmap icon7, int cCenter, int cTop, int cBottom){
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.WHITE);
        canvas2.drawLine(cCenter, cTop, cCenter, cBottom, paint);

        // Centres icon1 on cCenter: centre 200 with width 48 gives x 176. icon2 then sits directly
        // to its right at 224.
        int x1 = cCenter - icon1.getWidth()/2;
        canvas2.drawBitmap(icon1, x1, cBottom, paint);
        if(icon2 != null) {
            canvas2.drawBitmap(icon2, icon1.getWidth() + x1, cBottom, paint);
        }

        // The row of icon3..icon7 sits one separator below icon1 and stops at the first null, so
        // icons after a null are never drawn. With cBottom 100, icon height 48 and separator 8,
        // the row starts at 156 and 204 is returned. Without icon3, 156 is returned.
        int y1 = icon1.getHeight() + cBottom + separatorHeight;
        if(icon3 != null) {
            canvas2.drawBitmap(icon3, x1, y1, paint);
            x1 += icon3.getWidth();

            if(icon4 != null) {
                canvas2.drawBitmap(icon4, x1, y1, paint);
                x1 += icon4.getWidth();

                if(icon5 != null) {
                    canvas2.drawBitmap(icon5, x1, y1, paint);
                    x1 += icon5.getWidth();

                    if (icon6 != null) {
                        canvas2.drawBitmap(icon6, x1, y1, paint);
                        x1 += icon6.getWidth();

                        if (icon7 != null) {
                            canvas2.drawBitmap(icon7, x1, y1, paint);
                        }
                    }
                }
            }
            y1 += icon3.getHeight();
        }

        return y1;
    }


    /**
     * Draws a connector down to cBottom, icon1 centred under it, and up to two icons to its right.
     * Returns the y one separator below icon1.
     */
    private int drawIconPair(Canvas canvas2, Bitmap icon1, Bitmap icon2, Bitmap icon3, int cCenter, int cTop, int cBottom){
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.WHITE);
        canvas2.drawLine(cCenter, cTop, cCenter, cBottom, paint);

        canvas2.drawBitmap(icon1, cCenter - icon1.getWidth()/2, cBottom, paint);
        // The returned y depends only on icon1, because icon2 and icon3 sit beside icon1 at the
        // same top. icon3 is drawn only when icon2 is present.
        int y1 = cBottom + icon1.getHeight() + separatorHeight;

        if(icon2 != null) {
            int x1 = cCenter + icon1.getWidth()/2;

            canvas2.drawBitmap(icon2, x1, cBottom, paint);

            if(icon3 != null) {
                canvas2.drawBitmap(icon3, x1 + icon1.getWidth(), cBottom, paint);
            }
        }

        return y1;
    }


    // Draws a horizontal line from cLeinit to splitX (or cRigFinit when splitX is 0), an optional
    // vertical line down to splitBottomAccent, and two rows of icons under cLeinit.
    private int drawBranchLines(Canvas canvas2, Bitmap icon1, Bitmap icon2, Bitmap icon3, Bitmap icon4, Bitmap icon5, Bitmap icon6, int cLeinit /*Left*/, int cRigFinit, int cTop, int splitX, int splitBottomAccent){

        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.WHITE);
        // splitX 0 means "no split": the horizontal line then runs to cRigFinit, so a real split
        // at x 0 cannot be expressed. splitBottomAccent 0 likewise means no vertical line.
        canvas2.drawLine(cLeinit, cTop, splitX == 0 ? cRigFinit : splitX, cTop, paint);
        canvas2.drawLine(cLeinit, cTop, cLeinit, separatorHeight + cTop, paint);
        if(splitBottomAccent != 0){
            canvas2.drawLine(splitX == 0 ? cRigFinit : splitX, cTop,
                    splitX == 0 ? cRigFinit : splitX, splitBottomAccent,
                    paint);
        }

        // Icons start two separators below cTop: one for the short drop line, one as a gap. With
        // cTop 300 and separatorHeight 8 they start at 316.
        int y1 = separatorHeight * 2 + cTop;
        int x1 = cLeinit - icon1.getWidth()/2;

        canvas2.drawBitmap(icon1, x1, y1, paint);
        x1 += icon1.getWidth();
        if(icon2 != null){
            canvas2.drawBitmap(icon2, x1, y1, paint);
            if(icon3 != null) {
                canvas2.drawBitmap(icon3, x1 + icon3.getWidth(), y1, paint);
            }
        }

        // The second row starts one separator below the first. The returned y is the top of this
        // row, not its bottom.
        y1 += icon1.getHeight() + separatorHeight;
        x1 = cLeinit - icon1.getWidth()/2;
        if(icon4 != null){
            canvas2.drawBitmap(icon4, x1, y1, paint);
            x1 += icon4.getWidth();
            if(icon5 != null) {
                canvas2.drawBitmap(icon5, x1, y1, paint);
                x1 += icon5.getWidth();
                if(icon6 != null) {
                    canvas2.drawBitmap(icon6, x1, y1, paint);
                    icon6.getWidth();
                }
            }
        }
        return y1;
    }


    /**
     * Draws a connector from cTop to cBottom, then a column of icons under it with optional
     * neighbours and an accent line on the left. Returns the y below the last row drawn.
     */
    private int drawLabeledIcons(Canvas canvas2, Bitmap icon1, Bitmap icon2, Bitmap icon3,
                                  Bitmap icon4, String label, Bitmap icon5, Bitmap icon6, Bitmap icon7,
                                  Bitmap icon8, int textHeight, int cCenter, int cOffset, int cTop, int cBottom,
                                  int[] outRight, int[] outBottom, int bracketLeft, int bracketRight){
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.WHITE);

        // A nonzero cOffset drops the line one separator, jogs sideways by cOffset (or draws the
        // bracket instead), then continues down from the shifted centre. The icons below follow
        // the shifted centre.
        if(cOffset != 0){
            int lineBottom = separatorHeight + cTop;
            canvas2.drawLine(cCenter, cTop, cCenter, lineBottom, paint);
            // The bracket is drawn only when both ends are nonzero; 0 marks an absent end.
            if(bracketLeft != 0 && bracketRight != 0) {
                canvas2.drawLine(bracketLeft, cTop, bracketLeft, lineBottom, paint);
                canvas2.drawLine(bracketRight, cTop, bracketRight, lineBottom, paint);
                canvas2.drawLine(bracketLeft, lineBottom, bracketRight, lineBottom, paint);
            }else{
                canvas2.drawLine(cCenter, lineBottom, cCenter + cOffset, lineBottom, paint);
            }
            cCenter += cOffset;
            canvas2.drawLine(cCenter, lineBottom, cCenter, cBottom, paint);
        } else {
            canvas2.drawLine(cCenter, cTop, cCenter, cBottom, paint);

            if(bracketLeft != 0 && bracketRight != 0) {
                int lineBottom = cTop + separatorHeight;
                canvas2.drawLine(bracketLeft, cTop, bracketLeft, lineBottom, paint);
                canvas2.drawLine(bracketRight, cTop, bracketRight, lineBottom, paint);
                canvas2.drawLine(bracketLeft, lineBottom, bracketRight, lineBottom, paint);
            }
        }

        canvas2.drawBitmap(icon1, cCenter - icon1.getWidth()/2, cBottom, paint);
        if(icon2 != null){
            // icon2 and icon3 are bottom-aligned with icon1: their top is cBottom + icon1 height -
            // icon2 height.
            canvas2.drawBitmap(icon2, icon1.getWidth()/2 + cCenter,
                    icon1.getHeight() - icon2.getHeight() + cBottom,
                    paint);
            if(icon3 != null) {
                canvas2.drawBitmap(icon3, icon1.getWidth()/2 + cCenter + icon2.getWidth(),
                        icon1.getHeight() - icon2.getHeight() + cBottom,
                        paint);
            }
        }

        int y1 = icon1.getHeight() + cBottom;
        if(icon4 != null) {
            canvas2.drawBitmap(icon4, cCenter - icon4.getWidth()/2, y1, paint);
            y1 += icon4.getHeight();
            // The label is drawn only with icon4. Its baseline is the bottom of icon4, and it
            // starts half an icon1 width right of the centre.
            canvas2.drawText(label, 0, label.length(), icon1.getWidth()/2 + cCenter, y1, textPaint);
        }

        // The accent line starts halfway down icon4, beside its middle. Without icon4 it starts at
        // the bottom of icon1.
        int accentTop = y1 - (icon4 == null ? 0 : icon4.getHeight()/2);
        if(outBottom != null && outBottom.length > 0){
            // outBottom gets the y just below icon4 and its label, before the icon5 row. A null or
            // empty array is skipped.
            outBottom[0] = y1;
        }
        if(icon5 != null){
            canvas2.drawBitmap(icon5, cCenter - icon5.getWidth() / 2, y1, paint);
            if(icon6 != null) {
                canvas2.drawBitmap(icon6, icon6.getWidth()/2 + cCenter, y1, paint);
            }
            y1 += icon5.getHeight();
        }

        y1 += separatorHeight;
        if(icon7 != null){
            canvas2.drawBitmap(icon7, cCenter - icon1.getWidth()/2, y1, paint);
            if(icon8 != null){
                canvas2.drawBitmap(icon8, icon1.getWidth()/2 + cCenter,
                        icon7.getHeight() - icon8.getHeight() + y1,
                        paint);
                if(outRight != null && outRight.length > 0){
                    // outRight gets the right edge of icon8. It is written only when both icon7
                    // and icon8 are drawn.
                    outRight[0] = icon1.getWidth()/2 + cCenter + icon8.getWidth();
                }
            }
            y1 += icon7.getHeight();

            // accent line left of the icon column
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(accentColor);
            // The accent line sits half of hitLeftIndex left of the icon column. With centre 300,
            // icon width 48 and hitLeftIndex 16, it runs at x = 300 - 24 - 8 = 268.
            float accentX = cCenter - icon1.getWidth() / 2 - hitLeftIndex/2;
            canvas2.drawLine(accentX, accentTop, accentX, y1, paint);
        }

        return y1;
    }

    /**
     * Returns the widest of the listed labels at the text size from gridCells entry 3, or 0 when
     * there are three or fewer cells. textBounds is reused as scratch and ends up holding the last
     * label's bounds.
     */
    private int measureLabelWidth(){
        if(gridCells.size() <= 3) {
            return 0;
        }else{
            int maxLabelWidth = 0;
            textPaint.setTextSize(gridCells.get(3).getXPos());

            String label = MainActivity.getString("lbl_tap");
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
            if (maxLabelWidth < textBounds.width()) {
                maxLabelWidth = textBounds.width();
            }

            label = MainActivity.getString("lbl_long_tap");
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
            if (maxLabelWidth < textBounds.width()) {
                maxLabelWidth = textBounds.width();
            }

            label = MainActivity.getString("enabled");
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
            if (maxLabelWidth < textBounds.width()) {
                maxLabelWidth = textBounds.width();
            }

            label = MainActivity.getString("include_voice_mail");
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
            if (maxLabelWidth < textBounds.width()) {
                maxLabelWidth = textBounds.width();
            }

            label = MainActivity.getString("lbl_send_as_jpeg");
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
            if (maxLabelWidth < textBounds.width()) {
                maxLabelWidth = textBounds.width();
            }
            label = MainActivity.getString("convert_pdf");
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
            if (maxLabelWidth < textBounds.width()) {
                maxLabelWidth = textBounds.width();
            }
            label = MainActivity.getString("color_color");
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
            if (maxLabelWidth < textBounds.width()) {
                maxLabelWidth = textBounds.width();
            }
            label = MainActivity.getString("color_grayscale");
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
            if (maxLabelWidth < textBounds.width()) {
                maxLabelWidth = textBounds.width();
            }
            label = MainActivity.getString("color_bw");
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
            if (maxLabelWidth < textBounds.width()) {
                maxLabelWidth = textBounds.width();
            }
            label = MainActivity.getString("lbl_searchable_pdf");
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
            if (maxLabelWidth < textBounds.width()) {
                maxLabelWidth = textBounds.width();
            }
            label = MainActivity.getString("lbl_ar_mode");
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
            if (maxLabelWidth < textBounds.width()) {
                maxLabelWidth = textBounds.width();
            }
            label = MainActivity.getString("lbl_wired_remote");
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
            if (maxLabelWidth < textBounds.width()) {
                maxLabelWidth = textBounds.width();
            }

            return maxLabelWidth;
        }
    }

    /**
     * Draws the help panel over (x1,y1)-(x2,y2). It shows connector lines from the on-screen
     * buttons to icons for their tap and long-tap actions, a legend frame, and the close button.
     */
    private void drawSettingsPanel(Canvas canvas2, int voXOffset, int voHeight, int x1, int x2, int y1, int y2) {
        if(hasItems && gridCells.size() < 1){
            return;
        }

        drawRectF.left = x1;
        drawRectF.right = x2;
        drawRectF.top = y1 ;
        drawRectF.bottom = y2;

        // The panel is darkened more (alpha 128 instead of 32) while help is visible.
        paint.setColor(helpVisible ? dimColor : shadowColor);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        canvas2.drawRect(drawRectF, paint);
        paint.setColor(Color.WHITE);
        canvas2.save();

        textPaint.setColor(accentColor);
        textPaint.isFakeBoldText();
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setStrokeWidth(1f);

        // Text size comes from gridCells entry 1, so at least two entries must exist once drawing
        // gets past the early return.
        textPaint.setTextSize(gridCells.get(1).getXPos());
        textPaint.setColor(accentColor);
        textPaint.setFakeBoldText(true);
        String l0 = MainActivity.getString("lbl_long_tap");
        textPaint.getTextBounds(l0, 0, l0.length(), textBounds);
        // The height of the "lbl_long_tap" bounds serves as the line height for every legend row
        // and label.
        int textHeight = textBounds.height();
        int spacing = this.hitLeftIndex;

        checkBoxIcon.getWidth();
        boolean isLandscape = viewWidth > viewHeight;

        int middleSelect = (x1 + x2)/2;

        // A 0 cache is treated as "not measured". If measureLabelWidth returns 0 (three or fewer
        // grid cells), it is measured again on every draw.
        if (cachedLabelWidth == 0){
            cachedLabelWidth = measureLabelWidth();
        }
        int iconSize = tapIcon.getWidth();

        // Legend width is the widest label, plus padding on both sides, plus one icon, capped at
        // the panel width. For example, 300 + 2*16 + 48 = 380, which a 360-wide panel caps to 360.
        int rectWidth = cachedLabelWidth + this.hitLeftIndex * 2 + iconSize;
        rectWidth = Math.min(rectWidth, x2 - x1);

        if(isLandscape){
            if(helpRect.right + rectWidth > x2){
                int spacing1 = this.hitLeftIndex;
            }
        } else {
            int halfWidth = rectWidth / 2;
        }

        // Each button's connector drops a quarter of the button width below y1. A 96-wide button
        // gives 24.
        int autoBottom = y1 + autoRect.width() / 4;
        int[] accentBottom = new int[1];
        int autoCenter = autoRect.left + autoRect.width() / 2;
        // In portrait the connector is shifted left by half the button width; in landscape it goes
        // straight down.
        int autoOffset = -(isLandscape ? 0 : autoRect.width() / 2);
        drawLabeledIcons(canvas2, tapIcon, null, null,
                arIcon2,
                "",
                tapIcon,
                dragHandleIcon,
                longTapIcon,
                checkBoxIcon,
                textHeight,
                autoCenter,
                autoOffset,
                y1,
                autoBottom,
                null,
                accentBottom,
                rotateRect.left + rotateRect.width() / 2,
                submitRect.left + submitRect.width() / 2
        );

        int submitLeft = submitRect.left;
        int submitHalfWidth = submitRect.width() / 2;
        int[] frameMinLeft = new int[1];

        //draw MIC
        int micCenter = micRect.left + micRect.width() / 2;
        int micBottom = y1 + micRect.width() / 4;
        // x3 holds a y coordinate. The MIC stack returns the y below its icons, and the page-mode
        // stack below uses that as its cBottom, so the page-mode icons always start lower than the
        // MIC icons.
        int x3 = drawIconStack(canvas2, tapIcon, leftIcon,
                longTapIcon,
                iconP,
                leftIcon,
                null,
                null,
                micCenter,
                y1,
                micBottom);

        int pageCenter = pageModeRect.left + pageModeRect.width() / 2;
        int pageLeft = pageModeRect.left;

        // pageMode must not be null, since switching on a null enum throws NullPointerException.
        // icon2 beside the tap icon reflects the current mode, and Single shares the Auto layout.
        switch (pageMode) {
            case Left:
                x3 = drawIconStack(canvas2, tapIcon, contactsRightIcon, longTapIcon,
                        descriptionIcon, contactsDoubleIcon, contactsIcon, contactsRightIcon,
                        pageCenter, y1, x3);
                break;
            case Right:
                x3 = drawIconStack(canvas2, tapIcon, descriptionIcon, longTapIcon,
                        descriptionIcon, contactsDoubleIcon, contactsIcon, contactsRightIcon,
                        pageCenter, y1, x3);
                break;
            case Double:
                x3 = drawIconStack(canvas2, tapIcon, contactsIcon, longTapIcon,
                        descriptionIcon, contactsDoubleIcon, contactsIcon, contactsRightIcon,
                        pageCenter, y1, x3);
                break;
            case Single:
            case Auto:
                x3 = drawIconStack(canvas2, tapIcon, contactsDoubleIcon, longTapIcon,
                        descriptionIcon, contactsDoubleIcon, contactsIcon, contactsRightIcon,
                        pageCenter, y1, x3);
                break;
            default:
                break;
        }

        // Top y for the press-option rows: below the page-mode stack, plus one text line and one
        // separator, so the rows clear the stacks above.
        int iH = x3 + (textHeight + this.separatorHeight);

        //draw page num
        int cropCenter = cropBounds.left + cropBounds.width() / 2;
        drawIconPair(canvas2, tapIcon, settingsIcon2, null, cropCenter, y1, y1 + cropBounds.width() / 4);

        int panelLeft = x2 - leftPanelRect.width();
        int branchTop = leftPanelRect.top + checkBoxIcon.getHeight() / 2;
        drawBranchLines(canvas2, tapIcon, checkBoxIcon, null, longTapIcon, settingsIcon2, browseIcon,
                panelLeft, x2, branchTop, 0, 0);
        // The SD-card row is drawn only on API 21 and above.
        if (Build.VERSION.SDK_INT >= 21) {
            branchTop = sdCardBounds.top + checkBoxIcon.getHeight() / 2;
            drawBranchLines(canvas2, tapIcon, checkBoxIcon, null, longTapIcon, settingsIcon2, browseIcon,
                    panelLeft, x2, branchTop, 0, 0);
        }

        int branchLeft = x2 - tapIcon.getWidth() / 2 - checkBoxIcon.getWidth();
        branchTop = emailRect.top + checkBoxIcon.getHeight() / 2;
        drawBranchLines(canvas2, tapIcon, checkBoxIcon, null, longTapIcon, settingsIcon2, null,
                branchLeft, x2, branchTop, 0, 0);

        branchTop = computerRect.top + checkBoxIcon.getHeight() / 2;
        drawBranchLines(canvas2, tapIcon, checkBoxIcon, null, longTapIcon, settingsIcon2, null,
                branchLeft, x2, branchTop, 0, 0);

        branchTop = ubuntuRect.top + checkBoxIcon.getHeight() / 2;
        drawBranchLines(canvas2, tapIcon, checkBoxIcon, null, longTapIcon, settingsIcon2, null,
                branchLeft, x2, branchTop, 0, 0);

        //draw press options
        int pressBottom;
        // With the audio button shown, the press rows use both the page-mode and the audio
        // centres; otherwise they align under the page-mode centre only.
        if(MainActivity.showAudioButton) {
            int pressCenter = pageModeRect.left + pageModeRect.width() / 2;
            int audioCenter = audioRect.left + audioRect.width() / 2;
            if (isDoublePressMode()) {
                pressBottom = drawThreeRowIcons(canvas2, bluetoothIcon, cameraIcon2, pauseIcon,
                        MainActivity.getString("lbl_1x_press"),
                        micIcon2, pressMarkC, MainActivity.getString("lbl_1x_press"),
                        pressThreeIcon, pressMarkB, MainActivity.getString("lbl_1x_press"),
                        pressCenter, audioCenter, textHeight, iH, y1);
            } else {
                pressBottom = drawThreeRowIcons(canvas2, bluetoothIcon, cameraIcon2, pauseIcon,
                        MainActivity.getString("lbl_1x_press"),
                        micIcon2, pauseIcon, MainActivity.getString("lbl_3x_press"),
                        pressThreeIcon, pauseIcon, MainActivity.getString("lbl_2x_press"),
                        pressCenter, audioCenter, textHeight, iH, y1);
            }
        }else {
            int pressCenter = pageModeRect.left + pageModeRect.width() / 2;
            pressBottom = drawThreeRowIconsAligned(canvas2, bluetoothIcon, cameraIcon2, pauseIcon,
                    MainActivity.getString("lbl_1x_press"),
                    micIcon2, pauseIcon, MainActivity.getString("lbl_3x_press"),
                    pressThreeIcon, pauseIcon, MainActivity.getString("lbl_2x_press"),
                    pressCenter, textHeight, iH, y1);
        }

        // legend frame: right of the panel in landscape, below the press options in portrait
        int yy = this.separatorHeight + y1;
        int rPos;
        if(isLandscape) {
            // In landscape the legend ends rectWidth plus two paddings left of panelLeft, and is
            // clamped to frameMinLeft[0]. With panelLeft 900, rectWidth 380 and hitLeftIndex 16,
            // it starts at 488.
            int legendLeft = panelLeft - rectWidth - this.hitLeftIndex * 2;
            rPos = legendLeft < frameMinLeft[0] ? frameMinLeft[0] : legendLeft;
        }else{
            yy = pressBottom;
            // In portrait the legend starts at x 10, just below the press options.
            rPos = 10;
        }

        // The first drawFrame, with height 0, yields the y of the first legend row. Each
        // drawIconLabel returns the next row's y, so call order sets the legend order.
        int iB = drawFrame(canvas2, false, rPos, yy, x2 - rPos, 0);
        iB = drawIconLabel(canvas2, tapIcon, MainActivity.getString("lbl_tap"), rPos + this.hitLeftIndex,
                iconSize, iB, textHeight);
        iB = drawIconLabel(canvas2, longTapIcon, MainActivity.getString("lbl_long_tap"), rPos + this.hitLeftIndex,
                iconSize, iB, textHeight);
        iB = drawIconLabel(canvas2, checkBoxIcon, MainActivity.getString("enabled"), rPos + this.hitLeftIndex,
                iconSize, iB, textHeight);
        iB = drawIconLabel(canvas2, settingsIcon2, MainActivity.getString("settings"), rPos + this.hitLeftIndex,
                iconSize, iB, textHeight);
        iB = drawIconLabel(canvas2, browseIcon, MainActivity.getString("browse"), rPos + this.hitLeftIndex,
                iconSize, iB, textHeight);
        iB = drawIconLabel(canvas2, headsetIcon, MainActivity.getString("lbl_wired_remote"), rPos + this.hitLeftIndex,
                iconSize, iB, textHeight);
        iB = drawIconLabel(canvas2, arIcon2, MainActivity.getString("lbl_ar_mode"), rPos + this.hitLeftIndex,
                iconSize, iB, textHeight);
        iB = drawIconLabel(canvas2, dragHandleIcon, MainActivity.getString("lbl_drag"), rPos + this.hitLeftIndex,
                iconSize, iB, textHeight);
        iB = drawIconLabel(canvas2, whiteBalanceIcon2, MainActivity.getString("lbl_custom_white_balance"), rPos + this.hitLeftIndex,
                iconSize, iB, textHeight);
        iB = drawIconLabel(canvas2, voiceMailIcon, MainActivity.getString("include_voice_mail"), rPos + this.hitLeftIndex,
                iconSize, iB, textHeight);
        iB = drawIconLabel(canvas2, jpegIcon2, MainActivity.getString("lbl_send_as_jpeg"), rPos + this.hitLeftIndex,
                iconSize, iB, textHeight);
        iB = drawIconLabel(canvas2, pdfIcon2, MainActivity.getString("convert_pdf"), rPos + this.hitLeftIndex,
                iconSize, iB, textHeight);
        iB = drawIconLabel(canvas2, colorIcon, MainActivity.getString("color_color"), rPos + this.hitLeftIndex,
                iconSize, iB, textHeight);
        iB = drawIconLabel(canvas2, gradientIcon2, MainActivity.getString("color_grayscale"), rPos + this.hitLeftIndex,
                iconSize, iB, textHeight);
        iB = drawIconLabel(canvas2, bwIcon, MainActivity.getString("color_bw"), rPos + this.hitLeftIndex,
                iconSize, iB, textHeight);
        iB = drawIconLabel(canvas2, colorLensTextIcon, MainActivity.getString("color_image_text"), rPos + this.hitLeftIndex,
                iconSize, iB, textHeight);
        // The OCR row joins two strings with the middle dot, the same character as separator. One
        // separator is added below it as the frame's bottom margin.
        int voDim = drawIconLabel(canvas2, ocrIcon,
                String.format("%s%s%s", MainActivity.getString("ocr"), "\u00b7", MainActivity.getString("lbl_searchable_pdf")),
                rPos + this.hitLeftIndex, iconSize, iB, textHeight) + this.separatorHeight;
        int gap = this.separatorHeight;

        //DRAW frame around all
        drawFrame(canvas2, true, rPos, yy, rectWidth, voDim - yy);

        if(!isLandscape) {
            int speakerRight = speakerRect.left + speakerRect.width()/2;
            // Portrait only: the speaker branch sits three tap-icon heights above the panel
            // bottom, with a vertical line from the speaker centre down to y2.
            int speakerTop = y2 - tapIcon.getHeight()*3;
            int right = speakerRect.right;
            int right1 = speakerRect.right;

            drawBranchLines(canvas2, tapIcon, checkBoxIcon,
                    null,
                    longTapIcon,
                    settingsIcon2,
                    null,
                    right,
                    right1,
                    speakerTop,
                    speakerRight,
                    y2);
        }
        // Drawn last so the close button lies on top of everything else in the panel.
        drawCloseButton(canvas2, x2, y1);
    }


    /**
     * Right-aligns the close icon at x with its top at y, and records its touch area. The bitmap
     * is decoded on the first call and reused afterwards.
     */
    private int drawCloseButton(Canvas canvas2, int x, int y){
        if(cameraBitmap == null){
            cameraBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_close_white_18dp);
        }

        int bitmapSize = cameraBitmap.getWidth();
        int bitmapHeightON = cameraBitmap.getHeight();

        x = x - cameraBitmap.getWidth();
        drawMatrix.reset();
        drawMatrix.postTranslate(x,y);
        canvas2.drawBitmap(cameraBitmap, drawMatrix, paint);

        // touch area of the close button is twice the bitmap size
        closeRect.top = y;
        closeRect.left = x;
        closeRect.right = closeRect.left + (bitmapSize * 2);
        closeRect.bottom = closeRect.top + (bitmapHeightON * 2);

        return closeRect.right;
    }


    /**
     * Tests two cells of 2*size square lying fully outside the rect: one above-left of the
     * top-left corner, one above-right of the top-right corner. With left 100, top 200 and size
     * 20, the UL cell is x 60..100, y 160..200. UL is checked first, so it wins where the cells
     * overlap.
     */
    private CornerType hitCornerType(Rect rect, int size, int x, int y){
        Rect cropCell = new Rect();
        int cellSize = size * 2;
        cropCell.left = rect.left - cellSize;
        cropCell.top = rect.top - cellSize;
        cropCell.right = cropCell.left + cellSize;
        cropCell.bottom = cropCell.top + cellSize;

        float fx = x;
        float fy = y;
        if (isInRectWithMargin(cropCell, fx, fy, false)) {
            return CornerType.UL;
        }
        cropCell.left = rect.right;
        cropCell.top = rect.top - cellSize;
        cropCell.right = cropCell.left + cellSize;
        cropCell.bottom = cropCell.top + cellSize;

        if (isInRectWithMargin(cropCell, fx, fy, false)) {
            return CornerType.UR;
        }
        return CornerType.None;
    }


    // Centered red box with the required and free disk space
    private void drawStorageWarning(Canvas canvas) {
        int save = canvas.save();
        TextPaint warningPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        warningPaint.setStrokeWidth(1);
        warningPaint.setColor(Color.BLACK);
        warningPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Requires gridCells to hold at least three labels: index 1 supplies the text size and
        // index 2 the heading line.
        warningPaint.setTextSize(gridCells.get(1).getXPos());
        OverlayLabel label = gridCells.get(2);
        double requiredMb = Preview.requiredSpaceMb;
        double freeMb = Preview.freeSpaceMb;
        String lineSeparator = System.getProperty("line.separator");
        String message = String.format("%s%s%s %d %s%s%s %d %s", label.getLabel(), lineSeparator,
                MainActivity.getString("disk_space_required"), Integer.valueOf((int) requiredMb),
                MainActivity.getString("disk_space_mb"), lineSeparator,
                MainActivity.getString("disk_space_free"), Integer.valueOf((int) freeMb),
                MainActivity.getString("disk_space_mb"));
        StaticLayout layout = new StaticLayout(message, warningPaint, viewWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        int height = layout.getHeight();
        paint.setColor(Color.argb(128, 255, 0, 0));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The red band is centred vertically. A 200 px layout in a 1920 px view spans 860 to 1060,
        // and the translate below places the text inside it. restoreToCount undoes that translate.
        canvas.drawRect(0, (viewHeight - height) / 2, viewWidth, (viewHeight + height) / 2, paint);
        paint.setColor(Color.BLACK);
        canvas.translate(0, (viewHeight - height) / 2);
        paint.setTextAlign(Paint.Align.CENTER);
        layout.draw(canvas);
        canvas.restoreToCount(save);
    }

    private void updateMargins(){
        verticalPadding = dpToPixels(defaultMargin);
        fitHeightOffset = dpToPixels(4);
        hitLeftIndex = dpToPixels(4);
    }

    public boolean isPreviewActive(){return MainActivity.layoutFlipped || helpVisible;}

    public void setOffset(double x, double y){
        boolean redraw=false;
        // The new value is compared with the last stored one, not the last received one. A slow
        // drift is therefore redrawn once it totals more than 0.009: from 0.5, a value of 0.505 is
        // ignored but 0.51 is stored and redrawn.
        if(Math.abs(offsetX2-x)>offsetThreshold) {
            offsetX2 = (float)x;
            redraw=true;
        }
        if(Math.abs(offsetY2-y)>offsetThreshold) {
            offsetY2 = (float)y;
            redraw=true;
        }
        if(redraw)
            invalidate();
    }

    @Override
    protected  void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {

            viewWidth = canvas.getWidth();
            viewHeight  = canvas.getHeight();
            // Margins are computed once, on the first draw, while verticalPadding is still 0.
            if(verticalPadding ==0)
                updateMargins();
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(helpVisible ? dimColor:shadowColor);// shadow
            paint.setStrokeWidth(strokeWidth);
            boolean showWarning = Preview.lowDiskSpace;
            // Without a running camera only the overlay and the disk warning are drawn. The
            // toolbars, crop frame and overlayDrawn flag are skipped.
            if(!Preview.isRunning()) {
                drawOverlay(canvas);
                if(showWarning)
                    drawStorageWarning(canvas);
                return;
            }
            drawTopBar(canvas);
            if (!busy)
                drawBottomBar(canvas);

            paint.setColor(Color.WHITE);
            int verticalPos = hitLeftIndex;
            // Main row: at the top when the layout is flipped, else at the bottom
            int maxY = (isPreviewActive() ? 0 : viewHeight - verticalPadding);
            Math.min(viewWidth, viewHeight);
            int buttonSize = getToolbarHeight();
            int leftA1 = drawSettingsIcon(canvas, hitLeftIndex, maxY, buttonSize) + verticalPos;
            leftA1 = drawPageModeIcon(canvas, leftA1, maxY, buttonSize) + verticalPos;
            leftA1 = drawRotateIcon(canvas, leftA1, maxY, buttonSize);
            // The eighth slot is for the AR, timer or mic group drawn below. It is needed whenever
            // any of AR, submit-hidden, help or timer is on.
            int buttonCount = !MainActivity.SHOW_AR_BUTTON && !MainActivity.submitHidden && !helpVisible && !MainActivity.SHOW_TIMER_BUTTON ? 7 : 8;

            // gapSize spreads what is left of the shorter side across the two gaps. With side
            // 1080, inset 12, seven 120 px buttons and spacing 12, it gives (1080 - 24 - 840 - 36)
            // / 2 = 90. Without settingsIcon it keeps its previous value.
            if (settingsIcon != null)
                gapSize = (Math.min(viewWidth,viewHeight) - hitLeftIndex * 2 - buttonCount * buttonSize - verticalPos * 3)
                        / 2;
            int leftA2 = leftA1 + gapSize;
            if (MainActivity.SHOW_AR_BUTTON || MainActivity.SHOW_TIMER_BUTTON || MainActivity.submitHidden || helpVisible) {
                if ((MainActivity.SHOW_AR_BUTTON || helpVisible)&& !MainActivity.submitHidden) {
                    drawArButton(canvas, leftA2, maxY, 0, verticalPadding, buttonSize);
                }
                if (MainActivity.SHOW_TIMER_BUTTON && !helpVisible) {
                    drawTimer(canvas, leftA2, maxY, 0, verticalPadding, buttonSize);
                }
                leftA2 = drawMic(canvas, leftA2, maxY, 0, verticalPadding, buttonSize) + verticalPos;
            }
            int helpLeft = buttonSize * 3 + leftA2 + verticalPos * 2 + gapSize;
            int leftA3 = drawCameraRow(canvas, leftA2, maxY, maxY, maxY + verticalPadding, buttonSize) + verticalPos;
            leftA3 = drawMicRow(canvas, leftA3, maxY, maxY, maxY + verticalPadding, buttonSize) + verticalPos;
            drawShareIcons(canvas, leftA3, maxY, maxY, maxY + verticalPadding, buttonSize);
            drawHelpButton(canvas, helpLeft, maxY, 0, verticalPadding, buttonSize);
            // ************************** Top Bar ***********************************
            int lowRowY = (isPreviewActive() ? viewHeight - verticalPadding : 0);
            int lowRowYBottom = (isPreviewActive() ? viewHeight : verticalPadding);
            int leftA4 = drawBackButton(canvas, hitLeftIndex, lowRowY, buttonSize) + verticalPos;
            leftA4 = drawDeleteButton(canvas, leftA4, lowRowY, buttonSize);
            leftA4 = drawStatusIcons(canvas, leftA4, lowRowY, buttonSize) + verticalPos;
            leftA4 = drawWarningIcon(canvas, leftA4, lowRowY, buttonSize) + verticalPos;
            drawWhiteBalance(canvas, leftA4, lowRowY, lowRowY, lowRowYBottom, buttonSize);
            drawDownloadButton(canvas, leftA4, lowRowY, lowRowY, lowRowYBottom, buttonSize);
            drawVolume(canvas, downloadRect.right + verticalPos, lowRowY, buttonSize);
            int rightA = drawStatusBadge(canvas, viewWidth, lowRowY, lowRowY, lowRowYBottom, buttonSize) - verticalPos;
            rightA = drawPreviewButton(canvas, rightA, lowRowY) - verticalPos;
            drawPhotoIcon(canvas, rightA, lowRowY, lowRowY, lowRowYBottom);
            drawToolbarButtons(canvas);
            // cropFrameSize is the smallest allowed crop side, a fifth of the shorter view side;
            // 1080 gives 216. It is set once, while the handle and crosshair sizes follow the
            // current canvas on every draw. 1080 gives handles of 36 and a crosshair of 154 with a
            // 51 dot.
            if (cropFrameSize == 0)
                cropFrameSize = Math.min(viewWidth,viewHeight) / 5;
            crosshairRadius = Math.min(viewWidth,viewHeight) / 7;
            crosshairDotRadius = crosshairRadius / 3;
            handleSize = Math.min(viewWidth,viewHeight) / 30;

            // A zero bottom or right means the rect was never laid out, so it is placed before
            // handles and strokes read it.
            if (cropRect.bottom == 0 || cropRect.right == 0)
                resetCropRect();

            if (isFocusLocked || isCropCornerMode)
                drawTextSelection(canvas, cropFrameSize, focusX, focusY);
            drawCropFrame(canvas, viewWidth, viewHeight);

            if (pageText != null && hasItems && gridCells.size() > 0 && !showWarning) {
                int x = canvas.save();
                boolean oldBoldText = borderPaint.isFakeBoldText();
                textPaint.setStrokeWidth(1);
                textPaint.setColor(Color.BLACK);
                textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                textPaint.setTextSize(gridCells.get(1).getXPos());
                borderPaint.setFakeBoldText(true);
                borderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                textPaint.getTextBounds(pageText, 0, pageText.length(), textBounds);
                // The black box runs from one text height plus 10 px above the vertical centre to
                // one text height below it, with 10 px of horizontal padding.
                int left=(viewWidth - textBounds.width()) / 2, top=viewHeight/2,
                padding=10 ;
                buttonBounds.left = left - padding;
                buttonBounds.right = left + textBounds.width() + padding;
                buttonBounds.top = top - textBounds.height() - padding;
                buttonBounds.bottom = buttonBounds.top + textBounds.height() * 2 + padding;
                canvas.drawRect(buttonBounds, textPaint);
                textPaint.setColor(Color.WHITE);
                textPaint.setTextAlign(Paint.Align.CENTER);
                top = (int) (viewHeight / 2 - (paint.descent() + paint.ascent()) / 2f);
                canvas.drawText(pageText, viewWidth / 2, top, textPaint);
                borderPaint.setFakeBoldText(oldBoldText);
                canvas.restoreToCount(x);
            }

            if(showWarning && gridCells.size()>2)
                drawStorageWarning(canvas);
            else if (!isInFocus())
                gridCells.size();

            int flags = drawFlags & 0x1000;

            // Crop Rect Strokes
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(activeColor);
            paint.setStrokeWidth(strokeWidth);
            // The strokes are drawn only while dirty is set; resetTouchState clears it. Auto mode
            // draws the detected quadrilateral, and only once corner points have been enabled.
            if (dirty) {
                int left=cropRect.left, top=cropRect.top, width=cropRect.width(), height = cropRect.height();
                if (isAutoPageMode()){
                    if (autoCropEnabled) {
                        canvas.drawLine(cornerPoints[0] , cornerPoints[1], cornerPoints[2] , cornerPoints[3], paint);
                        canvas.drawLine(cornerPoints[2] , cornerPoints[3], cornerPoints[4] , cornerPoints[5], paint);
                        canvas.drawLine(cornerPoints[4] , cornerPoints[5], cornerPoints[6] , cornerPoints[7], paint);
                        canvas.drawLine(cornerPoints[6] , cornerPoints[7], cornerPoints[0] , cornerPoints[1], paint);
                    }
                }
                else if (pageMode == PageModeType.Single) {
                    canvas.drawLine(left, top, left + width, top, paint);
                    canvas.drawLine(left + width, top, left + width, top + height, paint);
                    canvas.drawLine(left + width, top + height, left, top + height, paint);
                    canvas.drawLine(left, top + height, left, top, paint);
                } else if (pageMode == PageModeType.Left) {
                    canvas.drawLine(left, top, cropMidRect.left, top, paint);
                    // vertical
                    canvas.drawLine(cropMidRect.left, top, cropMidRect.left, top + height, paint);
                    canvas.drawLine(left, top + height, cropMidRect.left, top + height, paint);
                    canvas.drawLine(left, top + height, left, top, paint);
                } else if (pageMode == PageModeType.Right) {
                    canvas.drawLine(cropMidRect.right, top, left + width, top, paint);
                    canvas.drawLine(left + width, top, left + width, top + height, paint);
                    canvas.drawLine(cropMidRect.right, top + height, left + width, top + height, paint);
                    canvas.drawLine(cropMidRect.right, top + height, cropMidRect.right, top, paint);
                } else {
                    // ********************* Left Page *********************
                    // top
                    canvas.drawLine(left, top, cropMidRect.left, top, paint);
                    // vertical
                    canvas.drawLine(cropMidRect.left, top, cropMidRect.left, top + height, paint);
                    canvas.drawLine(left, top + height, cropMidRect.left, top + height, paint);
                    canvas.drawLine(left, top + height, left, top, paint);
                    // ********************* Right Page *********************
                    // top
                    canvas.drawLine(cropMidRect.right, top, left + width, top, paint);
                    // vertical
                    canvas.drawLine(left + width, top, left + width, top + height, paint);
                    canvas.drawLine(cropMidRect.right, top + height, left + width, top + height, paint);
                    canvas.drawLine(cropMidRect.right, top + height, cropMidRect.right, top, paint);
                }
            }

            if (MainActivity.SHOW_BULLSEYE && !isAutoPageMode()) {
                drawCrosshair(canvas);
            }

            if(helpVisible){
                int rightX = getPanelLeft(viewWidth);
                drawSettingsPanel(canvas, viewWidth, viewHeight, hitLeftIndex, rightX - hitLeftIndex, verticalPadding + fitHeightOffset * 2, viewHeight - verticalPadding - fitHeightOffset * 2);
            }

            // Set only after a full camera-mode draw reaches this point.
            if (!MainActivity.overlayDrawn)
                MainActivity.overlayDrawn= true;
        }
        catch(Exception e){ e.printStackTrace(); }
    }

    private int getPanelLeft(int valueRight){
        // Priority runs from the accounts or help panel, to email, to computer. With none visible
        // the caller's right edge is returned unchanged.
        if(accountsPanelVisible || helpVisible)
            return leftPanelRect.left;
        else if(emailPanelVisible) return emailRect.left;
        else if(computerPanelVisible) return computerRect.left;
        return valueRight;
    }

    public void resetTouchState(){
        clampToBounds = false;
        movingHandle = false;
        movingMid = false;
        scaling = 1f;
        selectionVisible = false;
        // A focus of -1 means no focus point. Stopping auto capture and clearing dirty hides the
        // crop strokes until the next edit.
        focusX = -1;
        focusY = -1;
        this.selectionVisible = selectionVisible;
        if(autoCaptureActive)
            stopTimer();
        touchDistance = -1;
        needsReset = false;
        dirty = false;
        stateReset = true;
    }

    private void resetCropRect() {
        // With verticalPadding 144 on a 1080 x 1920 view, left is 72, top is 216 and bottom is
        // 1704, so the rect is centred vertically. viewWidth - (viewWidth - maxWidth) equals
        // maxWidth, so right is maxWidth - 72; the default maxWidth 1008 gives 936.
        cropRect.left = verticalPadding / 2;
        cropRect.top = verticalPadding * 3 / 2;
        int maxWidth = hideSend ? emailRect.left : (viewWidth - verticalPadding / 2);
        // A maxWidth below verticalPadding means the chosen panel edge is unusable. The accounts
        // panel edge is tried first, then the computer panel.
        if (maxWidth < verticalPadding)
            if (leftPanelRect.left > verticalPadding)
                maxWidth = leftPanelRect.left;
            else if (computerRect.left > verticalPadding)
                maxWidth = computerRect.left;
        if (maxWidth > verticalPadding)
            cropRect.right = viewWidth - (viewWidth - maxWidth) - verticalPadding / 2;
        else
            cropRect.right = viewWidth - verticalPadding / 2;
        cropRect.bottom = viewHeight - cropRect.top;
    }

    private boolean isCropLocked(){
        return cropLocked;
    }

    private static boolean isAutoLocked() { return autoLocked; }

    private void drawCropFrame(Canvas canvas, int width, int height) {
        // Update Rect
        float scaledWidth = cropRect.width() * cropScale, scaledHeight = cropRect.height() * cropScale;
        float insetX = (cropRect.width() - scaledWidth) / 2f, insetY = (cropRect.height() - scaledHeight) / 2f;
        cropRect.left = (int) (cropRect.left + insetX);
        cropRect.right = (int) (cropRect.right - insetX);
        cropRect.top = (int) (cropRect.top + insetY);
        cropRect.bottom = (int) (cropRect.bottom - insetY);
        if (isCropLocked() == isFirstGreater(width, height) && !isAutoLocked()) {
            cropScale = 1;
            paint.setStrokeWidth(cropStrokeWidth);
            if (clampToBounds) {
                if (cropRect.left < edgeInset)
                    cropRect.left = edgeInset;
                if (cropRect.top < edgeInset)
                    cropRect.top = edgeInset;
                if (cropRect.right > width - edgeInset)
                    cropRect.right = width - edgeInset;
                if (cropRect.bottom > height - edgeInset)
                    cropRect.bottom = height - edgeInset;
                // Enforces the minimum size. A 60 px wide rect with cropFrameSize 100 gets right =
                // left + 100. If that passes the inset edge by 30 px, both sides move left by 30
                // so the width stays 100.
                if (cropRect.width() < cropFrameSize) {
                    cropRect.right = cropRect.left + cropFrameSize;
                    if (cropRect.right > width - edgeInset) {
                        float offset = Math.abs(cropRect.right - (width - edgeInset));
                        cropRect.left -= offset;
                        cropRect.right -= offset;
                    }
                }
                if (cropRect.height() < cropFrameSize) {
                    cropRect.bottom = cropRect.top + cropFrameSize;
                    if (cropRect.bottom > height - edgeInset) {
                        float offset = Math.abs(cropRect.bottom - (height - edgeInset));
                        cropRect.top -= offset;
                        cropRect.bottom -= offset;
                    }
                }

                updateHandles();
            } else {
                if (!cropInitialized) {
                    resetCropRect();
                }
                updateHandles();
            }
            // Handles are already updated, so touch hit-testing stays current even while the
            // settings panel hides the image and overlay.
            if(helpVisible) return;

            if(isAutoPageMode())
                drawPreviewImage(canvas, width, height);
            else drawCropOverlay(canvas,width, height, cropRect);
        }
    }

    private void updateHandles() {
        // Top Left
        handleRectTL.left = cropRect.left;
        handleRectTL.top = cropRect.top;
        handleRectTL.right = handleRectTL.left + handleSize;
        handleRectTL.bottom = handleRectTL.top + handleSize;
        // Top middle
        handleRectT.left = cropRect.left + (cropRect.width() - handleSize) / 2;
        handleRectT.top = cropRect.top;
        handleRectT.right = handleRectT.left + handleSize;
        handleRectT.bottom = handleRectT.top + handleSize;
        // Left middle
        handleRectL.left = cropRect.left;
        handleRectL.top = cropRect.top + (cropRect.height() - handleSize) / 2;
        handleRectL.right = handleRectL.left + handleSize;
        handleRectL.bottom = handleRectL.top + handleSize;
        // TopRight
        handleRectTR.right = cropRect.right;
        handleRectTR.top = cropRect.top;
        handleRectTR.left = handleRectTR.right - handleSize;
        handleRectTR.bottom = handleRectTR.top + handleSize;
        // R
        handleRectR.right = cropRect.right;
        handleRectR.top = cropRect.top + (cropRect.height() - handleSize) / 2;
        handleRectR.left = handleRectR.right - handleSize;
        handleRectR.bottom = handleRectR.top + handleSize;
        // Bottom Left
        handleRectBL.left = cropRect.left;
        handleRectBL.top = cropRect.bottom - handleSize;
        handleRectBL.right = handleRectTL.left + handleSize;
        handleRectBL.bottom = handleRectBL.top + handleSize;

        // B
        handleRectB.left = cropRect.left + (cropRect.width() - handleSize) / 2;
        handleRectB.top = cropRect.bottom - handleSize;
        handleRectB.right = handleRectB.left + handleSize;
        handleRectB.bottom = handleRectB.top + handleSize;
        // Bottom Right
        handleRectBR.right = cropRect.right;
        handleRectBR.top = cropRect.bottom - handleSize;
        handleRectBR.left = handleRectBR.right - handleSize;
        handleRectBR.bottom = handleRectBR.top + handleSize;

        // Gap between the two pages
        cropMidRect.left = cropRect.left + (cropRect.width() - cropMidWidth) / 2;
        cropMidRect.right = cropMidRect.left + cropMidWidth;
        cropMidRect.top = handleRectT.top;
        cropMidRect.bottom = handleRectB.bottom;

        // Middle
        midHandleLeft.left = cropMidRect.left - handleSize;
        midHandleLeft.right = midHandleLeft.left + handleSize;
        midHandleLeft.top = cropMidRect.top + (cropMidRect.height() - handleSize) / 2f;
        midHandleLeft.bottom = midHandleLeft.top + handleSize;

        // R
        midHandleRight.left = cropMidRect.right;
        midHandleRight.right = midHandleRight.left + handleSize;
        midHandleRight.top = midHandleLeft.top;
        midHandleRight.bottom = midHandleLeft.bottom;
    }

    public boolean isAutoPageMode(){
        return pageMode == PageModeType.Auto;
    }

    public void setCropAutoModeOn(boolean autoOn){
        // Turning auto off moves only Auto to Single; any other page mode is left as it is.
        if(autoOn) pageMode = PageModeType.Auto;
        else if(isAutoPageMode())
            setPageMode(PageModeType.Single);
    }

    public void setPreviewBitmap(Bitmap bitmap, int rotation){
        synchronized (bitmapLock) {
            try {
                // The old copy is recycled under bitmapLock so drawPreviewImage never draws a
                // bitmap while it is being freed here.
                if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                    cachedBitmap.recycle();
                    cachedBitmap = null;
                }
                if (bitmap != null && !bitmap.isRecycled()) {
                    // keep a half-size copy for the preview
                    cachedBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, false);
                    previewRotation = rotation;
                }
                postInvalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void setCornerPoints(float[] corners, boolean autoPage){
        synchronized (cornerLock){
            autoCropEnabled = autoPage;
            if(autoCropEnabled)
                System.arraycopy(corners, 0, cornerPoints, 0, corners.length);
        }
    }

    private void drawPreviewImage(Canvas canvas, int width, int height) {
        if(cachedBitmap==null || cachedBitmap.isRecycled()){
            paint.setARGB(alphaValue, 0, 187,255);// light blue
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth*2);
            canvas.drawLine(cornerPoints[0] , cornerPoints[1], cornerPoints[2] , cornerPoints[3], paint);
            canvas.drawLine(cornerPoints[2] , cornerPoints[3], cornerPoints[4] , cornerPoints[5], paint);
            canvas.drawLine(cornerPoints[4] , cornerPoints[5], cornerPoints[6] , cornerPoints[7], paint);
            canvas.drawLine(cornerPoints[6] , cornerPoints[7], cornerPoints[0] , cornerPoints[1], paint);
            return;
        }

        synchronized (bitmapLock) {
            // Checked again under the lock because setPreviewBitmap may recycle the bitmap between
            // the unlocked check above and this point.
            if (cachedBitmap==null || cachedBitmap.isRecycled())
                return;

            drawMatrix.reset();
            int halfWidth=cachedBitmap.getWidth()/2, halfHeight=cachedBitmap.getHeight()/2;
            // Rotation codes map to degrees as 0 to 90, 1 to none, 2 to 270 and 3 to 180. For the
            // quarter turns the pivot takes height and width in swapped order.
            switch (previewRotation){
                case 3:
                    drawMatrix.postRotate(180, halfWidth, halfHeight);
                    break;
                case 2:
                    drawMatrix.postRotate(270, halfHeight, halfWidth);
                    break;
                case 1:
                    drawMatrix.postRotate(0, halfWidth, halfHeight);
                    break;
                case 0:
                    drawMatrix.postRotate(90, halfHeight, halfWidth);
                    break;
            }
            // Shifts the image down by one toolbar height so it starts below the top bar.
            drawMatrix.postTranslate(0, getToolbarHeight());

            canvas.drawBitmap(cachedBitmap, drawMatrix, paint);
            paint.setARGB(alphaValue, 0, 187,255);// light blue
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth*2);
            canvas.drawLine(cornerPoints[0] , cornerPoints[1], cornerPoints[2] , cornerPoints[3], paint);
            canvas.drawLine(cornerPoints[2] , cornerPoints[3], cornerPoints[4] , cornerPoints[5], paint);
            canvas.drawLine(cornerPoints[4] , cornerPoints[5], cornerPoints[6] , cornerPoints[7], paint);
            canvas.drawLine(cornerPoints[6] , cornerPoints[7], cornerPoints[0] , cornerPoints[1], paint);
        }
    }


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
        return ScanState.useDoubleTap;
    }


    private boolean isCameraActive() {
        return MainActivity.isCameraActive();
    }


    private void notifyCameraCallback() {
        if (cameraCallback != null) {
            cameraCallback.notifyCamera();
        }
    }


    public void setCameraCallback(ICameraCallback callback) {
        cameraCallback = callback;
    }


    public void setPreviewDestinationCallback(IPreviewDestinationCallback cameraController) {
        this.cameraController = cameraController;
    }


    public IPreviewDestinationCallback getPreviewDestinationCallback() {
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


    private boolean isEditBusy() {
        // If any of these six flags is set, the color, capture, crop, selection and merge actions
        // are blocked.
        return annotateMode || cropActive2 || busy2 || eraseMode || autoCropPending || cropEditMode;
    }


    private void applyColorDefault(int index) {
        if (!isEditBusy()) {
            ScanState.setPreviewColorMode(ColorModeType.Color);
            cameraController.showOriginal(pageIndex, getPreviewWidth(), getPreviewHeight());
            vibrateOnZero(3);
        }
    }


    private void applyColorPlus(int index) {
        if (!isEditBusy()) {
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
                cameraController.onPreviewGetColorMode(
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
        if (!isEditBusy()) {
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
                cameraController.onPreviewGetColorMode(pageIndex, getPreviewWidth(), getPreviewHeight(), previewBitmap, ColorModeType.ColorText, ScanState.getEnhanceFraction(), noSelection);
                ScanState.setPreviewColorMode(ColorModeType.ColorText);
                vibrateOnZero(3);
            }
        }
    }


    private void applyWhiteBalance(int index) {
        if (!isEditBusy()) {
            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                if (ScanState.getPreviewColorMode() == ColorModeType.Color) {
                    if (previewBitmap != null && !previewBitmap.isRecycled()) {
                        previewBitmap.recycle();
                    }
                    previewBitmap = null;
                    previewBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), false);
                }
                cameraController.onPreviewGetColorMode(pageIndex, getPreviewWidth(), getPreviewHeight(), previewBitmap, ColorModeType.ColorWhiteBalance, ScanState.getEnhanceFraction(), noSelection);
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
        if (!isEditBusy()) {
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
                cameraController.onPreviewGetColorMode(pageIndex, getPreviewWidth(), getPreviewHeight(), previewBitmap, ColorModeType.GrayScale, ScanState.getEnhanceFraction(), noSelection);
                ScanState.setPreviewColorMode(ColorModeType.GrayScale);
                vibrateOnZero(3);
            }
        }
    }


    private void applyBlackWhite(int index) {
        if (!isEditBusy()) {
            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                if (ScanState.getPreviewColorMode() == ColorModeType.Color) {
                    if (previewBitmap != null && !previewBitmap.isRecycled()) {
                        previewBitmap.recycle();
                    }
                    previewBitmap = null;
                    previewBitmap = sourceBitmap.copy(sourceBitmap.getConfig(), false);
                }
                cameraController.onPreviewGetColorMode(pageIndex, getPreviewWidth(), getPreviewHeight(), previewBitmap, ColorModeType.BW, ScanState.getEnhanceFraction(), noSelection);
                ScanState.setPreviewColorMode(ColorModeType.BW);
                vibrateOnZero(3);
            }
        }
    }


    private void requestCapture(int index) {
        if (!isEditBusy()) {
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
            cameraController.onPreviewSelectPenWidth(pageIndex, MainActivity.penWidth.ordinal(), MainActivity.penColor);
            vibrateOnZero(3);
        }
    }


    private void editActiveText() {
        if (cameraController != null) {
            cameraController.onPreviewTypingStarted(getText());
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
        if ( ! isEditBusy()) {
            annotateMode = !annotateMode;
            if (cameraController != null) {
                if (annotateMode) {
                    cameraController.onPreviewEditingStarted();
                    vibrateOnZero(3);
                }
            }
            invalidate();
        }
    }


    private void applyAutoMode() {
        if ( ! isEditBusy()) {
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
        if ( ! isEditBusy()) {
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
        if (! isEditBusy() && pendingCount>1 && cameraController!=null
                && cameraController.onPreviewRearrangingStarted(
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
                if (t.isAnyCornerOutside(dx, dy, limits) && !t.hasCornerOutside(limits)) {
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
            arrows.add(new DrawArrow(MainActivity.penWidth, MainActivity.penColor, previewMode, getWidth() / 2, getHeight() / 2, arrowLength, arrowWidth, rotation, PreviewOverlay.handleSize3));
        } else {
            active.rotation=rotation;
            active.previewMode=previewMode;
        }
        invalidate();
    }


    /**
     * Does nothing when no arrow is active.
     */
    public void setActiveArrowOptions(int direction, boolean filled) {
        DrawArrow tb = getActiveArrow();
        if (tb != null) {
            tb.direction = direction;
            tb.filled = filled;
            invalidate();
        }
    }


    /**
     * While an arrow is in progress, the active arrow is cached in arrow. Ending it drops the
     * reference.
     */
    public void setArrowInProgress(boolean b) {
        arrowInProgress = b;
        if (arrowInProgress) {
            arrow = getActiveArrow();
        } else {
            arrow = null;
        }
        invalidate();
    }


    /**
     * Runs only when not busy2, in annotate mode and with a controller.
     */
    private void commitArrow() {
        if (!busy2 && annotateMode && cameraController != null) {
            DrawArrow activeArrow = getActiveArrow();
            cameraController.addArrow(activeArrow);
            vibrateOnZero(3);
            invalidate();
        }
    }


    /**
     * Only the first selected arrow is changed.
     */
    public void setPenWidthTypeArrow(PenWidthType t) {
        if (hasActiveArrow()) {
            for (DrawArrow sa : arrows) {
                if (sa.visible) {
                    sa.penWidthType = t;
                    invalidate();
                    return;
                }
            }
        }
    }


    /**
     * A selected text box takes precedence over a selected arrow, and only the first selected item
     * gets the colour.
     */
    public void setColorArrowOrText(int c) {
        if (hasActiveText()) {
            for (TextBox tb : textBoxes) {
                if (tb.visible) {
                    tb.color = tb.originY = c;
                    invalidate();
                    return;
                }
            }
        } else if (hasActiveArrow()) {
            for (DrawArrow sa : arrows) {
                if (sa.visible) {
                    sa.lineColor = c;
                    invalidate();
                    return;
                }
            }
        }
    }


    /**
     * Renders a square status badge, verticalPadding pixels on each side. Enabled destinations are
     * stacked in a left column, the cloud icon sits top right, the photo icon bottom right and the
     * send icon top centre. Any exception returns null. That includes verticalPadding of 0, since
     * Bitmap.createBitmap rejects a zero size.
     */
    public Bitmap getDestinationStatusIcon() {
        try {
            final Bitmap bm = Bitmap.createBitmap(verticalPadding, verticalPadding, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            if (photoIcon == null) {
                photoIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_perm_media_white_24dp);
            }
            if (sendIcon == null) {
                sendIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_send_white_12dp);
            }
            if (phoneIcon == null) {
                phoneIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_phone_android_white_18dp);
            }
            if (sdCardIcon == null) {
                sdCardIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_sd_storage_white_18dp);
            }
            if (emailIcon == null) {
                emailIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_email_white_18dp);
            }
            if (desktopIcon == null) {
                desktopIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_desktop_windows_white_18dp);
            }
            if (cloudOnIcon == null) {
                cloudOnIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_queue_white_18dp);
            }
            if (cloudOffIcon == null) {
                cloudOffIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_cloud_off_white_18dp);
            }
            int sw = photoIcon.getWidth();
            int sh = photoIcon.getHeight();
            // Row pitch is a quarter of the badge or the phone icon width, whichever is larger, so
            // rows never overlap. Example: badge 200 and icon 54 give sg = max(50, 54) = 54 and pi
            // = 0. Badge 400 gives sg = 100 and pi = (100 - 54) / 2 = 23.
            int sg = Math.max((int) (verticalPadding * 0.25f), phoneIcon.getWidth());
            int pi = Math.max(0, (sg - phoneIcon.getWidth()) / 2);
            final int leftPadding = 0;
            final int bottomPadding = verticalPadding;
            final int rightPadding = 0;
            final int topPadding = 0;
            drawMatrix.reset();
            drawMatrix.postTranslate(0, 0);
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(helpVisible ? dimColor : shadowColor);
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(strokeWidth);
            if (phoneEnabled) {
                drawMatrix.reset();
                drawMatrix.postTranslate(0 + leftPadding, 0 + topPadding);
                if (phoneSelected) {
                    // The shared filter captures accentColor when it is first built. Later changes
                    // to accentColor do not re-tint icons drawn by this view.
                    if (colorFilter == null) {
                        colorFilter = new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    }
                    paint.setColorFilter(colorFilter);
                    canvas.drawBitmap(phoneIcon, drawMatrix, paint);
                    // The filter is cleared after each tinted draw so the next icon is drawn with
                    // its own white pixels.
                    paint.setColor(Color.WHITE);
                    paint.setColorFilter(null);
                } else {
                    canvas.drawBitmap(phoneIcon, drawMatrix, paint);
                }
            }
            if (sdCardEnabled) {
                drawMatrix.reset();
                drawMatrix.postTranslate(0 + leftPadding, 0 + topPadding + sg + pi);
                if (sdCardSelected) {
                    if (colorFilter == null) {
                        colorFilter = new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    }
                    paint.setColorFilter(colorFilter);
                    canvas.drawBitmap(sdCardIcon, drawMatrix, paint);
                    paint.setColor(Color.WHITE);
                    paint.setColorFilter(null);
                } else {
                    canvas.drawBitmap(sdCardIcon, drawMatrix, paint);
                }
            }
            if (emailEnabled) {
                drawMatrix.reset();
                drawMatrix.postTranslate(0 + leftPadding, 0 + topPadding + 2 * sg + pi);
                if (emailSelected) {
                    if (colorFilter == null) {
                        colorFilter = new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    }
                    paint.setColorFilter(colorFilter);
                    canvas.drawBitmap(emailIcon, drawMatrix, paint);
                    paint.setColor(Color.WHITE);
                    paint.setColorFilter(null);
                } else {
                    canvas.drawBitmap(emailIcon, drawMatrix, paint);
                }
            }
            if (computerEnabled) {
                drawMatrix.reset();
                drawMatrix.postTranslate(0 + leftPadding, 0 + topPadding + 3 * sg + pi);
                if (computerSelected) {
                    if (colorFilter == null) {
                        colorFilter = new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    }
                    paint.setColorFilter(colorFilter);
                    canvas.drawBitmap(desktopIcon, drawMatrix, paint);
                    paint.setColor(Color.WHITE);
                    paint.setColorFilter(null);
                } else {
                    canvas.drawBitmap(desktopIcon, drawMatrix, paint);
                }
            }
            drawMatrix.reset();
            // The bitmap width equals bottomPadding, so x = bottomPadding - icon width puts the
            // cloud's right edge flush with the badge. The on icon shows while busy is set.
            drawMatrix.postTranslate(0 + rightPadding + bottomPadding - cloudOnIcon.getWidth(), 0 + topPadding);
            canvas.drawBitmap(busy ? cloudOnIcon : cloudOffIcon, drawMatrix, paint);
            drawMatrix.reset();
            drawMatrix.postTranslate(0 + leftPadding, 0 + topPadding);
            drawMatrix.reset();
            // Moves the photo icon to the bottom-right corner, using its own width and height.
            drawMatrix.postTranslate(0 + rightPadding + bottomPadding - sw,
                    0 + topPadding + bottomPadding - sh);
            // The photo icon is tinted as soon as at least one page exists.
            if (pageCount > 0) {
                if (colorFilter == null) {
                        colorFilter = new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                paint.setColorFilter(colorFilter);
                canvas.drawBitmap(photoIcon, drawMatrix, paint);
                paint.setColor(Color.WHITE);
                paint.setColorFilter(null);
            } else {
                canvas.drawBitmap(photoIcon, drawMatrix, paint);
            }
            drawMatrix.reset();
            // Centres the send icon horizontally along the top edge. Example: badge 200 and icon
            // 36 give x = 82.
            drawMatrix.postTranslate(0 + leftPadding + (bottomPadding - sendIcon.getWidth()) / 2,
                    0 + topPadding);
            // Unlike the other icons, send is left out entirely unless hideSend is false and at
            // least one bit of the 0x10f mask is set in destinationFlags.
            if (!hideSend && (MainActivity.destinationMask & 0x10f) > 0) {
                if (colorFilter == null) {
                        colorFilter = new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                }
                paint.setColorFilter(colorFilter);
                canvas.drawBitmap(sendIcon, drawMatrix, paint);
                paint.setColor(Color.WHITE);
                paint.setColorFilter(null);
            }
            return bm;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * w is a rotation in degrees around the icon centre. The output keeps the source size, so
     * corners are clipped for angles that are not multiples of 90. Returns null on any exception.
     */
    public Bitmap getRotatedArrowIcon(int w, int color) {
        try {
            final Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_arrow_forward_white_24dp);
            final int width = b.getWidth();
            final int height = b.getHeight();
            final Bitmap bm = Bitmap.createBitmap(width, height, b.getConfig());
            Canvas c = new Canvas(bm);
            Paint abrPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            // The source icon is already white, so white needs no filter.
            if (color != Color.WHITE)
                abrPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            abrPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            c.rotate(w, width / 2, height / 2);
            c.drawBitmap(b, 0, 0, abrPaint);
            // The decoded source is recycled only after it has been drawn into the copy.
            b.recycle();
            return bm;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Share icon; when a is true, a small accent-tinted photo is laid over its top-left corner.
     * Returns null on any exception.
     */
    public Bitmap getShareIcon(boolean a) {
        try {
            final Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_share_white_24dp);
            final int width = b.getWidth();
            final int height = b.getHeight();
            final Bitmap bm = Bitmap.createBitmap(width, height, b.getConfig());
            Canvas c = new Canvas(bm);
            Paint abrPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            abrPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            c.drawBitmap(b, 0, 0, abrPaint);
            if (a) {
                abrPaint.setColorFilter(new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN));
                final Bitmap b1 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_photo_white_18dp);
                c.drawBitmap(b1, 0, 0, abrPaint);
                b1.recycle();
            }
            b.recycle();
            return bm;
        } catch (Exception e) {
            return null;
        }
    }


    public Bitmap getImage4ShareSave() {
        try {
            final Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_photo_white_24dp);
            final int width = b.getWidth();
            final int height = b.getHeight();
            final Bitmap bm = Bitmap.createBitmap(width, height, b.getConfig());
            Canvas c = new Canvas(bm);
            Paint abrPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            abrPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            abrPaint.setColorFilter(new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN));
            c.drawBitmap(b, 0, 0, abrPaint);
            b.recycle();
            return bm;
        } catch (Exception e) {
            return null;
        }
    }


    public Bitmap getAdjustColumnImage() {
        try {
            final Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_vertical_align_center_white_24dp);
            final int width = b.getWidth();
            final int height = b.getHeight();
            final Bitmap bm = Bitmap.createBitmap(width, height, b.getConfig());
            Canvas c = new Canvas(bm);
            Paint abrPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            abrPaint.setColor(Color.BLACK);
            abrPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            int sp = c.save();
            // Drawn turned 90 degrees. The save and restore keep the rotation from reaching later
            // draws on this canvas.
            c.rotate(90, width/2, height/2);
            c.drawBitmap(b, 0, 0, abrPaint);
            c.restoreToCount(sp);
            b.recycle();
            return bm;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Divider icon with a gray vertical line whose stroke width and inset from the right edge are
     * both penWidthMid. The idx argument is not read.
     */
    public Bitmap getDividerIcon(String idx) {
        try {
            final Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_ubuntu_48dp);
            final int width = b.getWidth();
            final int height = b.getHeight();
            final Bitmap bm = Bitmap.createBitmap(width, height, b.getConfig());
            Canvas c = new Canvas(bm);
            Paint abrPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            abrPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            c.drawBitmap(b, 0, 0, abrPaint);
            abrPaint.setStrokeWidth(penWidthMid);
            abrPaint.setColor(Color.GRAY);
            c.drawLine(width - penWidthMid, 0, width - penWidthMid, height, abrPaint);
            b.recycle();
            return bm;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Save icon; when a is true, a small accent-tinted photo is laid over its top-left corner.
     * Returns null on any exception.
     */
    public Bitmap getSaveIcon(boolean a) {
        try {
            final Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_save_white_24dp);
            final int width = b.getWidth();
            final int height = b.getHeight();
            final Bitmap bm = Bitmap.createBitmap(width, height, b.getConfig());
            Canvas c = new Canvas(bm);
            Paint abrPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            abrPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            c.drawBitmap(b, 0, 0, abrPaint);
            if (a) {
                abrPaint.setColorFilter(new PorterDuffColorFilter(accentColor, PorterDuff.Mode.SRC_IN));
                final Bitmap b1 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_photo_white_18dp);
                c.drawBitmap(b1, 0, 0, abrPaint);
                b1.recycle();
            }
            b.recycle();
            return bm;
        } catch (Exception e) {
            return null;
        }
    }


    public Bitmap getDelimiterIcon(char d, boolean sel) {
        try {
            final Bitmap b = BitmapFactory.decodeResource(getResources(), sel ? R.drawable.ic_white_delimiter_36dp:R.drawable.ic_grid_delim_24dp);
            final int width = b.getWidth();
            final int height = b.getHeight();
            final Bitmap bm = Bitmap.createBitmap(width, height, b.getConfig());
            Canvas c = new Canvas(bm);
            Paint abrPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            abrPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            abrPaint.setStrokeWidth(1.0f);
            // Needs at least two entries in gridCells. Otherwise the exception is caught and null
            // is returned.
            abrPaint.setTextSize(gridCells.get(1).getXPos());
            abrPaint.setColor(Color.BLACK);
            abrPaint.setFakeBoldText(true);
            c.drawBitmap(b, 0, 0, abrPaint);
            Rect rect = new Rect();
            abrPaint.setTextScaleX(1.0f);
            abrPaint.getTextBounds(";", 0, 1, rect);
            // The new text size comes from the height of ';' measured at the grid cell's size,
            // scaled by half the icon height and by density.
            abrPaint.setTextSize((height * 0.5f / (rect.bottom - rect.top)) * density);
            abrPaint.setTextAlign(Paint.Align.CENTER);
            // This baseline centres the glyph vertically, since ascent is negative. Example:
            // height 72, ascent -20 and descent 5 give 36 - (-15 / 2) = 43.5, which truncates to
            // 43.
            int yPos = (int) (height / 2 - (abrPaint.descent() + abrPaint.ascent()) / 2) ;
            c.drawText(String.valueOf(d), width / 2, yPos, abrPaint);
            abrPaint.setColor(Color.WHITE);
            b.recycle();
            return bm;
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }


    /**
     * Palette icon with a dot of colour pc at its centre. The radius is width / 10 but at least 2,
     * for example 7 on a 72-pixel icon.
     */
    public Bitmap getColorIcon(int pc) {
        try {
            final Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_color_lens_white_24dp);
            final int width = b.getWidth();
            final int height = b.getHeight();
            final Bitmap bm = Bitmap.createBitmap(width, height, b.getConfig());
            Canvas c = new Canvas(bm);
            Paint abrPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            abrPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            c.drawBitmap(b, 0, 0, abrPaint);
            abrPaint.setColor(pc);
            c.drawCircle(width / 2, height / 2, Math.max(2, width / 10), abrPaint);
            // A white dot gets a black 1-pixel ring so it stays visible on the white palette.
            if (pc == Color.WHITE) {
                abrPaint.setColor(Color.BLACK);
                abrPaint.setStyle(Paint.Style.STROKE);
                abrPaint.setStrokeWidth(1.0f);
                c.drawCircle(width / 2, height / 2, Math.max(2, width / 10), abrPaint);
            }
            b.recycle();
            return bm;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Alpha is ignored, so any fully black RGB counts, including transparent black.
     */
    private boolean isBlackColor(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return r == 0 && g == 0 && b == 0;
    }


    /**
     * Arrow sample drawn as a path. The decoded resource only supplies the size. The shaft runs
     * from a quarter to three quarters of the height, and the head starts at half the width.
     */
    public Bitmap getArrowShapeIcon(boolean filled) {
        try {
            final Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_arrow_forward_white_24dp);
            final int width = b.getWidth();
            final int height = b.getHeight();
            final Bitmap bm = Bitmap.createBitmap(width, height, b.getConfig());
            Canvas c = new Canvas(bm);
            Paint abrPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            // A black arrow colour is shown as white so the sample is not drawn black.
            abrPaint.setColorFilter(new PorterDuffColorFilter(isBlackColor(MainActivity.penColor) ? Color.WHITE : MainActivity.penColor, PorterDuff.Mode.SRC_IN));
            abrPaint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
            // Integer division keeps the stroke at 1 for penWidthThin 0 or 1.
            abrPaint.setStrokeWidth(Math.max(1, penWidthThin / 2));
            Path arrowPath = new Path();
            float shaftTop = height / 4 + 0.0f;
            float shaftBottom = height * 3 / 4 + 0.0f;
            float arrowHeadX = width / 2 + 0.0f;
            arrowPath.moveTo(0, height / 2);                    // Left side
            arrowPath.lineTo(0, shaftTop);
            arrowPath.lineTo(arrowHeadX, shaftTop);
            arrowPath.lineTo(arrowHeadX, 0);                    // Top of arrow head
            arrowPath.lineTo(width, height / 2);                // Arrow point
            arrowPath.lineTo(arrowHeadX, height);               // Bottom of arrow head
            arrowPath.lineTo(arrowHeadX, shaftBottom);
            arrowPath.lineTo(0, shaftBottom);
            arrowPath.lineTo(0, height / 2);                    // Back to the start
            c.drawPath(arrowPath, abrPaint);
            b.recycle();
            return bm;
        } catch (Exception e) {
            return null;
        }
    }


    private void finishEdit() {
        if (!busy2 && annotateMode && cameraController != null) {
            cameraController.finishAnnotation();
            vibrateOnZero(3);
        }
    }


    /**
     * Skipped while busy. Asks the controller for pageIndex + 1 at the current preview size.
     */
    private void nextPage() {
        if (!isEditBusy() && cameraController != null) {
            int idx = pageIndex + 1;
            cameraController.onPreviewGet(idx, getPreviewWidth(), getPreviewHeight());
            vibrateOnZero(3);
        }
    }


    private void refresh() {
        commitPendingCrop();
    }


    /**
     * Targets pageCount2 - 1. Nothing happens when pageCount2 is 0.
     */
    private void previousPage() {
        if (cameraController != null) {
            if (pageCount2 > 0) {
                int prevIdx = pageCount2 - 1;
                cameraController.onPreviewGet(prevIdx, getPreviewWidth(), getPreviewHeight());
                vibrateOnZero(3);
            }
        }
    }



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
                    (int)((cropPointExtra11.x - cropBoundsInView.left)/ displayScale),
                    (int)((cropPointExtra11.y - cropBoundsInView.top) / displayScale));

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
            cameraController.onPreviewCroppingDone(pageIndex, fullWidth, fullHeight, p1, p2, p3, p4,
                    getPreviewWidth(), getPreviewHeight(),
                    ScanState.getPreviewColorMode() == ColorModeType.Color ? null : ScanState.getPreviewColorMode(),
                    ScanState.getEnhanceFraction(), noSelection);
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
     * Same layout maths as runGridCrop, but keyed on cropEditMode and autoCropDetector. It
     * does not clear the flag either.
     */
    public boolean runAutoCrop() {
        if (!cropEditMode || cameraController == null || !autoCropDetector.hasArea()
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
        // Text boxes are handed over by reference. Arrows and strokes below get new objects and
        // new points.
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
                ScanState.getPreviewColorMode() == ColorModeType.Color ? null : ScanState.getPreviewColorMode(),
                ScanState.getEnhanceFraction(), noSelection);
        clearSelect2Data();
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
     * When isEditBusy() is false the flag toggles, and activation fires only when it turns on.
     * Otherwise nothing toggles. Activation is re-sent only if crop is already active and busy2,
     * annotateMode, eraseMode and autoCropPending are all clear.
     */
    private void toggleCropActive(){
        if(!isEditBusy()){
            cropActive2 = !cropActive2;
            if(cameraController != null && cropActive2){
                applyPendingScale();
                cameraController.onPreviewCroppingStarted();
                vibrateOnZero(3);
            }
            invalidate();
        }
        else if(!busy2 && !annotateMode && cropActive2
                && !eraseMode && !autoCropPending){
            if(cameraController != null && cropActive2){
                applyPendingScale();
                cameraController.onPreviewCroppingStarted();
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
        if(!isEditBusy()){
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
        } else if (cropEditMode) {
            clearSubmitFlag();
            if(cameraController != null) cameraController.onSubmitCancelled();
        } else if(eraseMode){
            notifyCropChanged();
        } else if (cameraController != null && pageCount2 > 0) {
            cameraController.onPreviewGet(0, getPreviewWidth(), getPreviewHeight());
            vibrateOnZero(0);
        }
        if(cameraController != null) {
            cameraController.onCommit();
            vibrateOnZero(3);
        }
    }


    private boolean runCropRender() {
        if (isEditBusy() || cameraController == null) return false;
        cameraController.onPreviewSetColorMode(pageIndex, getPreviewWidth(), getPreviewHeight(),
                ScanState.getPreviewColorMode(), ScanState.getEnhanceFraction(), noSelection);
        vibrateOnZero(3);
        return true;
    }


    private boolean runCropRenderWithIndex() {
        // cropActive2 is used up on entry, before the controller check.
        if(cropActive2) cropActive2 = false; else return false;
        if (cameraController == null) return false;
        cameraController.onPreviewRotatingDone(pageIndex, rotation, getPreviewWidth(), getPreviewHeight(),
                ScanState.getPreviewColorMode() == ColorModeType.Color ? null : ScanState.getPreviewColorMode(),
                ScanState.getEnhanceFraction(), noSelection);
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
            if (runGridCrop()) return;
            if (runAutoCrop()) return;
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
                textBox.visible = true;
                return true;
            }
        }
        return false;
    }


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
                                this.cameraController.onColorPickDone(Color.argb(255, avgR, avgG, avgB));
                            } else if (this.pickingColor) {
                                this.pickingColor = false;
                                // The picked colour is kept in the static noSelection, shared by
                                // every instance, and handed to the controller with the page size
                                // and preview bitmap.
                                noSelection = Color.argb(255, avgR, avgG, avgB);
                                this.cameraController.onPageColorPicked(this.pageIndex, getPreviewWidth(), getPreviewHeight(), this.previewBitmap, noSelection);
                            }
                        } else if (this.needsRedraw2) {
                            this.cameraController.onColorPickError();
                        } else if (this.pickingColor) {
                            this.cameraController.onPageColorPickMissed();
                        }
                    }
                }

                else
                {
                    // Buttons are hit-tested in this order and the first match wins, so
                    // overlapping rectangles resolve to the earlier entry. Most are ignored while
                    // isEditBusy() is true. bounds2, bounds16 and the later annotate, text and
                    // bounds28 checks are not.
                    if (!this.isEditBusy() && this.isInRectWithMargin(this.bounds18Rect, touchX, touchY, false))
                    {
                        this.cameraController.onPreviewTrash(this.pageIndex, getPreviewWidth(), getPreviewHeight());
                    } else if (!this.isEditBusy() && this.isInRectWithMargin(this.backRect, touchX, touchY, false)) {
                        this.isSinglePageZoom = false;
                        if (this.cameraController != null) {
                            this.cameraController.goBack(this.pageIndex, getPreviewWidth(), getPreviewHeight());
                            this.vibrateOnZero(3);
                        }

                    } else if (!this.isEditBusy() && this.isInRectWithMargin(this.bounds1Rect, touchX, touchY, false)) {
                        this.isSinglePageZoom = false;
                        if (this.cameraController != null) {
                            this.cameraController.onPreviewGet(this.pageIndex - 1, getPreviewWidth(), getPreviewHeight());
                            this.vibrateOnZero(3);
                        }

                    }
                    else if(this.isInRectWithMargin(this.bounds2Rect, touchX, touchY, false))
                    {
                        // The first-page cell shows the close icon while a page is edited: the
                        // tap leaves the edit; otherwise it shows the first page.
                        this.commitPendingCrop();
                    }
                    else if(!this.isEditBusy() && this.isInRectWithMargin(this.bounds3Rect, touchX, touchY, false))
                    {
                        this.nextPage();
                    }
                    else if (!this.isEditBusy() && (this.isInRectWithMargin(this.bounds4Rect, touchX, touchY, false)
                    || this.isInRectWithMargin(this.bounds14Rect, touchX, touchY, false))) {
                        if (this.cameraController != null) {
                            this.applyColorDefault(100);
                        }

                    }
                    else if(!this.isEditBusy() && this.isInRectWithMargin(this.bounds5Rect, touchX, touchY, false))
                    {
                        if (this.cameraController != null) {
                            this.applyColorPlus(101);
                        }

                    }
                    else if(!this.isEditBusy() && this.isInRectWithMargin(this.bounds6Rect, touchX, touchY, false))
                    {
                        if (this.cameraController != null) {
                            this.applyColorText(104);
                        }

                    }
                    else if(!this.isEditBusy() && this.isInRectWithMargin(this.bounds7Rect, touchX, touchY, false))
                    {
                        if (this.cameraController != null) {
                            this.applyWhiteBalance(135);
                        }

                    }
                    else if(!this.isEditBusy() && this.isInRectWithMargin(this.bounds8Rect, touchX, touchY, false))
                    {
                        if (this.cameraController != null) {
                            this.applyGrayScale(102);
                        }

                    }
                    else if(!this.isEditBusy() && this.isInRectWithMargin(this.bounds9Rect, touchX, touchY, false))
                    {
                        if (this.cameraController != null) {
                            this.applyBlackWhite(103);
                        }
                    }
                    else if(!this.isEditBusy() && this.isInRectWithMargin(this.bounds15Rect, touchX, touchY, false))
                    {
                        if (this.cameraController != null) {
                            this.cameraController.selectCell(this.selectedCell, false);
                            this.vibrateOnZero(3);
                        }

                    }
                    else if(!this.isEditBusy() && this.isInRectWithMargin(this.bounds10Rect, touchX, touchY, false))
                    {
                        this.cameraController.showColorModeOptions(colorTextParam, ScanState.getPreviewColorMode());
                    }
                    else if(!this.isEditBusy() && this.isInRectWithMargin(this.bounds11Rect, touchX, touchY, false))
                    {
                        this.applyColorDefault(100);
                    }
                    else if(!this.isEditBusy() && this.isInRectWithMargin(this.bounds12Rect, touchX, touchY, false))
                    {
                        this.applyAutoCapture(false);
                    }
                    else if(!this.isEditBusy() && this.isInRectWithMargin(this.bounds13Rect, touchX, touchY, false)
                            && this.pendingCount > 1)
                    {
                        this.tryCapture();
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
                        // While a page is edited the cell shows the check icon: the tap applies
                        // the edit. Otherwise it shows the last page.
                        {
                            if (this.isEditBusy()) this.onKeyPressed(132);
                            else this.previousPage();
                        }
                    }
                    else if(!this.isSinglePageZoom && !this.cropActive2 && this.annotateMode
                            && this.isInRectWithMargin(this.bounds22Rect, touchX, touchY, false))
                    {
                        this.cameraController.onPreviewSelectPenWidth(this.pageIndex, MainActivity.penWidth.ordinal(), MainActivity.penColor);
                    }
                    else if(!this.isSinglePageZoom && this.annotateMode && this.isInRectWithMargin(this.addArrowBounds, touchX, touchY, false))
                    {
                        this.addArrow(0, true);
                    }
                    else if(!this.isSinglePageZoom && !this.annotateMode && this.isInRectWithMargin(this.addImageBounds, touchX, touchY, false)) {
                        // The add-image icon sits in the page bar, where undo sits while
                        // annotating: the image is placed as an annotation.
                        this.toggleHold();
                        if (this.annotateMode) this.cameraController.onPreviewEditingAddImage();
                    }
                    else if(!this.isSinglePageZoom && this.annotateMode && this.isInRectWithMargin(this.bounds25Rect, touchX, touchY, false))
                    {
                        this.commitPending(113);
                    }
                    else if(!this.isEditBusy() && this.isInRectWithMargin(this.bounds26Rect, touchX, touchY, false))
                    {
                        this.applyAutoMode();
                    }
                    else if(!this.isSinglePageZoom && this.annotateMode && this.isInRectWithMargin(this.bounds27Rect, touchX, touchY, false))
                    {
                        this.editActiveText();
                    }
                    else if(!this.annotateMode && !this.isSinglePageZoom
                            && !this.eraseMode && !this.autoCropPending && !this.cropEditMode && this.isInRectWithMargin(this.bounds28Rect, touchX, touchY, false)) {
                        if (!this.cropActive2) this.toggleCropSecondary(110);
                        this.rotateRight();
                    }
                    else if(!this.isEditBusy() && this.isInRectWithMargin(this.bounds20Rect, touchX, touchY, false))
                    {
                        this.toggleHold();
                    }
                    else if(this.annotateMode && this.isInRectWithMargin(this.bounds21Rect, touchX, touchY, false))
                    {
                        this.undoLast();
                    }
                    else if(!this.isEditBusy() && this.isInRectWithMargin(this.bounds19Rect, touchX, touchY, false))
                    {
                        this.resetCropState2();
                        this.requestCapture(106);

                    } else if (this.busy2) {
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
                        this.strokes.add(new PenStroke(MainActivity.penWidth, MainActivity.penColor));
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
                            if (!activeArrow.hitsBody(touchX, touchY) && !activeArrow.hitUpperLeft(touchX, touchY)
                                    && !activeArrow.hitLowerLeft(touchX, touchY) && !activeArrow.hitUpperRight(touchX, touchY)
                                    && !activeArrow.hitLowerRight(touchX, touchY)) {
                                activeArrow.visible = false;
                                this.tapMode = TapModeType.None;
                            }
                        } else if (this.textBoxes.size() > 0 && this.hasActiveText()) {
                            this.tapMode = TapModeType.DragText;
                            TextBox activeText = this.getActiveText();
                            if (!activeText.containsPoint(touchX, touchY) && !activeText.isOverTopLeftHandle(touchX, touchY)
                                    && !activeText.isOverTopRightHandle(touchX, touchY)) {
                                activeText.visible = false;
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
                                if (activeArrow.hitUpperLeft(moveX, moveY)) {
                                    activeArrow.dragUpperLeft(deltaX, deltaY, img);
                                    this.invalidate();
                                } else if (activeArrow.hitLowerLeft(moveX, moveY)) {
                                    activeArrow.dragLowerLeft(deltaX, deltaY, img);
                                    this.invalidate();
                                } else if (activeArrow.hitUpperRight(moveX, moveY)) {
                                    activeArrow.dragUpperRight(deltaX, deltaY, img);
                                    this.invalidate();
                                } else if (activeArrow.hitLowerRight(moveX, moveY)) {
                                    activeArrow.dragLowerRight(deltaX, deltaY, img);
                                    this.invalidate();
                                } else if (activeArrow.hitsBody(moveX, moveY)) {
                                    this.moveActiveArrow(deltaX, deltaY, img);
                                    this.invalidate();
                                }
                            }
                        } else if (this.hasActiveText()) {
                            TextBox activeText = this.getActiveText();
                            if (activeText != null) {
                                if (activeText.isOverTopLeftHandle(moveX, moveY)) {
                                    activeText.moveTopLeftCorner(deltaX, deltaY, img);
                                    this.invalidate();
                                } else if (activeText.isOverTopRightHandle(moveX, moveY)) {
                                    activeText.resizeTopRight(deltaX, deltaY, img);
                                    this.invalidate();
                                } else if (activeText.containsPoint(moveX, moveY)) {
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

                // Crop quad editing (the crop tap). Handles 1, 3, 6 and 8 are the corners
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
                            this.computeNormal(this.cornerTopLeft2, this.cropPointLeft, this.cropPointTop, this.cropPointRight, handlePoint);
                            this.computeNormal(this.cropPointLeft, this.cornerTopRight2, this.cropPointBottomLeft, this.cropPointBottomRight, handlePoint);
                            this.computeNormal(this.cornerTopLeft2, this.cropPointMidRight, this.cropPointTopRight, this.cropPointMidTop, handlePoint);
                            this.computeNormal(this.cropPointMidRight, this.anchorPoint, this.cropPointMidBottom, this.cropPointMidLeft, handlePoint);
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
                            this.computeNormal(this.cornerTopLeft2, this.cropPointLeft, this.cropPointTop, this.cropPointRight, handlePoint);
                            this.computeNormal(this.cropPointLeft, this.cornerTopRight2, this.cropPointBottomLeft, this.cropPointBottomRight, handlePoint);
                            this.computeNormal(this.cornerTopRight2, this.cropPointExtra1, this.cropPointExtra2, this.cropPointExtra3, handlePoint);
                            this.computeNormal(this.cropPointExtra1, this.cropPointExtra11, this.cropPointExtra5, this.cropPointExtra6, handlePoint);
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
                            this.computeNormal(this.anchorPoint, this.cropPointExtra7, this.cropPointExtra8, this.cropPointExtra9, handlePoint);
                            this.computeNormal(this.cropPointExtra7, this.cropPointExtra11, this.cropPointExtra10, this.cropPointExtra12, handlePoint);
                            this.computeNormal(this.cornerTopLeft2, this.cropPointMidRight, this.cropPointTopRight, this.cropPointMidTop, handlePoint);
                            this.computeNormal(this.cropPointMidRight, this.anchorPoint, this.cropPointMidBottom, this.cropPointMidLeft, handlePoint);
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
                            this.computeNormal(this.anchorPoint, this.cropPointExtra7, this.cropPointExtra8, this.cropPointExtra9, handlePoint);
                            this.computeNormal(this.cropPointExtra7, this.cropPointExtra11, this.cropPointExtra10, this.cropPointExtra12, handlePoint);
                            this.computeNormal(this.cornerTopRight2, this.cropPointExtra1, this.cropPointExtra2, this.cropPointExtra3, handlePoint);
                            this.computeNormal(this.cropPointExtra1, this.cropPointExtra11, this.cropPointExtra5, this.cropPointExtra6, handlePoint);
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
                            if (this.autoCropDetector.canDragSide(SideType.left, deltaX)) {
                                this.autoCropDetector.resizeSide(SideType.left, deltaX);
                            }
                            if (this.autoCropDetector.canDragSide(SideType.top, deltaY)) {
                                this.autoCropDetector.resizeSide(SideType.top, deltaY);
                            }
                            break;
                        case 2:
                            if (this.autoCropDetector.canDragSide(SideType.right, deltaX)) {
                                this.autoCropDetector.resizeSide(SideType.right, deltaX);
                            }
                            if (this.autoCropDetector.canDragSide(SideType.top, deltaY)) {
                                this.autoCropDetector.resizeSide(SideType.top, deltaY);
                            }
                            break;
                        case 3:
                            if (this.autoCropDetector.canDragSide(SideType.left, deltaX)) {
                                this.autoCropDetector.resizeSide(SideType.left, deltaX);
                            }
                            if (this.autoCropDetector.canDragSide(SideType.bottom, deltaY)) {
                                this.autoCropDetector.resizeSide(SideType.bottom, deltaY);
                            }
                            break;
                        case 4:
                            if (this.autoCropDetector.canDragSide(SideType.right, deltaX)) {
                                this.autoCropDetector.resizeSide(SideType.right, deltaX);
                            }
                            if (this.autoCropDetector.canDragSide(SideType.bottom, deltaY)) {
                                this.autoCropDetector.resizeSide(SideType.bottom, deltaY);
                            }
                            break;
                        case 5:
                            boolean leftMoved = false;
                            boolean topMoved = false;
                            if (this.autoCropDetector.canDragSide(SideType.left, deltaX)) {
                                this.autoCropDetector.resizeSide(SideType.left, deltaX);
                                leftMoved = true;
                            }
                            if (this.autoCropDetector.canDragSide(SideType.right, deltaX)) {
                                this.autoCropDetector.resizeSide(SideType.right, deltaX);
                                leftMoved = true;
                            }
                            if (this.autoCropDetector.canDragSide(SideType.top, deltaY)) {
                                this.autoCropDetector.resizeSide(SideType.top, deltaY);
                                topMoved = true;
                            }
                            if (this.autoCropDetector.canDragSide(SideType.bottom, deltaY)) {
                                this.autoCropDetector.resizeSide(SideType.bottom, deltaY);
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
                            this.autoCropDetector.moveSelected(deltaX, deltaY);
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


    public int getCropMidWidth() { return cropMidWidth; }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            // When no scan is active, the gesture detector gets first chance (API 23 and above)
            // and handleTouchEvent gets the rest. The event is always consumed.
            if (!ScanState.isActive()) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && gestureDetector != null) {
                    if (gestureDetector.onTouchEvent(ev)) return true;
                }
                dragHandled = false;
                handleTouchEvent(ev);
                return true;
            }
            // With a menu or dialog open, events go to the default View handling.
            if (MainActivity.menuShown || MainActivity.dialogShown) return super.onTouchEvent(ev);
            // The scale detector sees every event before the switch, including those handled as
            // taps.
            scaleDetector.onTouchEvent(ev);
            switch (MotionEventCompat.getActionMasked(ev)) {
                case MotionEvent.ACTION_DOWN: {
                    gestureState.value = false;
                    touchMode = 1;
                    midCropSide = MidCropType.NotSet;
                    final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                    final float x = MotionEventCompat.getX(ev, pointerIndex);
                    final float y = MotionEventCompat.getY(ev, pointerIndex);
                    // Hit tests run in a fixed order and the first match wins, so where rectangles
                    // overlap, the earlier branch takes the tap. Each test is given gestureState,
                    // whose handled flag later decides whether the gesture detector sees the
                    // event.
                    if (captureVisible && isInRectStoringResult(captureRect, x, y, false, gestureState)) {
                        // capture button tapped
                        if (MainActivity.isCapturing()) {
                            MainActivity.stopCapturing();
                        } else {
                            Preview.captureRequested = true;
                            requestCapture(true, true, false);
                        }
                    } else {
                        if (!(MainActivity.viewerMode && !cloudEnabled) && !auxEnabled && isInRectStoringResult(micRect, x, y, false, gestureState)) {
                            // Without feature 16, the mic needs a ready camera callback. Returning
                            // true here consumes the tap with no redraw and no gesture detector
                            // pass.
                            if (!MainActivity.hasFeature(16)) {
                                if (cameraCallback == null) return true;
                                if (!cameraCallback.onGetMicRecordPermissionRequest()) return true;
                            }
                            // In AR mode the mic button cycles: Disabled goes to Movable and
                            // Enabled goes to Disabled. Movable stays Movable and re-attaches if a
                            // handle was dragged in the previous gesture; otherwise it goes to
                            // Disabled.
                            if (arActive && !(MainActivity.viewerMode && cloudEnabled)) {
                                draggingMic = true;
                                switch (autoMicMode) {
                                case Disabled:
                                    handleArButton(ARButtonType.Mic, false);
                                    arButton.setTouchPosition(x, y);
                                    setAutoMicMode(AutoModeType.Movable);
                                    break;
                                case Enabled:
                                    setAutoMicMode(AutoModeType.Disabled);
                                    arButton.reset();
                                    updateMicFrame(false, false);
                                    break;
                                case Movable:
                                    if (handleDragged) {
                                        handleDragged = false;
                                        handleArButton(ARButtonType.Mic, false);
                                        arButton.setTouchPosition(x, y);
                                        setAutoMicMode(AutoModeType.Movable);
                                        break;
                                    } else {
                                        setAutoMicMode(AutoModeType.Disabled);
                                        arButton.reset();
                                        break;
                                    }
                                }
                                // Store the drag anchor and active pointer so ACTION_MOVE can move
                                // the button. Index 0 is used because a DOWN carries a single
                                // pointer.
                                lastTouchX = x;
                                lastTouchY = y;
                                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                            } else {
                                if (cloudEnabled) {
                                    if (cameraCallback != null) cameraCallback.onReplayMicRecordingOrArmRequest();
                                } else setMicRecording(!isDrawFrameMicIsRecording());
                                // Early returns skip postInvalidate and the gesture detector.
                                return true;
                            }
                        } else {
                            if (!MainActivity.viewerMode && isInRectStoringResult(autoRect, x, y, false, gestureState)) {
                                // auto capture button
                                if (arActive) {
                                    // Set on any AR auto-capture change; a plain single capture
                                    // clears it below.
                                    autoDirty = true;

                                    switch (autoCaptureMode) {
                                    case Disabled:
                                        handleArButton(ARButtonType.Capture, false);
                                        arButton.setTouchPosition(x, y);
                                        setAutoCaptureMode(AutoModeType.Movable);
                                        break;
                                    case Enabled:
                                        setAutoCaptureMode(AutoModeType.Disabled);
                                        arButton.reset();
                                        updatePageFrame(false);
                                        break;
                                    case Movable:
                                        if (handleDragged) {
                                            handleDragged = false;
                                            handleArButton(ARButtonType.Capture, false);
                                            arButton.setTouchPosition(x, y);
                                        } else {
                                            setAutoCaptureMode(AutoModeType.Disabled);
                                            arButton.reset();
                                        }
                                        break;
                                    }
                                    lastTouchX = x;
                                    lastTouchY = y;
                                    activePointerId = MotionEventCompat.getPointerId(ev, 0);
                                } else {
                                    requestCapture(true, false, false);
                                    autoDirty = false;
                                    return true;
                                }
                            } else if (!MainActivity.viewerMode && isInRectStoringResult(submitRect, x, y, false, gestureState)) {
                                if (arActive) {
                                    draggingSubmit = true;
                                    switch (autoSubmitMode) {
                                    case Disabled:
                                        handleArButton(ARButtonType.Submit, false);
                                        arButton.setTouchPosition(x, y);
                                        setAutoSubmitMode(AutoModeType.Movable);
                                        break;
                                    case Enabled:
                                        setAutoSubmitMode(AutoModeType.Disabled);
                                        arButton.reset();
                                        updateTextFrame(false);
                                        break;
                                    case Movable:
                                        if (handleDragged) {
                                            handleDragged = false;
                                            handleArButton(ARButtonType.Submit, false);
                                            arButton.setTouchPosition(x, y);
                                        } else {
                                            setAutoSubmitMode(AutoModeType.Disabled);
                                            arButton.reset();
                                        }
                                        break;
                                    }
                                    lastTouchX = x;
                                    lastTouchY = y;
                                    activePointerId = MotionEventCompat.getPointerId(ev, 0);
                                } else {
                                    // While captures are pending, the submit button starts capture
                                    // instead of the Cloud action.
                                    if (pendingCount > 0) startCapture();
                                    else {
                                        handleButton(ButtonType.Cloud);
                                    }
                                    draggingSubmit = false;
                                    return true;
                                }
                            } else if (hideSend && !helpVisible && hideAllPanels && isInRectStoringResult(smartphoneBounds, x, y, true, gestureState)) {
                                handleDestination(DestinationType.Smartphone);
                            }
                            else if (hideSend && !helpVisible && sdCardEnabled && isInRectStoringResult(sdCardBounds, x, y, true, gestureState)) {
                                handleDestination(DestinationType.SDCard);
                            } else if (hideSend && !helpVisible && emailEnabled && isInRectStoringResult(emailRect, x, y, true, gestureState)) {
                                handleDestination(DestinationType.Email);
                            } else if (hideSend && !helpVisible && computerEnabled && isInRectStoringResult(computerRect, x, y, true, gestureState)) {
                                handleDestination(DestinationType.Computer);
                            } else if (hideSend && !helpVisible && ubuntuEnabled && isInRectStoringResult(ubuntuRect, x, y, true, gestureState)) {
                                handleDestination(DestinationType.Ubuntu);
                            }
                            else if (!helpVisible && isInRectStoringResult(this.autoToggleRect, x, y, true, gestureState)) {
                                hideSend = !hideSend;
                                // settleListener runs only when hideSend is being turned on.
                                if (hideSend) settleListener();
                            }
                            else if (liveBitmap != null && isInRectStoringResult(previewRect, x, y, true, gestureState)) {
                                updatePreview();
                            } else if (isInRectStoringResult(this.speakerRect, x, y, true, gestureState)) {
                                handleButton(ButtonType.Speaker);
                            }
                            else if ((MainActivity.SHOW_AR_BUTTON || MainActivity.viewerMode)
                                    && isInRectStoringResult(audioRect, x, y, true, gestureState)) {
                                // In viewer mode the audio button toggles the debug flag.
                                // Otherwise, when AR is supported and help is hidden, it toggles
                                // AR mode and resets state to match.
                                if (MainActivity.viewerMode) {
                                    toggleDebugFlag();
                                } else if (MainActivity.SHOW_AR_BUTTON && !helpVisible) {
                                    arActive = !arActive;
                                    resetOverlay(arActive);
                                } else if (MainActivity.viewerMode && MainActivity.viewerMode) {
                                    toggleDebugFlag();
                                }
                            } else if ((MainActivity.SHOW_TIMER_BUTTON || MainActivity.viewerMode)
                                    && isInRectIfEnabledStoring(MainActivity.SHOW_TIMER_BUTTON, auxRect, x, y, true, gestureState)) {
                                if (MainActivity.viewerMode) {
                                    toggleDebugFlag();
                                } else if (MainActivity.SHOW_TIMER_BUTTON && !helpVisible) {
                                    auxEnabled = !auxEnabled;
                                    setTimerEnabled(auxEnabled);
                                }
                            }
                            else if ((buttonFlags & 0x01) > 0 && isInRectStoringResult(this.expandRect, x, y, true, gestureState)) {
                                notifyPageSelected(1);
                            }
                            else if ((buttonFlags & 0x2000) > 0 && isInRectStoringResult(this.memoryRect, x, y, true, gestureState)) {
                                notifyPageSelected(8192);
                            }
                            else if ((buttonFlags & 0x02) > 0 && isInRectStoringResult(this.memoryRect, x, y, true, gestureState)) {
                                notifyPageSelected(2);
                            }
                            else if ((buttonFlags & 0x1000) > 0 && isInRectStoringResult(this.memoryRect, x, y, true, gestureState)) {
                                notifyPageSelected(4096);
                            }
                            else if (cameraCallback != null && isInRectStoringResult(settingsRect, x, y, false, gestureState)) {
                                cameraCallback.onSettingsPerm();
                            }
                            else if (!arActive && !MainActivity.viewerMode && isInRectStoringResult(this.autoRect, x, y, false, gestureState)) {
                                // clicked on auto capture (trigger single capture)
                                requestCapture(true, false, false);
                            } else if (isInRectStoringResult(cropBounds, x, y, false, gestureState)) {
                                if (MainActivity.hasFeature(4))
                                    notifyCameraCallback();
                            } else if (isInRectStoringResult(pageModeRect, x, y, false, gestureState)) {
                                this.handleButton(ButtonType.PageMode);
                            } else if (isInRectStoringResult(rotateRect, x, y, false, gestureState)) {
                                this.handleButton(ButtonType.Rotate);
                            } else if (isInRectStoringResult(helpRect, x, y, false, gestureState)) {
                                if (helpVisible) helpVisible = false;
                                else {
                                    this.handleButton(ButtonType.Help);
                                }
                            } else if (helpVisible && isInRectStoringResult(closeRect, x, y, false, gestureState)) {
                                helpVisible = false;
                            } else if (isInRectWithMargin(cropRect, x, y, true) && pageMode != PageModeType.Auto) {
                                // start dragging the crop rectangle
                                clampToBounds = true;
                                lastTouchX = x;
                                lastTouchY = y;
                                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                                if (cropActive && (!isNearAnyHandle(x, y) || cropRect.width() < minCropRect.width() || cropRect.height() < minCropRect.height())) {
                                    centering = true;
                                    startFocusAt(x, y, autoCaptureDelay);
                                }
                            } else if (pageMode == PageModeType.Auto && autoCropEnabled) {
                                if (cropActive) {
                                    if (isInsideQuad(cornerPoints, x, y)) {
                                        centering = true;
                                        startFocusAt(x, y, autoCaptureDelay);
                                    }
                                }
                            } else if (autoCaptureMode == AutoModeType.Movable || autoSubmitMode == AutoModeType.Movable || autoMicMode == AutoModeType.Movable) {
                                clampToBounds = true;
                                lastTouchX = x;
                                lastTouchY = y;
                                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                            }
                        }
                    }
                    // handleDragged carries over only into the next DOWN and is cleared here,
                    // whatever was hit.
                    if (handleDragged) handleDragged = false;
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    // press() runs on every MOVE, including moves inside the dead zone.
                    arButton.press(); // press the current button
                    // After UP or CANCEL the id stays INVALID_POINTER_ID until a DOWN branch that
                    // starts a drag sets it again. Taps on ordinary buttons therefore produce no
                    // movement.
                    if (activePointerId != MotionEvent.INVALID_POINTER_ID) {
                        final int pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
                        final float x = MotionEventCompat.getX(ev, pointerIndex);
                        final float y = MotionEventCompat.getY(ev, pointerIndex);
                        final float dx = x - lastTouchX;
                        final float dy = y - lastTouchY;
                        // Dead zone: a move counts only once the active pointer is 20 px or more
                        // from the last accepted position on either axis. lastTouchX/Y are not
                        // updated here, so small steps add up. For example, four 6 px steps on x
                        // give dx 24 on the fourth event, and all 24 px are applied at once.
                        if (dx < 20 && dx > -20 && dy < 20 && dy > -20) {
                            break; // ignore small movements
                        }
                        // Two-finger resize. Each finger drives the edge on its own side: the
                        // finger further left moves the left edge and the higher one moves the top
                        // edge. Left and right change only in Single page mode; top and bottom
                        // always change. The dead-zone check above looks only at the active
                        // pointer, so moving the second finger alone has no effect until the first
                        // also passes 20 px.
                        if (touchMode == 2) {
                            final float x1 = ev.getX(1);
                            final float y1 = ev.getY(1);
                            final float dxx = x1 - secondTouchX;
                            final float dyy = y1 - secondTouchY;

                            // lastTouchX holds the first finger's previous x and secondTouchX the
                            // second's. Whichever is smaller owns the left edge.
                            if (lastTouchX <= secondTouchX) {
                                if (pageMode == PageModeType.Single) {
                                    cropRect.left += dx;
                                    cropRect.right += dxx;
                                }
                            } else {
                                if (pageMode == PageModeType.Single) {
                                    cropRect.left += dxx;
                                    cropRect.right += dx;
                                }
                            }
                            if (lastTouchY <= secondTouchY) {
                                this.cropRect.top += dy;
                                this.cropRect.bottom += dyy;
                            } else {
                                this.cropRect.top += dyy;
                                this.cropRect.bottom += dy;
                            }
                            this.postInvalidate();
                            lastTouchX = x;
                            lastTouchY = y;
                            secondTouchX = x1;
                            secondTouchY = y1;
                            break;
                        }
                        // Every Movable AR button shifts by the same delta, and more than one can
                        // be Movable at once. Only the left and top edges are held at the AR
                        // margin; right and bottom are not limited.
                        if (dx != 0 || dy != 0) {
                            if (this.autoMicMode == AutoModeType.Movable)
                            {
                                this.micRect.left += dx;
                                this.micRect.top += dy;
                                this.micRect.right += dx;
                                this.micRect.bottom += dy;
                                if (this.micRect.left < ScanState.getARMargin()) {
                                    this.micRect.left = ScanState.getARMargin();
                                    this.micRect.right = this.micRect.left + this.micRect.width();
                                }
                                if (this.micRect.top < ScanState.getARMargin()) {
                                    this.micRect.top = ScanState.getARMargin();
                                    this.micRect.bottom = this.micRect.top + this.micRect.height();
                                }
                            }
                            if (this.autoCaptureMode == AutoModeType.Movable)
                            {
                                this.autoRect.left += dx;
                                this.autoRect.top += dy;
                                this.autoRect.right += dx;
                                this.autoRect.bottom += dy;
                                if (this.autoRect.left < ScanState.getARMargin()) {
                                    this.autoRect.left = ScanState.getARMargin();
                                    this.autoRect.right = this.autoRect.left + this.autoRect.width();
                                }
                                if (this.autoRect.top < ScanState.getARMargin()) {
                                    this.autoRect.top = ScanState.getARMargin();
                                    this.autoRect.bottom = this.autoRect.top + this.autoRect.height();
                                }
                            }
                            if (this.autoSubmitMode == AutoModeType.Movable)
                            {
                                this.submitRect.left += dx;
                                this.submitRect.top += dy;
                                this.submitRect.right += dx;
                                this.submitRect.bottom += dy;
                                if (this.submitRect.left < ScanState.getARMargin()) {
                                    this.submitRect.left = ScanState.getARMargin();
                                    this.submitRect.right = this.submitRect.left + this.submitRect.width();
                                }
                                if (this.submitRect.top < ScanState.getARMargin()) {
                                    this.submitRect.top = ScanState.getARMargin();
                                    this.submitRect.bottom = this.submitRect.top + this.submitRect.height();
                                }
                            }

                        }
                            // The crop is edited only while no AR button is Movable. While a
                            // button is being dragged, the crop rectangle stays put.
                            if ((autoCaptureMode == AutoModeType.Disabled || autoCaptureMode == AutoModeType.Enabled) && (this.autoSubmitMode == AutoModeType.Disabled || this.autoSubmitMode == AutoModeType.Enabled) && (this.autoMicMode == AutoModeType.Disabled || this.autoMicMode == AutoModeType.Enabled)) {
                            // A mid-crop drag keeps its side for the rest of the gesture, even if
                            // the finger leaves the handle. midCropSide is cleared on every down,
                            // up, cancel and pointer change, and when the width hits a limit.
                            CropAnchorType anchor = findCropAnchor(x, y);
                            if (midCropSide != MidCropType.NotSet) anchor = ((midCropSide == MidCropType.Left) ?
                                    CropAnchorType.LeftMidCrop : CropAnchorType.RightMidCrop);
                            switch (anchor) {
                                case UpLeft: // resize up left
                                    cropRect.left += dx;
                                    cropRect.top += dy;
                                    break;
                                case UpMid: // resize up
                                    cropRect.top += dy;
                                    break;
                                case UpRight: // resize up right
                                    cropRect.right += dx;
                                    cropRect.top += dy;
                                    break;
                                case LeftMid: // resize left
                                    cropRect.left += dx;
                                    break;
                                case RightMid: // resize right
                                    cropRect.right += dx;
                                    break;
                                case BottomLeft: // resize bottom left
                                    cropRect.left += dx;
                                    cropRect.bottom += dy;
                                    break;
                                case BottomMid: // resize bottom
                                    cropRect.bottom += dy;
                                    break;
                                case BottomRight: // resize bottom right
                                    cropRect.right += dx;
                                    cropRect.bottom += dy;
                                    break;
                                // Dragging the left handle leftwards (negative dx) widens
                                // cropMidWidth. The width is held between 0 and a third of the
                                // crop width; for example, a 600 px wide crop caps it at 200.
                                // Reaching either limit drops the side lock, so the next move
                                // looks up the anchor again.
                                case LeftMidCrop: // mid crop left
                                    if (midCropSide == MidCropType.NotSet) midCropSide = MidCropType.Left;
                                    cropMidWidth -= dx;
                                    if (cropMidWidth < 0) {
                                        cropMidWidth = 0;
                                        midCropSide = MidCropType.NotSet;
                                    } else if (cropMidWidth > (cropRect.width() / 3)) {
                                        cropMidWidth = (cropRect.width() / 3);
                                        midCropSide = MidCropType.NotSet;
                                    }
                                    break;
                                case RightMidCrop: // mid crop right
                                    if (midCropSide == MidCropType.NotSet) midCropSide = MidCropType.Right;
                                    cropMidWidth += dx;
                                    if (cropMidWidth < 0) {
                                        cropMidWidth = 0;
                                        midCropSide = MidCropType.NotSet;
                                    } else if (cropMidWidth > (cropRect.width() / 3)) {
                                        cropMidWidth = (cropRect.width() / 3);
                                        midCropSide = MidCropType.NotSet;
                                    }
                                    break;
                                // The centre anchors move the whole rectangle without changing its
                                // size.
                                case CenterLeft:
                                case CenterRight:
                                case Center:
                                    cropRect.left += dx;
                                    cropRect.right += dx;
                                    cropRect.top += dy;
                                    cropRect.bottom += dy;
                                    break;
                            }
                        }

                        // The anchor advances only after an accepted move, so the next dead-zone
                        // check measures from here.
                        lastTouchX = x;
                        lastTouchY = y;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // Releasing the last finger ends the gesture. Toolbar and destination taps
                    // fire on release, and Movable modes are released.
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    touchMode = 0;
                    midCropSide = MidCropType.NotSet;
                    if (handleDragged) handleDragged = false; // reset handleDragged flag
                    this.handleToolbar();
                    this.dispatchDestinationTap();
                    releaseMovableModes();
                    gestureState.value = false;
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    midCropSide = MidCropType.NotSet;
                    if (handleDragged) handleDragged = false; // reset handleDragged flag
                    this.handleToolbar();
                    this.dispatchDestinationTap();
                    releaseMovableModes();
                    break;
                }
                // Lifting one of several fingers drops back to one-finger mode and runs the same
                // release handling as UP.
                case MotionEvent.ACTION_POINTER_UP: {
                    touchMode = 1;
                    midCropSide = MidCropType.NotSet;
                    if (handleDragged) handleDragged = false; // reset handleDragged flag
                    this.handleToolbar();
                    this.dispatchDestinationTap();
                    releaseMovableModes();
                    final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                    final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

                    if (pointerId == activePointerId) {
                        // If the lifted finger was the active one, the other of the first two
                        // indices takes over as the new anchor; for example, lifting index 0 hands
                        // off to index 1.
                        final int newPointerIndex = (pointerIndex == 0) ? 1 : 0;
                        lastTouchX = MotionEventCompat.getX(ev, newPointerIndex);
                        lastTouchY = MotionEventCompat.getY(ev, newPointerIndex);
                        activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
                    }
                    gestureState.value = false;
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // A second finger starts two-finger mode. Indices 0 and 1 become the baseline
                    // for the edge moves, and activePointerId is left unchanged.
                    touchMode = 2;
                    lastTouchX = ev.getX(0);
                    lastTouchY = ev.getY(0);
                    secondTouchX = ev.getX(1);
                    secondTouchY = ev.getY(1);
                    midCropSide = MidCropType.NotSet;
                    break;
                }
            }
            // On API 23 and above, the gesture detector sees the event only if the hit tests left
            // gestureState.value false.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (!gestureState.value && gestureDetector != null && gestureDetector.onTouchEvent(ev)) {
                    return true;
                }
            }
            postInvalidate(); // request redraw after handling
            return true;
        } catch (Exception e) { }
        return false; // ignore exceptions in onTouchEvent
    }


    public AutoModeType getAutoMicMode() {
        return this.autoMicMode;
    }


    public AutoModeType getAutoCaptureMode() {
        return this.autoCaptureMode;
    }


    public AutoModeType getAutoSubmitMode() {
        return autoSubmitMode;
    }


    public void focusOnCropCenter() {
        // A zero delay disables crop-centre focusing altogether.
        if (autoCaptureDelay == 0)
            return;

        if (pageMode == PageModeType.Single) {
            int focusCx = cropRect.left + cropRect.width() / 2;
            int focusCy = cropRect.top + cropRect.height() / 2;
            startFocusAt(focusCx, focusCy, autoCaptureDelay);
            return;
        }

        if (pageMode == PageModeType.Auto) {
            int[] intPt = {0, 0};

            // Indices 0/1-4/5 and 2/3-6/7 are the two diagonals of the detected quad; focus goes
            // to where they cross, and only if that point lies strictly inside the view.
            if (computeSegmentIntersection((int)cornerPoints[0], (int)cornerPoints[1], (int)cornerPoints[4], (int)cornerPoints[5], (int) cornerPoints[2], (int)cornerPoints[3], (int)cornerPoints[6], (int)cornerPoints[7], intPt))
                if ((intPt[0] > 0) && (intPt[0] < viewWidth) && (intPt[1] > 0) && (intPt[1] < viewHeight))
                    startFocusAt(intPt[0], intPt[1], autoCaptureDelay);
        }
        else {
            int focusCx = (cropRect.right + cropRect.left) / 2;
            int focusCy = cropRect.top + cropRect.height() / 2;

            switch (pageMode) {

                case Auto:
                    break;

                case Double:
                    // Shifts focus right by a quarter of the spread. Example: width 800 and
                    // cropMidWidth 0 move it 200 px from the crop centre, to the middle of the
                    // right half.
                    focusCx += (cropRect.width() + cropMidWidth) / 4;
                    break;

                case Left:
                    // Same quarter offset as Double, but to the left half.
                    focusCx -= (cropRect.width() + cropMidWidth) / 4;
                    break;

                case Right:
                    focusCx += (cropRect.width() + cropMidWidth) / 4;
                    break;

                case Single:
                    break;

                default:
                    break;
            }

            startFocusAt(focusCx, focusCy, autoCaptureDelay);
        }
    }


    public void setMicRecording(boolean recording) {
        // The frame state changes only when a callback exists; the redraw is posted either way.
        if (cameraCallback != null) {
            cameraCallback.turnMicOnOff(recording);
            setDrawFrameMicIsRecording(recording);
        }

        postInvalidate();
    }


    public void toggleAutoMic(boolean isFocusLocked)
    {
        // Only Disabled and Enabled are toggled; any other mode is left unchanged.
        if (autoMicMode == AutoModeType.Disabled)
        {
            setAutoMicMode(AutoModeType.Enabled);
            updateMicFrame(true, isFocusLocked);
            setMicRecording(true);
        }
        else if (autoMicMode == AutoModeType.Enabled) {
            setAutoMicMode(AutoModeType.Disabled);
            updateMicFrame(false, isFocusLocked);
            setMicRecording(false);
        }
    }


    public void onMediaButton(MediaButtonType mediaButtonType, boolean isFocusLocked) {
        switch (mediaButtonType) {
            case ButtonA:
                requestCapture(false, false, false);
                break;

            case ButtonB:
                startCapture();
                break;

            case ButtonC:
                // Button C is ignored while aux is enabled.
                if (auxEnabled)
                    break;

                // In manual mode the current frame state decides whether to start or stop
                // recording; otherwise the auto mic mode is toggled.
                if (MainActivity.micManualMode) {
                    if (isDrawFrameMicIsRecording()) {
                        updateMicFrame(false, isFocusLocked);
                        setMicRecording(false);
                    } else
                    {
                        updateMicFrame(true, isFocusLocked);
                        setMicRecording(true);
                    }
                }
                else
                    toggleAutoMic(isFocusLocked);

                break;

            default:
                break;
        }
    }


    private CropAnchorType findCropAnchor(float nx, float ny) {
        // Touches outside the crop rectangle never pick a handle.
        if (nx < cropRect.left || nx > cropRect.right || ny < cropRect.top || ny > cropRect.bottom)
            return CropAnchorType.None;

        int cx = cropRect.left + cropRect.width() / 2;
        int cy = cropRect.top + cropRect.height() / 2;

        float rcx = handleTopRect.left + handleSize3 / 2;
        float rcy = handleBottomRect.left + handleSize3 / 2;
        float lx = (cropRect.left + rcx) / 2.0F;
        float rx = (cropRect.right + rcy) / 2.0F;

        // Sized for anchor values 0..13; every value returned by getValue() must fit.
        float[] distances = new float[14];

        // Index 0 (None) is never a candidate; the search loop starts at 1.
        distances[CropAnchorType.None.getValue()] = Float.MAX_VALUE;
        distances[CropAnchorType.UpLeft.getValue()] = Math.abs(nx - cropRect.left) + Math.abs(ny - cropRect.top);
        distances[CropAnchorType.UpMid.getValue()] = Math.abs(nx - cx) + Math.abs(ny - cropRect.top);
        distances[CropAnchorType.UpRight.getValue()] = Math.abs(nx - cropRect.right) + Math.abs(ny - cropRect.top);
        distances[CropAnchorType.LeftMid.getValue()] = Math.abs(nx - cropRect.left) + Math.abs(ny - cy);
        distances[CropAnchorType.Center.getValue()] = Math.abs(nx - cx) + Math.abs(ny - cy);

        if (pageMode == PageModeType.Single) {
            // In Single mode the four inner anchors share Center's distance; the switch below maps
            // them back to Center.
            distances[CropAnchorType.CenterLeft.getValue()] = Math.abs(nx - cx) + Math.abs(ny - cy);
            distances[CropAnchorType.CenterRight.getValue()] = Math.abs(nx - cx) + Math.abs(ny - cy);
            distances[CropAnchorType.LeftMidCrop.getValue()] = Math.abs(nx - cx) + Math.abs(ny - cy);
            distances[CropAnchorType.RightMidCrop.getValue()] = Math.abs(nx - cx) + Math.abs(ny - cy);
        }
        else {
            distances[CropAnchorType.CenterLeft.getValue()] = Math.abs(nx - lx) + Math.abs(ny - cy);
            distances[CropAnchorType.CenterRight.getValue()] = Math.abs(nx - rx) + Math.abs(ny - cy);
            distances[CropAnchorType.LeftMidCrop.getValue()] = Math.abs(nx - rcx) + Math.abs(ny - cy);
            distances[CropAnchorType.RightMidCrop.getValue()] = Math.abs(nx - rcy) + Math.abs(ny - cy);
        }
        distances[CropAnchorType.RightMid.getValue()] = Math.abs(nx - cropRect.right) + Math.abs(ny - cy);

        distances[CropAnchorType.BottomLeft.getValue()] = Math.abs(nx - cropRect.left) + Math.abs(ny - cropRect.bottom);
        distances[CropAnchorType.BottomMid.getValue()] = Math.abs(nx - cx) + Math.abs(ny - cropRect.bottom);
        distances[CropAnchorType.BottomRight.getValue()] = Math.abs(nx - cropRect.right) + Math.abs(ny - cropRect.bottom);

        int minIndex = CropAnchorType.None.getValue();
        float minValue = Float.MAX_VALUE;

        // Strict < keeps the lowest index on ties.
        for (int k = 1; k < distances.length; ++k)
            if (distances[k] < minValue) {
                minValue = distances[k];
                minIndex = k;
            }

        CropAnchorType result;

        if (pageMode == PageModeType.Single) {
            result = CropAnchorType.fromValue(minIndex);

            switch (result) {
                case CenterLeft:
                case CenterRight:
                case LeftMidCrop:
                case RightMidCrop:
                    result = CropAnchorType.Center;
                    break;
            }
        }
        else
            result = CropAnchorType.fromValue(minIndex);

        return result;
    }


    private boolean isWithinRadius(PointF anchor, float px, float py) {
        // The radius is 2*handleSize3, compared squared to avoid a square root. With handleSize3=6
        // it is 12 px, so radius2=144.
        int radius2 = handleSize3 * handleSize3 * 4;

        return ((anchor.x - px) * (anchor.x - px) + (anchor.y - py) * (anchor.y - py)) <= radius2;
    }


    private boolean isWithinRadiusAt(float x0, float y0, float cx, float cy) {
        int radius2 = handleSize3 * handleSize3 * 4;

        return ((x0 - cx) * (x0 - cx) + (y0 - cy) * (y0 - cy)) <= radius2;
    }


    private boolean isInRectWithMargin(Rect rect, float x, float y, boolean enabled) {
        // The 40 px margin widens the hit area beyond the drawn rectangle.
        int margin = enabled ? 40 : 0;
        return x >= (rect.left - margin) && x <= (rect.right + margin) && y >= (rect.top - margin) && y <= (rect.bottom + margin);
    }


    private boolean isInRectIfEnabled(boolean enabled, Rect rect, float x, float y, boolean isMicButton) {
        int margin = isMicButton ? 40 : 0;
        return enabled && x >= (rect.left - margin) && x <= (rect.right + margin) && y >= (rect.top - margin) && y <= (rect.bottom + margin);
    }


    private boolean isInRectStoringResult(Rect rect, float x, float y, boolean enabled, BooleanHolder result) {
        int margin = enabled ? 40 : 0;
        result.value = x >= (rect.left - margin) && x <= (rect.right + margin) && y >= (rect.top - margin) && y <= (rect.bottom + margin);
        return result.value;
    }


    private boolean isInRectIfEnabledStoring(boolean enabled, Rect rect, float x, float y, boolean isMicButton, BooleanHolder result) {
        int margin = isMicButton ? 40 : 0;
        return enabled && x >= (rect.left - margin) && x <= (rect.right + margin) && y >= (rect.top - margin) && y <= (rect.bottom + margin);
    }


    // Intersection of segments p1-p2 and p3-p4, rounded to the nearest integer point; false if they do not cross.
    public static boolean computeSegmentIntersection(int p1x, int p1y, int p2x, int p2y, int p3x, int p3y, int p4x, int p4y, int[] intPt) {
        // Line through p1-p2 as pax*x + pay*y + pbx = 0; the sign of that expression tells which
        // side of the line a point lies on.
        long pax = p2y - p1y;
        long pay = p1x - p2x;
        long pbx = p2x * p1y - p1x * p2y;

        long d3 = pax * p3x + pay * p3y + pbx;
        long d4 = pax * p4x + pay * p4y + pbx;

        // p3 and p4 strictly on the same side means no crossing; a zero value (an endpoint on the
        // line) still counts as touching.
        if (d3 != 0 && d4 != 0 && haveSameSign(d3, d4)) {
            return false;
        }

        long pcx = p4y - p3y;
        long pcy = p3x - p4x;
        long pcb = p3y * p4x - p3x * p4y;

        long d1 = pcx * p1x + pcy * p1y + pcb;
        long d2 = pcx * p2x + pcy * p2y + pcb;

        if (d1 != 0 && d2 != 0 && haveSameSign(d1, d2)) {
            return false;
        }

        // A zero denominator means the segments are parallel or collinear, so there is no single
        // point to return.
        long denompab = pax * pcy - pcx * pay;
        if (denompab == 0) {
            return false;
        }

        // Java integer division truncates toward zero, so half the denominator is added away from
        // zero to round. Example: p1=(0,0), p2=(4,4), p3=(0,4), p4=(4,0) give denompab=-32,
        // offset=16, numx=numy=-64, and (-64-16)/-32 = 2, so the point is (2,2).
        long offset = (denompab < 0) ? -denompab / 2 : denompab / 2;

        long numx = pay * pcb - pcy * pbx;
        int resx = (int)(((numx < 0) ? numx - offset : numx + offset) / denompab);
        intPt[0] = resx;

        long numy = pcx * pbx - pcb * pax;
        int resy = (int)(((numy < 0) ? numy - offset : numy + offset) / denompab);
        intPt[1] = resy;

        return true;
    }
    

    public void stopCamera() {
        // Any exception from stopping the camera is ignored.
        try {
            if (cameraController != null)
                cameraController.onPreviewStop();
        } catch (Exception e) {
        }
    }


    private void setContinuousOrAutoFocus(boolean isFocusLocked) {
        if (cameraCallback != null)
            cameraCallback.setContinuousOrAutoFocus(isFocusLocked);
    }


    public boolean requestCapture(boolean isFocusLocked, boolean fireAndForget, boolean brightnessAdjustment) {
        // Synchronized so the interval check and the timestamp update cannot interleave between
        // threads.
        synchronized (this) {
            if (cameraCallback != null) {
                // Throttle: returns false if the previous capture started less than
                // captureIntervalMs ago.
                if ((System.currentTimeMillis() - lastCaptureTime) < captureIntervalMs)
                    return false;

                // The timestamp is set before capture() runs, so a capture that throws still
                // counts toward the interval.
                lastCaptureTime = System.currentTimeMillis();
                cameraCallback.onCapture(cropRect, pageMode, gutterRect, gutterBottomRect, getWidth(), getHeight(), isAutoPageMode(), autoCropEnabled, cornerPoints, isFocusLocked, fireAndForget, brightnessAdjustment);
                return true;
            }

            // With no callback nothing is captured and the timestamp is left unchanged.
            return false;
        }
    }


    private void rotateCamera() {
        if (cameraController != null)
            cameraController.rotate(90);
    }


    public void onPreviewPaused(boolean capture) {
        // Pausing without a capture still adds a pending entry.
        if (!capture)
            addPendingCapture();
    }


    public void setInteractive(boolean enabled) {
        this.autoCaptureActive = enabled;
    }


    public boolean isCropping() {
        return this.helpVisible;
    }


    public void setCropping(boolean enabled) {
        this.helpVisible = enabled;
        // Entering crop mode while arActive is set turns arActive off (XOR with a known true) and
        // resets state with false.
        if (helpVisible && arActive) {
            this.arActive ^= true;
            resetOverlay(this.arActive);
        }

        invalidate();
    }


    public void setPageMode(PageModeType mode) {
        try {
            this.pageMode = mode;
            // Auto crop is on exactly when the mode is Auto.
            setCropAutoModeOn(this.pageMode == PageModeType.Auto);
            postInvalidate();
        } catch (Exception e) {
        }
    }


    void cyclePageMode() {
        try {
            // Cycle order: Single to Double to Left to Right, then Auto or Single depending on
            // licence, and Auto back to Single.
            switch (pageMode) {
                case Left:
                    pageMode = PageModeType.Right;
                    setCropAutoModeOn(false);
                    break;

                case Right:
                    if (MainActivity.isPurchased) {
                        if (MainActivity.autoCropSupported) {
                            setCropAutoModeOn(true);
                            pageMode = PageModeType.Auto;
                        } else
                            pageMode = PageModeType.Single;
                    }
                    else {
                        if (MainActivity.isTrialStarted()) {
                            if (MainActivity.isLicenseValid()) {
                                if ((MainActivity.isPurchased || MainActivity.isSubscribed) && MainActivity.autoCropSupported) {
                                    setCropAutoModeOn(true);
                                    pageMode = PageModeType.Auto;
                                } else
                                    pageMode = PageModeType.Single;
                            } else {
                                pageMode = PageModeType.Auto;

                                if (cameraCallback != null)
                                    cameraCallback.showMessageTop(MainActivity.getString("requires_license"), this.getToolbarHeight());
                            }
                        } else {
                            if (cameraCallback != null)
                            {
                                // showMessage is called only on the main thread; the trial start
                                // below runs on any thread.
                                boolean isMainThread = Looper.getMainLooper().getThread() == Thread.currentThread();

                                if (isMainThread)
                                    cameraCallback.showMessageTop(MainActivity.getString("requires_license"), this.getToolbarHeight());

                                // The trial end is stored as the integer form of its yyyyMMdd text
                                // and persisted asynchronously.
                                MainActivity.trialEndDate = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(MainActivity.addDays(new Date(), MainActivity.trialDays)));

                                UpdateSharedPreferencesAsync updateSharedPreferencesAsync = new UpdateSharedPreferencesAsync(SharedPrefType.INT, "SubscrptionXTrialEndYyyyDdMm", "", false, MainActivity.trialEndDate, 0.0f, null, DestinationType.None, cameraCallback.getMainActivity());
                                updateSharedPreferencesAsync.execute();

                                pageMode = PageModeType.Auto;
                            }
                        }
                    }
                    break;

                case Double:
                    pageMode = PageModeType.Left;
                    setCropAutoModeOn(false);
                    break;

                case Single:
                    pageMode = PageModeType.Double;
                    setCropAutoModeOn(false);
                    break;

                case Auto:
                    // Auto crop is switched off on leaving Auto only for purchased or subscribed
                    // users in auto page mode.
                    if ((MainActivity.isPurchased || MainActivity.isSubscribed) && isAutoPageMode())
                        setCropAutoModeOn(false);

                    pageMode = PageModeType.Single;
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("doNextPageMode. Ex:%s", e.getMessage()));
        }

        postInvalidate();
    }


    public PageModeType getPageMode() {
        return this.pageMode;
    }


    private void addPendingCapture() {
        ++pendingCount;

        // A Double capture yields two pages, so it adds two pending entries.
        if (pageMode == PageModeType.Double)
            ++pendingCount;

        try {
            postInvalidate();
        } catch (Exception e) {
        }
    }


    public void removePendingCapture() {
        try {
            // Pending skips held in selectedIndex are folded into pendingCount before the
            // decrement. Example: 3 pending with 2 skips becomes 5, then 4.
            if (selectedIndex > 0) {
                pendingCount += selectedIndex;
                selectedIndex = 0;
            }

            --pendingCount;

            // Clamped so extra removals never drive the count below zero.
            if (pendingCount < 0)
                pendingCount = 0;

            postInvalidate();
        } catch (Exception e) {
        }
    }


    public void setPendingSkips(int count) {
        selectedIndex = count;

        try {
            postInvalidate();
        } catch (Exception e) {
        }
    }


    public void setPendingCaptureCount(int count) {
        selectedIndex = 0;
        pendingCount = count;

        try {
            // A zero count also clears the preview page and thumbnail.
            if (count == 0) {
                setPreviewPage(0, 0, "", null);
                setThumbnail((Bitmap)null);
            }

            postInvalidate();
        } catch (Exception e) {
        }
    }


    public int getPendingCaptureCount() {
        // This read also folds any skips into pendingCount and clears them.
        if (selectedIndex > 0) {
            pendingCount += selectedIndex;
            selectedIndex = 0;
        }

        return pendingCount;
    }


    public void onSubmitted(int count) {
        if (selectedIndex > 0) {
            pendingCount += selectedIndex;
            selectedIndex = 0;
        }

        // pendingCount is forced to zero here, so the cleanup below always runs after a submit.
        pendingCount = 0;
        pageCount += count;

        // Hides the capture feedback after 500 ms on a worker thread.
        resetAfterDelay(true, true);

        if (pendingCount <= 0) {
            pendingCount = 0;

            ScanState.setDoHidePreview(true);

            setPreviewPage(0, 0, "", null);
            setThumbnail((Bitmap)null);
            setRedrawNeeded(false);
        }

        try {
            postInvalidate();
        } catch (Exception e) {
        }
    }


    public void setPendingSubmitCount_MOT(int count) {
        // Negative counts are ignored.
        if (count < 0)
            return;

        pageCount = count;

        // When the count reaches zero with flag 0x1000 set, every draw flag and the caption are
        // cleared.
        if (pageCount == 0 && (drawFlags & 0x1000) > 0) {
            drawFlags = 0;
            pdfCaption = "";
        }

        try {
            postInvalidate();
        } catch (Exception e) {
        }
    }


    public void setDestinationCount(DestinationType destinationType, int count) {
        switch (destinationType) {
            case Smartphone:
                smartphoneCount = count;
                break;

            case SDCard:
                sdCardCount = count;
                break;

            case Email:
                emailCount = count;
                break;

            case Computer:
                computerCount = count;
                break;

            case Ubuntu:
                ubuntuCount = count;
                break;

            default:
                break;
        }
    }


    public void setDestinationCounts(int onlineCount, int devSDCount, int emailCount2, int computerCount2, int ubuntuCount2) {
        smartphoneCount = onlineCount;
        sdCardCount = devSDCount;
        emailCount = emailCount2;
        computerCount = computerCount2;
        ubuntuCount = ubuntuCount2;
    }


    public void setBusy(boolean busy) {
        this.busy = busy;

        try {
            postInvalidate();
        } catch (Exception e) {
        }
    }


    public boolean isBusy() {
        return busy;
    }


    // Hides the capture feedback, immediately or after 500 ms (on a worker thread when inBackground is set).
    public void resetAfterDelay(boolean delayed, boolean inBackground) {
        // Without a delay only the flag is cleared; no redraw is posted.
        if (!delayed) {
            captureFeedbackVisible = false;
            return;
        }

        if (inBackground) {
            // The worker thread uses postInvalidate because it runs off the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500L);
                        PreviewOverlay.this.captureFeedbackVisible = false;
                        PreviewOverlay.this.postInvalidate();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        } else {
            // This path blocks the calling thread for 500 ms.
            try {
                Thread.sleep(500L);
                captureFeedbackVisible = false;
                postInvalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public void showCaptureFeedback() {
        captureFeedbackVisible = true;
        postInvalidate();
    }


    public void startCapture() {
        // cameraCallback must be set, because it is dereferenced here to get the host activity.
        new SubmitTask(cameraCallback, true, this, null, cameraCallback.getMainActivity()).execute(new Void[0]);
    }


    private void startFocusAt(float x, float y, float delay) {
        try {
            this.focusX = x;
            this.focusY = y;
            // The marker and focusing state are set first, so the overlay shows the marker even
            // when no callback is attached.
            focusShown = true;
            ScanState.setFocusing(true);
            postInvalidate();

            if (cameraCallback != null)
                cameraCallback.setFocus(x, y, delay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private static boolean isNearRect(RectF rect, float x, float y) {
        RectF expanded = new RectF(rect);
        // The negative inset grows the rectangle by 3*handleSize3 on every side, 18 px at the
        // default size.
        float inset = -(float) (handleSize3 * 3);
        expanded.inset(inset, inset);
        return expanded.contains(x, y);
    }


    private boolean isInsideQuad(float[] points, float x, float y) {
        // The corner order of points differs between landscape and portrait, so the same index
        // maps to a different quad corner.
        if (viewWidth > viewHeight) {
            quadPointA.x = points[0];
            quadPointA.y = points[1];
            quadPointC.x = points[2];
            quadPointC.y = points[3];
            quadPointD.x = points[4];
            quadPointD.y = points[5];
            quadPointB.x = points[6];
            quadPointB.y = points[7];
        } else {
            quadPointA.x = points[0];
            quadPointA.y = points[1];
            quadPointB.x = points[2];
            quadPointB.y = points[3];
            quadPointD.x = points[4];
            quadPointD.y = points[5];
            quadPointC.x = points[6];
            quadPointC.y = points[7];
        }

        if ((x >= quadPointA.x && x <= quadPointD.x || x >= quadPointC.x && x <= quadPointB.x)
                && (y >= quadPointA.y && y <= quadPointD.y || y >= quadPointC.y && y <= quadPointB.y)) {
            return true;
        }

        return true;
    }


    private boolean isNearAnyHandle(float x, float y) {
        return isNearRect(cornerTopLeft, x, y) || isNearRect(cornerTopLeft, x, y) || isNearRect(cornerTopRight, x, y)
                || isNearRect(cornerBottomLeft, x, y) || isNearRect(cornerBottomRight, x, y) || isNearRect(gutterRect, x, y)
                || isNearRect(gutterBottomRect, x, y) || isNearRect(edgeTopRect, x, y) || isNearRect(edgeBottomRect, x, y)
                || isNearRect(cornerTopRight, x, y);
    }



    /**
     * True only when the point lies inside the active page area and strictly within
     * autoCaptureDelay/2 of its center on both axes. With cropRect 0..400 and autoCaptureDelay
     * 100, x must fall in 150..250, exclusive. The int division drops the remainder, so a delay of
     * 25 gives a half-width of 12.
     */
    private boolean isNearPageCenter(float x, float y) {
        if(pageMode == PageModeType.Single || pageMode == PageModeType.Auto){
            // Single and Auto use the whole crop rectangle, while Left and Right use the part
            // outside cropMidRect. Any other mode tests the left part first, and a point there
            // returns that part's result without trying the right part.
            if(x>cropRect.left && x<cropRect.right && y>cropRect.top && y<cropRect.bottom &&
                    Math.abs(x-(cropRect.left+cropRect.right)/2) < autoCaptureDelay/2 &&
                    Math.abs(y-(cropRect.top+cropRect.bottom)/2) < autoCaptureDelay/2){
                return true;
            }

        } else if (pageMode == PageModeType.Left) {
            if (x>cropRect.left && x< cropMidRect.left && y>cropRect.top && y<cropRect.bottom &&
                    Math.abs(x-(cropRect.left+cropMidRect.left)/2) < autoCaptureDelay/2 &&
                    Math.abs(y-(cropRect.top+ cropRect.bottom)/2) < autoCaptureDelay/2){
                return true;
            }
        } else if (pageMode == PageModeType.Right) {
            if (x>cropMidRect.right && x< cropRect.right && y>cropRect.top && y<cropRect.bottom &&
                    Math.abs(x-(cropMidRect.right+cropRect.right)/2) < autoCaptureDelay/2 &&
                    Math.abs(y-(cropRect.top+ cropRect.bottom)/2) < autoCaptureDelay/2){
                return true;
            }
        } else if (x>cropRect.left && x< cropMidRect.left && y>cropRect.top && y<cropRect.bottom) {
            // assume left
            return Math.abs(x-(cropRect.left+ cropMidRect.left)/2) < autoCaptureDelay/2 &&
                    Math.abs(y-(cropRect.top+ cropRect.bottom)/2) < autoCaptureDelay/2;
        } else if (x>cropMidRect.right && x< cropRect.right && y>cropRect.top && y<cropRect.bottom &&
                Math.abs(x-(cropMidRect.right+cropRect.right)/2) < autoCaptureDelay/2 &&
                Math.abs(y-(cropRect.top+ cropRect.bottom)/2) < autoCaptureDelay/2){
            return true;
        }
        return false;
    }


    /**
     * do the two values have the same sign
     */
    private static boolean haveSameSign(long first, long second) {
        // Zero counts as non-negative, so (0, 5) gives true and (-1, 0) gives false.
        if(first==0 && second==0){return true;}
        if((first < 0 || second < 0) && (first >= 0 || second >= 0)){
            return false;
        }
        return true;
    }

    public static int getPreviewListViewThumbnailWidth() {
        return 200;
    }


    /**
     * Scales by 1.5, for example 200 becomes 300.
     */
    public float scaleUp(float i) {
        return i * 1.5f;
    }

    public void setPreviewActive(boolean isActive) {}

    private void updateTextFrame(boolean draw) {
        if (cameraCallback != null) {cameraCallback.turnARSubmitOnOff(submitRect, draw);}
    }

    private void updatePageFrame(boolean draw) {
        if (cameraCallback != null) {cameraCallback.turnARCaptureOnOff(autoRect, draw);}
    }

    private void updateMicFrame(boolean draw, boolean long_press) {
        if (cameraCallback != null) {cameraCallback.turnARMicOnOff(micRect, draw, long_press);}
        // Hiding the mic frame always clears the recording flag, even when there is no callback.
        if (!draw) {setDrawFrameMicIsRecording(false);}
    }

    private void resetMicBottomL() {
    }


    private void resetDragState() {
    }

    private void notifyPageSelected(int pageIndex) {
        if (cameraCallback != null) {
            // Vibration happens only when a callback exists, and it comes before the page is
            // reported.
            vibrateOnZero(3);
            cameraCallback.onPageSelected(pageIndex);
        }
    }

    private boolean isFirstGreater(int first, int second) {
        return first > second;
    }
}
