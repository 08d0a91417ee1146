/*
 * Turns headset plug broadcasts, headset media buttons and volume key presses into three logical
 * buttons. Presses are counted in a static Clicks object, and the first press posts a runnable
 * that runs DOUBLE_CLICK_TIME milliseconds later and maps the count to a button. One press gives
 * ButtonA, or ButtonB in the voice-assist and pedal cases, or ButtonC while recording; two presses
 * give ButtonB; three or more start recording and give ButtonC. onButtonPressed passes the button
 * to the IMediaButtonCallback if one is set, and otherwise sends a local broadcast. While
 * Preview.lowDiskSpace is set, presses report onError instead.
 */
package com.brivetia.skanapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class RemoteControlReceiver extends BroadcastReceiver {

    /**
     * Static, so the plug state survives between receiver instances created for separate
     * broadcasts.
     */
    private static boolean mIsPlugged = false;
    private static boolean mIsPluggedChanging = false;
    private IMediaButtonCallback mCallback = null;
    /**
     * Shared click counter: onReceive and onVolumeChanged both feed it, so a media button and a
     * volume key pressed within one window add to the same count.
     */
    private static Clicks mClicks = new Clicks();

    public static final int DOUBLE_CLICK_MIN = 200;
    public static final int DOUBLE_CLICK_MAX = 900;
    /**
     * Delay in milliseconds between the first press and the decision on how many presses occurred.
     */
    public static int DOUBLE_CLICK_TIME = 700;
    public static boolean mIsPedal = false;

    @Override
    public void onReceive(final Context context, Intent intent) {
        String intentAction = intent.getAction();

        if (intentAction.equals(android.content.Intent.ACTION_HEADSET_PLUG)) {
            // 0 means unplugged and 1 means plugged; the default 4, or any other value, only sets
            // the changing flag.
            int state = intent.getIntExtra("state", 4);
            mIsPluggedChanging = true;
            if (state == 0) {
                mIsPlugged = false;
                if (mCallback != null)
                    mCallback.onPluggedChanged(mIsPlugged);
            } else if (state == 1) {
                mIsPlugged = true;
                onPluggedChanged(context);
            }
        } else {
            mIsPlugged = mIsPlugged;
            // Media button events are handled only while a headset has been reported as plugged
            // in.
            if (mIsPlugged && (intentAction.equals(Intent.ACTION_MEDIA_BUTTON))) {
                KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                if (event == null) {
                    return;
                }

                int keycode = event.getKeyCode();
                if (keycode != KeyEvent.KEYCODE_HEADSETHOOK && keycode != KeyEvent.KEYCODE_MEDIA_PLAY && keycode != KeyEvent.KEYCODE_VOICE_ASSIST) {
                    switch (keycode) {
                        default:
                            //do nothing
                            break;
                    }
                }

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (Preview.lowDiskSpace) {
                        if (mCallback != null)
                            mCallback.onError();
                        return;
                    }

                    // Presses are counted on key down, and the key code is passed along;
                    // isVoiceAssistOnly later uses it to choose between ButtonA and ButtonB.
                    mClicks.onClick(event.getKeyCode());
                    // new Handler() is bound to the calling thread's Looper, so the delayed
                    // decision runs on that thread.
                    Handler handler = new Handler();
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            // Disk space is checked again when the window closes; if it is low,
                            // the count is discarded instead of reported.
                            if (Preview.lowDiskSpace) {
                                mClicks.reset();
                                return;
                            }
                            if (mClicks.getClicks() == 1) { // single click
                                // A single press during recording stops it with ButtonC, whatever
                                // key was used.
                                if (mClicks.isRecording()) {
                                    mClicks.stopRecording();
                                    RemoteControlReceiver.this.onButtonPressed(context, MediaButtonType.ButtonC, false);
                                } else {
                                    MediaButtonType type =
                                            (mIsPlugged && mClicks.isVoiceAssistOnly())?
                                            MediaButtonType.ButtonB: MediaButtonType.ButtonA;

                                    RemoteControlReceiver.this.onButtonPressed(context, type, false);
                                }
                            } else if (mClicks.getClicks() == 2) { // double click
                                RemoteControlReceiver.this.onButtonPressed(context, MediaButtonType.ButtonB, false);
                            } else if (mClicks.getClicks() >= 3) { // triple click
                                mClicks.startRecording();
                                RemoteControlReceiver.this.onButtonPressed(context, MediaButtonType.ButtonC, false);
                            }
                            mClicks.reset();
                        }
                    };

                    // Only the first press of a burst schedules the decision; later presses inside
                    // the window just raise the count the runnable will read. For example, presses
                    // at 0 ms and 300 ms with a 700 ms window are evaluated together at 700 ms as
                    // a double click.
                    if (mClicks.getClicks() == 1)
                        handler.postDelayed(r, DOUBLE_CLICK_TIME);
                }
                // Key up is forwarded to Clicks; onVolumeChanged ignores volume changes while
                // isKeyDown reports true.
                if (event.getAction() == KeyEvent.ACTION_UP) onActionUp();
            } else {
                if (!mIsPlugged && (intentAction.equals("android.media.VOLUME_CHANGED_ACTION"))) {
                    //do nothing
                }
            }
        }
    }

    public void onActionUp() {
        mClicks.onActionUp();
    }

    public void onVolumeChanged(final Context context, int keycode, boolean isPhysicalKey) {
        if (context == null) return;
        mIsPlugged = mIsPlugged;
        if (mIsPluggedChanging) {
            mIsPluggedChanging = false;
        }
        if (Preview.lowDiskSpace) {
            if (mCallback != null)
                mCallback.onError();
            return;
        }

        if (mClicks.isKeyDown()) return;
        // Volume down skips the counting and fires ButtonC at once, without touching the recording
        // state in Clicks.
        if (keycode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            //start recording immediately
            onButtonPressed(context, MediaButtonType.ButtonC, isPhysicalKey);
            return;
        }
        mClicks.onClick(keycode);
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            @Override
            public void run() {
                if (mClicks.getClicks() == 1) { // single click
                    if (mClicks.isRecording()) {
                        mClicks.stopRecording();
                        RemoteControlReceiver.this.onButtonPressed(context, MediaButtonType.ButtonC, isPhysicalKey);
                    } else {
                        if (mIsPlugged) {
                            // In pedal mode a single press from either pedal maps to a different
                            // button: volume up gives ButtonB, anything else gives ButtonA.
                            if (RemoteControlReceiver.mIsPedal) {
                                MediaButtonType type = mClicks.isVolumeUp() ? MediaButtonType.ButtonB : MediaButtonType.ButtonA;
                                RemoteControlReceiver.this.onButtonPressed(context, type, isPhysicalKey);
                            } else {
                                RemoteControlReceiver.this.onButtonPressed(context, MediaButtonType.ButtonA, isPhysicalKey);
                            }
                        } else {
                            RemoteControlReceiver.this.onButtonPressed(context, MediaButtonType.ButtonA, isPhysicalKey);
                        }
                    }
                } else if (mClicks.getClicks() == 2) { // double click
                    RemoteControlReceiver.this.onButtonPressed(context, MediaButtonType.ButtonB, isPhysicalKey);
                } else if (mClicks.getClicks() >= 3) { // triple click
                    mClicks.startRecording();
                    RemoteControlReceiver.this.onButtonPressed(context, MediaButtonType.ButtonC, isPhysicalKey);
                }
                mClicks.reset();
            }
        };

        if (mClicks.getClicks() == 1)
            handler.postDelayed(r, DOUBLE_CLICK_TIME);
    }

    private void onPluggedChanged(Context context) {
        if (mCallback != null)
            mCallback.onPluggedChanged(mIsPlugged);
    }

    /**
     * Disk space is checked here as well, so the volume-key path, whose delayed runnable has no
     * check of its own, still reports onError.
     */
    private void onButtonPressed(Context context, MediaButtonType button, boolean isPhysicalKey) {
        if (Preview.lowDiskSpace) {
            if (mCallback != null)
                mCallback.onError();
            return;
        }
        // When a callback is set, it replaces the broadcast entirely.
        if (mCallback != null)
            mCallback.onButtonPressed(button, isPhysicalKey);
        else
            this.broadcast(context, button);
    }

    private void broadcast(Context context, MediaButtonType button) {
        if (context == null) return;
        Intent i = new Intent("SkanApp.FILTER");
        // hardware button event command
        i.putExtra("COMMAND", 256);
        i.putExtra("DATA", button.getValue());
        // The local broadcast stays within this app's process; receivers registered for
        // "SkanApp.FILTER" read the button from DATA.
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    public boolean isPlugged() {
        return mIsPlugged;
    }
    public void setCallback(IMediaButtonCallback l) {
        mCallback = l;
    }
}
