/*
 * Pairs each auto mode with an int code from 0 to 2 and rebuilds the constant from its code
 * through a static lookup map filled when the enum loads.
 */
package com.brivetia.skanapp;

import java.util.HashMap;
import java.util.Map;

public enum AutoModeType {
    Disabled(0) , Movable(1),Enabled(2);
    private final int value;
    private static final Map<Integer, AutoModeType> valueMap;
    static {
        valueMap = new HashMap<>();
        for (AutoModeType enumValue : AutoModeType.values()) {
            valueMap.put(enumValue.value, enumValue);
        }
    }
    private AutoModeType(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
    /**
     * Unknown codes yield null.
     */
    public static AutoModeType fromValue(int value) {
        return valueMap.get(value);
    }
}
