/*
 * Stores one reading of angle, position and timestamp and compares it with another reading. The
 * constructor builds per-angle and per-position tolerance tables and then records the first
 * reading through update.
 */
package com.brivetia.skanapp;

import java.util.Arrays;

public class AngleTracker {
    private long lastTime;
    private int angle;
    private int position;
    private int []tolerance=new int[360];
    private int []weights=new int[256];
    private int threshold=90;

    /**
     * Later fills overwrite earlier ones, so angles 15-44 get 8, 45-269 get 50 and the rest keep
     * 5; every position weight is 20.
     */
    public AngleTracker(long utcTime, int angle, int position){
        Arrays.fill(tolerance,5);
        Arrays.fill(tolerance,90,270,50);
        Arrays.fill(tolerance,45,90,50);
        Arrays.fill(tolerance,15,45,8);
        Arrays.fill(weights,20);
        update(utcTime, angle, position, true);
    }

    public void update(long utcTime,int angle, int position, boolean updateTime){
        if(updateTime) {
            lastTime = utcTime;
        }
        this.angle=angle;
        this.position=position;
    }

    public long timeDelta(long time){
        long delta=Math.abs(lastTime-time);
        return delta;
    }

    public int getPosition(){
        return position;
    }

    public int getAngle(){
        return angle;
    }

    /**
     * Readings under 900 time units apart are never different; otherwise only the position gap is
     * compared with weights[position], which needs position in 0..255. For example, positions 35
     * and 10 give 25 > 20, so true.
     */
    public boolean isDifferent(AngleTracker ref){
        long delta=timeDelta(ref.lastTime);
        if(delta<900) return false;
        int posDiff= Math.abs(position-ref.position);
        int wTol=weights[position];
        int angleDiff=Math.abs(angleDiff(ref));
        int tol=tolerance[angle];
        return posDiff>wTol;
    }

    /**
     * Wraps the signed difference into -180..180: 350 minus 10 is 340, and subtracting 360 gives
     * -20.
     */
    public int angleDiff(AngleTracker ref){
        int delta= this.angle-ref.angle;
        while (delta<-180) delta+=360;
        while (delta>180) delta-=360;
        return delta;
    }
}
