/*
 * Administers user accounts, communities and domains on behalf of a signed-in administrator, along
 * with per-domain user classes, named user groups and disk-usage totals. Each public operation
 * first resolves the acting account from its UserKey through entityStore. It then checks rights
 * with isAllowedOn, requireCommunityAccess, requireUserAccess or a direct system-admin or
 * system-user test. The add, update and delete operations for accounts, communities and domains
 * call serviceContext.setState(2) before changing anything. init must run before any other call,
 * because it sets entityStore, serviceContext, the query helpers and the static instance. User
 * classes and user groups are stored as preference entries through PreferenceService, and
 * getDomainDirectory keeps a per-domain map of communities to users in the service context.
 */
package com.welrelor.freedom.mail2;

import com.welrelor.db.DbRecord;
import com.welrelor.db.RecordSession;
import com.welrelor.db.query.QueryExecutor;
import com.welrelor.db.query.QueryTemplate;
import com.welrelor.freedom.attachments.RequestFactory;
import com.welrelor.freedom.cache.ConfigListener;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.cache.ServiceLifecycle;
import com.welrelor.freedom.cache.StartupListener;
import com.welrelor.freedom.cache.TreePopulator;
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
import com.welrelor.freedom.persistence.RangeQueryBase;
import com.welrelor.freedom.files.Messages;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.contactimport.BitEncoder;
import com.welrelor.freedom.contactimport.TimeStamp;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.freedom.user.CommunityManager;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.RowQueryService;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.freedom.user.UserDomain;
import com.welrelor.freedom.web.ActionServlet;
import com.welrelor.util.FlatteningIterator;
import com.welrelor.util.LogFacade;
import com.welrelor.util.TagCodec;
import com.welrelor.util.TextUtils;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.WrappedThrowable;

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
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Serves three roles: a lifecycle service through init and destroy, a tree source through
 * populateTree, and a startup listener through startupCompletedEvent, which init registers.
 */
public class UserService implements ServiceLifecycle, TreePopulator, StartupListener
{
    /**
     * Context handed to init. It supplies configuration, the state flag written before changes,
     * the property store behind the domain directory cache, and the file system used for disk
     * totals.
     */
    private ServerContext serviceContext;
    /**
     * Account, community and domain store taken from context.getServerConfig() in init. Most
     * lookups and writes in this class go through it, so a call made before init finds it null.
     */
    private AccountService entityStore;
    
    /**
     * Set once in the static block. updateUser compares the submitted password with it and leaves
     * the stored password alone when the two are equal.
     */
    public final static String EMPTY_PASSWORD;

    /**
     * Sort field codes for pageCommunities and pageDomains; any other value makes their
     * comparators throw a RuntimeException. UserGroupComparator sorts by name on the value 1, not
     * on SORT_BY_NAME.
     */
    public final static int SORT_BY_NAME = 0;
    public final static int SORT_BY_DISK_USAGE = 1;
    public final static int SORT_BY_NUM_USERS = 2;

    public static final int ACCESS_NONE = 0;
    public static final int ACCESS_OWN = 1;
    public static final int ACCESS_FULL = 2;

    public static final int MODE_READ = 1;
    public static final int MODE_WRITE = 2;

    public static final int ROLE_USER = 0;
    public static final int ROLE_ADMIN = 1;

    /**
     * Static, and copied into ActionServlet.setupWizardUrl only while init runs. It must therefore
     * be assigned before init for the servlet to see it; later assignments are not forwarded.
     */
    public static String setupWizardUrl;

    /**
     * Read from configuration in init, defaulting to true. When it is false, requireUserAccess
     * rejects every strict check made by a system user who is not a system admin.
     */
    private boolean allowCrossDomainAccess;

    /**
     * Fixed in the static block. init stores this service in the context under this key, and
     * getDomainDirectory and refreshDomainDirectory use it as the namespace of their cached
     * entries.
     */
    private final static String SERVICE_NAME;

    /**
     * Returns the same key under which init registers the service as a context attribute.
     */
    public String getServiceName()
    {
        return SERVICE_NAME;
    }

    /**
     * Sixty-nine message fragments, property names and query pieces, all filled by the static
     * block when the class loads. Code refers to them only by index, so moving an entry changes
     * every caller that uses that index.
     */
    private static String[] strings = new String[69];

    /**
     * Wires the service up, and must finish before any other method is called. It publishes
     * instance and the context attribute first, then sets entityStore, the query helpers and the
     * configuration flag, and registers the startup and property listeners last.
     */
    public void init(ServerContext context) throws Exception
    {

        this.serviceContext = context;

        // From here on, other code can see the static instance, even though entityStore and the
        // query helpers below are not yet set.
        instance = this;


        // Registers this object with the datum provider under the key held in strings[18].
        context.getDatumProvider().setHandler(strings[18], this);


        context.setAttribute(SERVICE_NAME, this);

        entityStore = context.getServerConfig();

        // Stores an integer read from ConnectionManager's settings in the static
        // ConnectionManager.startTime. This is the only place in this class that sets it, so the
        // value is fixed when init runs.
        ConnectionManager.startTime = ConnectionManager.getSettings().getIntChecked(BitEncoder.encodeLower(-9223371399972103156L), false);


        // Column names handed to RowQueryService. That searcher backs getUsersByBlock and
        // getNumUsers. The first entry, strings[21], is also the personal-contact field that
        // updateUser rewrites on a rename.
        String[] userFields =
        {
            strings[21],
            strings[17],
            strings[20],
        };

        userSearcher = new RowQueryService(userFields);

        // Built once and reused by getUsersByName, which creates a fresh executor from it on each
        // call.
        userRecordQuery = new UserRecordQuery();

        ActionServlet.setupWizardUrl = setupWizardUrl;

        allowCrossDomainAccess = context.getConfigStore().getBooleanDefault(strings[19], true);

        // register to receive a notification when the server startup has completed.

        SessionEventService.instance.addStartupCompletedListener(this);

        // reject out-of-range percentage values.

        PropertyService.registerPropertiesChangeListener(new ConfigListener()
        {
            // Keys used only by this listener: index 1 is the percentage property name and index 0
            // is the validation error message. Both are produced by the listener's own toXorChars
            // and decodeString pair.
            private static String[] strings = { decodeString(toXorChars("")), decodeString(toXorChars("")) };


            // Accepts values from -1 to 100 inclusive, and uses 80 when the property is absent.
            // For example, 100 and -1 pass, while 101 or -2 throw a FreedomException carrying
            // strings[0].
            public void validate(TypedProperties properties) throws Exception
            {
                int max = properties.getIntDefault(strings[1], 80);

                if (max < -1 || max > 100)
                {
                    throw new FreedomException(strings[0]);
                }
            }

            // Reads the value again from the runtime configuration store instead of using the
            // validated properties, defaulting to 80. It then copies the value into the static
            // UserAccount.maxQuotaPercent.
            public void propertiesUpdated() throws Exception
            {
                UserAccount.maxQuotaPercent = RuntimeContext.getContext().getConfigStore().getIntDefault(strings[1], 80);
            }

            // Converts the text into a char array. When the array is shorter than two, its first
            // character is XORed with 0x61 before decodeString processes it.
            private static char[] toXorChars(String value)
            {
                char[] chars = value.toCharArray();

                if (chars.length < 2)
                {
                    chars[0] = (char) (chars[0] ^ 0x61);
                }

                return chars;
            }

            // XORs each character in place with one of five constants, chosen by the character's
            // index modulo five, so index 0 and index 5 use the same constant. The result is
            // interned so that equal strings share one instance.
            private static String decodeString(char[] chars)
            {
                for (int i = 0, length = chars.length; i < length; i++)
                {
                    char cr = chars[i];

                    char cm;

                    switch (i % 5)
                    {
                        case 0:
                            cm = 0x49;
                            break;
                        case 1:
                            cm = 0x37;
                            break;
                        case 2:
                            cm = 0x38;
                            break;
                        case 3:
                            cm = 0x79;
                            break;
                        default:
                            cm = 0x61;
                            break;
                    }

                    chars[i] = (char) (cr ^ cm);
                }

                return new String(chars).intern();
            }
        });
    }

    /**
     * Does nothing on shutdown; in particular, it does not unregister the listeners added in init.
     */
    public void destroy() throws Exception { }

    /**
     * Called through the listener registered in init once server startup has finished. If the
     * setting in strings[37] is present, it is deleted from the current server account's stored
     * properties, and its value is then passed with that account to saveAccountWithName and
     * logged. If the setting is absent, nothing happens.
     */
    public void startupCompletedEvent() throws Exception
    {
        String defaultDomain = serviceContext.getConfigStore().getStringChecked(strings[37], false);

        if (defaultDomain != null)
        {
            UserAccount user = serviceContext.getServerConfig().getCurrent();

            // removeProperties takes a list of names, so the single key is wrapped in one.
            ArrayList names = new ArrayList();

            names.add(strings[37]);

            // remove the setting from the configuration record once it is applied.
            PropertyService.instance.removeProperties(user.getUserKey(), names);

            // Runs after the property was removed, so if this call fails the setting is already
            // gone and is not found again at the next startup.
            serviceContext.getServerConfig().saveAccountWithName(user, defaultDomain);

            LogFacade.log(-1, strings[36]);
        }
    }

    // TreePopulator interface.

    public Datum populateTree(UserAccount user) throws Exception
    {
        // Read only once, so a change to MailManager.loopBreakFlag during the walk does not end
        // the loop below. Only running out of communities ends it, unless the flag was already set
        // on entry.
        boolean breakLoop = MailManager.loopBreakFlag;


        CommunityManager community = user.getUserRecord();


        // Only the account the community is linked to gets a tree; any other user gets null.
        if (community.getLinkedDatum() == null || community.getLinkedDatum().getId() != user.getId()) return null;

        // Root node of the tree. For a system user, every other community of the user's domain is
        // inserted beneath it.
        CommunityManagerDatum rootDatum = community.toDatum();


        // a system user administers its own community and every other community of the domain.

        if (user.isSystemUser())
        {
            rootDatum.isAdministrator = true;
        }

        if (user.isSystemUser())
        {
            // Yields the CommunityManager records of the user's own domain.
            Iterator users = entityStore.iterateByNames(null, null, user.getDomainId());

            do
            {
                // While breakLoop is false, this is the only way out of the loop: it ends when the
                // iterator runs dry.
                if (!users.hasNext()) { return rootDatum; }

                CommunityManager otherCommunity = (CommunityManager) users.next();

                // The user's own community is already the root, so it is skipped. In a do-while,
                // continue jumps to the while condition, so the walk goes on as long as breakLoop
                // is false.
                if (otherCommunity.getId() == community.getId())
                {
                    continue;
                }

                CommunityManagerDatum communityDatum = otherCommunity.toDatum();

                // Each inserted community carries the same administrator flag as the root.
                communityDatum.isAdministrator = true;

                // add the community to the root datum.

                rootDatum.insert(communityDatum);
            }
            while (!breakLoop);
        }

        // Reached by users who are not system users, carrying only the root. A system user also
        // reaches it when breakLoop was set, after a single pass.
        return rootDatum;
    }

    // System admins may manage any community, system users the communities of their domain,
    // other users only the communities they are linked to.

    private boolean isAllowedOn(UserAccount user, CommunityManager community) throws Exception
    {
        // System admins pass for any community, and system users pass for communities whose domain
        // id equals theirs. Everyone else passes only when the community's linked datum equals the
        // user. For example, a system user of domain 4 is refused a community of domain 7 unless
        // that community is linked to them.
        if (user.isSystemAdmin() || (user.isSystemUser() && user.getDomainId() == community.getDomainId()))
        {
            return true;
        }

        return community.getLinkedDatum().equals(user);
    }

    // throw an exception if the community can't be accessed by the admin.

    private void requireCommunityAccess(UserAccount admin, CommunityManager community) throws Exception
    {
        // Returns quietly when isAllowedOn allows the access. Otherwise the exception text names
        // the admin's login and the community.
        if (isAllowedOn(admin, community)) return;

        throw new FreedomOperationNotAuthorizedException(strings[1] + admin.getLoginName() + strings[32] + community.getName3() + strings[31]);
    }

    // throw an exception if the domain can't be accessed by the admin.

    private void requireUserAccess(UserAccount admin, long domainId, boolean isStrict) throws Exception
    {
        // System admins always pass, and accounts that are not system users always fail. A system
        // user fails a strict check when allowCrossDomainAccess is false, and otherwise passes
        // only for their own domain. For example, with isStrict true and the flag false, a system
        // user of domain 2 is refused even for domain 2. With the flag true, domain 2 passes and
        // domain 3 fails at the last throw.
        if (admin.isSystemAdmin()) return;

        if (!admin.isSystemUser() || (isStrict && !allowCrossDomainAccess))
        {
            throw new FreedomOperationNotAuthorizedException(strings[1] + admin.getLoginName() + strings[30]);
        }

        if (admin.getDomainId() == domainId) return;

        throw new FreedomOperationNotAuthorizedException(strings[1] + admin.getLoginName() + strings[29]);
    }

    // Generic API.

    public Iterator getCommunityUsers(String community, long orgId) throws Exception
    {
        // Looks the community up by name within orgId, walks the values of its data map as
        // UserAccount objects, and hands out a UserDatum for each.
        CommunityManager link = entityStore.getOwnedLinkByName(community, orgId);

        Collection recordCollection = link.getDataMap().values();

        Iterator collectionIterator = recordCollection.iterator();

        FlatteningIterator recordIterator = new FlatteningIterator(collectionIterator)
        {
            protected Object transform(Object original)
            {
                try
                {
                    UserAccount user = (UserAccount) original;

                    // An account with an expired password maps to null instead of a datum.
                    if (user.isPasswordExpired())
                    {
                        return null;
                    }

                    return user.toUserDatum();
                }
                catch (Exception exception)
                {
                    // transform cannot throw checked exceptions, so failures from the account are
                    // rethrown wrapped in WrappedThrowable.
                    throw new WrappedThrowable(exception);
                }
            }
        };

        return recordIterator;
    }

    /**
     * Checks that the admin may act on the target community, sets the state flag, and creates the
     * account. It then applies the status and logs. createAccount receives 1.2 times the disk
     * quota, truncated to a long, ahead of the quota itself. A quota of 500 gives 600, and a quota
     * of 7 gives 8 because the cast drops the .4 of 8.4.
     */
    public UserDatum addUser
            (
                    UserKey adminKey,
                    UserDatum userDatum,
                    long communityId
            ) throws Exception
    {
        UserAccount admin = entityStore.findByKey(adminKey);

        CommunityManager community = entityStore.getLinkById(communityId);

        requireCommunityAccess(admin, community);

        serviceContext.setState(2);

        UserAccount user = entityStore.createAccount
                (
                        community,
                        userDatum.getName(),
                        userDatum.getPassword(),
                        (long) (1.2 * userDatum.getDiskQuota()),
                        userDatum.getDiskQuota(),
                        userDatum.getUserClass()
                );

        // The status is applied after creation rather than passed to createAccount.
        user.setStatus(userDatum.getStatus());

        String summary = describeCommunity(community);

        // Log entry with code 33, built from the new login and the summary from describeCommunity.
        LogFacade.log(33, strings[39] + user.getLoginName() + strings[38] + summary);

        return user.toUserDatum();
    }

    /**
     * Only a system admin may create a domain. The datum supplies the name, description, quota and
     * user limits, and name is passed as the third argument. As with accounts, the first size
     * passed is 1.2 times the quota, so 1000 gives 1200.
     */
    public UserDomainDatum addDomain
            (
                    UserKey adminKey,
                    UserDomainDatum nomain,
                    String name
            ) throws Exception
    {
        UserAccount admin = entityStore.findByKey(adminKey);


        // only the system admin may add a domain.

        if (!admin.isSystemAdmin())
        {
            throw new FreedomOperationNotAuthorizedException(strings[1] + admin.getDisplayName() + strings[63]);
        }

        serviceContext.setState(2);

        UserDomain summary = entityStore.createSummary
                (
                        nomain.getName(),
                        nomain.getDescription(),
                        name,
                        (long) (nomain.getDiskQuota() * 1.2),
                        nomain.getDiskQuota(),
                        nomain.getMaxusers(),
                        nomain.getMaxSyncMLUsers()
                );

        summary.updateStatus(nomain.getStatus());

        LogFacade.log(33, strings[62] + summary.getName4());

        return summary.toDatum();
    }

    /**
     * Uses the strict domain check, so a system user who is not a system admin may add a community
     * only to their own domain, and only while allowCrossDomainAccess is true. The community is
     * created under the domain looked up from the datum, with 0 and then 1.2 times the quota
     * passed ahead of the quota.
     */
    public CommunityManagerDatum addCommunity
            (
                    UserKey adminKey,
                    CommunityManagerDatum communityDatum
            ) throws Exception
    {
        UserAccount admin = entityStore.findByKey(adminKey);

        requireUserAccess(admin, communityDatum.getIDDomain(), true);

        serviceContext.setState(2);

        UserDomain domain = entityStore.getSummaryById(communityDatum.getIDDomain());

        CommunityManager community = entityStore.createLink
                (
                        domain,
                        communityDatum.getCommunityName(),
                        communityDatum.getCommunityDescription(),
                        0,
                        (long) (1.2 * communityDatum.getDiskQuota()),
                        communityDatum.getDiskQuota()
                );

        community.updateStatus(communityDatum.getStatus());

        String summary = describeCommunity(community);

        LogFacade.log(33, strings[55] + summary);

        return community.toDatum();
    }

    /**
     * Builds the community name, then strings[3], then the name of the community's own domain, for
     * use in log lines.
     */
    private String describeCommunity(CommunityManager community) throws Exception
    {
        String summary = "";

        summary += community.getName3() + strings[3] + community.getDomain().getName4();

        return summary;
    }

    /**
     * Sets the state flag before any lookup or check, so it is set even when the admin is refused.
     * Quota, storage limit, class, status and trial times are written first. The password change
     * and the rename follow, and the rename adds a domain check of its own.
     */
    public UserDatum updateUser
            (
                    UserKey adminKey,
                    UserDatum userDatum
            ) throws Exception
    {
        serviceContext.setState(2);

        UserAccount admin = entityStore.findByKey(adminKey);

        UserAccount user = entityStore.fetchById(userDatum.getId());

        requireCommunityAccess(admin, user.getUserRecord());

        // update the quota and user class.

        user.setFileQuota(userDatum.getDiskQuota());

        // Keeps the same 1.2 ratio used on creation, so a quota of 250 gives 300.
        user.setStorageQuota((long) (userDatum.getDiskQuota() * 1.2));

        user.setClassVersion(userDatum.getUserClass());

        // account status

        user.setStatus(userDatum.getStatus());

        // Trial times are taken directly from the datum's public fields, with no range check here.
        user.setTrialDeletionTime(userDatum.trialDeletion);
        user.setTrialExpirationTime(userDatum.trialExpiration);

        // update the password only if it's not set to the empty password.

        if (userDatum.getPassword().compareTo(EMPTY_PASSWORD) != 0)
        {
            entityStore.saveAccountWithName(user, userDatum.getPassword());
        }

        // rename the account if the name changed.

        if (userDatum.getName() != null && !userDatum.getName().equals(user.getLoginName()))
        {
            // Captured before renameAccount, so the contact's old login@domain value can still be
            // recognised below.
            String prevLoginName = user.getLoginName();

            // Renaming needs more than community access: the non-strict domain check lets through
            // only system admins and system users of the account's domain. A community manager who
            // is not a system user therefore gets an exception here, after quota, status and
            // password were already written.
            requireUserAccess(admin, user.getDomainId(), false);

            entityStore.renameAccount(user, userDatum.getName());

            // update personal contact.
            ContactDatum personalContact = ContactService.instance.getPersonalContact(user.getUserKey());

            // The contact field named by strings[21] always takes the new login name; the field in
            // strings[65] below changes only under a condition.
            personalContact.setField(strings[21], userDatum.getName());

            // replace this field only while it still holds the old login@domain value.

            if (personalContact.getField(strings[65]).equals(prevLoginName + '@' + user.getDomain().getName4()))
            {
                // For example, if the old login was old in domain dom and the field still reads
                // old@dom, it becomes the display name; a value edited to anything else is kept.
                personalContact.setField(strings[65], user.getDisplayName());
            }

            // The contact is saved whether or not the second field changed.
            ContactService.instance.savePersonalContact(user.getUserKey(), personalContact);
        }

        return user.toUserDatum();
    }

    public void moveUsersToDomain(UserKey adminKey, long srcDomainId, long dstDomainId) throws Exception
    {
    }

    /**
     * Follows the same shape as updateUser. It sets the state flag, checks access through the
     * community's rights, and writes the fields. It then renames the contact folder if the name
     * changed, and finally links the community to a manager account.
     */
    public CommunityManagerDatum updateCommunity
            (
                    UserKey adminKey,
                    CommunityManagerDatum communityDatum
            ) throws Exception
    {
        serviceContext.setState(2);

        UserAccount admin = entityStore.findByKey(adminKey);

        CommunityManager community = entityStore.getLinkById(communityDatum.getId());

        requireCommunityAccess(admin, community);

        // Captured before setName below, so the comparison further down uses the name as it was on
        // entry.
        String prevCommunityName = community.getName3();

        // update the quota and status.

        community.setThreshold(communityDatum.getDiskQuota());
        // The storage limit is again 1.2 times the disk quota.
        community.setMaxStorage((long) (communityDatum.getDiskQuota() * 1.2));
        community.setLabel(communityDatum.getCommunityDescription());

        community.setName(communityDatum.getName());
        community.updateStatus(communityDatum.getStatus());



        community.setTrialDeletion(communityDatum.trialDeletion);
        community.setTrialExpiration(communityDatum.trialExpiration);

        // rename the community folder if the community name changed.
        if (!prevCommunityName.equals(communityDatum.getName()))
        {
            // The folder rename is done under the key of the account that findByRef returns for
            // the community's domain.
            UserAccount domainManager = serviceContext.getServerConfig().findByRef(community.getDomainId());

            ContactService.instance.renameCommunityFolder(domainManager.getUserKey(), prevCommunityName, communityDatum
                                                                  .getName());
        }

        // A null manager name falls back to the account that findByRef returns for the admin's
        // domain; a given name is looked up in the community's domain. The manager link is set on
        // every update, not only when the name changes.
        String userManagerName = communityDatum.getUserManager();

        UserAccount userManager;

        if (userManagerName == null)
        {
            userManager = entityStore.findByRef(admin.getDomainId());

            if (MailManager.loopBreakFlag)
            {
                userManager = entityStore.findByNameAndId(userManagerName, community.getDomainId());
            }
        }
        else
        {
            userManager = entityStore.findByNameAndId(userManagerName, community.getDomainId());
        }

        community.linkTo(userManager);

        return community.toDatum();
    }

    /**
     * Only system admins may change a domain, but the status check below runs before the admin is
     * looked up. A name change renames contact data before the new values are written.
     */
    public UserDomainDatum updateDomain
            (
                    UserKey adminKey,
                    UserDomainDatum summaryDatum
            ) throws Exception
    {
        serviceContext.setState(2);

        // A status of 0 is refused with a security exception once RequestFactory.deadline is at or
        // before the current absolute time, unless AntispamService.storedPrefEnabled is set. Other
        // statuses skip this check.
        if (summaryDatum.getStatus() == 0 && !AntispamService.storedPrefEnabled && RequestFactory.deadline <= new TimeStamp().getAbsoluteTime())
        {
            throw new FreedomSecurityException(strings[53]);
        }

        // only a system admin may update a domain.

        UserAccount admin = entityStore.findByKey(adminKey);

        if (!admin.isSystemAdmin())
        {
            throw new FreedomOperationNotAuthorizedException(strings[1] + admin.getLoginName() + strings[52]);
        }

        UserDomain summary = entityStore.getSummaryById(summaryDatum.getId());

        // The old name is kept for the contact rename, which runs before setName.
        String prevDomainName = summary.getName4();

        // update contact folders if domain name changed.
        if (!prevDomainName.equals(summaryDatum.getName()))
        {
            UserAccount adminAccount = serviceContext.getServerConfig().findByRef(admin.getDomainId());

            ContactService.instance.renameContactDomain(adminAccount.getUserKey(), prevDomainName, summaryDatum
                                                                .getName());
        }

        // The storage limit is 1.2 times the quota, so 2000 gives 2400; the user limits and status
        // follow.
        summary.setThreshold(summaryDatum.getDiskQuota());
        summary.setMaxStorage((long) (1.2 * summaryDatum.getDiskQuota()));
        summary.setLabel(summaryDatum.getDescription());
        summary.setName(summaryDatum.getName());
        summary.setMaxUsers(summaryDatum.getMaxusers());
        summary.setMaxSyncMlUsers(summaryDatum.getMaxSyncMLUsers());
        summary.updateStatus(summaryDatum.getStatus());

        summary.setTrialDeletion(summaryDatum.trialDeletion);
        summary.setTrialExpiration(summaryDatum.trialExpiration);

        return summary.toDatum();
    }

    /**
     * Works in two passes. The first pass throws on the admin's own id, on a system user, or on an
     * account outside the admin's reach. A bad id anywhere in the array therefore stops the call
     * before the second pass logs or saves any account.
     */
    public void deleteUsers(UserKey adminKey, long[] accountKeys) throws Exception
    {
        serviceContext.setState(2);

        UserAccount admin = entityStore.findByKey(adminKey);

        for (int i = 0; i < accountKeys.length; i++)
        {
            // cannot remove own account

            if (accountKeys[i] == admin.getId())
            {
                throw new LogicException(strings[24]);
            }

            UserAccount targetAcct = entityStore.fetchById(accountKeys[i]);



            // a system user cannot be deleted here.

            if (targetAcct.isSystemUser())
            {
                throw new LogicException(strings[25]);
            }

            requireCommunityAccess(admin, targetAcct.getUserRecord());

            if (MailManager.loopBreakFlag) { break; }
        }

        // Accounts are fetched again by id rather than reused from the first pass.
        for (int i = 0; i < accountKeys.length; i++)
        {
            UserAccount targetAcct = entityStore.fetchById(accountKeys[i]);

            LogFacade.log(33, strings[23] + targetAcct.getLoginName() + strings[22] + describeCommunity(targetAcct.getUserRecord()));

            entityStore.saveAccount(targetAcct);

            if (MailManager.loopBreakFlag) { break; }
        }
    }

    /**
     * System admins only. Unlike deleteUsers, checks and writes share one loop, so ids listed
     * before the default domain's id are already logged and saved when the exception is thrown.
     */
    public void deleteDomains(UserKey adminKey, long[] summaryKeys) throws Exception
    {
        serviceContext.setState(2);

        UserAccount admin = entityStore.findByKey(adminKey);

        if (!admin.isSystemAdmin())
        {
            throw new FreedomOperationNotAuthorizedException(strings[1] + admin.getLoginName() + strings[27]);
        }

        for (int i = 0; i < summaryKeys.length; i++)
        {
            // the default domain cannot be deleted.

            if (summaryKeys[i] == UserDomain.getDefaultDomainId())
            {
                throw new LogicException(strings[28]);
            }

            UserDomain summary = entityStore.getSummaryById(summaryKeys[i]);

            LogFacade.log(33, strings[26] + summary.getName4());

            entityStore.saveSummary(summary);

            if (MailManager.loopBreakFlag) { break; }
        }
    }

    /**
     * Requires a system user. Each community is also checked with the non-strict domain rule, so a
     * system user who is not an admin can handle only their own domain's communities. The id from
     * CommunityManager.getActiveId is refused, and, as in deleteDomains, earlier ids are already
     * processed when a later one fails.
     */
    public void deleteCommunities(UserKey adminKey, long[] summaryKeys) throws Exception
    {
        serviceContext.setState(2);

        UserAccount admin = entityStore.findByKey(adminKey);

        if (!admin.isSystemUser())
        {
            throw new FreedomOperationNotAuthorizedException(strings[1] + admin.getLoginName() + strings[57]);
        }

        for (int i = 0; i < summaryKeys.length; i++)
        {
            if (summaryKeys[i] == CommunityManager.getActiveId())
            {
                throw new LogicException(strings[58]);
            }

            CommunityManager saf = entityStore.getLinkById(summaryKeys[i]);

            requireUserAccess(admin, saf.getDomainId(), false);

            LogFacade.log(33, strings[56] + describeCommunity(saf));

            entityStore.saveLink(saf);

            if (MailManager.loopBreakFlag) { break; }
        }
    }

    // Query for user records by login name prefix.

    private class UserRecordQuery extends RangeQueryBase
    {
        /**
         * Query text shared by all instances, set when the class is loaded.
         */
        private static String queryText = decodeString(toXorChars(""));

        /**
         * Each row becomes a UserAccount, which is why getUsersByName casts its results.
         */
        protected DbRecord createRecord() throws Exception
        {
            return new UserAccount();
        }

        protected String getQuery()
        {
            return queryText;
        }

        /**
         * Same scheme as the outer toXorChars and decodeString pair, with constants of this
         * class's own.
         */
        private static char[] toXorChars(String value)
        {
            char[] chars = value.toCharArray();

            if (chars.length < 2)
            {
                chars[0] = (char) (chars[0] ^ 0x48);
            }

            return chars;
        }

        /**
         * Each character is XORed with the constant selected by its index modulo five; for
         * example, index 8 uses the fourth case.
         */
        private static String decodeString(char[] chars)
        {
            for (int i = 0, length = chars.length; i < length; i++)
            {
                char cr = chars[i];

                char cm;

                switch (i % 5)
                {
                    case 0:
                        cm = 0x50;
                        break;
                    case 1:
                        cm = 0x73;
                        break;
                    case 2:
                        cm = 0x5d;
                        break;
                    case 3:
                        cm = 0x1f;
                        break;
                    default:
                        cm = 0x48;
                        break;
                }

                chars[i] = (char) (cr ^ cm);
            }

            return new String(chars).intern();
        }
    }

    /**
     * Created in init, and null until then.
     */
    UserRecordQuery userRecordQuery;

    /**
     * System users only. Runs the prefix query with the given name plus '%' as its single
     * parameter, so 'ad' becomes 'ad%'. Matches are returned in the order fetchAll gives them.
     */
    public UserDatum[] getUsersByName(UserKey adminKey, String userName) throws Exception
    {
        UserAccount admin = entityStore.findByKey(adminKey);


        if (!admin.isSystemUser())
        {
            throw new FreedomOperationNotAuthorizedException(strings[1] + admin.getLoginName() + strings[16]);
        }

        QueryExecutor executor = userRecordQuery.createExecutor();

        executor.setString
                (
                        1,
                        userName + '%'
                );

        List results = executor.fetchAll();

        UserDatum[] users = new UserDatum[results.size()];

        int i = 0;

        for (Iterator e = results.iterator(); e.hasNext(); )
        {
            UserAccount user = (UserAccount) e.next();

            UserDatum userDatum = user.toUserDatum();

            users[i++] = userDatum;

            if (MailManager.loopBreakFlag) { break; }
        }

        return users;
    }

    /**
     * Access is decided by the community the account belongs to.
     */
    public UserDatum getUser(UserKey adminKey, long userId) throws Exception
    {
        UserAccount admin = entityStore.findByKey(adminKey);

        UserAccount nser = entityStore.fetchById(userId);

        requireCommunityAccess(admin, nser.getUserRecord());

        return nser.toUserDatum();
    }

    /**
     * Built in init from three column names; it serves the paged and counted user lookups.
     */
    private RowQueryService userSearcher;

    /**
     * Checks community access, then asks the searcher for one page. The searcher takes its
     * arguments in a different order from this method: prefix, sortBy, direction, communityId,
     * start, num.
     */
    public UserDatum[] getUsersByBlock
            (
                    UserKey adminKey,
                    long communityId,
                    String prefix,
                    int start, int num,
                    int sortBy, int direction
            ) throws Exception
    {
        // ensure that the admin can access this community.

        UserAccount admin = entityStore.findByKey(adminKey);

        CommunityManager community = entityStore.getLinkById(communityId);

        requireCommunityAccess(admin, community);

        List results = userSearcher.query(prefix, sortBy, direction, communityId, start, num);

        // The array is sized to the whole page; the loop only converts each account to a
        // UserDatum.
        UserDatum[] users = new UserDatum[results.size()];

        int i = 0;

        for (Iterator e = results.iterator(); e.hasNext(); )
        {
            UserAccount user = (UserAccount) e.next();

            UserDatum userDatum = user.toUserDatum();

            users[i++] = userDatum;

            if (MailManager.loopBreakFlag) { break; }
        }

        return users;
    }

    /**
     * Returns the community's datum when isAllowedOn lets the admin act on it.
     */
    public CommunityManagerDatum getCommunity(UserKey adminKey, long communityId) throws Exception
    {
        UserAccount admin = entityStore.findByKey(adminKey);

        CommunityManager community = entityStore.getLinkById(communityId);

        requireCommunityAccess(admin, community);

        return community.toDatum();
    }

    /**
     * Sorts the caller's array in place by the chosen field, then copies num entries starting at
     * start. num is trimmed when it would run past the end.
     */
    private CommunityManagerDatum[] pageCommunities
            (
                    CommunityManagerDatum[] communities,
                    int start, int num,
                    int sortBy, int direction
            ) throws Exception
    {
        // sort, then cull the top parts.
        final int sortField = sortBy;

        Arrays.sort
                (
                        communities,
                        new Comparator()
                        {
                            // Message prefix used when sortField matches no case, built once.
                            private static String errorPrefix = decodeString(toXorChars(""));


                            public int compare(Object o1, Object o2)
                            {
                                CommunityManagerDatum dcln = (CommunityManagerDatum) o1;

                                CommunityManagerDatum dcrn = (CommunityManagerDatum) o2;

                                int value;

                                // Names compare without regard to case, disk usage differences are
                                // cast to int, and member counts are subtracted. Any other
                                // sortField throws with errorPrefix followed by the value.
                                switch (sortField)
                                {
                                    case SORT_BY_NAME:
                                    {
                                        value = dcln.getName().compareToIgnoreCase(dcrn.getName());

                                        break;
                                    }

                                    case SORT_BY_DISK_USAGE:
                                    {
                                        value = (int) (dcln.getDiskUsage() - dcrn.getDiskUsage());

                                        break;
                                    }

                                    case SORT_BY_NUM_USERS:
                                    {
                                        value = dcln.getNumUsers() - dcrn.getNumUsers();

                                        break;
                                    }
                                    default:
                                    {
                                        throw new RuntimeException(errorPrefix + sortField);
                                    }
                                }

                                // The base order is ascending. Direction 0 flips the sign and so
                                // sorts descending; any other value keeps ascending order.
                                if (direction == 0)
                                {
                                    value = -value;
                                }

                                return value;
                            }

                            private static char[] toXorChars(String value)
                            {
                                char[] chars = value.toCharArray();

                                if (chars.length < 2)
                                {
                                    chars[0] = (char) (chars[0] ^ 0x4d);
                                }

                                return chars;
                            }

                            private static String decodeString(char[] chars)
                            {
                                for (int i = 0, length = chars.length; i < length; i++)
                                {
                                    char cr = chars[i];

                                    char cm;

                                    switch (i % 5)
                                    {
                                        case 0:
                                            cm = 0x1a;
                                            break;
                                        case 1:
                                            cm = 0x01;
                                            break;
                                        case 2:
                                            cm = 0x15;
                                            break;
                                        case 3:
                                            cm = 0x37;
                                            break;
                                        default:
                                            cm = 0x4d;
                                            break;
                                    }

                                    chars[i] = (char) (cr ^ cm);
                                }

                                return new String(chars).intern();
                            }
                        }
                );

        // copy out the requested range.

        if (num > communities.length - start)
        {
            // For example, with 10 entries, start 8 and num 5, num becomes 2 and the window holds
            // entries 8 and 9.
            num = communities.length - start;
        }

        CommunityManagerDatum[] window = new CommunityManagerDatum[num];

        int p = 0;

        // p counts from 0 while i runs from start, so window index 0 holds communities[start].
        for (int i = start; i < num + start; i++)
        {
            window[p++] = communities[i];

            if (MailManager.loopBreakFlag) { break; }
        }

        return window;
    }

    /**
     * Same sort-then-window logic as pageCommunities, applied to domain data; here too the
     * caller's array is sorted in place.
     */
    private UserDomainDatum[] pageDomains
            (
                    UserDomainDatum[] domains,
                    int start, int num,
                    int sortBy, int direction
            ) throws Exception
    {
        // sort, then cull the top parts.
        final int sortField = sortBy;

        Arrays.sort
                (
                        domains,
                        new Comparator()
                        {
                            private static String errorPrefix = decodeString(toXorChars(""));


                            public int compare(Object o1, Object o2)
                            {
                                UserDomainDatum dcln = (UserDomainDatum) o1;

                                UserDomainDatum dcrn = (UserDomainDatum) o2;

                                int value;

                                switch (sortField)
                                {
                                    case SORT_BY_NAME:
                                    {
                                        value = dcln.getName().compareToIgnoreCase(dcrn.getName());
                                        break;
                                    }

                                    case SORT_BY_DISK_USAGE:
                                    {
                                        value = (int) (dcln.getDiskUsage() - dcrn.getDiskUsage());

                                        break;
                                    }

                                    case SORT_BY_NUM_USERS:
                                    {
                                        value = dcln.getNumUsers() - dcrn.getNumUsers();

                                        break;
                                    }
                                    default:
                                    {
                                        throw new RuntimeException(errorPrefix + sortField);
                                    }
                                }

                                if (direction == 0)
                                {
                                    value = -value;
                                }

                                return value;
                            }

                            private static char[] toXorChars(String value)
                            {
                                char[] chars = value.toCharArray();

                                if (chars.length < 2)
                                {
                                    chars[0] = (char) (chars[0] ^ 0x45);
                                }

                                return chars;
                            }

                            private static String decodeString(char[] chars)
                            {
                                for (int i = 0, length = chars.length; i < length; i++)
                                {
                                    char cr = chars[i];

                                    char cm;

                                    switch (i % 5)
                                    {
                                        case 0:
                                            cm = 0x1c;
                                            break;
                                        case 1:
                                            cm = 0x20;
                                            break;
                                        case 2:
                                            cm = 0x10;
                                            break;
                                        case 3:
                                            cm = 0x30;
                                            break;
                                        default:
                                            cm = 0x45;
                                            break;
                                    }

                                    chars[i] = (char) (cr ^ cm);
                                }

                                return new String(chars).intern();
                            }
                        }
                );

        // copy out the requested range.

        if (num > domains.length - start)
        {
            // With 3 domains, start 0 and num 20, num becomes 3 and all domains are returned.
            num = domains.length - start;
        }

        UserDomainDatum[] window = new UserDomainDatum[num];

        int p = 0;

        for (int i = start; i < num + start; i++)
        {
            window[p++] = domains[i];

            if (MailManager.loopBreakFlag) { break; }
        }

        return window;
    }

    /**
     * Lists every community of the domain of the account behind adminKey, in iterator order, with
     * no rights check and no paging.
     */
    public Collection getCommunities(UserKey adminKey) throws Exception
    {
        ArrayList communities = new ArrayList();

        UserAccount admin = entityStore.findByKey(adminKey);

        Iterator users = entityStore.iterateByNames(null, null, admin.getDomainId());

        for (; users.hasNext(); )
        {
            CommunityManager user = (CommunityManager) users.next();

            CommunityManagerDatum dcDatum = user.toDatum();

            communities.add(dcDatum);

            if (MailManager.loopBreakFlag) { break; }
        }

        return communities;
    }

    /**
     * Applies the non-strict domain check, then queries the column named by strings[2] for
     * domainId. The results are sorted and paged in memory.
     */
    public CommunityManagerDatum[] getCommunitiesByBlock
            (
                    UserKey adminKey,
                    long domainId,
                    int start, int num,
                    int sortBy, int direction
            ) throws Exception
    {
        UserAccount admin = entityStore.findByKey(adminKey);

        requireUserAccess(admin, domainId, false);

        return queryCommunitiesPage(adminKey, strings[2], domainId, start, num, sortBy, direction);
    }

    /**
     * Builds the statement from strings[13], the column name and strings[12], and binds fieldValue
     * as its only long parameter. Every row is turned into a datum and the full array goes to
     * pageCommunities, so all matching rows are loaded before paging.
     */
    private CommunityManagerDatum[] queryCommunitiesPage
            (
                    UserKey adminKey,
                    String fieldName,
                    long fieldValue,
                    int start, int num,
                    int sortBy, int direction
            ) throws Exception
    {
        // perform a query against the database.

        CommunityQuery communityQuery = new CommunityQuery(strings[13] + fieldName + strings[12]);

        QueryExecutor executor = communityQuery.createExecutor();

        executor.setLong(1, fieldValue);

        List results = executor.fetchAll();

        // convert the database set to an array.

        CommunityManagerDatum[] communities = new CommunityManagerDatum[results.size()];

        int i = 0;

        for (Iterator e = results.iterator(); e.hasNext(); )
        {
            CommunityManager user = (CommunityManager) e.next();

            CommunityManagerDatum communityDatum = user.toDatum();

            communities[i++] = communityDatum;

            if (MailManager.loopBreakFlag) { break; }
        }

        return pageCommunities(communities, start, num, sortBy, direction);
    }

    /**
     * Filters the column in strings[64] against the admin's own account id; no other rights check
     * is made.
     */
    public CommunityManagerDatum[] getCommunitiesByBlockByManager
            (
                    UserKey adminKey,
                    int start, int num,
                    int sortBy, int direction
            ) throws Exception
    {
        UserAccount admin = entityStore.findByKey(adminKey);


        // perform a query against the database.

        return queryCommunitiesPage(adminKey, strings[64], admin.getId(), start, num, sortBy, direction);
    }

    /**
     * An account may read its own domain; for any other domain it must be a system admin. For
     * example, an account of domain 5 asking for domain 6 is refused unless it is a system admin.
     */
    public UserDomainDatum getDomain(UserKey adminKey, long id) throws Exception
    {
        UserAccount admin = entityStore.findByKey(adminKey);


        // a user may also view their own domain.

        if (admin.getDomainId() != id && !admin.isSystemAdmin())
        {
            throw new FreedomOperationNotAuthorizedException(strings[1] + admin.getLoginName() + strings[61]);
        }

        UserDomain domain = entityStore.getSummaryById(id);

        return domain.toDatum();
    }

    /**
     * System admins only. Loads every domain from getRoot into memory, then sorts and pages them
     * with pageDomains.
     */
    public UserDomainDatum[] getDomainsByBlock
            (
                    UserKey adminKey,
                    int start, int num,
                    int sortByColumn,
                    int direction
            ) throws Exception
    {
        UserAccount admin = entityStore.findByKey(adminKey);


        // only system administrators may list domains.

        if (!admin.isSystemAdmin())
        {
            throw new FreedomOperationNotAuthorizedException(strings[1] + admin.getLoginName() + strings[15]);
        }


        // get all of the domains on the system.

        ArrayList domainArrayList = new ArrayList();

        UserDomainDatum[] domains;

        Iterator mynn = entityStore.getRoot();

        while (mynn.hasNext())
        {
            domainArrayList.add(((UserDomain) mynn.next()).toDatum());

            if (MailManager.loopBreakFlag) { break; }
        }

        domains = (UserDomainDatum[]) domainArrayList.toArray(new UserDomainDatum[domainArrayList.size()]);

        return pageDomains(domains, start, num, sortByColumn, direction);
    }

    /**
     * Same community check as getUsersByBlock, and the count is filtered by the same community id
     * and prefix.
     */
    public int getNumUsers(UserKey adminKey, long communityId, String prefix) throws Exception
    {
        UserAccount admin = entityStore.findByKey(adminKey);

        CommunityManager community = entityStore.getLinkById(communityId);

        requireCommunityAccess(admin, community);

        return userSearcher.countRows(communityId, prefix);
    }

    /**
     * System users only; counts by the admin's domain id through countByRef.
     */
    public int getTotalUsers(UserKey adminKey) throws Exception
    {
        UserAccount admin = entityStore.findByKey(adminKey);

        if (!admin.isSystemUser())
        {
            throw new FreedomOperationNotAuthorizedException(strings[1] + admin.getLoginName() + strings[54]);
        }

        return entityStore.countByRef(admin.getDomainId());
    }

    /**
     * Applies the non-strict domain check, then counts the domain's communities with countById.
     */
    public int getTotalCommunities(UserKey adminKey, long domainId) throws Exception
    {
        UserAccount admin = entityStore.findByKey(adminKey);

        requireUserAccess(admin, domainId, false);

        return entityStore.countById(domainId);
    }

    public int getTotalCommunitiesByManager(UserKey adminKey) throws Exception
    {
        // Asks for 999999 entries from 0, so pageCommunities trims num to the array length. With
        // 42 matching communities the result has 42 entries, which is the count returned. Every
        // row is loaded and sorted to get it.
        CommunityManagerDatum[] result = getCommunitiesByBlockByManager(adminKey, 0, 999999, SORT_BY_NAME, 1);

        return result.length;
    }

    /**
     * System admins only; countAll runs over the whole store.
     */
    public int getTotalDomains(UserKey adminKey) throws Exception
    {
        UserAccount admin = entityStore.findByKey(adminKey);


        if (!admin.isSystemAdmin())
        {
            throw new FreedomOperationNotAuthorizedException(strings[1] + admin.getLoginName() + strings[0]);
        }

        return entityStore.countAll();
    }

    /**
     * Resolves the domain id from its name with getCountByName. It maps communityName through
     * Messages in the admin's locale, using key strings[35] with the given name as the default. It
     * then finds that community in the domain and delegates to the id-based moveUsers.
     */
    public void moveUsers
            (
                    UserKey adminKey,
                    long[] accountKeys,
                    String communityName, String domainName
            ) throws Exception
    {
        // get the key of the target community.

        CommunityManager community = null;


        long domainId = entityStore.getCountByName(domainName);

        String realCommunityName = Messages.getMessageWithDefault(Messages.getLocaleFor(adminKey), strings[35], communityName);

        community = entityStore.getOwnedLinkByName(realCommunityName, domainId);

        moveUsers(adminKey, accountKeys, community.getId());
    }

    /**
     * Moves each account into the target community, checking one account at a time, so accounts
     * earlier in the array are already moved when a later one fails. Non-admins need both the
     * account and the community to be in their own domain. For example, a non-admin of domain 3
     * moving a domain-3 account into a domain-5 community fails the second check.
     */
    public void moveUsers
            (
                    UserKey adminKey,
                    long[] userKeys,
                    long communityKey
            ) throws Exception
    {
        UserAccount admin = entityStore.findByKey(adminKey);

        CommunityManager community = entityStore.getLinkById(communityKey);

        long dstDomainId = community.getDomainId();

        for (int i = 0; i < userKeys.length; i++)
        {
            UserAccount dstAccount = entityStore.fetchById(userKeys[i]);


            // you must be in the same domain as the target account.

            if (!admin.isSystemAdmin() && admin.getDomainId() != dstAccount.getDomainId())
            {
                throw new FreedomSecurityException(strings[10], strings[1] + admin.getDisplayName() + strings[9]);
            }


            // and you must be in the same domain as the target community.

            if (!admin.isSystemAdmin() && dstAccount.getDomainId() != dstDomainId)
            {
                throw new FreedomSecurityException(strings[10], strings[1] + admin.getDisplayName() + strings[8]);
            }

            // The account's current community, used both to skip moves into the same community and
            // for the manager check below.
            CommunityManager srcCommunity = dstAccount.getUserRecord();



            // users already in the target community are skipped.

            if (srcCommunity.getId() != communityKey)
            {
                // non administrators can only move users they manage into communities they manage.

                if (!admin.isSystemUser() && (!admin.equals(community.getLinkedDatum()) || !admin.equals(srcCommunity.getLinkedDatum())))
                {
                    throw new FreedomSecurityException(strings[10], strings[1] + admin.getDisplayName() + strings[11]);
                }

                // do the move; enforce the domain first.

                if (dstAccount.getDomainId() != dstDomainId)
                {
                    // Only a system admin can reach this with an account outside the target
                    // domain, because the two domain checks above refuse everyone else.
                    entityStore.assignAccount(dstAccount, dstDomainId);
                }

                // The contact is read before the community id changes and saved after, so the
                // personal contact is written again once the account points at its new community.
                ContactDatum linkContact = dstAccount.getContactDatum(serviceContext);

                dstAccount.setUserId(community.getId());

                ContactService.instance.savePersonalContact(dstAccount.getUserKey(), linkContact);
            }

            if (MailManager.loopBreakFlag) { break; }
        }
    }

    /**
     * Adds or updates a user class kept as a preference of the account that findByRef returns for
     * the domain. Id 0 means a new class: its name must be unused in the domain, and it gets a
     * fresh id and is stored. Then, for new and existing classes alike, the class preferences read
     * through the caller's key are scanned for the id. Matches are rewritten with the new name and
     * value; if none matched, the class is stored under its name.
     */
    public void updateUserClass
            (
                    UserKey authoritativeKey,
                    long domainId,
                    UserClassDatum userClass
            ) throws Exception
    {
        UserAccount initializer = entityStore.loadByKey(authoritativeKey);

        UserAccount operator = entityStore.findByRef(domainId);

        if (!VirusScanner.available && userClass.getId() != 89)
        {
            RuntimeContext.shiftRight3(20);
        }



        // the user must be in the domain, or a system admin

        if (domainId != initializer.getDomainId() && !initializer.isSystemAdmin())
        {
            throw new FreedomOperationNotAuthorizedException(strings[1] + initializer.getDisplayName() + strings[45]);
        }

        // adding a new user class.
        // verify that there's no other class in the list with this name already

        if (userClass.getId() == 0)
        {
            if (entityStore.getClassDatumByName(domainId, userClass.getName()) != null)
            {
                throw new FreedomException(strings[47]);
            }

            // setId changes the datum passed in, so the caller's object keeps the new id after
            // this call.
            userClass.setId(RuntimeContext.getProvider().nextId());

            PreferenceService.instance.setUserPreference(operator.getUserKey(), strings[46], userClass.getName(), userClass
                                                                 .getPreferenceString());
        }

        // get the preference group.

        if (userClass.getId() != 0)
        {
            UserPreferenceGroupDatum group = PreferenceService.instance.getGroup(initializer.getUserKey(), strings[46]);

            UserPreferenceDatum prefDatum = null;

            boolean found = false;

            for (Enumeration e = group.children(); e.hasMoreElements(); )
            {
                prefDatum = (UserPreferenceDatum) e.nextElement();

                // The class id is read back from each stored value by parsing it into a temporary
                // UserClassDatum with an empty name.
                UserClassDatum tempDatum = new UserClassDatum("", prefDatum.getValue());

                // Every matching entry is rewritten, not only the first, and the loop carries on
                // after a match.
                if (tempDatum.getId() == userClass.getId())
                {
                    prefDatum.setName(userClass.getName());
                    prefDatum.setValue(userClass.getPreferenceString());
                    PreferenceService.instance.setPreferenceDatum(operator.getUserKey(), strings[46], prefDatum);
                    found = true;
                }

                if (MailManager.loopBreakFlag) { break; }
            }

            if (!found)
            {
                PreferenceService.instance.setUserPreference(operator.getUserKey(), strings[46], userClass.getName(), userClass
                                                                     .getPreferenceString());
            }
        }

        // Runs after all preference writes, for new and existing classes alike.
        entityStore.evictById(domainId);
    }

    /**
     * Only users of the domain or system admins pass, and class id 89 is always refused. The class
     * is looked up by domain and id, and its preference is deleted by name from the account that
     * findByRef returns for the domain.
     */
    public void removeUserClass(UserKey userKey, long userDomainKey, long userClassKey) throws Exception
    {
        UserAccount user = entityStore.loadByKey(userKey);



        // the user must be in the domain, or a system admin

        if (userDomainKey != user.getDomainId() && !user.isSystemAdmin())
        {
            throw new FreedomOperationNotAuthorizedException(strings[1] + user.getDisplayName() + strings[49]);
        }

        if (userClassKey == 89)
        {
            throw new FreedomSecurityException(strings[51], strings[1] + user.getDisplayName() + strings[50]);
        }

        UserClassDatum classDatum = entityStore.getClassDatum(userDomainKey, userClassKey);

        UserAccount defaultUserClass = entityStore.findByRef(userDomainKey);

        PreferenceService.instance.deleteUserPreference(defaultUserClass.getUserKey(), strings[46], classDatum.getName());

        entityStore.evictById(userDomainKey);
    }

    /**
     * Delegates with the shared UserClassDatum.fullPermissionUserClass. If that datum's id is 0,
     * updateUserClass assigns one with setId, so the shared object keeps that id for every later
     * caller.
     */
    public void createDefaultNormalUserClass(UserKey domainAdminKey, long domainId) throws Exception
    {
        updateUserClass(domainAdminKey, domainId, UserClassDatum.fullPermissionUserClass);
    }

    // Tree population support.

    public Collection getAllUsers() throws Exception
    {
        Collection itemCollection = new TreeSet();

        // roots of the tree for user addresses are the domain nodes.

        Iterator domainIterator = entityStore.getRoot();

        while (domainIterator.hasNext())
        {
            UserDomain domain = (UserDomain) domainIterator.next();

            addDomainUsers(itemCollection, domain.getId());

            if (MailManager.loopBreakFlag) { break; }
        }

        return itemCollection;
    }

    // return the users of a single domain.

    public Collection getAllUsers(long domainId) throws Exception
    {
        Collection itemCollection = new TreeSet();

        addDomainUsers(itemCollection, domainId);

        return itemCollection;
    }

    /**
     * Flattens getDomainDirectory's map, from community name to login map, into the given
     * collection. When a cached directory exists, the result reflects that cached map.
     */
    private void addDomainUsers(Collection itemCollection, long domainId) throws Exception
    {
        // gather the users of each community.

        Map communities = getDomainDirectory(domainId);

        for (Iterator userIterator = communities.values().iterator(); userIterator.hasNext(); )
        {
            Map userMap = (Map) userIterator.next();

            for (Iterator l = userMap.values().iterator(); l.hasNext(); )
            {
                itemCollection.add(l.next());

                if (MailManager.loopBreakFlag) { break; }
            }

            if (MailManager.loopBreakFlag) { break; }
        }
    }

    /**
     * Domain data for every domain, in TreeSet order.
     */
    public Collection getAllDomains() throws Exception
    {
        Collection itemCollection = new TreeSet();

        Iterator domains = entityStore.getRoot();

        while (domains.hasNext())
        {
            UserDomain summary = (UserDomain) domains.next();

            UserDomainDatum domainDatum = summary.toDatum();

            itemCollection.add(domainDatum);

            if (MailManager.loopBreakFlag) { break; }
        }

        return itemCollection;
    }

    /**
     * Communities of all domains, each datum renamed to '[domain]community'. For example,
     * community sales in domain east becomes '[east]sales'.
     */
    public Collection getAllCommunities() throws Exception
    {
        Collection itemCollection = new TreeSet();

        Iterator domains = entityStore.getRoot();

        while (domains.hasNext())
        {
            UserDomain domain = (UserDomain) domains.next();

            Iterator communities = entityStore.iterateByNames(null, null, domain.getId());

            while (communities.hasNext())
            {
                CommunityManagerDatum communityDatum = ((CommunityManager) communities.next()).toDatum();

                communityDatum.setName('[' + domain.getName4() + ']' + communityDatum.getName());

                itemCollection.add(communityDatum);

                if (MailManager.loopBreakFlag) { break; }
            }

            if (MailManager.loopBreakFlag) { break; }
        }

        return itemCollection;
    }

    /**
     * Resolves the domain id by name with getCountByName, then uses the id-based directory.
     */
    public Map getDomainDirectory(String domainName) throws Exception
    {
        long domainId = entityStore.getCountByName(domainName);

        return getDomainDirectory(domainId);
    }

    // Cached map of community name to the community's users.

    public Map getDomainDirectory(long domainId) throws Exception
    {
        String propertyName = strings[14] + domainId;

        Map summaryMap = (Map) serviceContext.getProperty(SERVICE_NAME, propertyName);

        if (summaryMap == null)
        {
            // mapping for locating community names given a community id.

            HashMap communityMap = new HashMap();

            // Keyed by community name, so the communities come out sorted by name.
            summaryMap = new TreeMap();

            Iterator communityIterator = entityStore.iterateByNames(null, null, domainId);

            while (communityIterator.hasNext())
            {
                CommunityManager community = (CommunityManager) communityIterator.next();

                // Id-to-name lookup for the user pass; the id is boxed because HashMap keys are
                // objects. When two communities share a name, the second replaces the first's
                // empty user map, and both ids lead to that one map, so their users end up
                // together.
                communityMap.put(new Long(community.getId()), community.getName3());

                // records under a community.

                TreeMap userMap = new TreeMap();

                summaryMap.put(community.getName3(), userMap);

                if (MailManager.loopBreakFlag) { break; }
            }

            // now walk the tree adding users to the communities.

            Iterator userIterator = entityStore.getRecordById(domainId);

            while (userIterator.hasNext())
            {
                UserAccount user = (UserAccount) userIterator.next();

                // find the community for this user.

                String communityName = (String) communityMap.get(new Long(user.getCommunityId()));

                // Users whose community id is not among the domain's communities are left out.
                if (communityName != null)
                {
                    // find the map of users for this community.

                    Map hostMap = (Map) summaryMap.get(communityName);

                    if (hostMap != null)
                    {
                        hostMap.put(user.getLoginName(), user.toUserDatum());
                    }
                }

                if (MailManager.loopBreakFlag) { break; }
            }

            // Stores the built map under the same name that getProperty reads, so later calls can
            // reuse it.
            serviceContext.recordMetric(SERVICE_NAME, propertyName, summaryMap, 1, 1800000, 300000);
        }

        return summaryMap;
    }

    /**
     * Uses the same property name as getDomainDirectory, so it addresses that domain's cached map.
     */
    public void refreshDomainDirectory(long domainId)
    {
        String propertyName = strings[14] + domainId;

        serviceContext.setProperty(SERVICE_NAME, propertyName);
    }

    /**
     * Orders user groups for getUserGroups. Sort field 1 compares names without regard to case,
     * treating null as empty, and SORT_BY_NUM_USERS (2) compares member counts. Any other value,
     * including SORT_BY_NAME, throws, and sortDirection 0 reverses the order.
     */
    private class UserGroupComparator implements Comparator
    {
        int sortField;
        int sortDirection;

        private static String errorPrefix = decodeString(toXorChars(""));


        UserGroupComparator(int sortField, int sortDirection)
        {
            this.sortField = sortField;
            this.sortDirection = sortDirection;
        }

        public int compare(Object o1, Object o2)
        {
            UserGroupDatum dcln = (UserGroupDatum) o1;

            UserGroupDatum dcrn = (UserGroupDatum) o2;

            int value;

            switch (sortField)
            {
                case 1:
                {
                    String dcln_name = TextUtils.nullToEmpty(dcln.getName());

                    String dcrn_name = TextUtils.nullToEmpty(dcrn.getName());

                    value = dcln_name.compareToIgnoreCase(dcrn_name);

                    break;
                }

                case SORT_BY_NUM_USERS:
                {
                    value = dcln.numChildren() - dcrn.numChildren();

                    break;
                }
                default:
                {
                    throw new RuntimeException(errorPrefix + sortField);
                }
            }

            if (sortDirection == 0)
            {
                value = -value;
            }

            return value;
        }

        private static char[] toXorChars(String value)
        {
            char[] chars = value.toCharArray();

            if (chars.length < 2)
            {
                chars[0] = (char) (chars[0] ^ 0x31);
            }

            return chars;
        }

        private static String decodeString(char[] chars)
        {
            for (int i = 0, length = chars.length; i < length; i++)
            {
                char cr = chars[i];

                char cm;

                switch (i % 5)
                {
                    case 0:
                        cm = 0x68;
                        break;
                    case 1:
                        cm = 0x74;
                        break;
                    case 2:
                        cm = 0x3c;
                        break;
                    case 3:
                        cm = 0x36;
                        break;
                    default:
                        cm = 0x31;
                        break;
                }

                chars[i] = (char) (cr ^ cm);
            }

            return new String(chars).intern();
        }
    }

    /**
     * Reads the group entries from the preferences of the account that findByRef returns for the
     * key's domain. Each group is built with its members, and the result is sorted with
     * UserGroupComparator.
     */
    public UserGroupDatum[] getUserGroups
            (
                    UserKey adminKey,
                    int sortBy,
                    int direction
            ) throws Exception
    {
        UserAccount authoritative = entityStore.findByRef(adminKey.domainId);

        UserKey authKey = authoritative.getUserKey();

        long domainId = authoritative.getDomainId();

        UserPreferenceGroupDatum group = PreferenceService.instance.getGroup(authKey, strings[6]);

        UserGroupDatum[] result = new UserGroupDatum[group.numChildren()];

        int i = 0;

        ArrayList children = new ArrayList();

        // Every entry is copied into a list before any group is built, since building a group can
        // rewrite stored preferences through setUserGroup.
        for (Enumeration e = group.children(); e.hasMoreElements(); )
        {
            children.add((UserPreferenceDatum) e.nextElement());

            if (MailManager.loopBreakFlag) { break; }
        }

        for (Iterator e = children.iterator(); e.hasNext(); )
        {
            UserPreferenceDatum datum = (UserPreferenceDatum) e.next();

            UserGroupDatum groupDatum = buildUserGroup(adminKey, datum.getName(), datum.getValue());

            result[i++] = groupDatum;

            if (MailManager.loopBreakFlag) { break; }
        }

        Arrays.sort(result, new UserGroupComparator(sortBy, direction));

        return result;
    }

    /**
     * Splits the stored value into tokens with TagCodec. Each token starting with strings[5]
     * carries a user id after its first two characters, and other tokens are ignored. Found users
     * become members, while a missing user sets purge and the surviving ids are stored back. For
     * example, stored ids 5, 9 and 12 with 9 gone are saved as 5 and 12.
     */
    private UserGroupDatum buildUserGroup(UserKey adminKey, String name, String value) throws Exception
    {
        UserGroupDatum groupDatum = new UserGroupDatum(name);

        boolean purge = false;

        Iterator stringIterator = TagCodec.iterate(value);

        while (stringIterator.hasNext())
        {
            String xkey = (String) stringIterator.next();

            if (xkey.startsWith(strings[5]))
            {
                // Long.parseLong throws NumberFormatException if the rest of the token is not a
                // number.
                long userId = Long.parseLong(xkey.substring(2));

                UserAccount user = entityStore.loadById(userId);

                if (user == null)
                {
                    purge = true;

                    if (MailManager.loopBreakFlag) { groupDatum.insert(user.toUserDatum()); }
                }
                else
                {
                    groupDatum.insert(user.toUserDatum());
                }
            }

            if (MailManager.loopBreakFlag) { break; }
        }

        // ids of missing users are dropped from the stored group.

        if (purge)
        {
            long[] userIds = new long[groupDatum.numChildren()];

            int i = 0;

            for (Enumeration e = groupDatum.children(); e.hasMoreElements(); )
            {
                UserDatum datum = (UserDatum) e.nextElement();

                userIds[i++] = datum.getId();

                if (MailManager.loopBreakFlag) { break; }
            }

            // save the cleansed list.

            setUserGroup(adminKey, name, userIds);
        }

        return groupDatum;
    }

    /**
     * Reads one group's stored value from the domain account's preferences; a missing group raises
     * FreedomObjectNotFoundException.
     */
    public UserGroupDatum getUserGroupDatum(UserKey adminKey, String userGroupKey) throws Exception
    {
        UserAccount authoritative = entityStore.findByRef(adminKey.domainId);

        UserKey authKey = authoritative.getUserKey();

        long domainId = authoritative.getDomainId();

        String value = PreferenceService.instance.getUserPreference(authKey, strings[6], userGroupKey);

        if (value == null)
        {
            throw new FreedomObjectNotFoundException();
        }

        return buildUserGroup(adminKey, userGroupKey, value);
    }

    /**
     * Appends strings[5] followed by the id, the token form that buildUserGroup parses, to the
     * named group in adminKey's preferences, then logs.
     */
    public void addUserToUserGroup
            (
                    UserKey adminKey,
                    String name, long userKey
            ) throws Exception
    {
        UserAccount user = entityStore.fetchById(userKey);

        PreferenceService.instance.updatePreferenceAddElement(adminKey, strings[6], name, strings[5] + userKey);

        LogFacade.log(33, strings[33] + user.getLoginName() + strings[34] + name + strings[3] + adminKey.domainName);
    }

    /**
     * Removes one member token at a time and logs it, so members removed before a failing id stay
     * removed.
     */
    public void deleteUsersFromUserGroup
            (
                    UserKey adminKey,
                    String name, long[] userKeys
            ) throws Exception
    {
        for (int i = 0; i < userKeys.length; i++)
        {
            UserAccount user = entityStore.fetchById(userKeys[i]);

            PreferenceService.instance.updatePreferenceDeleteElement(adminKey, strings[6], name, strings[5] + userKeys[i]);

            LogFacade.log(33, strings[7] + user.getLoginName() + strings[4] + name + strings[3] + adminKey.domainName);

            if (MailManager.loopBreakFlag) { break; }
        }
    }

    /**
     * Deletes the whole group entry, then logs its name with the admin's domain name.
     */
    public void deleteUserGroup(UserKey adminKey, String userGroupKey) throws Exception
    {
        PreferenceService.instance.deleteUserPreference(adminKey, strings[6], userGroupKey);

        LogFacade.log(33, strings[48] + userGroupKey + strings[3] + adminKey.domainName);
    }

    /**
     * Trims the name, then replaces the group's whole member set with the given ids. Each id is
     * fetched for its login, and all logins go into a single log entry.
     */
    public void setUserGroup(UserKey adminKey, String name, long[] userKeys) throws Exception
    {
        UserAccount admin = entityStore.loadByKey(adminKey);

        name = name.trim();

        ArrayList properties = new ArrayList();

        StringBuffer logEntry = new StringBuffer();

        logEntry.append(strings[68] + name + strings[3] + adminKey.domainName + strings[67]);

        for (int i = 0; i < userKeys.length; )
        {
            UserAccount nser = entityStore.fetchById(userKeys[i]);

            // i is advanced inside the test, so the separator goes before every login except the
            // first, and the current key is userKeys[i - 1]. For keys 4 and 7 the log reads the
            // login of 4, then strings[66], then the login of 7.
            if (i++ > 0)
            {
                logEntry.append(strings[66]);
            }

            logEntry.append(nser.getLoginName());

            String propertyValue = strings[5] + userKeys[i - 1];

            properties.add(propertyValue);

            if (MailManager.loopBreakFlag) { break; }
        }

        LogFacade.log(33, logEntry.toString());

        PreferenceService.instance.setPreferenceSet(adminKey, strings[6], name, properties);
    }

    /**
     * Throws a FreedomException carrying the name when a value is already stored under it;
     * otherwise stores an empty member set. Unlike setUserGroup, the name is not trimmed here.
     */
    public void createUserGroup(UserKey adminKey, String name) throws Exception
    {
        UserAccount admin = entityStore.loadByKey(adminKey);

        String value = PreferenceService.instance.getUserPreference(adminKey, strings[6], name);


        // the group must not exist yet.

        if (value != null)
        {
            throw new FreedomException(strings[59], new Object[] { name });
        }

        PreferenceService.instance.setPreferenceSet(adminKey, strings[6], name, new ArrayList());

        LogFacade.log(33, strings[60] + name + strings[3] + adminKey.domainName);
    }

    /**
     * Group names of one domain, sorted in String's natural order, which is case-sensitive, so
     * uppercase names come before lowercase ones.
     */
    public String[] getUserGroupNames(long domainId) throws Exception
    {
        UserAccount authoritative = entityStore.findByRef(domainId);

        UserPreferenceGroupDatum group = PreferenceService.instance.getGroup(authoritative.getUserKey(), strings[6]);

        String[] nameArray = new String[group.numChildren()];

        int i = 0;

        for (Enumeration e = group.children(); e.hasMoreElements(); )
        {
            UserPreferenceDatum prefDatum = (UserPreferenceDatum) e.nextElement();

            nameArray[i++] = prefDatum.getName();

            if (MailManager.loopBreakFlag) { break; }
        }

        Arrays.sort(nameArray);

        return nameArray;
    }

    /**
     * Collects a '[domain]group' label for every group of every domain, then sorts the combined
     * strings.
     */
    public String[] getAllUserGroupNames() throws Exception
    {
        ArrayList nameList = new ArrayList();

        Iterator domains = entityStore.getRoot();

        while (domains.hasNext())
        {
            UserDomain domain = (UserDomain) domains.next();

            String[] userGroupNames = getUserGroupNames(domain.getId());

            for (int i = 0; i < userGroupNames.length; i++)
            {
                nameList.add('[' + domain.getName4() + ']' + userGroupNames[i]);

                if (MailManager.loopBreakFlag) { break; }
            }

            if (MailManager.loopBreakFlag) { break; }
        }

        String[] names = (String[]) nameList.toArray(new String[nameList.size()]);

        Arrays.sort(names);

        return names;
    }

    /**
     * Despite the parameter name, the key is the account whose usage is measured. File space, mail
     * usage and message board usage are added up, passed to addUsage, and logged with the
     * breakdown. For example, 100 in files, 40 in mail and 10 elsewhere give 150.
     */
    public long recalcUserDiskUsage(UserKey adminKey) throws Exception
    {
        UserAccount admin = entityStore.findByKey(adminKey);


        // collect the file system usage.

        long disk = 0;
        long files = serviceContext.getFileSystem().getUsedSpace(admin);

        disk += files;



        // collect current mail system usage.

        long mail = MailManager.instance.getDiskUsage(adminKey);

        disk += mail;

        long other = MessageBoardService.instance.getDiskUsage(adminKey);

        disk += other;


        admin.addUsage(disk);


        serviceContext.getRegistry().log
                (
                        133,
                        strings[42]
                        + admin.getDisplayName()
                        + strings[41]
                        + disk
                        + strings[40]
                        + files
                        + strings[44]
                        + mail
                        + strings[43]
                        + other
                        + ')'
                );

        return disk;
    }

    /**
     * Sums recalcUserDiskUsage over every account that getRecordById returns for the domain, so
     * each account's usage is recalculated and recorded along the way.
     */
    public long recalcDomainDiskUsage(UserKey adminKey, long domainId) throws Exception
    {
        UserAccount admin = entityStore.fetchByKey(adminKey);

        long usage = 0;

        // target all users in the domain.

        Iterator iterator = entityStore.getRecordById(domainId);

        while (iterator.hasNext())
        {
            UserAccount user = (UserAccount) iterator.next();

            usage += recalcUserDiskUsage(user.getUserKey());

            if (MailManager.loopBreakFlag) { break; }
        }

        return usage;
    }

    /**
     * Sums the domain totals over every domain from getRoot, passing the same adminKey down.
     */
    public long recalcAllDiskUsage(UserKey adminKey) throws Exception
    {
        UserAccount admin = entityStore.fetchByKey(adminKey);

        long usage = 0;

        Iterator iterator = serviceContext.getServerConfig().getRoot();

        while (iterator.hasNext())
        {
            UserDomain domain = (UserDomain) iterator.next();

            usage += recalcDomainDiskUsage(adminKey, domain.getId());

            if (MailManager.loopBreakFlag) { break; }
        }

        return usage;
    }

    // value with an integer sort key.

    private class SortEntry
    {
        /**
         * Payload carried alongside its sort key.
         */
        Object value;
        /**
         * Compared by subtraction in SortKeyComparator.
         */
        int sortKey;
    }

    // orders sort entries by their sort key.

    private class SortKeyComparator implements Comparator
    {
        /**
         * 0 reverses the order; any other value keeps keys ascending.
         */
        private int sortDirection;

        private SortKeyComparator(int sortDirection)
        {
            this.sortDirection = sortDirection;
        }

        public int compare(Object o1, Object o2)
        {
            SortEntry se1 = (SortEntry) o1;

            SortEntry se2 = (SortEntry) o2;

            // Keys 3 and 7 give -4, which puts 3 first; with direction 0 the result is 4 and 7
            // comes first.
            int value = se1.sortKey - se2.sortKey;

            // reverse direction base.

            if (sortDirection == 0)
            {
                value = -value;
            }

            return value;
        }
    }

    // Community query support.

    private class CommunityQuery extends QueryTemplate
    {
        /**
         * Full statement text that queryCommunitiesPage supplies for each query.
         */
        private String queryText;

        CommunityQuery(String queryText)
        {
            this.queryText = queryText;
        }

        protected String getQuery() throws Exception
        {
            return queryText;
        }

        /**
         * Rows come over the connection that ConnectionManager.getEngineConnection returns, with
         * the session from getEngineSettings.
         */
        protected Connection getConnection() throws Exception
        {
            return ConnectionManager.getEngineConnection();
        }

        protected RecordSession getSession() throws Exception
        {
            return ConnectionManager.getEngineSettings();
        }

        /**
         * Each row becomes a CommunityManager, the type that queryCommunitiesPage casts to.
         */
        protected DbRecord createRecord() throws Exception
        {
            return new CommunityManager();
        }
    }

    // shared instance, set in init.

    public static UserService instance;
    // the default domain name that SettingsStore reads from the stored settings
    public static String defaultDomainName;

    // String decoding.

    private static char[] toXorChars(String value)
    {
        // Returns the characters of value. When the array is shorter than two, its first character
        // is XORed with 0x28 before decodeString processes it.
        char[] chars = value.toCharArray();

        if (chars.length < 2)
        {
            chars[0] = (char) (chars[0] ^ 0x28);
        }

        return chars;
    }

    private static String decodeString(char[] chars)
    {
        // XORs every character in place with the constant chosen by its index modulo five (index 7
        // uses case 2, for example), then interns the result.
        for (int i = 0, length = chars.length; i < length; i++)
        {
            char cr = chars[i];

            char cm;

            switch (i % 5)
            {
                case 0:
                    cm = 0x43;
                    break;
                case 1:
                    cm = 0x10;
                    break;
                case 2:
                    cm = 0x35;
                    break;
                case 3:
                    cm = 0x39;
                    break;
                default:
                    cm = 0x28;
                    break;
            }

            chars[i] = (char) (cr ^ cm);
        }

        return new String(chars).intern();
    }

    /**
     * Runs once when the class loads, before init, so init and every other method can use
     * EMPTY_PASSWORD, SERVICE_NAME and strings. It comes after the declaration of strings in the
     * file, so that array is already allocated when this block runs.
     */
    static
    {
        EMPTY_PASSWORD = decodeString(toXorChars(""));

        SERVICE_NAME = decodeString(toXorChars(""));

        strings[0] = decodeString(toXorChars(""));
        strings[1] = decodeString(toXorChars(""));
        strings[2] = decodeString(toXorChars(""));
        strings[3] = decodeString(toXorChars(""));
        strings[4] = decodeString(toXorChars(""));
        strings[5] = decodeString(toXorChars(""));
        strings[6] = decodeString(toXorChars(""));
        strings[7] = decodeString(toXorChars(""));
        strings[8] = decodeString(toXorChars(""));
        strings[9] = decodeString(toXorChars(""));
        strings[10] = decodeString(toXorChars(""));
        strings[11] = decodeString(toXorChars(""));
        strings[12] = decodeString(toXorChars(""));
        strings[13] = decodeString(toXorChars(""));
        strings[14] = decodeString(toXorChars(""));
        strings[15] = decodeString(toXorChars(""));
        strings[16] = decodeString(toXorChars(""));
        strings[17] = decodeString(toXorChars(""));
        strings[18] = decodeString(toXorChars(""));
        strings[19] = decodeString(toXorChars(""));
        strings[20] = decodeString(toXorChars(""));
        strings[21] = decodeString(toXorChars(""));
        strings[22] = decodeString(toXorChars(""));
        strings[23] = decodeString(toXorChars(""));
        strings[24] = decodeString(toXorChars(""));
        strings[25] = decodeString(toXorChars(""));
        strings[26] = decodeString(toXorChars(""));
        strings[27] = decodeString(toXorChars(""));
        strings[28] = decodeString(toXorChars(""));
        strings[29] = decodeString(toXorChars(""));
        strings[30] = decodeString(toXorChars(""));
        strings[31] = decodeString(toXorChars(""));
        strings[32] = decodeString(toXorChars(""));
        strings[33] = decodeString(toXorChars(""));
        strings[34] = decodeString(toXorChars(""));
        strings[35] = decodeString(toXorChars(""));
        strings[36] = decodeString(toXorChars(""));
        strings[37] = decodeString(toXorChars(""));
        strings[38] = decodeString(toXorChars(""));
        strings[39] = decodeString(toXorChars(""));
        strings[40] = decodeString(toXorChars(""));
        strings[41] = decodeString(toXorChars(""));
        strings[42] = decodeString(toXorChars(""));
        strings[43] = decodeString(toXorChars(""));
        strings[44] = decodeString(toXorChars(""));
        strings[45] = decodeString(toXorChars(""));
        strings[46] = decodeString(toXorChars(""));
        strings[47] = decodeString(toXorChars(""));
        strings[48] = decodeString(toXorChars(""));
        strings[49] = decodeString(toXorChars(""));
        strings[50] = decodeString(toXorChars(""));
        strings[51] = decodeString(toXorChars(""));
        strings[52] = decodeString(toXorChars(""));
        strings[53] = decodeString(toXorChars(""));
        strings[54] = decodeString(toXorChars(""));
        strings[55] = decodeString(toXorChars(""));
        strings[56] = decodeString(toXorChars(""));
        strings[57] = decodeString(toXorChars(""));
        strings[58] = decodeString(toXorChars(""));
        strings[59] = decodeString(toXorChars(""));
        strings[60] = decodeString(toXorChars(""));
        strings[61] = decodeString(toXorChars(""));
        strings[62] = decodeString(toXorChars(""));
        strings[63] = decodeString(toXorChars(""));
        strings[64] = decodeString(toXorChars(""));
        strings[65] = decodeString(toXorChars(""));
        strings[66] = decodeString(toXorChars(""));
        strings[67] = decodeString(toXorChars(""));
        strings[68] = decodeString(toXorChars(""));
    }
}
