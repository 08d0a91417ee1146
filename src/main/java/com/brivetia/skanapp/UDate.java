/*
 * Holds a date selection as eight-character yyyyMMdd strings: a single date and the From and To
 * ends of a range. It also keeps a list of display choices, a selected index and an output
 * pattern. configure copies its inputs and fills any missing range end with today. Readers call
 * ensureDate or ensureDateSet before substring parsing, so a missing or malformed string is first
 * replaced with the current date. getDisplayValue chooses between a list entry and the formatted
 * date, depending on the selected index.
 */
package com.brivetia.skanapp;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class UDate implements Serializable {
    private static final long serialVersionUID = 7889L;

    private String format;
    /**
     * Display choices indexed by selected_idx. Index 2 is the slot whose text is replaced by the
     * formatted single date when one is set.
     */
    private ArrayList<String> v;
    private String language2;
    private String country2;
    private String yyyyMmDd;
    private String yyyyMmDdFrom;
    private String yyyyMmDdTo;
    private int selected_idx;

    public UDate() {
    }

    public UDate(UDate obj) {
        // Copies format, values, index, locale codes and the single date only. The new object's
        // range ends start null, so configure fills them with today rather than copying obj's
        // range.
        this.configure(obj.format, obj.v, obj.selected_idx, obj.language2, obj.country2, obj.yyyyMmDd);
    }

    public void configure(String format, ArrayList<String> values, int selected_idx, String language2, String country2, String yyyyMmDd) {
        this.format = format;
        // Each entry goes into a fresh list, so later changes to the caller's list don't reach
        // this object.
        if (values != null) {
            this.v = new ArrayList<>();
            for (String val : values) {
                this.v.add(new String(val));
            }
        }
        else {
            this.v = null;
        }

        this.selected_idx = selected_idx;
        this.language2 = language2;
        this.country2 = country2;
        this.yyyyMmDd = yyyyMmDd;

        // A range end that is null or not eight characters long becomes today's date. An existing
        // valid end is kept when configure runs again.
        ensureDateSet(1);
        ensureDateSet(2);

        // yyyyMmDd must not be null, since isEmpty() is called on it. An empty value is stored as
        // "0", which is one character long, so ensureDate later replaces it with today. Because
        // "0" is non-empty, getDisplayValue also treats index 2 as having a date.
        if (this.yyyyMmDd.isEmpty())
            this.yyyyMmDd = "0";
    }

    public UDate(String format, ArrayList<String> values, int selected_idx, String language2, String country2, String yyyyMmDd) {
        this.configure(format, values, selected_idx, language2, country2, yyyyMmDd);
    }

    public String getYyyyMmDd() {
        return yyyyMmDd;
    }

    public void setYyyyMmDd(String yyyyMmDd) {
        this.yyyyMmDd = yyyyMmDd;
    }

    public String getLanguage2() {
        return language2;
    }

    public void setLanguage2(String language2) {
        this.language2 = language2;
    }

    public String getCountry2() {
        return country2;
    }

    public void setCountry2(String country2) {
        this.country2 = country2;
    }

    // dateType: 0 = date, 1 = range start, 2 = range end, 3 = both range ends
    public void setDateByType(int dateType, int year, int month, int day) {
        // Each part is zero-padded; for example, year 987, month 3, day 7 gives "09870307". No
        // range check is made, so month 13 is written as "13". Types outside 0 to 3 change
        // nothing.
        switch (dateType) {
            case 0:
                {
                    this.yyyyMmDd = String.format("%04d%02d%02d", year, month, day);
                }
                break;

            case 1:
                {
                    this.yyyyMmDdFrom = String.format("%04d%02d%02d", year, month, day);
                }
                break;

            case 2:
                {
                    this.yyyyMmDdTo = String.format("%04d%02d%02d", year, month, day);
                }
                break;

            case 3:
                {
                    this.yyyyMmDdFrom = String.format("%04d%02d%02d", year, month, day);
                    this.yyyyMmDdTo = String.format("%04d%02d%02d", year, month, day);
                }
        }
    }

    public void ensureDateSet(int dateType) {
        // Only types 1 and 2 are checked. For type 0 nothing happens here, which is why the
        // getters call ensureDate for that case. Calendar months are zero-based, hence the +1
        // below.
        if ((dateType == 1) && (this.yyyyMmDdFrom == null || this.yyyyMmDdFrom.isEmpty() || this.yyyyMmDdFrom.length() != 8) ||
                ((dateType == 2) && (this.yyyyMmDdTo == null || this.yyyyMmDdTo.isEmpty() || this.yyyyMmDdTo.length() != 8))) {
            Calendar date = Calendar.getInstance();
            int year = date.get(Calendar.YEAR);
            int month = date.get(Calendar.MONTH) + 1;
            int day = date.get(Calendar.DAY_OF_MONTH);
            setDateByType(dateType, year, month, day);
        }
    }

    /**
     * dateType 0 fills yyyyMmDd through ensureDate() before reading it. Any type other than 0 or 1
     * reads the To end.
     */
    public int getYearFor(int dateType) {
        int ret;
        this.ensureDateSet(dateType);
        if (dateType == 0)
            this.ensureDate();
        if (dateType == 0)
            ret = Integer.parseInt(this.yyyyMmDd.substring(0, 4));
        else
            ret = Integer.parseInt(((dateType == 1) ? this.yyyyMmDdFrom : this.yyyyMmDdTo).substring(0, 4));
        return ret;
    }

    public int getMonthFor(int dateType) {
        int ret;
        this.ensureDateSet(dateType);
        if (dateType == 0)
            this.ensureDate();
        if (dateType == 0)
            ret = Integer.parseInt(this.yyyyMmDd.substring(4, 6));
        else
            ret = Integer.parseInt(((dateType == 1) ? this.yyyyMmDdFrom : this.yyyyMmDdTo).substring(4, 6));
        return ret;
    }

    public int getDayFor(int dateType) {
        int ret;
        this.ensureDateSet(dateType);
        if (dateType == 0)
            this.ensureDate();
        if (dateType == 0)
            ret = Integer.parseInt(this.yyyyMmDd.substring(6, 8));
        else
            ret = Integer.parseInt(((dateType == 1) ? this.yyyyMmDdFrom : this.yyyyMmDdTo).substring(6, 8));
        return ret;
    }

    public void setDate(int year, int month, int day) {
        this.yyyyMmDd = String.format("%04d%02d%02d", year, month, day);
    }

    public int getYear() {
        this.ensureDate();
        // ensureDate guarantees length 8 but not digits, so non-numeric content makes parseInt
        // throw NumberFormatException to the caller.
        return Integer.parseInt(this.yyyyMmDd.substring(0, 4));
    }

    public int getMonth() {
        this.ensureDate();
        return Integer.parseInt(this.yyyyMmDd.substring(4, 6));
    }

    public int getDay() {
        this.ensureDate();
        return Integer.parseInt(this.yyyyMmDd.substring(6, 8));
    }

    public void ensureDate() {
        if (this.yyyyMmDd == null || this.yyyyMmDd.isEmpty() || this.yyyyMmDd.length() != 8) {
            Calendar date = Calendar.getInstance();
            int year = date.get(Calendar.YEAR);
            int month = date.get(Calendar.MONTH) + 1;
            int day = date.get(Calendar.DAY_OF_MONTH);
            setDate(year, month, day);
        }
    }

    /**
     * With no list, only index 2 with a non-empty single date produces text. With a list, an
     * in-range index returns its entry, except that index 2 returns the formatted date when one is
     * set. Anything else, or any exception, yields an empty string.
     */
    public String getDisplayValue() {
        try {
            if (this.v == null && (this.selected_idx == 2 && this.yyyyMmDd != null && !this.yyyyMmDd.isEmpty())) {
                return getFormattedDate();
            }
            else if (this.v != null && this.selected_idx >= 0 && this.selected_idx < this.v.size() && this.v.size() > 0) {
                if (this.selected_idx == 2) {
                    if (this.yyyyMmDd != null && !this.yyyyMmDd.isEmpty()) {
                        return getFormattedDate();
                    }
                    else {
                        return this.v.get(this.selected_idx);
                    }
                }
                else {
                    return this.v.get(this.selected_idx);
                }
            }
            return "";
        }
        catch (Exception e) { return ""; }
    }

    public String getFormattedDate() {
        try {
            // Parses the stored digits with a fixed yyyyMMdd pattern, then reuses the same
            // formatter with the configured pattern for output. A null or invalid format makes
            // applyPattern throw, and the result is an empty string.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            this.ensureDate();
            Date date = dateFormat.parse(this.yyyyMmDd);
            dateFormat.applyPattern(this.getFormat());
            return dateFormat.format(date.getTime());
        }
        catch (Exception e) { return ""; }
    }

    public String getFormattedDateFor(int dateType) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            // ensureDate repairs only the single date. For types 1 and 2, the chosen range end is
            // parsed as stored, and any parse failure returns an empty string.
            this.ensureDate();
            Date date = dateFormat.parse(((dateType == 0) ? this.yyyyMmDd : (dateType == 1) ? this.yyyyMmDdFrom : this.yyyyMmDdTo));
            dateFormat.applyPattern(this.getFormat());
            return dateFormat.format(date.getTime());
        }
        catch (Exception e) { return ""; }
    }

    /**
     * The int is turned into its decimal digits and parsed as yyyyMMdd, so callers must pass
     * year*10000 + month*100 + day.
     */
    public String formatIntDate(int yyyymmdd) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            Date date = dateFormat.parse(String.valueOf(yyyymmdd));
            dateFormat.applyPattern(this.getFormat());
            return dateFormat.format(date.getTime());
        }
        catch (Exception e) { return ""; }
    }

    public String getFormat() {
        return format;
    }

    public ArrayList<String> getValues() {
        return v;
    }

    /**
     * Unlike configure, this stores the caller's list itself, not a copy.
     */
    public void setValues(ArrayList<String> values) {
        this.v = values;
    }

    public int getSelectedIdx() {
        return selected_idx;
    }

    public void setSelectedIdx(int selected_idx) {
        this.selected_idx = selected_idx;
    }

    public void setFormat(String format) {
        this.format = format;
    }
}
