/*
 * Splits the range between the page attributes Calendar_start and Calendar_end into equal periods
 * of the configured interval, and renders the tag body once per period. The body receives a grid
 * of cells for the priority-0 events in Calendar_Collections. doStartTag first places every such
 * event into one CalendarRowContainer per period; each row is built from the row before it and
 * inherits placeholders for events still running. setSpaceCollection then publishes one row per
 * body pass, and doAfterBody flushes the body and calls it again until the rows run out. doEndTag
 * clears all state.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.ExtendedEvent;
import com.welrelor.freedom.model.SharedCalendar;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.ServletUrlBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class CalendarMultiPeriodTag extends BodyTagSupport {

	/**
	 * Once index passes this value, iteration ends as soon as every remaining row is empty; 0
	 * turns this off.
	 */
	private int endPeriod;
	private int startPeriod;

	private int periods;
	private int index;
	/**
	 * Width of the widest row in columns. It starts at 1, so the 100/max division in
	 * getCalendarCellContainerArray never divides by zero.
	 */
	private int maxLength = 1;

	/**
	 * Period length in milliseconds, set by setInterval. A value of 0 means unset or unparsable
	 * and makes doStartTag skip the body.
	 */
	private long space = 0;
	private long start;

	private CalendarRowContainer[] rowContainers;

	/**
	 * Publishes the row at index and moves index and start on by one period. It returns
	 * EVAL_BODY_AGAIN to render the body for that row, or SKIP_BODY when no row is left.
	 * EVAL_BODY_AGAIN has the same value as EVAL_BODY_BUFFERED, so returning it from doStartTag
	 * starts a buffered body.
	 */
	private int setSpaceCollection() {

		if (index >= periods)
			return SKIP_BODY;

		// Skips leading empty rows, but never past startPeriod or the first non-empty row. start
		// moves along with index so the published date stays aligned with the row.
		if ((startPeriod > 0) && (startPeriod < periods))
			while (startPeriod > index && rowContainers[index].length == 0) {
				index++;
				start += space;
			}

		// Zeroed so the leading skip happens only on the first call.
		startPeriod = 0;

		// Example: with endPeriod 8, 24 hourly rows and events only up to row 10, rows 0–10
		// render. After row 10, index is 11 and rows 11–23 are all empty, so iteration stops. At
		// earlier rows, index is restored and the next row still renders.
		if (endPeriod > 0 && endPeriod < index) {

			int savedIndex = index;

			while (index < periods && rowContainers[index].length == 0)
				index++;

			if (index >= periods)
				return SKIP_BODY;

			index = savedIndex;
		}
		
		pageContext.setAttribute(CalendarMultiPeriodTei.ATTRIBUTE_COLUMNS, new Integer(maxLength));
		pageContext.setAttribute(CalendarMultiPeriodTei.ATTRIBUTE_TIME, new Date(start));
		ServletUrlBuilder urlBuilder = new WapUrlBuilder(this, pageContext);
		urlBuilder.setServletName(CalendarServlet.servletName);
		urlBuilder.retainParameters(CalendarServlet.PARAM_NAMES);
		urlBuilder.setParameter("Action", "EditItem");
		urlBuilder.setParameter("IDItem", "0");
		urlBuilder.setParameter("Date", CalendarServlet.formatDateTime(pageContext.getSession(), start));
		urlBuilder.setParameter("IDFolder", CalendarServlet.joinContents((SharedCalendar[])pageContext.findAttribute("Calendar_Calendars")));
		pageContext.setAttribute(CalendarMultiPeriodTei.ATTRIBUTE_COMPOSE, urlBuilder.buildUrl());

		// Pads or stretches the row to maxLength columns and sets each cell's width before the
		// cells are handed to the body.
		CalendarCellContainer[] children = rowContainers[index++].getCalendarCellContainerArray(maxLength);
		pageContext.setAttribute("Base_Objects", children);
		// Overwrites Calendar_start with this period's start, so readers of that attribute in the
		// body, such as CalendarPeriodTag, see the single period.
		pageContext.setAttribute("Calendar_start", new Long(start));
		start += space;
		return EVAL_BODY_AGAIN;
	}

	public int doAfterBody() throws JspTagException {

		BodyContent bodyContent = getBodyContent();

		try {
			bodyContent.writeOut(getPreviousOut());
		} catch (IOException e) {

			throw new JspTagException("CalendarMultiPeriodTag: " + e.getMessage());
		}

		// Clearing the buffer stops the next period's pass from writing this output a second time.
		bodyContent.clearBody();

		return setSpaceCollection();
		
	}

	public int doStartTag() {

		if (space == 0)
			return SKIP_BODY;

		int level = 0;

		ExtendedEvent[] events = (ExtendedEvent[])pageContext.findAttribute("Calendar_Collections");
		start = ((Long)pageContext.findAttribute("Calendar_start")).longValue();
		long stop = ((Long)pageContext.findAttribute("Calendar_end")).longValue();
		
		// Integer division drops a trailing partial period: a 90-minute range with a 1-hour
		// interval gives one period.
		periods = (int)((stop - start) / space);

		if (periods <= 0)
			return SKIP_BODY;

		rowContainers = new CalendarRowContainer[periods];
		rowContainers[level] = new CalendarRowContainer(null);
		
		// From here on, start and stop bound the period whose row sits at index level.
		stop = start + space;

		for (int i = 0; i < events.length; i++) {

			ExtendedEvent event = events[i];

			// controllo che l'evento sia di tipo 0 ed
			// aggiungo l'oggetto al CalendarRowContainer relativo
			// al periodo in cui inizia.
		
			if (event.priority == 0) {

				// Levels only move forward and are capped at the last row. Events are therefore
				// placed by walking the array in order, and every row skipped over is chained to
				// its predecessor so running events carry down.
				while (event.startTime >= stop && level < periods-1) {

					// Java evaluates the index ++level first, so level-1 on the right-hand side
					// refers to the previous row.
					rowContainers[++level] = new CalendarRowContainer(rowContainers[level-1]);
					start = stop;
					stop += space;

				}

				// Only events that overlap [start, stop) are placed.
				if (event.startTime < stop && event.endTime > start) {

					rowContainers[level].add(event, stop);
				}
					
				if (maxLength < rowContainers[level].length) {

					maxLength = rowContainers[level].length;
				}

			}
		}

		// Creates the rows after the last placed event so every period has a row that carries
		// running events.
		while (level < periods-1) {

			rowContainers[++level] = new CalendarRowContainer(rowContainers[level-1]);
		}

		// Restored because distributing the events moved start forward.
		start = ((Long)pageContext.findAttribute("Calendar_start")).longValue();
		
		return setSpaceCollection();
	}


	/**
	 * Expects a unit letter w, d, h or m followed by a count; "h2" gives 2 × 3600000 = 7200000 ms.
	 * Any other letter leaves the multiplier at 0, and a null or non-numeric count lands in the
	 * catch; both end with space 0.
	 */
	public void setInterval(String c) {
		try {
			long intervalType = 0;
			if (c.startsWith("w"))
				intervalType = 604800000L;
			else if (c.startsWith("d"))
				intervalType = 86400000L;
			else if (c.startsWith("h"))
				intervalType = 3600000L;
			else if (c.startsWith("m"))
				intervalType = 60000L;
			
			space = Long.parseLong(c.substring(1)) * intervalType;
		} catch (Exception ex) {
			space = 0;
		}
	}


	/**
	 * One period's row. length counts the columns used. forwardConstrained means a cell continues
	 * into the next row, and backConstrained means this row holds placeholders from the previous
	 * one.
	 */
	class CalendarRowContainer {

		boolean forwardConstrained;
		boolean backConstrained;
		int length;
		ArrayList cells;

		/**
		 * An empty row gets one filler spanning max columns. A lone unconstrained cell is
		 * stretched to max, and any other short row gets a filler for the remainder. Widths are
		 * integer percentages: with max 3 each column gets 100/3 = 33. The cells list is changed
		 * in place.
		 */
		CalendarCellContainer[] getCalendarCellContainerArray(int max) {

			if (length == 0) {
				cells.add(new CalendarCellContainer(max, 0, null));
			} else if (length < max) {
				if (cells.size() == 1 && !forwardConstrained && !backConstrained) {
						((CalendarCellContainer)cells.get(0)).lenght = max;
				} else {
					cells.add(new CalendarCellContainer(max - length, 0, null));
				}
			}

			for (int y = 0; y < cells.size(); y++)
				((CalendarCellContainer)cells.get(y)).width = (100/max) * ((CalendarCellContainer)cells.get(y)).lenght;

			return (CalendarCellContainer[])cells.toArray(new CalendarCellContainer[cells.size()]);
		}

		/**
		 * times counts the later periods the event reaches into, rounded up. With a 1-hour space
		 * and an end 90 minutes after stop, 90/60 gives 1, and 60 < 90 raises it to 2, so the cell
		 * is 3 rows deep.
		 */
		int add(ExtendedEvent event, long stop) {

			int times = 0;
			long time;

			if (event.endTime > stop) {
				time = event.endTime - stop;
				times = (int)(time / space);
				if (times * space < time)
					times++;

				forwardConstrained = true;
			}

			// In a row with carried-over cells, the event takes the first free cell (deepth 0)
			// instead of being appended. A filler wider than 1 keeps its width and gets the event
			// inserted in front of it, which grows length. A filler of width 1 is replaced, and
			// length stays the same.
			if (backConstrained) {

				for (int y = 0; y < length; y++)
					if (((CalendarCellContainer)cells.get(y)).deepth == 0) {

						if (((CalendarCellContainer)cells.get(y)).lenght > 1) {

							add(y, new CalendarCellContainer(1, times + 1, event));

						} else {

							cells.set(y, new CalendarCellContainer(1, times + 1, event));
						}

						return length;
					}
			}

			return add(new CalendarCellContainer(1, times + 1, event));
		}

		int add(int index, CalendarCellContainer cell) {

			cells.add(index, cell);
			return length += cell.lenght;
		}

		 int add(CalendarCellContainer cell) {

			cells.add(cell);

			// A cell with lenght 0 is a continuation placeholder but still takes one column, hence
			// the extra increment.
			if (cell.lenght == 0)
				length++;

			if (cell.deepth > 1)
				forwardConstrained = true;

			return length += cell.lenght;
		}

		CalendarRowContainer(CalendarRowContainer backRow) {

			backConstrained = false;
			forwardConstrained = false;

			cells = new ArrayList();

			if (backRow == null)
				return;

			// Each cell of the predecessor becomes either a continuation one row shallower or free
			// space. Free space merges into the last added cell when that cell is also free, so
			// neighbouring gaps form one wider filler.
			if (backRow.forwardConstrained) {

				backConstrained = true;

				for (int y = 0; y < backRow.cells.size(); y++) {

					CalendarCellContainer cell = (CalendarCellContainer)backRow.cells.get(y);

					if (cell.deepth > 1)
						add(new CalendarCellContainer(0, cell.deepth - 1, null));

					else if (length > 0 &&
					         ((CalendarCellContainer)cells.get(cells.size() - 1)).deepth == 0) {
						
						//incremento la larghezza dell'ultima
						((CalendarCellContainer)cells.get(cells.size() - 1)).lenght +=cell.lenght;
						length += cell.lenght;

					} else {

						add(new CalendarCellContainer(1, 0, null));
					}
				}
			}
		}
	}		

	public void setEnd(int c) {
		endPeriod = c;
	}

	public void setStart(int c) {
		startPeriod = c;
	}
	/**
	 * All per-use state is cleared, and space returns to 0, so the interval has to be set again
	 * before the next use.
	 */
	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}

	private void reset() {
		rowContainers = null;
		space = 0;
		start = 0;
		maxLength = 1;
		endPeriod = 0; startPeriod = 0;
		periods = 0; index = 0;
		
	}
}
