/*
 * Receives transfer-side status as notifications. Push, PDF, queue, OCR and abandoned status each
 * arrive as an int glyph plus text, next to host connection, SMTP check, Wi-Fi, warning,
 * pending-count, preview and thread-done reports. Context, connection state and Google Drive
 * requests also pass through it.
 */
package com.brivetia.skanapp;

import android.content.Context;

public interface ICloudTransferCallback {
	public void broadcastPushMessageStatus(int glyphType, String contents);
	/**
	 * The connection arrives as a plain Object, so receivers must cast it themselves.
	 */
	public void broadcastHostConnectionChanged(boolean connected, String hostname, String userName,
			int port, Object connection);
	public void broadcastVerifySmtpConnection(boolean success, String serverDetails);
	public void broadcastWarning(String title, String contents);

	public void updatePendingCount(int pendingCount);
	public void broadcastPDFStatus(int glyphH, String contents);
	/**
	 * Per-destination overload of updatePendingCount(int), which carries no DestinationType.
	 */
	public void updatePendingCount(DestinationType to, int pendingCount);
	public void broadcastWifiNameAndLevel(String ssid, int signalStrength);
	public void broadcastQAssignStatus(int glyphh, String contents);
	public void broadcastOCRPendingStatus(boolean pending, String folderId);
	public void broadcastOCRStatus(int glyphh, String contents);
	public void broadcastAbandonedStatus(int glyphh, String contents);
	public void updateWorkStatusOn();
	public void invalidateClient();
	public void invalidateClientThumbnail(String fileName);

	public void onWorkFinished();
	public void finalDestroy();
	public boolean isConnected();
	public void onGDriveRequest(String operation);
	public Context getContext();
	public void onThreadDone(String threadName);
	public void onDestinationStatusChange(boolean status);
	public void onPreviewAvailable(String baseName, int lastNumber);
	public void onPreviewTotalChanged(int previewsTotal);
	public void setOnline(boolean online);
	public void setCounts(int pageCount, int fileCount);
}
