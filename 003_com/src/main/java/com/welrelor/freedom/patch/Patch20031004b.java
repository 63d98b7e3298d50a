/*
 * Visits each configured domain, looks up that domain's account and makes a server-context call
 * with the account's user key and the domain id. When Patch20031004 has set userClassAdded, it
 * also registers two user-class records per domain, one with six names and one with sixteen. The
 * stop flag is read once at entry and changes both how failed account lookups are handled and how
 * many domains are visited.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.accounts.Domain;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.UserClassDatum;
import com.welrelor.util.AbstractLogger;

import java.util.Iterator;

public class Patch20031004b implements Patch {
  public void apply(ServerContext ctx) throws Exception {
    boolean s = PatchDbUtil.stopRequested;
    final AbstractLogger l = ctx.getErrorLogger();
    l.logMessageAt(1, strings[17]);

    final Iterator doms = ctx.getSettings().getDomains();
    while (doms.hasNext()) {
      final Domain d = (Domain) doms.next();
      UserAccount acc = null;
      try {
        acc = ctx.getSettings().getAccountForDomain(d.getId());
      } catch (LogicException e) {
        // When the flag is clear, a domain whose account lookup throws LogicException is skipped.
        if (!s) continue;
      }
      // The id is boxed once, so the same Long is passed to every call made for this domain.
      final Long domainID = new Long(d.getId());
      ctx.invokeWithTwoArgs(strings[21], strings[20], acc.getUserKey(), domainID);
      if (Patch20031004.userClassAdded) {
        final UserClassDatum userClass = new UserClassDatum(
          Patch20031004.USER_CLASS_ID, strings[8], new String[]{strings[10], strings[7], strings[2], strings[9], strings[1], strings[15]}
        );
        ctx.invokeWithThreeArgs(
          strings[21], strings[6], acc.getUserKey(), domainID, userClass
        );

        // The sixteen names include all six given to the user class above, plus ten more.
        final UserClassDatum adminClass = new UserClassDatum(
          Patch20031004.USER_CLASS_ID, strings[4], new String[]{
            strings[11], strings[10], strings[13], strings[5], strings[18], strings[14], strings[3], strings[0], strings[16],
            strings[12], strings[19], strings[7], strings[2], strings[9], strings[1], strings[15]
          }
        );
        ctx.invokeWithThreeArgs(
          strings[21], strings[6], acc.getUserKey(), domainID, adminClass
        );
      }

      // With the flag set, the loop stops after the first domain that reaches this point, so later
      // domains are not visited.
      if (s) break;
    }
  }
	
	private static String[] strings = {
		decrypt(xorChars("")),
		decrypt(xorChars("")),
		decrypt(xorChars("")),
		decrypt(xorChars("")),
		decrypt(xorChars("")),
		decrypt(xorChars("")),
		decrypt(xorChars("")),
		decrypt(xorChars("")),
		decrypt(xorChars("")),
		decrypt(xorChars("")),
		decrypt(xorChars("")),
		decrypt(xorChars("")),
		decrypt(xorChars("")),
		decrypt(xorChars("")),
		decrypt(xorChars("")),
		decrypt(xorChars("")),
		decrypt(xorChars("")),
		decrypt(xorChars("")),
		decrypt(xorChars("")),
		decrypt(xorChars("")),
		decrypt(xorChars("")),
		decrypt(xorChars(""))
	};
	
	private static char[] xorChars(String str) {
		char[] chars = str.toCharArray();
		if(chars.length < 2) {
			chars[0] ^= 0x2e;
		}
		return chars;
	}
	
	// Undoes the repeating five-key XOR applied to the string table.
	private static String decrypt(char[] cs) {
		final char[] keys = new char[]{(char) 56,(char) 40,(char) 77,(char) 106,(char) 46};
		final int length = cs.length;
		char[] chars = cs;
		int i = 0;
		while (length > i) {
			chars[i] = (char) (chars[i] ^ keys[i % 5]);
			i++;
		}
		return new String(chars).intern();
	}
}
