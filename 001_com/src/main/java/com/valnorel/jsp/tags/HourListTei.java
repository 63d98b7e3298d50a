package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Declares hourlist_number and hourlist_time as nested variables. These names must match NUMBER
 * and TIME, which HourListTag sets.
 */
public class HourListTei extends TagExtraInfo {
	private static VariableInfo[] vinfo = new VariableInfo[] {
		new VariableInfo("hourlist_number", "java.lang.Integer", true, VariableInfo.NESTED),
		new VariableInfo("hourlist_time", "java.util.Date", true, VariableInfo.NESTED)
		};

	/** JSP VariableInfo.getVarName() property for the current hour */
	static final String TIME = "hourlist_time";

	/** JSP VariableInfo.getVarName() property for the number of the current hour */
	static final String NUMBER = "hourlist_number";

	private static final String nameBase = "hourlist_";

	public VariableInfo[] getVariableInfo(TagData data) {
		return vinfo;
	}
}
