/*
 * Goes through each domain, finds the domain's account, fetches its root contacts folder via
 * invoke, and takes the child folder named strings[4]. For every sub-folder whose name
 * getLinkByName does not find in the domain, it calls invoke with the folder name and logs the
 * domain and folder names. A LogicException from the first findByRef ends the whole domain loop,
 * not just that domain. With breakEarly set, processing stops after the first sub-folder, or after
 * the first domain if it has none.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.user.UserDomain;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.util.AbstractLogger;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * For all domains go through the child folders of one contacts folder of
 * the domain account and register each folder the domain has no link for.
 * 
 */
public class Patch20030614 implements Patch {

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
		// Read once, before any domain is visited.
		boolean breakEarly = PatchDbUtil.breakEarly;
		AbstractLogger log = cx.getRegistry();
		log.logMessage(1, strings[1]);
		AccountService as = cx.getServerConfig();
		UserDomain domain;
		UserAccount account;
		Iterator domainIt = as.getRoot();
		domainLoop : while (domainIt.hasNext()) {
			domain = (UserDomain) domainIt.next();
			// The id and name are kept for the lookups and log message inside the folder loop.
			long domainId = domain.getId();
			String dName = domain.getName();
			try {
				account = as.findByRef(domain.getId());
			} catch (LogicException e1) {
				// This is a break, not a continue, so every domain after the failing one is left
				// unprocessed.
				break;
			}
			// The same service name, strings[0], serves both this fetch and the registration call
			// below.
			ContactsFolderDatum rootdatum =
				(ContactsFolderDatum) cx.invoke(strings[0],
					strings[2], account.getUserKey());
			// Only the direct children of the one named sub-folder are examined; deeper folders
			// are not walked.
			Enumeration ckids =
				((ContactsFolderDatum) rootdatum
					.getChildByName(strings[4])).children();
			String name;
			UserKey userId;
			while (ckids.hasMoreElements()) {
				name =
					((ContactsFolderDatum) ckids.nextElement()).getName();
				// A null link means the domain has no entry for this folder name yet; an existing
				// link leaves the folder alone.
				if (as.getLinkByName(name, domain.getId()) == null) {
					// The account is looked up again for each folder with the same domain id used
					// at the top of the loop.
					account = as.findByRef(domainId);
					userId = account.getUserKey();
					cx.invoke(strings[0], strings[5],
						userId, name);
					// Uses the shared AbstractLogger instance at level 2. The text is strings[3] +
					// domain name + strings[6] + folder name.
					AbstractLogger.getInstance().logMessage(2, strings[3]
						+ dName + strings[6] + name);
				}
				// The label breaks out of both loops at once, after the first folder has been
				// examined.
				if (breakEarly)
					break domainLoop;
			}
			// Covers a domain whose sub-folder has no children, so the run still stops after one
			// domain.
			if (breakEarly)
				break domainLoop;
		}
	}

	/**
	 * A text shorter than two chars gets its first char XORed with 0x77 first.
	 */
	private static char[] toChars(String s) {
		char[] cArr = s.toCharArray();
		if (cArr.length < 2) {
			cArr[0] ^= 0x77;
		}
		return cArr;
	}

	/**
	 * Each char is XORed in place with the mask for its index mod 5, and the result is interned.
	 */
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
					mask = 88;
					break;
				case 2 :
					mask = 3;
					break;
				case 3 :
					mask = 52;
					break;
				default :
					mask = 119;
			}
			cArr[i] = (char) (c ^ mask);
		}
		String s = new String(cArr);
		return s.intern();
	}
}
