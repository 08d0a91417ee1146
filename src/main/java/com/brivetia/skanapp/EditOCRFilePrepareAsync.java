package com.brivetia.skanapp;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.documentfile.provider.DocumentFile;

import com.brivetia.skanapp.pdf.GPDFContents;
import com.brivetia.skanapp.pdf.GPDFDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

/**
 * Loads one page of a PDF in the background for OCR or image editing. A true result means mBmp and
 * mContents are ready to hand to doOCREditing.
 */
public class EditOCRFilePrepareAsync extends AsyncTask<Void, Integer, Boolean>
{
    private static final String TAG = "EditOCRFilePrepareAsync";

    private ContentResolver mCR;
    private ProgressBar mPB = null;
    private String mErrMsg = null;
    private MainActivity mActivity = null;
    private String mPath = "";
    private Bitmap mBmp = null;
    private int mIdx = 0;
    private int mTotal = 1;
    private boolean mIsSourceSAF = false;
    private GPDFContents mContents = null;
    private boolean mEditOCRorImage = true; // true = editOCR; false = editImage
    public EditOCRFilePrepareAsync(String path, int idx, ContentResolver cr, boolean isSourceSAF, boolean editOCRorImage, ProgressBar pb, MainActivity activity)
    {
        // get path
        mPath = path;
        // get index
        mIdx = idx;
        // get cr
        mCR = cr;
        // get pb
        mPB = pb;
        // get isSAF
        mIsSourceSAF = isSourceSAF;
        // get editOCRorImage
        mEditOCRorImage = editOCRorImage;
        // get activity
        mActivity = activity;
    }
    @Override
    protected Boolean doInBackground(Void... params)
    {
        // Any exception from the copy or the PDF calls becomes mErrMsg and a false result, which
        // onPostExecute then shows.
        try
        {
            // ensure that path is pdf
            if (!mPath.toLowerCase().endsWith(".pdf"))
            {
                // error msg
                mErrMsg = String.format(
                        "%s%s%s %s",
                        MainActivity.getString("select_single_file"),
                        System.getProperty("line.separator"),
                        MainActivity.getString("supported_formats"),
                        String.format(" %s", ".pdf"));
                // The extension check ignores case, so "A.PDF" gets past this point.
                return false;
            }
            // if source is saf
            if (mIsSourceSAF)
            {
                // In SAF mode only content: URIs are handled. Any other path reaches the final
                // return false with mErrMsg still null, so no message is shown.
                if (mPath.startsWith("content:"))
                {
                    // convert to uri
                    Uri fileUri = Uri.parse(mPath);
                    // This check ignores case, like the first one.
                    if (mPath.toLowerCase().endsWith(".pdf"))
                    {
                        // obtain documentfile
                        DocumentFile doc = DocumentFile.fromSingleUri(mActivity.getApplicationContext(), fileUri);
                        // if doc is valid
                        if (doc.exists() && doc.isFile() && doc.canRead())
                        {
                            // obtain is stream
                            InputStream is = mCR.openInputStream(fileUri);
                            // temp copy of the document
                            String outputPath = String.format("%s%s%s",
                                    MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp"),
                                    File.separator,
                                    doc.getName());
                            // The PDF calls take a file path, so the SAF document is first copied
                            // to a local temp file named after the document.
                            File local = new File(outputPath);
                            // convert to source channel
                            ReadableByteChannel sourceChannel = null; FileChannel destChannel = null;
                            try
                            {
                                sourceChannel = Channels.newChannel(is);
                                // create destination channel
                                destChannel = new FileOutputStream(local).getChannel();
                                // Transfer data from source channel into destination
                                long pos = 0, count = 65536L;
                                // Each transferFrom moves at most 64 KiB starting at pos. The loop
                                // advances pos until a call moves nothing, which for a
                                // stream-backed channel means end of input.
                                long transfered = 0;

                                while (true)
                                {
                                    // obtain transferred
                                    transfered = destChannel.transferFrom(sourceChannel, pos, count);
                                    // if transferred <= 0
                                    if (transfered <= 0)
                                        // break
                                        break;
                                    // update pos
                                    pos += transfered;
                                }
                            }
                            catch (Exception e)
                            {
                                // set err msg
                                mErrMsg = e.getMessage();
                                return false;
                            }
                            finally
                            {
                                // Closing in finally releases both channels and the stream whether
                                // or not the copy failed.
                                if (sourceChannel != null)
                                    sourceChannel.close();
                                if (destChannel != null)
                                    destChannel.close();
                                if (is != null)
                                    is.close();
                            }
                            // initialize err msg object
                            StringBuilder errMsg = new StringBuilder();
                            // extract page count
                            mTotal = GPDFDocument.extractPageCount(outputPath);
                            // create contents with empty data
                            mContents = new GPDFContents(0, 0, 0L);
                            // set page number
                            mContents.setPageNumber(mIdx + 1);
                            // set path to temp file
                            mContents.setPath(outputPath, "");
                            // run ocr only on selected page
                            mBmp = GPDFDocument.extractImage(outputPath, mIdx + 1, errMsg, mContents);
                            // set path to original mPath again
                            mContents.setPath(mPath, doc.getName());
                            // delete temp file
                            local.delete();
                            // By here the temp copy is deleted and the contents point back at the
                            // original URI and name. mIdx is 0-based while the PDF pages are
                            // 1-based, so mIdx 0 is page 1.
                            if (mBmp != null)
                            {
                                // select first word
                                mContents.setSelectedWordIndex(-1);
                                // Resetting the index to -1 makes selectNextWord start from before
                                // the first word, so any selection set during extraction is
                                // replaced.
                                mContents.selectNextWord();
                                return true;
                            }
                            else
                                return false;
                        }
                        else
                        {
                            // error msg
                            mErrMsg = MainActivity.getString("error_file_not_found");
                            return false;
                        }
                    }
                }
            }
            else
            {
                // get pdf file
                File pdfFile = new File(mPath);
                // if doc doesn't exists
                if (!pdfFile.exists())
                {
                    // error msg
                    mErrMsg = MainActivity.getString("error_file_not_found");
                    return false;
                }
                else
                {
                    // initialize err msg object
                    StringBuilder errMsg = new StringBuilder();
                    // get page count
                    mTotal = GPDFDocument.extractPageCount(mPath);
                    // The result is discarded. In this branch no temp copy is made because the
                    // file is read in place.
                    MainActivity.getOutputDCIMFolderPerm_OT("SkanApp/Temp");
                    // create contents with empty data
                    mContents = new GPDFContents(0, 0, 0L);
                    // set page number
                    mContents.setPageNumber(mIdx + 1);
                    // set path to file
                    mContents.setPath(mPath, pdfFile.getName());
                    // run ocr only on selected page
                    mBmp = GPDFDocument.extractImage(mPath, mIdx + 1, errMsg, mContents);
                    if (mBmp != null)
                    {
                        // select first word
                        if (!mContents.isWordSelected())
                        {
                            // Unlike the SAF branch, a selection left by extraction is kept, and
                            // index 0 is set only when none exists.
                            mContents.setSelectedWordIndex(0);
                        }
                        return true;
                    }
                    else
                        return false;
                }
            }
            // Reached only in SAF mode, for a non-content: path.
            return false;
        }
        catch (Exception e)
        {
            // set err msg
            mErrMsg = e.getMessage();
            // report failure
            return false;
        }
    }
    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        if (mPB != null)
            // change progress
            mPB.setProgress(progress[0]);
    }
    @Override
    protected void onPreExecute()
    {
        if (mPB != null)
        {
            // show waiting bar
            mPB.setIndeterminate(true);
            mPB.setVisibility(View.VISIBLE);
        }
    }
    @Override
    protected void onPostExecute(Boolean result)
    {
        if (mPB != null)
        {
            // hide waiting bar
            mPB.setProgress(0);
            mPB.setVisibility(View.GONE);
        }
        // if result successful
        if (result)
        {
            // Without a preview, a successful result is dropped silently.
            if (mActivity.mPreview != null)
            {
                // get camera preview layout
                FrameLayout cpl = mActivity.findViewById(R.id.camera_preview);
                // get cloud browse layout
                View cl = cpl.findViewById(MainActivity.BROWSE_LAYOUT_ID);
                if (cl != null)
                    // hide cloud layout
                    cl.setVisibility(View.GONE);
                // doOCREditing edit mode, with image data...
                mActivity.doOCREditing(mIdx, mTotal, mPath, mIsSourceSAF, mEditOCRorImage, mBmp, mContents);
                // set preview to edit mode
                mActivity.mPreview.setOCREditing(true);
            }
        }
        else
        {
            // mErrMsg stays null when extraction returns no bitmap, because the text in the local
            // errMsg builder is not copied here. Nothing is shown in that case.
            if (mErrMsg != null)
                // report err
                mActivity.showMessage(mErrMsg);
        }
    }
}
