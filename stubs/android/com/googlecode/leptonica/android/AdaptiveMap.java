/*
 * Stand-in for tess-two's com.googlecode.leptonica.android.AdaptiveMap, handing on to Debian's
 * liblept5 through lept4j.
 */
package com.googlecode.leptonica.android;

import net.sourceforge.lept4j.Leptonica1;

public class AdaptiveMap {
    private static final int NORM_REDUCTION = 16;
    private static final int NORM_SIZE = 3;
    private static final int NORM_BG_VALUE = 200;

    /** Evens out uneven lighting: the background of an 8- or 32-bpp Pix is brought to 200. */
    public static Pix backgroundNormMorph(Pix pixs) {
        if (pixs == null)
            throw new IllegalArgumentException("Source pix must be non-null");
        return Pix.of(Leptonica1.pixBackgroundNormMorph(pixs.getNativePix(), null, NORM_REDUCTION, NORM_SIZE, NORM_BG_VALUE));
    }

    /** Local contrast stretch of an 8-bpp Pix over tiles of sizeX x sizeY. */
    public static Pix pixContrastNorm(Pix pixs, int sizeX, int sizeY, int minDiff, int smoothX, int smoothY) {
        if (pixs == null)
            throw new IllegalArgumentException("Source pix must be non-null");
        return Pix.of(Leptonica1.pixContrastNorm(null, pixs.getNativePix(), sizeX, sizeY, minDiff, smoothX, smoothY));
    }
}
