package com.welrelor.freedom.accounts;

import com.welrelor.persistency.SqlPersistentObject;
import com.welrelor.sql.ListQuery;
import com.welrelor.sql.ResultSetQuery;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.sql.PagedStatementBase;
import com.welrelor.freedom.sql.SqlStatement;

import java.util.List;

public class FolderSearcher {
   private String[] folders;
   public static final int MODE_ALL = 0;
   public static final int MODE_UNREAD = 1;
   private static String[] strings = new String[]{
      decodeChars(splitChars("")),
      decodeChars(splitChars("")),
      decodeChars(splitChars("")),
      decodeChars(splitChars(""))
   };

   public FolderSearcher(String[] folderList) {
      this.folders = folderList;
   }

   public List searchFolder(String search, int folderIdx, int mode, long userId, int start, int limit) throws Exception {
      boolean guard = UserAccount.loopGuard != 0;
      FolderRequest request = new FolderRequest(search, this.folders[folderIdx], mode == 1);
      int idx = 1;
      ListQuery query;
      switch (DatabaseType.getDialectCode()) {
         case 1:
         case 4:
            // these dialects also bind the page bounds
            query = request.fetchPage(1005, 1007);
            query.setLong(idx++, userId);
            query.setBoolean(idx++, false);
            if (search.trim().length() != 0) {
               query.setString(idx++, search);
            }
            query.setInt(idx++, limit);
            query.setInt(idx++, start);
            if (!guard) {
               break;
            }
            // fall through
         case 0:
         case 3:
            query = request.fetchPage(1005, 1007);
            query.setLong(idx++, userId);
            query.setBoolean(idx++, false);
            if (search.trim().length() != 0) {
               query.setString(idx++, search);
            }
            if (!guard) {
               break;
            }
            // fall through
         default:
            throw new Exception(strings[3] + DatabaseType.getDialectCode());
      }

      return DatabaseType.isTransactional() ? query.listRange(start, limit) : query.list();
   }

   public int countMessages(long userId, String searchText) throws Exception {
      String text = searchText.trim();
      SqlStatement statement = new SqlStatement(
         strings[0] + (text.length() == 0 ? "" : strings[2] + "?" + strings[1])
      );
      ResultSetQuery query = statement.prepare();
      int idx = 1;
      query.setLong(idx++, userId);
      query.setBoolean(idx++, false);
      if (text.length() != 0) {
         query.setString(idx++, searchText);
      }
      return query.executeScalar();
   }

   private static char[] splitChars(String str) {
      char[] carr = str.toCharArray();
      if (carr.length < 2) {
         carr[0] = (char)(carr[0] ^ '\u0011');
      }

      return carr;
   }

   private static String decodeChars(char[] carr) {
      int n = carr.length;

      for (int i = 0; n > i; i++) {
         carr[i] = (char)(carr[i] ^ (i % 5 == 0 ? 'p' : (i % 5 == 1 ? ':' : (i % 5 == 2 ? '\b' : (i % 5 == 3 ? 'o' : '\u0011')))));
      }

      return new String(carr).intern();
   }

   private class FolderRequest extends PagedStatementBase {
      private String folder;
      private boolean unread;
      private String query;
      private static String[] strings = new String[]{
         decodeChars(splitChars("")),
         decodeChars(splitChars("")),
         decodeChars(splitChars("")),
         decodeChars(splitChars("")),
         decodeChars(splitChars("")),
         decodeChars(splitChars("")),
         decodeChars(splitChars("")),
         decodeChars(splitChars(""))
      };

      FolderRequest(String query, String folderName, boolean isUnread) {
         this.folder = folderName;
         this.unread = isUnread;
         this.query = query;
      }

      @Override
      protected SqlPersistentObject createRow() throws Exception {
         return new UserAccount();
      }

      @Override
      protected String buildSql() {
         switch (DatabaseType.getDialectCode()) {
            case 0:
            case 3:
               return strings[2]
                  + (this.query.trim().length() == 0 ? "" : strings[1] + "?" + strings[0])
                  + strings[4]
                  + this.folder
                  + (this.unread ? strings[7] : strings[6]);
            case 1:
            case 4:
               return strings[2]
                  + (this.query.trim().length() == 0 ? "" : strings[1] + "?" + strings[0])
                  + strings[4]
                  + this.folder
                  + (this.unread ? strings[7] : strings[6])
                  + strings[5];
            default:
               throw new RuntimeException(strings[3] + DatabaseType.getDialectCode());
         }
      }

      private static char[] splitChars(String str) {
         char[] carr = str.toCharArray();
         if (carr.length < 2) {
            carr[0] = (char)(carr[0] ^ '\u0004');
         }

         return carr;
      }

      private static String decodeChars(char[] carr) {
         int n = carr.length;

         for (int i = 0; n > i; i++) {
            carr[i] = (char)(carr[i] ^ (i % 5 == 0 ? '?' : (i % 5 == 1 ? '\u000b' : (i % 5 == 2 ? '?' : (i % 5 == 3 ? '<' : '\u0004')))));
         }

         return new String(carr).intern();
      }
   }
}
