/*
 * Holds a list of named currency entries and the index of the selected one;
 * getSelectedCurrencyCode returns the selected entry's value rendered through formatAmount.
 */
package com.brivetia.skanapp;

import java.io.Serializable;
import java.util.ArrayList;

// Currency Group Class

public class UCurrencyGroup implements Serializable {
    private static final long serialVersionUID = 7889L;
    private ArrayList<UCurrencyNameValue> currencies;
    private int selected_idx;

    public UCurrencyGroup() {
        this.selected_idx = 0;
    }

    /**
     * selected_idx keeps its default 0 here as well.
     */
    public UCurrencyGroup(ArrayList<UCurrencyNameValue> currencies) {
        this.currencies = currencies;
    }

    public ArrayList<UCurrencyNameValue> getCurrencies() {
        return currencies;
    }

    public void setCurrencies(ArrayList<UCurrencyNameValue> currencies) {
        this.currencies = currencies;
    }

    public int getSelectedIdx() {
        return selected_idx;
    }

    public void setSelectedIdx(int selected_idx) {
        this.selected_idx = selected_idx;
    }

    /**
     * Returns "" when the list is null or the index is outside 0 to size-1; otherwise it returns
     * whatever formatAmount yields for the selected entry's value.
     */
    public String getSelectedCurrencyCode() {
        if (currencies != null && this.selected_idx >= 0 && this.selected_idx < currencies.size()) {
            return currencies.get(this.selected_idx).getValue().formatAmount();
        }

        return "";
    }

}
