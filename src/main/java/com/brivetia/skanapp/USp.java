/*
 * Bundles a search item, a privacy type and a user group list, all held by reference. Java
 * serialization of privacy_type drops that object's transient group list, while the userGroups
 * field here is written out with the rest.
 */
package com.brivetia.skanapp;

import java.io.Serializable;
import java.util.ArrayList;

public class USp implements Serializable {

	private static final long serialVersionUID = 7889L;

	private USearchItem searchItem;
	private UPrivacyType privacy_type;
	private ArrayList<UUserGroup> userGroups;

	public USp() {
	}

	public USp(USearchItem item, UPrivacyType privacy_type, ArrayList<UUserGroup> userGroups) {
		this.searchItem = item;
		this.privacy_type = privacy_type;
		this.userGroups = userGroups;
	}

	public USearchItem getSearchItem() {
		return searchItem;
	}

	public void setSearchItem(USearchItem searchItem) {
		this.searchItem = searchItem;
	}

	public UPrivacyType getPrivacyType() {
		return privacy_type;
	}

	public void setPrivacyType(UPrivacyType privacy_type) {
		this.privacy_type = privacy_type;
	}

	public ArrayList<UUserGroup> getUserGroups() {
		return userGroups;
	}

	public void setUserGroups(ArrayList<UUserGroup> userGroups) {
		this.userGroups = userGroups;
	}
}
