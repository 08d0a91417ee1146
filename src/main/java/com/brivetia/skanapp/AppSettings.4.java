package com.brivetia.skanapp;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.FileObserver;

public class AppSettings extends FileObserver {
    public static final String TEMP_DIR = "SkanApp/Temp";

    public static final String CONTENT_DIR = "SkanApp/Content";

    private String audioDir;


    public final int count;
    public static int timeoutMs = 50000;

    static class Outcome {
        public boolean enabled;
        public String message;
        public boolean retry;

        public Outcome(boolean success, String message, boolean retry) {
            this.enabled = success;
            this.message = message;
            this.retry = retry;
        }
    }


    // Parses a "Z"-separated list of hex/decimal settings and renders the picture with them.
    private boolean doMakePicture(String fullpath, String data, StringBuilder note) {
        try {
            String[] parts = data.split("Z");
            if(parts != null && parts.length >= 2) {
                int rotation = Integer.parseInt(parts[0], 16);
                int version = Integer.parseInt(parts[1], 16);
                // Records whose format version exceeds MainActivity.maxFormatVersion are rejected
                // before any other field is read.
                if(version > MainActivity.maxFormatVersion) {
                    return false;
                }
                int threshold = Integer.valueOf(parts[2], 16);
                int detectText = Integer.parseInt(parts[3], 16);
                int invertColor = Integer.valueOf(parts[4], 16);
                int brightness = Integer.parseInt(parts[5], 16);
                int contrast = Integer.parseInt(parts[6], 16);
                int sharpening = Integer.parseInt(parts[7], 16);
                int colorFilter = Integer.parseInt(parts[8], 16);
                int smoothing = Integer.parseInt(parts[9], 16);
                int processing = Integer.parseInt(parts[10], 16);
                int colorProcessing = Integer.parseInt(parts[11], 16);
                // imageSize and JPEGQuality are read as decimal, unlike the hex fields before
                // them.
                int imageSize = Integer.parseInt(parts[12]);
                int JPEGQuality = Integer.parseInt(parts[13]);
                String singleLeftRight = parts[14];
                boolean rotate = parts[15].equalsIgnoreCase("T");
                boolean ocr = parts[16].equalsIgnoreCase("T");
                boolean slowProcess = false;
                // Field 17, the slow-process flag, is optional; idx moves past it only when
                // present, so the version-2 fields begin at 17 or 18.
                int idx = 17;
                if(idx < parts.length) {
                    if(parts[idx].equalsIgnoreCase("T")) {
                        slowProcess = true;
                    }
                    idx++;
                }

                // Any letter other than S, L, R or B leaves Single.
                PageSingleLeftRightBoth singleLeftRightBoth = PageSingleLeftRightBoth.Single;
                switch (singleLeftRight) {
                    case "S":
                        singleLeftRightBoth = PageSingleLeftRightBoth.Single;
                        break;
                    case "L":
                        singleLeftRightBoth = PageSingleLeftRightBoth.Left;
                        break;
                    case "R":
                        singleLeftRightBoth = PageSingleLeftRightBoth.Right;
                        break;
                    case "B":
                        singleLeftRightBoth = PageSingleLeftRightBoth.Both;
                        break;
                    default:
                        break;
                }

                boolean noShape = false;
                boolean cropStart = false;
                int newWidth = 0;
                int newHeight = 0;
                int cropMode = 0;
                float[] shape = null;
                // Version 2 appends noShape, cropStart, decimal width and height, hex cropMode,
                // then a shape that is parsed only when both flags are T.
                if(version == 2) {
                    noShape = parts[idx].equalsIgnoreCase("T");
                    ++idx;

                    cropStart = parts[idx].equalsIgnoreCase("T");
                    ++idx;

                    newWidth = Integer.parseInt(parts[idx]);
                    ++idx;

                    newHeight = Integer.parseInt(parts[idx]);
                    ++idx;

                    cropMode = Integer.parseInt(parts[idx], 16);
                    ++idx;

                    if(noShape && cropStart) {
                        shape = parseHexFloats(parts[idx]);
                    }
                }
                // The suffix is the rotation in decimal, e.g. field "5A" gives ".90".
                return makePictureInternal(fullpath, rotation, threshold, detectText, invertColor, brightness, slowProcess, cropMode, contrast, sharpening, colorFilter, smoothing, processing, noShape, cropStart, newWidth, newHeight, shape, colorProcessing == 1, imageSize, JPEGQuality, singleLeftRightBoth, rotate, ocr, String.format(".%d", Integer.valueOf(rotation)), note);
            }
            return false;
        } catch(Exception e) {
            addDebugLog(String.format("doMakePicture. Ex:%s Path:%s", e.getMessage(), fullpath), true);
            return false;
        }
    }


    /**
     * Heap headroom in whole MB, e.g. max 256, total 100, free 40 gives used 60 and 196 left.
     */
    private long availableMemoryMb() {
        Runtime rt = Runtime.getRuntime();
        long used = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        return rt.maxMemory() / (1024 * 1024) - used;
    }



    private static Bitmap rotateBitmap(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Maps angles from -360 upward into 0..359, e.g. -90 becomes 270.
        int rotation = (angle + 360) % 360;

        Bitmap rotatedBitmap;
        if (rotation == 90 || rotation == 270) {
            source.getWidth();
            source.getHeight();
            source.getHeight();
            source.getWidth();
        }

        rotatedBitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        return rotatedBitmap;
    }
}
