package com.brivetia.skanapp;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

/**
 * Asynchronous task that toggles a destination on and off.
 */
@SuppressWarnings("unused")
public class DestinationToggleTask extends AsyncTask<Void, Integer, Boolean> {
	/**
	 * Tag.
	 */
	private final static String TAG = "onToggleDestinationAsync";
	/**
	 * Status codes.
	 */
	private final int statusCodeOne = 1;
	private final int statusCodeTwo = 2;
	private final int statusCodeThree = 3;
	private final int statusCodeFour = 4;
	private final int statusCodeFive = 5;
	private final int statusCodeSix = 6;
	private final int statusCodeSeven = 7;
	private final int statusCodeEight = 8;
	/**
	 * Cloud parcel.
	 */
	private CloudParcel parcel;
	/**
	 * PDF parcel, loaded when the SD card destination is not configured.
	 */
	private CloudParcel pdfParcel;
	/**
	 * Progress bar.
	 */
	private ProgressBar progressBar = null;
	/**
	 * Wi-Fi network of the Computer destination.
	 */
	private String networkName;
	/**
	 * Computer name of the Computer destination.
	 */
	private String computerName;
	/**
	 * Label.
	 */
	private String label;
	/**
	 * Error message.
	 */
	private String errorMessage = null;
	/**
	 * Reference to the activity.
	 */
	private MainActivity activity = null;
	/**
	 * Destination type.
	 */
	private DestinationType destinationType;
	/**
	 * Result code.
	 */
	private int resultCode = 0;
	/**
	 * Flag that is set from the doInBackground() method and passed to the
	 * preview by applyResult() (used by the Computer destination).
	 */
	private boolean hostConnected = false;
	/**
	 * Number of computers available (used by the Computer destination).
	 */
	private int computerCount = 0;
	/**
	 * New enabled state.
	 */
	private boolean newEnabled = false;

	/**
	 * Toggles the enabled state of the destination and saves it. Returns the
	 * new enabled state, or FALSE if the destination still needs settings.
	 */
	@Override
	protected Boolean doInBackground(Void... param) {
		// Set on every path that reaches the final return. Early returns report FALSE when
		// settings are still needed and TRUE when no parcel exists.
		Boolean enabledResult;

		try {
			// Kept in a field because applyResult() passes it to the settings screens after the
			// background work ends.
			parcel = MainActivity.getSettingsPerm_OT(destinationType);

			if (parcel != null) {
				// parseBoolean gives false for anything but a case-insensitive "true", so a
				// missing or odd Enabled value counts as disabled and the toggle tries to enable
				// it.
				boolean enabled = Boolean.parseBoolean(parcel
						.getField(FieldType.Enabled));

				// Check to see if the SD card folder is configured.
				if (destinationType == DestinationType.SDCard && !enabled) {
					// Check if the SD card is selected.
					String path = parcel.getField(FieldType.Folder);
					String uriPath = parcel.getField(FieldType.Account);

					// The SD card counts as unconfigured when its stored URI is empty or decodes
					// to just ":". The checks run only when enabling, so disabling is never
					// blocked.
					if ((uriPath.isEmpty())
							|| (Uri.decode(uriPath)
									.equalsIgnoreCase(":"))) {
						// resultCode picks the follow-up action in applyResult(). It stays 0 when
						// the toggle went through, and 0 matches no case.
						resultCode = statusCodeOne;

						// Load the PDF cloud parcel.
						pdfParcel = MainActivity.getSettingsPerm_OT(DestinationType.PDF);

						// Return FALSE because the settings were not saved.
						return false;
					}
				}

				// Make sure an email account has been selected.
				if (destinationType == DestinationType.Email && !enabled) {
					// Enabled is set for the account prompt, which saves it; until then it stays
					// off, as the task's FALSE shows it.
					if (!activity.isEmailAccountSet(parcel)) {
						parcel.setField(FieldType.Enabled, "true");

						resultCode = statusCodeTwo;

						return false;
					}
				}

				// If the destination is a Computer then make sure the account
				// and folder is set.
				if (destinationType == DestinationType.Computer) {
					// Check if the settings are being enabled.
					if (!enabled) {
						// Store the account and folder values; we need to check
						// if they're set.
						String combined = parcel.getField(FieldType.Account);
						String folder = parcel.getField(FieldType.Folder);

						// The Account field holds the Wi-Fi network in segment 0 and the computer
						// name in segment 1.
						networkName = MainActivity.decodeFolderTree(combined, 0);
						computerName = MainActivity.decodeFolderTree(combined, 1);

						// Check whether the computer is connected on that network.
						hostConnected = activity.mCloudTransferService.isHostConnected(
								networkName, computerName);

						// Check if they are set.
						if (networkName == null || networkName.isEmpty()
								|| computerName == null || computerName.isEmpty()) {
							// A missing network or computer is reported before a missing folder.
							// hostConnected is already set for the preview overlay in both
							// cases.
							resultCode = statusCodeThree;
							return false;
						} else if (folder.isEmpty()) {
							resultCode = statusCodeFour;
							return false;
						}
					}

					// Compute the number of computers available.
					computerCount = activity.mCloudTransferService.getActiveConnectionCount();
				}

				// If the destination is an Ubuntu computer then make sure the
				// account and folder is set.
				if (destinationType == DestinationType.Ubuntu && !enabled) {
					String computer = parcel.getField(FieldType.Account);
					String folder = parcel.getField(FieldType.Folder);

					// An empty computer leads either to the Ubuntu login (code 6), when neither
					// the Wifi nor the GUID setting exists, or to a background settings run (code
					// 8), when one of them does.
					if (computer.isEmpty()) {
						// Check whether Wifi or GUID settings for Ubuntu exist.
						String wifi = activity.getSetting("WifiUbuntuDictionary");
						String guid = activity
								.getSetting("UbuntuGuidValue:");

						if (wifi.isEmpty() && guid.isEmpty()) {
							resultCode = statusCodeSix;
						} else {
							resultCode = statusCodeEight;
						}

						return false;
					} else if (folder.isEmpty()) {
						resultCode = statusCodeSeven;
						return false;
					}
				}

				// Toggle the enabled state and save the parcel.
				newEnabled = !enabled;

				// Reached only after every check passes, so a blocked enable leaves the stored
				// state as it was, except in the Email case above.
				parcel.setField(FieldType.Enabled,
						String.valueOf((newEnabled) ? "true" : "false"));
				activity.saveSettingsPerm_OT(parcel);

				// Return the state of the destination toggle.
				enabledResult = newEnabled;
			} else {
				// No parcel found; return TRUE.
				return true;
			}
		} catch (Exception e) {
			// Any failure reports FALSE. The message is shown last in applyResult(), after the
			// views are updated.
			errorMessage = e.getMessage();
			enabledResult = false;
		}

		return enabledResult;
	}

	// Connect the AsyncTask to the UI thread.
	@Override
	protected void onProgressUpdate(Integer... progress) {
		if (this.progressBar != null) {
			progressBar.setProgress(progress[0]);
		}
	}

	// Show the progress bar before the task runs.

	@Override
	protected void onPreExecute() {
		if (this.progressBar != null) {
			progressBar.setIndeterminate(true);
			progressBar.setVisibility(ProgressBar.VISIBLE);
		}
	}

	// Connect the AsyncTask to the UI thread.

	@Override
	protected void onPostExecute(Boolean result) {
		// Runs on the UI thread, where applyResult() may touch views and the activity.
		applyResult(result);
	}

	/**
	 * Constructor.
	 */
	public DestinationToggleTask(DestinationType destinationType,
			ProgressBar progressBar, MainActivity activity) {
		this.destinationType = destinationType;
		this.progressBar = progressBar;
		this.activity = activity;
	}

	/**
	 * Apply the result in the main user interface.
	 */
	protected void applyResult(Boolean enabled) {
		// Hide the progress bar when the operation is complete.
		if (progressBar != null) {
			progressBar.setProgress(0);
			progressBar.setVisibility(View.GONE);
		}

		// Check the result code and deliver a message to the user if necessary
		// stating what happened.
		switch (resultCode) {
		case statusCodeOne:
			// The user has selected an SD card destination but SD card has not
			// been configured.
			activity.doDestinationFoldersSAF_MT(DestinationType.SDCard,
					parcel, pdfParcel, true, true);
			break;
		case statusCodeTwo:
			// The user has enabled Email but without an account selected.
			activity.doDestinationEmails_MT(DestinationType.Email, parcel, pdfParcel);
			break;
		case statusCodeThree:
			// The user has selected a Computer destination but the
			// account settings have not been set.
			new SettingsTask(DestinationType.Computer, false, progressBar, activity).execute();
			break;
		case statusCodeFour:
			// No folder has been selected.
			activity.showMessage(String.format("%s %s",
					MainActivity.getString("no_folder_selected_computer"),
					computerName));
			break;
		case statusCodeFive:
			// Show the computer settings.
			new SettingsTask(DestinationType.Computer, false, progressBar, activity).execute();
			break;
		case statusCodeSix:
			// Account was not selected for an Ubuntu destination. Prompt user to log-in.
			new SettingsTask(DestinationType.Ubuntu, false, progressBar, activity).execute();
			break;
		case statusCodeSeven:
			// No folder has been selected for Ubuntu.
			activity.showMessage(MainActivity.getString(
					"destination_settings_ubuntu_store_h"));
			break;
		case statusCodeEight:
			// Account was not selected for an Ubuntu destination but Wifi or
			// GUID settings for Ubuntu exist. Run the settings task.
			ProgressBar progress = activity.findViewById(R.id.progressBar);

			SettingsTask settingsAsync = new SettingsTask(DestinationType.Ubuntu,
					false, progress, activity);

			settingsAsync.execute();
			break;
		}

		// For the Computer destination, update the preview overlay once it is
		// available.
		switch (destinationType) {
		case Computer:
			// The Handler is created on the UI thread, so the retries run there as well. The
			// runnable reposts itself every retryDelayMs until the preview overlay exists, with no
			// limit on attempts.
			final Handler handler = new Handler();

			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Update the preview overlay.
					if (activity.mPreview != null
							&& activity.mPreview.getPreviewOverlay() != null) {
						activity.mPreview.onHostConnectionChanged(hostConnected,
								computerCount);
					} else {
						handler.postDelayed(this, MainActivity.DELAY_SOUND_MSEC);
					}
				}
			}, MainActivity.DELAY_SOUND_MSEC);
			break;
		}

		// Called for every outcome, including blocked enables that return FALSE.
		activity.onDestinationToggled(destinationType,
				enabled.booleanValue());

		// Update the destination indicator in the dialog.
		if (activity.destinationsDialog != null) {
			View element = null;

			switch (destinationType) {
			case Smartphone:
				element = activity.destinationsDialog.findViewById(MainActivity.smartphoneIndicatorId);
				break;
			case SDCard:
				element = activity.destinationsDialog.findViewById(MainActivity.sdCardIndicatorId);
				break;
			case Computer:
				element = activity.destinationsDialog.findViewById(MainActivity.computerIndicatorId);
				break;
			case Email:
				element = activity.destinationsDialog.findViewById(MainActivity.emailIndicatorId);
				break;
			case Ubuntu:
				element = activity.destinationsDialog.findViewById(MainActivity.ubuntuIndicatorId);
				break;
			}

			if (element != null) {
				// Uses newEnabled, not the task result. newEnabled stays false on every early
				// return, so the indicator is hidden then.
				element.setVisibility((newEnabled) ? View.VISIBLE
						: View.GONE);
			}
		}

		// Shown last, so it appears after any settings screen opened above.
		if (errorMessage != null) {
			activity.showMessage(errorMessage);
		}
	}
}
