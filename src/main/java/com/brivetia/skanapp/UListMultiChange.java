/*
 * Holds a list of UChoiceItem entries and a 64-bit selection mask. The constructor copies each
 * item through UChoiceItem's copy constructor. The mask, and any list passed to setItems, are
 * stored as given, and this class never interprets the mask.
 */
package com.brivetia.skanapp;

import java.io.Serializable;
import java.util.ArrayList;

public class UListMultiChange implements Serializable {

	private static final long serialVersionUID = 7889L;

    private ArrayList<UChoiceItem> v;
    private long selected_idx_flag;
    
    public UListMultiChange() {
    }

	public UListMultiChange(ArrayList<UChoiceItem> items, long selected_index_flag) {
    	if (items != null) {
    		this.v = new ArrayList<>();
    		for (UChoiceItem item : items) {
    			this.v.add(new UChoiceItem(item));
    		}
    	}
    	this.selected_idx_flag = selected_index_flag;
    }

	public ArrayList<UChoiceItem> getItems() {
		return v;
	}

	public long getSelectedFlag() {
		return selected_idx_flag;
	}

	public void setSelectedFlag(long selected_idx) {
		this.selected_idx_flag = selected_idx;
	}

	public void setItems(ArrayList<UChoiceItem> items) {
		this.v = items;
	}

}
