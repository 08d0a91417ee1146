package com.brivetia.skanapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * Draws the preview's toolbar icons and labelled icon rows on one shared Paint and Matrix. Each
 * icon method records its tap area and returns its right edge, so the caller can place the next
 * icon there.
 */
public class PreviewOverlay extends View {
    public static final String select2OcrGridKey = "Select2OCRGrid";
    public static final int GRID_SIZE = 5;
    public static int accentColor = Color.argb(255, 242, 85, 18);
    private Bitmap whiteBalanceIcon, colorLensIcon, colorTextIcon, exposureIcon, brightnessIcon, monochromeIcon, gradientIcon;
    private Bitmap gridImageIcon, textImageIcon, repeatIcon, checkIcon, infoIcon, closeIcon;
    private int hitLeftIndex = 0;
    private int strokeWidth;
    private Matrix drawMatrix;
    private Paint paint;
    private Paint textPaint;
    private Rect labelBounds, wideLabelBounds;
    private Rect textBounds;
    private Rect cropBounds2;
    /**
     * Hit rectangles by icon: 5 colour lens, 6 colour text, 7 white balance, 8 gradient, 9
     * monochrome, 10 check, 11 text image, 12 grid image, 13 repeat, 14 close, 15 info.
     */
    private Rect lastBounds5Rect, lastBounds6Rect, lastBounds7Rect, lastBounds8Rect, lastBounds9Rect, lastBounds10Rect, lastBounds11Rect, lastBounds12Rect, lastBounds13Rect, lastBounds14Rect, lastBounds15Rect;
    private RectF drawRectF;
    private ColorFilter colorFilter;
    private boolean cropActive2, eraseMode, annotateMode, cropEditMode, busy2, autoCropPending;

    public static int activeMode = 0;
    public static int activeTool = 0;
    public static int activeOption = 0;
    /**
     * Static and volatile, so every instance shares these values, and writes from another thread
     * are seen on the next read. Read-then-write updates are still not atomic.
     */
    public static volatile boolean busy3 = false;
    public static volatile boolean cropReady = false;
    public static volatile boolean autoCapture = false;

    public static volatile int pendingX = 0;
    public static volatile int pendingY = 0;
    public static volatile int pageIndex2 = 0;

    private int drawColorLensIcon(Canvas canvas, int iconWidth, int iconHeight, boolean active, int iconBound) {
        if (colorLensIcon == null) {
            // Each icon bitmap is decoded on first draw and then reused by later draws.
            colorLensIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_color_lens_plus_white_24dp);
        }
        int bm_width = colorLensIcon.getWidth();
        int bm_height = colorLensIcon.getHeight();

        drawMatrix.reset();
        // Centres the bitmap in an iconBound square. For example, bound 48 and bitmap 24 give an
        // offset of 12. A bitmap larger than the bound gets a negative offset and spills up and
        // left.
        drawMatrix.postTranslate(iconWidth + (iconBound - bm_width) / 2, iconHeight + (iconBound - bm_height) / 2);
        // The icon and its bar are hidden in annotate, busy or crop mode, but the hit bounds below
        // are still updated. A tap test on lastBounds5Rect therefore still matches a hidden icon.
        if (!annotateMode && !busy2 && !cropActive2) {
            canvas.drawBitmap(colorLensIcon, drawMatrix, paint);
            if (active) {
                int bottomMargin = dpToPixels(1); //end bar
                Rect r2 = new Rect();
                r2.left = iconWidth;
                r2.right = iconWidth + iconBound;
                // The bar is 1dp tall and its bottom edge sits 2 px above the bound's bottom. For
                // example, top 100, bound 48 and 1dp = 3 px give rows 143 to 146.
                r2.top = iconHeight + iconBound - bottomMargin - 2;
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
        lastBounds5Rect.top = iconHeight;
        lastBounds5Rect.left = iconWidth;
        lastBounds5Rect.right = lastBounds5Rect.left + iconBound;
        lastBounds5Rect.bottom = lastBounds5Rect.top + iconBound;
        return lastBounds5Rect.right;
    }
    // bit 1: exposure badge highlighted, bit 2: brightness badge highlighted
    private static int colorTextParam = 1;
    private int drawColorTextIcon(Canvas canvas, int iconWidth, int iconHeight, boolean active, int iconBound) {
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
        drawMatrix.postTranslate(iconWidth + (iconBound - bm_width) / 2,
                iconHeight + (iconBound - bm_height) / 2);
        if (!annotateMode && !busy2 && !cropActive2) {
            canvas.drawBitmap(colorTextIcon, drawMatrix, paint);
            if (active) {
                int bottomMargin = dpToPixels(1);
                Rect r2 = new Rect();
                r2.left = iconWidth;
                r2.right = iconWidth + iconBound;
                r2.top = iconHeight + iconBound - bottomMargin - 2;
                r2.bottom = r2.top + bottomMargin;

                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(accentColor);
                canvas.drawRect(r2, paint);
            }

            drawMatrix.reset();
            drawMatrix.postTranslate(iconWidth + (iconBound - bm_width) / 2 - bm2_width,
                    iconHeight + (iconBound - bm_height) / 2 - bm2_height);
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
            drawMatrix.postTranslate(iconWidth + (iconBound - bm_width) / 2 - bm2_width + bm_width,
                    iconHeight + (iconBound - bm_height) / 2 - bm2_height);
            if ((colorTextParam & 2) > 0) {
                paint.setColorFilter(colorFilter);
            }
            canvas.drawBitmap(brightnessIcon, drawMatrix, paint);
            paint.setColorFilter(null);
        }

        lastBounds6Rect.top = iconHeight;
        lastBounds6Rect.left = iconWidth;
        lastBounds6Rect.right = lastBounds6Rect.left + iconBound;
        lastBounds6Rect.bottom = lastBounds6Rect.top + iconBound;
        return lastBounds6Rect.right;
    }
    private int drawWhiteBalanceIcon(Canvas canvas, int iconWidth, int iconHeight, boolean active, int iconBound) {
        if (whiteBalanceIcon == null) {
            whiteBalanceIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_white_balance_24dp);
        }
        int bm_width = whiteBalanceIcon.getWidth();
        int bm_height = whiteBalanceIcon.getHeight();

        drawMatrix.reset();
        drawMatrix.postTranslate(iconWidth + (iconBound - bm_width) / 2,
                iconHeight + (iconBound - bm_height) / 2);
        if (!annotateMode && !busy2 && !cropActive2) {
            canvas.drawBitmap(whiteBalanceIcon, drawMatrix, paint);
            if (active) {
                int bottomMargin = dpToPixels(1);
                Rect r2 = new Rect();
                r2.left = iconWidth;
                r2.right = iconWidth + iconBound;
                r2.top = iconHeight + iconBound - bottomMargin - 2;
                r2.bottom = r2.top + bottomMargin;

                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(accentColor);
                canvas.drawRect(r2, paint);
            }
        }
        lastBounds7Rect.top = iconHeight;
        lastBounds7Rect.left = iconWidth;
        lastBounds7Rect.right = lastBounds7Rect.left + iconBound;
        lastBounds7Rect.bottom = lastBounds7Rect.top + iconBound;
        return lastBounds7Rect.right;
    }
    // bit 1: exposure badge highlighted, bit 2: brightness badge highlighted
    private static int gradientFlags = 3;

    private int drawGradientIcon(Canvas canvas, int iconWidth, int iconHeight, boolean active, int iconBound) {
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
        drawMatrix.postTranslate(iconWidth + (iconBound - bm_width) / 2,
                iconHeight + (iconBound - bm_height) / 2);
        if (!annotateMode && !busy2 && !cropActive2) {
            canvas.drawBitmap(gradientIcon, drawMatrix, paint);
            if (active) {
                int bottomMargin = dpToPixels(1);
                Rect r2 = new Rect();
                r2.left = iconWidth;
                r2.right = iconWidth + iconBound;
                r2.top = iconHeight + iconBound - bottomMargin - 2;
                r2.bottom = r2.top + bottomMargin;

                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(accentColor);
                canvas.drawRect(r2, paint);
            }

            drawMatrix.reset();
            drawMatrix.postTranslate(iconWidth + (iconBound - bm_width) / 2 - bm2_width,
                    iconHeight + (iconBound - bm_height) / 2 - bm2_height);
            // gradientFlags = 3 sets both bits, so both badges on this icon are tinted by
            // colorFilter.
            if ((gradientFlags & 1) > 0) {
                paint.setColorFilter(colorFilter);
            }
            canvas.drawBitmap(exposureIcon, drawMatrix, paint);
            paint.setColorFilter(null);

            drawMatrix.reset();
            drawMatrix.postTranslate(iconWidth + (iconBound - bm_width) / 2 - bm2_width + bm_width,
                    iconHeight + (iconBound - bm_height) / 2 - bm2_height);
            if ((gradientFlags & 2) > 0) {
                paint.setColorFilter(colorFilter);
            }
            canvas.drawBitmap(brightnessIcon, drawMatrix, paint);
            paint.setColorFilter(null);
        }

        lastBounds8Rect.top = iconHeight;
        lastBounds8Rect.left = iconWidth;
        lastBounds8Rect.right = lastBounds8Rect.left + iconBound;
        lastBounds8Rect.bottom = lastBounds8Rect.top + iconBound;
        return lastBounds8Rect.right;
    }
    private int drawMonochromeIcon(Canvas canvas, int iconWidth, int iconHeight, boolean active, int iconBound) {
        if (monochromeIcon == null) {
            monochromeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_monochrome_photos_white_24dp);
        }
        int bm_width = monochromeIcon.getWidth();
        int bm_height = monochromeIcon.getHeight();

        drawMatrix.reset();
        drawMatrix.postTranslate(iconWidth + (iconBound - bm_width) / 2,
                iconHeight + (iconBound - bm_height) / 2);
        if (!annotateMode && !busy2 && !cropActive2) {
            canvas.drawBitmap(monochromeIcon, drawMatrix, paint);
            if (active) {
                int bottomMargin = dpToPixels(1);
                Rect r2 = new Rect();
                r2.left = iconWidth;
                r2.right = iconWidth + iconBound;
                r2.top = iconHeight + iconBound - bottomMargin - 2;
                r2.bottom = r2.top + bottomMargin;

                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setColor(accentColor);
                canvas.drawRect(r2, paint);
            }
        }
        lastBounds9Rect.top = iconHeight;
        lastBounds9Rect.left = iconWidth;
        lastBounds9Rect.right = lastBounds9Rect.left + iconBound;
        lastBounds9Rect.bottom = lastBounds9Rect.top + iconBound;
        return lastBounds9Rect.right;
    }
    private int drawTextImageIcon(Canvas canvas, int iconWidth, int iconHeight, boolean active, int iconBound) {
        if (textImageIcon == null) {
            textImageIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_text_image_24dp);
        }
        int bm_width = textImageIcon.getWidth();
        int bm_height = textImageIcon.getHeight();

        if (active) {
            drawMatrix.reset();
            drawMatrix.postTranslate(iconWidth + (iconBound - bm_width) / 2,
                    iconHeight + (iconBound - bm_height) / 2);
            // These action icons are drawn only when active and none of the six mode flags is set.
            // Their hit bounds are recorded even when the icon is not drawn.
            if (!annotateMode && !busy2 && !cropActive2 && !eraseMode && !autoCropPending && !cropEditMode) {
                canvas.drawBitmap(textImageIcon, drawMatrix, paint);
            }
        }

        lastBounds11Rect.top = iconHeight;
        lastBounds11Rect.left = iconWidth;
        lastBounds11Rect.right = lastBounds11Rect.left + iconBound;
        lastBounds11Rect.bottom = lastBounds11Rect.top + iconBound;

        return lastBounds11Rect.right;
    }
    private int drawGridImageIcon(Canvas canvas, int iconWidth, int iconHeight, boolean active, int iconBound) {
        if (gridImageIcon == null) {
            gridImageIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_grid_image_24dp);
        }
        int bm_width = gridImageIcon.getWidth();
        int bm_height = gridImageIcon.getHeight();

        if (active) {
            drawMatrix.reset();
            drawMatrix.postTranslate(iconWidth + (iconBound - bm_width) / 2,
            iconHeight + (iconBound - bm_height) / 2);
            if (!annotateMode && !busy2 && !cropActive2 && !eraseMode && !autoCropPending && !cropEditMode) {
                canvas.drawBitmap(gridImageIcon, drawMatrix, paint);
            }
        }
        lastBounds12Rect.top = iconHeight;
        lastBounds12Rect.left = iconWidth;
        lastBounds12Rect.right = lastBounds12Rect.left + iconBound;
        lastBounds12Rect.bottom = lastBounds12Rect.top + iconBound;
        return lastBounds12Rect.right;
    }
    private int drawRepeatIcon(Canvas canvas, int iconWidth, int iconHeight, boolean active, int iconBound) {
        if (repeatIcon == null) {
            repeatIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_repeat_white_24dp);
        }
        int bm_width = repeatIcon.getWidth();
        int bm_height = repeatIcon.getHeight();

        if (active) {
            drawMatrix.reset();
            drawMatrix.postTranslate(iconWidth + (iconBound - bm_width) / 2,
                    iconHeight + (iconBound - bm_height) / 2);
            if (!annotateMode && !busy2 && !cropActive2 && !eraseMode && !autoCropPending && !cropEditMode) {
                canvas.drawBitmap(repeatIcon, drawMatrix, paint);
            }
        }
        lastBounds13Rect.top = iconHeight;
        lastBounds13Rect.left = iconWidth;
        lastBounds13Rect.right = lastBounds13Rect.left + iconBound;
        lastBounds13Rect.bottom = lastBounds13Rect.top + iconBound;
        return lastBounds13Rect.right;
    }
    private int drawCheckIcon(Canvas canvas, int iconWidth, int iconHeight, boolean active, int iconBound) {
        if (checkIcon == null) {
            checkIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_check_white_24dp);
        }
        int bm_width = checkIcon.getWidth();
        int bm_height = checkIcon.getHeight();

        if (active) {
            drawMatrix.reset();
            drawMatrix.postTranslate(iconWidth + (iconBound - bm_width) / 2,
                    iconHeight + (iconBound - bm_height) / 2);
            if (!annotateMode && !busy2 && !cropActive2 && !eraseMode && !autoCropPending && !cropEditMode) {
                canvas.drawBitmap(checkIcon, drawMatrix, paint);
            }
        }

        lastBounds10Rect.top = iconHeight;
        lastBounds10Rect.left = iconWidth;
        lastBounds10Rect.right = lastBounds10Rect.left + iconBound;
        lastBounds10Rect.bottom = lastBounds10Rect.top + iconBound;
        return lastBounds10Rect.right;
    }
    private int drawInfoIcon(Canvas canvas, int iconWidth, int iconHeight, boolean active, int iconBound) {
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
                drawMatrix.postTranslate(iconWidth + (iconBound - bm_width) / 2,
                        iconHeight + (iconBound - bm_height) / 2);
                canvas.drawBitmap(infoIcon, drawMatrix, paint);

            }
            lastBounds15Rect.top = iconHeight;
            lastBounds15Rect.left = iconWidth;
            lastBounds15Rect.right = lastBounds15Rect.left + iconBound;
            lastBounds15Rect.bottom = lastBounds15Rect.top + iconBound;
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
    private int drawCloseIcon(Canvas canvas, int iconWidth, int iconHeight, boolean active, int iconBound) {
        if (closeIcon == null) {
            closeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_close_white_24dp);
        }
        int bm_width = closeIcon.getWidth();
        int bm_height = closeIcon.getHeight();

        if (active) {
            drawMatrix.reset();
            drawMatrix.postTranslate(iconWidth + (iconBound - bm_width) / 2,
                    iconHeight + (iconBound - bm_height) / 2);
            if (!annotateMode && !busy2 && !cropActive2 && !eraseMode && !autoCropPending && !cropEditMode) {
                canvas.drawBitmap(closeIcon, drawMatrix, paint);
            }
        }
        lastBounds14Rect.top = iconHeight;
        lastBounds14Rect.left = iconWidth;
        lastBounds14Rect.right = lastBounds14Rect.left + iconBound;
        lastBounds14Rect.bottom = lastBounds14Rect.top + iconBound;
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
    /**
     * Set to 0 here; drawFrame adds it to y and the row connectors subtract it.
     */
    private int fitHeightOffset = 0;
    private int drawIconLabel(Canvas canvas, Bitmap bitmap, String label, int iconWidth, int labelOffset, int iconHeight, int iconBound) {
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(bitmap, iconWidth, iconHeight, paint);
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(label, iconWidth + labelOffset, iconHeight + iconBound, textPaint);
        // Returns whichever is lower on screen, the bitmap's bottom or the bound's bottom, which
        // is also the text baseline.
        return Math.max(iconHeight + bitmap.getHeight(), iconHeight + iconBound);
    }
    private int drawIconPairLabel(Canvas canvas, Bitmap bitmap, Bitmap bitmap2, String label, int labelX, int iconHeight, int iconBound) {
        int ret = 0;
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.WHITE);
        final int od = 2;
        int bcw = bitmap2.getWidth();
        int bw = bitmap.getWidth();

        // first bitmap sits left of labelX, vertically centred on the second
        int top = iconHeight - (bw - bcw) / 2;
        canvas.drawBitmap(bitmap, labelX - 1 * bw, top, paint);
        // cropBounds2 is the hit area of the first bitmap only. It is at least iconBound tall even
        // when the bitmap is shorter.
        cropBounds2.left = labelX - 1 * bw;
        cropBounds2.top = top;
        cropBounds2.bottom = cropBounds2.top + Math.max(bitmap.getHeight(), iconBound);
        cropBounds2.right = cropBounds2.left + bw;

        canvas.drawBitmap(bitmap2, labelX , iconHeight, paint);

        textPaint.setTextAlign(Paint.Align.LEFT);
        // textBounds is filled here and read below for the hit width. Measuring must come before
        // the bounds are set.
        textPaint.getTextBounds(label, 0, label.length(), textBounds);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(label, labelX + bcw, iconHeight + iconBound, textPaint);

        // wideLabelBounds covers the second bitmap plus the measured text width. The underline
        // drawn below it extends 2dp past the right edge.
        wideLabelBounds.left = labelX;
        wideLabelBounds.top = iconHeight;
        wideLabelBounds.bottom = wideLabelBounds.top + Math.max(bitmap2.getHeight(), iconBound);
        wideLabelBounds.right = wideLabelBounds.left + textBounds.width()+bcw;

        paint.setColor(accentColor);
        canvas.drawLine(labelX, wideLabelBounds.bottom, wideLabelBounds.right + dpToPixels(od), wideLabelBounds.bottom, paint);

        ret =  Math.max(iconHeight + bitmap2.getHeight(),iconHeight + iconBound);
        return ret;
    }

    private int drawLabelRow(Canvas canvas, Bitmap bitmap, String label, int labelX, int iconHeight, int iconBound) {
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.WHITE);

        final int od = 2;
        int bw = bitmap.getWidth();

        canvas.drawBitmap(bitmap, labelX, iconHeight, paint);

        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.getTextBounds(label, 0, label.length(), textBounds);
        textPaint.setColor(Color.WHITE);
        canvas.drawText(label, labelX+bw, iconHeight + iconBound, textPaint);

        // labelBounds holds the hit area of the whole row: the bitmap plus the label text, at
        // least iconBound tall.
        labelBounds.left = labelX;
        labelBounds.top = iconHeight;
        labelBounds.bottom = labelBounds.top + Math.max(bitmap.getHeight(), iconBound);
        labelBounds.right = labelBounds.left + textBounds.width()+bw;

        paint.setColor(accentColor);
        canvas.drawLine(labelX, labelBounds.bottom, labelBounds.right + dpToPixels(od), labelBounds.bottom, paint);

        return  Math.max(iconHeight + bitmap.getHeight(),iconHeight + iconBound);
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
}
