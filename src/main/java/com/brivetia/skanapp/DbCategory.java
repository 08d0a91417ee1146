/*
 * Carries one category record, made of its id, type id, privacy type id, locale code and value
 * text, through plain getters and setters, and supports Java serialization. The no-argument
 * constructor leaves the ints at 0 and the strings null.
 */
package com.brivetia.skanapp;

import java.io.Serializable;

public class DbCategory implements Serializable {
    private static final long serialVersionUID = 7889L;
    private int category_id, category_type_id, privacy_type_id;
    private String value, localeISO3;

    public DbCategory(){
    }

    /**
     * The argument order differs from the field declarations: privacy_type_id comes before
     * localeISO3, and value comes last, so callers must pass them in this sequence.
     */
    public DbCategory(int category_id, int category_type_id, int privacy_type_id, String localeISO3, String value) {
        this.category_id = category_id;
        this.category_type_id = category_type_id;
        this.value = value;
        this. localeISO3 = localeISO3;
        this.privacy_type_id = privacy_type_id;
    }
    public int getCategoryId() {
        return category_id;
    }
    public int getPrivacyTypeId() {
        return privacy_type_id;
    }
    public void setPrivacyTypeId(int privacy_type_id) {
        this.privacy_type_id = privacy_type_id;
    }
    public void setCategoryId(int category_id) {
        this.category_id = category_id;
    }
    public int  getCategoryTypeId() {
        return category_type_id;
    }
    public void setCategoryTypeId(int category_type_id) {
        this.category_type_id = category_type_id;
    }
    public String getLocaleISO3() {
        return localeISO3;
    }
    public void setLocaleISO3(String localeISO3) {
        this.localeISO3 = localeISO3;
    }
    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }
}
