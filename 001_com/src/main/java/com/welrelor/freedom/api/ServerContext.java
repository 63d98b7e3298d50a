/*
 * Declares what a server module may ask of its host: the servlet environment, a timer, the data
 * and temporary directories, and calls into named services. Those calls take up to six fixed
 * arguments, an array or varargs. It also covers commit, flush and rollback, running code in a
 * mode, properties, options and the account directory. The default members further down add alias
 * names that forward to these abstract members. Members with no counterpart get a body that throws
 * UnsupportedOperationException naming the member and the implementing class, so such gaps surface
 * only at run time.
 */
package com.welrelor.freedom.api;

import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.common.ClusterInfo;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.ClusterNodeInfo;
import com.welrelor.util.EventHandler;
import com.welrelor.util.Task;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.ThrowingRunnable;

import java.io.File;
import java.util.Timer;

import javax.servlet.ServletContext;

public interface ServerContext {
    /**
     * MODE_LIMITED and MODE_STANDARD are the values that setMode and beginTransaction pass down to
     * handleCode.
     */
    public static final int MODE_LIMITED = 1;
    public static final int MODE_STANDARD = 2;
    static final int LEVEL_NONE = 0;
    static final int LEVEL_LOW = 1;
    static final int LEVEL_HIGH = 2;
    static final int LEVEL_HIGHEST = 3;

    static final long NOT_SET = -1;


    void setAttribute(String key, String value);

    /**
     * This differs from the one-argument getAttribute default below, which throws. Likewise,
     * setAttribute(String, String) is abstract while setAttribute(String, Object) throws. Overload
     * choice follows the static argument type: setAttribute(k, "x") reaches the implementation,
     * while setAttribute(k, (Object) "x") throws.
     */
    Object getAttribute(String key, String value);

    void recordMetric(String category, String key, Object conn, long start, long stopMT, long duraNt);


    /******************* Environment ***********************/

    ServletContext getServletContext();

    /**
     * Returns a shared timer that modules can use to schedule tasks.
     */
    Timer getTimer();

    File getDataDirectory() throws Exception;

    File getTempDirectory() throws Exception;

    boolean isRunning();

    int getState();


    /************************  Service access ***************************/

    /**
     * Registers a notification provider under the given key.
     */
    void registerListener(String key, NotificationProvider listener);

    long getStartTime() throws Exception;

    void logError(Throwable error);

    /**
     * Invokes a method of a named service.
     */
    public Object invokeService(String target, String methodName,
                                      Object par1, Object par2, Object par3, Object par4,
                                      Object par5, Object par6) throws Exception;

    /**
     * The fixed-arity overloads differ only in argument count, and each invokeWith...Args default
     * below forwards to the overload of matching size.
     */
    public Object invokeService(String target, String methodName,
                                      Object par1, Object par2, Object par3, Object par4,
                                      Object par5) throws Exception;

    public Object invokeService(String target, String methodName,
                                      Object par1, Object par2, Object par3, Object par4) throws Exception;

    public Object invokeService(String target, String methodName,
                                      Object par1, Object par2, Object par3) throws Exception;

    public Object invokeService(String target, String methodName,
                                      Object par1, Object par2) throws Exception;

    public Object invokeService(String target, String methodName,
                                      Object par1) throws Exception;

    /**
     * Takes the arguments as one array; both invoke and invokeWithArray end here.
     */
    public Object invokeServiceWithArray(String target, String methodName,
                                      Object[] par) throws Exception;

    /**
     * The target of both invoke2 and invokeWithoutArgs.
     */
    public Object invokeServiceNoArgs(String target, String methodName)
                                          throws Exception;

    public Object callService(String target, String methodName, Object... par) throws Exception;

    public Object call(String target, String methodName, Object... par) throws Exception;


    /* ***************** Various requests and settings **********************/

    int getStatus();

    void initialize() throws Exception;

    void commit() throws Exception;

    void flush() throws Exception;

    void rollback() throws Exception;

    void reload() throws Exception;

    void shutdown() throws Exception;

    /**
     * processRequest, processAsync and processBatch share one signature: a mode, the code to run
     * as a ThrowingRunnable, and an async flag. processCommand has no flag.
     */
    void processRequest(int mode, ThrowingRunnable code, boolean async) throws Exception;

    void processAsync(int mode, ThrowingRunnable code, boolean async) throws Exception;

    void processBatch(int mode, ThrowingRunnable code, boolean async) throws Exception;

    void processCommand(int mode, ThrowingRunnable code) throws Exception;

    void handleCode(int state);

    FolderProvider getFolderProvider();

    ResourceStore getResourceStore();

    ConfigProperties getProperties();

    /**
     * The server's settings in the form 003's callers read (TypedProperties, as FreedomContext
     * holds them); getProperties gives 001's form.
     */
    default TypedProperties getTypedProperties() {
        // Throws unless an implementer overrides it, even though getProperties is abstract here.
        throw unsupported("getTypedProperties");
    }

    DomainDao getSecurityManager();

    DomainDao getDomainDao();

    public LeveledLogger getLogger();

    Object getOption(String name);

    void removeOption(String name);

    void setOption(String key, Object value);

    /* ****** Members that the callers of 003_com use (context2.FreedomContext implements them). ******
     * The invoke forms run the service methods above; the others have no counterpart in this
     * interface's first members, and a context that does not offer them says so. */

    default Object invoke2(String key, String methodName) throws Exception {
        // invoke2 and invokeWithoutArgs make the same call under two names.
        return invokeServiceNoArgs(key, methodName);
    }

    default Object invokeWithoutArgs(String key, String methodName) throws Exception {
        return invokeServiceNoArgs(key, methodName);
    }

    /**
     * The varargs array goes through invokeWithArray to invokeServiceWithArray unchanged.
     * invoke(key, m) with no extra arguments passes an empty array there, not a call to
     * invokeServiceNoArgs.
     */
    default Object invoke(String key, String methodName, Object... args) throws Exception {
        return invokeWithArray(key, methodName, args);
    }

    default Object invokeWithArray(String key, String methodName, Object[] args) throws Exception {
        return invokeServiceWithArray(key, methodName, args);
    }

    default Object invokeWithArg(String key, String methodName, Object a1) throws Exception {
        return invokeService(key, methodName, a1);
    }

    default Object invokeWithTwoArgs(String key, String methodName, Object a1, Object a2) throws Exception {
        return invokeService(key, methodName, a1, a2);
    }

    default Object invokeWithThreeArgs(String key, String methodName, Object a1, Object a2, Object a3)
            throws Exception {
        return invokeService(key, methodName, a1, a2, a3);
    }

    default Object invokeWithFourArgs(String key, String methodName, Object a1, Object a2, Object a3,
            Object a4) throws Exception {
        return invokeService(key, methodName, a1, a2, a3, a4);
    }

    default Object invokeWithFiveArgs(String key, String methodName, Object a1, Object a2, Object a3,
            Object a4, Object a5) throws Exception {
        return invokeService(key, methodName, a1, a2, a3, a4, a5);
    }

    default Object invokeWithSixArgs(String key, String methodName, Object a1, Object a2, Object a3,
            Object a4, Object a5, Object a6) throws Exception {
        return invokeService(key, methodName, a1, a2, a3, a4, a5, a6);
    }

    /** 003's admin pages name reload refresh, and setState (MODE_LIMITED, MODE_STANDARD) setMode. */
    default void refresh() throws Exception {
        reload();
    }

    /**
     * setMode, beginTransaction and setState all end in handleCode with the same int, so an
     * implementation overriding handleCode covers all three.
     */
    default void setMode(int mode) {
        setState(mode);
    }

    default void setState(int state) {
        handleCode(state);
    }

    /** 003's callers begin a transaction of the given mode (setState, which FreedomContext runs). */
    default void beginTransaction(int mode) {
        setState(mode);
    }

    /**
     * Milliseconds since getStartTime: a start of 1000 and a clock reading of 6000 give 5000.
     */
    default long getUptime() throws Exception {
        return System.currentTimeMillis() - getStartTime();
    }

    default File getTempDir() throws Exception {
        return getTempDirectory();
    }

    /** 003's BackupService writes each part of an archive to a fresh file of the temporary directory. */
    default File getTmpFile() throws Exception {
        // createTempFile creates the file on disk with a unique name that starts with "tmp", and
        // the null suffix gives ".tmp". Nothing here deletes it, so the caller owns cleanup.
        return File.createTempFile("tmp", null, getTempDirectory());
    }

    /** 003's services register themselves by name (FreedomContext keeps them all); here only
     * notification providers have a registry. */
    default void registerHandler(String key, Object object) {
        // Any other object is dropped without an error, so this default stores no handler that is
        // not a NotificationProvider.
        if (object instanceof NotificationProvider) {
            registerListener(key, (NotificationProvider) object);
        }
    }

    /**
     * Each throwing default below compiles for every implementer. The failure comes only when a
     * caller reaches a member the implementation did not override.
     */
    default void setAttribute(String key, Object value) {
        throw unsupported("setAttribute");
    }

    default void removeAttribute(String key) {
        throw unsupported("removeAttribute");
    }

    default Object getAttribute(String key) {
        throw unsupported("getAttribute");
    }

    default AbstractLogger getErrorLogger() {
        throw unsupported("getErrorLogger");
    }

    default void runTask(int eventType, Task task) throws Exception {
        throw unsupported("runTask");
    }

    default void scheduleTask(int delay, Task task, boolean prioritize) throws Exception {
        throw unsupported("scheduleTask");
    }

    default void pauseTask(int i, Task task, boolean prioritize) throws Exception {
        throw unsupported("pauseTask");
    }

    default void resumeTask(int i, Task task, boolean prioritize) throws Exception {
        throw unsupported("resumeTask");
    }

    default void startServices() throws Exception {
        throw unsupported("startServices");
    }

    default void restartServices() throws Exception {
        throw unsupported("restartServices");
    }

    default void stopServices() throws Exception {
        throw unsupported("stopServices");
    }

    default int getActiveCount() {
        throw unsupported("getActiveCount");
    }

    default boolean isClustered() {
        throw unsupported("isClustered");
    }

    default Object getCachedValue(String group, String key) {
        throw unsupported("getCachedValue");
    }

    /** 003's callers read the cache through getCached, and put values through putCached
     * (size, lifetime in milliseconds, and an idle time that the cache does not keep). */
    default Object getCached(String group, String key) {
        // Forwards to getCachedValue, so it also throws unless getCachedValue is overridden.
        return getCachedValue(group, key);
    }

    default void putCached(String group, String key, Object value, long size, long lifetime, long idle) {
        throw unsupported("putCached");
    }

    default void putCachedValue(String group, String key) {
        throw unsupported("putCachedValue");
    }

    /**
     * Takes only a key and no group, unlike getCachedValue.
     */
    default void removeCachedValue(String key) {
        throw unsupported("removeCachedValue");
    }

    default ClusterInfo getClusterInfo() {
        throw unsupported("getClusterInfo");
    }

    default ClusterNodeInfo[] getClusterNodes() {
        throw unsupported("getClusterNodes");
    }

    default String getHostName() {
        throw unsupported("getHostName");
    }

    default String getBaseUrl() {
        throw unsupported("getBaseUrl");
    }

    default String encrypt(String secret) throws Exception {
        throw unsupported("encrypt");
    }

    default String decrypt(String string) throws Exception {
        throw unsupported("decrypt");
    }

    default String getServerId() {
        throw unsupported("getServerId");
    }

    default String getRealPath(String uri) {
        throw unsupported("getRealPath");
    }

    default void setUserKey(UserKey userKey) {
        throw unsupported("setUserKey");
    }

    default void clearUserKey(UserKey userKey) {
        throw unsupported("clearUserKey");
    }

    default EventHandler getPrimaryDb() {
        throw unsupported("getPrimaryDb");
    }

    default EventHandler getSecondaryDb() {
        throw unsupported("getSecondaryDb");
    }

    /**
     * A private interface method shared by the throwing defaults. getClass() gives the
     * implementing object's runtime class, so putCached on a context of class X reads "putCached
     * is not offered by X". It returns the exception and each caller throws it, which lets those
     * defaults compile without a return value.
     */
    private UnsupportedOperationException unsupported(String member) {
        return new UnsupportedOperationException(member + " is not offered by " + getClass().getName());
    }

    /** The account directory (the newer server's CommunityManager). */
    com.welrelor.freedom.accounts.CommunityManager getSettings();

    /**
     * An alias of getSettings, which every implementer must provide.
     */
    default com.welrelor.freedom.accounts.CommunityManager getCommunityManager() {
        return getSettings();
    }

    /**
     * Abstract like getSettings, so every implementer must supply a FileStore and a DatumProvider.
     */
    FileStore getFileStore();

    DatumProvider getDatumProvider();
}
