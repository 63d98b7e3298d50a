/*
 * Visits each domain from the root iterator that has at least one active user. For each, it takes
 * the account findByRef returns for the domain id and reads the entry under strings[4] and
 * strings[6]. Only when that read returns null does it write two empty-string entries under
 * strings[4], keyed strings[6] and then strings[2]. A domain whose first entry already has a value
 * is left unchanged.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.user.UserDomain;
import com.welrelor.freedom.cache.ServerContext;

import java.util.Iterator;

/**
 * For all domains with active users, create two empty entries for the
 * domain account if the first one does not exist yet.
 * 
 */
public class Patch20030605 implements Patch {

	private static String[] strings = {
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")) };

	/**
	 * @see com.welrelor.freedom.patch.Patch#apply(com.welrelor.freedom.cache.ServerContext)
	 */
	public void apply(ServerContext cx) throws Exception {
		// Captured once before the loop.
		boolean breakEarly = PatchDbUtil.breakEarly;
		cx.getRegistry().logMessage(1, strings[3]);
		Iterator domainIt = cx.getServerConfig().getRoot();
		domainLoop : while (domainIt.hasNext()) {
			UserDomain domain = (UserDomain) domainIt.next();
			// Domains with no active users are skipped, but they still end the run when breakEarly
			// is set.
			if (domain.countActiveUsers() > 0) {
				UserAccount user = cx.getServerConfig().findByRef(domain.getId());
				// The result is cast to String, so invoke must return null or a String here, or
				// the cast throws.
				if ((String) cx.invoke(strings[0], strings[5],
					user.getUserKey(), strings[4], strings[6]) == null) {
					// The key tested above is written first, then the second key.
					cx.invoke(strings[0], strings[1], user.getUserKey(),
						strings[4], strings[6], "");
					cx.invoke(strings[0], strings[1], user.getUserKey(),
						strings[4], strings[2], "");
				}
			}
			// Placed outside the active-user test, so with breakEarly only the first domain is
			// ever looked at.
			if (breakEarly)
				break domainLoop;
		}
	}

	private static char[] toChars(String s) {
		char[] cArr = s.toCharArray();
		if (cArr.length < 2) {
			cArr[0] ^= 0x25;
		}
		return cArr;
	}

	private static String decode(char[] cArr) {
		int len = cArr.length;
		for (int i = 0; i < len; i++) {
			char c = cArr[i];
			int mask;
			switch (i % 5) {
				case 0 :
					mask = 107;
					break;
				case 1 :
					mask = 109;
					break;
				case 2 :
					mask = 88;
					break;
				case 3 :
					mask = 88;
					break;
				default :
					mask = 37;
			}
			cArr[i] = (char) (c ^ mask);
		}
		String s = new String(cArr);
		return s.intern();
	}
}
