/*
 * Holds one pooled Connection, its UnitOfWork and the set of ThreadContexts using it. When
 * removeContext leaves that set empty, the session hands itself back through
 * ConnectionPool.release.
 */
package com.welrelor.data.pool;

import java.sql.Connection;
import java.util.Hashtable;

/**
 * Wraps database <code>Connection</code> object.
 *
 * Note: Not available outside this package.
 */
class Session2 {
    private Connection connection;
    private int depth;
    private ConnectionPool pool;
    private UnitOfWork unit;
    /**
     * Each context is both key and value, so adding the same context twice keeps a single entry.
     */
    private Hashtable contexts;

    Session2(ConnectionPool pool, Connection connection, UnitOfWork unit, int maxDepth) {
        this.contexts = new Hashtable();
        this.pool = pool;
        this.connection = connection;
        this.depth = maxDepth;
        this.unit = unit;
    }

    UnitOfWork getUnit() {
        return unit;
    }

    Connection getConnection() {
        return connection;
    }

    int getDepth() {
        return depth;
    }

    private void releaseToPool() {
        pool.release(this);
    }

    void addContext(ThreadContext context) {
        contexts.put(context, context);
    }

    /**
     * The session returns to the pool as soon as the last registered context is removed.
     */
    void removeContext(ThreadContext context) {
        contexts.remove(context);

        if (contexts.isEmpty()) {
            releaseToPool();
        }
    }

    int contextCount() {
        return contexts.size();
    }
}
