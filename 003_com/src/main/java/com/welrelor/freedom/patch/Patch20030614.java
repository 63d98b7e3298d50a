/*
 * For each community, reads the admin's contacts root folder and makes sure every child folder has
 * a matching community entry, creating and logging any that is missing. Lookups and creations go
 * through ctx.invokeWithArg and invokeWithTwoArgs with names from the strings table. Matching uses
 * getCommunityByNameAndId, scoped to the current community id. The stop flag is read once and
 * checked after each folder and after each community.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.Domain;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.util.AbstractLogger;

import java.util.Enumeration;
import java.util.Iterator;

public class Patch20030614 implements Patch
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
    ctx.getErrorLogger().logMessageAt(1, strings[5]);
    CommunityManager cm = ctx.getSettings();
    AbstractLogger logger;
    Domain comm;
   for(Iterator iter = cm.getDefaultCommunityRecord(); iter.hasNext();)
   {
     comm = (Domain)iter.next();

     // Remember community id and name
     long id = comm.getDomainId();
     String commName = comm.getName();

     UserAccount adminUser = null;

      try {
        // A LogicException here returns from apply and ends the whole patch, not just this
        // community, so later communities stay unprocessed.
        adminUser = cm.getUserClassByCommunityId(comm.getDomainId());
      }catch(LogicException e) {
        return;
      }

     // Grab folder names in the root contacts folder
     ContactsFolderDatum contactsRoot = (ContactsFolderDatum)((ContactsFolderDatum)
            ctx.invokeWithArg(strings[3], strings[2], adminUser.getUserKey())).getChildByName(strings[1]);

     Enumeration nodes = contactsRoot.children();
     while(nodes.hasMoreElements())
     {
       ContactsFolderDatum node = (ContactsFolderDatum)nodes.nextElement();

       // Check for a community entry matching each node's name
       String name = node.getName();
       // Null means this community has no entry with the folder's name, so one is created; folders
       // that already match are left alone.
       if(cm.getCommunityByNameAndId(name, comm.getDomainId()) == null)
       {
         // None found. Let's make one
          UserAccount user = cm.getUserClassByCommunityId(id);

          // The user is looked up again with the same id used for adminUser, and then the new
          // entry is created with the folder name.
          ctx.invokeWithTwoArgs(strings[3], strings[0], user.getUserKey(), name);

          // Make a log entry of this operation...
          logger = AbstractLogger.getInstance();
          // Uses the shared AbstractLogger instance rather than ctx's error logger, at level 2,
          // joining strings[4], the community name, strings[6] and the folder name.
          logger.logMessageAt (2, strings[4] + commName + strings[6] + name);
       }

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
        charArray[0] ^= 16;
    return charArray;
  }

  private static String decodeString(char encodedChars[])
  {
    for(int l = encodedChars.length; l > 0;)
    {
      char c = encodedChars[l -= 1];
      int k = 0;
      // Index 8 gives 8 % 5 = 3 and key 86.
      switch((k = l) % 5)
      {
      case 0: // '\0'
        k = 46;
        break;

      case 1: // '\001'
        k = 97;
        break;

      case 2: // '\002'
        k = 106;
        break;

      case 3: // '\003'
        k = 86;
        break;

      default:
        k = 16;
        break;
      }
      encodedChars[l] = (char)(c ^ k);
    }

    return (new String(encodedChars)).intern();
  }

   static private final String strings[];
}
