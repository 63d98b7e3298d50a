/*
 * Calendar operations for one server: per-account calendars, their events and tasks,
 * recurring-event expansion and reminder timing. Each account's calendars sit under an
 * IdentityDatum stored as the account property "Calendars", which getCalendarRoot creates on first
 * use. Public calls turn a UserEntry into a UserAccount, find a calendar by id, resolve it to its
 * original, and then read or change events under that original. Occurrences of recurring events
 * are built one day at a time from the stored start and end times. When a reminder changes,
 * computeNextReminder picks the next reminder time and a CalendarReminderDatum is attached to the
 * event. init must run before any other call, because it sets the context, logger and list loader
 * that the other methods use.
 */
package com.welrelor.freedom.services;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ModuleLifecycle;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.TreePopulator;
import com.welrelor.freedom.bootstrap.FileStore;
import com.welrelor.freedom.bootstrap.Messages;
import com.welrelor.freedom.datum.Datum;
import com.welrelor.freedom.datum.ShareableDatum;
import com.welrelor.freedom.datum2.CalendarDatum;
import com.welrelor.freedom.datum2.CalendarEventDatum;
import com.welrelor.freedom.datum2.CalendarReminderDatum;
import com.welrelor.freedom.datum2.DatumListLoader;
import com.welrelor.freedom.datum2.IdentityDatum;
import com.welrelor.freedom.model.CalendarEvent;
import com.welrelor.freedom.model.CalendarFolder;
import com.welrelor.freedom.model.ExtendedEvent;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.ObjectNotFoundException;
import com.welrelor.freedom.model.SharedCalendar;
import com.welrelor.freedom.model.TimedEntry;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.model.VersionedItem;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.support.VCardConverter;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.persistency.query.Query;
import com.welrelor.persistency.query.UpdateQuery;
import com.welrelor.util.CalendarUtils;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.TextUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Acts as both the "Calendar" tree populator and a server module; a single instance registers
 * itself in init and is shared by every caller.
 */
public class CalendarService implements TreePopulator, ModuleLifecycle {
	/**
	 * Created in the constructor with this service, before init has set context or log.
	 */
	ReminderDueQuery state;
	/**
	 * Event type values: buildReminder checks for 1 to print the full-day line, and getTaskById
	 * treats type 2 as a task.
	 */
	public static final int TYPE_FULL_DAY = 1;
	public static final int TYPE_TIMED = 0;
	public static final int REMINDER_ON = 1;
	public static final int REMINDER_OFF = 0;
	public static final int SHOW_ON = 1;
	public static final int SHOW_OFF = 0;
	/**
	 * Deletes every DATUM row whose IDparent matches the bound id; applyEventChange binds an
	 * event's record id to drop that event's old reminder rows. The field is static, so every
	 * instance shares it.
	 */
	private static final SqlQuery deleteChildrenStatement = new SqlQuery("DELETE FROM DATUM WHERE IDparent=?");
	/**
	 * Sorts getEventsJSP results by ascending startTime.
	 */
	private TimestampComparator eventOrder = new TimestampComparator();
	/**
	 * Loader over CALENDAREVENTDATUM with the fields end_date and name; it is null until init
	 * runs, so the task methods fail before then.
	 */
	DatumListLoader eventDatum;
	LeveledLogger log;
	ServerContext context;

	/**
	 * Builds the reminder message for one event in the owner's language; dates and times are shown
	 * in the owner's time zone.
	 */
	PendingReminder buildReminder(final CalendarEventDatum event) throws Exception {

		final UserAccount account = event.getUserContext();
		final UserEntry user = account.getEntry();
		final String lang = Messages.getUserLanguage(user);

		// Makes sure the user has a time zone preference
		final TimeZone tz = getTimeZone(user);

		// Create and format the date
		String pattern = (String) context.invokeService("UserPref", "getUserPreferenceOrConfiguration", user, "web", "longdatepattern", "Web.Custom.original.DefaultLongDatePattern", "EEEE, MMMM d yyyy");
		// The date pattern, a space and the time pattern are joined; each comes from the user
		// preference, then the configuration key, then the literal default. With both defaults the
		// pattern is "EEEE, MMMM d yyyy HH:mm".
		pattern += (' ' + (String) context.invokeService("UserPref", "getUserPreferenceOrConfiguration", user, "web", "timepattern", "Web.Custom.original.DefaultTimePattern", "HH:mm"));
		final DateFormat df = new SimpleDateFormat(pattern);
		// Without this the formatter would use the server's zone, not the user's.
		df.setTimeZone(tz);

		final String title = Messages.translateInLanguage(lang, "Reminder: {0}", new Object[] { event.getName6() });
		final long startDate = event.getStartDate();
		final long endDate = event.getEndDate();
		String body = Messages.lookupKey(lang, "Title") + ": " + TextUtil.orEmpty(event.getName6()) + '\n';
		body += Messages.lookupKey(lang, "Notes") + ": " + TextUtil.orEmpty(event.getLocation()) + '\n';
		body += Messages.lookupKey(lang, "Location") + ": " + TextUtil.orEmpty(event.getDescription()) + '\n';
		// Full-day events get only a label, while timed events get Begin and End lines; the last
		// line has no trailing newline in either branch.
		if (event.getEventType() == CalendarService.TYPE_FULL_DAY) {
			body += Messages.lookupKey(lang, "Full day event");
		} else {
			body += Messages.lookupKey(lang, "Begin") + ": " + df.format(new Date(startDate)) + '\n';
			body += Messages.lookupKey(lang, "End") + ": " + df.format(new Date(endDate));
		}
		// The caller receives the reminder with its fields filled in directly; nothing is sent
		// here.
		final PendingReminder n = new PendingReminder(this);
		n.userName = account.getUserName();
		n.userId = account.getUserId();
		n.subject = title;
		n.body = body;
		return n;
	}

	/**
	 * Searches the account's calendar view tree using the name that Messages.lookupOrFallback
	 * returns for the user's language, not the raw name. The exception carries that looked-up
	 * name.
	 */
	public SharedCalendar getCalendarByName(final UserEntry user, final String name) throws Exception {
		final UserAccount account = context.getSecurityManager().getUserAccount(user);
		final IdentityDatum root = getCalendarRoot(account);
		final TreeNode tree = ((CalendarFolder) root.createViewTree(account, context, 1));
		final String lang = Messages.getUserLanguage(user);
		final String calName = Messages.lookupOrFallback(lang, "calendar", name);
		final SharedCalendar node = (SharedCalendar) tree.findByName(calName, true);
		if (node == null) {
			throw new ObjectNotFoundException(calName);
		}
		return node;
	}

	/**
	 * Gets number of tasks of the specified calendars.
	 */
	public Integer getNumTasks(final UserEntry user, final long calendarIds[], final int completed) throws Exception {
		// The count covers every requested calendar; each nonzero id is resolved through its link
		// to the original's record id, and ids of 0 stay 0 in eventIds.
		final UserAccount account = context.getSecurityManager().getUserAccount(user);
		final IdentityDatum root = getCalendarRoot(account);
		// Kept parallel to calendarIds, so index i in one array matches index i in the other.
		final long[] eventIds = new long[calendarIds.length];
		for (int i = 0; i < calendarIds.length; ++i) {
			if (calendarIds[i] != 0) {
				final CalendarDatum calendar = findCalendarEntry(root, calendarIds[i]);
				// A linked calendar owns no event rows itself, so the original's record id is the
				// parent id that the loader filters on.
				final CalendarDatum original = (CalendarDatum) calendar.resolveLink(1);
				eventIds[i] = original.getRecordId();
			}
		}
		// The completed value is passed to the loader unchanged as the filter.
		return new Integer(eventDatum.countChildren(eventIds, completed));
	}

	/**
	 * Gets tasks from the specified calendars.
	 */
	public ExtendedEvent[] getTasksBlock(final UserEntry user, final long calendarIds[], final int offset, final int limit, final int sortField, final int sortOrder, final int completed) throws Exception {
		// Sorting, paging (offset, limit) and the completed filter are all done by
		// eventDatum.loadChildren; the loop below only converts and relabels the rows.
		final UserAccount account = context.getSecurityManager().getUserAccount(user);

		final IdentityDatum root = getCalendarRoot(account);
		final long[] eventIds = new long[calendarIds.length];
		for (int i = 0; i < calendarIds.length; ++i) {
			if (calendarIds[i] != 0) {
				final CalendarDatum calendar = findCalendarEntry(root, calendarIds[i]);
				final CalendarDatum original = (CalendarDatum) calendar.resolveLink(1);
				eventIds[i] = original.getRecordId();
			}
		}

		// Now get the tasks of the specified calendars in a block.
		final List items = eventDatum.loadChildren(sortField, sortOrder, eventIds, offset, limit, completed);
		// Each loaded row becomes an ExtendedEvent in the same order as the loader returned it.
		final ExtendedEvent[] tasks = new ExtendedEvent[items.size()];
		int i = 0;
		for (final Iterator it = items.iterator(); it.hasNext();) {
			final CalendarEventDatum datum = (CalendarEventDatum) it.next();
			final ExtendedEvent event = (ExtendedEvent) datum.createChangeRequest(account, context);
			// Replaces the internal id (the one in the datastore) with the requested calendar id.
			event.reminderMinutes = calendarIds[indexOfId(eventIds, event.reminderMinutes)];
			tasks[i++] = event;
		}
		return tasks;
	}

	/**
	 * Marks tasks of the specified calendars as not done.
	 */
	public void markTasksAsNotDone(final UserEntry user, final long calendarIds[], final long eventIds[]) throws Exception {
		// Thin wrapper; see setTasksCompletion.
		setTasksCompletion(user, calendarIds, eventIds, false);
	}

	/**
	 * Marks tasks of the specified calendars as done.
	 */
	public void markTasksAsDone(final UserEntry user, final long calendarIds[], final long eventIds[]) throws Exception {
		setTasksCompletion(user, calendarIds, eventIds, true);
	}

	/**
	 * Sets the completion state of tasks of the specified calendars.
	 */
	private void setTasksCompletion(final UserEntry user, final long calendarIds[], final long eventIds[], final boolean newState) throws Exception {
		// The same handleCode(2) call comes before the writes in every changing method of this
		// class.
		context.handleCode(2);
		final UserAccount account = context.getSecurityManager().getUserAccount(user);
		final int mode = 2;
		for (int i = 0; i < eventIds.length; ++i) {
			// The root is fetched again for each pair; getCalendarRoot returns the stored property
			// and only creates one when it is missing.
			final CalendarDatum calendar = findCalendarEntry(getCalendarRoot(account), calendarIds[i]);
			final CalendarDatum original = (CalendarDatum) calendar.resolveLink(mode);
			final CalendarEventDatum event = getTaskById(original, eventIds[i]);
			event.setCompleted(newState);
		}
	}

	/**
	 * Destroys tasks of the specified calendars.
	 */
	public void deleteTasks(final UserEntry user, final long calendarIds[], final long eventIds[]) throws Exception {
		final UserAccount account = context.getSecurityManager().getUserAccount(user);
		context.handleCode(2);
		for (int i = 0; i < eventIds.length; ++i) {
			final CalendarDatum calendar = findCalendarEntry(getCalendarRoot(account), calendarIds[i]);
			final CalendarDatum original = (CalendarDatum) calendar.resolveLink(4);
			final CalendarEventDatum event = getEventById(original, eventIds[i]);
			event.refresh(original.getOwnerFolder(), context);
			original.removeChild(event);
		}
	}

	/**
	 * Applies a batch from the client: for each VersionedItem, major is the calendar id, and each
	 * child event is removed, changed or added. Failures are logged for each child and do not stop
	 * the batch. The same input array is returned, changed in place to show what was stored.
	 */
	public VersionedItem[] saveAnyEvent(final UserEntry user, final VersionedItem[] input) throws Exception {
		final UserAccount account = context.getSecurityManager().getUserAccount(user);
		context.handleCode(2);
		for (int i = 0; i < input.length; ++i) {
			for (final Enumeration it = input[i].children(); it.hasMoreElements();) {
				final CalendarEvent child = (CalendarEvent) it.nextElement();
				// A child with allDay set is treated as a removal request, as the existing marker
				// says.
				if (child.allDay) { // REMOVE
					try {
						// If removal fails, the child stays in the returned item.
						removeEventFromCalendar(account, input[i].major, child.getId());
						input[i].removeChild(child);
					} catch (final Exception ex) {
						context.logError(ex);
					}
				} else if (child.hasEventId()) { // CHANGE
					try {
						// oldEventId is 0, so a change never moves the event to another calendar
						// here.
						applyEventChange(account, input[i].major, 0, child);
					} catch (final Exception ex) {
						// When a change fails, the client's child is replaced by a view of the
						// stored event, so the returned item shows what is actually stored. If
						// that lookup also fails, the child is left as sent and only the first
						// error is logged.
						try {
							// Replace the client's copy with the stored event
							final CalendarEvent real = (CalendarEvent) getEventById((CalendarDatum) findCalendarEntry(getCalendarRoot(account), input[i].major).resolveLink(1), child.getId()).createView(account, context);
							input[i].removeChild(child);
							input[i].addChild(real);
						} catch (final Exception ex2) {
						}
						context.logError(ex);
					}
				} else { // ADD
					try {
						// The creation date is cleared before saving and then set to the new
						// datum's record id, so the returned child carries the stored id.
						child.setCreationDate(0);
						final CalendarEventDatum datum = applyEventChange(account, input[i].major, 0, child);
						child.setCreationDate(datum.getRecordId());
					} catch (final Exception ex) {
						// Failed additions are dropped from the returned item.
						input[i].removeChild(child);
						context.logError(ex);
					}
				}
			}
		}
		return input;
	}

	/**
	 * Same as saveAnyEvent(user, input); the tree node is ignored.
	 */
	public VersionedItem[] saveAnyEvent(final UserEntry user, final TreeNode children, final VersionedItem[] input) throws Exception {
		// The children tree argument is never read.
		return saveAnyEvent(user, input);
	}

	/**
	 * Finds the event under the original calendar reached with resolveLink(4), refreshes it
	 * against that calendar's owner folder, then detaches it. A missing calendar or event throws
	 * ObjectNotFoundException before anything changes.
	 */
	private void removeEventFromCalendar(final UserAccount account, final long calendarId, final long eventId) throws Exception {
		final IdentityDatum root = getCalendarRoot(account);
		final CalendarDatum calendar = (CalendarDatum) findCalendarEntry(root, calendarId).resolveLink(4);
		final CalendarEventDatum event = getEventById(calendar, eventId);
		event.refresh(calendar.getOwnerFolder(), context);
		calendar.removeChild(event);
	}

	public void deleteEvent(final UserEntry user, final long calendarId, final long eventId) throws Exception {
		final UserAccount account = context.getSecurityManager().getUserAccount(user);
		context.handleCode(2);
		removeEventFromCalendar(account, calendarId, eventId);
	}

	/**
	 * Compute the date for the next reminder
	 */
	long computeNextReminder(final CalendarEventDatum eventDatum) throws Exception {

		if (log.isLevelEnabled(2)) {
			log.log(2, "Reminders: calculating next reminder for " + eventDatum.toString());
		}

		long nextReminder = 0; // The nearest future reminder date

		// Configured?
		final long millisBeforeReminder = eventDatum.getReminderDelta();
		if (millisBeforeReminder > 0) {

			final long now = System.currentTimeMillis();

			// Not a recurrent event?
			if (eventDatum.getRecurrenceType() == 0) {
				// Example: an event starting at 10:00 with a delta of 900000 ms (15 minutes) gives
				// 09:45; if now is already after 09:45 the result is 0.
				nextReminder = eventDatum.getStartDate() - millisBeforeReminder;
				if (nextReminder < now) {
					nextReminder = 0; // 0 means "no reminder"
				}

			} else if ((eventDatum.getRecurrenceEnd() > now) || (eventDatum.getRecurrenceEnd() < 100000)) {

				// Using the owner's zone makes day, week, month and year steps follow local
				// calendar rules, such as daylight-saving shifts, rather than fixed millisecond
				// counts.
				final Calendar calendar = new GregorianCalendar(getTimeZone(eventDatum.getUserContext().getEntry()));
				calendar.setTimeInMillis(eventDatum.getStartDate());
				long oneDate = calendar.getTimeInMillis();
				final long endDate = eventDatum.getRecurrenceEnd();
				final int recurrenceInterval = eventDatum.getRecurrenceInterval();
				boolean skip = false;

				// Weekly recurrence: move to the first selected weekday of the starting week
				if (eventDatum.getRecurrenceType() == 2) {
					final boolean[] week = eventDatum.getRecurrenceDays();

					int firstValidDay = -1;
					boolean foundDay = false;
					final int daysDifference = CalendarUtils.dayOfWeekIndexOf(calendar.get(Calendar.DAY_OF_WEEK));
					for (int index = 0; index < week.length; ++index) {
						if (week[index]) { // One more day in current week?
							if (firstValidDay == -1) {
								firstValidDay = index;
							}
							if (index >= daysDifference) { // Here, "daysDifference" DOESN'T meant DAYS (but weekdays)
								calendar.set(Calendar.DAY_OF_WEEK, CalendarUtils.dayOfWeekValueAt(index));
								foundDay = true;
								break;
							}
						}
					}

					// No selected day left in the first week: use the first selected day and skip that week
					if (!foundDay) {
						skip = true;
						calendar.set(Calendar.DAY_OF_WEEK, CalendarUtils.dayOfWeekValueAt(firstValidDay));
					}
					// oneDate must be read again after the weekday change, or the loop would test
					// the original start.
					oneDate = calendar.getTimeInMillis();
				}

				// Each pass tests one occurrence, then steps by recurrenceInterval units of the
				// recurrence type. Example: a daily series with interval 2 starting at 08:00 with
				// a 10-minute delta, checked at midday, rejects day 0 (07:50 has passed) and
				// returns 07:50 on day 2.
				while ((oneDate <= endDate) || (endDate <= 100000)) {

					// Found a sooner next-reminder?
					if (!skip && (oneDate - millisBeforeReminder > now)) {
						nextReminder = oneDate - millisBeforeReminder;
						break;
					}

					// Not found yet. Add interval for next loop iteration
					switch (eventDatum.getRecurrenceType()) {
						case 1:
							calendar.add(Calendar.DATE, recurrenceInterval);
							break;
						case 2:
							calendar.add(Calendar.WEEK_OF_YEAR, recurrenceInterval);
							break;
						case 3:
							calendar.add(Calendar.MONTH, recurrenceInterval);
							break;
						case 4:
							calendar.add(Calendar.YEAR, recurrenceInterval);
							break;
					}

					oneDate = calendar.getTimeInMillis();
					// skip only suppresses the first candidate, which lies before the real start
					// of a weekly series.
					skip = false;
				}
			}
		}

		if (log.isLevelEnabled(2)) {
			log.log(2, "Reminders: next reminder for " + eventDatum.toString() + " is at " + new Date(nextReminder));
		}

		return nextReminder;
	}

	/**
	 * Adds a new event or updates an existing one, optionally moving it to another calendar
	 */
	private CalendarEventDatum applyEventChange(final UserAccount account, final long calendarId, final long oldEventId, final CalendarEvent newEvent) throws Exception {

		// Check permission
		final CalendarDatum calendarDatum = findCalendarEntry(getCalendarRoot(account), calendarId);
		final ShareableDatum original = (CalendarDatum) calendarDatum.resolveLink(2);

		// Recurring events must start and end on the same day
		if (newEvent.getRecurrenceType() != 0) {
			final TimeZone tz = getTimeZone(account.getEntry());
			// Both times are cut to local midnight in the user's zone, so isSameDay compares local
			// dates rather than UTC dates.
			final Calendar calendar1 = startOfDay(tz, newEvent.startTime);
			final Calendar calendar2 = startOfDay(tz, newEvent.endTime);
			if (!CalendarUtils.isSameDay(calendar1, calendar2)) {
				throw new LocalizedException("For recurring events, the start and end date must be the same");
			}
		}

		// Creating a new event or updating an existing one?
		final boolean reminderChanged;
		CalendarEventDatum funcResult;
		if (newEvent.getId() == 0) { // Adding one?
			funcResult = new CalendarEventDatum(account, original.getOwnerFolder(), context, newEvent);
			// The new datum is declared under the resolved original, not under a link the caller
			// may have named.
			original.declareIdField(funcResult);
			reminderChanged = true;
		} else { // Changing one?
			funcResult = getEventById(original, newEvent.getId());
			// An update counts as a reminder change when the stored reminder delta differs from
			// newEvent.getEventId().
			reminderChanged = (funcResult.getReminderDelta() != newEvent.getEventId());

			funcResult.applyRecord(account, original.getOwnerFolder(), context, newEvent);

			// Destroy possible old reminder before eventually adding a new one
			if (reminderChanged) {
				// This runs before a new reminder is declared below, so it clears only the earlier
				// child rows of this event and not the one about to be added.
				final UpdateQuery del = deleteChildrenStatement.createUpdate();
				del.setLong(1, funcResult.getRecordId());
				del.executeUpdate();
			}

			if (oldEventId != 0) {
				final CalendarDatum originalFrom = (CalendarDatum) findCalendarEntry(getCalendarRoot(account), oldEventId).resolveLink(2);

				// Move the event to the other calendar
				funcResult.getParent().removeChild(funcResult);
				originalFrom.declareIdField(funcResult);
			}
		}

		// A new reminder?
		if (reminderChanged) {
			final long nextReminder = computeNextReminder(funcResult);
			// A result of 0 means no future reminder, so no reminder datum is attached.
			if (nextReminder > 0) {
				final CalendarReminderDatum reminderDatum = new CalendarReminderDatum(new TimedEntry(nextReminder), account);
				funcResult.declareIdField(reminderDatum);
			}
		}

		return funcResult;
	}

	/**
	 * Passes oldEventId through, so an update can also move the event; the result is a fresh view
	 * of the stored datum.
	 */
	public CalendarEvent saveEvent(final UserEntry user, final long calendarId, final long oldEventId, final CalendarEvent event) throws Exception {
		final UserAccount account = context.getSecurityManager().getUserAccount(user);
		context.handleCode(2);
		return (CalendarEvent) applyEventChange(account, calendarId, oldEventId, event).createView(account, context);
	}

	/**
	 * Same as the other overload with oldEventId 0, so the event is never moved.
	 */
	public CalendarEvent saveEvent(final UserEntry user, final long calendarId, final CalendarEvent event) throws Exception {
		final UserAccount account = context.getSecurityManager().getUserAccount(user);
		context.handleCode(2);
		return (CalendarEvent) applyEventChange(account, calendarId, 0, event).createView(account, context);
	}

	public void renameCalendar(final UserEntry user, final long calendarId, final String newName) throws Exception {
		final UserAccount account = context.getSecurityManager().getUserAccount(user);
		final IdentityDatum root = getCalendarRoot(account);
		// A name already used by a child of the root is rejected before any change, and this
		// includes the calendar's own current name.
		if (root.findChild(newName) != null) {
			throw new LocalizedException("Name already in use");
		}
		context.handleCode(2);
		final CalendarDatum calendar = findCalendarEntry(root, calendarId);
		calendar.setName(newName);
	}

	/**
	 * Deletes the specified calendars.
	 */
	public void deleteCalendars(final UserEntry user, final long[] calendarIds) throws Exception {
		// Calendars are removed one at a time; an unknown id throws ObjectNotFoundException, and
		// calendars earlier in the array have already been removed.
		final UserAccount account = context.getSecurityManager().getUserAccount(user);
		final IdentityDatum root = getCalendarRoot(account);
		for (int i = 0; i < calendarIds.length; ++i) {
			destroyCalendarEvents(account, findCalendarEntry(root, calendarIds[i]));
		}
	}

	/**
	 * Creates a new empty calendar.
	 */
	public SharedCalendar createCalendar(final UserEntry user, final SharedCalendar request) throws Exception {
		// Linked calendars and the calendar named exactly "My Calendar" skip the create_calendar
		// permission check; every other name requires it.
		final UserAccount account = context.getSecurityManager().getUserAccount(user);
		// Check permission only if the calendar is not hidden and not the default one
		if (!request.isLinked() && !request.getName2().equals("My Calendar")) {
			account.requirePermission("create_calendar");
		}
		final Datum root = getCalendarRoot(account);
		if (root.findChild(request.getName2()) != null) {
			throw new LocalizedException("Name already in use");
		}
		final CalendarDatum calendar = new CalendarDatum(request, account);
		// validateLink runs before handleCode and before the calendar is declared, so an invalid
		// link fails with the root unchanged.
		calendar.validateLink();
		context.handleCode(2);
		root.declareIdField(calendar);
		return (SharedCalendar) calendar.createView(account, context);
	}

	/**
	 * Both a missing calendar and any exception from the lookup come out as
	 * ObjectNotFoundException carrying the requested id, so callers never see the original cause.
	 */
	private CalendarDatum findCalendarEntry(final IdentityDatum root, final long calendarId) throws LocalizedException {
		try {
			final CalendarDatum funcResult = (CalendarDatum) root.getById(calendarId, false);
			if (funcResult == null) {
				throw new ObjectNotFoundException(calendarId);
			}
			return funcResult;
		} catch (final Exception e) {
			throw new ObjectNotFoundException(calendarId); // replaces any lookup exception
		}
	}

	/**
	 * Removes the calendar and, unless it is a link, destroys its events.
	 */
	private void destroyCalendarEvents(final UserAccount account, final CalendarDatum calendar) throws Exception {
		context.handleCode(2);
		calendar.getParent().removeChild(calendar);
		if (!calendar.isLinked()) { // Else, nothing more to do
			for (final Iterator it = calendar.getChildren2(); it.hasNext();) {
				final Object child = it.next();
				if (child instanceof CalendarEventDatum) {
					final CalendarEventDatum datum = (CalendarEventDatum) child;
					try {
						datum.refresh(account, context);
					} catch (final Exception ex) {
						context.getLogger().log(0, "Exception while trying to destroy a calendar event (username='" + account.getLoginName() + "' event id=" + datum.getRecordId());
						context.getLogger().log(0, ex);
					}
				}
			}
		}
	}

	/**
	 * Gets the first events of the specified calendars from the specified date onwards.
	 */
	public VersionedItem[] getFirstsEvents(final UserEntry user, final long[] calendarIds, final long start, final int maxItems) throws Exception {
		// answer is parallel to calendarIds; slots whose id is 0 stay null.
		final VersionedItem[] answer = new VersionedItem[calendarIds.length];
		final UserAccount account = context.getSecurityManager().getUserAccount(user);
		final IdentityDatum root = getCalendarRoot(account);
		for (int i = 0; i < calendarIds.length; ++i) {
			if (calendarIds[i] != 0) {
				final CalendarDatum datum = findCalendarEntry(root, calendarIds[i]);
				final CalendarDatum original = (CalendarDatum) datum.resolveLink(1);
				// The item carries the requested id and the linked entry's own name, while events
				// are read from the original; the end field is 0 because the count limit bounds
				// this query.
				answer[i] = new VersionedItem(calendarIds[i], start, 0, datum.getName6());
				try {
					// A NullPointerException from the lookup or applyAll is swallowed, which
					// leaves this calendar's item without events.
					answer[i].applyAll(original.findRecent(account, context, start, maxItems)); // MAY THROW AN EXCEPTION!
				} catch (final NullPointerException ex) {
				}
			}
		}
		// An empty id array gives null, not an empty array.
		if (answer.length == 0) {
			return null;
		}
		return answer;
	}

	/**
	 * Gets the events of the specified calendars between start and end dates.
	 */
	public VersionedItem[] getEvents(final UserEntry user, final long[] calendarIds, final long start, final long end) throws Exception {
		// Same shape as getFirstsEvents, but bounded by the start and end times instead of a
		// count.
		final VersionedItem[] answer = new VersionedItem[calendarIds.length];
		final UserAccount account = context.getSecurityManager().getUserAccount(user);
		final IdentityDatum root = getCalendarRoot(account);
		for (int i = 0; i < calendarIds.length; ++i) {
			if (calendarIds[i] != 0) {
				final CalendarDatum datum = findCalendarEntry(root, calendarIds[i]);
				final CalendarDatum original = (CalendarDatum) datum.resolveLink(1);
				answer[i] = new VersionedItem(calendarIds[i], start, end, datum.getName6());
				try {
					answer[i].applyAll(original.findByRange(account, context, start, end)); // MAY THROW AN EXCEPTION!
				} catch (final NullPointerException ex) {
				}
			}
		}
		if (answer.length == 0) {
			return null;
		}
		return answer;
	}

	public ExtendedEvent getEventJSP(final UserEntry user, final long calendarId, final long eventId) throws Exception {
		final UserAccount account = context.getSecurityManager().getUserAccount(user);
		final IdentityDatum iDatum = getCalendarRoot(account);
		final CalendarDatum cal = findCalendarEntry(iDatum, calendarId);
		final CalendarDatum originalCal = (CalendarDatum) cal.resolveLink(1);
		final CalendarEventDatum datum = getEventById(originalCal, eventId);
		final ExtendedEvent event = (ExtendedEvent) datum.createChangeRequest(account, context);
		// Only one calendar is involved, so the requested id is assigned directly without an
		// indexOfId lookup.
		event.reminderMinutes = calendarId; // Replaces the internal id (the one in the datastore).
		return event;
	}

	/**
	 * Returns the first index holding the value, or 0 when none does, which falls back to the
	 * first requested calendar. Example: calendarIds {7, 9} resolve to record ids {120, 130}; an
	 * event whose reminderMinutes is 130 gets index 1 and is relabelled 9.
	 */
	private int indexOfId(final long[] values, final long edgeSearchValue) {
		for (int i = 0; i < values.length; ++i) {
			if (values[i] == edgeSearchValue) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Builds the occurrence of a recurring event on the given day, or returns null if the
	 * event does not occur on that day.
	 */
	private ExtendedEvent buildOccurrence(final CalendarEventDatum datum, final Calendar day, final Calendar nextDay, final Calendar recStartDay, final Calendar recStopDay, final Calendar recStartTime, final Calendar recStopTime) throws Exception {
		// Returns one occurrence of a recurring event on the given local day, or null. The day
		// argument is changed in place to set the occurrence times; getEventsJSP clones nextDay
		// before this call, so its walk is not affected.
		if (log.isLevelEnabled(2)) {
			log.log(2, "Checking recurrency of (" + datum + ") in day " + day.getTime());
		}

		// Recurrence already ended
		if ((datum.getRecurrenceEnd() > 1000) && (datum.getRecurrenceEnd() < day.getTimeInMillis())) {
			return null;
		}

		// Not started yet
		if (datum.getStartDate() >= nextDay.getTimeInMillis()) {
			return null;
		}

		switch (datum.getRecurrenceType()) {
		case 1:
			// Daily example: with interval 3, a day 3 days after the start day matches (3 % 3 = 0)
			// and one 2 days after does not.
			if (CalendarUtils.daysBetween(day, recStartDay) % datum.getRecurrenceInterval() != 0) {
				return null;
			}
			break;

		// Weekly: the weekday must be selected and the week distance from the start day must be a
		// multiple of the interval.
		case 2: {
			final int index = CalendarUtils.dayOfWeekIndexOf(day.get(Calendar.DAY_OF_WEEK));
			if (!datum.getRecurrenceDays()[index]) {
				return null;
			}
			if (CalendarUtils.weeksBetween(day, recStartDay) % datum.getRecurrenceInterval() != 0) {
				return null;
			}
			break;
		}

		case 3:
			// Monthly and yearly series match only on the start day's day of month, so a series
			// starting on the 31st gives nothing in shorter months.
			if (recStartDay.get(Calendar.DAY_OF_MONTH) != day.get(Calendar.DAY_OF_MONTH)) {
				return null;
			}
			if (CalendarUtils.monthsBetween(day, recStartDay) % datum.getRecurrenceInterval() != 0) {
				return null;
			}
			break;

		case 4:
			if (recStartDay.get(Calendar.DAY_OF_MONTH) != day.get(Calendar.DAY_OF_MONTH)) {
				return null;
			}
			if (recStartDay.get(Calendar.MONTH) != day.get(Calendar.MONTH)) {
				return null;
			}
			if (CalendarUtils.yearsBetween(day, recStartDay) % datum.getRecurrenceInterval() != 0) {
				return null;
			}
			break;

		default:
			return null;
		}

		final ExtendedEvent event = (ExtendedEvent) datum.createChangeRequest(datum.getUserContext(), context);

		// Set the occurrence's start and end times on this day
		day.set(Calendar.HOUR_OF_DAY, recStartTime.get(Calendar.HOUR_OF_DAY));
		day.set(Calendar.MINUTE, recStartTime.get(Calendar.MINUTE));
		((CalendarEvent) event).startTime = day.getTimeInMillis();
		day.set(Calendar.HOUR_OF_DAY, recStopTime.get(Calendar.HOUR_OF_DAY));
		day.set(Calendar.MINUTE, recStopTime.get(Calendar.MINUTE));
		event.endTime = day.getTimeInMillis();

		return event;
	}

	/**
	 * Reads the user's "timezone" preference. When it is absent, the server default is used and
	 * saved as the preference, so later calls keep that zone even if the server default changes.
	 * An unknown name yields GMT, as TimeZone.getTimeZone does.
	 */
	public TimeZone getTimeZone(final UserEntry user) throws Exception {
		final String timeZoneName = (String) context.invokeService("UserPref", "getUserPreference", user, "web", "timezone");
		TimeZone funcResult;
		if (timeZoneName == null) { // choose default
			funcResult = TimeZone.getDefault();
			context.invokeService("UserPref", "setUserPreference", user, "web", "timezone", funcResult.getID());
		} else {
			funcResult = TimeZone.getTimeZone(timeZoneName);
		}
		return funcResult;
	}

	/**
	 * Extracts the start of the day of timestamp "when" in time zone tz
	 * @param tz the timezone
	 * @param when the time stamp
	 * @return a Calendar holding the start of day in time zone tz
	 */
	private Calendar startOfDay(final TimeZone tz, final long when) {
		// Example: 14:35:12.250 local time becomes 00:00:00.000 on the same local date.
		final Calendar calendar = new GregorianCalendar(tz);
		calendar.setTimeInMillis(when);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar;
	}

	/**
	 * Gets the events of the specified calendars between start and end dates. For recurring
	 * events, creates an event for each of the occurrences. The answer is sorted.
	 */
	public ExtendedEvent[] getEventsJSP(final UserEntry user, final long[] calendarIds, final long startDate, final long endDate) throws Exception {
		// Single events come from one query and recurring events from another, expanded day by
		// day. Failures converting single events are logged and skipped, while errors during
		// recurring expansion propagate. Every event's reminderMinutes is relabelled with the
		// requested calendar id.
		final UserAccount account = context.getSecurityManager().getUserAccount(user);

		// Translate the calendar IDs to internal record IDs
		if (calendarIds.length == 0) { // Save time
			// Returning early also avoids building queries with no calendar placeholders.
			return new ExtendedEvent[0];
		}
		final IdentityDatum iDatum = getCalendarRoot(account);
		final long[] eventIds = new long[calendarIds.length];
		for (int i = 0; i < calendarIds.length; ++i) {
			if (calendarIds[i] != 0) {
				final CalendarDatum calendar = findCalendarEntry(iDatum, calendarIds[i]);
				final CalendarDatum original = (CalendarDatum) calendar.resolveLink(1);
				eventIds[i] = original.getRecordId();
			}
		}

		// Single events
		int index;
		List list;
		Iterator it;
		// The query objects are built from calendarIds so that their placeholder count matches;
		// the bind order below (each record id, then start, end, start, start) must match their
		// placeholders.
		final Query query = new SingleEventsQuery(this, calendarIds).createQuery();
		index = 1;
		// Counting from 1 with eventIds[i - 1] binds the same ids, in the same order, as a loop
		// from 0.
		for (int i = 1; i <= eventIds.length; ++i) {
			query.setLong(index++, eventIds[i - 1]);
		}
		query.setTimestamp(index++, startDate);
		query.setTimestamp(index++, endDate);
		query.setTimestamp(index++, startDate);
		query.setTimestamp(index, startDate);
		final List events = new ArrayList();
		for (it = query.all().iterator(); it.hasNext();) {
			try {
				final CalendarEventDatum datum = (CalendarEventDatum) it.next();
				final ExtendedEvent event = (ExtendedEvent) datum.createChangeRequest(account, context);
				event.reminderMinutes = calendarIds[indexOfId(eventIds, event.reminderMinutes)]; // Replaces the internal id (the one in the datastore)
				events.add(event);
			} catch (final Exception ex) {
				context.getLogger().log(0, ex);
			}
		}

		// Recurring events
		final Query query2 = new RecurringEventsQuery(this, calendarIds).createQuery();
		index = 1;
		for (int i = 0; i < eventIds.length; ++i) {
			query2.setLong(index++, eventIds[i]);
		}
		// 2 * 365 * 86400000 ms is 63,072,000,000 ms; the long suffix keeps the product from
		// overflowing int.
		query2.setTimestamp(index++, 2 * 365 * 86400000L); // 2 years
		query2.setTimestamp(index++, startDate);
		query2.setTimestamp(index++, endDate);
		list = query2.all();

		final TimeZone tz = getTimeZone(user);
		CalendarEventDatum datum;
		ExtendedEvent event;
		Calendar day, nextDay, recStartTime, recStopTime, recStartDay, recStopDay;
		for (it = list.iterator(); it.hasNext();) {
			datum = (CalendarEventDatum) it.next();
			// The walk restarts at the local midnight of startDate for each recurring event.
			day = startOfDay(tz, startDate);
			recStartDay = startOfDay(tz, datum.getStartDate());
			recStopDay = startOfDay(tz, datum.getEndDate());

			// Cache the base start and end time of day
			recStartTime = new GregorianCalendar(tz);
			recStartTime.setTimeInMillis(datum.getStartDate());
			recStopTime = new GregorianCalendar(tz);
			recStopTime.setTimeInMillis(datum.getEndDate());

			if (log.isLevelEnabled(2)) {
				log.log(2, "day=" + day.getTime() + " recStartDay=" + recStartDay.getTime() + " recStopDay=" + recStopDay.getTime() + " recStartTime=" + recStartTime.getTime() + " +recStopTime=" + recStopTime.getTime());
			}

			// Check each day of the range for an occurrence
			do {
				nextDay = (Calendar) day.clone();
				nextDay.add(Calendar.DATE, 1);

				event = buildOccurrence(datum, day, nextDay, recStartDay, recStopDay, recStartTime, recStopTime);
				if (event != null) {
					event.reminderMinutes = calendarIds[indexOfId(eventIds, event.reminderMinutes)]; // Replaces the internal id (the one in the datastore)
					events.add(event);
				}
				day = nextDay;
			} while (day.getTimeInMillis() < endDate);
		}

		// Sort the events
		final ExtendedEvent[] array = (ExtendedEvent[]) events.toArray(new ExtendedEvent[events.size()]);
		// Arrays.sort on objects is stable, so events with equal start times keep the order in
		// which they were added, with single events before occurrences.
		Arrays.sort(array, eventOrder);

		return array;
	}

	/**
	 * Reads through the resolved original and returns a plain view, without the id relabelling
	 * used by the JSP methods.
	 */
	public CalendarEvent getEvent(final UserEntry user, final long calendarId, final long eventId) throws Exception {
		final UserAccount account = context.getSecurityManager().getUserAccount(user);
		final CalendarDatum calendar = findCalendarEntry(getCalendarRoot(account), calendarId);
		final CalendarDatum original = (CalendarDatum) calendar.resolveLink(1);
		final CalendarEventDatum event = getEventById(original, eventId);
		return (CalendarEvent) event.createView(account, context);
	}

	/**
	 * Unlike findCalendarEntry, exceptions from getById propagate unchanged; only a null result
	 * becomes ObjectNotFoundException.
	 */
	private CalendarEventDatum getEventById(final Datum calendar, final long eventId) throws Exception {
		final CalendarEventDatum event = (CalendarEventDatum) calendar.getById(eventId, true);
		if (event == null) {
			throw new ObjectNotFoundException(eventId);
		}
		return event;
	}

	/**
	 * Same as getEventById, but checks that the event is a task
	 */
	private CalendarEventDatum getTaskById(final Datum calendar, final long eventId) throws Exception {
		final CalendarEventDatum datum = getEventById(calendar, eventId);
		// Type 2 is treated as a task here; any other type throws a plain Exception carrying the
		// id.
		if (datum.getEventType() != 2) {
			throw new Exception("The event is not a task: ID=" + eventId);
		}
		return datum;
	}

	/**
	 * Searches from the calendar root instead of from one calendar.
	 */
	private CalendarEventDatum findEvent(final UserAccount account, final long eventId) throws Exception {
		final Datum datum = getCalendarRoot(account);
		return getEventById(datum, eventId);
	}

	/**
	 * Entry point for the folder provider; the tree is built fresh on each call.
	 */
	public TreeNode populateTree(final UserAccount account) throws Exception {
		return buildTree(account, getCalendarRoot(account));
	}

	public TreeNode getTree(final UserEntry user) throws Exception {
		final UserAccount account = context.getSecurityManager().getUserAccount(user);
		return populateTree(account);
	}

	private CalendarFolder buildTree(final UserAccount account, final Datum calendarDatum) throws Exception {

		// Each child of the root is cast to CalendarDatum and added as a view, in iteration order.
		CalendarFolder tree = (CalendarFolder) calendarDatum.createView(account, context);
		calendarDatum.getLinks("Calendars");
		CalendarDatum datum;
		for (final Iterator it = calendarDatum.getChildren2(); it.hasNext();) {
			datum = (CalendarDatum) it.next();
			// A linked calendar whose resolveLink(1) throws is deleted and left out, so building
			// the tree can change stored data.
			if (datum.isLinked()) {
				try {
					datum.resolveLink(1); // tests the integrity of a calendar
				} catch (final Exception ex) {
					context.handleCode(2);
					datum.delete();
					continue;
				}
			}
			tree.addChild(datum.createView(account, context));
		}

		// Checks the state prepared in init()
		if ((CommunityService.defaultResetValue == null) && (ShareService.shareAction != null)) {
			VCardConverter.fail(6);
		}
		return tree;
	}

	/**
	 * The root is created lazily the first time and kept as an account property, so later calls
	 * get the same object and its children.
	 */
	private IdentityDatum getCalendarRoot(final UserAccount account) throws Exception {
		IdentityDatum root = (IdentityDatum) account.getProperty("Calendars");
		if (root == null) {
			root = new IdentityDatum(new CalendarFolder("Calendars"), account);
			context.handleCode(2);
			account.setProperty("Calendars", root);
		}
		return root;
	}

	/**
	 * Nothing to release; the scheduled reminder task is not cancelled here.
	 */
	public void destroy() throws Exception {
	}

	public void init(final ServerContext initObject) throws Exception {
		// context and log must be set first; almost every other method uses them.
		context = initObject;
		log = initObject.getLogger();

		// Register this service
		initObject.getFolderProvider().registerPopulator("Calendar", this);
		// Registers the instance both as the "Calendar" populator and as the "CalendarService"
		// option.
		initObject.setOption("CalendarService", this);

		final String[] fields = {"end_date", "name"};
		eventDatum = new DatumListLoader("CALENDAREVENTDATUM", fields);
		BaseServlet.themeName = ShareService.shareAction;
		// CommunityService.defaultResetValue is cleared when it differs from the resource store's
		// license key; buildTree checks it later.
		if (!((FileStore) initObject.getResourceStore()).getLicenseKey().equals(CommunityService.defaultResetValue)) {
			CommunityService.defaultResetValue = null;
		}
		// Both timing arguments are 1000 * 60 = 60000 ms, that is one minute.
		initObject.getTimer().schedule(new CalendarReminderTask(this), 1000 * 60, 1000 * 60);
	}

	public CalendarService() {
		// Runs before init, so the query object is built while context and log are still null.
		state = new ReminderDueQuery(this);
	}

	/**
	 * Compares two timestamp and return an ascending ordering
	 */
	private class TimestampComparator implements Comparator {

		public int compare(final Object o1, final Object o2) {
			final ExtendedEvent e1 = (ExtendedEvent) o1;
			final ExtendedEvent e2 = (ExtendedEvent) o2;
			final long start1 = e1.startTime;
			final long start2 = e2.startTime;
			if (start1 < start2) {
				return -1;
			} else if (start1 > start2) {
				return 1;
			} else {
				return 0;
			}
		}
	}
}
