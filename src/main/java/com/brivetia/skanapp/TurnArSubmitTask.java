/*
 * Runs activity.prepareArSubmit on a background thread while an optional progress bar shows
 * indeterminate progress. Back on the UI thread, it calls activity.turnArSubmit with the stored
 * rect, keepOn and callback when the count was above zero. AsyncTask runs onPreExecute,
 * doInBackground and onPostExecute in that order. A message caught in the background is kept in
 * error and shown afterwards through activity.showError.
 */
package com.brivetia.skanapp;

import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

public class TurnArSubmitTask extends AsyncTask<Void, Integer, Boolean> {

    private static final String TAG = "TurnARSubmitOnOffAsync";

    private CropController callback = null;
    private boolean keepOn;
    private Rect rect;
    private ProgressBar progressBar=null;
    private String error=null;
    private MainActivity activity=null;

    @Override
    protected Boolean doInBackground(Void... params) {
        return submit(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        handleResult(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        showProgress(values);
    }

    public TurnArSubmitTask(Rect rect, boolean keepOn,
                            CropController callback, ProgressBar progress, MainActivity activity) {
        super();
        this.rect=rect;
        this.keepOn=keepOn;
        this.callback=callback;
        this.progressBar=progress;
        this.activity=activity;
    }


    /**
     * An exception gives false with its message stored in error. A zero count also gives false but
     * leaves error null, so handleResult shows nothing.
     */
    protected Boolean submit(Void... nothing) {
        try{
            int cnt = activity.prepareArSubmit();
            return cnt > 0;
        }
        catch(Exception e) {
            error=e.getMessage();
            return false;
        }
    }

    /**
     * Only the first progress value is applied.
     */
    protected void showProgress(Integer... progress) {
        if(progressBar!=null){
            progressBar.setProgress(progress[0]);
        }
    }
    protected void onPreExecute() {
        if(progressBar!=null){
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Runs on the UI thread; the bar is reset and hidden before either outcome is handled.
     */
    protected void handleResult(Boolean result) {
        if(progressBar!=null){
            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
        }
        if(result){
            activity.turnArSubmit(rect, keepOn, callback);
        }
        else if(error!=null){
            activity.showError(error);
        }
    }
    }
