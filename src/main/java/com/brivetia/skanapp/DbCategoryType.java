/*
 * Gives each category data type a code from 301 to 309 and maps codes back to constants through a
 * static HashMap. The static block runs after the constants exist, so the map is complete before
 * fromValue is first used, and any other code returns null.
 */
package com.brivetia.skanapp;

import java.util.HashMap;
import java.util.Map;

public enum DbCategoryType {
    CAT_TYPE_DATE(301), CAT_TYPE_NO_VALUE(302),CAT_TYPE_TEXT(303),CAT_TYPE_LIST_SINGLE_CHOICE(304),
    CAT_TYPE_LIST_MULTIPLE_CHOICE(305),
    CAT_TYPE_BOOLEAN(306),CAT_TYPE_CURRENCY(307),CAT_TYPE_NUMBER_INTEGER(308),CAT_TYPE_NUMBER_DOUBLE(309);
    private final int value;
    private static final Map<Integer, DbCategoryType> valueMap;
    private DbCategoryType(int value) {
        this.value = value;
    }
    static {
        valueMap = new HashMap<>();
        for (DbCategoryType enumValue : DbCategoryType.values()) {
            valueMap.put(enumValue.value, enumValue);
        }
    }
    public int getValue() {
        return value;
    }
    public static DbCategoryType fromValue(int value) {
        return valueMap.get(value);
    }

}
