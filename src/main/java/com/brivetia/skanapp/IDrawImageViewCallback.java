/*
 * Reports drawing-view events: a dirty flag, a picked color, or a failed pick.
 */
package com.brivetia.skanapp;

public interface IDrawImageViewCallback {
    public void onDrawIsDirty(boolean drawAllowed);

    public void onColorPickDone(int color);

    public void onColorPickError();
}
