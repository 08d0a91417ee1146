/*
 * Holds one entry's position, name and enabled flag, all fixed by the constructor, plus a selected
 * flag that alone can change later.
 */
package com.brivetia.skanapp;

public class FileItem {
    private boolean selected = false;
    private int position = -1;
    private String name = "";
    private boolean enabled = false;

    public FileItem(int position, String name, boolean enabled){
        this.position = position;
        this.name = name;
        this.enabled = enabled;
    }

    /**
     * The parameter named enabled sets only the selected flag, never the enabled one.
     */
    public void setSelected(boolean enabled){
        this.selected = enabled;
    }
    public boolean isSelected(){
        return selected;
    }
    public String getName(){
        return name;
    }
    public int getPosition(){
        return position;
    }
    public boolean isEnabled(){
        return enabled;
    }
}
