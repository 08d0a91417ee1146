/*
 * Mutable boolean holder, letting a callee set a value the caller reads back.
 */
package com.brivetia.skanapp;

public class BoolRef {
	public boolean Value = false;

	public BoolRef(boolean value) {
		Value = value;
	}
}
