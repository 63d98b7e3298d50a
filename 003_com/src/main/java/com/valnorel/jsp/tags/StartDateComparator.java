/*
 * Orders CalendarEventDatum objects by ascending start_date.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.CalendarEventDatum;

import java.util.Comparator;

class StartDateComparator implements Comparator
{
  public int compare( Object o1, Object o2 )
      {
        CalendarEventDatum c1 = ( CalendarEventDatum )o1;
        CalendarEventDatum c2 = ( CalendarEventDatum )o2;
        // The sign of the difference gives the order; a negative result puts o1 first.
        return ( int ) (c1.start_date - c2.start_date);
      }
    }
