/*
 * Serves the calendar pages through a CalendarController and holds the static date helpers the
 * calendar code shares. The helpers build calendars in the session's zone with its first day of
 * week, find day starts, format and parse times as yyyyMMdd_HHmm, shift times between the server
 * and session zones, and join or split id lists. They read session attributes (Base_TimeZone,
 * Base_DateFormats, Base_CalendarList) and the web_weekstart preference. init sets the static
 * servlet name and the epoch that bounds start times, so both hold the value from the latest init.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.model.CalendarFolder;
import com.welrelor.freedom.model.SharedCalendar;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.util.CalendarUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

public class CalendarServlet extends BaseServlet
{
   public static final String SORT_BY_TITLE = "title";
   public static final String SORT_BY_DATE = "date";
   public static final String MONTH_VIEW = "Month";
   public static final String WEEK_VIEW = "Week";
   public static final String DAY_VIEW = "Day";
   public static final String SET_TASK_GROUP_NOT_DONE_ACTION = "SetTaskGroupNotDone";
   public static final String SET_TASK_GROUP_DONE_ACTION = "SetTaskGroupDone";
   public static final String SET_TASK_NOT_DONE_ACTION = "SetTaskNotDone";
   public static final String SET_TASK_DONE_ACTION = "SetTaskDone";
   public static final String DELETE_TASKS_ACTION = "DeleteTasks";
   public static final String DELETE_TASK_ACTION = "DeleteTask";
   public static final String UPDATE_TASK_ACTION = "UpdateTask";
   public static final String VIEW_TASK_LIST_ACTION = "ViewTaskList";
   public static final String EDIT_TASK_ACTION = "EditTask";
   public static final String VIEW_TASK_ACTION = "ViewTask";
   public static final String DELETE_EVENT_ACTION = "DeleteEvent";
   public static final String UPDATE_EVENT_ACTION = "UpdateEvent";
   public static final String CALENDAR_HIDING_TASKS = "Calendar_hidingtasks";
   public static final String CALENDAR_TASKS = "Calendar_tasks";
   public static final String CALENDAR_FULLDAY_EVENTS = "Calendar_fulldayevents";
   public static final String CALENDAR_START_MONTH = "Calendar_startmonth";
   public static final String CALENDAR_END = "Calendar_end";
   public static final String CALENDAR_START = "Calendar_start";
   public static final String CALENDAR_CALENDARS = "Calendar_Calendars";
   public static final String CALENDAR_INDEX_KEY = "Calendar_Index";
   public static final String CALENDAR_COLLECTIONS = "Calendar_Collections";
   public static final String RECURRENCY_DAYS_OF_WEEK = "RecurrencyDaysOfWeek_";
   public static final String RECURRENCY_INTERVAL = "RecurrencyInterval";
   public static final String RECURRENCY_END_YEAR = "RecurrencyEnd_year";
   public static final String RECURRENCY_END_MONTH = "RecurrencyEnd_month";
   public static final String RECURRENCY_END_DAY = "RecurrencyEnd_day";
   public static final String RECURRENCY_HAS_END = "RecurrencyHasEnd";
   public static final String RECURRENCY_TYPE = "RecurrencyType";
   public static final String REMINDER_DELTA = "Reminder_delta";
   public static final String HIDE_COMPLETED_TASKS = "HideCompletedTasks";
   public static final String IS_FULL_DAY = "Is_full_day";
   public static final String DUE_DATE = "Due_date";
   public static final String ID_CALENDAR = "Id_Calendar";
   public static final String TO_MINUTE = "To_minute";
   public static final String TO_HOUR = "To_hour";
   public static final String TO_HHMM = "To_hhmm";
   public static final String TO_YEAR = "To_year";
   public static final String TO_MONTH = "To_month";
   public static final String TO_DAY = "To_day";
   public static final String FROM_MINUTE = "From_minute";
   public static final String FROM_HOUR = "From_hour";
   public static final String FROM_HHMM = "From_hhmm";
   public static final String FROM_YEAR = "From_year";
   public static final String FROM_MONTH = "From_month";
   public static final String FROM_DAY = "From_day";
   public static final String TO = "To";
   public static final String FROM = "From";
   public static final String LOCATION = "Location";
   public static final String DESCRIPTION = "Description";
   public static final String TITLE_PARAM = "Title";
   public static final String DATE_YEAR = "Date_year";
   public static final String DATE_MONTH = "Date_month";
   public static final String DATE_DAY = "Date_day";
   public static final String DATE_PARAM = "Date";
   public static final String VIEW_PARAM = "View";
   public static final String CALENDAR_INDEX_PARAM = "Calendar_index";
   private static final String DATE_TIME_PATTERN = "yyyyMMdd_HHmm";
   public static final String[] PARAM_NAMES = { "IDFolder", "Calendar_index", "IDItem", "View", "Date", "Date_day", "Date_month", "Date_year", "SortField", "SortDir", "BlockSize", "BlockStart", "HideCompletedTasks", };
   /**
    * A fixed moment that init computes in the server's zone; it is zero until init runs.
    * clampStartTime uses it as a floor.
    */
   private static long epochMillis;
   /**
    * Set by init from the servlet configuration. buildEncryptedLink puts it before the '?'.
    */
   public static String servletName;

   /**
    * Package-level access to the private clamping rule.
    */
   static long resolveStartTime(final HttpSession session, final long millis) throws Exception {
      return clampStartTime(session, millis);
   }

   static long getEpoch() {
      return epochMillis;
   }

   static int getFirstDayOfWeek(final HttpSession session) throws Exception {
      return readFirstDayOfWeek(session);
   }

   static Calendar getCalendarFor(final HttpSession session) throws Exception {
      return createCalendar(session);
   }

   /**
    * Example: millis of 0 is not above the epoch plus 86,400,000 ms, so the start of today in the
    * session's zone is returned. A larger value comes back unchanged.
    */
   private static long clampStartTime(final HttpSession session, final long millis) throws Exception {
      // Times no later than one day past the epoch fall back to the start of today
      if (millis > CalendarServlet.epochMillis + 86400000) {
         return millis;
      }
      return todayStart(session);
   }

   /**
    * Fields 11 to 14 are hour of day, minute, second and millisecond. Zeroing them gives midnight,
    * in the session's zone, of the day that contains millis.
    */
   public static long startOfDay(final HttpSession session, final long millis) throws Exception {
      final Date date = new Date(millis);
      final Calendar calendar = createCalendar(session);
      calendar.setTime(date);
      calendar.set(11, 0);
      calendar.set(12, 0);
      calendar.set(13, 0);
      calendar.set(14, 0);
      return calendar.getTime().getTime();
   }

   /**
    * The same truncation as startOfDay, applied to the current time.
    */
   public static long todayStart(final HttpSession session) throws Exception {
      final Calendar calendar = createCalendar(session);
      calendar.set(11, 0);
      calendar.set(12, 0);
      calendar.set(13, 0);
      calendar.set(14, 0);
      return calendar.getTime().getTime();
   }

   private static Calendar createCalendar(final HttpSession session) throws Exception {
      return buildCalendar(session);
   }

   /**
    * Calendar.getInstance returns a new object each call, so callers may change it without
    * affecting others.
    */
   public static Calendar buildCalendar(final HttpSession session) throws Exception {
      final Calendar calendar = Calendar.getInstance(getTimeZone(session));
      calendar.setFirstDayOfWeek(readFirstDayOfWeek(session));
      return calendar;
   }

   /**
    * The preference must be an integer string, or parseInt throws NumberFormatException. Its value
    * is passed through CalendarUtils.dayOfWeekValueAt.
    */
   private static int readFirstDayOfWeek(final HttpSession session) throws Exception {
      return CalendarUtils.dayOfWeekValueAt(Integer.parseInt(getWebPreference(session, "web_weekstart")));
   }

   /**
    * Formats in the session's zone with the yyyyMMdd_HHmm pattern.
    */
   public static String formatDateTime(final HttpSession session, final long value) {
      final DateFormat df = getDateFormat(session);
      return df.format(new Date(value));
   }

   /**
    * Null or unparsable text gives 0. Text of eight characters or fewer, such as a bare
    * eight-digit date, gets _0000 appended and so parses as midnight in the session's zone.
    */
   public static long parseDateTime(final HttpSession session, String value) {
      if (value == null) {
         return 0L;
      }
      if (value.length() <= 8) {
         value = value.concat("_0000");
      }
      try {
         final long parsed = getDateFormat(session).parse(value).getTime();
         return parsed;
      }
      catch (ParseException e) {
         return 0L;
      }
   }

   /**
    * The format is cached per session in the Base_DateFormats table, which must already exist or
    * this throws. Each call returns a copy of the cached instance with the zone set again, so a
    * later change to Base_TimeZone still takes effect.
    */
   private static DateFormat getDateFormat(final HttpSession session) {
      final Hashtable formats = (Hashtable)session.getAttribute("Base_DateFormats");
      DateFormat df = (DateFormat)formats.get("yyyyMMdd_HHmm");
      if (df == null) {
         df = new SimpleDateFormat("yyyyMMdd_HHmm");
         formats.put("yyyyMMdd_HHmm", df);
      }
      df = (DateFormat)df.clone();
      df.setTimeZone((TimeZone)session.getAttribute("Base_TimeZone"));
      return df;
   }

   /**
    * Read again from the session on every call, so a changed Base_TimeZone reaches every helper at
    * once.
    */
   public static TimeZone getTimeZone(final HttpSession session) {
      return (TimeZone)session.getAttribute("Base_TimeZone");
   }

   /**
    * The time whose wall clock in the session's zone reads as millis does in the server's zone.
    */
   public static long toUserTime(final HttpSession session, final long millis) {
      // Example: a server at UTC+1 and a session at UTC-5 give offsets of 3,600,000 and
      // -18,000,000, so 21,600,000 ms (six hours) is added.
      return millis + TimeZone.getDefault().getOffset(millis) - getTimeZone(session).getOffset(millis);
   }

   /**
    * The reverse of toUserTime: the time whose wall clock in the server's zone reads as millis
    * does in the session's zone.
    */
   public static long toServerTime(final HttpSession session, final long millis) {
      // With the same zones, the six hours are subtracted, which undoes toUserTime except near an
      // offset change.
      return millis + getTimeZone(session).getOffset(millis) - TimeZone.getDefault().getOffset(millis);
   }

   /**
    * Contents are joined with bare commas. Null input gives null, and an empty array gives an
    * empty result.
    */
   public static String joinContents(final TreeNode[] nodes) {
      if (nodes == null) {
         return null;
      }
      final StringBuffer buf = new StringBuffer();
      for (int i = 0; i < nodes.length; ++i) {
         if (i > 0) {
            buf.append(",");
         }
         buf.append(nodes[i].getContent());
      }
      return buf.toString();
   }

   /**
    * A link that shows a task of a calendar (the ViewTask action with the calendar and the item),
    * its query encrypted by the running server, as the task feeds hand it out.
    */
   public static String buildEncryptedLink(final long calendarId, final long itemId) throws Exception {
      // The query reads action=ViewTask&Id_Calendar=<calendarId>&IDItem=<itemId>, where the first
      // key is the inherited actionParam.
      final String query = actionParam + '=' + VIEW_TASK_ACTION + '&' + ID_CALENDAR + '=' + calendarId + "&IDItem=" + itemId;
      // The whole encrypted query is URL-encoded as UTF-8 and follows the '?' with no parameter
      // name of its own.
      return servletName + '?' + java.net.URLEncoder.encode(serviceLocator.encrypt(query), "UTF-8");
   }

   /**
    * The inverse of splitIds: {1, 2, 3} becomes "1,2,3", and null gives null.
    */
   public static String joinIds(final long[] ids) throws Exception {
      if (ids == null) {
         return null;
      }
      final StringBuffer buf = new StringBuffer();
      for (int i = 0; i < ids.length; ++i) {
         if (i > 0) {
            buf.append(",");
         }
         buf.append(ids[i]);
      }
      return buf.toString();
   }

   /**
    * StringTokenizer skips empty tokens, so ",5,,7" yields {5, 7}. A non-numeric token throws
    * NumberFormatException.
    */
   public static long[] splitIds(final String ids) throws Exception {
      final StringTokenizer tokenizer = new StringTokenizer(ids, ",");
      final long[] result = new long[tokenizer.countTokens()];
      int index = 0;
      while (tokenizer.hasMoreTokens()) {
         result[index++] = Long.parseLong(tokenizer.nextToken());
      }
      return result;
   }

   /**
    * Returns the ids of the Base_CalendarList children in their order, in an array sized from
    * childCount.
    */
   public static long[] loadCalendarIds(final HttpSession session) throws Exception {
      final CalendarFolder folder = (CalendarFolder)session.getAttribute("Base_CalendarList");
      final long[] results = new long[folder.childCount()];
      int index = 0;
      final Enumeration i = folder.children();
      while (i.hasMoreElements()) {
         results[index] = ((SharedCalendar)i.nextElement()).getId();
         ++index;
      }
      return results;
   }

   @Override
   protected BasePage getHandler() {
      return new CalendarController(this);
   }

   @Override
   public void init(final ServletConfig config) throws ServletException {
      // The superclass init runs first; then the name and the epoch are recorded.
      super.init(config);
      CalendarServlet.servletName = config.getServletName();
      final Calendar calendar = Calendar.getInstance();
      // Calendar's month argument is zero-based. Milliseconds are not cleared, so they carry over
      // from the current time.
      calendar.set(1980, 1, 1, 12, 0, 0);
      CalendarServlet.epochMillis = calendar.getTime().getTime();
   }
}
