/*
 * Authenticates users and looks up account details in an LDAP directory through JNDI. init must
 * run first: it builds the server URL and bind mechanism from the properties, fills domainQueries
 * with lists of LdapSearchParameters keyed by lowercased domain, loads the attribute filters and
 * binds the shared browse context. getAccount searches the branches registered for a domain with
 * that browse context and returns the first entry that passes the filters, rebinding once if a
 * lookup fails. authenticate checks a password by opening a separate bind as name@domain, and
 * shutdown closes the browse context.
 */
package com.valnorel.control.authentication.impl;

import com.valnorel.control.authentication.AccountInfo;
import com.valnorel.control.authentication.AccountInfoProvider;
import com.valnorel.control.authentication.AuthenticationProvider;
import com.welrelor.util.LogFacade;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.TextUtils;
import com.welrelor.util.AbstractLogger;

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
 * This authentication provider accesses Active Directory engines,
 * which are queried as an LDAP protocol directory service.
 */
public class ActiveDirectoryAuthenticationProvider implements AuthenticationProvider, AccountInfoProvider
{
    // ===================================================================
    //
    // fields
    //
    // ===================================================================

    /**
     * A context for browsing the LDAP search branches.
     */
    DirContext browseDirContext;

    /**
     * The configuration of this module.
     */
    TypedProperties prop;

    /**
     * The URL of the server of Active Directory.
     */
    String url;

    /**
     * The authentication mechanism(s) used by this provider. It can be set
     * explicitly in the configuration.
     */
    String authenticationMechanisms = encodedStrings[29];

    /**
     * The attributes of which one must match for an account to be accepted.
     */
    List filterAttributes;
    
    /**
     * Map the registrations' <code>String domain</code> values to the related LDAP search parameters,
     * i.e. those associated by the parameters with the <code>domain</code> value. 
     */
    Map domainQueries = new HashMap();

    // ===================================================================
    //
    // helper methods
    //
    // ===================================================================

    private DirContext initDirContext(String username, String password)
    throws Exception
    {
        // Any Throwable from the bind is logged at level 0 and rethrown as a plain Exception whose
        // message ends with the original message and whose cause is the original, so callers only
        // have to handle Exception.
        try {
            return initDirContextNoCatch(username, password);
        } catch (Throwable t) {
            String msg = encodedStrings[52] + getDirectoryName() + encodedStrings[50];
            AbstractLogger.getInstance().logMessageException(0, msg, t);
            Exception e = new Exception(msg + encodedStrings[51] +t.getMessage());
            e.initCause(t);
            throw e;
        }
    }

    /**
     * Builds the JNDI environment and opens the context; creating InitialDirContext connects and
     * binds, so bad credentials or an unreachable server surface here as a NamingException. With a
     * null username and loopLimitFlag at zero, only a fixed mechanism value is set and no
     * credentials are supplied; otherwise the configured mechanisms, username and password are
     * put.
     */
    protected DirContext initDirContextNoCatch(String username, String password)
    throws Exception
    {
        // Set up environment for creating initial context
        Hashtable env = new Hashtable();
        env.put(encodedStrings[59], encodedStrings[57]);
        env.put(encodedStrings[61], url);
        if (username == null) {
            env.put(encodedStrings[58], encodedStrings[56]);
            if (loopLimitFlag != 0) {
            	env.put(encodedStrings[58], authenticationMechanisms);
            	env.put(encodedStrings[60], username);
            	env.put(encodedStrings[55], password);
            }
        } else {
        	env.put(encodedStrings[58], authenticationMechanisms);
        	env.put(encodedStrings[60], username);
        	env.put(encodedStrings[55], password);
        }

        // Create initial context
        DirContext context = new InitialDirContext(env);
        if (AbstractLogger.level != 0) loopLimitFlag++;
        return context;
    }

    /**
     * Binds with the two optional browse credentials from the configuration and replaces
     * browseDirContext; called at the end of init and again by getAccount before its retry.
     */
    protected void initBrowseDirContext()
    throws Exception
    {
    	// Bind as user for LDAP browsing
        browseDirContext = initDirContext(
        	prop.getStringChecked(encodedStrings[28], false),
        	prop.getStringChecked(encodedStrings[27], false)
        );
    }

    // ===================================================================
    //
    // public methods
    //
    // ===================================================================

    /**
     * Initializes this provider from the given configuration.
     */
    public void init(Properties params)
    throws Exception
    {
        // Copies the raw parameters into TypedProperties so the typed getters and subset() below
        // can read them.
        prop = new TypedProperties();
        prop.putAll(params);
        // The URL is a fixed prefix, the configured host (or a default host) and the configured
        // port, which defaults to 389, the standard LDAP port.
        url = encodedStrings[39] + prop.getStringDefault(encodedStrings[34], encodedStrings[48]) + "" + prop.getIntDefault(encodedStrings[31], 389);
        // The default here is the same table entry as the field initializer, so an unset mechanism
        // leaves the value unchanged.
        authenticationMechanisms = prop.getStringDefault(encodedStrings[36], encodedStrings[29]);

        AbstractLogger.getInstance().logMessage(1, encodedStrings[43] + getDirectoryName() + encodedStrings[44] + url + encodedStrings[32] + authenticationMechanisms + ')');
        
        // Initialize LDAP basePath/domain associations.
        TypedProperties queries = prop.subset(encodedStrings[35]);
        // Each value of this subset is a colon-separated spec whose first part is the domain,
        // second the LDAP branch and optional third a prefix; for example "corp:ou=People:x" gives
        // domain "corp", branch "ou=People" and "x", while "corp" alone aborts init with an
        // Exception.
        Iterator queryValues = queries.values().iterator();
        while (queryValues.hasNext()) {
	        String query = (String) queryValues.next();
        	String[] parts = TextUtils.tokenize(query, ':');
        	if (parts.length < 2) throw new Exception(encodedStrings[47] + getDirectoryName() + encodedStrings[46] + query + encodedStrings[40]);
        	
        	// Lowercased because getAccountInternal and authenticate lowercase the requested
        	// domain before looking it up, so matching ignores case.
        	String domain = parts[0].toLowerCase();
			// Several specs may name the same domain; they accumulate in one list in iteration
			// order, which is the order getAccount tries the branches.
			List theParams = (List) domainQueries.get(domain);
			if (theParams == null) {
				theParams = new ArrayList();
				domainQueries.put(domain, theParams);
			}
        	
        	String initialPrefix = parts.length > 2 ? parts[2] : null;		

        	// Specs of this colon form never carry a username; only the registration form below
        	// can supply one.
        	String initialUsername = null;
        	
        	String ldapBranch = parts[1];
			theParams.add(new LdapSearchParameters(ldapBranch, initialPrefix, initialUsername));
        	
        	if (loopLimitFlag != 0) {
        		AbstractLogger.level++;
        		break;
        	}
        }

        // Initialize LDAP basePath/domain associations from the registration
        // subsets, each treated as <CODE>TypedProperties</CODE> as well.
        TypedProperties registrations = prop.subset(encodedStrings[37]);
        // Each top-level prefix under this subset groups the settings of one registration; its
        // domain, prefix, username and branch are read separately and appended to the same
        // per-domain list as the colon specs.
        Enumeration registrationPrefixes = registrations.topLevelPrefixes();
        while (registrationPrefixes.hasMoreElements()) {
            TypedProperties onePropSet = registrations.subset((String) registrationPrefixes.nextElement());
            String domain = onePropSet.getString(encodedStrings[38]);
            if (domain != null) domain = domain.toLowerCase();
            String initialPrefix = onePropSet.getString(encodedStrings[42]);
        	String initialUsername = onePropSet.getString(encodedStrings[33]);
            String ldapBranch = onePropSet.getString(encodedStrings[41]);

            List theParams = (List) domainQueries.get(domain);
			if (theParams == null) {
				theParams = new ArrayList();
				domainQueries.put(domain, theParams);
			}

			theParams.add(new LdapSearchParameters(ldapBranch, initialPrefix, initialUsername));
        	
            if (loopLimitFlag != 0) break;
        }

        // Initialize filters.
        TypedProperties filters = prop.subset(encodedStrings[49]);
        // Each top-level prefix here yields one id/value pair; filterAttributes stays null when no
        // filter is configured, and isValidatingAttribute treats null as accepting every entry.
        Enumeration filterPrefixes = filters.topLevelPrefixes();
        while (filterPrefixes.hasMoreElements()) {
            TypedProperties onePropSet = filters.subset((String) filterPrefixes.nextElement());
            FilteringAttribute filteringAttribute = new FilteringAttribute();
            filteringAttribute.id = onePropSet.getString(encodedStrings[45]);
            // Matched only textually, ignoring case
            filteringAttribute.value = onePropSet.getString(encodedStrings[30]);
            if (filterAttributes == null) filterAttributes = new ArrayList();
            filterAttributes.add(filteringAttribute);
            if (loopLimitFlag != 0) break;
        }

        // Bound last, after all configuration is parsed; a bind failure leaves init with the
        // wrapped Exception from initDirContext.
        initBrowseDirContext();
    }

    /**
     * Used for domains that have no registration: the branch is a table prefix followed, for each
     * token of the domain, by a separator and that token, and the domain is also passed
     * lowercased.
     */
    private LdapSearchParameters getDefaultLdapSearchParameters(String domain)
    throws Exception
    {
    	StringBuffer ldapBranch = new StringBuffer();
        ldapBranch.append(encodedStrings[53]);
        {
            StringTokenizer stok = new StringTokenizer(domain, "", false);
            while (stok.hasMoreTokens()) {
                ldapBranch.append(encodedStrings[54]).append(stok.nextToken());
                if (loopLimitFlag != 0) break;
            }
        }

		return new LdapSearchParameters(ldapBranch.toString(), null, domain.toLowerCase());
    }
    
    /**
     * A domainQueries value can be missing, a single LdapSearchParameters cached by this method,
     * or the List built by init, and each case is handled below.
     */
    private AccountInfo getAccountInternal(String name, String domain)
    throws Exception
    {
        domain = domain.toLowerCase();
    	Object object = domainQueries.get(domain);
        if (object == null) {
	    	// Derive and cache default search parameters for an unregistered domain
        	LdapSearchParameters params = getDefaultLdapSearchParameters(domain);
			// Caches the derived parameters as a single object rather than a list, so the next
			// lookup for this domain takes the instanceof branch; authenticate also sees this
			// cached entry.
			domainQueries.put(domain, params);
			return getAccountInternal(name, params);
    	}
   		if (object instanceof LdapSearchParameters) {
   			LdapSearchParameters params = (LdapSearchParameters) object;
        	return getAccountInternal(name, params);
    	}

		List list = (List) object;
		// Tries the registered branches in order and returns the first account found; null means
		// no branch produced an accepted entry.
		for (int n = 0, loopLimit = list.size(); n < loopLimit; ++n) {
			LdapSearchParameters params = (LdapSearchParameters) list.get(n);
        
	    	AccountInfo accountInfo = getAccountInternal(name, params);
	    	
			if (accountInfo != null) return accountInfo;
            if (loopLimitFlag != 0) break;
		}
		
		return null;
    }

    protected AccountInfo search(String name, LdapSearchParameters params)
    throws Exception
    {
        // The search key is name@domain built from the parameters' domain, not the domain the
        // caller passed.
        String loginName = name + '@' + params.domain;

        // Whether to search over all sub-branches as well.
        boolean searchInSubbranches = prop.getBooleanDefault(encodedStrings[7], false);

        if (AbstractLogger.getInstance().isLoggable(2)) {
            AbstractLogger.getInstance().logMessage(2, encodedStrings[5] + getDirectoryName() + encodedStrings[6]
                + params.ldapBranch + encodedStrings[14] + loginName + encodedStrings[17]
                + searchInSubbranches);
    	}

        // Create the search controls
        NamingEnumeration results;
        // Scope is subtree when the sub-branch setting is true and one level below the branch
        // otherwise; the setting defaults to false.
        SearchControls searchCtls = new SearchControls();
        try {
	        // Return all attributes, to examine them when needed
	        searchCtls.setReturningAttributes(null);
	
	        // Specify the search scope
	        if (searchInSubbranches) {
	            searchCtls.setSearchScope(SearchControls.SUBTREE_SCOPE);
	            if (loopLimitFlag != 0) searchCtls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
	        } else {
	            searchCtls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
	        }

            // Search for objects under params.ldapBranch (context) using
            // username to search on, attributes to return, and search controls;
            // the login name is passed as a filter argument so that it gets escaped
            results = browseDirContext.search(
            	params.ldapBranch, encodedStrings[8] + "{0}" + "",
            	new Object[] { loginName },
            	searchCtls
            );
	    } catch (NamingException namingException) {
	    	// Naming errors whose message contains a particular text are logged through a
	    	// category; all others are logged as exceptions at level 2.
	    	String msg = namingException.getMessage();
	    	if (msg != null && msg.indexOf(encodedStrings[9]) != -1) {
	        	LogFacade.logWithCategory(0, 3, 2, encodedStrings[10], namingException);
	        	if (loopLimitFlag != 0) {
	        		LogFacade.logException(2, encodedStrings[5] + getDirectoryName() + encodedStrings[1], namingException);
	        	}
	    	} else {
	        	LogFacade.logException(2, encodedStrings[5] + getDirectoryName() + encodedStrings[1], namingException);
	    	}
	    	// Rethrow namingException if server or service is unreachable
        	if (namingException instanceof CommunicationException) throw namingException;
	        return null;
	    }

	    String name2 = null;
	    String email = null;

        boolean oneFetched = false;
        boolean filteredOut = true;
        Attributes attrs = null;
        // oneFetched is set as soon as an entry is read, so only the first search result is
        // examined even if the filter matches several entries.
        while (!oneFetched && results.hasMore()) {
            oneFetched = true;

            // Extract the found entry
            SearchResult si = (SearchResult) results.next();
            attrs = si.getAttributes();

            // Extract the user name and e-mail address
            NamingEnumeration e = attrs.getAll();

            while (e.hasMore()) {
                Attribute attribute = (Attribute) e.next();
                String id = attribute.getID();
                // Two attribute ids supply the display name and e-mail address; only String values
                // are kept, and a later attribute with the same id would overwrite the earlier
                // one.
                if (id.equals(encodedStrings[2])) {
	                Object object = attribute.get();
	                if (object != null) {
	                    if (object instanceof String) name2 = (String) object;
                    }
            	} else if (id.equals(encodedStrings[16])) {
                    Object object = attribute.get();
                    if (object != null) {
                        if (object instanceof String) {
                        	email = (String) object;
                        }
                    }
            	}
                // The entry is accepted once any of its attributes validates; with no filters
                // configured, the first attribute does, while an entry without attributes stays
                // filtered out.
                if (filteredOut && isValidatingAttribute(attribute)) filteredOut = false;
                if (loopLimitFlag != 0) break;
            }
            if (loopLimitFlag != 0) break;
        }
        // An empty result set is logged and reported as null, the same as a failed search.
        if (!oneFetched) {
            AbstractLogger.getInstance().logMessage(2, encodedStrings[12] + getDirectoryName() + encodedStrings[3]
            	+ loginName + encodedStrings[4]);
            return null;
        }

        AbstractLogger.getInstance().logMessage(2, encodedStrings[11] + (name2 == null ? encodedStrings[15] : name2) +
            encodedStrings[13] + (email == null ? encodedStrings[15] : email));
        // The entry exists but no attribute matched a configured filter, so it is rejected and
        // logged at level 3.
        if (filteredOut) {
            AbstractLogger.getInstance().logMessage(3, encodedStrings[0]);
            return null;
        }

        //
        // A validating attribute was found among attributes, account is valid
        //
        return new LDAPAccountInfo(name2, null, email, attrs);
    }

    /**
     * Compares against the attribute's first value only, as returned by Attribute.get(). The id
     * must match exactly, while the value is compared ignoring case; for example a filter with
     * value "yes" accepts a first value of "YES".
     */
    protected boolean isValidatingAttribute(Attribute attribute)
    throws Exception
    {
    	if (filterAttributes == null) return true;
        
    	String id = attribute.getID();
    	String textFound = attribute.get().toString();
    	// Check all filtering attributes until there is a match
    	for (Iterator it = filterAttributes.iterator(); it.hasNext();) {
        	FilteringAttribute filteringAttribute = (FilteringAttribute) it.next();
        	if (filteringAttribute.id.equals(id) && filteringAttribute.value.equalsIgnoreCase(textFound)) {
        		return true;
            }
            if (loopLimitFlag != 0) break;
    	}
        return false;
    }

    /**
     * On success the suggested community name is copied from the parameters that produced the
     * match, so it reflects the branch that actually found the account.
     */
    private AccountInfo getAccountInternal(String name, LdapSearchParameters params)
    throws Exception
    {
    	AccountInfo accountInfo = search(name, params);
    	if (accountInfo != null) accountInfo.setSuggestedCommunityName(params.suggestedCommunityForAutoCreation);
        return accountInfo;
    }

    /**
     * Any failure of the first lookup, including a CommunicationException from search, is logged
     * and followed by a fresh bind and one retry; if the rebind itself throws, that exception
     * leaves this method.
     */
    public AccountInfo getAccount(String name, String domain)
    throws Exception
    {
        try {
            return getAccountInternal(name, domain);
        } catch (Throwable t) {
            AbstractLogger.getInstance().logMessageException(2, encodedStrings[26] + getDirectoryName() + encodedStrings[25], t);
        }
        
        initBrowseDirContext();

        try {
            return getAccountInternal(name, domain);
        } catch (Throwable t) {
            String msg1 = encodedStrings[26] + getDirectoryName() + encodedStrings[24];
            // On the retry, naming errors are logged at level 2 and other failures at level 0;
            // either way the caller gets null rather than an exception.
            if (t instanceof NamingException) {
                AbstractLogger.getInstance().logMessageException(2, msg1, t);
                if (loopLimitFlag == 0) return null;
            }
            AbstractLogger.getInstance().logMessageException(0, msg1, t);
            return null;
        }
    }

    /**
     * A password is judged valid when a fresh bind as name@domain succeeds; any Throwable, such as
     * rejected credentials, is logged at level 3 and yields false.
     */
    protected boolean authenticateInternal(String username, String domain, String password)
    throws Exception
    {
        try {
            String loginName = username + '@' + domain;
            LogFacade.log(2, encodedStrings[22] + loginName
            	+ encodedStrings[23] + (password == null ? encodedStrings[20] : encodedStrings[19]));
            // An empty password would make an unauthenticated bind succeed
            if (password != null && password.length() == 0) return false;
            // The returned context is not used further; only whether the bind throws matters. A
            // null password makes Hashtable.put throw NullPointerException, which the catch turns
            // into false.
            initDirContextNoCatch(loginName, password);
            return true;
            
        } catch (Throwable nameNotFoundException) {
        	AbstractLogger.getInstance().logMessageException(3, encodedStrings[21] + getDirectoryName() + encodedStrings[18], nameNotFoundException);
        }
        return false;
    }
    
    /**
     * authenticate() tries to authenticate user by its name, domain and password
     * and returns <CODE>true</CODE> if successful.
     */
    public boolean authenticate(String name, String domain, String password)
    throws Exception
    {
    	// An unregistered domain is bound as given, without lowercasing; a single cached parameter
    	// object supplies its own domain.
    	Object object = domainQueries.get(domain.toLowerCase());
        if (object == null) {
        	return authenticateInternal(name, domain, password);
        }
        if (object instanceof LdapSearchParameters) {
        	return authenticateInternal(name, ((LdapSearchParameters) object).domain, password);
        }
        
        List list = (List) object;
        
		HashSet set = null;
		
		// Tries each branch's domain in list order and returns true on the first successful bind;
		// the set remembers domains that already failed, so branches sharing a domain cause only
		// one bind attempt.
		for (Iterator it = list.iterator(); it.hasNext();) {
			LdapSearchParameters params = (LdapSearchParameters) it.next();
			if (set == null || !set.contains(params.domain))
            {
				if (authenticateInternal(name, params.domain, password)) return true;
				// The set is created only after the first failed bind, so a success on the first
				// branch allocates nothing.
				if (set == null) set = new HashSet(5);
				set.add(params.domain);
            }
            if (loopLimitFlag != 0) break;
		}
		return false;
    }

    /**
     * <CODE>shutdown()</CODE> closes the browsing context of this provider
     * instance.
     */
    public void shutdown()
    throws Exception
    {
        // The null check covers an init that failed before the browse bind.
        if (browseDirContext != null) browseDirContext.close();
    }

    protected String getDirectoryName()
    {
    	// The directory name comes from the string table and appears in every log message;
    	// subclasses can override it because it is protected.
    	return encodedStrings[62];
    }

    // ======================= STRING DECODING =============================
    public static int loopLimitFlag = 0;
    
	/**
	 * Static table of strings referenced by index throughout the class; each entry is built once
	 * at class initialization by passing a literal through toXorChars and then decodeString.
	 */
	private static String[] encodedStrings = {
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
			decodeString(toXorChars("")), decodeString(toXorChars("")),  decodeString(toXorChars("")), 
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars("")), 
			decodeString(toXorChars("")), decodeString(toXorChars("")), decodeString(toXorChars(""))

	};

	/**
	 * Copies the literal into a new char array; for an array shorter than two characters the first
	 * character is additionally XORed with 0x77 before decodeString applies its own key.
	 */
	private static char[] toXorChars(String s)
	{
		char[] chars = s.toCharArray();
		if (chars.length < 2) chars[0] ^= 0x77;
		return chars;
	}

	/**
	 * XORs the characters with a repeating five-value key.
	 */
	private static String decodeString(char[] chars)
	{
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles with the position modulo 5; for example index 7 gives 7 % 5 = 2 and
			// key 105, and index 9 falls to the default case.
			switch (i % 5) {
				case 0:
					key = 113;
					break;
				case 1:
					key = 8;
					break;
				case 2:
					key = 105;
					break;
				case 3:
					key = 19;
					break;
				default:
					key = 119;
					break;
			}
			// XOR with the same key is its own inverse, so applying this loop twice to an array
			// restores the original characters.
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning makes equal results share one pooled String instance.
		return new String(chars).intern();
	}

	/**
	 * This class collects attribute match testing data for filtering accounts.
	 */
	class FilteringAttribute
	{
		/**
		 * LDAP field name
		 */
		String id;
	
		/**
		 * The required value
		 */
		String value;
	}
}
