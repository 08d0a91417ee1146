/*
 * Maps each AR button kind to a fixed int code and back; a static HashMap filled once when the
 * enum loads turns a stored code into its constant.
 */
package com.brivetia.skanapp;

import java.util.HashMap;
import java.util.Map;

public enum ARButtonType {
    Capture(0), Submit(1),Mic(2),None(3);
    private final int value;
    private static final Map<Integer, ARButtonType> valueMap;
    static {
        valueMap = new HashMap<>();
        for (ARButtonType enumValue : ARButtonType.values()) {
            valueMap.put(enumValue.value, enumValue);
        }
    }
    private ARButtonType(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
    /**
     * Codes run 0 to 3, and any other code gives null rather than None.
     */
    public static ARButtonType fromValue(int value) {
        return valueMap.get(value);
    }
}
