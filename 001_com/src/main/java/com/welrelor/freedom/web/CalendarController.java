/*
 * Handles a user's calendar and task requests. runAction finds the calendars in scope: selected
 * ids first, then the IDFolder list, then every child of the user's calendar base. It keeps their
 * ids and loaded folders in the parallel arrays calendarIds and calendars, clamps calendarIndex,
 * then dispatches on the action name. Handlers read request parameters, call the CalendarService
 * through the service locator, reload it after writes, set request attributes and forward to a
 * JSP. All handlers share these arrays and calendarIndex, so runAction must fill them first;
 * pendingDate carries a saved or deleted item's start time into the view that follows.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.model.CalendarEvent;
import com.welrelor.freedom.model.CalendarFolder;
import com.welrelor.freedom.model.ExtendedEvent;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.SharedCalendar;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.util.SortUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

/**
 * Per-request state: runAction sets the fields, and the private handlers read them.
 */
class CalendarController extends BasePage {

	/**
	 * Built by listTasks; showTaskList reads its items right after that call, and it is also
	 * cached for block navigation.
	 */
	private TaskPager taskList;

	/**
	 * Start time of the last saved or deleted item, 0 when unset; resolveDate falls back to it
	 * when the request carries no date, so the next view opens on that item's date.
	 */
	private long pendingDate = 0;

	/**
	 * Ids of the calendars in scope, index-aligned with calendars.
	 */
	private long[] calendarIds;

	private SharedCalendar[] calendars;

	/**
	 * Position of the current calendar in both calendarIds and calendars; runAction resets it to 0
	 * when out of range.
	 */
	private int calendarIndex;

	/**
	 * User key set at the start of runAction and passed to every service call.
	 */
	private UserEntry owner;

	/**
	 * Tags each node with its calendar's index and access flags; every element must be an
	 * ExtendedEvent or the cast throws.
	 */
	private void prepareEvents(TreeNode[] collections) {
		for (int i = 0; i < collections.length; i++) {
			applyCalendar((ExtendedEvent) collections[i]);
		}
	}

	//the calendar is stored in the reminderMinutes property of the event
	private void applyCalendar(ExtendedEvent event) {
		// repeatCount is reused for the calendar index, and confirmed and hidden2 for the
		// calendar's writable and shareable flags; an event whose calendar id is not in scope gets
		// index 0 and the first calendar's flags.
		event.repeatCount = indexOfCalendar(event.reminderMinutes);
		event.confirmed = calendars[event.repeatCount].writable;
		event.hidden2 = calendars[event.repeatCount].shareable;
	}

	/**
	 * Linear search where the first match wins; unknown ids return 0, the default calendar.
	 */
	private int indexOfCalendar(long calendarId) {
		for (int i = 0; i < calendarIds.length; i++) {
			if (calendarIds[i] == calendarId)
				return i; //found
		}

		return 0; //not found, use default	
	}

	/**
	 * Loads folders in id order so the result stays aligned with ids; each must be a
	 * SharedCalendar or the cast throws.
	 */
	private SharedCalendar[] loadCalendars(long[] ids) throws Exception {
		SharedCalendar[] calendars1 = new SharedCalendar[ids.length];
		for (int i = 0; i < ids.length; i++)
			calendars1[i] = (SharedCalendar) getFolderList(ids[i], 1);
		return calendars1;
	}

	private long getCurrentDate() throws Exception {
		return resolveDate(true);
	}

	/**
	 * Tries in order the Date text parameter, the Date_day/month/year fields, pendingDate, then
	 * the start of today, with 0 meaning not found at each step. Example: Date_day=5, Date_month=3
	 * gives midnight on 5 March in the session calendar.
	 */
	private long resolveDate(boolean forTimeFormat) throws Exception {
		long time = CalendarServlet.parseDateTime(getSession(), getParam("Date", false));

		if (time == 0) {
			int dateDay = getIntParam("Date_day", false);

			// A Date_day of 0 skips the split fields; once a day is given, month and year are
			// required.
			if (dateDay != 0) {
				// Form months are 1-based while java.util.Calendar months are 0-based.
				int dateMonth = getRequiredIntParam("Date_month") - 1;
				int dateYear = getRequiredIntParam("Date_year");

				time = toTimeMillis(dateDay, dateMonth, dateYear, 0, 0);
			}
		}

		if (time == 0) {
			time = pendingDate;
		}

		// Today's start is used as is; only a requested or pending date is shifted to server time
		// when forTimeFormat is true, before every path is converted to user time.
		if (time == 0) {
			time = CalendarServlet.todayStart(getSession());
		} else {
			if (forTimeFormat) {
				time = CalendarServlet.toServerTime(request.getSession(), time);
			}
		}

		return CalendarServlet.toUserTime(request.getSession(), time);
	}

	/**
	 * A HideCompletedTasks parameter wins over the user's default setting; if neither is set, or
	 * the value is not "true" (case ignored), completed tasks are shown.
	 */
	private void listTasks(long[] folderIds) throws Exception {
		String hiddingTasks = getParam("HideCompletedTasks", false);
		if (hiddingTasks == null) {
			hiddingTasks = getSetting("web_defaulthidecompletedtasks");
		}

		boolean hideCompletedTasks;
		if (hiddingTasks == null) {
			hideCompletedTasks = false;
		} else {
			hideCompletedTasks = Boolean.valueOf(hiddingTasks).booleanValue();
		}
		request.setAttribute("Calendar_hidingtasks", new Boolean(hideCompletedTasks));

		taskList = new TaskPager(this, BaseServlet.serviceLocator, owner, folderIds, hideCompletedTasks);
		String orderCol = getParam("SortField", false);
		// With no sort field the page is told to default to date descending; the pager itself
		// still receives the null field.
		if (orderCol == null) {
			request.setAttribute("Base_DefautSortField", "date");
			request.setAttribute("Base_DefautSortDir", "desc");
		}

		String sortDir = getParam("SortDir", false);
		int blockSize = getIntParam("BlockSize", false);
		int blockStart = getIntParam("BlockStart", false);
		TreeNode items[] = taskList.loadSortedBlock(orderCol, sortDir, blockStart, blockSize);

		// Each task's reminderMinutes holds its calendar id, so the matching folder is looked up
		// and set as the task's parent.
		for (int i = 0; i < items.length; i++) {
			TreeNode folder = getFolderList(((ExtendedEvent) items[i]).reminderMinutes, 1);
			items[i].setParent(folder);
		}

		// Stored under the block navigation key so paging requests can find this pager.
		putCachedObject("Base_BlockNav_Cache", taskList, taskList);
	}

	/**
	 * Single-task form: the task id comes from IDItem and the calendar is the current one; the
	 * locator is reloaded before the list is redrawn.
	 */
	private void markTaskNotDone() throws Exception {
		long[] idItems = new long[1];
		idItems[0] = getRequiredLongParam("IDItem");

		long[] calids = new long[1];
		calids[0] = calendarIds[calendarIndex];

		BaseServlet.serviceLocator
				.invokeService("CalendarService", "markTasksAsNotDone", this.owner, calids, idItems);
		BaseServlet.serviceLocator.reload();
		showInfo("Task marked as not completed");
		showTaskList();
	}

	/**
	 * Same steps as markTaskNotDone, calling markTasksAsDone.
	 */
	private void markTaskDone() throws Exception {
		long[] idItems = new long[1];
		idItems[0] = getRequiredLongParam("IDItem");

		long[] calids = new long[1];
		calids[0] = calendarIds[calendarIndex];

		BaseServlet.serviceLocator.invokeService("CalendarService", "markTasksAsDone", this.owner, calids, idItems);
		BaseServlet.serviceLocator.reload();
		showInfo("Task marked as completed");
		showTaskList();
	}

	/**
	 * Bulk form: ids[0] holds task ids and ids[1] their calendar ids, passed in the same
	 * calendars-then-items order as the single-task calls.
	 */
	private void markTaskGroupNotDone() throws Exception {
		long[][] ids = getSelectedTaskIds(false);
		BaseServlet.serviceLocator.invokeService("CalendarService", "markTasksAsNotDone", this.owner, ids[1], ids[0]);
		BaseServlet.serviceLocator.reload();
		// The count shown is the number of selected tasks, not a count returned by the service.
		showMessageWithNumber("{0} tasks marked as not completed", ids[0].length);
		showTaskList();
	}

	private void markTaskGroupDone() throws Exception {
		long[][] ids = getSelectedTaskIds(false);
		BaseServlet.serviceLocator.invokeService("CalendarService", "markTasksAsDone", this.owner, ids[1], ids[0]);
		BaseServlet.serviceLocator.reload();
		showMessageWithNumber("{0} tasks marked as completed", ids[0].length);
		showTaskList();
	}

	/**
	 * Collects every parameter named taskselect_<taskId>-<calendarId> into a 2×n array, row 0 for
	 * task ids and row 1 for calendar ids, in enumeration order. Example: taskselect_42-7 gives
	 * ids[0][i]=42 and ids[1][i]=7. With no selection and criticalMode false it throws; with
	 * criticalMode true it returns two empty rows.
	 */
	private long[][] getSelectedTaskIds(boolean criticalMode) throws Exception {
		ArrayList idStrings = new ArrayList();
		Enumeration x = request.getParameterNames();
		while (x.hasMoreElements()) {
			String name = (String) x.nextElement();
			if (name.startsWith("taskselect_"))
				idStrings.add(name.substring("taskselect_".length()));
		}

		int nItems = idStrings.size();
		if (nItems == 0 && !criticalMode)
			throw new LocalizedException("No items selected");

		long[][] ids1 = new long[2][nItems];

		for (int i = 0; i < nItems; i++) {
			String letter = (String) idStrings.get(i);
			// Splits at the first '-'; a name without one makes substring throw, and non-numeric
			// parts make parseLong throw.
			int index = letter.indexOf('-');
			ids1[0][i] = Long.parseLong(letter.substring(0, index));
			ids1[1][i] = Long.parseLong(letter.substring(index + 1));
		}

		return ids1;

	}

	/**
	 * Same selection format as the mark-done group actions; the count shown is the number of
	 * selected ids.
	 */
	private void deleteTaskGroup() throws Exception {
		long[][] ids = getSelectedTaskIds(false);
		BaseServlet.serviceLocator.invokeService("CalendarService", "deleteTasks", this.owner, ids[1], ids[0]);
		BaseServlet.serviceLocator.reload();
		showMessageWithNumber("{0} tasks deleted", ids[0].length);
		showTaskList();
	}

	/**
	 * The item is fetched first only to keep its start time in pendingDate, so the view or task
	 * list drawn afterwards resolves to that date.
	 */
	private void deleteEventOrTask(boolean forTask) throws Exception {

		final long idItem = getRequiredLongParam("IDItem");
		final CalendarEvent event = (CalendarEvent) BaseServlet.serviceLocator.invokeService("CalendarService",
				"getEvent", this.owner, new Long(calendarIds[calendarIndex]), new Long(idItem));
		pendingDate = event.startTime;
		BaseServlet.serviceLocator.invokeService("CalendarService", "deleteEvent", this.owner, new Long(
				calendarIds[calendarIndex]), new Long(idItem));
		BaseServlet.serviceLocator.reload();
		if (forTask) {
			showInfo("Task deleted");
			showTaskList();
		} else {
			showInfo("Event deleted");
			showView();
		}

	}

	/**
	 * IDItem 0 means a new item: a blank event starting at the resolved date, without the
	 * server-time shift, and lasting 30 minutes. It goes in the calendar named by
	 * calendar_defaultdestination if that id is in scope, else the current calendar. Any other
	 * IDItem loads the existing item from the current calendar.
	 */
	private void editEvent(boolean tasks) throws Exception {
		long idItem = getRequiredLongParam("IDItem");
		ExtendedEvent event;
		if (idItem == 0) {
			event = new ExtendedEvent("");
			event.description = "";
			event.startTime = resolveDate(false);
			// 1000 × 30 × 60 ms is 30 minutes.
			event.endTime = event.startTime + (1000 * 30 * 60);
			event.location = "";
			if (calendars.length != 0) {

				int index = this.calendarIndex;

				String destinationFolder = getSetting("calendar_defaultdestination");

				if (destinationFolder != null) {
					// The setting must be a numeric id or parseLong throws; if several calendars
					// match, the last one wins.
					long id = Long.parseLong(destinationFolder);

					for (int i = 0; i < calendars.length; i++) {
						if (calendars[i].getId() == id)
							index = i;
					}
				}

				// Keeping the calendar id in reminderMinutes lets applyCalendar below find the
				// calendar again.
				event.reminderMinutes = calendarIds[index];
				event.setParent(calendars[index]);
			}

			// Priority 2 marks a task; saveEvent uses 1 for full-day events and 0 for timed ones.
			if (tasks)
				event.priority = 2;
		} else
			event = (ExtendedEvent) BaseServlet.serviceLocator.invokeService("CalendarService", "getEventJSP",
					this.owner, new Long(calendarIds[calendarIndex]), new Long(idItem));

		// applyCalendar overwrites this from reminderMinutes when any calendars exist; with none,
		// the current index stays.
		event.repeatCount = this.calendarIndex;
		if (calendars.length != 0)
			applyCalendar(event);

		request.setAttribute("Base_Item", event);
		// Task forms get start time 0; the end time is kept only when deleted is set, which
		// saveEvent does for Due_date 1.
		if (tasks) {
			event.startTime = 0;
			if (!event.deleted)
				event.endTime = 0;
			forward2("/TaskEdit.jsp");
		} else {
			forward2("/CalendarEdit.jsp");
		}
	}

	/**
	 * IDItem 0 opens the new-event form instead. Unlike editEvent, the access flags come from the
	 * current calendar, not from the event's reminderMinutes.
	 */
	private void viewItem() throws Exception {

		long idItem = getRequiredLongParam("IDItem");
		if (idItem == 0) {
			editEvent(false);
			return;
		}
		ExtendedEvent event = (ExtendedEvent) BaseServlet.serviceLocator.invokeService("CalendarService",
				"getEventJSP", this.owner, new Long(calendarIds[calendarIndex]), (new Long(idItem)));

		request.setAttribute("Base_Item", event);
		event.repeatCount = this.calendarIndex;
		event.confirmed = calendars[calendarIndex].writable;
		event.hidden2 = calendars[calendarIndex].shareable;

		forward2("/CalendarView.jsp");
	}

	/**
	 * Parses one text date field; callers treat 0 as absent and then read the split day/month/year
	 * fields.
	 */
	private long getDateParam(String prefix) throws Exception {
		String stringDate = getParam(prefix, false);
		return CalendarServlet.parseDateTime(getSession(), stringDate);
	}

	/**
	 * Builds the instant in the session's calendar; month is 0-based, and seconds and milliseconds
	 * are zeroed so equal fields give equal times.
	 */
	private long toTimeMillis(int day, int month, int year, int hour, int minute) throws Exception {
		Calendar c = CalendarServlet.buildCalendar(getSession());
		c.set(year, month, day, hour, minute, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime().getTime();
	}

	/**
	 * Midnight of the recurrence end day, built from three required fields.
	 */
	private long getRecurrencyEndMillis() throws Exception {
		int day = getRequiredIntParam("RecurrencyEnd_day");
		int month = getRequiredIntParam("RecurrencyEnd_month") - 1;
		int year = getRequiredIntParam("RecurrencyEnd_year");

		return toTimeMillis(day, month, year, 0, 0);
	}

	/**
	 * The time of day comes from To_hhmm when present, which must be exactly four characters, else
	 * from To_hour and To_minute. Example: To_day=5, To_month=3, To_hhmm=1415 gives 14:15 on 5
	 * March.
	 */
	private long getToMillis() throws Exception {
		int day = getRequiredIntParam("To_day");
		int month = getRequiredIntParam("To_month") - 1;
		int year = getRequiredIntParam("To_year");

		String hhmm = getParam("To_hhmm", false);
		int hour;
		int minute;
		if (hhmm != null) {
			// The length check runs first so the substrings below cannot throw; non-digits produce
			// the same localized message.
			if (hhmm.length() != 4)
				throw new LocalizedException("Invalid format: must be HHMM");
			try {
				hour = Integer.parseInt(hhmm.substring(0, 2));
				minute = Integer.parseInt(hhmm.substring(2, 4));
			} catch (NumberFormatException e) {
				throw new LocalizedException("Invalid format: must be HHMM");
			}
		} else {
			hour = getIntParam("To_hour", false);
			minute = getIntParam("To_minute", false);
		}

		return toTimeMillis(day, month, year, hour, minute);
	}

	/**
	 * Same as getToMillis for the From fields, except that a full day ignores the time and returns
	 * midnight.
	 */
	private long getFromMillis(boolean fullDay) throws Exception {

		int day = getRequiredIntParam("From_day");
		int month = getRequiredIntParam("From_month") - 1;
		int year = getRequiredIntParam("From_year");

		if (fullDay)
			return toTimeMillis(day, month, year, 0, 0);

		String hhmm = getParam("From_hhmm", false);
		int hour;
		int minute;
		if (hhmm != null) {
			if (hhmm.length() != 4)
				throw new LocalizedException("Invalid format: must be HHMM");
			try {
				hour = Integer.parseInt(hhmm.substring(0, 2));
				minute = Integer.parseInt(hhmm.substring(2, 4));
			} catch (NumberFormatException e) {
				throw new LocalizedException("Invalid format: must be HHMM");
			}
		} else {
			hour = getIntParam("From_hour", false);
			minute = getIntParam("From_minute", false);
		}

		return toTimeMillis(day, month, year, hour, minute);
	}

	/**
	 * True when Is_full_day is 1, or when both the From and To times are 00:00.
	 */
	private boolean isFullDay() throws Exception {
		if (getIntParam("Is_full_day", false) == 1)
			return true;
		return (isMidnight("From_hhmm", "From_hour", "From_minute") && isMidnight("To_hhmm", "To_hour", "To_minute"));
	}

	/**
	 * Reads the time from the same hhmm-or-fields sources as the From and To readers; true only
	 * for hour 0 and minute 0.
	 */
	private boolean isMidnight(String hhmmParameter, String hourParameter, String minuteParameter) throws Exception {
		String hhmm = getParam(hhmmParameter, false);
		int hour;
		int minute;
		if (hhmm != null) {
			hour = Integer.parseInt(hhmm.substring(0, 2));
			minute = Integer.parseInt(hhmm.substring(2, 4));
		} else {
			hour = getIntParam(hourParameter, false);
			minute = getIntParam(minuteParameter, false);
		}
		return (hour == 0 && minute == 0);
	}

	/**
	 * Builds a new item or loads an existing one, fills it from the form and saves it in one
	 * service call. calendarId stays 0 unless an existing item should move. For a new item,
	 * Id_Calendar picks the target calendar by changing calendarIndex, and an unknown id falls
	 * back to index 0.
	 */
	private void saveEvent(boolean forTask) throws Exception {
		long idItem = getRequiredLongParam("IDItem");

		CalendarEvent item;
		long calendarId = 0; //calendar to move it to (0 doesnt move)
		if (idItem == 0) {
			item = new CalendarEvent(getRequiredParam("Title"));
			long fromCalendar = getLongParam("Id_Calendar", false);

			if (fromCalendar != 0)
				this.calendarIndex = indexOfCalendar(fromCalendar);
		} else {
			item = (CalendarEvent) BaseServlet.serviceLocator.invokeService("CalendarService", "getEvent",
					this.owner, new Long(calendarIds[calendarIndex]), new Long(idItem));

			long newCalendarId = getLongParam("Id_Calendar", false);

			//see if user wants to move the event to another calendar
			if (newCalendarId > 0) {
				// Choosing the calendar the item is already in leaves the move target at 0.
				if (calendarIds[calendarIndex] != newCalendarId)
					calendarId = newCalendarId;
			}
		}

		item.description = getParam("Description", false);
		item.location = getParam("Location", false);
		item.setTitle(getRequiredParam("Title"));
		item.title = getRequiredParam("Title");
		if (!forTask) {

			// The text date field wins; the split fields are read only when it parses to 0.
			item.endTime = getDateParam("To");
			if (item.endTime == 0)
				item.endTime = getToMillis();

			item.startTime = getDateParam("From");
			// Computed before the start time is built so that a full day ignores the From time.
			boolean fullDay = isFullDay();

			if (item.startTime == 0)
				item.startTime = getFromMillis(fullDay);

			// Full-day events get end equal to start and priority 1; timed events get priority 0.
			if (fullDay) {
				item.endTime = item.startTime;
				item.priority = 1;
			} else {
				item.priority = 0;

				//keep the end time after the start time
				if (item.startTime == item.endTime) {
					// Example: From and To both at 10:00 on a day that is not full gives end
					// 10:00:01.
					item.endTime = item.endTime + 1000;
				}
			}
			// Reminder_delta is stored through setEventId, defaulting to 0.
			item.setEventId(getLongParamOrDefault("Reminder_delta", 0));

			item.setRecurrenceType(getIntParam("RecurrencyType", false));

			// Recurrence fields are read only when the recurrence type is non-zero. The day
			// flags 0 to 6 are read only for 2.
			if (item.getRecurrenceType() != 0) {
				//weekly
				if (item.getRecurrenceType() == 2) {
					// Reads RecurrencyDaysOfWeek_0 to _6 into array indices 0 to 6.
					boolean[] days = new boolean[7];
					for (int i = 0; i < 7; i++) {
						days[i] = getBooleanParam("RecurrencyDaysOfWeek_" + i);
					}
					item.setWeekDays(days);
				}
				item.setRecurrence(getRequiredIntParam("RecurrencyInterval"));
				String hasRecurrencyEnd = getParam("RecurrencyHasEnd", false);
				// Any value of RecurrencyHasEnd makes the end date fields required; otherwise 0 is
				// stored as the end.
				if (hasRecurrencyEnd != null) {
					item.setReminderTime(getRecurrencyEndMillis());
				} else {
					item.setReminderTime(0);
				}
			}
		} else { //for tasks
			// Due_date 0 sets the end to now; any other value reads the To date, and 1 also sets
			// deleted. Tasks then store the same instant as start and end.
			int due = getRequiredIntParam("Due_date");
			item.deleted = due == 1; //Mark as non due date

			if (due == 0)
				item.endTime = System.currentTimeMillis(); //Mark as current time
			else {
				item.endTime = getDateParam("To");
				if (item.endTime == 0)
					item.endTime = getToMillis(); //reuse field
			}

			item.startTime = item.endTime;
			item.priority = 2;

			String isDone = getParam("IsDone", false);
			// recurring carries the done flag; only the exact string "true" sets it.
			item.recurring = isDone != null && isDone.equals("true");
		}

		// Saved against the current calendar, with the move target computed above.
		BaseServlet.serviceLocator.invokeService("CalendarService", "saveEvent", this.owner, new Long(
				calendarIds[calendarIndex]), new Long(calendarId), item);
		BaseServlet.serviceLocator.reload();

		// For tasks this is the due instant, since start was set equal to end.
		pendingDate = item.startTime;
		if (forTask) {
			showInfo("Task saved");
			showTaskList();
		} else {
			showInfo("Event saved");
			showView();
		}
	}

	/**
	 * Fetches whole weeks around the month. from is the 1st moved to weekStartDay within its week.
	 * to is the month's last day moved to weekStartDay within its week, plus one week. Weeks are
	 * as the session calendar defines them.
	 */
	private void showMonthView() throws Exception {
		long time = getCurrentDate();
		Date d1 = new Date(time);
		Calendar calendar = CalendarServlet.buildCalendar(getSession());
		calendar.setTime(d1);
		int weekStartDay = CalendarServlet.getFirstDayOfWeek(getSession());

		calendar.set(Calendar.DAY_OF_MONTH, 1);
		// setTime(getTime()) forces the pending day change to be computed before the day-of-week
		// set, so the week move works from the 1st.
		calendar.setTime(calendar.getTime());
		// The 1st of the month, at the same time of day as the resolved date.
		long startMonth = calendar.getTimeInMillis();

		calendar.set(Calendar.DAY_OF_WEEK, weekStartDay);

		Date from = calendar.getTime();
		calendar.setTime(d1);
		calendar.add(Calendar.MONTH, 1);
		calendar.set(Calendar.DAY_OF_MONTH, 1);
		// Next month's 1st minus one day is this month's last day.
		calendar.add(Calendar.DAY_OF_YEAR, -1);
		calendar.setTime(calendar.getTime());
		calendar.set(Calendar.DAY_OF_WEEK, weekStartDay);
		calendar.add(Calendar.WEEK_OF_YEAR, 1);
		Date to = calendar.getTime();

		Long from1 = new Long(from.getTime());
		Long to1 = new Long(to.getTime());

		ExtendedEvent[] collections = (ExtendedEvent[]) BaseServlet.serviceLocator.invokeService("CalendarService",
				"getEventsJSP", this.owner, calendarIds, from1, to1);

		prepareEvents(collections);

		request.setAttribute("Calendar_start", from1);
		request.setAttribute("Calendar_end", to1);
		request.setAttribute("Calendar_Collections", collections);
		request.setAttribute("Calendar_startmonth", new Long(startMonth));
		forward2("/CalendarMonthView.jsp");
	}

	/**
	 * One week, starting at weekStartDay within the week that contains the resolved date.
	 */
	private void showWeekView() throws Exception {
		long time = getCurrentDate();
		Calendar calendar = CalendarServlet.buildCalendar(getSession());
		calendar.setTime(new Date(time));
		calendar.set(Calendar.DAY_OF_WEEK, CalendarServlet.getFirstDayOfWeek(getSession()));

		Date from = calendar.getTime();
		calendar.add(Calendar.WEEK_OF_YEAR, 1);
		Date to = calendar.getTime();

		Long from1 = new Long(from.getTime());
		Long to1 = new Long(to.getTime());

		ExtendedEvent collections[] = (ExtendedEvent[]) BaseServlet.serviceLocator.invokeService(
				"CalendarService", "getEventsJSP", this.owner, calendarIds, from1, to1);
		prepareEvents(collections);

		request.setAttribute("Calendar_start", from1);
		request.setAttribute("Calendar_end", to1);
		request.setAttribute("Calendar_Collections", collections);
		forward2("/CalendarWeekView.jsp");
	}

	/**
	 * The window runs from the resolved date to the same time one calendar day later.
	 */
	private void showDayView() throws Exception {
		long bfrom = getCurrentDate();
		Calendar calendar = CalendarServlet.buildCalendar(getSession());
		calendar.setTime(new Date(bfrom));
		calendar.add(Calendar.DAY_OF_YEAR, 1);

		long bto = calendar.getTime().getTime();

		ExtendedEvent collections[] = (ExtendedEvent[]) BaseServlet.serviceLocator.invokeService(
				"CalendarService", "getEventsJSP", this.owner, calendarIds, new Long(bfrom), new Long(bto));
		prepareEvents(collections);
		request.setAttribute("Calendar_start", new Long(bfrom));
		request.setAttribute("Calendar_end", new Long(bto));
		request.setAttribute("Calendar_Collections", collections);
		forward2("/CalendarDayView.jsp");
	}

	private void showView() throws Exception {
		getParam("SortDir", false);

		// A missing or unrecognised View shows the day view.
		String view = getParam("View", false);
		if (view == null)
			showDayView();
		else if (view.equals("Day"))
			showDayView();
		else if (view.equals("Week"))
			showWeekView();
		else if (view.equals("Month"))
			showMonthView();
		else
			showDayView();
	}

	/**
	 * Like viewItem, but IDItem 0 does not open a new-item form.
	 */
	private void viewTask() throws Exception {
		long idItem = getRequiredLongParam("IDItem");

		ExtendedEvent item = (ExtendedEvent) BaseServlet.serviceLocator.invokeService("CalendarService",
				"getEventJSP", this.owner, new Long(calendarIds[calendarIndex]), (new Long(idItem)));
		item.repeatCount = calendarIndex;
		item.confirmed = calendars[calendarIndex].writable;
		item.hidden2 = calendars[calendarIndex].shareable;

		request.setAttribute("Base_Item", item);
		forward2("/TaskView.jsp");
	}

	/**
	 * listTasks must run first because it creates taskList; both the start and end attributes are
	 * the resolved current date.
	 */
	private void showTaskList() throws Exception {
		listTasks(calendarIds);

		TreeNode[] collections = taskList.getItems();
		prepareEvents(collections);

		request.setAttribute("Calendar_start", new Long(getCurrentDate()));
		request.setAttribute("Calendar_end", new Long(getCurrentDate()));
		request.setAttribute("Base_Objects", collections);
		request.setAttribute("Base_RepeatAction", "ViewTaskList");

		forward2("/TaskList.jsp");
	}

	/**
	 * Lists the children of the user's calendar base, sorted with the shared helper; calendarIds
	 * is not used here.
	 */
	private void showFolderBase() throws Exception {
		TreeNode folderBase = getList(1);

		TreeNode[] items = new TreeNode[folderBase.childCount()];
		int i = 0;
		Enumeration en = folderBase.children();
		while (en.hasMoreElements()) {
			items[i++] = (TreeNode) en.nextElement();
		}
		SortUtil.sort(items, BaseServlet.helper);

		request.setAttribute("Base_Folder", folderBase);
		request.setAttribute("Base_Objects", items);
		forward2("/CalendarBase.jsp");
	}

	/**
	 * The permission check and owner lookup run before any action, including ViewBase.
	 */
	protected void runAction(String action) throws Exception {
		request.setAttribute("Manage_GroupName", "Calendar");

		getUserAccount().checkPermission("use_calendars");

		owner = getUserKey();

		if (action.equals("ViewBase")) {
			showFolderBase();
		} else {
			// Selected ids take precedence over the IDFolder list and the full base.
			long[] ids = parseSelectedIds(true);

			if (ids.length > 0) {
				calendarIds = ids;
				calendars = loadCalendars(calendarIds);
			}

    	    if (calendarIds == null) {
    	    	String lowCapCharacterParam = getParam("IDFolder", false);

    	    	if (lowCapCharacterParam != null) {
    	    		calendarIds = CalendarServlet.splitIds(lowCapCharacterParam);
    	    		calendars = loadCalendars(calendarIds);
    	    	}	
    	    }
    	    
    	    if (calendarIds == null) {
    	    	
    	    	// Fallback: all calendars under the base, in child order, so calendars and
    	    	// calendarIds stay aligned.
    	    	TreeNode folderBase = (CalendarFolder) getList(1);
    	    	int count = folderBase.childCount();
    	    	calendars = new SharedCalendar[count];
    	    	calendarIds = new long[count];
    	    	int i = 0;
    	    	Enumeration en = folderBase.children();
    	    	while (en.hasMoreElements()) {
    	    		calendars[i] = (SharedCalendar) en.nextElement();
    	    		calendarIds[i] = calendars[i].getId();
    	    		i++;
    	    	}
    	    }
			// A negative or too large index falls back to the first calendar.
			calendarIndex = getIntParam("Calendar_index", false);
			if (calendarIndex < 0 || calendarIndex >= calendarIds.length)
				calendarIndex = 0; //out of range, use default
			request.setAttribute("Calendar_Calendars", calendars);
			request.setAttribute("Calendar_Index", new Integer(calendarIndex));

			// Any other action name throws ContactException with code 1.
			if (action.compareTo("ViewFolder") == 0) {
				showView();
			} else if (action.compareTo("EditItem") == 0) {
				editEvent(false);
			} else if (action.compareTo("EditTask") == 0) {
				editEvent(true);
			} else if (action.compareTo("ViewItem") == 0) {
				viewItem();
			} else if (action.compareTo("UpdateEvent") == 0) {
				saveEvent(false);
			} else if (action.compareTo("UpdateTask") == 0) {
				saveEvent(true);
			} else if (action.compareTo("DeleteEvent") == 0) {
				deleteEventOrTask(false);
			} else if (action.compareTo("DeleteTask") == 0) {
				deleteEventOrTask(true);
			} else if (action.compareTo("ViewTask") == 0) {
				viewTask();
			} else if (action.compareTo("ViewTaskList") == 0) {
				showTaskList();
			} else if (action.compareTo("SetTaskDone") == 0) {
				markTaskDone();
			} else if (action.compareTo("SetTaskNotDone") == 0) {
				markTaskNotDone();
			} else if (action.compareTo("SetTaskGroupDone") == 0) {
				markTaskGroupDone();
			} else if (action.compareTo("SetTaskGroupNotDone") == 0) {
				markTaskGroupNotDone();
			} else if (action.compareTo("DeleteTasks") == 0) {
				deleteTaskGroup();
			} else
				throw new ContactException(1, action);
		}

	}

	CalendarController(CalendarServlet servlet) {
		super(servlet);
	}
}
