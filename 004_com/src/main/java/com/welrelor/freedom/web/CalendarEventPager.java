/*
 * Pages through the tasks of a set of calendars, with filter and sort both chosen by name.
 * fetchDatums turns the filter and sort names into numeric modes. It remembers them in filterKind
 * and sortKey and passes a reset flag to the inherited fetchWindow whenever either mode changed.
 * fetchCount loads the whole matching task array from CalendarSearcher into events, and fetchPage
 * only copies a range out of it, so a count with the current modes must come before any page.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.CalendarEventDatumJSP;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.mail2.CalendarSearcher;
import com.welrelor.freedom.web2.BaseServlet;

/**
 * Pages through the tasks of a set of calendars.
 */
public class CalendarEventPager extends PagedDatumList {
	/**
	 * Holds the full result of the last fetchCount; fetchPage reads ranges from it and never loads
	 * it itself.
	 */
	private CalendarEventDatumJSP[] events;

	public CalendarEventPager(BaseServlet.BaseHandler handler, ServerContext connection,
							  UserKey userKey, long[] taskIds, boolean includeDone)
			throws Exception {
		super(handler, connection);
		this.taskIds = taskIds;
		this.userKey = userKey;
		this.includeDone = includeDone;
	}

	public Datum[] fetchDatums(String filterName, String sortName, int num,
							   int offset) throws Exception {
		int filterMode, sortField;

		// Null, a name equal to lookupNames[4] and any unrecognised name all select filter mode 1;
		// only the three other names select modes 2, 3 or 4.
		if (filterName == null || filterName.equals(lookupNames[4])) {
			filterMode = 1;
		} else if (filterName.equals(lookupNames[1])) {
			filterMode = 2;
		} else if (filterName.equals(lookupNames[3])) {
			filterMode = 3;
		} else if (filterName.equals(lookupNames[2])) {
			filterMode = 4;
		} else {
			filterMode = 1;
		}

		// Only a name equal to lookupNames[0] selects sort field 0; null or any other name gives
		// 1.
		if (sortName == null || !sortName.equals(lookupNames[0])) {
			sortField = 1;
		} else {
			sortField = 0;
		}

		// The first call always resets, because both stored keys start at -1, which no mode can
		// take; after that a change to either mode alone, such as a new sort with the same filter,
		// also resets.
		boolean reset = sortField != this.sortKey
				|| filterMode != this.filterKind;
		this.sortKey = sortField;
		this.filterKind = filterMode;
		super.fetchWindow(num, offset, reset);

		return getItems();
	}

	/**
	 * Returns a slice of the tasks loaded by the last count.
	 */
	protected Datum[] fetchPage(int num, int offset) throws Exception {
		if (taskIds.length == 0) {
			return new CalendarEventDatumJSP[0];
		}
		// Clamps the page to what is left: with 10 events, offset 8 and num 5, remaining is 2, so
		// two tasks are copied.
		int remaining = events.length - offset;
		if (num > remaining) {
			num = remaining;
		}
		CalendarEventDatumJSP[] limited = new CalendarEventDatumJSP[num];
		System.arraycopy(events, offset, limited, 0, num);

		return limited;
	}

	protected int fetchCount() throws Exception {
		if (taskIds.length == 0) {
			return 0;
		}
		// Passes 1 to the searcher when done tasks are included, otherwise 0.
		int showMode = (includeDone) ? 1 : 0;
		events = CalendarSearcher.instance.getAllTasks(userKey, taskIds, filterKind, sortKey, showMode);
		return events.length;
	}

	public long[] getTaskIds() {
		return taskIds;
	}

	/**
	 * The value -1 marks that no query has run yet, so the first fetchDatums always resets.
	 */
	private int sortKey = -1;

	private int filterKind = -1;

	private long[] taskIds;
	private UserKey userKey;
	boolean includeDone;

	private static String[] lookupNames;

	static {
		lookupNames = new String[5];
		lookupNames[0] = xorDecode(toXorChars(""));
		lookupNames[1] = xorDecode(toXorChars(""));
		lookupNames[2] = xorDecode(toXorChars(""));
		lookupNames[3] = xorDecode(toXorChars(""));
		lookupNames[4] = xorDecode(toXorChars(""));
	}

	private static final char[] toXorChars(String s) {
		char[] cs = s.toCharArray();
		if (cs.length < 2) {
			cs[0] ^= '\37';
		}
		return cs;
	}

	private static final String xorDecode(char[] cs) {
		for (int i = 0, ch = cs.length; i < ch; i++) {
			int x;
			switch (i % 5) {
			case 0:
				x = '&';
				break;
			case 1:
				x = '\"';
				break;
			case 2:
				x = 'E';
				break;
			case 3:
				x = 'D';
				break;
			default:
				x = '\37';
				break;
			}
			cs[i] ^= x;
		}
		return new String(cs).intern();
	}
}
