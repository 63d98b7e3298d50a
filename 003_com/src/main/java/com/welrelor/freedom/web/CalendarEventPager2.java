package com.welrelor.freedom.web;

import com.welrelor.freedom.common.CalendarEventDatumJSP;
import com.welrelor.freedom.common.CalendarSearchParameters;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.service.CalendarService;

public class CalendarEventPager2 extends AbstractPager {
  /**
   * Both codes start at -1, a value no mapping produces, so the first search always counts as
   * changed.
   */
  private int sortOrder = -1;
  private int eventFilter = -1;
  private long[] calendarIds;
  private UserKey userKey;
  CalendarSearchParameters searchParameters;
  /**
   * Filled by fetchCount and read by fetchRange; it stays null while calendarIds is empty.
   */
  private DatumExt[] results;
  private static String[] strings = { decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")),
    decodeString(decodeChars("")), };

  public CalendarEventPager2(HandlerServlet.RequestHandler handler, ServerContext context, UserKey userKey, long[] calendarIds, CalendarSearchParameters searchParameters)
    throws Exception
  {
    super(handler, context);
    this.calendarIds = calendarIds;
    this.userKey = userKey;
    this.searchParameters = searchParameters;
  }

  public Datum[] search(String filterName, String sortName, int pNumRecords, int pFrom)
    throws Exception
  {
    int n = HandlerServlet.debugFlag;
    int i;
    // Filter codes: null gives 0 when the search parameters ask for events and 1 otherwise.
    // strings[4], [3], [5], [2] and [0] give 0 to 4 in that order, and any other name gives 0.
    // While debugFlag is zero, each match leaves the block at once.
    filter: {
      if (filterName == null) {
        if (this.searchParameters.getSearchEvents()) {
          i = 0;
          if (n == 0) break filter;
        }
        i = 1;
        if (n == 0) break filter;
      }
      if (filterName.equals(strings[4])) {
        i = 0;
        if (n == 0) break filter;
      }
      if (filterName.equals(strings[3])) {
        i = 1;
        if (n == 0) break filter;
      }
      if (filterName.equals(strings[5])) {
        i = 2;
        if (n == 0) break filter;
      }
      if (filterName.equals(strings[2])) {
        i = 3;
        if (n == 0) break filter;
      }
      if (filterName.equals(strings[0])) {
        i = 4;
        if (n != 0) i = 0;
      } else {
        i = 0;
      }
    }
    int j;
    // Sort code: strings[1] gives 0, and null or any other name gives 1.
    order: {
      if (sortName == null) {
        j = 1;
        if (n == 0) break order;
      }
      if (sortName.equals(strings[1])) {
        j = 0;
        if (n != 0) j = 1;
      } else {
        j = 1;
      }
    }
    // the cached results are reloaded when the filter or the sort order changes
    boolean changed = (j != this.sortOrder) || (i != this.eventFilter);
    this.sortOrder = j;
    this.eventFilter = i;
    super.loadPage(pNumRecords, pFrom, changed);
    return getPage();
  }

  @Override
  protected Datum[] fetchRange(int pNumRecords, int pFrom)
    throws Exception
  {
    int n = HandlerServlet.debugFlag;
    if (this.calendarIds.length == 0) {
      return new CalendarEventDatumJSP[0];
    }

    // Clamps the page to the results that remain. With 25 results, pFrom 20 and pNumRecords 10,
    // only 5 records are built.
    int calAvailNumRecords = this.results.length - pFrom;
    if (pNumRecords > calAvailNumRecords) {
      pNumRecords = calAvailNumRecords;
    }

    CalendarEventDatumJSP[] records = new CalendarEventDatumJSP[pNumRecords];
    for (int m = 0; m < pNumRecords; m++) {
      DatumExt row = this.results[(pFrom + m)];
      records[m] = ((CalendarEventDatumJSP)row.getDatum());
      // Each record's calendarId comes from its row's attribute, cast to Long.
      records[m].calendarId = ((Long)row.getAttribute());
      if (n != 0) break;
    }

    return records;
  }

  @Override
  protected int fetchCount()
    throws Exception
  {
    if (this.calendarIds.length == 0) {
      return 0;
    }

    // The service receives the fixed values 0 and 1000 along with the current filter and sort
    // codes. The count is the length of the array it returns.
    this.results = CalendarService.instance.searchEvents(this.userKey, this.searchParameters, this.calendarIds, 0, 1000, this.eventFilter, this.sortOrder);
    return this.results.length;
  }

  /**
   * Returns the stored array itself, so a caller's changes show up in later fetches.
   */
  public long[] getCalendarIds()
  {
    return this.calendarIds;
  }

  // first step of decoding an embedded string
  private static char[] decodeChars(String value)
  {
    char[] chars = value.toCharArray();

    // Only input shorter than two characters has its first character XORed with 'z'.
    if (chars.length < 2) {
      char p = (char)(chars[0] ^ 'z');
      chars[0] = p;
    }
    return chars;
  }

  // XORs each character with a repeating five-character key
  private static String decodeString(char[] encoded)
  {
    char[] chars = encoded;
    int length = chars.length;
    for (int n = 0; length > n; n++) {
      char[] array = chars;
      int index = n;
      // Index 8 gives 8 % 5 = 3, so that character is XORed with ';'. The result is interned.
      array[index] = (char)(array[index] ^ (
        n % 5 == 0 ? 'C' : 
        n % 5 == 1 ? 'w' : 
        n % 5 == 2 ? '\006' : 
        n % 5 == 3 ? ';' : 'z'));
    }

    return new String(chars).intern();
  }
}
