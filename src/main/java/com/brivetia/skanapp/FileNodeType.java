/*
 * Kinds of nodes in a file tree with integer codes 0–7; a static table built at class load lets
 * fromValue map a code back, returning null when none matches.
 */
package com.brivetia.skanapp;

import java.util.HashMap;
import java.util.Map;

public enum FileNodeType {
    Root(0),
    Drive(1),
    Folder(2),
    File(3),
    Computer(4),
    Phone(5),
    Archive(6),
    Network(7);

    private static final Map<Integer, FileNodeType> byValue = new HashMap<>();

    static {
        for (FileNodeType element : values()) {
            byValue.put(element.value, element);
        }
    }

    private int value;

    FileNodeType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static FileNodeType fromValue(int value) {
        return FileNodeType.byValue.get(value);
    }
}
