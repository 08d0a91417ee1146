/*
 * Converts a set of PDF and OCR options to and from one string. Each option is written as "!",
 * then a two-digit uppercase hex key, then the value text. encode4raw writes all nine keys in a
 * fixed order, and decodeFromRaw accepts any subset of them in any order, setting only the fields
 * whose keys appear.
 */
package com.brivetia.skanapp;

public class OverwriteDefaults
{
	public String FILE_NAME;
	public boolean DO_PDF = false;
	public boolean DO_OCR = false;
	public String OCR_LANGUAGES_CSV = "";
	public int PDF_PAGE_SIZE_ID = -1;
	public int PDF_COLOR_MODE_ID = -1;
	public boolean PDF_INCREASE_CONTRAST = false;
	public boolean PDF_INCREASE_BRIGHTNESS = false;
	public String PDF_KEYWORDS = "";

	public String ERROR_MSG = "";

	public OverwriteDefaults(){}

	public OverwriteDefaults(String fileName)
	{
		this.FILE_NAME = fileName;
	}

	public boolean decodeFromRaw(String rawOut)
	{
		try {
			// The leading "!" makes the first piece empty, and the isEmpty check skips it.
			// Example: "!01scan!0Atrue" splits into "", "01scan" and "0Atrue"; "0A" parses as hex
			// 10, so PDF_INCREASE_BRIGHTNESS becomes true.
			String[] entries = rawOut.split("!");
			for(String s: entries) {
				if(s.isEmpty()) continue;
				int nKey = Integer.parseInt(s.substring(0, 2), 16);
				// Keys without a case are ignored. A piece shorter than two characters, or a
				// non-hex key, or a non-numeric id throws; the method then returns false with
				// ERROR_MSG set, keeping fields already decoded from earlier pieces.
				switch (nKey) {
					case 1:
						FILE_NAME = s.substring(2);
						break;

					case 2:
						// parseBoolean yields true only for "true" ignoring case, so any other
						// text sets false.
						DO_PDF = Boolean.parseBoolean(s.substring(2));
						break;

					case 3:
						DO_OCR = Boolean.parseBoolean(s.substring(2));
						break;

					case 4:
						OCR_LANGUAGES_CSV = s.substring(2);
						break;

					case 5:
						PDF_KEYWORDS = s.substring(2);
						break;

					case 7:
						PDF_PAGE_SIZE_ID = Integer.parseInt(s.substring(2));
						break;

					case 8:
						PDF_COLOR_MODE_ID = Integer.parseInt(s.substring(2));
						break;

					case 9:
						PDF_INCREASE_CONTRAST = Boolean.parseBoolean(s.substring(2));
						break;

					case 10:
						PDF_INCREASE_BRIGHTNESS = Boolean.parseBoolean(s.substring(2));
						break;
				}
			}
			return true;
		}
		catch (Exception ex){
			ERROR_MSG = ex.getMessage();
			return false;
		}
	}

	public String encode4raw()
	{
		StringBuilder sb = new StringBuilder();
		// %02X pads the key to two uppercase hex digits, so 10 becomes "0A", matching the two
		// characters decodeFromRaw reads.
		sb.append(String.format("%s%02X%s", "!", 1, FILE_NAME));
		sb.append(String.format("%s%02X%s", "!", 2, DO_PDF ? "true" : "false"));
		sb.append(String.format("%s%02X%s", "!", 3, DO_OCR ? "true" : "false"));
		sb.append(String.format("%s%02X%s", "!", 4, OCR_LANGUAGES_CSV));
		sb.append(String.format("%s%02X%s", "!", 5, PDF_KEYWORDS));
		sb.append(String.format("%s%02X%s", "!", 7, String.valueOf(PDF_PAGE_SIZE_ID)));
		sb.append(String.format("%s%02X%s", "!", 8, String.valueOf(PDF_COLOR_MODE_ID)));
		sb.append(String.format("%s%02X%s", "!", 9, PDF_INCREASE_CONTRAST ? "true" : "false"));
		sb.append(String.format("%s%02X%s", "!", 10, PDF_INCREASE_BRIGHTNESS ? "true" : "false"));

		return sb.toString();
	}
}
