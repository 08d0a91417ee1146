/*
 * Remembers the last destination type touched until reset sets it back to None.
 */
package com.brivetia.skanapp;

public class DestinationTouchedState
{
    private DestinationType mType = DestinationType.None;
    public void onTouched(DestinationType type){
        mType=type;
    }
    public DestinationType getType(){return mType;}
    public void reset(){mType=DestinationType.None;}
}
