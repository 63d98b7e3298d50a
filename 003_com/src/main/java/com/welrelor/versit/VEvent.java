/*
 * Models a calendar event whose fields live as named properties keyed by entries of S, read and
 * written through helpers inherited from VersitDateBase. Most accessors branch on isUtc(), which
 * picks one of two encodings. In one, alarms are child components with a trigger that is either
 * absolute or an offset from start or end, and priority is written as odd values 1 to 9. In the
 * other, alarms are flat multi-valued properties and priority uses 1 to 3. Duration text is turned
 * into milliseconds and back by parseDurationValue and formatDuration.
 */
package com.welrelor.versit;

import com.welrelor.util.CollectionUtils;
import com.welrelor.util.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * A versit calendar event.
 * 
 */

public class VEvent extends VersitDateBase {

    /**
     * Property names, parameter values and text fragments used by this class, built once at class
     * load by passing each literal through both decode overloads; the members refer to them only
     * by index.
     */
    private static String[] S = { decode(decode("")), decode(decode("")),
            decode(decode("")), decode(decode("")), decode(decode("")),
            decode(decode("")), decode(decode("")), decode(decode("")),
            decode(decode("")), decode(decode("")), decode(decode("")),
            decode(decode("")), decode(decode("")), decode(decode("")),
            decode(decode("")), decode(decode("")), decode(decode("")),
            decode(decode("")), decode(decode("")), decode(decode("")), decode(decode("")),
            decode(decode("")), decode(decode("")), decode(decode("")),
            decode(decode("")), decode(decode("")),
            decode(decode("")), decode(decode("")), decode(decode("")), decode(decode("")),
            decode(decode("")), decode(decode("")), decode(decode("")),
            decode(decode("")), decode(decode("")), decode(decode("")), decode(decode("")) };

    /**
     * Creates a new, empty component.
     */
    public VEvent() {
    }

    @Override
    String getName() {
        return S[1];
    }

    public Date getDtStart() throws VersitException {
        // A missing start property yields the epoch, new Date(0), not null; getDtEnd relies on
        // this by treating a start time of 0 or less as unset.
        Property prop = getProperty(S[10]);
        if (prop == null)
            return new Date(0);

        return parseDateTime(prop.getStringValue());
    }

    public Date getDtEnd() throws VersitException {
        // Without an end property the end is derived as start plus the duration held in S[7]; it
        // falls back to the epoch when start is not after the epoch or no duration property
        // exists.
        Property prop = getProperty(S[8]);
        if (prop == null) {
            Date start = getDtStart();
            if (start.getTime() > 0) {
                prop = getProperty(S[7]);
                if (prop != null) {
                    // The first two characters of the stored duration are dropped before
                    // parseDuration matches the rest, and a leading '-' on what remains makes the
                    // offset negative.
                    String dur = prop.getStringValue().substring(2);
                    long durVal = parseDuration(dur);
                    long endTime = start.getTime() + durVal;

                    return new Date(endTime);
                }
            }

            return new Date(0);
        }

        return parseDateTime(prop.getStringValue());
    }

    public String getSummary() {
        return getPropertyValue(S[5]);
    }

    public VAlarm getAlarm() throws VersitException {
        // In the non-UTC encoding the alarm comes from the S[12] property, or failing that S[16],
        // with the time at value index 0 and the message at index 3; only the S[16] path turns a
        // null message into an empty string, and null is returned when neither exists.
        if (!isUtc()) {
            Property prop = getProperty(S[12]);
            if (prop == null) {
                prop = getProperty(S[16]);
                if (prop == null)
                    return null;

                VAlarm alarm = new VAlarm();
                alarm.setMessage(StringUtils.nullToEmpty((String) prop.getValueAt(3)));
                alarm.setTime(parseDateTime((String) prop.getValueAt(0)));

                return alarm;
            }

            VAlarm alarm = new VAlarm();
            alarm.setMessage((String) prop.getValueAt(3));
            alarm.setTime(parseDateTime((String) prop.getValueAt(0)));

            return alarm;
        }

        // Only the first child that is a VCardContainer is examined, since every path inside the
        // if returns; later alarm children are never read, and null means no such child.
        for (Iterator it = children(); it.hasNext();) {
            Object ra = it.next();

            if (ra instanceof VCardContainer) {
                VCardContainer child = (VCardContainer) ra;
                boolean startRelative;

                VAlarm alarm = new VAlarm();
                // In this encoding the message is always the event summary, not text taken from
                // the child.
                alarm.setMessage(getSummary());

                Property trigger = child.getProperty(S[18]);
                // Without a trigger property the alarm fires at the event start.
                if (trigger == null) {
                    alarm.setTime(getDtStart());
                    return alarm;
                }

                NameValuePair valueParam = trigger.getParam(S[31]);
                // When the trigger's S[31] parameter equals S[32], the trigger holds an absolute
                // date-time rather than an offset, so it is parsed and used directly.
                if (valueParam != null && valueParam.getValue().equals(S[32])) {
                    Date d = parseDateTime(trigger.getStringValue());
                    alarm.setTime(d);
                    return alarm;
                }

                NameValuePair relatedParam = trigger.getParam(S[34]);
                // Without the S[34] parameter the offset is measured from the start.
                if (relatedParam == null) {
                    startRelative = true;
                } else {
                    startRelative = !relatedParam.equals(S[33]);
                }

                String sval = trigger.getStringValue();

                Date p;
                if (startRelative) {
                    p = getDtStart();
                } else {
                    p = getDtEnd();
                }

                // A leading '-' marks a negative offset and a leading '+' is just stripped, so
                // parseDurationValue sees text starting at 'P'; for example '-PT15M' becomes
                // 'PT15M' = 900000 ms, negated, placing the alarm 15 minutes before the base date.
                char first = sval.charAt(0);

                boolean negative = (first == '-');
                if (first == '-' || first == '+') {
                    sval = sval.substring(1);
                }

                long millis = VEvent.parseDurationValue(sval);

                if (negative) {
                    millis = -millis;
                }

                p = new Date(p.getTime() + millis);
                alarm.setTime(p);
                return alarm;
            }
        }

        return null;
    }

    public String getLocation() {
        return getPropertyValue(S[6]);
    }

    public String getUid() {
        return getPropertyValue(S[0]);
    }

    public void setDtStart(Date date) throws VersitException {
        addDateTime(S[10], date);
    }

    public void setDtEnd(Date date) throws VersitException {
        addDateTime(S[8], date);
    }

    public void setDtStartDate(Date date) throws VersitException {
        addDate(S[10], date);
    }

    public void setDtEndDate(Date date) throws VersitException {
        addDate(S[8], date);
    }

    public void setSummary(String summary) {
        setProperty(S[5], summary);
    }

    public void addAlarm(long millis, VAlarm alarm) throws VersitException {
        // In the UTC encoding the alarm becomes a new child whose trigger is the alarm time minus
        // millis, written as a signed duration; an alarm 900000 ms before millis gives -900000,
        // formatted as '-PT15M'. Each call adds another child, but getAlarm reads back only the
        // first.
        if (isUtc()) {
            VCardContainer component = new VCardContainer();
            long time = alarm.getTime().getTime() - millis;
            String duration = formatDuration(time);

            Property trigger = new Property(S[18]);
            trigger.setValue(duration);
            component.addProperty(trigger);

            Property desc = new Property(S[17]);
            desc.setValue(S[11]);
            component.addProperty(desc);

            Property text = new Property(S[6]);
            text.setValue(S[15]);
            component.addProperty(text);

            addChild(component);

            return;
        }

        // The non-UTC encoding writes S[12] with four values in the order getAlarm reads them,
        // time first and message fourth, then repeats the time in S[16] after an S[14]=S[13] named
        // value.
        Property prop = ensureProperty(S[12]);
        String timeStr = formatDateTime(alarm.getTime(), false);
        prop.setValue(timeStr);
        prop.setValue("");
        prop.setValue("");
        prop.setValue(alarm.getMessage());

        prop = ensureProperty(S[16]);
        prop.addNamedValue(S[14], S[13]);
        prop.setValue(timeStr);
        prop.setValue("");
        prop.setValue("");
    }

    public void setLocation(String location) {
        setProperty(S[6], location);
    }

    public void setUid(String uid) {
        setProperty(S[0], uid);
    }

    @Override
    public String toString() {
        // A VersitException from either date lookup replaces the whole text with the exception's
        // own description.
        String rval = null;
        try {
            rval = S[19] + getSummary() + S[21] + getDtStart() + S[20]
                    + getDtEnd();
        } catch (VersitException e) {
            rval = e.toString();
        }

        return rval;
    }

    public void setDtStamp(Date time) throws VersitException {
        addUtcDateTime(S[36], time);
    }

    public String getCategories() {
        return getPropertyValue(S[35]);
    }

    public void setCategories(String categories) {
        setProperty(S[35], categories);
    }

    /**
     * Returns true if an RSVP was requested, regardless of what the response was. Defaults to
     * false if no RSVP state is set
     */
    public boolean isRsvp() {
        String prop = getPropertyValue(S[4]);
        if (prop == null) {
            return false;
        }

        // Both S[2] and S[9] count as requested, compared case-insensitively; any other stored
        // value gives false.
        return prop.equalsIgnoreCase(S[2]) || prop.equalsIgnoreCase(S[9]);
    }

    public boolean hasRsvp() {
        String prop = getPropertyValue(S[4]);
        return (prop != null);
    }

    public void setRsvp(boolean rsvp) {
        // Either branch stores a value, so after setRsvp(false) hasRsvp still returns true.
        setProperty(S[4], rsvp ? S[2] : S[3]);
    }

    public boolean hasPriority() {
        return (getPropertyValue(S[22]) != null);
    }

    public int getPriority() throws VersitException {
        String priority = getPropertyValue(S[22]);

        // The UTC encoding folds a stored number into five levels: below 3 gives 1, 3 or 4 gives
        // 2, exactly 5 gives 3, above 5 gives 4, and missing or non-numeric text gives 3. For
        // example the 7 written by setPriority(4) reads back as 4.
        if (isUtc()) {
            if (priority == null) {
                return 3;
            }

            int upi;
            try {
                upi = Integer.parseInt(priority.trim());
            } catch (NumberFormatException ne) {
                return 3;
            }

            if (upi < 3) {
                return 1;
            } else if (upi < 5) {
                return 2;
            } else if (upi > 5) {
                return 4;
            } else if (upi > 7) {
                return 5;
            }
            return 3;
        } else {
            // The other encoding maps a stored 1 to 2 and a stored 3 to 4; every other value,
            // including 2, a missing value or unparsable text, maps to 3.
            if (priority == null) {
                return 3;
            }

            int upi;
            try {
                upi = Integer.parseInt(priority.trim());
            } catch (NumberFormatException ne) {
                return 3;
            }

            if (upi == 1) {
                return 2;
            } else if (upi == 3) {
                return 4;
            }
        }

        return 3;
    }

    public void setPriority(int i) throws VersitException {
        // The UTC encoding stores levels 1 to 5 as 1, 3, 5, 7, 9; any other level is stored as 5,
        // which reads back as 3.
        if (isUtc()) {
            int ic;
            switch (i) {
                case 1:
                    ic = 1;
                    break;
                case 2:
                    ic = 3;
                    break;
                case 3:
                    ic = 5;
                    break;
                case 4:
                    ic = 7;
                    break;
                case 5:
                    ic = 9;
                    break;
                default:
                    ic = 5;
                    break;
            }

            setProperty(S[22], Integer.toString(ic));
            return;
        }

        // Otherwise the level is clamped to three stored values: below 3 stores 1, exactly 3
        // stores 2, above 3 stores 3.
        if (i < 3) {
            i = 1;
        } else if (i > 3) {
            i = 3;
        } else {
            i = 2;
        }

        setProperty(S[22], Integer.toString(i));
    }

    public void addAttendee(VAttendee attendee) throws VersitException {
        // The attendee renders itself in the encoding chosen by isUtc, matching how getAttendees
        // builds VAttendee objects back from these properties.
        Property prop = attendee.toVProperty(isUtc());
        addProperty(prop);
    }

    public boolean hasAttendees() {
        return getProperties(S[24]).size() > 0;
    }

    /**
     * Returns the attendees in this object.
     * 
     * @return a collection of VAttendee objects for this event, or an empty collection if none
     *         exist.
     */
    public Collection getAttendees() throws VersitException {
        final Collection ats = getProperties(S[24]);

        Collection rval;
        // With no S[24] properties the shared CollectionUtils.EMPTY_LIST is returned, so in the
        // UTC encoding an S[25] property alone is not reported.
        if (ats.size() == 0) {
            rval = CollectionUtils.EMPTY_LIST;
        } else {
            Collection props = new ArrayList();
            for (final Iterator it = ats.iterator(); it.hasNext();) {
                final Property prop = (Property) it.next();

                VAttendee attendee = new VAttendee(prop, isUtc());
                props.add(attendee);
            }

            // In the UTC encoding the S[25] property is added as one more entry after the S[24]
            // attendees.
            if (isUtc()) {
                Property organizer = getProperty(S[25]);
                if (organizer != null) {
                    VAttendee attendee = new VAttendee(organizer, isUtc());
                    props.add(attendee);
                }
            }

            rval = props;
        }

        return rval;
    }

    /**
     * Converts the digits buffered so far into milliseconds with factor, then empties buf so the
     * next unit starts fresh; an empty buffer, such as a unit letter with no number before it,
     * contributes 0.
     */
    private static long takeDurationPart(StringBuffer buf, long factor) {
        if (buf.length() == 0) {
            return 0;
        }

        long rval = Long.parseLong(buf.toString());
        rval *= factor;

        buf.setLength(0);
        return rval;
    }

    /**
     * Scans left to right, buffering digits until a unit letter D, H, M, S or W multiplies them by
     * that unit's milliseconds; other characters such as 'T' are skipped, 'M' always means
     * minutes, and text not starting with 'P' yields 0. Example: 'P1DT2H30M' gives 86400000 +
     * 7200000 + 1800000 = 95400000. A sign is not handled here, so callers strip it first.
     */
    public static long parseDurationValue(String s) {
        StringBuffer buf = new StringBuffer();
        if (s.charAt(0) != 'P') {
            return 0;
        }

        long rval = 0;
        int l = s.length();
        for (int i = 1; i < l; i++) {
            char c = s.charAt(i);
            switch (c) {
                case 'D':
                    rval += takeDurationPart(buf, 1000 * 60 * 60 * 24);
                    break;

                case 'H':
                    rval += takeDurationPart(buf, 1000 * 60 * 60);
                    break;

                case 'M':
                    rval += takeDurationPart(buf, 1000 * 60);
                    break;

                case 'S':
                    rval += takeDurationPart(buf, 1000);
                    break;

                case 'W':
                    // The week factor 604800000 still fits in an int, so the constant product is
                    // exact before it is widened to long.
                    rval += takeDurationPart(buf, 1000 * 60 * 60 * 24 * 7);
                    break;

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
                    buf.append(c);
                    break;

                default: {
                    // bad
                    break;
                }
            }
        }

        return rval;
    }

    /**
     * Writes an optional '-', then 'P', whole days, and a time section of hours, minutes and
     * seconds, leaving out zero units; milliseconds below a second are dropped. Example: 95400000
     * gives 1 day with 9000000 left, 2 hours with 1800000 left, then 30 minutes, so 'P1DT2H30M'.
     * Zero gives just 'P'.
     */
    public static String formatDuration(long durationArg) {
        StringBuffer buf = new StringBuffer();
        long duration = durationArg;
        if (duration < 0) {
            buf.append('-');
            duration = -duration;
        }

        buf.append('P');

        // days
        long days = duration / (1000 * 60 * 60 * 24);
        if (days > 0) {
            buf.append(days);
            buf.append('D');
            duration %= (1000 * 60 * 60 * 24);
        }

        // The 'T' separator goes before the time units only when time remains after whole days, so
        // 86400000 gives 'P1D'.
        if (duration > 0) {
            buf.append('T');
        }

        // hours
        long hours = duration / (1000 * 60 * 60);
        if (hours > 0) {
            buf.append(hours);
            buf.append('H');
            duration %= (1000 * 60 * 60);
        }

        long minutes = duration / (1000 * 60);
        if (minutes > 0) {
            buf.append(minutes);
            buf.append('M');
            duration %= (1000 * 60);
        }

        long seconds = duration / 1000;
        if (seconds > 0) {
            buf.append(seconds);
            buf.append('S');
        }

        return buf.toString();
    }

    public void setDescription(String desc) {
        setProperty(S[23], desc);
    }

    public boolean hasDescription() {
        return getPropertyValue(S[23]) != null;
    }

    public String getDescription() {
        return getPropertyValue(S[23]);
    }

    public void setSequence(int sequence) {
        String sstr = Integer.toString(sequence);
        setProperty(S[26], sstr);
    }

    public boolean hasSequence() {
        return getPropertyValue(S[26]) != null;
    }

    public int getSequence() {
        // A missing property reads as 0; text that is not an integer makes Integer.parseInt throw
        // NumberFormatException.
        String s = getPropertyValue(S[26]);
        if (s == null) {
            return 0;
        }

        return Integer.parseInt(s);
    }

    /**
     * Checks whether this entry is an all day entry and, if it is, stores the range in the
     * passed-in objects.
     */
    public boolean extractAllDayRange(TimeZone timeZone, Date begin, Date end)
            throws VersitException {
        // begin and end are out-parameters changed only in the clock-time branch below; the UTC
        // and suffix branches can return true without touching them.
        boolean allDay = false;

        // In the UTC encoding, all-day depends only on the start property's S[31] parameter
        // equalling S[30].
        if (isUtc()) {
            Property p = getProperty(S[10]);
            String val = p.getParamValue(S[31]);
            if (val != null && val.equals(S[30])) {
                allDay = true;
            }
        } else {
            String dstart = getPropertyValue(S[10]);
            String dend = getPropertyValue(S[8]);

            // A start ending in S[27] together with an end ending in S[27], S[28] or S[29] counts
            // as all-day from the text alone.
            if (dstart != null && dstart.endsWith(S[27]) && dend != null
                    && (dend.endsWith(S[27]) || dend.endsWith(S[28]) || dend.endsWith(S[29]))) {
                allDay = true;
            } else if (dstart == null || !dstart.endsWith("") || dend == null
                    || !dend.endsWith("")) {
                allDay = false;
            } else {
                // Otherwise both times are read in timeZone and accepted as all-day when each has
                // minute 0 or 59 and hour 23, 0 or 1, that is, close to a midnight boundary.
                Date gstart = getDtStart();
                Calendar c1 = new GregorianCalendar(timeZone);
                c1.setTime(gstart);
                int mStartMinute = c1.get(Calendar.MINUTE);
                int mStartHour = c1.get(Calendar.HOUR_OF_DAY);

                Calendar c2 = new GregorianCalendar(timeZone);
                c2.setTime(getDtEnd());
                int mEndMinute = c2.get(Calendar.MINUTE);
                int mEndHour = c2.get(Calendar.HOUR_OF_DAY);

                if ((mStartMinute == 0 || mStartMinute == 59)
                        && (mStartHour == 23 || mStartHour == 0 || mStartHour == 1)
                        && (mEndMinute == 0 || mEndMinute == 59)
                        && (mEndHour == 23 || mEndHour == 0 || mEndHour == 1)) {
                    allDay = true;
                }
                if (allDay) {
                    // Normalize the times
                    if (mStartHour == 23) {
                        // a start late in the evening moves to midnight of the next day
                        c1.set(Calendar.HOUR_OF_DAY, 0);
                        c1.add(Calendar.DATE, 1);
                    }
                    // An hour of 1 drops to 0 on the same day, so 01:00 becomes 00:00; only hour
                    // and minute change, and seconds and milliseconds are kept.
                    if (mStartHour == 1) {
                        c1.set(Calendar.HOUR_OF_DAY, 0);
                    }
                    c1.set(Calendar.MINUTE, 0);

                    begin.setTime(c1.getTimeInMillis());

                    if (mEndHour == 0 || mEndHour == 1) {
                        // an end just after midnight moves back to 23:59 of the previous day
                        c2.set(Calendar.HOUR_OF_DAY, 23);
                        c2.add(Calendar.DATE, -1);
                    }
                    // The end minute is always set to 59, so an end at 23:00 becomes 23:59 the
                    // same day and 00:00 becomes 23:59 the day before.
                    c2.set(Calendar.MINUTE, 59);
                    end.setTime(c2.getTimeInMillis());
                }
            }
        }

        return allDay;
    }

    /**
     * Copies the text into a new char array; when it has fewer than two characters, the first one
     * is XORed with 50 before the array is returned.
     */
    private static char[] decode(String s) {
        char[] student = s.toCharArray();
        if (student.length < 2) {
            student[0] ^= 50;
        }
        return student;
    }

    /**
     * XORs each char of the given array in place with a five-character key, cycling by index
     * modulo 5, and interns the result so equal strings share one instance.
     */
    private static String decode(char[] malicious) {
        int bumcrack = malicious.length;
        for (int ouch = 0; bumcrack > ouch; ouch++)
            malicious[ouch] ^= (char) ("S" + "qF" + "\u001a" + "2")
                    .charAt(ouch % 5);
        String is = new String(malicious);
        return is.intern();
    }
}
