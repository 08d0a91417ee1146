package com.brivetia.skanapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.brivetia.skanapp.network.G2GNetworkStatus;

/**
 * On each broadcast it receives, recomputes the network status and posts it to the handler.
 */
public class BroadcastManager extends BroadcastReceiver {
	
	private Handler _handlerNotify = null;	
	/**
	 * Static, so the static getNetworkStatus can record errors and all instances share the last
	 * one.
	 */
	private static String _lastError;
	
	// define handler for sending notifications
	public BroadcastManager(Handler handlerNotify) {
		this._handlerNotify = handlerNotify;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// A message is posted only when some usable network exists; with no network the handler
		// hears nothing.
		G2GNetworkStatus ns = getNetworkStatus(context);
		if (ns != null) {
			notifyStatusChanged(ns);
		}
		
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			// Handle screen off
		}
		else
		if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			// Handle screen on
		}
	}
	
	/**
	 * what is 1 when connected and 0 otherwise; obj carries the full status.
	 */
	private void notifyStatusChanged(G2GNetworkStatus status) {
		Message nm = _handlerNotify.obtainMessage();

		if (status.isConnected()) {
			nm.what = 0x1;
		} else {
			nm.what = 0x0;
		}
		nm.obj = status;
		_handlerNotify.sendMessage(nm);
	}

	public String getLastError() {
		return _lastError;
	}	
	
	/**
	 * WiFi is preferred over mobile. Mobile counts only with a known subtype, not roaming,
	 * connected or connecting, and with USE_MOBILE set. Returns null with no network, or on an
	 * exception after storing its message.
	 */
	public static G2GNetworkStatus getNetworkStatus(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(
				    Context.CONNECTIVITY_SERVICE
				);
			NetworkInfo[] netArr = cm.getAllNetworkInfo();
			NetworkInfo connWifi = null;
			NetworkInfo connMobile = null;
			
			for(int i = 0, cnt = netArr.length; i < cnt; i++) {
				
				NetworkInfo netInfo = netArr[i];
				if (netInfo != null) {
					int netType = netInfo.getType();
					int netSubtype = netInfo.getSubtype();
					
					switch(netType) {
						case ConnectivityManager.TYPE_MOBILE:
							
							// Unknown network subtype
							if (netSubtype == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
								break;
							}
							else
							// User is roaming
							if (netInfo.isRoaming()) {
								break;
							}							
							else							
		                	// Network is connected
				            if (netInfo.isConnectedOrConnecting()) {
				            	if (MainActivity.USE_MOBILE) {
				            		connMobile = netInfo;				
				            	}
				            }	                                        	
							break;
						case ConnectivityManager.TYPE_WIFI:
							// There could be more than 1 WiFi
							// If there is one, take this one
							if ((connWifi != null) && (connWifi.isConnectedOrConnecting())) {
								// We already have one
							}
							else {
								connWifi = netInfo;	
							}
							break;			
					}
				}
			}
			
			// If we have no WiFi
			if (connWifi == null) {
				// If we have mobile data
				if (connMobile == null) {
					// There is no connection
					return null;
				}
				else {
					// There is mobile data connection
					return new G2GNetworkStatus(
						connMobile.getExtraInfo(),
						connMobile.getType(),
						connMobile.getSubtype(),
						connMobile.isConnected());						
				}
			}
			else {
				// A disconnecting or disconnected WiFi entry falls through to the mobile check
				// below.
				if ((connWifi.getState() != NetworkInfo.State.DISCONNECTING) && (connWifi.getState() != NetworkInfo.State.DISCONNECTED)){
					// There is WiFi connection
					String name = "";
					// The extra info, with quotes removed, names the network. When it is empty and
					// WiFi is connected or connecting, the SSID is used instead.
					name = (connWifi.getExtraInfo() == null) ? "" : connWifi.getExtraInfo().replace("\"", "");
					// If the extra info is empty, use the SSID
					if (name.isEmpty()) {
						if ((name.isEmpty()) && (connWifi.isConnectedOrConnecting())) {
							WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
							WifiInfo wifiInfo = wifiManager.getConnectionInfo(); 
							// Remove the quotes around the SSID
							name = wifiInfo.getSSID().replace("\"","");
						}
					}
					
					G2GNetworkStatus status = new G2GNetworkStatus(
						name,
						connWifi.getType(),
						connWifi.getSubtype(),
						connWifi.isConnected());
					return status;
				}
				
				// If we have mobile data
				if (connMobile == null) {
					// There is no mobile nor WiFi connection
					return null;
				}
				else {
					// There is mobile (but no WiFi) connection
					return new G2GNetworkStatus(
						connMobile.getExtraInfo(),
						connMobile.getType(),
						connMobile.getSubtype(),
						connMobile.isConnected());						
				}
			}
		}
		catch (Exception ex) {
			_lastError = ex.getLocalizedMessage();
			return null;
		}
	}
}
