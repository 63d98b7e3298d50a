/*
 * Durations in milliseconds, each built up from SECOND = 1000, so that for example HOUR is
 * 3,600,000 and DAY is 86,400,000.
 */
package com.welrelor.util;

public class TimeConstants
{
	public static final long SECOND = 1000;
	public static final long MINUTE = 60 * SECOND;
	public static final long FIVE_MINUTES = 5 * MINUTE;
	public static final long TEN_MINUTES = 10 * MINUTE;
	public static final long FIFTEEN_MINUTES = 15 * MINUTE;
	public static final long TWENTY_MINUTES =  20 * MINUTE;
	public static final long HALF_HOUR = 30 * MINUTE;
	public static final long HOUR = 60 * MINUTE;
	public static final long TWO_HOURS = 2 * HOUR;
	public static final long FOUR_HOURS = 4 * HOUR;
	public static final long EIGHT_HOURS = 8 * HOUR;
	public static final long TWELVE_HOURS = 12 * HOUR;
	public static final long DAY = 24 * HOUR;
	public static final long TWO_DAYS = 2 * DAY;
	public static final long WEEK = 7 * DAY;
	public static final long TWO_WEEKS = 2 * WEEK;
	public static final long THREE_WEEKS = 3 * WEEK;
	public static final long FOUR_WEEKS = 4 * WEEK;
	public static final long THIRTY_ONE_DAYS = 31 * DAY;
	/**
	 * YEAR is a fixed 365 days (31,536,000,000 ms) with no leap day; the product stays in long
	 * range because DAY is a long.
	 */
	public static final long YEAR = 365 * DAY;
}
