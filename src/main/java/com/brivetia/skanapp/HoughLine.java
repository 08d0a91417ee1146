/*
 * Holds one detected line segment as two end points, with its angle and scores, as collected and
 * compared by HoughQuad.
 */
package com.brivetia.skanapp;

class HoughLine
{
    public int X1 = 0;
    public int Y1 = 0;
    public int X2 = 0;
    public int Y2 = 0;
    public int Score = 0;
    public int Angle = 0;
    public int HitScore = 0;
    public int EdgeScore = 0;
    /**
     * Position of the line in its sorted list. HoughQuad sets it when sorting and uses it to tell
     * lines apart.
     */
    public int Idx = 0;


    public HoughLine(int x1, int y1, int x2, int y2, int score, int angle, int hitScore, int edgeScore)
    {
        this.X1 = x1;
        this.Y1 = y1;
        this.X2 = x2;
        this.Y2 = y2;
        this.Score = score;
        this.Angle = angle;
        this.HitScore = hitScore;
        this.EdgeScore = edgeScore;
        this.Idx = 0;
    }

    /**
     * Angles from 45 to 135 inclusive count as vertical, so 90 is vertical while 0 and 170 are
     * horizontal.
     */
    public boolean isVertical()
    {return Angle >= 45 && Angle <= 135;}

    static public boolean isVertical(int theta)
    {return theta >= 45 && theta <= 135;}
}
