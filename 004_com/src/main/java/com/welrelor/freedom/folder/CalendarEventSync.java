/*
 * Converts one calendar event between its stored event record and vCalendar text for a sync data
 * element. readContent fetches the event's text by its numeric id and returns it as bytes.
 * writeContent parses incoming bytes into the current datum using the user's time zone, picks a
 * target value from the store or the folder version table, saves through CalendarSearcher and
 * keeps the saved event as the new datum.
 */
package com.welrelor.freedom.folder;

import com.calmezo.io.datastore.InvalidElementIDException;
import com.welrelor.freedom.common.CalendarEventDatum;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.contactimport.ICalConverter;
import com.welrelor.freedom.mail2.CalendarSearcher;
import com.welrelor.util.LogFacade;
import com.welrelor.util.AbstractLogger;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.TimeZone;

public class CalendarEventSync extends AbstractDataElement {
  
  CalendarEventSync(BaseDataFolder2 config) {
    super(config);
  }
  
  CalendarEventSync(CalendarEventDatum item, BaseDataFolder2 root) {
    super(item, root);
  }
  
  /**
   * The element id must parse as a long, so "123" fetches event 123, while "abc" becomes an
   * InvalidElementIDException carrying the id instead of a NumberFormatException.
   */
  protected byte[] readContent() throws Exception {
    long eventId;
    try {
      eventId = Long.parseLong(getId());
    } catch (Exception e) {
      throw new InvalidElementIDException(strings[6] +
          getId());
    }
    String remote = CalendarSearcher.instance.getVCalData(getDataStore().authenticate(),
        eventId);
    if (AbstractLogger.getInstance().isLoggable(154))
      AbstractLogger.getInstance().logMessage(154, strings[5] +
          remote);
    // Encoded with the charset named by strings[3], the same one writeContent uses to decode its
    // log text.
    return remote.getBytes(strings[3]);
  }

  protected void writeContent(byte[] content) throws Exception {
    int action = BaseDataFolder.breakFlag;
    if (AbstractLogger.getInstance().isLoggable(154)) {
      String str = new String(content, strings[3]);
      AbstractLogger.getInstance().logMessage(154, strings[4] + str);
    }
    ByteArrayInputStream bais = new ByteArrayInputStream(content);
    // Parsing uses the platform default charset of InputStreamReader, not strings[3].
    InputStreamReader reader = new InputStreamReader(bais);
    CalendarEventDatum event = (CalendarEventDatum) getDatum();
    TimeZone tz = (TimeZone)
        RuntimeContext.getContext().query(
        strings[1], strings[2],
        getDataStore().authenticate());
    // The returned event replaces the local reference and is what gets saved below.
    event = ICalConverter.parseEventInto(reader, event, tz);
    BaseDataFolder folder = (BaseDataFolder) getDataFolderConnection().getDataFolder();
    FreedomDataStore store = getDataStore();
    long flags;
    // A dirty folder takes the last entry of store.defaultCalendarIds; otherwise, or with a
    // nonzero breakFlag, the last entry of the first version-table row is used, so a row {3, 7, 9}
    // gives 9.
    if (folder.isDirty()) {
      flags = store.defaultCalendarIds[store.defaultCalendarIds.length - 1];
      if (action != 0) {
        AbstractLogger.counter++;
        long[] updatedVersions = folder.getVersionTable()[0];
        flags = updatedVersions[updatedVersions.length - 1];
      }
    } else {
      long[] updatedVersions = folder.getVersionTable()[0];
      flags = updatedVersions[updatedVersions.length - 1];
    }
    long id;
    if (getDatum() == null) {
      id = 0L;
      if (action != 0) {
        id = getDatum().getId();
      }
    } else {
      id = getDatum().getId();
    }
    // A new event (id 0) is saved with flags as the third argument; an existing event with id 42
    // is saved with 0 there and keeps id 42.
    long flags2;
    if (id == 0L) {
      flags2 = flags;
      if (action != 0) {
        flags2 = 0L;
        event.setId(id);
      }
    } else {
      flags2 = 0L;
      event.setId(id);
    }
    event = CalendarSearcher.instance.saveEventDirectForSyncML(getDataStore().authenticate(),
        event, flags2);
    // In each branch the saved id is logged and the returned event becomes the datum, so later
    // readContent calls use the id the save produced.
    if (id == 0L) {
      LogFacade.log(154, strings[0] + event.getId());
      if (action == 0) {
        setDatum(event);
        return;
      }
    }
    LogFacade.log(154, strings[0] + event.getId());
    setDatum(event);
  }
  
  /**
   * XORs each char in place with a mask chosen by its position modulo 5 and returns the interned
   * result, overwriting the argument array.
   */
  private static String unscramble(char[] input) {
    int msk = 0;
    int len = input.length;
    for (int i = 0; i < len; i++) {
      switch (i % 5) {
        case 0: msk = 0x44; break;
        case 1: msk = 0x44; break;
        case 2: msk = 0x56; break;
        case 3: msk = 0x0f; break;
        default: msk = 0x41;
      }
      input[i] = (char) (input[i] ^ msk);
    }
    return new String(input).intern();
  }
  
  /**
   * Returns the chars of str, XORing the only char with 0x41 when str is one char long.
   */
  private static char[] toScrambled(String str) {
    char[] charArr = str.toCharArray();
    if (charArr.length < 2) charArr[0] ^= 0x41;
    return charArr;
  }
  
  private static String[] strings = new String[] {
    unscramble(toScrambled("")), // 0
    unscramble(toScrambled("")), // 1
    unscramble(toScrambled("")), // 2
    unscramble(toScrambled("")), // 3
    unscramble(toScrambled("")), // 4
    unscramble(toScrambled("")), // 5
    unscramble(toScrambled("")) // 6
  };
}
