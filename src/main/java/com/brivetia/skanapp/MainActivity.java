package com.brivetia.skanapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.webkit.MimeTypeMap;
import android.widget.Toast;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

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
        mPreview = new Preview(this);
        mPreviewFrame.addView(mPreview);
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
     * The file's extension in lower case, without the dot ("" when it has none).
     */
    public static String getFileType(String path)
    {
        int dot = path.lastIndexOf('.');
        return dot < 0 || dot < path.lastIndexOf('/') ? "" : path.substring(dot + 1).toLowerCase();
    }

    /**
     * Shows the file (a computer file fetched to the phone) in the app that views its type.
     */
    public void openFileTemp(String path)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileType(path)));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    // ---- end of computer destination, G2G network ----

    // ---- transfer engine, CloudTransfer service (issue 6) ----

    // ---- end of transfer engine, CloudTransfer service ----

    // ---- Ubuntu server destination (issue 7) ----

    // ---- end of Ubuntu server destination ----

    // ---- camera screen, preview (issue 8) ----

    public Preview mPreview = null;

    public static boolean viewerMode = false;
    public static int destinationMask = 0;
    public static boolean isWireConnected = false;
    public static boolean isBluetoothConnected = false;
    public static boolean headsetMode = false;
    public static boolean micManualMode = false;
    public static PenWidthType penWidth = PenWidthType.MID;
    public static int penColor = 0xFFFF0000;
    public static int defaultFontSize = 24;
    public static float grayEnhanceFraction = 0.5f;
    public static int featureFlags = 0;
    public static boolean submitHidden = false;
    public static boolean auxSupported = false;
    public static boolean arSupported = true;
    public static boolean autoCropSupported = true;
    public static boolean isPurchased = false;
    public static boolean isSubscribed = false;
    public static boolean promoActive = false;
    public static boolean giftRedeemed = false;
    public static boolean trialActive = false;
    public static int trialEndDate = 0;
    public static int trialDays = 14;
    public static int pendingCropCount = 0;
    public static boolean overlayDrawn = false;
    public static boolean developerMode = false;
    public static boolean convertBeforeSend = false;
    public static boolean pageModeLocked = false;
    public static boolean showToolbarDivider = false;
    public static final String UNSAVED_MARKER = "~unsaved";
    public static final String UNNAMED_MARKER = "~unnamed";
    public static boolean hasPendingSend = false;
    public static int soundFlags = 0;
    public static int timerCountdown = 0;
    public static boolean showAudioButton = true;
    public static boolean layoutFlipped = false;
    public static boolean levelIndicatorEnabled = false;
    public static boolean menuShown = false;
    public static boolean settingsShown = false;
    public static boolean dialogShown = false;
    public static boolean listShown = false;
    public static boolean editorShown = false;
    public static boolean continuousCapture = false;
    public static boolean autoReview = false;

    public static boolean hasFeature(int feature)
    {
        return (featureFlags & feature) > 0;
    }

    public static Date addDays(Date date, int days)
    {
        return new Date(date.getTime() + days * 24L * 60 * 60 * 1000);
    }

    public static int getSdCardCount()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? 1 : 0;
    }

    public static boolean isCameraActive()
    {
        return Preview.isRunning();
    }

    public static boolean isCapturing()
    {
        return continuousCapture && Preview.isRunning();
    }

    public static void stopCapturing()
    {
        continuousCapture = false;
    }

    public static boolean isTrialStarted()
    {
        return trialEndDate > 0;
    }

    /**
     * True only for a paid licence: a purchase or a subscription.
     */
    public static boolean isLicenseValid()
    {
        return isPurchased || isSubscribed;
    }

    public boolean isReviewShowing()
    {
        return mPreview != null && mPreview.isReviewShowing();
    }

    public void showReview()
    {
        if (mPreview != null)
            mPreview.showReview();
    }

    public void onCameraNotReady()
    {
        showMessage(getString("camera_not_ready"));
    }

    // ---- end of camera screen, preview ----

    // ---- start-up, destinations, settings, languages (issue 9) ----

    public static final String PREFS_NAME = "SkanApp";
    public static final String SETTING_CURRENT_AUTO_PERSPECTIVE_STATUS_ON_OFF = "CurrentAutoPerspectiveStatusOnOff";
    public static final int DELAY_SOUND_MSEC = 200;

    public static String SKANAPP_CLOUD_PATH = null;
    public static String SKANAPP_PDF_PATH = null;
    public static String SKANAPP_ERRLOG_PATH = null;
    public static String SKANAPP_FAILED_PATH = null;
    public static String SKANAPP_TEMP_PATH = null;
    public static String SKANAPP_STORAGE_PATH = null;
    public static String SKANAPP_CONTENT_PATH = null;
    public static String SKANAPP_CONFIG_PATH = null;
    public static String SKANAPP_PENDING_RAW_PATH = null;

    public static boolean SCAN_AND_SEND = false;
    public static boolean SHOW_AR_BUTTON = true;
    public static boolean KEEP_SCREEN_ON = false;
    public static boolean TAKE_AUDIO_FOCUS = false;
    public static boolean SHOW_TIMER_BUTTON = false;
    public static int TIMER_SECONDS = 5;
    public static boolean TOOLBAR_ON_TOP = false;
    public static boolean SHOW_BULLSEYE = false;
    public static boolean BITMAP_ROTATE_180 = false;
    public static int TRIM_V_PIXELS = 0;
    public static int TRIM_H_PIXELS = 0;
    public static boolean CURRENT_AUTO_PERSPECTIVE_STATUS_ON_OFF = false;
    public static boolean DO_CONTINUOUS_PICTURE_FOCUS = true;
    public static boolean USE_MOBILE = true;
    public static String PATH_SIGNATURE = "";
    public static ColorModeType PDF_COLOR_MODE = ColorModeType.BW;
    public static int PDF_PAGE_SIZE_ID = 0;
    public static String PDF_KEYWORDS = "";

    /** UI strings of the current language, name to text. */
    private static final Hashtable<String, String> mStrings = new Hashtable<String, String>();
    public static Map<String, String> mLanguage = new Hashtable<String, String>();
    public static Hashtable<String, String> mHTLanguageNameFile = new Hashtable<String, String>();
    public static ArrayList<OCRLanguage> mOCRLanguages = new ArrayList<OCRLanguage>();

    /**
     * The text of a UI string in the current language; the name itself when the language has none.
     */
    public static String getString(String name)
    {
        String s = mStrings.get(name);
        return s == null ? name : s;
    }

    /**
     * Loads the UI strings from the idx-th language file listed in SkanApp/Config/languages.txt,
     * one "name<TAB>text" a line.
     */
    public void initLanguagesPerm_OT(int idx)
    {
        String config = getOutputDCIMFolderPerm_OT("SkanApp/Config");
        ArrayList<String> files = new ArrayList<String>();
        try {
            for (String line : readLines(new FileInputStream(new File(config, "languages.txt")))) {
                if (line.contains("[") && line.contains("]")) files.add(line.replaceAll("\\[", "").replaceAll("\\]", "").trim());
            }
            if (files.isEmpty()) return;
            if (idx < 0 || idx >= files.size()) idx = 0;
            Hashtable<String, String> strings = new Hashtable<String, String>();
            for (String line : readLines(new FileInputStream(new File(config, files.get(idx))))) {
                int tab = line.indexOf('\t');
                if (tab > 0) strings.put(line.substring(0, tab), line.substring(tab + 1));
            }
            mStrings.clear();
            mStrings.putAll(strings);
            mLanguage.put("languages", files.get(idx));
        } catch (IOException e) {
            Log.e(TAG, "initLanguagesPerm_OT. Ex:" + e.getMessage());
        }
    }

    private static ArrayList<String> readLines(InputStream is) throws IOException
    {
        ArrayList<String> lines = new ArrayList<String>();
        BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF8"));
        try {
            String line;
            while ((line = in.readLine()) != null) lines.add(line);
        } finally {
            in.close();
        }
        return lines;
    }

    public void showMessage(final String msg)
    {
        runOnUiThread(new Runnable() {
            public void run() { Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show(); }
        });
    }

    /**
     * A message shown at the top, just below a toolbar of the given height.
     */
    public void showMessageTop(final String msg, final int toolbarHeight)
    {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, toolbarHeight);
                toast.show();
            }
        });
    }

    /**
     * The folder rel under the DCIM folder, made if missing.
     */
    public static String getOutputDCIMFolderPerm_OT(String rel)
    {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), rel);
        if (!dir.exists()) dir.mkdirs();
        return dir.getPath();
    }

    public static String getOutputPictureFolderPerm_OT(String rel)
    {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), rel);
        if (!dir.exists()) dir.mkdirs();
        return dir.getPath();
    }

    public static String getOutputDCIMErrLogPathPerm_OT()
    {
        return getOutputDCIMFolderPerm_OT("SkanApp/ErrLog");
    }

    /**
     * The settings file of a destination: SkanApp/Config/&lt;type&gt;.cfg, null for a type without one.
     */
    public static File getOutputConfigFilePerm_OT(DestinationType type)
    {
        switch (type) {
            case Email: case Computer: case Ubuntu: case Smartphone: case SDCard: case PDF:
                return new File(getOutputDCIMFolderPerm_OT("SkanApp/Config"), type.name() + ".cfg");
            default:
                return null;
        }
    }

    /**
     * The stored settings of a destination, null when none are stored.
     */
    public static synchronized CloudParcel getSettingsPerm_OT(DestinationType type)
    {
        File file = getOutputConfigFilePerm_OT(type);
        if (file == null || !file.exists()) return null;
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new FileInputStream(file));
            return (CloudParcel) in.readObject();
        } catch (Exception e) {
            Log.e(TAG, "getSettingsPerm_OT. Ex:" + e.getMessage());
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (IOException e) { }
        }
    }

    public void saveSettingsPerm_OT(CloudParcel cp)
    {
        synchronized (MainActivity.class) {
            File file = getOutputConfigFilePerm_OT(cp.getType());
            ObjectOutputStream out = null;
            try {
                out = new ObjectOutputStream(new FileOutputStream(file));
                out.writeObject(cp);
            } catch (IOException e) {
                Log.e(TAG, "saveSettingsPerm_OT. Ex:" + e.getMessage());
            } finally {
                if (out != null) try { out.close(); } catch (IOException e) { }
            }
        }
    }

    public SharedPreferences getSharedPrefs()
    {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    public void saveSettingSTRING_OT(String key, String value)
    {
        getSharedPrefs().edit().putString(key, value).commit();
    }

    public void saveSettingBOOL_OT(String key, boolean value)
    {
        getSharedPrefs().edit().putBoolean(key, value).commit();
    }

    public void saveSettingINT_OT(String key, int value)
    {
        getSharedPrefs().edit().putInt(key, value).commit();
    }

    // ---- end of start-up, destinations, settings, languages ----

    // ---- file browser, sharing, diagnostics, receivers, partner/coupon/GDrive (issue 10) ----

    // ---- end of file browser, sharing, diagnostics, receivers, partner/coupon/GDrive ----
}
