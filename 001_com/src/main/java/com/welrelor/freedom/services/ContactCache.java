/*
 * Holds contacts in memory as nested Hashtables: domain name, then community name, then username,
 * then Contact. getCache builds the whole structure on first access. It walks every domain and
 * each of its communities, and queries the contact rows whose parent is that community's domain
 * folder. Each mutating method first calls registerFlushTask, which queues an asynchronous clear,
 * so after a change the cache is dropped and rebuilt on the next read.
 */
package com.welrelor.freedom.services;

import com.welrelor.freedom.store.SqlUpdate;
import com.welrelor.freedom.model.Contact;
import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.accounts.UserDomain;
import com.welrelor.persistency.query.ResultSetQuery;
import com.welrelor.util.ThrowingRunnable;

import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Cache to hold contacts, to be used by the real <code>ContactServices</code>.
 * The cache is keesp in memeory and is initiated when the first access to its
 * data is made. The cache itself holds a nestec Hashtable of entries per
 * domain, per acccont.
 * 
 */
class ContactCache {

	/**
	 * Owning service; it supplies the user directory, the domain folders and the context used to
	 * queue the flush.
	 */
	private final ContactService database;
	/**
	 * Selects first, middle, last and username for each contact whose parent datum id is bound as
	 * parameter 1.
	 */
	SqlUpdate contactQuery;
	/**
	 * Volatile so that the double-checked read in getCache sees a fully built table; null means
	 * not yet built, or cleared.
	 */
	private volatile Hashtable cache;

	ContactCache(ContactService contactServices) throws Exception {
		database = contactServices;
		contactQuery = new SqlUpdate(
				"select first, middle, last, username from CONTACTDATUM join "
						+ "DATUM on CONTACTDATUM.ID=DATUM.ID where DATUM.IDparent=?");
		clear();
	}

	/**
	 * Called to obtain the caches for a particular contact.
	 */
	Hashtable getEntry(String key) throws Exception {
		return (Hashtable) getCache().get(key);
	}

	/**
	 * Puts a new empty table under the domain name, replacing any table already there together
	 * with its contents.
	 */
	private Hashtable createAccountTable(Hashtable id, UserDomain dn)
			throws Exception {
		Hashtable contactsForDomain = new Hashtable();
		id.put(dn.getName(), contactsForDomain);
		endUpdate();
		return contactsForDomain;
	}

	private Hashtable getAccountTable(UserDomain domain) throws Exception {
		registerFlushTask();
		return createAccountTable(getCache(), domain);
	}

	/**
	 * Called to create a new contact entry for an account in the cache,
	 * replacing any entry already there.
	 */
	private Hashtable createContactTable(Hashtable id, UserDomain dn,
			Community ba) throws Exception {
		return createSubTable(id, dn, ba.getName());
	}

	private Hashtable getContactTable(UserDomain domain, Community entry)
			throws Exception {
		return createContactTable(getCache(), domain, entry);
	}

	/**
	 * Reuses the domain's table or creates it, but always puts a fresh empty table under baname,
	 * dropping any earlier one.
	 */
	private Hashtable createSubTable(Hashtable id, UserDomain dn, String baname)
			throws Exception {
		Hashtable contactsForFccount = (Hashtable) id.get(dn.getName());
		if (contactsForFccount == null)
			contactsForFccount = createAccountTable(id, dn);
		Hashtable tl = new Hashtable();
		contactsForFccount.put(baname, tl);
		endUpdate();
		return tl;
	}

	/**
	 * Returns an existing sub table when there is one, and calls createSubTable only when there is
	 * none.
	 */
	Hashtable getOrCreateSubTable(UserDomain domain, String baname)
			throws Exception {
		registerFlushTask();
		Hashtable existing = getSubEntry(domain.getName(), baname);
		if (existing != null)
			return existing;
		return createSubTable(getCache(), domain, baname);
	}

	/**
	 * Called to update the cache afet a met contact has been added. If the
	 * caches have not been created they are first created.
	 */
	private void storeContact(Hashtable hashtable, UserDomain dn, Community ba,
			Contact contact) throws Exception {
		Hashtable contactsForAccount = (Hashtable) hashtable
				.get(dn.getName());
		if (contactsForAccount == null)
			contactsForAccount = createAccountTable(hashtable, dn);
		Hashtable tl = (Hashtable) contactsForAccount.get(ba
				.getName());
		if (tl == null)
			tl = createContactTable(hashtable, dn, ba);
		// Contacts are keyed by their username attribute, so a second contact with the same
		// username replaces the first; a null username makes Hashtable.put throw
		// NullPointerException.
		tl.put(contact
				.getAttribute("username"), contact);
		endUpdate();
		return;
	}

	void addContact(UserDomain domain, Community entry,
			Contact contact) throws Exception {
		registerFlushTask();
		storeContact(getCache(), domain, entry, contact);
	}

	/**
	 * Removes and returns the community table under the domain, or returns null if either level is
	 * missing.
	 */
	Hashtable takeSubEntry(String dnName, String baName) throws Exception {
		registerFlushTask();
		Hashtable entry = getEntry(dnName);
		Hashtable v = null;
		if (entry != null)
			v = (Hashtable) entry.remove(baName);
		endUpdate();
		return v;
	}

	Hashtable getSubEntry(String accountName, String fullName) throws Exception {
		Hashtable entry = getEntry(accountName);
		if (entry == null)
			return null;
		return (Hashtable) entry.get(fullName);
	}

	void renameSubEntry(String accountName, String from, String to) throws Exception {
		registerFlushTask();
		Hashtable entry = getEntry(accountName);
		if (entry != null) {
			Object v = entry.remove(from);
			if (v != null)
				entry.put(to, v);
		}
		endUpdate();
	}

	void removeSubEntry(String accountName, String name, String subentry) throws Exception {
		registerFlushTask();
		Hashtable entry = getSubEntry(accountName, name);
		if (entry != null)
			entry.remove(subentry);
		endUpdate();
	}

	Hashtable removeEntry(String entry) throws Exception {
		registerFlushTask();
		Hashtable v = ((Hashtable) getCache().remove(entry));
		endUpdate();
		return v;
	}

	/**
	 * Nothing is stored under the new name when the old name had no entry.
	 */
	void moveEntry(String accountName, String newAccountName) throws Exception {
		registerFlushTask();
		Hashtable entry = removeEntry(accountName);
		if (entry != null)
			getCache().put(newAccountName, entry);
		endUpdate();
	}

	private Hashtable getCache() throws Exception {
		Hashtable result = cache;
		// Double-checked locking: the unsynchronized read serves the usual case, and the second
		// read under the lock stops two threads from both building the cache.
		if (result == null)
			synchronized (this) {
				result = cache;
				if (result == null) {
					Hashtable c = new Hashtable();
					Iterator it = database.userDirectory
							.openSession();
					while (it.hasNext()) {
						UserDomain domain = (UserDomain) it.next();
						database.userDirectory.getDomain(domain.getId());
						createAccountTable(c, domain);
						Iterator accounts = domain.getRecordMap().values()
										.iterator();
						while (accounts.hasNext()) {
							Community ba = ((Community) accounts
									.next());
							createContactTable(c, domain, ba);
							String contactKey = "";
							// One query per community, bound to the id of that community's domain
							// folder.
							ResultSetQuery query = contactQuery.createQuery();
							query.setParameter(1, database.getDomainFolder(ba)
									.getId());
							ResultSet rs = query.executeQuery();
							try {
							while (rs.next()) {
								Contact cd = new Contact();
								cd.setAttribute("first", rs
										.getString(1));
								cd.setAttribute("middle", rs
										.getString(2));
								cd.setAttribute("last", rs.getString(3));
								cd
										.setAttribute("username", rs
												.getString(4));
								storeContact(c, domain, ba, cd);
							}
							} finally {
								// Closed in finally, so a failure while reading rows or storing a
								// contact does not leave the result set open.
								rs.close();
							}
						}
					}
					// Published only after every domain is loaded, so readers never see a partly
					// built table.
					cache = c;
					result = c;
					endUpdate();
				}
			}
		return result;
	}

	private void endUpdate() {
	}

	void clear() throws Exception {
		cache = null;
	}

	private void registerFlushTask() throws Exception {
		// Queues clear() through the context with the arguments 1 and false, so each mutation
		// schedules the cache to be dropped.
		database.context.processAsync(1,
				new ThrowingRunnable() {

					public void run() throws Exception {
						clear();
					}
				}, false);
	}

}
