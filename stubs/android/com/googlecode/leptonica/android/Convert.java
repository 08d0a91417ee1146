/*
 * Stand-in for tess-two's com.googlecode.leptonica.android.Convert, handing on to Debian's
 * liblept5 through lept4j.
 */
package com.googlecode.leptonica.android;

import net.sourceforge.lept4j.Leptonica1;

public class Convert {

    /** 8-bpp grey version of a 1-, 8- or 32-bpp Pix. */
    public static Pix convertTo8(Pix pixs) {
        if (pixs == null)
            throw new IllegalArgumentException("Source pix must be non-null");
        return Pix.of(Leptonica1.pixConvertTo8(pixs.getNativePix(), 0));
    }
}
