package com.brivetia.skanapp;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.View;
import java.util.ArrayList;

public class PreviewOverlay extends View {
    private static String TAG = PreviewOverlay.class.getSimpleName();
    private static final String micLeftKey="MicLeftP", micRightKey="MicRightP", micTopKey="MicTopP";
    public static final String select2OcrGridKey="Select2OCRGrid", select2OcrTextKey="Select2OCRText";
    private static final String autoDirtyKey = "AutoIsDirtyL", submitDirtyKey = "SubmitIsDirtyL", pageModeKey="PageModeL";
    private static final String rotateLeftLabel = "-90\u00b0", rotateBothLabel = "90\u00b0, -90\u00b0";
    public static final String separator = "\u00b7";
    public static float density;
    public static final int modeNone = 0;
    public static int shadowColor = Color.argb(32,0,0,0);
    public static int dimColor = Color.argb(128,0,0,0);
    public static int accentColor = Color.argb(255,242,85,18);
    private static boolean cropLocked=false, autoLocked=false, cropInitialized=false;

    private static Rect cropRect=new Rect();
    private static RectF handleRectTL=new RectF(), handleRectTR=new RectF(), handleRectBL=new RectF(), handleRectBR=new RectF();
    private static RectF handleRectT=new RectF(), handleRectB=new RectF(), handleRectL=new RectF(), handleRectR=new RectF();
    private static RectF cropMidRect=new RectF();
    private static int cropMidWidth=0;
    private static RectF midHandleLeft=new RectF(), midHandleRight=new RectF();

    private static volatile float[] cornerPoints = new float[8];
    private static volatile boolean autoCropEnabled=false;
    private static Object cornerLock = new Object();

    public static int handleSize=6;

    private static boolean clampToBounds=false, movingHandle=false, movingMid=false, scaling=false;
    public static int activeIndex = 0;
    private static boolean fsFlag = false;
    private static int drawFlags=0;
    public static int selectedIndex = -1;
    public static int selectionState = 0;
    public static volatile boolean cropReady=false;
    public volatile static int pageIndex = 0;
    private static float offsetX2=0, offsetY2=0, offsetThreshold=0.009f;

    private int verticalPadding = 0;
    private int defaultMargin = 48;
    private int hitLeftIndex=0, fitHeightOffset=0;
    private  int gapSize =0;
    private boolean dirty;
    private boolean needsReset;
    private int cropStrokeWidth, strokeWidth, activeColor;
    private int cropFrameSize;
    private float focusX, focusY;
    private int crosshairRadius, crosshairDotRadius;
    private boolean isFocusLocked;
    private Bitmap cachedBitmap;
    private int previewRotation;
    private Object bitmapLock;
    private Rect leftPanelRect, emailRect, computerRect;
    private Paint borderPaint, textPaint;
    private Rect buttonBounds, textBounds;
    private int edgeInset;
    private Paint paint;
    private boolean helpVisible;
    private float cropScale;
    private PageModeType pageMode;
    private boolean stateReset, selectionVisible, autoCaptureActive, hasItems;
    private ArrayList<OverlayLabel> gridCells;
    private int alphaValue;
    private boolean emailPanelVisible, computerPanelVisible, accountsPanelVisible, hideSend;
    private String pageText;
    private Bitmap settingsIcon, cloudIcon, cloudIcon2;
    private float touchDistance;
    private boolean busy;
    private Bitmap desktopAltIcon;
    private int viewWidth, viewHeight;
    private volatile boolean isCropCornerMode;
    private Matrix drawMatrix;

    // Centered red box with the required and free disk space
    private void drawStorageWarning(Canvas canvas) {
        int save = canvas.save();
        TextPaint warningPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        warningPaint.setStrokeWidth(1);
        warningPaint.setColor(Color.BLACK);
        warningPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Requires gridCells to hold at least three labels: index 1 supplies the text size and
        // index 2 the heading line.
        warningPaint.setTextSize(gridCells.get(1).getTextSize());
        OverlayLabel label = gridCells.get(2);
        double requiredMb = AppSettings.requiredSpaceMb;
        double freeMb = AppSettings.freeSpaceMb;
        String lineSeparator = System.getProperty("line.separator");
        String message = String.format("%s%s%s %d %s%s%s %d %s", label.getText(), lineSeparator,
                MainActivity.getResourceString("disk_space_required"), Integer.valueOf((int) requiredMb),
                MainActivity.getResourceString("disk_space_mb"), lineSeparator,
                MainActivity.getResourceString("disk_space_free"), Integer.valueOf((int) freeMb),
                MainActivity.getResourceString("disk_space_mb"));
        StaticLayout layout = new StaticLayout(message, warningPaint, viewWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        int height = layout.getHeight();
        paint.setColor(Color.argb(128, 255, 0, 0));
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The red band is centred vertically. A 200 px layout in a 1920 px view spans 860 to 1060,
        // and the translate below places the text inside it. restoreToCount undoes that translate.
        canvas.drawRect(0, (viewHeight - height) / 2, viewWidth, (viewHeight + height) / 2, paint);
        paint.setColor(Color.BLACK);
        canvas.translate(0, (viewHeight - height) / 2);
        paint.setTextAlign(Paint.Align.CENTER);
        layout.draw(canvas);
        canvas.restoreToCount(save);
    }
    private void updateMargins(){
        verticalPadding = dpToPx(defaultMargin);
        fitHeightOffset = dpToPx(4);
        hitLeftIndex = dpToPx(4);
    }
    public boolean isPreviewActive(){return MainActivity.layoutFlipped || helpVisible;}
    public void setOffset(double x, double y){
        boolean redraw=false;
        // The new value is compared with the last stored one, not the last received one. A slow
        // drift is therefore redrawn once it totals more than 0.009: from 0.5, a value of 0.505 is
        // ignored but 0.51 is stored and redrawn.
        if(Math.abs(offsetX2-x)>offsetThreshold) {
            offsetX2 = (float)x;
            redraw=true;
        }
        if(Math.abs(offsetY2-y)>offsetThreshold) {
            offsetY2 = (float)y;
            redraw=true;
        }
        if(redraw)
            invalidate();
    }
    @Override
    protected  void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {

            viewWidth = canvas.getWidth();
            viewHeight  = canvas.getHeight();
            // Margins are computed once, on the first draw, while verticalPadding is still 0.
            if(verticalPadding ==0)
                updateMargins();
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(helpVisible ? dimColor:shadowColor);// shadow
            paint.setStrokeWidth(strokeWidth);
            boolean showWarning = AppSettings.lowDiskSpace;
            // Without a running camera only the overlay and the disk warning are drawn. The
            // toolbars, crop frame and overlayDrawn flag are skipped.
            if(!CameraPreview.isRunning()) {
                drawOverlay(canvas);
                if(showWarning)
                    drawStorageWarning(canvas);
                return;
            }
            drawShade(canvas);
            if (!busy)
                drawDivider(canvas);

            paint.setColor(Color.WHITE);
            int verticalPos = hitLeftIndex;
            // Main row: at the top when the layout is flipped, else at the bottom
            int maxY = (isPreviewActive() ? 0 : viewHeight - verticalPadding);
            Math.min(viewWidth, viewHeight);
            int buttonSize = getToolbarHeight();
            int leftA1 = drawLeftStrip(canvas, hitLeftIndex, maxY, buttonSize) + verticalPos;
            leftA1 = drawCenterStrip(canvas, leftA1, maxY, buttonSize) + verticalPos;
            leftA1 = drawRightStrip(canvas, leftA1, maxY, buttonSize);
            // The eighth slot is for the AR, timer or mic group drawn below. It is needed whenever
            // any of AR, submit-hidden, help or timer is on.
            int buttonCount = !MainActivity.arEnabled && !MainActivity.submitHidden && !helpVisible && !MainActivity.timerEnabled ? 7 : 8;

            // gapSize spreads what is left of the shorter side across the two gaps. With side
            // 1080, inset 12, seven 120 px buttons and spacing 12, it gives (1080 - 24 - 840 - 36)
            // / 2 = 90. Without settingsIcon it keeps its previous value.
            if (settingsIcon != null)
                gapSize = (Math.min(viewWidth,viewHeight) - hitLeftIndex * 2 - buttonCount * buttonSize - verticalPos * 3)
                        / 2;
            int leftA2 = leftA1 + gapSize;
            if (MainActivity.arEnabled || MainActivity.timerEnabled || MainActivity.submitHidden || helpVisible) {
                if ((MainActivity.arEnabled || helpVisible)&& !MainActivity.submitHidden) {
                    drawArButton(canvas, leftA2, maxY, 0, verticalPadding, buttonSize);
                }
                if (MainActivity.timerEnabled && !helpVisible) {
                    drawTimer(canvas, leftA2, maxY, 0, verticalPadding, buttonSize);
                }
                leftA2 = drawMic(canvas, leftA2, maxY, 0, verticalPadding, buttonSize) + verticalPos;
            }
            int helpLeft = buttonSize * 3 + leftA2 + verticalPos * 2 + gapSize;
            int leftA3 = drawLowerLeftStrip(canvas, leftA2, maxY, maxY, maxY + verticalPadding, buttonSize) + verticalPos;
            leftA3 = drawLowerCenterStrip(canvas, leftA3, maxY, maxY, maxY + verticalPadding, buttonSize) + verticalPos;
            drawShareIcons(canvas, leftA3, maxY, maxY, maxY + verticalPadding, buttonSize);
            drawHelpButton(canvas, helpLeft, maxY, 0, verticalPadding, buttonSize);
            // ************************** Top Bar ***********************************
            int lowRowY = (isPreviewActive() ? viewHeight - verticalPadding : 0);
            int lowRowYBottom = (isPreviewActive() ? viewHeight : verticalPadding);
            int leftA4 = drawBackButton(canvas, hitLeftIndex, lowRowY, buttonSize) + verticalPos;
            leftA4 = drawDeleteButton(canvas, leftA4, lowRowY, buttonSize);
            leftA4 = drawStatusIcons(canvas, leftA4, lowRowY, buttonSize) + verticalPos;
            drawWhiteBalance(canvas, leftA4, lowRowY, lowRowY, lowRowYBottom, buttonSize);
            drawDownloadButton(canvas, leftA4, lowRowY, lowRowY, lowRowYBottom, buttonSize);
            int rightA = drawStatusBadge(canvas, getRightEdge(canvas), lowRowY, lowRowY, lowRowYBottom, buttonSize) - verticalPos;
            rightA = drawFlashIcon(canvas, rightA, lowRowY) - verticalPos;
            drawPhotoIcon(canvas, rightA, lowRowY, lowRowY, lowRowYBottom);
            // cropFrameSize is the smallest allowed crop side, a fifth of the shorter view side;
            // 1080 gives 216. It is set once, while the handle and crosshair sizes follow the
            // current canvas on every draw. 1080 gives handles of 36 and a crosshair of 154 with a
            // 51 dot.
            if (cropFrameSize == 0)
                cropFrameSize = Math.min(viewWidth,viewHeight) / 5;
            crosshairRadius = Math.min(viewWidth,viewHeight) / 7;
            crosshairDotRadius = crosshairRadius / 3;
            handleSize = Math.min(viewWidth,viewHeight) / 30;

            // A zero bottom or right means the rect was never laid out, so it is placed before
            // handles and strokes read it.
            if (cropRect.bottom == 0 || cropRect.right == 0)
                resetCropRect();

            if (isFocusLocked || isCropCornerMode)
                drawTextSelection(canvas, cropFrameSize, focusX, focusY);
            drawCropFrame(canvas, viewWidth, viewHeight);

            if (pageText != null && hasItems && gridCells.size() > 0 && !showWarning) {
                int x = canvas.save();
                boolean oldBoldText = borderPaint.isFakeBoldText();
                textPaint.setStrokeWidth(1);
                textPaint.setColor(Color.BLACK);
                textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                textPaint.setTextSize(gridCells.get(1).getTextSize());
                borderPaint.setFakeBoldText(true);
                borderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
                textPaint.getTextBounds(pageText, 0, pageText.length(), textBounds);
                // The black box runs from one text height plus 10 px above the vertical centre to
                // one text height below it, with 10 px of horizontal padding.
                int left=(viewWidth - textBounds.width()) / 2, top=viewHeight/2,
                padding=10 ;
                buttonBounds.left = left - padding;
                buttonBounds.right = left + textBounds.width() + padding;
                buttonBounds.top = top - textBounds.height() - padding;
                buttonBounds.bottom = buttonBounds.top + textBounds.height() * 2 + padding;
                canvas.drawRect(buttonBounds, textPaint);
                textPaint.setColor(Color.WHITE);
                textPaint.setTextAlign(Paint.Align.CENTER);
                top = (int) (viewHeight / 2 - (paint.descent() + paint.ascent()) / 2f);
                canvas.drawText(pageText, viewWidth / 2, top, textPaint);
                borderPaint.setFakeBoldText(oldBoldText);
                canvas.restoreToCount(x);
            }

            if(showWarning && gridCells.size()>2)
                drawStorageWarning(canvas);
            else if (!isInFocus())
                gridCells.size();

            int flags = drawFlags & 0x1000;

            // Crop Rect Strokes
            paint.setStyle(Paint.Style.FILL_AND_STROKE);
            paint.setColor(activeColor);
            paint.setStrokeWidth(strokeWidth);
            // The strokes are drawn only while dirty is set; resetTouchState clears it. Auto mode
            // draws the detected quadrilateral, and only once corner points have been enabled.
            if (dirty) {
                int left=cropRect.left, top=cropRect.top, width=cropRect.width(), height = cropRect.height();
                if (isAutoPageMode()){
                    if (autoCropEnabled) {
                        canvas.drawLine(cornerPoints[0] , cornerPoints[1], cornerPoints[2] , cornerPoints[3], paint);
                        canvas.drawLine(cornerPoints[2] , cornerPoints[3], cornerPoints[4] , cornerPoints[5], paint);
                        canvas.drawLine(cornerPoints[4] , cornerPoints[5], cornerPoints[6] , cornerPoints[7], paint);
                        canvas.drawLine(cornerPoints[6] , cornerPoints[7], cornerPoints[0] , cornerPoints[1], paint);
                    }
                }
                else if (pageMode == PageModeType.Single) {
                    canvas.drawLine(left, top, left + width, top, paint);
                    canvas.drawLine(left + width, top, left + width, top + height, paint);
                    canvas.drawLine(left + width, top + height, left, top + height, paint);
                    canvas.drawLine(left, top + height, left, top, paint);
                } else if (pageMode == PageModeType.Left) {
                    canvas.drawLine(left, top, cropMidRect.left, top, paint);
                    // vertical
                    canvas.drawLine(cropMidRect.left, top, cropMidRect.left, top + height, paint);
                    canvas.drawLine(left, top + height, cropMidRect.left, top + height, paint);
                    canvas.drawLine(left, top + height, left, top, paint);
                } else if (pageMode == PageModeType.Right) {
                    canvas.drawLine(cropMidRect.right, top, left + width, top, paint);
                    canvas.drawLine(left + width, top, left + width, top + height, paint);
                    canvas.drawLine(cropMidRect.right, top + height, left + width, top + height, paint);
                    canvas.drawLine(cropMidRect.right, top + height, cropMidRect.right, top, paint);
                } else {
                    // ********************* Left Page *********************
                    // top
                    canvas.drawLine(left, top, cropMidRect.left, top, paint);
                    // vertical
                    canvas.drawLine(cropMidRect.left, top, cropMidRect.left, top + height, paint);
                    canvas.drawLine(left, top + height, cropMidRect.left, top + height, paint);
                    canvas.drawLine(left, top + height, left, top, paint);
                    // ********************* Right Page *********************
                    // top
                    canvas.drawLine(cropMidRect.right, top, left + width, top, paint);
                    // vertical
                    canvas.drawLine(left + width, top, left + width, top + height, paint);
                    canvas.drawLine(cropMidRect.right, top + height, left + width, top + height, paint);
                    canvas.drawLine(cropMidRect.right, top + height, cropMidRect.right, top, paint);
                }
            }

            if (MainActivity.crosshairEnabled && !isAutoPageMode()) {
                drawCrosshair(canvas);
            }

            if(helpVisible){
                int rightX = getPanelLeft(viewWidth);
                drawSettingsPanel(canvas, viewWidth, viewHeight, hitLeftIndex, rightX - hitLeftIndex, verticalPadding + fitHeightOffset * 2, viewHeight - verticalPadding - fitHeightOffset * 2);
            }

            // Set only after a full camera-mode draw reaches this point.
            if (!MainActivity.overlayDrawn)
                MainActivity.overlayDrawn= true;
        }
        catch(Exception e){}
    }
    private int getPanelLeft(int valueRight){
        // Priority runs from the accounts or help panel, to email, to computer. With none visible
        // the caller's right edge is returned unchanged.
        if(accountsPanelVisible || helpVisible)
            return leftPanelRect.left;
        else if(emailPanelVisible) return emailRect.left;
        else if(computerPanelVisible) return computerRect.left;
        return valueRight;
    }
    public void resetTouchState(){
        clampToBounds = false;
        movingHandle = false;
        movingMid = false;
        scaling = false;
        selectionVisible = false;
        // A focus of -1 means no focus point. Stopping auto capture and clearing dirty hides the
        // crop strokes until the next edit.
        focusX = -1;
        focusY = -1;
        setSelectionVisible(selectionVisible);
        if(autoCaptureActive)
            stopAutoCapture();
        touchDistance = -1;
        needsReset = false;
        setDirty(false);
        stateReset = true;
    }
    private void resetCropRect() {
        // With verticalPadding 144 on a 1080 x 1920 view, left is 72, top is 216 and bottom is
        // 1704, so the rect is centred vertically. viewWidth - (viewWidth - maxWidth) equals
        // maxWidth, so right is maxWidth - 72; the default maxWidth 1008 gives 936.
        cropRect.left = verticalPadding / 2;
        cropRect.top = verticalPadding * 3 / 2;
        int maxWidth = hideSend ? emailRect.left : (viewWidth - verticalPadding / 2);
        // A maxWidth below verticalPadding means the chosen panel edge is unusable. The accounts
        // panel edge is tried first, then the computer panel.
        if (maxWidth < verticalPadding)
            if (leftPanelRect.left > verticalPadding)
                maxWidth = leftPanelRect.left;
            else if (computerRect.left > verticalPadding)
                maxWidth = computerRect.left;
        if (maxWidth > verticalPadding)
            cropRect.right = viewWidth - (viewWidth - maxWidth) - verticalPadding / 2;
        else
            cropRect.right = viewWidth - verticalPadding / 2;
        cropRect.bottom = viewHeight - cropRect.top;
    }
    private boolean isCropLocked(){
        return cropLocked;
    }
    private static boolean isAutoLocked() { return autoLocked; }
    private void drawCropFrame(Canvas canvas, int width, int height) {
        // Update Rect
        float scaledWidth = cropRect.width() * cropScale, scaledHeight = cropRect.height() * cropScale;
        float insetX = (cropRect.width() - scaledWidth) / 2f, insetY = (cropRect.height() - scaledHeight) / 2f;
        cropRect.left = (int) (cropRect.left + insetX);
        cropRect.right = (int) (cropRect.right - insetX);
        cropRect.top = (int) (cropRect.top + insetY);
        cropRect.bottom = (int) (cropRect.bottom - insetY);
        if (isCropLocked() == isFirstGreater(width, height) && !isAutoLocked()) {
            cropScale = 1;
            paint.setStrokeWidth(cropStrokeWidth);
            if (clampToBounds) {
                if (cropRect.left < edgeInset)
                    cropRect.left = edgeInset;
                if (cropRect.top < edgeInset)
                    cropRect.top = edgeInset;
                if (cropRect.right > width - edgeInset)
                    cropRect.right = width - edgeInset;
                if (cropRect.bottom > height - edgeInset)
                    cropRect.bottom = height - edgeInset;
                // Enforces the minimum size. A 60 px wide rect with cropFrameSize 100 gets right =
                // left + 100. If that passes the inset edge by 30 px, both sides move left by 30
                // so the width stays 100.
                if (cropRect.width() < cropFrameSize) {
                    cropRect.right = cropRect.left + cropFrameSize;
                    if (cropRect.right > width - edgeInset) {
                        float offset = Math.abs(cropRect.right - (width - edgeInset));
                        cropRect.left -= offset;
                        cropRect.right -= offset;
                    }
                }
                if (cropRect.height() < cropFrameSize) {
                    cropRect.bottom = cropRect.top + cropFrameSize;
                    if (cropRect.bottom > height - edgeInset) {
                        float offset = Math.abs(cropRect.bottom - (height - edgeInset));
                        cropRect.top -= offset;
                        cropRect.bottom -= offset;
                    }
                }

                updateHandles();
            } else {
                if (!cropInitialized) {
                    resetCropRect();
                }
                updateHandles();
            }
            // Handles are already updated, so touch hit-testing stays current even while the
            // settings panel hides the image and overlay.
            if(helpVisible) return;

            if(isAutoPageMode())
                drawPreviewImage(canvas, width, height);
            else drawCropOverlay(canvas,width, height, cropRect);
        }
    }
    private void updateHandles() {
        // Top Left
        handleRectTL.left = cropRect.left;
        handleRectTL.top = cropRect.top;
        handleRectTL.right = handleRectTL.left + handleSize;
        handleRectTL.bottom = handleRectTL.top + handleSize;
        // Top middle
        handleRectT.left = cropRect.left + (cropRect.width() - handleSize) / 2;
        handleRectT.top = cropRect.top;
        handleRectT.right = handleRectT.left + handleSize;
        handleRectT.bottom = handleRectT.top + handleSize;
        // Left middle
        handleRectL.left = cropRect.left;
        handleRectL.top = cropRect.top + (cropRect.height() - handleSize) / 2;
        handleRectL.right = handleRectL.left + handleSize;
        handleRectL.bottom = handleRectL.top + handleSize;
        // TopRight
        handleRectTR.right = cropRect.right;
        handleRectTR.top = cropRect.top;
        handleRectTR.left = handleRectTR.right - handleSize;
        handleRectTR.bottom = handleRectTR.top + handleSize;
        // R
        handleRectR.right = cropRect.right;
        handleRectR.top = cropRect.top + (cropRect.height() - handleSize) / 2;
        handleRectR.left = handleRectR.right - handleSize;
        handleRectR.bottom = handleRectR.top + handleSize;
        // Bottom Left
        handleRectBL.left = cropRect.left;
        handleRectBL.top = cropRect.bottom - handleSize;
        handleRectBL.right = handleRectTL.left + handleSize;
        handleRectBL.bottom = handleRectBL.top + handleSize;

        // B
        handleRectB.left = cropRect.left + (cropRect.width() - handleSize) / 2;
        handleRectB.top = cropRect.bottom - handleSize;
        handleRectB.right = handleRectB.left + handleSize;
        handleRectB.bottom = handleRectB.top + handleSize;
        // Bottom Right
        handleRectBR.right = cropRect.right;
        handleRectBR.top = cropRect.bottom - handleSize;
        handleRectBR.left = handleRectBR.right - handleSize;
        handleRectBR.bottom = handleRectBR.top + handleSize;

        // Gap between the two pages
        cropMidRect.left = cropRect.left + (cropRect.width() - cropMidWidth) / 2;
        cropMidRect.right = cropMidRect.left + cropMidWidth;
        cropMidRect.top = handleRectT.top;
        cropMidRect.bottom = handleRectB.bottom;

        // Middle
        midHandleLeft.left = cropMidRect.left - handleSize;
        midHandleLeft.right = midHandleLeft.left + handleSize;
        midHandleLeft.top = cropMidRect.top + (cropMidRect.height() - handleSize) / 2f;
        midHandleLeft.bottom = midHandleLeft.top + handleSize;

        // R
        midHandleRight.left = cropMidRect.right;
        midHandleRight.right = midHandleRight.left + handleSize;
        midHandleRight.top = midHandleLeft.top;
        midHandleRight.bottom = midHandleLeft.bottom;
    }
    public boolean isAutoPageMode(){
        return pageMode == PageModeType.Auto;
    }
    public void setCropAutoModeOn(boolean autoOn){
        // Turning auto off moves only Auto to Single; any other page mode is left as it is.
        if(autoOn) pageMode = PageModeType.Auto;
        else if(isAutoPageMode())
            setPageMode(PageModeType.Single);
    }
    public void setPreviewBitmap(Bitmap bitmap, int rotation){
        synchronized (bitmapLock) {
            try {
                // The old copy is recycled under bitmapLock so drawPreviewImage never draws a
                // bitmap while it is being freed here.
                if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                    cachedBitmap.recycle();
                    cachedBitmap = null;
                }
                if (bitmap != null && !bitmap.isRecycled()) {
                    // keep a half-size copy for the preview
                    cachedBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 2, bitmap.getHeight() / 2, false);
                    previewRotation = rotation;
                }
                postInvalidate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    public static void setCornerPoints(float[] corners, boolean autoPage){
        synchronized (cornerLock){
            autoCropEnabled = autoPage;
            if(autoCropEnabled)
                System.arraycopy(corners, 0, cornerPoints, 0, corners.length);
        }
    }
    private void drawPreviewImage(Canvas canvas, int width, int height) {
        if(cachedBitmap==null || cachedBitmap.isRecycled()){
            paint.setARGB(alphaValue, 0, 187,255);// light blue
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth*2);
            canvas.drawLine(cornerPoints[0] , cornerPoints[1], cornerPoints[2] , cornerPoints[3], paint);
            canvas.drawLine(cornerPoints[2] , cornerPoints[3], cornerPoints[4] , cornerPoints[5], paint);
            canvas.drawLine(cornerPoints[4] , cornerPoints[5], cornerPoints[6] , cornerPoints[7], paint);
            canvas.drawLine(cornerPoints[6] , cornerPoints[7], cornerPoints[0] , cornerPoints[1], paint);
            return;
        }

        synchronized (bitmapLock) {
            // Checked again under the lock because setPreviewBitmap may recycle the bitmap between
            // the unlocked check above and this point.
            if (cachedBitmap==null || cachedBitmap.isRecycled())
                return;

            drawMatrix.reset();
            int halfWidth=cachedBitmap.getWidth()/2, halfHeight=cachedBitmap.getHeight()/2;
            // Rotation codes map to degrees as 0 to 90, 1 to none, 2 to 270 and 3 to 180. For the
            // quarter turns the pivot takes height and width in swapped order.
            switch (previewRotation){
                case 3:
                    drawMatrix.postRotate(180, halfWidth, halfHeight);
                    break;
                case 2:
                    drawMatrix.postRotate(270, halfHeight, halfWidth);
                    break;
                case 1:
                    drawMatrix.postRotate(0, halfWidth, halfHeight);
                    break;
                case 0:
                    drawMatrix.postRotate(90, halfHeight, halfWidth);
                    break;
            }
            // Shifts the image down by one toolbar height so it starts below the top bar.
            drawMatrix.postTranslate(0, getToolbarHeight());

            canvas.drawBitmap(cachedBitmap, drawMatrix, paint);
            paint.setARGB(alphaValue, 0, 187,255);// light blue
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth*2);
            canvas.drawLine(cornerPoints[0] , cornerPoints[1], cornerPoints[2] , cornerPoints[3], paint);
            canvas.drawLine(cornerPoints[2] , cornerPoints[3], cornerPoints[4] , cornerPoints[5], paint);
            canvas.drawLine(cornerPoints[4] , cornerPoints[5], cornerPoints[6] , cornerPoints[7], paint);
            canvas.drawLine(cornerPoints[6] , cornerPoints[7], cornerPoints[0] , cornerPoints[1], paint);
        }
    }
}
