/*
 * Comparator that orders Datum objects by ascending id.
 */
package com.welrelor.freedom.cache;

import com.welrelor.freedom.common.Datum;

import java.util.Comparator;

/**
 * Orders data of a MailSource by their id.
 */
class MailSource$2 implements Comparator {
   final MailSource outer;

   MailSource$2(MailSource mailsource) {
      outer = mailsource;
   }

   public int compare(Object obj, Object obj1) {
      Datum first = (Datum)obj;
      Datum second = (Datum)obj1;
      // Ids 3 and 5 give -1, ids 5 and 3 give 1, and equal ids give 0.
      return first.getId() <= second.getId() ? first.getId() >= second.getId() ? 0 : -1 : 1;
   }
}
