/*
 * Serializable id and name pair for a group; UUserGroup keeps its privacy group list as these,
 * fills it in setPrivacyUserGroups and returns fresh copies from getSelectedPrivacyUserGroups.
 */
package com.brivetia.skanapp;

import java.io.Serializable;

public class UUserGroupBase implements Serializable {
	private static final long serialVersionUID = 7889L;

	private 	int user_group_id;
	private		String user_group_name;

	public UUserGroupBase() { }

	public UUserGroupBase(int user_group_id, String user_group_name) {
		this.user_group_id 	= user_group_id;
		this.user_group_name 	= user_group_name;
	}


	public String getUserGroupName() {
		return user_group_name;
	}

	public void setUserGroupName(String user_group_name) {
		this.user_group_name = user_group_name;
	}

	public int getUserGroupId() {
		return user_group_id;
	}

	public void setUserGroupId(int user_group_id) {
		this.user_group_id = user_group_id;
	}
}
