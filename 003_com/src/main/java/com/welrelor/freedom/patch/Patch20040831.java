/*
 * Reworks data along a path chosen by DatabaseType.getDialectCode(). For dialect 4 it reads a list
 * of ids. For each id it runs strings[7] on rows for which two count queries both return zero,
 * then calls context.startServices(), then runs strings[13] for rows missing from the strings[8]
 * lookup. Other dialects run strings[11], then context.startServices(), then strings[6].
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.sql.SqlStatement;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

public class Patch20040831 implements Patch {
   private static String[] strings = {
      decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars(""))
      , decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars(""))};

   public void apply(ServerContext context) throws Exception {
      // The flag is copied once into a local, so a stop requested after apply starts is not seen.
      // If the flag is already set, each loop below ends after its first row.
      boolean stopRequested = PatchDbUtil.stopRequested;
      context.getErrorLogger().log(1, strings[3] + this.getClass().getName() + strings[9]);
      switch(DatabaseType.getDialectCode()) {
      case 4:
         // Every id is read into a list before any per-id query runs, because the results variable
         // is reassigned inside the loop that follows.
         ArrayList ids = new ArrayList();
         ResultSet results = (new SqlStatement(strings[4])).prepare().executeQuery();

         while(results.next()) {
            ids.add(new Long(results.getLong(1)));
            if(stopRequested) {
               break;
            }
         }

         Iterator iterator = ids.iterator();

         while(iterator.hasNext()) {
            long id = ((Long)iterator.next()).longValue();
            results = (new SqlStatement(strings[1] + id + strings[0])).prepare().executeQuery();

            long rowId;
            while(results.next()) {
               rowId = results.getLong(1);
               ResultSet countResult = (new SqlStatement(strings[5] + rowId)).prepare().executeQuery();
               countResult.next();
               // The strings[10] count runs only when the strings[5] count is zero, and strings[7]
               // runs only when both counts are zero.
               if(countResult.getInt(1) == 0) {
                  countResult = (new SqlStatement(strings[10] + rowId)).prepare().executeQuery();
                  countResult.next();
                  if(countResult.getInt(1) == 0) {
                     PatchDbUtil.execute(strings[7] + rowId);
                  }
               }

               if(stopRequested) {
                  break;
               }
            }

            // startServices is called once per id, after that id's first pass and before its
            // second.
            context.startServices();
            results = (new SqlStatement(strings[2] + id)).prepare().executeQuery();

            while(results.next()) {
               rowId = results.getLong(1);
               ResultSet lookup = (new SqlStatement(strings[8] + rowId)).prepare().executeQuery();
               // A missing lookup row triggers strings[13] built from both ids. For example, row
               // 42 of id 7 gives strings[13] + 42 + strings[12] + 7.
               if(!lookup.next()) {
                  PatchDbUtil.execute(strings[13] + rowId + strings[12] + id);
               }

               if(stopRequested) {
                  break;
               }
            }

            if(stopRequested) {
               break;
            }
         }

         // With no stop requested, the dialect-4 path returns here. Otherwise there is no break,
         // so control falls through into the default statements.
         if(!stopRequested) {
            return;
         }
      default:
         PatchDbUtil.execute(strings[11]);
         context.startServices();
         PatchDbUtil.execute(strings[6]);
      }
   }

   private static char[] stringToChars(String value) {
      char[] chars = value.toCharArray();
      if(chars.length < 2) {
         chars[0] = (char)(chars[0] ^ '\u001f');
      }

      return chars;
   }

   // Reverses the XOR encoding with a five-value key cycling over the characters.
   private static String decryptString(char[] chars) {
      char[] result = chars;
      int length = chars.length;

      for(int i = 0; length > i; ++i) {
         // Key by index: i % 5 of 0 to 4 gives 24, 37, 53, 81, 31.
         result[i] = (char)(result[i] ^ (i % 5 != 0?(i % 5 != 1?(i % 5 != 2?(i % 5 != 3?31:81):53):37):24));
      }

      return (new String(result)).intern();
   }
}
