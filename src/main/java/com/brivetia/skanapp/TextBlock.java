/*
 * Models recognized text regions as a tree of blocks, each with float bounds, optional text, a
 * level and ordered children. The operations recurse over the tree: counting blocks with text,
 * joining all text with spaces in child order, and multiplying every block's bounds by one factor.
 * matchesRect decides whether a rectangle lies in a block, allowing each edge to overshoot by up
 * to half the rectangle's size.
 */
package com.brivetia.skanapp;

import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;

public class TextBlock {
    private String text = "";
    private ArrayList<TextBlock> children = new ArrayList<TextBlock>();
    private int level = 0;
    private RectF bounds = new RectF();

    /**
     * Each edge is shifted by the given offsets. For example, left 100 with scaleRatioX 20 gives
     * 80. Text starts empty, so the block adds nothing to countTextBlocks until setText is called.
     */
    public TextBlock(int left, int top, int right, int bottom, int scaleRatioX, int scaleRatioY, int level) {
        this.bounds.left = left - scaleRatioX;
        this.bounds.right = right - scaleRatioX;
        this.bounds.top = top - scaleRatioY;
        this.bounds.bottom = bottom - scaleRatioY;
        this.level = level;
    }
    public TextBlock(Rect bounds, String text, int level) {
        this.bounds.left = bounds.left;
        this.bounds.top = bounds.top;
        this.bounds.right = bounds.right;
        this.bounds.bottom = bounds.bottom;
        this.text = text;
        this.level = level;
    }
    public int getLevel() {
        return level;
    }
    public int countTextBlocks() {
        int sum = 0;
        if (!text.isEmpty()) {
            sum++;
        }
        for (TextBlock child : children) {
            sum += child.countTextBlocks();
        }
        return sum;
    }
    /**
     * Full containment matches at once. Otherwise each edge may overshoot by less than half the
     * rectangle's size, using integer halves. For a rect with left 10 and width 20, the padding is
     * 10, so a block left of 15 still passes because 15 < 20.
     */
    public boolean matchesRect(Rect rect) {
        if (bounds.left <= rect.left && bounds.right >= rect.right && bounds.top <= rect.top && bounds.bottom >= rect.bottom) {
            return true;
        } else {
            int matchCount = 0;
            int xPadding = rect.width() / 2;
            int yPadding = rect.height() / 2;
            if (bounds.left <= rect.left || bounds.left < rect.left + xPadding) {
                matchCount++;
            }
            if (bounds.right >= rect.right || bounds.right > rect.right - xPadding) {
                matchCount++;
            }
            if (bounds.top <= rect.top || bounds.top < rect.top + yPadding) {
                matchCount++;
            }
            if (bounds.bottom >= rect.bottom || bounds.bottom > rect.bottom - yPadding) {
                matchCount++;
            }
            return matchCount == 4;
        }
    }
    public void addChild(TextBlock textBlock) {
        children.add(textBlock);
    }
    public void setText(String text) {
        this.text = text;
    }
    /**
     * A space goes before every child except a first child of a block with no text. For example,
     * "A" with children "B" and "C" gives "A B C", and an empty block with the same children gives
     * "B C". An empty child still adds its space, so "A" with one empty child gives "A ".
     */
    public String toText() {
        StringBuilder sb = new StringBuilder();
        if (!text.isEmpty()) {
            sb.append(text);
        }
        for (int i = 0; i < children.size(); i++) {
            TextBlock textBlock = children.get(i);
            if (i > 0 || !text.isEmpty()) {
                sb.append(" ");
            }
            sb.append(textBlock.toText());
        }
        return sb.toString();
    }
    /**
     * Children are scaled too, so calling this once on the root scales the whole tree. Calling it
     * on a child as well would scale that child twice.
     */
    public void scale(float scale) {
        this.bounds.left *= scale;
        this.bounds.right *= scale;
        this.bounds.top *= scale;
        this.bounds.bottom *= scale;
        for (TextBlock child : children) {
            child.scale(scale);
        }
    }
}
