/*
 * Folder locations coded 0–2, with a lookup table built at class load so fromValue converts a code
 * back to a constant and returns null outside that range.
 */
package com.brivetia.skanapp;

import java.util.HashMap;
import java.util.Map;

public enum FolderLocationType {
    Smartphone(0),
    SAF(1),
    Computer(2);

    private static final Map<Integer, FolderLocationType> byValue = new HashMap<>();

    static {
        for (FolderLocationType element : values()) {
            byValue.put(element.value, element);
        }
    }

    private int value;

    FolderLocationType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static FolderLocationType fromValue(int value) {
        return byValue.get(value);
    }
}
