package com.brivetia.skanapp.messagefactory;

/**
 * Members shared by single categories and groups, since both ICategory and ICategoryGroup extend
 * this interface.
 */
public interface ICategoryBase {
    int getId();
    void setId(int value);
    /**
     Name of the category that can be displayed to the user.
     */
    String getName();
    void setName(String value);
    /**
     TypeCode is an integer category.typeCode that is specific to the content management system.
     */
    String getTypeCode();
    void setTypeCode(String value);

    String getTypeDescCode();
    void setTypeDescCode(String value);

    /**Memo is a label field more to attach extra information to the category node.*/
    String getMemo();
    void setMemo(String value);

    /**Understand how to translate name or memo to other locales (including foreign languages.*/
    boolean canBeTranslated();

    int getLocaleId();
    void setLocaleId(int value);

    /**Defines what built in type this category matches to so that this can be
     transformed into other representations.*/
    CategoryBuiltInType getBuiltInType();
    void setBuiltInType(CategoryBuiltInType categoryBuiltInType);

    String getBuiltInTypeCode();
    void setBuiltInTypeCode(String value);

    int getSortOrderId();
    void setSortOrderId(int value);

    int getVisibleToGroupId();
    void setVisibleToGroupId(int visibleToGroupId);

    PrivacyType getPrivacyType();
    void setPrivacyType(PrivacyType privacyType);

    String getVisibleToGroupName();
    void setVisibleToGroupName(String visibleToGroupName);

    boolean isGroup();

    /**
     * Redeclaring toString does not force an override; Object's version still satisfies this
     * interface.
     */
    @Override
    String toString();


}
