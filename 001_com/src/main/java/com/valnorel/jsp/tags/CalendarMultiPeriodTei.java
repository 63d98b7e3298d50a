/*
 * Declares three nested scripting variables, typed String, Integer and Date, whose names match the
 * attribute keys CalendarMultiPeriodTag stores on each pass. The container fills these variables
 * from those attributes inside the tag body.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class CalendarMultiPeriodTei extends TagExtraInfo implements TeiClasses {

	private static final String nameBase = "calendarmultiperiod_";

	final static String
		ATTRIBUTE_COMPOSE = nameBase + "linkcompose",
		ATTRIBUTE_COLUMNS = nameBase + "columns",
		ATTRIBUTE_TIME = nameBase + "date";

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
					VariableInfo.NESTED)
	};
	/**
	 * Returns the same array whatever the tag's attributes are.
	 */
	public VariableInfo[] getVariableInfo(TagData t) {
		return vinfo;
	}
}
