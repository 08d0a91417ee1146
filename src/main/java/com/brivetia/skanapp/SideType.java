/*
 * Four side names, lowercase, with no numeric codes.
 */
package com.brivetia.skanapp;

public enum SideType {
    left,
    right,
    top,
    bottom
}
