/*
 * Wraps a ContentLine's values as a map from each upper-cased key to the text after its first '='.
 */
package com.welrelor.versit;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Serves as a wrapper to a ContentLine allowing easy access to the
 * ContentLine's parameter list.
 */

public class PropertyMap {
   Map properties;

   /**
    * Each value is upper-cased whole, so keys and values both come out in upper case. Entries
    * without '=' or with nothing after it are skipped, and a later duplicate key replaces an
    * earlier one. Example: freq=weekly stores FREQ mapped to WEEKLY.
    */
   public PropertyMap (ContentLine contentline) {
      boolean reuseFlag = VersitObject.reuseFlag;
      properties = new HashMap();
      Iterator iterator = contentline.getValues();
      do {
         if (!iterator.hasNext()) break;
         String s = ((String)iterator.next()).toUpperCase();
         int i = s.indexOf('=');
         if (i != -1 && i < s.length() - 1) {
            String s1 = s.substring(0, i).toUpperCase();
            String s2 = s.substring(i + 1);
            properties.put(s1, s2);
         }
         if (reuseFlag) break;
      } while (true);
   }

   /**
    * Lookup is case-insensitive because the name is upper-cased, and it returns null for an absent
    * key.
    */
   public String getValue (String name) {
      return (String)properties.get(name.toUpperCase());
   }
}
