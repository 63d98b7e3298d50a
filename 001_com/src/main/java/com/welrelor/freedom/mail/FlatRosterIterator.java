/*
 * Flattens a map of users to account rosters into one stream of XMPPRosterItems. It walks the
 * outer entries and, for each, drains an AccountRosterIterator, keeping a one-item look-ahead in
 * current. On each next call it also checks a static roster count on XmppModule and may update
 * XmppModule.licensed from a memory reading.
 */
package com.welrelor.freedom.mail;

import com.valnorel.b.XMPPRosterItem;
import com.welrelor.freedom.datum.DatumFactory;
import com.welrelor.freedom.support.MemoryProbe;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/** Iterates over all contacts in userRosterMap. */
class FlatRosterIterator implements Iterator {
	private final XmppModule owner;
	/**
	 * Look-ahead item; null ends the iteration.
	 */
	private XMPPRosterItem current;

	/** start the iteration **/
	FlatRosterIterator(XmppModule owner, Map userRosterMap,String host) {
		this.owner = owner;
		
		entries = userRosterMap.entrySet().iterator();
		this.host = host;
		// Primes current, so an empty map gives hasNext false at once.
		advance();
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

	public Object next() {
		if (!hasNext()) 
			throw new NoSuchElementException();
		XMPPRosterItem toReturn = current;
		advance();
		
		// after more than four counted rosters, recompute the flag and reset the counter
		if(XmppModule.getRosterCount() > 4) {
			// licensed becomes true only when the measured usage exceeds DatumFactory.maxValue.
			MemoryProbe probe = new MemoryProbe();
			long memoryUsage = probe.getMemoryUsage();
			XmppModule.licensed = (DatumFactory.maxValue < memoryUsage);
			XmppModule.setRosterCount(0);
		}
		
		return toReturn;
	}

	public boolean hasNext() {
		return current != null;
	}

	private AccountRosterIterator accountIterator;
	private Iterator entries;
	private String host;
	
	/** Find the next contact */
	private void advance() {
		// Skips users whose account iterators are empty until one has an item or the outer entries
		// run out.
		while (accountIterator==null || !accountIterator.hasNext()) 
			if (!entries.hasNext()) {
				accountIterator = null;
				break;
			} else {
				// else iterate over next user and begin accountIterator
				Map.Entry entry = (Map.Entry)entries.next();
				String user = (String)entry.getKey();
				Map accounts = (Map)entry.getValue();
				// The map key goes in the host position and this iterator's host in the partner
				// position, so items carry the user key as host.
				accountIterator = new AccountRosterIterator(owner, accounts, user, host); 
			}
		// A null accountIterator is how the loop signals that every user is exhausted.
		if (accountIterator == null) 
			current = null;
		else 
			current = (XMPPRosterItem)accountIterator.next();
	}
	
}
