/*
 * Draws overlays on top of a scanned page bitmap and handles touch in two modes that share the
 * same view state. In OCR mode, pinch-zoom and drag pan the view, each OCR word box from the
 * GPDFContents tag is shaded, and a long press selects the word under the finger. In edit mode,
 * touches either record freehand lines into the DrawLine list, move or corner-scale one signature
 * or stamp bitmap, or sample a color, and a magnifier circle follows the finger while it is down.
 * drawEditPoints writes the fitted-bitmap bounds and scale into static DrawLine fields.
 * getBoundingRect, addPointWithinPreview, addSignatureImage and getSignRect read those fields
 * back, so they only give sensible results after an edit-mode draw pass. Changes are reported
 * through IDrawImageViewCallback: onDrawIsDirty for lines and signature, and onColorPickDone or
 * onColorPickError for color picks.
 */
package com.brivetia.skanapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.MotionEventCompat;

import com.brivetia.skanapp.pdf.GPDFContents;
import com.brivetia.skanapp.pdf.GPDFOCRWord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DrawImageView extends AppCompatImageView {


    private static final String TAG = "DrawImageView";

    private int color = Color.BLACK;
    /**
     * Half-transparent orange fill for the currently selected OCR word box.
     */
    private int mSelectedColor = Color.argb(128, 255, 150, 50);
    /**
     * Quarter-transparent yellow fill for every other OCR word box, so the page text stays
     * readable underneath.
     */
    private int mHighlighedColor = Color.argb(64, 255, 255, 0);
    private float width =  4f;

    /**
     * init puts one Holder in this list. onDraw loops over every Holder, while drawEditPoints
     * paints only with the last one.
     */
    private List<Holder> holderList = new ArrayList<>();

    private int mPenWidth;

    /**
     * Bundles a Path with a round-jointed, anti-aliased stroke Paint. The paint's color, style and
     * width are overwritten on each draw pass, so the constructor values only hold until the first
     * onDraw.
     */
    private class Holder {
        Path path = new Path();
        Paint paint = new Paint();

        Holder( int color , float width ) {
            paint.setAntiAlias( true );
            paint.setStrokeWidth( width );
            paint.setColor( color );
            paint.setStyle( Paint.Style.STROKE);
            paint.setStrokeJoin( Paint.Join.ROUND );
            paint.setStrokeCap( Paint.Cap.ROUND );
        }
    }


    private int mSelectedIdx = 0;

    private float mLastTouchX = 0;
    private float mLastTouchY = 0;
    /**
     * Running total of OCR-mode pan deltas in view pixels. onLongPress subtracts it from the touch
     * point to undo the scroll before hit-testing words.
     */
    private float mPosX = 0;
    private float mPosY = 0;
    private float mScrolledX = 0;
    private float mScrolledY = 0;

    /**
     * Current pinch-zoom factor applied through setScaleX/setScaleY, kept within 0.1 to 10 by
     * ScaleListener.
     */
    private float  mScaleFactor = 1.0f;

    private ScaleGestureDetector mScaleGestureDetector;
    // The 'active pointer' is the one currently moving our object.
    private int mActivePointerId = -1;

    /**
     * true means OCR/pan-zoom mode and false means edit mode (lines and signature). Nearly every
     * touch and draw branch is chosen by this flag.
     */
    private boolean mOCRorImageMode = true;
    /**
     * When set, the next ACTION_DOWN is consumed by doPickColor instead of starting a stroke. It
     * is cleared only after a pick inside the bitmap succeeds.
     */
    private boolean mIsColorPicking = false;



    public int getSelectedColor(){
        return mSelectedColor;
    }

    /**
     * Freehand strokes in view coordinates, one DrawLine per finger-down. The last element is the
     * stroke that new points are appended to.
     */
    private ArrayList<DrawLine> mEditPoints = new ArrayList<>();

    /**
     * Switching to edit mode (false) calls resetScrollZoom, so the stored stroke and signature
     * coordinates line up with the unzoomed, unscrolled view that drawEditPoints maps onto the
     * bitmap.
     */
    public void setOCRorImageMode( boolean ocrOrImage) {

        mOCRorImageMode = ocrOrImage;

        if( mOCRorImageMode == false) {
            // reset scroll and zoom when getting into edit / image mode
            resetScrollZoom();

        }
    }

    /**
     * Returns the largest uniform factor that fits a width2 x height2 box inside width1 x height1
     * while keeping the aspect ratio. Example: getScale(360, 480, 600, 200) = min(480/200 = 2.4,
     * 360/600 = 0.6) = 0.6.
     */
    private float getScale( float width1, float height1,float width2,float height2) {

        float heightScale = height1 / height2;

        float widthScale = width1 / width2;

        return Math.min( heightScale, widthScale );
    }

    /**
     * Builds the on-screen rectangle that the fitted page bitmap occupies, from the static
     * DrawLine bounds last written by drawEditPoints.
     */
    private RectF getBoundingRect() {

        RectF rect = new RectF();

        rect.left = DrawLine.LEFT;
        rect.right = DrawLine.RIGHT;
        rect.top = DrawLine.TOP;
        rect.bottom = DrawLine.BOTTOM;
        return rect;
    }

    /**
     * Replaces any current signature, then sizes the new one to fit within a third of the page
     * area in each direction. Example: page area 1080x1440 gives limits 360x480, so a 600x200
     * bitmap gets scale 0.6 and an area of 360x120. A signature sits with its left edge at the
     * horizontal middle and its bottom on the page bottom, while a stamp is centered. Exceptions
     * are swallowed, so a failure leaves the view without a signature.
     */
    public void addSignatureImage( Bitmap bmp, boolean isSignatureStamp) {

        try {
            deleteImageSign();
            mBmpImageSign = bmp;
            mIsSignature = isSignatureStamp;

            RectF boundingRect = getBoundingRect();

            float boundingWidth = boundingRect.width();
            float boundingHeight = boundingRect.height();

            float widthLimit = boundingWidth / 3;
            float heightLimit = boundingHeight / 3;

            float bmpWidth = mBmpImageSign.getWidth();
            float bmpHeight = mBmpImageSign.getHeight();

            // mBmpImageSignScale maps signature pixels to view pixels. The later corner drags
            // recompute it from the current area size.
            mBmpImageSignScale = getScale( widthLimit, heightLimit, bmpWidth, bmpHeight);

            if( mIsSignature) {
                // fit, start at horizontal center and stick to bottom
                mBmpImageSignUpLeft.x = (boundingRect.left + boundingRect.right) / 2;
                mBmpImageSignUpLeft.y = boundingRect.bottom - mBmpImageSignScale * bmpHeight;

            } else {
                // fit and center
                mBmpImageSignUpLeft.x = (boundingRect.left + boundingRect.right - mBmpImageSignScale * bmpWidth) / 2;
                mBmpImageSignUpLeft.y = (boundingRect.top + boundingRect.bottom - mBmpImageSignScale * bmpHeight) / 2;

            }

            // mBmpImageSignArea is the on-screen rectangle used both for drawing the bitmap and
            // for hit-testing, so it has to match the scale chosen above.
            mBmpImageSignArea.left = mBmpImageSignUpLeft.x;
            mBmpImageSignArea.top = mBmpImageSignUpLeft.y;
            mBmpImageSignArea.right = mBmpImageSignArea.left + bmpWidth * mBmpImageSignScale ;
            mBmpImageSignArea.bottom = mBmpImageSignArea.top + bmpHeight * mBmpImageSignScale;

            invalidate();

            if( mCallback != null ) {
                mCallback.onDrawIsDirty(true);
            }

        } catch ( Exception e) {

        }
    }

    public Bitmap getSignBitmap() {
        return mBmpImageSign;
    }

    /**
     * Converts the on-screen signature rectangle back into page-bitmap pixel coordinates. It
     * returns an empty Rect when no signature is set.
     */
    public Rect getSignRect() {

        Rect rect = new Rect();

        if( mBmpImageSign == null) {
            return rect;
        }
        // RIGHT + LEFT equals the view width because drawEditPoints sets RIGHT = viewWidth - LEFT,
        // and the same holds for the height.
        int areaWidth = (int)( DrawLine.RIGHT + DrawLine.LEFT);
        int areaHeight = (int)(DrawLine.BOTTOM + DrawLine.TOP);
        GPDFContents pdfContents = (GPDFContents)getTag();

        int bmpWidth = getOriginalBitmap().getWidth();
        int bmpHeight = getOriginalBitmap().getHeight();

        // DrawLine.SCALE stores bitmap pixels per view pixel, so its inverse is the
        // view-per-bitmap factor. Example: view 1080 wide, bitmap 2160 wide gives scale 0.5 and
        // horizontal padding 0, so an area left of 540 becomes (540 - 0) / 0.5 = 1080 bitmap
        // pixels.
        float scale = 1.0f / DrawLine.SCALE;

        rect.left = (int)( (mBmpImageSignArea.left - (int)( (areaWidth - scale * bmpWidth) / 2 )) / scale );
        rect.top = (int)( (mBmpImageSignArea.top - (int)( (areaHeight - scale * bmpHeight) / 2 )) / scale );
        rect.right = (int)( (mBmpImageSignArea.right - (int)( (areaWidth -  scale * bmpWidth) / 2 )) / scale );
        rect.bottom = (int)( (mBmpImageSignArea.bottom - (int)( (areaHeight -  scale * bmpHeight) / 2 )) / scale );
        return rect;
    }


    /**
     * Undoes pinch-zoom and pan completely: the view scale goes back to 1, the scroll to the
     * origin and the pan total to zero, so long-press hit-testing and edit coordinates start from
     * an untransformed view.
     */
    public void resetScrollZoom() {

        mScaleFactor = 1.0f;
        setScaleX( mScaleFactor);
        setScaleY( mScaleFactor);
        scrollTo( 0,0);
        mPosX = 0;
        mPosY = 0;
    }

    public boolean isOCRorImageMode() {
        return mOCRorImageMode;
    }

    public boolean hasSignatureImage() {
        return mBmpImageSign != null;
    }

    /**
     * Applies pinch gestures only in OCR mode. Returning false in edit mode tells the detector the
     * event was not used, so strokes are never zoomed.
     */
    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            if( mOCRorImageMode == false) {
                return false;
            }
            // Scale factors multiply across gesture steps. Example: 8.0 times 1.5 would be 12,
            // which the clamp below cuts to 10.
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max( 0.1f, Math.min(mScaleFactor, 10.0f));

            setScaleX( mScaleFactor);
            setScaleY( mScaleFactor);

            return true;
        }
    }

    /**
     * Every constructor creates the scale detector before init. onTouchEvent calls the detector on
     * every event and would fail on a null detector.
     */
    public DrawImageView( Context context ) {
        super( context );
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());

        init();
    }

    public DrawImageView( Context context , AttributeSet attrs ) {
        super( context , attrs );

        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
        init();
    }

    public DrawImageView( Context context , AttributeSet attrs , int defStyle ) {

        super( context , attrs , defStyle );

        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
        init();
    }

    public void setCallback( IDrawImageViewCallback callback) {
        mCallback = callback;
    }

    /**
     * Asks the GPDFContents tag whether the OCR data changed. A missing tag, or any exception such
     * as a tag of another type, is treated as not dirty.
     */
    public boolean isOCRDirty() {
        try {
            if( getTag() == null) {
                return false;
            }
            return ((GPDFContents)getTag()).isOCRDirty();

        } catch ( Exception e) {
            return false;
        }
    }

    /**
     * Edit content counts as dirty whenever a signature bitmap exists or at least one stroke entry
     * exists, even if that stroke has no points yet.
     */
    public boolean isImageDirty() {
        try {
            if( mBmpImageSign == null && mEditPoints.size() <= 0) {
                return false;
            }
            return true;

        } catch ( Exception e) {
            return false;
        }
    }


    private IDrawImageViewCallback mCallback = null;
    /**
     * Seeds the single Holder from the current color and width fields and converts the 1dp handle
     * outline width to pixels once.
     */
    private void init() {

        holderList.add( new Holder( color , width ) );
        mPenWidth = dpToPx(1);
    }

    /**
     * Magnifier bitmap, allocated on the first draw with a finger down and reused afterwards, so
     * its size is fixed by handleSize3 at that time.
     */
    private Bitmap mBmpEditingZoom = null;

    private Matrix ICON_MATRIX = new Matrix();
    private Paint mEditingPaint = null;

    private int mColorRecording = Color.argb(255, 242, 85, 18); // #F25512
    private int TOOLBAR_PAD_HORZ_PX = 0; // convert from 4dp to pixel
    private Rect mReturnArea = new Rect();

    /**
     * Angle applied to the magnifier matrix, rotating about the center of the fitted page.
     */
    private int mRotatePreviewAngle = 0;

    // signature
    private Bitmap mBmpImageSign = null;
    private PointF mBmpImageSignUpLeft = new PointF();
    /**
     * Offset from the signature's top-left corner to the finger at touch-down. ACTION_MOVE uses it
     * to clamp a body drag so the whole signature area stays inside the page.
     */
    private PointF mBmpImageSignUpLeftTapDelta = new PointF();
    private float mBmpImageSignScale = 1.0f;
    private RectF mBmpImageSignArea = new RectF();

    private boolean mIsSignature = false;

    // 0 - not selected, 1 - area hit, 2 to 5 - corner hit (scaling)
    private int mBmpImageSignAreaIsHit = 0;


    /**
     * Sets the magnifier target box to size x size from its current top-left. Only its left/top
     * are used as the draw position later, and drawEditPoints shifts the whole box once by 4dp.
     */
    public void setZoomSize( int size) {

        mReturnArea.right = mReturnArea.left + size;
        mReturnArea.bottom = mReturnArea.top + size;
    }

    /**
     * Returns true when the two values differ by more than 20.
     */
    private boolean isTooFar( float x, float y) {

        if( Math.abs( x - y) > 20) {
            return true;
        }
        return false;
    }

    /**
     * Only OCR mode hit-tests words. The last touch point is shifted by the pan total to get back
     * to unscrolled view coordinates, and a hit makes that word the tag's selected word.
     */
    public boolean onLongPress() {

        if (mOCRorImageMode == false) {

            return false;
        }

        if (mLastTouchX != -1f && mLastTouchY != -1f) {

            return isWordFoundAtXY(mLastTouchX - mPosX, mLastTouchY - mPosY);
        }

        return false;
    }

    /**
     * Reads the selected word from the GPDFContents tag, or returns null when there is no tag or
     * the read throws.
     */
    public GPDFOCRWord getSelectedWord() {
        try {
            if (getTag() == null) {
                return null;
            }
            return((GPDFContents)getTag()).getSelectedWord();

        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Tests the point against each OCR word box after mapping it into view space, and selects the
     * first box in list order that contains it. No tag, no hit, or an exception gives false and
     * leaves the selection unchanged.
     */
    private boolean isWordFoundAtXY( float xx , float yy){
        try {
            if( getTag() == null) {
                return false;
            }
            GPDFContents pdfContents = (GPDFContents)getTag();
            List<GPDFOCRWord> list = pdfContents.getWords();

            int viewWidth = getWidth();
            int viewHeight = getHeight();

            int bmpWidth = pdfContents.getBmpWidth();
            int bmpHeight = pdfContents.getBmpHeight();

            // The same fit-center math as onDraw, but it uses the sizes stored in GPDFContents and
            // the view size. The padding is divided by scale, which puts it in bitmap units.
            // Example: view 1080x1920, bitmap 2160x2880 gives scale 0.5, horizontal padding 0 and
            // vertical padding (1920 - 1440) / 2 / 0.5 = 480.
            float scale = Math.min( (float)viewWidth / bmpWidth, (float)viewHeight / bmpHeight);
            float paddingHorizontal = (viewWidth - scale * bmpWidth) / 2 / scale;
            float paddingVertical = (viewHeight - scale * bmpHeight) / 2 / scale;

            for (GPDFOCRWord word : list) {

                RectF rect = word.getRect();
                RectF scaledRect = GPDFOCRWord.getScaledRect(rect, scale, scale, paddingHorizontal, paddingVertical);
                if( scaledRect.contains( xx, yy) ) {
                    pdfContents.setSelectedWordIndex( word.getIndex());
                    return true;
                }
            }

        } catch (Exception e) {

        }
        return false;
    }

    /**
     * After the image itself is drawn, each Holder paints the overlay for the current mode, but
     * only while a GPDFContents tag is attached. OCR mode fills every word box, while edit mode
     * hands off to drawEditPoints. Exceptions are swallowed, so a bad tag or drawable just leaves
     * the overlay out.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Holder holder;
        for (Iterator<Holder> iterator = holderList.iterator(); iterator.hasNext(); ) {

            holder = iterator.next();
            holder.paint.setColor( Color.WHITE );
            if( getTag() != null) {
                try {
                    // Filled rectangles are needed because the word boxes are drawn as translucent
                    // color washes over the text, not as outlines.
                    holder.paint.setStyle( Paint.Style.FILL_AND_STROKE );
                    int viewWidth = canvas.getWidth();
                    int viewHeight = canvas.getHeight();
                    holder.paint.setColor(Color.RED);
                    holder.paint.setStrokeWidth(1);

                    GPDFContents pdfContents = (GPDFContents)getTag();

                    Bitmap bmp = getOriginalBitmap();
                    int bmpWidth = bmp.getWidth();
                    int bmpHeight = bmp.getHeight();

                    // Fit-center scale and bitmap-unit padding. These must match isWordFoundAtXY,
                    // or the shaded boxes would not line up with the boxes that long-press
                    // selects.
                    float scale = Math.min( (float)viewWidth / bmpWidth, (float)viewHeight / bmpHeight);
                    float paddingHorizontal = (viewWidth - scale * bmpWidth) / 2 / scale;
                    float paddingVertical = (viewHeight - scale * bmpHeight) / 2 / scale;

                    if( mOCRorImageMode == true) {
                        for( GPDFOCRWord word: pdfContents.getWords()) {

                            if( word.getIndex() == pdfContents.getSelectedWordIndex() ) {
                                holder.paint.setColor(mSelectedColor);
                                canvas.drawRect(GPDFOCRWord.getScaledRect(word.getRect(), scale, scale, paddingHorizontal, paddingVertical), holder.paint);

                            } else {

                                holder.paint.setColor(mHighlighedColor);
                                canvas.drawRect(GPDFOCRWord.getScaledRect(word.getRect(), scale, scale, paddingHorizontal, paddingVertical), holder.paint);

                            }
                        }

                    } else {
                        // draw edit points
                        drawEditPoints( canvas);
                    }

                } catch ( Exception e) {

                }

            }
        }

    }

    /**
     * Recycles and drops the signature and clears all strokes, then reports not-dirty. It does not
     * call invalidate itself.
     */
    public void discardDrawing() {

        try {
            if( mBmpImageSign != null) {
                if( !mBmpImageSign.isRecycled() ) {
                    mBmpImageSign.recycle();
                    mBmpImageSign = null;
                }
            }
            mEditPoints.clear();

            if( mCallback != null ) {
                mCallback.onDrawIsDirty(false);
            }

        } catch ( Exception e) {

        }
    }
    /**
     * The conversion uses the screen's horizontal physical dpi over the 160 dpi baseline, not the
     * logical density bucket. Example: an xdpi of 480 makes 4dp into 12 pixels.
     */
    public int dpToPx(int dp) {
        float density = super.getContext().getResources()
                .getDisplayMetrics()
                .xdpi / (float)DisplayMetrics.DENSITY_DEFAULT;
        int pixels = Math.round(dp * density);
        return pixels;
    }

    /**
     * Recycles the signature bitmap unless it is already recycled, always clears the reference and
     * redraws. It does not notify the callback, so callers that change dirtiness report it
     * themselves.
     */
    public void deleteImageSign() {

        try {
            if( mBmpImageSign != null) {
                if( !mBmpImageSign.isRecycled() ) {
                    mBmpImageSign.recycle();
                }
            }
            mBmpImageSign = null;
            invalidate();

        } catch ( Exception e) {
            Log.e( TAG, String.format( "deleteImageSign %s", e.getMessage()));
        }
    }

    /**
     * Undo removes the signature first if one exists, and otherwise pops the newest stroke. The
     * not-dirty callback fires only once both are gone.
     */
    public void undoLastDrawing() {
        // remove image sign or last edit point
        try {
            if( mBmpImageSign != null) {
                deleteImageSign();

            } else {
                if( mEditPoints.size() > 0) {
                    mEditPoints.remove( mEditPoints.size() - 1);
                }
            }

            if( mBmpImageSign == null && mEditPoints.size() == 0) {
                if( mCallback != null ) {
                    mCallback.onDrawIsDirty(false);
                }
            }
            invalidate();

        } catch ( Exception e) {

        }
    }

    /**
     * Arms a single color pick. The next finger-down samples the page instead of drawing.
     */
    public void setColorPickMode() {

        mIsColorPicking = true;
    }

    /**
     * Edit-mode rendering in view coordinates. It refreshes the shared static bounds and pen
     * widths, draws every stroke and the signature with its corner handles, and, while a finger is
     * down, a circular magnifier of the page under the finger. Here the padding is kept in view
     * pixels (not divided by scale), unlike the OCR path.
     */
    private void drawEditPoints( Canvas canvas) {

        int saveCount = canvas.save();
        int viewWidth = canvas.getWidth();
        int viewHeight = canvas.getHeight();

        GPDFContents pdfContents = (GPDFContents)getTag();

        Bitmap bmp = getOriginalBitmap();
        int bmpWidth = bmp.getWidth();
        int bmpHeight = bmp.getHeight();

        float scale = Math.min( (float)viewWidth / bmpWidth, (float)viewHeight / bmpHeight);
        float paddingHorizontal = (viewWidth - scale * bmpWidth) / 2 ;
        float paddingVertical = (viewHeight - scale * bmpHeight) / 2 ;

        // Pen widths in PreviewOverlay are computed once, when the thin width is still zero, and
        // are shared with DrawLine below.
        if( PreviewOverlay.penWidthThin == 0) {

            PreviewOverlay.penWidthThin = dpToPx( 3 );
            PreviewOverlay.penWidthMid = dpToPx( 10 );
            PreviewOverlay.penWidthThick = dpToPx( 16 );

        }

        // The magnifier box is shifted by 4dp only once. The zero check stops a repeat shift on
        // later frames.
        if( TOOLBAR_PAD_HORZ_PX == 0 ) {
            TOOLBAR_PAD_HORZ_PX = dpToPx( 4);
            mReturnArea.left = mReturnArea.left + TOOLBAR_PAD_HORZ_PX;
            mReturnArea.right = mReturnArea.right + TOOLBAR_PAD_HORZ_PX;
            mReturnArea.top = mReturnArea.top + TOOLBAR_PAD_HORZ_PX;
            mReturnArea.bottom = mReturnArea.bottom  + TOOLBAR_PAD_HORZ_PX;
        }

        DrawLine.PEN_WIDTH_THIN = PreviewOverlay.penWidthThin;
        DrawLine.PEN_WIDTH_MID = PreviewOverlay.penWidthMid;
        DrawLine.PEN_WIDTH_THICK = PreviewOverlay.penWidthThick;

        // Publishes the fitted-bitmap geometry for the rest of the class. Example: view 1080x1920,
        // bitmap 2160x2880 gives scale 0.5, SCALE 2, LEFT 0, RIGHT 1080, TOP 240 and BOTTOM 1680.
        DrawLine.SCALE = 1f / scale;
        DrawLine.LEFT = ( viewWidth - scale * bmpWidth) / 2;
        DrawLine.RIGHT = viewWidth - DrawLine.LEFT;
        DrawLine.TOP = ( viewHeight - scale * bmpHeight) / 2;
        DrawLine.BOTTOM = viewHeight - DrawLine.TOP;

        Holder holder = holderList.get( holderList.size() -1);
        holder.paint.setColor( Color.WHITE );
        for (DrawLine line : mEditPoints) {

            // A single tap makes a one-point stroke, which has no segment to draw.
            if( line.POINTS.size() <= 1 ) {
                // no points to draw, only 1 point
                continue;
            }
            holder.paint.setStyle( Paint.Style.STROKE );
            holder.paint.setColor(line.PEN_COLOR);

            // Stroke widths are stored in page-bitmap pixels and scaled down to view pixels here,
            // so a stroke looks the same thickness on screen as it will in the page bitmap.
            switch( line.PEN_WIDTH_TYPE ) {
                case THIN:
                    holder.paint.setStrokeWidth(scale * PreviewOverlay.penWidthThin);
                    break;

                case MID:
                    holder.paint.setStrokeWidth(scale * PreviewOverlay.penWidthMid);
                    break;

                case THICK:
                    holder.paint.setStrokeWidth(scale * PreviewOverlay.penWidthThick);
                    break;
            }

            Path path = new Path();

            PointF point0 = line.POINTS.get( 0);
            path.moveTo(point0.x, point0.y);
            PointF point1 = null;
            int size = line.POINTS.size();

            // every other point is used
            int nDrawPointIdx;
            // i advances by two each pass, because nDrawPointIdx is i + 1 and is then incremented.
            // Only odd indices end segments, and the previous end point is used as the quad
            // control. Example: with four points, a quad goes to index 1 and then a straight line
            // to index 3. With five points, quads go to indices 1 and 3.
            for( int i = 1; i < size; i = nDrawPointIdx) {

                nDrawPointIdx = i + 1;
                point1 = line.POINTS.get( i );

                if( nDrawPointIdx == size) {
                    // last item
                    path.lineTo(point1.x , point1.y);
                } else{
                    path.quadTo(point0.x, point0.y, point1.x, point1.y);
                }
                nDrawPointIdx ++;
                point0 = point1;
            }
            canvas.drawPath(path, holder.paint);
        }
        // The restore comes before the signature and magnifier are drawn, so any canvas state
        // change made while drawing strokes does not carry over to them.
        canvas.restoreToCount( saveCount);

        if( mBmpImageSign != null) {
            holder.paint.setColor( Color.WHITE );
            // A null source rect stretches the whole signature bitmap into its on-screen area, so
            // moving or scaling the area is all it takes to move or resize the picture.
            canvas.drawBitmap(mBmpImageSign, null, mBmpImageSignArea, holder.paint);

            holder.paint.setStyle(Paint.Style.STROKE);
            holder.paint.setStrokeWidth(mPenWidth);
            holder.paint.setColor(mColorRecording);

            // The corner circles use the same radius as the touch hit test, and the edge lines
            // stop short of each circle by that radius.
            float sqSize = PreviewOverlay.handleSize3;
            canvas.drawCircle( mBmpImageSignArea.left, mBmpImageSignArea.top, sqSize, holder.paint);
            canvas.drawCircle( mBmpImageSignArea.right, mBmpImageSignArea.top, sqSize, holder.paint);
            canvas.drawCircle( mBmpImageSignArea.left, mBmpImageSignArea.bottom, sqSize, holder.paint);
            canvas.drawCircle( mBmpImageSignArea.right, mBmpImageSignArea.bottom, sqSize, holder.paint);
            canvas.drawLine(mBmpImageSignArea.left + sqSize, mBmpImageSignArea.top,
                    mBmpImageSignArea.right - sqSize, mBmpImageSignArea.top, holder.paint);
            canvas.drawLine(mBmpImageSignArea.left + sqSize, mBmpImageSignArea.bottom,
                    mBmpImageSignArea.right - sqSize, mBmpImageSignArea.bottom, holder.paint);
            canvas.drawLine(mBmpImageSignArea.left, mBmpImageSignArea.top + sqSize,
                    mBmpImageSignArea.left, mBmpImageSignArea.bottom - sqSize, holder.paint);
            canvas.drawLine(mBmpImageSignArea.right, mBmpImageSignArea.top + sqSize,
                    mBmpImageSignArea.right, mBmpImageSignArea.bottom - sqSize, holder.paint);
        }

        // The magnifier shows only while a pointer is active. ACTION_UP and ACTION_CANCEL reset
        // the id to -1, and the final invalidate in onTouchEvent removes it.
        if( mActivePointerId != -1) {

            ICON_MATRIX.reset();
            int iLeft = (int)(paddingHorizontal );
            int iTop = (int)(paddingVertical );
            int iWidth = (int)(scale * bmpWidth) / 2 ;
            int iHeight = (int)(scale * bmpHeight) / 2 ;

            // reverse of drawing, or reverse of canvas, actual content is moved.
            ICON_MATRIX.setScale( scale, scale);
            ICON_MATRIX.postTranslate(iLeft, iTop);
            ICON_MATRIX.postRotate( mRotatePreviewAngle, iLeft + iWidth, iTop + iHeight);

            // zoom circle radius is 3 x crop square size
            int DIAMETER = 3 ;
            float colorPickerRadius =  PreviewOverlay.handleSize3;
            // The magnifier radius is three handle radii, and the scratch bitmap is a square of
            // twice that radius.
            float realRadius =  colorPickerRadius * DIAMETER ;

            float px = mLastTouchX ;
            float py = mLastTouchY ;

            if( mBmpEditingZoom == null) {
                mBmpEditingZoom = Bitmap.createBitmap(( int)realRadius * 2 , ( int)realRadius * 2 , Bitmap.Config.ARGB_8888);
            }
            if( mEditingPaint == null ) {
                mEditingPaint = new Paint(Paint.ANTI_ALIAS_FLAG );
            }

            mEditingPaint.setStyle( Paint.Style.FILL_AND_STROKE );

            Canvas bmpCanvas = new Canvas( mBmpEditingZoom);
            bmpCanvas.drawARGB( 0, 0, 0, 0);

            // The filled circle acts as a mask. The page bitmap is drawn onto it later with
            // SRC_IN, so only pixels inside the circle survive.
            bmpCanvas.drawCircle(realRadius, realRadius, realRadius, mEditingPaint);

            Matrix matCanvas = new Matrix();
            matCanvas.reset();

            BitmapDrawable drawable = (BitmapDrawable) getDrawable();
            Bitmap bmpTmp = drawable.getBitmap();
            // A full-size copy of the page is made so strokes and the signature can be composited
            // in page coordinates without changing the view's drawable. The copy is recycled right
            // after it is sampled.
            Bitmap bmpStep1 = Bitmap.createBitmap( bmpTmp.getWidth(), bmpTmp.getHeight(), Bitmap.Config.ARGB_8888);

            Canvas tmpCanvas = new Canvas( bmpStep1);

            Paint backupPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            backupPaint.setStyle( Paint.Style.FILL_AND_STROKE );
            backupPaint.setColor( Color.WHITE );

            tmpCanvas.drawBitmap( bmpTmp, matCanvas, backupPaint);

            // draw signature image
            if( mBmpImageSign != null && mIsSignature ) {

                Rect signStamp = new Rect();
                signStamp.left = (int)( (mBmpImageSignArea.left - iLeft) / scale );
                signStamp.top = (int)( (mBmpImageSignArea.top - iTop) / scale );
                signStamp.right = (int)( (mBmpImageSignArea.right - iLeft) / scale);
                signStamp.bottom = (int)( (mBmpImageSignArea.bottom - iTop) / scale);
                tmpCanvas.drawBitmap(mBmpImageSign, null, signStamp, backupPaint);
            }

            // draw all edit points onto offscreen canvas
            for (DrawLine line : mEditPoints) {

                if( line.POINTS.size() <= 1 ) {
                    // no points to draw, only 1 point
                    continue;
                }
                backupPaint.setStyle( Paint.Style.STROKE );
                backupPaint.setColor(line.PEN_COLOR);

                // These widths are already in page pixels, so they are not multiplied by scale
                // here, unlike the on-screen pass above.
                switch( line.PEN_WIDTH_TYPE ) {
                    case THIN:
                        backupPaint.setStrokeWidth(PreviewOverlay.penWidthThin);
                        break;

                    case MID:
                        backupPaint.setStrokeWidth(PreviewOverlay.penWidthMid);
                        break;

                    case THICK:
                        backupPaint.setStrokeWidth(PreviewOverlay.penWidthThick);
                        break;
                }

                Path path = new Path();

                PointF point0 = line.POINTS.get( 0);
                // Each point is converted from view to page coordinates with (v - padding) /
                // scale. The skip-every-other-point walk matches the on-screen pass.
                path.moveTo((point0.x - iLeft) / scale, (point0.y - iTop) / scale);
                PointF point1 = null;
                int size = line.POINTS.size();

                // every other point is used
                int nDrawPointIdx;
                for( int i = 1; i < size; i = nDrawPointIdx) {

                    nDrawPointIdx = i + 1;
                    point1 = line.POINTS.get( i );

                    if( nDrawPointIdx == size) {
                        // last item
                        path.lineTo((point1.x - iLeft) / scale, (point1.y - iTop) / scale);
                    } else{
                        path.quadTo((point0.x - iLeft) / scale, (point0.y - iTop ) / scale, (point1.x - iLeft) / scale, (point1.y - iTop) / scale);
                    }
                    nDrawPointIdx ++;
                    point0 = point1;
                }
                tmpCanvas.drawPath(path, backupPaint);
            }

            mEditingPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

            // After the page-to-view matrix, this extra shift moves the touch point to the
            // magnifier center. Example: with a radius of 60 and a touch at (300, 500), view
            // content moves by (-240, -440), so (300, 500) lands at (60, 60).
            float moveX = -px + realRadius ;
            float moveY = -py + realRadius ;
            ICON_MATRIX.postTranslate( moveX, moveY );

            bmpCanvas.drawBitmap( bmpStep1, ICON_MATRIX, mEditingPaint);

            //need to recycle the source bitmap
            bmpStep1.recycle();

            // draw the zoom view
            holder.paint.setColor( Color.WHITE );
            // The magnifier is drawn at the fixed top-left of mReturnArea, not at the finger, so
            // the finger does not hide it.
            canvas.drawBitmap(mBmpEditingZoom, mReturnArea.left, mReturnArea.top, holder.paint);

            holder.paint.setColor(mColorRecording);
            holder.paint.setStyle(Paint.Style.STROKE);
            holder.paint.setStrokeWidth( PreviewOverlay.penWidthThin );

            canvas.drawCircle( mReturnArea.left + realRadius, mReturnArea.top + realRadius, realRadius, holder.paint);

            // if signature, don't draw center
            if( mBmpImageSign == null || !mIsSignature) {
                holder.paint.setColor(Color.argb(128, Color.red(mColorRecording), Color.green(mColorRecording), Color.blue(mColorRecording)));
                canvas.drawLine(mReturnArea.left + realRadius - colorPickerRadius, mReturnArea.top + realRadius, mReturnArea.left + realRadius + colorPickerRadius, mReturnArea.top + realRadius, holder.paint);
                canvas.drawLine(mReturnArea.left + realRadius, mReturnArea.top + realRadius - colorPickerRadius, mReturnArea.left + realRadius, mReturnArea.top + realRadius + colorPickerRadius, holder.paint);
            }

        }


        holder.paint.setColor( Color.WHITE );
    }

    /**
     * Returns the live stroke list itself, so any change a caller makes to it also changes what
     * this view draws and what undo removes.
     */
    public ArrayList<DrawLine> getEditPoints() {
        return mEditPoints;
    }

    /**
     * Requires the drawable to be a BitmapDrawable. Any other drawable fails the cast, and a
     * missing drawable makes getBitmap throw.
     */
    public Bitmap getOriginalBitmap() {
        return ((BitmapDrawable) getDrawable()).getBitmap();
    }

    /**
     * Appends the point to the newest stroke only if it lies inside the fitted page bounds. It
     * needs at least one stroke in mEditPoints, which ACTION_DOWN makes sure of before calling it.
     */
    private boolean addPointWithinPreview(float lX, float lY) {

        int size = mEditPoints.size();

        // only actual bitmap drawable area
        if( lX < DrawLine.LEFT || lX > DrawLine.RIGHT || lY < DrawLine.TOP || lY > DrawLine.BOTTOM ) {
            // ignore, outside the actual bitmap drawable
            return false;
        }

        // find last item
        DrawLine curDrawLine = mEditPoints.get( size -1);

        PointF newPt = new PointF( lX, lY);
        curDrawLine.POINTS.add( newPt);
        return true;
    }


    /**
     * Strokes drawn in edit mode take their color and width from each DrawLine, not from these two
     * fields.
     */
    public void setBrushColor( int color ) {

        this.color = color;
    }

    public void setWidth( float width ) {

        this.width = width;
    }

    /**
     * Samples the page color at a view point and reports it through the callback. Nothing happens
     * without a callback. A touch outside the fitted page reports an error and leaves picking mode
     * armed. Otherwise picking ends and the 3x3 neighborhood is averaged. Pixels off the bitmap
     * edge throw inside the loop and are simply not counted, so an edge pick averages fewer
     * samples.
     */
    private void doPickColor(float lX, float lY) {

        if( mCallback != null) {

            int viewWidth = getWidth();
            int viewHeight = getHeight();

            Bitmap bmp = getOriginalBitmap();
            int bmpWidth = bmp.getWidth();
            int bmpHeight = bmp.getHeight();

            float scale = Math.min( (float)viewWidth / bmpWidth, (float)viewHeight / bmpHeight);
            int paddingHorizontal = (int)(( viewWidth - scale * bmpWidth) / 2);
            int paddingVertical = (int)(( viewHeight - scale * bmpHeight) / 2);

            if( lX < paddingHorizontal || lX > paddingHorizontal + (int)( scale * bmpWidth) || lY < paddingVertical || lY > paddingVertical + ( int)( scale * bmpHeight)) {
                // ignore, outside the actual bitmap drawable
                mCallback.onColorPickError();
                return;
            }

            mIsColorPicking = false;

            int r = 0;
            int g = 0;
            int b = 0;
            // View to page pixels. Example: scale 0.5 and vertical padding 240, so a touch at
            // (100, 340) samples around page pixel (200, 200).
            int ptX = (int)( (lX - paddingHorizontal) / scale);
            int ptY = (int)( (lY - paddingVertical) / scale);

            // average the 3 x 3 pixels around the picked point
            int sampledPixelCount = 0;
            for( int i = -1 ; i < 2; i++) {
                for( int j = -1; j < 2; j++) {

                    try {
                        int pixel = bmp.getPixel( ptX + j, ptY + i);

                        r += Color.red( pixel );
                        g += Color.green( pixel );
                        b += Color.blue( pixel );

                        sampledPixelCount++;
                    } catch (Exception err) {

                    }
                }
            }

            float sampledCount = sampledPixelCount;
            mCallback.onColorPickDone( Color.argb(255, (int)( r / sampledCount), (int)( g / sampledCount), (int)( b / sampledCount)) );
        }
    }

    /**
     * A touch counts as a hit when its squared distance is within 4 x radius squared, that is
     * within twice the handle radius. Example: a radius of 20 accepts touches up to 40 pixels from
     * the corner.
     */
    private boolean isHitPoint( float x, float y, float px, float py) {
        float radius = PreviewOverlay.handleSize3;

        float bx = x - px;
        float by = y - py;

        if (bx * bx + by * by <= radius * radius * 4) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The base view and the scale detector see every event before the custom handling. Down and
     * move events drive pan, stroke recording or signature manipulation depending on the mode, and
     * pointer-up swaps the active pointer so dragging continues without a jump. Handled actions
     * end with a redraw and return true, while any other action returns the base view's result.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        boolean superVar = super.onTouchEvent( ev );
        // Let the ScaleGestureDetector inspect all events.
        mScaleGestureDetector.onTouchEvent(ev);

        final int action = MotionEventCompat.getActionMasked( ev );
        float x ;
        float y ;

        switch ( action ) {

            case MotionEvent.ACTION_DOWN: {

                final int pointerIndex = MotionEventCompat.getActionIndex(ev);

                final float sx = MotionEventCompat.getX( ev , pointerIndex );
                final float sy = MotionEventCompat.getY( ev , pointerIndex );

                // A color pick consumes the whole touch-down. No active pointer is recorded, so no
                // magnifier appears for it.
                if (mIsColorPicking) {

                    doPickColor(sx, sy);
                    return true;
                }

                mLastTouchX = sx;
                mLastTouchY = sy;
                // Tracking starts with the first pointer's id. ACTION_MOVE finds that pointer by
                // id, so extra fingers do not move the drawing.
                mActivePointerId = MotionEventCompat.getPointerId(ev, 0);

                if( !mOCRorImageMode ) {

                    // Hit order matters: the four corner handles are checked before the body, so a
                    // touch near a corner that is also inside the area scales instead of moving.
                    if (mBmpImageSign != null) {
                        mLastTouchX = sx;
                        mLastTouchY = sy;
                        // if hit one of the 4 corners, change mode to scaling.
                        if (isHitPoint(mBmpImageSignArea.left, mBmpImageSignArea.top, sx, sy)) {
                            mBmpImageSignAreaIsHit = 2;
                        } else if (isHitPoint(mBmpImageSignArea.right, mBmpImageSignArea.top, sx, sy)) {
                            mBmpImageSignAreaIsHit = 3;
                        } else if (isHitPoint(mBmpImageSignArea.left, mBmpImageSignArea.bottom, sx, sy)) {
                            mBmpImageSignAreaIsHit = 4;
                        } else if (isHitPoint(mBmpImageSignArea.right, mBmpImageSignArea.bottom, sx, sy)) {
                            mBmpImageSignAreaIsHit = 5;
                        } else if (mBmpImageSignArea.contains(sx, sy)) {
                            mBmpImageSignUpLeftTapDelta.x = mLastTouchX - mBmpImageSignUpLeft.x;
                            mBmpImageSignUpLeftTapDelta.y = mLastTouchY - mBmpImageSignUpLeft.y;
                            mBmpImageSignAreaIsHit = 1;
                        } else {
                            mBmpImageSignUpLeftTapDelta.x = 0;
                            mBmpImageSignUpLeftTapDelta.y = 0;
                            mBmpImageSignAreaIsHit = 0;
                        }

                    } else {

                        // start a new line within the Preview boundary
                        if (mEditPoints.size() == 0 || mEditPoints.get( mEditPoints.size() -1).POINTS.size() > 0) {
                            mEditPoints.add(new DrawLine(MainActivity.penWidth, MainActivity.penColor));
                            if (mCallback != null) {
                                mCallback.onDrawIsDirty(true);
                            }

                        }
                        mLastTouchX = sx;
                        mLastTouchY = sy;
                        addPointWithinPreview(sx, sy);
                    }

                    invalidate();
                }

                return true;
            }

            case MotionEvent.ACTION_MOVE: {

                // Find the index of the active pointer and fetch its position
                final int pointerIndex = MotionEventCompat.findPointerIndex(ev , mActivePointerId );
                // A negative index means the tracked pointer is not in this event, so the move is
                // ignored.
                if( pointerIndex < 0) {
                    break;
                }

                x = MotionEventCompat.getX( ev , pointerIndex );
                y = MotionEventCompat.getY( ev , pointerIndex );

                // Only move if the ScaleGestureDetector isn't processing a gesture.
                if (!mScaleGestureDetector.isInProgress()) {
                    final float dx = x - mLastTouchX;
                    final float dy = y - mLastTouchY;

                    if( mOCRorImageMode) {
                        mPosX += dx;
                        mPosY += dy;
                        // Scrolling by the negative delta makes the content follow the finger.
                        scrollBy((int) (-dx), (int) (-dy));

                    } else {
                        // adjust x, y within image bound
                        RectF boundingRect = getBoundingRect();

                        float signAreaWidth = 0, signAreaHeight = 0, tapDeltaX = 0, tapDeltaY = 0;
                        // Only a body drag of the signature narrows the clamp range. Strokes and
                        // corner drags are clamped to the plain page bounds.
                        if( mBmpImageSign != null && mBmpImageSignAreaIsHit == 1 ) {

                            signAreaWidth = mBmpImageSignArea.width();
                            signAreaHeight = mBmpImageSignArea.height();
                            tapDeltaX = mBmpImageSignUpLeftTapDelta.x;
                            tapDeltaY = mBmpImageSignUpLeftTapDelta.y;
                        }

                        // Keeps the finger where the whole signature stays on the page. Example:
                        // page 0 to 1080, signature 360 wide, grabbed 100 from its left edge: x is
                        // held in 100 to 820, which keeps the area's left edge in 0 to 720.
                        if( x < boundingRect.left + tapDeltaX) {
                            x = boundingRect.left + tapDeltaX;
                        } else if( x > boundingRect.right - signAreaWidth + tapDeltaX) {
                            x = boundingRect.right - signAreaWidth + tapDeltaX;
                        }

                        if( y < boundingRect.top + tapDeltaY) {
                            y = boundingRect.top + tapDeltaY;
                        } else if( y > boundingRect.bottom - signAreaHeight + tapDeltaY) {
                            y = boundingRect.bottom - signAreaHeight + tapDeltaY;
                        }

                        // Something is done when x moved, or when y moved while the point is
                        // inside the page. A pure vertical move that is clamped at a border is
                        // therefore dropped.
                        if( (x - mLastTouchX != 0) || (( y - mLastTouchY != 0) && (x <= boundingRect.right && x >= boundingRect.left) && (y >= boundingRect.top && y <= boundingRect.bottom ))) {

                            if( mBmpImageSign != null) {

                                // move if mBmpImageSignAreaIsHit == 1, scale if others
                                float newWidth, newHeight;

                                switch( mBmpImageSignAreaIsHit) {
                                    case 1: // move only
                                        mBmpImageSignArea.left += (x - mLastTouchX);
                                        mBmpImageSignArea.right += (x - mLastTouchX);
                                        mBmpImageSignArea.top += (y - mLastTouchY);
                                        mBmpImageSignArea.bottom += (y - mLastTouchY);

                                        mBmpImageSignUpLeft.x = mBmpImageSignArea.left;
                                        mBmpImageSignUpLeft.y = mBmpImageSignArea.top;
                                        break;
                                    case 2: // upper left corner
                                        // The corner drag distance is the larger of the two axis
                                        // deltas. It is negated when the drag points inward (right
                                        // or down for this corner), so it shrinks the area.
                                        newWidth = Math.max( Math.abs(x - mLastTouchX), Math.abs(y - mLastTouchY));

                                        if( ( x - mLastTouchX > 0) || (y - mLastTouchY > 0) ){
                                            newWidth *= -1;
                                        }

                                        // Adding the same amount to width and height and then
                                        // fitting with getScale keeps the signature's aspect
                                        // ratio. Example: a 360x120 area of a 600x200 bitmap grown
                                        // by 30 gives min(150/200, 390/600) = 0.65, so 390x130.
                                        mBmpImageSignScale = getScale( mBmpImageSignArea.width() + newWidth, mBmpImageSignArea.height() + newWidth, mBmpImageSign.getWidth(), mBmpImageSign.getHeight());

                                        newWidth = mBmpImageSign.getWidth() * mBmpImageSignScale;
                                        newHeight = mBmpImageSign.getHeight() * mBmpImageSignScale;

                                        // A new size is accepted only if it stays larger than a
                                        // handle's diameter and no bigger than the page. Otherwise
                                        // the area is left as it was.
                                        if( newWidth > PreviewOverlay.handleSize3 * 2 && newWidth <= boundingRect.width() &&
                                                newHeight > PreviewOverlay.handleSize3 * 2 && newHeight <= boundingRect.height()) {
                                            // do not scale small than a point
                                            mBmpImageSignArea.left = mBmpImageSignArea.right - newWidth;
                                            mBmpImageSignArea.top = mBmpImageSignArea.bottom - newHeight;

                                            // make sure not past top left border
                                            if( mBmpImageSignArea.left < boundingRect.left) {
                                                newWidth = boundingRect.left - mBmpImageSignArea.left;
                                                mBmpImageSignArea.left += newWidth;
                                                mBmpImageSignArea.right += newWidth;
                                            }

                                            if( mBmpImageSignArea.top < boundingRect.top) {
                                                newWidth = boundingRect.top - mBmpImageSignArea.top;
                                                mBmpImageSignArea.top += newWidth;
                                                mBmpImageSignArea.bottom += newWidth;
                                            }

                                            mBmpImageSignUpLeft.x = mBmpImageSignArea.left;
                                            mBmpImageSignUpLeft.y = mBmpImageSignArea.top;

                                        }
                                        break;
                                    case 3: // upper right corner
                                        newWidth = Math.max( Math.abs(x - mLastTouchX), Math.abs(y - mLastTouchY));

                                        // For the upper-right corner, the area grows when dragged
                                        // right or up, and the lower-left corner stays fixed.
                                        if( ( x - mLastTouchX < 0) || (y - mLastTouchY > 0) ){
                                            newWidth *= -1;
                                        }

                                        mBmpImageSignScale = getScale( mBmpImageSignArea.width() + newWidth, mBmpImageSignArea.height() + newWidth, mBmpImageSign.getWidth(), mBmpImageSign.getHeight());

                                        newWidth = mBmpImageSign.getWidth() * mBmpImageSignScale;
                                        newHeight = mBmpImageSign.getHeight() * mBmpImageSignScale;

                                        if( newWidth > PreviewOverlay.handleSize3 * 2 && newWidth <= boundingRect.width() &&
                                                newHeight > PreviewOverlay.handleSize3 * 2 && newHeight <= boundingRect.height()) {
                                            // do not scale small than a point
                                            mBmpImageSignArea.right = mBmpImageSignArea.left + newWidth;
                                            mBmpImageSignArea.top = mBmpImageSignArea.bottom - newHeight;

                                            // make sure not past top right border
                                            if( mBmpImageSignArea.right > boundingRect.right) {
                                                newWidth = mBmpImageSignArea.right - boundingRect.right;
                                                mBmpImageSignArea.left -= newWidth;
                                                mBmpImageSignArea.right -= newWidth;
                                            }

                                            if( mBmpImageSignArea.top < boundingRect.top) {
                                                newWidth = boundingRect.top - mBmpImageSignArea.top;
                                                mBmpImageSignArea.top += newWidth;
                                                mBmpImageSignArea.bottom += newWidth;
                                            }

                                            mBmpImageSignUpLeft.x = mBmpImageSignArea.left;
                                            mBmpImageSignUpLeft.y = mBmpImageSignArea.top;
                                        }
                                        break;

                                    case 4: // lower left corner
                                        newWidth = Math.max( Math.abs(x - mLastTouchX), Math.abs(y - mLastTouchY));

                                        // For the lower-left corner, the area grows when dragged
                                        // left or down, and the upper-right corner stays fixed.
                                        if( ( x - mLastTouchX > 0) || (y - mLastTouchY < 0) ){
                                            newWidth *= -1;
                                        }

                                        mBmpImageSignScale = getScale( mBmpImageSignArea.width() + newWidth, mBmpImageSignArea.height() + newWidth, mBmpImageSign.getWidth(), mBmpImageSign.getHeight());

                                        newWidth = mBmpImageSign.getWidth() * mBmpImageSignScale;
                                        newHeight = mBmpImageSign.getHeight() * mBmpImageSignScale;

                                        if( newWidth > PreviewOverlay.handleSize3 * 2 && newWidth <= boundingRect.width() &&
                                                newHeight > PreviewOverlay.handleSize3 * 2 && newHeight <= boundingRect.height()) {
                                            // do not scale small than a point
                                            mBmpImageSignArea.left = mBmpImageSignArea.right - newWidth;
                                            mBmpImageSignArea.bottom = mBmpImageSignArea.top + newHeight;

                                            // make sure not past bottom left border
                                            if( mBmpImageSignArea.left < boundingRect.left) {
                                                newWidth = boundingRect.left - mBmpImageSignArea.left;
                                                mBmpImageSignArea.left += newWidth;
                                                mBmpImageSignArea.right += newWidth;
                                            }

                                            if( mBmpImageSignArea.bottom > boundingRect.bottom) {
                                                newWidth = mBmpImageSignArea.bottom - boundingRect.bottom;
                                                mBmpImageSignArea.top -= newWidth;
                                                mBmpImageSignArea.bottom -= newWidth;
                                            }

                                            mBmpImageSignUpLeft.x = mBmpImageSignArea.left;
                                            mBmpImageSignUpLeft.y = mBmpImageSignArea.top;
                                        }
                                        break;
                                    case 5: // lower right corner
                                        newWidth = Math.max( Math.abs(x - mLastTouchX), Math.abs(y - mLastTouchY));

                                        // For the lower-right corner, the area grows when dragged
                                        // right or down, and the upper-left corner stays fixed.
                                        if( ( x - mLastTouchX < 0) || (y - mLastTouchY < 0) ){
                                            newWidth *= -1;
                                        }

                                        mBmpImageSignScale = getScale( mBmpImageSignArea.width() + newWidth, mBmpImageSignArea.height() + newWidth, mBmpImageSign.getWidth(), mBmpImageSign.getHeight());

                                        newWidth = mBmpImageSign.getWidth() * mBmpImageSignScale;
                                        newHeight = mBmpImageSign.getHeight() * mBmpImageSignScale;

                                        if( newWidth > PreviewOverlay.handleSize3 * 2 && newWidth <= boundingRect.width() &&
                                                newHeight > PreviewOverlay.handleSize3 * 2 && newHeight <= boundingRect.height()) {
                                            // do not scale small than a point
                                            mBmpImageSignScale = getScale( newWidth, newHeight, mBmpImageSign.getWidth(), mBmpImageSign.getHeight());

                                            newWidth = mBmpImageSign.getWidth() * mBmpImageSignScale;
                                            newHeight = mBmpImageSign.getHeight() * mBmpImageSignScale;

                                            mBmpImageSignArea.right = mBmpImageSignArea.left + newWidth;
                                            mBmpImageSignArea.bottom = mBmpImageSignArea.top + newHeight;

                                            // make sure not past bottom right border
                                            if( mBmpImageSignArea.right > boundingRect.right) {
                                                newWidth = mBmpImageSignArea.right - boundingRect.right;
                                                mBmpImageSignArea.left -= newWidth;
                                                mBmpImageSignArea.right -= newWidth;
                                            }

                                            if( mBmpImageSignArea.bottom > boundingRect.bottom) {
                                                newWidth = mBmpImageSignArea.bottom - boundingRect.bottom;
                                                mBmpImageSignArea.top -= newWidth;
                                                mBmpImageSignArea.bottom -= newWidth;
                                            }
                                            mBmpImageSignUpLeft.x = mBmpImageSignArea.left;
                                            mBmpImageSignUpLeft.y = mBmpImageSignArea.top;
                                        }
                                        break;
                                }

                            } else {
                                // In edit mode without a signature, a move extends the current
                                // stroke with the clamped point.
                                addPointWithinPreview(x, y);

                            }
                        }
                    }
                    invalidate();
                }

                // The stored point is the clamped x/y, so the next delta is measured from where
                // the drawing actually went, not from the raw finger position.
                mLastTouchX = x;
                mLastTouchY = y;

                break;
            }

            case MotionEvent.ACTION_UP: {

                // INVALID_POINTER_ID is -1, the value drawEditPoints checks, so lifting the finger
                // hides the magnifier on the redraw that follows.
                mActivePointerId = MotionEvent.INVALID_POINTER_ID;

                break;
            }

            case MotionEvent.ACTION_CANCEL: {

                mActivePointerId = MotionEvent.INVALID_POINTER_ID;

                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN: {

                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {

                final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                final int pointerId = MotionEventCompat.getPointerId(ev , pointerIndex );

                // Only the tracked pointer going up forces a hand-over to the other remaining
                // pointer. Its position becomes the new reference, so the next move delta starts
                // at zero.
                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mLastTouchX = MotionEventCompat.getX( ev , newPointerIndex );
                    mLastTouchY = MotionEventCompat.getY( ev , newPointerIndex );
                    mActivePointerId = MotionEventCompat.getPointerId(ev , newPointerIndex );
              }
              break;
          }

          // Actions not handled here return the base view's answer and do not redraw.
          default: {
              return superVar;
          }

        }

        invalidate();
        return true;
    }

    /**
     * Empties the stroke list only. The signature stays, and there is no dirty callback and no
     * redraw.
     */
    public void clearDrawing() {

        mEditPoints.clear();
    }

}
