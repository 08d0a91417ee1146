/*
 * Maps each search item kind to a fixed integer code and back. The map is filled once as the enum
 * loads, and fromValue returns null for any code outside 0 to 3.
 */
package com.brivetia.skanapp;

import java.util.HashMap;
import java.util.Map;

public enum USearchItemType {
	Database(0),
	FileGroup(1),
	File(2),
	Computer(3)
	;

	private int value;
	private static final Map<Integer, USearchItemType> valuesByCode = new HashMap<>();

    USearchItemType(int value) {
        this.value = value;
    }

    static {
    	  for (USearchItemType e : values()) {
    	     valuesByCode.put(e.value, e);
    	  }
    }
	
    public int getValue() {return this.value;}

    public static USearchItemType fromValue(int code) {
    	return valuesByCode.get(code);
    }
}
