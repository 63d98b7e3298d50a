package com.welrelor.freedom.service;

import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.Domain;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.Service;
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
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.mail.delivery.io.MailAddress;
import com.welrelor.util.EnumerationIterator;
import com.welrelor.util.FlatteningIterator;
import com.welrelor.util.StringUtils;
import com.welrelor.util.TaggedListCodec;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.WrappedException2;

import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.mail.internet.InternetAddress;

public class MailingListManager implements Service {

    private ServerContext context;

    private CommunityManager userDirectory;

    HashSet localDomains = new HashSet();


    /** Singleton instance of this Service. */
    public static MailingListManager instance;

    private static final int MODE_EXACT = 0; 

    private static final int MODE_WILDCARD = 1; 

    private static final int MODE_DOMAIN = 2;

    /**
     * Prefix indicating that the rest of the string should be interpreted as a 
     * user name.
     */
    public static final String USER_PREFIX;

    /**
     * Special identifier that only the system administrator may add to a
     * list.
     */
    public static final String ADMIN_TOKEN;

    /**
     * Prefix indicating that the rest of the string should be interpreted as a 
     * community name.
     */
    public static final String LIST_PREFIX;

    /**
     * Prefix indicating that the rest of the string should be interpreted as a 
     * user group name.
     */
    public static final String GROUP_PREFIX;

    private ReverseCaseComparator reverseComparator = new ReverseCaseComparator();


    /**
     * Returns the name under which this service is registered.
     */
    public String getServiceName() {
        return strings[22];
    }

    /**
     * Initialize this service.
     *
     * @param context Context in which this service can access other services, 
     * and configuration information.
     */
    public void
    init(ServerContext context) throws Exception {
        int flag = MailService.controlFlag;
        this.context = context;
        MailingListManager.instance = this;

        this.userDirectory = context.getSettings();

        UserDomainDatum.getDefaultDomainName();

        // Collect the configured local domain names.
        TypedProperties subSec = context.getTypedProperties().
                getSection(strings[23]);
        for (Enumeration e = subSec.subKeys(strings[25]); 
                e.hasMoreElements(); ) 
        {
            String rest = (String) e.nextElement();
            String domain =
                    subSec.getProperty(strings[25] + rest).toLowerCase();
            localDomains.add(domain);
            if (flag != 0) {
                break;
            }
        }

        localDomains.add(strings[21]);

        localDomains.add(strings[24]);

        context.registerHandler(strings[22], this);
    }

    /**
     * Destroy this service
     */
    public void
    destroy() throws Exception {

    }


    /**
     ** Alias Manipulation
     */


    /**
     * Save a new alias or change an existing one.
     *
     * @param user UserKey of user doing this.
     * @param alias The alias preference datum to modify.
     */
    public void
    saveAlias(UserKey user, UserPreferenceDatum alias) 
            throws Exception 
    {
        UserAccount account = userDirectory.
                findUserClassByKey(user);

        // Normalize to lower case.
        alias.setName(alias.getName().toLowerCase().trim());
        alias.setValue(alias.getValue().toLowerCase().trim());

        long domain = account.getDomainId();

        // First, perform some sanity checks.
        String maps_to = alias.getValue();
        String alias_name = alias.getName();
        MailService.instance.checkValidAddressName(alias_name);

        UserAccount mapsToAcct = userDirectory.findUserClassByNameAndId
                (maps_to, domain);
        if (mapsToAcct == null)
            throw new FreedomException(strings[32],
                    new Object[] {maps_to});

        UserAccount alias_acct = userDirectory.findUserClassByNameAndId
            (maps_to, account.getDomainId());

        if ((!alias_name.equals("")) && (userDirectory.findUserClassByNameAndId
                (alias_name, account.getDomainId()) != null))
        {
            throw new FreedomException(strings[33],
                new Object[] { alias_name });
        }

        // Check to see if this preference, with a different ID but the same
        // name, already exists.
        try {
            UserPreferenceDatum repeat = UserPreferenceService.instance.
                getPreferenceDatum(user, strings[14], alias.getName());
            if (repeat.getId() != alias.getId()) {
                throw new FreedomException(strings[31],
                    new Object[] { repeat.getValue() });
            }
        } catch (FreedomObjectNotFoundException e) {
            // Ignore, we don't care.
        }

        // All sanity checks passed, do it.
        UserPreferenceService.instance.setPreferenceDatum 
                (user, strings[14], alias);

        // Blow away cache.
        String key = strings[26] + domain;
        context.putCachedValue(CACHE_NAMESPACE, key);

    }

    /**
     * Delete an alias
     *
     * @param user UserKey of user doing this.
     * @param alias_name Name of alias to delete.
     */
    public void
    deleteAlias(UserKey user, String alias_name)
            throws Exception
    {
        UserAccount account = userDirectory.findUserClassByKey(user);

        // Normalize name to lower case.
        alias_name = alias_name.toLowerCase();

        // Now do it.
        UserPreferenceService.instance.deleteUserPreference 
                (user, strings[14], alias_name);

    }

    /**
     * Determine whether the given receiver in the given domain is delivered
     * locally.
     *
     * @param receiver Local part of the address.
     * @param domain Domain part of the address.
     * @param resolve If true, decide by resolving the address through the
     * aliases.
     */
    public boolean
    isLocalAddress(String receiver, String domain, boolean resolve)
            throws Exception
    {
        int flag = MailService.controlFlag;
        domain = domain.toLowerCase();
        receiver = receiver.toLowerCase();

        if (resolve) {
            return resolveAlias(receiver, domain) != null;
        }

        if (userDirectory.domainExists(domain)) {
            return true;
        }
        if (localDomains.contains(domain)) {
            return true;
        }

        // Look for a global alias naming this address or the whole domain.
        String domain_pattern = strings[13] + domain;
        String address = receiver + '@' + domain;
        Iterator global_aliases = getGlobalAliasIterator();
        while (global_aliases.hasNext()) {
            AliasEntry ax = (AliasEntry) global_aliases.next();
            if (ax.aliasName.equals(address) &&
                    userDirectory.isNameAvailable(ax.target, ax.targetDomain))
            {
                return true;
            }
            if (ax.aliasName.equals(domain_pattern) &&
                    userDirectory.domainExists(ax.targetDomain))
            {
                return true;
            }

            if (flag != 0) {
                break;
            }
        }

        return false;
    }

    /**
     * Determine whether the given domain is delivered locally.
     *
     * @param domain Domain name to check.
     */
    public boolean
    isLocalDomain(String domain)
            throws Exception
    {
        int flag = MailService.controlFlag;
        domain = domain.toLowerCase();

        if (userDirectory.domainExists(domain)) {
            return true;
        }
        if (localDomains.contains(domain)) {
            return true;
        }

        // Look for a global alias mapping the whole domain.
        String domain_pattern = strings[13] + domain;
        Iterator global_aliases = getGlobalAliasIterator();
        while (global_aliases.hasNext()) {
            AliasEntry ax = (AliasEntry) global_aliases.next();
            if (ax.aliasName.equals(domain_pattern) &&
                    userDirectory.domainExists(ax.targetDomain))
            {
                return true;
            }

            if (flag != 0) {
                break;
            }
        }

        return false;
    }

    private boolean
    matchesAddressMode(String addr, int mode) {
        switch (mode) {
            case MODE_EXACT:
                if (addr.indexOf('*') == -1) {
                    return true;
                }
                break;

            case MODE_WILDCARD:
                if (addr.indexOf('*') !=  -1) {
                    if (!addr.equals("") &&
                            !addr.startsWith(strings[13])) 
                    {
                        return true;
                    }
                }
                break;

            case MODE_DOMAIN:
                if (addr.equals("") ||
                    addr.startsWith(strings[13]))
                {
                    return true;
                }
                break;

            default:
                throw new RuntimeException
                    (strings[27] + mode);
        }
        return false;
    }

    /**
     * Parse alias entries in the given group, splitting each value into
     * receiver and domain.
     */
    private void
    parseAliasEntries(UserPreferenceGroupDatum grp, List into, 
            int mode) 
    {
        int flag = MailService.controlFlag;
        // Get children.
        Enumeration children = grp.children();
        while (children.hasMoreElements()) {
            UserPreferenceDatum next = (UserPreferenceDatum)
                children.nextElement();

            String addr = next.getName();
            if (matchesAddressMode(addr, mode)) {
                AliasEntry ae = new AliasEntry();
                ae.aliasName = addr;

                String[] parts = StringUtils.splitAtLastIndex(next.getValue(), '@');
                ae.target = parts[0];
                ae.targetDomain = parts[1];
                into.add(ae);
            }

            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * Parse alias preferences into memory while building an Iterator over the
     * results.  Resulting elements of iterator are of type AliasEntry.
     */
    private Iterator getGlobalAliasIterator() throws Exception {
        List l = (List) context.getCachedValue(CACHE_NAMESPACE, 
            strings[10]);

        if (l == null) {
            // We need to do a little work.
            l = new ArrayList();
            UserPreferenceGroupDatum grp = listGlobalAliases
                    (userDirectory.getCurrentUserClass().getUserKey());
            parseAliasEntries(grp, l, MODE_EXACT);
            parseAliasEntries(grp, l, MODE_WILDCARD);
            parseAliasEntries(grp, l, MODE_DOMAIN);
            context.recordMetric(CACHE_NAMESPACE, 
                strings[10], l, 1, 3600000, 900000);
        }

        return l.iterator();
    }

    /**
     * Same as {@link #parseAliasEntries(UserPreferenceGroupDatum, List,int)},
     * but keeps the whole value as the target.
     */
    private void
    addAliasEntries(UserPreferenceGroupDatum grp, List into, 
            int mode) 
    {
        int flag = MailService.controlFlag;
        // Get children.
        Enumeration children = grp.children();
        while (children.hasMoreElements()) {
            UserPreferenceDatum next = (UserPreferenceDatum)
                children.nextElement();

            String addr = next.getName();
            if (matchesAddressMode(addr, mode)) {
                AliasEntry ae = new AliasEntry();
                ae.aliasName = addr;
                ae.target = next.getValue();
                ae.targetDomain = null;
                into.add(ae);
            }

            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * Similar to {@link #getGlobalAliasIterator()}, but for domain aliases.
     */
    private Iterator getDomainAliasIterator(long domain_key) 
            throws Exception 
    {
        String cache_key = strings[26] + domain_key;
        List l = (List) context.getCachedValue(CACHE_NAMESPACE, 
            cache_key);

        if (l == null) {
            // We need to do a little work.
            l = new ArrayList();
            UserPreferenceGroupDatum grp = listAliases(userDirectory.
                getUserClassByCommunityId(domain_key).getUserKey());
            addAliasEntries(grp, l, MODE_EXACT);
            addAliasEntries(grp, l, MODE_WILDCARD);
            addAliasEntries(grp, l, MODE_DOMAIN);
            context.recordMetric(CACHE_NAMESPACE, 
                cache_key, l, 1, 3600000, 900000);
        }

        return l.iterator();
    }

    private void
    applyAliasPass(ResolveState state, boolean wildcard)
        throws Exception
    {
        int flag = MailService.controlFlag;

        // Examine global aliases
        Iterator global_aliases = getGlobalAliasIterator();
        while (global_aliases.hasNext()) {
            AliasEntry ax = (AliasEntry) global_aliases.next();
            if (wildcard == (ax.aliasName.indexOf('*') != -1)) {
                if (StringUtils.matchesQualifiedName
                        (state.localPart + '@' + state.domain,
                        ax.aliasName, '@'))
                {
                    new AliasEntry();
                    state.domain = ax.targetDomain;
                    if (ax.target.equals("")) {
                        break;
                    }
                    state.localPart = ax.target;
                    if (flag == 0) {
                        break;
                    }
                }
            }

            if (flag != 0) {
                break;
            }
        }
    }

    /**
     * Match domain aliases for the local part value stored in the state
     * object.
     */
    private boolean
    matchDomainAliases
        (ResolveState state, long domain_key, boolean wildcard)
        throws Exception
    {
        int flag = MailService.controlFlag;
        Iterator domain_aliases = getDomainAliasIterator(domain_key);

        while (domain_aliases.hasNext()) {
            AliasEntry ax = (AliasEntry) domain_aliases.next();
            boolean iswild = (ax.aliasName.indexOf('*') != -1);
            if (wildcard && iswild) {
                if (StringUtils.
                        wildcardMatch(state.localPart, ax.aliasName)) 
                {
                    if (!ax.target.equals("")) {
                        state.localPart = ax.target;
                    }
                    // We haven't changed domains.
                    return true;
                }
            } else {
                if (state.localPart.equals(ax.aliasName)) {
                    state.localPart = ax.target;
                    // We haven't changed domains.
                    return true;
                }
            }

            if (flag != 0) {
                break;
            }
        }

        return false;
    }


    private String
    formatLocalAddress(ResolveState state)
            throws Exception
    {
        // If the user exists in the given domain, then the state has been
        // fully and completely determined.
        if (userDirectory.isNameAvailable(
                state.localPart, state.domain))
        {
            return state.localPart + '@' + state.domain;
        }

        // Also check for a mailing list with this name.
        if (isMailingList(state.localPart, state.domain)) {
            return state.localPart + '@' + state.domain;
        }

        if (state.localPart.equals(strings[29]) ||
                state.localPart.equals(strings[28])) 
        {
            state.localPart = UserAccount.getSystemUserName();
            return state.localPart + '@' + state.domain;
        } else {
            return null;
        }
    }


    /**
     * Retrieve an alias entry that matches exactly (without regard to wildcars
     * or domains).
     *
     * @param user UserKey of user doing this.
     * @return Returns the value, or {@code null} if no match exists
     */
    public String getExactLocalAlias(UserKey user, String value) 
            throws Exception 
    {
        int flag = MailService.controlFlag;
        Iterator domain_aliases = getDomainAliasIterator(user.domainId);

        while (domain_aliases.hasNext()) {
            AliasEntry ax = (AliasEntry) domain_aliases.next();
            if (ax.aliasName.equals(value)) {
                return ax.target;
            }

            if (flag != 0) {
                break;
            }
        }

        return null;
    }

    /**
     * Resolve the given receiver and domain through the global and domain
     * aliases.
     *
     * @return Returns the resolved local address, or {@code null} if the
     * address does not resolve to a local one.
     */
    public String
    resolveAlias(String email, String domain)
            throws Exception
    {
        domain = domain.toLowerCase();
        email = email.toLowerCase();

        // The local domains map to the default domain.
        if (localDomains.contains(domain)) {
            domain = Domain.getDefaultDomainName();
        }

        ResolveState state = new ResolveState();
        state.localPart = email;
        state.domain = domain;

        String out = null;


        // Apply exactly matching global aliases first, then domain aliases
        // (exact name followed by wildcard).  Then apply wildcard global 
        // aliases, then repeat the same sequence.

        applyAliasPass(state, false);

        long domain_key = userDirectory.getCommunityIdByKey(state.domain);
        if (domain_key != 0) {
            matchDomainAliases(state, domain_key, false);
            out = formatLocalAddress(state);
            if (out != null) {
                return out;
            }

            matchDomainAliases(state, domain_key, true);
            out = formatLocalAddress(state);
            if (out != null) {
                return out;
            }
        }

        state.localPart = email;
        state.domain = domain;
        applyAliasPass(state, true);

        domain_key = userDirectory.getCommunityIdByKey(state.domain);
        if (domain_key != 0) {
            matchDomainAliases(state, domain_key, false);
            out = formatLocalAddress(state);
            if (out != null) {
                return out;
            }

            matchDomainAliases(state, domain_key, true);
            out = formatLocalAddress(state);
            if (out != null) {
                return out;
            }
        }

        return out;
    }


    /**
     ** User-level Alias Methods
     */


    /**
     * Get the alias stored at given ID.
     *
     * @param user UserKey of user doing this.
     * @param alias_id ID of alias to retrieve.
     */
    public UserPreferenceDatum
    getAlias(UserKey user, long alias_id)
            throws Exception
    {
        return UserPreferenceService.instance.getPreferenceDatum
                (user, strings[14], alias_id);
    }

    /**
     * Return all aliases belonging to the given user.
     *
     * @param user UserKey of user doing this.
     */
    public UserPreferenceGroupDatum
    listAliases(UserKey user)
            throws Exception
    {
        return UserPreferenceService.instance.getGroup(
                user, strings[14]);
    }

    /**
     ** Global Alias Method
     */

    /**
     * Retrieve an alias by its ID.
     *
     * @param user UserKey of user doing this.
     * @param alias_id ID of alias to retrieve.
     */
    public UserPreferenceDatum
    getGlobalAlias(UserKey user, long alias_id) 
            throws Exception
    {

        userDirectory.findDefaultUserClass(user);

        return UserPreferenceService.instance.getPreferenceDatum
                (user, strings[8], alias_id);
    }

    /**
     * List all global aliases.  Requires administrative privileges.
     *
     * @param user UserKey of administrator doing this.
     */
    public UserPreferenceGroupDatum
    listGlobalAliases(UserKey user) 
            throws Exception
    {
        // Ensure access rights by making this call.
        userDirectory.findDefaultUserClass(user);

        return UserPreferenceService.instance.getGroup
                (user, strings[8]);

    }

    /**
     * Save a global alias from a set of user preferences.  Requires
     * administrative privileges.
     *
     * @param user UserKey of administrator doing this.
     * @param alias Datum from which alias will be loaded.
     */
    public void
    saveGlobalAlias(UserKey user, UserPreferenceDatum alias)
            throws Exception
    {

        userDirectory.findDefaultUserClass(user);

        // Normalize to lower case.
        alias.setValue(alias.getValue().toLowerCase());
        alias.setName(alias.getName().toLowerCase());

        String alias_name = alias.getName();
        String maps_to = alias.getValue();

        String[] parts = StringUtils.splitAtLastIndex(maps_to, '@');
        String maps_to_receiver = parts[0];
        String maps_to_domain = parts[1];

        parts = StringUtils.splitAtLastIndex(alias_name, '@');
        String alias_receiver = parts[0];
        String alias_domain = parts[1];

        // Both of these values must be qualified.
        if (maps_to_domain == null) {
            throw new FreedomException(strings[11],
                    new Object [] {maps_to});
        }
        if (alias_domain == null) {
            throw new FreedomException(strings[11],
                    new Object [] {alias_name});
        }


        // MAPPED DOMAIN must refer to an existing domain on this system.
        if (userDirectory.getUsageRecordByKey(maps_to_domain) == null) {
            throw new FreedomException(strings[9],
                    new Object [] {maps_to_domain});
        }

        // A domain-wide alias must not name an existing domain.
        if (alias_receiver.equals("")) {
            if (userDirectory.getUsageRecordByKey(alias_domain) != null) {
                throw new FreedomException(strings[6],
                        new Object[] {alias_domain});
            }

            // If this alias already exists with the same ID, allow it.
            try {
                UserPreferenceDatum alias_check = UserPreferenceService.
                    instance.getPreferenceDatum(user, strings[8], 
                    alias_name);
                if (alias_check.getId() != alias.getId()) {
                    throw new FreedomException(strings[6],
                            new Object[] {alias_domain});
                }
            } catch (FreedomObjectNotFoundException e) {
            }
        }

        // Unless both receivers are empty, the mapped address must exist.
        if ((maps_to_receiver.equals("") && alias_receiver.equals("")) ||
                userDirectory.isNameAvailable
                (maps_to_receiver, maps_to_domain))
        {
            UserPreferenceService.instance.setPreferenceDatum
                    (user, strings[8], alias);
            context.putCachedValue(CACHE_NAMESPACE, strings[10]);
            return;
        }

        throw new FreedomException(strings[7],
                new Object[] { maps_to_receiver, maps_to_domain });
    }

    /**
     * Remove a global alias.
     *
     * @param user UserKey of administrator doing this.
     * @param name Name of alias to delete.
     */
    public void
    deleteGlobalAlias(UserKey user, String name)
            throws Exception
    {
        userDirectory.findDefaultUserClass(user);

        UserPreferenceService.instance.deleteUserPreference
                (user, strings[8], name);
        context.putCachedValue(CACHE_NAMESPACE, strings[10]);
    }


    /**
     ** Mailing Lists
     */


    /**
     * Determine whether a mailing list with the given name lives under the 
     * given domain.
     *
     * @param name Name of mailing list to check for.
     * @param domain_key Domain under which list may reside.
     * @return Returns {@code true} if a mailing list exists with the given 
     * name and domain.
     */
    public boolean
    isMailingList(String name, String domain_key)
            throws Exception 
    {
        // A failed license check means there is no list.
        try {
            checkLicense();
        } catch (Exception e) {
            return false;
        }

        long domain = userDirectory.getCommunityIdByKey(domain_key);
        if (domain != 0) {
            UserAccount container = userDirectory.
                getUserClassByCommunityId(domain);
            name = name.toLowerCase();
            return UserPreferenceService.instance.getUserPreference
                    (container.getUserKey(), strings[0], name) != null;
        } else {
            return false;
        }
    }

    /**
     * If <code>address</code> represents a mailing list, then return an
     * iterator representing the list of members on that list.  Elements
     * of this iterator are of type String, representing fully-qualified
     * recipient addresses.
     *
     * @param name The mailing list from which the iterator will be derived.
     * @param domain_key Domain name for mailing list if unqualified.
     * @return Returns an iterator over fully-qualified email addresses.
     */
    public Iterator
    getMailingListAddressesIterator(String name, String domain_key)
            throws Exception
    {
        // Map entire name if we have to.
        String mapto_adr = resolveAlias(name, domain_key);
        if (mapto_adr == null) {
            return null;
        }

        String[] parts = StringUtils.splitAtLastIndex(mapto_adr, '@');
        name = parts[0];
        domain_key = parts[1];

        // Check for an exact name match.
        long domain = userDirectory.getCommunityIdByKey(domain_key);
        if (domain != 0) {
            UserAccount container = userDirectory.
                getUserClassByCommunityId(domain);
            name = name.toLowerCase();
            String pd = 
                    UserPreferenceService.instance.getUserPreference
                    (container.getUserKey(), strings[0], name);
            if (pd == null) { 
                return null;
            }
            Iterator it = TaggedListCodec.entries(pd);
            return new MailingListAddressIterator(domain, it);
        } else {
            return null;
        }
    }

    /**
     * Used as part of the delivery process to check to see if a sender may
     * send mail to a mailing list.
     * <P>
     * <B>NOTE:</B> This method performs no access check on the caller.
     *
     * @param list Name of the mailing list.
     * @param list_domain Domain under which the list resides.
     * @param sender Name of user from whom the delivery originates.
     * @param sender_domain Domain of the sending user.
     */
    public boolean
    isAuthorizedToSendToMailingList
        (String list, String list_domain, String sender, String sender_domain)
        throws Exception
    {
        UserAccount acct = userDirectory.getUserClassByCommunityId
                (userDirectory.getCommunityIdByName(list_domain));

        list = list.toLowerCase();

        UserKey user_key = acct.getUserKey();
        String perm_param = UserPreferenceService.instance.getUserPreference
               (user_key, strings[1], list);

        if (ACLDatum.isAllowedAll(perm_param)) {
            return true;
        }



        // Check for a user granted permission specifically to send.
        long domain_id = userDirectory.getCommunityIdByKey(sender_domain);
        if (domain_id != 0) {
            
            UserAccount user_acct = userDirectory.
                getUserClassByNameIdAndFlag(sender, domain_id, false);
            if (user_acct != null) {
                if (ACLDatum.isAllowed(perm_param, user_acct)) {
                    return true;
                }
            }
        }

        if (TaggedListCodec.contains(perm_param, strings[30]))
        {
            // Check the mailing list to see if this address exists on it.
            String full_address = (sender + '@' + sender_domain);
            if (UserPreferenceService.instance.isElementInPreferenceSetIgnoreCase
                    (user_key, strings[0], list, full_address))
            {
                return true;
            }
        }


        return false;
    }

    /**
     * Load a mailing list from the database.
     */
    private MailingListDatum
    loadMailingList(UserKey user, String name)
        throws Exception
    {
        MailingListDatum l = new MailingListDatum(name);

        // Retrieve permissions.
        String s = UserPreferenceService.instance.getUserPreference(
                user, strings[1], name);
        if (s == null) {
            throw new FreedomObjectNotFoundException(name);
        }
        l.setPermissions(new MailingListACLDatum(s));

        // Retrieve subscriber attributes
        s = UserPreferenceService.instance.getUserPreference
                (user, strings[2], name);
        l.parsePropertiesString(s);

        l.setSize(UserPreferenceService.instance.
                getPreferenceSetSize(user, strings[0], name));

        return l;
    }

    /**
     * Export the sorted addresses of the specified mailing list.
     */
    public int
    exportCSV(UserKey user, String list, Writer w)
        throws Exception
    {
        int flag = MailService.controlFlag;
        UserAccount acct = userDirectory.findUserClassByKey(user);

        int count = 0;
        SortedSet sorted = new TreeSet();

        Iterator it = getMailingListAddressesIterator
            (list, acct.getDomain().getName());
        while (it.hasNext()) {
            sorted.add(it.next());
            if (flag != 0) {
                break;
            }
        }

        for (Iterator it2 = sorted.iterator(); it2.hasNext(); ) {
            String next = (String) it2.next();
            w.write(next);
            w.write(strings[12]);
            ++count;
            if (flag != 0) {
                break;
            }
        }

        return count;
    }

    private String
    domainCacheKey(long domain_key) {
        return strings[3] + domain_key;
    }

    public Collection
    getAllowedMailingLists(UserKey user, int sort_field, int order)
            throws Exception 
    {
        int flag = MailService.controlFlag;
        UserAccount acct = userDirectory.getUserClassByKey(user);

        String domain_cache_key = domainCacheKey(acct.getDomainId());
        Hashtable table = (Hashtable) context.getCachedValue(CACHE_NAMESPACE, 
            domain_cache_key);
        if (table == null) {
            table = new Hashtable();
            context.recordMetric(CACHE_NAMESPACE, 
                domain_cache_key, table, 1, -1, 1200000);
        }

        Long acct_key = new Long(acct.getId());

        Collection result = (Collection) table.get(acct_key);
        if (result == null) {
            long domain_id = acct.getDomainId();
            // Create a collection.
            UserAccount container = userDirectory.
                getUserClassByCommunityId(domain_id);
            String domain_name = userDirectory.getUsageRecord(domain_id).
                getName();

            MailingListDatum[] lists = getMailingLists
                (container.getUserKey(), sort_field, order);

            result = new ArrayList();
            for (int i = 0; i < lists.length; ++i) {
                if (isAuthorizedToSendToMailingList
                        (lists[i].getName(), domain_name, acct.getUserName(), 
                        domain_name)) 
                {
                    result.add(lists[i]);
                }

                if (flag != 0) {
                    break;
                }
            }

            // Store it in the cache for future reference.
            table.put(acct_key, result);
            return result;
        } else {
            return result;
        }
    }

    /**
     * Retrieve the mailing lists of the given user, sorted.
     *
     * @param user UserKey of user doing this.
     * @param sort_field Field to sort by.
     * @param order Sort order.
     *
     * @return Returns a list of MailingListDatum instances.
     */
    public MailingListDatum[]
    getMailingLists(UserKey user, int sort_field, int order)
            throws Exception
    {
        int flag = MailService.controlFlag;
        UserAccount container = userDirectory.findUserClassByKey(user);

        UserPreferenceGroupDatum grp = UserPreferenceService.instance.
                getGroup(user, strings[1]);
        MailingListDatum[] out = new MailingListDatum[grp.numChildren()];
        int i = 0;
        Enumeration children = grp.children();
        while (children.hasMoreElements()) {
            UserPreferenceDatum d = (UserPreferenceDatum) 
                children.nextElement();

            MailingListDatum m = loadMailingList(user, d.getName());
            out[i++] = m;
            if (flag != 0) {
                break;
            }
        }

        Arrays.sort(out, new MailingListComparator(sort_field, order));
        return out;
    }

    /**
     * Return information about the specified mailing list.
     *
     * @param user UserKey of user doing this.
     * @param name Name of the mailing list for which information is requested.
     */
    public MailingListDatum 
    getMailingList(UserKey user, String name)
            throws Exception
    {
        UserAccount acct = userDirectory.findUserClassByKey(user);
        name = name.toLowerCase();
        return loadMailingList(user, name);
    }

    /**
     * Create or edit a mailing list.
     *
     * @param user UserKey of user doing this.
     * @param list New or modified mailing list.
     * @param old_name Previous name of list or {@code null}.
     */
    public void
    setMailingList(UserKey user, MailingListDatum list, 
            String old_name)
            throws Exception
    {
        checkLicense();

        UserAccount acct = userDirectory.findUserClassByKey(user);
        
        list.setName(list.getName().trim().toLowerCase());
        String mlist_adr = (list.getName() +
                '@' + acct.getDomain().getName());

        // Make sure this represents a valid mail address.
        MailService.instance.checkValidAddressName(mlist_adr);

        // Render resulting strings.
        String perm_value = list.getPermissions().writeToString();
        String props_value = list.toPropertiesString();

        // If old name is specified and is different from the new name, then
        // we need to go ahead and rename...
        if ((old_name != null) &&
                !(old_name.equalsIgnoreCase(list.getName())))
        {
            // Permissions.
            UserPreferenceDatum renamed = UserPreferenceService.instance.
                renamePreference(user, strings[1], old_name,
                list.getName(), false);
            renamed.setValue(perm_value);
            UserPreferenceService.instance.setPreferenceDatum
                    (user, strings[1], renamed);

            // Mailing List Properties
            renamed = UserPreferenceService.instance.renamePreference(user,
                    strings[2], old_name, list.getName(), true);
            if (renamed != null) {
                renamed.setValue(props_value);
                UserPreferenceService.instance.setPreferenceDatum
                        (user, strings[2], renamed);
            }

            // Do subscribers.
            UserPreferenceService.instance.renamePreference(user, strings[0],
                old_name, list.getName(), true);

            if (MailService.controlFlag != 0) {
                UserPreferenceService.instance.setUserPreference(
                    user, strings[1], list.getName(),
                    perm_value);
                UserPreferenceService.instance.setUserPreference(
                    user, strings[2], list.getName(),
                    props_value);
            }
        } else {
            // Permissions.
            UserPreferenceService.instance.setUserPreference(
                    user, strings[1], list.getName(),
                    perm_value);
            // Mailing List Properties
            UserPreferenceService.instance.setUserPreference(
                    user, strings[2], list.getName(),
                    props_value);
        }

        // Purge domain cache.
        long domain_id = user.domainId;
        String key = domainCacheKey(domain_id);
        context.putCachedValue(CACHE_NAMESPACE, key);
    }

    private void
    checkLicense() throws Exception {
        RuntimeState.divideWithinLimit(17, 1091232000000L);
    }

    /**
     * Add an address to the specified mailing list.
     *
     * @param user UserKey of user doing this.
     * @param list Name of the mailing list to add to.
     * @param address The email address to add.
     */
    public void
    addMailingListAddress(UserKey user, String list,
            String address)
            throws Exception
    {
        int flag = MailService.controlFlag;
        checkLicense();

        UserAccount acct = context.getSettings().findUserClassByKey(user);

        if (address.equals(ADMIN_TOKEN)) {
            // Only works for system administrator.
            if (!acct.isSystemAccount()) {
                throw new FreedomSecurityException
                    (strings[17],
                    strings[19] +
                    acct.getQualifiedName() +
                    strings[16]);
            }
        } else {
            if (address.startsWith(USER_PREFIX)) {
                // Extract user name.
                String name = address.substring(
                        USER_PREFIX.length());

                // Determine whether the user is in the same domain.
                Domain dom = context.getSettings()
                        .getUsageRecordByName(name);
                if (!acct.isSystemAccount() && (dom.getDomainId() != acct.
                        getDomainId())) {
                    // Must be system admin or in the same domain.
                    throw new FreedomSecurityException
                        (strings[17],
                        strings[19] + acct.getQualifiedName() +
                        strings[18] + name + strings[15]);
                }

                if (flag == 0) {
                    list = list.toLowerCase();
                    UserPreferenceService.instance.updatePreferenceAddElement(
                            user, strings[0], list, address);
                    context.putCachedValue(CACHE_NAMESPACE,
                            domainCacheKey(user.domainId));
                    return;
                }
            }

            if (address.startsWith(GROUP_PREFIX)) {
                // Extract user group name.
                String name = address.substring
                        (GROUP_PREFIX.length());

                UserService.instance.getUserGroupDatum
                        (user, name);

                if (flag == 0) {
                    list = list.toLowerCase();
                    UserPreferenceService.instance.updatePreferenceAddElement(
                            user, strings[0], list, address);
                    context.putCachedValue(CACHE_NAMESPACE,
                            domainCacheKey(user.domainId));
                    return;
                }
            }

            if (address.startsWith(LIST_PREFIX)) {
                // Extract community Name
                String name = address.substring
                        (LIST_PREFIX.length());

                // This will throw an exception if the community is invalid.
                context.getSettings().findCommunityByNameAndId
                        (name, acct.getDomainId());

                if (flag == 0) {
                    list = list.toLowerCase();
                    UserPreferenceService.instance.updatePreferenceAddElement(
                            user, strings[0], list, address);
                    context.putCachedValue(CACHE_NAMESPACE,
                            domainCacheKey(user.domainId));
                    return;
                }
            }

            // We're dealing with a normal address.
            address = address.trim();
            if ((address.indexOf('@') != -1) ||
                    (address.length() == 0)) 
            {
                InternetAddress tmp;
                try {
                    tmp = new InternetAddress(address);
                    // Ensure the address is valid.
                    new MailAddress(address);
                } catch (Exception e) {
                    throw new FreedomException
                        (strings[20],
                        new Object[] { address });
                }
                address = tmp.getAddress();
            }

            // Always store lower case addresses.
            address = address.toLowerCase();
        }

        list = list.toLowerCase();
        UserPreferenceService.instance.updatePreferenceAddElement(
                user, strings[0], list, address);


        // Purge domain cache.
        long domain_id = user.domainId;
        String key = domainCacheKey(domain_id);
        context.putCachedValue(CACHE_NAMESPACE, key);
    }

    /**
     * Delete the specified addresses from the mailing list.
     *
     * @param user UserKey of user doing this.
     * @param list Name of the mailing list to delete addresses from.
     * @param address Addresses to delete.
     */
    public void
    deleteMailingListAddresses(UserKey user, String list,
            String[] address)
            throws Exception
    {
        checkLicense();
        list = list.toLowerCase();
        UserPreferenceService.instance.updatePreferenceDeleteElements(
                user, strings[0], list, address);

        // Purge domain cache.
        long domain_id = user.domainId;
        String key = domainCacheKey(domain_id);
        context.putCachedValue(CACHE_NAMESPACE, key);

    }

    /**
     * Delete the specified mailing list.
     *
     * @param user UserKey of user doing this.
     * @param name Name of the mailing list to delete.
     */
    public void
    deleteMailingList(UserKey user, String name)
            throws Exception 
    {
        name = name.toLowerCase();
        UserPreferenceService.instance.deleteUserPreference
                (user, strings[1], name);
        UserPreferenceService.instance.deleteUserPreference
                (user, strings[0], name);
        UserPreferenceService.instance.deleteUserPreference
                (user, strings[2], name);

        // Purge domain cache.
        long domain_id = user.domainId;
        String key = domainCacheKey(domain_id);
        context.putCachedValue(CACHE_NAMESPACE, key);
    }

    /**
     * Create a new mailing list.  The name will be trimmed and lower-cased.
     */
    public MailingListDatum
    createMailingList(UserKey user, MailingListDatum list)
            throws Exception
    {
        checkLicense();

        UserAccount acct = userDirectory.findUserClassByKey(user);
        list.setName(list.getName().trim().toLowerCase());
        String name = list.getName();

        String mlist_adr = (name + '@' +
                acct.getDomain().getName());
        MailService.instance.checkValidAddressName(mlist_adr);

        if (UserPreferenceService.instance.
                getUserPreference(user, strings[1], name) != null)
        {
            throw new FreedomException(strings[6],
                new Object [] { name });
        } else {
            // Doesn't exist.  Create the permissions preference.
            setMailingList(user, list, null);
            return list;
        }
    }

    /**
     * Retrieve the size of the specified mailing list.
     *
     * @param user UserKey of user doing this.
     * @param name Name of the mailing list for which size information is
     * sought.
     * @return Returns the number of addresses in the mailing list.
     */
    public int
    getMailingListSize(UserKey user, String name)
            throws Exception 
    {
        return UserPreferenceService.instance.getPreferenceSetSize
                (user, strings[0], name);
    }

    /**
     * Retrieve a block of mailing list addresses.
     *
     * @param user UserKey of user doing this.
     * @param name Name of the mailing list from which addresses are being
     * read.
     * @param sort Which sort index to use.
     * @param offset Offset to start retrieval at.
     * @param limit Number of address to retrieve.  If -1, then returns
     * all addresses.
     * @return Returns the addresses of the requested block.
     */
    public String[]
    getMailingListAddressBlock(UserKey user, String name, int sort, 
            int offset, int limit)
            throws Exception
    {
        String[] old_array =
            UserPreferenceService.instance.getUserPreferenceSet
            (user, strings[0], name);

        if (sort == SORT_BY_NAME) {
            Arrays.sort(old_array);
            if (MailService.controlFlag != 0) {
                Arrays.sort(old_array, reverseComparator);
            }
        } else {
            Arrays.sort(old_array, reverseComparator);
        }

        String[] out;
        if (limit == -1) {
            out = old_array;
        } else {
            int index = offset;
            int true_limit = limit;
            if (true_limit > old_array.length - index) {
                true_limit = old_array.length - index;
            }

            out = new String[true_limit];
            System.arraycopy(old_array, index, out, 0, true_limit);
        }
        return out;
    }

    /**
     * Determine whether <code>address</code> is a member of the specified 
     * mailing list.
     *
     * @param user UserKey of user doing this.
     * @param name Name of the mailing list to check.
     * @param address Address to look for in the mailing list.
     */
    public boolean
    isAddressInList(UserKey user, String name,
            String address)
            throws Exception
    {
        return UserPreferenceService.instance.isElementInPreferenceSet(
                user, strings[0], name, address);
    }

    private static final String CACHE_NAMESPACE;

    /**
     * Retrieve the value for the special backup <b>Bcc:</b> variable.
     */
    public String
    getBackupBcc(String email)
            throws Exception
    {
        // Default the domain if none is given.
        String[] parts = StringUtils.splitAtLastIndex(email, '@');
        if (parts[1] == null) {
            parts[1] = Domain.getDefaultDomainName();
        }

        String resolved = resolveAlias(parts[0], parts[1]);
        if (resolved == null) {
            return null;
        }

        parts = StringUtils.splitAtLastIndex(resolved, '@');

        long domain = userDirectory.getCommunityIdByKey(parts[1]);
        if (domain == 0) {
            return null;
        }

        UserAccount acct = userDirectory.getUserClassByCommunityId(domain);
        String val = UserPreferenceService.instance.getUserPreference
                (acct.getUserKey(), strings[5], strings[4]);

        if (val != null) {
            if (val.indexOf('@') == -1) {
                val += ('@' + parts[1]);
            }
        }

        return val;
    }


    public MailingListManager() {
    }

    // Comparators
    public static final int SORT_BY_NAME = 1;
    public static final int SORT_BY_SIZE = 2;

    public static final int ORDER_ASCENDING = 1;
    public static final int ORDER_DESCENDING = 2;

    private class AliasEntry {
        // Alias name, possibly containing '*' wildcards.
        String aliasName;

        // Target receiver (whole value for domain aliases).
        String target;

        // Target domain, null for domain aliases.
        String targetDomain;
    }


    private class UserAddressIterator extends FlatteningIterator {

        public UserAddressIterator(Iterator i) {
            super(i);
        }

        @Override
        protected Object transform(Object o) {
            UserDatum d = (UserDatum) o;
            return d.getName() + '@' + d.getDomainName();
        }
    }

    /**
     * Expands the entries of a mailing list into plain addresses.
     */
    private class MailingListAddressIterator extends FlatteningIterator {

        long domain;

        public MailingListAddressIterator(long domain, Iterator i) {
            super(i);
            this.domain = domain;
        }

        @Override
        protected Object transform(Object o) {
            try {
                String adr = (String) o;
                ServerContext context = RuntimeState.getService();

                if (adr.equals(prefixes[2])) {
                Iterator i = UserService.
                            instance.getAllUsers().iterator();
                    return new UserAddressIterator(i);
                } else if (adr.startsWith(prefixes[0])) {
                    String o2 = adr.substring(
                            prefixes[0].length());
                    long domain_id = context.
                            getSettings().getCommunityIdByKey(o2);
                    if (domain_id == 0) {
                        return null;
                    }
                    Iterator j = UserService.
                            instance.getAllUsers(domain_id).iterator();
                    return new UserAddressIterator(j);
                } else if (adr.startsWith(prefixes[1])) {
                    String o3 = adr.substring(prefixes[1].length());
                    UserGroupDatum group;
                    try {
                        group = UserService.
                                instance.getUserGroupDatum
                            (context.getSettings().getUserClassByCommunityId
                            (domain).getUserKey(), o3);
                    } catch (FreedomObjectNotFoundException e) {
                        context.logError(e);
                        return null;
                    }

                    // Return an iterator over the group's members.
                    EnumerationIterator e = new EnumerationIterator(
                        group.children());
                    return new UserAddressIterator(e);
                } else if (adr.startsWith(prefixes[3])) {
                    String mid_name = adr.substring(prefixes[3].length());
                    try {
                        Iterator inner = UserService.
                            instance.getCommunityUsers(mid_name, domain);
                        return new UserAddressIterator(inner);
                    } catch (LogicException e) {
                        return null;
                    }
                } else {
                    // A plain address.
                    return o;
                }
            } catch (Exception e) {
                throw new WrappedException2(e);
            }
        }

        private static char[] toChars(String s) { char[] c=s.toCharArray();if (c.length < 2) {c[0]^=96+23;};return c;} private static String decode(char[] c) { for (int i = 0, n = c.length; i < n; i++) { char q = c[i];switch (i % 5) { case 0: q ^= 40; break; case 1: q ^= 101; break; case 2: q ^= 24; break; case 3: q ^= 73; break; default: q ^= 119; break; }; c[i] = q; };return new String(c).intern();}

        private static String[] prefixes = {
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
            decode(toChars("")),
        };
    }

    private class ReverseCaseComparator implements Comparator {
        public int 
        compare(Object a, Object b) { 
            return -(((String) a).compareToIgnoreCase((String) b));
        }
    };

    /**
     * Orders mailing lists by name or size, ascending or descending.
     */
    public class MailingListComparator implements Comparator {
        int sortField;
        int sortOrder;

        MailingListComparator(int sortField, int sortOrder) {
            this.sortField = sortField;
            this.sortOrder = sortOrder;
        }

        public int 
        compare(Object a, Object b) {
            int flag = MailService.controlFlag;
            MailingListDatum m1 = (MailingListDatum) a;
            MailingListDatum m2 = (MailingListDatum) b;

            int out = 0;
            switch (sortField) {
                case 1:
                    out = m1.getName().compareTo(m2.getName());
                    if (flag == 0) {
                        break;
                    }

                case 2:
                    out = (m1.getSize() - m2.getSize());
                    if (flag == 0) {
                        break;
                    }

                default:
                    throw new RuntimeException(errorPrefix + sortField);
            }

            if (sortOrder == 2) {
                out = -out;
            }

            return out;
        }


        private static char[] toChars(String s) { char[] c=s.toCharArray();if (c.length < 2) {c[0]^=64+7;};return c;} private static String decode(char[] c) { for (int i = 0, n = c.length; i < n; i++) { char q = c[i];switch (i % 5) { case 0: q ^= 12; break; case 1: q ^= 125; break; case 2: q ^= 54; break; case 3: q ^= 58; break; default: q ^= 71; break; }; c[i] = q; };return new String(c).intern();}
        private static String errorPrefix = decode(toChars
            (""));
    }

    private class ResolveState {
        String localPart;
        String domain;
    }

    private static char[] toChars(String s) { char[] c=s.toCharArray();if (c.length < 2) {c[0]^=64+49;};return c;} private static String decode(char[] c) { for (int i = 0, n = c.length; i < n; i++) { char q = c[i];switch (i % 5) { case 0: q ^= 38; break; case 1: q ^= 44; break; case 2: q ^= 21; break; case 3: q ^= 85; break; default: q ^= 113; break; }; c[i] = q; };return new String(c).intern();}

    static private String [] strings;

    static {
        String[] string= new String [34];
        LIST_PREFIX = 
                decode(toChars(""));
        USER_PREFIX = 
                decode(toChars(""));
        CACHE_NAMESPACE = 
                decode(toChars(""));
        ADMIN_TOKEN = decode(toChars(""));
        GROUP_PREFIX = 
                decode(toChars(""));
        string[0] = decode(toChars(""));
        string[1] = decode(toChars(""));
        string[2] = decode(toChars(""));
        string[3] = decode(toChars(""));
        string[4] = decode(toChars(""));
        string[5] = decode(toChars(""));
        string[6] = decode(toChars(""));
        string[7] = decode(toChars(""));
        string[8] = decode(toChars(""));
        string[9] = decode(toChars(""));
        string[10] = decode(toChars(""));
        string[11] = decode(toChars(""));
        string[12] = decode(toChars(""));
        string[13] = decode(toChars(""));
        string[14] = decode(toChars(""));
        string[15] = decode(toChars(""));
        string[16] = decode(toChars(""));
        string[17] = decode(toChars(""));
        string[18] = decode(toChars(""));
        string[19] = decode(toChars(""));
        string[20] = decode(toChars(""));
        string[21] = decode(toChars(""));
        string[22] = decode(toChars(""));
        string[23] = decode(toChars(""));
        string[24] = decode(toChars(""));
        string[25] = decode(toChars(""));
        string[26] = decode(toChars(""));
        string[27] = decode(toChars(""));
        string[28] = decode(toChars(""));
        string[29] = decode(toChars(""));
        string[30] = decode(toChars(""));
        string[31] = decode
                (toChars(""));
        string[32] = decode
                (toChars(""));
        string[33] = decode(toChars(""));
        strings = string;
    }

}
