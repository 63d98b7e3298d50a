/*
 * Serves the calendar and task pages. The servlet's handler turns each request action into one
 * routine: listing calendars, showing day, week or month views, editing, saving, deleting or
 * completing events and tasks, searching, and importing or exporting calendar data. Static helpers
 * build Calendars, cached DateFormats and day boundaries from session attributes such as the time
 * zone, the format cache and the week preferences, and the handler uses them to compute the time
 * ranges it passes to CalendarService. handle() first settles which calendars are selected and
 * only then dispatches, and every view routine puts its results into request attributes and
 * forwards to a page.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.CalendarEventDatum;
import com.welrelor.freedom.common.CalendarEventDatumJSP;
import com.welrelor.freedom.common.CalendarFolderDatum;
import com.welrelor.freedom.common.CalendarSearchParameters;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.MailDatum;
import com.welrelor.freedom.common.MailIdentity;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.FileSystemService;
import com.welrelor.freedom.calendar.ical.ICalendarEventCodec;
import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.service.AttachmentService;
import com.welrelor.freedom.service.CalendarService;
import com.welrelor.freedom.service.MailService;
import com.welrelor.util.ArraySorter;
import com.welrelor.util.DateUtil;
import com.welrelor.util.HtmlStripper;
import com.welrelor.util.LocalizedException;
import com.welrelor.util.Log;
import com.welrelor.util.QueryBuilder;
import com.welrelor.util.StreamUtils;
import com.welrelor.util.StringUtils;
import com.welrelor.util.ThreadLocalMap;
import com.welrelor.versit.VAttendee;

import java.io.BufferedWriter;
import java.io.Reader;
import java.io.Writer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

/**
 * Static state is shared by all requests and is set in the static block and in initialize. Loops
 * in this file stop after one pass, and dispatch branches fall through, whenever
 * BaseServlet.flowFlag is nonzero. The comments below describe the path taken when that flag is
 * zero.
 */
public class CalendarServlet extends BaseServlet {
    /**
     * Assigned in initialize from the servlet config. buildLink uses it as the link path, so links
     * built before initialize have a null path.
     */
    public static String servletName;
    /**
     * Noon on 1 February of 1980 in the JVM default zone, because Calendar months count from 0.
     * validDateOrToday treats any time up to one day past this as unset. saveEvent stores it as
     * the end date of tasks that have no due date.
     */
    private static long baseTimeMillis;
    private static final String TIME_FORMAT;
    private static final String DATE_FORMAT;
    private static final String DATE_TIME_FORMAT;
    public static final String PARAM_CALENDAR_VIEW;
    public static final String PARAM_SEARCH_FLAG;
    public static final String PARAM_CALENDAR_SELECT;
    public static final String PARAM_ITEM;
    public static final String PARAM_SEARCH_DATE;
    public static final String PARAM_USER_LOCALE;
    public static final String PARAM_EVENT_ID;
    public static final String PARAM_WEEK;
    public static final String ATTR_SORT_ORDER;
    public static final String PARAM_SORT;
    public static final String PARAM_PAGE;
    public static final String PARAM_ZONE;
    public static final String PARAM_YEAR;
    public static final String PARAM_MINUTE;
    public static final String PARAM_URL;
    public static final String ATTR_EVENT_TYPE;
    public static final String ATTR_TASK_FILTER;
    public static final String PARAM_ALL_DAY;
    public static final String PARAM_STATUS;
    public static final String PARAM_NAME;
    public static final String PARAM_CALENDAR_ID;
    public static final String ATTR_DISPLAY_MODE;
    public static final String PARAM_VIEW;
    public static final String PARAM_SEARCH_TEXT;
    public static final String PARAM_START_DATE;
    public static final String ATTR_FOLDER;
    public static final String PARAM_END_DATE;
    public static final String PARAM_SUBJECT;
    public static final String PARAM_LOCATION;
    public static final String PARAM_TIMESTAMP;
    public static final String PARAM_HREF;
    public static final String PARAM_LOCATION_TEXT;
    public static final String PARAM_EXTRA;
    public static final String PARAM_COLOR;
    public static final String PARAM_DESCRIPTION;
    public static final String PARAM_ATTACHMENT;
    public static final String PARAM_ATTENDEES;
    public static final String PARAM_REMINDER;
    public static final String PARAM_PERCENT;
    public static final String PARAM_EVENT;
    public static final String PARAM_LIMIT;
    public static final String PARAM_PRIORITY;
    public static final String PARAM_NOTIFY;
    public static final String PARAM_OWNER;
    public static final String PARAM_ORDER;
    public static final String PARAM_RESULT;
    public static final String PARAM_PRIVATE;
    public static final String PARAM_SELECTED;
    public static final String PARAM_COUNT;
    public static final String PARAM_SIZE;
    public static final String PARAM_MODE;
    public static final String PARAM_QUERY;
    public static final String PARAM_LANG;
    public static final String PARAM_RECURRENCE;
    public static final String PARAM_SECOND;
    public static final String PARAM_DAY;
    public static final String PARAM_KIND;
    public static final String PARAM_FILTER;
    public static final String PARAM_NOTES;
    public static final String PARAM_OFFSET;
    public static final String PARAM_MONTH;
    public static final String PARAM_FOLDER;
    public static final String PARAM_RECURRENCE_END;
    public static final String PARAM_TAG;
    public static final String PARAM_ENTRY;
    public static final String PARAM_ICON;
    public static final String PARAM_TOKEN;
    public static final String PARAM_REPEAT;
    public static final String PARAM_THEME;
    public static final String PARAM_FLAG;
    public static final String PARAM_CATEGORY;
    public static final String PARAM_ORGANIZER;
    public static final String PARAM_NOTES_TEXT;
    public static final String PARAM_UNTIL;
    public static final String PARAM_SUMMARY;
    public static final String PARAM_ERROR_LEFT;
    public static final String PARAM_HOUR;
    public static final String PARAM_TITLE;
    public static final String PARAM_TYPE;
    public static final String PARAM_ACTION;
    public static final String PARAM_TARGET;
    public static final String PARAM_SOURCE;
    public static final String PARAM_INTERVAL;
    public static final String PARAM_WEEKDAYS;
    public static final String PARAM_COMPLETED;
    public static final String PARAM_DUE_DATE;
    public static final String PARAM_AVAILABILITY;
    public static final String PARAM_LABEL;
    /**
     * Built once in the static block from sessionKeys[9], sessionKeys[8], several PARAM_ constants
     * and four further decoded strings.
     */
    public static final String[] paramNames;
    /**
     * Assigned from CalendarService.instance in initialize. Every handler routine that reads or
     * writes events goes through it, so it must be set before the first request.
     */
    private static CalendarService calendarService;
    /**
     * Seven slots indexed by DateUtil.toDayIndex. saveEvent passes this one array to
     * setRecurrencyDaysOfWeek when the recurrence type is 100.
     */
    private static final boolean[] weekdayFlags;
    /**
     * Ten names used by the static helpers. [1] is the time zone attribute, [4] the format cache,
     * [5] the calendar folder, [3] and [0] the week preferences, and [2] the suffix added to short
     * dates. [6] to [9] are the names and value used in buildLink.
     */
    private static String[] sessionKeys;

    static {
        // Each constant below is produced at class load by the same pair of calls, and the ten
        // entries of keys become sessionKeys.
        String[] keys = new String[10];
        ATTR_EVENT_TYPE = decryptString(decodeString(""));
        PARAM_WEEKDAYS = decryptString(decodeString(""));
        ATTR_DISPLAY_MODE = decryptString(decodeString(""));
        PARAM_PRIORITY = decryptString(decodeString(""));
        ATTR_SORT_ORDER = decryptString(decodeString(""));
        PARAM_PRIVATE = decryptString(decodeString(""));
        PARAM_MODE = decryptString(decodeString(""));
        PARAM_SOURCE = decryptString(decodeString(""));
        PARAM_EVENT_ID = decryptString(decodeString(""));
        PARAM_ZONE = decryptString(decodeString(""));
        PARAM_TYPE = decryptString(decodeString(""));
        PARAM_USER_LOCALE = decryptString(decodeString(""));
        PARAM_AVAILABILITY = decryptString(decodeString(""));
        PARAM_URL = decryptString(decodeString(""));
        PARAM_MONTH = decryptString(decodeString(""));
        ATTR_FOLDER = decryptString(decodeString(""));
        PARAM_ERROR_LEFT = decryptString(decodeString(""));
        TIME_FORMAT = decryptString(decodeString(""));
        PARAM_RECURRENCE_END = decryptString(decodeString(""));
        PARAM_STATUS = decryptString(decodeString(""));
        PARAM_RECURRENCE = decryptString(decodeString(""));
        PARAM_EXTRA = decryptString(decodeString(""));
        PARAM_FILTER = decryptString(decodeString(""));
        PARAM_COMPLETED = decryptString(decodeString(""));
        PARAM_SEARCH_TEXT = decryptString(decodeString(""));
        DATE_TIME_FORMAT = decryptString(decodeString(""));
        PARAM_UNTIL = decryptString(decodeString(""));
        PARAM_COUNT = decryptString(decodeString(""));
        PARAM_ITEM = decryptString(decodeString(""));
        PARAM_OFFSET = decryptString(decodeString(""));
        PARAM_EVENT = decryptString(decodeString(""));
        PARAM_COLOR = decryptString(decodeString(""));
        PARAM_CATEGORY = decryptString(decodeString(""));
        PARAM_INTERVAL = decryptString(decodeString(""));
        PARAM_SUMMARY = decryptString(decodeString(""));
        PARAM_MINUTE = decryptString(decodeString(""));
        PARAM_KIND = decryptString(decodeString(""));
        PARAM_TARGET = decryptString(decodeString(""));
        PARAM_YEAR = decryptString(decodeString(""));
        PARAM_VIEW = decryptString(decodeString(""));
        PARAM_ORDER = decryptString(decodeString(""));
        PARAM_SECOND = decryptString(decodeString(""));
        PARAM_DESCRIPTION = decryptString(decodeString(""));
        PARAM_CALENDAR_SELECT = decryptString(decodeString(""));
        PARAM_LANG = decryptString(decodeString(""));
        PARAM_CALENDAR_ID = decryptString(decodeString(""));
        PARAM_CALENDAR_VIEW = decryptString(decodeString(""));
        PARAM_LABEL = decryptString(decodeString(""));
        PARAM_LIMIT = decryptString(decodeString(""));
        PARAM_QUERY = decryptString(decodeString(""));
        PARAM_START_DATE = decryptString(decodeString(""));
        PARAM_OWNER = decryptString(decodeString(""));
        PARAM_WEEK = decryptString(decodeString(""));
        PARAM_SEARCH_DATE = decryptString(decodeString(""));
        PARAM_LOCATION_TEXT = decryptString(decodeString(""));
        PARAM_ACTION = decryptString(decodeString(""));
        PARAM_SUBJECT = decryptString(decodeString(""));
        PARAM_HOUR = decryptString(decodeString(""));
        PARAM_NOTIFY = decryptString(decodeString(""));
        PARAM_FLAG = decryptString(decodeString(""));
        PARAM_ATTACHMENT = decryptString(decodeString(""));
        PARAM_NAME = decryptString(decodeString(""));
        DATE_FORMAT = decryptString(decodeString(""));
        PARAM_LOCATION = decryptString(decodeString(""));
        PARAM_FOLDER = decryptString(decodeString(""));
        PARAM_SELECTED = decryptString(decodeString(""));
        PARAM_TIMESTAMP = decryptString(decodeString(""));
        PARAM_ORGANIZER = decryptString(decodeString(""));
        PARAM_DAY = decryptString(decodeString(""));
        PARAM_END_DATE = decryptString(decodeString(""));
        PARAM_NOTES = decryptString(decodeString(""));
        PARAM_ALL_DAY = decryptString(decodeString(""));
        PARAM_ENTRY = decryptString(decodeString(""));
        PARAM_PAGE = decryptString(decodeString(""));
        PARAM_ICON = decryptString(decodeString(""));
        PARAM_SIZE = decryptString(decodeString(""));
        PARAM_RESULT = decryptString(decodeString(""));
        PARAM_REPEAT = decryptString(decodeString(""));
        PARAM_TAG = decryptString(decodeString(""));
        PARAM_ATTENDEES = decryptString(decodeString(""));
        PARAM_REMINDER = decryptString(decodeString(""));
        PARAM_TOKEN = decryptString(decodeString(""));
        ATTR_TASK_FILTER = decryptString(decodeString(""));
        PARAM_THEME = decryptString(decodeString(""));
        PARAM_NOTES_TEXT = decryptString(decodeString(""));
        PARAM_TITLE = decryptString(decodeString(""));
        PARAM_PERCENT = decryptString(decodeString(""));
        PARAM_HREF = decryptString(decodeString(""));
        PARAM_SORT = decryptString(decodeString(""));
        PARAM_SEARCH_FLAG = decryptString(decodeString(""));
        PARAM_DUE_DATE = decryptString(decodeString(""));
        keys[0] = decryptString(decodeString(""));
        keys[1] = decryptString(decodeString(""));
        keys[2] = decryptString(decodeString(""));
        keys[3] = decryptString(decodeString(""));
        keys[4] = decryptString(decodeString(""));
        keys[5] = decryptString(decodeString(""));
        keys[6] = decryptString(decodeString(""));
        keys[7] = decryptString(decodeString(""));
        keys[8] = decryptString(decodeString(""));
        keys[9] = decryptString(decodeString(""));
        sessionKeys = keys;
        // Reads sessionKeys[9] and sessionKeys[8], so it must come after the assignment on the
        // line above.
        paramNames = new String[]{sessionKeys[9], PARAM_CALENDAR_VIEW, PARAM_PERCENT, sessionKeys[8], PARAM_SEARCH_FLAG,
                PARAM_ITEM, PARAM_SEARCH_DATE, PARAM_USER_LOCALE, PARAM_EVENT_ID, decryptString(decodeString("")),
                decryptString(decodeString("")), decryptString(decodeString("")), decryptString(decodeString("")),
                PARAM_SUBJECT, PARAM_EVENT,
                PARAM_PRIVATE};
        // Monday to Friday
        weekdayFlags = new boolean[7];
        // Each index returned by DateUtil.toDayIndex must fall within the seven slots. An index
        // outside them throws during class loading, and the class then cannot be used at all.
        weekdayFlags[DateUtil.toDayIndex(Calendar.MONDAY)] = true;
        weekdayFlags[DateUtil.toDayIndex(Calendar.TUESDAY)] = true;
        weekdayFlags[DateUtil.toDayIndex(Calendar.WEDNESDAY)] = true;
        weekdayFlags[DateUtil.toDayIndex(Calendar.THURSDAY)] = true;
        weekdayFlags[DateUtil.toDayIndex(Calendar.FRIDAY)] = true;
    }

    @Override
    public void initialize(ServletConfig config) throws ServletException {
        super.initialize(config);
        servletName = config.getServletName();
        Calendar instance = Calendar.getInstance();
        // set() leaves the MILLISECOND field at the current time's value, so the base time can
        // differ by up to 999 ms between runs.
        instance.set(1980, 1, 1, 12, 0, 0);
        baseTimeMillis = instance.getTimeInMillis();
        // Handler routines read this static field directly, so a request handled before initialize
        // has run has no service to call.
        calendarService = CalendarService.instance;
    }

    @Override
    protected BaseServlet.Handler createHandler() {
        // Each call builds a new handler, so the selection fields of one handler never reach
        // another.
        return new CalendarHandler();
    }

    /**
     * Reads the calendar folder from the session attribute sessionKeys[5] and returns its
     * children's ids in enumeration order. The array is sized by numChildren(), so the folder
     * attribute must already be present.
     */
    public static long[] getCalendarIds(HttpSession session) throws Exception {
        int flag = BaseServlet.flowFlag;
        CalendarFolderDatum folder = (CalendarFolderDatum) session.getAttribute(sessionKeys[5]);
        long[] ids = new long[folder.numChildren()];
        int i = 0;
        Enumeration enumeration = folder.children();
        while (enumeration.hasMoreElements()) {
            ids[i] = ((CalendarDatum) enumeration.nextElement()).getId();
            i++;
            if (flag != 0) {
                break;
            }
        }
        return ids;
    }

    /**
     * Splits s with a StringTokenizer and parses each token with Long.parseLong. A non-numeric
     * token throws NumberFormatException, and a null s throws before any parsing starts.
     */
    public static long[] parseIds(String s) throws Exception {
        int flag = BaseServlet.flowFlag;
        StringTokenizer tokenizer = new StringTokenizer(s, "");
        long[] ids = new long[tokenizer.countTokens()];
        int i = 0;
        while (tokenizer.hasMoreTokens()) {
            ids[i++] = Long.parseLong(tokenizer.nextToken());
            if (flag != 0) {
                break;
            }
        }
        return ids;
    }

    /**
     * Joins the ids with a separator written before every element after the first. A null array
     * returns null and an empty array returns an empty string.
     */
    public static String joinIds(long[] ids) throws Exception {
        int flag = BaseServlet.flowFlag;
        if (ids == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        int i = 0;
        while (i < ids.length) {
            if (i > 0) {
                buffer.append("");
            }
            buffer.append(ids[i]);
            i++;
            if (flag != 0) {
                break;
            }
        }
        return buffer.toString();
    }

    /**
     * Works like the long[] version but takes each element's getId(). A null element inside the
     * array throws NullPointerException.
     */
    public static String joinIds(Datum[] datums) {
        int flag = BaseServlet.flowFlag;
        if (datums == null) {
            return null;
        }
        StringBuffer buffer = new StringBuffer();
        int i = 0;
        while (i < datums.length) {
            if (i > 0) {
                buffer.append("");
            }
            buffer.append(datums[i].getId());
            i++;
            if (flag != 0) {
                break;
            }
        }
        return buffer.toString();
    }

    /**
     * Returns whatever the session stores under sessionKeys[1]. getFormat and getCalendar both
     * take their zone from this attribute.
     */
    public static TimeZone getTimeZone(HttpSession session) {
        return (TimeZone) session.getAttribute(sessionKeys[1]);
    }

    /**
     * formatDate, formatTime and formatDateTime share the per-session format instances that
     * getFormat caches.
     */
    public static String formatDate(HttpSession session, Date date) {
        return getDateFormat(session).format(date);
    }

    public static String formatTime(HttpSession session, Date date) {
        return getTimeFormat(session).format(date);
    }

    public static String formatDateTime(HttpSession session, Date date) {
        return getDateTimeFormat(session).format(date);
    }

    public static DateFormat getDateTimeFormat(HttpSession session) {
        return getFormat(session, DATE_TIME_FORMAT);
    }

    public static DateFormat getDateFormat(HttpSession session) {
        return getFormat(session, DATE_FORMAT);
    }

    public static DateFormat getTimeFormat(HttpSession session) {
        return getFormat(session, TIME_FORMAT);
    }

    // Formats are cached per pattern in the session and use the user's locale and time zone.
    public static DateFormat getFormat(HttpSession session, String pattern) {
        // The Hashtable under sessionKeys[4] must already exist in the session. A format is built
        // on the first use of each pattern and reused afterwards, so its time zone is fixed when
        // it is created. A later change to the session's time zone attribute does not reach
        // patterns that are already cached.
        Hashtable formats = (Hashtable) session.getAttribute(sessionKeys[4]);
        DateFormat format = (DateFormat) formats.get(pattern);
        if (format == null) {
            format = new SimpleDateFormat(pattern, getLocale(session));
            format.setTimeZone((TimeZone) session.getAttribute(sessionKeys[1]));
            formats.put(pattern, format);
        }
        return format;
    }

    // A value of at most 10 characters is taken as a date only and gets a time appended.
    public static long parseDateTime(HttpSession session, String s) {
        // A null value or a value that cannot be parsed returns 0. Callers such as
        // getRequestedDate take 0 to mean that no date was given.
        if (s == null) {
            return 0L;
        }
        if (s.length() <= 10) {
            // Short values are treated as dates alone. The fixed suffix sessionKeys[2] supplies
            // the time part, so the value can be parsed with the full date-time pattern.
            s = s.concat(sessionKeys[2]);
        }
        try {
            return getDateTimeFormat(session).parse(s).getTime();
        } catch (ParseException e1) {
            return 0L;
        }
    }

    /**
     * The week-start preference is read as an integer, defaults to 0, and is mapped through
     * DateUtil.toCalendarDay. The result goes into Calendar.setFirstDayOfWeek, and showWeek and
     * showMonth also use it to move to the start of a week.
     */
    private static int getFirstDayOfWeek(HttpSession session) throws Exception {
        int day = 0;
        try {
            day = Integer.parseInt(getPreference(session, sessionKeys[3]));
        } catch (Exception e1) {
            // a missing or invalid preference keeps the default
        }
        return DateUtil.toCalendarDay(day);
    }

    /**
     * The value from this method sets how many days the first week of a year needs. It defaults to
     * 3 when the preference under sessionKeys[0] is missing or not a number.
     */
    private static int getMinimalDaysInFirstWeek(HttpSession session) throws Exception {
        int days = 3;
        try {
            days = Integer.parseInt(getPreference(session, sessionKeys[0]));
        } catch (Exception e1) {
            // a missing or invalid preference keeps the default
        }
        return days;
    }

    public static Calendar getCalendar(HttpSession session) throws Exception {
        // Each call returns a new Calendar in the session's time zone with the user's week rules,
        // so callers can change it freely.
        Calendar instance = Calendar.getInstance(getTimeZone(session));
        instance.setFirstDayOfWeek(getFirstDayOfWeek(session));
        instance.setMinimalDaysInFirstWeek(getMinimalDaysInFirstWeek(session));
        return instance;
    }

    private static Calendar newCalendar(HttpSession session) throws Exception {
        return getCalendar(session);
    }

    /**
     * Takes the current moment in the session's zone and zeroes hour, minute, second and
     * millisecond. For example, 14:30 local time becomes 00:00 of the same local day.
     */
    public static long getTodayStart(HttpSession session) throws Exception {
        Calendar calendar = newCalendar(session);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime().getTime();
    }

    /**
     * Works like getTodayStart but for the given instant. The day is judged in the session's zone,
     * so the same instant can fall on different days for users in different zones.
     */
    public static long getDayStart(HttpSession session, long time) throws Exception {
        Date date = new Date(time);
        Calendar calendar = newCalendar(session);
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime().getTime();
    }

    // Dates up to one day after baseTimeMillis count as unset and fall back to today.
    private static long validDateOrToday(HttpSession session, long time) throws Exception {
        // The threshold is baseTimeMillis + 86,400,000 ms, which is one day. Zero, negative values
        // and any time at or before the threshold all return the start of today.
        if (time > baseTimeMillis + 86400000L) {
            return time;
        }
        return getTodayStart(session);
    }

    /**
     * The query has path servletName and three parameters, where first and second are written as
     * decimal strings. The whole query is passed through server.encrypt and then URL-encoded, so
     * the caller receives one opaque token.
     */
    public static String buildLink(long first, long second) throws Exception {
        QueryBuilder builder = new QueryBuilder();
        builder.setPath(servletName);
        builder.addParameter(sessionKeys[7], sessionKeys[6]);
        builder.addParameter(sessionKeys[9], Long.toString(first));
        builder.addParameter(sessionKeys[8], Long.toString(second));
        String query = builder.build();
        return StringUtils.urlEncode(server.encrypt(query));
    }

    private static char[] decodeString(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x4b;
        }
        return chars;
    }

    /**
     * XORs each character in place with one of five fixed keys, chosen by the index mod 5, and
     * returns the interned string. Equal results therefore share one instance, and the array
     * passed in is changed.
     */
    private static String decryptString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 107;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 81;
                    break;
                default:
                    key = 75;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Holds the state of one handled request. handle() fills calendarIds, calendars and
     * calendarIndex before any event routine runs, and the routines read those fields instead of
     * the request.
     */
    class CalendarHandler extends BaseServlet.Handler {
        private UserKey userKey;
        /**
         * The date last touched by a save or delete. getRequestedDate falls back to it when the
         * request names no date, and 0 means unset.
         */
        private long currentDate = 0L;
        /**
         * Runs in parallel with calendars. After the sort in handle, calendarIds[i] equals
         * calendars[i].getId() for every i.
         */
        private long[] calendarIds;
        /**
         * Taken from a request parameter after the sort and never range-checked. Routines that
         * index calendarIds[calendarIndex] throw ArrayIndexOutOfBoundsException for an index
         * outside the selection.
         */
        private int calendarIndex;
        private CalendarDatum[] calendars;
        /**
         * Set by loadTasks and read by showTasks right after it.
         */
        private TaskListing taskListing;
        /**
         * Set by startSearch or restored from a stored result in showSearch. showSearch then reads
         * its items.
         */
        private CalendarSearch searchListing;
        /**
         * Strings looked up by position throughout the handler, as request parameter names,
         * attribute names, message keys, cookie names and forward targets. Positions are fixed, so
         * inserting or removing one entry shifts every later index and breaks every lookup after
         * it.
         */
        private static String[] keys = {decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey("")), decryptKey(decodeKey("")),
                decryptKey(decodeKey(""))};

        CalendarHandler() {
            super();
        }

        @Override
        protected void handle(String action) throws Exception {
            int flag = BaseServlet.flowFlag;
            request.setAttribute(keys[77], keys[67]);
            getAccount().enterModule(keys[74]);
            userKey = getUserKey();
            // These routines run before the selection below is built, so they must not read
            // calendarIds. openLinkedEvent sets its own selection.
            if (action.equals(keys[71])) {
                showCalendars();
                if (flag == 0) {
                    return;
                }
            }
            if (action.equals(keys[80])) {
                deleteCalendars();
                if (flag == 0) {
                    return;
                }
            }
            if (action.equals(keys[92])) {
                openLinkedEvent();
                if (flag == 0) {
                    return;
                }
            }
            if (action.equals(keys[94])) {
                sendInvitationReply();
                if (flag == 0) {
                    return;
                }
            }
            if (action.equals(keys[89])) {
                showCalendar();
                if (flag == 0) {
                    return;
                }
            }
            try {
                // Any exception here, including one thrown by loadCalendars, discards the
                // selection so the fallbacks below apply. An empty result also leaves calendarIds
                // null.
                long[] ids = getSelectedIds(true);
                if (ids.length > 0) {
                    calendarIds = ids;
                    calendars = loadCalendars(calendarIds);
                }
            } catch (Exception e1) {
                calendarIds = null;
            }
            if (calendarIds == null) {
                // Falls back to a resource calendar given by id. The attribute keys[75] marks that
                // the page is showing such a calendar.
                long resourceId = getLongParameter(keys[79], false);
                if (resourceId != 0L) {
                    CalendarDatum resourceCalendar = calendarService.getResourceCalendar(userKey, resourceId);
                    calendarIds = new long[]{resourceCalendar.getId()};
                    calendars = new CalendarDatum[]{resourceCalendar};
                    request.setAttribute(keys[75], Boolean.TRUE);
                }
            }
            // The id list parameter is ignored for the search action keys[36] and the attachment
            // import action keys[88].
            if (calendarIds == null && !action.equals(keys[36]) && !action.equals(keys[88])) {
                String idList = getParameter(keys[1], false);
                if (idList != null) {
                    calendarIds = CalendarServlet.parseIds(idList);
                    calendars = loadCalendars(calendarIds);
                }
            }
            // The last fallback selects every calendar in folder 1. The arrays are sized by
            // numChildren() and filled in enumeration order.
            if (calendarIds == null) {
                CalendarFolderDatum folder = (CalendarFolderDatum) getFolder(1);
                int numChildren = folder.numChildren();
                calendars = new CalendarDatum[numChildren];
                calendarIds = new long[numChildren];
                int i = 0;
                Enumeration enumeration = folder.children();
                do {
                    if (!enumeration.hasMoreElements()) {
                        break;
                    }
                    calendars[i] = (CalendarDatum) enumeration.nextElement();
                    calendarIds[i] = calendars[i].getId();
                    i++;
                } while (flag == 0);
            }
            // Sorts the calendars and then rewrites calendarIds from the sorted array, which keeps
            // the two arrays parallel. Without the rewrite, one calendarIndex would name different
            // calendars in the two arrays.
            ArraySorter.sort(calendars, new CalendarComparator());
            int i = 0;
            while (i < calendarIds.length) {
                calendarIds[i] = calendars[i].getId();
                i++;
                if (flag != 0) {
                    break;
                }
            }
            // Read after the sort, so the index refers to the sorted order that the page was
            // shown.
            calendarIndex = getIntParameter(keys[83], false);
            request.setAttribute(keys[30], calendars);
            request.setAttribute(keys[87], new Integer(calendarIndex));
            // Each matching branch runs its routine and returns, so a second match is never tried.
            if (action.equals(keys[65])) {
                showView();
                if (flag == 0) {
                    return;
                }
            }
            if (action.equals(keys[82])) {
                editEvent(false);
                if (flag == 0) {
                    return;
                }
            }
            if (action.equals(keys[85])) {
                editEvent(true);
                if (flag == 0) {
                    return;
                }
            }
            if (action.equals(keys[68])) {
                openEvent();
                if (flag == 0) {
                    return;
                }
            }
            if (action.equals(keys[86])) {
                showEventDetails();
                if (flag == 0) {
                    return;
                }
            }
            if (action.equals(keys[66])) {
                saveEvent(false);
                if (flag == 0) {
                    return;
                }
            }
            if (action.equals(keys[64])) {
                saveEvent(true);
                if (flag == 0) {
                    return;
                }
            }
            if (action.equals(keys[84])) {
                deleteEvent(false);
                if (flag == 0) {
                    return;
                }
            }
            if (action.equals(keys[69])) {
                deleteEvent(true);
                if (flag == 0) {
                    return;
                }
            }
            if (action.equals(keys[76])) {
                showEvent();
                if (flag == 0) {
                    return;
                }
            }
            if (action.equals(keys[78])) {
                showTasks();
                if (flag == 0) {
                    return;
                }
            }
            if (action.equals(keys[81])) {
                markTaskDone();
                if (flag == 0) {
                    return;
                }
            }
            if (action.equals(keys[63])) {
                markTaskNotDone();
                if (flag == 0) {
                    return;
                }
            }
            if (action.equals(keys[73])) {
                markTasksDone();
                if (flag == 0) {
                    return;
                }
            }
            if (action.equals(keys[91])) {
                markTasksNotDone();
                if (flag == 0) {
                    return;
                }
            }
            if (action.equals(keys[93])) {
                deleteEvents(true);
                if (flag == 0) {
                    return;
                }
            }
            if (action.equals(keys[90])) {
                deleteEvents(false);
                if (flag == 0) {
                    return;
                }
            }
            if (action.equals(keys[36])) {
                showSearch();
                if (flag == 0) {
                    return;
                }
            }
            if (action.equals(keys[70])) {
                emptyCalendar();
                if (flag == 0) {
                    return;
                }
            }
            if (action.equals(keys[72])) {
                importCalendar();
                if (flag == 0) {
                    return;
                }
            }
            if (action.equals(keys[62])) {
                exportCalendar();
                if (flag == 0) {
                    return;
                }
            }
            if (action.equals(keys[88])) {
                importEventAttachment();
                if (flag == 0) {
                    return;
                }
            }
            // Reached only when no branch above matched the action.
            throw new LocalizedException(1, action);
        }

        /**
         * Lists every child of folder 1, sorted by BaseServlet.nameComparator. The folder itself
         * and the array go into two attributes for the list page.
         */
        private void showCalendars() throws Exception {
            int flag = BaseServlet.flowFlag;
            Datum folder = getFolder(1);
            Datum[] datums = new Datum[folder.numChildren()];
            int i = 0;
            Enumeration enumeration = folder.children();
            while (enumeration.hasMoreElements()) {
                datums[i++] = (Datum) enumeration.nextElement();
                if (flag != 0) {
                    break;
                }
            }
            ArraySorter.sort(datums, BaseServlet.nameComparator);
            request.setAttribute(keys[38], folder);
            request.setAttribute(keys[33], datums);
            forward(keys[120]);
        }

        private void showTasks() throws Exception {
            // checkCalendars throws before any loading when the selection published by handle is
            // empty.
            checkCalendars();
            loadTasks(calendarIds);
            Datum[] datums = taskListing.getItems();
            applyAllPermissions(datums);
            // Both range attributes get the start of the requested day. getRequestedDay is
            // evaluated twice, and both calls read the same request and currentDate.
            request.setAttribute(keys[52], new Long(getRequestedDay()));
            request.setAttribute(keys[51], new Long(getRequestedDay()));
            request.setAttribute(keys[33], datums);
            request.setAttribute(keys[54], keys[156]);
            request.setAttribute(keys[34], keys[78]);
            forward(keys[155]);
        }

        private void showEvent() throws Exception {
            // Loads the event from the calendar at calendarIndex, so an event id from another
            // calendar is looked up in the wrong place.
            long eventId = getLongParameter(keys[42]);
            displayEvent(calendarService.getEventJSP(userKey, calendarIds[calendarIndex], eventId));
        }

        private void displayEvent(CalendarEventDatumJSP jsp) throws Exception {
            int flag = BaseServlet.flowFlag;
            // applyPermissions must run first, because it sets canDelete, which chooses the page
            // below, and sets the parent calendar that the privacy check reads.
            applyPermissions(jsp);
            if (jsp.isPrivate() && ((CalendarDatum) jsp.getAParent()).isLinked()) {
                // A private event in a linked calendar is refused. The exception text joins the
                // user's login and the calendar's name.
                throw new FreedomSecurityException(keys[116], keys[113] + getAccount().getLogin() + keys[115] + jsp.getAParent().getName());
            }
            request.setAttribute(keys[60], jsp);
            // For tasks (etype 2), canDelete chooses between the edit form and the read-only page.
            // Before the edit form, the start date is cleared, and the end date too when the task
            // has no due date, so those fields show empty.
            if (jsp.etype == 2) {
                if (jsp.canDelete) {
                    jsp.start_date = 0L;
                    if (!jsp.has_due_date) {
                        jsp.end_date = 0L;
                    }
                    forward(keys[117]);
                    if (flag == 0) {
                        return;
                    }
                }
                forward(keys[112]);
                if (flag == 0) {
                    return;
                }
            }
            // Other events use the same rule: canDelete chooses the edit form, not canWrite.
            if (jsp.canDelete) {
                forward(keys[114]);
                if (flag == 0) {
                    return;
                }
            }
            forward(keys[111]);
        }

        private void showView() throws Exception {
            int flag = BaseServlet.flowFlag;
            // Before choosing a layout, checkCalendars throws unless handle published at least one
            // calendar.
            checkCalendars();
            getParameter(keys[11], false);
            String view = getParameter(keys[26], false);
            // A missing view parameter shows the day view. Values keys[27], keys[29] and keys[28]
            // pick day, week and month, and any other value also shows the day.
            if (view == null) {
                showDay();
                if (flag == 0) {
                    return;
                }
            }
            if (view.equals(keys[27])) {
                showDay();
                if (flag == 0) {
                    return;
                }
            }
            if (view.equals(keys[29])) {
                showWeek();
                if (flag == 0) {
                    return;
                }
            }
            if (view.equals(keys[28])) {
                showMonth();
                if (flag == 0) {
                    return;
                }
            }
            showDay();
        }

        private void checkCalendars() throws Exception {
            // Reads the array that handle or openLinkedEvent stored under keys[30], not the
            // handler's own field.
            CalendarDatum[] attribute = (CalendarDatum[]) request.getAttribute(keys[30]);
            if (attribute == null || attribute.length == 0) {
                throw new FreedomException(keys[31]);
            }
        }

        private void showDay() throws Exception {
            // An empty selection is rejected before any date arithmetic.
            if (calendarIds.length == 0) {
                throw new FreedomException(keys[55]);
            }
            // The range runs from the start of the requested day to the same local time one day
            // later. Calendar.add handles the move, so a day with a daylight-saving change can be
            // 23 or 25 hours long.
            long dayStart = getRequestedDay();
            Calendar calendar = CalendarServlet.newCalendar(getSession());
            calendar.setTime(new Date(dayStart));
            // Compared against a GregorianCalendar in the JVM default zone, while calendar uses
            // the session's zone.
            boolean today = DateUtil.isSameDay(calendar, new GregorianCalendar());
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            long dayEnd = calendar.getTime().getTime();
            CalendarEventDatumJSP[] events = calendarService.getEventsJSP(userKey, calendarIds, dayStart, dayEnd);
            applyAllPermissions(events);
            request.setAttribute(keys[52], new Long(dayStart));
            request.setAttribute(keys[51], new Long(dayEnd));
            request.setAttribute(keys[56], events);
            // The attribute keys[54] is written with keys[58] first and then overwritten: keys[53]
            // for today, keys[57] for any other day.
            request.setAttribute(keys[54], keys[58]);
            if (today) {
                request.setAttribute(keys[54], keys[53]);
                if (BaseServlet.flowFlag != 0) {
                    request.setAttribute(keys[54], keys[57]);
                }
            } else {
                request.setAttribute(keys[54], keys[57]);
            }
            forward(keys[50]);
        }

        private void showWeek() throws Exception {
            if (calendarIds.length == 0) {
                throw new FreedomException(keys[55]);
            }
            // Moves to the configured first day within the requested day's week, then adds one
            // week and truncates to get an exclusive end. With weeks starting Monday and a
            // Wednesday requested, the range runs from Monday 00:00 to the next Monday 00:00.
            long requested = getRequestedDay();
            Calendar calendar = CalendarServlet.newCalendar(getSession());
            calendar.setTime(new Date(requested));
            calendar.set(Calendar.DAY_OF_WEEK, CalendarServlet.getFirstDayOfWeek(getSession()));
            Date weekStart = calendar.getTime();
            // Logs the hour of the week start at level 2. A nonzero value shows that the start did
            // not land on midnight.
            Log.log(2, keys[166] + calendar.get(Calendar.HOUR_OF_DAY));
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
            DateUtil.truncateToDay(calendar);
            Date weekEnd = calendar.getTime();
            long start = weekStart.getTime();
            long end = weekEnd.getTime();
            CalendarEventDatumJSP[] events = calendarService.getEventsJSP(userKey, calendarIds, start, end);
            applyAllPermissions(events);
            request.setAttribute(keys[52], new Long(start));
            request.setAttribute(keys[51], new Long(end));
            request.setAttribute(keys[56], events);
            request.setAttribute(keys[54], keys[58]);
            forward(keys[165]);
        }

        private void showMonth() throws Exception {
            if (calendarIds.length == 0) {
                throw new FreedomException(keys[55]);
            }
            // Extends the month to whole weeks. If the 1st is a Wednesday and weeks start Monday,
            // the range starts two days before the 1st. It ends at the first-day-of-week that
            // follows the week holding the month's last day.
            long requested = getRequestedDay();
            Date date = new Date(requested);
            Calendar calendar = CalendarServlet.newCalendar(getSession());
            calendar.setTime(date);
            int firstDay = CalendarServlet.getFirstDayOfWeek(getSession());
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            // setting the time again forces the fields to be recomputed
            calendar.setTime(calendar.getTime());
            // The true start of the month is kept separately under keys[154], so the page can tell
            // which cells belong to other months.
            long monthStart = calendar.getTimeInMillis();
            calendar.set(Calendar.DAY_OF_WEEK, firstDay);
            Date rangeStart = calendar.getTime();
            // Starting again from the requested date, adding a month, going to day 1 and stepping
            // back one day gives the last day of the requested month. From any day in January this
            // yields 31 January.
            calendar.setTime(date);
            calendar.add(Calendar.MONTH, 1);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            calendar.setTime(calendar.getTime());
            calendar.set(Calendar.DAY_OF_WEEK, firstDay);
            // One week past the start of the last week gives an exclusive end that still covers
            // the month's final day.
            calendar.add(Calendar.WEEK_OF_YEAR, 1);
            Date rangeEnd = calendar.getTime();
            long start = rangeStart.getTime();
            long end = rangeEnd.getTime();
            CalendarEventDatumJSP[] events = calendarService.getEventsJSP(userKey, calendarIds, start, end);
            applyAllPermissions(events);
            request.setAttribute(keys[52], new Long(start));
            request.setAttribute(keys[51], new Long(end));
            request.setAttribute(keys[56], events);
            request.setAttribute(keys[154], new Long(monthStart));
            request.setAttribute(keys[54], keys[152]);
            forward(keys[153]);
        }

        /**
         * The form fields are copied into a new or loaded CalendarEventDatum, and only then does
         * CalendarService.saveEvent store it. currentDate is set to the event's start, so the view
         * shown afterwards opens on that day.
         */
        private void saveEvent(boolean task) throws Exception {
            int flag = BaseServlet.flowFlag;
            // The short forms, actions keys[126] and keys[140], update only title, description,
            // location, dates and the done state. Reminder, recurrence, label, priority, privacy
            // and attendees keep their stored values.
            boolean fullForm = !getAction().equals(keys[126]) && !getAction().equals(keys[140]);
            long eventId = getLongParameter(keys[42]);
            long targetCalendarId = 0L;
            CalendarEventDatum datum;
            load: {
                // A new event may name its calendar. indexOfCalendar returns 0 for an id that is
                // not selected, so the event then goes to the first calendar.
                if (eventId == 0L) {
                    datum = new CalendarEventDatum(getParameter(keys[22]));
                    long calendarId = getLongParameter(keys[144], false);
                    if (calendarId != 0L) {
                        calendarIndex = indexOfCalendar(calendarId);
                    }
                    if (flag == 0) {
                        break load;
                    }
                }
                // An existing event is loaded from the current calendar. A different positive
                // calendar id becomes targetCalendarId, which is passed to saveEvent so the event
                // moves to that calendar.
                datum = calendarService.getEvent(userKey, calendarIds[calendarIndex], eventId);
                long calendarId = getLongParameter(keys[144], false);
                if (calendarId > 0L && calendarIds[calendarIndex] != calendarId) {
                    targetCalendarId = calendarId;
                }
            }
            datum.description = getParameter(keys[21], false);
            datum.location = getParameter(keys[9], false);
            datum.setName(getParameter(keys[22]));
            datum.title = getParameter(keys[22]);
            fields: {
                if (!task) {
                    // The end is read before isAllDay, and the start is then read with the all-day
                    // flag.
                    datum.end_date = getDateParameter(keys[8]);
                    boolean allDay = isAllDay();
                    datum.start_date = getDateParameter(keys[10], allDay);
                    type: {
                        // All-day events get etype 1, timed events 0. A timed event whose start
                        // equals its end gets one second added, so 10:00 to 10:00 is saved as
                        // 10:00 to 10:00:01.
                        if (allDay) {
                            datum.etype = 1;
                            if (flag == 0) {
                                break type;
                            }
                        }
                        datum.etype = 0;
                        if (datum.start_date == datum.end_date) {
                            datum.end_date += 1000L;
                        }
                    }
                    if (fullForm) {
                        datum.setReminderDelta(getLongParameter(keys[134], 0L));
                        datum.setAvailability(getIntParameter(keys[125]));
                        datum.setRecurrencyType(getIntParameter(keys[145], false));
                        if (datum.getRecurrencyType() != 0) {
                            // Weekly-style types 2, 5 and 6 read seven checkboxes named keys[129]
                            // followed by 0 to 6.
                            if (datum.getRecurrencyType() == 2 || datum.getRecurrencyType() == 5
                                    || datum.getRecurrencyType() == 6) {
                                boolean[] days = new boolean[7];
                                int day = 0;
                                while (day < 7) {
                                    days[day] = getBooleanParameter(keys[129] + day);
                                    day++;
                                    if (flag != 0) {
                                        break;
                                    }
                                }
                                datum.setRecurrencyDaysOfWeek(days);
                            }
                            // Type 100 is not stored as such. It becomes weekly type 2 with
                            // interval 1 on the shared Monday to Friday flags, and no interval is
                            // read from the form.
                            if (datum.getRecurrencyType() == 100) {
                                // stored as a weekly recurrence on the weekdays
                                datum.setRecurrencyType(2);
                                datum.setRecurrencyInterval(1);
                                datum.setRecurrencyDaysOfWeek(CalendarServlet.weekdayFlags);
                                if (flag != 0) {
                                    datum.setRecurrencyInterval(getIntParameter(keys[141]));
                                }
                            } else {
                                datum.setRecurrencyInterval(getIntParameter(keys[141]));
                            }
                            // Types 5, 7, 8 and 9 also read a week selector. Type 6 reads both a
                            // week selector and a month selector.
                            if (datum.getRecurrencyType() == 5 || datum.getRecurrencyType() == 7
                                    || datum.getRecurrencyType() == 8 || datum.getRecurrencyType() == 9) {
                                datum.setRecurrencyWeekSelect(getIntParameter(keys[138]));
                            }
                            if (datum.getRecurrencyType() == 6) {
                                datum.setRecurrencyWeekSelect(getIntParameter(keys[138]));
                                datum.setRecurrencyMonthSelect(getIntParameter(keys[131]));
                            }
                            untilDate: {
                                // The end mode defaults to 0. Mode 0 clears both the count and the
                                // end date, mode 1 reads a count, and mode 2 reads an end date as
                                // a day. Any other value leaves the stored count and end date as
                                // they were.
                                switch (getIntParameter(keys[128], 0)) {
                                    case 0:
                                        datum.setRecurrencyNumOccurrences(0);
                                        datum.setRecurrencyEndDate(0L);
                                        if (flag != 0) {
                                            break;
                                        }
                                        break fields;
                                    case 1:
                                        break;
                                    case 2:
                                        break untilDate;
                                    default:
                                        break fields;
                                }
                                datum.setRecurrencyNumOccurrences(getIntParameter(keys[132]));
                                datum.setRecurrencyEndDate(0L);
                                if (flag == 0) {
                                    break fields;
                                }
                            }
                            datum.setRecurrencyNumOccurrences(0);
                            datum.setRecurrencyEndDate(getDateParameter(keys[139], true));
                        }
                    }
                } else {
                    String dueFlag = getParameter(keys[146], false);
                    due: {
                        if (dueFlag != null) {
                            // When the due-date flag is present, it alone decides whether the task
                            // has a due date. A task without one gets baseTimeMillis as its end
                            // date.
                            datum.has_due_date = dueFlag.equals("");
                            if (!datum.has_due_date) {
                                datum.end_date = CalendarServlet.baseTimeMillis;
                                if (flag == 0) {
                                    break due;
                                }
                            }
                            datum.end_date = getDateParameter(keys[8]);
                            if (flag == 0) {
                                break due;
                            }
                        }
                        // When the flag is absent, the task has a due date exactly when the
                        // end-date parameter is present.
                        if (hasParameter(keys[8])) {
                            datum.has_due_date = true;
                            datum.end_date = getDateParameter(keys[8]);
                            if (flag != 0) {
                                datum.has_due_date = false;
                            }
                        } else {
                            datum.has_due_date = false;
                        }
                    }
                    // A task starts at its due instant and ends at 23:59:00 of that day in the
                    // session's zone. A due date of 00:00 therefore gives start 00:00 and end
                    // 23:59.
                    datum.start_date = datum.end_date;
                    Calendar calendar = CalendarServlet.newCalendar(getSession());
                    calendar.setTimeInMillis(datum.end_date);
                    calendar.set(Calendar.HOUR_OF_DAY, 23);
                    calendar.set(Calendar.MINUTE, 59);
                    calendar.set(Calendar.SECOND, 0);
                    datum.end_date = calendar.getTimeInMillis();
                    datum.etype = 2;
                    if (fullForm) {
                        // A task at 100% keeps the completion date from the form. When that
                        // parameter gives 0, the current time is used instead.
                        datum.percentCompleted = getIntParameter(keys[137], 0);
                        if (datum.percentCompleted != 100) {
                            break fields;
                        }
                        datum.completionDate = getDateParameter(keys[133]);
                        if (datum.completionDate != 0L) {
                            break fields;
                        }
                        datum.completionDate = System.currentTimeMillis();
                        if (flag == 0) {
                            break fields;
                        }
                    }
                    // On the short forms, the done parameter matching keys[122] completes the task
                    // now. Without it, a task stored at 100% is reopened: the percentage goes to 0
                    // and the completion date to 0.
                    String done = getParameter(keys[123], false);
                    if (done != null && done.equals(keys[122])) {
                        datum.percentCompleted = 100;
                        datum.completionDate = System.currentTimeMillis();
                        if (flag == 0) {
                            break fields;
                        }
                    }
                    if (datum.percentCompleted == 100) {
                        datum.percentCompleted = 0;
                        datum.completionDate = 0L;
                    }
                }
            }
            if (fullForm) {
                datum.label = getIntParameter(keys[124], false);
                // Priority defaults to 3 when the parameter is missing.
                datum.priority = getIntParameter(keys[142], 3);
                datum.setPrivate(getBooleanParameter(keys[143], false));
                String attendeeList = getParameter(keys[127], false);
                // Attendees arrive as token triples: address, delivery mode and type. A token
                // count that is not a multiple of three throws from nextToken, and a non-numeric
                // mode or type throws NumberFormatException.
                if (attendeeList != null && attendeeList.length() != 0) {
                    Map map = new HashMap<>();
                    Map attendees = datum.getAttendees();
                    StringTokenizer tokenizer = new StringTokenizer(attendeeList, "");
                    while (tokenizer.hasMoreTokens()) {
                        // keys[121] is removed from the address. An address without '@' then gets
                        // the account's domain name appended, so "bob" becomes "bob@" followed by
                        // that name.
                        String address = StringUtils.replace(tokenizer.nextToken(), keys[121], "");
                        int deliveryMode = Integer.parseInt(tokenizer.nextToken());
                        int type = Integer.parseInt(tokenizer.nextToken());
                        if (address.indexOf('@') == -1) {
                            address = address + '@' + getAccount().getDomain().getName();
                        }
                        VAttendee attendee = new VAttendee(type, 1, true, address);
                        attendee.setDeliveryMode(deliveryMode);
                        map.put(attendee.getAddress(), attendee);
                        // Addresses already on the event keep their reply status. The rebuilt map
                        // then replaces the whole list, which drops any attendee left out of the
                        // form.
                        VAttendee existing = (VAttendee) attendees.get(attendee.getAddress());
                        if (existing != null) {
                            attendee.setStatus(existing.getStatus());
                        }
                        if (flag != 0) {
                            break;
                        }
                    }
                    datum.setAttendees(map.values());
                }
                datum.setNotifyLinkers(getBooleanParameter(keys[136], false));
            }
            // The change is stored against the current calendar, with targetCalendarId 0 when no
            // move was asked for, and server.notifyChanged runs right after.
            calendarService.saveEvent(userKey, calendarIds[calendarIndex], targetCalendarId, datum);
            BaseServlet.server.notifyChanged();
            currentDate = datum.start_date;
            if (task) {
                setMessage(keys[130]);
                showTasks();
                if (flag == 0) {
                    return;
                }
            }
            setMessage(keys[135]);
            showView();
        }

        // The time comes either as one "HHmm" value or as separate hour and minute values.
        private boolean isMidnight(String timeKey, String hourKey, String minuteKey) throws Exception {
            // The single value is read as hour from characters 0 to 1 and minute from 2 to 3, so
            // it needs at least four characters. "0930" gives 9 and 30 and is not midnight, while
            // "0000" is.
            String time = getParameter(timeKey, false);
            int hour;
            int minute;
            if (time != null) {
                hour = Integer.parseInt(time.substring(0, 2));
                minute = Integer.parseInt(time.substring(2, 4));
                if (BaseServlet.flowFlag != 0) {
                    hour = getIntParameter(hourKey, false);
                    minute = getIntParameter(minuteKey, false);
                }
            } else {
                hour = getIntParameter(hourKey, false);
                minute = getIntParameter(minuteKey, false);
            }
            return hour == 0 && minute == 0;
        }

        private boolean isAllDay() throws Exception {
            // An explicit all-day value of 1 wins. Otherwise the event counts as all-day only when
            // both start and end are at 00:00, so 00:00 to 00:00 of the next day qualifies.
            if (getIntParameter(keys[104], false) == 1) {
                return true;
            }
            return isMidnight(keys[103], keys[100], keys[102]) && isMidnight(keys[98], keys[101], keys[99]);
        }

        private void openEvent() throws Exception {
            long eventId = getLongParameter(keys[42]);
            // An id of 0 opens the new-event form, the same as editEvent(false).
            if (eventId == 0L) {
                editEvent(false);
                return;
            }
            displayEvent(calendarService.getEventJSP(userKey, calendarIds[calendarIndex], eventId));
        }

        private void emptyCalendar() throws Exception {
            // Empties the calendar named by the parameter, whether or not it is in the current
            // selection, and then shows the calendar list.
            long calendarId = getLongParameter(keys[1]);
            calendarService.emptyCalendar(getUserKey(), calendarId);
            setMessage(keys[0]);
            showCalendars();
        }

        private void deleteCalendars() throws Exception {
            // After the delete, refreshFolder(1) runs before showCalendars, so the list no longer
            // shows the deleted calendars. The message reports how many ids were submitted.
            long[] ids = getCheckedIds();
            calendarService.deleteCalendars(userKey, ids);
            BaseServlet.server.notifyChanged();
            refreshFolder(1);
            setMessage(keys[119], ids.length);
            showCalendars();
        }

        private void editEvent(boolean task) throws Exception {
            // A new event gets defaults from the request, an optional e-mail, the user's settings
            // and the chosen calendar. An existing event is loaded from the current calendar. Both
            // then get permissions and the privacy check and are forwarded to the event or task
            // form.
            int flag = BaseServlet.flowFlag;
            long eventId = getLongParameter(keys[42]);
            CalendarEventDatumJSP jsp;
            if (eventId == 0L) {
                jsp = new CalendarEventDatumJSP("");
                jsp.description = getParameter(keys[21], "");
                jsp.setName(getParameter(keys[22], ""));
                long mailId = getLongParameter(keys[159], false);
                // The HTML body is preferred and stripped to text. The plain body is used only
                // when no HTML body exists.
                if (mailId != 0L) {
                    // prefill the new event from an e-mail
                    MailDatum email = MailService.instance.getEmail(userKey, mailId);
                    jsp.setName(email.object);
                    jsp.description = MailService.instance.getMessageBodyHTML(userKey, mailId);
                    if (jsp.description == null) {
                        jsp.description = MailService.instance.getMessageBody(userKey, mailId);
                        if (flag != 0) {
                            jsp.description = HtmlStripper.strip(jsp.description);
                        }
                    } else {
                        jsp.description = HtmlStripper.strip(jsp.description);
                    }
                    // The description becomes the catalog text for keys[10], then keys[160], the
                    // sender, a newline and the body.
                    jsp.description = MessageCatalog.get(userKey, keys[10]) + keys[160] + email.from + "\n" + jsp.description;
                }
                jsp.title = jsp.getName();
                start: {
                    // A requested date is used as given, without cutting it to the start of the
                    // day.
                    if (hasParameter(keys[106])) {
                        jsp.start_date = getRequestedDate(false);
                        if (flag == 0) {
                            break start;
                        }
                    }
                    Calendar calendar = CalendarServlet.newCalendar(getSession());
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    // Without a requested date, the start is the next whole hour. Minutes are
                    // zeroed and one hour added, so 14:40 becomes 15:00 with the current seconds
                    // kept.
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.add(Calendar.HOUR_OF_DAY, 1);
                    jsp.start_date = calendar.getTimeInMillis();
                }
                // New events last 1,800,000 ms, which is 30 minutes.
                jsp.end_date = jsp.start_date + 1800000L;
                jsp.location = "";
                // A reminder setting that is not a number is logged at level 2, and the event
                // keeps its default reminder.
                String reminder = getSetting(keys[158], keys[161], "");
                try {
                    jsp.setReminderDelta(Long.parseLong(reminder));
                } catch (NumberFormatException e1) {
                    Log.log(2, e1);
                }
                assignCalendar(jsp);
                if (task) {
                    jsp.etype = 2;
                }
                CalendarDatum parent = (CalendarDatum) jsp.getAParent();
                String address;
                String fullAddress;
                MailIdentity defaultIdentity;
                // For a resource calendar, the organizer is the resource account's login.
                // Otherwise it is the user's default mail identity.
                if (parent != null && parent.idresource != 0L) {
                    address = BaseServlet.server.getAccounts().getAccount(parent.idresource).getLogin();
                    fullAddress = "" + address + "";
                    if (flag != 0) {
                        defaultIdentity = MailService.instance.getDefaultIdentity(getUserKey());
                        address = defaultIdentity.getFromAddress();
                        fullAddress = defaultIdentity.getFullNameAndAddress();
                    }
                } else {
                    defaultIdentity = MailService.instance.getDefaultIdentity(getUserKey());
                    address = defaultIdentity.getFromAddress();
                    fullAddress = defaultIdentity.getFullNameAndAddress();
                }
                // The organizer is added to the attendees under its address, with VAttendee type 4
                // and status 2.
                jsp.getAttendees().put(address, new VAttendee(4, 2, true, fullAddress));
                if (flag != 0) {
                    jsp = calendarService.getEventJSP(userKey, calendarIds[calendarIndex], eventId);
                }
            } else {
                jsp = calendarService.getEventJSP(userKey, calendarIds[calendarIndex], eventId);
            }
            jsp.calendarIndex = calendarIndex;
            // Permissions are applied only when calendars exist, because applyPermissions indexes
            // calendars.
            if (calendars.length != 0) {
                applyPermissions(jsp);
            }
            request.setAttribute(keys[60], jsp);
            if (jsp.isPrivate() && ((CalendarDatum) jsp.getAParent()).isLinked()) {
                throw new FreedomException(keys[116]);
            }
            // The task form receives a cleared start, a cleared end when there is no due date, and
            // a completion date of now for unfinished tasks, which pre-fills that field.
            if (task) {
                jsp.start_date = 0L;
                if (!jsp.has_due_date) {
                    jsp.end_date = 0L;
                }
                if (!jsp.isCompleted()) {
                    jsp.completionDate = System.currentTimeMillis();
                }
                forward(keys[117]);
                if (flag == 0) {
                    return;
                }
            }
            forward(keys[114]);
        }

        private void assignCalendar(CalendarEventDatumJSP jsp) throws Exception {
            // Does nothing when no calendars are selected. Otherwise the cookie keys[43] may name
            // a preferred calendar id, and the last calendar that matches it wins.
            int flag = BaseServlet.flowFlag;
            if (calendars.length != 0) {
                int index = calendarIndex;
                String stored = getCookieValue(keys[43]);
                if (stored != null) {
                    long calendarId = 0L;
                    try {
                        calendarId = Long.parseLong(stored);
                    } catch (NumberFormatException e1) {
                        // keeps 0 when the stored id is not a number
                    }
                    int i = 0;
                    do {
                        if (i >= calendars.length) {
                            break;
                        }
                        if (calendars[i].getId() == calendarId) {
                            index = i;
                        }
                        i++;
                    } while (flag == 0);
                }
                // An index outside the selection falls back to the first calendar, so the lookups
                // below stay in range.
                if (index < 0 || index >= calendarIds.length) {
                    index = 0;
                }
                jsp.calendarId = calendarIds[index];
                jsp.setWouldBeParent(calendars[index]);
            }
        }

        private void deleteEvent(boolean task) throws Exception {
            long eventId = getLongParameter(keys[42]);
            // The event's start is read before the delete, so the view shown afterwards returns to
            // the day the event was on.
            currentDate = calendarService.getEvent(userKey, calendarIds[calendarIndex], eventId).start_date;
            calendarService.deleteEvent(userKey, calendarIds[calendarIndex], eventId);
            BaseServlet.server.notifyChanged();
            if (task) {
                setMessage(keys[95]);
                showTasks();
                if (BaseServlet.flowFlag == 0) {
                    return;
                }
            }
            setMessage(keys[96]);
            showView();
        }

        private void deleteEvents(boolean tasks) throws Exception {
            // Tasks are chosen as event/calendar pairs, and only the event ids in row 0 go to
            // deleteEvents. Events are chosen through getSelectedIds(false).
            if (tasks) {
                long[][] items = getSelectedItems(false);
                calendarService.deleteEvents(userKey, items[0]);
                BaseServlet.server.notifyChanged();
                setMessage(keys[97], items[0].length);
                showTasks();
                if (BaseServlet.flowFlag == 0) {
                    return;
                }
            }
            long[] ids = getSelectedIds(false);
            calendarService.deleteEvents(userKey, ids);
            BaseServlet.server.notifyChanged();
            setMessage(keys[97], ids.length);
            showView();
        }

        // Selected items are parameter names that carry "<eventId>-<calendarId>" from the 8th character on.
        private long[][] getSelectedItems(boolean allowEmpty) throws Exception {
            // Row 0 holds event ids and row 1 calendar ids, in the order getParameterNames returns
            // the names.
            int flag = BaseServlet.flowFlag;
            ArrayList list = new ArrayList<>();
            Enumeration parameterNames = request.getParameterNames();
            while (parameterNames.hasMoreElements()) {
                String name = (String) parameterNames.nextElement();
                if (name.startsWith(keys[44])) {
                    // Exactly seven leading characters are dropped, whatever the length of the
                    // keys[44] prefix.
                    list.add(name.substring(7));
                }
                if (flag != 0) {
                    break;
                }
            }
            int size = list.size();
            // With allowEmpty false, an empty selection throws FreedomException(keys[45]).
            if (size == 0 && !allowEmpty) {
                throw new FreedomException(keys[45]);
            }
            long[][] ids = new long[2][size];
            int i = 0;
            while (i < size) {
                String item = (String) list.get(i);
                // A name without '-' gives indexOf -1, and the substring call then throws
                // StringIndexOutOfBoundsException. For example, "12-3" gives event 12 in calendar
                // 3.
                int dash = item.indexOf('-');
                ids[0][i] = Long.parseLong(item.substring(0, dash));
                ids[1][i] = Long.parseLong(item.substring(dash + 1));
                i++;
                if (flag != 0) {
                    break;
                }
            }
            return ids;
        }

        private void markTasksDone() throws Exception {
            long[][] items = getSelectedItems(false);
            // The service takes calendar ids first and event ids second, which is the reverse of
            // the order of the rows.
            calendarService.markTasksAsDone(userKey, items[1], items[0]);
            BaseServlet.server.notifyChanged();
            setMessage(keys[110], items[0].length);
            showTasks();
        }

        private void markTasksNotDone() throws Exception {
            long[][] items = getSelectedItems(false);
            calendarService.markTasksAsNotDone(userKey, items[1], items[0]);
            BaseServlet.server.notifyChanged();
            setMessage(keys[167], items[0].length);
            showTasks();
        }

        private void markTaskDone() throws Exception {
            // Builds a one-element pair from the event parameter and the calendar at
            // calendarIndex.
            long[] eventIds = new long[1];
            eventIds[0] = getLongParameter(keys[42]);
            long[] ids = new long[1];
            ids[0] = calendarIds[calendarIndex];
            calendarService.markTasksAsDone(userKey, ids, eventIds);
            BaseServlet.server.notifyChanged();
            setMessage(keys[61]);
            showTasks();
        }

        private void markTaskNotDone() throws Exception {
            long[] eventIds = new long[1];
            eventIds[0] = getLongParameter(keys[42]);
            long[] ids = new long[1];
            ids[0] = calendarIds[calendarIndex];
            calendarService.markTasksAsNotDone(userKey, ids, eventIds);
            BaseServlet.server.notifyChanged();
            setMessage(keys[168]);
            showTasks();
        }

        private void loadTasks(long[] ids) throws Exception {
            int flag = BaseServlet.flowFlag;
            // The show-all choice comes from the request parameter, then from the cookie keys[46],
            // and defaults to false.
            String value = getParameter(keys[47], false);
            if (value == null) {
                value = getCookieValue(keys[46]);
            }
            boolean showAll;
            if (value == null) {
                showAll = false;
                if (flag != 0) {
                    showAll = Boolean.valueOf(value);
                }
            } else {
                showAll = Boolean.valueOf(value);
            }
            request.setAttribute(keys[49], new Boolean(showAll));
            taskListing = new TaskListing(this, BaseServlet.server, userKey, ids, showAll);
            String sortKey = getParameter(keys[14], false);
            // Without a sort parameter, the default sort attributes are published for the page.
            if (sortKey == null) {
                request.setAttribute(keys[24], keys[23]);
                request.setAttribute(keys[12], keys[48]);
            }
            String order = getParameter(keys[11], false);
            int pageSize = getPageSize();
            int page = getIntParameter(keys[25], false);
            Datum[] datums = taskListing.update(sortKey, order, pageSize, page);
            int i = 0;
            while (i < datums.length) {
                // Each task's parent is set to the calendar looked up by its own calendarId. Tasks
                // from several calendars therefore point back to the right calendar.
                Datum parent = getDatum(((CalendarEventDatumJSP) datums[i]).calendarId, 1);
                datums[i].setWouldBeParent(parent);
                i++;
                if (flag != 0) {
                    break;
                }
            }
            // The listing is stored under keys[6], and also serves as the key for its own entry.
            storeResult(keys[6], taskListing, taskListing);
        }

        // Takes the date from the request, else the last used date, else today.
        private long getRequestedDate(boolean startOfDay) throws Exception {
            // Tries three sources in turn: the date parameter, then the year, month and day
            // parameters, then currentDate. When all three give nothing, today's start is
            // returned.
            long date = CalendarServlet.parseDateTime(getSession(), getParameter(keys[106], false));
            if (date == 0L) {
                int year = getIntParameter(keys[108], false);
                if (year != 0) {
                    // The month parameter is taken as 1-based and reduced by one, so 3 is passed
                    // as 2.
                    date = toMillis(year, getIntParameter(keys[109]) - 1, getIntParameter(keys[107]), 0, 0);
                }
            }
            if (date == 0L) {
                date = currentDate;
            }
            if (date == 0L) {
                date = CalendarServlet.getTodayStart(getSession());
                if (BaseServlet.flowFlag == 0) {
                    return CalendarServlet.validDateOrToday(request.getSession(), date);
                }
            }
            // Only getRequestedDay truncates to the start of the day. editEvent keeps the exact
            // time.
            if (startOfDay) {
                date = CalendarServlet.getDayStart(request.getSession(), date);
            }
            // Every path ends in validDateOrToday, so a date near or before the 1980 base becomes
            // today.
            return CalendarServlet.validDateOrToday(request.getSession(), date);
        }

        private long getRequestedDay() throws Exception {
            return getRequestedDate(true);
        }

        /**
         * Looks up each id with getDatum(id, 1) and keeps the order of the ids given.
         */
        private CalendarDatum[] loadCalendars(long[] ids) throws Exception {
            int flag = BaseServlet.flowFlag;
            CalendarDatum[] result = new CalendarDatum[ids.length];
            int i = 0;
            while (i < ids.length) {
                result[i] = (CalendarDatum) getDatum(ids[i], 1);
                i++;
                if (flag != 0) {
                    break;
                }
            }
            return result;
        }

        /**
         * Returns the position of calendarId in the selection, or 0 when it is absent. An unknown
         * id therefore maps silently to the first calendar.
         */
        private int indexOfCalendar(long calendarId) {
            int flag = BaseServlet.flowFlag;
            int i = 0;
            while (i < calendarIds.length) {
                if (calendarIds[i] == calendarId) {
                    return i;
                }
                i++;
                if (flag != 0) {
                    break;
                }
            }
            return 0;
        }

        /**
         * Reads calendars at the index of the event's own calendar. canDelete comes from the
         * calendar's canDelete and canWrite from its canCreate, and calendars must be non-empty.
         */
        private void applyPermissions(CalendarEventDatumJSP jsp) {
            jsp.calendarIndex = indexOfCalendar(jsp.calendarId);
            jsp.canDelete = calendars[jsp.calendarIndex].canDelete;
            jsp.canWrite = calendars[jsp.calendarIndex].canCreate;
            jsp.setWouldBeParent(calendars[jsp.calendarIndex]);
        }

        /**
         * Every element must be a CalendarEventDatumJSP, or the cast throws ClassCastException.
         */
        private void applyAllPermissions(Datum[] datums) {
            int flag = BaseServlet.flowFlag;
            int i = 0;
            while (i < datums.length) {
                applyPermissions((CalendarEventDatumJSP) datums[i]);
                i++;
                if (flag != 0) {
                    break;
                }
            }
        }

        private void openLinkedEvent() throws Exception {
            long eventId = getLongParameter(keys[42]);
            // Resolves the event's calendar through the service instead of the selection. A null
            // result throws a security exception that names the login and the event id.
            CalendarDatum calendarForEvent = calendarService.getCalendarForEvent(userKey, eventId);
            if (calendarForEvent == null) {
                throw new FreedomSecurityException(keys[116], keys[113] + getAccount().getLogin() + keys[118] + eventId + "");
            }
            // Replaces the selection with that one calendar and publishes the same two attributes
            // as handle. displayEvent then finds the calendar at index 0.
            calendarIds = new long[]{calendarForEvent.getId()};
            calendars = new CalendarDatum[]{calendarForEvent};
            calendarIndex = 0;
            CalendarEventDatumJSP eventJSP = calendarService.getEventJSP(userKey, calendarIds[calendarIndex], eventId);
            request.setAttribute(keys[30], calendars);
            request.setAttribute(keys[87], new Integer(calendarIndex));
            displayEvent(eventJSP);
        }

        private void sendInvitationReply() throws Exception {
            // Feature 28 is required before any parameter is read.
            RuntimeState.requireFeature(28);
            long eventId = getLongParameter(keys[42]);
            String reply = getParameter(keys[162]);
            String comment = getParameter(keys[163], false);
            boolean notify = getBooleanParameter(keys[84], false);
            // The text returned by sendIcalReply becomes the page message.
            setMessage(calendarService.sendIcalReply(userKey, eventId, reply, comment, notify));
            forward(keys[164]);
        }

        private void showEventDetails() throws Exception {
            long eventId = getLongParameter(keys[42]);
            // Loads from the current calendar and applies permissions, with no privacy check
            // before forwarding.
            CalendarEventDatumJSP eventJSP = calendarService.getEventJSP(userKey, calendarIds[calendarIndex], eventId);
            applyPermissions(eventJSP);
            request.setAttribute(keys[60], eventJSP);
            forward(keys[59]);
        }

        private void startSearch(CalendarDatum datum, boolean searchEvents, boolean searchTasks) throws Exception {
            int flag = BaseServlet.flowFlag;
            // Each selected id must be a child of folder 1, or FreedomObjectNotFoundException is
            // thrown with that id.
            long[] ids = getSelectedIds(false);
            CalendarFolderDatum folder = (CalendarFolderDatum) getFolder(1);
            CalendarDatum[] selected = new CalendarDatum[ids.length];
            int i = 0;
            while (i < selected.length) {
                selected[i] = (CalendarDatum) folder.getChildByID(ids[i]);
                if (selected[i] == null) {
                    throw new FreedomObjectNotFoundException(ids[i]);
                }
                i++;
                if (flag != 0) {
                    break;
                }
            }
            CalendarSearchParameters parameters = new CalendarSearchParameters();
            // The title, description and location criteria reuse the event form's parameter names.
            // The after and before dates come from the form's start and end fields.
            parameters.setAny(getSearchParameter(keys[19], keys[20]));
            parameters.setTitle(getSearchParameter(keys[22], keys[13]));
            parameters.setDescription(getSearchParameter(keys[21], keys[16]));
            parameters.setLocation(getSearchParameter(keys[9], keys[16]));
            parameters.setAfter(getSearchDate(keys[10], keys[15]));
            parameters.setBefore(getSearchDate(keys[8], keys[18]));
            parameters.setSearchEvents(searchEvents);
            parameters.setSearchTasks(searchTasks);
            searchListing = new CalendarSearch(this, BaseServlet.server, userKey, ids, parameters);
            String sortKey = getParameter(keys[14], false);
            if (sortKey == null) {
                // The default sort column depends on whether events or tasks are searched.
                request.setAttribute(keys[24], searchEvents ? keys[17] : keys[23]);
                request.setAttribute(keys[12], keys[7]);
            }
            String order = getParameter(keys[11], false);
            int pageSize = getPageSize();
            int page = getIntParameter(keys[25], false);
            searchListing.update(order, sortKey, pageSize, page);
            // The result is stored under the id of the pseudo calendar, and showSearch later looks
            // it up under that same id.
            storeResult(keys[6], datum.getId(), searchListing);
        }

        private void showSearch() throws Exception {
            int flag = BaseServlet.flowFlag;
            // A pseudo calendar stands for the search in the view. Its id, taken from a parameter,
            // keys the stored result.
            CalendarDatum datum = new CalendarDatum(keys[37]);
            datum.setWouldBeParent(getFolder(1));
            datum.setId(getLongParameter(keys[35]));
            Object stored = getStoredResult(keys[6], datum.getId());
            boolean searchEvents;
            restore: {
                // A stored CalendarSearch is reused, re-sorted and re-paged. Otherwise a new
                // search runs, and its tasks flag is the opposite of its events flag.
                if (stored == null || !(stored instanceof CalendarSearch)) {
                    searchEvents = getBooleanParameter(keys[39]);
                    startSearch(datum, searchEvents, !searchEvents);
                    if (flag == 0) {
                        break restore;
                    }
                }
                searchListing = (CalendarSearch) stored;
                searchEvents = searchListing.parameters.getSearchEvents();
                String sortKey = getParameter(keys[14], false);
                if (sortKey == null) {
                    request.setAttribute(keys[24], searchEvents ? keys[17] : keys[23]);
                    request.setAttribute(keys[12], keys[7]);
                }
                String order = getParameter(keys[11], false);
                int pageSize = getPageSize();
                int page = getIntParameter(keys[25], false);
                searchListing.update(order, sortKey, pageSize, page);
                request.removeAttribute(keys[41]);
            }
            Datum[] datums = searchListing.getItems();
            applyAllPermissions(datums);
            request.setAttribute(keys[38], datum);
            request.setAttribute(keys[33], datums);
            request.setAttribute(keys[34], keys[36]);
            // Events go to the page keys[32] and tasks to keys[40].
            if (searchEvents) {
                forward(keys[32]);
                if (flag == 0) {
                    return;
                }
            }
            forward(keys[40]);
        }

        private void exportCalendar() throws Exception {
            long calendarId = getLongParameter(keys[1]);
            CalendarDatum datum = loadCalendars(new long[]{calendarId})[0];
            String fileName = BaseServlet.server.getFileStore().newTempFile(getAccount());
            // The configuration flag keys[149], true by default, picks the writer argument. While
            // it is set, a thread-local marker is also set for the duration of the export.
            boolean exportOption = RuntimeState.getInstance().getConfiguration().getBoolean(keys[149], true);
            if (exportOption) {
                ThreadLocalMap.put(keys[148], Boolean.TRUE);
            }
            Writer writer = BaseServlet.server.getFileStore().openWriter(getAccount(), fileName, exportOption ? keys[4] : keys[151]);
            Writer bufferedWriter = new BufferedWriter(writer);
            try {
                calendarService.exportCalendar(userKey, calendarId, bufferedWriter);
            } finally {
                // The marker is removed in finally, so it never reaches later work on the same
                // thread, even when the export throws.
                if (exportOption) {
                    ThreadLocalMap.remove(keys[148]);
                }
            }
            // Closing flushes the buffered writer, so the temporary file is complete before
            // sendFile reads it.
            bufferedWriter.close();
            // The download name is the calendar's name followed by keys[147].
            sendFile(keys[150], fileName, datum.getName() + keys[147]);
        }

        private void showCalendar() throws Exception {
            // The id comes straight from the parameter and does not need to be in the current
            // selection.
            long calendarId = getLongParameter(keys[1]);
            CalendarDatum datum = loadCalendars(new long[]{calendarId})[0];
            request.setAttribute(keys[38], datum);
            forward(keys[105]);
        }

        private void importCalendar() throws Exception {
            long calendarId = getLongParameter(keys[1]);
            // Uploads go into a new directory whose name ends in the current time in milliseconds.
            String directory = keys[3] + System.currentTimeMillis();
            FileSystemService.INSTANCE.mkdirs(userKey, directory);
            String[] files = listUploadedFiles(directory);
            // An upload with no files throws LocalizedException(2, keys[5]). Only the first file
            // listed is imported.
            if (files.length == 0) {
                throw new LocalizedException(2, keys[5]);
            }
            UserAccount account = getAccount();
            Reader reader = null;
            try {
                reader = BaseServlet.server.getFileStore().openReader(account, directory + '/' + files[0], keys[4]);
                // On success, the reader is closed and the directory deleted before the message is
                // set with the number imported.
                int imported = calendarService.importCalendar(userKey, calendarId, reader);
                reader.close();
                BaseServlet.server.getFileStore().delete(account, directory, true);
                setMessage(keys[2], imported);
                BaseServlet.server.notifyChanged();
                showCalendars();
                return;
            } catch (Exception e1) {
                // On failure, the reader is closed, the failure reported and the directory
                // deleted. Errors during this cleanup are only logged, so the original exception
                // is the one rethrown.
                try {
                    StreamUtils.closeQuietly(reader);
                    BaseServlet.server.reportFailure(2);
                    BaseServlet.server.getFileStore().delete(account, directory, true);
                } catch (Exception e2) {
                    BaseServlet.logger.log(0, e2);
                }
                throw e1;
            }
        }

        protected void importEventAttachment() throws Exception {
            // Copies the attachment into a temporary file, then decodes one event from it in the
            // user's time zone. The finally block closes the reader and deletes the file even when
            // decoding throws.
            long attachmentId = getLongParameter(keys[157]);
            String fileName = BaseServlet.server.getFileStore().newTempFile(getAccount());
            AttachmentService.INSTANCE.importAttachment(getUserKey(), attachmentId, fileName);
            Reader reader = null;
            CalendarEventDatumJSP jsp;
            try {
                reader = BaseServlet.server.getFileStore().openReader(getAccount(), fileName, keys[4]);
                jsp = (CalendarEventDatumJSP) ICalendarEventCodec.INSTANCE.decode(reader, new CalendarEventDatumJSP(""),
                        CalendarService.getTimeZone(getUserKey()));
            } finally {
                StreamUtils.closeQuietly(reader);
                BaseServlet.server.getFileStore().delete(getAccount(), fileName, true);
            }
            // A decoded task gets the same form preparation as in editEvent, and assignCalendar
            // chooses its calendar.
            boolean task = jsp.etype == 2;
            assignCalendar(jsp);
            request.setAttribute(keys[60], jsp);
            if (task) {
                jsp.start_date = 0L;
                if (!jsp.has_due_date) {
                    jsp.end_date = 0L;
                }
                if (!jsp.isCompleted()) {
                    jsp.completionDate = System.currentTimeMillis();
                }
                forward(keys[117]);
                if (BaseServlet.flowFlag == 0) {
                    return;
                }
            }
            forward(keys[114]);
        }

        private static char[] decodeKey(String s) {
            char[] chars = s.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x48;
            }
            return chars;
        }

        /**
         * Uses the same position-based XOR scheme as decryptString, with its own five keys. The
         * array passed in is changed and the result is interned.
         */
        private static String decryptKey(char[] chars) {
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 82;
                        break;
                    case 1:
                        key = 74;
                        break;
                    case 2:
                        key = 66;
                        break;
                    case 3:
                        key = 85;
                        break;
                    default:
                        key = 72;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            return new String(chars).intern();
        }
    }
}
