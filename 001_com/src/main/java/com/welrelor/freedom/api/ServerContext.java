package com.welrelor.freedom.api;

import com.welrelor.freedom.accounts.DomainDao;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ConfigProperties;
import com.welrelor.util.ThrowingRunnable;

import java.io.File;
import java.util.Timer;

import javax.servlet.ServletContext;

public interface ServerContext {
    /**
     * Interface fields are implicitly public static final, so the LEVEL constants without
     * modifiers are public too.
     */
    public static final int MODE_LIMITED = 1;
    public static final int MODE_STANDARD = 2;
    static final int LEVEL_NONE = 0;
    static final int LEVEL_LOW = 1;
    static final int LEVEL_HIGH = 2;
    static final int LEVEL_HIGHEST = 3;

    /**
     * Sentinel for values that have not been set.
     */
    static final long NOT_SET = -1;


    void setAttribute(String key, String value);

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
     * Overloads with fewer arguments follow, down to one. More than six go through
     * invokeServiceWithArray, and none through invokeServiceNoArgs.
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

    public Object invokeServiceWithArray(String target, String methodName,
                                      Object[] par) throws Exception;

    public Object invokeServiceNoArgs(String target, String methodName)
                                          throws Exception;


    /* ***************** Various requests and settings **********************/

    int getStatus();

    void restart() throws Exception;

    void reload() throws Exception;

    void shutdown() throws Exception;

    void runCommand(int synca, ThrowingRunnable code, boolean flag) throws Exception;

    void queueCommand(int synca, ThrowingRunnable code, boolean flag) throws Exception;

    void scheduleCommand(int synca, ThrowingRunnable code, boolean flag) throws Exception;

    /**
     * Unlike the three methods above, processCommand takes no flag.
     */
    void processCommand(int synca, ThrowingRunnable code) throws Exception;

    void setState(int state);

    FolderProvider getFolderProvider();

    ResourceStore getResourceStore();

    ConfigProperties getProperties();

    /**
     * Returns a DomainDao, whatever the method name suggests.
     */
    DomainDao getSecurityManager();

    public LeveledLogger getLogger();

    Object getOption(String name);

    void removeOption(String name);

    void setOption(String key, Object value);
}
