package com.welrelor.freedom.service;

import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.api.TreePopulator;
import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.CalendarEventDatum;
import com.welrelor.freedom.common.CalendarEventDatumJSP;
import com.welrelor.freedom.common.CalendarFolderDatum;
import com.welrelor.freedom.common.CalendarSearchParameters;
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.DirectLink;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.freedom.embed.EmbeddedLinkCodec;
import com.welrelor.freedom.share.LiteralLookup;
import com.welrelor.freedom.share.PageQuery;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sync.CalendarItem;
import com.welrelor.freedom.sync.CalendarReminderSync;
import com.welrelor.freedom.sync.CalendarTodo;
import com.welrelor.sql.ListQuery;
import com.welrelor.sql.UpdateBinding;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Log;
import com.welrelor.util.QueryBuilder;
import com.welrelor.util.StringUtils;
import com.welrelor.versit.VAttendee;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Calendar service that pages tasks and events for users, finds or creates resource calendars, and
 * sends reminder mail for due reminders.
 */
public class CalendarService
    implements Service, TreePopulator {

  ServerContext session;
  CommunityManager sessionManager;
  PageQuery eventCollection;
  PageQuery dataStore;
  PageQuery doneTaskCollection;

  private static final String defaultCalendarKey;

  public static final int DEFAULT_FLAG = 1;

  private ShareKeyTask reminderQuery = new ShareKeyTask();
  private ReminderKeyTask sharedCalendarQuery = new ReminderKeyTask();
  private NamedStatement updateStatement = new NamedStatement(
      stringTable[168]);
  SimpleDateFormat dateFormat = new SimpleDateFormat(stringTable[80]);

  public static final String ACCEPTED;

  private static LiteralLookup objectStore;

  private static String[] stringTable;

  /**
   * One queued reminder mail; href holds the recipient's email address, not a link, and is passed
   * as the recipient to sendSystemMail.
   */
  private class ReminderMail {
    long taskId;
    String subject;
    String body;
    String href;
  }

  /**
   * A reply is sent only when the user is an attendee with role 1 or 2 and status 2, 6 or 7; in
   * every other case, including no matching attendee, nothing is sent.
   */
  private void sendReplyIfAccepted(UserAccount userClass, CalendarTodo task) throws Exception {
    VAttendee user = getVAttendeeForUser(userClass.getUserKey(),task.getAttendees());
    if (user != null) {
      int type = user.getRole();
      if ( type == 2 ||
          type == 1) {
        int status = user.getStatus();
        if (status ==  2 ||
            status == 6 ||
            status == 7) {
          sendIcalReply(userClass.getUserKey(), task.getId(),
              ACCEPTED,null,false);
        }
      }
    }
  }

  public void markTasksAsDone(UserKey user, long[] taskIds, long[] calendarIds) throws Exception {
    setEventsCompleted(user,taskIds,calendarIds,true);
  }

  public void markTasksAsNotDone(UserKey user, long[] taskIds, long[] calendarIds) throws Exception {
    setEventsCompleted(user,taskIds,calendarIds,false);
  }
  public boolean showOtherPrivate(UserKey user) throws Exception {
    String getLimitedString = PreferenceService.instance.getUserPreference(user, defaultCalendarKey, stringTable[150]);
    // A missing preference gives false, and the comparison ignores case.
    return (getLimitedString != null && getLimitedString.equalsIgnoreCase(  stringTable[20]));
  }


  /**
   * Drops tasks that share a uid with an earlier task, preferring the task owned by the user.
   */
  private List filterDuplicateTasks(UserAccount userClass, List list) throws Exception {
    // Maps uid to the task currently kept for it, so a later user-owned task can replace a kept
    // task owned by someone else.
    HashMap hash = new HashMap();
    List result = new ArrayList();
    for (Iterator iter = list.iterator(); iter.hasNext();) {
      boolean keep = true;
      CalendarTodo task = (CalendarTodo)iter.next();
      boolean fromUser = task.getOwnerId() == userClass.getId();
      String uid = task.getUid();
      // Tasks with a null uid are never dropped, because only non-null uids are checked against
      // earlier tasks.
      if (uid != null) {
        CalendarTodo previous = (CalendarTodo)hash.get(uid);
        if (previous != null) {
          boolean previousFromUser = previous.getOwnerId() == userClass.getId();
          if (previousFromUser) {
            // A kept user-owned task always wins; when neither task is the user's, both stay in
            // the result.
            keep = false;
          } else if (fromUser) {
            // Scan the result for previous task the remove it.
            result.remove(previous);
          }
        }
      }
      if (keep) {
        result.add(task);
        hash.put(uid,task);
      }
    }
    return result;
  }

  /**
   * Fetch a list of tasks for user.
   * @param q Paging query.
   * @param start Row to start from.
   * @param count Number of rows to return.
   */
  private CalendarEventDatumJSP[] fetchEventJsps(UserKey user, PageQuery q, long[] calendarIds, int start,
      int count) throws Exception {
    UserAccount userClass = session.getSettings().getUserClassByKey(user);
    loadFolder(userClass);

    long[] calendarIds2 = getResolvedIds(calendarIds);
    boolean alternateView = showOtherPrivate(user);
    // Duplicate and private filtering run after paging, so a page can hold fewer than count items
    // even when more rows exist.
    List list = filterDuplicateTasks(userClass, q.queryPages(start, count,calendarIds2, 0, Integer.MAX_VALUE));

    for (Iterator iter = list.iterator(); iter.hasNext();) {
      CalendarTodo task = (CalendarTodo)iter.next();
      boolean isUserTask = (task.getOwnerId() == userClass.getId());
      // Private tasks of other owners are hidden unless the showOtherPrivate preference is set;
      // the user's own private tasks always stay.
      if (!alternateView && task.isPrivate() && !isUserTask) {
        iter.remove();
      }
    }
    CalendarEventDatumJSP[] result = new CalendarEventDatumJSP[list.size()];
    int index = 0;
    for (Iterator iter = list.iterator(); iter.hasNext();) {
      CalendarTodo task = (CalendarTodo)iter.next();
      CalendarEventDatumJSP event = (CalendarEventDatumJSP)task.createJspDatum(userClass, session);
      // Maps the resolved calendar id back to the id the caller passed, which assumes calendarIds2
      // lines up index for index with calendarIds.
      event.calendarId =  calendarIds[indexOf(calendarIds2, event.calendarId)];
      result[index++] = event;
    }
    return result;
  }

  /**
   * Get a list of the users tasks.
   */
  public CalendarEventDatumJSP[] getAllTasks(UserKey user, long[] calendarIds, int start, int count, int state)
      throws Exception {
    // State 0 selects dataStore; any other value selects the done-task query.
    PageQuery q = (state == 0 ? dataStore : doneTaskCollection);
    return fetchEventJsps(user,q,calendarIds,start,count);
  }

  /**
   * Get a list of events.
   */
  public CalendarEventDatumJSP[] getAllEvents(UserKey userContext, long[] calendarIds, int start, int count)
      throws Exception {
    return fetchEventJsps(userContext,eventCollection,calendarIds,start,count);
  }

  /**
   * Get a calendar value by name.
   * @param user User owner of calendar.
   */
  public CalendarDatum getCalendarByName(UserKey user, String name) throws Exception {
    UserAccount userClass = session.getSettings().getUserClassByKey(user);
    CalendarFolderDatum folder = (CalendarFolderDatum)loadFolder(userClass).buildTreeAtDepth(userClass, session, 1);
    String key = MessageCatalog.getUserLocaleName(user);
    name = MessageCatalog.getMessageOrDefault(key, defaultCalendarKey, name);
    CalendarDatum child = (CalendarDatum)folder.getChildByName(name, true);
    if (child != null) {
      return child;
    }
    // A missing calendar is reported by exception, never by a null return.
    throw new FreedomObjectNotFoundException(name);
  }

  public void processReminders() {
    // Reminders are not processed at all unless VirusScanService.enabled is set.
    if (!VirusScanService.enabled) {
      return;
    }

    ArrayList mail = new ArrayList();
    try {
      long now = System.currentTimeMillis();
      int commit = 0;
      session.setState(2);
      int col = 1;
      ListQuery query;
      if (session.isClustered()) {
        query = sharedCalendarQuery.newQuery();
        long[] communities = session.getSettings().getAllCommunityIds();
        // Clustered queries need at least two community ids. The timestamp then binds at position
        // 3, otherwise at position 1.
        query.setParameter(col++,communities[0]);
        query.setParameter(col++,communities[1]);
      } else {
        query = reminderQuery.newQuery();
      }
      query.setTimestamp(col++,now);

      for (Iterator q3 = query.iterator(); q3.hasNext();) {
        CalendarReminderSync reminder = (CalendarReminderSync)q3.next();
        // Each reminder has its own try, so one failing reminder is logged and the rest are still
        // processed.
        try {
          long nextTime = 0;
          CalendarTodo task = (CalendarTodo)DatabaseManager.findObject(reminder.getTaskId(), 10);
          if (task != null) {
            if (task.getRecurrenceType() != 0) {
              TimeZone tzAlpha = CalendarService.getTimeZone(task.getOwner().getUserKey());
              Calendar calendar = new GregorianCalendar(tzAlpha);
              int delay = getConfiguredDelay(task.getOwner());
              long dueDate = task.getDueDate();
              // The reminder moment is the due date plus the offset; for example, a due date of
              // 1,000,000 ms with an offset of -300,000 gives 700,000 ms.
              long reminder2 = dueDate + reminder.getReminderOffset();
              // Without a positive due date no next time is computed, so the reminder is treated
              // as finished below.
              if (dueDate > 0) {
                calendar.setTimeInMillis(reminder2);
                nextTime = getRecurrenceEndMillis(task.getOwner(), task,
                    calendar, dateFormat, delay);
              }
              addReminders(task, reminder2, mail);
            } else {
              // Non-recurring tasks pass 0, so the mail describes the task itself rather than one
              // occurrence.
              addReminders(task, 0, mail);
            }
          }
          if (nextTime > 0) {
            reminder.setNextReminderTime(nextTime);
          } else {
            reminder.setNextReminderTime(0);
            ++commit;
          }
        } catch (Throwable t) {
          Log.log(0, stringTable[15] + reminder.getId(),t);
        }
      }
      if (commit > 0) {
        session.startServices();
        UpdateBinding which = updateStatement.prepare();
        which.setLong(1, 100000L);
        which.executeUpdate();
      }
      session.restartServices();
    } catch (Throwable t) {
      try {
        session.shutdown();
      } catch ( Throwable t1 ) {
        AbstractLogger.getInstance().logErrorAt( 0, t1 );
      }
      AbstractLogger.getInstance().logErrorMessageAt( 0, stringTable[11], t );
    } finally {
      try {
        session.restartServices();
      } catch ( Throwable t2 ) {
        AbstractLogger.getInstance().logErrorAt( 0, t2 );
      }
    }

    // Send all the mails at the end of the loop.
    for (Iterator iter = mail.iterator(); iter.hasNext();) {
      ReminderMail reminderMail = (ReminderMail) iter.next();
      // Each mail has its own try, so a failed send is logged with its address and the remaining
      // mails are still attempted.
      try {
        String advertUrl = EmbeddedLinkCodec.toMarkup(new DirectLink(stringTable[10],buildIdXml(reminderMail.taskId)));
        Log.logLevel(2, stringTable[14] + reminderMail.href + stringTable[16] +
            reminderMail.subject + stringTable[12] +
            reminderMail.body);
        MailService.instance.sendSystemMail(reminderMail.href, reminderMail.subject,
            reminderMail.body,advertUrl);
        session.restartServices();
      } catch (Throwable t2) {
        try {
          session.shutdown();
        } catch ( Throwable t1 ) {
          AbstractLogger.getInstance().logErrorAt( 0, t1 );
        }
        AbstractLogger.getInstance().logErrorMessageAt( 0, stringTable[13] + reminderMail.href, t2 );
      }
    }
  }

  private String buildIdXml(long id) throws Exception {
    QueryBuilder q = new QueryBuilder();
    q.setBaseUrl(stringTable[156]);
    q.setParam(stringTable[159],stringTable[158]);
    q.setParam(stringTable[157], Long.toString(id));
    return q.toUrl();
  }

  private String  buildIdAndStringXml(long id, String status ) throws Exception {
    QueryBuilder q = new QueryBuilder();
    q.setBaseUrl(stringTable[156]);
    q.setParam(stringTable[159], stringTable[207]);
    q.setParam(stringTable[157], Long.toString(id));
    q.setParam(stringTable[208], status);
    return q.toUrl();
  }

  private String joinAddresses(Collection attendees,
  boolean includeRequired, boolean includeOptional) {
    StringBuffer buf = new StringBuffer();
    for (Iterator iter = attendees.iterator(); iter.hasNext();) {
      VAttendee element = (VAttendee) iter.next();
      int mode = element.getDeliveryMode();
      // && binds tighter than ||, so mode 0 needs includeRequired and mode 1 needs
      // includeOptional; other modes are never included.
      if (includeRequired && mode == 0 ||
      includeOptional && mode == 1) {
        // The separator goes only between addresses, and no matching attendee gives an empty
        // string.
        if (buf.length() > 0) {
          buf.append(stringTable[114]);
        }
        buf.append(element.getAddress());
      }
    }
    return buf.toString();
  }

  private CalendarDatum getOrCreateCalendar(UserAccount userClass) throws Exception {
    // Only resource accounts have a calendar here; any other account gets a
    // FreedomSecurityException.
    if (!userClass.isResource()) {
      throw new FreedomSecurityException(stringTable[199] + userClass.getQualifiedName());
    }
    UserAccount userClass2 = session.getSettings().getUserClassByCommunityId(userClass.getDomainId());
    // Try to get an existing calendar.
    ListQuery q = objectStore.newQuery();
    q.addParameter(userClass.getId());
    q.addParameter(userClass2.getId());
    CalendarItem item = (CalendarItem)q.first();
    if (item == null) {
      // If one does not exist then create it.
      CalendarDatum element = new CalendarDatum(stringTable[137] + userClass.getDisplayName());
      element.idresource = userClass.getId();
      CalendarDatum result = createCalendar(userClass2.getUserKey(), element);
      session.startServices();
      return result;
    }
    return (CalendarDatum)item.createDatum(userClass2,session);
  }

  /**
   * Updates the resource id and name of the calendar with the given id, if it exists.
   */
  void updateCalendarField(UserAccount userClass, long calendarId, long resourceId, String name) throws Exception {
    ListQuery q = objectStore.newQuery();
    q.addParameter(calendarId);
    q.addParameter(userClass.getId());
    CalendarItem item = (CalendarItem)q.first();
    // An unknown calendar id is a silent no-op.
    if (item != null) {
      item.setResourceId(resourceId);
      item.setName(stringTable[137] + name);
    }
  }

  /**
   * Deletes the calendar with the given id, if it exists.
   */
  void refreshCalendar(UserKey user, long calendarId) throws Exception {
    UserAccount userClass = sessionManager.getUserClassByKey(user);
    ListQuery q = objectStore.newQuery();
    q.addParameter(calendarId);
    q.addParameter(userClass.getId());
    CalendarItem item = (CalendarItem)q.first();
    if (item != null) {
      deleteCalendar(item.getParent(),item,false);
    }
  }

  /**
   * Get the calendar that contains the given event.
   * @param user Owner of calendar.
   */
  public CalendarDatum getCalendarForEvent(UserKey user, long taskId) throws Exception {
    UserAccount userClass = session.getSettings().getUserClassByKey(user);
    CalendarTodo task = (CalendarTodo)DatabaseManager.getObject(taskId,10);
    long folderId = task.getCalendarId();
    // For a resource only its own calendar can match; otherwise null is returned.
    if (userClass.isResource()) {
      CalendarDatum calendar = getOrCreateCalendar(userClass);
      if (folderId == calendar.getId()) {
        return calendar;
      }
    } else {
      long[] calendarIds = getAllCalendarIds(user,false);
      for (int i = 0; i < calendarIds.length; ++i) {
        CalendarItem calendar = (CalendarItem)DatabaseManager.getObject(calendarIds[i],9);
        if (calendar.getId() == folderId) {
          return (CalendarDatum)calendar.createDatum(userClass, session);
        }
        // A calendar also matches when its alias id at index 1 equals the event's calendar id.
        if (calendar.hasAlias() && calendar.getAliasId(1) == folderId) {
          return (CalendarDatum)calendar.createDatum(userClass, session);
        }
      }
    }
    return null;
  }

  private String describeEvent(UserAccount recipientClass, CalendarEventDatum datum, String locale)
      throws Exception {
    return getEventDescriptionText(recipientClass.getUserKey(), datum, locale, true);
  }

  public String getEventDescriptionText(UserKey user, CalendarEventDatum datum, String locale, boolean hasTitle) throws Exception {
    long startMillis = datum.start_date;
    long endMillis = datum.end_date;

    DateFormat dateformat;
    String body;

    // build mail body from user locale
    body = MessageCatalog.getString(locale, stringTable[141]) + stringTable[41]
        + StringUtils.nullToEmpty(datum.description) + '\n'
        + MessageCatalog.getString(locale, stringTable[144]) + stringTable[41]
        + StringUtils.nullToEmpty(datum.location);

    // The title goes first when requested, and null title, description and location become empty
    // text.
    if (hasTitle) {
      body = MessageCatalog.getString(locale, stringTable[138]) + stringTable[41]
      + StringUtils.nullToEmpty(datum.title) + '\n'
      + body;
    }

    // etype 1 and the task due date use getDateFormat with false, while other events use it with
    // true; a task's due date is taken from end_date.
    if (datum.etype == 1) {
      dateformat = getDateFormat(user, false);
      body = body + '\n'
          + MessageCatalog.getString(locale, stringTable[143]) + '\n';
      body = body + '\n' + MessageCatalog.getString(locale, stringTable[139])
          + stringTable[41] + dateformat.format(new Date(startMillis)) + '\n'
          + MessageCatalog.getString(locale, stringTable[146]) + stringTable[41]
          + dateformat.format(new Date(endMillis));
    } else if (datum.etype == 2) {
      body = body
          + '\n' + MessageCatalog.getString(locale, stringTable[49])+ stringTable[41]
          + datum.percentCompleted + '%';

      if (datum.has_due_date) {
        dateformat = getDateFormat(user, false);
        body = body + '\n'
             + MessageCatalog.getString(locale, stringTable[145]) + stringTable[41]
             + dateformat.format(new Date(endMillis));
      } else {
        body = body + '\n'
             + MessageCatalog.getString(locale, stringTable[140]);
      }
    } else {
      dateformat = getDateFormat(user, true);
      body = body + '\n'
          + MessageCatalog.getString(locale, stringTable[139])
          + stringTable[41] + dateformat.format(new Date(startMillis)) + '\n'
          + MessageCatalog.getString(locale, stringTable[146]) + stringTable[41]
          + dateformat.format(new Date(endMillis));
    }

    if (datum.getRecurrencyType() != 0) {
      body = body + '\n' + MessageCatalog.getString(locale, stringTable[142]);
    }
    return body;
  }

  private void addReminders(CalendarTodo task, long nextTime, List c) throws Exception {
    for (Iterator iter2 = getRecipients(task.getOwner(),task,true); iter2.hasNext();) {
      UserAccount userClass = (UserAccount) iter2.next();
      // Get the text describing the event and format the message.
      String userLocaleName = MessageCatalog.getUserLocaleName(userClass.getUserKey());
      String subject = MessageCatalog.formatMessage(userLocaleName,
          stringTable[202], new Object[]{task.getTitle()});
      ReminderMail mail = new ReminderMail();
      mail.subject = subject;
      CalendarEventDatum did = (CalendarEventDatum)task.createDatum(userClass, session);
      // For recurring reminders the occurrence on the reminder's day replaces the base event when
      // one is found.
      if (nextTime != 0) {
        CalendarEventDatum did2 = getRecurrenceInDay(userClass.getUserKey(),did,nextTime);
        if (did2 != null) {
          did = did2;
        }
      }
      mail.body = describeEvent(userClass, did, userLocaleName);
      // One mail is queued per recipient, each in the recipient's own locale.
      mail.href = userClass.getEmailAddress();
      mail.taskId = task.getId();
      c.add(mail);
    }
  }


  public Collection getAttendees(long taskId) throws Exception {
    CalendarTodo task = (CalendarTodo)DatabaseManager.getObject(taskId,10);
    return getAttendeeList(task,true);
  }



  private Collection getAttendeeList(CalendarTodo task, boolean organizer) throws Exception {
    // The ArrayList copy lets attendees with role 4 be removed without touching the task's own
    // attendee map.
    Collection result = new ArrayList(task.getAttendees().values());
    if (!organizer) {
      for (Iterator iter = result.iterator(); iter.hasNext();) {
        VAttendee element = (VAttendee) iter.next();
        if (element.getRole() == 4) {
          iter.remove();
        }
      }
    }
    return result;
  }

  public DatumExt[] searchEvents(UserKey user, CalendarSearchParameters search, long[] calendarIds, int start, int count, int sort, int sortDirection) throws Exception {
    if (search.getBefore() == null && search.getAfter() == null) {
      return searchRawEvents(user,search,calendarIds,start,count,sort,sortDirection);
    }
    long startTime = 0;
    long endTime = 0;
    if (search.getBefore() != null) {
      endTime = search.getBefore().getTime();
    }
    if (search.getAfter() != null) {
      startTime = search.getAfter().getTime();
    }
    // If the start time is not specified set it to one year before the end.
    if (startTime == 0) {
      // One year is 1000 × 365 × 24 × 3600 = 31,536,000,000 ms; the long literals keep this from
      // overflowing int.
      startTime = endTime - (1000L * 365L * 24L * 3600L);
    }
    if (endTime == 0) {
      endTime = startTime + (1000L * 365L * 24L * 3600L);
    }
    CalendarEventDatumJSP[] events = getEventsJSP(user,calendarIds,startTime,endTime);
    List result = new ArrayList();
    int skip = 0;
    int c = 0;
    for (int i = 0; i < events.length; ++i) {
      CalendarEventDatumJSP event = events[i];
      if (!search.getSearchTasks() && event.etype == 2) {
        continue;
      }
      if (!search.getSearchEvents() && event.etype != 2) {
        continue;
      }
      if (search.getTitle() != null  && !search.getTitle().isMatch(event.title)) {
        continue;
      }
      if (search.getDescription() != null  && !search.getDescription().isMatch(event.description)) {
        continue;
      }
      if (search.getLocation() != null  && !search.getLocation().isMatch(event.location)) {
        continue;
      }
      if (search.getAny() != null
          && !search.getAny().isMatch(event.title)
          && !search.getAny().isMatch(event.description)
          && !search.getAny().isMatch(event.location)) {
        continue;
      }
      // Only events that pass every filter count toward the start offset.
      if (start > skip++) {
        continue;
      }
      result.add(new DatumExt(event,event.calendarId));
      if (c++ < count) {
        continue;
      }
      break;
    }
    return (DatumExt[]) result.toArray(new DatumExt[result.size()]);
  }

}
