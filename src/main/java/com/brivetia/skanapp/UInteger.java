/*
 * Holds a value as text plus a separate from value and to value. The string constructor seeds all
 * three with the same text. getValueFor and setValueFor pick vFrom when the argument is 1 and vTo
 * for any other number.
 */
package com.brivetia.skanapp;

import java.io.Serializable;

public class UInteger implements Serializable {
	
	private static final long serialVersionUID = 7889L;
    private String v;
    private String vFrom;
    private String vTo;
    
    public UInteger() {
    }

    public UInteger(UInteger obj) {
    	this.v = new String(obj.v);
    	this.vFrom = new String(obj.vFrom);
    	this.vTo = new String(obj.vTo);
    }
    
    public UInteger(String val) {
    	this.v = val;
    	this.vFrom = val;
    	this.vTo = val;
    }
    
	public String getValue() {return v;}
	
	public String getValueFor(int from) {return from == 1 ? vFrom : vTo;}

	public void setValue(String value) {this.v = value;}
	
	public void setValueFor(int from, String value) {
		if (from == 1) {
			this.vFrom = value;
		} else {
			this.vTo = value;
		}
	}
}
