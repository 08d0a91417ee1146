/*
 * Maps the integer codes of built-in category kinds to constants. The static block fills byValue
 * from values() once, when the class loads. forValue looks a code up there and answers Unknown for
 * any code not listed, e.g. 5.
 */
package com.brivetia.skanapp.messagefactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Built-in category kinds; Custom is a user's own.
 */
public enum CategoryBuiltInType {
    Unknown(0),
    Custom(1);

    private static final Map<Integer, CategoryBuiltInType> byValue = new HashMap<>();

    static {
        for (CategoryBuiltInType element : values()) {
            byValue.put(element.value, element);
        }
    }

    private final int value;

    CategoryBuiltInType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static CategoryBuiltInType forValue(int value) {
        CategoryBuiltInType element = byValue.get(value);
        return element == null ? Unknown : element;
    }
}
