/*
 * Implements ServerContext as a thin layer in which most lifecycle, queue and task calls forward
 * to static DatabaseManager methods, while the instance holds its own attribute map, a
 * size-bounded Cache, the settings and a cipher key. Objects stored with setAttribute can be
 * called by method name through reflection in invokeWithArray, which every invoke, invokeService
 * and call variant funnels into. Cache writes made through recordMetric are listed in the current
 * queue's record map under listKey, so clearCachedEntries can later remove them; it is scheduled
 * by the first such write and is also run by shutdown. Failures of deferred tasks go through
 * processError, which logs an error once and maps it to a FreedomException. Interface members with
 * no counterpart here throw UnsupportedOperationException naming the member that was called.
 */
package com.welrelor.freedom.context2;

import com.welrelor.data.UpdateFailedException;
import com.welrelor.freedom.accounts.CommunityManager;
import com.welrelor.freedom.accounts.DatabaseManager;
import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.api.DatumProvider;
import com.welrelor.freedom.api.FolderProvider;
import com.welrelor.freedom.api.FileStore;
import com.welrelor.freedom.api.NotificationProvider;
import com.welrelor.freedom.api.ResourceStore;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.calendar.ical.ErrorCodeException;
import com.welrelor.freedom.calendar.ical.TaskWrappingTimer;
import com.welrelor.freedom.common.ClusterInfo;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomIOException;
import com.welrelor.freedom.common.FreedomInternalServerException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.FreedomSyncMLException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.mail.delivery.DnsResolver;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Base64;
import com.welrelor.util.Cache;
import com.welrelor.util.ClusterDiscovery;
import com.welrelor.util.ClusterNodeInfo;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.ErrorSource;
import com.welrelor.util.EventHandler;
import com.welrelor.util.RandomUtil;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.Task;
import com.welrelor.util.ThrowingRunnable;
import com.welrelor.util.ThreadLocalMap;
import com.welrelor.util.TripleDesCipher;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.WrappedException;
import com.welrelor.util.WrappedException2;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;

import javax.servlet.ServletContext;

public class FreedomContext implements ServerContext {
    FileStore fileStore;
    TypedProperties settings;
    DatumProvider session;
    AbstractLogger logger;
    int limit;
    /** The boot step FreedomServlet has reached (1 starting, 2 running, 3 stopped). */
    int status;
    /**
     * Created in the constructor and handed out unchanged by getTimer.
     */
    Timer timer;
    ServletContext servletContext;
    /**
     * May be null, in which case getClusterInfo reports one node out of one and getClusterNodes
     * returns an empty array.
     */
    ClusterDiscovery cluster;
    /**
     * Built in the constructor from two settings and read or written by the cache methods,
     * recordMetric and clearCachedEntries; destroy empties it.
     */
    Cache cache;
    private String appName;
    /**
     * Named objects used by getAttribute, the option methods and the reflective invoke methods; a
     * stored null cannot be told apart from an absent key.
     */
    HashMap attributes = new HashMap();
    EventHandler primaryPool;
    EventHandler secondaryPool;
    /**
     * One shared empty argument array, so every zero-argument call made through invoke2 reuses it.
     */
    private Object[] noArgs = new Object[0];
    private File tempDir;
    /**
     * Key in DatabaseManager's queue record map under which recordMetric keeps its entries and
     * clearCachedEntries finds them.
     */
    String listKey = strings[20];
    private String serverName;
    /**
     * Used by both encrypt and decrypt, so a value can be decrypted only with the same key it was
     * encrypted with.
     */
    private byte[] cipherKey = {};
    /**
     * Thread-local slot name shared by setUserKey, clearUserKey and getUserKey; it is computed
     * when the class loads, before the strings table.
     */
    private static final String userKeySlot = decryptString(xorChars(""));
    /**
     * Messages, property names and defaults decoded once at class load; the rest of the class
     * refers to them by index.
     */
    private static String[] strings = new String[] {
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars("")),
        decryptString(xorChars(""))
            };

    public FreedomContext(TypedProperties props, FileStore fileStore,
            DatumProvider session, ServletContext servletContext,
            ClusterDiscovery cluster) throws Exception {
        this.fileStore = fileStore;
        this.session = session;

        this.settings = props;

        // The logger comes from RuntimeState and is copied into the field; processError logs
        // through this copy.
        AbstractLogger logger = RuntimeState.getSettings();
        this.logger = logger;
        com.welrelor.freedom.context2.FileStore fileCache = RuntimeState.getStore();

        // This runs before timer, servletContext, cluster, cache, appName and serverName are
        // assigned, so any call back into this context made during the flush sees them unset.
        fileCache.flushEntries(this);

        this.timer = new TaskWrappingTimer(true);
        this.servletContext = servletContext;
        this.cluster = cluster;

        // The first setting counts megabytes and defaults to 2, giving 2 * 1024 * 1024 = 2097152;
        // the product is int arithmetic, so a setting of 2048 or more wraps around. The second
        // setting defaults to 60000.
        cache = new Cache(
                props.getIntDefault(strings[19],
                        2) * 1024 * 1024,
                props.getLongDefault(strings[15],
                        60000));

        cache.setUseCustomSize(true);

        // Packages handed to the Cache for its custom sizing: this class's package,
        // DatabaseManager's package (a DatabaseManager is created only to read it) and one package
        // looked up by name.
        Set set = new HashSet();
        set.add(this.getClass().getPackage());
        set.add(new DatabaseManager().getClass().getPackage());
        set.add(Package.getPackage(strings[18]));
        cache.setSizeTypes(set);

        // Returned by getHostName.
        appName = props.getStringDefault(strings[17],
                strings[16]);

        // Fixed rather than read from the settings; returned by getBaseUrl.
        serverName = strings[14];
    }

    /**
     * Record a named value.
     * 
     * @see #removeAttribute(String)
     */
    public void setAttribute(String key, Object value) {
        // An existing value under the same key is replaced. A call with two String arguments
        // resolves to the setAttribute(String, String) overload below, which removes a cache entry
        // instead of storing here.
        attributes.put(key, value);
    }

    /**
     * Remove a named value.
     * 
     * @see #setAttribute(String, Object)
     */
    public void removeAttribute(String key) {
        attributes.remove(key);
    }

    /**
     *
     * @param key
     *            Key
     *
     * @exception RuntimeException
     *                When no value is stored under the key.
     */
    public Object getAttribute(String key) {
        // A key that is absent and a key stored with a null value both end in the exception below.
        Object e = attributes.get(key);

        if (e == null) {
            throw new RuntimeException(strings[9] + key);
        }

        return e;
    }

    /**
     * Asks RuntimeState on every call instead of returning the logger field, so it reflects
     * whatever RuntimeState returns at that moment.
     */
    public com.welrelor.util.AbstractLogger getErrorLogger() {
        return RuntimeState.getSettings();
    }

    public CommunityManager getSettings() {
        return DatabaseManager.getHandler();
    }

    public FileStore getFileStore() {
        return fileStore;
    }

    public TypedProperties getTypedProperties() {
        return settings;
    }

    public DatumProvider getDatumProvider() {
        return session;
    }

    /**
     * @see #setState(int)
     */
    public void reload() {
        // Requests state 2 through setState.
        setState(2);
    }

    /**
     * Change the state of the running Freedom instance once it is
     * initialized.
     *
     * @param state
     *            The new state; 0 is ignored.
     */
    public void setState(int state) {
        com.welrelor.freedom.context2.FileStore fc = RuntimeState.getStore();
        FileLocator status = fc.context;

        // Nothing happens until FileLocator reports initialization, and state 0 is always ignored.
        if (FileLocator.initialized && state != 0) {
            DatabaseManager.flushQueue(state);
        }
    }

    public void runTask(int eventType, Task task) throws Exception {
        // Unlike the three methods below, the task is passed as it is and is not wrapped in a
        // DeferredTask.
        DatabaseManager.submitTask(eventType, task);
    }

    public void scheduleTask(int delay, Task task, boolean prioritize)
            throws Exception {
        // The DeferredTask wrapper resumes the queue after the task succeeds and passes any
        // failure to processError with stop set.
        DatabaseManager.scheduleTask(delay, new DeferredTask(task), prioritize);
    }

    public void pauseTask(int i, Task task, boolean prioritize)
            throws Exception {
        DatabaseManager.executeTaskLater(i, new DeferredTask(task), prioritize);
    }

    public void resumeTask(int i, Task task, boolean prioritize)
            throws Exception {
        DatabaseManager.executeTask(i, new DeferredTask(task), prioritize);
    }

    public void startServices() throws Exception {
        // Pauses DatabaseManager's queue; flush calls this.
        DatabaseManager.pauseQueue();
    }

    public void restartServices() throws Exception {
        // Resumes DatabaseManager's queue; commit and stopServices call this.
        DatabaseManager.resumeQueue();
    }

    /**
     * Clears the recorded cache entries and stops the queue.
     */
    public void shutdown() throws Exception {
        // clearCachedEntries reads the record map of DatabaseManager's current queue, so it runs
        // before the queue is stopped.
        clearCachedEntries();
        DatabaseManager.stopQueue();
    }

    public void stopServices() throws Exception {
        // The queue is resumed first, then state 2 is requested through reload.
        restartServices();
        reload();
    }

    public int getState() {
        return DatabaseManager.getState();
    }

    /**
     * Invokes the first public method of the given name on the stored
     * attribute that accepts the arguments.
     *
     * @exception Exception
     *                Exceptions thrown by the invoked method are rethrown.
     */
    public Object invokeWithArray(String key, String methodName, Object[] args)
            throws Exception {
        // While this flag is zero the loops below try every method and unwrap every level; a
        // non-zero flag stops each of them after its first step.
        int flag = RuntimeState.interruptFlag;

        // An absent key leaves e null, so getClass below fails with NullPointerException rather
        // than the message getAttribute gives.
        Object e = attributes.get(key);

        // Public methods, inherited ones included; when a name is overloaded, the first one in
        // this array that accepts the arguments is invoked.
        Method[] methods = e.getClass().getMethods();

        for (int i = 0; i < methods.length; i++) {
            try {
                if (methodName.equals(methods[i].getName())) {
                    try {
                        // An IllegalAccessException from invoke is not caught here and leaves the
                        // method instead of moving on to the next candidate.
                        return methods[i].invoke(e, args);
                    } catch (InvocationTargetException ex) {
                        // Is there a root cause ?
                        Throwable t = ex;

                        // Unwraps nested InvocationTargetExceptions down to the innermost cause,
                        // so callers see the target's own exception.
                        while (t instanceof InvocationTargetException) {
                            t = ((InvocationTargetException) t)
                                    .getTargetException();

                            if (flag != 0) {
                                break;
                            }
                        }

                        if (t instanceof Exception) {
                            // Checked and runtime exceptions from the target are rethrown as they
                            // are; an IllegalArgumentException thrown by the target arrives
                            // wrapped, so it ends up here and not in the catch below.
                            throw (Exception) t;
                        }

                        // Throwable is not an Exception.

                        throw new WrappedException2(t);
                    }
                }
            } catch (IllegalArgumentException e2) {
            }

            if (flag != 0) {
                break;
            }
        }

        // No method found.

        throw new Exception(strings[3] + key + strings[2] + methodName
                + strings[1]);
    }

    public Object invoke2(String key, String methodName) throws Exception {
        // Calls the named method with no arguments through invokeWithArray, using the shared empty
        // array.
        return invokeWithArray(key, methodName, noArgs);
    }

    public Object invokeWithArg(String key, String methodName, Object a1)
            throws Exception {
        return invokeWithArray(key, methodName, new Object[] { a1 });
    }

    public Object invokeWithTwoArgs(String key, String methodName, Object a1,
            Object a2) throws Exception {
        return invokeWithArray(key, methodName, new Object[] { a1, a2 });
    }

    public Object invokeWithThreeArgs(String key, String methodName, Object a1,
            Object a2, Object a3) throws Exception {
        return invokeWithArray(key, methodName, new Object[] { a1, a2, a3 });
    }

    public Object invokeWithFourArgs(String key, String methodName, Object a1,
            Object a2, Object a3, Object a4) throws Exception {
        return invokeWithArray(key, methodName,
                new Object[] { a1, a2, a3, a4 });
    }

    public Object invokeWithFiveArgs(String key, String methodName, Object a1,
            Object a2, Object a3, Object a4, Object a5) throws Exception {
        return invokeWithArray(key, methodName,
                new Object[] { a1, a2, a3, a4, a5 });
    }

    public Object invokeWithSixArgs(String key, String methodName, Object a1,
            Object a2, Object a3, Object a4, Object a5, Object a6)
                    throws Exception {
        return invokeWithArray(key, methodName,
                new Object[] { a1, a2, a3, a4, a5, a6 });
    }

    public void logError(Throwable e) {
        // Logs and maps the error without stopping the queue; the mapped exception is discarded.
        processError(e, false);
    }

    /**
     * Logs an error once and maps it to a FreedomException. When requested,
     * the queue is stopped first.
     *
     * @param e
     */
    Object processError(Throwable e, boolean stop) {
        int flag = RuntimeState.interruptFlag;

        // Wrapper errors are unwrapped recursively with the same stop flag, so the queue is
        // stopped at most once, at the innermost level; a WrappedException's own message is logged
        // at level 0 on the way down.
        if (e instanceof ErrorSource) {
            ErrorSource es = (ErrorSource) e;

            if (es instanceof WrappedException) {
                WrappedException we0 = (WrappedException) es;

                logger.logMessageAt(0,
                        we0.getMessage());
            }

            return processError(es.getThrowable(), stop);
        }

        try {

            // A failure while stopping the queue is logged and does not prevent the mapping below.
            if (stop) {
                DatabaseManager.stopQueue();
            }

        } catch (Throwable e2) {
            logger.logErrorTwo(0, 133, e2);
        }

        /*
         * Map other exceptions to Freedom exceptions.
         */

        try {
            // With the flag at zero, each branch that creates a new exception leaves the block at
            // once, so the isLogged section below runs only for errors that already were
            // FreedomExceptions.
            mapped: {
                if (!(e instanceof FreedomException)) {
                    // The failing path is logged at level 3 and the error becomes a
                    // FreedomIOException.
                    if (e instanceof PathException) {
                        PathException pe = (PathException) e;

                        logger.logMessageAt(3, strings[0]
                                + pe.path + "");

                        e = new FreedomIOException(pe);

                        if (flag == 0) {
                            break mapped;
                        }
                    }

                    // Logged at level -1 and turned into a plain FreedomException carrying the
                    // same message.
                    if (e instanceof ErrorCodeException) {
                        logger.logMessageAt(-1,
                                ((ErrorCodeException) e).getMessage());

                        e = new FreedomException(e.getMessage());

                        if (flag == 0) {
                            break mapped;
                        }
                    }

                    // The detail, not the message, is logged at level 4, while the new
                    // FreedomException carries the message.
                    if (e instanceof UpdateFailedException) {
                        logger.logMessageAt(4,
                                ((UpdateFailedException) e).getDetail());

                        e = new FreedomException(e.getMessage());

                        if (flag == 0) {
                            break mapped;
                        }
                    }

                    /*
                     * Anything else becomes an internal server error.
                     */

                    logger.logErrorAt(0, e);

                    e = new FreedomInternalServerException(e);

                    if (flag == 0) {
                        break mapped;
                    }
                }

                FreedomException e2 = (FreedomException) e;

                // An exception already marked as logged is returned without logging again, so an
                // error passed through here several times is logged once.
                if (!e2.isLogged()) {
                    if (e instanceof FreedomSecurityException) {
                        logger.logErrorMessageAt(3,
                                e2.getLogMsg(), e2);

                        if (flag == 0) {
                            break mapped;
                        }
                    }

                    if (e instanceof FreedomSyncMLException) {
                        logger.logErrorMessageAt(153,
                                e2.getLogMsg(), e2);

                        if (flag == 0) {
                            break mapped;
                        }
                    }

                    if (e instanceof FreedomInternalServerException) {
                        FreedomInternalServerException e3 = (FreedomInternalServerException) e;

                        // The wrapped cause is logged on its own at level 0 and then cleared, so
                        // another pass cannot log it again.
                        Throwable e4 = e3.getException();

                        logger.logErrorMessageAt(0, e3.getLogMsg(),
                                e3);

                        if (e4 != null) {
                            logger.logErrorAt(0, e4);

                            e3.clearException();
                        }

                        if (flag != 0) {
                            logger.logErrorMessageAt(2,
                                    e2.getLogMsg(), e2);
                        }
                    } else {
                        logger.logErrorMessageAt(2, e2.getLogMsg(),
                                e2);
                    }
                }
            }

            FreedomException e2 = (FreedomException) e;

            // Marks the result so later calls skip the logging above.
            e2.setLogged();

            return e2;
        } catch (Throwable e0) {
            try {
                System.out.println(e0);

                logger.logErrorAt(0, e);
            } catch (Throwable e1) {

            }

            return new FreedomInternalServerException();
        }
    }

    public long getUptime() throws Exception {
        // Milliseconds since FreedomServlet's recorded start time.
        return System.currentTimeMillis() - FreedomServlet.getStartTime();
    }

    /**
     * Registers a notification provider under a key.
     *
     * @param key
     *            Key to associate with the provider.
     * @param object
     *            Provider to register.
     */
    public void registerHandler(String key, Object object) {
        // Stored in ServiceRegistry, not in this context's attribute map, so getAttribute and the
        // invoke methods do not find it.
        ServiceRegistry.register(key, object);
    }

    public int getActiveCount() {
        // Returns the limit field.
        return limit;
    }

    public boolean isClustered() {
        // Reports FreedomServlet.dbSchemaPending; isRunning reports the same value, and
        // recordMetric uses it to choose between two timeouts.
        return FreedomServlet.dbSchemaPending;
    }

    public File getDataDirectory() throws Exception {
        // The first setting is optional; when it is missing the data directory is two levels above
        // the path in the second setting, so "/a/b/c" gives "/a", while a path with fewer parent
        // levels makes getParentFile return null.
        String dataDir = getTypedProperties().getStringChecked(
                strings[8],
                false);

        if (dataDir == null) {
            String tempDir = getTypedProperties().getString(strings[7]);

            File tempFd = new File(tempDir);

            return tempFd.getParentFile().getParentFile();
        }

        return new File(dataDir);
    }

    public Timer getTimer() {
        return timer;
    }

    public File getTempDir() throws Exception {
        // Resolved on the first call and kept for later ones.
        if (tempDir == null) {
            String dir = getTypedProperties().getStringRequired(strings[12],
                    false);

            resolve: {
                // With no configured directory the default is a subdirectory of the data
                // directory.
                if (dir == null) {
                    File dataDir = getDataDirectory();

                    tempDir = new File(dataDir, strings[11]);

                    if (RuntimeState.interruptFlag == 0) {
                        break resolve;
                    }
                }

                tempDir = new File(dir);
            }

            // tempDir is assigned before this check, so after a failure here later calls return
            // the same directory without trying again.
            if (!tempDir.exists() && !tempDir.mkdirs()) {
                throw new Exception(strings[13] + tempDir.getAbsolutePath());
            }
        }

        return tempDir;
    }

    public File getTempDirectory() throws Exception {
        File dir = getTempDir();

        // The name is a prefix, 8 random characters, '_' and the current millisecond time in hex,
        // where 255 ms would give "ff"; the directory is not created.
        String dir2 = (strings[10] + RandomUtil.randomString(8) + '_'
                + Long.toHexString(System.currentTimeMillis()));

        return new File(dir, dir2);
    }

    public ServletContext getServletContext() {
        return servletContext;
    }

    public void recordMetric(String key, String group, Object data,
            long inCacheTimer, long outCacheTimer, long outCacheTimer2) {
        int flag = RuntimeState.interruptFlag;

        // The last timeout is used when isClustered is true, otherwise the one before it.
        cache.put(key, group, data, inCacheTimer,
                isClustered() ? outCacheTimer2 : outCacheTimer);

        CacheEntry e = new CacheEntry();
        e.cacheKey = key;
        e.cacheRegion = group;

        // Entries are listed only while DatabaseManager reports a non-zero state; otherwise the
        // value is cached but never listed for cleanup.
        if (getState() != 0) {
            Object e2 = DatabaseManager.getQueue().getRecordMap().get(listKey);

            recorded: {
                // The first entry is stored on its own, the second turns the slot into a list
                // holding both, and later entries are appended: after three calls the slot holds a
                // list of three.
                if (e2 == null) {
                    DatabaseManager.getQueue().getRecordMap().put(listKey, e);
                    if (flag == 0) {
                        break recorded;
                    }
                }

                if (e2 instanceof List) {
                    ((List) e2).add(e);
                    if (flag == 0) {
                        break recorded;
                    }
                }

                List list = new ArrayList();
                list.add(e2);
                list.add(e);

                DatabaseManager.getQueue().getRecordMap().put(listKey, list);
            }

            // The first entry schedules the cleanup.
            if (e2 == null) {
                try {
                    pauseTask(1, new Task() {
                        public void execute() throws Exception {
                            clearCachedEntries();
                        }
                    }, false);
                } catch (Exception e3) {
                    // A failure to schedule is logged, and the recorded entries stay until
                    // shutdown clears them.
                    AbstractLogger.getInstance().logErrorAt(0, e3);
                }
            }
        }
    }

    /**
     * The key and region of one value recordMetric put into the cache, kept so clearCachedEntries
     * can remove it.
     */
    private class CacheEntry {
        String cacheKey;
        String cacheRegion;
    }

    /**
     * Removes the cache entries recorded in the current queue.
     */
    final void clearCachedEntries() {
        int flag = RuntimeState.interruptFlag;

        // With state 0 recordMetric listed nothing, so there is nothing to remove.
        if (getState() == 0) {
            return;
        }

        Object e2 = DatabaseManager.getQueue().getRecordMap().get(listKey);

        if (e2 == null) {
            return;
        }

        if (e2 instanceof List) {
            List list = (List) e2;

            for (Iterator iter = list.iterator(); iter.hasNext();) {
                CacheEntry e3 = (CacheEntry) iter.next();

                cache.remove(e3.cacheKey, e3.cacheRegion);

                if (flag != 0) {
                    break;
                }
            }

            // The emptied list stays in the record map, so the next recordMetric call appends to
            // it and does not schedule another cleanup.
            list.clear();
            if (flag == 0) {
                return;
            }
        }

        // A single recorded entry is passed to the one-argument remove as the CacheEntry object
        // itself.
        cache.remove(e2);
    }

    public void destroy() {
        // Empties the whole cache, then refreshes DatabaseManager and clears the DNS resolver's
        // cache.
        cache.clear();

        DatabaseManager.refresh();
        DnsResolver.clearCache();
    }

    public Object getCachedValue(String group, String key) {
        return cache.get(group, key);
    }

    public void putCached(String group, String key, Object value, long size, long lifetime, long idle) {
        // The idle argument is not passed on to the cache.
        cache.put(group, key, value, size, lifetime);
    }

    public void putCachedValue(String group, String key) {
        // Removes one entry rather than storing anything.
        cache.remove(group, key);
    }

    public void removeCachedValue(String key) {
        // Removes every entry of the group named by the argument.
        cache.removeGroup(key);
    }

    public ClusterInfo getClusterInfo() {
        if (null == cluster) {
            return new ClusterInfo(1, 1, "");
        }

        // The first element of the count array becomes the first ClusterInfo argument and the
        // second the next, followed by the local node id.
        int[] countPeers = cluster.countPeers();

        return new ClusterInfo(countPeers[0],
                countPeers[1],
                cluster.getLocalId());
    }

    public ClusterNodeInfo[] getClusterNodes() {
        if (cluster == null) {
            return new ClusterNodeInfo[0];
        }

        return cluster.listNodes();
    }

    public String getHostName() {
        return appName;
    }

    public String getBaseUrl() {
        return serverName;
    }

    /**
     * Encrypt a string with the configured key and return it Base64 encoded.
     * 
     * @exception Exception
     *                When the string cannot be encrypted.
     */
    public String encrypt(String secret) throws Exception {
        // The string's bytes in the charset named by strings[4] are encrypted with their length
        // and then Base64 encoded; decrypt uses the same charset to rebuild the string.
        return Base64.encode(TripleDesCipher.encryptWithLength(secret.getBytes(strings[4]),
                cipherKey));
    }

    /**
     * Decrypt a Base64 encoded string with the configured key.
     * 
     * @exception Exception
     *                When the string cannot be decrypted.
     */
    public String decrypt(String string) throws Exception {
        byte[] cipherBytes = Base64.decode(string);

        return new String(TripleDesCipher.decryptWithLength(cipherBytes, cipherKey),
                strings[4]);
    }

    /* The members of the interface in the older server's names: the cache, named services,
     * transactions and the invoke forms run this context's own; the older server's store,
     * folder provider and logger are not part of this one. */

    public void setAttribute(String group, String key) {
        // Both Strings resolve here rather than to setAttribute(String, Object), so this removes a
        // cache entry.
        putCachedValue(group, key);
    }

    public Object getAttribute(String group, String key) {
        // Reads the cache, not the attribute map.
        return getCachedValue(group, key);
    }

    public Object getOption(String name) {
        // Throws like getAttribute when nothing is stored under the name.
        return getAttribute(name);
    }

    public void setOption(String name, Object value) {
        setAttribute(name, value);
    }

    public void removeOption(String name) {
        removeAttribute(name);
    }

    public void handleCode(int state) {
        setState(state);
    }

    public boolean isRunning() {
        return isClustered();
    }

    public long getStartTime() throws Exception {
        // Works back to the start time as now minus uptime; the two clock reads can be a few
        // milliseconds apart.
        return System.currentTimeMillis() - getUptime();
    }

    public void registerListener(String key, NotificationProvider listener) {
        registerHandler(key, listener);
    }

    public Object invokeService(String target, String methodName, Object par1, Object par2, Object par3,
            Object par4, Object par5, Object par6) throws Exception {
        // Each invokeService form packs its arguments into an array and ends in invokeWithArray.
        return invokeWithSixArgs(target, methodName, par1, par2, par3, par4, par5, par6);
    }

    public Object invokeService(String target, String methodName, Object par1, Object par2, Object par3,
            Object par4, Object par5) throws Exception {
        return invokeWithFiveArgs(target, methodName, par1, par2, par3, par4, par5);
    }

    public Object invokeService(String target, String methodName, Object par1, Object par2, Object par3,
            Object par4) throws Exception {
        return invokeWithFourArgs(target, methodName, par1, par2, par3, par4);
    }

    public Object invokeService(String target, String methodName, Object par1, Object par2, Object par3)
            throws Exception {
        return invokeWithThreeArgs(target, methodName, par1, par2, par3);
    }

    public Object invokeService(String target, String methodName, Object par1, Object par2) throws Exception {
        return invokeWithTwoArgs(target, methodName, par1, par2);
    }

    public Object invokeService(String target, String methodName, Object par1) throws Exception {
        return invokeWithArg(target, methodName, par1);
    }

    public Object invokeServiceWithArray(String target, String methodName, Object[] par) throws Exception {
        return invokeWithArray(target, methodName, par);
    }

    public Object invokeServiceNoArgs(String target, String methodName) throws Exception {
        return invoke2(target, methodName);
    }

    public Object callService(String target, String methodName, Object... par) throws Exception {
        return invokeWithArray(target, methodName, par);
    }

    public Object call(String target, String methodName, Object... par) throws Exception {
        return invokeWithArray(target, methodName, par);
    }

    public int getStatus() {
        return status;
    }

    public void initialize() throws Exception {
        // Every member that throws notOffered reports its own name in the message.
        throw notOffered();
    }

    public void commit() throws Exception {
        // Resumes the queue.
        restartServices();
    }

    public void flush() throws Exception {
        // Pauses the queue.
        startServices();
    }

    public void rollback() throws Exception {
        // Clears the recorded cache entries and stops the queue.
        shutdown();
    }

    public void processRequest(int mode, ThrowingRunnable code, boolean flag) throws Exception {
        throw notOffered();
    }

    public void processAsync(int mode, ThrowingRunnable code, boolean flag) throws Exception {
        throw notOffered();
    }

    public void processBatch(int mode, ThrowingRunnable code, boolean flag) throws Exception {
        throw notOffered();
    }

    public void processCommand(int mode, ThrowingRunnable code) throws Exception {
        throw notOffered();
    }

    public FolderProvider getFolderProvider() {
        throw notOffered();
    }

    public ResourceStore getResourceStore() {
        throw notOffered();
    }

    /** The settings, as the older server's properties (a copy: its callers read them). */
    public ConfigProperties getProperties() {
        ConfigProperties copy = new ConfigProperties();
        copy.putAll(settings);
        return copy;
    }

    public DomainDao getSecurityManager() {
        throw notOffered();
    }

    public DomainDao getDomainDao() {
        throw notOffered();
    }

    public LeveledLogger getLogger() {
        throw notOffered();
    }

    private UnsupportedOperationException notOffered() {
        // Frame 0 is getStackTrace and frame 1 is notOffered, so frame 2 names the member that
        // called it, such as initialize.
        return new UnsupportedOperationException(Thread.currentThread().getStackTrace()[2].getMethodName()
                + " is not offered by " + getClass().getName());
    }

    public String getServerId() {
        return FreedomServlet.sessionSecret;
    }

    /**
     * Returns the servlet container's MIME type for the given name, or a
     * default one.
     */
    public String getRealPath(String uri) {
        // Falls back to the default type when there is no servlet instance, no servlet context, or
        // the container knows no type for the name.
        FreedomServlet e = FreedomServlet.getInstance();

        if (e != null) {
            ServletContext context = e.getServletContext();

            if (context != null) {
                String e2 = context.getMimeType(uri);

                if (e2 != null) {
                    return e2;
                }
            }
        }

        return strings[5];
    }

    /**
     * Stores the user key for the current thread.
     */
    public void setUserKey(UserKey userKey) {
        // The key lives in a per-thread slot, so it is seen only by code running on the thread
        // that set it.
        ThreadLocalMap.putValue(userKeySlot, userKey);
    }

    /**
     * Removes the user key of the current thread.
     */
    public void clearUserKey(UserKey userKey) {
        // The argument is ignored; whatever the current thread's slot holds is discarded.
        ThreadLocalMap.discard(userKeySlot);
    }

    public static UserKey getUserKey() {
        // Returns null when the current thread has no key; requireUserKey throws instead.
        return (UserKey) ThreadLocalMap.lookup(userKeySlot);
    }

    /**
     * @exception RuntimeException
     *                When no user key is set for the current thread.
     */
    public static UserKey requireUserKey() {
        UserKey e = getUserKey();

        if (e == null) {
            throw new RuntimeException(strings[6]);
        }

        return e;
    }

    public EventHandler getPrimaryDb() {
        return primaryPool;
    }

    public EventHandler getSecondaryDb() {
        return secondaryPool;
    }

    /**
     * Wraps a Task for the deferred scheduling calls so that success resumes the queue and every
     * failure is handled here instead of reaching the scheduler.
     */
    private class DeferredTask implements Runnable {
        Task task;

        DeferredTask(Task task) {
            this.task = task;
        }

        public void run() {
            try {
                task.execute();

                // The queue is resumed only while DatabaseManager reports a non-zero state.
                if (DatabaseManager.getState() != 0) {
                    DatabaseManager.resumeQueue();
                }
            } catch (Throwable e) {
                // Stops the queue, logs the error once and discards the mapped exception, so the
                // caller never sees it.
                processError(e, true);
            }
        }
    }

    /**
     * Turns the string into a char array and, for input shorter than two characters, XORs the
     * first character with '{' before decryptString makes its pass.
     */
    private static char[] xorChars(String s) {
        char[] e = s.toCharArray();

        if (e.length < 2) {
            e[0] ^= '{';
        }

        return e;
    }

    /**
     * XORs each character in place with a key picked by its position modulo 5, so positions 0 and
     * 5 use 'J', 1 uses 29, 2 uses 28, 3 uses 39, and position 7 (7 % 5 = 2) uses 28 again.
     */
    private static String decryptString(char[] e) {
        char[] e2 = e;
        for (int i = 0, i2 = e.length; i < i2; i++) {
            char f = e2[i];

            switch (i % 5) {
            case 0:
                f ^= 'J';
                break;

            case 1:
                f ^= 29;
                break;

            case 2:
                f ^= 28;
                break;
                
            case 3:
                f ^= 39;
                break;

            default:
                f ^= '{';
                break;
            }

            e2[i] = f;}

        // Interned so that equal decoded strings share one instance.
        return (new String(e2)).intern();
    }
}
