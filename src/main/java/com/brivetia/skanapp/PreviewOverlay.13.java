package com.brivetia.skanapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import java.util.ArrayList;

/**
 * Overlay view that draws a toolbar of square icon cells. Each draw* helper centers one icon in a
 * size x size cell whose top-left is (x, y), stores that cell in its own Rect field and returns
 * the cell's right edge, so consecutive calls lay cells out left to right. All helpers share one
 * Paint and one Matrix, so any style, color or stroke width a helper sets stays in effect for the
 * next helper unless that helper resets it.
 */
public class PreviewOverlay extends View {
    public static final String SELECT_OCR_GRID = "Select2OCRGrid";
    public static final String SELECT_OCR_TEXT = "Select2OCRText";
    public static float density;
    public static final int MODE_FIRST = 0;
    public static final int MODE_SECOND = 1;
    public static final int STATE_TWO = 2;
    public static final int STATE_FRAME_SIZE = 3;

    /**
     * The shadow color is used for bars and bands. The dim color replaces it while help is shown.
     * The accent color is used for underlines and the pen-width dot.
     */
    public static int shadowColor = Color.argb(32, 0, 0, 0);
    public static int dimColor = Color.argb(128, 0, 0, 0);
    public static int accentColor = Color.argb(0xff, 0xf2, 0x55, 0x12);
    public static int handleSize3 = 6;
    public static int selectedIndex = 0;
    public static int noSelection = -1;
    private boolean enabled = true;
    private int verticalPadding = 0;
    private Rect barRect = new Rect();
    private int strokeWidth;
    private Rect audioRect;
    private Rect auxRect;
    private Rect captureRect;
    private Rect bounds1Rect;
    private Rect bounds2Rect;
    private Rect bounds3Rect;
    private Rect bounds4Rect;
    private Rect bounds16Rect;
    private Rect bounds19Rect;
    private Rect bounds20Rect;
    private Rect bounds21Rect;
    private Rect bounds22Rect;
    private Rect addArrowBounds;
    private Rect addImageBounds;
    private Rect bounds25Rect;
    private Rect bounds26Rect;
    private Rect bounds27Rect;
    private Rect bounds28Rect;
    private Rect speakerRect;
    private Paint paint;
    private boolean helpVisible;
    private boolean captureVisible;
    private boolean arActive;
    private boolean auxEnabled;
    private Bitmap whiteBalanceIcon;
    private Bitmap phoneIcon;
    private Bitmap cropBitmap;
    private Bitmap volumeOnIcon;
    private Bitmap volumeOffIcon;
    private Bitmap arIcon;
    private Bitmap timerIcon;
    private Bitmap micIcon;
    public static final String separator = "·";
    private Bitmap chevronLeftIcon;
    private Bitmap chevronRightIcon;
    private Bitmap colorLensIcon;
    private Bitmap firstPageIcon;
    private Bitmap lastPageIcon;
    private Bitmap editIcon;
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
    private boolean busy2;
    private boolean annotateMode;
    private boolean cropActive2;
    private boolean eraseMode;
    private boolean autoCropPending;
    private boolean cropEditMode;
    private ArrayList<PenStroke> strokes;
    private ArrayList<TextBox> textBoxes;
    private ArrayList<DrawArrow> arrows;
    private int viewWidth;
    private int viewHeight;
    private int secondaryTimer;
    private Matrix drawMatrix;
    /**
     * Bit 128 hides the white-balance icon.
     */
    private static int buttonFlags = 0;
    private static final String micLeftTag = "MicLeftP";

    private int drawVolume(Canvas arg11, int arg12, int arg13, int arg14) {
        boolean v0 = true;
        if(this.volumeOffIcon == null) {
            this.volumeOffIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_volume_off_white_24dp);
        }

        if(this.volumeOnIcon == null) {
            this.volumeOnIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_volume_up_white_24dp);
        }

        // Bit 0 of soundFlags chooses the on icon; when it is clear, the off icon is shown.
        if((MainActivity.soundFlags & 1) <= 0) {
            v0 = false;
        }

        int v2 = this.volumeOnIcon.getWidth();
        int v3 = this.volumeOnIcon.getHeight();
        this.drawMatrix.reset();
        Matrix v5 = this.drawMatrix;
        // The icon is centered in the cell. With a 96 px cell and a 72 px icon, the offset is 12
        // px on each axis. Integer division drops the half pixel when the difference is odd.
        int v6 = (arg14 - v2) / 2 + arg12;
        int v7 = (arg14 - v3) / 2 + arg13;
        v5.postTranslate(((float)v6), ((float)v7));
        Bitmap v5_1 = v0 ? this.volumeOnIcon : this.volumeOffIcon;
        arg11.drawBitmap(v5_1, this.drawMatrix, this.paint);
        // The cell is square, using the size argument for both width and height. The same holds
        // for every cell below.
        this.speakerRect.top = arg13;
        this.speakerRect.left = arg12;
        this.speakerRect.right = this.speakerRect.left + arg14;
        this.speakerRect.bottom = this.speakerRect.top + arg14;
        // The paint is left in STROKE style for whoever draws next.
        this.paint.setStyle(Paint.Style.STROKE);
        return this.speakerRect.right;
    }

    private int drawChevronLeft(Canvas arg6, int arg7, int arg8, boolean arg9, int arg10) {
        if(this.chevronLeftIcon == null) {
            this.chevronLeftIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_chevron_left_white_24dp);
        }

        int v0 = this.chevronLeftIcon.getWidth();
        int v1 = this.chevronLeftIcon.getHeight();
        if(arg9) {
            this.drawMatrix.reset();
            Matrix v2 = this.drawMatrix;
            int v3 = (arg10 - v0) / 2 + arg7;
            int v4 = (arg10 - v1) / 2 + arg8;
            v2.postTranslate(((float)v3), ((float)v4));
            // The chevron is hidden while any of the six mode flags is set. The cell bounds below
            // are still recorded.
            if(this.annotateMode || this.cropActive2 || this.busy2 || this.eraseMode || this.autoCropPending || this.cropEditMode) {
            }
            else {
                arg6.drawBitmap(this.chevronLeftIcon, this.drawMatrix, this.paint);
            }
        }

        // The bounds are recorded even when nothing is drawn, so the rectangle always reflects the
        // cell's last layout position.
        this.bounds1Rect.top = arg8;
        this.bounds1Rect.left = arg7;
        this.bounds1Rect.right = this.bounds1Rect.left + arg10;
        this.bounds1Rect.bottom = this.bounds1Rect.top + arg10;
        return this.bounds1Rect.right;
    }

    private int drawFirstPage(Canvas arg6, int arg7, int arg8, boolean arg9, int arg10) {
        if(this.firstPageIcon == null) {
            this.firstPageIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_first_page_white_24dp);
        }

        if(this.closeIcon == null) {
            this.closeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_close_white_24dp);
        }

        int v0 = this.firstPageIcon.getWidth();
        int v1 = this.firstPageIcon.getHeight();
        if(arg9) {
            this.drawMatrix.reset();
            Matrix v2 = this.drawMatrix;
            int v3 = (arg10 - v0) / 2 + arg7;
            int v4 = (arg10 - v1) / 2 + arg8;
            v2.postTranslate(((float)v3), ((float)v4));
            // While any of the six mode flags is set, the cell shows the close icon instead. The
            // close icon is centered with firstPageIcon's size, so both drawables must be the same
            // size to stay centered.
            arg6.drawBitmap(this.annotateMode || this.cropActive2 || this.busy2 || this.eraseMode || this.autoCropPending || this.cropEditMode ? this.closeIcon : this.firstPageIcon, this.drawMatrix, this.paint);
        }

        this.bounds2Rect.top = arg8;
        this.bounds2Rect.left = arg7;
        this.bounds2Rect.right = this.bounds2Rect.left + arg10;
        this.bounds2Rect.bottom = this.bounds2Rect.top + arg10;
        return this.bounds2Rect.right;
    }

    private int drawLastPage(Canvas arg6, int arg7, int arg8, boolean arg9, int arg10) {
        if(this.lastPageIcon == null) {
            this.lastPageIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_last_page_white_24dp);
        }

        if(this.checkIcon2 == null) {
            this.checkIcon2 = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_check_white_24dp);
        }

        int v0 = this.lastPageIcon.getWidth();
        int v1 = this.lastPageIcon.getHeight();
        if(arg9) {
            this.drawMatrix.reset();
            Matrix v2 = this.drawMatrix;
            int v3 = (arg10 - v0) / 2 + arg7;
            int v4 = (arg10 - v1) / 2 + arg8;
            v2.postTranslate(((float)v3), ((float)v4));
            // Same swap to the check icon as in drawFirstPage, centered with lastPageIcon's size,
            // so both icons must match in size.
            arg6.drawBitmap(this.busy2 || this.annotateMode || this.cropActive2 || this.eraseMode || this.autoCropPending || this.cropEditMode ? this.checkIcon2 : this.lastPageIcon, this.drawMatrix, this.paint);
        }

        this.bounds16Rect.top = arg8;
        this.bounds16Rect.left = arg7;
        this.bounds16Rect.right = this.bounds16Rect.left + arg10;
        this.bounds16Rect.bottom = this.bounds16Rect.top + arg10;
        return this.bounds16Rect.right;
    }

    private int drawAddArrow(Canvas arg6, int arg7, int arg8, boolean arg9, int arg10) {
        if(this.addArrowIcon == null) {
            this.addArrowIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_add_arrow_24dp);
        }

        int v0 = this.addArrowIcon.getWidth();
        int v1 = this.addArrowIcon.getHeight();
        if(arg9) {
            this.drawMatrix.reset();
            Matrix v2 = this.drawMatrix;
            int v3 = (arg10 - v0) / 2 + arg7;
            int v4 = (arg10 - v1) / 2 + arg8;
            v2.postTranslate(((float)v3), ((float)v4));
            // FILL style and opaque white are set so that state left by earlier helpers does not
            // change how the bitmap is drawn.
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(-1);
            arg6.drawBitmap(this.addArrowIcon, this.drawMatrix, this.paint);
        }

        this.addArrowBounds.top = arg8;
        this.addArrowBounds.left = arg7;
        this.addArrowBounds.right = this.addArrowBounds.left + arg10;
        this.addArrowBounds.bottom = this.addArrowBounds.top + arg10;
        return this.addArrowBounds.right;
    }

    private int drawAddImage(Canvas arg6, int arg7, int arg8, boolean arg9, int arg10) {
        if(this.addImageIcon == null) {
            this.addImageIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_add_image_24dp);
        }

        int v0 = this.addImageIcon.getWidth();
        int v1 = this.addImageIcon.getHeight();
        if(arg9) {
            this.drawMatrix.reset();
            Matrix v2 = this.drawMatrix;
            int v3 = (arg10 - v0) / 2 + arg7;
            int v4 = (arg10 - v1) / 2 + arg8;
            v2.postTranslate(((float)v3), ((float)v4));
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(-1);
            arg6.drawBitmap(this.addImageIcon, this.drawMatrix, this.paint);
        }

        this.addImageBounds.top = arg8;
        this.addImageBounds.left = arg7;
        this.addImageBounds.right = this.addImageBounds.left + arg10;
        this.addImageBounds.bottom = this.addImageBounds.top + arg10;
        return this.addImageBounds.right;
    }

    private int drawPenWidth(Canvas arg10, int arg11, int arg12, boolean arg13, int arg14) {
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
        int v0 = this.penThickIcon.getWidth();
        int v1 = this.penThickIcon.getHeight();
        if(arg13) {
            this.drawMatrix.reset();
            Matrix v2 = this.drawMatrix;
            int v3 = (arg14 - v0) / 2 + arg11;
            int v4 = (arg14 - v1) / 2 + arg12;
            v2.postTranslate(((float)v3), ((float)v4));
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(PreviewOverlay.accentColor);
            // Vertical shift of the indicator dot: THIN moves it up by a fifth of the icon width,
            // THICK moves it down by the same amount, and MID leaves it centered. With a 72 px
            // icon the shift is 14 px, the dot sits 12 px from the icon's left edge, and its
            // radius is 8 px.
            float v2_1 = 0f;
            switch(MainActivity.penWidth) {
                case THIN: {
                    v2_1 = ((float)(v0 / 5));
                    break;
                }
                case THICK: {
                    v2_1 = -((float)(v0 / 5));
                    break;
                }
                default: {
                    break;
                }
            }

            // The dot is drawn before the icon bitmap, so the icon paints over it.
            arg10.drawCircle(((float)(v3 + v0 / 6)), v4 + ((float)(v1 / 2)) - v2_1, ((float)(v0 / 9)), this.paint);
            // -1 is opaque white. The paint's alpha also applies to drawBitmap, so resetting the
            // color keeps the icon fully opaque after the accent fill.
            this.paint.setColor(-1);
            switch(MainActivity.penWidth) {
                case THIN: {
                    arg10.drawBitmap(this.penThinIcon, this.drawMatrix, this.paint);
                    break;
                }
                case MID: {
                    arg10.drawBitmap(this.penMidIcon, this.drawMatrix, this.paint);
                    break;
                }
                case THICK: {
                    arg10.drawBitmap(this.penThickIcon, this.drawMatrix, this.paint);
                    break;
                }
                default: {
                    break;
                }
            }
        }

        this.bounds22Rect.top = arg12;
        this.bounds22Rect.left = arg11;
        this.bounds22Rect.right = this.bounds22Rect.left + arg14;
        this.bounds22Rect.bottom = this.bounds22Rect.top + arg14;
        return this.bounds22Rect.right;
    }

    private int drawColorPick(Canvas arg7, int arg8, int arg9, boolean arg10, int arg11) {
        if(this.colorPickIcon == null) {
            this.colorPickIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_color_lens_white_24dp);
        }

        int v0 = this.colorPickIcon.getWidth();
        int v1 = this.colorPickIcon.getHeight();
        if(arg10) {
            this.drawMatrix.reset();
            Matrix v2 = this.drawMatrix;
            int v3 = (arg11 - v0) / 2 + arg8;
            int v4 = (arg11 - v1) / 2 + arg9;
            v2.postTranslate(((float)v3), ((float)v4));
            arg7.drawBitmap(this.colorPickIcon, this.drawMatrix, this.paint);
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setStrokeWidth(1f);
            this.paint.setColor(MainActivity.penColor);
            // Swatch of the current pen color, centered in the cell with a radius of one tenth of
            // the icon width.
            arg7.drawCircle(((float)(arg8 + arg11 / 2)), ((float)(arg11 / 2 + arg9)), ((float)(v0 / 10)), this.paint);
            // A white swatch gets a black outline so it stays visible
            if(MainActivity.penColor == -1) {
                this.paint.setStyle(Paint.Style.STROKE);
                // -16777216 is 0xFF000000, opaque black.
                this.paint.setColor(-16777216);
                arg7.drawCircle(((float)(arg8 + arg11 / 2)), ((float)(arg11 / 2 + arg9)), ((float)(v0 / 10)), this.paint);
            }
        }

        this.bounds25Rect.top = arg9;
        this.bounds25Rect.left = arg8;
        this.bounds25Rect.right = this.bounds25Rect.left + arg11;
        this.bounds25Rect.bottom = this.bounds25Rect.top + arg11;
        return this.bounds25Rect.right;
    }

    private int drawTitle(Canvas arg6, int arg7, int arg8, boolean arg9, int arg10) {
        if(this.titleIcon == null) {
            this.titleIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_title_white_24dp);
        }

        int v0 = this.titleIcon.getWidth();
        int v1 = this.titleIcon.getHeight();
        if(arg9) {
            this.drawMatrix.reset();
            Matrix v2 = this.drawMatrix;
            int v3 = (arg10 - v0) / 2 + arg7;
            int v4 = (arg10 - v1) / 2 + arg8;
            v2.postTranslate(((float)v3), ((float)v4));
            arg6.drawBitmap(this.titleIcon, this.drawMatrix, this.paint);
        }

        this.bounds26Rect.top = arg8;
        this.bounds26Rect.left = arg7;
        this.bounds26Rect.right = this.bounds26Rect.left + arg10;
        this.bounds26Rect.bottom = this.bounds26Rect.top + arg10;
        return this.bounds26Rect.right;
    }

    private int drawText(Canvas arg6, int arg7, int arg8, boolean arg9, int arg10) {
        if(this.textIcon == null) {
            this.textIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_text_fields_white_24dp);
        }

        int v0 = this.textIcon.getWidth();
        int v1 = this.textIcon.getHeight();
        if(arg9) {
            this.drawMatrix.reset();
            Matrix v2 = this.drawMatrix;
            int v3 = (arg10 - v0) / 2 + arg7;
            int v4 = (arg10 - v1) / 2 + arg8;
            v2.postTranslate(((float)v3), ((float)v4));
            arg6.drawBitmap(this.textIcon, this.drawMatrix, this.paint);
        }

        this.bounds27Rect.top = arg8;
        this.bounds27Rect.left = arg7;
        this.bounds27Rect.right = this.bounds27Rect.left + arg10;
        this.bounds27Rect.bottom = this.bounds27Rect.top + arg10;
        return this.bounds27Rect.right;
    }

    private int drawRotate(Canvas arg6, int arg7, int arg8, boolean arg9, int arg10) {
        if(this.rotateIcon2 == null) {
            this.rotateIcon2 = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_rotate_90_degrees_ccw_white_24dp);
        }

        int v0 = this.rotateIcon2.getWidth();
        int v1 = this.rotateIcon2.getHeight();
        if(arg9) {
            this.drawMatrix.reset();
            Matrix v2 = this.drawMatrix;
            int v3 = (arg10 - v0) / 2 + arg7;
            int v4 = (arg10 - v1) / 2 + arg8;
            v2.postTranslate(((float)v3), ((float)v4));
            arg6.drawBitmap(this.rotateIcon2, this.drawMatrix, this.paint);
        }

        this.bounds28Rect.top = arg8;
        this.bounds28Rect.left = arg7;
        this.bounds28Rect.right = this.bounds28Rect.left + arg10;
        this.bounds28Rect.bottom = this.bounds28Rect.top + arg10;
        return this.bounds28Rect.right;
    }

    /**
     * The cell bounds are kept even when there is nothing to undo and the icon is hidden.
     */
    private int drawUndo(Canvas arg6, int arg7, int arg8, boolean arg9, int arg10) {
        if(this.undoIcon == null) {
            this.undoIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_undo_white_24dp);
        }

        int v0 = this.undoIcon.getWidth();
        int v1 = this.undoIcon.getHeight();
        if(arg9) {
            this.drawMatrix.reset();
            Matrix v2 = this.drawMatrix;
            int v3 = (arg10 - v0) / 2 + arg7;
            int v4 = (arg10 - v1) / 2 + arg8;
            v2.postTranslate(((float)v3), ((float)v4));
            // Undo is only shown when there is something to undo
            if(this.strokes.size() > 0 || this.cropBitmap != null || this.arrows.size() > 0 || this.textBoxes.size() > 0) {
                this.paint.setColor(-1);
                arg6.drawBitmap(this.undoIcon, this.drawMatrix, this.paint);
            }
        }

        this.bounds21Rect.top = arg8;
        this.bounds21Rect.left = arg7;
        this.bounds21Rect.right = this.bounds21Rect.left + arg10;
        this.bounds21Rect.bottom = this.bounds21Rect.top + arg10;
        return this.bounds21Rect.right;
    }

    /**
     * The edit icon is hidden while any of the six mode flags is set.
     */
    private int drawEdit(Canvas arg7, int arg8, int arg9, boolean arg10, int arg11) {
        if(this.editIcon == null) {
            this.editIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_mode_edit_white_24dp);
        }

        int v0 = this.editIcon.getWidth();
        int v1 = this.editIcon.getHeight();
        if(arg10) {
            this.drawMatrix.reset();
            Matrix v2 = this.drawMatrix;
            int v3 = (arg11 - v0) / 2 + arg8;
            int v4 = (arg11 - v1) / 2 + arg9;
            v2.postTranslate(((float)v3), ((float)v4));
            if(!this.busy2 && !this.annotateMode && !this.cropActive2 && !this.eraseMode && !this.autoCropPending && !this.cropEditMode) {
                this.paint.setColor(-1);
                Paint v3_1 = new Paint();
                arg7.drawBitmap(this.editIcon, this.drawMatrix, this.paint);
            }
        }

        this.bounds20Rect.top = arg9;
        this.bounds20Rect.left = arg8;
        this.bounds20Rect.right = this.bounds20Rect.left + arg11;
        this.bounds20Rect.bottom = this.bounds20Rect.top + arg11;
        return this.bounds20Rect.right;
    }

    /**
     * The crop icon is hidden under the same six mode flags as the edit icon.
     */
    private int drawCrop(Canvas arg6, int arg7, int arg8, boolean arg9, int arg10) {
        if(this.cropIcon == null) {
            this.cropIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_crop_white_24dp);
        }

        int v0 = this.cropIcon.getWidth();
        int v1 = this.cropIcon.getHeight();
        if(arg9) {
            this.drawMatrix.reset();
            Matrix v2 = this.drawMatrix;
            int v3 = (arg10 - v0) / 2 + arg7;
            int v4 = (arg10 - v1) / 2 + arg8;
            v2.postTranslate(((float)v3), ((float)v4));
            if(!this.annotateMode && !this.busy2 && !this.cropActive2 && !this.eraseMode && !this.autoCropPending && !this.cropEditMode) {
                arg6.drawBitmap(this.cropIcon, this.drawMatrix, this.paint);
            }
        }

        this.bounds19Rect.top = arg8;
        this.bounds19Rect.left = arg7;
        this.bounds19Rect.right = this.bounds19Rect.left + arg10;
        this.bounds19Rect.bottom = this.bounds19Rect.top + arg10;
        return this.bounds19Rect.right;
    }

    /**
     * The AR icon is drawn only outside headsetMode. It is lifted 4 dp above center, or 6 dp while
     * arActive, to leave room for the underline. At 2 px per dp that is 8 or 12 px.
     */
    private int drawArButton(Canvas arg7, int arg8, int arg9, int arg10, int arg11, int arg12) {
        if(this.arIcon == null) {
            this.arIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_ar_white_24dp);
        }

        int v0 = this.arIcon.getWidth();
        int v1 = this.arIcon.getHeight();
        // v2 is the pixel value dpToPixels returns for 1.
        int v2 = this.dpToPixels(1);
        if(!MainActivity.headsetMode) {
            this.drawMatrix.reset();
            int v3 = v2 * 4;
            if(this.arActive) {
                v3 = v3 + v2 * 2;
            }

            this.drawMatrix.postTranslate(((float)((arg12 - v0) / 2 + arg8)), ((float)((arg12 - v1) / 2 + arg9 - v3)));
            arg7.drawBitmap(this.arIcon, this.drawMatrix, this.paint);
            if(this.arActive) {
                Rect v0_1 = new Rect();
                v0_1.left = arg8;
                v0_1.right = arg8 + arg12;
                // The underline is 1 dp tall and ends 2 px above y + arg11.
                v0_1.top = arg9 + arg11 - v2 - 2;
                v0_1.bottom = v0_1.top + v2;
                this.paint.setStrokeWidth(((float)this.strokeWidth));
                this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                this.paint.setColor(PreviewOverlay.accentColor);
                arg7.drawRect(v0_1, this.paint);
            }
        }

        // drawArButton and drawMic both write audioRect, so they share one cell. headsetMode
        // decides which icon is drawn; whichever of the two runs last sets the rectangle.
        this.audioRect.top = arg9;
        this.audioRect.left = arg8;
        this.audioRect.right = this.audioRect.left + arg12;
        this.audioRect.bottom = this.audioRect.top + arg12;
        return this.audioRect.right;
    }

    /**
     * The icon is lifted 4 dp, or 6 dp while auxEnabled, the same way drawArButton lifts for
     * arActive.
     */
    private int drawTimer(Canvas arg8, int arg9, int arg10, int arg11, int arg12, int arg13) {
        if(this.timerIcon == null) {
            this.timerIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_timer_white_24dp);
        }

        int v0 = this.timerIcon.getWidth();
        int v1 = this.timerIcon.getHeight();
        int v2 = this.dpToPixels(1);
        if(!MainActivity.headsetMode) {
            this.drawMatrix.reset();
            int v3 = v2 * 4;
            int v4 = v3;
            if(this.auxEnabled) {
                v4 = v2 * 2 + v3;
            }

            this.drawMatrix.postTranslate(((float)((arg13 - v0) / 2 + arg9)), ((float)((arg13 - v1) / 2 + arg10 - v4)));
            arg8.drawBitmap(this.timerIcon, this.drawMatrix, this.paint);
            int v10 = MainActivity.timerCountdown;
            // The stroke width is set before drawCountdown, so the countdown is drawn with it.
            this.paint.setStrokeWidth(((float)this.strokeWidth));
            if(v10 > 0) {
                // The countdown sits a quarter of (arg12 - arg11) plus 4 dp above its baseline.
                // That baseline is arg12 while the preview is active and the full view height
                // otherwise. With arg11 = 100 and arg12 = 300, it is drawn at 300 - 50 - 4 dp.
                int v11 = (arg12 - arg11) / 4;
                int v12 = this.isPreviewActive() ? arg12 : this.viewHeight;
                this.drawCountdown(arg8, v10, arg9, v12 - v11 - v3, arg13, v11, true);
            }

            if(this.auxEnabled) {
                Rect v1_1 = new Rect();
                v1_1.left = arg9;
                v1_1.right = arg9 + arg13;
                // The accent bar is strokeWidth tall and its bottom is at arg10 + arg12.
                v1_1.top = arg10 + arg12 - this.strokeWidth;
                v1_1.bottom = v1_1.top + this.strokeWidth;
                // The secondary countdown uses the same placement as the main countdown, so both
                // are drawn at the same spot.
                if(this.secondaryTimer > 0) {
                    int v10_1 = (arg12 - arg11) / 4;
                    int v11_1 = this.isPreviewActive() ? arg12 : this.viewHeight;
                    this.drawCountdown(arg8, this.secondaryTimer, arg9, v11_1 - v10_1 - v3, arg13, v10_1, true);
                }

                this.paint.setStrokeWidth(((float)this.strokeWidth));
                this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                this.paint.setColor(PreviewOverlay.accentColor);
                arg8.drawRect(v1_1, this.paint);
            }
        }

        this.auxRect.top = arg10;
        this.auxRect.left = arg9;
        this.auxRect.right = this.auxRect.left + arg13;
        this.auxRect.bottom = this.auxRect.top + arg13;
        return this.auxRect.right;
    }

    private int drawWhiteBalance(Canvas arg7, int arg8, int arg9, int arg10, int arg11, int arg12) {
        if(this.whiteBalanceIcon == null) {
            this.whiteBalanceIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_white_balance_24dp);
        }

        int v0 = this.whiteBalanceIcon.getWidth();
        int v1 = this.whiteBalanceIcon.getHeight();
        // The icon is drawn only while captureVisible is set and bit 128 of buttonFlags is clear.
        // The bounds are recorded either way.
        if(this.captureVisible && (buttonFlags & 128) == 0) {
            this.drawMatrix.reset();
            Matrix v2 = this.drawMatrix;
            int v0_1 = (arg12 - v0) / 2 + arg8;
            int v3 = (arg12 - v1) / 2 + arg9;
            v2.postTranslate(((float)v0_1), ((float)v3));
            this.paint.setColor(-1);
            arg7.drawBitmap(this.whiteBalanceIcon, this.drawMatrix, this.paint);
            if(this.isCameraActive()) {
                // v0 is reused for the 1 dp pixel height now that the icon width is no longer
                // needed.
                v0 = this.dpToPixels(1);
                Rect v1_1 = new Rect();
                v1_1.left = arg8;
                v1_1.right = arg8 + arg12;
                // The bar top is measured from arg11 directly, not from y, and it ends 2 px above
                // arg11. No stroke width is set here, so the bar uses whatever width the paint
                // already has.
                v1_1.top = arg11 - v0 - 2;
                v1_1.bottom = v1_1.top + v0;
                this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                this.paint.setColor(PreviewOverlay.accentColor);
                arg7.drawRect(v1_1, this.paint);
            }
        }

        this.captureRect.top = arg9;
        this.captureRect.left = arg8;
        this.captureRect.right = this.captureRect.left + arg12;
        this.captureRect.bottom = this.captureRect.top + arg12;
        return this.captureRect.right;
    }

    /**
     * The mic icon is drawn only in headsetMode, lifted 4 dp, or 6 dp while arActive.
     */
    private int drawMic(Canvas arg7, int arg8, int arg9, int arg10, int arg11, int arg12) {
        if(this.micIcon == null) {
            this.micIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_headset_mic_white_24dp);
        }

        int v0 = this.micIcon.getWidth();
        int v1 = this.micIcon.getHeight();
        int v2 = this.dpToPixels(1);
        if(MainActivity.headsetMode) {
            this.drawMatrix.reset();
            int v2_1 = v2 * 4;
            if(this.arActive) {
                v2_1 += v2 * 2;
            }

            this.drawMatrix.postTranslate(((float)((arg12 - v0) / 2 + arg8)), ((float)((arg12 - v1) / 2 - v2_1 + arg9)));
            arg7.drawBitmap(this.micIcon, this.drawMatrix, this.paint);
            // The accent underline is strokeWidth tall at the bottom of y + arg11, shown only in
            // double-press mode.
            if(this.isDoublePressMode()) {
                Rect v0_1 = new Rect();
                v0_1.left = arg8;
                v0_1.right = arg8 + arg12;
                v0_1.top = arg9 + arg11 - this.strokeWidth;
                v0_1.bottom = v0_1.top + this.strokeWidth;
                this.paint.setStrokeWidth(((float)this.strokeWidth));
                this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                this.paint.setColor(PreviewOverlay.accentColor);
                arg7.drawRect(v0_1, this.paint);
            }
        }

        // Same audioRect as drawArButton; see the note there.
        this.audioRect.top = arg9;
        this.audioRect.left = arg8;
        this.audioRect.right = this.audioRect.left + arg12;
        this.audioRect.bottom = this.audioRect.top + arg12;
        return this.audioRect.right;
    }

    private int drawChevronRight(Canvas arg6, int arg7, int arg8, boolean arg9, int arg10) {
        if(this.chevronRightIcon == null) {
            this.chevronRightIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_chevron_right_white_24dp);
        }

        int v0 = this.chevronRightIcon.getWidth();
        int v1 = this.chevronRightIcon.getHeight();
        if(arg9) {
            this.drawMatrix.reset();
            Matrix v2 = this.drawMatrix;
            int v3 = (arg10 - v0) / 2 + arg7;
            int v4 = (arg10 - v1) / 2 + arg8;
            v2.postTranslate(((float)v3), ((float)v4));
            if(!this.annotateMode && !this.busy2 && !this.cropActive2 && !this.eraseMode && !this.autoCropPending && !this.cropEditMode) {
                arg6.drawBitmap(this.chevronRightIcon, this.drawMatrix, this.paint);
            }
        }

        this.bounds3Rect.top = arg8;
        this.bounds3Rect.left = arg7;
        this.bounds3Rect.right = this.bounds3Rect.left + arg10;
        this.bounds3Rect.bottom = this.bounds3Rect.top + arg10;
        return this.bounds3Rect.right;
    }

    /**
     * The band spans the full width and is verticalPadding tall. It is darker (alpha 128 instead
     * of 32) while help is visible. This call also sets barRect.left/right for drawBottomBar and
     * drawDimBand.
     */
    private void drawTopBar(Canvas arg4) {
        this.barRect.left = 0;
        this.barRect.right = this.viewWidth;
        this.barRect.top = 0;
        this.barRect.bottom = this.verticalPadding;
        this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        int v0 = this.helpVisible ? PreviewOverlay.dimColor : PreviewOverlay.shadowColor;
        this.paint.setColor(v0);
        arg4.drawRect(this.barRect, this.paint);
    }

    /**
     * Only top and bottom are set here; left and right come from drawTopBar, so the top bar must
     * be drawn first or this band uses stale horizontal edges.
     */
    private void drawBottomBar(Canvas arg5) {
        this.barRect.top = this.viewHeight - this.verticalPadding;
        this.barRect.bottom = this.viewHeight;
        this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        int v0 = this.helpVisible ? PreviewOverlay.dimColor : PreviewOverlay.shadowColor;
        this.paint.setColor(v0);
        arg5.drawRect(this.barRect, this.paint);
    }

    /**
     * Also relies on barRect.left/right from drawTopBar. Leaves the paint opaque white for the
     * next caller.
     */
    private void drawDimBand(Canvas arg3, int arg4, int arg5) {
        this.barRect.top = arg4;
        this.barRect.bottom = arg4 + arg5;
        this.paint.setColor(PreviewOverlay.shadowColor);
        arg3.drawRect(this.barRect, this.paint);
        this.paint.setColor(-1);
    }

    private int drawColorLens(Canvas arg7, int arg8, int arg9, boolean arg10, int arg11) {
        if(this.colorLensIcon == null) {
            this.colorLensIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_color_lens_white_24dp);
        }

        int v0 = this.colorLensIcon.getWidth();
        int v1 = this.colorLensIcon.getHeight();
        this.drawMatrix.reset();
        Matrix v2 = this.drawMatrix;
        int v3 = (arg11 - v0) / 2 + arg8;
        int v4 = (arg11 - v1) / 2 + arg9;
        v2.postTranslate(((float)v3), ((float)v4));
        // Only three of the six mode flags hide this icon; eraseMode, autoCropPending and
        // cropEditMode do not.
        if(!this.annotateMode && !this.busy2 && !this.cropActive2) {
            arg7.drawBitmap(this.colorLensIcon, this.drawMatrix, this.paint);
            // The flag controls only the accent underline. The icon is drawn whenever the three
            // flags above are clear.
            if(arg10) {
                int v0_1 = this.dpToPixels(1);
                Rect v1_1 = new Rect();
                v1_1.left = arg8;
                v1_1.right = arg8 + arg11;
                v1_1.top = arg9 + arg11 - v0_1 - 2;
                v1_1.bottom = v1_1.top + v0_1;
                this.paint.setStrokeWidth(((float)this.strokeWidth));
                this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                this.paint.setColor(PreviewOverlay.accentColor);
                arg7.drawRect(v1_1, this.paint);
            }
        }

        this.bounds4Rect.top = arg9;
        this.bounds4Rect.left = arg8;
        this.bounds4Rect.right = this.bounds4Rect.left + arg11;
        this.bounds4Rect.bottom = this.bounds4Rect.top + arg11;
        return this.bounds4Rect.right;
    }

}
