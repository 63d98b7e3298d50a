/*
 * Declares to the JSP container the 44 scripting variables an event tag exposes inside its body.
 * Each variable is declared new and scoped NESTED, so it exists only between the tag's start and
 * end. The variable names are static constants, and vinfo pairs each one with a type name in a
 * fixed array built at class load. Every string in the class is produced by passing a literal
 * through toCharBuffer and then decodeString, a pair of XOR helpers private to this class.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * The container asks this class for variables while translating a page that uses the tag. Inside
 * the body, it fills each declared variable from the page attribute of the same name.
 */
public class CalendarEventTei extends TagExtraInfo implements TeiClasses {
	/**
	 * The attributes in data are ignored, and the same shared array is returned on every call, so
	 * the declared variables never depend on how the tag is written on a page.
	 */
	public VariableInfo[] getVariableInfo(TagData data) {
		return vinfo;
	}

	static final String nameBase = decodeString(toCharBuffer(""));

	/**
	 * These are the names of the per-event scripting variables. Each one is the first argument of
	 * exactly one entry in vinfo and is also the page attribute name the container reads to fill
	 * that variable.
	 */
	static final String VI_ID = decodeString(toCharBuffer(""));
	static final String VI_IDCALENDAR = decodeString(toCharBuffer(""));
	static final String VI_NAMECALENDAR = decodeString(toCharBuffer(""));
	static final String VI_TITLE = decodeString(toCharBuffer(""));
	static final String VI_LOCATION = decodeString(toCharBuffer(""));
	static final String VI_DESCRIPTION = decodeString(toCharBuffer(""));
	static final String VI_START = decodeString(toCharBuffer(""));
	static final String VI_STARTDAY = decodeString(toCharBuffer(""));
	static final String VI_STARTMONTH = decodeString(toCharBuffer(""));
	static final String VI_STARTYEAR = decodeString(toCharBuffer(""));
	static final String VI_STARTHOUR = decodeString(toCharBuffer(""));
	static final String VI_STARTMINUTE = decodeString(toCharBuffer(""));
	static final String VI_STARTDATE = decodeString(toCharBuffer(""));
	static final String VI_STARTTIME = decodeString(toCharBuffer(""));
	static final String VI_REC_TYPE = decodeString(toCharBuffer(""));
	static final String VI_REC_INTERVAL = decodeString(toCharBuffer(""));
	static final String VI_REC_END_TYPE = decodeString(toCharBuffer(""));
	static final String VI_REC_ENDDATE = decodeString(toCharBuffer(""));
	static final String VI_REC_SELECTED_DAY_OF_WEEK = decodeString(toCharBuffer(""));
	static final String VI_REC_DAYS_OF_WEEK = decodeString(toCharBuffer(""));
	static final String VI_REC_WEEK_SELECT = decodeString(toCharBuffer(""));
	static final String VI_REC_MONTH_SELECT = decodeString(toCharBuffer(""));
	static final String VI_REC_NUM_OCCURRENCES = decodeString(toCharBuffer(""));
	static final String VI_REMINDERDELTA = decodeString(toCharBuffer(""));

	/**
	 * End-of-event fields mirror the start group above. VI_END comes after its parts in vinfo
	 * while VI_START comes before its parts, so the array order need not follow declaration order.
	 */
	static final String VI_END = decodeString(toCharBuffer(""));
	static final String VI_ENDDAY = decodeString(toCharBuffer(""));
	static final String VI_ENDMONTH = decodeString(toCharBuffer(""));
	static final String VI_ENDYEAR = decodeString(toCharBuffer(""));
	static final String VI_ENDHOUR = decodeString(toCharBuffer(""));
	static final String VI_ENDMINUTE = decodeString(toCharBuffer(""));
	static final String VI_ENDDATE = decodeString(toCharBuffer(""));
	static final String VI_ENDTIME = decodeString(toCharBuffer(""));
	
	/**
	 * These are action, permission and state flags for the current event. CAN_WRITE, CAN_DELETE
	 * and INDEX lack the VI_ prefix but are registered in vinfo the same way as the others.
	 */
	static final String VI_EDIT = decodeString(toCharBuffer(""));
	static final String VI_VIEW = decodeString(toCharBuffer(""));
	static final String VI_DELETE = decodeString(toCharBuffer(""));
	static final String VI_LINK_UPDATE = decodeString(toCharBuffer(""));
	static final String CAN_WRITE = decodeString(toCharBuffer(""));
	static final String CAN_DELETE = decodeString(toCharBuffer(""));
	static final String INDEX = decodeString(toCharBuffer(""));
	static final String VI_ISFULLDAY = decodeString(toCharBuffer(""));
	static final String VI_ISNEW = decodeString(toCharBuffer(""));
	static final String VI_START_OUTSIDE = decodeString(toCharBuffer(""));
	static final String VI_END_OUTSIDE = decodeString(toCharBuffer(""));
	static final String VI_HASLOCATION = decodeString(toCharBuffer(""));

	/**
	 * Static fields are initialised in textual order, so every name constant must stay above this
	 * array, or its entry would get a null name. In each entry, the second argument is the Java
	 * type name used to declare the variable, and true asks for a new declaration.
	 */
	private static final VariableInfo[] vinfo = {
		new VariableInfo(VI_ID, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_IDCALENDAR, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_NAMECALENDAR, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_TITLE, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_LOCATION, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_DESCRIPTION, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_START, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_STARTDAY, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_STARTMONTH, 
			decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_STARTYEAR, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_STARTHOUR, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_STARTMINUTE, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_STARTDATE, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_STARTTIME, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_ENDDAY, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_ENDMONTH, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_ENDYEAR, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_ENDHOUR, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_ENDMINUTE, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_ENDDATE, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_ENDTIME, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_END, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_EDIT, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_VIEW, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_DELETE, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_LINK_UPDATE, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(CAN_WRITE, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(CAN_DELETE, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(INDEX, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_ISFULLDAY, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_ISNEW, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_START_OUTSIDE, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_END_OUTSIDE, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_HASLOCATION, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_REMINDERDELTA, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_REC_END_TYPE, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_REC_ENDDATE, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_REC_TYPE, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_REC_INTERVAL, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_REC_NUM_OCCURRENCES, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_REC_WEEK_SELECT, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_REC_MONTH_SELECT, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_REC_SELECTED_DAY_OF_WEEK, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_REC_DAYS_OF_WEEK, decodeString(toCharBuffer("")), true, VariableInfo.NESTED),
	};
	
		/**
		 * Copies the literal into a fresh char array. Only arrays shorter than two characters get
		 * an extra XOR on their first element before decodeString runs.
		 */
		private static char[] toCharBuffer(String source) {
		char[] cs = source.toCharArray();
		if (cs.length < 2) cs[0] ^= 0x62;
		return cs;
	}
	
	/**
	 * XORs each character in place with one of five constants chosen by index modulo 5, so index 7
	 * uses the same key as index 2. Because XOR is its own inverse, running the pass twice
	 * restores the input. The result is interned, so equal names share one String instance.
	 */
	private static String decodeString(char[] data) {
		int length = data.length;
		for (int i = 0; i < length; i++) {
			data[i] = (char)(data[i] ^ ((i % 5) == 0 ? 105 : ((i % 5) == 1 ? 82 : ((i % 5) == 2 ? 81 : ((i % 5) == 3 ? 37 : 98)))));
		}
		return (new String(data)).intern();
	}
}
