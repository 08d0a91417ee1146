/*
 * Carries a transaction id together with an error id and an error message. The constructor takes
 * them in the order error id, message, transaction id, which differs from the field order, so
 * callers must follow the parameter list.
 */
package com.brivetia.skanapp;

import java.io.Serializable;

public class UResponseMessage implements Serializable {

	private static final long serialVersionUID = 7889L;

	private int transaction_id;
	private int error_id;
	private String error_message;

	public UResponseMessage() {
	}

	public UResponseMessage(int error_id, String error_message, int transaction_id) {
		this.error_id = error_id;
		this.error_message = error_message;
		this.transaction_id = transaction_id;
	}

	public int getTransactionId() {
		return transaction_id;
	}

	public void setTransactionId(int transaction_id) {
		this.transaction_id = transaction_id;
	}

	public int getErrorId() {
		return error_id;
	}

	public void setErrorId(int error_id) {
		this.error_id = error_id;
	}

	public String getErrorMessage() {
		return error_message;
	}

	public void setErrorMessage(String error_message) {
		this.error_message = error_message;
	}
}
