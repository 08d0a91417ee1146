/*
 * Holds the camera screen's state in static fields only, so every part of the app reads and writes
 * one shared copy and no instance is ever needed. The public fields are written directly. The
 * private ones go through plain getters and setters that store whatever they are given, with no
 * range checks and no notification.
 */
package com.brivetia.skanapp;

/**
 * The state of the camera screen shared by the preview and its overlay: the colour mode and
 * enhance fraction of the page shown, the AR button alphas and margin, the screen orientation and
 * the capture counters.
 */
public class ScanState {
    public static int orientation = 1;
    public static int overlayAlpha = 255;
    public static int captureButtonAlpha = 255;
    public static int micButtonAlpha = 255;
    public static int captureCount = 0;
    public static int micCount = 0;
    public static int submitCount = 0;
    public static boolean useDoubleTap = false;
    private static ColorModeType previewColorMode = ColorModeType.Color;
    /**
     * Starts at 0.5; setEnhanceFraction stores any float, including values outside 0..1.
     */
    private static float enhanceFraction = 0.5f;
    private static boolean processing = false;
    private static boolean active = false;
    private static boolean ready = false;
    private static boolean doHidePreview = false;
    private static boolean focusing = false;
    /**
     * This class has no setter for it, so getARMargin always returns 8.
     */
    private static int arMargin = 8;

    public static ColorModeType getPreviewColorMode() { return previewColorMode; }
    public static void setPreviewColorMode(ColorModeType mode) { previewColorMode = mode; }
    public static float getEnhanceFraction() { return enhanceFraction; }
    public static void setEnhanceFraction(float fraction) { enhanceFraction = fraction; }
    public static boolean isProcessing() { return processing; }
    public static void setProcessing(boolean on) { processing = on; }
    public static boolean isActive() { return active; }
    public static void setActive(boolean on) { active = on; }
    public static boolean isReady() { return ready; }
    public static void setReady(boolean on) { ready = on; }
    public static boolean isDoHidePreview() { return doHidePreview; }
    public static void setDoHidePreview(boolean on) { doHidePreview = on; }
    public static boolean isFocusing() { return focusing; }
    public static void setFocusing(boolean on) { focusing = on; }
    public static int getARMargin() { return arMargin; }
}
