/*
 * Every method synchronizes on the instance; each beginPdfWork should be paired with endPdfWork,
 * busy never drops below zero, and the file count only grows.
 */
package com.brivetia.skanapp.pdf;

/**
 * Tells whether a PDF is being made and counts the PDF requests taken up.
 */
public class PdfProcessor {
    private int mBusy = 0;
    private int mPageCount = 0;
    private int mFileCount = 0;

    public synchronized void beginPdfWork() {mBusy++; mFileCount++;}
    public synchronized void endPdfWork() {if (mBusy > 0) mBusy--;}
    public synchronized boolean isBusy() {return mBusy > 0;}
    public synchronized int getPageCount() {return mPageCount;}
    public synchronized int getFileCount() {return mFileCount;}
}
