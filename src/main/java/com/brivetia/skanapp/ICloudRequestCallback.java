package com.brivetia.skanapp;

import java.util.UUID;

/**
 * Callback interface for relay responses and relay connection status
 */
public interface ICloudRequestCallback {
	/**
	 * Delivers the PDF bytes for the request identified by requestGuid.
	 */
	public void onConvertToPDFReply(UUID requestGuid, byte[] pdf);
	public void onRelayDisconnected();
	public void onRelayConnected();
}
