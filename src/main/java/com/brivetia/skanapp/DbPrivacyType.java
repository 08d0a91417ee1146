/*
 * Codes the three privacy levels as 2001 to 2003 and maps a stored code back to its constant
 * through a static HashMap filled at class load; any other code, 0 included, gives null.
 */
package com.brivetia.skanapp;

import java.util.HashMap;
import java.util.Map;

public enum DbPrivacyType {
    PUBLIC(2001), PRIVATE(2002), USER_GROUP(2003);
        private final int value;
        private static final Map<Integer, DbPrivacyType> valueMap;
        static {
            valueMap = new HashMap<>();
            for (DbPrivacyType enumValue : DbPrivacyType.values()) {
                valueMap.put(enumValue.value, enumValue);
            }
        }
        private DbPrivacyType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
        public static DbPrivacyType fromValue(int value) {
            return valueMap.get(value);
        }
}
