/*
 * Declares seven nested scripting variables whose names equal the attribute keys CalendarPeriodTag
 * sets on each pass: the compose link as a String, the column count, the period start as a Date,
 * and Integer day of month, month, year and day of week.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class CalendarPeriodTei extends TagExtraInfo implements TeiClasses {

	private static final String nameBase = "calendarperiod_";

	final static String
		ATTRIBUTE_YEAR = nameBase + "year",
		ATTRIBUTE_MONTH = nameBase + "month",
		ATTRIBUTE_DAY_OF_WEEK = nameBase + "dayofweek",
		ATTRIBUTE_DAY_OF_MONTH = nameBase + "dayofmonth",
		ATTRIBUTE_COMPOSE = nameBase + "linkcompose",
		ATTRIBUTE_COLUMNS = nameBase + "columns",
		ATTRIBUTE_TIME = nameBase + "date";

	/**
	 * Each class name must match the object stored under its key, because the generated page casts
	 * it. The month and day-of-week values come from CalendarUtils index conversions.
	 */
	private static VariableInfo[] vinfo = {
			new VariableInfo(ATTRIBUTE_COMPOSE,
					"java.lang.String",
					true,
					VariableInfo.NESTED),
			new VariableInfo(ATTRIBUTE_COLUMNS,
					"java.lang.Integer",
					true,
					VariableInfo.NESTED),
			new VariableInfo(ATTRIBUTE_TIME,
					"java.util.Date",
					true,
					VariableInfo.NESTED),
			new VariableInfo(ATTRIBUTE_DAY_OF_MONTH,
					"java.lang.Integer",
					true,
					VariableInfo.NESTED),
			new VariableInfo(ATTRIBUTE_MONTH,
					"java.lang.Integer",
					true,
					VariableInfo.NESTED),
			new VariableInfo(ATTRIBUTE_YEAR,
					"java.lang.Integer",
					true,
					VariableInfo.NESTED),
			new VariableInfo(ATTRIBUTE_DAY_OF_WEEK,
					"java.lang.Integer",
					true,
					VariableInfo.NESTED)
	};

	/**
	 * Returns the same array for every use of the tag; the tag attributes are not consulted.
	 */
	public VariableInfo[] getVariableInfo(TagData t) {
		return vinfo;
	}

}
