package com.brivetia.skanapp;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.SeekBar;

import androidx.core.view.MotionEventCompat;

/**
 * Draws camera preview overlays: capture button, auto mic, crop rectangle and handles.
 */
public class PreviewOverlay extends View {

    private Rect autoRect;
    private Rect micRect;

    private Rect submitRect;

    // transient drag/pinch state
    private float lastTouchX, lastTouchY;
    private float secondTouchX, secondTouchY;
    /**
     * MotionEvent.INVALID_POINTER_ID while no drag is in progress.
     */
    private int activePointerId;
    /**
     * 0 means no gesture, 1 one finger, 2 two fingers.
     */
    private int touchMode;
    private ScaleGestureDetector scaleDetector;
    // hit state shared between the hit tests and the gesture detector
    TouchHitState gestureState;

    public int getCropMidWidth() { return cropMidWidth; }
    private Rect pageModeRect;
    /**
     * Black at alpha 32 out of 255.
     */
    public static int shadowColor = Color.argb(32, 0, 0, 0);
    private GestureDetector gestureDetector;

    private Rect captureRect;

    // keys and separator
    private static final String CROP_LEFT_KEY = "CropLeftP";
    private static final String CROP_RIGHT_KEY = "CropRightP";
    private static final String micTopKey = "MicTopL";
    private static final String micRightKey = "MicRightL";
    private static final String autoIsDirtyKey = "AutoIsDirtyP";

    public static final String select2OcrGridKey = "Select2OCRGrid";
    public static final String select2OcrTextKey = "Select2OCRText";

    private static final String cropMidTopKey = "CropMidTopL";
    private static final String cropMidRightKey = "CropMidRightL";

    /**
     * Middle dot, U+00B7.
     */
    public static final String separator = "\u00B7";
    /**
     * Static, so every instance shares one crop rectangle. Drags change its edges in place.
     */
    private static Rect cropRect = new Rect(); // active crop bounds
    /**
     * Static, and kept between 0 and a third of the crop width by the mid-crop drags.
     */
    private static int cropMidWidth = 0;

    private Rect previewRect;

    private Bitmap cloudIcon;
    private Bitmap cloudIcon2;
    public static float density;
    public static final int MODE_FIRST = 0;
    public static final int MODE_SECOND = 1;

    private AutoModeType autoCaptureMode;
    private AutoModeType autoSubmitMode;
    /**
     * Eight values that isPointInQuad tests touches against in Auto page mode.
     */
    private static volatile float[] cornerPoints = new float[8];
    private static volatile boolean autoCropEnabled = false;
    private PageModeType pageMode;
    private CameraController cameraCallback;
    /**
     * Locks a mid-crop drag to one side until the gesture ends or the width hits a limit.
     */
    private MidCropType midCropSide;
    private boolean centering = false;
    private boolean cropActive;
    private boolean hideSend;
    private boolean showDesktopAlt;
    private boolean emailEnabled;

    // minimum crop size
    private Rect minCropRect;
    private Rect cropBounds;

    private boolean sdCardEnabled;
    private boolean computerEnabled;
    private boolean ubuntuEnabled;

    private Rect leftPanelRect;
    private Rect sdCardBounds;
    private Rect emailRect;
    private Rect computerRect;
    private Rect ubuntuRect;

    private Rect speakerRect;
    private Rect audioRect;
    private Rect auxRect;
    private Rect autoToggleRect;
    private Rect closeRect;
    private Rect helpRect;
    private Rect rotateRect;
    private Rect expandRect;
    private Rect memoryRect;

    private int defaultMargin = 48;
    private int autoCaptureDelay;
    private int pendingCount;
    private boolean arActive;
    private boolean helpVisible;
    private boolean captureVisible;
    private boolean dragHandled;

    private static boolean clampToBounds = false;
    private static boolean autoDirty = false;
    private static boolean draggingMic = false;
    private static boolean draggingSubmit = false;

    // AR-specific button state
    private ARButtonState arButton;

    private AutoModeType autoMicMode;
    private boolean handleDragged;
    private boolean cloudEnabled;
    private boolean auxEnabled;

    public static int selectedIndex = 0;
    public static int noSelection = -1;
    private static int buttonFlags = 0;

    public static volatile boolean cropReady = false;
    public static volatile boolean autoCapture = false;
    public static volatile boolean refreshRequested = false;
    public static volatile int pendingX = 0;
    public static volatile int pendingY = 0;
    public static volatile int pageIndex2 = 0;
    public static float baseSize = 200.0F;
    public static boolean locked = false;

    SeekBar.OnSeekBarChangeListener seekBarListener;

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
            if (MainActivity.isMenuOpen() || MainActivity.isDialogOpen()) return super.onTouchEvent(ev);
            // The scale detector sees every event before the switch, including those handled as
            // taps.
            scaleDetector.onTouchEvent(ev);
            switch (MotionEventCompat.getActionMasked(ev)) {
                case MotionEvent.ACTION_DOWN: {
                    gestureState.handled = false;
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
                            AppSettings.captureRequested = true;
                            requestCapture(true, true, false);
                        }
                    } else {
                        if (!(MainActivity.viewerMode && !cloudEnabled) && !auxEnabled && isInRectStoringResult(micRect, x, y, false, gestureState)) {
                            // Without feature 16, the mic needs a ready camera callback. Returning
                            // true here consumes the tap with no redraw and no gesture detector
                            // pass.
                            if (!MainActivity.hasFeature(16)) {
                                if (cameraCallback == null) return true;
                                if (!cameraCallback.isReady()) return true;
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
                                    if (cameraCallback != null) cameraCallback.handleMicTap();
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
                            } else if (hideSend && !helpVisible && showDesktopAlt && isInRectStoringResult(leftPanelRect, x, y, true, gestureState)) {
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
                            else if (hasPreview() && isInRectStoringResult(previewRect, x, y, true, gestureState)) {
                                updatePreview();
                            } else if (isInRectStoringResult(this.speakerRect, x, y, true, gestureState)) {
                                handleButton(ButtonType.Speaker);
                            }
                            else if ((MainActivity.arSupported || MainActivity.viewerMode)
                                    && isInRectStoringResult(audioRect, x, y, true, gestureState)) {
                                // In viewer mode the audio button toggles the debug flag.
                                // Otherwise, when AR is supported and help is hidden, it toggles
                                // AR mode and resets state to match.
                                if (MainActivity.viewerMode) {
                                    toggleDebugFlag();
                                } else if (MainActivity.arSupported && !helpVisible) {
                                    arActive = !arActive;
                                    resetState(arActive);
                                } else if (MainActivity.viewerMode && MainActivity.viewerMode) {
                                    toggleDebugFlag();
                                }
                            } else if ((MainActivity.auxSupported || MainActivity.viewerMode)
                                    && isInRectIfEnabledStoring(MainActivity.auxSupported, auxRect, x, y, true, gestureState)) {
                                if (MainActivity.viewerMode) {
                                    toggleDebugFlag();
                                } else if (MainActivity.auxSupported && !helpVisible) {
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
                                if (cropActive && (!isPointInAnyRect(x, y) || cropRect.width() < minCropRect.width() || cropRect.height() < minCropRect.height())) {
                                    centering = true;
                                    startFocusAt(x, y, autoCaptureDelay);
                                }
                            } else if (pageMode == PageModeType.Auto && autoCropEnabled) {
                                if (cropActive) {
                                    if (isPointInQuad(cornerPoints, x, y)) {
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
                    this.handleToolbarButton();
                    this.dispatchDestinationTap();
                    releaseMovableModes();
                    gestureState.handled = false;
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    activePointerId = MotionEvent.INVALID_POINTER_ID;
                    midCropSide = MidCropType.NotSet;
                    if (handleDragged) handleDragged = false; // reset handleDragged flag
                    this.handleToolbarButton();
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
                    this.handleToolbarButton();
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
                    gestureState.handled = false;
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
            // gestureState.handled false.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (!gestureState.handled && gestureDetector != null && gestureDetector.onTouchEvent(ev)) {
                    return true;
                }
            }
            postInvalidate(); // request redraw after handling
            return true;
        } catch (Exception e) { }
        return false; // ignore exceptions in onTouchEvent
    }
}
