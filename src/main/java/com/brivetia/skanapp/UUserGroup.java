/*
 * Describes a group of users with id, name, privacy type, enabled state and members, plus a list
 * of privacy groups whose chosen entries are bits of a long, bit i for index i.
 * setPrivacyUserGroups fills that list, and setPrivacyUserGroupSelected sets or clears a group's
 * bit. isPrivacyUserGroupSelected, getSelectedPrivacyUserGroups and getPrivacyUserGroupsValue read
 * the bits back, and containsUser and getUserNames read the members.
 */
package com.brivetia.skanapp;

import java.io.Serializable;
import java.util.ArrayList;

public class UUserGroup implements Serializable {
	private static final long serialVersionUID = 7889L;

	private 	int user_group_id;
	private		String user_group_name;
	private		int privacy_type_id;
	private 	String privacy_type_name;
	private		String search_value;
	private 	ArrayList<UUserBase> user_group_value;
	private		ULogin login;

	private String privacy_user_groups_value;
	private ArrayList<UUserGroupBase> privacy_user_groups;
	/**
	 * Bit positions follow the order of privacy_user_groups, so the list must be filled before
	 * bits are set and must keep that order while the flag is in use.
	 */
	private long privacy_user_groups_selected_idx_flag = 0;

	private boolean isEnabled;
	public boolean isEnabled() {
		return isEnabled;
	}
	public boolean containsUser(int user_id) {
		if(user_group_value == null)
			return false;

		for (UUserBase ubase : user_group_value) {
			if(ubase.getUserId() == user_id)
				return true;
		}
		return false;
	}

	public void setEnabled(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	public String getSearchValue() {
		return search_value;
	}

	public void setSearchValue(String search_value) {
		this.search_value = search_value;
	}

	public ArrayList<UUserBase> getUserGroupValue() {
		return user_group_value;
	}

	public void setUserGroupValue(ArrayList<UUserBase> user_group_value) {
		this.user_group_value = user_group_value;
	}

	public ULogin getLogin() {
		return login;
	}

	public void setLogin(ULogin login) {
		this.login = login;
	}

	public boolean hasPrivacyUserGroup(int user_group_id) {
		if(privacy_user_groups == null)
			return false;

		for(UUserGroupBase group : privacy_user_groups) {
			if(group.getUserGroupId() == user_group_id)
				return true;
		}
		return false;
	}

	/**
	 * An id not in the privacy list is ignored and the flag stays unchanged.
	 */
	public void setPrivacyUserGroupSelected(int user_group_id, boolean isSelected) {
		if(hasPrivacyUserGroup(user_group_id)) {
			if(isSelected)
				selectPrivacyUserGroup(user_group_id);
			else
				deselectPrivacyUserGroup(user_group_id);
		}
	}

	/**
	 * Counts the positions before the first group with this id and shifts the bit that far; with
	 * ids 7, 9 and 12, selecting 12 shifts twice and ORs in 4. It is reached only after
	 * setPrivacyUserGroupSelected has confirmed that the id is present.
	 */
	private void selectPrivacyUserGroup(int user_group_id) {
		long selectorFlag = 1;

		for(UUserGroupBase group : privacy_user_groups) {
			if(group.getUserGroupId() == user_group_id)
				break;
			selectorFlag <<= 1;
		}
		privacy_user_groups_selected_idx_flag |= selectorFlag;
	}

	/**
	 * Finds the bit the same way as selectPrivacyUserGroup and clears it with AND NOT; with flag 5
	 * and id 7 at index 0 the flag becomes 4.
	 */
	private void deselectPrivacyUserGroup(int user_group_id) {
		long selectorFlag = 1;
		for(UUserGroupBase group : privacy_user_groups) {
			if(group.getUserGroupId() == user_group_id)
				break;
			selectorFlag <<= 1;
		}
		privacy_user_groups_selected_idx_flag &= (~selectorFlag);
	}

	/**
	 * With firstTime true every group name is listed whatever the flag says, otherwise only
	 * selected ones. Once built, the result is kept until setPrivacyUserGroupsValue stores null or
	 * empty. Groups A and B with flag 2 and firstTime false give "· B ·".
	 */
	public String getPrivacyUserGroupsValue(boolean firstTime) {
		// Populate the group list value for display when it is not set yet
		if((privacy_user_groups_value == null || privacy_user_groups_value.isEmpty()) &&
				privacy_user_groups != null && privacy_user_groups.size() > 0) {
			StringBuilder group_list_value = new StringBuilder();
			group_list_value.append('\u00B7');
			int idx = 0;
			for (UUserGroupBase group : privacy_user_groups) {

				if(!firstTime) {
					if(isPrivacyUserGroupSelected(idx++)) {
						group_list_value.append(String.format(" %s %c", group.getUserGroupName(), '\u00B7'));
					}
				} else {
					group_list_value.append(String.format(" %s %c", group.getUserGroupName(), '\u00B7'));
				}
			}
			privacy_user_groups_value = group_list_value.toString();
		}
		return privacy_user_groups_value;
	}
	public void setPrivacyUserGroupsValue(String privacy_user_groups_value) {
		this.privacy_user_groups_value = privacy_user_groups_value;
	}

	/**
	 * Creates the list on first call, so callers always get a list they can add to.
	 */
	public ArrayList<UUserGroupBase> getPrivacyUserGroups() {
		if(privacy_user_groups == null)
			privacy_user_groups = new ArrayList<UUserGroupBase>();
		return privacy_user_groups;
	}
	/**
	 * With getAll true every group is copied; with getAll false only selected ones are, and the
	 * scan stops after 32 positions. Each result is a new UUserGroupBase.
	 */
	public ArrayList<UUserGroupBase> getSelectedPrivacyUserGroups(boolean getAll) {
		ArrayList<UUserGroupBase> selected = new ArrayList<UUserGroupBase>();

		int idxFlag = 0;
		for (UUserGroupBase group : privacy_user_groups) {
			if(idxFlag == 32)
				break;

			if(!getAll) {
				if(!isPrivacyUserGroupSelected(idxFlag++))
					continue;
			}

			selected.add(new UUserGroupBase(group.getUserGroupId(), group.getUserGroupName()));
		}
		return selected;
	}

	/**
	 * Shifts 1 left group_inx times, so index 3 tests mask 8.
	 */
	public boolean isPrivacyUserGroupSelected(int group_inx) {
		long selectorFlag = 1;

		try {
			for (int i = 1;i<=group_inx;i++) {
				selectorFlag <<= 1;
			}
			return ((privacy_user_groups_selected_idx_flag & selectorFlag) > 0);
		}
		catch (Exception ig){
			return false;
		}
	}

	/**
	 * A null argument empties the current list. Otherwise each group's id and name are appended
	 * after any entries already present, and the selection flag is left as it is.
	 */
	public void setPrivacyUserGroups(ArrayList<UUserGroup> privacy_user_groups) {
		if(privacy_user_groups == null) {
			if(this.privacy_user_groups != null)
				this.privacy_user_groups.clear();
			return;
		}
		if(this.privacy_user_groups == null) {
			this.privacy_user_groups = new ArrayList<UUserGroupBase>();
		}
		// copy all privacy groups to the internal array
		for(UUserGroup _privacy_user_group: privacy_user_groups) {
			this.privacy_user_groups.add(new UUserGroupBase(_privacy_user_group.getUserGroupId(),
					_privacy_user_group.getUserGroupName()));
		}
	}

	public long getPrivacyUserGroupsSelectedIdxFlag() {
		return privacy_user_groups_selected_idx_flag;
	}

	public void setPrivacyUserGroupsSelectedIdxFlag(long privacy_user_groups_selected_idx_flag) {
		this.privacy_user_groups_selected_idx_flag = privacy_user_groups_selected_idx_flag;
	}



	/**
	 * Follows each member name with " · ", giving "Ann · Bob · " for two members; the member list
	 * must have been set first.
	 */
	public String getUserNames() {
		StringBuilder strBuilder = new StringBuilder();
		for (UUserBase base : this.user_group_value) {
			strBuilder.append(String.format("%s %c ", base.getUserName(), '\u00B7'));
		}
		return strBuilder.toString();
	}


	public UUserGroup() { }

	/**
	 * Copies ids, names, privacy type and enabled state, and rebuilds each member with only id,
	 * name and role, so member tasks and enabled state are dropped; search value, login and
	 * privacy groups are not copied.
	 */
	public UUserGroup(UUserGroup group) {
		this.user_group_id = group.user_group_id;
		this.user_group_name = group.user_group_name;
		this.privacy_type_id = group.privacy_type_id;
		this.privacy_type_name = group.privacy_type_name;
		this.isEnabled = group.isEnabled;
		this.user_group_value = new ArrayList<UUserBase>();
		for (UUserBase base : group.getUserGroupValue()){
			this.user_group_value.add(new UUserBase(base.getUserId(), base.getUserName()
					, base.getRoleId(), base.getRoleName()));
		}
	}

	public UUserGroup(int user_group_id, String user_group_name) {
		this.user_group_id 	= user_group_id;
		this.user_group_name 	= user_group_name;
	}

	public UUserGroup(int user_group_id, String user_group_name, int privacy_type_id, String privacy_type_name) {
		this.user_group_id 	= user_group_id;
		this.user_group_name 	= user_group_name;
		this.privacy_type_id = privacy_type_id;
		this.privacy_type_name = privacy_type_name;
	}

	public int getPrivacyTypeId() {
		return privacy_type_id;
	}

	public void setPrivacyTypeId(int privacy_type_id) {
		this.privacy_type_id = privacy_type_id;
	}

	public String getPrivacyTypeName() {
		return privacy_type_name;
	}

	public void setPrivacyTypeName(String privacy_type_name) {
		this.privacy_type_name = privacy_type_name;
	}

	public int getUserGroupId() {
		return user_group_id;
	}

	public void setUserGroupId(int user_group_id) {
		this.user_group_id = user_group_id;
	}

	public String getUserGroupName() {
		return user_group_name;
	}

	public void setUserGroupName(String user_group_name) {
		this.user_group_name = user_group_name;
	}


}
