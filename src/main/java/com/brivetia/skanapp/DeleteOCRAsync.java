/*
 * Removes a downloaded OCR language in the background. Its trained data file is deleted from the
 * tessdata folder and, for Arabic or Hindi, so is a fixed set of extra cube files. The language
 * code is also passed to removeVerified on the transfer service's observer. Any error message is
 * shown afterwards on the UI thread.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;

public class DeleteOCRAsync extends AsyncTask<Void, Integer, Boolean>
{
    private static final String TAG="DeleteOCRAsync";

    private ProgressBar mPB = null;
    private OCRLanguage mOL = null;
    private String mTessdataFolder=null;
    private String mErrMsg=null;
    private MainActivity mActivity = null;

    public DeleteOCRAsync(OCRLanguage ol, String tessdataFolder, ProgressBar pb, MainActivity activity)
    {
        mOL = ol;
        mTessdataFolder=tessdataFolder;
        mPB = pb;
        mActivity=activity;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        try
        {
            // Plain concatenation, so tessdataFolder must end with a separator for the file name
            // to land inside the folder.
            String targetFn=String.format("%s%s", mTessdataFolder, mOL.getFileName());
            File fTemp = null;
            //Trained data file
            fTemp=new File(targetFn);
            if(fTemp.exists())
                fTemp.delete();
            // the engine no longer counts the language as downloaded and checked
            if (mActivity.mCloudTransferService != null && mActivity.mCloudTransferService.mObserver != null)
                mActivity.mCloudTransferService.mObserver.removeVerified(mOL.getCode());
            // The Arabic code is matched ignoring case and the Hindi code exactly; other languages
            // have no extra files, and extra files that are missing are skipped.
            if(mOL.getCode().equalsIgnoreCase("ara")) //Arabic files
            {
                String[] lstAraFnames = new String[]{"ara.cube.bigrams", "ara.cube.fold", "ara.cube.lm", "ara.cube.nn",
                        "ara.cube.params", "ara.cube.word-freq", "ara.cube.size"};
                for(String fn: lstAraFnames){
                    targetFn=String.format("%s%s", mTessdataFolder, fn);
                    fTemp=new File(targetFn);
                    if(fTemp.exists())
                        fTemp.delete();
                }
            }
            else if(mOL.getCode().equals("hin")){ //HINDI files
                String[] lstHinFnames = new String[]{"hin.cube.bigrams", "hin.cube.fold", "hin.cube.lm", "hin.cube.nn",
                        "hin.cube.params", "hin.cube.word-freq", "hin.tesseract_cube.nn"};
                for(String fn: lstHinFnames){
                    targetFn=String.format("%s%s", mTessdataFolder, fn);
                    fTemp=new File(targetFn);
                    if(fTemp.exists())
                        fTemp.delete();
                }
            }

            // Missing files are not treated as errors, so only an exception leads to false.
            return true;
        }
        catch(Exception e)
        {
            mErrMsg=e.getMessage();
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
        if(mPB!=null){
            mPB.setProgress(values[0]);
        }
    }

    @Override
    protected void onPreExecute()
    {
        if(mPB!=null){
            mPB.setIndeterminate(true);
            mPB.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        if(mPB!=null){
            mPB.setProgress(0);
            mPB.setVisibility(View.GONE);
        }

        // Success needs no message; only a non-null error text is shown.
        if(result==true){
        }
        else {
            //Show Error Message
            if(mErrMsg!=null){
                mActivity.showMessage(mErrMsg);
            }
        }
    }
}
