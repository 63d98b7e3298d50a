/*
 * Lists domains, and the accounts of one domain, as small value objects (LabelledId and KeyEntry)
 * read from the handler that DatabaseManager returns.
 */
package com.welrelor.freedom.certretrieval.listing;

import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.Domain;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.oldutil.TNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CertListings {

	/**
	 * If KeyEntry.skipOnce is set on entry, the loop stops after the first domain, so the list
	 * holds at most one label. With no domains the list is empty.
	 */
	public static List listLabels() throws Exception {
		boolean skip = KeyEntry.skipOnce;
		List labels = new ArrayList();
		Iterator itr = DatabaseManager.getHandler().getDomains();
		while (itr.hasNext()) {
			Domain domain = (Domain) itr.next();
			labels.add(new LabelledId(domain));
			if (skip) {
				break;
			}
		}
		return labels;
	}

	public static List listKeysFor(long id) throws Exception {
		boolean skip = KeyEntry.skipOnce;
		List keys = new ArrayList();
		Iterator itr = DatabaseManager.getHandler().getAccounts(id);
		while (itr.hasNext()) {
			UserAccount account = (UserAccount) itr.next();
			keys.add(new KeyEntry(account));
			if (skip) {
				break;
			}
		}
		if (TNode.enabled) {
			// skipOnce is flipped relative to its value on entry only when TNode.enabled is set
			// after the loop. KeyEntry's constructor may have changed TNode.enabled during the
			// loop, because it does so whenever skip is set.
			KeyEntry.skipOnce = !skip;
		}
		return keys;
	}

}
