/*
 * Keeps each user's calendar folder, calendars, events and tasks, and serves the calendar
 * operations: folder trees, event listing with recurrence expansion, saving and deleting with
 * attendee mail, timed reminders, free/busy lookup, iCal import and export, and handling of
 * incoming iCal mail. Most public methods follow one path: resolve the UserAccount from a UserKey,
 * call loadFolder to obtain or create the folder, call findCalendar to turn an id (0 meaning the
 * default calendar) into a CalendarItem, follow resolveLink to the calendar that really stores the
 * events, then fetch or load the CalendarTodo. Shared state is the static string table, which
 * TEXTS and js also name, plus session cache areas keyed by a prefix and a calendar id; saves and
 * deletes clear those areas so later reads are recomputed. init must run before any other method,
 * because it sets the session, logger, page queries and sessionManager that every other method
 * reads.
 */
package com.welrelor.freedom.service;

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
import com.welrelor.freedom.common.CalendarReminderDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.freedom.share.Item;
import com.welrelor.freedom.element.FreedomDataStore;
import com.welrelor.freedom.sync.CalendarReminderSync;
import com.welrelor.util.SingleValueIterator;
import com.welrelor.util.Log;
import com.welrelor.util.EmptyIterator;
import com.welrelor.util.FlatteningIterator;
import com.welrelor.util.ChainedIterator;
import com.welrelor.versit.VAttendee;
import java.util.Collection;
import com.welrelor.freedom.common.Attachment;
import com.welrelor.freedom.common.CalendarEventsCollection;
import com.welrelor.freedom.common.ICalMailDatum;
import com.welrelor.freedom.common.MailDatum;
import com.welrelor.freedom.common.VCalendarAttachment;
import java.util.Enumeration;
import java.util.Map;
import com.welrelor.freedom.common.CalendarSearchParameters;
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.DirectLink;
import com.welrelor.freedom.embed.EmbeddedLinkCodec;
import com.welrelor.freedom.share.LiteralLookup;
import com.welrelor.sql.ListQuery;
import com.welrelor.util.QueryBuilder;
import com.welrelor.util.StringUtils;
import java.text.DateFormat;
import java.util.HashMap;
import com.welrelor.freedom.common.DateSearchParameter;
import com.welrelor.freedom.common.FreeBusySlot;
import com.welrelor.freedom.data.DataCache;
import com.welrelor.freedom.embed.ReferenceHeaderCodec;
import com.welrelor.freedom.sync.CalendarAttachmentDatum;
import com.welrelor.freedom.sync.MailItem;
import com.welrelor.mail.MailUtil;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.mail.internet.InternetAddress;
import com.welrelor.freedom.common.ACLDatum;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.ContactSearchParameters;
import com.welrelor.freedom.common.MailIdentity;
import com.welrelor.freedom.common.StringSearchParameter;
import com.welrelor.freedom.common.UserPreferenceDatum;
import com.welrelor.freedom.common.UserPreferenceGroupDatum;
import com.welrelor.util.Task;
import com.welrelor.util.CollectionUtils;
import com.welrelor.freedom.calendar.ical.FreeBusyIcal;
import com.welrelor.freedom.calendar.ical.ICalendarEventCodec;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.util.Hashtable;
import javax.mail.internet.AddressException;
import com.welrelor.freedom.api.NewUserSetup;
import com.welrelor.freedom.share.ObjectFactory;
import com.welrelor.freedom.sql.PagedStatementBase;
import com.welrelor.data.RecordLoader;
import com.welrelor.versit.LineWriter;
import com.welrelor.versit.VersitCalendar;
import java.io.StringWriter;
import java.util.Comparator;

public class CalendarService implements Service, TreePopulator {
   /**
    * Server context set by init. Settings, caches, service calls, logging and the state switches
    * all go through it, so it must be set before anything else runs.
    */
   ServerContext session;
   /**
    * Settings object taken from the context at the end of init. getRecurrenceInDay,
    * refreshCalendar and getFreeBusyACL read accounts through it instead of through
    * session.getSettings().
    */
   CommunityManager sessionManager;
   AbstractLogger logger;
   /**
    * Paged query for events. getAllEvents uses it, and writeCalendar reaches it through
    * getAllEvents.
    */
   PageQuery eventCollection;
   /**
    * Paged query that getAllTasks uses when state is 0.
    */
   PageQuery dataStore;
   /**
    * Paged query that getAllTasks uses for any state other than 0.
    */
   PageQuery doneTaskCollection;
   /**
    * Built in init from a table string, the server id and a '-' separator.
    */
   public static String cacheKeyPrefix;
   /**
    * Set by init, so static callers reach the service that was initialised last.
    */
   public static CalendarService instance;
   /**
    * Preference group for calendar settings: the default calendar for new events,
    * showOtherPrivate, the free/busy ACL and day count, and the default name that
    * getCalendarByName translates.
    */
   private static final String defaultCalendarKey;
   /**
    * Search object for searchRawEvents. It is built with the same column names and sort flags as
    * the three page queries, so a sort index names the same column in every list.
    */
   private CalendarSearchDao eventSearcher;
   /**
    * Orders getEventsJSP results by ascending start time.
    */
   private EventComparator datumOrder = new EventComparator();
   public static final int DEFAULT_FLAG = 1;
   /**
    * Table of 210 texts filled by the static block. TEXTS and js point to this same array, so an
    * index reads the same text under any of the three names.
    */
   private static String[] stringTable;
  /**
   * Statement run with the event id right after an existing event is reloaded from its datum in
   * saveEventInternal.
   */
  private static final NamedStatement notifier;
  /**
   * Cache area name. Saves and deletes store the acting account id under it, and getFreeBusySlots
   * keeps one Hashtable of slot arrays per owner id in it.
   */
  private static final String LOG_KEY;
    /**
     * Response that processEventReply passes to sendIcalReply. sendIcalReply accepts only values
     * equal to ACCEPTED, ACTION_DECLINE or ACTION_TENTATIVE and throws for anything else.
     */
    public static final String REPLY_ACTION;
    private static String[] TEXTS;

  /**
   * processReminders uses this statement when the session is not clustered, binding only the
   * current time at position 1.
   */
  private ShareKeyTask reminderQuery = new ShareKeyTask();
  /**
   * processReminders uses this statement when the session is clustered, binding two community ids
   * and then the current time.
   */
  private ReminderKeyTask sharedCalendarQuery = new ReminderKeyTask();
  /**
   * Run by processReminders with the single parameter 100000 when at least one reminder was
   * finished in a pass.
   */
  private NamedStatement updateStatement = new NamedStatement(
      stringTable[168]);
  /**
   * Shared formatter with pattern stringTable[80]. processReminders hands it to
   * getRecurrenceEndMillis so that exception dates are compared as text in the same pattern that
   * saving uses.
   */
  SimpleDateFormat dateFormat = new SimpleDateFormat(stringTable[80]);

  /**
   * Response meaning acceptance. sendReplyIfAccepted passes it to sendIcalReply, and incoming
   * requests get an accept link carrying it.
   */
  public static final String ACCEPTED;

  /**
   * Lookup that returns the first calendar for two bound longs. getOrCreateCalendar binds the
   * resource id and the domain account id; updateCalendarField and refreshCalendar bind a calendar
   * id and a user id.
   */
  private static LiteralLookup objectStore;
    DataCache dataCache;
    /**
     * Preference group read in processIncomingICal to decide whether a request for another owner's
     * event is treated as new.
     */
    private static final String REQUEST_PREFERENCE_KEY;
    public static final int DEFAULT_MODE = 1;
    public static final String ACTION_DECLINE;
    public static final String ACTION_TENTATIVE;
    /**
     * Query by event uid. processIncomingICal binds the uid with setString(1, ...) and
     * getEventByUid with addString.
     */
    private TextStatement beanFactory = new TextStatement(CalendarService.js[169]);
    /**
     * Each pattern is run against the mail headers and its group 1 is read as an attendee common
     * name. The static block sets an empty array.
     */
    private static Pattern[] attendeePatterns;
    private static String[] js;

	public static final int STATUS_NONE = 0;

	/**
	 * Zero-length result that getFreeBusy by address returns when VirusScanService.enabled is
	 * false.
	 */
	private static FreeBusySlot[] emptyFreeBusy;

	/**
	 * Cache area for free/busy data fetched from a contact's URL, keyed by that URL.
	 */
	private static final String freeBusyCacheName;

   /**
    * Registers the service, builds the queries that share one column layout, schedules reminders
    * and caches the settings object. The other methods depend on every field set here.
    */
   public void init(ServerContext context) throws Exception {
      this.session = context;
      instance = this;
      this.logger = context.getErrorLogger();
      // Registers as the tree populator under this key, so the datum provider calls populateTree,
      // which leaves out resource calendars.
      context.getDatumProvider().registerTreePopulator(stringTable[29], this);
      // Registers under the same name that getServiceName returns.
      context.registerHandler(stringTable[105], this);
      // The five sort columns are shared by the three page queries and the search object. Only the
      // third column has a true flag.
      String[] columns = new String[]{stringTable[130], stringTable[129], stringTable[128], stringTable[133], stringTable[132]};
      boolean[] sortFlags = new boolean[]{false, false, true, false, false};
      // Page size 10 for each query. fetchEventJsps still asks for rows 0 to Integer.MAX_VALUE.
      this.dataStore = new PageQuery(10, columns, sortFlags, stringTable[131]);
      this.doneTaskCollection = new PageQuery(10, columns, sortFlags, stringTable[135]);
      this.eventCollection = new PageQuery(10, columns, sortFlags, stringTable[127]);
      this.eventSearcher = new CalendarSearchDao(columns, sortFlags);
      BaseServlet.localDomain = ShareService.localDomain;
      // UserService.instanceId is cleared when it differs from the file store's base path.
      // buildFolderTree later tests it for null together with ShareService.localDomain.
      if (!((FileStore) context.getFileStore()).getBasePath().equals(UserService.instanceId)) {
         UserService.instanceId = null;
      }

      // Reminders are processed once a minute.
      if (context.getProperties().getBoolean(stringTable[136], true)) {
         // The first run comes one minute after init. The property defaults to true, and
         // processReminders returns at once unless VirusScanService.enabled is set.
         context.getTimer().schedule(new ReminderTask(), 60000L, 60000L);
      }

      cacheKeyPrefix = stringTable[134] + context.getServerId() + '-';
      // sessionManager is assigned last, so any method that reads it fails if init did not finish.
      this.sessionManager = context.getSettings();
   }

   public String getServiceName() {
      return stringTable[105];
   }

   public void destroy() throws Exception {
   }

   /**
    * Returns the account's calendar folder, creating it and, with permission, a default calendar
    * on first use. It also runs a one-time merge of a legacy-named calendar into the default,
    * guarded by account flag 8. Every public calendar operation passes through here, so these side
    * effects can happen on any call.
    */
   private CalendarFolderSync loadFolder(UserAccount account) throws Exception {
      // A stored value of 0 means the folder has never been created for this account.
      long folderId = account.getStoredLong(stringTable[165]);
      CalendarFolderDatum folderDatum = new CalendarFolderDatum(stringTable[165]);
      CalendarFolderSync folder = new CalendarFolderSync(folderDatum, account);
      folder.resetParentId();
      CalendarItem defaultCalendar = null;
      if (folderId == 0L) {
         // The new folder is registered as a shared entry under the folder key before any calendar
         // is added to it.
         account.addSharedEntry(stringTable[165], folder);
         if (account.hasPermission2(stringTable[166])) {
            UserKey key = account.getUserKey();
            // The default calendar carries the name stringTable[117]. createCalendar lets that
            // name through without the creation permission.
            CalendarDatum calendarDatum = new CalendarDatum(stringTable[117]);
            defaultCalendar = new CalendarItem(calendarDatum, account);
            folder.addChild(defaultCalendar);
            // Stores the new calendar's id as the default for new events.
            // getDefaultCalendarIdsForNewEvents reads the same group and key back.
            UserPreferenceService.instance.setUserPreference(key, defaultCalendarKey, stringTable[84], Long.toString(defaultCalendar.getId()));
            // The property defaults to false. When it is set, the new calendar is also recorded
            // with the value stringTable[20] in group stringTable[164], keyed by its id.
            if (this.session.getProperties().getBoolean(stringTable[162], false)) {
               UserPreferenceService.instance.setUserPreference(key, stringTable[164], Long.toString(defaultCalendar.getId()), stringTable[20]);
            }
         }
      } else {
         folder.setId(folderId);
      }

      // The folder is added to the database queue on every call, not only at creation.
      DatabaseManager.getQueue().addConnection(folder);
      // Flag 8 marks an account whose merge has already run, so the block below runs at most once
      // per account before the flag is added.
      if (!account.hasFlag(8L)) {
         if (defaultCalendar == null) {
            defaultCalendar = (CalendarItem) folder.queryNamedChild(stringTable[117], 9);
         }

         // Item type 9 is a calendar. The legacy name is stringTable[163].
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

            // The merge applies only when both calendars exist and are distinct. The statement
            // gets the default id first and the legacy id second, and then the legacy calendar is
            // deleted.
            if (legacyCalendar != null && defaultCalendar.getId() != legacyCalendar.getId()) {
               UpdateBinding update = new NamedStatement(stringTable[161]).prepare();
               update.setLong(1, defaultCalendar.getId());
               update.setLong(2, legacyCalendar.getId());
               update.executeUpdate2();
               legacyCalendar.delete();
            }
         }

         // startServices runs before flag 8 is added, so the flag is set only after the merge work
         // has been committed.
         this.session.startServices();
         account.addFlags(8L);
      }

      return folder;
   }

   /**
    * Builds the folder datum with one child datum per calendar. includeResources false drops, for
    * resource accounts, calendars that carry a resource id. getTree passes true; populateTree and
    * getAllCalendarIds pass false.
    */
   private CalendarFolderDatum buildFolderTree(UserAccount account, boolean includeResources) throws Exception {
      boolean flagged = MailService.flag != 0;
      CalendarFolderSync folder = this.loadFolder(account);
      CalendarFolderDatum folderDatum = (CalendarFolderDatum) folder.createDatum(account, this.session);
      folder.findSharedLinks(stringTable[165], 9);
      List calendars = folder.listChildrenOfType(9);
      long[] calendarIds = SharedLink.collectIds(calendars.iterator());
      // The batch query runs only for two or more calendars. Its text has one stringTable[9]
      // element per id joined by stringTable[176]; for ids {3, 7, 9} that gives three elements and
      // two separators, and the ids are bound in the same order.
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
         ListQuery binding = new TextStatement(query).query();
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

      // colorIndex advances for every calendar whose datum is built, coloured or not. With four
      // old colours, the first five calendars without a colour get colours 0, 1, 2, 3 and 0.
      int colorIndex = 0;
      for (CalendarItem calendar : (List<CalendarItem>) calendars) {
         if (calendar.getColorCode() == null) {
            calendar.setColorCode(CalendarDatum.oldColors[colorIndex % CalendarDatum.oldColors.length]);
         }

         CalendarDatum calendarDatum;
         try {
            // If resolving the link throws, the catch below deletes the linked entry.
            if (calendar.isLinked()) {
               CalendarItem target = (CalendarItem) calendar.resolveLink(1);
            }

            calendarDatum = (CalendarDatum) calendar.createDatum(account, this.session);
         } catch (Throwable e) {
            this.session.getErrorLogger().logErrorAt(2, e);
            this.session.setState(2);
            if (calendar.isLinked()) {
               calendar.delete();
            }
            continue;
         }

         // The calendar is kept when resources are wanted, when the account is not a resource, or
         // when the calendar has no resource id (0).
         if (includeResources || !account.isResource() || calendarDatum.idresource == 0L) {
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

   /**
    * Full tree including resource calendars, for the account behind the key.
    */
   public Datum getTree(UserKey key) throws Exception {
      UserAccount account = this.session.getSettings().getUserClassByKey(key);
      return this.buildFolderTree(account, true);
   }

   /**
    * Tree for the datum provider, built without resource calendars.
    */
   public Datum populateTree(UserAccount account) throws Exception {
      return this.buildFolderTree(account, false);
   }

   /**
    * Returns the resource's own calendar. The caller's account is looked up but not kept.
    * getOrCreateCalendar throws FreedomSecurityException unless the loaded account is a resource.
    */
   public CalendarDatum getResourceCalendar(UserKey key, long resourceId) throws Exception {
      this.session.getSettings().findUserClassByKey(key);
      UserAccount resource = this.session.getSettings().loadUserClassById(resourceId);
      return this.getOrCreateCalendar(resource);
   }

   /**
    * Looks for the event directly under the folder, so only an event whose parent is the folder
    * itself is found.
    */
   private CalendarTodo findEventVersion(UserAccount account, long eventId) throws Exception {
      CalendarFolderSync folder = this.loadFolder(account);
      return this.fetchEvent(folder, eventId);
   }

   /**
    * Accepts only event type 2; any other type throws with the id in the message.
    */
   private CalendarTodo requireEvent(Item parent, long eventId) throws Exception {
      CalendarTodo event = this.fetchEvent(parent, eventId);
      if (event.getType() != 2) {
         throw new Exception(stringTable[167] + eventId);
      } else {
         return event;
      }
   }

   /**
    * Loads the event as item type 10 and requires its parent to be the given item. Passing a
    * linked calendar without resolving it therefore yields FreedomObjectNotFoundException.
    */
   private CalendarTodo fetchEvent(Item parent, long eventId) throws Exception {
      CalendarTodo event = (CalendarTodo) DatabaseManager.getObject(eventId, 10);
      if (event.getParentId() != parent.getId()) {
         throw new FreedomObjectNotFoundException(eventId);
      }
      return event;
   }

   /**
    * The calendar is resolved with resolveLink(1) before the parent check, because the event's
    * parent is the calendar the link points to.
    */
   public CalendarEventDatum getEvent(UserKey key, long calendarId, long eventId) throws Exception {
      UserAccount account = this.session.getSettings().getUserClassByKey(key);
      CalendarFolderSync folder = this.loadFolder(account);
      CalendarItem calendarEntry = this.findCalendar(folder, calendarId);
      CalendarEventDatum datum = (CalendarEventDatum) this.fetchEvent((CalendarItem) calendarEntry.resolveLink(1), eventId).createDatum(account, this.session);
      return datum;
   }

   /**
    * Unlike getEvent, no calendar id is needed: loadEvent checks read access, with rights 1, on
    * the event's own parent.
    */
   public CalendarEventDatum getEventDirect(UserKey key, long eventId) throws Exception {
      UserAccount account = this.session.getSettings().getUserClassByKey(key);
      CalendarTodo event = this.loadEvent(key, eventId, 1);
      return (CalendarEventDatum) event.createDatum(account, this.session);
   }

   /**
    * Maps each calendar id to the id of the calendar it links to, keeping positions. For ids {5,
    * 9} where 9 links to 40 and 5 is not linked, the result is {5, 40}. An empty input returns an
    * empty array without a query.
    */
   public long[] getResolvedIds(long[] ids) throws Exception {
      boolean flagged = MailService.flag != 0;
      long[] resolved = new long[ids.length];
      if (ids.length == 0) {
         return resolved;
      }

      // The query text is stringTable[7] followed by one stringTable[9] per id, with
      // stringTable[8] between them; the ids are bound from position 1 in the same order.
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

      ListQuery binding = new TextStatement(sql.toString()).query();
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
      Iterator iterator = binding.openCursor();
      while (iterator.hasNext()) {
         CalendarItem item = (CalendarItem) iterator.next();
         CalendarItem target = (CalendarItem) item.resolveLink(1);
         int match = 0;
         // Finds the position of the returned row's id in the input, so rows may come back in any
         // order.
         while (match < ids.length && (item.getId() != ids[match] || flagged)) {
            match++;
            if (flagged) {
               break;
            }
         }

         if (match < resolved.length) {
            resolved[match] = target.getId();
         }

         found++;
         if (flagged) {
            break;
         }
      }

      binding.close3();
      // Every id must produce exactly one row; a missing or unreadable calendar makes the whole
      // call fail with FreedomObjectNotFoundException.
      if (found != ids.length) {
         throw new FreedomObjectNotFoundException();
      }

      return resolved;
   }

   /**
    * Returns 31 flags for one calendar and month, where index d-1 is true when a non-task event
    * covers day d of that month in the given Calendar's zone. Results are cached per calendar
    * under stringTable[1] plus its id; saves and deletes remove that area, so later calls
    * recompute.
    */
   private boolean[] markBusyDays(UserKey key, long calendarId, Calendar calendar, long from, long to, int month, int year) throws Exception {
      boolean flagged = MailService.flag != 0;
      // The cache entry is keyed by the exact range inside the calendar's area, so different
      // months are cached side by side.
      String cacheKey = stringTable[83] + from + '_' + to;
      boolean[] busy = (boolean[]) this.session.getCachedValue(stringTable[1] + calendarId, cacheKey);
      if (busy != null) {
         return busy;
      } else {
         // Events are read through getEventsJSP, so recurring occurrences count too and private
         // events of others follow the showOtherPrivate preference.
         CalendarEventDatumJSP[] events = this.getEventsJSP(key, new long[]{calendarId}, from, to);
         busy = new boolean[31];

         int index = 0;
         while (index < events.length) {
            // Tasks (etype 2) never mark a day busy.
            if (events[index].etype != 2 || flagged) {
               if (AbstractLogger.getInstance().isLoggable(2)) {
                  AbstractLogger.getInstance().logMessageAt(2, stringTable[82] + new Date(events[index].start_date) + stringTable[81] + new Date(events[index].end_date));
               }

               // The shared Calendar is reset to the event start, so its earlier position from
               // getBusyDays does not matter.
               calendar.setTimeInMillis(events[index].start_date);

               // Walks one day at a time from start until past the end. An event from 30 January
               // to 2 February, looked at for February, sets indices 0 and 1 only, since January
               // days fail the month test.
               do {
                  if (calendar.getTimeInMillis() > events[index].end_date) {
                     break;
                  }

                  int day = calendar.get(Calendar.DAY_OF_MONTH);
                  int dayMonth = calendar.get(Calendar.MONTH);
                  int dayYear = calendar.get(Calendar.YEAR);
                  if (dayMonth == month && dayYear == year) {
                     busy[day - 1] = true;
                  }

                  // The walk stops once it has passed the requested month, so a long event does
                  // not run day by day to its end.
                  if (dayYear > year || dayYear == year && dayMonth > month && !flagged) {
                     break;
                  }

                  calendar.add(Calendar.DAY_OF_MONTH, 1);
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

   /**
    * month uses Calendar's zero-based numbering, so 0 is January. The result ORs the per-calendar
    * flags, so a day is busy if any calendar has something on it.
    */
   public boolean[] getBusyDays(UserKey key, long[] calendarIds, int month, int year) throws Exception {
      boolean flagged = MailService.flag != 0;
      this.session.setState(1);
      // Ids are resolved first, so a linked calendar is cached and read under the id of the
      // calendar it points to.
      long[] resolvedIds = this.getResolvedIds(calendarIds);
      TimeZone timeZone = getTimeZone(key);
      GregorianCalendar calendar = new GregorianCalendar(timeZone);
      // The range runs from midnight on the first of the month in the user's zone to midnight on
      // the first of the next month.
      calendar.set(Calendar.MONTH, month);
      calendar.set(Calendar.YEAR, year);
      calendar.set(Calendar.DAY_OF_MONTH, 1);
      DateUtil.truncateToDay(calendar);
      long from = calendar.getTimeInMillis();
      calendar.add(Calendar.MONTH, 1);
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

   /**
    * Returns events and task occurrences overlapping [from, to), sorted by start, with each
    * calendarId mapped back to the id the caller passed. Two queries run: one for single items in
    * a widened window, and one for recurring series that are expanded day by day through
    * createOccurrence. Items from the first query come first, so ties in start time keep that
    * order after the stable sort.
    */
   public CalendarEventDatumJSP[] getEventsJSP(UserKey key, long[] calendarIds, long from, long to) throws Exception {
      boolean flagged = MailService.flag != 0;
      UserAccount account = this.session.getSettings().getUserClassByKey(key);
      // An empty id list returns at once, before getResolvedIds would run a query.
      if (calendarIds.length == 0) {
         return new CalendarEventDatumJSP[0];
      }

      boolean showOtherPrivate = this.showOtherPrivate(key);
      long[] resolvedIds = this.getResolvedIds(calendarIds);
      // One id parameter per calendar comes first, followed by four timestamps.
      ListQuery eventQuery = new EventUidListKey(calendarIds).query();
      int param = 1;
      while (param <= calendarIds.length) {
         eventQuery.setLong(param, resolvedIds[param - 1]);
         param++;
         if (flagged) {
            break;
         }
      }

      // The window is widened by the user's zone offset at from, and negative offsets count as 0.
      // In a zone two hours ahead, the query covers from minus 7,200,000 ms to to plus 7,200,000
      // ms, and the tests below trim the extra rows.
      int offset = getTimeZone(key).getOffset(from);
      if (offset < 0) {
         offset = 0;
      }

      eventQuery.setTimestamp(param++, from - offset);
      eventQuery.setTimestamp(param++, to + offset);
      eventQuery.setTimestamp(param++, from - offset);
      eventQuery.setTimestamp(param, from - offset);
      List result = new ArrayList<>();
      List events = this.filterDuplicateTasks(account, eventQuery.list());
      // Boolean.valueOf turns null or any value other than "true" (any case) into false, so
      // completed tasks are shown unless the preference says otherwise.
      boolean hideCompletedTasks = Boolean.valueOf((String) this.session.invokeService(stringTable[86], stringTable[85], key, stringTable[106], stringTable[160]));
      TimeZone timeZone = getTimeZone(key);
      this.startOfDay(timeZone, from);
      Iterator iterator = events.iterator();
      while (iterator.hasNext()) {
         try {
            CalendarTodo event = (CalendarTodo) iterator.next();
            boolean own = event.getOwnerId() == account.getUserId();
            // Private events owned by someone else are dropped unless the showOtherPrivate
            // preference is set.
            if (!showOtherPrivate && event.isPrivate() && !own && !flagged) {
               continue;
            }

            CalendarEventDatumJSP jsp = (CalendarEventDatumJSP) event.toJsp(account, this.session);
            // Kept when the start lies inside the window, or when it starts before and ends after
            // from. An event from 08:00 to 11:00 overlaps a window opening at 10:00.
            if (jsp.start_date >= from && jsp.start_date < to || jsp.start_date < from && jsp.end_date > from || flagged) {
               boolean skip = hideCompletedTasks && jsp.etype == 2 && jsp.isCompleted();
               if (!skip) {
                  if (jsp.has_due_date && (jsp.end_date < from || jsp.end_date > to)) {
                     skip = true;
                  }

                  // Tasks without a due date never appear in this view.
                  if (jsp.etype == 2 && !jsp.has_due_date) {
                     skip = true;
                  }

                  // etype 1 items must actually overlap the window, since the query window was
                  // widened.
                  if (jsp.etype == 1 && (jsp.start_date >= to || jsp.end_date < from)) {
                     skip = true;
                  }
               }

               if (!skip) {
                  // indexOf returns 0 for an unknown id, so such an event would be labelled with
                  // the first requested calendar.
                  jsp.calendarId = calendarIds[this.indexOf(resolvedIds, jsp.calendarId)];
                  result.add(jsp);
               }
            }
         } catch (Exception e) {
            this.session.getErrorLogger().logErrorAt(0, e);
            if (flagged) {
               break;
            }
         }
      }

      // One id parameter per calendar, followed by three timestamps.
      ListQuery recurringQuery = new UidListKey(calendarIds).query();
      int index = 1;
      int position = 0;
      while (position < calendarIds.length) {
         recurringQuery.setLong(index++, resolvedIds[position]);
         position++;
         if (flagged) {
            break;
         }
      }

      recurringQuery.setTimestamp(index++, 63072000000L);
      recurringQuery.setTimestamp(index++, from);
      recurringQuery.setTimestamp(index++, to);
      List recurring = this.filterDuplicateTasks(account, recurringQuery.list());
      new SimpleDateFormat(stringTable[80]);
      // Each series is tested on every day from the start of from's day until to. A one-week
      // window means seven createOccurrence calls per series.
      for (CalendarTodo event : (List<CalendarTodo>) recurring) {
         if (!showOtherPrivate && event.isPrivate() && event.getOwnerId() != account.getUserId() && !flagged) {
            continue;
         }

         Calendar day = this.startOfDay(timeZone, from);
         long start = event.getStartDate(account);
         long end = event.getEndDate(account);
         Calendar startDay = this.startOfDay(timeZone, start);
         Calendar endDay = this.startOfDay(timeZone, end);
         // Only hour and minute of these two are used, as the time of day of each occurrence.
         Calendar startTime = new GregorianCalendar(timeZone);
         startTime.setTimeInMillis(start);
         Calendar endTime = new GregorianCalendar(timeZone);
         endTime.setTimeInMillis(end);
         if (this.logger.isLoggable(2)) {
            this.logger.logMessageAt(2, stringTable[153] + day.getTime() + stringTable[155] + startDay.getTime() + stringTable[152] + endDay.getTime() + stringTable[154] + startTime.getTime() + stringTable[151] + endTime.getTime());
         }

         do {
            // nextDay is cloned before createOccurrence changes day's hour and minute, so each
            // following day still starts at midnight.
            Calendar nextDay = (Calendar) day.clone();
            nextDay.add(Calendar.DAY_OF_MONTH, 1);
            CalendarEventDatumJSP occurrence = this.createOccurrence(account, event, day, nextDay, startDay, endDay, startTime, endTime);
            // An occurrence is kept only if it overlaps the requested window, not merely the day
            // tested.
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

   /**
    * Midnight of time's day in zone. The millisecond field is not reset, so the result keeps
    * time's millisecond part.
    */
   private Calendar startOfDay(TimeZone zone, long time) {
      Calendar calendar = new GregorianCalendar(zone);
      calendar.setTimeInMillis(time);
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      return calendar;
   }

   /**
    * The user's preference comes first, then the server property, then the JVM default. When the
    * preference was missing, the chosen zone id is stored back, so later calls read it directly.
    * TimeZone.getTimeZone gives GMT for an unknown id, and an existing preference is never
    * rewritten.
    */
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

   /**
    * Returns the occurrence of the stored series on dayTime's day, or null when there is none;
    * datum supplies only the id. addReminders uses this to describe the occurrence a recurring
    * reminder is about.
    */
   public CalendarEventDatum getRecurrenceInDay(UserKey key, CalendarEventDatum datum, long dayTime) throws Exception {
      UserAccount account = this.sessionManager.getUserClassByKey(key);
      TimeZone timeZone = getTimeZone(key);
      Calendar day = this.startOfDay(timeZone, dayTime);
      // Rights 1 are checked on the event's parent calendar for the key's account.
      CalendarTodo event = this.loadEvent(key, datum.getId(), 1);
      long start = event.getStartDate(account);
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
      nextDay.add(Calendar.DAY_OF_MONTH, 1);
      return this.createOccurrence(account, event, day, nextDay, startDay, endDay, startTime, endTime);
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
    long l = calendartodo.getRecurrenceEnd(useraccount);
    // 2678400000 ms is 31 days, so values at or below it never rule a day out on this first test.
    // A day is also dropped when the start is at or after calendar1.
    if ((l > 2678400000L && l < calendar.getTimeInMillis()) || calendartodo.getStartDate(useraccount) >= calendar1.getTimeInMillis()) {
      return null;
    }
    // Exception dates are matched as text, so they must be written with the same pattern,
    // stringTable[80], that preSaveOperations uses.
    String s = simpledateformat.format(calendar.getTime());
    if (calendartodo.getExceptions().contains(s)) {
      return null;
    }
    // The week selection is passed to the DateUtil checks of types 5 to 9.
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
      // getDaysOfWeek is indexed the way DateUtil.indexOfWeekDay numbers weekdays.
      int i1 = DateUtil.indexOfWeekDay(calendar.get(Calendar.DAY_OF_WEEK));
      if (!calendartodo.getDaysOfWeek()[i1]) {
        return null;
      }
      if ((DateUtil.weeksBetween(calendar, calendar2) % calendartodo.getRecurrenceInterval() != 0) || (flag != 0)) {
        return null;
      }
      break;
    case 3: 
      int j1 = calendar2.get(Calendar.DAY_OF_MONTH);
      int j = calendar.get(Calendar.DAY_OF_MONTH);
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
      int k1 = calendar2.get(Calendar.DAY_OF_MONTH);
      int k = calendar.get(Calendar.DAY_OF_MONTH);
      int l1 = calendar2.get(Calendar.MONTH);
      int l2 = calendar.get(Calendar.MONTH);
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
      int i2 = DateUtil.indexOfWeekDay(calendar.get(Calendar.DAY_OF_WEEK));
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
      int j2 = DateUtil.indexOfWeekDay(calendar.get(Calendar.DAY_OF_WEEK));
      if (!calendartodo.getDaysOfWeek()[j2]) {
        return null;
      }
      // Type 6 is yearly: weekday, month and week of month must all match, and the interval is not
      // used.
      int k2 = DateUtil.indexOfMonth(calendar.get(Calendar.MONTH));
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
    calendar.set(Calendar.HOUR_OF_DAY, calendar4.get(Calendar.HOUR_OF_DAY));
    calendar.set(Calendar.MINUTE, calendar4.get(Calendar.MINUTE));
    calendareventdatumjsp.start_date = calendar.getTimeInMillis();
    calendar.set(Calendar.HOUR_OF_DAY, calendar5.get(Calendar.HOUR_OF_DAY));
    calendar.set(Calendar.MINUTE, calendar5.get(Calendar.MINUTE));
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
  
  /**
   * Resolves the calendar through resolveLink(1) and requires the event to sit in the resolved
   * calendar.
   */
  public CalendarEventDatumJSP getEventJSP(UserKey userkey, long calendarId, long eventId)
    throws Exception
  {
    UserAccount useraccount = session.getSettings().getAccount(userkey);
    CalendarItem calendaritem = findCalendar(loadFolder(useraccount), calendarId);
    CalendarTodo calendartodo = fetchEvent((CalendarItem)calendaritem.resolveLink(1), eventId);
    CalendarEventDatumJSP calendareventdatumjsp = (CalendarEventDatumJSP)calendartodo.toJsp(useraccount, session);
    // The id is returned as requested, so 0 stays 0 even though the default calendar was read.
    calendareventdatumjsp.calendarId = calendarId;
    return calendareventdatumjsp;
  }
  
  /**
   * Passes true, so a non-linked calendar with a resource id goes to ResourceService.
   */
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
    // State 2 is set before any removal, as in the other methods that write.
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
    // The calendar is detached from its parent before its events are visited.
    calendaritem.loadParent().removeChild(calendaritem);
    if (calendaritem.isLinked()) {
      return;
    }
    useraccount.getUserKey();
    // Only CalendarTodo children are handled; each one has its attachments saved with the acting
    // account.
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
  
  /**
   * Removes every event and task of the calendar without mail. Rights 4 are needed on the resolved
   * calendar, so emptying through a link empties the target.
   */
  public void emptyCalendar(UserKey userkey, long calendarId)
    throws Exception
  {
    int flag = MailService.flag;
    // Every event is processed as the calendar's owner, not as the caller.
    CalendarItem calendaritem = getCalendarPSE(userkey, calendarId, 4);
    UserAccount useraccount = calendaritem.getOwner();
    Iterator iterator = calendaritem.iterateChildren();
    do
    {
      if (!iterator.hasNext()) {
        break;
      }
      Object obj = iterator.next();
      if ((obj instanceof CalendarTodo)) {
        // processEventReply with sendMail false deletes the event and logs the change without
        // mail.
        processEventReply(useraccount, ((CalendarTodo)obj).getId(), false);
      }
      if (flag != 0) {
        break;
      }
    } while (flag == 0);
  }
  
  /**
   * i is the rights level passed to resolveLink; the datum describes the target calendar, built
   * for the caller.
   */
  public CalendarDatum getCalendar(UserKey userkey, long calendarId, int i)
    throws Exception
  {
    UserAccount useraccount = session.getSettings().getAccount(userkey);
    CalendarFolderSync calendarfoldersync = loadFolder(useraccount);
    CalendarItem calendaritem = findCalendar(calendarfoldersync, calendarId);
    calendaritem = (CalendarItem)calendaritem.resolveLink(i);
    return (CalendarDatum)calendaritem.createDatum(useraccount, session);
  }
  
  /**
   * Returns the entry found in the folder as it is, so a linked calendar is described as the link
   * itself.
   */
  public CalendarDatum getCalendarNoResolve(UserKey userkey, long calendarId)
    throws Exception
  {
    UserAccount useraccount = session.getSettings().getAccount(userkey);
    CalendarFolderSync calendarfoldersync = loadFolder(useraccount);
    CalendarItem calendaritem = findCalendar(calendarfoldersync, calendarId);
    return (CalendarDatum)calendaritem.createDatum(useraccount, session);
  }
  
  /**
   * Same lookup as getCalendar, but returns the resolved CalendarItem instead of a datum, so
   * callers can add children to it.
   */
  public CalendarItem getCalendarPSE(UserKey userkey, long calendarId, int i)
    throws Exception
  {
    UserAccount useraccount = session.getSettings().getAccount(userkey);
    CalendarFolderSync calendarfoldersync = loadFolder(useraccount);
    CalendarItem calendaritem = findCalendar(calendarfoldersync, calendarId);
    calendaritem = (CalendarItem)calendaritem.resolveLink(i);
    return calendaritem;
  }
  
  /**
   * Id 0 stands for the user's default calendar for new events. If that lookup fails, a
   * UserCallback is scheduled for the account and FreedomObjectNotFoundException is thrown with id
   * 0. Errors from scheduling are only logged.
   */
  private CalendarItem findCalendar(CalendarFolderSync calendarfoldersync, long calendarId)
    throws Exception
  {
    long requested = calendarId;
    try
    {
      if (calendarId == 0L) {
        calendarId = getDefaultCalendarIdsForNewEvents(calendarfoldersync.getAccount().getUserKey());
      }
    }
    catch (Exception exception)
    {
      Log.logErrorAtLevel(2, exception);
      try
      {
        long accountId = calendarfoldersync.getAccount().getAccountId();
        session.resumeTask(2, new UserCallback(this, accountId), false);
      }
      catch (Throwable throwable)
      {
        session.getErrorLogger().logErrorAt(2, throwable);
      }
      throw new FreedomObjectNotFoundException(calendarId);
    }
    CalendarItem calendaritem = (CalendarItem)DatabaseManager.getObject(calendarId, 9);
    // The parent check applies only to ids the caller gave. The default id from preferences is
    // accepted even when that calendar lies outside this folder.
    if (requested != 0L && calendaritem.getParentId() != calendarfoldersync.getId()) {
      throw new FreedomObjectNotFoundException(calendarId);
    }
    return calendaritem;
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
    // verifyLink runs before the colour is copied from the resolved calendar.
    calendaritem.verifyLink();
    // A linked calendar takes the colour of the calendar it resolves to.
    if (calendaritem.isLinked()) {
      calendaritem.setColorCode(((CalendarItem)calendaritem.resolveLink(1)).getColorCode());
    }
    session.setState(2);
    calendarfoldersync.addChild(calendaritem);
    // The account's data-store cache is cleared after the calendar is added.
    FreedomDataStore.invalidateCache(useraccount.getAccountId());
    return (CalendarDatum)calendaritem.createDatum(useraccount, session);
  }
  
  /**
   * Each id is looked up in the caller's folder, so ids from other folders fail with
   * FreedomObjectNotFoundException.
   */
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
    // The value is read through the preference service. A stored "42" gives 42; "abc" is logged
    // and gives 0.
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
  
  /**
   * Looks up a calendar of the folder by exact name, type 9.
   */
  private CalendarItem findCalendarByName(UserKey userkey, String name)
    throws Exception
  {
    UserAccount useraccount = session.getSettings().getAccount(userkey);
    CalendarFolderSync calendarfoldersync = loadFolder(useraccount);
    return (CalendarItem)calendarfoldersync.findChildByName(name, 9);
  }
  
  /**
   * Renames and recolours one calendar of the caller's folder after checking the new name is free.
   */
  public void updateCalendar(UserKey userkey, long calendarId, String name, String colorCode)
    throws Exception
  {
    UserAccount useraccount = session.getSettings().getAccount(userkey);
    CalendarFolderSync calendarfoldersync = loadFolder(useraccount);
    Item item = calendarfoldersync.queryNamedChild(name, 9);
    // The duplicate check skips the calendar itself, so keeping its current name is allowed.
    if ((item != null) && (item.getId() != calendarId)) {
      throw new FreedomException(stringTable[118]);
    }
    session.setState(2);
    // An unknown id fails only after state 2 has been set.
    CalendarItem calendaritem = findCalendar(calendarfoldersync, calendarId);
    calendaritem.setName(name);
    calendaritem.setColorCode(colorCode);
    FreedomDataStore.invalidateCache(useraccount.getAccountId());
  }
  
  public CalendarEventDatum saveEvent(UserKey userkey, long calendarId, CalendarEventDatum calendareventdatum)
    throws Exception
  {
    return saveEvent(userkey, calendarId, calendareventdatum, true);
  }
  
  /**
   * With sendMail false, the event is saved without sending notification mail.
   */
  public CalendarEventDatum saveEvent(UserKey userkey, long calendarId, CalendarEventDatum calendareventdatum, boolean sendMail)
    throws Exception
  {
    UserAccount useraccount = session.getSettings().getAccount(userkey);
    session.setState(2);
    CalendarTodo calendartodo = saveEventInternal(useraccount, calendarId, 0L, calendareventdatum, sendMail);
    return (CalendarEventDatum)calendartodo.createDatum(useraccount, session);
  }
  
  /**
   * targetCalendarId names a calendar to move the existing event into; 0 leaves it in place.
   */
  public CalendarEventDatum saveEvent(UserKey userkey, long calendarId, long targetCalendarId, CalendarEventDatum calendareventdatum)
    throws Exception
  {
    UserAccount useraccount = session.getSettings().getAccount(userkey);
    session.setState(2);
    CalendarTodo calendartodo = saveEventInternal(useraccount, calendarId, targetCalendarId, calendareventdatum, true);
    return (CalendarEventDatum)calendartodo.createDatum(useraccount, session);
  }
  
  /**
   * Text for log lines: the name in quotes, a table separator, then the owner's qualified name.
   */
  private String describeCalendar(CalendarItem calendaritem)
    throws Exception
  {
    return "'" + calendaritem.getName() + stringTable[209] + 
      calendaritem.getOwner().getQualifiedName();
  }
  
  /**
   * Common path of every save, in order: find the calendar (0 means the default), resolve where
   * events are stored, check the day span of recurring events, create or update the CalendarTodo
   * and move it if asked, run preSaveOperations, drop cached ranges, send mail when enabled, and
   * log. The returned object is the stored event, or its copy after a move.
   */
  private CalendarTodo saveEventInternal(UserAccount useraccount, long calendarId, long targetCalendarId, CalendarEventDatum calendareventdatum, boolean sendMail)
    throws Exception
  {
    int flag1 = MailService.flag;
    CalendarFolderSync calendarfoldersync = loadFolder(useraccount);
    CalendarItem calendaritem = findCalendar(calendarfoldersync, calendarId);
    // Notification text uses the calendar owner's message catalog, while the notice about a
    // dropped recurrence uses the saving user's.
    String ownerLocale = MessageCatalog.getUserLocaleName(calendaritem.getOwnerId());
    long targetId = 0L;
    // An id of 0 means the datum is a new event.
    boolean isNew = calendareventdatum.getId() == 0L;
    CalendarItem oldCalendar = null;
    // Events are stored in the calendar reached through resolve(2), so saving through a linked
    // calendar writes into the calendar it points to.
    CalendarItem storeCalendar = (CalendarItem)calendaritem.resolveLink(2);
    if (calendareventdatum.getRecurrencyType() != 0)
    {
      TimeZone timezone = getTimeZone(useraccount.getUserKey());
      // A recurring event must start and end on the same day in the user's time zone. With a
      // data-store session the recurrence is dropped and the user is told by system mail; without
      // one the save fails.
      if (!DateUtil.isSameDay(startOfDay(timezone, calendareventdatum.start_date), startOfDay(timezone, calendareventdatum.end_date))) {
        if (FreedomDataStore.hasSession())
        {
          String description = describeEvent(useraccount, calendareventdatum, MessageCatalog.getUserLocaleName(useraccount.getAccountId()));
          calendareventdatum.setRecurrencyType(0);
          MailService.instance.sendSystemMail(useraccount, stringTable[90], stringTable[94] + description);
        }
        else
        {
          throw new FreedomException(stringTable[96]);
        }
      }
    }
    CalendarTodo calendartodo;
    if (calendaritem.isLinked()) {
      // Events saved through a linked calendar are never private.
      calendareventdatum.setPrivate(false);
    }
    if (isNew)
    {
      // A new event belongs to the owner of the storing calendar, with the saving user as second
      // account; it can belong to someone else when saving through a link.
      calendartodo = new CalendarTodo(storeCalendar.getOwner(), useraccount, session, calendareventdatum);
      storeCalendar.addChild(calendartodo);
    }
    else
    {
      // The saving user's own attendee entry keeps its status; everyone else below is reset.
      VAttendee savingAttendee = getVAttendeeForUser(useraccount.getUserKey(), calendareventdatum.getAttendees());
      for (VAttendee vattendee : (Collection<VAttendee>)calendareventdatum.getAttendees().values()) {
        // attendees other than the saving user must confirm the change again
        if (((vattendee.getRole() == VAttendee.ROLE_REQ_PARTICIPANT) || (vattendee.getRole() == VAttendee.ROLE_OPT_PARTICIPANT))
          && ((savingAttendee == null) || (!vattendee.getAddress().equals(savingAttendee.getAddress()))))
        {
          vattendee.setStatus(VAttendee.STATUS_NEEDS_ACTION);
          vattendee.setRsvp(true);
        }
        if (flag1 != 0) {
          break;
        }
      }
      // The existing event must already be in the storing calendar, or
      // FreedomObjectNotFoundException is thrown before any change.
      calendartodo = fetchEvent(storeCalendar, calendareventdatum.getId());
      // Private events can be changed only by their owner.
      if ((calendartodo.isPrivate()) && (calendartodo.getOwnerId() != useraccount.getAccountId())) {
        throw new FreedomSecurityException(stringTable[100], stringTable[91] + useraccount.getQualifiedName() + stringTable[92] + calendartodo
          .getOwner().getQualifiedName() + stringTable[101] + calendaritem.getName());
      }
      // The stored sequence is kept and raised by one when hasNonParticipantRole holds, so 3
      // becomes 4.
      calendareventdatum.sequence = calendartodo.getSequence();
      if (hasNonParticipantRole(useraccount, calendartodo)) {
        calendareventdatum.sequence += 1;
      }
      // The datum's values are written onto the stored event only after the private-owner check.
      calendartodo.loadFromDatum(storeCalendar.getOwner(), useraccount, session, calendareventdatum);
      UpdateBinding updatebinding = notifier.prepare();
      updatebinding.setLong(1, calendartodo.getId());
      updatebinding.executeUpdate2();
      // A nonzero targetCalendarId moves the event into that calendar, resolved the same way. The old owner is
      // told through invokeWithFourArgs. The event is then copied into its new parent and the
      // original discarded, so every later step works on the copy.
      if (targetCalendarId != 0L)
      {
        CalendarItem targetCalendar = findCalendar(loadFolder(useraccount), targetCalendarId);
        targetCalendar = (CalendarItem)targetCalendar.resolveLink(2);
        targetId = targetCalendar.getId();
        // The old parent is kept so the final log line can name where the event came from.
        oldCalendar = (CalendarItem)calendartodo.loadParent();
        long oldCalendarId = oldCalendar.getId();
        calendartodo.loadParent().removeChild(calendartodo);
        targetCalendar.addChild(calendartodo);
        // 2 for event type 2, otherwise 1.
        int j = calendartodo.getEventType() == 2 ? (flag1 == 0) ? 2 : 1 : 1;
        session.invokeWithFourArgs(stringTable[98], stringTable[99], oldCalendar.getOwner().getUserKey(), new Integer(j), new Long(oldCalendarId), new Long(calendartodo.getId()));
        // The moved event gets a new creation time, which the copy takes over.
        calendartodo.setCreatedTime(System.currentTimeMillis());
        CalendarTodo movedCopy = (CalendarTodo)calendartodo.copyTree(calendartodo.loadParent());
        calendartodo.delete();
        calendartodo = movedCopy;
      }
    }
    // Runs on the final object, the copy after a move, so the reminder child is attached to the
    // event that remains.
    preSaveOperations(useraccount, calendartodo, calendareventdatum);
    // Cached entries are dropped for the calendar saved into and, on a move, for the target
    // calendar.
    session.removeCachedValue(stringTable[1] + storeCalendar.getId());
    session.putCachedValue(LOG_KEY, Long.toString(useraccount.getAccountId()));
    if (targetCalendarId != 0L) {
      session.removeCachedValue(stringTable[1] + targetId);
    }
    // Mail goes out only when VirusScanService.enabled and the sendMail argument are both true.
    if ((VirusScanService.enabled) && (sendMail))
    {
      Object[] args = { calendartodo.getName() };
      String messageKey;
      if (calendartodo.getEventType() == 2) {
        // New task uses stringTable[95] and changed task stringTable[97]; new event uses
        // stringTable[89] and changed event stringTable[102].
        messageKey = !isNew ? stringTable[97] : flag1 == 0 ? stringTable[95] : stringTable[97];
      } else {
        messageKey = !isNew ? stringTable[102] : flag1 == 0 ? stringTable[89] : stringTable[102];
      }
      String notification = MessageCatalog.formatMessage(ownerLocale, messageKey, args);
      // A user with a non-participant role sends the iCal mail; others send only a reply, and only
      // for type 2 events.
      if (hasNonParticipantRole(useraccount, calendartodo))
      {
        // The iCal mail uses method stringTable[42], the same method processIncomingICal treats as
        // a request.
        sendICalMail(calendartodo, notification, useraccount, ownerLocale, stringTable[42]);
      }
      else if (calendartodo.getEventType() == 2)
      {
        sendReplyIfAccepted(useraccount, calendartodo);
      }
      if (calendartodo.isNotifyLinkers()) {
        // Linking users get a plain mail with the same key and name, formatted in each recipient's
        // language.
        sendAttendeeMail(useraccount, calendartodo, messageKey, args, false);
      }
    }
    // New items are logged with separate texts for tasks and events, and the method returns
    // without the move suffix.
    if (isNew)
    {
      if (calendartodo.getEventType() == 2)
      {
        Log.logLevel(33, stringTable[88] + calendartodo.getName() + stringTable[5] + describeCalendar((CalendarItem)calendartodo.loadParent()));
        return calendartodo;
      }
      Log.logLevel(33, stringTable[87] + calendartodo.getName() + stringTable[5] + describeCalendar((CalendarItem)calendartodo.loadParent()));
      return calendartodo;
    }
    String logMessage;
    if (calendartodo.getEventType() == 2) {
      logMessage = stringTable[104] + calendartodo.getName() + stringTable[5] + describeCalendar((CalendarItem)calendartodo.loadParent());
    } else {
      logMessage = stringTable[93] + calendartodo.getName() + stringTable[5] + describeCalendar((CalendarItem)calendartodo.loadParent());
    }
    if (oldCalendar != null) {
      // A moved event's log line also names the calendar it came from.
      logMessage = logMessage + stringTable[103] + describeCalendar(oldCalendar) + ")";
    }
    Log.logLevel(33, logMessage);
    return calendartodo;
  }
  
  /**
   * Sets the end date from an occurrence count and adds a reminder child for the next future
   * reminder time. Both start from getFirstOccurrence. An existing reminder child is not removed
   * here.
   */
  public void preSaveOperations(UserAccount useraccount, CalendarTodo calendartodo, CalendarEventDatum eventDatum)
    throws Exception
  {
    // The delay comes from the organizer's configuration, not the saving user's.
    int i = getConfiguredDelay(calendartodo.getOwner());
    // The configured value is also passed on as firstSelectedDay, the week start used by
    // getNextOccurrence for type 2.
    Calendar calendar = getFirstOccurrence(useraccount, calendartodo, i);
    if (logger.isLoggable(2)) {
      logger.logMessageAt(2, stringTable[115] + calendar.getTime());
    }
    // A positive occurrence count replaces any stored end date with one computed from the count.
    if (eventDatum.getRecurrencyNumOccurrences() > 0)
    {
      calendartodo.clearRecurrenceEnd();
      // A clone is passed, so the count walk does not move the Calendar that the reminder search
      // below starts from.
      long l = calculateRecurrencyEndDateFromNumberOfOccurrencies(useraccount, calendartodo, (Calendar) calendar.clone(), i);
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
    // With notifyLinkers false and an owner acting with flag true, the result is just the owner.
    // addReminders calls it that way and gets the linking users followed by the owner.
    int flag1 = MailService.flag;
    Iterator iterator;
    if (calendartodo.isNotifyLinkers())
    {
      // Users who link to the event's calendar, found with type 9 and level 1.
      iterator = ShareService.instance.getLinkingUsers((CalendarItem)calendartodo.loadParent(), 9, 1);
      if (flag1 != 0) {
        iterator = EmptyIterator.create();
      }
    }
    else
    {
      iterator = EmptyIterator.create();
    }
    if (!calendartodo.getOwner().equals(useraccount))
    {
      // The organizer is appended after the linking users.
      iterator = new ChainedIterator(iterator, new SingleValueIterator(calendartodo.getOwner()));
      if (flag) {
        return iterator;
      }
      // Drops the acting user, so a linking user who saves is not mailed about their own change.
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

    /**
     * Each recipient gets the subject formatted in that recipient's language and a body rendered
     * from the event as that recipient sees it.
     */
    private void sendAttendeeMail(UserAccount account, CalendarTodo event, String msgKey, 
        Object[] msgParams, boolean includePart) throws Exception {
        int b_dbg__ = MailService.flag;
        // Both callers pass false, so the acting user never appears among the recipients.
        Iterator iter = getRecipients(account, event, includePart);
        UserAccount recipient;
        while (iter.hasNext()) {
            recipient = (UserAccount)iter.next();
            MailDatum mailobj = new MailDatum();
            mailobj.from = account.getQualifiedName();
            mailobj.to = recipient.getQualifiedName();
            String lang = MessageCatalog.getUserLocaleName(recipient.getUserId());
            mailobj.object = MessageCatalog.formatMessage(lang, msgKey, msgParams);
            //reuse describeEvent
            CalendarEventDatumJSP eventobj = (CalendarEventDatumJSP)event.toJsp(recipient, session);
            mailobj.message = describeEvent(recipient, eventobj, lang);
            // Each mail is sent from the acting user's key with mode 0.
            MailService.instance.sendNewMail(account.getUserKey(), 
                    mailobj, 0, TEXTS[18]);
            if (b_dbg__ != 0) break;
        }
    }

    /**
     * True only when the account is among the attendees and its attendee entry has role 4. A
     * non-attendee gives false.
     */
    private boolean hasNonParticipantRole(UserAccount account, CalendarTodo eventobj)
    throws Exception {
        Map attendees = eventobj.getAttendees();
        String userAttend = getAttendeeAddressForUser(account, attendees);
        if (userAttend != null) {
            VAttendee attend = (VAttendee)attendees.get(userAttend);
            if (attend.getRole() == VAttendee.ROLE_ORGANIZER)
               return true;
        }
        return false;
    }

    /**
     * True when any address getAttendeeAddressForUser can link to the account is a key of the
     * attendee map.
     */
    private boolean isUserAttendee(UserAccount account, CalendarTodo eventobj)
    throws Exception {
        Map attendees = eventobj.getAttendees();
        if (getAttendeeAddressForUser(account, attendees) != null)
            return true;
        return false;
    }

    /**
     * @param eventobj event to attach as vCalendar
     * @param msgKey subject of the mail
     * @param account account the mail is built for
     */
    private ICalMailDatum buildICalMail(CalendarTodo eventobj,
       String msgKey, UserAccount account, String method) throws Exception {
        ICalMailDatum mailobj = new ICalMailDatum(method);
        mailobj.object = msgKey;
        mailobj.message = "";
        //fill the vCalendar object we attach to the mail
        CalendarEventDatum eventDatum =
            (CalendarEventDatum)eventobj.createDatum(account, session);
        CalendarDatum calDatum;
        // An event or task without a folder gets a fresh calendar datum instead of a lookup.
        if (eventobj.getParentId() == 0)      //calendar or task without folder
            calDatum = new CalendarDatum(TEXTS[108]);
        else
            calDatum = getCalendarForEvent(account.getUserKey(), eventobj.getId());
        // A missing calendar means the account cannot reach the event's calendar, so no mail is
        // built.
        if (calDatum == null)
            throw new FreedomSecurityException(TEXTS[100],
                    TEXTS[91] + account.getQualifiedName() +
                    TEXTS[109]);
        // The folder → calendar → event parent chain is set before the attachment is built from
        // eventDatum.
        calDatum.setWouldBeParent(new CalendarFolderDatum("c"));
        eventDatum.setWouldBeParent(calDatum);
        VCalendarAttachment vcal = new VCalendarAttachment(eventDatum);
        // The method is set on both the mail and the attachment, so both carry the same value.
        vcal.method = method;
        mailobj.setAttachments(new Attachment[] { vcal });
        return mailobj;
    }

    /**
     * Attendees are split into two address lists by joinAddresses. The first list gets the iCal
     * mail with the attachment, sent directly; the second gets a plain description mail. Nothing
     * is sent for an empty attendee list or an empty joined list.
     */
    private void sendICalMail(CalendarTodo eventobj,
            String msgKey, UserAccount account, String msgParam, String method)
            throws Exception {
        UserAccount ownerAccount = eventobj.getOwner();
        // The organizer is left out, so the organizer does not get their own invitation.
        Collection attendees = getAttendeeList(eventobj, false);
        if (attendees.size() > 0) {
            String emailTo = joinAddresses(attendees, true, false);
            if (emailTo.length() > 0) {
                ICalMailDatum mailobj =
                    buildICalMail(eventobj, msgKey, account, method);
                mailobj.to = emailTo;
                // The sender address is the account's attendee address and is null when the
                // account is not listed.
                String attendAccount = getAttendeeAddressForUser(account,
                    eventobj.getAttendees());
                MailService.instance.sendNewMailDirect(account.getUserKey(),
                    mailobj, attendAccount, -1, TEXTS[18]);
            }
            //reuse describeEvent
            CalendarEventDatumJSP eventobj2 = (CalendarEventDatumJSP)eventobj.toJsp(account, session);
            String emailTo2 = joinAddresses(attendees, false, true);
            if (emailTo2.length() > 0) {
                MailDatum mailobj = new MailDatum();
                mailobj.to = emailTo2;
                mailobj.object = msgKey;
                // msgParam is passed where describeEvent takes a language; processEventReply
                // passes the owner's language here.
                mailobj.message = describeEvent(ownerAccount, eventobj2, msgParam);
                MailService.instance.sendNewMail(account.getUserKey(), mailobj,
                    -1, TEXTS[18]);
            }
        }
    }

    /**
     * Calculates the end date of recurring event based on the given
     * occurrence and the nr of occurrencies.
     * @return long The calculated recurrency end date
     */
    public long calculateRecurrencyEndDateFromNumberOfOccurrencies(
        UserAccount account, 
        CalendarTodo eventobj, 
        Calendar occurrenceCal, 
        int firstSelectedDay) throws Exception {
        // Returns the time of the last occurrence implied by the count, taken from the first
        // occurrence passed in.
        int bdbg__ = MailService.flag;
        // if the recurrence type is not repeating,
        // set the recurrency end date to zero
        if (eventobj.getRecurrenceType() == 0) {
            return 0;
        }
        // get the number of occurrences
        int numberOfOccurrencies = eventobj.getRecurrenceNumOccurrences();
        // A count of 0 means the recurrence is not limited by count, so no end date is derived and
        // 0 is returned, as for non-repeating events.
        if (numberOfOccurrencies == 0) return 0;
        //format used to match exception dates
        SimpleDateFormat sdf = new SimpleDateFormat(TEXTS[80]);
        //We will loop here, setting occurrenceCal to the last occurrence
        //providing the number of occurrencies
        for (int i = 1; i < numberOfOccurrencies; i += 1) {
            // occurrenceCal is the first occurrence, so count - 1 advances reach the last one. For
            // example, a count of 3 gives two advances and lands on the third occurrence. The
            // caller's Calendar is moved as well.
            occurrenceCal = getNextOccurrence(account, occurrenceCal, 
                eventobj, sdf, firstSelectedDay);
            // null means the recurrence end came before the counted occurrences, and the result is
            // then 0.
            if (occurrenceCal == null) return 0;
            if (logger.isLoggable(2)) logger.logMessageAt(2,
                TEXTS[79] + occurrenceCal.getTime());
            if (bdbg__ != 0) break;
        }
        //return the last occurrence
        return occurrenceCal.getTime().getTime();
    }

    // read config value as string and parse it, or return 0
    private int getConfiguredDelay(UserAccount account)
    throws Exception {
        // A missing or unparseable setting gives 0. Catching Throwable also turns errors into 0.
        String rdelay = (String) session.invokeWithThreeArgs(
            TEXTS[86], TEXTS[85],
            account.getUserKey(), TEXTS[106], TEXTS[107]);
        if (rdelay == null)
            return 0;
        try {
            return Integer.parseInt(rdelay);
        } catch (Throwable dummy) {
            return 0;
        }
    }

    /**
     * Returns the reminder time of the first occurrence whose reminder (occurrence minus reminder
     * delta) is still in the future. For example, a 15-minute delta with an occurrence at 10:00
     * and the time now 9:50 gives 9:45, which is past, so the next occurrence is tried. It returns
     * 0 when there is no positive delta, when a non-repeating event's reminder has passed, or when
     * the recurrence is exhausted. occurrenceCal is moved in place.
     */
    private long getRecurrenceEndMillis(
            UserAccount account, CalendarTodo eventobj, 
            Calendar occurrenceCal, SimpleDateFormat sdf, int firstSelectedDay) throws Exception {
        // The loop keeps advancing while each reminder time (occurrence minus delta) is not after
        // now.
        int bdbg__ = MailService.flag;
        if (logger.isLoggable(2))
            logger.logMessageAt(2, TEXTS[172] + eventobj.toString());
        //Note that it does account for exceptions.
        long lDate = 0;
        long reminduration = eventobj.getReminderDelta();
        if (reminduration > 0) {
            long curMillis = System.currentTimeMillis();
            while (true) {
                lDate = occurrenceCal.getTimeInMillis();
                lDate -= reminduration;  //reminder time before the occurrence
                if (lDate > curMillis) {
                    break;
                }
                //cancel request if event was declared non-recurring
                if (eventobj.getRecurrenceType() == 0) {
                    lDate = 0;
                    break;
                }
                occurrenceCal = getNextOccurrence(account, occurrenceCal, 
                    eventobj, sdf, firstSelectedDay);
                if (occurrenceCal == null) {
                    lDate = 0;
                    break;
                }
                if (bdbg__ != 0) break;
            }
        }
        if (logger.isLoggable(2))
            logger.logMessageAt(2, TEXTS[170] +
                eventobj.toString() + TEXTS[171] + new Date(lDate));
        return lDate;
    }


    /**
     * Finds the first occurrence from the start date of the event.
     */
    private Calendar getFirstOccurrence(UserAccount account, CalendarTodo eventobj, int firstSelectedDay) throws Exception {
        // Returns the first date on or after the event start that fits the recurrence, as a
        // Calendar in the owner's zone; preSaveOperations moves it further.
        int bdbg__ = MailService.flag;
        // get interval
        int interval = eventobj.getRecurrenceInterval();
        // get week selection
        int weekSelection = eventobj.getRecurrenceWeekSelect();

        //get first occurrence
        TimeZone tz = getTimeZone(eventobj.getOwner().getUserKey());
        // Weekday and month fields are computed in the owner's time zone, not the acting
        // account's.
        Calendar occ = new GregorianCalendar(tz);
        occ.setTimeInMillis(eventobj.getStartDate(eventobj.getOwner()));

        // Types 0, 1, 3 and 4 start on the event's own start date unchanged.
        switch (eventobj.getRecurrenceType()) {
        case 0:
            break;
        case 1:
            break;
        // Chooses the first selected weekday index at or after the start's index; failing that,
        // the lowest selected index. Both are set with DAY_OF_WEEK, which stays in the start's
        // calendar week. With the start on index 3 and indices 1 and 5 selected, index 5 is
        // chosen.
        case 2:
        { boolean[] daysOfWeek = eventobj.getDaysOfWeek();
          boolean flForceAdvance = false;
          int nextDayOfWeek = -1;
          int currentDayOfWeek = 
            DateUtil.indexOfWeekDay(occ.get(Calendar.DAY_OF_WEEK));
          for (int i = 0; i < daysOfWeek.length; i++) {
            if (daysOfWeek[i]) {
              if (nextDayOfWeek == -1)
                nextDayOfWeek = i;
              if (i >= currentDayOfWeek) {
                occ.set(Calendar.DAY_OF_WEEK, DateUtil.weekDayAt(i));
                flForceAdvance = true;
                if (bdbg__ == 0) break;
              }
            }
          }
          if (!flForceAdvance) {
            occ.set(Calendar.DAY_OF_WEEK, DateUtil.weekDayAt(nextDayOfWeek));
          }
        }
            break;
        case 3:
            break;
        case 4:
            break;
        case 5:
        {
            // This uses the event's firstSelectedDayIndex(), not the firstSelectedDay argument. It
            // moves forward day by day until the date is that weekday in the week-of-month given
            // by weekSelection.
            int dayOfWeek = DateUtil.weekDayAt(eventobj.firstSelectedDayIndex());
            // set to specified day
            while (occ.get(Calendar.DAY_OF_WEEK) != dayOfWeek ||
                    !DateUtil.isNthWeekdayOfMonth(occ, weekSelection)) {
                occ.add(Calendar.DAY_OF_MONTH, 1);
                if (bdbg__ != 0) break;
            }
            break;
        }
        case 6:
        {
            // get day of week
            int dayOfWeek = DateUtil.weekDayAt(eventobj.firstSelectedDayIndex());
            // get week selection
            int weekSel = eventobj.getRecurrenceWeekSelect();
            // The date must also fall in the selected month, so the scan can run for up to a year
            // of days.
            do {
                int month = occ.get(Calendar.MONTH);
                if (occ.get(Calendar.DAY_OF_WEEK) == dayOfWeek &&
                        DateUtil.indexOfMonth(month) == eventobj.getRecurrenceMonthSelect()) {
                    if (DateUtil.isNthWeekdayOfMonth(occ, weekSel)) {
                        break;
                    }
                }
                occ.add(Calendar.DAY_OF_MONTH, 1);
                if (bdbg__ != 0) break;
            } while (true);
            break;
        }
        // Types 7, 8 and 9 count weekSelection days, weekdays or weekend days with DateUtil; a
        // result before the start moves one month on and counts again.
        case 7:
        {
            // set to weekday
            DateUtil.addDays(occ, weekSelection);
            // if occ before start calendar add month to bring into future
            if (occ.getTimeInMillis() < eventobj.getStartDate(account)) {
                // add a month
                occ.add(Calendar.MONTH, 1);
                // set to correct weekday
                DateUtil.addDays(occ, weekSelection);
            }
            break;
        }
        case 8:
        {
            // set to weekday
            DateUtil.addWeekdays(occ, weekSelection);
            // if occ before start calendar add month to bring into future
            if (occ.getTimeInMillis() < eventobj.getStartDate(account)) {
                // add a month
                occ.add(Calendar.MONTH, 1);
                // set to correct weekday
                DateUtil.addWeekdays(occ, weekSelection);
            }
            break;
        }
        case 9:
        {
            // set to weekday
            DateUtil.addWeekendDays(occ, weekSelection);
            // if occ before start calendar add month to bring into future
            if (occ.getTimeInMillis() < eventobj.getStartDate(account)) {
                // add a month
                occ.add(Calendar.MONTH, 1);
                // set to correct weekday
                DateUtil.addWeekendDays(occ, weekSelection);
            }
            break;
        }
        default:
        }
        // return the cal
        return occ;
    }

    /**
     * Finds next occurrence based on last date.
     */
    private Calendar getNextOccurrence(UserAccount account, 
            Calendar occ, CalendarTodo eventobj, SimpleDateFormat sdf, int firstSelectedDay) throws Exception {
        int bdbg__ = MailService.flag;
        boolean match = false;
        // get interval
        int interval = eventobj.getRecurrenceInterval();
        // get week selection
        int weekSelection = eventobj.getRecurrenceWeekSelect();
        while (!match) {
        switch (eventobj.getRecurrenceType()) {
            // Type 1 adds interval days. The fall-through into case 2 does nothing, because match
            // is already true and that loop exits at once.
            case 1:
                occ.add(Calendar.DAY_OF_MONTH, interval);
                match = true;
                if (bdbg__ != 0) break;
                // fall through
            case 2:

                // Type 2 steps through the rest of the week window that starts at
                // firstSelectedDay. With firstSelectedDay 0, interval 2 and indices 1 and 3
                // selected, from index 3 it walks 4, 5 and 6, then jumps (2-1)*7+1 = 8 days to
                // index 0, tests it, and finding it unselected walks on to index 1 of the week two
                // weeks after.
                while (true) {
                    if (match) {
                        break;
                    }
                    // lookup the end of the week
                    int endWeek = firstSelectedDay + 7;
                    // get the current day in the occurrence week
                    int nextWeekDay = DateUtil.indexOfWeekDay(occ.get(Calendar.DAY_OF_WEEK));
                    // number of days to go to end week
                    int daysLeft = endWeek - nextWeekDay - 1;
                    while (!match && daysLeft > 0) {
                        // add day
                        occ.add(Calendar.DAY_OF_MONTH, 1);
                        nextWeekDay += 1;
                        nextWeekDay %= 7; // wrap around the week
                        logger.getInstance().logMessageAt(
                            2, occ.getTime().toString());
                        // getDaysOfWeek() must have 7 entries indexed like
                        // DateUtil.indexOfWeekDay, because nextWeekDay wraps modulo 7.
                        if (eventobj.getDaysOfWeek()[nextWeekDay]) match = true;
                        daysLeft -= 1;
                        if (bdbg__ != 0) break;
                    }
                    if (match) {
                        break;
                    }
                    // not found this week - add weeks to repeat interval
                    occ.add(Calendar.DAY_OF_MONTH,
                            ((interval - 1) * 7) + 1);
                    logger.getInstance().logMessageAt(
                        2, occ.getTime().toString());
                    // check the match
                    if (eventobj.getDaysOfWeek()[DateUtil.indexOfWeekDay(occ.get(Calendar.DAY_OF_WEEK))])
                        match = true;
                }               
                break;
            // Types 3 and 4 add whole months or years.
            case 3:
                occ.add(Calendar.MONTH, interval);
                match = true;
                if (bdbg__ == 0) break;
                // fall through
            case 4:
                occ.add(Calendar.YEAR, interval);
                match = true;
                if (bdbg__ == 0) break;
                // fall through
            case 5:
            {
                // remember the original calendar
                final Calendar original = (Calendar) occ.clone();
                // find date in a later month
                do {
                    // Stepping whole weeks keeps the weekday fixed, so only the week-of-month and
                    // the month need checking.
                    occ.add(Calendar.DAY_OF_MONTH, 7); // add a full week of days
                    if (occ.get(Calendar.MONTH) != original.get(Calendar.MONTH)) {
                        if (DateUtil.isNthWeekdayOfMonth(occ, weekSelection)) {
                            int monthsBetween = DateUtil.monthsBetween(occ, original);
                            // The month distance from the starting occurrence must be a multiple
                            // of interval. An interval of 0 would throw ArithmeticException here.
                            if (monthsBetween % interval == 0) {
                                match = true;
                            }
                        }
                    }
                    int iyear = occ.get(Calendar.YEAR);
                    // This caps the search when no date ever qualifies. The date returned then
                    // lies past year 5000.
                    if (iyear > 5000) {
                        match = true;    //stop searching
                        if (bdbg__ != 0) break;
                    }
                } while (!match);
                break;
            }
            // Type 6 steps a week at a time until both the week of month and the month index
            // match; interval is not used.
            case 6:
            {
                // save the original date time in the calendar
                final Calendar original = (Calendar) occ.clone();
                do {
                    occ.add(Calendar.DAY_OF_MONTH, 7); // add a full week of days
                    if (DateUtil.isNthWeekdayOfMonth(occ, weekSelection)) {
                        if (DateUtil.indexOfMonth(occ.get(Calendar.MONTH)) ==
                                eventobj.getRecurrenceMonthSelect()) {
                            match = true;
                        }
                    }
                    int iyear = occ.get(Calendar.YEAR);
                    if (iyear > 5000) {
                        match = true;    //stop searching
                        if (bdbg__ != 0) break;
                    }
                } while (!match);
                break;
            }
            case 7:
            {
                // remember original
                final Calendar original = occ;
                occ.add(Calendar.MONTH, interval);
                DateUtil.addDays(occ, weekSelection);
                match = true;
                if (bdbg__ == 0) break;
            }
            case 8:
            {
                final Calendar original = occ;
                // add interval months and set to correct weekday
                occ.add(Calendar.MONTH, interval);
                DateUtil.addWeekdays(occ, weekSelection);
                match = true;
                if (bdbg__ == 0) break;
            }
            case 9:
            {
                final Calendar original = occ;
                occ.add(Calendar.MONTH, interval);
                DateUtil.addWeekendDays(occ, weekSelection);
                match = true;
                break;
            }
        }
        //check if it's date exception
        String strOcc = sdf.format(occ.getTime());
        if (eventobj.getExceptions().contains(strOcc))
            match = false;
        if (bdbg__ != 0) break;
        } //while
        //no occurrence past the recurrence end
        final long resultMs = eventobj.getRecurrenceEnd(account);
        // Only end values above 2678400000 count as a recurrence end; an occurrence later than
        // such an end yields null, which callers treat as "no further occurrence".
        if (resultMs > 2678400000L && occ.getTimeInMillis() > resultMs) {
            occ = null;
        }
        return occ;
    }

    /**
     * calId is not used; the event is found by evId, with rights 4 checked on its parent and mail
     * sent when enabled.
     */
    public void deleteEvent(UserKey userKey, long calId, long evId)
    throws Exception {
        UserAccount account = session.getSettings().getAccount(userKey);
        session.setState(2);
        deleteEventInternal(account, evId);
    }

    /**
     * Deletes an event. If requested, notifies the attendees by
     * iCal mail or sendIcalReply(), then logs the deletion.
     */
    private void processEventReply(UserAccount account, long evId,
        boolean sendMail)
    throws Exception {
        int blflag = MailService.flag;
        CalendarTodo eventInstance = null;
        try {
            // An event that no longer exists is not an error, and nothing is done.
            eventInstance = loadEvent(account.getUserKey(), evId, 4);
        } catch (FreedomObjectNotFoundException e) {
            //No error, we just have nothing to do here
            return;
        }
        UserAccount ownerAccount; //With whose name the calendar is stored
        // The resource id of the event's parent calendar decides whose account the deletion is
        // done for.
        CalendarItem ownerItem = (CalendarItem)eventInstance.loadParent();
        long ownerId = ownerItem.getResourceId();
        // A resource id of 0 means the calendar belongs to the acting account itself.
        if (ownerId == 0) {
            ownerAccount = account;
            if (blflag != 0) {
                ownerAccount = session.getSettings().getAccountById(ownerId);
            }
        } else {
            ownerAccount =  session.getSettings().getAccountById(ownerId);
        }
        UserAccount eventOwner = eventInstance.getOwner();

        try {
            // Mail is only attempted when sendMail is set and VirusScanService.enabled is true.
            if (VirusScanService.enabled && sendMail) {
                boolean flagSelf = ownerAccount.equals(eventOwner);
                // The subject is formatted in the event owner's language.
                String lang = MessageCatalog.getUserLocaleName(eventOwner.getUserId());
                Object[] msgParams = {eventInstance.getName4()};
                String msgKey;
                if (eventInstance.getEventType() == 2) {
                    msgKey = TEXTS[6];
                    if (blflag != 0) {
                        msgKey = TEXTS[4];
                    }
                } else {
                    msgKey = TEXTS[4];
                }
                String mailObject = MessageCatalog.formatMessage(
                    lang, msgKey, msgParams);
                // Notifications go out only for recurring events or events whose end is still in
                // the future.
                if (eventInstance.getRecurrenceType() != 0
                    ||  eventInstance.getEndDate(eventOwner) > System.currentTimeMillis()) {
                    // An owner without role 4 sends an iCal reply; otherwise the iCal mail goes to
                    // the attendees.
                    if (hasNonParticipantRole(eventOwner, eventInstance) == false) {
                        sendIcalReply(account.getUserKey(), evId,
                            REPLY_ACTION, null, false);
                    } else {
                        //use ical technology
                        sendICalMail(eventInstance, mailObject, eventOwner,
                            lang, TEXTS[3]);
                        if (blflag != 0) {
                            sendIcalReply(account.getUserKey(), evId,
                                REPLY_ACTION, null, false);
                        }
                    }
                }
                if (eventInstance.isNotifyLinkers()) {
                    sendAttendeeMail(account, eventInstance, msgKey, msgParams, false);
                }
            }
        } catch (Throwable log) {
            session.logError(log);
            //Something went wrong during mail creation
        }

        // Attachments are saved and the change is logged while the event is still attached, and
        // only then is it removed from its parent.
        CalendarItem parentItem = (CalendarItem)eventInstance.loadParent();
        // Attachments are saved as the event owner, whoever deletes.
        eventInstance.saveAttachments(eventInstance.getOwner(), session);
        logEventChange(eventInstance);
        parentItem.removeChild(eventInstance);
        if (eventInstance.getEventType() == 2) {
            Log.logLevel(33, TEXTS[2] +  eventInstance.getName4()
                     + TEXTS[5] + parentItem.getName());
        } else {
            Log.logLevel(33, TEXTS[0] +  eventInstance.getName4()
            + TEXTS[5] + parentItem.getName());
        }
        // The parent's cached entry is dropped so the deleted event is not served from cache.
        session.removeCachedValue(TEXTS[1] + 
            parentItem.getId());
        // The acting account's user id goes under LOG_KEY.
        session.putCachedValue(LOG_KEY, Long.toString(account.getUserId()));
    }

    /**
     * Every call passes sendMail true, so deleteEvent, deleteEvents, saveAnyEvent and the SyncML
     * delete all notify when enabled.
     */
    private void deleteEventInternal(UserAccount account, long evId) 
    throws Exception {
        processEventReply(account, evId, true);
    }
    
    private void logEventChange(CalendarTodo event) throws Exception {
        // Event type 2 is logged as operation 2, and all others as operation 1.
        int oper = event.getEventType() == 2
            ? 2
            : 1;
        RuntimeState.getService().invokeWithFourArgs(TEXTS[98], 
            TEXTS[99], event.getOwner().getUserKey(), 
            new Integer(oper), new Long(event.getParentId()),
            new Long(event.getId()));
    }

    /**
     * Binds the acting account with the given rights to the event's parent. An event without a
     * parent is returned with no binding.
     */
    private CalendarTodo loadEvent(UserKey userKey, long eventId, int rights) 
    throws Exception {
        UserAccount account = session.getSettings().getAccount(userKey);
        CalendarTodo eventInstance = (CalendarTodo) DatabaseManager.getObject(
            eventId, 10);
        CalendarItem parent = (CalendarItem)eventInstance.loadParent();
        if (parent != null) parent.checkAccess(account, rights);
        return eventInstance;
    }

    /**
     * calId is passed on as the event id. Security exceptions are logged and swallowed, while
     * other failures propagate.
     */
    public void deleteEventDirectForSyncML(UserKey userKey, long calId)
    throws Exception {
        UserAccount account = session.getSettings().getAccount(userKey);
        try {
            deleteEventInternal(account, calId);
        } catch (FreedomSecurityException fse) {
            session.logError(fse);
        }
    }

    /**
     * Saves and Updates Multiple Calendar Collection array
     *
     * @param currentUser means who is doing the saving.
     */
     public CalendarEventsCollection[] saveAnyEvent(
             UserKey currentUser, Datum obj, CalendarEventsCollection[] vEvent)
     throws Exception {
        // The Datum argument is not used.
        return saveAnyEvent(currentUser, vEvent);
     }

    /**
     * A failure on one event is logged and does not abort the batch. The returned collections
     * reflect what was actually stored.
     */
    public CalendarEventsCollection[] saveAnyEvent(
            UserKey currentUser, CalendarEventsCollection[] vEvent
    ) throws Exception {
        int blflag = MailService.flag;
        UserAccount account = session.getSettings().getAccount(currentUser);
        session.setState(2);
        for (int i = 0;i < vEvent.length; i++) {
            for (Enumeration event = vEvent[i].children(); 
                 event.hasMoreElements();) {
                //save the calendar event being changed
                CalendarEventDatum eventDatum =
                    (CalendarEventDatum)event.nextElement();

                // A deleted entry is removed from the collection only when the delete succeeds; a
                // failed delete is logged and the entry stays.
                if (eventDatum.isDeleted) {
                    try {
                        deleteEventInternal(account, eventDatum.getId());
                        vEvent[i].remove(eventDatum);    //skip it
                    } catch (Exception ex) {
                        session.logError(ex);
                    }
                    continue;
                }

                // If the event/task is not on the server, create it,
                // otherwise just save it.
                if (!eventDatum.isOnServer()) {
                    try {
                        // An id of 0 makes saveEventInternal create a new record, and the assigned
                        // id is written back into the datum.
                        eventDatum.setId(0);
                        CalendarTodo savedObj =
                            saveEventInternal(account, vEvent[i].calendarId, 0,
                                              eventDatum, true);
                        eventDatum.setId(savedObj.getId());
                    } catch (Exception ex) {
                        // A failed create is removed so the caller does not keep an event that
                        // exists only on its side.
                        vEvent[i].remove(eventDatum);//remove zombie events
                        session.logError(ex);
                    }
                } else {
                    try {
                        // Existing events are saved with mail, as for new ones.
                        saveEventInternal(account, vEvent[i].calendarId, 0, 
                                          eventDatum, true);
                    } catch (Exception ex) {
                        // replace the sent event with the stored one
                        try {
                            // The stored version is reloaded through resolveLink(1); if even that
                            // fails, only the original error is logged and the sent datum stays.
                            CalendarItem topItem = (CalendarItem)findCalendar(
                                loadFolder(account), vEvent[i].calendarId)
                                .resolveLink(1);
                            CalendarEventDatum savedDatum = (CalendarEventDatum)
                                fetchEvent(topItem, eventDatum.getId())
                                .createDatum(account, session);
                            vEvent[i].remove(eventDatum);
                            vEvent[i].insert(savedDatum);
                        } catch (Exception ex2) {
                        }
                        session.logError(ex);
                    }
                }
                if (blflag != 0) break;
            }
            if (blflag != 0) break;
        }
        return vEvent;
    }

    /**
     *
     * @param currentUser user key of the account who is doing the DELETE operation
     * @param eventIds ids of the events to delete
     */
    public void deleteEvents(UserKey currentUser, long[] eventIds)
    throws Exception {
        int blflag = MailService.flag;
        UserAccount account = session.getSettings().getAccount(currentUser);
        session.setState(2);
        // The first failure aborts the remaining ids, and earlier deletions stay.
        for (int i = 0; i < eventIds.length; i++) {
            deleteEventInternal(account, eventIds[i]);
            if (blflag != 0) break;
        }
    }
    
    /**
     * An internal method for setting an event to completed or not.
     */
    private void setEventsCompleted(UserKey userKey, long[] calId, long[] eventId, 
                boolean completed) throws Exception {
        int blflag = MailService.flag;
        session.setState(2);
        UserAccount account = session.getSettings().getAccount(userKey);
        // calId and eventId are parallel arrays, so calId needs at least as many entries as
        // eventId.
        for (int i = 0; i < eventId.length; i++) {
            CalendarItem topItem = (CalendarItem)findCalendar(
                loadFolder(account), calId[i]).resolveLink(2);
            CalendarTodo event = fetchEvent(topItem, eventId[i]);
            // The datum is built as the event owner sees it, so owner-specific fields are kept
            // when it is written back.
            CalendarEventDatum datum =
                (CalendarEventDatum)event.createDatum(event.getOwner(), session);
            if (completed) {
                datum.percentCompleted = 100;
                datum.setCompletedDate(System.currentTimeMillis());
                if (blflag != 0) {
                    datum.percentCompleted = 0;
                    datum.setCompletedDate(0);
                }
            } else {
                datum.percentCompleted = 0;
                datum.setCompletedDate(0);
            }
            // The change is written with the event's owner as owner and the acting account as
            // editor. A reply then follows if the event was accepted.
            event.loadFromDatum(event.getOwner(), account, session, datum);
            // The acting user's reply goes out only if they are an accepting participant.
            sendReplyIfAccepted(account, event);
            if (blflag != 0) break;
        }
    }

  /**
   * A reply is sent only when the user is a required or optional participant whose status is
   * accepted, completed or in process; in every other case, including no matching attendee,
   * nothing is sent.
   */
  private void sendReplyIfAccepted(UserAccount userClass, CalendarTodo task) throws Exception {
    VAttendee user = getVAttendeeForUser(userClass.getUserKey(),task.getAttendees());
    if (user != null) {
      int type = user.getRole();
      if ( type == VAttendee.ROLE_OPT_PARTICIPANT ||
          type == VAttendee.ROLE_REQ_PARTICIPANT) {
        int status = user.getStatus();
        if (status == VAttendee.STATUS_ACCEPTED ||
            status == VAttendee.STATUS_COMPLETED ||
            status == VAttendee.STATUS_IN_PROCESS) {
          sendIcalReply(userClass.getUserKey(), task.getId(),
              ACCEPTED,null,false);
        }
      }
    }
  }

  /**
   * Marks each task, found by position through the parallel calendar and task id arrays, as 100
   * percent done with the current time as completion date.
   */
  public void markTasksAsDone(UserKey user, long[] calendarIds, long[] taskIds) throws Exception {
    setEventsCompleted(user,calendarIds,taskIds,true);
  }

  /**
   * Sets each task back to 0 percent with completion date 0.
   */
  public void markTasksAsNotDone(UserKey user, long[] calendarIds, long[] taskIds) throws Exception {
    setEventsCompleted(user,calendarIds,taskIds,false);
  }
  public boolean showOtherPrivate(UserKey user) throws Exception {
    String preference = UserPreferenceService.instance.getUserPreference(user, defaultCalendarKey, stringTable[150]);
    // A missing preference gives false, and the comparison ignores case.
    return (preference != null && preference.equalsIgnoreCase(  stringTable[20]));
  }


  /**
   * Drops tasks that share a uid with an earlier task, preferring the task owned by the user.
   */
  private List filterDuplicateTasks(UserAccount userClass, List list) throws Exception {
    // Maps uid to the task currently kept for it, so a later user-owned task can replace a kept
    // task owned by someone else.
    HashMap hash = new HashMap();
    List result = new ArrayList();
    // Example with three tasks sharing uid u: A owned by another, then B owned by the user, then C
    // owned by another. A is kept, B replaces A, and C is dropped because the kept B is the
    // user's, so the result is [B]. Order in the result follows arrival order.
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
        // A null uid is still put in the map, which a HashMap allows; it is never looked up.
        hash.put(uid,task);
      }
    }
    return result;
  }

  /**
   * Fetch a list of tasks for user.
   * @param q Paging query.
   * @param sortField Index of the query's column to sort by.
   * @param sortOrder Sort order; 1 reverses it.
   */
  private CalendarEventDatumJSP[] fetchEventJsps(UserKey user, PageQuery q, long[] calendarIds, int sortField,
      int sortOrder) throws Exception {
    UserAccount userClass = session.getSettings().getUserClassByKey(user);
    // Called for its side effects, so the folder exists and the merge has run before the query.
    loadFolder(userClass);

    long[] calendarIds2 = getResolvedIds(calendarIds);
    boolean alternateView = showOtherPrivate(user);
    // Duplicate and private filtering run on the rows the query returns.
    List list = filterDuplicateTasks(userClass, q.queryPages(sortField, sortOrder,calendarIds2, 0, Integer.MAX_VALUE));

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
      CalendarEventDatumJSP event = (CalendarEventDatumJSP)task.toJsp(userClass, session);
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
  public CalendarEventDatumJSP[] getAllTasks(UserKey user, long[] calendarIds, int sortField, int sortOrder, int state)
      throws Exception {
    // State 0 selects dataStore; any other value selects the done-task query.
    PageQuery q = (state == 0 ? dataStore : doneTaskCollection);
    return fetchEventJsps(user,q,calendarIds,sortField,sortOrder);
  }

  /**
   * Get a list of events.
   */
  public CalendarEventDatumJSP[] getAllEvents(UserKey userContext, long[] calendarIds, int sortField, int sortOrder)
      throws Exception {
    return fetchEventJsps(userContext,eventCollection,calendarIds,sortField,sortOrder);
  }

  /**
   * Get a calendar value by name.
   * @param user User owner of calendar.
   */
  public CalendarDatum getCalendarByName(UserKey user, String name) throws Exception {
    UserAccount userClass = session.getSettings().getUserClassByKey(user);
    CalendarFolderDatum folder = (CalendarFolderDatum)loadFolder(userClass).buildTreeAtDepth(userClass, session, 1);
    String key = MessageCatalog.getUserLocaleName(user);
    // The requested name is looked up in the user's message catalog under the calendar group, with
    // the name itself as fallback, so a translated default name finds the stored calendar.
    name = MessageCatalog.getMessageOrDefault(key, defaultCalendarKey, name);
    CalendarDatum child = (CalendarDatum)folder.getChildByName(name, true);
    if (child != null) {
      return child;
    }
    // A missing calendar is reported by exception, never by a null return.
    throw new FreedomObjectNotFoundException(name);
  }

  /**
   * Runs from the timer once a minute. It selects due reminders, reschedules or finishes each, and
   * queues one mail per recipient; after commit and restart it sends the queued mails. Mail is
   * sent outside the database work, so a failing send does not undo the reminder updates.
   */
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
        query = sharedCalendarQuery.query();
        long[] communities = session.getSettings().getAllCommunityIds();
        // Clustered queries need at least two community ids. The timestamp then binds at position
        // 3, otherwise at position 1.
        query.setLong(col++,communities[0]);
        query.setLong(col++,communities[1]);
      } else {
        query = reminderQuery.query();
      }
      // Reminders whose time is up to now are selected.
      query.setTimestamp(col++,now);

      for (Iterator q3 = query.openCursor(); q3.hasNext();) {
        CalendarReminderSync reminder = (CalendarReminderSync)q3.next();
        // Each reminder has its own try, so one failing reminder is logged and the rest are still
        // processed.
        try {
          long nextTime = 0;
          // findObject may return null here, and then no mail is queued and the reminder is
          // finished.
          CalendarTodo task = (CalendarTodo)DatabaseManager.findObject(reminder.getParentId(), 10);
          if (task != null) {
            if (task.getRecurrenceType() != 0) {
              TimeZone tzAlpha = CalendarService.getTimeZone(task.getOwner().getUserKey());
              Calendar calendar = new GregorianCalendar(tzAlpha);
              // The owner's configured value is passed as firstSelectedDay for the recurrence
              // walk.
              int delay = getConfiguredDelay(task.getOwner());
              long dueDate = task.getStoredEndDate();
              // The reminder moment is the due date plus the offset; for example, a due date of
              // 1,000,000 ms with an offset of -300,000 gives 700,000 ms.
              long reminder2 = dueDate + task.getReminderDelta();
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
          // A positive next time reschedules the reminder. Otherwise its time is set to 0 and
          // counted, and any count makes the update statement run after the loop.
          if (nextTime > 0) {
            reminder.setReminderTime(nextTime);
          } else {
            reminder.setReminderTime(0);
            ++commit;
          }
        } catch (Throwable t) {
          Log.log(0, stringTable[15] + reminder.getId(),t);
        }
      }
      query.close3();
      if (commit > 0) {
        session.startServices();
        // The update runs once per pass, after startServices.
        UpdateBinding which = updateStatement.prepare();
        which.setLong(1, 100000L);
        which.executeUpdate2();
      }
      session.restartServices();
    } catch (Throwable t) {
      // On a failure of the whole pass the session is shut down and the error logged; the finally
      // block still restarts services.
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
        // Each mail carries a direct link to its task, built from the task id.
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

  /**
   * Link target for a task: base URL stringTable[156], fixed parameter stringTable[159] and the id
   * under stringTable[157].
   */
  private String buildIdXml(long id) throws Exception {
    QueryBuilder q = new QueryBuilder();
    q.setBaseUrl(stringTable[156]);
    q.setParam(stringTable[159],stringTable[158]);
    q.setParam(stringTable[157], Long.toString(id));
    return q.toUrl();
  }

  /**
   * Same link with a different action value and a status parameter. processIncomingICal passes
   * ACCEPTED, ACTION_DECLINE or ACTION_TENTATIVE.
   */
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
      // && binds tighter than ||, so DELIVERY_MODE_ICAL needs includeRequired and DELIVERY_MODE_TEXT needs
      // includeOptional; other modes are never included.
      if (includeRequired && mode == VAttendee.DELIVERY_MODE_ICAL ||
      includeOptional && mode == VAttendee.DELIVERY_MODE_TEXT) {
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
    // The calendar lives in the domain account of the resource's community, which owns and creates
    // it.
    UserAccount userClass2 = session.getSettings().getUserClassByCommunityId(userClass.getDomainId());
    // Try to get an existing calendar.
    ListQuery q = objectStore.query();
    q.addLong(userClass.getId());
    q.addLong(userClass2.getId());
    CalendarItem item = (CalendarItem)q.first();
    if (item == null) {
      // If one does not exist then create it.
      CalendarDatum element = new CalendarDatum(stringTable[137] + userClass.getDisplayName());
      element.idresource = userClass.getId();
      // createCalendar runs as the domain account; since the name starts with stringTable[137],
      // that account needs the stringTable[116] permission unless stringTable[137] plus the
      // display name equals stringTable[117].
      CalendarDatum result = createCalendar(userClass2.getUserKey(), element);
      // startServices is called only when a calendar was created.
      session.startServices();
      return result;
    }
    return (CalendarDatum)item.createDatum(userClass2,session);
  }

  /**
   * Updates the resource id and name of the calendar with the given id, if it exists.
   */
  void updateCalendarField(UserAccount userClass, long calendarId, long resourceId, String name) throws Exception {
    ListQuery q = objectStore.query();
    q.addLong(calendarId);
    q.addLong(userClass.getId());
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
    ListQuery q = objectStore.query();
    q.addLong(calendarId);
    q.addLong(userClass.getId());
    CalendarItem item = (CalendarItem)q.first();
    if (item != null) {
      deleteCalendar(item.getOwner(),item,false);
    }
  }

  /**
   * Get the calendar that contains the given event.
   * @param user Owner of calendar.
   */
  public CalendarDatum getCalendarForEvent(UserKey user, long taskId) throws Exception {
    UserAccount userClass = session.getSettings().getUserClassByKey(user);
    CalendarTodo task = (CalendarTodo)DatabaseManager.getObject(taskId,10);
    long folderId = task.getParentId();
    // For a resource only its own calendar can match; otherwise null is returned.
    if (userClass.isResource()) {
      CalendarDatum calendar = getOrCreateCalendar(userClass);
      if (folderId == calendar.getId()) {
        return calendar;
      }
    } else {
      // getAllCalendarIds builds the tree, so it also creates the folder on first use.
      long[] calendarIds = getAllCalendarIds(user,false);
      for (int i = 0; i < calendarIds.length; ++i) {
        // Every calendar is loaded by id in turn; the first direct or linked match wins.
        CalendarItem calendar = (CalendarItem)DatabaseManager.getObject(calendarIds[i],9);
        if (calendar.getId() == folderId) {
          return (CalendarDatum)calendar.createDatum(userClass, session);
        }
        // A calendar also matches when its alias id at index 1 equals the event's calendar id.
        if (calendar.isLinked() && calendar.getLinkTarget(1) == folderId) {
          return (CalendarDatum)calendar.createDatum(userClass, session);
        }
      }
    }
    return null;
  }

  /**
   * Always includes the title line.
   */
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
    // Recipients are the linking users and then the owner, since the owner is the acting account
    // and flag is true.
    for (Iterator iter2 = getRecipients(task.getOwner(),task,true); iter2.hasNext();) {
      UserAccount userClass = (UserAccount) iter2.next();
      // Get the text describing the event and format the message.
      String userLocaleName = MessageCatalog.getUserLocaleName(userClass.getUserKey());
      String subject = MessageCatalog.formatMessage(userLocaleName,
          stringTable[202], new Object[]{task.getName()});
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


  /**
   * Unlike getAttendeeList with false, the organizer is kept.
   */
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
        if (element.getRole() == VAttendee.ROLE_ORGANIZER) {
          iter.remove();
        }
      }
    }
    return result;
  }

  /**
   * Without a before or after date, the search runs in the database with its own paging. Otherwise
   * events in the date window are expanded through getEventsJSP and filtered here, and start and
   * count are applied after filtering.
   */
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
    // With only an after date T the window is T to T + 31,536,000,000 ms; with only a before date
    // it ends at that date and starts a year earlier.
    if (endTime == 0) {
      endTime = startTime + (1000L * 365L * 24L * 3600L);
    }
    CalendarEventDatumJSP[] events = getEventsJSP(user,calendarIds,startTime,endTime);
    List result = new ArrayList();
    int skip = 0;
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
      // At most count results are kept; further matches end the loop.
      if (result.size() >= count) {
        break;
      }
      result.add(new DatumExt(event,event.calendarId));
    }
    return (DatumExt[]) result.toArray(new DatumExt[result.size()]);
  }

    /**
     * Search with paging done by eventSearcher over the resolved ids. Each result carries the
     * calendar id the caller passed, matched by the event's parent.
     */
    public DatumExt[] searchRawEvents(UserKey key, CalendarSearchParameters search, long[] calendarIds, int startRow, int numRows, int sortField, int direction) throws Exception {
        UserAccount user = session.getSettings().getAccount(key);

        if (calendarIds.length == 0)
            return new DatumExt[0];
        long[] resolvedIds = getResolvedIds(calendarIds);

        List s = eventSearcher.search(sortField, direction, resolvedIds, startRow, numRows, search);
        DatumExt[] results = new DatumExt[s.size()];
        int count = 0;
        CalendarTodo ev;
        long originalId;
        for (Iterator i = s.iterator();i.hasNext();) {
            ev = (CalendarTodo) i.next();

            // must convert the resolved calendar ids back unresolved ones
            originalId = calendarIds[indexOf(resolvedIds, ev.getParentId())];

            results[count++] = new DatumExt(ev.toJsp(user, session), originalId);
        }

        return results;

    }

    /**
     * Ids come from the tree built without resource calendars, in child order; makeResolved maps
     * them through getResolvedIds.
     */
    public long[] getAllCalendarIds(UserKey key, boolean makeResolved) throws Exception {
        Datum folderData = buildFolderTree(session.getSettings().getAccount(key), false);
        long[] calendarIds = new long[folderData.numChildren()];
        int c = 0;
        for (Enumeration e = folderData.children();e.hasMoreElements();) {
            Datum child = (Datum) e.nextElement();
            calendarIds[c++] = child.getId();
        }

        if (makeResolved)
            return getResolvedIds(calendarIds);
        else
            return calendarIds;
    }

    /**
     * Return the events and tasks created or changed within the passed in dates.
     * A date of 0 is not used as a limit.
     * @param calIds the calendars to get the events from, or null for all of them.
     */

    public DatumExt[] getEventsInDateRange(UserKey key, long[] calIds, boolean calendar, boolean todo, long createdBf, long createdAf, long changedBf, long changedAf) throws Exception {
        if (logger.isLoggable(154))
            logger.logMessageAt(154, js[183] + calendar + js[184] + todo
                           + js[182] + new Date(createdAf)
                           + js[181] + new Date(createdBf)
                           + js[180] + new Date(changedAf)
                           + js[181] + new Date(changedBf));

        if (calIds == null) {
            Datum folderData = getTree(key);
            calIds = new long[folderData.numChildren()];
            int c = 0;
            Enumeration e = folderData.children();
            for (;e.hasMoreElements();) {
                Datum child = (Datum) e.nextElement();
                calIds[c++] = child.getId();
            }
        }
        CalendarSearchParameters pd = new CalendarSearchParameters();

        // Before limits use mode 0 and after limits mode 1; a value of 0 adds no limit.
        if (changedBf != 0) pd.setLastChangedBefore(new DateSearchParameter(changedBf, 0));
        if (changedAf != 0) pd.setLastChangedAfter(new DateSearchParameter(changedAf, 1));
        if (createdBf != 0) pd.setCreatedBefore(new DateSearchParameter(createdBf, 0));
        if (createdAf != 0) pd.setCreatedAfter(new DateSearchParameter(createdAf, 1));

        pd.setSearchEvents(calendar);
        pd.setSearchTasks(todo);

        // All rows, marked by -1, sorted on column 0 with direction 1.
        DatumExt[] events = searchRawEvents(key, pd, calIds, 0, -1, 0, 1);

        return events;
    }

    /**
     * Read access, rights 1, is checked on the event's parent; the export is made for the caller's
     * account.
     */
    public String getVCalData(UserKey key, long eventId) throws Exception {
        session.setState(1);

        CalendarTodo dto = loadEvent(key, eventId, 1);

        UserAccount user = session.getSettings().getAccount(key);

        return dto.exportEvent(user, session);
    }

    public CalendarEventDatum saveEventDirectForSyncML(UserKey key, CalendarEventDatum datum, long calId) throws Exception {
        String defaultResourcesPref = UserPreferenceService.instance.getUserPreference(key, js[201], js[200]);
        // Mail is sent only when the preference equals stringTable[20], ignoring case; a missing
        // preference means no mail.
        boolean sendMail = defaultResourcesPref != null && defaultResourcesPref.equalsIgnoreCase(js[20]);

        // without a calendar id the event is saved into the calendar of the existing event
        try {
            if (calId == 0) {
                // Write rights, 2, are checked on the stored event's parent before it is saved
                // back into that calendar.
                CalendarTodo origEvent = loadEvent(key, datum.getId(), 2);
                return saveEvent(key, origEvent.getParentId(), datum, sendMail);
            } else {
                return saveEvent(key, calId, datum, sendMail);
            }
        } catch (FreedomObjectNotFoundException onf) {
            return saveEvent(key, 0L, datum, sendMail);
        }
    }

    /**
     * The date pattern comes from the preference service with its default; with time, a space, the
     * time pattern and suffix js[124] are added. The locale and zone are the user's.
     */
    public DateFormat getDateFormat(UserKey key, boolean withTime) throws Exception {
        String dateFormat = (String) session.invokeWithFiveArgs(js[86], js[125], key, js[106], js[122], js[123], js[119]);
        if (withTime) {
            dateFormat += ' ' + (String) session.invokeWithFiveArgs(js[86], js[125], key, js[106], js[126], js[120], js[121]);
            dateFormat += js[124];
        }

        DateFormat df = new SimpleDateFormat(dateFormat, MessageCatalog.parseLocale(MessageCatalog.getUserLocaleName(key)));
        df.setTimeZone(getTimeZone(key));
        return df;
    }

    /**
     * Processes the first calendar attachment of a received mail for its recipient. Replies update
     * the stored attendee and rewrite the subject; requests create or update the event, or for
     * resources book or decline it; cancellations delete it. Stored events are matched by uid and
     * the sender by address.
     */
    public void processIncomingICal(MailItem mime, File attachmentsFile) throws Exception {
        if (!VirusScanService.enabled) {
            return;
        }

        UserAccount user = mime.getUser();
        UserKey key = user.getUserKey();
        String locale = MessageCatalog.getUserLocaleName(user.getUserId());
        // Every subject written below starts with this prefix, the localized name in brackets.
        String subjectPrefix = "[" + MessageCatalog.getString(locale, js[29]) + js[58];

        for (Iterator i = mime.getAttachmentList().iterator2(); i.hasNext();) {
            Object att = i.next();
            if (!(att instanceof CalendarAttachmentDatum))
                continue;

            session.getErrorLogger().logMessageAt(141, js[62] + user.getQualifiedName());
            CalendarAttachmentDatum cadatum = (CalendarAttachmentDatum) att;
            CalendarTodo calendarDatum = null;

            try {
                // An attachment that fails to load is logged and the next one is tried.
                calendarDatum = (CalendarTodo) cadatum.loadFromFile(user, session, attachmentsFile);
            } catch (Throwable buge) {
                session.getErrorLogger().logErrorMessageAt(140, js[45], buge);
                continue;
            }

            String method = cadatum.getMethod();

            session.getErrorLogger().logMessageAt(141, js[46] + method);

            String calendarUid = calendarDatum.getUid();
            // Without a uid the whole mail is left alone, later attachments included.
            if (calendarUid == null) {
                session.getErrorLogger().logMessageAt(141, js[66] + mime.getFrom() + js[35] + method + ')');
                return;
            }

            session.getErrorLogger().logMessageAt(141, js[24] + calendarUid);

            InternetAddress[] addr = MailUtil.parseAddressList(mime.getFrom());
            if (addr.length == 0) {
                session.getErrorLogger().logMessageAt(141, js[47] + mime.getFrom());
                return;
            }

            // The sender's first address, lowercased, is the attendee map key, so lookups only
            // match lowercase keys.
            String from = addr[0].getAddress().toLowerCase();

            /// get attendee back from this address to update the status

            Map jattendees = calendarDatum.getAttendees();
            VAttendee vatt = (VAttendee) jattendees.get(from);

            if (vatt == null) {
                // match the sender by common name found in the mail headers
                String headers = mime.getHeaders();

                for (int j = 0; j < attendeePatterns.length && vatt == null; j++) {
                    Pattern pattern = attendeePatterns[j];
                    Matcher m = pattern.matcher(headers);
                    if (m.find()) {
                        String cn = m.group(1);
                        for (Iterator it = jattendees.values().iterator(); it.hasNext() && vatt == null;) {
                            VAttendee jattendee = (VAttendee) it.next();
                            if (cn.equalsIgnoreCase(jattendee.getCn())) {
                                vatt = jattendee;
                                vatt.setAddress(from);
                                it.remove();
                                // The attendee is re-keyed under the sender's address, so later
                                // steps find it by that address.
                                jattendees.put(vatt.getAddress(), vatt);
                            }
                        }
                    }
                }
            }

            if (vatt == null) {
                // unknown sender, so add it as a new attendee of the event
                Log.logLevel(141, js[55] + from);
                // An unknown sender is added as organizer, accepted and with RSVP.
                vatt = new VAttendee(VAttendee.ROLE_ORGANIZER, VAttendee.STATUS_ACCEPTED, true, from);
                jattendees.put(from, vatt);
            }

            CalendarTodo originalEvent = null;
            CalendarItem cal = null;
            ListQuery lsiQuery = beanFactory.query();
            lsiQuery.setString(1, calendarUid);
            boolean isCalendarEvent = false;
            try {
            // Events sharing the uid are scanned. The user's own event is preferred, and scanning
            // stops once it lies in a non-resource calendar or the user is a resource. Otherwise
            // the first reachable event of anyone is kept. cal holds the calendar of the last
            // event examined.
            for (Iterator it = lsiQuery.openCursor(); it.hasNext() && !isCalendarEvent;) {
                CalendarTodo someDto = (CalendarTodo) it.next();

                CalendarDatum calDto = getCalendarForEvent(key, someDto.getId());
                if (calDto != null) {
                    cal = (CalendarItem) DatabaseManager.getObject(calDto.getId(), 9);

                    // need to make sure its not a resource!
                    if (someDto.getOwner().equals(user)) {
                        originalEvent = someDto;
                        if (((CalendarItem) originalEvent.getParent()).getResourceId() == 0L || user.isResource()) {
                            isCalendarEvent = true;
                        }
                        continue;
                    }

                    if (originalEvent == null)
                        originalEvent = someDto;
                }
            }
            } finally {
                lsiQuery.close3();
            }

            if (method.equalsIgnoreCase(js[42]) && originalEvent != null && !originalEvent.getOwner().equals(user) && cal != null) {
                String requestPref = UserPreferenceService.instance.getUserPreference(key, REQUEST_PREFERENCE_KEY, js[53]);
                // With the preference set to stringTable[20], a request for another owner's event
                // outside the user's default calendar is treated as new.
                if (requestPref != null && requestPref.equalsIgnoreCase(js[20]) && getDefaultCalendarIdsForNewEvents(key) != cal.getId()) {
                    originalEvent = null;
                }
            }

            // A stored sequence above the incoming one means the mail is older; stored 3 against
            // incoming 2 stops here, while equal values go on.
            if (originalEvent != null && originalEvent.getSequence() > calendarDatum.getSequence()) {
                session.getErrorLogger().logMessageAt(141, js[33] + originalEvent.getSequence());
                return;
            }

            // Method js[38] is the one sendIcalReply and buildICalMail replies use.
            if (method.equalsIgnoreCase(js[38])) {
                if (originalEvent == null) {
                    session.getErrorLogger().logMessageAt(141, js[57] + calendarUid);
                    return;
                }

                // The sender must already be an attendee of the stored event.
                VAttendee old = (VAttendee) originalEvent.getAttendees().get(from);

                if (old == null) {
                    session.getErrorLogger().logMessageAt(141, js[43] + from);
                    return;
                }

                boolean isTask = originalEvent.getEventType() == 2;
                originalEvent.getAttendees().put(from, vatt);

                int status = vatt.getStatus();

                int percentCompleted = -1;
                // Progress is taken only for accepted or tentative task replies with a positive
                // percentage.
                if (isTask && (status == VAttendee.STATUS_ACCEPTED || status == VAttendee.STATUS_TENTATIVE)) {
                    int reportedPercent = calendarDatum.getPercentCompleted();

                    if (reportedPercent > 0) {
                        percentCompleted = reportedPercent;
                        originalEvent.setPercentCompleted(reportedPercent);
                        originalEvent.setCompletionDate(calendarDatum.getCompletionDate());
                    }
                }

                originalEvent.markChanged();

                String replyMessage;
                // Status 2 to 5 give localized messages; status 5 also names the delegate. Any
                // other status gives an unlocalized text that is also logged.
                switch (status) {
                    case 2: {
                        if (isTask) {
                            if (percentCompleted == 100)
                                replyMessage = MessageCatalog.formatMessage(locale, js[17], new Object[] { originalEvent.getName() });
                            else
                                replyMessage = MessageCatalog.formatMessage(locale, js[51], new Object[] { originalEvent.getName() });
                        } else
                            replyMessage = MessageCatalog.formatMessage(locale, js[48], new Object[] { originalEvent.getName() });
                    }
                    break;
                    case 3: {
                        if (isTask)
                            replyMessage = MessageCatalog.formatMessage(locale, js[39], new Object[] { originalEvent.getName() });
                        else
                            replyMessage = MessageCatalog.formatMessage(locale, js[50], new Object[] { originalEvent.getName() });
                    }
                    break;
                    case 4: {
                        if (isTask)
                            replyMessage = MessageCatalog.formatMessage(locale, js[56], new Object[] { originalEvent.getName() });
                        else
                            replyMessage = MessageCatalog.formatMessage(locale, js[63], new Object[] { originalEvent.getName() });
                    }
                    break;
                    case 5: {
                        if (isTask)
                            replyMessage = MessageCatalog.formatMessage(locale, js[44], new Object[] { vatt.getDelegatedTo(), originalEvent.getName() });
                        else
                            replyMessage = MessageCatalog.formatMessage(locale, js[28], new Object[] { vatt.getDelegatedTo(), originalEvent.getName() });
                    }
                    break;
                    default:
                        replyMessage = js[52] + from + js[59] + vatt.getStatus();
                        AbstractLogger.getInstance().logMessageAt(0, replyMessage);
                }

                // Progress is appended unless it is unset or 100; 40 adds the label,
                // stringTable[41], "40" and js[22].
                if (percentCompleted != -1 && percentCompleted != 100) {
                    String progress = MessageCatalog.getString(locale, js[49]) + js[41] + Integer.toString(percentCompleted) + js[22];
                    replyMessage += js[54] + progress;
                }

                subjectPrefix += replyMessage;

                String comment = calendarDatum.getICalComment();
                if (comment != null)
                    subjectPrefix += js[54] + comment + ")";

                mime.setObject(subjectPrefix);

                String ref = EmbeddedLinkCodec.toMarkup(new DirectLink(js[10], buildIdXml(originalEvent.getId())));
                String headers = StringUtils.nullToEmpty(mime.getHeaders());
                // A direct link to the stored event is appended to the headers.
                headers += js[61] + ref;
                mime.setHeaders(headers);

                return;
            }

            // Method js[42] is the one saveEventInternal sends with new and changed events.
            if (method.equalsIgnoreCase(js[42])) {
                // check if this attendee has this user listed
                String userAddress = getAttendeeAddressForUser(user, calendarDatum.getAttendees());

                if (userAddress == null) {
                    session.getErrorLogger().logMessageAt(141, js[67] + user.getQualifiedName());
                    return;
                }

                VAttendee me = (VAttendee) calendarDatum.getAttendees().get(userAddress);

                // Sequence 0 marks a first invitation, which chooses the new-item subject below.
                boolean isInsert = calendarDatum.getSequence() == 0;

                if (user.isResource()) {
                    String failureReason = null;

                    if (calendarDatum.getEventType() == 2) {
                        failureReason = MessageCatalog.getString(locale, js[25]);
                    }

                    // The booker is named by a reference header; a missing or unknown booker
                    // declines the booking.
                    String bookerName = ReferenceHeaderCodec.findReference(mime.getHeaders());
                    UserAccount booker = bookerName == null ? null : session.getSettings().getUserClassByName(bookerName);

                    if (booker == null) {
                        failureReason = MessageCatalog.getString(locale, js[31]);
                    } else {

                        // an update of the same event does not conflict with itself

                        String ignoreUid = originalEvent == null ? null : originalEvent.getUid();

                        // The booker's view of the resource's free/busy, ignoring the event being
                        // updated, decides: null means no access and any slot means a conflict.
                        FreeBusySlot[] slots = getFreeBusySlots(booker.getUserKey(), user, calendarDatum.getStartDate(user), calendarDatum.getEndDate(user), ignoreUid);

                        if (slots == null) {
                            failureReason = MessageCatalog.getString(locale, js[40]);
                        } else if (slots.length > 0) {
                            failureReason = MessageCatalog.getString(locale, js[64]);
                        }
                    }

                    if (failureReason != null) {
                        // reply and quit
                        me.setStatus(VAttendee.STATUS_DECLINED);

                        if (me.getRsvp()) {
                            String body = MessageCatalog.formatMessage(locale, js[21], new Object[] { failureReason });
                            calendarDatum.setICalComment(failureReason);
                            ICalMailDatum reply = buildICalMail(calendarDatum, body, user, js[38]);
                            reply.to = from;
                            MailService.instance.sendNewMailDirect(key, reply, userAddress, -1L, js[18]);
                        }

                        // If the stored event is in this resource's calendar it is deleted without
                        // mail.
                        if (originalEvent != null && ((CalendarItem) originalEvent.getParent()).getResourceId() == user.getUserId()) {
                            // so the event gets deleted via the normal mechanism.
                            processEventReply(originalEvent.getOwner(), originalEvent.getId(), false);
                        }
                        return;
                    }
                }

                if (originalEvent == null) {
                    long calendarId;
                    try {
                        // A new event goes into the default calendar for new events.
                        calendarId = getDefaultCalendarIdsForNewEvents(key);
                    } catch (FreedomObjectNotFoundException fonf) {
                        logger.logErrorMessageAt(140, js[60] + user.getQualifiedName(), fonf);
                        return;
                    }

                    originalEvent = calendarDatum;

                    // if the user is a resource create the event as the domain registration user...
                    UserAccount newOwner = user.isResource() ? session.getSettings().getDomainAccount(user.getDomainId()) : user;
                    CalendarItem calendar;
                    try {
                        // Write rights, 2, on the resolved calendar are required; a resource's
                        // event is created under its domain account.
                        calendar = getCalendarPSE(newOwner.getUserKey(), calendarId, 2);
                    } catch (FreedomObjectNotFoundException fonf) {
                        logger.logErrorMessageAt(140, js[37] + user.getQualifiedName(), fonf);
                        return;
                    }

                    calendar.addChild(originalEvent);
                } else {
                    // wipe over the imported event
                    CalendarEventDatum newEventDto = (CalendarEventDatum) calendarDatum.createDatum(user, this.session);
                    // The incoming data overwrites the stored event, keeping its owner.
                    originalEvent.loadFromDatum(originalEvent.getOwner(), user, session, newEventDto);
                }

                if (user.isResource()) {
                    // a resource accepts the booking itself
                    me.setStatus(VAttendee.STATUS_ACCEPTED);

                    if (me.getRsvp()) {
                        // send the reply.
                        ICalMailDatum reply = buildICalMail(originalEvent, MessageCatalog.getString(locale, js[68]), user, js[38]);
                        reply.to = from;
                        MailService.instance.sendNewMailDirect(key, reply, userAddress, -1L, js[18]);
                    }
                } else {
                    boolean isTaskTemplate = originalEvent.getEventType() == 2;
                    if (isTaskTemplate) {
                        if (isInsert)
                            subjectPrefix += MessageCatalog.formatMessage(locale, js[34], new Object[] { originalEvent.getName() });
                        else
                            subjectPrefix += MessageCatalog.formatMessage(locale, js[27], new Object[] { originalEvent.getName() });
                    } else {
                        if (isInsert)
                            subjectPrefix += MessageCatalog.formatMessage(locale, js[26], new Object[] { originalEvent.getName() });
                        else
                            subjectPrefix += MessageCatalog.formatMessage(locale, js[65], new Object[] { originalEvent.getName() });
                    }

                    mime.setObject(subjectPrefix);

                    // The mail content is replaced by an event summary with links to open the
                    // event and to accept, decline or answer tentatively.
                    String summary = describeEvent(user, (CalendarEventDatumJSP) originalEvent.toJsp(user, session), locale);

                    String link = EmbeddedLinkCodec.toMarkup(new DirectLink(MessageCatalog.getString(locale, js[10]), buildIdXml(originalEvent.getId())));
                    String headers = StringUtils.nullToEmpty(mime.getHeaders());
                    headers += js[61] + link;

                    link = EmbeddedLinkCodec.toMarkup(new DirectLink(MessageCatalog.getString(locale, js[32]), buildIdAndStringXml(originalEvent.getId(), ACCEPTED)));
                    headers += link;

                    link = EmbeddedLinkCodec.toMarkup(new DirectLink(MessageCatalog.getString(locale, js[23]), buildIdAndStringXml(originalEvent.getId(), ACTION_DECLINE)));
                    headers += link;

                    link = EmbeddedLinkCodec.toMarkup(new DirectLink(MessageCatalog.getString(locale, js[36]), buildIdAndStringXml(originalEvent.getId(), ACTION_TENTATIVE)));
                    headers += link;
                    mime.setContent(summary, null, headers);
                }
                return;
            }

            // Method js[3] is the one processEventReply sends when the organizer deletes; the
            // stored event is then deleted without mail.
            if (method.equalsIgnoreCase(js[3]) && originalEvent != null) {
                String cancelMessage;
                if (originalEvent.getEventType() == 2) {
                    cancelMessage = MessageCatalog.formatMessage(locale, js[30], new Object[] { originalEvent.getName() });
                } else {
                    cancelMessage = MessageCatalog.formatMessage(locale, js[19], new Object[] { originalEvent.getName() });
                }

                subjectPrefix += cancelMessage;
                mime.setObject(subjectPrefix);
                processEventReply(user.isResource() ? session.getSettings().getDomainAccount(user.getDomainId()) : user, originalEvent.getId(), false);
                return;
            }

            // only the first calendar attachment is handled
            return;
        }
    }

	/**
	 * Returns the attendee entry for the key's account, or null when no address of the account is
	 * found.
	 */
	public VAttendee getVAttendeeForUser(UserKey userKey, Map attendees) throws Exception{
		String userAddress = getAttendeeAddressForUser(session.getSettings().getUserClassByKey(userKey), attendees);
		if(userAddress == null){
			return null;
		}else{
			return (VAttendee)attendees.get(userAddress);
		}
	}

	/**
	 * Tries three ways in order: the qualified name as a key, each mail identity's from address,
	 * then each attendee address split at '@' and resolved through a service to a name equal to
	 * the qualified name. The first hit is returned and null means none.
	 */
	public String getAttendeeAddressForUser(UserAccount user, Map attendees) throws Exception{

		String domainName = user.getQualifiedName();
		if(attendees.containsKey(domainName)){
			return domainName;
		}
		Map identities = (Map)session.invokeWithArg(stringTable[69], stringTable[71], user.getUserKey());
		for(Iterator identityIter = identities.values().iterator();identityIter.hasNext();){
			MailIdentity	identity = (MailIdentity)identityIter.next();
			String identityAddress = identity.getFromAddress();
			if(attendees.containsKey(identityAddress)){
				return identityAddress;
			}
		}

		for(Iterator attendeeIter = attendees.keySet().iterator();attendeeIter.hasNext();){
			String attendeeAddress = (String)attendeeIter.next();
			String[] names = StringUtils.splitAtFirstIndex(attendeeAddress, '@');
			if(names[0] != null && names[1] != null){
				String attendeeId = (String)session.invokeWithTwoArgs(
					stringTable[72], stringTable[70],
					names[0], names[1]);
				if(attendeeId != null && attendeeId.equals(domainName)){
					return attendeeAddress;
				}
			}
		}
		return null;
	}

	//事件是否接受
	public String sendIcalReply(UserKey key, long eventKey, final String response,
		String comment, boolean processReponseFlag) throws Exception{
		CalendarTodo	event = loadEvent(key, eventKey, 1);
		UserAccount owner = session.getSettings().getUserClassByKey(key);
		long	resourceId = ((CalendarItem)event.loadParent()).getResourceId();

		final UserAccount	user;
		if(resourceId == 0){
			user = owner;
		}else{
			user = session.getSettings().getUser(resourceId);
		}

		String	userAddress = getAttendeeAddressForUser(user, event.getAttendees());
		// When the account is not an attendee, the error lists all attendee keys joined by
		// stringTable[114].
		if(userAddress == null)
		{
			StringBuffer stringbuffer = new StringBuffer();
			Iterator iterator2 = event.getAttendees().keySet().iterator();
			while(iterator2.hasNext())
			{
				if(stringbuffer.length() > 0)
				{
					stringbuffer.append(stringTable[114]);
				}
				stringbuffer.append(iterator2.next());
			}
			throw new FreedomException(stringTable[110],
					stringTable[112] + user.getQualifiedName() + stringTable[111] + stringbuffer.toString());
		}
		final VAttendee	attendee = (VAttendee)event.getAttendees().get(userAddress);
		String	locale = MessageCatalog.getUserLocaleName(owner.getUserId());
		String	msg;
		// Type 2 items get the texts for tasks.
		boolean	isRequest = event.getEventType() == 2;
		if(response.equals(ACCEPTED))
		{
			attendee.setStatus(VAttendee.STATUS_ACCEPTED);
			if(isRequest)
			{
				msg = MessageCatalog.formatMessage(locale, stringTable[51], new Object[] {
					event.getName()
				});
			}
			else
			{
				msg = MessageCatalog.formatMessage(locale, stringTable[48], new Object[] {
					event.getName()
				});
			}
		}
		else
		if(response.equals(ACTION_DECLINE))
		{
			attendee.setStatus(VAttendee.STATUS_DECLINED);
			if(isRequest)
			{
				msg = MessageCatalog.formatMessage(locale, stringTable[39], new Object[] {
					event.getName()
				});
			}
			else
			{
				msg = MessageCatalog.formatMessage(locale, stringTable[50], new Object[] {
					event.getName()
				});
			}
		}
		else
		if(response.equals(ACTION_TENTATIVE))
		{
			attendee.setStatus(VAttendee.STATUS_TENTATIVE);
			if(isRequest)
			{
				msg = MessageCatalog.formatMessage(locale, stringTable[56], new Object[] {
					event.getName()
				});
			}
			else
			{
				msg = MessageCatalog.formatMessage(locale, stringTable[63], new Object[] {
					event.getName()
				});
			}
		}
		else
		{
			// An unknown response throws before anything is saved.
			throw new Exception(stringTable[113] + response);
		}
		if(comment != null)
		{
			event.setICalComment(comment);
		}
		// The new status is saved before mail, so a failed send leaves it stored.
		event.save();
		String	replyingtoaphonehome = event.getOwnerAddress();
		if(attendee.getRsvp() && replyingtoaphonehome != null)
		{
			ICalMailDatum	mail = buildICalMail(event, msg, user, stringTable[38]);
			mail.to = replyingtoaphonehome;
			mail.from = userAddress;
			MailService.instance.sendNewMailDirect(key, mail, userAddress, -1L, stringTable[18]);
		}
		if(processReponseFlag)
		{
			final UserAccount	owner2 = user;
			final long	eventKey2 = event.getId();
			// With processReponseFlag the event is later removed for the replying account, without
			// mail.
			session.scheduleTask(2, new Task()
			{
				@Override
			    public void execute()
			        throws Exception
			    {
			    	processEventReply(owner2, eventKey2, false);
				}
			}, false);
		}
		return msg;
	}

	/**
	 * A stored ACL wins. Without one, a resource allows only its own domain and other accounts
	 * allow everyone.
	 */
	public ACLDatum getFreeBusyACL(UserKey key) throws Exception{
		String	userPropertyName = stringTable[203] + key.userID;
		String	acl = UserPreferenceService.instance.getUserPreference(key, defaultCalendarKey,
			userPropertyName);
		if(acl != null){
			return new ACLDatum(acl);
		}
		ACLDatum result = new ACLDatum();

		UserAccount account = sessionManager.getUserClassByKey(key);
		if(account.isResource())
		{
			result.setAllowedDomain(account.getDomainId());
		}else{
			result.setAllowAll(true);
		}

		return result;
	}

	/**
	 * Free/busy of a local account for the viewer, with nothing excluded.
	 */
	public FreeBusySlot[] getFreeBusy(UserKey key, UserAccount owner, long rangeStart, long rangeEnd) throws Exception{
		return getFreeBusySlots(key, owner, rangeStart, rangeEnd, null);
	}

	/**
	 * A calendar without a preference entry counts as selected unless it is linked; with one, it
	 * counts when the value equals stringTable[20], ignoring case.
	 */
	private long[] getSelectedCalendarIds(UserKey key) throws Exception{
		long[] calendarIds = getAllCalendarIds(key, false);
		List selectedCalendars = new ArrayList();
		UserPreferenceGroupDatum calGroup = UserPreferenceService.instance.getGroup(key, stringTable[149]);
		for(int i = 0; i < calendarIds.length; i++)
		{
			UserPreferenceDatum datum = (UserPreferenceDatum)calGroup.getChildByName(Long.toString(calendarIds[i]));
			boolean selected = datum == null ? !((CalendarItem)DatabaseManager.getObject(calendarIds[i], 9)).isLinked() : datum.getValue().equalsIgnoreCase(stringTable[20]);
			if(selected){
				selectedCalendars.add(new Long(calendarIds[i]));
			}
		}

		return CollectionUtils.toLongArray(selectedCalendars);
	}

	/**
	 * Returns merged busy slots of the owner as seen by the viewer, or null when the ACL denies
	 * access. Results are cached in a Hashtable per owner under LOG_KEY, keyed by range, viewer id
	 * and excluded uid.
	 */
	private FreeBusySlot[] getFreeBusySlots(UserKey key, UserAccount owner,
		long rangeStart, long rangeEnd, String excludeUid) throws Exception{
		RuntimeState.checkedEighth(28);
		String cacheKey = Long.toString(owner.getUserId());
		Hashtable cache = (Hashtable)session.getCachedValue(LOG_KEY, cacheKey);
		if(cache == null){
			cache = new Hashtable();
			session.recordMetric(LOG_KEY, cacheKey, cache, 1L, 1L, 1L);
		}

		String	slotvalue = stringTable[206] + rangeStart + '/' + rangeEnd + '/' + (key == null ? "" : String.valueOf(key.userID)) + '/' + excludeUid;
		FreeBusySlot[] slots = (FreeBusySlot[])cache.get(slotvalue);
		if(slots== null){
			UserKey	ownerKey = owner.getUserKey();
			ACLDatum acl = getFreeBusyACL(ownerKey);
			boolean	allowedByACL;
			// An anonymous viewer, key null, is allowed only when the ACL allows all.
			if(key == null){
				allowedByACL = acl.getAllowAll();
			}else{
				allowedByACL = acl.isAllowed(session.getSettings().getUserClassByKey(key));
			}

			if(allowedByACL)
			{
				long[] calendarIds;
				if(owner.isResource())
				{
					CalendarDatum calendar = getOrCreateCalendar(owner);
					calendarIds = (new long[] {
						calendar.getId()
					});
				}
				else
				{
					calendarIds = getSelectedCalendarIds(ownerKey);
				}

				CalendarEventDatumJSP[]	calendarEvents = getEventsJSP(ownerKey, calendarIds, rangeStart, rangeEnd);
				List theSlots = new ArrayList();
				UserAccount userAccount = session.getSettings().getUserClassByKey(ownerKey);
				for(int i = 0; i < calendarEvents.length; i++){
					CalendarEventDatumJSP datum = calendarEvents[i];
					// Events with the excluded uid and those with availability 3 are skipped.
					if(excludeUid != null && datum.uid != null && excludeUid.equals(datum.uid) ||
							datum.getAvailability() == 3)
					{
						continue;
					}
					Map attendees = datum.getAttendees();
					String userAddress = getAttendeeAddressForUser(userAccount, attendees);
					if(userAddress == null){
						continue;
					}
					VAttendee	attendee = (VAttendee)attendees.get(userAddress);
					int status = attendee.getStatus();
					// Only events where the owner takes part and has not declined, delegated or
					// left unanswered make the time busy.
					if(attendee.getRole() != VAttendee.ROLE_NON_PARTICIPANT &&
						status != VAttendee.STATUS_DECLINED && status != VAttendee.STATUS_DELEGATED &&
						status != VAttendee.STATUS_NEEDS_ACTION)
					{
						FreeBusySlot slot = new FreeBusySlot();
						// etype 1 items are shifted from the owner's zone offset to the viewer's
						// and end at 23:59:59 of their last day. With the owner at +2 hours and
						// the viewer at 0, a start moves 7,200,000 ms later.
						if(datum.etype == 1)
						{
							if(key != null)
							{
								TimeZone local = getTimeZone(key);
								TimeZone remote = getTimeZone(ownerKey);
								datum.start_date += remote.getOffset(datum.start_date);
								datum.start_date -= local.getOffset(datum.start_date);
								datum.end_date += remote.getOffset(datum.end_date);
								datum.end_date -= local.getOffset(datum.end_date);
								Calendar calendar = new GregorianCalendar(local);

								calendar.setTimeInMillis(datum.end_date);
								calendar.set(Calendar.HOUR_OF_DAY, 23);
								calendar.set(Calendar.MINUTE, 59);
								calendar.set(Calendar.SECOND, 59);

								datum.end_date = calendar.getTimeInMillis();
							}else{
								Calendar calendar = new GregorianCalendar(getTimeZone(ownerKey));
								calendar.setTimeInMillis(datum.end_date);
								calendar.set(Calendar.HOUR_OF_DAY, 23);
								calendar.set(Calendar.MINUTE, 59);
								calendar.set(Calendar.SECOND, 59);

								datum.end_date = calendar.getTimeInMillis();
							}
						}
						slot.start = datum.start_date;
						slot.end = datum.end_date;
						slot.availability = datum.getAvailability();
						// Each slot is merged into the list instead of just appended.
						slot.mergeInto(theSlots);
					}
				}

				slots = (FreeBusySlot[])theSlots.toArray(new FreeBusySlot[theSlots.size()]);
			}else{
				//no acl to read free busys
				slots = null;
			}
			// Hashtable rejects null values
			if(slots != null){
				cache.put(slotvalue, slots);
			}
		}
		return slots;
	}

	/**
	 * Normalizes the address, adds the caller's domain when none is given, and answers from local
	 * data when MailingListManager resolves it. Otherwise it reads a free/busy URL from the
	 * caller's contacts and fetches and parses it, with caching. Null means unknown or denied.
	 */
	public FreeBusySlot[] getFreeBusy(UserKey key, String emailAddress,
		long timeStart, long timeEnd, String excludeUid) throws Exception
	{
		if(!VirusScanService.enabled)
		{
			return emptyFreeBusy;
		}
		try
		{
			emailAddress = (new InternetAddress(emailAddress)).getAddress();
		}
		catch(AddressException e)
		{
			// An unparseable address throws FreedomException with the address as argument.
			throw new FreedomException(stringTable[194], new Object[] {
				emailAddress
			});
		}
		UserAccount	localuseaccount = session.getSettings().getUserClassByKey(key);
		String[]	parts = StringUtils.splitAtFirstIndex(emailAddress, '@');
		if(parts[1] == null)
		{
			parts[1] = localuseaccount.getDomain().getName();
		}
		String	email = MailingListManager.instance.resolveAlias(parts[0], parts[1]);
		if(email != null)
		{
			UserAccount target;
			String[]	emailparts = StringUtils.splitAtFirstIndex(email, '@');
			if(emailparts[1] == null)
			{
				emailparts[1] = localuseaccount.getDomain().getName();
			}
			target = session.getSettings().getUserClassByName(emailparts[0] + '@' + emailparts[1]);
			return getFreeBusySlots(key, target, timeStart, timeEnd, excludeUid);
		}
		String url = parts[0] + '@' + parts[1];
		InputStream inputStream = null;
		String freeBusyURL = null;
		try
		{
			ContactSearchParameters sp = new ContactSearchParameters();
			sp.email = new StringSearchParameter(url, 4);
			DatumExt datumArray[] = (DatumExt[])session.invokeWithSixArgs(
				stringTable[192], stringTable[197],
				key, sp, new Integer(0), new Integer(100),
				new Integer(1), new Integer(1));
			// The first matching contact with the URL field stringTable[191] wins.
			for(int index = 0; index < datumArray.length && freeBusyURL == null; index++)
			{
				freeBusyURL = ((ContactDatum)datumArray[index].getDatum()).getField(stringTable[191]);
			}

			if(freeBusyURL == null)
			{
				return null;
			}
			FreeBusySlot freeBusy[] = (FreeBusySlot[])session.getCachedValue(freeBusyCacheName, freeBusyURL);
			if(freeBusy != null)
			{
				return freeBusy;
			}
			URL	freeBusyServerURL = new URL(freeBusyURL);
			AbstractLogger.getInstance().logMessageAt(2, stringTable[198] + url + stringTable[196] + freeBusyURL);
			inputStream = freeBusyServerURL.openStream();
			InputStreamReader	reader = new InputStreamReader(inputStream);
			// The fetched data is parsed in the caller's zone.
			freeBusy = FreeBusyIcal.readFreeBusy(reader, getTimeZone(key));
			session.recordMetric(freeBusyCacheName, freeBusyURL, freeBusy, 1L, 600000L, 600000L);
			return freeBusy;
		}
		catch(Throwable e)
		{
			// Any failure while fetching or parsing is logged and null is returned.
			AbstractLogger.getInstance().logMessageAt(2, stringTable[195] + url);
		}
		finally
		{
			if(inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch(Throwable e)
				{
					AbstractLogger.getInstance().logErrorMessageAt(2, stringTable[193] + freeBusyURL, e);
				}
			}
		}

		return null;
	}

	/**
	 * Splits the range into (end - start) / granularity cells, so granularity must be positive; 8
	 * hours at 30 minutes gives 16 cells. Cells start at 3, and all become -1 when free/busy is
	 * unknown. With cells from 9:00 of one hour and one slot from 10:30 to 11:30, cells 10:00 and
	 * 11:00 take the slot's availability and the rest stay 3.
	 */
	public int[] getFreeBusyRow(UserKey key, String emailAddress,
		long timeStart, long timeEnd, long granularity, String excludeEventUid)
		throws Exception
	{
		int[]	freebusyslots = new int[(int)((timeEnd - timeStart) / granularity)];
		for(int index = 0; index < freebusyslots.length; index++)
		{
			freebusyslots[index] = 3;
		}

		int index = 0;
		FreeBusySlot[] freebusy = getFreeBusy(key, emailAddress, timeStart, timeEnd, excludeEventUid);
		for(int index2 = 0; index2 < freebusyslots.length; index2++)
		{
			if(freebusy == null)
			{
				freebusyslots[index2] = -1;
				continue;
			}
			// The slot pointer only moves forward, so slots must be sorted by start; cells after
			// the last slot stay 3.
			if(index >= freebusy.length)
			{
				break;
			}
			long indexStartTime = timeStart + index2 * granularity;
			long indexEndTime = indexStartTime + granularity;
			boolean freebusyPerformed;
			do
			{
				freebusyPerformed = false;
				long fbStartTime = freebusy[index].start;
				long fbEndTime = freebusy[index].end;
				if(fbStartTime < indexEndTime && fbEndTime > indexStartTime)
				{
					freebusyslots[index2] = freebusy[index].availability;
				}
				if(indexStartTime >= fbEndTime)
				{
					index++;
					if(index < freebusy.length)
					{
						freebusyPerformed = true;
					}
				}
			} while(freebusyPerformed);
		}

		return freebusyslots;
	}

	/**
	 * One row per address, in the same order.
	 */
	public int[][] getFreeBusyTable(UserKey key, String[] emailAddressArray,
		long timeStart, long timeEnd, long granularity, String excludeEventUid)
		throws Exception{
		int[][] result = new int[emailAddressArray.length][];
		for(int index = 0; index < emailAddressArray.length; index++){
			result[index] = getFreeBusyRow(key, emailAddressArray[index],
				timeStart, timeEnd, granularity, excludeEventUid);
		}

		return result;
	}

	/**
	 * Writes the calendars in the given mode, with only the default properties.
	 */
	public void publishICalendarStream(UserKey key, long calendarIds[], Writer writer, int mode) throws Exception{
		writeCalendar(key, calendarIds, writer, mode, false);
	}

	/**
	 * Returns the first stored event with this uid in any calendar.
	 */
	private CalendarTodo getEventByUid(String uid)
		throws Exception{
		ListQuery query = beanFactory.query();
		query.addString(uid);
		return (CalendarTodo)query.first();
	}

	/**
	 * Imports parsed events into a calendar the caller may write, rights 2, saving without mail.
	 * An event is skipped when the first stored event with its uid is in this calendar. The first
	 * failure throws with title and dates, and earlier imports stay. Returns the number saved.
	 */
	public int importCalendar(UserKey key, long calendarKey, Reader reader) throws Exception{
		CalendarItem	calendar = getCalendarPSE(key, calendarKey, 2);
		long	calendarId = calendar.getId();
		TimeZone tz = getTimeZone(key);
		List events = ICalendarEventCodec.parseEvents(reader, tz);
		int	revision = 0;
		for(Iterator iterator = events.iterator(); iterator.hasNext();)
		{
			boolean importEvent = true;
			CalendarEventDatum datum = (CalendarEventDatum)iterator.next();
			String	uid = StringUtils.blankToNull(datum.uid);
			if(uid != null)
			{
				CalendarTodo	existingTodo = getEventByUid(uid);
				if(existingTodo != null && existingTodo.getParentId() == calendarId)
				{
					importEvent = false;
				}
			}
			if(!importEvent)
			{
				continue;
			}
			if(Log.isLevelEnabled(2))
			{
				Log.logLevel(2, stringTable[189] + datum.uid + stringTable[187] + datum.title);
			}
			try
			{
				saveEvent(key, calendarId, datum, false);
				revision++;
			}
			catch(Exception e)
			{
				throw new FreedomException(stringTable[186] +
					datum.title + stringTable[188] +
					getDateFormat(key, true).format(new Date(datum.start_date)) + stringTable[185] +
					getDateFormat(key, true).format(new Date(datum.end_date)) + stringTable[190] +
					e.getMessage(), e);
			}
		}

		return revision;
	}

	/**
	 * The owner exports everything in mode 0; anyone else gets mode 2, which leaves out private
	 * items.
	 */
	public int exportCalendar(UserKey key, long calendarKey, Writer out)
		throws Exception{
		CalendarItem	calendar = getCalendarPSE(key, calendarKey, 1);
		int mode;
		if(calendar.getOwner().getUserId() == key.userID)
		{
		    mode = 0;
		}else{
		    mode = 2;
		}

		return writeCalendar(key, new long[]{calendarKey},
			out, mode, true);
	}

  /**
   * Writes events then open tasks of the calendars as one calendar object and returns the count.
   * Mode 2 omits private items, mode 1 masks their title, description and location, and other
   * modes write them unchanged.
   */
  private int writeCalendar(UserKey userKey, long[] uids, Writer writer, int mode, boolean includeAllProperties)
      throws Exception {
    int loopFlag = ControlFlags.loopFlag;
    TimeZone tz = getTimeZone(userKey);
    VersitCalendar vCal = new VersitCalendar(tz);
    vCal.setUid(stringTable[78]);
    // evaluated for its side effects only
    RuntimeState.getDispatcher();
    vCal.setRevision(stringTable[74]
        + NewUserSetup.describeSettings() + stringTable[73]);
    vCal.setTimeZone2(tz);
    vCal.setValue(stringTable[77], stringTable[76]);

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
    LineWriter componentWriter = new LineWriter(writer);
    componentWriter.writeComponent(vCal);
    componentWriter.flush();
    return total;
  }

  /**
   * Publishes the account's own free/busy from one day before now for the configured number of
   * days plus one. With 60 days the end is 61 days after that start, 60 days past now. A bad value
   * is logged and 60 is used.
   */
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

  /**
   * Paged statement whose SQL is its label, with rows loaded through ObjectFactory.
   */
  private class ReminderKeyTask extends PagedStatementBase {
    private static String label = fromXorChars(toXorChars(""));

    @Override
    protected String buildSql() throws Exception {
      return label;
    }

    @Override
    protected RecordLoader getMapper() throws Exception {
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

  /**
   * Paged statement whose SQL is its label, with rows loaded through ObjectFactory.
   */
  private class ShareKeyTask extends PagedStatementBase {

    private static String label = fromXorChars(toXorChars(""));

    @Override
    protected String buildSql() throws Exception {
      return label;
    }

    @Override
    protected RecordLoader getMapper() throws Exception {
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

  /**
   * One queued reminder: recipient address in href, localized subject and body, and the task id
   * for the link.
   */
  private class ReminderMail {

    long taskId;
    String subject;
    String body;
    String href;
  }

  /**
   * Runs on the context's timer thread.
   */
  private class ReminderTask extends TimerTask {

    @Override
    public void run() {
      processReminders();
    }
  }

  /**
   * Passes accounts through unchanged and returns null in place of the excluded one.
   */
  private class ExcludingIterator extends FlatteningIterator {

    private UserAccount excluded;

    ExcludingIterator(Iterator iterator, UserAccount excluded) {
      super(iterator, false);
      this.excluded = excluded;
    }

    @Override
    protected Object transform(Object object) {
      if (((UserAccount) object).equals(excluded)) {
        // output nothing
        return null;
      }

      return object;
    }
  }


  /**
   * Compares instead of subtracting, so large time differences cannot overflow an int.
   */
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

  /**
   * For n ids the label is appended n-1 times between prefix and suffix; getEventsJSP then binds n
   * ids and three timestamps. Three ids give prefix, label, label, suffix.
   */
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
    protected RecordLoader getMapper() throws Exception {
      return ObjectFactory.getInstance();
    }

    @Override
    protected String buildSql() {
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

  /**
   * Built like UidListKey; getEventsJSP binds n ids and then four timestamps.
   */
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
    protected RecordLoader getMapper() throws Exception {
      return ObjectFactory.getInstance();
    }

    @Override
    protected String buildSql() {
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

  // The slices above declare the string table (also read as TEXTS and js, at the same indices)
  // and these constants, but none assigned them: they are filled here, hidden like the rest.
  static {
    stringTable = new String[210];
    for (int i = 0; i < stringTable.length; i++) {
      stringTable[i] = fromXorChars(toXorChars(""));
    }
    TEXTS = stringTable;
    js = stringTable;
    defaultCalendarKey = fromXorChars(toXorChars(""));
    LOG_KEY = fromXorChars(toXorChars(""));
    REPLY_ACTION = fromXorChars(toXorChars(""));
    ACCEPTED = fromXorChars(toXorChars(""));
    REQUEST_PREFERENCE_KEY = fromXorChars(toXorChars(""));
    ACTION_DECLINE = fromXorChars(toXorChars(""));
    ACTION_TENTATIVE = fromXorChars(toXorChars(""));
    freeBusyCacheName = fromXorChars(toXorChars(""));
    notifier = new NamedStatement(fromXorChars(toXorChars("")));
    objectStore = new LiteralLookup(fromXorChars(toXorChars("")));
    // With no patterns, the common-name matching in processIncomingICal never finds an attendee.
    attendeePatterns = new Pattern[0];
    emptyFreeBusy = new FreeBusySlot[0];
  }
}
