package com.brivetia.skanapp;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.ScaleGestureDetector;
import android.view.View;

public class PreviewOverlay extends View {

    private static final String MIC_BOTTOM_L_TAG = "MicBottomL";

    /**
     * Static, so every overlay instance reads and writes the same crop rectangles.
     */
    private static Rect cropRect = new Rect();
    private static RectF cropMidRect = new RectF();
    public static final String separator = "·";
    public static final String select2OcrTextKey = "Select2OCRText";
    public static final String select2OcrGridKey = "Select2OCRGrid";
    private Rect autoRect;
    private Rect micRect;
    private Rect submitRect;
    private int autoCaptureDelay;
    private CropController cameraCallback;


    /**
     * True only when the point lies inside the active page area and strictly within
     * autoCaptureDelay/2 of its center on both axes. With cropRect 0..400 and autoCaptureDelay
     * 100, x must fall in 150..250, exclusive. The int division drops the remainder, so a delay of
     * 25 gives a half-width of 12.
     */
    private boolean isNearPageCenter(float x, float y) {
        if(pageMode == PageModeType.Single || pageMode == PageModeType.Auto){
            // Single and Auto use the whole crop rectangle, while Left and Right use the part
            // outside cropMidRect. Any other mode tests the left part first, and a point there
            // returns that part's result without trying the right part.
            if(x>cropRect.left && x<cropRect.right && y>cropRect.top && y<cropRect.bottom &&
                    Math.abs(x-(cropRect.left+cropRect.right)/2) < autoCaptureDelay/2 &&
                    Math.abs(y-(cropRect.top+cropRect.bottom)/2) < autoCaptureDelay/2){
                return true;
            }

        } else if (pageMode == PageModeType.Left) {
            if (x>cropRect.left && x< cropMidRect.left && y>cropRect.top && y<cropRect.bottom &&
                    Math.abs(x-(cropRect.left+cropMidRect.left)/2) < autoCaptureDelay/2 &&
                    Math.abs(y-(cropRect.top+ cropRect.bottom)/2) < autoCaptureDelay/2){
                return true;
            }
        } else if (pageMode == PageModeType.Right) {
            if (x>cropMidRect.right && x< cropRect.right && y>cropRect.top && y<cropRect.bottom &&
                    Math.abs(x-(cropMidRect.right+cropRect.right)/2) < autoCaptureDelay/2 &&
                    Math.abs(y-(cropRect.top+ cropRect.bottom)/2) < autoCaptureDelay/2){
                return true;
            }
        } else if (x>cropRect.left && x< cropMidRect.left && y>cropRect.top && y<cropRect.bottom) {
            // assume left
            return Math.abs(x-(cropRect.left+ cropMidRect.left)/2) < autoCaptureDelay/2 &&
                    Math.abs(y-(cropRect.top+ cropRect.bottom)/2) < autoCaptureDelay/2;
        } else if (x>cropMidRect.right && x< cropRect.right && y>cropRect.top && y<cropRect.bottom &&
                Math.abs(x-(cropMidRect.right+cropRect.right)/2) < autoCaptureDelay/2 &&
                Math.abs(y-(cropRect.top+ cropRect.bottom)/2) < autoCaptureDelay/2){
            return true;
        }
        return false;
    }

    /**
     * do the two values have the same sign
     */
    private static boolean haveSameSign(long first, long second) {
        // Zero counts as non-negative, so (0, 5) gives true and (-1, 0) gives false.
        if(first==0 && second==0){return true;}
        if((first < 0 || second < 0) && (first >= 0 || second >= 0)){
            return false;
        }
        return true;
    }

    /**
     * Scale gesture handler
     */
    private class ScaleListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {

        public ScaleListener() {}

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            super.onScaleEnd(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // While busy, cropping or editing, the zoom is reset to 1 and the gesture is still
            // consumed.
            if (busy2 || autoCropPending || cropEditMode) {
                cropScale = 1.0f;
                return true;
            }
            // The result is clamped to 5 at the top, so 4 * 1.5 = 6 becomes 5. Single-page zoom
            // cannot go below 1.
            cropScale *= detector.getScaleFactor();
            // Don't let the object get too small or too large.
            cropScale = Math.max(
                    isSinglePageZoom ? 1.0f : 0.1f,
                    Math.min(cropScale, 5.0f));

            invalidate();
            return true;
        }
    }

    private enum TextSizeOrRotate {
        NONE, TEXT_SIZE, ROTATE_CCW
    }
    public enum TapModeType {
        None,
        DragPoint,
        DragImage,
        DragArrow,
        DragText
    }
    public static final int STATE_FRAME_SIZE = 3;
    private boolean handleDragged;
    private boolean busy2;
    private boolean cropEditMode;
    private boolean autoCropPending;
    private boolean isSinglePageZoom;
    private float cropScale;
    public static int shadowColor = Color.argb(32, 0, 0, 0);
    public static int dimColor = Color.argb(128, 0, 0, 0);
    public static int getPreviewListViewThumbnailWidth() {
        return 200;
    }
    public static volatile int pageIndex2 = 0;
    public static float arrowLength = 200f;
    private PageModeType pageMode;

    /**
     * Scales by 1.5, for example 200 becomes 300.
     */
    public float scaleUp(float i) {
        return i * 1.5f;
    }
    public void setPreviewActive(boolean isActive) {}
    private void updateTextFrame(boolean draw) {
        if (cameraCallback != null) {cameraCallback.drawTextFrame(submitRect, draw);}
    }
    private void updatePageFrame(boolean draw) {
        if (cameraCallback != null) {cameraCallback.drawPageFrame(autoRect, draw);}
    }
    private void updateMicFrame(boolean draw, boolean long_press) {
        if (cameraCallback != null) {cameraCallback.drawMicFrame(micRect, draw, long_press);}
        // Hiding the mic frame always clears the recording flag, even when there is no callback.
        if (!draw) {setDrawFrameMicIsRecording(false);}
    }
    private void resetMicBottomL() {
    }

    private void resetDragState() {
    }
    private void notifyPageSelected(int pageIndex) {
        if (cameraCallback != null) {
            // Vibration happens only when a callback exists, and it comes before the page is
            // reported.
            vibrateOnZero(3);
            cameraCallback.onPageSelected(pageIndex);
        }
    }
    private boolean isFirstGreater(int first, int second) {
        return first > second;
    }

}
