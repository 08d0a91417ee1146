/*
 * Deletes the recorded audio file in the background, then tells the activity there is no clip by
 * passing a null thumbnail to addAudioClip_OT. On success it waits until mActivity.mPreview and
 * its overlay exist, then calls onAudioRecordingReady(false). On failure it shows the collected
 * error text.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import java.io.File;

public class DeleteAudioAsync extends AsyncTask<Void, Integer, Boolean>
{
    private static final String TAG="DeleteAudioAsync";

    private ProgressBar mPB = null;
    private String mAudioRecorderPath=null;
    private String mErrMsg=null;
    private MainActivity mActivity = null;

    public DeleteAudioAsync(String audioRecorderPath, ProgressBar pb, MainActivity activity)
    {
        mAudioRecorderPath=audioRecorderPath;
        mPB=pb;
        mActivity=activity;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        try
        {
            File f= new File(mAudioRecorderPath);
            if(f.exists()) {
                f.delete();
            }

            // The path is cleared even when the file was already gone.
            mAudioRecorderPath=null;
            StringBuilder errOut = new StringBuilder();
            // A false return moves the activity's error text from errOut into mErrMsg.
            if(!mActivity.addAudioClip_OT(null/*ThumbnailBitmap*/, errOut)){
                mErrMsg = errOut.toString();
                return false;
            }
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

        if(result==true){
            //Wait until the preview overlay is ready, then notify it
            final Handler handler = new Handler();
            // The Handler is made on the UI thread in onPostExecute, so the check runs there. It
            // repeats every DELAY_SOUND_MSEC, with no limit, until the preview and its overlay are
            // non-null.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if(mActivity.mPreview!=null && mActivity.mPreview.getPreviewOverlay()!=null){
                        mActivity.mPreview.onAudioRecordingReady(false);
                    }
                    else{
                        handler.postDelayed(this, MainActivity.DELAY_SOUND_MSEC);
                    }
                }
            }, MainActivity.DELAY_SOUND_MSEC);
        }
        else {
            //Show Error Message
            if(mErrMsg!=null){
                mActivity.showMessage(mErrMsg);
            }
        }
    }
}
