/*
 * Converts a calendar event between stored records and calendar text bytes for
 * AbstractDataElement. loadContent parses the element id as a number, fetches the event text from
 * CalendarService and encodes it with the charset named by strings[0]. storeContent parses
 * incoming bytes into the current datum using a time zone obtained through a named service
 * invocation. It then picks a parent calendar, saves through CalendarService and records the
 * returned datum with setDatum, which also replaces the element id.
 */
package com.welrelor.freedom.element;

import com.calmezo.io.datastore.InvalidElementIDException;
import com.welrelor.freedom.common.CalendarEventDatum;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.calendar.ical.ICalendarEventCodec;
import com.welrelor.freedom.service.CalendarService;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.TimeZone;

public class CalendarEventElement extends AbstractDataElement
{
    CalendarEventElement(FolderConnection aFolderConnection)
    {
        super(aFolderConnection);
    }

    CalendarEventElement(CalendarEventDatum aDatum, FolderConnection aFolderConnection)
    {
        super(aDatum, aFolderConnection);
    }

    /**
     * A null or non-numeric id such as "abc" is caught and reported as InvalidElementIDException,
     * while "17" gives data id 17.
     */
    protected byte[] loadContent() throws Exception
    {
        long dataId;
        try
        {
            dataId = Long.parseLong(this.getId());
        }
        catch (Exception aException)
        {
            throw new InvalidElementIDException(strings [2] + this.getId());
        }
            String calendarData =
                CalendarService.instance.getVCalData(this.getStoreConnection().authenticate(),
                    dataId);
        // The level check avoids building the long log string when level 154 is off.
        if (AbstractLogger.getInstance().isLoggable(154))
        {
            AbstractLogger.getInstance().logLevel(154, strings [1] + calendarData);
        }
        // strings[0] is used as a charset name here, and storeContent decodes with the same name
        // for its log line.
        return calendarData.getBytes(strings [0]);
    }

    protected void storeContent(byte[] aData) throws Exception
    {
        if (AbstractLogger.getInstance().isLoggable(154))
        {
            String calendarData = new String(aData, strings [0]);
            AbstractLogger.getInstance().logLevel(154, strings [7] + calendarData);
        }

        InputStream inputStream = new ByteArrayInputStream(aData);

        // The parse fills the existing datum when there is one; the time zone comes from a service
        // call that takes the authenticated session.
        CalendarEventDatum dataObject = ICalendarEventCodec.parseEventInto(new InputStreamReader(inputStream), (CalendarEventDatum)this.getDatum(), 
            (TimeZone)RuntimeState.getService().invokeWithArg(strings [3], strings [5], this.getStoreConnection().authenticate()));

        BaseFolder calendarFolder = (BaseFolder) this.getDataFolderConnection().getDataFolder();
        FreedomDataStore storeConnection = this.getStoreConnection();
        long newParent;
        long [] idGroup;
        // A dirty folder uses the last of the store's defaultCalendarIds; otherwise the parent is
        // the last id of the folder's first id group, so a group {3, 8, 12} gives 12.
        if (calendarFolder.isDirty())
        {
            newParent = storeConnection.defaultCalendarIds [storeConnection.defaultCalendarIds.length - 1];
        }
        else
        {
            idGroup = calendarFolder.getIdGroups() [0];
            newParent = idGroup [idGroup.length - 1];
        }

        long eventId;
        // A missing datum counts as id 0, which selects the create path.
        long datumId = this.getDatum() == null ? 0l : this.getDatum().getId();

        // A new event passes the parent calendar as eventId, while an existing event passes 0 and
        // keeps its own id on the parsed object so the save updates it.
        if (datumId == 0)
        {   eventId = newParent;
        }
        else
        {   eventId = 0l;
            dataObject.setId(datumId);
        }

        // The saved datum replaces the current one, and setDatum then refreshes the element id
        // from it.
        dataObject = CalendarService.instance.saveEventDirectForSyncML(this.getStoreConnection().authenticate(), dataObject, eventId);

        if (datumId == 0)
        {   Log.logLevel(154, strings [4] + dataObject.getId());
        }
        else
        {   Log.logLevel(154, strings [6] + dataObject.getId());
        }

        this.setDatum(dataObject);
    }

    private static char [] decodeChars(String anEncodedString)
    {
        char [] encodedChars = anEncodedString.toCharArray();
        if (encodedChars.length < 2)
        {
            encodedChars [0] ^= 8;
        }
        return encodedChars;
    }

    private static String decodeString(char [] decodedChara)
    {
        for (int i = 0; i < decodedChara.length; i++)
        {
            decodedChara [i] ^= decodedKeys [i % 5];
        }
        return new String(decodedChara).intern();
    }

    private static char[] decodedKeys =
        new char []
        {
        1, 50, 70, 15, 8
        };

    private static String [] strings =
        new String []
        {
        decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars(""))
        };
}
