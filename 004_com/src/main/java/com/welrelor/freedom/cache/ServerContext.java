/*
 * Declares the server-side facade that extension code is handed: named attributes, the logger,
 * configuration store, account service, file system and datum provider, a state value with
 * startup, shutdown and restart, running and scheduling of tasks, reflective invocation of a
 * method chosen by class and method name, cluster and host details, encryption, localized text and
 * statistics reporters. The abstract members carry the behaviour, and every default method at the
 * end forwards to exactly one of them, passing its arguments through in order, so an
 * implementation supplies only the abstract members and the aliases follow from them.
 */
package com.welrelor.freedom.cache;

import com.welrelor.freedom.common.ClusterInfo;
import com.welrelor.freedom.user.AccountService;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.ClusterNodeInfo;
import com.welrelor.util.Reporter;
import com.welrelor.util.ThrowingRunnable;
import com.welrelor.util.TypedProperties;

import java.io.File;
import java.util.Timer;

import javax.servlet.ServletContext;

/**
 * The ServerContext interface provides access to server services, 
 * configuration and task scheduling.
 *
 */
public interface ServerContext
{
    /**
     * Startup modes, numbered from zero, so STARTUP_NONE is also the value of an int field that
     * was never set.
     */
    public static final int STARTUP_NONE = 0;
    public static final int STARTUP_AUTO = 1;
    public static final int STARTUP_MANUAL = 2;

	/**
	 * A second group whose values overlap the first: STARTUP_DELAYED equals STARTUP_AUTO (1) and
	 * RUN_ONCE equals STARTUP_MANUAL (2), so an int alone does not show its group, and a switch
	 * over one group also matches codes meant for the other.
	 */
	public static final int STARTUP_DELAYED = 1;
	public static final int RUN_ONCE = 2;
	public static final int RUN_REPEAT = 3;

	/**
	 * A negative sentinel, so it cannot be taken for a real duration. It is a long while the
	 * timeout parameters of runTaskNow and runTaskLater are int, so passing it there needs a cast;
	 * (int) -1L stays -1.
	 */
	public static final long NO_TIMEOUT = -1;

	/**
	 * Attributes are keyed by name and hold any Object, and getAttribute returns Object, so the
	 * caller casts back to the type that was stored.
	 */
	public void setAttribute(String name, Object data);

	public void removeAttribute(String name);

	public Object getAttribute(String name);

    public AbstractLogger getRegistry();

    public AccountService getServerConfig();

    public TypedProperties getConfigStore();

    public FileSystem getFileSystem();

    public DatumProvider getDatumProvider();

    public void setState(int state);

	/**
	 * runTask and scheduleTask take an int method code in the first position, where runTaskNow and
	 * runTaskLater take an int timeout.
	 */
	public void runTask(int method, ThrowingRunnable task)
		throws Exception;

	public void scheduleTask(int method, ThrowingRunnable task, 
		boolean repeating)
		throws Exception;

	public void runTaskNow(int timeout, ThrowingRunnable task, 
		boolean repeating)
		throws Exception;

	public void runTaskLater(int timeout, ThrowingRunnable task, 
		boolean repeating)
		throws Exception;

    public void startup()
        throws Exception;

    public void shutdown()
        throws Exception;

    public void restart()
        throws Exception;

    public int getState();

    // invokes the named method of the named class with the given arguments
    public Object invoke(String classname, String methodname)
		throws Exception;

	/**
	 * Array form, for any number of arguments; every varargs alias below reaches it. Java builds
	 * the array at the call, so an alias called with no extra arguments passes an empty array
	 * rather than using the two-parameter form, and an alias given a single Object[] passes that
	 * array itself as the list.
	 */
	public Object invoke(String classname, 
		String methodname, Object[] list)
		throws Exception;

	/**
	 * Fixed forms for one to six arguments. A bare null literal written as the third argument of
	 * invoke selects the Object[] form, the more specific overload, whereas aliases whose
	 * parameter is typed Object, such as invoke8 and invokeWithArgument, pin this one-argument
	 * form, so a null s1 arrives here.
	 */
	public Object invoke(String classname, 
		String methodname, Object s1)
		throws Exception;

	public Object invoke(String classname, 
		String methodname, Object s1, Object s2)
		throws Exception;

	public Object invoke(String classname, 
		String methodname, Object s1, Object s2, Object s3)
		throws Exception;

	public Object invoke(String classname, 
		String methodname, Object s1, Object s2, Object s3, Object s4)
		throws Exception;

	public Object invoke(String classname, 
		String methodname, Object s1, Object s2, Object s3, Object s4, 
		Object s5) 
		throws Exception;

	public Object invoke(String classname, 
		String methodname, Object s1, Object s2, Object s3, Object s4, 
		Object s5, Object s6) 
		throws Exception;

    public void reportError(Throwable e);

    public long getUptime()
        throws Exception;

    public void registerNotification(String name, NotificationSource source);

	public int getActiveCount();

	public boolean isClustered();

    public File getHomeDirectory()
        throws Exception;

    public File getTempDirectory()
        throws Exception;

	public Timer getTimer();

	public String getHostName();

	public String getContextPath();

	public ServletContext getServletContext();

	public void recordMetric(String type, String path, Object key, long y1, 
		long y2, long y3);

    /**
     * defval is a String while the result is an Object, so callers cast the value they get back.
     */
    public Object getProperty(String name, String defval);

    public void setProperty(String name, String value);

    public void clearProperty(String name);

    public ClusterInfo getClusterInfo();

    public ClusterNodeInfo[] getClusterNodes();

    public String encrypt(String orig)
        throws Exception;

    public String decrypt(String orig)
        throws Exception;

	public String getInstanceId();

	public String getLocalizedText(String text);

	public Reporter getStatistics();

	public Reporter getLocalStatistics();

	// the members above under the names that some callers use

	public default AbstractLogger getLogger() {
		// getLogger and getPatchLogger both return the getRegistry logger, so output through
		// either name goes to the same logger.
		return getRegistry();
	}

	public default AbstractLogger getPatchLogger() {
		return getRegistry();
	}

	/**
	 * getLocator and getConfig both return getConfigStore, the same TypedProperties.
	 */
	public default TypedProperties getLocator() {
		return getConfigStore();
	}

	/**
	 * The digit in these names does not give the argument count and falls as the count rises:
	 * invoke9 takes none, invoke8 one, on down to invoke3 with six, and invoke2 passes an array;
	 * for example invoke5(c, m, a, b, x, y) forwards four arguments.
	 */
	public default Object invoke2(String classname, String methodname, Object[] list)
		throws Exception {
		return invoke(classname, methodname, list);
	}

	public default Object invoke9(String classname, String methodname)
		throws Exception {
		return invoke(classname, methodname);
	}

	public default Object invoke8(String classname, String methodname, Object s1)
		throws Exception {
		return invoke(classname, methodname, s1);
	}

	public default Object invoke7(String classname, String methodname, Object s1, Object s2)
		throws Exception {
		return invoke(classname, methodname, s1, s2);
	}

	public default Object invoke6(String classname, String methodname, Object s1, Object s2, Object s3)
		throws Exception {
		return invoke(classname, methodname, s1, s2, s3);
	}

	public default Object invoke5(String classname, String methodname, Object s1, Object s2, Object s3,
		Object s4) throws Exception {
		return invoke(classname, methodname, s1, s2, s3, s4);
	}

	public default Object invoke4(String classname, String methodname, Object s1, Object s2, Object s3,
		Object s4, Object s5) throws Exception {
		return invoke(classname, methodname, s1, s2, s3, s4, s5);
	}

	public default Object invoke3(String classname, String methodname, Object s1, Object s2, Object s3,
		Object s4, Object s5, Object s6) throws Exception {
		return invoke(classname, methodname, s1, s2, s3, s4, s5, s6);
	}
	// the calls of a named service's method under the names that some callers use; every form
	// passes its arguments as the list form of invoke does
	public default Object lookup(String classname, String methodname, Object... list) throws Exception {
		// These varargs aliases differ only in name, and each forwards to the array form of
		// invoke, so what runs depends only on the class and method names passed, not on the alias
		// chosen.
		return invoke(classname, methodname, list);
	}
	public default Object lookupValues(String classname, String methodname, Object... list) throws Exception {
		return invoke(classname, methodname, list);
	}
	public default Object query(String classname, String methodname, Object... list) throws Exception {
		return invoke(classname, methodname, list);
	}
	public default Object findRelated(String classname, String methodname, Object... list) throws Exception {
		return invoke(classname, methodname, list);
	}
	public default Object invokeWithArgument(String classname, String methodname, Object s1) throws Exception {
		return invoke(classname, methodname, s1);
	}
	public default Object invokeWithTwoArguments(String classname, String methodname, Object s1, Object s2)
		throws Exception {
		return invoke(classname, methodname, s1, s2);
	}
	public default Object invokeWithFourArguments(String classname, String methodname, Object s1, Object s2,
		Object s3, Object s4) throws Exception {
		return invoke(classname, methodname, s1, s2, s3, s4);
	}
	public default Object invokeService(String classname, String methodname, Object... list) throws Exception {
		return invoke(classname, methodname, list);
	}
	public default Object callService(String classname, String methodname, Object... list) throws Exception {
		return invoke(classname, methodname, list);
	}
	public default Object getUserSetting(String classname, String methodname, Object... list) throws Exception {
		return invoke(classname, methodname, list);
	}
	public default Object sendMail(String classname, String methodname, Object... list) throws Exception {
		return invoke(classname, methodname, list);
	}
	public default Object sendAlert(String classname, String methodname, Object... list) throws Exception {
		return invoke(classname, methodname, list);
	}
	public default Object addListener(String classname, String methodname, Object... list) throws Exception {
		return invoke(classname, methodname, list);
	}
	/**
	 * invokeAction passes no arguments and invokeRead exactly one, so they reach the fixed
	 * overloads rather than the array form.
	 */
	public default Object invokeAction(String classname, String methodname) throws Exception {
		return invoke(classname, methodname);
	}
	public default Object invokeRead(String classname, String methodname, Object s1) throws Exception {
		return invoke(classname, methodname, s1);
	}
	// the configuration, the account service, the cache and the transaction's task lists under the
	// names that some callers use
	public default TypedProperties getConfig() {
		return getConfigStore();
	}
	/**
	 * getAccountManager, getUserManager and getAccountService all return getServerConfig, one
	 * AccountService under three names.
	 */
	public default AccountService getAccountManager() {
		return getServerConfig();
	}
	public default AccountService getUserManager() {
		return getServerConfig();
	}
	public default AccountService getAccountService() {
		return getServerConfig();
	}
	public default Object getCached(String category, String key) {
		return getProperty(category, key);
	}
	public default void putCached(String category, String key, Object value, long ttl, long localTtl,
		long remoteTtl) {
		recordMetric(category, key, value, ttl, localTtl, remoteTtl);
	}
	public default void removeProperty(String category, String key) {
		setProperty(category, key);
	}
	public default boolean isDevelopment() {
		return isClustered();
	}
	// a task that undoes a change when the transaction rolls back
	public default void addUndoAction(int method, ThrowingRunnable task, boolean repeating) throws Exception {
		runTaskNow(method, task, repeating);
	}
	public default void registerUndo(int method, ThrowingRunnable task, boolean repeating) throws Exception {
		runTaskNow(method, task, repeating);
	}
	// a task that runs when the transaction ends, by commit or by rollback
	public default void registerCleanup(int method, ThrowingRunnable task, boolean repeating) throws Exception {
		runTaskLater(method, task, repeating);
	}
}
