/*
 * Carries preview-screen actions back to the host. Editing, cropping, rotating, typing and
 * rearranging each have Started and Done callbacks. Color pick, annotation, grid, crop-reset,
 * capture and help actions arrive as single calls. Many page-level calls identify a page by the
 * triple previewIndex, pages, renderingId, and calls that change the image also pass
 * previewColorMode, gammaParam and selection. Boolean-returning methods give the caller an answer;
 * void ones are one-way.
 */
package com.brivetia.skanapp;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.util.ArrayList;

public interface IPreviewDestinationCallback {

    public void onPreviewStop();

    public void onToggleDestination(DestinationType destination);

    public void onDestinationDetails(DestinationType destination);

    public void onCloudPendings();

    public void onColorPickDone(int passOnColor);

    public void onColorPickError();

    public void onPreviewEditingStarted();

    public void onPreviewCroppingStarted();

    public void onPreviewRotatingCWStarted();

    public void onPreviewRotatingCCWStarted();

    /**
     * One Done call serves both rotation directions; the degrees argument carries the rotation
     * result.
     */
    public void onPreviewRotatingDone(int previewIndex, int pages, int renderingId, int degrees, ColorModeType previewColorMode, float gammaParam, int selection);

    public void onPreviewTypingSizeStarted();

    public void onPreviewColorModeRefresh();

    /**
     * The only Started callback that returns a boolean. It also receives the page rectangle pageX,
     * pageY, pageWidth, pageHeight.
     */
    public boolean onPreviewRearrangingStarted(int oldRearrangeIndex, int pages, int dropNoSelect, int pageX, int pageY, int pageWidth, int pageHeight);

    /**
     * Unlike onPreviewSetColorMode, this call also hands over a Bitmap.
     */
    public boolean onPreviewGetColorMode(int previewIndex, int pages, int renderingId, Bitmap bitmap, ColorModeType previewColorMode, float gammaParam, int selection);

    public boolean onPreviewGet(int previewIndex, int pages, int renderingId);

    public boolean onRotate(int previewIndex);

    public void onPreviewTrash(int previewIndex, int pages, int renderingId);

    public boolean onPreviewSetColorMode(int previewIndex, int pages, int renderingId, ColorModeType previewColorMode, float gammaParam, int selection);

    public void onPreviewEditingColorSelect(int restoreColor);

    public void onPreviewSelectPenWidth(int previewIndex, int previewPenWidth, int previewPenColor);

    /**
     * Delivers a whole edit in one call: colors to remove and override, the DrawLine history, an
     * overlay Bitmap with its size and left/top offset, pen width and color, and the color mode
     * pair.
     */
    public void onPreviewEditingDone(int previewIndex, int pages, int renderingId, int color2Remove, int color2Override, ArrayList<DrawLine> history, Bitmap overlayBitmap, int overlayWidth, int overlayHeight, int left, int top, int penWidth, int previewPenColor, ColorModeType previewColorMode, float gammaParam);

    public void onPreviewTypingStarted(String typingText);

    /**
     * Passes the bitmap size and densityDpi separately from the typing box size and
     * typingSizeFactor, so the receiver gets both scales.
     */
    public void onPreviewTypingDone(int previewIndex, int pages, int renderingId, int bitmapWidth, int bitmapHeight, int densityDpi, String text, float typingSizeFactor, int typingWidth, int typingHeight, int typingColor, ColorModeType previewColorMode, float gammaParam);

    public void onPreviewEditingAddImage();

    public void onPreviewRearrangingDone(int startingIndex, int draggedPreview, int destinationIndex, boolean isShown);

    /**
     * Takes four Point arguments, then the same startingIndex and draggedPreview pair that
     * onPreviewRearrangingDone uses.
     */
    public void onPreviewCroppingDone(int previewIndex, int pages, int renderingId, Point point, Point point2, Point point3, Point point4, int startingIndex, int draggedPreview, ColorModeType previewColorMode, float gammaParam, int selection);

    public void onRotateChoice();

    public void onPageModeChoice();

    public void onPreviewShowInfo(int nAction, boolean forceCreate);

    public void onHelpSettings();

    public void onSpeakerSettings();

    public void onSupport(String pdfFileName);

    public void onDocumentation();

    public void onVideoHandheld();

    public void onVideoStationary();

    public void onPreviewOCREditingStop();
    public void addArrow(DrawArrow arrow);
    /**
     * Sends every annotation kind at once: text boxes, arrows, pen strokes and one Bitmap with its
     * own rectangle. It also passes previewWidth and previewHeight beside the target rectangle.
     */
    public void applyAnnotations(int previewIndex, int left, int top, int width, int height, ArrayList<TextBox> texts, ArrayList<DrawArrow> arrows, ArrayList<PenStroke> strokes, Bitmap image, int imageLeft, int imageTop, int imageWidth, int imageHeight, int previewWidth, int previewHeight, ColorModeType previewColorMode, float gammaParam, int selection);
    /**
     * Both grid calls pass the target rectangle and, separately, the view size viewWidth by
     * viewHeight.
     */
    public void applyGridOverlay(int previewIndex, int left, int top, int width, int height, GridOverlay grid, int viewWidth, int viewHeight);
    public void applyGridSelection(int previewIndex, int left, int top, int width, int height, GridSelection selection, int viewWidth, int viewHeight);
    public void finishAnnotation();
    public void finishPage(int previewIndex, int pages, int renderingId, boolean save);
    public void goBack(int previewIndex, int pages, int renderingId);
    public void onAutoCropCancelled();
    public void onCommit();
    public void onCropReset();
    public void onMergeStarted();
    public void onPageColorPickMissed();
    public void onPageColorPicked(int previewIndex, int x, int y, Bitmap bitmap, int color);
    public void onSecondaryCropActivated();
    public void onSettled();
    public void onSubmitCancelled();
    public void refreshPreview(boolean force);
    public boolean requestCrop();
    public boolean requestSelection(boolean on);
    public void rotate(int degrees);
    public void selectCell(int cell, boolean on);
    public void setEnhanceEnabled(boolean on);
    public void showArrowOptions(int x, int y, int size);
    public void showColorModeOptions(int value, ColorModeType mode);
    public void showFontSize(int size);
    public void showOriginal(int previewIndex, int pages, int renderingId);
    public void startCapture();
    public void toggleFlash();
    public void updatePreviewSize(int previewIndex, int width, int height, boolean force);
}
