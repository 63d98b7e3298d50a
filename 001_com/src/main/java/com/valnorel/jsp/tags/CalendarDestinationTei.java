/*
 * Declares the id, index and name variables that CalendarDestinationTag sets on each pass, typed
 * Long, Integer and String to match the objects the tag stores.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * TagExtraInfo for CalendarDestinationTag: the scripting variables that the
 * tag makes available.
 */
public class CalendarDestinationTei extends TagExtraInfo implements TeiClasses {

    /**
     * The array refers to constants declared further down; they are compile-time constant strings,
     * so their values are already fixed, not null, when the array is built.
     */
    private static VariableInfo vinfo[] = {
	    new VariableInfo(CalendarDestinationTei.ID, "java.lang.Long", true, VariableInfo.NESTED),
	    new VariableInfo(CalendarDestinationTei.INDEX, "java.lang.Integer", true, VariableInfo.NESTED),
	    new VariableInfo(CalendarDestinationTei.NAME, "java.lang.String", true, VariableInfo.NESTED) };

    private static final String namebase = "calendardestination" + "_";

    static final String NAME = namebase + "name",
	    INDEX = namebase + "index",
	    ID = namebase + "id";

    public VariableInfo[] getVariableInfo(TagData data) {
	return vinfo;
    }
}
