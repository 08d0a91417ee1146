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
 * Draws the overlay buttons. Every helper shares one Paint and one Matrix, so colour, style,
 * stroke width and colour filter carry over from one call to the next unless a helper resets them.
 */
public class PreviewOverlay extends View {

    private static final String CropRightMarginP = "CropMidRightP";
    private static final String CropTopMarginP = "CropMidTopP";
    private static final String CropBottomMarginP = "CropMidBottomP";
    private static final String CropMidWidthP = "CropMidWidthP";
    private static final String CropIsDirtyP = "CropIsDirtyP";
    public static final String OCR_PREFS = "Select2OCRGrid";
    public static final String OCR_TEXT_PREFS = "Select2OCRText";
    public static final String MIDDLE_DOT = "\u00b7";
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
    private int verticalPadding = 0;
    private int handleSize = 36;
    private int fitHeightOffset = 0;
    private int dragAnchor = 0;
    /**
     * Button backgrounds are filled only when the configured button alpha is strictly greater than
     * this value.
     */
    private int alphaHandle = 128;
    private boolean captureReleased;
    private int lineThickness;
    private int midPaintIcon;
    private ColorFilter colorFilter;
    private boolean highlightCamera;
    private Rect settingsRc;
    private Rect rightRc;
    private Rect rotateRc;
    private Rect cameraRc;
    private Rect micRc;
    private boolean isRecordingDialogueVisible;
    private AutoModeType autoSubmit;
    private AutoModeType flipPageAuto;
    private AutoModeType autoMic;
    private Paint paint;
    private boolean darkLabelBackground;
    private PageModeType pageMode;
    private boolean isEditing;
    private boolean drawCaptureBorder;
    private ARButtonSelector arButtons;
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
    private boolean isMicActive;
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
    private Matrix matrix;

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
        settingsRc.top = top;
        settingsRc.left = left;
        settingsRc.right = settingsRc.left + rhombSize;
        settingsRc.bottom = settingsRc.top + rhombSize;

        return settingsRc.right;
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
        rightRc.top = top;
        rightRc.left = left;
        rightRc.right = rightRc.left + rhombSize;
        rightRc.bottom = rightRc.top + rhombSize;

        return rightRc.right;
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

        rotateRc.top = top;
        rotateRc.left = left;
        rotateRc.right = rotateRc.left + rhombSize;
        rotateRc.bottom = rotateRc.top + rhombSize;

        return rotateRc.right;
    }

    public void clearArActive() {
        isEditing = false;
        // isEditing is cleared first, so resetState receives false.
        resetState(isEditing);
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
            left = cameraRc.left;
            top = cameraRc.top;
            editTop = cameraRc.top - fitHeightOffset;
        } else {
            editTop = 0;
        }
        // cameraRc is always rewritten. In edit mode only its size follows squareSize, and its
        // position is kept.
        cameraRc.top = top;
        cameraRc.left = left;
        cameraRc.right = cameraRc.left + squareSize;
        cameraRc.bottom = cameraRc.top + squareSize;
        int tolerance = dpToPixels(1);

        if (isEditing) {
            RectF camroundRc = new RectF(cameraRc);
            // width() / 10 is integer division before widening to float, so a 144 px square gets a
            // 14 px corner radius, not 14.4.
            float round = cameraRc.width() / 10;
            // The background is filled only when the button alpha exceeds alphaHandle and the top
            // lies strictly inside the vertical padding band.
            if (ARSettings.captureButtonAlpha > alphaHandle && camroundRc.top > verticalPadding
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
            RectF camroundRc = new RectF(cameraRc);
            // The outline is shortened by iconLift plus 2dp, the same amount the icon is lifted
            // while editing. At 3 px per dp that is 12 + 6 = 18 px.
            camroundRc.bottom -= (float) iconLift;
            camroundRc.bottom -= (float) (tolerance * 2);
            float round = cameraRc.width() / 10;

            // The outline is orange while auto-submit is enabled and the capture has not been
            // released, and white otherwise.
            paint.setColor(autoSubmit == AutoModeType.Enabled && !captureReleased ? orange : Color.WHITE);
            paint.setStrokeWidth(lineThickness);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRoundRect(camroundRc, round, round, paint);

            // The tick is a bar one line thick drawn ARSettings.getARMargin() above the outline's
            // top edge.
            if (drawBorderArTick && autoSubmit == AutoModeType.Enabled) {
                paint.setColor(Color.WHITE);
                canvas.drawRect(camroundRc.left, camroundRc.top - ARSettings.getARMargin(), camroundRc.right,
                        lineThickness + (camroundRc.top - ARSettings.getARMargin()), paint);
            }

            // Style is still STROKE from the outline, so this draws a ring whose radius is 1.5
            // times the square width, centred with integer division.
            if (autoSubmit == AutoModeType.Movable) {
                paint.setColor(midPaintIcon);
                canvas.drawCircle((cameraRc.left + cameraRc.right) / 2, (cameraRc.top + cameraRc.bottom) / 2, cameraRc.width() * 1.5f, paint);
            } else if (autoSubmit == AutoModeType.Enabled && arButtons.getSelected() == ARButtonType.Capture) {
                paint.setColor(orange);
                canvas.drawCircle((cameraRc.left + cameraRc.right) / 2, (cameraRc.top + cameraRc.bottom) / 2, cameraRc.width() * 1.5f, paint);
            }
        }

        if (MainActivity.isWireConnected || isAutoSubmitEnabled() || drawCaptureBorder || captureReleased) {
            Rect rightSquare = new Rect();
            rightSquare.left = left;
            rightSquare.right = left + squareSize;
            // In edit mode editTop is cameraRc.top - fitHeightOffset, so adding fitHeightOffset
            // back gives cameraRc.top + captureX - midWin. With top 500, captureX 400 and midWin
            // 200, the bar ends at 700.
            int rvSendTop = isEditing ? fitHeightOffset + (editTop + captureX - midWin) : captureX;
            rightSquare.top = rvSendTop - lineThickness;
            rightSquare.bottom = rightSquare.top + lineThickness;

            // The bar is orange until the capture is released, then white.
            paint.setColor(!captureReleased ? orange : Color.WHITE);
            canvas.drawRect(rightSquare, paint);
        }

        return cameraRc.right;
    }

    public boolean isAutoFlipEnabled() {
        return flipPageAuto == AutoModeType.Enabled;
    }

    public boolean isAutoMicEnabled() {
        return autoMic == AutoModeType.Enabled;
    }

    public boolean isAutoSubmitEnabled() {
        return autoSubmit == AutoModeType.Enabled;
    }

    /**
     * This mirrors drawCameraRow for the mic button and returns micRc.right.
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
            left = micRc.left;
            top = micRc.top;
            editTop = micRc.top - fitHeightOffset;
        } else {
            editTop = 0;
        }

        micRc.top = top;
        micRc.left = left;
        micRc.right = micRc.left + squareSize;
        micRc.bottom = micRc.top + squareSize;

        int tolerance = dpToPixels(1);

        // Any exception below is swallowed and the rest of the row is skipped. micRc has already
        // been updated above, so the hit square stays current even then.
        try {
            if (isEditing) {
                RectF mictRoundRc = new RectF(micRc);
                float round = micRc.width() / 10;
                if (ARSettings.micButtonAlpha > alphaHandle && mictRoundRc.top > verticalPadding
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
                RectF miroundRc = new RectF(micRc);
                miroundRc.bottom -= (float) iconLift;
                miroundRc.bottom -= (float) (tolerance * 2);
                float round = micRc.width() / 10;

                paint.setColor(autoMic == AutoModeType.Enabled && !isMicReleased() ? orange : Color.WHITE);
                paint.setStrokeWidth(lineThickness);
                paint.setStyle(Paint.Style.STROKE);
                canvas.drawRoundRect(miroundRc, round, round, paint);

                if (drawMicTickFlag && autoMic == AutoModeType.Enabled) {
                    paint.setColor(Color.WHITE);
                    canvas.drawRect(miroundRc.left, miroundRc.top - ARSettings.getARMargin(), miroundRc.right,
                            lineThickness + (miroundRc.top - ARSettings.getARMargin()), paint);
                }

                if (autoMic == AutoModeType.Movable) {
                    paint.setColor(midPaintIcon);
                    canvas.drawCircle((micRc.left + micRc.right) / 2, (micRc.top + micRc.bottom) / 2, micRc.width() * 1.5f, paint);
                } else if (autoMic == AutoModeType.Enabled && arButtons.getSelected() == ARButtonType.Mic) {
                    paint.setColor(orange);
                    canvas.drawCircle((micRc.left + micRc.right) / 2, (micRc.top + micRc.bottom) / 2, micRc.width() * 1.5f, paint);
                }
            }

            if (MainActivity.isWireConnected || isAutoMicEnabled() || isMicReleased()) {
                Rect rightSquare1 = new Rect();
                rightSquare1.left = left;
                rightSquare1.right = left + squareSize;
                // In edit mode the bar starts at the reference line and extends downward.
                // Otherwise it ends at the line.
                rightSquare1.top = isEditing ? editTop + msgChatDisplayWidth - midWin + fitHeightOffset : msgChatDisplayWidth - lineThickness;
                rightSquare1.bottom = rightSquare1.top + lineThickness;

                paint.setColor(!isMicReleased() ? orange : Color.WHITE);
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

        return micRc.right;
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
            Rect cameraRc = new Rect();
            cameraRc.left = left;
            cameraRc.right = left + squareSize;
            cameraRc.top = top;
            cameraRc.bottom = top + areaHeight;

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
}
