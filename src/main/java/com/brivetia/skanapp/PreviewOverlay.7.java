package com.brivetia.skanapp;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.io.File;

/**
 * Overlay view for the preview, with the crop rectangle, destination and mode buttons, and the
 * current page. Static fields are shared by all instances and outlive any one view.
 */
public class PreviewOverlay extends View {
    private static  String TAG = "PreviewOverlay";
    public static volatile boolean isMicActive = false;
    private boolean enabled = true;
    private static final String micTopPrefKey = "MicTopP";
    private static final String autoTopLKey = "AutoTopL";
    private static final String autoBottomLKey = "AutoBottomL";
    public static final String select2OcrTextKey = "Select2OCRText";
    public static final String select2OcrGridKey = "Select2OCRGrid";
    public static final String separator = "·";
    /**
     * 32 of 255 is about 12.5% black; dimColor's 0x80 is about 50%.
     */
    public static int shadowColor = Color.argb(32, 0, 0, 0);
    public static int dimColor = Color.argb(0x80, 0, 0, 0);
    public static int accentColor = Color.argb(0xFF, 0xF2, 0x55, 0x12);
    private int gapSize = 0;
    private static boolean cropLocked = false;
    private static boolean autoLocked  = false;
    private static boolean cropInitialized = false;
    /**
     * Static, so every instance shares one crop rectangle, and loadSettings fills it in place.
     */
    private static Rect cropRect = new Rect();
    private static RectF cropMidRect = new RectF();
    private static int cropMidWidth = 0 ;
    public static int handleSize3 = 6;
    private static boolean clampToBounds = false;
    private static boolean autoDirty = false;
    private static boolean draggingMic = false;
    private static boolean draggingSubmit = false;
    public static volatile  boolean autoCapture = false;
    public static volatile int cropLeft;
    public static volatile int cropTop;
    public static volatile int pageIndex2= 0;
    public static float arrowLength = 200.0f;
    public static float arrowWidth = 100.0f;
    public static boolean pendingRedraw = false;
    private boolean dirty;
    private boolean autoCaptureActive;
    private volatile boolean dirty2;
    private int strokeWidth;
    private int buttonFlag;
    private int autoCaptureColor;
    private boolean cropPending;
    private Rect cropBounds;
    private Rect pageModeRect;
    private Rect autoRect;
    private Rect micRect;
    private Rect submitRect;
    private AutoModeType autoCaptureMode;
    private AutoModeType autoSubmitMode;
    private AutoModeType autoMicMode;
    private int rotation;
    private boolean isFocusLocked;
    private Rect emailRect;
    private Rect computerRect;
    private Rect ubuntuRect;
    private Rect buttonBounds;
    private Paint paint;
    private boolean helpVisible;
    private float cropScale;
    private PageModeType pageMode;
    private boolean isPageModeInitializing;
    private boolean needsRedraw;
    private boolean arActive;
    private int pendingCount;
    private Bitmap liveBitmap;
    private Bitmap sourceBitmap;
    private float displayScale;
    private int pageIndex;
    private int pageCount2;
    private String fileName;
    private String fileName2;
    private boolean autoCropPending;
    private boolean cropEditMode;
    private boolean needsReset;
    private float offsetX;
    private float offsetY;
    private GridOverlay autoCropDetector;
    private CropSelection arrowStyle;
    private Bitmap smartphoneIcon;
    private Bitmap emailBitmap;
    private Bitmap computerBitmap;
    private Bitmap ubuntuBitmap;
    private Bitmap pdfIcon2;
    private int viewWidth;
    private int viewHeight;
    private Matrix drawMatrix;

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
            && MainActivity.isStatusOn("MainActivity.CURRENT_AUTO_PERSPECTIVE_STATUS_ON_OFF")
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
                enableAutoCrop(true);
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

} // end of class.
