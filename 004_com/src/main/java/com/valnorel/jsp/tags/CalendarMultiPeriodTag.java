/*
 * A JSP body tag that cuts the span between two page attributes into equal periods of a fixed
 * length and repeats its body once per period. It places each type 0 event in the row of the
 * period it overlaps as it is reached. doStartTag builds every row up front. setSpaceCollection
 * then publishes one row per call and advances index and start, and doAfterBody flushes the body
 * and calls it again. Each CalendarRowContainer is built from the row before it, so events that
 * run past a period end keep their column in later rows. reset, called from doEndTag, clears the
 * per-use fields.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.CalendarEventDatumJSP;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.jsp.tags.BpathGetter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * This tag iterates through the calendar range in periods of the given
 * interval and lays the events out into rows of cells, one row per period.
 * The optional start and end properties skip leading empty periods and
 * stop the iteration when only empty periods remain.
 */
public class CalendarMultiPeriodTag extends BodyTagSupport {

	/**
	 * Attribute and parameter names built once at class load and looked up by the hex index
	 * written beside each entry.
	 */
	private static String[] strings = new String[] {
		/* 00 */xorToString(toXorChars("")),
		/* 01 */xorToString(toXorChars("")),
		/* 02 */xorToString(toXorChars("")),
		/* 03 */xorToString(toXorChars("")),
		/* 04 */xorToString(toXorChars("")),
		/* 05 */xorToString(toXorChars("")),
		/* 06 */xorToString(toXorChars("")),
		/* 07 */xorToString(toXorChars("")),
		/* 08 */xorToString(toXorChars("")),
		/* 09 */xorToString(toXorChars("")),
		/* 0a */xorToString(toXorChars("")),
		/* 0b */xorToString(toXorChars("")),
		/* 0c */xorToString(toXorChars("")),
		/* 0d */xorToString(toXorChars(""))
	};

	/**
	 * One row per period, all created in doStartTag and read in order by setSpaceCollection.
	 */
	private CalendarRowContainer[] crc;
	/**
	 * start is the beginning of the period being handled, and space is the period length in
	 * milliseconds; a space of 0 makes doStartTag skip the body.
	 */
	private long start, space = 0;
	/**
	 * max_lenght is the widest row in cell units and never drops below 1; index is the next row to
	 * publish.
	 */
	private int max_lenght = 1, index, periods, startp, endp;

	/**
	 * Clears every per-use field so a reused tag instance starts its next use from zero.
	 */
	private void reset() {
		crc = null;
		space = 0;
		start = 0;
		max_lenght = 1;
		endp = 0;
		startp = 0;
		periods = 0;
		index = 0;
	}

	public int doEndTag() throws JspException {
		reset();
		return super.doEndTag();
	}

	public void setStart(int start) {
		startp = start;
	}

	public void setEnd(int end) {
		endp = end;
	}

	public void setInterval(String space) {

		long base = 0;

		try {
			if (space.startsWith("")) {
				base = 1000 * 60 * 60 * 24 * 7;
			} else if (space.startsWith("")) {
				base = 1000 * 60 * 60 * 24;
			} else if (space.startsWith("")) {
				base = 1000 * 60 * 60;
			} else if (space.startsWith("")) {
				base = 1000 * 60;
			}

			// The part after the first character is a count multiplied by the unit from the
			// branches above: with a one-hour base, a tail of 3 gives 3,600,000 × 3 = 10,800,000.
			// A null, too short or non-numeric value throws, and the catch leaves space at 0.
			this.space = base * Long.parseLong(space.substring(1));
		}

		catch (Exception e) {
			this.space = 0;
		}

	}

	public int doStartTag() {

		if (space == 0) {// wrong or not specified interval
			return SKIP_BODY;
		}
		CalendarEventDatumJSP[] calcol =
			(CalendarEventDatumJSP[]) pageContext.findAttribute(strings[0x0c]);
		start = ((Long) pageContext.findAttribute(strings[0x06])).longValue();
		long stop =
			((Long) pageContext.findAttribute(strings[0x0d])).longValue();
		// Integer division drops a partial last period: a 10-hour span with 3-hour periods gives 3
		// rows and the last hour is not shown.
		periods = (int) ((stop - start) / space);
		if (periods <= 0) {
			return SKIP_BODY;
		}
		crc = new CalendarRowContainer[periods];
		int i = 0;
		int cinx = 0;
		crc[i] = new CalendarRowContainer(null);
		CalendarEventDatumJSP cedj;
		// global_end is the end of period i and moves forward together with start and i.
		long global_end = start + space;// end of the current period
		for (cinx = 0; cinx < calcol.length; cinx++) {
			cedj = calcol[cinx];
			if ((0 != cedj.etype)) { // only events of type 0
				continue;
			}
			// Rows only move forward, so each event advances i to the period holding its start.
			// The loop stops at the last row, so events starting after it fail the test below and
			// are dropped.
			for (;
				(cedj.start_date >= global_end) && (i < periods - 1);
				start = global_end,
				global_end += space
					) {

				// The ++i runs before the right side, so crc[i - 1] is the row just left and its
				// continuing cells are copied forward.
				crc[++i] = new CalendarRowContainer(crc[i - 1]);

			} // next period
			// Keeps events that overlap the period; one that started before the first period lands
			// in row 0.
			if ((cedj.start_date < global_end) && (cedj.end_date > start)) { // if belongs to the period
				crc[i].add(cedj, global_end);
			}
			if (max_lenght < crc[i].lenght) {
				max_lenght = crc[i].lenght;
			}
		} // next event in calendar
		// Creates the rows after the last event, so every slot is filled and multi-period cells
		// still carry forward.
		for (; i < periods - 1; i++) {
			crc[i + 1] = new CalendarRowContainer(crc[i]);
		}
		// The loop above moved start, so it is reset to the range start before the first row is
		// published.
		start = ((Long) pageContext.findAttribute(strings[0x06])).longValue();

		return setSpaceCollection();
	}

	// writes the body out and moves on to the next period
	public int doAfterBody() throws JspTagException {

		BodyContent body = getBodyContent();
		try {
			body.writeOut(getPreviousOut());
		}

		catch (IOException e) {
			throw new JspTagException(
				strings[0x00] + e.getMessage()
			);
		}
		body.clearBody();
		// clear cached properties
		BpathGetter.clearCache(pageContext);
		return setSpaceCollection();
	}

	/**
	 * Publishes row index and the period values for one body pass. It returns SKIP_BODY once every
	 * row has been used.
	 */
	private int setSpaceCollection() {
		if (index >= periods) {
			return SKIP_BODY;
		}

		// Skips leading empty rows, but no further than startp. Example: startp 3 with rows 0 and
		// 1 empty and row 2 filled sets index to 2 and moves start two periods on.
		if (startp > 0 && startp < periods) {
			while (startp > index && 0 == crc[index].lenght) {
				index++;
				start += space;
			}
		}
		// startp is cleared so the skipping runs only on the first call.
		startp = 0;
		// Once index is past endp, a look-ahead checks the rest. If every remaining row is empty
		// the tag stops; otherwise index is restored and no row is skipped.
		if (endp > 0) {
			int tmp = index;
			if (endp < index) {
				while (index < periods && 0 == crc[index].lenght) {
					index++;
				}
			}
			if (index >= periods) {
				return SKIP_BODY;
			}
			index = tmp;
		}

		pageContext.setAttribute(
			strings[0x05],
			new Integer(max_lenght));
		pageContext.setAttribute(strings[0x07], new java.util.Date(start));
		SessionUrlBuilder bu = new SessionUrlBuilder(this, pageContext);
		bu.setServlet(CalendarServlet.servletName);
		bu.addParameters(CalendarServlet.fieldNames);
		bu.addParameter(strings[0x03], strings[0x01]);
		bu.addParameter(strings[0x02], "");
		bu.addParameter(
			strings[0x04],
			CalendarServlet.formatLongDate(
				pageContext.getSession(),
				new java.util.Date(start)));
		CalendarDatum[] cdl =
			(CalendarDatum[]) pageContext.findAttribute(strings[0x0b]);
		bu.addParameter(strings[0x0a], CalendarServlet.joinDatumIds(cdl));
		pageContext.setAttribute(strings[0x08], bu.getUrl());

		// Pads the row to max_lenght units and sets cell widths; index moves on here.
		CalendarCellContainer[] rw =
			crc[index++].getCalendarCellContainerArray(max_lenght);

		pageContext.setAttribute(strings[0x09], rw);
		// The period start is published before start moves one period on for the next call.
		pageContext.setAttribute(strings[0x06], new Long(start));
		start += space;
		return EVAL_BODY_AGAIN;

	}

	// first step of decoding an obfuscated string
	private static char[] toXorChars(String str) {
		char[] ach = str.toCharArray();

		if (ach.length < 2) {
			ach[0] ^= 0x6d;
		}
		return ach;
	}

	// XORs each character with a cycle of five keys
	private static String xorToString(char[] ach) {
		for (int i = 0, nc = ach.length; i < nc; i++) {
			ach[i] ^= (new char[] {0x32, 0x5f, 0x38, 0x32, 0x6d})[i % 5];
		}
		return (new String(ach)).intern();
	}

	/**
	 * Cells for one period; lenght counts width units. back_costrained marks a row after one with
	 * forward-running cells, and fwd_costrained marks a row with a cell that continues into the
	 * next period.
	 */
	public class CalendarRowContainer {
		ArrayList cells = new ArrayList();
		int lenght;
		boolean back_costrained = false, fwd_costrained = false;

		/**
		 * For each cell of the row before, a cell with deepth above 1 continues here with one less
		 * deepth. Any other cell becomes a free slot that is merged into a free slot just before
		 * it.
		 */
		CalendarRowContainer(CalendarRowContainer group) {
			if(null != group && group.fwd_costrained) {
				back_costrained = true;
				for(int i = 0; i <group.cells.size(); i++) {
					CalendarCellContainer ccc = (CalendarCellContainer)group.cells.get(i);
					if(ccc.deepth > 1) {
						add(new CalendarCellContainer(0, ccc.deepth - 1, null));
					} else if(lenght > 0 && ((CalendarCellContainer)cells.get(cells.size() - 1)).deepth == 0) {
						((CalendarCellContainer)cells.get(cells.size() - 1)).lenght += ccc.lenght;
						lenght += ccc.lenght;
					} else {
						add(new CalendarCellContainer(1, 0, null));
					}
				}
			}
		}

		/**
		 * A cell with lenght 0 still takes one unit, and a deepth above 1 marks the row as running
		 * forward.
		 */
		int add(CalendarCellContainer cec) {
			cells.add(cec);
			if(cec.lenght == 0) {
				lenght++;
			}
			if(cec.deepth > 1) {
				fwd_costrained = true;
			}
			return lenght += cec.lenght;
		}

		int add(int index, CalendarCellContainer cec) {// insert element cec at index position;
			cells.add(index, cec);
			return lenght += cec.lenght;
		}

		/**
		 * ii is the number of further periods the event covers, rounded up. With one-hour periods
		 * and an end 90 minutes past global_end: 5,400,000 / 3,600,000 = 1, which is below the
		 * remainder, so ii becomes 2 and the cell deepth is 3.
		 */
		int add(CalendarEventDatumJSP cedj, long global_end) {
			int ii = 0;
			if(cedj.end_date > global_end) {// if this event spread on more periods
				long defa = cedj.end_date - global_end;// calculate period-diff
				ii = (int)(defa / space);
				if(ii * space < defa) {
					ii++;
				}
				fwd_costrained = true;
			}
			// In a row fed by the one before, the event takes the first free slot. A slot wider
			// than 1 keeps its remaining width after the inserted cell, and a width-1 slot is
			// replaced.
			if(back_costrained) {
				for( int i = 0; i < lenght; i++) {
					CalendarCellContainer ccc = (CalendarCellContainer)cells.get(i);
					if(ccc.deepth == 0) {
						if(ccc.lenght > 1) {
							add(i, new CalendarCellContainer(1, ii + 1, cedj));
							return lenght;
						}
						cells.set(i, new CalendarCellContainer(1, ii + 1, cedj));
						return lenght;
					}
				}
			}
			return add(new CalendarCellContainer(1, ii + 1, cedj));
		}

		/**
		 * Pads the row to deepth units, then sets percent widths using 100 / deepth first. For
		 * deepth 3 each unit is 33, so a 2-unit cell gets 66.
		 */
		CalendarCellContainer[] getCalendarCellContainerArray(int deepth) {
			if(lenght == 0) {// no events: one empty cell over the whole row
				cells.add(new CalendarCellContainer(deepth, 0, null));
			} else if(lenght < deepth) {
				if(cells.size() == 1 && !fwd_costrained && !back_costrained) {// stretch the single cell
					((CalendarCellContainer)cells.get(0)).lenght = deepth;
				} else {
					cells.add(new CalendarCellContainer(deepth - lenght, 0, null));// complete with empty cell
				}
			}
			for(int i = 0; i < cells.size(); i++) {
				((CalendarCellContainer)cells.get(i)).width = 100 / deepth *
					((CalendarCellContainer)cells.get(i)).lenght;
			}

			CalendarCellContainer[] cec = new CalendarCellContainer[cells.size()];

			return (CalendarCellContainer[])cells.toArray(cec);

		}

	}
}
