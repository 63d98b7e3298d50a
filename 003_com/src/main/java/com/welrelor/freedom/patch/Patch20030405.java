/*
 * Applies a schema change for dialects 0 and 1 only, after logging a start message. Both run the
 * strings[1] statement first; dialect 0 then runs strings[0] and dialect 1 runs strings[2]. Other
 * dialects only log.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.DatabaseType;
import com.welrelor.freedom.sql.NamedStatement;

public class Patch20030405 implements DbSchemaPatch
{
  static
  {
    strings = new String[] {
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars(""))
};
  }

  public void apply(ServerContext ctx)
      throws Exception
  {
    ctx.getErrorLogger().logMessageAt(1, strings[3]);
    switch(DatabaseType.getDialectCode())
    {
    case 0:
      // Leaves the switch to reach the shared strings[1] and strings[0] pair below.
      break;
    case 1:
      (new NamedStatement(strings[1])).prepare().execute();
      (new NamedStatement(strings[2])).prepare().execute();
      if(PatchDbUtil.stopRequested)
        break;
      // Returning here keeps dialect 1 from also running the statements meant for dialect 0.
      return;
    default:
      return;
    }
    (new NamedStatement(strings[1])).prepare().execute();
    (new NamedStatement(strings[0])).prepare().execute();
  }

  private static char[] encodeChars(String string)
  {
    char charArray[] = string.toCharArray();
    if(charArray.length < 2)
        charArray[0] ^= 62;
    return charArray;
  }

  private static String decodeString(char encodedChars[])
  {
    for(int l = encodedChars.length; l > 0;)
    {
      char c = encodedChars[l -= 1];
      int k = 0;
      // Each char is XORed with a key picked by its index mod 5, so index 3 gets 41 and index 4
      // gets 62.
      switch((k = l) % 5)
      {
      case 0: // '\0'
        k = 112;
        break;

      case 1: // '\001'
        k = 119;
        break;

      case 2: // '\002'
        k = 102;
        break;

      case 3: // '\003'
        k = 41;
        break;

      default:
        k = 62;
        break;
      }
      encodedChars[l] = (char)(c ^ k);
    }

    return (new String(encodedChars)).intern();
  }

  private static final String strings[];
}
