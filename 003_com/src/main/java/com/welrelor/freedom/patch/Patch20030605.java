/*
 * Walks every community and, for each one with users, looks up one user's stored value via
 * invokeWithThreeArgs. When that returns null, it writes empty values under two keys with
 * invokeWithFourArgs. The stop flag is read once and checked after each community.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.accounts.Domain;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;

import java.util.Iterator;

public class Patch20030605 implements Patch
{
  static
  {
    strings = new String[] {
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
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

    boolean stopRequested = PatchDbUtil.stopRequested;
    ctx.getErrorLogger().logMessageAt(1, strings[1]);
    Domain comm;
    for(Iterator iter = ctx.getSettings().getDefaultCommunityRecord(); iter.hasNext();)
    {
      comm = (Domain)iter.next();

      // Communities with no users are skipped, so getUserClassByCommunityId is never asked for a
      // user there.
      if(comm.getUserCount() > 0)
      {
        UserAccount user = ctx.getSettings().getUserClassByCommunityId(comm.getDomainId());
        String calId = (String)ctx.invokeWithThreeArgs(strings[4], strings[5], user.getUserKey(), strings[0], strings[3]);
        // Only the strings[3] lookup decides; the strings[2] entry is written along with it and is
        // never checked separately.
        if(calId == null)
        {
          ctx.invokeWithFourArgs(strings[4], strings[6], user.getUserKey(), strings[0], strings[3], "");
          ctx.invokeWithFourArgs(strings[4], strings[6], user.getUserKey(), strings[0], strings[2], "");
        }
      }

      // The flag was copied at the start, so if it was set, the loop ends after the first
      // community whether or not that community had users.
      if(stopRequested)
        break;
    }
  }

  // ----[ START OF ENCODING MAGIC ]
  private static char[] encodeChars(String string)
  {
    char charArray[] = string.toCharArray();
    if(charArray.length < 2)
        charArray[0] ^= 4;
    return charArray;
  }

  private static String decodeString(char encodedChars[])
  {
    for(int l = encodedChars.length; l > 0;)
    {
      char c = encodedChars[l -= 1];
      int k = 0;
      // Index 12 gives 12 % 5 = 2 and key 124.
      switch((k = l) % 5)
      {
      case 0: // '\0'
        k = 61;
        break;

      case 1: // '\001'
        k = 40;
        break;

      case 2: // '\002'
        k = 124;
        break;

      case 3: // '\003'
        k = 68;
        break;

      default:
        k = 4;
        break;
      }
      encodedChars[l] = (char)(c ^ k);
    }

    return (new String(encodedChars)).intern();
  }

  private static final String strings[];
}
