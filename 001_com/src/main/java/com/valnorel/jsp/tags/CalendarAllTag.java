/*
 * Builds calendar links that cover every calendar in the session at once: all calendar ids are
 * joined into one IDFolder parameter. The view, compose and task-list links are stored in page
 * scope under the calendarall_* names that CalendarAllTei declares.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class CalendarAllTag extends TagSupport {

    public CalendarAllTag() {
    }

    public int doStartTag() throws JspException {
	try {
		ServletUrlBuilder sub = new WapUrlBuilder(this, pageContext);
		
		sub.setServletName(CalendarServlet.servletName);
		sub.clearParameters();
		
		// The ids are loaded from the session on every call, so the links reflect the calendar set
		// as it is at render time.
		long[] allCalendarIds = CalendarServlet.loadCalendarIds(pageContext.getSession());
		
		String ids = CalendarServlet.joinIds(allCalendarIds);
		
		sub.setParameter("IDFolder", ids);
		sub.setParameter("Action", "ViewFolder");
		pageContext.setAttribute("calendarall_linkview", sub.buildUrl());

		// Both compose links keep the joined IDFolder and carry IDItem 0.
		sub.setParameter("Action", "EditTask");
		sub.setParameter("IDItem", "0");
		pageContext.setAttribute("calendarall_linkcomposetask", sub.buildUrl());
		
		sub.setParameter("Action", "EditItem");
		pageContext.setAttribute("calendarall_linkcomposeevent", sub.buildUrl());
		
		// Only IDFolder is kept here, so the task-list links carry neither IDItem nor the earlier
		// Action.
		sub.retainParameters(new String[]{"IDFolder"});
		sub.setParameter("Action", "ViewTaskList");
		pageContext.setAttribute("calendarall_linkviewtasks", sub.buildUrl());

		// The order matters: linkviewtasks is built before HideCompletedTasks is set, so it has no
		// such parameter, while the all-tasks and pending-tasks links carry "false" and "true".
		sub.setParameter("HideCompletedTasks", Boolean.FALSE.toString());
		pageContext.setAttribute("calendarall_linkviewalltasks", sub.buildUrl());

		sub.setParameter("HideCompletedTasks", Boolean.TRUE.toString());
		pageContext.setAttribute("calendarall_linkviewpendingtasks", sub.buildUrl());	    

	} catch (Exception ex) {
	    // Exceptions are logged at level 0 and rethrown as a JspTagException with the original
	    // message.
	    LeveledLogger.getInstance().log(0, ex);
	    throw new JspTagException("CalendarViewAllTag: " + ex.getMessage());
	}
	return TagSupport.EVAL_BODY_INCLUDE;
    }

}
