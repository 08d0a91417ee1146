/*
 * Describes a privacy type by id and name, with a list of user groups and a 64-bit mask in which
 * bit i marks the group at index i as selected. Groups are added without duplicate ids, and the
 * update methods rebuild the mask by matching each held group's id against a given list. The group
 * list is transient, so Java serialization and toJson5 carry only the id, the name and the mask.
 * The mask keeps its meaning only while the list stays in the same order.
 */
package com.brivetia.skanapp;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class UPrivacyType implements Serializable {
	
	private static final long serialVersionUID = 7889L;

	public static final int PRIVACY_FIRST   = 2001;
	public static final int PRIVACY_SECOND  = 2002;
	public static final int PRIVACY_THIRD   = 2003;

	private int privacy_type_id;
	private String privacy_type_name;
	
	private long selected_idx_flag = 0;
	private transient ArrayList<UUserGroup> userGroups; 

	public UPrivacyType() {
	}

	public UPrivacyType(int id, String name) {
		this.privacy_type_id = id;
		this.privacy_type_name = name;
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

	public long getSelectedFlag() {
		return selected_idx_flag;
	}

	public void setSelectedFlag(long selected_idx_flag) {
		this.selected_idx_flag = selected_idx_flag;
	}
	
	public void addUserGroup(UUserGroup userGroup) {
		if (userGroup == null) return;
		if (userGroups == null) userGroups = new ArrayList<>();
		// A group whose id is already present is ignored, so the list holds each id at most once.
		if (!this.containsGroupId(this.userGroups, userGroup.getUserGroupId())) {
			userGroups.add(userGroup);
		}
	}
	
	public void removeUserGroup(UUserGroup userGroup) {
		if ((userGroup == null) 
				|| (userGroups == null) 
				|| (userGroups.size() == 0)) return;
		
		// Returning right after remove ends the loop before the iterator sees the changed list,
		// and only the first group with a matching id is removed.
		for (UUserGroup ug : this.userGroups) {
			if (ug.getUserGroupId() == userGroup.getUserGroupId()) {
				this.userGroups.remove(ug);
				return;
			}
		}
	}
	
	public void updateSelectionFromBases(ArrayList<UUserGroupBase> baseGroups) {
		if ((baseGroups == null) 
				|| (baseGroups.size() == 0)) {
			// A null or empty list clears every bit, including bits past the end of the held
			// groups.
			selected_idx_flag = 0;
			return;
		}
		
		try {
			// Only bits 0 to size-1 are rewritten. For example, held ids [5, 8, 9] checked against
			// base ids [8] give a mask of 2. If the held list is null, the exception is caught and
			// the mask is left untouched.
			for (int i = 0; i < this.userGroups.size(); i++) {
				if (this.containsBaseId(baseGroups, this.userGroups.get(i).getUserGroupId())) {
					this.setSelected(i, true);
				} else {
					this.setSelected(i, false);
				}
			}
		} catch (Exception ex) {}
	}
	
	public void updateSelectionFromGroups(ArrayList<UUserGroup> userGroups) {
		if ((userGroups == null) 
				|| (userGroups.size() == 0)) {
			selected_idx_flag = 0;
			return;
		}
		
		try {
			// Works like updateSelectionFromBases, but matches against full UUserGroup entries
			// through containsGroupId.
			for (int i = 0; i < this.userGroups.size(); i++) {
				if (this.containsGroupId(userGroups, this.userGroups.get(i).getUserGroupId())) {
					this.setSelected(i, true);
				} else {
					this.setSelected(i, false);
				}
			}
		} catch (Exception ex) {}
	}
	
	public boolean containsBaseId(ArrayList<UUserGroupBase> groups, int id) {
		if ((groups == null) 
				|| (groups.size() == 0)) return false;
		
		for (UUserGroupBase item : groups) {
			if (item.getUserGroupId() == id) return true;
		}
		return false;		
	}
	
	public boolean containsGroupId(ArrayList<UUserGroup> groups, int id) {
		if ((groups == null) 
				|| (groups.size() == 0)) return false;
		
		for (UUserGroup item : groups) {
			if (item.getUserGroupId() == id) return true;
		}
		return false;		
	}
    
    /**
     * 
     * @param idx item index
     * @param value value to set
     */
    public boolean setSelected(int idx, boolean value) {
		long bit = (long) 1;
		// Shifts 1 left idx times. From index 64 on the bit is zero, so setting changes nothing
		// and isSelected reports false.
		for (int i = 1; i <= idx; i++) {
			bit <<= 1;
		}
		try {
			if (value) {
				selected_idx_flag |= bit;
			} else {
				long mask = (long) 0xffffffffffffffffL ^ bit;
				selected_idx_flag &= mask;
			}
			return true;
		} catch (Exception ex) {
			return false;
		}
	}
    
	public boolean isSelected(int idx) {
		long bit = (long) 1;
		for (int i = 1; i <= idx; i++) {
			bit <<= 1;
		}
		try {
			return ((selected_idx_flag & bit) > 0);
		} catch (Exception ex) {
			return false;
		}
	}

    public String getSelectedNames() {
    	String ret = "";
    	try {
	    	if ((userGroups == null) 
	    			|| (userGroups.size() == 0)) return ret;
	    	StringBuilder sb = new StringBuilder();
	    	sb.append((char) '\u00b7');
	    	Iterator<UUserGroup> iterator = this.userGroups.iterator();
	    	int i = 0;
	    	while (iterator.hasNext()) {
	    		UUserGroup group = iterator.next();
	    		if (this.isSelected(i)) {
	    			sb.append(String.format(" %s %c", group.getUserGroupName(), (char) '\u00b7'));
	    		}
	    		i++;
	    	}
	    	ret = sb.toString();
    	} catch (Exception ex) {}
    	return ret;
    }

	public ArrayList<UUserGroup> getUserGroups() {
		return userGroups;
	}

	public void setUserGroups(ArrayList<UUserGroup> userGroups) {
		this.userGroups = userGroups;
	}

	public String toJson5() {
		try {
			Gson gson = new Gson();
			String json = gson.toJson(this);
			return json;
		} catch (Exception e) {

		}
		return "";
	}
}
