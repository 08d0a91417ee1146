/*
 * Maps integer codes of category value kinds to constants through a map built when the class
 * loads. forValue(5) is Currency, and any unlisted code, such as 9, gives Unknown.
 */
package com.brivetia.skanapp.messagefactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Kind of value a category holds.
 */
public enum CategoryType {
    Unknown(0),
    Enum(1),
    Date(2),
    Number(3),
    Counter(4),
    Currency(5);

    private static final Map<Integer, CategoryType> byValue = new HashMap<>();

    static {
        for (CategoryType element : values()) {
            byValue.put(element.value, element);
        }
    }

    private final int value;

    CategoryType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static CategoryType forValue(int value) {
        CategoryType element = byValue.get(value);
        return element == null ? Unknown : element;
    }
}
