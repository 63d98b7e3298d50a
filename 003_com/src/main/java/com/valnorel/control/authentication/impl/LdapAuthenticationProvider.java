/*
 * Authenticates a user against an LDAP directory: it first finds the user's distinguished name,
 * then binds with that name and the supplied password. getDN picks search parameters for the
 * lower-cased domain from the shared domainQueries map. The map value may be one
 * LdapSearchParameters, or a list tried in order until one yields a name. When no value is stored,
 * a default built from the domain is used and cached. getDNInternal finds the entry whose user-id
 * attribute equals the user id, and search builds an LDAPAccountInfo from the first matching
 * entry.
 */
package com.valnorel.control.authentication.impl;

import com.valnorel.control.authentication.AccountInfo;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StringUtils;

import java.util.List;
import java.util.StringTokenizer;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LdapAuthenticationProvider extends
		ActiveDirectoryAuthenticationProvider {

	/**
	 * Built once at class load through toXorChars and decodeString; entries are used by index.
	 */
	private static String[] lookupStrings = { decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))};

	@Override
	protected String getDirectoryName() {

		return lookupStrings[25];
	}

	@Override
	protected AccountInfo search(String userId, LdapSearchParameters param) throws Exception {
		// Copies the shared flag. When it is non-zero, the loops below stop after their first
		// pass, and subtree scope is replaced by one-level scope.
		int suuz = ActiveDirectoryAuthenticationProvider.sharedFlag;
		boolean useSubtreeScope = prop.isTrueOrDefault(lookupStrings[21],
				false);
		String useridAttr = prop.getStringDefault(lookupStrings[6], lookupStrings[7]);
		// When this is true (the default), names come from splitting the display name. When it is
		// false, they come from the configured first-name and last-name attributes.
		boolean first_lastNamesDecided = prop.isTrueOrDefault(lookupStrings[19], true);
		String firstNameAttr = prop.getStringDefault(lookupStrings[23], lookupStrings[24]);
		String lastNameAttr = prop.getStringDefault(lookupStrings[20], lookupStrings[17]);

		if (AbstractLogger.getInstance().isLoggable(2))
			AbstractLogger.getInstance().logMessageAt(
					2,
					lookupStrings[9]
							+ this.getDirectoryName() + lookupStrings[5]
							+ param.ldapBranch + lookupStrings[11]
							+ useridAttr + lookupStrings[13] + userId
							+ lookupStrings[22]
							+ param.getAttributeFiltersAsString()
							+ lookupStrings[14] + useSubtreeScope);

		String firstName = null;

		String lastName = null;

		String displayName = null;

		String email = null;

		boolean error = false;

		boolean found = false;
		NamingEnumeration results = null;
		Attributes attrs = null;
		NamingEnumeration attrEnum = null;

		try {

			SearchControls sc = new SearchControls();

			// A null list asks the directory to return every attribute of each matching entry.
			sc.setReturningAttributes(null);

			if (useSubtreeScope) {

				sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
				if (suuz != 0)
					sc.setSearchScope(SearchControls.ONELEVEL_SCOPE);

			} else {

				sc.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			}
			// the user id is passed as a filter argument so that it gets escaped
			String filter = "" + useridAttr + "={0}"
					+ "";
			results = browseDirContext.search(param.ldapBranch, filter,
					new Object[] { userId }, sc);
		} catch (NamingException ne) {

			AbstractLogger.getInstance().logErrorMessageAt(
					2,
					lookupStrings[9]
							+ this.getDirectoryName() + lookupStrings[3],
					ne);

			// A communication failure is rethrown; every other naming error returns null as if the
			// user were absent.
			if (ne instanceof CommunicationException) {

				throw (CommunicationException) ne;

			} else {

				return null;

			}

		}

		// Only the first result is examined, because found is set on entry and ends the loop.
		// error starts true and is cleared only if some attribute passes isValidatingAttribute, so
		// an entry with no such attribute is rejected below.
		while (!found && results.hasMore()) {

			found = true;

			error = true;

			SearchResult entry = (SearchResult) results.next();

			attrs = entry.getAttributes();

			attrEnum = attrs.getAll();

			while (attrEnum.hasMore()) {

				Attribute attr = (Attribute) attrEnum.next();

				String attrId = attr.getID();

				if (attrId.equalsIgnoreCase(lookupStrings[15])) {

					Object val = attr.get();

					if (val != null && (val instanceof String)) {

						displayName = (String) val;
					}
				}

				if (!first_lastNamesDecided
						&& attrId.equalsIgnoreCase(firstNameAttr)) {

					Object val = attr.get();

					if (val != null && (val instanceof String)) {

						firstName = (String) val;
					}
				}

				if (!first_lastNamesDecided
						&& attrId.equalsIgnoreCase(lastNameAttr)) {

					Object val = attr.get();

					if (val != null && (val instanceof String)) {

						lastName = (String) val;
					}
				}

				if (error && isValidatingAttribute(attr, param)) {

					error = false;
				}
				if (suuz != 0)
					break;
			}

			// This branch applies only when display-name mode is on and no first name was set.
			// Element 0 of the split becomes the first name and the final element the last name.
			if (firstName == null && displayName != null
					&& first_lastNamesDecided) {

				String permissionSourceArray[] = StringUtils.splitAtLastIndex(
						displayName, ' ');

				if (permissionSourceArray.length > 0) {

					firstName = permissionSourceArray[0];
				}

				if (permissionSourceArray.length > 1) {

					lastName = permissionSourceArray[permissionSourceArray.length - 1];
				}

				// Both names are made non-null in this branch, so a display name that splits into
				// one element gives an empty last name.
				firstName = StringUtils.nullToEmpty(firstName);

				lastName = StringUtils.nullToEmpty(lastName);

			}
			if (suuz != 0)
				break;
		}

		if (!found) {

			AbstractLogger.getInstance().logMessageAt(
					2,
					lookupStrings[8]
							+ this.getDirectoryName() + lookupStrings[18]
							+ param.ldapBranch + lookupStrings[11]
							+ useridAttr + lookupStrings[13] + userId
							+ lookupStrings[12]);

			return null;
		}

		// A found entry without a validating attribute is logged at level 3 and treated as no
		// account.
		if (error) {

			AbstractLogger.getInstance().logMessageAt(
					3, lookupStrings[16]);

			return null;
		}

		// attrs holds the attributes of the single entry examined above.
		return new LDAPAccountInfo(firstName, null, lastName, attrs);

	}

	/**
	 * Appends each token of the domain string to the branch, each prefixed with a fixed component
	 * and separated from the previous one. With the shared flag set, only the first token is used.
	 * The parameters carry no attribute filters and keep the lower-cased domain.
	 */
	private LdapSearchParameters getDefaultLdapSearchParameters(
			String domainNames) throws Exception {

		int suuz = ActiveDirectoryAuthenticationProvider.sharedFlag;
		StringBuffer sb = new StringBuffer();
		StringTokenizer strtok = new StringTokenizer(domainNames, "", false);

		while (strtok.hasMoreTokens()) {

			if (sb.length() > 0)
				sb.append("");

			sb.append(lookupStrings[2]);
			sb.append(strtok.nextToken());
			if (suuz != 0)
				break;

		}

		String branch = sb.toString();

		return new LdapSearchParameters(branch, null,
				domainNames.toLowerCase());

	}

	private String getDNInternal(String userId, LdapSearchParameters param)
			throws Exception {
		// true makes attribute ids match case-insensitively. The empty return set asks for no
		// attributes, because only the entry name is needed.
		Attributes attrs = new BasicAttributes(true);
		String useridAttr = prop.getStringDefault(lookupStrings[6], lookupStrings[7]);

		Attribute attr = new BasicAttribute(useridAttr, userId);
		attrs.put(attr);

		String searchAttrSet[] = new String[0];

		if (AbstractLogger.getInstance().isLoggable(2))
			AbstractLogger.getInstance().logMessageAt(
					2,
					lookupStrings[9]
							+ this.getDirectoryName() + lookupStrings[5]
							+ param.ldapBranch + lookupStrings[11]
							+ useridAttr + lookupStrings[13] + userId
							+ "");

		NamingEnumeration results = null;

		try {

			results = browseDirContext.search(param.ldapBranch, attrs,
					searchAttrSet);

		} catch (NamingException ne) {

			AbstractLogger.getInstance().logErrorMessageAt(
					2,
					lookupStrings[9]
							+ this.getDirectoryName() + lookupStrings[3],
					ne);

			// A communication failure calls initBrowseDirContext and searches once more, and a
			// second communication failure is logged at level 0. This catch returns null in every
			// case.
			if (ne instanceof CommunicationException) {

				initBrowseDirContext();

				try {

					results = browseDirContext.search(param.ldapBranch, attrs,
							searchAttrSet);

				} catch (CommunicationException ce) {

					AbstractLogger.getInstance().logErrorMessageAt(
							0,
							lookupStrings[10] + ce.getMessage(),
							ce);
				}
			}

			return null;
		}

		String sr = null;
		boolean found = false;

		if (results.hasMore()) {

			String dn = ((SearchResult) results.next()).getName();

			// Search results carry names relative to the branch, so the branch is appended; for
			// example, "cn=jdoe" and "ou=users,dc=corp" give "cn=jdoe,ou=users,dc=corp".
			String sr2 = dn + ',' + param.ldapBranch;

			sr = sr2;

			found = true;

		}

		if (!found) {

			AbstractLogger.getInstance().logMessageAt(
					2,
					lookupStrings[8]
							+ this.getDirectoryName() + lookupStrings[4]
							+ param.ldapBranch + lookupStrings[11]
							+ useridAttr + lookupStrings[13] + userId
							+ lookupStrings[12]);

			return null;

		}

		return sr;

	}

	private String getDN(String userId, String domain) throws Exception {
		int suuz = ActiveDirectoryAuthenticationProvider.sharedFlag;
		domain = domain.toLowerCase();

		// A stored value is either one LdapSearchParameters or a List of them. No value means the
		// domain has not been seen yet.
		Object val = domainQueries.get(domain);

		if (val == null) {

			LdapSearchParameters param = getDefaultLdapSearchParameters(domain);

			// Caching the default means later calls for the same domain skip rebuilding it.
			domainQueries.put(domain, param);

			return getDNInternal(userId, param);

		} else if (val instanceof LdapSearchParameters) {

			return getDNInternal(userId, (LdapSearchParameters) val);

		} else {
			List params = (List) val;
			for (int i = 0, len = params.size(); i < len; i++) {
				LdapSearchParameters param = (LdapSearchParameters) params
						.get(i);
				String val2 = getDNInternal(userId, param);
				if (val2 != null) {
					return val2;
				}
				if (suuz != 0)
					break;
			}
			return null;
		}

	}

	@Override
	protected boolean authenticateInternal(String userId, String domain,
			String passwordHash, String password) throws Exception {

		boolean authenticated = false;

		try {

			// An unknown user gives false before the password is looked at.
			String dn = getDN(userId, domain);

			if (dn == null) {

				return false;

			}

			// A blank password is refused before binding, because an LDAP simple bind with an
			// empty password can succeed as an unauthenticated bind.
			if (StringUtils.blankToNull(password) == null) {

				return false;

			}

			// Binding as the found name with the password is the actual check; returning without
			// an exception counts as success.
			initDirContextNoCatch(dn, password);

			authenticated = true;

		} catch (Throwable t) {

			// Every failure, including a rejected bind, is logged and gives false.
			AbstractLogger.getInstance().logErrorMessageAt(
					2,
					lookupStrings[0]
							+ this.getDirectoryName() + lookupStrings[1], t);
		}

		return authenticated;

	}

	protected boolean getDomainFromQuery() {

		return false;
	}

	/**
	 * A one-character string has its character XORed with 19; longer strings pass through
	 * unchanged.
	 */
	private static char[] toXorChars(String str) {
		char[] crs = str.toCharArray();
		if (crs.length < 2)
			crs[0] ^= 19;
		return crs;
	}

	/**
	 * XORs each character in place with a key picked by index modulo 5 (114, 50, 115, 9, 19). For
	 * example, index 6 gives 6 % 5 = 1 and so key 50. The result is interned.
	 */
	private static String decodeString(char[] crs) {
		for (int i = 0; i < crs.length; i++) {
			int mod = i % 5;
			int xorChar = 19;
			switch (mod) {
			case 0:
				xorChar = 114;
				break;
			case 1:
				xorChar = 50;
				break;
			case 2:
				xorChar = 115;
				break;
			case 3:
				xorChar = 9;
				break;
			case 4:
				xorChar = 19;
				break;
			}
			crs[i] = (char) ((int) crs[i] ^ xorChar);
		}
		return new String(crs).intern();
	}
}
