package com.brivetia.skanapp;

public class PageCounts {
	
	private int[] primaryCounts = new int[3];
	private int[] secondaryCounts = new int[3];	
	
	public PageCounts() {
		reset();
	}
	
	public void setCounts(int countA, int countB, int countC,
			PageSingleLeftRightBoth position) {
		
		switch (position) {
			case Single:
			case Left:
				primaryCounts[0] = countA;
				primaryCounts[1] = countB;
				primaryCounts[2] = countC;

				secondaryCounts[0] = countA;
				secondaryCounts[1] = countB;
				secondaryCounts[2] = countC;
			
				break;
			case Right:
				secondaryCounts[0] = countA;
				secondaryCounts[1] = countB;
				secondaryCounts[2] = countC;
				if (primaryCounts[0] == 0 ||
						primaryCounts[1] == 0 ||
						primaryCounts[2] == 0) {
					primaryCounts[0] = countA;
					primaryCounts[1] = countB;
					primaryCounts[2] = countC;
				}
				
				break;
			case Both:
				primaryCounts[0] = countA;
				primaryCounts[1] = countB;
				primaryCounts[2] = countC;

				secondaryCounts[0] = countA;
				secondaryCounts[1] = countB;
				secondaryCounts[2] = countC;
				
				break;
		}
	}
	
	public boolean isComplete() {
		return primaryCounts[0] > 0 &&
				primaryCounts[1] > 0 &&
				primaryCounts[2] > 0;
	}
	
	public void reset() {
		primaryCounts[0] = 0;
		primaryCounts[1] = 0;
		primaryCounts[2] = 0;
		
		secondaryCounts[0] = 0;
		secondaryCounts[1] = 0;
		secondaryCounts[2] = 0;
	}

	public int getFirstCount(boolean followPageLeftPriority) {
		return followPageLeftPriority ?
				secondaryCounts[0] :
				primaryCounts[0];
	}
	
	public int getSecondCount(boolean followPageLeftPriority) {
		return followPageLeftPriority ?
				secondaryCounts[1] :
				primaryCounts[1];
	}
	
	public int getThirdCount(boolean followPageLeftPriority) {
		return followPageLeftPriority ?
				secondaryCounts[2] :
				primaryCounts[2];
	}
	
}
