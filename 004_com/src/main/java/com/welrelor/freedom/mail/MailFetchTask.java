/*
 * Worker that takes each queued connection, which must be a TimedFile, and has a FileMailEntry
 * built with the StorageConfig from the constructor process its file. Whether processing succeeds
 * or throws, it then logs under id 141 the file name and the whole seconds elapsed since the
 * file's timestamp.
 */
package com.welrelor.freedom.mail;

import com.welrelor.mail.AbstractStore;
import com.welrelor.mail.Connection2;
import com.welrelor.mail.MailWorker;
import com.welrelor.util.AbstractLogger;

public class MailFetchTask extends MailWorker {
  StorageConfig owner3;
  private static String[] strings;

  static {
    strings = new String[]{
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))};
  }

  public MailFetchTask(AbstractStore store, StorageConfig owner) {
    super(store);
    this.owner3 = owner;
  }

  public void process(Connection2 con) throws Throwable {
    // Any other Connection2 type fails here with a ClassCastException before any work is done.
    TimedFile tf = (TimedFile) con;
    try {
      new FileMailEntry(tf.getFile(), owner3).processFile();
    } finally {
      if (AbstractLogger.getInstance().isLoggable(141)) {
        // Integer division truncates, so 2500 ms since the timestamp is logged as 2 seconds.
        long seconds = (System.currentTimeMillis() - tf.getTimestamp()) / 1000;
        AbstractLogger.getInstance().logMessage(
            141,
            strings[1] + tf.getFile().getName() + strings[0] + seconds + strings[2]);
      }
    }
  }

  public int getLogId() {
    return 141;
  }

  private static char[] decodeChars(String str) {
    char[] chars= str.toCharArray();
    if (chars.length < 2)
      chars[0] ^= 110;
    return chars;
  }

  private static String decodeString(char[] chars) {
    for (int i = 0, len = chars.length; i < len; ++i) {
      switch (i % 5) {
        case 0: chars[i] ^= 43; break;
        case 1: chars[i] ^= 79; break;
        case 2: chars[i] ^= 49; break;
        case 3: chars[i] ^= 28; break;
        default: chars[i] ^= 110;
      }
    }
    return new String(chars).intern();
  }
}
