/*
 * Assigns codes 0 to 3 to Single, Left, Right and Both; a map filled once in the static block
 * turns a code back into its constant.
 */
package com.brivetia.skanapp;

import java.util.HashMap;
import java.util.Map;

public enum PageSingleLeftRightBoth
{
    Single(0),
    Left(1),
    Right(2),
    Both(3);

    private static final Map<Integer,PageSingleLeftRightBoth> valueMap = new HashMap<Integer,PageSingleLeftRightBoth>();

    static
    {
        for (PageSingleLeftRightBoth type : PageSingleLeftRightBoth.values())
        {
            valueMap.put(type.value, type);
        }
    }

    private final int value;

    PageSingleLeftRightBoth(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Yields null for any code outside 0 to 3.
     */
    public static PageSingleLeftRightBoth fromValue(int val)
    {
        return valueMap.get(val);
    }

}
