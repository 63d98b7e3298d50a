/*
 * Decides whether an instant falls inside a daylight-saving interval bounded by two fixed
 * instants, with a same-year check when the interval wraps. The three package-level fields must be
 * set before containsTime is called.
 */
package com.welrelor.versit;

import com.welrelor.util.CalendarUtil;

import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Rule for determining if a date lies within an absolute daylight savings change
 * interval.
 */

class AbsoluteZoneRule extends ZoneRule {
   /**
    * Zone used for the year comparisons in the wrapped case. It is separate from the inherited
    * timeZone field.
    */
   TimeZone timeZone2;
   long startMillis;
   long endMillis;

   boolean containsTime (long time1) {
      // Both bounds are exclusive: a time equal to startMillis or endMillis is not matched here.
      if (startMillis < time1 && endMillis > time1) {
         return true;
      }
      // When start lies after end, the interval wraps. A time after start then counts only if
      // CalendarUtil.yearsBetween reports 0 between it and start under timeZone2, and a time
      // before end only if it reports 0 against end.
      if (startMillis > endMillis)
         if (time1 > startMillis) {
            GregorianCalendar startCalendar = new GregorianCalendar(timeZone2);
            startCalendar.setTimeInMillis(startMillis);
            GregorianCalendar timeCalendar = new GregorianCalendar(timeZone2);
            timeCalendar.setTimeInMillis(time1);
            int i = CalendarUtil.yearsBetween(startCalendar, timeCalendar);
            if (i == 0) {
               return true;
            }
         } else if (time1 < endMillis) {
            GregorianCalendar endCalendar = new GregorianCalendar(timeZone2);
            endCalendar.setTimeInMillis(endMillis);
            GregorianCalendar timeCalendar = new GregorianCalendar(timeZone2);
            timeCalendar.setTimeInMillis(time1);
            int j = CalendarUtil.yearsBetween(endCalendar, timeCalendar);
            if (j == 0) {
               return true;
            }
         }
      return false;
   }
}
