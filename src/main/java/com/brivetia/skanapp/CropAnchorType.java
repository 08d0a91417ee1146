package com.brivetia.skanapp;

import java.util.HashMap;
import java.util.Map;

/**
 * Numbers the crop anchor points from 0 to 13 and rebuilds a constant from its number through a
 * static lookup map filled at class load. Codes 1 to 8 are corners and edge midpoints, 9 to 13 the
 * extra crop and center anchors, and any other code gives null.
 */
public enum CropAnchorType {
    None(0), UpLeft(1),UpMid(2), UpRight(3),
    LeftMid(4), RightMid(5),
    BottomLeft(6),BottomMid(7), BottomRight(8),
    LeftMidCrop(9), RightMidCrop(10),Center(11),CenterLeft(12),CenterRight(13);
    private final int value;
    private static final Map<Integer, CropAnchorType> valueMap;
    static {
        valueMap = new HashMap<>();
        for (CropAnchorType enumValue : CropAnchorType.values()) {
            valueMap.put(enumValue.value, enumValue);
        }
    }
    private CropAnchorType(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
    public static CropAnchorType fromValue(int value) {
        return valueMap.get(value);
    }
}
