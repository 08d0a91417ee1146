/*
 * Finds the four sides of a quadrilateral among candidate Hough lines and returns its corners.
 * Callers add lines to the horizontal and vertical lists, then call getCorners. That call sorts
 * and numbers both lists, picks top, bottom, left and right lines against mid-screen reference
 * lines, and intersects neighbouring sides into corners ordered like getScreenCorners. If a side
 * is missing, the sides are not roughly parallel, or a corner is off-frame or too near the next
 * one, it returns an inset screen rectangle instead. The returned array is the shared mCorners.
 */
package com.brivetia.skanapp;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class HoughQuad
{
    private ArrayList<HoughLine> mHorizontals = new ArrayList<HoughLine>();
    private ArrayList<HoughLine> mVerticals = new ArrayList<HoughLine>();
    /**
     * Horizontals are ordered by the sum of their two X values and verticals by the sum of their
     * two Y values.
     */
    private Comparator<HoughLine> mCompH = null;
    private Comparator<HoughLine> mCompV = null;
    private Point[] mCorners = null;
    private int mMinDistance = 20;
    /**
     * Squared minimum side length. The constructor replaces this default with the square of its
     * argument, so 20 gives 400.
     */
    private int mMinDistance2 = mMinDistance * mMinDistance;
    public HoughLine mTop = null;
    public HoughLine mBot = null;
    public HoughLine mLeft = null;
    public HoughLine mRight = null;

    public HoughQuad(int minDistance)
    {
        mCompH = new Comparator<HoughLine>()
        {@Override public int compare(HoughLine o1, HoughLine o2)
            {return (o1.X1 + o1.X2) - (o2.X1 + o2.X2);
            }
        };

        mCompV = new Comparator<HoughLine>()
        {
            @Override
            public int compare(HoughLine o1, HoughLine o2)
            {return (o1.Y1 + o1.Y2) - (o2.Y1 + o2.Y2);
            }
        };

        mCorners = new Point[4];
        mCorners[0] = new Point(0, 0);
        mCorners[1] = new Point(0, 0);
        mCorners[2] = new Point(0, 0);
        mCorners[3] = new Point(0, 0);

        mMinDistance2 = minDistance * minDistance;
    }

    private void resetCorners()
    {
        mCorners[0].x = mCorners[0].y = 0;
        mCorners[1].x = mCorners[1].y = 0;
        mCorners[2].x = mCorners[2].y = 0;
        mCorners[3].x = mCorners[3].y = 0;
    }

    public void addVertical(HoughLine line)
    {mVerticals.add(line);}

    public void addHorizontal(HoughLine line)
    {mHorizontals.add(line);}


    /**
     * Returns null only when fewer than two horizontals or two verticals were added. Because two
     * verticals are guaranteed past that check, getLeftLine never returns null here and
     * getRightLine always receives a left line.
     */
    public Point[] getCorners(int w, int h, int squareSize)
    {
        if (mHorizontals.size() < 2 || mVerticals.size() < 2)
            return null;

        sortLines();

        resetCorners();

        mTop = getTopLine(w, h);
        mBot = getBottomLine(w, h);
        mLeft = getLeftLine(w, h);
        mRight = getRightLine(w, h, mLeft);

        if (mTop == null || mBot == null || mLeft == null || mRight == null)
        {
            // Clearing the lines makes areLinesValid report false for this fallback. The two later
            // fallbacks keep the chosen lines, so areLinesValid stays true there.
            mTop = mBot = mLeft = mRight = null;
            Point[] corners = getScreenCorners(w, h, squareSize);
            return corners;
        }

        // Each corner slot is replaced by a new Point object rather than updated in place.
        mCorners[1] = getIntersection(mTop, mRight);
        mCorners[2] = getIntersection(mRight, mBot);
        mCorners[3] = getIntersection(mBot, mLeft);
        mCorners[0] = getIntersection(mLeft, mTop);

        if (!isValidQuad(mTop, mBot, mLeft, mRight))
        {
            return getScreenCorners(w, h, squareSize);
        }

        if (!areValidCorners(w, h))
        {
            return getScreenCorners(w, h, squareSize);
        }

        return mCorners;
    }

    public boolean areLinesValid()
    {
        return ((mTop != null && mBot != null && mLeft != null && mRight != null));
    }

    /**
     * Every corner must lie inside 0..w-1 by 0..h-1, and every side's squared length must reach
     * mMinDistance2. With a minimum of 20, a side of 15 by 10 gives 225 + 100 = 325 < 400 and
     * fails.
     */
    private boolean areValidCorners(int w, int h)
    {
        if (mCorners[0].x < 0 || mCorners[0].x >= w || mCorners[0].y < 0 || mCorners[0].y >= h) return false;
        if (mCorners[1].x < 0 || mCorners[1].x >= w || mCorners[1].y < 0 || mCorners[1].y >= h) return false;
        if (mCorners[2].x < 0 || mCorners[2].x >= w || mCorners[2].y < 0 || mCorners[2].y >= h) return false;
        if (mCorners[3].x < 0 || mCorners[3].x >= w || mCorners[3].y < 0 || mCorners[3].y >= h) return false;

        if (isShort(mCorners[0].x, mCorners[0].y, mCorners[1].x, mCorners[1].y) ||
            isShort(mCorners[1].x, mCorners[1].y, mCorners[2].x, mCorners[2].y) ||
            isShort(mCorners[2].x, mCorners[2].y, mCorners[3].x, mCorners[3].y) ||
            isShort(mCorners[3].x, mCorners[3].y, mCorners[0].x, mCorners[0].y))
            return false;
        else
            return true;
    }

    /**
     * Differences above 135 are folded to 180 minus the difference, so lines near 0 and near 180
     * count as parallel. Top 10 and bottom 175 differ by 165, which folds to 15 and passes the
     * 30-degree limit; differences from 31 to 135 fail.
     */
    private boolean isValidQuad(HoughLine top, HoughLine bot, HoughLine left, HoughLine right)
    {
        int a = Math.abs(top.Angle - bot.Angle);
        int b = Math.abs(left.Angle - right.Angle);

        if (a > 135) a = 180 - a;
        if (b > 135) b = 180 - b;

        return (a <= 30 && b <= 30);
    }

    public static boolean isValidAngle(int a, int b)
    {
        int angle = Math.abs(a - b);

        if (angle > 135) angle = 180 - angle;

        return (angle <= 30);
    }

    private boolean isShort(HoughLine l)
    {return length2(l) < mMinDistance2;}

    private boolean isShort(int x1, int y1, int x2, int y2)
    {return length2(x1, y1, x2, y2) < mMinDistance2;}

    static public int length2(HoughLine l)
    {return length2(l.X1, l.Y1, l.X2, l.Y2);}

    /**
     * Writes the inset rectangle into the shared corners in place. For w 400, h 300 and squareSize
     * 20 the corners are (20,20), (380,20), (380,280) and (20,280).
     */
    public Point[] getScreenCorners(int w, int h, int squareSize)
    {
        mCorners[0].x = squareSize;     mCorners[0].y = squareSize;
        mCorners[1].x = w - squareSize; mCorners[1].y = squareSize;
        mCorners[2].x = w - squareSize; mCorners[2].y = h - squareSize;
        mCorners[3].x = squareSize;     mCorners[3].y = h - squareSize;

        return mCorners;
    }


    // Calculate intersection of 2 lines and return as point
    private Point getIntersection(HoughLine l1, HoughLine l2)
    {
        // Line 1 end points
        int ax1 = l1.X1;
        int ay1 = l1.Y1;
        int ax2 = l1.X2;
        int ay2 = l1.Y2;

        // Line 2 end points
        int bx1 = l2.X1;
        int by1 = l2.Y1;
        int bx2 = l2.X2;
        int by2 = l2.Y2;

        // Uses the determinant form of the line-line intersection and treats both segments as
        // infinite lines. For (0,10)-(100,10) against (50,0)-(50,100), dx is 500000 / 10000 = 50
        // and dy is 100000 / 10000 = 10, giving (50,10).
        int dx = (ax1 - ax2) * (bx1 * by2 - by1 * bx2) - (ax1 * ay2 - ay1 * ax2) * (bx1 - bx2);
        dx *= -1;
        int divx = (ax1 - ax2) * (by1 - by2) - (ay1 - ay2) * (bx1 - bx2);
        // Integer division truncates toward zero. Parallel lines give a zero divisor, and then
        // there is no intersection and null is returned.
        if (divx == 0) return null;
        dx /= divx;

        int dy = (ay1 - ay2) * (bx1 * by2 - by1 * bx2) - (ax1 * ay2 - ay1 * ax2) * (by1 - by2);
        dy *= -1;
        int divy = (ax1 - ax2) * (by1 - by2) - (ay1 - ay2) * (bx1 - bx2);
        dy /= divy;
        return new Point(dx, dy);
    }

    // Sort horizontals by X and verticals by Y, then number each list in order
    private void sortLines()
    {
        Collections.sort(mHorizontals, mCompH);
        Collections.sort(mVerticals, mCompV);

        // The numbering gives each line an identity within its list, which getRightLine uses to
        // skip the chosen left line.
        int idx = 0;
        for(HoughLine l : mHorizontals) l.Idx = idx++;

        idx = 0;
        for(HoughLine l : mVerticals) l.Idx = idx++;
    }

    /**
     * Only lines with a score above zero can be chosen, and on equal scores the earliest line in
     * sorted order wins. If no line qualifies, the first sorted horizontal is used.
     */
    public HoughLine getTopLine(int w, int h)
    {
        if (mHorizontals.size() == 0) return null;

        // Horizontal reference line through the middle of the screen
        int mid_width = w / 2;
        int mid_height = h / 2;

        HoughLine top = new HoughLine(0, mid_height, w, mid_height, 0, 0, 0, 0);
        HoughLine topF = null;

        // Pick the best-scoring horizontal that crosses it left of the middle
        int topscore = 0;

        for (int i = 0; i < mHorizontals.size(); i++) {
            HoughLine h1 = mHorizontals.get(i);
            Point ptx = getIntersection(h1, top);

            if (ptx != null && ptx.x < mid_width && h1.Score > topscore) {
                topscore = h1.Score;
                topF = h1;
            }
        }

        if (topF != null) return topF;
        else return mHorizontals.get(0);
    }

    /**
     * Scans from the end, so on equal scores the later line wins. If no line qualifies, the last
     * sorted horizontal is used.
     */
    public HoughLine getBottomLine(int w, int h)
    {
        if (mHorizontals.size() < 2) return null;

        // Horizontal reference line through the middle of the screen
        int mid_width = w / 2;
        int mid_height = h / 2;
        int botscore = 0;
        HoughLine botF = null;
        HoughLine bot = new HoughLine(0, mid_height, w, mid_height, 0, 0, 0, 0);

        // Pick the best-scoring horizontal that crosses it right of the middle

        for (int i = mHorizontals.size() - 1; i >= 0; i--) {
            HoughLine h1 = mHorizontals.get(i);
            Point ptx = getIntersection(h1, bot);

            if (ptx != null && ptx.x > mid_width && h1.Score > botscore) {
                botscore = h1.Score;
                botF = h1;
            }
        }

        if (botF != null) return botF;
        else return mHorizontals.get(mHorizontals.size() - 1);
    }

    // Find right hand line: the best-scoring vertical, other than the left line,
    // that crosses the middle reference line above the middle
    public HoughLine getRightLine(int w, int h, HoughLine left)
    {
        // Returns null when no other vertical with a positive score crosses above the middle and
        // the first sorted vertical is the left line itself.
        if (mVerticals.size() == 0) return null;

        // Vertical reference line through the middle of the screen
        int mid_width = w / 2;
        int mid_height = h / 2;

        HoughLine top = new HoughLine(mid_width, 0, mid_width, h, 0, 0, 0, 0);

        HoughLine topF = null;

        int topscore = 0;

        for (int i = 0; i < mVerticals.size(); i++) {
            HoughLine h1 = mVerticals.get(i);
            int test = Math.abs(h1.Angle - 90);
            Point ptx = getIntersection(h1, top);

            // The left line is excluded by its Idx, so this relies on sortLines having numbered
            // the list first.
            if (ptx != null && ptx.y < mid_height && h1.Idx != left.Idx && h1.Score > topscore) {
                topscore = h1.Score;
                topF = h1;
            }
        }

        if (topF != null)
            return topF;

        if (mVerticals.get(0).Idx != left.Idx)
            return mVerticals.get(0);

        return null;
    }

    /**
     * Accepts crossings at or below the middle, the opposite half from getRightLine. Scanning from
     * the end gives ties to the later line, and the last sorted vertical is the fallback.
     */
    public HoughLine getLeftLine(int w, int h)
    {
        if (mVerticals.size() < 2) return null;

        // Vertical reference line through the middle of the screen
        int mid_width = w / 2;
        int mid_height = h / 2;
        int botscore = 0;

        HoughLine botF = null;
        HoughLine bot = new HoughLine(mid_width, 0, mid_width, h, 0, 0, 0, 0);

        // Pick the best-scoring vertical that crosses it at or below the middle

        for (int i = mVerticals.size() - 1; i >= 0; i--) {
            HoughLine h1 = mVerticals.get(i);
            Point ptx = getIntersection(h1, bot);

            if (ptx != null && ptx.y >= mid_height && h1.Score > botscore) {
                botscore = h1.Score;
                botF = h1;
            }
        }

        if (botF != null)
            return botF;

        return mVerticals.get(mVerticals.size() - 1);
    }

    /**
     * Returns the live list, so changes made by the caller affect later getCorners calls.
     */
    public ArrayList<HoughLine> getVerticals(){return mVerticals;}

    /**
     * Squared distance, which lets callers compare against mMinDistance2 without a square root.
     * (0,0) to (3,4) gives 25.
     */
    static public int length2(int x1, int y1, int x2, int y2)
    {
        int a = x1 - x2;
        int b = y1 - y2;
        return a * a + b * b;
    }
}
