/*
 * Loads an image from a content URI on a background thread and prepares it as a signature or
 * annotation image before showing it on the UI thread. A non-colour image is converted in memory
 * to grayscale or black-and-white with Leptonica. A colour image instead goes through a native
 * edge-enhancement pass, is written as a PNG under outputDir, and its path is stored as the
 * signature path. The bitmap and errorMessage fields carry the result from doInBackground to
 * onPostExecute, which hands the bitmap to the annotation view or the preview overlay, or shows
 * the error.
 */
package com.brivetia.skanapp;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.googlecode.leptonica.android.AdaptiveMap;
import com.googlecode.leptonica.android.Binarize;
import com.googlecode.leptonica.android.Convert;
import com.googlecode.leptonica.android.Edge;
import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.leptonica.android.Scale;
import com.googlecode.leptonica.android.WriteFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AddImageTask extends AsyncTask<Void, Integer, Boolean> {
    private final static String TAG = "AddImageAsync";
    private ContentResolver contentResolver;
    private ProgressBar progressBar = null;
    private CloudTransfer cloudTransfer = null;
    private String outputDir = null;
    private String saveDir = null;
    private String fileName = null;
    /**
     * Set only on failure paths, and shown by onPostExecute only when the task returns false; a
     * failure that leaves it null shows nothing.
     */
    private String errorMessage = null;
    private MainActivity activity = null;
    private boolean flag = false;
    private boolean indeterminate = true;
    private Uri uri = null;
    private long sourceSize = 0;
    private boolean color = true;
    private boolean showInPreview = false;
    /**
     * Holds the decoded image; each successful conversion replaces it, and onPostExecute passes
     * whatever it holds at the end to the view.
     */
    private Bitmap bitmap = null;
    private ColorModeType colorMode = ColorModeType.Color;

    public AddImageTask(ContentResolver contentResolver,
    Uri uri,
    long sourceSize,
    String outputDir,
    String fileName,
    boolean flag,
    boolean isColor,
    boolean showInPreview,
    ColorModeType colorMode,
    ProgressBar progressBar,
    CloudTransfer cloudTransfer,
    MainActivity activity) {

        this.contentResolver = contentResolver;
        this.uri = uri;
        this.sourceSize = sourceSize;
        this.outputDir = outputDir;
        this.saveDir = String.format("%s%s", MainActivity.appDataDir, File.separator);
        this.fileName = fileName;
        this.flag = flag;
        this.color = isColor;
        this.showInPreview = showInPreview;
        // When isColor is true the passed colorMode is ignored and forced to Color, so the
        // grayscale and black-and-white branches can only run for non-colour images.
        this.colorMode = this.color ? ColorModeType.Color : colorMode;
        this.progressBar = progressBar;
        // The bar starts indeterminate; onProgressUpdate switches it to determinate on the first
        // progress value.
        this.indeterminate = true;
        if (this.progressBar != null) {
            this.progressBar.setIndeterminate(this.indeterminate);
        }
        this.cloudTransfer = cloudTransfer;
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        InputStream inputStream = null;

        try {
            inputStream = (InputStream) this.contentResolver.openInputStream(this.uri);
            this.bitmap = BitmapFactory.decodeStream(inputStream);

            // A non-colour image whose colorMode is Color matches neither branch and is returned
            // unchanged with success.
            if (!this.color) {
                if (this.colorMode == ColorModeType.GrayScale) {
                    convertToGrayscale();
                }
                else if (this.colorMode == ColorModeType.BW) {
                    convertToBlackAndWhite();
                }
            }

            if (this.color) {
                // Edge options are passed to the native call as bit flags.
                int lines = 0;
                if (MainActivity.signatureEdgeOption) {
                    lines |= 0x0001;
                }
                if (MainActivity.signatureEdgeOptionExtra) {
                    lines |= 0x0002;
                }

                Pix srcPix = ReadFile.readBitmap32(this.bitmap);
                Pix mPix = Edge.pixEnhanceX(srcPix, 1.0f, ColorModeType.RemoveBackground.getValue(), lines, 1.0f);
                // pixEnhanceX returns a separate Pix, so the source can be released straight away
                // whether or not enhancement succeeded.
                srcPix.recycle();
                if (mPix != null) {
                    // The path is outputDir, a separator, the name without its last extension,
                    // then ".png"; for example "scan.jpg" becomes "<outputDir>/scan.png".
                    String outputFileName1 = String.format("%s%s%s%s", this.outputDir, File.separator, AddImageTask.stripExtension(this.fileName), ".png");
                    File file1 = new File(outputFileName1);
                    // An existing file is never overwritten: the enhanced Pix is discarded, the
                    // bitmap stays the decoded original, and the signature path is left as it was.
                    if (!file1.exists()) {
                        boolean result = WriteFile.writeImpliedFormat(mPix, file1);
                        mPix.recycle();
                        if (!result) {
                            this.errorMessage = MainActivity.getResString("error_file_save");
                            return false;
                        }
                        else {
                            // The old bitmap is freed before being replaced by the PNG read back
                            // from disk, so the preview shows exactly what was written.
                            this.bitmap.recycle();
                            this.bitmap = BitmapFactory.decodeFile(outputFileName1);

                            // The saved path is kept in the shared static and also persisted under
                            // "PathSignature" so it survives a restart.
                            MainActivity.signaturePath = outputFileName1;
                            this.activity.savePreference("PathSignature", MainActivity.signaturePath);
                        }
                    }
                    else {
                        mPix.recycle();
                    }
                }
                else {
                    // A null result returns false without setting errorMessage, so the user sees
                    // no message.
                    return false;
                }
            }

            return true;
        }
        catch (IOException e1) {
            this.errorMessage = e1.getMessage();
            return false;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            // A failure while closing overwrites errorMessage but does not change the returned
            // value.
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch(IOException e2) {
                    this.errorMessage = e2.getMessage();
                }
            }
        }
    }

    private boolean saveBitmapAsPng(Bitmap bitmap, File file) {
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(file);
        }
        catch (FileNotFoundException e) {
            Log.e(TAG, String.format("doSaveSignature. Ex:%s", e.getMessage()));
            return false;
        }
        catch (Exception e1) {
            Log.e(TAG, String.format("doSaveSignature. Ex:%s", e1.getMessage()));
            return false;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        boolean compressResult = bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        if (!compressResult) {
            AppSettings.writeLog(String.format("doSaveSignature. Failed to save as JPEG %s", file.getAbsolutePath()), true);
            return false;
        }

        try {
            baos.flush();
        }
        catch (IOException e1) {
        }

        byte[] buffer = baos.toByteArray();

        try {
            fos.write(buffer);
        }
        catch (IOException e1) {
        }

        try {
            fos.flush();
        }
        catch (IOException e1) {
        }

        try {
            baos.close();
        }
        catch (IOException e1) {
        }

        try {
            fos.close();
        }
        catch (IOException e1) {
        }

        return true;
    }

    /**
     * Cuts at the last dot only: "a.b.jpg" gives "a.b", a name without a dot is returned
     * unchanged, and ".hidden" gives an empty string. A null name throws NullPointerException.
     */
    public static String stripExtension(String fileName) {
        int pos = fileName.lastIndexOf('.');
        if (pos == -1) {
            return fileName;
        }

        return fileName.substring(0, pos);
    }

    /**
     * Reads the bitmap into a Pix, copies it at scale 1.0, reduces it to 8 bits per pixel and
     * writes it back into the bitmap field. Each intermediate Pix is released as soon as the next
     * one exists. Any exception is logged and swallowed, so doInBackground carries on with the
     * current bitmap.
     */
    private void convertToGrayscale() {
        try {
            Pix pix1 = ReadFile.readBitmap(this.bitmap);

            Pix pix2 = Scale.scaleWithoutSharpening(pix1, 1.0f);
            pix1.recycle();

            Pix pix3 = Convert.convertTo8(pix2);
            pix2.recycle();

            this.bitmap = WriteFile.writeBitmap(pix3);
            pix3.recycle();
        }
        catch (Exception e) {
            AppSettings.writeLog(String.format("%s convert2Grayscale Ex:%s", AddImageTask.TAG, e.getMessage()), true);
        }
    }

    /**
     * Runs the same 8-bit conversion, then background normalisation, contrast normalisation and
     * tiled Sauvola binarisation. The bitmap is replaced only when binarisation returns a Pix;
     * exceptions are logged and swallowed.
     */
    private void convertToBlackAndWhite() {
        try {
            Pix pix1 = ReadFile.readBitmap(this.bitmap);

            Pix pix2 = Scale.scaleWithoutSharpening(pix1, 1.0f);
            pix1.recycle();

            Pix pix3 = Convert.convertTo8(pix2);
            pix2.recycle();

            Pix pix4 = AdaptiveMap.backgroundNormMorph(pix3);
            pix3.recycle();

            Pix pix5 = AdaptiveMap.pixContrastNorm(pix4, 10, 15, 80, 2, 1);

            // If contrast normalisation yields null, the background-normalised image is binarised
            // instead.
            Pix pix6 = Binarize.sauvolaBinarizeTiled(pix5 == null ? pix4 : pix5);
            if (pix6 != null) {
                this.bitmap.recycle();
                this.bitmap = WriteFile.writeBitmap(pix6);
                pix6.recycle();
            }

            pix5.recycle();
            pix4.recycle();
        }
        catch (Exception e) {
            AppSettings.writeLog(String.format("%s convert2BW Ex:%s", AddImageTask.TAG, e.getMessage()), true);
        }
    }

    /**
     * Runs on the UI thread; only the first element of progress is used.
     */
    protected void onProgressUpdate(Integer... progress) {
        if (this.progressBar != null) {
            if (this.indeterminate) {
                this.indeterminate = false;
                this.progressBar.setIndeterminate(this.indeterminate);
            }

            this.progressBar.setProgress(progress[0]);
        }
    }

    @Override
	protected void onPreExecute() {
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On success the image goes to the annotation view inside the camera preview when
     * showInPreview is set, otherwise to the preview overlay. The colour flag goes along so the
     * view knows which kind of image it gets. Any exception here is shown as a plain message
     * rather than crashing the UI thread.
     */
    @Override
	protected void onPostExecute(final Boolean success) {
        try {
            if (this.progressBar != null) {
                this.progressBar.setProgress(0);
                this.progressBar.setVisibility(View.GONE);
            }

            if (success) {
                if (this.showInPreview) {
                    FrameLayout frameLayout = (FrameLayout) this.activity.findViewById(R.id.camera_preview);
                    View annotationLayout = frameLayout.findViewById(MainActivity.annotationLayoutId);
                    // If the annotation layout or its view cannot be found, the image is silently
                    // not shown.
                    if (annotationLayout != null) {
                        annotationLayout.setVisibility(View.VISIBLE);
                        View view = annotationLayout.findViewById(MainActivity.annotationViewId);
                        if (view != null) {
                            AnnotationView annotationView = (AnnotationView) view;
                            annotationView.setSignImage(this.bitmap, this.color);
                        }
                    }
                }
                else if (this.activity.previewOverlay != null) {
                    this.activity.previewOverlay.setSignImage(this.bitmap, this.color);
                }
            }
            else if (this.errorMessage != null) {
                // The error is placed below the toolbar, using the overlay's toolbar height as the
                // offset.
                this.activity.showMessageBelowToolbar(this.errorMessage, this.activity.previewOverlay.getToolbarHeight());
            }
        }
        catch (Exception e) {
            this.activity.showMessage(e.getMessage());
        }
    }
}
