/*
 * Assigns each color processing mode an int code and maps codes back to constants through a static
 * HashMap built at class load. The codes are not in declaration order and skip 6, so fromValue(6)
 * returns null, as does any code above 8.
 */
package com.brivetia.skanapp;

import java.util.HashMap;
import java.util.Map;

public enum ColorModeType {
    Color(0) ,GrayScale(1), BW(2), ColorPlus(4),RemoveBackground(5),ColorText(3),BWText4OCR(7),ColorWhiteBalance(8);
    private final int value;
    private static final Map<Integer, ColorModeType> valueMap;
    static {
        valueMap = new HashMap<>();
        for (ColorModeType enumValue : ColorModeType.values()) {
            valueMap.put(enumValue.value, enumValue);
        }
    }
    private ColorModeType(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
    public static ColorModeType fromValue(int value) {
        return valueMap.get(value);
    }
}
