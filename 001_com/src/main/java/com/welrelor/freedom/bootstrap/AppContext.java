/*
 * Server context that keeps an expiring cache keyed by scope and key, hands out configuration,
 * folder, resource and logging collaborators, and routes service calls through the ServiceServlet.
 * Every invokeService form puts its arguments in an array and passes it to invokeServiceWithArray.
 * That method reads the embedded database status before the call and throws any Exception the call
 * returns. Otherwise it calls rollbackStore when that status was 0 and raises the shared session
 * level. The lifecycle and process methods each hand off to one static EmbeddedDatabase call.
 * translateException logs any throwable at a level picked by its type and returns a
 * LocalizedException.
 */
package com.welrelor.freedom.bootstrap;

import app.rmi.ServiceServlet;
import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.freedom.accounts.EmbeddedDatabase;
import com.welrelor.freedom.accounts.IdFactory;
import com.welrelor.freedom.api.FolderProvider;
import com.welrelor.freedom.api.NotificationProvider;
import com.welrelor.freedom.api.ResourceStore;
import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.datum.SharedDatum;
import com.welrelor.freedom.model.InternalServerException;
import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.freedom.model.LocalizedMessage;
import com.welrelor.freedom.model.ResourceException;
import com.welrelor.freedom.support.SupportException;
import com.welrelor.util.ChainedException;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.ExpiringCache;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.RandomStrings;
import com.welrelor.util.ThrowableHolder;
import com.welrelor.util.ThrowingRunnable;

import java.io.File;
import java.util.Timer;

import javax.servlet.ServletContext;

public class AppContext implements ServerContext
{
	/**
	 * Entries are stored by recordMetric under keys of the form scope + '$' + key; its size and
	 * expiry sweep come from the MainCache settings read in the constructor.
	 */
	private ExpiringCache cache;
	ServletContext servletContext;
	Timer timer;
	int retryCount;
	/**
	 * Shared empty array passed by invokeServiceNoArgs, so no new array is built for each call.
	 */
	private Object[] noArgs = new Object[0];
	LeveledLogger log;
	FolderProvider registry;
	ConfigProperties config;
	ResourceStore settings;
	ServiceServlet services;

    /**
     * Takes no value and only removes the cache entry for the combined key, e.g. scope "user" and
     * key "x" remove "user$x"; getAttribute then finds nothing until recordMetric stores that pair
     * again.
     */
    public void setAttribute(String scope, String key)
    {
    	String idx = scope + '$' + key;
    	cache.remove(idx);
    }

    public Object getAttribute(String scope, String key)
    {
    	String idx = scope + '$' + key;
    	return cache.get(idx);
    }

    public void recordMetric(String scope, String key, Object value, long hard, long normal, long period)
    {
    	String idx = scope + '$' + key;
    	// The last cache argument is period when the multiServer flag is set and normal otherwise;
    	// hard is passed through unchanged.
    	cache.put(idx, value, hard, isRunning() ? period : normal);
    }

    public ServletContext getServletContext()
    {
    	return servletContext;
    }

    /**
     * Only names a fresh working directory under the temp dir and does not create it; the 8 random
     * characters tell apart calls made in the same millisecond.
     */
    public File getDataDirectory() throws Exception
    {
    	File tempDir = getTempDir();
    	String name = "temp_" + RandomStrings.random(8) + '_' + Long.toHexString(System.currentTimeMillis());
    	File tempWorkingDir = new File(tempDir, name);
    	return tempWorkingDir;
    }

    public File getTempDir() throws Exception
    {
    	File tempDirBase = getTempDirectory();
    	File tempDir = new File(tempDirBase, "temp");
    	// Creates temp and any missing parents; the boolean result is not checked, so an existing
    	// directory is accepted.
    	tempDir.mkdirs();
    	return tempDir;
    }

    public Timer getTimer()
    {
    	return timer;
    }

    public File getTempDirectory() throws Exception
    {
    	String mydocs = getProperties().getString("ZRoots.mydocs");
    	// Goes two levels up from the ZRoots.mydocs path, so /a/b/c gives /a; a path with fewer
    	// than two parents makes getParentFile return null and the second call throw
    	// NullPointerException.
    	return new File(mydocs).getParentFile().getParentFile();
    }

    public boolean isRunning()
    {
    	// Reads a static flag on ServerServlet, so every context gives the same answer.
    	return ServerServlet.multiServer;
    }

    public int getState()
    {
    	return retryCount;
    }

    public void registerListener(String token, NotificationProvider listener)
    {
    	HandlerRegistry.registerHandler(token, listener);
    }

    public long getStartTime() throws Exception
    {
    	// Casts the registry's digest to IdFactory; any other digest type throws
    	// ClassCastException here.
    	return ((IdFactory) ServiceRegistry.getDigest()).getStartTime();
    }

    // Logs the throwable and converts it into a LocalizedException for the caller
    Object translateException(Throwable e, boolean force)
    {
        // Holders are unwrapped recursively; a ChainedException also has its message logged at
        // level 0 before its inner throwable is translated.
        if (e instanceof ThrowableHolder)
        {
            ThrowableHolder holder = (ThrowableHolder) e;
            if (holder instanceof ChainedException)
            {
                ChainedException t = (ChainedException)holder;
                String message = t.getMessage();
                log.log(0, message);
            }
            return translateException(holder.getThrowable(), force);
        }
        try
        {
            // With force set, the store is started first; a failure there is logged and
            // translation still goes on.
            if (force)
            {
                EmbeddedDatabase.startStore();
            }
        }
        catch (Exception es)
        {
            log.logToLevels(0, 133, es);
        }
        try {
            // LocalizedException subtypes are logged by kind and kept as the result; the other
            // branches replace e before the cast below, and if that cast fails the catch returns a
            // bare InternalServerException.
            if (e instanceof LocalizedException) {
                if (e instanceof LocalizedMessage) {
                    LocalizedMessage message = (LocalizedMessage)e;
                    log.log(3, message);
                } else if (e instanceof InternalServerException) {
                    InternalServerException internal = (InternalServerException)e;
                    Throwable storedCause = internal.getThrowable();
                    String storedInfo = internal.getDetails();
                    log.log(0, internal);
                    if (storedInfo != null) {
                        log.log(0, storedInfo);
                    }
                    // The stored cause is logged and then cleared, so it does not travel back to
                    // the caller with the exception.
                    if (storedCause != null) {
                        log.log(0, storedCause);
                        internal.clearCause();
                    }
                } else {
                    LocalizedException localized = (LocalizedException)e;
                    log.log(2, localized);
                }
            } else if (e instanceof QuotaExceededException) {
                QuotaExceededException quota = (QuotaExceededException)e;
                String msg = "Disk quota limit for user '" + quota.username + "'";
                log.log(3, msg);
                // After the user name is logged at level 3, the quota exception is wrapped in a
                // ResourceException.
                e = new ResourceException(quota);
            } else if (e instanceof SupportException) {
                String msg = e.getMessage();
                log.log(-1, msg);
                e = new LocalizedException(e.getMessage());
            } else {
                log.log(0, e);
                e = new InternalServerException(e);
            }
            LocalizedException localized = (LocalizedException)e;
            // Details are cleared and the exception is marked as reported before it is returned.
            localized.setDetails(null);
            localized.markReported();
            return localized;
        } catch (Throwable t2) {
            // If translation itself fails, the failure is printed to standard output and the
            // original is logged, with any further error swallowed, so this method returns a value
            // instead of throwing.
            try {
                System.out.println(t2);
                log.log(0, e);
            } catch (Throwable t) {}
            return new InternalServerException();
        }
    }

    public void logError(Throwable t)
    {
    	// The translated result is dropped; only the logging, done with force=false, takes effect.
    	translateException(t, false);
    }

    public Object invokeService(String serviceName, String methodName, Object param1, Object param2, Object param3, Object param4, Object param5, Object param6) throws Exception
    {
        Object[] args = new Object[]{param1, param2, param3, param4, param5, param6};
        return invokeServiceWithArray(serviceName, methodName, args);
    }

    public Object invokeService(String serviceName, String methodName, Object param1, Object param2, Object param3, Object param4, Object param5) throws Exception
    {
        Object[] args = new Object[]{param1, param2, param3, param4, param5};
        return invokeServiceWithArray(serviceName, methodName, args);
    }

    public Object invokeService(String serviceName, String methodName, Object param1, Object param2, Object param3, Object param4) throws Exception
    {
        Object[] args = new Object[]{param1, param2, param3, param4};
        return invokeServiceWithArray(serviceName, methodName, args);
    }

    public Object invokeService(String serviceName, String methodName, Object param1, Object param2, Object param3) throws Exception
    {
        Object[] args = new Object[]{param1, param2, param3};
        return invokeServiceWithArray(serviceName, methodName, args);
    }

    public Object invokeService(String serviceName, String methodName, Object param1, Object param2) throws Exception
    {
        Object[] args = new Object[]{param1, param2};
        return invokeServiceWithArray(serviceName, methodName, args);
    }

    public Object invokeService(String serviceName, String methodName, Object param1) throws Exception
    {
        Object[] args = new Object[]{param1};
        return invokeServiceWithArray(serviceName, methodName, args);
    }

    public Object invokeServiceNoArgs(String serviceName, String methodName) throws Exception
    {
        return invokeServiceWithArray(serviceName, methodName, noArgs);
    }

    public Object invokeServiceWithArray(String serviceName, String methodName, Object[] args) throws Exception
    {
    	// Status is sampled before the call, so the rollbackStore decision reflects the state
    	// before the service ran; when the call returns an Exception it is thrown, and neither
    	// rollbackStore nor the sessionLevel increment runs.
    	int state = EmbeddedDatabase.getStatus();
    	Object result = services.handleCall(serviceName, methodName, args);
        if (result instanceof Exception)
        {
            throw (Exception)result;
        }

        if (state == 0)
        {
            EmbeddedDatabase.rollbackStore();
        }

        // Static counter on SharedDatum, raised once for each call that did not return an
        // Exception.
        SharedDatum.sessionLevel++;
        return result;
    }

    /**
     * callService and call both pass the varargs array straight through; with no arguments it is a
     * new empty array, not noArgs.
     */
    public Object callService(String serviceName, String methodName, Object... args) throws Exception
    {
        return invokeServiceWithArray(serviceName, methodName, args);
    }

    public Object call(String serviceName, String methodName, Object... args) throws Exception
    {
        return invokeServiceWithArray(serviceName, methodName, args);
    }

    public int getStatus()
    {
        return EmbeddedDatabase.getStatus();
    }

    /**
     * initialize, rollback, commit, flush, shutdown and reload each make one EmbeddedDatabase
     * call, and the call made does not follow the method name, e.g. commit calls rollbackStore and
     * rollback calls startStore.
     */
    public void initialize() throws Exception
    {
        EmbeddedDatabase.startStore();
    }

    public void rollback() throws Exception
    {
        EmbeddedDatabase.startStore();
    }

    public void commit() throws Exception
    {
        EmbeddedDatabase.rollbackStore();
    }

    public void flush() throws Exception
    {
        EmbeddedDatabase.commitStore();
    }

    public void shutdown() throws Exception
    {
        EmbeddedDatabase.rollbackStore();
    }

    public void reload() throws Exception
    {
        EmbeddedDatabase.commitStore();
    }

    public void processRequest(int mode, ThrowingRunnable cmd, boolean async) throws Exception
    {
        // Wraps cmd in a TaskRunner bound to this context; processAsync and processBatch wrap it
        // the same way for runInSession and runInBatch, while processCommand passes cmd to runTask
        // unwrapped.
        EmbeddedDatabase.runInTransaction(mode, new TaskRunner(this, cmd), async);
    }

    public void processAsync(int mode, ThrowingRunnable cmd, boolean async) throws Exception
    {
    	EmbeddedDatabase.runInSession(mode, new TaskRunner(this, cmd), async);
    }

    public void processBatch(int mode, ThrowingRunnable cmd, boolean async) throws Exception
    {
        EmbeddedDatabase.runInBatch(mode, new TaskRunner(this, cmd), async);
    }

    public void processCommand(int mode, ThrowingRunnable cmd) throws Exception
    {
        EmbeddedDatabase.runTask(mode, cmd);
    }

    public void handleCode(int mode)
    {
        // A transaction begins only when the file service's path mapper is permitted and mode is
        // nonzero; otherwise nothing happens.
        if (ServiceRegistry.getFileService().pathMapper.permitted && mode != 0)
        {
            EmbeddedDatabase.beginTransaction(mode);
        }
    }

	public FolderProvider getFolderProvider()
	{
		return registry;
	}

	public ConfigProperties getProperties()
	{
		return config;
	}

	public ResourceStore getResourceStore()
	{
		return settings;
	}

	/** The running directory (EmbeddedDatabase's UserDirectory), which 003's callers name getSettings. */
	public com.welrelor.freedom.accounts.CommunityManager getSettings()
	{
		return (com.welrelor.freedom.accounts.CommunityManager) EmbeddedDatabase.getSessionManager();
	}

	/** This context's store is a ResourceStore and its registry a FolderProvider; it offers neither of 003's forms. */
	public com.welrelor.freedom.api.FileStore getFileStore()
	{
		throw new UnsupportedOperationException("getFileStore is not offered by " + getClass().getName());
	}

	public com.welrelor.freedom.api.DatumProvider getDatumProvider()
	{
		// Throws UnsupportedOperationException naming the runtime class, so a subclass reports its
		// own name.
		throw new UnsupportedOperationException("getDatumProvider is not offered by " + getClass().getName());
	}

	public DomainDao getDomainDao()
	{
		// Returns the same EmbeddedDatabase session manager as getSecurityManager.
		return getSecurityManager();
	}

	public DomainDao getSecurityManager()
	{
		return EmbeddedDatabase.getSessionManager();
	}

	public LeveledLogger getLogger()
	{
		// Looks the logger up again on every call instead of returning the log field captured at
		// construction.
		return ServiceRegistry.getLogger();
	}

	public Object getOption(String name)
	{
		// A missing service raises RuntimeException instead of returning null.
		Object obj = services.getService(name);
		if (obj == null)
			throw new RuntimeException("Service not found: " + name);
		return obj;
		
	}

	public void removeOption(String name)
	{
		services.removeService(name);
	}

	public void setOption(String name, Object obj)
	{
		services.addService(name, obj);		
	}

	public AppContext(ServiceServlet services, ConfigProperties config, ResourceStore settings, FolderProvider registry, ServletContext servletContext) throws Exception
	{
		super();
		this.services = services;
		this.settings = settings;
		this.registry = registry;
		this.config = config;
		this.log = ServiceRegistry.getLogger();
		// buildKeyList receives this context before the timer, servlet context and cache are
		// assigned, so those fields are still null if it reads them.
		ServiceRegistry.getFileService().buildKeyList(this);
		// Daemon timer, so its thread does not keep the JVM running.
		this.timer = new Timer(true);
		this.servletContext = servletContext;
		// When the keys are absent, size defaults to 2000 and the expiry check interval to 60000.
		cache = new ExpiringCache(config.getLong("MainCache.Size", 2000), config.getLong("MainCache.ExpiryCheckInterval", 60000));
	}
}
