/*
 * Records scanned integer codes with their timestamps, accepting one code at a time. addCode locks
 * after storing, so unlock must be called before the next code is kept. clear empties the list
 * without unlocking. The query methods inspect the stored codes, and the paused flag is only
 * stored and reported.
 */
package com.brivetia.skanapp;

import java.util.ArrayList;

public class ScanCodeLog {
    private ArrayList<TimestampedCode> entries = new ArrayList<TimestampedCode>();
    private volatile boolean paused = false;
    private volatile boolean locked = false;

    public ScanCodeLog() {
    }

    /**
     * While locked, further codes are dropped silently rather than queued.
     */
    public void addCode(int code) {
        if (locked) {
            return;
        }
        locked = true;
        entries.add(new TimestampedCode(code));
    }

    public void unlock() {
        locked = false;
    }

    public void clear() {
        entries.clear();
    }

    public synchronized boolean isLocked() {
        return locked;
    }

    /**
     * Returns the size of the first non-empty group in a fixed order: codes other than 79 and 66,
     * then 79, then 66. For example, entries 79, 79, 66 give 2, and entries 79, 5 give 1. An empty
     * log gives 0.
     */
    public int dominantCount() {
        if (entries.size() == 0) {
            return 0;
        }
        int countOther = 0;
        int countQRCode = 0;
        int countEAN13 = 0;
        for (TimestampedCode entry : entries) {
            int typeFlag = entry.getCode();
            if (typeFlag == 79) {
                countQRCode++;
            } else if (typeFlag == 66) {
                countEAN13++;
            } else {
                countOther++;
            }
        }
        return (countOther != 0) ? countOther : ((countQRCode != 0) ? countQRCode : countEAN13);
    }

    public boolean isSingleCode231() {
        // True only when exactly one code has been logged and it is 231.
        return entries.size() == 1 && entries.get(0).getCode() == 231;
    }

    public boolean startsWithCode79() {
        return entries.size() >= 1 && entries.get(0).getCode() == 79;
    }

    public boolean startsWithCode24() {
        return entries.size() >= 1 && entries.get(0).getCode() == 24;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }
}
