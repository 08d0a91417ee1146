/*
 * Maps each UI task to a fixed integer code and back. fromValue looks the code up in a map filled
 * once when the enum class loads, and returns null for any code not listed.
 */
package com.brivetia.skanapp;

import java.util.HashMap;
import java.util.Map;

public enum UITask {
	None(0),
	DoPendingInits(1),
	OnGotExternalStoragePem(2)
	;

	private int value;
	private static final Map<Integer, UITask> valuesByCode = new HashMap<>();

    UITask(int value) {
        this.value = value;
    }

    static {
    	  for (UITask e : values()) {
    	     valuesByCode.put(e.value, e);
    	  }
    }
	
    public int getValue() {return this.value;}

    public static UITask fromValue(int code) {
    	return valuesByCode.get(code);
    }
}
