package com.brivetia.skanapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * The camera screen: owns the camera, the SurfaceView it previews into and the PreviewOverlay
 * drawn over it, and carries out what the overlay asks for (capture, focus, page review).
 */
public class Preview extends FrameLayout implements SurfaceHolder.Callback, ICameraCallback, IPreviewDestinationCallback, IMediaButtonCallback {
    private static final String TAG = "Preview";

    static CaptureOnFocus mCaptureOnFocus = new CaptureOnFocus();
    public static double requiredSpaceMb = 50;
    public static double freeSpaceMb = 0;
    public static boolean lowDiskSpace = false;
    public static boolean captureRequested = false;
    private static volatile boolean sRunning = false;

    private MainActivity mActivity;
    private SurfaceView mSurfaceView;
    private PreviewOverlay mOverlay;
    private Camera mCamera = null;
    private volatile boolean mOpening = false;
    private volatile boolean mBusy = false;
    private boolean mStopped = false;
    private int mGroupId = 1;
    private int mPageCount = 0;
    private String mLastPicturePath = null;
    private final ArrayList<String> mPages = new ArrayList<String>();
    private boolean mReviewShowing = false;
    private int mShownPage = -1;
    private boolean mArSuspended = false;
    private boolean mAudioReady = false;
    private boolean mOCREditing = false;

    public Preview(MainActivity activity) {
        super(activity);
        mActivity = activity;
        mGroupId = Math.max(1, MainActivity.mCurrentGroupId);
        MainActivity.mCurrentGroupId = mGroupId;
        mSurfaceView = new SurfaceView(activity);
        mSurfaceView.getHolder().addCallback(this);
        addView(mSurfaceView);
        mOverlay = new PreviewOverlay(activity);
        mOverlay.setCameraCallback(this);
        mOverlay.setPreviewDestinationCallback(this);
        addView(mOverlay);
    }

    public static boolean isRunning() {
        return sRunning;
    }

    public PreviewOverlay getPreviewOverlay() {
        return mOverlay;
    }

    public int getToolbarHeight() {
        return mOverlay.getToolbarHeight();
    }

    public int getPageCount() {
        return mPageCount;
    }

    public String getLastPicturePath() {
        return mLastPicturePath;
    }

    // ---- camera ----

    public void startCamera() {
        if (mCamera != null) return;
        mOpening = true;
        try {
            mCamera = Camera.open();
            mCamera.setPreviewDisplay(mSurfaceView.getHolder());
            mCamera.startPreview();
            sRunning = true;
            ScanState.setReady(true);
            ScanState.setActive(true);
        } catch (Exception e) {
            Log.e(TAG, String.format("startCamera. Ex:%s", e.getMessage()));
            mCamera = null;
        } finally {
            mOpening = false;
        }
    }

    public void stopCamera() {
        sRunning = false;
        ScanState.setReady(false);
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopCamera();
    }

    /**
     * Takes the picture and saves it into the current scan group in SkanApp/PendingRaw, named as
     * the transfer engine reads it: timestamp, group number in hex, then after ".raw" the page's
     * processing fields.
     */
    @Override
    public void capture(boolean continuous) {
        if (mCamera == null) return;
        mBusy = true;
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                try {
                    savePicture(data);
                } finally {
                    mBusy = false;
                    mCaptureOnFocus.reset();
                    if (!continuous && mCamera != null) mCamera.startPreview();
                }
            }
        });
    }

    private void savePicture(byte[] data) {
        if (data == null || data.length == 0) return;
        try {
            File dir = new File(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/PendingRaw"));
            dir.mkdirs();
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
            String side = "S";
            if (mCaptureOnFocus.mPageMode == PageModeType.Left) side = "L";
            else if (mCaptureOnFocus.mPageMode == PageModeType.Right) side = "R";
            else if (mCaptureOnFocus.mPageMode == PageModeType.Double) side = "B";
            // rotation, version, threshold, detectText, invert, brightness, contrast, sharpening,
            // colorFilter, smoothing, processing, colorProcessing (hex); size, quality (decimal)
            String dims = String.format(Locale.US, "%XZ1Z0Z0Z0Z0Z0Z0Z%XZ0Z0Z0Z%dZ%dZ%sZFZF",
                    0, ScanState.getPreviewColorMode().getValue(), 0, 90, side);
            File file = new File(dir, String.format(Locale.US, "%s%XZ.raw%s", stamp, mGroupId, dims));
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            mLastPicturePath = file.getAbsolutePath();
            mPages.add(mLastPicturePath);
            mPageCount++;
            ScanState.captureCount++;
            mOverlay.setPreviewTotal(mPageCount);
            mOverlay.postInvalidate();
        } catch (Exception e) {
            Log.e(TAG, String.format("savePicture. Ex:%s", e.getMessage()));
        }
    }

    public boolean isReviewShowing() {
        return mReviewShowing;
    }

    /**
     * Shows the last page taken over the camera picture.
     */
    public void showReview() {
        if (mPages.isEmpty()) return;
        mReviewShowing = true;
        sRunning = false;
        ScanState.setActive(false);
        if (mCamera != null) mCamera.stopPreview();
        showPage(mPages.size() - 1);
    }

    /**
     * Back from the review to the camera.
     */
    private void closeReview() {
        mReviewShowing = false;
        if (mCamera != null) {
            mCamera.startPreview();
            sRunning = true;
            ScanState.setActive(true);
        }
        mOverlay.postInvalidate();
    }

    public int getShownPage() {
        return mShownPage;
    }

    public ArrayList<String> getPages() {
        return mPages;
    }

    private boolean showPage(int index) {
        if (index < 0 || index >= mPages.size()) return false;
        Bitmap page = BitmapFactory.decodeFile(mPages.get(index));
        if (page == null) return false;
        ColorModeType mode = ColorModeType.fromValue(Integer.parseInt(getPageField(index, 8), 16));
        ScanState.setPreviewColorMode(mode);
        mShownPage = index;
        mOverlay.setPreviewPage(index, mPages.size(), mPages.get(index), renderColorMode(page, mode));
        return true;
    }

    /**
     * The page as the colour mode shows it: grey levels for GrayScale, black or white for BW.
     */
    private static Bitmap renderColorMode(Bitmap page, ColorModeType mode) {
        if (mode != ColorModeType.GrayScale && mode != ColorModeType.BW) return page;
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        if (mode == ColorModeType.BW) {
            ColorMatrix threshold = new ColorMatrix(new float[] {
                    255, 0, 0, 0, -128 * 255, 0, 255, 0, 0, -128 * 255, 0, 0, 255, 0, -128 * 255, 0, 0, 0, 1, 0 });
            cm.postConcat(threshold);
        }
        Bitmap out = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        new Canvas(out).drawBitmap(page, 0, 0, paint);
        page.recycle();
        return out;
    }

    /**
     * A field of the page's name after ".raw" (the processing fields the engine reads).
     */
    private String getPageField(int index, int field) {
        String name = new File(mPages.get(index)).getName();
        return name.substring(name.lastIndexOf(".raw") + 4).split("Z")[field];
    }

    private void setPageField(int index, int field, String value) {
        File file = new File(mPages.get(index));
        String name = file.getName();
        int at = name.lastIndexOf(".raw") + 4;
        String[] fields = name.substring(at).split("Z", -1);
        fields[field] = value;
        File renamed = new File(file.getParentFile(), name.substring(0, at) + TextUtils.join("Z", fields));
        if (file.renameTo(renamed)) mPages.set(index, renamed.getAbsolutePath());
    }

    private boolean writePage(int index, Bitmap page) {
        try {
            FileOutputStream out = new FileOutputStream(mPages.get(index));
            try {
                return page.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("writePage. Ex:%s", e.getMessage()));
            return false;
        }
    }

    public void invalidateOverlay() {
        mOverlay.postInvalidate();
    }

    public void setDestinationStatus(CloudParcel destination) {
        mOverlay.setDestinationStatus(destination);
    }

    public void setPendingSubmitCount_MOT(int count) {
        mOverlay.setPendingSubmitCount_MOT(count);
    }

    public void onHostConnectionChanged(boolean connected, int count) {
        mOverlay.setDestinationCount(DestinationType.Computer, connected ? count : 0);
        mOverlay.postInvalidate();
    }

    public boolean isCapable2DoContinuousFocus() {
        return mCamera != null && mCamera.getParameters().getSupportedFocusModes() != null
                && mCamera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }

    public boolean isContinuousFocus() {
        return mCamera != null && Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(mCamera.getParameters().getFocusMode());
    }

    public void refreshCanDoContinuousFocus() {
        if (isCapable2DoContinuousFocus())
            setContinuousOrAutoFocus(MainActivity.DO_CONTINUOUS_PICTURE_FOCUS);
    }

    public void suspendARMonitoring(boolean suspend) {
        mArSuspended = suspend;
    }

    public void doHidePreview(boolean hide) {
        ScanState.setDoHidePreview(hide);
        mSurfaceView.setVisibility(hide ? INVISIBLE : VISIBLE);
    }

    /**
     * An image or a signature to place on the page shown.
     */
    public void onAddImage(Bitmap bitmap, boolean isSignature) {
        mOverlay.setBitmap(bitmap, isSignature);
    }

    public void onAudioRecordingReady(boolean ready) {
        mAudioReady = ready;
        mOverlay.postInvalidate();
    }

    public boolean isAudioReady() {
        return mAudioReady;
    }

    public void setOCREditing(boolean editing) {
        mOCREditing = editing;
        mOverlay.setVisibility(editing ? INVISIBLE : VISIBLE);
    }

    /**
     * Hands the scan group to the transfer engine: writes &lt;group&gt;.cg beside the group's raw
     * pictures in SkanApp/PendingRaw (file list name, then the timestamp and the destinations chosen
     * on the overlay, the Computer one with the chosen computer ("name;host") and folder, the Ubuntu one
     * with the current database's upload account and category values)
     * and starts the next group.
     */
    public void onDoSubmit() {
        if (mPages.isEmpty()) return;
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        StringBuilder items = new StringBuilder();
        items.append(Integer.toHexString(DestinationType.Timestamp.getValue())).append(MainActivity.valueSeparator).append(stamp);
        for (DestinationType type : new DestinationType[] {DestinationType.Smartphone, DestinationType.SDCard, DestinationType.Email}) {
            if (PreviewOverlay.isDestinationEnabled(type))
                items.append(MainActivity.destinationSeparator).append(Integer.toHexString(type.getValue()))
                        .append(MainActivity.valueSeparator).append(Integer.toHexString(PreviewOverlay.isDestinationConvertToPdf(type) ? 3 : 1));
        }
        CloudParcel pc = MainActivity.getSettingsPerm_OT(DestinationType.Computer);
        if (PreviewOverlay.isDestinationEnabled(DestinationType.Computer) && pc != null)
            items.append(MainActivity.destinationSeparator).append(Integer.toHexString(DestinationType.Computer.getValue())).append(MainActivity.valueSeparator)
                    .append(TextUtils.join(MainActivity.fieldSeparator, new String[] {"1", pc.getField(FieldType.Account).replace(",", MainActivity.fieldSeparator), pc.getField(FieldType.Folder)}));
        if (PreviewOverlay.isDestinationEnabled(DestinationType.Ubuntu))
            items.append(MainActivity.destinationSeparator).append(Integer.toHexString(DestinationType.Ubuntu.getValue())).append(MainActivity.valueSeparator)
                    .append(TextUtils.join(MainActivity.fieldSeparator, new String[] {"1", "", MainActivity.ubuntuDbInfoJson, MainActivity.ubuntuFolder}));
        File cg = new File(new File(mPages.get(0)).getParentFile(), String.format(Locale.US, "%d.cg", mGroupId));
        try {
            FileOutputStream out = new FileOutputStream(cg);
            try {
                out.write(String.format("Scan_%s%s%s", stamp, MainActivity.sectionSeparator, items).getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("onDoSubmit. Ex:%s", e.getMessage()));
            return;
        }
        mGroupId++;
        MainActivity.mCurrentGroupId = mGroupId;
        mPages.clear();
        mPageCount = 0;
        ScanState.submitCount++;
        mOverlay.setPreviewTotal(0);
        if (mReviewShowing) closeReview();
    }

    public boolean isPreviewRunning() {
        return sRunning;
    }

    // ---- IMediaButtonCallback: headset, media and volume buttons ----

    @Override
    public void onButtonPressed(MediaButtonType buttonType, boolean repeat) {
        mOverlay.onMediaButton(buttonType, repeat);
    }

    @Override
    public void onPluggedChanged(boolean plugged) {
        MainActivity.isWireConnected = plugged;
        mOverlay.postInvalidate();
    }

    @Override
    public void onError() {
        mActivity.showMessage(MainActivity.getString("error_media_button"));
    }

    // ---- ICameraCallback ----

    @Override
    public MainActivity getMainActivity() {
        return mActivity;
    }

    @Override
    public boolean isLandscape() {
        return getWidth() > getHeight();
    }

    @Override
    public void setFocus(float x, float y, float focusSize) {
        if (mCamera == null) return;
        mCamera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                ScanState.setFocusing(false);
            }
        });
    }

    @Override
    public void setContinuousOrAutoFocus(boolean isContinuous) {
        if (mCamera == null) return;
        Camera.Parameters p = mCamera.getParameters();
        p.setFocusMode(isContinuous ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : Camera.Parameters.FOCUS_MODE_AUTO);
        mCamera.setParameters(p);
    }

    @Override
    public boolean isLowDiskSpace4Action() {
        freeSpaceMb = new File(MainActivity.getOutputDCIMFolderPerm_OT("")).getUsableSpace() / (1000.0 * 1000.0);
        lowDiskSpace = freeSpaceMb < requiredSpaceMb;
        return lowDiskSpace;
    }

    @Override
    public boolean isOCRReadyIfNeeded_OT() {
        return true;
    }

    @Override
    public void onCapture(Rect crop, PageModeType pageModePortraitLandscape, RectF previewRect, RectF crop2, int degrees, int pageNumber, boolean forceGrayTest, boolean doCropBehaviour, float[] grayCurves, boolean isLastPage, boolean doOCR, boolean showPreviewFlag) {
        mCaptureOnFocus.set(crop, pageModePortraitLandscape, previewRect, crop2, degrees, pageNumber, forceGrayTest, doCropBehaviour, grayCurves, isLastPage, doOCR, showPreviewFlag);
        new SubmitTask(this, true, mOverlay, mActivity.mProgressBar, mActivity).execute();
    }

    @Override
    public void turnMicOnOff(boolean on) {
        if (on)
            new StartAudioRecorderTask(mActivity.mAudioRecorderPath, mActivity.mProgressBar, mActivity).execute();
        else
            new StopAudioRecorderTask(mActivity.mAudioRecorderPath, mActivity.mProgressBar, mActivity).execute();
    }

    /**
     * Drops the voice note of the current scan.
     */
    public void deleteAudio() {
        if (mActivity.mAudioRecorderPath != null)
            new DeleteAudioAsync(mActivity.mAudioRecorderPath, mActivity.mProgressBar, mActivity).execute();
    }

    @Override
    public void onReturn() {
    }

    @Override
    public void showPreviewThumbnail() {
    }

    @Override
    public void onRotate() {
    }

    @Override
    public void onSubmitPendingOrArmRequest() {
        onDoSubmit();
    }

    @Override
    public void onReplayMicRecordingOrArmRequest() {
    }

    @Override
    public void onLowDiskSpaceAction(boolean press, double spaceNeeded, double subLowDiskSpace) {
    }

    @Override
    public void onSubmitOCRNotReady() {
    }

    @Override
    public void turnARCaptureOnOff(Rect crop2, boolean on) {
    }

    @Override
    public void turnARSubmitOnOff(Rect crop2, boolean on) {
        new TurnARSubmitOnOffAsync(crop2, on, this, mActivity.mProgressBar, mActivity).execute();
    }

    @Override
    public void turnARMicOnOff(Rect crop2, boolean on, boolean recordStart) {
    }

    @Override
    public boolean onSubmit2Close(boolean fullSubmit) {
        return false;
    }

    @Override
    public void onWarningClicked(int i) {
    }

    @Override
    public void onSettingsPerm() {
        mActivity.onSettingsPerm();
    }

    @Override
    public boolean onGetMicRecordPermissionRequest() {
        return true;
    }

    @Override
    public void onARModeChanged(boolean on) {
    }

    @Override
    public boolean audioPresentDestinationUnknown() {
        return false;
    }

    @Override
    public boolean canSubmit_OT() {
        return mPageCount > 0;
    }

    @Override
    public void showMessageTop(String s, int submitCount) {
        mActivity.showMessageTop(s, submitCount);
    }

    @Override
    public boolean isBusy() {
        return mBusy;
    }

    @Override
    public boolean isBusy(int waitMsec) {
        long end = System.currentTimeMillis() + waitMsec;
        while (mBusy && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        return mBusy;
    }

    @Override
    public void setStopped(boolean stopped) {
        mStopped = stopped;
    }

    @Override
    public void captureAt(boolean manualButton, double width, double height) {
        capture(false);
    }

    @Override
    public void onSubmitBlocked() {
    }

    @Override
    public void onPageSelected(int pageIndex) {
    }

    @Override
    public void notifyCamera() {
    }

    @Override
    public boolean isReady() {
        return mCamera != null;
    }

    @Override
    public boolean isOpening() {
        return mOpening;
    }

    // ---- IPreviewDestinationCallback ----

    @Override
    public void onPreviewStop() {
        closeReview();
    }

    @Override
    public void onToggleDestination(DestinationType destination) {
        mActivity.onToggleDestination(destination);
    }

    @Override
    public void onDestinationDetails(DestinationType destination) {
        mActivity.onDestinationDetails(destination);
    }

    @Override
    public void onCloudPendings() {
    }

    @Override
    public void onColorPickDone(int passOnColor) {
    }

    @Override
    public void onColorPickError() {
    }

    @Override
    public void onPreviewEditingStarted() {
    }

    @Override
    public void onPreviewCroppingStarted() {
    }

    @Override
    public void onPreviewRotatingCWStarted() {
    }

    @Override
    public void onPreviewRotatingCCWStarted() {
    }

    @Override
    public void onPreviewRotatingDone(int previewIndex, int pages, int renderingId, int degrees, ColorModeType previewColorMode, float gammaParam, int selection) {
        rotate(degrees);
    }

    @Override
    public void onPreviewTypingSizeStarted() {
    }

    @Override
    public void onPreviewColorModeRefresh() {
    }

    @Override
    public boolean onPreviewRearrangingStarted(int oldRearrangeIndex, int pages, int dropNoSelect, int pageX, int pageY, int pageWidth, int pageHeight) {
        return false;
    }

    @Override
    public boolean onPreviewGetColorMode(int previewIndex, int pages, int renderingId, Bitmap bitmap, ColorModeType previewColorMode, float gammaParam, int selection) {
        return onPreviewSetColorMode(previewIndex, pages, renderingId, previewColorMode, gammaParam, selection);
    }

    @Override
    public boolean onPreviewGet(int previewIndex, int pages, int renderingId) {
        return showPage(previewIndex);
    }

    @Override
    public boolean onRotate(int previewIndex) {
        return false;
    }

    @Override
    public void onPreviewTrash(int previewIndex, int pages, int renderingId) {
        if (previewIndex < 0 || previewIndex >= mPages.size()) return;
        new DeleteImageAsync(mPages.remove(previewIndex), mActivity.mProgressBar, mActivity).execute();
        mPageCount--;
        mOverlay.setPreviewTotal(mPageCount);
        if (mPages.isEmpty()) closeReview();
        else showPage(Math.min(previewIndex, mPages.size() - 1));
    }

    @Override
    public boolean onPreviewSetColorMode(int previewIndex, int pages, int renderingId, ColorModeType previewColorMode, float gammaParam, int selection) {
        if (previewIndex < 0 || previewIndex >= mPages.size()) return false;
        setPageField(previewIndex, 8, Integer.toHexString(previewColorMode.getValue()).toUpperCase(Locale.US));
        return showPage(previewIndex);
    }

    @Override
    public void onPreviewEditingColorSelect(int restoreColor) {
    }

    @Override
    public void onPreviewSelectPenWidth(int previewIndex, int previewPenWidth, int previewPenColor) {
    }

    @Override
    public void onPreviewEditingDone(int previewIndex, int pages, int renderingId, int color2Remove, int color2Override, ArrayList<DrawLine> history, Bitmap overlayBitmap, int overlayWidth, int overlayHeight, int left, int top, int penWidth, int previewPenColor, ColorModeType previewColorMode, float gammaParam) {
    }

    @Override
    public void onPreviewTypingStarted(String typingText) {
    }

    @Override
    public void onPreviewTypingDone(int previewIndex, int pages, int renderingId, int bitmapWidth, int bitmapHeight, int densityDpi, String text, float typingSizeFactor, int typingWidth, int typingHeight, int typingColor, ColorModeType previewColorMode, float gammaParam) {
    }

    /**
     * The add-image tap: the camera's picture, deskewed, becomes the image placed on the page shown
     * (ProcessPicture2AddImageAsync): a signature with its paper removed on a colour page, else an
     * image in the page's grey or black-and-white mode.
     */
    @Override
    public void onPreviewEditingAddImage() {
        if (mCamera == null) return;
        final ColorModeType mode = ScanState.getPreviewColorMode();
        final int w = Math.max(1, getWidth()), h = Math.max(1, getHeight());
        mCamera.startPreview();
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                camera.stopPreview();
                // uid, version, preview size twice, rotation, crop (the whole preview), deskew, offsets, page, flags
                String code = String.format(Locale.US, "1Z1Z%XZ%XZ%XZ%XZ0Z0Z%XZ0Z%XZ1Z0Z0ZSZFZF", w, h, w, h, w, h);
                new ProcessPicture2AddImageAsync(data, code, MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Config"),
                        mode == ColorModeType.Color, false, mode, mActivity.mProgressBar, mActivity).execute();
            }
        });
    }

    @Override
    public void onPreviewRearrangingDone(int startingIndex, int draggedPreview, int destinationIndex, boolean isShown) {
    }

    @Override
    /**
     * Crops the page to the quadrilateral of the four corners (in page pixels: top left, top right,
     * bottom left, bottom right), straightening it into a rectangle as wide and high as the
     * quadrilateral's longer sides.
     */
    public void onPreviewCroppingDone(int previewIndex, int pages, int renderingId, Point point, Point point2, Point point3, Point point4, int startingIndex, int draggedPreview, ColorModeType previewColorMode, float gammaParam, int selection) {
        if (previewIndex < 0 || previewIndex >= mPages.size()) return;
        Bitmap page = BitmapFactory.decodeFile(mPages.get(previewIndex));
        if (page == null) return;
        int w = (int) Math.max(Math.hypot(point2.x - point.x, point2.y - point.y), Math.hypot(point4.x - point3.x, point4.y - point3.y));
        int h = (int) Math.max(Math.hypot(point3.x - point.x, point3.y - point.y), Math.hypot(point4.x - point2.x, point4.y - point2.y));
        Matrix m = new Matrix();
        m.setPolyToPoly(new float[] {point.x, point.y, point2.x, point2.y, point3.x, point3.y, point4.x, point4.y}, 0,
                new float[] {0, 0, w, 0, 0, h, w, h}, 0, 4);
        Bitmap cropped = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        new Canvas(cropped).drawBitmap(page, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        page.recycle();
        writePage(previewIndex, cropped);
        cropped.recycle();
        showPage(previewIndex);
    }

    @Override
    public void onRotateChoice() {
    }

    @Override
    public void onPageModeChoice() {
    }

    @Override
    public void onPreviewShowInfo(int nAction, boolean forceCreate) {
    }

    @Override
    public void onHelpSettings() {
    }

    @Override
    public void onSpeakerSettings() {
    }

    @Override
    public void onSupport(String pdfFileName) {
    }

    @Override
    public void onDocumentation() {
    }

    @Override
    public void onVideoHandheld() {
    }

    @Override
    public void onVideoStationary() {
    }

    @Override
    public void onPreviewOCREditingStop() {
    }

    @Override
    public void addArrow(DrawArrow arrow) {
    }

    @Override
    /**
     * Draws the annotations made on the page shown (view coordinates, the page drawn at left, top
     * in width x height) into the page's picture.
     */
    public void applyAnnotations(int previewIndex, int left, int top, int width, int height, ArrayList<TextBox> texts, ArrayList<DrawArrow> arrows, ArrayList<PenStroke> strokes, Bitmap image, int imageLeft, int imageTop, int imageWidth, int imageHeight, int previewWidth, int previewHeight, ColorModeType previewColorMode, float gammaParam, int selection) {
        if (previewIndex < 0 || previewIndex >= mPages.size() || width <= 0) return;
        Bitmap page = BitmapFactory.decodeFile(mPages.get(previewIndex));
        if (page == null) return;
        Bitmap annotated = page.copy(Bitmap.Config.ARGB_8888, true);
        page.recycle();
        float scale = (float) annotated.getWidth() / width;
        Canvas canvas = new Canvas(annotated);
        canvas.scale(scale, scale);
        canvas.translate(-left, -top);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (PenStroke stroke : strokes) {
            paint.setColor(stroke.strokeColor);
            paint.setStrokeWidth(stroke.widthType == PenWidthType.THIN ? PenStroke.thinPenWidth
                    : stroke.widthType == PenWidthType.THICK ? PenStroke.thickPenWidth : PenStroke.mediumPenWidth);
            for (int i = 1; i < stroke.points.size(); i++)
                canvas.drawLine(stroke.points.get(i - 1).x, stroke.points.get(i - 1).y, stroke.points.get(i).x, stroke.points.get(i).y, paint);
        }
        for (DrawArrow arrow : arrows) {
            paint.setColor(arrow.lineColor);
            canvas.save();
            canvas.rotate(arrow.rotation, arrow.centerX, arrow.centerY);
            canvas.drawLine(arrow.centerX - arrow.width / 2, arrow.centerY, arrow.centerX + arrow.width / 2, arrow.centerY, paint);
            canvas.drawLine(arrow.centerX + arrow.width / 2, arrow.centerY, arrow.centerX + arrow.width / 4, arrow.centerY - arrow.height / 2, paint);
            canvas.drawLine(arrow.centerX + arrow.width / 2, arrow.centerY, arrow.centerX + arrow.width / 4, arrow.centerY + arrow.height / 2, paint);
            canvas.restore();
        }
        paint.setStyle(Paint.Style.FILL);
        for (TextBox text : texts) {
            if (text.text == null) continue;
            paint.setColor(text.color);
            paint.setTextSize(text.originX);
            canvas.drawText(text.text, text.bounds.left, text.bounds.bottom, paint);
        }
        if (image != null && imageWidth > 0)
            canvas.drawBitmap(image, null, new RectF(imageLeft, imageTop, imageLeft + imageWidth, imageTop + imageHeight), null);
        writePage(previewIndex, annotated);
        annotated.recycle();
        showPage(previewIndex);
    }

    /**
     * OCR of the grid drawn over the shown page into rows of comma-separated cells. The overlay
     * hands the page's place in it (left, top) and its shown size (width, height).
     */
    @Override
    public void applyGridOverlay(int previewIndex, int left, int top, int width, int height, GridOverlay grid, int viewWidth, int viewHeight) {
        Rect r = grid.gridRect;
        new OcrGridTask(previewIndex, viewWidth, viewHeight, width, height, r.left - left, r.top - top, r.width(), r.height(), grid,
                left, top, MainActivity.PDF_PAGE_SIZE_ID, ",", ',', (LinearLayout) mActivity.findViewById(R.id.ocr_result_layout),
                (ImageButton) mActivity.findViewById(R.id.ocr_preview_button), (EditText) mActivity.findViewById(R.id.ocr_text),
                (LinearLayout) mActivity.findViewById(R.id.ocr_error_layout), (TextView) mActivity.findViewById(R.id.ocr_error_text),
                mActivity.mProgressBar, mActivity).execute();
    }

    /**
     * OCR of the area selected on the shown page into the text panel.
     */
    @Override
    public void applyGridSelection(int previewIndex, int left, int top, int width, int height, GridSelection selection, int viewWidth, int viewHeight) {
        Rect r = selection.outerRect;
        new OcrAsyncTask(previewIndex, viewWidth, viewHeight, width, height, r.left - left, r.top - top, r.width(), r.height(),
                left, top, MainActivity.PDF_PAGE_SIZE_ID, (LinearLayout) mActivity.findViewById(R.id.ocr_result_layout),
                (ImageButton) mActivity.findViewById(R.id.ocr_preview_button), (EditText) mActivity.findViewById(R.id.ocr_text),
                (LinearLayout) mActivity.findViewById(R.id.ocr_error_layout), (TextView) mActivity.findViewById(R.id.ocr_error_text),
                mActivity.mProgressBar, mActivity).execute();
    }

    @Override
    public void finishAnnotation() {
    }

    @Override
    public void finishPage(int previewIndex, int pages, int renderingId, boolean save) {
    }

    @Override
    public void goBack(int previewIndex, int pages, int renderingId) {
        closeReview();
    }

    @Override
    public void onAutoCropCancelled() {
    }

    @Override
    public void onCommit() {
    }

    @Override
    public void onCropReset() {
    }

    @Override
    public void onMergeStarted() {
    }

    @Override
    public void onPageColorPickMissed() {
    }

    @Override
    public void onPageColorPicked(int previewIndex, int x, int y, Bitmap bitmap, int color) {
    }

    @Override
    public void onSecondaryCropActivated() {
    }

    @Override
    public void onSettled() {
    }

    @Override
    public void onSubmitCancelled() {
    }

    @Override
    public void refreshPreview(boolean force) {
    }

    /** The select-to-OCR-text frame may be shown: a page is under review. */
    @Override
    public boolean requestCrop() {
        return mReviewShowing && mShownPage >= 0;
    }

    /** The select-to-OCR-table grid may be shown: a page is under review. */
    @Override
    public boolean requestSelection(boolean on) {
        return mReviewShowing && mShownPage >= 0;
    }

    @Override
    public void rotate(int degrees) {
        if (mShownPage < 0) return;
        int rotation = (Integer.parseInt(getPageField(mShownPage, 0), 16) + degrees) % 360;
        setPageField(mShownPage, 0, Integer.toHexString(rotation).toUpperCase(Locale.US));
        showPage(mShownPage);
    }

    @Override
    public void selectCell(int cell, boolean on) {
    }

    @Override
    public void setEnhanceEnabled(boolean on) {
    }

    @Override
    public void showArrowOptions(int x, int y, int size) {
    }

    @Override
    public void showColorModeOptions(int value, ColorModeType mode) {
    }

    @Override
    public void showFontSize(int size) {
    }

    @Override
    public void showOriginal(int previewIndex, int pages, int renderingId) {
    }

    @Override
    public void startCapture() {
        mOverlay.startCapture();
    }

    @Override
    public void toggleFlash() {
    }

    @Override
    public void updatePreviewSize(int previewIndex, int width, int height, boolean force) {
    }
}
