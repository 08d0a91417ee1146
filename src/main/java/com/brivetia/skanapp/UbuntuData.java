/*
 * The constructor parses a comma-separated record, and toString writes the same layout back. Field
 * 0 is DB_GUID|DB_NAME, field 1 is PRIVACY_ID|PRIVACY_NAME, field 2 is skipped and field 3 is
 * WIFI_NAME. isValid requires both DB fields to be non-empty.
 */
package com.brivetia.skanapp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Holds Ubuntu data parsed from a delimited string.
 */

public class UbuntuData implements Serializable {
    private static final long serialVersionUID = 7889L;

    private String INTERNAL_DELIM = "|";

    public String
            WIFI_NAME = "",
            DB_GUID = "",
            DB_NAME = "";

    public int
            PRIVACY_ID = 0;

    public String
            PRIVACY_NAME = "";

    private ArrayList<UCategory> categories = new ArrayList<UCategory>();
    public UbuntuData(String data) {
        parse(data);
    }

    public boolean isValid() {
        return !DB_GUID.isEmpty() && !DB_NAME.isEmpty();
    }

    @Override
    public String toString() {
        try {
            StringBuilder strBuilder = new StringBuilder();
            // With DB_GUID g, DB_NAME n, PRIVACY_ID 1, PRIVACY_NAME P and WIFI_NAME W the output
            // is "g|n,1|P,,W,", which parse reads back to the same values.
            strBuilder.append(String.format("%s%s%s%s", DB_GUID, INTERNAL_DELIM, DB_NAME, ","));
            strBuilder.append(String.format("%d%s%s%s", PRIVACY_ID, INTERNAL_DELIM, PRIVACY_NAME, ","));
            strBuilder.append(String.format("%s%s", "", ","));
            strBuilder.append(String.format("%s%s", WIFI_NAME, ","));
            return strBuilder.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private void parse(String data) {
        try {
            // String.split drops trailing empty fields, so the final comma from toString adds
            // nothing. A null input throws here and is caught, which leaves every field at its
            // default.
            String[] lines = data.split(",");
            String aLine[];
            if (lines != null) {
                if (lines.length > 0) {
                    // Pattern.quote is needed because a bare "|" in a regex matches the empty
                    // string and would split between every character.
                    aLine = lines[0].split(Pattern.quote(INTERNAL_DELIM));
                    if (aLine != null) {
                        if (aLine.length > 0)
                            DB_GUID = aLine[0];
                        if (aLine.length > 1)
                            DB_NAME = aLine[1];
                    }
                }
                if (lines.length > 1) {
                    aLine = lines[1].split(Pattern.quote(INTERNAL_DELIM));
                    if (aLine != null) {
                        if (aLine.length > 0)
                            PRIVACY_ID = Integer.parseInt(aLine[0]);
                        if (aLine.length > 1)
                            PRIVACY_NAME = aLine[1];
                    }
                }

                int count = lines.length;

                if (lines.length > 3) {
                    aLine = lines[3].split(Pattern.quote(INTERNAL_DELIM));
                    if (aLine != null) {
                        if (aLine.length > 0)
                            WIFI_NAME = aLine[0];
                    }
                }


            }
        } catch (Exception e) {
        }
    }

}
