/*
 * Holds a category id, a type id and a value object, plus an optional selected index, with
 * constructors and accessors only.
 */
package com.brivetia.skanapp;

import java.io.Serializable;

// Category and Type and Value Class

public class UCtv implements Serializable {
    private static final long serialVersionUID = 7889L;
    private int category_id;
    private int type_id;
    private int selected_idx;
    /**
     * Held as a plain Object, with no check against type_id.
     */
    private Object value;

    public UCtv() {
    }

    /**
     * selected_idx keeps its default 0, which cannot be told apart from an explicit index 0.
     */
    public UCtv(int category_id, int type_id, Object value) {
        this.category_id = category_id;
        this.type_id = type_id;
        this.value = value;
    }

    public UCtv(int category_id, int type_id, int selected_idx, Object value) {
        this.category_id = category_id;
        this.type_id = type_id;
        this.selected_idx = selected_idx;
        this.value = value;
    }

    public int getCategoryId() {
        return category_id;
    }

    public void setCategoryId(int category_id) {
        this.category_id = category_id;
    }

    public int getTypeId() {
        return type_id;
    }

    public void setTypeId(int type_id) {
        this.type_id = type_id;
    }

    public int getSelectedIdx() {
        return selected_idx;
    }

    public void setSelectedIdx(int selected_idx) {
        this.selected_idx = selected_idx;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

}
