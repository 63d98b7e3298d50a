/*
 * Implements account administration: creating, updating, listing, moving and deleting domains,
 * communities and users, plus user classes, user groups and disk-usage totals. Most public
 * operations resolve the requester from its UserKey through the CommunityManager store, check
 * rights with hasAccess, requireAccess, requireDomainAccess or an inline system-account test, then
 * read or write through store, ContactService and UserPreferenceService. init must run first,
 * because it fills context, store, userPager, userQuery and the static instance field. User
 * classes and user groups live as preference entries of a domain's account, and listing calls sort
 * and page whole result arrays in memory with the comparator classes.
 */
package com.welrelor.freedom.service;

import com.welrelor.persistency.SqlPersistentObject;
import com.welrelor.data.RecordSource;
import com.welrelor.sql.ListQuery;
import com.welrelor.sql.RowStatement;
import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.Domain;
import com.welrelor.freedom.accounts.FolderSearcher;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.CommunityManagerDatum;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.FreedomOperationNotAuthorizedException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.UserClassDatum;
import com.welrelor.freedom.common.UserDatum;
import com.welrelor.freedom.common.UserDomainDatum;
import com.welrelor.freedom.common.UserGroupDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.UserPreferenceDatum;
import com.welrelor.freedom.common.UserPreferenceGroupDatum;
import com.welrelor.freedom.context2.PathException;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.calendar.ical.DateValue;
import com.welrelor.freedom.api.ConfigValidator;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.api.Service;
import com.welrelor.freedom.api.StartupListener;
import com.welrelor.freedom.api.TreePopulator;
import com.welrelor.freedom.sql.PagedStatementBase;
import com.welrelor.freedom.calendar.ical.LicenseChecker;
import com.welrelor.util.Log;
import com.welrelor.util.WrappedException2;
import com.welrelor.util.FlatteningIterator;
import com.welrelor.util.TaggedListCodec;
import com.welrelor.util.StringUtils;
import com.welrelor.util.TypedProperties;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class UserService implements Service, TreePopulator, StartupListener {

    /**
     * Set once in init; supplies state changes, properties, the cache used by getDomainDirectory
     * and the file store used for disk totals.
     */
    private ServerContext context;
    /**
     * Taken from the server context in init; every account, community and domain lookup or write
     * in this class goes through it.
     */
    private CommunityManager store;

    /**
     * updateUser saves a password only when the submitted one differs from this value, so sending
     * it keeps the current password.
     */
    public static final String blankPassword;

    /**
     * Sort field codes read by CommunitySortComparator and DomainSortComparator; any other value
     * makes those comparators throw.
     */
    public static final int FIELD_NAME = 0;
    public static final int FIELD_DISK = 1;
    public static final int FIELD_USERS = 2;
    public static final int GROUP_KIND_A = 0;
    public static final int GROUP_KIND_B = 1;
    public static final int GROUP_KIND_C = 2;

    public static final int LEVEL_ONE = 1;
    public static final int LEVEL_TWO = 2;

    public static final int SCOPE_NONE = 0;
    public static final int SCOPE_ALL = 1;

    /**
     * init copies whatever this holds at that moment into FolderHandler.id.
     */
    public static String instanceId;
    /**
     * Built in init from three folder names; getUsersByBlock pages users with it and getNumUsers
     * counts them.
     */
    private FolderSearcher userPager;

    /**
     * Read in init with a default of true. When false, requireDomainAccess with checkAdmin set
     * rejects every requester that is not a system account, which blocks addCommunity for domain
     * administrators.
     */
    private boolean communityAdminEnabled;

    /**
     * Created in init; getUsersByName runs it with a name prefix as its first parameter.
     */
    UserQuery userQuery;

    public String getServiceName() {
        return serviceName;
    }

    public void init(ServerContext serverContext) throws Exception {
        this.context = serverContext;
        // Publishes this object through the static instance field before any registration, so code
        // reached from the registrations can already use it.
        instance = this;

        serverContext.getDatumProvider().registerTreePopulator(strings[29], this);
        serverContext.registerHandler(serviceName, this);

        store = serverContext.getCommunityManager();

        // Copies a long setting from DatabaseManager settings into DatabaseManager.lastRunTime
        // once, at startup.
        com.welrelor.freedom.accounts.DatabaseManager.lastRunTime = com.welrelor.freedom.accounts.DatabaseManager.getSettings().getLongChecked(com.welrelor.freedom.calendar.ical.LongText.fromLong(-9223371399972103156L), false);

        // The order of these names is the order FolderSearcher receives them.
        String[] folderNames = new String[]{
            strings[26],
            strings[28],
            strings[27]};

        userPager = new FolderSearcher(folderNames);
        userQuery = new UserQuery();

        com.welrelor.freedom.web.FolderHandler.id = instanceId;

        communityAdminEnabled = serverContext.getProperties().getBoolean(strings[25], true);

        // Defers startupCompletedEvent until the session service reports that startup is complete.
        SessionService.instance.addStartupCompletedListener(this);

        // Listen for preference changes.
        ConfigService.registerPropertiesChangeListener(new ConfigValidator() {
            private static String[] _strings = {
                decodeString(decodeChars("")),
                decodeString(decodeChars(""))
            };

            public void validate(TypedProperties properties) throws Exception {

                // Falls back to 80 when the property is absent.
                int percent = properties.getIntDefault(_strings[1], 80);

                // Accepted range is -1 through 100 inclusive; anything outside it rejects the
                // whole property update.
                if (percent < -1 || percent > 100) {
                    throw new FreedomException(_strings[0]);
                }
            }

            // Runs after an accepted update and re-reads the same key, default 80, into the static
            // UserAccount.quotaWarnPercent.
            public void propertiesUpdated() throws Exception {
                com.welrelor.freedom.accounts.UserAccount.quotaWarnPercent = RuntimeState.getService().getTypedProperties().
                    getIntDefault(_strings[1], 80);
            }

            private static char[] decodeChars(String paramString)
                {
                    char[] arrayOfChar = paramString.toCharArray();
                    if (arrayOfChar.length < 2)
                        arrayOfChar[0] ^= 's';
                    return arrayOfChar;
                }

                // XORs each character in place with one of five values selected by index modulo 5
                // and returns the interned result.
                private static String decodeString(char[] paramArrayOfChar)
                {
                    int j = paramArrayOfChar.length;
                    for (int i = 0; j > i; i++)
                    {
                        char[] arrayOfChar = paramArrayOfChar;
                        int k = i;
                        char c = arrayOfChar[k];
                        int m;
                        switch (i % 5)
                        {
                        case 0:
                            m = 119;
                            break;
                        case 1:
                            m = 102;
                            break;
                        case 2:
                            m = 57;
                            break;
                        case 3:
                            m = 63;
                            break;
                        default:
                            m = 115;
                        }
                        arrayOfChar[k] = (char)(c ^ m);
                    }
                    return new String(paramArrayOfChar).intern();
                }
        });
    }

    public void destroy() throws Exception {
    }

    /**
     * Handler name registered in init and the namespace for the directory cache entries in
     * getDomainDirectory.
     */
    private static final String serviceName;

    public static UserService instance;

    /**
     * Acts only when the property strings[62] is set. It removes that property from the current
     * user class's properties, calls saveUserClassWithName with the property's value, and logs
     * strings[63].
     */
    public void startupCompletedEvent() throws Exception {
        String contactName = context.getTypedProperties().getStringChecked(strings[62], false);

        if (contactName != null) {
            UserAccount sysClass = context.getCommunityManager().getCurrentUserClass();
            ArrayList names = new ArrayList();
            names.add(strings[62]);

            ConfigService.instance.removeProperties(sysClass.getUserKey(), names);
            context.getCommunityManager().saveUserClassWithName(sysClass, contactName);

            Log.logLevel(-1, strings[63]);
        }
    }

    /**
     * Returns null unless the user is recorded as the user class of its own community. Otherwise
     * it returns that community's datum; for system user names it is flagged as administrator and
     * carries every other community of the user's domain as children.
     */
    public Datum populateTree(UserAccount user) throws Exception {
        Community community = user.getUserRecord();
        // getUserClass() is null-checked first because the id comparison would otherwise
        // dereference it.
        if (community.getUserClass() == null || community.getUserClass().getId() != user.getId()) {
            return null;
        }

        CommunityManagerDatum result = community.toDatum();

        // Allow communities based on account type.
        if (user.isSystemUserName()) {
            result.isAdministrator = true;
        }

        // Plain users get only their own community, with isAdministrator left as toDatum set it.
        if (!user.isSystemUserName()) {
            return result;
        }

        // If the user can see all communities, find them.
        Iterator communities = store.searchCommunities(null, null, user.getDomainId());
        while (communities.hasNext()) {
            Community cmt = (Community) communities.next();

            // Skips the user's own community, which is already the root of the result, so it is
            // not inserted under itself.
            if (cmt.getId() != community.getId()) {
                CommunityManagerDatum datum = cmt.toDatum();
                datum.isAdministrator = true;
                result.insert(datum);
            }

            // Like the other item loops in this class, this stops after the current item when
            // MailService.flag is non-zero.
            if (MailService.flag != 0) {
                break;
            }
        }

        return result;
    }

    /**
     * Grants access in three ways, tested left to right with short-circuiting: a system account; a
     * system user name whose domain id equals the community's owner id; or the account recorded as
     * the community's user class. Since && binds tighter than ||, the domain test applies only to
     * the second case.
     */
    private boolean hasAccess(UserAccount requester, Community community) throws Exception {
        boolean hasAccess = requester.isSystemAccount() ||
            requester.isSystemUserName() && requester.getDomainId() == community.getOwnerId() ||
            community.getUserClass().equals(requester);

        return hasAccess;
    }

    private void requireAccess(UserAccount requester, Community community) throws Exception {
        if (!hasAccess(requester, community)) {
            // The message is strings[7], then the requester's name, then strings[19], the
            // community name and strings[18].
            throw new FreedomOperationNotAuthorizedException(strings[7] + requester.getUserName() + strings[19] + community.getName() + strings[18]);
        }
    }

    /**
     * System accounts pass at once. Anyone else must be a system user name, and when checkAdmin is
     * true communityAdminEnabled must also be on; finally their domain must equal domainId. For
     * example, checkAdmin true with the switch off rejects even an administrator of that very
     * domain.
     */
    private void requireDomainAccess(UserAccount requester, long domainId, boolean checkAdmin) throws Exception {
        if (requester.isSystemAccount()) {
            return;
        }

        if (!requester.isSystemUserName() ||
            (checkAdmin && !communityAdminEnabled)) {
            throw new FreedomOperationNotAuthorizedException(strings[7] + requester.getUserName() + strings[16]);
        }

        if (requester.getDomainId() != domainId) {
            throw new FreedomOperationNotAuthorizedException(strings[7] + requester.getUserName() + strings[17]);
        }
    }

    /**
     * Performs no rights check. It returns a lazy iterator over the community's datum map, so
     * accounts are converted only as the caller advances it.
     */
    public Iterator getCommunityUsers(String communityName, long domainId) throws Exception {
        Community community = store.findCommunityByNameAndId(communityName, domainId);

        Iterator result = community.getDatumMap().values().iterator();

        // Map each account to its datum; resources yield null.
        return new FlatteningIterator(result) {
            @Override
            protected Object transform(Object source) {
                try {
                    UserAccount user = (UserAccount) source;

                    if (user.isResource()) {
                        return null;
                    }
                    return user.toUserDatum();
                } catch (Exception e) {
                    // transform cannot declare checked exceptions, so failures from toUserDatum
                    // surface as the unchecked WrappedException2 during iteration.
                    throw new WrappedException2(e);
                }
            }
        };
    }

    /**
     * Requires access to the target community. It creates the account with a hard limit of 1.2
     * times the requested soft quota, truncated to long; for example, a quota of 1000 gives 1200.
     * Status and trial fields are applied after creation.
     */
    public UserDatum addUser(UserKey userKey, UserDatum userDatum, long communityId) throws Exception {
        UserAccount requester = store.getUserClassByKey(userKey);

        Community community = store.getCommunityByUserClassId(communityId);
        requireAccess(requester, community);

        // Mutating operations call setState(2) before their writes; here it comes after the access
        // check, so a refused request changes no state.
        context.setState(2);
        UserAccount userClass = store.createUserClass(community, userDatum.getName(),
                userDatum.getPassword(), (long) (userDatum.getDiskQuota() * 1.2),
                userDatum.getDiskQuota(), userDatum.getUserClass());

        userClass.setStatus(userDatum.getStatus());
        userClass.setTrialDeletion(userDatum.trialDeletion);
        userClass.setTrialExpiration(userDatum.trialExpiration);

        Log.logLevel(33, strings[38] + userClass.getUserName() + strings[37] + describeCommunity(community));

        return userClass.toUserDatum();
    }

    /**
     * Only system accounts may create domains. The hard limit follows the same 1.2 times quota
     * rule, and applyDatum then copies the submitted datum onto the new record.
     */
    public UserDomainDatum addDomain(UserKey userKey, UserDomainDatum domainDatum, String defaultClass) throws Exception {
        UserAccount requester = store.getUserClassByKey(userKey);

        if (!requester.isSystemAccount()) {
            throw new FreedomOperationNotAuthorizedException(strings[7] + requester.getQualifiedName() + strings[72]);
        }

        context.setState(2);
        Domain domain = store.createUsageRecord(domainDatum.getName(),
                domainDatum.getDescription(), defaultClass, (long) (domainDatum.getDiskQuota() * 1.2),
                domainDatum.getDiskQuota(), domainDatum.getMaxusers(), domainDatum.getMaxSyncMLUsers());


        domain.applyDatum(domainDatum);

        Log.logLevel(33, strings[73] + domain.getName());

        return domain.toUserDomainDatum();
    }

    /**
     * Uses requireDomainAccess with checkAdmin true, so the communityAdminEnabled switch decides
     * whether domain administrators may create communities. The hard quota is 1.2 times the soft
     * quota.
     */
    public CommunityManagerDatum addCommunity(UserKey userKey, CommunityManagerDatum cmtDatum) throws Exception {
        UserAccount requester = store.getUserClassByKey(userKey);
        requireDomainAccess(requester, cmtDatum.getIDDomain(), true);

        context.setState(2);

        Community community = store.createCommunity(store.getUsageRecord(cmtDatum.getIDDomain()), cmtDatum.getCommunityName(),
                cmtDatum.getCommunityDescription(), 0, (long) (cmtDatum.getDiskQuota() * 1.2), cmtDatum.getDiskQuota());

        community.setStatus(cmtDatum.getStatus());

        Log.logLevel(33, strings[40] + describeCommunity(community));

        return community.toDatum();
    }

    /**
     * Returns the community name, the separator strings[2] and the owning domain's name, for log
     * lines.
     */
    private String describeCommunity(Community community) throws Exception {
        return "" + community.getName() + strings[2] + community.getDomain().getName();
    }

    /**
     * setState runs before the requester is even resolved. The quota, class, trial and status
     * fields are set before the rename check, so they have been applied even if
     * requireDomainAccess later refuses the rename.
     */
    public UserDatum updateUser(UserKey userKey, UserDatum userDatum) throws Exception {
        context.setState(2);
        UserAccount requester = store.getUserClassByKey(userKey);

        UserAccount userClass = store.loadUserClassById(userDatum.getId());

        requireAccess(requester, userClass.getUserRecord());
        userClass.setDiskQuotaSoft(userDatum.getDiskQuota());
        // The hard limit is recomputed from the new soft quota with the same 1.2 factor used at
        // creation.
        userClass.setLimit((long) (userDatum.getDiskQuota() * 1.2));
        userClass.setClassId(userDatum.getUserClass());
        userClass.setTrialDeletion(userDatum.trialDeletion);
        userClass.setTrialExpiration(userDatum.trialExpiration);

        if (userDatum.getPassword().compareTo(blankPassword) != 0) {
            store.saveUserClassWithName(userClass, userDatum.getPassword());
        }

        userClass.setStatus(userDatum.getStatus());


        if (userDatum.getName() != null && !userDatum.getName().equals(userClass.getUserName())) {
            String oldUsername = userClass.getUserName();
            // If the name changes, the personal contact is updated too.
            requireDomainAccess(requester, userClass.getDomainId(), false);

            store.renameUserClass(userClass, userDatum.getName());

            // Rename personal contact.
            ContactDatum personalContact = ContactService.instance.getPersonalContact(userClass.getUserKey());
            personalContact.setField(strings[26], userDatum.getName());

            // The address field is rewritten only if it still has the generated form of old name,
            // '@' and domain name; any other value set by the user is left untouched.
            if (personalContact.getField(strings[30]).equals(oldUsername + '@' + userClass.getDomain().getName())) {
                personalContact.setField(strings[30], userClass.getQualifiedName());
            }
            ContactService.instance.savePersonalContact(userClass.getUserKey(), personalContact);
        }
        return userClass.toUserDatum();
    }

    public void moveUsersToDomain(UserKey userKey, long srcDomainId, long targetDomainId) throws Exception {
    }

    /**
     * oldName is captured before setName so the folder rename below can compare the old and new
     * names.
     */
    public CommunityManagerDatum updateCommunity(UserKey userKey, CommunityManagerDatum cmtDatum) throws Exception {
        context.setState(2);
        UserAccount requester = store.getUserClassByKey(userKey);
        Community community = store.getCommunityByUserClassId(cmtDatum.getId());

        requireAccess(requester, community);

        String oldName = community.getName();

        community.setDiskQuotaSoft(cmtDatum.getDiskQuota());
        community.setDiskQuota((long) (cmtDatum.getDiskQuota() * 1.2));

        community.setDescription(cmtDatum.getCommunityDescription());
        community.setName(cmtDatum.getName());

        community.setStatus(cmtDatum.getStatus());
        community.setTrialDeletion(cmtDatum.trialDeletion);
        community.setTrialExpiration(cmtDatum.trialExpiration);

        if (!oldName.equals(cmtDatum.getName())) {
            // The folder rename is done with the key of the account found by
            // getUserClassByCommunityId for the community's owner id.
            ContactService.instance.renameCommunityFolder(context.getCommunityManager().getUserClassByCommunityId(community.getOwnerId()).getUserKey(), oldName, cmtDatum.getName());
        }

        String managerName = cmtDatum.getUserManager();
        UserAccount managerClass;

        // Without a manager name, the account for the requester's domain id becomes the manager; a
        // given name is looked up within the community's owner id. writeValues then applies the
        // chosen account.
        if (managerName == null) {
            managerClass = store.getUserClassByCommunityId(requester.getDomainId());

            if (MailService.flag != 0) {
                managerClass = store.getUserClassByNameAndId(managerName, community.getOwnerId());
            }
        } else {
            managerClass = store.getUserClassByNameAndId(managerName, community.getOwnerId());
        }
        community.writeValues(managerClass);

        return community.toDatum();
    }

    /**
     * The license test runs before the requester is resolved. Setting status 0 fails with a
     * security exception when AntispamService.featureEnabled is false and the license expiry is
     * not later than now.
     */
    public UserDomainDatum updateDomain(UserKey userKey, UserDomainDatum domainDatum) throws Exception {
        this.context.setState(2);

        if (domainDatum.getStatus() == 0) {
            if (!AntispamService.featureEnabled) {
                if (LicenseChecker.getLicenseInfo().expiry.getTime() <= new DateValue().absoluteTime()) {
                    throw new FreedomSecurityException(strings[58]);
                }
            }
        }
        UserAccount requester = store.getUserClassByKey(userKey);


        if (!requester.isSystemAccount()) {
            throw new FreedomOperationNotAuthorizedException(strings[7] + requester.getUserName() + strings[57]);
        }

        Domain domain = store.getUsageRecord(domainDatum.getId());

        String oldName = domain.getName();
        // Contacts are renamed from the old name before applyDatum overwrites the domain name.
        if (!oldName.equals(domainDatum.getName())) {
            ContactService.instance.renameContactDomain(context.getCommunityManager().getUserClassByCommunityId(requester.getDomainId()).getUserKey(), oldName, domainDatum.getName());
        }

        domain.applyDatum(domainDatum);

        return domain.toUserDomainDatum();
    }

    /**
     * Two passes. The first validates every id: it rejects the requester itself, any system user
     * name and any account the requester cannot access. Only then does the second pass process the
     * accounts, so one bad id in the list aborts before any account is touched.
     */
    public void deleteUsers(UserKey userKey, long[] ids) throws Exception {
        context.setState(2);

        UserAccount requester = store.getUserClassByKey(userKey);
        // Check if they have permission to delete user classes
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == requester.getId()) {
                throw new LogicException(strings[12]);
            }

            UserAccount userClass = store.loadUserClassById(ids[i]);

            if (userClass.isSystemUserName()) {
                throw new LogicException(strings[11]);
            }

            requireAccess(requester, userClass.getUserRecord());

            if (MailService.flag != 0) {
                break;
            }
        }

        // Phase Two deletes the user classes
        for (int i = 0; i < ids.length; i++) {
            // Each account is reloaded, logged twice at levels 33 and 133, then handed to
            // store.saveUserClass.
            UserAccount userClass = store.loadUserClassById(ids[i]);
            String oldUsername = userClass.getQualifiedName();

            Log.logLevel(33, strings[9] + userClass.getUserName() + strings[10] + describeCommunity(userClass.getUserRecord()));

            Log.logLevel(133, strings[13] + oldUsername);

            store.saveUserClass(userClass);

            if (MailService.flag != 0) {
                break;
            }
        }
    }

    /**
     * System accounts only. Ids are checked and processed in the same loop, so for ids {5,
     * default} domain 5 is handed to saveUsageRecord before the default domain id throws.
     */
    public void deleteDomains(UserKey userKey, long[] ids) throws Exception {
        this.context.setState(2);
        UserAccount requester = store.getUserClassByKey(userKey);

        if (!requester.isSystemAccount()) {
            throw new FreedomOperationNotAuthorizedException(strings[7] + requester.getUserName() + strings[61]);
        }

        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == Domain.getDefaultDomainId()) {
                throw new LogicException(strings[60]);
            }

            Domain usageRecord = store.getUsageRecord(ids[i]);
            Log.logLevel(33, strings[59] + usageRecord.getName());
            store.saveUsageRecord(usageRecord);

            if (MailService.flag != 0) {
                break;
            }
        }
    }

    /**
     * Requires a system user name, then checks each community's domain. As with domains, the
     * checks run inside the processing loop, so earlier ids are already saved when a later id
     * fails.
     */
    public void deleteCommunities(UserKey userKey, long[] ids) throws Exception {
        context.setState(2);
        UserAccount requester = store.getUserClassByKey(userKey);

        if (!requester.isSystemUserName()) {
            throw new FreedomOperationNotAuthorizedException(strings[7] + requester.getUserName() + strings[34]);
        }

        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == Community.getActiveId()) {
                throw new LogicException(strings[33]);
            }

            Community community = store.getCommunityByUserClassId(ids[i]);

            requireDomainAccess(requester, community.getOwnerId(), false);

            Log.logLevel(33, strings[35] + describeCommunity(community));

            store.saveCommunity(community);

            if (MailService.flag != 0) {
                break;
            }
        }
    }

    /**
     * Restricted to system user names. The name followed by '%' is bound as the query's first
     * parameter; for example, "ab" becomes "ab%". The array is sized from the full result, so an
     * early loop stop leaves the rest of its slots null.
     */
    public UserDatum[] getUsersByName(UserKey userKey, String name) throws Exception {
        UserAccount requester = store.getUserClassByKey(userKey);
        if (!requester.isSystemUserName()) {
            throw new FreedomOperationNotAuthorizedException(strings[7] + requester.getUserName() + strings[15]);
        }

        ListQuery query = userQuery.query();
        query.setString(1, name + '%');
        List result = query.list();

        UserDatum[] datums = new UserDatum[result.size()];
        int i = 0;

        Iterator iterator = result.iterator();
        while (iterator.hasNext()) {
            UserAccount userClass = (UserAccount) iterator.next();
            UserDatum datum = userClass.toUserDatum();
            datums[i++] = datum;

            if (MailService.flag != 0) {
                break;
            }
        }
        return datums;
    }

    /**
     * Loads the account and requires access to the community it belongs to before converting it.
     */
    public UserDatum getUser(UserKey userKey, long classId) throws Exception {
        UserAccount requester = store.getUserClassByKey(userKey);
        UserAccount userClass = store.loadUserClassById(classId);
        requireAccess(requester, userClass.getUserRecord());

        return userClass.toUserDatum();
    }

    /**
     * After the community access check, filtering, sorting and paging are all delegated to
     * userPager.searchFolder, which is given the community id.
     */
    public UserDatum[] getUsersByBlock(UserKey userKey, long id, String filter, int startindex, int pagesize, int field,
                                       int order) throws Exception {
        UserAccount currentUser = store.getUserClassByKey(userKey);
        UserAccount requester = currentUser;
        Community community = store.getCommunityByUserClassId(id);

        requireAccess(requester, community);

        List users = userPager.searchFolder(filter, field, order, id, startindex, pagesize);

        UserDatum[] datums = new UserDatum[users.size()];
        int i = 0;

        Iterator iterator = users.iterator();

        while (iterator.hasNext()) {
            UserAccount userClass = (UserAccount) iterator.next();
            UserDatum datum = userClass.toUserDatum();

            datums[i++] = datum;

            if (MailService.flag != 0) {
                break;
            }
        }

        return datums;
    }

    public CommunityManagerDatum getCommunity(UserKey userKey, long id) throws Exception {
        UserAccount requester = store.getUserClassByKey(userKey);
        Community community = store.getCommunityByUserClassId(id);
        requireAccess(requester, community);

        CommunityManagerDatum datum = community.toDatum();
        return datum;
    }

    /**
     * Sorts the caller's array in place, then copies out the window starting at startIndex.
     * toIndex counts the entries left after startIndex and caps pagesize; for example, 25 entries,
     * start 20 and size 10 give 5 entries, 20 to 24.
     */
    private CommunityManagerDatum[] pageCommunities(CommunityManagerDatum[] communities, int startIndex, int pagesize, int field,
                                                    int order) throws Exception {
        Arrays.sort(communities, new CommunitySortComparator(this, field, order));
        int i = 0, toIndex = communities.length - startIndex;

        if (pagesize > toIndex) {
            pagesize = toIndex;
        }
        CommunityManagerDatum[] datums = new CommunityManagerDatum[pagesize];

        for (int x = startIndex; x < (pagesize + startIndex); x++) {
            datums[i++] = communities[x];

            if (MailService.flag != 0) {
                break;
            }
        }
        return datums;
    }

    /**
     * Same in-place sort and window logic as pageCommunities, using DomainSortComparator.
     */
    private UserDomainDatum[] pageDomains(UserDomainDatum[] datums, int startIndex, int pagesize, int field, int order)
            throws Exception {
        Arrays.sort(datums, new DomainSortComparator(this, field, order));
        int i = 0, toIndex = datums.length - startIndex;

        if (pagesize > toIndex) {
            pagesize = toIndex;
        }
        UserDomainDatum[] result = new UserDomainDatum[pagesize];

        for (int x = startIndex; x < (pagesize + startIndex); x++) {
            result[i++] = datums[x];

            if (MailService.flag != 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Lists the communities of the requester's own domain without a rights check. The TreeSet
     * orders datums by their own compareTo and drops any that compare equal.
     */
    public Collection getCommunities(UserKey userKey) throws Exception {
        SortedSet sortedSet = new TreeSet();
        UserAccount requester = store.getUserClassByKey(userKey);

        Iterator iterator = store.searchCommunities(null, null, requester.getDomainId());
        Community community;

        while (iterator.hasNext()) {
            community = (Community) iterator.next();
            sortedSet.add(community.toDatum());

            if (MailService.flag != 0) {
                break;
            }
        }
        return sortedSet;
    }

    /**
     * Checks domain access without the admin switch, then pages the communities selected by the
     * query built with strings[44].
     */
    public CommunityManagerDatum[] getCommunitiesByBlock(UserKey userKey, long domainId, int startIndex, int pageSize, int field,
                                                         int sortDir) throws Exception {
        UserAccount requester = store.getUserClassByKey(userKey);
        requireDomainAccess(requester, domainId, false);

        return queryCommunities(userKey, strings[44], domainId, startIndex, pageSize, field, sortDir);
    }

    /**
     * The SQL is strings[20] plus queryPostfix plus strings[21], with ownerClassId bound as
     * parameter 1. That is a domain id for getCommunitiesByBlock and the requester's id for the
     * manager variant. All rows are loaded and then sorted and paged in memory.
     */
    private CommunityManagerDatum[] queryCommunities(UserKey userKey, String queryPostfix, long ownerClassId,
                                                     int startIndex, int pageSize, int field, int sortDir) throws Exception {
        UserCommunityQuery communityQuery = new UserCommunityQuery(strings[20] + queryPostfix + strings[21]);
        ListQuery query = communityQuery.query();
        query.setLong(1, ownerClassId);
        List cmtList = query.list();
        CommunityManagerDatum[] datums = new CommunityManagerDatum[cmtList.size()];

        int i = 0;

        Iterator iterator = cmtList.iterator();
        while (iterator.hasNext()) {
            Community community = (Community) iterator.next();
            CommunityManagerDatum datum = community.toDatum();
            datums[i++] = datum;

            if (MailService.flag != 0) {
                break;
            }
        }
        return pageCommunities(datums, startIndex, pageSize, field, sortDir);
    }

    /**
     * Needs no rights check beyond resolving the key, because the query is bound to the
     * requester's own id.
     */
    public CommunityManagerDatum[] getCommunitiesByBlockByManager(UserKey userKey, int startIndex, int pageSize, int field,
                                                                  int sortDir) throws Exception {
        UserAccount requester = store.getUserClassByKey(userKey);
        return queryCommunities(userKey, strings[0], requester.getId(), startIndex, pageSize, field,
                sortDir);
    }

    /**
     * Allowed for the requester's own domain or for any system account.
     */
    public UserDomainDatum getDomain(UserKey userKey, long domainId) throws Exception {
        UserAccount requester = store.getUserClassByKey(userKey);

        if (requester.getDomainId() != domainId &&
            !requester.isSystemAccount()) {
            throw new FreedomOperationNotAuthorizedException(strings[7] + requester.getUserName() + strings[39]);
        }

        Domain domain = store.getUsageRecord(domainId);

        return domain.toUserDomainDatum();
    }

    /**
     * Performs no rights check; isFriendlyDomain uses the checked overload instead.
     */
    public UserDomainDatum getDomain(long domainId) throws Exception {
        Domain domain = store.getUsageRecord(domainId);
        return domain.toUserDomainDatum();
    }

    /**
     * System accounts only. Every domain from getDefaultCommunityRecord is converted, and the
     * whole list is sorted and paged in memory.
     */
    public UserDomainDatum[] getDomainsByBlock(UserKey userKey, int startIndex, int pageSize, int field, int sortDir) throws Exception {
        UserAccount requester = store.getUserClassByKey(userKey);

        if (!requester.isSystemAccount()) {
            throw new FreedomOperationNotAuthorizedException(strings[7] + requester.getUserName() + strings[6]);
        }
        ArrayList list = new ArrayList();
        Iterator iterator = store.getDefaultCommunityRecord();

        while (iterator.hasNext()) {
            Domain domain = (Domain) iterator.next();
            UserDomainDatum userDomainDatum = domain.toUserDomainDatum();
            list.add(userDomainDatum);

            if (MailService.flag != 0) {
                break;
            }
        }

        UserDomainDatum[] datum = (UserDomainDatum[]) list.toArray(new UserDomainDatum[list.size()]);
        return pageDomains(datum, startIndex, pageSize, field, sortDir);
    }

    public int getNumUsers(UserKey userKey, long id, String filter) throws Exception {
        UserAccount requester = store.getUserClassByKey(userKey);

        Community community = store.getCommunityByUserClassId(id);

        requireAccess(requester, community);
        // Counting is delegated to userPager with the same community id and filter that
        // getUsersByBlock uses.
        return userPager.countMessages(id, filter);
    }

    /**
     * Counts the requester's own domain only, and requires a system user name.
     */
    public int getTotalUsers(UserKey userKey) throws Exception {
        UserAccount requester = store.getUserClassByKey(userKey);
        if (!requester.isSystemUserName()) {
            throw new FreedomOperationNotAuthorizedException(strings[7] + requester.getUserName() + strings[32]);
        }
        return store.countUserClassesOfCommunity(requester.getDomainId());
    }

    public int getTotalCommunities(UserKey userKey, long classId) throws Exception {
        UserAccount requester = store.getUserClassByKey(userKey);

        // classId is passed where requireDomainAccess expects a domain id, and the same value is
        // given to countCommunityMembers.
        requireDomainAccess(requester, classId, false);
        return store.countCommunityMembers(classId);
    }

    public int getTotalCommunitiesByManager(UserKey userKey) throws Exception {
        // Counts by fetching one page of up to 999999 entries sorted by name (field 0, direction
        // 1) and taking its length, so larger totals are reported as 999999.
        return getCommunitiesByBlockByManager(userKey, 0, 999999, 0, 1).length;
    }

    public int getTotalDomains(UserKey classId) throws Exception {
        UserAccount userClass = store.getUserClassByKey(classId);

        if (!userClass.isSystemAccount()) {
            throw new FreedomOperationNotAuthorizedException(strings[7] + userClass.getUserName() + strings[14]);
        }
        return store.countAllCommunities();
    }

    /**
     * Resolves an id from communityName, looks up the message strings[8] in the user's locale with
     * domainName as its default, finds the community by that text and id, and delegates to the
     * id-based overload.
     */
    public void moveUsers(UserKey userKey, long[] userIds, String domainName, String communityName) throws Exception {
        long domainId = store.getCommunityIdByName(communityName);
        String locale = com.welrelor.freedom.context2.MessageCatalog.getUserLocaleName(userKey);
        String oldName = com.welrelor.freedom.context2.MessageCatalog.getMessageOrDefault(locale, strings[8], domainName);

        Community community = store.findCommunityByNameAndId(oldName, domainId);
        moveUsers(userKey, userIds, community.getId());
    }

    /**
     * Each user is checked and moved in turn, so users earlier in the array are already moved when
     * a later one fails a check. System accounts skip the two domain checks, but every non-system
     * user name must manage both the source and the target community.
     */
    public void moveUsers(UserKey userKey, long[] userIds, long toCommunityId) throws Exception {
        UserAccount requester = store.getUserClassByKey(userKey);
        Community targetCommunity = store.getCommunityByUserClassId(toCommunityId);
        long targetDomainId = targetCommunity.getOwnerId();

        for (int i = 0; i < userIds.length; i++) {
            UserAccount sourceAccount = store.loadUserClassById(userIds[i]);
            // The requester must share the user's domain.
            if (!requester.isSystemAccount() && requester.getDomainId() != sourceAccount.getDomainId()) {
                throw new FreedomSecurityException(strings[49], strings[7] + requester.getQualifiedName() + strings[48]);
            }

            // The user must already be in the target domain.
            if (!requester.isSystemAccount() && sourceAccount.getDomainId() != targetDomainId) {
                throw new FreedomSecurityException(strings[49], strings[7] + requester.getQualifiedName() + strings[47]);
            }

            // Find the users current community.
            Community sourceCommunity = sourceAccount.getUserRecord();

            // Users already in the target community are skipped.
            if (sourceCommunity.getId() != toCommunityId) {
                // If the requester is a community manager, they must manage both source and target community.
                if (!requester.isSystemUserName() &&
                    (!requester.equals(targetCommunity.getUserClass()) || !requester.equals(sourceCommunity.getUserClass()))) {
                    throw new FreedomSecurityException(strings[49], strings[7] + requester.getQualifiedName() + strings[46]);
                }

                // Try to move the account.
                if (sourceAccount.getDomainId() != targetDomainId) {
                    // Only a move across domains reaches this test, so a system user name can
                    // still change community inside its own domain.
                    if (sourceAccount.isSystemUserName()) {
                        // Can't move the master administrator.
                        throw new FreedomSecurityException(strings[45]);
                    }

                    // Move the user class to the new domain.
                    store.moveUserClass(sourceAccount, targetDomainId);
                }

                // Move the user within the domain.
                ContactDatum personalContact = ContactService.instance.getPersonalContact(sourceAccount.getUserKey());
                sourceAccount.setAccountId(targetCommunity.getId());

                ContactService.instance.savePersonalContact(sourceAccount.getUserKey(), personalContact);
            }

            if (MailService.flag != 0) {
                break;
            }
        }
    }

    /**
     * Callable by system accounts, or by system user names acting on their own domain. An id of 0
     * marks a new class: the name must be unused, and the class gets a fresh id and a preference
     * entry under the domain account. The existing-id block then runs too, and the domain's
     * community cache is invalidated at the end.
     */
    public void updateUserClass(UserKey userKey, long domainId, UserClassDatum userClassDatum) throws Exception {
        UserAccount requester = store.findUserClassByKey(userKey);
        UserAccount account = store.getUserClassByCommunityId(domainId);

        // Id 89 is exempt from this call; removeUserClass refuses to remove that same id.
        if (!VirusScanService.enabled && userClassDatum.getId() != 89L) {
            RuntimeState.checkedEighth(20);
        }

        if ((domainId != requester.getDomainId() || !requester.isSystemUserName()) && !requester.isSystemAccount()) {
            throw new FreedomOperationNotAuthorizedException(strings[7] + requester.getQualifiedName() + strings[22]);
        }
        // A new class must not reuse an existing name.
        if (userClassDatum.getId() == 0) {
            if (store.getUserClassDatumByName(domainId, userClassDatum.getName()) != null) {
                throw new FreedomException(strings[24]);
            }
            userClassDatum.setId(RuntimeState.getMonitor().next());

            UserPreferenceService.instance.setUserPreference(account.getUserKey(), strings[23], userClassDatum.getName(), userClassDatum.getPreferenceString());
        }

        // This also runs for a class just created above, since its id is no longer 0. The group is
        // read with the requester's key, but matches are written under the domain account's key.
        if (userClassDatum.getId() != 0) {
            // Now try find the old preference.
            UserPreferenceGroupDatum group = UserPreferenceService.instance.getGroup(requester.getUserKey(), strings[23]);

            boolean found = false;
            Enumeration enumeration = group.children();
            while (enumeration.hasMoreElements()) {
                UserPreferenceDatum preferenceDatum = (UserPreferenceDatum) enumeration.nextElement();

                // Parses the stored preference value with an empty name only to read the class id
                // it carries.
                UserClassDatum classDatum = new UserClassDatum("", preferenceDatum.getValue());

                if (classDatum.getId() == userClassDatum.getId()) {
                    preferenceDatum.setName(userClassDatum.getName());
                    preferenceDatum.setValue(userClassDatum.getPreferenceString());

                    UserPreferenceService.instance.setPreferenceDatum(
                            account.getUserKey(), strings[23], preferenceDatum);
                    found = true;
                }

                if (MailService.flag != 0) {
                    break;
                }
            }

            // Without a matching entry, the class is stored as a new preference under its name.
            if (!found) {
                UserPreferenceService.instance.setUserPreference(account.getUserKey(), strings[23], userClassDatum.getName(), userClassDatum.getPreferenceString());
            }
        }

        store.invalidateCommunityCache(domainId);
    }

    /**
     * Uses the same rights rule as updateUserClass. It deletes the preference named after the
     * stored class under the domain account and invalidates the domain's community cache.
     */
    public void removeUserClass(UserKey userKey, long domainId, long classId) throws Exception {
        UserAccount requester = store.findUserClassByKey(userKey);

        if ((domainId != requester.getDomainId() || !requester.isSystemUserName()) && !requester.isSystemAccount()) {
            throw new FreedomOperationNotAuthorizedException(strings[7] + requester.getQualifiedName() + strings[43]);
        }

        if (classId == 89L) {
            throw new FreedomSecurityException(strings[42], strings[7] + requester.getQualifiedName() + strings[41]);
        }

        UserClassDatum preference = store.getUserClassDatum(domainId, classId);

        UserAccount usageRecord = store.getUserClassByCommunityId(domainId);

        UserPreferenceService.instance.deleteUserPreference(usageRecord.getUserKey(), strings[23], preference.getName());

        store.invalidateCommunityCache(domainId);
    }

    /**
     * updateUserClass calls setId on the datum it receives when that id is 0, so the shared static
     * datum passed here is changed in that case.
     */
    public void createDefaultNormalUserClass(UserKey userKey, long domainId) throws Exception {
        UserClassDatum defaultClass = UserClassDatum.fullPermissionUserClass;
        updateUserClass(userKey, domainId, defaultClass);
    }

    /**
     * Merges the users of every domain into one TreeSet, so entries that compare equal across
     * domains collapse into one.
     */
    public Collection getAllUsers() throws Exception {
        TreeSet result = new TreeSet();
        Iterator iterator = store.getDefaultCommunityRecord();

        while (iterator.hasNext()) {
            Domain domain = (Domain) iterator.next();
            collectDomainUsers(result, domain.getId());

            if (MailService.flag != 0) {
                break;
            }
        }
        return result;
    }

    public Collection getAllUsers(long domainId) throws Exception {
        TreeSet result = new TreeSet();
        collectDomainUsers(result, domainId);
        return result;
    }

    /**
     * Walks the directory's two levels, community name to a map of user name to UserDatum, and
     * adds every UserDatum.
     */
    private void collectDomainUsers(Collection users, long domainId) throws Exception {
        Map directory = getDomainDirectory(domainId);

        Collection communities = directory.values();
        Iterator iterator = communities.iterator();

        while (iterator.hasNext()) {
            Map community = (Map) iterator.next();

            Iterator userIt = community.values().iterator();
            while (userIt.hasNext()) {
                users.add(userIt.next());

                if (MailService.flag != 0) {
                    break;
                }
            }
            if (MailService.flag != 0) {
                break;
            }
        }
    }

    public Collection getAllDomains() throws Exception {
        TreeSet result = new TreeSet();
        Iterator iterator = store.getDefaultCommunityRecord();

        while (iterator.hasNext()) {
            Domain domain = (Domain) iterator.next();
            UserDomainDatum domainDatum = domain.toUserDomainDatum();
            result.add(domainDatum);

            if (MailService.flag != 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Prefixes each community name with its domain in brackets, for example "[sales]team", so
     * same-named communities in different domains stay distinct in the set.
     */
    public Collection getAllCommunities() throws Exception {
        TreeSet result = new TreeSet();

        Iterator iterator = store.getDefaultCommunityRecord();

        while (iterator.hasNext()) {
            Domain domain = (Domain) iterator.next();

            Iterator cmtIterator = store.searchCommunities(null, null, domain.getId());

            while (cmtIterator.hasNext()) {
                Community community = (Community) cmtIterator.next();

                CommunityManagerDatum datum = community.toDatum();
                datum.setName('[' + domain.getName() + ']' + datum.getName());

                result.add(datum);

                if (MailService.flag != 0) {
                    break;
                }
            }
            if (MailService.flag != 0) {
                break;
            }
        }
        return result;
    }

    /**
     * The name is resolved with store.getCommunityIdByName before the cached lookup by id.
     */
    public Map getDomainDirectory(String domainName) throws Exception {
        long domainId = store.getCommunityIdByName(domainName);
        return getDomainDirectory(domainId);
    }

    /**
     * Builds a map from community name to a TreeMap of user name to UserDatum and caches it under
     * serviceName with key strings[31] plus the domain id. Users whose account id matches none of
     * the listed communities are left out. Two communities with the same name end up sharing the
     * map from the later put.
     */
    public Map getDomainDirectory(long domainId) throws Exception {
        String key = strings[31] + domainId;

        Map result = (Map) context.getCachedValue(serviceName, key);
        if (result == null) {
            Map communities = new HashMap();
            result = new TreeMap();

            Iterator cmtIterator = store.searchCommunities(null, null, domainId);

            while (cmtIterator.hasNext()) {
                Community community = (Community) cmtIterator.next();

                // The id-to-name map connects each account's getAccountId value to its community's
                // entry in result.
                communities.put(new Long(community.getId()), community.getName());
                result.put(community.getName(), new TreeMap());

                if (MailService.flag != 0) {
                    break;
                }
            }

            Iterator userIterator = store.getCommunityById(domainId);

            while (userIterator.hasNext()) {
                UserAccount userClass = (UserAccount) userIterator.next();

                String communityName = (String) communities.get(new Long(userClass.getAccountId()));
                if (communityName != null) {
                    Map community = (Map) result.get(communityName);
                    if (community != null) {
                        community.put(userClass.getUserName(), userClass.toUserDatum());
                    }
                }

                if (MailService.flag != 0) {
                    break;
                }
            }

            // Cache the directory for 30 minutes.
            context.recordMetric(serviceName, key, result, 1, 1800000, 300000);
        }
        return result;
    }

    /**
     * Builds exactly the key used by getDomainDirectory; the two key formats must stay identical.
     */
    public void refreshDomainDirectory(long domainId) {
        String key = strings[31] + domainId;
        context.putCachedValue(serviceName, key);
    }

    /**
     * Groups are preference entries under strings[3] of the account found by
     * getUserGroupsommunityId for the domain, and each one is expanded by loadUserGroup and then
     * sorted.
     */
    public UserGroupDatum[] getUserGroups(UserKey userKey, int sortFieldV, int sortDirV) throws Exception {
        UserAccount account = store.getUserClassByCommunityId(userKey.domainId);
        UserKey ownerKey = account.getUserKey();
        account.getDomainId();
        UserPreferenceGroupDatum datum = UserPreferenceService.instance.getGroup(ownerKey, strings[3]);

        UserGroupDatum[] result = new UserGroupDatum[datum.numChildren()];
        int x = 0;

        // The preference must be read _before_ attempting to load groups.
        ArrayList userPrefs = new ArrayList();

        Enumeration enumeration = datum.children();
        while (enumeration.hasMoreElements()) {
            UserPreferenceDatum userPreferenceDatum = (UserPreferenceDatum) enumeration.nextElement();

            userPrefs.add(userPreferenceDatum);

            if (MailService.flag != 0) {
                break;
            }
        }

        Iterator iterator = userPrefs.iterator();
        while (iterator.hasNext()) {
            UserPreferenceDatum userPrefDatum = (UserPreferenceDatum) iterator.next();

            UserGroupDatum userGroupDatum = loadUserGroup(userKey, userPrefDatum.getName(), userPrefDatum.getValue());

            result[x++] = userGroupDatum;

            if (MailService.flag != 0) {
                break;
            }
        }

        // Sort entries
        Arrays.sort(result, new UserGroupComparator(sortFieldV, sortDirV));

        return result;
    }

    /**
     * Uses its own field codes, 1 for name and 2 for member count, not the FIELD_ constants;
     * sortDir 0 again means descending.
     */
    private class UserGroupComparator implements Comparator {
        int sortField;
        int sortDir;
        private static String errorPrefix = decodeString(decodeChars(""));

        UserGroupComparator(int sortFieldV, int sortDirV) {
            sortField = sortFieldV;
            sortDir = sortDirV;
        }

        public int compare(Object o1, Object o2) {
            UserGroupDatum userGroup1 = (UserGroupDatum) o1;
            UserGroupDatum userGroup2 = (UserGroupDatum) o2;
            int cmp;

            switch (sortField) {
                case 1:
                    // Null names compare as empty strings, so groups without a name sort first in
                    // ascending order.
                    cmp = StringUtils.nullToEmpty(userGroup1.getName())
                            .compareToIgnoreCase(StringUtils.nullToEmpty(userGroup2.getName()));
                    break;
                case 2:
                    cmp = userGroup1.numChildren() - userGroup2.numChildren();
                    break;
                default:
                    throw new RuntimeException(errorPrefix + sortField);
            }

            // Return largest to smallest
            if (sortDir == 0) {
                cmp = -cmp;
            }
            return cmp;
        }

        private static char[] decodeChars(String paramString) {
            char[] arrayOfChar = paramString.toCharArray();
            if (arrayOfChar.length < 2)
                arrayOfChar[0] ^= 85;
            return arrayOfChar;
        }

        /**
         * XORs each character in place with one of five values selected by its index modulo 5 and
         * returns the interned result.
         */
        private static String decodeString(char[] paramArrayOfChar) {
            int j = paramArrayOfChar.length;
            for (int i = 0; j > i; i++) {
                char[] arrayOfChar = paramArrayOfChar;
                int k = i;
                char c = arrayOfChar[k];
                int m;
                switch (i % 5) {
                    case 0:
                        m = 73;
                        break;
                    case 1:
                        m = 63;
                        break;
                    case 2:
                        m = 9;
                        break;
                    case 3:
                        m = 62;
                        break;
                    default:
                        m = 85;
                }
                arrayOfChar[k] = (char) (c ^ m);
            }
            return new String(paramArrayOfChar).intern();
        }
    }

    /**
     * Splits the stored value with TaggedListCodec. Entries starting with strings[5] carry a user
     * id after their first two characters, and a non-numeric id makes Long.parseLong throw. Ids
     * whose account no longer exists mark the group for rewriting.
     */
    private UserGroupDatum loadUserGroup(UserKey userKey, String name, String value) throws Exception {
        UserGroupDatum result = new UserGroupDatum(name);
        boolean expunged = false;

        Iterator iterator = TaggedListCodec.entries(value);
        while (iterator.hasNext()) {
            String entry = (String) iterator.next();

            if (entry.startsWith(strings[5])) {
                long userId = Long.parseLong(entry.substring(2));
                UserAccount userClass = store.findUserClassById(userId);

                if (userClass == null) {
                    expunged = true;
                } else {
                    result.insert(userClass.toUserDatum());
                }
            }

            if (MailService.flag != 0) {
                break;
            }
        }

        // Rewrite the group without the accounts that no longer exist.
        if (expunged) {
            // The rewrite keeps only ids of accounts that were found, so any entries without the
            // strings[5] prefix are dropped from the stored group as well.
            long[] userIds = new long[result.numChildren()];
            int x = 0;

            Enumeration children = result.children();
            while (children.hasMoreElements()) {
                UserDatum userDatum = (UserDatum) children.nextElement();

                userIds[x++] = userDatum.getId();

                if (MailService.flag != 0) {
                    break;
                }
            }

            setUserGroup(userKey, name, userIds);
        }

        return result;
    }

    /**
     * Throws FreedomObjectNotFoundException when the domain account has no group preference with
     * that name.
     */
    public UserGroupDatum getUserGroupDatum(UserKey userKey, String name) throws Exception {
        UserAccount groupOwner = store.getUserClassByCommunityId(userKey.domainId);
        UserKey ownerKey = groupOwner.getUserKey();
        groupOwner.getDomainId();
        String userGroup = UserPreferenceService.instance.getUserPreference(ownerKey, strings[3], name);
        if (userGroup == null) {
            throw new FreedomObjectNotFoundException();
        }
        return loadUserGroup(userKey, name, userGroup);
    }

    /**
     * Stores the element as strings[5] followed by the id, which is the form loadUserGroup parses
     * back. The preference is written under the caller's key.
     */
    public void addUserToUserGroup(UserKey userKey, String groupName, long userId) throws Exception {
        UserAccount userClass = store.loadUserClassById(userId);
        UserPreferenceService.instance.updatePreferenceAddElement(userKey, strings[3], groupName, strings[5] + userId);

        Log.logLevel(33, strings[52] + userClass.getUserName() + strings[53] + groupName + strings[2] + userKey.domainName);
    }

    /**
     * Removes each id's element in the strings[5] plus id form and logs one line per removed user.
     */
    public void deleteUsersFromUserGroup(UserKey userKey, String groupName, long[] userIds) throws Exception {
        for (int i = 0; i < userIds.length; i++) {
            UserAccount userClass = store.loadUserClassById(userIds[i]);

            UserPreferenceService.instance.updatePreferenceDeleteElement(userKey, strings[3], groupName, strings[5] + userIds[i]);
            Log.logLevel(33, strings[4] + userClass.getUserName() + strings[1] + groupName + strings[2] + userKey.domainName);

            if (MailService.flag != 0) {
                break;
            }
        }
    }

    public void deleteUserGroup(UserKey userKey, String groupName) throws Exception {
        UserPreferenceService.instance.deleteUserPreference(userKey, strings[3], groupName);
        Log.logLevel(33, strings[36] + groupName + strings[2] + userKey.domainName);
    }

    /**
     * Replaces the whole group under the trimmed name with one element per id, and logs all member
     * names joined by strings[54] in a single message.
     */
    public void setUserGroup(UserKey userKey, String groupName, long[] userIds) throws Exception {
        store.findUserClassByKey(userKey);

        String groupNameT = groupName.trim();

        ArrayList validList = new ArrayList();
        StringBuffer message = new StringBuffer();

        message.append(strings[56] + groupNameT + strings[2] + userKey.domainName + strings[55]);
        for (int i = 0; i < userIds.length; i++) {
            UserAccount userClass = store.loadUserClassById(userIds[i]);
            if (i > 0) {
                message.append(strings[54]);
            }
            message.append(userClass.getUserName());
            validList.add(strings[5] + userIds[i]);

            if (MailService.flag != 0) {
                break;
            }
        }

        Log.logLevel(33, message.toString());
        UserPreferenceService.instance.setPreferenceSet(userKey, strings[3], groupNameT, validList);
    }

    /**
     * Refuses an existing name by throwing FreedomException with the name as argument; otherwise
     * stores an empty set under that name.
     */
    public void createUserGroup(UserKey userKey, String groupName) throws Exception {
        store.findUserClassByKey(userKey);

        Object currentValue = UserPreferenceService.instance.getUserPreference(userKey, strings[3], groupName);

        if (currentValue != null) {
            throw new FreedomException(strings[51], new Object[]{groupName});
        } else {
            UserPreferenceService.instance.setPreferenceSet(userKey, strings[3], groupName, new ArrayList());
            Log.logLevel(33, strings[50] + groupName + strings[2] + userKey.domainName);
        }
    }

    /**
     * Returns the group names of the domain account in ascending order.
     */
    public String[] getUserGroupNames(long domainId) throws Exception {
        UserAccount account = store.getUserClassByCommunityId(domainId);
        UserPreferenceGroupDatum userGroup = UserPreferenceService.instance.getGroup(
                account.getUserKey(), strings[3]);

        String[] result = new String[userGroup.numChildren()];
        int x = 0;

        Enumeration enumeration = userGroup.children();
        while (enumeration.hasMoreElements()) {
            UserPreferenceDatum preferenceDatum = (UserPreferenceDatum) enumeration.nextElement();
            result[x++] = preferenceDatum.getName();

            if (MailService.flag != 0) {
                break;
            }
        }
        Arrays.sort(result);
        return result;
    }

    public String[] getAllUserGroupNames() throws Exception {
        ArrayList result = new ArrayList();

        Iterator iterator = store.getDefaultCommunityRecord();
        while (iterator.hasNext()) {
            Domain domain = (Domain) iterator.next();

            // This local array shadows the static strings field until the end of the loop body, so
            // strings[...] here indexes group names, not messages.
            String[] strings = getUserGroupNames(domain.getId());

            for (int x = 0; x < strings.length; x++) {
                result.add('[' + domain.getName() + ']' + strings[x]);

                if (MailService.flag != 0) {
                    break;
                }
            }
            if (MailService.flag != 0) {
                break;
            }
        }

        String[] resultString = (String[]) result.toArray(new String[result.size()]);
        Arrays.sort(resultString);

        return resultString;
    }

    /**
     * Sums file-store, mail and message-board usage. A PathException from setUsage is kept and
     * logged after the breakdown line instead of propagating, and the total is returned either
     * way.
     */
    public long recalcUserDiskUsage(UserKey userKey) throws Exception {
        UserAccount userClass = store.getUserClassByKey(userKey);
        long fileSpace = context.getFileStore().computeDiskUsage(userClass);
        long mailSpace = MailService.instance.getDiskUsage(userKey);
        long profileSpace = MessageBoardService.instance.getDiskUsage(userKey);

        long total = fileSpace + mailSpace + profileSpace;

        Log.logLevel(2, strings[67] + userClass.getQualifiedName() + strings[64] + userClass.getUsage() + strings[71] + total);

        String exception = null;

        try {
            userClass.setUsage(total);
        } catch (PathException e) {
            exception = e.getMessage();
        }
        context.getErrorLogger().log(133, strings[65] + userClass.getQualifiedName() + strings[66] + total +
                strings[69] + fileSpace + strings[68] + mailSpace +
                strings[70] + profileSpace + ')');
        if (exception != null) {
            Log.logWithCode(133, 3, exception);
        }

        return total;
    }

    /**
     * Adds up recalcUserDiskUsage for every account returned by getCommunityById for the domain;
     * each account's stored usage is updated along the way.
     */
    public long recalcDomainDiskUsage(UserKey userKey, long domainId) throws Exception {
        store.findDefaultUserClass(userKey);
        long space = 0;

        Iterator iterator = store.getCommunityById(domainId);

        while (iterator.hasNext()) {
            UserAccount nextCommunity = (UserAccount) iterator.next();
            UserKey key = nextCommunity.getUserKey();
            space += recalcUserDiskUsage(key);

            if (MailService.flag != 0) {
                break;
            }
        }
        return space;
    }

    /**
     * Adds up recalcDomainDiskUsage over every domain, passing the caller's key down each time.
     */
    public long recalcAllDiskUsage(UserKey userKey) throws Exception {
        store.findDefaultUserClass(userKey);

        long space = 0;
        Iterator iterator = context.getCommunityManager().getDefaultCommunityRecord();

        while (iterator.hasNext()) {
            Domain domain = (Domain) iterator.next();
            long domainId = domain.getId();
            space += recalcDomainDiskUsage(userKey, domainId);

            if (MailService.flag != 0) {
                break;
            }
        }
        return space;
    }

    /**
     * Always false when the antispam feature is off. Otherwise it reads the domain with the
     * current user class's key, so the access rule of getDomain(UserKey, long) applies to that
     * account.
     */
    public boolean isFriendlyDomain(long domainID, long friendDomainID) throws Exception {
        boolean result = false;
        if (AntispamService.featureEnabled) {
            UserAccount userClass = context.getCommunityManager().getCurrentUserClass();
            UserDomainDatum domain = getDomain(userClass.getUserKey(), domainID);
            result = domain.getFriendlyDomainIDs().contains(new Long(friendDomainID));
        }
        return result;
    }

    /**
     * Returns a fixed SQL text, and createRow makes every result row a UserAccount, which
     * getUsersByName relies on when it casts.
     */
    private class UserQuery extends PagedStatementBase {
        private static String label = decodeString(decodeChars(""));

        @Override
        protected SqlPersistentObject createRow() throws Exception {
            return new UserAccount();
        }

        @Override
        protected String buildSql() {
            return label;
        }

        private static char[] decodeChars(String paramString)
            {
                char[] arrayOfChar = paramString.toCharArray();
                if (arrayOfChar.length < 2)
                    arrayOfChar[0] ^= 'z';
                return arrayOfChar;
            }

            /**
             * XORs each character in place with one of five values chosen by index modulo 5, then
             * interns the resulting String.
             */
            private static String decodeString(char[] paramArrayOfChar)
            {
                int j = paramArrayOfChar.length;
                for (int i = 0; j > i; i++)
                {
                    char[] arrayOfChar = paramArrayOfChar;
                    int k = i;
                    char c = arrayOfChar[k];
                    int m;
                    switch (i % 5)
                    {
                    case 0:
                        m = 71;
                        break;
                    case 1:
                        m = 19;
                        break;
                    case 2:
                        m = 41;
                        break;
                    case 3:
                        m = 43;
                        break;
                    default:
                        m = 122;
                    }
                    arrayOfChar[k] = (char)(c ^ m);
                }
                return new String(paramArrayOfChar).intern();
            }
    }

    /**
     * Runs SQL supplied per call and maps each row to a Community; connections and sessions come
     * from DatabaseManager.
     */
    private class UserCommunityQuery extends RowStatement {

        private String sql;

        UserCommunityQuery(String sql) {
            this.sql = sql;
        }

        @Override
        protected String buildSql() throws Exception {
            return sql;
        }

        @Override
        protected Connection openConnection() throws Exception {
            return DatabaseManager.getConnection();
        }

        @Override
        protected RecordSource openSession() throws Exception {
            return DatabaseManager.getQueue();
        }

        @Override
        protected SqlPersistentObject createRow() throws Exception {
            return new Community();
        }
    }

    // Orders ranked entries by rank; direction 0 sorts descending.
    private class RankComparator implements Comparator {
        private int sortDir;

        private RankComparator(int sortDir) {
            this.sortDir = sortDir;
        }

        public int compare(Object o1, Object o2) {
            RankedEntry entry1 = (RankedEntry) o1;
            RankedEntry entry2 = (RankedEntry) o2;
            int cmp = entry1.rank - entry2.rank;
            if (sortDir == 0) {
                cmp = -cmp;
            }
            return cmp;
        }
    }

    private class RankedEntry {
        Object value;
        int rank;
    }

    /**
     * Message fragments, keys and names referenced by index throughout the class; error messages
     * are built as strings[7], a user name and a suffix.
     */
    private static String[] strings = new String[74];

    static {
        blankPassword = decodeString(decodeChars(""));
        serviceName = decodeString(decodeChars(""));
        strings[0] = decodeString(decodeChars(""));
        strings[1] = decodeString(decodeChars(""));
        strings[2] = decodeString(decodeChars(""));
        strings[3] = decodeString(decodeChars(""));
        strings[4] = decodeString(decodeChars(""));
        strings[5] = decodeString(decodeChars(""));
        strings[6] = decodeString(decodeChars(""));
        strings[7] = decodeString(decodeChars(""));
        strings[8] = decodeString(decodeChars(""));
        strings[9] = decodeString(decodeChars(""));
        strings[10] = decodeString(decodeChars(""));
        strings[11] = decodeString(decodeChars(""));
        strings[12] = decodeString(decodeChars(""));
        strings[13] = decodeString(decodeChars(""));
        strings[14] = decodeString(decodeChars(""));
        strings[15] = decodeString(decodeChars(""));
        strings[16] = decodeString(decodeChars(""));
        strings[17] = decodeString(decodeChars(""));
        strings[18] = decodeString(decodeChars(""));
        strings[19] = decodeString(decodeChars(""));
        strings[20] = decodeString(decodeChars(""));
        strings[21] = decodeString(decodeChars(""));
        strings[22] = decodeString(decodeChars(""));
        strings[23] = decodeString(decodeChars(""));
        strings[24] = decodeString(decodeChars(""));
        strings[25] = decodeString(decodeChars(""));
        strings[26] = decodeString(decodeChars(""));
        strings[27] = decodeString(decodeChars(""));
        strings[28] = decodeString(decodeChars(""));
        strings[29] = decodeString(decodeChars(""));
        strings[30] = decodeString(decodeChars(""));
        strings[31] = decodeString(decodeChars(""));
        strings[32] = decodeString(decodeChars(""));
        strings[33] = decodeString(decodeChars(""));
        strings[34] = decodeString(decodeChars(""));
        strings[35] = decodeString(decodeChars(""));
        strings[36] = decodeString(decodeChars(""));
        strings[37] = decodeString(decodeChars(""));
        strings[38] = decodeString(decodeChars(""));
        strings[39] = decodeString(decodeChars(""));
        strings[40] = decodeString(decodeChars(""));
        strings[41] = decodeString(decodeChars(""));
        strings[42] = decodeString(decodeChars(""));
        strings[43] = decodeString(decodeChars(""));
        strings[44] = decodeString(decodeChars(""));
        strings[45] = decodeString(decodeChars(""));
        strings[46] = decodeString(decodeChars(""));
        strings[47] = decodeString(decodeChars(""));
        strings[48] = decodeString(decodeChars(""));
        strings[49] = decodeString(decodeChars(""));
        strings[50] = decodeString(decodeChars(""));
        strings[51] = decodeString(decodeChars(""));
        strings[52] = decodeString(decodeChars(""));
        strings[53] = decodeString(decodeChars(""));
        strings[54] = decodeString(decodeChars(""));
        strings[55] = decodeString(decodeChars(""));
        strings[56] = decodeString(decodeChars(""));
        strings[57] = decodeString(decodeChars(""));
        strings[58] = decodeString(decodeChars(""));
        strings[59] = decodeString(decodeChars(""));
        strings[60] = decodeString(decodeChars(""));
        strings[61] = decodeString(decodeChars(""));
        strings[62] = decodeString(decodeChars(""));
        strings[63] = decodeString(decodeChars(""));
        strings[64] = decodeString(decodeChars(""));
        strings[65] = decodeString(decodeChars(""));
        strings[66] = decodeString(decodeChars(""));
        strings[67] = decodeString(decodeChars(""));
        strings[68] = decodeString(decodeChars(""));
        strings[69] = decodeString(decodeChars(""));
        strings[70] = decodeString(decodeChars(""));
        strings[71] = decodeString(decodeChars(""));
        strings[72] = decodeString(decodeChars(""));
        strings[73] = decodeString(decodeChars(""));
    }

    private static char[] decodeChars(String paramString) {
        char[] arrayOfChar = paramString.toCharArray();
        if (arrayOfChar.length < 2)
            arrayOfChar[0] ^= '}';
        return arrayOfChar;
    }

    /**
     * XORs every character in place with one of five values chosen by its index modulo 5 and
     * returns the interned String, so equal results share one instance.
     */
    private static String decodeString(char[] paramArrayOfChar) {
        int j = paramArrayOfChar.length;
        for (int i = 0; j > i; i++) {
            char[] arrayOfChar = paramArrayOfChar;
            int k = i;
            char c = arrayOfChar[k];
            int m;
            switch (i % 5) {
                case 0:
                    m = 8;
                    break;
                case 1:
                    m = 62;
                    break;
                case 2:
                    m = 25;
                    break;
                case 3:
                    m = 106;
                    break;
                default:
                    m = 125;
            }
            arrayOfChar[k] = (char) (c ^ m);
        }
        return new String(paramArrayOfChar).intern();
    }
}
