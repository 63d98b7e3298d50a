/*
 * Declares to the JSP container the calendar_ variables that CalendarTag publishes: the
 * selection's id, name, count and flags, plus the action links. The container calls
 * getVariableInfo and binds each page attribute with one of these names to a typed variable from
 * the start tag on. The classes listed must therefore match what CalendarTag stores.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class CalendarTei extends TagExtraInfo implements TeiClasses {


    /**
     * Sixteen entries, one per name constant. id is a Long and numcalendars an Integer, matching
     * the wrapped values the tag sets. The rest are String links or Boolean flags.
     */
    private static VariableInfo[] vinfo = new VariableInfo[]{
            new VariableInfo(CalendarTei.ID, "java.lang.Long", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTei.NUM_CALENDARS, "java.lang.Integer", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTei.LINK_VIEW, "java.lang.String", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTei.LINK_VIEW_TASKS, "java.lang.String", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTei.LINK_VIEW_ALL_TASKS, "java.lang.String", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTei.LINK_VIEW_PENDING_TASKS, "java.lang.String", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTei.LINK_DELETE_TASKS, "java.lang.String", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTei.LINK_COMPLETE_TASKS, "java.lang.String", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTei.LINK_NOTCOMPLETE_TASKS, "java.lang.String", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTei.LINK_COMPOSE, "java.lang.String", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTei.LINK_COMPOSE_TASK, "java.lang.String", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTei.CAN_WRITE, "java.lang.Boolean", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTei.CAN_DELETE, "java.lang.Boolean", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTei.IS_MULTI, "java.lang.Boolean", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTei.IS_HIDING_COMPLETED_TASKS, "java.lang.Boolean", true, VariableInfo.AT_BEGIN),
            new VariableInfo(CalendarTei.NAME, "java.lang.String", true, VariableInfo.AT_BEGIN),
    };


    static final String LINK_NOTCOMPLETE_TASKS = CalendarTei.nameBase + "linksettasksnotdone";
    static final String LINK_COMPLETE_TASKS = CalendarTei.nameBase + "linksettasksdone";
    static final String LINK_COMPOSE_TASK = CalendarTei.nameBase + "linkcomposetask";
    static final String LINK_COMPOSE = CalendarTei.nameBase + "linkcompose";
    static final String LINK_DELETE_TASKS = CalendarTei.nameBase + "linkdeletetasks";
    static final String LINK_VIEW_ALL_TASKS = CalendarTei.nameBase + "linkviewalltasks";
    static final String LINK_VIEW_PENDING_TASKS = CalendarTei.nameBase + "linkviewpendingtasks";
    static final String LINK_VIEW_TASKS = CalendarTei.nameBase + "linkviewtasks";
    static final String LINK_VIEW = CalendarTei.nameBase + "linkview";
    /**
     * name holds the calendar names joined with " + ", or the single Base_Folder name when there
     * is one.
     */
    static final String NAME = CalendarTei.nameBase + "name";
    static final String IS_HIDING_COMPLETED_TASKS = CalendarTei.nameBase + "ishidingcompletedtasks";
    static final String IS_MULTI = CalendarTei.nameBase + "ismulti";
    /**
     * These share the suffixes of CalendarTaskTei's candelete and canwrite, but the prefix keeps
     * calendar_candelete and calendartask_candelete apart.
     */
    static final String CAN_DELETE = CalendarTei.nameBase + "candelete";
    static final String CAN_WRITE = CalendarTei.nameBase + "canwrite";
    static final String ID = CalendarTei.nameBase + "id";
    static final String NUM_CALENDARS = CalendarTei.nameBase + "numcalendars";


    /**
     * Private, yet the constants above inline it as a compile-time constant; for example, ID
     * becomes "calendar_id".
     */
    private static final String nameBase = "calendar_";

    /**
     * Returns the same array for every use of the tag, whatever TagData holds.
     */
    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }
}
