/*
 * Carries a database guid, a user name, a password and a locale, and toJson4 turns them into JSON
 * with Gson.
 */
package com.brivetia.skanapp;

import com.google.gson.Gson;

import java.io.Serializable;

public class ULogin implements Serializable {
    private static final long serialVersionUID = 7889L;
	
    private String db_guid;
    private String user_name;
    private String password;
    private String locale;
    
    public ULogin() {
    }
    
    public ULogin(String db_guid, String user_name, String password, String locale) {
    	this.db_guid = db_guid;
    	this.user_name = user_name;
    	this.password = password;
    	this.locale = locale;
    }

	public String getDbGuid() {
		return db_guid;
	}

	public void setDbGuid(String db_guid) {
		this.db_guid = db_guid;
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getUserName() {
		return user_name;
	}

	public void setUserName(String user_name) {
		this.user_name = user_name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * Gson writes each non-transient field under its Java field name, so the keys are db_guid,
	 * user_name, password and locale. Null fields are left out by default. Any failure yields ""
	 * rather than an exception.
	 */
	public String toJson4() {
		try {
			Gson gson = new Gson();
			String json = gson.toJson(this);
			return json;
		} catch (Exception e) {

		}
		return "";
	}
}
