/*
 * Supplies a message held in a disk file: the account and target folder are found lazily by
 * parsing an id from the spool file name and looking it up in the ObjectCache, while the message
 * bytes are read straight from the file. The id is read as hexadecimal first and as decimal only
 * when that lookup fails, and one lookup fills both the account and the folder name.
 */
package com.welrelor.freedom.cache;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.MailDatum;
import com.welrelor.freedom.common.UserDomainDatum;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * A cached mail file read from the disk.
 */
class FileMailSource extends MailSource {
   /**
    * 0 means not parsed yet.
    */
   private long cachedId;
   private UserAccount cachedUser;
   private String cachedName;
   private static String STRINGS[] = { decode(prepare("")), decode(prepare("")), decode(prepare("")) };

   FileMailSource(File file, StorageConfig config) throws Exception {
      super(file, config);
   }

   private long parseId(int radix) throws Exception {
      if (cachedId == 0) {
         SpoolFileName sfn = new SpoolFileName(messageFile);
         cachedId = Long.parseLong(sfn.getSegment(), radix);
      }
      return cachedId;
   }

   private void loadCachedFields() throws Exception {
      long id = parseId(16);
      ExternalMailAccount acc = null;
      try {
         acc = ObjectCache.getInstance().getObject(id);
      }
      catch (Exception e) {
         // the id might be decimal!
         cachedId = 0;
         // Reached only when the cache lookup throws, not when the hex parse does; e.g. segment
         // 123 is tried as id 291, then as 123. Resetting cachedId first stops parseId from
         // returning the hex value again.
         id = parseId(10);
         acc = ObjectCache.getInstance().getObject(id);
      }
      cachedUser = acc.resolve();
      cachedName = acc.getToFolder();
   }

   @Override
   protected UserAccount getAccount() throws Exception {
      if (cachedUser == null) {
         loadCachedFields();
      }
      return cachedUser;
   }

   @Override
   protected String getSourceName() throws Exception {
      if (cachedName == null) {
         loadCachedFields();
      }
      return cachedName;
   }

   @Override
   protected InputStream openMessageStream(boolean seekEnd) throws Exception {
      // seekEnd is ignored; reading always starts at the first byte.
      return new FileInputStream(messageFile);
   }

   @Override
   protected boolean isProcessable() {
      return true;
   }

   @Override
   protected boolean allowAutoReply() {
      return true;
   }

   @Override
   protected boolean useSentDateFallback() {
      return true;
   }

   @Override
   protected boolean isSenderBlocked(String addr, MailDatum md) throws Exception {
      if (md == null) {
         return false;
      }
      if (md.headers == null) {
         return false;
      }
      // A sender is blocked only when the headers hold the marker followed by the name the context
      // builds for this sender; null data or headers mean not blocked.
      if (md.headers.indexOf(STRINGS[1]) != -1) {
         int atAt = addr.indexOf('@');
         String host;
         String name;
         if (atAt == -1) {
            host = UserDomainDatum.getDefaultDomainName();
            name = addr;
         }
         else {
            host = addr.substring(atAt + 1);
            name = addr.substring(0, atAt);
         }
         if (context.getSettings().hasDomain(host)) {
            String hostName = (String) context.invokeWithTwoArgs(STRINGS[2], STRINGS[0], name, host);
            if (md.headers.indexOf(STRINGS[1] + hostName) != -1) {
               return true;
            }
         }
      }
      return false;
   }

   @Override
   protected boolean isRblEnabled() {
      return false;
   }
   private static char[] prepare(String s) {
      char[] chars = s.toCharArray();
      if (chars.length < 2) {
         chars[0] = (char) (chars[0]^'O');
      }
      return chars;
   }
   private static String decode(char[] chars) {
      // Each char is XORed with a key chosen by its index modulo 5, e.g. index 7 takes the case-2
      // key, and the result is interned.
      for(int i = 0, n = chars.length; i < n; i++) {
         switch(i%5) {
            case 0: chars[i] = (char) (chars[i]^'k');
                    break;
            case 1: chars[i] = (char) (chars[i]^'o');
                    break;
            case 2: chars[i] = (char) (chars[i]^'{');
                    break;
            case 3: chars[i] = (char) (chars[i]^'\n');
                    break;
            default: chars[i] = (char) (chars[i]^'O');
         }
      }
      return (new String(chars)).intern();
   }
}
