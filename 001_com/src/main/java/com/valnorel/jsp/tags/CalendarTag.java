/*
 * Publishes the current calendar selection and a set of action links as page variables declared by
 * CalendarTei, then lets the tag body render with them. It picks the calendars: the Base_Folder
 * calendar when there is one, otherwise Calendar_Calendars. From them it derives a display name,
 * permission flags and the hide-completed-tasks setting. It fills one WapUrlBuilder whose
 * parameters pile up as each link is built. Because no parameter is removed, the order of the link
 * steps decides which parameters each URL carries.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.SharedCalendar;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class CalendarTag extends TagSupport {


    public int doStartTag() throws JspTagException {
        try {
            final ServletUrlBuilder b = new WapUrlBuilder(this, pageContext);
            b.setServletName(CalendarServlet.servletName);
            b.retainParameters(CalendarServlet.PARAM_NAMES);

            final SharedCalendar[] mds;
            {
                // A SharedCalendar in Base_Folder replaces the whole list, so a single folder wins
                // over a multi-calendar selection.
                SharedCalendar[] v = (SharedCalendar[]) pageContext.findAttribute("Calendar_Calendars");
                final Object base = pageContext.findAttribute("Base_Folder");
                if (base != null && base instanceof SharedCalendar) {
                    v = new SharedCalendar[]{(SharedCalendar) base};
                }
                mds = v;

            }


            final String LANGUAGE = BaseServlet.getBundleCode(pageContext.getSession());

            boolean canDelete = false;
            boolean canWrite = false;
            // With no calendars, NAME, IS_MULTI and IDFolder stay unset here, and NUM_CALENDARS
            // later reports 0.
            if (mds != null) {
                // Names are joined with " + ". For example, calendars named Work and Home give
                // "Work + Home".
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < mds.length; i++) {
                    if (i > 0)
                        sb.append(" + ");
                    sb.append(mds[i].resolveName(LANGUAGE));
                }
                pageContext.setAttribute(CalendarTei.NAME, sb.toString());

                // Each flag becomes true if any calendar has it: canDelete follows writable and
                // canWrite follows shareable.
                for (int i = 0; i < mds.length; i++) {
                    if (mds[i].writable)
                        canDelete = true;
                    if (mds[i].shareable)
                        canWrite = true;
                }
                pageContext.setAttribute(CalendarTei.IS_MULTI, new Boolean(mds.length > 1));
                b.setParameter("IDFolder", CalendarServlet.joinContents(mds));
            }

            // Repeats the Base_Folder lookup to overwrite NAME with the single folder's name and
            // to set ID, which is published only in this case. A Base_Folder that is not a
            // TreeNode makes the cast throw.
            TreeNode folder = (TreeNode) pageContext.findAttribute("Base_Folder");
            if (folder != null && folder instanceof SharedCalendar) {
                pageContext.setAttribute(CalendarTei.NAME, folder.resolveName(LANGUAGE));
                pageContext.setAttribute(CalendarTei.ID, new Long(folder.getContent()));
                b.setParameter("IDFolder", Long.toString(folder.getContent()));
            }


            // Resolution order: the Calendar_hidingtasks attribute, then the
            // web_defaulthidecompletedtasks preference, then false.
            Boolean hidingCompleted = (Boolean) (pageContext.findAttribute("Calendar_hidingtasks"));

            if (hidingCompleted == null) {
                // Boolean.valueOf yields true only for "true" in any letter case. Any other text
                // gives false.
                final String sHidingCompleted = BaseServlet.getWebPreference(pageContext.getSession(), "web_" + "defaulthidecompletedtasks");
                if (sHidingCompleted != null)
                    hidingCompleted = Boolean.valueOf(sHidingCompleted);
            }

            if (hidingCompleted == null)
                hidingCompleted = Boolean.FALSE;


            pageContext.setAttribute(CalendarTei.IS_HIDING_COMPLETED_TASKS, hidingCompleted);
            pageContext.setAttribute(CalendarTei.CAN_DELETE, new Boolean(canDelete));
            pageContext.setAttribute(CalendarTei.CAN_WRITE, new Boolean(canWrite));
            pageContext.setAttribute(CalendarTei.NUM_CALENDARS, new Integer((mds == null) ? 0 : mds.length));


            //LINKS
            //Direct link to View calendar
            b.setParameter("Action", "ViewFolder");
            // This first URL carries Action, IDFolder when it was set, and the retained parameters
            // only.
            pageContext.setAttribute(CalendarTei.LINK_VIEW, b.buildUrl());


            //Direct link to View Pending tasks
            b.setParameter("Action", "ViewTaskList");
            // From here on HideCompletedTasks stays on the builder. The delete, complete and
            // compose links therefore carry the last value set, which is hidingCompleted.
            b.setParameter("HideCompletedTasks", Boolean.TRUE.toString());
            pageContext.setAttribute(CalendarTei.LINK_VIEW_PENDING_TASKS, b.buildUrl());

            //Direct Link to view pending and completed tasks
            b.setParameter("HideCompletedTasks", Boolean.FALSE.toString());
            pageContext.setAttribute(CalendarTei.LINK_VIEW_ALL_TASKS, b.buildUrl());

            //Direct link to view task, by default using hidecompleted preferences
            b.setParameter("HideCompletedTasks", hidingCompleted.toString());
            pageContext.setAttribute(CalendarTei.LINK_VIEW_TASKS, b.buildUrl());

            //Direct link to delete checked tasks
            b.setParameter("Action", "DeleteTasks");
            pageContext.setAttribute(CalendarTei.LINK_DELETE_TASKS, b.buildUrl());

            // Direct link setting checked tasks as completed
            b.setParameter("Action", "SetTaskGroupDone");
            pageContext.setAttribute(CalendarTei.LINK_COMPLETE_TASKS, b.buildUrl());

            // Direct link setting checked tasks as not completed
            b.setParameter("Action", "SetTaskGroupNotDone");
            pageContext.setAttribute(CalendarTei.LINK_NOTCOMPLETE_TASKS, b.buildUrl());

            b.setParameter("Action", "EditTask");
            // IDItem 0 also stays set for LINK_COMPOSE, because the EditItem link is built from
            // the same builder.
            b.setParameter("IDItem", "0");
            pageContext.setAttribute(CalendarTei.LINK_COMPOSE_TASK, b.buildUrl());

            b.setParameter("Action", "EditItem");
            pageContext.setAttribute(CalendarTei.LINK_COMPOSE, b.buildUrl());


        } catch (Exception ex) {
            LeveledLogger.getInstance().log(0, ex);
            throw new JspTagException("CalendarTag: " + ex.getMessage());
        }
        // EVAL_BODY_INCLUDE renders the body, so it can read the variables set above.
        return EVAL_BODY_INCLUDE;
    }
}
