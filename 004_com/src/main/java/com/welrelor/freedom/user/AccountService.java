/*
 * Declares the account, domain and community lookups, counts, creation, saving and notices that
 * the user package relies on, and leaves every abstract method to an implementing class. Nearly
 * all default methods forward their arguments unchanged to one abstract method, so their results,
 * nulls and exceptions come from the implementation. Only getAccounts, findDomain and hasDomain
 * add logic of their own. A change to an abstract method's contract therefore reaches every alias
 * that forwards to it; fetchById, for example, backs six of them.
 */
package com.welrelor.freedom.user;

import com.welrelor.db.ResultCursor;
import com.welrelor.freedom.common.ComboUserLoginResult;
import com.welrelor.freedom.common.UserClassDatum;
import com.welrelor.freedom.common.UserKey;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

public interface AccountService

{

	public ResultCursor getRecordById(long id)
	throws Exception;

	/**
	 * Backs getAccount, checkAccess, getUserAccount and forUser, none of which adds a check of its
	 * own, so any validation those callers expect has to happen in the implementation of this
	 * method.
	 */
	public UserAccount findByKey(UserKey key)
	throws Exception;

	public UserAccount findByKeyAndName(UserKey key, String name)
	throws Exception;

	public UserAccount loadByKey(UserKey key)
	throws Exception;

	public UserAccount findByKeyAndId(UserKey key, long id)
	throws Exception;

	public UserAccount fetchByKey(UserKey key)
	throws Exception;

	public UserAccount findByNameAndId(String name, long userId) throws Exception;
	
	public UserAccount findByNameAndKey(String name, UserKey key) throws Exception;
	
	/**
	 * Backs both findAccount(String, UserAccount) and resolveOwner, which pass their arguments
	 * through in the same order.
	 */
	public UserAccount findByNameAndAccount(String name, UserAccount account) 
	throws Exception;

	/**
	 * Backs findAccount(String), which passes the name through unchanged.
	 */
	public UserAccount findByName(String name)
	throws Exception;

	public UserAccount loadByNameAndId(String name, long id)
	throws Exception;

	public UserAccount findByNameIdFlag(String name, long id, boolean all)
	throws Exception;
	
	public UserAccount loadById(long id) 
	throws Exception;

	/**
	 * Backs getById, findUser, findAccount(long), findById, getUser and getAccountById, so its
	 * null and exception behaviour is theirs as well.
	 */
	public UserAccount fetchById(long id) 
	throws Exception;

	// fetchById under the names that some callers use

	public default UserAccount getById(long id) throws Exception {
		return fetchById(id);
	}

	public default UserAccount findUser(long id) throws Exception {
		return fetchById(id);
	}

	public default UserAccount getAccount(UserKey key) throws Exception {
		return findByKey(key);
	}

	public default UserDomain getDomain(long id) throws Exception {
		return getSummaryById(id);
	}
	
	/**
	 * Backs getDomain, getDomainRecord, getDomainInfo and findDomainById, each of which passes the
	 * id through unchanged.
	 */
	public UserDomain getSummaryById(long id) 
	throws Exception;
	
	public UserDomain getSummaryByName(String name) 
	throws Exception;
	
	/**
	 * getDomains, listDomains and listUsers return this result as an Iterator, so ResultCursor has
	 * to be assignable to Iterator for those defaults to compile.
	 */
	public ResultCursor getRoot()
	throws Exception;
	
	public UserDomain getSummaryOf(long id)
	throws Exception;
	
	public UserDomain getSummaryForName(String name)
	throws Exception;
	
	public UserDomain getSummaryFromRequest(HttpServletRequest req)
	throws Exception;
	
	public UserKey resolveKey(String name, String id, HttpServletRequest req)  
	throws Exception;
	
	
	/**
	 * findAccount(String, HttpServletRequest) passes its first argument here as matchFlag.
	 */
	public UserAccount findFromRequest(String matchFlag, HttpServletRequest req)
	throws Exception;

	public ComboUserLoginResult loginWithRequest(String matchFlag, HttpServletRequest req)
    throws Exception;
	
	/**
	 * Backs getDomainAccount, findDomainUser and getAdministrator, and findDomain also calls it,
	 * with the long that getDomainIdByName produces.
	 */
	public UserAccount findByRef(long l)
	throws Exception;

	/**
	 * Backs seven aliases: getSystemAccount, getSessionAccount, getDefaultUser, getSystemAdmin,
	 * getDefaultAccount, getSession and getUsers.
	 */
	public UserAccount getCurrent()
	throws Exception;

	public CommunityManager getLinkByName(String name, long id)
	throws Exception;
	
	/**
	 * verifyNameInDomain forwards here with the domain id as the long argument, so any throwing
	 * for an unknown name has to come from this method.
	 */
	public CommunityManager getOwnedLinkByName(String name, long id)
	throws Exception;
	
	public CommunityManager getLinkById(long currentCid) 
	throws Exception;
	
	public CommunityManager getOwnedLinkById(long cid)
	throws Exception;
	
	/**
	 * getAccounts calls this with null first and last and a domain id as userUid, and casts every
	 * element to CommunityManager, so implementations must accept nulls and yield only
	 * CommunityManager elements.
	 */
	public Iterator iterateByNames(String first, String last, long userUid) 
	throws Exception;

	public int countById(long currentUid) 
	throws Exception;

	public int countAll()
	throws Exception;
	
	public int countActive()
	throws Exception;
	
	public int countPending()
	throws Exception;
	
	public int countByRef(long id) 
	throws Exception;

	public UserAccount createAccount(CommunityManager link, 
		String tempPassword, String name, long classId, long dataId, long flags)
	throws Exception;
	
	public UserAccount updateAccount(CommunityManager link,
			String tempPassword, String name, long classId, long dataId, long flags)
	throws Exception;
	
	/**
	 * remove and removeUser both call only this method, so whatever they do to the account is
	 * decided by the implementation of saveAccount.
	 */
	public void saveAccount(UserAccount a)
	throws Exception;
	
	public void saveAccountWithName(UserAccount account, String authName) 
	throws Exception;

	public CommunityManager createLink(UserDomain agent, String ownerName,
			String name, long campId, long flags, long uid)
	throws Exception;

	public UserDomain createSummary(String name, String name2, String tempPassword, long count, 
		long campId, int userFlags, int uid)
	throws Exception;

	/**
	 * removeCommunity forwards here and adds nothing, so the effect on the community's accounts
	 * depends on this method.
	 */
	public void saveLink(CommunityManager l)
	throws Exception;
	
	public void saveSummary(UserDomain ue)
	throws Exception;
	
	public void deleteAccount(UserAccount account)
	throws Exception;
	
	public void sendNotice(String authName, String title, String template)
	throws Exception;

	public void sendNoticeWithBody(String authName, String toName, String subject, String body)
	throws Exception;
	
	public boolean isValidPair(String name, String p)
	throws Exception;
	
	public boolean isAvailable(String name)
	throws Exception;

	/**
	 * getDomainIdByName returns this value as a domain id, and findDomain then hands it to
	 * findByRef.
	 */
	public long getCountByName(String name)
	throws Exception;

	/**
	 * hasDomain treats any nonzero result, negative values included, as true.
	 */
	public long getSizeOf(String name) 
	throws Exception;
	
	public void evictById(long id);

	public UserClassDatum getClassDatum(long classId, long classDatumID)
	throws Exception;

	public UserClassDatum getClassDatumByName(long classId, String name)
	throws Exception;
	
	/**
	 * Backs getClassData, getUserClassData and getUserClasses.
	 */
	public Collection listByCategory(long clid)
	throws Exception;

	public Collection listAll() 
	throws Exception;
	
	public long[] listAllIds() 
	throws Exception;

	public long[] listActiveIds()
    throws Exception;
	
	public boolean isOnline();

	public boolean isReady();
	
	/**
	 * Carries no modifier, but interface methods are implicitly public; getUserDir,
	 * resolveDirectory and resolveDir all return its result unchanged.
	 */
	File exportTo(File f, UserAccount account)
	throws Exception;

	public void importFrom(File src);

	// the two that UserManager declares as this interface's
	public void evictDomain(UserDomain domain);

	public Collection listUserIds(String nameQuery, String domainQuery)
	throws Exception;

	void renameAccount(UserAccount account, String name) 
	throws Exception;
	
	void assignAccount(UserAccount account, long authKey)
	throws Exception;
	// the members above under the names that callers use
	// a domain by its id
	public default UserDomain getDomainRecord(long id) throws Exception {
		return getSummaryById(id);
	}
	public default UserDomain getDomainInfo(long id) throws Exception {
		return getSummaryById(id);
	}
	public default UserDomain findDomainById(long id) throws Exception {
		return getSummaryById(id);
	}
	// the system account of a domain
	public default UserAccount getDomainAccount(long id) throws Exception {
		return findByRef(id);
	}
	public default UserAccount findDomainUser(long id) throws Exception {
		return findByRef(id);
	}
	// the key of the system account of a domain, by the domain's name
	public default UserKey findDomain(String name) throws Exception {
		// Chains three steps: the name becomes a long through getDomainIdByName, findByRef loads
		// the account for that long, and getUserKey is read from it. A null account therefore ends
		// in a NullPointerException rather than a null result.
		return findByRef(getDomainIdByName(name)).getUserKey();
	}
	public default UserAccount getAdministrator(long id) throws Exception {
		return findByRef(id);
	}
	// the system account of the default domain
	public default UserAccount getSystemAccount() throws Exception {
		return getCurrent();
	}
	public default UserAccount getSessionAccount() throws Exception {
		return getCurrent();
	}
	public default UserAccount getDefaultUser() throws Exception {
		return getCurrent();
	}
	public default UserAccount getSystemAdmin() throws Exception {
		return getCurrent();
	}
	public default UserAccount getDefaultAccount() throws Exception {
		return getCurrent();
	}
	public default UserAccount getSession() throws Exception {
		return getCurrent();
	}
	public default UserAccount getUsers() throws Exception {
		return getCurrent();
	}
	// an account by its id
	public default UserAccount findAccount(long id) throws Exception {
		return fetchById(id);
	}
	public default UserAccount findById(long id) throws Exception {
		return fetchById(id);
	}
	public default UserAccount getUser(long id) throws Exception {
		return fetchById(id);
	}
	public default UserAccount getAccountById(long id) throws Exception {
		return fetchById(id);
	}
	// an organization unit by its id
	public default CommunityManager findCommunity(long id) throws Exception {
		return getLinkById(id);
	}
	// the user classes of a domain
	public default Collection getClassData(long id) throws Exception {
		return listByCategory(id);
	}
	public default Collection getUserClassData(long id) throws Exception {
		return listByCategory(id);
	}
	public default Collection getUserClasses(long id) throws Exception {
		return listByCategory(id);
	}
	// the ids of all users
	public default Collection getAccountIds() throws Exception {
		return listAll();
	}
	// the account of a user key, its password checked
	public default UserAccount checkAccess(UserKey key) throws Exception {
		return findByKey(key);
	}
	public default UserAccount getUserAccount(UserKey key) throws Exception {
		return findByKey(key);
	}
	public default UserAccount forUser(UserKey key) throws Exception {
		return findByKey(key);
	}
	// the accounts of a domain, community by community
	public default Iterator getAccounts(long domainId) throws Exception {
		// Collects eagerly: the values of every community's data map are copied into one list
		// before the iterator is returned. Later changes to those maps aren't seen, and a
		// community with an empty map contributes nothing.
		java.util.List accounts = new java.util.ArrayList();
		for (Iterator i = iterateByNames(null, null, domainId); i.hasNext();) {
			// Any element that isn't a CommunityManager throws ClassCastException here and aborts
			// the whole collection.
			accounts.addAll(((CommunityManager) i.next()).getDataMap().values());
		}
		return accounts.iterator();
	}
	// all domains
	public default Iterator getDomains() throws Exception {
		return getRoot();
	}
	public default Iterator listDomains() throws Exception {
		return getRoot();
	}
	public default Iterator listUsers() throws Exception {
		return getRoot();
	}
	// the id of a domain by its name
	public default long getDomainIdByName(String name) throws Exception {
		return getCountByName(name);
	}
	public default boolean hasDomain(String name) throws Exception {
		// Reads getSizeOf, not getCountByName, so whether a domain exists and the id that
		// getDomainIdByName returns come from two separate calls.
		return getSizeOf(name) != 0;
	}
	// an account by its name
	public default UserAccount findAccount(String name) throws Exception {
		return findByName(name);
	}
	// an account by its name, in the domain of another account where the name has none
	public default UserAccount findAccount(String name, UserAccount self) throws Exception {
		return findByNameAndAccount(name, self);
	}
	public default UserAccount resolveOwner(String name, UserAccount self) throws Exception {
		return findByNameAndAccount(name, self);
	}
	// the account that a request logs in
	public default UserAccount findAccount(String name, HttpServletRequest request) throws Exception {
		return findFromRequest(name, request);
	}
	// the domain that a request names
	public default UserDomain getConnection(HttpServletRequest request) throws Exception {
		return getSummaryFromRequest(request);
	}
	// removes an account (saveAccount: UserManager2.removeUser)
	public default void remove(UserAccount account) throws Exception {
		saveAccount(account);
	}
	public default void removeUser(UserAccount account) throws Exception {
		saveAccount(account);
	}
	// removes a community with its accounts (saveLink: UserManager2.removeAccount)
	public default void removeCommunity(CommunityManager community) throws Exception {
		saveLink(community);
	}
	// the community of a name in a domain; throws when the domain has none
	public default CommunityManager verifyNameInDomain(String name, long domainId) throws Exception {
		return getOwnedLinkByName(name, domainId);
	}
	public default CommunityManager createCommunity(UserDomain agent, String ownerName, String name, long campId,
		long flags, long uid) throws Exception {
		return createLink(agent, ownerName, name, campId, flags, uid);
	}
	public default UserAccount createUserAccount(CommunityManager link, String tempPassword, String name,
		long classId, long dataId, long flags) throws Exception {
		return createAccount(link, tempPassword, name, classId, dataId, flags);
	}
	// the folder of an account's files under a store folder (exportTo), under the names that callers use
	public default File getUserDir(File baseDir, UserAccount account) throws Exception {
		return exportTo(baseDir, account);
	}
	public default File resolveDirectory(File baseDir, UserAccount account) throws Exception {
		return exportTo(baseDir, account);
	}
	public default File resolveDir(File baseDir, UserAccount account) throws Exception {
		return exportTo(baseDir, account);
	}
}
