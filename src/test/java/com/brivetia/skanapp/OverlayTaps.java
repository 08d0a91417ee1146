/*
 * Drives PreviewOverlay the way a finger would. cameraUp fires the fake surface holder's
 * surfaceCreated callbacks, which the overlay needs before its buttons appear. tap draws the
 * overlay once to lay out its buttons, reads the named Rect field by reflection and checks that it
 * is non-empty and on screen. It then sends a down event, advances main-looper time by the hold
 * and sends an up event at the Rect's centre.
 */
package com.brivetia.skanapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Taps on the camera screen's overlay as a finger gives them: the camera's surface comes up (the
 * overlay draws its buttons only while the camera runs), the overlay is drawn into a bitmap, which
 * lays out the buttons, and ACTION_DOWN / ACTION_UP land on the middle of the named button.
 */
final class OverlayTaps
{
    static MainActivity cameraUp(MainActivity activity)
    {
        // The preview's first child is taken to be the camera's SurfaceView; any other view there
        // throws ClassCastException.
        SurfaceView surface = (SurfaceView) activity.mPreview.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Every registered callback is told the surface exists, as when a real surface is created.
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
        return activity;
    }

    /** Taps the button, or holds it for holdMs (the overlay's long press). */
    static void tap(MainActivity activity, String button, long holdMs) throws Exception
    {
        tap(activity.mPreview.getPreviewOverlay(), button, holdMs);
    }

    static void tap(PreviewOverlay overlay, String button, long holdMs) throws Exception
    {
        overlay.draw(new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888)));
        Field f = PreviewOverlay.class.getDeclaredField(button);
        f.setAccessible(true);
        Rect r = (Rect) f.get(overlay);
        // An empty Rect means the button is not laid out in the overlay's current state, for
        // example destination icons that have not been shown.
        org.junit.Assert.assertFalse(button, r.isEmpty());
        org.junit.Assert.assertTrue(button + " is off the screen", r.centerX() < overlay.getWidth() && r.centerY() < overlay.getHeight());
        long t = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        // Advancing the main looper's clock by holdMs runs timers posted on the down event, such
        // as a long press. With 0, only messages already due run.
        ShadowLooper.idleMainLooper(holdMs, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The up event is stamped holdMs + 50 ms after the down event, matching the time that has
        // been simulated.
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs + 50, MotionEvent.ACTION_UP, r.centerX(), r.centerY(), 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
