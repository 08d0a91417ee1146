package com.brivetia.skanapp;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * Horizontal scroll view whose scrolling can be switched off, either by setScrollable or by
 * touchListener on a child.
 */
public class LockableScrollView extends HorizontalScrollView {
    private boolean scrollable = true;

    public LockableScrollView(Context context) {
        super(context);
    }

    // true if we can scroll (not locked)
    // false if we cannot scroll (locked)
    public void setScrollable(boolean b)
    {
        this.scrollable = b;
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        switch (ev.getAction())
        {
            // Refusing ACTION_DOWN while locked keeps the rest of that gesture away from this
            // view. Later actions still reach the superclass.
            case MotionEvent.ACTION_DOWN:
                // if we can scroll pass the event to the superclass
                if (this.scrollable) return super.onTouchEvent(ev);
                // only continue to handle the touch event if scrolling enabled
                return this.scrollable; // scrollable is always false at this point
            default:
                return super.onTouchEvent(ev);
        }
    }

    /**
     * While locked, touches are never intercepted, so children keep the whole gesture.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Don't do anything with intercepted touch events if we are not scrollable
        return this.scrollable && super.onInterceptTouchEvent(ev);
    }

    /**
     * Locks scrolling while a finger is down on the attached view and unlocks on release.
     * Returning false leaves the event to that view.
     */
    public View.OnTouchListener touchListener = new OnTouchListener() {
        public boolean onTouch(View view, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN)
            {
                scrollable = false;
            }
            else if (event.getAction() == MotionEvent.ACTION_UP)
            {
                scrollable = true;
            }

            return false;
        }
    };
}
