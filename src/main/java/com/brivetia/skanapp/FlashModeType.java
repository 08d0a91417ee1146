/*
 * Flash modes coded 0–3; the static map filled at class load lets fromValue turn a stored code
 * back into its mode, giving null for any other code.
 */
package com.brivetia.skanapp;

import java.util.HashMap;
import java.util.Map;

public enum FlashModeType {
    Off(0),
    On(1),
    Auto(2),
    Torch(3);

    private static final Map<Integer, FlashModeType> byValue = new HashMap<>();

    static {
        for (FlashModeType element : values()) {
            byValue.put(element.value, element);
        }
    }

    private int value;

    FlashModeType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static FlashModeType fromValue(int value) {
        return byValue.get(value);
    }
}
