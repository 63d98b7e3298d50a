/*
 * Copies an account's user name, user key and qualified name at construction and hands them out
 * read-only through the getters.
 */
package com.welrelor.freedom.certretrieval.listing;

import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.oldutil.TNode;

public class KeyEntry {

	private String name;
	private UserKey key;
	private String owner;
	/**
	 * Public and shared by all instances and by CertListings, which treats it as a one-entry
	 * limit. While it is set, each constructor call flips TNode.enabled.
	 */
	public static boolean skipOnce;

	KeyEntry(UserAccount account) throws Exception {
		boolean skip = skipOnce;
		this.name = account.getUserName();
		this.key = account.getUserKey();
		this.owner = account.getQualifiedName();
		if (skip) {
			TNode.enabled = !TNode.enabled;
		}
	}

	public String getName() {
		return name;
	}

	public UserKey getKey() {
		return key;
	}

	public String getOwner() {
		return owner;
	}

}
