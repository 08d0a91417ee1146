/*
 * Spinner whose setSelection calls first reset AdapterView's remembered previous position.
 * Selecting the item that is already selected then still counts as a change, so the item-selected
 * listener fires again.
 */
package com.brivetia.skanapp;

import android.content.Context;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

import java.lang.reflect.Field;

public class CustomSpinner extends AppCompatSpinner {
    private static final String TAG = "CustomSpinner";
    public CustomSpinner(Context context)
    {
        super(context);
    }    
    
    @Override
    public void setSelection(int position)
    {
        resetOldSelectedPosition();
        super.setSelection(position);
    }    
  
    @Override
    public void setSelection(int position, boolean animate)
    {
        resetOldSelectedPosition();
        super.setSelection(position, animate);
    }    

    /**
     * Reflection failures are swallowed, and selection then proceeds with the framework's normal
     * same-position behaviour.
     */
    private void resetOldSelectedPosition()
    {
        try {
            // Sets the inherited mOldSelectedPosition field to INVALID_POSITION through reflection
            Field field = AdapterView.class
                    .getDeclaredField("mOldSelectedPosition");
            field.setAccessible(true);
            field.setInt(this, AdapterView.INVALID_POSITION);
        } catch (Exception ex) {
        }
    }      
    
}
