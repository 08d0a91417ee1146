/*
 * Stand-in for tess-two's com.googlecode.tesseract.android.ResultIterator, handing on to Debian's
 * Tesseract 5 (libtesseract5) through tess4j's TessAPI1 (JNA).
 */
package com.googlecode.tesseract.android;

import android.graphics.Rect;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI1;

import java.nio.IntBuffer;

public class ResultIterator {
    private final ITessAPI.TessResultIterator mIterator;
    private final ITessAPI.TessPageIterator mPage;

    ResultIterator(ITessAPI.TessResultIterator iterator) {
        mIterator = iterator;
        mPage = TessAPI1.TessResultIteratorGetPageIterator(iterator);
    }

    public void begin() {
        TessAPI1.TessPageIteratorBegin(mPage);
    }

    public boolean next(int level) {
        return TessAPI1.TessPageIteratorNext(mPage, level) != 0;
    }

    public String getUTF8Text(int level) {
        return TessBaseAPI.text(TessAPI1.TessResultIteratorGetUTF8Text(mIterator, level));
    }

    public float confidence(int level) {
        return TessAPI1.TessResultIteratorConfidence(mIterator, level);
    }

    public Rect getBoundingRect(int level) {
        IntBuffer l = IntBuffer.allocate(1), t = IntBuffer.allocate(1), r = IntBuffer.allocate(1), b = IntBuffer.allocate(1);
        TessAPI1.TessPageIteratorBoundingBox(mPage, level, l, t, r, b);
        return new Rect(l.get(0), t.get(0), r.get(0), b.get(0));
    }
}
