/*
 * Serializable record of one task holding an id, name, code, flag and an allowed marker kept as an
 * int; the getters and setters only copy fields.
 */
package com.brivetia.skanapp;

import java.io.Serializable;

public class UTask implements Serializable {
	private static final long serialVersionUID = 7889L;

	private 	int task_id;
	private		String task_name;
	private 	String task_code;
	private		int is_allowed;
	private		int task_flag;

	public UTask() { }
	/**
	 * The argument order puts task_flag before is_allowed, unlike the field order, so callers must
	 * pass them in that order.
	 */
	public UTask(int task_id, String task_name, String task_code, int task_flag, int is_allowed) {
		this.task_id 	= task_id;
		this.task_name 	= task_name;
		this.task_code 	= task_code;
		this.task_flag	= task_flag;
		this.is_allowed	= is_allowed;
	}

	public String getTaskName() {
		return task_name;
	}

	public void setTaskName(String task_name) {
		this.task_name = task_name;
	}

	public int getTaskFlag() {
		return task_flag;
	}

	public void setTaskFlag(int task_flag) {
		this.task_flag = task_flag;
	}

	public int getTaskId() {
		return task_id;
	}

	public void setTaskId(int task_id) {
		this.task_id = task_id;
	}

	public String getTaskCode() {
		return task_code;
	}

	public void setTaskCode(String task_code) {
		this.task_code = task_code;
	}

	public int getAllowed() {
		return is_allowed;
	}

	public void setAllowed(int is_allowed) {
		this.is_allowed = is_allowed;
	}

	// Public static final objects definition

	public static final int TASK_USER_ADD 					= 101;
	/**
	 * Together with TASK_USER_ADD above, these fourteen codes run from 101 to 114 and equal the
	 * values of the same-named UTaskType constants, so any of them can be passed to
	 * UTaskType.fromValue; UTaskType also has 115 and 116, which have no constant here.
	 */
	public static final int TASK_USER_DELETE 				= 102;
	public static final int TASK_USER_SET_PWD 				= 103;
	public static final int TASK_USER_SET_TASK 				= 104;
	public static final int TASK_ADD_FILE					= 105;
	public static final int TASK_VIEW_FILE					= 106;
	public static final int TASK_UPDATE_FILE				= 107;
	public static final int TASK_DELETE_FILE				= 108;
	public static final int TASK_BACKUP_DB					= 109;
	public static final int TASK_RESTORE_DB					= 110;
	public static final int TASK_EXPORT_DB					= 111;
	public static final int TASK_CATEGORY_ADD				= 112;
	public static final int TASK_CATEGORY_UPDATE			= 113;
	public static final int TASK_CATEGORY_DELETE			= 114;
}
