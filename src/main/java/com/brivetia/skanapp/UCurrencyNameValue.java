/*
 * Pairs a display name with a UCurrency value, plus optional sample and symbol strings, in one
 * serializable holder. The symbol is filled lazily from the currency's formatAmount() on first
 * read and then kept in the field.
 */
package com.brivetia.skanapp;

import java.io.Serializable;

public class UCurrencyNameValue implements Serializable {
    private static final long serialVersionUID = 7889L;
    private String name;
    private UCurrency value;
    private String sample;
    private String symbol;

    public UCurrencyNameValue() {
    }

    public UCurrencyNameValue(String name, UCurrency value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UCurrency getValue() {
        return value;
    }

    public void setValue(UCurrency value) {
        this.value = value;
    }

    public String getSample() {
        return sample;
    }

    public void setSample(String sample) {
        this.sample = sample;
    }

    public String getSymbol() {
        // The first successful formatAmount() result is cached. Any exception, including a null
        // value, returns an empty string and leaves symbol null, so the next call tries again.
        try {
            if (this.symbol == null) {
                this.symbol = this.value.formatAmount();
            }
            return symbol;
        }
        catch (Exception e) { return ""; }
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }
}
