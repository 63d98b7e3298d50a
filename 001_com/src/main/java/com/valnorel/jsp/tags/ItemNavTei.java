/*
 * Declares the six scripting variables ItemNavTag sets: previous and next links, flags telling
 * whether each exists, the total item count and the current one-based position.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Declares the scripting variables of ItemNavTag.
 */
public class ItemNavTei extends TagExtraInfo implements TeiClasses {
	/**
	 * The tag stores values under these constants and the container declares variables from vinfo,
	 * so each constant must equal one name there.
	 */
	static final String CURRENTINDEX = "itemnavigation_currentindex";
	static final String TOTAL = "itemnavigation_total";
	static final String HASPREVMSG = "itemnavigation_hasprev";
	static final String HASNEXTMSG = "itemnavigation_hasnext";
	static final String LINKNEXTMSG = "itemnavigation_linknext";
	static final String LINKPREVMSG = "itemnavigation_linkprev";

	/**
	 * The order here differs from the constants, which does not matter because values are matched
	 * by name.
	 */
	private static VariableInfo[] vinfo = new VariableInfo[] {
		new VariableInfo("itemnavigation_linkprev", "java.lang.String", true, VariableInfo.NESTED),
		new VariableInfo("itemnavigation_linknext", "java.lang.String", true, VariableInfo.NESTED),
		new VariableInfo("itemnavigation_hasnext", "java.lang.Boolean", true, VariableInfo.NESTED),
		new VariableInfo("itemnavigation_hasprev", "java.lang.Boolean", true, VariableInfo.NESTED),
		new VariableInfo("itemnavigation_total", "java.lang.Integer", true, VariableInfo.NESTED),
		new VariableInfo("itemnavigation_currentindex", "java.lang.Integer", true, VariableInfo.NESTED)
		};

	private static final String nameBase = "itemnavigation_";

	public VariableInfo[] getVariableInfo(TagData data) {
		return vinfo;
	}
}
