/*
 * Finds existing contacts or calendar entries that correspond to one incoming item read from a
 * vCard or iCalendar stream. setDataElement must run before execute: it parses the element's
 * stream into searchDatum, as a contact when the connection is a ContactFolderConnection and as a
 * calendar event otherwise. execute picks the contact or calendar path from the datum's runtime
 * type. Candidates come either from a service search or from a full folder load kept in a shared
 * runtime cache, and matchContacts or isSameEvent filters them. Failures are logged and the caller
 * receives an empty iterator wrapped by the connection.
 */
package com.welrelor.freedom.element;

import com.calmezo.io.AuthenticationException;
import com.calmezo.io.datastore.DataElement;
import com.calmezo.io.datastore.DataFolderConnection;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.FindDataElementQuery;
import com.welrelor.freedom.common.CalendarEventDatum;
import com.welrelor.freedom.common.CalendarEventDatumJSP;
import com.welrelor.freedom.common.CalendarSearchParameters;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.ContactSearchParameters;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.StringSearchParameter;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.calendar.ical.ICalendarEventCodec;
import com.welrelor.freedom.calendar.ical.VCardMapper;
import com.welrelor.freedom.service.CalendarService;
import com.welrelor.freedom.service.ContactService;
import com.welrelor.freedom.mail2.SyncMetaService;
import com.welrelor.util.DateUtil;
import com.welrelor.util.EmptyIterator;
import com.welrelor.util.Log;
import com.welrelor.util.StringUtils;
import com.welrelor.versit.ContentLineReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

public class ContactCalendarQuery
  implements FindDataElementQuery
{
  /**
   * Supplies the data folder, authentication through closeAll().authenticate(), and the wrapper
   * for the result iterator.
   */
  private FolderConnection connection;
  /**
   * Item to match. It stays null when setDataElement was never called or its first parse failed,
   * and execute then returns no matches.
   */
  private Datum searchDatum;
  /**
   * Cache region shared by contact lists, event lists and task lists; the suffixes appended to the
   * keys keep them apart.
   */
  private static final String cacheName = decode(toChars(""));

  /**
   * Log texts and field names read by index below, so the order of this array must stay aligned
   * with every strings[n] use.
   */
  private static String[] strings = { decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")) };

  ContactCalendarQuery(FolderConnection element)
  {
    this.connection = element;
  }

  public DataFolderConnection getDataFolderConnection()
  {
    return this.connection;
  }

  public DataSetIterator execute()
    throws IOException
  {
    Log.logLevel(154, strings[36]);
    Iterator matches = null;

    // Any Throwable from the lookup is logged, not thrown, so to the caller a failed search looks
    // the same as a search with no match.
    try {
      if ((this.searchDatum != null) && ((this.searchDatum instanceof ContactDatum)))
      {
        matches = findContactMatches((ContactDatum)this.searchDatum);
      }
      else if ((this.searchDatum != null) && ((this.searchDatum instanceof CalendarEventDatum)))
      {
        matches = findCalendarMatches((CalendarEventDatum)this.searchDatum);
      }
    }
    catch (Throwable e)
    {
      Log.logWithCodeAndError(154, 0, strings[0], e);
    }

    // Datum types other than contact or event, and all failures, end here, so wrapIterator is
    // always given a non-null iterator.
    if (matches == null) {
      matches = EmptyIterator.getInstance();
    }
    Log.logLevel(154, strings[35]);
    return this.connection.wrapIterator(matches);
  }

  public void setDataElement(DataElement element)
  {
    try {
      // Failures are reported only in the log. searchDatum is assigned after the parse completes,
      // so a throwing parse leaves any earlier value in place.
      InputStreamReader in = new InputStreamReader(element.getInputStream());

      ContentLineReader reader = new ContentLineReader(in);
      if ((this.connection instanceof ContactFolderConnection))
      {
        ContactDatum addressBarDatum = new ContactDatum();
        VCardMapper.fillDatum(reader.readComponent(), addressBarDatum);
        this.searchDatum = addressBarDatum;
      } else {
        // Event times are read in the authenticated user's time zone, the same zone isSameEvent
        // later uses to compare due dates.
        this.searchDatum = ICalendarEventCodec.parseEvent(reader, CalendarService.getTimeZone(getUserKey()));
      }
    }
    catch (Throwable e)
    {
      Log.logWithCodeAndError(154, 0, strings[0], e);
    }
  }

  public void close() throws IOException
  {
  }

  /**
   * Authenticates again on each call; a single search calls this several times, once per service
   * request.
   */
  private UserKey getUserKey() throws AuthenticationException {
    return this.connection.closeAll().authenticate();
  }

  private Iterator findContactMatches(ContactDatum unknownDatum) throws Exception {
    Collection matches = new ArrayList();
    // One collectContacts pass per id group of the ProfileFolder, with the matches of all groups
    // gathered into a single list.
    long[][] idArrays = ((ProfileFolder)this.connection.getDataFolder()).getIdGroups();
    for (int i = 0; i < idArrays.length; i++) {
      collectContacts(matches, unknownDatum, idArrays[i]);
    }

    return matches.iterator();
  }

  /**
   * The key is the user ID followed by "_" and each folder id in turn. For example, user 42 with
   * path {7, 9} gives "42_7_9". An empty path gives the user ID alone, and a null path appends a
   * fixed suffix instead.
   */
  private String buildCacheKey(long[] baseFolder) throws Exception {
    StringBuffer buf = new StringBuffer();
    buf.append(getUserKey().userID);
    if (baseFolder == null)
      buf.append(strings[34]);
    else {
      for (int j = 0; j < baseFolder.length; j++) {
        long id = baseFolder[j];
        buf.append('_');
        buf.append(id);
      }
    }
    return buf.toString();
  }

  private void collectContacts(Collection matches, ContactDatum unknownDatum, long[] baseFolder) throws Exception
  {
    // When SyncMetaService.ready is set, a name search through ContactService is used; otherwise
    // the whole folder is loaded, from the cache when possible.
    if (SyncMetaService.ready)
      searchContactsInFolder(matches, unknownDatum, baseFolder);
    else
      loadContactsCached(matches, unknownDatum, baseFolder);
  }

  private void searchContactsInFolder(Collection matches, ContactDatum unknownDatum, long[] baseFolder)
    throws Exception
  {
    ContactSearchParameters searchParas = new ContactSearchParameters();

    searchParas.baseFolderIdPath = baseFolder;

    // The name falls back across three fields in order, and each later field is used only when the
    // one before is null or blank.
    String name = unknownDatum.getField(strings[14]);
    if (StringUtils.isNullOrBlank(name))
      name = unknownDatum.getField(strings[13]);
    if (StringUtils.isNullOrBlank(name))
      name = unknownDatum.getField(strings[12]);
    StringSearchParameter fullNameParam = new StringSearchParameter(name, 2);
    searchParas.firstMiddleLast = fullNameParam;
    searchParas.recursive = false;

    // The search only narrows the candidates; matchContacts still applies the full name and
    // phone-or-organization rule to every result.
    DatumExt[] results = ContactService.instance.searchContacts(getUserKey(), searchParas, 0, 100, 1, 1);

    ContactDatum[] addressBookEntries = new ContactDatum[results.length];
    for (int j = 0; j < results.length; j++) {
      addressBookEntries[j] = ((ContactDatum)results[j].getDatum());
    }
    matchContacts(addressBookEntries, unknownDatum, matches);
  }

  private void loadContactsCached(Collection matches, ContactDatum unknownDatum, long[] baseFolder)
    throws Exception
  {
    // The suffix keeps contact lists apart from the event and task lists stored under the same
    // region and folder key.
    String cacheKey = buildCacheKey(baseFolder) + strings[15];
    ContactDatum[] addressBookEntries = (ContactDatum[])RuntimeState.getService().getCached(cacheName, cacheKey);
    if (addressBookEntries == null) {
      addressBookEntries = ContactService.instance.getContacts(getUserKey(), baseFolder);
      // Only a cache miss loads the folder, and the array is then stored so later queries for the
      // same user and path reuse it.
      RuntimeState.getService().putCached(cacheName, cacheKey, addressBookEntries, 1L, 15000L, 15000L);
    }

    matchContacts(addressBookEntries, unknownDatum, matches);
  }

  // a contact matches on name plus the first non-empty field that is equal, or when all those fields are empty
  private void matchContacts(ContactDatum[] addressBookEntries, ContactDatum unknownDatum, Collection matches)
  {
    for (int i = 0; i < addressBookEntries.length; i++) {
      ContactDatum addressBarDatum = addressBookEntries[i];
      // Full names are compared case-insensitively. When the stored contact's full name is empty,
      // a single other field is compared instead, so two contacts without names can still pair up
      // on that field.
      boolean sameFullName = addressBarDatum.getFullName().length() > 0 ? addressBarDatum.getFullName().equalsIgnoreCase(unknownDatum.getFullName()) : addressBarDatum.getField(strings[20]).equalsIgnoreCase(unknownDatum.getField(strings[20]));

      if (sameFullName) {
        boolean sameCell = addressBarDatum.getField(strings[25]).equalsIgnoreCase(unknownDatum.getField(strings[25]));
        boolean samePhone = addressBarDatum.getField(strings[24]).equalsIgnoreCase(unknownDatum.getField(strings[24]));

        boolean samePager = addressBarDatum.getField(strings[16]).equalsIgnoreCase(unknownDatum.getField(strings[16]));
        boolean sameOrg = addressBarDatum.getField(strings[22]).equalsIgnoreCase(unknownDatum.getField(strings[22]));
        // Emptiness is tested on the stored contact only. An empty stored field therefore never
        // matches through its own branch, even when the incoming field is empty too.
        boolean emptyCell = addressBarDatum.getField(strings[25]).length() == 0;
        boolean emptyPhone = addressBarDatum.getField(strings[24]).length() == 0;
        boolean emptyPager = addressBarDatum.getField(strings[16]).length() == 0;
        boolean emptyOrg = addressBarDatum.getField(strings[22]).length() == 0;

        // The checks run in the order cell, phone, pager, organization, and the first hit adds the
        // contact, so each entry is added at most once. For example, with the cell empty and the
        // phones both "555", the phone branch adds it. The last branch accepts on the name alone
        // when all four stored fields are empty, whatever the incoming item holds.
        if ((!emptyCell) && (sameCell)) {
          Log.logLevel(154, strings[26] + addressBarDatum.getFullName() + strings[23] + unknownDatum.getField(strings[25]));

          matches.add(addressBarDatum);
        }
        else if ((!emptyPhone) && (samePhone)) {
          Log.logLevel(154, strings[26] + addressBarDatum.getFullName() + strings[19] + unknownDatum.getField(strings[24]));

          matches.add(addressBarDatum);
        }
        else if ((!emptyPager) && (samePager)) {
          Log.logLevel(154, strings[26] + addressBarDatum.getFullName() + strings[21] + unknownDatum.getField(strings[16]));

          matches.add(addressBarDatum);
        }
        else if ((!emptyOrg) && (sameOrg)) {
          Log.logLevel(154, strings[26] + addressBarDatum.getFullName() + strings[17] + unknownDatum.getField(strings[22]));

          matches.add(addressBarDatum);
        }
        else if ((emptyOrg) && (emptyPhone) && (emptyPager) && (emptyCell)) {
          Log.logLevel(154, strings[26] + addressBarDatum.getFullName() + strings[18]);

          matches.add(addressBarDatum);
        }
      }
    }
  }

  private Iterator findCalendarMatches(CalendarEventDatum toMatch) throws Exception
  {
    // This tests SyncMetaService.enabled, not the ready flag the contact path tests, to choose
    // between a title search and a scan of the whole folder.
    if (SyncMetaService.enabled)
      return searchCalendarByTitle(toMatch);
    return findCalendarEventsInFolder(toMatch);
  }

  private Iterator findCalendarEventsInFolder(CalendarEventDatum toMatch)
    throws Exception
  {
    long[] folderPath = ((CalendarFolder)this.connection.getDataFolder()).fetchIds();
    String cacheKeyPrefix = buildCacheKey(folderPath);
    Collection matches = new ArrayList();
    CalendarEventDatumJSP[] events = null;
    boolean loaded = false;
    String cacheKey;
    // etype 2 takes the task path here and in isSameEvent; tasks and events are cached under
    // different key suffixes.
    if (toMatch.etype == 2) {
      cacheKey = cacheKeyPrefix + strings[28];
      events = (CalendarEventDatumJSP[])RuntimeState.getService().getCached(cacheName, cacheKey);

      if (events == null) {
        events = CalendarService.instance.getAllTasks(getUserKey(), folderPath, 0, 1, 0);
        loaded = true;
      }

      for (int i = 0; i < events.length; i++) {
        CalendarEventDatumJSP candidate = events[i];
        if (isSameEvent(toMatch, candidate)) {
          matches.add(candidate);
        }
      }
    } else {
      cacheKey = cacheKeyPrefix + strings[27];
      events = (CalendarEventDatumJSP[])RuntimeState.getService().getCached(cacheName, cacheKey);

      if (events == null) {
        events = CalendarService.instance.getAllEvents(getUserKey(), folderPath, 0, 1);
        loaded = true;
      }

      for (int i = 0; i < events.length; i++) {
        CalendarEventDatumJSP candidate = events[i];
        if (isSameEvent(toMatch, candidate)) {
          matches.add(candidate);
        }
      }

    }

    // The cache is written only after a miss, once the freshly loaded array has been scanned.
    if (loaded) {
      RuntimeState.getService().putCached(cacheName, cacheKey, events, 1L, 15000L, 15000L);
    }

    return matches.iterator();
  }

  // events match when they start within two hours of each other; tasks when due on the same day or within two hours
  private boolean isSameEvent(CalendarEventDatum unknownEvent, CalendarEventDatum knownEvent) throws Exception
  {
    if (Log.isLevelEnabled(154)) {
      Log.logLevel(154, strings[9] + unknownEvent + strings[2] + knownEvent);
    }

    if (unknownEvent.etype == 2) {
      // For tasks that both have due dates, they match when the due dates fall on the same
      // calendar day in the user's zone or lie less than two hours apart. For example, 23:30 and
      // 00:30 the next day are on different days but one hour apart, so they match.
      if ((knownEvent.has_due_date) && (unknownEvent.has_due_date)) {
        TimeZone tz = CalendarService.getTimeZone(getUserKey());

        Calendar calendar1 = Calendar.getInstance(tz);
        calendar1.setTimeInMillis(knownEvent.end_date);

        Calendar calendar2 = Calendar.getInstance(tz);
        calendar2.setTimeInMillis(unknownEvent.end_date);

        boolean sameDay = DateUtil.isSameDay(calendar1, calendar2);
        long timeDiff = knownEvent.end_date - unknownEvent.end_date;
        boolean rawAlmostEqual = (timeDiff > -7200000L) && (timeDiff < 7200000L);
        if ((sameDay) || (rawAlmostEqual)) {
          Log.logLevel(154, strings[4] + knownEvent.title + strings[7] + new Date(knownEvent.end_date));

          return true;
        }
      }
      // Two tasks with no due date always match. A task with a due date never matches one without,
      // and two dated tasks that fail both tests fall through to false.
      if ((!knownEvent.has_due_date) && (!unknownEvent.has_due_date)) {
        Log.logLevel(154, strings[4] + knownEvent.title + strings[3]);

        return true;
      }Log.logLevel(154, strings[11]);

      return false;
    }

    // The bounds are strict, so starts exactly two hours apart (7200000 ms) do not match through
    // this test.
    long timeDiff = knownEvent.start_date - unknownEvent.start_date;
    if ((timeDiff > -7200000L) && (timeDiff < 7200000L)) {
      Log.logLevel(154, strings[6] + knownEvent.title + strings[5] + new Date(knownEvent.start_date));

      return true;
    }if ((knownEvent.getRecurrencyType() == 0) || (unknownEvent.getRecurrencyType() == 0))
    {
      // Reached when the starts are two hours or more apart and either event has recurrence type
      // 0; no recurrence lookup is done then.
      Log.logLevel(154, strings[10] + timeDiff);

      return false;
    }
    // The known event's occurrence on the day of the unknown start is fetched and compared with
    // the same two-hour window. The later log still reports the original difference.
    CalendarEventDatum appointment = CalendarService.instance.getRecurrenceInDay(getUserKey(), knownEvent, unknownEvent.start_date);
    long dtStart2 = appointment.start_date;
    long recurrenceDiff = dtStart2 - unknownEvent.start_date;
    boolean rawAlmostEqual = (recurrenceDiff > -7200000L) && (recurrenceDiff < 7200000L);
    if (rawAlmostEqual) {
      Log.logLevel(154, strings[1] + knownEvent.title + strings[5] + new Date(knownEvent.start_date) + strings[8] + new Date(appointment.start_date));

      return true;
    }

    Log.logLevel(154, strings[10] + timeDiff);
    return false;
  }

  private Iterator searchCalendarByTitle(CalendarEventDatum toMatch) throws Exception
  {
    CalendarSearchParameters searchParas = new CalendarSearchParameters();
    Collection candidates = new ArrayList();
    long[] baseFolderPath = ((CalendarFolder)this.connection.getDataFolder()).fetchIds();

    // search by the first line of the title, at most 50 characters
    int maxTitleLen = toMatch.title.indexOf('\n');
    // indexOf gives -1 when there is no newline, and a first line under 20 characters is also
    // replaced by the whole title; the length is then capped at 50. For example, an 80-character
    // title with a newline at 10 gives 80 and then 50, while a newline at 30 gives 30.
    if (maxTitleLen < 20)
      maxTitleLen = toMatch.title.length();
    if (maxTitleLen > 50) {
      maxTitleLen = 50;
    }
    // The task branch mirrors the event branch below, apart from the two search flags and one
    // numeric search argument.
    if (toMatch.etype == 2) {
      searchParas.setSearchEvents(false);
      searchParas.setSearchTasks(true);
      searchParas.setTitle(new StringSearchParameter(toMatch.title.substring(0, maxTitleLen), 3));

      DatumExt[] events = CalendarService.instance.searchRawEvents(getUserKey(), searchParas, baseFolderPath, 0, 100, 2, 1);

      if (events.length == 0) {
        Log.logLevel(154, strings[30] + toMatch.title + "");
      }

      for (int i = 0; i < events.length; i++) {
        CalendarEventDatum candidate = (CalendarEventDatum)events[i].getDatum();
        if (isSameEvent(toMatch, candidate)) {
          candidates.add(candidate);
        }

      }

      // Logged when the title search found entries but none passed isSameEvent, as distinct from
      // the empty-search log above.
      if (candidates.isEmpty()) {
        Log.logLevel(154, strings[32] + toMatch.title + strings[29] + toMatch.start_date);
      }

      return candidates.iterator();
    }
    searchParas.setSearchEvents(true);
    searchParas.setSearchTasks(false);
    searchParas.setTitle(new StringSearchParameter(toMatch.title.substring(0, maxTitleLen), 3));

    DatumExt[] events = CalendarService.instance.searchRawEvents(getUserKey(), searchParas, baseFolderPath, 0, 1000, 2, 1);

    if (events.length == 0) {
      Log.logLevel(154, strings[31] + toMatch.title + "");
    }

    for (int i = 0; i < events.length; i++) {
      CalendarEventDatum candidate = (CalendarEventDatum)events[i].getDatum();
      if (isSameEvent(toMatch, candidate)) {
        candidates.add(candidate);
      }

    }

    if (candidates.isEmpty()) {
      Log.logLevel(154, strings[33] + toMatch.title + strings[29] + toMatch.start_date);
    }

    return candidates.iterator();
  }

  private static char[] toChars(String s)
  {
    char[] charArray = s.toCharArray();

    // For a one-character input, that character is XORed with 0x3 before decode applies its own
    // position key.
    if (charArray.length < 2)
      charArray[0] = ((char)(charArray[0] ^ 0x3));
    return charArray;
  }

  // XOR-decodes the encoded string constants
  private static String decode(char[] decodingData) {
    // The key cycles by position modulo 5; for example, index 7 uses the case 2 key. The result is
    // interned, so equal decoded texts share one instance.
    int length = decodingData.length;

    for (int i = 0; i < length; i++) {
      switch (i % 5) {
      case 0:
        decodingData[i] = ((char)(decodingData[i] ^ 'U'));
        break;
      case 1:
        decodingData[i] = ((char)(decodingData[i] ^ 'i'));
        break;
      case 2:
        decodingData[i] = ((char)(decodingData[i] ^ 0x1));
        break;
      case 3:
        decodingData[i] = ((char)(decodingData[i] ^ 'X'));
        break;
      case 4:
        decodingData[i] = ((char)(decodingData[i] ^ 0x3));
      }
    }
    String result = new String(decodingData);

    result = result.intern();
    return result;
  }
}
