package com.brivetia.skanapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import java.util.ArrayList;

public class PreviewOverlay extends View {
    private static String TAG = "PreviewOverlay";
    public static float density;
    private static final String autoIsDirtyKey = "AutoIsDirtyP";
    private Rect submitRect;
    public static float arrowLength = 200.0F;
    public static final String select2OcrGridKey = "Select2OCRGrid";
    public static final String select2OcrTextKey = "Select2OCRText";
    private static final String autoLeftKey = "AutoLeftL";
    private static final String micRightKey = "MicRightL", micTopKey = "MicTopL";
    private static final String CROP_DIRTY_KEY = "CropIsDirtyL";
    private static final String cropMidTopKey = "CropMidTopL", cropMidBottomKey2 = "CropMidBottomL";
    private static final String cropMidWidthKey = "CropMidWidthL";
    private static final String placeArrowWidthKey = "PlaceArrowWidth";
    public static final int MODE_FIRST = 0;
    public static final int MODE_SECOND = 1;
    public static int shadowColor = Color.argb(32, 0, 0, 0);
    public static int dimColor = Color.argb(128, 0, 0, 0);
    public static int accentColor = Color.argb(0xFF, 0xF2, 0x55, 0x12);
    private CropProcessor cameraController;
    private static Rect cropRect = new Rect();
    private Rect leftFrame;
    private Rect rightFrame;
    private static int cropMidWidth = 0;
    private Rect micRect;
    private Rect speakerRect;
    private boolean hasItems;
    public static int selectedIndex = 0;
    private static boolean phoneSelected = false;
    private static boolean sdCardSelected = false;
    private static boolean emailSelected = false;
    private static boolean computerSelected = false;
    private static boolean desktopAltSelected = false;
    public static int noSelection = -1;
    private ArrayList<OverlayLabel> gridCells;
    private boolean dirty;
    private boolean cloudEnabled;
    private int pendingCount;
    public static volatile boolean busy3 = false;
    private ARButtonState arButton;
    private ButtonState gestureState2;
    private DestinationState animator;
    public static volatile boolean cropReady = false;
    private AutoModeType autoMicMode, autoCaptureMode, autoSubmitMode;
    public static volatile int pendingX = 0, pendingY = 0, pageIndex2 = 0;
    private boolean helpVisible;
    private boolean centering;
    private Paint paint;
    private PageModeType pageMode;
    private int cachedLabelWidth;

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
                                            cameraCallback.toggleCloudMic();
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
                                            if (!cameraCallback.canSubmit()) {
                                                cameraCallback.onSubmitBlocked();
                                                // Leaves the switch without calling invalidate(), so
                                                // a blocked submit redraws nothing.
                                                break;
                                            } else {
                                                cameraCallback.submit();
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
                                            scheduleCapture(x, y, autoCaptureDelay);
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
                                            scheduleCapture(x, y, autoCaptureDelay);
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
                    if (gestureState2.getButtonType() != ButtonType.None) {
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
                    cameraController.onRotate();
                else
                    rotateCamera();
                break;
            case PageMode:
                if (cameraController != null)
                    cameraController.onPageMode();
                else
                    cyclePageMode();
                break;
            case Cloud:
                if (cameraController != null)
                    cameraController.onCloud();
                break;
            case Speaker:
                if (cameraController != null)
                    cameraController.onSpeaker();
                break;
        }
    }

    private int autoCaptureDelay;
    private int handleSize = 36;
    private Rect autoRect;

    private int pageIndex;
    private CropController cameraCallback;
    private int strokeWidth;
    private int handleSize2, gridSize;
    private Bitmap helpIcon, pdfIcon, jpegIcon, tapeIcon, cloudIcon, cameraIcon, cachedIcon, settingsIcon, fingerIcon, checkBoxIcon, checkBoxBlankIcon, impexIcon, editIcon;
    private Bitmap ocrIcon, folderIcon;
    private Bitmap chevronLeftIcon, chevronRightIcon, backIcon, deleteIcon, dropDownIcon, downloadIcon, newFolderIcon, fileOpenIcon;
    private Bitmap volumeDownIcon, volumeUpIcon;
    private Bitmap attentionIcon;
    private Bitmap smartphoneIcon, sdCardDestIcon, emailBitmap, computerBitmap, smartphoneHelpIcon, sdCardHelpIcon, searchIcon, searchFilterIcon, keywordIcon, ocrYellowIcon;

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
            ok = cameraController.showPage(pageIndex, width, height);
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
                    if (animator.getDestinationType() != DestinationType.None) {
                        vibrateOnZero(0);
                        animator.reset();
                        notifyDestination(type);
                    }
                }
            }, 900L);
    }

    private long animationStart;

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
            if (MainActivity.isFeatureEnabled(16) && wasRecentTouch()) {
                if (cloudEnabled) {
                    if (cameraCallback != null) {
                        cameraCallback.toggleCloudMic();
                    }
                } else {
                    set10secState(!isDrawFrameMicIsRecording());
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
            lbl = MainActivity.localize("lbl_finger_drag_prompt");
            gridCells.add(1, new OverlayLabel(lbl, d, 0, new Rect()));
            lbl = MainActivity.localize("low_disk_space");
            gridCells.add(2, new OverlayLabel(lbl, d, 0, new Rect()));
            lbl = MainActivity.localize("out_of_focus");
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
            String lbl = MainActivity.localize("lbl_finger_drag_prompt");
            gridCells.get(1).setLabel(lbl);
            lbl = MainActivity.localize("low_disk_space");
            gridCells.get(2).setLabel(lbl);
            lbl = MainActivity.localize("out_of_focus");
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
            cameraController.onDestinationLongPress(selectedType);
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
                cameraController.onDestinationSelected(DestinationType.Smartphone);
            }
        }
        invalidate();
    }


    private void forwardDestination(DestinationType selectedType) {
        if (cameraController != null) {
            cameraController.onDestinationSelected(selectedType);
        }
    }

    public int dpToPixels(int dp) {
        // Uses the physical horizontal dpi (xdpi), not the density bucket. Example: xdpi 320 and
        // dp 2 give round(2 * 320 / 160) = 4 px.
        float logicalDensity = super.getContext().getResources().getDisplayMetrics().xdpi;
        int px = Math.round(dp * (logicalDensity / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    private float screenDensity;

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
                    cameraController.onHelp();
                break;
        }
        gestureState2.reset();
    }
}
