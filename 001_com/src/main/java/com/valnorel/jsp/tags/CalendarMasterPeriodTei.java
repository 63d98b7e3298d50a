/*
 * Declares the six nested scripting variables that CalendarMasterPeriodTag refreshes for each
 * slot: year, month, week and day as Integers, and the slot's start twice as Dates under the names
 * date and startdate. getVariableInfo returns the same table for every use.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class CalendarMasterPeriodTei extends TagExtraInfo implements TeiClasses {
    private static final String nameBase = "calendarmasterperiod_";
    static final String ATTRIBUTE_START = nameBase + "startdate";
    static final String ATTRIBUTE_TIME = nameBase + "date";
    static final String ATTRIBUTE_DAY = nameBase + "day";
    static final String ATTRIBUTE_WEEK = nameBase + "week";
    static final String ATTRIBUTE_MONTH = nameBase + "month";
    static final String ATTRIBUTE_YEAR = nameBase + "year";

    /**
     * NESTED confines the variables to the tag body, where the container refreshes them after
     * doStartTag and each doAfterBody.
     */
    private static VariableInfo[] vinfo = { new VariableInfo(ATTRIBUTE_YEAR,
            "java.lang.Integer", true, VariableInfo.NESTED), new VariableInfo(
            ATTRIBUTE_MONTH, "java.lang.Integer", true, VariableInfo.NESTED),
            new VariableInfo(ATTRIBUTE_WEEK, "java.lang.Integer", true,
                    VariableInfo.NESTED), new VariableInfo(ATTRIBUTE_DAY,
                    "java.lang.Integer", true, VariableInfo.NESTED),
            new VariableInfo(ATTRIBUTE_TIME, "java.util.Date", true,
                    VariableInfo.NESTED), new VariableInfo(ATTRIBUTE_START,
                    "java.util.Date", true, VariableInfo.NESTED) };

    public VariableInfo[] getVariableInfo(TagData tagData) {
        return vinfo;
    }
}
