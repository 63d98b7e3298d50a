/*
 * To-do component that reuses all of VEvent's accessors but keeps its own type name and its own
 * pair of start and end properties. Because getEnd is overridden, VEvent code that calls getEnd()
 * reads the to-do's own end property. Examples are a relative alarm measured from the end, the
 * date-time comparison in all-day normalization, and toString. As in VEvent, a missing property
 * reads as the epoch rather than null.
 */
package com.welrelor.versit;

import java.util.Date;

public class VTodo extends VEvent
{
    private static String[] strings = {
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
        fromXorChars(toXorChars("")),
    };

    String typeName()
    {
        return strings[2];
    }

    public Date getOriginalStart()
    throws VersitException
    {
        ContentLine startDate = getProperty(strings[0]);
        if(startDate == null) {
            return new Date(0L);
        }
        return parseDateTime(startDate.getStringValue());
    }

    public Date getOriginalEnd()
    throws VersitException
    {
        ContentLine endDate = getProperty(strings[1]);
        if(endDate == null) {
            return new Date(0L);
        }
        return parseDateTime(endDate.getStringValue());
    }

    public void setOriginalStart(Date date)
    throws VersitException
    {
        addDateTimeProperty(strings[0], date);
    }

    public void setOriginalEnd(Date date)
    throws VersitException
    {
        addDateTimeProperty(strings[1], date);
    }

    /**
     * Redirects every inherited getEnd() call to the to-do's own end property.
     */
    public Date getEnd()
    throws VersitException
    {
        return getOriginalEnd();
    }

    private static char[] toXorChars(String s)
    {
        char[] result = s.toCharArray();
        if(result.length < 2) {
            result[0] ^= 0x5c;
        }
        return result;
    }

    private static String fromXorChars(char[] result)
    {
        for(int index = 0, length = result.length; index < length; index++) {
            int xorKey;
            switch(index % 5) {
                case 0: xorKey = 75; break;
                case 1: xorKey = 83; break;
                case 2: xorKey = 19; break;
                case 3: xorKey = 93; break;
                default: xorKey = 92; break;
            }
            result[index] ^= xorKey;
        }
        return new String(result).intern();
    }
}
