/*
 * Codes no dominant color as 0 and red, green and blue as 1 to 3, with a static map built at class
 * load that turns a code back into its constant, or null if the code is unknown.
 */
package com.brivetia.skanapp;

import java.util.HashMap;
import java.util.Map;

public enum DominantColor {
    None(0),Red(1),Green(2),Blue(3);
    private final int value;
    private static final Map<Integer, DominantColor> valueMap;
    static {
        valueMap = new HashMap<>();
        for (DominantColor enumValue : DominantColor.values()) {
            valueMap.put(enumValue.value, enumValue);
        }
    }
    private DominantColor(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
    public static DominantColor fromValue(int value) {
        return valueMap.get(value);
    }
}
