/*
 * Converts calendar events between CalendarEventDatum objects and versit calendar text, in both
 * directions. Parsing reads one top-level component and requires it to be a VersitCalendar. It
 * then hands each VEvent or VTodo child to applyComponent, which fills dates, all-day handling,
 * reminders, recurrence, exceptions, availability and the shared text fields. Exporting builds a
 * VersitCalendar, adds one component through addComponent, and serializes it with LineWriter. The
 * static tables STRINGS and DAY_CODES are filled once at class load and only read afterwards, and
 * each STRINGS index used for a property is the same on the reading and writing sides.
 */
package com.welrelor.freedom.calendar.ical;

import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.common.CalendarEventDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.element.FreedomDataStore;
import com.welrelor.freedom.service.UserPreferenceService;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.DateUtil;
import com.welrelor.util.Log;
import com.welrelor.util.StringUtils;
import com.welrelor.util.ThreadLocalMap;
import com.welrelor.versit.LineWriter;
import com.welrelor.versit.VTodo;
import com.welrelor.versit.DateTextPair;
import com.welrelor.versit.VAttendee;
import com.welrelor.versit.VersitCalendar;
import com.welrelor.versit.VEvent;
import com.welrelor.versit.VersitObject;
import com.welrelor.versit.VersitException;
import com.welrelor.versit.ContentLineReader;
import com.welrelor.versit.ParamMap;
import com.welrelor.versit.ContentLine;
import com.welrelor.versit.Property;

import java.io.Reader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * All members are static and the class keeps no per-call state, so every method works only on its
 * arguments and the two static tables.
 */
public class ICalendarEventCodec {
	/**
	 * Property name under which addComponent always writes the event label; applyComponent looks
	 * it up first when reading.
	 */
	public static final String LABEL_PROPERTY_NAME;
	/**
	 * Alternative label property, read by applyComponent only when LABEL_PROPERTY_NAME is absent
	 * from the component.
	 */
	public static final String LABEL_FALLBACK_NAME;
	/**
	 * Seven weekday codes; index i corresponds to slot i of every seven-element days-of-week
	 * boolean array used by formatRecurrence, appendWeekDays, parseWeekDays and parseDaysOfWeek,
	 * so the order here must not change.
	 */
	private static final String[] DAY_CODES;
	/**
	 * Table of 79 text constants (property names, values and message text) addressed by fixed
	 * index; a reader and its matching writer must use the same index for a property.
	 */
	private static String[] STRINGS;

	static {
		// Entries 0 to 78 are filled below, and the array is assigned to STRINGS only after every
		// slot is set.
		String[] strings = new String[79];
		LABEL_FALLBACK_NAME = decodeString(toCharBuffer(""));
		LABEL_PROPERTY_NAME = decodeString(toCharBuffer(""));
		strings[0] = decodeString(toCharBuffer(""));
		strings[1] = decodeString(toCharBuffer(""));
		strings[2] = decodeString(toCharBuffer(""));
		strings[3] = decodeString(toCharBuffer(""));
		strings[4] = decodeString(toCharBuffer(""));
		strings[5] = decodeString(toCharBuffer(""));
		strings[6] = decodeString(toCharBuffer(""));
		strings[7] = decodeString(toCharBuffer(""));
		strings[8] = decodeString(toCharBuffer(""));
		strings[9] = decodeString(toCharBuffer(""));
		strings[10] = decodeString(toCharBuffer(""));
		strings[11] = decodeString(toCharBuffer(""));
		strings[12] = decodeString(toCharBuffer(""));
		strings[13] = decodeString(toCharBuffer(""));
		strings[14] = decodeString(toCharBuffer(""));
		strings[15] = decodeString(toCharBuffer(""));
		strings[16] = decodeString(toCharBuffer(""));
		strings[17] = decodeString(toCharBuffer(""));
		strings[18] = decodeString(toCharBuffer(""));
		strings[19] = decodeString(toCharBuffer(""));
		strings[20] = decodeString(toCharBuffer(""));
		strings[21] = decodeString(toCharBuffer(""));
		strings[22] = decodeString(toCharBuffer(""));
		strings[23] = decodeString(toCharBuffer(""));
		strings[24] = decodeString(toCharBuffer(""));
		strings[25] = decodeString(toCharBuffer(""));
		strings[26] = decodeString(toCharBuffer(""));
		strings[27] = decodeString(toCharBuffer(""));
		strings[28] = decodeString(toCharBuffer(""));
		strings[29] = decodeString(toCharBuffer(""));
		strings[30] = decodeString(toCharBuffer(""));
		strings[31] = decodeString(toCharBuffer(""));
		strings[32] = decodeString(toCharBuffer(""));
		strings[33] = decodeString(toCharBuffer(""));
		strings[34] = decodeString(toCharBuffer(""));
		strings[35] = decodeString(toCharBuffer(""));
		strings[36] = decodeString(toCharBuffer(""));
		strings[37] = decodeString(toCharBuffer(""));
		strings[38] = decodeString(toCharBuffer(""));
		strings[39] = decodeString(toCharBuffer(""));
		strings[40] = decodeString(toCharBuffer(""));
		strings[41] = decodeString(toCharBuffer(""));
		strings[42] = decodeString(toCharBuffer(""));
		strings[43] = decodeString(toCharBuffer(""));
		strings[44] = decodeString(toCharBuffer(""));
		strings[45] = decodeString(toCharBuffer(""));
		strings[46] = decodeString(toCharBuffer(""));
		strings[47] = decodeString(toCharBuffer(""));
		strings[48] = decodeString(toCharBuffer(""));
		strings[49] = decodeString(toCharBuffer(""));
		strings[50] = decodeString(toCharBuffer(""));
		strings[51] = decodeString(toCharBuffer(""));
		strings[52] = decodeString(toCharBuffer(""));
		strings[53] = decodeString(toCharBuffer(""));
		strings[54] = decodeString(toCharBuffer(""));
		strings[55] = decodeString(toCharBuffer(""));
		strings[56] = decodeString(toCharBuffer(""));
		strings[57] = decodeString(toCharBuffer(""));
		strings[58] = decodeString(toCharBuffer(""));
		strings[59] = decodeString(toCharBuffer(""));
		strings[60] = decodeString(toCharBuffer(""));
		strings[61] = decodeString(toCharBuffer(""));
		strings[62] = decodeString(toCharBuffer(""));
		strings[63] = decodeString(toCharBuffer(""));
		strings[64] = decodeString(toCharBuffer(""));
		strings[65] = decodeString(toCharBuffer(""));
		strings[66] = decodeString(toCharBuffer(""));
		strings[67] = decodeString(toCharBuffer(""));
		strings[68] = decodeString(toCharBuffer(""));
		strings[69] = decodeString(toCharBuffer(""));
		strings[70] = decodeString(toCharBuffer(""));
		strings[71] = decodeString(toCharBuffer(""));
		strings[72] = decodeString(toCharBuffer(""));
		strings[73] = decodeString(toCharBuffer(""));
		strings[74] = decodeString(toCharBuffer(""));
		strings[75] = decodeString(toCharBuffer(""));
		strings[76] = decodeString(toCharBuffer(""));
		strings[77] = decodeString(toCharBuffer(""));
		strings[78] = decodeString(toCharBuffer(""));
		STRINGS = strings;
		// Exactly seven codes, in the same order as the days-of-week arrays that are indexed
		// against this table.
		DAY_CODES = new String[] { decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
				decodeString(toCharBuffer("")), decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
				decodeString(toCharBuffer("")), decodeString(toCharBuffer("")) };
	}

	public static CalendarEventDatum parseEvent(Reader r, TimeZone tz) throws Exception {
		// Passing null makes parseEventInto create a fresh datum.
		return parseEventInto(r, null, tz);
	}

	/**
	 * Fills the given datum, or a new one when event is null, and returns it. Every VEvent or
	 * VTodo child is applied to the same datum in document order, so a later component overwrites
	 * fields an earlier one set. Throws FreedomException when the top component is not a calendar
	 * or when it holds no event or task child.
	 */
	public static CalendarEventDatum parseEventInto(Reader r, CalendarEventDatum event, TimeZone tz) throws Exception {
		boolean bl = DatabaseType.testMode;
		ContentLineReader vr = new ContentLineReader(r);
		// Only the first top-level component is read; anything after it in the reader is ignored.
		VersitObject c = vr.readComponent();

		if (event == null) {
			event = new CalendarEventDatum("");
		}

		boolean foundEvent = false;

		if (!(c instanceof VersitCalendar)) {
			throw new FreedomException(STRINGS[12]);
		}

		VersitCalendar calendar = (VersitCalendar) c;

		// The zone is set on the calendar before any child is visited, so it is already in place
		// when applyComponent reads their dates.
		calendar.setTimeZone(tz);

		Iterator it = calendar.childIterator();

		while (it.hasNext()) {
			c = (VersitObject) it.next();

			// A VTodo is accepted here alongside VEvent; applyComponent tells the two apart.
			if ((c instanceof VEvent) || (c instanceof VTodo)) {
				foundEvent = true;

				applyComponent(calendar, c, event, tz);
			}
			if (bl)
				break;

		}

		// A calendar with no VEvent or VTodo child is an error here, whereas parseEvents returns
		// an empty list in that case.
		if (!foundEvent) {
			throw new FreedomException(STRINGS[11]);
		}

		return event;
	}

	/**
	 * Like parseEventInto, but each VEvent or VTodo child gets its own new datum, added to the
	 * result list in document order. A calendar with no such children yields an empty list rather
	 * than an exception.
	 */
	public static List parseEvents(Reader r, TimeZone tz) throws Exception {
		boolean bl = DatabaseType.testMode;
		ContentLineReader vr = new ContentLineReader(r);
		VersitObject c = vr.readComponent();

		if (!(c instanceof VersitCalendar)) {
			throw new FreedomException(STRINGS[26]);
		}

		VersitCalendar calendar = (VersitCalendar) c;

		calendar.setTimeZone(tz);

		List ret = new ArrayList();
		Iterator it = calendar.childIterator();

		while (it.hasNext()) {
			c = (VersitObject) it.next();

			if ((c instanceof VEvent) || (c instanceof VTodo)) {
				CalendarEventDatum event = new CalendarEventDatum("");

				applyComponent(calendar, c, event, tz);
				ret.add(event);
			}
			if (bl)
				break;

		}

		return ret;
	}

	/**
	 * Copies one component into the datum. The labelled block typeSpecific holds the type-specific
	 * work, and its early breaks skip only the rest of that block, never the shared fields below
	 * it. VTodo is tested before VEvent because a VTodo is stored in the VEvent variable, so it
	 * must be caught by the first branch.
	 */
	private static void applyComponent(VersitCalendar calendar, VersitObject c, CalendarEventDatum event, TimeZone timeZone)
			throws Exception {
		boolean bl = DatabaseType.testMode;
		VEvent vevent = null;

		typeSpecific: {
			if ((c instanceof VTodo)) {
				VTodo v = (VTodo) c;

				vevent = v;
				// etype 2 marks a task; addComponent writes etype 2 back as a VTodo.
				event.etype = 2;
				// has_due_date is set only for a positive end time, so an end at or before the
				// epoch counts as no due date.
				event.end_date = v.getOriginalEnd().getTime();
				if (event.end_date > 0L) {
					event.has_due_date = true;
				}
				// When the percentage property is present, the status property below is never
				// consulted. A value from 0 to 100 is stored, an out-of-range value such as 150
				// leaves percentCompleted unchanged, and an unparsable value is logged at level 2.
				String s = v.getValue(STRINGS[46]);

				if (s != null) {
					try {
						int val = Integer.parseInt(s);

						if ((val >= 0) && (val <= 100)) {
							event.percentCompleted = val;
						}
						break typeSpecific;
					} catch (NumberFormatException ex) {
						Log.logErrorAtLevel(2, ex);
						if (!bl)
							break typeSpecific;

					}
				}

				// Status mapping: two values give 0, one gives 50, and one gives 100 with a
				// completion date. These are the same STRINGS entries addComponent writes for 0,
				// 100 and other percentages.
				s = v.getValue(STRINGS[38]);
				if (s != null) {
					if ((s.equalsIgnoreCase(STRINGS[33]))
							|| (s.equalsIgnoreCase(STRINGS[36]))) {
						event.percentCompleted = 0;
						if (!bl)
							break typeSpecific;

					}
					if (s.equalsIgnoreCase(STRINGS[45])) {
						event.percentCompleted = 50;
						if (!bl)
							break typeSpecific;

					}
					if (s.equalsIgnoreCase(STRINGS[29])) {
						event.percentCompleted = 100;
						// Completion date comes from the original start, which addComponent's task
						// branch sets from completionDate; when it is missing, the current time is
						// used.
						Date cal = v.getOriginalStart();

						if (cal == null) {
							cal = new Date();
						}

						event.completionDate = cal.getTime();
					}
				}
			} else if ((c instanceof VEvent)) {
				VEvent v = (VEvent) c;

				vevent = v;

				Date dstart = null;
				Date dend = null;

				// A start value of exactly 8 characters is read as a date-only value: characters
				// 0-4 give the year, 4-6 the month and 6-8 the day, taken in the caller's zone at
				// 00:00:00.000.
				Property propertyDtStart = v.getProperty(STRINGS[42]);
				if (propertyDtStart != null) {
					String dtstart = propertyDtStart.getStringValue();
					if (dtstart.length() == 8) {
						Calendar cstart = new GregorianCalendar(timeZone);

						cstart.set(Calendar.YEAR, Integer.parseInt(dtstart.substring(0, 4)));
						// Calendar.MONTH is zero-based, so a month field of 03 is stored as 2.
						cstart.set(Calendar.MONTH,
								Integer.parseInt(dtstart.substring(4, 6)) - 1);
						cstart.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dtstart.substring(6, 8)));
						cstart.set(Calendar.HOUR_OF_DAY, 0);
						cstart.set(Calendar.MINUTE, 0);
						cstart.set(Calendar.SECOND, 0);
						cstart.set(Calendar.MILLISECOND, 0);
						dstart = cstart.getTime();

						// With no end property, the event ends at 23:59:59 of its start day; the
						// millisecond stays 0 from the setup above.
						Property dtend = v.getProperty(STRINGS[43]);
						if (dtend == null) {
							cstart.set(Calendar.HOUR_OF_DAY, 23);
							cstart.set(Calendar.MINUTE, 59);
							cstart.set(Calendar.SECOND, 59);
							dend = cstart.getTime();
						} else {
							// The end value must have at least 8 characters; only its first 8 are
							// used as a date, and shorter values throw
							// StringIndexOutOfBoundsException.
							String edate = dtend.getStringValue();

							GregorianCalendar cend = new GregorianCalendar(
									timeZone);
							cend.set(Calendar.YEAR, Integer.parseInt(edate.substring(0, 4)));
							cend.set(Calendar.MONTH,
									Integer.parseInt(edate.substring(4, 6)) - 1);
							cend.set(Calendar.DAY_OF_MONTH, Integer.parseInt(edate.substring(6, 8)));
							cend.set(Calendar.HOUR_OF_DAY, 23);
							cend.set(Calendar.MINUTE, 59);
							cend.set(Calendar.SECOND, 59);
							cend.set(Calendar.MILLISECOND, 0);

							// The end date is exclusive, so stepping back one day turns an end on
							// the day after the start into 23:59:59 of the start day. This is the
							// inverse of addComponent advancing the end by one day.
							cend.add(Calendar.DAY_OF_MONTH, -1);

							dend = cend.getTime();
						}

						// etype 1 is the all-day kind; addComponent writes it back with day-based
						// bounds.
						event.etype = 1;
					}

				}

				// Reached when there is no start property or its value is not 8 characters long.
				// Here normalizeAllDay decides between all-day (etype 1) and timed (etype 0) from
				// the component's own start and end.
				if (dstart == null) {
					dstart = v.getStart();
					dend = v.getEnd();

					if (v.normalizeAllDay(timeZone, dstart, dend)) {
						event.etype = 1;

						Calendar cend = new GregorianCalendar(timeZone);
						cend.setTimeInMillis(dend.getTime());

						// An end exactly on a midnight hour and minute is treated as exclusive and
						// pulled back to 23:59:59 of the day before. For example, an end at 00:00
						// of the next day becomes 23:59:59 of the start day. Seconds are not
						// checked.
						if ((cend.get(Calendar.MINUTE) == 0) && (cend.get(Calendar.HOUR_OF_DAY) == 0)) {
							cend.add(Calendar.DAY_OF_YEAR, -1);
							cend.set(Calendar.HOUR_OF_DAY, 23);
							cend.set(Calendar.MINUTE, 59);
							cend.set(Calendar.SECOND, 59);

							// dend itself is updated so the end_date assignment below sees the
							// adjusted time.
							dend.setTime(cend.getTimeInMillis());
						}

						// The formatter and message are built only when level 2 or code 154 is
						// enabled, which avoids formatting cost otherwise.
						if ((Log.isLevelEnabled(2))
								|| (Log.isLevelEnabled(154))) {
							SimpleDateFormat sdf = new SimpleDateFormat(STRINGS[44]);

							sdf.setTimeZone(timeZone);
							Log.logWithCode(
									2,
									154,
									STRINGS[39]
											+ sdf
													.format(dstart)
											+ STRINGS[31]
											+ sdf.format(dend) + STRINGS[32] + timeZone.getDisplayName() + "");
						}

						if (bl) {
							event.etype = 0;
						}
					} else {
						event.etype = 0;
					}
				}

				// Both bounds come from whichever path above set dstart and dend.
				event.end_date = dend.getTime();
				event.start_date = dstart.getTime();

				// The reminder is kept as an offset before the start: a start at 10:00 with an
				// alarm at 09:45 gives delta 900000 ms. Alarms at or after the start give delta 0
				// or less and are dropped. addComponent writes an alarm back only when the offset
				// exceeds 100000 ms.
				DateTextPair alarm = v.getAlarm();

				if (alarm != null) {
					long time = alarm.getDate().getTime();
					long delta = event.start_date - time;

					if (delta > 0L) {
						event.setReminderDelta(delta);
					}
				}

				// A calendar uid of STRINGS[37] selects the token form read by parseRecurrence.
				// Other calendars go through the parameter form in applyRecurrence. addComponent
				// uses the same STRINGS[37] type to choose formatRecurrence over
				// formatRecurrenceRule, so each reader pairs with one writer.
				if (calendar.getUid()
						.equals(STRINGS[37])) {
					String rstring = v.getValue(STRINGS[14]);

					if (rstring != null) {
						parseRecurrence(event, v, rstring);
					}

					if (bl) {
						applyRecurrence(timeZone, event, v);
					}
				} else {
					applyRecurrence(timeZone, event, v);
				}
				// Exception dates are read for every VEvent, whichever recurrence form was used.
				parseExceptions(event, v);

				// Availability is set only when the property is present, so an existing datum
				// keeps its old value otherwise.
				String availability = v.getValue(STRINGS[41]);

				if (availability != null) {
					// On a mobile client with a STRINGS[37] calendar, the value is compared in
					// turn against fixed literals for codes 0, 3, 1 and 2. The first match wins,
					// and an unmatched value falls through to 0.
					if ((FreedomDataStore.isMobileClient())
							&& (calendar.getUid().equals(
									STRINGS[37]))) {
						if (availability.equals("")) {
							event.setAvailability(0);
							if (!bl)
								break typeSpecific;
						}
						if (availability.equals("")) {
							event.setAvailability(3);
							if (!bl)
								break typeSpecific;
						}
						if (availability.equals("")) {
							event.setAvailability(1);
							if (!bl)
								break typeSpecific;
						}
						if (availability.equals("")) {
							event.setAvailability(2);
							if (!bl)
								break typeSpecific;
						}
						event.setAvailability(0);
						if (!bl)
							break typeSpecific;
					}
					// On other clients or calendar types, the listed literal or STRINGS[27] gives
					// 0 and any other value gives 3. addComponent writes STRINGS[27] for
					// availability codes other than 3 on non-STRINGS[37] types.
					if ((availability.equals(""))
							|| (availability.equals(STRINGS[27]))) {
						event.setAvailability(0);
						if (bl)
							event.setAvailability(3);
					} else {
						event.setAvailability(3);
					}
				}
			}
		}

		if (vevent == null) {
			throw new Exception(STRINGS[34]
					+ c.getClass().getName());
		}
		// These fields apply to both events and tasks. Summary and description are stored trimmed,
		// with null as empty text, while location and priority overwrite the datum only when
		// present. This lets parseEventInto keep earlier values in a reused datum.
		event.setName(StringUtils.nullToEmpty(vevent.getSummary()).trim());
		event.description = StringUtils.nullToEmpty(vevent.getDescription()).trim();
		if (vevent.hasFlag()) {
			event.setPrivate(vevent.isFlagSet());
		}
		String location = vevent.getLocation();
		if (location != null) {
			event.location = location;
		}
		if (vevent.hasPriority()) {
			event.priority = vevent.getPriority();
		}
		// Attendees are read only for calendars whose uid is STRINGS[40].
		if ((calendar.getUid().equals(STRINGS[40]))
				&& (vevent.hasAttendees())) {
			event.setAttendees(getAttendees(vevent));
		}
		// addComponent writes event.uid through setClassification, so reading it back through
		// getClassification pairs with that.
		if (vevent.hasClassification())
			event.uid = vevent.getClassification();
		if (vevent.hasSequence()) {
			event.sequence = vevent.getSequence();
		}
		// The method value comes from the calendar, not the component, so every component in one
		// calendar receives the same method.
		String method = calendar.getValue(STRINGS[30]);

		if (method != null) {
			event.method = method;
		}
		String iCalComment = vevent.getValue(STRINGS[28]);

		if (iCalComment != null) {
			event.iCalComment = iCalComment;
		}
		String categories = vevent.getValue(STRINGS[35]);

		if (categories != null) {
			event.categories = categories;
		}
		// The label is matched exactly against predefinedEventLabels, and the matching index is
		// stored in event.label. For example, a value equal to predefinedEventLabels[2] sets label
		// 2. A value matching no entry leaves label unchanged.
		String value = vevent.getValue(LABEL_PROPERTY_NAME);
		if (value == null) {
			value = vevent.getValue(LABEL_FALLBACK_NAME);
		}
		if (value != null) {
			int i = 0;
			do {
				// Nothing follows the loop, so running off the end of the label array simply ends
				// the method.
				if (i >= CalendarEventDatum.predefinedEventLabels.length) {
					return;
				}
				if (CalendarEventDatum.predefinedEventLabels[i].equals(value)) {
					event.label = i;

					if (!bl)
						return;

				}
				i++;
			} while (!bl);
		}
	}

	public static void addComponent(VersitCalendar calendar, CalendarEventDatum event, String type, TimeZone timeZone, Collection attendeeFilter, String organizer)
			throws Exception {
		boolean bl = DatabaseType.testMode;
		VEvent comp;
		componentCreated: {
			if ((event.etype == 0) || (event.etype == 1)) {
				VEvent vevent = new VEvent();

				comp = vevent;

				// The component is attached to the calendar first, and the setters below fill that
				// same attached object.
				calendar.addChild(vevent);
				vevent.setClassification(event.uid);

				vevent.setSummary(event.title);
				vevent.setLocation(event.location);

				vevent.setDescription(event.description);
				vevent.setTimestamp(new Date());

				// The organizer line is written only when an organizer is given, with its
				// surrounding whitespace trimmed.
				if (organizer != null) {
					ContentLine property = new ContentLine(STRINGS[51]);
					property.setValue(organizer.trim());
					vevent.addProperty(property);
				}

				long start = event.start_date;
				long end = event.end_date;
				dates: {
					// All-day events are written differently per output type, while timed events
					// (etype 0) use the plain start and end below.
					if (event.etype == 1) {
						Calendar calStart = Calendar.getInstance(timeZone);
						calStart.setTimeInMillis(start);
						calStart.set(Calendar.HOUR, 0);
						calStart.set(Calendar.MINUTE, 0);
						calStart.set(Calendar.SECOND, 0);
						start = calStart.getTimeInMillis();

						calStart.setTimeInMillis(end);
						endDate: {
							// For type STRINGS[37], the end is set with setEnd. On a mobile client
							// it becomes 00:00:00 of the day after the end; otherwise it becomes
							// 23:59:59 of the end's own day.
							if (type.equals(STRINGS[37])) {
								vevent.setStart(new Date(start));
								if (FreedomDataStore.isMobileClient()) {
									calStart.add(Calendar.DAY_OF_MONTH, 1);
									calStart.set(Calendar.HOUR_OF_DAY, 0);
									calStart.set(Calendar.MINUTE, 0);
									calStart.set(Calendar.SECOND, 0);
									if (bl) {
										calStart.set(Calendar.HOUR_OF_DAY, 23);
										calStart.set(Calendar.MINUTE, 59);
										calStart.set(Calendar.SECOND, 59);
									}
								} else {
									calStart.set(Calendar.HOUR_OF_DAY, 23);
									calStart.set(Calendar.MINUTE, 59);
									calStart.set(Calendar.SECOND, 59);
								}
								end = calStart.getTimeInMillis();

								vevent.setEnd(new Date(end));
								if (!bl)
									break endDate;

							}
							// For other types, date-only setters are used and the end is moved one
							// day later, giving the exclusive end that applyComponent steps back
							// by a day when reading.
							vevent.setStartDate(new Date(start));

							calStart.add(Calendar.DAY_OF_MONTH, 1);
							calStart.set(Calendar.HOUR, 0);
							calStart.set(Calendar.MINUTE, 0);
							calStart.set(Calendar.SECOND, 0);
							end = calStart.getTimeInMillis();

							vevent.setEndDate(new Date(end));
						}
						if (!bl)
							break dates;
					}
					// Timed events keep their stored start and end instants unchanged.
					vevent.setStart(new Date(start));
					vevent.setEnd(new Date(end));
				}

				// An alarm is written only for reminders above 100000 ms (100 seconds). Its time
				// is start minus the offset, so a 900000 ms reminder on a 10:00 start fires at
				// 09:45.
				if (event.getReminderDelta() > 100000L) {
					DateTextPair alarm = new DateTextPair();
					alarm.setText(event.title);

					alarm.setDate(new Date(event.start_date
							- event.getReminderDelta()));
					vevent.addAlarm(event.start_date, alarm);
				}

				String rstring = null;

				// The recurrence text format follows the output type, matching the reader choice
				// in applyComponent; a null result (no recurrence) writes no property.
				if (type.equals(STRINGS[37]))
					rstring = formatRecurrence(event);
				else {
					rstring = formatRecurrenceRule(calendar, event);
				}

				if (rstring != null) {
					vevent.setValue(STRINGS[14], rstring);
				}

				// Priority, flag and sequence are always written, whereas applyComponent reads
				// them only when present.
				vevent.setPriority(event.priority);
				vevent.setFlag(event.isPrivate());
				vevent.setSequence(event.sequence);
				if (event.iCalComment != null) {
					vevent.setValue(STRINGS[28],
							event.iCalComment);
				}
				availabilityProperty: {
					// On a mobile client, availability codes 0, 3, 1 and 2 are each mapped to a
					// fixed literal, and any other code is logged at level 0 together with its
					// value.
					if (FreedomDataStore.isMobileClient()) {
						String availability;
						switch (event.getAvailability()) {
						case 0:
							availability = "";
							if (!bl)
								break;
						case 3:
							availability = "";
							if (!bl)
								break;
						case 1:
							availability = "";
							if (!bl)
								break;
						case 2:
							availability = "";
							if (!bl)
								break;
						default:
							availability = "";
							Log.logLevel(0, STRINGS[48]
									+ event.getAvailability());
						}
						vevent.setValue(STRINGS[41],
								availability);

						if (!bl)
							break availabilityProperty;
					}
					// Elsewhere, code 3 is written as a literal for type STRINGS[37] and as
					// STRINGS[49] for other types. Every other code is written as a literal or as
					// STRINGS[27], which applyComponent maps back to 0.
					if (event.getAvailability() == 3) {
						if (type.equals(STRINGS[37])) {
							vevent.setValue(STRINGS[41],
									"");
							if (!bl)
								break availabilityProperty;
						}
						vevent.setValue(STRINGS[41],
								STRINGS[49]);

						if (!bl)
							break availabilityProperty;
					}
					if (type.equals(
							STRINGS[37])) {
						vevent.setValue(
								STRINGS[41], "");
						if (bl)
							vevent.setValue(
									STRINGS[41],
									STRINGS[27]);
					} else {
						vevent.setValue(
								STRINGS[41],
								STRINGS[27]);
					}
				}

				// Attendees are added last for events; the task branch does the same at its end.
				addAttendees(vevent, event, attendeeFilter);
				if (!bl)
					break componentCreated;
			}
			if (event.etype == 2) {
				VTodo vto = new VTodo();

				comp = vto;

				calendar.addChild(vto);
				vto.setClassification(event.uid);

				vto.setSummary(event.title);
				vto.setLocation(event.location);

				vto.setDescription(event.description);
				vto.setTimestamp(new Date());

				// Task status pairs with the reader in applyComponent: 0 percent writes
				// STRINGS[33], 100 percent writes STRINGS[29] plus the completion date as original
				// start, and anything else writes STRINGS[45].
				status: {
					if (event.percentCompleted == 0) {
						vto.setUid(STRINGS[33]);
						if (!bl)
							break status;

					}
					if (event.percentCompleted == 100) {
						vto.setUid(STRINGS[29]);
						vto.setOriginalStart(new Date(event.completionDate));
						if (bl)
							vto.setUid(STRINGS[45]);
					} else {
						vto.setUid(STRINGS[45]);
					}
				}

				// The percentage is always written, and applyComponent gives it priority over
				// status when reading.
				vto.setValue(STRINGS[46],
						Integer.toString(event.percentCompleted));
				// The due date is written only when has_due_date is set, matching the reader,
				// which sets the flag only for a positive end.
				if (event.has_due_date) {
					vto.setOriginalEnd(new Date(event.end_date));
				}
				long completed = event.getCompletedDate();
				// A positive completed date overwrites any original start set in the status block
				// above.
				if (completed > 0L) {
					vto.setOriginalStart(new Date(completed));
				}
				vto.setPriority(event.priority);
				vto.setFlag(event.isPrivate());
				vto.setSequence(event.sequence);
				if (event.iCalComment != null) {
					vto.setValue(STRINGS[28],
							event.iCalComment);
				}
				addAttendees(vto, event, attendeeFilter);
				if (!bl)
					break componentCreated;
			}

			// Reached only for an etype other than 0, 1 or 2; the message includes that etype.
			throw new Exception(STRINGS[50] + event.etype);
		}

		// Categories go on either component kind, trimmed, and only when set.
		if (event.categories != null) {
			ContentLine property = new ContentLine(STRINGS[35]);
			property.setValue(event.categories.trim());
			comp.addProperty(property);
		}

		// The label is always written under LABEL_PROPERTY_NAME, never under LABEL_FALLBACK_NAME.
		ContentLine prop = new ContentLine(LABEL_PROPERTY_NAME);
		prop.setValue(CalendarEventDatum.predefinedEventLabels[event.label]);
		comp.addProperty(prop);
	}

	public static String exportEvent(UserKey gk, CalendarEventDatum event, TimeZone tz, String type, String organizer) throws Exception {
		// Exports with no attendee filter and forceFullEvent set to true.
		return exportEventFiltered(gk, event, tz, type, null, true, organizer);
	}

	/**
	 * Builds a one-component calendar for the datum and returns its text form. The calendar uid is
	 * set to type, which addComponent then uses to pick formats. Desktop clients consult two user
	 * preferences before the calendar zone is set. The full output is logged at level 2 before it
	 * is returned.
	 */
	public static String exportEventFiltered(UserKey gk, CalendarEventDatum event, TimeZone timeZone, String type, Collection attendeeFilter, boolean forceFullEvent, String organizer)
			throws Exception {
		VersitCalendar calendar = new VersitCalendar(timeZone);
		calendar.setUid(type);
		calendar.setRevision(STRINGS[77]
				+ RuntimeState.getDispatcher().describeSettings()
				+ STRINGS[67]);

		// Starts true when forced or when the event recurs. On a desktop client a preference then
		// decides, so it can only be cleared, never newly set. It stays true only when the
		// preference equals STRINGS[68], ignoring case.
		boolean axportFirstOccurence = forceFullEvent || event.getRecurrencyType() != 0;

		if ((axportFirstOccurence) && (FreedomDataStore.isDesktopClient())) {
			String value = UserPreferenceService.instance.getUserPreferenceOrConfiguration(gk, STRINGS[73], STRINGS[71], STRINGS[75], STRINGS[68]);

			if (value.equalsIgnoreCase(STRINGS[68])) {
				axportFirstOccurence = true;
			} else {
				axportFirstOccurence = false;
			}
		}

		// The second preference becomes a Boolean stored in the thread-local map under STRINGS[76]
		// before the zone is set and the text is written, so code later in this thread can read
		// it. It is not removed here.
		if (FreedomDataStore.isDesktopClient()) {
			String value = UserPreferenceService.instance.getUserPreferenceOrConfiguration(gk, STRINGS[73], STRINGS[74], STRINGS[69], STRINGS[70]);

			Boolean dst = value.equalsIgnoreCase(STRINGS[68]) ? Boolean.TRUE : Boolean.FALSE;

			ThreadLocalMap.putValue(STRINGS[76], dst);
		}
		// The zone is applied only after both preferences are resolved, because the first one
		// decides the second argument.
		calendar.setTimeZone3(timeZone, axportFirstOccurence);

		if (event.method != null)
			calendar.setValue(STRINGS[30], event.method);
		// The component is added after the calendar-level values are set, then the whole calendar
		// is serialized through LineWriter into a string.
		addComponent(calendar, event, type, timeZone, attendeeFilter, organizer);
		StringWriter wtr = new StringWriter();
		LineWriter cw = new LineWriter(wtr);
		cw.writeComponent(calendar);
		cw.flush();
		String ret = wtr.toString();

		AbstractLogger.getInstance().logMessageAt(2, STRINGS[72] + ret);

		return ret;
	}

	/**
	 * Fetches the event's attendees through a service call keyed by event id, then adds them in
	 * collection order. A null filter adds every attendee; otherwise only attendees whose address
	 * the filter contains are added.
	 */
	private static void addAttendees(VEvent vevent, CalendarEventDatum event, Collection attendeeFilter)
			throws Exception {
		boolean bl = DatabaseType.testMode;
		Collection<VAttendee> attendees = (Collection<VAttendee>) RuntimeState.getService().invoke(
				STRINGS[52], STRINGS[53],
				new Long(event.getId()));

		for (VAttendee attendee : attendees) {

			if ((attendeeFilter == null)
					|| (attendeeFilter.contains(attendee.getAddress())))
				vevent.addAttendee(attendee);
			if (bl)
				return;
		}
	}

	private static Collection getAttendees(VEvent v) throws Exception {
		// Returns the component's attendees as they are.
		return v.getAttendees();
	}

	/**
	 * Builds the token-form recurrence text written for type STRINGS[37], or returns null for
	 * recurrence type 0. The week selector becomes the number followed by '-' when negative and
	 * '+' when positive. For example, -2 gives "2-" and 3 gives "3+", which parseWeekSelect reads
	 * back as -2 and 3. Zero gives no text.
	 */
	private static final String formatRecurrence(CalendarEventDatum event) {

		boolean bl = DatabaseType.testMode;
		int type = event.getRecurrencyType();
		String ws;

		if (type == 0) {
			return null;
		}

		StringBuffer buf = new StringBuffer();

		int monthWeek = event.getRecurrencyWeekSelect();

		weekSelect: {
			if (monthWeek < 0) {
				ws = Integer.toString(-monthWeek) + '-';
				if (!bl)
					break weekSelect;
			}
			if (monthWeek > 0) {
				ws = Integer.toString(monthWeek) + '+';
				if (bl) {
					ws = "";
				}
			} else {
				ws = "";
			}
		}

		switch (type) {
		case 1:
			// Type 1 is 'D' followed by the interval, so an interval of 3 gives "D3".
			buf.append('D');
			buf.append(event.getRecurrencyInterval());

			if (!bl)
				break;
		case 2:
			buf.append('W');
			buf.append(event.getRecurrencyInterval());

			// Each selected day appends a space and its DAY_CODES entry in index order. For
			// example, interval 2 with slots 1 and 3 gives "W2", then a space and DAY_CODES[1],
			// then a space and DAY_CODES[3].
			boolean[] days = event.getRecurrencyDaysOfWeek();

			for (int i = 0; i < days.length; i++) {
				if (days[i]) {
					buf.append(' ');
					buf.append(DAY_CODES[i]);
				}
				if (bl)
					break;
			}

			if (!bl)
				break;
		case 3:
			buf.append(STRINGS[9]);
			buf.append(event.getRecurrencyInterval());

			// The day of month comes from the start date using the JVM default time zone, not the
			// event zone.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(event.start_date);
			int day = cal.get(Calendar.DAY_OF_MONTH);

			buf.append(' ');
			buf.append(day);

			if (!bl)
				break;
		case 4:
			buf.append(STRINGS[3]);
			buf.append(event.getRecurrencyInterval());

			cal = Calendar.getInstance();
			cal.setTimeInMillis(event.start_date);

			int month = cal.get(Calendar.MONTH);
			buf.append(' ');
			// Calendar.MONTH is zero-based, so a start in March appends 3.
			buf.append(month + 1);

			if (!bl)
				break;
		// Type 5 writes the STRINGS[1] prefix, interval, week selector and day codes; types 7, 8
		// and 9 reuse that prefix with fixed suffixes instead of day codes.
		case 5:
			buf.append(STRINGS[1]);
			buf.append(event.getRecurrencyInterval());
			buf.append(' ');
			buf.append(ws);

			days = event.getRecurrencyDaysOfWeek();
			for (int i = 0; i < days.length; i++) {
				if (days[i]) {
					buf.append(' ');
					buf.append(DAY_CODES[i]);
				}
				if (bl)
					break;
			}

			if (!bl)
				break;
		case 6:
			buf.append(STRINGS[4]);
			// Type 6 writes the month selector as stored, with no offset, unlike
			// formatRecurrenceRule, which adds 1.
			buf.append(event.getRecurrencyMonthSelect());
			buf.append(STRINGS[5]);
			buf.append(ws);

			days = event.getRecurrencyDaysOfWeek();
			for (int i = 0; i < days.length; i++) {
				if (days[i]) {
					buf.append(' ');
					buf.append(DAY_CODES[i]);
				}
				if (bl)
					break;
			}

			if (!bl)
				break;
		case 7:
			buf.append(STRINGS[1]);
			buf.append(event.getRecurrencyInterval());
			buf.append(' ');
			buf.append(ws);

			if (!bl)
				break;
		case 8:
			buf.append(STRINGS[1]);
			buf.append(event.getRecurrencyInterval());
			buf.append(' ');
			buf.append(ws);
			buf.append(STRINGS[0]);

			if (!bl)
				break;
		case 9:
			buf.append(STRINGS[1]);
			buf.append(event.getRecurrencyInterval());
			buf.append(' ');
			buf.append(ws);
			buf.append(STRINGS[6]);
		}

		// 2678400000 ms is 31 days after the epoch. End dates at or below it count as unset, and
		// the occurrence count is written instead.
		if (event.getRecurrencyEndDate() > 2678400000L) {
			buf.append(' ');
			Date d = new Date(event.getRecurrencyEndDate());
			// The end date is formatted in the STRINGS[2] zone. A STRINGS[8] ending has its last
			// two characters replaced by STRINGS[7], and 'Z' is appended.
			SimpleDateFormat sdf = new SimpleDateFormat(VEvent.DATE_FORMAT);

			sdf.setTimeZone(TimeZone.getTimeZone(STRINGS[2]));
			String end = sdf.format(d);
			if (end.endsWith(STRINGS[8])) {
				end = end.substring(0, end.length() - 2)
						+ STRINGS[7];
			}
			buf.append(end + 'Z');

			if (bl) {
				buf.append(
						STRINGS[10]);
				buf.append(event.getRecurrencyNumOccurrences());
			}
		} else {
			buf.append(STRINGS[10]);
			buf.append(event.getRecurrencyNumOccurrences());
		}

		return buf.toString();
	}

	/**
	 * Appends the selected day codes separated by commas with no leading comma, so slots 1 and 3
	 * give DAY_CODES[1] + "," + DAY_CODES[3]. Nothing is appended when no day is selected.
	 */
	private static final void appendWeekDays(StringBuffer buf, CalendarEventDatum event)
        {
		boolean bl = DatabaseType.testMode;
		boolean[] days = event.getRecurrencyDaysOfWeek();
		int cnt = 0;
		for (int i = 0; i < days.length; i++) {
			if (days[i]) {
				if (cnt > 0) {
					buf.append(',');
				}

				buf.append(DAY_CODES[i]);
				cnt++;
			}
			if (bl)
				break;
		}
	}

	/**
	 * Builds the parameter-form recurrence text for types other than STRINGS[37], or returns null
	 * for recurrence type 0. Each type writes its STRINGS prefix and interval, followed where
	 * needed by month, day, weekday list or week selector. The result ends with either an end date
	 * or a count.
	 */
	private static final String formatRecurrenceRule(VersitCalendar calendar, CalendarEventDatum event) throws VersitException {
		boolean bl = DatabaseType.testMode;
		int type = event.getRecurrencyType();
		String ws;

		if (type == 0) {
			return null;
		}

		StringBuffer buf = new StringBuffer();

		int monthWeek = event.getRecurrencyWeekSelect();

		weekSelect: {
			if (monthWeek < 0) {
				ws = "" + Integer.toString(-monthWeek);
				if (!bl)
					break weekSelect;
			}
			if (monthWeek > 0) {
				ws = "" + Integer.toString(monthWeek);
				if (bl) {
					ws = "";
				}
			} else {
				ws = "";
			}
		}

		switch (type) {
		case 1:
			buf.append(STRINGS[63]);
			buf.append(event.getRecurrencyInterval());

			if (!bl)
				break;
		case 2:
			buf.append(STRINGS[62]);
			buf.append(event.getRecurrencyInterval());

			buf.append(STRINGS[65]);
			appendWeekDays(buf, event);

			if (!bl)
				break;
		case 3:
			buf.append(STRINGS[54]);
			buf.append(event.getRecurrencyInterval());

			// Types 3 and 4 take day and month from the start date in the JVM default zone.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(event.start_date);
			int day = cal.get(Calendar.DAY_OF_MONTH);

			buf.append(STRINGS[60]);
			buf.append(day);

			if (!bl)
				break;
		case 4:
			buf.append(STRINGS[64]);
			buf.append(event.getRecurrencyInterval());

			cal = Calendar.getInstance();
			cal.setTimeInMillis(event.start_date);

			int month = cal.get(Calendar.MONTH);
			buf.append(STRINGS[56]);
			// The month is zero-based in Calendar, so 1 is added: a start in March writes 3.
			buf.append(month + 1);

			day = cal.get(Calendar.DAY_OF_MONTH);
			buf.append(STRINGS[60]);
			buf.append(day);

			if (!bl)
				break;
		case 5:
			buf.append(STRINGS[54]);
			buf.append(event.getRecurrencyInterval());
			buf.append(STRINGS[65]);
			appendWeekDays(buf, event);
			buf.append(STRINGS[66]);
			buf.append(ws);

			if (!bl)
				break;
		case 6:
			buf.append(STRINGS[55]);

			buf.append(STRINGS[56]);
			// The stored month selector is written one higher than stored.
			buf.append(event.getRecurrencyMonthSelect() + 1);
			buf.append(STRINGS[65]);
			appendWeekDays(buf, event);
			buf.append(STRINGS[66]);
			buf.append(ws);

			if (!bl)
				break;
		case 7:
			buf.append(STRINGS[54]);
			buf.append(event.getRecurrencyInterval());
			buf.append(STRINGS[60]);
			buf.append(ws);

			if (!bl)
				break;
		case 8:
			buf.append(STRINGS[54]);
			buf.append(event.getRecurrencyInterval());
			buf.append(STRINGS[59]);
			buf.append(STRINGS[66]);
			buf.append(ws);

			if (!bl)
				break;
		case 9:
			buf.append(STRINGS[54]);
			buf.append(event.getRecurrencyInterval());
			buf.append(STRINGS[61]);
			buf.append(STRINGS[66]);
			buf.append(ws);
		}

		// A set end date (more than 31 days after the epoch) is moved to the end of its day in the
		// calendar's daylight zone and written as UTC. The method then returns, so no count
		// follows it.
		if (event.getRecurrencyEndDate() > 2678400000L) {
			buf.append(STRINGS[57]);
			Date d = new Date(event.getRecurrencyEndDate());
			GregorianCalendar cal = new GregorianCalendar(calendar.getDaylightZone());
			cal.setTime(d);

			DateUtil.setEndOfDay(cal);

			buf.append(VEvent.formatUtcDateTime(cal.getTime()));
			if (!bl) {
				return buf.toString();
			}
		}
		int n = event.getRecurrencyNumOccurrences();

		// The count is written only when positive, so a rule with neither end date nor count
		// carries no limit.
		if (n > 0) {
			buf.append(STRINGS[58]);
			buf.append(n);
		}

		return buf.toString();
	}

	/**
	 * An empty interval text means 1; otherwise the text must be an integer, so "4" gives 4 and
	 * "x" throws NumberFormatException.
	 */
	private static int parseInterval(String ival) {
		if (ival.length() == 0) {
			return 1;
		}
		return Integer.parseInt(ival);
	}

	/**
	 * Only the first character is read as the number, negated when the text is exactly two
	 * characters ending in '-'. So "2-" gives -2, "2+" gives 2, and "12" gives 1.
	 */
	private static int parseWeekSelect(String wselect) {
		int ws = Integer.parseInt(wselect.substring(0, 1));

		if ((wselect.length() == 2) && (wselect.charAt(1) == '-')) {
			ws = -ws;
		}
		return ws;
	}

	/**
	 * Consumes tokens, upper-cases each, and marks the matching DAY_CODES slot in days. It stops
	 * at the first token that matches no code and returns it, so the caller can treat it as a
	 * count or end date. It returns null when the tokens run out.
	 */
	private static String parseWeekDays(StringTokenizer t, boolean[] days) {
		boolean bl = DatabaseType.testMode;
		while (t.hasMoreTokens()) {
			String dtoken = t.nextToken().toUpperCase();
			boolean found = false;
			for (int i = 0; i < DAY_CODES.length; i++) {
				if (dtoken.equals(DAY_CODES[i])) {
					days[i] = true;
					found = true;
				}
				if (bl)
					break;
			}
			if (!found) {
				return dtoken;
			}
			if (bl)
				return null;
		}
		return null;
	}

	/**
	 * Reads the token form written by formatRecurrence. The first token's prefix picks the type,
	 * and the prefix length (1 or 2 characters) is cut off before reading the interval. A trailing
	 * token starting with '#' sets the occurrence count, and a date-time token sets the end date.
	 * The first token must exist, or StringTokenizer throws NoSuchElementException.
	 */
	public static void parseRecurrence(CalendarEventDatum event, VEvent vevent, String recurrence) throws Exception {
		boolean bl = DatabaseType.testMode;
		StringTokenizer t = new StringTokenizer(recurrence);
		String recur = t.nextToken();

		String dtoken = null;
		ruleType: {
			if (recur.startsWith("")) {
				event.setRecurrencyType(1);

				event.setRecurrencyInterval(parseInterval(recur
						.substring(1)));
				if (!bl)
					break ruleType;

			}
			if (recur.startsWith("")) {
				event.setRecurrencyType(2);

				event.setRecurrencyInterval(parseInterval(recur
						.substring(1)));
				boolean[] days = new boolean[7];
				dtoken = parseWeekDays(t, days);

				event.setRecurrencyDaysOfWeek(days);
			} else {
				if (recur.startsWith(STRINGS[9])) {
					event.setRecurrencyType(3);

					event.setRecurrencyInterval(parseInterval(recur
							.substring(2)));
					if (!bl)
						break ruleType;

				}
				if (recur.startsWith(STRINGS[1])) {
					event.setRecurrencyType(5);

					event.setRecurrencyInterval(parseInterval(recur
							.substring(2)));
					String wtoken = t.nextToken();
					event.setRecurrencyWeekSelect(parseWeekSelect(wtoken));
					boolean[] days = new boolean[7];
					dtoken = parseWeekDays(t, days);

					event.setRecurrencyDaysOfWeek(days);
				} else if (recur.startsWith(STRINGS[3])) {
					event.setRecurrencyInterval(parseInterval(recur
							.substring(2)));
					String mtoken = t.nextToken();
					// A token that does not start with '#' and has at most 8 characters is a month
					// number. Any other token leaves the type at 4 and is handed to the
					// trailing-token handling below as a count or end date.
					if ((mtoken.charAt(0) != '#') && (mtoken.length() <= 8)) {
						int mn = Integer.parseInt(mtoken);
						event.setRecurrencyMonthSelect(mn);

						String ntoken = t.nextToken();
						// After the month number, a STRINGS[1] token means type 6, which then
						// reads a week selector and weekday list; any other token gives type 4.
						if (ntoken.equals(STRINGS[1])) {
							event.setRecurrencyType(6);

							String wtoken = t.nextToken();

							event.setRecurrencyWeekSelect(parseWeekSelect(wtoken));
							boolean[] days = new boolean[7];
							dtoken = parseWeekDays(t, days);

							event.setRecurrencyDaysOfWeek(days);
						} else {
							event.setRecurrencyType(4);
						}
					} else {
						event.setRecurrencyType(4);
						dtoken = mtoken;
					}
				}
			}
		}
		// The trailing token is either one left over from parseWeekDays or the next unread token.
		// "#5" sets 5 occurrences; any other token that is not a date-time string is ignored.
		if ((dtoken != null) || (t.hasMoreTokens())) {
			if (dtoken == null) {
				dtoken = t.nextToken();
			}
			if (dtoken.charAt(0) == '#') {
				event.setRecurrencyNumOccurrences(Integer
						.parseInt(dtoken.substring(1)));
				if (!bl)
					return;

			}
			if (VEvent.isDateTimeString(dtoken))
				event.setRecurrencyEndDate(vevent.parseDateTime(dtoken)
						.getTime());
		}
	}

	/**
	 * Reads the rule parameters of property STRINGS[14] into the datum. It returns without changes
	 * when the property or its frequency parameter is missing. A blank interval means 1, and a
	 * non-numeric interval throws NumberFormatException.
	 */
	public static void applyRecurrence(TimeZone timeZone, CalendarEventDatum event, VEvent vevent)
			throws Exception {
		boolean bl = DatabaseType.testMode;
		Property pRecur = vevent.getProperty(STRINGS[14]);

		if (pRecur == null) {
			return;
		}

		ParamMap pmap = new ParamMap(pRecur);

		String freq = pmap.getParam(STRINGS[19]);

		if (freq == null) {
			return;
		}

		String sinterval = pmap.getParam(STRINGS[16]);

		int interval = StringUtils.isNullOrBlank(sinterval) ? 1 : Integer.parseInt(sinterval);

		String monthSetPos = pmap.getParam(STRINGS[15]);

		String days = pmap.getParam(STRINGS[17]);

		// Without an explicit week-selector parameter, the leading '+', '-' and digit characters
		// of the days parameter are taken as the selector. For example, "+2" followed by a day
		// code gives "+2".
		String ws = pmap.getParam(STRINGS[22]);
		if ((ws == null) && (days != null)) {
			int iws = 0;
			while (iws < days.length()) {
				char c = days.charAt(iws);
				if ((c != '-') && (c != '+') && ((c < '0') || (c > '9') && !bl))
					break;
				iws++;
				if (bl)
					break;
			}
			if (iws > 0) {
				ws = days.substring(0, iws).trim();
			}
		}

		String stepOrByDayList = pmap.getParam(STRINGS[20]);
		frequency: {
			// Frequency STRINGS[25] maps to type 1, STRINGS[18] to 2, STRINGS[24] to one of the
			// types 3, 5, 7, 8 or 9, and STRINGS[13] to 4 or 6.
			if (freq.equals(STRINGS[25])) {
				event.setRecurrencyType(1);

				event.setRecurrencyInterval(interval);
				if (!bl)
					break frequency;

			}
			if (freq.equals(STRINGS[18])) {
				event.setRecurrencyType(2);

				event.setRecurrencyInterval(interval);
				boolean[] days1;
				// Without a days parameter, the weekly day set is the start date's weekday in the
				// given zone.
				if (days == null) {
					days1 = new boolean[7];

					GregorianCalendar gcal = new GregorianCalendar(timeZone);
					gcal.setTime(vevent.getStart());

					int dow = gcal.get(Calendar.DAY_OF_WEEK);

					days1[DateUtil.indexOfWeekDay(dow)] = true;

					if (bl)
						days1 = parseDaysOfWeek(days);
				} else {
					days1 = parseDaysOfWeek(days);
				}
				event.setRecurrencyDaysOfWeek(days1);
				if (!bl)
					break frequency;

			}
			if (freq.equals(STRINGS[24])) {
				event.setRecurrencyInterval(interval);

				// A month set position starting with '-' gives type 7 with that value as the week
				// selector, so "-1" gives -1; any other set position gives type 3.
				if (monthSetPos != null) {
					if (monthSetPos.charAt(0) == '-') {
						event.setRecurrencyType(7);

						event.setRecurrencyWeekSelect(Integer
								.parseInt(monthSetPos));
						if (!bl)
							break frequency;

					}
					event.setRecurrencyType(3);
					if (!bl)
						break frequency;

				}
				if ((days != null) && (ws != null)) {
					event.setRecurrencyInterval(interval);
					// A leading '+' is dropped before parsing, so "+2" and "2" both give 2.
					if (ws.charAt(0) == '+') {
						ws = ws.substring(1);
					}

					event.setRecurrencyWeekSelect(Integer.parseInt(ws));

					boolean[] ldays = parseDaysOfWeek(days);

					dayPattern: {
						// Slots 1 to 5 set with 0 and 6 clear give type 8, and only slots 0 and 6
						// set give type 9. Any other pattern gives type 5 with the day set stored.
						if ((!ldays[0]) && (ldays[1]) && (ldays[2])
								&& (ldays[3]) && (ldays[4]) && (ldays[5])
								&& (!ldays[6])) {
							event.setRecurrencyType(8);
							if (!bl)
								break dayPattern;

						}
						if ((ldays[0]) && (!ldays[1]) && (!ldays[2])
								&& (!ldays[3]) && (!ldays[4]) && (!ldays[5])
								&& (ldays[6])) {
							event.setRecurrencyType(9);

							if (bl) {
								event.setRecurrencyType(5);
								event.setRecurrencyDaysOfWeek(ldays);
							}
						} else {
							event.setRecurrencyType(5);
							event.setRecurrencyDaysOfWeek(ldays);
						}
					}
					if (!bl)
						break frequency;
				}
				// Monthly with neither a set position nor both days and selector falls back to
				// type 3.
				event.setRecurrencyType(3);

				if (!bl)
					break frequency;
			}

			if (freq.equals(STRINGS[13])) {
				// Type 6 needs the STRINGS[20] parameter, days and a week selector together; any
				// of them missing gives type 4 with only the interval set.
				if ((stepOrByDayList != null) && (days != null)
						&& (ws != null)) {
					event.setRecurrencyType(6);

					event.setRecurrencyInterval(interval);
					event.setRecurrencyDaysOfWeek(parseDaysOfWeek(days));
					if (ws.charAt(0) == '+') {
						ws = ws.substring(1);
					}
					event.setRecurrencyWeekSelect(Integer.parseInt(ws));
					if (bl) {
						event.setRecurrencyType(4);
						event.setRecurrencyInterval(interval);
					}
				} else {
					event.setRecurrencyType(4);

					event.setRecurrencyInterval(interval);
				}
			}
		}
		// A valid until date takes precedence, and when it is present the count parameter is not
		// read at all.
		String until = pmap.getParam(STRINGS[23]);
		if ((until != null) && (VEvent.isDateTimeString(until))) {
			event.setRecurrencyEndDate(vevent.parseDateTime(until).getTime());
			if (!bl)
				return;

		}
		String count = pmap.getParam(STRINGS[21]);
		if (count != null) {
			int freqcount = Integer.parseInt(count);
			// Only positive counts are stored, so "0" leaves the occurrence count unchanged.
			if (freqcount > 0)
				event.setRecurrencyNumOccurrences(freqcount);
		}
	}

	/**
	 * Marks slot i for every token that contains DAY_CODES[i] anywhere, so a token with a sign or
	 * number in front of the code still matches. Tokens containing no code are ignored, and the
	 * result always has seven slots.
	 */
	private static boolean[] parseDaysOfWeek(String days) {
		boolean bl = DatabaseType.testMode;
		boolean[] periods = new boolean[7];

		StringTokenizer tk = new StringTokenizer(days, "");

		while (tk.hasMoreTokens()) {
			String tok = tk.nextToken();
			for (int i = 0; i < DAY_CODES.length; i++) {
				if (tok.indexOf(DAY_CODES[i]) != -1) {
					periods[i] = true;
				}
				if (bl)
					break;
			}
			if (bl) {
				break;
			}
		}
		return periods;
	}

	/**
	 * Joins the stored exception dates with commas, each followed by the STRINGS[47] suffix. An
	 * empty collection gives an empty string.
	 */
	public static String formatExceptions(CalendarEventDatum event, VEvent vevent) throws Exception {
		boolean bl = DatabaseType.testMode;
		StringBuffer buf = new StringBuffer();
		Collection exceptions = event.getRecurrencyExceptions();
		Iterator it = exceptions.iterator();

		while (it.hasNext()) {
			String date = (String) it.next();
			String dt = date + STRINGS[47];

			if (buf.length() > 0) {
				buf.append(',');
			}
			buf.append(dt);
			if (bl) {
				return buf.toString();
			}
		}

		return buf.toString();
	}

	/**
	 * Reads the STRINGS[78] property and keeps only the first 8 characters of each token, its date
	 * part. A token shorter than 8 characters throws StringIndexOutOfBoundsException. When the
	 * property is present the datum's list is replaced; when it is absent the existing list is
	 * left as it is.
	 */
	public static void parseExceptions(CalendarEventDatum event, VEvent vevent) throws Exception {
		boolean bl = DatabaseType.testMode;
		Property pExceptions = vevent
				.getProperty(STRINGS[78]);

		if (pExceptions != null) {
			List except = new ArrayList();
			String exdates = pExceptions.getStringValue();

			StringTokenizer st = new StringTokenizer(exdates, "");
			while (st.hasMoreElements()) {
				String dte = st.nextToken();

				dte = dte.substring(0, 8);
				except.add(dte);
				if (bl)
					break;

			}

			event.setRecurrencyExceptions(except);
			return;
		}
	}

	private static char[] toCharBuffer(String s) {
		char[] buf = s.toCharArray();
		if (buf.length < 2) {
			buf[0] = (char) (1 ^ buf[0]);
		}

		return buf;
	}

	// Decodes an entry of the obfuscated string table with a five-step XOR key.
	private static String decodeString(char[] buf) {
		for (int i = 0; i < buf.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 60;
				break;
			case 1:
				key = 53;
				break;
			case 2:
				key = 74;
				break;
			case 3:
				key = 12;
				break;
			default:
				key = 1;
				break;
			}
			buf[i] = (char) (buf[i] ^ key);
		}

		// Interning makes equal table entries share one String instance.
		return new String(buf).intern();
	}
}
