/*
 * Serializable role record with an id, name, code and int task flag, filled through the
 * constructor or the setters.
 */
package com.brivetia.skanapp;

import java.io.Serializable;

public class UUserRole implements Serializable {
	private static final long serialVersionUID = 7889L;

	private 	int role_id;
	private		String role_name;
	private 	String role_code;
	private		int role_task_flag;

	public UUserRole() { }

	public UUserRole(int role_id, String role_name, String role_code, int role_task_flag) {
		this.role_id 	= role_id;
		this.role_name 	= role_name;
		this.role_code 	= role_code;
		this.role_task_flag = role_task_flag;
	}

	public int getRoleTaskFlag() {
		return role_task_flag;
	}
	public void setRoleTaskFlag(int role_task_flag) {
		this.role_task_flag = role_task_flag;
	}

	public String getRoleCode() {
		return role_code;
	}

	public void setRoleCode(String role_code) {
		this.role_code = role_code;
	}

	public int getRoleId() {
		return role_id;
	}

	public void setRoleId(int role_id) {
		this.role_id = role_id;
	}

	public String getRoleName() {
		return role_name;
	}

	public void setRoleName(String role_name) {
		this.role_name = role_name;
	}


	/**
	 * Fixed role ids 1, 2 and 3 for comparing with getRoleId; nothing in this class checks that a
	 * role's id is one of them.
	 */
	public static final int ROLE_1 = 1;
	public static final int ROLE_2 = 2;
	public static final int ROLE_3 = 3;
}
