package com.brivetia.skanapp;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * Toolbar overlay. Each draw method lays out one square button buttonHeight wide, records its hit
 * rectangle and returns the edge where the next button starts. Left-aligned buttons return their
 * right edge; right-aligned ones take margin as their right edge and return their left edge.
 */
public class PreviewOverlay extends View {


    private static final String cropMidBottomKey = "CropMidBottomP";
    private static final String cropIsDirtyKey = "CropIsDirtyP";
    public static final String select2OcrGridKey = "Select2OCRGrid";
    public static final String separator = "\u00B7";
    public static float density;

    public static int shadowColor = Color.argb(32, 0,0,0);
    public static int dimColor = Color.argb(128, 0,0,0);
    public static int accentColor = Color.argb(255, 242,85,18);
    public static int handleSize3 = 6;

    /**
     * Static, so one page count is shared by every overlay instance; volatile so a write from
     * another thread is seen by the next draw.
     */
    private static volatile int pageCount = 0;
    private static boolean phoneSelected = false, sdCardSelected = false, emailSelected = false, computerSelected = false,
        desktopAltSelected = false;
    private static int drawFlags = 0;
    private static String pdfCaption = "";
    private static int restoreFlags = 0;
    private static String restoreCaption = "";
    private static int updateFlags = 0;
    private static String updateCaption = "";
    private static int buttonFlags = 0;
    private static String downloadCaption = "";
    private static boolean arMarkerVisible = false;

    private boolean enabled = true;
    private int verticalPadding = 0, fitHeightOffset = 0;
    /**
     * The send button's shadow is drawn only while PreviewState.overlayAlpha is above this value,
     * so at 128 or below there is no shadow.
     */
    private int alphaHandle = 128;
    private boolean disabled;
    private int strokeWidth;
    private int buttonFlagM;
    private ColorFilter colorFilter;

    private Rect backRect, bounds18Rect, downloadRect, submitRect, helpRect;
    private AutoModeType autoSubmitMode;
    private Rect expandRect, pdfRect, photoRect, memoryRect, previewRect;
    private Paint paint;
    private boolean helpVisible;
    private boolean arActive;
    private ARButtonState arButton;

    private Bitmap cachedIcon, sendIcon, phoneIcon, sdCardIcon, emailIcon, desktopIcon, desktopAltIcon, helpIcon, liveBitmap,
        pdfIcon, restoreIcon, updateIcon, jpegIcon, rotateIcon, downloadIcon, warningIcon, warningAltIcon, memoryIcon,
        giftIcon, helpOutlineIcon, backIcon, deleteIcon;
    private boolean busy2, annotateMode, cropActive2, eraseMode, autoCropPending, cropEditMode;
    private Bitmap ocrIcon, auxIcon, bluetoothIcon, wireIcon, wireIcon12;
    private int viewHeight;
    private Matrix drawMatrix;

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
                if (PreviewState.overlayAlpha > alphaHandle) {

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
            if (MainActivity.bluetoothConnected) {

                drawMatrix.reset();
                drawMatrix.postTranslate(left, top);
                canvas.drawBitmap(bluetoothIcon, drawMatrix, paint);
            }
            else if (MainActivity.wireConnected) {

                drawMatrix.reset();
                drawMatrix.postTranslate(left, top);
                canvas.drawBitmap(useWire12Icon() ? wireIcon12 : wireIcon, drawMatrix, paint);
            }
            if (pageCount > 0) {
                // The caption may use a quarter of the band height. For example, bottom 200 and
                // top2 100 give 25 px.
                int maxTextHeight = (bottom - top2) / 4;
                // In AR mode the caption follows the moved button: automode2Offset plus the band
                // height instead of the fixed bottom.
                int captionTop = arActive? automode2Offset + bottom - top2 : bottom;
                drawCount(canvas, pageCount, left, captionTop - maxTextHeight - margin2, buttonHeight, maxTextHeight, true);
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
                    // A strip strokeWidth thick, drawn PreviewState.getARMargin() above the
                    // frame's top edge.
                    canvas.drawRect(testRect.left, testRect.top - PreviewState.getARMargin(), testRect.right, testRect.top - PreviewState.getARMargin() + strokeWidth, paint);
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
            if (MainActivity.wireConnected || isDoublePressMode() || disabled) {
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
            boolean unlocked = MainActivity.licenseActive || MainActivity.subscriptionActive || MainActivity.promoActive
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
                    drawCaption(canvas, downloadCaption, left, margin2 - maxTextHeight - borderWidth, buttonHeight, maxTextHeight, true);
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
                drawCaption(canvas, pdfCaption, left, bottom - maxTextHeight - borderWidth, buttonHeight, maxTextHeight, true);
            }
        } else if (MainActivity.pendingCropCount > 5) {

            drawMatrix.reset();
            drawMatrix.postTranslate(left + (buttonHeight - shareIconWidth) / 2, top + (buttonHeight - shareIconHeight) / 2);
            canvas.drawBitmap(rotateIcon, drawMatrix, paint);

            int borderWidth = dpToPixels( 1);
            int maxTextHeight = (bottom - top2) / 4;
            // Shows the first of the pending crops. For example, a count of 7 reads "1/7".
            drawCaption(canvas, String.format("1/%d", MainActivity.pendingCropCount), left, bottom - maxTextHeight - borderWidth, buttonHeight, maxTextHeight, true);

        } else if (restoreFlag) {

            drawMatrix.reset();
            drawMatrix.postTranslate(left + (buttonHeight - shareIconWidth) / 2, top + (buttonHeight - shareIconHeight) / 2);
            canvas.drawBitmap(restoreIcon, drawMatrix, paint);

            if (!restoreCaption.isEmpty()) {
                int borderWidth = dpToPixels( 1);
                int maxTextHeight = (bottom - top2) / 4;
                drawCaption(canvas, restoreCaption, left, bottom - maxTextHeight - borderWidth, buttonHeight, maxTextHeight, true);
            }
        } else if (updateFlag) {

            drawMatrix.reset();
            drawMatrix.postTranslate(left + (buttonHeight - shareIconWidth) / 2, top + (buttonHeight - shareIconHeight) / 2);
            canvas.drawBitmap(updateIcon, drawMatrix, paint);

            if (!updateCaption.isEmpty()) {
                int borderWidth = dpToPixels( 1);
                int maxTextHeight = (bottom - top2) / 4;
                drawCaption(canvas, updateCaption, left, bottom - maxTextHeight - borderWidth, buttonHeight, maxTextHeight, true);
            }
        }
        return pdfRect.left;
    }
}
