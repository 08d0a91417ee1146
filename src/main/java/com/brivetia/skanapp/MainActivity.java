/*
 * Launcher Activity that hosts the camera Preview and serves as the hub of the app: static fields
 * hold app-wide options, folder paths, worker status bits and the UI strings that background tasks
 * read, while instance methods build the dialogs (destination settings, computer picker and
 * browser, file browser, Ubuntu database configuration, OCR page editor, help, partner, coupon)
 * and hand the actual work to task objects started with execute(). Start-up runs in a fixed order:
 * onCreate lays out the preview and reads the OCR data; doStartUp_MT records the Activity in
 * sActivity, starts the folder, subscription and Drive tasks, and asks for storage permission;
 * onPostCreate registers the receivers, among them the local receiver that turns CloudTransfer's
 * broadcasts into overlay updates. Destination settings are serialized CloudParcel files in
 * SkanApp/Config, read and written under the class lock, and simple options are SharedPreferences
 * keys that onPause writes and initStaticParams_OT reads back.
 */
package com.brivetia.skanapp;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.hardware.Camera;
import com.google.android.gms.common.api.GoogleApiClient;
import android.app.Activity;
import android.provider.OpenableColumns;
import android.graphics.BitmapFactory;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brivetia.skanapp.network.G2GNetworkStatus;
import com.brivetia.skanapp.pdf.GPDFContents;
import com.brivetia.skanapp.pdf.GPDFOCRWord;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.graphics.Color;
import android.print.PrintAttributes;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.webkit.MimeTypeMap;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.Toast;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/**
 * The launcher Activity: hosts the camera preview frame and the shared progress bar.
 */
public class MainActivity extends Activity implements FileSelectionListener, SearchItemClickListener
{
    private static final String TAG = "MainActivity";

    /**
     * Holds the Preview and, while a PDF page is being edited, the OCR editing layout that
     * doOCREditing adds.
     */
    public FrameLayout mPreviewFrame = null;
    /**
     * The one progress bar that the dialogs hand to the background tasks they start.
     */
    public ProgressBar mProgressBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mPreviewFrame = (FrameLayout)findViewById(R.id.camera_preview);
        mProgressBar = (ProgressBar)findViewById(R.id.progressBar);
        // mPreview must exist before onPostCreate, which makes it the media-button callback, and
        // before any page or overlay method is called.
        mPreview = new Preview(this);
        mPreviewFrame.addView(mPreview);
        // Silent pass that fills ocrConfig from whatever mOCRLanguages holds right now; with
        // ocrDataFolder empty it looks in SkanApp/Config/tessdata.
        refreshOcr(false, false);
        doStartUp_MT();
    }

    /**
     * True while the CloudTransfer service has to outlive this Activity.
     */
    public boolean keepCloudTransferRunning()
    {
        // A constant false, so the service is treated as tied to this Activity.
        return false;
    }

    // ---- PDF documents ----
    /** Seconds the OCR of one page may take; below 10 pages get no OCR text. */
    public static int OCR_TIMEOUT_SEC = 60;
    public static String AppVersionName = "1.0";
    /** Commands waiting to be carried out, one bit each; 128 stops the PDF being made. */
    public static volatile int mPendingCommands = 0;

    public static boolean isCommandPending(int command)
    {
        // One bit per command: with mPendingCommands equal to 128 | 2, asking for 128 gives true
        // and asking for 4 gives false.
        return (mPendingCommands & command) != 0;
    }

    /**
     * A warning from background work (mode 2: an OCR timeout): it joins the OCR warnings the
     * warning icon of that mode lists, and lights that icon.
     */
    public static void showWarning(String text, int mode)
    {
        // The mode is logged, but the text joins the OCR list whatever the mode is.
        Log.w(TAG, String.format("%d %s", mode, text));
        mWarningsOCR.add(text);
        PreviewOverlay.setWarningFlag(mode);
        // The redraw happens only while an Activity with a preview exists; the warning stays
        // listed either way.
        if (sActivity != null && sActivity.mPreview != null) sActivity.mPreview.invalidateOverlay();
    }

    // ---- OCR engine ----
    /** The folder holding tessdata/ (tess-two's data path); empty: SkanApp/Config. */
    public static String ocrDataFolder = "";
    public static final int DELAY_INTERVAL = 100;
    /** The OCR languages whose data is in ocrDataFolder's tessdata; null until first read. */
    public volatile ArrayList<OCRLanguage> ocrConfig = null;
    /** The pages taken on the camera screen, in page order. */
    public int getPageCount()
    {
        // Both page accessors need mPreview, which onCreate creates.
        return mPreview.getPages().size();
    }

    public String getPagePath(int index)
    {
        return mPreview.getPages().get(index);
    }

    /**
     * Makes path (holding tessdata/) the OCR data folder; on failure err gets the message.
     */
    public boolean applyOcrPath(String path, StringBuilder err)
    {
        // tessdata is created when missing; ocrDataFolder changes only when that folder exists or
        // could be made, and ocrConfig is not reread here, since refreshOcr does that.
        File tessdata = new File(path, "tessdata");
        if (!tessdata.isDirectory() && !tessdata.mkdirs()) {
            err.append(getString("error_folder_create"));
            return false;
        }
        ocrDataFolder = path;
        return true;
    }

    /**
     * Reads again which OCR languages have their data installed; shows their names when
     * showInstalled is set, and the names missing data when showMissing is set.
     */
    public void refreshOcr(boolean showInstalled, boolean showMissing)
    {
        // An empty ocrDataFolder means the default SkanApp/Config folder under DCIM.
        String folder = ocrDataFolder.isEmpty() ? getOutputDCIMFolderPerm_OT("SkanApp/Config") : ocrDataFolder;
        ArrayList<OCRLanguage> installed = new ArrayList<OCRLanguage>();
        StringBuilder names = new StringBuilder();
        StringBuilder missing = new StringBuilder();
        // Languages with an empty file name count as neither installed nor missing; each of the
        // others lands in exactly one of the two name lists, joined by spaces and trimmed for
        // display.
        for (OCRLanguage ol : mOCRLanguages) {
            if (ol.getFileName().isEmpty()) continue;
            boolean has = new File(new File(folder, "tessdata"), ol.getFileName()).exists();
            if (has) installed.add(ol);
            (has ? names : missing).append(ol.getName()).append(' ');
        }
        // A new list replaces the old one in one write to the volatile field, so readers never see
        // a half-filled list.
        ocrConfig = installed;
        if (showInstalled) showMessage(names.toString().trim());
        // The missing names are shown only when at least one language lacks its data.
        if (showMissing && missing.length() > 0) showMessage(missing.toString().trim());
    }

    /** The standard paper sizes; a paper size index past them names a custom size. */
    public static PrintAttributes.MediaSize[] getMediaSizes()
    {
        // The order is the meaning of a paper size index: 0 Letter, 1 Legal, 2 A4, 3 A5, 4 A3; a
        // new array is built on each call.
        return new PrintAttributes.MediaSize[] { PrintAttributes.MediaSize.NA_LETTER, PrintAttributes.MediaSize.NA_LEGAL,
                PrintAttributes.MediaSize.ISO_A4, PrintAttributes.MediaSize.ISO_A5, PrintAttributes.MediaSize.ISO_A3 };
    }

    /** The idx-th custom paper size in mm; none are defined, so its sides are 0 (callers then use Letter). */
    public static PageDimensions getCustomPageSize(int idx)
    {
        return new PageDimensions(0, 0);
    }

    // ---- computer destination, G2G network ----

    public static boolean DO_LOG_DIAGNOSTICS = false;
    public static String USER_DEVICE_GUID = "";

    /**
     * The file's extension in lower case, without the dot ("" when it has none).
     */
    public static String getFileType(String path)
    {
        // A dot before the last slash belongs to a folder name: "/a.b/file" gives "",
        // "/x/photo.JPG" gives "jpg", and "name." gives "".
        int dot = path.lastIndexOf('.');
        return dot < 0 || dot < path.lastIndexOf('/') ? "" : path.substring(dot + 1).toLowerCase();
    }

    /** The computer picker dialog while it shows; ReconnectAsync refreshes its Wi-Fi row. */
    public AlertDialog mComputerPickerDialog = null;
    /**
     * The ids given to the picker's Wi-Fi label and signal button, so that they can be found by id
     * inside mComputerPickerDialog.
     */
    public final int COMPUTER_PICKER_CONNECTED_WIFI_ID = R.id.COMPUTER_PICKER_CONNECTED_WIFI;
    public final int COMPUTER_PICKER_CONNECTED_WIFI_LEVEL_ID = R.id.COMPUTER_PICKER_CONNECTED_WIFI_LEVEL;

    public String formatWifiNetwork(String label, String wifiName)
    {
        // Gives "label: network", the text of the picker's Wi-Fi row.
        return String.format("%s: %s", label, wifiName);
    }

    /**
     * CMD_CONNECTION_CHANGED_HOST from CloudTransfer: RESULT 1 when the computer came, MSG
     * "computer,wifi,port"; the preview and the computer picker show the computer's connection.
     */
    public void onHostConnectionChanged_MT(Intent intent)
    {
        // The -1 limit keeps empty parts, so "pc,,5000" still splits into three and index 1
        // exists; part 0 is the computer and part 1 the network.
        String[] hostWifiPort = intent.getStringExtra(SharedCommands.MSG).split(",", -1);
        // A missing RESULT reads as 0, which counts as disconnected.
        boolean connected = intent.getIntExtra(SharedCommands.RESULT, 0) == 1;
        new OnHostConnectionChangedAsync(connected, hostWifiPort[1], hostWifiPort[0], mProgressBar, this).execute();
        // mComputerStatusView is only set while the computer picker is open and is cleared when it
        // closes, so outside the picker only the task runs.
        if (mComputerStatusView != null) mComputerStatusView.setText(formatComputerStatus(hostWifiPort[0], connected));
    }

    // ---- transfer engine, CloudTransfer service ----

    /** Record separators of the .cg closed-group files and the settings records. */
    public static final String sectionSeparator = "|";
    public static final String destinationSeparator = "^";
    public static final String valueSeparator = "~";
    public static final String fieldSeparator = ";";

    public static volatile boolean startupPending = false;
    public static volatile boolean startNetworkOnLaunch = false;
    public static volatile boolean networkAllowed = true;
    public static volatile boolean ocrPaused = false;
    public static volatile int pendingRawCount = 0;
    public static int maxFormatVersion = 2;
    public static boolean isDebugLogging = false;
    public static int retryDelay = 1000;
    public static String defaultSdCardId = "";
    public static boolean ENHANCE_ENABLED = false;
    /** Option bits the workers wait on; SharedCommands.PDF_NETWORK_ON lets the email worker send. */
    public static volatile int mOptionFlags = SharedCommands.PDF_NETWORK_ON;
    public static volatile int mCurrentGroupId = 0;
    /** Worker status bits: 1 Smartphone, 2 Email, 4 Computer, 8 Ubuntu, 16 OCR, 32 Raw, 64 closed group, 128 capture hold-off, 256 SDCard. */
    private static int mStatusFlags = 0;

    /**
     * Synchronized on the class, because workers flip different bits with read-modify-write steps
     * that could otherwise overwrite each other's changes.
     */
    public static synchronized void setStatusFlag(int bit, boolean on)
    {
        if (on) mStatusFlags |= bit; else mStatusFlags &= ~bit;
    }

    /**
     * Uses the same class lock as setStatusFlag, so a read never falls between a bit's read and
     * its write.
     */
    public static synchronized boolean isStatusFlagSet(int bit)
    {
        return (mStatusFlags & bit) != 0;
    }

    public static boolean isOptionEnabled(int bit)
    {
        // A plain read of the volatile field, with no lock.
        return (mOptionFlags & bit) != 0;
    }

    /** True while a capture holds the workers off. */
    public static boolean isBusy()
    {
        return isStatusFlagSet(128);
    }

    public static boolean isEnhanceEnabled()
    {
        return ENHANCE_ENABLED;
    }

    /** The idx-th comma-separated part of s ("name,password" or "network,computer,path"), "" when missing. */
    public static String decodeFolderTree(String s, int idx)
    {
        // The -1 limit keeps empty parts: "net,pc,/docs" gives "pc" at idx 1 and "" at idx 3, and
        // "net,,x" gives "" at idx 1; null gives "" for every idx.
        String[] parts = s == null ? new String[0] : s.split(",", -1);
        return idx < parts.length ? parts[idx] : "";
    }

    public static String getComputerKey(String account, String password)
    {
        // Joins the two values that decodeFolderTree splits back out at idx 0 and 1.
        return account + "," + password;
    }

    public static String buildLabelRequest(String address, String hash)
    {
        // Builds "label,address,hash"; buildTextRequest builds the same with "text".
        return String.format("label,%s,%s", address, hash);
    }

    public static String buildTextRequest(String address, String hash)
    {
        return String.format("text,%s,%s", address, hash);
    }

    /** OCR language names (comma list) to the tesseract codes joined with '+'. */
    public static String getLanguageCodes(String csv)
    {
        // Each comma-separated part is trimmed and matched against both the name and the code of
        // each known language, ignoring case; the last match wins, a part with no match is kept as
        // typed, and empty parts are dropped. If the list maps English to eng, "English, deu"
        // gives "eng+deu".
        StringBuilder sb = new StringBuilder();
        for (String name : csv.split(",")) {
            String code = name.trim();
            for (OCRLanguage l : mOCRLanguages) {
                if (l.getName().equalsIgnoreCase(code) || l.getCode().equalsIgnoreCase(code)) code = l.getCode();
            }
            if (code.isEmpty()) continue;
            if (sb.length() > 0) sb.append('+');
            sb.append(code);
        }
        return sb.toString();
    }

    public static int getCurrentGroupId_OT()
    {
        return mCurrentGroupId;
    }

    /** A new, unused capture file in SkanApp/Content: &lt;time&gt;.jpg&lt;suffix&gt;. */
    public static synchronized File getOutputDCIMMediaFilePerm(int mediaType, String suffix)
    {
        // Synchronized on the class so calls run one at a time; the file is not created here, so
        // exists() only sees names already written to disk.
        String dir = getOutputDCIMFolderPerm_OT(AppSettings.CONTENT_DIR);
        String stamp = new java.text.SimpleDateFormat("yyyyMMdd_HHmmss_SSS", java.util.Locale.US).format(new java.util.Date());
        // A name already taken gets _1, then _2 and so on inserted before ".jpg" and the suffix.
        File f = new File(dir, stamp + ".jpg" + suffix);
        for (int i = 1; f.exists(); i++) f = new File(dir, stamp + "_" + i + ".jpg" + suffix);
        return f;
    }

    /** Failed sends reported by the transfer engine (CloudTransfer.broadcastWarning), and OCR warnings. */
    public static final java.util.List<CloudError> mWarnings = java.util.Collections.synchronizedList(new ArrayList<CloudError>());
    public static final java.util.List<String> mWarningsOCR = java.util.Collections.synchronizedList(new ArrayList<String>());

    public static void removeWarning(String path)
    {
        // The whole scan holds the list's lock, so no other thread can add or remove while indexes
        // are in use.
        synchronized (mWarnings) {
            // The scan runs backwards, so a removal never shifts an element that is still to be
            // checked.
            for (int i = mWarnings.size() - 1; i >= 0; i--)
                if (mWarnings.get(i).getPath().equals(path)) mWarnings.remove(i);
        }
    }

    /** A stored parcel (a .cld file of SkanApp/Cloud or SkanApp/Failed); null with errMsg set when it cannot be read. */
    public static CloudParcel getCloudParcelPerm_OT(File file, StringBuilder errMsg)
    {
        // Any failure (I/O, an unknown class, or a cast) returns null; a null exception message is
        // appended as "null", and the stream is closed in every case.
        try (ObjectInputStream in = new CloudParcel.Input(new FileInputStream(file))) {
            return (CloudParcel) in.readObject();
        } catch (Exception e) {
            errMsg.append(e.getMessage());
            return null;
        }
    }

    /** Writes the parcel as a new file, so the engine's folder observer queues it. */
    public void saveCloudParcelPerm(CloudParcel cp, String path) throws IOException
    {
        // Deleting first makes the write a fresh file, the event the engine's observer reacts to;
        // an IOException goes to the caller.
        new File(path).delete();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
            out.writeObject(cp);
        }
    }

    /** The SkanApp/Cloud path of a parcel given by any path (e.g. its SkanApp/Failed copy). */
    public String anyPath2CloudPath(String path)
    {
        // Only the file name is kept, so a copy in SkanApp/Failed maps to the same name in the
        // cloud folder.
        return new File(getOutputDCIMFolderPerm_OT(AppSettings.CLOUD_DIR), new File(path).getName()).getPath();
    }

    /**
     * Puts a failed parcel back into the cloud folder as a new file, so the engine sends it again
     * (a parcel saved there after the failure is kept), and deletes the failed record and its
     * .err file.
     */
    public boolean deleteFailedAdd2CloudFolderPerm(String cloudFolder, String failedPath)
    {
        File failed = new File(failedPath);
        File target = new File(cloudFolder, failed.getName());
        // The failed copy is only restored when the cloud folder has none or has an older one; a
        // newer parcel saved there after the failure is left in place.
        if (failed.exists() && (!target.exists() || target.lastModified() < failed.lastModified())) {
            target.delete();
            // A failed copy returns false before anything is deleted, so the failed record stays
            // to be retried.
            if (!AppSettings.copyFile2(failed, target)) return false;
        }
        // The .err file is removed whether or not a copy was made; the result is true once the
        // failed parcel is gone.
        new File(failedPath + ".err").delete();
        return !failed.exists() || failed.delete();
    }

    /**
     * Lets the user correct the recipient and subject of a failed email, then sends it again
     * (RetryFailedEmailAsync) through the mail server as the e-mail settings now name it.
     */
    public void editEmailPerm(final CloudParcel cp, final String failedPath, final String cloudFolder)
    {
        // Both fields start with the parcel's current recipient and subject.
        final android.widget.EditText to = new android.widget.EditText(this);
        to.setText(cp.getField(FieldType.EmailTo));
        final android.widget.EditText subject = new android.widget.EditText(this);
        subject.setText(cp.getField(FieldType.EmailSubject));
        android.widget.LinearLayout layout = new android.widget.LinearLayout(this);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        layout.addView(to);
        layout.addView(subject);
        new android.app.AlertDialog.Builder(this).setTitle(getString("email_retry")).setView(layout)
                .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface d, int which) {
                        // The edits change the parcel object in memory; the retry task receives it
                        // together with the two folder paths.
                        cp.setField(FieldType.EmailTo, to.getText().toString());
                        cp.setField(FieldType.EmailSubject, subject.getText().toString());
                        // The SMTP fields come from the Email settings as saved now; without saved
                        // settings the parcel keeps its own server fields.
                        CloudParcel saved = getSettingsPerm_OT(DestinationType.Email);
                        if (saved != null)
                            for (FieldType f : new FieldType[] {FieldType.SmtpServer, FieldType.SmtpPort, FieldType.SecurityTypeIdx, FieldType.Username, FieldType.Password})
                                cp.setField(f, saved.getField(f));
                        new RetryFailedEmailAsync(cp, cloudFolder, failedPath, mProgressBar, MainActivity.this).execute();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    // ---- Ubuntu server destination ----

    public static float fontSize = 14f;

    /** Upload account (DbInfo.toUploadJson) and category values (Folder) of the logged-in database, for new Ubuntu parcels. */
    public static String ubuntuDbInfoJson = "";
    public static String ubuntuFolder = "";

    /** The Ubuntu configuration dialog: its context, row styles (background colours) and the views the Ubuntu tasks are handed. */
    public Context configContext = null;
    public int configLayoutStyle = Color.WHITE, configCommonStyle = Color.BLACK, configItemStyle = Color.rgb(240, 240, 240), configGroupStyle = Color.rgb(220, 230, 240);
    /**
     * The dialog and view fields are what the Ubuntu tasks write into; ubuntuDbInfo stays null
     * until a database row is tapped or a login finishes, and the action handlers dereference it.
     */
    public AlertDialog ubuntuConfigDialog = null;
    public DbInfo ubuntuDbInfo = null;
    public TextView ubuntuStatusView = null;
    public LinearLayout ubuntuDbListLayout = null, ubuntuExtraLayout = null, ubuntuListLayout = null, ubuntuSearchPanel = null;
    public ImageButton ubuntuLoginButton = null, ubuntuLogoutButton = null, ubuntuExpandButton = null, ubuntuCollapseButton = null;
    public ExpandableListView ubuntuSearchView = null;
    public ProgressBar ubuntuProgressBar = null;
    public USearchItem ubuntuSearchItem = null;
    public UFile ubuntuFile = null;

    /**
     * Opens the Ubuntu configuration dialog: the database list (with the saved account), the configuration list and the search results.
     */
    public void showUbuntuConfig()
    {
        // The dialog theme wrapped around this Activity's context; every view of the dialog is
        // built on it, and addEdit builds on the form's context, so forms inherit the theme too.
        configContext = new ContextThemeWrapper(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        LinearLayout root = new LinearLayout(configContext);
        root.setOrientation(LinearLayout.VERTICAL);
        ubuntuStatusView = new TextView(configContext);
        ubuntuLoginButton = new ImageButton(configContext);
        ubuntuLoginButton.setImageResource(R.drawable.ic_destination_ubuntu_48dp);
        ubuntuLogoutButton = new ImageButton(configContext);
        ubuntuLogoutButton.setImageResource(R.drawable.ic_ubuntu_48dp);
        // Logout and the action area stay hidden until a database is chosen or logged into.
        ubuntuLogoutButton.setVisibility(View.GONE);
        ubuntuDbListLayout = new LinearLayout(configContext);
        ubuntuDbListLayout.setOrientation(LinearLayout.VERTICAL);
        ubuntuExtraLayout = new LinearLayout(configContext);
        ubuntuExtraLayout.setOrientation(LinearLayout.VERTICAL);
        ubuntuExtraLayout.setVisibility(View.GONE);
        ubuntuListLayout = new LinearLayout(configContext);
        ubuntuListLayout.setOrientation(LinearLayout.VERTICAL);
        ubuntuSearchPanel = new LinearLayout(configContext);
        ubuntuSearchPanel.setVisibility(View.GONE);
        ubuntuExpandButton = new ImageButton(configContext);
        ubuntuExpandButton.setImageResource(R.drawable.ic_expand_more_black_24dp);
        ubuntuCollapseButton = new ImageButton(configContext);
        ubuntuCollapseButton.setImageResource(R.drawable.ic_expand_less_black_24dp);
        ubuntuSearchPanel.addView(ubuntuExpandButton);
        ubuntuSearchPanel.addView(ubuntuCollapseButton);
        // the files ticked in the results: saved to the phone, their privacy changed, deleted
        ubuntuSearchPanel.addView(ubuntuActionsRow(new String[] {"ubuntu_save_files", "ubuntu_files_privacy", "ubuntu_delete_files"}, 7));
        ubuntuSearchView = new ExpandableListView(configContext);
        // Starts with an empty result list bound to ubuntuDbInfo as it is now, which may still be
        // null; onUbuntuLoginDone sets a fresh adapter for the logged-in database.
        ubuntuSearchView.setAdapter(new SearchResultAdapter2(configContext, PreviewOverlay.getPreviewListViewThumbnailWidth(), ubuntuDbInfo, this, this, new ArrayList<USearchItem>()));
        ubuntuProgressBar = new ProgressBar(configContext);
        ubuntuProgressBar.setVisibility(View.GONE);
        // Action numbers run across the rows: 0 to 3 here, 4 to 6 in the next row, and 7 to 9 in
        // the search panel, which is the numbering onUbuntuAction switches on.
        ubuntuExtraLayout.addView(ubuntuActionsRow(new String[] {"ubuntu_add_category", "ubuntu_add_user", "ubuntu_add_user_group", "ubuntu_search"}, 0));
        ubuntuExtraLayout.addView(ubuntuActionsRow(new String[] {"ubuntu_usb_drives", "ubuntu_add_category_group", "ubuntu_upload_file"}, 4));
        ubuntuExtraLayout.addView(ubuntuListLayout);
        ubuntuExtraLayout.addView(ubuntuSearchPanel);
        ubuntuExtraLayout.addView(ubuntuSearchView);
        root.addView(ubuntuStatusView);
        root.addView(ubuntuLoginButton);
        root.addView(ubuntuLogoutButton);
        root.addView(ubuntuDbListLayout);
        root.addView(ubuntuProgressBar);
        root.addView(ubuntuExtraLayout);
        CloudParcel cloudParcel = getSettingsPerm_OT(DestinationType.Ubuntu);
        // A saved account comes back as a checked row, without logging in.
        if (cloudParcel != null && !cloudParcel.getField(FieldType.Account).isEmpty()) {
            DbInfo dbInfo = new DbInfo(cloudParcel.getField(FieldType.Account));
            addUbuntuDbEntry(dbInfo, ubuntuDbListLayout, ubuntuStatusView, dbInfo.getDbName(), "", ubuntuExtraLayout);
        }
        ubuntuLoginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DbInfo checked = null;
                // Each row's tag is its RadioButton (set in addUbuntuDbEntry); the rows are not in
                // a RadioGroup, so the last checked one wins, and with none checked the login form
                // asks for a new database.
                for (int i = 0; i < ubuntuDbListLayout.getChildCount(); i++) {
                    RadioButton rb = (RadioButton) ubuntuDbListLayout.getChildAt(i).getTag();
                    if (rb.isChecked()) checked = (DbInfo) rb.getTag(R.id.UBUNTU_DB_INFO_TAG);
                }
                // The device language's three-letter code goes as the key; a known database
                // pre-fills its saved user name.
                ubuntuLogin(checked, Locale.getDefault().getISO3Language(), checked == null ? "" : checked.getUserName(), "");
            }
        });
        ubuntuLogoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Logging out only forgets the current database on the phone and resets the
                // buttons; no request is sent.
                ubuntuDbInfo = null;
                ubuntuExtraLayout.setVisibility(View.GONE);
                ubuntuLogoutButton.setVisibility(View.GONE);
                ubuntuLoginButton.setVisibility(View.VISIBLE);
            }
        });
        View.OnClickListener expandCollapse = new View.OnClickListener() {
            public void onClick(View v) {
                // One listener serves both buttons and tells them apart by the view tapped; each
                // tap shows only the opposite button.
                boolean expand = v == ubuntuExpandButton;
                for (int i = 0; i < ubuntuSearchView.getExpandableListAdapter().getGroupCount(); i++) {
                    if (expand) ubuntuSearchView.expandGroup(i); else ubuntuSearchView.collapseGroup(i);
                }
                ubuntuExpandButton.setVisibility(expand ? View.GONE : View.VISIBLE);
                ubuntuCollapseButton.setVisibility(expand ? View.VISIBLE : View.GONE);
            }
        };
        ubuntuExpandButton.setOnClickListener(expandCollapse);
        ubuntuCollapseButton.setOnClickListener(expandCollapse);
        // the database's name: its server's actions
        ubuntuStatusView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { if (ubuntuDbInfo != null) onUbuntuServer(); }
        });
        ubuntuConfigDialog = new AlertDialog.Builder(configContext).setView(root).create();
        ubuntuConfigDialog.show();
    }

    /**
     * A row of the configuration's actions (onUbuntuAction's, from first on): add a category, a
     * user or a user group, search, list the USB drives (a tap on one backs the database up on it),
     * add a category group, upload a file; the ticked files' actions.
     */
    private LinearLayout ubuntuActionsRow(String[] names, int first)
    {
        // Each button captures its own action number: first 4 with three names gives actions 4, 5
        // and 6.
        LinearLayout row = new LinearLayout(configContext);
        for (int i = 0; i < names.length; i++) {
            final int action = first + i;
            android.widget.Button b = new android.widget.Button(configContext);
            b.setText(getString(names[i]));
            b.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { onUbuntuAction(action); }
            });
            row.addView(b);
        }
        return row;
    }

    private void onUbuntuAction(int action)
    {
        // Needs ubuntuDbInfo: the action rows are only visible once a database is current.
        final UUser uUser = ubuntuDbInfo.getUUser();
        switch (action) {
            case 0:
                // the category's type first (its value object the type's), then its name
                final List<UCategoryType> types = uUser.loadCategoryTypes();
                String[] typeNames = new String[types.size()];
                for (int i = 0; i < typeNames.length; i++) typeNames[i] = types.get(i).getCategoryTypeName();
                new AlertDialog.Builder(configContext).setTitle(getString("ubuntu_add_category")).setItems(typeNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The new category takes its type id, name and value object from the type
                        // picked; the id 0, the privacy values and the name are passed as the code
                        // gives them.
                        final UCategoryType type = new UCategoryType(types.get(which));
                        ubuntuForm("ubuntu_add_category", new String[] {"ubuntu_category_name_h"}, new String[] {""}, new UbuntuFormDone() {
                            public void onDone(String[] v) {
                                UCategory category = new UCategory(0, v[0], "", type.getCategoryTypeId(), type.getCategoryTypeName(), 2002, "Private");
                                category.setValueObject(type.getValueObject());
                                ubuntuConfig(UConfigType.CATEGORY_ADD, category);
                            }
                        });
                    }
                }).show();
                break;
            case 1:
                ubuntuForm("ubuntu_add_user", new String[] {"user_name_h", "password_h"}, new String[] {"", ""}, new UbuntuFormDone() {
                    public void onDone(String[] v) {
                        // The admin credentials of the current database go first, then the typed
                        // name and password; the role and remaining values are passed as they
                        // stand.
                        ubuntuConfig(UConfigType.USER_ADD, new PackageAddEditDeleteUser(ubuntuDbInfo.getDbGuid(), ubuntuDbInfo.getUserName(), ubuntuDbInfo.getUserPassword(),
                                ubuntuDbInfo.getUserKey(), v[0], v[1], "", 2, "User", 0, "", false));
                    }
                });
                break;
            case 2:
                ubuntuForm("ubuntu_add_user_group", new String[] {"ubuntu_user_group_name_h"}, new String[] {""}, new UbuntuFormDone() {
                    public void onDone(String[] v) {
                        UUserGroup group = new UUserGroup(0, v[0], 2002, "Private");
                        // A new user group holds every user loaded at this moment.
                        group.setUserGroupValue(new ArrayList<UUserBase>(uUser.loadUsers()));
                        ubuntuConfig(UConfigType.USER_GROUP_ADD, group);
                    }
                });
                break;
            case 3:
                final List<UCategory> categories = uUser.loadCategories();
                String[] hints = new String[categories.size()];
                for (int i = 0; i < hints.length; i++) hints[i] = categories.get(i).getCategoryName();
                // One field per category, with an array of nulls as values, which ubuntuForm shows
                // as empty fields.
                ubuntuForm("ubuntu_search", hints, new String[hints.length], new UbuntuFormDone() {
                    public void onDone(String[] v) {
                        ArrayList<UCategoryBase> values = new ArrayList<UCategoryBase>();
                        for (int i = 0; i < v.length; i++) {
                            UCategory c = categories.get(i);
                            // Only the categories given a value become search criteria, each value
                            // as a UText.
                            if (!v[i].isEmpty()) values.add(new UCategoryBase(c.getCategoryId(), c.getCategoryName(), c.getTypeId(), new UText(v[i])));
                        }
                        UCategoryGroup criteria = new UCategoryGroup(0, "", 2002, "Private");
                        criteria.setCategoryGroupValue(values);
                        ubuntuConfig(UConfigType.CATEGORY_SEARCH, criteria);
                    }
                });
                break;
            case 5:
                // a category group holds the categories with their values as they are now
                ubuntuForm("ubuntu_add_category_group", new String[] {"ubuntu_category_group_name_h"}, new String[] {""}, new UbuntuFormDone() {
                    public void onDone(String[] v) {
                        ArrayList<UCategoryBase> values = new ArrayList<UCategoryBase>();
                        // The group takes a snapshot of every category's current value.
                        for (UCategory c : uUser.loadCategories()) values.add(new UCategoryBase(c.getCategoryId(), c.getCategoryName(), c.getTypeId(), c.getValueObject()));
                        UCategoryGroup group = new UCategoryGroup(0, v[0], 2002, "Private");
                        group.setCategoryGroupValue(values);
                        ubuntuConfig(UConfigType.CATEGORY_GROUP_ADD, group);
                    }
                });
                break;
            case 6:
                pickUbuntuFile(UConfigType.FILE_UPLOAD_NEW);
                break;
            case 7: case 8: case 9:
                final ArrayList<UFile> ticked = new ArrayList<UFile>();
                SearchResultAdapter2 results = (SearchResultAdapter2) ubuntuSearchView.getExpandableListAdapter();
                // Ticked files are gathered across all result groups; the same list serves all
                // three actions.
                for (int i = 0; i < results.getGroupCount(); i++) ((USearchItem) results.getGroup(i)).collectMarkedFiles(i, ticked);
                if (action == 7) {
                    CloudParcel phone = getSettingsPerm_OT(DestinationType.Smartphone);
                    // Files are saved into the phone destination's folder, or into
                    // Pictures/SkanAppStorage when none is set.
                    String folder = phone == null || phone.getField(FieldType.Folder).isEmpty() ? getOutputPictureFolderPerm_OT("SkanAppStorage") : phone.getField(FieldType.Folder);
                    for (UFile f : ticked) f.setLocalFolder(folder);
                    ubuntuConfig(UConfigType.FILE_DOWNLOAD_SAVE, ticked);
                } else if (action == 9) {
                    ubuntuConfig(UConfigType.FILE_DELETE, ticked);
                } else {
                    final List<UPrivacyType> privacyTypes = uUser.loadPrivacyTypes();
                    String[] privacyNames = new String[privacyTypes.size()];
                    for (int i = 0; i < privacyNames.length; i++) privacyNames[i] = privacyTypes.get(i).getPrivacyTypeName();
                    new AlertDialog.Builder(configContext).setTitle(getString("ubuntu_files_privacy")).setItems(privacyNames, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The privacy type picked is applied to every ticked file before the
                            // one request is sent.
                            for (UFile f : ticked) f.setPrivacyTypeId(privacyTypes.get(which).getPrivacyTypeId());
                            ubuntuConfig(UConfigType.FILE_UPDATE_PRIVACY, ticked);
                        }
                    }).show();
                }
                break;
            default:
                // Action 4, the USB drive listing, lands here, asked for with an empty drive
                // object.
                ubuntuConfig(UConfigType.GET_USB_DRIVES, new UUsbDrive());
                break;
        }
    }

    /**
     * The server's actions, from the database's name: rename the database, update the server (WS)
     * or the database (DB) with a file, restart or shut down the server.
     */
    private void onUbuntuServer()
    {
        // The item order is the switch order: rename, WS update, DB update, restart, and (the
        // default) shutdown.
        String[] names = {"ubuntu_rename_database", "ubuntu_update_ws", "ubuntu_update_db", "ubuntu_reboot", "ubuntu_shutdown"};
        String[] items = new String[names.length];
        for (int i = 0; i < items.length; i++) items[i] = getString(names[i]);
        new AlertDialog.Builder(configContext).setTitle(ubuntuDbInfo.getDbName()).setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        ubuntuForm("ubuntu_rename_database", new String[] {"ubuntu_database_name_h"}, new String[] {ubuntuDbInfo.getDbName()}, new UbuntuFormDone() {
                            public void onDone(String[] v) { ubuntuConfig(UConfigType.DB_NAME_UPDATE, v[0]); }
                        });
                        break;
                    case 1: pickUbuntuFile(UConfigType.FILE_UPLOAD_NEW_WS); break;
                    case 2: pickUbuntuFile(UConfigType.FILE_UPLOAD_NEW_DB); break;
                    case 3: ubuntuConfig(UConfigType.WS_REBOOT, null); break;
                    default: ubuntuConfig(UConfigType.WS_SHUTDOWN, null); break;
                }
            }
        }).show();
    }

    public static final int REQUEST_UBUNTU_FILE = 7899;
    /** What the file picked for the Ubuntu database goes to. */
    public UConfigType ubuntuPickType = null;

    private void pickUbuntuFile(UConfigType configType)
    {
        // The result comes back later in onActivityResult, so the type is kept in a field; a
        // second pick before the first returns replaces it.
        ubuntuPickType = configType;
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQUEST_UBUNTU_FILE);
    }

    /**
     * The file picked: a new document with the values the uploads carry (UUser.getCategoryBasesJson),
     * a file added to the result tapped, or the server's or database's update.
     */
    private void onUbuntuFilePicked(Uri uri)
    {
        androidx.documentfile.provider.DocumentFile picked = androidx.documentfile.provider.DocumentFile.fromSingleUri(this, uri);
        UUser uUser = ubuntuDbInfo.getUUser();
        // Name and size come from the document provider, and the privacy type is the user's
        // current selection.
        UFile file = new UFile(picked.getName(), (int) picked.length(), 0, "", uUser.getSelectedFilePrivacyTypeId(), 0);
        file.setUri(uri);
        switch (ubuntuPickType) {
            case FILE_UPLOAD_NEW:
                // Gson reads the value objects of an Object-typed field as generic maps, so
                // parseBaseValue turns each map back into a typed value.
                ArrayList<UCategoryBase> categories = new com.google.gson.Gson().fromJson(uUser.getCategoryBasesJson(), new com.google.gson.reflect.TypeToken<ArrayList<UCategoryBase>>() {}.getType());
                for (UCategoryBase c : categories) if (c.getValueObject() instanceof Map) UUser.parseBaseValue(c, (Map<String, Object>) c.getValueObject());
                // A new document: the saved category values, the selected privacy, no user groups,
                // and the one picked file.
                ubuntuConfig(UConfigType.FILE_UPLOAD_NEW, new UCpf(categories, uUser.getSelectedPrivacyType(), new ArrayList<UUserGroup>(), new ArrayList<UFile>(java.util.Arrays.asList(file))));
                break;
            case FILE_UPLOAD_ADD:
                // The file joins the result last tapped in onItemClicked, and the whole item is
                // sent.
                ubuntuSearchItem.getFiles().add(file);
                ubuntuConfig(UConfigType.FILE_UPLOAD_ADD, new USp(ubuntuSearchItem, uUser.getSelectedPrivacyType(), new ArrayList<UUserGroup>()));
                break;
            default:
                // Server (WS) and database (DB) updates send the file alone.
                ubuntuConfig(ubuntuPickType, file);
                break;
        }
    }

    /** What an Ubuntu form does with the texts typed into it. */
    private interface UbuntuFormDone
    {
        void onDone(String[] values);
    }

    private void ubuntuForm(String title, String[] hints, String[] values, final UbuntuFormDone done)
    {
        ubuntuForm(title, hints, values, done, null, null);
    }

    /**
     * A form over the configuration: one field a hint (the names of UI strings, or of categories),
     * holding the given values; OK hands the texts typed on. The form of a row also has a button
     * for another action (its Delete).
     */
    private void ubuntuForm(String title, String[] hints, String[] values, final UbuntuFormDone done, String other, final Runnable otherAction)
    {
        // hints and values must have the same length; a null value shows as an empty field.
        LinearLayout form = new LinearLayout(configContext);
        form.setOrientation(LinearLayout.VERTICAL);
        final EditText[] edits = new EditText[hints.length];
        for (int i = 0; i < hints.length; i++) {
            edits[i] = addEdit(form, getString(hints[i]), values[i] == null ? "" : values[i]);
            // A field whose hint name starts with "password" is masked.
            if (hints[i].startsWith("password")) edits[i].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(configContext).setTitle(getString(title)).setView(form)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String[] typed = new String[edits.length];
                        // Typed texts are trimmed before they are handed on, in field order.
                        for (int i = 0; i < typed.length; i++) typed[i] = edits[i].getText().toString().trim();
                        done.onDone(typed);
                    }
                }).setNegativeButton(android.R.string.cancel, null);
        // The extra button only exists when an action is given; its label goes through getString
        // like the hints.
        if (otherAction != null) builder.setNeutralButton(getString(other), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { otherAction.run(); }
        });
        builder.show();
    }

    /**
     * The login dialog over the configuration dialog: user and password, and for a database not
     * listed yet (dbInfo null) its address ("ip:port") and GUID; OK logs in (UbuntuLoginAsync),
     * which closes the dialog once logged in.
     */
    public void ubuntuLogin(final DbInfo dbInfo, final String key, String user, String pwd)
    {
        // The login writes into the configuration dialog's views, so they have to exist first.
        if (ubuntuConfigDialog == null) showUbuntuConfig();
        LinearLayout form = new LinearLayout(configContext);
        form.setOrientation(LinearLayout.VERTICAL);
        // The address and GUID fields only exist for a database that is not listed yet.
        final EditText addressText = dbInfo == null ? addEdit(form, getString("ubuntu_database_ip_h"), "") : null;
        final EditText guidText = dbInfo == null ? addEdit(form, getString("ubuntu_database_guid_h"), "") : null;
        final EditText userText = addEdit(form, getString("user_name_h"), user);
        final EditText pwdText = addEdit(form, getString("password_h"), pwd);
        pwdText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The user and password fields are left as tags on the status view for the code that runs
        // the login.
        ubuntuStatusView.setTag(R.id.UBUNTU_EDIT_TEXT_USER_ID_TAG, userText);
        ubuntuStatusView.setTag(R.id.UBUNTU_EDIT_TEXT_PWD_TAG, pwdText);
        final AlertDialog loginDialog = new AlertDialog.Builder(configContext).setTitle(getString("config_option_add_db")).setView(form)
                .setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null).create();
        loginDialog.show();
        // The click listener is set on the button after show, which keeps the dialog open on OK;
        // the login task receives it and closes it.
        loginDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DbInfo info = dbInfo;
                if (info == null) {
                    String address = addressText.getText().toString().trim();
                    // The typed GUID fills both constructor arguments.
                    info = new DbInfo(guidText.getText().toString().trim(), guidText.getText().toString().trim());
                    // The address is split at its last colon: "server:8080" gives ip "server" and
                    // port "8080", and an address with no colon gives an empty port.
                    info.setIp(address.contains(":") ? address.substring(0, address.lastIndexOf(':')) : address);
                    info.setPort(address.contains(":") ? address.substring(address.lastIndexOf(':') + 1) : "");
                    G2GNetworkStatus status = BroadcastManager.getNetworkStatus(MainActivity.this);
                    // The database is recorded with the current Wi-Fi name, or "" when no network
                    // status is known.
                    info.setWifiName(status == null ? "" : status.getNetworkName());
                }
                new UbuntuLoginAsync(loginDialog, info, key, userText.getText().toString(), pwdText.getText().toString(), ubuntuStatusView,
                        ubuntuDbListLayout, ubuntuExtraLayout, ubuntuLoginButton, ubuntuLogoutButton, ubuntuProgressBar, MainActivity.this).execute();
            }
        });
    }

    /**
     * Runs one configuration, search, file or server request of the logged-in database.
     */
    public void ubuntuConfig(UConfigType configType, Object typedObject)
    {
        // Needs a current database; every request goes through UbuntuConfigTask with the views it
        // updates.
        new UbuntuConfigTask(null, ubuntuDbInfo, ubuntuDbInfo.getUserKey(), configType, typedObject, ubuntuListLayout, ubuntuSearchPanel,
                ubuntuExpandButton, ubuntuCollapseButton, ubuntuSearchView, ubuntuProgressBar, this).execute();
    }

    /** A control's request of the logged-in database, run when the control is used. */
    private Runnable ubuntuRequest(final UConfigType configType, final Object typedObject)
    {
        // The request is wrapped so that it runs only when its button is pressed, not when the
        // form is built.
        return new Runnable() {
            public void run() { ubuntuConfig(configType, typedObject); }
        };
    }

    /**
     * The database row of the database list: a radio button holding the DbInfo, checked.
     */
    public void addUbuntuDbEntry(final DbInfo dbInfo, LinearLayout listLayout, final TextView statusView, String name, String info, final LinearLayout extraLayout)
    {
        LinearLayout row = new LinearLayout(configContext);
        RadioButton rb = new RadioButton(configContext);
        // The info text is appended only when it is non-empty.
        rb.setText(info.isEmpty() ? name : String.format("%s %s", name, info));
        rb.setTag(R.id.UBUNTU_DB_INFO_TAG, dbInfo);
        // A new row starts checked, so the login button picks it up.
        rb.setChecked(true);
        rb.setOnClickListener(new View.OnClickListener() {
            // A tap makes the database current and shows the actions without logging in.
            public void onClick(View v) {
                ubuntuDbInfo = dbInfo;
                statusView.setText(dbInfo.getDbName());
                extraLayout.setVisibility(View.VISIBLE);
            }
        });
        // The row's tag is its RadioButton; the login loop reads the DbInfo through it.
        row.setTag(rb);
        row.addView(rb);
        listLayout.addView(row);
    }

    /**
     * After a login: the database becomes the current one, its account is saved and its configuration listed.
     */
    public void onUbuntuLoginDone()
    {
        // The DbInfo is read from the status view's tag, so the login has to have stored it there
        // before this runs.
        ubuntuDbInfo = (DbInfo) ubuntuStatusView.getTag(R.id.UBUNTU_DB_INFO_TAG);
        // A fresh adapter drops the results of any earlier database.
        ubuntuSearchView.setAdapter(new SearchResultAdapter2(configContext, PreviewOverlay.getPreviewListViewThumbnailWidth(), ubuntuDbInfo, this, this, new ArrayList<USearchItem>()));
        // The account is saved before the list is rebuilt.
        onUbuntuConfigChanged();
        // Rows are rebuilt from scratch: categories, category groups, users, then user groups.
        ubuntuListLayout.removeAllViews();
        UUser uUser = ubuntuDbInfo.getUUser();
        for (UCategory c : uUser.loadCategories())
            addCategoryView(configContext, ubuntuListLayout, configLayoutStyle, configCommonStyle, configItemStyle, false, c, null, UbuntuConfigType.EDIT, null, null);
        for (UCategoryGroup cg : uUser.loadCategoryGroups())
            addCategoryGroupView(configContext, ubuntuListLayout, null, configLayoutStyle, configCommonStyle, configGroupStyle, ubuntuDbInfo, 0, cg, null, UbuntuConfigType.EDIT);
        for (UUserBase u : uUser.loadUsers())
            addUserView(configContext, ubuntuListLayout, configLayoutStyle, configCommonStyle, configItemStyle, false, false, u, null);
        for (UUserGroup ug : uUser.loadUserGroups())
            addUserGroupView(configContext, ubuntuListLayout, configLayoutStyle, configCommonStyle, configGroupStyle, ug, false, null);
    }

    /**
     * Saves the account and category values of the current database in the Ubuntu settings.
     */
    public void onUbuntuConfigChanged()
    {
        CloudParcel cloudParcel = getSettingsPerm_OT(DestinationType.Ubuntu);
        // The first save creates the Ubuntu settings record.
        if (cloudParcel == null) cloudParcel = new CloudParcel(DestinationType.Ubuntu);
        cloudParcel.setField(FieldType.Account, ubuntuDbInfo.toJson2());
        cloudParcel.setField(FieldType.Folder, ubuntuDbInfo.getUUser().getCategoryBasesJson());
        // The statics give new Ubuntu parcels the current account and category values.
        ubuntuDbInfoJson = ubuntuDbInfo.toUploadJson();
        ubuntuFolder = cloudParcel.getField(FieldType.Folder);
        saveSettingsPerm_OT(cloudParcel);
    }

    private LinearLayout addConfigRow(Context context, LinearLayout parent, int layoutStyle, int commonStyle, String key, String text)
    {
        LinearLayout row = new LinearLayout(context);
        row.setBackgroundColor(layoutStyle);
        // The key (a kind prefix plus an id, such as "category12") is how updateConfigRow and
        // findViewWithTag find the row; the text view is child 0, and a checkbox a caller adds
        // becomes child 1.
        row.setTag(key);
        TextView tv = new TextView(context);
        tv.setTextColor(commonStyle);
        tv.setText(text);
        row.addView(tv);
        parent.addView(row);
        return row;
    }

    /**
     * Changes the text of the row of key, or removes the row when keep is false.
     */
    private void updateConfigRow(LinearLayout parent, String key, String text, boolean keep)
    {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View row = parent.getChildAt(i);
            // Only the first row with the key is changed, and keep false removes it instead.
            if (!key.equals(row.getTag())) continue;
            if (keep) ((TextView) ((LinearLayout) row).getChildAt(0)).setText(text);
            else parent.removeView(row);
            return;
        }
    }

    public void addCategoryView(Context context, LinearLayout parent, int layoutStyle, int commonStyle, int itemStyle, boolean focus, final UCategory category, Object editor, UbuntuConfigType type, Object x, Object y)
    {
        LinearLayout row = addConfigRow(context, parent, itemStyle, commonStyle, "category" + category.getCategoryId(), category.getCategoryName());
        // ticked: the category and its value go with the uploads (a category edited here is ticked)
        CheckBox enabled = new CheckBox(context);
        enabled.setChecked(category.getEnabled());
        // Ticking or unticking saves the settings at once; no request goes to the server.
        enabled.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(android.widget.CompoundButton b, boolean checked) {
                category.setEnabled(checked);
                onUbuntuConfigChanged();
            }
        });
        row.addView(enabled);
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The edit form holds the name and the shown value, and its extra button deletes
                // the category.
                ubuntuForm("ubuntu_edit", new String[] {"ubuntu_category_name_h", "ubuntu_category_value_h"}, new String[] {category.getCategoryName(), category.getDisplayValue()}, new UbuntuFormDone() {
                    public void onDone(String[] values) {
                        category.setCategoryName(values[0]);
                        // The typed value replaces the category's value, with false passed as it
                        // stands.
                        category.setCategoryValue(values[1], false);
                        ubuntuConfig(UConfigType.CATEGORY_EDIT, category);
                    }
                }, "ubuntu_delete", ubuntuRequest(UConfigType.CATEGORY_DELETE, category));
            }
        });
        // Focus asks the parent to bring the new row into view.
        if (focus) parent.requestChildFocus(row, row);
    }

    public void updateCategoryView(LinearLayout parent, UCategory category, boolean keep)
    {
        updateConfigRow(parent, "category" + category.getCategoryId(), category.getCategoryName(), keep);
        View row = parent.findViewWithTag("category" + category.getCategoryId());
        // A removed row is no longer found, so there is no checkbox to update.
        if (row != null) ((CheckBox) ((LinearLayout) row).getChildAt(1)).setChecked(category.getEnabled());
    }

    public LinearLayout addCategoryGroupView(Context context, LinearLayout parent, Object editor, int layoutStyle, int commonStyle, int groupStyle, DbInfo dbInfo, int idx, final UCategoryGroup categoryGroup, LinearLayout categoriesLayout, UbuntuConfigType type)
    {
        final LinearLayout row = addConfigRow(context, parent, groupStyle, commonStyle, "categorygroup" + categoryGroup.getCategoryGroupId(), categoryGroup.getCategoryGroupName());
        // ticked: the uploads carry the group's values (UUser.getCategoryBasesJson), one group at a time
        CheckBox chosen = new CheckBox(context);
        // Ticked only for the group the user has currently selected.
        chosen.setChecked(dbInfo.getUUser().getSelectedCatGroupId() == categoryGroup.getCategoryGroupId());
        chosen.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(android.widget.CompoundButton b, boolean checked) {
                if (checked) {
                    // Ticking one group unticks the one selected before; that triggers its
                    // listener, which sets the selection to 0 and saves, and then the next step
                    // sets this group's id and saves again, so the last write is the new group.
                    View other = ubuntuListLayout.findViewWithTag("categorygroup" + ubuntuDbInfo.getUUser().getSelectedCatGroupId());
                    // The listener uses ubuntuListLayout and ubuntuDbInfo, not the parent and
                    // dbInfo it was given.
                    if (other != null && other != row) ((CheckBox) ((LinearLayout) other).getChildAt(1)).setChecked(false);
                }
                ubuntuDbInfo.getUUser().setSelectedCatGroupId(checked ? categoryGroup.getCategoryGroupId() : 0);
                onUbuntuConfigChanged();
            }
        });
        row.addView(chosen);
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ubuntuForm("ubuntu_edit", new String[] {"ubuntu_category_group_name_h"}, new String[] {categoryGroup.getCategoryGroupName()}, new UbuntuFormDone() {
                    public void onDone(String[] values) {
                        categoryGroup.setCategoryGroupName(values[0]);
                        ubuntuConfig(UConfigType.CATEGORY_GROUP_EDIT, categoryGroup);
                    }
                }, "ubuntu_delete", ubuntuRequest(UConfigType.CATEGORY_GROUP_DELETE, categoryGroup));
            }
        });
        return row;
    }

    public void updateCategoryGroupView(LinearLayout parent, UCategoryGroup categoryGroup, boolean keep)
    {
        updateConfigRow(parent, "categorygroup" + categoryGroup.getCategoryGroupId(), categoryGroup.getCategoryGroupName(), keep);
    }

    public void addUserView(Context context, LinearLayout parent, int layoutStyle, int commonStyle, int itemStyle, boolean focus, boolean self, final UUserBase user, Object editor)
    {
        LinearLayout row = addConfigRow(context, parent, itemStyle, commonStyle, "user" + user.getUserId(), user.getUserName());
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An edit sends the typed name and password, while delete sends the current name
                // with an empty password.
                ubuntuForm("ubuntu_edit", new String[] {"user_name_h", "password_h"}, new String[] {user.getUserName(), ""}, new UbuntuFormDone() {
                    public void onDone(String[] values) { ubuntuConfig(UConfigType.USER_EDIT, ubuntuUserRequest(user, values[0], values[1])); }
                }, "ubuntu_delete", ubuntuRequest(UConfigType.USER_DELETE, ubuntuUserRequest(user, user.getUserName(), "")));
            }
        });
        if (focus) parent.requestChildFocus(row, row);
    }

    /** The logged-in database's request for the user's row, with the name and password given. */
    private PackageAddEditDeleteUser ubuntuUserRequest(UUserBase user, String name, String password)
    {
        // Built with the admin credentials of the current database and the user's role and task
        // flags; setId points the request at the existing user.
        PackageAddEditDeleteUser request = new PackageAddEditDeleteUser(ubuntuDbInfo.getDbGuid(), ubuntuDbInfo.getUserName(), ubuntuDbInfo.getUserPassword(),
                ubuntuDbInfo.getUserKey(), name, "", password, user.getRoleId(), user.getRoleName(), (int) user.getUserTasksSelectedIdxFlag(), "", false);
        request.setId(user.getUserId());
        return request;
    }

    public void updateUserView(LinearLayout parent, UUserBase user, boolean keep)
    {
        updateConfigRow(parent, "user" + user.getUserId(), user.getUserName(), keep);
    }

    public void addUserGroupView(Context context, LinearLayout parent, int layoutStyle, int commonStyle, int groupStyle, final UUserGroup userGroup, boolean focus, Object editor)
    {
        addConfigRow(context, parent, groupStyle, commonStyle, "usergroup" + userGroup.getUserGroupId(), userGroup.getUserGroupName())
                .setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ubuntuForm("ubuntu_edit", new String[] {"ubuntu_user_group_name_h"}, new String[] {userGroup.getUserGroupName()}, new UbuntuFormDone() {
                            public void onDone(String[] values) {
                                userGroup.setUserGroupName(values[0]);
                                ubuntuConfig(UConfigType.USER_GROUP_EDIT, userGroup);
                            }
                        }, "ubuntu_delete", ubuntuRequest(UConfigType.USER_GROUP_DELETE, userGroup));
                    }
                });
    }

    public void updateUserGroupView(LinearLayout parent, UUserGroup userGroup, boolean keep)
    {
        updateConfigRow(parent, "usergroup" + userGroup.getUserGroupId(), userGroup.getUserGroupName(), keep);
    }

    public void addUsbDriveView(Context context, LinearLayout parent, int layoutStyle, int commonStyle, int itemStyle, final UUsbDrive usbDrive)
    {
        // Keyed by the drive's UUID; the drive object is also kept under its own tag id.
        LinearLayout row = addConfigRow(context, parent, itemStyle, commonStyle, "usb" + usbDrive.getUuid(), String.format("%s %s", usbDrive.getLabel(), usbDrive.getDev()));
        row.setTag(R.id.UBUNTU_USB_DRIVE_TAG, usbDrive);
        // Tapping the row backs the database up on the drive, and the button restores from it.
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { ubuntuConfig(UConfigType.DB_BACKUP, usbDrive); }
        });
        // beside the backup (the row's tap), the restore of the drive's latest backup
        android.widget.Button restore = new android.widget.Button(context);
        restore.setText(getString("ubuntu_restore"));
        restore.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { ubuntuConfig(UConfigType.DB_RESTORE, usbDrive); }
        });
        row.addView(restore);
    }

    public void updateDbNameView(LinearLayout parent, String dbName)
    {
        // Only the status line changes; the parent is not touched.
        ubuntuStatusView.setText(dbName);
    }

    /**
     * A result's title tapped: its values in a form, the changed ones sent (SEARCH_ITEM_CHANGE);
     * its Add file button adds a picked file to it.
     */
    public void onItemClicked(int searchItemId, final USearchItem searchItem)
    {
        // Remembered so that a file picked through Add file joins this result.
        ubuntuSearchItem = searchItem;
        final List<UCategory> categories = ubuntuDbInfo.getUUser().loadCategories();
        String[] hints = new String[categories.size()];
        final String[] values = new String[hints.length];
        for (int i = 0; i < hints.length; i++) {
            hints[i] = categories.get(i).getCategoryName();
            // Each field starts with the result's value for that category, or "" when it has none.
            UCtv ctv = searchItem.getCtv(categories.get(i).getCategoryId());
            values[i] = ctv == null ? "" : String.valueOf(ctv.getValue());
        }
        ubuntuForm("ubuntu_edit", hints, values, new UbuntuFormDone() {
            public void onDone(String[] v) {
                ArrayList<UCategoryBase> add = new ArrayList<UCategoryBase>(), upd = new ArrayList<UCategoryBase>(), del = new ArrayList<UCategoryBase>();
                for (int i = 0; i < v.length; i++) {
                    // Unchanged fields are skipped.
                    if (v[i].equals(values[i])) continue;
                    // A category that was empty is added, one cleared is deleted, and any other
                    // change is an update: "" to "A" adds, "A" to "" deletes, and "A" to "B"
                    // updates.
                    UCategory c = categories.get(i);
                    (values[i].isEmpty() ? add : v[i].isEmpty() ? del : upd).add(new UCategoryBase(c.getCategoryId(), c.getCategoryName(), c.getTypeId(), new UText(v[i])));
                }
                searchItem.setCats2add(add);
                searchItem.setCats2upd(upd);
                searchItem.setCats2del(del);
                ubuntuConfig(UConfigType.SEARCH_ITEM_CHANGE, searchItem);
            }
        }, "ubuntu_add_file", new Runnable() {
            public void run() { pickUbuntuFile(UConfigType.FILE_UPLOAD_ADD); }
        });
    }

    /**
     * A file tapped in the search results is downloaded to SkanApp/Temp and opened.
     */
    public void onFileSelected(int searchItemId, UFile file)
    {
        ubuntuFile = file;
        // The download goes to SkanApp/Temp, and the file is opened once it is there.
        file.setLocalFolder(getOutputDCIMFolderPerm_OT("SkanApp/Temp"));
        ubuntuConfig(UConfigType.FILE_DOWNLOAD_OPEN, file);
    }

    public static String getMimeType(String name)
    {
        // An extension without a known type gives "application/octet-stream".
        String ext = MimeTypeMap.getFileExtensionFromUrl(name);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        return type == null ? "application/octet-stream" : type;
    }

    public void openFile(String path)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The FileProvider authority has to match the provider declared in the manifest; the read
        // grant lets the chosen app open the file.
        intent.setDataAndType(FileProvider.getUriForFile(this, "com.brivetia.skanapp.provider", new File(path)), getMimeType(path));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, path));
    }

    public void sendInvite(String subject, String body)
    {
        // A plain-text share, with the subject as the chooser title.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(Intent.createChooser(intent, subject));
    }

    // ---- camera screen, preview ----

    public Preview mPreview = null;
    /** View ids of the OCR editing layout laid over the camera preview and of its DrawImageView. */
    public static final int OCR_EDITING_LAYOUT_ID = R.id.ocr_editing_layout;
    public static final int OCR_EDITING_IMAGE_VIEW_ID = R.id.ocr_editing_image;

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
        // One bit per feature: with featureFlags 5, feature 4 gives true and feature 2 gives
        // false.
        return (featureFlags & feature) > 0;
    }

    public static Date addDays(Date date, int days)
    {
        // 24L makes the arithmetic long: 30 days is 2,592,000,000 ms, more than an int can hold.
        return new Date(date.getTime() + days * 24L * 60 * 60 * 1000);
    }

    public static int getSdCardCount()
    {
        // Only the primary external storage is counted, as 1 when mounted and 0 otherwise.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? 1 : 0;
    }

    public static boolean isCameraActive()
    {
        return Preview.isRunning();
    }

    public static boolean isCapturing()
    {
        // True only while continuous capture is on and the camera preview is running.
        return continuousCapture && Preview.isRunning();
    }

    public static void stopCapturing()
    {
        continuousCapture = false;
    }

    public static boolean isTrialStarted()
    {
        // trialEndDate is a yyyyMMdd number; 0 means no trial.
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

    /** The PDF page editor is shown over the camera (the overlay then draws no crosshair). */
    public void setBrowsing(boolean browsing)
    {
        editorShown = browsing;
    }

    public static Bitmap rotateImage(Bitmap source, int angle)
    {
        return AppSettings.rotateBitmap(source, angle);
    }

    public void onCameraNotReady()
    {
        showMessage(getString("camera_not_ready"));
    }

    /** The voice note being recorded or kept for the current scan; null when there is none. */
    public String mAudioRecorderPath = null;
    private MediaRecorder mAudioRecorder = null;

    public static String getTimestamp()
    {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

    public void startAudioRecorder(String path)
    {
        try {
            // MediaRecorder has to be configured in this order: source, format, encoder, output
            // file, prepare, start.
            mAudioRecorder = new MediaRecorder();
            mAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mAudioRecorder.setOutputFile(path);
            mAudioRecorder.prepare();
            mAudioRecorder.start();
            // The path is only recorded once recording has started.
            mAudioRecorderPath = path;
        } catch (Exception e) {
            // On any failure the recorder is dropped and the message shown; the path stays as it
            // was.
            mAudioRecorder = null;
            showMessage(e.getMessage());
        }
    }

    public boolean stopAudioRecorder(String path, StringBuilder errorNumber)
    {
        // Code 1: nothing is being recorded.
        if (mAudioRecorder == null) {
            errorNumber.append(1);
            return false;
        }
        try {
            mAudioRecorder.stop();
            return true;
        } catch (RuntimeException e) {
            errorNumber.append(2);
            return false;
        } finally {
            // The recorder is released and cleared whatever stop did.
            mAudioRecorder.release();
            mAudioRecorder = null;
        }
    }

    public void onAudioRecorderStopped(String path)
    {
        // The path is set first, since addAudioClip_OT checks that very file.
        mAudioRecorderPath = path;
        StringBuilder err = new StringBuilder();
        if (!addAudioClip_OT(null, err)) showMessage(err.toString());
        // The preview is told whether a voice note is still kept.
        if (mPreview != null) mPreview.onAudioRecordingReady(mAudioRecorderPath != null);
    }

    /**
     * Keeps the voice note with the current scan group, or drops it when no recording is left.
     */
    public boolean addAudioClip_OT(Bitmap thumbnail, StringBuilder errOut)
    {
        // A note is dropped only when its file is missing and no recording is running; "" is
        // stored as the preference when there is no note.
        if (mAudioRecorderPath != null && !new File(mAudioRecorderPath).exists() && mAudioRecorder == null)
            mAudioRecorderPath = null;
        saveSettingSTRING_OT("AudioClipPath", mAudioRecorderPath == null ? "" : mAudioRecorderPath);
        return true;
    }

    public static void playError()
    {
        // A new tone generator on the notification stream at volume 100, sounding for
        // DELAY_SOUND_MSEC (200 ms).
        new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100).startTone(ToneGenerator.TONE_PROP_NACK, DELAY_SOUND_MSEC);
    }

    public int getShownRVACount()
    {
        return getSharedPrefs().getInt("ShownRVACount", 0);
    }

    public int getPreviewCount_OT()
    {
        // 0 before the preview exists.
        return mPreview == null ? 0 : mPreview.getPageCount();
    }

    /**
     * A page picture of the current scan is ready: its thumbnail goes on the camera screen; one
     * copied into the scan (not yet one of its pages) joins its pages first.
     */
    public void onPreviewAvailable_OT(final String path, int index)
    {
        if (mPreview == null) return;
        // A page that is not one of the scan's pages yet is first added on the UI thread; its
        // thumbnail comes with a later call.
        if (!mPreview.getPages().contains(path)) {
            runOnUiThread(new Runnable() {
                public void run() {
                    mPreview.addPage(path);
                }
            });
            return;
        }
        // A prepared thumbnail in SkanApp/Temp/.thumbnails (the folder
        // createPreviewDCIMThumbnailFolder_OT makes) is used when present, otherwise the full
        // picture is decoded.
        File thumb = new File(getOutputDCIMFolderPerm_OT("SkanApp/Temp"), ".thumbnails" + File.separator + new File(path).getName() + ".thumb");
        Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(thumb.exists() ? thumb.getPath() : path);
        // A picture that cannot be decoded leaves the thumbnail as it was.
        if (bitmap != null) mPreview.getPreviewOverlay().setThumbnail(bitmap);
    }

    /**
     * The AR submit frame was reached: the pages taken are submitted.
     */
    public void doTurnARSubmitOnOff(android.graphics.Rect area, boolean isOn, ICameraCallback callback)
    {
        // Only the "on" edge submits, and only when the callback allows it; the area is not used.
        if (isOn && callback.canSubmit_OT())
            callback.onSubmitPendingOrArmRequest();
    }

    // ---- start-up, destinations, settings, languages ----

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
    /**
     * Holds the current UI-language file under the key "languages".
     */
    public static Map<String, String> mLanguage = new Hashtable<String, String>();
    /**
     * A language's display name mapped to its file; onSettingsPerm uses it when the spinner lists
     * display names.
     */
    public static Hashtable<String, String> mHTLanguageNameFile = new Hashtable<String, String>();
    /**
     * Replaced as a whole by initOCRLanguagesPerm_OT.
     */
    public static ArrayList<OCRLanguage> mOCRLanguages = new ArrayList<OCRLanguage>();

    /**
     * The text of a UI string in the current language; the name itself when the language has none.
     */
    public static String getString(String name)
    {
        // A missing name returns itself: before any language is loaded, getString("browse") gives
        // "browse".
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
                // A line naming a file in brackets has the brackets removed: "[English.txt]" gives
                // "English.txt"; other lines are ignored.
                if (line.contains("[") && line.contains("]")) files.add(line.replaceAll("\\[", "").replaceAll("\\]", "").trim());
            }
            // With no file listed the current strings stay as they are.
            if (files.isEmpty()) return;
            // An index out of range falls back to the first language.
            if (idx < 0 || idx >= files.size()) idx = 0;
            Hashtable<String, String> strings = new Hashtable<String, String>();
            // The new table is filled in full before the old one is replaced, so a failed read
            // keeps the current strings.
            for (String line : readLines(new FileInputStream(new File(config, files.get(idx))))) {
                int tab = line.indexOf('\t');
                // Only the first tab splits, so the text may contain tabs; lines without a tab, or
                // starting with one, are skipped.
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
        // Read as UTF-8; the reader, and with it the stream, is closed even when reading fails.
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
        // Posted to the UI thread, so background tasks can call it.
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
                // The toast sits at the top, pushed down by the toolbar height.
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
        // A relative path such as "SkanApp/Config" is created with all its parents; the path is
        // returned even if mkdirs fails.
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
            // Only these types have a settings file: Email becomes SkanApp/Config/Email.cfg.
            case Email: case Computer: case Ubuntu: case Smartphone: case SDCard: case PDF: case GDrive:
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
        // Static and synchronized on the class, the same lock saveSettingsPerm_OT takes, so a read
        // never sees a write from this process half done.
        File file = getOutputConfigFilePerm_OT(type);
        if (file == null || !file.exists()) return null;
        StringBuilder errMsg = new StringBuilder();
        CloudParcel cp = getCloudParcelPerm_OT(file, errMsg);
        if (cp == null) Log.e(TAG, "getSettingsPerm_OT. Ex:" + errMsg);
        // Each call deserializes a new object, so changes to it only persist once it is saved
        // again.
        return cp;
    }

    public void saveSettingsPerm_OT(CloudParcel cp)
    {
        // The class lock keeps the write apart from reads and other saves.
        synchronized (MainActivity.class) {
            File file = getOutputConfigFilePerm_OT(cp.getType());
            ObjectOutputStream out = null;
            try {
                // The file is overwritten in place; a failure is only logged, and the caller is
                // not told.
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
        // commit writes synchronously before returning, unlike apply.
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

    public static final int REQUEST_STORAGE_PERMISSION = 7890;
    public static final int REQUEST_RECORD_AUDIO_PERMISSION = 7891;
    public static boolean IS_NEW_INSTALLATION = false;
    public static boolean SHOW_HOW2USE = true;
    public static boolean COMPUTER_CONFIGURED = false;
    public static boolean needsDataMigration = false;
    public boolean IS_UPGRADING = false;
    public final Object IS_UPGRADING_LOCK = new Object();
    /**
     * Set in doStartUp_MT; static helpers reach the running Activity through it.
     */
    private static MainActivity sActivity = null;
    private AlertDialog mGettingStartedDialog = null;

    public CloudTransfer mCloudTransferService = null;
    private boolean mIsBound = false;
    private final ServiceConnection mConnection = new ServiceConnection() {
        // Runs on the main thread once binding completes, so mCloudTransferService stays null
        // until then.
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // a host that runs no service (a test) connects with no binder
            if (service instanceof CloudTransfer.LocalBinder) mCloudTransferService = ((CloudTransfer.LocalBinder) service).getService();
        }

        public void onServiceDisconnected(ComponentName name)
        {
            // Called when the service's process goes away; every caller checks the field for null.
            mCloudTransferService = null;
        }
    };

    /**
     * Start-up: the app folders and the transfer service, then the settings once storage may be used.
     */
    private void doStartUp_MT()
    {
        // Set before the tasks start, since static helpers they call go through sActivity.
        sActivity = this;
        // A SkanApp folder at the root of external storage marks data left by an older layout.
        needsDataMigration = legacyDirExists("SkanApp");
        new CreateCloudFoldersStartServiceAsync(true, mProgressBar, this).execute();
        new GetSubscriptions2SaveAsync(mProgressBar, this).execute();
        CloudParcel gdrive = getSettingsPerm_OT(DestinationType.GDrive);
        // Drive reconnects only when its settings exist and Enabled reads true, ignoring case.
        if (gdrive != null && Boolean.parseBoolean(gdrive.getField(FieldType.Enabled)))
            new EnableGDriveAsync(gdrive.getField(FieldType.Token), gdrive.getField(FieldType.Account), true, false, mProgressBar, this).execute();
        // With storage permission the storage task runs now; otherwise the request's result
        // reaches onRequestPermissionsResult, which runs the same task once it is granted.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            new DoMainUITaskAsync(UITask.OnGotExternalStoragePem, mProgressBar, this).execute();
        } else {
            requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A refusal does nothing further.
        if (requestCode == REQUEST_STORAGE_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            new DoMainUITaskAsync(UITask.OnGotExternalStoragePem, mProgressBar, this).execute();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The keys mirror those initStaticParams_OT reads; a renamed key here would make the value
        // fall back to its default at the next start.
        SharedPreferences.Editor editor = getSharedPrefs().edit();
        editor.putBoolean("ScanAndSendStatus", SCAN_AND_SEND);
        editor.putBoolean("ShowARButtonStatus", SHOW_AR_BUTTON);
        editor.putBoolean("KeepScreenOnStatus", KEEP_SCREEN_ON);
        editor.putBoolean("TakeAudioFocusStatus", TAKE_AUDIO_FOCUS);
        editor.putBoolean("ShowTimerButtonStatus", SHOW_TIMER_BUTTON);
        editor.putInt("TimerSeconds", TIMER_SECONDS);
        editor.putBoolean("ToolbarAtTop", TOOLBAR_ON_TOP);
        editor.putBoolean("ShowBullseye", SHOW_BULLSEYE);
        editor.putBoolean("BitmapRotate180", BITMAP_ROTATE_180);
        editor.putInt("TrimVPixels", TRIM_V_PIXELS);
        editor.putInt("TrimHPixels", TRIM_H_PIXELS);
        editor.putBoolean(SETTING_CURRENT_AUTO_PERSPECTIVE_STATUS_ON_OFF, CURRENT_AUTO_PERSPECTIVE_STATUS_ON_OFF);
        editor.putString("PathSignature", PATH_SIGNATURE);
        if (mPreview != null) mPreview.getPreviewOverlay().saveSettings(editor, mPreview.isLandscape());
        // The editor is not committed here; it goes to SaveStateAsync together with the overlay's
        // settings.
        new SaveStateAsync(editor, null, this).execute();
    }

    /**
     * The settings saved by the general settings dialog, read back at start-up.
     */
    public void initStaticParams_OT()
    {
        SharedPreferences sp = getSharedPrefs();
        // Each read falls back to the field's current value, so a missing key keeps the default in
        // the code.
        SCAN_AND_SEND = sp.getBoolean("ScanAndSendStatus", SCAN_AND_SEND);
        SHOW_AR_BUTTON = sp.getBoolean("ShowARButtonStatus", SHOW_AR_BUTTON);
        KEEP_SCREEN_ON = sp.getBoolean("KeepScreenOnStatus", KEEP_SCREEN_ON);
        TAKE_AUDIO_FOCUS = sp.getBoolean("TakeAudioFocusStatus", TAKE_AUDIO_FOCUS);
        SHOW_TIMER_BUTTON = sp.getBoolean("ShowTimerButtonStatus", SHOW_TIMER_BUTTON);
        TIMER_SECONDS = sp.getInt("TimerSeconds", TIMER_SECONDS);
        TOOLBAR_ON_TOP = sp.getBoolean("ToolbarAtTop", TOOLBAR_ON_TOP);
        SHOW_BULLSEYE = sp.getBoolean("ShowBullseye", SHOW_BULLSEYE);
        BITMAP_ROTATE_180 = sp.getBoolean("BitmapRotate180", BITMAP_ROTATE_180);
        TRIM_V_PIXELS = sp.getInt("TrimVPixels", TRIM_V_PIXELS);
        TRIM_H_PIXELS = sp.getInt("TrimHPixels", TRIM_H_PIXELS);
        CURRENT_AUTO_PERSPECTIVE_STATUS_ON_OFF = sp.getBoolean(SETTING_CURRENT_AUTO_PERSPECTIVE_STATUS_ON_OFF, CURRENT_AUTO_PERSPECTIVE_STATUS_ON_OFF);
        PATH_SIGNATURE = sp.getString("PathSignature", PATH_SIGNATURE);
        trialEndDate = sp.getInt("SubscrptionXTrialEndYyyyDdMm", trialEndDate);
        // Both dates are yyyyMMdd numbers, whose numeric order is calendar order; the trial is
        // active through its end day, and an end of 0 is never active.
        trialActive = trialEndDate >= Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date())); // the trial runs until its end day
        CloudParcel cp = getSettingsPerm_OT(DestinationType.PDF);
        if (cp != null) {
            // Both index fields are expected to hold integers when PDF settings exist.
            PDF_PAGE_SIZE_ID = Integer.parseInt(cp.getField(FieldType.PaperSizeIdx));
            PDF_COLOR_MODE = ColorModeType.fromValue(Integer.parseInt(cp.getField(FieldType.ColorModeIdx)));
            PDF_KEYWORDS = cp.getField(FieldType.Keywords);
        }
    }

    public void doBindServiceIfNeeded_MT()
    {
        if (!mIsBound) {
            // BIND_AUTO_CREATE creates the service when needed; bindService's result is remembered
            // so later calls do not bind again.
            mIsBound = bindService(new Intent(this, CloudTransfer.class), mConnection, BIND_AUTO_CREATE);
        }
    }

    public boolean getShowAgain()
    {
        // Defaults to true, so the notes show until the user unticks the box.
        return getSharedPrefs().getBoolean("ShowAgain", true);
    }

    /**
     * New when no destination settings were ever saved.
     */
    public boolean isNewInstallation_MT()
    {
        // Keyed to the Smartphone settings file, which getOutputConfigFilePerm_OT always maps to a
        // file.
        return !getOutputConfigFilePerm_OT(DestinationType.Smartphone).exists();
    }

    /**
     * The data folders of an older version, under the root of the external storage.
     */
    public File getLegacyDir(String rel)
    {
        return new File(Environment.getExternalStorageDirectory(), rel);
    }

    public boolean legacyDirExists(String rel)
    {
        return getLegacyDir(rel).exists();
    }

    public static boolean isLegacyInstallation()
    {
        return needsDataMigration;
    }

    /**
     * Offers to move the data folders of an older version into the DCIM folder.
     */
    public static void upgradeLegacyInstallation()
    {
        // Needs sActivity; the dialog is built on the UI thread.
        final MainActivity activity = sActivity;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                final AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(getString("migrate_data"))
                        .setPositiveButton(android.R.string.ok, null).create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    public void onShow(DialogInterface d) {
                        // The OK listener replaces the default after show, so the dialog stays
                        // open and MigrateDataTask, which receives it, decides when it closes.
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                new MigrateDataTask(dialog, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath(),
                                        true, activity.mProgressBar, activity).execute();
                            }
                        });
                    }
                });
                dialog.show();
            }
        });
    }

    public boolean copyDirectory(File src, File dst)
    {
        // Copies recursively and stops at the first failure, leaving what was copied so far.
        if (!dst.exists() && !dst.mkdirs()) return false;
        File[] files = src.listFiles();
        // listFiles gives null when src is not a readable folder.
        if (files == null) return false;
        for (File f : files) {
            File t = new File(dst, f.getName());
            if (f.isDirectory()) {
                if (!copyDirectory(f, t)) return false;
            } else {
                try {
                    copyFile(new FileInputStream(f), t);
                } catch (IOException e) {
                    Log.e(TAG, "copyDirectory. Ex:" + e.getMessage());
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Deletes what dir holds; returns how many entries could not be deleted.
     */
    public int clearDirectory(File dir)
    {
        int left = 0;
        File[] files = dir.listFiles();
        // An unreadable or missing folder counts as nothing left.
        if (files == null) return 0;
        for (File f : files) {
            // Contents go first, so a folder is empty when its own delete is tried.
            if (f.isDirectory()) left += clearDirectory(f);
            // Each failed delete counts: one undeletable file in a folder gives 2, the file and
            // the folder that still holds it.
            if (!f.delete()) left++;
        }
        return left;
    }

    public boolean validateCloudFolder(File dir)
    {
        return dir.isDirectory();
    }

    public boolean validateFailedFolder(File dir)
    {
        return dir.isDirectory();
    }

    private static void copyFile(InputStream in, File out) throws IOException
    {
        FileOutputStream os = new FileOutputStream(out);
        try {
            byte[] buf = new byte[8192];
            // read blocks until at least one byte arrives or returns -1 at the end, so the loop
            // ends only at the end of the stream.
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
        } finally {
            // Both streams are closed, even when the copy fails.
            in.close();
            os.close();
        }
    }

    /**
     * A Computer destination needs both parts of its "name,host" account, Google Drive an account and
     * its access token; the others are always valid.
     */
    public boolean isValid(CloudParcel cp)
    {
        // Drive needs both the account and the token.
        if (cp.getType() == DestinationType.GDrive) return !cp.getField(FieldType.Token).isEmpty() && !cp.getField(FieldType.Account).isEmpty();
        if (cp.getType() != DestinationType.Computer) return true;
        // split(",") drops trailing empty parts: "net," gives one part and so false, while ",pc"
        // gives two with the first empty, also false.
        String[] account = cp.getField(FieldType.Account).split(",");
        return account.length > 1 && !account[0].isEmpty() && !account[1].isEmpty();
    }

    /**
     * Nothing is left for later at start-up.
     */
    public void doPendingInits_OT()
    {
    }

    /**
     * Puts the bundled English language file and the list of installed languages in SkanApp/Config.
     */
    public void initAssetsPerm_OT()
    {
        String config = getOutputDCIMFolderPerm_OT("SkanApp/Config");
        try {
            File english = new File(config, "English.txt");
            // Copied only when missing, so a file already there is kept.
            if (!english.exists()) copyFile(getAssets().open("English.txt"), english);
            File languages = new File(config, "languages.txt");
            if (!languages.exists()) {
                FileOutputStream os = new FileOutputStream(languages);
                // The list starts with the one bundled language, in the bracket form
                // initLanguagesPerm_OT reads.
                os.write(String.format("[English.txt]%s", System.getProperty("line.separator")).getBytes("UTF8"));
                os.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "initAssetsPerm_OT. Ex:" + e.getMessage());
        }
    }

    public int getLastLanguageIdxPerm_OT()
    {
        CloudParcel cp = getSettingsPerm_OT(DestinationType.Smartphone);
        // 0 without settings or with an empty index.
        if (cp == null || cp.getField(FieldType.LanguageIdx).isEmpty()) return 0;
        return Integer.parseInt(cp.getField(FieldType.LanguageIdx));
    }

    /**
     * The OCR languages offered, from the bundled ocr_languages.txt ("code<TAB>name<TAB>file" lines).
     */
    public void initOCRLanguagesPerm_OT()
    {
        ArrayList<OCRLanguage> languages = new ArrayList<OCRLanguage>();
        try {
            for (String line : readLines(getAssets().open("ocr_languages.txt"))) {
                String[] v = line.split("\t");
                // Lines starting with "[" or having fewer than three tab-separated fields are
                // skipped.
                if (v.length >= 3 && !line.startsWith("[")) languages.add(new OCRLanguage(v[0], v[1], v[2]));
            }
            // The list is replaced only after the whole asset was read, so a failure keeps the old
            // one.
            mOCRLanguages = languages;
        } catch (IOException e) {
            Log.e(TAG, "initOCRLanguagesPerm_OT. Ex:" + e.getMessage());
        }
    }

    public void ensureOneDestinationSelected_OT()
    {
        // doInBackground runs directly on the calling thread; nothing is started in the
        // background.
        new EnsureDestinationTask(null, this).doInBackground();
    }

    public void initLogPerm_OT()
    {
        SKANAPP_ERRLOG_PATH = getOutputDCIMErrLogPathPerm_OT();
    }

    public void createPreviewDCIMThumbnailFolder_OT()
    {
        // The folder onPreviewAvailable_OT looks for thumbnails in.
        new File(getOutputDCIMFolderPerm_OT("SkanApp/Temp"), ".thumbnails").mkdirs();
    }

    /**
     * Adds key=value to the dictionary kept as preference name ("key<TAB>value" lines) unless key is there.
     */
    public void updateItemDictionary_OT(String name, String key, String value)
    {
        String dict = getSharedPrefs().getString(name, "");
        for (String line : dict.split("\n")) {
            // An existing key wins: with "a\t1\n" stored, adding a=2 changes nothing, while adding
            // b=3 stores "a\t1\nb\t3\n".
            if (line.startsWith(key + "\t")) return;
        }
        saveSettingSTRING_OT(name, dict + key + "\t" + value + "\n");
    }

    /**
     * The UI-language picker: the installed languages, and one more entry for the downloadable ones.
     */
    public void doSelectUILanguage_MT()
    {
        final ArrayList<String> names = new ArrayList<String>();
        try {
            File list = new File(getOutputDCIMFolderPerm_OT("SkanApp/Config"), "languages.txt");
            for (String line : readLines(new FileInputStream(list))) {
                // Brackets and ".txt" are removed for display: "[English.txt]" shows as English;
                // list positions match the indexes initLanguagesPerm_OT uses.
                if (line.contains("[") && line.contains("]")) names.add(line.replaceAll("\\[|\\]|\\.txt", "").trim());
            }
        } catch (IOException e) {
            Log.e(TAG, "doSelectUILanguage_MT. Ex:" + e.getMessage());
        }
        names.add(getString("more_languages"));
        new AlertDialog.Builder(this).setTitle(getString("select_language"))
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The extra last entry stands for the downloadable languages and is sent
                        // as index -1.
                        boolean more = which == names.size() - 1;
                        new SaveLanguageSelectionAsync(more ? -1 : which, more, mProgressBar, MainActivity.this).execute();
                    }
                }).show();
    }

    public void doSelectUILanguageX_MT(ArrayList<OCRLanguage> languagesX)
    {
        String[] names = new String[languagesX.size()];
        for (int i = 0; i < names.length; i++) names[i] = languagesX.get(i).getName();
        new AlertDialog.Builder(this).setTitle(getString("select_language"))
                .setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The index counts in languagesX, always with the flag for languages still
                        // to be added.
                        new SaveLanguageSelectionAsync(which, true, mProgressBar, MainActivity.this).execute();
                    }
                }).show();
    }

    /**
     * The getting-started notes, with a box to show them at the next start again.
     */
    public void doShowGettingStarted_MT()
    {
        final CheckBox again = new CheckBox(this);
        again.setText(getString("show_again"));
        again.setChecked(getShowAgain());
        // The dialog is kept so refreshGettingStartedStepsIfRunning can reload its texts.
        mGettingStartedDialog = new AlertDialog.Builder(this).setTitle(getString("getting_started"))
                .setMessage(getString("getting_started_steps")).setView(again)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SHOW_HOW2USE = again.isChecked();
                        // Stored under the key getShowAgain reads.
                        saveSettingBOOL_OT("ShowAgain", SHOW_HOW2USE);
                    }
                }).show();
    }

    public void refreshGettingStartedStepsIfRunning()
    {
        // Texts are reread through getString, so an open dialog follows a language change.
        if (mGettingStartedDialog != null && mGettingStartedDialog.isShowing()) {
            mGettingStartedDialog.setTitle(getString("getting_started"));
            mGettingStartedDialog.setMessage(getString("getting_started_steps"));
        }
    }

    /** No destinations dialog is opened by the code; DestinationToggleTask updates it when one is. */
    public Dialog destinationsDialog = null;
    public static int smartphoneIndicatorId = View.NO_ID;
    public static int sdCardIndicatorId = View.NO_ID;
    public static int computerIndicatorId = View.NO_ID;
    public static int emailIndicatorId = View.NO_ID;
    public static int ubuntuIndicatorId = View.NO_ID;

    /**
     * A tap on a destination of the preview turns it on or off.
     */
    public void onToggleDestination(DestinationType destination)
    {
        new DestinationToggleTask(destination, mProgressBar, this).execute();
    }

    /**
     * A long tap on a destination of the preview opens its settings.
     */
    public void onDestinationDetails(DestinationType destination)
    {
        new DestDetailsTask(destination, false, mProgressBar, this).execute();
    }

    public void onDestinationToggled(DestinationType destination, boolean enabled)
    {
        // the overlay turns the phone back on when this was the last destination on
        if (mPreview != null) mPreview.getPreviewOverlay().setDestinationSelected(destination, enabled);
        else PreviewOverlay.setDestinationEnabled(destination, enabled);
        if (mPreview != null) mPreview.invalidateOverlay();
    }

    public boolean isEmailAccountSet(CloudParcel cp)
    {
        // All five must be non-empty; the security type is not checked.
        return !cp.getField(FieldType.Username).isEmpty() && !cp.getField(FieldType.Password).isEmpty()
                && !cp.getField(FieldType.SmtpServer).isEmpty() && !cp.getField(FieldType.SmtpPort).isEmpty()
                && !cp.getField(FieldType.EmailTo).isEmpty();
    }

    public String getSetting(String key)
    {
        return getSharedPrefs().getString(key, "");
    }

    private static EditText addEdit(LinearLayout form, String hint, String value)
    {
        // Built on the form's context, so views in the Ubuntu forms take the dialog theme.
        EditText edit = new EditText(form.getContext());
        edit.setHint(hint);
        edit.setText(value);
        form.addView(edit);
        return edit;
    }

    private static CheckBox addCheck(LinearLayout form, String label, String value)
    {
        CheckBox check = new CheckBox(form.getContext());
        check.setText(label);
        // parseBoolean ticks the box for "true" in any case and leaves it unticked for "", null or
        // anything else.
        check.setChecked(Boolean.parseBoolean(value));
        form.addView(check);
        return check;
    }

    private void showSettingsDialog(DestinationType dt, LinearLayout form, DialogInterface.OnClickListener ok)
    {
        // The title is the enum's name, not a translated string.
        new AlertDialog.Builder(this).setTitle(dt.name()).setView(form)
                .setPositiveButton(android.R.string.ok, ok).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * The settings of the phone folder or the PDF: folder, on/off, convert to PDF, text recognition, keywords.
     */
    public void doDestinationFolders_MT(DestinationType dt, final CloudParcel cp, final CloudParcel cpp, final boolean foldersOnly)
    {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // The SD card keeps its folder, a tree Uri, in Account, while the others use Folder.
        final FieldType folderField = dt == DestinationType.SDCard ? FieldType.Account : FieldType.Folder;
        // Which controls exist depends on the call: the PDF form has no folder, browse or on/off
        // box; foldersOnly drops conversion, text recognition and keywords; text recognition
        // appears only for the PDF, and keywords only when cpp is given. A Smartphone form with
        // foldersOnly false and cpp set gets folder, browse, on/off, convert and keywords.
        final EditText folder = dt == DestinationType.PDF ? null : addEdit(form, getString("target_folder"), cp.getField(folderField));
        if (folder != null) addBrowseButton(form, dt, folder, foldersOnly);
        final CheckBox enabled = dt == DestinationType.PDF ? null : addCheck(form, getString("enabled"), cp.getField(FieldType.Enabled));
        final CheckBox convert = foldersOnly || dt == DestinationType.PDF ? null : addCheck(form, getString("convert_pdf"), cp.getField(FieldType.Convert2Pdf));
        final CheckBox ocr = foldersOnly || dt != DestinationType.PDF ? null : addCheck(form, getString("lbl_searchable_pdf"), cp.getField(FieldType.DoOCR));
        final EditText keywords = foldersOnly || cpp == null ? null : addEdit(form, getString("keywords_browse"), cpp.getField(FieldType.Keywords));
        showSettingsDialog(dt, form, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only the fields whose controls exist are written, so the others keep their
                // stored values.
                if (folder != null) cp.setField(folderField, folder.getText().toString());
                if (enabled != null) cp.setField(FieldType.Enabled, String.valueOf(enabled.isChecked()));
                if (convert != null) cp.setField(FieldType.Convert2Pdf, String.valueOf(convert.isChecked()));
                if (ocr != null) cp.setField(FieldType.DoOCR, String.valueOf(ocr.isChecked()));
                new SaveSettingsAsync(cp, keywords != null, keywords == null ? "" : keywords.getText().toString(), mProgressBar, MainActivity.this).execute();
            }
        });
    }

    /**
     * The browse button of a destination's settings: the folder chosen in the browser goes into its folder field.
     */
    private void addBrowseButton(LinearLayout form, final DestinationType dt, final EditText folder, final boolean foldersOnly)
    {
        Button browse = new Button(this);
        browse.setText(getString("browse"));
        browse.setOnClickListener(new View.OnClickListener() {
            public void onClick(View b) {
                // The browser reports its folder later (the select button or the tree picker's
                // result), so the field is kept for it to write into.
                mFolderEdit = folder;
                doBrowse_MT(dt, foldersOnly);
            }
        });
        form.addView(browse);
    }

    /**
     * The SD card folder (its tree Uri, kept as the account); the card itself is chosen when its folder is browsed.
     */
    public void doDestinationFoldersSAF_MT(DestinationType dt, CloudParcel cp, CloudParcel cpp, boolean enable, boolean foldersOnly)
    {
        // Enabled is set before the form is built, so its box shows ticked.
        if (enable) cp.setField(FieldType.Enabled, "true");
        doDestinationFolders_MT(dt, cp, cpp, foldersOnly);
    }

    /**
     * The e-mail account the documents are sent from and the address they go to.
     */
    public void doDestinationEmails_MT(DestinationType dt, final CloudParcel cp, CloudParcel cpp)
    {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        final EditText to = addEdit(form, getString("email_to"), cp.getField(FieldType.EmailTo));
        final EditText user = addEdit(form, getString("user_name_h"), cp.getField(FieldType.Username));
        final EditText password = addEdit(form, getString("password_h"), cp.getField(FieldType.Password));
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final EditText server = addEdit(form, getString("smtp_server"), cp.getField(FieldType.SmtpServer));
        final EditText port = addEdit(form, getString("smtp_port"), cp.getField(FieldType.SmtpPort));
        final CheckBox enabled = addCheck(form, getString("enabled"), cp.getField(FieldType.Enabled));
        final CheckBox convert = addCheck(form, getString("convert_pdf"), cp.getField(FieldType.Convert2Pdf));
        final Spinner security = new Spinner(this);
        security.setAdapter(new ArrayAdapter<SecurityType>(this, android.R.layout.simple_spinner_item, SecurityType.values()));
        // The stored value is used as a spinner position, and OK stores SecurityType.getValue(),
        // so the two agree as long as each type's value equals its position in values().
        security.setSelection(cp.getField(FieldType.SecurityTypeIdx).isEmpty() ? 0 : Integer.parseInt(cp.getField(FieldType.SecurityTypeIdx)));
        form.addView(security);
        final EditText subject = addEdit(form, getString("email_subject"), cp.getField(FieldType.EmailSubject));
        final EditText maxLength = addEdit(form, getString("max_file_length"), cp.getField(FieldType.MaxFileLength));
        Button test = new Button(this);
        test.setText(getString("smtp_test"));
        test.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { // the engine sends a test mail and reports it (CMD_SMTP_VERIFY_RESULT)
                // The test uses the values typed now, not the saved ones, and does nothing before
                // the service and its engine exist.
                if (mCloudTransferService != null && mCloudTransferService.mObserver != null)
                    mCloudTransferService.mObserver.sendEmail(server.getText().toString(), port.getText().toString(), (SecurityType) security.getSelectedItem(),
                            user.getText().toString(), password.getText().toString(), to.getText().toString(), subject.getText().toString(), getString("smtp_test_body"));
            }
        });
        form.addView(test);
        showSettingsDialog(dt, form, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Every field is written from the form; the maximum file length is stored as
                // typed.
                cp.setField(FieldType.SecurityTypeIdx, String.valueOf(((SecurityType) security.getSelectedItem()).getValue()));
                cp.setField(FieldType.EmailSubject, subject.getText().toString());
                cp.setField(FieldType.MaxFileLength, maxLength.getText().toString());
                cp.setField(FieldType.EmailTo, to.getText().toString());
                cp.setField(FieldType.Username, user.getText().toString());
                cp.setField(FieldType.Password, password.getText().toString());
                cp.setField(FieldType.SmtpServer, server.getText().toString());
                cp.setField(FieldType.SmtpPort, port.getText().toString());
                cp.setField(FieldType.Enabled, String.valueOf(enabled.isChecked()));
                cp.setField(FieldType.Convert2Pdf, String.valueOf(convert.isChecked()));
                new SaveSettingsAsync(cp, false, "", mProgressBar, MainActivity.this).execute();
            }
        });
    }

    /** The Wi-Fi signal icons of levels 0..4, as ReconnectAsync shows them. */
    private static final int[] WIFI_LEVEL_ICONS = {R.drawable.ic_signal_wifi_off_white_24dp, R.drawable.ic_signal_wifi_1_bar_white_24dp,
            R.drawable.ic_signal_wifi_2_bar_white_24dp, R.drawable.ic_signal_wifi_3_bar_white_24dp, R.drawable.ic_signal_wifi_4_bar_white_24dp};
    /** The picker's line telling the chosen computer and its connection. */
    private TextView mComputerStatusView = null;

    private String formatComputerStatus(String computer, boolean connected)
    {
        return String.format("%s: %s", computer, getString(connected ? "computer_connected" : "computer_not_connected"));
    }

    /**
     * The computer picker: the Wi-Fi network the phone is on (its signal icon finds the computers
     * heard on it again), the computers heard (a tap connects to one and chooses it as
     * "network,computer"), the chosen computer's connection, and its folder, chosen in the browser.
     */
    public void doDestinationFoldersComputer_MT(DestinationType dt, final CloudParcel cp, CloudParcel cpp, boolean foldersOnly,
                                                boolean isConnected, String wifiName, int wifiLevel)
    {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        LinearLayout wifiRow = new LinearLayout(this);
        final TextView wifi = new TextView(this);
        // The label shows formatted text while its tag keeps the bare network name that connects
        // use.
        wifi.setId(COMPUTER_PICKER_CONNECTED_WIFI_ID);
        wifi.setText(formatWifiNetwork(getString("wifi_network"), wifiName));
        wifi.setTag(wifiName);
        ImageButton find = new ImageButton(this);
        find.setId(COMPUTER_PICKER_CONNECTED_WIFI_LEVEL_ID);
        // The level is clamped to the five icons: -1 shows icon 0 and 7 shows icon 4.
        find.setImageResource(WIFI_LEVEL_ICONS[Math.max(0, Math.min(4, wifiLevel))]);
        wifiRow.addView(wifi);
        wifiRow.addView(find);
        form.addView(wifiRow);
        mComputerStatusView = new TextView(this);
        // Part 1 of the "network,computer" account is the computer.
        mComputerStatusView.setText(formatComputerStatus(decodeFolderTree(cp.getField(FieldType.Account), 1), isConnected));
        form.addView(mComputerStatusView);
        final ArrayAdapter<String> computers = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        final ListView list = new ListView(this);
        list.setAdapter(computers);
        form.addView(list);
        final EditText folder = addEdit(form, getString("target_folder"), cp.getField(FieldType.Folder));
        TextView browse = new TextView(this);
        browse.setText(getString("browse"));
        form.addView(browse);
        final CheckBox enabled = addCheck(form, getString("enabled"), cp.getField(FieldType.Enabled));
        find.setOnClickListener(new View.OnClickListener() {
            public void onClick(View b) {
                computers.clear();
                // Before the service binds, the list stays empty.
                if (mCloudTransferService == null) return; // the service is not bound yet
                // Each pending connection contributes its first value, the name shown and
                // connected to.
                for (Triplet<String, String, String> c : mCloudTransferService.getGNetwork().getPendingConnections()) computers.add(c.getFirst());
            }
        });
        // Fills the list once when the picker opens.
        find.performClick();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String network = String.valueOf(wifi.getTag());
                // The account changes in the parcel at once but is only saved by OK; the status
                // reads not connected until CMD_CONNECTION_CHANGED_HOST reports otherwise.
                cp.setField(FieldType.Account, network + "," + computers.getItem(position));
                mComputerStatusView.setText(formatComputerStatus(computers.getItem(position), false));
                new ReconnectAsync(network, computers.getItem(position), mProgressBar, MainActivity.this).execute();
            }
        });
        browse.setOnClickListener(new View.OnClickListener() {
            public void onClick(View b) {
                // Browses the computer of the account as it is now, including one just tapped.
                showBrowserComputer_MT(decodeFolderTree(cp.getField(FieldType.Account), 0), decodeFolderTree(cp.getField(FieldType.Account), 1), folder);
            }
        });
        // Kept in a field so other code can find the picker's views; dismissing clears it and the
        // status line, so later host changes no longer write into them.
        mComputerPickerDialog = new AlertDialog.Builder(this).setTitle(dt.name()).setView(form)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cp.setField(FieldType.Folder, folder.getText().toString());
                        cp.setField(FieldType.Enabled, String.valueOf(enabled.isChecked()));
                        new SaveSettingsAsync(cp, false, "", mProgressBar, MainActivity.this).execute();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        mComputerPickerDialog = null;
                        mComputerStatusView = null;
                    }
                }).show();
    }

    // the computer browser
    public AlertDialog mComputerBrowseDialog = null;
    public FilesAdapter mComputerFilesAdapter = null;
    private CheckBox mComputerCbAll = null;
    /** What the computer browser lists: the network (its computers), a computer (its drives), a drive or a folder. */
    public FileNode mComputerNode = null;

    /**
     * The browser of the computers on the network: a tap opens a computer, drive or folder, or opens
     * a file; new folder, copy (the selected files to the phone folder) and, for the picker's
     * folder field, choosing the folder listed.
     */
    public void showBrowserComputer_MT(String network, String computer, final EditText folderEdit)
    {
        View v = getLayoutInflater().inflate(R.layout.browse, null);
        mComputerCbAll = (CheckBox) v.findViewById(R.id.browse_all);
        // The adapter lists files as well as folders.
        mComputerFilesAdapter = new FilesAdapter(this, 48, R.id.browse_list, new ArrayList<FileNode>(), false);
        ListView lv = (ListView) v.findViewById(R.id.browse_list);
        lv.setAdapter(mComputerFilesAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileNode fn = mComputerFilesAdapter.getItem(position);
                // A tap opens a computer, drive or folder; a file is downloaded to SkanApp/Temp
                // and opened.
                if (fn.getNodeType() != FileNodeType.File) browseComputer_MT(fn);
                else new DownloadAsyncComputerOpen(fn, getOutputDCIMFolderPerm_OT("SkanApp/Temp"), false, mProgressBar, mCloudTransferService, MainActivity.this).execute();
            }
        });
        mComputerCbAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View b) { mComputerFilesAdapter.selectUnselectAll(mComputerCbAll.isChecked()); mComputerFilesAdapter.notifyDataSetChanged(); }
        });
        v.findViewById(R.id.browse_up).setOnClickListener(new View.OnClickListener() {
            // At the network root there is no parent, and up does nothing.
            public void onClick(View b) { if (mComputerNode.getParent() != null) browseComputer_MT(mComputerNode.getParent()); }
        });
        v.findViewById(R.id.browse_new_folder).setOnClickListener(new View.OnClickListener() {
            public void onClick(View b) { newFolderComputer_MT(); }
        });
        v.findViewById(R.id.browse_copy).setOnClickListener(new View.OnClickListener() {
            public void onClick(View b) {
                // Only selected files are copied, not folders, into the phone destination's folder
                // or Pictures/SkanAppStorage.
                ArrayList<FileNode> selected = new ArrayList<FileNode>();
                for (int i = 0; i < mComputerFilesAdapter.getCount(); i++)
                    if (mComputerFilesAdapter.getItem(i).isSelected() && mComputerFilesAdapter.getItem(i).getNodeType() == FileNodeType.File) selected.add(mComputerFilesAdapter.getItem(i));
                CloudParcel phone = getSettingsPerm_OT(DestinationType.Smartphone);
                String folder = phone == null || phone.getField(FieldType.Folder).isEmpty() ? getOutputPictureFolderPerm_OT("SkanAppStorage") : phone.getField(FieldType.Folder);
                new DownloadAsyncComputer(selected, folder, false, mProgressBar, mCloudTransferService, MainActivity.this).execute();
            }
        });
        // Actions a computer listing does not offer are hidden.
        for (int id : new int[] {R.id.browse_rename, R.id.browse_delete, R.id.browse_import, R.id.browse_edit_text, R.id.browse_edit_image, R.id.browse_email})
            v.findViewById(id).setVisibility(View.GONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(v).setNegativeButton(getString("close"), null);
        // The select button exists only when a folder field is given, and writes the path of the
        // node being listed.
        if (folderEdit != null) builder.setPositiveButton(getString("select_folder"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { folderEdit.setText(mComputerNode.getPath()); }
        });
        mComputerBrowseDialog = builder.create();
        // Shown before the first listing, because browseComputer_MT looks up the path line inside
        // the dialog.
        mComputerBrowseDialog.show();
        // The root is the network itself with an empty path; NETWORK and COMPUTER are carried down
        // to the nodes below it.
        FileNode root = new FileNode(network, "", FileNodeType.Network, null);
        root.NETWORK = network;
        root.COMPUTER = computer;
        browseComputer_MT(root);
    }

    /**
     * Lists what node holds into the computer browser: the computers of the network, the drives of
     * a computer, or the folders and files of a drive or folder.
     */
    public void browseComputer_MT(FileNode node)
    {
        // Set first, so up, new folder and select act on this node.
        mComputerNode = node;
        // The children's type follows the node's: a network lists computers (level 0), a computer
        // lists drives (level 1), and anything else lists folders (level 2).
        FileNodeType type = node.getNodeType() == FileNodeType.Network ? FileNodeType.Computer : node.getNodeType() == FileNodeType.Computer ? FileNodeType.Drive : FileNodeType.Folder;
        int level = type == FileNodeType.Computer ? 0 : type == FileNodeType.Drive ? 1 : 2;
        TextView crumbs = (TextView) mComputerBrowseDialog.findViewById(R.id.browse_path);
        crumbs.setText(node.getNodeType() == FileNodeType.Network ? node.getName() : String.format("%s > %s", node.COMPUTER, node.getPath()));
        // The request names the place as "network,computer,path".
        new BrowseAsyncComputer(node.NETWORK + "," + node.COMPUTER + "," + node.getPath(), mComputerFilesAdapter, mComputerCbAll, "", level, false,
                mProgressBar, node, type, mCloudTransferService, this).execute();
    }

    public void newFolderComputer_MT()
    {
        final EditText name = new EditText(this);
        new AlertDialog.Builder(this).setTitle(getString("new_folder")).setView(name)
                .setPositiveButton(getString("ok"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The new folder goes into the node being listed.
                        new CreateFolderAsyncComputer(mComputerNode.NETWORK + "," + mComputerNode.COMPUTER + "," + mComputerNode.getPath(), name.getText().toString(),
                                mComputerFilesAdapter, mComputerCbAll, mProgressBar, mCloudTransferService, MainActivity.this).execute();
                    }
                }).setNegativeButton(getString("cancel"), null).show();
    }

    /** Lists of devices and destinations; no screen of the code opens them, so they stay null. */
    public ListView devicePanel = null;
    public View destinationPanel = null;

    public static String getDevicePrefKey()
    {
        return "Device";
    }

    public static String getDeviceIdsPrefKey()
    {
        return "DeviceIds";
    }

    /**
     * The id of a device value "ID:&lt;id&gt;;&lt;name&gt;".
     */
    public static String extractDeviceId(String device)
    {
        // "ID:abc;Phone" gives "abc", "abc" gives "abc", and "ID:;x" gives "".
        String s = device.startsWith("ID:") ? device.substring(3) : device;
        return s.contains(";") ? s.substring(0, s.indexOf(';')) : s;
    }

    /**
     * Known: the device already stored as the current one.
     */
    public static boolean isKnownDevice(String device)
    {
        // The comparison ignores case; without a running Activity nothing is known.
        return sActivity != null && extractDeviceId(device).equalsIgnoreCase(extractDeviceId(sActivity.getSetting(getDevicePrefKey())));
    }

    /**
     * Supported: a device with both an id and a name.
     */
    public static boolean isSupportedDevice(String device)
    {
        String[] parts = device.split(";");
        // split drops a trailing empty part: "ID:abc;Phone" is supported, while "ID:abc;" and
        // "abc" are not.
        return parts.length > 1 && !extractDeviceId(device).isEmpty() && !parts[1].isEmpty();
    }

    public void addDevice(String device)
    {
        String ids = getSetting(getDeviceIdsPrefKey());
        // Ids are appended with a comma each time, with no check for repeats: "a," then "a,b,".
        saveSettingSTRING_OT(getDeviceIdsPrefKey(), ids + extractDeviceId(device) + ",");
    }

    public void onDeviceIdsChanged()
    {
        if (devicePanel != null) devicePanel.invalidateViews();
    }

    public void selectDestination(DestinationType dt, boolean toggle, boolean details)
    {
        // Toggle wins over details; with neither, the preview shows the saved status, which may be
        // null.
        if (toggle) onToggleDestination(dt);
        else if (details) onDestinationDetails(dt);
        else if (mPreview != null) mPreview.setDestinationStatus(getSettingsPerm_OT(dt));
    }

    /**
     * The user guide that goes with a UI-language file: "English.txt" has "English_UserGuide.txt".
     */
    public static String getUserGuideByOCRFileName(String languageFile)
    {
        // Every ".txt" in the name is removed before the suffix is added.
        return languageFile.replace(".txt", "") + "_UserGuide.txt";
    }

    public int getPendingCloudTransfersPerm_OT()
    {
        return AppSettings.getPendingCloudCount();
    }

    private static EditText addNumber(LinearLayout form, String hint, int value)
    {
        TextView label = new TextView(form.getContext()); // the hint goes once the field has a value: its label stays
        label.setText(hint);
        form.addView(label);
        EditText edit = addEdit(form, hint, String.valueOf(value));
        // A number keyboard, so the fields are meant to hold digits only.
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        return edit;
    }

    /**
     * The general settings: the options kept as preferences and the UI language, installed or to be added.
     */
    public void onSettingsPerm()
    {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // Each control starts from the static it edits.
        final CheckBox scanAndSend = addCheck(form, getString("scan_and_send"), String.valueOf(SCAN_AND_SEND));
        final CheckBox arButton = addCheck(form, getString("lbl_ar_mode"), String.valueOf(SHOW_AR_BUTTON));
        final CheckBox screenOn = addCheck(form, getString("keep_screen_on"), String.valueOf(KEEP_SCREEN_ON));
        final CheckBox audioFocus = addCheck(form, getString("take_audio_focus"), String.valueOf(TAKE_AUDIO_FOCUS));
        final CheckBox timerButton = addCheck(form, getString("show_timer_button"), String.valueOf(SHOW_TIMER_BUTTON));
        final EditText timer = addNumber(form, getString("uom_second"), TIMER_SECONDS);
        final CheckBox toolbarTop = addCheck(form, getString("toolbar_on_top"), String.valueOf(TOOLBAR_ON_TOP));
        final CheckBox bullseye = addCheck(form, getString("show_bullseye"), String.valueOf(SHOW_BULLSEYE));
        final CheckBox rotate = addCheck(form, getString("bitmap_rotate_180"), String.valueOf(BITMAP_ROTATE_180));
        final EditText trimV = addNumber(form, getString("trim_v_pixels"), TRIM_V_PIXELS);
        final EditText trimH = addNumber(form, getString("trim_h_pixels"), TRIM_H_PIXELS);
        final CheckBox perspective = addCheck(form, getString("auto_perspective"), String.valueOf(CURRENT_AUTO_PERSPECTIVE_STATUS_ON_OFF));
        final ArrayList<String> installed = new ArrayList<String>();
        try {
            File list = new File(getOutputDCIMFolderPerm_OT("SkanApp/Config"), "languages.txt");
            for (String line : readLines(new FileInputStream(list))) {
                // The files are kept with ".txt", which is the form mLanguage stores.
                if (line.contains("[") && line.contains("]")) installed.add(line.replaceAll("\\[|\\]", "").trim());
            }
        } catch (IOException e) {
            Log.e(TAG, "onSettingsPerm. Ex:" + e.getMessage());
        }
        final Spinner language = new Spinner(this);
        language.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, installed));
        // The current file is preselected, or the first entry when it is not in the list.
        language.setSelection(Math.max(0, installed.indexOf(mLanguage.get("languages"))));
        // the computer's settings: its icon shows only once a computer is chosen there
        TextView computer = new TextView(this);
        computer.setText(getString("computer_settings"));
        computer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { new SettingsTask(DestinationType.Computer, false, mProgressBar, MainActivity.this).execute(); }
        });
        form.addView(computer);
        form.addView(language);
        final TextView languagesX = new TextView(this);
        languagesX.setText(getString("more_languages"));
        languagesX.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The task receives the spinner and the label; a tag it leaves on the spinner
                // makes OK read the choice as a display name.
                new GetLanguageXAsync(language, languagesX, null, mProgressBar, MainActivity.this).execute();
            }
        });
        form.addView(languagesX);
        new AlertDialog.Builder(this).setTitle(getString("settings")).setView(form)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        SCAN_AND_SEND = scanAndSend.isChecked();
                        SHOW_AR_BUTTON = arButton.isChecked();
                        KEEP_SCREEN_ON = screenOn.isChecked();
                        TAKE_AUDIO_FOCUS = audioFocus.isChecked();
                        SHOW_TIMER_BUTTON = timerButton.isChecked();
                        // "0" is prefixed so that an empty field parses: "" gives 0 and "15" gives
                        // 15.
                        TIMER_SECONDS = Integer.parseInt("0" + timer.getText());
                        TOOLBAR_ON_TOP = toolbarTop.isChecked();
                        SHOW_BULLSEYE = bullseye.isChecked();
                        BITMAP_ROTATE_180 = rotate.isChecked();
                        TRIM_V_PIXELS = Integer.parseInt("0" + trimV.getText());
                        TRIM_H_PIXELS = Integer.parseInt("0" + trimH.getText());
                        CURRENT_AUTO_PERSPECTIVE_STATUS_ON_OFF = perspective.isChecked();
                        String chosen = (String) language.getSelectedItem();
                        // With a tagged spinner the choice is a display name that
                        // mHTLanguageNameFile maps to its file; otherwise it is the file itself.
                        String file = chosen == null ? "" : language.getTag() != null ? mHTLanguageNameFile.get(chosen) : chosen;
                        int idx = -1;
                        // An unchanged language leaves idx at -1.
                        if (file != null && !file.isEmpty() && !file.equals(mLanguage.get("languages"))) {
                            // A file not installed yet gets the next free position: with
                            // English.txt and German.txt listed, a new one gets 2.
                            idx = installed.contains(file) ? installed.indexOf(file) : installed.size();
                        }
                        // The Smartphone settings go along, even when they are null.
                        new DoSettingsOKAsync(getSettingsPerm_OT(DestinationType.Smartphone), idx, file == null ? "" : file,
                                new ArrayList<String>(), "", mProgressBar, MainActivity.this).execute();
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * Queues the data download of each OCR language of the PDF settings whose data is missing.
     */
    public void downloadOCRLanguagesIfMissing_MOT(boolean waitFlag, boolean showMissing)
    {
        CloudParcel cp = getSettingsPerm_OT(DestinationType.PDF);
        // Without PDF settings or a bound service with its engine, nothing is queued and no
        // refresh happens.
        if (cp == null || mCloudTransferService == null || mCloudTransferService.mObserver == null) return;
        for (String language : cp.getField(FieldType.OCRLanguagesCSV).split(",")) {
            if (language.isEmpty()) continue;
            // Each name becomes its code, and its data file is <code>.traineddata in the engine's
            // tessdata folder.
            File data = new File(mCloudTransferService.mObserver.getTessDataDir(), getLanguageCodes(language) + ".traineddata");
            if (!data.exists()) mCloudTransferService.mObserver.queueOcrLanguage(language, waitFlag);
        }
        // The installed list is reread afterwards, showing the names still missing when asked.
        refreshOcr(false, showMissing);
    }

    // ---- file browser, sharing, diagnostics, receivers, partner/coupon/GDrive ----

    public static final int BROWSE_LAYOUT_ID = R.id.browse_layout;
    public static final int REQUEST_SAF_TREE = 7895;
    public static final int REQUEST_SEND_EMAIL = 7892;
    public static final int REQUEST_PICK_FILE = 7896;
    public static final int REQUEST_SAVE_AS = 7894;
    public static final int REQUEST_PICK_IMAGE = 7898;
    public static String mSDCardId = "";
    public static boolean mIsSendingEmail = false;
    public static final String PROCESSOR = System.getProperty("os.arch");
    // coupon and partner programme
    public static String couponDeviceGuid = "";
    public static String playStoreGpa = "";
    public static String userCoupon = "";
    public static boolean userCouponIsRedeemed = false;
    public static String PARTNER_COUPON = "";
    public static int PARTNER_STATUS_ID = 0;
    public static String PARTNER_COUNTRY_CODE = "";
    public static int PARTNER_MIN_BALANCE = 0;
    public static String PARTNER_TOTAL_COUNT = "0", PARTNER_TOTAL_AMOUNT = "0";
    public static String PARTNER_PAID_COUNT = "0", PARTNER_PAID_AMOUNT = "0";
    public static String PARTNER_UNPAID_COUNT = "0", PARTNER_UNPAID_AMOUNT = "0";
    public static String PAYPAL_NAME = "", PAYPAL_EMAIL = "", PAYPAL_PASSWORD = "";
    // Google Drive: the client is the stand-in GoogleApiClient, which no sign-in service connects
    public static final int REQUEST_GDRIVE_ACCOUNT = 7897;
    /**
     * AccountManager's "oauth2:" form, followed by the Drive file scope.
     */
    public static final String GDRIVE_TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/drive.file";
    /**
     * A concurrent queue, so tasks on other threads can add and take without locks.
     */
    public static final java.util.Queue<String> mQGDrive = new java.util.concurrent.ConcurrentLinkedQueue<String>();
    public GoogleApiClient mGDriveClient = null;
    /** The camera while the preview shows it (Preview opens and releases it). */
    public Camera mCamera = null;

    public MediaMountedReceiver mMediaMountedReceiver = null;
    public BroadcastManager mBroadcastManager = null;
    public RemoteControlReceiver mRemoteControlReceiver = null;
    public FolderObserver mFolderObserver = null;
    public String mObservedFolder = null;
    // the file browser
    public AlertDialog mBrowseDialog = null;
    public FilesAdapter mFilesAdapter = null;
    public CheckBox mBrowseCbAll = null;
    public String mBrowsePath = null;
    public boolean mBrowseSAF = false;
    public boolean mBrowseFoldersOnly = false;
    /** The file being saved as the document the user names. */
    private String mSaveAsPath = null;
    /** The folder field of the destination settings whose browse button opened the browser. */
    private EditText mFolderEdit = null;
    /**
     * One field per file, in the order of the nodes; newName(i) pairs them by index.
     */
    private ArrayList<EditText> mRenameEdits = new ArrayList<EditText>();
    // the PDF page editor
    private DrawImageView mOCREditView = null;
    private EditText mOCRWordEdit = null;
    private int mOCREditTotal = 1;
    private boolean mOCREditSAF = false;
    public AlertDialog mPartnerDialog = null;
    public List<PayPalCountry> mPayPalCountries = new ArrayList<PayPalCountry>();

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // The receivers are registered here, after onCreate built mPreview, and unregistered in
        // onDestroy.
        mMediaMountedReceiver = new MediaMountedReceiver();
        mMediaMountedReceiver.setCallback(new IMediaMountedCallback() {
            public void onMountedEvent(String fsName, String mountpoint, boolean mounted) {
                if (mBrowseDialog != null && mBrowseDialog.isShowing() && mBrowseSAF) browseFolder_MT(mBrowsePath);
            }
            public void onBluetoothEvent(boolean sco) { isBluetoothConnected = sco; }
        });
        IntentFilter media = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        media.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Mount broadcasts carry a file: Uri, so the filter must name that scheme to match them.
        media.addDataScheme("file");
        registerReceiver(mMediaMountedReceiver, media);
        IntentFilter bt = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        bt.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // The same receiver also gets the Bluetooth connect and disconnect broadcasts.
        registerReceiver(mMediaMountedReceiver, bt);
        mBroadcastManager = new BroadcastManager(new Handler(Looper.getMainLooper()) {
            // The handler runs on the main looper: what 1 means connected, and obj carries the
            // network status.
            @Override
            public void handleMessage(Message msg) { onNetworkChanged_MT(msg.what == 1, (G2GNetworkStatus) msg.obj); }
        });
        registerReceiver(mBroadcastManager, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Receives CloudTransfer's local broadcasts, which onCommand_MT dispatches.
        LocalBroadcastManager.getInstance(this).registerReceiver(mCommandReceiver, new IntentFilter(SharedCommands.FILTER));
        mRemoteControlReceiver = new RemoteControlReceiver();
        // mPreview receives the presses that the receiver counts.
        mRemoteControlReceiver.setCallback(mPreview);
        IntentFilter buttons = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        buttons.addAction(Intent.ACTION_MEDIA_BUTTON);
        registerReceiver(mRemoteControlReceiver, buttons);
    }

    @Override
    protected void onDestroy()
    {
        // Each receiver registered in onPostCreate is unregistered, and the folder watch stops.
        unregisterReceiver(mMediaMountedReceiver);
        unregisterReceiver(mRemoteControlReceiver);
        unregisterReceiver(mBroadcastManager);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCommandReceiver);
        if (mFolderObserver != null) mFolderObserver.stopWatching();
        super.onDestroy();
    }

    /**
     * The "SkanApp.FILTER" local broadcast: COMMAND is one of the SharedCommands CMD_ codes, DATA its value.
     */
    private final BroadcastReceiver mCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onCommand_MT(intent.getIntExtra(SharedCommands.COMMAND, 0), intent);
        }
    };

    public void onCommand_MT(int command, Intent intent)
    {
        // A missing COMMAND reads as 0 and ends in the default branch.
        switch (command) {
            case SharedCommands.CMD_MEDIA_BUTTON:
                onMediaButton_MT(MediaButtonType.fromValue(intent.getIntExtra(SharedCommands.DATA, 0)));
                break;
            case SharedCommands.CMD_OCR_STATUS:
                // CloudTransfer puts the OCR text in DATA, not MSG.
                showMessage(intent.getStringExtra(SharedCommands.DATA));
                break;
            case SharedCommands.CMD_CONNECTION_CHANGED_HOST:
                onHostConnectionChanged_MT(intent);
                break;
            case SharedCommands.CMD_WARNING:
                // Flag 1 marks failed sends, the list showWarnings_MT shows for flag 1.
                PreviewOverlay.setWarningFlag(1);
                if (mPreview != null) mPreview.invalidateOverlay();
                break;
            case SharedCommands.CMD_PENDING_COUNT: // the engine's count of parcels still to deliver
                if (mPreview != null) mPreview.setPendingSubmitCount_MOT(intent.getIntExtra(SharedCommands.RESULT, 0));
                break;
            case SharedCommands.CMD_PENDING_DESTINATION_COUNT:
                if (mPreview != null) {
                    mPreview.getPreviewOverlay().setDestinationCount(DestinationType.fromValue(intent.getIntExtra(SharedCommands.DESTINATION_TYPE_DATA, 0)), intent.getIntExtra(SharedCommands.RESULT, 0));
                    mPreview.invalidateOverlay();
                }
                break;
            case SharedCommands.CMD_PDF_STATUS: // the PDF badge: 0x1000 shows it with its caption, 0x2000 hides it
                PreviewOverlay.setDrawStatus(intent.getIntExtra(SharedCommands.RESULT, 0), intent.getStringExtra(SharedCommands.MSG));
                if (mPreview != null) mPreview.invalidateOverlay();
                break;
            case SharedCommands.CMD_ABANDONED_STATUS: // pictures no parcel names, taken back: the restore badge
                PreviewOverlay.setRestoreStatus(intent.getIntExtra(SharedCommands.RESULT, 0), intent.getStringExtra(SharedCommands.MSG));
                if (mPreview != null) mPreview.invalidateOverlay();
                break;
            case SharedCommands.CMD_QASSIGN_STATUS: // parcels left queued again at the engine's start: the update badge
                PreviewOverlay.setUpdateStatus(intent.getIntExtra(SharedCommands.RESULT, 0), intent.getStringExtra(SharedCommands.MSG));
                if (mPreview != null) mPreview.invalidateOverlay();
                break;
            case SharedCommands.CMD_PUSH_MESSAGE_STATUS: // a message for the user: the flag and its caption
                PreviewOverlay.setWarningMessage(intent.getIntExtra(SharedCommands.RESULT, 0), intent.getStringExtra(SharedCommands.MSG));
                if (mPreview != null) mPreview.invalidateOverlay();
                break;
            case SharedCommands.CMD_INVALIDATE:
                // Only a redraw; RESULT and MSG are ignored.
                if (mPreview != null) mPreview.invalidateOverlay();
                break;
            case SharedCommands.CMD_SMTP_VERIFY_RESULT:
                // RESULT 1 shows the sent message; anything else shows the server details the
                // engine reported.
                showMessage(intent.getIntExtra(SharedCommands.RESULT, 0) == 1 ? getString("smtp_test_sent") : intent.getStringExtra(SharedCommands.MSG));
                break;
            case SharedCommands.CMD_GDRIVE_REQUEST:
                CloudParcel gdrive = getSettingsPerm_OT(DestinationType.GDrive);
                // The operation in MSG goes to the task with the saved Drive account, or ""
                // without one.
                new CmdGDriveRequestAsync(intent.getStringExtra(SharedCommands.MSG), gdrive == null ? "" : gdrive.getField(FieldType.Account), mProgressBar, this).execute();
                break;
            default:
                break;
        }
    }

    /**
     * The volume keys are media buttons too: RemoteControlReceiver counts the presses.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Volume keys are consumed, so they do not change the volume; other keys go to the default
        // handling.
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) return super.onKeyDown(keyCode, event);
        mRemoteControlReceiver.onVolumeChanged(this, keyCode, true);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Called on every key release, including keys other than volume.
        mRemoteControlReceiver.onActionUp();
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) return super.onKeyUp(keyCode, event);
        return true;
    }

    /**
     * A media button press forwarded as CMD_MEDIA_BUTTON.
     */
    public void onMediaButton_MT(MediaButtonType button)
    {
        // Ignored until the preview and its overlay exist.
        if (mPreview != null && mPreview.getPreviewOverlay() != null)
            mPreview.getPreviewOverlay().onMediaButton(button, false);
    }

    /**
     * The diagnostics report by e-mail: device, screen, settings, folders and the error log.
     */
    public void doDiagnostics_MT(String toEmail)
    {
        int w = mPreviewFrame.getWidth(), h = mPreviewFrame.getHeight();
        // The frame's size fills both the screen and the area arguments; the display rotation
        // constant (0 to 3) times 90 gives degrees, so ROTATION_90 gives 90.
        new DiagnosticsAsync(this, toEmail, w, h, 0, 0, w, h, getWindowManager().getDefaultDisplay().getRotation() * 90, null, null,
                destinationFlag(DestinationType.Smartphone), destinationFlag(DestinationType.SDCard),
                destinationFlag(DestinationType.Email), destinationFlag(DestinationType.Computer), mProgressBar).execute();
    }

    private static int destinationFlag(DestinationType dt)
    {
        CloudParcel cp = getSettingsPerm_OT(dt);
        // 1 only when the settings exist and Enabled reads true.
        return cp != null && Boolean.parseBoolean(cp.getField(FieldType.Enabled)) ? 1 : 0;
    }

    /**
     * On a usable network, reconnect to the configured computer host.
     */
    public void onNetworkChanged_MT(boolean connected, G2GNetworkStatus status)
    {
        // the engine's network takes the network the phone is on now
        if (connected && mCloudTransferService != null) mCloudTransferService.mObserver.setNetworkListener(status);
        // On a connected network the engine's network is updated first, which needs the service
        // and its engine; status must be non-null then.
        CloudParcel cp = getSettingsPerm_OT(DestinationType.Computer);
        // Reconnecting needs a connection and a Computer destination that is saved and turned on.
        if (!connected || cp == null || !Boolean.parseBoolean(cp.getField(FieldType.Enabled))) return;
        String[] account = cp.getField(FieldType.Account).split(",");
        // The computer comes from the account, while the network is the one just reported, not the
        // stored one.
        if (account.length > 1)
            new ReconnectAsync(status.getNetworkName(), account[1], mProgressBar, this).execute();
    }

    /**
     * Watches the folder for files made or deleted; the browser listing it is refreshed.
     */
    public void watchFolder_MT(String folder)
    {
        // One watch at a time: the previous one stops before a new folder is watched.
        if (mFolderObserver != null) mFolderObserver.stopWatching();
        mObservedFolder = folder;
        mFolderObserver = new FolderObserver(folder);
        mFolderObserver.setFolderChangedCallback(new IFolderChangedCallback() {
            public void onFolderChanged() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Refreshes only while the browser shows this same local folder, so late
                        // events from an old folder do nothing.
                        if (mBrowseDialog != null && mBrowseDialog.isShowing() && !mBrowseSAF && mObservedFolder.equals(mBrowsePath))
                            browseFolder_MT(mBrowsePath);
                    }
                });
            }
        });
        mFolderObserver.startWatching();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SEND_EMAIL) {
            // Cleared for any result, including a cancel.
            mIsSendingEmail = false;
        } else if (requestCode == REQUEST_PICK_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            // The last path segment is the name until the provider's display name and size are
            // read; the cursor's columns follow the projection's order.
            String name = uri.getLastPathSegment();
            long len = 0;
            Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    name = c.getString(0);
                    len = c.getLong(1);
                }
                c.close();
            }
            // The picked file is copied into the folder being browsed.
            new CopyFileAsync(mFilesAdapter, getContentResolver(), uri, len, mBrowsePath, name, mBrowseSAF, mProgressBar, mCloudTransferService, this).execute();
        } else if (requestCode == REQUEST_SAVE_AS && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // mSaveAsPath is either a content Uri or a file path; the whole file is read into
            // memory and written to the new document.
            try (java.io.InputStream in = mSaveAsPath.startsWith("content:") ? getContentResolver().openInputStream(Uri.parse(mSaveAsPath)) : new java.io.FileInputStream(mSaveAsPath)) {
                createFile_MT(in.readAllBytes(), null, data.getData());
            } catch (Exception e) {
                showMessage(getString("error_file_save"));
            }
        } else if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null && mPreview != null) {
            // Requires the preview; the image is added with the preview's current colour mode.
            new AddImageAsync(getContentResolver(), data.getData(), 0, getOutputDCIMFolderPerm_OT("SkanApp/Config"), "image", false, false, false,
                    ScanState.getPreviewColorMode(), mProgressBar, mCloudTransferService, this).execute();
        } else if (requestCode == REQUEST_SAF_TREE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri treeUri = data.getData();
            // A persistable grant keeps the tree usable after a restart.
            getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            CloudParcel cp = getSettingsPerm_OT(DestinationType.SDCard);
            if (cp == null) cp = new CloudParcel(DestinationType.SDCard);
            // The tree Uri is saved as the SD card account and, when a settings form opened the
            // browser, written into its folder field.
            cp.setField(FieldType.Account, treeUri.toString());
            saveSettingsPerm_OT(cp);
            if (mFolderEdit != null) mFolderEdit.setText(treeUri.toString());
            // An open browser moves to the tree; otherwise a new SAF browser opens with the
            // folders-only mode remembered from doBrowse_MT.
            if (mBrowseDialog != null && mBrowseDialog.isShowing()) browseFolder_MT(treeUri.toString());
            else showBrowser_MT(treeUri.toString(), true, mBrowseFoldersOnly);
        } else if (requestCode == REQUEST_GDRIVE_ACCOUNT && resultCode == RESULT_OK && data != null) {
            // The chooser returns the account name, from which the token request follows.
            onGDriveAccount_MT(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        } else if (requestCode == REQUEST_UBUNTU_FILE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            onUbuntuFilePicked(data.getData());
        }
    }

    public void doShowMessage(String msg, int iconResId)
    {
        showMessage(msg);
    }

    public static String getOSVersionName(int sdk)
    {
        // Looks through the public constants of Build.VERSION_CODES for one equal to sdk: 26 gives
        // "O"; when nothing matches, the number itself is returned as text.
        for (Field f : Build.VERSION_CODES.class.getFields()) {
            try {
                if (f.getInt(null) == sdk) return f.getName();
            } catch (Exception e) { }
        }
        return String.valueOf(sdk);
    }

    /**
     * The diagnostics code: the settings bits and the four destination flags in hex, "-" between.
     */
    public static String getSettingsCode(int settings, int flagSP, int flagSD, int flagEm, int flagCP)
    {
        // Each value is written in upper-case hex: (255, 1, 0, 1, 0) gives "FF-1-0-1-0".
        return String.format("%X-%X-%X-%X-%X", settings, flagSP, flagSD, flagEm, flagCP);
    }

    /**
     * The file browser on a destination's folder: the phone folder, a path below SkanAppStorage (SkanAppStorage
     * itself when none is set), or the SD card tree kept as its account, which the tree picker asks for when none is kept.
     */
    public void doBrowse_MT(DestinationType dt, boolean foldersOnly)
    {
        CloudParcel cp = getSettingsPerm_OT(dt);
        // The SD card's folder is its account tree Uri; the others keep a folder name.
        String folder = cp == null ? "" : cp.getField(dt == DestinationType.SDCard ? FieldType.Account : FieldType.Folder);
        // Set before the tree picker, since its result reopens the browser with this mode.
        mBrowseFoldersOnly = foldersOnly;
        // A local folder is relative to Pictures/SkanAppStorage: "" is the folder itself and
        // "Docs" is SkanAppStorage/Docs.
        if (dt != DestinationType.SDCard)
            showBrowser_MT(new File(getOutputPictureFolderPerm_OT("SkanAppStorage"), folder).getPath(), false, foldersOnly);
        else if (folder.isEmpty())
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_SAF_TREE);
        else
            showBrowser_MT(folder, true, foldersOnly);
    }

    public void showBrowser_MT(String path, boolean isSAF, boolean foldersOnly)
    {
        // The browse state lives in fields, because callbacks and tasks started later read it.
        mBrowseSAF = isSAF;
        mBrowseFoldersOnly = foldersOnly;
        View v = getLayoutInflater().inflate(R.layout.browse, null);
        mBrowseCbAll = (CheckBox) v.findViewById(R.id.browse_all);
        mFilesAdapter = new FilesAdapter(this, 48, R.id.browse_list, new ArrayList<FileNode>(), foldersOnly);
        final ListView lv = (ListView) v.findViewById(R.id.browse_list);
        lv.setAdapter(mFilesAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileNode fn = mFilesAdapter.getItem(position);
                // A tap only opens folders; files are acted on through their selection.
                if (fn.getNodeType() == FileNodeType.Folder) browseFolder_MT(fn.getPath());
            }
        });
        mBrowseCbAll.setOnClickListener(new View.OnClickListener() {
            public void onClick(View b) { mFilesAdapter.selectUnselectAll(mBrowseCbAll.isChecked()); mFilesAdapter.notifyDataSetChanged(); }
        });
        v.findViewById(R.id.browse_up).setOnClickListener(new View.OnClickListener() {
            public void onClick(View b) {
                if (mBrowseSAF) {
                    // A SAF listing goes up through its document ids.
                    browseUpSAF_MT(Uri.parse(mBrowsePath));
                    return;
                }
                FolderTree tree = new FolderTree(mBrowsePath);
                // The parent is the next-to-last segment; a path with a single segment does not
                // move up.
                if (tree.getCount() > 1) browseFolder_MT(tree.getAbsolutePath(tree.getCount() - 2));
            }
        });
        v.findViewById(R.id.browse_new_folder).setOnClickListener(new View.OnClickListener() {
            public void onClick(View b) { newFolder_MT(); }
        });
        v.findViewById(R.id.browse_delete).setOnClickListener(new View.OnClickListener() {
            public void onClick(View b) { new DeleteAsync(MainActivity.this, mFilesAdapter, mBrowseCbAll, "", mProgressBar).execute(); }
        });
        v.findViewById(R.id.browse_rename).setOnClickListener(new View.OnClickListener() {
            public void onClick(View b) { new RenameFilesPrepareAsync(mFilesAdapter, mProgressBar, MainActivity.this).execute(); }
        });
        v.findViewById(R.id.browse_edit_text).setOnClickListener(new View.OnClickListener() {
            public void onClick(View b) { editPdf_MT(true); }
        });
        v.findViewById(R.id.browse_edit_image).setOnClickListener(new View.OnClickListener() {
            public void onClick(View b) { editPdf_MT(false); }
        });
        v.findViewById(R.id.browse_email).setOnClickListener(new View.OnClickListener() {
            public void onClick(View b) { new SendEmailAsync(mFilesAdapter, mProgressBar, MainActivity.this).execute(); }
        });
        v.findViewById(R.id.browse_copy).setOnClickListener(new View.OnClickListener() {
            public void onClick(View b) {
                new CopyFilesAsync(mFilesAdapter, getContentResolver(), mBrowsePath, mBrowseSAF, mProgressBar, mCloudTransferService, MainActivity.this).execute();
            }
        });
        v.findViewById(R.id.browse_save_as).setOnClickListener(new View.OnClickListener() {
            public void onClick(View b) {
                // Only the first selected file is saved; its path waits in mSaveAsPath until the
                // create-document result arrives.
                for (int i = 0; i < mFilesAdapter.getCount(); i++) {
                    FileNode fn = mFilesAdapter.getItem(i);
                    if (fn.isSelected() && fn.getNodeType() == FileNodeType.File) {
                        mSaveAsPath = fn.getPath();
                        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                                .setType(getMimeType(fn.getName())).putExtra(Intent.EXTRA_TITLE, fn.getName()), REQUEST_SAVE_AS);
                        return;
                    }
                }
            }
        });
        v.findViewById(R.id.browse_import).setOnClickListener(new View.OnClickListener() {
            public void onClick(View b) {
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), REQUEST_PICK_FILE);
            }
        });
        mBrowseDialog = new AlertDialog.Builder(this).setView(v).setNegativeButton(getString("close"), null)
                .setPositiveButton(getString("select_folder"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A SAF folder is written as its full tree Uri, a local one as its last segment,
                // the folder name doBrowse_MT resolves under SkanAppStorage.
                if (mFolderEdit != null) mFolderEdit.setText(mBrowseSAF ? mBrowsePath : new FolderTree(mBrowsePath).getLastSegment());
            }
        }).create();
        // Shown before listing, because browseFolder_MT looks up the path line inside the dialog.
        mBrowseDialog.show();
        browseFolder_MT(path);
    }

    /**
     * Lists the folder into the browser; the breadcrumbs show the folders below SkanAppStorage.
     */
    public void browseFolder_MT(String path)
    {
        // Set first, so later callbacks and tasks act on this folder.
        mBrowsePath = path;
        TextView crumbs = (TextView) mBrowseDialog.findViewById(R.id.browse_path);
        if (mBrowseSAF) {
            crumbs.setText(new SAFTree(path).getName());
            new BrowseAsyncSAF(path, getContentResolver(), mFilesAdapter, mBrowseCbAll, "", mBrowseFoldersOnly, mProgressBar, this).execute();
        } else {
            // Only local folders are watched, since a file observer needs a file path, and the
            // watch moves with each folder opened.
            crumbs.setText(TextUtils.join(" > ", new FolderTree(path).toStringArray()));
            new BrowseAsyncSmartphone(path, mFilesAdapter, mBrowseCbAll, "", mBrowseFoldersOnly, mProgressBar).execute();
            watchFolder_MT(path);
        }
    }

    /**
     * Up from a folder below the SD card tree ("tree/<root id>/document/<root id>/a/b"): to its parent, the tree's root at the top.
     */
    private void browseUpSAF_MT(Uri folder)
    {
        // The document id is the folder's path inside the tree, and root is the id of the tree
        // itself.
        String id = SAFTree.getDocumentId(folder), root = DocumentsContract.getTreeDocumentId(folder);
        // The parent id is everything before the last slash: "primary:Scans/a/b" gives
        // "primary:Scans/a"; an id without a slash gives "".
        String parent = id.substring(0, Math.max(id.lastIndexOf('/'), 0));
        // A parent longer than the root id stays a document inside the tree; otherwise the tree's
        // root is listed: from "primary:Scans/a" the parent "primary:Scans" equals the root and
        // opens the root.
        browseFolder_MT((parent.length() > root.length() ? DocumentsContract.buildDocumentUriUsingTree(folder, parent)
                : DocumentsContract.buildTreeDocumentUri(folder.getAuthority(), root)).toString());
    }

    public void newFolder_MT()
    {
        final EditText name = new EditText(this);
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString("new_folder")).setView(name)
                .setPositiveButton(getString("ok"), null).setNegativeButton(getString("cancel"), null).create();
        dialog.show();
        // Set after show so the dialog stays open; the task receives it to close.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View b) {
                new CreateFolderAsync(mFilesAdapter, mBrowseCbAll, mBrowsePath, name.getText().toString(), dialog, mProgressBar, MainActivity.this).execute();
            }
        });
    }

    /**
     * Opens page 1 of the first selected file (a PDF) for editing its OCR text (editOCRorImage) or its page image.
     */
    public void editPdf_MT(boolean editOCRorImage)
    {
        for (int i = 0; i < mFilesAdapter.getCount(); i++) {
            // Only the first selected file is opened, at page index 0; with nothing selected
            // nothing happens.
            if (mFilesAdapter.getItem(i).isSelected()) {
                new EditOCRFilePrepareAsync(mFilesAdapter.getItem(i).getPath(), 0, getContentResolver(), mBrowseSAF, editOCRorImage, mProgressBar, this).execute();
                return;
            }
        }
    }

    /**
     * The OCR editing layout over the camera preview, made anew for each page: the page in a DrawImageView
     * (its words marked in OCR mode, drawn on in image mode), the selected word's text, next word, save, close.
     */
    public void doOCREditing(int idx, int total, String path, boolean isSAF, final boolean editOCRorImage, Bitmap bmp, GPDFContents contents)
    {
        // The total and SAF mode are kept for the save button.
        mOCREditTotal = total;
        mOCREditSAF = isSAF;
        if (mBrowseDialog != null) mBrowseDialog.dismiss();
        // A layout from the previous page is removed, so only one editor is ever over the preview.
        final View old = mPreviewFrame.findViewById(OCR_EDITING_LAYOUT_ID);
        if (old != null) mPreviewFrame.removeView(old);
        // Inflated with the frame as parent for its layout parameters, but attached by the addView
        // that follows.
        final View layout = getLayoutInflater().inflate(R.layout.ocr_editing, mPreviewFrame, false);
        mPreviewFrame.addView(layout);
        mOCREditView = (DrawImageView) layout.findViewById(OCR_EDITING_IMAGE_VIEW_ID);
        mOCRWordEdit = (EditText) layout.findViewById(R.id.ocr_editing_word);
        // The page contents ride on the view's tag; next and save read them back from there.
        mOCREditView.setTag(contents);
        mOCREditView.setImageBitmap(bmp);
        mOCREditView.setOCRorImageMode(editOCRorImage);
        // The word field and next button only appear in OCR mode.
        mOCRWordEdit.setVisibility(editOCRorImage ? View.VISIBLE : View.GONE);
        layout.findViewById(R.id.ocr_editing_next).setVisibility(editOCRorImage ? View.VISIBLE : View.GONE);
        mOCREditView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // The word being edited is kept before the long press can change the selection;
                // the word shows again only when the view reports a change.
                applyOCRWord_MT();
                if (mOCREditView.onLongPress()) showOCRWord_MT();
                return true;
            }
        });
        layout.findViewById(R.id.ocr_editing_next).setOnClickListener(new View.OnClickListener() {
            public void onClick(View b) {
                // The typed text is applied before the selection moves on.
                applyOCRWord_MT();
                ((GPDFContents) mOCREditView.getTag()).selectNextWord();
                showOCRWord_MT();
            }
        });
        layout.findViewById(R.id.ocr_editing_save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View b) {
                // Applied first, so the last typed word is saved too.
                applyOCRWord_MT();
                new EditOCRFileUpdateAsync((GPDFContents) mOCREditView.getTag(), mOCREditTotal, getContentResolver(), mOCREditSAF, editOCRorImage,
                        mOCREditView.getOriginalBitmap(), mOCREditView.getEditPoints(), mOCREditView.getSignBitmap(), mOCREditView.getSignRect(),
                        false, mProgressBar, MainActivity.this).execute();
            }
        });
        layout.findViewById(R.id.ocr_editing_close).setOnClickListener(new View.OnClickListener() {
            public void onClick(View b) {
                // Closing removes the editor and tells the preview editing has ended.
                mPreviewFrame.removeView(layout);
                mPreview.setOCREditing(false);
            }
        });
        // Shows the word selected at the start, if any.
        showOCRWord_MT();
    }

    private void showOCRWord_MT()
    {
        GPDFOCRWord word = mOCREditView.getSelectedWord();
        mOCRWordEdit.setText(word == null ? "" : word.getText());
        mOCREditView.invalidate();
    }

    /** The text typed for the selected word becomes its text, marked for saving. */
    private void applyOCRWord_MT()
    {
        GPDFOCRWord word = mOCREditView.getSelectedWord();
        String text = mOCRWordEdit.getText().toString();
        // Only a changed text is written and marked dirty, so unchanged words are left as they
        // are.
        if (word != null && !text.equals(word.getText())) {
            word.setText(text);
            word.setOCRDirty();
        }
    }

    /**
     * Saves a page picture for the OCR engine.
     */
    public boolean saveFile_OT(Bitmap bmp, File file, int quality)
    {
        return AppSettings.saveJpeg(bmp, file.getPath(), quality);
    }

    /**
     * The rename dialog: one name field a file; OK renames them all.
     */
    public void renameFiles(final FilesAdapter fa, final ArrayList<FileNode> nodes)
    {
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        // Cleared and refilled in node order, so field i belongs to node i.
        mRenameEdits.clear();
        for (FileNode fn : nodes) {
            EditText et = new EditText(this);
            et.setText(fn.getName());
            ll.addView(et);
            mRenameEdits.add(et);
        }
        final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString("rename")).setView(ll)
                .setPositiveButton(getString("ok"), null).setNegativeButton(getString("cancel"), null).create();
        dialog.show();
        // Set after show so the dialog stays open while renaming; the SAF mode is taken from the
        // first file only.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View b) {
                new RenameFilesAsync(dialog, nodes.get(0).isSAFType(), fa, nodes, mProgressBar, MainActivity.this).execute();
            }
        });
    }

    private String newName(int i)
    {
        // Names are trimmed.
        return mRenameEdits.get(i).getText().toString().trim();
    }

    public Boolean doRenameFiles_OT(final FilesAdapter fa, ArrayList<FileNode> nodes, StringBuilder errMsg)
    {
        for (int i = 0; i < nodes.size(); i++) {
            // Stops at the first failure; files renamed before it keep their new names.
            if (!nodes.get(i).rename(newName(i), errMsg)) return false;
        }
        // The list is refreshed on the UI thread, since this runs in a task.
        runOnUiThread(new Runnable() { public void run() { fa.notifyDataSetChanged(); } });
        return true;
    }

    public boolean doRenameFilesSAF_OT(final FilesAdapter fa, ArrayList<FileNode> nodes, StringBuilder errMsg)
    {
        try {
            for (int i = 0; i < nodes.size(); i++) {
                // renameDocument returns the document's new Uri, which may differ from the old
                // one; null counts as a failure.
                Uri uri = DocumentsContract.renameDocument(getContentResolver(), Uri.parse(nodes.get(i).getPath()), newName(i));
                if (uri == null || !nodes.get(i).onRenamedSAF_OT(uri.toString(), newName(i), errMsg)) return false;
            }
        } catch (Exception e) {
            // Any exception ends the loop with its message; earlier renames stay.
            errMsg.append(e.getMessage());
            return false;
        }
        runOnUiThread(new Runnable() { public void run() { fa.notifyDataSetChanged(); } });
        return true;
    }

    /**
     * Redeems a coupon with the coupon service; the outcome is shown in status.
     */
    public void doRedeemCoupon_MT(String gpa, String coupon, String email, TextView status)
    {
        // The stored device GUID is reloaded, keeping the current one when none is stored.
        couponDeviceGuid = getSharedPrefs().getString("UserCouponDeviceGuid", couponDeviceGuid);
        new CouponRedeemTask(gpa, coupon, email, status, mProgressBar, this).execute();
    }

    /**
     * The partner programme screen: join, update or fetch the summary of the partner named in it.
     */
    public void showPartner_MT()
    {
        final View v = getLayoutInflater().inflate(R.layout.partner, null);
        ((EditText) v.findViewById(R.id.partner_name)).setText(getSharedPrefs().getString("PayPalName", PAYPAL_NAME));
        ((EditText) v.findViewById(R.id.partner_email)).setText(getSharedPrefs().getString("PayPalEmail", PAYPAL_EMAIL));
        ((EditText) v.findViewById(R.id.partner_pwd)).setText(getSharedPrefs().getString("PayPalPassword", PAYPAL_PASSWORD));
        // The fields start from the stored values, with the statics as defaults.
        mPartnerDialog = new AlertDialog.Builder(this).setView(v).setNegativeButton(getString("close"), null).create();
        mPartnerDialog.show();
        int[] buttons = {R.id.partner_join, R.id.partner_update, R.id.partner_summary};
        for (int i = 0; i < buttons.length; i++) {
            // Buttons map by position onto CouponFuncType.values(), so the enum's first three
            // constants must be join, update and summary in that order.
            final CouponFuncType type = CouponFuncType.values()[i];
            v.findViewById(buttons[i]).setOnClickListener(new View.OnClickListener() {
                public void onClick(View b) { doPartner_MT(type, v); }
            });
        }
    }

    public void doPartner_MT(CouponFuncType type, View v)
    {
        // An empty minimum balance counts as 0.
        String minBal = ((EditText) v.findViewById(R.id.partner_min_balance)).getText().toString();
        new DoPartnerAsync(type,
                ((EditText) v.findViewById(R.id.partner_name)).getText().toString(),
                ((EditText) v.findViewById(R.id.partner_email)).getText().toString(),
                ((EditText) v.findViewById(R.id.partner_pwd)).getText().toString(),
                Locale.getDefault().getDisplayCountry(), Locale.getDefault().getCountry(),
                minBal.isEmpty() ? 0 : Integer.parseInt(minBal),
                (Spinner) v.findViewById(R.id.partner_country),
                (TextView) v.findViewById(R.id.partner_coupon), (TextView) v.findViewById(R.id.partner_msg),
                (TextView) v.findViewById(R.id.partner_total), (TextView) v.findViewById(R.id.partner_paid),
                (TextView) v.findViewById(R.id.partner_unpaid), (EditText) v.findViewById(R.id.partner_min_balance),
                mPayPalCountries, mProgressBar, this).execute();
    }

    /**
     * Google Drive on: the user picks a Google account; onGDriveAccount_MT then asks for its Drive token.
     */
    public void enableGDrive_MT()
    {
        // The chooser only offers Google accounts.
        startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, null, null, null, null), REQUEST_GDRIVE_ACCOUNT);
    }

    /**
     * Stores the picked account with the Drive token the account service grants ("" when it grants
     * none, which leaves Drive off) and connects its client.
     */
    public void onGDriveAccount_MT(final String account)
    {
        // An empty settings record is saved first, so that the file exists for the tasks that
        // follow.
        if (getSettingsPerm_OT(DestinationType.GDrive) == null) saveSettingsPerm_OT(new CloudParcel(DestinationType.GDrive));
        // Passing the Activity lets the account service show its consent screen; with no handler
        // the callback runs on the main thread.
        AccountManager.get(this).getAuthToken(new Account(account, "com.google"), GDRIVE_TOKEN_TYPE, null, this, new AccountManagerCallback<Bundle>() {
            public void run(AccountManagerFuture<Bundle> future) {
                String token = "";
                try {
                    // On any failure the token stays "", and the task still runs with it.
                    token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN, "");
                } catch (Exception e) {
                    Log.e(TAG, "onGDriveAccount_MT. Ex:" + e.getMessage());
                }
                new EnableGDriveAsync(token, account, false, true, mProgressBar, MainActivity.this).execute();
            }
        }, null);
    }

    /**
     * Google Drive off; statusOnly keeps the account and token.
     */
    public void disableGDrive_MT(boolean statusOnly)
    {
        new DisableGDriveAsync(statusOnly, mProgressBar, this).execute();
    }

    /**
     * The help button: OCR languages, quick settings of the destinations, the bug report, the
     * partner programme, a coupon and Google Drive on or off.
     */
    public void showHelpSettings_MT()
    {
        CloudParcel gdrive = getSettingsPerm_OT(DestinationType.GDrive);
        // The last item's label and action follow the Drive state at the moment the list opens.
        final boolean driveOn = gdrive != null && Boolean.parseBoolean(gdrive.getField(FieldType.Enabled));
        String[] items = {getString("ocr"), getString("quick_settings"), getString("help_bug_report"), getString("partner"),
                getString("coupon"), getString(driveOn ? "gdrive_off" : "gdrive_on")};
        new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The cases follow the order of the items.
                switch (which) {
                    case 0: showOcrLanguages_MT(); break;
                    case 1: showQuickSettings_MT(); break;
                    case 2: mPreview.onSupport(null); break;
                    case 3: showPartner_MT(); break;
                    case 4: showCoupon_MT(); break;
                    default: if (driveOn) disableGDrive_MT(false); else enableGDrive_MT();
                }
            }
        }).setNegativeButton(getString("close"), null).show();
    }

    /**
     * A coupon and the e-mail it was given to; the dialog stays open and shows the outcome.
     */
    public void showCoupon_MT()
    {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        final EditText coupon = addEdit(form, getString("coupon"), getSharedPrefs().getString("UserCoupon", ""));
        final EditText email = addEdit(form, getString("email_to"), "");
        final TextView status = new TextView(this);
        form.addView(status);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString("coupon")).setView(form)
                .setPositiveButton(android.R.string.ok, null).setNegativeButton(getString("close"), null).show();
        // Set after show, so the dialog stays open and shows the outcome in status.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doRedeemCoupon_MT(getSharedPrefs().getString("PlayStoreGPA", playStoreGpa), coupon.getText().toString(), email.getText().toString(), status);
            }
        });
    }

    /**
     * The warnings list: flag 1 the failed sends (the ticked ones are sent again), 2 the OCR
     * warnings, 0x4000 the failed sends and the parcels still pending.
     */
    public void showWarnings_MT(int flag)
    {
        final ListAdapter adapter = new ListAdapter(this, 64, new ArrayList<FileNode>());
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileNode fn = adapter.getItem(position);
                // A tap toggles the item unless the list's tag is TRUE; the tag is reset after
                // every tap.
                if (!Boolean.TRUE.equals(parent.getTag())) fn.setChecked(!fn.isChecked());
                parent.setTag(null);
                adapter.notifyDataSetChanged();
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(list).setNegativeButton(getString("close"), null);
        // Only the failed-send list can retry; it sends the positions of the ticked items with the
        // cloud folder.
        if (flag == 1) builder.setPositiveButton(getString("retry"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                ArrayList<Integer> selected = new ArrayList<Integer>();
                for (int i = 0; i < adapter.getCount(); i++) if (adapter.getItem(i).isChecked()) selected.add(i);
                new RetryFailedAsync(getOutputDCIMFolderPerm_OT(AppSettings.CLOUD_DIR), selected, (AlertDialog) d, mProgressBar, MainActivity.this).execute();
            }
        });
        builder.show();
        // The dialog is shown first and then filled by the task.
        new BrowseAsyncCloudErrors(flag, adapter, mProgressBar, this).execute();
    }

    /**
     * The OCR languages: the ticked ones are chosen for the PDF text and their missing data is
     * downloaded; an installed one that is unticked has its data deleted.
     */
    public void showOcrLanguages_MT()
    {
        // An empty ocrDataFolder means SkanApp/Config.
        final String folder = ocrDataFolder.isEmpty() ? getOutputDCIMFolderPerm_OT("SkanApp/Config") : ocrDataFolder;
        final File tessdata = new File(folder, "tessdata");
        final CloudParcel pdf = getSettingsPerm_OT(DestinationType.PDF);
        if (pdf == null) return; // no PDF settings saved yet
        // The CSV is wrapped in commas, so a name matches only as a whole entry: "Eng" does not
        // match "English".
        String chosen = "," + pdf.getField(FieldType.OCRLanguagesCSV) + ",";
        String[] names = new String[mOCRLanguages.size()];
        final boolean[] checked = new boolean[names.length];
        // A language is pre-ticked when it is chosen for the PDF or its data is installed.
        for (int i = 0; i < names.length; i++) {
            names[i] = mOCRLanguages.get(i).getName();
            checked[i] = chosen.contains("," + names[i] + ",") || new File(tessdata, mOCRLanguages.get(i).getFileName()).exists();
        }
        new AlertDialog.Builder(this).setTitle(getString("ocr")).setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface d, int which, boolean isChecked) { checked[which] = isChecked; }
        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                StringBuilder csv = new StringBuilder();
                for (int i = 0; i < checked.length; i++) {
                    OCRLanguage ol = mOCRLanguages.get(i);
                    // Ticked names form the new CSV in list order; an unticked language whose data
                    // is installed has that data deleted.
                    if (checked[i]) csv.append(csv.length() > 0 ? "," : "").append(ol.getName());
                    else if (new File(tessdata, ol.getFileName()).exists())
                        new DeleteOCRAsync(ol, tessdata.getPath() + File.separator, mProgressBar, MainActivity.this).execute();
                }
                pdf.setField(FieldType.OCRLanguagesCSV, csv.toString());
                // The choice is saved before the engine is updated and missing data is queued.
                saveSettingsPerm_OT(pdf);
                new UpdateOcrAsync("OCRLanguages", csv.toString(), "", folder, mProgressBar, MainActivity.this).execute();
                downloadOCRLanguagesIfMissing_MOT(false, true);
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * The quick settings of all destinations: each one on or off and its PDF conversion, and the
     * PDF's text recognition; OK saves them, send saves them and submits the pages.
     */
    public void showQuickSettings_MT()
    {
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        final ArrayList<Integer> actions = new ArrayList<Integer>();
        final List<List<TripletSet<Integer, String, Integer>>> children = new ArrayList<List<TripletSet<Integer, String, Integer>>>();
        final ArrayList<Triplet<Integer, String, Integer>> flags = new ArrayList<Triplet<Integer, String, Integer>>();
        final ArrayList<CheckBox> checks = new ArrayList<CheckBox>();
        // Only destinations with saved settings get a group; the ids and group numbers are passed
        // as they stand.
        DestinationType[] types = {DestinationType.PDF, DestinationType.Smartphone, DestinationType.SDCard, DestinationType.Email, DestinationType.Computer};
        int[] ids = {40, 33, 34, 35, 36}, groups = {40301, 40401, 40501, 40601, 40701};
        for (int i = 0; i < types.length; i++) {
            CloudParcel cp = getSettingsPerm_OT(types[i]);
            if (cp == null) continue;
            TripletSet<Integer, String, Integer> group = new TripletSet<Integer, String, Integer>(false);
            group.setId(groups[i]);
            // The PDF gets only its text recognition box; each other destination gets on/off and
            // PDF conversion.
            FieldType[] fields = i == 0 ? new FieldType[] {FieldType.DoOCR} : new FieldType[] {FieldType.Enabled, FieldType.Convert2Pdf};
            for (int f = 0; f < fields.length; f++) {
                String label = types[i].name() + ": " + getString(i == 0 ? "ocr" : f == 0 ? "enabled" : "convert_pdf");
                Triplet<Integer, String, Integer> t = new Triplet<Integer, String, Integer>(f, label, 40801 + 2 * f, f, false);
                group.addItem(t);
                // flags and checks grow together, so index i joins each setting to its box.
                flags.add(t);
                checks.add(addCheck(form, label, cp.getField(fields[f])));
            }
            actions.add(ids[i]);
            children.add(java.util.Collections.singletonList(group));
        }
        DialogInterface.OnClickListener save = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                // The boxes are copied into their settings at the moment of the press.
                for (int i = 0; i < flags.size(); i++) flags.get(i).setFlag(checks.get(i).isChecked());
                // The send button passes 31 and OK passes 0, as the code gives them.
                new SaveSettingsAllAsync(actions, children, which == DialogInterface.BUTTON_NEUTRAL ? 31 : 0, mProgressBar, MainActivity.this).execute();
            }
        };
        new AlertDialog.Builder(this).setTitle(getString("quick_settings")).setView(form).setPositiveButton(android.R.string.ok, save)
                .setNeutralButton(getString("send"), save).setNegativeButton(android.R.string.cancel, null).show();
    }

    /**
     * A Drive client for the account; it connects when the transfer service is online.
     */
    public void initGDriveClient(String account, boolean doSaveSettings)
    {
        mGDriveClient = new GoogleApiClient(account);
        // Connects right away only when the service is bound and online.
        if (mCloudTransferService != null && mCloudTransferService.isOnline()) mGDriveClient.connect();
    }

    /**
     * Connects the Drive client as the account, making a client for it when there is none for it.
     */
    public void gdConnectAs(String account)
    {
        // A new client is made when there is none or it belongs to another account.
        if (mGDriveClient == null || !mGDriveClient.getAccountName().equals(account)) mGDriveClient = new GoogleApiClient(account);
        mGDriveClient.connect();
    }

    /**
     * Bit 1 of PreviewOverlay.mIsGDriveConnectedFlag follows the client's connection.
     */
    public void updateGDriveStatus_OT()
    {
        // Only bit 1 changes; the flag's other bits stay as they are.
        if (mGDriveClient != null && mGDriveClient.isConnected()) PreviewOverlay.mIsGDriveConnectedFlag |= 1;
        else PreviewOverlay.mIsGDriveConnectedFlag &= ~1;
    }

    public void onPreviewTotalChanged_OT(final int total)
    {
        // Posted to the UI thread and ignored until the preview and its overlay exist.
        runOnUiThread(new Runnable() {
            public void run() {
                if (mPreview != null && mPreview.getPreviewOverlay() != null) {
                    mPreview.onPreviewTotalChanged(total);
                    mPreview.invalidateOverlay();
                }
            }
        });
    }

    /**
     * Saves bytes, or the bitmap as JPEG, to a document Uri or a file path, with its thumbnail.
     */
    public void createFile_MT(byte[] data, Bitmap bmp, Uri uri)
    {
        // Without bytes the bitmap is written, and both flags follow that choice; the name is the
        // last segment of the Uri's path.
        new CreateFileTask(data, bmp, data == null, data == null, getContentResolver(), uri,
                new File(uri.getPath()).getName(), false, mProgressBar, mCloudTransferService, this).execute();
    }

    /**
     * The file path of a local storage document or file Uri, null for others.
     */
    public static String getPath(Context context, Uri uri)
    {
        // A primary-storage document id such as "primary:DCIM/x.jpg" maps to that path under
        // external storage, and "primary:" alone maps to its root.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            if ("primary".equalsIgnoreCase(split[0]))
                return new File(Environment.getExternalStorageDirectory(), split.length > 1 ? split[1] : "").getPath();
        }
        // file: Uris give their own path; any other Uri gives null.
        return "file".equalsIgnoreCase(uri.getScheme()) ? uri.getPath() : null;
    }

}
