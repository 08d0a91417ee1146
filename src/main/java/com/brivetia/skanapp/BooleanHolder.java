package com.brivetia.skanapp;

/**
 * Mutable boolean holder used as an out parameter.
 */
@SuppressWarnings("unused")
public class BooleanHolder {
	/**
	 * Written by the callee so the caller can read a second result after the call.
	 */
	public boolean value;

	public BooleanHolder(boolean property) {
		this.value = property;
	}
}
