/*
 * Durations in milliseconds. Each constant is built from a smaller one, and because ONE_SECOND is
 * a long, every product is computed as a long.
 */
package com.welrelor.util;

public class TimeConstants
{
	public static final long ONE_SECOND = 1000L;
	/**
	 * 60 * 1000 = 60,000 ms.
	 */
	public static final long ONE_MINUTE = 60*ONE_SECOND;
	public static final long FIVE_MINUTES = 5*ONE_MINUTE;
	public static final long TEN_MINUTES = 10*ONE_MINUTE;
	public static final long FIFTEEN_MINUTES = 15*ONE_MINUTE;
	public static final long TWENTY_MINUTES = 20*ONE_MINUTE;
	public static final long THIRTY_MINUTES = 30*ONE_MINUTE;
	public static final long ONE_HOUR = 60*ONE_MINUTE;
	public static final long TWO_HOURS = 2*ONE_HOUR;
	public static final long FOUR_HOURS = 4*ONE_HOUR;	
	public static final long EIGHT_HOURS = 8*ONE_HOUR;	
	public static final long TWELVE_HOURS = 12*ONE_HOUR;	
	/**
	 * 24 * 3,600,000 = 86,400,000 ms.
	 */
	public static final long ONE_DAY = 24*ONE_HOUR;
	public static final long TWO_DAYS = 2*ONE_DAY;
	public static final long ONE_WEEK = 7*ONE_DAY;
	public static final long TWO_WEEKS = 2*ONE_WEEK;
	public static final long THREE_WEEKS = 3*ONE_WEEK;
	public static final long FOUR_WEEKS = 4*ONE_WEEK;
	/**
	 * 31 * 86,400,000 = 2,678,400,000 ms, which is larger than Integer.MAX_VALUE and so needs a
	 * long.
	 */
	public static final long THIRTY_ONE_DAYS = 31*ONE_DAY;
	/**
	 * Fixed at 365 days, with no leap day.
	 */
	public static final long ONE_YEAR= 365*ONE_DAY;
}
