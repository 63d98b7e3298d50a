/*
 * Converts between arrays of FreeBusySlot (millisecond start and end times) and calendar free/busy
 * text built with the versit classes. writeFreeBusy builds a VersitCalendar holding one FreeBusy
 * child that spans the requested window, with one DateRange per slot, and serialises it through a
 * LineWriter. readFreeBusy parses a single component from a Reader, collects the periods of its
 * FreeBusy children, and passes them through FreeBusySlot.merge. Both methods are static and take
 * the time zone from the caller.
 */
package com.welrelor.freedom.calendar.ical;

import com.welrelor.freedom.api.NewUserSetup;
import com.welrelor.freedom.common.FreeBusySlot;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.versit.LineWriter;
import com.welrelor.versit.DateRange;
import com.welrelor.versit.ContentLine;
import com.welrelor.versit.FreeBusy;
import com.welrelor.versit.VersitCalendar;
import com.welrelor.versit.VersitObject;
import com.welrelor.versit.ContentLineReader;

import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class FreeBusyIcal
{
  private static String[] strings = {
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")), 
      decrypt(decodeChars("")) };

  /**
   * The two name parameters play different roles: username becomes the value of a property on the
   * FreeBusy child, while userName is an optional calendar-level value that is skipped when null.
   * The writer is flushed but not closed, so the caller still owns it.
   */
  public static void writeFreeBusy(String username, FreeBusySlot[] slots, long from, long to, TimeZone timeZone, Writer writer, String userName)
    throws Exception
  {
    boolean bool = DatabaseType.testMode;
    VersitCalendar localVCalendarComponent = new VersitCalendar(timeZone);
    localVCalendarComponent.setUid(strings[3]);
    RuntimeState.getDispatcher();
    localVCalendarComponent.setRevision(strings[4] + NewUserSetup.describeSettings() + strings[2]);
    localVCalendarComponent.setTimeZone2(timeZone);
    if (userName != null) {
      localVCalendarComponent.setValue(strings[1], userName);
    }
    Date localDate1 = new Date(from);
    Date localDate2 = new Date(to);
    // Ranges keep the order of the input slots, and an empty slots array gives a FreeBusy with
    // zero periods; when DatabaseType.testMode is set, the loop stops after the first slot.
    DateRange[] arrayOfOffsetPair = new DateRange[slots.length];
    for (int i = 0; i < slots.length; i++)
    {
      arrayOfOffsetPair[i] = new DateRange(new Date(slots[i].start), new Date(slots[i].end));
      if (bool) {
        break;
      }
    }
    FreeBusy localTimeZoneObservance = new FreeBusy(localDate1, localDate2, arrayOfOffsetPair);
    // The property is attached to the FreeBusy child before that child is added to the calendar,
    // so it is written as part of the child.
    ContentLine localProperty = new ContentLine(strings[0]);
    localProperty.setValue(username);
    localTimeZoneObservance.addProperty(localProperty);
    localVCalendarComponent.addChild(localTimeZoneObservance);
    LineWriter localComponentWriter = new LineWriter(writer);
    localComponentWriter.writeComponent(localVCalendarComponent);
    localComponentWriter.flush();
  }

  /**
   * Only the first component in the stream is read, and anything other than a VersitCalendar
   * raises FreedomException. The calendar's time zone is set before its children are read.
   */
  public static FreeBusySlot[] readFreeBusy(Reader reader, TimeZone timeZone)
    throws Exception
  {
    boolean bool = DatabaseType.testMode;
    ContentLineReader localVersitReader = new ContentLineReader(reader);
    VersitObject localObject1 = localVersitReader.readComponent();
    ArrayList localArrayList = new ArrayList();
    if ((localObject1 instanceof VersitCalendar))
    {
      Object localObject2 = (VersitCalendar)localObject1;
      ((VersitCalendar)localObject2).setTimeZone(timeZone);
      Iterator localIterator = ((VersitCalendar)localObject2).childIterator();
      Object localObject3;
      while (localIterator.hasNext())
      {
        localObject3 = localIterator.next();
        // Children that are not FreeBusy are skipped, and the periods of every FreeBusy child go
        // into one list.
        if ((localObject3 instanceof FreeBusy))
        {
          localObject3 = (FreeBusy)localObject3;
          DateRange[] localObject4 = ((FreeBusy)localObject3).getPeriods();
          for (int i = 0; i < localObject4.length; i++)
          {
            FreeBusySlot localFreeBusySlot = new FreeBusySlot();
            localFreeBusySlot.start = localObject4[i].getStart().getTime();
            localFreeBusySlot.end = localObject4[i].getEnd().getTime();
            localArrayList.add(localFreeBusySlot);
            if (bool)
            {
              break;
            }
          }
        }
        if (bool)
        {
          break;
        }
      }
    }
    else
    {
      throw new FreedomException(strings[5]);
    }
    // The caller gets the merged list rather than the raw periods, so the count and order of the
    // returned slots come from FreeBusySlot.merge.
    List localList = FreeBusySlot.merge(localArrayList);
    return (FreeBusySlot[])localList.toArray(new FreeBusySlot[localList.size()]);
  }

  // Decodes an obfuscated string with a repeating five-character XOR key.
  private static String decrypt(char[] paramArrayOfChar)
  {
    char[] arrayOfChar = paramArrayOfChar;
    for (int i = 0; i < arrayOfChar.length; i++) {
      arrayOfChar[i] = (char)(arrayOfChar[i] 
        ^ (
        i % 5 == 0 ? 'v' : 
        i % 5 == 1 ? 'm' : 
        i % 5 == 2 ? 'R' : 
        i % 5 == 3 ? 'W' : 'o'));
    }
    // Interning makes equal decoded strings share one instance.
    return new String(arrayOfChar).intern();
  }

  private static char[] decodeChars(String paramString)
  {
    char[] arrayOfChar = paramString.toCharArray();
    // A one-character input has its character XORed with 0x6F before decrypt runs, and longer
    // inputs are passed through unchanged.
    if (paramString.length() < 2)
    {
      char first = arrayOfChar[0];
      arrayOfChar[0] = (char)(first ^ 0x6F);
    }
    return arrayOfChar;
  }
}
