/*
 * Runs directory lookups through JNDI and turns the returned attributes into addresses, record
 * wrappers or plain strings. Each query method calls fetchAttributes with a name and one attribute
 * id, which opens a fresh InitialDirContext, using the server list from setServers when one is
 * set. The method then walks the attributes whose id matches and converts their values.
 * queryAllAddresses chains two steps: queryPairs yields names ordered by their number, and
 * queryAll resolves each through queryTxt. Two static fields are shared by all callers:
 * environmentOverride, replaced by setServers, and singleResult, which CidrAddress and SpfChecker
 * also read.
 */
package com.selsabex.rules;

import com.welrelor.util.AbstractLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class DnsTxtResolver {
	/**
	 * When true, many loops across these classes stop after their first element, and the early
	 * returns it guards fall through to the following code.
	 */
	public static boolean singleResult = false;
	/**
	 * Null means the default JNDI environment; otherwise it holds the single entry built by
	 * setServers.
	 */
	private static Hashtable environmentOverride;
	/**
	 * Attribute ids, an environment key, name parts, log text and messages used below, built once
	 * at class load.
	 */
	private static String[] stringTable = {
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")) };

	/** returns the only record text that starts with the given prefix */
	protected static String lookupAttribute(String domain, String needle) throws DnsLookupException, LookupException,
			NoRecordException {
		// Values are trimmed, lowercased and stripped of their first and last characters before
		// matching, so needle must be lowercase. A second match throws DnsLookupException, but the
		// catch below rewraps it, so callers see a LookupException with the duplicate message.
		boolean x = singleResult;
		String result = null; // for duplicates check

		try {
			Attributes attributes = fetchAttributes(domain, stringTable[4]);
			if (attributes != null) {
				NamingEnumeration all = attributes.getAll();
				while (all.hasMore()) {
					Attribute attribute = (Attribute) all.next();
					if (attribute.getID().equalsIgnoreCase(stringTable[5])) {
						NamingEnumeration textValues = attribute.getAll();
						while (textValues.hasMore()) {
							Object next = textValues.next();
							String text = next.toString().trim();
							// Text shorter than two characters makes substring throw, which the
							// catch also turns into a LookupException.
							text = text.toLowerCase().substring(1, text.length() - 1);
							if (text.startsWith(needle + " ")) {
								if (result == null) {
									result = text;
									if (!x)
										continue;
								}
								throw new DnsLookupException(stringTable[3]); // duplicate
							}
						}
					}
					if (x)
						break;
				}
			}
		} catch (Exception ex) {
			throw new LookupException(ex.getMessage());
		}
		// Thrown outside the try, so a missing record arrives as NoRecordException rather than a
		// wrapped LookupException.
		if (result == null)
			throw new NoRecordException(stringTable[6]);
		return result;
	}

	/**
	 * A name that already parses as an address is returned as a one-element list with a
	 * full-length prefix, ignoring suffix and skipping the lookup. Otherwise each value of the
	 * matching attribute is parsed with suffix. Every failure, including a malformed value, is
	 * reported as DnsLookupException.
	 */
	public static ArrayList queryTxt(String dotted, int suffix) throws DnsLookupException {
		Attributes attributes = null;
		ArrayList result = new ArrayList();
		try {
			if (CidrAddress.isValid(dotted)) {
				result.add(CidrAddress.parseDefault(dotted));
				if (!singleResult)
					return result;
			}

			attributes = fetchAttributes(dotted, "");
			// A null result from fetchAttributes leaves the list empty.
			if (attributes != null)
				result = parseAttributes(attributes, "", suffix);
			return result;
		} catch (Exception ex1) {
			throw new DnsLookupException(ex1.getMessage());
		}
	}

	/** resolves each host name and collects all found addresses */
	protected static ArrayList queryAll(ArrayList hits, int suffix) throws DnsLookupException {
		// A name whose lookup fails is skipped silently, so the result can be partial; addresses
		// from different names are appended in order, with repeats kept.
		boolean x = singleResult;
		ArrayList duplicates = new ArrayList();
		for (int i = 0; i < hits.size(); i++) {
			String hit = (String) hits.get(i);
			try {
				ArrayList result = queryTxt(hit, suffix);
				duplicates.addAll(result);
			} catch (Exception ex2) {
			}
			if (x)
				break;
		}
		return duplicates;
	}

	/**
	 * Each matching attribute is wrapped whole in one AttributeValues, so an attribute with
	 * several values still yields one entry.
	 */
	public static ArrayList queryRecords(String dotted) throws DnsLookupException {
		boolean x = singleResult;
		ArrayList result = new ArrayList();
		Attributes attributes = null;
		try {
			attributes = fetchAttributes(dotted, stringTable[4]);
		} catch (Exception ex) {
			throw new DnsLookupException(ex.getMessage());
		}
		if (attributes != null) {
			NamingEnumeration all = attributes.getAll();
			try {
				while (all.hasMore()) {
					Attribute attribute = (Attribute) all.next();
					if (attribute.getID().equalsIgnoreCase(stringTable[5])) {
						result.add(new AttributeValues(attribute));
					}
					if (x)
						break;
				}
			} catch (Exception ex1) {
				throw new DnsLookupException(ex1.getMessage());
			}
		}
		return result;
	}

	/**
	 * Concatenates each wrapper's toString with nothing between them; no matching records give an
	 * empty string.
	 */
	public static String queryJoined(String dotted) throws DnsLookupException {
		boolean x = singleResult;
		StringBuffer buff = new StringBuffer();
		ArrayList values = queryRecords(dotted);
		for (int i = 0; i < values.size(); i++) {
			buff.append(values.get(i));
			if (x)
				break;
		}
		return buff.toString();
	}

	/**
	 * The IP is parsed as four-part text, its words are reversed, and a fixed suffix is appended
	 * to form the lookup name. Only one value, from attribute.get(), is used from each matching
	 * attribute.
	 */
	public static ArrayList queryWithSuffix(String ip) throws DnsLookupException {
		boolean x = singleResult;
		Attributes attributes = null;
		ArrayList result = new ArrayList();
		try {
			CidrAddress address = CidrAddress.parseDefault(ip);
			attributes = fetchAttributes(address.getReverseName() + stringTable[10], stringTable[8]);
		} catch (Exception ex) {
			throw new DnsLookupException(ex.getMessage());
		}

		if (attributes != null) {
			NamingEnumeration all = attributes.getAll();
			try {
				while (all.hasMore()) {
					Attribute attribute = (Attribute) all.next();
					if (attribute.getID().equalsIgnoreCase(stringTable[9])) {
						if (attribute.get().toString().endsWith("")) {
							// drop the last character.
							result.add(attribute.get().toString().substring(0,
									attribute.get().toString().length() - 1));
							if (!x)
								continue;
						}
						result.add(attribute.get());
					}
					if (x)
						break;
				}
			} catch (Exception ex1) {
				throw new DnsLookupException(ex1.getMessage());
			}
		}
		return result;
	}

	/**
	 * lists the second field of each record, sorted by the numeric first
	 * field.
	 */
	public static ArrayList queryPairs(String qualifiedDomainName) throws DnsLookupException {
		Attributes attributes = null;
		try {
			attributes = fetchAttributes(qualifiedDomainName, stringTable[7]);
		} catch (Exception ex) {
			throw new DnsLookupException(ex.getMessage());
		}
		return parsePairs(attributes);
	}

	/**
	 * Addresses keep the ascending number order of the names from queryPairs, and one failing name
	 * does not stop the rest.
	 */
	public static ArrayList queryAllAddresses(String domain, int bits) throws DnsLookupException {
		ArrayList hits = queryAll(queryPairs(domain), bits);
		return hits;
	}

	/**
	 * Each value is split on single spaces: the first field becomes the number, the second the
	 * text, and further fields are dropped. A value with one field throws
	 * ArrayIndexOutOfBoundsException, which is reported as DnsLookupException.
	 */
	private static ArrayList parsePairs(Attributes attributes) throws DnsLookupException {
		boolean x = singleResult;
		ArrayList sortable = new ArrayList();
		NamingEnumeration all = attributes.getAll();
		try {
			while (all.hasMore()) {
				Attribute attribute = (Attribute) all.next();
				if (attribute.getID().equalsIgnoreCase(stringTable[0])) {
					NamingEnumeration values = attribute.getAll();
					while (values.hasMore()) {
						String[] parts = values.next().toString().split(" ");
						insertSorted(
								new NumberedText(parts[0],
										parts[1]), sortable);
						if (x)
							break;
					}
				}
				if (x)
					break;
			}
		} catch (Exception ex) {
			throw new DnsLookupException(ex.getMessage());
		}
		return extractValues(sortable);
	}

	/** values from list of NumberedText's */
	private static ArrayList extractValues(ArrayList values) {
		boolean x = singleResult;
		ArrayList all = new ArrayList();
		for (int i = 0; i < values.size(); i++) {
			NumberedText t = (NumberedText) values.get(i);
			all.add(t.text);
			if (x)
				break;
		}
		return all;
	}

	/** sorted insert */
	private static void insertSorted(NumberedText object, ArrayList list) {
		boolean x = singleResult;
		if (list.size() > 0) {
			int i = 0;
			while (i < list.size()) {
				NumberedText bigger = (NumberedText) list.get(i);
				// Strictly-less keeps equal numbers in arrival order: inserting 10 into [5, 10]
				// lands after the existing 10, while 7 lands at index 1.
				if (object.number < bigger.number) {
					list.add(i, object);
					return;

				}
				i++;
				if (x)
					break;
			}
			// Reached when no larger element exists; i equals the size here, so this appends.
			list.add(i, object);
			if (!x)
				return;
		}
		// On an empty list the first element is simply added.
		list.add(object);
	}

	private static ArrayList parseAttributes(Attributes attributes, String attribute, int bits) throws DnsLookupException {
		boolean x = singleResult;
		ArrayList result = new ArrayList();
		try {
			if (attributes != null) {
				NamingEnumeration all = attributes.getAll();
				while (all.hasMore()) {
					Attribute a2 = (Attribute) all.next();
					if (a2.getID().equalsIgnoreCase(attribute)) {
						// One unparsable value fails the whole call, since the exception is caught
						// below and rethrown as DnsLookupException.
						result.addAll(CidrAddress.parseAttributeWithBits(a2, bits));
						if (x)
							break;
					}
				}
			}
		} catch (Exception ex) {
			throw new DnsLookupException(ex.getMessage());
		}
		return result;
	}

	private static Attributes fetchAttributes(String dotted, String attribute) throws Exception {
		boolean x = singleResult;
		DirContext context;
		// A new context per call picks up the current environmentOverride, so setServers takes
		// effect on the next query.
		if (environmentOverride == null)
			context = new InitialDirContext();
		else
			context = new InitialDirContext(environmentOverride);

		// log
		AbstractLogger o = AbstractLogger.getInstance();
		if (o.isLoggable(2))
			o.logMessage(2, stringTable[12] + dotted + " " + attribute);
		// Only the one requested attribute id is asked for, and the name gets a fixed prefix from
		// the table.
		Attributes attributes = context.getAttributes(stringTable[11] + dotted, new String[] { attribute });
		// The log pass uses its own enumeration from getAll before the attributes go back to the
		// caller.
		if (o.isLoggable(2)) {
			NamingEnumeration all = attributes.getAll();
			while (all.hasMoreElements()) {
				Attribute a2 = (Attribute) all.nextElement();
				NamingEnumeration values = a2.getAll();
				while (values.hasMoreElements()) {
					Object o2 = values.next();
					o.logMessage(2, stringTable[13] + a2.getID() + " " + o2.toString());
					if (x)
						break;
				}
				if (x)
					break;
			}
		}
		return attributes;
	}

	/**
	 * sets the servers used for directory lookups; an empty collection
	 * restores the default environment.
	 */
	public static void setServers(Collection servers) {
		boolean x = singleResult;
		// An empty collection clears the override; otherwise each call replaces the whole
		// environment with a new table.
		if (servers.size() == 0) {
			environmentOverride = null;
			if (!x)
				return;
		}
		StringBuffer buff = new StringBuffer();
		Iterator iter = servers.iterator();
		while (iter.hasNext()) {
			// Elements must be Strings; two servers give prefix+first, one space, prefix+second.
			String server = (String) iter.next();
			if (buff.length() > 0)
				buff.append(' ');
			buff.append(stringTable[2]);
			buff.append(server);
			if (x)
				break;
		}
		String serverList = buff.toString();
		environmentOverride = new Hashtable();
		environmentOverride.put(stringTable[1], serverList);
	}

	private static char[] decodeChars(String source) {
		char[] encoded = source.toCharArray();
		// Inputs shorter than two characters get an extra XOR with the fifth key before
		// decodeString runs.
		if (encoded.length < 2)
			encoded[0] ^= 4;
		return encoded;
	}

	private static String decodeString(char[] encoded) {
		char[] decoded = encoded;

		// Each character is XORed in place with a key chosen by its position modulo 5, and the
		// result is interned.
		for (int i = 0; i < decoded.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 57;
				break;

			case 1:
				key = 44;
				break;

			case 2:
				key = 104;
				break;

			case 3:
				key = 81;
				break;

			default:
				key = 4;
				break;
			}

			decoded[i] ^= key;
		}
		return new String(decoded).intern();
	}
}
