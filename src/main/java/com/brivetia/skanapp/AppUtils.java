package com.brivetia.skanapp;

import android.os.FileObserver;
import android.util.Log;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtils extends FileObserver {
    public static final String TEMP_DIR = "SkanApp/Temp";
    public static final String CONTENT_DIR = "SkanApp/Content";
    public static final String PDF_DIR = "SkanApp/PDF";
    public static final String DOWNLOADS_DIR = "Downloads";
    public static final String THUMBNAILS_DIR = ".thumbnails";
    private static String logTag = "CloudTransferObserver_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    public static int timeoutMs=50000;
    public static int SHORT_DELAY=5000;
    private static final Object lock3 = new Object(); // share among threads on same instance or across instances
    public final int eventMask;
    public final int maxRetries2;

    static class Outcome {
        public boolean enabled;
        public String message;
        public boolean retry;
        public Outcome(boolean p1, String p2, boolean p3) {
            enabled = p1;message = p2;retry = p3;
        }
    }

    /**
     * Looks up the language by code and makes sure its data is present. It returns true if the
     * file already exists and is verified, or once it has been downloaded. On an exception it sets
     * rv[0] to 256 (unknown host), 512 (other I/O) or 1024 (security), and appends the message to
     * sb.
     */
    private boolean downloadOcrData(String tag, int[]rv, StringBuilder sb) {
        // lock3 is static, so only one OCR download runs at a time across all instances and
        // threads.
        synchronized(lock3) {
            String mDirectory = getTessDataDir();

            MainActivity.setFlag(16,true);
            setBusy(true);

            for (ScanSession ss : MainActivity.ocrLanguages) {
                if (ss.getCode().equalsIgnoreCase(tag)) {
                    String path = String.format("%s%s", mDirectory, ss.getNote());
                    File mFile = new File(path);

                    if (mFile.exists() && isVerified(ss.getName())) return true;

                    // we need to download lang data
                    HttpURLConnection con = null;
                    URL url = null;
                    // Stays true on every path except a successful addLanguage, so finally deletes
                    // the main file after any failure, including the early returns inside the try.
                    boolean mustdelete = true;

                    try {
                        // clear any earlier verification of this language
                        removeVerified(ss.getName());

                        if (ss.getName().equalsIgnoreCase("hin")) {
                            // this language has extra files to download
                            for (String f : new String[]{"hin.cube.bigrams","hin.cube.fold","hin.cube.lm","hin.cube.nn","hin.cube.params","hin.cube.word-freq","hin.tesseract_cube.nn"}) {
                                String path2 = String.format("%s%s", mDirectory, f);

                                // Extra files that already exist are kept without checking. Only
                                // the main file is downloaded again on each attempt.
                                if (new File(path2).exists()) {
                                    continue;
                                }

                                String s2 = String.format("%s%s", ScanSession.getAlternateValue(), f);
                                url = new URL(s2);
                                con = (HttpURLConnection) url.openConnection();

                                // now download the file
                                boolean b = downloadFile(null, url, con, path2, f);

                                // con is reused on the next iteration, so each connection is
                                // closed here. Nulling it keeps finally from disconnecting it a
                                // second time.
                                if (con != null) {con.disconnect();con = null;}

                                if (!b) {
                                    addDebugLog(String.format("doOCRDownload. failed to download hindi %s ", f),true);
                                    ScanSession.advance();
                                    return false;
                                }
                            }
                        } else if (ss.getName().equalsIgnoreCase("ara")) {
                            // this language has extra files to download
                            for (String f : new String[]{"ara.cube.bigrams","ara.cube.fold","ara.cube.lm","ara.cube.nn","ara.cube.params","ara.cube.word-freq","ara.cube.size"}) {
                                String path2 = String.format("%s%s", mDirectory, f);

                                if (new File(path2).exists()) {
                                    continue;
                                }

                                String s2 = String.format("%s%s", ScanSession.getAlternateValue(), f);
                                url = new URL(s2);
                                con = (HttpURLConnection) url.openConnection();

                                // now download the file
                                boolean b = downloadFile(null, url, con, path2, f);

                                if (con != null) {con.disconnect();con = null;}

                                if (!b) {
                                    addDebugLog(String.format("doOCRDownload. failed to download arabic %s ", f),true);
                                    ScanSession.advance();
                                    return false;
                                }
                            }
                        }

                        // The main file exists but is not verified, so it is removed before a
                        // fresh copy is fetched.
                        if (mFile.exists()) deleteWithRetry(mFile);

                        String s2 = String.format("%s%s", ScanSession.getAlternateValue(), ss.getNote());
                        url = new URL(s2);
                        con = (HttpURLConnection) url.openConnection();

                        // now download / refresh target file
                        if (!downloadFile(null, url, con, path, ss.getNote())) {
                            addDebugLog(String.format("doOCRDownload. failed to download %s ", path),true);
                            ScanSession.advance();
                            return false;
                        }

                        // OCR download successfully
                        Log.d(logTag,"downloaded OCR "+ss.getCode());

                        // keep the file only if the language could be added
                        mustdelete = !addLanguage(ss.getName());

                        // Success resets ScanSession, while every failure path calls advance
                        // instead.
                        ScanSession.reset();

                        return true;
                    } catch (MalformedURLException e) {
                        String s = "Malformed URL error: "+e.getMessage();
                        addDebugLog(s,false);
                        sb.append(s);
                        ScanSession.advance();
                        Log.e(logTag,s);
                    } catch (java.net.UnknownHostException e) {
                        rv[0] = 256;
                        // url is still null if the failure came before any URL was built, so an
                        // empty string is shown.
                        String s = String.format("I/O error: %s (%s)", e.getMessage(), url == null ? "" : url);
                        addDebugLog(s,false);
                        sb.append(s);
                        Log.e(logTag,s);
                        ScanSession.advance();
                    } catch (java.io.IOException e) {
                        rv[0] = 512;
                        String s = String.format("I/O error: %s (%s)", e.getMessage(), url == null ? "" : url);
                        addDebugLog(s,false);
                        sb.append(s);
                        Log.e(logTag,s);
                        ScanSession.advance();
                    } catch (SecurityException e) {
                        rv[0] = 1024;
                        String s = "Security error:"+e.getMessage();
                        addDebugLog(s,false);
                        sb.append(s);
                        Log.e(logTag,s);
                        ScanSession.advance();
                    } catch (Exception e) {
                        String s = "downloadOcrTrainingDataIfMissing. "+e.getMessage();
                        addDebugLog(s,true);
                        sb.append(s);
                        Log.e(logTag,s);
                        ScanSession.advance();
                    } finally {
                        // This finally block also runs on the success return, so every attempt,
                        // successful or not, waits SHORT_DELAY (5000 ms) while still holding
                        // lock3.
                        if (con != null)con.disconnect();
                        if (mustdelete && mFile.exists()) deleteWithRetry(mFile); // remove a partial or unusable file
                        // sleep a while
                        try {Thread.sleep(SHORT_DELAY);} catch (Exception ignored){}
                    }
                    // an error was handled above: stop searching
                    break;
                }
            }

            // Also reached when no entry in ocrLanguages matches tag; in that case rv and sb are
            // left untouched.
            return false;
        }
    }
}
