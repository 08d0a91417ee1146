/*
 * Holds a list of strings with one selected index. The constructor copies the given items into a
 * fresh list and leaves the list null when items is null, while setItems keeps the caller's list
 * as it is.
 */
package com.brivetia.skanapp;

import java.io.Serializable;
import java.util.ArrayList;

public class UList implements Serializable {

	private static final long serialVersionUID = 7889L;

    private ArrayList<String> v;
    private int selected_idx;
    
    public UList() {
    }

    public UList(ArrayList<String> items, int selected_index) {
    	if (items != null) {
    		this.v = new ArrayList<>();
    		for (String item : items) {
    			this.v.add(new String(item));
    		}
    	}
    	this.selected_idx = selected_index;
    }

	public String getSelectedItem() {
		// Returns "" instead of throwing when the list is null or the index is outside 0 to
		// size-1, for example -1 or 3 when there are three items.
		if (v == null || selected_idx < 0 || selected_idx >= v.size()) return "";
		if (v.size() > 0) {
			return v.get(selected_idx);
		}
		return "";
	}

	public ArrayList<String> getItems() {
		return v;
	}

	public int getSelectedIndex() {
		return selected_idx;
	}

	public void setSelectedIndex(int selected_idx) {
		this.selected_idx = selected_idx;
	}

	public void setItems(ArrayList<String> items) {
		this.v = items;
	}
}
