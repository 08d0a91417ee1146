package com.brivetia.skanapp;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.FileObserver;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Holds JPEG save helpers, a per-page colour histogram analysis and a parser for ".cg" group
 * files; the static state here is shared by every instance.
 */
public class AppSettings extends FileObserver{
    static class Outcome {
        public boolean enabled;
        public String message;
        public boolean retry;

        public Outcome(boolean enabled, String message, boolean retry) {
            this.enabled = enabled;
            this.message = message;
            this.retry = retry;
        }
    }
    public static final String THUMBNAILS_DIR = ".thumbnails";
    public static final String CONTENT_DIR = "SkanApp/Content";
    public static final String TEMP_DIR = "SkanApp/Temp";
    public static final String CONFIG_DIR = "SkanApp/Config";

    public static int timeoutMs = 50000;
    public static PageCounts configStore = new PageCounts();

    /**
     * The tag carries the time the class was loaded, so each process run logs under its own tag.
     */
    private static String logTag = "CloudTransferObserver_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());

    public static boolean isVerbose = false;
    private static final Object lock = new Object();

    public final int primaryValue;
    public final int secondaryValue;

    public static boolean saveJpeg(Bitmap bm, String localPath, int quality) {
        // Both saveJpeg overloads use the same static lock, so saves from all instances and
        // threads run one at a time.
        synchronized (lock) {
            FileOutputStream fs;
            boolean success = false;
            String msgSendError = "";
            int retryAttempts = 10;
            do {
                try {
                    File file = new File(localPath);
                    fs = new FileOutputStream(file);
                    bm.compress(Bitmap.CompressFormat.JPEG, quality, fs);
                    fs.flush();
                    // Syncing the descriptor means a true result reports data handed to the
                    // storage device, not only buffered by the OS.
                    fs.getFD().sync();
                    fs.close();
                    success = true;
                } catch (Exception e) {
                    success = false;
                    msgSendError = String.format("%s %s %s", logTag, e.getMessage(), localPath);
                    Log.e(logTag, String.format("%s %s", e.getMessage(), localPath));
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ee) {
                        // Restores the interrupt flag and leaves the retry loop by throwing; the
                        // failure is then not written to the debug log.
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(e);
                    }
                }
            } while (!success && --retryAttempts > 0);


            if (!success) {
                addDebugLog(msgSendError, true);
            }
            return success;
        }
    }

    private boolean saveJpeg(Bitmap bm, File saveFilePathName, int quality) {
        synchronized (lock) {
            FileOutputStream fs;
            boolean success = false;
            String msgSendError = "";
            int retryAttempts = 10;
            do {
                try {
                    fs = new FileOutputStream(saveFilePathName);
                    bm.compress(Bitmap.CompressFormat.JPEG, quality, fs);
                    fs.flush();
                    fs.getFD().sync();
                    fs.close();
                    success = true;
                } catch (Exception e) {
                    success = false;
                    msgSendError = String.format("%s %s %s", logTag, e.getMessage(), saveFilePathName.getAbsolutePath());
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ee) {
                        ee.printStackTrace();
                        Thread.currentThread().interrupt();
                        throw new RuntimeException(ee);
                    }
                }
            } while (!success && --retryAttempts > 0);


            if (!success) {
                addDebugLog(msgSendError, true);
            }
            return success;
        }
    }

    public void autoCrop(Bitmap pageBM, PageSingleLeftRightBoth scanTypeField) {
        try {
            // isVerbose stays true only while the analysis runs; the finally block clears it even
            // on failure.
            isVerbose = true;
            int[] histogramR = new int[256];
            int[] histogramG = new int[256];
            int[] histogramB = new int[256];

            int imW = pageBM.getWidth(), imH = pageBM.getHeight();
            int[] pixels;

            // The longer side is scaled to 100 px, keeping the aspect ratio; e.g. 3000x2000 gives
            // 100x66. Scaling happens only when both sides exceed 100, so a 150x90 page is read at
            // full size.
            if (imW > 100 && imH > 100) { //scale down if image is large

                int newW, newH;
                if (imW > imH) {
                    float ratio = 100 / (float)imW;
                    newW  = (int) (imW*ratio);
                    newH  = (int) (imH*ratio);
                }
                else {
                    float ratio = 100 / (float)imH;
                    newW  = (int) (imW*ratio);
                    newH  = (int) (imH*ratio);
                }

                Bitmap scaledBM = Bitmap.createScaledBitmap(pageBM, newW, newH, true);
                pixels = new int[newW * newH];
                scaledBM.getPixels(pixels , 0, newW, 0,0,newW,newH);
                // The pixel array already holds a copy, so the scaled bitmap's memory is released
                // at once.
                scaledBM.recycle();

            }
            else {
                pixels = new int[imW * imH];
                pageBM.getPixels(pixels , 0, imW, 0,0,imW,imH);
            }
            long len = pixels.length;

            ColorFilterHelper cfh = new ColorFilterHelper();
            cfh.reset();

            // A min or high of -1 means no bin has been found yet; the max values are indexes of
            // the peak bin, starting at bin 0.
            int minR = -1, maxR = 0, minG = -1, maxG = 0, minB = -1, maxB = 0;
            int highR = -1, highG = -1, highB = -1;
            double medianIdxR = 0, medianIdxG = 0, medianIdxB = 0;
            for (int i = 0; i < len; i++) {
                int pixel = pixels[i];
                int nR = Color.red(pixel);
                int nG = Color.green(pixel);
                int nB = Color.blue(pixel);
                histogramR[nR]++;
                histogramG[nG]++;
                histogramB[nB]++;
            }

            //find peak, totals and lowest value with at least 1 entry
            for (int i = 0; i < 256; i++) {
                // Strict comparison keeps the lowest index when two bins tie for the peak.
                if (histogramR[i] > histogramR[maxR]) {
                    maxR = i;
                }

                if (histogramG[i] > histogramG[maxG]) {
                    maxG = i;
                }

                if (histogramB[i] > histogramB[maxB]) {
                    maxB = i;
                }

                medianIdxR += histogramR[i];
                medianIdxG += histogramG[i];
                medianIdxB += histogramB[i];

                if (minR == -1 && histogramR[i] > 0) {
                    minR = i;
                }
                if (minG == -1 && histogramG[i] > 0) {
                    minG = i;
                }
                if (minB == -1 && histogramB[i] > 0) {
                    minB = i;
                }
            }
            //find highest value with at least 1 entry
            for (int i = 255; i >= 0; i--) {
                if (highR == -1 && histogramR[i] > 0) {
                    highR = i;
                }
                if (highG == -1 && histogramG[i] > 0) {
                    highG = i;
                }
                if (highB == -1 && histogramB[i] > 0) {
                    highB = i;
                }
            }

            // Each histogram sums to the pixel count, so this is half of it; 100x66 gives 3300.
            medianIdxR /= 2; medianIdxG /= 2; medianIdxB /= 2;

            int cutOffHighR = minR, cutOffHighG = minG, cutOffHighB = minB;
            int R1 = 0, B1 = 0, G1 = 0;

            // The cutoff is the first bin where the running count would pass half the pixels,
            // which is the median intensity. E.g. with 2000 pixels at 10 and 2000 at 20 of 6600,
            // the cutoff is 20. When all pixels share one bin, minR equals highR, the loop does
            // not run and the cutoff stays at that bin.
            for (int i = minR; i < highR; i++) {
                if ((R1 + histogramR[i]) <= medianIdxR) {
                    R1 += histogramR[i];
                } else {
                    cutOffHighR = i;
                    break;
                }
            }

            for (int i = minG; i < highG; i++) {
                if ((G1 + histogramG[i]) <= medianIdxG) {
                    G1 += histogramG[i];
                } else {
                    cutOffHighG = i;
                    break;
                }
            }

            for (int i = minB; i < highB; i++) {
                if ((B1 + histogramB[i]) <= medianIdxB) {
                    B1 += histogramB[i];
                } else {
                    cutOffHighB = i;
                    break;
                }
            }

            configStore.setCounts(cutOffHighR, cutOffHighG, cutOffHighB, scanTypeField);

        } catch (Exception e) {
            // a failed analysis leaves the stored counts unchanged
        } finally {
            isVerbose = false;
        }
    }
    private boolean isCgFile(String localPath) {
        return localPath.endsWith(".cg");
    }

    public static int  extractTotalParcels(String localPath) {
        BufferedReader br = null;
        String sCurrentLine,line, filePrefix = "";
        int totalParcelsCnt = 0;

        try{
            File file = new File(localPath);
            filePrefix = file.getName();
            // The file name before ".cg" must parse as an integer, otherwise the method returns 0.
            int groupCd = Integer.parseInt(filePrefix.substring(0, filePrefix.lastIndexOf(".cg")));
            br = new BufferedReader(new FileReader(file));
            StringBuilder sb = new StringBuilder();
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }

            sCurrentLine = sb.toString();
            // Lines are joined without separators before splitting; the backslash makes a
            // single-character delimiter match literally in the regex.
            String[] parts = sCurrentLine.split("\\"+MainActivity.sectionDelimiter);
            if (parts != null && parts.length > 0){
                String metaData = parts[0];
                sCurrentLine = parts[1];
                String[] lines = sCurrentLine.split("\\"+MainActivity.recordDelimiter);
                if (lines != null && lines.length > 0){
                    for (String detail : lines) {
                        if (detail.isEmpty()) continue;
                        String parts1[] = detail.split(MainActivity.fieldDelimiter);
                        if (parts1 != null && parts1.length >= 2) {
                            DestinationType dt = DestinationType.fromValue(Integer.parseInt(parts1[0]));
                            // Counts are hexadecimal, e.g. "1A" is 26.
                            int records = Integer.parseInt(parts1[1], 16);
                            // Only the first record of type None sets the total; later records are
                            // not read.
                            if (dt == DestinationType.None) {
                                totalParcelsCnt =  records;
                                break;
                            }
                        } else {
                            addDebugLog(String.format("extractTotalParcelsFromClosedGroup. Invalid format: %s", localPath), true);
                        }
                    }
                }
            }

        } catch (Exception e) {
            // unreadable or malformed group files yield the count found so far
        }
        finally {
            try {
                if (br != null)br.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return totalParcelsCnt;
    }

}
