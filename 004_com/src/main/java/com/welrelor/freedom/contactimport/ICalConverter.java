/*
 * Converts calendar text into CalendarEventDatum records and back. On input, a ContentLineReader
 * reads one component, which must be a VersitCalendar, and each VEvent or VTodo child goes to
 * readComponent. readComponent fills the datum and hands recurrence to parseRecurrenceRule or
 * readRecurrence, and exception dates to readExceptions. On output, writeEventWithOptions builds a
 * VersitCalendar, sets its time-zone mode and method, has writeComponent add one VEvent or VTodo
 * child, and serializes it with LineWriter. The calendar UID, or the calendarType argument,
 * compared with strings[19] picks which rule syntax is read and written.
 */
package com.welrelor.freedom.contactimport;

import com.welrelor.freedom.common.CalendarEventDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.cache.ConfigFlags;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.folder.FreedomDataStore;
import com.welrelor.freedom.mail2.PreferenceService;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.LogFacade;
import com.welrelor.util.TextUtils;
import com.welrelor.util.ThreadLocalMap;
import com.welrelor.versit.ContentLine;
import com.welrelor.versit.ContentLineReader;
import com.welrelor.versit.DateTextPair;
import com.welrelor.versit.LineWriter;
import com.welrelor.versit.PropertyMap;
import com.welrelor.versit.VAttendee;
import com.welrelor.versit.VEvent;
import com.welrelor.versit.VTodo;
import com.welrelor.versit.VersitCalendar;
import com.welrelor.versit.VersitException;
import com.welrelor.versit.VersitObject;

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
 * Every member is static and the class keeps no per-call fields, so each call works only on its
 * arguments and on the two constant tables.
 */
public class ICalConverter
{
    /**
     * Constants are found only by their position, for example strings[12] names the recurrence
     * property in both reading and writing. Reordering or removing an entry therefore changes the
     * meaning of every index used below. The table is built once, at class initialisation, by
     * decodeString.
     */
    private static String[] strings = {
          decodeString(toXorChars("")) /* 000 */
        , decodeString(toXorChars("")) /* 001 */
        , decodeString(toXorChars("")) /* 002 */
        , decodeString(toXorChars("")) /* 003 */
        , decodeString(toXorChars("")) /* 004 */
        , decodeString(toXorChars("")) /* 005 */
        , decodeString(toXorChars("")) /* 006 */
        , decodeString(toXorChars("")) /* 007 */
        , decodeString(toXorChars("")) /* 008 */
        , decodeString(toXorChars("")) /* 009 */
        , decodeString(toXorChars("")) /* 010 */
        , decodeString(toXorChars("")) /* 011 */
        , decodeString(toXorChars("")) /* 012 */
        , decodeString(toXorChars("")) /* 013 */
        , decodeString(toXorChars("")) /* 014 */
        , decodeString(toXorChars("")) /* 015 */
        , decodeString(toXorChars("")) /* 016 */
        , decodeString(toXorChars("")) /* 017 */
        , decodeString(toXorChars("")) /* 018 */
        , decodeString(toXorChars("")) /* 019 */
        , decodeString(toXorChars("")) /* 020 */
        , decodeString(toXorChars("")) /* 021 */
        , decodeString(toXorChars("")) /* 022 */
        , decodeString(toXorChars("")) /* 023 */
        , decodeString(toXorChars("")) /* 024 */
        , decodeString(toXorChars("")) /* 025 */
        , decodeString(toXorChars("")) /* 026 */
        , decodeString(toXorChars("")) /* 027 */
        , decodeString(toXorChars("")) /* 028 */
        , decodeString(toXorChars("")) /* 029 */
        , decodeString(toXorChars("")) /* 030 */
        , decodeString(toXorChars("")) /* 031 */
        , decodeString(toXorChars("")) /* 032 */
        , decodeString(toXorChars("")) /* 033 */
        , decodeString(toXorChars("")) /* 034 */
        , decodeString(toXorChars("")) /* 035 */
        , decodeString(toXorChars("")) /* 036 */
        , decodeString(toXorChars("")) /* 037 */
        , decodeString(toXorChars("")) /* 038 */
        , decodeString(toXorChars("")) /* 039 */
        , decodeString(toXorChars("")) /* 040 */
        , decodeString(toXorChars("")) /* 041 */
        , decodeString(toXorChars("")) /* 042 */
        , decodeString(toXorChars("")) /* 043 */
        , decodeString(toXorChars("")) /* 044 */
        , decodeString(toXorChars("")) /* 045 */
        , decodeString(toXorChars("")) /* 046 */
        , decodeString(toXorChars("")) /* 047 */
        , decodeString(toXorChars("")) /* 048 */
        , decodeString(toXorChars("")) /* 049 */
        , decodeString(toXorChars("")) /* 050 */
        , decodeString(toXorChars("")) /* 051 */
        , decodeString(toXorChars("")) /* 052 */
        , decodeString(toXorChars("")) /* 053 */
        , decodeString(toXorChars("")) /* 054 */
        , decodeString(toXorChars("")) /* 055 */
        , decodeString(toXorChars("")) /* 056 */
        , decodeString(toXorChars("")) /* 057 */
        , decodeString(toXorChars("")) /* 058 */
        , decodeString(toXorChars("")) /* 059 */
        , decodeString(toXorChars("")) /* 060 */
        , decodeString(toXorChars("")) /* 061 */
        , decodeString(toXorChars("")) /* 062 */
        , decodeString(toXorChars("")) /* 063 */
        , decodeString(toXorChars("")) /* 064 */
        , decodeString(toXorChars("")) /* 065 */
        , decodeString(toXorChars("")) /* 066 */
        , decodeString(toXorChars("")) /* 067 */
        , decodeString(toXorChars("")) /* 068 */
        , decodeString(toXorChars("")) /* 069 */
        , decodeString(toXorChars("")) /* 070 */
        , decodeString(toXorChars("")) /* 071 */
        , decodeString(toXorChars("")) /* 072 */
        , decodeString(toXorChars("")) /* 073 */
        };

    /**
     * Seven day names whose positions match the boolean[7] day flags of CalendarEventDatum.
     * formatRecurrence, appendWeekDays, parseDayFlags and parseDaysOfWeek all map flag i to
     * dayNames[i]. readRecurrence also tests flags 0 and 6 against flags 1 to 5, so the order must
     * stay fixed.
     */
    private static final String[] dayNames = {
          decodeString(toXorChars(""))
        , decodeString(toXorChars(""))
        , decodeString(toXorChars(""))
        , decodeString(toXorChars(""))
        , decodeString(toXorChars(""))
        , decodeString(toXorChars(""))
        , decodeString(toXorChars(""))
        };

    /**
     * Parses an event object from vCalendar.
     */
    public static CalendarEventDatum parseEvent(Reader r, TimeZone timezone) throws Exception
    {
        // Passing null makes parseEventInto create a fresh datum.
        return parseEventInto(r, null, timezone);
    }

    /**
     * When a datum is passed in, every VEvent or VTodo child is read into that same object, so a
     * later child overwrites fields set by an earlier one. The passed object itself is returned.
     * It throws when the root is not a calendar or when the calendar has no VEvent or VTodo child.
     */
    public static CalendarEventDatum parseEventInto(Reader r,
                                        CalendarEventDatum event, TimeZone timezone)
                                        throws Exception
    {
        // Only the first component available from the reader is read. Anything after it is
        // ignored.
        VersitObject componentObject = new ContentLineReader(r).readComponent();

        if (event == null)
        {
            event = new CalendarEventDatum("");
        }

        if (componentObject instanceof VersitCalendar)
        {
            VersitCalendar versitCalendar = (VersitCalendar)componentObject;

            // The zone is set on the calendar before any child is read. readComponent also
            // receives it for all-day detection and end-of-day adjustment.
            versitCalendar.setTimeZone(timezone);

            // The calendar may hold several components, so iterate over all objects.
            boolean anyEvent = false;
            Iterator i = versitCalendar.childIterator();
            while (i.hasNext())
            {
                VersitObject o = (VersitObject) i.next();
                if (o instanceof VEvent || o instanceof VTodo)
                {
                    anyEvent = true;
                    readComponent(versitCalendar, o, event, timezone);
                }
            }

            // Children of other types are skipped. A calendar that holds only such children is
            // rejected rather than returning an empty datum.
            if (!anyEvent) throw new FreedomException(strings[34]);
        }
        else
        {
            throw new FreedomException(strings[35]);
        }
        return event;
    }

    /**
     * Parses one or more event object from vCalendar.
     * @return list of CalendarEventDatum objects
     */
    public static List parseEvents(Reader r, TimeZone timezone) throws Exception
    {
        // Unlike parseEventInto, each VEvent or VTodo child gets its own new datum, and a calendar
        // without any of them yields an empty list instead of an exception.
        VersitObject componentObject = new ContentLineReader(r).readComponent();

        if (componentObject instanceof VersitCalendar)
        {
            VersitCalendar versitCalendar = (VersitCalendar)componentObject;

            versitCalendar.setTimeZone(timezone);

            // The calendar may hold several components, so iterate over all objects.
            List events = new ArrayList();
            Iterator i = versitCalendar.childIterator();
            while (i.hasNext())
            {
                VersitObject o = (VersitObject) i.next();

                if (o instanceof VEvent || o instanceof VTodo)
                {
                    CalendarEventDatum event = new CalendarEventDatum("");
                    readComponent(versitCalendar, o, event, timezone);
                    events.add(event);
                }
            }

            return events;
        }
        else
        {
            throw new FreedomException(strings[51]);
        }
    }

    /**
     * Read a component from the vcal object and put the attributes into the calendar event.
     */
    private static void readComponent(VersitCalendar calendar, VersitObject component, CalendarEventDatum event, TimeZone timezone)
                                                                                                                throws Exception
    {
        VEvent props = null;

        if (component instanceof VTodo)
        {
            props = (VTodo)component;
            // etype 2 marks a task. writeComponent uses the same value to emit a VTodo.
            event.etype = 2;
            event.end_date = ((VTodo)props).getOriginalEnd().getTime();
            // A due date counts as present only when the original end is after the epoch.
            if(event.end_date > 0) event.has_due_date = true;

            // A numeric percentage takes precedence over the status value. A number outside 0 to
            // 100 is ignored and leaves the previous percentCompleted. A non-numeric value is
            // logged at level 2 and also ignored.
            String prop = props.getValue(strings[15]);
            if (prop != null)
            {
                try
                {
                    int percent = Integer.parseInt(prop);
                    if (percent >= 0 && percent <= 100) event.percentCompleted = percent;
                }
                catch (NumberFormatException e)
                {
                    LogFacade.logError(2, e);
                }
            }
            else
            {
                // The status value is used only when no percentage is present. Two status
                // constants give 0, one gives 50, and one gives 100. writeComponent writes
                // strings[9], strings[10] and strings[13] back from the percentage, so those
                // constants round-trip. An unmatched status leaves percentCompleted unchanged.
                prop = props.getValue(strings[60]);
                if (prop != null)
                {
                    if (prop.equalsIgnoreCase(strings[9]) || prop.equalsIgnoreCase(strings[53]))
                        event.percentCompleted = 0;
                    else if (prop.equalsIgnoreCase(strings[10]))
                        event.percentCompleted = 50;
                    else if (prop.equalsIgnoreCase(strings[13]))
                    {
                        event.percentCompleted = 100;
                        // For a completed task the original start carries the completion time.
                        // When it is missing, the time of parsing is used.
                        Date completed = ((VTodo) props).getOriginalStart();
                        if (completed == null) completed = new Date();
                        event.completionDate = completed.getTime();
                    }
                }
            }
        }
        else if (component instanceof VEvent)
        {
            props = (VEvent) component;
            Date dateEnd = props.getEnd(), dateStart = props.getStart();


            if (props.normalizeAllDay(timezone, dateStart, dateEnd))
            {
                event.etype = 1;

                // An end at 00:00 is moved back to 23:59:59 of the previous day.
                Calendar endCal = new GregorianCalendar(timezone);
                endCal.setTimeInMillis(dateEnd.getTime());
                // Only hour and minute are tested, so an end at 00:00:45 also moves back. For
                // example, an end at 00:00 on day 5 becomes 23:59:59 on day 4, in the given zone.
                // This matches the 23:59:59 end that writeComponent writes for unrestricted
                // strings[19] calendars.
                if (endCal.get(Calendar.MINUTE) == 0 && endCal.get(Calendar.HOUR_OF_DAY) == 0)
                {
                    endCal.add(Calendar.DAY_OF_YEAR, -1);
                    endCal.set(Calendar.HOUR_OF_DAY, 23);
                    endCal.set(Calendar.MINUTE, 59);
                    endCal.set(Calendar.SECOND, 59);
                    dateEnd.setTime(endCal.getTimeInMillis());
                }
                // The formatted message is built only when one of the two log levels is on.
                if (LogFacade.isEnabled(2) || LogFacade.isEnabled(154))
                {
                    SimpleDateFormat fmt = new SimpleDateFormat(strings[55]);
                    fmt.setTimeZone(timezone);
                    LogFacade.logAt(2, 154, strings[56] + fmt.format(dateStart)
                                    + strings[58] + fmt.format(dateEnd) + strings[54] + timezone.getDisplayName() + "");
                }
            }
            else
            {
                event.etype = 0;
            }

            event.end_date = dateEnd.getTime();
            event.start_date = dateStart.getTime();

            // The reminder is kept as an offset before the start. With a start at 10:00 and an
            // alarm at 09:45, delta is 900000 ms. An alarm at or after the start sets no reminder.
            DateTextPair alarm = props.getAlarm();
            if (alarm != null)
            {
                long alarmTime = alarm.getDate().getTime();
                long delta = event.start_date - alarmTime;
                if (delta > 0)
                    event.setReminderDelta(delta);
            }

            // Calendars with UID strings[19] carry the recurrence as a text rule, parsed token by
            // token by parseRecurrenceRule. Any other UID is read as a keyed rule by
            // readRecurrence.
            if (calendar.getUid().equals(strings[19]) )
            {
                String recur = props.getValue(strings[12]);
                if (recur != null)
                {
                    parseRecurrenceRule(event, props, recur);
                }
            }
            else
            {
                readRecurrence(event, props);
            }

            // Exception dates are read whether or not a recurrence rule was found.
            readExceptions(event, props);

            String avail = props.getValue(strings[17]) ;
            if ( avail != null)
            {
                // In a restricted request on a strings[19] calendar, the value is matched against
                // a fixed set of literals giving availability 0 to 3, and an unmatched value gives
                // 0. In every other case only the listed values give 0 and any other value gives
                // 3.
                if (FreedomDataStore.isRestrictedRequest() && calendar.getUid().equals(strings[19]))
                {
                    if (avail.equals(""))
                        event.setAvailability(0);
                    else
                    if (avail.equals(""))
                        event.setAvailability(3);
                    else
                    if (avail.equals(""))
                        event.setAvailability(1);
                    else
                    if (avail.equals(""))
                        event.setAvailability(2);
                    else
                        event.setAvailability(0);
                }
                else if (avail.equals("") || avail.equals(strings[18]))
                {
                    event.setAvailability(0);
                }
                else
                {
                    event.setAvailability(3);
                }
            }
        }

        // Reached with null only when the component was neither a VTodo nor a VEvent. The message
        // names the actual class.
        if (props == null) throw new Exception(strings[57] + component.getClass().getName());

        // A missing summary becomes an empty name rather than null. The description is copied as
        // is and may be null.
        event.setName(TextUtils.nullToEmpty(props.getSummary()));
        event.description = props.getDescription();

        // The private flag is changed only when the component carries one, so a reused datum keeps
        // its earlier value otherwise.
        if (props.hasFlag())
        {
            event.setPrivate(props.isFlagSet());
        }

        String value = props.getLocation();
        if (value != null)
        {
            event.location = value;
        }

        if (props.hasPriority())
            event.priority = props.getPriority();

        // Attendees are copied only for calendars whose UID equals strings[59].
        if (calendar.getUid().equals(strings[59]) && props.hasAttendees())
        {
            event.setAttendees(getAttendees(props));
        }

        // The value from getClassification is stored in event.uid, and writeComponent writes
        // event.uid back through setClassification, so the two stay paired.
        if (props.hasClassification())
            event.uid = props.getClassification();

        if( props.hasSequence() )
        {
            event.sequence = props.getSequence();
        }

        // The method is read from the calendar itself, not from the component, so all children of
        // one calendar get the same method.
        String methodString = calendar.getValue(strings[52]);
        if( methodString != null )
        {
            event.method = methodString;
        }

        String comment = props.getValue(strings[11]);
        if( comment != null )
        {
            event.iCalComment = comment;
        }

        String categories = props.getValue(strings[14]);
        if( categories != null )
        {
            event.categories = categories;
        }
    }

    /**
     * Write the event to vcal format.
     */
    public static void writeComponent(VersitCalendar calendar, CalendarEventDatum event, String calendarType, TimeZone timezone, Collection selectedAttendees)
                                                                                    throws Exception
    {
        // etype 0 or 1 produces a VEvent, 2 produces a VTodo, and anything else throws. In the
        // VEvent and VTodo cases, the child is attached to the calendar before its properties are
        // set.
        VEvent props;

        if (event.etype == 0 || event.etype == 1)
        {
            props = new VEvent();
            calendar.addChild(props);

            props.setClassification(event.uid);
            props.setSummary(event.title);
            props.setLocation(event.location);
            props.setDescription(event.description);
            props.setTimestamp(new Date());

            long startTime = event.start_date;
            long endTime = event.end_date;

            // For an all-day event, the start's time-of-day fields are cleared in the given zone.
            // The end is rebuilt from end_date, and how it is rebuilt depends on the calendar
            // type.
            if (event.etype == 1)
            {
                Calendar cal = Calendar.getInstance(timezone);

                cal.setTimeInMillis(startTime);
                cal.set(Calendar.HOUR, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                startTime = cal.getTimeInMillis();

                cal.setTimeInMillis(endTime);
                // For strings[19] calendars, a restricted request writes an end at 00:00:00 of the
                // following day, while other requests write 23:59:59 of the end day. For example,
                // an end on day 4 becomes 00:00 on day 5, or 23:59:59 on day 4. Other calendar
                // types write date-only values, with the end on the day after.
                if(calendarType.equals(strings[19]) )
                {
                    props.setStart(new Date(startTime));
                    if(FreedomDataStore.isRestrictedRequest())
                    {
                        cal.add(Calendar.DAY_OF_MONTH, 1);
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);
                    }
                    else
                    {
                        cal.set(Calendar.HOUR_OF_DAY, 23);
                        cal.set(Calendar.MINUTE, 59);
                        cal.set(Calendar.SECOND, 59);
                    }
                    endTime = cal.getTimeInMillis();
                    props.setEnd(new Date(endTime));
                }
                else
                {
                    props.setStartDate(new Date(startTime));
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                    cal.set(Calendar.HOUR, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    endTime = cal.getTimeInMillis();
                    props.setEndDate(new Date(endTime));
                }
            }
            else
            {
                props.setStart(new Date(startTime));
                props.setEnd(new Date(endTime));
            }

            // A reminder is written only when its offset exceeds 100000 ms. For example, an offset
            // of 900000 ms puts the alarm 15 minutes before start_date, and an offset of 60000 ms
            // writes no alarm.
            if (event.getReminderDelta() > 100000)
            {
                DateTextPair alarm = new DateTextPair();
                alarm.setText(event.title);
                alarm.setDate(new Date(event.start_date - event.getReminderDelta()));
                props.addAlarm(event.start_date, alarm);
            }

            String recur;
            // The same calendar-type test as in readComponent chooses the formatter, so the
            // written rule can be read back by the matching parser. A non-recurring event gives
            // null and no rule property.
            if (calendarType.equals(strings[19]))
            {
                recur = formatRecurrence(event);
            }
            else
            {
                recur = formatRecurrenceRule(calendar, event);
            }
            if (recur != null)
            {
                props.setValue(strings[12], recur);
            }

            props.setPriority(event.priority);

            props.setFlag(event.isPrivate());

            props.setSequence( event.sequence );

            if( event.iCalComment != null )
            {
                props.setValue(strings[11], event.iCalComment);
            }

            // In a restricted request, availability 0 to 3 is written as a fixed literal. Any
            // other value is logged at level 0 and written with the default literal.
            if (FreedomDataStore.isRestrictedRequest())
            {
                String s;
                switch (event.getAvailability())
                {
                    case 0:
                        s = "";
                        break;
                    case 1:
                        s = "";
                        break;
                    case 2:
                        s = "";
                        break;
                    case 3:
                        s = "";
                        break;
                    default:
                        s = "";
                        LogFacade.log(0, strings[16]
                                  + event.getAvailability());
                }
                props.setValue(strings[17], s);
            }

            else if (event.getAvailability() == 3 )
            {
                if(calendarType.equals(strings[19]) )
                {
                    props.setValue(strings[17], "");
                }
                else
                {
                    props.setValue(strings[17], strings[20]);
                }
            }

            else
            {
                if(calendarType.equals(strings[19]) )
                {
                    props.setValue(strings[17], "");
                }
                else
                {
                    props.setValue(strings[17], strings[18]);
                }
            }

            // Only attendees stored for this event id are written, filtered by selectedAttendees.
            writeAttendees(props, event, selectedAttendees);

        }
        else if (event.etype == 2)
        {
            VTodo todo = new VTodo();
            props = todo;
            calendar.addChild(props);

            todo.setClassification(event.uid);
            todo.setSummary(event.title);
            todo.setLocation(event.location);
            todo.setDescription(event.description);
            todo.setTimestamp(new Date());

            // The status constant is derived from the percentage: 0 and 100 each have their own,
            // and any other value gets the in-progress one. For 100 the completion date goes into
            // the original start, as readComponent expects. The numeric percentage is always
            // written too, and readComponent prefers it.
            if (event.percentCompleted == 0)
            {
                todo.setUid(strings[9]);
            }
            else if (event.percentCompleted == 100)
            {
                todo.setUid(strings[13]);
                todo.setOriginalStart(new Date(event.completionDate));
            }
            else
            {
                todo.setUid(strings[10]);
            }
            todo.setValue(strings[15], Integer.toString(event.percentCompleted));


            if (event.has_due_date)
            {
                todo.setOriginalEnd(new Date(event.end_date));
            }

            // A positive completed date overwrites the original start that may have been set for
            // 100 percent above.
            long completedDate = event.getCompletedDate();
            if (completedDate > 0)
            {
                todo.setOriginalStart(new Date(completedDate));
            }
            todo.setPriority(event.priority);
            todo.setFlag(event.isPrivate());

            todo.setSequence( event.sequence );

            if( event.iCalComment != null )
            {
                todo.setValue(strings[11], event.iCalComment);
            }

            writeAttendees(todo, event, selectedAttendees);
        }
        else
        {
            throw new Exception(strings[21] + event.etype);
        }

        // Categories are trimmed and added to both events and tasks, after the component has been
        // built.
        if( event.categories != null )
        {
            ContentLine cl = new ContentLine(strings[14]);
            cl.setValue(event.categories.trim());
            props.addProperty(cl);
        }
    }

    public static String writeEvent(UserKey user, CalendarEventDatum event, TimeZone timezone, String calendarType) throws Exception
    {
        // Uses a null attendee selection, so every stored attendee is written, and treats the
        // folder as server-side.
        return writeEventWithOptions(user, event, timezone, calendarType, null, true);
    }

    /**
     * Write a single event to vcal.
     */
    public static String writeEventWithOptions(UserKey user, CalendarEventDatum event, TimeZone timezone, String calendarType, Collection selectedAttendees
                                              , boolean serverSideFolder) throws Exception
    {
        // The calendar UID is set to calendarType, which is what readComponent later compares with
        // strings[19] and strings[59]. The revision is a constant prefix, the configuration
        // properties string and a constant suffix.
        VersitCalendar calendar = new VersitCalendar(timezone);
        calendar.setUid(calendarType);
        StringBuffer revision = new StringBuffer().append(strings[71]);
        RuntimeContext.getSettings();
        calendar.setRevision(revision.append(ConfigFlags.getPropertiesString()).append(strings[66]).toString());

        // The flag passed to setTimeZone3 starts true for server-side folders or recurring events.
        // When the data store can serve, a user preference or configuration value other than
        // strings[73] turns it off again.
        boolean type = serverSideFolder || event.getRecurrencyType() != 0;
        if (type && FreedomDataStore.canServe())
        {
            if (!PreferenceService.instance.getUserPreferenceOrConfiguration(user, strings[65]
                                        , strings[68], strings[63], strings[73]).equalsIgnoreCase(strings[73]))
            {
                type = false;
            }
        }
        if (FreedomDataStore.canServe())
        {
            // When the data store can serve, a second preference result is stored for the current
            // thread under key strings[69].
            boolean doCA = PreferenceService.instance.getUserPreferenceOrConfiguration(user,
                        strings[65], strings[64],
                        strings[72], strings[70]).equalsIgnoreCase(strings[73]);
            ThreadLocalMap.store(strings[69], Boolean.valueOf(doCA));
        }
        calendar.setTimeZone3(timezone, type);

        // The method is set on the calendar before the component is written, mirroring
        // readComponent, which reads it from the calendar.
        if (event.method != null)
            calendar.setValue(strings[52], event.method);
        writeComponent(calendar, event, calendarType, timezone, selectedAttendees);

        // The whole calendar is serialized into memory and logged in full at level 2 before being
        // returned.
        StringWriter sw = new StringWriter();
        LineWriter writer = new LineWriter(sw);
        writer.writeComponent(calendar);
        writer.close();

        String ret = sw.toString();
        AbstractLogger.getInstance().logMessage(2, strings[67] + ret);

        return ret;
    }

    private static void writeAttendees(VEvent props, CalendarEventDatum event, Collection selectedAttendees) throws Exception
    {
        // Attendees are looked up by the event id through the runtime context, not taken from the
        // datum.
        Collection attendees = (Collection) RuntimeContext.getContext().findRelated(strings[61], strings[62], new Long(event.getId()));

        Iterator it = attendees.iterator();
        while (it.hasNext())
        {
            VAttendee attendee  = (VAttendee) it.next();

            // A null selection writes every stored attendee. Otherwise an attendee is written only
            // when its address is contained in the selection.
            if( selectedAttendees == null
                || selectedAttendees.contains( attendee.getAddress() ) )
            {
                props.addAttendee( attendee );
            }
        }
    }

    /**
     * Returns the component's attendees as is. readComponent passes them to setAttendees.
     */
    private static Collection getAttendees(VEvent props) throws Exception
    {
        return props.getAttendees();
    }

    /**
     * Formats the recurrence of the event as a vCalendar 1.0 rule.
     */
    private static final String formatRecurrence(CalendarEventDatum event)
    {
        // weekSelect becomes a position such as "2-" for -2, "3+" for 3, or nothing for 0, which
        // parseWeekSelect turns back into the number. Types 3 and 4 take the day of month or the
        // month number from start_date in the JVM default zone, not the event's zone. Type 6
        // writes the month select rather than the interval.
        int recurrenceType = event.getRecurrencyType();
        if (recurrenceType == 0) return null;

        StringBuffer txt = new StringBuffer();
        String weekPosition;
        int weekSelect = event.getRecurrencyWeekSelect();
        if (weekSelect < 0) {
            weekPosition = Integer.toString(-weekSelect) + '-';
        }
        else if (weekSelect > 0) {
            weekPosition = Integer.toString(weekSelect) + '+';
        }
        else {
            weekPosition = "";
        }

        switch (recurrenceType)
        {
        case 1:
            // For example, a daily rule with interval 2 starts as "D2", and parseInterval reads
            // the digits back after the one-letter prefix.
            txt.append('D');
            txt.append(event.getRecurrencyInterval());
            break;
        case 2:
        {
            txt.append('W');
            txt.append(event.getRecurrencyInterval());
            boolean[] daysOfWeek = event.getRecurrencyDaysOfWeek();
            for (int i = 0; i < daysOfWeek.length; i++)
            {
                if (daysOfWeek[i])
                {
                    txt.append(' ');
                    txt.append(dayNames[i]);
                }
            }
            break;
        }
        case 3:
        {
            txt.append(strings[0]);
            txt.append(event.getRecurrencyInterval());
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(event.start_date);
            int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
            txt.append(' ');
            txt.append(dayOfMonth);
            break;
        }
        case 4:
        {
            txt.append(strings[1]);
            txt.append(event.getRecurrencyInterval());
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(event.start_date);
            int month = c.get(Calendar.MONTH) + 1;
            txt.append(' ');
            txt.append(month);
            break;
        }
        case 5:
        {
            txt.append(strings[2]);
            txt.append(event.getRecurrencyInterval());
            txt.append(' ');
            txt.append(weekPosition);
            boolean[] daysOfWeek = event.getRecurrencyDaysOfWeek();
            for (int i = 0; i < daysOfWeek.length; i++)
            {
                if (daysOfWeek[i])
                {
                    txt.append(' ');
                    txt.append(dayNames[i]);
                }
            }
            break;
        }
        case 6:
        {
            txt.append(strings[7]);
            txt.append(event.getRecurrencyMonthSelect());
            txt.append(strings[4]);
            txt.append(weekPosition);
            boolean[] daysOfWeek = event.getRecurrencyDaysOfWeek();
            for (int i = 0; i < daysOfWeek.length; i++)
            {
                if (daysOfWeek[i])
                {
                    txt.append(' ');
                    txt.append(dayNames[i]);
                }
            }
            break;
        }
        case 7:
            txt.append(strings[2]);
            txt.append(event.getRecurrencyInterval());
            txt.append(' ');
            txt.append(weekPosition);
            break;
        case 8:
            txt.append(strings[2]);
            txt.append(event.getRecurrencyInterval());
            txt.append(' ');
            txt.append(weekPosition);
            txt.append(strings[5]);
            break;
        case 9:
            txt.append(strings[2]);
            txt.append(event.getRecurrencyInterval());
            txt.append(' ');
            txt.append(weekPosition);
            txt.append(strings[6]);
            break;
        default:
            break;
        }

        // 31 days in milliseconds
        if (event.getRecurrencyEndDate() > 2678400000L)
        {
            // Any end date above the threshold is treated as set. It is written in UTC with a
            // trailing 'Z', and parseRecurrenceRule recognizes it as a date-time token.
            txt.append(' ');
            Date endDate = new Date(event.getRecurrencyEndDate());
            SimpleDateFormat fmt = new SimpleDateFormat(VEvent.DATE_TIME_FORMAT_UTC);
            fmt.setTimeZone(TimeZone.getTimeZone(strings[3]));
            String endString = fmt.format(endDate) + 'Z';
            txt.append(endString);
        }
        else
        {
            // Without an end date the occurrence count is written, even when it is 0.
            txt.append(strings[8]);
            txt.append(event.getRecurrencyNumOccurrences());
        }
        return  txt.toString();
    }

    private static final void appendWeekDays(StringBuffer buf, CalendarEventDatum event)
    {
        // The counter keeps the first day from getting a leading comma. For example, flags at 1
        // and 3 give dayNames[1] followed by a comma and dayNames[3].
        int n = 0;
        boolean[] daysOfWeek = event.getRecurrencyDaysOfWeek();
        for (int i = 0; i < daysOfWeek.length; i++)
        {
            if (daysOfWeek[i])
            {
                if (n > 0) buf.append(',');
                buf.append(dayNames[i]);
                n++;
            }
        }
    }

    /**
     * Formats the recurrence of the event as an iCalendar rule.
     */
    private static final String formatRecurrenceRule(VersitCalendar calendar, CalendarEventDatum event)
                                   throws VersitException
    {
        // Here weekPosition holds only the digits of the absolute value of weekSelect, and is
        // empty for 0. Each case appends keyed parts taken from the strings table. Types 3 and 4
        // read the day of month and month from start_date in the JVM default zone.
        int recurrenceType = event.getRecurrencyType();
        if (recurrenceType == 0) return null;

        StringBuffer txt = new StringBuffer();
        String weekPosition;
        int weekSelect = event.getRecurrencyWeekSelect();
        if (weekSelect < 0) {
            weekPosition = "" +  Integer.toString(-weekSelect);
        }
        else if (weekSelect > 0) {
            weekPosition = "" +  Integer.toString(weekSelect);
        }
        else {
            weekPosition = "";
        }

        switch (recurrenceType)
        {
        case 1:
            txt.append(strings[46]);
            txt.append(event.getRecurrencyInterval());
            break;
        case 2:
            txt.append(strings[38]);
            txt.append(event.getRecurrencyInterval());
            txt.append(strings[39]);

            // Weekly rules list the selected days comma-separated after the day key.
            appendWeekDays(txt, event);
            break;
        case 3:
        {
            txt.append(strings[44]);
            txt.append(event.getRecurrencyInterval());
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(event.start_date);
            int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
            txt.append(strings[47]);
            txt.append(dayOfMonth);
            break;
        }
        case 4:
        {
            txt.append(strings[48]);
            txt.append(event.getRecurrencyInterval());

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(event.start_date);
            int month = c.get(Calendar.MONTH) + 1;
            txt.append(strings[43]);
            txt.append(month);
            int dayOfMonth = c.get(Calendar.DAY_OF_MONTH);
            txt.append(strings[47]);
            txt.append(dayOfMonth);
            break;
        }
        case 5:
            txt.append(strings[44]);
            txt.append(event.getRecurrencyInterval());
            txt.append(strings[39]);
            appendWeekDays(txt, event);
            txt.append(strings[41]);
            txt.append(weekPosition);
            break;
        case 6:
            // The yearly-by-position case writes the month select where the other cases write the
            // interval.
            txt.append(strings[37]);
            txt.append(strings[43]);
            txt.append(event.getRecurrencyMonthSelect());
            txt.append(strings[39]);
            appendWeekDays(txt, event);
            txt.append(strings[41]);
            txt.append(weekPosition);
            break;
        case 7:
            txt.append(strings[44]);
            txt.append(event.getRecurrencyInterval());
            txt.append(strings[47]);
            txt.append(weekPosition);
            break;
        case 8:
            txt.append(strings[44]);
            txt.append(event.getRecurrencyInterval());
            txt.append(strings[45]);
            txt.append(strings[41]);
            txt.append(weekPosition);
            break;
        case 9:
            txt.append(strings[44]);
            txt.append(event.getRecurrencyInterval());
            txt.append(strings[40]);
            txt.append(strings[41]);
            txt.append(weekPosition);
            break;
        default:
            break;
        }

        // 31 days in milliseconds
        if (event.getRecurrencyEndDate() > 2678400000L)
        {
            // The end date is formatted in the calendar's daylight zone. The early return means a
            // rule never carries both an end date and a count.
            txt.append(strings[49]);
            Date endDate = new Date(event.getRecurrencyEndDate());
            SimpleDateFormat fmt = new SimpleDateFormat(VEvent.DATE_TIME_FORMAT);
            fmt.setTimeZone(calendar.getDaylightZone());
            txt.append(fmt.format(endDate));
            return  txt.toString();
        }
        // Unlike formatRecurrence, a count of 0 or less is left out entirely.
        int n = event.getRecurrencyNumOccurrences();
        if (n > 0)
        {
            txt.append(strings[42]);
            txt.append(n);
        }
        return  txt.toString();
    }

    private static int parseInterval(String intervalString)
    {
        // A bare prefix means interval 1. For example, "D" gives 1 and "D3" gives 3. Non-digit
        // text throws NumberFormatException.
        if (intervalString.length() == 0)
        {
            return 1;
        }
        return Integer.parseInt(intervalString);
    }

    private static int parseWeekSelect(String selectString)
    {
        // Only the first character is read as the number, so positions are single digits. For
        // example, "2-" gives -2, while "3+" and "3" give 3.
        int weekSelect = Integer.parseInt(selectString.substring(0, 1));
        if (selectString.length() == 2 && selectString.charAt(1) == '-')
            weekSelect = -weekSelect;
        return weekSelect;
    }

    private static String parseDayFlags(StringTokenizer tok, boolean[] dayFlags)
    {
        // Consumes tokens while they are day names, setting the matching flags. The first token
        // that is not a day name is returned, uppercased, so the caller can read it as the count
        // or end date. null means the tokens ran out.
        while (tok.hasMoreTokens())
        {
            String day = tok.nextToken().toUpperCase();
            boolean ok = false;

            for (int i = 0; i < dayNames.length; i++)
            {
                if (day.equals(dayNames[i]))
                {
                    dayFlags[i] = true;
                    ok = true;
                }
            }

            if (!ok)
            {
                // Day specification we cannot handle.
                return day;
            }
        }
        return null;
    }

    /**
     * Parses a vCalendar 1.0 recurrence rule into the event.
     */
    public static void parseRecurrenceRule(CalendarEventDatum event, VEvent vevent, String rule) throws Exception
    {
        // The first token chooses the type by its prefix. An empty or blank rule makes this first
        // nextToken throw NoSuchElementException.
        StringTokenizer tok = new StringTokenizer(rule);
        String s = tok.nextToken();
        String daysOfWeek = null;

        if (s.startsWith(""))
        {
            event.setRecurrencyType(1);
            event.setRecurrencyInterval(parseInterval(s.substring(1)));
        }
        else if (s.startsWith(""))
        {
            event.setRecurrencyType(2);
            event.setRecurrencyInterval(parseInterval(s.substring(1)));
            boolean[] dayFlags = new boolean[7];
            daysOfWeek = parseDayFlags(tok, dayFlags);
            event.setRecurrencyDaysOfWeek(dayFlags);
        }
        else if (s.startsWith(strings[0]))
        {
            // The strings[0] prefix is two characters long, so the interval starts at index 2. The
            // day of month is not part of the rule and comes from start_date when writing.
            event.setRecurrencyType(3);
            event.setRecurrencyInterval(parseInterval(s.substring(2)));
        }
        else if (s.startsWith(strings[2]))
        {
            event.setRecurrencyType(5);
            event.setRecurrencyInterval(parseInterval(s.substring(2)));
            // The token after the prefix is the week position, for example "2-" for -2, followed
            // by the day names.
            event.setRecurrencyWeekSelect(parseWeekSelect(tok.nextToken()));

            boolean[] dayFlags = new boolean[7];
            daysOfWeek = parseDayFlags(tok, dayFlags);
            event.setRecurrencyDaysOfWeek(dayFlags);
        }
        else if (s.startsWith(strings[1]))
        {
            event.setRecurrencyInterval(parseInterval(s.substring(2)));

            // A token starting with '#', or longer than eight characters, is taken to be the count
            // or end date, giving type 4 and sending the token to the tail handling below.
            // Otherwise it is the month number.
            String monthDay = tok.nextToken();
            if (monthDay.charAt(0) == '#' || monthDay.length() > 8)
            {
                event.setRecurrencyType(4);
                daysOfWeek = monthDay;
            }
            else
            {
                event.setRecurrencyMonthSelect(Integer.parseInt(monthDay));

                // The token read for this test is consumed in both branches. Only a match with
                // strings[2] leads to the position and day list of type 6.
                if (tok.nextToken().equals(strings[2]))
                {
                    event.setRecurrencyType(6);
                    event.setRecurrencyWeekSelect(parseWeekSelect(tok.nextToken()));

                    boolean[] dayFlags = new boolean[7];
                    daysOfWeek = parseDayFlags(tok, dayFlags);
                    event.setRecurrencyDaysOfWeek(dayFlags);
                }
                else
                {
                    event.setRecurrencyType(4);
                }
            }
        }

        // The tail is either the token left over from day parsing or the next token. "#10" sets 10
        // occurrences. A date-time string sets the end date through the component's parser. Any
        // other tail is ignored.
        if (daysOfWeek != null || tok.hasMoreTokens())
        {
            s = daysOfWeek != null ? daysOfWeek : tok.nextToken();
            if (s.charAt(0) == '#')
            {
                event.setRecurrencyNumOccurrences(Integer.parseInt(s.substring(1)));
                return;
            }
            if (VEvent.isDateTimeString(s))
            {
                event.setRecurrencyEndDate(vevent.parseDateTime(s).getTime());
            }
        }
    }

    /**
     * Reads the iCalendar recurrence rule of the event.
     */
    public static void readRecurrence(CalendarEventDatum event, VEvent props) throws Exception
    {
        // Nothing is changed when the rule property, the frequency value or the interval value is
        // missing. A rule without an interval therefore leaves the event non-recurring.
        ContentLine rruleLine = props.getProperty(strings[12]);

        if (rruleLine == null)
            return;

        PropertyMap rrule = new PropertyMap(rruleLine);

        String freq = rrule.getValue(strings[22]);
        if (freq == null)
            return;

        String intervalString = rrule.getValue(strings[27]);
        if (intervalString == null)
            return;

        int interval = Integer.parseInt(intervalString);

        String recurmask = rrule.getValue(strings[32]);
        String bydaymask = rrule.getValue(strings[25]);

        String bysetpos = rrule.getValue(strings[31]);
        // Without a separate position value, the leading run of sign and digit characters of the
        // day list is used. For example, a day list starting "-1" gives "-1" and one starting "2"
        // gives "2". A list starting with a letter leaves bysetpos null.
        if (bysetpos == null && bydaymask != null)
        {
            // Without a separate position, take the leading signed number of the day list.
            int i = 0;
            while (i < bydaymask.length())
            {
                char ch = bydaymask.charAt(i);
                if (ch == '-' || ch == '+' || ch >= '0' && ch <= '9')
                {
                    i++;
                }
                else
                {
                    break;
                }
            }
            if (i > 0) bysetpos = bydaymask.substring(0, i).trim();
        }

        String bymonth = rrule.getValue(strings[33]);

        if (freq.equals(strings[26]))
        {
            event.setRecurrencyType(1);
            event.setRecurrencyInterval(interval);
        }
        else if (freq.equals(strings[28]))
        {
            event.setRecurrencyType(2);
            event.setRecurrencyInterval(interval);
            event.setRecurrencyDaysOfWeek(parseDaysOfWeek(bydaymask));
        }
        else if (freq.equals(strings[24]))
        {
            event.setRecurrencyInterval(interval);

            // A negative month-day value gives type 7, for example "-1" sets week select -1. Any
            // other value gives the plain day-of-month type 3.
            if (recurmask != null)
            {
                if (recurmask.charAt(0) == '-')
                {
                    event.setRecurrencyType(7);
                    event.setRecurrencyWeekSelect(Integer.parseInt(recurmask));
                }
                else
                {
                    event.setRecurrencyType(3);
                }
            }
            else if (bydaymask != null && bysetpos != null)
            {
                event.setRecurrencyInterval(interval);
                event.setRecurrencyWeekSelect(Integer.parseInt(bysetpos));

                // Flags 1 to 5 set with 0 and 6 clear give type 8, and exactly 0 and 6 set give
                // type 9. These are the two cases that formatRecurrence writes with fixed suffixes
                // and no day list. Other patterns keep the explicit day flags as type 5.
                boolean[] daysOfWeek = parseDaysOfWeek(bydaymask);
                if (!daysOfWeek[0] &&
                     (daysOfWeek[1] && daysOfWeek[2] && daysOfWeek[3] && daysOfWeek[4]) &&
                      daysOfWeek[5] && !daysOfWeek[6])
                {
                    event.setRecurrencyType(8);
                }
                else if (daysOfWeek[0] && !daysOfWeek[1] && !daysOfWeek[2] && !daysOfWeek[3] && !daysOfWeek[4] && !daysOfWeek[5] && daysOfWeek[6])
                {
                    event.setRecurrencyType(9);
                }
                else
                {
                    event.setRecurrencyType(5);
                    event.setRecurrencyDaysOfWeek(daysOfWeek);
                }
            }
            else
            {
                event.setRecurrencyType(3);
            }
        }
        else if (freq.equals(strings[29]))
        {
            // Type 6 needs the month, the day list and a position together. Otherwise the rule
            // falls back to type 4.
            if (bymonth != null && bydaymask != null && bysetpos != null)
            {
                event.setRecurrencyType(6);
                event.setRecurrencyInterval(interval);
                event.setRecurrencyDaysOfWeek(parseDaysOfWeek(bydaymask));
                event.setRecurrencyWeekSelect(Integer.parseInt(bysetpos));
            }
            else
            {
                event.setRecurrencyType(4);
                event.setRecurrencyInterval(interval);
            }
        }

        // An end date takes precedence, and a count is ignored once an end date is set. A count of
        // 0 or less is ignored. A non-numeric count throws NumberFormatException.
        String until = rrule.getValue(strings[30]);
        if (until != null && VEvent.isDateTimeString(until))
        {
            event.setRecurrencyEndDate(props.parseDateTime(until).getTime());
            return;
        }
        String count = rrule.getValue(strings[23]);
        if (count != null)
        {
            int numberOfOccurrences = Integer.parseInt(count);
            if (numberOfOccurrences > 0)
                event.setRecurrencyNumOccurrences(numberOfOccurrences);
        }
    }

    private static boolean[] parseDaysOfWeek(String bydaystring)
    {
        // Each token is checked for each day name anywhere inside it, so a leading position number
        // does not block a match. Days not found stay false.
        boolean[] days = new boolean[7];
        StringTokenizer tok = new StringTokenizer(bydaystring, "");
        while (tok.hasMoreTokens())
        {
            String day = tok.nextToken();
            for (int i = 0; i < dayNames.length; i++)
            {
                if (day.indexOf(dayNames[i]) != -1)
                {
                    days[i] = true;
                }
            }
        }
        return days;
    }


    public static String formatExceptions( CalendarEventDatum event, VEvent props) throws Exception
    {
        // Each stored exception date gets the suffix strings[50], and the dates are joined with
        // commas. An empty exception list gives an empty string.
        StringBuffer buf = new StringBuffer();
        Iterator it = event.getRecurrencyExceptions().iterator();
        while (it.hasNext())
        {
            String date = (String)it.next();
            String dt = date + strings[50];
            if (buf.length() > 0) buf.append( ',' );
            buf.append( dt );
        }
        return buf.toString();
    }

    public static void readExceptions(CalendarEventDatum event, VEvent props) throws Exception
    {
        // When the property is absent, the event's exception list is left unchanged. Otherwise it
        // is replaced by a new list.
        ContentLine exdateLine = props.getProperty(strings[36]);

        if (exdateLine != null)
        {
            List exceptionList = new ArrayList();
            String s = exdateLine.getStringValue();
            StringTokenizer st = new StringTokenizer(s, "");
            while (st.hasMoreElements())
            {
                String date = st.nextToken();
                // Only the first eight characters of each token are kept. A shorter token throws
                // StringIndexOutOfBoundsException.
                exceptionList.add(date.substring(0, 8));
            }
            event.setRecurrencyExceptions(exceptionList);
        }
    }

	private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		// A one-character input has its first character XORed with 0x70 before decodeString
		// applies the positional key. Longer inputs pass through unchanged.
		if(chars.length<2) chars[0]^=0x70;
		return chars;
	}

	// Decodes a string constant with a repeating five-character XOR key.
	private static String decodeString(char[] chars) {
		// The key depends on the position modulo 5, so characters 0, 5, 10 and so on share a key.
		// The array is changed in place, and interning makes equal results share one String
		// instance.
		int n = chars.length;
		for(int i=0;i<n;i++)
		{
			char k;
			switch(i%5)
			{
				case 0: k = 0x45; break;
				case 1: k = 0x3C; break;
				case 2: k = 0x75; break;
				case 3: k = 0x28; break;
				default: k = 0x70; break;
			}
			chars[i] ^= k;
		}
		return new String(chars).intern();
	}
}
