/*
 * Pairs an integer code with the wall-clock milliseconds captured when the object is created.
 */
package com.brivetia.skanapp;

class TimestampedCode {
    private long timestamp = System.currentTimeMillis();
    private int code = 0;
    public TimestampedCode(int code) {
        this.code = code;
    }
    public long getTimestamp() {
        return timestamp;
    }
    public int getCode() {
        return code;
    }
}
