/*
 * Generic holder of three typed values plus an index, a Boolean flag and a label; only the flag
 * and the label can change after construction.
 */
package com.brivetia.skanapp;

public class Triplet<T1,T2,T3> {

    private T1 first;
    private T2 second;
    private T3 third;
    private Integer index;
    private Boolean flag;
    private String label;

    /**
     * The label starts empty and the primitive flag is boxed into the Boolean field.
     */
    public Triplet(T1 first, T2 second, T3 third, Integer index, boolean flag) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.index = index;
        this.flag = flag;
        this.label="";
    }

    public T1 getFirst() {
        return first;
    }

    public T2 getSecond() {
        return second;
    }

    public T3 getThird() {
        return third;
    }

    public Integer getIndex() { return index;  }

    public Boolean getFlag() { return flag; }

    public void setFlag(Boolean flag) { this.flag=flag; }

    public void setLabel(String label) {this.label=label;}

    public String getLabel() {return label;}
}
