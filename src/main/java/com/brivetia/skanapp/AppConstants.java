/*
 * Declares integer flag constants, each a power of two whose name spells its decimal value except
 * FLAG_3, alongside fixed string constants; the class holds no state or behavior and is read only
 * through its static fields.
 */
package com.brivetia.skanapp;

public class AppConstants {
    /**
     * The leading plus sign does nothing; each hex literal equals the decimal in the name, 0x4000
     * being 16384, so flags can be combined with | and tested with &.
     */
    public static final int FLAG_16384 = +0x00004000;
    public static final int FLAG_32768 = +0x00008000;
    public static final int FLAG_65536 = +0x00010000;
    public static final int FLAG_131072 = +0x00020000;
    public static final int FLAG_262144 = +0x00040000;
    public static final int FLAG_524288 = +0x00080000;
    public static final int FLAG_1048576 = +0x00100000;
    public static final int FLAG_2097152 = +0x00200000;
    public static final int FLAG_4194304 = +0x00400000;
    public static final int FLAG_8388608 = +0x00800000;
    public static final int FLAG_16777216 = +0x01000000;
    public static final int FLAG_33554432 = +0x02000000;
    public static final int FLAG_67108864 = +0x04000000;

    /**
     * Fixed text values; the literal string, not the constant name, is what any reader of these
     * keys sees.
     */
    public static final String FILTER_ACTION = "SkanApp.FILTER";
    public static final String COMMAND_EXTRA = "COMMAND";
    public static final String DATA_EXTRA = "DATA";
    public static final String DATA_CSV_EXTRA = "DATA_CSV";
    public static final String MSG_EXTRA = "MSG";
    public static final String DTYPE_EXTRA = "DTYPE";
    public static final String CLOUD_PATH_EXTRA = "CLOUD_PATH";
    public static final String FAILED_PATH_EXTRA = "FAILED_PATH";
    public static final String OCR_STATUS_FLAG_EXTRA = "OCR_STATUS_FLAG";
    public static final String PUSH_MESSAGE_FLAG_EXTRA = "PUSH_MESSAGE_FLAG";
    public static final String RESULT_EXTRA = "RESULT";

    public static final int FLAG_1 = +0x00000001;
    public static final int FLAG_2 = +0x00000002;
    /**
     * FLAG_3 is not a single bit: 0x3 equals FLAG_1 | FLAG_2, so x & FLAG_3 is non-zero when
     * either of those bits is set.
     */
    public static final int FLAG_3 = +0x00000003;
    public static final int FLAG_4 = +0x00000004;

    public static final int FLAG_8 = +0x00000008;
    public static final int FLAG_16 = +0x00000010;
    public static final int FLAG_32 = +0x00000020;
    public static final int FLAG_64 = +0x00000040;

    public static final int FLAG_128 = +0x00000080;
    public static final int FLAG_256 = +0x00000100;
    public static final int FLAG_512 = +0x00000200;
    public static final int FLAG_1024 = +0x00000400;

    public static final int FLAG_2048 = +0x00000800;
    public static final int FLAG_4096 = +0x00001000;
    public static final int FLAG_8192 = +0x00002000;
}
