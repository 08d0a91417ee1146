/*
 * Codes the four corners as 1 to 4 with None as 0, and a static map filled at class load turns a
 * stored code back into its constant, or null for any other code.
 */
package com.brivetia.skanapp;

import java.util.HashMap;
import java.util.Map;

public enum CornerType {
    None(0), UL(1),UR(2),BL(3),BR(4);
    private final int value;
    private static final Map<Integer, CornerType> valueMap;
    static {
        valueMap = new HashMap<>();
        for (CornerType enumValue : CornerType.values()) {
            valueMap.put(enumValue.value, enumValue);
        }
    }
    private CornerType(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
    public static CornerType fromValue(int value) {
        return valueMap.get(value);
    }
}
