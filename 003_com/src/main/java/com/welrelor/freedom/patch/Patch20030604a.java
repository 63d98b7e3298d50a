/*
 * Logs a start message, then runs one schema statement on every dialect, with no stop check.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.util.AbstractLogger;

public class Patch20030604a implements Patch
{
  static
  {
    strings = new String[] {
    decodeString(encodeChars("")),
    decodeString(encodeChars(""))
};
  }

  public void apply(ServerContext ctx)
      throws Exception
  {
    AbstractLogger logger = ctx.getErrorLogger();
    // The message is logged before the statement runs, so a failing statement still leaves it in
    // the log; the statement's exception goes straight out of apply.
    logger.logMessageAt(1, strings[1]);

    (new NamedStatement(strings[0])).prepare().execute();
  }

  private static char[] encodeChars(String string)
  {
    char charArray[] = string.toCharArray();
    if(charArray.length < 2)
        charArray[0] ^= 43;
    return charArray;
  }

  private static String decodeString(char encodedChars[])
  {
    for(int l = encodedChars.length; l > 0;)
    {
      char c = encodedChars[l -= 1];
      int k = 0;
      // Index 6 gives 6 % 5 = 1 and key 5; the loop runs from the last char down to index 0.
      switch((k = l) % 5)
      {
      case 0: // '\0'
        k = 11;
        break;

      case 1: // '\001'
        k = 5;
        break;

      case 2: // '\002'
        k = 44;
        break;

      case 3: // '\003'
        k = 78;
        break;

      default:
        k = 43;
        break;
      }
      encodedChars[l] = (char)(c ^ k);
    }

    return (new String(encodedChars)).intern();
  }

   static private final String strings[];
}
