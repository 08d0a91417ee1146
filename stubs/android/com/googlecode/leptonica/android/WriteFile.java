/*
 * Stand-in for tess-two's com.googlecode.leptonica.android.WriteFile: turns a Leptonica PIX
 * (Debian's liblept5 through lept4j) into an android.graphics.Bitmap or an image file.
 */
package com.googlecode.leptonica.android;

import android.graphics.Bitmap;

import com.sun.jna.ptr.PointerByReference;

import net.sourceforge.lept4j.Leptonica1;

import java.io.File;

public class WriteFile {
    private static final int DEFAULT_QUALITY = 85;

    /** Opaque ARGB_8888 bitmap of a 1-, 8- or 32-bpp Pix. */
    public static Bitmap writeBitmap(Pix pixs) {
        return write(pixs, false);
    }

    /** ARGB_8888 bitmap that keeps the alpha channel of a 32-bpp Pix with alpha. */
    public static Bitmap writeBitmap32(Pix pixs) {
        return write(pixs, true);
    }

    /** Writes in the format the file extension names (.png keeps alpha, .jpg at quality 85). */
    public static boolean writeImpliedFormat(Pix pixs, File file) {
        if (pixs == null)
            throw new IllegalArgumentException("Source pix must be non-null");
        return Leptonica1.pixWriteImpliedFormat(file.getAbsolutePath(), pixs.getNativePix(), DEFAULT_QUALITY, 0) == 0;
    }

    private static Bitmap write(Pix pixs, boolean keepAlpha) {
        if (pixs == null)
            throw new IllegalArgumentException("Source pix must be non-null");
        net.sourceforge.lept4j.Pix src = pixs.getNativePix();
        boolean alpha = keepAlpha && Leptonica1.pixGetDepth(src) == 32 && Leptonica1.pixGetSpp(src) == 4;
        net.sourceforge.lept4j.Pix pix32 = Leptonica1.pixConvertTo32(src);
        if (pix32 == null)
            return null;
        int w = Leptonica1.pixGetWidth(pix32);
        int h = Leptonica1.pixGetHeight(pix32);
        int[] px = Leptonica1.pixGetData(pix32).getPointer().getIntArray(0, w * h);
        Leptonica1.pixDestroy(new PointerByReference(pix32.getPointer()));
        // Leptonica RGBA words to Android ARGB words
        for (int i = 0; i < px.length; i++)
            px[i] = (px[i] >>> 8) | ((alpha ? px[i] & 0xff : 0xff) << 24);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.setPixels(px, 0, w, 0, 0, w, h);
        return bmp;
    }
}
