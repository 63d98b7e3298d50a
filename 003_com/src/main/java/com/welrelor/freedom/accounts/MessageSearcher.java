/*
 * Runs paged searches over a fixed list of folders for one user. The constructor prebuilds two
 * SearchRequest statements per folder, one with the flag false and one with it true. search picks
 * one by folder index and sort order and binds the user id and a flag. For database dialects 1 and
 * 4 it also binds the page bounds. It returns the rows, which SearchRequest creates as UserAccount
 * objects from SQL built from the folder name and the dialect code.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.persistency.SqlPersistentObject;
import com.welrelor.sql.ListQuery;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.sql.PagedStatementBase;

import java.util.List;

public class MessageSearcher {
   /**
    * Indexed [folder index][0 or 1]; column 0 holds the request built with the flag false and
    * column 1 the one built with it true, and search selects the column by sortOrder (SORT_ASC 0,
    * SORT_DESC 1).
    */
   private SearchRequest[][] requests;
   private String[] folders;
   public static final int SORT_ASC = 0;
   public static final int SORT_DESC = 1;
   private static String text = decodeChars(splitChars(""));

   public MessageSearcher(String[] folderList) {
      boolean guard = UserAccount.loopGuard != 0;
      this.folders = folderList;
      // Sized from folderList, so folderIdx must lie in 0..length-1 and sortOrder in 0..1;
      // anything else makes search throw ArrayIndexOutOfBoundsException.
      this.requests = new SearchRequest[folderList.length][2];
      int i = 0;

      while (i < folderList.length) {
         this.requests[i][0] = new SearchRequest(folderList[i], false);
         this.requests[i][1] = new SearchRequest(folderList[i], true);
         i++;
         // With UserAccount.loopGuard nonzero only the first folder gets its requests and the
         // other rows stay null.
         if (guard) {
            break;
         }
      }
   }

   /**
    * Parameters are bound in SQL order: user id at 1 and true at 2, then for dialects 1 and 4 the
    * limit at 3 and the start at 4, e.g. start 20 and limit 10 bind 10 then 20. Dialects 0 and 3
    * bind only the first two, and any other code throws.
    */
   public List search(long userId, int folderIdx, int sortOrder, int start, int limit) throws Exception {
      boolean guard = UserAccount.loopGuard != 0;
      int idx = 1;
      ListQuery query;
      switch (DatabaseType.getDialectCode()) {
         case 1:
         case 4:
            // these dialects also bind the page bounds
            query = this.requests[folderIdx][sortOrder].fetchPage(1005, 1007);
            query.setLong(idx++, userId);
            query.setBoolean(idx++, true);
            query.setInt(idx++, limit);
            query.setInt(idx++, start);
            // With UserAccount.loopGuard nonzero there is no break here, so control falls through
            // the following cases and ends in the exception below.
            if (!guard) {
               break;
            }
            // fall through
         case 0:
         case 3:
            query = this.requests[folderIdx][sortOrder].fetchPage(1005, 1007);
            query.setLong(idx++, userId);
            query.setBoolean(idx++, true);
            if (!guard) {
               break;
            }
            // fall through
         default:
            throw new Exception(text + DatabaseType.getDialectCode());
      }

      // On a transactional database listRange applies start and limit to the result; otherwise
      // list() returns whatever rows the statement yields.
      return DatabaseType.isTransactional() ? query.listRange(start, limit) : query.list();
   }

   private static char[] splitChars(String str) {
      char[] carr = str.toCharArray();
      if (carr.length < 2) {
         carr[0] = (char)(carr[0] ^ 'M');
      }

      return carr;
   }

   private static String decodeChars(char[] carr) {
      int n = carr.length;

      for (int i = 0; n > i; i++) {
         carr[i] = (char)(carr[i] ^ (i % 5 == 0 ? 27 : (i % 5 == 1 ? ':' : (i % 5 == 2 ? ';' : (i % 5 == 3 ? 4 : 'M')))));
      }

      return new String(carr).intern();
   }

   private class SearchRequest extends PagedStatementBase {
      private String folder;
      private boolean unread;
      private int offset;
      private int limit;
      private static String[] strings = new String[]{
         decodeChars(splitChars("")), decodeChars(splitChars("")), decodeChars(splitChars("")), decodeChars(splitChars("")), decodeChars(splitChars(""))
      };

      SearchRequest(String folderName, boolean isUnread) {
         this.folder = folderName;
         this.unread = isUnread;
      }

      SearchRequest(String folderName, boolean isUnread, int offset, int limit) {
         this.folder = folderName;
         this.unread = isUnread;
         this.offset = offset;
         this.limit = limit;
      }

      @Override
      protected SqlPersistentObject createRow() throws Exception {
         return new UserAccount();
      }

      @Override
      protected String buildSql() {
         // The SQL is the prefix strings[4], then the folder name joined in as text rather than
         // bound, then strings[1] or strings[3] by the flag. Dialects 1 and 4 also append
         // strings[0], which holds the two extra page parameters that search binds.
         switch (DatabaseType.getDialectCode()) {
            case 0:
            case 3:
               return strings[4] + this.folder + (this.unread ? strings[1] : strings[3]);
            case 1:
            case 4:
               return strings[4] + this.folder + (this.unread ? strings[1] : strings[3]) + strings[0];
            default:
               // An unknown dialect code fails here with the code appended to the message.
               throw new RuntimeException(strings[2] + DatabaseType.getDialectCode());
         }
      }

      private static char[] splitChars(String str) {
         char[] carr = str.toCharArray();
         if (carr.length < 2) {
            carr[0] = (char)(carr[0] ^ 'g');
         }

         return carr;
      }

      /**
       * XORs each character with one of five key values chosen by its index modulo 5, then interns
       * the result.
       */
      private static String decodeChars(char[] carr) {
         int n = carr.length;

         for (int i = 0; n > i; i++) {
            carr[i] = (char)(carr[i] ^ (i % 5 == 0 ? 'i' : (i % 5 == 1 ? '"' : (i % 5 == 2 ? 'W' : (i % 5 == 3 ? 'S' : 'g')))));
         }

         return new String(carr).intern();
      }
   }
}
