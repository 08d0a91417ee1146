/*
 * Pairs an image view with its file path and carries two values that callers set and read back: a
 * rotation angle starting at 0 and a text of per-frame angles starting empty; neither is checked
 * or parsed here.
 */
package com.brivetia.skanapp;

import android.widget.ImageView;

public class ListImageFile {
    private ImageView _imageView;
    private String _path;
    private int _angle;
    private String _framesAnglesCSV;
    public ListImageFile(ImageView imageView, String path) {
        _imageView = imageView;
        _path = path;
        _angle = 0;
        _framesAnglesCSV = "";
    }

    public int getAngle() { return _angle; }

    public void setAngle(int angle) {
        _angle = angle;
    }

    public String getFramesAnglesCSV() { return _framesAnglesCSV; }
    public void setFramesAnglesCSV(String framesAnglesCSV) {
        _framesAnglesCSV = framesAnglesCSV;
    }

    public ImageView getImageView() { return _imageView; }
    public String getPath() { return _path; }
}
