/*
 * Pages a user's calendar tasks for display. fetchPage turns the raw status and order request
 * parameters into small integer codes, stores them, and asks the AbstractPager base to load the
 * requested page, telling it whether the selection changed. The base calls back into fetchCount,
 * which loads the full filtered and ordered list from CalendarService into events, and into
 * fetchRange, which copies one slice of that array. An empty taskIds array makes both callbacks
 * return nothing.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.CalendarEventDatumJSP;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.service.CalendarService;

public class CalendarEventPager extends AbstractPager {

	/**
	 * Holds the whole result of the last fetchCount call; fetchRange only slices this array, so
	 * fetchCount must have filled it first.
	 */
	private CalendarEventDatumJSP[] events;
        private UserKey userKey;
        /**
         * Starts at -1, a code fetchPage never produces, so the first fetchPage call always
         * reports a new configuration.
         */
        private int orderField = -1;
        private int statusFilter = -1;
        boolean includeDone;
	private long[] taskIds;


        /**
         * Parameter values that fetchPage compares against, built once at class load by
         * decodeString(decodeChars(...)).
         */
        private static String[] strings = new String[]{
                    decodeString(decodeChars("")),
                    decodeString(decodeChars("")),
                    decodeString(decodeChars("")),
                    decodeString(decodeChars("")),
                    decodeString(decodeChars("")),
	};
        

	public CalendarEventPager (
			BaseServlet.RequestHandler handler,
			ServerContext appContext,
                        UserKey userKey,
                        long[] taskIds, boolean includeDone)
			throws Exception
	{
		super (handler, appContext);
                this.taskIds = taskIds;
		this.userKey = userKey;
                this.includeDone = includeDone;
	}

	
	public Datum[] fetchPage (
			String statusParam,
                        String orderParam,
			int pageNumber,
			int pageSize)
			throws Exception
	{
		// Make sure request parameters have sane values
		int orderField = (orderParam == null
								|| !orderParam.equals (strings[1]))
									? 1 : 0;
		// Maps the status parameter to filter codes 1 to 4; null and any unmatched value both fall
		// back to 1.
		int filter = (statusParam == null
								|| statusParam.equals (strings[3]))
									? 1
									: (statusParam.equals (strings[2]))
										? 2
										: (statusParam.equals (strings[4]))
											? 3
											: (statusParam.equals (strings[0]))
												? 4 : 1;

		// Note whether the selection has changed
		boolean newConfig =
			!(orderField == this.orderField && filter == this.statusFilter);

		// Cache the newly selected values
		this.orderField = orderField;
		this.statusFilter = filter;

		// newConfig is true when either code differs from the previous call, so the base knows its
		// cached pages no longer match the selection.
		super.loadPage (pageNumber, pageSize, newConfig);

		return getPage ();
	}

	@Override
	protected Datum[] fetchRange (int pageSize, int start) throws Exception {
            if(taskIds.length == 0 ) {
                return new CalendarEventDatumJSP[0];
            }
            // Clamps the slice so the copy stays inside events: with 25 events, start 20 and
            // pageSize 10, max is 5 and only 5 items are copied.
            int max = events.length - start;
            if (pageSize > max) {
                pageSize = max;
            }
            
            CalendarEventDatumJSP[] ret = new CalendarEventDatumJSP[pageSize];
            System.arraycopy(events, start, ret, 0, ret.length);
            return ret;
	}

	@Override
	protected int fetchCount () throws Exception {


            if(taskIds.length == 0 ) {
                return 0;
            }
            // The service takes the done flag as an int, so true becomes 1 and false becomes 0.
            int includeDoneTasks = includeDone ? 1:0;

            events = CalendarService.instance.getAllTasks(userKey, taskIds, statusFilter, orderField, includeDoneTasks);

            return events.length;
            
	}

        public long[] getTaskIds() {
            return taskIds;
        }
   
        
	/**
	 * When the input has fewer than two characters, XORs its first character with a fixed value;
	 * longer input is returned unchanged for decodeString.
	 */
	private static char[] decodeChars(String s) {
		char[] ret = s.toCharArray();
		if (ret.length < 2) {
			ret[0] = (char)((char)111 ^ ret[0]);
		}

		return ret;
	}

	/**
	 * XORs each character with a five-entry key that repeats by index modulo 5 (position 7 uses
	 * key[2]), then interns the resulting string.
	 */
	private static String decodeString(char[] s) {
		int[] key = new int[]{
			(int)107, (int)59, (int)13, (int)93, (int)111
		};

		int len = s.length;
		for (int i = 0; i < len; i++) {
			s[i] = (char)((char)key[i%5] ^ s[i]);
		}

		return new String(s).intern();
	}
}
