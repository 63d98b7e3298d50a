/*
 * Iterates one account's roster map, turning each Contact value into an XMPPRosterItem stamped
 * with the given host and skipping contacts whose username matches partner, ignoring case. The
 * constructor primes a one-item look-ahead in current, and each next call returns the item built
 * from it before advancing again.
 */
package com.welrelor.freedom.mail;

import com.valnorel.b.XMPPRosterItem;
import com.welrelor.freedom.model.Contact;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/** Iterate over a user account's roster, skipping the entry whose username equals partner. */
class AccountRosterIterator implements Iterator {
	/**
	 * Host copied into every item this iterator returns.
	 */
	private String host;
	/**
	 * Look-ahead contact for the next call to next; null once the roster is exhausted.
	 */
	private Contact current;

	/** start the iteration **/
	AccountRosterIterator(XmppModule owner, Map xmppRoster, String host, String partner) {
		this.partner = partner;
		
		// Only the map values are used, and each must be a Contact.
		entries = xmppRoster.entrySet().iterator();
		this.host = host;
		// Primes current so hasNext is correct before the first next.
		advance();
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

	public Object next() {
		if (!hasNext()) 
			throw new NoSuchElementException();
		// The item is built before advance overwrites current.
		XMPPRosterItem toReturn = new XMPPRosterItem(current.getAttribute("username"), host, current.getName2());
		advance();
		return toReturn;
	}

	public boolean hasNext() {
		return current != null;
	}

	private Iterator entries;
	private String partner;
	
	/** Find the next contact */
	private void advance() {
		// The loop repeats past matching contacts, so with partner "bob" and contacts alice, Bob,
		// carol it yields alice then carol.
		do {
			if (entries!=null && entries.hasNext()) {
				Map.Entry entry = (Map.Entry)entries.next();
				current = (Contact)entry.getValue();
			} else current = null;
		} while (current!=null && current.getAttribute("username").equalsIgnoreCase(partner));
	}
}
