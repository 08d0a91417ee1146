/*
 * Maps privacy codes to constants through a map filled when the class loads. forValue(1) is
 * Private, and every other code, including 0 and negatives, gives Unknown.
 */
package com.brivetia.skanapp.messagefactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Who may see a category.
 */
public enum PrivacyType {
    Unknown(0),
    Private(1);

    private static final Map<Integer, PrivacyType> byValue = new HashMap<>();

    static {
        for (PrivacyType element : values()) {
            byValue.put(element.value, element);
        }
    }

    private final int value;

    PrivacyType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static PrivacyType forValue(int value) {
        PrivacyType element = byValue.get(value);
        return element == null ? Unknown : element;
    }
}
