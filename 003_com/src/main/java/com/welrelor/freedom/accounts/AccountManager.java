/*
 * Creates, renames, moves and deletes domains, groups and user accounts, and checks names and
 * passwords against limits read from the server configuration. The constructor reads share
 * folders, files to copy, reserved names and boards to share into fields that createMemberInternal
 * uses for each new user. It also calls propertiesUpdated to load the static length and count
 * limits, and registers the instance with ConfigService as a properties-change listener.
 * initializeSystem runs after construction and finds or creates the default domain, its default
 * group and the system user, then sets the stamp and key bytes on UserAccount. Deletion goes from
 * domain to group to user, and each group's system user is removed after the other members.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.sql.ListQuery;
import com.welrelor.sql.ResultSetQuery;
import com.welrelor.sql.UpdateBinding;
import com.welrelor.freedom.api.ConfigValidator;
import com.welrelor.freedom.api.NewUserSetup;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.common.ContactDatum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.LinkData;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.MessageBoardDatum;
import com.welrelor.freedom.common.UserDomainDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.UserRegistrationException;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.calendar.ical.DateValue;
import com.welrelor.freedom.calendar.ical.ErrorCodeException;
import com.welrelor.freedom.calendar.ical.LongText;
import com.welrelor.freedom.calendar.ical.VCardMapper;
import com.welrelor.freedom.service.ConfigService;
import com.welrelor.freedom.service.StoredPropertyService;
import com.welrelor.freedom.sql.NamedStatement;
import com.welrelor.freedom.sql.SqlStatement;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.ExpandableProperties;
import com.welrelor.util.FileUtils;
import com.welrelor.util.StreamCopier;
import com.welrelor.util.StringUtils;
import com.welrelor.util.Task;
import com.welrelor.util.TypedProperties;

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

/**
 * The AccountManager class is used to create, rename, move and delete domains,
 * groups and users, and reads the account settings from the server
 * configuration.
 */
public class AccountManager implements ConfigValidator {
    // Set once the member or domain count passes 10000
    private boolean bulkMode;
    /**
     * Latched like bulkMode, but counted over all communities in createDomain; once true it stays
     * true for this instance, so every later domain gets the trial flag.
     */
    private boolean bulkModeDomains;

    /**
     * Name given to the default group that initializeSystem and createDomain create for a domain;
     * built once when the class loads.
     */
    private static final String defaultGroupName = decodeString(decodeChars(""));

    // Shared folder settings
    protected SharedFolder[] sharedFolders;

    // <propertyName, pathName> files to copy when creating user
    protected PropertyEntry[] propertyEntries;

    // Event log destination
    protected AbstractLogger eventLog;

    // Base path for sharedFolders.
    protected String[] sharedFolderPaths;

    // Hooks run when a user is created
    protected NewUserSetup nameRegistry;

    // Member list interface
    protected CommunityManager memberStore;

    // Services, messaging and file store
    protected ServerContext eventBus;

    // Reserved user names
    protected Map reservedNames;

    // Boards shared with new users
    protected ShareTarget[] welcomeShares;
    /**
     * Read from its own accounts section, in the same layout as welcomeShares, by
     * readShareTargets.
     */
    protected ShareTarget[] initialShares;

    /**
     * Minimum group-name length enforced by checkLoginName; static, so every instance shares the
     * value last loaded by propertiesUpdated.
     */
    private static int minLoginLength;
    /**
     * Minimum user-name length enforced by checkUserName for both creation and renaming.
     */
    private static int minNameLength;
    /**
     * Minimum password length; propertiesUpdated falls back to 4 when the setting is absent.
     */
    private static int minPasswordLength;
    /**
     * Minimum number of password characters for which Character.isLetter is true.
     */
    private static int minLetterCount;
    /**
     * Minimum number of non-letter password characters; digits count here too, because
     * checkPassword counts every non-letter as a symbol.
     */
    private static int minSymbolCount;

    /**
     * Number of user records supported; 0 means no limit.
     */
    public static int maxMemberCount = 6;

    /**
     * System creation stamp, set during initialization
     */
    public static long licenseStamp;

    /**
     * Texts looked up by position throughout the class, including statement names passed to
     * NamedStatement and SqlStatement, configuration section names and error messages. Each
     * position keeps one role wherever it appears: index 16 is thrown by every duplicate-name
     * check, and index 33 is the key under which the domain container id is stored and read back.
     */
    private static String[] strings = {
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
            decodeString(decodeChars("")),
    };


    /**
     * Constructor.
     * @param eventBus    service provider
     * @param memberStore container to read/write entity records
     * @throws Exception rethrown
     */
    AccountManager(final ServerContext eventBus, CommunityManager memberStore) throws Exception {
        // Used as a set: each reserved name maps to itself, and only containsKey is ever called on
        // it.
        reservedNames = new HashMap();

        // Discover file shares
        TypedProperties props = eventBus.getTypedProperties();
        this.memberStore = memberStore;
        // Two sections work together: each entry in the shares section names a key in the files
        // section, and that key's value is the base directory for the share.
        TypedProperties files = props.getSection(strings[15]);
        TypedProperties shares = props.getSection(strings[8]);
        // Both vectors grow in step, so sharedFolders[i] and sharedFolderPaths[i] describe the
        // same share; createMemberInternal and removeMember depend on that shared index.
        Vector folderVector = new Vector();
        Vector pathVector = new Vector();
        Enumeration iter = shares.keys();
        while (iter.hasMoreElements()) {
            String name = (String) iter.nextElement();
            String value = shares.getString(name);
            SharedFolder entry = new SharedFolder();
            entry.key = name;
            entry.path = value;
            folderVector.addElement(entry);
            String path = files.getStringChecked(value, true);
            pathVector.addElement(path);
        }
        sharedFolders = (SharedFolder[]) folderVector.toArray(new SharedFolder[0]);
        sharedFolderPaths = (String[]) pathVector.toArray(new String[0]);

        // Discover files to copy
        TypedProperties accounts = props.getSection(strings[11]);
        Vector copyVector = new Vector();
        TypedProperties entries = accounts.getSection(strings[12]);

        // Each property name in this section becomes a target path in the new user's file store.
        // Its value is the local directory whose tree copyDirectory copies there.
        Enumeration iterator = entries.propertyNames();
        while (iterator.hasMoreElements()) {
            String dotName = (String) iterator.nextElement();
            String path = entries.getString(dotName);
            String key = "" + dotName + "";
            PropertyEntry collection = new PropertyEntry();
            collection.value = path;
            collection.key = key;
            copyVector.add(collection);
        }
        propertyEntries = (PropertyEntry[]) copyVector.toArray(new PropertyEntry[0]);

        ExpandableProperties eproperties = (ExpandableProperties) accounts.getSection(strings[10]);
        // Loads the static limits now, so name and password checks see configured values before
        // the first account is created.
        propertiesUpdated();

        // Read reserved user names
        TypedProperties names = accounts.getSection(strings[13]);
        Enumeration reservations = names.propertyNames();
        while (reservations.hasMoreElements()) {
            String name = (String) reservations.nextElement();
            reservedNames.put(name, name);
        }

        // Read shared boards
        welcomeShares = readShareTargets(accounts.getSection(strings[14]));
        initialShares = readShareTargets(accounts.getSection(strings[9]));

        UserAccount.nextInstanceId();

        // Supplies the hooks that createMemberInternal calls for each new user: onSettingChanged
        // before the account object is built, and setupDefaultShares at the very end.
        nameRegistry = com.welrelor.freedom.context2.RuntimeState.getDispatcher();
        this.eventBus = eventBus;
        // eventLog is assigned here, so initializeSystem and checkDomainLimit, which both log
        // through it, need a fully constructed instance.
        eventLog = eventBus.getErrorLogger();
        // Registered last, so a configuration change can only reach this instance after every
        // field above is set.
        ConfigService.registerPropertiesChangeListener(this);
    }


    /**
     * Writes the account record for the given id and stores the id
     * under the administrator key.
     */
    public static void insertAccountRecord(long accountId, boolean insert) throws Exception {
        // The server's domain name is lowercased before it is stored, matching the lowercased
        // names used elsewhere in this class.
        String myDomainName = RuntimeState.getService().getProperties().getString(strings[100]).toLowerCase();

        // Parameters are bound by position with index++, so the order of the set calls must match
        // the parameter order of the chosen statement. Adding or removing a call shifts every
        // later parameter.
        int index = 1;
        // The flag selects between two named statements that expect different parameter lists.
        String qname = insert ? strings[97] : strings[99];
        NamedStatement find = new NamedStatement(qname);
        UpdateBinding update = find.prepare();
        long now = System.currentTimeMillis();
        update.setLong(index++, accountId);
        update.setString(index++, myDomainName);
        update.setString(index++, strings[98]);
        update.setTimestamp(index++, now);
        update.setInt(index++, 1);

        // Only the insert variant takes this extra long 0 as its sixth parameter, which gives it
        // nine parameters in all (5 shared + 1 + 3 shared).
        if (insert) {
            update.setLong(index++, 0);
        }
        update.setLong(index++, -1);
        update.setLong(index++, -1);
        update.setTimestamp(index++, now);

        // The other variant appends eight values after the shared ones, for 5 + 3 + 8 = 16
        // parameters; initializeSystem uses this path by passing false.
        if (!insert) {
            update.setInt(index++, -1);
            update.setTimestamp(index++, 0);
            update.setTimestamp(index++, 0);
            update.setInt(index++, 0);
            update.setBoolean(index++, false);
            update.setInt(index++, -1);
            update.setBoolean(index++, true);
            update.setString(index++, null);

        }
        update.executeUpdate2();

        // Stores the id as text under key strings[33]; initializeSystem reads that key back
        // through statement strings[35] to find the domain container on later starts.
        find = new NamedStatement(strings[36]);
        update = find.prepare();
        update.setString(1, strings[33]);
        update.setString(2, Long.toString(accountId));
        update.executeUpdate2();
    }


    /**
     * Perform initialization duties for the account hierarchy: loads or
     * creates the default domain, its default group and the system user,
     * and sets up the license stamp and the keys derived from it.
     *
     * @throws Exception rethrown
     */
    void initializeSystem() throws Exception {

        DatabaseManager.flushQueue(2);

        // Looks up the stored domain container id under key strings[33]; no row means this is the
        // first start.
        final ResultSetQuery query = new SqlStatement(strings[35]).prepare();

        query.setString(1, strings[33]);
        ResultSet result = query.executeQuery2();
        long domainContainerId;
        if (!result.next()) {
            // No record yet: allocate an id and write the account record
            domainContainerId = com.welrelor.freedom.context2.RuntimeState.getMonitor().next();
            insertAccountRecord(domainContainerId, false);
            // The queue is paused only in this first-start branch, while resumeQueue at the end of
            // the method runs in both branches.
            DatabaseManager.pauseQueue();
        } else {
            // The stored id is decimal text, as written by Long.toString in insertAccountRecord.
            domainContainerId = Long.parseLong(result.getString(1));
        }
        result.close();

        final ListQuery pathQuery = new PathLabelProvider().query();
        pathQuery.setLong(1, domainContainerId);
        Domain domain = (Domain) pathQuery.first();
        // A stored id with no matching domain record stops start-up, and the message carries the
        // id.
        if (domain == null) {
            throw new Exception(strings[39]
                    + domainContainerId + "");
        }
        // Publishes the default domain's id and name through static setters, for code that needs
        // them without a lookup.
        UserDomainDatum.setDefaultDomainId(domain.getId());
        UserDomainDatum.setDefaultDomainName(domain.getName());

        CheckedSyncTask finder = new CheckedSyncTask();

        // Same key-to-id lookup, this time under strings[34], for the default group.
        final ResultSetQuery groupQuery = new SqlStatement(strings[35]).prepare();
        String groupKey = strings[34];
        groupQuery.setString(1, groupKey);
        result = groupQuery.executeQuery2();
        Community group;
        if (!(result).next()) {
            // On first start the default group gets quota and structure limit -1 and belongs to
            // the default domain. Its id is stored so that later starts load the group instead of
            // creating it.
            group = new Community(defaultGroupName, "", -1, -1, domain.getId());
            UpdateBinding write = new NamedStatement(strings[36]).prepare();
            write.setString(1, groupKey);
            write.setString(2, Long.toString(group.getId()));
            write.executeUpdate2();
        } else {
            String groupId = result.getString(1);
            ListQuery groupByIdQuery = new DomainTaskProvider().query();
            groupByIdQuery.setLong(1, Long.parseLong(groupId));
            group = (Community) groupByIdQuery.first();
        }
        result.close();
        // Makes this group's id the active one in Community's static state before the system user
        // is looked up or created.
        Community.setActiveId(group.getId());

        // The system user is found by name within the default domain; a null result marks a fresh
        // system in the branches below.
        ListQuery systemQuery = finder.query();
        systemQuery.setString(1, UserAccount.getSystemUserName());
        systemQuery.setLong(2, domain.getId());
        UserAccount account = (UserAccount) systemQuery.first();

        if (account == null) {
            // Fresh system: the stamp is the current absolute time, stored as hex text under a
            // fixed property key.
            licenseStamp = new DateValue().absoluteTime();
            String text = Long.toHexString(licenseStamp);
            StoredPropertyService.instance.setStoredProperty(LongText.fromLongB(2305843009213706857L), text);
        } else {
            // Existing system: the stamp is read back from the same property and parsed in base
            // 16, matching the toHexString write above.
            licenseStamp = Long.parseLong(StoredPropertyService.instance.getStoredProperty(LongText.fromLongB(2305843009213706857L)), 16);
            // In the else-if, a stamp more than 604800000 ms ahead of the clock is rejected. For
            // example, with the clock at 1,000,000,000,000 a stamp of 1,000,700,000,000 is
            // 700,000,000 ahead and throws.
            if (licenseStamp == 1327552344263553952L) {
            } else if (licenseStamp - System.currentTimeMillis() > 604800000L) {
                // Stamp lies more than a week in the future
                throw new ErrorCodeException(strings[38]);
            }
        }

        // Derive the key bytes from the stamp
        UserAccount.seed = new byte[8];
        // seed holds the stamp big-endian: byte i counted from the low end lands at seed[7 - i],
        // so seed[0] is the most significant byte. A stamp of 0x0000018000000001 gives 00 00 01 80
        // 00 00 00 01.
        for (int i = 0; i < 8; i++) {
            UserAccount.seed[7 - i] = (byte) ((licenseStamp >>> (i * 8)) & 0xFF);
        }
        // keys is 24 bytes long: the seed in positions 0 to 7, the multiples of 5 from 0 to 35 in
        // positions 8 to 15, and the seed again in positions 16 to 23.
        UserAccount.keys = new byte[24];
        System.arraycopy(UserAccount.seed, 0, UserAccount.keys, 0, 8);
        for (int i = 0; i < 8; i++) {
            UserAccount.keys[8 + i] = (byte) (i * 5);
        }
        System.arraycopy(UserAccount.seed, 0, UserAccount.keys, 16, 8);

        if (licenseStamp == 1327552344263553952L) {
            licenseStamp = 1038747600000L;
        }

        // The system user is created only after the group exists and the stamp and key bytes are
        // set. encodePass false skips checkPassword for its fixed password, and 89 is the same
        // class id that createDomain gives a domain's system user.
        if (account == null) {
            String name = UserAccount.getSystemUserName();
            account = createMemberInternal(group, name, strings[40], false, -1L, -1L,
                    89, false);
            eventLog.logMessageAt(133, strings[37]);
            // Records the new system user on the default group through writeValues, as
            // createDomain does for a new domain's default group.
            group.writeValues(account);
        }

        DatabaseManager.resumeQueue();
    }

    /**
     * Read a set of share targets from a configuration section, one for
     * each sub key.
     *
     * @param props configuration section
     * @return array list, indexed from 0
     * @throws Exception rethrown
     */
    private ShareTarget[] readShareTargets(TypedProperties props)
            throws Exception {
        Vector vector = new Vector();
        // subKeys yields the suffixes of property names that start with the board prefix. Each
        // suffix then selects the share-name and owner properties with the same suffix, so three
        // properties sharing a suffix form one target.
        Enumeration sharingEnumeration = props.subKeys(strings[23]);
        while (sharingEnumeration.hasMoreElements()) {
            String ext = (String) sharingEnumeration.nextElement();
            ShareTarget group = new ShareTarget();
            group.boardName = props.getProperty(strings[23] + ext);
            group.shareName = props.getProperty(strings[22] + ext);
            group.ownerName = props.getProperty(strings[24] + ext);
            vector.addElement(group);
        }
        return (ShareTarget[]) vector.toArray(new ShareTarget[0]);
    }


    /**
     * Check that a domain name has at most 128 characters, starts with a
     * letter or digit and contains only letters, digits, '.' and '-'.
     *
     * @param name name to validate
     */
    static void checkNameCharacters(final String name) throws Exception {
        // Callers lowercase the name first. An empty name fails at charAt(0) with
        // StringIndexOutOfBoundsException rather than with a registration error.
        int nameLength = name.length();

        if (nameLength > 128) {
            throw new UserRegistrationException(strings[7],
                    new Object[]{new Integer(128)});
        }

        // "-x.org" fails here, even though '-' is accepted after the first character.
        if (!Character.isLetterOrDigit(name.charAt(0))) {
            throw new UserRegistrationException(strings[6]);
        }

        // The reported position is 1-based: in "ab_c" the '_' at index 2 fails and the exception
        // carries 3.
        for (int i = 0; i < nameLength; i++) {
            char a = name.charAt(i);
            if (!Character.isLetterOrDigit(a) && (a != '.') && (a != '-')) {
                throw new UserRegistrationException(strings[5],
                        new Object[]{new Integer(i + 1)});
            }
        }

    }

    /**
     * Check that a group name has the configured minimum length, at most
     * 32 characters and starts with a letter or digit.
     *
     * @param name name to validate
     */
    static void checkLoginName(String name) throws Exception {
        // For groups only the length and the first character are checked, so later characters are
        // not restricted here. With a minimum of 3, "ab" fails while "a b" passes.
        int nameLength = name.length();

        if (nameLength < minLoginLength) {
            throw new UserRegistrationException(strings[20],
                    new Object[]{new Integer(minLoginLength), name});
        }

        if (nameLength > 32) {
            throw new UserRegistrationException(strings[19],
                    new Object[]{new Integer(32), name});
        }

        if (!Character.isLetterOrDigit(name.charAt(0))) {
            throw new UserRegistrationException(strings[21],
                    new Object[]{name});
        }
    }


    /**
     * Check that a user name has the configured minimum length, at most
     * 32 characters and a valid format.
     *
     * @param name name to validate
     */
    protected void checkUserName(String name) throws Exception {
        // Both callers, createMemberInternal and renameMember, lowercase the name before this
        // check.
        int nameLength = name.length();

        if (nameLength < minNameLength) {
            throw new UserRegistrationException(strings[27],
                    new Object[]{new Integer(minNameLength), name});
        }

        if (nameLength > 32) {
            throw new UserRegistrationException(strings[32],
                    new Object[]{new Integer(32), name});
        }

        if (!Character.isLetterOrDigit(name.charAt(0))) {
            throw new UserRegistrationException(strings[30],
                    new Object[]{name});
        }

        // A name beginning with the text at strings[29] is refused as a whole, without a position.
        if (name.startsWith(strings[29])) {
            throw new UserRegistrationException(strings[31]);
        }

        // '_', '.' and '-' are allowed after the first character only.
        for (int i = 0; i < nameLength; i++) {
            char a = name.charAt(i);
            // At i = 0 every (i <= 0 || ...) clause is true, so only letters and digits pass
            // there. "jo_hn" passes, while "jo hn" fails on the space at index 2 and reports
            // position 3.
            if (!Character.isLetterOrDigit(a) && (i <= 0 || a != '_') && (i <= 0 || a != '.') && (i <= 0 || a != '-')) {
                throw new UserRegistrationException(strings[28],
                        new Object[]{new Integer(i + 1), name});
            }
        }
    }

    /**
     * Check the password for validity in length and character set, and
     * for the configured minimum numbers of letters and other characters.
     *
     * @param password to validate
     */
    void checkPassword(final String password) throws Exception {
        // Length is checked before content, so a 49-character password reports its length even if
        // it also holds a bad character.
        int passwordLength = password.length();
        int letterCount = 0;
        int symbolCount = 0;

        if (passwordLength < minPasswordLength) {
            throw new UserRegistrationException(strings[60],
                    new Object[]{new Integer(minPasswordLength)});
        }

        if (passwordLength > 48) {
            throw new UserRegistrationException(strings[58],
                    new Object[]{new Integer(48)});
        }

        for (int i = 0; i < passwordLength; i++) {
            char a = password.charAt(i);
            // Accepted characters run from '!' (0x21) to 0x7F. Space, control characters below
            // 0x21 and all non-ASCII characters are rejected with their 1-based position.
            if ((a < '!') || (a > '\u007f')) {
                throw new UserRegistrationException(strings[62],
                        new Object[]{new Integer(i + 1)});
            }

            // Every accepted non-letter counts as a symbol, digits included: "abc12!" has 3
            // letters and 3 symbols.
            if (Character.isLetter(a)) {
                letterCount++;
            } else {
                symbolCount++;
            }

        }

        // Both counts are compared only after the whole password has been scanned and every
        // character has passed the range check.
        if (letterCount < minLetterCount) {
            throw new UserRegistrationException(strings[61],
                    new Object[]{new Integer(minLetterCount)});
        }

        if (symbolCount < minSymbolCount) {
            throw new UserRegistrationException(strings[59],
                    new Object[]{new Integer(minSymbolCount)});
        }

    }

    /**
     * Check the size of an existing domain. */
    private void checkDomainLimit(final Domain domain) throws Exception {
        // -1 means this domain has no user cap, and the method returns at once.
        int maxCount = domain.getMaxUsers();

        if (maxCount == -1) {
            return;
        }

        // When AntispamService.featureEnabled is false and ObjectFactory.expiry is at or before
        // the current absolute time, the count is not checked: a message is logged at level 3 and
        // the method returns.
        if (!com.welrelor.freedom.service.AntispamService.featureEnabled
                && (com.welrelor.freedom.share.ObjectFactory.expiry <= new DateValue().absoluteTime())) {
            eventLog.logMessageAt(3, strings[52]);
            return;
        }

        // Reaching the cap refuses the next user: with maxCount 10, a domain holding 10 users
        // throws and one holding 9 passes. The exception takes a short text and a longer one
        // naming the domain and the cap.
        int userCount = domain.getUserCount();
        if (userCount >= maxCount) {
            throw new FreedomSecurityException(strings[48] + maxCount
                    + strings[47],
                    strings[49]
                            + domain.getName() + strings[50]
                            + maxCount + strings[51]);
        }
    }

    /**
     * Create a user account in the specified group and domain
     * and copy the configured files into it.
     *
     * @param group          group
     * @param name           user name
     * @param password       user password
     * @param resource       resource flag
     * @param quota          quota
     * @param operationQuota operation quota
     * @param classId        service class
     * @return the new account
     * @throws Exception rethrown
     */
    public UserAccount createMember(Community group, String name, String password, boolean resource,
                                    long quota, long operationQuota, long classId) throws Exception {
        // The public path always passes encodePass true, so every caller's password goes through
        // checkPassword. Only initializeSystem reaches the internal method with false.
        return createMemberInternal(group, name, password, resource, quota, operationQuota, classId, true);
    }

    /**
     * Create a user account in the specified group and domain
     * and copy the configured files into it.
     *
     * @param group          group
     * @param name           user name
     * @param password       user password
     * @param resource       resource flag
     * @param quota          quota
     * @param operationQuota operation quota
     * @param classId        service class
     * @param encodePass     whether the password is validated
     * @return the new account
     * @throws Exception rethrown
     */
    private UserAccount createMemberInternal(Community group,
                                             String name, String password, boolean resource, long quota,
                                             long operationQuota, long classId, boolean encodePass)
            throws Exception {
        String mailAddress;

        // Resources skip this global cap; maxMemberCount 0 turns it off. With maxMemberCount 6 and
        // countCommunities 2, creation is refused once countActiveCommunities reaches 8.
        if (!resource && (memberStore.countActiveCommunities()
                >= (maxMemberCount + memberStore.countCommunities())) && (maxMemberCount != 0)) {
            throw new FreedomSecurityException(strings[81],
                    strings[73]);
        }

        // The domain is found through the group's owner id, which is the domain id the group was
        // built with.
        Domain domain = memberStore.getUsageRecord(group.getOwnerId());

        if (!resource) {
            checkDomainLimit(domain);
        }

        // The name is lowercased once. Every later check, the mail address and the stored account
        // use newName, so "Alice" and "alice" collide.
        String newName = name.toLowerCase();
        checkUserName(newName);  // Throws UserRegistrationException.

        if (encodePass) {
            checkPassword(password);
        }

        if (reservedNames.containsKey(newName)) {
            throw new UserRegistrationException(strings[25],
                    new Object[]{newName});
        }

        // Two lookups check for the name in the group's domain. The second is the same
        // findUserClassByNameAndId lookup that buildGroup applies to group names.
        if (memberStore.getUserClassByNameIdAndFlag(newName, group.getOwnerId(), false) != null) {
            throw new UserRegistrationException(strings[16],
                    new Object[]{newName});
        }

        if (memberStore.findUserClassByNameAndId(newName, group.getOwnerId())
                != null) {
            throw new UserRegistrationException(strings[16],
                    new Object[]{newName});
        }

        if (com.welrelor.freedom.context2.ServiceRegistry.isPathAllowed(com.welrelor.freedom.calendar.ical.DatabaseType.url)) {
            VCardMapper.throwCode(4);
        }

        // The system user is recognised by name alone. It skips the registry hook, the welcome
        // boards and the admin notice, and gets the extra event near the end.
        boolean systemMember = UserAccount.getSystemUserName().equals(newName);

        if (!systemMember) {
            // The hook receives the raw password and runs before any account object or folder
            // exists, so a failure here leaves nothing on disk to undo.
            nameRegistry.onSettingChanged(newName, password);
        }

        long gid = group.getId();

        // The mail address is the lowercased name, '@', and the name of the domain that the
        // settings return for the group's owner id.
        mailAddress = newName + '@'
                + eventBus.getSettings().getDomain(group.getOwnerId())
                .getName();

        UserAccount member8 = new UserAccount(gid, newName,
                password, quota, operationQuota, group.getOwnerId(), classId);

        // Once the domain of any new user holds more than 10000 members, bulkMode latches for this
        // instance, and every later user in any domain is made a trial user.
        if (!bulkMode) {
            int count = memberStore.countCommunityMembers(member8.getDomainId());
            if (count > 10000) {
                bulkMode = true;
            }
        }
        if (bulkMode) {
            member8.setTrialUser(true);
        }

        //
        // Create system folders, then create files for user.
        //
        for (int i = 0; i < sharedFolders.length; i++) {
            File folder = new File(sharedFolderPaths[i], com.welrelor.freedom.context2.FileLocator.getUniqueKey(member8));
            if (folder.isDirectory()) {
                if (!FileUtils.deleteRecursive(folder)) {
                    throw new Exception(strings[90]
                            + folder.getAbsolutePath() + strings[78]);
                }
            }
            if (!folder.mkdirs()) {
                throw new Exception(strings[86]
                        + folder.getAbsolutePath() + strings[78]);
            }
            member8.putSetting(sharedFolders[i].key, sharedFolders[i].path + '#' + newName);
        }

        // Each configured local directory tree is then copied into the user's file store under its
        // key; a source that cannot be listed makes copyDirectory throw.
        for (int i = 0; i < propertyEntries.length; i++) {
            File file = new File(propertyEntries[i].value);
            copyDirectory(member8, eventBus, file, propertyEntries[i].key);
        }

        // Resource accounts are not added to the member store, but their folders and file copies
        // are still made above.
        if (!resource) {
            memberStore.addMember(member8);
        }

        member8.setResource(resource);

        // startServices is called here, before the contact and board steps, and again before the
        // creation event.
        eventBus.startServices();

        // Only non-resource accounts get a contact record, whose three fields carry the name twice
        // and the mail address.
        if (member8.isNotResource()) {
            ContactDatum contactDatum = new ContactDatum();
            contactDatum.setField(strings[72], newName);
            contactDatum.setField(strings[84], newName);
            contactDatum.setField(strings[74],
                    mailAddress);
            eventBus.invokeWithTwoArgs(strings[1], strings[91], member8.getUserKey(), contactDatum);
        }

        if (!systemMember) {
            com.welrelor.freedom.context2.TreeRegistry svc = (com.welrelor.freedom.context2.TreeRegistry) RuntimeState.getService().getDatumProvider();
            svc.readLimitSetting();

            int count = welcomeShares.length;
            UserKey member = member8.getUserKey();

            // Share the welcome boards not owned by the new user
            for (int i = 0; i < count; i++) {
                ShareTarget share = welcomeShares[i];
                // A board is skipped when its configured owner is the new user, compared against
                // the lowercased name.
                if (!share.ownerName.equals(newName)) {
                    MessageBoardDatum sharing = new MessageBoardDatum(share.boardName);
                    LinkData link = new LinkData();
                    sharing.getShareSettings().linkData = link;
                    link.shareOwner = share.ownerName;
                    link.shareName = share.shareName;
                    sharing = (MessageBoardDatum) eventBus.invokeWithTwoArgs(strings[76], strings[83], member, sharing);
                }
            }
        }

        // The system user gets an extra event carrying its domain id, and class id 89, the value
        // used whenever a system user is created here.
        if (systemMember) {
            eventBus.invokeWithTwoArgs(strings[82], strings[95], member8.getUserKey(), new Long(member8.getDomainId()));
            member8.setClassId(89);
        }

        eventBus.startServices();

        // The creation event passes the server context and the finished account to whatever
        // handles it.
        eventBus.invokeWithTwoArgs(strings[80], strings[87], eventBus, member8);

        if (!systemMember) {
            // Optionally mail the domain administrator's configured notification
            if (member8.hasPermission2(strings[85])) {
                UserAccount domainAdmin = memberStore.getUserClassByCommunityId(group.getOwnerId());
                String notify = (String) eventBus.invokeWithThreeArgs(strings[79], strings[89],
                        domainAdmin.getUserKey(), strings[77], strings[94]);
                // Mail goes out only when the admin's setting equals strings[75] ignoring case and
                // both body and subject are set. The four replacement keys map to the user name,
                // domain name, group name and display name.
                if ((notify != null) && notify.equalsIgnoreCase(strings[75])) {
                    String body = (String) eventBus.invokeWithThreeArgs(strings[79], strings[89],
                            domainAdmin.getUserKey(), strings[77], strings[92]);

                    String subject = (String) eventBus.invokeWithThreeArgs(strings[79], strings[89],
                            domainAdmin.getUserKey(), strings[77], strings[68]);
                    if ((body != null) && (subject != null)) {
                        Map keys = new HashMap();
                        keys.put(strings[71], member8.getUserName());
                        keys.put(strings[70], memberStore.getUsageRecord(group.getOwnerId()).getName());
                        keys.put(strings[93], group.getName7());
                        keys.put(strings[69], member8.getDisplayName());
                        body = StringUtils.replaceEach(body, keys);
                        subject = StringUtils.replaceEach(subject, keys);
                        String message = com.welrelor.freedom.service.MailService.wrapHtmlMailOut(domainAdmin.getUserKey(), body, strings[88]);
                        final long uid = member8.getId();
                        final long did = member8.getDomainId();
                        final String fsub = subject;
                        final String fbody = message;
                        // Mail is sent from a scheduled task, so a mail failure cannot undo the
                        // creation. The task captures the ids and final strings instead of the
                        // account object.
                        eventBus.scheduleTask(2, new Task() {
                            public void execute() throws Exception {
                                com.welrelor.freedom.service.MailService.instance.sendSystemMail(uid, fsub, fbody);
                            }
                        }, false);
                    }
                }
            }
        }

        // Runs after every event, so the hook sees the finished account.
        nameRegistry.setupDefaultShares(member8);
        eventBus.getErrorLogger().logMessageAt(133,
                strings[96]
                        + member8.getQualifiedName());
        return member8;
    }

    /**
     * Delete a user, whose record is linked to the specified group
     * and domain. If the user is the group's owner, ownership passes
     * to the domain administrator first.
     *
     * @param mp      UserAccount object to delete
     * @throws Exception rethrown
     */
    public void deleteMember(final UserAccount mp) throws Exception {
        Community group = mp.getUserRecord();
        // If the account is the group's recorded owner, the domain administrator is recorded in
        // its place before removal, so the group never keeps the removed account.
        if (group.getUserClass().equals(mp)) {
            group.writeValues(memberStore.getUserClassByCommunityId(group.getOwnerId()));
        }
        // forward true announces the removal; force false means a system user is refused.
        removeMember(mp, true, false);
    }

    /**
     * Delete a user, optionally notifying listeners.
     *
     * @param mp      UserAccount object to delete
     * @param forward flag to forward event when removed
     * @param force   allows removing the system user of a non-system account
     * @throws Exception rethrown
     */
    private void removeMember(final UserAccount mp, boolean forward, final boolean force)
            throws Exception {
        // The system user is refused unless force is true, and even with force, an account that
        // isSystemAccount reports as system is refused. The system user of a non-system account
        // with force true is the only case that passes, as removeGroupMembers uses it.
        if (mp.isSystemUserName() && (!force || mp.isSystemAccount())) {
            throw new LogicException(strings[4]);
        }

        // The user's folders are deleted in a scheduled task
        final String uniqueName = com.welrelor.freedom.context2.FileLocator.getUniqueKey(mp);
        eventBus.scheduleTask(1, new Task() {
            public void execute() throws Exception {
                // Uses the same index pairing as creation. Missing directories are skipped, and a
                // failed delete throws inside the task, after the account is already gone.
                for (int i = 0; i < sharedFolders.length; i++) {
                    File folder = new File(sharedFolderPaths[i], uniqueName);
                    if (folder.isDirectory()) {
                        if (!FileUtils.deleteRecursive(folder)) {
                            throw new Exception(strings[1]
                                    + folder.getAbsolutePath() + strings[0]);
                        }
                    }
                }
            }

            private static char[] decodeChars(String s) {
                char[] chars = s.toCharArray();
                if (chars.length < 2) {
                    chars[0] ^= 0x5b;
                }
                return chars;
            }

            private static String decodeString(char[] input) {
                int i0 = input.length;
                char c0;
                char[] cs = input;
                for (c0 = 0; i0 > c0; ++c0) {
                    input[c0] = (char) (cs[c0] ^ (c0 % 5 == 0 ? 36 : (c0 % 5 == 1 ? 98 : (c0 % 5 == 2 ? 60 : (c0 % 5 == 3 ? 2 : 91)))));
                }
                return new String(input).intern();
            }

            private static String[] strings = {
                    decodeString(decodeChars("")),
                    decodeString(decodeChars("")),
            };
        }, false);

        // The event carries the domain account's user key and the removed user's name.
        if (forward) {
            eventBus.invokeWithTwoArgs(strings[1], strings[43], eventBus.getSettings().getUserAccount(mp.getDomainId()).getUserKey(), mp.getUserName());
        }

        // The account is detached first, then purged unless it is a resource, and finally removes
        // itself.
        memberStore.detachMember(mp);

        if (!mp.isResource()) {
            memberStore.purgeMember(mp);
        }

        mp.remove();
    }

    /**
     * Delete a domain by destroying its users and groups followed by its
     * record.
     *
     * @param domain  domain
     * @throws Exception rethrown
     */
    public void deleteDomain(final Domain domain) throws Exception {
        // The default domain set up by initializeSystem can never be deleted.
        if (domain.isDefaultDomain()) {
            throw new LogicException(strings[45]);
        }

        // The administrator's group is found through the domain administrator's account record.
        Community groupRecord = memberStore.getUserClassByCommunityId(domain.getId()).getUserRecord();

        // The administrator's group goes last
        for (Community group : (Collection<Community>) domain.getLazyMap().values()) {
            // Other groups are removed with forward false, so no per-user or per-group events are
            // sent, and with flag false, so the admin guard still applies.
            if (!group.equals(groupRecord)) {
                removeGroupMembers(group, false, false);
            }
        }
        // flag true lets the administrator's group pass the guard in removeGroupMembers.
        removeGroupMembers(groupRecord, false, true);

        // A single event covers the whole domain, after all groups are gone and before the record
        // is removed.
        eventBus.invokeWithTwoArgs(strings[1], strings[44],
                eventBus.getSettings().getUserAccount(domain.getId())
                        .getUserKey(), domain.getName());

        domain.remove2();
    }


    /**
     * Delete a group and its associated users.
     *
     * @param group group
     * @throws Exception rethrown
     */
    public void deleteGroup(final Community group) throws Exception {
        removeGroupMembers(group, true, false);
    }


    /**
     * Delete a group and its associated users, optionally notifying
     * listeners. The system user is removed last.
     *
     * @param group    group
     * @param forward  flag to forward event when removed
     * @param flag     allows removing the domain administrator's group
     * @throws Exception rethrown
     */
    private void removeGroupMembers(final Community group, boolean forward, final boolean flag)
            throws Exception {
        UserAccount mInternal = null;

        UserAccount domainAdmin = memberStore.getUserClassByCommunityId(group.getOwnerId());
        // A group whose id equals the administrator account's id is refused unless flag is true,
        // which only deleteDomain passes.
        if ((domainAdmin.getAccountId() == group.getId()) && !flag) {
            throw new LogicException(strings[4]);
        }

        // The system user is set aside so it is removed after the other members, which go with
        // force false.
        for (UserAccount objData : (Collection<UserAccount>) group.getDatumMap().values()) {
            if (objData.isSystemUserName()) {
                mInternal = objData;
            } else {
                removeMember(objData, forward, false);
            }
        }

        // The group event is sent before the system user is removed, while the group still has it.
        if (forward) {
            eventBus.invokeWithTwoArgs(strings[1], strings[3],
                    eventBus.getSettings().getUserAccount(group.getOwnerId())
                            .getUserKey(), group.getName7());
        }

        if (mInternal != null) {
            // force true lets the system user of a non-system account through the guard in
            // removeMember.
            removeMember(mInternal, forward, true);
        }

        group.remove2();
    }

    /**
     * Create a domain with a default group and its system user.
     *
     * @param name     domain name
     * @param password user password
     * @return the new domain
     * @throws Exception rethrown
     */
    public Domain createDomain(String name, String description, String password, long quota, long sizeLimit, int maxCount, int maxSyncMLCount)
            throws Exception {
        // Lowercased before any check, so uniqueness and the stored name are case-insensitive.
        name = name.toLowerCase();
        checkNameCharacters(name);
        // The password is checked here and again inside createMember, which validates it for the
        // system user.
        checkPassword(password);

        // A null description is allowed; only descriptions longer than 2048 characters are
        // refused.
        if ((description != null) && (description.length() > 2048)) {
            throw new UserRegistrationException(strings[26],
                    new Object[]{new Integer(2048)});
        }

        if (memberStore.getUsageRecordByKey(name) != null) {
            throw new UserRegistrationException(strings[41],
                    new Object[]{name});
        }

        Domain domain = new Domain(name, description, quota, sizeLimit);
        domain.setMaxUsers(maxCount);
        domain.setMaxSyncMLUsers(maxSyncMLCount);

        // bulkModeDomains latches once more than 10000 communities exist, and every later domain
        // then gets the trial flag.
        if (!bulkModeDomains) {
            int count = memberStore.countCommunities();
            if (count > 10000) {
                bulkModeDomains = true;
            }
        }
        if (bulkModeDomains) {
            domain.setTrialFlag(true);
        }

        // The default group is built as in initializeSystem, with -1 limits and the new domain's
        // id as owner.
        Community group =
                new Community(defaultGroupName, "", -1, -1, domain.getId());

        // The system user goes through the public createMember, so the global cap, the new
        // domain's limit and checkUserName all apply to it.
        UserAccount member = createMember(group, UserAccount.getSystemUserName(), password, false, -1, -1, 89);
        // The system user is recorded on the default group, as initializeSystem does for the
        // default domain.
        group.writeValues(member);

        // The group-created event carries the new system user's key and the group name.
        eventBus.invokeWithTwoArgs(strings[1], strings[2],
                member.getUserKey(), group.getName7());
        eventBus.getErrorLogger().logMessageAt(133,
                strings[42]
                        + domain.getName());

        return domain;
    }


    /**
     * Create a group in the specified domain, owned by the specified
     * account, or by the system user when the owner id is 0.
     *
     * @param domain         domain
     * @param name           group name
     * @param description    description
     * @param ownerId        owner id
     * @param quota          quota
     * @param structureLimit structure limit
     * @return the new group
     * @throws Exception rethrown
     */
    public Community createGroupInDomain(Domain domain, String name, String description, long ownerId,
                                         long quota, long structureLimit) throws Exception {

        // All name and description validation happens in buildGroup, before the owner is looked
        // up.
        Community group =
                buildGroup(domain, name, description, quota, structureLimit);

        // An ownerId of 0 selects the domain's system user by name; any other value loads that
        // account by id.
        UserAccount member = (ownerId == 0)
                ? memberStore.getUserClassByNameAndId(UserAccount.getSystemUserName(), domain.getId())
                : memberStore.loadUserClassById(ownerId);

        group.writeValues(member);
        // The event is keyed by the domain account that the settings return for the domain id.
        eventBus.invokeWithTwoArgs(strings[1], strings[2],
                eventBus.getSettings().getUserAccount(domain.getId())
                        .getUserKey(), group.getName7());
        eventBus.getErrorLogger().logMessageAt(133,
                strings[0]
                        + group.getName7());
        return group;
    }

    /**
     * Generate a new community.
     *
     * @param domain domain
     * @param name   community
     * @param comment description
     */
    private Community buildGroup(Domain domain, String name, String comment, long quota, long structureLimit)
            throws Exception {

        // Group names are not lowercased, unlike user and domain names, so the reserved and
        // duplicate checks compare the name as given.
        checkLoginName(name);

        if (reservedNames.containsKey(name)) {
            throw new UserRegistrationException(strings[25],
                    new Object[]{name});
        }

        if ((comment != null)
                && (comment.length() > 2048)) {
            throw new UserRegistrationException(strings[26],
                    new Object[]{new Integer(2048)});
        }

        // A group name is refused if it matches either of the user lookups or an existing group in
        // the same domain.
        if (memberStore.findUserClassByNameAndId(name, domain.getId()) != null) {
            throw new UserRegistrationException(strings[16],
                    new Object[]{name});
        }

        if (memberStore.getCommunityByNameAndId(name, domain.getId()) != null) {
            throw new UserRegistrationException(strings[16],
                    new Object[]{name});
        }

        return new Community(name, comment, quota, structureLimit, domain.getId());
    }


    /**
     * Recursively copies a local tree into a user's file store: directories are created there and
     * then descended into, and files are streamed across. toPath grows by '/' and each entry name,
     * so key "docs", subdirectory "x" and file "a.txt" give "docs/x/a.txt". Entries that are
     * neither files nor directories are skipped.
     */
    private void copyDirectory(UserAccount member, ServerContext domain, File fromDir, String path) throws Exception {
        String[] list = fromDir.list();
        // File.list returns null when fromDir is not a directory or cannot be read, and the
        // exception then aborts account creation.
        if (list == null) {
            throw new Exception(strings[66]
                    + fromDir.getAbsolutePath() + strings[67]);
        }
        for (int i = 0; i < list.length; i++) {
            File file = new File(fromDir, list[i]);
            String toPath = path + '/' + file.getName();
            if (file.isDirectory()) {
                domain.getFileStore().createDirectory(member, toPath);
                copyDirectory(member, domain, file, toPath);
            } else if (file.isFile()) {
                InputStream input = null;
                OutputStream output = null;
                try {
                    input = new FileInputStream(file);
                    output = domain.getFileStore().openOutputStream(member, toPath);
                    StreamCopier.copyStream(input, output);
                } finally {
                    if (input != null) {
                        input.close();
                    }
                    if (output != null) {
                        output.close();
                    }
                }
            }
        }
    }

    /**
     * Checks that the integer settings of this component can be read.
     */
    public void validate(TypedProperties props) throws Exception {
        // Each setting is read with its default and the values are not kept, so only whether the
        // reads succeed matters.
        int levels = props.getIntDefault(strings[65],
                4);

        int minLoginLength = props.getIntDefault(strings[63],
                0);

        int minLogNamelength = props.getIntDefault(strings[64],
                0);
    }

    /**
     * Re-reads the name and password limits from the configuration.
     */
    public void propertiesUpdated() throws Exception {
        // Reads from the global service rather than a stored context, so the method works from
        // both the constructor and the change listener.
        TypedProperties props = RuntimeState.getService().getTypedProperties();
        TypedProperties accounts = props.getSection(strings[11]);
        // The two name minimums are read with getInt and have no default here; the password
        // settings fall back to 4, 0 and 0.
        minLoginLength = accounts.getInt(strings[55]);
        minNameLength = accounts.getInt(strings[57]);
        minPasswordLength = accounts.getIntDefault(strings[56], 4);
        minLetterCount = accounts.getIntDefault(strings[53], 0);
        minSymbolCount = accounts.getIntDefault(strings[54], 0);
    }

    /**
     * Applies the same lowercase, format, reserved and duplicate checks as creation, within the
     * account's domain. The system user is refused only after the name checks pass, and then the
     * account itself moves its files to the new name.
     */
    void renameMember(UserAccount account, String newName) throws Exception {
        newName = newName.toLowerCase();
        checkUserName(newName);
        if (reservedNames.containsKey(newName)) {
            throw new UserRegistrationException(strings[25],
                    new Object[]{newName});
        }
        if (memberStore.getUserClassByNameIdAndFlag(newName, account.getDomainId(), false) != null) {
            throw new UserRegistrationException(strings[16],
                    new Object[]{newName});
        }
        if (memberStore.findUserClassByNameAndId(newName, account.getDomainId()) != null) {
            throw new UserRegistrationException(strings[16],
                    new Object[]{newName});
        }
        if (account.isSystemUserName()) {
            throw new FreedomException(strings[46]);
        }
        account.moveFilesToDomain(newName);
    }

    /**
     * Refuses the system user and a move into the current domain, then checks with the same two
     * lookups as creation that the name is free in the target domain before the account moves
     * itself.
     */
    void moveMember(UserAccount account, long newDomainId) throws Exception {
        if (account.isSystemUserName()) {
            throw new FreedomException(strings[17]);
        }
        if (account.getDomainId() == newDomainId) {
            throw new FreedomException(strings[18]);
        }
        if (memberStore.getUserClassByNameIdAndFlag(account.getUserName(), newDomainId, false) != null) {
            throw new UserRegistrationException(strings[16],
                    new Object[]{account.getUserName()});
        }
        if (memberStore.findUserClassByNameAndId(account.getUserName(), newDomainId) != null) {
            throw new UserRegistrationException(strings[16],
                    new Object[]{account.getUserName()});
        }
        account.moveFilesToClass(newDomainId);
    }


    /**
     * Class data object, holding shared folders.
     */
    protected class SharedFolder {
        /**
         * key is the setting name stored on each new account; path is the share's configured
         * value, which is prefixed to '#' and the user name.
         */
        String key;
        String path;
    }

    /**
     * Class data object, a file for copying into the folder structure.
     */
    protected class PropertyEntry {
        /**
         * value is the local source directory, and key is the target path in the user's file
         * store.
         */
        String value;
        String key;
    }

    /**
     * Class data object, a board to share
     */
    protected class ShareTarget {
        /**
         * The three names come from properties with a matching suffix; createMemberInternal
         * compares ownerName with the new user's name to skip that user's own boards.
         */
        String boardName;
        String shareName;
        String ownerName;
    }


    /**
     * Task that shares one board with the owner: it links a MessageBoardDatum to the share owner
     * and share name and invokes the service. On failure it logs a text and the exception, then
     * throws a FreedomException without a cause, so the log holds the only record of the original
     * error.
     */
    private class ShareNotifier implements Task {
        private UserKey owner;
        private String label;
        private String message;
        private String shareOwner;
        private String shareName;

        ShareNotifier(UserKey owner, String label, String message,
                      String shareOwner, String shareName) {
            this.owner = owner;
            this.label = label;
            this.message = message;
            this.shareOwner = shareOwner;
            this.shareName = shareName;
        }

        public void execute() throws Exception {
            try {
                MessageBoardDatum sharing = new MessageBoardDatum(message);
                LinkData link = new LinkData();
                sharing.getShareSettings().linkData = link;
                link.shareOwner = shareOwner;
                link.shareName = shareName;
                eventBus.invokeWithTwoArgs(strings[4], strings[1], owner, sharing);
                return;
            } catch (Exception e) {
                eventLog.logTwo(133, 2,
                        strings[3]
                                + shareName + strings[5]
                                + shareOwner + strings[0]
                                + owner.username + strings[2]);
                eventLog.logErrorTwo(133, 2, e);
                throw new FreedomException();
            }
        }

        /**
         * For input shorter than two characters, XORs the first character with a fixed value
         * before decodeString runs.
         */
        private static char[] decodeChars(String s) {
            char[] chars = s.toCharArray();
            if (chars.length < 2) {
                chars[0] ^= 0x44;
            }
            return chars;
        }

        /**
         * Same scheme as the outer decodeString, with this class's own five key values.
         */
        private static String decodeString(char[] input) {
            int i0 = input.length;
            char c0;
            char[] cs = input;
            for (c0 = 0; i0 > c0; ++c0) {
                input[c0] = (char) (cs[c0] ^ (c0 % 5 == 0 ? 108 : (c0 % 5 == 1 ? 124 : (c0 % 5 == 2 ? 19 : (c0 % 5 == 3 ? 13 : 68)))));
            }
            return new String(input).intern();
        }

        private static String[] strings = {
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars(""))
        };
    }

    /**
     * For input shorter than two characters, XORs the first character with a fixed value; longer
     * input is returned unchanged for decodeString.
     */
    private static char[] decodeChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x61;
        }
        return chars;
    }

    /**
     * XORs each character with one of five key values chosen by its index mod 5, writing into the
     * input array. The result is interned, so equal texts share one String instance.
     */
    private static String decodeString(char[] input) {
        int i0 = input.length;
        char c0;
        char[] cs = input;
        for (c0 = 0; i0 > c0; ++c0) {
            input[c0] = (char) (cs[c0] ^ (c0 % 5 == 0 ? 43 : (c0 % 5 == 1 ? 100 : (c0 % 5 == 2 ? 112 : (c0 % 5 == 3 ? 63 : 97)))));
        }
        return new String(input).intern();
    }

}
