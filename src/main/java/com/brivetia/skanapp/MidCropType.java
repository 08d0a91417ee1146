/*
 * Crop side setting coded 0–2, with 0 as NotSet; fromValue maps a code back through a class-load
 * table and returns null outside 0–2.
 */
package com.brivetia.skanapp;

import java.util.HashMap;
import java.util.Map;

public enum MidCropType {
    NotSet(0),
    Left(1),
    Right(2);

    private static final Map<Integer, MidCropType> byValue = new HashMap<>();

    static {
        for (MidCropType element : values()) {
            byValue.put(element.value, element);
        }
    }

    private final int value;

    MidCropType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static MidCropType fromValue(int value) {
        return byValue.get(value);
    }
}
