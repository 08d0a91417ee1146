/*
 * Enumerates drive kinds with fixed integer codes 0–6 and maps a code back to its constant through
 * a static lookup table built once when the class loads.
 */
package com.brivetia.skanapp;

import java.util.HashMap;
import java.util.Map;

public enum DriveType {
    Unknown(0),
    NoRootDirectory(1),
    Removable(2),
    Fixed(3),
    Network(4),
    CDRom(5),
    Ram(6);

    private static final Map<Integer, DriveType> byValue = new HashMap<>();

    static {
        for (DriveType element : values()) {
            byValue.put(element.value, element);
        }
    }

    private int value;

    DriveType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for any code outside 0–6.
     */
    public static DriveType fromValue(int value) {
        return byValue.get(value);
    }
}
