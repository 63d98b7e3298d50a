/*
 * Converts between an array of FreeBusySlot millisecond intervals and versit calendar text that
 * holds a free/busy component. writeFreeBusy builds a VersitCalendar in the given zone and sets
 * its identifier, revision and optional name from the static string table. It wraps each slot as a
 * DateRange inside one FreeBusy child tagged with the user's address, then serializes the calendar
 * through LineWriter. readFreeBusy parses one component, collects the periods of each FreeBusy
 * child as slots and returns them after FreeBusySlot.merge. Both methods share the string table,
 * which the static initializer fills once by passing each literal through toXorChars and then
 * decodeString.
 */
package com.welrelor.freedom.contactimport;

import com.welrelor.freedom.cache.ConfigFlags;
import com.welrelor.freedom.common.FreeBusySlot;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.versit.ContentLine;
import com.welrelor.versit.ContentLineReader;
import com.welrelor.versit.DateRange;
import com.welrelor.versit.FreeBusy;
import com.welrelor.versit.LineWriter;
import com.welrelor.versit.VersitCalendar;
import com.welrelor.versit.VersitObject;

import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class FreeBusyCodec {
    /**
     * Text constants addressed by index and used as the uid, revision parts, a property name, a
     * content-line name and an error message; assigned only after all six entries are built.
     */
    private static String[] strings;

    static {
        String[] strings = new String[6];
        strings[0] = decodeString(toXorChars(""));
        strings[1] = decodeString(toXorChars(""));
        strings[2] = decodeString(toXorChars(""));
        strings[3] = decodeString(toXorChars(""));
        strings[4] = decodeString(toXorChars(""));
        strings[5] = decodeString(toXorChars(""));
        FreeBusyCodec.strings = strings;
    }

    /** Writes free/busy information for the period from startTime to endTime as a calendar.
     * @param slots List of timeslots, each specifying a slot consisting of a start and an end time
     * @param startTime The start of the period for which free/busy information is valid.
     * @param endTime The end of the period for which free/busy information is valid.
     * @param zone The timezone to use when composing date/times
     * @param writer Writer to write calendar to.
     */
    public static void writeFreeBusy(String userEmail, FreeBusySlot[] slots, long startTime, long endTime, TimeZone zone, Writer writer, String calName) throws Exception {
        VersitCalendar cal = new VersitCalendar(zone);
        cal.setUid(strings[4]);
        RuntimeContext.getSettings();
        // The revision is table entry 5, then the ConfigFlags properties string, then entry 3,
        // joined in that order.
        cal.setRevision(strings[5] + ConfigFlags.getPropertiesString() + strings[3]);
        cal.setTimeZone2(zone);
        if (calName != null)
            cal.setValue(strings[2], calName);
        Date start = new Date(startTime);
        Date end = new Date(endTime);
        DateRange[] ranges = new DateRange[slots.length];
        // ranges has one slot per entry; when DatabaseDialect.debugLimit is nonzero the loop stops
        // after index 0, so any later entries stay null.
        for (int a = 0; a < slots.length; a++) {
            ranges[a] = new DateRange(new Date(slots[a].start), new Date(slots[a].end));
            if (DatabaseDialect.debugLimit != 0)
                break;
        }
        // The FreeBusy component spans the whole requested period from startTime to endTime, and
        // the slot ranges sit inside it; all times are epoch milliseconds.
        FreeBusy freeBusy = new FreeBusy(start, end, ranges);
        // Content line named by table entry 1, carrying userEmail on the FreeBusy component rather
        // than on the calendar.
        ContentLine cl = new ContentLine(strings[1]);
        cl.setValue(userEmail);
        freeBusy.addProperty(cl);
        cal.addChild(freeBusy);
        LineWriter lw = new LineWriter(writer);
        lw.writeComponent(cal);
        // Pushes anything LineWriter still holds out to writer; the writer itself is left open for
        // the caller.
        lw.flush();
    }

    /**
     * Reads only the first component from reader; anything other than a VersitCalendar throws
     * FreedomException with table entry 0. The zone is set on the calendar before any FreeBusy
     * child is read, and periods from every FreeBusy child are gathered in document order. When
     * DatabaseDialect.debugLimit is nonzero, only the first period of the first child is kept.
     */
    public static FreeBusySlot[] readFreeBusy(Reader reader, TimeZone zone) throws Exception {
        ContentLineReader lr = new ContentLineReader(reader);
        VersitObject object = lr.readComponent();
        List slots = new ArrayList();
        if (object instanceof VersitCalendar) {
            VersitCalendar cal = (VersitCalendar)object;
            cal.setTimeZone(zone);
            for (Iterator it = cal.childIterator(); it.hasNext();) {
                Object obj = it.next();
                if (obj instanceof FreeBusy) {
                    FreeBusy freeBusy = (FreeBusy)obj;
                    DateRange[] ranges = freeBusy.getPeriods();
                    for (int a = 0; a < ranges.length; a++) {
                        FreeBusySlot slot = new FreeBusySlot();
                        slot.start = ranges[a].getStart().getTime();
                        slot.end = ranges[a].getEnd().getTime();
                        slots.add(slot);
                        if (DatabaseDialect.debugLimit != 0)
                            break;
                    }
                }
                if (DatabaseDialect.debugLimit != 0)
                    break;
            }
        } else
            throw new FreedomException(strings[0]);
        // The gathered slots go through FreeBusySlot.merge, and the array returned has exactly the
        // merged list's size.
        List merged = FreeBusySlot.merge(slots);
        return (FreeBusySlot[])merged.toArray(new FreeBusySlot[merged.size()]);
    }

    /**
     * Returns the characters of source as a new array; strings of two or more characters pass
     * through unchanged. The result is fed straight into decodeString.
     */
    private static char[] toXorChars(String source)
    {
        char[] chars = source.toCharArray();
        // Strings shorter than two characters get an extra XOR on their first character
        if (chars.length < 2) {
            chars[0] ^= '&';
        }
        return chars;
    }

    /**
     * The key depends on the position modulo 5, so index 7 gets key 114 (7 mod 5 = 2). The array
     * is changed in place, and the result is interned so equal table entries share one String
     * instance.
     */
    private static String decodeString(char[] chars)
    {
        // XORs every character with a repeating five-value key
        for (int a = 0, len = chars.length; a < len; a++) {
            int key;
            switch (a % 5) {
                case 0:
                    key = 57;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 38;
                    break;
            }
            chars[a] ^= key;
        }
        return new String(chars).intern();
    }

}
