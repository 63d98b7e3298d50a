/*
 * Walks every domain from the server configuration's root iterator, then every account in that
 * domain. For each account it fetches the contact datum through cx.invoke, sets one field to the
 * account's login name, and passes the datum back through a second invoke on the same service. The
 * service, method and field names, and the log text, all come from the static strings table. With
 * PatchDbUtil.breakEarly set, at most one account of the first domain is touched.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.user.UserDomain;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.cache.ServerContext;

import java.util.Iterator;

/**
 * For all domains go through all users and store their login name in a
 * field of their contact datum.
 * 
 */
public class Patch20030415 implements Patch {

	/**
	 * Built at class initialization, before apply can run; apply refers to entries by position, so
	 * reordering them changes which call gets which name.
	 */
	private static String[] strings =
		{
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars(""))};

	/**
	 * @see com.welrelor.freedom.patch.Patch#apply(com.welrelor.freedom.cache.ServerContext)
	 */
	public void apply(ServerContext cx) throws Exception {
		// Read once, so the flag stays fixed for the whole run.
		boolean breakEarly = PatchDbUtil.breakEarly;
		cx.getRegistry().logMessage(1, strings[2]);
		Iterator domains = cx.getServerConfig().getRoot();
		domainLoop : while (domains.hasNext()) {
			UserDomain domain = (UserDomain) domains.next();
			Iterator users = cx.getServerConfig().getRecordById(domain.getId());
			userLoop : while (users.hasNext()) {
				UserAccount user = (UserAccount) users.next();
				UserKey userId = user.getUserKey();
				// The same userId keys this fetch and the write below, so each datum goes back to
				// the account it came from.
				ContactDatum contact =
					(ContactDatum) cx.invoke(strings[3],
						strings[0], userId);
				contact.setField(strings[4], user.getLoginName());
				cx.invoke(strings[3], strings[1],
					userId, contact);
				// Leaves the account loop after the first account; the check after the loop then
				// ends the domain loop too.
				if (breakEarly)
					break userLoop;
			}
			if (breakEarly)
				break domainLoop;
		}
	}

	/**
	 * Copies the text; a text shorter than two chars has its first char XORed with 0x78 before
	 * decode applies its own mask.
	 */
	private static char[] toChars(String s) {
		char[] cArr = s.toCharArray();
		if (cArr.length < 2) {
			cArr[0] ^= 0x78;
		}
		return cArr;
	}

	/**
	 * XORs each char in place with one of five masks picked by index mod 5, so the pattern repeats
	 * every five chars: index 7 uses the case 2 mask. Interning makes equal results share one
	 * instance.
	 */
	private static String decode(char[] cArr) {
		int len = cArr.length;
		for (int i = 0; i < len; i++) {
			char c = cArr[i];
			int mask;
			switch (i % 5) {
				case 0 :
					mask = 6;
					break;
				case 1 :
					mask = 118;
					break;
				case 2 :
					mask = 69;
					break;
				case 3 :
					mask = 66;
					break;
				default :
					mask = 120;
			}
			cArr[i] = (char) (c ^ mask);
		}
		String s = new String(cArr);
		return s.intern();
	}
}
