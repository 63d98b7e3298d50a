/*
 * Declares the typed scripting variables that a JSP container creates inside the body of the tag
 * this info class is registered for: twenty values of Integer, Boolean, String and Date type, all
 * prefixed "calendarmultievent_". The container calls getVariableInfo while translating the page.
 * It declares each listed variable only within the tag body, because every entry uses NESTED
 * scope.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class CalendarMultiEventTei extends TagExtraInfo implements TeiClasses {

	/**
	 * Filled once by the static block below, and the same array object is returned to every
	 * caller.
	 */
	private static final VariableInfo[] vinfo;

	/**
	 * The tag's attribute values in tagData are ignored, so every use of the tag declares exactly
	 * the same variables.
	 */
	public VariableInfo[] getVariableInfo(TagData tagData) {
		return vinfo;
	}

	/**
	 * Each string is both the variable name the page sees and the page attribute key the container
	 * reads to fill it. A tag handler must store a value under the same key with
	 * pageContext.setAttribute for the variable to hold anything.
	 */
	final static String
		INDEX = "calendarmultievent_index",
		CAN_DELETE = "calendarmultievent_candelete",
		CAN_WRITE = "calendarmultievent_canwrite",
		VI_WIDTH = "calendarmultievent_width",
		VI_HASEVENT = "calendarmultievent_hasevent",
		VI_ROWSPAN = "calendarmultievent_rowspan",
		VI_COLSPAN = "calendarmultievent_colspan",
		VI_LINK_UPDATE = "calendarmultievent_linkupdate",
		VI_ISNEW = "calendarmultievent_isnew",
		VI_DELETE = "calendarmultievent_linkdelete",
		VI_VIEW = "calendarmultievent_linkview",
		VI_EDIT = "calendarmultievent_linkedit",
		VI_END_OUTSIDE = "calendarmultievent_isenddate_outsideperiod",
		VI_START_OUTSIDE = "calendarmultievent_isstartdate_outsideperiod",
		VI_END = "calendarmultievent_enddate",
		VI_START = "calendarmultievent_startdate",
		VI_DESCRIPTION = "calendarmultievent_description",
		VI_LOCATION = "calendarmultievent_location",
		VI_TITLE = "calendarmultievent_title",
		VI_ID = "calendarmultievent_id",
		nameBase = "calendarmultievent_";

	static {
		// Every entry passes declare=true, so the page compiler creates a new variable of the
		// named class, and NESTED scope limits it to the tag body. The class name must match the
		// object stored under that key, because the generated code casts the attribute to it.
		vinfo= new VariableInfo[] {
			new VariableInfo(VI_COLSPAN,
					"java.lang.Integer",
					true,
					VariableInfo.NESTED),
			new VariableInfo(VI_ROWSPAN,
					"java.lang.Integer",
					true,
					VariableInfo.NESTED),
			new VariableInfo(VI_WIDTH,
					"java.lang.Integer",
					true,
					VariableInfo.NESTED),
			new VariableInfo(VI_HASEVENT,
					"java.lang.Boolean",
					true,
					VariableInfo.NESTED),
			new VariableInfo(VI_ID,
					"java.lang.String",
					true,
					VariableInfo.NESTED),
			new VariableInfo(VI_TITLE,
					"java.lang.String",
					true,
					VariableInfo.NESTED),
			new VariableInfo(VI_LOCATION,
					"java.lang.String",
					true,
					VariableInfo.NESTED),
			new VariableInfo(VI_DESCRIPTION,
					"java.lang.String",
					true,
					VariableInfo.NESTED),
			new VariableInfo(VI_START,
					"java.util.Date",
					true,
					VariableInfo.NESTED),
			new VariableInfo(VI_END,
					"java.util.Date",
					true,
					VariableInfo.NESTED),
			new VariableInfo(VI_START_OUTSIDE,
					"java.lang.Boolean",
					true,
					VariableInfo.NESTED),
			new VariableInfo(VI_END_OUTSIDE,
					"java.lang.Boolean",
					true,
					VariableInfo.NESTED),
			new VariableInfo(VI_EDIT,
					"java.lang.String",
					true,
					VariableInfo.NESTED),
			new VariableInfo(VI_VIEW,
					"java.lang.String",
					true,
					VariableInfo.NESTED),
			new VariableInfo(VI_DELETE,
					"java.lang.String",
					true,
					VariableInfo.NESTED),
			new VariableInfo(VI_LINK_UPDATE,
					"java.lang.String",
					true,
					VariableInfo.NESTED),
			new VariableInfo(CAN_WRITE,
					"java.lang.Boolean",
					true,
					VariableInfo.NESTED),
			new VariableInfo(CAN_DELETE,
					"java.lang.Boolean",
					true,
					VariableInfo.NESTED),
			new VariableInfo(INDEX,
					"java.lang.String",
					true,
					VariableInfo.NESTED),
			new VariableInfo(VI_ISNEW,
					"java.lang.Boolean",
					true,
					VariableInfo.NESTED)
		};
	}
}
