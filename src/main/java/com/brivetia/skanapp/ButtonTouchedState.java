/*
 * Remembers the type of the last touched button; reset sets it back to ButtonType.None.
 */
package com.brivetia.skanapp;

public class ButtonTouchedState
{
    private ButtonType mType = ButtonType.None;

    public void onTouched(ButtonType type)
    {
        mType = type;
    }

    public ButtonType getType() {
        return mType;
    }

    public void reset() {
        mType = ButtonType.None;
    }
}
