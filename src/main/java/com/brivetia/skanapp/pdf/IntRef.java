/*
 * A shared counter or cursor: every holder of the same instance sees each change.
 */
package com.brivetia.skanapp.pdf;

/**
 * Mutable int holder: the running object number (pre-incremented by each object's constructor) or
 * a write cursor into a byte array.
 */
public class IntRef {
    public int Value = 0;

    public IntRef(int value) {
        Value = value;
    }
}
