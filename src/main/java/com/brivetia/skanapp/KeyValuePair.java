/*
 * Mutable pair of strings with public key and value fields.
 */
package com.brivetia.skanapp;

public class KeyValuePair {
    public String key;
    public String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
