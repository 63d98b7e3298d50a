/*
 * Runs one dialect-specific schema statement after logging a start message. apply reads
 * DatabaseType.getDialectCode and lets nested labeled blocks pick which prepared NamedStatement
 * runs. Statement texts and messages come from the static strings table, which is built once by
 * passing each entry through encodeChars and then decodeString. Unknown dialects end in an
 * exception that names the code.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.sql.NamedStatement;

public class Patch20030322 implements DbSchemaPatch
{
  static
  {
    strings = new String[] {
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars(""))
};
  }

  public void apply(ServerContext ctx)
      throws Exception
  {

    // Copied once, so a stop request set after this point is not seen by this run.
    boolean stopRequested = PatchDbUtil.stopRequested;
    ctx.getErrorLogger().logMessageAt(1, strings[4]);
    unknownDialect:
    {
      secondFallback:
      {
        firstFallback:
        {
          switch(DatabaseType.getDialectCode())
          {
          case 0:
            (new NamedStatement(strings[2])).prepare().execute();
            if(stopRequested)
              break;
            return;
          case 1:
            break;
          case 2:
            // Jumps past the strings[3] statement to the strings[0] one; case 3 jumps one block
            // further, to a second strings[0] statement.
            break firstFallback;
          case 3:
            break secondFallback;
          default:
            // Skips every statement; for code 7 the message is strings[1] followed by "7".
            break unknownDialect;
          }
          (new NamedStatement(strings[3])).prepare().execute();
          if(!stopRequested)
            return;
        }
        (new NamedStatement(strings[0])).prepare().execute();
        if(!stopRequested)
          return;
      }
      (new NamedStatement(strings[0])).prepare().execute();
      if(!stopRequested)
        return;
    }
    throw new Exception(strings[1] + DatabaseType.getDialectCode());
  }

  private static char[] encodeChars(String string)
  {
    char charArray[] = string.toCharArray();
    if(charArray.length < 2)
        charArray[0] ^= 99;
    return charArray;
  }

  private static String decodeString(char encodedChars[])
  {
    for(int l = encodedChars.length; l > 0;)
    {
      char c = encodedChars[l -= 1];
      int k = 0;
      // The key is chosen by index mod 5, so index 7 gives 7 % 5 = 2 and key 49. The loop walks
      // from the last index to the first and changes the array in place.
      switch((k = l) % 5)
      {
      case 0: // '\0'
        k = 9;
        break;

      case 1: // '\001'
        k = 5;
        break;

      case 2: // '\002'
        k = 49;
        break;

      case 3: // '\003'
        k = 6;
        break;

      default:
        k = 99;
        break;
      }
      encodedChars[l] = (char)(c ^ k);
    }

    return (new String(encodedChars)).intern();
  }

   static private final String strings[];
}
