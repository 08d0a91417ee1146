/*
 * Holds a three-component colour vector plus a hit count, rank, depth, two offsets and a separate
 * integer RGB triple. The static distance helpers give the Euclidean distance to raw arrays or to
 * other points, and withinDistance and isNear test that distance against a bound. formatColor
 * buckets each component by 16 into a dotted label, and advance adds to the running count.
 */
package com.brivetia.skanapp;

class ColorPoint {
    /**
     * Filled by copying in the constructor, so later writes to the caller's array do not reach
     * this vector.
     */
    private double[] color = new double[3];

    private int count = 0;

    private int offsetA;
    private int offsetB;
    private int depth;
    private int rank;
    private int red;
    private int green;
    private int blue;

    /**
     * Copies the first three entries of clr, so clr needs at least three elements or arraycopy
     * throws; the offsets and the RGB triple stay 0 until advance and setRgb are called.
     */
    public ColorPoint(double[] clr, int initCount, int r, int d) {
        System.arraycopy(clr, 0, color, 0, 3);

        count = initCount;
        rank = r; // Rank
        depth = d; // Depth
    }

    public void setRgb(int r, int g, int b) {
        red = r;
        green = g;
        blue = b;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }

    public String toColorString() {
        return formatColor(color);
    }

    /**
     * The test uses <=, so a point lying exactly at distanceBound counts as within.
     */
    public boolean withinDistance(double[] map1, double distanceBound) {
        return distance(map1, color) <= distanceBound;
    }

    public boolean isNear(ColorPoint item1, double distanceBound) {
        return distance(item1, this) <= distanceBound;
    }

    public double getX() {
        return color[0];
    }

    public double getY() {
        return color[1];
    }

    public double getZ() {
        return color[2];
    }

    public void setX(double x) {
        color[0] = x;
    }

    public void setY(double y) {
        color[1] = y;
    }

    public void setZ(double z) {
        color[2] = z;
    }

    /**
     * The parameters shadow the offset fields, hence the this. prefix. Returns the new total: with
     * count 3, advance(2, a, b) returns 5.
     */
    public int advance(int i, int offsetA, int offsetB)
    {
        this.count = this.count + i;// Frequency

        this.offsetA = offsetA; // Offset
        this.offsetB = offsetB; // Offset
        return this.count;
    }

    public int getDepth() {
        return this.depth;
    }

    public int getOffsetB() {
        return this.offsetB;
    }

    public int getCount() {
        return this.count;
    }

    /**
     * Each component is cast to int, truncating toward zero, before the integer division by 16:
     * {200.7, 15, 32} gives 12, 0 and 2, so "12.0.2".
     */
    public static String formatColor(double[] value) {
        int x = (int)value[0] / 16;
        int y = (int)value[1] / 16;
        int z = (int)value[2] / 16;

        return String.format("%d.%d.%d", x, y, z);
    }

    /**
     * Euclidean distance over the first three entries: {0,0,0} to {3,4,0} gives sqrt(9+16) = 5.
     */
    public static double distance(double[] map1, double[] map2) {
        double firstPart = map2[0] - map1[0];
        double seconPart = map2[1] - map1[1];
        double thirdPart = map2[2] - map1[2];
        return Math.sqrt(firstPart * firstPart + seconPart * seconPart + thirdPart * thirdPart);
    }

    /**
     * Same formula as the array overload, read through the getters.
     */
    public static double distance(ColorPoint item1, ColorPoint item2) {
        double firstPart = item2.getX() - item1.getX();
        double seconPart = item2.getY() - item1.getY();
        double thirdPart = item2.getZ() - item1.getZ();

        return Math.sqrt(firstPart * firstPart + seconPart * seconPart + thirdPart * thirdPart);
    }
}
