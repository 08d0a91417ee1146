/*
 * Holds one DestinationType selection, starting at None and set back to None by reset.
 */
package com.brivetia.skanapp;

public class DestinationHolder {
    private DestinationType destinationType = DestinationType.None;

    public void setDestinationType(DestinationType type) {
        destinationType = type;
    }

    public DestinationType getDestinationType() {
        return destinationType;
    }

    public void reset() {
        destinationType = DestinationType.None;
    }
}
