/*
 * Maps None, SSL and TLS to codes 0, 1 and 2, with a static map built at class initialization for
 * the reverse lookup.
 */
package com.brivetia.skanapp;

import java.util.HashMap;
import java.util.Map;

public enum SecurityType
{
    None(0),
    SSL(1),
    TLS(2);

    private static final Map<Integer,SecurityType> valueMap = new HashMap<Integer,SecurityType>();

    static
    {
        for (SecurityType type : SecurityType.values())
        {
            valueMap.put(type.value, type);
        }
    }

    private final int value;

    SecurityType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Unknown codes such as 3 return null.
     */
    public static SecurityType fromValue(int val)
    {
        return valueMap.get(val);
    }

}
