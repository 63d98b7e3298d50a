/*
 * Exposes a user's contacts and calendars as named data folders for a data store client,
 * authenticating from a username and password and caching the built folder list per user. Each
 * folder query checks that the connection is open, then refreshFolders reads the current thread's
 * request context and decides from one request header whether the request is restricted. For
 * unrestricted requests it loads sync preferences; it then builds the folder map or copies a
 * cached one. getFolder falls back to createFolder, which creates the backing contact folder or
 * calendar and discards the cached map so the next refresh rebuilds it. Failures pass through
 * handleError, which restarts the service, reports the error and always throws.
 */
package com.welrelor.freedom.folder;

import com.calmezo.io.AuthenticationException;
import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderNotFoundException;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.DataStoreConnection;
import com.calmezo.io.datastore.DataStoreException;
import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.CalendarFolderDatum;
import com.welrelor.freedom.common.ContactsFolderDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.FreedomSyncMLException;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.RootDatum;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.common.UserPreferenceDatum;
import com.welrelor.freedom.common.UserPreferenceGroupDatum;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.files.Messages;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.mail2.CalendarSearcher;
import com.welrelor.freedom.mail2.ContactService;
import com.welrelor.freedom.mail2.PreferenceService;
import com.welrelor.freedom.user.ConnectionManager;
import com.welrelor.freedom.user.UserAccount;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.LogFacade;
import com.welrelor.util.MapDumper;
import com.welrelor.util.ThreadLocalMap;
import com.welrelor.util.WrappedIOException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Contains connection which provides access to users' data folders.
 */
public class FreedomDataStore implements DataStoreConnection
{
    /**
     * Folders registered through addOpenFolder and removed through removeOpenFolder; close keeps
     * taking the last element until the vector is empty.
     */
    private Vector openFolders = new Vector();
    private String username;
    private String password;
    /**
     * Set by the first successful authenticate and reused afterwards, so later calls skip the
     * account lookup and password check.
     */
    private UserKey userKey;
    private String url;
    /**
     * Captured once by the constructor; every account lookup, cache read or write, error report
     * and restart goes through this context.
     */
    private ServerContext freedomService;
    /**
     * Set by close; from then on checkOpen turns every folder query, and a second close, into an
     * IOException.
     */
    private boolean closed;
    private final static String settingsKey = decode("");
    private boolean initialized;
    private String label;
    /**
     * These four flags are recomputed by refreshFolders on each call from the request header, so
     * their initial values matter only before the first refresh. A restricted request enables
     * autoCreate and includeContacts and disables useLocalFolders; an unrestricted one does the
     * reverse.
     */
    boolean restricted = true;
    boolean autoCreate = true;
    //Only used when the request is not restricted.
    boolean useLocalFolders = true;
    boolean includeContacts = true;
    /**
     * Header values that mark a request as restricted; filled once by the static block below and
     * only read by isRestrictedRequest.
     */
    private static HashSet trustedHeaders = new HashSet();
    /**
     * Id paths of the enabled contact folders, each running from the root with the folder's own id
     * last; filled by loadPreferences.
     */
    long[][] selectedFolderPaths;
    /**
     * One single-element row per enabled calendar id. It stays null until loadPreferences runs,
     * and refreshFolders tests that null to load preferences at most once per store.
     */
    long[][] calendarIds;
    /**
     * Path of the default contacts folder, taken from selectedFolderPaths by loadPreferences.
     */
    long[] defaultPath;
    long[] defaultCalendarIds;
    /**
     * Folders keyed by name or relative path. It is null until the first refresh and again after
     * createFolder, which forces the next refresh to rebuild or re-copy it.
     */
    private HashMap folderMap;

    static
    {
        trustedHeaders.add(decode(""));
        trustedHeaders.add(decode(""));
        trustedHeaders.add(decode(""));
        trustedHeaders.add(decode(""));
        trustedHeaders.add(decode(""));
    }

    /**
     * Cache name used together with a cacheKeyFor key whenever a per-user folder map is stored,
     * read or discarded.
     */
    private static final String cacheName = decode("");
    static final long defaultTtl = 5;

    /**
     * Create a data store bound to the current runtime context.
     */

    public FreedomDataStore()
    {
        // This is the only assignment of freedomService, so a store always works against the
        // context current when it was created.
        freedomService = RuntimeContext.getContext();
    }

    /**
     * Return major version of this data store implementation.
     * @return major version of this data store implementation.
     */
    public int getVersionMajor()
    {
        return 1;
    }

    /**
     * Return minor version of this data store implementation.
     * @return minor version of this data store implementation.
     */
    public int getVersionMinor()
    {
        return 0;
    }

    /**
     * Return URL used by this data store.
     * @return URL used by this data store.
     */
    public String getURL()
    {
        return url;
    }

    /**
     * Return human-readable description of implementation.
     * @return human-readable description of implementation.
     */
    public String getImplementationInfo()
    {
        // Appends the major and minor versions to the first table string, giving that string
        // followed by "1.0".
        return new StringBuffer().append(strings[0]).append(getVersionMajor())
                .append('.').append(getVersionMinor()).toString();
    }

    /**
     * Set username to use when authenticating.
     * @param username username to use when authenticating.
     */
    public void setUsername(String username)
    {
        this.username = username;
    }

    /**
     * Set password to use when authenticating.
     * @param password password to use when authenticating.
     */
    public void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * Return username used when authenticating.
     * @return username used when authenticating.
     */
   public String getUsername()
   {
      return username;
   }

    /** Authenticate using username/password provided in {@link #setUsername}
     * and {@link #setPassword}, unless a user key is already known.
     * @throws AuthenticationException if username/password incorrect
     */
    public UserKey authenticate() throws AuthenticationException
    {
        // The request context is read before anything else and used without a null test, so
        // authenticate expects to run inside a request.
        RequestContext reqContext = currentRequest();

        // The credential check runs only while no key is cached; once a key exists only the
        // request-context step below is repeated.
        if (userKey == null)
        {
            if (username != null && password != null)
            {
                UserAccount user;
                boolean badPassword;
                try
                {
                    // Save this UserAccount so we can check password next.
                    user = freedomService.getAccountManager().findAccount(username, reqContext.request);

                    badPassword = !user.matchesPassword(password);
                    // The permission check runs even when the password is wrong. userKey is stored
                    // only if this check returns normally and the password matched.
                    user.checkPermission(strings[59]);
                    if (!badPassword)
                        userKey = user.getUserKey();
                }
                catch (LogicException ex)
                {
                    // A LogicException from the lookup or the checks becomes an authentication
                    // failure that names the user. Any other exception is reported to the service
                    // first and its message is carried into the failure.
                    throw new AuthenticationException(strings[58] + username);
                }
                catch (Exception ex)
                {
                    // Report any other failure before rejecting the login.
                    freedomService.reportError(ex);
                    throw new AuthenticationException(strings[61] + ex.getMessage());
                }

                // The bad-password case is handled after the try block, so this
                // AuthenticationException is not caught and rewrapped by the handlers above; it is
                // logged at level 3 with the display name and request path.
                if (badPassword)
                {
                    AbstractLogger.getInstance().logMessage(
                            3, strings[57] + user.getDisplayName() +
                            strings[63] + reqContext.requestPath);
                    throw new AuthenticationException(strings[62] +
                            user.getDisplayName() + strings[56]);
                }
            }
            else
                throw new AuthenticationException(strings[60]);
        }

        // Unless the request is already completed, the key and request path are published to the
        // contact-import request context on every call, including calls that reuse a cached key.
        if (!reqContext.completed)
        {
            com.welrelor.freedom.contactimport.RequestContext.setContext(
                    userKey, strings[6], reqContext.requestPath);
        }

        return userKey;
    }

    /**
     * Refreshes the folder map, derives a lookup key from the path and returns the matching
     * folder. If none matches and autoCreate is on, it creates one; otherwise it throws
     * DataStoreException naming the path.
     */
    public DataFolder getFolder(String path)
            throws IOException, DataStoreException
    {
        AbstractLogger.getInstance().logMessage(154, strings[53] + path + ')');
        checkOpen();
        refreshFolders();

        String origPath = path;

        // The path handed to createFolder always carries the prefix, while the lookup key never
        // does: an unprefixed path gets the prefix added for creation only, and a prefixed path
        // has its first two characters cut from the key.
        if (!path.startsWith(strings[19]))
            path = strings[19] + path;
        else
            origPath = origPath.substring(2);

        // The key then loses everything up to and including its first slash, so "user/Contacts"
        // becomes "Contacts"; a key without a slash is used whole.
        int index = origPath.indexOf('/');
        if (index != -1)
            origPath = origPath.substring(index + 1);

        DataFolder folder = (DataFolder) folderMap.get(origPath);

        try
        {
            // autoCreate is true only for restricted requests. The created folder is returned
            // directly and is not put into folderMap; createFolder nulls the map instead.
            if (folder == null && autoCreate)
            {
                folder = createFolder(path);
            }
        }
        catch (Throwable th)
        {
            // handleError always throws, so a creation failure never reaches the not-found branch
            // below.
            handleError(th);
        }

        if (folder == null)
        {
        AbstractLogger.getInstance().logMessage(153, strings[54] + path + strings[52] +
                getUsername() + strings[51]);
            throw new DataStoreException(strings[50] + path);
        }

        return folder;
    }

    /**
     * List the known folders, refreshing them first if requested.
     * @return iterator over the folders, or null if they have not been loaded.
     * @throws IOException if the data store is closed or the folders cannot
     * be refreshed.
     */
    public DataSetIterator listFolders(boolean withChildren) throws IOException
    {

        // Without withChildren the current map is used as it is, so a store that has never
        // refreshed returns null rather than an empty iterator.
        AbstractLogger.getInstance().logMessage(154, strings[1]);

        checkOpen();

        if (withChildren)
            refreshFolders();

        if (folderMap == null)
            return null;

        Collection folders = folderMap.values();
        Iterator iter = folders.iterator();
        return new FolderIterator(iter, null);
    }

    /**
     * Equivalent to listFolders(false).
     * @return DataSetIterator over the list of DataFolders.
     */
    public DataSetIterator getFolders() throws IOException
    {
        return listFolders(false);
    }

    /**
     * Always refreshes first; refreshFolders either leaves folderMap non-null or throws, so the
     * map is safe to read here. The type is passed on as the iterator's filter.
     */
    public DataSetIterator getFolders(ContentType type) throws IOException
    {
        AbstractLogger.getInstance().logMessage(154, strings[25] + type.toString() + ')');

        checkOpen();
        refreshFolders();

        Collection folders = folderMap.values();
        Iterator iter = folders.iterator();
        return new FolderIterator(iter, type);
    }

    /**
     * Lookahead iterator: nextFolder holds the next folder that passes the filter, or null once
     * the source is used up, which lets hasNext simply test it.
     */
    private class FolderIterator implements DataSetIterator
    {
        /**
         * Built once when the class loads, using this class's own helpers rather than the outer
         * decode.
         */
        private static final String exhaustedMessage = unmaskText(prepareText(""));
        Iterator folderIterator;
        ContentType typeFilter;
        DataFolder nextFolder;

        FolderIterator(Iterator folderIterator, ContentType typeFilter)
        {
            this.folderIterator = folderIterator;
            this.typeFilter = typeFilter;
            advance();
        }

        /**
         * Skips folders whose content type differs from the filter, ignoring version; a null
         * filter accepts every folder. With folders of types contacts, calendar, contacts and a
         * contacts filter, the first and third are returned.
         */
        private void advance()
        {
            nextFolder = null;
            if (folderIterator.hasNext())
            {
                nextFolder = (DataFolder) folderIterator.next();
                for(; ;)
                {
                    if (typeFilter == null ||
                            nextFolder.getContentType().equalsIgnoreVersion(typeFilter))
                        return;
                    if (!folderIterator.hasNext())
                    {
                        nextFolder = null;
                        return;
                    }
                    nextFolder = (DataFolder) folderIterator.next();
                }
            }
        }

        /**
         * Return next object in iteration.
         * @return next object in iteration.
         * @throws IOException if there is no next object.
         */
        public Object next() throws IOException
        {
            // An exhausted iterator signals with an IOException, as the DataSetIterator methods
            // declare, rather than NoSuchElementException.
            if (nextFolder == null)
                throw new IOException(exhaustedMessage);

            DataFolder returnFolder = nextFolder;
            advance();
            return returnFolder;
        }

        /**
         * Return true if there is another object in iteration.
         * @return true if there is another object in iteration.
         */
        public boolean hasNext() throws IOException
        {
            return nextFolder != null;
        }

        /**
         * Nothing to release: the iterator only walks the store's map values.
         */
        public void close()
        {
        }

        /**
         * Same scheme as the outer prepare, with its own mask for a single character.
         */
        private static char[] prepareText(String text)
        {
            char[] chars = text.toCharArray();

            if (chars.length < 2) chars[0] ^= 0x70;

            return chars;
        }

        /**
         * XORs each character in place with one of five masks chosen by its index mod 5, then
         * interns the result.
         */
        private static String unmaskText(char[] chars)
        {
            for (int i=0, l=chars.length; i<l; i++)
            {
                switch (i % 5)
                {
                    case 0 :
                        chars[i] ^= 0x16;
                        break;
                    case 1 :
                        chars[i] ^= 0x52;
                        break;
                    case 2 :
                        chars[i] ^= 0x16;
                        break;
                    case 3 :
                        chars[i] ^= 0x29;
                        break;
                    default :
                        chars[i] ^= 0x70;
                }
            }

            return new String(chars).intern();
        }
    }

    /**
     * Synchronized on the store, the same monitor as addOpenFolder and removeOpenFolder. closed is
     * set before the folders are closed, and any failure starting the engine is reported and
     * rethrown wrapped in WrappedIOException.
     */
    public synchronized void close() throws IOException
    {
        AbstractLogger.getInstance().logMessage(154, strings[24]);
        checkOpen();
        closed = true;
        // close any open folders.
        while (!openFolders.isEmpty())
        {
            // Folders are closed from the most recently opened back to the first.
            BaseDataFolder folder = (BaseDataFolder) openFolders.elementAt(openFolders.size() - 1);
            folder.closeAll();
        }

        try
        {
            ConnectionManager.startEngine();
        }
        catch(Exception ex)
        {
            freedomService.reportError(ex);
            throw new WrappedIOException(ex);
        }
    }

    /**
     * Restarts the service, logs the throwable at level 153, reports a converted form and then
     * throws. A restart failure is only reported, so it never hides the original error.
     */
    protected void handleError(Throwable th) throws IOException
    {
        try
        {
            freedomService.restart();
        }
        catch(Exception reconnectException)
        {
            freedomService.reportError(reconnectException);
        }

        AbstractLogger.getInstance().logException(
                153, th);

        // The converted exception is only reported: authentication failures become
        // FreedomSecurityException and data store errors become FreedomException. The caller still
        // receives the original throwable.
        Throwable t = th;
        if (t instanceof AuthenticationException)
            t = new FreedomSecurityException(th.getMessage());
        else if (t instanceof DataFolderNotFoundException)
            t = new FreedomException(t.getMessage());
        else if (t instanceof DataStoreException)
            t = new FreedomException(t.getMessage());

        freedomService.reportError(t);

        // An IOException is rethrown as it is; anything else, including errors, is wrapped so
        // callers only see IOException.
        if (th instanceof IOException)
            throw (IOException) th;

        throw new WrappedIOException(th);
    }

    private void checkOpen() throws IOException
    {
        if (closed)
            throw new IOException(strings[55]);
    }

    /**
     * Both registration methods synchronize on the store, so they cannot interleave with close.
     */
    private synchronized void addOpenFolder(DataFolder folder)
    {
        openFolders.addElement(folder);
    }

    synchronized void removeOpenFolder(DataFolder folder)
    {
        openFolders.removeElement(folder);
    }

    /**
     * Key for a user's cached folder map: the table prefix followed by the id, so user 42 maps to
     * that prefix plus "42".
     */
    private static String cacheKeyFor(long userId)
    {
        return new StringBuffer().append(strings[23]).append(userId).toString();
    }

    /**
     * Static so other code can drop a user's cached folder map without holding a store; it makes
     * the same two-argument call that createFolder uses when it discards the map.
     */
    public static void invalidateCache(long userId)
    {
        RuntimeContext.getContext().setProperty(cacheName, cacheKeyFor(userId));
    }

    /**
     * Per-thread lookup that yields null when the thread is not serving a request.
     * isRestrictedRequest and hasRequest test for that, but refreshFolders and authenticate expect
     * a request to be present.
     */
    static RequestContext currentRequest()
    {
        return (RequestContext)ThreadLocalMap.lookup(strings[20]);
    }

    /**
     * A request is restricted only when the header is present and its value is one of
     * trustedHeaders; with no request on the thread the answer is false.
     */
    public static boolean isRestrictedRequest()
    {
        RequestContext request = FreedomDataStore.currentRequest();
        if (request != null)
        {
            String header = request.request.getHeader(strings[13]);
            return header != null && trustedHeaders.contains(header);
        }

        return false;
    }

    public static boolean hasRequest()
    {
        return (FreedomDataStore.currentRequest() != null);
    }

    /**
     * True only when a request exists and it is not restricted.
     */
    public static boolean canServe()
    {
        return (FreedomDataStore.hasRequest() && !FreedomDataStore.isRestrictedRequest());
    }

    /**
     * Recomputes the request flags, loads preferences when needed and builds folderMap if it is
     * null. Any Throwable ends in handleError, which throws.
     */
    private void refreshFolders() throws IOException
    {
        RequestContext context = FreedomDataStore.currentRequest();

        String header = context.request.getHeader(strings[13]);

        // restricted and useLocalFolders always end up opposite, so a single build adds either the
        // aggregate local folders or the per-folder contact and calendar entries, never both.
        restricted = FreedomDataStore.isRestrictedRequest();
        autoCreate = restricted;
        useLocalFolders = !restricted;
        includeContacts = restricted;

        AbstractLogger.getInstance().logMessage(153, strings[29] +
            context.requestPath + strings[35] + (context.handled ? strings[40] :
                                        strings[28]) + strings[47] + username + strings[30] + header);

        try
        {
            // Runs only for unrestricted requests and only while calendarIds is null. It also
            // fills selectedFolderPaths, which the local contacts branch below reads.
            if (calendarIds == null && useLocalFolders)
            {
                loadPreferences();
            }

            if (folderMap == null)
            {
                // We need userKey to be initialized here.
                UserAccount user = freedomService.getAccountManager().getAccount(authenticate());
                // The cache key depends only on the user id, so requests of either kind for the
                // same user share one cached map.
                String key = cacheKeyFor(user.getUserId());

                HashMap map = (HashMap) freedomService.getProperty(cacheName, key);
                if (map == null)
                {
                    map = new HashMap();

                    String locale = Messages.getLocaleFor(authenticate());

                    if (user.hasPermission(strings[32]))
                    {
                        // The aggregate contacts folder covers every selected folder path, is
                        // keyed by name and is marked dirty; it is skipped when no contact folder
                        // is enabled.
                        if (useLocalFolders &&
                                selectedFolderPaths.length > 0)
                        {

                            VersionedDataFolder local =
                                    new VersionedDataFolder(
                                    freedomService.getConfigStore().getProperty(strings[45], strings[39]),
                                    selectedFolderPaths,
                                    this);

                            map.put(local.getName(), local);

                            local.setDirty(true);
                        }

                        // For restricted requests each contact folder gets its own entry: the root
                        // first, then every flat child, each keyed by relative path with its
                        // single id path.
                        if (includeContacts)
                        {
                            ContactsFolderDatum contactRoot = (ContactsFolderDatum)
                            freedomService.invoke(strings[26], strings[38], authenticate());
                            contactRoot.setWouldBeParent(new RootDatum(""));

                            VersionedDataFolder contacts =
                                    new VersionedDataFolder(
                                    contactRoot.getDisplayPath(locale),
                                    new long[][] {contactRoot.getIdPath()},
                                    this);

                            map.put(contacts.getRelativePath(), contacts);

                            Datum[] subfolders = contactRoot.getFlatFolderChildrenArray();
                            for (int i = 0; i < subfolders.length; i++)
                            {
                                String displayPath = subfolders[i].getDisplayPath(Messages.getLocaleFor(authenticate()));
                                VersionedDataFolder sub = new VersionedDataFolder(
                                        displayPath, new long[][] {subfolders[i].getIdPath()}, this);
                                map.put(sub.getRelativePath(), sub);
                            }
                        }
                    }

                    if (user.hasPermission(strings[34]))
                    {
                        Datum[] calendars;
                        // Calendars are listed only for restricted requests, and resource
                        // calendars are dropped; for other requests calendars stays null and only
                        // the local branch can add calendar folders.
                        if (includeContacts)
                        {
                            CalendarFolderDatum calendarRoot = (CalendarFolderDatum)
                                freedomService.invoke(strings[42], strings[44], authenticate());

                            List userCals = new ArrayList();
                            // Skip resource calendars!
                            for (Enumeration e = calendarRoot.children(); e.hasMoreElements();)
                            {
                                CalendarDatum calendar = (CalendarDatum) e.nextElement();
                                if (!calendar.isResourceCalendar())
                                {
                                    userCals.add(calendar);
                                }
                            }

                            calendars = new Datum[userCals.size()];
                            for (int i = 0; i < userCals.size(); i++)
                            {
                                calendars[i] = (Datum)userCals.get(i);
                            }
                        }
                        else
                            calendars = null;

                        // Three aggregate folders, item, tree and list, are built over the same
                        // enabled calendar ids. Each is named from configuration with a fallback
                        // default, keyed by name and marked dirty.
                        if (useLocalFolders &&
                                calendarIds.length > 0)
                        {
                            // Local folders
                            ItemDataFolder local =
                                new ItemDataFolder(
                                    freedomService.getConfigStore().getProperty(strings[31], strings[48]),
                                    calendarIds,
                                    this);

                            map.put(local.getName(), local);

                            local.setDirty(true);
                            TreeDataFolder tree =
                                    new TreeDataFolder(
                                    freedomService.getConfigStore().getProperty(strings[36], strings[37]),
                                    calendarIds,
                                    this);
                            map.put(tree.getName(), tree);

                            tree.setDirty(true);
                            ListDataFolder list =
                                    new ListDataFolder(
                                    freedomService.getConfigStore().getProperty(strings[49], strings[43]),
                                    calendarIds,
                                    this);
                            map.put(list.getName(), list);

                            list.setDirty(true);
                        }

                        if (calendars != null)
                        {
                            for (int i = 0; i < calendars.length; i++)
                            {
                                CalendarDatum calendar = (CalendarDatum) calendars[i];
                                String calendarname =
                                        calendar.getDisplayName(locale);

                                // This local array shadows the field of the same name and holds
                                // just this calendar's id.
                                long[][] calendarIds =
                                        new long[][] {new long[] {calendar.getId()}};

                                // The calendar whose name equals the table string sits directly at
                                // the calendar and event prefixes. Any other calendar goes below
                                // them by display name: "Work" yields the calendar prefix plus
                                // "/Work" for the item folder and the event prefix plus "/Work"
                                // for the tree folder.
                                if (calendar.getName().equals(strings[33]))
                                {
                                    // This calendar goes directly under the prefixes.
                                    ItemDataFolder folder =
                                            new ItemDataFolder(
                                            getCalendarPrefix(), calendarIds, this);

                                    map.put(folder.getRelativePath(), folder);

                                    // This is the corresponding tree folder
                                    TreeDataFolder tree =
                                            new TreeDataFolder(
                                            getEventPrefix(), calendarIds, this);

                                    map.put(tree.getRelativePath(), tree);
                                }
                                else
                                {
                                    // Other calendars get a full path under the prefix
                                    String fullPath = new StringBuffer()
                                    .append(getCalendarPrefix()).append('/')
                                    .append(calendarname).toString();
                                    ItemDataFolder folder = new ItemDataFolder(
                                        fullPath,
                                        calendarIds, this);

                                    map.put(folder.getRelativePath(), folder);

                                    // This is the corresponding tree folder
                                    fullPath = new StringBuffer()
                                    .append(getEventPrefix()).append('/')
                                    .append(calendarname).toString();
                                    TreeDataFolder tree = new TreeDataFolder(
                                    fullPath, calendarIds, this);

                                    map.put(tree.getRelativePath(), tree);
                                }
                            }
                        }
                    }

                    //Cache (from first request)
                    freedomService.recordMetric(cacheName, key, map,
                        1L, 60 * 1000, 60 * 1000);
                }
                else
                {
                    //The cached folders may be in use by another request, so return new copies of them
                    HashMap folderMapCopy = new HashMap();
                    // Each copy keeps the cached folder's class, name, version table and dirty
                    // flag but is bound to this store. A value of any other class throws, and
                    // handleError turns that into an IOException.
                    for(Iterator folderIterator = map.entrySet().iterator();
                        folderIterator.hasNext();)
                    {
                        Map.Entry folderEntry = (Map.Entry)folderIterator.next();

                        BaseDataFolder versionedDataFolder = null;
                        Object objValue = folderEntry.getValue();
                        if (objValue instanceof VersionedDataFolder)
                        {
                            VersionedDataFolder value = (VersionedDataFolder)objValue;
                            versionedDataFolder = new VersionedDataFolder(value.getName(), value.getVersionTable(), this);
                            ((VersionedDataFolder) versionedDataFolder).setDirty(value.isDirty());
                        }
                        else if (objValue instanceof ItemDataFolder)
                        {
                            ItemDataFolder value = (ItemDataFolder)objValue;
                            versionedDataFolder = new ItemDataFolder(value.getName(), value.getVersionTable(), this);
                            ((ItemDataFolder) versionedDataFolder).setDirty(value.isDirty());
                        }
                        else if (objValue instanceof TreeDataFolder)
                        {
                            TreeDataFolder value = (TreeDataFolder)objValue;
                            versionedDataFolder = new TreeDataFolder(value.getName(), value.getVersionTable(), this);
                            ((TreeDataFolder) versionedDataFolder).setDirty(value.isDirty());
                        }
                        else if (objValue instanceof ListDataFolder)
                        {
                            ListDataFolder value = (ListDataFolder)objValue;
                            versionedDataFolder = new ListDataFolder(value.getName(), value.getVersionTable(), this);
                            ((ListDataFolder) versionedDataFolder).setDirty(value.isDirty());
                        }
                        else
                        {
                            throw new Exception(strings[46] + objValue.getClass().getName());
                        }

                        folderMapCopy.put(folderEntry.getKey(), versionedDataFolder);
                    }

                    map = folderMapCopy;
                }

                // folderMap is assigned only after building or copying has finished, so a failure
                // leaves it null and the next call tries again.
                folderMap = map;

                // Log the folders for diagnosis
                if (AbstractLogger.getInstance().isLoggable(154))
                {
                    // The dump is built only when level 154 is loggable, which avoids walking the
                    // map otherwise.
                    String folderdump = MapDumper.dump(folderMap);
                    AbstractLogger.getInstance().logMessage(
                        154, strings[27] + getUsername() + strings[41] + folderdump);
                }
            }
        }
        catch (Throwable th)
        {
            // handleError always throws, so no failure here can leave the method quietly with a
            // null map.
            handleError(th);
        }
    }

    /**
     * Reads the calendar and contact sync preferences, deleting entries that are not numeric or
     * whose target no longer exists, and fills calendarIds, defaultCalendarIds,
     * selectedFolderPaths and defaultPath. Any exception propagates to refreshFolders.
     */
    private void loadPreferences() throws Exception
    {

            //Calendars to sync are chosen via preference settings.

            //get group of preferences
            UserPreferenceGroupDatum calendarGroup =
                    PreferenceService.instance.getGroup(authenticate(), strings[5]);

            List activeCalendars = new ArrayList();

            //loop through each preference, adding the calendar id if the preference is set and the calendar exists
            for (Enumeration enumeration = calendarGroup.children(); enumeration.hasMoreElements();)
            {
                UserPreferenceDatum calendarPreferenceDatum = (UserPreferenceDatum) enumeration.nextElement();

                //check to make sure calendar id is a number
                Long calendarId = null;
                try
                {
                    // Preference names must be numeric ids; a name that fails to parse is logged
                    // and deleted, and its entry is skipped.
                    calendarId = new Long(Long.parseLong(calendarPreferenceDatum.getName()));
                }
                catch (NumberFormatException ne)
                {
                    LogFacade.logError(2, ne);
                    PreferenceService.instance.deleteUserPreference(authenticate(), strings[5],
                                                                    calendarPreferenceDatum.getName());
                }

                if (calendarId != null)
                {
                    //check that the calendar still exists
                    boolean calendarExists = false;
                    try
                    {
                        // Existence is judged only by whether this lookup throws FreedomException;
                        // the returned calendar is not used.
                        CalendarSearcher.instance.getCalendarNoResolve(authenticate(), calendarId.longValue());
                        calendarExists = true;
                    }
                    catch (FreedomException fe)
                    {
                        LogFacade.logError(154, fe);
                    }

                    // Boolean.valueOf accepts "true" in any case and treats everything else as
                    // false. With "12"=true, "15"=false and "abc", calendarIds becomes {{12}},
                    // "abc" is deleted and "15" is kept.
                    if (calendarExists && Boolean.valueOf(calendarPreferenceDatum.getValue()).booleanValue())
                    {
                        activeCalendars.add(calendarId);
                    }

                    //clean up if calendar no longer exists or is not allowed
                    if (!calendarExists)
                    {
                        PreferenceService.instance.deleteUserPreference(authenticate(), strings[5],
                                                                        calendarPreferenceDatum.getName());
                    }
                }
            }

            // Each row holds one id, matching the long[][] shape the folder constructors take.
            calendarIds = new long[activeCalendars.size()][1];

            for (int i = 0; i < activeCalendars.size(); i++)
            {
                java.lang.Long calendarId = (Long) activeCalendars.get(i);
                calendarIds[i][0] = calendarId.longValue();
            }

            String defaultPreference = PreferenceService.instance.getUserPreference(
                    authenticate(),
                    strings[6],
                    strings[3]);

            // Without a stored default, the user's default calendar for new events is used; an id
            // of 0 means none exists and stops the load. A stored value that is not numeric throws
            // NumberFormatException.
            if (defaultPreference == null)
            {
                //Fall back to the user's default calendar for new events
                long defaultCalendarId = CalendarSearcher.instance.
                    getDefaultCalendarIdsForNewEvents(authenticate());

                defaultCalendarIds = new long[] {defaultCalendarId};

                if (defaultCalendarIds[0] == 0)
                {
                    throw new FreedomSyncMLException(strings[7] +
                        getUsername());
                }
            }
            else
            {
                defaultCalendarIds = new long[] {Long.parseLong(defaultPreference)};
            }

        //Now contacts at the folder level

        long[][] paths = ContactService.instance.getAllFolderIdPaths(authenticate(), false);

        //get the group of preferences for Sync
        UserPreferenceGroupDatum contactsGroup =
                PreferenceService.instance.getGroup(authenticate(), strings[2]);

        List activeContacts = new ArrayList();

        //loop through each preference, adding the folder path if the preference is set and the folder exists
        for (Enumeration enumeration = contactsGroup.children(); enumeration.hasMoreElements();)
        {
            UserPreferenceDatum contactsPreferenceDatum = (UserPreferenceDatum) enumeration.nextElement();

            //check to make sure folder id is a number
            Long contactsId = null;
            try
            {
                // Same rule as for calendars: a non-numeric name is logged and deleted.
                contactsId = new Long(Long.parseLong(contactsPreferenceDatum.getName()));
            }
            catch (NumberFormatException ne)
            {
                LogFacade.logError(2, ne);
                PreferenceService.instance.deleteUserPreference(authenticate(), strings[2],
                                                                contactsPreferenceDatum.getName());
            }

            if (contactsId != null)
            {
                // Only enabled entries are checked against the existing folders; disabled entries
                // are kept whether or not their folder still exists.
                if (Boolean.valueOf(contactsPreferenceDatum.getValue()).booleanValue())
                {
                    //check that the folder still exists
                    boolean contactseExists = false;

                    for (int i = 0; i < paths.length; i++)
                    {
                        // A folder matches when its id is the last element of a path. Every
                        // matching path is added, so with paths {{1,4},{1,7}} and "7"=true the
                        // selection is {{1,7}}.
                        if (contactsId.longValue() == paths[i][paths[i].length - 1])
                        {
                            activeContacts.add(paths[i]);
                            contactseExists = true;
                        }
                    }

                    //clean up if folder no longer exists
                    if (!contactseExists)
                    {
                        PreferenceService.instance.deleteUserPreference(authenticate(), strings[2],
                                                                        contactsPreferenceDatum.getName());
                    }
                }
            }

        }

        selectedFolderPaths = new long[activeContacts.size()][];

        for (int i = 0; i < activeContacts.size(); i++)
        {
            selectedFolderPaths[i] = (long[]) activeContacts.get(i);
        }

        //Get the user's new contacts default setting
        String defaultContactsFolderId = PreferenceService.instance.getUserPreference(authenticate(),
            strings[6], strings[8]);

        // With no stored default the first selected path becomes the default; with a stored id the
        // last selected path ending in that id wins.
        if (defaultContactsFolderId == null)
        {
            //If default hasn't been set yet, use the first in the list
            if (selectedFolderPaths.length > 0)
            {
                defaultPath = selectedFolderPaths[0];
            }
        }
        else
        {
            //otherwise, loop through all folders to find the one with the matching id
            long defaultId = Long.parseLong(defaultContactsFolderId);

            for (int i = 0; i < selectedFolderPaths.length; i++)
            {
                if (selectedFolderPaths[i][selectedFolderPaths[i].length - 1] == defaultId)
                {
                    defaultPath = selectedFolderPaths[i];
                }
            }
        }

        // defaultPath is only ever assigned here, never cleared, so a value set by an earlier call
        // also satisfies this check.
        if (defaultPath == null && selectedFolderPaths.length > 0)
            throw new FreedomSyncMLException(
                    strings[4] + getUsername());
    }

    /**
     * Creates the backing contact folder or calendar for a path whose suffix names its kind, wraps
     * it in a folder bound to this store and discards the cached folder map.
     */
    private DataFolder createFolder(String fullPath) throws Exception
    {
        String folderPath = fullPath;

        //strip the prefix
        if (folderPath.startsWith(strings[19]))
            folderPath = folderPath.substring(2);

        //see if we are dealing with a contact or calendar
        BaseDataFolder folder = null;

        //extract the user's section of the path
        int index = folderPath.indexOf('/');

        // As in getFolder, everything up to and including the first slash is removed, leaving the
        // user's own part of the path.
        if (index != -1)
            folderPath = folderPath.substring(index + 1);

        //check if it is a contact folder
        if (folderPath.endsWith(strings[16]))
        {
            //create a contact folder
            String contactPath = folderPath.substring(0, folderPath.length() - 3);

            // The last three characters, the kind suffix, are cut before the contact folder is
            // inserted with the remaining path.
            ContactsFolderDatum contactFolder =
                    ContactService.instance.insertFolderWithPath(authenticate(), contactPath);

            folder = new VersionedDataFolder(
                    contactFolder.getName(),
                    new long[][] {contactFolder.getIdPath()},
                    this);
        }

        //check if it is a calendar folder
        else if (folderPath.endsWith(strings[15])||folderPath.endsWith(strings[18]))
        {
            //create a calendar folder
            String calendarPath = folderPath.substring(0, folderPath.length() - 3);
            // Both calendar suffixes are cut as three characters, and the result is used as the
            // new calendar's name.
            CalendarDatum calendarDatum = new CalendarDatum(calendarPath);
            CalendarDatum createdCalendarDatum = CalendarSearcher.instance.
                    createCalendar(authenticate(), calendarDatum);

            folder = new ItemDataFolder(
                    createdCalendarDatum.getName(),
                    new long[][] {new long[] {createdCalendarDatum.getId()}},
                    this);
        }

        //If it cannot be created, it is an error
        if (folder == null)
            throw new DataStoreException(
                    strings[17] +
                    fullPath + strings[14] + getUsername());

        //Make sure the cached folder list is rebuilt.
        freedomService.startup();

        // userKey is set here because both creation branches call authenticate first. The cache
        // entry is dropped and folderMap nulled so the next refreshFolders lists the new folder.
        String key = cacheKeyFor(userKey.userID);
        freedomService.setProperty(cacheName, key);
        folderMap = null;

        //Return the unfilled folder
        return folder;
    }

    /**
     * Maps a folder type to its preference group name; types 1 and 4 share a name, and any other
     * type throws RuntimeException.
     */
    private static String groupNameFor(int folderType)
    {
        switch (folderType)
        {
            case 1:
                return strings[10];

            case 2:
                return strings[9];

            case 3:
                return strings[11];

            case 4:
                return strings[10];
        }

        throw new RuntimeException(
                strings[12] +
                folderType);
    }

    /**
     * The prefix comes from the user's preference first, then from the localized message section
     * for the group. If either lookup throws, the error is reported and the group name itself is
     * used.
     */
    private String lookupPreference(int folderType)
    {
        String group = groupNameFor(folderType);
        String key = null;

        try
        {
            //see if the user has indicated a preference
            key = PreferenceService.instance.getUserPreference(userKey, strings[22], group);

            if (key == null)
                //No preference -- use default
                key = Messages.getMessageSection(Messages.getLocaleFor(userKey), strings[21], group);
        }
        catch (Exception logicException)
        {
            freedomService.reportError(logicException);
            key = group;
        }

        return key;
    }

    //Folder name prefixes, looked up per folder type.
    private String getContactPrefix()
    {
        return lookupPreference(3);
    }

    /**
     * Names the item folders for calendars in refreshFolders.
     */
    private String getCalendarPrefix()
    {
        return lookupPreference(1);
    }

    /**
     * Names the tree folders that pair with each calendar folder in refreshFolders.
     */
    private String getEventPrefix()
    {
        return lookupPreference(2);
    }

    private String getTaskPrefix()
    {
        return lookupPreference(4);
    }

    /**
     * Table of 64 strings indexed by constant throughout the class, filled once at class load by
     * the static block below.
     */
    private static String[] strings = new String[64];

    static
    {
        strings[0] = decode("");
        strings[1] = decode("");
        strings[2] = decode("");
        strings[3] = decode("");
        strings[4] = decode("");
        strings[5] = decode("");
        strings[6] = decode("");
        strings[7] = decode("");
        strings[8] = decode("");
        strings[9] = decode("");
        strings[10] = decode("");
        strings[11] = decode("");
        strings[12] = decode("");
        strings[13] = decode("");
        strings[14] = decode("");
        strings[15] = decode("");
        strings[16] = decode("");
        strings[17] = decode("");
        strings[18] = decode("");
        strings[19] = decode("");
        strings[20] = decode("");
        strings[21] = decode("");
        strings[22] = decode("");
        strings[23] = decode("");
        strings[24] = decode("");
        strings[25] = decode("");
        strings[26] = decode("");
        strings[27] = decode("");
        strings[28] = decode("");
        strings[29] = decode("");
        strings[30] = decode("");
        strings[31] = decode("");
        strings[32] = decode("");
        strings[33] = decode("");
        strings[34] = decode("");
        strings[35] = decode("");
        strings[36] = decode("");
        strings[37] = decode("");
        strings[38] = decode("");
        strings[39] = decode("");
        strings[40] = decode("");
        strings[41] = decode("");
        strings[42] = decode("");
        strings[43] = decode("");
        strings[44] = decode("");
        strings[45] = decode("");
        strings[46] = decode("");
        strings[47] = decode("");
        strings[48] = decode("");
        strings[49] = decode("");
        strings[50] = decode("");
        strings[51] = decode("");
        strings[52] = decode("");
        strings[53] = decode("");
        strings[54] = decode("");
        strings[55] = decode("");
        strings[56] = decode("");
        strings[57] = decode("");
        strings[58] = decode("");
        strings[59] = decode("");
        strings[60] = decode("");
        strings[61] = decode("");
        strings[62] = decode("");
        strings[63] = decode("");
    }

    /**
     * Copies the text into a fresh char array that unmask then changes in place.
     */
    private static char[] prepare(String text)
    {
        char[] chars = text.toCharArray();

        // Single characters get an extra mask
        if (chars.length < 2) chars[0] ^= 0x07;

        return chars;
    }

    /**
     * XORs each character in place with one of five masks chosen by its index mod 5, so the
     * pattern repeats every five characters. The result is interned, so equal results share one
     * instance.
     */
    private static String unmask(char[] chars)
    {
        for (int i=0, l=chars.length; i<l; i++)
        {
            switch (i % 5)
            {
                case 0 :
                    chars[i] ^= 0x15;
                    break;
                case 1 :
                    chars[i] ^= 0x5C;
                    break;
                case 2 :
                    chars[i] ^= 0x21;
                    break;
                case 3 :
                    chars[i] ^= 0x51;
                    break;
                default :
                    chars[i] ^= 0x07;
            }
        }

        return new String(chars).intern();
    }

    /**
     * Runs prepare and then unmask; every table string and header value above comes from this.
     */
    private static String decode(String text)
    {
        return unmask(prepare(text));
    }
}
