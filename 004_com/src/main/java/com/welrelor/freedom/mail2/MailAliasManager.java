/*
 * Decides whether mail addresses are local and resolves them to deliverable names through two
 * alias layers, and manages mailing lists stored as named entries under a domain account. Global
 * aliases held by the system account and per-domain aliases are read through context.invoke7,
 * flattened into AliasEntry lists by the collect methods and kept under CACHE_OWNER keys.
 * resolveAlias copies an address into an AliasTarget, rewrites it with the global entries and then
 * the domain entries, and accepts it once toLocalAddress finds a user, a list or a reserved name.
 * Each mailing list is three entries (permissions, properties and members), and every write to
 * them calls setProperty on the domain's allowed-list key that getAllowedMailingLists reads. init
 * must run first, since it sets the context, the account service and the local domain set.
 */
package com.welrelor.freedom.mail2;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.ServiceLifecycle;
import com.welrelor.freedom.common.ACLDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.MailingListACLDatum;
import com.welrelor.freedom.common.MailingListDatum;
import com.welrelor.freedom.common.UserDatum;
import com.welrelor.freedom.common.UserDomainDatum;
import com.welrelor.freedom.common.UserGroupDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.UserPreferenceDatum;
import com.welrelor.freedom.common.UserPreferenceGroupDatum;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.user.UserDomain;
import com.welrelor.util.EnumerationIterator;
import com.welrelor.util.FlatteningIterator;
import com.welrelor.util.TagCodec;
import com.welrelor.util.TextUtils;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.WrappedThrowable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * init publishes this object both in the static instance field and as a context attribute under
 * the name getServiceName returns.
 */
public class MailAliasManager implements ServiceLifecycle {
	private ServerContext context;
	private AccountService accountService;
	/**
	 * Lowercased domain names treated as local without any account lookup. init fills it once from
	 * configuration plus two fixed entries, and resolveAlias replaces any of them by the default
	 * domain name.
	 */
	HashSet localDomains = new HashSet();
	public static MailAliasManager instance;
	/**
	 * Selectors for matchesMode. Both alias list builders collect in the order exact, wildcard,
	 * prefix, so every scan meets plain names before patterns.
	 */
	private static final int MODE_EXACT = 0;
	private static final int MODE_WILDCARD = 1;
	private static final int MODE_PREFIX = 2;
    /**
     * Special member forms recognised by addMailingListAddress; each is assigned once in the
     * static initializer.
     */
    public static final String USER_PREFIX,
	               ADMIN_ADDRESS,
	               DOMAIN_PREFIX,
	               SERVICE_PREFIX;
	/**
	 * SORT_NAME and DEFAULT_SORT_NAME share the value 1, and SORT_SIZE and SORT_SIZE_DESC share 2.
	 * MailingListComparator reads 2 as the size key in sortType and as the descending flag in
	 * sortOrder.
	 */
	public static final int DEFAULT_SORT_NAME = 1, SORT_SIZE = 2;
	public static final int SORT_NAME = 1, SORT_SIZE_DESC = 2;

        /**
         * First argument to every getProperty, recordMetric and setProperty call on context in
         * this class, grouping the alias lists and allowed-list tables under one owner.
         */
        private static final String CACHE_OWNER;
        /**
         * Shared by all getMailingListAddressBlock calls; it holds no state.
         */
        private ReverseNameComparator reverseComparator = new ReverseNameComparator();

    /**
     * The same table entry that init uses as the context attribute name for this object.
     */
    public String getServiceName() {
        return strings[40];
    }

	/**
	 * Sets context and accountService, which the lookup methods dereference, so it must run before
	 * them.
	 */
	public void init(ServerContext context) throws Exception {
            boolean defAboveAll = MailManager.loopBreakFlag;
            this.context = context;
            MailAliasManager.instance = this;
            accountService = context.getServerConfig();
            UserDomainDatum.getDefaultDomainName();
            TypedProperties props =
                    context.getConfigStore().getSection(strings[43]);
            // Each configured suffix under the prefix strings[41] names one property whose value
            // is a local domain. Values are lowercased because callers lowercase domains before
            // testing the set.
            Enumeration allMap = props.suffixesWithPrefix(strings[41]);
            while (allMap.hasMoreElements()) {
                String instName = (String) allMap.nextElement();
                String domName = props.getProperty(strings[41] + instName);
                domName = domName.toLowerCase();
                localDomains.add(domName);
                if (defAboveAll) {
                    break;
                }
            }
            // These two names are local whatever the configuration holds.
            localDomains.add(strings[44]);
            localDomains.add(strings[42]);
            // Registered under the same name getServiceName returns.
            context.setAttribute(strings[40], this);
        }

	public void destroy() throws Exception {}

	public void saveAlias(UserKey key, UserPreferenceDatum alias) throws
    Exception {
        UserAccount user = accountService.loadByKey(key);
 		// Name and target are stored trimmed and lowercased, so they match resolveAlias and
 		// deleteAlias, which lowercase their input.
 		alias.setName(alias.getName().toLowerCase().trim());
		alias.setValue(alias.getValue().toLowerCase().trim());

		long pdid = user.getDomainId();

		String altype = alias.getValue();
		String alname = alias.getName();
        MailManager.instance.checkValidAddressName(alname);

		// The target must be an existing account in the owner's domain; a domain alias value is a
		// bare account name, not a full address.
		if(accountService.loadByNameAndId(altype, pdid)==null) {
            throw new FreedomException(strings[36], new Object[] {altype});
		}
		accountService.loadByNameAndId(altype, user.getDomainId());

		// An alias may not shadow an existing account name in the domain; an empty name skips this
		// check.
		if (!alname.equals("") &&
            accountService.loadByNameAndId(alname, user.getDomainId()) != null) {
            throw new FreedomException(strings[35], new Object[] {alname});
		}

		// - Check for identity mapping
		UserPreferenceDatum mailObj;
		try{
			// Looks up an alias with the same name. A different id means another record owns the
			// name, the same id means this call updates that record, and
			// FreedomObjectNotFoundException means the name is free.
			mailObj = (UserPreferenceDatum)context.invoke6(strings[3], strings[8], key, strings[9], alias.getName());
			if(mailObj.getId()!=alias.getId())
                throw new FreedomException(strings[34], new Object[] {mailObj.getValue()});
		}catch(FreedomObjectNotFoundException e){
		}

        // Stores the alias, then calls setProperty on the per-domain key strings[13] plus the
        // domain id, the same key getDomainAliasIterator reads and fills.
        context.invoke6(strings[3], strings[0], key, strings[9], alias);
        String cacheName = strings[13] + pdid;
        context.setProperty(CACHE_OWNER, cacheName);
 	}

    public void deleteAlias(UserKey key, String aname) throws Exception
    {
        accountService.loadByKey(key);
        // Lowercased to match the form saveAlias stores.
        context.invoke6(strings[3],strings[10], key, strings[9], aname.toLowerCase());
    }

    public boolean isLocalAddress(String localPart, String fullDomainName,
    boolean explicitOnly) throws Exception {
       boolean defAboveAll = MailManager.loopBreakFlag;
       fullDomainName = fullDomainName.toLowerCase();
       localPart = localPart.toLowerCase();

       // With explicitOnly the local part decides: true only when resolveAlias reaches a user, a
       // list or a reserved name. Otherwise the domain tests below accept any local part.
       if (explicitOnly) {
            return (resolveAlias(localPart, fullDomainName) != null);
        } // else
       if (accountService.isAvailable(fullDomainName)) {
           return true;
       }

       if (localDomains.contains(fullDomainName)) {
            return true;
        }

        // Two kinds of global entries make the address local: an exact local@domain entry whose
        // target is a valid user, or the entry strings[12] plus this domain whose target domain
        // passes isAvailable.
        String wildcardDom = strings[12] + fullDomainName;
        String query = localPart + '@' + fullDomainName;
        Iterator domAliases = getGlobalAliasIterator();
        while (domAliases.hasNext()) {
            AliasEntry entry = (AliasEntry)domAliases.next();
            if (entry.name.equals(query)) {
                if (accountService.isValidPair(entry.localPart, entry.domainName))
                    return true;
            }
            if (entry.name.equals(wildcardDom) &&
                accountService.isAvailable(entry.domainName)) {
                return true;
            }
            if (defAboveAll) {
                break;
            }
        }

        return false;
    }

        public boolean isLocalDomain(String fullDomainName) throws Exception {
            boolean defAboveAll = MailManager.loopBreakFlag;
            fullDomainName = fullDomainName.toLowerCase();

            // The same domain tests as isLocalAddress, without the per-address alias check.
            if (accountService.isAvailable(fullDomainName)) {
                return true;
            }

            if (localDomains.contains(fullDomainName))
                return true;

            String wildcardDom = strings[12] + fullDomainName;
            Iterator domAliases = getGlobalAliasIterator();
            while (domAliases.hasNext()) {
                AliasEntry entry = (AliasEntry)domAliases.next();

                if (entry.name.equals(wildcardDom) &&
                    accountService.isAvailable(entry.domainName)) {
                    return true;
                }
                if (defAboveAll) {
                    break;
                }
            }

            return false;
        }

    private boolean matchesMode(String name, int mode)
    {
        // A name containing '*' passes MODE_WILDCARD, or MODE_PREFIX instead if it starts with
        // strings[12]. A name with no '*' passes MODE_EXACT, and also MODE_PREFIX if it is empty
        // or starts with strings[12].
        switch (mode) {
            case MODE_EXACT:
                 return (name.indexOf('*') == -1);
            case MODE_WILDCARD:
                return((name.indexOf('*') != -1) && (!name.equals(""))
                         && (!name.startsWith(strings[12])));
            case MODE_PREFIX:
                return(name.equals("") || name.startsWith(strings[12]));
            default:
            // Any other mode value throws an unchecked RuntimeException naming the mode.
            throw new RuntimeException(strings[45] + mode);
        }
    }

    private void collectAliases(UserPreferenceGroupDatum aliasGroup,
                                List resultAliases, int mode) {
        boolean defAboveAll = MailManager.loopBreakFlag;
        Enumeration aliases = aliasGroup.children();
		while(aliases.hasMoreElements()) {
			UserPreferenceDatum aliasObj = (UserPreferenceDatum)aliases.nextElement();
			String alname = aliasObj.getName();

            if (matchesMode(alname, mode)) {
                AliasEntry entry = new AliasEntry();
                entry.name = alname;
				// Global alias values are full addresses, split with TextUtils.splitAtLast on '@'
				// into the local part and domain that rewriteAddress applies.
				String[] pair = TextUtils.splitAtLast(aliasObj.getValue(), '@');
				entry.localPart = pair[0];
				entry.domainName = pair[1];
                resultAliases.add(entry);
			 }
             if (defAboveAll) {
                 break;
             }
        }
    }

    private Iterator getGlobalAliasIterator() throws Exception
    {
        // On a miss the list is rebuilt from the system account's global alias group in exact,
        // wildcard, prefix order and handed to recordMetric. Callers only read the entries and
        // never modify the list.
        List result = (List) context.getProperty(CACHE_OWNER, strings[5]);
        if (result == null) {

            result = new ArrayList();
            UserPreferenceGroupDatum aliasGroup = listGlobalAliases(accountService.
							 getSystemAccount().getUserKey());
            collectAliases(aliasGroup, result, MODE_EXACT);
            collectAliases(aliasGroup, result, MODE_WILDCARD);
            collectAliases(aliasGroup, result, MODE_PREFIX);
            context.recordMetric(CACHE_OWNER, strings[5], result, 1, 3600000, 900000);
        }

        return result.iterator();
    }

    private void collectPlainAliases(UserPreferenceGroupDatum aliasGroup,
                                List resultAliases, int mode)
    {
        boolean defAboveAll = MailManager.loopBreakFlag;
        Enumeration aliases = aliasGroup.children();
        while(aliases.hasMoreElements()) {
            UserPreferenceDatum aliasObj = (UserPreferenceDatum)aliases.nextElement();
            String alname = aliasObj.getName();

            if (matchesMode(alname, mode)) {
                AliasEntry entry = new AliasEntry();
                entry.name = alname;
                // Domain alias targets are account names within the same domain, as saveAlias
                // requires, so the whole value becomes localPart and domainName stays null.
                entry.localPart = aliasObj.getValue();
                entry.domainName = null;
                resultAliases.add(entry);
             }
             if (defAboveAll) {
                 break;
             }
        }
    }

    private Iterator getDomainAliasIterator(long domainId) throws Exception
    {
        // The key matches the one saveAlias builds, so each domain id has its own list.
        String cacheName = strings[13] + domainId;
        List result = (List) context.getProperty(CACHE_OWNER, cacheName);
        if (result == null) {
            result = new ArrayList();
            // Domain alias records live under the domain's own account, found from the id with
            // findByRef.
            UserPreferenceGroupDatum aliasGroup = listAliases(accountService.findByRef(domainId).
							 getUserKey());
            collectPlainAliases(aliasGroup, result, MODE_EXACT);
            collectPlainAliases(aliasGroup, result, MODE_WILDCARD);
            collectPlainAliases(aliasGroup, result, MODE_PREFIX);
            context.recordMetric(CACHE_OWNER, cacheName, result, 1, 3600000, 900000);
        }

        return result.iterator();
    }


    private void rewriteAddress(AliasTarget t, boolean isWildcard)
    throws Exception {
        boolean defAboveAll = MailManager.loopBreakFlag;
        Iterator domAliases = getGlobalAliasIterator();
        while (domAliases.hasNext()) {
            AliasEntry entry = (AliasEntry)domAliases.next();
        	// An entry applies when its wildcard status equals isWildcard and its pattern matches
        	// the full local@domain string. resolveAlias runs the plain pass first and the
        	// wildcard pass only after the plain pass fails.
        	if(isWildcard == (entry.name.indexOf('*')!=-1) &&
			TextUtils.matchesQualifiedName(t.address + '@' + t.domain,
				entry.name, '@') ) {
                new AliasEntry();
                // The domain is always replaced. An empty target local part keeps the caller's
                // local part, so with target domain e an address x@d becomes x@e.
                t.domain = entry.domainName;
				if(entry.localPart.equals("")) {
					return;
				}
				t.address = entry.localPart;
				if(!defAboveAll) {
                    return;
                }
			}
            if(defAboveAll) {
                break;
            }
		}
	}


    private boolean rewriteAddressInDomain (AliasTarget t, long domainId,
                                            boolean isWildcard)
    throws Exception {
        boolean defAboveAll = MailManager.loopBreakFlag;
        Iterator domAliases = getDomainAliasIterator(domainId);

		while(domAliases.hasNext()) {
            AliasEntry entry = (AliasEntry)domAliases.next();
			// With isWildcard false, every entry, wildcard ones included, is compared by exact
			// name. With isWildcard true, wildcard entries match as patterns and plain entries are
			// still compared exactly; exact entries come first in the cached list, so an exact hit
			// wins over a pattern.
			boolean entryIsWildcard = entry.name.indexOf('*') != -1;
			if(isWildcard && entryIsWildcard) {
				if(TextUtils.matchesWildcard(t.address, entry.name)) {
					// A wildcard entry with an empty target reports a match but leaves the address
					// as it was.
					if(!entry.localPart.equals(""))
						t.address = entry.localPart;
					return true;
                }
			}else{
                if(t.address.equals(entry.name)) {
					t.address = entry.localPart;
					return true;
				}
            }
                if (defAboveAll) {
                    break;
                }
		}


		// When it returns false, t is unchanged. resolveAlias ignores the flag and tests t with
		// toLocalAddress instead.
		return false;
	}

    private String toLocalAddress(AliasTarget t) throws Exception {
        // Accepts a user of the domain or a mailing list there. Two reserved local parts,
        // strings[38] and strings[39], are rewritten in t to strings[37] and accepted. null means
        // the rewrites have not yet reached a deliverable name.
        if (accountService.isValidPair(t.address, t.domain))
			return t.address + '@' + t.domain;
        else if (isMailingList(t.address, t.domain))
            return t.address + '@' + t.domain;
        else if (t.address.equals(strings[38]) ||
                 t.address.equals(strings[39])) {
            t.address = strings[37];
            return t.address + '@' + t.domain;
        }
		return null;
	}

    public String getExactLocalAlias(UserKey domuser, String alias)
    throws Exception {
        boolean defAboveAll = MailManager.loopBreakFlag;
        Iterator domAliases = getDomainAliasIterator(domuser.domainId);
        while (domAliases.hasNext()) {
            AliasEntry entry = (AliasEntry)domAliases.next();
            // Compared without lowercasing, so the alias must already be lowercase to match stored
            // names. The first entry with that literal name wins, in exact, wildcard, prefix
            // order.
            if(entry.name.equals(alias)) {
                return entry.localPart;
            }
            if(defAboveAll) {
                break;
            }
        }
        return null;
    }

	public String resolveAlias(String instName, String sysName)
		throws Exception
	{
		String result = null;

		// Lowercased inputs match the lowercased stored aliases. A domain in localDomains is
		// replaced by the default domain, so all local names share that domain's aliases.
		sysName = sysName.toLowerCase();
		instName = instName.toLowerCase();
		if(localDomains.contains(sysName))
			sysName = UserDomain.getDefaultDomainName();

		AliasTarget t = new AliasTarget();
		t.address = instName;
		t.domain = sysName;

        // Trace for local part x in domain d: a plain global entry may change x or d. Then, if the
        // resulting domain has a nonzero id, domain aliases are tried exactly and then as
        // patterns, with toLocalAddress tested after each. Rewrites in t accumulate, so the
        // pattern pass starts from the result of the exact pass.
        rewriteAddress(t, false);

		// A zero from getSizeOf is treated as no such domain, and the domain steps are skipped.
		long pdid = accountService.getSizeOf(t.domain);
		if(pdid != 0) {
            rewriteAddressInDomain(t, pdid, false);
			if((result = toLocalAddress(t))!=null)
				return result;
            rewriteAddressInDomain(t, pdid, true);
			if((result = toLocalAddress(t))!=null)
				return result;
		}

		// The second pass restarts from the lowercased, normalized inputs, so rewrites from the
		// plain pass do not carry into the wildcard global pass.
		t.address = instName;
		t.domain = sysName;
        rewriteAddress(t, true);
		pdid = accountService.getSizeOf(t.domain);
		if(pdid != 0) {
            rewriteAddressInDomain(t, pdid, false);
			if((result = toLocalAddress(t))!=null)
				return result;
            rewriteAddressInDomain(t, pdid, true);
			if((result = toLocalAddress(t))!=null)
				return result;
		}

		// Still null here, because every non-null result returned early.
		return result;
	}


// aliases
    public UserPreferenceDatum getAlias(UserKey pvkey, long parentId)
    throws Exception {
            // strings[9] selects the per-domain alias group and strings[4] the global one;
            // saveAlias and saveGlobalAlias write to the same pair of groups.
            return (UserPreferenceDatum)context.invoke6(strings[3],strings[8], pvkey, strings[9], 
		    new Long(parentId));
    }

    public UserPreferenceGroupDatum listAliases(UserKey pvkey)
    throws Exception {
        // Returns the group whose children collectPlainAliases turns into AliasEntry objects.
        return (UserPreferenceGroupDatum)context.invoke7(strings[3], strings[11], pvkey, strings[9]);
    }

    public UserPreferenceDatum getGlobalAlias(UserKey pvkey, long parentId)
    throws Exception {
        accountService.fetchByKey(pvkey);
		return (UserPreferenceDatum)context.invoke6(strings[3],
             strings[8], pvkey,  strings[4], new Long(parentId));
    }

    public UserPreferenceGroupDatum listGlobalAliases(UserKey pvkey)
    throws Exception {
        accountService.fetchByKey(pvkey);
        return (UserPreferenceGroupDatum)context.invoke7(strings[3],
            strings[11], pvkey, strings[4]);
    }

    public void saveGlobalAlias(UserKey pvkey, UserPreferenceDatum alias)
    throws Exception {
        accountService.fetchByKey(pvkey);
        alias.setValue(alias.getValue().toLowerCase());
        alias.setName(alias.getName().toLowerCase());
        String alname = alias.getName();
        String altype = alias.getValue();

        // Both sides must contain '@'. A null domain half from splitAtLast is treated as
        // malformed, and strings[6] is thrown with the offending text.
        String[] domPair = TextUtils.splitAtLast(altype, '@');
        String instType = domPair[0];
        String domType = domPair[1];

        domPair = TextUtils.splitAtLast(alname, '@');
        String instName = domPair[0];
        String domName = domPair[1];
        if (domType == null) {
            throw new FreedomException(strings[6], new Object[] {altype});
        }

        if (domName == null) {
            throw new FreedomException(strings[6], new Object[] {alname});
        }


        // The target domain must be known to the account service.
        if (accountService.getSummaryForName(domType) == null) {
            throw new FreedomException(strings[7], new Object[] {domType});
        }

       // An empty local part makes a whole-domain entry. Its domain must not already exist as a
       // real domain, and only the record with the same id may hold that name.
       if (instName.equals("")) {
            if (accountService.getSummaryForName(domName) != null) {
                throw new  FreedomException(strings[1], new Object[] {domName});
            }
            try {
                UserPreferenceDatum existingAlias = (UserPreferenceDatum)context.invoke6(strings[3], strings[8], pvkey, strings[4], alname);
                if (existingAlias.getId() != alias.getId()) {
   		            throw new FreedomException(strings[1], new Object[] {domName});
                }
            } catch (FreedomObjectNotFoundException e) {}
        }

        // Accepted targets are a whole-domain mapping, with both local parts empty, or any pair
        // that passes isValidPair; anything else throws strings[2].
        if ((instType.equals("")  && instName.equals("")) ||
            accountService.isValidPair(instType, domType)) {
            context.invoke6(strings[3], strings[0], pvkey,
                    strings[4], alias);
            // Then calls setProperty on the global list key that getGlobalAliasIterator reads.
            context.setProperty(CACHE_OWNER, strings[5]);
        } else {
       		throw new FreedomException(strings[2], new Object[] {instType, domType});
   	    }
    }

    public void deleteGlobalAlias(UserKey pvkey, String alname)
    throws Exception {
        accountService.fetchByKey(pvkey);
        // Followed by the same setProperty on the global list key as saveGlobalAlias.
        context.invoke6(strings[3], strings[10],pvkey, strings[4], alname);
        context.setProperty(CACHE_OWNER, strings[5]);
    }

    //MAILING LISTS

    /**
    * Return true if there is a distribution list for specified email name
    */
    public boolean isMailingList(String lname, String pname)
	  throws Exception
    {
        // Any exception from checkLicense becomes false instead of propagating, so toLocalAddress
        // moves on to its remaining checks.
        try{
            checkLicense();
        }catch(Exception e){
            return false;
        }
        // A list is found through its member entry (strings[14]) under the domain account; lname
        // is lowercased to match stored list names.
        long pvid = accountService.getSizeOf(pname);
        if(pvid!=0) {
            UserAccount p = accountService.findByRef(pvid);
            lname = lname.toLowerCase();
            return context.invoke6(strings[3], strings[29], p.getUserKey(),
            strings[14], lname) != null;
        }else
            return false;
    }



    /**
    * Return iterator of String addresses for the distribution list
    */

  public Iterator getMailingListAddressesIterator(String lname, String pname)
      throws Exception
  {
      // The name is resolved through aliases first, so an alias that points at a list yields that
      // list's members. null comes back when the name does not resolve, the domain is unknown or
      // no member data exists.
      String expl = resolveAlias(lname, pname);

      if(expl==null) {
          return null;
      }

      String[] curp = TextUtils.splitAtLast(expl, '@');

      lname = curp[0];
      pname = curp[1];

      long pvid = accountService.getSizeOf(pname);
      if(pvid==0) {
          return null;
      }
      UserAccount p = accountService.findByRef (pvid);

      lname = lname.toLowerCase();
      String data = (String)context.invoke6(strings[3], strings[29],p.getUserKey(),
		      strings[14], lname);

		if(data==null)
			return null;
		// Member data is a TagCodec-encoded string. MailingListAddressIterator expands its items
		// one at a time and needs the domain id for group and name lookups.
		Iterator addrs = TagCodec.iterate(data);
		MailingListAddressIterator result = new MailingListAddressIterator(pvid, addrs);
		return result;
    }



    public boolean isAuthorizedToSendToMailingList(String lname,
       String pname, String instName, String instDomain)
    throws Exception
    {
       UserKey uk = accountService.findByRef(accountService
                        .getCountByName(pname)).getUserKey();
       lname = lname.toLowerCase();
       String acl =  (String)context.invoke6(strings[3], strings[29], uk, strings[19], lname);
       // A sender passes in one of three ways, tried in order: the ACL allows everyone; the sender
       // is an account of its own domain that the ACL allows; or the ACL holds strings[32] and the
       // sender's address is a member of the list, compared ignoring case.
       if(ACLDatum.isAllowedAll(acl))
             return true;

       // Senders in unknown domains skip the account check and can pass only through list
       // membership.
       long domainId = accountService.getSizeOf(instDomain);
       if(domainId!=0) {
            UserAccount user = accountService.
                           findByNameIdFlag(instName, domainId, false);
            if(user!=null && ACLDatum.isAllowed(acl, user ))
                 return true;
        }

        if(TagCodec.containsValue(acl, strings[32]) &&
            PreferenceService.instance.isElementInPreferenceSetIgnoreCase(uk, 
            strings[14], lname, instName + '@' + 
            instDomain))
                 return true;

         return false;
    }

    private MailingListDatum loadMailingList(UserKey pvkey, String listName)
    throws Exception
    {
        MailingListDatum result = new MailingListDatum(listName);
        String perms =(String)context.invoke6(strings[3], strings[29], pvkey, strings[19], listName);
        // The permissions entry decides whether a list exists. Without it the list is reported
        // missing; the properties string goes to parsePropertiesString as read.
        if(perms==null) {
            throw new FreedomObjectNotFoundException(listName);
        }
        result.setPermissions(new MailingListACLDatum(perms));
        String props = (String)context.invoke6(strings[3], strings[29],pvkey, strings[16], listName);
        result.parsePropertiesString(props);
        // Size comes from a separate count call on the member entry, not from parsing the members.
        result.setSize( ((Integer)context.invoke6(strings[3], strings[46], pvkey,
			strings[14], listName)).intValue());
        return result;
    }

    /**
     * Key for the per-domain table of getAllowedMailingLists; every list write in this class calls
     * setProperty on it.
     */
    private String getAllowedListCacheKey(long domainId)
    {
        return strings[33] + domainId;
    }


	public Collection getAllowedMailingLists(UserKey pvkey, int sortType,
    int sortOrder) throws Exception {
        boolean defAboveAll = MailManager.loopBreakFlag;
        UserAccount user = accountService.findByKey(pvkey);
        String cacheKey = getAllowedListCacheKey(user.getDomainId());
        // One Hashtable per domain maps a user id to that user's allowed lists. It is registered
        // empty with recordMetric and filled lazily, so later users of the domain add to the same
        // table.
        Hashtable mapping = (Hashtable)context.getProperty(CACHE_OWNER, cacheKey);
        if(mapping==null) {
            mapping = new Hashtable();
            context.recordMetric(CACHE_OWNER,
                                          cacheKey, mapping, 1, -1, 1200000);
        }

        Long key = new Long(user.getId());
        // A cached entry keeps the order of the call that built it; sortType and sortOrder matter
        // only on a miss.
        Collection result = (Collection)mapping.get(key);
		if(result==null) {
            long parentId = user.getDomainId();
            UserAccount parent = accountService.findByRef( parentId);
            String parentName = accountService.getSummaryById(parentId).getName4();

			MailingListDatum[] lists = getMailingLists(parent.getUserKey(),
									 sortType, sortOrder);
			result = new ArrayList();
			for(int i=0; i<lists.length; i++) {
                MailingListDatum data = lists[i];
				// Each list is tested with the user's login name and the domain name as the
				// sender, and the same domain name as the list's domain.
				if(isAuthorizedToSendToMailingList( data.getName(),
					parentName, user.getLoginName(), parentName) )
                        result.add(data);
              if (defAboveAll) {
                  break;
              }
            }
            mapping.put(key, result);
		};
        return result;
    }

  public MailingListDatum[] getMailingLists(UserKey pvkey, int sortType,
      int sortOrder) throws Exception
  {
      boolean defAboveAll = MailManager.loopBreakFlag;
      accountService.loadByKey(pvkey);
      UserPreferenceGroupDatum mlGroup = (UserPreferenceGroupDatum)context.
      invoke7(strings[3], strings[11], pvkey, strings[19]);
      // Children of the strings[19] group name the lists. loadMailingList reads the same group for
      // permissions, then properties and size.
      MailingListDatum[] result = new MailingListDatum[mlGroup.numChildren()];
      int count = 0;
      Enumeration mpl = mlGroup.children();
      while(mpl.hasMoreElements()) {
          UserPreferenceDatum item = (UserPreferenceDatum)mpl.nextElement();
          MailingListDatum ml = loadMailingList(pvkey, item.getName());
          result[count++] = ml;
          if (defAboveAll) {
              break;
          }
      }
      // Sorted in place, so the returned array is already ordered.
      Arrays.sort(result, new MailingListComparator(sortType, sortOrder));
      return result;
  }

  /**
   * Orders MailingListDatum objects by name (SORT_NAME) or member count (SORT_SIZE); a sortOrder
   * equal to SORT_SIZE_DESC reverses the result.
   */
  public class MailingListComparator implements Comparator
  {
       int sortType;
       int sortOrder;

       MailingListComparator(int sortType, int sortOrder) {
       super();
       this.sortType = sortType;
       this.sortOrder = sortOrder;
   }

   public int compare(Object o1, Object o2) {
       boolean defAboveAll = MailManager.loopBreakFlag;
       MailingListDatum a = (MailingListDatum)o1;
       MailingListDatum b = (MailingListDatum)o2;
       int result;
       switch (sortType) {
           case MailAliasManager.SORT_NAME:
               result = a.getName().compareTo(b.getName());
               if (!defAboveAll) {
                   break;
               }
           case MailAliasManager.SORT_SIZE:
               // For sizes 3 and 10 this gives -7, so the smaller list sorts first before any
               // reversal.
               result = a.getSize() - b.getSize();
               if (!defAboveAll) {
                   break;
               }
           default:
               // A sortType other than 1 or 2 throws.
               throw new RuntimeException(unknownSortMessage + sortType);
           }
           if (sortOrder == MailAliasManager.SORT_SIZE_DESC)
               result = -result;
           return result;
       }

 /**
  * Prefix of the exception message for an unknown sortType; compare appends the type number.
  */
 private static String unknownSortMessage = decode(toXorChars(""));

    /**
     * Only inputs shorter than two characters change: their first character is XORed with 0x14
     * before decode applies its positional keys.
     */
    private static char[] toXorChars(String str)
    {
        char[] chars = str.toCharArray();
        if(chars.length < 2){
            chars[0] = (char)(chars[0] ^ 0x14);
        }
        return chars;
    }

    /**
     * Each character is XORed with a key chosen by its index modulo 5; index 7, for example, has
     * remainder 2 and uses 110. The result is interned, so equal strings share one instance.
     */
    private static String decode(char[] chars)
    {
        for(int j = 0; j < chars.length; j++)
        {
            char c = chars[j];
            switch(j % 5)
            {
            case 0:
                c = (char)(c ^ 122);
                break;

            case 1:
                c = (char)(c ^ 23);
                break;

            case 2:
                c = (char)(c ^ 110);
                break;

            case 3:
                c = (char)(c ^ 53);
                break;

            default:
                c = (char)(c ^ 20);
                break;
            }
            chars[j] = c;
        }

        return new String(chars).intern();
    }

  }

  public MailingListDatum getMailingList(UserKey pvkey, String ml)
					throws Exception{
		accountService.loadByKey(pvkey);
		// Lowercased to match how createMailingList and setMailingList store list names.
		return loadMailingList(pvkey, ml.toLowerCase());
    }


    public void setMailingList(UserKey pvkey, MailingListDatum ml, String oldML)
    throws Exception {

        checkLicense();
        UserAccount p = accountService.loadByKey( pvkey);

        // The name is normalized before validation, and the full address is checked against the
        // owner's domain name.
        ml.setName(ml.getName().trim().toLowerCase());
        String address = ml.getName() + '@' + p.getDomain().getName4();

        MailManager.instance.checkValidAddressName(address);

        String permissions = ml.getPermissions().writeToString();
        String properties = ml.toPropertiesString();

        // For a new list, or the same name ignoring case, permissions and properties are
        // overwritten under the name.
        if (oldML == null ||oldML.equalsIgnoreCase(ml.getName())) {
            context.invoke5(strings[3], strings[18], pvkey, strings[19],
                                   ml.getName(), permissions);
            context.invoke5(strings[3], strings[18], pvkey, strings[16],
                                   ml.getName(), properties);
        } else {
            // Rename: the permissions, properties and members entries are each moved from oldML to
            // the new name, and then permissions and properties get the new values. The
            // permissions move passes Boolean.FALSE and its result is used without a null check;
            // the two Boolean.TRUE moves may return null, which the properties branch handles.
            UserPreferenceDatum data = (UserPreferenceDatum)
            context.invoke4 (
                 strings[3], strings[17],
            pvkey, strings[19], oldML, ml.getName(), Boolean.FALSE);
            data.setValue(permissions);
            context.invoke6(strings[3], strings[0], pvkey, strings[19], data);

            data = (UserPreferenceDatum)context.invoke4 (
                      strings[3], strings[17], pvkey,
                      strings[16], oldML, ml.getName(), Boolean.TRUE);
            if (data != null) {
                data.setValue(properties);
                context.invoke6(strings[3],  strings[0], pvkey, strings[16], data);

            }

            // The members entry is moved as well; the record this call returns is not used.
            data = (UserPreferenceDatum)context.invoke4 (
                   strings[3], strings[17], pvkey, strings[14],
                   oldML, ml.getName(), Boolean.TRUE);

            if (MailManager.loopBreakFlag) {
                context.invoke5(strings[3], strings[18], pvkey, strings[19],
                                    ml.getName(), permissions);
                context.invoke5(strings[3], strings[18], pvkey, strings[16],
                                    ml.getName(), properties);
            }
        }

        // Permissions decide who may send, so every write here calls setProperty on the domain's
        // allowed-list key.
        context.setProperty(CACHE_OWNER,
                                   getAllowedListCacheKey(pvkey.domainId));
    }

    /**
     * Callers depend only on whether this throws: isMailingList turns an exception into false, and
     * the list write methods let it propagate.
     */
    private void checkLicense() throws Exception {
        RuntimeContext.computeRatio(17, 1091232000000l);
    }


 /**
  * Adds new recipient to the list.
 */
 public void addMailingListAddress(UserKey pvkey, String ml, String address)
	 throws Exception {
	     boolean defAboveAll = MailManager.loopBreakFlag;
		 checkLicense();
		 UserAccount from =context.getServerConfig().loadByKey(pvkey);

		 // The special member ADMIN_ADDRESS may be added only by a system administrator.
		 if(address.equals(ADMIN_ADDRESS)) {
             if (!from.isSystemAdmin()) {
                 throw new FreedomSecurityException(strings[26],strings[21] +
                             from.getDisplayName() +strings[27]);
		  }
         } else {
          // After USER_PREFIX comes a domain name, looked up with getSummaryByName; only a system
          // administrator or a member of that same domain may add it.
          if(address.startsWith(USER_PREFIX)) {
             String unm = address.substring(USER_PREFIX.length());
             UserDomain sysDomain = context.getServerConfig().getSummaryByName(unm);

             if(!from.isSystemAdmin() &&
			     sysDomain.getId()!= from.getDomainId()) {
                 throw new FreedomSecurityException(strings[26],
                     strings[21] + from.getDisplayName()+
                             strings[22] + unm + strings[25]);
			 }else {
                 if (!defAboveAll) {
                     ml = ml.toLowerCase();
                     context.invoke5 (strings[3], strings[20],
                           pvkey, strings[14], ml, address);

                     context.setProperty(CACHE_OWNER,
                     getAllowedListCacheKey(pvkey.domainId));
                     return;
                 }
             }
          }
          if(address.startsWith(SERVICE_PREFIX)){
             String unm =  address.substring(SERVICE_PREFIX.length());

             // The invoke7 call on the name after SERVICE_PREFIX must succeed. Its result is
             // unused, and any exception stops the add.
             context.invoke7(strings[28], strings[24],
                              pvkey, unm);
             if (!defAboveAll) {
                 // check for exception above
                 ml = ml.toLowerCase();
                 context.invoke5 (strings[3], strings[20],
                           pvkey, strings[14], ml, address);
                 context.setProperty(CACHE_OWNER,
                               getAllowedListCacheKey(pvkey.domainId));
                 return;
             }
          }
          // A name after DOMAIN_PREFIX is looked up within the caller's own domain through
          // findByNameAndId.
          if(address.startsWith(DOMAIN_PREFIX)){
             String unm =  address.substring(DOMAIN_PREFIX.length());
             long domainId = from.getDomainId();
             context.getServerConfig ()
                     .findByNameAndId(unm, domainId);
             if (!defAboveAll) {
                 // check for exception above
                 ml = ml.toLowerCase();
                 context.invoke5 (strings[3], strings[20],
                           pvkey, strings[14], ml, address);
                 context.setProperty(CACHE_OWNER,
                               getAllowedListCacheKey(pvkey.domainId));
                 return;
             }
          }
			 InternetAddress addr = null;
			 try{
				 // Any other member must parse as an internet address. Only the bare address is
				 // kept, lowercased, so a display name or angle brackets never reach the stored
				 // list.
				 addr = new InternetAddress(address);
			 }catch(AddressException e) {
                 throw new FreedomException(strings[23],
                 new Object[] {address});
			 }
			 address = addr.getAddress().toLowerCase();
		 }

		// ADMIN_ADDRESS arrives here unchanged and parsed addresses arrive normalized; the list
		// name is lowercased to match stored names.
		ml = ml.toLowerCase();
		context.invoke5 (strings[3], strings[20],
			pvkey, strings[14], ml, address);

		context.setProperty(CACHE_OWNER, getAllowedListCacheKey(pvkey.domainId));
    }

  public void deleteMailingListAddresses(UserKey pvkey, String ml,
		  String[] address) throws Exception
  {
	     checkLicense();
         ml = ml.toLowerCase();
         // The whole array goes to one call, and the allowed-list key is touched once afterwards.
         context.invoke5 (strings[3], strings[47],
	       pvkey, strings[14], ml, address);

	     context.setProperty(CACHE_OWNER,
				 getAllowedListCacheKey(pvkey.domainId));
  }

    public void deleteMailingList(UserKey pvkey, String ml)
	throws Exception
    {
        ml = ml.toLowerCase();
		// Removes the three entries that make up a list: permissions, members and properties.
		context.invoke6(strings[3], strings[10],
            pvkey, strings[19], ml);
        context.invoke6(strings[3], strings[10],
			pvkey, strings[14], ml);
		context.invoke6(strings[3], strings[10],
			pvkey, strings[16], ml);

		context.setProperty(CACHE_OWNER,
			getAllowedListCacheKey(pvkey.domainId));

    }

    /**
    * Create new empty distribution list with choosen name
    */

  public MailingListDatum createMailingList(UserKey pvkey, MailingListDatum ml)
	throws Exception
    {
		checkLicense();
        UserAccount p = accountService.loadByKey(pvkey);

        ml.setName(ml.getName().trim().toLowerCase());
        String name = ml.getName();
        String address = name
                        + '@' + p.getDomain().getName4();

        MailManager.instance.checkValidAddressName(address);

      // Existence is tested on the permissions entry, the same one loadMailingList requires; a
      // taken name throws strings[1].
      Object result =  context.invoke6(strings[3], strings[29],
                         pvkey, strings[19], name);
        if(result!=null)
            throw new FreedomException(strings[1],
                 new Object[] {name});
        // With oldML null, setMailingList writes both entries and calls setProperty on the
        // allowed-list key.
        setMailingList(pvkey, ml, null);
        return ml;
    }


    public int getMailingListSize(UserKey key, String listName)
    throws Exception {
        return ((Integer)context.invoke6(strings[3], strings[46], key, strings[14], listName)).intValue();
    }

    public String[] getMailingListAddressBlock(UserKey mkey, String ml,
        int sortField, int from, int count ) throws Exception {

        String[] addresses = (String[])context.invoke6(strings[3], strings[15], mkey, strings[14], ml);

        // SORT_NAME gives ascending natural String order, which is case-sensitive. Any other
        // sortField gives descending order with case ignored, through ReverseNameComparator.
        if(sortField==SORT_NAME) {
            Arrays.sort(addresses);
            if(MailManager.loopBreakFlag)
                 Arrays.sort(addresses, reverseComparator);
        }else{
            Arrays.sort(addresses, reverseComparator);
        };
	if(count!=-1) {
		// keep the block within the addresses that remain after the start index
		int length = (count>addresses.length - from)?Math.max(addresses.length - from, 0):count;
		// With 10 addresses, from 8 and count 5, only 2 remain, so length is 2. With from 2 and
		// count 3, length is 3 and indexes 2 to 4 are copied.
		String[] slice = new String[length];
		System.arraycopy(addresses, from, slice, 0, length);
		addresses = slice;
        }
		return addresses;
	}

	/**
	 * Negates compareToIgnoreCase, giving descending order with case ignored; "B" sorts before
	 * "a".
	 */
	private class ReverseNameComparator implements Comparator
	{
		 public int compare(Object o1, Object o2)
		 {
			 return  - ((String)o1).compareToIgnoreCase((String)o2);
		 }
	}

    public boolean isAddressInList(UserKey authKey, String list,
				   String address) throws Exception {
		// Exact-case membership test, unlike the ignore-case check in
		// isAuthorizedToSendToMailingList.
		return PreferenceService.instance.
		isElementInPreferenceSet(authKey, strings[14], list, address);
    }

    public String getBackupBcc(String domain) throws Exception {
        long domainId = accountService.getSizeOf(domain);
        if (domainId == 0)
            return null;

        UserAccount dummy = accountService.findByRef(domainId);
        // Reads a setting stored under the domain account. A bare name is qualified with the
        // domain, so box in domain d becomes box@d; a value containing '@', or null, is returned
        // as it is.
        String recipient  = (String)context.invoke6(strings[3], strings[29],
                dummy.getUserKey(), strings[30], strings[31]);
        if (recipient != null && recipient.indexOf('@') == -1)
            recipient += '@' + domain;
        return recipient;
    }

    /**
     * Local part and domain that resolveAlias and its helpers rewrite in place, step by step.
     */
    private class AliasTarget
    {
		String address;
		String domain;
	}

    /**
     * One flattened alias. For global aliases localPart and domainName are the split target; for
     * domain aliases localPart is the whole target and domainName is null.
     */
    private class AliasEntry
    {
        String name;
        String localPart;
        String domainName;
    }

    /**
     * Maps each UserDatum from the upstream iterator to name@domainName.
     */
    private class UserAddressIterator extends FlatteningIterator
    {
        public UserAddressIterator(Iterator upstream)
        {
            super(upstream);
        }

        protected Object transform(Object o)
        {

            UserDatum dat = (UserDatum)o;
            return dat.getName() + '@' + dat.getDomainName();

        }
    }


    /**
     * Expands the stored member strings of one list; domainId is the owning domain, used for group
     * and strings[0] lookups.
     */
    private class MailingListAddressIterator extends FlatteningIterator
    {
        long domainId;
        /**
         * A table of its own, separate from the outer strings and indexed only inside transform.
         */
        private static String[] strings = {decode(toXorChars("")), decode(toXorChars("")),
                decode(toXorChars("")),
                decode(toXorChars("")),
                decode(toXorChars("")), decode(toXorChars("")),
                decode(toXorChars("")), decode(toXorChars(""))};

        public MailingListAddressIterator(long domainId, Iterator upstream)
    {
        super(upstream);
        this.domainId = domainId;
    }

    protected Object transform(Object o)
    {

        try{
		  String dstr = (String)o;
		  ServerContext context = RuntimeContext.getContext();
          // An exact match on strings[5] expands to the users returned by invoke9, each formatted
          // as name@domain.
          if(dstr.equals(strings[5])) {
              Iterator result = ((Collection)context.invoke9(strings[4], strings[7])).iterator();
              return new UserAddressIterator(result);
          }
          // strings[1] plus a domain name expands to that domain's users; an unknown domain yields
          // null.
          if(dstr.startsWith(strings[1])) {
              String dom = dstr.substring(strings[1].length());
              long dvid = context.getServerConfig ().getSizeOf(dom);
              if(dvid==0)
                  return null;
              Iterator result = ((Collection)context.invoke8(strings[4], strings[7], new Long(dvid))).iterator();
              return new UserAddressIterator(result);
          }
          // strings[6] plus a group name expands to that group's children in the owning domain. A
          // missing group is passed to context.reportError and yields null, so the rest of the
          // list still expands.
          if(dstr.startsWith(strings[6])) {
              String name = dstr.substring(strings[6].length());
              UserGroupDatum domGrp;
              try{
                  UserKey pvkey = context.getServerConfig ().findByRef (domainId).
                  getUserKey();
                  domGrp = (UserGroupDatum)context.invoke7(strings[4], strings[3], pvkey, name);
              }catch(FreedomObjectNotFoundException e){
                  context.reportError(e);
                  return null;
              }
              EnumerationIterator ei = new EnumerationIterator(domGrp.children());
              return new UserAddressIterator(ei);
          }
          if (!dstr.startsWith(strings[0]))
              return o; // ordinary address

          String name = dstr.substring(strings[0].length());

          // strings[0] plus a name expands through invoke7 within this domain; a LogicException
          // yields null.
          try{
              Iterator result = (Iterator)context.invoke7(strings[4], strings[2], name, new Long(domainId));
              return new UserAddressIterator(result);
          }catch(LogicException e){
		  }
		  return null;
		}catch(Exception e){
            throw new WrappedThrowable(e);
		}
    }

    /**
     * Same scheme as the outer helpers, with 0x10 as the key for single-character inputs.
     */
    private static char[] toXorChars(String str)
    {
        char[] chars = str.toCharArray();
        if(chars.length < 2){
            chars[0] = (char)(chars[0] ^ 0x10);
        }
        return chars;
    }

    /**
     * Uses different positional keys from the outer decode and interns its result the same way.
     */
    private static String decode(char[] chars)
    {
        for(int j = 0; j < chars.length; j++)
        {
            char c = chars[j];
            switch(j % 5)
            {
            case 0:
                c = (char)(c ^ 6);
                break;

            case 1:
                c = (char)(c ^ 109);
                break;

            case 2:
                c = (char)(c ^ 105);
                break;

            case 3:
                c = (char)(c ^ 90);
                break;

            default:
                c = (char)(c ^ 16);
                break;
            }
            chars[j] = c;
        }

        return new String(chars).intern();
    }
 }

    /**
     * Used by the static initializer; single-character inputs have their first character XORed
     * with 0x3d.
     */
    private static char[] toXorChars(String str)
    {
        char[] chars = str.toCharArray();
        if(chars.length < 2){
            chars[0] = (char)(chars[0] ^ 0x3d);
        }
        return chars;
    }

    /**
     * Positional XOR over index modulo 5 with this class's own keys, then interned.
     */
    private static String decode(char[] chars)
    {
        for(int j = 0; j < chars.length; j++)
        {
            char c = chars[j];
            switch(j % 5)
            {
            case 0:
                c = (char)(c ^ 77);
                break;

            case 1:
                c = (char)(c ^ 46);
                break;

            case 2:
                c = (char)(c ^ 113);
                break;

            case 3:
                c = (char)(c ^ 111);
                break;

            default:
                c = (char)(c ^ 61);
                break;
            }
            chars[j] = c;
        }

        return new String(chars).intern();
    }
    /**
     * Message and key table, assigned only by the static initializer, so strings[n] holds the
     * value of the (n+1)-th values[i++] assignment.
     */
    private static String[] strings;
    /**
     * The four address-form constants and CACHE_OWNER are set first, then 48 entries in order;
     * values is published to strings only after every entry is filled.
     */
    static
    {
        String[] values;
        values = new String[48];
        DOMAIN_PREFIX = decode(toXorChars(""));
        SERVICE_PREFIX = decode(toXorChars(""));
        ADMIN_ADDRESS = decode(toXorChars(""));
        CACHE_OWNER = decode(toXorChars(""));
        USER_PREFIX = decode(toXorChars(""));
        int i = 0;
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        values[i++] = decode(toXorChars(""));
        strings = values;
    }

}
