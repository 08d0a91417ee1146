/*
 * Pairs an ImageView with a path string and adds an integer state that starts at 0 and a note that
 * starts empty. Both state and note can be changed freely; the view and the path are fixed when
 * the item is built.
 */
package com.brivetia.skanapp;

import android.widget.ImageView;

public class ThumbnailItem {
    private String path;
    private int state;
    private String note;
    private ImageView thumbnail;

    public ThumbnailItem(ImageView v, String path) {
        this.thumbnail = v;
        this.path = path;
        this.state = 0;
        this.note = "";
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }


    public ImageView getThumbnail() {
        return this.thumbnail;
    }

    public String getPath() {
        return path;
    }
}
