package com.brivetia.skanapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.brivetia.skanapp.network.G2GNetwork;

/**
 * Broadcast receiver for communicating with the currently connected network.
 */
public class NetworkChangeReceiver extends BroadcastReceiver {
	/**
	 * Handler that receives network change messages.
	 */
	private Handler handler;
	/**
	 * Last error message.
	 */
	private static String lastError;

	/**
	 * Constructor. Registers the handler that receives network changes.
	 */
	public NetworkChangeReceiver(Handler handler) {
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every broadcast, screen on and off included, re-reads the network. Nothing is sent when
		// no usable network is found.
		G2GNetwork network = getActiveNetwork(context);

		if (network != null) {
			notifyNetworkChanged(network);
		}

		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			// Screen off: nothing to do.
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			// Screen on: nothing to do.
		}
	}

	private void notifyNetworkChanged(G2GNetwork network) {
		// Create a message and send it to the handler.
		Message msg = handler.obtainMessage();
		// what is 1 for a connected network and 0 otherwise. obj carries the G2GNetwork itself.
		msg.what = network.isConnected() ? 1 : 0;
		msg.obj = network;
		handler.sendMessage(msg);
	}

	public String getLastError() {
		return lastError;
	}

	/**
	 * Returns the current network information.
	 */
	public static G2GNetwork getActiveNetwork(Context context) {
		try {
			// Get the connectivity manager.
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			// Find all network interfaces.
			NetworkInfo[] netInfo = cm.getAllNetworkInfo();

			// The Wifi and mobile networks found.
			NetworkInfo wifi = null;
			NetworkInfo mobile = null;

			// Wifi is preferred over mobile. Mobile counts only with a known subtype, not roaming,
			// connecting or connected, and with mobile data allowed.
			for (NetworkInfo ni : netInfo) {
				if (ni == null) {
					continue;
				}

				int type = ni.getType();
				int subType = ni.getSubtype();

				switch (type) {
				case ConnectivityManager.TYPE_MOBILE:
					if (subType != TelephonyManager.NETWORK_TYPE_UNKNOWN
							&& !ni.isRoaming() && ni.isConnectedOrConnecting()
							&& MainActivity.mobileDataAllowed) {
						mobile = ni;
					}
					break;
				case ConnectivityManager.TYPE_WIFI:
					// If wifi not found or is not connecting or connected then
					// replace the stored value.
					if ((wifi == null)
							|| (wifi.isConnectedOrConnecting() == false)) {
						// A later Wifi entry replaces the stored one only while the stored one is
						// neither connecting nor connected, so the first active Wifi entry wins.
						wifi = ni;
					}
					break;
				}
			}

			if (wifi != null) {
				// Detect if the Wifi network has been turned off or is in the
				// process of being turned off.
				if (wifi.getState() == NetworkInfo.State.DISCONNECTING
						|| wifi.getState() == NetworkInfo.State.DISCONNECTED) {
					// When Wifi is going down or is down, a connected mobile network is used
					// instead. Without one the result is null.
					if (mobile != null && mobile.isConnected()) {
						return new G2GNetwork(mobile.getExtraInfo(),
								mobile.getType(), mobile.getSubtype(),
								mobile.isConnected());
					} else {
						return null;
					}
				} else {
					// Quotes are stripped from the name. A null extra info becomes an empty name.
					String name = (wifi.getExtraInfo() == null) ? "" : wifi
							.getExtraInfo().replace("\"", "");

					// If the SSID is unknown, read it from the Wifi connection
					// info.
					if (name.isEmpty() && wifi.isConnectedOrConnecting()) {
						WifiManager manager = (WifiManager) context
								.getSystemService(Context.WIFI_SERVICE);
						WifiInfo info = manager.getConnectionInfo();

						// The SSID is taken from WifiManager only once the supplicant state is
						// COMPLETED. Otherwise the name stays empty.
						if (info.getSupplicantState() == SupplicantState.COMPLETED) {
							name = info.getSSID().replace("\"", "");
						}
					}

					return new G2GNetwork(name, wifi.getType(),
							wifi.getSubtype(), wifi.isConnected());
				}
			} else if (mobile != null) {
				return new G2GNetwork(mobile.getExtraInfo(), mobile.getType(),
						mobile.getSubtype(), mobile.isConnected());
			} else {
				return null;
			}
		} catch (Exception e) {
			// Errors go to a static field shared by all instances. The caller sees only null.
			lastError = e.getLocalizedMessage();
			return null;
		}
	}
}
