package com.welrelor.freedom.element;

import com.calmezo.io.AuthenticationException;
import com.calmezo.io.ContentType;
import com.calmezo.io.datastore.DataFolder;
import com.calmezo.io.datastore.DataFolderNotFoundException;
import com.calmezo.io.datastore.DataSetIterator;
import com.calmezo.io.datastore.DataStoreConnection;
import com.calmezo.io.datastore.DataStoreException;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.api.ServerContext;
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
import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.freedom.context2.RuntimeState;
import com.welrelor.freedom.calendar.ical.SessionHolder;
import com.welrelor.freedom.service.CalendarService;
import com.welrelor.freedom.service.ContactService;
import com.welrelor.freedom.service.UserPreferenceService;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Log;
import com.welrelor.util.MapDumper;
import com.welrelor.util.StringUtils;
import com.welrelor.util.ThreadLocalMap;
import com.welrelor.util.WrappedIOException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class FreedomDataStore implements DataStoreConnection
{
    private Vector openFolders;
    private String username;
    private String password;
    private UserKey userKey;
    private String url;

    private ServerContext services;
    private boolean closed;

    private static final String logTag = unscramble(decodeChars(""));

    private boolean started;

    private String pendingName;

    boolean mobileClient = true;
    boolean allowCreate = true;
    boolean cacheEnabled = true;
    boolean showContacts = true;
    private static HashSet mobileHeaders;

    long[][] addressBookPaths;
    long[][] calendarPaths;
    long[] defaultPath;
    long[] defaultCalendarIds;

    private HashMap folderMap;

    private static final String CACHE_KEY = unscramble(decodeChars(""));

    static final long MAX_RETRIES = 5;
    static
    {
        mobileHeaders = new HashSet();
        mobileHeaders.add(unscramble(decodeChars("")));
        mobileHeaders.add(unscramble(decodeChars("")));
        mobileHeaders.add(unscramble(decodeChars("")));
        mobileHeaders.add(unscramble(decodeChars("")));
    }

    public FreedomDataStore()
    {
        openFolders = new Vector();
       
        services = RuntimeState.getService();
    }

    public int getVersionMajor()
    {
        return 1;
    }

    public int getVersionMinor()
    {
        return 0;
    }

    public String getURL()
    {
        return url;
    }

    public String getImplementationInfo()
    {
        return strings[22] + getVersionMajor() + '.' +
                getVersionMinor();
    }

    public void setUsername(String u)
    {
        username = u;
    }

    public void setPassword(String p)
    {
        password = p;
    }

    public String getUsername()
    {
        return username;
    }

    public UserKey authenticate() throws AuthenticationException
    {
        RequestContext session = getSession();
        if (userKey == null)
        {
            if (username != null && password != null)
            {
                UserAccount account = null;
                int l = 0;

                DataStoreException exception = null;
                boolean passwordValid = false;
                try
                {
                    // find the account
                    account = services.getSettings().findAccount(username, session.request);

                    // Is this a valid login?
                    passwordValid = account.checkPassword(password);
                    account.requirePermission(strings[32]);
                    if (passwordValid)
                    {
                        userKey = account.getUserKey();
                    }
                }
                catch (LogicException le)
                {
                    throw new AuthenticationException(strings[29] + username);
                }
                catch (Exception e)
                {
                    services.logError(e);
                    throw new AuthenticationException(strings[30] + e.getMessage());
                }

                if (!passwordValid)
                {
                    AbstractLogger.getInstance().logMessageAt(3,
                            strings[34] + account.getQualifiedName() + strings[33] + session.label);
                    // Authentication failed
                    throw new AuthenticationException(strings[35]
                            + account.getQualifiedName() + strings[31]);
                }
                
                account.touchIfAutoTouch();
            }
            else
            {
                throw new AuthenticationException(strings[36]);
            }
        }
        
        if (!session.handled)
        {
            SessionHolder.bind(userKey, strings[10], session.label);
        }
        
        return userKey;
    }

    // Resolves a folder by its path, creating it when that is allowed.
    public DataFolder getFolder(String path) throws IOException, DataStoreException
    {
        AbstractLogger log = AbstractLogger.getInstance();
        log.logMessageAt(154, strings[4] + path + ')');

        checkOpen();

        loadFolders();

        String name = path;

        // the path should start with the known prefix; strip it to get the
        // name of the folder
        if (!path.startsWith(strings[3]))
        {
            path = strings[3] + path;
        }
        else
        {
            name = path.substring(2);
        }
        // strip off the parameters and take note of them
        String parameters = null;
        int index = name.lastIndexOf('?');
        if (index != -1)
        {
            parameters = name.substring(index + 1);
            // Strip-off the parameters to retain the path
            name = name.substring(0, index);
        }

        // we are sometimes getting a full path.  Just remove the leading part
        // up to our known prefix
        index = name.indexOf('/');
        if (index != -1)
        {
            name = name.substring(index + 1);
        }

        DataFolder folder = (DataFolder) folderMap.get(name);

        try
        {
            if (folder == null)
            {
                if (allowCreate)
                {
                    // create a new folder because one is required
                    folder = createFolder(path);
                }
            }
        }
        catch (Throwable ue)
        {
            handleError(ue);
        }

        // by the end of the above what we want to have is a folder!
        if (folder == null)
        {
            log.logMessageAt(153, strings[2] + path
                            + strings[6] + getUsername() + strings[7]);
            throw new DataStoreException(strings[5] + path);
        }
        if (parameters != null && parameters.startsWith(strings[1])
                && parameters.endsWith(""))
        {
            if (folder instanceof CalendarFolder)
            {
                // strip off the beginning of the parameters
                parameters = parameters.substring(4, parameters.length() - 1);
                // Now split into two values
                String[] values = StringUtils.splitAtFirstIndex(parameters, ',');
                CalendarFolder cf = (CalendarFolder) folder;
                cf.setMinDays(Integer.parseInt(values[0]));
                cf.setMaxDays(Integer.parseInt(values[1]));
            }
        }
        return folder;
    }

    public DataSetIterator iterateFolders(boolean deepScan)
            throws IOException
    {
        AbstractLogger log = AbstractLogger.getInstance();
        log.logMessageAt(154, strings[21]);
        checkOpen();

        if (deepScan)
        {
            // finds any new folders ready to be used
            loadFolders();
        }
        if (folderMap == null)
        {
            return null;
        }

        Iterator folders = folderMap.values().iterator();
        return new FolderIterator(folders, null);
    }
    
    public DataSetIterator getFolders()
            throws IOException {
        return iterateFolders(false);
    }

    public DataSetIterator getFolders(ContentType ct)
        throws IOException {
        
        AbstractLogger log = AbstractLogger.getInstance();
        log.logMessageAt(154, strings[37] + ct.toString() + ')');
        checkOpen();
        loadFolders();

        Iterator folders = folderMap.values().iterator();
        return new FolderIterator(folders, ct);
    }
    

    public synchronized void close() throws IOException
    {
        AbstractLogger log = AbstractLogger.getInstance();
        log.logMessageAt(154, strings[20]);

        checkOpen();

        closed = true;

        while (!openFolders.isEmpty())
        {
            // each folder removes itself from the Vector when closed
            ((BaseFolder) openFolders.elementAt(openFolders.size() - 1)).closeAll();
        }

        try
        {
            DatabaseManager.resumeQueue();
        }
        catch (Exception e)
        {
            services.logError(e);
            throw new WrappedIOException(e);
        }
    }

    protected void handleError(Throwable underlying) throws IOException
    {
        Throwable wrapper = underlying;

        try
        {
            services.shutdown();
        }
        catch (Exception x)
        {
            services.logError(x);
        }

        AbstractLogger log = AbstractLogger.getInstance();
        log.logErrorAt(153, underlying);

        // "translate" the exception into something for the network client.
        if (underlying instanceof AuthenticationException)
        {
            wrapper = new FreedomSecurityException(underlying.getMessage());
        }
        else if (wrapper instanceof DataFolderNotFoundException)
        {
            wrapper = new FreedomException(wrapper.getMessage());
        }
        else if (underlying instanceof DataStoreException)
        {
            wrapper = new FreedomException(wrapper.getMessage());
        }

        // log the error from the user's perspective
        services.logError(wrapper);

        // return the suitable exception as required by datastore API
        if (!(underlying instanceof IOException))
        {
            underlying = new WrappedIOException(underlying);
        }

        throw (IOException) underlying;
    }

    private void checkOpen() throws IOException
    {
        if (closed)
        {
            throw new IOException(strings[23]);
        }
    }

    private synchronized void addOpenFolder(DataFolder folder)
    {
        openFolders.addElement(folder);
    }

    synchronized void removeOpenFolder(DataFolder folder)
    {
        openFolders.removeElement(folder);
    }

    /**
     * @param user the user key
     * @return the cache key
     */
    private static String cacheKey(long user)
    {
        return strings[0] + user
                +
                "" + isMobileClient();
    }

    public static void invalidateCache(long user)
    {
        RuntimeState.getService().putCachedValue(CACHE_KEY, cacheKey(user));
    }

    static RequestContext getSession()
    {
        return (RequestContext) ThreadLocalMap.lookup(strings[28]);
    }

    public static boolean isMobileClient()
    {
        RequestContext session = getSession();
        if (session != null)
        {
            String userAgent = session.request.getHeader(strings[38]);

            return userAgent != null
                   && mobileHeaders.contains(userAgent);
        }
        return false;
    }

    public static boolean hasSession()
    {
        return getSession() != null;
    }

    public static boolean isDesktopClient()
    {
        return hasSession()
               && !isMobileClient();
    }

    private void loadFolders() throws IOException
    {
        RequestContext session = getSession();
        String userAgent = session.request.getHeader(strings[38]);
        mobileClient = isMobileClient();
        allowCreate = mobileClient;
        cacheEnabled = !mobileClient;
        showContacts = mobileClient;
        
        AbstractLogger.getInstance().logMessageAt(153, strings[53] + session.label
                + strings[56] + (session.enabled ? strings[63] : strings[58]) + strings[64] + username
                     + strings[46] + userAgent);
        try
        {
            if (calendarPaths == null && cacheEnabled)
            {
                loadPreferences();
            }
            
            if (folderMap == null)
            {
                // ensure there is an account and that we have been authenticated
    
                UserAccount account = services.getSettings().findAccount(authenticate());
    
                String key = cacheKey(account.getUserId());
                HashMap mapToCache = (HashMap) services.getCachedValue(CACHE_KEY, key);
    
                if (mapToCache == null)
                {
                    mapToCache = new HashMap();
    
                    String locale = MessageCatalog.getUserLocaleName(authenticate());
    
                    if (account.hasPermission2(strings[47]))
                    {
                        if (cacheEnabled && addressBookPaths.length > 0)
                        {
                            ProfileFolder pf = new ProfileFolder(services.getTypedProperties().getProperty(
                                strings[49], strings[59]),
                                addressBookPaths, this);
                            mapToCache.put(pf.getName(), pf);
                            // mark dirty on first load.
                            pf.setDirty(true);
                        }
                        
                        if (showContacts)
                        {
    	                    ContactsFolderDatum cfd =
    	                            (ContactsFolderDatum) services.invokeWithArg(strings[48],
                                strings[57], authenticate());
                            cfd.setWouldBeParent(new RootDatum(""));
                            ProfileFolder pf = new ProfileFolder(cfd.getDisplayPath(locale),
                                    new long[][]
                                    { cfd.getIdPath() }, this);
                            mapToCache.put(pf.getPath(), pf);
    
                            Datum[] data = cfd.getFlatFolderChildrenArray();
                            for (int x = 0; x < data.length; x++)
                            {
                                String name = data[x].getDisplayPath(MessageCatalog
                                        .getUserLocaleName(authenticate()));
                                pf = new ProfileFolder(name,
                                        new long[][]
                                        { data[x].getIdPath() }, this);
                                mapToCache.put(pf.getPath(), pf);
                            }
                        }
                    }
    
                    if (account.hasPermission2(strings[41]))
                    {
                        Datum[] userCalendars = null;
                        if (showContacts)
                        {
                            CalendarFolderDatum cfd = (CalendarFolderDatum) services.invokeWithArg(
                                    strings[61],
                                    strings[52], authenticate());
                            List validCalendars = new ArrayList();
                            Enumeration calendars = cfd.children();
                            while (calendars.hasMoreElements())
                            {
                                CalendarDatum cal = (CalendarDatum) calendars.nextElement();
                                if (!cal.isResourceCalendar())
                                {
                                    validCalendars.add(cal);
                                }
                            }
                            // We do not want resource calendars to appear
                            userCalendars = new Datum[validCalendars.size()];
                            for (int x = 0; x < validCalendars.size(); x++)
                            {
                                userCalendars[x] = (Datum) validCalendars.get(x);
                            }
                        }
                       
                        if (cacheEnabled && calendarPaths.length > 0)
                        {
                            ContactFolder cf = new ContactFolder(services.getTypedProperties()
                                    .getProperty(strings[60], strings[44]),
                                        calendarPaths, this);
                            mapToCache.put(cf.getName(), cf);
                            cf.setDirty(true);
                            NoteFolder nf = new NoteFolder(services.getTypedProperties()
                                    .getProperty(strings[62], strings[55]),
                                        calendarPaths, this);
                            mapToCache.put(nf.getName(), nf);
                            nf.setDirty(true);
                            TaskFolder tf = new TaskFolder(services.getTypedProperties()
                                    .getProperty(strings[51], strings[42]),
                                        calendarPaths, this);
                            mapToCache.put(tf.getName(), tf);
                            tf.setDirty(true);
                        }
                        if (userCalendars != null)
                        {
                            for (int x = 0; x < userCalendars.length; x++)
                            {
                                CalendarDatum cal = (CalendarDatum) userCalendars[x];
    
                                String displayName = cal.getDisplayName(locale);
    
                                long[][] calArray = new long[1][];
                                calArray[0] = new long[]
                                { cal.getId() };
    
                                ContactFolder cf = null;
                                if (cal.getName().equals(strings[54]))
                                {
                                    cf = new ContactFolder(calendarPreference(), calArray, this);
                                    mapToCache.put(cf.getPath(), cf);
                                    NoteFolder nf = new NoteFolder(taskPreference(), calArray, this);
                                    mapToCache.put(nf.getPath(), nf);
                                }
                                else
                                {
                                    cf = new ContactFolder(calendarPreference() + '/'
                                            + displayName, calArray, this);
    
                                    mapToCache.put(cf.getPath(), cf);
    
                                    NoteFolder nf = new NoteFolder(taskPreference() + '/'
                                            + displayName, calArray, this);
    
                                    mapToCache.put(nf.getPath(), nf);
                                }
                            }
                        }
                    }
    
                    services.recordMetric(CACHE_KEY, key, mapToCache, 1L, 60000L, 60000L);
                }
                else
                {
                    // copy mapToCache
                    HashMap copy = new HashMap();
                    Iterator i = mapToCache.entrySet().iterator();
                    while (i.hasNext())
                    {
                        Map.Entry entry = (Map.Entry) i.next();
    
                        Object value = entry.getValue();
                        Object newValue;
    
                        // copy each folder, keeping its dirty flag
                        if (value instanceof ProfileFolder)
                        {
                            ProfileFolder oldFolder = (ProfileFolder) value;
    
                            ProfileFolder newFolder =
                                    new ProfileFolder(oldFolder.getName(),
                                            oldFolder.getIdGroups(), this);
                            newFolder.setDirty(oldFolder.isDirty());
                            newValue = newFolder;
                        }
                        else if (value instanceof ContactFolder)
                        {
                            ContactFolder oldFolder = (ContactFolder) value;
    
                            ContactFolder newFolder =
                                    new ContactFolder(oldFolder.getName(),
                                            oldFolder.getIdGroups(), this);
                            newFolder.setDirty(oldFolder.isDirty());
                            newValue = newFolder;
                        }
                        else if (value instanceof NoteFolder)
                        {
                            NoteFolder oldFolder = (NoteFolder) value;
    
                            NoteFolder newFolder =
                                    new NoteFolder(oldFolder.getName(),
                                            oldFolder.getIdGroups(), this);
                            newFolder.setDirty(oldFolder.isDirty());
                            newValue = newFolder;
                        }
                        else if (value instanceof TaskFolder)
                        {
                            TaskFolder oldFolder = (TaskFolder) value;
    
                            TaskFolder newFolder =
                                    new TaskFolder(oldFolder.getName(),
                                            oldFolder.getIdGroups(), this);
                            newFolder.setDirty(oldFolder.isDirty());
                            newValue = newFolder;
                        }
                        else
                        {
                            throw new Exception(strings[45]
                                                + value.getClass().getName());
                        }
                        copy.put(entry.getKey(), newValue);
                    }
                    mapToCache = copy;
                }
                folderMap = mapToCache;
    
                if (AbstractLogger.getInstance().isEnabledAt(154))
                {
                    String s = MapDumper.dump(folderMap);
                    AbstractLogger.getInstance().logMessageAt(154, strings[43] + getUsername() + strings[50] + s);
                }
            }
        }
        catch (Throwable exc)
        {
            handleError(exc);
        }
    }

    private void loadPreferences() throws Exception
    {
        UserPreferenceGroupDatum upgd = UserPreferenceService.instance.getGroup(authenticate(),
                strings[14]);

        List validCalendars = new ArrayList();
        Enumeration e = upgd.children();

        while (e.hasMoreElements())
        {
            UserPreferenceDatum upd = (UserPreferenceDatum) e.nextElement();

            Long id = null;
            try
            {
                id = new Long(Long.parseLong(upd.getName()));
            }
            catch (NumberFormatException nfe)
            {
                Log.logErrorAtLevel(2, nfe);
                UserPreferenceService.instance.deleteUserPreference(authenticate(), strings[14],
                        upd.getName());
            }
            if (id != null)
            {
                long calId = id.longValue();
                boolean validCalendar = true;
                try
                {
                    CalendarService.instance.getCalendarNoResolve(authenticate(), calId);
                }
                catch (FreedomException re)
                {
                    Log.logErrorAtLevel(154, re);
                    validCalendar = false;
                }
                if (validCalendar)
                {
                    if (Boolean.valueOf(upd.getValue()).booleanValue())
                    {
                        validCalendars.add(id);
                    }
                }
                else
                // delete the preference that it is not valid anymore
                {
                    UserPreferenceService.instance.deleteUserPreference(authenticate(),
                            strings[14], upd.getName());
                }
            }
        }
        calendarPaths = new long[validCalendars.size()][1];
        for (int x = 0; x < validCalendars.size(); x++)
        {
            calendarPaths[x][0] = ((Long) validCalendars.get(x)).longValue();
        }

        String pref = UserPreferenceService.instance.getUserPreference(authenticate(),
                strings[10], strings[13]);
        if (pref == null)
        {
            long cid = CalendarService.instance.getDefaultCalendarIdsForNewEvents(authenticate());
            defaultCalendarIds = new long[] {cid};
            if (defaultCalendarIds[0] == 0)
            {
                throw new FreedomSyncMLException(strings[9] + getUsername());
            }
        }
        else
        {
            defaultCalendarIds = new long[] {Long.parseLong(pref)};
        }
        
        // what folders are available to the user
        long[][] contactFolders = ContactService.instance.getAllFolderIdPaths(
                authenticate(), false);
        
        // what folders please the user
        upgd =
                UserPreferenceService.instance.getGroup(authenticate(),
                        strings[11]);
        
        validCalendars = new ArrayList();
        e = upgd.children();
        
        while (e.hasMoreElements())
        {
            UserPreferenceDatum upd = (UserPreferenceDatum) e.nextElement();
            Long id = null;
            try
            {
                id = new Long(Long.parseLong(upd.getName()));
            }
            catch (NumberFormatException nfe)
            {
                Log.logErrorAtLevel(2, nfe);
                UserPreferenceService.instance.deleteUserPreference(authenticate(),
                        strings[11], upd.getName());
            }
            if (id != null)
            {
                // the last segment of the path is matched against all
                // paths of the user
                long idOfFolderToSynchronizeAgainst = id.longValue();
                // the preference said that the user wanted folders synchronized
                if (Boolean.valueOf(upd.getValue()).booleanValue())
                {
                    boolean preferenceValid = false;
                    // Validate the folder preference against the valid folders
                    for (int x = 0; x < contactFolders.length; x++)
                    {
                        // get the last id for each of the sets of ids to get a single
                        // value representing the folder
                        if (idOfFolderToSynchronizeAgainst == contactFolders[x]
                                    [contactFolders[x].length - 1])
                        {
                            validCalendars.add(contactFolders[x]);
                            preferenceValid = true;
                        }
                    }
                    // it is pointless to keep a reference that is no longer
                    // valid.
                    if (!preferenceValid)
                    {
                        UserPreferenceService.instance.deleteUserPreference(authenticate(),
                                strings[11], upd.getName());
                    }
                }
            }
        }
        addressBookPaths = new long[validCalendars.size()][];
        for (int x = 0; x < validCalendars.size(); x++)
        {
            addressBookPaths[x] = (long[]) validCalendars.get(x);
        }
        
        String name =
                UserPreferenceService.instance.getUserPreference(authenticate(),
                        strings[10], strings[8]);
        if (name == null)
        {
            if (addressBookPaths.length > 0)
            {
                // if unspecified, we will take the first in the list we checked.
                defaultPath = addressBookPaths[0];
            }
        }
        else
        {
            long id = Long.parseLong(name);
            for (int x = 0; x < addressBookPaths.length; x++)
            {
                if (addressBookPaths[x][addressBookPaths[x].length - 1] == id)
                {
                    defaultPath = addressBookPaths[x];
                }
            }
        }
        
        if (defaultPath == null && addressBookPaths.length > 0)
        {
            throw new FreedomSyncMLException(strings[12]
                    + getUsername());
        }
    }

    /*
     * create a folder from the requested path
     */
    private DataFolder createFolder(String pathFromHeader) throws Exception
    {
        String path = pathFromHeader;

        // we are sometimes getting a full path.
        if (path.startsWith(strings[3]))
        {
            path = path.substring(2);
        }

        // remove the parent structure of the path
        int start = path.indexOf('/');
        if (start != -1)
        {
            path = path.substring(start + 1);
        }

        DataFolder folder = null;
        
        if (path.endsWith(strings[17]))
        {
            path = path.substring(0, path.length() - 3);
            ContactsFolderDatum cf = ContactService.instance.insertFolderWithPath(authenticate(), path);
            ProfileFolder pf = new ProfileFolder(cf.getName(),
                        new long[][] {cf.getIdPath()}, this);
            folder = pf;
        }
        else if (path.endsWith(strings[19])
                || path.endsWith(strings[16]))
        {
            path = path.substring(0, path.length() - 3);
            CalendarDatum cd = new CalendarDatum(path);
            cd = CalendarService.instance.createCalendar(authenticate(), cd);
            ContactFolder cf = new ContactFolder(cd.getName(),
                        new long[][] {new long[] {cd.getId()}}, this);
            folder = cf;
        }

        if (folder == null)
        {
            throw new DataStoreException(strings[18] + pathFromHeader
                            + strings[15] + getUsername());
        }

        services.startServices();

        String key = cacheKey(userKey.userID);
        // The cached map needs invalidating
        services.putCachedValue(CACHE_KEY, key);
        folderMap = null;
        
        return folder;
    }

    static final int DB_CALENDAR = 1;
    static final int DB_TASKS = 2;
    static final int DB_CONTACTS = 3;
    static final int DB_MEMOS = 4;

    private static String typeToKey(int typeId)
    {
        switch (typeId)
        {
            case DB_CONTACTS:
                return strings[26];

            case DB_CALENDAR:
            case DB_MEMOS:
                return strings[25];

            case DB_TASKS:
                return strings[24];

            default:
                throw new RuntimeException(strings[27] + typeId);
        }
    }

    // Look up the folder name, and fall back to the key
    // if that is not available
    private String getPreference(int typeId)
    {
        String key = typeToKey(typeId);

        String name = null;
        try
        {
            name =
                    UserPreferenceService.instance.getUserPreference(userKey,
                        strings[40], key);
            if (name == null)
            {
                name =
                        MessageCatalog.getScopedString(
                            MessageCatalog.getUserLocaleName(userKey),
                            strings[39], key);
            }
        }
        catch (Exception ex)
        {
            services.logError(ex);
            name = key;
        }

        return name;
    }

    private String contactsPreference()
    {
        return getPreference(DB_CONTACTS);
    }

    private String calendarPreference()
    {
        return getPreference(DB_CALENDAR);
    }

    private String taskPreference()
    {
        return getPreference(DB_TASKS);
    }

    private String notesPreference()
    {
        return getPreference(DB_MEMOS);
    }
    
    private class FolderIterator implements DataSetIterator
    {
        Iterator delegate;
        ContentType contentType;
        DataFolder nextFolder;

        private static final String errorMessage = unscramble(decodeChars(""));
        
        FolderIterator(Iterator delegate, ContentType ct) 
        {
            this.delegate = delegate;
            this.contentType = ct;
            advance();
        }

        private void advance()
        {
            nextFolder = null;
            if (delegate.hasNext())
            {
                nextFolder = (DataFolder) delegate.next();
                while (contentType != null &&
                        !nextFolder.getContentType().equalsIgnoreVersion(contentType))
                {
                    if (delegate.hasNext())
                    {
                        nextFolder = (DataFolder) delegate.next();
                    }
                    else
                    {
                        nextFolder = null;
                        break;
                    }
                }
            }
        }

        /* (non-Javadoc)
         * @see com.calmezo.io.datastore.DataSetIterator#next()
         */
        public Object next() throws IOException
        {
            if (nextFolder == null)
            {
                throw new IOException(errorMessage);
            }
            DataFolder tmp = nextFolder;
            advance();
            return tmp;
        }

        /* (non-Javadoc)
         * @see com.calmezo.io.datastore.DataSetIterator#hasNext()
         */
        public boolean hasNext() throws IOException
        {
            return nextFolder != null;
        }

        /* (non-Javadoc)
         * @see com.calmezo.io.datastore.DataSetIterator#close()
         */
        public void close()
        {
        }
        
        private static char[] decodeChars(String encoded)
        {
            char[] arr = encoded.toCharArray();
            if (arr.length < 2)
            {
                arr[0] = (char) (arr[0] ^ 'W');
            }
            return arr;
        }
        
        private static String unscramble(char[] data)
        {
            char keys[] = {'B', '*', '?', 'd', 'W'};
            for (int i = 0, n1 = data.length; i < n1; i++)
            {
                data[i] = (char) (data[i] ^ keys[i % 5]);
            }
            return new String(data).intern();
        }
    }

    // ---- string decoding -------------------------------------
    
    private static char[] decodeChars(String encoded)
    {
        char arr[] = encoded.toCharArray();
        if (arr.length < 2)
        {
            arr[0] = (char) (arr[0] ^ '9');
        }
        return arr;
    }
    
    private static String unscramble(char[] data)
    {
        char keys[] = {'E', '\u0001', '\u0010', '7', '9'};
        for (int i = 0, n1 = data.length; i < n1; i++)
        {
            data[i] = (char) (data[i] ^ keys[i % 5]);
        }
        return new String(data).intern();
    }
    
    private static final String [] strings = {
    /*  0 */ unscramble(decodeChars("")),
    /*  1 */ unscramble(decodeChars("")),
    /*  2 */ unscramble(decodeChars("")),
    /*  3 */ unscramble(decodeChars("")),
    /*  4 */ unscramble(decodeChars("")),
    /*  5 */ unscramble(decodeChars("")),
    /*  6 */ unscramble(decodeChars("")),
    /*  7 */ unscramble(decodeChars("")),
    /*  8 */ unscramble(decodeChars("")),
    /*  9 */ unscramble(decodeChars("")),
    /* 10 */ unscramble(decodeChars("")),
    /* 11 */ unscramble(decodeChars("")),
    /* 12 */ unscramble(decodeChars("")),
    /* 13 */ unscramble(decodeChars("")),
    /* 14 */ unscramble(decodeChars("")),
    /* 15 */ unscramble(decodeChars("")),
    /* 16 */ unscramble(decodeChars("")),
    /* 17 */ unscramble(decodeChars("")),
    /* 18 */ unscramble(decodeChars("")),
    /* 19 */ unscramble(decodeChars("")),
    /* 20 */ unscramble(decodeChars("")),
    /* 21 */ unscramble(decodeChars("")),
    /* 22 */ unscramble(decodeChars("")),
    /* 23 */ unscramble(decodeChars("")),
    /* 24 */ unscramble(decodeChars("")),
    /* 25 */ unscramble(decodeChars("")),
    /* 26 */ unscramble(decodeChars("")),
    /* 27 */ unscramble(decodeChars("")),
    /* 28 */ unscramble(decodeChars("")),
    /* 29 */ unscramble(decodeChars("")),
    /* 30 */ unscramble(decodeChars("")),
    /* 31 */ unscramble(decodeChars("")),
    /* 32 */ unscramble(decodeChars("")),
    /* 33 */ unscramble(decodeChars("")),
    /* 34 */ unscramble(decodeChars("")),
    /* 35 */ unscramble(decodeChars("")),
    /* 36 */ unscramble(decodeChars("")),
    /* 37 */ unscramble(decodeChars("")),
    /* 38 */ unscramble(decodeChars("")),
    /* 39 */ unscramble(decodeChars("")),
    /* 40 */ unscramble(decodeChars("")),
    /* 41 */ unscramble(decodeChars("")),
    /* 42 */ unscramble(decodeChars("")),
    /* 43 */ unscramble(decodeChars("")),
    /* 44 */ unscramble(decodeChars("")),
    /* 45 */ unscramble(decodeChars("")),
    /* 46 */ unscramble(decodeChars("")),
    /* 47 */ unscramble(decodeChars("")),
    /* 48 */ unscramble(decodeChars("")),
    /* 49 */ unscramble(decodeChars("")),
    /* 50 */ unscramble(decodeChars("")),
    /* 51 */ unscramble(decodeChars("")),
    /* 52 */ unscramble(decodeChars("")),
    /* 53 */ unscramble(decodeChars("")),
    /* 54 */ unscramble(decodeChars("")),
    /* 55 */ unscramble(decodeChars("")),
    /* 56 */ unscramble(decodeChars("")),
    /* 57 */ unscramble(decodeChars("")),
    /* 58 */ unscramble(decodeChars("")),
    /* 59 */ unscramble(decodeChars("")),
    /* 60 */ unscramble(decodeChars("")),
    /* 61 */ unscramble(decodeChars("")),
    /* 62 */ unscramble(decodeChars("")),
    /* 63 */ unscramble(decodeChars("")),
    /* 64 */ unscramble(decodeChars(""))
    };
}
