/*
 * Wraps a Hashtable of strings; get returns an empty string for an absent key instead of null.
 */
package com.brivetia.skanapp;

import java.util.Hashtable;

public class StringMap {
    private Hashtable<String,String> entries;


    public StringMap(){
        entries=new Hashtable<>();
    }

    public StringMap(String key, String value){
        entries=new Hashtable<>();
        this.put(key, value);
    }

    /**
     * Hashtable throws NullPointerException for a null key or value.
     */
    public  void put(String key, String value){
        entries.put(key, value);
    }

    public String get(String get){
        return entries.containsKey(get) ? entries.get(get) : "";
    }
}
