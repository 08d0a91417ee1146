/*
 * Holds one draggable item's bitmap, file and thumbnail paths, name and changeable id; the item
 * owns its bitmap, so replacing it recycles the previous one.
 */
package com.brivetia.skanapp;

import android.graphics.Bitmap;

public class DragDropItem {
    private Bitmap mImage = null;
    private String mPath = null;
    private String mPathThumb = null;
    private String mName = null;
    private int mId = -1;

    public DragDropItem(Bitmap mImage, String path, String pathThumb, String name, int id){
        this.mImage = mImage;
        this.mPath = path;
        this.mPathThumb = pathThumb;
        this.mName = name;
        this.mId = id;
    }

    public Bitmap getImage(){
        return this.mImage;
    }

    /**
     * Recycles the old bitmap unless it already is, so callers must stop drawing the previous
     * bitmap once it is replaced.
     */
    public void setImage(Bitmap b){
        if(this.mImage != null && !this.mImage.isRecycled())
            this.mImage.recycle();
        this.mImage = b;
    }

    /**
     * True while a bitmap is set, even if that bitmap was recycled elsewhere.
     */
    public boolean isLoaded(){
        return this.mImage != null;
    }

    public String getPath(){
        return this.mPath;
    }

    public String getPathThumb() { return this.mPathThumb; }

    public String getName(){
        return this.mName;
    }

    public int getId(){
        return this.mId;
    }
    public void setId(int i){
        this.mId = i;
    }
}
