/*
 * Holds a currency amount as a plain decimal string in three slots: v, plus vFrom and vTo for a
 * range. It also keeps currency codes, a fraction digit count, and a language and country used to
 * build a Locale. The parse methods turn localized input that carries a currency symbol back into
 * a plain decimal string. The format methods render the stored strings with the locale's currency
 * format at exactly min_unit fraction digits. formatAmount and formatAmountAt first call the
 * matching parse method when the stored string is not a plain number.
 */
package com.brivetia.skanapp;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.Locale;

// Currency Class

public class UCurrency implements Serializable {
    private static final long serialVersionUID = 7889L;
    private String language2;
    private String country2;
    private String v;
    private String vFrom;
    private String vTo;
    private String acode;
    private int ncode;
    private int min_unit;

    public UCurrency() {
    }

    public UCurrency(UCurrency org_object) {
        this.initialize(org_object.v, org_object.acode, org_object.ncode, org_object.min_unit, org_object.language2, org_object.country2);
    }

    public UCurrency(String value, String acode, int ncode, int min_unit, String language, String country) {
        this.initialize(value, acode, ncode, min_unit, language, country);
    }

    /**
     * All three amount slots start from the same value. new String(null) throws
     * NullPointerException, so value, acode, language and country must be non-null. The copy
     * constructor passes only v, so the copy's vFrom and vTo are reset to it.
     */
    public void initialize(String value, String acode, int ncode, int min_unit, String language, String country) {
        this.v = new String(value);
        this.vFrom = new String(value);
        this.vTo = new String(value);
        this.acode = new String(acode);
        this.ncode = ncode;
        this.min_unit = min_unit;
        this.language2 = new String(language);
        this.country2 = new String(country);
    }

    public String getLanguage() { return this.language2; }

    public void setLanguage(String language) { this.language2 = language; }

    public String getCountry() { return this.country2; }

    public void setCountry(String country) { this.country2 = country; }

    /**
     * Example: v "1234.5" with language "en", country "US" and min_unit 2 gives "$1,234.50". If v
     * does not parse as a double, parseAmount rewrites it; if v still does not parse, the second
     * parse throws and "" is returned.
     */
    public String formatAmount() {
        try { double value_d = Double.parseDouble(this.v); }
        catch (Exception e) { try { this.parseAmount(this.v); } catch (Exception e2) { return ""; } }

        try {
            Locale locale = new Locale(language2, country2);
            NumberFormat nf = NumberFormat.getCurrencyInstance(locale);
            nf.setMinimumFractionDigits(min_unit);
            nf.setMaximumFractionDigits(min_unit);
            return nf.format(Double.parseDouble(this.v));
        }
        catch (Exception exception) {
        }

        return "";
    }

    public String getCurrencySymbol() {
        try {
            Locale locale = new Locale(language2, country2);
            NumberFormat nf = NumberFormat.getCurrencyInstance(locale);
            Currency currency = nf.getCurrency();
            return currency.getSymbol(locale);
        }
        catch (Exception e) { return ""; }
    }

    /**
     * at_flag 1 selects vFrom and any other value selects vTo; otherwise this works like
     * formatAmount.
     */
    public String formatAmountAt(int at_flag) {
        try { double value_d = Double.parseDouble(at_flag == 1 ? this.vFrom: this.vTo); }
        catch (Exception e) { try { this.parseAmountAt(at_flag, (at_flag == 1 ? this.vFrom: this.vTo)); } catch (Exception e2) { return ""; } }

        try {
            Locale locale = new Locale(language2, country2);
            NumberFormat nf = NumberFormat.getCurrencyInstance(locale);
            nf.setMinimumFractionDigits(min_unit);
            nf.setMaximumFractionDigits(min_unit);
            return nf.format(Double.parseDouble(at_flag == 1 ? this.vFrom: this.vTo));
        }
        catch (Exception e) { return ""; }
    }

    public String formatDouble(Double value_d) {
        try {
            Locale locale = new Locale(language2, country2);
            NumberFormat nf = NumberFormat.getCurrencyInstance(locale);
            nf.setMinimumFractionDigits(min_unit);
            nf.setMaximumFractionDigits(min_unit);
            return nf.format(value_d);
        }
        catch (Exception e) { return ""; }
    }

    /**
     * Example for en_US: "-$1,234.50" loses the symbol to become "-1,234.50", then loses the
     * grouping comma to become "-1234.50". parseBigDecimal drops the minus sign and yields the
     * positive amount, so the leading "-" is used to store the negated amount. On any failure v
     * keeps its old value.
     */
    public void parseAmount(String o_value) {
        try {
            Locale locale = new Locale(language2, country2);

            NumberFormat nf = NumberFormat.getCurrencyInstance(locale);

            Currency currency = nf.getCurrency();

            String symbol = currency.getSymbol(locale);

            DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);

            String value_p = o_value.replace(symbol, "");
            value_p = value_p.replaceAll(" ", "");

            Character thousandSeparator = symbols.getGroupingSeparator();
            Character decimalSeparator = symbols.getDecimalSeparator();

            value_p = value_p.replace(thousandSeparator.toString(), "");

            BigDecimal value_d = parseBigDecimal(value_p, locale);

            this.v = value_p.startsWith("-") ? value_d.negate().toString() : value_d.toString();
        }
        catch (Exception e) {}

    }

    /**
     * Follows the same steps as parseAmount, storing the result in vFrom when at_flag is 1 and in
     * vTo otherwise.
     */
    public void parseAmountAt(int at_flag, String o_value) {
        try {
            Locale locale = new Locale(language2, country2);

            NumberFormat nf = NumberFormat.getCurrencyInstance(locale);

            Currency currency = nf.getCurrency();

            String symbol = currency.getSymbol(locale);

            DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);

            String value_p = o_value.replace(symbol, "");
            value_p = value_p.replaceAll(" ", "");

            Character thousandSeparator = symbols.getGroupingSeparator();

            value_p = value_p.replace(thousandSeparator.toString(), "");

            BigDecimal value_d = parseBigDecimal(value_p, locale);

            if (at_flag == 1) {
                this.vFrom = value_p.startsWith("-") ? value_d.negate().toString() : value_d.toString();
            }
            else {
                this.vTo = value_p.startsWith("-") ? value_d.negate().toString() : value_d.toString();
            }
        }
        catch (Exception e) {}

    }

    /**
     * Keeps only digits, dots and commas, so signs and letters are removed, then parses with the
     * locale's number format. setParseBigDecimal makes a DecimalFormat return a BigDecimal, which
     * the cast depends on. An input with nothing parseable left throws ParseException.
     */
    public static BigDecimal parseBigDecimal(String value, Locale locale) throws ParseException {
        NumberFormat format = NumberFormat.getNumberInstance(locale);
        if (format instanceof DecimalFormat) {
            ((DecimalFormat) format).setParseBigDecimal(true);
        }
        return (BigDecimal)format.parse(value.replaceAll("[^\\d.,]",""));
    }

    public String getAcode() {
        return acode;
    }

    public void setAcode(String acode) {
        this.acode = acode;
    }

    public int getNcode() {
        return ncode;
    }

    public void setNcode(int ncode) {
        this.ncode = ncode;
    }

    public int getMinUnit() {
        return min_unit;
    }

    public void setMinUnit(int min_unit) {
        this.min_unit = min_unit;
    }

}
