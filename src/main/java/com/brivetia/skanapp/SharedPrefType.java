/*
 * Codes 0 to 3 stand for the string, int, boolean and float kinds; a static map filled when the
 * enum initializes turns a code back into its constant.
 */
package com.brivetia.skanapp;

import java.util.HashMap;
import java.util.Map;

public enum SharedPrefType
{
    STRING(0),
    INT(1),
    BOOL(2),
    FLOAT(3);

    private static final Map<Integer,SharedPrefType> valueMap = new HashMap<Integer,SharedPrefType>();

    static
    {
        for (SharedPrefType type : SharedPrefType.values())
        {
            valueMap.put(type.value, type);
        }
    }

    private final int value;

    SharedPrefType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for any other code.
     */
    public static SharedPrefType fromValue(int val)
    {
        return valueMap.get(val);
    }

}
