/*
 * Pairs an Android ImageView with a file path and keeps an integer angle and a frame-angle CSV
 * string that callers may change.
 */
package com.brivetia.skanapp.messagefactory;

import android.widget.ImageView;

public class ListImageFile
{
    private ImageView _imageView;
    private String _path;
    private int _angle;
    private String _framesAnglesCSV;

    public int getAngle(){ return _angle; }
    public void setAngle(int value){ _angle = value; }

    public String getFramesAnglesCSV(){ return _framesAnglesCSV; }
    public void setFramesAnglesCSV(String value){ _framesAnglesCSV = value; }

    public ImageView getImageView(){return _imageView;}
    public String getPath(){return _path;}

    /**
     * The view and path have no setters and stay fixed; angle starts at 0 and the CSV string
     * empty, never null.
     */
    public ListImageFile(ImageView imageView, String path)
    {
        _imageView = imageView;
        _path = path;
        _angle = 0;
        _framesAnglesCSV = "";
    }
}
