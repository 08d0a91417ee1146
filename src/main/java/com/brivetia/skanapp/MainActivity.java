package com.brivetia.skanapp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The launcher Activity: hosts the camera preview frame and the shared progress bar.
 */
public class MainActivity extends Activity
{
    private static final String TAG = "MainActivity";

    public FrameLayout mPreviewFrame = null;
    public ProgressBar mProgressBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mPreviewFrame = (FrameLayout)findViewById(R.id.camera_preview);
        mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
    }

    /**
     * True while the CloudTransfer service has to outlive this Activity.
     */
    public boolean keepCloudTransferRunning()
    {
        return false;
    }
}
