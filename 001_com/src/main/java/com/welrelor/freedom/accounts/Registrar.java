/*
 * Creates and removes domains, communities and users, and checks names, passwords and descriptions
 * before any record is built. The constructor reads the Registration and ZRoots configuration into
 * root-directory pairs, initial files, welcome-mail settings, reserved names and share lists.
 * addUser uses these to build each new account. addDomain builds a Default community and registers
 * its administrator through addUser. initialize makes sure a default domain, a default community
 * and an admin account exist, then derives UserAccount.seed and keys from a stored base time.
 * Removal deletes ordinary members first and an admin last, so that the admin guard in removeUser
 * can hold.
 */
package com.welrelor.freedom.accounts;

import app.common.FileUtil;
import app.common.StreamCopier;

import com.welrelor.freedom.bootstrap.ServiceRegistry;
import com.welrelor.freedom.bootstrap.TreeManager;
import com.welrelor.freedom.model.Contact;
import com.welrelor.freedom.model.MailMessage;
import com.welrelor.freedom.model.MessageBoardCollection;
import com.welrelor.freedom.model.Session2;
import com.welrelor.freedom.model.TitledValue;
import com.welrelor.freedom.model.UserEntry;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.store.SqlUpdate;
import com.welrelor.persistency.query.Query;
import com.welrelor.persistency.query.ResultSetQuery;
import com.welrelor.persistency.query.UpdateQuery;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class Registrar {
    protected ResourceConfig[] initialCalendars;
    protected com.welrelor.freedom.api.ServerContext services; 

    /**
     * Parallel to rootPaths: index i of both arrays comes from the same Registration.VRoots entry,
     * and addUser walks the two together.
     */
    protected MessageLink[] rootDirs;
    protected ResourceSettings[] initialFiles;
    protected ResourceConfig[] initialMessageBoards;
    /**
     * Both the key and the value are the name; only containsKey is used, against lowercased input.
     */
    protected Map reservedNames = new HashMap();
    protected String welcomeEmailBody;
    protected String welcomeEmailFrom;
    protected String welcomeEmailSubject;
    /**
     * Set to true by the constructor only when WelcomeEmail.From is configured.
     */
    protected boolean sendWelcomeEmail;
    private static final String defaultName = "Default";

    protected UserDirectory directory;
    protected com.welrelor.freedom.api.ServerBootstrap credentials;
    public static long baseTime;
    /**
     * addUser refuses once countUserDomains() reaches maxUsers + 1, for example a count of 7 with
     * the value 6. A value of 0 turns the check off.
     */
    public static int maxUsers = 6;
    /**
     * These minimums are static, so they are shared by every instance and by the static name
     * checks. Each constructor run overwrites them, and they are 0 until a constructor has run.
     */
    private static int minPasswordLength;
    private static int minUsernameLength;

    private static int minCommunityNameLength;
    protected com.welrelor.util.LeveledLogger log;
    protected String[] rootPaths;

    /**
     * Recursively mirrors a local directory into the user's resource store under dir. Each folder
     * is created before recursing, so its children have a target. A null from list() means the
     * path is missing or is not a directory. Entries that are neither a file nor a directory are
     * skipped.
     */
    private void copyTree(UserAccount user, com.welrelor.freedom.api.ServerContext context, File path, String dir) throws Exception {
        String files[] = path.list();
        if (files == null) {
            throw new Exception(new StringBuffer().append("Directory '").append(path.getAbsolutePath()).
                    append("' not found").toString());
        }
        for (int i = 0; i < files.length; i++) {
            File sourceFile = new File(path, files[i]);
            // Example: dir "/docs" and a source file a.txt give "/docs/a.txt".
            String targetFile = dir + '/' + sourceFile.getName();
            if (sourceFile.isDirectory()) {
                context.getResourceStore().createFolder(user, targetFile);
                copyTree(user, context, sourceFile, targetFile);
            } else if (sourceFile.isFile()) {
                InputStream inputFile = null;
                OutputStream outputFile = null;

                try {
                    inputFile = new FileInputStream(sourceFile);
                    outputFile = context.getResourceStore().openOutputStream(user, targetFile);
                    StreamCopier.copyBytes(inputFile, outputFile);
                } finally {
                    if (inputFile != null) {
                        inputFile.close();
                    }
                    if (outputFile != null) {
                        outputFile.close();
                    }
                }
            }
        }
    }

    /**
     * Lowercases the name before any check, so reservation and duplicate lookups ignore case.
     * Community names and user names share one namespace per domain, so both tables are checked. A
     * null description is allowed.
     */
    private Community newCommunity(UserDomain domain, String community, String description, long diskQuota, long diskUsage) throws Exception {
        community = community.toLowerCase();
        Registrar.checkCommunityName(community);
        if (this.reservedNames.containsKey(community)) {
            throw new com.welrelor.freedom.model.ClientException("Name '{0}' reserved", new Object[]{community});
        }
        if (description != null && description.length() > 2048) {
            throw new com.welrelor.freedom.model.ClientException("Description too long (max {0} characters)",
                    new Object[]{new Integer(2048)});
        }
        if (this.directory.findCommunityByNameAndDomain(community, domain.getId()) != null) {
            throw new com.welrelor.freedom.model.ClientException("Name '{0}' already in use", new Object[]{community});
        }
        if (this.directory.findUserByNameAndCommunity(community, domain.getId()) != null) {
            throw new com.welrelor.freedom.model.ClientException("Name '{0}' already in use", new Object[]{community});
        }
        return new Community(community, description, diskQuota, diskUsage, domain.getId());
    }
    
    /**
     * A manager of 0 means none was given, and the domain's admin is looked up by login instead.
     */
    public Community addCommunity(UserDomain domain, String community, String description, long manager, long diskQuota, long diskUsage) throws Exception {
        Community c = newCommunity(domain, community, description, diskQuota, diskUsage);
        UserAccount user;
        if (manager == 0) {
            // no manager given: the domain's administrator manages the community
            user = this.directory.findUserByLogin(UserAccount.getAdminName(), domain.getId());
        } else {
            user = this.directory.findUserByKey(manager);
        }
        c.setManager(user);
        // Calls ContactsService getCommunityFolder for the new community name, using the entry of
        // the security-manager record for the domain id.
        this.services.invokeService("ContactsService", "getCommunityFolder", this.services.getSecurityManager().findById(domain.getId()).getEntry(), c.getName());
        this.services.getLogger().log(133, "Community registered: "+c.getName());
        return c;
    }

    /**
     * Checks the name, password, description and uniqueness before anything is created, so invalid
     * input builds no domain. The admin is then registered through addUser with rights 89 and
     * becomes manager of the new Default community.
     */
    public UserDomain addDomain(String domain, String description, String password, long diskQuota, long diskUsage) throws Exception {
        domain = domain.toLowerCase();
        Registrar.checkDomainName(domain);
        checkPassword(password);
        if (description != null && description.length() > 2048) {
            throw new com.welrelor.freedom.model.ClientException("Description too long (max {0} characters)",
                    new Object[]{new Integer(2048)});
        }
        if (this.directory.findUserDomainByName(domain) != null) {
            throw new com.welrelor.freedom.model.ClientException("Domain '{0}' already existing", new Object[]{domain});
        }
        UserDomain d = new UserDomain(domain, description, diskQuota, diskUsage);
        Community c = new Community("Default", "", -1L, -1L, d.getId());
        UserAccount admin = addUser(c, UserAccount.getAdminName(), password, -1L, -1L, 89L);
        c.setManager(admin);
        this.services.invokeService("ContactsService", "getCommunityFolder", admin.getEntry(), c.getName());
        this.services.getLogger().log(133, "Domain registered: "+d.getName());
        return d;
    }

    /**
     * When adminCheck is false, the call is refused if the account found by the domain id belongs
     * to this community. Admin members are skipped in the loop, and the last one seen is removed
     * after the others with releaseUser set to true, which lets it past the guard in removeUser.
     * The community contact list is removed only when removeFiles is true.
     */
    private void removeCommunity(Community CommunityRecord, boolean removeFiles, boolean adminCheck) throws Exception {
        UserAccount domainAdmin = this.directory.findUserById(CommunityRecord.getDomainId());
        UserAccount managerAccount = null;
        if (domainAdmin.getCommunityId() == CommunityRecord.getId() && !adminCheck) {
            throw new com.welrelor.freedom.model.FormattedError("The administrator cannot be deleted!");
        }
        for (UserAccount user : (Collection<UserAccount>)CommunityRecord.getUserMap().values()) {
            if (user.isAdmin()) {
                managerAccount = user;
                continue;
            }
            removeUser(user, removeFiles, false);
        }
        if (removeFiles) {
            this.services.invokeService("ContactsService", "removeCommunityDirList", services.getSecurityManager().findById(CommunityRecord.getDomainId()).getEntry(), CommunityRecord.getName());
        }
        if (managerAccount != null) {
            removeUser(managerAccount, removeFiles, true);
        }
        CommunityRecord.delete();
    }

    /**
     * The public path keeps the admin guard (adminCheck false) and removes contact data.
     */
    public void deleteCommunity(Community CommunityRecord) throws Exception {
        removeCommunity(CommunityRecord, true, false);
    }

    /**
     * The current domain is refused. Every other community is removed first with files kept, and
     * the admin's own community goes last with adminCheck true. Then the ContactsService entry for
     * the domain is removed, using the current domain's entry, and finally the record is deleted.
     */
    public void deleteDomain(UserDomain CurrentDomain) throws Exception {
        if (CurrentDomain.isCurrent()) {
            throw new com.welrelor.freedom.model.FormattedError("The default domain cannot be deleted!");
        }
        UserAccount CurrentDomainAdmin = this.directory.findUserById(CurrentDomain.getId());
        Community domainCommunity = CurrentDomainAdmin.getCommunity();
        for (Community d : (Collection<Community>) CurrentDomain.getRecordMap().values()) {
            if (!d.equals(domainCommunity)) {
                removeCommunity(d, false, false);
            }
        }
        removeCommunity(domainCommunity, false, true);
        services.invokeService("ContactsService", "removeContactDomain", this.services.getSecurityManager().findById(UserDomain.getCurrentId()).getEntry(), CurrentDomain.getName());
        CurrentDomain.delete();
    }

    /**
     * An admin can be removed only when releaseUser is true and the account is not primary. Steps
     * in order: clean the user's virtual directory through a batch, drop the personal contact if
     * removeFiles is true, remove the mail inbox, and delete the record.
     */
    private void removeUser(UserAccount user, boolean removeFiles, boolean releaseUser) throws Exception {
        if (user.isAdmin()) {
            if (!releaseUser || user.isPrimary()) {
                throw new com.welrelor.freedom.model.FormattedError("The administrator cannot be deleted!");
            }
        }

        // This is the same key addUser uses to name the user's folder under each root.
        String pathName = com.welrelor.freedom.bootstrap.VirtualFileMapper.buildVrootKey(user);
        services.processBatch(1, new DirectoryCleaner(this, pathName), false);
        if (removeFiles) {
            services.invokeService("ContactsService", "removePersonalContact", services.getSecurityManager().findById(user.getDomainId()).getEntry(), user.getUsername());
        }
        com.welrelor.freedom.mail.MailServerPlugin.removeInbox(user.getUsername(),
                this.directory.findUserDomainByKey(user.getDomainId()).getName());
        user.delete();
    }

    /**
     * If the user manages their community, management passes to the account found by the domain id
     * before removal, so the community never points at a deleted account.
     */
    public void deleteUser(UserAccount user) throws Exception {
        Community community = user.getCommunity();
        if (community.getManager().equals(user)) {
            community.setManager(this.directory.findUserById(community.getDomainId()));
        }
        removeUser(user, true, false);
    }

    /**
     * Registers an account step by step: license limit, name and password rules, reserved and
     * duplicate names, then credentials, folders, initial files, contact, message boards or admin
     * class, welcome mail and default resources. A null community falls back to the current
     * community.
     */
    public UserAccount addUser(Community community, String username,
            String password, long diskQuota, long diskUsage, long rights) throws Exception {
        if (this.directory.countUserDomains() >= maxUsers + 1) {
            if (Registrar.maxUsers != 0) {
                throw new com.welrelor.freedom.model.LocalizedMessage("Maximum number of users reached for this license.\nPlease upgrade your license at http://www.vendor.example",  
                        "LICENSE - maxusers");
            }
        }
        // Lowercasing first makes the reserved-name check, the duplicate check and the admin-name
        // match ignore case.
        username = username.toLowerCase();
        this.checkUsername(username);
        this.checkPassword(password);
        if (this.reservedNames.containsKey(username)) {
            throw new com.welrelor.freedom.model.ClientException("Name '{0}' reserved", new Object[]{username});
        }
        if (community == null) {
            community = this.services.getSecurityManager().findCommunity( Community.getCurrentId() );
        }
        if (this.directory.findUserByNameAndCommunity(username, community.getDomainId()) != null) {
            throw new com.welrelor.freedom.model.ClientException("Name '{0}' already in use", new Object[]{username});
        }
        if (this.directory.findCommunityByNameAndDomain(username, community.getDomainId()) != null) {
            throw new com.welrelor.freedom.model.ClientException("Name '{0}' already in use", new Object[]{username});
        }
        if ( com.welrelor.freedom.bootstrap.HandlerRegistry.isPathAllowed( com.welrelor.freedom.support.DatabaseType.currentName) ) {
            com.welrelor.freedom.support.VCardConverter.fail( 4);
        }
        // The admin is recognised only by the name matching getAdminName().
        boolean isAdmin = UserAccount.getAdminName().equals(username);
        if (!isAdmin) {
            // Credentials are registered only for non-admin users, and before the account record
            // is built.
            this.credentials.onSettingChanged(username, password);
        }

        long communityId = community.getId();
        // The mail address is the username, '@' and the domain name. It is used as the contact's
        // email and as the welcome mail's bcc.
        String domainName = username + '@' +
                this.services.getSecurityManager().findUserDomainByKey(community.getDomainId()).getName();
        UserAccount userRecord = new UserAccount(communityId, username, password, diskQuota, diskUsage, community.getDomainId(), rights);
        // For each root, any stale directory at the user's key is deleted and then recreated, and
        // a failure at either step throws. For example, the VRoots entry "home" mapped to zroot
        // "Z1" for user bob gives setZpath("home", "Z1#bob").
        for (int i = 0; i < this.rootDirs.length; i++) {
            File fileRecord = new File(this.rootPaths[i], com.welrelor.freedom.bootstrap.VirtualFileMapper.buildVrootKey(userRecord));
            if (fileRecord.isDirectory() && !FileUtil.deleteRecursive(fileRecord)) {
                throw new Exception(new StringBuffer().append("It was impossible to delete an old directory: '").append(fileRecord.getAbsolutePath()).append("'.").toString());
            }
            if (fileRecord.mkdirs()) {
                userRecord.setZpath(this.rootDirs[i].secondName, new StringBuffer().append(this.rootDirs[i].firstName).append('#').append(username).toString());
                continue;
            }
            throw new Exception(new StringBuffer().append("It was impossible to create the following directory: '").append(fileRecord.getAbsolutePath()).append("'.").toString());
        }

        // Each configured local path is copied into the store under "/key/", as built by the
        // constructor.
        for (int i = 0; i < this.initialFiles.length; i++) {
            File file = new File(this.initialFiles[i].value);
            copyTree(userRecord, this.services, file, this.initialFiles[i].name);
        }
        // The reload comes after the folders and files are created and before any service call for
        // the new entry.
        this.services.reload();

        Contact contact = new Contact();
        contact.setAttribute("first", username);
        contact.setAttribute("username", username);
        contact.setAttribute("email", domainName);
        this.services.invokeService("ContactsService", "savePersonalContact", userRecord.getEntry(), contact);

        // Only non-admin users receive the initial message boards. A board owned by the user's own
        // name is skipped, and each board is linked to its owner (key) and its share name (value).
        if (!isAdmin) {
            TreeManager folderProvider = (TreeManager)ServiceRegistry.getContext().getFolderProvider();
            folderProvider.refresh();
            ResourceConfig[] shares = this.initialMessageBoards;
            int length = shares.length;
            UserEntry newUserEntry = userRecord.getEntry();
            for (int i = 0; i < length; ++i) {
                ResourceConfig s = shares[i];
                if (s.name.equals(username)) {
                    continue; // don't share with yourself
                }
                MessageBoardCollection board = new MessageBoardCollection(s.path);
                TitledValue tv = new TitledValue();
                board.getSharing().link = tv;
                tv.key = s.name;
                tv.value = s.value;
                board = (MessageBoardCollection)this.services.invokeService("MessageBoardService", "createMessageBoard", newUserEntry, board);
            }
        }
        // An admin gets the default normal-user class for its domain, and its rights are set to
        // 89.
        if (isAdmin ) {
            this.services.invokeService("CommunityManagerService", "createDefaultNormalUserClass", userRecord.getEntry(), new Long(userRecord.getDomainId()));
            userRecord.setRights(89L);
        }

        // Happens only when a welcome sender is configured and the user has the use_email option.
        // The message is saved into the user's "in" folder through MailService, with the username
        // and communityname values substituted into the body.
        if (this.sendWelcomeEmail && userRecord.hasOption("use_email")) {
            UserEntry entry = userRecord.getEntry();
            MailMessage message = new MailMessage();
            message.senderAddress = this.welcomeEmailFrom;
            message.subject = this.welcomeEmailSubject;
            message.bccAddresses = domainName;
            Map substValues = new HashMap();
            substValues.put("username", userRecord.getUsername());
            substValues.put("communityname", community.getName());
            message.encoding = com.welrelor.util.Substitutor.substitute(this.welcomeEmailBody, substValues);
            message.date = System.currentTimeMillis();
            this.services.invokeService("MailService", "saveNewMail", entry, message, "in");
        }
        this.services.reload();

        // Default resources are created last, after the second reload.
        this.credentials.createDefaultResources(userRecord);

        this.services.getLogger().log(133, "User registered: "+userRecord.getUsername());
        return userRecord;
    }

    void checkPassword(String password) throws Exception {
        int length = password.length();
        if (length < minPasswordLength) {
            throw new com.welrelor.freedom.model.ClientException("Password too short: must be at least {0} characters",
                    new Object[]{new Integer(Registrar.minPasswordLength)});
        }
        if (length > 48) {
            throw new com.welrelor.freedom.model.ClientException("Password too long: must be less than {0} characters",
                    new Object[]{new Integer(48)});
        }
        
        for (int i = 0; i < length; i++) {
            char c = password.charAt(i);
            if (c < '!') {
                throw new com.welrelor.freedom.model.ClientException("Invalid character in password, in position {0}",
                        new Object[]{new Integer(i + 1)});
            }
            if (c > '\u007f') {
                throw new com.welrelor.freedom.model.ClientException("Invalid character in password, in position {0}",
                        new Object[]{new Integer(i + 1)});
            }
        }
    }

    /**
     * Allows 1 to 32 characters, with the minimum taken from configuration. The first character
     * must be a letter or digit. Later characters may also be '_', '.' or '-', but two underscores
     * in a row are refused. Example: "a_b.c" passes, "a__b" fails at the second '_', and "-a"
     * fails the first-character check.
     */
    protected void checkUsername(String username) throws Exception {
        int length = username.length();
        if (length < Registrar.minUsernameLength) {
            throw new com.welrelor.freedom.model.ClientException("Username too short: must be at least {0} characters",
                    new Object[]{new Integer(Registrar.minUsernameLength)});
        }
        if (length > 32) {
            throw new com.welrelor.freedom.model.ClientException("Username too long: must be less than {0} characters",
                    new Object[]{new Integer(32)});
        }
        if (!Character.isLetterOrDigit(username.charAt(0))) {
            throw new com.welrelor.freedom.model.ClientException("The first character in the username must be a letter or a digit");
        }
        boolean wasLastUnderscore = false;
        for (int i = 0; i < length; i++) {
            char c = username.charAt(i);
            if (Character.isLetterOrDigit(c) || (i > 0 && (c == '_' || c == '.' || c == '-'))) {
                if (c == '_') {
                    if (wasLastUnderscore) {
                        throw new com.welrelor.freedom.model.ClientException("Invalid username: cannot contain '{0}'",
                                new Object[]{"__"});
                    }
                    wasLastUnderscore = true;
                    continue;
                }
                wasLastUnderscore = false;
                continue;
            }

            throw new com.welrelor.freedom.model.ClientException(
                    "Invalid character in username, in position {0}",
                    new Object[]{new Integer(i + 1)});
        }
    }

    /**
     * Only letters and digits are allowed, with lengths from the configured minimum up to 32
     * inclusive.
     */
    static void checkCommunityName(String community) throws Exception {
        int length = community.length();
        if (length < Registrar.minCommunityNameLength) {
            throw new com.welrelor.freedom.model.ClientException(
                    "Community name too short: must be at least {0} characters",
                    new Object[]{new Integer(Registrar.minCommunityNameLength)});
        }
        if (length > 32) {
            throw new com.welrelor.freedom.model.ClientException(
                    "Community name too long: must be less than {0} characters",
                    new Object[]{new Integer(32)});
        }
        if (!Character.isLetterOrDigit(community.charAt(0))) {
            throw new com.welrelor.freedom.model.ClientException(
                    "The first character in the community name must be a letter or a digit");
        }
        for (int i = 0; i < length; i++) {
            char c = community.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                continue;
            }
            throw new com.welrelor.freedom.model.ClientException(
                    "Invalid character in community name, in position {0}",
                    new Object[]{new Integer(i + 1)});
        }
    }

    /**
     * There is no minimum length here. Letters, digits, '.' and '-' are allowed, and the first
     * character must be a letter or digit; for example "mail-1.corp" passes and "_corp" does not.
     */
    static void checkDomainName(String domain) throws Exception {
        int length = domain.length();
        if (length > 128) {
            throw new com.welrelor.freedom.model.ClientException(
                    "Domain name too long: must be less than {0} characters",
                    new Object[]{new Integer(128)});
        }
        if (!Character.isLetterOrDigit(domain.charAt(0))) {
            throw new com.welrelor.freedom.model.ClientException(
                    "The first character in the domain name must be a letter or a digit");
        }

        for (int i = 0; i < length; i++) {
            char c = domain.charAt(i);
            if (Character.isLetterOrDigit(c) || (c == '.' || c == '-')) {
                continue;
            }
            throw new com.welrelor.freedom.model.ClientException(
                    "Invalid character in name, in position {0}",
                    new Object[]{new Integer(i + 1)});
        }
    }

    /**
     * Each key from keysWithPrefix is used as the suffix after "Link.". The path, share name and
     * owner are read from Link.<key>, ShareName.<key> and ShareOwner.<key>.
     */
    private ResourceConfig[] loadShares(com.welrelor.util.ConfigProperties s) throws Exception {
        Vector shares = new Vector();
        Enumeration e = s.keysWithPrefix("Link.");
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            ResourceConfig share = new ResourceConfig(this);
            share.path = s.getProperty(new StringBuffer().append("Link.").append(key).toString());
            share.value = s.getProperty(new StringBuffer().append("ShareName.").append(key).toString());
            share.name = s.getProperty(new StringBuffer().append("ShareOwner.").append(key).toString());
            shares.addElement(share);
        }
        return (ResourceConfig[]) shares.toArray(new ResourceConfig[0]);
    }

    /**
     * Runs inside a transaction. It ensures that the default domain, the Default community and the
     * admin account exist, and sets the current domain, community and session values from them. It
     * also derives UserAccount.seed and keys from baseTime.
     */
    void initialize() throws Exception {
        long domain;
        EmbeddedDatabase.beginTransaction(2);
        ResultSetQuery query = (new SqlUpdate("SELECT pvalue FROM PROPERTIES WHERE pkey= ?")).createQuery();
        query.setString(1, "DEFAULT DOMAIN ID");
        ResultSet resultSet = query.executeQuery();
        int ccount = 0;
        // The default domain is created only when the DEFAULT DOMAIN ID property is absent; it
        // gets a fresh id and is committed at once.
        if (!resultSet.next()) {
            // no default domain stored yet: create one
            domain = ServiceRegistry.getDigest().nextId();
            createDefaultDomain(domain, false);
            EmbeddedDatabase.commitStore();
            
        } else {
            //here the DEFAULT DOMAIN ID exists so that me must not create a new domain
            domain = Long.parseLong(resultSet.getString(1));
        }
        resultSet.close();
        Query objQuery = new IdUserDomainStore().buildQuery();
        objQuery.setLong(1, domain);
        UserDomain d = (UserDomain) objQuery.first();
        UserDomain.setCurrentId(d.getId());
        Session2.setCurrentUserId(d.getId());
        Session2.setCurrentUser(d.getName());
        Community CommunityRecord;
        LicensedUserQuery context = new LicensedUserQuery();
        String generatorName = "DEFAULT COMMUNITY ID";
        ResultSetQuery sql = (new SqlUpdate("SELECT pvalue FROM PROPERTIES WHERE pkey= ?")).createQuery();
        sql.setString(1, generatorName);
        ResultSet CommunityIdSet = sql.executeQuery();
        // The first run builds the Default community and records its id under DEFAULT COMMUNITY
        // ID, so later runs load it by that id.
        if (!CommunityIdSet.next()) {
            CommunityRecord = new Community("Default", "", -1L, -1L, d.getId());
            UpdateQuery sqlUpdate = (new SqlQuery("INSERT INTO PROPERTIES VALUES (?,?)")).createUpdate();
            sqlUpdate.setString(1, generatorName);
            sqlUpdate.setString(2, Long.toString(CommunityRecord.getId()));
            sqlUpdate.executeUpdate();
            ccount = 1;
        } else {
            String communityId = CommunityIdSet.getString(1);
            Query communityIDQuery = (new CommunityIdTable()).buildQuery();
            communityIDQuery.setLong(1, Long.parseLong(communityId));
            CommunityRecord = (Community) communityIDQuery.first();

        }
        CommunityIdSet.close();
        Community.setCurrentId(CommunityRecord.getId());

        Query userQuery = context.buildQuery();
        userQuery.setString(1, UserAccount.getAdminName());
        userQuery.setLong(2, d.getId());
        UserAccount UserRecord = (UserAccount) userQuery.first();
        // With no admin yet, baseTime is sampled and stored as hex. Otherwise the stored hex is
        // parsed back, so the seed stays the same across restarts.
        if (UserRecord == null) {
            baseTime = new com.welrelor.freedom.support.MemoryProbe().sample();
            String timeStamp = Long.toHexString(baseTime);
            com.welrelor.freedom.services.StoredPropertiesService.instance.setStoredProperty(com.welrelor.freedom.support.ValueCodec.decode( 2305843009213706857L), timeStamp);
        } else {
            baseTime = Long.parseLong(com.welrelor.freedom.services.StoredPropertiesService.instance.getStoredProperty(com.welrelor.freedom.support.ValueCodec.decode( 2305843009213706857L )), 16);
        }
        //make baseTime a 8-byte array
        UserAccount.seed = new byte[8];
        for (int i=0; i<8; i++) {
            // The seed is big-endian: baseTime 0x0102030405060708 gives the seed bytes
            // 1,2,3,4,5,6,7,8.
            UserAccount.seed[7-i] = (byte)((baseTime>>>(i*8))&255);
        }
        UserAccount.keys = new byte[24];
        System.arraycopy(UserAccount.seed, 0, UserAccount.keys, 0, 8);
        //keys will be 24 - first 8 bytes and last 8 bytes are the seed
        for (int i=0; i<8; i++) {
            // The middle 8 key bytes are 0, 5, 10 and so on up to 35.
            UserAccount.keys[8+i] = (byte)(5*i);
        }
        System.arraycopy(UserAccount.seed, 0, UserAccount.keys, 16, 8);
        if (baseTime == 1327552344263553952l) {
            baseTime = 1038747600000l;
        }
        //add initial admin user
        if (UserRecord == null) {
            // The admin created here starts with the fixed password "password".
            UserRecord = addUser(CommunityRecord, UserAccount.getAdminName(), "password", -1L, -1L,
                    89L);
        }
        // Compares by reference, so the manager is set again whenever the object differs from the
        // loaded admin.
        if (CommunityRecord.getManager() != UserRecord) {
            log.log(133, "Setting manager of 'default' community to 'admin'");
            CommunityRecord.setManager(UserRecord);
        }

        EmbeddedDatabase.rollbackStore();
    }
    
        
    /**
     * The row has 9 columns when needDiskUsage is true and 8 otherwise. Because k counts up, the
     * extra 0 lands in position 6 and shifts the later values: id, name, description, now, 1, [0],
     * -1, -1, now. The domain name comes from Mail.Domain, lowercased, and the id is stored as
     * DEFAULT DOMAIN ID.
     */
    public static void createDefaultDomain(long domain, boolean needDiskUsage) throws Exception {
        ResultSet rs= new SqlUpdate( "SELECT SUM(diskusage) from USERS").createQuery().executeQuery();
        rs.next();
        long totalUserUsage = rs.getLong( 1);
        rs.close();
        String domainName = ServiceRegistry.getContext().getProperties().getString("Mail.Domain").toLowerCase();
        String sql= needDiskUsage ?                
            "INSERT INTO USERDOMAIN VALUES(?,?,?,?,?,?,?,?,?)"
            : "INSERT INTO USERDOMAIN VALUES(?,?,?,?,?,?,?,?)";
        UpdateQuery domainsQuery = (new SqlQuery(sql)).createUpdate();
        int k= 1;
        long now= System.currentTimeMillis(); 
        domainsQuery.setLong(k++, domain);
        domainsQuery.setString(k++, domainName);
        domainsQuery.setString(k++, "Default domain");
        domainsQuery.setTimestamp(k++, now);
        domainsQuery.setInt(k++, 1);
        if( needDiskUsage) {
            domainsQuery.setLong( k++, 0); 
        }
        domainsQuery.setLong( k++, -1L);
        domainsQuery.setLong( k++, -1L);
        domainsQuery.setTimestamp( k++, now);
        domainsQuery.executeUpdate();
            
        UpdateQuery sqlUpdate = (new SqlQuery("INSERT INTO PROPERTIES VALUES (?,?)")).createUpdate();
        sqlUpdate.setString(1, "DEFAULT DOMAIN ID");
        sqlUpdate.setString(2, Long.toString(domain));
        sqlUpdate.executeUpdate();
    }
    
    /**
     * Each Registration.VRoots entry maps a vroot key to a zroot key, whose raw path comes from
     * ZRoots. Initial files map "/key/" to a local path. The welcome mail is turned on only when
     * From is set, and its body is read from the file named by Body.
     */
    Registrar(com.welrelor.freedom.api.ServerContext services, UserDirectory directory) throws Exception {
        com.welrelor.util.ConfigProperties properties = services.getProperties();
        this.directory = directory;
        com.welrelor.util.ConfigProperties zroots = properties.subset("ZRoots");
        com.welrelor.util.ConfigProperties vroots = properties.subset("Registration.VRoots");
        Vector dirs = new Vector();
        Vector rootPaths = new Vector();

        for (Enumeration keys = vroots.keys(); keys.hasMoreElements();) {
            String vkey = (String) keys.nextElement();
            String zkey = vroots.getString(vkey);
            MessageLink d = new MessageLink(this);
            d.secondName = vkey;
            d.firstName = zkey;
            dirs.addElement(d);
            rootPaths.addElement(zroots.getRawString(zkey, true));
        }
        this.rootDirs = (MessageLink[]) dirs.toArray(new MessageLink[0]);
        this.rootPaths = (String[]) rootPaths.toArray(new String[0]);

        properties = properties.subset("Registration");
        Vector paths = new Vector();
        
        com.welrelor.util.ConfigProperties files = properties.subset("InitialFiles");
        for (Enumeration e = files.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            String value = files.getString(key);
            String path = new StringBuffer().append('/').append(key).append('/').toString();
            ResourceSettings resourcePath = new ResourceSettings(this);
            resourcePath.value = value;
            resourcePath.name = path;
            paths.add(resourcePath);
        }
        this.initialFiles = (ResourceSettings[]) paths.toArray(new ResourceSettings[0]);

        com.welrelor.util.ExtendedProperties props = (com.welrelor.util.ExtendedProperties) properties.subset("WelcomeEmail");
        this.welcomeEmailFrom = props.getString("From", false);
        if (this.welcomeEmailFrom != null) {
            this.sendWelcomeEmail = true;
            this.welcomeEmailSubject = props.getString("Subject", false);
            String welcomeFile = props.getString("Body", false);
            this.welcomeEmailBody = com.welrelor.util.TextUtil.readText(new java.io.File(welcomeFile));
        }
        Registrar.minCommunityNameLength = properties.getInt("MinCommunityNameLength");
        Registrar.minUsernameLength = properties.getInt("MinUserNameLength");
        Registrar.minPasswordLength = properties.getInt("MinPasswordLength");

        // Only the property names matter here; each reserved name is stored as both key and value.
        for (Enumeration e = properties.subset("ReservedNames").propertyNames(); e.hasMoreElements();) {
            String reservedName = (String) e.nextElement();
            this.reservedNames.put(reservedName, reservedName);
        }
        this.initialMessageBoards = this.loadShares(properties.subset("InitialMessageBoards"));
        this.initialCalendars = this.loadShares(properties.subset("InitialCalendars"));

        UserAccount.prepareKeys();
        this.credentials = ServiceRegistry.getFactory();

        this.services = services;
        this.log = services.getLogger();
    }
}
