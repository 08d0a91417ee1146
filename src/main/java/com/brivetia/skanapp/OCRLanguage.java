/*
 * Holds one OCR language's code, display name and file name, plus static state shared by all
 * instances that picks between a primary and an alternative URL.
 */
package com.brivetia.skanapp;

public class OCRLanguage {
    private String mCode = null;
    private String mName = null;
    private String mFileName = null;
    public OCRLanguage(String code, String desc, String fname) {
        mCode = code;
        // Commas are removed from the description, so "A, B" is stored as "A B".
        mName = desc.replace(",", "");
        mFileName = fname;
    }
    public String getCode() { return mCode; }
    public String getName() { return mName; }
    public String getFileName() { return mFileName; }

    private static String mUrl = null; // Primary
    private static String mUrlAlt = null; // Alternative
    private static boolean mUseUrlAlt = false;
    private static int mFailCount = 0;
    public static int MAX_FAIL_COUNT = 10;
    public static void setUrl(String url) { mUrl = url; }

    public static void onSuccess() {
        mFailCount = 0;
        mUseUrlAlt = false;
    }

    public static void onFailure() {
        mFailCount += 1;
        // The tenth straight failure switches getUrl to the alternative; the eleventh resets the
        // count and returns to the primary, so the cycle repeats, and any success returns to the
        // primary at once.
        if (mFailCount == MAX_FAIL_COUNT) mUseUrlAlt = true;
        else if (mFailCount > MAX_FAIL_COUNT) {
            mFailCount = 0;
            mUseUrlAlt = false;
        }
    }
    public static void setUrlAlt(String url) { mUrlAlt = url; }
    public static void setUseUrlAlt(boolean b) { mUseUrlAlt = b; }
    public static String getUrl() { return mUseUrlAlt ? mUrlAlt : mUrl; }
    public static String getUrlAlt() { return mUrlAlt; }
}
