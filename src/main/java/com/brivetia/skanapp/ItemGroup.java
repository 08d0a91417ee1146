/*
 * Holds an ordered list of Triplet items together with group-level flags (enabled, selected,
 * pending), an integer state, an arbitrary tag and optional start and end positions. Every field
 * except enabled has a setter, and no method here derives one field from another.
 */
package com.brivetia.skanapp;

import java.util.ArrayList;
import java.util.List;

    public class ItemGroup<T1,T2,T3> {
        /**
         * Public and mutable, so items can also be changed directly, bypassing addItem.
         */
        public List<Triplet<T1,T2,T3>> items=new ArrayList<>();
        private Boolean enabled;
        private Boolean selected;
        private Boolean pending;
        private int state;
        private Object tag;
        private Integer start;
        private Integer end;

        /**
         * state starts at -1, and start and end start as null, so getStart and getEnd must be
         * null-checked before unboxing.
         */
        public ItemGroup(Boolean enabled) {
            this.enabled = enabled;
            this.tag=null;
            this.state=-1;
            this.selected=false;
            this.pending =false;
            this.start=null;
            this.end=null;
        }

        public void addItem(Triplet<T1, T2, T3> item) {
            items.add(item);
        }

        public Boolean isEnabled() {
            return enabled;
        }

        public void setState(int state) {
            this.state=state;
        }

        public  int getState() {
            return state;
        }

        public void setTag(Object tag) {
            this.tag=tag;
        }

        public Object getTag() {
            return this.tag;
        }

        public void setStart(Integer start) {
            this.start=start;
        }

        public Integer getStart() {
            return start;
        }

        public void setEnd(Integer end) {
            this.end=end;
        }

        public Integer getEnd() {
            return end;
        }

        public void setSelected(Boolean selected) {
            this.selected=selected;
        }

        public Boolean isSelected() {
            return this.selected;
        }

        public Boolean isPending() {
            return pending;
        }

        public void setPending(Boolean pending) {
            this.pending = pending;
        }
    }
