/*
 * Numbers the delta modes None, Capture, Submit and Mic from 0 to 3 and looks a code back up
 * through a static map built at class load. None is 0 here but 3 in ARButtonType, so codes of the
 * two enums do not match.
 */
package com.brivetia.skanapp;

import java.util.HashMap;
import java.util.Map;

public enum DeltaModeType {
    None(0), Capture(1),Submit(2),Mic(3);
    private final int value;
    private static final Map<Integer, DeltaModeType> valueMap;
    static {
        valueMap = new HashMap<>();
        for (DeltaModeType enumValue : DeltaModeType.values()) {
            valueMap.put(enumValue.value, enumValue);
        }
    }
    private DeltaModeType(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
    public static DeltaModeType fromValue(int value) {
        return valueMap.get(value);
    }
}
