/*
 * File kinds coded 0–4, with fromValue looking a code up in a table built once at class load and
 * returning null for any code it lacks.
 */
package com.brivetia.skanapp;

import java.util.HashMap;
import java.util.Map;

public enum FileType {
    None(0),
    PDF(1),
    JPEG(2),
    Audio(3),
    CSV(4);

    private static final Map<Integer, FileType> byValue = new HashMap<>();

    static {
        for (FileType element : values()) {
            byValue.put(element.value, element);
        }
    }

    private int value;

    FileType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static FileType fromValue(int value) {
        return byValue.get(value);
    }
}
