/*
 * Plain constants without codes; only their names and ordinals tell them apart.
 */
package com.brivetia.skanapp.messagefactory;

/**
 * Whether a request is answered by one reply or by several.
 */
public enum MessageReturnType {
    Unknown,
    Single,
    Multiple;
}
