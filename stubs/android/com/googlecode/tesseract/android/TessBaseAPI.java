/*
 * Stand-in for tess-two's com.googlecode.tesseract.android.TessBaseAPI, handing on to Debian's
 * Tesseract 5 (libtesseract5) through tess4j's TessAPI1 (JNA).
 * init takes the folder holding tessdata/ (tess-two's convention) and gives Tesseract 5 the
 * tessdata folder itself. After a failed init, or after end, calls are refused
 * (IllegalStateException): Tesseract crashes the process when used uninitialised.
 */
package com.googlecode.tesseract.android;

import com.googlecode.leptonica.android.Pix;
import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI1;

import java.io.File;

public class TessBaseAPI {
    public static final int OEM_DEFAULT = 3;

    public static final class PageIteratorLevel {
        public static final int RIL_BLOCK = 0;
        public static final int RIL_PARA = 1;
        public static final int RIL_TEXTLINE = 2;
        public static final int RIL_WORD = 3;
        public static final int RIL_SYMBOL = 4;
    }

    private ITessAPI.TessBaseAPI mHandle = TessAPI1.TessBaseAPICreate();
    private boolean mInitialized;
    private boolean mRecognized;
    private volatile boolean mStopped;
    private final ITessAPI.TessCancelFunc mCancel = (cancelThis, words) -> mStopped;

    public boolean init(String datapath, String language) {
        if (mHandle == null)
            throw new IllegalStateException("TessBaseAPI has been ended");
        File tessdata = new File(datapath, "tessdata");
        if (!tessdata.isDirectory())
            throw new IllegalArgumentException("Data path must contain subfolder tessdata!");
        mInitialized = TessAPI1.TessBaseAPIInit3(mHandle, tessdata.getPath() + File.separator, language) == 0;
        return mInitialized;
    }

    public void setPageSegMode(int mode) {
        if (mHandle == null)
            throw new IllegalStateException("TessBaseAPI has been ended");
        TessAPI1.TessBaseAPISetPageSegMode(mHandle, mode);
    }

    public void setImage(Pix image) {
        TessAPI1.TessBaseAPISetImage2(ready(), image.getNativePix());
        mRecognized = false;
    }

    public String getUTF8Text() {
        // Unlike tess-two, which trims the text and whose getUTF8Text is not cut short by stop(),
        // this returns Tesseract's text untrimmed and gives null once stop() has ended the
        // recognition.
        return recognize() ? text(TessAPI1.TessBaseAPIGetUTF8Text(mHandle)) : null;
    }

    public String getHOCRText(int page) {
        // a recognition stopped part way leaves words Tesseract's hOCR writer cannot read: none, as stopped
        return recognize() ? text(TessAPI1.TessBaseAPIGetHOCRText(mHandle, page)) : null;
    }

    public ResultIterator getResultIterator() {
        // Runs recognition first if it has not run yet. tess-two passes Tesseract's GetIterator
        // straight on, so it has no iterator until something else has recognized the image.
        recognize();
        ITessAPI.TessResultIterator it = TessAPI1.TessBaseAPIGetIterator(mHandle);
        return it == null ? null : new ResultIterator(it);
    }

    public void stop() {
        mStopped = true;
    }

    public void clear() {
        if (mHandle != null && mInitialized)
            TessAPI1.TessBaseAPIClear(mHandle);
        mRecognized = false;
    }

    public void end() {
        if (mHandle != null) {
            TessAPI1.TessBaseAPIEnd(mHandle);
            TessAPI1.TessBaseAPIDelete(mHandle);
            mHandle = null;
        }
        mInitialized = false;
    }

    private ITessAPI.TessBaseAPI ready() {
        if (mHandle == null || !mInitialized)
            throw new IllegalStateException("TessBaseAPI is not initialized");
        return mHandle;
    }

    /** Recognizes the image once; false when stop() ended it part way. */
    private boolean recognize() {
        ready();
        if (mRecognized)
            return true;
        ITessAPI.ETEXT_DESC monitor = TessAPI1.TessMonitorCreate();
        TessAPI1.TessMonitorSetCancelFunc(monitor, mCancel);
        boolean done = TessAPI1.TessBaseAPIRecognize(mHandle, monitor) == 0 && !mStopped;
        TessAPI1.TessMonitorDelete(monitor);
        mRecognized = true;
        return done;
    }

    static String text(Pointer p) {
        if (p == null)
            return null;
        String s = p.getString(0, "UTF-8");
        TessAPI1.TessDeleteText(p);
        return s;
    }
}
