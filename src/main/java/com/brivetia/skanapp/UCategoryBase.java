/*
 * Smaller serializable category record: id, name, type id, a typed value object and an enabled
 * flag. getDisplayValue and setValueText dispatch on type_id as UCategory does, casting
 * value_object to the class each listed code expects. There is no string fallback: unlisted codes
 * display as an empty string and setValueText ignores them.
 */
package com.brivetia.skanapp;

import java.io.Serializable;

public class UCategoryBase implements Serializable
{
    private static final long serialVersionUID = 7889L;

    private int category_id;
    private String category_name;
    private int type_id;
    private Object value_object;
    /**
     * Starts true, while UCategory's enabled field starts false.
     */
    private boolean enabled = true;

    /**
     * Leaves value_object null, so getDisplayValue returns an empty string and setValueText does
     * nothing until setValueObject is called.
     */
    public UCategoryBase(int category_id, String category_name, int type_id)
    {
        this.category_id = category_id;
        this.category_name = category_name;
        this.type_id = type_id;
    }

    public UCategoryBase()
    {
    }

    public UCategoryBase(int category_id, String category_name, int type_id, Object value_object)
    {
        this.category_id = category_id;
        this.category_name = category_name;
        this.type_id = type_id;
        this.value_object = value_object;
    }

    public boolean getEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public int getTypeId()
    {
        return type_id;
    }

    /**
     * Does not replace value_object, which must match the new code before the next display or
     * setValueText call.
     */
    public void setTypeId(int typeId)
    {
        this.type_id = typeId;
    }

    public Object getValueObject()
    {
        return value_object;
    }

    public void setValueObject(Object valueObject)
    {
        this.value_object = valueObject;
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

        // Apart from 307, any exception from a cast or a value-object call is swallowed and the
        // result is an empty string, as with a null value_object.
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
                // No stored string to fall back on, so codes such as 302 display as an empty
                // string.
                default:
                    break;
            }
        }
        catch(Exception ex)
        {

        }
        return "";
    }

    /**
     * Only codes 303, 307, 308 and 309 accept text; a null value_object or any other code drops
     * it, and the unguarded casts throw ClassCastException to the caller on a mismatched object.
     */
    public void setValueText(String value)
    {
        switch(type_id)
        {
            case 303:
                if (value_object != null)
                    ((UText) value_object).setText(value);
                break;
            case 307:
                if (value_object != null)
                    ((UCurrency) value_object).parseAmount(value);
                break;
            case 308:
                if (value_object != null)
                    ((UInteger) value_object).setValue(value);
                break;
            case 309:
                if (value_object != null)
                    ((UDouble) value_object).setText(value);
                break;
            default:
                break;
        }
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
}
