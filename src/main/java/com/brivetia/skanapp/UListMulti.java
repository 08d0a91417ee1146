/*
 * Holds a list of strings plus a 64-bit mask in which bit i marks item i as selected. setSelected
 * and isSelected build the bit by shifting 1 left idx times. getSelectedText joins the selected
 * items in list order, and clearOutOfRangeSelections drops bits past the end of a shortened list.
 */
package com.brivetia.skanapp;

import java.io.Serializable;
import java.util.ArrayList;

public class UListMulti implements Serializable {

	private static final long serialVersionUID = 7889L;

	private ArrayList<String> v;
	private long selected_idx_flag;
	
	public UListMulti() {
	}

    public UListMulti(ArrayList<String> items, long selected_index_flag) {
    	if (items != null) {
    		this.v = new ArrayList<>();
    		for (String item : items) {
    			this.v.add(new String(item));
    		}
    	}
    	this.selected_idx_flag = selected_index_flag;
    }
	
    public String getSelectedText() {
    	String ret = "";
    	try {
	    	if (selected_idx_flag > 0) {
	    		StringBuilder sb = new StringBuilder();
	    		long bit = 1;
	    		for (int i = 0; i < v.size(); i++) {
	    			if ((selected_idx_flag & bit) > 0) {
	    				if (sb.length() > 0) {
	    					sb.append(String.format(" %c ", (char) ('\u00b7')));
	    				}
	    				sb.append(v.get(i));
	    			}
	    			bit <<= 1;
	    		}
	    		ret = sb.toString();
	    	}
    	} catch (Exception ex) {}
    	return ret;
    }

    public void clearOutOfRangeSelections() {
		long bit = (long) 1;
		try {
			// idx runs from 1 to 64, and bit idx-1 is cleared when the list has fewer than idx
			// items. With three items, bits 3 to 63 are cleared and bits 0 to 2 are kept.
			for (int idx = 1; idx <= 64; idx++) {
				if (v.size() < idx) {
					long mask = (long) 0xffffffffffffffffL ^ bit;
					selected_idx_flag &= mask;					
				}
				bit <<= 1;
			}
		} catch (Exception ex) {}
    }
    
    /**
     * 
     * @param idx item index
     * @param value value to set
     */
    public boolean setSelected(int idx, boolean value) {
		long bit = (long) 1;
		// At index 64 or higher the bit has been shifted out to zero, so setting changes nothing
		// and isSelected reports false.
		for (int i = 1; i <= idx; i++) {
			bit <<= 1;
		}
		try {
			if (value) {
				selected_idx_flag |= bit;
			} else {
				long mask = (long) 0xffffffffffffffffL ^ bit;
				selected_idx_flag &= mask;
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
    
	public boolean isSelected(int idx) {
		long bit = (long) 1;
		for (int i = 1; i <= idx; i++) {
			bit <<= 1;
		}
		try {
			return ((selected_idx_flag & bit) > 0);
		} catch (Exception ex) {
			return false;
		}
	}

	public long getSelectedFlag() {
		return selected_idx_flag;
	}

	public void setSelectedFlag(long selected_idx) {
		this.selected_idx_flag = selected_idx;
	}

	public ArrayList<String> getItems() {
		return v;
	}

	public void setItems(ArrayList<String> items) {
		this.v = items;
	}

}
