/*
 * Records one key press as its key code plus the wall-clock time, in milliseconds, at which the
 * Click was created.
 */
package com.brivetia.skanapp;

import android.view.KeyEvent;

// Used by Clicks class
class Click {
    private long mTime = 0;
    private int mCode = KeyEvent.KEYCODE_UNKNOWN;

    public Click(int code) {
        mTime = System.currentTimeMillis();
        mCode = code;
    }

    public long getMSec() {
        return mTime;
    }

    public int getCode() {
        return mCode;
    }
}
