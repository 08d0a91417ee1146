/*
 * Keeps one mutable button type that starts as None. The setter replaces it without checks, and
 * reset puts it back to None.
 */
package com.brivetia.skanapp;

public class ButtonState {
    private ButtonType buttonType = ButtonType.None;

    public ButtonState() {
    }

    public void setButtonType(ButtonType buttonType) {
        this.buttonType = buttonType;
    }

    public ButtonType getButtonType() {
        return this.buttonType;
    }

    public void reset(){
        this.buttonType = ButtonType.None;
    }
}
