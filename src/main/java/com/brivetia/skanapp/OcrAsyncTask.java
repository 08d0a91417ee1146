package com.brivetia.skanapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.print.PrintAttributes;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivetia.skanapp.pdf.GPDFDocument;
import com.googlecode.leptonica.android.AdaptiveMap;
import com.googlecode.leptonica.android.Binarize;
import com.googlecode.leptonica.android.Convert;
import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.leptonica.android.Scale;
import com.googlecode.tesseract.android.TessBaseAPI;

import java.io.File;

public class OcrAsyncTask extends AsyncTask<Void, Integer, Boolean> {

    private static final String TAG = "Select2OCRTextAsync";

    private int pageIndex;

    // View and preview image properties used to map selection coordinates
    // back into the selected page bitmap region.
    private int viewWidth;
    private int viewHeight;
    private int previewWidth;
    private int previewHeight;
    private int cropX;
    private int cropY;
    private int cropWidth;
    private int cropHeight;
    private int marginLeft;
    private int marginTop;
    /**
     * Values below the number of standard media sizes select a standard size; higher values select
     * a custom size, offset by that count.
     */
    private int paperSizeIndex;

    // UI references used to present OCR progress and the recognized text result.
    private ProgressBar progressBar = null;

    private LinearLayout resultLayout;
    private ImageButton previewButton;
    private EditText textEditor;

    private LinearLayout errorLayout;
    private TextView errorText;

    // Holds an OCR error message to be shown if recognition fails.
    private String errorMessage = null;

    // Reference to the main activity.
    private MainActivity activity = null;

    // Holds the recognized text after OCR completes successfully.
    private String recognizedText = "";

    // Tesseract OCR API reference.
    private TessBaseAPI tessApi = null;

    // Cropped result bitmap displayed in the preview image button.
    private Bitmap resultBitmap = null;

    // Creates the async task and stores the page/preview geometry needed
    // to crop and OCR the selected area.
    public OcrAsyncTask(int pageIndex, int viewWidth, int viewHeight, int previewWidth,
                 int previewHeight, int cropX, int cropY, int cropWidth, int cropHeight,
                 int marginLeft, int marginTop, int paperSizeIndex, LinearLayout resultLayout,
                 ImageButton previewButton, EditText textEditor, LinearLayout errorLayout,
                 TextView errorText, ProgressBar progressBar, MainActivity activity)
    {
        this.pageIndex = pageIndex;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.cropX = cropX;
        this.cropY = cropY;
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.paperSizeIndex = paperSizeIndex;

        this.resultLayout = resultLayout;
        this.previewButton = previewButton;
        this.textEditor = textEditor;
        this.errorLayout = errorLayout;
        this.errorText = errorText;

        this.progressBar = progressBar;
        this.activity = activity;
    }

    // Cleans up the Tesseract API if the task is cancelled before completion.
    @Override
    protected void onCancelled() {
        // Exceptions here are swallowed, so cancellation never fails.
        try {
            if(tessApi != null) {
                tessApi.stop();
                tessApi.clear();
                tessApi.end();
                tessApi = null;
            }
        }
        catch(Exception x) {
        }
    }

    // Recognizes text from the selected page region and stores the result
    // so it can be displayed later on the UI thread.
    protected Boolean recognize(Void... voids)
    {
        Pix pix = null;
        Pix gray = null;
        Pix scaled = null;
        Pix map = null;
        Pix pixc = null;
        Pix bin = null;

        try {
            // Returning false without setting errorMessage leaves both the result and error
            // layouts hidden in onPostExecute.
            int pagesCount = activity.getPageCount();

            if (pagesCount == 0)
                return false;

            if (pageIndex < 0 || pageIndex >= pagesCount)
                return false;

            String langs = MainActivity.getSettingsPerm_OT(DestinationType.PDF).getField(FieldType.OCRLanguagesCSV);

            if (langs.isEmpty()) {
                errorMessage = MainActivity.getString("ocr_language_not_installed");
                return false;
            }

            // Falls back to the app config folder when no OCR data folder is set.
            String ocrDeviceLanguagesFolder = MainActivity.ocrDataFolder.isEmpty() ?
                    MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Config") : MainActivity.ocrDataFolder;

            tessApi = new TessBaseAPI();
            tessApi.setPageSegMode(3);

            String[] tempLangList = MainActivity.getLanguageCodes(langs).split(",");

            StringBuilder strLangs = new StringBuilder();

            // Joins the non-empty codes with "+", so "eng,,deu" becomes "eng+deu". An all-empty
            // list yields "", which hasTrainedData rejects.
            for (String lang : tempLangList)
                if(!lang.isEmpty())
                {
                    if (strLangs.length() > 0)
                        strLangs.append("+");

                    strLangs.append(lang);
                }

            if(!hasTrainedData(ocrDeviceLanguagesFolder + File.separator, strLangs.toString())) {
                errorMessage = MainActivity.getString("ocr_language_not_installed");
                return false;
            }

            String expectedPage = activity.getPagePath(pageIndex);

            if(expectedPage.isEmpty()) {
                return false;
            }

            File expectedPageFile = new File(expectedPage);

            if (!expectedPageFile.exists()) {
                errorMessage = MainActivity.getString("error_file_not_found");
                return false;
            }

            // Load the full page bitmap and its original dimensions.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(expectedPage, options);
            int orginalWidth = options.outWidth;
            int originalHeight = options.outHeight;

            // Determine recognition target size based on the selected paper size
            // and the OCR DPI, in order to scale the cropped image up
            // appropriately before running Tesseract.
            PrintAttributes.MediaSize[] mediaSizes = MainActivity.getMediaSizes();

            // Letter size in mils is used when a custom size has no valid dimensions.
            int heightMils = 11000;
            int widthMils = 8500;

            if (paperSizeIndex < mediaSizes.length)
            {
                PrintAttributes.MediaSize mds = mediaSizes[paperSizeIndex];

                heightMils = mds.getHeightMils();
                widthMils = mds.getWidthMils();
            }
            else
            {
                // For example, with 20 standard sizes, index 22 selects custom size 2.
                PageDimensions pgDim = MainActivity.getCustomPageSize(paperSizeIndex - mediaSizes.length);

                // Non-positive custom dimensions keep the Letter defaults.
                if((pgDim.getWidth() > 0) && (pgDim.getHeight() > 0))
                {
                    // Custom sizes are in millimetres; convert them to mils.
                    heightMils = (int)(pgDim.getHeight() * 10000.0 / 254.0);
                    widthMils = (int)(pgDim.getWidth() * 10000.0 / 254.0);
                }
            }

            // A portrait paper size paired with a landscape scan is swapped, so the target matches
            // the image orientation.
            if((widthMils < heightMils) && (orginalWidth > originalHeight))
            {
                int tmp = widthMils;
                widthMils = heightMils;
                heightMils = tmp;
            }

            // Mils to points (1/72 inch).
            int heightPoints = (int)((heightMils * (double) 0.072F + 0.5));
            int widthPoints = (int)((widthMils * (double) 0.072F + 0.5));

            int paperWidth = GPDFDocument.scaleToDpi(widthPoints, 300);
            int paperHeight = GPDFDocument.scaleToDpi(heightPoints, 300);

            int bmpw = bitmap.getWidth();
            int bmph = bitmap.getHeight();

            // Pixels per inch along each axis, since mils are thousandths of an inch. For example,
            // 2550 px across 8500 mils gives 300.
            int xd = (int)(bmpw * 1000.0f / widthMils);
            int yd = (int)(1000.0f * bmph / heightMils);

            int dpi = Math.min(xd, yd);

            // Factor from preview coordinates to page bitmap pixels. The smaller axis factor is
            // used for both axes, so selection coordinates scale uniformly. For example, a 2480 px
            // bitmap shown 620 px wide gives 4.0.
            float dw = ((float) bmpw) / previewWidth;
            float dh = ((float) bmph) / previewHeight;

            float tmp = Math.min(dw, dh);

            // Crop the selected region from the full-size page bitmap.
            resultBitmap = Bitmap.createBitmap(
                    bitmap, (int)(cropX * tmp),
                    (int)(cropY * tmp),
                    (int)(cropWidth * tmp), (int)(cropHeight * tmp));

            // Convert the cropped bitmap into a Leptonica Pix for further processing.
            pix = ReadFile.readBitmap32(resultBitmap);

            if (pix == null) {
                return false;
            }

            int w = pix.getWidth();
            int h = pix.getHeight();

            // Upscale factor that fits the crop inside the paper size at 300 dpi. For example, a
            // 600x400 crop against 2550x3300 gives min(4.25, 8.25) = 4.25.
            float ratio = (float) Math.min(((double) paperWidth) / w, ((double) paperHeight) / h);

            // Never downscale the crop; only upscale it towards the target size.
            if (ratio < 1.0f)
                ratio = 1.0f;

            scaled = Scale.scaleWithoutSharpening(pix, ratio);
            gray = Convert.convertTo8(scaled);
            // Each intermediate is set to null right after its g() call, so the finally block does
            // not call g() on it a second time.
            scaled.recycle();
            scaled = null;

            map = AdaptiveMap.backgroundNormMorph(gray);
            scaled = null;
            gray.recycle();
            gray = null;
            pixc = AdaptiveMap.pixContrastNorm(map, 10, 15, 80, 2, 1);
            map.recycle();
            map = null;
            bin = Binarize.sauvolaBinarizeTiled(pixc);
            pixc.recycle();
            pixc = null;

            if (bin == null) {
                errorMessage = MainActivity.getString("extracted_text_not_found");
                return false;
            }

            // Run Tesseract OCR on the processed image and store the result.
            if (!tessApi.init(ocrDeviceLanguagesFolder, strLangs.toString()))
            {
                errorMessage = MainActivity.getString("tesseract_failed");
                tessApi.end();
                return false;
            }

            tessApi.setPageSegMode(3);
            tessApi.setImage((bin != null) ? bin : pix);
            recognizedText = tessApi.getUTF8Text();

            if (recognizedText == null || recognizedText.isEmpty())
            {
                errorMessage = MainActivity.getString("extracted_text_not_found");
                return false;
            }

            return true;
        }
        catch (Exception ex)
        {
            errorMessage = ex.getMessage();
        }
        finally {
            try
            {
                // Calls g() only on the Pix objects that are still non-null, which covers both
                // early returns and exceptions.
                if (pix != null)
                    pix.recycle();

                if (gray != null)
                    gray.recycle();

                if (scaled != null)
                    scaled.recycle();

                if(map != null)
                    map.recycle();

                if(pixc != null)
                    pixc.recycle();

                if(bin != null)
                    bin.recycle();

                // Runs on every exit path, including success, so tessApi is never reused after
                // recognize returns.
                if(tessApi != null)
                {
                    tessApi.clear();
                    tessApi.end();
                    tessApi = null;
                }
            }
            catch (Exception ex)
            {

            }
        }

        // Reached only after an exception, which leaves errorMessage set to the exception's
        // message.
        return false;
    }

    // Checks whether the requested OCR languages already exist in the local tessdata directory.
    static public boolean hasTrainedData(String localPath, String language) {

        // An empty language string counts as not installed.
        if(language.isEmpty())
            return false;

        // Every requested language must have its own file. One missing file fails the whole set.
        String[] languages = language.split("\\+");
        // localPath is concatenated directly, so it must end with a separator. For example,
        // "/data/" gives "/data/tessdata/eng.traineddata".
        String tessdataPath = localPath + "tessdata" + File.separator;

        for(String lang : languages) {
            String fileName = String.format("%s%s.traineddata", tessdataPath, lang);
            File file = new File(fileName);

            if(!file.exists())
                return false;
        }

        return true;
    }

    // Updates the progress bar while OCR is running.
    protected void updateProgress(Integer... progress)
    {
        if(progressBar != null)
        {
            // Only the first progress value is used, so at least one value must be passed.
            progressBar.setProgress(progress[0]);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        updateProgress(progress);
    }

    // Executes the OCR process on a background thread.
    @Override
    protected Boolean doInBackground(Void... voids) {
        return recognize(voids);
    }

    // Prepares the progress bar before OCR starts.
    @Override
    protected void onPreExecute() {

        if(progressBar != null)
        {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    // Updates the UI after OCR completes, either showing the recognized text
    // or an error message.
    @Override
    protected void onPostExecute(Boolean success) {

        try
        {
            if (progressBar != null)
            {
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
            }

            if (success) {

                // Any previous crop held in the tag is recycled before it is replaced, so the
                // button keeps only the newest bitmap.
                if (previewButton.getTag() != null) {

                    Bitmap tagOne = (Bitmap) previewButton.getTag();

                    if(tagOne != null)
                    {
                        if(!tagOne.isRecycled())
                        {
                            tagOne.recycle();
                            previewButton.setTag(null);
                        }
                    }
                }

                // On success, resultBitmap is handed to the button tag and is not recycled here.
                previewButton.setTag(resultBitmap);

                textEditor.setText(recognizedText);
                resultLayout.setVisibility(View.VISIBLE);
            } else {
                if (errorMessage != null) {

                    errorText.setText(errorMessage);
                    errorLayout.setVisibility(View.VISIBLE);

                    // The crop is recycled only when an error message is shown.
                    if(resultBitmap != null)
                    {
                        if(!resultBitmap.isRecycled())
                        {
                            resultBitmap.recycle();
                            resultBitmap = null;
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {

        }
    }

}
