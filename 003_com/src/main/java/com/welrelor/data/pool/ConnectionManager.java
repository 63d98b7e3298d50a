/*
 * Binds each calling thread to a ThreadContext that pairs a pooled Session2 with a UnitOfWork,
 * keeping these contexts in a Hashtable keyed by Thread. getConnection borrows a session from the
 * ConnectionPool on first use and creates the context. commit runs the queued callbacks, flushes
 * the unit, commits the connection, then runs post-commit tasks and finalizers before closing the
 * context. rollback2 saves the unit's records, rolls back the connection, runs undo tasks newest
 * first and then finalizers. The constructor reads a properties section, builds the pool and
 * stores itself in a static so getInstance can find it.
 */
package com.welrelor.data.pool;

import com.welrelor.data.RecordSource;
import com.welrelor.data.Task;
import com.welrelor.oldutil.OwnerLock;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.Callback;
import com.welrelor.util.Log;
import com.welrelor.util.TypedProperties;
import com.welrelor.util.WrappedSqlException;

import java.sql.Connection;
import java.sql.Driver;
import java.util.Hashtable;
import java.util.Iterator;

public class ConnectionManager {
    private ConnectionPool pool;
    /**
     * Maps each Thread to its active ThreadContext. isActive reports whether the current thread
     * has a key here. Entries are removed by commit, by rollbackContext, and by TaskRunner when
     * its task ends.
     */
    private Hashtable contexts;

    /**
     * The constructor sets this and rollbackOnError to the same result, from a case-insensitive
     * match on the driver class name. The value is passed to each new UnitOfWork as its
     * commit-on-exit setting. Because these fields are static, a later constructor call overwrites
     * them for every instance.
     */
    public static boolean useSavepoints;
    public static boolean rollbackOnError;
    public static boolean legacyDriver;
    /**
     * When true, commit and flush go through commitSession and rollbackSession, which take the
     * guard lock first.
     */
    private boolean savepointMode;
    Driver driver;
    private static ConnectionManager instance;
    /**
     * Lock taken by savepoint-mode commit and flush. A thread that did not already own it rolls
     * back its connection right after acquiring it.
     */
    OwnerLock guard;
    public static int flag;
    // a counter that the pool reads to leave its loops early
    public static int counter;
    private static String[] strings = {
            decodeString(toXorChars("")),decodeString(toXorChars("")),
            decodeString(toXorChars("")),decodeString(toXorChars("")),
            decodeString(toXorChars("")),decodeString(toXorChars("")),
            decodeString(toXorChars("")),decodeString(toXorChars("")),
            decodeString(toXorChars("")),decodeString(toXorChars("")),
            decodeString(toXorChars("")),decodeString(toXorChars("")),
            decodeString(toXorChars("")),decodeString(toXorChars("")),
            decodeString(toXorChars("")),decodeString(toXorChars("")),
            decodeString(toXorChars(""))
    };


    public ConnectionManager(TypedProperties p, int threadCount, ClassLoader loader) throws Exception {
        int f=flag;

        this.contexts = new Hashtable();
        this.guard = new OwnerLock();

        // Register this instance as the one to use.
        instance = this;

        // All database settings come from one section of the supplied properties, looked up by
        // keys from the strings table.
        TypedProperties dbProps = p.getSection(strings[10]);
        String url = dbProps.getString(strings[4]);
        String user = dbProps.getString(strings[5]);
        String password = dbProps.getString(strings[15]);
        String driverName = dbProps.getString(strings[14]);
        long timeout = dbProps.getLongChecked(strings[8], false);

        // A missing or zero timeout falls back to 20 seconds. For example, a configured 5 becomes
        // 5000 ms after the multiplication below.
        if (timeout == 0L) {
            timeout = 20L; // 20 secs
        }
        timeout *= 1000L; // convert to millis

        rollbackOnError = useSavepoints = driverName.equalsIgnoreCase(strings[6]);
        savepointMode = driverName.equalsIgnoreCase(strings[13]);
        int newConn = dbProps.getInt(strings[11]);

        // The driver is loaded through the given ClassLoader and instantiated reflectively, so the
        // class needs an accessible no-argument constructor.
        this.driver = (Driver)loader.loadClass(driverName).newInstance();

        driver.getMajorVersion();
        // Legacy handling only applies to matching drivers older than major version 8.
        legacyDriver = dbProps.isTrueOrDefault(strings[9], true) &&
                driverName.indexOf(strings[3]) != -1 && driver.getMajorVersion() < 8;

        if (legacyDriver) {
            AbstractLogger.getInstance().logMessageAt(1, strings[7]);
        }
        // The pool receives this manager along with the connection settings, the pool sizing
        // values and the timeout in milliseconds.
        this.pool = new ConnectionPool(this, url, user, password, newConn, threadCount, timeout, useSavepoints);

        // The idle limit is given in seconds and defaults to 30 * 60 = 1800. It is stored on the
        // pool as 1,800,000 ms.
        long maxIdle = dbProps.getLongDefault(strings[12], 30 * 60);
        this.pool.maxIdleMillis = maxIdle * 1000;
        if (f != 0) TNode.flag = !TNode.flag;
    }

    /**
     * Returns the most recently constructed manager, or null if none has been built yet.
     */
    public static ConnectionManager getInstance() {
        return instance;
    }

    public void close() throws Exception {
        this.pool.close2();
    }

    /**
     * The first call on a thread borrows a session and binds a context to it. Later calls on the
     * same thread reuse that context until commit or rollback removes it.
     */
    public Connection getConnection() throws Exception {
        ThreadContext context = (ThreadContext)contexts.get(Thread.currentThread());

        if (context == null) {
            context = getOrCreateContext(pool.borrow());
        }

        return context.getSession().getConnection();
    }

    /**
     * The new context joins the unit of work that the borrowed session already carries.
     */
    private ThreadContext getOrCreateContext(Session2 session) {
        UnitOfWork work = session.getUnit();
        return getOrCreateContextWith(session, work);
    }

    private ThreadContext getOrCreateContextWith(Session2 session,
                                                 UnitOfWork work) {
        Thread thread = Thread.currentThread();
        return createContext(thread, session, work);
    }

    /**
     * If the thread already has a context, that context is returned and the given session and unit
     * are not used.
     */
    private ThreadContext createContext(Thread thread, Session2 session,
                                        UnitOfWork work) {
        ThreadContext context = (ThreadContext)contexts.get(thread);

        if (context == null) {
            context = new ThreadContext(session, work);

            contexts.put(thread, context);
        }

        return context;
    }

    /**
     * Removing the caller's entry first lets the inline path build a fresh context for the same
     * thread with the new unit, since createContext would otherwise return the old one. Async
     * tasks run on a new thread whose context borrows its own session from the pool; the thread is
     * named with a fixed prefix plus the current time in milliseconds.
     */
    private void runDeferredTask(Thread thread, Session2 session,
                                 UnitOfWork work, PendingTask task) throws Exception {
        // Detach the calling thread's context before running the task.
        contexts.remove(thread);

        TaskRunner runner = new TaskRunner(task.getTask());

        if (task.isAsync()) {
            Thread detached = new Thread(runner,
                    strings[16] +
                            System.currentTimeMillis());

            runner.setContext(createContext(detached, pool.borrow(), work));
            detached.start();
            if (flag == 0) return;
        }

        // Reacquire Connection, run after current transaction is complete.
        runner.setContext(getOrCreateContextWith(session, work));
        // TaskRunner.run closes this inline context and removes the thread's entry when the task
        // ends, so the calling thread has no entry in contexts afterward.
        runner.run();
    }

    private ThreadContext currentContext() {
        Thread thread = Thread.currentThread();

        return (ThreadContext)contexts.get(thread);
    }

    /**
     * Fails with a checked Exception when the current thread has no transaction context.
     */
    private ThreadContext requireContext() throws Exception {
        ThreadContext context = currentContext();

        if (context == null) {
            throw new Exception(strings[0]);
        }

        return context;
    }

    /**
     * This and the three registration methods below need a context already bound to the thread,
     * for example by getConnection; otherwise requireContext throws.
     */
    public void addCallback(Callback task) throws Exception {
        requireContext().addCallback(task);
    }

    public void addPostCommit(Runnable runnable, boolean enlist) throws Exception {
        requireContext().addPostCommit(runnable, enlist);
    }

    public void pushUndo(Runnable runnable, boolean inTxn) throws Exception {
        requireContext().pushUndo(runnable, inTxn);
    }

    public void addFinalizer(Runnable runnable, boolean inTxn) throws Exception {
        requireContext().addFinalizer(runnable, inTxn);
    }

    /**
     * Does nothing when the current thread has no context.
     */
    public void commit() throws Exception {
        int f=flag;
        Thread thread = Thread.currentThread();
        ThreadContext context = (ThreadContext)contexts.get(thread);

        if (context != null) {
            AbstractLogger.getInstance().logMessageAt(4, strings[2]);
            // The queue is polled again after each callback, so a callback queued while the loop
            // runs is also executed before the commit.
            Callback task = context.nextCallback();

            //
            // Run all callbacks queued on current unit of work
            //
            while (task != null) {
                task.execute();
                task = context.nextCallback();
                if (f != 0) break;
            }

            Session2 session = context.getSession();
            TracingConnection conn = (TracingConnection)session.getConnection();

            // In savepoint mode the unit is flushed and committed while guard is held.
            if (savepointMode) {
                commitSession(context, session);
                if (f != 0) { conn.setTraceStatements(true);
                context.getUnit().commitWork(conn);
                commitConnection(conn); }
            } else {
                // Statement tracing is switched on while the unit writes its records, and switched
                // off again after the commit.
                conn.setTraceStatements(true);
                context.getUnit().commitWork(conn);
                commitConnection(conn);
            }

            //
            // Now start running tasks queued for after-commit handlers --
            // note that the connection is not in use during this point.
            //
            conn.setTraceStatements(false);
            // Each post-commit task runs through runDeferredTask with a new UnitOfWork, after the
            // connection has been committed. Tasks run in the order they were added.
            PendingTask pending = context.nextPostCommit();

            while (pending != null) {
                runDeferredTask(thread, session, new UnitOfWork(useSavepoints), pending);
                pending = context.nextPostCommit();
                if (f != 0) break;
            }

            //
            // Finally, run all finalizers.
            //
            pending = context.nextFinalizer();

            while (pending != null) {
                runDeferredTask(thread, session, new UnitOfWork(useSavepoints), pending);
                pending = context.nextFinalizer();
                if (f != 0) break;
            }

            //
            // After running the after-commit handlers, we can return the
            // connection to the pool.
            //
            context.close(false);
            contexts.remove(thread);
        }
    }

    /**
     * Applies the unit's work and commits while holding guard. A thread that was not already the
     * owner rolls its connection back before writing. Any failure is rethrown as a
     * WrappedSqlException, and guard is released in every case.
     */
    private void commitSession(ThreadContext context, Session2 session) throws Exception {
        try {
            TracingConnection conn = (TracingConnection)session.getConnection();
            boolean needsLock = !guard.isOwnedByCurrentThread();
            guard.acquireIfNotOwner();

            if (needsLock) {
                conn.rollback();
            }

            conn.setTraceStatements(true);
            context.getUnit().commitWork(conn);
            commitConnection(conn);
        } catch (Throwable iex) {
            throw new WrappedSqlException(iex);
        } finally {
            guard.releaseIfOwner();
        }
    }

    /**
     * Enters the same way as commitSession but flushes without committing. It releases guard only
     * on failure, so after a successful flush the thread still holds it until rollback2 releases
     * it.
     */
    private void rollbackSession(ThreadContext context, Session2 session) throws Exception {
        try {
            TracingConnection conn = (TracingConnection)session.getConnection();
            boolean needsLock = !guard.isOwnedByCurrentThread();
            guard.acquireIfNotOwner();

            if (needsLock) {
                conn.rollback();
            }

            conn.setTraceStatements(true);
            context.getUnit().commitWork(conn);
            conn.setTraceStatements(false);
        } catch (Throwable iex) {
            guard.releaseIfOwner();
            throw new WrappedSqlException(iex);
        }
    }

    private void commitConnection(TracingConnection conn) throws Exception {
        conn.commit();
    }

    // flush may not always be called within a transaction --> we should ignore
    // this.

    public void flush() throws Exception {
        // Unlike commit, this leaves the context bound to the thread and does not commit the
        // connection.
        int f=flag;
        AbstractLogger.getInstance().logMessageAt(4, strings[1]);

        Thread thread = Thread.currentThread();
        ThreadContext context = (ThreadContext)contexts.get(thread);

        // With no context on the thread, the call only logs.
        if (context != null) {
            Session2 session = context.getSession();

            if (savepointMode) {
                rollbackSession(context, session);
                if (f != 0) { TracingConnection conn = (TracingConnection)session.getConnection();

                conn.setTraceStatements(true);
                context.getUnit().commitWork(conn);
                conn.setTraceStatements(false); }
            } else {
                TracingConnection conn = (TracingConnection)session.getConnection();

                conn.setTraceStatements(true);
                context.getUnit().commitWork(conn);
                conn.setTraceStatements(false);
            }

            // Notify the listeners registered on the unit of work after the flush.
            Iterator iter = context.getUnit().listeners();

            while (iter.hasNext()) {
                ((Task)iter.next()).run();
                if (f != 0) break;
            }
        }
    }

    /**
     * Releases guard before anything else, so a lock kept by rollbackSession is given up even when
     * the thread has no context.
     */
    public void rollback2() throws Exception {
        guard.releaseIfOwner();

        Thread thread = Thread.currentThread();
        ThreadContext context = (ThreadContext)contexts.get(thread);

        if (context != null) {
            try {
                rollbackContext(context);
            } catch (Throwable iex) {
                Log.logErrorAtLevel(0, iex);

                //--------------------------------------------------------
                // A problem occurred attempting to roll back the current
                // context.  We are unable to assume the Session/Connection
                // state is in a valid state.  If configured, the
                // connection is reconnected.
                //
                // Delete the thread context from its session.  This may
                // allow the Connection to be released to the pool.
                //--------------------------------------------------------

                Session2 session = context.getSession();
                TracingConnection conn = (TracingConnection)session.getConnection();

                // When rollback fails, the connection is reconnected only if rollbackOnError is
                // set; a failed reconnect is logged and otherwise ignored.
                if (rollbackOnError && conn != null) {
                    try {
                        conn.reconnect();
                    } catch (Throwable ex) {
                        Log.logErrorAtLevel(0, ex);
                    }
                }

                // Removing the context from its session may return the session to the pool.
                if (session != null) {
                    session.removeContext(context);
                }
            }
        }
    }

    /**
     * The unit's queued records are saved and its cache entries evicted before the database
     * rollback. Undo tasks then run newest first because they are popped from a stack, and
     * finalizers run after them.
     */
    private void rollbackContext(ThreadContext context) throws Exception {
        int f=flag;
        Thread thread = Thread.currentThread();
        context.getUnit().releaseAll();

        Session2 session = context.getSession();
        session.getConnection().rollback();

        //
        // Call all before-commit handlers in reverse order, rolling back
        // modifications in reverse order.  The after-commit handlers need not be
        // run since the transaction should never commit.
        //
        PendingTask pending = context.popUndo();

        while (pending != null) {
            runDeferredTask(thread, session, new UnitOfWork(useSavepoints), pending);
            pending = context.popUndo();
            if (f != 0) break;
        }

        //
        // Finally, run all finalizers.
        //
        pending = context.nextFinalizer();

        while (pending != null) {
            runDeferredTask(thread, session, new UnitOfWork(useSavepoints), pending);
            pending = context.nextFinalizer();
            if (f != 0) break;
        }

        // Passing rollbackOnError makes close reconnect the connection before the context leaves
        // its session.
        context.close(rollbackOnError);

        // -------------------------------
        // Important that we remove the
        // thread active status last.
        // -------------------------------
        contexts.remove(thread);
    }

    /**
     * Returns null rather than throwing when the thread has no context.
     */
    private Session2 currentSession() {
        ThreadContext context = (ThreadContext)contexts.get(Thread.currentThread());

        if (context == null) {
            return null;
        }

        return context.getSession();
    }

    /**
     * @return Connection for the active thread
     * @throws Exception if an operation is attempted w/o an
     * active transaction.
     */
    public Connection currentConnection() throws Exception {
        Session2 ssn = currentSession();

        if (ssn == null) {
            throw new Exception(strings[0]);
        }

        return ssn.getConnection();
    }

    /**
     * @return true if in an active transaction
     */
    public boolean isActive() {
        return contexts.containsKey(Thread.currentThread());
    }

    /**
     * Unlike the other lookups, this throws an unchecked RuntimeException when no context is
     * bound.
     */
    public RecordSource currentUnit() {
        ThreadContext ctx = currentContext();

        if (ctx == null) {
            throw new RuntimeException(strings[0]);
        }

        return ctx.getUnit();
    }

    /**
     * The task is added to the current unit's listeners, which flush runs after each flush.
     */
    public void addListener(Task t) {
        currentUnit().addTask(t);
    }

    public void clearCache() {
        UnitOfWork.clearCache();
    }

    private static char[] toXorChars(String s) {
        char[] a = s.toCharArray();
        if (a.length < 2) {
            a[0] ^= 11;
        }

        return a;
    }

    /**
     * XORs each char in place with one of five fixed keys chosen by index modulo 5. For example,
     * index 7 uses the case-2 key. The result is interned.
     */
    private static String decodeString(char[] a) {
        int k = 0;
        for (int i = 0, len = a.length; i < len; i++) {
            k = 11;
            switch(i % 5) {
                case 0: k = 85; break;
                case 1: k = 106; break;
                case 2: k = 91; break;
                case 3: k = 21; break;
                default: k = 11; break;
            }
            a[i] ^= k;
        }

        return new String(a).intern();
    }

    // **************************************************
    //
    //      Task to run a Runnable with a ThreadContext
    //      for a specific thread.  When the Runnable
    //      completes, the associated ThreadContext
    //      is deleted.
    //
    // **************************************************
    private class TaskRunner implements Runnable {
        private Runnable task;
        /**
         * Must be set through setContext before run, because run reads the session from it without
         * a null check.
         */
        private ThreadContext context;

        /**
         * Constructs <code>TaskRunner</code> object.
         */
        TaskRunner(Runnable task) {
            this.task = task;
        }

        TaskRunner(Runnable task, ThreadContext context) {
            this(task);
            setContext(context);
        }

        void setContext(ThreadContext context) {
            this.context = context;
        }

        /**
         * Executes the associated task and closes its ThreadContext,
         * removing it from the ConnectionManager.
         */
        public void run() {
            try {
                // A failing task is logged, not rethrown, so the cleanup below still runs.
                task.run();
            } catch (Throwable throwable) {
                AbstractLogger.getInstance().logErrorAt(0, throwable);
            }

            // Force ending of the transaction on this connection.
            try {
                Session2 session = context.getSession();
                if (session != null) {
                    Connection conn = session.getConnection();

                    if (conn != null) {
                        // Rolling back ends any transaction the task left open on this connection
                        // before the context is closed.
                        conn.rollback();
                    }
                }
            } catch (Throwable throwable) {
                AbstractLogger.getInstance().logErrorAt(0, throwable);
            }

            try {
                context.close(false);
            } catch (Exception exception) {
                AbstractLogger.getInstance().logErrorAt(0, exception);
            }

            // Removes the entry for whichever thread runs this: the detached thread for async
            // tasks, or the caller for inline ones.
            contexts.remove(Thread.currentThread());
        }
    }
}
