/*
 * Turns headset plug broadcasts and media-button key events into button commands (ButtonA, ButtonB
 * or ButtonC), which go to a listener or out as an intent. Headset state and the press tracker are
 * static, so every instance of the receiver and both entry points, onReceive and handleButtonCode,
 * share one plugged flag and one press count. The first key-down of a burst posts a Runnable that
 * runs after pressTimeoutMs. Presses that arrive before it runs only raise the count. When it
 * fires, the count picks the button, and the tracker is cleared so the next press starts a new
 * burst.
 */
package com.brivetia.skanapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.i.a.a;

public class MediaButtonReceiver extends BroadcastReceiver {
    public static final int SHORT_PRESS_MS = 200;
    public static final int LONG_PRESS_MS = 900;
    /**
     * Set on every plug broadcast and cleared again by handleButtonCode.
     */
    private static boolean headsetSeen = false;
    /**
     * Last plug state reported. onReceive handles media-button events only while this is true, and
     * it lets a single held press map to ButtonB.
     */
    private static boolean headsetPlugged = false;
    /**
     * Static, so presses counted in onReceive and in handleButtonCode fall into the same burst,
     * across all instances.
     */
    private static ScanCodeLog pressTracker = new ScanCodeLog();
    /**
     * Delay in milliseconds between the first press of a burst and the decision. It is public and
     * static, so a change applies to the next burst on every instance.
     */
    public static int pressTimeoutMs = 700;
    /**
     * Read only in handleButtonCode. There, with a headset plugged, it lets the tracker's
     * double-tap flag turn a single counted press into ButtonB.
     */
    public static boolean useDoubleTap = false;
    /**
     * When null, dispatchButton falls back to broadcastButton and scan-disabled notices are
     * dropped.
     */
    private MediaButtonListener listener = null;

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
            // The default of 4 matches neither case, so a plug intent without a state extra only
            // sets headsetSeen.
            int state = intent.getIntExtra("state", 4);
            headsetSeen = true;
            switch (state) {
                case 0: {
                    headsetPlugged = false;
                    if (listener != null) {
                        listener.onHeadsetStateChanged(headsetPlugged);
                    }
                    break;
                }
                // Plugging in sends the listener the same onHeadsetStateChanged call as the unplug
                // branch, through notifyHeadsetState.
                case 1: {
                    headsetPlugged = true;
                    notifyHeadsetState(context);
                }
                break;
            }
        } else {
            // Media-button events are ignored unless a headset is currently marked as plugged. A
            // volume-change action is matched only to be skipped.
            boolean handsFreeEnabled  = headsetPlugged;
            if (!handsFreeEnabled || !action.equals(Intent.ACTION_MEDIA_BUTTON)) {
                if (!handsFreeEnabled && action.equals("android.media.VOLUME_CHANGED_ACTION")) {
                    // Volume changes are not handled here.
                }
            } else { // Hands free mode && the media button is sent:
                KeyEvent e = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // An intent that carries no KeyEvent is dropped before anything is counted.
                if (e == null) {
                    return;
                }
                // Every key code is handled the same way below.
                int keyCode = e.getKeyCode();
                if (keyCode != KeyEvent.KEYCODE_HEADSETHOOK && keyCode != KeyEvent.KEYCODE_MEDIA_PLAY
                        && keyCode != KeyEvent.KEYCODE_VOICE_ASSIST) {
                    switch (keyCode) {
                        default:
                            break;
                    }
                }
                // Only key-down starts or extends a burst, so one physical press counts once and
                // its key-up is ignored.
                if (e.getAction() == KeyEvent.ACTION_DOWN) {
                    // While scanning is disabled the press is not counted, so it cannot start a
                    // burst.
                    if (AppSettings.scanDisabled) {
                        if (listener != null) {
                            listener.onScanDisabled();
                        }
                        return;
                    }
                    pressTracker.addKeyCode(e.getKeyCode());
                    //noinspection deprecation
                    final Handler handler = new Handler();
                    // The no-argument Handler posts to the calling thread's Looper, so the
                    // decision runs on the thread that delivered the broadcast.
                    Runnable delegate = new Runnable() {
                        @Override
                        public void run() {
                            // Scanning may be disabled during the wait. The collected presses are
                            // then discarded without any dispatch.
                            if (AppSettings.scanDisabled) {
                                pressTracker.clear();
                                return;
                            }
                            if (pressTracker.getPressCount() == 1) {
                                if (pressTracker.isPending()) {
                                    pressTracker.resetPending();
                                    dispatchButton(context, MediaButtonType.ButtonC, false);
                                } else {
                                    // For one press, the tracker's held flag gives ButtonB while a
                                    // headset is plugged; otherwise the press gives ButtonA.
                                    MediaButtonType button = (headsetPlugged && pressTracker.isHeld() ? MediaButtonType.ButtonB : MediaButtonType.ButtonA);
                                    dispatchButton(context, button, false);
                                }
                            } else if (pressTracker.getPressCount() == 2) {
                                dispatchButton(context, MediaButtonType.ButtonB, false);
                            } else if (pressTracker.getPressCount() >= 3) {
                                pressTracker.resetMultiPress();
                                dispatchButton(context, MediaButtonType.ButtonC, false);
                            }
                            pressTracker.clear();
                        }
                    };
                    // Only the first press of a burst posts the decision. For example, three
                    // presses within 700 ms post one Runnable, which then sees a count of 3 and
                    // sends ButtonC.
                    if (pressTracker.getPressCount() == 1) {
                        // Wait the long press timeout to decide if the key code was pressed only once
                        handler.postDelayed(delegate, pressTimeoutMs);
                    }
                }
            }
        }
    }

    /**
     * While the tracker stays locked, handleButtonCode drops every key code; this call unlocks it.
     */
    public void resetPresses() {
        pressTracker.unlock();
    }

    /**
     * Entry point for key codes passed in directly. Unlike onReceive, it needs no headset, sends
     * volume-down at once as ButtonC, and passes isLongPress through to every dispatch.
     */
    public void handleButtonCode(final Context context, int keyCode, boolean isLongPress){
        if (context == null) {
            return;
        }
        boolean handsFreeEnabled = headsetPlugged;
        if (headsetSeen) {
            headsetSeen = false;
        }

        if (AppSettings.scanDisabled) {
            if (listener != null) {
                listener.onScanDisabled();
            }
            return;
        }
        // A locked tracker drops every code, volume-down included, until resetPresses runs.
        if (pressTracker.isLocked()) return;

        // Volume-down skips the counting, so it never joins a burst and is sent at once.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            dispatchButton(context,MediaButtonType.ButtonC, isLongPress);
            return;
        }

        pressTracker.addKeyCode(keyCode);
        // noinspection deprecation
        final Handler handler = new Handler();
        Runnable delegate = new Runnable() {
            @Override
            public void run() {
                if (pressTracker.getPressCount() == 1) {
                    if (pressTracker.isPending()) {
                        pressTracker.resetPending();
                        dispatchButton(context,MediaButtonType.ButtonC, isLongPress);
                    } else {
                        if (headsetPlugged) {
                            // With useDoubleTap on, the tracker's double-tap flag picks ButtonB.
                            // With it off, or with no headset, a single non-pending press is
                            // always ButtonA.
                            if (MediaButtonReceiver.useDoubleTap) {
                                MediaButtonType button = (pressTracker.isDoubleTap()
                                        ? MediaButtonType.ButtonB : MediaButtonType.ButtonA);
                                dispatchButton(context, button, isLongPress);
                            } else {
                                dispatchButton(context,MediaButtonType.ButtonA, isLongPress);
                            }
                        } else {
                            dispatchButton(context,MediaButtonType.ButtonA, isLongPress);
                        }
                    }
                } else if (pressTracker.getPressCount() == 2) {
                    dispatchButton(context,MediaButtonType.ButtonB, isLongPress);
                } else if (pressTracker.getPressCount() >= 3) {
                    // Three or more presses reset the tracker's multi-press state before ButtonC
                    // is sent. The count itself is reset by clear afterwards.
                    pressTracker.resetMultiPress();
                    dispatchButton(context,MediaButtonType.ButtonC, isLongPress);
                }
                pressTracker.clear();
            }
        };

        // As in onReceive, only the first press of a burst posts the delayed decision.
        if (pressTracker.getPressCount() == 1) {
            // Wait the long press timeout to decide if the key code was pressed only once
            handler.postDelayed(delegate, pressTimeoutMs);
        }
    }

    private void notifyHeadsetState(Context context) {
        if (listener != null) {
            listener.onHeadsetStateChanged(headsetPlugged);
        }
    }

    /**
     * Checks scanDisabled again because it runs after the delay. The listener, when set, receives
     * both button and isLongPress. The broadcast path carries only the button.
     */
    private void dispatchButton(Context context, MediaButtonType button, boolean isLongPress) {
        if (AppSettings.scanDisabled) {
            // Disable Scan operations:
            if (listener != null) {
                listener.onScanDisabled();
            }
            return;
        }
        if (listener != null) {
            listener.onMediaButton(button, isLongPress);
        } else {
            broadcastButton(context, button);
        }
    }

    /**
     * Builds a "SkanApp.FILTER" intent with COMMAND 256 and the button's value as DATA, then
     * passes it to a.a(context).a.
     */
    private void broadcastButton(Context context, MediaButtonType button) {
        if (context == null) return;

        // Main notification
        Intent intent = new Intent("SkanApp.FILTER");
        intent.putExtra("COMMAND", 256);
        // Either short,long or double media button press:
        intent.putExtra("DATA", button.getValue());
        a.a(context).a(intent);
    }

    /**
     * Reads the static flag, so it reflects the last plug broadcast handled by any instance.
     */
    public boolean isHeadsetPlugged() {
        return headsetPlugged;
    }

    public void setListener(MediaButtonListener listener) {
        this.listener = listener;
    }
}
