/*
 * Bundles a transaction id with lists of categories to add, delete and update, plus a login. The
 * four-argument constructor leaves login null, so setLogin must be called separately when a login
 * is needed. All lists are stored by reference, so later changes by the caller show through.
 */
package com.brivetia.skanapp;

import java.io.Serializable;
import java.util.ArrayList;

public class USearchItemUpdate implements Serializable {

	private static final long serialVersionUID = 7889L;

	private ULogin login;
	private int transaction_id;
	private ArrayList<UCategoryBase> cats2add;
	private ArrayList<UCategoryBase> cats2del;
	private ArrayList<UCategoryBase> cats2upd;

	public USearchItemUpdate() {
	}

	public USearchItemUpdate(int transaction_id, ArrayList<UCategoryBase> cats2add, ArrayList<UCategoryBase> cats2del, ArrayList<UCategoryBase> cats2upd) {
		this.transaction_id = transaction_id;
		this.cats2add = cats2add;
		this.cats2del = cats2del;
		this.cats2upd = cats2upd;
	}

	public ULogin getLogin() {
		return login;
	}

	public void setLogin(ULogin login) {
		this.login = login;
	}

	public int getTransactionId() {
		return transaction_id;
	}

	public void setTransactionId(int transaction_id) {
		this.transaction_id = transaction_id;
	}

	public ArrayList<UCategoryBase> getCats2add() {
		return cats2add;
	}

	public void setCats2add(ArrayList<UCategoryBase> cats2add) {
		this.cats2add = cats2add;
	}

	public ArrayList<UCategoryBase> getCats2del() {
		return cats2del;
	}

	public void setCats2del(ArrayList<UCategoryBase> cats2del) {
		this.cats2del = cats2del;
	}

	public ArrayList<UCategoryBase> getCats2upd() {
		return cats2upd;
	}

	public void setCats2upd(ArrayList<UCategoryBase> cats2upd) {
		this.cats2upd = cats2upd;
	}
}
