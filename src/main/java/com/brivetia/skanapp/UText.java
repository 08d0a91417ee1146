/*
 * Serializable holder for a single text value, read and replaced through getText and setText.
 */
package com.brivetia.skanapp;

import java.io.Serializable;

public class UText implements Serializable {
	private static final long serialVersionUID = 7889L;


	private String v;

	public UText() { }
	public UText(String _text) {
		this.v = _text;
	}

	public String getText() {
		return v;
	}
	public void setText(String _text) {
		this.v = _text;
	}
}
