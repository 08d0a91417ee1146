package com.brivetia.skanapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import java.util.ArrayList;

/**
 * Overlay view drawing a help panel of connector lines, action icons and a legend over the
 * preview. It also keeps the close button's touch area and tests touches against crop corners.
 */
public class PreviewOverlay extends View {
    public static final String select2OcrGridKey = "Select2OCRGrid";
    private static final String micDirtyKey = "MicIsDirtyL";
    public static final String separator = "·";
    /**
     * Alpha 32 of 255 gives a light shade; dimColor at alpha 128 is about half opaque.
     */
    public static int shadowColor = Color.argb(32, 0,0,0);
    public static int dimColor = Color.argb(128, 0,0,0);
    public static int accentColor =  Color.argb(255, 242,85,18);
    private boolean isMicDirty = true;
    private int hitLeftIndex = 0;
    private int separatorHeight = 0;
    private int strokeWidth;
    private Rect cropBounds;
    private Rect audioRect;
    private Rect pageModeRect;
    private Rect micRect;
    private Rect rotateRect;
    private Rect autoRect;
    private Rect submitRect;
    private Rect helpRect;
    private Rect closeRect;
    private RectF drawRectF;
    private Rect leftPanelRect;
    private Rect sdCardBounds;
    private Rect emailRect;
    private Rect computerRect;
    private Rect ubuntuRect;
    private Rect speakerRect;
    private Paint textPaint;
    private Rect textBounds;
    private Paint paint;
    private boolean helpVisible;
    private PageModeType pageMode;
    private boolean hasItems;
    private int cachedLabelWidth;
    private ArrayList<OverlayLabel> gridCells;
    private PointF touchPoint;
    private Bitmap checkBoxIcon;
    private Bitmap pdfIcon2;
    private Bitmap jpegIcon2;
    private Bitmap ocrIcon;
    private Bitmap colorIcon;
    private Bitmap colorLensTextIcon;
    private Bitmap gradientIcon2;
    private Bitmap bwIcon;
    private Bitmap voiceMailIcon;
    private Bitmap pressThreeIcon;
    private Bitmap tapIcon;
    private Bitmap longTapIcon;
    private Bitmap headsetIcon;
    private Bitmap arIcon2;
    private Bitmap settingsIcon2;
    private Bitmap browseIcon;
    private Bitmap dragHandleIcon;
    private Bitmap micIcon2;
    private Bitmap iconP;
    private Bitmap leftIcon;
    private Bitmap descriptionIcon;
    private Bitmap contactsIcon;
    private Bitmap contactsDoubleIcon;
    private Bitmap contactsRightIcon;
    private Bitmap whiteBalanceIcon2;
    private Bitmap cameraIcon2;
    private Bitmap pressMarkB;
    private Bitmap pressMarkC;
    private Bitmap pauseIcon;
    private Bitmap bluetoothIcon;
    private Bitmap cameraBitmap;
    private int viewWidth;
    private int viewHeight;
    private Matrix drawMatrix;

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

            String label = MainActivity.getLocalizedString("lbl_tap");
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
            if (maxLabelWidth < textBounds.width()) {
                maxLabelWidth = textBounds.width();
            }

            label = MainActivity.getLocalizedString("lbl_long_tap");
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
            if (maxLabelWidth < textBounds.width()) {
                maxLabelWidth = textBounds.width();
            }

            label = MainActivity.getLocalizedString("enabled");
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
            if (maxLabelWidth < textBounds.width()) {
                maxLabelWidth = textBounds.width();
            }

            label = MainActivity.getLocalizedString("include_voice_mail");
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
            if (maxLabelWidth < textBounds.width()) {
                maxLabelWidth = textBounds.width();
            }

            label = MainActivity.getLocalizedString("lbl_send_as_jpeg");
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
            if (maxLabelWidth < textBounds.width()) {
                maxLabelWidth = textBounds.width();
            }
            label = MainActivity.getLocalizedString("convert_pdf");
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
            if (maxLabelWidth < textBounds.width()) {
                maxLabelWidth = textBounds.width();
            }
            label = MainActivity.getLocalizedString("color_color");
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
            if (maxLabelWidth < textBounds.width()) {
                maxLabelWidth = textBounds.width();
            }
            label = MainActivity.getLocalizedString("color_grayscale");
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
            if (maxLabelWidth < textBounds.width()) {
                maxLabelWidth = textBounds.width();
            }
            label = MainActivity.getLocalizedString("color_bw");
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
            if (maxLabelWidth < textBounds.width()) {
                maxLabelWidth = textBounds.width();
            }
            label = MainActivity.getLocalizedString("lbl_searchable_pdf");
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
            if (maxLabelWidth < textBounds.width()) {
                maxLabelWidth = textBounds.width();
            }
            label = MainActivity.getLocalizedString("lbl_ar_mode");
            textPaint.getTextBounds(label, 0, label.length(), textBounds);
            if (maxLabelWidth < textBounds.width()) {
                maxLabelWidth = textBounds.width();
            }
            label = MainActivity.getLocalizedString("lbl_wired_remote");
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
        String l0 = MainActivity.getLocalizedString("lbl_long_tap");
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
                        MainActivity.getLocalizedString("lbl_1x_press"),
                        micIcon2, pressMarkC, MainActivity.getLocalizedString("lbl_1x_press"),
                        pressThreeIcon, pressMarkB, MainActivity.getLocalizedString("lbl_1x_press"),
                        pressCenter, audioCenter, textHeight, iH, y1);
            } else {
                pressBottom = drawThreeRowIcons(canvas2, bluetoothIcon, cameraIcon2, pauseIcon,
                        MainActivity.getLocalizedString("lbl_1x_press"),
                        micIcon2, pauseIcon, MainActivity.getLocalizedString("lbl_3x_press"),
                        pressThreeIcon, pauseIcon, MainActivity.getLocalizedString("lbl_2x_press"),
                        pressCenter, audioCenter, textHeight, iH, y1);
            }
        }else {
            int pressCenter = pageModeRect.left + pageModeRect.width() / 2;
            pressBottom = drawThreeRowIconsAligned(canvas2, bluetoothIcon, cameraIcon2, pauseIcon,
                    MainActivity.getLocalizedString("lbl_1x_press"),
                    micIcon2, pauseIcon, MainActivity.getLocalizedString("lbl_3x_press"),
                    pressThreeIcon, pauseIcon, MainActivity.getLocalizedString("lbl_2x_press"),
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
        iB = drawIconLabel(canvas2, tapIcon, MainActivity.getLocalizedString("lbl_tap"), rPos + this.hitLeftIndex,
                iconSize, iB, textHeight);
        iB = drawIconLabel(canvas2, longTapIcon, MainActivity.getLocalizedString("lbl_long_tap"), rPos + this.hitLeftIndex,
                iconSize, iB, textHeight);
        iB = drawIconLabel(canvas2, checkBoxIcon, MainActivity.getLocalizedString("enabled"), rPos + this.hitLeftIndex,
                iconSize, iB, textHeight);
        iB = drawIconLabel(canvas2, settingsIcon2, MainActivity.getLocalizedString("settings"), rPos + this.hitLeftIndex,
                iconSize, iB, textHeight);
        iB = drawIconLabel(canvas2, browseIcon, MainActivity.getLocalizedString("browse"), rPos + this.hitLeftIndex,
                iconSize, iB, textHeight);
        iB = drawIconLabel(canvas2, headsetIcon, MainActivity.getLocalizedString("lbl_wired_remote"), rPos + this.hitLeftIndex,
                iconSize, iB, textHeight);
        iB = drawIconLabel(canvas2, arIcon2, MainActivity.getLocalizedString("lbl_ar_mode"), rPos + this.hitLeftIndex,
                iconSize, iB, textHeight);
        iB = drawIconLabel(canvas2, dragHandleIcon, MainActivity.getLocalizedString("lbl_drag"), rPos + this.hitLeftIndex,
                iconSize, iB, textHeight);
        iB = drawIconLabel(canvas2, whiteBalanceIcon2, MainActivity.getLocalizedString("lbl_custom_white_balance"), rPos + this.hitLeftIndex,
                iconSize, iB, textHeight);
        iB = drawIconLabel(canvas2, voiceMailIcon, MainActivity.getLocalizedString("include_voice_mail"), rPos + this.hitLeftIndex,
                iconSize, iB, textHeight);
        iB = drawIconLabel(canvas2, jpegIcon2, MainActivity.getLocalizedString("lbl_send_as_jpeg"), rPos + this.hitLeftIndex,
                iconSize, iB, textHeight);
        iB = drawIconLabel(canvas2, pdfIcon2, MainActivity.getLocalizedString("convert_pdf"), rPos + this.hitLeftIndex,
                iconSize, iB, textHeight);
        iB = drawIconLabel(canvas2, colorIcon, MainActivity.getLocalizedString("color_color"), rPos + this.hitLeftIndex,
                iconSize, iB, textHeight);
        iB = drawIconLabel(canvas2, gradientIcon2, MainActivity.getLocalizedString("color_grayscale"), rPos + this.hitLeftIndex,
                iconSize, iB, textHeight);
        iB = drawIconLabel(canvas2, bwIcon, MainActivity.getLocalizedString("color_bw"), rPos + this.hitLeftIndex,
                iconSize, iB, textHeight);
        iB = drawIconLabel(canvas2, colorLensTextIcon, MainActivity.getLocalizedString("color_image_text"), rPos + this.hitLeftIndex,
                iconSize, iB, textHeight);
        // The OCR row joins two strings with the middle dot, the same character as separator. One
        // separator is added below it as the frame's bottom margin.
        int voDim = drawIconLabel(canvas2, ocrIcon,
                String.format("%s%s%s", MainActivity.getLocalizedString("ocr"), "\u00b7", MainActivity.getLocalizedString("lbl_searchable_pdf")),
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
}
