package com.brivetia.skanapp;

import android.view.KeyEvent;

import java.util.ArrayList;

public class Clicks {

    private ArrayList<Click> mClicks = new ArrayList<Click>();

    private volatile boolean mIsRecording = false;
    private volatile boolean mKeyDown = false; // prevent repeat key codes to add new entry in the mClicks array

    public void onClick(int code) {
        if (mKeyDown) return; // do not add to mClicks

        mKeyDown = true;
        // Avoid double count if button down repeats:
        // only one entry per key press, mKeyDown is reset in onActionUp
        mClicks.add(new Click(code));
    }

    public void onActionUp() {
        mKeyDown = false; // reset repeat after key up
    }

    public void reset() {
        mClicks.clear();
    }

    public synchronized boolean isKeyDown() {
        return(mKeyDown);
    }

    /**
     * Counts one kind of press only. Volume-up and any other code take precedence, then headset,
     * then enter. For example, two headset presses and one enter press give 2.
     */
    public int getClicks() {
        int count = mClicks.size();
        if (count == 0) return(0);
        int countVolumeUp = 0, countHeadset = 0, countEnter = 0;
        for (Click cc : mClicks) {
            int code = cc.getCode();
            if (code == KeyEvent.KEYCODE_HEADSETHOOK) {
                countHeadset++;
            } else if (code == KeyEvent.KEYCODE_ENTER) {
                countEnter++;
            } else {
                // Every code other than headset and enter counts here, not only volume up.
                countVolumeUp++;
            }
        }
        int clicks = countVolumeUp;
        if (clicks == 0) clicks = countHeadset;
        if (clicks == 0) clicks = countEnter;
        return(clicks);
    }

    public boolean isVoiceAssistOnly() {
        // True only when exactly one press was recorded.
        if (mClicks.size() != 1) return(false);
        return(mClicks.get(0).getCode() == 231 ? true : false);
    }

    public boolean isHeadset() {
        // Looks only at the first recorded press.
        if (mClicks.size() < 1) return(false);
        return(mClicks.get(0).getCode() == KeyEvent.KEYCODE_HEADSETHOOK ? true : false);
    }

    public boolean isVolumeUp() {
        // Looks only at the first recorded press.
        if (mClicks.size() < 1) return(false);
        return(mClicks.get(0).getCode() == KeyEvent.KEYCODE_VOLUME_UP ? true : false);
    }

    public void startRecording() { mIsRecording = true; }
    public void stopRecording()  { mIsRecording = false; }
    public boolean isRecording() { return(mIsRecording); }
}
