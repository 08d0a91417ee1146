/*
 * Stand-in for tess-two's com.googlecode.leptonica.android.Pix (the image the Leptonica calls
 * pass around). It holds a Leptonica PIX of Debian's liblept5, reached through lept4j (JNA).
 */
package com.googlecode.leptonica.android;

import com.sun.jna.ptr.PointerByReference;

import net.sourceforge.lept4j.Leptonica1;

public class Pix {
    private net.sourceforge.lept4j.Pix mPix;

    Pix(net.sourceforge.lept4j.Pix pix) {
        mPix = pix;
    }

    /** Wraps a PIX a Leptonica call returned; null when the call failed. */
    static Pix of(net.sourceforge.lept4j.Pix pix) {
        return pix == null ? null : new Pix(pix);
    }

    public net.sourceforge.lept4j.Pix getNativePix() {
        if (mPix == null)
            throw new IllegalStateException("Pix has been recycled");
        return mPix;
    }

    public int getWidth() {
        return Leptonica1.pixGetWidth(getNativePix());
    }

    public int getHeight() {
        return Leptonica1.pixGetHeight(getNativePix());
    }

    public void recycle() {
        destroy(mPix);
        mPix = null;
    }

    static void destroy(net.sourceforge.lept4j.Pix pix) {
        if (pix != null)
            Leptonica1.pixDestroy(new PointerByReference(pix.getPointer()));
    }
}
