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

    // ---- PDF documents (issue 3) ----

    // ---- end of PDF documents ----

    // ---- OCR engine (issue 4) ----

    // ---- end of OCR engine ----

    // ---- computer destination, G2G network (issue 5) ----

    public static boolean DO_LOG_DIAGNOSTICS = false;
    public static String USER_DEVICE_GUID = "";

    /**
     * The text of a UI string in the current language; the name itself when the language has none.
     */
    public static String getString(String name)
    {
        return name;
    }

    /**
     * The file's extension in lower case, without the dot ("" when it has none).
     */
    public static String getFileType(String path)
    {
        int dot = path.lastIndexOf('.');
        return dot < 0 || dot < path.lastIndexOf('/') ? "" : path.substring(dot + 1).toLowerCase();
    }

    // ---- end of computer destination, G2G network ----

    // ---- transfer engine, CloudTransfer service (issue 6) ----

    // ---- end of transfer engine, CloudTransfer service ----

    // ---- Ubuntu server destination (issue 7) ----

    // ---- end of Ubuntu server destination ----

    // ---- camera screen, preview (issue 8) ----

    // ---- end of camera screen, preview ----

    // ---- start-up, destinations, settings, languages (issue 9) ----

    // ---- end of start-up, destinations, settings, languages ----

    // ---- file browser, sharing, diagnostics, receivers, partner/coupon/GDrive (issue 10) ----

    // ---- end of file browser, sharing, diagnostics, receivers, partner/coupon/GDrive ----
}
