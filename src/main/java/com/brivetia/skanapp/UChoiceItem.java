/*
 * Carries two indexes (org_idx, new_idx), two strings (org_v, new_v) and a del flag, with a copy
 * constructor that copies each field and plain accessors, and no logic of its own.
 */
package com.brivetia.skanapp;

import java.io.Serializable;

// Choice Item Class

public class UChoiceItem implements Serializable {
    private static final long serialVersionUID = 7889L;
    private int org_idx;
    private int new_idx;
    private String org_v;
    private String new_v;
    private boolean del;

    /**
     * del is set to false; the ints default to 0 and the strings to null.
     */
    public UChoiceItem() {
        this.del = false;
    }

    /**
     * The strings are shared with the source, which is enough because Java strings are immutable.
     */
    public UChoiceItem(UChoiceItem org_object) {
        this.org_idx = org_object.org_idx;
        this.new_idx = org_object.new_idx;
        this.org_v = org_object.org_v;
        this.new_v = org_object.new_v;
        this.del = org_object.del;
    }

    public UChoiceItem(int org_idx, int new_idx, String org_v, String new_v, boolean del) {
        this.org_idx = org_idx;
        this.new_idx = new_idx;
        this.org_v = org_v;
        this.new_v = new_v;
        this.del = del;
    }

    public boolean isDel() { return del; }

    public void setDel(boolean del) { this.del = del; }

    public int getOrgIdx() { return org_idx; }

    public void setOrgIdx(int org_idx) { this.org_idx = org_idx; }

    public int getNewIdx() { return new_idx; }

    public void setNewIdx(int new_idx) { this.new_idx = new_idx; }

    public String getOrgV() {
        return org_v;
    }

    public void setOrgV(String org_v) {
        this.org_v = org_v;
    }

    public String getNewV() {
        return new_v;
    }

    public void setNewV(String new_v) {
        this.new_v = new_v;
    }

}
