package com.brivetia.skanapp;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.view.View;
import java.util.ArrayList;

/**
 * Overlay view that also builds the small status and tool icons as standalone bitmaps. Each icon
 * builder returns null instead of throwing.
 */
public class PreviewOverlay extends View {
    public static float density;
    public static int handleSize3 = 6;
    private int handleSize = 36;
    private static final String CROP_DIRTY_KEY = "CropIsDirtyP";
    private static final String AUTO_TOP_KEY = "AutoTopP";
    /**
     * Volatile because it is static and read while building the badge, where any value above zero
     * tints the photo icon.
     */
    private static volatile int pageCount = 0;
    // When set, the matching destination icon is tinted with accentColor
    private static boolean phoneSelected = false;
    private static boolean sdCardSelected = false;
    private static boolean emailSelected = false;
    private static boolean computerSelected = false;
    public static int activeMode = 0;
    private int verticalPadding = 0;
    private CameraController2 cameraController;
    private ArrayList<OverlayLabel> gridCells;
    private Matrix drawMatrix;
    private int pageIndex;
    private int pageCount2;
    private int lastTouchX;
    private int lastTouchY;
    private boolean busy2;
    private Paint paint;
    private int strokeWidth;
    private ColorFilter colorFilter;
    private Bitmap photoIcon;
    private Bitmap sendIcon;
    private Bitmap phoneIcon;
    private Bitmap cloudOnIcon;
    private Bitmap cloudOffIcon;
    private Bitmap sdCardIcon;
    private Bitmap emailIcon;
    private Bitmap desktopIcon;
    /**
     * Chooses between the cloud-on and cloud-off icons in the status badge.
     */
    private volatile boolean busy = false;
    private volatile boolean dirty2;
    private boolean hideSend;
    private boolean phoneEnabled;
    private boolean sdCardEnabled;
    private boolean emailEnabled;
    private boolean computerEnabled;
    private boolean arrowMode;
    private boolean arrowInProgress;
    private boolean annotateMode;
    private ArrayList<DrawArrow> arrows;
    private DrawArrow arrow;
    private ArrayList<TextBox> textBoxes;
    public static final String select2OcrGridKey = "Select2OCRGrid";
    public static final String select2OcrTextKey = "Select2OCRText";
    public static int cropMarginTop = 0;
    private final int cornerInset;
    private boolean helpVisible;
    public static final int MODE_FIRST = 0;
    public static final int MODE_SECOND = 1;
    private boolean disabled;

    public static int shadowColor = Color.argb(0x20, 0x00, 0x00, 0x00); // dezenter dunkler Schatten
    public static int dimColor = Color.argb(0x80, 0x00, 0x00, 0x00);
    public static int accentColor = Color.argb(0xff, 0xf2, 0x55, 0x12);
    public static int selectedIndex = 0;
    public static int noSelection = -1;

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
                if (sa.selected) {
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
                if (tb.selected) {
                    tb.color = c;
                    invalidate();
                    return;
                }
            }
        } else if (hasActiveArrow()) {
            for (DrawArrow sa : arrows) {
                if (sa.selected) {
                    sa.color = c;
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
            if (!hideSend && (MainActivity.destinationFlags & 0x10f) > 0) {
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
     * both cropMarginTop. The idx argument is not read.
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
            abrPaint.setStrokeWidth(cropMarginTop);
            abrPaint.setColor(Color.GRAY);
            c.drawLine(width - cropMarginTop, 0, width - cropMarginTop, height, abrPaint);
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
            abrPaint.setTextSize(gridCells.get(1).getTextSize());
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
            abrPaint.setColorFilter(new PorterDuffColorFilter(isBlackColor(MainActivity.arrowColor) ? Color.WHITE : MainActivity.arrowColor, PorterDuff.Mode.SRC_IN));
            abrPaint.setStyle(filled ? Paint.Style.FILL : Paint.Style.STROKE);
            // Integer division keeps the stroke at 1 for activeMode 0 or 1.
            abrPaint.setStrokeWidth(Math.max(1, activeMode / 2));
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
        if (!isBusy() && cameraController != null) {
            int idx = pageIndex + 1;
            cameraController.showPage(idx, getPreviewWidth(), getPreviewHeight());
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
                cameraController.showPage(prevIdx, getPreviewWidth(), getPreviewHeight());
                vibrateOnZero(3);
            }
        }
    }
}
