package com.welrelor.freedom.patch;

import com.welrelor.freedom.accounts.Domain;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.util.AbstractLogger;

import java.util.Iterator;

/**
 * Patch to add user name to contact entries of all users.
 */
public class Patch20030415 implements Patch
{
  public void apply(ServerContext ctx) throws Exception
  {
    boolean stopRequested = PatchDbUtil.stopRequested;
    AbstractLogger logger = ctx.getErrorLogger();
    logger.logMessageAt(1, strings[4]);

    /* Iterate over all the communities and their users... inserting the user's names
       in their own contact entries.*/
    ContactDatum contact;
    Iterator iter = ctx.getSettings().getDefaultCommunityRecord();
    for(; iter.hasNext(); )
    {
      Domain c = (Domain)iter.next();

      for(Iterator users = ctx.getSettings().getCommunityById( c.getDomainId() ); users.hasNext(); )
      {
        UserAccount user = (UserAccount)users.next();
        UserKey userKey = user.getUserKey();

        // Get the contact entity
        contact = (ContactDatum)ctx.invokeWithArg(strings[1], strings[0], userKey);

        // Set the user's name as one of the fields...
        contact.setField(strings[2], user.getUserName());

        // Update user's own contact entry
        ctx.invokeWithTwoArgs(strings[1], strings[3], userKey, contact );

        if(stopRequested)
          break;
      }

      if(stopRequested)
        break;
    }
  }

  // ----[ START OF ENCODING MAGIC ]
  private static char[] encodeChars(String string)
  {
    char charArray[] = string.toCharArray();
    if(charArray.length < 2)
        charArray[0] ^= 8;
    return charArray;
  }

  private static String decodeString(char encodedChars[])
  {
    for(int l = encodedChars.length; l > 0;)
    {
      char c = encodedChars[l -= 1];
      int k = 0;
      switch((k = l) % 5)
      {
      case 0: // '\0'
        k = 64;
        break;

      case 1: // '\001'
        k = 49;
        break;

      case 2: // '\002'
        k = 48;
        break;

      case 3: // '\003'
        k = 121;
        break;

      default:
        k = 8;
        break;
      }
      encodedChars[l] = (char)(c ^ k);
    }

    return (new String(encodedChars)).intern();
  }

  static private final String strings[] = {
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars("")),
    decodeString(encodeChars(""))
  };
  // ----[ END   OF ENCODING MAGIC ]
}
