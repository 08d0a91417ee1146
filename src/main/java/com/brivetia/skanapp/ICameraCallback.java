/*
 * Declares what a camera screen needs from its host. It has boolean queries for orientation, disk
 * space, OCR readiness, busy state and whether the camera is ready or opening, plus a getter for
 * the MainActivity. Void notifications cover capture, focus, microphone, AR toggles, rotation,
 * submit, page selection and warning actions. The interface fixes no call order or threading;
 * implementers decide both.
 */
package com.brivetia.skanapp;

import android.graphics.Rect;
import android.graphics.RectF;

public interface ICameraCallback {

    public MainActivity getMainActivity();
    public boolean isLandscape();

    public void setFocus(float x, float y, float focusSize);
    public void setContinuousOrAutoFocus(boolean isContinuous);

    public boolean isLowDiskSpace4Action();
    public boolean isOCRReadyIfNeeded_OT();

    // On Capture
    public void onCapture(Rect crop, PageModeType pageModePortraitLandscape, RectF previewRect, RectF crop2, int degrees, int pageNumber, boolean forceGrayTest, boolean doCropBehaviour, float[] grayCurves, boolean isLastPage, boolean doOCR, boolean showPreviewFlag);
    public void turnMicOnOff(boolean on);
    public void onReturn();
    public void showPreviewThumbnail();
    public void onRotate();
    public void onSubmitPendingOrArmRequest();
    public void onReplayMicRecordingOrArmRequest();
    public void onLowDiskSpaceAction(boolean press, double spaceNeeded, double subLowDiskSpace);
    public void onSubmitOCRNotReady();

    /**
     * All three AR toggles pass a Rect with the on/off flag; the microphone variant also takes
     * recordStart.
     */
    public void turnARCaptureOnOff(Rect crop2, boolean on);
    public void turnARSubmitOnOff(Rect crop2, boolean on);
    public void turnARMicOnOff(Rect crop2, boolean on, boolean recordStart);
    public boolean onSubmit2Close(boolean fullSubmit);
    public void onWarningClicked(int i);
    public void onSettingsPerm();
    public boolean onGetMicRecordPermissionRequest();
    public void onARModeChanged(boolean on);
    public boolean audioPresentDestinationUnknown();

    public boolean canSubmit_OT();
    public void showMessageTop(String s, int submitCount);
    public boolean isBusy();
    /**
     * Overload of isBusy() that takes an int named waitMsec; both forms answer with a boolean.
     */
    public boolean isBusy(int waitMsec);
    public void setStopped(boolean stopped);
    public void captureAt(boolean manualButton, double width, double height);
    public void onSubmitBlocked();
    public void onPageSelected(int pageIndex);
    public void notifyCamera();
    public boolean isReady();
    public boolean isOpening();
    public void capture(boolean continuous);
}
