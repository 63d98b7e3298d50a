/*
 * Tells the JSP container which scripting variables CalendarEventTag makes available inside its
 * body. Each entry is a nested variable, declared anew, whose value the container copies from the
 * page attribute of the same name. The constants build each name from the prefix calendarevent_,
 * and the vinfo table pairs each name with the Java class the generated page code casts that
 * attribute to. getVariableInfo hands back the same table whatever attributes the tag carries.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class CalendarEventTei extends TagExtraInfo implements TeiClasses {
    /**
     * Each name below must equal, character for character, the key CalendarEventTag passes to
     * setAttribute; otherwise findAttribute in the generated code finds nothing and the variable
     * is null in the body.
     */
    static final String nameBase = "calendarevent_";
    /**
     * These three spell out the full name instead of using nameBase, but follow the same prefix
     * pattern.
     */
    static final String INDEX = "calendarevent_index";
    static final String CAN_DELETE = "calendarevent_candelete";
    static final String CAN_WRITE = "calendarevent_canwrite";
    static final String VI_LINK_UPDATE = nameBase + "linkupdate";
    static final String VI_ISFULLDAY = nameBase + "isfullday";
    static final String VI_ISNEW = nameBase + "isnew";
    static final String VI_DELETE = nameBase + "linkdelete";
    static final String VI_VIEW = nameBase + "linkview";
    static final String VI_EDIT = nameBase + "linkedit";
    static final String VI_ENDMINUTE = nameBase + "end_minute";
    static final String VI_ENDHOUR = nameBase + "end_hour";
    static final String VI_ENDYEAR = nameBase + "end_year";
    static final String VI_ENDMONTH = nameBase + "end_month";
    static final String VI_ENDDAY = nameBase + "end_day";
    static final String VI_END = nameBase + "enddate";
    static final String VI_HAS_REMINDER = nameBase + "hasreminder";
    static final String VI_REMINDERDELTA = nameBase + "reminderdelta";

    /**
     * Recurrence variables, filled from the event's recurrence type, interval, end and weekday
     * flags.
     */
    static final String VI_REC_DAYS_OF_WEEK = nameBase + "rec_wdays";
    static final String VI_REC_ENDDATE = nameBase + "rec_end";
    static final String VI_REC_ENDYEAR = nameBase + "rec_endyear";
    static final String VI_REC_ENDMONTH = nameBase + "rec_endmonth";
    static final String VI_REC_ENDDAY = nameBase + "rec_endday";
    static final String VI_REC_HASENDDATE = nameBase + "rec_hasend";
    static final String VI_REC_INTERVAL = nameBase + "rec_interval";
    static final String VI_REC_TYPE = nameBase + "rec_type";

    /**
     * Start-time parts are Strings already converted for display, with the month counted from 1.
     */
    static final String VI_STARTMINUTE = nameBase + "start_minute";
    static final String VI_STARTHOUR = nameBase + "start_hour";
    static final String VI_STARTYEAR = nameBase + "start_year";
    static final String VI_STARTMONTH = nameBase + "start_month";
    static final String VI_STARTDAY = nameBase + "start_day";
    static final String VI_START = nameBase + "startdate";
    static final String VI_DESCRIPTION = nameBase + "description";
    static final String VI_LOCATION = nameBase + "location";
    static final String VI_TITLE = nameBase + "title";
    static final String VI_NAMECALENDAR = nameBase + "calendarname";
    static final String VI_IDCALENDAR = nameBase + "idcalendar";
    static final String VI_ID = nameBase + "id";

    /**
     * Each class name here must match what the tag stores: calendarevent_start_day holds a String
     * such as "7", not an Integer, and calendarevent_reminderdelta a Long. The generated page
     * casts to the declared class, so storing another type fails at run time. The weekday flags
     * are declared as java.lang.Object although the tag stores a boolean[], so page code must cast
     * them itself. The container refreshes these variables after doStartTag.
     */
    private static final VariableInfo[] vinfo = {
        new VariableInfo(VI_ID, "java.lang.String", true, VariableInfo.NESTED),
        new VariableInfo(VI_IDCALENDAR, "java.lang.String", true, VariableInfo.NESTED),
        new VariableInfo(VI_NAMECALENDAR, "java.lang.String", true, VariableInfo.NESTED),
        new VariableInfo(VI_TITLE, "java.lang.String", true, VariableInfo.NESTED),
        new VariableInfo(VI_LOCATION, "java.lang.String", true, VariableInfo.NESTED),
        new VariableInfo(VI_DESCRIPTION, "java.lang.String", true, VariableInfo.NESTED),
        new VariableInfo(VI_START, "java.util.Date", true, VariableInfo.NESTED),
        new VariableInfo(VI_STARTDAY, "java.lang.String", true, VariableInfo.NESTED),
        new VariableInfo(VI_STARTMONTH, "java.lang.String", true, VariableInfo.NESTED),
        new VariableInfo(VI_STARTYEAR, "java.lang.String", true, VariableInfo.NESTED),
        new VariableInfo(VI_STARTHOUR, "java.lang.String", true, VariableInfo.NESTED),
        new VariableInfo(VI_STARTMINUTE, "java.lang.String", true, VariableInfo.NESTED),
        new VariableInfo(VI_ENDDAY, "java.lang.String", true, VariableInfo.NESTED),
        new VariableInfo(VI_ENDMONTH, "java.lang.String", true, VariableInfo.NESTED),
        new VariableInfo(VI_ENDYEAR, "java.lang.String", true, VariableInfo.NESTED),
        new VariableInfo(VI_ENDHOUR, "java.lang.String", true, VariableInfo.NESTED),
        new VariableInfo(VI_ENDMINUTE, "java.lang.String", true, VariableInfo.NESTED),
        new VariableInfo(VI_END, "java.util.Date", true, VariableInfo.NESTED),
        new VariableInfo(VI_EDIT, "java.lang.String", true, VariableInfo.NESTED),
        new VariableInfo(VI_VIEW, "java.lang.String", true, VariableInfo.NESTED),
        new VariableInfo(VI_DELETE, "java.lang.String", true, VariableInfo.NESTED),
        new VariableInfo(VI_LINK_UPDATE, "java.lang.String", true, VariableInfo.NESTED),
        new VariableInfo(CAN_WRITE, "java.lang.Boolean", true, VariableInfo.NESTED),
        new VariableInfo(CAN_DELETE, "java.lang.Boolean", true, VariableInfo.NESTED),
        new VariableInfo(INDEX, "java.lang.String", true, VariableInfo.NESTED),
        new VariableInfo(VI_ISFULLDAY, "java.lang.Boolean", true, VariableInfo.NESTED),
        new VariableInfo(VI_ISNEW, "java.lang.Boolean", true, VariableInfo.NESTED),
        new VariableInfo(VI_HAS_REMINDER, "java.lang.Boolean", true, VariableInfo.NESTED),
        new VariableInfo(VI_REMINDERDELTA, "java.lang.Long", true, VariableInfo.NESTED),
        new VariableInfo(VI_REC_HASENDDATE, "java.lang.Boolean", true, VariableInfo.NESTED),
        new VariableInfo(VI_REC_ENDDATE, "java.util.Date", true, VariableInfo.NESTED),
        new VariableInfo(VI_REC_TYPE, "java.lang.Integer", true, VariableInfo.NESTED),
        new VariableInfo(VI_REC_INTERVAL, "java.lang.Integer", true, VariableInfo.NESTED),
        new VariableInfo(VI_REC_ENDDAY, "java.lang.String", true, VariableInfo.NESTED),
        new VariableInfo(VI_REC_ENDMONTH, "java.lang.String", true, VariableInfo.NESTED),
        new VariableInfo(VI_REC_ENDYEAR, "java.lang.String", true, VariableInfo.NESTED),
        new VariableInfo(VI_REC_DAYS_OF_WEEK, "java.lang.Object", true, VariableInfo.NESTED),
    };

    /**
     * Returns the one static array for every tag instance and ignores tagData.
     */
    public VariableInfo[] getVariableInfo(TagData tagData) {
        return vinfo;
    }
}
