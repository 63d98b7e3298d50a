/*
 * Decides whether an instant lies in a daylight-saving period that recurs each year, bounded by
 * two transitions read from VersitObject components. The constructor parses a start and an end
 * Transition from each component's rule property: month, signed week number with weekday code,
 * hour and minute. containsTime places both transitions in the instant's own year under the
 * inherited timeZone and compares them. timeZone must be set before containsTime is called.
 */
package com.welrelor.versit;

import com.welrelor.util.AbstractLogger;
import com.welrelor.util.CalendarUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Rule for determining if a date lies within an recurring daylight savings
 * change interval.
 */
class RecurringZoneRule extends ZoneRule {
   private static String[] strings = {
         xorDecode(stringToChars("")),
         xorDecode(stringToChars("")),
         xorDecode(stringToChars("")),						//2
         xorDecode(stringToChars("")),
   };

   /**
    * The parameter order is end first, then start.
    */
   RecurringZoneRule (VersitObject endDaylight, VersitObject startDaylight) {
      start = parseTransition(startDaylight);
      end = parseTransition(endDaylight);
   }

   /**
    * Takes the month from the rule map and splits another entry into a leading signed number and a
    * weekday code matched against DAY_CODES. Hour and minute come from a time value's last
    * six-to-two characters. Example: a time value ending in 020000 gives hour 2 and minute 0.
    */
   private Transition parseTransition (VersitObject versitobject) {
      boolean reuseFlag = VersitObject.reuseFlag;
      ContentLine contentline = versitobject.getProperty(strings[3]);
      Transition x = new Transition();
      PropertyMap elementpropertymap = new PropertyMap(contentline);
      // Calendar months are 0-based, hence the -1: a month value of 3 becomes 2.
      x.month = Integer.parseInt((String) elementpropertymap.properties.get(strings[1])) - 1;
      String s = (String)elementpropertymap.properties.get(strings[0]);
      // length of the leading signed week number
      int i = 0;
      while (i < s.length()) {
         char c = s.charAt(i);
         if (c != '-' && c != '+' && (c < '0' || c > '9' && !reuseFlag)) break;
         i++;
         if (reuseFlag) break;
      }
      // Example: -1 followed by a code gives week -1, which Calendar's DAY_OF_WEEK_IN_MONTH treats
      // as the last such weekday of the month. With no leading number, week and weekday both stay
      // 0.
      if (i > 0) {
         x.week = Integer.parseInt(s.substring(0, i).trim());
         String s1 = s.substring(i);
         int j = 0;
         do {
            if (j >= 7) break;
            // weekday becomes the index of the matching DAY_CODES entry; an unmatched code leaves
            // it 0.
            if (DAY_CODES[j].equals(s1)) {
               x.weekday = j;
               if (!reuseFlag) break;
            }
            j++;
         } while (!reuseFlag);
      }
      // CalendarUtil.weekdayAt maps the index to the value that containsTime sets as
      // Calendar.DAY_OF_WEEK.
      x.weekday = CalendarUtil.weekdayAt(x.weekday);
      String s2 = versitobject.getValue(strings[2]).trim();
      int k = s2.length();
      x.minute = Integer.parseInt(s2.substring(k - 4, k - 2));
      x.hour = Integer.parseInt(s2.substring(k - 6, k - 4));
      return x;
   }

   /**
    * Builds both transitions in time1's year by setting month, weekday, week-in-month, hour and
    * minute on a calendar at time1, so other fields such as seconds come from time1. If start
    * precedes end, the period lies between them. Example: start in March and end in October
    * matches June, while start in October and end in March matches January.
    */
   boolean containsTime (long time1) {
      boolean reuseFlag = VersitObject.reuseFlag;
      Calendar calendar = new GregorianCalendar(timeZone);
      calendar.setTimeInMillis(time1);
      calendar.set(Calendar.MONTH, start.month);
      calendar.set(Calendar.DAY_OF_WEEK, start.weekday);
      calendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, start.week);
      calendar.set(Calendar.HOUR_OF_DAY, start.hour);
      calendar.set(Calendar.MINUTE, start.minute);
      long l = calendar.getTimeInMillis();
      // The same calendar is reused, so the end instant keeps time1's year and remaining fields.
      calendar.set(Calendar.MONTH, end.month);
      calendar.set(Calendar.DAY_OF_WEEK, end.weekday);
      calendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, end.week);
      calendar.set(Calendar.HOUR_OF_DAY, end.hour);
      calendar.set(Calendar.MINUTE, end.minute);
      long l1 = calendar.getTimeInMillis();
      if (l < l1 && l < time1 && l1 > time1) {
         return true;
      }
      // Wrapped period: start lies after end within the year, so matching times are those after
      // start or before end. All comparisons exclude the transition instants themselves.
      if (l > l1 && time1 > l) {
         return true;
      }
      if (l > l1 && l1 > time1) {
         return true;
      } else {
         if (reuseFlag) {
            int loglevel = AbstractLogger.level;
            AbstractLogger.level = loglevel +1;
         }
         return false;
      }
   }

   /**
    * Seven weekday codes, indexed 0 to 6. parseTransition compares the text after the week number
    * against them.
    */
   private static final String DAY_CODES[] = {
         xorDecode(stringToChars("")),
         xorDecode(stringToChars("")),
         xorDecode(stringToChars("")),
         xorDecode(stringToChars("")),
         xorDecode(stringToChars("")),
         xorDecode(stringToChars("")),
         xorDecode(stringToChars("")),

   };
   Transition start;
   Transition end;

   /**
    * Fields ready for Calendar: month 0-based, week as DAY_OF_WEEK_IN_MONTH, weekday as mapped by
    * CalendarUtil.weekdayAt, and hour and minute in 24-hour time.
    */
   class Transition {

      int month;
      int week;
      int weekday;
      int hour;
      int minute;
   }

   /* ====================================== Decoding routine ======================================== */
   private static char[] stringToChars(String normal) {
      char[] encoded= normal.toCharArray();
      if (encoded.length < 2) {
         encoded[0] ^= 'w';
      }
      return encoded;
   }
   private static String xorDecode(char[] encoded) {
      char[] decoded = encoded;
      char mask = 'w';
      for (int k = 0; k < decoded.length; k++) {
         swith: switch (k % 5) {
            case 0:
               mask = 86;
               break swith;
            case 1:
               mask = 76;
               break swith;
            case 2:
               mask = 11;
               break swith;
            case 3:
               mask = 9;
               break swith;
            default:
               mask = 119;
         }
         decoded[k] ^= mask;
      }
      return new String(decoded).intern();
   }

}
