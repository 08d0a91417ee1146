/*
 * Holds three counts for the left side of a page and three for the right, filled according to the
 * page's position and read back one side at a time.
 */
package com.brivetia.skanapp;

public class PageCounts {
	
	private int[] leftCounts = new int[3];
	private int[] rightCounts = new int[3];	
	
	public PageCounts() {
		reset();
	}
	
	/**
	 * Single, Left and Both copy the same three values to both sides, so a later Right call can
	 * still replace only the right side.
	 */
	public void setCounts(int countA, int countB, int countC,
			PageSingleLeftRightBoth position) {
		
		switch (position) {
			case Single:
			case Left:
				leftCounts[0] = countA;
				leftCounts[1] = countB;
				leftCounts[2] = countC;

				rightCounts[0] = countA;
				rightCounts[1] = countB;
				rightCounts[2] = countC;
			
				break;
			case Right:
				rightCounts[0] = countA;
				rightCounts[1] = countB;
				rightCounts[2] = countC;
				// The Right case also fills the left side when any left count is still zero, as
				// after reset. That makes isComplete true after a single Right call, while a full
				// left set is kept as it is.
				if (leftCounts[0] == 0 ||
						leftCounts[1] == 0 ||
						leftCounts[2] == 0) {
					leftCounts[0] = countA;
					leftCounts[1] = countB;
					leftCounts[2] = countC;
				}
				
				break;
			case Both:
				leftCounts[0] = countA;
				leftCounts[1] = countB;
				leftCounts[2] = countC;

				rightCounts[0] = countA;
				rightCounts[1] = countB;
				rightCounts[2] = countC;
				
				break;
		}
	}
	
	/**
	 * Only the left counts decide completeness, and each must be positive. The right counts are
	 * never checked here.
	 */
	public boolean isComplete() {
		return leftCounts[0] > 0 &&
				leftCounts[1] > 0 &&
				leftCounts[2] > 0;
	}
	
	public void reset() {
		leftCounts[0] = 0;
		leftCounts[1] = 0;
		leftCounts[2] = 0;
		
		rightCounts[0] = 0;
		rightCounts[1] = 0;
		rightCounts[2] = 0;
	}

	/**
	 * True reads the right side and false the left. The second and third getters work the same way
	 * at indexes 1 and 2.
	 */
	public int getFirstCount(boolean isRight) {
		return isRight ?
				rightCounts[0] :
				leftCounts[0];
	}
	
	public int getSecondCount(boolean isRight) {
		return isRight ?
				rightCounts[1] :
				leftCounts[1];
	}
	
	public int getThirdCount(boolean isRight) {
		return isRight ?
				rightCounts[2] :
				leftCounts[2];
	}
	
}
