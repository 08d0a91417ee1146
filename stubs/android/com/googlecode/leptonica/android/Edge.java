/*
 * Stand-in for the pixEnhanceX filter of the tess-two build the app was made with (no published
 * tess-two has it), built from Leptonica steps of Debian's liblept5 through lept4j.
 * Modes are ColorModeType values: GrayScale (1) and ColorText (3) clean a page for text,
 * RemoveBackground (5) keeps the ink and makes the paper transparent; other modes give null.
 * threshold: the background is first brought to 200; at and above threshold x 200 a pixel
 * counts as paper. flags: 0x01 contrast stretch, 0x02 darker mid tones (gamma), 0x04 sharpen
 * (the page was enlarged by scale).
 */
package com.googlecode.leptonica.android;

import net.sourceforge.lept4j.ILeptonica;
import net.sourceforge.lept4j.Leptonica1;

public class Edge {
    private static final int GRAY_SCALE = 1;
    private static final int COLOR_TEXT = 3;
    private static final int REMOVE_BACKGROUND = 5;
    private static final int INK_BELOW = 160;

    public static Pix pixEnhanceX(Pix pixs, float threshold, int mode) {
        return pixEnhanceX(pixs, threshold, mode, 0, 1.0f);
    }

    public static Pix pixEnhanceX(Pix pixs, float threshold, int mode, int flags, float scale) {
        if (pixs == null)
            throw new IllegalArgumentException("Source pix must be non-null");
        int paper = Math.max(1, Math.min(255, (int) (200 * threshold)));
        net.sourceforge.lept4j.Pix src = pixs.getNativePix();
        switch (mode) {
            case REMOVE_BACKGROUND: {
                net.sourceforge.lept4j.Pix gray = Leptonica1.pixConvertTo8(src, 0);
                net.sourceforge.lept4j.Pix norm = adjust(Leptonica1.pixBackgroundNormMorph(gray, null, 16, 3, 200), flags & 0x03, scale);
                net.sourceforge.lept4j.Pix ink = Leptonica1.pixThresholdToBinary(norm, Math.min(paper, INK_BELOW));
                net.sourceforge.lept4j.Pix alpha = Leptonica1.pixConvert1To8(null, ink, (byte) 0, (byte) 255);
                net.sourceforge.lept4j.Pix out = Leptonica1.pixConvertTo32(src);
                Leptonica1.pixSetRGBComponent(out, alpha, ILeptonica.L_ALPHA_CHANNEL);
                Leptonica1.pixSetSpp(out, 4);
                Pix.destroy(gray);
                Pix.destroy(norm);
                Pix.destroy(ink);
                Pix.destroy(alpha);
                return Pix.of(out);
            }
            case GRAY_SCALE: {
                net.sourceforge.lept4j.Pix gray = Leptonica1.pixConvertTo8(src, 0);
                net.sourceforge.lept4j.Pix norm = adjust(Leptonica1.pixBackgroundNormMorph(gray, null, 16, 3, 200), flags, scale);
                Pix.destroy(gray);
                return Pix.of(whiten(norm, paper));
            }
            case COLOR_TEXT: {
                net.sourceforge.lept4j.Pix rgb = Leptonica1.pixConvertTo32(src);
                Leptonica1.pixSetSpp(rgb, 3);
                net.sourceforge.lept4j.Pix norm = adjust(Leptonica1.pixBackgroundNormMorph(rgb, null, 16, 3, 200), flags, scale);
                Pix.destroy(rgb);
                return Pix.of(whiten(norm, paper));
            }
            default:
                return null;
        }
    }

    /** Stretches 0..paper to 0..255, so paper turns white. Takes over pix. */
    private static net.sourceforge.lept4j.Pix whiten(net.sourceforge.lept4j.Pix pix, int paper) {
        if (pix == null)
            return null;
        net.sourceforge.lept4j.Pix out = Leptonica1.pixGammaTRC(null, pix, 1.0f, 0, paper);
        Pix.destroy(pix);
        return out;
    }

    /** Applies the flag steps. Takes over pix. */
    private static net.sourceforge.lept4j.Pix adjust(net.sourceforge.lept4j.Pix pix, int flags, float scale) {
        if (pix == null)
            return null;
        net.sourceforge.lept4j.Pix next;
        if ((flags & 0x01) != 0 && (next = Leptonica1.pixContrastTRC(null, pix, 0.5f)) != null) {
            Pix.destroy(pix);
            pix = next;
        }
        if ((flags & 0x02) != 0 && (next = Leptonica1.pixGammaTRC(null, pix, 0.7f, 0, 255)) != null) {
            Pix.destroy(pix);
            pix = next;
        }
        if ((flags & 0x04) != 0 && (next = Leptonica1.pixUnsharpMasking(pix, scale > 2.0f ? 2 : 1, 0.3f)) != null) {
            Pix.destroy(pix);
            pix = next;
        }
        return pix;
    }
}
