/*
 * Tracks one touch on an AR button: which button type it hit, whether it is being dragged, and the
 * whole-pixel point where it began; reset returns all of it to None and zero.
 */
package com.brivetia.skanapp;

import android.graphics.Rect;

public class ARButtonTouchedState {
	private boolean mIsMoving = false;
	private int mAnchorX = 0;
	private int mAnchorY = 0;	
	private ARButtonType mType = ARButtonType.None;
	
	public void setType(ARButtonType value, boolean isMoving) {
		mType = value;
		mIsMoving = isMoving;
	}

	public ARButtonType getType() { 
		return mType; 
	}

	public boolean isMoving() { 
		return mIsMoving; 
	}	
	
	public void setTouchAnchor(float x, float y) {
		mAnchorX = (int)x;
		mAnchorY = (int)y;
	}

	/**
	 * True once the anchor lies outside rect; Rect.contains counts the left and top edges as
	 * inside but the right and bottom edges as outside.
	 */
	public boolean hasMoved(Rect rect) {
		return !rect.contains(mAnchorX, mAnchorY);
	}

	public boolean isTypeMoving(ARButtonType type) {
		return ((mType == type) && (mIsMoving));
	}

	public void reset() {
		mType = ARButtonType.None;
		mIsMoving = false;
		mAnchorX = 0;
		mAnchorY = 0;	
	}

	public void setIsMoving() {
		mIsMoving = true;
	}
}
