/*
 * Three cases: no value, one value, or a range.
 */
package com.brivetia.skanapp;

public enum ShowValueType
{
    NONE,
    SINGLE,
    RANGE
}
