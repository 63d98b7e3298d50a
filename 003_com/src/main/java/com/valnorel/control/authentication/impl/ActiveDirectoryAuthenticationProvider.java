/*
 * Authenticates users and reads their account attributes from an LDAP directory through JNDI. init
 * copies the given properties, builds the server URL and bind mechanism, fills domainQueries from
 * three configuration sections, collects the global filterAttributes, and then opens one
 * long-lived browse context that every account search uses. getAccount maps a lower-cased domain
 * to one or more LdapSearchParameters, searches each in turn until one yields an account, and on
 * failure reopens the browse context and retries once. authenticate checks a password by opening a
 * separate context bound as user@domain, where a successful bind means the password is valid. init
 * must run before either call, because prop, url and browseDirContext are only set there, and
 * domainQueries keeps growing later as default search parameters are cached per domain.
 */
package com.valnorel.control.authentication.impl;

import com.valnorel.control.authentication.AccountInfo;
import com.valnorel.control.authentication.AccountInfoProvider;
import com.valnorel.control.authentication.AuthenticationProvider;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Log;
import com.welrelor.util.StringUtils;
import com.welrelor.util.TypedProperties;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * One instance serves both password checks and account lookups, so both share the same URL,
 * mechanism and per-domain search configuration.
 */
public class ActiveDirectoryAuthenticationProvider implements AuthenticationProvider, AccountInfoProvider {

    /**
     * Provider properties.
     */
    TypedProperties prop;

    /**
     * URL of LDAP server
     */
    String url;

    /**
     * LDAP authentication method
     */
    String authenticationMechanisms = encodedStrings[0];

    /**
     * Параметры поиска по доменам.
     * domain -> List<LdapSearchParameters> (или LdapSearchParameters по умолчанию)
     */
    Map domainQueries = new HashMap();

    /**
     * Динамический контекст для сбора справочной информации по пользователям.
     */
    DirContext browseDirContext;

    /**
     * Список дополнительных атрибутов, по которым идет фильтрация найденных аккаунтов.
     */
    List filterAttributes;

    /**
     * Active Directory authentication provider.
     */
    public ActiveDirectoryAuthenticationProvider() {
    }

    /**
     * Any Throwable, Errors included, is logged at level 0 and rethrown as a plain Exception whose
     * message carries the original text and whose cause is the original, so callers only have to
     * handle Exception.
     */
    private DirContext initDirContext(String authName, String authPass) throws Exception {
        try {
            return initDirContextNoCatch(authName, authPass);
        } catch (Throwable t) {
            String msg = encodedStrings[11] + getDirectoryName() + encodedStrings[10];
            AbstractLogger.getInstance().logErrorMessageAt(0, msg, t);
            Exception e = new Exception(msg + encodedStrings[9] + t.getMessage());
            e.initCause(t);
            throw e;
        }
    }

    /**
     * Builds the JNDI environment: a factory entry, the provider URL from url, and the
     * authentication entries. With no name, only the entry under encodedStrings[65] is set, to
     * encodedStrings[62], and principal and credentials are left out, so no null value is put into
     * the Hashtable, which would throw NullPointerException.
     */
    protected DirContext initDirContextNoCatch(String authName, String authPass) throws Exception {
		int i = sharedFlag;
		Hashtable ht = new Hashtable();
		ht.put(encodedStrings[60], encodedStrings[63]);
		ht.put(encodedStrings[64], url);
		if (authName == null) {
			ht.put(encodedStrings[65], encodedStrings[62]);
			if (i != 0) {
				ht.put(encodedStrings[65], authenticationMechanisms);
				ht.put(encodedStrings[59], authName);
				ht.put(encodedStrings[61], authPass);
			}
		} else {
			ht.put(encodedStrings[65], authenticationMechanisms);
			ht.put(encodedStrings[59], authName);
			ht.put(encodedStrings[61], authPass);
		}
		// Creating the InitialDirContext connects and, when credentials are given, binds at once,
		// so a wrong password surfaces here as a NamingException; authenticateInternal relies on
		// this.
		InitialDirContext ldapContext = new InitialDirContext(ht);
		if (TNode.enabled) {
			i++;
			sharedFlag = i;
		}
		return ldapContext;
    }

    /**
     * Replaces browseDirContext with a new context bound with two configured property values;
     * called at the end of init and again by getAccount after a failed lookup.
     */
    protected void initBrowseDirContext() throws Exception {
        browseDirContext = initDirContext(prop.getStringChecked(encodedStrings[4], false),
            prop.getStringChecked(encodedStrings[5], false));
    }

    public void init(Properties properties) throws Exception {
        int i = sharedFlag;
        // The properties are copied into a fresh TypedProperties, so every later lookup reads this
        // copy and not the caller's object.
        prop = new TypedProperties();
		prop.putAll(properties);
		// The URL is the prefix, then the host property (default encodedStrings[58]), then the
		// integer property (default 389), concatenated in that order with nothing added between
		// them.
		url = encodedStrings[45] +
				  prop.getStringDefault(encodedStrings[52], encodedStrings[58])
				   + "" + prop.getIntDefault(encodedStrings[49], 389);
		authenticationMechanisms = prop.getStringDefault(encodedStrings[41], encodedStrings[0]);
		AbstractLogger.getInstance().logMessageAt(1, encodedStrings[55] + getDirectoryName()
				+ encodedStrings[44] + url + encodedStrings[48] + authenticationMechanisms + ')');
		// Each value in this section has the form domain:first[:second], split on ':'. For example
		// "corp:x:y" adds new LdapSearchParameters("x", "y", null) to the list under "corp", while
		// "corp:x" passes null as the second argument; fewer than two parts aborts init with an
		// exception.
		for (Iterator adIter = prop.getSection(encodedStrings[53]).values().iterator(); adIter.hasNext();) {
			String map = (String) adIter.next();
			String dd[] = StringUtils.tokenize(map, ':');
			if (dd.length < 2) {
				throw new Exception(encodedStrings[37] + getDirectoryName()
						+ encodedStrings[43] + map + encodedStrings[57]);
			}
			// Keys are lower-cased here because getAccountInternal and authenticate lower-case the
			// domain before looking it up.
			String domainKey = dd[0].toLowerCase();
			List list = (List) domainQueries.get(domainKey);
			if (list == null) {
				list = new ArrayList();
				domainQueries.put(domainKey, list);
			}
			LdapSearchParameters ld = new LdapSearchParameters(
					dd[1],
					dd.length > 2 ? dd[2] : null,
					null);
			list.add(ld);
			if (i != 0) {
					TNode.enabled = !TNode.enabled;
				break;
			}
		}
		// Each subsection gives a domain and the three constructor arguments, branch, community
		// and filter, plus nested subsections that each add one name/value pair through
		// addAttributeFilter.
		TypedProperties searchSections = prop.getSection(encodedStrings[50]);
		Enumeration sections = searchSections.sectionNames();
		while (sections.hasMoreElements()) {
			TypedProperties props = searchSections.getSection((String) sections.nextElement());
			String domain = props.getString(encodedStrings[51]);
			String community = props.getString(encodedStrings[47]);
			String filter = props.getString(encodedStrings[40]);
			String branch = props.getString(encodedStrings[46]);
			LdapSearchParameters lsp =
					new LdapSearchParameters(branch, community, filter);
			TypedProperties attrSections = props.getSection(encodedStrings[38]);
			Enumeration attrs = attrSections.sectionNames();
			while (attrs.hasMoreElements()) {
				TypedProperties attr =
						attrSections.getSection((String) attrs.nextElement());
                lsp.addAttributeFilter(attr.getString(encodedStrings[42]),
						attr.getString(encodedStrings[56]));
				if (i != 0) {
					break;
				}
			}
			// Entries are appended to the same per-domain list as the ones above, so one domain
			// can collect several search configurations, which are tried in insertion order.
			List v = (List) domainQueries.get(domain);
			if (v == null) {
				v = new ArrayList();
				domainQueries.put(domain, v);
			}
			v.add(lsp);
			if (i != 0) {
				break;
			}
		}
		// Each subsection adds a global id/value pair; if the section has none, filterAttributes
		// stays null, which isValidatingAttribute treats as accepting every attribute.
		TypedProperties filterSections = prop.getSection(encodedStrings[39]);
		sections = filterSections.sectionNames();
		while (sections.hasMoreElements()) {
			TypedProperties p =
					filterSections.getSection((String) sections.nextElement());
			FilteringAttribute at = new FilteringAttribute();
			at.id = p.getString(encodedStrings[54]);
			at.value = p.getString(encodedStrings[56]);
			if (filterAttributes == null) {
				filterAttributes = new ArrayList();
			}
			filterAttributes.add(at);
			if (i != 0) {
				break;
			}
		}
        // The browse context is opened only after all configuration is parsed, and a failure here
        // propagates out of init.
        initBrowseDirContext();
    }

    /**
     * With an empty delimiter set the tokenizer returns a non-empty domain as one token, so the
     * branch becomes encodedStrings[2] + encodedStrings[1] + domain. For example, "Corp" gives
     * that prefix followed by "Corp", and the lower-cased "corp" is passed as the third
     * constructor argument.
     */
    private LdapSearchParameters getDefaultLdapSearchParameters(String domain) throws Exception {
        int i = sharedFlag;
        StringBuffer buf = new StringBuffer();
        buf.append(encodedStrings[2]);
		for (StringTokenizer st = new StringTokenizer(domain, "", false); st.hasMoreTokens();) {
			buf.append(encodedStrings[1]);
			buf.append(st.nextToken());
			if (i != 0) {
				break;
			}
		}
        String branch = buf.toString();
        return new LdapSearchParameters(branch, null, domain.toLowerCase());
    }

    /**
     * A domainQueries value is either a List from init or a single LdapSearchParameters cached
     * here on the first miss. For example, an unconfigured "Corp" stores the default parameters
     * under "corp", and later calls reuse them. For a list, the first non-null account wins; an
     * empty list or all misses give null.
     */
    private AccountInfo getAccountInternal(String userName, String domain) throws Exception {
        int i = sharedFlag;
        domain = domain.toLowerCase();
		Object x = domainQueries.get(domain);
		if (x == null) {
			LdapSearchParameters ls = getDefaultLdapSearchParameters(domain);
			domainQueries.put(domain, ls);
			return getAccountInternal(userName, ls);
		}
		if (!(x instanceof LdapSearchParameters)) {
			List list = (List) x;
			for (int i1 = 0, n = list.size(); i1 < n; i1++) {
				LdapSearchParameters p = (LdapSearchParameters) list.get(i1);
				AccountInfo r = getAccountInternal(userName, p);
				if (r != null) {
					return r;
				}
				if (i != 0) {
					break;
				}
			}
			return null;
		}
		return getAccountInternal(userName, (LdapSearchParameters) x);
    }

    /**
     * Searches the browse context for the login user@domain taken from the parameters and builds
     * an account from the first matching entry, or returns null if none matches or the entry fails
     * the attribute filters.
     */
    protected AccountInfo search(String userName, LdapSearchParameters searchCfg) throws Exception {
		int i = sharedFlag;
		String userLogin = userName + '@' + searchCfg.domain;
		// The property under encodedStrings[30] selects a subtree search when true; when it is
		// absent or false, only the direct children of the branch are searched.
		boolean scopeSubTree = prop.isTrueOrDefault(encodedStrings[30], false);
        if (AbstractLogger.getInstance().isLoggable(2)) {
            AbstractLogger.getInstance().logMessageAt(
                    2,
                    encodedStrings[34] + getDirectoryName() + encodedStrings[23] +
                            searchCfg.ldapBranch + encodedStrings[24] +
                            userLogin + encodedStrings[32] + scopeSubTree + encodedStrings[35] +
                            searchCfg.getAttributeFiltersAsString());
        }
		NamingEnumeration answer = null;
		try {
			SearchControls searchControls = new SearchControls();
			// A null list of returning attributes asks the server for all attributes of each
			// entry.
			searchControls.setReturningAttributes(null);
			if (scopeSubTree) {
				searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
				if (i != 0) {
					searchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
				}
			} else {
				searchControls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			}
			// The login is escaped before it goes into the filter, so wildcard or parenthesis
			// characters in a user name match literally.
			answer = browseDirContext.search(searchCfg.ldapBranch,
					encodedStrings[21] +
							escapeFilterValue(userLogin) + "", searchControls);
		} catch (NamingException e) {
			String m = e.getMessage();
			if (m == null || m.indexOf(encodedStrings[20]) == -1) {
                Log.logMessageAndError(2,
						encodedStrings[34]
								+ getDirectoryName() + encodedStrings[28], e);
			} else {
				Log.logWithTwoCodesAndError(0, 3, 2,
						encodedStrings[36], e);
			}
			if (e instanceof CommunicationException) {
				throw (CommunicationException) e;
			}
			return null;
		}
		Attributes attributes = null;
		boolean done = false;
		String firstName = null;
		String displayName = null;
		boolean correctUserEntry = true;
		// done is set as soon as one result is read, so only the first matching entry is examined.
		// For example, two entries matching the same login yield the first entry's attributes;
		// with no entry, done stays false and null is returned below.
		while (!done && answer.hasMore()) {
			done = true;
			SearchResult sr = (SearchResult) answer.next();
			attributes = sr.getAttributes();
			for (NamingEnumeration ae = attributes.getAll(); ae.hasMore();) {
				Attribute attr = (Attribute) ae.next();
				String name = attr.getID();
				// Only String values are kept for the first and display names, and both stay null
				// when the entry lacks these attributes.
				boolean isFirstName = name.equalsIgnoreCase(encodedStrings[27]);
				if (isFirstName) {
					Object o = attr.get();
					if (o != null && (o instanceof String)) {
						firstName = (String) o;
					}
				}
				if ((!isFirstName || i != 0) && name.equalsIgnoreCase(encodedStrings[22])) {
					Object o = attr.get();
					if (o != null && (o instanceof String)) {
						displayName = (String) o;
					}
				}
				// correctUserEntry starts true and flips to false once any attribute passes
				// isValidatingAttribute, so a true value after the loop means that no attribute
				// qualified and the entry is rejected.
				if (correctUserEntry && isValidatingAttribute(attr, searchCfg)) {
					correctUserEntry = false;
				}
				if (i != 0) {
					break;
				}
			}
			if (i != 0) {
				break;
			}
		}
		if (!done) {
            AbstractLogger.getInstance().logMessageAt(
                2,
                encodedStrings[26] + getDirectoryName() + encodedStrings[31] +
                    userLogin + encodedStrings[33]);
			return null;
		}
		AbstractLogger.getInstance().logMessageAt(
		    2,
		    encodedStrings[19] +
		    	 (firstName == null ? encodedStrings[18] : firstName) +
		    	 encodedStrings[25]
		    	 + (displayName == null ? encodedStrings[18] : displayName));
		if (correctUserEntry) {
            AbstractLogger.getInstance().logMessageAt(
                3,
                encodedStrings[29]);
			return null;
		}
		// The account carries both names and the full attribute set of the first entry.
		return new LDAPAccountInfo(firstName, null, displayName,
				attributes);
    }

    /**
     * Escapes the special characters of an LDAP search filter value.
     */
    private static String escapeFilterValue(String value) {
        // Each of the five special filter characters becomes a backslash and two hex digits of its
        // code, and every other character is copied unchanged. For example, "a*b(c)" becomes
        // "a\2ab\28c\29".
        StringBuffer buf = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
            case '\\':
                buf.append("\\5c");
                break;
            case '*':
                buf.append("\\2a");
                break;
            case '(':
                buf.append("\\28");
                break;
            case ')':
                buf.append("\\29");
                break;
            case '\0':
                buf.append("\\00");
                break;
            default:
                buf.append(ch);
            }
        }
        return buf.toString();
    }

    /**
     * Two checks apply in turn, both case-insensitive on the attribute ID and the string form of
     * its first value. The attribute must match one global filterAttributes pair, or pass when
     * none is configured, and then it must match one of the search parameters' attributeFilters
     * entries, or pass when that map is empty. For example, with no global filters and
     * attributeFilters {department: sales}, department=Sales returns true and title=x returns
     * false.
     */
    protected boolean isValidatingAttribute(Attribute attr, LdapSearchParameters searchCfg)
        throws Exception {
        int i = sharedFlag;
        String name = attr.getID();
        String value = attr.get().toString();
		boolean validAttribute;
		if (filterAttributes == null && i == 0) {
			validAttribute = true;
		} else {
			validAttribute = false;
			for (Iterator e = filterAttributes.iterator(); e.hasNext() && !validAttribute;) {
				FilteringAttribute fa = (FilteringAttribute) e.next();
				if (fa.id.equalsIgnoreCase(name)
						&& fa.value.equalsIgnoreCase(value)) {
					validAttribute = true;
				}
				if (i != 0) {
					break;
				}
			}
		}
		if (validAttribute) {
			if (searchCfg.attributeFilters.size() == 0 && i == 0) {
				return true;
			}
			validAttribute = false;
			for (Iterator e = searchCfg.attributeFilters.entrySet().iterator(); e
					.hasNext()
					&& !validAttribute;) {
				Map.Entry entry = (Map.Entry) e.next();
				String key = (String) entry.getKey();
				String val = (String) entry.getValue();
				if (key.equalsIgnoreCase(name) && val.equalsIgnoreCase(value)) {
					validAttribute = true;
				}
				if (i != 0) {
					break;
				}
			}
			return validAttribute;
		}
        return false;
    }

    private AccountInfo getAccountInternal(String userName,
        LdapSearchParameters searchParams) throws Exception {
        // The suggested community name from the parameters that found the account is attached to
        // it.
        AccountInfo result = search(userName, searchParams);
        if (result != null) {
            result.setSuggestedCommunityName(searchParams.suggestedCommunityForAutoCreation);
        }
        return result;
    }

    /**
     * @see com.valnorel.control.authentication.AccountInfoProvider#getAccount(java.lang.String, java.lang.String)
     */
    public AccountInfo getAccount(String acc, String dom) throws Exception {
        // The first failure of any kind is logged, the browse context is rebuilt and the lookup
        // runs once more. If the rebuild itself throws, the exception propagates to the caller. A
        // second failure is logged and returns null, so callers get the same null for a missing
        // account and for a lookup that failed.
        try {
            return getAccountInternal(acc, dom);
        } catch (Throwable e) {
            AbstractLogger.getInstance().logErrorMessageAt(
                2,
                encodedStrings[7] +
                    getDirectoryName() + encodedStrings[6],
                e);
            initBrowseDirContext();
            try {
                return getAccountInternal(acc, dom);
            } catch (Throwable e2) {
                String m = encodedStrings[7] +
                        getDirectoryName() + encodedStrings[8];
                if (e2 instanceof NamingException) {
                    AbstractLogger.getInstance().logErrorMessageAt(2, m, e2);
                    if (sharedFlag == 0) {
                        return null;
                    }
                }
                AbstractLogger.getInstance().logErrorMessageAt(0, m, e2);
                return null;
            }
        }
    }

    /**
     * Checks the password by binding to the directory as username@dom, using a context that is
     * closed at once.
     */
    protected boolean authenticateInternal(String username,
        String inputDomain, String dom, String password) throws Exception {
        try {
            String userName = username + '@' + dom;
            // Only whether the password is null is logged, never the password itself.
            Log.logLevel(2, encodedStrings[13] +
                userName + encodedStrings[12] +
                (password == null ? encodedStrings[17] : encodedStrings[14]));
            // A null or blank password is refused without contacting the server, because an LDAP
            // bind with an empty password can succeed as an unauthenticated bind.
            if (StringUtils.blankToNull(password) == null) {
                return false;
            } else {
                DirContext userContext = initDirContextNoCatch(userName, password);
                try {
                    userContext.close();
                } catch (NamingException closeError) {
                    // the bind has already succeeded
                }
                return true;
            }
        } catch (Throwable e2) {
            // Any failure, including a rejected bind, is logged at level 3 and reported as false
            // rather than thrown.
            AbstractLogger
                .getInstance()
                .logErrorMessageAt(
                    3,
                    encodedStrings[16] +
                        getDirectoryName() + encodedStrings[15],
                    e2);
            return false;
        }
    }

    /**
     * An unconfigured domain binds with the domain as given. With a list, each entry's domain is
     * tried at most once: for example, entries with domains x, x and y and a wrong password bind
     * twice, once for x and once for y, then return false. A single cached parameter object,
     * created by an earlier getAccount, binds with its domain.
     */
    public boolean authenticate(String userName, String domain, String password) throws Exception {
        int i = sharedFlag;
        Object x = domainQueries.get(domain.toLowerCase());
		if (x == null) {
			return authenticateInternal(userName, domain, domain, password);
		}
		if (!(x instanceof LdapSearchParameters)) {
			HashSet atempted = null;
			for (Iterator iterator = ((List) x).iterator(); iterator.hasNext();) {
				LdapSearchParameters lsp = (LdapSearchParameters) iterator
						.next();
				if (atempted == null || !atempted.contains(lsp.domain)) {
					if (authenticateInternal(userName, domain, lsp.domain, password)) {
						return true;
					}
					if (atempted == null) {
						atempted = new HashSet(5);
					}
					atempted.add(lsp.domain);
				}
				if (i != 0) {
					break;
				}
			}
			return false;
		}
		return authenticateInternal(userName, domain,
				((LdapSearchParameters) x).domain, password);
    }

    /**
     * The browse context is closed only if init got far enough to create it.
     */
    public void shutdown() throws Exception {
        if (browseDirContext != null) {
            browseDirContext.close();
        }
    }

    /**
     * Supplies the directory name used in log and exception messages; subclasses can override it.
     */
    protected String getDirectoryName() {
        return encodedStrings[3];
    }

    /**
     * One global filter pair read from the filter section, compared case-insensitively with an
     * attribute's ID and first value.
     */
    class FilteringAttribute {
        String id;
        String value;
    }

	/**
	 * Static, so one value is shared by every instance; methods copy it into a local at entry, and
	 * initDirContextNoCatch increments it when TNode.enabled is set.
	 */
	public static int sharedFlag;

	/**
	 * Prepares a string for decoding; a single character is first XORed with '@'.
	 */
	private static char[] toXorChars(String str) {
		// The array is changed in place and handed on to decodeString.
		char chars[] = str.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char) (chars[0] ^ '@');
		}
		return chars;
	}

	/**
	 * Decodes the characters with a repeating five-key XOR and interns the result.
	 */
	private static String decodeString(char chars[]) {
		// Each character is XORed with one of five keys chosen by its position modulo 5. XOR is
		// its own inverse, so the same keys turn the result back, and interning lets equal results
		// share one instance.
		for (int i = 0, incr = 1; i < chars.length; i = i + incr) {
			char ch = chars[i];
			switch (i % 5) {
			case 0:
				ch = (char) (ch ^ 'z');
				break;
			case 1:
				ch = (char) (ch ^ 'U');
				break;
			case 2:
				ch = (char) (ch ^ 'X');
				break;
			case 3:
				ch = (char) (ch ^ 't');
				break;
			default:
				ch = (char) (ch ^ 64);
			}
			chars[i] = ch;
		}
		return (new String(chars)).intern();
	}

	/**
	 * Every message, property name and JNDI key in the class is taken from this table by fixed
	 * index, and the table is filled when the class loads, so inserting or reordering entries
	 * changes every reference after that point.
	 */
	private static String[] encodedStrings = {
				decodeString(toXorChars("")), decodeString(toXorChars("")),
				decodeString(toXorChars("")), decodeString(toXorChars("")),
				decodeString(toXorChars("")), decodeString(toXorChars("")),
                decodeString(toXorChars("")), decodeString(toXorChars("")),
    			decodeString(toXorChars("")), decodeString(toXorChars("")),
    			decodeString(toXorChars("")), decodeString(toXorChars("")),
    			decodeString(toXorChars("")), decodeString(toXorChars("")),
    			decodeString(toXorChars("")), decodeString(toXorChars("")),
    			decodeString(toXorChars("")), decodeString(toXorChars("")),
    			decodeString(toXorChars("")), decodeString(toXorChars("")),
    			decodeString(toXorChars("")), decodeString(toXorChars("")),
    			decodeString(toXorChars("")), decodeString(toXorChars("")),
    			decodeString(toXorChars("")), decodeString(toXorChars("")),
    			decodeString(toXorChars("")), decodeString(toXorChars("")),
    			decodeString(toXorChars("")), decodeString(toXorChars("")),
    			decodeString(toXorChars("")), decodeString(toXorChars("")),
    			decodeString(toXorChars("")), decodeString(toXorChars("")),
    			decodeString(toXorChars("")), decodeString(toXorChars("")),
    			decodeString(toXorChars("")), decodeString(toXorChars("")),
    			decodeString(toXorChars("")), decodeString(toXorChars("")),
    			decodeString(toXorChars("")), decodeString(toXorChars("")),
    			decodeString(toXorChars("")), decodeString(toXorChars("")),
    			decodeString(toXorChars("")), decodeString(toXorChars("")),
    			decodeString(toXorChars("")), decodeString(toXorChars("")),
    			decodeString(toXorChars("")), decodeString(toXorChars("")),
    			decodeString(toXorChars("")), decodeString(toXorChars("")),
    			decodeString(toXorChars("")), decodeString(toXorChars("")),
    			decodeString(toXorChars("")), decodeString(toXorChars("")),
    			decodeString(toXorChars("")), decodeString(toXorChars("")),
    			decodeString(toXorChars("")), decodeString(toXorChars("")),
    			decodeString(toXorChars("")), decodeString(toXorChars("")),
    			decodeString(toXorChars("")), decodeString(toXorChars("")),
    			decodeString(toXorChars("")), decodeString(toXorChars(""))
			};
}
