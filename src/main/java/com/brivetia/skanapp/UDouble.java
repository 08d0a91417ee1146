/*
 * Keeps a number both as typed text and as a parsed Double. It formats numbers with configurable
 * thousands and decimal separators, a DecimalFormat pattern, a maximum fraction-digit count and a
 * language/country locale. configure copies all settings, then calls setText, which turns text
 * written with the custom decimal separator into a Double held in value_object. formatValue
 * renders that object back as text. A separate From/To pair holds range bounds as text, written by
 * setRangeText and read by getRangeText.
 */
package com.brivetia.skanapp;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

public class UDouble implements Serializable {
    private static final long serialVersionUID = 7889L;
    private String language2;
    private String country2;
    private String v;
    private String vFrom;
    private String vTo;
    private String delim_thou;
    private String delim_dec;
    private int mantissa;
    private String pattern;
    private Object value_object;

    /**
     * Sets the texts to "0" but no separators, pattern or value_object, so formatValue falls back
     * to returning v.
     */
    public UDouble() {
        v = "0";
        vFrom = "0";
        vTo = "0";
    }

    public UDouble(UDouble obj) {
        // Only obj's typed text is carried over. vFrom, vTo and value_object are rebuilt from that
        // text, so obj's range bounds are not copied.
        this.configure(obj.v, obj.delim_thou, obj.delim_dec, obj.mantissa, obj.pattern, obj.language2, obj.country2);
    }

    public UDouble(String text, String delim_thou, String delim_dec, int mantissa, String pattern, String language2, String country2) {
        this.configure(text, delim_thou, delim_dec, mantissa, pattern, language2, country2);
    }

    public void configure(String text, String delim_thou, String delim_dec, int mantissa, String pattern, String language2, String country2) {
        // Every String argument must be non-null: new String throws NullPointerException before
        // setText is reached.
        this.v = new String(text);
        this.vFrom = new String(text);
        this.vTo = new String(text);
        this.delim_thou = new String(delim_thou);
        this.delim_dec = new String(delim_dec);
        this.mantissa = mantissa;
        this.pattern = new String(pattern);
        this.language2 = new String(language2);
        this.country2 = new String(country2);
        try {
            this.setText(text);
        }
        catch (Exception e) {
        }
    }

    // Decimal separator as produced by Double.toString
    private String getDecimalPoint() {
        Double x = 1.0d;
        Double y = 2.0d;
        // Takes the character after the leading 0 in "0.5". Double.toString does not depend on the
        // locale, so this is always ".".
        return String.valueOf(String.valueOf(x / y).charAt(1));
    }

    public Object getValueObject() {
        return value_object;
    }

    public void setValueObject(Object obj) {
        value_object = obj;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String formatValue() {
        try {
            // Symbols start from the locale, then both separators are overridden with the first
            // character of each configured string. Only the maximum fraction digits is capped by
            // mantissa. For example, pattern "#,##0.##", thousands ".", decimal ",", mantissa 2
            // and value 1234.5 give "1.234,5". A null value_object or a bad pattern lands in the
            // catch and returns the raw text.
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(new Locale(this.language2, this.country2));
            symbols.setDecimalSeparator(this.delim_dec.charAt(0));
            symbols.setGroupingSeparator(this.delim_thou.charAt(0));
            NumberFormat nf = new DecimalFormat(this.pattern, symbols);
            nf.setMaximumFractionDigits(this.mantissa);
            return nf.format(this.value_object);
        }
        catch(Exception e) { return this.v; }
    }

    public String formatNumber(Double n) {
        try {
            // Uses the same separator and pattern setup as formatValue, but falls back to
            // Double.toString of n on failure.
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(new Locale(this.language2, this.country2));
            symbols.setDecimalSeparator(this.delim_dec.charAt(0));
            symbols.setGroupingSeparator(this.delim_thou.charAt(0));
            NumberFormat nf = new DecimalFormat(this.pattern, symbols);
            nf.setMaximumFractionDigits(this.mantissa);
            return nf.format(n);
        }
        catch (Exception e) { return n.toString(); }
    }

    public int getMantissa() {
        return mantissa;
    }

    public void setMantissa(int mantissa) {
        this.mantissa = mantissa;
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

    public String getText() {
        return v;
    }

    public String getRangeText(int dontTypeFrom1To2) {
        return (dontTypeFrom1To2 == 1) ? this.vFrom : this.vTo;
    }

    public void setText(String text) {
        try {
            char dec = DecimalFormatSymbols.getInstance().getDecimalSeparator();
            // Used when the text contains the custom decimal separator and that separator isn't
            // ".". split treats delim_dec as a regular expression. The integer part keeps only
            // digits and minus, the fraction keeps only digits, and the two are joined with "."
            // for parsing. For example, ",", "1.234,5" gives "1234" and "5", which parse as
            // 1234.5. Text ending in the separator has no second part, so it lands in the catch.
            if ((text.contains(this.delim_dec)) && !(String.valueOf(this.delim_dec).equalsIgnoreCase(this.getDecimalPoint()))) {
                String parts[] = text.split(this.delim_dec);
                String intPart = parts[0].replaceAll("[^0-9-]", "");
                String decPart = parts[1].replaceAll("[^0-9]", "");
                Double num = Double.parseDouble(String.format("%s%s%s", intPart, this.getDecimalPoint(), decPart));
                this.setValueObject(num);
            }
            else {
                // Other text must be in Double.parseDouble form. On failure only v is updated, and
                // value_object keeps its previous value.
                Double num = Double.parseDouble(text);
                this.setValueObject(num);
            }

            this.v = text;
        }
        catch (Exception e) {
            this.v = text;
        }
    }

    public void setRangeText(int dontTypeFrom1To2, String text) {
        try {
            char dec = DecimalFormatSymbols.getInstance().getDecimalSeparator();
            // Unlike setText, input using the custom separator is stored reformatted through
            // formatNumber. Plain parseable input and unparseable input are stored as typed.
            // value_object is never touched, and any selector other than 1 writes the To end.
            if ((text.contains(this.delim_dec)) && !(String.valueOf(this.delim_dec).equalsIgnoreCase(this.getDecimalPoint()))) {
                String parts[] = text.split(this.delim_dec);
                String intPart = parts[0].replaceAll("[^0-9-]", "");
                String decPart = parts[1].replaceAll("[^0-9]", "");
                Double num = Double.parseDouble(String.format("%s%s%s", intPart, this.getDecimalPoint(), decPart));
                if (dontTypeFrom1To2 == 1)
                    this.vFrom = this.formatNumber(num);
                else
                    this.vTo = this.formatNumber(num);
            }
            else {
                Double num = Double.parseDouble(text);
                if (dontTypeFrom1To2 == 1)
                    this.vFrom = text;
                else
                    this.vTo = text;
            }
        }
        catch (Exception e) {
            if (dontTypeFrom1To2 == 1)
                this.vFrom = text;
            else
                this.vTo = text;
        }
    }

    public String getDelimThou() {
        return delim_thou;
    }

    public void setDelimThou(String delim_thou) {
        this.delim_thou = delim_thou;
    }

    public String getDelimDec() {
        return delim_dec;
    }

    public void setDelimDec(String delim_dec) {
        this.delim_dec = delim_dec;
    }
}
