/*
 * Serves one page at a time of a user's calendar events, narrowed by two integer filter codes.
 * fetchFiltered turns the filter strings into codes and stores them. It then asks the inherited
 * paging logic for a window, forcing a refetch when either code changed. On a refetch, that logic
 * calls fetchCount, which runs the search with the stored codes and keeps the results. It then
 * calls fetchPage, which slices those kept results, so fetchCount has to run before fetchPage for
 * a new filter.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.CalendarEventDatumJSP;
import com.welrelor.freedom.common.CalendarSearchParameters;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.DatumExt;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.mail2.CalendarSearcher;
import com.welrelor.freedom.web2.BaseServlet;

/**
 * Paged list of calendar events found by CalendarSearcher.
 */
public class CalendarEventList extends PagedDatumList {
    /**
     * Filter codes used by the previous fetch. They start at -1, which no mapping produces, so the
     * first fetchFiltered call always forces a refresh.
     */
    private int lastSecondaryFilter;
    private int lastPrimaryFilter;
    /**
     * Ids passed in at construction. An empty array makes fetchCount and fetchPage return at once
     * without searching.
     */
    private long eventIds[];
    private UserKey userKey;
    CalendarSearchParameters searchParameters;
    /**
     * Results of the most recent search, set by fetchCount. Each entry pairs an event datum with
     * an attribute that fetchPage reads as its calendar id.
     */
    private DatumExt searchResults[];
    /**
     * Filter keywords compared by fetchFiltered: indexes 0 to 4 choose primary codes and index 5
     * chooses secondary code 0.
     */
    private static String keywords[] = {
        xorDecode(toXorChars(""))
        ,xorDecode(toXorChars(""))
        ,xorDecode(toXorChars(""))
        ,xorDecode(toXorChars(""))
        ,xorDecode(toXorChars(""))
        ,xorDecode(toXorChars(""))
        };

    public CalendarEventList(BaseServlet.BaseHandler session, ServerContext connection, UserKey userKey, long eventIds[], CalendarSearchParameters searchParameters)
        throws Exception
    {
        super(session, connection);
        lastSecondaryFilter = -1;
        lastPrimaryFilter = -1;
        this.eventIds = eventIds;
        this.userKey = userKey;
        this.searchParameters = searchParameters;
    }

    /**
     * With BaseServlet.controlFlag at 0, a null filter gives 0 when the search parameters ask to
     * search events, else 1. keywords[4], [0], [3], [1] and [2] give 0, 1, 2, 3 and 4, and any
     * other string gives 0. A null or unmatched secondaryFilter gives 1, and keywords[5] gives 0.
     */
    public Datum[] fetchFiltered(String filter, String secondaryFilter, int count, int offset)
        throws Exception
    {
        int flag = BaseServlet.controlFlag;
        int primaryFilter;
        primary:
        {
            if(filter == null)
            {
                if(searchParameters.getSearchEvents())
                {
                    primaryFilter = 0;
                    if(flag == 0)
                        break primary;
                }
                primaryFilter = 1;
                if(flag == 0)
                    break primary;
            }
            if(filter.equals(keywords[4]))
            {
                primaryFilter = 0;
                if(flag == 0)
                    break primary;
            }
            if(filter.equals(keywords[0]))
            {
                primaryFilter = 1;
                if(flag == 0)
                    break primary;
            }
            if(filter.equals(keywords[3]))
            {
                primaryFilter = 2;
                if(flag == 0)
                    break primary;
            }
            if(filter.equals(keywords[1]))
            {
                primaryFilter = 3;
                if(flag == 0)
                    break primary;
            }
            if(filter.equals(keywords[2]))
            {
                primaryFilter = 4;
                if(flag != 0)
                    primaryFilter = 0;
            } else
            {
                primaryFilter = 0;
            }
        }
        int currentSecondaryFilter;
        secondary:
        {
            if(secondaryFilter == null)
            {
                currentSecondaryFilter = 1;
                if(flag == 0)
                    break secondary;
            }
            if(secondaryFilter.equals(keywords[5]))
            {
                currentSecondaryFilter = 0;
                if(flag != 0)
                    currentSecondaryFilter = 1;
            } else
            {
                currentSecondaryFilter = 1;
            }
        }
        // Comparing against the previous codes makes a filter change recount and refetch even when
        // count and offset match the cached page. For example, switching the primary code from 1
        // to 2 at offset 0 runs the search again.
        boolean forceRefresh = currentSecondaryFilter != lastSecondaryFilter || primaryFilter != lastPrimaryFilter;
        lastSecondaryFilter = currentSecondaryFilter;
        lastPrimaryFilter = primaryFilter;
        super.fetchWindow(count, offset, forceRefresh);
        return getItems();
    }

    protected Datum[] fetchPage(int count, int offset)
        throws Exception
    {
        int flag = BaseServlet.controlFlag;
        // With no ids, fetchCount never searched, so searchResults may still be null; returning
        // early keeps it untouched.
        if(eventIds.length == 0)
            return new CalendarEventDatumJSP[0];
        // Clamps count to what remains after offset. With 30 results, offset 25 and count 25, only
        // 5 items are built.
        int overflow = searchResults.length - offset;
        if(count > overflow)
            count = overflow;
        CalendarEventDatumJSP results[] = new CalendarEventDatumJSP[count];
        int i = 0;
        while(i < count)
        {
            DatumExt searchResult = searchResults[offset + i];
            // The attribute of each result is cast to Long and stored as that datum's calendarId.
            results[i] = (CalendarEventDatumJSP)searchResult.getDatum();
            results[i].calendarId = (Long)searchResult.getAttribute();
            i++;
            if(flag != 0)
                break;
        }
        return results;
    }

    protected int fetchCount()
        throws Exception
    {
        if(eventIds.length == 0)
            return 0;
        // Uses the codes saved by the last fetchFiltered call, with the fixed arguments 0 and
        // 1000, and keeps the results for fetchPage.
        searchResults = CalendarSearcher.instance.searchEvents(userKey, searchParameters, eventIds, 0, 1000, lastPrimaryFilter, lastSecondaryFilter);
        return searchResults.length;
    }

    public long[] getEventIds()
    {
        return eventIds;
    }

    private static char[] toXorChars(String in)
    {
        char[] chars = in.toCharArray();
        if(chars.length < 2)
            chars[0] ^= 0x69;
        return chars;
    }

    /**
     * XORs each character in place with a mask chosen by its index mod 5, then interns the result
     * so equal strings share one instance.
     */
    private static String xorDecode(char a[])
    {
        int i = 0;
        for(int j = a.length; i < j; i++)
            switch(i % 5)
            {
            case 3: // '\003'
                a[i] ^= 0x2b;
                break;

            case 2: // '\002'
                a[i] ^= 0x59;
                break;

            case 1: // '\001'
                a[i] ^= 0xf;
                break;

            case 0: // '\0'
                a[i] ^= 0x18;
                break;

            default:
                a[i] ^= 0x69;
                break;
            }

        return (new String(a)).intern();
    }
}
