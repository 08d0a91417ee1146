/*
 * Gives each on-screen button kind an int code from 0 to 6, and a static map filled at class load
 * turns a stored code back into its constant.
 */
package com.brivetia.skanapp;

import java.util.HashMap;
import java.util.Map;

public enum ButtonType {
    PageMode(0), Rotate(1),Camera(2),None(3),Help(4),Speaker(5),Cloud(6);
    private final int value;
    private static final Map<Integer, ButtonType> valueMap;
    static {
        valueMap = new HashMap<>();
        for (ButtonType enumValue : ButtonType.values()) {
            valueMap.put(enumValue.value, enumValue);
        }
    }
    private ButtonType(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
    /**
     * A code outside 0 to 6 returns null, not None, which is code 3.
     */
    public static ButtonType fromValue(int value) {
        return valueMap.get(value);
    }
}
