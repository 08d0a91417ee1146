/*
 * Stand-in for tess-two's com.googlecode.leptonica.android.Binarize, handing on to Debian's
 * liblept5 through lept4j.
 */
package com.googlecode.leptonica.android;

import com.sun.jna.ptr.PointerByReference;

import net.sourceforge.lept4j.Leptonica1;

public class Binarize {
    private static final int SAUVOLA_WINDOW_HALFWIDTH = 8;
    private static final float SAUVOLA_FACTOR = 0.35f;

    /** 1-bpp Sauvola binarisation of an 8-bpp Pix. */
    public static Pix sauvolaBinarizeTiled(Pix pixs) {
        if (pixs == null)
            throw new IllegalArgumentException("Source pix must be non-null");
        PointerByReference pixd = new PointerByReference();
        if (Leptonica1.pixSauvolaBinarizeTiled(pixs.getNativePix(), SAUVOLA_WINDOW_HALFWIDTH, SAUVOLA_FACTOR, 1, 1, null, pixd) != 0
                || pixd.getValue() == null)
            return null;
        return new Pix(new net.sourceforge.lept4j.Pix(pixd.getValue()));
    }
}
