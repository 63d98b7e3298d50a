/*
 * Walks every account of every domain that ConnectionManager's handler reports. For each account
 * it copies three fields of the account's contact datum into its first, middle and last name. When
 * PatchDbUtil.stopEarly is set, only the first account of the first domain is touched.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.user.UserDomain;

import java.util.Iterator;

public class Patch20040607 implements ContextPatch {

  // Encoded string constants, decoded when the class is loaded
  private static String[] strings = {
      decode(toChars("")),
          decode(toChars("")),
          decode(toChars("")),
          decode(toChars("")), };

  public void apply(ServerContext context) throws Exception {
    boolean stopEarly = PatchDbUtil.stopEarly;
    context.getRegistry().logMessage(1, strings[0]);

    for (Iterator i = ConnectionManager.getHandler().getDomains(); i
        .hasNext();) {
      UserDomain domain = (UserDomain) i.next();
      for (Iterator ai = ConnectionManager.getHandler().getAccounts(
          domain.getId()); ai.hasNext();) {
        UserAccount account = (UserAccount) ai.next();
        // The contact datum is fetched through the context, once per account.
        ContactDatum datum = account.getContactDatum(context);

        // Whatever getField returns is passed straight to the setter, including a value for a
        // field the datum lacks.
        account.setFirstName(datum.getField(strings[3]));
        account.setMiddleName(datum.getField(strings[2]));
        account.setLastName(datum.getField(strings[1]));
        // This break leaves the account loop. The check below then leaves the domain loop.
        if (stopEarly)
          break;

      }
      if (stopEarly)
        break;
    }
  }

  private static char[] toChars(String s) {
    char[] cs = s.toCharArray();
    if (cs.length < 2) {
      // The XOR with 0x54 runs only for single-char input.
      cs[0] ^= 0x54;
    }
    return cs;
  }

  private static String decode(char[] cs) {
    // Keys cycle 32, 47, 15, 29, 84 by position modulo 5.
    for (int i = 0; i < cs.length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 32;
        break;
      case 1:
        key = 47;
        break;
      case 2:
        key = 15;
        break;
      case 3:
        key = 29;
        break;
      default:
        key = 84;
        break;
      }
      cs[i] = (char) (cs[i] ^ key);
    }
    return new String(cs).intern();
  }

}
