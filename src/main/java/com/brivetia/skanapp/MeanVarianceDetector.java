/*
 * Judges whether camera preview frames are stable by comparing a reference pixel set with a square
 * grid sampled from the frame. update averages both sets, converts them to HSV and compares their
 * rounded brightness; a jump larger than 40% of the darker side marks the state unstable. While
 * stable, primaryTracker is fed the reference hue and brightness, otherwise the sampled ones;
 * secondaryTracker always gets the sampled values. checkConvergence compares the two trackers.
 * setFrozen stops all updates, and releasing it re-seeds both trackers from the secondary's last
 * values.
 */
package com.brivetia.skanapp;

import android.graphics.Color;

public class MeanVarianceDetector {
    /**
     * Number of low-order bits that hammingDistance compares.
     */
    private int bitDepth = 64;
    private String name = "";
    private int countA = 0;
    private int countB = 0;
    private int countC = 0;
    private static String algorithmName = "MeanVariance";

    private int[] buffer = null;

    /**
     * previewWidth serves as both the row stride and the row and column extent, so the scan covers
     * a width-by-width square, with the border fixed at 4.
     */
    public MeanVarianceDetector (String name, int previewWidth) {
        this.name = name;
        this.width = previewWidth;
        border = 4;
    }

    public static boolean isConverged(MeanVarianceDetector frs) {
        boolean conv = frs.checkConvergence();

        return conv;
    }

    public AngleTracker primaryTracker = new AngleTracker(0, 0, 0);
    public AngleTracker secondaryTracker = new AngleTracker(0, 0, 0);

    private int width;
    private int border;
    private boolean stable = true;
    private boolean frozen = false;
    /**
     * volatile, so a write in markDirty is visible to a computeStats call running on another
     * thread.
     */
    private volatile boolean dirty = true; // Input data is different than current value

    /**
     * Unfreezing replays the secondary tracker's current angle and position into both trackers
     * with the force flag, so the primary restarts in step with the secondary.
     */
    public void setFrozen(boolean value) {
        if (value) {
            frozen = true;
        }
        else {
            frozen = false;

            long timestamp = System.currentTimeMillis();

            int hue = secondaryTracker.getAngle();
            int brightness = secondaryTracker.getPosition();

            secondaryTracker.update(timestamp, hue, brightness, true);
            primaryTracker.update(timestamp, hue, brightness, true); // Force
        }
    }

    public void markDirty() {
        dirty = true; // Mark data received to update
    }

    // Returns whether primary tracker is stable
    private boolean computeStats(int[] mRgbValues, int[] newvalues, int numValues, boolean forced) {
        // While frozen, the last verdict is returned and no tracker is touched.
        if (frozen) {
            return stable;
        }

        try {
            long timestamp = System.currentTimeMillis();
            float[] lastHsv = new float[3];
            float[] hsv = new float[3];
            float rr = 0;
            float gg = 0;
            float bb = 0;

            float lastR=0;
            float lastG=0;
            float lastB=0;

            // The reference average is computed only when forced, dirty or currently stable. When
            // it is skipped, the zero values never reach primaryTracker, because that path updates
            // it only while stable.
            if (forced || dirty || stable) {
                lastR = 0;
                lastG = 0;
                lastB = 0;

                for (int i = 0; i < numValues; i++) {
                    int clr = newvalues[i];
                    lastR += Color.red(clr);
                    lastG += Color.green(clr);
                    lastB += Color.blue(clr);
                }

                lastR = lastR / numValues;
                lastG = lastG / numValues;
                lastB = lastB / numValues;

                Color.RGBToHSV((int) lastR, (int) lastG, (int) lastB, lastHsv);
            }

            int count = 0;

            // Samples every second row and column inside the border. With width 16, rows 4, 6, 8
            // and 10 by the same columns give 16 samples.
            for (int row = border; row < width - border; row+=2) {
                int rowOffset = row * width;

                for (int col = border; col < width - border; col+=2) {
                    int clr = mRgbValues[rowOffset + col];

                    rr += Color.red(clr);    // RED
                    gg += Color.green(clr);  // GREEN
                    bb += Color.blue(clr);   // BLUE

                    count++; // Cell count++
                }
            }

            // Update moving average
            rr = rr / count;
            gg = gg / count;
            bb = bb / count;

            Color.RGBToHSV((int) rr, (int) gg, (int) bb, hsv);

            if (forced || dirty) {
                // Brightness is the rounded mean of R, G and B. The threshold is 40% of the darker
                // reading: last 100 and now 50 gives a change of 50, over round(50*0.4)=20, so
                // unstable; last 80 and now 100 gives 20, not over 32, so stable.
                int brightness = (int)((rr + gg + bb) / 3 + 0.5f);
                int lastBrightness = (int)((lastR + lastG + lastB) / 3 + 0.5f);

                stable = true;

                if (brightness < lastBrightness) {
                    int brightnessChange = lastBrightness - brightness;
                    if (brightnessChange > (int)(brightness * (0.4) + 0.5f)) {
                        // Transit from light to dark
                        stable = false;
                    }
                }
                else {
                    int brightnessChange = brightness - lastBrightness;
                    if (brightnessChange > (int)(lastBrightness * (0.4) + 0.5f)) {
                        // Transit from dark to light
                        stable = false;
                    }
                }

                // A stable frame keeps the primary tracker on the reference values; a jump moves
                // it to the sampled ones.
                if (stable) {
                    primaryTracker.update(timestamp, (int) lastHsv[0], lastBrightness, true);
                } else {
                    primaryTracker.update(timestamp, (int) hsv[0], brightness, true);
                }

                secondaryTracker.update(timestamp, (int) hsv[0], brightness, true);

                // Clearing dirty sends the next unforced call to the branch below until markDirty
                // sets it again.
                dirty = false; // Update is done
            }
            else {
                // In this branch the stable flag is not re-evaluated; the primary gets an unforced
                // update only while it is already stable.
                int brightness = (int)((rr + gg + bb) / 3 + 0.5f);
                int lastBrightness = (int)((lastR + lastG + lastB) / 3 + 0.5f);

                if (stable) {
                    primaryTracker.update(timestamp, (int) lastHsv[0], lastBrightness, false);
                }
                secondaryTracker.update(timestamp, (int) hsv[0], brightness, true);
            }
        } catch (Exception ex) {

        }

        // Exceptions inside the try are swallowed, so the result is whatever stable held when the
        // failure happened.
        return stable;
    }


    public String getName() {
        return this.name;
    }

    public boolean update(int[] mRgbValues, int[] newvalues, int numValues, boolean forced) {
        return computeStats(mRgbValues, newvalues, numValues, forced);
    }

    public int[] getBuffer() {
        return buffer;
    }

    public int getCountA() {
        return countA;
    }

    public int getCountB() {
        return countB;
    }

    public int getCountC() {
        return countC;
    }


    // Hamming distance between two 64-bit hashes
    public int hammingDistance(long hash1, long hash2) {
        int counter = 0;

        for (int k=0;k < bitDepth; k++) {
            long temp = 1L << k;
            boolean a = (hash1 & temp) != 0;
            boolean b = (hash2 & temp) != 0;

            if (a != b) {
                counter++;
            }
        }

        return counter;
    }

    /**
     * Returns true when primaryTracker.isDifferent(secondaryTracker) does.
     */
    public boolean checkConvergence() {
        return primaryTracker.isDifferent(secondaryTracker);
    }
}
