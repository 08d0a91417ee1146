/*
 * Deletes an image file in the background and clears the stored signature path, both in
 * MainActivity.PATH_SIGNATURE and in the saved "PathSignature" setting. Errors are only printed;
 * the UI side only shows and hides the progress bar.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;

public class DeleteImageAsync extends AsyncTask<Void, Integer, Void>
{
    private static final String TAG="DeleteImageAsync";

    private ProgressBar mPB=null;
    private MainActivity mActivity = null;
    private String mPath = "";

    public DeleteImageAsync(String path, ProgressBar pb, MainActivity context)
    {
        mPath=path;
        mPB=pb;
        mActivity=context;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        try
        {
            File f=new File(mPath);
            if(f.exists()){
                f.delete();
            }
            // The signature is cleared and saved even when no file existed at mPath.
            MainActivity.PATH_SIGNATURE = "";
            //Save Changes
            mActivity.saveSettingSTRING_OT("PathSignature", MainActivity.PATH_SIGNATURE);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values)
    {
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
    protected void onPostExecute(Void result)
    {
        if(mPB!=null){
            mPB.setProgress(0);
            mPB.setVisibility(View.GONE);
        }
    }
}
