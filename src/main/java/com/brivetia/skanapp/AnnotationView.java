/*
 * Displays a scanned page bitmap and lets the user work on it in one of two modes. In OCR mode it
 * reads the word list and the selected word from the GPDFContents stored as the view's tag, fills
 * each word box with a translucent color, and supports pinch zoom and drag scrolling. In image
 * mode it keeps lists of text boxes, arrows and freehand pen strokes plus one sign bitmap;
 * onTouchEvent selects, moves, resizes or draws them, and onDraw paints them over the bitmap
 * together with a circular magnifier. drawAnnotations stores the displayed image bounds and scale
 * in static PenStroke fields, and getBoundingRect, addPointToStroke and getSignRect read those
 * values back, so they reflect the latest image-mode draw. Changes in whether edits exist are
 * reported through EditCallback.onEditsChanged.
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
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.MotionEventCompat;

import com.brivetia.skanapp.pdf.GPDFContents;
import com.brivetia.skanapp.pdf.PdfWord;

import java.util.ArrayList;
import java.util.List;

public class AnnotationView extends AppCompatImageView {
    private static final String TAG = "DrawImageView";

    /**
     * Colour handed to the single StrokePaint that initBrushes creates during construction.
     */
    private int brushColor = Color.BLACK;      //default black
    /**
     * Fill for the selected word box in OCR mode. An alpha of 128 keeps the word underneath
     * readable. The value is also exposed through getSelectedColor.
     */
    private int selectedColor = Color.argb(128, 255, 150, 50);   // default selects word box
    /**
     * Fill for every unselected word box. Its alpha of 64 is fainter than the selected colour, so
     * the selected word stands out.
     */
    private int wordColor = Color.argb(64, 255, 255, 0);  // default word box
    private float strokeWidth = 4f;
    private List<StrokePaint> brushes;
    private int pointCount = 0;
    /**
     * Last touch position in view pixels. ACTION_MOVE resets it after each event, so every move
     * works with the delta since the previous event rather than since the finger went down.
     * selectWordAtTouch treats -1 as "no position".
     */
    private float downX = 0, downY = 0;
    /**
     * Scroll accumulated by OCR-mode drags. selectWordAtTouch subtracts it to map a touch back
     * into unscrolled content; resetZoom zeroes it together with the scroll.
     */
    private float dragTotalX = 0, dragTotalY = 0;
    private float unusedOffset = 0;
    private float padding = 0;
    private ScaleGestureDetector scaleDetector;
    /**
     * Cumulative pinch factor that ScaleListener applies to the view's scaleX and scaleY. It is
     * clamped to 0.1 to 10.
     */
    private float zoomScale = 1f;
    /**
     * Id of the pointer whose movement drives drags. While it is not INVALID_POINTER_ID,
     * drawAnnotations also draws the magnifier.
     */
    private int activePointerId = INVALID_POINTER_ID;
    private static final int INVALID_POINTER_ID = -1;
    private boolean ocrMode = true;   // shows word boxes
    /**
     * Set by enableColorPicker. The next ACTION_DOWN is then consumed by pickColor instead of
     * starting an edit, and the flag is cleared only when that tap lands on the bitmap.
     */
    private boolean colorPickMode = false;
    private boolean fontSizeInProgress = false;
    /**
     * Text captured by setFontSizeInProgress. While it is non-null, the magnifier stays on and
     * centres just inside the text's top-left corner.
     */
    private TextBox fontSizeText = null;               // text that uses font size picker
    private boolean arrowInProgress = false;
    /**
     * Arrow captured by setArrowInProgress. While it is non-null, the magnifier stays on and
     * centres on the arrow's focus point.
     */
    private DrawArrow progressArrow = null;

    /**
     * Annotation lists in view pixels. In the arrow and text lists, an item's visible flag marks
     * it as selected, and the select and clear helpers below scan these lists in insertion order.
     */
    private ArrayList<TextBox> editTexts = new ArrayList<TextBox>();
    private ArrayList<DrawArrow> editArrows = new ArrayList<DrawArrow>();
    private ArrayList<PenStroke>editPoints = new ArrayList<PenStroke>();
    private EditCallback callback = null;
    /**
     * Created on first magnifier draw as a square of twice the magnifier radius, then reused and
     * repainted every frame.
     */
    private Bitmap magnifierBitmap = null;
    /**
     * Maps original-bitmap pixels to view pixels and then to magnifier pixels. It is rebuilt from
     * reset on each magnifier draw.
     */
    private Matrix drawMatrix = new Matrix();
    private Paint magnifierPaint = null;
    private  int oneDp;
    private int accentColor = Color.argb(255, 242, 85, 18);  // controls focus rect and circles
    /**
     * Zero means zoomRect has not yet been shifted. drawAnnotations sets this to 4 dp once and
     * moves zoomRect by that amount a single time.
     */
    private  int inset = 0;
    /**
     * Top-left corner where the magnifier bitmap is drawn; setZoomSize derives right and bottom
     * from it.
     */
    private Rect zoomRect = new Rect();         //rect holds magifier location
    /**
     * Degrees the magnifier matrix rotates the composed page about the centre of the displayed
     * image.
     */
    private int signRotation = 0;
// sign image location, size,scale and alignBottom
    private Bitmap signBitmap = null;
    /**
     * Top-left of the sign image in view pixels. Every change to imageRect copies its left and top
     * back here.
     */
    private PointF imageOrigin = new PointF();
    /**
     * Distance from the sign image's top-left to the finger when a body drag starts. It keeps the
     * grab point fixed while the move clamp runs.
     */
    private PointF dragOffset = new PointF();           //distance between image and point
    /**
     * Factor from sign bitmap pixels to view pixels. It is recomputed by fitScale when the image
     * is placed or a corner is dragged.
     */
    private float imageScale = 1f;
    /**
     * Sign image placement in view pixels. onDraw stretches the bitmap into it, and getSignRect
     * maps it back to page pixels.
     */
    private RectF imageRect = new RectF();
    /**
     * When true, setSignImage anchors the image to the bottom of the page and the magnifier
     * composes the sign into its page copy.
     */
    private boolean alignBottom = false;
    /**
     * 0 means the sign image is not selected, so no handles are drawn and undo skips it. Any value
     * above 0 shows the handles.
     */
    private int handleMode = 0;                            // 1 drags the image, 2 to 5 are corners dragged to resize it

    /**
     * Chosen on ACTION_DOWN. Only DragPoint lets ACTION_MOVE extend the current pen stroke.
     */
    private PreviewOverlay.TapModeType tapMode = PreviewOverlay.TapModeType.None;

    /**
     * Size in view pixels given to an arrow created by addOrUpdateArrow.
     */
    public static float defaultArrowWidth = 200;
    public static float defaultArrowHeight = 100;

    /**
     * Creates the one brush that onDraw iterates and that drawAnnotations reuses as
     * brushes.get(size - 1). It also caches one dp in pixels. All three constructors call it after
     * creating the list.
     */
    private void initBrushes() {
        brushes.add(new StrokePaint(brushColor, strokeWidth));
        oneDp = dpToPx(1);
    }

    /**
     * Each constructor creates the brush list and a scale detector wired to ScaleListener before
     * initBrushes adds to that list.
     */
    public AnnotationView(Context context) {
        super(context);

        brushes = new ArrayList<StrokePaint>();
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        initBrushes();
    }

    public AnnotationView(Context context, AttributeSet attrs) {
        super(context, attrs);  // imageView has 2 parameter constructor
        brushes = new ArrayList<StrokePaint>();
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        initBrushes();
    }

    public AnnotationView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        brushes = new ArrayList<StrokePaint>();
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        initBrushes();
    }

    public int getSelectedColor(){return selectedColor;}

    /**
     * Leaving OCR mode resets zoom to 1 and scroll to the origin. Entering OCR mode keeps the
     * current zoom.
     */
    public void setOCRorImageMode(boolean isOCRmode){
        ocrMode = isOCRmode;
        if(!isOCRmode) {resetZoom();}
    }

    /**
     * Largest uniform scale that fits an iWid by iHgt image inside a bWid by bHgt box. For
     * example, a 300 by 100 box and a 600 by 100 image give min(0.5, 1) = 0.5. A zero image
     * dimension divides to infinity, and min then picks the other ratio.
     */
    private float fitScale(float bWid, float bHgt, float iWid, float iHgt) {
        return Math.min(bWid / iWid, bHgt / iHgt);
    }

    /**
     * Rebuilds the displayed image rectangle in view pixels from the static PenStroke fields that
     * drawAnnotations writes: horizontal margin to width minus margin, and vertical margin to
     * height minus margin.
     */
    private RectF getBoundingRect(){
        RectF boundsRect = new RectF();
        boundsRect.left = PenStroke.eraserWidth;
        boundsRect.right = PenStroke.highlightWidth;
        boundsRect.top = PenStroke.textWidth;
        boundsRect.bottom = PenStroke.lineWidthScale;
        return boundsRect;
    }

    /**
     * Returns the string of the first selected text, or an empty string when none is selected.
     */
    public String getText(){
        for( TextBox tb: editTexts) {
            if (tb.visible) {
                return tb.text;
            }
        }
        return "";
    }

    /**
     * The selected text keeps its font size in originX. Without a selection, the app-wide default
     * is returned.
     */
    public int getEditTextFontSize(){
        for( TextBox tb: editTexts) {
            if (tb.visible) {
                return tb.originX;
            }
        }

        return MainActivity.defaultFontSize;
    }

    /**
     * With a text selected, only its string is replaced, and fontSize and color are ignored.
     * Otherwise every arrow and text is deselected and a new box is added at the view centre, and
     * only this path tells the callback that edits exist.
     */
    public void addText(String s, int fontSize, int color){
        if(hasActiveText()) {
            for (TextBox tb : editTexts) {
                if(tb.visible){
                    tb.text = s;
                    invalidate();
                    return;
                }
            }
        }
        else {
            clearArrowSelection();
            clearTextSelection();
           editTexts.add( new TextBox(s, fontSize, color,
                    getWidth()/2, getHeight()/2, PreviewOverlay.handleSize3));
            if (callback != null) { callback.onEditsChanged(true); }
            invalidate();
        }
    }

    /**
     * Captures the selected text, or null when none is selected, so the magnifier can follow it
     * while the size picker is open.
     */
    public void setFontSizeInProgress(boolean active){
        fontSizeInProgress = active;
        if(active){
            fontSizeText = getActiveText();
        } else { fontSizeText = null; }
        invalidate();
    }

    /**
     * Writes the size into originX of the first selected text. Nothing changes when no text is
     * selected.
     */
    public void setTextFontSize(int fSize){
        for( TextBox tb: editTexts) {
            if (tb.visible) {
                tb.originX = fSize;
                invalidate();
                return;
            }
        }
    }

    private boolean hasActiveText() {
        for (TextBox tb : editTexts) {
            if (tb.visible) { return true ;}
        }
        return false;
    }

    private void clearTextSelection(){
        for (TextBox tb : editTexts) {
            tb.visible = false;
        }
    }

    private TextBox getActiveText(){
        for (TextBox tb : editTexts) {
            if (tb.visible) { return tb;}
        }
        return null;
    }

    /**
     * Shifts all four edges of the first selected box by dx and dy and returns true. It returns
     * false without moving when isAnyCornerOutside(dx, dy, eRect) is true and
     * hasCornerOutside(eRect) is false, and also when nothing is selected.
     */
    private boolean moveActiveText(float dx, float dy, RectF eRect){
        for (TextBox tb : editTexts) {
            if (tb.visible) {
                if( tb.isAnyCornerOutside(dx,dy, eRect)){
                    if(!tb.hasCornerOutside(eRect)){
                        return false;
                    }
                }
                tb.bounds.left += dx; tb.bounds.right += dx;
                tb.bounds.top += dy; tb.bounds.bottom += dy;
                return true;
            }
        }
        // no active text
        return false;
    }

    /**
     * Returning right after remove keeps the for-each iterator from being advanced over a modified
     * list, which would throw ConcurrentModificationException.
     */
    private void removeActiveText(){
        for (TextBox tb : editTexts) {
            if (tb.visible) { editTexts.remove(tb); return;}
        }
    }

    /**
     * The first box in list order that contains the point wins. Both selections are cleared first,
     * so this text becomes the only selected text or arrow.
     */
    private boolean selectTextAt(float x, float y) {
        for (TextBox tb : editTexts) {
            if (tb.containsPoint(x,y)) {
                clearArrowSelection();
                clearTextSelection();
                tb.visible = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Without a selected arrow, a new one is added at the view centre using the app's current pen
     * width and colour and the default size. Otherwise only the selected arrow's rotation and fill
     * flag change. The callback is told edits exist in both cases.
     */
    public void addOrUpdateArrow(int rotation, boolean isFilled){
        clearTextSelection();
        DrawArrow activeArrow = getActiveArrow();
        if( activeArrow == null) {
            editArrows.add(new DrawArrow(MainActivity.currentPenWidth, MainActivity.currentPenColor, isFilled, getWidth() / 2, getHeight() / 2,
                    defaultArrowWidth, defaultArrowHeight, rotation, PreviewOverlay.handleSize3 ));
        } else {
            activeArrow.rotation = rotation;
            // previewMode decides the style in drawAnnotations: FILL when true, STROKE when false.
            activeArrow.previewMode = isFilled;
        }
        if (callback != null) { callback.onEditsChanged(true); }
        invalidate();
    }

    /**
     * Same update as addOrUpdateArrow, but it never creates an arrow and does not notify the
     * callback.
     */
    public void updateArrow(int rotation, boolean isFilled){
        DrawArrow activeArrow = getActiveArrow();
        if( activeArrow != null) {
            activeArrow.rotation = rotation;
            activeArrow.previewMode = isFilled;
            invalidate();
        }
    }

    /**
     * Capturing the selected arrow keeps the magnifier visible and centred on it after the finger
     * lifts.
     */
    public void setArrowInProgress(boolean active){
        arrowInProgress = active;
        if(active){
            progressArrow = getActiveArrow();
        } else { progressArrow = null; }
        invalidate();
    }

    private boolean hasActiveArrow() {
        for (DrawArrow da : editArrows) {
            if (da.visible) { return true ;}
        }
        return false;
    }

    /**
     * Moves the first selected arrow's centre by dx and dy and returns true. It returns false
     * without moving when cornerInRect(dx, dy, eRect) is true and intersectsRect(eRect) is false,
     * and also when no arrow is selected.
     */
    private boolean moveActiveArrow(float dx, float dy, RectF eRect){
        for (DrawArrow da : editArrows) {
            if (da.visible) {
                if( da.cornerInRect(dx,dy, eRect)){
                    if(!da.intersectsRect(eRect)){
                        return false;
                    }
                }
                da.centerX += dx; da.centerY += dy;
                return true;
            }
        }
        return false;
    }

    /**
     * Returning right after remove avoids a ConcurrentModificationException from the for-each
     * iterator.
     */
    private void removeActiveArrow(){
        for (DrawArrow da : editArrows) {
            if (da.visible) { editArrows.remove(da); return;}
        }
    }

    public DrawArrow getActiveArrow(){
        for (DrawArrow da : editArrows) {
            if (da.visible) { return da; }
        }
        return null;
    }

    private void clearArrowSelection(){
        for (DrawArrow da : editArrows) {
            da.visible = false;
        }
    }

    /**
     * The first arrow whose handles are hit is selected after all arrow and text selections are
     * cleared.
     */
    private boolean selectArrowAt(float x, float y) {
        for (DrawArrow da : editArrows) {
            if (da.hitsAnyHandle(x,y)) {
                clearArrowSelection();
                clearTextSelection();
                da.visible = true;
                return true;
            }
        }
        return false;
    }

    /**
     * Takes ownership of the bitmap, because deleteSignImage recycles it when it is replaced or
     * deleted. Any earlier sign is recycled first. Exceptions are swallowed, so a failure mid-way
     * keeps whatever fields were already set.
     */
    public void setSignImage(Bitmap bitmap, boolean isDocAtBottom){
        try {
            deleteSignImage();
            signBitmap = bitmap;
            alignBottom = isDocAtBottom;

            RectF bounds = getBoundingRect();
            // The image is fitted into a third of the displayed page. For a 900 by 1200 page and a
            // 600 by 200 sign, the box is 300 by 400 and the scale is min(0.5, 2) = 0.5, giving
            // 300 by 100.
            float maxWidth = bounds.width() / 3;
            float maxHeight = bounds.height() / 3;
            float signWidth = signBitmap.getWidth();
            float signHeight = signBitmap.getHeight();

            imageScale = fitScale( maxWidth, maxHeight, signWidth, signHeight);
            // Bottom alignment puts the left edge at the page's horizontal centre and the bottom
            // edge on the page bottom. Otherwise the image is centred: with left 0, right 900, top
            // 0 and bottom 1200, the origin is (300, 550).
            if(alignBottom){
                imageOrigin.x = (bounds.left + bounds.right) / 2;
                imageOrigin.y = bounds.bottom - (imageScale * signHeight);
            } else {
                imageOrigin.x = (bounds.left + bounds.right - (imageScale * signWidth)) / 2;
                imageOrigin.y = (bounds.top + bounds.bottom - (imageScale * signHeight)) / 2;
            }

            imageRect.left = imageOrigin.x;
            imageRect.top = imageOrigin.y;
            imageRect.right = imageRect.left + (signWidth * imageScale);
            imageRect.bottom = imageRect.top + (signHeight * imageScale);

            // A new image starts selected, so its handles show and undo can remove it.
            handleMode = 1;  // image added
            invalidate();
            if(callback != null) {callback.onEditsChanged(true);}
        } catch (Exception e){ }
    }

    public Bitmap getSignBitmap(){
        return signBitmap;
    }

    /**
     * Maps imageRect from view pixels to page-bitmap pixels. origWidth and origHeight add the
     * margin back to the far edge and so equal the view size, and relativeScale equals the display
     * scale. For a 1080 by 1920 view and a 2160 by 2880 bitmap, the scale is 0.5 and the offsets
     * are 0 and 240, so a top of 550 becomes (550 - 240) / 0.5 = 620.
     */
    public Rect getSignRect(){              // return recttangle in bitmap coords
        Rect returnRect = new Rect();
        // With no sign image, an empty rectangle is returned.
        if (signBitmap == null) return returnRect;

        int origWidth =  (int) (PenStroke.highlightWidth + PenStroke.eraserWidth);
        int origHeight = (int) (PenStroke.lineWidthScale + PenStroke.textWidth);
        GPDFContents pdfc = (GPDFContents) getTag();
        Bitmap bitmap = getOriginalBitmap();
        int intW = bitmap.getWidth();
        int intH = bitmap.getHeight();
        float relativeScale = 1 / PenStroke.penWidthScale;
        float offsetX = (int) ((float)(origWidth - (intW * relativeScale)) / 2);
        float offsetY = (int) ((float)(origHeight - (intH * relativeScale)) / 2);
        returnRect.left = (int) ((imageRect.left - offsetX) / relativeScale);
        returnRect.top = (int) ((imageRect.top - offsetY) / relativeScale);
        returnRect.right = (int) ((imageRect.right - offsetX) / relativeScale);
        returnRect.bottom = (int) ((imageRect.bottom - offsetY) / relativeScale);
        return returnRect;
    }

    /**
     * Undoes pinch zoom and OCR scrolling together, so dragTotalX and dragTotalY match the zero
     * scroll again.
     */
    public void resetZoom(){
        zoomScale = 1f;
        setScaleX(zoomScale);
        setScaleY(zoomScale);
        scrollTo(0,0);
        dragTotalX = 0;
        dragTotalY = 0;
    }

    public boolean isOcrMode(){
        return ocrMode;
    }

    public boolean hasSignImage(){
        return signBitmap != null;
    }

    public void setCallback(EditCallback cb){callback = cb;}

    /**
     * Returns false when there is no tag, when the tag is not a GPDFContents (the
     * ClassCastException is caught), or when it reports no contents.
     */
    public boolean hasPdfContents() {
        try {
            if (getTag() == null) return false;
            GPDFContents pdfc = (GPDFContents) getTag();
            return pdfc.hasContents();
        } catch ( Exception e){}
        return false;
    }

    /**
     * Counts every stored item, selected or not, plus the sign image.
     */
    public boolean hasAnnotations() {
        try {
            if(signBitmap != null || (editPoints.size() > 0) ||
                    (editArrows.size() > 0) || (editTexts.size() > 0) ) {
                return true;
            }
            else return false;
        }catch (Exception e){}
        return false;
    }

    /**
     * Keeps zoomRect's top-left and sets a square of the given size.
     */
    public void setZoomSize(int sizeInPixels){
        zoomRect.right = zoomRect.left + sizeInPixels;
        zoomRect.bottom = zoomRect.top + sizeInPixels;
    }

    /**
     * True when two coordinates differ by more than a fixed 20 pixels.
     */
    private boolean isBeyondSlop(float x1, float x2) {
        return (Math.abs(x1 - x2) > 20);
    }

    /**
     * Works only in OCR mode with a recorded touch. Subtracting the accumulated drag maps the
     * touch back to where it would fall without the scroll.
     */
    public boolean selectWordAtTouch(){
        if( !ocrMode) return false;

        if(downX == -1 || downY == -1) return false;

        return selectWordAt(downX - dragTotalX, downY - dragTotalY);
    }

    /**
     * Returns null when there is no tag, when the tag is not a GPDFContents, or when no word is
     * selected.
     */
    public PdfWord getSelectedWord() {
        try {
            if (getTag() == null) return null;
            GPDFContents pdfc = (GPDFContents) getTag();
            return pdfc.getSelectedWord();    // returns selected word or null if none
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Uses the page size recorded in GPDFContents to get the fit scale and the centring margins.
     * The margins are divided by the scale, so they are in page units. For a 1080 by 1920 view and
     * a 2160 by 2880 page, the scale is 0.5, offX is 0 and offY is (1920 - 1440) / 2 / 0.5 = 480.
     */
    private boolean selectWordAt(float x, float y) {
        try {
            if (getTag() == null) return false;

            GPDFContents pdfc = (GPDFContents) getTag();
            List<PdfWord> words = pdfc.getWords();

            // calculate scale for display
            int visW = getWidth();
            int visH = getHeight();
            int imgW = pdfc.getImageWidth();
            int imgH = pdfc.getImageHeight();

            float scale = Math.min((float) visW / imgW, (float) visH / imgH);
            float offX = (visW - imgW * scale) / 2 / scale;
            float offY = (visH - imgH * scale) / 2 / scale;

            // The first word in list order whose rectangle, as returned by PdfWord.scaleRect,
            // contains the point becomes the selection stored in the contents object. Any
            // exception leads to false.
            for (PdfWord w : words) {
                if (PdfWord.scaleRect(w.getRect(), scale, scale, offX, offY).contains(x, y)) {
                    pdfc.setSelectedWordId(w.getId());
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * After the base image is drawn, the tag decides everything: with no tag only the bitmap
     * shows. With a tag, OCR mode fills the word boxes and image mode draws texts and then
     * annotations. Exceptions are swallowed so a failed overlay still leaves the page visible.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (StrokePaint sp : brushes) {
            sp.paint.setColor(Color.WHITE);

            if (getTag() != null) {
                try {                       /* draws from Tag only if value exists */
                    sp.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                    int visW = canvas.getWidth();        // canvas and image bounds
                    int visH = canvas.getHeight();
                    sp.paint.setColor(Color.RED);
                    sp.paint.setStrokeWidth(1f);

                    GPDFContents pdfc = (GPDFContents) getTag();
                    Bitmap bitmap = getOriginalBitmap();
                    int imgW = bitmap.getWidth();        // bitmap and image bounds
                    int imgH = bitmap.getHeight();

                    // This fit scale and these margins match selectWordAt, so the boxes drawn here
                    // line up with the hit test there when the bitmap and contents sizes agree.
                    float scale = Math.min((float) visW / imgW, (float) visH / imgH);
                    float offX = (visW - imgW * scale) / 2 / scale;
                    float offY = (visH - imgH * scale) / 2 / scale;

                    if (ocrMode) {
                        List<PdfWord> words = pdfc.getWords();
                        for (PdfWord w : words) {
                            // Words are compared by id against the id stored in the contents, so
                            // at most one box gets the selected colour.
                            if (w.getId() == pdfc.getSelectedWordId()) {  // if true word selected
                                sp.paint.setColor(selectedColor);  // selected word
                                canvas.drawRect(PdfWord.scaleRect(w.getRect(), scale, scale, offX, offY), sp.paint);
                            } else {
                                sp.paint.setColor(wordColor);
                                canvas.drawRect(PdfWord.scaleRect(w.getRect(), scale, scale, offX, offY), sp.paint);
                            }
                        }
                    } else {
                        drawTexts(canvas);
                        drawAnnotations(canvas);
                    }
                } catch (Exception e) { }
            }
        }
}

    /**
     * Recycles the sign image and empties all lists, then tells the callback that no edits remain.
     * A recycled bitmap is only set to null inside the check, so one already recycled elsewhere
     * stays referenced.
     */
    public void clearAll() {
        try{
            if(signBitmap != null && !signBitmap.isRecycled()){
                signBitmap.recycle();
                signBitmap = null;
            }
            editTexts.clear();
            editArrows.clear();
            editPoints.clear();
            if (callback != null) { callback.onEditsChanged(false); }
        } catch (Exception e) {}
    }

    /**
     * Converts using the screen's horizontal physical density over 160. For example, an xdpi of
     * 320 turns 3 dp into 6 pixels.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = super.getContext().getResources().getDisplayMetrics();
        float dpi = displayMetrics.xdpi;
        return Math.round((float)dp * (dpi / 160));
    }

    /**
     * Recycles and drops the sign image. handleMode is left as it is.
     */
    public void deleteSignImage() {
        try {
            if (signBitmap != null && !signBitmap.isRecycled()) {
                signBitmap.recycle();
            }
            signBitmap = null;
            invalidate();
        } catch(Exception e){
            Log.e(TAG, String.format("deleteImageSign %s", e.getMessage()));
        }
    }

    //region//--------------------------------<revert and clear>-----------------------------------
    public void undo(){
        try {
            if(hasActiveArrow()){ removeActiveArrow(); }
            else if( hasActiveText()){ removeActiveText(); }
            else if (signBitmap != null && handleMode > 0){
                deleteSignImage();
            } else if (editPoints.size() > 0){
                editPoints.remove(editPoints.size() - 1);
            }
            if(signBitmap == null && editPoints.size() == 0 &&
                    editTexts.size() == 0 && editArrows.size() == 0){ // ann is empty
                if(callback != null) {callback.onEditsChanged(false); }
            }
            invalidate();
        } catch (Exception e){}
    }
    //endregion//


    public void enableColorPicker(){
        colorPickMode = true;
    }

    /**
     * A selected text takes precedence and keeps its colour in originY. Otherwise the selected
     * arrow's line colour changes. Nothing happens without a selection.
     */
    public void setColorArrowOrText(int newColor){
        if(hasActiveText()) {
            for (TextBox tb : editTexts) {
                if (tb.visible) {
                    tb.originY = newColor;
                    invalidate();
                    return;
                }
            }
        } else if(hasActiveArrow()){
            for (DrawArrow da : editArrows) {
                if (da.visible) {
                    da.lineColor = newColor;
                    invalidate();
                    return;
                }
            }
        }
    }
    /**
     * Only a selected arrow takes the width type. Texts and strokes are untouched.
     */
    public void setPenWidth(PenWidthType penWidthType){
        if(hasActiveArrow()){
            for (DrawArrow da : editArrows) {
                if (da.visible) {
                    da.penWidthType = penWidthType;
                    invalidate();
                    return;
                }
            }
        }
    }

    /**
     * Lays out and draws every text box in view pixels, and stores the laid-out size back into
     * each box's bounds. The hit tests in onTouchEvent use those bounds, so they depend on this
     * method having run.
     */
    private void drawTexts(Canvas canvas){
        // draw texts on display image in drawing mode
        int state = canvas.save();
        int visW = canvas.getWidth();        // canvas and image bounds
        int visH = canvas.getHeight();

        Bitmap bitmap = getOriginalBitmap();
        int imgW = bitmap.getWidth();        // bitmap and image bounds
        int imgH = bitmap.getHeight();

        float scale = Math.min( (float) visW / imgW, (float) visH / imgH);

        // The shared pen widths start at 0 and are filled on first use with 3, 10 and 16 dp.
        // drawAnnotations does the same, so either draw order initialises them.
        if(PreviewOverlay.penWidthThin == 0) { // default pen widths
            PreviewOverlay.penWidthThin = dpToPx(3);
            PreviewOverlay.penWidthMid = dpToPx(10);
            PreviewOverlay.penWidthThick = dpToPx(16);
        }

        for (TextBox tb : editTexts) {
            int saveIt = canvas.save();
            tb.paint.setStrokeWidth(PreviewOverlay.penWidthThin);
            tb.paint.setColor(accentColor);
            tb.paint.setStyle(Paint.Style.FILL_AND_STROKE);
            // The paint is reconfigured per box because each box carries its own Paint, font size
            // and colour.
            tb.paint.setTextSize(TextBox.scaleByOneAndHalf(tb.originX));

            int xMarg = (int)(visW - imgW * scale) / 2;
            int yMarg = (int)(visH - imgH * scale) / 2;

            Rect sampleRect = new Rect();
            // A box with a non-positive left and top is placed a third of the way into the
            // displayed page. For a 1080 by 1920 view with margins 0 and 240, it lands at (360,
            // 720).
            if(tb.bounds.left <= 0 && tb.bounds.top <= 0){
                tb.bounds.left = xMarg +  (visW - xMarg * 2) / 3;    // enough for 1 line
                tb.bounds.top = yMarg +  (visH - yMarg * 2) / 3;
            }
            int sampleWidth = (int)tb.bounds.width();
            // When no width is known yet, or the box is flagged selected, the width is measured as
            // one unwrapped line plus 10 pixels of padding.
            if(sampleWidth <= 0 || tb.selected) {
                tb.paint.getTextBounds(tb.text, 0, tb.text.length(), sampleRect);
                sampleWidth = sampleRect.width() + 10;  // enough for all chars in 1 line width includes padding
            }

            if(tb.selected){
                // If that line would run past the page's right margin, the width is cut to what
                // remains. The box is then centred horizontally, and selected is cleared so the
                // centring happens once.
                if(tb.bounds.left + sampleWidth + 10 > (visW - xMarg) - 10){
                    // disply not wide enough
                    sampleWidth = (int) (visW - tb.bounds.left - xMarg);    // exclude margins
                }
                tb.bounds.left = Math.max(0, (visW - sampleWidth) / 2);
                 tb.selected = false;
            }

            // StaticLayout wraps the text at sampleWidth, and its width and height become the
            // box's right and bottom edges.
            StaticLayout textLayout = new StaticLayout(tb.text, tb.paint, sampleWidth,
                    Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

            tb.bounds.right= tb.bounds.left + textLayout.getWidth();
            tb.bounds.bottom = tb.bounds.top + textLayout.getHeight();

            float hPos = tb.handleRadius;
            tb.paint.setStyle(Paint.Style.STROKE);

            // A selected box gets a frame offset outward by the handle radius, plus circles at its
            // top-left and top-right handles.
            if(tb.visible) {  // draw handles
                tb.paint.setStrokeWidth(PreviewOverlay.penWidthThin);
                tb.paint.setColor(accentColor);

                // draw handles and connecting lines around appropriate text
                canvas.drawLine(tb.bounds.left, tb.bounds.top - hPos, tb.bounds.right, tb.bounds.top - hPos,
                        tb.paint);    // top midway
                canvas.drawLine(tb.bounds.left - hPos, tb.bounds.bottom + hPos, tb.bounds.right + hPos,
                        tb.bounds.bottom + hPos, tb.paint);      //bottom midway
                canvas.drawLine(tb.bounds.left - hPos, tb.bounds.top, tb.bounds.left - hPos,
                        tb.bounds.bottom + hPos, tb.paint);       //left midway
                canvas.drawLine(tb.bounds.right + hPos, tb.bounds.top, tb.bounds.right + hPos,
                        tb.bounds.bottom + hPos, tb.paint);     //right midway

                // top-left and top right circles
                canvas.drawCircle(tb.bounds.left - hPos, tb.bounds.top - hPos, hPos, tb.paint);
                canvas.drawCircle(tb.bounds.right + hPos, tb.bounds.top - hPos, hPos, tb.paint);
           }
            tb.paint.setStrokeWidth(1);
            tb.paint.setStyle(Paint.Style.FILL_AND_STROKE);
            tb.paint.setColor(tb.originY);
            // Drawing in the colour kept in originY, translated so the layout's origin sits at the
            // box's top-left.
            canvas.translate(tb.bounds.left, tb.bounds.top);    // origin for this text
            tb.paint.setTextAlign(Paint.Align.LEFT);
            textLayout.draw(canvas);
            canvas.restoreToCount(saveIt);
        }
        canvas.restoreToCount(state);
    }

    public ArrayList<TextBox> getEditTexts(){
        return editTexts;
    }

    /**
     * Must run before any bounds-dependent touch handling, because it publishes the page bounds
     * and scale into static PenStroke fields each frame. It draws arrows, pen strokes, the sign
     * image and, while a touch or adjustment is active, the magnifier.
     */
    private void drawAnnotations(Canvas canvas){
        // draws arrows, pen strokes, the sign image and the magnifier
        int state = canvas.save();
        int visW = canvas.getWidth();
        int visH = canvas.getHeight();
        GPDFContents pdfc = (GPDFContents) getTag();
        Bitmap bitmap = getOriginalBitmap();
        int imgW = bitmap.getWidth();
        int imgH = bitmap.getHeight();

        float scale = Math.min( (float) visW / imgW, (float) visH / imgH);

        if(PreviewOverlay.penWidthThin == 0) { // default pen widths
            PreviewOverlay.penWidthThin = dpToPx(3);
            PreviewOverlay.penWidthMid = dpToPx(10);
            PreviewOverlay.penWidthThick = dpToPx(16);
        }
        // zoomRect is moved by 4 dp only once; the non-zero inset marks it as done.
        if(inset == 0){
            inset = dpToPx(4);
            zoomRect.left += inset;
            zoomRect.right += inset;
            zoomRect.top += inset;
            zoomRect.bottom += inset;
        }

        // shared values for strokes and the image bounds in view coordinates
        PenStroke.thinStrokeWidth = PreviewOverlay.penWidthThin;
        PenStroke.midStrokeWidth = PreviewOverlay.penWidthMid;
        PenStroke.thickStrokeWidth = PreviewOverlay.penWidthThick;
        PenStroke.penWidthScale = 1 / scale;
        float scaledW = imgW * scale;
        float marginX = PenStroke.eraserWidth = (visW - scaledW) / 2;
        PenStroke.highlightWidth = visW - PenStroke.eraserWidth;
        float scaledH = imgH * scale;
        float marginY = (visH - scaledH) / 2;
        PenStroke.textWidth = marginY;
        PenStroke.lineWidthScale = visH - PenStroke.textWidth;

        // Reuses the last brush's paint for every annotation and sets its colour back to white at
        // the end, so onDraw's next pass starts from a known colour.
        Paint paint = brushes.get(brushes.size() - 1).paint;
        paint.setColor(Color.WHITE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.MITER);
        paint.setStrokeCap(Paint.Cap.BUTT);

        for (DrawArrow da : editArrows) {
            int saveIt = canvas.save();
            // The unrotated path points right, so rotating by rotation minus 90 about the centre
            // makes a rotation of 90 draw a rightward arrow and 0 draw an upward one.
            canvas.rotate(da.rotation - 90, da.centerX, da.centerY);
            paint.setStyle(da.previewMode ? Paint.Style.FILL : Paint.Style.STROKE);
            paint.setColor(da.lineColor);
            switch (da.penWidthType) {
                case THIN:
                    paint.setStrokeWidth(PreviewOverlay.penWidthThin);
                    break;
                case MID:
                    paint.setStrokeWidth(PreviewOverlay.penWidthMid);
                    break;
                case THICK:
                    paint.setStrokeWidth(PreviewOverlay.penWidthThick);
                    break;
                default:
                    break;
            }
            // The outline is a shaft covering the middle half of the height plus a triangular head
            // whose length equals the height. A 200 by 100 arrow centred at (500, 500) gives left
            // 400, right 600, shaft 475 to 525, and head from x 500 spanning y 450 to 550.
            Path path = new Path();
            float left = da.centerX - da.width / 2f;
            float right = da.width + left;
            float top = da.centerY - da.height / 2f;
            float bottom = da.height + top;
            float shaftTop = da.height / 4f + top;
            float shaftBottom = da.height * 3f / 4f + top;
            float headX = da.width + left - da.height;   // arrow head starts here
            path.moveTo(left, da.centerY);
            path.lineTo(left, shaftTop);
            path.lineTo(headX, shaftTop);
            path.lineTo(headX, top);
            path.lineTo(right, da.centerY);
            path.lineTo(headX, bottom);
            path.lineTo(headX, shaftBottom);
            path.lineTo(left, shaftBottom);
            path.lineTo(left, da.centerY);
            canvas.drawPath(path, paint);
            int thinWidth = PreviewOverlay.penWidthThin;
            // The selection frame sits one thin pen width outside the arrow box, with circles of
            // handleSize3 radius at the corners and lines between them. It is drawn inside the
            // same rotation.
            if (da.visible) {  // draw handles
                paint.setStrokeWidth(PreviewOverlay.penWidthThin);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(accentColor);
                int handleSize = PreviewOverlay.handleSize3;
                float gap = thinWidth;
                float handleLeft = left - gap;
                float handleTop = top - gap;
                float radius = handleSize;
                canvas.drawCircle(handleLeft, handleTop, radius, paint);
                float handleRight = right + gap;
                canvas.drawCircle(handleRight, handleTop, radius, paint);
                float handleBottom = bottom + gap;
                canvas.drawCircle(handleLeft, handleBottom, radius, paint);
                canvas.drawCircle(handleRight, handleBottom, radius, paint);
                float lineLeft = left + radius - gap;
                float lineRight = right - radius + gap;
                canvas.drawLine(lineLeft, handleTop, lineRight, handleTop, paint);
                canvas.drawLine(lineLeft, handleBottom, lineRight, handleBottom, paint);
                float lineTop = top + radius - gap;
                float lineBottom = gap + (bottom - radius);
                canvas.drawLine(handleLeft, lineTop, handleLeft, lineBottom, paint);
                canvas.drawLine(handleRight, lineTop, handleRight, lineBottom, paint);
            }
            canvas.restoreToCount(saveIt);
        }

        // Pen strokes use round joins and caps so curves and dots look smooth. Arrows above used
        // miter joins and butt caps for sharp corners.
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (PenStroke ps : editPoints) {
            if (ps.points.size() > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(ps.color);
                switch (ps.penWidthType) {
                    case THIN:
                        paint.setStrokeWidth(PreviewOverlay.penWidthThin);
                        break;
                    case MID:
                        paint.setStrokeWidth(PreviewOverlay.penWidthMid);
                        break;
                    case THICK:
                        paint.setStrokeWidth(PreviewOverlay.penWidthThick);
                        break;
                    default:
                        break;
                }
                // A one-point stroke is drawn as a 1-pixel diagonal line, which the round cap
                // turns into a dot as wide as the pen.
                if (ps.points.size() == 1) {  // single dot
                    PointF prev = ps.points.get(0);
                    paint.setStrokeCap(Paint.Cap.ROUND);
                    canvas.drawLine(prev.x, prev.y, prev.x + 1, prev.y + 1, paint);
                    continue;
                }
                Path path = new Path();
                PointF prev = ps.points.get(0);
                path.moveTo(prev.x, prev.y);
                int size = ps.points.size();
                int next;
                // Interior points are joined with quadTo, using the previous point as control, and
                // the final point with a straight lineTo.
                for (int i = 1; i < size; i = next + 1) {
                    next = i + 1;
                    PointF cur = ps.points.get(i);
                    if (next == size) {
                        path.lineTo(cur.x, cur.y);
                    } else {
                        path.quadTo(prev.x, prev.y, cur.x, cur.y);
                    }
                    prev = cur;
                }
                canvas.drawPath(path, paint);
            }
        }
        canvas.restoreToCount(state);

        // The sign bitmap is stretched into imageRect. While it is selected, it gets corner
        // circles and edge lines that stop one handle radius short of each corner.
        if (signBitmap != null) {
            paint.setColor(Color.WHITE);
            canvas.drawBitmap(signBitmap, null, imageRect, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(PreviewOverlay.penWidthThin);
            paint.setColor(accentColor);
            float handle = PreviewOverlay.handleSize3;
            if (handleMode > 0) {  // corner handles and connecting lines
                canvas.drawCircle(imageRect.left, imageRect.top, handle, paint);
                canvas.drawCircle(imageRect.right, imageRect.top, handle, paint);
                canvas.drawCircle(imageRect.left, imageRect.bottom, handle, paint);
                canvas.drawCircle(imageRect.right, imageRect.bottom, handle, paint);
                canvas.drawLine(imageRect.left + handle, imageRect.top, imageRect.right - handle, imageRect.top, paint);
                canvas.drawLine(imageRect.left + handle, imageRect.bottom, imageRect.right - handle, imageRect.bottom, paint);
                canvas.drawLine(imageRect.left, imageRect.top + handle, imageRect.left, imageRect.bottom - handle, paint);
                canvas.drawLine(imageRect.right, imageRect.top + handle, imageRect.right, imageRect.bottom - handle, paint);
            }
        }

        // Builds a copy of the page with every annotation drawn in bitmap pixels. It then shows a
        // circle of radius three handle sizes around the focus point, at display scale, inside
        // zoomRect.
        if (activePointerId != INVALID_POINTER_ID || fontSizeText != null || progressArrow != null) {
            // magnifier: compose the bitmap with its annotations and show a circular part of it
            drawMatrix.reset();
            int xMarg = (int) marginX;
            int yMarg = (int) marginY;
            int halfW = (int) scaledW / 2;
            int halfH = (int) scaledH / 2;
            // Maps page pixels to view pixels: scale by the fit scale, shift by the margins, then
            // rotate about the displayed page centre.
            drawMatrix.setScale(scale, scale);
            float offX = xMarg;
            float offY = yMarg;
            drawMatrix.postTranslate(offX, offY);
            drawMatrix.postRotate(signRotation, xMarg + halfW, yMarg + halfH);
            float handle = PreviewOverlay.handleSize3;
            float radius = handle * 3;
            float focusX;
            // The focus is the touch position by default, the in-progress arrow when there is one,
            // and otherwise the font-size text's top-left plus two handle sizes. A selected arrow
            // then overrides all of these.
            if (fontSizeText == null && progressArrow == null) {
                focusX = downX;
            } else if (fontSizeText == null) {
                focusX = progressArrow.getFocusX();
            } else {
                focusX = fontSizeText.bounds.left + handle * 2;
            }
            float focusY;
            if (fontSizeText == null && progressArrow == null) {
                focusY = downY;
            } else if (fontSizeText == null) {
                focusY = progressArrow.getFocusY();
            } else {
                focusY = fontSizeText.bounds.top + handle * 2;
            }
            DrawArrow activeArrow = getActiveArrow();
            if (activeArrow != null) {
                focusX = activeArrow.getFocusX();
                focusY = activeArrow.getFocusY();
            }
            // The bitmap is created once at twice the radius and kept for later frames.
            if (magnifierBitmap == null) {
                int magSize = (int) radius * 2;
                magnifierBitmap = Bitmap.createBitmap(magSize, magSize, Bitmap.Config.ARGB_8888);
            }
            if (magnifierPaint == null) {
                magnifierPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            }
            magnifierPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            Canvas magCanvas = new Canvas(magnifierBitmap);
            magCanvas.drawARGB(0, 0, 0, 0);
            // The opaque circle drawn here is the mask: with SRC_IN set below, only the composed
            // pixels that land inside the circle stay.
            magCanvas.drawCircle(radius, radius, radius, magnifierPaint);

            Matrix identity = new Matrix();
            identity.reset();
            // A full-resolution copy of the page is made every frame, so annotations can be drawn
            // onto it without touching the view's own bitmap. It is recycled right after use.
            Bitmap source = ((BitmapDrawable) getDrawable()).getBitmap();
            Bitmap composed = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas composeCanvas = new Canvas(composed);
            Paint composePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            composePaint.setStyle(Paint.Style.FILL_AND_STROKE);
            composePaint.setColor(Color.WHITE);
            composeCanvas.drawBitmap(source, identity, composePaint);
            // The sign is composed into the copy only when bottom-aligned. Its view rectangle is
            // mapped to page pixels as (view - margin) / scale; with a margin of 240 and a scale
            // of 0.5, a top of 550 becomes 620.
            if (signBitmap != null && alignBottom) {
                Rect signRect = new Rect();
                signRect.left = (int) ((imageRect.left - offX) / scale);
                signRect.top = (int) ((imageRect.top - offY) / scale);
                signRect.right = (int) ((imageRect.right - offX) / scale);
                signRect.bottom = (int) ((imageRect.bottom - offY) / scale);
                composeCanvas.drawBitmap(signBitmap, null, signRect, composePaint);
            }

            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            textPaint.setAntiAlias(true);
            textPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            RectF textRect = new RectF();
            for (TextBox tb : editTexts) {
                int saveIt = composeCanvas.save();
                textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                // Dividing by the display scale converts view-pixel sizes to page pixels. At a
                // scale of 0.5, both the text size and the wrap width double, so the text wraps
                // the same way it does on screen.
                textPaint.setTextSize(TextBox.scaleByOneAndHalf(tb.originX / scale));
                textRect.left = tb.bounds.left;
                textRect.top = tb.bounds.top;
                textRect.right = tb.bounds.right;
                textRect.bottom = tb.bounds.bottom;
                int layoutWidth = (int) (textRect.width() / scale);
                StaticLayout textLayout = new StaticLayout(tb.text, textPaint, layoutWidth,
                        Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                textRect.right = textRect.left + textLayout.getWidth();
                textRect.bottom = textRect.top + textLayout.getHeight();
                textPaint.setStyle(Paint.Style.STROKE);
                textPaint.setStrokeWidth(1);
                textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                textPaint.setColor(tb.originY);
                composeCanvas.translate((textRect.left - offX) / scale, (textRect.top - offY) / scale);
                textPaint.setTextAlign(Paint.Align.LEFT);
                textLayout.draw(composeCanvas);
                composeCanvas.restoreToCount(saveIt);
            }

            composePaint.setStrokeCap(Paint.Cap.BUTT);
            // Same arrow outline as on screen, with every coordinate mapped to page pixels, the
            // widths divided by the scale, and the rotation taken about the mapped centre.
            for (DrawArrow da : editArrows) {
                int saveIt = composeCanvas.save();
                composeCanvas.rotate(da.rotation - 90, (da.centerX - offX) / scale, (da.centerY - offY) / scale);
                composePaint.setStyle(da.previewMode ? Paint.Style.FILL : Paint.Style.STROKE);
                composePaint.setColor(da.lineColor);
                switch (da.penWidthType) {
                    case THIN:
                        composePaint.setStrokeWidth(PreviewOverlay.penWidthThin / scale);
                        break;
                    case MID:
                        composePaint.setStrokeWidth(PreviewOverlay.penWidthMid / scale);
                        break;
                    case THICK:
                        composePaint.setStrokeWidth(PreviewOverlay.penWidthThick / scale);
                        break;
                    default:
                        break;
                }
                Path path = new Path();
                float left = da.centerX - da.width / 2f;
                float right = da.width + left;
                float top = da.centerY - da.height / 2f;
                float bottom = da.height + top;
                float shaftTop = da.height / 4f + top;
                float shaftBottom = da.height * 3f / 4f + top;
                float headX = da.width + left - da.height;
                float bmpLeft = (left - offX) / scale;
                path.moveTo(bmpLeft, (da.centerY - offY) / scale);
                float bmpShaftTop = (shaftTop - offY) / scale;
                path.lineTo(bmpLeft, bmpShaftTop);
                float bmpHeadX = (headX - offX) / scale;
                path.lineTo(bmpHeadX, bmpShaftTop);
                path.lineTo(bmpHeadX, (top - offY) / scale);
                path.lineTo((right - offX) / scale, (da.centerY - offY) / scale);
                path.lineTo(bmpHeadX, (bottom - offY) / scale);
                float bmpShaftBottom = (shaftBottom - offY) / scale;
                path.lineTo(bmpHeadX, bmpShaftBottom);
                path.lineTo(bmpLeft, bmpShaftBottom);
                path.lineTo(bmpLeft, (da.centerY - offY) / scale);
                composeCanvas.drawPath(path, composePaint);
                composeCanvas.restoreToCount(saveIt);
            }

            composePaint.setStrokeCap(Paint.Cap.ROUND);
            // Pen strokes are mapped point by point the same way, so the magnifier shows them
            // where they appear on screen.
            for (PenStroke ps : editPoints) {
                if (ps.points.size() > 0) {
                    composePaint.setStyle(Paint.Style.STROKE);
                    composePaint.setColor(ps.color);
                    switch (ps.penWidthType) {
                        case THIN:
                            composePaint.setStrokeWidth(PreviewOverlay.penWidthThin / scale);
                            break;
                        case MID:
                            composePaint.setStrokeWidth(PreviewOverlay.penWidthMid / scale);
                            break;
                        case THICK:
                            composePaint.setStrokeWidth(PreviewOverlay.penWidthThick / scale);
                            break;
                        default:
                            break;
                    }
                    if (ps.points.size() == 1) {  // single dot
                        PointF prev = ps.points.get(0);
                        composePaint.setStrokeCap(Paint.Cap.ROUND);
                        composeCanvas.drawLine((prev.x - offX) / scale, (prev.y - offY) / scale,
                                (prev.x - offX + 1) / scale, (prev.y - offY + 1) / scale, composePaint);
                        continue;
                    }
                    Path path = new Path();
                    PointF prev = ps.points.get(0);
                    path.moveTo((prev.x - offX) / scale, (prev.y - offY) / scale);
                    int size = ps.points.size();
                    int next;
                    for (int i = 1; i < size; i = next) {
                        next = i + 1;
                        PointF cur = ps.points.get(i);
                        if (next == size) {
                            path.lineTo((cur.x - offX) / scale, (cur.y - offY) / scale);
                        } else {
                            path.quadTo((prev.x - offX) / scale, (prev.y - offY) / scale,
                                    (cur.x - offX) / scale, (cur.y - offY) / scale);
                        }
                        next++;
                        prev = cur;
                    }
                    composeCanvas.drawPath(path, composePaint);
                }
            }

            // SRC_IN keeps the composed image only inside the circle. The extra translation moves
            // the focus point to the magnifier's centre at (radius, radius).
            magnifierPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            drawMatrix.postTranslate(radius - focusX, radius - focusY);
            magCanvas.drawBitmap(composed, drawMatrix, magnifierPaint);
            composed.recycle();
            paint.setColor(Color.WHITE);
            canvas.drawBitmap(magnifierBitmap, zoomRect.left, zoomRect.top, paint);
            paint.setColor(accentColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(PreviewOverlay.penWidthThin);
            // An accent ring outlines the magnifier.
            canvas.drawCircle(zoomRect.left + radius, zoomRect.top + radius, radius, paint);
            // The cross hair appears only for a plain touch: no bottom-aligned sign, no size or
            // arrow adjustment in progress, and no selected arrow or text.
            if ((signBitmap == null || !alignBottom) && fontSizeText == null && progressArrow == null
                    && activeArrow == null && !hasActiveText()) {
                // cross hair at the magnifier center
                paint.setColor(Color.argb(128, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)));
                canvas.drawLine(zoomRect.left + radius - handle, zoomRect.top + radius,
                        zoomRect.left + radius + handle, zoomRect.top + radius, paint);
                canvas.drawLine(zoomRect.left + radius, zoomRect.top + radius - handle,
                        zoomRect.left + radius, zoomRect.top + radius + handle, paint);
            }
        }
        paint.setColor(Color.WHITE);
    }

    public ArrayList<PenStroke> getEditPoints(){
        return editPoints;
    }
    public ArrayList<DrawArrow> getEditArrows(){
        return editArrows;
    }


    /**
     * Assumes the drawable is a BitmapDrawable; any other drawable type makes the cast throw
     * ClassCastException.
     */
    public Bitmap getOriginalBitmap() {
        Drawable drawable = getDrawable();
        return ((BitmapDrawable) drawable).getBitmap();
    }

    /**
     * Appends to the newest stroke only when the point lies inside the displayed page bounds
     * published by drawAnnotations, so strokes never leave the page. Points outside are dropped.
     * It needs at least one stroke, which ACTION_DOWN adds first.
     */
    private boolean addPointToStroke(float x, float y){
        int last = editPoints.size() - 1;
        if(x < PenStroke.eraserWidth || x > PenStroke.highlightWidth ||
                y < PenStroke.textWidth || y > PenStroke.lineWidthScale){
            return false;
        }
        PenStroke pe =editPoints.get(last);
        pe.points.add(new PointF(x, y));
        return true;
    }

    /**
     * Does nothing without a callback. A tap outside the displayed page reports onColorPickOutside
     * and leaves pick mode on. A tap inside turns pick mode off and reports the average colour
     * around the matching page pixel.
     */
    private void pickColor(float x, float y){
        if(callback == null) return;

        // calculate scale for display
        int visW = getWidth();
        int visH = getHeight();
        Bitmap bitmap = getOriginalBitmap();
        int imgW = bitmap.getWidth();
        int imgH = bitmap.getHeight();

        float scale = Math.min((float) visW / imgW, (float) visH / imgH);
        int xMarg = (int)(visW - imgW * scale) / 2;
        int yMarg = (int)(visH - imgH * scale) / 2;
        if( x < xMarg || x > xMarg + (int) (imgW * scale) ||
                y < yMarg || y > yMarg + (int) (imgH * scale))
        {
            // touch outside display bitmap
            callback.onColorPickOutside();
            return;
        }
        colorPickMode = false;
        // adjust x and y for display bitmap
        int xp = (int)((x - xMarg) / scale);
        int yp = (int)((y - yMarg) / scale);
        int r = 0; int g = 0; int b = 0;
        int count = 0;
        // Averages a 3 by 3 neighbourhood. Pixels outside the bitmap make getPixel throw and are
        // skipped, so at corner pixel (0, 0) only 4 samples count. The alpha of the result is
        // forced to 255.
        for( int yi = -1; yi < 2; yi++){
            for( int xi = -1; xi < 2; xi++){
                try
                {
                    r = r + Color.red(bitmap.getPixel(xp + xi, yp + yi));
                    g = g + Color.green(bitmap.getPixel(xp + xi, yp + yi));
                    b = b + Color.blue(bitmap.getPixel(xp + xi, yp + yi));
                    count++;
                }catch (Exception e) { continue; }
            }
         }
        callback.onColorPicked(Color.argb(255, (int)(r / (float) count), (int)(g / (float) count), (int)(b / (float) count)));
    }

    /**
     * True within a radius of twice handleSize3, compared squared to avoid a square root. A handle
     * size of 20 gives a radius of 40 and a limit of 1600.
     */
    private boolean isNearPoint(float centerX, float centerY, float px, float py) {  // compares squared distances
        float r2 = 4 * PreviewOverlay.handleSize3 * PreviewOverlay.handleSize3;
        return (((centerX - px) * ((centerX - px)) + ((centerY - py) * (centerY - py))) <= r2);
    }

    /**
     * Pinch zoom applies only in OCR mode. The factor multiplies into zoomScale and is clamped, so
     * 2.0 times 6 becomes 10 rather than 12.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if(!ocrMode) return false;

            zoomScale *= detector.getScaleFactor();
            zoomScale = Math.max(0.1f, Math.min(zoomScale, 10.0f));  // Limit zoom scale
            setScaleX(zoomScale);
            setScaleY(zoomScale);
            return true;
        }
    }

    /**
     * Feeds every event to the scale detector before the switch, so pinches are tracked even when
     * the move handling skips them. Handled actions return true and invalidate; other actions
     * return the base view's result.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean isTouch = super.onTouchEvent(event);
        try {
            scaleDetector.onTouchEvent(event);
            float x = 0;
            float y = 0;
            int actionMasked = MotionEventCompat.getActionMasked(event);
            // touch points may fall outside image
            switch (actionMasked) {
                case MotionEvent.ACTION_DOWN:     // first touch down
                {
                    final int pointerIndex = MotionEventCompat.getActionIndex(event);
                    x = MotionEventCompat.getX(event, pointerIndex);
                    y = MotionEventCompat.getY(event, pointerIndex);

                    // In colour-pick mode the tap is consumed here and never starts or selects an
                    // edit.
                    if(colorPickMode){
                        pickColor(x, y);
                        return true;
                    }

                    downX = x;
                    downY = y;
                    // The first finger becomes the tracked pointer, and the tap mode is re-decided
                    // from scratch below.
                    activePointerId = MotionEventCompat.getPointerId(event, 0);
                    tapMode = PreviewOverlay.TapModeType.None;

                    if(!ocrMode) {
                        boolean tappedObjects = false;
                        // Sign hit testing checks the four corner handles first, numbering them 2
                        // to 5 as resize modes. A tap outside the image deselects it, and counts
                        // as handled only if the image was selected. A tap inside starts a body
                        // drag that remembers the grab offset.
                        if(signBitmap != null) {
                            if (isNearPoint(imageRect.left, imageRect.top, x, y)) {
                                tapMode = PreviewOverlay.TapModeType.DragImage;
                                handleMode = 2;
                                tappedObjects = true;
                            } else if (isNearPoint(imageRect.right, imageRect.top, x, y)) {
                                tapMode = PreviewOverlay.TapModeType.DragImage;
                                handleMode = 3;
                                tappedObjects = true;
                            } else if (isNearPoint(imageRect.left, imageRect.bottom, x, y)) {
                                tapMode = PreviewOverlay.TapModeType.DragImage;
                                handleMode = 4;
                                tappedObjects = true;
                            } else if (isNearPoint(imageRect.right, imageRect.bottom, x, y)) {
                                tapMode = PreviewOverlay.TapModeType.DragImage;
                                handleMode = 5;
                                tappedObjects = true;
                            } else if (!imageRect.contains(x, y)) {
                                dragOffset.x = 0;
                                dragOffset.y = 0;
                                tappedObjects = handleMode != 0;  // deselect on tap
                                handleMode = 0;
                            } else {
                                dragOffset.x = downX - imageOrigin.x;
                                dragOffset.y = downY - imageOrigin.y;
                                tapMode = PreviewOverlay.TapModeType.DragImage;
                                handleMode = 1;  // drag image
                                tappedObjects = true;
                            }
                        }

                        // A new empty stroke is appended on every image-mode tap, so
                        // addPointToStroke always has a last stroke to extend.
                        editPoints.add(new PenStroke(MainActivity.currentPenWidth, MainActivity.currentPenColor));  //  new stroke
                        // A stroke point is added only when the sign image did not claim the tap,
                        // nothing is already selected, and no arrow or text lies under the finger.
                        // Otherwise the tap may select an arrow or a text instead.
                        if(!tappedObjects && (editArrows.size() == 0 || !hasActiveArrow() ) &&
                                (editTexts.size() == 0 || !hasActiveText() )) {
                            if(!selectArrowAt(x,y)) {
                                if (!selectTextAt(x, y)) {
                                    if (callback != null) {callback.onEditsChanged(true); }
                                    addPointToStroke(x, y);
                                    tapMode = PreviewOverlay.TapModeType.DragPoint;
                                }
                            }
                        }

                        // If an arrow is now selected, the tap either keeps it for dragging, when
                        // a handle or corner is hit, or deselects it and cancels the drag.
                        if( editArrows.size() > 0 && hasActiveArrow()) {
                            tapMode = PreviewOverlay.TapModeType.DragArrow;
                            DrawArrow da = getActiveArrow();
                            if(!da.hitsAnyHandle(x,y) && !da.hitUpperLeft(x,y) && !da.hitLowerLeft(x,y) &&
                                !da.hitUpperRight(x,y) && !da.hitLowerRight(x,y)){
                                da.visible = false;
                                tapMode = PreviewOverlay.TapModeType.None;}     // deselect this arrow
                        }

                        else if (editTexts.size() > 0 && hasActiveText()) {
                            tapMode = PreviewOverlay.TapModeType.DragText;
                            TextBox tb = getActiveText();
                            if(!tb.containsPoint(x,y) && !tb.isOverTopLeftHandle(x,y) &&
                                    !tb.isOverTopRightHandle(x,y))
                                {tb.visible = false;
                                tapMode = PreviewOverlay.TapModeType.None;}     // deselect this text
                        }
                        invalidate();
                    }
                    return true;
                }
                case MotionEvent.ACTION_POINTER_DOWN:  // second or third finger
                break;
                // When the tracked finger lifts, tracking moves to whichever of the first two
                // pointers remains. The last position is reset to that finger so the next move
                // does not jump.
                case MotionEvent.ACTION_POINTER_UP:     // another finger lifted
                {
                    final int pointerIndex = MotionEventCompat.getActionIndex(event);
                    if (pointerIndex == -1) break;
                    final int pointerId = MotionEventCompat.getPointerId(event, pointerIndex);
                    // check if raised finger is active finger & select valid pointer
                    if (pointerId == activePointerId) {
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        // will select a remaining finger
                    downX = MotionEventCompat.getX(event, newPointerIndex);
                    downY = MotionEventCompat.getY(event, newPointerIndex);
                        activePointerId = MotionEventCompat.getPointerId(event, newPointerIndex);
                               }
                }
                break;
                case MotionEvent.ACTION_MOVE: {// a single pointer or stylus moved - use activePointerId
                    // Moves are read from the tracked pointer only, and a move whose pointer is no
                    // longer present is ignored.
                    final int pointerIndex = MotionEventCompat.findPointerIndex(event, activePointerId);
                    if (pointerIndex < 0) {
                        break;
                    }
                    x = MotionEventCompat.getX(event, pointerIndex);
                    y = MotionEventCompat.getY(event, pointerIndex);

                    if( !scaleDetector.isInProgress()) {    // no drag if scaling
                        float dX = x - downX;
                        float dY = y - downY;
                        // In OCR mode the view scrolls against the finger: moving 30 pixels right
                        // calls scrollBy(-30) and adds 30 to dragTotalX.
                        if(ocrMode) {               // scroll view
                            dragTotalX += dX;
                            dragTotalY += dY;
                            scrollBy((int) (-dX), (int) (-dY));
                        } else {
                            // constrain x and y to the bounds
                            RectF bounds = getBoundingRect();
                            float wid = 0; float hgt = 0;
                            float offX = 0;
                            float offY = 0;

                            if(signBitmap != null && handleMode == 1){  // drag image
                                wid = imageRect.width();
                                hgt = imageRect.height();
                                offX = dragOffset.x;
                                offY = dragOffset.y;
                            }

                            if(x < bounds.left + offX) {
                                x = bounds.left + offX;
                            }
                            else if (x > bounds.right - wid + offX){
                                x = bounds.right - wid + offX;
                            }
                            if(y < bounds.top + offY) {
                                y = bounds.top + offY;
                            }
                            else if (y > bounds.bottom - hgt + offY){
                                y = bounds.bottom - hgt + offY;
                            }

                            // The deltas are taken after clamping, so an edit cannot move past the
                            // page edge.
                            float dXScaled = x - downX;
                            float dYScaled = y - downY;
                            if (dXScaled != 0 || (dYScaled != 0 && x <= bounds.right && x >= bounds.left
                                    && y >= bounds.top && y <= bounds.bottom)) {

                            // A selected arrow takes precedence. Corner hits resize it from that
                            // corner, and any other handle hit moves the whole arrow.
                            if(hasActiveArrow()) {
                                DrawArrow da = getActiveArrow();        //will be non-null
                                if( da != null) {
                                    if (da.hitUpperLeft(x,y)) {
                                        da.dragUpperLeft(dXScaled, dYScaled, bounds);
                                        invalidate();
                                    }
                                    else if (da.hitLowerLeft(x,y)) { da.dragLowerLeft(dXScaled, dYScaled, bounds);
                                    invalidate(); }
                                    else if (da.hitUpperRight(x,y)) { da.dragUpperRight(dXScaled, dYScaled, bounds);
                                    invalidate(); }
                                    else if (da.hitLowerRight(x,y)) {
                                        da.dragLowerRight(dXScaled, dYScaled, bounds);
                                    invalidate(); }
                                    else if( da.hitsAnyHandle(x,y)) {
                                        moveActiveArrow(dXScaled, dYScaled, bounds);
                                        invalidate();
                                    }
                                }
                            } else if(hasActiveText()){
                                TextBox tb = getActiveText();
                                // A selected text comes next: the top-left handle moves that
                                // corner, the top-right handle resizes, and the body moves the
                                // box.
                                downX = x; downY = y;
                                if(tb != null) {
                                    if( tb.isOverTopLeftHandle(x,y)) {
                                        tb.moveTopLeftCorner(dXScaled, dYScaled, bounds);
                                        invalidate();
                                    }
                                    else if(tb.isOverTopRightHandle(x,y)){
                                        tb.resizeTopRight(dXScaled, dYScaled, bounds);
                                        invalidate();
                                    } else if( tb.containsPoint(x,y)) {
                                        moveActiveText(dXScaled, dYScaled, bounds);
                                        invalidate();
                                    }
                                }
                            } else if(signBitmap != null && handleMode > 0) {
                                // For a selected sign image, handleMode picks the action: 1 moves
                                // the whole rectangle, and 2 to 5 resize from the dragged corner
                                // while the opposite corner stays fixed.
                                float maxInc = 0;
                                    switch (handleMode) {
                                        case 1:         // drag image
                                                imageRect.left += dXScaled;
                                                imageRect.right += dXScaled;
                                                imageRect.top += dYScaled;
                                                imageRect.bottom += dYScaled;
                                                imageOrigin.x = imageRect.left;
                                                imageOrigin.y = imageRect.top;
                                            break;
                                        case 2:         // drag upper left
                                                 // The larger of the two deltas drives the resize,
                                                 // negated when the corner moves inward. An image of
                                                 // 300 by 100 from a 600 by 200 sign, dragged by
                                                 // (-10, -4), fits into 310 by 110 at scale 0.5167,
                                                 // giving about 310 by 103.
                                                 maxInc = Math.max(Math.abs(dXScaled), Math.abs(dYScaled));
                                            if(dXScaled > 0 || dYScaled > 0) { maxInc *= (-1);}
                                            imageScale = fitScale(imageRect.width() + maxInc, imageRect.height() + maxInc, signBitmap.getWidth(), signBitmap.getHeight());
                                            float selWidth = signBitmap.getWidth() * imageScale;
                                            float selHeight = signBitmap.getHeight() * imageScale;
                                            // The new size is accepted only if it stays larger
                                            // than two handle sizes and fits inside the page. The
                                            // rectangle is then anchored at the bottom-right and
                                            // shifted back inside if an edge crossed the page.
                                            if(selWidth > PreviewOverlay.handleSize3*2  && selWidth <= bounds.width() &&
                                                    selHeight > PreviewOverlay.handleSize3*2 && selHeight <= bounds.height()){
                                                imageRect.left = imageRect.right - selWidth;
                                                imageRect.top = imageRect.bottom - selHeight;
                                                if(imageRect.left < bounds.left){
                                                    float diff = bounds.left - imageRect.left;
                                                    imageRect.left += diff;    // move entire rect to the right
                                                    imageRect.right += diff;
                                                }
                                                if(imageRect.top < bounds.top){
                                                    float diff = bounds.top - imageRect.top;  // move entire rect down
                                                    imageRect.top += diff;
                                                    imageRect.bottom += diff;
                                                }
                                               imageOrigin.x = imageRect.left;
                                                imageOrigin.y = imageRect.top;
                                            }
                                             break;
                                        case 3:         // drag upper right
                                            maxInc = Math.max(Math.abs(dXScaled), Math.abs(dYScaled));
                                            // For the upper-right corner, moving left or down
                                            // shrinks the image. The bottom-left stays anchored.
                                            if (dXScaled < 0.0f || dYScaled > 0) {
                                                maxInc *= -1;
                                            }
                                            imageScale = fitScale(imageRect.width() + maxInc,
                                                    imageRect.height() + maxInc, signBitmap.getWidth(), signBitmap.getHeight());
                                            selWidth = signBitmap.getWidth() * imageScale;
                                            selHeight = signBitmap.getHeight() * imageScale;
                                            if(selWidth > PreviewOverlay.handleSize3*2 && selWidth <= bounds.width() &&
                                                    selHeight > PreviewOverlay.handleSize3*2 && selHeight <= bounds.height()){
                                                imageRect.right = imageRect.left + selWidth;
                                                imageRect.top = imageRect.bottom - selHeight;
                                                if(imageRect.right > bounds.right){
                                                    float diff = imageRect.right - bounds.right;
                                                    imageRect.left -= diff;    // move entire rect to the left
                                                    imageRect.right -= diff;
                                                }
                                                if(imageRect.top < bounds.top){
                                                    float diff = bounds.top - imageRect.top;  // move entire rect down
                                                    imageRect.top += diff;
                                                    imageRect.bottom += diff;
                                                }
                                                imageOrigin.x = imageRect.left;
                                                imageOrigin.y = imageRect.top;
                                            }
                                            break;
                                        case 4:         // drag lower left
                                            maxInc = Math.max(Math.abs(dXScaled), Math.abs(dYScaled));
                                            // For the lower-left corner, moving right or up
                                            // shrinks the image. The top-right stays anchored.
                                            if(dXScaled > 0.0f || dYScaled < 0) {maxInc *= -1;}
                                            imageScale = fitScale(imageRect.width() + maxInc,
                                                    imageRect.height() + maxInc, signBitmap.getWidth(), signBitmap.getHeight());
                                            selWidth = signBitmap.getWidth() * imageScale;
                                            selHeight = signBitmap.getHeight() * imageScale;
                                            if(selWidth > PreviewOverlay.handleSize3*2 && selWidth <= bounds.width() &&
                                                    selHeight > PreviewOverlay.handleSize3*2 && selHeight <= bounds.height()){
                                                imageRect.left = imageRect.right - selWidth;
                                                imageRect.bottom = imageRect.top + selHeight;
                                                if(imageRect.left < bounds.left){
                                                    float diff = bounds.left - imageRect.left;
                                                    imageRect.left += diff;    // move entire rect to the right
                                                    imageRect.right += diff;
                                                }
                                                if(imageRect.bottom > bounds.bottom){
                                                    float diff = imageRect.bottom - bounds.bottom;  // move entire rect up
                                                    imageRect.top -= diff;
                                                    imageRect.bottom -= diff;
                                                }
                                                imageOrigin.x = imageRect.left;
                                                imageOrigin.y = imageRect.top;
                                            }
                                            break;
                                        case 5:         // drag lower right
                                            maxInc = Math.max(Math.abs(dXScaled), Math.abs(dYScaled));
                                            // For the lower-right corner, moving left or up
                                            // shrinks the image. The top-left stays anchored, and
                                            // the size is re-fitted before it is applied.
                                            if(dXScaled < 0.0f || dYScaled < 0) {maxInc *= -1;}
                                            imageScale = fitScale(imageRect.width() + maxInc, imageRect.height() + maxInc,
                                                    signBitmap.getWidth(), signBitmap.getHeight());
                                            selWidth = signBitmap.getWidth() * imageScale;
                                            selHeight = signBitmap.getHeight() * imageScale;
                                            if(selWidth > PreviewOverlay.handleSize3 * 2 && selWidth <= bounds.width() &&
                                                    selHeight > PreviewOverlay.handleSize3 * 2 && selHeight <= bounds.height()){
                                                imageScale = fitScale(selWidth, selHeight, signBitmap.getWidth(), signBitmap.getHeight());
                                                selWidth = signBitmap.getWidth() * imageScale;
                                                selHeight = signBitmap.getHeight() * imageScale;
                                                imageRect.right = imageRect.left + selWidth;
                                                imageRect.bottom = imageRect.top + selHeight;
                                                if(imageRect.right > bounds.right){
                                                    float diff = imageRect.right - bounds.right;
                                                    imageRect.left -= diff;    // move entire rect to the left
                                                    imageRect.right -= diff;
                                                }
                                                if( imageRect.bottom > bounds.bottom){
                                                    float diff = imageRect.bottom - bounds.bottom;
                                                    imageRect.top -= diff;
                                                    imageRect.bottom -= diff;
                                                }
                                                imageOrigin.x = imageRect.left;
                                                imageOrigin.y = imageRect.top;
                                            }
                                            break;
                                    }
                            }
                                    else {
                                        // Freehand drawing adds the intermediate samples batched
                                        // into this move event first, in order, then the current
                                        // point. Fast strokes keep their shape, and each point is
                                        // still checked against the page bounds.
                                        if (tapMode == PreviewOverlay.TapModeType.DragPoint){
                                            int historySize = event.getHistorySize();
                                            for (int i = 0; i < historySize; i++) {
                                                addPointToStroke(event.getHistoricalX(i), event.getHistoricalY(i));
                                            }
                                            addPointToStroke(x, y);
                                        }
                                    }
                            }
                        }
                        invalidate();
                    }
                    // Storing the handled position makes the next move's delta relative to this
                    // event.
                    downX = x;
                    downY = y;
                    }
                break;
                // Lifting or cancelling clears the tracked pointer, which hides the magnifier
                // unless a size or arrow adjustment keeps it on.
                case MotionEvent.ACTION_UP:
                    activePointerId = INVALID_POINTER_ID;
                break;
                case MotionEvent.ACTION_CANCEL:
                    activePointerId = INVALID_POINTER_ID;
                    break;
                default: return isTouch;
            }
        } catch (Exception e) {
           // Any exception in the handling is logged, and the event is still consumed with a
           // redraw below.
           Log.e(TAG, e.getMessage());
        }
        invalidate();
        return true;
    }

    /**
     * Unlike clearAll, this keeps the sign image and does not notify the callback.
     */
    public void clearEdits(){
        editTexts.clear();
        editArrows.clear();
        editPoints.clear();
    }

    /**
     * Only stores the value; the brush created in the constructor keeps its own colour.
     */
    public void setBrushColor(int brushColor) {
        this.brushColor = brushColor;
    }

    /**
     * Only stores the value; the existing brush keeps the width it was created with.
     */
    public void setWidth(float newWidth) {
        strokeWidth = newWidth;
    }

    /**
     * Pairs a Paint, set up for anti-aliased round-capped strokes in the given colour and width,
     * with a Path.
     */
    private class StrokePaint {
        Path path = new Path();
        Paint paint = new Paint();

        StrokePaint(int color, float width) {
            paint.setAntiAlias(true);
            paint.setStrokeWidth(width);
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
    }
}
