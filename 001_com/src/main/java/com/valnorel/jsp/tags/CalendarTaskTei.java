/*
 * Declares to the JSP container the scripting variables that CalendarTaskTag publishes for a task,
 * each named with the calendartask_ prefix. The container reads getVariableInfo when it translates
 * the page. From the start tag on, it copies the page attributes with these names into typed
 * variables, so each declared class must match what the tag stores. The name constants are shared
 * with CalendarTaskTag, which uses them as its attribute keys.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class CalendarTaskTei extends TagExtraInfo implements TeiClasses {

    /**
     * Twenty-five entries, one per name constant below. declare=true makes the container create
     * each variable, and AT_BEGIN makes it visible from the start tag onward. The date parts are
     * Strings because the tag stores Integer.toString results, duedate is a Date, and the flags
     * are Booleans.
     */
    private static final VariableInfo[] vinfo = new VariableInfo[]{
            new VariableInfo(CalendarTaskTei.VI_ID, "java.lang.String", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTaskTei.VI_IDCALENDAR, "java.lang.String", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTaskTei.VI_NAMECALENDAR, "java.lang.String", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTaskTei.VI_TITLE, "java.lang.String", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTaskTei.VI_LOCATION, "java.lang.String", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTaskTei.VI_DESCRIPTION, "java.lang.String", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTaskTei.VI_HASDUEDATE, "java.lang.Boolean", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTaskTei.VI_ISDONE, "java.lang.Boolean", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTaskTei.VI_ISOVERDUE, "java.lang.Boolean", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTaskTei.VI_ENDDAY, "java.lang.String", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTaskTei.VI_ENDMONTH, "java.lang.String", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTaskTei.VI_ENDYEAR, "java.lang.String", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTaskTei.VI_ENDHOUR, "java.lang.String", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTaskTei.VI_ENDMINUTE, "java.lang.String", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTaskTei.VI_END, "java.util.Date", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTaskTei.VI_LINK_EDIT, "java.lang.String", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTaskTei.VI_LINK_VIEW, "java.lang.String", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTaskTei.VI_LINK_DELETE, "java.lang.String", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTaskTei.VI_LINK_UPDATE, "java.lang.String", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTaskTei.VI_LINK_MARKCOMPLETED, "java.lang.String", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTaskTei.VI_LINK_MARKNOTCOMPLETED, "java.lang.String", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTaskTei.CAN_WRITE, "java.lang.Boolean", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTaskTei.CAN_DELETE, "java.lang.Boolean", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTaskTei.INDEX, "java.lang.String", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTaskTei.VI_ISNEW, "java.lang.Boolean", true, VariableInfo.AT_BEGIN),


    };

    /**
     * These names are compile-time constants built from nameBase. They are inlined, so the array
     * above sees their full values even though nameBase is declared further down.
     */
    static final String INDEX = CalendarTaskTei.nameBase + "index";
    static final String CAN_DELETE = CalendarTaskTei.nameBase + "candelete";
    static final String CAN_WRITE = CalendarTaskTei.nameBase + "canwrite";
    /**
     * linkupdate is the only link that the tag builds without the task's IDItem.
     */
    static final String VI_LINK_UPDATE = CalendarTaskTei.nameBase + "linkupdate";
    static final String VI_ISNEW = CalendarTaskTei.nameBase + "isnew";
    static final String VI_LINK_MARKNOTCOMPLETED = CalendarTaskTei.nameBase + "linkmarknotdone";
    static final String VI_LINK_MARKCOMPLETED = CalendarTaskTei.nameBase + "linkmarkdone";
    static final String VI_LINK_DELETE = CalendarTaskTei.nameBase + "linkdelete";
    static final String VI_LINK_VIEW = CalendarTaskTei.nameBase + "linkview";
    static final String VI_LINK_EDIT = CalendarTaskTei.nameBase + "linkedit";
    static final String VI_ENDMINUTE = CalendarTaskTei.nameBase + "due_minute";
    static final String VI_ENDHOUR = CalendarTaskTei.nameBase + "due_hour";
    static final String VI_ENDYEAR = CalendarTaskTei.nameBase + "due_year";
    static final String VI_ENDMONTH = CalendarTaskTei.nameBase + "due_month";
    static final String VI_ENDDAY = CalendarTaskTei.nameBase + "due_day";
    /**
     * duedate is the raw end time as a Date, and it is published even when the task has no due
     * date.
     */
    static final String VI_END = CalendarTaskTei.nameBase + "duedate";
    static final String VI_ISOVERDUE = CalendarTaskTei.nameBase + "isoverdue";
    /**
     * isdone and hasduedate come from the event's recurring and deleted flags in CalendarTaskTag.
     */
    static final String VI_ISDONE = CalendarTaskTei.nameBase + "isdone";
    static final String VI_HASDUEDATE = CalendarTaskTei.nameBase + "hasduedate";
    static final String VI_DESCRIPTION = CalendarTaskTei.nameBase + "description";
    static final String VI_LOCATION = CalendarTaskTei.nameBase + "location";
    static final String VI_TITLE = CalendarTaskTei.nameBase + "title";
    static final String VI_NAMECALENDAR = CalendarTaskTei.nameBase + "calendarname";
    static final String VI_IDCALENDAR = CalendarTaskTei.nameBase + "idcalendar";
    static final String VI_ID = CalendarTaskTei.nameBase + "id";

    /**
     * Prefix shared by every name above; for example, VI_ID becomes "calendartask_id". Changing it
     * renames every variable the JSP pages use.
     */
    static final String nameBase = "calendartask_";

    /**
     * Returns the same array for every use of the tag, whatever TagData holds.
     */
    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }
}
