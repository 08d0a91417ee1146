package com.brivetia.skanapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.FileObserver;
import android.util.Log;
import com.googlecode.leptonica.android.AdaptiveMap;
import com.googlecode.leptonica.android.Binarize;
import com.googlecode.leptonica.android.Convert;
import com.googlecode.leptonica.android.Enhance;
import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.leptonica.android.Skew;
import com.googlecode.leptonica.android.WriteFile;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppSettings extends FileObserver {

    public final static String CONTENT_DIR = "SkanApp/Content";
    public final static String PDF_DIR = "SkanApp/PDF";
    public final static String CONFIG_DIR = "SkanApp/Config";


    /**
     * The timestamp is taken once at class load, so each process run logs under its own tag.
     */
    private static String logTag = "CloudTransferObserver_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    private String baseDir;
    public final int maxRetries2;
    /**
     * This is shared by every instance and read when enhancing a page.
     */
    public static PageCounts configStore = new PageCounts();
    /**
     * volatile makes writes from one thread visible to readers on others.
     */
    public static volatile double progress = 0;


    private static final Object lock2 = new Object();
    private boolean makePictureInternal(
            String fileName
            , int zoom, int zoomW, int zoomH
            , int rawWidth, int rawHeight
            , boolean doFlip
            , int orient
            , int rotation
            , int left, int width
            , int top, int height
            , boolean hasPageCrop
            , boolean hasPageCrop_OT
            , int rotateX
            , int rotateY
            , float[] points_OT
            , boolean shouldAutoDeskewFinal
            , int lenghtW_OT,int lengthH_OT
            , PageSingleLeftRightBoth pageSingle
            , boolean doPerspectiveCallBeforeRotate
            , boolean cropOnly
            , String outputFileNamePrefix
            , StringBuilder outFileName
    ) {
        // lock2 is static, so at most one page is processed at a time across all instances.
        synchronized (lock2) {
            int leftPictureEdge = 0;
            int bottomPictureEdge = 0;

            try {
                File pcFile = MainActivity.getPageFile(1, outputFileNamePrefix);

                // The path is appended before any work, so the caller receives it even when this
                // method returns false.
                outFileName.append(pcFile.getAbsolutePath());
                File bmpRawFile = new File(fileName);
                Bitmap bmpRaw = null;
                long curPos;
                int offset;
                byte[] buf;
                long remainLen = bmpRawFile.length();
                long length = bmpRawFile.length();
                if ( length == 0)
                {
                    addDebugLog(String.format("doMakePictureInternal. Empty raw file:%s", fileName),true);
                    return false;
                }
                int size =(int) length;
                buf = new byte[size];
                curPos = 0;
                try {
                    FileInputStream fi = new FileInputStream(bmpRawFile);
                    // Reads until every byte is in buf or the stream ends. A short file returns
                    // false just below.
                    while ( remainLen> 0 && ( offset = fi.read(buf,(int) curPos , (int) remainLen))>=0) {
                        curPos += offset;
                        remainLen-=offset;
                    }
                    if (remainLen>0)
                        return false;

                    fi.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    addDebugLog(String.format("doMakePictureInternal %s %s", ex.getMessage(), fileName),true);
                    return false;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inScaled off keeps the decoded size equal to the image's own pixels, so the
                // scale factors below stay valid.
                options.inScaled = false;
                options.inMutable = true;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // decodeByteArray returns null for undecodable data. The dereference below then
                // throws, and the outer handler returns false.
                bmpRaw = BitmapFactory.decodeByteArray(buf, 0, buf.length, options);
                if (doFlip)
                    bmpRaw = rotateBitmap(bmpRaw, 180);

                // These are screen-to-bitmap factors per axis. For example, a 4000x3000 bitmap
                // shown as 1000x800 gives 4.0 and 3.75.
                float bmpRawToScreenW = (float) (bmpRaw.getWidth() / (double) rawWidth);
                float bmpRawToScreenH = (float) (bmpRaw.getHeight() / (double) rawHeight);
                float bmpRawToScreenWMin = Math.min(bmpRawToScreenW, bmpRawToScreenH);

                int wOnScreen = (int) ((rawWidth + 0) * bmpRawToScreenWMin);
                int hOnScreen = (int) ((0 + rawHeight) * bmpRawToScreenWMin);

                if (wOnScreen < bmpRaw.getWidth()) {
                    leftPictureEdge = (bmpRaw.getWidth() - wOnScreen) / 2;
                }
                if (hOnScreen < bmpRaw.getHeight()) {
                    bottomPictureEdge = (bmpRaw.getHeight() - hOnScreen) / 2;
                }


                int pcLeft = 0;
                int pcTop = 0;
                int pcWidth;
                int pcHeight;
                // the four corner points are only used when both page crop flags are set
                boolean hasPerspectivePoints = hasPageCrop && hasPageCrop_OT && points_OT != null && points_OT.length>=8;
                if (hasPerspectivePoints) {
                    // With perspective points the whole raw frame is kept, since this equals the
                    // bitmap size up to truncation.
                    pcWidth = (int) (rawWidth * bmpRawToScreenW);
                    pcHeight = (int) (rawHeight * bmpRawToScreenH);
                } else {
                    pcLeft = (int) (left * bmpRawToScreenW);
                    pcWidth = (int) (width * bmpRawToScreenW);
                    pcTop = (int) (top * bmpRawToScreenH);
                    pcHeight = (int) (height * bmpRawToScreenH);
                }

                // Clamping order: origin is made non-negative, size is raised to at least 50, then
                // trimmed to the bitmap edge. Near an edge the 50 minimum can be lost, e.g. width
                // 4000 with pcLeft 3980 leaves 20.
                if (pcLeft < 0)
                    pcLeft = 0;
                if (pcTop < 0)
                    pcTop = 0;
                if (pcWidth < 50)
                    pcWidth = 50;
                if (pcHeight < 50)
                    pcHeight = 50;
                if (pcLeft + pcWidth > bmpRaw.getWidth())
                    pcWidth = bmpRaw.getWidth() - pcLeft;
                if (pcTop + pcHeight > bmpRaw.getHeight())
                    pcHeight = bmpRaw.getHeight() - pcTop;

                if ( pcWidth> bmpRaw.getWidth() || pcHeight > bmpRaw.getHeight())
                {
                    addDebugLog("doMakePictureInternal Error - width and height switched!!!",true);
                    pcWidth = bmpRaw.getWidth() ;
                    pcHeight = bmpRaw.getHeight();
                }

                Bitmap bmpFinal = null;

                Matrix m2 = new Matrix();
                m2.postRotate(rotation);
                int pseudoOritation = 0;
                // Maps -90 to 270 and 450 to 90. Angles that are not quarter turns keep
                // pseudoOritation at 0.
                int normalizedRotation = (rotation+360)%360;
                if ( normalizedRotation==0)
                    pseudoOritation = 0;
                else if (normalizedRotation==90)
                    pseudoOritation = 1;
                else if (normalizedRotation==180)
                    pseudoOritation = 2;
                else if (normalizedRotation==270)
                    pseudoOritation = 3;

                Exception error = null;
                // An exception here, such as a crop rectangle outside the source, is logged and
                // returns false.
                try {
                    bmpFinal = Bitmap.createBitmap(bmpRaw, pcLeft, pcTop, pcWidth, pcHeight, m2, true);
                }
                catch (Exception ex)
                {
                    error = ex;
                }

                if (error!= null)
                {
                    addDebugLog(String.format("doMakePictureInternal %s %s",error.getMessage(), fileName), true);
                    return false;
                }


                if (!cropOnly)
                {
                    if (bmpFinal == null) {
                        Log.e(logTag, "bmpFinal null");
                        return false;
                    }
                    if ( !hasPerspectivePoints)
                {
                    // retried only when an attempt throws; the first completed pass ends the loop
                    int deskewloop = 10;
                    // The condition runs at most 10 passes, with deskewloop going 9..0. An
                    // exception on the last pass returns false, and earlier ones retry. The loop
                    // is never entered when shouldAutoDeskewFinal is false.
                    while(shouldAutoDeskewFinal && --deskewloop >= 0 ) {

                    Pix pixs = null, pix0 = null, pix1 = null, pix2 = null, pix3 = null;
                    try {
                        pixs = ReadFile.readBitmap(bmpFinal);
                        pix0 = AdaptiveMap.backgroundNormMorph(pixs);
                        pix1 = Convert.convertTo8(pix0);
                        pix2 = AdaptiveMap.pixContrastNorm(pix1, 10, 15, 80, 2, 1);
                        pix3 = Binarize.sauvolaBinarizeTiled(pix2);
                        float skewAngle = Skew.findSkew(pix3) ;

                        // release the intermediate images before drawing
                        if (pix3 != null) {
                            pix3.recycle();
                            pix3 = null;
                        }
                        if (pix2 != null) {
                            pix2.recycle();
                            pix2 = null;
                        }
                        if (pix1 != null) {
                            pix1.recycle();
                            pix1 = null;
                        }
                        if (pix0 != null) {
                            pix0.recycle();
                            pix0 = null;
                        }
                        if (pixs != null) {
                            pixs.recycle();
                            pixs = null;
                        }

                        // Skew of 0.5 degrees or less, or 20 or more, leaves the crop as cut.
                        if (shouldAutoDeskewFinal && Math.abs(skewAngle) > .5 && Math.abs(skewAngle)<20 ) {

                            m2.reset();

                            int centerX = pcWidth / 2 + pcLeft;
                            float deskewAngle;
                            // Skew is added only for exact quarter turns. Any other rotation is
                            // applied alone.
                            switch (rotation) {
                                case 0:
                                case 90:
                                case 180:
                                case 270:
                                    deskewAngle = rotation + skewAngle;
                                    break;
                                default:
                                    deskewAngle = rotation;
                                    break;
                            }
                            int centerY = pcTop + pcHeight / 2;

                            Matrix matrix = new Matrix();
                            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
                            Canvas canvas = null;
                            matrix.reset();
                            // rotate the raw bitmap around the crop center, then move it into the crop
                            matrix.postTranslate(-centerX, -centerY);
                            matrix.postRotate(deskewAngle);
                            // Quarter turns of 90 or 270 swap the output's width and height. For
                            // example, a 1200x1600 crop at 90 degrees gives a 1600x1200 bitmap, so
                            // its center is (800,600).
                            switch (pseudoOritation) {
                                case 0:
                                case 2:
                                    matrix.postTranslate(pcWidth / 2, pcHeight / 2);
                                    break;
                                case 1:
                                case 3:
                                    matrix.postTranslate(pcHeight / 2, pcWidth / 2);
                                    break;
                                default:
                                    break;
                            }
                            canvas = new Canvas(bmpFinal);
                            // The fill makes areas uncovered by the rotated frame white. The full
                            // raw frame is drawn, not the crop, so content just outside the crop
                            // fills the corners where it exists.
                            canvas.drawColor(Color.WHITE);
                            canvas.drawBitmap(bmpRaw, matrix, paint);
                        }
                        break;
                    }
                    catch (Exception ex)
                    {
                        addDebugLog(String.format("doMakePictureInternal Ex: %s %s",ex.getMessage(), fileName), true);
                        if ( deskewloop<=0)
                            return false;
                    }
                    finally {
                        if (pix3!=null)
                            pix3.recycle();
                        if (pix2!=null)
                            pix2.recycle();
                        if (pix1!=null)
                            pix1.recycle();
                        if (pix0!=null)
                            pix0.recycle();
                        if (pixs!=null)
                            pixs.recycle();
                    }
                }
                }
                else {
                    int i;
                    // Scales the corner points from screen to bitmap pixels in the caller's own
                    // array, which is then inset below as well; passing the same array again
                    // applies both steps twice. Pairs are x,y, and the order matches corners_dst:
                    // top-left, top-right, bottom-left, bottom-right.
                    for ( i=0;i< points_OT.length;i+=2)
                    {
                        points_OT[i]*=bmpRawToScreenW;
                        points_OT[i+1]*=bmpRawToScreenH;
                    }

                    // Moves every corner inward by lenghtW_OT horizontally and lengthH_OT
                    // vertically. For example, top-left (100,200) with 10 and 20 becomes
                    // (110,220), and top-right (900,200) becomes (890,220).
                    points_OT[0]+=lenghtW_OT;
                    points_OT[1]+=lengthH_OT;
                    points_OT[2]-=lenghtW_OT;
                    points_OT[3]+=lengthH_OT;
                    points_OT[4]+=lenghtW_OT;
                    points_OT[5]-=lengthH_OT;
                    points_OT[6]-=lenghtW_OT;
                    points_OT[7]-=lengthH_OT;

                    // Takes the longer of the top and bottom edges as the width, and the longer of
                    // the left and right edges as the height.
                    float width1 = Math.max( Math.abs(points_OT[0]-points_OT[2]), Math.abs(points_OT[4]-points_OT[6]));
                    float height1 = Math.max( Math.abs(points_OT[1]-points_OT[5]), Math.abs(points_OT[3]-points_OT[7]));

                    // Stretches the width to allow for tilt, but only for tilts under 30 degrees.
                    // For example, rotateY 20 gives cos 0.9397, so a width of 900 becomes about
                    // 957.7. The height is handled the same way with rotateX.
                    if (rotateY!=0)
                    {
                        if (Math.abs(rotateY)<30){
                            double rotateYRad = Math.toRadians(rotateY);
                            double cos = Math.cos(rotateYRad);
                            if (Math.abs(cos)>0)
                                width1 = (float) (width1/Math.abs(cos));
                        }
                    }

                    if (rotateX!=0)
                    {
                        if (Math.abs(rotateX)<30) {
                            double rotateXRad = Math.toRadians(rotateX);
                            double cos = Math.cos(rotateXRad);
                            if (Math.abs(cos)>0)
                                height1 = (float) (height1/Math.abs(cos));
                        }
                    }

                    // The warped page is never larger than the raw bitmap.
                    if(width1>bmpRaw.getWidth())
                        width1 = bmpRaw.getWidth();
                    if(height1>bmpRaw.getHeight())
                        height1 = bmpRaw.getHeight();
                    float[] corners_dst = new float[] { 0f, 0f
                                , width1, 0f
                            , 0f,height1
                        ,width1,height1 };

                    // The truncated size must be at least 1x1. Otherwise the warp is skipped, and
                    // the rotated crop already in bmpFinal is what gets enhanced or saved.
                    if ( (int)width1>0 && (int)height1>0) {
                        Bitmap bmpPerspective = Bitmap.createBitmap((int) width1,(int)height1, Bitmap.Config.ARGB_8888);
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        Matrix matrix = new Matrix();
                        Canvas canvas = new Canvas(bmpPerspective);
                        matrix.setPolyToPoly(points_OT, 0, corners_dst, 0, 4);
                        canvas.drawBitmap(bmpRaw, matrix, paint);
                        bmpFinal.recycle();
                        // When doFlip is set, the raw frame was already turned 180 above, and the
                        // warped page is turned a further 180. For example, rotation 90 gives 270
                        // and rotation 270 gives 450, which is passed on as is.
                        int postRotation = rotation + (doFlip ? 180 : 0);
                        if (postRotation!=0)
                            bmpPerspective = rotateBitmap(bmpPerspective, postRotation);
                        // Takes a mutable copy, then frees the rotated source.
                        bmpFinal = bmpPerspective.copy(bmpPerspective.getConfig(), true);
                        bmpPerspective.recycle();
                                        }
                                        else
                                            Log.e(logTag, String.format("FAILURE!!! pcW:%d pcH:%d", (int) width1, (int) height1));
                }

                            if (MainActivity.isEnhanceEnabled()) {
                                // Only Right selects the right-page counts. Left and Both use the
                                // left set.
                                boolean pageRight = pageSingle == PageSingleLeftRightBoth.Right;
                                int radiusFinal = configStore.getFirstCount(pageRight);
                                int bright2 = configStore.getSecondCount(pageRight);
                                int saturation2 = configStore.getThirdCount(pageRight);
                                Pix pixFinal2 = Enhance.adjustColor(
                                        ReadFile.readBitmap32(bmpFinal), radiusFinal, bright2, saturation2, 0);

                                if (!WriteFile.writeImpliedFormat(pixFinal2, pcFile)) {
                                    addDebugLog(String.format("doMakePictureInternal failed to save file:%s", pcFile.getAbsolutePath()), true);
                                    return false;
                                }
                                if (bmpRaw != null)
                                    bmpRaw.recycle();
                                if (pixFinal2 != null)
                                    pixFinal2.recycle();
                            } else if (!saveJpeg(bmpFinal, pcFile, 100)) {
                                addDebugLog(String.format("saveFile_OT. Failed:%s", pcFile.getAbsolutePath()), true);
                                Log.e(logTag, String.format("saveFile_OT. Failed:%s", pcFile.getAbsolutePath()));
                                return false;
                            }
                            // Nothing is inserted between baseDir and ".thumbnails", so baseDir
                            // must end with a separator. For example, "base/" and "p1.jpg" give
                            // "base/.thumbnails/p1.jpg.thumb".
                            String thumbnailPath = String.format(
                                    "%s%s%s%s%s", baseDir, ".thumbnails"
                                    , File.separator
                                    , pcFile.getName(),  ".thumb");
                            createImageThumbnail(pcFile.getAbsolutePath(),
                                    thumbnailPath,
                                    PreviewOverlay.getPreviewListViewThumbnailWidth());
                }
                else {
                    try {
                        autoCrop (bmpFinal,pageSingle);
                        deleteWithRetry( new File(fileName));
                        deleteWithRetry( pcFile);
                    } catch (Exception ex) {
                        addDebugLog(String.format("doMakePictureInternal %s %s", ex.getMessage(), fileName), true);
                        return false;
                    }
                    // In cropOnly mode this always returns false, even when autoCrop and both
                    // deletes succeed, so the return value cannot tell success from failure here.
                    return false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                addDebugLog(String.format("doMakePictureInternal. Ex:%s", ex.getMessage()), true);
                return false;
            }
        }
        return true;
    }

    /**
     * A plain holder of three public fields, set once by the constructor.
     */
    static class Outcome
    {
        public boolean enabled;
        public String message;
        public boolean retry;
        public Outcome(boolean enabled, String message, boolean retry)
        {
            this.enabled = enabled;
            this.message = message;
            this.retry = retry;
        }
    }


}
