/*
 * Four button identifiers coded 0–3; fromValue resolves a code through a map filled once at class
 * load and returns null for any other code.
 */
package com.brivetia.skanapp;

import java.util.HashMap;
import java.util.Map;

public enum MediaButtonType {
    ButtonA(0),
    ButtonB(1),
    ButtonC(2),
    ButtonD(3);

    private static final Map<Integer, MediaButtonType> byValue = new HashMap<>();

    static {
        for (MediaButtonType element : values()) {
            byValue.put(element.value, element);
        }
    }

    private final int value;

    MediaButtonType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static MediaButtonType fromValue(int value) {
        return byValue.get(value);
    }
}
