/*
 * Defines a mail queue whose name is produced at class load by the XOR helpers below and whose
 * createWorker returns an AccountTimedFetchHandler built from this queue and the stored
 * StorageConfig.
 */
package com.welrelor.freedom.cache;

import com.welrelor.mail.ConsumerThread;
import com.welrelor.mail.MailQueue;

public class ListCommand extends MailQueue
{
  /**
   * Passed to every worker this queue creates.
   */
  private StorageConfig config;
  
  private static String commandName = fromXorChars(toXorChars(""));
  
  public ListCommand(int priority, StorageConfig config)
  {
    super(priority, commandName);
    this.config = config;
  }
  
  @Override
  public ConsumerThread createWorker()
  {
    return new AccountTimedFetchHandler(this, this.config);
  }
  
  /**
   * Changes just the first char, and only for input shorter than two chars; longer strings are
   * returned unchanged.
   */
  private static char[] toXorChars(String text)
  {
    char[] chars = text.toCharArray();
    if (chars.length < 2) {
      chars[0] = ((char)(chars[0] ^ 'E'));
    }
    return chars;
  }
  
  /**
   * Each char is XORed with one of five values that repeat every five chars, and the result is
   * interned.
   */
  private static String fromXorChars(char[] chars)
  {
    int length = chars.length;
    for (int i = 0; i < (length = chars.length); i++)
    {
      switch (i % 5)
      {
      case 0: 
        chars[i] = ((char)(chars[i] ^ 'W')); break;
      case 1: 
        chars[i] = ((char)(chars[i] ^ 'b')); break;
      case 2: 
        chars[i] = ((char)(chars[i] ^ 'y')); break;
      case 3: 
        chars[i] = ((char)(chars[i] ^ 0x16)); break;
      default: 
        chars[i] = ((char)(chars[i] ^ 'E'));
      }
    }
    return new String(chars).intern();
  }
}
