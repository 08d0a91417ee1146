/*
 * Runs the camera preview inside a FrameLayout and turns captures into page files of the current
 * scan group, which is then handed to the transfer engine. The SurfaceView's callbacks open and
 * release the camera, and in auto page mode each preview frame goes through a Hough line search
 * whose corners the overlay draws. A capture first stores the overlay's settings in the shared
 * static mCaptureOnFocus; the later picture callback reads them to write the JPEG into
 * SkanApp/PendingRaw. The file name carries the page's Z-separated processing record after ".raw",
 * and review edits either rewrite the pixels in place or rename the file to change one field.
 * mPages, mPageCount and mGroupId describe the group until onDoSubmit writes its .cg file, queues
 * the files and starts the next group.
 */
package com.brivetia.skanapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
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
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
    /**
     * Log tag used by every catch block that logs an exception below.
     */
    private static final String TAG = "Preview";

    /**
     * Static and shared: onCapture fills it just before takePicture, savePicture and pageRecord
     * read it when the picture arrives, and the picture callback resets it afterwards.
     */
    static CaptureOnFocus mCaptureOnFocus = new CaptureOnFocus();
    /**
     * Threshold in decimal megabytes that isLowDiskSpace4Action compares usable space against; for
     * example 49.9 free sets lowDiskSpace true.
     */
    public static double requiredSpaceMb = 50;
    /**
     * Last free space and low-space result computed by isLowDiskSpace4Action, kept static so other
     * classes can read them after the check.
     */
    public static double freeSpaceMb = 0;
    public static boolean lowDiskSpace = false;
    public static boolean captureRequested = false;
    /**
     * True while the preview is live and not paused for review; volatile so a read from another
     * thread sees the latest start, stop or review change.
     */
    private static volatile boolean sRunning = false;

    private MainActivity mActivity;
    private SurfaceView mSurfaceView;
    private PreviewOverlay mOverlay;
    private Camera mCamera = null;
    /**
     * True only while startCamera runs, so isOpening can report an open in progress; the finally
     * block clears it on success and failure.
     */
    private volatile boolean mOpening = false;
    /**
     * Raised before a picture is requested and lowered in the picture callback's finally, so
     * isBusy(waitMsec) can poll until the save is done.
     */
    private volatile boolean mBusy = false;
    private boolean mStopped = false;
    /**
     * Current scan group, at least 1; written in hex into every page name and in decimal into the
     * .cg name, and incremented after each submit.
     */
    private int mGroupId = 1;
    /**
     * Page count shown on the overlay; it can exceed mPages.size() because onPreviewTotalChanged
     * raises it to include pages copied in elsewhere.
     */
    private int mPageCount = 0;
    private String mLastPicturePath = null;
    /**
     * Absolute paths of this group's pictures in capture order; setPageField and finishPage
     * replace renamed entries in place, so indices stay stable.
     */
    private final ArrayList<String> mPages = new ArrayList<String>();
    private boolean mReviewShowing = false;
    /**
     * Index of the page the review last drew, -1 until showPage succeeds; requestCrop and
     * requestSelection need it to be 0 or more.
     */
    private int mShownPage = -1;
    private boolean mArSuspended = false;
    private boolean mAudioReady = false;
    private boolean mOCREditing = false;
    private RecyclerView mRearrangeView = null;
    private RecyclerViewAdapter mRearrangeAdapter = null;
    /**
     * Strip position picked up by a long press, -1 when nothing is held; a tap while it is -1 does
     * nothing.
     */
    private int mDragged = -1;

    /**
     * The SurfaceView is added before the overlay so the overlay draws on top of the camera
     * picture; the group number is written back so MainActivity and this view agree.
     */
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

    /**
     * Pages copied into the scan (total: the scan's pages in SkanApp/Content) count with the pages taken.
     */
    public void onPreviewTotalChanged(int total) {
        // Max keeps a smaller total from lowering the count of pages already taken; for example 3
        // taken and a total of 2 stays 3.
        mPageCount = Math.max(mPageCount, total);
        mOverlay.setPreviewTotal(mPageCount);
    }

    public String getLastPicturePath() {
        return mLastPicturePath;
    }

    // ---- camera ----

    public void startCamera() {
        // Returns at once while a camera is held, so repeated surface callbacks never open a
        // second one.
        if (mCamera != null) return;
        mOpening = true;
        try {
            // Camera.open() without an id opens the first back-facing camera; the display is
            // attached before startPreview, as the Camera API requires.
            mCamera = Camera.open();
            mCamera.setPreviewDisplay(mSurfaceView.getHolder());
            // Every preview frame goes to findPageCorners with the camera's current preview size;
            // findPageCorners returns at once unless the overlay is in auto page mode.
            mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    findPageCorners(data, camera.getParameters().getPreviewSize());
                }
            });
            mCamera.startPreview();
            // The activity keeps the same reference; stopCamera clears both.
            mActivity.mCamera = mCamera;
            sRunning = true;
            ScanState.setReady(true);
            ScanState.setActive(true);
        } catch (Exception e) {
            Log.e(TAG, String.format("startCamera. Ex:%s", e.getMessage()));
            if (mCamera != null) mCamera.release();
            mCamera = null;
        } finally {
            mOpening = false;
        }
    }

    public void stopCamera() {
        // The flags are cleared even when no camera is held, so readers stop treating the preview
        // as live.
        sRunning = false;
        ScanState.setReady(false);
        if (mCamera != null) {
            // Preview stops before release; nulling mCamera makes later setFocus, takePicture and
            // focus-mode calls return early.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            mActivity.mCamera = null;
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
        // The camera lives only as long as its surface; surfaceCreated opens it again when a new
        // surface is made.
        stopCamera();
    }

    /**
     * The submit task's step (SubmitTask, whose TAG names DoSubmitAsync, run by the submit tap and
     * the media button's double press): hands the scan group to the engine on the UI thread.
     */
    @Override
    public void capture(boolean continuous) {
        // Posted to the UI thread because onDoSubmit updates the overlay and may close the review.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                onDoSubmit();
            }
        });
    }

    /**
     * Takes the picture and saves it into the current scan group in SkanApp/PendingRaw, named as
     * the transfer engine reads it: timestamp, group number in hex, then after ".raw" the page's
     * processing fields.
     */
    private void takePicture(final boolean continuous) {
        // Without a camera nothing is taken and mBusy stays false.
        if (mCamera == null) return;
        mBusy = true;
        // Only the JPEG callback is given; the shutter and raw callbacks are null.
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // The finally block runs even when saving throws, so the busy flag, overlay,
                // capture settings and preview always return; the preview must be restarted
                // because takePicture stops it.
                try {
                    savePicture(data);
                } finally {
                    mBusy = false;
                    mOverlay.resetAfterDelay(true, true);
                    mCaptureOnFocus.reset();
                    if (mCamera != null) mCamera.startPreview();
                }
            }
        });
    }

    private void savePicture(byte[] data) {
        // Missing or empty data saves nothing and adds no page.
        if (data == null || data.length == 0) return;
        try {
            File dir = new File(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/PendingRaw"));
            dir.mkdirs();
            // Millisecond stamp of 19 characters (8 + 1 + 6 + 1 + 3), the length addPage(String)
            // relies on when it cuts a stamp from a copied name.
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
            PageModeType mode = mCaptureOnFocus.mPageMode;
            // Double mode writes two records, left half then right half, joined by $; every other
            // mode writes one record with side L, R or S.
            String dims = mode == PageModeType.Double ? pageRecord("L") + "$" + pageRecord("R")
                    : pageRecord(mode == PageModeType.Left ? "L" : mode == PageModeType.Right ? "R" : "S");
            // Stamp, group in upper-case hex, Z, ".raw", then the record; group 26 appears as 1A,
            // giving a name of the form <stamp>1AZ.raw1AZ….
            File file = new File(dir, String.format(Locale.US, "%s%XZ.raw%s", stamp, mGroupId, dims));
            // The stream is closed even if write throws, and the exception then skips addPage, so
            // only a fully written file becomes a page.
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            addPage(file);
        } catch (Exception e) {
            Log.e(TAG, String.format("savePicture. Ex:%s", e.getMessage()));
        }
    }

    /**
     * A picture copied into the scan (a page in SkanApp/Content named "stamp.jpg.group") becomes a
     * page taken: moved into SkanApp/PendingRaw under its stamp, its record the whole picture.
     */
    public void addPage(String path) {
        File copied = new File(path);
        String name = copied.getName();
        // Only the bounds are decoded, not the pixels, to get the width and height for the
        // whole-picture crop.
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, size);
        // the engine reads the group after the stamp's 19 characters: a stamp's "_n" goes after it
        File raw = new File(MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/PendingRaw"), String.format(Locale.US, "%s%XZ%s.raw%s",
                name.substring(0, 19), mGroupId, name.substring(19, name.indexOf(".jpg")),
                pageRecord(1, size.outWidth, size.outHeight, new Rect(0, 0, size.outWidth, size.outHeight), "S")));
        // The page joins the group only when the move succeeds; a failed rename leaves the file in
        // Content and changes nothing here. The part between index 19 and ".jpg" (an "_n" suffix,
        // or nothing) follows the group.
        if (copied.renameTo(raw)) addPage(raw);
    }

    private void addPage(File file) {
        // Shared end of both capture and copy: record the path, raise both counters, refresh the
        // total and thumbnail; postInvalidate, unlike invalidate, may be called off the UI thread.
        mLastPicturePath = file.getAbsolutePath();
        mPages.add(mLastPicturePath);
        mPageCount++;
        ScanState.captureCount++;
        mOverlay.setPreviewTotal(mPageCount);
        showPreviewThumbnail();
        mOverlay.postInvalidate();
    }

    /**
     * One page of the picture as the engine makes it (AppSettings.doMakePicture), fields split by Z:
     * group, version, colour mode, 0, view width and height, rotation, crop left, width, top and
     * height in view pixels (hex), deskew, insets, side (S, L or R of the gutter), then in version 2
     * the auto-crop's corners (top left, top right, bottom left, bottom right).
     */
    private String pageRecord(String side) {
        CaptureOnFocus c = mCaptureOnFocus;
        // Capture size from the stored settings, or this view's size when they hold 0 or less.
        int w = c.mWidth > 0 ? c.mWidth : getWidth(), h = c.mHeight > 0 ? c.mHeight : getHeight();
        // An empty or missing crop means the whole view; the crop is copied so that narrowing it
        // below leaves the shared settings unchanged.
        Rect crop = c.mCropArea != null && !c.mCropArea.isEmpty() ? new Rect(c.mCropArea) : new Rect(0, 0, w, h);
        // The gutter is the split rectangle's centre if one is set, else the crop's centre; for
        // example a crop of 0..1000 gives 500, so L keeps 0..500 and R keeps 500..1000.
        int gutter = c.mCropSplitTop != null && !c.mCropSplitTop.isEmpty() ? (int) c.mCropSplitTop.centerX() : crop.centerX();
        if (side.equals("L")) crop.right = gutter;
        if (side.equals("R")) crop.left = gutter;
        // Corners are written only when auto crop is on and its points are marked valid; that also
        // raises the record to version 2.
        boolean quad = c.mIsCropAutoMode && c.mCropAutoModePointsAreValid && c.mCropAutoModePoints != null;
        String record = pageRecord(quad ? 2 : 1, w, h, crop, side);
        if (!quad) return record;
        float[] p = c.mCropAutoModePoints; // as drawn: top left, top right, bottom right, bottom left
        // Points are reordered by index pairs 0,1 then 2,3 then 6,7 then 4,5 to match the record's
        // corner order; each coordinate is hex and the values are joined by Y.
        return record + String.format(Locale.US, "ZFZTZTZ0Z0Z0Z%XY%XY%XY%XY%XY%XY%XY%X", (int) p[0], (int) p[1],
                (int) p[2], (int) p[3], (int) p[6], (int) p[7], (int) p[4], (int) p[5]);
    }

    /** A page's record up to its side, for a view of w x h with the crop in it. */
    private String pageRecord(int version, int w, int h, Rect crop, String side) {
        // Fields by index: 0 group, 1 version, 2 colour mode, 3 zero, 4 w, 5 h, 6 rotation, 7
        // left, 8 width, 9 top, 10 height, 11–13 zero, 14 side, then F twice, all numbers in hex;
        // for example a 1000 x 800 view with a full crop gives 3E8Z320 at fields 4–5 and
        // 0Z3E8Z0Z320 at fields 7–10.
        return String.format(Locale.US, "%XZ%XZ%XZ0Z%XZ%XZ0Z%XZ%XZ%XZ%XZ0Z0Z0Z%sZFZF", mGroupId, version,
                ScanState.getPreviewColorMode().getValue(), w, h, crop.left, crop.width(), crop.top, crop.height(), side);
    }

    /**
     * Auto page mode: finds the page's edges in a preview frame (its luminance, the first width x
     * height bytes) with a Hough transform, lets HoughQuad pick the four sides and hands their
     * corners, in view pixels, to the overlay, which draws them and passes them on with the capture.
     */
    private void findPageCorners(byte[] frame, Camera.Size size) {
        // Frames are ignored outside auto page mode or when null, so the overlay keeps the corners
        // it already has.
        if (!mOverlay.isAutoPageMode() || frame == null) return;
        float[] points = null;
        try {
            // Samples every step pixels so the grid is about 200 wide; for example 1280 x 720
            // gives step 6 and a 213 x 120 grid.
            int step = Math.max(1, size.width / 200), w = size.width / step, h = size.height / step;
            // diag bounds the line distance: hypot(213, 120) gives 244, and distances run from
            // -diag to diag, so each of the 180 one-degree angles gets 2 * diag cells.
            int diag = (int) Math.hypot(w, h), thetas = 180;
            int[] acc = new int[thetas * 2 * diag];
            // Sine and cosine of every angle are computed once per frame rather than once per
            // vote.
            double[] cosT = new double[thetas], sinT = new double[thetas];
            for (int t = 0; t < thetas; t++) {
                cosT[t] = Math.cos(Math.toRadians(t));
                sinT[t] = Math.sin(Math.toRadians(t));
            }
            ArrayList<int[]> edges = new ArrayList<int[]>();
            // Border samples are skipped so every neighbour used by the central differences stays
            // inside the grid.
            for (int y = 1; y < h - 1; y++)
                for (int x = 1; x < w - 1; x++) {
                    // gx and gy are central differences between the samples on either side, in x
                    // and in y.
                    int gx = luma(frame, size.width, (x + 1) * step, y * step) - luma(frame, size.width, (x - 1) * step, y * step);
                    int gy = luma(frame, size.width, x * step, (y + 1) * step) - luma(frame, size.width, x * step, (y - 1) * step);
                    // The sum of absolute gradients must reach 48 to count as an edge; for example
                    // gx 30 and gy -20 give 50 and vote.
                    if (Math.abs(gx) + Math.abs(gy) < 48) continue;
                    edges.add(new int[] {x, y});
                    // Each edge votes once per angle at distance x cos t + y sin t, offset by diag
                    // so negative distances get non-negative indices.
                    for (int t = 0; t < thetas; t++)
                        acc[t * 2 * diag + diag + (int) Math.round(x * cosT[t] + y * sinT[t])]++;
                }
            HoughQuad quad = new HoughQuad(Math.min(w, h) / 8);
            // Takes at most eight lines, strongest first.
            for (int n = 0; n < 8; n++) {
                int best = 0;
                for (int i = 1; i < acc.length; i++) if (acc[i] > acc[best]) best = i;
                // Stops once the best remaining peak has fewer votes than a quarter of the smaller
                // grid side, for example fewer than 30 on a 213 x 120 grid.
                if (acc[best] < Math.min(w, h) / 4) break;
                // Reverses the index layout t * 2 * diag + r + diag into angle t in degrees and
                // signed distance r.
                int t = best / (2 * diag), r = best % (2 * diag) - diag;
                double cos = cosT[t], sin = sinT[t];
                double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
                // Edge points within 1.5 of the line are projected onto its direction (-sin, cos);
                // the smallest and largest projections mark the segment's two ends.
                for (int[] e : edges)
                    if (Math.abs(e[0] * cos + e[1] * sin - r) <= 1.5) {
                        min = Math.min(min, e[1] * cos - e[0] * sin);
                        max = Math.max(max, e[1] * cos - e[0] * sin);
                    }
                // Each end is the normal's foot (r cos, r sin) moved along the direction by min or
                // max, scaled by step back to frame pixels; the angle passed is the direction,
                // normal plus 90, modulo 180.
                HoughLine line = new HoughLine((int) ((r * cos - min * sin) * step), (int) ((r * sin + min * cos) * step),
                        (int) ((r * cos - max * sin) * step), (int) ((r * sin + max * cos) * step), acc[best], (t + 90) % 180, 0, 0);
                // Sorted into the quad's vertical or horizontal set by the line's own isVertical
                // test.
                if (line.isVertical()) quad.addVertical(line);
                else quad.addHorizontal(line);
                // Clears the peak's neighbourhood of ±10 degrees and ±10 distance so the next pass
                // finds another line; wrapping past 0 or 180 flips the sign of r, for example t 3
                // with dt -5 gives tt 178 and -r.
                for (int dt = -10; dt <= 10; dt++)
                    for (int dr = -10; dr <= 10; dr++) {
                        int tt = (t + dt + thetas) % thetas, rr = (tt != t + dt ? -r : r) + dr + diag;
                        if (rr >= 0 && rr < 2 * diag) acc[tt * 2 * diag + rr] = 0;
                    }
            }
            Point[] corners = quad.getCorners(size.width, size.height, size.width / 20);
            if (corners != null && quad.areLinesValid()) {
                // Frame pixels to view pixels, scaled separately in x and y; for example a
                // 1280-wide frame in a 1920-wide view scales x by 1.5.
                float sx = (float) getWidth() / size.width, sy = (float) getHeight() / size.height;
                points = new float[8];
                for (int i = 0; i < 4; i++) {
                    points[i * 2] = corners[i].x * sx;
                    points[i * 2 + 1] = corners[i].y * sy;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("findPageCorners. Ex:%s", e.getMessage()));
        }
        PreviewOverlay.setCornerPoints(points, points != null);
        mOverlay.postInvalidate();
    }

    private static int luma(byte[] frame, int width, int x, int y) {
        // & 0xFF turns the signed byte into 0..255.
        return frame[y * width + x] & 0xFF;
    }

    public boolean isReviewShowing() {
        return mReviewShowing;
    }

    /**
     * Shows the last page taken over the camera picture.
     */
    public void showReview() {
        // With no pages the review does not open and the camera keeps running.
        if (mPages.isEmpty()) return;
        // The review pauses the camera: running and active go false and the preview stops, so no
        // frames reach findPageCorners meanwhile.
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
        // The preview restarts only when a camera is held; otherwise the flags stay off until
        // startCamera sets them.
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
        // Returns the live list rather than a copy, so the caller's changes change this group.
        return mPages;
    }

    private boolean showPage(int index) {
        // An out-of-range index returns false and leaves mShownPage as it was.
        if (index < 0 || index >= mPages.size()) return false;
        Bitmap page = BitmapFactory.decodeFile(mPages.get(index));
        if (page == null) return false;
        // Colour mode is read from field 2 of the name and made the current preview mode, so the
        // overlay's mode matches the page.
        ColorModeType mode = ColorModeType.fromValue(Integer.parseInt(getPageField(index, 2), 16));
        ScanState.setPreviewColorMode(mode);
        mShownPage = index;
        Matrix turn = new Matrix();
        // Field 6 holds the rotation in hex degrees; the picture is turned by it so it shows as
        // processing will turn it, for example 5A turns it 90.
        turn.postRotate(Integer.parseInt(getPageField(index, 6), 16));
        page = Bitmap.createBitmap(page, 0, 0, page.getWidth(), page.getHeight(), turn, true);
        mOverlay.setPreviewPage(index, mPages.size(), mPages.get(index), renderColorMode(page, mode));
        return true;
    }

    /**
     * The page as the colour mode shows it: grey levels for GrayScale, black or white for BW.
     */
    private static Bitmap renderColorMode(Bitmap page, ColorModeType mode) {
        // Any other mode shows the turned picture unchanged.
        if (mode != ColorModeType.GrayScale && mode != ColorModeType.BW) return page;
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 makes every pixel grey first; the matrices below then work on that grey.
        cm.setSaturation(0);
        if (mode == ColorModeType.GrayScale) { // the grey strength stretches the greys: none at 0.5
            float c = 0.5f + MainActivity.grayEnhanceFraction;
            // Contrast around mid-grey: out = c * in + 128 * (1 - c); for example c 1.5 maps 200
            // to 236, and c below 1 flattens the greys.
            cm.postConcat(new ColorMatrix(new float[] {c, 0, 0, 0, 128 * (1 - c), 0, c, 0, 0, 128 * (1 - c), 0, 0, c, 0, 128 * (1 - c), 0, 0, 0, 1, 0}));
        }
        if (mode == ColorModeType.BW) {
            // Threshold: out = 255 * in - 128 * 255, clamped to 0..255, so grey 129 and above
            // becomes white and 128 and below black.
            ColorMatrix threshold = new ColorMatrix(new float[] {
                    255, 0, 0, 0, -128 * 255, 0, 255, 0, 0, -128 * 255, 0, 0, 255, 0, -128 * 255, 0, 0, 0, 1, 0 });
            cm.postConcat(threshold);
        }
        // Drawn through the filter into a new ARGB bitmap; the input is recycled, so callers must
        // use only the returned bitmap.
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
        // Everything after the last ".raw" is the record; splitting it on Z gives the field
        // numbers pageRecord writes, for example field 6 for rotation.
        return name.substring(name.lastIndexOf(".raw") + 4).split("Z")[field];
    }

    private void setPageField(int index, int field, String value) {
        File file = new File(mPages.get(index));
        String name = file.getName();
        int at = name.lastIndexOf(".raw") + 4;
        // Limit -1 keeps empty fields, so the rejoined name has the same number of fields.
        String[] fields = name.substring(at).split("Z", -1);
        fields[field] = value;
        File renamed = new File(file.getParentFile(), name.substring(0, at) + TextUtils.join("Z", fields));
        // mPages changes only when the rename succeeds; otherwise the old path and the old field
        // stay.
        if (file.renameTo(renamed)) mPages.set(index, renamed.getAbsolutePath());
    }

    private boolean writePage(int index, Bitmap page) {
        try {
            // Overwrites the pixels at the page's current path as a JPEG at quality 90; the name
            // and its record are left alone, and failure logs and returns false.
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
        // A disconnected host shows zero computer destinations whatever count is passed.
        mOverlay.setDestinationCount(DestinationType.Computer, connected ? count : 0);
        mOverlay.postInvalidate();
    }

    public boolean isCapable2DoContinuousFocus() {
        // True only when a camera is held and lists continuous-picture focus among its supported
        // modes.
        return mCamera != null && mCamera.getParameters().getSupportedFocusModes() != null
                && mCamera.getParameters().getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }

    public boolean isContinuousFocus() {
        return mCamera != null && Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(mCamera.getParameters().getFocusMode());
    }

    public void refreshCanDoContinuousFocus() {
        // Applies the app's continuous-focus setting only on cameras that support it; others keep
        // their mode.
        if (isCapable2DoContinuousFocus())
            setContinuousOrAutoFocus(MainActivity.DO_CONTINUOUS_PICTURE_FOCUS);
    }

    public void suspendARMonitoring(boolean suspend) {
        mArSuspended = suspend;
    }

    public void doHidePreview(boolean hide) {
        ScanState.setDoHidePreview(hide);
        // Hides only the camera surface; the overlay stays visible.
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
        mOverlay.setRedrawNeeded(ready);
    }

    public boolean isAudioReady() {
        return mAudioReady;
    }

    public void setOCREditing(boolean editing) {
        mOCREditing = editing;
        // The overlay is hidden while OCR text is edited and shown again afterwards.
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
        // Nothing is written for an empty group, so the group number does not advance.
        if (mPages.isEmpty()) return;
        // Stamp to the second, used for the timestamp item and for the default file list name.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        StringBuilder items = new StringBuilder();
        // The timestamp item always comes first; destination type values are written in hex.
        items.append(Integer.toHexString(DestinationType.Timestamp.getValue())).append(MainActivity.valueSeparator).append(stamp);
        for (DestinationType type : new DestinationType[] {DestinationType.Smartphone, DestinationType.SDCard, DestinationType.Email}) {
            // Each enabled local destination is written with 3 when the overlay marks it for PDF
            // conversion, otherwise 1.
            if (PreviewOverlay.isDestinationEnabled(type))
                items.append(MainActivity.destinationSeparator).append(Integer.toHexString(type.getValue()))
                        .append(MainActivity.valueSeparator).append(Integer.toHexString(PreviewOverlay.isDestinationConvertToPdf(type) ? 3 : 1));
        }
        CloudParcel pc = MainActivity.getSettingsPerm_OT(DestinationType.Computer);
        // Computer is added only when it is enabled and its settings exist; commas in the account
        // become field separators, so its parts land in separate fields.
        if (PreviewOverlay.isDestinationEnabled(DestinationType.Computer) && pc != null)
            items.append(MainActivity.destinationSeparator).append(Integer.toHexString(DestinationType.Computer.getValue())).append(MainActivity.valueSeparator)
                    .append(TextUtils.join(MainActivity.fieldSeparator, new String[] {"1", pc.getField(FieldType.Account).replace(",", MainActivity.fieldSeparator), pc.getField(FieldType.Folder)}));
        // Ubuntu has no settings check; the activity's static database JSON and folder go in as
        // they are.
        if (PreviewOverlay.isDestinationEnabled(DestinationType.Ubuntu))
            items.append(MainActivity.destinationSeparator).append(Integer.toHexString(DestinationType.Ubuntu.getValue())).append(MainActivity.valueSeparator)
                    .append(TextUtils.join(MainActivity.fieldSeparator, new String[] {"1", "", MainActivity.ubuntuDbInfoJson, MainActivity.ubuntuFolder}));
        // The .cg sits in the folder of the group's first page and is named with the decimal group
        // number, so group 26 gives 26.cg while its pages carry 1A.
        File cg = new File(new File(mPages.get(0)).getParentFile(), String.format(Locale.US, "%d.cg", mGroupId));
        // the kept voice note goes with the group: the engine takes the .cg's first field as its path
        FileGroupStatus group = new FileGroupStatus();
        // The note is attached only when recording is reported ready.
        group.setAudioClipPath(mAudioReady ? mActivity.mAudioRecorderPath : null);
        group.setClosed(0);
        try {
            FileOutputStream out = new FileOutputStream(cg);
            try {
                // Written as UTF-8: file list name or audio path, section separator, then the
                // destination items.
                out.write(String.format("%s%s%s", group.hasAudioClip() ? group.getAudioClipPath() : "Scan_" + stamp, MainActivity.sectionSeparator, items).getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.e(TAG, String.format("onDoSubmit. Ex:%s", e.getMessage()));
            return;
        }
        CloudTransfer service = mActivity.mCloudTransferService;
        // Both the service and its observer must exist; otherwise nothing is queued here.
        if (service != null && service.mObserver != null) {
            // the running engine gets the group's pictures, then its .cg (at start it reads PendingRaw itself)
            for (String page : mPages) service.mObserver.enqueueFile(page, false);
            service.mObserver.enqueueFile(cg.getAbsolutePath(), false);
        }
        if (group.hasAudioClip()) { // the note is the group's now
            // Clearing the path and the ready flag keeps the next group from taking the same note.
            mActivity.mAudioRecorderPath = null;
            mActivity.addAudioClip_OT(null, new StringBuilder());
            onAudioRecordingReady(false);
        }
        // The group number advances and is mirrored to MainActivity, and the list and count reset
        // to an empty group before the overlay learns how many pages went.
        mGroupId++;
        MainActivity.mCurrentGroupId = mGroupId;
        int submitted = mPages.size();
        mPages.clear();
        mPageCount = 0;
        ScanState.submitCount++;
        mOverlay.setPreviewTotal(0);
        mOverlay.onSubmitted(submitted);
        // A submit made from the review returns to the camera.
        if (mReviewShowing) closeReview();
    }

    public boolean isPreviewRunning() {
        return sRunning;
    }

    // ---- IMediaButtonCallback: headset, media and volume buttons ----

    @Override
    public void onButtonPressed(MediaButtonType buttonType, boolean repeat) {
        // Headset, media and volume buttons are all interpreted by the overlay.
        mOverlay.onMediaButton(buttonType, repeat);
    }

    @Override
    public void onPluggedChanged(boolean plugged) {
        // Stores the plug state globally and redraws so the overlay can show it.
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
        // Landscape is judged by this view's size, not by the device's orientation.
        return getWidth() > getHeight();
    }

    @Override
    public void setFocus(float x, float y, float focusSize) {
        if (mCamera == null) return;
        // Runs one autofocus pass; the focusing state clears when it ends, whether or not focus
        // succeeded.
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
        // Read, change, write back: the new focus mode takes effect only once setParameters is
        // called.
        Camera.Parameters p = mCamera.getParameters();
        p.setFocusMode(isContinuous ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : Camera.Parameters.FOCUS_MODE_AUTO);
        mCamera.setParameters(p);
    }

    @Override
    public boolean isLowDiskSpace4Action() {
        // Usable space of the output folder in decimal megabytes; for example 40,000,000 bytes
        // gives 40, which is below the 50 needed and so low.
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
        // Settings are stored before takePicture so that savePicture, running later in the
        // callback, names the page from this capture's crop and mode.
        mCaptureOnFocus.set(crop, pageModePortraitLandscape, previewRect, crop2, degrees, pageNumber, forceGrayTest, doCropBehaviour, grayCurves, isLastPage, doOCR, showPreviewFlag);
        mOverlay.showCaptureFeedback();
        takePicture(MainActivity.continuousCapture);
    }

    @Override
    public void turnMicOnOff(boolean on) {
        // Starts or stops recording into the activity's audio path through its async tasks.
        if (on)
            new StartAudioRecorderTask(mActivity.mAudioRecorderPath, mActivity.mProgressBar, mActivity).execute();
        else
            new StopAudioRecorderTask(mActivity.mAudioRecorderPath, mActivity.mProgressBar, mActivity).execute();
    }

    /**
     * Drops the voice note of the current scan.
     */
    public void deleteAudio() {
        // Deletes only when a note path exists.
        if (mActivity.mAudioRecorderPath != null)
            new DeleteAudioAsync(mActivity.mAudioRecorderPath, mActivity.mProgressBar, mActivity).execute();
    }

    @Override
    public void onReturn() {
    }

    /**
     * The last page taken, scaled into the toolbar's preview button.
     */
    @Override
    public void showPreviewThumbnail() {
        Bitmap page = mLastPicturePath == null ? null : BitmapFactory.decodeFile(mLastPicturePath);
        if (page == null) return;
        // The scale fits the longer side into the toolbar height and never enlarges; for example a
        // 4000-pixel side with a 120-pixel toolbar gives 0.03.
        float scale = Math.min(1f, (float) mOverlay.getToolbarHeight() / Math.max(page.getWidth(), page.getHeight()));
        Matrix m = new Matrix(); // scaled, and turned as the page's record turns it
        m.postScale(scale, scale);
        // Rotation is applied only when the path is still in this group; a path no longer in the
        // list shows unturned.
        int at = mPages.indexOf(mLastPicturePath);
        if (at >= 0) m.postRotate(Integer.parseInt(getPageField(at, 6), 16));
        mOverlay.setThumbnail(Bitmap.createBitmap(page, 0, 0, page.getWidth(), page.getHeight(), m, true));
    }

    @Override
    public void onRotate() {
    }

    @Override
    public void onSubmitPendingOrArmRequest() {
        onDoSubmit();
    }

    /**
     * The mic tap while a voice note is kept: choose the destinations that get it (the others are
     * saved without it by AudioAssignSaveAsync), or delete it.
     */
    @Override
    public void onReplayMicRecordingOrArmRequest() {
        final DestinationType[] types = {DestinationType.Smartphone, DestinationType.SDCard, DestinationType.Email, DestinationType.Computer};
        final boolean[] chosen = new boolean[types.length];
        final CloudParcel[] parcels = new CloudParcel[types.length];
        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            // Each destination starts checked when its settings exist and already include voice
            // mail.
            CloudParcel cp = parcels[i] = MainActivity.getSettingsPerm_OT(types[i]);
            chosen[i] = cp != null && Boolean.parseBoolean(cp.getField(FieldType.IncludeVoiceMail));
            names[i] = types[i].name();
        }
        new android.app.AlertDialog.Builder(mActivity).setTitle(MainActivity.getString("include_voice_mail"))
                .setMultiChoiceItems(names, chosen, new android.content.DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which, boolean isChecked) {
                        chosen[which] = isChecked;
                    }
                })
                .setPositiveButton(MainActivity.getString("ok"), new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        // Unchecked destinations are OR-ed into a bitmask of their values, checked
                        // ones with settings are counted and saved with voice mail on, and both go
                        // to AudioAssignSaveAsync.
                        int without = 0, count = 0;
                        for (int i = 0; i < types.length; i++) {
                            CloudParcel cp = parcels[i];
                            if (!chosen[i]) without |= types[i].getValue();
                            else if (cp != null) {
                                count++;
                                cp.setField(FieldType.IncludeVoiceMail, "true");
                                mActivity.saveSettingsPerm_OT(cp);
                            }
                        }
                        new AudioAssignSaveAsync(without, count, mActivity.mProgressBar, mActivity).execute();
                    }
                })
                .setNeutralButton(MainActivity.getString("delete_voice_note"), new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        // Deleting the note is offered beside the destination choice.
                        deleteAudio();
                    }
                }).show();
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
        // Runs in the activity's async task with this view as its callback.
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
        mActivity.showWarnings_MT(i);
    }

    @Override
    public void onSettingsPerm() {
        mActivity.onSettingsPerm();
    }

    /** The microphone may be used; if not, asks for it as the storage permission is asked, and the tap records nothing. */
    @Override
    public boolean onGetMicRecordPermissionRequest() {
        // Already granted means the tap may record now; otherwise the request is made and the
        // result arrives at the activity under REQUEST_RECORD_AUDIO_PERMISSION.
        if (mActivity.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == android.content.pm.PackageManager.PERMISSION_GRANTED)
            return true;
        mActivity.requestPermissions(new String[] {android.Manifest.permission.RECORD_AUDIO}, MainActivity.REQUEST_RECORD_AUDIO_PERMISSION);
        return false;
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
        // Submit is allowed as soon as any page is counted, including pages copied in.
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
        // Polls every 20 ms for up to waitMsec, and an interrupt stops waiting early; true on
        // return means the save is still running.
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
        // Takes a picture with whatever mCaptureOnFocus holds at this moment.
        takePicture(false);
    }

    @Override
    public void onSubmitBlocked() {
    }

    @Override
    public void onPageSelected(int pageIndex) {
        // A selected page index is passed on as a warning index to the activity.
        onWarningClicked(pageIndex);
    }

    @Override
    public void notifyCamera() {
    }

    @Override
    public boolean isReady() {
        // Ready means a camera is held, whether or not its preview is running.
        return mCamera != null;
    }

    @Override
    public boolean isOpening() {
        return mOpening;
    }

    // ---- IPreviewDestinationCallback ----

    @Override
    public void onPreviewStop() {
        // Stopping the preview screen means leaving the review for the camera.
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
        mActivity.showWarnings_MT(0x4000);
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
    public void onPreviewRotatingDone(int previewIndex, int degrees, int previewWidth, int previewHeight, ColorModeType previewColorMode, float gammaParam, int selection) {
        // A finished rotation goes through rotate, which adds the degrees to the page's stored
        // rotation.
        rotate(degrees);
    }

    @Override
    public void onPreviewTypingSizeStarted() {
    }

    @Override
    public void onPreviewColorModeRefresh() {
    }

    /**
     * The group's pages as a row of thumbnails (the pages taken or copied into the scan, then
     * RearrangeAsync adds any of the group's pictures in SkanApp/Content, all in name order): a
     * long press picks a page up and a tap puts it down at another place; finishPage writes the new
     * order to the files.
     * The overlay hands the page shown, its width and height, the thumbnail width, the pen width,
     * the accent colour and the page count.
     */
    @Override
    public boolean onPreviewRearrangingStarted(int oldRearrangeIndex, int pages, int dropNoSelect, int pageX, int pageY, int pageWidth, int pageHeight) {
        // Thumbnails live in a hidden .thumbnails folder under SkanApp/Temp, shared with
        // RearrangeAsync.
        String thumbs = MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp") + File.separator + ".thumbnails";
        mRearrangeAdapter = new RecyclerViewAdapter(mActivity, new ArrayList<DragDropItem>(), pageWidth, pageX, pageY, thumbs);
        mRearrangeAdapter.setClickListener(new RecyclerViewAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A tap moves the held item by removing it and then inserting at the tapped
                // position; for example holding 0 and tapping 2 turns A B C D into B C A D.
                if (mDragged < 0 || position < 0) return;
                mRearrangeAdapter.getItems().add(position, mRearrangeAdapter.getItems().remove(mDragged));
                mRearrangeAdapter.notifyDataSetChanged();
                mDragged = -1;
            }

            @Override
            public void onItemLongClick(View view, int id, int position) {
                mDragged = position;
            }
        });
        mRearrangeView = new RecyclerView(mActivity);
        mRearrangeView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.HORIZONTAL, false));
        mRearrangeView.setAdapter(mRearrangeAdapter);
        addView(mRearrangeView, new LayoutParams(LayoutParams.MATCH_PARENT, pageX + pageY));
        // Ids run from 1 in list order; finishPage reads id - 1 as the item's original position.
        for (String page : mPages) mRearrangeAdapter.addItem(page, mRearrangeAdapter.getItemCount() + 1); // the pages being taken
        // Further pictures are added asynchronously, after the group's own pages already in the
        // strip.
        new RearrangeAsync(MainActivity.getOutputDCIMFolderPerm_OT(AppSettings.CONTENT_DIR), thumbs, mRearrangeAdapter, pageX, pageY, mActivity.mProgressBar, mActivity).execute();
        return true;
    }

    public RecyclerView getRearrangeView() {
        return mRearrangeView;
    }

    @Override
    public boolean onPreviewGetColorMode(int previewIndex, int pages, int renderingId, Bitmap bitmap, ColorModeType previewColorMode, float gammaParam, int selection) {
        if (previewColorMode == ColorModeType.GrayScale) MainActivity.grayEnhanceFraction = gammaParam; // the grey strength
        // The fraction is stored first because showPage, reached through onPreviewSetColorMode,
        // renders GrayScale with it.
        boolean shown = onPreviewSetColorMode(previewIndex, pages, renderingId, previewColorMode, gammaParam, selection);
        mOverlay.clearColorRequest(previewColorMode); // the strength slider may render again
        return shown;
    }

    /** A page asked for by the review's page buttons; from the camera (the thumbnail tap) it opens the review. */
    @Override
    public boolean onPreviewGet(int previewIndex, int pages, int renderingId) {
        if (!mReviewShowing) {
            showReview();
            // Reports whether the review opened; false when there are no pages.
            return mReviewShowing;
        }
        return showPage(previewIndex);
    }

    @Override
    public boolean onRotate(int previewIndex) {
        return false;
    }

    @Override
    public void onPreviewTrash(int previewIndex, int pages, int renderingId) {
        // The path leaves the list before the delete task runs; the review then shows the same
        // index, the new last page, or closes when none remain.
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
        // Colour mode is stored in field 2 of the name as upper-case hex, then the page is redrawn
        // in it.
        setPageField(previewIndex, 2, Integer.toHexString(previewColorMode.getValue()).toUpperCase(Locale.US));
        return showPage(previewIndex);
    }

    @Override
    public void onPreviewEditingColorSelect(int restoreColor) {
    }

    /**
     * The pen-width and pen-colour taps while annotating (the overlay hands the page shown, the
     * pen width's ordinal and the colour): the pen's widths and colours to choose from; the choice
     * is the pen's from now on and also goes to the arrow or text selected.
     */
    @Override
    public void onPreviewSelectPenWidth(int previewIndex, int previewPenWidth, int previewPenColor) {
        final String[] names = {"pen_thin", "pen_medium", "pen_thick", "pen_black", "pen_white", "pen_red", "pen_green", "pen_blue", "pen_yellow"};
        final int[] colours = {Color.BLACK, Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        String[] items = new String[names.length];
        for (int i = 0; i < names.length; i++) items[i] = MainActivity.getString(names[i]);
        new android.app.AlertDialog.Builder(mActivity).setItems(items, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                // Items 0–2 are widths taken by ordinal from PenWidthType; items 3–8 are colours,
                // offset by 3 into the colour table.
                if (which < 3) {
                    MainActivity.penWidth = PenWidthType.values()[which];
                    mOverlay.setPenWidthTypeArrow(MainActivity.penWidth);
                } else {
                    MainActivity.penColor = colours[which - 3];
                    mOverlay.setColorArrowOrText(MainActivity.penColor);
                }
                mOverlay.invalidate();
            }
        }).show();
    }

    @Override
    public void onPreviewEditingDone(int previewIndex, int pages, int renderingId, int color2Remove, int color2Override, ArrayList<DrawLine> history, Bitmap overlayBitmap, int overlayWidth, int overlayHeight, int left, int top, int penWidth, int previewPenColor, ColorModeType previewColorMode, float gammaParam) {
    }

    /**
     * The text tap while annotating: the text selected, or a new one, typed in; OK puts it on the
     * page shown (the overlay's addText: the selected box takes it, else a new box at the middle).
     */
    @Override
    public void onPreviewTypingStarted(String typingText) {
        final EditText input = new EditText(mActivity);
        input.setText(typingText);
        new android.app.AlertDialog.Builder(mActivity).setView(input)
                .setPositiveButton(MainActivity.getString("ok"), new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        // Empty text adds nothing and leaves the selection as it was.
                        if (input.getText().length() > 0)
                            mOverlay.addText(input.getText().toString(), MainActivity.defaultFontSize, MainActivity.penColor);
                    }
                }).show();
    }

    @Override
    public void onPreviewTypingDone(int previewIndex, int pages, int renderingId, int bitmapWidth, int bitmapHeight, int densityDpi, String text, float typingSizeFactor, int typingWidth, int typingHeight, int typingColor, ColorModeType previewColorMode, float gammaParam) {
    }

    /**
     * The add-image tap: the image comes from the camera, from a picked image file (AddImageAsync,
     * on MainActivity's result) or from the stored signature (AddImagePrivateAsync); the stored
     * signature can also be deleted.
     */
    @Override
    public void onPreviewEditingAddImage() {
        final String signature = MainActivity.PATH_SIGNATURE;
        new android.app.AlertDialog.Builder(mActivity).setItems(new String[] {MainActivity.getString("add_image_camera"),
                MainActivity.getString("add_image_picked"), MainActivity.getString("add_image_signature"), MainActivity.getString("delete_signature")},
                new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                // Menu order: 0 camera, 1 picked file (answered in the activity's result), 2
                // stored signature, 3 delete stored signature.
                if (which == 0) addImageFromCamera();
                else if (which == 1)
                    mActivity.startActivityForResult(new android.content.Intent(android.content.Intent.ACTION_OPEN_DOCUMENT)
                            .addCategory(android.content.Intent.CATEGORY_OPENABLE).setType("image/*"), MainActivity.REQUEST_PICK_IMAGE);
                else if (which == 2) new AddImagePrivateAsync(signature, true, false, mActivity.mProgressBar, mActivity).execute();
                else new DeleteImageAsync(signature, mActivity.mProgressBar, mActivity).execute();
            }
        }).show();
    }

    /**
     * The camera's picture, deskewed, becomes the image placed on the page shown
     * (ProcessPicture2AddImageAsync): a signature with its paper removed on a colour page, else an
     * image in the page's grey or black-and-white mode.
     */
    private void addImageFromCamera() {
        if (mCamera == null) return;
        final ColorModeType mode = ScanState.getPreviewColorMode();
        final int w = Math.max(1, getWidth()), h = Math.max(1, getHeight());
        // takePicture needs a running preview, and the review may have stopped it.
        mCamera.startPreview();
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                // The preview stops again after the shot so the camera stays paused behind the
                // page.
                camera.stopPreview();
                // uid, version, preview size twice, rotation, crop (the whole preview), deskew, offsets, page, flags
                String code = String.format(Locale.US, "1Z1Z%XZ%XZ%XZ%XZ0Z0Z%XZ0Z%XZ1Z0Z0ZSZFZF", w, h, w, h, w, h);
                // Colour mode picks the signature path; otherwise the image follows the page's
                // grey or black-and-white mode.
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
        Matrix turn = new Matrix(); // the corners lie on the page as shown, turned
        turn.postRotate(Integer.parseInt(getPageField(previewIndex, 6), 16));
        page = Bitmap.createBitmap(page, 0, 0, page.getWidth(), page.getHeight(), turn, true);
        // Width is the longer of the top and bottom edges and height the longer of the left and
        // right edges; for example corners (0,0), (100,10), (0,200), (110,210) give 110 x 200.
        int w = (int) Math.max(Math.hypot(point2.x - point.x, point2.y - point.y), Math.hypot(point4.x - point3.x, point4.y - point3.y));
        int h = (int) Math.max(Math.hypot(point3.x - point.x, point3.y - point.y), Math.hypot(point4.x - point2.x, point4.y - point2.y));
        Matrix m = new Matrix();
        // Four point pairs give a full perspective map from the quadrilateral onto the w x h
        // rectangle, with corners in the same order as the parameters.
        m.setPolyToPoly(new float[] {point.x, point.y, point2.x, point2.y, point3.x, point3.y, point4.x, point4.y}, 0,
                new float[] {0, 0, w, 0, 0, h, w, h}, 0, 4);
        Bitmap cropped = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Filtering smooths the resampling where the map stretches or shrinks the picture.
        new Canvas(cropped).drawBitmap(page, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        page.recycle();
        writePage(previewIndex, cropped);
        cropped.recycle();
        // the picture is the page now, turned: the engine takes all of it (no corners, no turn, the crop the whole view)
        setPageField(previewIndex, 1, "1");
        setPageField(previewIndex, 6, "0");
        setPageField(previewIndex, 7, "0");
        setPageField(previewIndex, 8, getPageField(previewIndex, 4));
        setPageField(previewIndex, 9, "0");
        setPageField(previewIndex, 10, getPageField(previewIndex, 5));
        // Redrawn from the new file and its rewritten name.
        showPage(previewIndex);
    }

    /** The rotations the rotate button's tap steps through, to pick one. */
    @Override
    public void onRotateChoice() {
        final int[] degrees = {90, 180, 270};
        new android.app.AlertDialog.Builder(mActivity).setItems(new String[] {"90\u00b0", "180\u00b0", "270\u00b0"},
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        // Choices 0, 1, 2 add 90, 180 or 270 to the current rotation.
                        rotate(degrees[which]);
                    }
                }).show();
    }

    /** The page modes the page-mode button's tap cycles through, to pick one; Auto behind the same licence gate as the tap. */
    @Override
    public void onPageModeChoice() {
        final PageModeType[] modes = PageModeType.values();
        String[] names = new String[modes.length];
        for (int i = 0; i < modes.length; i++) names[i] = modes[i].name();
        new android.app.AlertDialog.Builder(mActivity).setItems(names, new android.content.DialogInterface.OnClickListener() {
            public void onClick(android.content.DialogInterface dialog, int which) {
                // Auto is not set directly: from Right, cyclePageMode takes the same step the tap
                // takes.
                if (modes[which] != PageModeType.Auto) {
                    mOverlay.setPageMode(modes[which]);
                } else {
                    mOverlay.setPageMode(PageModeType.Right);
                    mOverlay.cyclePageMode();
                }
            }
        }).show();
    }

    @Override
    public void onPreviewShowInfo(int nAction, boolean forceCreate) {
    }

    @Override
    public void onHelpSettings() {
        // Help, sound settings and diagnostics are all handled outside this view.
        mActivity.showHelpSettings_MT();
    }

    @Override
    public void onSpeakerSettings() {
        mActivity.startActivity(new android.content.Intent(android.provider.Settings.ACTION_SOUND_SETTINGS));
    }

    @Override
    public void onSupport(String pdfFileName) {
        mActivity.doDiagnostics_MT("");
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

    /** A pen width in the overlay's pixels, the widths it draws strokes and arrows with. */
    private static int penPixels(PenWidthType width) {
        // THIN and THICK map to their own widths; any other value gets the middle width.
        return width == PenWidthType.THIN ? PreviewOverlay.penWidthThin : width == PenWidthType.THICK ? PreviewOverlay.penWidthThick : PreviewOverlay.penWidthMid;
    }

    @Override
    /**
     * Draws the annotations made on the page shown (view coordinates, the page drawn at left, top
     * in width x height) into the page's picture.
     */
    public void applyAnnotations(int previewIndex, int left, int top, int width, int height, ArrayList<TextBox> texts, ArrayList<DrawArrow> arrows, ArrayList<PenStroke> strokes, Bitmap image, int imageLeft, int imageTop, int imageWidth, int imageHeight, int previewWidth, int previewHeight, ColorModeType previewColorMode, float gammaParam, int selection) {
        // A width of 0 or less returns, so the scale below never divides by zero.
        if (previewIndex < 0 || previewIndex >= mPages.size() || width <= 0) return;
        Bitmap page = BitmapFactory.decodeFile(mPages.get(previewIndex));
        if (page == null) return;
        // A mutable copy is needed because a decoded bitmap cannot be drawn into; the original is
        // recycled right after.
        Bitmap annotated = page.copy(Bitmap.Config.ARGB_8888, true);
        page.recycle();
        Matrix turn = new Matrix(); // the annotations lie on the page as shown, turned
        // turn maps picture pixels to the page as shown, mapRect gives the shown bounds, and the
        // translate moves them to 0,0; for example a 90 turn of 3000 x 4000 spans x -4000..0 and
        // is shifted by 4000.
        turn.postRotate(Integer.parseInt(getPageField(previewIndex, 6), 16));
        RectF shown = new RectF(0, 0, annotated.getWidth(), annotated.getHeight());
        turn.mapRect(shown);
        turn.postTranslate(-shown.left, -shown.top);
        Matrix back = new Matrix();
        // The inverse maps shown coordinates back onto the stored, unturned picture.
        turn.invert(back);
        // Picture pixels per view pixel: shown width over on-screen width; for example 3000 over
        // 750 gives 4.
        float scale = shown.width() / width;
        Canvas canvas = new Canvas(annotated);
        // Canvas transforms apply to drawn points in reverse order: minus left and top, times
        // scale, then back through the turn onto the picture.
        canvas.concat(back);
        canvas.scale(scale, scale);
        canvas.translate(-left, -top);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (PenStroke stroke : strokes) {
            paint.setColor(stroke.strokeColor);
            // Widths are in overlay pixels and are scaled with everything else by the canvas.
            paint.setStrokeWidth(penPixels(stroke.widthType));
            // Consecutive points are joined by segments with round caps; a one-point stroke draws
            // nothing.
            for (int i = 1; i < stroke.points.size(); i++)
                canvas.drawLine(stroke.points.get(i - 1).x, stroke.points.get(i - 1).y, stroke.points.get(i).x, stroke.points.get(i).y, paint);
        }
        for (DrawArrow arrow : arrows) {
            paint.setColor(arrow.lineColor);
            paint.setStrokeWidth(penPixels(arrow.penWidthType));
            canvas.save();
            // The shaft spans the arrow's width through its centre, and two head lines run from
            // the tip back a quarter width and out half the height, all rotated about the centre.
            canvas.rotate(arrow.rotation, arrow.centerX, arrow.centerY);
            canvas.drawLine(arrow.centerX - arrow.width / 2, arrow.centerY, arrow.centerX + arrow.width / 2, arrow.centerY, paint);
            canvas.drawLine(arrow.centerX + arrow.width / 2, arrow.centerY, arrow.centerX + arrow.width / 4, arrow.centerY - arrow.height / 2, paint);
            canvas.drawLine(arrow.centerX + arrow.width / 2, arrow.centerY, arrow.centerX + arrow.width / 4, arrow.centerY + arrow.height / 2, paint);
            canvas.restore();
        }
        // Text is filled, not stroked.
        paint.setStyle(Paint.Style.FILL);
        for (TextBox text : texts) {
            if (text.text == null) continue;
            paint.setColor(text.color);
            paint.setTextSize(TextBox.scaleByOneAndHalf(text.originX)); // as the overlay draws it
            // The box's bottom edge is used as the text baseline.
            canvas.drawText(text.text, text.bounds.left, text.bounds.bottom, paint);
        }
        // The image is stretched to its placed rectangle; with none placed nothing is drawn.
        if (image != null && imageWidth > 0)
            canvas.drawBitmap(image, null, new RectF(imageLeft, imageTop, imageLeft + imageWidth, imageTop + imageHeight), null);
        // The annotated pixels overwrite the picture, the record is unchanged, and the page is
        // then redrawn.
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
        // The grid rectangle becomes page-relative by subtracting the page's left and top; comma
        // is the cell separator in both string and char form.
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
        // The selection's outer rectangle becomes page-relative in the same way as the grid.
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
        // Nothing to do unless a strip is open; the strip is removed both on save and on cancel.
        if (mRearrangeView == null) return;
        removeView(mRearrangeView);
        mRearrangeView = null;
        if (!save) return;
        // a page taken carries its record in its name (after ".raw"): the name a picture comes to takes its record
        java.util.List<DragDropItem> items = mRearrangeAdapter.getItems();
        String[] pictures = new String[items.size()];
        // Paths are snapshotted in the new order before any rename changes the items.
        for (int i = 0; i < pictures.length; i++) pictures[i] = items.get(i).getPath();
        for (int i = 0; i < items.size(); i++) {
            DragDropItem to = items.get(i); // its name gets the picture now at place to.getId() - 1
            // For example swapping A and B gives B A: B's file keeps its stem but takes A's record
            // and A's file takes B's, so stems stay in name order while records follow the pages.
            String name = to.getPath(), picture = pictures[to.getId() - 1];
            // A picture from Content has no ".raw" record and is left to ReorderFilesAsync.
            if (!name.contains(".raw") || !picture.contains(".raw")) continue;
            File renamed = new File(name.substring(0, name.lastIndexOf(".raw")) + picture.substring(picture.lastIndexOf(".raw")));
            // A failed rename leaves that item and mPages as they were.
            if (!new File(name).renameTo(renamed)) continue;
            items.set(i, new DragDropItem(null, renamed.getPath(), to.getPathThumb(), renamed.getName(), to.getId()));
            // The renamed file's list entry is replaced in place, keeping its position in the
            // group.
            mPages.set(mPages.indexOf(name), renamed.getPath());
        }
        // Runs after every rename above, on the adapter's final order.
        new ReorderFilesAsync(mRearrangeAdapter, mActivity.mProgressBar, mActivity).execute();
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

    /**
     * White balance by tap: the colour tapped on the page shown becomes white (each channel scaled
     * by 255 over its value), and the page is saved so. The overlay hands the page index, its width
     * and height, the page bitmap and the colour.
     */
    @Override
    public void onPageColorPicked(int previewIndex, int x, int y, Bitmap bitmap, int color) {
        if (previewIndex < 0 || previewIndex >= mPages.size()) return;
        Bitmap page = BitmapFactory.decodeFile(mPages.get(previewIndex));
        if (page == null) return;
        ColorMatrix cm = new ColorMatrix();
        // Each channel is scaled by 255 over the picked value, with at least 1 in the divisor; for
        // example (200, 220, 250) gives 1.275, 1.159 and 1.02, so the picked colour becomes white
        // and lighter values clip at 255.
        cm.setScale(255f / Math.max(1, Color.red(color)), 255f / Math.max(1, Color.green(color)), 255f / Math.max(1, Color.blue(color)), 1);
        Bitmap balanced = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        new Canvas(balanced).drawBitmap(page, 0, 0, paint);
        page.recycle();
        // The balanced pixels overwrite the picture and the page is redrawn from the file.
        writePage(previewIndex, balanced);
        balanced.recycle();
        showPage(previewIndex);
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
        int page = mReviewShowing ? mShownPage : mPages.size() - 1; // on the camera screen: the last page taken
        if (page < 0) return;
        // Rotation adds modulo 360; for example 270 + 180 gives 90, stored as upper-case hex 5A.
        int rotation = (Integer.parseInt(getPageField(page, 6), 16) + degrees) % 360;
        setPageField(page, 6, Integer.toHexString(rotation).toUpperCase(Locale.US));
        // Off the review, the turned page is made the thumbnail's source so the toolbar shows the
        // new turn.
        if (mReviewShowing) showPage(page);
        else {
            mLastPicturePath = mPages.get(page);
            showPreviewThumbnail();
        }
    }

    @Override
    public void selectCell(int cell, boolean on) {
    }

    /**
     * A touch in the OCR grid (on: it took one of the grid's lines): the grid's commands, the
     * columns or rows to split it into evenly and, for a line, its removal.
     */
    @Override
    public void setEnhanceEnabled(boolean on) {
        final int most = 8;
        // 8 column choices, 8 row choices, and a 17th only when a line was touched.
        String[] items = new String[most * 2 + (on ? 1 : 0)];
        for (int n = 1; n <= most; n++) {
            items[n - 1] = String.format(MainActivity.getString("grid_columns"), n);
            items[most + n - 1] = String.format(MainActivity.getString("grid_rows"), n);
        }
        if (on) items[most * 2] = MainActivity.getString("grid_remove_line");
        new android.app.AlertDialog.Builder(mActivity).setTitle(MainActivity.getString("grid_title"))
                .setIcon(new android.graphics.drawable.BitmapDrawable(getResources(), mOverlay.getAdjustColumnImage()))
                .setItems(items, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                // Index 0–7 splits into 1–8 columns and 8–15 into 1–8 rows, for example 10 gives 3
                // rows; the last item calls toggleSelect2Cell.
                if (which < most) mOverlay.splitSelect2Column(which + 1);
                else if (which < most * 2) mOverlay.changeSelect2Row(which - most + 1);
                else mOverlay.toggleSelect2Cell();
            }
        }).show();
    }

    @Override
    public void showArrowOptions(int x, int y, int size) {
    }

    /**
     * A second tap on the grey or colour-text icon, or the colour row's check: the mode's strength
     * on a slider, which the overlay's seekBarListener follows, rendering the page shown anew.
     */
    @Override
    public void showColorModeOptions(int value, ColorModeType mode) {
        android.widget.SeekBar strength = new android.widget.SeekBar(mActivity);
        strength.setMax(100);
        // The slider runs 0..100 and starts at the enhance fraction times 100, so 0.35 shows 35.
        strength.setProgress(Math.round(ScanState.getEnhanceFraction() * 100));
        mOverlay.setSeekListener(strength);
        new android.app.AlertDialog.Builder(mActivity).setTitle(MainActivity.getString("strength")).setView(strength).show();
    }

    @Override
    public void showFontSize(int size) {
    }

    /** The page back in its own colours. */
    @Override
    public void showOriginal(int previewIndex, int pages, int renderingId) {
        // Colour mode with zero gamma and selection, stored in the name like any other mode
        // change.
        onPreviewSetColorMode(previewIndex, pages, renderingId, ColorModeType.Color, 0, 0);
    }

    /**
     * The crop tap (the overlay's requestCapture, its corner handles reset): the overlay is drawn
     * anew, which lays the handles out on the corners of the page shown.
     */
    @Override
    public void startCapture() {
        // Only a redraw is requested; the overlay lays out its own handles.
        invalidateOverlay();
    }

    @Override
    public void toggleFlash() {
    }

    /** The rearrange cancelled (the overlay's close cell): the strip goes, the order stays. */
    @Override
    public void updatePreviewSize(int previewIndex, int width, int height, boolean force) {
        // Passes save false, so the strip goes and no file is renamed.
        finishPage(previewIndex, width, height, false);
    }
}
