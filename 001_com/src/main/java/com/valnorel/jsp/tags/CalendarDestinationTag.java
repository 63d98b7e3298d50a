/*
 * Repeats its body once for each shareable calendar in the Calendar_Calendars attribute, exposing
 * that calendar's resolved name, id and array index as calendardestination_* page variables.
 * doStartTag and doAfterBody both call setIt, which skips non-shareable entries and moves index
 * forward.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.SharedCalendar;
import com.welrelor.freedom.web.BaseServlet;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class CalendarDestinationTag extends BodyTagSupport {

	int index = 0;
	SharedCalendar cda[];

	// Exposes the next shareable calendar; skips the body when none is left.
	private int setIt() {
		// If Calendar_Calendars was not found, cda is null and this check throws.
		if (index >= cda.length)
			return SKIP_BODY;

		// Example: with shareable flags [false, true, false], the body runs once with index 1, and
		// the next call finds nothing shareable after it and returns SKIP_BODY.
		while (!cda[index].shareable) {
			index++;
			if (index >= cda.length)
				return SKIP_BODY;
		}

		pageContext.setAttribute(CalendarDestinationTei.NAME,
				cda[index].resolveName(BaseServlet.getBundleCode(pageContext
						.getSession())));
		pageContext.setAttribute(CalendarDestinationTei.ID, new Long(
				cda[index].getId()));
		// INDEX is the position in the full array, skipped entries included, not a count of the
		// calendars shown so far.
		pageContext.setAttribute(CalendarDestinationTei.INDEX, new Integer(
				index));

		index++;

		return EVAL_BODY_BUFFERED;
	}

	public int doAfterBody() throws JspTagException {
		BodyContent body = getBodyContent();

		try {
			// Each pass's buffered output is written to the enclosing writer and then cleared, so
			// output from one pass is not repeated in the next.
			body.writeOut(getPreviousOut());
		} catch (Exception e) {
			throw new JspTagException("CalendarFolderDestinationTag: "
					+ e.getMessage());
		}

		body.clearBody();
		return setIt();
	}

	public int doStartTag() {
		cda = (SharedCalendar[]) pageContext
				.findAttribute("Calendar_Calendars");
		// index is reset here because a container may reuse the same handler instance across uses.
		index = 0;
		return setIt();
	}

}
