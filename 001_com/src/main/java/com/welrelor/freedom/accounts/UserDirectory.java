/*
 * Keeps an in-memory directory of domains, their logins and stored passwords, plus per-community
 * user classes, and answers lookups, counts, logins and account changes against it and the
 * embedded database. The domain map is built lazily by loadDomains, dropped by invalidateCache,
 * and the refresh is requested through scheduleRefresh after store changes and, on multi-server
 * setups, by a daemon thread started in the constructor. Logins pass through findUserByInfo and
 * authenticateAccount, which handle the "%superuser%target" su syntax, an optional external
 * authentication provider with its own expiring cache, and optional automatic local account
 * creation. Most public methods at the end are thin adapters that delegate to a few core lookups.
 */
package com.welrelor.freedom.accounts;

import com.valnorel.a.AuthenticationAccount;
import com.valnorel.a.AuthenticationProvider;
import com.welrelor.freedom.api.ConfigValidator;
import com.welrelor.freedom.bootstrap.ServerServlet;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.common.ComboUserLoginResult;
import com.welrelor.freedom.common.UserClassDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.service.ImapImportService;
import com.welrelor.freedom.model.Contact;
import com.welrelor.freedom.model.ConfigNode;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.model.FormattedError;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.LocalizedMessage;
import com.welrelor.freedom.model.NotAuthorizedException;
import com.welrelor.freedom.model.Session2;
import com.welrelor.freedom.model.ShortcutItem;
import com.welrelor.freedom.model.SyncPair;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserPermissions;
import com.welrelor.freedom.store.SqlUpdate;
import com.welrelor.freedom.store.SqlUpdateBase;
import com.welrelor.persistency.CloseableIterator;
import com.welrelor.persistency.query.Query;
import com.welrelor.persistency.query.ResultSetQuery;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.ExpiringCache;
import com.welrelor.util.FileUtils;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.TypedProperties;

import java.io.File;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * The system's Domain Manager. It caches domains and user access information for
 * improving performance. It manages users, communities and domains.
 *
 */
public class UserDirectory implements DomainDao, CommunityManager, ConfigValidator {

    /**
     * Filled lazily by loadUserClasses with Long keys; an entry stays until evictCommunity removes
     * it, and a community whose settings could not be read is cached as an empty map rather than
     * retried.
     */
    private Hashtable userClassCache;// hashtable of communityPrimaryKey => (hashtable of classId => userclass)
    /**
     * Maps the domain name as getName4 returns it to a DomainCacheStore holding the domain id and
     * a users table of login to stored password (an Integer hash or a String). Every lookup here
     * lowercases the name first. Null means loadDomains must rebuild the map on its next call.
     */
    private Hashtable domains; // hashtable de dominios.
    /**
     * Count statements built in the constructor: this one counts USERDOMAIN rows and backs
     * countCommunities, while userCountQuery counts every USERS row and backs countUserDomains.
     */
    private SqlUpdateBase userDomainCountQuery;
    private SqlUpdateBase userCountQuery;
    /**
     * Counts the USERS rows of one domain; domainCommunityCountQuery counts the COMMUNITY rows of
     * one domain.
     */
    private SqlUpdateBase domainUserCountQuery;
    private SqlUpdateBase domainCommunityCountQuery;
    /**
     * Maps a lowercased domain parameter or server name to the domain id that
     * parseUserDomainRequest resolved for it, so the suffix search over all domains runs only on a
     * miss.
     */
    private ExpiringCache domainIdCache;
    private NameDomainStore domainByNameQuery;
    private IdUserDomainStore domainByIdQuery;
    private CommunityIdTable communityByIdQuery;
    private CommunityLookupTable communityByNameQuery;
    private DomainIdQuery userByIdQuery;
    private LicensedUserQuery userByNameQuery;
    private UserDomainTable allDomainsQuery;
    private DomainUserTable domainUsersQuery;
    private Hashtable pendingUsers = new Hashtable();
    /**
     * The next four statements filter USERS on the boolean resource column; callers bind false for
     * ordinary accounts and true for resource accounts.
     */
    private SqlUpdateBase resourceCountQuery = new SqlUpdate("SELECT COUNT(*) FROM USERS WHERE resource=?");
    private SqlUpdateBase domainResourceCountQuery = new SqlUpdate("SELECT COUNT(*) FROM USERS WHERE IDdomain=? AND resource=?");
    private SqlUpdateBase userIdBoundsQuery = new SqlUpdate("SELECT MIN(ID), MAX(ID) FROM USERS WHERE resource=?");
    private SqlUpdateBase userIdsQuery = new SqlUpdate("SELECT ID FROM USERS WHERE resource=? ORDER BY ID");
    /**
     * Store roots registered through importCommunityFile; purgeMember and renameDomainStore act on
     * every one of them in registration order.
     */
    private List storeDirectories = new ArrayList();
    
    /**
     * Performs the persistent adds and removals of domains, communities and users; the save and
     * create methods here call it before touching the caches.
     */
    Registrar store;
    /**
     * Milliseconds an externally retrieved account stays in externalAccountCache; the
     * configuration gives seconds, so the default of 600 becomes 600000.
     */
    private long externalCacheValidityMillis;
    private ExpiringCache externalAccountCache;
    /**
     * Set together with externalAccountCache by configureExternalAuth; both are null when external
     * authentication is disabled, which sends authenticateAccount down the local-only branch.
     */
    private AuthenticationProvider externalAuthProvider;
    /**
     * Read from Security.AllowSuLoginFromCommunityManager (default false) and consulted only by
     * the su branch of findUserByInfo, where the administrator name skips it.
     */
    private boolean allowSuLogin;

    /**
     * Walks every domain returned by openSession and every user of each domain through
     * getUserRecords, collecting user ids as Long values in that order.
     */
    public Collection findAll() throws Exception {
        ArrayList result = new ArrayList();
        CloseableIterator domainIterator = openSession();
        while (domainIterator.hasNext()) {
            UserDomain domain = (UserDomain) domainIterator.next();
            Iterator i = getUserRecords(domain.getId());
            while (i.hasNext()) {
                UserAccount user = (UserAccount) i.next();
                result.add(new Long(user.getId()));
            }
        }
        return result;
    }

    public Collection findByCommunity(long id) throws Exception {
        // Returns the values view of the cached map, so it reflects the cache until evictCommunity
        // drops that entry.
        return loadUserClasses(id).values();
    }

    /**
     * Linear scan with a case-sensitive equals on getName2; returns null when no class matches,
     * including when name is null.
     */
    public UserPermissions findByCommunityAndName(long communityId, String name) throws Exception {
        Iterator i = findByCommunity(communityId).iterator();
        while (i.hasNext()) {
            UserPermissions d = (UserPermissions) i.next();
            if (d.getName2().equals(name)) {
                return d;
            }
        }
        return null;
    }

    public UserPermissions findByCommunityAndId(long communityId, long classId) throws Exception {
        // The class id is wrapped in a Long to match how loadUserClasses keys each class by its
        // getContent value.
        return (UserPermissions) loadUserClasses(communityId).get(new Long(classId));
    }

    public void evictCommunity(long communityId) {
        // Only the cached map is dropped; the next loadUserClasses call for this id reads the
        // settings again.
        userClassCache.remove(new Long(communityId));
    }

    private HashMap loadUserClasses(long communityId) throws Exception {
        // Check-then-put on a Hashtable without a lock around both steps, so two callers may both
        // build the map; the later put wins and both maps hold the same data.
        HashMap hm = (HashMap) userClassCache.get(new Long(communityId));
        if (hm == null) {
            hm = new HashMap();
            UserAccount community = null;
            try {
                // findUserById returns the administrator account of the domain with this id; a
                // FormattedError from that lookup is swallowed so an empty map gets cached
                // instead.
                community = findUserById(communityId);
            } catch (FormattedError e) {
            }
            if (community != null) {
                // Asks the UserPref service, through the registry context, for the "userclasses"
                // group of that account; the result is cast to ShortcutItem and its children are
                // read as ConfigNode entries.
                Object managementService = ServiceRegistry.getContext().invoke("UserPref", "getGroup", community.getUserEntry(), "userclasses");
                Enumeration e = java.util.Collections.enumeration(java.util.Arrays.asList(((ShortcutItem) managementService).getChildren()));
                while (e.hasMoreElements()) {
                    ConfigNode cc = (ConfigNode) e.nextElement();
                    UserPermissions uc = new UserPermissions(cc.getName2(), cc.getValue());
                    // Each class is keyed by its getContent value; two nodes with the same content
                    // leave only the later one in the map.
                    hm.put(new Long(uc.getContent()), uc);
                }
            }
            userClassCache.put(new Long(communityId), hm);
        }
        return hm;
    }

    public long getIdByName(String domainName) throws Exception {
        if (domainName == null) {
            // A null name falls back to Session2.getCurrentUser(); the name is then lowercased, so
            // "Example.COM" is looked up as "example.com". getCommunityIdByKey relies on this
            // fallback for null.
            domainName = Session2.getCurrentUser();
        }
        domainName = domainName.toLowerCase();
        DomainCacheStore domainEntry = (DomainCacheStore) loadDomains().get(domainName);
        if (domainEntry == null) {
            // Unknown names throw LocalizedMessage with the name as a format argument for {0}.
            throw new LocalizedMessage("Domain '{0}' not found", new Object[]{domainName}, "Domain '" + domainName + "' not found");
        }
        return domainEntry.domainId;
    }

    public boolean existsCommunity(String name) throws Exception {
        // Null yields false without touching the cache; otherwise the lowercased name is tested
        // against the cached domain map.
        if (name != null) {
            name = name.toLowerCase();
        }
        return (name != null) && loadDomains().containsKey(name);
    }

    /**
     *
     * Returns whether the given login exists in the cached directory of the
     * given domain.
     */
    public boolean isValidLogin(String login, String domainName) throws Exception {
        // A null domain name reaches Hashtable.get, which throws NullPointerException;
        // isNameAvailable tests for null before calling here. The login is lowercased before it is
        // looked up.
        if (domainName != null) {
            domainName = domainName.toLowerCase();
        }
        DomainCacheStore domainEntry =(DomainCacheStore)loadDomains().get(domainName);
        if (domainEntry != null) {
            return domainEntry.users.containsKey(login.toLowerCase());
        } else {
            return false;
        }
    }
    
    /**
     *
     * Checks a login and password against the cached directory of the given
     * domain and throws if the domain, the user or the password does not match.
     */
    public void updateDomain(String login, String password, String domainName, String sourceIp) throws Exception {
        // Checks run in order domain, user, password, each failure throwing a LocalizedMessage
        // whose second text adds the source address.
        if (domainName == null) {
            domainName = Session2.getCurrentUser();
        }
        domainName = domainName.toLowerCase();
        DomainCacheStore domainEntry = (DomainCacheStore) loadDomains().get(domainName);
        if (domainEntry == null) {
            throw new LocalizedMessage("Domain '" + domainName + "' not found",
                    "Domain '" + domainName + "' not found. Source IP:" +sourceIp);
        }
        Object item = domainEntry.users.get(login.toLowerCase());
        if (item == null) {
            throw new LocalizedMessage("User '" + login + "' not found in domain " + domainName,
                    "User '" + login + "' not found in domain " + domainName +". Source IP:" +sourceIp);
        } else {
            // The stored value picks the comparison: an Integer is compared with
            // UserAccount.hashPassword of the given password, a String is compared as plain text,
            // and any other type leaves match true.
            boolean match = true;
            if (item instanceof Integer) {
                Integer stored = (Integer) item;
                int pw2 = UserAccount.hashPassword(password);
                match = pw2 == stored.intValue();
            } else if (item instanceof String) {
                String st = (String) item;
                match = st.equals(password);
            }
            if (!match) {
                throw new LocalizedMessage("Invalid password for user '" + login + "' in domain " + domainName,
                        "Invalid password for user '" + login + "' in domain " + domainName+". Source IP:" +sourceIp);
            }
        }
    }

    /**
     *
     * Same check as above, with an unknown source address.
     */
    public void createDomain(String name, String type, String status) throws Exception {
        // Passes its three arguments on as login, password and domain name, with "not available"
        // as the source address.
        updateDomain(name, type, status, "not available");
    }


    /**
     * Each count statement runs once; COUNT(*) always returns exactly one row, so next() then
     * column 1 gives the total.
     */
    public int countUsers(long domainId) throws Exception {
        ResultSetQuery query = domainUserCountQuery.prepare();
        query.setLong(1, domainId);
        ResultSet resultSet = query.executeQuery();
        resultSet.next();
        return resultSet.getInt(1);
    }

    public int countUserDomains() throws Exception {
        ResultSetQuery q = userCountQuery.prepare();
        ResultSet resultSet = q.executeQuery();
        resultSet.next();
        return resultSet.getInt(1);
    }

    public int countCommunities() throws Exception {
        ResultSetQuery q = userDomainCountQuery.prepare();
        ResultSet resultSet = q.executeQuery();
        resultSet.next();
        return resultSet.getInt(1);
    }

    public int countUsersInCommunity(long communityId) throws Exception {
        ResultSetQuery q = domainCommunityCountQuery.prepare();
        q.setLong(1, communityId);
        ResultSet resultSet = q.executeQuery();
        resultSet.next();
        return resultSet.getInt(1);
    }

    /**
     *
     * Sets the user's password and updates the cached directory entry.
     */
    public void addUserToCommunity(UserAccount account, String password) throws Exception {
        // Sets the password on the account, then mirrors it into the cached directory under
        // getLogin so updateDomain accepts the new password before any rebuild. The String form is
        // stored when the account has one, otherwise the numeric hash as an Integer.
        account.setPassword(password);
        UserDomain domain = findUserDomainByKey(account.getDomainId());
        DomainCacheStore domainEntry = (DomainCacheStore) loadDomains().get(domain.getName4());
        Hashtable domain1 = domainEntry.users;
        String stringPassword = account.getPassword();
        if (stringPassword==null){
            domain1.put(account.getLogin(), new Integer(account.getNumericPassword()));
        } else {
            domain1.put(account.getLogin(), stringPassword);
        }
    }

    /**
     * Hands the domain to store.deleteDomain and then schedules a directory refresh.
     */
    public void saveUserDomain(UserDomain domain) throws Exception {
        store.deleteDomain(domain);
        scheduleRefresh();
    }

    /**
     * Saves the supplied user, optionally scheduling a cache refresh.
     */
    private void saveUser(UserAccount account, boolean save)
            throws Exception {
        store.deleteUser(account);
        if (save) {
            scheduleRefresh();
        }
    }

    public void saveUser(UserAccount account) throws Exception {
        saveUser(account, true);
    }

    public void saveCommunity(Community community) throws Exception {
        store.deleteCommunity(community);
        scheduleRefresh();
    }

    /**
     *
     * schedules domain directory cache for refresh.
     */
    void scheduleRefresh() throws Exception {
        // Queues a CacheInvalidator for this directory through EmbeddedDatabase.runInBatch instead
        // of dropping the cache directly.
        EmbeddedDatabase.runInBatch(0, new CacheInvalidator(this), false);
    }

    /**
     * The refresh is scheduled after the store add so the rebuilt directory includes the new
     * domain; createCommunity below schedules none.
     */
    public UserDomain createUserDomain(String name, String description, String type, long diskQuota, long diskQuotaSoft) throws Exception {
        UserDomain domain = store.addDomain(name, description, type, diskQuota, diskQuotaSoft);
        scheduleRefresh();
        return domain;
    }

    public Community createCommunity(UserDomain domain, String name, String description, long diskQuota,
            long diskQuotaSoft, long communityLevel) throws Exception {
        return store.addCommunity(domain, name, description, diskQuota, diskQuotaSoft, communityLevel);
    }

    /**
     * Only clears the reference; the next loadDomains call rebuilds the whole map from the
     * database.
     */
    void invalidateCache() {
        domains = null;
    }

    /**
     * Double-checked build: the field is read once into a local, the lock is taken only when it is
     * null, and the field is checked again inside so one thread rebuilds while others wait. The
     * new map is filled in temp and assigned only when complete, so readers see either the old map
     * or a full new one.
     */
    private Hashtable loadDomains() throws Exception {
        Hashtable result = domains;
        if (result == null) {
            synchronized (this) {
                result = domains;
                if (result == null) {
                    LeveledLogger.getInstance().log(2, "Regenerating cached user directory");
                    Hashtable temp = new Hashtable();
                    CloseableIterator domainIterator = openSession();
                    while (domainIterator.hasNext()) {
                        UserDomain domain = (UserDomain) domainIterator.next();
                        DomainCacheStore e =new DomainCacheStore(this, null);
                        temp.put(domain.getName4(), e);
                        long domainId = domain.getId();
                        e.domainId=domainId;
                        Iterator i = getUserRecords(domainId);
                        while (i.hasNext()) {
                            // Each account's password goes in under its login: a String password
                            // as-is, otherwise getNumericPassword boxed as an Integer, which
                            // updateDomain compares through hashPassword.
                            UserAccount account = (UserAccount) i.next();
                            String password=account.getPassword();
                            if (password==null){
                                e.users.put(account.getLogin(), new Integer(account.getNumericPassword()));
                            } else {
                                e.users.put(account.getLogin(), password);
                            }
                        }
                    }
                    domains = temp;
                    result = temp;
                }
            }
        }
        return result;
    }

    /**
     * Add user.
     */
    public UserAccount createUser(Community community, String name, String password, long diskQuota, long diskQuotaSoft, long mailbox) throws Exception {
        // The store add runs first; its domain is then found by id and the new login is mirrored
        // into the cached directory so it can log in before the next rebuild.
        UserAccount user = store.addUser(community, name, password, diskQuota, diskQuotaSoft, mailbox);
        UserDomain domain = findUserDomainByKey(user.getDomainId());
        DomainCacheStore domainEntry = (DomainCacheStore) loadDomains().get(domain.getName4());
        Hashtable directory = domainEntry == null ? null : domainEntry.users;
        // A domain missing from the cached map stops the call with a plain Exception after the
        // store add has already run.
        if (directory == null) {
            throw new Exception("Domain '" + domain.getName4() +
                    "' not found in light directory");
        }
        String stringPassword=user.getPassword();
        if (stringPassword==null){
            directory.put(user.getLogin(), new Integer(user.getNumericPassword()));
        } else {
            directory.put(user.getLogin(), stringPassword);
        }
        return user;
    }

    /**
     * Turns a null result from findUserDomainByName into a FormattedError naming the domain.
     */
    public UserDomain findUserDomainByCode(String name) throws Exception {
        UserDomain a = findUserDomainByName(name);
        if (a == null) {
            throw new FormattedError("Domain not found - :" + name);
        }
        return a;
    }

    /**
     * Turns a null result from findUserDomainById into a FormattedError naming the id.
     */
    public UserDomain findUserDomainByKey(long domainId) throws Exception {
        UserDomain a = findUserDomainById(domainId);
        if (a == null) {
            throw new FormattedError("Domain not found - ID:" + domainId);
        }
        return a;
    }

    /**
     * Takes the "domain" request parameter, or the server name when it is absent or empty,
     * lowercased. On a cache miss it picks the longest cached domain name that is a suffix of it:
     * for "mail.example.com" with keys "example.com" and "com", "example.com" (11 characters)
     * wins. Falls back to UserDomain.getCurrent() when nothing matches.
     */
    public UserDomain parseUserDomainRequest(HttpServletRequest req) throws Exception {
        UserDomain result = null;
        String cc = req.getParameter("domain");
        if ((cc == null) || (cc.length() == 0)) {
            cc = req.getServerName();
        }
        cc = cc.toLowerCase();
        Long id = (Long) domainIdCache.get(cc);
        if (id == null) {
            UserDomain a = null;
            int i = 0;
            Iterator iter = loadDomains().keySet().iterator();
            // result stays null inside the loop, so every key is visited and the longest suffix
            // seen so far is kept in a and i.
            while (iter.hasNext() && (result == null)) {
                String k = (String) iter.next();
                k = k.toLowerCase();
                if (cc.endsWith(k) && (k.length() > i)) {
                    a = findUserDomainByName(k);
                    i = k.length();
                }
            }
            if (a != null) {
                result = a;
                id = new Long(result.getId());
                // Only successful matches are cached; a miss is searched again on each request.
                domainIdCache.put(cc, id, 1L);
            }
        } else {
            result = findUserDomainByKey(id.longValue());
        }
        if (result == null) {
            result = UserDomain.getCurrent();
        }
        return result;
    }

    public Community findCommunity(long communityPK) throws Exception {
        // The object already held by the session is used first; otherwise a transaction is begun
        // and the id query runs, and a missing row throws FormattedError.
        Community a = (Community) EmbeddedDatabase.getPersistent(communityPK);
        if (a == null) {
            //not in session, fetch in a new transaction
            EmbeddedDatabase.beginTransaction(1);
            Query query = communityByIdQuery.buildQuery();
            query.setLong(1, communityPK);
            a = (Community) query.first();
            if (a == null) {
                throw new FormattedError("Community not found - ID:" + communityPK);
            }
        }
        return a;
    }

    public Iterator iterateUsers(String fromName, String toName, long domainId) throws Exception {
        // The range query takes optional lower and upper name bounds; parameters are numbered in
        // order, so both bounds give from=1, to=2, domain=3, and only toName gives to=1, domain=2.
        CommunityRangeTable q = new CommunityRangeTable((fromName != null), (toName != null));
        Query query = q.buildQuery();
        int firstParam = 1;
        //if there's no parameter, the query must only be qualified by domain
        if (fromName != null) {
            query.setString(firstParam++, fromName);
        }
        if (toName != null) {
            query.setString(firstParam++, toName);
        }
        query.setLong(firstParam++, domainId);
        return query.iterator();
    }

    /**
     * Returns the community of the specified domain/name
     */
    public Community findCommunityByNameAndDomain(String name, long domainPK) throws Exception {
        // Returns null when the community does not exist, unlike findCommunityByName, which
        // throws.
        return findCommunity(name, domainPK);
    }

    /**
     * Returns the community of the specified domain/name
     */
    public Community findCommunityByName(String name, long domainPK) throws Exception {
        Community a = findCommunity(name, domainPK);
        if (a == null) {
            String msg = "Community '" + name + "' unknown ";
            // The domain name is added to the message only when the domain differs from the
            // current one and can be found.
            if (domainPK != UserDomain.getCurrentId()) {
                UserDomain userDomain = findUserDomainById(domainPK);
                if (userDomain != null) {
                    msg += " in domain '" + userDomain.getName4() + "'";
                }
            }
            throw new FormattedError(msg);
        }
        return a;
    }

    private Community findCommunity(String name, long domainPK) throws Exception {
        EmbeddedDatabase.beginTransaction(1);
        Query query = communityByNameQuery.buildQuery();
        query.setString(1, name);
        query.setLong(2, domainPK);
        return (Community) query.first();
    }

    public UserAccount newUser() throws Exception {
        // Returns the administrator account of the current domain.
        return findUserById(UserDomain.getCurrentId());
    }

    /**
     * The parameter is a domain id; the result is that domain's administrator account found by
     * UserAccount.getAdminName, and a missing one throws through requireAccount.
     */
    public UserAccount findUserById(long domainPK) throws Exception {
        return findUserByLogin(UserAccount.getAdminName(), domainPK);
    }

    /**
     * Returns null when the id matches no user in the session or the database.
     */
    private UserAccount loadUser(long idPK) throws Exception {
        EmbeddedDatabase.beginTransaction(1);
        UserAccount a = (UserAccount) EmbeddedDatabase.getPersistent(idPK);
        if (a == null) {
            //not in session, fetch in a new transaction
            Query query = userByIdQuery.buildQuery();
            query.setLong(1, idPK);
            a = (UserAccount) query.first();
        }
        return a;
    }

    public UserAccount findUserByKey(long idPK) throws Exception {
        UserAccount a = loadUser(idPK);
        if (a == null) {
            throw new FormattedError("User ID not found: " + idPK);
        }
        return a;
    }

    public UserAccount findUserByCommunityId(long idPK) throws Exception {
        return loadUser(idPK);
    }

    public UserAccount parseUserRequest(String userName, HttpServletRequest req) throws Exception {
        // Returns the target account of the pair that parseDomainRequest resolves.
        return parseDomainRequest(userName, req).getFirst();
    }

    /**
     * Processes a user web requests and fetches both the user and the superuser
     * who was impersonated
     */
    public SyncPair parseDomainRequest(String cc, HttpServletRequest req) throws Exception {
        long domainPK;
        int arroba = cc.indexOf('@');
        if (arroba == -1) {
            domainPK = parseUserDomainRequest(req).getId();
        } else {
            domainPK = getIdByName(cc.substring(arroba + 1));
            cc = cc.substring(0, arroba);
        }
        return requireAccount(cc, domainPK);
    }

    /**
     * Builds login information from a user name, taking the domain from the
     * name or, if it has none, from the request
     */
    public UserEntry parseRequestInfo(String cc, String address, HttpServletRequest req) throws Exception {
        // The login is lowercased only when it carried a domain part. address fills the field that
        // findUserByInfo checks as the password, and the domain id fills the field it reads as
        // info.timestamp.
        long domainPK;
        int arroba = cc.indexOf('@');
        if (arroba == -1) {
            domainPK = parseUserDomainRequest(req).getId();
        } else {
            domainPK = getIdByName(cc.substring(arroba + 1));
            cc = cc.substring(0, arroba).toLowerCase();
        }
        return new UserEntry(cc, address, domainPK);
    }

    public UserAccount findUserByNameAndCommunity(String name, long domainId) throws Exception {
        // Returns null instead of throwing when the account is unknown, but still goes through the
        // external provider and automatic creation when those are configured.
        return authenticateAccount(name, domainId).getFirst();
    }

    public UserDomain findUserDomainByName(String name) throws Exception {
        EmbeddedDatabase.beginTransaction(1);
        Query query = domainByNameQuery.buildQuery();
        // The name is lowercased before binding, matching how the cached directory is searched.
        query.setString(1, name.toLowerCase());
        return (UserDomain) query.first();
    }

    public UserDomain findUserDomainById(long idPK) throws Exception {
        EmbeddedDatabase.beginTransaction(1);
        UserDomain a = (UserDomain) EmbeddedDatabase.getPersistent(idPK);
        if (a == null) {
            //not in session, fetch in a new transaction
            Query query = domainByIdQuery.buildQuery();
            query.setLong(1, idPK);
            a = (UserDomain) query.first();
        }
        return a;
    }

    /**
     * Begins a transaction and returns an iterator over all domains; findAll and loadDomains walk
     * it.
     */
    public CloseableIterator openSession() throws Exception {
        EmbeddedDatabase.beginTransaction(1);
        Query query = allDomainsQuery.buildQuery();
        return query.iterator();
    }

    /**
     * Without '@' the domain id comes from Session2.getCurrentUserId(); with it, from the domain
     * name after the '@'.
     */
    public UserAccount findUserByName(String name) throws Exception {
        long domainId;
        String login;
        int arroba = name.indexOf('@');
        if (arroba == -1) {
            domainId = Session2.getCurrentUserId();
            login = name;
        } else {
            domainId = getIdByName(name.substring(arroba + 1));
            login = name.substring(0, arroba);
        }
        return findUserByLogin(login, domainId);
    }

    public UserAccount findUserByLogin(String cc, long domainId) throws Exception {
        return requireAccount(cc, domainId).getFirst();
    }

    /**
     * Throws FormattedError when authenticateAccount finds no account, naming the domain when its
     * id resolves to one.
     */
    public SyncPair requireAccount(String cc, long domainId) throws Exception {
        SyncPair result = authenticateAccount(cc, domainId);
        if (result.getFirst() == null) {
            //not found
            UserDomain domain = findUserDomainById(domainId);
            if (domain != null) {
                throw new FormattedError("User '{0}' unknown in domain '{1}'", new Object[]{cc, domain.getName4()});
            } else {
                throw new FormattedError("User '{0}' unknown", new Object[]{cc});
            }
        }
        return result;
    }

    public UserAccount mergeUser(String name, UserAccount user) throws Exception {
        // a name without a domain part is looked up in the given user's domain
        if (name.indexOf('@') == -1) {
            return findUserByLogin(name, user.getDomainId());
        } else {
            return findUserByName(name);
        }
    }

    public UserAccount resolveUser(String cc, UserEntry info) throws Exception {
        // info.timestamp carries the domain id here, as in findUserByInfo.
        UserAccount a = findUserByLogin(cc, info.timestamp);
        return a;
    }
    /**
     * Marks su syntax in a login: "%boss%alice" means boss acting as alice.
     */
    private static char suSeparator = '%';

    /**
     * Calls handleCode(1) on the registry context first. An empty login makes charAt(0) throw,
     * which findUserByInfo avoids by rejecting empty names first.
     */
    private SyncPair authenticateAccount(String cc, long domainId) throws Exception {
        ServiceRegistry.getContext().handleCode(1);
        if (cc.charAt(0) == suSeparator) {
            int nextSeparator = cc.indexOf(suSeparator, 1);
            if (nextSeparator == -1) {
                throw new LocalizedException("Invalid syntax for su access");
            }
            String superuser = cc.substring(1, nextSeparator);
            String targetUser = cc.substring(nextSeparator + 1);
            // Both accounts must exist, since findUserByLogin throws otherwise. The administrator
            // name skips the manager test; anyone else must be the very object returned as manager
            // of the target's community, compared by reference.
            boolean superman = superuser.equals(UserAccount.getAdminName());
            UserAccount su = findUserByLogin(superuser, domainId);
            UserAccount tu = findUserByLogin(targetUser, domainId);
            if (!superman && ((tu.getCommunity().getManager() != su))) {
                UserDomain domain = findUserDomainByKey(domainId);
                String m = "Not allowed";
                throw new LocalizedMessage(m,
                        "Attempted su-like access on user " + targetUser +
                        " with origin user " + superuser + " in domain " + domain.getName4() + ". " +
                        superuser + " is not manager of " + targetUser + "'s community");
            }
            // The pair holds the target first and the superuser second.
            return new SyncPair(tu, su);
        } else {
            if (externalAuthProvider != null) {
                //discover if this user is known to external providers
                String domainName = findUserDomainByKey(domainId).getName4();
                // Cache keys combine login and domain id, for example "john@42" for login john in
                // domain 42.
                String cacheEntryId = cc + '@' + domainId;
                AuthenticationAccount retrievedAccount = (AuthenticationAccount) externalAccountCache.get(cacheEntryId);
                if (retrievedAccount == null) {
                    retrievedAccount = externalAuthProvider.getAccount(cc, domainName);
                    if (retrievedAccount == null) {
                        // A login unknown to the provider yields a pair with no account, which
                        // requireAccount turns into an "unknown" error.
                        return new SyncPair(null);
                    }
                    externalAccountCache.put(cacheEntryId, retrievedAccount, 1, externalCacheValidityMillis);
                }
                //user found in external server
                //check whether it exists in the local db
                Query query = userByNameQuery.buildQuery();
                query.setString(1, cc.toLowerCase());
                query.setLong(2, domainId);
                UserAccount a = (UserAccount) query.first();
                if (a == null) {
                    //user found in external server, but not in local db
                    ConfigProperties config = ServiceRegistry.getContext().getProperties().subset(
                            "Security.ExternalAuthentication.AutomaticAccountCreation");
                    if (config.getBooleanDefault("Enable", false)) {
                        //create the user in default db
                        Community community = findCommunityByName(config.getRawString("Community", true), domainId);
                        long diskQuotaSoft = config.getLong("DiskQuota", -1);
                        long diskQuota = diskQuotaSoft;
                        // -1 means no quota and is kept for both; otherwise the hard quota is 20%
                        // above the soft one, so 1000 becomes 1200 after the cast to long.
                        if (diskQuota != -1) {
                            //the hard quota is 20% above the configured one
                            diskQuota = (long) (diskQuota * 1.2);
                        }
                        // The class is looked up by name in the user classes read for the domain
                        // id, and its getContent value is passed to createUser as the last
                        // argument.
                        TreeNode userClass = findByCommunityAndName(domainId, config.getRawString("UserClass", true));
                        a = createUser(community, cc, retrievedAccount.getPassword(), diskQuota, diskQuotaSoft, userClass.getContent());
                        // The new account's contact receives the first, middle and last names from
                        // the provider and is saved through the ContactsService.
                        Contact c = a.getContact(ServiceRegistry.getContext());
                        c.setAttribute("first", retrievedAccount.getFirstName());
                        c.setAttribute("middle", retrievedAccount.getMiddleName());
                        c.setAttribute("last", retrievedAccount.getLastName());
                        ServiceRegistry.getContext().invoke("ContactsService", "savePersonalContact", a.getUserEntry(), c);
                        return new SyncPair(a);
                    } else {
                        //user found in external server, but automatic creation disabled
                        LeveledLogger.getInstance().log(3, "Account " + cc + '@' + domainName +
                                " authenticated externally, but automatic creation is disabled. " +
                                "See cfg property Security.ExternalAuthentication.AutomaticAccountCreation.Enable");
                        return new SyncPair(null);
                    }
                } else {
                    //user found in both dbs
                    //update the password
                    a.setPassword(retrievedAccount.getPassword());
                    return new SyncPair(a);
                }
            } else {
                //no external system
                Query query = userByNameQuery.buildQuery();
                query.setString(1, cc.toLowerCase());
                query.setLong(2, domainId);
                UserAccount a = (UserAccount) query.first();
                return new SyncPair(a);
            }
        }
    }

    /**
     * Find an user by a user/password pair
     */
    public UserAccount findUserByInfo(UserEntry info, String sourceIp) throws Exception {
        if (info.username.length() == 0) {
            throw new FormattedError("Invalid username (empty)");
        }
        UserAccount user,
                check;
        if (info.username.charAt(0) == suSeparator) {
            int nextSeparator = info.username.indexOf(suSeparator, 1);
            if (nextSeparator == -1) {
                throw new LocalizedException("Invalid syntax for su access");
            }
            String superuser = info.username.substring(1, nextSeparator);
            String targetUser = info.username.substring(nextSeparator + 1);
            // The target is resolved first, so an unknown target fails before any permission or
            // password check.
            check = findUserByLogin(targetUser, info.timestamp);
            boolean superman = superuser.equals(UserAccount.getAdminName());
            UserDomain domain = findUserDomainByKey(info.timestamp);
            // Unless the superuser is the administrator name, su logins need allowSuLogin to be
            // enabled.
            if (!superman && !allowSuLogin) {
                //access as superuser has not been allowed
                String m = "Attempted su-like access on user " + targetUser +
                        " with origin user " + superuser + " in domain " + domain.getName4() +
                        ". Not allowed by configuration." + 
                        " Source IP: " + sourceIp;
                throw new NotAuthorizedException(m);
            }
            user = findUserByLogin(superuser, info.timestamp);
            if (!user.checkPassword(info.address)) {
                //failed authentication by normal means
                boolean fail = true;
                // When an administrator's own password fails, it is checked again against the
                // administrator account of the current domain, and that account replaces user for
                // the manager test below.
                if (user.isAdmin()) {
                    //the user is admin. Check against system credentials
                    user = findUserById(UserDomain.getCurrentId());
                    if (user.checkPassword(info.address)) {
                        //yes, admin authenticated with system credentials
                        fail = false;
                    }
                }
                if (fail) {
                    String m = "Invalid password for user '" + info.username + "' in domain " +
                            domain.getName4();
                    throw new LocalizedMessage(m, m);
                }
            }
            // The returned account is the target, not the superuser whose password was checked.
            if (!superman && (check.getCommunity().getManager() != user)) {
                String m = "Attempted su-like access on user " + targetUser +
                        " with origin user " + superuser + " in domain " + domain.getName4() + ". " +
                        superuser + " is not manager of " + targetUser + "'s community. Source IP: " + sourceIp;
                throw new NotAuthorizedException(m);
            }
            return check;
        } else {
            check=null;
            // A nonzero sequence loads that account by id and skips the name lookup; otherwise the
            // login is resolved and its id written back into info.sequence so a later call can
            // take the shortcut.
            if (info.sequence != 0){
                check = loadUser(info.sequence);
            }
            if (check==null){
                check = findUserByLogin(info.username, info.timestamp);
                info.sequence = check.getId();
            }
            // The failure message gives the display name as {0} and keeps the source address in
            // the second text only.
            if (!check.checkPassword(info.address)) {
                throw new LocalizedMessage(
                        "Invalid password for user {0}",
                        new Object[]{check.getDisplayName()},
                        "Failed login attempt. Invalid password for user " + check.getDisplayName() + 
                        " - Source IP: " + sourceIp);
            }
            return check;
        }
    }

    public UserAccount findUserByInfo(UserEntry val) throws Exception {
        // Uses "not available" as the source address in failure messages.
        return findUserByInfo(val, "not available");
    }

    public UserAccount getAccount(UserEntry info) throws Exception {
        return findUserByInfo(info);
    }

    public UserAccount getUserAccount(UserEntry info) throws Exception {
        return findUserByInfo(info);
    }

    public UserAccount getUser(long idPK) throws Exception {
        return findUserByKey(idPK);
    }

    public UserDomain getDomain(long domainPK) throws Exception {
        return findUserDomainById(domainPK);
    }

    public Community getCommunity(long communityPK) throws Exception {
        return findCommunity(communityPK);
    }

    public UserAccount findById(long domainPK) throws Exception {
        return findUserById(domainPK);
    }

    public UserAccount getAccountByName(String name, UserAccount sameDomainAs) throws Exception {
        return findUserByLogin(name, sameDomainAs.getDomainId());
    }

    public UserAccount findAccount(String name, UserAccount sameDomainAs) throws Exception {
        return getAccountByName(name, sameDomainAs);
    }

    public UserAccount getDefaultManager(long domainPK) throws Exception {
        return findUserById(domainPK);
    }

    /**
     * Authenticates through findUserByInfo, then refuses any account that is not a super user.
     */
    public UserAccount loadUser(UserEntry info) throws Exception {
        UserAccount a = findUserByInfo(info);
        if (!a.isSuperUser()) {
            String m = "User '" + info.username + "' tried to access a functionality reserved to the super administrator";
            throw new NotAuthorizedException(m);
        }
        return a;
    }

    /**
     * Authenticates through findUserByInfo, then refuses any account that is not an administrator.
     */
    public UserAccount storeUser(UserEntry info) throws Exception {
        UserAccount a = findUserByInfo(info);
        if (!a.isAdmin()) {
            String m = "User '" + info.username + "' tried to access a functionality reserved to administrators";
            throw new NotAuthorizedException(m);
        }
        return a;
    }

    /**
     *
     * Returns an iterator over the users of the given domain.
     */
    public CloseableIterator getUserRecords(long domainId) throws Exception {
        // Begins a transaction and returns an iterator over the users of one domain; findAll,
        // loadDomains and getCommunityById use it.
        EmbeddedDatabase.beginTransaction(1);
        Query query = domainUsersQuery.buildQuery();
        query.setLong(1, domainId);
        return query.iterator();
    }

    private void configureExternalAuth(ConfigProperties ao) throws Exception {
        ConfigProperties config = ao.subset("Security.ExternalAuthentication");
        if (config.getBooleanDefault("Enable", false)) {
            // The class is loaded with ServerServlet.getClassLoader2 and built with its
            // no-argument constructor before its type is tested, so a wrong class is instantiated
            // once and then refused.
            String className = config.getString("AuthenticationProvider");
            Class objcl = ServerServlet.getClassLoader2().loadClass(className);
            Object ko = objcl.newInstance();
            if (!(ko instanceof AuthenticationProvider)) {
                throw new Exception(className + " does not implement interface com.valnorel.a.AuthenticationProvider");
            }
            externalAuthProvider = (AuthenticationProvider) ko;
            // The account cache is created anew on each configuration, so reconfiguring drops
            // every cached external account.
            externalAccountCache = new ExpiringCache(2000, 60 * 1000);
            externalCacheValidityMillis = config.getLong("CacheValidityTime", 600) * 1000;
        } else {
            // Disabling clears the provider and its cache together.
            externalAuthProvider = null;
            externalAccountCache = null;
        }
    }

    /**
     *
     * Creates the directory and reads its settings from the given configuration.
     */
    public UserDirectory(ConfigProperties config) throws Exception {
        // Builds the query objects, caches and count statements first, so that lookups made during
        // configureExternalAuth find them ready.
        domainUsersQuery = new DomainUserTable();
        allDomainsQuery = new UserDomainTable();
        communityByNameQuery = new CommunityLookupTable();
        userByNameQuery = new LicensedUserQuery();
        userByIdQuery = new DomainIdQuery();
        communityByIdQuery = new CommunityIdTable();
        domainByIdQuery = new IdUserDomainStore();
        domainByNameQuery = new NameDomainStore();
        domainIdCache = new ExpiringCache(10 * 1000, "UMReq2Domain");
        domainCommunityCountQuery = new SqlUpdate("SELECT COUNT(*) FROM COMMUNITY WHERE IDdomain=?");
        domainUserCountQuery = new SqlUpdate("SELECT COUNT(*) FROM USERS WHERE IDdomain=?");
        userCountQuery = new SqlUpdate("SELECT COUNT(*) FROM USERS");
        userDomainCountQuery = new SqlUpdate("SELECT COUNT(*) FROM USERDOMAIN");
        userClassCache = new Hashtable();
        allowSuLogin = config.getBooleanDefault("Security.AllowSuLoginFromCommunityManager", false);
        // Only multi-server setups get the refresher; the interval is read in seconds, so the
        // default 300 becomes 300000 ms, and the thread is a daemon so it does not keep the JVM
        // running.
        if (ServerServlet.multiServer) {
            long interval = config.getLong("Enterprise.DomainCacheRefreshInterval", 300) * 1000;
            Thread refresher = new Thread(new CacheRefresher(this, interval), "DomainCacheRefresh");
            refresher.setDaemon(true);
            refresher.start();
        }
        // Runs last; a provider class that fails to load or to implement the interface makes the
        // constructor throw.
        configureExternalAuth(config);
    }

    /**
     * Refuses an external authentication provider that configureExternalAuth would refuse.
     */
    public void validate(TypedProperties props) throws Exception {
        // Applies the same test as configureExternalAuth but only checks assignability of the
        // loaded class, without creating an instance.
        ConfigProperties config = toConfig(props).subset("Security.ExternalAuthentication");
        if (config.getBooleanDefault("Enable", false)) {
            String className = config.getString("AuthenticationProvider");
            if (!AuthenticationProvider.class.isAssignableFrom(ServerServlet.getClassLoader2().loadClass(className))) {
                throw new Exception(className + " does not implement interface com.valnorel.a.AuthenticationProvider");
            }
        }
    }

    /**
     * Copies every entry of the typed properties into a new ConfigProperties through putAll.
     */
    private static ConfigProperties toConfig(TypedProperties props) {
        ConfigProperties config = new ConfigProperties();
        config.putAll(props);
        return config;
    }

    public UserDirectory(TypedProperties props) throws Exception {
        this(toConfig(props));
    }

    /**
     * Reads again the settings that the constructor read.
     */
    public void propertiesUpdated() throws Exception {
        // Reads the registry context's current properties; the refresher thread and its interval
        // stay as the constructor set them.
        ConfigProperties config = ServiceRegistry.getContext().getProperties();
        allowSuLogin = config.getBooleanDefault("Security.AllowSuLoginFromCommunityManager", false);
        configureExternalAuth(config);
    }

    private UserEntry toEntry(UserKey key) {
        // Maps the key's username, password and domain id into the entry fields findUserByInfo
        // reads, and its userID into sequence so a known id takes the direct-load shortcut.
        UserEntry info = new UserEntry(key.username, key.password, key.domainId);
        info.sequence = key.userID;
        return info;
    }

    private UserClassDatum toDatum(UserPermissions permissions) {
        // Null permissions stay null; otherwise the name and permission string are copied into a
        // UserClassDatum.
        return permissions == null ? null : new UserClassDatum(permissions.getName2(), permissions.toPermissionString());
    }

    /**
     * Returns the same iterator as getUserRecords for the given domain id.
     */
    public com.welrelor.data.CloseableIterator getCommunityById(long domainId) throws Exception {
        return getUserRecords(domainId);
    }

    public UserAccount getUserClassByKey(UserKey key) throws Exception {
        return getUserClassByKeyAndName(key, null);
    }

    /**
     * A null source address is reported as "not available". The resolved user id is copied back
     * into key.userID so the caller's key carries it for later calls.
     */
    public UserAccount getUserClassByKeyAndName(UserKey key, String sourceIp) throws Exception {
        UserEntry info = toEntry(key);
        UserAccount account = findUserByInfo(info, sourceIp == null ? "not available" : sourceIp);
        key.userID = info.sequence;
        return account;
    }

    public UserAccount findUserClassByKey(UserKey key) throws Exception {
        // Requires an administrator, through storeUser.
        return storeUser(toEntry(key));
    }

    /**
     * A super user asking for another domain gets that domain's administrator account; any other
     * administrator of a different domain is refused.
     */
    public UserAccount getUserClassByKeyAndId(UserKey key, long domainId) throws Exception {
        UserAccount user = findUserClassByKey(key);
        if (user.getDomainId() != domainId) {
            if (!user.isSuperUser()) {
                throw new NotAuthorizedException("User '" + key.username + "' tried to administer another domain");
            }
            user = findUserById(domainId);
        }
        return user;
    }

    public UserAccount findDefaultUserClass(UserKey key) throws Exception {
        // Requires a super user, through loadUser(UserEntry).
        return loadUser(toEntry(key));
    }

    public UserAccount getUserClassByNameAndId(String name, long domainId) throws Exception {
        return findUserByLogin(name, domainId);
    }

    public UserAccount getUserClassByNameAndKey(String name, UserKey key) throws Exception {
        return findUserByLogin(name, key.domainId);
    }

    public UserAccount getUserClassMatching(String name, UserAccount sameDomainAs) throws Exception {
        return mergeUser(name, sameDomainAs);
    }

    public UserAccount getUserClassByName(String name) throws Exception {
        return findUserByName(name);
    }

    public UserAccount findUserClassByNameAndId(String name, long domainId) throws Exception {
        return findUserByNameAndCommunity(name, domainId);
    }

    /**
     * Without account creation, only the local directory is asked.
     */
    public UserAccount getUserClassByNameIdAndFlag(String name, long domainId, boolean allowCreation) throws Exception {
        // With creation allowed the lookup goes through authenticateAccount, which may consult the
        // external provider and create the account; otherwise only the local table is queried and
        // null means unknown.
        if (allowCreation) {
            return findUserByNameAndCommunity(name, domainId);
        }
        EmbeddedDatabase.beginTransaction(1);
        Query query = userByNameQuery.buildQuery();
        query.setString(1, name.toLowerCase());
        query.setLong(2, domainId);
        return (UserAccount) query.first();
    }

    public UserAccount findUserClassById(long userId) throws Exception {
        return loadUser(userId);
    }

    public UserAccount loadUserClassById(long userId) throws Exception {
        return findUserByKey(userId);
    }

    /**
     * Turns a null result into a FormattedError naming the id.
     */
    public Domain getUsageRecord(long domainId) throws Exception {
        Domain domain = getUsageRecordForCommunity(domainId);
        if (domain == null) {
            throw new FormattedError("Domain not found - ID:" + domainId);
        }
        return domain;
    }

    /**
     * Turns a null result into a FormattedError naming the domain.
     */
    public Domain getUsageRecordByName(String name) throws Exception {
        Domain domain = getUsageRecordByKey(name);
        if (domain == null) {
            throw new FormattedError("Domain not found - :" + name);
        }
        return domain;
    }

    /**
     * Flushes queue 1 of the DatabaseManager before opening the cursor over the LabelProvider
     * query.
     */
    public com.welrelor.data.CloseableIterator getDefaultCommunityRecord() throws Exception {
        DatabaseManager.flushQueue(1);
        return new LabelProvider().query().openCursor();
    }

    /**
     * Uses the task held by the DatabaseManager when there is one, otherwise runs the id query;
     * returns null when neither finds the domain.
     */
    public Domain getUsageRecordForCommunity(long domainId) throws Exception {
        DatabaseManager.flushQueue(1);
        Domain domain = (Domain) DatabaseManager.getTask(domainId);
        if (domain == null) {
            com.welrelor.sql.ListQuery query = new PathLabelProvider().query();
            query.setLong(1, domainId);
            domain = (Domain) query.first();
        }
        return domain;
    }

    /**
     * The domain of the given name, the default domain for null, or null if there is none of that name.
     */
    public Domain getUsageRecordByKey(String name) throws Exception {
        DatabaseManager.flushQueue(1);
        if (name == null) {
            return Domain.getDefaultDomain();
        }
        com.welrelor.sql.ListQuery query = new ErrorLabelProvider().query();
        // Binds the lowercased name.
        query.setString(1, name.toLowerCase());
        return (Domain) query.first();
    }

    public Domain getUsageRecordForRequest(HttpServletRequest req) throws Exception {
        return getUsageRecord(parseUserDomainRequest(req).getId());
    }

    public UserKey resolveUserKey(String name, String password, HttpServletRequest req) throws Exception {
        // The domain name for the key is looked up again from the resolved domain id; the login is
        // lowercased only when it carried a domain part.
        UserEntry info = parseRequestInfo(name, password, req);
        return new UserKey(info.username, password, info.timestamp, findUserDomainByKey(info.timestamp).getName4());
    }

    public UserAccount getUserClassForRequest(String name, HttpServletRequest req) throws Exception {
        return parseUserRequest(name, req);
    }

    public ComboUserLoginResult loginUser(String name, HttpServletRequest req) throws Exception {
        // The first slot of the pair is the target account and the second is whatever
        // parseDomainRequest put there, the superuser for su logins.
        SyncPair pair = parseDomainRequest(name, req);
        return new ComboUserLoginResult(pair.getFirst(), pair.getSecond());
    }

    public UserAccount getUserClassByCommunityId(long domainId) throws Exception {
        return findUserById(domainId);
    }

    public UserAccount getCurrentUserClass() throws Exception {
        return newUser();
    }

    public Community getCommunityByNameAndId(String name, long domainId) throws Exception {
        return findCommunityByNameAndDomain(name, domainId);
    }

    public Community findCommunityByNameAndId(String name, long domainId) throws Exception {
        return findCommunityByName(name, domainId);
    }

    public Community getCommunityByUserClassId(long communityId) throws Exception {
        return findCommunity(communityId);
    }

    public Community findCommunityByUserClassId(long communityId) throws Exception {
        // Turns the not-found error of findCommunity into null; other exceptions still propagate.
        try {
            return findCommunity(communityId);
        } catch (FormattedError e) {
            return null;
        }
    }

    public Iterator searchCommunities(String fromName, String toName, long domainId) throws Exception {
        // Delegates to the range iterator, so fromName and toName may each be null to leave that
        // bound open.
        return iterateUsers(fromName, toName, domainId);
    }

    public int countCommunityMembers(long domainId) throws Exception {
        return countUsers(domainId);
    }

    public int countAllCommunities() throws Exception {
        return countCommunities();
    }

    public int countActiveCommunities() throws Exception {
        // Counts USERS rows whose resource flag is false.
        return countByResource(false);
    }

    public int countPendingCommunities() throws Exception {
        // Counts USERS rows whose resource flag is true.
        return countByResource(true);
    }

    private int countByResource(boolean resource) throws Exception {
        ResultSetQuery q = resourceCountQuery.prepare();
        q.setBoolean(1, resource);
        ResultSet resultSet = q.executeQuery();
        resultSet.next();
        return resultSet.getInt(1);
    }

    public int countUserClassesOfCommunity(long domainId) throws Exception {
        // Counts the accounts of one domain whose resource flag is false.
        ResultSetQuery q = domainResourceCountQuery.prepare();
        q.setLong(1, domainId);
        q.setBoolean(2, false);
        ResultSet resultSet = q.executeQuery();
        resultSet.next();
        return resultSet.getInt(1);
    }

    public UserAccount createUserClass(Community community, String name, String password, long diskQuota, long diskQuotaSoft, long userClass) throws Exception {
        return createUser(community, name, password, diskQuota, diskQuotaSoft, userClass);
    }

    /**
     * Adds a resource account.
     */
    public UserAccount createUserClassForCommunity(Community community, String name, String password, long diskQuota, long diskQuotaSoft, long userClass) throws Exception {
        // The account is created and mirrored into the cache first, then flagged as a resource.
        UserAccount user = createUser(community, name, password, diskQuota, diskQuotaSoft, userClass);
        user.setResource(true);
        return user;
    }

    public void saveUserClass(UserAccount account) throws Exception {
        // Only marks the account modified; no refresh is scheduled.
        account.markModified();
    }

    public void saveUserClassWithName(UserAccount account, String password) throws Exception {
        addUserToCommunity(account, password);
    }

    public Community createCommunity(Domain domain, String name, String description, long diskQuota, long diskQuotaSoft, long communityLevel) throws Exception {
        // Resolves the Domain to a UserDomain by id, throwing FormattedError when none exists,
        // before creating the community.
        return createCommunity(findUserDomainByKey(domain.getId()), name, description, diskQuota, diskQuotaSoft, communityLevel);
    }

    public Domain createUsageRecord(String name, String description, String password, long diskQuota, long diskQuotaSoft, int maxUsers, int maxSyncMLUsers) throws Exception {
        // Creates the domain through createUserDomain, then loads its Domain record by the new id
        // and sets the user limits on it.
        Domain domain = getUsageRecord(createUserDomain(name, description, password, diskQuota, diskQuotaSoft).getId());
        domain.setMaxUsers(maxUsers);
        domain.setMaxSyncMLUsers(maxSyncMLUsers);
        return domain;
    }

    public void saveUsageRecord(Domain domain) throws Exception {
        // Resolves the UserDomain by id and passes it to saveUserDomain, which calls
        // store.deleteDomain and schedules a refresh.
        saveUserDomain(findUserDomainByKey(domain.getId()));
    }

    public void removeUser(UserAccount account) throws Exception {
        // Goes through saveUser, which calls store.deleteUser and schedules a refresh.
        saveUser(account);
    }

    public void addMember(UserAccount account) throws Exception {
        // Only schedules a directory refresh; the account is not used.
        scheduleRefresh();
    }

    public void detachMember(UserAccount account) throws Exception {
        scheduleRefresh();
    }

    public void purgeMember(UserAccount account) throws Exception {
        // Deletes storeDir/domain/username in every registered store root; the first failed delete
        // throws, leaving later roots untouched.
        for (Iterator i = storeDirectories.iterator(); i.hasNext();) {
            File dir = exportUserClassFile((File) i.next(), account);
            if (dir.exists() && !FileUtils.deleteRecursive(dir)) {
                throw new FormattedError("Could not delete " + dir.getAbsolutePath());
            }
        }
    }

    /**
     * Refuses an account that is not enabled or is a resource, and one whose domain is not active.
     */
    public void deleteUserClass(UserAccount account) throws Exception {
        // Super users return before any check. For others the checks run in order enabled, domain
        // active, not a resource, each refusal throwing NotAuthorizedException.
        if (account.isSuperUser()) {
            return;
        }
        if (!account.isEnabled()) {
            throw new NotAuthorizedException("Account " + account.getQualifiedName() + " is not active");
        }
        if (account.getDomain().getDomainStatus() != UserAccount.STATUS_ACTIVE) {
            throw new NotAuthorizedException("Domain " + account.getDomainName() + " is not active");
        }
        if (account.isResource()) {
            throw new NotAuthorizedException("Account " + account.getQualifiedName() + " is a resource");
        }
    }

    public void registerCommunity(String login, String password, String domainName) throws Exception {
        // Delegates to createDomain, which checks the login and password against the cached
        // directory.
        createDomain(login, password, domainName);
    }

    public void registerCommunityWithOwner(String login, String password, String domainName, String sourceIp) throws Exception {
        // Delegates to updateDomain with the given source address.
        updateDomain(login, password, domainName, sourceIp);
    }

    public boolean isNameAvailable(String login, String domainName) throws Exception {
        // Returns false for a null domain before isValidLogin would pass null to the Hashtable.
        return (domainName != null) && isValidLogin(login, domainName);
    }

    public boolean isCommunityActive(String domainName) throws Exception {
        // True when the name is a key of the cached domain map.
        return existsCommunity(domainName);
    }

    public long getCommunityIdByName(String domainName) throws Exception {
        return getIdByName(domainName);
    }

    /**
     * The id of the domain of the given name (the default domain for null), or 0 if there is none.
     */
    public long getCommunityIdByKey(String domainName) throws Exception {
        // For null, getIdByName resolves Session2.getCurrentUser() as the domain name; an unknown
        // name yields 0 instead of an exception.
        return (domainName == null || existsCommunity(domainName)) ? getIdByName(domainName) : 0L;
    }

    public String getCommunityNameById(long domainId) throws Exception {
        // Returns null instead of throwing when no domain has this id.
        UserDomain domain = findUserDomainById(domainId);
        return domain == null ? null : domain.getName4();
    }

    public void invalidateCommunityCache(long domainId) {
        evictCommunity(domainId);
    }

    public UserClassDatum getUserClassDatum(long domainId, long classId) throws Exception {
        // Yields null when no class has this id.
        return toDatum(findByCommunityAndId(domainId, classId));
    }

    public UserClassDatum getUserClassDatumByName(long domainId, String name) throws Exception {
        // Yields null when no class has this exact name.
        return toDatum(findByCommunityAndName(domainId, name));
    }

    public Collection listUserClassesOfCommunity(long domainId) throws Exception {
        // Converts each cached class; the order follows the HashMap values, which no code here
        // sorts.
        ArrayList result = new ArrayList();
        Iterator i = findByCommunity(domainId).iterator();
        while (i.hasNext()) {
            result.add(toDatum((UserPermissions) i.next()));
        }
        return result;
    }

    public Collection listAllCommunities() throws Exception {
        // Returns the user ids that findAll collects across all domains.
        return findAll();
    }

    /**
     * The lowest and the highest id of the accounts that are not resources.
     */
    public long[] getAllCommunityIds() throws Exception {
        // MIN and MAX over no rows give SQL NULL, which JDBC getLong reads as 0, so an empty table
        // yields {0, 0}.
        ResultSetQuery q = userIdBoundsQuery.prepare();
        q.setBoolean(1, false);
        ResultSet resultSet = q.executeQuery();
        resultSet.next();
        return new long[]{resultSet.getLong(1), resultSet.getLong(2)};
    }

    /**
     * The ids of the accounts that are not resources, in order.
     */
    public long[] getAllUserClassIds() throws Exception {
        ResultSetQuery q = userIdsQuery.prepare();
        q.setBoolean(1, false);
        ResultSet resultSet = q.executeQuery();
        // Ids are gathered in query order in a list, then copied into a long array of the exact
        // size.
        ArrayList ids = new ArrayList();
        while (resultSet.next()) {
            ids.add(new Long(resultSet.getLong(1)));
        }
        long[] result = new long[ids.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Long) ids.get(i)).longValue();
        }
        return result;
    }

    public boolean isMaintenanceMode() {
        // True when an external provider is active or IMAP import is disabled.
        return (externalAuthProvider != null) || !ImapImportService.instance.imapEnabled;
    }

    public boolean isReadOnly() {
        // True exactly when an external authentication provider is configured.
        return externalAuthProvider != null;
    }

    public File exportUserClassFile(File storeDir, UserAccount account) throws Exception {
        // Builds storeDir/domainName/username; purgeMember deletes this path under every root.
        return new File(storeDir, account.getDomainName() + '/' + account.getUsername());
    }

    public void importCommunityFile(File storeDir) {
        // Registers a store root; duplicates are kept and are then visited twice.
        storeDirectories.add(storeDir);
    }

    public void renameDomainStore(Domain domain, String newName) throws Exception {
        // Renames the domain folder in every root that has it; a root without one is skipped, and
        // a failed rename throws through FileUtils.renameOrThrow.
        for (Iterator i = storeDirectories.iterator(); i.hasNext();) {
            File storeDir = (File) i.next();
            File src = new File(storeDir, domain.getName());
            if (src.exists()) {
                FileUtils.renameOrThrow(src, new File(storeDir, newName));
            }
        }
    }

    public void uncacheDomain(Domain domain) {
        // Ignores the given domain and drops the whole cached domain map.
        invalidateCache();
    }

    public void renameUserClass(UserAccount account, String newName) throws Exception {
        // The new name is lowercased and passed to store.checkUsername before the administrator
        // and duplicate checks. The duplicate check uses findUserByNameAndCommunity, which with an
        // external provider goes through authenticateAccount.
        newName = newName.toLowerCase();
        store.checkUsername(newName);
        if (account.isAdmin()) {
            throw new FormattedError("The administrator cannot be renamed!");
        }
        if (findUserByNameAndCommunity(newName, account.getDomainId()) != null) {
            throw new FormattedError("User '{0}' already exists", new Object[]{newName});
        }
        account.moveFilesToDomain(newName);
    }

    public void moveUserClass(UserAccount account, long domainId) throws Exception {
        // Refuses the administrator, a move to the account's own domain, and a target domain
        // already holding the same username, in that order.
        if (account.isAdmin()) {
            throw new FormattedError("The administrator cannot be moved!");
        }
        if (account.getDomainId() == domainId) {
            throw new FormattedError("The user is already in this domain");
        }
        if (findUserByNameAndCommunity(account.getUsername(), domainId) != null) {
            throw new FormattedError("User '{0}' already exists", new Object[]{account.getUsername()});
        }
        account.moveFilesToClass(domainId);
    }

    /**
     * No failed-login limit: 003's copy keeps one only when its settings switch it on, and their
     * names are hidden there (decoded by nothing here), so it is off, as there when not switched on.
     */
    public String buildLoginToken(UserKey key, String sourceIp) {
        // Every key and source address yields null.
        return null;
    }

    /**
     * Does nothing for any source address.
     */
    public void clearSession(String sourceIp) {
    }
}
