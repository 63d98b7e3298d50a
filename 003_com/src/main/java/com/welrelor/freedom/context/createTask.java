package com.welrelor.freedom.context;

import com.welrelor.freedom.common.FreedomFileEntry;

import java.text.MessageFormat;
import java.util.Comparator;

/**
 * Orders the entries of a folder listing (folders first, then by name) and
 * fills the naming error messages of FreedomContext.
 */
class createTask implements Comparator {

   public int compare(Object o1, Object o2) {
      FreedomFileEntry e1 = (FreedomFileEntry) o1;
      FreedomFileEntry e2 = (FreedomFileEntry) o2;
      if (e1.getType() != e2.getType()) {
         return e1.getType() - e2.getType();
      }
      return e1.getName().compareToIgnoreCase(e2.getName());
   }

   static String formatMessage(String pattern, Object arg) {
      return MessageFormat.format(pattern, new Object[] { arg });
   }
}
