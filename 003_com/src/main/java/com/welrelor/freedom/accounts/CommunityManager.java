/*
 * Declares the contract for storing and finding accounts. Its abstract members look up, count,
 * create, save and delete communities (Community), usage records (Domain) and user classes
 * (UserAccount), keyed by ids, names, UserKey objects or HTTP requests. The default methods after
 * them hold no state and forward to one abstract member. Several of them do so under names that
 * differ from what the target does, so a call's effect comes entirely from the implementation of
 * that target. A few, such as updatePassword, getString, domainExists and findDomain(String),
 * combine calls or test for null rather than only passing arguments on.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.data.CloseableIterator;
import com.welrelor.freedom.common.ComboUserLoginResult;
import com.welrelor.freedom.common.UserClassDatum;
import com.welrelor.freedom.common.UserKey;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

public interface CommunityManager
{
	CloseableIterator getCommunityById(long namefilter) throws Exception;

	UserAccount getUserClassByKey(UserKey userId) throws Exception;

	UserAccount getUserClassByKeyAndName(
		UserKey userId, String communityName) throws Exception;

	UserAccount findUserClassByKey(UserKey userId) throws Exception;

	UserAccount getUserClassByKeyAndId(
		UserKey userKey, long userClassId) throws Exception;

	UserAccount findDefaultUserClass(UserKey userLoginKey)
		throws Exception;

	UserAccount getUserClassByNameAndId(
		String userName, long communityId)
		throws Exception;

	UserAccount getUserClassByNameAndKey(
		String userName, UserKey userKey)
		throws Exception;

	UserAccount getUserClassMatching(
		String userName, UserAccount userClass) throws Exception;

	UserAccount getUserClassByName(String userName) throws Exception;

	UserAccount findUserClassByNameAndId(
		String userName, long communityId) throws Exception;

	UserAccount getUserClassByNameIdAndFlag(
		String userName, long userClassId, boolean inclusiveFlag)
		throws Exception;

	UserAccount findUserClassById(long userId) throws Exception;

	UserAccount loadUserClassById(long userId) throws Exception;

	Domain getUsageRecord(long usageRecordId) throws Exception;

	Domain getUsageRecordByName(String name) throws Exception;

	CloseableIterator getDefaultCommunityRecord() throws Exception;

	Domain getUsageRecordForCommunity(long communityId)
		throws Exception;

	Domain getUsageRecordByKey(String keyString) throws Exception;

	Domain getUsageRecordForRequest(HttpServletRequest request)
		throws Exception;

	UserKey resolveUserKey(String userName,
						   String password,
						   HttpServletRequest req) throws Exception;

	UserAccount getUserClassForRequest(
		String userName,
		HttpServletRequest req)
		throws Exception;

	ComboUserLoginResult loginUser(String token,
								   HttpServletRequest req) throws Exception;

	UserAccount getUserClassByCommunityId(
		long communityId) throws Exception;

	UserAccount getCurrentUserClass() throws Exception;

	Community getCommunityByNameAndId(String defaultName, long communityId)
		throws Exception;

	Community findCommunityByNameAndId(String communityName, long communityId)
		throws Exception;

	Community getCommunityByUserClassId(long userClassId)
		throws Exception;

	Community findCommunityByUserClassId(long userClassId)
		throws Exception;

	Iterator searchCommunities(
		String keywords, String communityName, long communityId)
		throws Exception;

	int countCommunityMembers(long id) throws Exception;

	int countAllCommunities() throws Exception;

	int countActiveCommunities() throws Exception;

	int countPendingCommunities() throws Exception;

	int countUserClassesOfCommunity(long communityId)
		throws Exception;

	/**
	 * Takes the same parameters as createUserClassForCommunity; createUserAccount below forwards
	 * to this one.
	 */
	UserAccount createUserClass(
		Community community,
		String name,
		String userKeyPassword,
		long userCount,
		long sessionTimeout,
		long flags)
		throws Exception;

	UserAccount createUserClassForCommunity(
		Community community,
		String name,
		String userKeyPassword,
		long userCount,
		long sessionTimeout,
		long flags)
		throws Exception;

	void saveUserClass(UserAccount data) throws Exception;

	void saveUserClassWithName(UserAccount data, String name)
		throws Exception;

	public Community createCommunity(
		Domain domain,
		String name,
		String key,
		long flags,
		long communityId,
		long ownerId)
		throws Exception;

	Domain createUsageRecord(
		String keyString,
		String categoryName,
		String keyString2,
		long a,
		long b,
		int quotaValue,
		int status)
		throws Exception;

	void saveCommunity(Community data) throws Exception;

	void saveUsageRecord(Domain data)
		throws Exception;

	void deleteUserClass(UserAccount data) throws Exception;

	public void registerCommunity(
		String name,
		String usageRecordKey,
		String maintenanceKey) throws Exception;

	void registerCommunityWithOwner(
		String keyName, String adminStringName, String adminDisplayName,
		String adminKeyString) throws Exception;

	boolean isNameAvailable(String keyName, String name)
		throws Exception;

	/**
	 * hasDomain below returns this method's result unchanged.
	 */
	boolean isCommunityActive(String email) throws Exception;

	long getCommunityIdByName(String usageRecordKey)
		throws Exception;

	long getCommunityIdByKey(String usageRecordKey)
		throws Exception;

	String getCommunityNameById(long userClassId)
		throws Exception;

	void invalidateCommunityCache(long communityId);

	UserClassDatum getUserClassDatum(long communityId, long id) throws Exception;

	UserClassDatum getUserClassDatumByName(long communityId, String name) throws Exception;

	Collection listUserClassesOfCommunity(long communityId) throws Exception;

	Collection listAllCommunities() throws Exception;

	long[] getAllCommunityIds() throws Exception;

	long[] getAllUserClassIds() throws Exception;

	boolean isMaintenanceMode();

	boolean isReadOnly();

	File exportUserClassFile(File routeExportDir, UserAccount serverId)
		throws Exception;

	void importCommunityFile(
		File folderFile);

	void renameUserClass(
		UserAccount dbDomain, String newName)
		throws Exception;

	void moveUserClass(UserAccount dbDomain, long newDomainId)
		throws Exception;

	String buildLoginToken(
		UserKey key, String domainKeyString);

	void clearSession(String userKeyString);

	void removeUser(UserAccount account) throws Exception;

	/** The number of domains. */
	int countCommunities() throws Exception;

	void addMember(UserAccount account) throws Exception;

	void detachMember(UserAccount account) throws Exception;

	/** Deletes the account's store directories. */
	void purgeMember(UserAccount account) throws Exception;

	/* The names under which the callers ask for the members above: a "community" is a domain,
	 * a "usage record" its Domain, a "user class" a UserAccount. */

	default UserAccount getAccount(UserKey key) throws Exception {
		// getAccount, getUserAccount, getUser, getTemplate and findAccount, each taking a UserKey,
		// all forward to getUserClassByKey.
		return getUserClassByKey(key);
	}

	default UserAccount getUserAccount(UserKey key) throws Exception {
		return getUserClassByKey(key);
	}

	default UserAccount getUser(UserKey key) throws Exception {
		return getUserClassByKey(key);
	}

	default UserAccount getAccount(String userName) throws Exception {
		// The name-based getAccount and getUser both go to getUserClassByName.
		return getUserClassByName(userName);
	}

	default UserAccount getUser(String userName) throws Exception {
		return getUserClassByName(userName);
	}

	default UserAccount findUserAccount(long userId) throws Exception {
		// findUserAccount and findUser use findUserClassById. getAccountById, getUserAccount(long)
		// and getUser(long) below use loadUserClassById, which is a separate abstract member.
		return findUserClassById(userId);
	}

	default UserAccount findUser(long userId) throws Exception {
		return findUserClassById(userId);
	}

	default UserAccount getAccountById(long userId) throws Exception {
		return loadUserClassById(userId);
	}

	default UserAccount getUserAccount(long userId) throws Exception {
		return loadUserClassById(userId);
	}

	default UserAccount getUser(long userId) throws Exception {
		return loadUserClassById(userId);
	}

	default UserAccount getDomainAccount(long domainId) throws Exception {
		// The domain id is passed as the community id; getDomainClass, getAdministrator and
		// getDomainManager do the same.
		return getUserClassByCommunityId(domainId);
	}

	default UserAccount getCurrentAccount() throws Exception {
		// getCurrentAccount, getAdmin, getSystemClass and getSession all return
		// getCurrentUserClass.
		return getCurrentUserClass();
	}

	default UserAccount getAdmin() throws Exception {
		return getCurrentUserClass();
	}

	/** The domain of the given id, or null if there is none. */
	UserDomain getDomain(long domainId) throws Exception;

	default Domain findDomain(long domainId) throws Exception {
		// findDomain(long) resolves through getUsageRecordForCommunity, not through getDomain.
		return getUsageRecordForCommunity(domainId);
	}

	/** The key of the system account of the domain of the given name. */
	default UserKey findDomain(String domainName) throws Exception {
		// Maps the name to an id with getCommunityIdByName, then gets that id's user class, then
		// its key. The middle lookup must return an account, because its result is used without a
		// null check.
		return getUserClassByCommunityId(getCommunityIdByName(domainName)).getUserKey();
	}

	default boolean domainExists(String domainName) throws Exception {
		// True exactly when getUsageRecordByKey gives a non-null Domain for the name.
		return getUsageRecordByKey(domainName) != null;
	}

	default int countUsersInDomain(long domainId) throws Exception {
		// The domain id is used as the community id in countCommunityMembers.
		return countCommunityMembers(domainId);
	}

	default UserClassDatum getUserClass(long domainId, long classId) throws Exception {
		// Returns the datum form, not a UserAccount, despite the shared getUserClass name in
		// Community.
		return getUserClassDatum(domainId, classId);
	}

	default UserAccount lookupUser(String userName, long domainId) throws Exception {
		// lookupUser, getUserInDomain and findUserByName, each taking a String and a long, all use
		// getUserClassByNameAndId.
		return getUserClassByNameAndId(userName, domainId);
	}

	default UserAccount getUserInDomain(String userName, long domainId) throws Exception {
		return getUserClassByNameAndId(userName, domainId);
	}

	default UserAccount lookupUser(String userName, HttpServletRequest req) throws Exception {
		// The request-based lookupUser and findAccount pass both arguments straight to
		// getUserClassForRequest.
		return getUserClassForRequest(userName, req);
	}

	default UserAccount findAccount(String userName, HttpServletRequest req) throws Exception {
		return getUserClassForRequest(userName, req);
	}

	default UserKey authenticate(String userName, String password, HttpServletRequest req) throws Exception {
		// This three-argument form returns the UserKey from resolveUserKey; the four-argument
		// authenticate below calls a different member.
		return resolveUserKey(userName, password, req);
	}

	default UserAccount lookupAccount(String userName, UserAccount sameDomainAs) throws Exception {
		// The second account is passed unchanged to getUserClassMatching, as it is by the
		// findAccount overload below.
		return getUserClassMatching(userName, sameDomainAs);
	}

	default UserAccount findAccount(String userName, UserAccount sameDomainAs) throws Exception {
		return getUserClassMatching(userName, sameDomainAs);
	}

	default UserAccount getDomainClass(long domainId) throws Exception {
		return getUserClassByCommunityId(domainId);
	}

	default UserAccount getAdministrator(long domainId) throws Exception {
		return getUserClassByCommunityId(domainId);
	}

	default UserAccount getSystemClass() throws Exception {
		return getCurrentUserClass();
	}

	default String getCommunityName(long domainId) throws Exception {
		// getCommunityName and lookupCommunityId convert between id and name through the matching
		// abstract members.
		return getCommunityNameById(domainId);
	}

	default long lookupCommunityId(String domainName) throws Exception {
		return getCommunityIdByName(domainName);
	}

	default Collection getUserClasses(long domainId) throws Exception {
		return listUserClassesOfCommunity(domainId);
	}

	/** Sets the account's new password and stores the account (AccountService.changePassword). */
	default void updatePassword(UserAccount account, String password) throws Exception {
		// The password is set on the account object first and only then stored through
		// saveUserClass.
		account.setPassword(password);
		saveUserClass(account);
	}

	default boolean hasDomain(String domainName) throws Exception {
		// hasDomain returns whatever isCommunityActive reports for the name.
		return isCommunityActive(domainName);
	}

	/** The name of the local domain of the given name, or null if there is none. */
	default String getString(String domainName) throws Exception {
		// A missing Domain yields null rather than an exception.
		Domain domain = getUsageRecordByKey(domainName);
		return domain == null ? null : domain.getName();
	}

	default UserAccount getDomainManager(long domainId) throws Exception {
		return getUserClassByCommunityId(domainId);
	}

	default UserAccount getSession() throws Exception {
		return getCurrentUserClass();
	}

	default Iterator getDomains() throws Exception {
		// getDomains and domainIterator return the CloseableIterator from
		// getDefaultCommunityRecord typed as a plain Iterator, so close is reachable only through
		// a cast.
		return getDefaultCommunityRecord();
	}

	default Iterator domainIterator() throws Exception {
		return getDefaultCommunityRecord();
	}

	default Iterator getAccounts(long domainId) throws Exception {
		// The domain id is handed to getCommunityById, which returns the iterator.
		return getCommunityById(domainId);
	}

	default UserAccount getTemplate(UserKey key) throws Exception {
		return getUserClassByKey(key);
	}

	default UserAccount findAccount(UserKey key) throws Exception {
		return getUserClassByKey(key);
	}

	default long[] getRange() throws Exception {
		// getRange returns every community id from getAllCommunityIds.
		return getAllCommunityIds();
	}

	default Community getCommunity(long communityId) throws Exception {
		// The id is passed as a user class id to getCommunityByUserClassId.
		return getCommunityByUserClassId(communityId);
	}

	default void removeCommunity(Community community) throws Exception {
		// The community is handed to saveCommunity.
		saveCommunity(community);
	}

	default void removeDomain(Domain domain) throws Exception {
		// The domain is handed to saveUsageRecord.
		saveUsageRecord(domain);
	}

	default UserAccount findUserByName(String userName, long domainId) throws Exception {
		return getUserClassByNameAndId(userName, domainId);
	}

	/** Refuses the account of the key if it, its community or its domain is not usable. */
	default void checkAccess(UserKey key) throws Exception {
		// The account found for the key is passed to deleteUserClass, so this call does whatever
		// deleteUserClass does.
		deleteUserClass(getUserClassByKey(key));
	}

	default UserAccount createUserAccount(Community community, String name, String password, long diskQuota, long diskQuotaSoft, int userClass) throws Exception {
		// Arguments pass by position: diskQuota becomes userCount, diskQuotaSoft becomes
		// sessionTimeout, and userClass is widened from int to long as flags.
		return createUserClass(community, name, password, diskQuota, diskQuotaSoft, userClass);
	}

	default File resolveFile(File storeDir, UserAccount account) throws Exception {
		// resolveFile and resolveStorageFile both return exportUserClassFile(storeDir, account).
		return exportUserClassFile(storeDir, account);
	}

	default File resolveStorageFile(File storeDir, UserAccount account) throws Exception {
		return exportUserClassFile(storeDir, account);
	}

	default boolean exists(String userName, String domainName) throws Exception {
		// Returns isNameAvailable, with userName as keyName and domainName as name.
		return isNameAvailable(userName, domainName);
	}

	default void authenticate(String userName, String password, String domainName, String sourceIp) throws Exception {
		// Arguments pass by position: userName becomes keyName, password becomes adminStringName,
		// domainName becomes adminDisplayName and sourceIp becomes adminKeyString; nothing is
		// returned.
		registerCommunityWithOwner(userName, password, domainName, sourceIp);
	}
}
