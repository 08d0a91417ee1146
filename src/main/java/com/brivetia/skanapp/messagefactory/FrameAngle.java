/*
 * Pairs a frame id, fixed at construction, with a rotation angle that can be changed.
 */
package com.brivetia.skanapp.messagefactory;

public class FrameAngle {

	public FrameAngle(int frameId, int angle) {
		_frameId = frameId;
		_angle = angle;
	}

	public int getFrameId() {
		return _frameId;
	}

	public int getAngle() {
		return _angle;
	}
	
	public void setAngle(int angle) {
		_angle = angle;
	}

	private int _frameId;
	private int _angle;
}
