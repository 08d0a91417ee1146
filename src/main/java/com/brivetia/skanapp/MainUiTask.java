/*
 * Makes sure the default destination parcels exist and are consistent on a worker thread, then
 * shows their status on the preview overlay from the main thread. prepareDestinations updates the
 * hint flags, creates and saves any missing PDF, Email, Smartphone, SD card, Computer and Ubuntu
 * parcels with default fields, and disables parcels that cannot be used. It then runs the
 * follow-up action chosen by uiTask. The parcel fields, destinationFlags and pageState carry its
 * results to finishUpdate. That method polls until the preview overlay exists, applies each
 * parcel's status and the page state, and then drops the parcel references.
 */
package com.brivetia.skanapp;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.widget.ProgressBar;

/**
 * Prepares the destination parcels in the background and updates
 * the main UI with their status once done.
 */
public class MainUiTask extends AsyncTask<Void, Integer, Boolean> {

    private static final String TAG = "DoMainUITaskAsync";

    private ProgressBar progressBar = null;
    private String errorMessage = null;         //to display in UI thread
    /**
     * Chooses which extra action prepareDestinations runs after the parcels are ready.
     */
    private UITask uiTask;

    private MainActivity activity = null;
    private CloudParcel pdfParcel = null;
    private CloudParcel smartphoneParcel = null;
    private CloudParcel emailParcel = null;
    private CloudParcel sdCardParcel = null;
    private CloudParcel computerParcel = null;
    private CloudParcel ubuntuParcel = null;
    /**
     * Bit 1 means the Computer destination is available and bit 2 means Ubuntu is, so a value of 3
     * means both.
     */
    private int destinationFlags = 0;
    /**
     * Snapshot taken on the worker thread and applied to the preview view later in finishUpdate.
     */
    private int pageState;

    private final int initialStep = 1;
    private final int finalStep = 2;

    public MainUiTask(UITask uiTask, ProgressBar progressBar, MainActivity activity) {
        this.uiTask = uiTask;
        this.progressBar = progressBar;
        this.activity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return prepareDestinations(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        finishUpdate(result);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        updateProgress(values);
    }

    /**
     * Returns true only when every step finishes. On any exception it stores the message and
     * returns false, and parcels already saved stay saved.
     */
    protected Boolean prepareDestinations(Void... params) {
        try {
            MainActivity.showSecondaryHint = activity.needsSecondaryHint();

            // The in-progress flag is set and cleared under stateLock, bracketing the
            // pending-cleanup check so other code reading it under the same lock sees a consistent
            // value.
            synchronized (activity.stateLock) {
                activity.destinationCheckInProgress = true;
            }
            // When hints are enabled, a pending cleanup is run and suppresses the destinations
            // hint, otherwise the hint is requested. When hints are disabled, only the cleanup
            // case changes the flag, and showDestinationsHint otherwise keeps its previous value.
            if (activity.isDestinationsHintEnabled()) {
                if (MainActivity.hasPendingCleanup()) {
                    MainActivity.runPendingCleanup();
                    MainActivity.showDestinationsHint = false;
                } else {
                    MainActivity.showDestinationsHint = true;
                }
            } else {
                if (MainActivity.hasPendingCleanup()) {
                    MainActivity.runPendingCleanup();
                    MainActivity.showDestinationsHint = false;
                }
            }
            synchronized (activity.stateLock) {
                activity.destinationCheckInProgress = false;
            }


            //PDF parcel
            DestinationType dtPdf = DestinationType.PDF;
            // Get-or-create pattern shared by every destination below. A missing parcel is
            // registered with addDestinationType, given default fields, and saved at once, so
            // existing parcels keep their stored settings.
            pdfParcel = MainActivity.getCloudParcel(dtPdf);
            if (pdfParcel == null) {
                MainActivity.addDestinationType(dtPdf);
                pdfParcel = new CloudParcel(dtPdf);
                pdfParcel.addField(FieldType.PaperSizeIdx, "0");
                pdfParcel.addField(FieldType.ColorModeIdx, "2");
                pdfParcel.addField(FieldType.IncreaseContrast, "true");
                pdfParcel.addField(FieldType.DoOCR, "false");
                activity.saveCloudParcel(pdfParcel);
            }

            //Email parcel
            DestinationType dtEmail = DestinationType.Email;
            emailParcel = MainActivity.getCloudParcel(dtEmail);
            if (emailParcel == null) {
                MainActivity.addDestinationType(dtEmail);
                emailParcel = new CloudParcel(dtEmail);
                emailParcel.addField(FieldType.Visible, "true");
                emailParcel.addField(FieldType.Convert2Pdf, "true");
                emailParcel.addField(FieldType.SecurityTypeIdx, "0");
                activity.saveCloudParcel(emailParcel);
            }

            //Smartphone parcel
            DestinationType dtSmartphone = DestinationType.Smartphone;
            smartphoneParcel = MainActivity.getCloudParcel(dtSmartphone);
            if (smartphoneParcel == null) {
                MainActivity.addDestinationType(dtSmartphone);
                smartphoneParcel = new CloudParcel(dtSmartphone);
                smartphoneParcel.addField(FieldType.Visible, "true");
                smartphoneParcel.addField(FieldType.Enabled, "true");
                smartphoneParcel.addField(FieldType.FlashTypeIdx, String.valueOf(48));
                smartphoneParcel.addField(FieldType.WhiteBalanceIdx, "0");
                smartphoneParcel.addField(FieldType.AutoDeskew, "true");
                smartphoneParcel.addField(FieldType.Convert2Pdf, "true");
                smartphoneParcel.addField(FieldType.DeleteJPEGsUponConvert2PDF, "true");
                smartphoneParcel.addField(FieldType.AdjustWhiteBalance, "true");
                activity.saveCloudParcel(smartphoneParcel);
            }

            //SD Card
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                DestinationType dtSDCard = DestinationType.SDCard;
                sdCardParcel = MainActivity.getCloudParcel(dtSDCard);
                if (sdCardParcel == null) {
                    MainActivity.addDestinationType(dtSDCard);
                    sdCardParcel = new CloudParcel(dtSDCard);
                    sdCardParcel.addField(FieldType.Visible, "true");
                    sdCardParcel.addField(FieldType.Enabled, "false");
                    sdCardParcel.addField(FieldType.Convert2Pdf, "true");
                    activity.saveCloudParcel(sdCardParcel);
                }
                else {
                    //an enabled SD card without an account gets disabled
                    if(Boolean.parseBoolean(sdCardParcel.getField(FieldType.Enabled))) {
                        String sdCardDirs = sdCardParcel.getField(FieldType.Account);
                        if(sdCardDirs.isEmpty()) {
                            sdCardParcel.setField(FieldType.Enabled, "false");
                            activity.saveCloudParcel(sdCardParcel);
                        }
                    }
                }
            }

            // create Computer parcel when it doesn't exist yet.
            DestinationType dtComputer = DestinationType.Computer;
            computerParcel = MainActivity.getCloudParcel(dtComputer);
            if (computerParcel == null) {
                MainActivity.addDestinationType(dtComputer);
                computerParcel = new CloudParcel(dtComputer);
                computerParcel.addField(FieldType.Visible, "true");
                computerParcel.addField(FieldType.Convert2Pdf, "true");
                activity.saveCloudParcel(computerParcel);
            }

            // An unavailable Computer destination is forced to disabled and saved each run. When
            // it is available, bit 1 is recorded and the static flag is set, and this task never
            // sets that flag back to false.
            if (!activity.isDestinationAvailable(computerParcel)) {
                computerParcel.setField(FieldType.Enabled, "false");
                activity.saveCloudParcel(computerParcel);
            } else {
                destinationFlags |= 1;
                MainActivity.computerDestinationEnabled = true;
            }

            // create Ubuntu parcel when it doesn't exist yet.
            DestinationType dtUbuntu = DestinationType.Ubuntu;
            ubuntuParcel = MainActivity.getCloudParcel(dtUbuntu);
            if (ubuntuParcel == null) {
                MainActivity.addDestinationType(dtUbuntu);
                ubuntuParcel = new CloudParcel(dtUbuntu);
                ubuntuParcel.addField(FieldType.Visible, "true");
                ubuntuParcel.addField(FieldType.Convert2Pdf, "true");
                activity.saveCloudParcel(ubuntuParcel);
            }

            // Same rule as for Computer, using bit 2 and the Ubuntu flag.
            if (!activity.isDestinationAvailable(ubuntuParcel)) {
                ubuntuParcel.setField(FieldType.Enabled, "false");
                activity.saveCloudParcel(ubuntuParcel);
            } else {
                destinationFlags |= 2;
                MainActivity.ubuntuDestinationEnabled = true;
            }

            pageState = activity.getPageState();

            //start determined actions
            switch (uiTask) {
                case DoPendingInits: {
                    activity.doPendingInits();
                    break;
                }

                case OnGotExternalStoragePem: {
                    activity.initStorage();
                    activity.setStoragePath(activity.getStoragePath());
                    // Hint display is posted to the main thread because this method runs on the
                    // worker thread. The destinations hint takes priority, and the secondary hint
                    // shows only when it is not shown.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (MainActivity.showDestinationsHint) {
                                activity.displayDestinationsHint();
                            } else if (MainActivity.showSecondaryHint) {
                                activity.displaySecondaryHint();
                            }
                        }
                    });
                    // These calls run on the worker thread right after the hint is posted, so they
                    // may run before or alongside the hint display.
                    activity.loadStoredDocuments();
                    activity.updateDestinationViews();
                    activity.checkPendingImports();
                    activity.startBackgroundServices();
                    activity.refreshUi();
                    break;
                }

                default:
                    break;
            }

            return true;
        } catch (Exception e) {
            errorMessage = e.getMessage();
        }
        return false;

    }

    /**
     * Uses only the first value, so publishing with no values throws.
     */
    protected void updateProgress(Integer... progress) {
        if(progressBar != null) {
            progressBar.setProgress(progress[0]);
        }
    }

    /**
     * Shows the bar as indeterminate while prepareDestinations runs. finishUpdate resets and hides
     * it whatever the result.
     */
    @Override
    protected void onPreExecute() {
        if(progressBar != null) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(ProgressBar.VISIBLE);
        }
    }

    /**
     * Runs on the main thread. On success it starts a polling loop for the preview overlay. On
     * failure it shows the stored message only when one exists, so an exception whose message is
     * null shows nothing.
     */
    protected void finishUpdate(Boolean result) {
        try {
            if (progressBar != null) {
                progressBar.setProgress(0);
                progressBar.setVisibility(ProgressBar.GONE);
            }
            if (result) {
                // Created inside onPostExecute, so the Handler binds to the main thread's looper
                // and every retry runs on the main thread.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //retry later until the preview overlay is available
                        if (    activity.previewView != null &&
                                activity.previewView.getPreviewOverlay() != null) {

                            // Each status update checks the view and overlay again on its own, and
                            // skips any parcel left null, such as the SD card below API 21.
                            if (activity.previewView != null &&
                                    activity.previewView.getPreviewOverlay() != null &&
                                    pdfParcel != null) {
                                activity.previewView.setDestinationStatus(pdfParcel);
                            }
                            if (activity.previewView != null &&
                                    activity.previewView.getPreviewOverlay() != null &&
                                    emailParcel != null) {
                                activity.previewView.setDestinationStatus(emailParcel);
                            }
                            if (activity.previewView != null &&
                                    activity.previewView.getPreviewOverlay() != null &&
                                    smartphoneParcel != null) {
                                activity.previewView.setDestinationStatus(smartphoneParcel);
                            }
                            if (activity.previewView != null &&
                                    activity.previewView.getPreviewOverlay() != null &&
                                    sdCardParcel != null) {
                                activity.previewView.setDestinationStatus(sdCardParcel);
                            }
                            // Computer and Ubuntu statuses are pushed only when their availability
                            // bit is set. With destinationFlags = 2, only Ubuntu is shown.
                            if (activity.previewView != null &&
                                    activity.previewView.getPreviewOverlay() != null &&
                                    (destinationFlags & 1) > 0 &&
                                    computerParcel != null) {
                                activity.previewView.setDestinationStatus(computerParcel);
                            }
                            if (activity.previewView != null &&
                                    activity.previewView.getPreviewOverlay() != null &&
                                    (destinationFlags & 2) > 0 &&
                                    ubuntuParcel != null) {
                                activity.previewView.setDestinationStatus(ubuntuParcel);
                            }

                            if (activity.previewView != null &&
                                    activity.previewView.getPreviewOverlay() != null) {
                                // Applies the page state captured in the background, after all the
                                // destination statuses.
                                activity.previewView.setPageState(pageState);
                            }

                            // Drops the parcel references once applied. The loop stops here
                            // because nothing reposts on this path.
                            pdfParcel = null;
                            emailParcel = null;
                            smartphoneParcel = null;
                            sdCardParcel = null;
                            computerParcel = null;
                            ubuntuParcel = null;
                        } else {
                            handler.postDelayed(this, MainActivity.uiRetryDelay);
                        }
                    }
                }, MainActivity.uiRetryDelay);
            } else if (errorMessage != null) {
                activity.showErrorMessage(errorMessage);
            }
        }
        catch (Exception e) {
            // Covers failures in the reset and posting code itself. Exceptions raised later inside
            // the posted Runnable are not caught here.
            activity.showErrorMessage(e.getMessage());
        }
    }
}
