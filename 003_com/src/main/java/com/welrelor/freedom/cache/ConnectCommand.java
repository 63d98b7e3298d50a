/*
 * Defines a mail queue whose name is built once at class load by running a literal through the two
 * XOR helpers below, and whose createWorker hands each new worker an AccountProcessHandler bound
 * to this queue and the stored ServerContext.
 */
package com.welrelor.freedom.cache;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.mail.ConsumerThread;
import com.welrelor.mail.MailQueue;

public class ConnectCommand extends MailQueue
{
  /**
   * Read on every createWorker call, so a new value reaches only workers created after the change.
   */
  public ServerContext owner;
  
  private static String commandName = fromXorChars(toXorChars(""));
  
  public ConnectCommand(int priority, ServerContext server)
    throws Exception
  {
    super(priority, commandName);
    this.owner = server;
  }
  
  @Override
  public ConsumerThread createWorker()
  {
    return new AccountProcessHandler(this, this.owner);
  }
  
  /**
   * Alters only the first char, and only when the input has fewer than two chars; longer input is
   * returned as is.
   */
  private static char[] toXorChars(String text)
  {
    char[] chars = text.toCharArray();
    if (chars.length < 2) {
      chars[0] = ((char)(chars[0] ^ 'W'));
    }
    return chars;
  }
  
  /**
   * The key value is picked by index modulo 5, so indexes 0 and 5 use the same value; interning
   * makes equal names share one String instance.
   */
  private static String fromXorChars(char[] chars)
  {
    int length = chars.length;
    for (int i = 0; i < (length = chars.length); i++)
    {
      switch (i % 5)
      {
      case 0: 
        chars[i] = ((char)(chars[i] ^ 'g')); break;
      case 1: 
        chars[i] = ((char)(chars[i] ^ 'k')); break;
      case 2: 
        chars[i] = ((char)(chars[i] ^ 0x1B)); break;
      case 3: 
        chars[i] = ((char)(chars[i] ^ 0x16)); break;
      default: 
        chars[i] = ((char)(chars[i] ^ 'W'));
      }
    }
    return new String(chars).intern();
  }
}
