/*
 * Declares three NESTED Integer scripting variables: date_dayofmonth, date_month and date_year.
 * DateTag sets their values before its body runs, so they are usable only inside that body.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class DateTei extends TagExtraInfo {
	static final String YEAR="date_year";
	static final String MONTH="date_month";
	static final String DAYOFMONTH="date_dayofmonth";
	
	private static final String nameBase="date_";
	
	private VariableInfo vinfo[] = {
		new VariableInfo(DAYOFMONTH, Integer.class.getName(), true, VariableInfo.NESTED),
		new VariableInfo(MONTH, Integer.class.getName(), true, VariableInfo.NESTED), 
		new VariableInfo(YEAR, Integer.class.getName(), true, VariableInfo.NESTED) 
	};
	
	public VariableInfo [] getVariableInfo(TagData tagdata) {
		return vinfo;
	}
}
