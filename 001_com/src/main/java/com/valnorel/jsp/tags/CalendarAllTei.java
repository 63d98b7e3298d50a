/*
 * Declares the six string link variables that CalendarAllTag sets, NESTED so they exist only
 * within the tag body. The same names are repeated as package-visible constants; for example,
 * LINK_VIEW is "calendarall_linkview". The same static array is returned for every use of the tag,
 * whatever the TagData.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class CalendarAllTei extends TagExtraInfo implements TeiClasses {

	/**
	 * Each entry must keep exactly the name the tag passes to setAttribute, or the scripting
	 * variable resolves to null.
	 */
	private static VariableInfo vinfo[] = {
		new VariableInfo("calendarall_linkview", "java.lang.String", true, VariableInfo.NESTED),
		new VariableInfo("calendarall_linkviewtasks", "java.lang.String", true, VariableInfo.NESTED),
		new VariableInfo("calendarall_linkviewalltasks", "java.lang.String", true, VariableInfo.NESTED),
		new VariableInfo("calendarall_linkviewpendingtasks", "java.lang.String", true, VariableInfo.NESTED),
		new VariableInfo("calendarall_linkcomposeevent", "java.lang.String", true, VariableInfo.NESTED),
		new VariableInfo("calendarall_linkcomposetask", "java.lang.String", true, VariableInfo.NESTED)
	};

	private static final String nameBase = "calendarall" + "_";

	static final String LINK_VIEW = nameBase + "linkview",
		LINK_VIEW_TASKS = nameBase + "linkviewtasks",
		LINK_VIEW_ALL_TASKS = nameBase + "linkviewalltasks",
		LINK_VIEW_PENDING_TASKS = nameBase + "linkviewpendingtasks",
		LINK_COMPOSE_TASK = nameBase + "linkcomposetask",
		LINK_COMPOSE_EVENT = nameBase + "linkcomposeevent";

	public VariableInfo[] getVariableInfo(TagData data) {
		return vinfo;
	}
}
