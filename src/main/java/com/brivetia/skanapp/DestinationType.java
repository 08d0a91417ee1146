/*
 * Gives each destination its own power-of-two code from 1 to 256, with None as 0, so each one sits
 * in a separate bit. fromValue only finds single codes: a combined value such as 6, Email plus
 * Computer, returns null.
 */
package com.brivetia.skanapp;

import java.util.HashMap;
import java.util.Map;

public enum DestinationType {
    None(0), Smartphone(1),Email(2),Computer(4),GDrive(8),PDF(16),Timestamp(32),SDCard(64),Extra(128),Ubuntu(256);
    private final int value;
    private static final Map<Integer, DestinationType> valueMap;
    static {
        valueMap = new HashMap<>();
        for (DestinationType enumValue : DestinationType.values()) {
            valueMap.put(enumValue.value, enumValue);
        }
    }
    private DestinationType(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
    public static DestinationType fromValue(int value) {
        return valueMap.get(value);
    }
}
