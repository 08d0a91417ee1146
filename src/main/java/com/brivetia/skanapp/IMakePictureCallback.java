/*
 * Receives capture-pipeline events: counter updates, pending deletion, preview availability or
 * absence, total changes, and a ready preview with its index, total, path and Bitmap.
 */
package com.brivetia.skanapp;

import android.graphics.Bitmap;

public interface IMakePictureCallback {
	public void onSubmitUpdateCounters(int result);
	public void onPendingDeleted();
	public void onPreviewAvailable(String baseName, int lastNumber);
	public void onPreviewUnavailable();
	public void onPreviewTotalChanged(int previewsTotalPlusPending);
	public void onPreviewReady(int index, int total, String absolutePath, Bitmap previewBitmap);
}
