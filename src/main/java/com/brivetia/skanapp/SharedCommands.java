/*
 * Names the string keys and integer codes passed between parts of the app. Every int constant here
 * is a different power of two, with bits 0 to 25 each used exactly once. Any set of them can
 * therefore be OR-ed into one int and still be tested separately.
 */
package com.brivetia.skanapp;

public class SharedCommands {
	public final static String RESULT = "RESULT";
	public final static String COMMAND = "COMMAND";
	public final static String MSG = "MSG";
	public final static String FAILED_PATH = "FAILED_PATH";
	public final static String CLOUD_PATH = "CLOUD_PATH";
	public final static String DESTINATION_TYPE_DATA = "DTYPE";
	
	public final static String OCR_STATUS_FLAG = "OCR_STATUS_FLAG";
	public final static String PUSH_MESSAGE_FLAG = "PUSH_MESSAGE_FLAG";
	
	public final static int CMD_PENDING_COUNT = 1;
	public final static int CMD_PING = 2;
	public final static int CMD_GDRIVE_REQUEST = 16;
	public final static int CMD_LOW_MEMORY = 32;
	public final static int CMD_WARNING = 64;
	public final static int CMD_PENDING_DESTINATION_COUNT = 128;
	public final static int CMD_MEDIA_BUTTON = 256;
	public final static int CMD_SMTP_VERIFY_RESULT = 512;
	public final static int CMD_OCR_STATUS = 1024;
	public final static int CMD_PDF_STATUS = 2048;
	public final static int CMD_DESTINATION_STATUS = 32768;
	public final static int CMD_WIFI_CHANGED = 1048576;
	public final static int CMD_INVALIDATE = 524288;
	/**
	 * 1024 * 1024 * 4 is 4194304, bit 22. The values below are out of numeric order, and bit 23 is
	 * CMD_ABANDONED_STATUS; the lowest free bit is 67108864, bit 26.
	 */
	public final static int CMD_CONNECTION_CHANGED_HOST = 1024 * 1024 * 4;
	public final static int CMD_QASSIGN_STATUS = 1024 * 1024 * 16;
	public final static int CMD_PUSH_MESSAGE_STATUS = 1024 * 1024 * 32;
	public final static int CMD_ABANDONED_STATUS = 1024 * 1024 * 8;
	public final static int CMD_OCR_PENDING_STATUS = 2097152;
	/**
	 * PDF_NETWORK_ON and INTERNET_UP take bits 2 and 3, which no command uses.
	 */
	public final static int PDF_NETWORK_ON = 4;
	
	public final static int INTERNET_UP = 8;
	
	/**
	 * These flags share the same bit space as the commands above, taking bits 12, 13, 14, 16, 17
	 * and 18; bit 15 belongs to CMD_DESTINATION_STATUS.
	 */
	public final static int FLAG_IN_PROGRESS_ON = 4096;
	public final static int FLAG_IN_PROGRESS_OFF = 8192;
	public final static int FLAG_OCR = 16384;
	public final static int FLAG_COLOR_MODE_COLOR = 65536;
	public final static int FLAG_COLOR_MODE_GRAYSCALE = 131072;
	public final static int FLAG_COLOR_MODE_BW = 262144;
	
	public final static String FILTER = "SkanApp.FILTER";
	public final static String DATA = "DATA";
}
