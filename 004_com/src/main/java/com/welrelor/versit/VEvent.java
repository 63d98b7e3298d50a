/*
 * Event component whose getters and setters map each field to a named property, with dates going
 * through the shared parse and format helpers. Many methods branch on isVersionOne() to handle two
 * layouts. In one, the alarm is a child card object; in the other, it is an event-data line plus
 * an older form. Priorities are stored on different scales in the two layouts. Alarm triggers are
 * converted between ISO-style duration text and milliseconds. Events are checked for being
 * all-day, and those near midnight are snapped to day bounds. VTodo extends this class, so calls
 * here to getEnd() and typeName() resolve to its overrides for to-do items.
 */
package com.welrelor.versit;

import com.welrelor.util.ArrayUtils;
import com.welrelor.util.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * A vCalendar event component.
 * @see VTodo
 * @see VersitCalendar
 */
public class VEvent extends AbstractVersitDates
{
    /**
     * Property names, parameter names, values and label text, each used by index throughout the
     * class.
     */
    private static String[] strings = {
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
    };

    /**
     * Component type name; VTodo overrides it to return its own.
     */
    String typeName()
    {
        return strings[0];
    }

    /**
     * A missing start property yields the epoch (new Date(0L)) rather than null, so callers cannot
     * tell a missing start from one at the epoch.
     */
    public Date getStart()
    throws VersitException
    {
        ContentLine startDate = getProperty(strings[3]);
        if(startDate == null) {
            return new Date(0L);
        }
        return parseDateTime(startDate.getStringValue());
    }

    public Date getEnd()
    throws VersitException
    {
        ContentLine endDate = getProperty(strings[2]);
        if(endDate == null) {
            return new Date(0L);
        }
        return parseDateTime(endDate.getStringValue());
    }

    public String getSummary()
    {
        return getValue(strings[26]);
    }
     
    /**
     * Version one scans the child objects and uses the first VersitCardObject as the alarm. Its
     * text is always this event's summary. Other versions read the date from value 0 and the text
     * from value 3 of the event-data line, falling back to its older form.
     */
    public DateTextPair getAlarm()
    throws VersitException
    {
        boolean flag = VersitObject.reuseFlag;
        if(isVersionOne()) {
            Object obj;
            Iterator it = childIterator();
            do {
                if(!it.hasNext()) {
                    return null;
                }
                obj = it.next();
                if(obj instanceof VersitCardObject) {
                    VersitCardObject alarmObject = (VersitCardObject) obj;
                    DateTextPair result = new DateTextPair();
                    result.setText(getSummary());

                    ContentLine trigger = alarmObject.getProperty(strings[9]);
                    // With no trigger, the alarm goes off at the event start.
                    if(trigger == null) {
                        result.setDate(getStart());
                        if(!flag) {
                            return result;
                        }
                    }

                    NameValuePair valueParam = trigger.getParameter(strings[10]);
                    // When the value-type parameter equals strings[7], the trigger holds an
                    // absolute date-time rather than an offset.
                    if(valueParam != null && valueParam.getValue().equals(strings[7])) {
                        result.setDate(parseDateTime(trigger.getStringValue()));
                        if(!flag) {
                            return result;
                        }
                    }

                    NameValuePair startParam = trigger.getParameter(strings[5]);
                    boolean fromStart = !(startParam != null && startParam.equals(strings[6]));

                    // A relative trigger is measured from the start, or from the end when the
                    // related parameter says so. The sign is removed before parseIsoDuration,
                    // which ignores signs. Example: "-PT15M" becomes "PT15M", giving 15 × 60000 =
                    // 900000 ms, negated to -900000, so the alarm is 15 minutes before the base
                    // date.
                    String durationString = trigger.getStringValue();
                    Date baseDate = !fromStart ? getEnd() : getStart();
                    char firstChar = durationString.charAt(0);
                    boolean isNegative = firstChar == '-';
                    if(firstChar == '-' || firstChar == '+') {
                        durationString = durationString.substring(1);
                    }

                    long delay = parseIsoDuration(durationString);
                    if(isNegative) {
                        delay = -delay;
                    }

                    long alarmTime = baseDate.getTime() + delay;
                    Date alarmDate = new Date(alarmTime);
                    result.setDate(alarmDate);
                    return result;
                }
            } while(!flag);
        } else {
            DateTextPair result = new DateTextPair();

            ContentLine eventLine = getProperty(strings[11]);
            if(eventLine == null) {
                ContentLine oldEventLine = getProperty(strings[8]);
                if(oldEventLine == null) {
                    return null;
                }
                // The older line's text may be missing, so it is turned into an empty string
                // instead of null.
                result.setText(TextUtils.nullToEmpty((String) oldEventLine.getValue(3)));
                result.setDate(parseDateTime((String) oldEventLine.getValue(0)));
                return result;
            } else {
                result.setText((String) eventLine.getValue(3));
                result.setDate(parseDateTime((String) eventLine.getValue(0)));
                return result;
            }
        }
        // Reached when the version-one loop ends without finding a card child; with reuseFlag set,
        // the loop runs only once.
        return null;
    }

    public String getDescription()
    {
        return getValue(strings[19]);
    }

    public String getLocation()
    {
        return getValue(strings[12]);
    }

    public void setStart(Date date)
    throws VersitException
    {
        addDateTimeProperty(strings[3], date);
    }

    public void setEnd(Date date)
    throws VersitException
    {
        addDateTimeProperty(strings[2], date);
    }

    public void setStartDate(Date date)
    throws VersitException
    {
        addDateProperty(strings[3], date);
    }

    public void setEndDate(Date date)
    throws VersitException
    {
        addDateProperty(strings[2], date);
    }

    public void setSummary(String summary)
    {
        setValue(strings[26], summary);
    }

    /**
     * Version one adds a child card holding the trigger (built with formatDuration) and two fixed
     * properties. Other versions write the event-data line and its older form instead.
     */
    public void addAlarm(long delay, DateTextPair event)
    throws VersitException
    {
        boolean flag = VersitObject.reuseFlag;
        if(isVersionOne()) {
            VersitCardObject alarmObject = new VersitCardObject();
            ContentLine contentLine = new ContentLine(strings[9]);
            long alarmTime = event.getDate().getTime() - delay;
            String iCalDuration = formatDuration(alarmTime);
            contentLine.setValue(iCalDuration);
            alarmObject.addProperty(contentLine);

            ContentLine duration = new ContentLine(strings[31]);
            duration.setValue(strings[32]);
            alarmObject.addProperty(duration);

            contentLine = new ContentLine(strings[19]);
            contentLine.setValue(strings[34]);
            alarmObject.addProperty(contentLine);
            addChild(alarmObject);
            if(!flag) {
                return;
            }
        }

        String EVENTDATAPROPERTY = strings[11];
        String OLDEVENTDATAPROPERTY = strings[8];

        // getOrCreateProperty reuses an existing line. The order of the values matters: getAlarm
        // reads the date at index 0 and the text at index 3, with two empty values between them.
        ContentLine eventData = getOrCreateProperty(EVENTDATAPROPERTY);
        String dateString = formatDateTime(event.getDate(), false);
        eventData.setValue(dateString);
        eventData.setValue("");
        eventData.setValue("");
        eventData.setValue(event.getText());

        // The older form gets the parameter pair from strings[33] and strings[35] but no text
        // value.
        eventData = getOrCreateProperty(OLDEVENTDATAPROPERTY);
        eventData.addParameter(strings[33], strings[35]);
        eventData.setValue(dateString);
        eventData.setValue("");
        eventData.setValue("");
    }

    public void setDescription(String description)
    {
        setValue(strings[19], description);
    }

    public void setLocation(String location)
    {
        setValue(strings[12], location);
    }

    /**
     * Labelled summary for debugging. A VersitException from date parsing is returned as text
     * instead of being thrown.
     */
    public String toString()
    {
        try {
            return strings[16] + getSummary() + strings[18] + getStart() + strings[17] + getEnd()
                + strings[15] + getAlarm().getDate();
        } catch(VersitException ex) {
            return ex.toString();
        }
    }

    /**
     * The timestamp is always written in UTC.
     */
    public void setTimestamp(Date date)
    throws VersitException
    {
        addUtcDateTimeProperty(strings[29], date);
    }

    public String getUid()
    {
        return getValue(strings[4]);
    }

    public void setUid(String uid)
    {
        setValue(strings[4], uid);
    }

    /**
     * True when the property equals strings[28] or strings[30], ignoring case. setFlag writes
     * strings[28] for true and strings[27] for false, so a false it writes reads back as false.
     */
    public boolean isFlagSet()
    {
        String transparency = getValue(strings[14]);
        if(transparency == null) {
            return false;
        }

        if(transparency.equalsIgnoreCase(strings[28]) || transparency.equalsIgnoreCase(strings[30])) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasFlag()
    {
        return getValue(strings[14]) != null;
    }

    public void setFlag(boolean value)
    {
        String s = value ? strings[28] : strings[27];
        setValue(strings[14], s);
    }

    public boolean hasPriority()
    {
        return getValue(strings[20]) != null;
    }

    /**
     * Maps the stored value to a 1–5 scale; a missing or non-numeric value gives 3. Version one
     * maps below 3 to 1, 3–4 to 2, 5 to 3, 6–7 to 4 and above 7 to 5, so a stored "7" reads as 4.
     * Other versions map 1 to 2, 3 to 4 and anything else to 3.
     */
    public int getPriority()
    throws VersitException
    {
        String priority = getValue(strings[20]);
        if(isVersionOne()) {
            if(priority == null) {
                return 3;
            }
            int p;
            try {
                p = Integer.parseInt(priority.trim());
            } catch(NumberFormatException p2) {
                return 3;
            }

            if(p < 3) {
                return 1;
            }
            if(p < 5) {
                return 2;
            }
            if(p > 7) {
                return 5;
            }
            if(p > 5) {
                return 4;
            }
            return 3;
        } else {
            if(priority == null) {
                return 3;
            }

            int p;
            try {
                p = Integer.parseInt(priority.trim());
            } catch(NumberFormatException ex) {
                return 3;
            }

            if(p == 1) {
                return 2;
            }

            if(p == 3) {
                return 4;
            }
            return 3;
        }
    }

    public void setPriority(int currentPriority)
    throws VersitException
    {
        boolean flag = VersitObject.reuseFlag;
        if(isVersionOne()) {
            int im = currentPriority;
            // Version one stores 1–5 as 1, 3, 5, 7, 9 and anything else as 5. With reuseFlag clear
            // each case breaks, so a 2 is stored as 3 and getPriority reads it back as 2.
            switch(im) {
                case 1: im = 1; if(!flag) { break; }
                case 2: im = 3; if(!flag) { break; }
                case 3: im = 5; if(!flag) { break; }
                case 4: im = 7; if(!flag) { break; }
                case 5: im = 9; if(!flag) { break; }
                default: im = 5; 
            }
            setValue(strings[20], Integer.toString(im));
            if(!flag) {
                return;
            }
        }
        
        // With reuseFlag clear, other versions store below 3 as 1, exactly 3 as 2 and above 3 as
        // 3. getPriority then reads a stored 3 back as 4 and a stored 1 as 2.
        if(currentPriority < 3) {
            currentPriority = 1;
            if(!flag) {
                setValue(strings[20], Integer.toString(currentPriority));
                return;
            }
        }
        if(currentPriority > 3) {
            currentPriority = 3;
            if(flag) {
                currentPriority = 2;
            }
        } else {
            currentPriority = 2;
        }
        setValue(strings[20], Integer.toString(currentPriority));
    }

    /**
     * The attendee builds its property in the form that matches this calendar's version.
     */
    public void addAttendee(VAttendee attendee)
    throws VersitException
    {
        addProperty(attendee.toVProperty(isVersionOne()));
    }

    public boolean hasAttendees()
    {
        return getProperties(strings[24]).size() > 0;
    }

    /**
     * Wraps each attendee line in a VAttendee. Version one also adds the organizer line from
     * strings[25] as an attendee at the end. With no attendee lines, the shared
     * ArrayUtils.EMPTY_LIST is returned instead of a new list, even under version one.
     */
    public Collection getAttendees()
    throws VersitException
    {
        boolean flag = VersitObject.reuseFlag;
        Collection collection = getProperties(strings[24]);
        if(collection.size() == 0) {
            return ArrayUtils.EMPTY_LIST;
        }
        List list = new ArrayList();
        Iterator iterator = collection.iterator();
        do {
            if(!iterator.hasNext()) {
                break;
            }
            ContentLine next = (ContentLine) iterator.next();
            VAttendee attendee = new VAttendee(next, isVersionOne());
            list.add(attendee);
            if(flag) {
                break;
            }
        } while(true);

        if(isVersionOne()) {
            ContentLine orgLine = getProperty(strings[25]);
            if(orgLine != null) {
                list.add(new VAttendee(orgLine, isVersionOne()));
            }
        }
        return list;
    }

    /**
     * Turns the digits gathered so far into a number times the unit's milliseconds, then clears
     * the buffer for the next part. An empty buffer gives 0, so a unit letter with no digits
     * before it adds nothing.
     */
    private static long takeDurationComponent(StringBuffer englishDate, long multiplier)
    {
        if(englishDate.length() == 0) {
            return 0L;
        }

        long value = Long.parseLong(englishDate.toString()) * multiplier;
        englishDate.setLength(0);
        return value;
    }

    /**
     * Reads ISO-style durations: text not starting with 'P' gives 0, and empty text throws. Digits
     * build up until a unit letter W, D, H, M or S converts them. 'T' and other characters are
     * skipped, and 'M' always means minutes. Example: "P1DT2H30M" gives 86400000 + 7200000 +
     * 1800000 = 95400000 ms.
     */
    public static long parseIsoDuration(String iCalDuration)
    {
        boolean flag = VersitObject.reuseFlag;

        StringBuffer dateBuffer = new StringBuffer();
        long duration = 0L;
        char firstChar = iCalDuration.charAt(0);
        if(firstChar != 'P') {
            return 0L;
        }

        int index = 1;
        int length = iCalDuration.length();
        while(index < length) {
            char ch = iCalDuration.charAt(index);
            switch(ch) {
                case 'W':
                    duration += takeDurationComponent(dateBuffer, 604800000L);
                    if(!flag) {
                        break;
                    }

                case 'D':
                    duration += takeDurationComponent(dateBuffer, 86400000L);
                    if(!flag) {
                        break;
                    }

                case 'M':
                    duration += takeDurationComponent(dateBuffer, 60000L);
                    if(!flag) {
                        break;
                    }

                case 'H':
                    duration += takeDurationComponent(dateBuffer, 3600000L);
                    if(!flag) {
                        break;
                    }

                case 'S':
                    duration += takeDurationComponent(dateBuffer, 1000L);
                    if(!flag) {
                        break;
                    }

                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    dateBuffer.append(ch);
                    break;

                case 'T':
                    break;
            }
            index++;
            if(flag) {
                break;
            }
        }
        return duration;
    }

    /**
     * Splits milliseconds into days, hours, minutes and seconds, writing only non-zero parts;
     * anything below a second is dropped. Example: 93784000 gives "P1DT2H3M4S". Zero gives "P",
     * and a negative value gets a leading '-'.
     */
    public static String formatDuration(long milliseconds)
    {
        StringBuffer buffer = new StringBuffer();
        if(milliseconds < 0L) {
            buffer.append('-');
            milliseconds = -milliseconds;
        }
        buffer.append('P');

        long days = milliseconds / 86400000L;
        if(days > 0L) {
            buffer.append(days);
            buffer.append('D');
            milliseconds %= 86400000L;
        }

        if(milliseconds > 0L) {
            buffer.append('T');
        }

        long hours = milliseconds / 3600000L;
        if(hours > 0L) {
            buffer.append(hours);
            buffer.append('H');
            milliseconds %= 3600000L;
        }

        long minutes = milliseconds / 60000L;
        if(minutes > 0L) {
            buffer.append(minutes);
            buffer.append('M');
            milliseconds %= 60000L;
        }

        long seconds = milliseconds / 1000L;
        if(seconds > 0L) {
            buffer.append(seconds);
            buffer.append('S');
        }
        return buffer.toString();
    }

    public void setClassification(String classification)
    {
        setValue(strings[1], classification);
    }

    public boolean hasClassification()
    {
        return getValue(strings[1]) != null;
    }

    public String getClassification()
    {
        return getValue(strings[1]);
    }

    public void setSequence(int value)
    {
        String s = Integer.toString(value);
        setValue(strings[13], s);
    }

    public boolean hasSequence()
    {
        return getValue(strings[13]) != null;
    }

    public int getSequence()
    {
        String s = getValue(strings[13]);
        if(s == null) {
            return 0;
        }
        // A non-numeric sequence value makes Integer.parseInt throw NumberFormatException.
        return Integer.parseInt(s);
    }

    /**
     * Tells whether the event is all-day and, when its times sit near midnight, writes snapped
     * bounds into the caller's two Date objects. Version one only checks the start line's
     * value-type parameter, so that line must exist.
     */
    public boolean normalizeAllDay(TimeZone timeZone, Date normalizedStart, Date normalizedEnd)
    throws VersitException
    {
        if(isVersionOne()) {
            String valueType = getProperty(strings[3]).getParameterValue(strings[10]);
            if(valueType != null && valueType.equals(strings[23])) {
                return true;
            } else {
                return false;
            }
        }

        // test if we are midnight to midnight
        String start = getValue(strings[3]);
        String end = getValue(strings[2]);
        // Values ending in the all-day suffixes count as all-day, and the caller's dates are left
        // unchanged.
        if(start != null && start.endsWith(strings[21]) && end != null && (end.endsWith(strings[21]) || end.endsWith(strings[22])))
        {
            return true;
        }

        if(!(start != null && start.endsWith("") && end != null && end.endsWith(""))) { //$NON-NLS-1$
            return false;
        }

        // Both times are viewed in the given zone and must be within a minute of a day boundary:
        // minute 0 or 59, hour 23, 0 or 1.
        Date currentStart = getStart();
        GregorianCalendar startCal = new GregorianCalendar(timeZone);
        startCal.setTime(currentStart);
        int minute = startCal.get(Calendar.MINUTE);
        int hour = startCal.get(Calendar.HOUR_OF_DAY);
        GregorianCalendar endCal = new GregorianCalendar(timeZone);
        endCal.setTime(getEnd());
        int endMinute = endCal.get(Calendar.MINUTE);
        int endHour = endCal.get(Calendar.HOUR_OF_DAY);

        if(!((minute == 0 || minute == 59) && (hour == 23 || hour == 0 || hour == 1) && (endMinute == 0 || endMinute == 59) && (endHour == 23 || endHour == 0 || endHour == 1))) {
            return false;
        }

        // A start at 23:xx moves to 00:00 the next day, and one at 00:59 or 01:xx becomes 00:00
        // the same day. An end at 00:00 becomes 23:59 the previous day, so midnight-to-midnight
        // becomes a closed day range.
        if(hour == 23) {
            startCal.set(Calendar.HOUR_OF_DAY, 0);
            startCal.add(Calendar.DAY_OF_MONTH, 1);
        }
        if(hour == 1) {
            startCal.set(Calendar.HOUR_OF_DAY, 0);
        }
        startCal.set(Calendar.MINUTE, 0);
        normalizedStart.setTime(startCal.getTimeInMillis());
        if(endHour == 0 || endHour == 1) {
            endCal.set(Calendar.HOUR_OF_DAY, 23);
            endCal.add(Calendar.DAY_OF_MONTH, -1);
        }
        endCal.set(Calendar.MINUTE, 59);
        normalizedEnd.setTime(endCal.getTimeInMillis());
        return true;
    }

    private static char[] toXorChars(String s)
    {
        char[] result = s.toCharArray();
        if(result.length < 2) {
            result[0] ^= 0x61;
        }
        return result;
    }

    /**
     * XORs each character in place with one of five keys chosen by its index modulo 5 and returns
     * the interned string.
     */
    private static String fromXorChars(char[] result)
    {
        for(int index = 0, length = result.length; index < length; index++) {
            int xorKey;
            switch(index % 5) {
                case 0: xorKey = 48; break;
                case 1: xorKey = 70; break;
                case 2: xorKey = 39; break;
                case 3: xorKey = 104; break;
                default: xorKey = 97; break;
            }
            result[index] ^= xorKey;
        }
        return new String(result).intern();
    }
}
