/*
 * Read-only metadata for a stored image file, covering size, date, keywords, pages, dimensions and
 * pixel format, with conversion to and from a byte blob.
 */
package com.brivetia.skanapp.messagefactory;

import android.graphics.PixelFormat;
import android.graphics.Point;

public interface IFileInfoData {
    long getFileLength();

    long getImageDateTime();

    String getKeywords();

    String getImageType();

    int getPageCount();

    int getImageId();

    boolean isDeleted();

    boolean fromBytes(byte[]blob);

    byte[] ToBytes();

    Point getImageSize();

    Point getResolution();

    PixelFormat PixelFormat();

}
