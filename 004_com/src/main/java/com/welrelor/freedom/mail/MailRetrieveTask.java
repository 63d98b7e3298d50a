/*
 * Worker that takes each queued connection, which must be a TimedFile, and has a SpoolFileTask
 * built with the StorageConfig from the constructor process its file. Whether processing succeeds
 * or throws, it then logs under id 141 the file name and the elapsed seconds, with fractions,
 * since the file's timestamp.
 */
package com.welrelor.freedom.mail;

import com.welrelor.mail.AbstractStore;
import com.welrelor.mail.Connection2;
import com.welrelor.mail.MailWorker;
import com.welrelor.util.AbstractLogger;

public class MailRetrieveTask extends MailWorker {
  private StorageConfig owner;
  private static String[] strings;

  static {
    strings = new String[] {decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))};
  }

  public MailRetrieveTask(AbstractStore store, StorageConfig owner) {
    super(store);
    this.owner = owner;
  }

  public void process(Connection2 con) throws Throwable {
    // A connection of any other type fails here with a ClassCastException.
    TimedFile tf = (TimedFile) con;
    try {
      new SpoolFileTask(tf.getFile(), owner).processFile();
    } finally {
      if (AbstractLogger.getInstance().isLoggable(141)) {
        // Float division keeps fractions, so 2500 ms is logged as 2.5 seconds.
        float seconds = (System.currentTimeMillis() - tf.getTimestamp()) / 1000.0f;
        AbstractLogger.getInstance().logMessage(
            141,
            strings[2] + tf.getFile().getName() + strings[1] + seconds + strings[0]);
      }
    }
  }

  public int getLogId() {
    return 141;
  }

  private static char[] decodeChars(String str) {
    char[] chars= str.toCharArray();
    if (chars.length < 2)
      chars[0] ^= 31;
    return chars;
  }

  private static String decodeString(char[] chars) {
    for (int i = 0, len = chars.length; i < len; ++i) {
      switch (i % 5) {
        case 0: chars[i] ^= 34; break;
        case 1: chars[i] ^= 79; break;
        case 2: chars[i] ^= 1; break;
        case 3: chars[i] ^= 108; break;
        default: chars[i] ^= 31;
      }
    }
    return new String(chars).intern();
  }
}
