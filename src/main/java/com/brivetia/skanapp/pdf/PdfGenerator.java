/*
 * Turns a list of scanned page images into a PDF through GPDFDocument, one page at a time.
 * generatePdf holds an instance lock, works out the page size in points from a media size list or
 * a custom size in millimetres, and then picks a color mode for each page from the requested mode,
 * a ".cm" file beside the page and an ".enh" marker file. It then either reuses a page image left
 * on disk or rebuilds it with Leptonica Pix operations or an Android Canvas color filter, and
 * registers the page with its fit scale and centering offsets. Progress and failures go to the
 * callback, and the integer it returns tells which step stopped the run. buildColorFilter,
 * saveJpeg and saveScaledPage support the color path.
 */
package com.brivetia.skanapp.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.print.PrintAttributes;
import android.util.Log;

import com.brivetia.skanapp.ICloudTransferCallback;
import com.brivetia.skanapp.AppSettings;
import com.brivetia.skanapp.ColorFilterHelper;
import com.brivetia.skanapp.ColorModeType;
import com.brivetia.skanapp.MainActivity;
import com.brivetia.skanapp.PageDimensions;
import com.googlecode.leptonica.android.AdaptiveMap;
import com.googlecode.leptonica.android.Binarize;
import com.googlecode.leptonica.android.Convert;
import com.googlecode.leptonica.android.Edge;
import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.leptonica.android.Scale;
import com.googlecode.leptonica.android.WriteFile;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PdfGenerator
{
    /**
     * Luminance weights for red, green and blue. They sum to 1.0, so white stays 255 after
     * conversion.
     */
    private static final float RED_WEIGHT = 0.3f;
    private static final float GREEN_WEIGHT = 0.59f;
    private static final float BLUE_WEIGHT = 0.11f;
    /**
     * A 4x5 color matrix in which each of the red, green and blue output rows gets the same
     * weighted sum, and alpha passes through unchanged. For example, pure red 255 becomes about 76
     * in all three channels (0.3 × 255 = 76.5), which turns any pixel gray.
     */
    private static float[] GRAYSCALE_MATRIX =
            {
                    RED_WEIGHT, GREEN_WEIGHT, BLUE_WEIGHT, 0, 0,
                    RED_WEIGHT, GREEN_WEIGHT, BLUE_WEIGHT, 0, 0,
                    RED_WEIGHT, GREEN_WEIGHT, BLUE_WEIGHT, 0, 0,
                    0, 0, 0, 1, 0
            };

    /**
     * generatePdf synchronizes on this object, so two conversions on the same instance never
     * overlap. isValidImage is synchronized on the instance itself, which is a different monitor.
     */
    private Object lock = new Object();
    /**
     * Limits value to the range from -limit to limit; for example, clamp(5, 3) is 3 and clamp(-5,
     * 3) is -3. A negative limit always returns the limit itself, because the inner max is then at
     * least -limit, which is above limit.
     */
    protected static float clamp(float value, float limit)
    {
        return Math.min(limit, Math.max(-limit, value));
    }
    /**
     * Reads only the image header, not the pixels. The result is true only when the file exists,
     * is non-empty, and decodes to a positive width and height. BitmapFactory reports -1 for both
     * when it cannot decode the file, and any exception also yields false.
     */
    private synchronized boolean isValidImage(File file)
    {
        try
        {
            if (file.exists()&&(file.length() > 0)) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true; // Only decode bounds to read dimensions
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                int width = options.outWidth;
                int height = options.outHeight;
                if (width > 0 && height > 0) {
                    return true;
                }
            }
        } catch (Exception ignored)
        {
        }
        return false;
    }
    /**
     * Used when a stored page image cannot be read, to load the source page instead. The source is
     * decoded to an ARGB_8888 Bitmap and turned into a Pix, and the Bitmap is recycled right away,
     * so the caller only has to free the returned Pix. If the file cannot be decoded, the method
     * returns null after logging.
     */
    public Pix decodeToPix(File file) {
        android.graphics.BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), bmOptions);
        if (bitmap == null) {
            Log.e("GPDFDocument", "Cannot decode bitmap");
            return null;
        }
        Pix pix = ReadFile.readBitmap(bitmap);
        bitmap.recycle();
        return pix;
    }


    /**
     * Return codes seen here: 13 for a missing or unreadable page or an empty page list, 16 when
     * the color path fails on its last attempt, 14 for the gray and text paths, 15 for the
     * binarized path, 64 when the text-enhanced JPEG cannot be written, and 32 when command 128 is
     * pending. Any other value comes from the document's own generatePdf. pageFileList and
     * ocrLanguages must not be null, because size() and isEmpty() are called on them.
     */
    public int generatePdf(
            String root,
            String pdfPath,
            String baseName,
            List<String> pageFileList,
            int paperSize,
            int colorModeValue,
            boolean increaseContrast,
            boolean compensateExposure,
            int pictureQuality,
            int edgeThreshold,
            String keywords,
            String configDir,
            String ocrLanguages,
            ICloudTransferCallback activityHost
                        )
    {
        synchronized (lock){
            // The document is sized up front from the list length, and that size is the
            // denominator of every "i/N" progress message.
            GPDFDocument dpiScaler = new GPDFDocument(pdfPath, baseName, root, pageFileList.size(),keywords, configDir, ocrLanguages, activityHost);
            // An unknown color mode value falls back to full color instead of stopping the run.
            ColorModeType targetMode = ColorModeType.fromValue(colorModeValue);
            if(targetMode == null)
                targetMode = ColorModeType.Color;
            // progress message code depends on the color mode
            int level;
            // The status level is chosen by ordinal. Ordinals 0 and 5 share one value, and any
            // ordinal not listed gets the default.
            switch (targetMode.ordinal()){
                case 0:
                case 5:
                    level = 69632;
                    break;
                case 1:
                    level = 135168;
                    break;
                case 2:
                    level = 266240;
                    break;
                default:
                    level = 4096;
                    break;
            }

            // An initial "0/N" status is sent before any page work, so the host can show the total
            // page count at once.
            if(activityHost != null){
                String text = String.format("%d/%d", 0, dpiScaler.getPageCount());
                activityHost.broadcastPDFStatus(
                        level,
                        text
                );
            }
            // pages are upscaled towards 300 DPI only when a language is given
            boolean hasLanguage = !ocrLanguages.isEmpty();
            // Counts the pages handled so far and gives each page a 1-based number for its file
            // name and document entry. If the list is empty it stays 0, and the method ends with
            // code 13.
            int pageIndex = 0;
            // Default page of 8.5 by 11 inches in thousandths of an inch. It is used when a custom
            // size has a zero or negative side.
            int pdfPageWidth = 8500;//mils
            int pdfPageHeight = 11000;//mils
            int availableSizes = MainActivity.getMediaSizes().length;

            // Standard media sizes come first. Indexes past the end of that list select a custom
            // size, offset by the list length; for example, with 5 media sizes, paperSize 7
            // selects custom size 2.
            if(paperSize < availableSizes){
                PrintAttributes.MediaSize mediaSize = MainActivity.getMediaSizes()[paperSize];
                pdfPageHeight = mediaSize.getHeightMils();
                pdfPageWidth = mediaSize.getWidthMils();
            }
            else
            {
                PageDimensions pageDimensions = MainActivity.getCustomPageSize(paperSize-availableSizes);
                if((pageDimensions.getWidth() > 0.0f)&&(pageDimensions.getHeight() > 0.0f)) {
                    // One mil is 0.0254 mm, so millimetres × 10000 / 254 gives mils, truncated.
                    // For example, 210 mm gives 8267 mils.
                    pdfPageHeight = (int)(((double)(pageDimensions.getHeight()) * 10000.0/254.0));//mm to mils
                    pdfPageWidth = (int)(((double)(pageDimensions.getWidth()) * 10000.0/254.0));//mm to mils
                }
            }
            // PDF points per mil: 72 points per inch divided by 1000 mils per inch. The +0.5 below
            // rounds to the nearest point; for example, 8500 × 0.072 = 612 and 11000 × 0.072 =
            // 792, and 8267 mils gives 595.724, which becomes 595.
            final float pdfK = 0.072f;
            //convert mils to points
            int tempPageHeight = pdfPageHeight;
            pdfPageHeight = (int) ((double)pdfPageHeight * pdfK + 0.5);
            pdfPageWidth = (int) ((double)pdfPageWidth * pdfK + 0.5);

            // The document receives the page size in points, the same units that fitScale and the
            // centering helpers use below.
            dpiScaler.setPageSize(pdfPageWidth, pdfPageHeight);
            // --- Output DPIs ---
            int target300DpiWidth = GPDFDocument.scaleToDpi(pdfPageWidth, 300);
            // Pixel sizes of the page at 300 DPI set the limit that pages are scaled up to. The
            // 600 DPI sizes are computed the same way.
            int target300DpiHeight = GPDFDocument.scaleToDpi(pdfPageHeight, 300);
            int target600DpiWidth = GPDFDocument.scaleToDpi(pdfPageWidth, 600);
            int target600DpiHeight = GPDFDocument.scaleToDpi(pdfPageHeight, 600);
            // Collects ".enh" marker paths for deletion. They are deleted only after the document
            // reports success, so any early return leaves them on disk.
            ArrayList<String> enhanced_files = new ArrayList<>();
            for (String sourcePagePath : pageFileList) {
                // A page counts as enhanced when a file named after it with ".enh" appended
                // exists.
                String enhancedPathText = String.format("%s%s", sourcePagePath, ".enh");
                boolean isEnhanced = new File(enhancedPathText).exists();
                ColorModeType pageMode = targetMode;
                // a page set to grey or black-and-white (its mode as the engine left it beside the page) keeps it
                File modeFile = new File(sourcePagePath + ".cm");
                // The ".cm" file must hold a decimal integer after trimming, because
                // Integer.parseInt throws on anything else and nothing here catches it. A value
                // that fromValue does not recognise gives null and leaves the target mode.
                ColorModeType ownMode = modeFile.exists() ? ColorModeType.fromValue(Integer.parseInt(dpiScaler.readFileText(modeFile).trim())) : null;
                // Only a gray or black-and-white mode stored beside the page overrides the
                // requested mode. Any other stored value is ignored.
                if (ownMode == ColorModeType.GrayScale || ownMode == ColorModeType.BW)
                    pageMode = ownMode;
                // An enhanced page is always processed and added as color, even if the ".cm" file
                // asked for gray or black-and-white.
                if(isEnhanced)
                {
                    enhanced_files.add(enhancedPathText);
                    pageMode = ColorModeType.Color;
                }
                pageIndex++;
                // The output name depends on both the page number and the final page mode, so the
                // same page in a different mode does not reuse an older image.
                String destImagePath = dpiScaler.buildImageName(pageIndex, pageMode);
                File destImageFile = new File(destImagePath);
                // The extension is the text after the last dot and decides the format used by
                // writeImpliedFormat. A name without a dot gives the whole name, because
                // lastIndexOf returns -1.
                String extensionParsed = destImageFile.getName().substring(destImageFile.getName().lastIndexOf(".") + 1);
                // page image left by an earlier run is reused as is
                boolean pageReady = false;
                Pix pix;
                // An existing output image is kept only if Leptonica can read it and its header
                // shows positive dimensions. Otherwise the source page is decoded through
                // BitmapFactory and the page is rebuilt.
                if(destImageFile.exists()) {
                    pix = ReadFile.readFile(destImageFile);
                    if ((pix != null) && isValidImage(destImageFile))
                    {
                        pageReady = true;
                    }
                    else
                    {
                        File sourceImageFile = new File(sourcePagePath);
                        if (!sourceImageFile.exists()) {
                            if(activityHost != null)
                                activityHost.broadcastPDFStatus(8192, "");
                            // A missing source page stops the whole run with code 13 after sending
                            // status 8192 with empty text. The same happens at the two returns
                            // below.
                            return 13;
                        }

                        pix = decodeToPix(sourceImageFile);
                    }
                }
                else
                {
                    File sourceImageFile = new File(sourcePagePath);
                    if (!sourceImageFile.exists()) {
                        if(activityHost != null)
                            activityHost.broadcastPDFStatus(8192, "");
                        return 13;
                    }

                    pix = ReadFile.readFile(sourceImageFile);
                }

                // pix can be null here when readFile or decodeToPix could not decode the source.
                if (pix == null)
                {
                    if(activityHost != null)
                        activityHost.broadcastPDFStatus(8192, "");
                    return 13;
                }
                // Starts as the source size in pixels. For a reused image these stay the final
                // values given to the document, and each processing path overwrites them with the
                // size it actually wrote.
                int origWidth = pix.getWidth();
                int origHeight = pix.getHeight();

                // === Calculate scale and center for THIS page ===
                float pdfScale = GPDFDocument.fitScale(pdfPageWidth, pdfPageHeight, origWidth, origHeight);
                int pdfX = GPDFDocument.centerOffset(pdfPageWidth, pdfPageHeight, origWidth, origHeight);
                int pdfY = GPDFDocument.centerOffsetFloat(pdfPageWidth, pdfPageHeight, origWidth, origHeight);

                if (!pageReady) {
                    // Because of the pre-decrement, each loop below runs at most 10 times (counter
                    // values 9 down to 0), and the last attempt is the one that sees 0 in its
                    // catch.
                    int retry_count = 10;
                    // Each case reads pix, writes the output image, and records its final size.
                    // Ordinals not listed write nothing, and the page is still added with the
                    // source size.
                    switch (pageMode.ordinal()) {
                        case 0:
                        {
                            // color filtered copy of the source page
                            Pix colorScaledPix = null;
                            Pix filteredPix = null;
                            // Each attempt recomputes the scale and starts again from pix.
                            while (--retry_count >= 0) {
                                boolean saved = false;
                                try {
                                    float pageScaleFactor = 1.0f;
                                    if (hasLanguage) {
                                        // The smaller of the two ratios makes the whole page fit
                                        // the 300 DPI size. For example, a 1275x1650 image against
                                        // a 2550x3300 target gives 2.0. Without OCR languages the
                                        // factor stays 1.
                                        pageScaleFactor = Math.min((float) target300DpiWidth / origWidth, (float) target300DpiHeight / origHeight);
                                    }
                                    if (hasLanguage) {
                                        Math.min((float) target600DpiWidth / origWidth, (float) target600DpiHeight / origHeight);
                                    }
                                    // Pages are never scaled down. A source already larger than
                                    // the target keeps its size.
                                    if (pageScaleFactor < 1.0f)
                                        pageScaleFactor = 1.0f;
                                    colorScaledPix = Scale.scaleWithoutSharpening(pix, pageScaleFactor);
                                    if (!isEnhanced) {
                                        // For pages that are not enhanced, the source file is
                                        // decoded again and drawn through a color filter built for
                                        // the document-wide target mode. The recorded size is the
                                        // source size times the factor, truncated.
                                        if (saveScaledPage(sourcePagePath, destImagePath, targetMode, increaseContrast, compensateExposure, pictureQuality, pageScaleFactor)) {
                                            origWidth = (int) (origWidth * (double) pageScaleFactor);
                                            origHeight = (int) ((double) pageScaleFactor * origHeight);
                                        } else {
                                            // fall back to writing the scaled Pix directly
                                            if (compensateExposure)
                                                filteredPix = AdaptiveMap.backgroundNormMorph(pix);
                                            else
                                                filteredPix = pix;
                                            if (filteredPix != null) {
                                                colorScaledPix.recycle();
                                                colorScaledPix = Scale.scaleWithoutSharpening(filteredPix, pageScaleFactor);
                                                if (filteredPix != pix)
                                                    filteredPix.recycle();
                                                filteredPix = null;
                                                // pix is freed and set to null here, so the finally
                                                // block does not free it a second time.
                                                pix.recycle();
                                                pix = null;
                                            }
                                            WriteFile.writeImpliedFormat(colorScaledPix, destImageFile);
                                            origWidth = colorScaledPix.getWidth();
                                            origHeight = colorScaledPix.getHeight();
                                            colorScaledPix.recycle();
                                            colorScaledPix = null;
                                        }
                                    } else {
                                        // An enhanced page is written as scaled, with no
                                        // filtering, in the format implied by its extension.
                                        WriteFile.writeImpliedFormat(colorScaledPix, destImageFile);
                                        origWidth = colorScaledPix.getWidth();
                                        origHeight = colorScaledPix.getHeight();
                                    }
                                    saved = true;
                                }
                                catch (Exception ex) {
                                    Log.e("GPDFDocument", String.format("generatePdf Ex1:%s try_count: %d",
                                            ex.getMessage(), retry_count));
                                    // Earlier failures are only logged and retried. Code 16 is
                                    // returned only when the last attempt fails.
                                    if (retry_count <= 0)
                                        return 16;
                                }
                                finally {
                                    // In this path the fit scale and offsets are recomputed after
                                    // every attempt, whether it succeeded or not. Every
                                    // intermediate Pix is then freed and set to null.
                                    pdfScale = GPDFDocument.fitScale(pdfPageWidth, pdfPageHeight, origWidth, origHeight);
                                    pdfX = GPDFDocument.centerOffset(pdfPageWidth, pdfPageHeight, origWidth, origHeight);
                                    pdfY = GPDFDocument.centerOffsetFloat(pdfPageWidth, pdfPageHeight, origWidth, origHeight);
                                    if (pix != null) {
                                        pix.recycle();
                                        pix = null;
                                    }
                                    if (colorScaledPix != null) {
                                        colorScaledPix.recycle();
                                        colorScaledPix = null;
                                    }
                                    if (filteredPix != null) {
                                        filteredPix.recycle();
                                        filteredPix = null;
                                    }
                                }
                                if (saved)
                                    break;
                            }
                            break;
                        }
                        case 5:
                        {
                            // text enhancement on top of the color page
                            Pix colorScaledPix = null;
                            Pix textPix = null;
                            while (--retry_count >= 0) {
                                boolean saved = false;
                                try {
                                    float pageScaleFactor = 1.0f;
                                    if (hasLanguage) {
                                        pageScaleFactor = Math.min((float) target300DpiWidth / origWidth, (float) target300DpiHeight / origHeight);
                                    }
                                    if (hasLanguage) {
                                        Math.min((float) target600DpiWidth / origWidth, (float) target600DpiHeight / origHeight);
                                    }
                                    if (pageScaleFactor < 1.0f)
                                        pageScaleFactor = 1.0f;
                                    // The source Pix is freed as soon as the scaled copy exists,
                                    // so only the scaled image stays in memory during enhancement.
                                    colorScaledPix = Scale.scaleWithoutSharpening(pix, pageScaleFactor);
                                    pix.recycle();
                                    if (!isEnhanced) {
                                        // The scaled Pix goes out to a Bitmap and back into a new
                                        // Pix, and the first scaled Pix is freed in between. The
                                        // Bitmap is kept until the end of the attempt and then
                                        // recycled.
                                        Bitmap bitmap = WriteFile.writeBitmap(colorScaledPix);
                                        colorScaledPix.recycle();
                                        colorScaledPix = null;
                                        colorScaledPix = ReadFile.readBitmap(bitmap);
                                        // Flag bits passed on: 1 when increaseContrast is set, 2
                                        // when compensateExposure is set, 4 when the page was
                                        // enlarged by more than 10 percent, so a factor of 1.1 or
                                        // less leaves bit 4 clear.
                                        int flags = increaseContrast ? 1 : 0;
                                        if (compensateExposure) {
                                            flags |= 2;
                                        }
                                        if (pageScaleFactor > 1.1f) {
                                            flags |= 4;
                                        }
                                        // The text-enhancement call gets threshold 1.0, the
                                        // color-text mode value, the flag bits, and the scale
                                        // factor.
                                        textPix = Edge.pixEnhanceX(colorScaledPix, 1.0f, ColorModeType.ColorText.getValue(), flags, pageScaleFactor);
                                        Bitmap outBitmap;
                                        // If enhancement returns null, the scaled page is saved
                                        // without it, so the page still gets an image.
                                        if (textPix == null)
                                            outBitmap = WriteFile.writeBitmap32(colorScaledPix);
                                        else
                                            outBitmap = WriteFile.writeBitmap(textPix);
                                        // Written at JPEG quality 100 whatever pictureQuality is.
                                        // A failure after saveJpeg's own retries ends the run with
                                        // code 64 without another attempt.
                                        if (!saveJpeg(outBitmap, destImageFile.getAbsolutePath(), 100)) {
                                            AppSettings.addDebugLog("generatePdf. Failed to save as JPEG " + sourcePagePath, true);
                                            return 64;
                                        }
                                        // The recorded size comes from the bitmap actually
                                        // written, so the PDF placement matches the file on disk.
                                        origWidth = outBitmap.getWidth();
                                        origHeight = outBitmap.getHeight();
                                        bitmap.recycle();
                                        outBitmap.recycle();
                                    } else {
                                        WriteFile.writeImpliedFormat(colorScaledPix, destImageFile);
                                        origWidth = colorScaledPix.getWidth();
                                        origHeight = colorScaledPix.getHeight();
                                    }
                                    saved = true;
                                }
                                catch (Exception ex) {
                                    Log.e("GPDFDocument", String.format("generatePdf Ex2:%s try_count: %d",
                                            ex.getMessage(), retry_count));
                                    if (retry_count <= 0)
                                        return 14;
                                }
                                finally {
                                    // Unlike the color path, the placement is recomputed only when
                                    // the attempt saved an image.
                                    if (saved) {
                                        pdfScale = GPDFDocument.fitScale(pdfPageWidth, pdfPageHeight, origWidth, origHeight);
                                        pdfX = GPDFDocument.centerOffset(pdfPageWidth, pdfPageHeight, origWidth, origHeight);
                                        pdfY = GPDFDocument.centerOffsetFloat(pdfPageWidth, pdfPageHeight, origWidth, origHeight);
                                    }
                                    if (pix != null) {
                                        pix.recycle();
                                        pix = null;
                                    }
                                    if (colorScaledPix != null) {
                                        colorScaledPix.recycle();
                                        colorScaledPix = null;
                                    }
                                    if (textPix != null) {
                                        textPix.recycle();
                                        textPix = null;
                                    }
                                }
                                if (saved)
                                    break;
                            }
                            break;
                        }
                        case 1:
                        {
                            // gray scale edge enhancement
                            Pix colorScaledPix = null;
                            Pix edgePix = null;
                            while (--retry_count >= 0) {
                                boolean saved = false;
                                try {
                                    float pageScaleFactor = 1.0f;
                                    if (hasLanguage) {
                                        pageScaleFactor = Math.min((float) target300DpiWidth / origWidth, (float) target300DpiHeight / origHeight);
                                    }
                                    if (hasLanguage) {
                                        Math.min((float) target600DpiWidth / origWidth, (float) target600DpiHeight / origHeight);
                                    }
                                    if (pageScaleFactor < 1.0f)
                                        pageScaleFactor = 1.0f;
                                    // As in the text path, the source Pix is freed once it has
                                    // been scaled.
                                    colorScaledPix = Scale.scaleWithoutSharpening(pix, pageScaleFactor);
                                    pix.recycle();
                                    if (!isEnhanced) {
                                        // The edge threshold is a percentage turned into a
                                        // fraction; for example, 75 becomes 0.75.
                                        float threshold = edgeThreshold / 100.0f;
                                        int flags = increaseContrast ? 1 : 0;
                                        if (compensateExposure) {
                                            flags |= 2;
                                        }
                                        if (pageScaleFactor > 1.1f) {
                                            flags |= 4;
                                        }
                                        ColorModeType edgeMode = ColorModeType.GrayScale;
                                        // Edge enhancement in gray mode uses the user's threshold
                                        // and the same flag bits as the text path.
                                        edgePix = Edge.pixEnhanceX(colorScaledPix, threshold, edgeMode.getValue(), flags, pageScaleFactor);
                                        colorScaledPix.recycle();
                                        Bitmap outBitmap = WriteFile.writeBitmap(edgePix);
                                        // Save to JPEG file safely
                                        if (!saveJpeg(outBitmap, destImageFile.getAbsolutePath(), 100))
                                            return 14;
                                        origWidth = outBitmap.getWidth();
                                        origHeight = outBitmap.getHeight();
                                        outBitmap.recycle();
                                        edgePix.recycle();
                                    } else {
                                        WriteFile.writeImpliedFormat(colorScaledPix, destImageFile);
                                        origWidth = colorScaledPix.getWidth();
                                        origHeight = colorScaledPix.getHeight();
                                    }
                                    saved = true;
                                }
                                catch (Exception ex) {
                                    Log.e("GPDFDocument", String.format("generatePdf Ex2:%s try_count: %d",
                                            ex.getMessage(), retry_count));
                                    if (retry_count <= 0)
                                        return 14;
                                }
                                finally {
                                    if (saved) {
                                        pdfScale = GPDFDocument.fitScale(pdfPageWidth, pdfPageHeight, origWidth, origHeight);
                                        pdfX = GPDFDocument.centerOffset(pdfPageWidth, pdfPageHeight, origWidth, origHeight);
                                        pdfY = GPDFDocument.centerOffsetFloat(pdfPageWidth, pdfPageHeight, origWidth, origHeight);
                                    }
                                    if (edgePix != null)
                                        edgePix.recycle();
                                    if (colorScaledPix != null)
                                        colorScaledPix.recycle();
                                    if (pix != null)
                                        pix.recycle();
                                }
                                if (saved)
                                    break;
                            }
                            break;
                        }
                        case 2:
                        {
                            // binarized page
                            Pix binaryPix = null;
                            Pix contrastPix = null;
                            Pix normalizedPix = null;
                            Pix grayPix = null;
                            Pix colorScaledPix = null;
                            boolean saved = false;
                            while (--retry_count >= 0) {
                                try {
                                    // The binarized path always scales up towards 300 DPI, whether
                                    // or not OCR languages are given. The factor is still clamped
                                    // so it never drops below 1.
                                    float pageScaleFactor = (float) Math.min((double) target300DpiWidth / origWidth, (double) target300DpiHeight / origHeight);
                                    Math.min((double) target600DpiWidth / origWidth, (double) target600DpiHeight / origHeight);
                                    if (pageScaleFactor < 1.0f)
                                        pageScaleFactor = 1.0f;
                                    colorScaledPix = Scale.scaleWithoutSharpening(pix, pageScaleFactor);
                                    if (!isEnhanced) {
                                        // Pipeline: convert to 8-bit gray, normalize the
                                        // background, optionally normalize contrast, then apply
                                        // tiled Sauvola binarization. Each stage's input is freed
                                        // and set to null as soon as its output exists.
                                        grayPix = Convert.convertTo8(colorScaledPix);
                                        colorScaledPix.recycle();
                                        colorScaledPix = null;
                                        normalizedPix = AdaptiveMap.backgroundNormMorph(grayPix);
                                        grayPix.recycle();
                                        grayPix = null;
                                        // The contrast step runs only with increaseContrast.
                                        // Otherwise the normalized page is binarized directly.
                                        if (increaseContrast)
                                            contrastPix = AdaptiveMap.pixContrastNorm(normalizedPix, 10, 15, 80, 2, 1);
                                        else
                                            contrastPix = null;
                                        // With increaseContrast off, the background-normalized
                                        // image goes to Sauvola directly.
                                        binaryPix = Binarize.sauvolaBinarizeTiled(contrastPix == null ? normalizedPix : contrastPix);
                                        if (normalizedPix != null) {
                                            normalizedPix.recycle();
                                            normalizedPix = null;
                                        }
                                        if (contrastPix != null) {
                                            contrastPix.recycle();
                                            contrastPix = null;
                                        }
                                        if (binaryPix != null) {
                                            WriteFile.writeImpliedFormat(binaryPix, destImageFile);
                                            // The extension is read again after the write. The
                                            // name has not changed, so the value is the same as
                                            // before.
                                            extensionParsed = destImageFile.getName().substring(destImageFile.getName().lastIndexOf(".") + 1);
                                            origWidth = binaryPix.getWidth();
                                            origHeight = binaryPix.getHeight();
                                            saved = true;
                                        } else {
                                            Log.e("GPDFDocument", String.format("generatePdf failed to create Sauvola image:%s try_count:%d",
                                                    sourcePagePath, retry_count));
                                            if (retry_count <= 0)
                                                return 15;
                                        }
                                    } else {
                                        WriteFile.writeImpliedFormat(colorScaledPix, destImageFile);
                                        origWidth = colorScaledPix.getWidth();
                                        origHeight = colorScaledPix.getHeight();
                                        // An enhanced page is written in color here, so its mode
                                        // changes to Color and the document entry matches the
                                        // image.
                                        pageMode = ColorModeType.Color;
                                        saved = true;
                                    }
                                }
                                catch (Exception ex) {
                                    Log.e("GPDFDocument", String.format("generatePdf Ex3:%s path:%s try_count: %d",
                                            ex.getMessage(), sourcePagePath, retry_count));
                                    if (retry_count <= 0)
                                        return 15;
                                }
                                finally {
                                    if (saved) {
                                        pdfScale = GPDFDocument.fitScale(pdfPageWidth, pdfPageHeight, origWidth, origHeight);
                                        pdfX = GPDFDocument.centerOffset(pdfPageWidth, pdfPageHeight, origWidth, origHeight);
                                        pdfY = GPDFDocument.centerOffsetFloat(pdfPageWidth, pdfPageHeight, origWidth, origHeight);
                                    }
                                    // Every Pix still held is freed and set to null, so a retry
                                    // starts with no leftover intermediates.
                                    if (pix != null) {
                                        pix.recycle();
                                        pix = null;
                                    }
                                    if (binaryPix != null) {
                                        binaryPix.recycle();
                                        binaryPix = null;
                                    }
                                    if (contrastPix != null) {
                                        contrastPix.recycle();
                                        contrastPix = null;
                                    }
                                    if (normalizedPix != null) {
                                        normalizedPix.recycle();
                                        normalizedPix = null;
                                    }
                                    if (grayPix != null) {
                                        grayPix.recycle();
                                        grayPix = null;
                                    }
                                    if (colorScaledPix != null) {
                                        colorScaledPix.recycle();
                                        colorScaledPix = null;
                                    }
                                }
                                if (saved)
                                    break;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                // Frees the Pix of a reused image, or of a mode that no processing path handled.
                if (pix != null)
                {
                    pix.recycle();
                }
                // === SANITY CHECK ===
                if (pdfPageHeight > 1000) {
                    String message = String.format("SUSPICIOUS HEIGHT pdfPageHeight:%d hMills:%d pdfK:%f pdfScaleFactor:%f pdfPageWidth:%d",
                            pdfPageHeight, tempPageHeight, pdfK, pdfScale, pdfPageWidth);
                    Log.e("GPDFDocument", message);
                }
                {
                    // Registers the page with its number, mode, quality, page size in points,
                    // centering offsets, fit scale, pixel size, an empty string, and the image
                    // extension.
                    dpiScaler.addTempPage(
                            pageIndex,
                            pageMode,
                            pictureQuality,
                            pdfPageWidth,
                            pdfPageHeight,
                            pdfX,
                            pdfY,
                            pdfScale,
                            origWidth,
                            origHeight,
                            "",
                            extensionParsed
                    );
                }
                {
                    // After each page the host gets an "i/N" progress update at the same status
                    // level as the first one.
                    if(activityHost != null)
                    {
                        String text = String.format("%d/%d", pageIndex, dpiScaler.getPageCount());
                        activityHost.broadcastPDFStatus(
                                level,
                                text
                        );
                    }
                }
                // Checked after every page. When the command is pending, the run stops with code
                // 32, and the pages processed so far are not built into a PDF.
                if(MainActivity.isCommandPending(128))
                    return 32;
            }
            // Stays 13 when no page was processed, so an empty list is reported as a failure.
            int result = 13;
            if (pageIndex != 0)
                result = dpiScaler.generatePdf(activityHost);
            // Any failure from the document build is returned before cleanup, so the ".enh"
            // markers remain.
            if (result != 0)
                return result;
            // After a successful build the ".enh" markers are removed. The result of delete is
            // ignored, and the method still returns success.
            Iterator<String> iter = enhanced_files.iterator();
            while (iter.hasNext())
            {
                File file = new File(iter.next());
                if(file.exists())
                {
                    file.delete();
                }
            }
            return result;
        }
    }

    /**
     * Saves Bitmap as JPEG with retries.
     * @return true if saved successfully
     */
    private boolean saveJpeg(Bitmap bitmap, String destination, int quality) {
        // Tries up to 10 times and waits 500 ms after each failed attempt. Each attempt opens a
        // new stream on the same path, which truncates any partial output.
        boolean result = false;
        int try_count = 10;

        while (--try_count >= 0) {
            try {
                File outFile = new File(destination);

                FileOutputStream out = new FileOutputStream(outFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                out.flush();
                // Syncing the file descriptor before closing makes sure the bytes are on storage
                // before the method reports success.
                out.getFD().sync();
                out.close();

                result = true;
                break;
            } catch (Exception ex) {
                String.format("%s %s", ex.getMessage(), destination);
                try {
                    // An interrupt during the wait restores the thread's interrupt flag and
                    // rethrows the original write failure wrapped in a RuntimeException.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    throw new RuntimeException(ex);
                }
            }
        }

        // After all 10 attempts fail, an entry with an empty message goes to the debug log.
        if (!result) {
            AppSettings.addDebugLog("", true);
        }

        return result;
    }

    /**
     * Decodes the full source image, builds a color matrix from its histogram, and draws it scaled
     * through that filter into a new ARGB_8888 bitmap. The result is saved as JPEG at
     * pictureQuality. It returns false when the source is missing, the save fails, or anything
     * throws; for example, if decoding gives null, buildColorFilter throws and the catch returns
     * false.
     */
    private boolean saveScaledPage(String source, String destination, ColorModeType targetMode, boolean increaseContrast, boolean compensateExposure, int pictureQuality, float scale)
    {
        boolean result = false;
        try {
            File image = new File(source);
            if (!image.exists()) {
                return result;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            options.inJustDecodeBounds = false;  // Make sure full decode
            Bitmap bitmap = BitmapFactory.decodeFile(source, options);
            ColorFilterHelper colorMatrixHelper = buildColorFilter(bitmap, targetMode, increaseContrast, compensateExposure);
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
            // The draw filter adds bitmap filtering, so the scaled drawing is smoothed instead of
            // pixelated.
            PaintFlagsDrawFilter paintFlag = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
            // The output size is truncated; for example, a 1000x1400 source at scale 1.5 gives
            // 1500x2100.
            Bitmap scaledBitmap = Bitmap.createBitmap(
                    (int)(bitmap.getWidth() * scale),
                    (int)(bitmap.getHeight() * scale),
                    Bitmap.Config.ARGB_8888
            );
            Canvas canvas = new Canvas(scaledBitmap);
            canvas.setDrawFilter(paintFlag);

            paint.setColorFilter(colorMatrixHelper.createFilter());
            Matrix matrix = new Matrix();
            // The matrix maps source pixels onto the larger canvas, so the bitmap fills the output
            // exactly at the given scale.
            matrix.setScale(scale, scale);
            paint.setColorFilter(colorMatrixHelper.createFilter());
            canvas.drawBitmap(bitmap, matrix, paint);
            boolean result_write = saveJpeg(scaledBitmap, destination, pictureQuality);
            if (result_write == false) {
                String message = String.format("generatePdf. Failed to save as JPEG %s", destination);
                AppSettings.addDebugLog(message, true);
                return false;
            }
            // Both bitmaps are recycled only after a successful save.
            if(bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
            if(scaledBitmap != null) {
                scaledBitmap.recycle();
                scaledBitmap = null;
            }
        }
        catch (Exception ex) {
            return false;
        }
        return true;
    }
    /**
     * Analyses a reduced copy of the page to build a color matrix for the chosen mode and the two
     * flags. Color with neither flag returns the helper just as reset, with no histogram work.
     * Gray mode always ends by concatenating the gray matrix. Any other mode returns the helper as
     * reset.
     */
    private ColorFilterHelper buildColorFilter(Bitmap srcBitmap, ColorModeType targetMode, boolean increaseContrast, boolean compensateExposure)
    {
        //analyze image brightness
        int redHistogram[] = new int[256];
        int greenHistogram[] = new int[256];
        int blueHistogram[] = new int[256];

        Bitmap scaledBitmap;
        int width = srcBitmap.getWidth();
        int height = srcBitmap.getHeight();
        int scaledWidth;
        int scaledHeight;

        int[] pixels;

        // The copy is scaled so its longer side is 800 pixels. For example, 3000x4000 uses ratio
        // 0.2 and becomes 600x800. A square image takes the else branch, with the same result.
        float maxDimension = 800;

        // Calculate the scale factor
        if (width > height) {
            float ratio = maxDimension / width;
            scaledWidth = (int) (width * ratio);
            scaledHeight = (int) (height * ratio);
        } else {
            float ratio = maxDimension / height;
            scaledHeight = (int) (height * ratio);
            scaledWidth = (int) (width * ratio);
        }

        // Create the scaled bitmap
        scaledBitmap = Bitmap.createScaledBitmap(srcBitmap, scaledWidth, scaledHeight, true);

        // Pixels are read in one flat row-major array and the reduced bitmap is freed right away.
        // Only the array is used after this point.
        pixels = new int[scaledWidth * scaledHeight];
        scaledBitmap.getPixels(pixels, 0,
                scaledBitmap.getWidth(), 0, 0,
                scaledBitmap.getWidth(), scaledBitmap.getHeight());
        scaledBitmap.recycle();

        int R;
        int G;
        int B;
        final int pixelCount = pixels.length;
        final int length = Math.max(width, height);
        int redBrightestValue = 0;
        int greenBrightestValue = 0;
        int blueBrightestValue = 0;
        int greenBrightAvrg;
        int blueBrightAvrg;
        int redBrightAvrg;
        int redHighCount = 0;
        int greenHighCount = 0;
        int blueHighCount = 0;
        int pixel;

        ColorFilterHelper colorMatrixHelper = new ColorFilterHelper();
        colorMatrixHelper.reset();
        // The reduced copy is made before this check, so the early return still pays for the
        // scaling.
        if((targetMode == ColorModeType.Color)&&(increaseContrast == false)&&(compensateExposure == false))
        {
            return colorMatrixHelper;
        }
        // sample every third pixel
        for(int i = 0; i < pixelCount; i += 3)
        {
            // Because the index steps by 3 across the flat array, the samples run across row
            // boundaries instead of taking every third column.
            pixel = pixels[i];
            R = Color.red(pixel);
            G = Color.green(pixel);
            B = Color.blue(pixel);

            redHistogram[R]++;
            greenHistogram[G]++;
            blueHistogram[B]++;
        }

        // most frequent bright level per channel
        for(int i = 128; i < 256; i++){
            // Finds the most frequent level in the upper half, 128 to 255, for each channel. The
            // strict comparison keeps the lowest level among ties. If no sample is 128 or higher,
            // the count and the level both stay 0.
            if (redHistogram[i] > redHighCount)
            {
                redHighCount = redHistogram[i];
                redBrightestValue = i;
            }
            if(greenHistogram[i] > greenHighCount)
            {
                greenHighCount = greenHistogram[i];
                greenBrightestValue = i;
            }
            if(blueHistogram[i] > blueHighCount) {
                blueHighCount = blueHistogram[i];
                blueBrightestValue = i;
            }
        }
        // Half of the peak count is the cutoff for the walk below.
        redHighCount /= 2;
        greenHighCount /= 2;
        blueHighCount /= 2;
        // first level above the peak whose count drops below half of it
        for(redBrightAvrg = redBrightestValue; redBrightAvrg < 256 && redHistogram[redBrightAvrg] >= redHighCount; redBrightAvrg++){}
        // Walks up from the peak while counts stay at or above half the peak, and stops at the
        // first level below it or at 256. For example, with a peak of 1000 at 230, levels 231 and
        // 232 at 500 or more, and 233 at 400, the result is 233. With no bright samples the cutoff
        // is 0, so the walk reaches 256.
        for(greenBrightAvrg = greenBrightestValue; greenBrightAvrg < 256 && greenHistogram[greenBrightAvrg] >= greenHighCount; greenBrightAvrg++){}
        for(blueBrightAvrg = blueBrightestValue; blueBrightAvrg < 256 && blueHistogram[blueBrightAvrg] >= blueHighCount; blueBrightAvrg++){}

        int rMinIdx, rMaxIdx = 0;
        int gMinIdx, gMaxIdx = 0;
        int bMinIdx, bMaxIdx = 0;

        // Find first non-zero intensity level per channel
        for (rMinIdx = 0; redHistogram[rMinIdx] == 0; rMinIdx++) {}
        // Each channel has at least one sample whenever the reduced image has a pixel, so these
        // scans stop inside the array. The result is the darkest level present in each channel.
        for (gMinIdx = 0; greenHistogram[gMinIdx] == 0; gMinIdx++) {}
        for (bMinIdx = 0; blueHistogram[bMinIdx] == 0; bMinIdx++) {}

        for (int i = 0; i < 255; i++) {
            if (redHistogram[i] > rMaxIdx) rMaxIdx = i;
            if (greenHistogram[i] > gMaxIdx) gMaxIdx = i;
            if (blueHistogram[i] > bMaxIdx) bMaxIdx = i;
        }

        try {
            switch (targetMode) {
                case GrayScale:
                    // Gray with both flags: each channel is shifted down by its own darkest level,
                    // and the scale is computed from the bright level after that shift. For
                    // example, a minimum of 20 and a bright level of 220 give 255 / 200 = 1.275. A
                    // shifted level of 0 gives an infinite float factor, not an exception.
                    if((increaseContrast == true)&&(compensateExposure == true))
                    {
                        //histogram correction
                        if(rMinIdx > 0||gMinIdx > 0||bMinIdx > 0)
                            colorMatrixHelper.setTranslate(-rMinIdx, -gMinIdx, -bMinIdx);
                        //stretch percentage
                        redBrightAvrg -= rMinIdx;
                        greenBrightAvrg -= gMinIdx;
                        blueBrightAvrg -= bMinIdx;
                        float redFactor = (255f / redBrightAvrg);
                        float greenFactor = (255f / greenBrightAvrg);
                        float blueFactor = (255f / blueBrightAvrg);
                        colorMatrixHelper.setScale(redFactor, greenFactor, blueFactor);
                    }
                    else
                    if(increaseContrast == true)
                    {
                        // Contrast only: the bright level is scaled to 255 without a shift. For
                        // example, 200 gives a factor of 1.275.
                        float redFactor = (255f / redBrightAvrg);
                        float greenFactor = (255f / greenBrightAvrg);
                        float blueFactor = (255f / blueBrightAvrg);
                        colorMatrixHelper.setScale(redFactor, greenFactor, blueFactor);
                    }
                    else
                    if(compensateExposure == true)
                    {
                        // Exposure only: a constant is added so the bright level reaches 255. For
                        // example, 230 gives +25. A bright level of 256, which happens when there
                        // are no bright samples, gives -1.
                        if((redBrightAvrg > 0)||(greenBrightAvrg > 0)||(blueBrightAvrg > 0))
                            colorMatrixHelper.setTranslate(255 - redBrightAvrg, 255 - greenBrightAvrg, 255 - blueBrightAvrg);
                    }
                    // The gray matrix is concatenated after whatever the branches above set,
                    // including when no branch applied.
                    colorMatrixHelper.concat(GRAYSCALE_MATRIX);
                    break;

                case Color:
                    // Color with both flags shifts every channel by the smallest of the three
                    // minimums, so all channels move together.
                    if((increaseContrast == true)&&(compensateExposure == true))
                    {
                        //histogram correction
                        if(rMinIdx > 0||gMinIdx > 0||bMinIdx > 0)
                        {
                            // One shift for all channels keeps the balance between them. Each
                            // bright level is reduced by the same amount so the factors below use
                            // the shifted values.
                            int minValue = Math.min(Math.min(rMinIdx, gMinIdx), bMinIdx);
                            redBrightAvrg -= minValue;
                            greenBrightAvrg -= minValue;
                            blueBrightAvrg -= minValue;
                            colorMatrixHelper.setTranslate(-minValue, -minValue, -minValue);
                        }
                        float blueFactor = (255f / blueBrightAvrg);
                        float redFactor = (255f / redBrightAvrg);
                        float greenFactor = (255f / greenBrightAvrg);
                        // One factor for all channels: the largest of the three, which comes from
                        // the dimmest bright level. For example, bright levels 240, 230 and 200
                        // give factors 1.0625, 1.1087 and 1.275, and 1.275 is used.
                        float factor = Math.max(Math.max(redFactor, greenFactor), blueFactor);
                        colorMatrixHelper.setScale(factor, factor, factor);
                    }
                    else
                    if(increaseContrast == true)
                    {
                        float blueFactor = (255f / blueBrightAvrg);
                        float redFactor = (255f / redBrightAvrg);
                        float greenFactor = (255f / greenBrightAvrg);
                        float factor = Math.max(Math.max(redFactor, greenFactor), blueFactor);
                        colorMatrixHelper.setScale(factor, factor, factor);
                    }
                    else
                    if(compensateExposure == true)
                    {
                        // The offset comes from the brightest of the three bright levels, so no
                        // channel is pushed past its shared target. For example, 240, 230 and 200
                        // give an offset of +15.
                        int hrByte = Math.max(Math.max(redBrightAvrg, greenBrightAvrg), blueBrightAvrg);
                        float offset = 255 - hrByte;
                        colorMatrixHelper.setTranslate(offset, offset, offset);
                    }
                    break;

                default:
                    break;
            }
        }
        catch (Exception ignored){}
        // Because exceptions are ignored, a failure partway through returns the helper with
        // whatever was set up to that point.
        return colorMatrixHelper;
    }
    /**
     * Tries to delete while the file exists, up to 10 times, and waits 500 ms after every attempt,
     * even a successful one. For example, a file removed on the first try costs one wait and
     * returns true. The result reports whether the file is gone at the end.
     */
    public boolean deleteFile(File file){
        int try_count = 10;
        while (((file.exists()) && (--try_count >= 0))) {
            try {
                file.delete();
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // An interrupt during the wait restores the thread's interrupt flag and stops the
                // loop with a RuntimeException.
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            }
        }
        return !file.exists();
    }
}
