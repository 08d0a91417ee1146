/*
 * Icon identifiers with integer codes, resolved back from a code by a static map filled when the
 * class loads.
 */
package com.brivetia.skanapp;

import java.util.HashMap;
import java.util.Map;

public enum IconType {
    VolumeDown(0),
    VolumeUp(1),
    ToolbarTrash(2),
    ToolbarReturn(3),
    ToolbarFileOpen(4),
    ToolbarImpex(5),
    ToolbarPrev(6),
    ToolbarNext(7),
    ToolbarHelp(8),
    ToolbarSettings(9),
    ToolbarCamera(10),
    ToolbarMic(11),
    ToolbarCloud(12),
    ToolbarJpeg(13),
    ToolbarPDF(14),
    ToolbarTape(15),
    ToolbarCheckOn(16),
    ToolbarCheckOff(17),
    ToolbarDSmartphone(18),
    ToolbarDEmail(19),
    ToolbarDComputer(20),
    /**
     * Code 21 has no constant, so fromValue(21) returns null just like codes outside 0–36.
     */
    ToolbarOCR(22),
    ToolbarFinger(23),
    ToolbarFolder(24),
    ToolbarAttention(25),
    ToolbarSearch(26),
    ToolbarReplay(27),
    ToolbarSmartphoneHelp(28),
    ToolbarEdit(29),
    ToolbarKeyword(30),
    ToolbarSearchFilter(31),
    ToolbarDropDown(32),
    ToolbarSDCardHelp(33),
    ToolbarDSDCard(34),
    ToolbarNewFolder(35),
    ToolbarDownload(36);

    private static final Map<Integer, IconType> byValue = new HashMap<>();

    static {
        for (IconType element : values()) {
            byValue.put(element.value, element);
        }
    }

    private int value;

    IconType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Looks the code up in byValue; an unmapped code gives null rather than a default icon.
     */
    public static IconType fromValue(int value) {
        return byValue.get(value);
    }
}
