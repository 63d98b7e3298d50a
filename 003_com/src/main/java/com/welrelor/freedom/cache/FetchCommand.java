/*
 * Defines a mail queue named at class load through the XOR helpers below, whose workers are
 * AccountFetchHandler instances that share this queue and its StorageConfig.
 */
package com.welrelor.freedom.cache;

import com.welrelor.mail.ConsumerThread;
import com.welrelor.mail.MailQueue;

public class FetchCommand extends MailQueue
{
  /**
   * Package-private, so other classes in this package can read or swap it before workers are
   * created.
   */
  StorageConfig config;
  
  private static String commandName = fromXorChars(toXorChars(""));
  
  public FetchCommand(int priority, StorageConfig conf)
  {
    super(priority, commandName);
    this.config = conf;
  }
  
  @Override
  public ConsumerThread createWorker()
  {
    return new AccountFetchHandler(this, this.config);
  }
  
  /**
   * Changes just the first char, and only for input shorter than two chars.
   */
  private static char[] toXorChars(String text)
  {
    char[] chars = text.toCharArray();
    if (chars.length < 2) {
      chars[0] = ((char)(chars[0] ^ 0x17));
    }
    return chars;
  }
  
  /**
   * The five key values repeat every five chars; the decoded string is interned before it is
   * returned.
   */
  private static String fromXorChars(char[] chars)
  {
    int length = chars.length;
    for (int i = 0; i < (length = chars.length); i++)
    {
      switch (i % 5)
      {
      case 0: 
        chars[i] = ((char)(chars[i] ^ 'N')); break;
      case 1: 
        chars[i] = ((char)(chars[i] ^ 'K')); break;
      case 2: 
        chars[i] = ((char)(chars[i] ^ '@')); break;
      case 3: 
        chars[i] = ((char)(chars[i] ^ 0x5)); break;
      default: 
        chars[i] = ((char)(chars[i] ^ 0x17));
      }
    }
    return new String(chars).intern();
  }
}
