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
import android.text.Layout;
import android.text.StaticLayout;
import android.view.View;
import android.widget.SeekBar;
import java.util.ArrayList;

public class PreviewOverlay extends View {

    private static String TAG = "PreviewOverlay";
    private static final String CROP_LEFT_KEY = "CropLeftP";
    private static final String CROP_RIGHT_KEY = "CropRightP";
    private static final String CROP_TOP_KEY = "CropTopP";
    private static final String CROP_BOTTOM_KEY = "CropBottomP";
    private static final String CROP_MID_LEFT_KEY = "CropMidLeftP";
    private static final String micLeftTag = "MicLeftP";
    public static final String select2OcrGridKey = "Select2OCRGrid";
    private static final String autoRightLKey = "AutoRightL";
    private static final String autoTopLKey = "AutoTopL";
    private static final String autoBottomLKey = "AutoBottomL";
    private static final String submitLeftLKey = "SubmitLeftL";
    private static final String SUBMIT_RIGHT_KEY = "SubmitRightL";
    private static final String SUBMIT_TOP_KEY = "SubmitTopL";
    private static final String submitBottomTag = "SubmitBottomL";
    private static final String autoIsDirtyLKey = "AutoIsDirtyL";
    private static final String autoBottomPKey = "AutoBottomP";
    public static final String select2OcrTextKey = "Select2OCRText";
    public static final String separator = "\u00b7";
    public static float density;
    public static int shadowColor = Color.argb(32, 0, 0, 0);
    public static int dimColor = Color.argb(128, 0, 0, 0);                 // Dim overlay
    public static int accentColor = Color.argb(255, 242, 85, 18);    // Orange highlight
    private static RectF cornerTopLeft = new RectF();
    private static RectF cornerBottomRight = new RectF();
    public static int activeMode = 0;

    private static volatile int smartphoneCount = 0;
    private static volatile int sdCardCount = 0;
    private static volatile int emailCount = 0;
    private static volatile int computerCount = 0;
    private static volatile int ubuntuCount = 0;

    private static boolean phoneSelected = false;
    private static boolean phoneActive = false;
    private static boolean sdCardSelected = false;
    private static boolean sdCardActive = false;
    private static boolean emailSelected = false;
    private static boolean emailActive = false;
    private static boolean computerSelected = false;
    private static boolean computerActive = false;
    private static boolean desktopAltSelected = false;
    private static boolean desktopAltActive = false;
    public static int strokeWidth = 0;

    private CameraController2 cameraCallback;
    private CameraController cameraController;
    private int verticalPadding = 0;
    private int hitLeftIndex = 0;
    private int fitHeightOffset = 0;
    private Rect autoRect;
    private int rotation;
    private Rect buttonBounds;
    private Paint paint;
    private boolean helpVisible;
    private float cropScale;
    private float pendingScale;
    private boolean hasPendingScale;
    private int frameInset;
    private boolean phoneHidden;
    private boolean sdCardHidden;
    private boolean emailHidden;
    private boolean computerHidden;
    private boolean desktopAltHidden;
    private boolean emailEnabled;
    private boolean computerEnabled;
    private boolean showDesktopAlt;
    private boolean hideAllPanels;
    private boolean sdCardEnabled;
    private boolean hideSend;
    private Bitmap phoneIcon;
    private Bitmap sourceBitmap;
    private float displayScale;
    private int pageIndex;
    private boolean busy2;
    private boolean annotateMode;
    private boolean cropActive2;
    private boolean eraseMode;
    private boolean autoCropPending;
    private boolean cropEditMode;
    private float offsetX;
    private float offsetY;
    private ArrayList<PenStroke> strokes;
    private ArrayList<TextBox> textBoxes;
    private ArrayList<DrawArrow> arrows;
    private PointF cornerTopLeft2;
    private PointF cropPointTop;
    private PointF cropPointTopRight;
    private PointF cropPointLeft;
    private PointF cropPointRight;
    private PointF cropPointBottomLeft;
    private PointF cornerTopRight2;
    private PointF cropPointBottomRight;
    private PointF cropPointMidLeft;
    private PointF cropPointMidRight;
    private PointF cropPointMidTop;
    private PointF cropPointMidBottom;
    private PointF cropPointExtra1;
    private PointF cropPointExtra2;
    private PointF cropPointExtra3;
    private PointF anchorPoint;
    private PointF cropPointExtra5;
    private PointF cropPointExtra6;
    private PointF cropPointExtra7;
    private PointF cropPointExtra8;
    private PointF cropPointExtra9;
    private PointF cornerBottomLeft2;
    private PointF cropPointExtra11;
    private PointF cropPointExtra12;
    private Rect cropBoundsInView;
    private GridOverlay autoCropDetector;
    private CropSelection arrowStyle;
    private Bitmap smartphoneIcon;
    private Bitmap pdfIcon2;
    private int viewWidth;
    private int viewHeight;
    private Matrix drawMatrix;
    OverlayListener overlayListener;
    SeekBar.OnSeekBarChangeListener seekBarListener;

    private int drawToolbarButtons(Canvas canvas) {
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();
        getDestinationCountVisible();
        loadIcons();
        if (smartphoneIcon == null) {
            // Fetch the smartphone icon
            smartphoneIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_destination_smartphone_48dp);
        }
        // Toolbar icon width
        int toolbarIconWidth = smartphoneIcon.getWidth();
        // Toolbar icon height
        int toolbarIconHeight = smartphoneIcon.getHeight();
        // Minimum toolbar width
        int minToolbarWidth = pdfIcon2.getWidth() * 4;
        // Icons narrower than four pdfIcon2 widths are widened and forced square. For example, a
        // 24 px pdfIcon2 makes a 48 px icon into a 96x96 slot.
        if (toolbarIconWidth < minToolbarWidth) {
            // Use the minimum value
            toolbarIconWidth = minToolbarWidth;
            // Keep the icon square
            toolbarIconHeight = toolbarIconWidth;
        }
        // Height taken by five destination icons
        int packingDimension = toolbarIconHeight * 5;

        int iconSpacing;
        if (canvasHeight - (this.verticalPadding * 2) > packingDimension) {
            // Spread the free space between the icons
            int gap = (canvasHeight - (this.verticalPadding * 2) - packingDimension) / 6;
            // gap is 0 only when the free space is 1 to 5 pixels. Dividing by 4 instead still
            // yields 1 for 4 or 5 free pixels. For example, height 1000, padding 100 and five
            // slots of 96 leave 800 - 480 = 320 free, so the gap is 53.
            iconSpacing = gap <= 0 ? (canvasHeight - (this.verticalPadding * 2) - packingDimension) / 4 : gap;
        } else {
            iconSpacing = 0;
        }
        // Spacing between 0 and autoRect width / 2.5
        iconSpacing = Math.max(0, Math.min(iconSpacing, (int) (autoRect.width() / 2.5f)));
        // Get the toolbar icon left X
        int leftX = canvasWidth - toolbarIconWidth;
        int toolbarHeight = 0;
        // Each slot is counted when help is visible, or when hideSend is set together with that
        // slot's flag. The && binds before the ||. The smartphone slot is keyed on hideAllPanels.
        if (hideSend && hideAllPanels ||
                helpVisible) {
            toolbarHeight += toolbarIconHeight + iconSpacing;
        }
        if (hideSend && sdCardEnabled ||
                helpVisible) {
            toolbarHeight += toolbarIconHeight + iconSpacing;
        }
        if (hideSend && emailEnabled ||
                helpVisible) {
            toolbarHeight += toolbarIconHeight + iconSpacing;
        }
        if (hideSend && computerEnabled ||
                helpVisible) {
            toolbarHeight += toolbarIconHeight + iconSpacing;
        }
        if (hideSend && showDesktopAlt ||
                helpVisible) {
            toolbarHeight += toolbarIconHeight + iconSpacing;
        }
        // Remove the last extra spacing
        toolbarHeight -= iconSpacing;
        boolean previewActive = isPreviewActive();
        int topY;
        // This raises the field itself, so the larger padding stays for later calls to
        // getToolbarHeight, getToolbarMargin and the image layout. The spacing above was already
        // computed from the old padding, so the new value only affects topY and the button
        // positions in this frame.
        if (phoneIcon != null && verticalPadding < phoneIcon.getHeight() * 4) {
            verticalPadding = phoneIcon.getHeight() * 4;
        }
        if (isPreviewActive()) {
            // Preview is active: the toolbar is aligned to the bottom
            topY = canvasHeight - toolbarHeight - verticalPadding - iconSpacing;
        } else {
            // Preview is inactive: the toolbar is aligned to the top
            topY = (verticalPadding + iconSpacing);
        }
        this.drawMatrix.reset();
        this.drawMatrix.postTranslate(leftX, 0);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(helpVisible ? dimColor : shadowColor);
        this.buttonBounds.left = leftX;
        this.buttonBounds.right = this.buttonBounds.left + toolbarIconWidth;
        this.buttonBounds.top = topY;
        this.buttonBounds.bottom = this.buttonBounds.top + toolbarHeight;

        if (helpVisible || (hideSend && (hideAllPanels || sdCardEnabled || emailEnabled || computerEnabled || showDesktopAlt))) {
            // Draw the toolbar background
            canvas.drawRect(this.buttonBounds, paint);
        }
        this.drawMatrix.reset();
        this.drawMatrix.postTranslate(leftX, 0);
        int startY = canvasHeight;
        startY = drawSourceIcons(canvas, 0, startY, previewActive, canvasWidth, verticalPadding) - iconSpacing;
        // The margin is at least one phone icon wide. For example, padding 192 and a 48 px icon
        // give max(48, 48) = 48.
        int buttonMargin = Math.max((int) (verticalPadding / 4.0f), phoneIcon.getWidth());

        // The preview-active branch stacks upward from the value returned by drawSourceIcons,
        // drawing the last destination first. The other branch restarts at the top and draws the
        // smartphone first. Either way the smartphone is topmost, and each draw method returns the
        // edge where the next button starts.
        if (previewActive) {
            // Draw the destinations from the bottom up
            if (hideSend && showDesktopAlt ||
                    helpVisible) {
                // Each destination reads its own bit of MainActivity.destinationMask: 1
                // smartphone, 2 email, 4 computer, 8 ubuntu, 256 SD card.
                startY = drawUbuntuDestination(canvas, 0, startY, canvasWidth, previewActive, desktopAltSelected, desktopAltActive, desktopAltHidden, (MainActivity.destinationMask & 8) > 0, ubuntuCount) - iconSpacing;
            }
            if (hideSend && computerEnabled ||
                    helpVisible) {
                startY = drawComputerDestination(canvas, 0, startY, canvasWidth, previewActive, computerSelected, computerActive, computerHidden, (MainActivity.destinationMask & 4) > 0, computerCount) - iconSpacing;
            }
            if (hideSend && emailEnabled ||
                    helpVisible) {
                startY = drawEmailDestination(canvas, 0, startY, canvasWidth, previewActive, emailSelected, emailActive, emailHidden, (MainActivity.destinationMask & 2) > 0, emailCount) - iconSpacing;
            }
            if (Build.VERSION.SDK_INT >= 21) {
                if (hideSend && sdCardEnabled ||
                        helpVisible) {
                    startY = drawSdCardButton(canvas, 0, startY, canvasWidth, previewActive, sdCardSelected, sdCardActive, sdCardHidden, (MainActivity.destinationMask & 256) > 0, sdCardCount) - iconSpacing;
                }
            }
            if (hideSend && hideAllPanels ||
                    helpVisible) {
                drawSmartphoneButton(canvas, 0, startY, canvasWidth, previewActive, phoneSelected, phoneActive, phoneHidden, (MainActivity.destinationMask & 1) > 0, smartphoneCount);
            }
        } else {
            // Draw the destinations from the top down
            startY = iconSpacing + verticalPadding;
            if (hideSend && hideAllPanels ||
                    helpVisible) {
                startY = drawSmartphoneButton(canvas, 0, startY, canvasWidth, previewActive, phoneSelected, phoneActive, phoneHidden, (MainActivity.destinationMask & 1) > 0, smartphoneCount) + iconSpacing;
            }
            if (Build.VERSION.SDK_INT >= 21) {
                if (hideSend && sdCardEnabled ||
                        helpVisible) {
                    startY = drawSdCardButton(canvas, 0, startY, canvasWidth, previewActive, sdCardSelected, sdCardActive, sdCardHidden, (MainActivity.destinationMask & 256) > 0, sdCardCount) + iconSpacing;
                }
            }
            if (hideSend && emailEnabled ||
                    helpVisible) {
                startY = drawEmailDestination(canvas, 0, startY, canvasWidth, previewActive, emailSelected, emailActive, emailHidden, (MainActivity.destinationMask & 2) > 0, emailCount) + iconSpacing;
            }
            if (hideSend && computerEnabled ||
                    helpVisible) {
                startY = drawComputerDestination(canvas, 0, startY, canvasWidth, previewActive, computerSelected, computerActive, computerHidden, (MainActivity.destinationMask & 4) > 0, computerCount) + iconSpacing;
            }
            if (hideSend && showDesktopAlt ||
                    helpVisible) {
                drawUbuntuDestination(canvas, 0, startY, canvasWidth, previewActive, desktopAltSelected, desktopAltActive, desktopAltHidden, (MainActivity.destinationMask & 8) > 0, ubuntuCount);
            }
        }
        if (hideSend && MainActivity.showToolbarDivider && !helpVisible) {
            // Draw accent color delimiter left of the toolbar
            drawMatrix.reset();
            drawMatrix.postTranslate(leftX, 0);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(accentColor);
            canvas.drawLine(leftX, topY, leftX, this.buttonBounds.bottom, paint);
        }
        // This returns the x coordinate left of the toolbar, less the margin, which the caller can
        // use as the right limit for other content.
        return leftX - buttonMargin;
    }

    private int getPreviewHeight() {
        return viewHeight;
    }

    public int getToolbarHeight() {
        // The padding is computed lazily on first use. Any call after drawToolbarButtons returns
        // the raised value.
        if (verticalPadding == 0) updateMargins();
        return verticalPadding;
    }

    public int getToolbarMargin() {
        return verticalPadding + hitLeftIndex;
    }

    public Rect getCroppingFrame() {
        // The frame is read from static rectangles shared by every instance, and the float edges
        // are truncated to ints.
        return new Rect((int) cornerTopLeft.left, (int) cornerTopLeft.top, (int) cornerBottomRight.right, (int) cornerBottomRight.bottom);
    }

    private int getPreviewWidth() {
        return viewWidth;
    }

    private void resetHandles() {
        setPoint(cornerTopLeft2, 0, 0);
        setPoint(cropPointTop, 0, 0);
        setPoint(cropPointTopRight, 0, 0);
        setPoint(cropPointLeft, 0, 0);
        setPoint(cropPointRight, 0, 0);
        setPoint(cropPointBottomLeft, 0, 0);
        setPoint(cornerTopRight2, 0, 0);
        setPoint(cropPointBottomRight, 0, 0);
        setPoint(cropPointMidLeft, 0, 0);
        setPoint(cropPointMidRight, 0, 0);
        setPoint(cropPointMidTop, 0, 0);
        setPoint(cropPointMidBottom, 0, 0);
        setPoint(cropPointExtra1, 0, 0);
        setPoint(cropPointExtra2, 0, 0);
        setPoint(cropPointExtra3, 0, 0);
        setPoint(anchorPoint, 0, 0);
        setPoint(cropPointExtra5, 0, 0);
        setPoint(cropPointExtra6, 0, 0);
        setPoint(cropPointExtra7, 0, 0);
        setPoint(cropPointExtra8, 0, 0);
        setPoint(cropPointExtra9, 0, 0);
        setPoint(cornerBottomLeft2, 0, 0);
        setPoint(cropPointExtra11, 0, 0);
        setPoint(cropPointExtra12, 0, 0);
        // All handle points must already exist, because setPoint writes into them rather than
        // replacing them.
        cropBoundsInView.top = cropBoundsInView.left = cropBoundsInView.bottom = cropBoundsInView.right = 0;
    }

    private void layoutCropImage() {
        int x = 0, y = 0, width = 0, height = 0;
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            // Fit the bitmap into the view
            frameInset = 0;
            int originalWidth = sourceBitmap.getWidth();
            int originalHeight = sourceBitmap.getHeight();
            boolean rotated = rotation == 90 || rotation == 270;
            // When rotation is 90 or 270, the bitmap's width and height are swapped for fitting,
            // but x, y, width and height below use the unswapped size. They describe the upright
            // rectangle centered on the view. For example, a 1080x1920 view, no padding, a
            // 4000x3000 bitmap and rotation 90 give a scale of min(1080/3000, 1920/4000) = 0.36,
            // so width is 1440 and x is -180. Turned 90 degrees about its center, that rectangle
            // fills 1080 by 1440.
            float scaleX = (float) (viewWidth - frameInset * 2) / (float) (rotated ? originalHeight : originalWidth);
            float scaleY = (float) (viewHeight - verticalPadding * 2 - frameInset * 2) / (float) (rotated ? originalWidth : originalHeight);
            displayScale = Math.min(scaleX, scaleY);
            x = (int) ((viewWidth - displayScale * originalWidth) / 2);
            y = (int) ((viewHeight - displayScale * originalHeight) / 2);
            width = (int) (originalWidth * displayScale);
            height = (int) (originalHeight * displayScale);
        }
        // Without a usable bitmap, an empty rectangle at 0,0 is passed on.
        arrowStyle.resetIfSizeChanged(x, y, width, height);
    }

    private void layoutSelect2Image() {
        int x = 0, y = 0, width = 0, height = 0;
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            // Fit the bitmap into the view
            frameInset = 0;
            int originalWidth = sourceBitmap.getWidth();
            int originalHeight = sourceBitmap.getHeight();
            boolean rotated = rotation == 90 || rotation == 270;
            float scaleX = (float) (viewWidth - frameInset * 2) / (float) (rotated ? originalHeight : originalWidth);
            float scaleY = (float) (viewHeight - verticalPadding * 2 - frameInset * 2) / (float) (rotated ? originalWidth : originalHeight);
            displayScale = Math.min(scaleX, scaleY);
            x = (int) ((viewWidth - displayScale * originalWidth) / 2);
            y = (int) ((viewHeight - displayScale * originalHeight) / 2);
            width = (int) (originalWidth * displayScale);
            height = (int) (originalHeight * displayScale);
        }
        autoCropDetector.resetIfResized(x, y, width, height);
    }

    private void setPoint(PointF pointF, int x, int y) {
        pointF.x = x;
        pointF.y = y;
    }

    public boolean isCropEnabled() {
        return busy2;
    }

    public boolean isMicCropVisible() {
        return eraseMode;
    }

    public void notifyCropChanged() {
        // The mic crop flag is cleared before the preview is resized. The controller is optional.
        eraseMode = false;
        if (cameraController != null)
            cameraController.updatePreviewSize(pageIndex, getPreviewWidth(), getPreviewHeight(), false);
    }

    public void clearCropFlag() {
        busy2 = false;
    }

    public boolean isSelect2Enabled() {
        return annotateMode;
    }

    public void clearSelect2Data() {
        annotateMode = false;
        textBoxes.clear();
        strokes.clear();
        arrows.clear();
        refreshAnnotations();
    }

    public void clearAutoFlag() {
        autoCropPending = false;
    }

    public void clearSubmitFlag() {
        cropEditMode = false;
    }

    private void applyPendingScale() {
        if (hasPendingScale) {
            // The pan offsets are measured at the old scale, so they are reset together with it.
            this.cropScale = pendingScale;
            hasPendingScale = false;
            this.offsetX = 0;
            this.offsetY = 0;
        }
    }

    public boolean splitSelect2Cell(int row, int column) {
        if (autoCropDetector.canSpanCells(row, column)) {
            autoCropDetector.splitEvenly(row, column);
            invalidate();
            return true;
        }
        return false;
    }

    public boolean splitSelect2Column(int columns) {
        if (autoCropDetector.canSpanColumns(columns)) {
            // This is read before setColumns, so it reflects the selection as it was before the
            // change. Only then is the preview refreshed.
            boolean isColumnSplit = autoCropDetector.isColumnSelected();
            autoCropDetector.setColumns(columns);
            if (isColumnSplit && cameraController != null)
                cameraController.refreshPreview(false);
            invalidate();
            return true;
        }
        return false;
    }

    public boolean isSelect2GridFull() {
        return autoCropDetector.hasGrid();
    }

    public void setSelect2OCRGridRowsIfNotSet(int value) {
        autoCropDetector.ensureRows(value);
    }

    public void setSelect2OCRGridColsIfNotSet(int value) {
        autoCropDetector.ensureColumns(value);
    }

    public boolean toggleSelect2Cell() {
        if (autoCropDetector.removeSelected()) {
            invalidate();
            if (cameraController != null)
                cameraController.refreshPreview(false);
            return true;
        }
        return false;
    }

    public boolean changeSelect2Row(int rows) {
        if (autoCropDetector.canSpanRows(rows)) {
            // Like the column case, the row selection is captured before setRows changes the grid.
            boolean isRowSplit = autoCropDetector.isRowSelected();
            autoCropDetector.setRows(rows);
            if (isRowSplit && cameraController != null)
                cameraController.refreshPreview(false);
            invalidate();
            return true;
        }
        return false;
    }

    private void resetCropState() {
        cropActive2 = false;
        rotation = 0;
        invalidate();
    }

    // Rectangle of the scaled and panned image in view coordinates
    private RectF computeImageRect() {
        // If there is no usable bitmap or an exception occurs, the returned rectangle stays empty
        // or partly filled.
        RectF rect = new RectF(); // Return value
        try {
            if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
                int imageWidth = sourceBitmap.getWidth();
                int imageHeight = sourceBitmap.getHeight();
                boolean rotated = rotation == 90 || rotation == 270;
                float scaleX = (float) (viewWidth - frameInset * 2) / (float) (rotated ? imageHeight : imageWidth);
                float scaleY = (float) (viewHeight - verticalPadding * 2 - frameInset * 2) / (float) (rotated ? imageWidth : imageHeight);
                // This overwrites the shared displayScale with the zoomed scale. drawTextBoxes and
                // the layout methods read the same field, so whichever ran last decides the scale
                // they use.
                displayScale = Math.min(scaleX * cropScale, scaleY * cropScale);
                rect.left = (viewWidth - displayScale * imageWidth) / 2;
                rect.top = (viewHeight - displayScale * imageHeight) / 2;

                // Add offset
                rect.left += offsetX;
                rect.top += offsetY;

                // Left and top keep float precision, but the size is truncated to whole pixels.
                rect.right = rect.left + (int) (imageWidth * displayScale);
                rect.bottom = rect.top + (int) (imageHeight * displayScale);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rect;
    }

    private int getPreviewHeight2FitImage() {
        // For example, a 1920 high view with padding 192 and offset 0 gives 1536.
        int pH = viewHeight - verticalPadding * 2 + fitHeightOffset;
        return pH;
    }

    private void drawTextBoxes(Canvas canvas) {
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            int save = canvas.save();
            for (TextBox textBox : textBoxes) {
                // Each box is drawn between its own save and restoreToCount. Without this, the
                // translate at 574 would accumulate from one box to the next.
                int boxSave = canvas.save();
                textBox.paint.setStrokeWidth(strokeWidth);
                textBox.paint.setColor(accentColor);
                textBox.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                // The text size must be set before getTextBounds at 543, or the measured width
                // would use the previous box's size.
                textBox.paint.setTextSize(TextBox.textSizeFor(textBox.size));
                int imageLeft = (int) (viewWidth - sourceBitmap.getWidth() * displayScale) / 2;
                int imageTop = (int) (viewHeight - sourceBitmap.getHeight() * displayScale) / 2;
                Rect textBounds = new Rect();
                // A box with left and top both at or below zero is treated as unplaced and put one
                // third into the view. For example, a 1080 wide view with imageLeft 0 gives left
                // 360.
                if (textBox.bounds.left <= 0.0F && textBox.bounds.top <= 0.0F) {
                    // Place a new box at a third of the image
                    textBox.bounds.left = (viewWidth - imageLeft * 2) / 3 + imageLeft;
                    textBox.bounds.top = imageTop + (viewHeight - imageTop * 2) / 3;
                }
                int boxWidth = (int) textBox.bounds.width();
                if (boxWidth <= 0 || textBox.recenter) {
                    textBox.paint.getTextBounds(textBox.text, 0, textBox.text.length(), textBounds);
                    // The extra 10 pixels pad the measured text so StaticLayout does not wrap it
                    // at its exact width.
                    boxWidth = textBounds.width() + 10;
                }
                if (textBox.recenter) {
                    // Keep the box inside the image and center it horizontally
                    if (boxWidth + textBox.bounds.left + 10 > viewWidth - imageLeft - 10) {
                        boxWidth = (int) (viewWidth - textBox.bounds.left - imageLeft);
                    }
                    textBox.bounds.left = Math.max(0, (viewWidth - boxWidth) / 2);
                    textBox.recenter = false;
                }
                StaticLayout layout = new StaticLayout(textBox.text, textBox.paint, boxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F,
                        false);
                // Right and bottom are recomputed from the layout on every draw, so hit tests
                // always see the wrapped size of the text.
                textBox.bounds.right = textBox.bounds.left + layout.getWidth();
                textBox.bounds.bottom = textBox.bounds.top + layout.getHeight();
                float radius = textBox.handleRadius;
                textBox.paint.setStyle(Paint.Style.STROKE);
                if (textBox.selected) {
                    // Frame and corner handles of the selected box
                    textBox.paint.setStrokeWidth(strokeWidth);
                    textBox.paint.setColor(accentColor);
                    canvas.drawLine(textBox.bounds.left, textBox.bounds.top - radius, textBox.bounds.right, textBox.bounds.top - radius, textBox.paint);
                    canvas.drawLine(textBox.bounds.left - radius, textBox.bounds.bottom + radius, textBox.bounds.right + radius, textBox.bounds.bottom + radius, textBox.paint);
                    canvas.drawLine(textBox.bounds.left - radius, textBox.bounds.top, textBox.bounds.left - radius, textBox.bounds.bottom + radius, textBox.paint);
                    canvas.drawLine(textBox.bounds.right + radius, textBox.bounds.top, textBox.bounds.right + radius, textBox.bounds.bottom + radius, textBox.paint);
                    canvas.drawCircle(textBox.bounds.left - radius, textBox.bounds.top - radius, radius, textBox.paint);
                    canvas.drawCircle(textBox.bounds.right + radius, textBox.bounds.top - radius, radius, textBox.paint);
                }
                // The paint is shared by the frame and the text, so its width, style and color are
                // reset to the box's own values before the text is drawn.
                textBox.paint.setStrokeWidth(1.0F);
                textBox.paint.setStyle(Paint.Style.FILL_AND_STROKE);
                textBox.paint.setColor(textBox.color);
                canvas.translate(textBox.bounds.left, textBox.bounds.top);
                textBox.paint.setTextAlign(Paint.Align.LEFT);
                layout.draw(canvas);
                canvas.restoreToCount(boxSave);
            }
            canvas.restoreToCount(save);
        }
    }
}
