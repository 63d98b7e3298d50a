/*
 * Represents a spooled message stored as a plain file, and resolves its owning user account and
 * destination folder lazily from a numeric id carried in the file name. The id is parsed once and
 * cached, then looked up through the shared object store, with one retry if the first lookup
 * throws. The stream, seekability, cacheability and readability hooks let the base class read the
 * file directly. The recipient check compares a hash built from the recipient's user and domain
 * against the stored headers.
 */
package com.welrelor.freedom.mail;

import com.welrelor.freedom.common.MailDatum;
import com.welrelor.freedom.common.UserDomainDatum;
import com.welrelor.freedom.user.UserAccount;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

class FileMailEntry extends MailEntryBase {
  
  /**
   * Owning user account, filled by loadRecord together with messageKey; null means not yet loaded.
   */
  private com.welrelor.freedom.user.UserAccount folder;
  private String messageKey;
  /**
   * Id parsed from the spool file name; zero means not yet parsed, so an id that parses to 0 is
   * parsed again on every call.
   */
  private long cachedId;

  FileMailEntry(File file, StorageConfig storageConfig) throws Exception {
    super(file, storageConfig);
  }

  /**
   * Parses the middle segment of the spool file name in the given radix, e.g. a middle of "1a" in
   * radix 16 gives 26; later calls return the cached value whatever radix they pass.
   */
  private long parseId(int radix) throws Exception {
    if(cachedId == 0) {
      SpoolFileName segments = new SpoolFileName(messageFile);
      String idString = segments.getMiddle();
      cachedId = Long.parseLong(idString, radix);
    }
    return cachedId;
  }
  
  /**
   * Fills both folder and messageKey from a single store record, so either getter triggers the
   * load for both; if the retried lookup also throws, the exception reaches the caller.
   */
  private void loadRecord() throws Exception {
    long id = parseId(16);
    Object object = null;
    MailAccount account;
    try {
      account = ObjectStore.getInstance().findById(id);
    }
    catch(Exception ignore) {
      id = parseId(10);
      account = ObjectStore.getInstance().findById(id);
    }
    folder = account.fetch();
    messageKey = account.getToFolder();
  }
  
  protected UserAccount getUser() throws Exception {
    if(folder == null) loadRecord();
    return folder;
  }

  protected String getTargetFolder() throws Exception {
    if(messageKey == null) loadRecord();
    return messageKey;
  }

  protected InputStream openMessageStream(boolean seekable) throws Exception {
    return new FileInputStream(messageFile);
  }

  protected boolean isSeekable() {
    return true;
  }

  protected boolean isCacheable() {
    return true;
  }

  protected boolean isReadable() {
    return true;
  }

  /**
   * Returns true only when the headers hold the first marker string, the recipient's domain is
   * served here, and the headers also hold that marker followed by a hash computed from user and
   * domain; a recipient without '@' uses the default domain and is taken whole as the user.
   */
  protected boolean matchesRecipient(String recipient, MailDatum mailDatum) throws Exception {
    if(mailDatum != null && mailDatum.headers != null) {
      if(mailDatum.headers.indexOf(encodedStrings[0]) != -1) {
        int pos = recipient.indexOf('@');
        String domain, user;
        if(pos == -1) {
          domain = UserDomainDatum.getDefaultDomainName();
          user = recipient;
          if(MailAccount.verbose) {
            domain = recipient.substring(pos + 1);
            user = recipient.substring(0, pos);
          }
        }
        else {
          domain = recipient.substring(pos + 1);
          user = recipient.substring(0, pos);
        }
        if(services.getServerConfig().hasDomain(domain)) {
          String key = encodedStrings[2];
          String value = encodedStrings[1];
          String hash = (String)services.invoke7(key, value, user, domain);
          value = encodedStrings[0] + hash;
          if(mailDatum.headers.indexOf(value) != -1) {
            return true;
          }
        }
      }
    }
    return false;
  }
  
  private static String[] encodedStrings = new String[] {
    decode(encode("")),
    decode(encode("")),
    decode(encode("")),
  };
  
  private static char[] encode(String str) {
    char[] arr = str.toCharArray();
    int pwd = 0x6c;
    int len = arr.length;
    if(len < 2) {
      arr[0] = (char)(arr[0] ^ pwd);
    }
    return arr;
  }

  /**
   * XORs each character with a key that cycles every five positions, then interns the resulting
   * string.
   */
  private static String decode(char[] arr) {
    for(int n = 0, len = arr.length; n < len; n++) {
      switch(n % 5) {
        case 0: arr[n] = (char)(arr[n] ^ 0x32); break;
        case 1: arr[n] = (char)(arr[n] ^ 0x6b); break;
        case 2: arr[n] = (char)(arr[n] ^ 0x79); break;
        case 3: arr[n] = (char)(arr[n] ^ 0x27); break;
        default: arr[n] = (char)(arr[n] ^ 0x6c);
      }
    }
    String str = new String(arr);
    return str.intern();
  }

}
