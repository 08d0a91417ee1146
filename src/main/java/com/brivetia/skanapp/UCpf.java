/*
 * Bundles categories, a privacy type, user groups and files, and stores the given lists by
 * reference. getSelectedCategories filters the categories down to enabled ones, and
 * getUserGroupBases reduces the user groups to id and name pairs.
 */
package com.brivetia.skanapp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class UCpf implements Serializable {
    private static final long serialVersionUID = 7889L;
    private ArrayList<UCategoryBase> categories;
    private UPrivacyType privacy_type;
    private ArrayList<UUserGroup> userGroups;
    private ArrayList<UFile> files;

    public UCpf() {
    }

    public UCpf(ArrayList<UCategoryBase> categories, UPrivacyType privacy_type, ArrayList<UUserGroup> userGroups, ArrayList<UFile> files) {
        this.categories = categories;
        this.privacy_type = privacy_type;
        this.userGroups = userGroups;
        this.files = files;
    }

    /**
     * Returns a new list holding the same category objects, not copies, or null when no category
     * list is set; only enabled entries are kept.
     */
    public ArrayList<UCategoryBase> getSelectedCategories() {
        if (categories == null) return null;

        ArrayList<UCategoryBase> selected_categories = new ArrayList<>();

        for (UCategoryBase cb: categories) {
            if (cb.getEnabled()) {
                // a multi-select list with nothing selected is disabled and skipped
                if (cb.getTypeId() == UCategoryType.TYPE_LIST_MULTI && cb.getValueObject() != null) {
                    if (((UListMulti) cb.getValueObject()).getSelectedFlag() == 0) {
                        // This changes the stored entry itself, so it stays disabled for later
                        // calls and for every other holder of that object.
                        cb.setEnabled(false);

                        continue;
                    }
                }

                selected_categories.add(cb);
            }
        }

        return selected_categories;
    }

    public void setCategories(ArrayList<UCategoryBase> categories) {
        this.categories = categories;
    }

    public UPrivacyType getPrivacyType() {
        return privacy_type;
    }

    /**
     * Copies each user group's id and name into a new UUserGroupBase, in list order and without
     * any selection filter; the user group list must be non-null.
     */
    public ArrayList<UUserGroupBase> getUserGroupBases() {
        ArrayList<UUserGroupBase> user_group_bases = new ArrayList<>();;

        Iterator<UUserGroup> iterator_ug = userGroups.iterator();

        while (iterator_ug.hasNext()) {
            UUserGroup ug = iterator_ug.next();

            user_group_bases.add(new UUserGroupBase(ug.getUserGroupId(), ug.getUserGroupName()));
        }

        return user_group_bases;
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

    public ArrayList<UFile> getFiles() {
        return files;
    }

    public void setFiles(ArrayList<UFile> files) {
        this.files = files;
    }

}
