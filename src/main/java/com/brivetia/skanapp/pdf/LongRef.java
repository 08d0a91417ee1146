/*
 * Mutable holder of a long, letting a callee update a caller's value.
 */
package com.brivetia.skanapp.pdf;

public class LongRef {
    public long Value = 0;

    public LongRef(long value) {
        Value = value;
    }
}
