/*
 * Holds the shared services that server components reach through one object: configuration, file
 * system, a size-limited object cache, task scheduling, cluster details, reflective calls on named
 * objects and a per-thread user key. Most lifecycle and scheduling calls go straight to static
 * ConnectionManager methods. Tasks given to the three fork-taking scheduling methods are wrapped
 * so that any failure goes through handleError, which logs it once, converts it to a
 * FreedomException and stops the engine. recordMetric caches a value and, while the engine state
 * is nonzero, notes its group and key in the engine settings so that releaseRegistered can drop
 * those entries later. Configuration keys, messages and defaults come from a string table filled
 * by the static initializer.
 */
package com.welrelor.freedom.files;

import com.welrelor.freedom.common.ClusterInfo;
import com.welrelor.freedom.common.FreedomException;
import com.welrelor.freedom.common.FreedomIOException;
import com.welrelor.freedom.common.FreedomInternalServerException;
import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.FreedomSyncMLException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.contactimport.CodedException;
import com.welrelor.freedom.contactimport.WrappingTimer;
import com.welrelor.util.ClusterNodeInfo;
import com.welrelor.util.ErrorSource;
import com.welrelor.util.ThreadLocalMap;
import com.welrelor.util.ThrowingRunnable;
import com.welrelor.util.ByteEncoder;
import com.welrelor.util.Checksum;
import com.welrelor.util.NodeDiscovery;
import com.welrelor.util.ObjectCache;
import com.welrelor.util.Reporter;
import com.welrelor.util.TripleDesCipher;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.WrappedException;
import com.welrelor.util.WrappedThrowable;
import com.welrelor.util.AbstractLogger;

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

/**
 * Server context
 */
public class ServerContext
implements com.welrelor.freedom.cache.ServerContext {
    com.welrelor.freedom.cache.FileSystem fileSystem;
    TypedProperties props;
    com.welrelor.freedom.cache.DatumProvider datumProvider;
    /**
     * Named objects for getAttribute and for the invoke family, which looks targets up here by
     * name.
     */
    HashMap attributes = new HashMap();
    AbstractLogger log;
    int count;
    Timer timer;
    ServletContext servletContext;
    NodeDiscovery cluster;
    ObjectCache cache;
    Reporter statistics, localStatistics;
    /**
     * Shared empty argument array that invoke9 reuses, so zero-argument calls allocate nothing.
     */
    private Object[] noArgs = new Object[0];
    /**
     * Filled on the first getDataDir call and returned as is afterwards.
     */
    private File dataDir;
    /**
     * Key under which recordMetric stores PageRefs in the engine settings; the static table is
     * already filled when any instance is built.
     */
    String attrKey = strings[11];
    private String appName, contextPath;
    private byte[] cipherKey = {};
    /**
     * Name of the thread-local slot used by setUserKey, clearUserKey and getUserKey; static and
     * the same for every instance.
     */
    private static final String userKeyName = xorDecode(toXorChars(""));

    public ServerContext(TypedProperties props, com.welrelor.freedom.cache.FileSystem fileSystem,
		  com.welrelor.freedom.cache.DatumProvider datumProvider, ServletContext servletContext,
		  NodeDiscovery cluster) throws Exception {
	this.fileSystem = fileSystem;
	this.datumProvider = datumProvider;
	this.props = props;
	log = RuntimeContext.getLogger();
	// Runs before timer, servletContext, cluster and cache are assigned, so the dispatcher sees
	// only fileSystem, datumProvider, props and log set on this object.
	RuntimeContext.getDispatcher().buildRegistryPath(this);
	timer = new WrappingTimer(true);
	this.servletContext = servletContext;
	this.cluster = cluster;
	// The first setting is in megabytes: the default 2 gives 2 * 1024 * 1024 = 2097152. The second
	// is read as a long with default 60000.
	cache = new ObjectCache(props.getIntDefault(strings[9], 2) * 1024 * 1024, props.getLongDefault(strings[8], 60000L));
	cache.setSizeByValue(true);
	// Packages passed to setIgnoredPackages: this class's package, ConnectionManager's package and
	// one looked up by name.
	Set s = new HashSet();
	s.add(getClass().getPackage());
	s.add(new com.welrelor.freedom.user.ConnectionManager().getClass().getPackage());
	s.add(Package.getPackage(strings[6]));
	cache.setIgnoredPackages(s);
	appName = props.getStringDefault(strings[5], strings[7]);
	contextPath = strings[10];
    }

    public void setAttribute(String key, Object value) {
	attributes.put(key, value);
    }

    public void removeAttribute(String key) {
	attributes.remove(key);
    }

    /**
     * Throws both for an unknown key and for a key stored with a null value, because HashMap.get
     * returns null in both cases.
     */
    public Object getAttribute(String key) {
	Object res = attributes.get(key);

	if (res == null) {
	    throw new RuntimeException(strings[12] + key);
	}

	return res;
    }

    public AbstractLogger getRegistry() {
	return RuntimeContext.getLogger();
    }

    public com.welrelor.freedom.user.AccountService getServerConfig() {
	return com.welrelor.freedom.user.ConnectionManager.getHandler();
    }

    public com.welrelor.freedom.cache.FileSystem getFileSystem() {
	return fileSystem;
    }

    public TypedProperties getConfigStore() {
	return props;
    }

    public com.welrelor.freedom.cache.DatumProvider getDatumProvider() {
	return datumProvider;
    }

    public void setState(int state) {
	PathResolver resolver = RuntimeContext.getDispatcher().registry;

	// State 0 is never forwarded, and no flush happens while PathResolver.enabled is false.
	if ((PathResolver.enabled) && (state != 0)) {
	    com.welrelor.freedom.user.ConnectionManager.flushEngine(state);
	}
    }

    public void runTask(int mode, ThrowingRunnable run) throws Exception {
	// The task goes over unwrapped, so its failures do not pass through handleError here, unlike
	// the three methods below that wrap it in CallbackRunnable.
	com.welrelor.freedom.user.ConnectionManager.submit(mode, run);
    }

    public void scheduleTask(int mode, ThrowingRunnable run, boolean fork) throws Exception {
	com.welrelor.freedom.user.ConnectionManager.execute(mode, new CallbackRunnable(run), fork);
    }

    public void runTaskNow(int mode, ThrowingRunnable run, boolean fork) throws Exception {
	com.welrelor.freedom.user.ConnectionManager.executeLater(mode, new CallbackRunnable(run), fork);
    }

    public void runTaskLater(int mode, ThrowingRunnable run, boolean fork) throws Exception {
	com.welrelor.freedom.user.ConnectionManager.executeAsync(mode, new CallbackRunnable(run), fork);
    }

    public void startup() throws Exception {
	com.welrelor.freedom.user.ConnectionManager.restartEngine();
    }

    public void shutdown() throws Exception {
	com.welrelor.freedom.user.ConnectionManager.startEngine();
    }

    public void restart() throws Exception {
	// releaseRegistered does nothing once getState() is 0, so it runs before stopEngine.
	releaseRegistered();
	com.welrelor.freedom.user.ConnectionManager.stopEngine();
    }

    public int getState() {
	return com.welrelor.freedom.user.ConnectionManager.getState();
    }

    public Object invoke2(String objName, String method, Object params[]) throws Exception {
	// Reads the map directly rather than through getAttribute, so a missing name does not produce
	// getAttribute's message.
	Object inst = attributes.get(objName);
	// getMethods lists public methods, inherited ones included, in no order that Java defines.
	// When two overloads accept the same arguments, which one runs is not fixed.
	Method ms[] = inst.getClass().getMethods();

	for (int q = 0; q < ms.length; q++) {
	    try {
		Method m = ms[q];

		if (method.equals(m.getName())) {
		    Object result = null;

		    try {
			// Method.invoke throws IllegalArgumentException when the argument count or types do
			// not fit, which the outer catch turns into trying the next method.
			result = m.invoke(inst, params);
			return result;
		    } catch (InvocationTargetException e) {
			Throwable t = e;
			// Unwraps nested InvocationTargetExceptions until the target's own throwable is
			// reached.
			while (t instanceof InvocationTargetException) {
			    t = ((InvocationTargetException) t).getTargetException();
			}

			if (t instanceof Exception) {
			    throw (Exception) t;
			}

			// Throwables that are not Exceptions, such as Errors, are wrapped because this method
			// declares only Exception.
			throw new WrappedThrowable(t);
		    }
		}
	    } catch (IllegalArgumentException e) {
		// Arguments do not fit this method; try the next one with the same name
	    }
	}

	// Reached only when no public method with that name accepted params.
	throw new Exception(strings[2] + objName + strings[4] + method + strings[3]);
    }

    public Object invoke9(String objName, String method) throws Exception {
	// Every numbered form packs its arguments into an array and ends in invoke2.
	return invoke2(objName, method, noArgs);
    }

    public Object invoke8(String objName, String method, Object p1) throws Exception {
	return invoke2(objName, method, new Object[] {p1});
    }

    public Object invoke7(String objName, String method, Object p1, Object p2) throws Exception {
	return invoke2(objName, method, new Object[] {p1, p2});
    }

    public Object invoke6(String objName, String method, Object p1,Object p2, Object p3) throws Exception {
	return invoke2(objName, method, new Object[] {p1, p2, p3});
    }

    public Object invoke5(String objName, String method, Object p1,Object p2, Object p3, Object p4) throws Exception {
	return invoke2(objName, method, new Object[] {p1, p2, p3, p4});
    }

    public Object invoke4(String objName, String method, Object p1,
			  Object p2, Object p3, Object p4, Object p5) throws Exception {
	return invoke2(objName, method, new Object[] {p1, p2, p3, p4, p5});
    }

    public Object invoke3(String objName, String method,Object p1,Object p2, Object p3,
			   Object p4, Object p5, Object p6) throws Exception {
	return invoke2(objName, method, new Object[] {p1, p2, p3, p4, p5, p6});
    }

    // the interface's invoke forms, passed to the numbered ones above

    public Object invoke(String objName, String method, Object params[]) throws Exception {
	return invoke2(objName, method, params);
    }

    public Object invoke(String objName, String method) throws Exception {
	return invoke9(objName, method);
    }

    public Object invoke(String objName, String method, Object p1) throws Exception {
	return invoke8(objName, method, p1);
    }

    public Object invoke(String objName, String method, Object p1, Object p2) throws Exception {
	return invoke7(objName, method, p1, p2);
    }

    public Object invoke(String objName, String method, Object p1, Object p2, Object p3) throws Exception {
	return invoke6(objName, method, p1, p2, p3);
    }

    public Object invoke(String objName, String method, Object p1, Object p2, Object p3, Object p4) throws Exception {
	return invoke5(objName, method, p1, p2, p3, p4);
    }

    public Object invoke(String objName, String method, Object p1, Object p2, Object p3, Object p4,
			 Object p5) throws Exception {
	return invoke4(objName, method, p1, p2, p3, p4, p5);
    }

    public Object invoke(String objName, String method, Object p1, Object p2, Object p3, Object p4,
			 Object p5, Object p6) throws Exception {
	return invoke3(objName, method, p1, p2, p3, p4, p5, p6);
    }

    public void reportError(Throwable x) {
	// Passes false, so reporting never stops the engine, and the converted exception is discarded.
	handleError(x, false);
    }

    /**
     * Returns the FreedomException form of x, logged once. When state is true it first stops the
     * engine. Background tasks call it with true through CallbackRunnable.
     */
    Object handleError(Throwable x, boolean state) {
	if (x instanceof ErrorSource) {
	    com.welrelor.util.ErrorSource es = (com.welrelor.util.ErrorSource) x;

	    if (es instanceof WrappedException) {
		log.logMessage(0, ((WrappedException) es).getMessage());
	    }

	    // ErrorSource wrappers are unwrapped by recursion until a non-ErrorSource throwable
	    // remains, logging a WrappedException's message at each level.
	    return handleError(es.getThrowable(), state);
	}

	try {
	    if (state) {
		com.welrelor.freedom.user.ConnectionManager.stopEngine();
	    }
	} catch (Throwable xx) {
	    // A failure to stop the engine is logged with code 133 and does not prevent the conversion
	    // below.
	    log.logExceptionToTwoLevels(0, 133, xx);
	}

	try {
	    if (!(x instanceof FreedomException)) {
		// Freshly wrapped exceptions are returned without the logging below
		if (x instanceof StreamException) {
		    StreamException se = (StreamException) x;

		    // Logged at level 3 with the stream detail, then wrapped in FreedomIOException.
		    log.logMessage(3, strings[17] + se.detail + "");
		    x = new FreedomIOException(se);
		} else if (x instanceof CodedException) {
		    log.logMessage(-1, x.getMessage());
		    x = new FreedomException(x.getMessage());
		} else {
		    log.logException(0, x);
		    x = new FreedomInternalServerException(x);
		}
	    } else {
		FreedomException e = (FreedomException) x;

		// Because every returned exception is marked with setLogged, handing the result of one
		// handleError call back in logs nothing more. For example, a plain IOException becomes a
		// FreedomInternalServerException that is logged once and returned unchanged the second
		// time.
		if (!e.isLogged()) {
		    // The first matching subtype sets the log level: 3 for security, 153 for SyncML, 0 for
		    // internal errors and 2 for anything else.
		    if (x instanceof FreedomSecurityException) {
			log.logMessageException(3, e.getLogMsg(), e);
		    } else if (x instanceof FreedomSyncMLException) {
			log.logMessageException(153, e.getLogMsg(), e);
		    } else if (x instanceof FreedomInternalServerException) {
			FreedomInternalServerException e2 = (FreedomInternalServerException) x;
			Throwable z = e2.getException();

			log.logMessageException(0, e2.getLogMsg(), e2);

			// The wrapped cause is logged on its own and then cleared so that it is not logged
			// again.
			if (z != null) {
			    log.logException(0, z);
			    e2.clearException();
			}
		    } else {
			log.logMessageException(2, e.getLogMsg(), e);
		    }
		}
	    }

	    // The cast holds because each branch above leaves x as a FreedomException.
	    FreedomException e = (FreedomException) x;

	    e.setLogged();
	    return e;
	} catch (Throwable xx) {
	    // If logging itself fails, the error is printed to standard output and a new
	    // FreedomInternalServerException is returned in place of the converted one.
	    try {
		System.out.println(xx);
		log.logException(0, x);
	    } catch (Throwable xy) {
	    }
	}

	return new FreedomInternalServerException();
    }


    public long getUptime() throws Exception {
	return RuntimeContext.getProvider().nextValue();
    }

    public void registerNotification(String name, com.welrelor.freedom.cache.NotificationSource src) {
	ServiceRegistry.register(name, src);
    }

    public int getActiveCount() {
	return count;
    }

    public boolean isClustered() {
	return FreedomServlet.standalone;
    }

    public File getHomeDirectory() throws Exception {
	String s = getConfigStore().getString(strings[16]);
	// Goes two levels above the configured file: a value of /opt/app/conf/server.properties gives
	// /opt/app.
	return new File(s).getParentFile().getParentFile();
    }

    public Timer getTimer() {
	return timer;
    }

    public File getDataDir() throws Exception {
	if (dataDir == null) {
	    // The second argument is false, and a null result selects the default directory under the
	    // home directory.
	    String name = getConfigStore().getString(strings[14], false);

	    if (name == null) {
		File home = getHomeDirectory();

		dataDir = new File(home, strings[15]);
	    } else {
		dataDir = new File(name);
	    }

	    // Creates missing directories and throws when that fails. A directory that already exists
	    // is accepted as is.
	    if (!dataDir.exists() && !dataDir.mkdirs()) {
		throw new Exception(strings[13] + dataDir.getAbsolutePath());
	    }
	}

	return dataDir;
    }

    public File getTempDirectory() throws Exception {
	File dir = getDataDir();
	// The name is the table prefix, the value of Checksum.generate(8), an underscore and the
	// current time in hex. A time of 1700000000000 ms adds "_18bcfe56800". The directory is only
	// named here, not created.
	StringBuilder sb = new StringBuilder(strings[18]);

	sb.append(Checksum.generate(8));
	sb.append('_').append(Long.toHexString(System.currentTimeMillis()));
	File f = new File(dir, sb.toString());
	return f;
    }

    public ServletContext getServletContext() {
	return servletContext;
    }

    public void recordMetric(String category, String key, Object val, long ttl, long localTtl, long remoteTtl) {
	// The last TTL is remoteTtl when isClustered() is true and localTtl otherwise.
	cache.put(category, key, val, ttl, isClustered()? remoteTtl: localTtl);

	PageRef ref = new PageRef();

	ref.group = category;
	ref.key = key;

	// References are kept only while the engine state is nonzero. The slot holds a single PageRef
	// at first and becomes an ArrayList on the second record.
	if (getState() != 0) {
	    Object old = com.welrelor.freedom.user.ConnectionManager.getEngineSettings().getValues().get(attrKey);

	    if (old == null) {
		com.welrelor.freedom.user.ConnectionManager.getEngineSettings().getValues().put(attrKey, ref);
	    } else if (old instanceof List) {
		((List) old).add(ref);
	    } else {
		List list = new ArrayList();

		list.add(old);
		list.add(ref);
		com.welrelor.freedom.user.ConnectionManager.getEngineSettings().getValues().put(attrKey, list);
	    }

	    // Only the first record since the slot was empty schedules releaseRegistered. Later
	    // records join the pending list without scheduling again.
	    if (old == null) {
		try {
		    runTaskNow(1, new ThrowingRunnable() {
		       public void run() throws Exception {
			   releaseRegistered();
		       }
		    }, false);
		} catch (Exception e) {
		    AbstractLogger.getInstance().logException(0, e);
		}
	    }
	}
    }

    private void releaseRegistered() {
	// Removes the cache entries that recordMetric noted in the engine settings, and does nothing
	// while the state is 0 or nothing is noted.
	if (getState() != 0) {
	    Object old = com.welrelor.freedom.user.ConnectionManager.getEngineSettings().getValues().get(attrKey);

	    if (old != null) {
		if (old instanceof List) {
		    List refs = (List) old;

		    for (Iterator it = refs.iterator(); it.hasNext(); ) {
			PageRef ref = (PageRef) it.next();

			cache.remove(ref.group, ref.key);
		    }
		    // The list is emptied but stays in the settings, so later recordMetric calls append to
		    // it without scheduling a new release.
		    refs.clear();
		} else {
		    cache.remove(old);
		}
	    }
	}
    }

    public void release() {
	// Empties the whole cache, not only the entries noted by recordMetric, then processes pending
	// work and clears the DNS resolver cache.
	cache.clear();
	com.welrelor.freedom.user.ConnectionManager.processPending();
	com.welrelor.mail.delivery.DnsResolver.clearCache();
    }

    public Object getProperty(String category, String key) {
	return cache.get(category, key);
    }

    public void setProperty(String category, String key) {
	// Drops the cached entry rather than storing anything.
	cache.remove(category, key);
    }

    public void clearProperty(String category) {
	cache.removeGroup(category);
    }

    public ClusterInfo getClusterInfo() {
	if (cluster == null) {
	    // Without node discovery it reports a single-node layout with an empty local id.
	    return new ClusterInfo(1, 1, "");
	}

        int[] rank = cluster.countRank();
	// The two rank values are passed to ClusterInfo in their array order.
	return new ClusterInfo(rank[0], rank[1], cluster.getLocalId());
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

    public String getContextPath() {
	return contextPath;
    }

    public String encrypt(String input) throws Exception {
	// The text is turned into bytes in the table's charset, encrypted with its length, and the
	// bytes are encoded as text. decrypt undoes these steps in reverse order with the same charset
	// and key.
	return ByteEncoder.encode(TripleDesCipher.encryptWithLength(input.getBytes(strings[1]), cipherKey));
    }

    public String decrypt(String input) throws Exception {
	byte[] res = ByteEncoder.decode(input);

	return new String(TripleDesCipher.decryptWithLength(res, cipherKey), strings[1]);
    }

    public String getInstanceId() {
	return FreedomServlet.instanceId;
    }

    public String getLocalizedText(String name) {
	FreedomServlet servlet = FreedomServlet.getInstance();

	if (servlet != null) {
	    ServletContext ctx = servlet.getServletContext();

	    if (ctx != null) {
		// Asks the servlet container for the MIME type of name. If there is no servlet, no context
		// or no known type, the table default is returned.
		String res = ctx.getMimeType(name);

		if (res != null) {
		    return res;
		}
	    }
	}

	return strings[19];
    }

    /**
     * Sets user context associated with the current thread.
     */
    public void setUserKey(UserKey k) {
	ThreadLocalMap.store(userKeyName, k);
    }

    /**
     * Clears user context associated with the current thread
     */
    public void clearUserKey(UserKey k) {
	// Ignores k and discards whatever is stored under the shared slot name.
	ThreadLocalMap.discard(userKeyName);
    }

    /**
     * Gets user context associated with the current thread.
     */
    public static UserKey getUserKey() {
	return (UserKey) ThreadLocalMap.lookup(userKeyName);
    }

    public static UserKey requireUserKey() {
	// Unlike getUserKey, a missing key throws instead of returning null.
	UserKey k = getUserKey();
	if (k == null) {
	    throw new RuntimeException(strings[0]);
	}
	return k;
    }

    /**
     * Adapts a ThrowingRunnable to Runnable: it runs the task, calls startEngine when the state is
     * nonzero afterwards, and routes any throwable, Errors included, through handleError.
     */
    private class CallbackRunnable
    implements Runnable {
	ThrowingRunnable task;

	CallbackRunnable(ThrowingRunnable task) {
	    this.task = task;
	}

	public void run() {
	    try {
		task.run();

		if (com.welrelor.freedom.user.ConnectionManager.getState() != 0) {
		    com.welrelor.freedom.user.ConnectionManager.startEngine();
		}
	    } catch (Throwable x) {
		// Passing true makes handleError stop the engine, and the converted exception is dropped.
		handleError(x, true);
	    }
	}
    }

    /**
     * The group and key pair that releaseRegistered uses to remove one cache entry.
     */
    private class PageRef {
	String group;
	String key;
    }

    public Reporter getStatistics() {
	return statistics;
    }

    public Reporter getLocalStatistics() {
	return localStatistics;
    }


    private static char[] toXorChars(String key) {
	// When the key has fewer than two characters, its first character is XORed with 50 before
	// xorDecode runs.
	char[] baseKey = key.toCharArray();

	if (baseKey.length < 2) {
	    baseKey[0] ^= 50;
	}

	return baseKey;
    }

    private static String xorDecode(char chars[]) {
	int length = chars.length;

	for (int i = 0; i < length; i++) {
	    int offset;

	    // The XOR value cycles through five offsets by position: index 7 gives 7 % 5 = 2, so
	    // offset 89. XOR undoes itself, so applying the same pass twice restores the input.
	    switch (i % 5) {
		case 0:
		    offset = 5;
		    break;
		case 1:
		    offset = 52;
		    break;
		case 2:
		    offset = 89;
		    break;
		case 3:
		    offset = 38;
		    break;
		default:
		    offset = 50;
		    break;
	    }
	    chars[i] = (char) (chars[i] ^ offset);
	}

	// intern makes equal results share one String instance.
	return new String(chars).intern();
    }

    /**
     * Filled once by the static initializer. Callers use its entries by index as configuration
     * keys, message prefixes, a charset name and default values.
     */
    private static String[] strings;

    static {
	// Builds all twenty entries in a local array and publishes it to strings only when every entry
	// is set.
	String[] ss = new String[20];
	ss[0] = xorDecode(toXorChars(""));
	ss[1] = xorDecode(toXorChars(""));
	ss[2] = xorDecode(toXorChars(""));
	ss[3] = xorDecode(toXorChars(""));
	ss[4] = xorDecode(toXorChars(""));
	ss[5] = xorDecode(toXorChars(""));
	ss[6] = xorDecode(toXorChars(""));
	ss[7] = xorDecode(toXorChars(""));
	ss[8] = xorDecode(toXorChars(""));
	ss[9] = xorDecode(toXorChars(""));
	ss[10] = xorDecode(toXorChars(""));
	ss[11] = xorDecode(toXorChars(""));
	ss[12] = xorDecode(toXorChars(""));
	ss[13] = xorDecode(toXorChars(""));
	ss[14] = xorDecode(toXorChars(""));
	ss[15] = xorDecode(toXorChars(""));
	ss[16] = xorDecode(toXorChars(""));
	ss[17] = xorDecode(toXorChars(""));
	ss[18] = xorDecode(toXorChars(""));
	ss[19] = xorDecode(toXorChars(""));
	strings = ss;
    }

}
