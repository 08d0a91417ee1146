/*
 * Stand-in for the Enhance members of the tess-two build the app was made with (no published
 * tess-two has them), built from Leptonica steps of Debian's liblept5 through lept4j.
 */
package com.googlecode.leptonica.android;

import net.sourceforge.lept4j.Leptonica1;

public class Enhance {
    private static final float CONTRAST_FACTOR = 0.5f;

    /** Leptonica's contrast TRC at a fixed factor of 0.5. */
    public static Pix contrastTRC(Pix pixs) {
        if (pixs == null)
            throw new IllegalArgumentException("Source pix must be non-null");
        return Pix.of(Leptonica1.pixContrastTRC(null, pixs.getNativePix(), CONTRAST_FACTOR));
    }

    /**
     * Colour adjustment of a 32-bpp Pix: unsharp masking of half-width radius (none at 0), then
     * brightness and saturation raised by the given percentages. flags is unused (0).
     */
    public static Pix adjustColor(Pix pixs, int radius, int brightness, int saturation, int flags) {
        if (pixs == null)
            throw new IllegalArgumentException("Source pix must be non-null");
        net.sourceforge.lept4j.Pix pix = radius > 0
                ? Leptonica1.pixUnsharpMasking(pixs.getNativePix(), radius, 0.3f)
                : Leptonica1.pixCopy(null, pixs.getNativePix());
        if (pix == null)
            return null;
        Leptonica1.pixModifyBrightness(pix, pix, Math.min(brightness, 100) / 100.0f);
        Leptonica1.pixModifySaturation(pix, pix, Math.min(saturation, 100) / 100.0f);
        return new Pix(pix);
    }
}
