/*
 * Declares the tag's two scripting variables, an Integer day number and a String day name,
 * available from the start tag onward.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class WDayListTei extends TagExtraInfo {
	
	private static VariableInfo[] vinfo = new VariableInfo[] {
			new VariableInfo(WDayListTei.VALUE, "java.lang.Integer", true, VariableInfo.AT_BEGIN),
			new VariableInfo(WDayListTei.NAME, "java.lang.String", true, VariableInfo.AT_BEGIN)};
	/**
	 * These are compile-time constants, so vinfo, built above them, already sees their values.
	 */
	static final String NAME = WDayListTei.nameBase + "name";
	static final String VALUE = WDayListTei.nameBase + "value";
	
	private static final String nameBase = "wdaylist_";
	
	public WDayListTei() {
		super();
	}
	
	public VariableInfo[] getVariableInfo(TagData data) {
		return vinfo;
	}
	
}
