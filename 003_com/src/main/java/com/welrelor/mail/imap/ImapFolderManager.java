/*
 * Connects the IMAP layer to users' stored mail folders. It resolves client folder names to
 * folders in the MailService, and it creates, removes, renames and lists them. It also answers
 * status queries, keeps subscriptions as a user preference set and tracks active sessions. Client
 * names pass through normalizeListPath, then decodePath maps them to store paths using a
 * root-scoped name from MessageCatalog and JavaMail's IMAP mailbox-name decoding; encodePath maps
 * store paths back for listing. The constructor reads settings, registers listeners, starts a
 * periodic SessionReaper and publishes the static instance, and the session set is shared with
 * that reaper under a lock on the set.
 */
package com.welrelor.mail.imap;

import com.sun.mail.imap.protocol.BASE64MailboxDecoder;
import com.sun.mail.imap.protocol.BASE64MailboxEncoder;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.CollectionCleaner;
import com.welrelor.freedom.api.ConfigValidator;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.MailFolderDatum;
import com.welrelor.freedom.common.MailFolderGroupDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.sync.MailFolder;
import com.welrelor.freedom.service.CalendarService;
import com.welrelor.freedom.service.ConfigService;
import com.welrelor.freedom.service.MailService;
import com.welrelor.freedom.service.UserPreferenceService;
import com.welrelor.util.Log;
import com.welrelor.util.ArrayIterator;
import com.welrelor.util.StringUtils;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.RandomUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * Serves as the IMAP MailStore, receives pruning callbacks as a CollectionCleaner, and registers
 * as a ConfigValidator whose validate accepts any properties.
 */
public class ImapFolderManager
        implements MailStore, CollectionCleaner, ConfigValidator {

    /**
     * Taken from the IMAP server's authenticator in the constructor; exists and isOpen ask it
     * whether a user name is known.
     */
    private MailboxStore config;

    /**
     * Backing folder store: every lookup, creation, move, rename and delete below is delegated to
     * it.
     */
    private MailService folderStore = MailService.instance;

    private com.welrelor.freedom.api.ServerContext serverContext;

    /**
     * Tracked sessions, shared with SessionReaper. attachSession, detachSession, pruneCollection,
     * pruneSortedSet and the reaper synchronize on this set before touching it.
     */
    private final Collection sessions = new HashSet();

    public static final String ROOT_PREFIX = "";

    public static final char FOLDER_SEPARATOR = '/';

    public static final char NAMESPACE_MARK = '#';

    public static final String EMPTY_SUFFIX = "";

    /**
     * Set as the last step of the constructor, so getInstance returns null until a manager has
     * been fully constructed.
     */
    private static ImapFolderManager instance;

    /**
     * Instance field initializers run after the static initializers have filled stringTable, so
     * index 5 is already available here.
     */
    String namespacePrefix = stringTable[5];

    private static final String globEscape;

    /**
     * Preference name and key under which subscribed folder paths are stored as a set;
     * deleteFolder adds to it, renameFolder removes from it and getSubscriptions reads it.
     */
    private static final String preferenceName;

    private static final String preferenceKey;

    /**
     * Replacement map applied by applyCharMappings to list patterns before they are compiled;
     * filled by the second static block.
     */
    private static HashMap charMappings;

    /**
     * Upper bound on the number of tracked sessions. It is re-read in propertiesUpdated with a
     * default of 1000 and is shared by all instances.
     */
    static int maxSessions;

    static String defaultNamespace;

    /**
     * Host name returned by getHost; it is recomputed whenever properties change.
     */
    private static String hostName;

    /**
     * Order matters here: config and serverContext must be set before the timer task and
     * propertiesUpdated use them. The static instance is published only after every earlier step
     * has returned without throwing.
     */
    public ImapFolderManager()
            throws Exception {
        config = ImapServer.instance.authenticator;
        serverContext = com.welrelor.freedom.context2.RuntimeState.getService();
        // Timer.schedule with a 0 delay and a 180000 ms period runs the reaper at once and then
        // every three minutes.
        serverContext.getTimer().schedule(new SessionReaper(), 0L, 180000L);
        folderStore.addMailFolderEventListener(this);
        ConfigService.registerPropertiesChangeListener(this);
        // Loads the settings immediately, so maxSessions and hostName hold values before any
        // session is registered.
        propertiesUpdated();
        ImapFolderManager.instance = this;
    }

    public void validate(TypedProperties typedprop)
            throws Exception {
    }

    /**
     * Called once from the constructor and again on each property change; the statics it writes
     * are shared by every instance. The host name is resolved in order: the configured value, then
     * the local host's name, then a fixed table entry if that lookup throws.
     */
    public void propertiesUpdated()
            throws Exception {
        maxSessions = serverContext.getTypedProperties().getIntDefault(stringTable[0], 1000);
        defaultNamespace = serverContext.getProperties().getStringDefault(stringTable[4], stringTable[1]);
        String s = serverContext.getTypedProperties().getStringChecked(stringTable[3], false);
        // A null result means no host name is configured, so the machine's own name is looked up
        // instead.
        if (s == null) {
            try {
                s = InetAddress.getLocalHost().getHostName();
            } catch (Exception exception) {
                s = stringTable[2];
            }
        }
        hostName = s;
    }

    public static ImapFolderManager getInstance() {
        return instance;
    }

    /**
     * Returns ROOT_PREFIX for every folder name; the argument is ignored.
     */
    public String getNamespace(String s) {
        return ROOT_PREFIX;
    }

    /**
     * The separator comes from table entry 18 for every name, not from FOLDER_SEPARATOR.
     */
    public String getSeparator(String s) {
        return stringTable[18];
    }

    public String getOwner(String s) {
        return ROOT_PREFIX;
    }

    /**
     * Both exists and isOpen answer only by whether the authenticator knows a user of that name.
     */
    public boolean exists(String s) {
        return config.userExists(s);
    }

    public boolean isOpen(String s) {
        return config.userExists(s);
    }

    public Logger getLogger() {
        return Logger.INSTANCE;
    }

    /**
     * Despite its name, this normalizes the path and creates the folder through makeFolder, which
     * throws if the folder already exists.
     */
    public Mailbox openFolderReadOnly(String user, String folderName)
            throws Exception {
        return this.makeFolder(user, this.normalizePath(user, folderName));
    }

    /**
     * Resolves the path and locks an existing folder; an unknown path raises
     * FolderNotFoundException.
     */
    public Mailbox openFolder(String user, String folderName)
            throws Exception {
        getLogger().info(stringTable[10] + folderName + stringTable[11] + user);
        return this.getExistingFolder(user, this.normalizePath(user, folderName));
    }

    /**
     * Ignores the call: this class keeps no folder cache.
     */
    public void putFolder(String s, Mailbox mailbox) {
    }

    /**
     * Unlike openFolder, this returns null for a missing folder and does not lock it. It requires
     * a non-empty user and a non-null folder name.
     */
    public Mailbox findFolder(String user, String folderName)
            throws Exception {
        Assertions.check(user != null && user.length() > 0 && folderName != null);
        getLogger().info(stringTable[10] + folderName + stringTable[11] + user);
        return this.lookupFolder(user, this.normalizePath(user, folderName));
    }

    /**
     *  Returns the folder with the given path if it exists, otherwise null.
     *  (Does not care if the Folder is locked)
     */
    private Mailbox lookupFolder(String userName, String folderPath) throws Exception {
        // The client path is decoded against the user's root, so a prefixed client path maps onto
        // the stored folder path. Retrieval mode 1 is the same mode that makeFolder uses.
        UserKey userKey = this.getUserKey(userName);
        String actualPath = this.decodePath(this.getUserRoot(userKey), folderPath);
        MailFolder mailFolder = this.folderStore.getFolderFromPath(this.getUserKey(userName),
                actualPath,
                1);
        if (mailFolder == null) {
            return null;
        }
        ImapFolder imapFolder;
        UserAccount userAccount;
        userAccount = com.welrelor.freedom.context2.RuntimeState.getService().getSettings().getAccount(userKey);
        // The ImapFolder keeps the client-side path rather than the decoded store path, together
        // with the folder id, its UID validity and whether it changed for this account.
        imapFolder = new ImapFolder(this,
                userKey,
                folderPath,
                mailFolder.getId(),
                mailFolder.getImapUidValidity(),
                mailFolder.hasChanged(userAccount), mailFolder.getFolderFile());
        return imapFolder;
    }

    private Mailbox getExistingFolder(String user, String path)
            throws Exception {
        // The lock is taken only after the lookup succeeds, so a missing folder leaves nothing
        // locked.
        Mailbox mailbox = this.lookupFolder(user, path);
        if (mailbox == null) {
            throw new FolderNotFoundException(path);
        }
        mailbox.lock();
        return mailbox;
    }

    /**
     * Refuses to replace a folder: an existing folder at the decoded path raises FreedomException.
     * Otherwise the folder is created and then re-read by its new id to obtain its UID validity
     * and file.
     */
    private Mailbox makeFolder(String user, String path)
            throws Exception {
        Log.logMessage(31, stringTable[38] + path + stringTable[39] + user);
        if (path.endsWith(EMPTY_SUFFIX)) {
            path = path.substring(0, path.length() - EMPTY_SUFFIX.length());
        }
        UserKey userKey = this.getUserKey(user);
        String mapPath = this.decodePath(this.getUserRoot(userKey), path);
        MailFolder mailFolder = this.folderStore.getFolderFromPath(userKey, mapPath,
                1);
        if (mailFolder != null) {
            throw new FreedomException(stringTable[37]);
        } else {
            long l = this.folderStore.makeNewFolder(userKey, mapPath);
            // Re-fetching by the id returned from makeNewFolder gives the stored record of the new
            // folder, which the constructor call below reads.
            MailFolder mailFolder1 = this.folderStore.getExistingFolder(this.getUserKey(user),
                    l,
                    1);
            UserAccount userAccount;
            ImapFolder imapFolder;
            userAccount = com.welrelor.freedom.context2.RuntimeState.getService().getSettings().getAccount(userKey);
            imapFolder = new ImapFolder(this,
                    userKey,
                    path,
                    l,
                    mailFolder1.getImapUidValidity(),
                    mailFolder1.hasChanged(userAccount), mailFolder1.getFolderFile());
            return imapFolder;
        }
    }


    /**
     * Both arguments must be non-empty. The result is true or an exception, never false, because
     * removeFolder either deletes the folder or throws.
     */
    public boolean removeMailbox(String s, String s1)
            throws Exception {
        Assertions.check(s != null && s1 != null && s.length() > 0 && s1.length() > 0);
        String s2 = normalizePath(s, s1);
        getLogger().info(stringTable[20]+ s2);
        return removeFolder(s, s2);
    }


    private boolean removeFolder(String user, String folderName)
            throws Exception {
        UserKey userKey = this.getUserKey(user);
        String path = this.decodePath(this.getUserRoot(userKey), folderName);
        MailFolder mailFolder = this.folderStore.getFolderFromPath(userKey,
                path,
                3);
        // A missing folder is an error rather than a false result.
        if (mailFolder == null) {
            throw new FreedomException(stringTable[35]);
        }
        // deleteFolders takes an array of ids; a one-element array deletes only this folder.
        this.folderStore.deleteFolders(userKey, new long[]{mailFolder.getId()});
        return true;
    }

    /**
     * Opens and locks the source, fails if the target name already resolves to a folder, then
     * derives the new parent and leaf name from the last '/' in the target.
     */
    public boolean rename(String user, String from, String to)
            throws Exception {
        int i = MailFlags.sentinel;
        ImapFolder imapfolder = (ImapFolder) openFolder(user, from);
        if (findFolder(user, to) != null) {
            throw new FreedomException(stringTable[44] + to);
        }
        UserKey userKey = getUserKey(user);
        // When the source equals table entry 36 ignoring case, that folder is not moved. Instead a
        // new folder is created at the target and all messages are moved into it.
        if (from.equalsIgnoreCase(stringTable[36])) {
            long l = folderStore.makeNewFolder(userKey, decodePath(getUserRoot(userKey), to));
            folderStore.moveAll(userKey, imapfolder.getFolderId(), l);
            if (i == 0) {
                return true;
            }
        }
        String s;
        long l1;
        // Example: a target of "a/b/c" gives j=3, leaf "c" and parent path "a/b", whose id becomes
        // the new parent. A target of "c" has no '/', so its parent id is 0.
        int j = to.lastIndexOf('/');
        targetLookup:
        {
            if (j == -1) {
                s = to;
                l1 = 0L;
                if (i == 0) {
                    break targetLookup;
                }
            }
            s = to.substring(j + 1);
            String s1 = to.substring(0, j);
            MailFolder mailfolder = folderStore.getFolderFromPath(userKey, decodePath(getUserRoot(userKey), s1),
                    3);
            // The parent must already exist; it is not created on demand.
            if (mailfolder == null) {
                throw new FreedomException(stringTable[43] + s1);
            }
            l1 = mailfolder.getId();
        }
        // Renaming to a temporary name first (six random characters plus the current time) keeps
        // the old leaf name from meeting a same-named sibling under the new parent during the
        // move. The folder is then moved and given its final leaf name.
        folderStore.renameFolder(userKey, imapfolder.getFolderId(), RandomUtil.randomString(6) + System.currentTimeMillis());
        folderStore.moveFolders(userKey, new long[]{imapfolder.getFolderId()}, l1);
        folderStore.renameFolder(userKey, imapfolder.getFolderId(), s);
        return true;
    }

    /**
     * Turns a list pattern into a compiled regular expression.
     */
    private Pattern compileListPattern(String replacementPattern) {
        replacementPattern = applyCharMappings(replacementPattern);
        replacementPattern = StringUtils.replaceAll2(replacementPattern, "", stringTable[22]);
        replacementPattern = StringUtils.replaceAll2(replacementPattern, "", globEscape);
        Logger imapLogger = getLogger();
        String pattern = replacementPattern;
        imapLogger.info(stringTable[21] + pattern);
        return Pattern.compile(replacementPattern);
    }

    /**
     * If the user's preference, read with table entries 9 and 8, equals entry 6 ignoring case, the
     * fixed root in entry 7 is used. Otherwise the root is the user's locale name from
     * MessageCatalog. decodePath and encodePath pass this root on to MessageCatalog.
     */
    private String getUserRoot(UserKey user) throws Exception {
        String value = UserPreferenceService.instance.getUserPreference(user, stringTable[9], stringTable[8]);
        if (value != null && (value.equalsIgnoreCase(stringTable[6]))) {
            return stringTable[7];
        }
        return com.welrelor.freedom.context2.MessageCatalog.getUserLocaleName(user);
    }

    /**
     * Builds list response lines. If the mailbox pattern equals ROOT_PREFIX, a single line derived
     * from the reference is returned. Otherwise the reference and pattern are joined, their prefix
     * case is canonicalized, and the result is compiled to a regex. That regex is tested against
     * either every folder's encoded root-relative path or the subscribed paths.
     */
    public Collection listFolders(String user, String startingWithPattern, String matchFolderPattern, boolean folderSubscribed)
            throws Exception {
        int i = MailFlags.sentinel;
        UserKey userKey = getUserKey(user);
        List list = new ArrayList();
        String replacementPattern;
        Pattern regexPattern;
        MailFolderGroupDatum mailfoldergroupdatum;
        if (matchFolderPattern.equals(ROOT_PREFIX)) {
            replacementPattern = toMailboxName(startingWithPattern);
            // A reference that yields no mailbox name is logged as a warning, and null is returned
            // instead of a collection.
            if (replacementPattern == null) {
                Logger imapLogger = getLogger();
                StringBuffer warnMessage = new StringBuffer(stringTable[34]);
                warnMessage.append(startingWithPattern);
                warnMessage.append(stringTable[30]);
                warnMessage.append(matchFolderPattern);
                imapLogger.warn(warnMessage.toString());
                return null;
            }
            if (replacementPattern.length() == 0) replacementPattern = stringTable[33];
            list.add(stringTable[26] + replacementPattern);
            return list;
        }
        getLogger().info(stringTable[24] + matchFolderPattern);
        if (startingWithPattern.length() == 0 || startingWithPattern.endsWith("")) {
            matchFolderPattern = startingWithPattern + matchFolderPattern;
        } else {
            matchFolderPattern = startingWithPattern + "" + matchFolderPattern;
        }
        // List mode lets normalizeListPath also canonicalize a prefix that is cut short by a
        // wildcard.
        replacementPattern = normalizeListPath(user, matchFolderPattern, true);
        getLogger().info(stringTable[28] + replacementPattern);
        if (replacementPattern == null) {
            return new HashSet();
        }
        regexPattern = compileListPattern(replacementPattern);
        // Each folder of the flattened tree is keyed by its encoded path, with the user root's
        // display prefix stripped so the keys are root-relative like client names.
        mailfoldergroupdatum = folderStore.getTree(userKey);
        Datum adatum[] = mailfoldergroupdatum.getFlatFolderChildrenArray();
        Map map = new HashMap();
        String userRoot = getUserRoot(userKey);
        String userRootPath = mailfoldergroupdatum.getDisplayName(userRoot) + ROOT_PREFIX;
        for (int j = 0; j < adatum.length; j++) {
            MailFolderDatum mailfolderdatum = (MailFolderDatum) adatum[j];
            String displayPath = mailfolderdatum.getDisplayPath(userRoot);
            if (displayPath.startsWith(userRootPath)) {
                displayPath = displayPath.substring(userRootPath.length());
            }
            // key each folder by its encoded path relative to the user's root
            map.put(encodePath(userRoot, displayPath), mailfolderdatum);
            // The loop ends early only when the MailFlags sentinel is non-zero; the same check
            // ends each loop below.
            if (i != 0) {
                break;
            }
        }
        Iterator pathIterator = null;
        // In subscribed mode the stored subscription paths are encoded lazily by
        // PathEncodingIterator. A subscription with no matching folder in the map can still match
        // the pattern; it is then listed with only the entry-29 attribute.
        if (folderSubscribed) {
            pathIterator = new PathEncodingIterator(
                    this,
                    new ArrayIterator(getSubscriptions(userKey)),
                    userRoot);
        } else {
            pathIterator = map.keySet().iterator();
        }
        Set result = new HashSet();
        while (pathIterator.hasNext()) {
            String folderPath = (String) pathIterator.next();
            if (regexPattern.matcher(folderPath).matches()) {
                getLogger().info(stringTable[31] + folderPath);
                ParenList childList = new ParenList();
                MailFolderDatum matchFolder = (MailFolderDatum) map.get(folderPath);
                if (matchFolder == null) {
                    childList.add(stringTable[29]);
                } else {
                    long folderId;
                    // For a linked folder, the id of the link target is used, so the access checks
                    // below look at the folder the link points to.
                    if (matchFolder.getShareSettings().isLinked()) {
                        folderId = matchFolder.getShareSettings().linkData.IDlinkTarget;
                        if (i != 0) {
                            folderId = matchFolder.getId();
                        }
                    } else {
                        folderId = matchFolder.getId();
                    }
                    // Built only to ask isReadOnly and canWrite; no folder file is passed.
                    ImapFolder imapFolder = new ImapFolder(
                            this,
                            userKey,
                            folderPath,
                            folderId,
                            matchFolder.getImapUIDValidity(),
                            matchFolder.getHasImapRecent(), null);
                    // Attributes: entry 29 when the folder is not read-only, then entry 27 if it
                    // is writable, otherwise entry 23.
                    if (!imapFolder.isReadOnly()) childList.add(stringTable[29]);
                    if (imapFolder.canWrite()) {
                        childList.add(stringTable[27]);
                        if (i != 0) {
                            childList.add(stringTable[23]);
                        }
                    } else {
                        childList.add(stringTable[23]);
                    }
                }
                // A response line is the parenthesized attribute list, then entries 32 and 25,
                // then the path, which toFolderPath returns unchanged.
                StringBuffer stringBuffer = new StringBuffer(childList.toString());
                stringBuffer.append(stringTable[32]);
                stringBuffer.append(ROOT_PREFIX);
                stringBuffer.append(stringTable[25]);
                stringBuffer.append(toFolderPath(user, folderPath));
                stringBuffer.append(ROOT_PREFIX);
                // Results go into a HashSet, so duplicate lines collapse and the response order is
                // not kept.
                result.add(stringBuffer.toString());
            }
            if (i != 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Returns the path unchanged; the user argument is ignored.
     */
    private String toFolderPath(String s, String s1) {
        return s1;
    }

    /**
     * Returns ROOT_PREFIX for any input.
     */
    private String toMailboxName(String s) {
        return ROOT_PREFIX;
    }

    /**
     * Despite its name, this checks that the folder exists (locking it through getExistingFolder)
     * and adds its decoded store path to the preference set that getSubscriptions reads.
     */
    public boolean deleteFolder(String user, String s1)
            throws Exception {
        UserKey userKey = getUserKey(user);
        getExistingFolder(user, s1);
        String userRoot = getUserRoot(userKey);
        String path = decodePath(userRoot, s1);
        UserPreferenceService.instance.updatePreferenceAddElement(userKey, preferenceName, preferenceKey, path);
        return true;
    }


    /**
     * Despite its name, this removes the decoded path from the preference set that
     * getSubscriptions reads. Unlike deleteFolder, it does not check that the folder exists.
     */
    public boolean renameFolder(String user, String s)
            throws Exception {
        UserKey userKey = getUserKey(user);
        String userRoot = getUserRoot(userKey);
        String path = decodePath(userRoot, s);
        UserPreferenceService.instance.updatePreferenceDeleteElement(userKey, preferenceName, preferenceKey, path);
        return true;
    }

    private String[] getSubscriptions(UserKey userKey)
            throws Exception {
        // subscribed folder paths are kept as a user preference set
        return UserPreferenceService.instance.getUserPreferenceSet(userKey, preferenceName, preferenceKey);
    }

    /**
     * Looks up and locks the folder. It throws ImapOperationException unless isHidden returns
     * true. For each requested item equal, ignoring case, to one of the table entries 12 to 17, it
     * appends that entry and its value in request order. Unrecognized item names add nothing.
     */
    public String searchFolder(String user, String folderPath, List search)
            throws Exception {
        int i = MailFlags.sentinel;
        String normalizedPath = this.normalizePath(user, folderPath);
        Mailbox mailbox = this.getExistingFolder(user, normalizedPath);
        Iterator iterator = search.iterator();
        ParenList parenList = new ParenList();
        if (!mailbox.isHidden()) {
            throw new ImapOperationException(stringTable[16]);
        } else {
            while (iterator.hasNext()) {
                String status = (String) iterator.next();
                if (status.equalsIgnoreCase(stringTable[15])) {
                    parenList.add(stringTable[15]);
                    parenList.add(Integer.toString(mailbox.getRecentCount()));
                    // With a zero sentinel, continue skips the remaining comparisons once an item
                    // has matched.
                    if (i == 0) continue;
                }
                if (status.equalsIgnoreCase(stringTable[13])) {
                    parenList.add(stringTable[13]);
                    parenList.add(Integer.toString(mailbox.getUnseenCount()));
                    if (i == 0) continue;
                }
                if (status.equalsIgnoreCase(stringTable[14])) {
                    parenList.add(stringTable[14]);
                    parenList.add(Long.toString(mailbox.getUidValidity()));
                    if (i == 0) {
                        continue;
                    }
                }
                if (status.equalsIgnoreCase(stringTable[12])) {
                    parenList.add(stringTable[12]);
                    parenList.add(Integer.toString(mailbox.getMessageCount()));
                    if (i == 0) {
                        continue;
                    }
                }
                if (status.equalsIgnoreCase(stringTable[17])) {
                    parenList.add(stringTable[17]);
                    parenList.add(Integer.toString(mailbox.getFirstUnseen()));
                }
                if (i != 0) {
                    break;
                }
            }
            return parenList.toString();
        }
    }

    /**
     * Rewrites a path whose first five characters equal table entry 36 ignoring case so that they
     * use the entry's own case. This happens only when the path is exactly five characters, or
     * longer with '/' as the sixth. With a zero sentinel, every path of five or more characters
     * returns from this block.
     */
    private String normalizeListPath(String user, String folderPath, boolean isListPattern) {
        int i = MailFlags.sentinel;
        int nameLength = folderPath.length();
        if (nameLength >= 5) {
            String pathStart = folderPath.substring(0, 5);
            if (!pathStart.equals(stringTable[36])) {
                // the prefix matches only when case is ignored: rewrite it in canonical case
                if (pathStart.equalsIgnoreCase(stringTable[36])) {
                    if (nameLength > 5) {
                        if (folderPath.charAt(5) == '/') {
                            folderPath = stringTable[36] + folderPath.substring(5);
                            if (i != 0) {
                                folderPath = stringTable[36];
                            }
                        }
                    } else {
                        folderPath = stringTable[36];
                    }
                }
            }
            if (i == 0) {
                return folderPath;
            }
        }

        if (isListPattern) {
            // only the part before the first wildcard is compared with the canonical prefix
            int j = folderPath.indexOf(42);
            int k = folderPath.indexOf('%');
            int l = 5;
            if (j > 0 && j < 5) {
                l = j;
            }
            if (k > 0 && k < l) {
                l = k;
            }
            if (l > 0 && l < 5) {
                if (folderPath.substring(0, l).equalsIgnoreCase(stringTable[36].substring(0, l))) {
                    String s2 = stringTable[36].substring(0, l);
                    folderPath = s2 + folderPath.substring(l);
                }
                return folderPath;
            } else {
                return folderPath;
            }
        } else {
            return folderPath;
        }

    }

    /**
     * Plain paths take the same prefix canonicalization but skip the wildcard handling.
     */
    private String normalizePath(String user, String folderPath) {
        return normalizeListPath(user, folderPath, false);
    }

    /**
     * If the lowercased path is table entry 42 or lies beneath it, its first five characters are
     * replaced by the root-scoped name from MessageCatalog. The result is then decoded from IMAP
     * mailbox-name form with JavaMail's decoder.
     */
    private String decodePath(String userRoot, String folderPath) {
        if (isSameOrChildPath(folderPath.toLowerCase(), stringTable[42])) {
            String s2 = com.welrelor.freedom.context2.MessageCatalog.getScopedString(userRoot, stringTable[41], stringTable[40]);
            folderPath = s2 + folderPath.substring(5);
        }
        return BASE64MailboxDecoder.decode(folderPath);
    }

    /**
     * Example: "a/b" is a child of "a" but "ab" is not, because the separator must follow the
     * parent.
     */
    private boolean isSameOrChildPath(String folderPath, String parentPath) {
        if (folderPath.equals(parentPath)) {
            return true;
        } else {
            return folderPath.startsWith(parentPath + FOLDER_SEPARATOR);
        }
    }

    /**
     * Maps a store path back to client form: a path equal to or under the root-scoped name gets
     * that name replaced by table entry 36, then it is encoded as an IMAP mailbox name. It is
     * package-visible so PathEncodingIterator can call it.
     */
    final String encodePath(String userRoot, String folderPath) {
        String s2 = com.welrelor.freedom.context2.MessageCatalog.getScopedString(userRoot, stringTable[41], stringTable[40]);
        if (isSameOrChildPath(folderPath, s2)) {
            folderPath = stringTable[36] + folderPath.substring(s2.length());
        }
        return BASE64MailboxEncoder.encode(folderPath);
    }

    private UserKey getUserKey(String userName)
            throws Exception {
        // Resolves through the server settings on every call; nothing is cached.
        return serverContext.getSettings().getUser(userName).getUserKey();
    }

    public TimeZone getTimeZone(String userName)
            throws Exception {
        return CalendarService.getTimeZone(getUserKey(userName));
    }

    public String getHost() {
        return hostName;
    }

    /**
     * Removes the session from the tracked set. SessionReaper calls this after closing an expired
     * session.
     */
    public void attachSession(ImapSession imapsession) {
        synchronized (sessions) {
            sessions.remove(imapsession);
        }
    }

    /**
     * Adds the session to the tracked set and throws FreedomSecurityException once maxSessions are
     * tracked. The size check and the add happen under one lock, so callers of these methods
     * cannot push the count past the limit.
     */
    public void detachSession(ImapSession session)
            throws Exception {
        synchronized (sessions) {
            if (sessions.size() >= maxSessions) {
                throw new FreedomSecurityException(stringTable[19]);
            }
            sessions.add(session);
        }
    }

    /**
     * Each tracked session whose matchesUidValidity accepts the given value is asked to schedule
     * an update.
     */
    public void pruneCollection(long uidValidity, Collection deletedUIDs) throws Exception {
        int j = MailFlags.sentinel;
        synchronized (sessions) {
            for (Iterator i = sessions.iterator(); i.hasNext(); ) {
                MailSession s = (MailSession) i.next();
                if (s.matchesUidValidity(uidValidity)) {
                    s.scheduleUpdate();
                }
                if (j != 0) {
                    break;
                }
            }
        }
    }

    /**
     * Collects the sessions whose selected mailbox has the same folder id as the given folder;
     * sessions with nothing selected are skipped.
     */
    List<MailSession> getSessionsFor(ImapFolder imapfolder) {
        int i = MailFlags.sentinel;
        List<MailSession> result = new ArrayList<MailSession>();
        for (Iterator iterator = sessions.iterator(); iterator.hasNext(); ) {
            MailSession mailSession = (MailSession) iterator.next();
            ImapFolder imapfolder1 = (ImapFolder) mailSession.getSelectedMailbox();
            if (imapfolder1 != null && imapfolder1.getFolderId() == imapfolder.getFolderId()) {
                result.add(mailSession);
            }
            if (i != 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Does nothing.
     */
    public void pruneAll(long uidValidity) throws Exception {
    }

    /**
     * Hands the sorted set of UIDs to each session whose matchesUidValidity accepts the given
     * value.
     */
    public void pruneSortedSet(long uidValidity, SortedSet sortedlist) throws Exception {
        int j = MailFlags.sentinel;
        synchronized (sessions) {
            for (Iterator i = sessions.iterator(); i.hasNext(); ) {
                MailSession s = (MailSession) i.next();
                if (s.matchesUidValidity(uidValidity)) {
                    s.addDeletedUids(sortedlist);
                }
                if (j != 0) break;
            }
        }
    }

    private String applyCharMappings(String value) {
        // Replaces each key of charMappings found in value with its mapped string.
        return StringUtils.replaceEach(value, charMappings);
    }

    static {
        char[] decoded = decodeChars("");
        preferenceKey = decodeString(decoded);
        decoded = decodeChars("");
        preferenceName = decodeString(decoded);
        decoded = decodeChars("");
        globEscape = decodeString(decoded);
        String[] newStringTable = new String[45];
        decoded = decodeChars("");
        newStringTable[0] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[1] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[2] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[3] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[4] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[5] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[6] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[7] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[8] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[9] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[10] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[11] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[12] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[13] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[14] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[15] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[16] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[17] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[18] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[19] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[20] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[21] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[22] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[23] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[24] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[25] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[26] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[27] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[28] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[29] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[30] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[31] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[32] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[33] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[34] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[35] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[36] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[37] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[38] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[39] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[40] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[41] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[42] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[43] = decodeString(decoded);
        decoded = decodeChars("");
        newStringTable[44] = decodeString(decoded);
        stringTable = newStringTable;
    }

    /**
     * Returns the key's characters; a key shorter than two characters has its first character
     * XORed with 76 first.
     */
    private static char[] decodeChars(String key) {
        char[] b = key.toCharArray();
        if (b.length < 2) {
            b[0] = (char) (b[0] ^ 76);
        }
        return b;
    }

    /**
     * XORs each character with a value picked by its index modulo 5 (31, 83, 30, 93, 76 in turn);
     * for example, index 7 gives 7 % 5 = 2 and so 30. The result is interned, so equal strings
     * share one instance.
     */
    private static String decodeString(char[] b) {
        for (int i = 0, l = b.length; i < l; i++) {
            b[i] = (char) (b[i] ^ (((i % 5) == 0) ? 31 : ((i % 5) == 1) ? 83 : ((i % 5) == 2) ? 30 : ((i % 5) == 3) ? 93 : 76));
        }
        return (new String(b)).intern();
    }

    /**
     * Filled once by the first static block; every use reads it by a fixed index.
     */
    private static String[] stringTable;

    static {
        // Keys and replacements used by applyCharMappings.
        charMappings = new HashMap();

        charMappings.put("", decodeString(decodeChars("")));
        charMappings.put("", decodeString(decodeChars("")));
        charMappings.put("", decodeString(decodeChars("")));
        charMappings.put("", decodeString(decodeChars("")));
        charMappings.put("", decodeString(decodeChars("")));
        charMappings.put("", decodeString(decodeChars("")));
        charMappings.put("", decodeString(decodeChars("")));
        charMappings.put("", decodeString(decodeChars("")));
        charMappings.put("", decodeString(decodeChars("")));
        charMappings.put("", decodeString(decodeChars("")));
        charMappings.put("", decodeString(decodeChars("")));
    }

    // closes sessions that have been inactive for too long and keeps idle ones alive
    class SessionReaper extends TimerTask {
        /**
         * Log messages and the closing text for the reaper, decoded with its own keys below.
         */
        private static String[] stringTable = {decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars("")),
                decodeString(decodeChars(""))};

        @Override
        public void run() {
            int i = MailFlags.sentinel;
            try {
                long now = System.currentTimeMillis();
                ArrayList expired = null;
                synchronized (ImapFolderManager.this.sessions) {
                    for (MailSession session : (Collection<MailSession>) ImapFolderManager.this.sessions) {
                        long inactive = now - session.getLastActivity();
                        ImapResult state = session.getState();
                        long timeout;
                        // Sessions with no state or a state code of 0 use the idle limit; all
                        // others use the general timeout.
                        if (state == null || state.getCode() == 0) {
                            timeout = ImapServer.instance.idleMillis;
                            if (i != 0) {
                                timeout = ImapServer.instance.timeoutMillis;
                            }
                        } else {
                            timeout = ImapServer.instance.timeoutMillis;
                        }
                        timeoutCheck:
                        {
                            if (inactive > timeout) {
                                if (expired == null) {
                                    expired = new ArrayList();
                                }
                                expired.add(session);
                                if (i == 0) {
                                    break timeoutCheck;
                                }
                            }
                            // A session that is not expired but has been inactive for more than
                            // 60000 ms (one minute) gets a notice.
                            if (inactive > 60000L) {
                                session.sendNotice("");
                            }
                        }
                        if (i != 0) {
                            break;
                        }
                    }
                }
                if (expired != null) {
                    Iterator iterator = expired.iterator();
                    // Each expired session is logged and sent result code 2 with a table message.
                    // If sending throws, serverContext.shutdown is attempted and both errors are
                    // logged. The session is removed through attachSession in either case.
                    do {
                        if (!iterator.hasNext()) {
                            return;
                        }
                        MailSession session = (MailSession) iterator.next();
                        try {
                            Log.logMessage(30, stringTable[1] + session.getServerName() + stringTable[2]);
                            session.sendResult(2, null, stringTable[4]);
                        } catch (Throwable closeError) {
                            try {
                                ImapFolderManager.this.serverContext.shutdown();
                            } catch (Throwable resetError) {
                                Log.logError(0, stringTable[0], resetError);
                            }
                            Log.logError(0, stringTable[3], closeError);
                        }
                        ImapFolderManager.this.attachSession(session);
                    } while (i == 0);
                }
            } catch (Throwable error) {
                Log.logException(0, error);
            }
        }

        /**
         * Same scheme as the outer decodeChars, but with 100 as the key.
         */
        private static char[] decodeChars(String key) {
            char[] b = key.toCharArray();
            if (b.length < 2) {
                b[0] = (char) (b[0] ^ 100);
            }
            return b;
        }

        /**
         * Same scheme as the outer decodeString, but with the keys 58, 54, 55, 4 and 100 by index
         * modulo 5.
         */
        private static String decodeString(char[] b) {
            for (int i = 0, l = b.length; i < l; i++) {
                b[i] = (char) (b[i] ^ (((i % 5) == 0) ? 58 : ((i % 5) == 1) ? 54 : ((i % 5) == 2) ? 55 : ((i % 5) == 3) ? 4 : 100));
            }
            return (new String(b)).intern();
        }
    }
}
