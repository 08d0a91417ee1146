/*
 * Receives media button presses with a repeat flag, plug changes and errors.
 */
package com.brivetia.skanapp;

public interface IMediaButtonCallback {

    public void onButtonPressed(MediaButtonType buttonType, boolean repeat);

    public void onPluggedChanged(boolean plugged);

    void onError();
}
