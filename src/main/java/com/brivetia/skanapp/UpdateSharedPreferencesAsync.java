/*
 * Writes one shared preference of the chosen type on a background thread, then refreshes device
 * and destination panels on the UI thread. Only the value field that matches prefType is used. For
 * string values, the device key and the device-ID-list key get extra handling before the write.
 * When either case changes device data, settingChanged tells onPostExecute to redraw the device
 * panel.
 */
package com.brivetia.skanapp;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

public class UpdateSharedPreferencesAsync extends AsyncTask<Void, Integer, Boolean> {
	/**
	 * boolValue is boxed and must be non-null when prefType is BOOL, or unboxing throws and the
	 * task returns false.
	 */
	public UpdateSharedPreferencesAsync(
			SharedPrefType prefType,
			String prefKey,
			String prefValue,
			Boolean boolValue,
			int intValue,
			float floatValue,
			ProgressBar progressBar, 
			DestinationType destination,
			MainActivity activity) {
		this.prefType = prefType;
		this.prefKey = prefKey;
		this.prefValue = prefValue;
		this.boolValue = boolValue;
		this.intValue = intValue;
		this.floatValue = floatValue;
		this.progressBar = progressBar;
		this.destination = destination;
		this.activity = activity;
	}
	
	private static final String TAG = "UpdateSharedPreferences";
	
	private String prefKey;
	private String prefValue;
	private Boolean boolValue;
	private int intValue;
	private float floatValue;
	
	private SharedPrefType prefType;
	private ProgressBar progressBar = null;
	private String errorMessage = null;
	private MainActivity activity = null;
	private boolean settingChanged = false;
	/**
	 * None, the default, makes onPostExecute select no destination.
	 */
	private DestinationType destination = DestinationType.None;
	
	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			switch (this.prefType) {
				case STRING:
					SharedPreferences sp = this.activity.getSharedPrefs();
					SharedPreferences.Editor editor = sp.edit();
					
					// Only a device value with at least two ";"-separated parts is checked. The
					// value is still written under the key further down in every case.
					if (MainActivity.getDevicePrefKey().equalsIgnoreCase(this.prefKey)) {
						String[] devElements = prefValue.split(";");
						if (devElements != null && devElements.length > 1) {
							// test if changed at all
							
							String devID = MainActivity.extractDeviceId(prefValue);
							String prefIDs = sp.getString(MainActivity.getDeviceIdsPrefKey(), "");
							boolean bContained = false;
							
							if (prefIDs != null) {
								if (!prefIDs.isEmpty()) {
									String	items[] = prefIDs.split(",");
									if (items != null && items.length > 0) {
										for (int i = 0; i < items.length; i++) {
											if (items[i].equalsIgnoreCase(devID)) {
												bContained = true;
												break;
											}
										}
									}									
								}
							}
		
							boolean bCompatible = MainActivity.isKnownDevice(prefValue);
							
							if (!bCompatible) {
								bCompatible = MainActivity.isSupportedDevice(prefValue);
							}
							
							// A device is added only when its ID is not yet listed and it is
							// neither known nor supported.
							if (!bContained && !bCompatible) {
								activity.addDevice(prefValue);
								this.settingChanged = true;
							}
						}
					} else if (prefKey.equalsIgnoreCase(MainActivity.getDeviceIdsPrefKey())) {
						String values = sp.getString(MainActivity.getDeviceIdsPrefKey(), "");
						// An empty list becomes "value,". With stored "A,B,", adding "C" gives
						// "A,B,C,", while adding "b" matches B and leaves the list unchanged.
						if (values.isEmpty()) {
							values = String.format("%s%s", this.prefValue, ",");
						} else {
							boolean bContained = false;
							String	items[] = values.split(",");
							if (items != null && items.length > 0) {
								for (int i = 0; i < items.length; i++) {
									if (items[i].equalsIgnoreCase(this.prefValue)) {
										bContained = true;
										break;
									}
								}
							}
							if (!bContained) {
								values = values + String.format("%s%s", this.prefValue, ",");
							}
						}
						
						// clear the current device if it refers to this ID
						String devID = sp.getString(MainActivity.getDevicePrefKey(), "");
						// A current device string starting with "ID:" plus this value plus ";" is
						// cleared. It is written through the same editor, so the commit below
						// saves it together with the list.
						if (devID.startsWith(String.format("%s%s%s", 
								"ID:", 
								this.prefValue, 
								";"))) {
							editor.putString(MainActivity.getDevicePrefKey(), "");
						}
						
						// prefValue is swapped for the whole list, so the shared write below
						// stores the full list and not just the single ID.
						this.prefValue = values;
						this.activity.onDeviceIdsChanged();
						this.settingChanged = true;
					}
					
					// A null prefType makes the switch throw, which the catch turns into a false
					// result.
					editor.putString(this.prefKey, this.prefValue);
					editor.commit();
					
					break;
				case BOOL:
					editor = this.activity.getSharedPrefs().edit();
					editor.putBoolean(this.prefKey, this.boolValue);
					editor.commit();

					break;
				case INT:
					editor = this.activity.getSharedPrefs().edit();
					editor.putInt(this.prefKey, this.intValue);
					editor.commit();

					break;
				case FLOAT:
					editor = this.activity.getSharedPrefs().edit();
					editor.putFloat(this.prefKey, this.floatValue);
					editor.commit();

					break;
			}
			return true;
		} catch(Exception ex) {
			errorMessage = ex.getMessage();
		}
		return false;
	}

	@Override
	protected void onProgressUpdate(Integer... progressValue) {
		if (this.progressBar != null) {
			this.progressBar.setProgress(progressValue[0]);
		}
	}
	
	@Override
	protected void onPreExecute() {
		if (this.progressBar != null) {
			this.progressBar.setIndeterminate(true);
			this.progressBar.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		
		if (this.progressBar != null) {
			this.progressBar.setProgress(0);
			this.progressBar.setVisibility(View.GONE);
		}
		
		// The device panel is redrawn only when a device was added or the ID list changed.
		if (result) {
			if (this.settingChanged && this.activity.devicePanel != null) {					
				this.activity.devicePanel.invalidateViews();
			}
			if (this.activity.destinationPanel != null) {
				// Only the four concrete destinations are selected. None and any other value do
				// nothing.
				switch (this.destination) {
					case Smartphone:
					case SDCard:
					case Email:
					case Computer:
						this.activity.selectDestination(this.destination,
								false,
								false);
						break;
					default:
						break;
				}
			}
		} else {
			if (errorMessage != null) {
				activity
		        .showMessage(errorMessage);
			}
		}
	}
	
}
