/*
 * Serializable id and name pair for a task; UUserBase keeps a list of these and makes new ones
 * field by field in copyFrom and getSelectedTasks.
 */
package com.brivetia.skanapp;

import java.io.Serializable;

public class UTaskBase implements Serializable {
	private static final long serialVersionUID = 7889L;

	private 	int task_id;
	private		String task_name;

	public UTaskBase() { }

	public UTaskBase(int task_id, String task_name) {
		this.task_id 	= task_id;
		this.task_name 	= task_name;
	}

	public String getTaskName() {
		return task_name;
	}

	public void setTaskName(String task_name) {
		this.task_name = task_name;
	}

	public int getTaskId() {
		return task_id;
	}

	public void setTaskId(int task_id) {
		this.task_id = task_id;
	}
}
