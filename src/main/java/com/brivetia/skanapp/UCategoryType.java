/*
 * Holds a category's type id and name together with its value, which is a plain string for some
 * types and a typed value object for others, chosen by the TYPE_ constants. The copy constructor
 * and getDisplayValue switch on the same type id and cast value_object to the class that type
 * uses, so the id and the object's class must agree. setCategoryTypeValue writes text either into
 * the string field or, for TYPE_TEXT, into the UText object. getDisplayValue reads from whichever
 * of the two the type uses.
 */
package com.brivetia.skanapp;

import java.io.Serializable;

// Category Type Class

public class UCategoryType implements Serializable {
    private static final long serialVersionUID = 7889L;
    /**
     * Type ids used as switch keys below. Id 302 has no case of its own, so it gets no value
     * object copy and is displayed through the default branch from the plain string.
     */
    public final static int TYPE_DATE = 301;
    public final static int TYPE_UNASSIGNED_302 = 302;
    public final static int TYPE_TEXT = 303;
    public final static int TYPE_LIST = 304;
    public final static int TYPE_LIST_MULTI = 305;
    public final static int TYPE_LIST_ALT = 306;
    public final static int TYPE_CURRENCY = 307;
    public final static int TYPE_INTEGER = 308;
    public final static int TYPE_DOUBLE = 309;
    private int category_type_id;
    private String category_type_name;
    private String category_type_value;
    private Object value_object;

    public UCategoryType() {
    }

    /**
     * Copies the value per type, building a fresh value object from the source's. The date, text
     * and list cases catch a wrong object class and leave value_object null. The currency, integer
     * and double cases let the ClassCastException through. Type 302 and unknown ids copy no value
     * object.
     */
    public UCategoryType(UCategoryType org_object) {
        this.category_type_id = org_object.category_type_id;
        this.category_type_name = org_object.category_type_name;
        this.category_type_value = org_object.category_type_value;

        switch (category_type_id) {
            case TYPE_DATE:
                try {
                    if (org_object.value_object != null) {
                        UDate org_d = (UDate) org_object.value_object;

                        this.value_object = new UDate(org_d);
                    }
                }
                catch (Exception exception) {}

                break;
            case TYPE_TEXT:
                try {
                    if (org_object.value_object != null) {
                        UText org_pl = (UText) org_object.value_object;

                        this.value_object = new UText(org_pl.getText());
                    }
                }
                catch (Exception exception) {}

                break;
            case TYPE_LIST:
                try {
                    if (org_object.value_object != null) {
                        UList org_pl = (UList) org_object.value_object;

                        this.value_object = new UList(org_pl.getItems(), org_pl.getSelectedIndex());
                    }
                }
                catch (Exception exception) {}

                break;
            case TYPE_LIST_MULTI:
                try {
                    if (org_object.value_object != null) {
                        UListMulti org_pl = (UListMulti) org_object.value_object;

                        this.value_object = new UListMulti(org_pl.getItems(), org_pl.getSelectedFlag());
                    }
                }
                catch (Exception exception) {}

                break;
            // TYPE_LIST_ALT is copied as a UList, the same way as TYPE_LIST.
            case TYPE_LIST_ALT:
                try {
                    if (org_object.value_object != null) {
                        UList org_pl = (UList) org_object.value_object;

                        this.value_object = new UList(org_pl.getItems(), org_pl.getSelectedIndex());
                    }
                }
                catch (Exception exception) {}

                break;
            case TYPE_CURRENCY:
                if (org_object.value_object != null) {
                    UCurrency org_c = (UCurrency) org_object.value_object;

                    this.value_object = new UCurrency(org_c);
                }

                break;
            case TYPE_INTEGER:
                if (org_object.value_object != null) {
                    UInteger org_i = (UInteger) org_object.value_object;

                    this.value_object = new UInteger(org_i);
                }

                break;
            case TYPE_DOUBLE:
                if (org_object.value_object != null) {
                    UDouble org_d = (UDouble) org_object.value_object;

                    this.value_object = new UDouble(org_d);
                }

                break;
        }
    }

    public UCategoryType(int category_type_id, String category_type_name) {
        this.category_type_id = category_type_id;
        this.category_type_name = category_type_name;
    }

    public int getCategoryTypeId() {
        return this.category_type_id;
    }

    public void setCategoryTypeId(int category_type_id) {
        this.category_type_id = category_type_id;
    }

    public String getCategoryTypeName() {
        return this.category_type_name;
    }

    public void setCategoryTypeName(String category_type_name) {
        this.category_type_name = category_type_name;
    }

    /**
     * Returns "" when the value object is null or, in the guarded cases, of the wrong class;
     * TYPE_LIST_ALT always yields "". Only the default branch, reached by 302 and unknown ids,
     * reads the plain string field.
     */
    public String getDisplayValue() {
        switch (category_type_id) {
            case TYPE_DATE:
                try {
                    if (value_object != null) {
                        return ((UDate) value_object).getDisplayValue();
                    }
                }
                catch (Exception exception) {}

                break;
            case TYPE_TEXT:
                try {
                    if (value_object != null) {
                        return ((UText) value_object).getText();
                    }
                }
                catch (Exception exception) {}

                break;
            case TYPE_LIST:
                try {
                    if (value_object != null) {
                        return ((UList) value_object).getSelectedItem();
                    }
                }
                catch (Exception exception) {}

                break;
            case TYPE_LIST_MULTI:
                try {
                    if (value_object != null) {
                        return ((UListMulti) value_object).getSelectedText();
                    }
                }
                catch (Exception exception) {}

                break;
            case TYPE_LIST_ALT:
                break;
            case TYPE_CURRENCY:
                if (value_object != null) {
                    // The formatted amount is also stored in category_type_value, replacing any
                    // text set earlier.
                    category_type_value = ((UCurrency) value_object).formatAmount();

                    return category_type_value;
                }

                break;
            case TYPE_INTEGER:
                if (value_object != null) {
                    return ((UInteger) value_object).getValue();
                }

                break;
            case TYPE_DOUBLE:
                if (value_object != null) {
                    return ((UDouble) value_object).getText();
                }

                break;
            default:
                return category_type_value == null ? "" : category_type_value;
        }

        return "";
    }

    /**
     * For TYPE_TEXT the text goes into the UText value object and the field is left untouched; if
     * there is no value object, or it is not a UText, the text is dropped.
     */
    public void setCategoryTypeValue(String category_type_value) {
        if (this.category_type_id != TYPE_TEXT) {
            this.category_type_value = category_type_value;
        }
        else {
            try {
                if (value_object != null) {
                    ((UText) value_object).setText(category_type_value);
                }
            }
            catch (Exception exception) {}
        }
    }

    public Object getValueObject() {
        return this.value_object;
    }

    public void setValueObject(Object value_object) {
        this.value_object = value_object;
    }
}
