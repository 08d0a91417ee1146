/*
 * Tracks one on-screen button. setButton records which button it is and whether it is down, and
 * setTouchPosition keeps the last touch truncated to whole pixels. isOutside tests that point
 * against a rectangle, which lets a caller drop a press once the finger leaves. reset returns to
 * None at the origin.
 */
package com.brivetia.skanapp;

import android.graphics.Rect;

public class ARButtonState {

    private boolean pressed = false;
    private int x = 0, y = 0;
    private ARButtonType buttonType = ARButtonType.None;

    public void setButton(ARButtonType buttonType, boolean isDown) {
        this.buttonType = buttonType;
        this.pressed = isDown;
    }

    public ARButtonType getButtonType() {
        return buttonType;
    }

    public boolean isPressed() {
        return pressed;
    }

    public void setTouchPosition(float x, float y) {
        this.x = (int) x;
        this.y = (int) y;
    }

    public boolean isOutside(Rect r) {
        return !r.contains(x, y);
    }

    public boolean isButtonPressed(ARButtonType buttonType) {
        return this.buttonType == buttonType && pressed;
    }

    public void reset() {
        this.buttonType = ARButtonType.None;
        this.pressed = false;
        this.x = 0;
        this.y = 0;
    }

    public void press() {
        this.pressed = true;
    }
}
