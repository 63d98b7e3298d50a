/*
 * Declares the two String scripting variables LayoutListTag sets for each layout entry, its id and
 * its name.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class LayoutListTei extends TagExtraInfo implements TeiClasses {
	private static VariableInfo[] vinfo = new VariableInfo[] {
		new VariableInfo("layoutlist_id", "java.lang.String", true, VariableInfo.NESTED),
		new VariableInfo("layoutlist_name", "java.lang.String", true, VariableInfo.NESTED)
		};
	
	/**
	 * These keys must equal the names in vinfo, since the tag stores values under them.
	 */
	static final String NAME = "layoutlist_name";
	static final String ID = "layoutlist_id";
	private static final String nameBase = "layoutlist_";
	
	public VariableInfo[] getVariableInfo(TagData data) {
		return vinfo;
	}
}
