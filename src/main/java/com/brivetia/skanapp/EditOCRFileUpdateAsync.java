/*
 * Saves an edit of one PDF page on a background thread, then reopens that page for OCR editing on
 * the UI thread. doInBackground takes one of three routes: a plain file path, a path flagged as
 * SAF that is not a content URI (handled like a plain file), or a content URI ending in .pdf,
 * which is copied to a temp file, edited there and copied back. On every route, mEditOCRorImage
 * chooses between two edits: rewriting the page text with GPDFDocument.writeEditedPdf, optionally
 * after a fresh OCR pass, or burning pen strokes and a signature into the page bitmap with
 * doUpdatePDFImage. The fields mBmp, mContents and mErrMsg carry the rendered page, its word state
 * and any error from the worker thread to onPostExecute, which either calls
 * MainActivity.doOCREditing or shows the error.
 */
package com.brivetia.skanapp;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.documentfile.provider.DocumentFile;

import com.brivetia.skanapp.pdf.GPDFContents;
import com.brivetia.skanapp.pdf.GPDFDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;

/**
 * Takes no input values and reports Integer progress; the Boolean result from doInBackground
 * decides whether onPostExecute reopens the editor or shows mErrMsg.
 */
public class EditOCRFileUpdateAsync extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = "EditOCRFileUpdateAsync";

    /**
     * May be null; every use checks for null first.
     */
    private ProgressBar mPB = null;
    /**
     * Stays null on some failure paths, and onPostExecute then shows nothing.
     */
    private String mErrMsg = null;
    private MainActivity mActivity = null;
    private GPDFContents mContents = null;
    private boolean mRunOCR = false;
    private Bitmap mBmpSign = null;
    private Rect mRectSign = null;
    /**
     * In image mode this is the caller's bitmap and is drawn on directly; after a successful save
     * it holds the page bitmap handed to doOCREditing.
     */
    private Bitmap mBmp = null;
    /**
     * Read only by doUpdatePDFImage, so it must be non-null when mEditOCRorImage is false.
     */
    private ArrayList<DrawLine> mEditPoints = null;
    /**
     * Zero-based page index; GPDFDocument calls receive mIdx + 1 as the page number.
     */
    private int mIdx = 0;
    /**
     * Not used in the work itself; only passed through to doOCREditing.
     */
    private int mTotal = 1;
    private boolean mIsSourceSAF = false;
    /**
     * True edits the page text (with optional OCR); false draws mEditPoints and the signature onto
     * mBmp.
     */
    private boolean mEditOCRorImage = true;
    private ContentResolver mCR = null;
    public EditOCRFileUpdateAsync(GPDFContents contents, int total, ContentResolver contentResolver, boolean isSourceSAF,
                           boolean editOCRorImage, Bitmap bitmap, ArrayList<DrawLine> lines, Bitmap bitmapSign, Rect rectSign,
                           boolean runOCR, ProgressBar pb, MainActivity act) {
        mContents = contents;
        mTotal = total;
        // Page number 1 gives mIdx 0, the only index that refreshes a thumbnail.
        mIdx = contents.getPageNumber() - 1;
        mRunOCR = runOCR;
        mCR = contentResolver;
        mPB = pb;
        mIsSourceSAF = isSourceSAF;
        mBmp = bitmap;
        mEditOCRorImage = editOCRorImage;
        mEditPoints = lines;
        mBmpSign = bitmapSign;
        mRectSign = rectSign;
        mActivity = act;
    }

    /**
     * Returns true only when the edited page was written back and, on the text route, rendered
     * again; false pairs with mErrMsg, which may be null.
     */
    @Override
    protected Boolean doInBackground(Void... voids) {
        boolean ret = false;
        try {
            // Even when the SAF flag is set, a path without the content: scheme is still opened as
            // an ordinary File below.
            if (mIsSourceSAF) {
                String path = mContents.getPath();
                if (!path.startsWith("content:")) {
                    File existingFile = new File(mContents.getPath());
                    if (!existingFile.exists()) {
                        mErrMsg = MainActivity.getString("error_file_not_found");
                        return false;
                    }
                    // The temp folder must have room for a full copy of the PDF: a 25,000,000-byte
                    // file with 10,000,000 bytes usable fails here with low_disk_space.
                    long flenExisting = existingFile.length();
                    StringBuilder errSBOrg = new StringBuilder();
                    StringBuilder errSB = new StringBuilder();
                    File fileTemp = new File(MainActivity.getOutputDCIMFolderPerm_OT(
                        String.format("SkanApp/Temp")));
                    long freeSpaceTemp = fileTemp.getUsableSpace();
                    if (freeSpaceTemp < flenExisting) {
                        long sizeMBOrg = flenExisting / 1000000;
                        long freeSizeTmpMB = freeSpaceTemp / 1000000;
                        mErrMsg = String.format("%s", MainActivity.getString("low_disk_space"));
                        return false;
                    }
                    if (mEditOCRorImage) {
                        String fnameTmpThumb = null;
                        boolean runOCRContent = false;
                        // OCR runs only when requested and when the configured timeout is at least
                        // 10 seconds; otherwise runOCRContent stays false and only the edited
                        // words are written.
                        if (mRunOCR && (MainActivity.OCR_TIMEOUT_SEC >= 10)) {
                            // The JPEG name is the PDF name with the page number appended, so
                            // scan.pdf page 3 becomes scan.pdf3.jpg in the temp folder.
                            fnameTmpThumb = String.format("%s%s%s%s%s",
                                MainActivity.getOutputDCIMFolderPerm_OT(String.format("SkanApp/Temp")),
                                File.separator,
                                existingFile.getName(),
                                mContents.getPageNumber(),
                                ".jpg");

                            // Drops the current word list before the page is rendered again into
                            // mContents from the file on disk.
                            mContents.clearWords();
                            mBmp = GPDFDocument.extractImage(mContents.getPath(),
                                mIdx + 1, errSBOrg, mContents);
                            if (mBmp == null) {
                                mErrMsg = MainActivity.getString("error_file_not_found");
                                return false;
                            }

                            File fileJPG = new File(fnameTmpThumb);
                            // The rendered page is saved as a quality-100 JPEG because
                            // runOcrOnContents reads its input from this file path.
                            if (!mActivity.saveFile_OT(mBmp, fileJPG, 100)) {
                                mErrMsg = MainActivity.getString("error_file_not_found");
                                return false;
                            }
                            String languagesCSV = MainActivity.getSettingsPerm_OT(DestinationType.PDF)
                                .getField(FieldType.OCRLanguagesCSV);
                            String path4conf = String.format("%s%s",
                                MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Config"), File.separator);
                            GPDFDocument docOCR = new GPDFDocument("", "", "", 0, "", path4conf,
                                MainActivity.getLanguageCodes(languagesCSV), null);
                            // A non-empty OCR result replaces the page's text stream, and
                            // runOCRContent tells writeEditedPdf to use it; an empty result keeps
                            // the existing text.
                            String contentsOCR = docOCR.runOcrOnContents(
                                MainActivity.OCR_TIMEOUT_SEC, 10, mContents, fnameTmpThumb);
                            if (!contentsOCR.isEmpty()) {
                                runOCRContent = true;
                                mContents.setTextStream(contentsOCR);
                            }

                            // A failed delete of the temp JPEG is ignored because the PDF edit
                            // does not depend on it.
                            try {
                                if (fileJPG.exists()) {
                                    fileJPG.delete();
                                }
                            }
                            catch (Exception e) {
                            }
                        }
                        // Writes the edited page back into the same file path; the text collected
                        // in errSB becomes the shown error.
                        if (!GPDFDocument.writeEditedPdf(mContents.getPath(), mIdx + 1,
                            errSBOrg, mContents, runOCRContent, errSB)) {
                            mErrMsg = errSB.toString();
                            return false;
                        }
                        mContents.clearWords();
                        if (!mRunOCR) {
                            // clear the selection
                            mContents.setSelectedWordIndex(-1);
                        }
                        // Renders the page again from the file just written, so mBmp and the word
                        // list reflect what was saved; a null result returns false with mErrMsg
                        // unset, so no message is shown.
                        mBmp = GPDFDocument.extractImage(mContents.getPath(),
                            mIdx + 1, errSBOrg, mContents);
                        if (mBmp == null) {
                            return false;
                        }
                        // Moves the selection back to the start, then lets selectNextWord advance
                        // it to the next selectable word.
                        mContents.setSelectedWordIndex(0);
                        mContents.selectNextWord();
                        return true;
                    }
                    else {
                        // Image edit on a file the app can write directly, so the thumbnail beside
                        // it may be refreshed.
                        return doUpdatePDFImage(mContents.getPath(), mIdx + 1,
                            mContents, true, errSB);
                    }
                } else {
                    // A content URI must be copied out before editing, because the GPDFDocument
                    // calls below work on file paths.
                    Uri uri = Uri.parse(path);
                    if (path.toLowerCase().endsWith(".pdf")) {
                        DocumentFile dFile = DocumentFile.fromSingleUri(mActivity.getApplicationContext(), uri);
                        // The file is both read and later overwritten, so all four checks must
                        // pass.
                        if (!dFile.exists() || !dFile.isFile() || !dFile.canRead() || !dFile.canWrite()) {
                            mErrMsg = MainActivity.getString("error_file_save");
                            return false;
                        }
                        InputStream sourceIS = mCR.openInputStream(uri);
                        String fnameTmpOrg = String.format("%s%s%s",
                            MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"),
                            File.separator, dFile.getName());
                        // The temp copy keeps the document's display name, so the OCR JPEG name
                        // below is derived from that name.
                        File tempFile = new File(fnameTmpOrg);
                        ReadableByteChannel src = null;
                        FileChannel dest = null;
                        try {
                            src = Channels.newChannel(sourceIS);
                            dest = new FileOutputStream(tempFile).getChannel();
                            long position = 0;
                            while (true) {
                                // Copies in 65,536-byte chunks at an advancing position until
                                // transferFrom returns 0; a 150,000-byte file takes 65,536, 65,536
                                // and 18,928 bytes, then stops.
                                long flen = dest.transferFrom(src, position, 65536);
                                if (flen > 0) {
                                    position += flen;
                                } else break;
                            }
                            // The channels are closed before editing so all copied bytes are in
                            // the temp file before GPDFDocument opens it by name.
                            src.close();
                            src = null;
                            dest.close();
                            dest = null;
                            sourceIS.close();

                            if (mEditOCRorImage) {
                                StringBuilder errSBOrg = new StringBuilder();
                                StringBuilder errSB = new StringBuilder();
                                String fnameTmpThumb = null;
                                boolean runOCRContent = false;
                                if (mRunOCR && (MainActivity.OCR_TIMEOUT_SEC >= 10)) {
                                    // Same OCR sequence as the direct-file route, but reading and
                                    // writing the temp copy instead of the URI.
                                    fnameTmpThumb = String.format("%s%s%s%s%s",
                                        MainActivity.getOutputDCIMFolderPerm_OT(String.format("SkanApp/Temp")),
                                        File.separator,
                                        tempFile.getName(),
                                        mContents.getPageNumber(),
                                        ".jpg");

                                    mContents.clearWords();
                                    mBmp = GPDFDocument.extractImage(fnameTmpOrg,
                                        mIdx + 1, errSBOrg, mContents);
                                    if (mBmp == null) {
                                        mErrMsg = MainActivity.getString("error_file_not_found");
                                        return false;
                                    }

                                    File fileJPG = new File(fnameTmpThumb);
                                    if (!mActivity.saveFile_OT(mBmp, fileJPG, 100)) {
                                        mErrMsg = MainActivity.getString("error_file_not_found");
                                        return false;
                                    }
                                    String languagesCSV = MainActivity.getSettingsPerm_OT(DestinationType.PDF)
                                        .getField(FieldType.OCRLanguagesCSV);
                                    String path4conf = String.format("%s%s",
                                        MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Config"), File.separator);
                                    GPDFDocument docOCR = new GPDFDocument("", "", "", 0, "", path4conf,
                                        MainActivity.getLanguageCodes(languagesCSV), null);
                                    String contentsOCR = docOCR.runOcrOnContents(
                                        MainActivity.OCR_TIMEOUT_SEC, 10, mContents, fnameTmpThumb);
                                    if (!contentsOCR.isEmpty()) {
                                        runOCRContent = true;
                                        mContents.setTextStream(contentsOCR);
                                    }

                                    try {
                                        if (fileJPG.exists()) {
                                            fileJPG.delete();
                                        }
                                    }
                                    catch (Exception e) {
                                    }
                                }
                                if (!GPDFDocument.writeEditedPdf(fnameTmpOrg, mIdx + 1,
                                    errSBOrg, mContents, runOCRContent, errSB)) {
                                    mErrMsg = errSB.toString();
                                    return false;
                                }
                                mContents.clearWords();
                                if (!mRunOCR) {
                                    // clear the selection
                                    mContents.setSelectedWordIndex(-1);
                                }
                                mBmp = GPDFDocument.extractImage(fnameTmpOrg,
                                    mIdx + 1, errSBOrg, mContents);
                                // Unlike the direct-file routes, a failed render here reports
                                // error_file_save.
                                if (mBmp == null) {
                                    mErrMsg = MainActivity.getString("error_file_save");
                                    return false;
                                }
                            } else {
                                StringBuilder errSB = new StringBuilder();
                                // Thumbnail update is off because fnameTmpOrg lies in the temp
                                // folder; the thumbnail for the URI is handled after the copy
                                // back.
                                ret = doUpdatePDFImage(fnameTmpOrg, mIdx + 1,
                                    mContents, false, errSB);
                                if (!ret) {
                                    return false;
                                }
                            }
                            // Copies the edited temp file back over the original document.
                            FileInputStream fis = null;
                            OutputStream destOS = null;
                            try {
                                fis = new FileInputStream(tempFile);
                                // Mode "wt" truncates the target, so a shorter edited file leaves
                                // no trailing bytes from the old content.
                                destOS = mCR.openOutputStream(uri, "wt");
                                byte[] byteArray = new byte[65536];
                                int l = 0;
                                while ((l = fis.read(byteArray)) != -1) {
                                    destOS.write(byteArray, 0, l);
                                }
                                fis.close();
                                fis = null;
                                if (destOS != null) {
                                    destOS.close();
                                    destOS = null;
                                }
                                // The temp copy is deleted only after a successful copy back; if
                                // an exception occurs it is left in place.
                                tempFile.delete();
                                tempFile = null;
                                // only an edited page image refreshes the thumbnail
                                if (!mEditOCRorImage && mIdx == 0) {
                                    // Builds the thumbnail key from the URI's last segment with
                                    // colons turned into separators, so a segment like
                                    // vol:dir/a.pdf becomes vol/dir/a.pdf.
                                    String pathOrg = uri.getLastPathSegment();
                                    pathOrg = pathOrg.replace(":", File.separator);
                                    String tmpFileName = FileNode.getThumbailPathSAF(
                                        MainActivity.getOutputDCIMFolderPerm_OT(String.format("SkanApp/Temp")),
                                        pathOrg, ".thumb");
                                    Bitmap bmpTmb = AppSettings.makeSquareThumbnail(mBmp,
                                        PreviewOverlay.getPreviewListViewThumbnailWidth());
                                    File fileThumb = new File(tmpFileName);
                                    // Only an existing thumbnail is overwritten; none is created.
                                    if (fileThumb.exists()) {
                                        AppSettings.saveJpeg(bmpTmb, tmpFileName, 100);
                                    }
                                }
                            } catch (Exception e) {
                                // The exception message becomes the error and may be null, in
                                // which case no message is shown.
                                mErrMsg = e.getMessage();
                                return false;
                            } finally {
                                try {
                                    if (fis != null) {
                                        fis.close();
                                        fis = null;
                                    }
                                    if (destOS != null) {
                                        destOS.close();
                                        destOS = null;
                                    }
                                } catch (Exception e) {
                                }
                            }
                            // The selection is reset only when a page bitmap exists to show it on.
                            if (mBmp != null) {
                                mContents.setSelectedWordIndex(0);
                                mContents.selectNextWord();
                            }
                            ret = true;
                        } catch (Exception e) {
                            // Any failure during copy or edit ends here; the finally block closes
                            // whatever streams are still open.
                            mErrMsg = e.getMessage();
                            ret = false;
                        } finally {
                            try {
                                if (src != null) {
                                    src.close();
                                    src = null;
                                }
                                if (dest != null) {
                                    dest.close();
                                    dest = null;
                                }
                                if (sourceIS != null) {
                                    sourceIS.close();
                                    sourceIS = null;
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                    else {
                        // A content URI not ending in ".pdf", in any case, fails with mErrMsg left null, so
                        // onPostExecute shows no message.
                        ret = false;
                    }
                }
            } else {
                // Non-SAF route: the same steps as the SAF file-path route, differing only in how
                // the selection is restored at the end.
                File existingFile = new File(mContents.getPath());
                if (!existingFile.exists()) {
                    mErrMsg = MainActivity.getString("error_file_not_found");
                    return false;
                }
                long flenExisting = existingFile.length();
                StringBuilder errSBOrg = new StringBuilder();
                StringBuilder errSB = new StringBuilder();
                File fileTemp = new File(MainActivity.getOutputDCIMFolderPerm_OT(
                    String.format("SkanApp/Temp")));
                long freeSpaceTemp = fileTemp.getUsableSpace();
                if (freeSpaceTemp < flenExisting) {
                    long sizeMBOrg = flenExisting / 1000000;
                    long freeSizeTmpMB = freeSpaceTemp / 1000000;
                    mErrMsg = String.format("%s", MainActivity.getString("low_disk_space"));
                    return false;
                }
                if (mEditOCRorImage) {
                    String fnameTmpThumb = null;
                    boolean runOCRContent = false;
                    if (mRunOCR && (MainActivity.OCR_TIMEOUT_SEC >= 10)) {
                        fnameTmpThumb = String.format("%s%s%s%s%s",
                            MainActivity.getOutputDCIMFolderPerm_OT(String.format("SkanApp/Temp")),
                            File.separator,
                            existingFile.getName(),
                            mContents.getPageNumber(),
                            ".jpg");

                        mContents.clearWords();
                        mBmp = GPDFDocument.extractImage(mContents.getPath(),
                            mIdx + 1, errSBOrg, mContents);
                        if (mBmp == null) {
                            mErrMsg = MainActivity.getString("error_file_not_found");
                            return false;
                        }

                        File fileJPG = new File(fnameTmpThumb);
                        if (!mActivity.saveFile_OT(mBmp, fileJPG, 100)) {
                            mErrMsg = MainActivity.getString("error_file_not_found");
                            return false;
                        }
                        String languagesCSV = MainActivity.getSettingsPerm_OT(DestinationType.PDF)
                            .getField(FieldType.OCRLanguagesCSV);
                        String path4conf = String.format("%s%s",
                            MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Config"), File.separator);
                        GPDFDocument docOCR = new GPDFDocument("", "", "", 0, "", path4conf,
                            MainActivity.getLanguageCodes(languagesCSV), null);
                        String contentsOCR = docOCR.runOcrOnContents(
                            MainActivity.OCR_TIMEOUT_SEC, 10, mContents, fnameTmpThumb);
                        if (!contentsOCR.isEmpty()) {
                            runOCRContent = true;
                            mContents.setTextStream(contentsOCR);
                        }

                        try {
                            if (fileJPG.exists()) {
                                fileJPG.delete();
                            }
                        }
                        catch (Exception e) {
                        }
                    }
                    if (!GPDFDocument.writeEditedPdf(mContents.getPath(), mIdx + 1,
                        errSBOrg, mContents, runOCRContent, errSB)) {
                        mErrMsg = errSB.toString();
                        return false;
                    }
                    mContents.clearWords();
                    if (!mRunOCR) {
                        // clear the selection
                        mContents.setSelectedWordIndex(-1);
                    }
                    mBmp = GPDFDocument.extractImage(mContents.getPath(),
                        mIdx + 1, errSBOrg, mContents);
                    if (mBmp == null) {
                        return false;
                    }
                    // Keeps a selection that survived the render and falls back to index 0 only
                    // when no word is selected.
                    if (!mContents.isWordSelected()) {
                        mContents.setSelectedWordIndex(0);
                    }
                    return true;
                }
                else {
                    return doUpdatePDFImage(mContents.getPath(), mIdx + 1,
                        mContents, true, errSB);
                }
            }
        } catch (Exception e) {
            // Exceptions outside the content-URI copy land here; ret is still false, so the task
            // fails with the exception message.
            mErrMsg = e.getMessage();
        }
        return ret;
    }

    /**
     * Draws the pen strokes and signature into mBmp, stores mBmp as page mIdx + 1 of fname, and
     * optionally refreshes the first-page thumbnail; returns false only when the export fails.
     */
    private boolean doUpdatePDFImage(String fname, int pageNum, GPDFContents contents,
        boolean updateThumbNail, StringBuilder errSB) {
        // The canvas draws straight into mBmp, so the caller's bitmap itself is changed and must
        // be mutable.
        Canvas canvas = new Canvas(mBmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paint.setColor(Color.WHITE);
        for (DrawLine dLine : mEditPoints) {
            int lineSize = dLine.POINTS.size();
            // Strokes with a single point draw nothing and are skipped.
            if (lineSize > 1) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(dLine.PEN_COLOR);
                switch (dLine.PEN_WIDTH_TYPE) {
                    case THIN:
                        paint.setStrokeWidth(DrawLine.PEN_WIDTH_THIN);
                        break;
                    case MID:
                        paint.setStrokeWidth(DrawLine.PEN_WIDTH_MID);
                        break;
                    case THICK:
                        paint.setStrokeWidth(DrawLine.PEN_WIDTH_THICK);
                        break;
                }
                Path path1 = new Path();
                PointF prev = dLine.POINTS.get(0);
                // Screen points are shifted by the view offset and scaled into bitmap pixels: with
                // LEFT 40 and SCALE 2, a touch at x 90 lands at bitmap x 100.
                path1.moveTo((prev.x - DrawLine.LEFT) * DrawLine.SCALE,
                    (prev.y - DrawLine.TOP) * DrawLine.SCALE);
                // i also advances inside get, so each pass reads indices 1, 3, 5 and so on; quadTo
                // uses the previously read point as its control point, and lineTo is used when the
                // advanced index equals lineSize, as for index 3 of a 4-point stroke.
                int i = 1;
                for (; i < lineSize; i++) {
                    PointF pt = dLine.POINTS.get(i++);
                    if (i == lineSize) {
                        path1.lineTo((pt.x - DrawLine.LEFT) * DrawLine.SCALE,
                            (pt.y - DrawLine.TOP) * DrawLine.SCALE);
                    }
                    else {
                        path1.quadTo((prev.x - DrawLine.LEFT) * DrawLine.SCALE,
                            (prev.y - DrawLine.TOP) * DrawLine.SCALE,
                            (pt.x - DrawLine.LEFT) * DrawLine.SCALE,
                            (pt.y - DrawLine.TOP) * DrawLine.SCALE);
                    }
                    prev = pt;
                }
                canvas.drawPath(path1, paint);
            }
        }
        // The signature is drawn after the strokes so it sits on top; a null source rect scales
        // the whole signature bitmap into mRectSign.
        if (mBmpSign != null) {
            paint.setColor(Color.WHITE);
            canvas.drawBitmap(mBmpSign, null, mRectSign, paint);
        }
        // Stores the drawn bitmap as the page image; errSB supplies the message on failure.
        if (!GPDFDocument.exportPageImage(fname, mIdx + 1, mContents, mBmp, errSB)) {
            mErrMsg = errSB.toString();
            return false;
        }
        // Only page index 0 supplies the list thumbnail, and the SAF temp-copy caller turns this
        // off to handle the thumbnail itself.
        if (mIdx == 0 && updateThumbNail) {
            File file = new File(fname);
            Bitmap bmpTmb = AppSettings.makeSquareThumbnail(mBmp,
                PreviewOverlay.getPreviewListViewThumbnailWidth());
            String path2Thumb = FileNode.getThumbnailPath(fname, file.getName(),
                ".thumbnails", ".thumb");
            File fileThumb = new File(path2Thumb);
            // As on the content-URI route, only an existing thumbnail file is overwritten.
            if (fileThumb.exists()) {
                AppSettings.saveJpeg(bmpTmb, path2Thumb, 100);
            }
        }
        // With a signature added, the page is rendered again from the exported file; if that fails
        // mBmp becomes null and the selection step is skipped, but the method still returns true.
        if (mBmpSign != null) {
            StringBuilder errOCR = new StringBuilder();
            mBmp =
                GPDFDocument.extractImage(fname, mIdx + 1, errOCR, mContents);
        }
        if (mBmp != null) {
            if (!mContents.isWordSelected()) {
                mContents.setSelectedWordIndex(0);
            }
        }
        return true;
    }

    /**
     * Shows the first value passed to publishProgress, if a bar was given.
     */
    @Override
    protected void onProgressUpdate(Integer... progressVal) {
        if (mPB != null) {
            mPB.setProgress(progressVal[0]);
        }
    }

    /**
     * Set to indeterminate because the background work reports no progress steps.
     */
    @Override
    protected void onPreExecute() {
        if (mPB != null) {
            mPB.setIndeterminate(true);
            mPB.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Always hides and resets the bar, then either reopens the editor with the saved page or shows
     * the error message.
     */
    @Override
    protected void onPostExecute(Boolean success) {
        if (mPB != null) {
            mPB.setProgress(0);
            mPB.setVisibility(View.GONE);
        }
        if (success) {
            // On success without a preview, nothing more happens after the bar is hidden.
            if (mActivity.mPreview != null) {
                FrameLayout frPreview = (FrameLayout)
                    mActivity.findViewById(R.id.camera_preview);
                View viewBrowser = (View) frPreview.findViewById(MainActivity.BROWSE_LAYOUT_ID);
                if (viewBrowser != null) {
                    viewBrowser.setVisibility(View.GONE);
                }
                // After a signature has been saved into the page, the overlay and old image are
                // cleared from the editing view, and a redraw is scheduled after 500 ms so the
                // view does not keep showing the stale image.
                if (mBmpSign != null) {
                    View editOCRLayout = frPreview.findViewById(MainActivity.OCR_EDITING_LAYOUT_ID);
                    if (editOCRLayout != null) {
                        View editOCRView = editOCRLayout.findViewById(MainActivity.OCR_EDITING_IMAGE_VIEW_ID);
                        if (editOCRView != null) {
                            ((DrawImageView) editOCRView).deleteImageSign();
                            ((DrawImageView) editOCRView).setImageDrawable(null);
                            ((DrawImageView) editOCRView).setImageBitmap(null);
                            editOCRView.refreshDrawableState();
                            editOCRView.postInvalidateDelayed(500);
                        }
                    }
                }
                // Reopens editing at the same page with the page count, path, SAF flag and the
                // freshly rendered bitmap and contents.
                mActivity.doOCREditing(mIdx, mTotal, mContents.getPath(), mIsSourceSAF, true,
                    mBmp, mContents);
                mActivity.mPreview.setOCREditing(true);
            }
        }
        else {
            // A null mErrMsg means a silent failure with no message.
            if (mErrMsg != null) {
                mActivity.showMessage(mErrMsg);
            }
        }
    }
}
