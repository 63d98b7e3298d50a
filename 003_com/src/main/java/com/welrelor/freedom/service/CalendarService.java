package com.welrelor.freedom.service;

import com.welrelor.db.statement.QueryBinding;
import com.welrelor.sql.UpdateBinding;
import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.CalendarEventDatum;
import com.welrelor.freedom.common.CalendarEventDatumJSP;
import com.welrelor.freedom.common.CalendarFolderDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.data.Item;
import com.welrelor.freedom.share.PageQuery;
import com.welrelor.freedom.share.SharedLink;
import com.welrelor.freedom.sync.CalendarFolderSync;
import com.welrelor.freedom.sync.CalendarItem;
import com.welrelor.freedom.sync.CalendarSearchDao;
import com.welrelor.freedom.sync.CalendarTodo;
import com.welrelor.freedom.context2.FileStore;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.calendar.ical.VCardMapper;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.api.TreePopulator;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sql.TextStatement;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.DateUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.TimerTask;

public class CalendarService implements Service, TreePopulator {
   ServerContext session;
   CommunityManager sessionManager;
   AbstractLogger logger;
   PageQuery eventCollection;
   PageQuery dataStore;
   PageQuery doneTaskCollection;
   public static String cacheKeyPrefix;
   public static CalendarService instance;
   private static final String defaultCalendarKey;
   private CalendarSearchDao eventSearcher;
   private EventComparator datumOrder = new EventComparator();
   public static final int DEFAULT_FLAG = 1;
   private static String[] stringTable;

   private class ReminderTask extends TimerTask {
      @Override
      public void run() {
         CalendarService.this.processReminders();
      }
   }

   public void init(ServerContext context) throws Exception {
      this.session = context;
      instance = this;
      this.logger = context.getLogger();
      context.getDatumProvider().register(stringTable[29], this);
      context.registerHandler(stringTable[105], this);
      String[] columns = new String[]{stringTable[130], stringTable[129], stringTable[128], stringTable[133], stringTable[132]};
      boolean[] sortFlags = new boolean[]{false, false, true, false, false};
      this.dataStore = new PageQuery(10, columns, sortFlags, stringTable[131]);
      this.doneTaskCollection = new PageQuery(10, columns, sortFlags, stringTable[135]);
      this.eventCollection = new PageQuery(10, columns, sortFlags, stringTable[127]);
      this.eventSearcher = new CalendarSearchDao(columns, sortFlags);
      BaseServlet.localDomain = ShareService.localDomain;
      if (!((FileStore) context.getFileStore()).getBasePath().equals(UserService.instanceId)) {
         UserService.instanceId = null;
      }

      // Reminders are processed once a minute.
      if (context.getProperties().getBoolean(stringTable[136], true)) {
         context.getTimer().schedule(new ReminderTask(), 60000L, 60000L);
      }

      cacheKeyPrefix = stringTable[134] + context.getServerId() + '-';
      this.sessionManager = context.getSettings();
   }

   public String getServiceName() {
      return stringTable[105];
   }

   public void destroy() throws Exception {
   }

   private CalendarFolderSync loadFolder(UserAccount account) throws Exception {
      long folderId = account.getStoredLong(stringTable[165]);
      CalendarFolderDatum folderDatum = new CalendarFolderDatum(stringTable[165]);
      CalendarFolderSync folder = new CalendarFolderSync(folderDatum, account);
      folder.resetParentId();
      CalendarItem defaultCalendar = null;
      if (folderId == 0L) {
         account.addSharedEntry(stringTable[165], folder);
         if (account.hasPermission2(stringTable[166])) {
            UserKey key = account.getUserKey();
            CalendarDatum calendarDatum = new CalendarDatum(stringTable[117]);
            defaultCalendar = new CalendarItem(calendarDatum, account);
            folder.addChild(defaultCalendar);
            UserPreferenceService.instance.setUserPreference(key, defaultCalendarKey, stringTable[84], Long.toString(defaultCalendar.getObjectId()));
            if (this.session.getProperties().getBoolean(stringTable[162], false)) {
               UserPreferenceService.instance.setUserPreference(key, stringTable[164], Long.toString(defaultCalendar.getObjectId()), stringTable[20]);
            }
         }
      } else {
         folder.setId(folderId);
      }

      DatabaseManager.getQueue().add(folder);
      if (!account.hasFlag(8L)) {
         if (defaultCalendar == null) {
            defaultCalendar = (CalendarItem) folder.queryNamedChild(stringTable[117], 9);
         }

         CalendarItem legacyCalendar = (CalendarItem) folder.queryNamedChild(stringTable[163], 9);
         migrate: {
            if (defaultCalendar == null) {
               if (legacyCalendar == null) {
                  break migrate;
               }

               legacyCalendar.setName(stringTable[117]);
               if (MailService.flag == 0) {
                  break migrate;
               }
            }

            if (legacyCalendar != null && defaultCalendar.getObjectId() != legacyCalendar.getObjectId()) {
               UpdateBinding update = new NamedStatement(stringTable[161]).prepareUpdate();
               update.setLong(1, defaultCalendar.getObjectId());
               update.setLong(2, legacyCalendar.getObjectId());
               update.executeUpdate2();
               legacyCalendar.delete();
            }
         }

         this.session.startServices();
         account.addFlags(8L);
      }

      return folder;
   }

   private CalendarFolderDatum buildFolderTree(UserAccount account, boolean includeResources) throws Exception {
      boolean flagged = MailService.flag != 0;
      CalendarFolderSync folder = this.loadFolder(account);
      CalendarFolderDatum folderDatum = (CalendarFolderDatum) folder.createDatum(account, this.session);
      folder.findSharedLinks(stringTable[165], 9);
      List calendars = folder.listChildrenOfType(9);
      long[] calendarIds = SharedLink.collectIds(calendars.iterator());
      if (calendarIds.length > 1) {
         StringBuffer sql = new StringBuffer();
         sql.append(stringTable[178]);
         sql.append(stringTable[177]);
         sql.append(stringTable[179]);
         int index = 0;
         while (index < calendarIds.length) {
            if (index > 0) {
               sql.append(stringTable[176]);
            }

            sql.append(stringTable[9]);
            index++;
            if (flagged) {
               break;
            }
         }

         String query = sql.toString();
         QueryBinding binding = new TextStatement(query).prepareQuery();
         int param = 0;
         while (param < calendarIds.length) {
            binding.setLong(param + 1, calendarIds[param]);
            param++;
            if (flagged) {
               break;
            }
         }

         binding.list();
      }

      int colorIndex = 0;
      for (CalendarItem calendar : (List<CalendarItem>) calendars) {
         if (calendar.getColorCode() == null) {
            calendar.setColorCode(CalendarDatum.oldColors[colorIndex % CalendarDatum.oldColors.length]);
         }

         CalendarDatum calendarDatum;
         try {
            if (calendar.isLinked()) {
               CalendarItem target = (CalendarItem) calendar.getTarget(1);
            }

            calendarDatum = (CalendarDatum) calendar.createDatum(account, this.session);
         } catch (Throwable e) {
            this.session.getLogger().logErrorAt(2, e);
            this.session.setState(2);
            calendar.delete();
            continue;
         }

         if (includeResources || !account.isResourceAccount() || calendarDatum.idresource == 0L) {
            folderDatum.insert(calendarDatum);
         }

         colorIndex++;
         if (flagged) {
            break;
         }
      }

      if (UserService.instanceId == null && ShareService.localDomain != null) {
         VCardMapper.throwCode(6);
      }

      return folderDatum;
   }

   public Datum getTree(UserKey key) throws Exception {
      UserAccount account = this.session.getSettings().getUserClassByKey(key);
      return this.buildFolderTree(account, true);
   }

   public Datum populateTree(UserAccount account) throws Exception {
      return this.buildFolderTree(account, false);
   }

   public CalendarDatum getResourceCalendar(UserKey key, long resourceId) throws Exception {
      this.session.getSettings().findUserClassByKey(key);
      UserAccount resource = this.session.getSettings().loadUserClassById(resourceId);
      return this.getOrCreateCalendar(resource);
   }

   private CalendarTodo findEventVersion(UserAccount account, long eventId) throws Exception {
      CalendarFolderSync folder = this.loadFolder(account);
      return this.fetchEvent(folder, eventId);
   }

   private CalendarTodo requireEvent(Item parent, long eventId) throws Exception {
      CalendarTodo event = this.fetchEvent(parent, eventId);
      if (event.getType() != 2) {
         throw new Exception(stringTable[167] + eventId);
      } else {
         return event;
      }
   }

   private CalendarTodo fetchEvent(Item parent, long eventId) throws Exception {
      CalendarTodo event = (CalendarTodo) DatabaseManager.getObject(eventId, 10);
      return event;
   }

   public CalendarEventDatum getEvent(UserKey key, long calendarId, long eventId) throws Exception {
      UserAccount account = this.session.getSettings().getUserClassByKey(key);
      CalendarFolderSync folder = this.loadFolder(account);
      CalendarTodo calendarEntry = this.requireEvent(folder, calendarId);
      CalendarEventDatum datum = (CalendarEventDatum) this.fetchEvent((CalendarItem) calendarEntry.getTarget(1), eventId).createDatum(account, this.session);
      return datum;
   }

   public CalendarEventDatum getEventDirect(UserKey key, long eventId) throws Exception {
      UserAccount account = this.session.getSettings().getUserClassByKey(key);
      CalendarTodo event = this.loadEvent(key, eventId, 1);
      return (CalendarEventDatum) event.createDatum(account, this.session);
   }

   public long[] getResolvedIds(long[] ids) throws Exception {
      boolean flagged = MailService.flag != 0;
      long[] resolved = new long[ids.length];
      if (ids.length == 0) {
         return resolved;
      }

      StringBuffer sql = new StringBuffer();
      sql.append(stringTable[7]);
      int index = 0;
      while (index < ids.length) {
         if (index > 0) {
            sql.append(stringTable[8]);
            if (flagged) {
               sql.append(stringTable[9]);
            }
         } else {
            sql.append(stringTable[9]);
         }

         index++;
         if (flagged) {
            break;
         }
      }

      QueryBinding binding = new TextStatement(sql.toString()).prepareQuery();
      int param = 1;
      int position = 0;
      while (position < ids.length) {
         binding.setLong(param++, ids[position]);
         position++;
         if (flagged) {
            break;
         }
      }

      int found = 0;
      Iterator iterator = binding.iterator();
      while (iterator.hasNext()) {
         CalendarItem item = (CalendarItem) iterator.next();
         CalendarItem target = (CalendarItem) item.getTarget(1);
         int match = 0;
         while (match < ids.length && (item.getObjectId() != ids[match] || flagged)) {
            match++;
            if (flagged) {
               break;
            }
         }

         if (match < resolved.length) {
            resolved[match] = target.getObjectId();
         }

         found++;
         if (flagged) {
            break;
         }
      }

      binding.close();
      if (found != ids.length) {
         throw new FreedomObjectNotFoundException();
      }

      return resolved;
   }

   private boolean[] markBusyDays(UserKey key, long calendarId, Calendar calendar, long from, long to, int month, int year) throws Exception {
      boolean flagged = MailService.flag != 0;
      String cacheKey = stringTable[83] + from + '_' + to;
      boolean[] busy = (boolean[]) this.session.getCachedValue(stringTable[1] + calendarId, cacheKey);
      if (busy != null) {
         return busy;
      } else {
         CalendarEventDatumJSP[] events = this.getEventsJSP(key, new long[]{calendarId}, from, to);
         busy = new boolean[31];

         int index = 0;
         while (index < events.length) {
            if (events[index].etype != 2 || flagged) {
               if (AbstractLogger.getInstance().isLoggable(2)) {
                  AbstractLogger.getInstance().logMessageAt(2, stringTable[82] + new Date(events[index].start_date) + stringTable[81] + new Date(events[index].end_date));
               }

               calendar.setTimeInMillis(events[index].start_date);

               do {
                  if (calendar.getTimeInMillis() > events[index].end_date) {
                     break;
                  }

                  int day = calendar.get(5);
                  int dayMonth = calendar.get(2);
                  int dayYear = calendar.get(1);
                  if (dayMonth == month && dayYear == year) {
                     busy[day - 1] = true;
                  }

                  if (dayYear > year || dayYear == year && dayMonth > month && !flagged) {
                     break;
                  }

                  calendar.add(5, 1);
               } while (!flagged);
            }

            index++;
            if (flagged) {
               break;
            }
         }

         this.session.recordMetric(stringTable[1] + calendarId, cacheKey, busy, 1L, 600000L, 600000L);
         return busy;
      }
   }

   public boolean[] getBusyDays(UserKey key, long[] calendarIds, int month, int year) throws Exception {
      boolean flagged = MailService.flag != 0;
      this.session.setState(1);
      long[] resolvedIds = this.getResolvedIds(calendarIds);
      TimeZone timeZone = getTimeZone(key);
      GregorianCalendar calendar = new GregorianCalendar(timeZone);
      calendar.set(2, month);
      calendar.set(1, year);
      calendar.set(5, 1);
      DateUtil.truncateToDay(calendar);
      long from = calendar.getTimeInMillis();
      calendar.add(2, 1);
      long to = calendar.getTimeInMillis();
      boolean[] busy = new boolean[31];

      int index = 0;
      while (index < resolvedIds.length) {
         boolean[] calendarBusy = this.markBusyDays(key, resolvedIds[index], calendar, from, to, month, year);

         int day = 0;
         while (day < calendarBusy.length) {
            busy[day] |= calendarBusy[day];
            day++;
            if (flagged) {
               break;
            }
         }

         index++;
         if (flagged) {
            return busy;
         }
      }

      return busy;
   }

   public CalendarEventDatumJSP[] getEventsJSP(UserKey key, long[] calendarIds, long from, long to) throws Exception {
      boolean flagged = MailService.flag != 0;
      UserAccount account = this.session.getSettings().getUserClassByKey(key);
      if (calendarIds.length == 0) {
         return new CalendarEventDatumJSP[0];
      }

      boolean showOtherPrivate = this.showOtherPrivate(key);
      long[] resolvedIds = this.getResolvedIds(calendarIds);
      QueryBinding eventQuery = new EventUidListKey(calendarIds).prepareQuery();
      int param = 1;
      while (param <= calendarIds.length) {
         eventQuery.setLong(param, resolvedIds[param - 1]);
         param++;
         if (flagged) {
            break;
         }
      }

      int offset = getTimeZone(key).getOffset(from);
      if (offset < 0) {
         offset = 0;
      }

      eventQuery.setTime(param++, from - offset);
      eventQuery.setTime(param++, to + offset);
      eventQuery.setTime(param++, from - offset);
      eventQuery.setTime(param, from - offset);
      List result = new ArrayList<>();
      List events = this.buildTodosFor(account, eventQuery.list());
      boolean hideCompletedTasks = Boolean.valueOf((String) this.session.lookupPreference(stringTable[86], stringTable[85], key, stringTable[106], stringTable[160]));
      TimeZone timeZone = getTimeZone(key);
      this.startOfDay(timeZone, from);
      Iterator iterator = events.iterator();
      while (iterator.hasNext()) {
         try {
            CalendarTodo event = (CalendarTodo) iterator.next();
            boolean own = event.getOwnerId() == account.getUserId();
            if (!showOtherPrivate && event.isPrivate() && !own && !flagged) {
               continue;
            }

            CalendarEventDatumJSP jsp = (CalendarEventDatumJSP) event.toJsp(account, this.session);
            if (jsp.start_date >= from && jsp.start_date < to || jsp.start_date < from && jsp.end_date > from || flagged) {
               boolean skip = hideCompletedTasks && jsp.etype == 2 && jsp.isCompleted();
               if (!skip) {
                  if (jsp.has_due_date && (jsp.end_date < from || jsp.end_date > to)) {
                     skip = true;
                  }

                  if (jsp.etype == 2 && !jsp.has_due_date) {
                     skip = true;
                  }

                  if (jsp.etype == 1 && (jsp.start_date >= to || jsp.end_date < from)) {
                     skip = true;
                  }
               }

               if (!skip) {
                  jsp.calendarId = calendarIds[this.indexOf(resolvedIds, jsp.calendarId)];
                  result.add(jsp);
               }
            }
         } catch (Exception e) {
            this.session.getLogger().logErrorAt(0, e);
            if (flagged) {
               break;
            }
         }
      }

      QueryBinding recurringQuery = new UidListKey(calendarIds).prepareQuery();
      int index = 1;
      int position = 0;
      while (position < calendarIds.length) {
         recurringQuery.setLong(index++, resolvedIds[position]);
         position++;
         if (flagged) {
            break;
         }
      }

      recurringQuery.setTime(index++, 63072000000L);
      recurringQuery.setTime(index++, from);
      recurringQuery.setTime(index++, to);
      List recurring = this.buildTodosFor(account, recurringQuery.list());
      new SimpleDateFormat(stringTable[80]);
      for (CalendarTodo event : (List<CalendarTodo>) recurring) {
         if (!showOtherPrivate && event.isPrivate() && event.getOwnerId() != account.getUserId() && !flagged) {
            continue;
         }

         Calendar day = this.startOfDay(timeZone, from);
         long start = event.writeKeys(account);
         long end = event.getEndDate(account);
         Calendar startDay = this.startOfDay(timeZone, start);
         Calendar endDay = this.startOfDay(timeZone, end);
         Calendar startTime = new GregorianCalendar(timeZone);
         startTime.setTimeInMillis(start);
         Calendar endTime = new GregorianCalendar(timeZone);
         endTime.setTimeInMillis(end);
         if (this.logger.isLoggable(2)) {
            this.logger.logMessageAt(2, stringTable[153] + day.getTime() + stringTable[155] + startDay.getTime() + stringTable[152] + endDay.getTime() + stringTable[154] + startTime.getTime() + stringTable[151] + endTime.getTime());
         }

         do {
            Calendar nextDay = (Calendar) day.clone();
            nextDay.add(5, 1);
            CalendarEventDatumJSP occurrence = this.createOccurrence(account, event, day, nextDay, startDay, endDay, startTime, endTime);
            if (occurrence != null && occurrence.start_date < to && occurrence.end_date > from) {
               occurrence.calendarId = calendarIds[this.indexOf(resolvedIds, occurrence.calendarId)];
               result.add(occurrence);
            }

            day = nextDay;
         } while (day.getTimeInMillis() < to);

         if (flagged) {
            break;
         }
      }

      CalendarEventDatumJSP[] sorted = (CalendarEventDatumJSP[]) result.toArray(new CalendarEventDatumJSP[result.size()]);
      Arrays.sort(sorted, this.datumOrder);
      return sorted;
   }

   private Calendar startOfDay(TimeZone zone, long time) {
      Calendar calendar = new GregorianCalendar(zone);
      calendar.setTimeInMillis(time);
      calendar.set(11, 0);
      calendar.set(12, 0);
      calendar.set(13, 0);
      return calendar;
   }

   public static TimeZone getTimeZone(UserKey key) throws Exception {
      boolean flagged = MailService.flag != 0;
      String zoneId = UserPreferenceService.instance.getUserPreference(key, stringTable[106], stringTable[147]);
      boolean store;
      if (zoneId == null) {
         store = true;
         zoneId = RuntimeState.getService().getProperties().getString(stringTable[148], false);
         if (flagged) {
            store = false;
         }
      } else {
         store = false;
      }

      TimeZone zone;
      if (zoneId == null) {
         zone = TimeZone.getDefault();
         if (flagged) {
            zone = TimeZone.getTimeZone(zoneId);
         }
      } else {
         zone = TimeZone.getTimeZone(zoneId);
      }

      if (store) {
         UserPreferenceService.instance.setUserPreference(key, stringTable[106], stringTable[147], zone.getID());
      }

      return zone;
   }

   public CalendarEventDatum getRecurrenceInDay(UserKey key, CalendarEventDatum datum, long dayTime) throws Exception {
      UserAccount account = this.sessionManager.getUserClassByKey(key);
      TimeZone timeZone = getTimeZone(key);
      Calendar day = this.startOfDay(timeZone, dayTime);
      CalendarTodo event = this.loadEvent(key, datum.getId(), 1);
      long start = event.writeKeys(account);
      long end = event.getEndDate(account);
      Calendar startDay = this.startOfDay(timeZone, start);
      Calendar endDay = this.startOfDay(timeZone, end);
      Calendar startTime = new GregorianCalendar(timeZone);
      startTime.setTimeInMillis(start);
      Calendar endTime = new GregorianCalendar(timeZone);
      endTime.setTimeInMillis(end);
      if (this.logger.isLoggable(2)) {
         this.logger.logMessageAt(2, stringTable[153] + day.getTime() + stringTable[155] + startDay.getTime() + stringTable[152] + endDay.getTime() + stringTable[154] + startTime.getTime() + stringTable[151] + endTime.getTime());
      }

      Calendar nextDay = (Calendar) day.clone();
      nextDay.add(5, 1);
      return this.createOccurrence(account, event, day, nextDay, startDay, endDay, startTime, endTime);
   }
}
