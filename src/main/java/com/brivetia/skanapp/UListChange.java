/*
 * Keeps one selected index over a list of UChoiceItem entries. The constructor copies each item
 * through UChoiceItem's copy constructor into a fresh list, while setItems stores the given list
 * by reference.
 */
package com.brivetia.skanapp;

import java.io.Serializable;
import java.util.ArrayList;

public class UListChange implements Serializable {

	private static final long serialVersionUID = 7889L;

    private ArrayList<UChoiceItem> v;
    private int selected_idx;
    
    public UListChange() {
    }

    public UListChange(ArrayList<UChoiceItem> items, int selected_index) {
    	if (items != null) {
    		this.v = new ArrayList<>();
    		for (UChoiceItem item : items) {
    			this.v.add(new UChoiceItem(item));
    		}
    	}
    	this.selected_idx = selected_index;
    }

	public UChoiceItem getSelectedItem() {
		// An index below zero, or at or past the list size, yields null rather than an exception.
		if (selected_idx < 0 || selected_idx >= v.size()) return null;
		if (v.size() > 0) {
			return v.get(selected_idx);
		}
		return null;
	}

	public ArrayList<UChoiceItem> getItems() {
		return v;
	}

	public int getSelectedIndex() {
		return selected_idx;
	}

	public void setSelectedIndex(int selected_idx) {
		this.selected_idx = selected_idx;
	}

	public void setItems(ArrayList<UChoiceItem> items) {
		this.v = items;
	}
}
