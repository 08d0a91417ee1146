/*
 * Holds a currency's display name together with its code.
 */
package com.brivetia.skanapp;

public class CurrencyCode
{
    public String name;
    public String code;

    public CurrencyCode(String name, String code)
    {
        this.name = name;
        this.code = code;
    }
}
