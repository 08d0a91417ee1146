/*
 * Models a named group of categories with a privacy setting: a list of category entries, a list of
 * user groups, and a long bit mask where bit i marks the user group at list position i as
 * selected. The lookup, update and removal methods scan the category list or the user group list
 * in order and act on the first entry whose id matches. Adding or removing a user group rebuilds
 * the cached display string through getPrivacyUserGroupsValue. Both that string and
 * getPrivacyUserGroupBases read the mask through isPrivacyUserGroupSelected, so the mask has to
 * follow the order of the user group list. Removing a group moves later groups down one position,
 * but the mask is not changed.
 */
package com.brivetia.skanapp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

// Category Group Class

public class UCategoryGroup implements Serializable {
    private static final long serialVersionUID = 7889L; 
    private int category_group_id;
    private String category_group_name;
    private ArrayList<UCategoryBase> category_group_value;
    private String full_text_search;
    /**
     * Bit i set means the user group at index i of privacy_user_groups is selected; it starts at
     * 0, so nothing is selected.
     */
    private long privacy_user_groups_selected_idx_flag;
    private ArrayList<UUserGroup> privacy_user_groups;
    /**
     * Cache of the text built by getPrivacyUserGroupsValue, which the setter can also overwrite
     * directly.
     */
    private String privacy_user_groups_value;
    private int privacy_type_id;
    private String privacy_type_name;
    private ULogin login;

    public UCategoryGroup() {
        this.privacy_user_groups_selected_idx_flag = 0;
    }

    /**
     * Copies the ids, names and search text, and builds a new list with one new UCategoryBase per
     * entry, made from the same id, name, type and value object. The user groups, selection mask,
     * display string and login are not carried over, so the copy starts with no user groups and
     * mask 0. The source's category list must be non-null.
     */
    public UCategoryGroup(UCategoryGroup org_object) {
        this.category_group_id = org_object.category_group_id;
        this.category_group_name = org_object.category_group_name;
        this.privacy_type_id = org_object.privacy_type_id;
        this.privacy_type_name = org_object.privacy_type_name;
        this.full_text_search = org_object.full_text_search;

        this.category_group_value = new ArrayList<>();

        Iterator<UCategoryBase> iterator = org_object.category_group_value.iterator();

        while (iterator.hasNext()) {
            UCategoryBase cg = iterator.next();

            this.category_group_value.add(new UCategoryBase(cg.getCategoryId(), cg.getCategoryName(), cg.getTypeId(), cg.getValueObject()));
        }
    }

    /**
     * Leaves both lists null; the lookup methods treat a null list as empty, while
     * buildCategoryLabel and getPrivacyUserGroupBases need their list set.
     */
    public UCategoryGroup(int category_group_id, String category_group_name, int privacy_type_id, String privacy_type_name) {
        this.category_group_id = category_group_id;
        this.category_group_name = category_group_name;
        this.privacy_type_id = privacy_type_id;
        this.privacy_type_name = privacy_type_name;
    }

    public int getCategoryGroupId() {
        return this.category_group_id;
    }

    public void setCategoryGroupId(int category_group_id) {
        this.category_group_id = category_group_id;
    }

    public String getCategoryGroupName() {
        return this.category_group_name;
    }

    public void setCategoryGroupName(String category_group_name) {
        this.category_group_name = category_group_name;
    }

    public ArrayList<UCategoryBase> getCategoryGroupValue() {
        return this.category_group_value;
    }

    public void setCategoryGroupValue(ArrayList<UCategoryBase> category_group_value) {
        this.category_group_value = category_group_value;
    }

    public String getFullTextSearch() {
        return this.full_text_search;
    }

    public void setFullTextSearch(String full_text_search) {
        this.full_text_search = full_text_search;
    }

    public boolean hasCategoryValue(int category_id) {
        if (category_group_value == null) return false;

        Iterator<UCategoryBase> iterator_cv = category_group_value.iterator();

        while (iterator_cv.hasNext()) {
            UCategoryBase cv = iterator_cv.next();

            if (category_id == cv.getCategoryId()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Puts org_cb's name and value object on the first entry with the same category id; returns
     * false when no entry matches or the list is null.
     */
    public boolean updateCategoryBase(UCategoryBase org_cb, boolean keep_user_selection) {
        if (category_group_value == null) return false;

        Iterator<UCategoryBase> iterator_cv = category_group_value.iterator();

        while (iterator_cv.hasNext()) {
            UCategoryBase tmp_cb = iterator_cv.next();

            if (org_cb.getCategoryId() == tmp_cb.getCategoryId()) {
                tmp_cb.setCategoryName(org_cb.getCategoryName());
                tmp_cb.setValueObject(org_cb.getValueObject());

                return true;
            }
        }

        return false;
    }

    /**
     * Always replaces the matching entry's name. With keep_user_selection false, the value object
     * is replaced outright. With it true, list entries take the new item list but keep their
     * current selected index (TYPE_LIST) or selected bit flag (TYPE_LIST_MULTI), and entries of
     * every other type keep their old value object.
     */
    public boolean updateCategory(UCategory org_category, boolean keep_user_selection) {
        if (category_group_value == null) return false;

        Iterator<UCategoryBase> iterator_cv = category_group_value.iterator();

        while (iterator_cv.hasNext()) {
            UCategoryBase cb = iterator_cv.next();

            if (org_category.getCategoryId() == cb.getCategoryId()) {
                cb.setCategoryName(org_category.getCategoryName());

                // The entry's value object and org_category's value object must both be of the
                // list class that matches the type id, or the cast throws ClassCastException.
                if (keep_user_selection) {
                    int selected_idx;
                    long selected_flag;
                    switch (cb.getTypeId()) {
                        case UCategoryType.TYPE_LIST:
                            selected_idx = ((UList) cb.getValueObject()).getSelectedIndex();

                            cb.setValueObject(new UList(((UList) org_category.getValueObject()).getItems(), selected_idx));

                            break;
                        case UCategoryType.TYPE_LIST_MULTI:
                            selected_flag = ((UListMulti) cb.getValueObject()).getSelectedFlag();

                            cb.setValueObject(new UListMulti(((UListMulti) org_category.getValueObject()).getItems(), selected_flag));

                            break;
                    }
                }
                else {
                    cb.setValueObject(org_category.getValueObject());
                }

                return true;
            }
        }

        return false;
    }

    public boolean removeCategoryValue(int category_id) {
        if (category_group_value == null) return false;

        Iterator<UCategoryBase> iterator_cv = category_group_value.iterator();

        while (iterator_cv.hasNext()) {
            UCategoryBase cb = iterator_cv.next();

            if (category_id == cb.getCategoryId()) {
                // Returning right after the removal stops the iteration, so the iterator never
                // advances over a modified list, which would throw
                // ConcurrentModificationException.
                category_group_value.remove(cb);

                return true;
            }
        }

        return false;
    }

    /**
     * Creates the list on first use and appends to it. The call to getPrivacyUserGroupsValue only
     * refreshes the cached string. The new group takes position size-1, so whatever mask bit is
     * already set at that position applies to it.
     */
    public void addPrivacyUserGroup(UUserGroup user_group) {
        if (privacy_user_groups == null) {
            privacy_user_groups = new ArrayList<>();
        }

        privacy_user_groups.add(user_group);

        getPrivacyUserGroupsValue();
    }

    public boolean removePrivacyUserGroup(int user_group_id) {
        if (privacy_user_groups == null) return false;

        Iterator<UUserGroup> iterator_cg = privacy_user_groups.iterator();

        while (iterator_cg.hasNext()) {
            UUserGroup ug = iterator_cg.next();

            if (ug.getUserGroupId() == user_group_id) {
                // Returns right after removing so the iterator is not advanced; the groups after
                // it move down one position while their mask bits stay where they were.
                privacy_user_groups.remove(ug);

                getPrivacyUserGroupsValue();

                return true;
            }
        }

        return false;
    }

    public boolean hasPrivacyUserGroup(int user_group_id) {
        if (privacy_user_groups == null) return false;

        Iterator<UUserGroup> iterator_ug = privacy_user_groups.iterator();

        while (iterator_ug.hasNext()) {
            UUserGroup ug = iterator_ug.next();

            if (ug.getUserGroupId() == user_group_id) {
                return true;
            }
        }

        return false;
    }

    public UUserGroup getPrivacyUserGroup(int user_group_id) {
        if (privacy_user_groups == null) return null;

        Iterator<UUserGroup> iterator_ug = privacy_user_groups.iterator();

        while (iterator_ug.hasNext()) {
            UUserGroup ug = iterator_ug.next();

            if (ug.getUserGroupId() == user_group_id) {
                return ug;
            }
        }

        return null;
    }

    public ArrayList<UUserGroup> getPrivacyUserGroups() {
        return this.privacy_user_groups;
    }

    public void setPrivacyUserGroups(ArrayList<UUserGroup> privacy_user_groups) {
        this.privacy_user_groups = privacy_user_groups;
    }

    public ArrayList<UUserGroupBase> getPrivacyUserGroupBases(boolean is_all) {
        ArrayList<UUserGroupBase> user_group_bases = new ArrayList<>();

        Iterator<UUserGroup> iterator_cg = privacy_user_groups.iterator();

        int i = 0;

        while (iterator_cg.hasNext()) {
            // at most 32 selected user groups are taken
            if (i == 32) {
                break;
            }

            UUserGroup ug = iterator_cg.next();

            // When is_all is true, the || short-circuits and i++ never runs, so i stays 0, the 32
            // cap never triggers and every group is returned. When it is false, each group uses up
            // one index, so only groups at positions 0 to 31 whose bit is set are returned.
            if (is_all || isPrivacyUserGroupSelected(i++)) {
                user_group_bases.add(new UUserGroupBase(ug.getUserGroupId(), ug.getUserGroupName()));
            }
        }

        return user_group_bases;
    }

    /**
     * Rebuilds and caches the display string, empty for an empty list. Without a list it returns
     * whatever was stored last, which may come from the setter or be null. For groups A (selected)
     * and B (enabled) the result is "◈ A · B ·".
     */
    public String getPrivacyUserGroupsValue() {
        if (privacy_user_groups != null) {
            if (privacy_user_groups.size() > 0) {
                StringBuilder privacy_user_groups_value_builder = new StringBuilder();

                privacy_user_groups_value_builder.append('\u25C8');

                Iterator<UUserGroup> iterator_cg = privacy_user_groups.iterator();

                int i = 0;

                while (iterator_cg.hasNext()) {
                    UUserGroup ug = iterator_cg.next();

                    // A group is shown when its mask bit is set or it is enabled; i advances for
                    // every group, shown or not, so bit i always matches list position i.
                    if (isPrivacyUserGroupSelected(i++) || ug.isEnabled()) {
                        privacy_user_groups_value_builder.append(String.format(" %s %c", ug.getUserGroupName(), '\u00B7'));
                    }
                }

                privacy_user_groups_value = privacy_user_groups_value_builder.toString();
            } else privacy_user_groups_value = "";
        }

        return privacy_user_groups_value;
    }

    public void setPrivacyUserGroupsValue(String privacy_user_groups_value) {
        this.privacy_user_groups_value = privacy_user_groups_value;
    }

    public long getPrivacyUserGroupsSelectedIdxFlag() {
        return this.privacy_user_groups_selected_idx_flag;
    }

    public void setPrivacyUserGroupsSelectedIdxFlag(long privacy_user_groups_selected_idx_flag) {
        this.privacy_user_groups_selected_idx_flag = privacy_user_groups_selected_idx_flag;
    }

    /**
     * Builds the mask 1 shifted left by selected_idx. Only indexes 0 to 62 can read as selected:
     * at 63 the mask is Long.MIN_VALUE, so the AND is never above 0, and above 63 the bit is
     * shifted out. A negative index leaves the mask at 1. Example: flag 5 (binary 101) gives true
     * for indexes 0 and 2 and false for 1.
     */
    public boolean isPrivacyUserGroupSelected(int selected_idx) {
        int shift = 0;

        long idx_mask = 1;

        // mask with the bit at position selected_idx
        while (shift++ < selected_idx) {
            idx_mask = idx_mask << 1;
        }

        try {
            return (privacy_user_groups_selected_idx_flag & idx_mask) > 0;
        }
        catch (Exception exception) { return false; }
    }

    /**
     * Starts with the diamond mark and then adds each category name followed by another mark:
     * names A and B give "◈ A ◈ B ◈ ", and an empty list gives "◈ ". The category list must be
     * non-null.
     */
    public String buildCategoryLabel() {
        StringBuilder category_label_builder = new StringBuilder();

        category_label_builder.append(String.format("%c ", '\u25C8'));

        Iterator<UCategoryBase> cb_iterator = category_group_value.iterator();

        while (cb_iterator.hasNext()) {
            UCategoryBase cb = cb_iterator.next();

            category_label_builder.append(String.format("%s %c ", cb.getCategoryName(), '\u25C8'));
        }

        return category_label_builder.toString();
    }

    public int getPrivacyTypeId() {
        return this.privacy_type_id;
    }

    public void setPrivacyTypeId(int privacy_type_id) {
        this.privacy_type_id = privacy_type_id;
    }

    public String getPrivacyTypeName() {
        return this.privacy_type_name;
    }

    public void setPrivacyTypeName(String privacy_type_name) {
        this.privacy_type_name = privacy_type_name;
    }

    public ULogin getLogin() {
        return this.login;
    }

    public void setLogin(ULogin login) {
        this.login = login;
    }
}
