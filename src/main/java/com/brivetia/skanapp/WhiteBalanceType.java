/*
 * White balance modes numbered 0 to 7, with a static map from number to mode that is filled when
 * the enum loads.
 */
package com.brivetia.skanapp;

import java.util.HashMap;
import java.util.Map;

public enum WhiteBalanceType
{
	Auto(0),
	DaylightCloudy(1),
	Daylight(2),
	Fluorescent(3),
	Incandescent(4),
	Shade(5),
	Twilight(6),
	WarmFluorescent(7);

	private int value;
	private static final Map<Integer, WhiteBalanceType> typesByValue = new HashMap<Integer, WhiteBalanceType>();

	static
	{
		for (WhiteBalanceType type : WhiteBalanceType.values())
		{
			typesByValue.put(type.value, type);
		}
	}

	private WhiteBalanceType(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	/**
	 * Returns null for any number outside 0 to 7.
	 */
	public static WhiteBalanceType fromValue(int value)
	{
		return typesByValue.get(value);
	}
}
