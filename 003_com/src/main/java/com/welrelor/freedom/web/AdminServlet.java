/*
 * Runs the administration pages for domains, communities, users and user classes, and imports
 * users from uploaded comma-separated files. Each request gets an AdminActionHandler whose
 * dispatch method first sets the caller's key, the domain id and the community id, then runs one
 * action method. Each action method calls UserService or the application settings, refreshes
 * appContext, adds a message and forwards to a view. List queries are cached with storeList under
 * a label plus an id, and the edit methods look them up again with findList under the same key.
 * The strings used as parameter names, attribute names, message keys and view names sit in static
 * arrays that class initialisation fills through small XOR routines, so they are ready before any
 * request runs.
 */
package com.welrelor.freedom.web;

import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.common.CommunityManagerDatum;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomNamedObjectNotFoundException;
import com.welrelor.freedom.common.FreedomObjectNotFoundException;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.UserClassDatum;
import com.welrelor.freedom.common.UserDatum;
import com.welrelor.freedom.common.UserDomainDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.FileSystemService;
import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.freedom.service.ContactService;
import com.welrelor.freedom.mail2.SyncMetaService;
import com.welrelor.freedom.service.UserService;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Log;
import com.welrelor.util.LocalizedException;
import com.welrelor.util.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * Servlet part of the admin pages: createHandler gives the base servlet an AdminActionHandler, and
 * the static fields below are shared by every handler and every request.
 */
public class AdminServlet extends HandlerServlet {
    /**
     * Computed once at class load by passing a literal through decodeString and then
     * decryptString, the same two-step routine used for param1 to param52.
     */
    static final String param0 = decryptString(decodeString(""));
    /**
     * Kept as a static reference to the UserService singleton; most handler methods call the
     * service through this field, while moveUsers and saveDomain call UserService.instance
     * directly.
     */
    private static final UserService userService = UserService.instance;
    /**
     * Set in initialize from the ServletConfig; because it is static, a second servlet instance
     * initialised later overwrites the value.
     */
    public static String servletName;
    /**
     * The public constants param1 to param52 are computed in declaration order during class
     * initialisation, each through decodeString and then decryptString.
     */
    public static final String param1 = decryptString(decodeString(""));
    public static final String param2 = decryptString(decodeString(""));
    public static final String param3 = decryptString(decodeString(""));
    public static final String param4 = decryptString(decodeString(""));
    public static final String param5 = decryptString(decodeString(""));
    public static final String param6 = decryptString(decodeString(""));
    public static final String param7 = decryptString(decodeString(""));
    public static final String param8 = decryptString(decodeString(""));
    public static final String param9 = decryptString(decodeString(""));
    public static final String param10 = decryptString(decodeString(""));
    public static final String param11 = decryptString(decodeString(""));
    public static final String param12 = decryptString(decodeString(""));
    public static final String param13 = decryptString(decodeString(""));
    public static final String param14 = decryptString(decodeString(""));
    public static final String param15 = decryptString(decodeString(""));
    public static final String param16 = decryptString(decodeString(""));
    public static final String param17 = decryptString(decodeString(""));
    public static final String param18 = decryptString(decodeString(""));
    public static final String param19 = decryptString(decodeString(""));
    public static final String param20 = decryptString(decodeString(""));
    public static final String param21 = decryptString(decodeString(""));
    public static final String param22 = decryptString(decodeString(""));
    public static final String param23 = decryptString(decodeString(""));
    public static final String param24 = decryptString(decodeString(""));
    public static final String param25 = decryptString(decodeString(""));
    public static final String param26 = decryptString(decodeString(""));
    public static final String param27 = decryptString(decodeString(""));
    public static final String param28 = decryptString(decodeString(""));
    public static final String param29 = decryptString(decodeString(""));
    public static final String param30 = decryptString(decodeString(""));
    public static final String param31 = decryptString(decodeString(""));
    public static final String param32 = decryptString(decodeString(""));
    public static final String param33 = decryptString(decodeString(""));
    public static final String param34 = decryptString(decodeString(""));
    public static final String param35 = decryptString(decodeString(""));
    public static final String param36 = decryptString(decodeString(""));
    public static final String param37 = decryptString(decodeString(""));
    public static final String param38 = decryptString(decodeString(""));
    public static final String param39 = decryptString(decodeString(""));
    public static final String param40 = decryptString(decodeString(""));
    public static final String param41 = decryptString(decodeString(""));
    public static final String param42 = decryptString(decodeString(""));
    public static final String param43 = decryptString(decodeString(""));
    public static final String param44 = decryptString(decodeString(""));
    public static final String param45 = decryptString(decodeString(""));
    public static final String param46 = decryptString(decodeString(""));
    public static final String param47 = decryptString(decodeString(""));
    public static final String param48 = decryptString(decodeString(""));
    public static final String param49 = decryptString(decodeString(""));
    public static final String param50 = decryptString(decodeString(""));
    public static final String param51 = decryptString(decodeString(""));
    public static final String param52 = decryptString(decodeString(""));
    /**
     * Created lazily by importUsers, which installs a UserCsvImporter when this is null; as a
     * static field, one importer is then reused by all later imports in any request.
     */
    public static SpellRequestHandler userImporter;
    /**
     * The first entry reuses param24, which Java's textual initialisation order has already
     * assigned by the time this array is built; the other entries are computed inline with the
     * same two routines.
     */
    public static final String[] actionNames = new String[]{
        param24,
        decryptString(decodeString("")),
        decryptString(decodeString("")),
        decryptString(decodeString("")),
        decryptString(decodeString("")),
        decryptString(decodeString("")),
        decryptString(decodeString(""))
    };

    /**
     * Per-request handler: dispatch fills the id fields below from request parameters or the
     * caller's own account, then calls one private action method, which usually ends by showing a
     * list through forward.
     */
    class AdminActionHandler extends RequestHandler {
        /**
         * Community id from the request, or the caller's own community; zero means a new community
         * in editCommunity and saveCommunity, because dispatch skips the default for those two
         * actions.
         */
        private long communityId;
        /**
         * Domain id from the request, or the caller's own domain; zero means a new domain in
         * editDomain and saveDomain, which dispatch leaves without a default.
         */
        private long domainId;
        /**
         * The caller's key, set first thing in dispatch and passed to almost every service call as
         * the acting user.
         */
        private UserKey userKey;
        /**
         * Read from the labels[13] parameter only once dispatch reaches the user actions; zero
         * means a new user in editUser and saveUser.
         */
        private long userId;
        /**
         * Loaded in dispatch whenever communityId is nonzero; buildQuery and getCurrentUser call
         * getId on it, so the user-list actions need a community to resolve, and
         * assignCommunityManager replaces it with the updated record.
         */
        private CommunityManagerDatum currentCommunity;
        /**
         * Filled once by the static block below; each index stands for a fixed parameter name,
         * attribute name, message key or view name used in the methods of this handler.
         */
        private static  String[] labels;

        AdminActionHandler() {
            super();
        }

        /**
         * A user list with empty search text; getCurrentUser uses it when no cached user list
         * fits.
         */
        private UserPager defaultQuery() throws Exception {
            return buildQuery("");
        }

        /**
         * Builds a UserPager for the current community and search text and caches it under
         * labels[45] keyed by the community id, which is the key getCurrentUser later looks up.
         * The labels[46] parameter is optional; when absent, a default labels[43] attribute is set
         * for the view. The page starts at the labels[48] parameter and uses the default page
         * size.
         */
        private UserPager buildQuery(String searchText) throws Exception {
            UserPager users = new UserPager(this, appContext, userKey, currentCommunity.getId(), searchText);
            storeList(labels[45], currentCommunity.getId(), users);
            String title = getOptionalParam(labels[46], false);
            if (title == null)
                request.setAttribute(labels[43], labels[117]);
            // The long page parameter is cast to int, so a value outside the int range is
            // truncated by the cast rather than rejected.
            users.fetchUsers(getOptionalParam(labels[47], false), title, Pageable.DEFAULT_PAGE_SIZE, (int) getOptionalLongParam(labels[48], false));
            return users;
        }

        /**
         * Always throws; dispatch sends the labels[38] action here before any domain or community
         * is resolved.
         */
        private void throwNotSupported() throws Exception {
            throw new Exception(labels[76]);
        }

        private void showUsers() throws Exception {
            // A missing search parameter defaults to "", and trim makes whitespace-only input the
            // same as no search, so both give the unfiltered list.
            UserPager users = buildQuery(getParamOrDefault(labels[73], "").trim());
            // Only the current page of the pager goes into the request, under labels[68], and
            // labels[69] tells the view which list it shows.
            Datum [] page = users.getPage();
            request.setAttribute(labels[68], page);
            request.setAttribute(labels[69], labels[28]);
            forward(labels[74]);
        }

        /**
         * When isManaged is true, only the communities the caller manages are listed; otherwise
         * all communities of domainId are. A nonzero debugFlag swaps the managed list for the
         * domain list. Both kinds are cached under labels[107] followed by the domain id, so
         * domain 42 gives labels[107] followed by "42", and editCommunity rebuilds that same key.
         */
        private CommunityPagedQuery buildCommunityQuery(boolean isManaged) throws Exception {
            CommunityPagedQuery communities = isManaged ? new ManagedCommunitiesList(this, appContext, userKey) :
                            new CommunityPagedQuery(this, appContext, userKey, domainId);
            if (isManaged && debugFlag != 0)
                communities = new CommunityPagedQuery(this, appContext, userKey, domainId);

            storeList(labels[45], labels[107] + domainId, communities);
            String title = getOptionalParam(labels[46], false);
            if (title == null)
                request.setAttribute(labels[43], labels[42]);
            communities.loadCommunities(getOptionalParam(labels[47], false), title, Pageable.DEFAULT_PAGE_SIZE, (int) getOptionalLongParam(labels[48], false));
            return communities;
        }

        /**
         * Lists the domains visible to the caller and caches them under the fixed key labels[44],
         * which editDomain looks up again.
         */
        private DomainBlockList buildDomainQuery() throws Exception {
            DomainBlockList domains = new DomainBlockList(this, appContext, userKey);

            storeList(labels[45], labels[44], domains);
            String title = getOptionalParam(labels[46], false);

            if (title == null)
                request.setAttribute(labels[43], labels[42]);
            domains.loadDomains(getOptionalParam(labels[47], false), title, Pageable.DEFAULT_PAGE_SIZE, (int) getOptionalLongParam(labels[48], false));
            return domains;
        }

        /**
         * Puts the current page of domains in the request, sets labels[70] to an empty string and
         * forwards to the domain list view.
         */
        private void showDomains() throws Exception {
            DomainBlockList domains = buildDomainQuery();
            Datum [] page = domains.getPage();
            request.setAttribute(labels[68], page);
            request.setAttribute(labels[69], labels[29]);
            request.setAttribute(labels[70], "");
            forward(labels[71]);
        }

        /**
         * When the caller is not the system user, it shows only the communities that caller
         * manages and, with debugFlag at 0, stops there. A system user gets every community of the
         * current domain.
         */
        private void showCommunities() throws Exception {
            if (!getUserMgr().isSystemUserName()) {
                showCommunityMembers();
                if (debugFlag == 0)
                    return;
            }
            CommunityPagedQuery communities = buildCommunityQuery(false);
            Datum [] page = communities.getPage();
            request.setAttribute(labels[68], page);
            request.setAttribute(labels[69], labels[16]);
            forward(labels[72]);
        }

        /**
         * Same request attributes as showCommunities, but with the managed list and the labels[67]
         * view.
         */
        private void showCommunityMembers() throws Exception {
            CommunityPagedQuery managedComs = buildCommunityQuery(true);
            Datum [] page = managedComs.getPage();
            request.setAttribute(labels[68], page);
            request.setAttribute(labels[69], labels[16]);
            forward(labels[67]);
        }

        /**
         * Deletes every selected user, then refreshes appContext so the following list query runs
         * against the changed state; the count in the message is the number of ids selected.
         */
        private void deleteUsers() throws Exception {
            long [] ids = getSelectedIds();

            AdminServlet.userService.deleteUsers(userKey, ids);
            appContext.refresh();
            addCountMessage(labels[0], ids.length);
            showUsers();
        }

        /**
         * Same flow as deleteUsers, applied to the selected communities, and it ends on the
         * community list.
         */
        private void deleteCommunities() throws Exception {
            long [] ids = getSelectedIds();
            AdminServlet.userService.deleteCommunities(userKey, ids);
            appContext.refresh();
            addCountMessage(labels[85], ids.length);
            showCommunities();
        }

        /**
         * Moves the selected users using two required parameters; note the service takes the
         * target before the labels[7] value, the reverse of the order they are read in.
         */
        private void moveUsers() throws Exception {
            long [] ids = getSelectedIds();
            String caretName = getRequiredParam(labels[7]);
            String target = getRequiredParam(labels[8]);
            UserService.instance.moveUsers(userKey, ids, target, caretName);
            appContext.refresh();
            addCountMessage(labels[9],ids.length);
            showUsers();
        }

        private String nullToEmpty(String label) {
            return label == null? "" : label;
        }

        /**
         * Finds userId in the cached user list for the current community, or builds a fresh
         * default list when none is cached or debugFlag is nonzero. On the fresh path, a
         * FreedomObjectNotFoundException from ensureLoaded falls back to a direct service lookup.
         * Otherwise the user is read from the list and, if still absent, the list is loaded up to
         * that id and read again. On the cached path an exception from that second ensureLoaded is
         * not caught and reaches the caller.
         */
        private UserDatum getCurrentUser() throws Exception {
            UserDatum user = null;
            AbstractPager cached = (AbstractPager) findList(labels[45], currentCommunity.getId());
            UserPager users;
            // A cached object of another pager type, or no cached object, fails the instanceof
            // test and leads to a new query.
            if (cached instanceof UserPager && debugFlag == 0) {
                users = (UserPager) cached;
            } else {
                users = defaultQuery();
                try {
                    users.ensureLoaded(userId);
                } catch (FreedomObjectNotFoundException e) {
                    user = AdminServlet.userService.getUser(userKey, userId);
                }
            }
            if (user == null) {
                user = (UserDatum) users.getById(userId);
                if (user == null) {
                    users.ensureLoaded(userId);
                    user = (UserDatum) users.getById(userId);
                }
            }
            return user;
        }

        /**
         * A zero userId gives a blank UserDatum bound to domainId and labelled with that domain's
         * name from the service. Otherwise the existing user is resolved and the personal contact
         * is added. In both cases the user classes of the domain are loaded for the form before
         * forwarding.
         */
        private void editUser() throws Exception {
            UserDatum userDatum;
            UserAccount userAccount;
            if (userId == 0) {
                userDatum= new UserDatum(0,
                    "",
                    "",
                    "",
                    0,
                    -1,
                    domainId,
                    89,
                    UserService.instance.getDomain(userKey, domainId).getName());
            } else {
                userDatum = getCurrentUser();
                // The list entry only supplies the id here; the fields the form shows come from
                // the settings account, and the contact is read with that account's own key, not
                // the caller's.
                userAccount = appContext.getSettings().findUserAccount(userDatum.getId());
                userDatum = userAccount.toUserDatum();
                UserKey ukuser = userAccount.getUserKey();
                ContactDatum personalContact = ContactService.instance.getPersonalContact(ukuser);
                request.setAttribute(labels[6], personalContact);
            }
            request.setAttribute(labels[4], userDatum);
            loadUserClasses();
            forward(labels[5]);
        }

        /**
         * Exactly one user must be selected: zero or two selections throw labels[105] before
         * anything changes. The selected id is written into userId so getCurrentUser resolves that
         * user, whose name becomes the current community's manager.
         */
        private void assignCommunityManager() throws Exception {
            long[] users = getSelectedIds();
            if (users.length != 1)
                throw new FreedomException(labels[105]);
            userId = users[0];
            UserDatum manager = getCurrentUser();
            currentCommunity.setUserManager(manager.getName());

            // The service's returned community replaces the field, so later use in this request
            // sees the saved state.
            currentCommunity = AdminServlet.userService.updateCommunity(userKey, currentCommunity);
            addNamedMessage(labels[106],manager.getName());
            showUsers();
        }

        /**
         * The account is looked up before the sync data is cleared, and its display name goes into
         * the confirmation message; the clear runs with the caller's key for the target userId.
         */
        private void resetUserSyncData() throws Exception {
            UserAccount userAccount = appContext.getSettings().findUserAccount(userId);
            SyncMetaService.instance.clearSyncDataForUser(getUserKey(), userId);
            addNamedMessage(labels[86],userAccount.getDisplayName());
            showUsers();
        }

        /**
         * The password and its confirmation must be equal (String.equals, so case matters), or
         * labels[57] is thrown before anything is written. A zero userId adds the user to
         * communityId; any other id updates that user. Contact fields are then written only for
         * the parameters that are present, so an absent one leaves the stored field unchanged.
         */
        private void saveUser() throws Exception {
            int flag = debugFlag;
            UserDatum userDatum = new UserDatum();

            String password = getRequiredParam(labels[52]);
            String pwdConfirmation = getRequiredParam(labels[61]);
            if (!password.equals(pwdConfirmation))
                throw new FreedomException(labels[57]);
            userDatum.setPassword(password);
            userDatum.setDiskQuota(getLongParam(labels[109]));
            userDatum.setId(userId);
            userDatum.setIDDomain(domainId);
            userDatum.setUserClass(getLongParam(labels[116]));
            userDatum.setStatus(getIntParam(labels[60]));
            userDatum.trialExpiration = getOptionalIntParam(labels[56], false);
            userDatum.trialDeletion = getOptionalIntParam(labels[51], false);
            userDatum.setName(getOptionalParam(labels[112], false));
            if (userId == 0) {
                userDatum = AdminServlet.userService.addUser(userKey, userDatum, communityId);
                if (flag != 0)
                    userDatum = AdminServlet.userService.updateUser(userKey, userDatum);
            } else {
                userDatum = AdminServlet.userService.updateUser(userKey, userDatum);
            }
            // The refresh runs before the account lookup, so the lookup reads state after the add
            // or update, including the id the service gave a new user.
            appContext.refresh();
            UserAccount userAccount = appContext.getSettings().findUserAccount(userDatum.getId());
            UserKey uKey = userAccount.getUserKey();
            ContactDatum contact = ContactService.instance.getPersonalContact(uKey);
            // Each contact field uses the same label as both the request parameter name and the
            // contact field name.
            String firstValue = getOptionalParam(labels[110], false);
            if (firstValue != null)
                contact.setField(labels[110], firstValue);
            String secondValue = getOptionalParam(labels[111], false);
            if (secondValue != null)
                contact.setField(labels[111], secondValue);
            String thirdValue = getOptionalParam(labels[114], false);
            if (thirdValue != null)
                contact.setField(labels[114], thirdValue);
            ContactService.instance.savePersonalContact(uKey, contact);

            // The message depends on userId still holding the request value: zero reports an add
            // with labels[115], anything else an update with labels[113].
            if (userId == 0) {
                addMessage(labels[115]);
                if (flag != 0)
                    addMessage(labels[113]);
            } else {
                addMessage(labels[113]);
            }
            showUsers();
        }

        private void deleteUser() throws Exception {
            // Wraps the single userId in an array, because the service only offers a bulk delete.
            long[] users = {userId};
            AdminServlet.userService.deleteUsers(userKey, users);
            appContext.refresh();
            addMessage(labels[66]);
            showUsers();
        }

        /**
         * A zero domainId puts a blank UserDomainDatum in labels[14] and, with debugFlag at 0,
         * forwards to the form at once. Otherwise the domain is found in the cached domain list
         * under labels[44], or a fresh list is built. As in getCurrentUser, it is read by id and,
         * if missing, the list is loaded up to that id and read again.
         */
        private void editDomain() throws Exception {
            int flag = debugFlag;
            UserDomainDatum domainDatum = null;
            DomainBlockList domains;

            if (domainId == 0) {
                domainDatum = new UserDomainDatum();
                request.setAttribute(labels[14], domainDatum);
                if (flag == 0) {
                    forward(labels[84]);
                    return;
                }
            }
            AbstractPager cached = (AbstractPager) findList(labels[45], labels[44]);
            if (cached instanceof DomainBlockList && flag == 0) {
                domains = (DomainBlockList) cached;
            } else {
                domains = buildDomainQuery();
                try {
                    domains.ensureLoaded(domainId);
                } catch (FreedomObjectNotFoundException e) {
                    domainDatum = AdminServlet.userService.getDomain(userKey, domainId);
                }
            }
            domainDatum = (UserDomainDatum) domains.getById(domainId);
            if (domainDatum == null) {
                domains.ensureLoaded(domainId);
                domainDatum = (UserDomainDatum) domains.getById(domainId);
            }
            forward(labels[84]);
        }

        /**
         * Same pattern as editDomain for communities: a zero communityId gives a blank datum in
         * labels[14], and otherwise the community comes from the list cached under labels[107]
         * plus domainId, rebuilt when absent.
         */
        private void editCommunity() throws Exception {
            int flag = debugFlag;
            CommunityManagerDatum communityDatum = null;
            CommunityPagedQuery communities;

            if (communityId == 0) {
                communityDatum = new CommunityManagerDatum();
                request.setAttribute(labels[14], communityDatum);
                if (flag == 0) {
                    forward(labels[108]);
                    return;
                }
            }
            String domainKey = labels[107] + domainId;
            AbstractPager cached = (AbstractPager) findList(labels[45], domainKey);
            if (cached instanceof CommunityPagedQuery && flag == 0) {
                communities = (CommunityPagedQuery) cached;
            } else {
                communities = buildCommunityQuery(false);
                try {
                    communities.ensureLoaded(communityId);
                } catch (FreedomObjectNotFoundException e) {
                    communityDatum = AdminServlet.userService.getCommunity(userKey, communityId);
                }
            }
            communityDatum = (CommunityManagerDatum) communities.getById(communityId);
            if (communityDatum == null) {
                communities.ensureLoaded(communityId);
                communityDatum = (CommunityManagerDatum) communities.getById(communityId);
            }
            forward(labels[108]);
        }

        /**
         * Builds the community from request parameters and adds it when communityId is zero, or
         * updates it otherwise. With debugFlag at 0, a new community is saved without a manager
         * step; an update always resolves and stores a manager name first.
         */
        private void saveCommunity() throws Exception {
            int flag = debugFlag;
            CommunityManagerDatum communityDatum = new CommunityManagerDatum();
            communityDatum.setDiskQuota(getLongParam(labels[83]));
            communityDatum.setId(communityId);
            communityDatum.setIDDomain(domainId);
            communityDatum.setCommunityDescription(getTextParam(labels[79]));
            communityDatum.setName(getRequiredParam(labels[78]));
            communityDatum.setStatus(getIntParam(labels[60]));
            communityDatum.trialExpiration = getOptionalIntParam(labels[56], false);
            communityDatum.trialDeletion = getOptionalIntParam(labels[51], false);
            if (communityId == 0) {
                communityDatum = AdminServlet.userService.addCommunity(userKey, communityDatum);
                if (flag != 0) {
                    String managerId = getOptionalParam(labels[77], false);
                    String managerKey;
                    if (managerId == null) {
                        managerKey = getRequiredParam(labels[81]);
                    } else {
                        long mgrId = Long.parseLong(managerId);
                        UserAccount userAccount =
                                        (mgrId == 0) ? appContext.getSettings().getUserClassByCommunityId(userKey.domainId) :
                                                        appContext.getSettings().findUserAccount(mgrId);
                        if (mgrId == 0 && flag != 0)
                            userAccount = appContext.getSettings().findUserAccount(mgrId);
                        managerKey = userAccount.getName();
                    }
                    communityDatum.setUserManager(managerKey);
                    communityDatum = AdminServlet.userService.updateCommunity(userKey, communityDatum);
                }
            } else {
                // Without the labels[77] parameter, the manager name comes from the required
                // labels[81] parameter. With it, the value is parsed as a long: 0 takes the
                // account from getUserClassByCommunityId for the caller's domain, and any other id
                // takes that account. Non-numeric input such as "abc" makes Long.parseLong throw
                // NumberFormatException.
                String managerId = getOptionalParam(labels[77], false);
                String managerKey;
                if (managerId == null) {
                    managerKey = getRequiredParam(labels[81]);
                } else {
                    long mgrId = Long.parseLong(managerId);
                    UserAccount userAccount =
                                    (mgrId == 0) ? appContext.getSettings().getUserClassByCommunityId(userKey.domainId) :
                                                    appContext.getSettings().findUserAccount(mgrId);
                    if (mgrId == 0 && flag != 0)
                        userAccount = appContext.getSettings().findUserAccount(mgrId);
                    managerKey = userAccount.getName();
                }
                communityDatum.setUserManager(managerKey);
                communityDatum = AdminServlet.userService.updateCommunity(userKey, communityDatum);
            }
            appContext.refresh();
            // After a create, communityId and currentCommunity switch to the new record so
            // showUsers lists that community's members, which are none yet; an update goes back to
            // the community list.
            if (communityId == 0) {
                addMessage(labels[80]);
                communityId = communityDatum.getId();
                currentCommunity = communityDatum;
                request.setAttribute(labels[14], currentCommunity);
                showUsers();
                if (flag == 0)
                    return;
            }
            addMessage(labels[82]);
            showCommunities();
        }

        /**
         * Builds the domain from request parameters. Friendly domains come from the labels[54]
         * parameter split on '~', so "a~b" yields two names, each turned into an id by
         * getCommunityIdByName. A new domain needs a matching password and confirmation and is
         * created with that password; an existing one is updated.
         */
        private void saveDomain() throws Exception {
            int flag = debugFlag;
            UserDomainDatum domainDatum = new UserDomainDatum();
            domainDatum.setDiskQuota(getLongParam(labels[50]));
            domainDatum.setId(domainId);
            domainDatum.setDescription(getTextParam(labels[64]));
            domainDatum.setName(getRequiredParam(labels[55]));
            domainDatum.setMaxusers(getIntParam(labels[53]));
            domainDatum.setMaxSyncMLUsers(getIntParam(labels[58]));
            domainDatum.setStatus(getIntParam(labels[60]));
            domainDatum.trialExpiration = getOptionalIntParam(labels[56], false);
            domainDatum.trialDeletion = getOptionalIntParam(labels[51], false);
            String communities = getOptionalParam(labels[54], false);
            if (communities != null) {
                List friendlyList = new ArrayList();
                for (String communityName : (List<String>) StringUtils.splitByChar(communities, '~')) {
                    long commId = appContext.getSettings().getCommunityIdByName(communityName);
                    friendlyList.add(new Long(commId));
                    if (flag != 0)
                        break;
                }
                domainDatum.setFriendlyDomainIDs(friendlyList);
            }
            // The labels[62] boolean is read only when the settings report read-only mode;
            // otherwise the datum keeps its default for that field.
            if (appContext.getSettings().isReadOnly())
                domainDatum.setAllowExternalAuthentication(getBooleanParam(labels[62]));
            if (domainId == 0) {
                String password = getRequiredParam(labels[52]);
                String pwdConfirmation = getRequiredParam(labels[61]);
                if (!password.equals(pwdConfirmation))
                    throw new FreedomException(labels[57]);
                domainDatum = UserService.instance.addDomain(userKey, domainDatum, password);
                if (flag != 0)
                    domainDatum = UserService.instance.updateDomain(userKey, domainDatum);
            } else {
                domainDatum = UserService.instance.updateDomain(userKey, domainDatum);
            }
            appContext.refresh();
            // A new domain becomes the current one, domainId included, so showCommunities lists
            // that domain's communities next. An update removes the labels[26] attribute and
            // returns to the domain list.
            if (domainId == 0) {
                addMessage(labels[59]);
                domainId = domainDatum.getId();
                request.setAttribute(labels[26], domainDatum);
                showCommunities();
                if (flag == 0)
                    return;
            }
            addMessage(labels[63]);
            request.removeAttribute(labels[26]);
            showDomains();
        }

        private void deleteCommunity() throws Exception {
            // Single-id delete through the bulk service call, then the community list for the same
            // domain.
            long [] communities = {communityId};
            AdminServlet.userService.deleteCommunities(userKey, communities);
            appContext.refresh();
            addMessage(labels[2]);
            showCommunities();
        }

        private void deleteDomain() throws Exception {
            long [] domains = {domainId};
            AdminServlet.userService.deleteDomains(userKey, domains);
            appContext.refresh();
            addMessage(labels[49]);
            // The labels[26] attribute set by dispatch names the deleted domain, so it is removed
            // before the domain list is shown.
            request.removeAttribute(labels[26]);
            showDomains();
        }

        /**
         * Reads each uploaded file in a timestamped temporary directory, such as labels[96]
         * followed by 12345 when the clock reads 12345 ms. Every getLevel() fields form one
         * record, which makes or skips one account. Counters i, nImported and nIgnored feed the
         * messages, and the temporary directory is deleted in finally whether or not the import
         * succeeds.
         */
        private void importUsers() throws Exception {
            int flag = debugFlag;
            String tempUploadDir = labels[96] + System.currentTimeMillis();
            FileSystemService.instance.mkdirs(userKey, tempUploadDir);
            String[] uploadList = listUploadedFiles(tempUploadDir);
            InputStream is = null;
            UserAccount userAccount = getUserMgr();
            // i is the number of the record being read, starting at 1, so the error message names
            // the failing record; j is the next free slot in vals.
            int i = 1;
            int j = 0;
            // The field being built; it is cleared at each separator but not between files.
            StringBuffer value = new StringBuffer();
            int nImported = 0;
            int nIgnored = 0;
            CommunityManager community = appContext.getSettings();
            if (userImporter == null)
                userImporter = new UserCsvImporter();
            try {
                for (int fileIndex = 0; fileIndex < uploadList.length; fileIndex++) {
                    is = appContext.getFileStore().openInputStream(userAccount, (tempUploadDir + '/' + uploadList[fileIndex]));
                    int nVals = userImporter.getLevel();
                    j = 0;
                    String vals[] = new String[nVals];
                    // Fields end at ',', ';' or a line break; every complete record is imported.
                    while (true) {
                        // InputStream.read returns one byte at a time, cast to char, so each byte
                        // becomes one character and multi-byte characters are not combined.
                        int ch = is.read();
                        if (ch != -1 || flag != 0) {
                            // Record boundaries come from the field count, not from line ends: a
                            // line with 7 fields takes its eighth field from the start of the next
                            // line, because ',', ';' and '\n' all end a field in the same way.
                            if ((char) ch == ',' || (char) ch == ';' || (char) ch == '\n') {
                                vals[j++] = value.toString();
                                value.setLength(0);
                                // With 8 fields, "c,u,p,5,k,f,l,x\n" fills vals[0] through
                                // vals[7], and the final '\n' completes the record.
                                if (j == nVals) {
                                    if (Log.isLevelEnabled(2)) {
                                        StringBuffer valList = new StringBuffer();
                                        valList.append(labels[102]);
                                        for (int k = 0; k < vals.length; k++) {
                                            valList.append("" + k + labels[104]);
                                            if (k != 2) // the new account's password stays out of the log
                                                valList.append(vals[k]);
                                            valList.append(labels[98]);
                                            if (flag != 0)
                                                break;
                                        }
                                        Log.logLevel(2, valList.toString());
                                    }
                                    // Mode 2 is set before the settings are changed and stays set
                                    // while records are processed; mode 1 is set only after all
                                    // files are read.
                                    appContext.setMode(2);
                                    // An existing class found by vals[1] in this domain means the
                                    // row is skipped, logged at level 133 and counted as ignored.
                                    if (community.findUserClassByNameAndId(vals[1], domainId) == null) {
                                        String communityName = vals[0];
                                        String defCommunityName = Community.getActiveCommunity().getName7();
                                        Log.logLevel(2, labels[95] + defCommunityName);
                                        // A community name that matches the active community's
                                        // name apart from case is replaced by the exact stored
                                        // spelling, so "MAIN" and "main" both find the same
                                        // community.
                                        if (communityName.toLowerCase().equals(defCommunityName.toLowerCase()))
                                            communityName = defCommunityName;
                                        Log.logLevel(2, labels[91] + communityName + labels[101] + domainId);
                                        Community targetCommunity = community.getCommunityByNameAndId(communityName, domainId);
                                        // A missing community is created in the domain with an
                                        // empty second field, the domain's class id from
                                        // getUserClassByCommunityId, and -1 for the last two
                                        // values.
                                        if (targetCommunity == null) {
                                            Log.logLevel(2, labels[94] + communityName + labels[101] + domainId + labels[99]);
                                            targetCommunity = community.createCommunity(community.getUsageRecord(domainId),
                                                                                        communityName,
                                                                                        "",
                                                                                        community.getUserClassByCommunityId(domainId).getId(),
                                                                                        -1,
                                                                                        -1);
                                        }
                                        Log.logLevel(2, labels[94] + communityName + labels[93] + domainId + labels[89]);
                                        userImporter.execute(community, targetCommunity, vals, request, domainId);
                                        ++nImported;
                                        if (flag != 0) {
                                            AbstractLogger.getInstance().logMessageAt(133, labels[97] + vals[1] + labels[100]);
                                            ++nIgnored;
                                        }
                                    } else {
                                        AbstractLogger.getInstance().logMessageAt(133, labels[97] + vals[1] + labels[100]);
                                        ++nIgnored;
                                    }
                                    // Flushing after every record means accounts imported before a
                                    // later failure stay saved even though the method then throws.
                                    appContext.flush();
                                    j = 0;
                                    ++i;
                                    if (flag != 0)
                                        value.append((char) ch);
                                }
                            } else if ((char) ch != '\r') {
                                value.append((char) ch);
                            }
                            if (flag == 0)
                                continue;
                        }
                        is.close();
                        break;
                    }
                    if (flag != 0)
                        break;
                }
                // Mode 1 is restored and the manager account fetched again before deleting the
                // temporary directory; the messages then report the import and ignore counts.
                appContext.setMode(1);
                userAccount = getUserMgr();
                appContext.getFileStore().delete(userAccount, tempUploadDir, true);
                // When rows were skipped, the formatted labels[103] message shows both counts, for
                // example 5 imported and 2 ignored; otherwise only the import count is reported.
                if (nIgnored > 0) {
                    addFormattedMessage(labels[103],new Object[] {new Integer(nImported), new Integer(nIgnored)});
                    if (flag != 0)
                        addCountMessage(labels[90],nImported);
                } else {
                    addCountMessage(labels[90],nImported);
                }
                appContext.refresh();
                showCommunities();
            } catch (Exception e) {
                // Any failure, including a bad number in a row, is rethrown as a LogicException
                // that carries the record number i and the original message, with the original
                // exception as its cause.
                LogicException ex = new LogicException(labels[92], new Object[] {new Integer(i), e.getMessage()});

                ex.initCause(e);
                throw ex;
            } finally {
                // Cleanup errors are logged and not rethrown, so they never hide the import result
                // or the LogicException; mode 2 is set here on every exit.
                try {
                    if (is != null)
                        is.close();
                    appContext.setMode(2);
                    appContext.getFileStore().delete(userAccount, tempUploadDir, true);
                } catch (Exception e) {
                    logger.logErrorAt(0, e);
                }
            }
        }

        /**
         * Lists the classes for domainId and copies them into a typed array under labels[1], which
         * editUser and showUserClasses both rely on.
         */
        private void loadUserClasses() throws Exception {
            Collection list = appContext.getSettings().listUserClassesOfCommunity(domainId);
            UserClassDatum [] userClasses = (UserClassDatum [])list.toArray(new UserClassDatum[list.size()]);
            request.setAttribute(labels[1], userClasses);
        }

        private void showUserClasses() throws Exception {
            loadUserClasses();
            forward(labels[75]);
        }

        /**
         * The id comes from labels[13], the same parameter dispatch later reads as userId; the
         * checked values become the class's list of communities, and the update runs with the
         * caller's key.
         */
        private void saveUserClass() throws Exception {
            long classId = getLongParam(labels[13]);
            String [] communities = getCheckedValues(true);
            UserClassDatum userClassDatum = new UserClassDatum(classId, getRequiredParam(labels[88]), communities);
            AdminServlet.userService.updateUserClass(getUserKey(), domainId, userClassDatum);
            addMessage(labels[87]);
            showUserClasses();
        }

        /**
         * Id 0 gives a blank class for the form, and any other id loads it from the settings for
         * the current domain.
         */
        private void editUserClass() throws Exception {
            long classId = getLongParam(labels[13]);
            UserClassDatum userClassDatum;
            if (classId == 0) {
                userClassDatum = new UserClassDatum("", "");
                if (debugFlag != 0)
                    userClassDatum = appContext.getSettings().getUserClass(domainId, classId);
            } else {
                userClassDatum = appContext.getSettings().getUserClass(domainId, classId);
            }
            request.setAttribute(labels[4],userClassDatum);
            forward(labels[65]);
        }

        /**
         * Removes the class with the caller's key and shows the class list again, without adding a
         * message.
         */
        private void removeUserClass() throws Exception {
            long classId = getLongParam(labels[13]);
            AdminServlet.userService.removeUserClass(getUserKey(), domainId, classId);
            showUserClasses();
        }

        /**
         * Recomputes the disk usage of the userId account with that account's own key and reports
         * the display name with the new total in one formatted message.
         */
        private void recalcDiskUsage() throws Exception {
            UserAccount userAccount = appContext.getSettings().findUserAccount(userId);
            long diskUsage = AdminServlet.userService.recalcUserDiskUsage(userAccount.getUserKey());
            addFormattedMessage(labels[3], new Object []{userAccount.getDisplayName(), new Long(diskUsage)});
            showUsers();
        }

        /**
         * Runs one action by name and keeps to a fixed order. userKey is set first, and labels[38]
         * and labels[29] are handled before any id is resolved. Then come the domain and the
         * community, then the domain, community and class actions, then userId, then the user
         * actions. An action name that matches none of these ends in a LocalizedException.
         */
        @Override
        protected void dispatch(String action) throws Exception {
            int flag = debugFlag;

            // This attribute is set before any action runs, so every view reached from this
            // handler receives it.
            request.setAttribute(labels[35], labels[25]);
            userKey = getUserKey();
            if (action.equals(labels[38])) {
                throwNotSupported();
                return;
            }
            if (action.equals(labels[29])) {
                showDomains();
                return;
            }
            // For every action except saving or editing a domain, a missing domain parameter falls
            // back to the caller's own domain; those two keep 0 to mean a new domain.
            domainId = getIdParam(labels[30], false);
            if (domainId == 0 && !action.equals(labels[12]) && !action.equals(labels[17])) {
                domainId = appContext.getSettings().getUserAccount(userKey).getDomainId();
            }
            // Loading the domain here both fills labels[26] for the views and makes the service
            // check that the caller can read it before any action runs.
            if (domainId != 0) {
                UserDomainDatum domain = AdminServlet.userService.getDomain(userKey, domainId);
                request.setAttribute(labels[26], domain);
            }
            communityId = getIdParam(labels[15], false);
            // Same rule for communities: only the save and edit actions keep 0 to mean a new
            // community.
            if (communityId == 0 && !action.equals(labels[36]) && !action.equals(labels[10])) {
                communityId = appContext.getSettings().getUserAccount(userKey).getCommunityId();
            }
            if (communityId != 0) {
                currentCommunity = AdminServlet.userService.getCommunity(userKey, communityId);
                request.setAttribute(labels[14], currentCommunity);
            }
            // Each matched action returns at once while debugFlag is 0, so one request runs
            // exactly one action method.
            if (action.equals(labels[16])) {
                showCommunities();
                if (flag == 0)
                    return;
            }
            if (action.equals(labels[22])) {
                showCommunityMembers();
                if (flag == 0)
                    return;
            }
            if (action.equals(labels[12])) {
                saveDomain();
                if (flag == 0)
                    return;
            }
            if (action.equals(labels[17])) {
                editDomain();
                if (flag == 0)
                    return;
            }
            if (action.equals(labels[32])) {
                deleteDomain();
                if (flag == 0)
                    return;
            }
            if (action.equals(labels[19])) {
                importUsers();
                if (flag == 0)
                    return;
            }
            if (action.equals(labels[28])) {
                showUsers();
                if (flag == 0)
                    return;
            }
            if (action.equals(labels[37])) {
                deleteUsers();
                if (flag == 0)
                    return;
            }
            if (action.equals(labels[23])) {
                deleteCommunities();
                if (flag == 0)
                    return;
            }
            if (action.equals(labels[24])) {
                assignCommunityManager();
                if (flag == 0)
                    return;
            }
            if (action.equals(labels[18])) {
                deleteCommunity();
                if (flag == 0)
                    return;
            }
            if (action.equals(labels[10])) {
                editCommunity();
                if (flag == 0)
                    return;
            }
            if (action.equals(labels[36])) {
                saveCommunity();
                if (flag == 0)
                    return;
            }
            if (action.equals(labels[27])) {
                moveUsers();
                if (flag == 0)
                    return;
            }
            if (action.equals(labels[33])) {
                editUserClass();
                if (flag == 0)
                    return;
            }
            if (action.equals(labels[41])) {
                showUserClasses();
                if (flag == 0)
                    return;
            }
            if (action.equals(labels[11])) {
                removeUserClass();
                if (flag == 0)
                    return;
            }
            if (action.equals(labels[21])) {
                saveUserClass();
                if (flag == 0)
                    return;
            }
            // The labels[13] parameter is read with getLongParam here, after the domain, community
            // and class actions have returned, so those actions do not depend on it.
            userId = getLongParam(labels[13]);
            if (action.equals(labels[34])) {
                editUser();
                if (flag == 0)
                    return;
            }
            if (action.equals(labels[31])) {
                saveUser();
                if (flag == 0)
                    return;
            }
            if (action.equals(labels[40])) {
                recalcDiskUsage();
                if (flag == 0)
                    return;
            }
            if (action.equals(labels[20])) {
                deleteUser();
                if (flag == 0)
                    return;
            }
            if (action.equals(labels[39])) {
                resetUserSyncData();
                if (flag == 0)
                    return;
            }
            // Reached when no branch returned, that is when the action name matches none of the
            // labels above.
            throw new LocalizedException(1, action);
        }

        /**
         * Turns the string into a char array; a one-character array has that character XORed with
         * a fixed mask, and longer arrays are returned unchanged.
         */
        private static char[] xorCharsAlt(String s) {
            char[] array = s.toCharArray();
            if (array.length < 2)
                array[0] ^= 0x64;
            return array;
        }

        /**
         * XORs every character in place with one of five fixed keys chosen by its index modulo 5,
         * repeating every five characters, and returns the interned result. The array passed in is
         * changed.
         */
        private static String xorDecode(char[] text) {
            char[] chars = (char[])text;
            int length = chars.length;
            int k = 0;
            while (length > k) {
                text[k] = (char)(text[k] ^ ((k % 5 != 0)? ((k % 5 != 1)? ((k % 5 != 2)? ((k % 5 != 3)? 100 : 2) : 60) : 127) : 17));
                ++k;
            }
            return new String((char[])text).intern();
        }

        static  {
            // The order of this array is what the index numbers used in the handler refer to, so
            // inserting or removing an entry shifts the meaning of every later index.
            labels = new String[] {
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt("")),
                xorDecode(xorCharsAlt(""))
            };
        }

        /**
         * Creates one account from one import record: the quota, class, name and password come
         * from the fields, and a personal contact is saved from the remaining fields and a built
         * e-mail address. importUsers calls getLevel to size each record and execute once per
         * record whose class name is new.
         */
        private class UserCsvImporter implements SpellRequestHandler {
            /**
             * Six strings built by this class's own XOR routines; execute uses index 1 as a
             * message key and the rest as contact field names.
             */
            private static String[] labels = new String[] {
                decodeStringImport(xorCharsImport("")),
                decodeStringImport(xorCharsImport("")),
                decodeStringImport(xorCharsImport("")),
                decodeStringImport(xorCharsImport("")),
                decodeStringImport(xorCharsImport("")),
                decodeStringImport(xorCharsImport(""))
            };

            /**
             * Fields per import record; importUsers sizes vals with it, so changing it changes
             * where every record ends.
             */
            public int getLevel() {
                return 8;
            }

            /**
             * values[3] is a quota in which -1 turns limits off; any other number is multiplied by
             * 1024*1024, so 5 gives 5242880, and the storage limit is 1.2 times that, 6291456. A
             * non-numeric quota makes Long.parseLong throw, and importUsers reports that with the
             * record number.
             */
            public void execute(CommunityManager communityManager, Community community, String[] values, HttpServletRequest request, long domainId) throws Exception {
                int flag = debugFlag;
                long quota = Long.parseLong(values[3]);
                boolean enableQuota = quota != -1 && flag == 0;
                long fileQuota =     (enableQuota)? (quota * 1024 * 1024) : (-1);
                long storageLimit =  (enableQuota)? ((long)(fileQuota * 1.2)) : (-1);
                // The class name comes from the message catalog for the session's language under
                // labels[1], with values[4] used as the default.
                String userClassName = MessageCatalog.getMessageOrDefault(HandlerServlet.getUserLanguage(request.getSession(false)), labels[1], values[4]);
                UserClassDatum dfltUserClass = communityManager.getUserClassDatumByName(domainId, userClassName);
                // A class name unknown in the domain stops the record with
                // FreedomNamedObjectNotFoundException, which importUsers wraps with the record
                // number.
                if (dfltUserClass == null)
                    throw new FreedomNamedObjectNotFoundException(userClassName);
                UserAccount userAccount = communityManager.createUserClass(community,
                                                                    values[1],
                                                                    values[2],
                                                                    storageLimit,
                                                                    fileQuota,
                                                                    dfltUserClass.getId());
                ContactDatum datum = new ContactDatum();
                datum.setField(labels[0], values[5]);
                datum.setField(labels[4], values[6]);
                datum.setField(labels[3], values[7]);
                // The e-mail is the account name, '@' and the name of the domain's usage record,
                // so "ann" in a domain record named "d1" gives "ann@d1".
                StringBuffer eMail = new StringBuffer(userAccount.getName());
                eMail.append('@');
                eMail.append(communityManager.getUsageRecord(userAccount.getDomainId()).getName());
                datum.setField(labels[5], eMail.toString());
                datum.setField(labels[2], userAccount.getName());
                // The contact is saved with the new account's key, not the administrator's.
                ContactService.instance.savePersonalContact(userAccount.getUserKey(), datum);
                if (TNode.enabled)
                    ++debugFlag;
            }

            /**
             * The same one-character mask step as xorCharsAlt, using this class's own mask value.
             */
            private static char[] xorCharsImport(String s) {
                char[] array = s.toCharArray();
                if (array.length < 2)
                    array[0] ^= 0x52;
                return array;
            }

            /**
             * The same five-key cycle as xorDecode, using this class's own keys, and it also
             * changes the array it is given.
             */
            private static String decodeStringImport(char[] text) {
                char[] chars = (char[])text;
                int length = chars.length;
                int k = 0;
                while (length > k) {
                    text[k] = (char)(text[k] ^ ((k % 5 != 0)? ((k % 5 != 1)? ((k % 5 != 2)? ((k % 5 != 3)? 82 : 36) : 112) : 68) : 23));
                    ++k;
                }
                return new String((char[])text).intern();
            }

        }//UserCsvImporter
    } // handler

    @Override
    protected RequestHandler createHandler() {
        // Each call returns a new handler, so its id fields never carry values over from another
        // handler.
        return new AdminActionHandler();
    }

    @Override
    public void initialize(ServletConfig config) throws ServletException {
        // The base servlet is initialised first, and only then is the static name recorded from
        // the config.
        super.initialize(config);
        servletName = config.getServletName();
    }

    /**
     * The same one-character mask step as the handler's routines, with its own mask value, for the
     * servlet's static strings.
     */
    private static char[] decodeString(String s) {
        char[] array = s.toCharArray();
        if (array.length < 2)
            array[0] ^= 0x7d;
        return array;
    }

    /**
     * The same five-key cycle, with its own keys, for param0 to param52 and actionNames; the
     * result is interned.
     */
    private static String decryptString(char[] text) {
        char[] chars = (char[])text;
        int length = chars.length;
        int k = 0;
        while (length > k) {
            text[k] = (char)(text[k] ^ ((k % 5 != 0)? ((k % 5 != 1)? ((k % 5 != 2)? ((k % 5 != 3)? 125 : 74) : 84) : 44) : 17));
            ++k;
        }
        return new String((char[])text).intern();
    }
}
