package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.sql.UpdateBinding;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Patch20040831a implements Patch {
   private static String[] strings = {
      decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars("")), decryptString(stringToChars(""))};

   public void apply(ServerContext context) throws Exception {
      boolean stopRequested = PatchDbUtil.stopRequested;
      context.getErrorLogger().log(1, strings[3] + this.getClass().getName() + strings[2]);
      HashMap valuesByKey = new HashMap();
      ArrayList duplicates = new ArrayList();
      ResultSet results = (new SqlStatement(strings[0])).prepare().executeQuery();

      while(results.next()) {
         long key = results.getLong(1);
         long value = results.getLong(2);
         Long keyObject = new Long(key);
         Long valueObject = new Long(value);
         Long existing = (Long)valuesByKey.get(keyObject);
         if(existing != null) {
            // keep the smaller value per key, collect the other one
            if(existing.longValue() > value) {
               duplicates.add(existing);
               valuesByKey.put(keyObject, valueObject);
               if(!stopRequested) {
                  continue;
               }
            }

            duplicates.add(valueObject);
            if(stopRequested) {
               valuesByKey.put(keyObject, valueObject);
            }
         } else {
            valuesByKey.put(keyObject, valueObject);
         }

         if(stopRequested) {
            break;
         }
      }

      NamedStatement firstStatement = new NamedStatement(strings[4]);
      NamedStatement secondStatement = new NamedStatement(strings[1]);
      Iterator iterator = duplicates.iterator();

      while(iterator.hasNext()) {
         long id = ((Long)iterator.next()).longValue();
         UpdateBinding binding = firstStatement.createBinding();
         binding.setLong(1, id);
         binding.executeUpdate2();
         binding = secondStatement.createBinding();
         binding.setLong(1, id);
         binding.executeUpdate2();
         if(stopRequested) {
            break;
         }
      }

   }

   private static char[] stringToChars(String value) {
      char[] chars = value.toCharArray();
      if(chars.length < 2) {
         chars[0] = (char)(chars[0] ^ '\u000f');
      }

      return chars;
   }

   // Reverses the XOR encoding with a five-value key cycling over the characters.
   private static String decryptString(char[] chars) {
      char[] result = chars;
      int length = chars.length;

      for(int i = 0; length > i; ++i) {
         result[i] = (char)(result[i] ^ (i % 5 != 0?(i % 5 != 1?(i % 5 != 2?(i % 5 != 3?15:117):46):94):56));
      }

      return (new String(result)).intern();
   }
}
