/*
 * Stand-in for tess-two's com.googlecode.leptonica.android.ReadFile: makes a Leptonica PIX
 * (Debian's liblept5 through lept4j) from an android.graphics.Bitmap or an image file.
 */
package com.googlecode.leptonica.android;

import android.graphics.Bitmap;

import net.sourceforge.lept4j.Leptonica1;

import java.io.File;

public class ReadFile {

    /** 32-bpp Pix of an ARGB_8888 bitmap, colour only (alpha is dropped). */
    public static Pix readBitmap(Bitmap bmp) {
        return read(bmp, 3);
    }

    /** 32-bpp Pix of an ARGB_8888 bitmap that keeps its alpha channel. */
    public static Pix readBitmap32(Bitmap bmp) {
        return read(bmp, 4);
    }

    public static Pix readFile(File file) {
        if (file == null || !file.exists())
            throw new IllegalArgumentException("File does not exist");
        return Pix.of(Leptonica1.pixRead(file.getAbsolutePath()));
    }

    private static Pix read(Bitmap bmp, int spp) {
        if (bmp == null)
            throw new IllegalArgumentException("Source bitmap must be non-null");
        if (bmp.getConfig() != Bitmap.Config.ARGB_8888)
            throw new IllegalArgumentException("Source bitmap must be ARGB_8888");
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        // Android ARGB words to Leptonica RGBA words
        for (int i = 0; i < px.length; i++)
            px[i] = (px[i] << 8) | (px[i] >>> 24);
        net.sourceforge.lept4j.Pix pix = Leptonica1.pixCreate(w, h, 32);
        if (pix == null)
            return null;
        Leptonica1.pixGetData(pix).getPointer().write(0, px, 0, px.length);
        Leptonica1.pixSetSpp(pix, spp);
        return new Pix(pix);
    }
}
