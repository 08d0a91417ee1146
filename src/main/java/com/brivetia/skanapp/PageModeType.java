/*
 * Gives each page mode a fixed code from 0 to 4; a static map built at class initialization turns
 * a code back into its constant.
 */
package com.brivetia.skanapp;

import java.util.HashMap;
import java.util.Map;

public enum PageModeType
{
    Single(0),
    Double(1),
    Left(2),
    Right(3),
    Auto(4);

    private static final Map<Integer,PageModeType> valueMap = new HashMap<Integer,PageModeType>();

    static
    {
        for (PageModeType type : PageModeType.values())
        {
            valueMap.put(type.value, type);
        }
    }

    private final int value;

    PageModeType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns null for a code with no constant, e.g. fromValue(5).
     */
    public static PageModeType fromValue(int val)
    {
        return valueMap.get(val);
    }

}
