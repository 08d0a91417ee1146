/*
 * Describes a user with id, name, role, enabled state and a task list whose chosen entries are
 * marked by bits of a long. isTaskSelected reads those bits, and getSelectedTasks and
 * getUserTasksValue walk the list in order to pick tasks. copyFrom duplicates another user with
 * fresh task copies.
 */
package com.brivetia.skanapp;

import java.io.Serializable;
import java.util.ArrayList;

public class UUserBase implements Serializable {
	private static final long serialVersionUID = 7889L;

	private 	int user_id;
	private		String user_name;
	private		int role_id;
	private 	String role_name;
	private ArrayList<UTaskBase> user_tasks;
	/**
	 * Bit i marks the task at position i in user_tasks, so reordering or inserting into that list
	 * changes which tasks the flag selects.
	 */
	private long user_tasks_selected_idx_flag = 0;
	private String user_tasks_value;
	private boolean enabled;

	public UUserBase() { }

	public UUserBase(int user_id, String user_name, int role_id, String role_name) {
		super();
		this.user_id 	= user_id;
		this.user_name 	= user_name;
		this.role_id 	= role_id;
		this.role_name 	= role_name;
	}

	public void copyFrom(UUserBase _other) {
		user_id  = _other.getUserId();
		user_name = _other.getUserName();
		role_id = _other.getRoleId();
		role_name = _other.getRoleName();
		enabled = _other.enabled;
		user_tasks_value = _other.user_tasks_value;
		user_tasks_selected_idx_flag = _other.user_tasks_selected_idx_flag;
		// The existing list object is cleared and refilled rather than replaced, so a reference
		// already taken from getUserTasks sees the copied tasks.
		if(user_tasks != null)
			user_tasks.clear();
		else
			user_tasks = new ArrayList<UTaskBase>();
		if(_other.user_tasks != null) {
			for (UTaskBase task : _other.user_tasks) {
				user_tasks.add(new UTaskBase(task.getTaskId(), task.getTaskName()));
			}
		}
	}


	/**
	 * Builds the string only when none is stored and tasks exist, then keeps it, so later flag or
	 * list changes appear only after setUserTasksValue stores null or empty; tasks Add and View
	 * with flag 1 give "· Add ·".
	 */
	public String getUserTasksValue() {

		// Populate the task list value for display when it is not set yet
		if((user_tasks_value == null || user_tasks_value.isEmpty()) &&
				user_tasks != null && user_tasks.size() > 0) {
			StringBuilder task_list_value = new StringBuilder();
			task_list_value.append('\u00B7');
			int idx = 0;
			for (UTaskBase task : user_tasks) {
				if(isTaskSelected(idx++)) {
					task_list_value.append(String.format(" %s %c", task.getTaskName()
							, '\u00B7'));
				}
			}
			user_tasks_value = task_list_value.toString();
		}
		return user_tasks_value;
	}
	public void setUserTasksValue(String _user_tasks_value) {
		user_tasks_value = _user_tasks_value;
	}

	public boolean containsTaskId(int taskId) {
		if(user_tasks == null)
			return false;
		for(UTaskBase task : user_tasks) {
			if (task.getTaskId() == taskId)
					return true;
		}
		return false;
	}

	public ArrayList<UTaskBase> getUserTasks() {
		return user_tasks;
	}
	/**
	 * Only the first 32 tasks are considered, and each selected one is copied into a new
	 * UTaskBase, so the returned list shares no objects with this user.
	 */
	public ArrayList<UTaskBase> getSelectedTasks() {
		ArrayList<UTaskBase> arrayList = new ArrayList<UTaskBase>();
		int idxFlag = 0;
		for(UTaskBase task : user_tasks) {
			if(idxFlag == 32)
				break;
			if(isTaskSelected(idxFlag++))
				arrayList.add(new UTaskBase(task.getTaskId(), task.getTaskName()));
		}
		return arrayList;
	}

	/**
	 * Shifts 1 left inx times to reach bit inx, so index 2 tests mask 4; with flag 5 (binary 101)
	 * indices 0 and 2 are selected and index 1 is not.
	 */
	public boolean isTaskSelected(int inx) {
		long selectorFlag = 1;
		try {
			for (int i = 1;i<=inx;i++) {
				selectorFlag <<= 1;
			}
				return ((user_tasks_selected_idx_flag & selectorFlag) > 0);
		}
		catch (Exception ig){
			return false;
		}
	}

	public void setUserTasks(ArrayList<UTaskBase> user_tasks) {
		this.user_tasks = user_tasks;
	}
	public long getUserTasksSelectedIdxFlag() {
		return user_tasks_selected_idx_flag;
	}
	public void setUserTasksSelectedIdxFlag(long user_tasks_selected_idx_flag) {
		this.user_tasks_selected_idx_flag = user_tasks_selected_idx_flag;
	}

	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean _enabled) {
		this.enabled = _enabled;
	}
	public int getUserId() {
		return user_id;
	}

	public void setUserId(int user_id) {
		this.user_id = user_id;
	}

	public String getUserName() {
		return user_name;
	}

	public void setUserName(String user_name) {
		this.user_name = user_name;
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
}
