/*
 * Serializable record for one category: id, name, type id and type name, a raw string value, an
 * optional typed value object, privacy settings with a user-group list and a bit flag marking
 * selected list positions, plus a transient map of extras. Display and update dispatch on type_id:
 * getDisplayValue and setCategoryValue cast value_object to the class each listed code expects and
 * otherwise use category_value. The privacy summary string is rebuilt from the list and flag
 * whenever a group is added or removed or the summary is read.
 */
package com.brivetia.skanapp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class UCategory implements Serializable
{
    private static final long serialVersionUID = 7889L;

    private int category_id;
    private String category_name;
    private String category_value;
    private int type_id;
    private String type_name;
    /**
     * Its runtime class must match type_id, since getDisplayValue and setCategoryValue cast it
     * without checking; null is treated as no value.
     */
    private Object value_object;
    private int privacy_type_id;
    private String privacy_type_name;
    private ArrayList<UUserGroup> privacy_user_groups;
    /**
     * Cached summary text; getPrivacyUserGroupsValue overwrites it only when the list has groups,
     * so with a null or empty list it keeps whatever was set last.
     */
    private String privacy_user_groups_value;
    /**
     * Bit i marks list position i as selected; e.g. 5, binary 101, selects positions 0 and 2.
     */
    private long privacy_user_groups_selected_idx_flag = 0;
    private boolean enabled;
    private String value_object_class;

    private ULogin login;
    /**
     * Transient, so it is not serialized and comes back null after deserialization; getExtra and
     * putExtra both cope with null.
     */
    private transient HashMap<Integer,Object> extraValues;

    public UCategory()
    {
    }

    public UCategory(int category_id, String category_name, String category_value, int type_id, String type_name
            , int privacy_type_id, String privacy_type_name)
    {
        this.category_id = category_id;
        this.category_name = category_name;
        this.category_value = category_value;
        this.type_id = type_id;
        this.type_name = type_name;
        this.privacy_type_id = privacy_type_id;
        this.privacy_type_name = privacy_type_name;
    }

    public UCategory(int category_id, String category_name, String category_value, int type_id, String type_name
            , int privacy_type_id, String privacy_type_name, ArrayList<UUserGroup> privacy_user_groups, long idx_flag)
    {
        this.category_id = category_id;
        this.category_name = category_name;
        this.category_value = category_value;
        this.type_id = type_id;
        this.type_name = type_name;
        this.privacy_type_id = privacy_type_id;
        this.privacy_type_name = privacy_type_name;
        this.privacy_user_groups = privacy_user_groups;
        this.privacy_user_groups_selected_idx_flag = idx_flag;
    }

    /**
     * Copies only ids, names, category_value and privacy type; value object, user groups,
     * selection flag, enabled, login and extras keep their defaults.
     */
    public UCategory(UCategory copyFrom)
    {
        category_id = copyFrom.getCategoryId();
        category_name = copyFrom.category_name;
        category_value = copyFrom.category_value;
        type_id = copyFrom.type_id;
        type_name = copyFrom.type_name;
        privacy_type_id = copyFrom.privacy_type_id;
        privacy_type_name = copyFrom.privacy_type_name;
    }

    public Object getExtra(Integer objectId)
    {
        if(extraValues==null)
            return null;

        return extraValues.get(objectId);
    }

    public void putExtra(Integer objectId, Object value)
    {
        if(extraValues==null)
            extraValues = new HashMap<Integer,Object>();

        extraValues.put(objectId, value);
    }

    public ULogin getLogin() {
        return login;
    }

    public void setLogin(ULogin login) {
        this.login = login;
    }

    /**
     * Builds '·' followed by ' name ·' for each group whose position bit is set or that is
     * enabled, caches it and returns it. E.g. groups A (disabled) and B (enabled) with flag 1 give
     * '· A · B ·'; if no group qualifies the result is '·'.
     */
    public String getPrivacyUserGroupsValue()
    {
        if(privacy_user_groups!=null && privacy_user_groups.size()>0)
        {
            StringBuilder sb = new StringBuilder();
            sb.append('·');
            int idx = 0;
            for (UUserGroup userGroup : privacy_user_groups)
            {
                if (isPrivacyUserGroupSelected(idx) || userGroup.isEnabled())
                    sb.append(String.format(" %s %c", userGroup.getUserGroupName(), '·'));
                idx++;
            }
            privacy_user_groups_value = sb.toString();
        }
        return privacy_user_groups_value;
    }

    /**
     * The selection flag is not touched, so the new group counts as selected only if its
     * position's bit was already set; the summary is then rebuilt.
     */
    public void addPrivacyUserGroup(UUserGroup userGroup)
    {
        if(privacy_user_groups==null)
            privacy_user_groups = new ArrayList<UUserGroup>();
        privacy_user_groups.add(userGroup);
        getPrivacyUserGroupsValue();
    }

    /**
     * Removes the first group with the id and returns at once, which keeps the for-each from
     * stepping on after the list changed and throwing ConcurrentModificationException. The flag is
     * left as is, so each bit then applies to whichever group now holds that position.
     */
    public boolean removePrivacyUserGroup(int userGroupId)
    {
        if(privacy_user_groups==null)
            return false;

        for(UUserGroup userGroup : privacy_user_groups)
        {
            if(userGroup.getUserGroupId()==userGroupId)
            {
                privacy_user_groups.remove(userGroup);
                getPrivacyUserGroupsValue();
                return true;
            }
        }
        return false;
    }

    public boolean hasPrivacyUserGroup(int userGroupId)
    {
        if(privacy_user_groups==null)
            return false;

        for(UUserGroup userGroup : privacy_user_groups)
        {
            if(userGroup.getUserGroupId()==userGroupId)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first group with the id, or null when none matches or the list was never set.
     */
    public UUserGroup getPrivacyUserGroup(int userGroupId)
    {
        if(privacy_user_groups==null)
            return null;

        for(UUserGroup userGroup : privacy_user_groups)
        {
            if(userGroup.getUserGroupId()==userGroupId)
            {
                return userGroup;
            }
        }
        return null;
    }

    public void setPrivacyUserGroupsValue(String privacyUserGroupsValue)
    {
        this.privacy_user_groups_value = privacyUserGroupsValue;
    }

    public ArrayList<UUserGroup> getPrivacyUserGroups()
    {
        return privacy_user_groups;
    }

    /**
     * Requires privacy_user_groups to be set, since the for-each on a null list throws
     * NullPointerException. With getAll true the || short-circuits, idx stays 0 and every group is
     * returned; with getAll false idx counts each group, so only positions 0 to 31 are checked.
     * E.g. getAll false, flag 5 and three groups returns the groups at positions 0 and 2.
     */
    public ArrayList<UUserGroupBase> getPrivacyUserGroupBases(boolean getAll)
    {
        ArrayList<UUserGroupBase> userGroupBases = new ArrayList<UUserGroupBase>();
        int idx = 0;
        for(UUserGroup userGroup : privacy_user_groups)
        {
            if(idx==32)
                break;

            if(getAll || isPrivacyUserGroupSelected(idx++))
                userGroupBases.add(new UUserGroupBase(userGroup.getUserGroupId(), userGroup.getUserGroupName()));
        }

        return userGroupBases;
    }

    /**
     * Builds the mask by shifting 1 left idx times, e.g. idx 2 gives 4. Only positions 0 to 62 can
     * return true: at 63 the mask is the sign bit, so a set bit makes the result negative and
     * fails > 0, and from 64 on the mask has shifted to 0.
     */
    public boolean isPrivacyUserGroupSelected(int idx)
    {
        long ml = 1;
        for(int ii=1;ii<=idx;ii++)
        {
            ml <<= 1;
        }

        try
        {
            if ((privacy_user_groups_selected_idx_flag & ml ) > 0 )
                return true;
        }
        catch(Exception ex)
        {
            return false;
        }
        return false;
    }

    public void setPrivacyUserGroups(ArrayList<UUserGroup> privacyUserGroups)
    {
        this.privacy_user_groups = privacyUserGroups;
    }

    public long getPrivacyUserGroupsSelectedIdxFlag()
    {
        return privacy_user_groups_selected_idx_flag;
    }

    public void setPrivacyUserGroupsSelectedIdxFlag(long privacyUserGroupsSelectedIdxFlag)
    {
        this.privacy_user_groups_selected_idx_flag = privacyUserGroupsSelectedIdxFlag;
    }

    public Object getValueObject()
    {
        return value_object;
    }

    public boolean getEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setValueObject(Object valueObject)
    {
        this.value_object = valueObject;
    }

    public int getCategoryId()
    {
        return category_id;
    }

    public void setCategoryId(int categoryId)
    {
        this.category_id = categoryId;
    }

    public String getCategoryName()
    {
        return category_name;
    }

    public void setCategoryName(String categoryName)
    {
        this.category_name = categoryName;
    }

    public String getDisplayValue()
    {
        // currency values are formatted without catching errors
        if (type_id == 307)
        {
            if (value_object != null)
                return ((UCurrency) value_object).formatAmount();
            return "";
        }

        // The other listed codes swallow any exception from a cast or the value object's call and
        // return an empty string, as they do when value_object is null. Unlisted codes, such as
        // 302, return category_value, or an empty string if it is null.
        try {
            switch (type_id) {
                case 301:
                    if (value_object != null)
                        return ((UDate) value_object).getDisplayValue();
                    break;
                case 303:
                    if (value_object != null)
                        return ((UText) value_object).getText();
                    break;
                case 304:
                    if (value_object != null)
                        return ((UList) value_object).getSelectedItem();
                    break;
                case 305:
                    if (value_object != null)
                        return ((UListMulti) value_object).getSelectedText();
                    break;
                case 306:
                    if (value_object != null)
                        return ((UList) value_object).getSelectedItem();
                    break;
                case 308:
                    if (value_object != null)
                        return ((UInteger) value_object).getValue();
                    break;
                case 309:
                    if (value_object != null)
                        return ((UDouble) value_object).formatValue();
                    break;
                default:
                    return category_value==null ? "" : category_value;
            }
        }
        catch(Exception ex)
        {

        }
        return "";
    }

    /**
     * With overrideValueObject true the text always goes to category_value. Otherwise codes 303,
     * 307, 308 and 309 pass it to value_object and leave category_value alone, dropping it if
     * value_object is null; these casts are unguarded, so a mismatched object throws to the
     * caller. All other codes store it in category_value.
     */
    public void setCategoryValue(String categoryValue, boolean overrideValueObject)
    {
        if(overrideValueObject)
        {
            this.category_value = categoryValue;
            return;
        }
        else
        {
            switch (type_id)
            {
                case 303:
                    if (value_object != null)
                        ((UText) value_object).setText(categoryValue);
                    break;
                case 307:
                    if (value_object != null)
                        ((UCurrency) value_object).parseAmount(categoryValue);
                    break;
                case 308:
                    if (value_object != null)
                        ((UInteger) value_object).setValue(categoryValue);
                    break;
                case 309:
                    if (value_object != null)
                        ((UDouble) value_object).setText(categoryValue);
                    break;
                default:
                    this.category_value = categoryValue;
                    break;
            }
        }
    }

    public int getTypeId()
    {
        return type_id;
    }

    /**
     * Does not replace value_object; the object must match the new code before getDisplayValue or
     * setCategoryValue runs.
     */
    public void setTypeId(int typeId)
    {
        this.type_id = typeId;
    }

    public String getTypeName()
    {
        return type_name;
    }

    public void setTypeName(String typeName)
    {
        this.type_name = typeName;
    }

    public int getPrivacyTypeId()
    {
        return privacy_type_id;
    }

    public void setPrivacyTypeId(int privacyTypeId)
    {
        this.privacy_type_id = privacyTypeId;
    }

    public String getPrivacyTypeName()
    {
        return privacy_type_name;
    }

    public void setPrivacyTypeName(String privacyTypeName)
    {
        this.privacy_type_name = privacyTypeName;
    }

}
