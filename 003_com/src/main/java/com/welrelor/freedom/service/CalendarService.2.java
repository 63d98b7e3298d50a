package com.welrelor.freedom.service;

import com.welrelor.sql.UpdateBinding;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.CalendarEventDatum;
import com.welrelor.freedom.common.CalendarEventDatumJSP;
import com.welrelor.freedom.common.CalendarReminderDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.api.TreePopulator;
import com.welrelor.freedom.share.Item;
import com.welrelor.freedom.share.PageQuery;
import com.welrelor.freedom.element.FreedomDataStore;
import com.welrelor.freedom.sync.CalendarFolderSync;
import com.welrelor.freedom.sync.CalendarItem;
import com.welrelor.freedom.sync.CalendarReminderSync;
import com.welrelor.freedom.sync.CalendarTodo;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.SingleValueIterator;
import com.welrelor.util.Log;
import com.welrelor.util.EmptyIterator;
import com.welrelor.util.FlatteningIterator;
import com.welrelor.util.DateUtil;
import com.welrelor.util.ChainedIterator;
import com.welrelor.versit.VAttendee;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.TimeZone;

// Calendar service: calendar lookup, creation and update, and the saving of events
// together with their occurrences and notifications.
public class CalendarService
  implements Service, TreePopulator
{
  ServerContext session;
  AbstractLogger logger;
  PageQuery dataStore;
  private static final String defaultCalendarKey;
  private static final NamedStatement notifier;
  private static final String LOG_KEY;
  private static String[] stringTable;
  
  /**
   * expand gives null for the excluded account and the element itself otherwise. Elements must be
   * UserAccount, or the cast fails.
   */
  private class ExcludingIterator
    extends FlatteningIterator
  {
    private UserAccount excluded;
    
    ExcludingIterator(Iterator iterator, UserAccount useraccount)
    {
      super(iterator, false);
      excluded = useraccount;
    }
    
    @Override
    protected Object expand(Object obj)
    {
      if (((UserAccount)obj).equals(excluded)) {
        return null;
      }
      return obj;
    }
  }
  
  /**
   * Returns the occurrence on the day held in calendar, or null when the series has none that day.
   * Intervals count from calendar2, and calendar4 and calendar5 supply the start and end time of
   * day. calendar is changed in place.
   */
  private CalendarEventDatumJSP createOccurrence(UserAccount useraccount, CalendarTodo calendartodo, Calendar calendar, Calendar calendar1, Calendar calendar2, Calendar calendar3, Calendar calendar4, Calendar calendar5)
    throws Exception
  {
    int flag = MailService.flag;
    SimpleDateFormat simpledateformat = new SimpleDateFormat(stringTable[80]);
    long l = calendartodo.writeValues(useraccount);
    // 2678400000 ms is 31 days, so values at or below it never rule a day out on this first test.
    // A day is also dropped when writeKeys is at or after calendar1.
    if ((l > 2678400000L && l < calendar.getTimeInMillis()) || calendartodo.writeKeys(useraccount) >= calendar1.getTimeInMillis()) {
      return null;
    }
    // Exception dates are matched as text, so they must be written with the same pattern,
    // stringTable[80], that preSaveOperations uses.
    String s = simpledateformat.format(calendar.getTime());
    if (calendartodo.getExceptions().contains(s)) {
      return null;
    }
    int i = calendartodo.getRecurrenceWeekSelect();
    // Each type checks the day's pattern, and all but type 6 also require the distance from the
    // series start to be a multiple of the interval. With type 2 and interval 2, weeks 0, 2 and 4
    // qualify.
    switch (calendartodo.getRecurrenceType())
    {
    case 1: 
      if ((DateUtil.daysBetween(calendar, calendar2) % calendartodo.getRecurrenceInterval() != 0) || (flag != 0)) {
        return null;
      }
      break;
    case 2: 
      int i1 = DateUtil.indexOfWeekDay(calendar.get(7));
      if (!calendartodo.getDaysOfWeek()[i1]) {
        return null;
      }
      if ((DateUtil.weeksBetween(calendar, calendar2) % calendartodo.getRecurrenceInterval() != 0) || (flag != 0)) {
        return null;
      }
      break;
    case 3: 
      int j1 = calendar2.get(5);
      int j = calendar.get(5);
      // The day matches on the same day of month. It also matches when the series started after
      // the 28th, later in the month than this day, and this day is the last of its month. A
      // series from 31 January thus yields 28 or 29 February and 30 April.
      if ((j1 != j) && ((j1 <= j) || (j1 <= 28) || (!DateUtil.isLastDayOfMonth(calendar)))) {
        return null;
      }
      if ((DateUtil.monthsBetween(calendar, calendar2) % calendartodo.getRecurrenceInterval() != 0) || (flag != 0)) {
        return null;
      }
      break;
    case 4: 
      int k1 = calendar2.get(5);
      int k = calendar.get(5);
      int l1 = calendar2.get(2);
      int l2 = calendar.get(2);
      // Calendar months are zero-based, so 1 is February. A series anchored on 29 February matches
      // 28 February in years where that day ends the month.
      if (((k1 != k) || (l1 != l2)) && 
        ((k1 != 29) || (l1 != 1) || (k != 28) || (l2 != 1) || (!DateUtil.isLastDayOfMonth(calendar)))) {
        return null;
      }
      if ((DateUtil.yearsBetween(calendar, calendar2) % calendartodo.getRecurrenceInterval() != 0) || (flag != 0)) {
        return null;
      }
      break;
    case 5: 
      int i2 = DateUtil.indexOfWeekDay(calendar.get(7));
      if (!calendartodo.getDaysOfWeek()[i2]) {
        return null;
      }
      if (!DateUtil.isNthWeekdayOfMonth(calendar, i)) {
        return null;
      }
      if (DateUtil.monthsBetween(calendar, calendar2) % calendartodo.getRecurrenceInterval() != 0) {
        return null;
      }
      break;
    case 6: 
      int j2 = DateUtil.indexOfWeekDay(calendar.get(7));
      if (!calendartodo.getDaysOfWeek()[j2]) {
        return null;
      }
      int k2 = DateUtil.indexOfMonth(calendar.get(2));
      if (k2 != calendartodo.getRecurrenceMonthSelect()) {
        return null;
      }
      if (!DateUtil.isNthWeekdayOfMonth(calendar, i)) {
        return null;
      }
      break;
    case 7: 
      if (!DateUtil.isDayOfMonth(calendar, i)) {
        return null;
      }
      if (DateUtil.monthsBetween(calendar, calendar2) % calendartodo.getRecurrenceInterval() != 0) {
        return null;
      }
      break;
    case 8: 
      if (!DateUtil.isUnchangedByWeekdays(calendar, i)) {
        return null;
      }
      if (DateUtil.monthsBetween(calendar, calendar2) % calendartodo.getRecurrenceInterval() != 0) {
        return null;
      }
      break;
    case 9: 
      if (!DateUtil.isUnchangedByWeekendDays(calendar, i)) {
        return null;
      }
      if (DateUtil.monthsBetween(calendar, calendar2) % calendartodo.getRecurrenceInterval() != 0) {
        return null;
      }
      break;
    // Unknown recurrence types yield no occurrences.
    default: 
      return null;
    }
    // Only hour and minute are copied, so seconds and milliseconds stay as in calendar. Start and
    // end always land on the same day, which is why saving refuses multi-day recurring events.
    CalendarEventDatumJSP calendareventdatumjsp = (CalendarEventDatumJSP)calendartodo.toJsp(useraccount, session);
    calendar.set(11, calendar4.get(11));
    calendar.set(12, calendar4.get(12));
    calendareventdatumjsp.start_date = calendar.getTimeInMillis();
    calendar.set(11, calendar5.get(11));
    calendar.set(12, calendar5.get(12));
    calendareventdatumjsp.end_date = calendar.getTimeInMillis();
    return calendareventdatumjsp;
  }
  
  /**
   * Returns 0 also when l is absent, the same as a match in the first slot.
   */
  private int indexOf(long[] a, long l)
  {
    int flag = MailService.flag;
    for (int i = 0; i < a.length; i++) {
      if (a[i] == l) {
        return i;
      }
      if (flag != 0) {
        break;
      }
    }
    return 0;
  }
  
  public CalendarEventDatumJSP getEventJSP(UserKey userkey, long l, long l2)
    throws Exception
  {
    UserAccount useraccount = session.getSettings().getAccount(userkey);
    CalendarItem calendaritem = findCalendar(loadFolder(useraccount), l);
    CalendarTodo calendartodo = fetchEvent((CalendarItem)calendaritem.resolve(1), l2);
    CalendarEventDatumJSP calendareventdatumjsp = (CalendarEventDatumJSP)calendartodo.toJsp(useraccount, session);
    // The id is returned as requested, so 0 stays 0 even though the default calendar was read.
    calendareventdatumjsp.calendarId = l;
    return calendareventdatumjsp;
  }
  
  private void deleteCalendar(UserAccount useraccount, CalendarItem calendaritem)
    throws Exception
  {
    deleteCalendar(useraccount, calendaritem, true);
  }
  
  /**
   * With flag set, a non-linked calendar backed by a resource is deleted through ResourceService,
   * and nothing else here runs. Secured calendars cannot be deleted. For a linked calendar only
   * the link is removed and its events stay.
   */
  private void deleteCalendar(UserAccount useraccount, CalendarItem calendaritem, boolean flag)
    throws Exception
  {
    int flag1 = MailService.flag;
    session.setState(2);
    if ((flag) && (!calendaritem.isLinked()) && (calendaritem.getResourceId() != 0L))
    {
      ResourceService.instance.deleteResource(calendaritem.getOwner().getUserKey(), calendaritem.getResourceId());
      return;
    }
    if (calendaritem.isSecured()) {
      throw new FreedomSecurityException(stringTable[174]);
    }
    loadFolder(useraccount);
    calendaritem.loadParent().removeChild(calendaritem);
    if (calendaritem.isLinked()) {
      return;
    }
    useraccount.getUserKey();
    Iterator iterator = calendaritem.iterateChildren();
    do
    {
      if (!iterator.hasNext()) {
        break;
      }
      Object obj = iterator.next();
      if ((obj instanceof CalendarTodo))
      {
        CalendarTodo calendartodo = (CalendarTodo)obj;
        // A failure for one event is logged, and the remaining events are still processed.
        try
        {
          calendartodo.saveAttachments(useraccount, session);
        }
        catch (Exception exception)
        {
          session.getErrorLogger().logMessageAt(0, stringTable[173] + useraccount.getUserName() + stringTable[175] + calendartodo.getId());
          session.getErrorLogger().logErrorAt(0, exception);
        }
      }
      if (flag1 != 0) {
        break;
      }
    } while (flag1 == 0);
    // The cache is invalidated by the calendar owner's id, which may differ from the acting
    // user's.
    FreedomDataStore.invalidateCache(calendaritem.getOwnerId());
  }
  
  public void emptyCalendar(UserKey userkey, long l)
    throws Exception
  {
    int flag = MailService.flag;
    // Every event is processed as the calendar's owner, not as the caller.
    CalendarItem calendaritem = getCalendarPSE(userkey, l, 4);
    UserAccount useraccount = calendaritem.getOwner();
    Iterator iterator = calendaritem.iterateChildren();
    do
    {
      if (!iterator.hasNext()) {
        break;
      }
      Object obj = iterator.next();
      if ((obj instanceof CalendarTodo)) {
        processEventReply(useraccount, ((CalendarTodo)obj).getId(), false);
      }
      if (flag != 0) {
        break;
      }
    } while (flag == 0);
  }
  
  public CalendarDatum getCalendar(UserKey userkey, long l, int i)
    throws Exception
  {
    UserAccount useraccount = session.getSettings().getAccount(userkey);
    CalendarFolderSync calendarfoldersync = loadFolder(useraccount);
    CalendarItem calendaritem = findCalendar(calendarfoldersync, l);
    calendaritem = (CalendarItem)calendaritem.resolve(i);
    return (CalendarDatum)calendaritem.createDatum(useraccount, session);
  }
  
  public CalendarDatum getCalendarNoResolve(UserKey userkey, long l)
    throws Exception
  {
    UserAccount useraccount = session.getSettings().getAccount(userkey);
    CalendarFolderSync calendarfoldersync = loadFolder(useraccount);
    CalendarItem calendaritem = findCalendar(calendarfoldersync, l);
    return (CalendarDatum)calendaritem.createDatum(useraccount, session);
  }
  
  public CalendarItem getCalendarPSE(UserKey userkey, long l, int i)
    throws Exception
  {
    UserAccount useraccount = session.getSettings().getAccount(userkey);
    CalendarFolderSync calendarfoldersync = loadFolder(useraccount);
    CalendarItem calendaritem = findCalendar(calendarfoldersync, l);
    calendaritem = (CalendarItem)calendaritem.resolve(i);
    return calendaritem;
  }
  
  /**
   * Id 0 stands for the user's default calendar for new events. If that lookup fails, a
   * UserCallback is scheduled for the account and FreedomObjectNotFoundException is thrown with id
   * 0. Errors from scheduling are only logged.
   */
  private CalendarItem findCalendar(CalendarFolderSync calendarfoldersync, long l)
    throws Exception
  {
    try
    {
      if (l == 0L) {
        l = getDefaultCalendarIdsForNewEvents(calendarfoldersync.getAccount().getUserKey());
      }
    }
    catch (Exception exception)
    {
      Log.logErrorAtLevel(2, exception);
      try
      {
        long l1 = calendarfoldersync.getAccount().getAccountId();
        session.resumeTask(2, new UserCallback(this, l1), false);
      }
      catch (Throwable throwable)
      {
        session.getErrorLogger().logErrorAt(2, throwable);
      }
      throw new FreedomObjectNotFoundException(l);
    }
    return (CalendarItem)DatabaseManager.getObject(l, 9);
  }
  
  public CalendarDatum createCalendar(UserKey userkey, CalendarDatum calendardatum)
    throws Exception
  {
    UserAccount useraccount = session.getSettings().getAccount(userkey);
    // Creating a calendar needs a permission unless it is linked or carries the name in
    // stringTable[117].
    if ((!calendardatum.isLinked()) && (!calendardatum.getName().equals(stringTable[117]))) {
      useraccount.requirePermission(stringTable[116]);
    }
    CalendarFolderSync calendarfoldersync = loadFolder(useraccount);
    // Names must be unique among the folder's calendars, which are item type 9.
    if (calendarfoldersync.queryNamedChild(calendardatum.getName(), 9) != null) {
      throw new FreedomException(stringTable[118]);
    }
    CalendarItem calendaritem = new CalendarItem(calendardatum, useraccount);
    calendaritem.initialize();
    // A linked calendar takes the colour of the calendar it resolves to.
    if (calendaritem.isLinked()) {
      calendaritem.setColorCode(((CalendarItem)calendaritem.resolve(1)).getColorCode());
    }
    session.setState(2);
    calendarfoldersync.addChild(calendaritem);
    FreedomDataStore.invalidateCache(useraccount.getAccountId());
    return (CalendarDatum)calendaritem.createDatum(useraccount, session);
  }
  
  public void deleteCalendars(UserKey userkey, long[] al)
    throws Exception
  {
    int flag = MailService.flag;
    UserAccount useraccount = session.getSettings().getAccount(userkey);
    CalendarFolderSync calendarfoldersync = loadFolder(useraccount);
    // Each id is looked up and deleted in turn. A failure stops the loop and leaves earlier
    // deletions in place.
    for (int i = 0; i < al.length; i++)
    {
      deleteCalendar(useraccount, findCalendar(calendarfoldersync, al[i]));
      if (flag != 0) {
        break;
      }
    }
  }
  
  /**
   * Resource accounts use their own calendar, created if needed. Others read a setting, and a
   * missing or non-numeric value gives 0.
   */
  public long getDefaultCalendarIdsForNewEvents(UserKey userkey)
    throws Exception
  {
    UserAccount useraccount = session.getSettings().getAccount(userkey);
    if (useraccount.isResource()) {
      return getOrCreateCalendar(useraccount).getId();
    }
    String s = (String)session.invokeWithThreeArgs(stringTable[86], stringTable[85], userkey, defaultCalendarKey, stringTable[84]);
    long l = 0L;
    if (s != null) {
      try
      {
        l = Long.parseLong(s);
      }
      catch (NumberFormatException numberformatexception)
      {
        session.getErrorLogger().logErrorAt(2, numberformatexception);
      }
    }
    return l;
  }
  
  private CalendarItem findCalendarByName(UserKey userkey, String s)
    throws Exception
  {
    UserAccount useraccount = session.getSettings().getAccount(userkey);
    CalendarFolderSync calendarfoldersync = loadFolder(useraccount);
    CalendarItem calendaritem = (CalendarItem)calendarfoldersync.findNamedChild(s);
    return calendaritem;
  }
  
  public void updateCalendar(UserKey userkey, long l, String s, String s1)
    throws Exception
  {
    UserAccount useraccount = session.getSettings().getAccount(userkey);
    CalendarFolderSync calendarfoldersync = loadFolder(useraccount);
    Item item = calendarfoldersync.queryNamedChild(s, 9);
    // The duplicate check skips the calendar itself, so keeping its current name is allowed.
    if ((item != null) && (item.getId() != l)) {
      throw new FreedomException(stringTable[118]);
    }
    session.setState(2);
    CalendarItem calendaritem = findCalendar(calendarfoldersync, l);
    calendaritem.setName(s);
    calendaritem.setColorCode(s1);
    FreedomDataStore.invalidateCache(useraccount.getAccountId());
  }
  
  public CalendarEventDatum saveEvent(UserKey userkey, long l, CalendarEventDatum calendareventdatum)
    throws Exception
  {
    return saveEvent(userkey, l, calendareventdatum, true);
  }
  
  /**
   * With flag false, the event is saved without sending notification mail.
   */
  public CalendarEventDatum saveEvent(UserKey userkey, long l, CalendarEventDatum calendareventdatum, boolean flag)
    throws Exception
  {
    UserAccount useraccount = session.getSettings().getAccount(userkey);
    session.setState(2);
    CalendarTodo calendartodo = saveEventInternal(useraccount, l, 0L, calendareventdatum, flag);
    return (CalendarEventDatum)calendartodo.createDatum(useraccount, session);
  }
  
  /**
   * l1 names a calendar to move the existing event into; 0 leaves it in place.
   */
  public CalendarEventDatum saveEvent(UserKey userkey, long l, long l1, CalendarEventDatum calendareventdatum)
    throws Exception
  {
    UserAccount useraccount = session.getSettings().getAccount(userkey);
    session.setState(2);
    CalendarTodo calendartodo = saveEventInternal(useraccount, l, l1, calendareventdatum, true);
    return (CalendarEventDatum)calendartodo.createDatum(useraccount, session);
  }
  
  private String describeCalendar(CalendarItem calendaritem)
    throws Exception
  {
    return "'" + calendaritem.getName() + stringTable[209] + 
      calendaritem.getOwner().getQualifiedName();
  }
  
  private CalendarTodo saveEventInternal(UserAccount useraccount, long l, long l1, CalendarEventDatum calendareventdatum, boolean flag)
    throws Exception
  {
    int flag1 = MailService.flag;
    CalendarFolderSync calendarfoldersync = loadFolder(useraccount);
    CalendarItem calendaritem = findCalendar(calendarfoldersync, l);
    // Notification text uses the calendar owner's message catalog, while the notice about a
    // dropped recurrence uses the saving user's.
    String s = MessageCatalog.getMessageForUser(calendaritem.getOwnerId());
    long l3 = 0L;
    boolean flag2 = calendareventdatum.getId() == 0L;
    CalendarItem calendaritem1 = null;
    // Events are stored in the calendar reached through resolve(2), so saving through a linked
    // calendar writes into the calendar it points to.
    CalendarItem calendaritem2 = (CalendarItem)calendaritem.resolve(2);
    if (calendareventdatum.getRecurrencyType() != 0)
    {
      TimeZone timezone = getTimeZone(useraccount.getUserKey());
      // A recurring event must start and end on the same day in the user's time zone. With a
      // data-store session the recurrence is dropped and the user is told by system mail; without
      // one the save fails.
      if (!DateUtil.isSameDay(startOfDay(timezone, calendareventdatum.start_date), startOfDay(timezone, calendareventdatum.end_date))) {
        if (FreedomDataStore.hasSession())
        {
          String s1 = describeEvent(useraccount, calendareventdatum, MessageCatalog.getMessageForUser(useraccount.getAccountId()));
          calendareventdatum.setRecurrencyType(0);
          MailService.instance.sendSystemMail(useraccount, stringTable[90], stringTable[94] + s1);
        }
        else
        {
          throw new FreedomException(stringTable[96]);
        }
      }
    }
    CalendarTodo calendartodo;
    if (calendaritem.isLinked()) {
      calendareventdatum.setPrivate(false);
    }
    if (flag2)
    {
      calendartodo = new CalendarTodo(calendaritem2.getOwner(), useraccount, session, calendareventdatum);
      calendaritem2.addChild(calendartodo);
    }
    else
    {
      VAttendee vattendee2 = getVAttendeeForUser(useraccount.getUserKey(), calendareventdatum.getAttendees());
      for (VAttendee vattendee : (Collection<VAttendee>)calendareventdatum.getAttendees().values()) {
        // attendees other than the saving user must confirm the change again
        if (((vattendee.getRole() == 1) || (vattendee.getRole() == 2))
          && ((vattendee2 == null) || (!vattendee.getAddress().equals(vattendee2.getAddress()))))
        {
          vattendee.setStatus(1);
          vattendee.setRsvp(true);
        }
        if (flag1 != 0) {
          break;
        }
      }
      calendartodo = fetchEvent(calendaritem2, calendareventdatum.getId());
      // Private events can be changed only by their owner.
      if ((calendartodo.isPrivate()) && (calendartodo.getOwnerId() != useraccount.getAccountId())) {
        throw new FreedomSecurityException(stringTable[100], stringTable[91] + useraccount.getQualifiedName() + stringTable[92] + calendartodo
          .getOrganizer().getQualifiedName() + stringTable[101] + calendaritem.getName());
      }
      // The stored sequence is kept and raised by one when hasNonParticipantRole holds, so 3
      // becomes 4.
      calendareventdatum.sequence = calendartodo.getSequence();
      if (hasNonParticipantRole(useraccount, calendartodo)) {
        calendareventdatum.sequence += 1;
      }
      calendartodo.loadFromDatum(calendaritem2.getOwner(), useraccount, session, calendareventdatum);
      UpdateBinding updatebinding = notifier.bind();
      updatebinding.setLong(1, calendartodo.getId());
      updatebinding.executeUpdate();
      // A nonzero l1 moves the event into that calendar, resolved the same way. The old owner is
      // told through invokeWithFourArgs. The event is then copied into its new parent and the
      // original discarded, so every later step works on the copy.
      if (l1 != 0L)
      {
        CalendarItem calendaritem3 = findCalendar(loadFolder(useraccount), l1);
        calendaritem3 = (CalendarItem)calendaritem3.resolve(2);
        l3 = calendaritem3.getId();
        calendaritem1 = (CalendarItem)calendartodo.loadParent();
        long l4 = calendaritem1.getId();
        calendartodo.loadParent().removeChild(calendartodo);
        calendaritem3.addChild(calendartodo);
        // 2 for event type 2, otherwise 1.
        int j = calendartodo.getEventType() == 2 ? (flag1 == 0) ? 2 : 1 : 1;
        session.invokeWithFourArgs(stringTable[98], stringTable[99], calendaritem1.getOwner().getUserKey(), new Integer(j), new Long(l4), new Long(calendartodo.getId()));
        calendartodo.setCreatedTime(System.currentTimeMillis());
        CalendarTodo calendartodo1 = (CalendarTodo)calendartodo.copyTree(calendartodo.loadParent());
        calendartodo.discard();
        calendartodo = calendartodo1;
      }
    }
    preSaveOperations(useraccount, calendartodo, calendareventdatum);
    // Cached entries are dropped for the calendar saved into and, on a move, for the target
    // calendar.
    session.removeCachedValue(stringTable[1] + calendaritem2.getId());
    session.putCachedValue(LOG_KEY, Long.toString(useraccount.getAccountId()));
    if (l1 != 0L) {
      session.removeCachedValue(stringTable[1] + l3);
    }
    // Mail goes out only when VirusScanService.enabled and the flag argument are both true.
    if ((VirusScanService.enabled) && (flag))
    {
      Object[] aobj = { calendartodo.getName() };
      String s2;
      if (calendartodo.getEventType() == 2) {
        s2 = !flag2 ? stringTable[97] : flag1 == 0 ? stringTable[95] : stringTable[97];
      } else {
        s2 = !flag2 ? stringTable[102] : flag1 == 0 ? stringTable[89] : stringTable[102];
      }
      String s3 = MessageCatalog.formatMessage(s, s2, aobj);
      // A user with a non-participant role sends the iCal mail; others send only a reply, and only
      // for type 2 events.
      if (hasNonParticipantRole(useraccount, calendartodo))
      {
        sendICalMail(calendartodo, s3, useraccount, s, stringTable[42]);
      }
      else if (calendartodo.getEventType() == 2)
      {
        sendReplyIfAccepted(useraccount, calendartodo);
      }
      if (calendartodo.isNotifyLinkers()) {
        sendAttendeeMail(useraccount, calendartodo, s2, aobj, false);
      }
    }
    if (flag2)
    {
      if (calendartodo.getEventType() == 2)
      {
        Log.logLevel(33, stringTable[88] + calendartodo.getName() + stringTable[5] + describeCalendar((CalendarItem)calendartodo.loadParent()));
        return calendartodo;
      }
      Log.logLevel(33, stringTable[87] + calendartodo.getName() + stringTable[5] + describeCalendar((CalendarItem)calendartodo.loadParent()));
      return calendartodo;
    }
    String s4;
    if (calendartodo.getEventType() == 2) {
      s4 = stringTable[104] + calendartodo.getName() + stringTable[5] + describeCalendar((CalendarItem)calendartodo.loadParent());
    } else {
      s4 = stringTable[93] + calendartodo.getName() + stringTable[5] + describeCalendar((CalendarItem)calendartodo.loadParent());
    }
    if (calendaritem1 != null) {
      s4 = s4 + stringTable[103] + describeCalendar(calendaritem1) + ")";
    }
    Log.logLevel(33, s4);
    return calendartodo;
  }
  
  public void preSaveOperations(UserAccount useraccount, CalendarTodo calendartodo, CalendarEventDatum eventDatum)
    throws Exception
  {
    // The delay comes from the organizer's configuration, not the saving user's.
    int i = getConfiguredDelay(calendartodo.getOrganizer());
    Calendar calendar = getFirstOccurrence(useraccount, calendartodo, i);
    if (logger.isLoggable(2)) {
      logger.logMessageAt(2, stringTable[115] + calendar.getTime());
    }
    // A positive occurrence count replaces any stored end date with one computed from the count.
    if (eventDatum.getRecurrencyNumOccurrences() > 0)
    {
      calendartodo.clearRecurrenceEnd();
      long l = calculateRecurrencyEndDateFromNumberOfOccurrencies(useraccount, calendartodo, calendar, i);
      calendartodo.setRecurrenceEndDate(useraccount, l);
    }
    SimpleDateFormat simpledateformat = new SimpleDateFormat(stringTable[80]);
    long l1 = getRecurrenceEndMillis(useraccount, calendartodo, calendar, simpledateformat, i);
    // Only a positive result creates a reminder, which is added as a new child of the event.
    if (l1 > 0L)
    {
      CalendarReminderDatum calendarreminderdatum = new CalendarReminderDatum(l1);
      calendartodo.addChild(new CalendarReminderSync(calendarreminderdatum, useraccount));
    }
  }
  
  /**
   * Collects recipients for event mail. Linking users come first when notifyLinkers is set. If the
   * acting user is not the organizer, the organizer is appended; unless flag is set, the result is
   * wrapped in ExcludingIterator for the acting user. If the acting user is the organizer, flag
   * appends the acting user at the end.
   */
  private Iterator getRecipients(UserAccount useraccount, CalendarTodo calendartodo, boolean flag)
    throws Exception
  {
    int flag1 = MailService.flag;
    Iterator iterator;
    if (calendartodo.isNotifyLinkers())
    {
      iterator = ShareService.instance.getLinkingUsers((CalendarItem)calendartodo.loadParent(), 9, 1);
      if (flag1 != 0) {
        iterator = EmptyIterator.create();
      }
    }
    else
    {
      iterator = EmptyIterator.create();
    }
    if (!calendartodo.getOrganizer().equals(useraccount))
    {
      iterator = new ChainedIterator(iterator, new SingleValueIterator(calendartodo.getOrganizer()));
      if (flag) {
        return iterator;
      }
      iterator = new ExcludingIterator(iterator, useraccount);
      if (flag1 == 0) {
        return iterator;
      }
    }
    if (flag)
    {
      iterator = new ChainedIterator(iterator, new SingleValueIterator(useraccount));
    }
    return iterator;
  }
}
