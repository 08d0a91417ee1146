/*
 * Runs app startup on a background thread and then updates the camera preview overlay on the UI
 * thread. It upgrades a legacy installation while IS_UPGRADING is raised under its lock, then
 * makes sure each destination (PDF, Email, Smartphone, SDCard from Lollipop on, Computer, Ubuntu)
 * has a saved CloudParcel, saving defaults for any that are missing. It disables Computer and
 * Ubuntu entries that fail validation, reads the pending transfer count, and runs the extra init
 * work that the UITask selects. The parcels, the mTaskFlag bits and the pending count are kept in
 * fields for onPostExecute. There a Handler polls until the preview overlay exists, then pushes
 * each destination's status and the pending count to it; on failure the exception message is
 * shown.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

//===================================================================================================
public class DoMainUITaskAsync extends AsyncTask<Void, Integer, Boolean> {
    //---------------------------------------------------------------------------------------------------
    private static final String TAG = "DoMainUITaskAsync";

    private ProgressBar mPB = null;
    private String mErrMsg = null;
    private MainActivity mActivity = null;
    /**
     * Selects the extra work done at the end of doInBackground.
     */
    private UITask mUITask;

    //
    private CloudParcel mCPP = null;
    /**
     * Destination parcels loaded or created in doInBackground and read in onPostExecute; mCPSD
     * stays null below Lollipop.
     */
    private CloudParcel mCPSP = null;
    private CloudParcel mCPE = null;
    private CloudParcel mCPSD = null;
    private CloudParcel mCPC = null;
    private CloudParcel mCPG = null;

    //
    private int mTaskFlag = 0;
    /**
     * Pending cloud transfer count, read after the settings pass and shown on the overlay in
     * onPostExecute.
     */
    private int mPendingCount;

    //---------------------------------------------------------------------------------------------------
    public DoMainUITaskAsync(UITask uiTask, ProgressBar pb, MainActivity context) {
        mUITask = uiTask;
        mPB = pb;
        mActivity = context;
    }

    //---------------------------------------------------------------------------------------------------
    @Override
    protected Boolean doInBackground(Void... params) {
        //---------------------------------------------------------------------------------------------------
        try {

            DestinationType destinationType;

            // Read before any upgrade or init, and consulted later by the UI runnable for
            // OnGotExternalStoragePem.
            MainActivity.SHOW_HOW2USE = mActivity.getShowAgain();

            // Raised under the shared lock so code that checks IS_UPGRADING under the same lock
            // sees the upgrade as in progress; it is lowered again after the install checks.
            synchronized (mActivity.IS_UPGRADING_LOCK) {
                mActivity.IS_UPGRADING = true;
            }

            // Outcomes: new and legacy gives upgrade and IS_NEW_INSTALLATION false; new and not
            // legacy gives true; not new and legacy gives upgrade and false; not new and not
            // legacy leaves the flag as it was.
            if (mActivity.isNewInstallation_MT()) {

                if (MainActivity.isLegacyInstallation()) {
                    MainActivity.upgradeLegacyInstallation();

                    MainActivity. IS_NEW_INSTALLATION = false;
                } else {

                    MainActivity. IS_NEW_INSTALLATION = true;
                }
            } else {
                if (MainActivity.isLegacyInstallation()) {
                    MainActivity.upgradeLegacyInstallation();

                    MainActivity. IS_NEW_INSTALLATION = false;
                }
            }
            synchronized (mActivity.IS_UPGRADING_LOCK) {
                mActivity.IS_UPGRADING = false;
            }

            destinationType = DestinationType.PDF;
            // Each destination follows one pattern: an existing parcel is kept as saved, and only
            // when none is found are the config file call, a default parcel and a save done.
            mCPP = MainActivity.getSettingsPerm_OT(destinationType);
            if (mCPP == null) {
                MainActivity.getOutputConfigFilePerm_OT(destinationType);

                mCPP = new CloudParcel(destinationType);
                mCPP.addField(FieldType.PaperSizeIdx, "0");
                mCPP.addField(FieldType.ColorModeIdx, "2");
                mCPP.addField(FieldType.IncreaseContrast, "true");
                mCPP.addField(FieldType.DoOCR, "false");

                mActivity.saveSettingsPerm_OT(mCPP);
            }

            destinationType = DestinationType.Email;
            mCPE = MainActivity.getSettingsPerm_OT(destinationType);
            if (mCPE == null) {
                MainActivity.getOutputConfigFilePerm_OT(destinationType);

                mCPE = new CloudParcel(destinationType);
                mCPE.addField(FieldType.Visible, "true");
                mCPE.addField(FieldType.Convert2Pdf, "true");
                mCPE.addField(FieldType.SecurityTypeIdx, "0");

                mActivity.saveSettingsPerm_OT(mCPE);
            }

            destinationType = DestinationType.Smartphone;
            mCPSP = MainActivity.getSettingsPerm_OT(destinationType);
            if (mCPSP == null) {
                MainActivity.getOutputConfigFilePerm_OT(destinationType);

                mCPSP = new CloudParcel(destinationType);
                mCPSP.addField(FieldType.Visible, "true");
                mCPSP.addField(FieldType.Enabled, "true");
                mCPSP.addField(FieldType.FlashTypeIdx, String.valueOf(48));
                mCPSP.addField(FieldType.WhiteBalanceIdx, "0");
                mCPSP.addField(FieldType.AutoDeskew, "true");
                mCPSP.addField(FieldType.Convert2Pdf, "true");
                mCPSP.addField(FieldType.DeleteJPEGsUponConvert2PDF, "true");
                mCPSP.addField(FieldType.AdjustWhiteBalance, "true");

                mActivity.saveSettingsPerm_OT(mCPSP);
            }

            // SDCard exists only from Lollipop on; on older devices mCPSD stays null and
            // onPostExecute skips it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                destinationType = DestinationType.SDCard;
                mCPSD = MainActivity.getSettingsPerm_OT(destinationType);
                if (mCPSD == null) {
                    MainActivity.getOutputConfigFilePerm_OT(destinationType);

                    mCPSD = new CloudParcel(destinationType);
                    mCPSD.addField(FieldType.Visible, "true");
                    mCPSD.addField(FieldType.Enabled, "false");
                    mCPSD.addField(FieldType.Convert2Pdf, "true");

                    mActivity.saveSettingsPerm_OT(mCPSD);
                } else if (Boolean.parseBoolean(mCPSD.getField(FieldType.Enabled)) && mCPSD.getField(FieldType.Account).isEmpty()) {
                    // enabled without an account: disable
                    mCPSD.setField(FieldType.Enabled, "false");
                    mActivity.saveSettingsPerm_OT(mCPSD);
                }
            }

            destinationType = DestinationType.Computer;
            mCPC = MainActivity.getSettingsPerm_OT(destinationType);
            if (mCPC == null) {
                MainActivity.getOutputConfigFilePerm_OT(destinationType);

                mCPC = new CloudParcel(destinationType);
                mCPC.addField(FieldType.Visible, "true");
                mCPC.addField(FieldType.Convert2Pdf, "true");

                mActivity.saveSettingsPerm_OT(mCPC);
            }
            // Validation runs on new and existing parcels alike, so an invalid Computer entry is
            // saved as disabled on each run. COMPUTER_CONFIGURED is only ever set true here, never
            // cleared.
            if (!mActivity.isValid(mCPC)) {
                mCPC.setField(FieldType.Enabled, "false");
                mActivity.saveSettingsPerm_OT(mCPC);
            } else {
                // Bit 0x1 marks a valid Computer entry; onPostExecute shows its status only when
                // this bit is set.
                mTaskFlag |= 0x1;
                MainActivity.COMPUTER_CONFIGURED = true;
            }

            destinationType = DestinationType.Ubuntu;
            mCPG = MainActivity.getSettingsPerm_OT(destinationType);
            if (mCPG == null) {
                MainActivity.getOutputConfigFilePerm_OT(destinationType);

                mCPG = new CloudParcel(destinationType);
                mCPG.addField(FieldType.Visible, "true");
                mCPG.addField(FieldType.Convert2Pdf, "true");

                mActivity.saveSettingsPerm_OT(mCPG);
            }
            // Only a valid Ubuntu entry sets bit 0x2, which later allows its status to be shown.
            if (!mActivity.isValid(mCPG)) {
                mCPG.setField(FieldType.Enabled, "false");
                mActivity.saveSettingsPerm_OT(mCPG);
            } else {
                mTaskFlag |= 0x2;
            }

            //
            mPendingCount = mActivity.getPendingCloudTransfersPerm_OT();

            // Any UITask other than the two handled cases adds no work beyond the shared settings
            // pass.
            switch(mUITask) {
                case DoPendingInits:
                    mActivity.doPendingInits_OT();
                    break;
                case OnGotExternalStoragePem:
                    // Assets and UI languages are set up first, using the last saved language
                    // index, before the language or getting-started dialog can be shown.
                    mActivity.initAssetsPerm_OT();

                    int lastLanguageIdxTmp = mActivity.getLastLanguageIdxPerm_OT();
                    mActivity.initLanguagesPerm_OT(lastLanguageIdxTmp);

                    // Posted to the UI thread and run there while the init steps below go on in
                    // the background; a new installation gets the language picker, and only
                    // otherwise is getting-started shown when SHOW_HOW2USE is set.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (MainActivity.IS_NEW_INSTALLATION) {
                                mActivity.doSelectUILanguage_MT();
                            } else if (MainActivity.SHOW_HOW2USE) {
                                mActivity.doShowGettingStarted_MT();
                            }
                        }
                    });
                    mActivity.initOCRLanguagesPerm_OT();

                    mActivity.initStaticParams_OT();
                    // Runs after the static params are set up.
                    mActivity.ensureOneDestinationSelected_OT();
                    // read again: the line above may have turned the phone on since it was read
                    mCPSP = MainActivity.getSettingsPerm_OT(DestinationType.Smartphone);

                    mActivity.initLogPerm_OT();

                    mActivity.createPreviewDCIMThumbnailFolder_OT();
                    break;
                default:
                    break;
            }
            // Reached only if no step threw; onPostExecute then schedules the overlay update.
            return true;
        }
        catch(Exception excp) {
            // Any exception in the steps above ends the work early with false, and this message is
            // shown in onPostExecute.
            mErrMsg = excp.getMessage();
        }
        return false;
    }

    //---------------------------------------------------------------------------------------------------
    @Override
    protected void onProgressUpdate(Integer... values) {
        //---------------------------------------------------------------------------------------------------
        if (mPB != null) {
            int progress = values[0].intValue();
            mPB.setProgress(progress);
        }
    }

    //---------------------------------------------------------------------------------------------------
    @Override
    protected void onPreExecute() {
        //---------------------------------------------------------------------------------------------------
        if (mPB != null) {
            mPB.setIndeterminate(true);
            mPB.setVisibility(View.VISIBLE);
        }
    }

    //---------------------------------------------------------------------------------------------------
    @Override
    protected void onPostExecute(Boolean isOK) {
        //---------------------------------------------------------------------------------------------------
        if (mPB != null) {
            // Reset and hidden whether or not the work succeeded.
            mPB.setProgress(0);
            mPB.setVisibility(View.GONE);
        }

        if (isOK.booleanValue()) {
            // Created in onPostExecute, which runs on the UI thread, so the posted runnables also
            // run on that thread.
            final Handler handler = new Handler();

            // The first check waits DELAY_SOUND_MSEC, and each retry waits the same delay.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // retry later until the preview and its overlay exist
                    if (mActivity.mPreview != null && mActivity.mPreview.getPreviewOverlay() != null) {
                        // the overlay's own settings (page mode, crop frame, select-to-OCR) as saved at the last pause
                        mActivity.mPreview.getPreviewOverlay().loadSettings(mActivity.getSharedPrefs(), mActivity.mPreview.isLandscape());
                        // 1. destination status
                        if (mActivity.mPreview != null && mActivity.mPreview.getPreviewOverlay() != null && mCPP != null) {
                            // Status is pushed in a fixed order: PDF, Email, Smartphone, SDCard,
                            // Computer, Ubuntu. Each step checks the preview and overlay again and
                            // skips a null parcel.
                            mActivity.mPreview.setDestinationStatus(mCPP);
                        }

                        if (mActivity.mPreview != null && mActivity.mPreview.getPreviewOverlay() != null && mCPE != null) {
                            mActivity.mPreview.setDestinationStatus(mCPE);
                        }

                        if (mActivity.mPreview != null && mActivity.mPreview.getPreviewOverlay() != null && mCPSP != null) {
                            mActivity.mPreview.setDestinationStatus(mCPSP);
                        }

                        if (mActivity.mPreview != null && mActivity.mPreview.getPreviewOverlay() != null && mCPSD != null) {
                            mActivity.mPreview.setDestinationStatus(mCPSD);
                        }

                        // Computer status is shown only when doInBackground found a valid entry
                        // and set bit 0x1.
                        if (mActivity.mPreview != null && mActivity.mPreview.getPreviewOverlay() != null && (mTaskFlag & 1) > 0 && mCPC != null) {
                            mActivity.mPreview.setDestinationStatus(mCPC);
                        }

                        if (mActivity.mPreview != null && mActivity.mPreview.getPreviewOverlay() != null && ((mTaskFlag & 2) > 0) && mCPG != null) {
                            mActivity.mPreview.setDestinationStatus(mCPG);
                        }

                        // 2. pending
                        if (mActivity.mPreview != null && mActivity.mPreview.getPreviewOverlay() != null) {
                            // Shows how many cloud transfers are still waiting.
                            mActivity.mPreview.setPendingSubmitCount_MOT(mPendingCount);
                        }
                        // Parcel references are released once their status has been pushed.
                        mCPP = null;
                        mCPE = null;
                        mCPSP = null;
                        mCPSD = null;
                        mCPG = null;
                    } else {
                        // Re-posts this same runnable with no retry limit until the preview and
                        // its overlay both exist.
                        handler.postDelayed(this, MainActivity.DELAY_SOUND_MSEC);
                    }
                }
            }, MainActivity.DELAY_SOUND_MSEC);

        } else {
            // Nothing is shown if the caught exception carried no message.
            if (mErrMsg != null) {
                mActivity.showMessage(mErrMsg);
            }
        }
    } // onPostExecute
}
