/*
 * Maps integer purchase state codes 0 to 2 to enum constants and back, using a lookup table filled
 * once at class initialization.
 */
package com.brivetia.skanapp.billing;

import java.util.HashMap;
import java.util.Map;

public enum PurchaseStateType {
    Purchased(0),
    Canceled(1),
    Refunded(2);

    private final int value;

    public int getValue() {
        return value;
    }

    private PurchaseStateType(int value) {
        this.value = value;
    }

    private static final Map<Integer,PurchaseStateType> valueMap = new HashMap<>();

    static {
        for (PurchaseStateType type : values()) {
            valueMap.put(type.value, type);
        }
    }

    /**
     * Returns null for any unmapped code, such as 3 or -1.
     */
    public static PurchaseStateType fromValue(int i) {
        return valueMap.get(i);
    }
}
