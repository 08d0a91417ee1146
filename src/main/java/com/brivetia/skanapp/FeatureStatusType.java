/*
 * Feature states carried as integer codes, with a static table filled at class load that turns a
 * code back into its constant.
 */
package com.brivetia.skanapp;

import java.util.HashMap;
import java.util.Map;

public enum FeatureStatusType {
    FEATURE_UNINITIALIZED(0),
    FEATURE_UNAVAILABLE(1),
    FEATURE_AVAILABLE(2),
    FEATURE_SUBSCRIBED(4);

    private static final Map<Integer, FeatureStatusType> byValue = new HashMap<>();

    static {
        for (FeatureStatusType element : FeatureStatusType.values()) {
            byValue.put(element.value, element);
        }
    }

    private final int value;

    FeatureStatusType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Codes 0, 1, 2 and 4 are mapped; 3 or any other code returns null.
     */
    public static FeatureStatusType fromValue(int value) {
        return byValue.get(value);
    }
}
