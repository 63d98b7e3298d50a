package com.welrelor.freedom.accounts;

import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.model.SyncPair;
import com.welrelor.freedom.model.UserPermissions;
import com.welrelor.persistency.CloseableIterator;

import java.util.Collection;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * Access to domains, communities and users (implemented by UserDirectory).
 */
public interface DomainDao {
    Collection findAll() throws Exception;

    Collection findByCommunity(long id) throws Exception;

    UserPermissions findByCommunityAndName(long communityId, String name) throws Exception;

    UserPermissions findByCommunityAndId(long communityId, long classId) throws Exception;

    void evictCommunity(long communityId);

    long getIdByName(String domainName) throws Exception;

    boolean existsCommunity(String name) throws Exception;

    boolean isValidLogin(String login, String domainName) throws Exception;

    void updateDomain(String login, String password, String domainName, String sourceIp) throws Exception;

    void createDomain(String name, String type, String status) throws Exception;

    int countUsers(long domainId) throws Exception;

    int countUserDomains() throws Exception;

    int countCommunities() throws Exception;

    int countUsersInCommunity(long communityId) throws Exception;

    void addUserToCommunity(UserAccount account, String password) throws Exception;

    void saveUserDomain(UserDomain domain) throws Exception;

    void saveUser(UserAccount account) throws Exception;

    void saveCommunity(Community community) throws Exception;

    UserDomain createUserDomain(String name, String description, String type, long diskQuota, long diskQuotaSoft) throws Exception;

    Community createCommunity(UserDomain domain, String name, String description, long diskQuota, long diskQuotaSoft, long communityLevel) throws Exception;

    UserAccount createUser(Community community, String name, String password, long diskQuota, long diskQuotaSoft, long mailbox) throws Exception;

    UserDomain findUserDomainByCode(String name) throws Exception;

    UserDomain findUserDomainByKey(long domainId) throws Exception;

    UserDomain parseUserDomainRequest(HttpServletRequest req) throws Exception;

    Community findCommunity(long communityPK) throws Exception;

    Iterator iterateUsers(String fromName, String toName, long domainId) throws Exception;

    Community findCommunityByNameAndDomain(String name, long domainPK) throws Exception;

    Community findCommunityByName(String name, long domainPK) throws Exception;

    UserAccount newUser() throws Exception;

    UserAccount findUserById(long domainPK) throws Exception;

    UserAccount findUserByKey(long idPK) throws Exception;

    UserAccount findUserByCommunityId(long idPK) throws Exception;

    UserAccount parseUserRequest(String userName, HttpServletRequest req) throws Exception;

    SyncPair parseDomainRequest(String cc, HttpServletRequest req) throws Exception;

    UserEntry parseRequestInfo(String cc, String address, HttpServletRequest req) throws Exception;

    UserAccount findUserByNameAndCommunity(String name, long domainId) throws Exception;

    UserDomain findUserDomainByName(String name) throws Exception;

    UserDomain findUserDomainById(long idPK) throws Exception;

    CloseableIterator openSession() throws Exception;

    UserAccount findUserByName(String name) throws Exception;

    UserAccount findUserByLogin(String cc, long domainId) throws Exception;

    SyncPair requireAccount(String cc, long domainId) throws Exception;

    UserAccount mergeUser(String name, UserAccount user) throws Exception;

    UserAccount resolveUser(String cc, UserEntry info) throws Exception;

    UserAccount findUserByInfo(UserEntry info, String sourceIp) throws Exception;

    UserAccount findUserByInfo(UserEntry val) throws Exception;

    UserAccount loadUser(UserEntry info) throws Exception;

    UserAccount storeUser(UserEntry info) throws Exception;

    CloseableIterator getUserRecords(long domainId) throws Exception;

    UserAccount getAccount(UserEntry info) throws Exception;

    UserAccount getUserAccount(UserEntry info) throws Exception;

    UserAccount getUser(long idPK) throws Exception;

    UserDomain getDomain(long domainPK) throws Exception;

    Community getCommunity(long communityPK) throws Exception;

    UserAccount getDefaultManager(long domainPK) throws Exception;

    UserAccount findById(long domainPK) throws Exception;

    UserAccount getAccountByName(String name, UserAccount sameDomainAs) throws Exception;

    UserAccount findAccount(String name, UserAccount sameDomainAs) throws Exception;

    /** The session entry of a login (name, or name@domain, and password) sent with the request. */
    default UserEntry login(String name, String password, HttpServletRequest req) throws Exception {
        return parseRequestInfo(name, password, req);
    }
}
