package com.welrelor.freedom.service;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.Dispatcher;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.api.TreePopulator;
import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.calendar.ical.FreeBusyIcal;
import com.welrelor.freedom.calendar.ical.ICalendarEventCodec;
import com.welrelor.freedom.common.CalendarEventDatumJSP;
import com.welrelor.freedom.common.FreeBusySlot;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.share.ObjectFactory;
import com.welrelor.freedom.share.PageQuery;
import com.welrelor.freedom.sql.PagedStatementBase;
import com.welrelor.data.RecordLoader;
import com.welrelor.util.CollectionUtils;
import com.welrelor.util.FlatteningIterator;
import com.welrelor.util.Log;
import com.welrelor.versit.ComponentWriter;
import com.welrelor.versit.VCalendarComponent;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.TimerTask;

public class CalendarService implements Service, TreePopulator {

  ServerContext session;
  PageQuery dataStore;
  private static final String defaultCalendarKey;
  public static final int DEFAULT_FLAG = 1;

  public static final String ACCEPTED;
  private static String[] stringTable;

  private int writeCalendar(UserKey userKey, long[] uids, Writer writer, int mode, boolean includeAllProperties)
      throws Exception {
    int loopFlag = ControlFlags.loopFlag;
    TimeZone tz = getTimeZone(userKey);
    VCalendarComponent vCal = new VCalendarComponent(tz);
    vCal.setVersion(stringTable[78]);
    // evaluated for its side effects only
    RuntimeState.getDispatcher();
    vCal.setIdentifier(stringTable[74]
        + Dispatcher.describeSettings() + stringTable[73]);
    vCal.setTimeZone2(tz);
    vCal.setProperty(stringTable[77], stringTable[76]);

    String privateTitle = "" + MessageCatalog.getMessage(userKey, stringTable[75]) + "";

    // events first, then tasks
    CalendarEventDatumJSP[] events = getAllEvents(userKey, uids, 0, 1);
    int total = 0;
    for (int i = 0; i < events.length; i++) {
      CalendarEventDatumJSP datum = events[i];
      if (mode != 2 || !datum.isPrivate()) {
        if (mode == 1 && datum.isPrivate()) {
          datum.title = privateTitle;
          datum.description = null;
          datum.location = null;
        }
        ICalendarEventCodec.addComponent(vCal, datum, stringTable[78], tz,
            includeAllProperties ? null : CollectionUtils.EMPTY_LIST, null);
        ++total;
      }
      if (loopFlag != 0) {
        break;
      }
    }
    CalendarEventDatumJSP[] tasks = getAllTasks(userKey, uids, 0, 1,
     0);
    for (int i = 0; i < tasks.length; i++) {
      CalendarEventDatumJSP datum = tasks[i];
      if (mode != 2 || !datum.isPrivate()) {
        if (mode == 1 && datum.isPrivate()) {
          datum.title = privateTitle;
          datum.description = null;
          datum.location = null;
        }
        ICalendarEventCodec.addComponent(vCal, datum, stringTable[78], tz,
            includeAllProperties ? null : CollectionUtils.EMPTY_LIST, null);
        ++total;
      }
      if (loopFlag != 0) {
        break;
      }
    }

    StringWriter stringWriter = new StringWriter();
    ComponentWriter componentWriter = new ComponentWriter(writer);
    componentWriter.write(vCal);
    componentWriter.finish();
    return total;
  }

  public void publishFreeBusyStream(final UserKey key, final Writer writer) throws Exception {
    final UserAccount account = session.getSettings().getAccount(key);

    String defaultNumberOfDays = UserPreferenceService.instance.getUserPreference(key, defaultCalendarKey, stringTable[205]);
      if (defaultNumberOfDays == null) {
        defaultNumberOfDays = stringTable[204];
      }

    int tempDays = 60;
    try {
      tempDays = Integer.parseInt(defaultNumberOfDays);
    } catch (NumberFormatException e) {
      Log.logErrorAtLevel(2, e);
    }


    // The start date is in ms
    // in UTC
    long start = System.currentTimeMillis()
        - 86400000L;
    // plus the configured number of days, plus one to include the end
    long end = start + (tempDays + 1)
        * 86400000L;
    FreeBusySlot[] busySlots = getFreeBusySlots(key, account, start, end,
        null);

    FreeBusyIcal.writeFreeBusy(account.getQualifiedName(),
        busySlots, start, end, getTimeZone(key), writer, stringTable[76]);
  }
  
  private static char[] toXorChars(String str) {
    char chars[] = str.toCharArray();
    if(chars.length<2)chars[0] ^= '#';
    return chars;
  }

  private static String fromXorChars(char chars[]) {
    int length;
    int key;
    for(int i=0,_len=length=chars.length;_len>i;chars[i]=(char)(chars[i++]^key)) {
      switch (i%5) {
            case 0:
          key=124;
              break;
            case 1:
          key=34;
              break;
            case 2:
          key=61;
              break;
            case 3:
          key=63;
              break;
            default:
          key=35;
              break;
      }
    }
    return new String(chars).intern();
  }

  private class ReminderKeyTask extends PagedStatementBase {
    private static String label = fromXorChars(toXorChars(""));

    @Override
    protected String getQueryText() throws Exception {
      return label;
    }

    @Override
    protected RecordLoader getLoader() throws Exception {
      return ObjectFactory.getInstance();
    }
    
    private static char[] toXorChars(String str) {
      char chars[] = str.toCharArray();
      if(chars.length<2)chars[0] ^= 'i';
      return chars;
    }

    private static String fromXorChars(char chars[]) {
      int length;
      int key;
      for(int i=0,_len=length=chars.length;_len>i;chars[i]=(char)(chars[i++]^key)) {
        switch (i%5) {
              case 0:
            key=95;
                break;
              case 1:
            key=3;
                break;
              case 2:
            key=99;
                break;
              case 3:
            key=21;
                break;
              default:
            key=105;
       }
      }
      return new String(chars).intern();
    }
  }

  private class ShareKeyTask extends PagedStatementBase {

    private static String label = fromXorChars(toXorChars(""));

    @Override
    protected String getQueryText() throws Exception {
      return label;
    }

    @Override
    protected RecordLoader getLoader() throws Exception {
      return ObjectFactory.getInstance();
    }

    private static char[] toXorChars(String str) {
      char chars[] = str.toCharArray();
      if(chars.length<2)chars[0] ^= 'H';
      return chars;
    }

    private static String fromXorChars(char chars[]) {
      int length;
      int key;
      for(int i=0,_len=length=chars.length;_len>i;chars[i]=(char)(chars[i++]^key)) {
        switch (i%5) {
              case 0:
            key=89;
                break;
              case 1:
            key=48;
                break;
              case 2:
            key=27;
                break;
              case 3:
            key=80;
                break;
              default:
            key=72;
       }
      }
      return new String(chars).intern();
    }

  }

  private class ReminderMail {

    long taskId;
    String subject;
    String body;
    String href;
  }

  private class ReminderTask extends TimerTask {

    @Override
    public void run() {
      processReminders();
    }
  }

  private class ExcludingIterator extends FlatteningIterator {

    private UserAccount excluded;

    ExcludingIterator(Iterator iterator, UserAccount excluded) {
      super(iterator, false);
      this.excluded = excluded;
    }

    @Override
    protected Object expand(Object object) {
      if (((UserAccount) object).equals(excluded)) {
        // output nothing
        return null;
      }

      return object;
    }
  }


  private class EventComparator implements Comparator {

    public int compare(Object o1, Object o2) {
      CalendarEventDatumJSP cedl = (CalendarEventDatumJSP) o1;
      CalendarEventDatumJSP cedr = (CalendarEventDatumJSP) o2;

      if (cedl.start_date > cedr.start_date) {
        return 1;
      } else if (cedl.start_date < cedr.start_date) {
        return -1;
      } else {
        return 0;
      }
    }
  }

  class UidListKey extends PagedStatementBase {

    private static String label = fromXorChars(toXorChars(""));
    final static String prefix = fromXorChars(toXorChars(""));
    final static String suffix = fromXorChars(toXorChars(""));

    String joined;

    public UidListKey(long[] param_array) {
      int loopFlag = ControlFlags.loopFlag;
      StringBuffer sb = new StringBuffer(prefix);
      int i = 1;
      for (; i < param_array.length; i++) {
        sb.append(label);
        if (loopFlag != 0) {
          break;
        }
      }
      sb.append(suffix);
      joined = sb.toString();
    }

    @Override
    protected RecordLoader getLoader() throws Exception {
      return ObjectFactory.getInstance();
    }

    @Override
    protected String getQueryText() {
      return joined;
    }

    private static char[] toXorChars(String str) {
      char chars[] = str.toCharArray();
      if(chars.length<2)chars[0] ^= 'G';
      return chars;
    }

    private static String fromXorChars(char chars[]) {
      int length;
      int key;
      for(int i=0,_len=length=chars.length;_len>i;chars[i]=(char)(chars[i++]^key)) {
        switch (i%5) {
              case 0:
            key=31;
                break;
              case 1:
            key=38;
                break;
              case 2:
            key=50;
                break;
              case 3:
            key=41;
                break;
              default:
            key=71;
       }
      }
      return new String(chars).intern();
    }
  }

  class EventUidListKey extends PagedStatementBase {

    final static String prefix = fromXorChars(toXorChars(""));
    final static String suffix = fromXorChars(toXorChars(""));
    private static String label = fromXorChars(toXorChars(""));

    String joined;

    public EventUidListKey(long[] param_array) {
      int loopFlag = ControlFlags.loopFlag;
      StringBuffer sb = new StringBuffer();
      sb.append(prefix);
      int i = 1;
      for (; i < param_array.length; i++) {
        sb.append(label);
        if (loopFlag != 0) {
          break;
        }
      }
      sb.append(suffix);
      joined = sb.toString();
    }

    @Override
    protected RecordLoader getLoader() throws Exception {
      return ObjectFactory.getInstance();
    }

    @Override
    protected String getQueryText() {
      return joined;
    }

    private static char[] toXorChars(String str) {
      char chars[] = str.toCharArray();
      if(chars.length<2)chars[0] ^= '\u001D';
      return chars;
    }

    private static String fromXorChars(char chars[]) {
      int length;
      int key;
      for(int i=0,_len=length=chars.length;_len>i;chars[i]=(char)(chars[i++]^key)) {
        switch (i%5) {
              case 0:
            key=43;
                break;
              case 1:
            key=14;
                break;
              case 2:
            key=39;
                break;
              case 3:
            key=56;
                break;
              default:
            key=29;
       }
      }
      return new String(chars).intern();
    }
  }
}
