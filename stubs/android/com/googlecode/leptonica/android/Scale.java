/*
 * Stand-in for tess-two's com.googlecode.leptonica.android.Scale, handing on to Debian's
 * liblept5 through lept4j.
 */
package com.googlecode.leptonica.android;

import net.sourceforge.lept4j.Leptonica1;

public class Scale {

    /** Scales by the factor with no sharpening; a factor of 1 gives a copy. */
    public static Pix scaleWithoutSharpening(Pix pixs, float scale) {
        if (pixs == null)
            throw new IllegalArgumentException("Source pix must be non-null");
        return Pix.of(Leptonica1.pixScaleGeneral(pixs.getNativePix(), scale, scale, 0.0f, 0));
    }
}
