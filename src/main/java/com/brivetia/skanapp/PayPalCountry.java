/*
 * Holds one country's payment settings: its name and code, a minimum balance, its currency name
 * and code, and an integerOnly flag, all public and set by a constructor.
 */
package com.brivetia.skanapp;

public class PayPalCountry
{
	public String name;
	public String code;
	public int minBal;
	public String currencyName;
	public String currencyCode;
	public boolean integerOnly;

	public PayPalCountry(String name, String code, int minBal, String currencyName, String currencyCode, boolean integerOnly)
	{
		this.name = name;
		this.code = code;
		this.minBal = minBal;
		this.currencyName = currencyName;
		this.currencyCode = currencyCode;
		this.integerOnly = integerOnly;
	}

	/**
	 * Same as the full constructor, with integerOnly set to false.
	 */
	public PayPalCountry(String name, String code, int minBal, String currencyName, String currencyCode)
	{
		this.name = name;
		this.code = code;
		this.minBal = minBal;
		this.currencyName = currencyName;
		this.currencyCode = currencyCode;
		this.integerOnly = false;
	}
}
