/*
 * Keeps an ordered list of triplets along with selection state for them: a fixed single-choice
 * flag, an id, an arbitrary tag, a selected index and value, and action-on-select and dirty flags.
 */
package com.brivetia.skanapp;

import java.util.ArrayList;
import java.util.List;

public class TripletSet<T1, T2, T3>
{
    /**
     * Public and handed out directly, so callers may add or remove items without going through
     * addItem.
     */
    public List<Triplet<T1, T2, T3>> items;
    private Boolean isSingleChoice;
    private Object tag;
    private int id;
    private Boolean isActionOnSelect;
    private Boolean isDirty;
    private Integer selectedIdx;
    private Integer selectedValue;

    /**
     * Starts with no items, id -1, no tag, action-on-select and dirty false, and the selected
     * index and value null; single-choice cannot be changed later because it has no setter.
     */
    public TripletSet(Boolean isSingleChoice)
    {
        this.items = new ArrayList<Triplet<T1, T2, T3>>();
        this.isSingleChoice = isSingleChoice;
        this.tag = null;
        this.id = -1;
        this.isActionOnSelect = false;
        this.isDirty = false;
        this.selectedIdx = null;
        this.selectedValue = null;
    }

    public void addItem(Triplet<T1,T2,T3> triplet)
    {
        items.add(triplet);
    }

    public Boolean isSingleChoice() { return isSingleChoice; }

    public void setId(int id) { this.id = id; }
    public int getId() { return id; }

    public void setTag(Object tag) { this.tag = tag; }
    public Object getTag() { return tag; }

    public void setSelectedIndex(Integer selected) { this.selectedIdx = selected; }
    public Integer getSelectedIdx() { return this.selectedIdx; }

    public void setSelectedValue(Integer selected) { this.selectedValue = selected; }
    public Integer getSelectedValue() { return this.selectedValue; }

    public void setActionOnSelect(Boolean actionOnSelect) { this.isActionOnSelect = actionOnSelect; }
    public Boolean isActionOnSelect() { return isActionOnSelect; }

    public Boolean isDirty() { return this.isDirty; }
    public void setIsDirty(Boolean isDirty) { this.isDirty = isDirty; }
}
