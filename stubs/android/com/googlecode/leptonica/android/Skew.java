/*
 * Stand-in for tess-two's com.googlecode.leptonica.android.Skew, handing on to Debian's
 * liblept5 through lept4j.
 */
package com.googlecode.leptonica.android;

import net.sourceforge.lept4j.Leptonica1;

import java.nio.FloatBuffer;

public class Skew {

    /** Skew angle in degrees of a 1-bpp Pix (sweep of +-30 degrees, refined to 0.01); 0 when none is found. */
    public static float findSkew(Pix pixs) {
        if (pixs == null)
            throw new IllegalArgumentException("Source pix must be non-null");
        FloatBuffer angle = FloatBuffer.allocate(1);
        FloatBuffer conf = FloatBuffer.allocate(1);
        if (Leptonica1.pixFindSkewSweepAndSearch(pixs.getNativePix(), angle, conf, 4, 2, 30.0f, 5.0f, 0.01f) != 0)
            return 0.0f;
        return angle.get(0);
    }
}
