/*
 * Administers domains, communities, user classes and user accounts for a calling user, and
 * supplies the community folder tree. Each public operation turns the caller's UserEntry into an
 * account through the DomainDao taken from the security manager, checks rights with
 * checkCommunityAccess, checkCommunityReserved or direct admin and super-admin tests, and then
 * reads or changes entities. Preference, contact and configuration changes go through named
 * services called with ServerContext.invokeService. Listings are paged by query helpers built in
 * init; for filter type 2 on database type code 4, the page is rebuilt in memory by user count.
 * init must run before any other method because it sets the context, the DAO and every query
 * helper, and it registers the instance as tree populator and startup listener.
 */
package com.welrelor.freedom.services;

import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.accounts.DomainPageQuery;
import com.welrelor.freedom.accounts.DomainPager;
import com.welrelor.freedom.accounts.DomainUserSelector;
import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.freedom.accounts.SimpleUserSelector;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.accounts.UserDomain;
import com.welrelor.freedom.api.ModuleLifecycle;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.StartupListener;
import com.welrelor.freedom.api.TreePopulator;
import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.model.CommunityFolder;
import com.welrelor.freedom.model.Contact2;
import com.welrelor.freedom.model.ConfigNode;
import com.welrelor.freedom.model.FormattedError;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.LocalizedMessage;
import com.welrelor.freedom.model.NotAuthorizedException;
import com.welrelor.freedom.model.Session2;
import com.welrelor.freedom.model.ShortcutItem;
import com.welrelor.freedom.model.TreeNode;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.model.UserPermissions;
import com.welrelor.freedom.store.SqlUpdate;
import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.freedom.support.EncodedStrings;
import com.welrelor.freedom.web.HomeServlet;
import com.welrelor.persistency.query.ResultSetQuery;
import com.welrelor.util.SortUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;


public class CommunityService implements StartupListener, TreePopulator, ModuleLifecycle {

  /**
   * Built in init and used only by getUsersByName, whose single parameter receives a prefix
   * pattern.
   */
  SearchQueries searchQueries;

  /**
   * Read in init from "Security.allowUserCreationByVirtualAdmin", defaulting to true; when false,
   * checkCommunityAccess refuses any non-super-admin who calls with newUser set, as addCommunity
   * does.
   */
  private boolean allowUserCreation;

  /**
   * Pages domain rows for getDomainsByBlock by filter type, order, first record and maximum count.
   */
  private DomainPager domainQueries;

  /**
   * Pages communities keyed by the caller's account id for getCommunitiesByBlockByManager.
   */
  private DomainPageQuery communityQueries;

  /**
   * Pages the communities of one domain for getCommunitiesByBlock.
   */
  private DomainUserSelector communityTreeQueries;

  /**
   * Pages the users of one community for getUsersByBlock.
   */
  private SimpleUserSelector userQueries;

  /**
   * Static, so shared by every instance; init copies it into HomeServlet.startupPage.
   */
  public static String defaultResetValue;

  public static final int FLAG_ENABLED = 1;

  public static final int FLAG_NONE = 0;

  /**
   * ACCESS_MANAGER and ACCESS_ADMIN both hold the value 2.
   */
  public static final int ACCESS_MANAGER = 2;

  public static final int ACCESS_DOMAIN = 1;

  public static final int ACCESS_NONE = 0;

  public static final int ACCESS_ADMIN = 2;

  public static final int ORDER_DESC = 1;

  public static final int ORDER_NONE = 0;

  /**
   * updateUser compares the submitted e-mail field with this value and skips addUserToCommunity
   * when they are equal.
   */
  public static final String SECRET_KEY = "FromExampleWithLove84654";

  /**
   * Assigned in init from the security manager; every account, community and domain lookup and
   * save in this class goes through it.
   */
  private DomainDao entityManager;

  /**
   * Assigned first in init; every service call, property read and logger access uses it.
   */
  private ServerContext serviceContext;

  public CommunityService() {
  }

  /**
   * Passes UserPermissions.DEFAULT to updateUserClass, so the id of that default object chooses
   * between the create path (id 0) and the update path.
   */
  public void createDefaultNormalUserClass(UserEntry userentry, long communityId) throws Exception {
    updateUserClass(userentry, communityId, UserPermissions.DEFAULT);
  }

  public void removeUserClass(UserEntry userentry, long communityId, long classId)
      throws Exception {
    final var manager = entityManager.storeUser(userentry);
    // A caller may only touch classes whose communityId equals his own domain id unless he is
    // super admin; a caller in domain 3 passing 5 is refused.
    if ((communityId != manager.getDomainId()) && !manager.isSuperAdmin())
      throw new NotAuthorizedException("User " //$NON-NLS-1$
          + manager.getLoginName()
          + " tried to remove a user class belonging to another domain");
    // Id 89 is refused before any lookup; the log message calls it the default user class.
    if (classId == 89)
      throw new LocalizedMessage("You cannot delete this object", "User " //$NON-NLS-1$ //$NON-NLS-2$
          + manager.getLoginName()
          + " tried to delete the default user class");
    // The class found by community and id supplies getName2, which is the preference key deleted
    // below.
    final var task = entityManager.findByCommunityAndId(communityId, classId);
    final var user = entityManager.findUserById(communityId);
    // Classes live as preferences in the "userclasses" group of the account returned by
    // findUserById(communityId), so removal goes through the UserPref service.
    serviceContext.invokeService("UserPref", "deleteUserPreference",
         user.getIdentity(), "userclasses", task.getName2()); //$NON-NLS-1$ //$NON-NLS-2$
    // Evicting the community after the preference change keeps later reads from returning the
    // cached state.
    entityManager.evictCommunity(communityId);
  }

  public void updateUserClass(UserEntry userentry, long communityId,
                              UserPermissions userclass) throws Exception {
    final var manager = entityManager.storeUser(userentry);
    final var user = entityManager.findUserById(communityId);
    // This runs before the domain check below, so it still happens when the call is then refused.
    if (!VirusScanner.scanAllowed && (userclass.getId() != 89))
      ServiceRegistry.clampChunk(20);
    if ((communityId != manager.getDomainId()) && !manager.isSuperAdmin())
      throw new NotAuthorizedException("User " //$NON-NLS-1$
          + manager.getLoginName()
          + " tried to update a user class belonging to another domain");
    // Id 0 marks a new class: its name must be unused in the community, it receives a fresh id
    // from the registry digest, and it is stored as a preference named after the class.
    if (userclass.getId() == 0) {
      if (entityManager.findByCommunityAndName(communityId,
                                               userclass.getName()) != null)
        throw new LocalizedException("Name already in use");
      userclass.setNodeId(ServiceRegistry.getDigest().nextId());
      serviceContext
          .invokeService("UserPref", "setUserPreference",
                               user.getIdentity(), "userclasses",
                               userclass.getName(),
                               userclass.toPermissionString()); //$NON-NLS-1$ //$NON-NLS-2$
    }
    // Existing classes are matched by id, not name, so a renamed class still finds its stored
    // entry.
    if (userclass.getId() != 0) {
      ShortcutItem pref = (ShortcutItem) serviceContext
          .invokeService("UserPref", "getGroup",
                               user.getIdentity(),
                               "userclasses"); //$NON-NLS-1$ //$NON-NLS-2$
      Object object = null;
      boolean wasupdated = false;
      for (Enumeration enumeration1 = pref.children(); enumeration1
          .hasMoreElements();) {
        final var userprefs = (ConfigNode) enumeration1.nextElement();
        // Each stored value is parsed into a UserPermissions with an empty name only to read its
        // id; every entry with a matching id is renamed, rewritten and saved.
        if (new UserPermissions("", userprefs.getValue()).getId() != userclass
            .getId())
          continue;
        userprefs.setName(userclass.getName());
        userprefs.setValue(userclass.toPermissionString());
        serviceContext.invokeService("UserPref",
                                           "setPreferenceDatum",
                                           user.getIdentity(),
                                           "userclasses",
                                           userprefs); //$NON-NLS-1$ //$NON-NLS-2$
        wasupdated = true;
      }

      // No stored entry carried this id, so the class is written as a new preference under its
      // current name.
      if (!wasupdated)
        serviceContext
            .invokeService("UserPref", "setUserPreference",
                                 user.getIdentity(), "userclasses",
                                 userclass.getName(),
                                 userclass.toPermissionString()); //$NON-NLS-1$ //$NON-NLS-2$
    }
    // Evicted after all preference writes, as in removeUserClass.
    entityManager.evictCommunity(communityId);
  }

  /**
   * Ids are handled one at a time, so an exception on a later id leaves the earlier users already
   * moved.
   */
  public void moveUsers(UserEntry theUser, long userId[],
                        String targetCommunity) throws Exception {
    final var sender = entityManager.findUserByInfo(theUser);
    for (int index = 0; index < userId.length; index++) {
      final var user = entityManager.findUserByKey(userId[index]);
      // Non-super-admins may only move users whose domain id equals their own.
      if (!sender.isSuperAdmin()
          && (sender.getDomainId() != user.getDomainId()))
        throw new LocalizedMessage(
            "Operation not authorized", "User " //$NON-NLS-1$ //$NON-NLS-2$
                + sender.getLoginName()
                + " tried to move a user belonging to a different domain"); //$NON-NLS-1$
      final var oldCommunity = user.getCommunity();
      // A user already in a community with the target name is skipped; the target community is
      // looked up by that name inside the user's own domain.
      if (!oldCommunity.getName5().equals(targetCommunity)) {
        final var newCommunity = entityManager
            .findCommunityByName(targetCommunity,
                                          user.getDomainId());
        // A non-admin must be the manager of both the old and the new community; managing only one
        // of them is refused.
        if (!sender.isAdmin()
            && (!sender.equals(newCommunity.getManager()) || !sender
            .equals(oldCommunity.getManager())))
          throw new LocalizedMessage(
              "Operation not authorized", "User " //$NON-NLS-1$ //$NON-NLS-2$
                  + sender.getLoginName()
                  + " tried to move a user from/to a community he doesn't manage"); //$NON-NLS-1$

        // The contact is read before the community id changes and saved through ContactsService
        // afterwards, so the saved contact follows the move.
        final var contact = user.getContact(serviceContext);
        user.setCommunityId(newCommunity.getId());
        serviceContext.invokeService("ContactsService",
                                           "savePersonalContact",
                                           user.getIdentity(), contact); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }

  }

  public int getTotalDomains(UserEntry userentry) throws Exception {
    final var user = entityManager.findUserByInfo(userentry);
    // Only super admins may count all communities.
    if (!user.isSuperAdmin())
      throw new NotAuthorizedException("User " //$NON-NLS-1$
          + user.getName()
          + " tried to get the total number of communities");
    return entityManager.countCommunities();
  }

  public int getTotalCommunitiesByManager(UserEntry userentry)
      throws Exception {
    // Counts by fetching rows 0 to 999999 (filter 0, order 1) and taking the array length, so the
    // result never exceeds 999999.
    return getCommunitiesByBlockByManager(userentry, 0, 999999, 0, 1).length;
  }

  public int getTotalCommunities(UserEntry userentry, long communityId)
      throws Exception {
    final var user = entityManager.findUserByInfo(userentry);
    // checkCommunityAccess compares communityId with the caller's domain id, and the value
    // returned is the user count of that community.
    checkCommunityAccess(user, communityId, false);
    return entityManager.countUsersInCommunity(communityId);
  }

  public int getTotalUsers(UserEntry userentry) throws Exception {
    final var user = entityManager.findUserByInfo(userentry);
    // Admin only; the count is limited to the caller's own domain.
    if (!user.isAdmin())
      throw new NotAuthorizedException("User " //$NON-NLS-1$
          + user.getName()
          + " tried to get the total number of users, but it is not the administrator");
    return entityManager.countUsers(user.getDomainId());
  }

  public int getNumUsers(UserEntry userentry, long communityId)
      throws Exception {
    final var user = entityManager.findUserByInfo(userentry);
    final var community = entityManager.findCommunity(communityId);
    // Refused unless the caller manages the community or administers its domain, as
    // isCommunityManager decides.
    checkCommunityReserved(user, community);
    return community.countUsers();
  }

  public Session2[] getDomainsByBlock(UserEntry userentry,
                                                int firstrecord,
                                                int maxrecords, int filterType,
                                                final int order)
      throws Exception {
    final var user = entityManager.findUserByInfo(userentry);
    // Only super admins may list domains.
    if (!user.isSuperAdmin())
      throw new NotAuthorizedException("User " //$NON-NLS-1$
          + user.getName() + " tried to list domains");

    final var results = domainQueries.runPagedQuery(filterType, order,
                                              firstrecord, maxrecords);

    var  domains = new Session2[results.size()];
    var j = 0;
    for (UserDomain thedomain : (List<UserDomain>) results) {
      domains[j++] = thedomain.toInfo();
    }
    // For filter type 2 on database type code 4, the fetched page is reordered by user count in
    // memory by paginateDomains.
    if ((filterType == 2)
        && (DatabaseType.getDatabaseTypeCode() == 4))
      domains = paginateDomains(domains, firstrecord, maxrecords, order);
    return domains;
  }

  public Session2 getDomain(UserEntry userentry, long communityId)
      throws Exception {
    final var user = entityManager.findUserByInfo(userentry);
    // Callers see only their own domain unless they are super admin.
    if ((user.getDomainId() != communityId) && !user.isSuperAdmin())
      throw new NotAuthorizedException("User " //$NON-NLS-1$
          + user.getName()
          + " tried to view a different domain");
    final var domain = entityManager.findUserDomainByKey(communityId);
    return domain.toInfo();
  }

  public CommunityFolder[] getCommunitiesByBlockByManager(
      UserEntry userentry, int firstrecord, int maxrecords,
      int filterType, final int order) throws Exception {
    // No explicit rights check here; the query is keyed by the caller's own account id.
    final var user = entityManager.findUserByInfo(userentry);
    final var communities = communityQueries.runPagedQuery(user
                                                                        .getId(),
                                                                    filterType,
                                                                    order,
                                                                    firstrecord,
                                                                    maxrecords);

    CommunityFolder[] folders = new CommunityFolder[communities.size()];
    int i = 0;
    for (Community thecommunity : (List<Community>) communities) {
      folders[i++] = thecommunity.toFolder();
    }
    return folders;
  }

  public CommunityFolder[] getCommunitiesByBlock(UserEntry userentry,
                                                                 long domainId,
                                                                 int firstrecord,
                                                                 int maxrecords,
                                                                 int filterType,
                                                                 final int order)
      throws Exception {
    final var user = entityManager.findUserByInfo(userentry);
    // The domain id must match the caller's domain unless he is super admin.
    checkCommunityAccess(user, domainId, false);
    final var communities = communityTreeQueries
                                                                .runPagedQuery(domainId,
                                                                                       filterType,
                                                                                       order,
                                                                                       firstrecord,
                                                                                       maxrecords);
    CommunityFolder[] folders = new CommunityFolder[communities.size()];
    int i = 0;
    for (Community thecommunity : (List<Community>) communities) {
      folders[i++] = thecommunity.toFolder();
    }
    // Same in-memory count ordering as getDomainsByBlock, restricted to one domain's communities.
    if ((filterType == 2)
        && (DatabaseType.getDatabaseTypeCode() == 4))
      folders = paginateCommunities(folders, domainId, firstrecord,
                                    maxrecords, order);
    return folders;
  }

  /**
   * Pairs each domain with its user count, sorts the pairs with CountComparator using order, and
   * copies the window starting at firstRecord.
   */
  private Session2[] paginateDomains(final Session2[] domains, int firstRecord,
                                           int numRecords, final int order) throws Exception {
    final var domainCount = new DomainUserCount[domains.length];
    for (int i = 0; i < domains.length; ++i) {
      // Every entry starts at count 0, so a domain with no USERS rows keeps 0 and still takes part
      // in the sort.
      domainCount[i] = new DomainUserCount(this, null);
      domainCount[i].entry = domains[i];
      domainCount[i].count = 0;
    }
    int i = 0;
    final var query = new SqlUpdate(
        "SELECT IDDomain, COUNT(*) AS numusers FROM USERS GROUP BY IDDomain")
        .prepare();
    final var resultSet = query.executeQuery2();
    try {
      // Each grouped row is matched to its domain by a linear scan; rows for domains not in the
      // array are ignored.
      while (resultSet.next()) {
        final long dId = resultSet.getLong(1);
        i = resultSet.getInt(2);
        for (int j = 0; j < domains.length; ++j) {
          if (domains[j].getId() == dId) {
            domainCount[j].count = i;
            break;
          }
        }
      }
    } finally {
      // Closed in finally so a failure while reading rows still releases the result set.
      resultSet.close();
    }
    SortUtil.sort(domainCount, new CountComparator(this, order,
                                                              null));
    // Clamps the window to what remains: with 5 entries, firstRecord 3 and numRecords 10,
    // numRecords becomes 2 and positions 3 and 4 of the sorted array are returned.
    if (numRecords > (domainCount.length - firstRecord))
      numRecords = domainCount.length - firstRecord;
    final var pagedDomains = new Session2[numRecords];
    for (int k = firstRecord; k < (numRecords + firstRecord); ++k)
      pagedDomains[k - firstRecord] = (Session2) domainCount[k].entry;
    return pagedDomains;
  }

  /**
   * Same as paginateDomains, but counts users per community within one domain by binding domainId
   * into the query.
   */
  private CommunityFolder[] paginateCommunities(
      final CommunityFolder[] communities, long domainId, int firstRecord,
      int numRecords, final int order) throws Exception {
    final var communityCount = new DomainUserCount[communities.length];
    for (int i = 0; i < communities.length; ++i) {
      communityCount[i] = new DomainUserCount(this, null);
      communityCount[i].entry = communities[i];
      communityCount[i].count = 0;
    }
    int i = 0;
    ResultSetQuery query = new SqlUpdate(
        "SELECT IDCommunity, COUNT(*) AS numusers FROM USERS WHERE IDDomain=? GROUP BY IDCommunity")
        .prepare();
    // Binds the single placeholder so only users of this domain are grouped.
    query.setLong(1, domainId);
    final var resultSet = query.executeQuery2();
    try {
      while (resultSet.next()) {
        final long cId = resultSet.getLong(1);
        i = resultSet.getInt(2);
        for (int j = 0; j < communities.length; ++j) {
          if (communities[j].getId() == cId) {
            communityCount[j].count = i;
            break;
          }
        }
      }
    } finally {
      resultSet.close();
    }
    SortUtil.sort(communityCount, new CountComparator(this, order,
                                                                 null));
    // Same clamping as paginateDomains: with 4 communities and firstRecord 1, numRecords 10
    // becomes 3.
    if (numRecords > (communityCount.length - firstRecord))
      numRecords = communityCount.length - firstRecord;
    final var pagedCommunities = new CommunityFolder[numRecords];
    for (int k = firstRecord; k < (numRecords + firstRecord); ++k)
      pagedCommunities[k - firstRecord] = (CommunityFolder) communityCount[k].entry;
    return pagedCommunities;
  }

  public CommunityFolder getCommunity(UserEntry userentry,
                                                      long communityId) throws Exception {
    final var user = entityManager.findUserByInfo(userentry);
    final var community = entityManager
        .findCommunity(communityId);
    // Reading one community requires managing it or administering its domain.
    checkCommunityReserved(user, community);
    return community.toFolder();
  }

  public Contact2[] getUsersByBlock(UserEntry userentry,
                                                  long communityId, int firstrecord, int maxrecords,
                                                  int filterType, final int order)
      throws Exception {
    final var user = entityManager.findUserByInfo(userentry);
    final var community = entityManager.findCommunity(communityId);
    checkCommunityReserved(user, community);
    // The rights check runs before the query, so a refused caller triggers no paged read.
    final var users = userQueries.selectUsers(filterType, order,
                                             communityId, firstrecord, maxrecords);
    Contact2[] contacts = new Contact2[users.size()];
    int i = 0;
    for (UserAccount theuser : (List<UserAccount>) users) {
      contacts[i++] = theuser.toInfo();
    }

    return contacts;
  }

  public Contact2 getUser(UserEntry userentry, long userId)
      throws Exception {
    final var user = entityManager.findUserByInfo(userentry);
    final var myUser = entityManager.findUserByKey(userId);
    // Access is judged by the target user's community, not by the caller's own.
    checkCommunityReserved(user, myUser.getCommunity());
    return myUser.toInfo();
  }

  public Contact2[] getUsersByName(UserEntry userentry,
                                                 String arg) throws Exception {
    var user = entityManager.findUserByInfo(userentry);
    // Admin only; the search is not limited to the caller's domain here.
    if (!user.isAdmin())
      throw new NotAuthorizedException("User " //$NON-NLS-1$
          + user.getName()
          + " tried to search for specific users, but it is not the administrator");
    final var searchQuery = searchQueries.createQuery();
    // Appends '%' to make the argument a prefix; String.valueOf turns a null argument into the
    // text "null", giving "null%".
    searchQuery.setString(1, String.valueOf(arg).concat(String.valueOf('%')));
    final var results = searchQuery.all();

    final Contact2[] contacts = new Contact2[results.size()];
    int p = 0;
    for (UserAccount theuser : (List<UserAccount>) results) {
      contacts[p++] = theuser.toInfo();
    }

    return contacts;
  }

  public void deleteCommunities(UserEntry userentry,
                                                 long[] ids) throws Exception {
    // Called before the caller is even resolved, so it runs for refused requests too.
    serviceContext.handleCode(2);
    final var user = entityManager.findUserByInfo(userentry);
    if (!user.isAdmin()) {
      throw new NotAuthorizedException("User " //$NON-NLS-1$
          + user.getName()
          + " tried to delete one or more communities, but it is not the administrator");
    }
    for (int i = 0; i < ids.length; ++i) {
      // The community reported by Community.getCurrentId is refused, and the exception stops the
      // loop after earlier ids were already processed.
      if (ids[i] == Community.getCurrentId())
        throw new FormattedError(
            "The default community cannot be deleted, only renamed");
      final var community = entityManager.findCommunity(ids[i]);
      // Each community is checked against its own domain, so a batch may span domains only for a
      // super admin.
      checkCommunityAccess(user, community.getDomainId(), false);
      entityManager.saveCommunity(entityManager.findCommunity(ids[i]));
    }
  }

  public void deleteDomains(UserEntry userentry,
                                               long[] ids) throws Exception {
    // Called before the super-admin check, as in the other change methods.
    serviceContext.handleCode(2);
    final var user = entityManager.findUserByInfo(userentry);

    if (!user.isSuperAdmin()) {
      throw new NotAuthorizedException("User " //$NON-NLS-1$
          + user.getName() + " tried to delete one or more domains");
    }
    for (int i = 0; i < ids.length; ++i) {
      // The domain reported by UserDomain.getCurrentId is refused; ids before it in the array were
      // already handled.
      if (ids[i] == UserDomain.getCurrentId())
        throw new FormattedError(
            "The default domain cannot be deleted!");
      final var domain = entityManager
          .findUserDomainByKey(ids[i]);
      entityManager.saveUserDomain(domain);
    }
  }

  public void deleteUsers(UserEntry userentry, long[] ids) throws Exception {
    serviceContext.handleCode(2);
    final var user = entityManager.findUserByInfo(userentry);
    // The first pass only validates every id (not the caller, not an admin, caller manages the
    // community), so any refusal happens before the second pass touches a user.
    for (int i = 0; i < ids.length; ++i) {
      if (ids[i] == user.getId())
        throw new FormattedError("You cannot delete your own account!");
      final var myUser = entityManager.findUserByKey(ids[i]);
      if (myUser.isAdmin())
        throw new FormattedError(
            "The administrator cannot be deleted!");
      checkCommunityReserved(user, myUser.getCommunity());
    }
    // Second pass runs only after all ids passed validation, looking each user up again.
    for (int i = 0; i < ids.length; ++i) {
      final var userToDelete = entityManager.findUserByKey(ids[i]);
      entityManager.saveUser(userToDelete);
    }
  }

  public void updateDomain(UserEntry userentry, Session2 domain)
      throws Exception {
    serviceContext.handleCode(2);
    final var user = entityManager.findUserByInfo(userentry);
    // Only super admins may edit domains.
    if (!user.isSuperAdmin())
      throw new NotAuthorizedException("User " //$NON-NLS-1$
          + user.getName() + " tried to edit a domain");
    final var myDomain = entityManager
        .findUserDomainByKey(domain.getId());
    final var oldName = myDomain.getName();
    // On a name change, contacts are renamed through ContactsService before the domain's own name
    // is set below.
    if (!oldName.equals(domain.getName())) {
      // The account found by the caller's domain id supplies the identity for the rename call.
      final var manDomain = serviceContext.getSecurityManager()
          .findUserById(user.getDomainId());
      serviceContext.invokeService("ContactsService",
                                         "renameContactDomain",
                                         manDomain.getIdentity(), oldName,
                                         domain.getName()); //$NON-NLS-1$ //$NON-NLS-2$
    }
    // Hard quota is 1.2 times the value from getEndTime, truncated by the cast: 1000 gives 1200,
    // 999 gives 1198; the soft quota takes the value unchanged.
    myDomain.setDiskQuota((long) (domain.getEndTime() * 1.2));
    myDomain.setDiskQuotaSoft(domain.getEndTime());
    // The title field becomes the description and the name field the new name.
    myDomain.setDescription(domain.getTitle());
    myDomain.setName(domain.getName());
  }

  public void updateCommunity(UserEntry userentry,
                                             CommunityFolder communityfolder) throws Exception {
    serviceContext.handleCode(2);
    final var user = entityManager.findUserByInfo(userentry);
    final var community = entityManager
        .findCommunity(communityfolder.getId());
    // The caller must manage the community or administer its domain.
    checkCommunityReserved(user, community);
    final var oldName = community.getName5();
    // The folder's getJoined value is the soft quota and 1.2 times it, truncated, the hard quota:
    // 500 gives 600; getUrl becomes the description.
    community.setDiskQuotaSoft(communityfolder.getJoined());
    community.setDiskQuota((long) (communityfolder.getJoined() * 1.2));
    community.setDescription(communityfolder.getUrl());
    community.setName(communityfolder.getName());
    // The old name was saved before setName, so the rename call passes both the old and new names.
    if (!oldName.equals(communityfolder.getName())) {
      final var manDomain = serviceContext.getSecurityManager()
          .findUserById(community.getDomainId());
      serviceContext.invokeService("ContactsService",
                                         "renameCommunityFolder",
                                         manDomain.getIdentity(), oldName,
                                         communityfolder.getName()); //$NON-NLS-1$ //$NON-NLS-2$
    }
    UserAccount manager;
    // The folder's description field carries the manager's login name.
    final var communityManager = communityfolder.getDescription();
    // With no manager name, the manager falls back to the account found by the community's domain
    // id. A given name is looked up in the community's own domain.
    if (communityManager == null)
      manager = entityManager.findUserById(community.getDomainId());
    else
      manager = entityManager.findUserByLogin(communityManager,
                                              community.getDomainId());
    // The resolved account replaces the manager with no null check on a failed login lookup.
    community.setManager(manager);

  }

  public Contact2 updateUser(UserEntry userentry, Contact2 user)
      throws Exception {
    serviceContext.handleCode(2);
    final var myself = entityManager.findUserByInfo(userentry);
    final var myUser = entityManager.findUserByKey(user.getId());
    // Only a manager of the target's community, or an admin of its domain, may change the user.
    checkCommunityReserved(myself, myUser.getCommunity());
    // getLastContact supplies the soft quota and 1.2 times it the hard quota; getRecordType
    // supplies the rights.
    myUser.setDiskQuotaSoft(user.getLastContact());
    myUser.setDiskQuota((long) (user.getLastContact() * 1.2));
    myUser.setRights(user.getRecordType());
    // The e-mail value is passed on to addUserToCommunity unless it equals SECRET_KEY; compareTo
    // needs a non-null e-mail.
    if (user.getEmail().compareTo(SECRET_KEY) != 0)
      entityManager.addUserToCommunity(myUser, user.getEmail());
    // Returns the submitted object, not one rebuilt from the stored account.
    return user;
  }

  public CommunityFolder addCommunity(UserEntry userentry,
                                                      CommunityFolder communityfolder) throws Exception {
    // The folder's getExpires value is the domain id; passing true makes allowUserCreation apply
    // to non-super-admins.
    checkCommunityAccess(entityManager.findUserByInfo(userentry),
                         communityfolder.getExpires(), true);
    serviceContext.handleCode(2);
    final var domain = entityManager
        .findUserDomainByKey(communityfolder.getExpires());

    // The label becomes the name and getUrl the description; the hard quota is 1.2 times
    // getJoined, truncated, and the soft quota is getJoined, with 0 as the fourth argument.
    return entityManager
        .createCommunity(domain, communityfolder.getLabel(), communityfolder
                             .getUrl(), 0L, (long) (communityfolder.getJoined() * 1.2),
                         communityfolder.getJoined()).toFolder();
  }

  public Session2 addDomain(UserEntry userentry, Session2 domain,
                                    String admin) throws Exception {
    final var user = entityManager.findUserByInfo(userentry);
    // Only super admins may create domains.
    if (!user.isSuperAdmin())
      throw new NotAuthorizedException("User " //$NON-NLS-1$
          + user.getLoginName()
          + " tried to create a domain");
    serviceContext.handleCode(2);
    // The admin argument is passed with the name, title and quotas, where getEndTime is the soft
    // quota and 1.2 times it the hard quota.
    return (entityManager.createUserDomain(domain.getName(), domain
        .getTitle(), admin, domain.getEndTime(),
                                           (long) (domain.getEndTime() * 1.2))).toInfo();
  }

  public Contact2 addUser(UserEntry userentry, Contact2 user, long id)
      throws Exception {
    final var sender = entityManager.findUserByInfo(userentry);
    final var community = entityManager.findCommunity(id);
    // Creating a user needs the same manager right as reading the community.
    checkCommunityReserved(sender, community);
    serviceContext.handleCode(2);
    // getName2 and getEmail become the login data, with quotas and rights taken as in updateUser.
    final var newUser = entityManager.createUser(community, user
                                                .getName2(), user.getEmail(), (long) (user.getLastContact() * 1.2),
                                            user.getLastContact(), user.getRecordType());
    return newUser.toInfo();
  }

  public Object[] getCommunityUsers(UserEntry userentry, long id)
      throws Exception {
    final var user = entityManager.findUserByInfo(userentry);
    final var c = new Vector<Object>();
    final var community = entityManager.findCommunity(id);
    // The check runs before any user is listed, so a refused caller gets no partial data.
    checkCommunityReserved(user, community);
    // Collects the converted users of listUsers(1) into a Vector and returns them as a plain
    // Object array.
    for (var iterator = community.listUsers(1); iterator.hasNext();) {
      UserAccount user2 = (UserAccount) iterator.next();
      c.add(user2.toInfo());
    }

    return c.toArray();
  }

  /**
   * Super admins always pass; anyone else must be admin, must have allowUserCreation when newUser
   * is true, and must belong to the domain whose id is given, else NotAuthorizedException.
   */
  private void checkCommunityAccess(UserAccount user, long communityId,
                                    boolean newUser) throws Exception {
    if (!user.isSuperAdmin()) {
      if (!user.isAdmin() || (newUser && !allowUserCreation))
        throw new NotAuthorizedException("User " //$NON-NLS-1$
            + user.getName()
            + " tried to operate on a community, but is not the administrator");
      if (user.getDomainId() != communityId)
        throw new NotAuthorizedException(
            "User " //$NON-NLS-1$
                + user.getName()
                + " tried to operate on a community, but is not the administrator");
    }
  }

  private void checkCommunityReserved(UserAccount myself,
                                      Community community) throws Exception {
    // Turns a false result from isCommunityManager into a NotAuthorizedException naming the caller
    // and community.
    if (!isCommunityManager(myself, community))
      throw new NotAuthorizedException(
          "User " //$NON-NLS-1$
              + myself.getName()
              + " tried to access reserved information about community "
              + community.getName5() + ", but is not the manager");
  }

  private boolean isCommunityManager(UserAccount myself,
                                     Community community) throws Exception {
    // Super admins, and admins whose domain is the community's domain, are accepted at once;
    // everyone else passes only when equal to the community's manager.
    if (!myself.isSuperAdmin() && (!myself.isAdmin() || (myself.getDomainId() != community
                                            .getDomainId())))
      return community.getManager().equals(myself);
    return true;
  }

  /**
   * Builds the tree of the community managed by the given user; an
   * administrator also gets the other communities of his domain.
   *
   * @param person
   *     user whose community is populated.
   * @return the community node, or null if the user does not manage his
   *     own community.
   * @throws Exception
   *     on getting info from server.
   */
  public TreeNode populateTree(UserAccount person) throws Exception {
    // Only the manager of his own community gets a tree; a community without a manager, or managed
    // by someone else, yields null.
    final var mycommunity = person.getCommunity();
    if ((mycommunity.getManager() == null)
        || (mycommunity.getManager().getId() != person.getId()))
      return null;
    final var thisEntry = mycommunity.toFolder();

    // Admins get their own node marked pending.
    if (person.isAdmin()) {
      thisEntry.pending = true;
    }

    if (person.isAdmin()) {
      // For admins, every community of the domain other than their own is added as a pending
      // child; non-admins get a single node.
      for (var i = entityManager.iterateUsers(null, null, person.getDomainId()); i
          .hasNext();) {
        final var c = (Community) i.next();
        if (c.getId() != mycommunity.getId()) {
          final var e = c.toFolder();
          e.pending = true;
          thisEntry.addChild(e);
        }
      }
    }
    return thisEntry;
  }

  /**
   * To be called after startup is finished.
   *
   * @see StartupListener#startupCompletedEvent()
   */
  public void startupCompletedEvent() throws Exception {
    // check if we should reset the admin password
    final var adminpwd = serviceContext.getProperties()
        .getString("Security.ResetAdminPassword", false); //$NON-NLS-1$
    // A missing property means no reset, and the method does nothing.
    if (adminpwd != null) {
      // The property is removed through the Configuration service before the new value is applied,
      // so a later restart does not repeat the reset.
      final var admin = serviceContext.getSecurityManager()
          .newUser();
      final var properties = new ArrayList<String>();
      properties.add("Security.ResetAdminPassword"); //$NON-NLS-1$
      serviceContext.invokeService("Configuration",
                                         "removeProperties", admin.getIdentity(),
                                         properties); //$NON-NLS-1$ //$NON-NLS-2$
      // The configured value and the account from newUser are passed to addUserToCommunity.
      serviceContext.getSecurityManager().addUserToCommunity(
          admin, adminpwd);
      // Logged at level -1 so the reset is recorded in the server log.
      serviceContext
          .getLogger()
          .log(
              -1,
              "****** ADMIN PASSWORD RESET ON RESTART AS PER CONFIGURATION ******"); //$NON-NLS-1$
    }
  }

  /**
   * @see ModuleLifecycle#destroy()
   */
  public void destroy() throws Exception {
    // Nothing to do.
  }

  /**
   * @see ModuleLifecycle#init(ServerContext)
   */
  public void init(
      ServerContext _serviceContext)
      throws Exception {
    // Stored first because every later step and every public method depends on it.
    serviceContext = _serviceContext;
    // Registers this instance as the tree populator for "Community", so populateTree is called for
    // that folder type.
    serviceContext.getFolderProvider().registerPopulator("Community", //$NON-NLS-1$
                                                this);
    // Publishes this instance under "CommunityManagerService" so other code can reach it through
    // the context.
    serviceContext.setOption("CommunityManagerService", this);

    // The security manager doubles as the DAO behind every lookup in this class.
    this.entityManager = serviceContext
        .getSecurityManager();

    // Sets the static EmbeddedDatabase.lastAccessTime from a settings long whose key comes from
    // EncodedStrings.decode.
    EmbeddedDatabase.lastAccessTime = EmbeddedDatabase.getSettings().getLong(
        EncodedStrings.decode(-9223371399972103156L), false);

    // Column names by which user pages can be sorted or filtered.
    final String[] propertyNames = {"username", "diskUsage", "lastLogin"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    userQueries = new SimpleUserSelector(
        propertyNames);

    // One name array is shared by the community tree, manager and domain pagers.
    final String[] communitynames = {"name", "diskUsage", "numusers"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    communityTreeQueries = new DomainUserSelector(
        communitynames);

    communityQueries = new DomainPageQuery(communitynames);

    domainQueries = new DomainPager(communitynames);

    searchQueries = new SearchQueries(this,
                                      null);

    HomeServlet.startupPage = defaultResetValue;
    // Read before the EventService registration that follows, so it is set by the time
    // startupCompletedEvent can be called.
    this.allowUserCreation = serviceContext.getProperties().getBooleanDefault("Security.allowUserCreationByVirtualAdmin", true); //$NON-NLS-1$
    // start listen for startup completed
    serviceContext.invokeService("EventService",
                                       "addStartupCompletedListener", this); //$NON-NLS-1$ //$NON-NLS-2$
  }
}
