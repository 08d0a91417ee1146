/*
 * Holds one scan's name, code and note. Static fields shared by every instance choose between a
 * primary and an alternate value on a counter cycle driven by advance.
 */
package com.brivetia.skanapp;

public class ScanSession {
    public static int maxCount = 10;
    private String name = null;
    private String code = null;
    private String note = null;
    private static String primaryValue = null;
    private static String alternateValue = null;
    private static boolean useAlternate = false;
    private static int count = 0;

    public ScanSession(String name, String code, String note) {
        this.name = name;
        // Commas are removed from the code, so "12,34" becomes "1234"; code must not be null.
        this.code = code.replace(",", "");
        this.note = note;
    }

    public String getName() {
        return this.name;
    }

    public String getCode() {
        return this.code;
    }

    public String getNote() {
        return this.note;
    }

    public static void setPrimaryValue(String value) {
        primaryValue = value;
    }

    public static void reset() {
        count = 0;
        useAlternate = false;
    }

    // Switches to the alternate value once maxCount is reached, then starts over.
    public static void advance() {
        // With maxCount 10, calls 1 to 9 keep the primary value and call 10 switches to the
        // alternate. Call 11 resets count to 0 and returns to the primary, so each full cycle is
        // 11 calls.
        count++;

        if (count == maxCount) {
            useAlternate = true;
        } else if (count > maxCount) {
            count = 0;
            useAlternate = false;
        }
    }

    public static void setAlternateValue(String value) {
        alternateValue = value;
    }

    public static void setUseAlternate(boolean value) {
        useAlternate = value;
    }

    public static String getCurrentValue() {
        String value = primaryValue;

        if (useAlternate)
            value = alternateValue;

        return value;
    }

    public static String getAlternateValue() {
        return alternateValue;
    }
}
