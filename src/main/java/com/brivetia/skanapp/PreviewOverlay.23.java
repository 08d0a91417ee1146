package com.brivetia.skanapp;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PreviewOverlay extends View {
    private Rect bounds1Rect;
    private boolean arActive;
    private boolean auxEnabled;
    private boolean captureFeedbackVisible;
    private boolean helpVisible;
    private boolean autoCaptureActive;
    private int autoCaptureDelay;
    private float focusX;
    private float focusY;
    private long lastCaptureTime;
    private long captureIntervalMs;
    private PageModeType pageMode;
    private AutoModeType autoMicMode;
    private AutoModeType autoSubmitMode;
    private AutoModeType autoCaptureMode;
    private int pendingCount;
    private final int maxPages;
    private volatile boolean busy;

    public AutoModeType getAutoMicMode() {
        return this.autoMicMode;
    }

    public AutoModeType getAutoCaptureMode() {
        return this.autoCaptureMode;
    }

    public AutoModeType getAutoSubmitMode() {
        return autoSubmitMode;
    }

    private CameraController cameraCallback;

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

    private static final String micTopPrefKey = "MicTopP";

    public static final String select2OcrGridKey = "Select2OCRGrid";

    private static final String submitTopPrefKey = "SubmitTopP";

    private static final String submitBottomPKey = "SubmitBottomP";

    private static final String placeArrowWidthKey = "PlaceArrowWidth";

    private static final String placeArrowHeightKey = "PlaceArrowHeight";

    private static final String placeArrowIsSolidKey = "PlaceArrowIsSolid";

    private static final String micIsDirtyKey = "MicIsDirtyP";

    private static final String autoIsDirtyKey = "AutoIsDirtyP";

    private static final String cropMidLeftKey = "CropMidLeftL";

    public void setMicRecording(boolean recording) {
        // The frame state changes only when a callback exists; the redraw is posted either way.
        if (cameraCallback != null) {
            cameraCallback.setMicRecording(recording);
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

    public static final String select2OcrTextKey = "Select2OCRText";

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

    private PointF anchorPoint;
    private PointF quadPointA;
    private PointF quadPointB;
    private PointF quadPointC;
    private PointF quadPointD;
    public static float density;
    public static final int GRID_SIZE = 5;
    public static int shadowColor = Color.argb(0x20, 0, 0, 0);
    public static int dimColor = Color.argb(0x80, 0, 0, 0);
    public static int accentColor = Color.argb(255, 242, 85, 18);
    /**
     * Static, so every overlay instance shares the same crop geometry and corner points.
     */
    private static Rect cropRect = new Rect();
    private static RectF cornerTopLeft = new RectF();
    private static RectF cornerTopRight = new RectF();
    private static RectF cornerBottomLeft = new RectF();
    private static RectF cornerBottomRight = new RectF();
    private static RectF gutterRect = new RectF();
    private static RectF gutterBottomRect = new RectF();
    private static RectF edgeTopRect = new RectF();
    private static RectF edgeBottomRect = new RectF();
    private static int cropMidWidth = 0;
    private static RectF handleTopRect = new RectF();
    private static RectF handleBottomRect = new RectF();
    /**
     * Eight floats, x/y pairs for four corners, read by capture and by the focus calculation.
     */
    private static volatile float[] cornerPoints = new float[8];
    private static volatile boolean autoCropEnabled = false;
    public static int handleSize3 = 6;
    public static int selectedIndex = 0;
    private static volatile int pageCount = 0;
    private static volatile int smartphoneCount = 0;
    private static volatile int sdCardCount = 0;
    private static volatile int emailCount = 0;
    private static volatile int computerCount = 0;
    private static volatile int ubuntuCount = 0;

    private static boolean fsFlag = false;

    private static int drawFlags = 0;
    private static String pdfCaption = "";
    public static int noSelection = -1;

    public static int activeMode = 0;
    public static int cropMarginTop = 0;
    public static int activeTool = 0;

    public static volatile boolean processingFlag = false;
    public static volatile boolean updateFlag = false;
    public static volatile int processingCount = 0;

    private int viewWidth;

    private int viewHeight;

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
                cameraController.stop();
        } catch (Exception e) {
        }
    }

    private CameraController2 cameraController;

    private Rect auxRect;
    private Rect captureRect;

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
                cameraCallback.capture(cropRect, pageMode, gutterRect, gutterBottomRect, getWidth(), getHeight(), isAutoPageMode(), autoCropEnabled, cornerPoints, isFocusLocked, fireAndForget, brightnessAdjustment);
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
            resetState(this.arActive);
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

    private void cyclePageMode() {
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
                                    cameraCallback.showMessage(MainActivity.getLocalizedString("requires_license"), this.getToolbarHeight());
                            }
                        } else {
                            if (cameraCallback != null)
                            {
                                // showMessage is called only on the main thread; the trial start
                                // below runs on any thread.
                                boolean isMainThread = Looper.getMainLooper().getThread() == Thread.currentThread();

                                if (isMainThread)
                                    cameraCallback.showMessage(MainActivity.getLocalizedString("requires_license"), this.getToolbarHeight());

                                // The trial end is stored as the integer form of its yyyyMMdd text
                                // and persisted asynchronously.
                                MainActivity.trialEndDate = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(MainActivity.addDays(new Date(), MainActivity.trialDays)));

                                UpdateSharedPreferencesAsync updateSharedPreferencesAsync = new UpdateSharedPreferencesAsync(SharedPrefType.INT, "SubscrptionXTrialEndYyyyDdMm", "", false, MainActivity.trialEndDate, 0.0f, null, DestinationType.None, cameraCallback.getHostActivity());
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

    private static String TAG = "PreviewOverlay";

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

            PreviewState.setDoHidePreview(true);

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
        new CaptureTask(cameraCallback, true, this, null, cameraCallback.getHostActivity()).execute(new Void[0]);
    }

    private void startFocusAt(float x, float y, float delay) {
        try {
            this.focusX = x;
            this.focusY = y;
            // The marker and focusing state are set first, so the overlay shows the marker even
            // when no callback is attached.
            setFocusMarkerVisible(true);
            PreviewState.setFocusing(true);
            postInvalidate();

            if (cameraCallback != null)
                cameraCallback.focusAt(x, y, delay);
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

}
